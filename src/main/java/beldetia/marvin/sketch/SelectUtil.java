package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MChemicalStruct;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Rectangle and polygon (lasso) selection. The shapes are kept in screen pixels; atoms and
 * graphical objects inside become selected, and what was selected when the shape began stays
 * selected (a Shift drag extends the selection).
 */
public class SelectUtil implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /** Selection rectangle being dragged, or null. */
    public Rectangle selRect = null;
    /** Selection polygon being drawn, or null. */
    public Polygon selPoly = null;

    private transient MolEditor editor;
    private Point start;
    /** Atoms and objects selected when the shape began. */
    private transient SelectionMolecule keptAtoms;
    private transient List keptObjects;

    public SelectUtil(MolEditor editor) {
        this.editor = editor;
    }

    public Object clone() {
        SelectUtil su = new SelectUtil(editor);
        su.selRect = selRect != null ? new Rectangle(selRect) : null;
        su.selPoly = selPoly != null ? new Polygon(selPoly.xpoints, selPoly.ypoints, selPoly.npoints) : null;
        su.start = start;
        su.keptAtoms = keptAtoms;
        su.keptObjects = keptObjects;
        return su;
    }

    private Point pointer() {
        DPoint3 p = editor.getPointerPos();
        return editor.getPainter().calcGP(p.x, p.y, p.z);
    }

    /** Begins a selection shape at the pointer: 0 rectangle, 1 polygon. */
    public void begPS(int type) {
        start = pointer();
        keptAtoms = editor.getSelectionMolecule();
        keptObjects = Arrays.asList(editor.getSelectedMObjects());
        if (type == 1) {
            selRect = null;
            selPoly = new Polygon();
            selPoly.addPoint(start.x, start.y);
        } else {
            selPoly = null;
            selRect = new Rectangle(start.x, start.y, 0, 0);
        }
    }

    /** Extends the shape to the pointer and selects what is inside. Returns true if anything changed. */
    public boolean doS() {
        Point p = pointer();
        if (selPoly != null) {
            selPoly.addPoint(p.x, p.y);
        } else if (selRect != null) {
            selRect.setBounds(Math.min(start.x, p.x), Math.min(start.y, p.y), Math.abs(p.x - start.x), Math.abs(p.y - start.y));
        } else {
            return false;
        }
        selectInside();
        return true;
    }

    /** Finishes the shape; the selection stays. */
    public void endS() {
        if (selRect != null || selPoly != null) {
            selectInside();
        }
        reset();
    }

    public void reset() {
        selRect = null;
        selPoly = null;
    }

    private boolean inside(DPoint3 p) {
        Point q = editor.getPainter().calcGP(p.x, p.y, p.z);
        return selPoly != null ? selPoly.contains(q) : selRect.contains(q);
    }

    private void selectInside() {
        Molecule mol = editor.getMol();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            a.setSelected(keptAtoms.contains(a) || inside(a.getLocation()));
        }
        for (int i = 0; i < editor.getDocument().getObjectCount(); ++i) {
            MObject o = editor.getDocument().getObject(i);
            if (o instanceof MChemicalStruct || o.getPointRefCount() == 0) {
                continue;
            }
            boolean in = true;
            for (int j = 0; j < o.getPointRefCount() && in; ++j) {
                MPoint mp = o.getPointRef(j, null);
                in = mp != null && inside(mp.getLocation());
            }
            o.setSelected(in || keptObjects.contains(o));
        }
    }

    public void paintTemps1(Graphics g) {
        g.setColor(editor.getPainter().getCommon().getSelectionColor());
        if (selRect != null) {
            g.drawRect(selRect.x, selRect.y, selRect.width, selRect.height);
        } else if (selPoly != null) {
            g.drawPolyline(selPoly.xpoints, selPoly.ypoints, selPoly.npoints);
        }
    }

    public void prepareMolPaint() {
    }
}
