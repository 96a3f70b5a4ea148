package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Graphics;
import java.util.Vector;

/**
 * Line drawing mode: a drag on empty space draws a line from the press to the release point; a
 * drag on a graphical object moves it. The prototype polyline of the mode (getPolyline) holds
 * the attributes of the new lines (arrow heads, thickness). The int argument of the
 * constructors selects nothing in the base class.
 */
public class LineSM extends SketchMode {
    private static final long serialVersionUID = 1L;

    /** Start of the line being drawn, or null. */
    protected MPoint startPoint = null;
    /** The object moved by the current drag, or null. */
    protected MObject draggedObject = null;
    /** True once the pointer moved during the current press. */
    protected boolean cursorMoved = false;

    private MPoint endPoint = null;
    private MPolyline polyline;

    public LineSM() {
        this(0);
    }

    public LineSM(String name) {
        this(0);
    }

    public LineSM(int var) {
    }

    public LineSM(LineSM sm) {
        super(sm);
        polyline = sm.polyline != null ? (MPolyline) sm.polyline.clone() : null;
    }

    public Object clone() {
        return new LineSM(this);
    }

    public boolean containedObjectEquals(SketchMode sm) {
        return sm != null && sm.getClass() == getClass();
    }

    /** The prototype line of this mode. */
    public MPolyline getPolyline() {
        if (polyline == null) {
            polyline = new MPolyline(new MPoint(0, 0), new MPoint(1.54, 0));
        }
        return polyline;
    }

    public MPoint getStartPoint() {
        return startPoint;
    }

    public MPoint getEndPoint() {
        return endPoint;
    }

    /** Copies the attributes of the prototype line into the given line. */
    protected void initLine(MPolyline pl) {
        MPolyline proto = getPolyline();
        if (pl == proto) {
            return;
        }
        Vector keys = new Vector();
        proto.addAttributeKeys(keys);
        for (int i = 0; i < keys.size(); ++i) {
            String k = (String) keys.elementAt(i);
            String v = proto.getAttribute(k);
            if (v != null) {
                pl.setAttribute(k, v);
            }
        }
    }

    /** A new line between the two points with the prototype's attributes. */
    protected MPolyline createLine(MPoint start, MPoint end) {
        MPolyline pl = new MPolyline(start, end);
        initLine(pl);
        return pl;
    }

    protected boolean isValidStartPoint(MPoint p) {
        return getEditor().getPointedObject() == null;
    }

    protected boolean isValidEndPoint(MPoint p) {
        return true;
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToMObject() {
        return true;
    }

    private MPoint pointer() {
        DPoint3 p = getEditor().getPointerPos();
        return new MPoint(p.x, p.y, p.z);
    }

    public int buttonDown(boolean jma, int mod) {
        MolEditor ed = getEditor();
        cursorMoved = false;
        draggedObject = null;
        MPoint p = pointer();
        PointedObject po = ed.getPointedObject();
        if (po instanceof MObjectPO) {
            startPoint = null;
        } else if (isValidStartPoint(p)) {
            startPoint = p;
            endPoint = pointer();
        }
        return 1;
    }

    public boolean pointerDrag(int mod) {
        cursorMoved = true;
        if (startPoint != null) {
            endPoint = pointer();
            return true;
        }
        if (draggedObject == null && getEditor().getPointedObject() instanceof MObjectPO) {
            draggedObject = ((MObjectPO) getEditor().getPointedObject()).getMObject();
        }
        if (draggedObject != null) {
            beldetia.struc.CTransform3D t = new beldetia.struc.CTransform3D();
            t.setTranslation(getEditor().getPointerPosDiff());
            draggedObject.transform(t, 1, getEditor().getPainter().getRTransformRef());
            return true;
        }
        return false;
    }

    public boolean pointerMove(int mod) {
        return true;
    }

    public int buttonUp(int mod, boolean copymode) {
        MolEditor ed = getEditor();
        int r = 0;
        if (startPoint != null && cursorMoved) {
            endPoint = pointer();
            if (isValidEndPoint(endPoint)) {
                MPolyline pl = createLine(startPoint, endPoint);
                if (pl != null && !ed.getDocument().contains(pl)) {
                    ed.getDocument().addObject(pl);
                }
                r = 2;
            }
        } else if (draggedObject != null) {
            r = 2;
        }
        if (r == 2) {
            ed.historize();
        }
        startPoint = null;
        endPoint = null;
        draggedObject = null;
        return r;
    }

    /** Paints the line being drawn. */
    public void paintTemporaryObject(Graphics g) {
        java.awt.Point a = getEditor().getPainter().calcGP(startPoint.getLocation().x, startPoint.getLocation().y, 0);
        java.awt.Point b = getEditor().getPainter().calcGP(endPoint.getLocation().x, endPoint.getLocation().y, 0);
        g.setColor(getEditor().getPainter().getCommon().getForeground());
        g.drawLine(a.x, a.y, b.x, b.y);
    }

    public void paintTemps1(Graphics g) {
        if (startPoint != null && endPoint != null && cursorMoved) {
            paintTemporaryObject(g);
        }
    }

    public void reset() {
        startPoint = null;
        endPoint = null;
        draggedObject = null;
    }
}
