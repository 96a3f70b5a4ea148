package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * A point that belongs to the middle of segment {@code pos} (between points {@code pos} and
 * {@code pos+1}) of a polyline. This class keeps its own coordinates; {@link Sticky} follows
 * the line.
 */
public class MMidPoint extends MPoint
{
    private static final long serialVersionUID = 1L;

    MPolyline line;
    private final int pos;

    public MMidPoint(MPolyline line, int pos, double x, double y, double z)
    {
        super(x, y, z);
        this.line = line;
        this.pos = pos;
    }

    public Object clone()
    {
        DPoint3 p = getLocation();
        return new MMidPoint(line, pos, p.x, p.y, p.z);
    }

    public int getPositionInPolyline()
    {
        return pos;
    }

    /** A midpoint whose location is always the middle of the segment of its line. */
    public static class Sticky extends MMidPoint
    {
        private static final long serialVersionUID = 1L;

        public Sticky(MPolyline line, int pos)
        {
            super(line, pos, 0, 0, 0);
        }

        public Object clone()
        {
            return new Sticky(line, getPositionInPolyline());
        }

        public DPoint3 getLocation()
        {
            int i = getPositionInPolyline();
            if (line == null || i < 0 || i + 1 >= line.points.length) {
                return super.getLocation();
            }
            DPoint3 a = line.points[i].getLocation();
            DPoint3 b = line.points[i + 1].getLocation();
            return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
        }

        /** Follows the line, so it is not moved on its own. */
        public void transform(CTransform3D t, int options, CTransform3D inverseViewTransform)
        {
        }
    }
}
