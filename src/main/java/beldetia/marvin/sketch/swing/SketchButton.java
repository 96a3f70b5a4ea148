package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.Molecule;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

/**
 * A toolbar button that selects a sketch mode. A button without a label draws the molecule of
 * its mode (templates). Subclasses hook into the mouse events through mousePressed and
 * mouseReleased, and into painting through paint(g, w, h, border).
 */
public class SketchButton extends MolButton implements MouseListener {
    private static final long serialVersionUID = 1L;
    private static final String ICON_DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+-";
    private static final int BORDER = 2;

    private SketchMode sketchMode;
    private int behavior;
    private MolPainter painter;

    public SketchButton(String text, int behavior, SketchMode sm) {
        super(text, behavior);
        this.behavior = behavior;
        if (text == null || text.length() == 0) {
            setPainter(new MolPainter(new MolPainterCommon()));
        }
        setSketchMode(sm);
        addMouseListener(this);
    }

    public SketchMode getSketchMode() {
        return sketchMode;
    }

    public void setSketchMode(SketchMode sm) {
        sketchMode = sm;
        if (sm != null && sm.getMol() != null) {
            setMol(sm.getMol());
        }
    }

    public void setMol(Molecule mol) {
        super.setMol(mol);
        if (painter != null && mol != null) {
            painter.setBoundsFor(mol, true);
        }
    }

    public void setPainter(MolPainter p) {
        painter = p;
        super.setPainter(p);
    }

    public MolPainter getPainter() {
        return painter;
    }

    public void setBehavior(int b) {
        behavior = b;
        super.setBehavior(b);
    }

    public int getBehavior() {
        return behavior;
    }

    /** Transforms the molecule of the button. */
    protected void transformMol(CTransform3D t) {
        if (getMol() != null) {
            getMol().transform(t);
            repaint();
        }
    }

    protected void paintComponent(Graphics g) {
        Dimension d = paintSize(getSize());
        if (painter != null && getMol() != null && !getMol().isEmpty()) {
            painter.setBoundsFor(getMol(), true);
            painter.setScreen(d);
            painter.setScale(Math.min(painter.maxScale(d), 24));
        }
        super.paintComponent(g);
        paint(g, getWidth(), getHeight(), BORDER);
    }

    /** Extra painting over the button of size w x h with the given frame width. */
    protected void paint(Graphics g, int w, int h, int border) {
    }

    /** Packs the window containing the given component. */
    protected void packParentWindow(Container c) {
        while (c != null && !(c instanceof Window)) {
            c = c.getParent();
        }
        if (c != null) {
            ((Window) c).pack();
        }
    }

    /** Decodes an encoded icon string (see MolButton.setIcons) into an image of the given color. */
    protected static Image mkImg(String s, int rgb) {
        int n = (int) Math.sqrt(6 * (s.length() - 1));
        BufferedImage img = new BufferedImage(Math.max(n, 1), Math.max(n, 1), BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < n * n; ++i) {
            int v = ICON_DIGITS.indexOf(s.charAt(1 + i / 6));
            if (v >= 0 && ((v >> (i % 6)) & 1) != 0) {
                img.setRGB(i % n, i / n, rgb | 0xff000000);
            }
        }
        return img;
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
