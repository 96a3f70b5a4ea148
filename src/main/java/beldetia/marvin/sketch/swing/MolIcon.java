/*
 * Shows a small picture as a Swing icon of fixed size. A molecule is wrapped in its own document
 * and drawn by the given painter, while a plain drawable object is painted directly with an
 * identity transform and black colour. The icon built from width and height alone draws nothing.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;

public class MolIcon implements Icon, Serializable {

    private static final long serialVersionUID = -4256190830063435603L;
    private MObject mObject = null;
    // for MDocument support:
    private MDocument document = null;
    private MolPainter molPainter = null;
    private int iconWidth = 0;
    private int iconHeight = 0;

    public MolIcon(int width, int height) {
        this.iconWidth = width;
        this.iconHeight = height;
    }

    /**
     * Sets both the document and the painter, so the document branch in paintIcon always has a
     * painter to use.
     */
    public MolIcon(Molecule m, MolPainter mpainter, int width, int height) {
        this(width, height);
        this.document = new MDocument(m.cloneMolecule());
        this.molPainter = mpainter;
    }

    public MolIcon(MObject m, int width, int height) {
        this(width, height);
        this.mObject = m;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Moves the origin to the icon's corner so both painters can draw in icon-local
        // coordinates.
        g.translate(x, y);

        // The document wins when both are set; with neither set, only the two translations run.
        if (this.document != null) {
            molPainter.paintDocument(g, document, null);
        } else if (this.mObject != null) {
            CTransform3D m = new CTransform3D();
            m.setIdentity();
            mObject.paint(g, m, 1, Color.black, null, null);
        }

        // Restores the caller's origin so later drawing with the same Graphics is not shifted.
        g.translate(-x, -y);
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public int getIconHeight() {
        return iconHeight;
    }
}
