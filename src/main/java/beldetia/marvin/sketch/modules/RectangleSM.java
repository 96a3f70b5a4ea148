package beldetia.marvin.sketch.modules;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;

import java.awt.Graphics;
import java.awt.Point;

/**
 * Rectangle drawing mode: a drag on empty space draws an upright rectangle with the press and
 * release points as opposite corners; a drag on a graphical object moves it.
 */
public class RectangleSM extends LineSM {
    private static final long serialVersionUID = 1L;

    public RectangleSM() {
        this(0);
    }

    public RectangleSM(String name) {
        this(0);
    }

    public RectangleSM(int var) {
        super(var);
    }

    public RectangleSM(RectangleSM sm) {
        super(sm);
    }

    public Object clone() {
        return new RectangleSM(this);
    }

    /** The new, empty object of this mode. */
    protected MRectangle newRectangle() {
        return new MRectangle();
    }

    /**
     * A rectangle spanned by the two points. Its corners run clockwise on the screen from the
     * top left one: (left, top), (right, top), (right, bottom), (left, bottom).
     */
    protected MPolyline createLine(MPoint start, MPoint end) {
        DPoint3 a = start.getLocation();
        DPoint3 b = end.getLocation();
        double x0 = Math.min(a.x, b.x), x1 = Math.max(a.x, b.x);
        double y0 = Math.min(a.y, b.y), y1 = Math.max(a.y, b.y);
        MRectangle r = newRectangle();
        initLine(r);
        r.setPoints(new MPoint[] {new MPoint(x0, y1, a.z), new MPoint(x1, y1, a.z),
                                  new MPoint(x1, y0, a.z), new MPoint(x0, y0, a.z)});
        return r;
    }

    /** Paints the outline of the rectangle being drawn. */
    public void paintTemporaryObject(Graphics g) {
        MolPainter p = getEditor().getPainter();
        DPoint3 a = getStartPoint().getLocation();
        DPoint3 b = getEndPoint().getLocation();
        Point pa = p.calcGP(a.x, a.y, 0);
        Point pb = p.calcGP(b.x, b.y, 0);
        g.setColor(p.getCommon().getForeground());
        g.drawRect(Math.min(pa.x, pb.x), Math.min(pa.y, pb.y),
                   Math.abs(pb.x - pa.x), Math.abs(pb.y - pa.y));
    }
}
