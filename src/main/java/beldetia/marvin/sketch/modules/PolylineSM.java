package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

/**
 * Polyline drawing mode. A click on empty space starts the line, every further click (or the
 * release after a drag) adds a corner, and a click on the last corner ends it; a line needs at
 * least two points. A drag on a graphical object outside drawing moves it.
 */
public class PolylineSM extends LineSM {
    private static final long serialVersionUID = 1L;

    /** The corners fixed so far. */
    private transient Vector corners = new Vector();
    /** The free end following the pointer. */
    private transient DPoint3 cursor;

    public PolylineSM() {
        this(0);
    }

    public PolylineSM(String name) {
        this(0);
    }

    public PolylineSM(int var) {
        super(var);
    }

    public PolylineSM(PolylineSM sm) {
        super(sm);
    }

    public Object clone() {
        return new PolylineSM(this);
    }

    private boolean isDrawing() {
        return corners != null && corners.size() > 0;
    }

    /** Whether the pointer is on the given point (within a quarter of a bond length). */
    private boolean isAt(DPoint3 p, DPoint3 q) {
        return Math.hypot(p.x - q.x, p.y - q.y) < 0.25 * 1.54;
    }

    public int buttonDown(boolean jma, int mod) {
        MolEditor ed = getEditor();
        DPoint3 p = ed.getPointerPos();
        cursorMoved = false;
        if (!isDrawing()) {
            if (ed.getPointedObject() instanceof MObjectPO || !isValidStartPoint(null)) {
                return super.buttonDown(jma, mod);
            }
            corners = new Vector();
            corners.addElement(p);
            cursor = p;
            return 1;
        }
        DPoint3 last = (DPoint3) corners.lastElement();
        if (isAt(p, last)) {
            return finish();
        }
        corners.addElement(p);
        cursor = p;
        return 1;
    }

    public boolean pointerMove(int mod) {
        if (isDrawing()) {
            cursor = getEditor().getPointerPos();
        }
        return true;
    }

    public boolean pointerDrag(int mod) {
        if (!isDrawing()) {
            return super.pointerDrag(mod);
        }
        cursorMoved = true;
        cursor = getEditor().getPointerPos();
        return true;
    }

    public int buttonUp(int mod, boolean copymode) {
        if (!isDrawing()) {
            return super.buttonUp(mod, copymode);
        }
        DPoint3 p = getEditor().getPointerPos();
        if (cursorMoved && !isAt(p, (DPoint3) corners.lastElement())) {
            corners.addElement(p);
        }
        cursorMoved = false;
        return 1;
    }

    /** Adds the drawn line to the document (if it has two points) and ends drawing. */
    private int finish() {
        int r = 1;
        if (corners.size() > 1) {
            MPoint[] pts = new MPoint[corners.size()];
            for (int i = 0; i < pts.length; i++) {
                pts[i] = new MPoint((DPoint3) corners.elementAt(i));
            }
            MPolyline pl = new MPolyline();
            pl.setPoints(pts);
            initLine(pl);
            getEditor().getDocument().addObject(pl);
            getEditor().historize();
            r = 2;
        }
        reset();
        return r;
    }

    public void paintTemps1(Graphics g) {
        if (!isDrawing()) {
            super.paintTemps1(g);
            return;
        }
        MolPainter p = getEditor().getPainter();
        g.setColor(p.getCommon().getForeground());
        Point a = null;
        for (int i = 0; i <= corners.size(); i++) {
            DPoint3 q = i < corners.size() ? (DPoint3) corners.elementAt(i) : cursor;
            Point b = p.calcGP(q.x, q.y, 0);
            if (a != null) {
                g.drawLine(a.x, a.y, b.x, b.y);
            }
            a = b;
        }
    }

    public void reset() {
        super.reset();
        corners = new Vector();
        cursor = null;
    }
}
