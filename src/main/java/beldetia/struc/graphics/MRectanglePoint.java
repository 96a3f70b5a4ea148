package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * A point that belongs to a place of a rectangle: positions 0 to 3 are the corners, 4 to 7 the
 * middles of the edges from corner {@code pos-4} to the next one. This class keeps its own
 * coordinates; {@link Sticky} follows the rectangle.
 */
public class MRectanglePoint extends MPoint
{
    private static final long serialVersionUID = 1L;

    MRectangle rect;
    private final int pos;

    public MRectanglePoint(MRectangle rect, int pos, double x, double y, double z)
    {
        super(x, y, z);
        this.rect = rect;
        this.pos = pos;
    }

    public Object clone()
    {
        DPoint3 p = getLocation();
        return new MRectanglePoint(rect, pos, p.x, p.y, p.z);
    }

    public int getPositionInRect()
    {
        return pos;
    }

    /** A point whose location is always the given place of its rectangle. */
    public static class Sticky extends MRectanglePoint
    {
        private static final long serialVersionUID = 1L;

        public Sticky(MRectangle rect, int pos)
        {
            super(rect, pos, 0, 0, 0);
        }

        public Object clone()
        {
            return new Sticky(rect, getPositionInRect());
        }

        public DPoint3 getLocation()
        {
            int i = getPositionInRect();
            if (rect == null || i < 0 || i > 7 || rect.points.length < 4) {
                return super.getLocation();
            }
            DPoint3 a = rect.points[i & 3].getLocation();
            if (i < 4) {
                return a;
            }
            DPoint3 b = rect.points[(i + 1) & 3].getLocation();
            return new DPoint3((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
        }

        /** Follows the rectangle, so it is not moved on its own. */
        public void transform(CTransform3D t, int options, CTransform3D inverseViewTransform)
        {
        }
    }
}
