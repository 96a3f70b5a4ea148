package beldetia.struc;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A point of a graphics object. Subclasses may compute the location from other objects
 * (atoms, lines, rectangles); those override {@link #getLocation()} and do not move on
 * {@link #transform}.
 */
public class MPoint extends MObject
{
    private static final long serialVersionUID = 1L;

    /** Radius of the point marker in pixels. */
    private static final double MARKER_RADIUS = 3.0;

    private double x, y, z;

    public MPoint()
    {
    }

    public MPoint(double x, double y)
    {
        this(x, y, 0);
    }

    public MPoint(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The coordinates are copied. */
    public MPoint(DPoint3 p)
    {
        this(p.x, p.y, p.z);
    }

    /** Cloning constructor. */
    protected MPoint(MPoint p)
    {
        super(p);
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public Object clone()
    {
        return new MPoint(this);
    }

    /** Returns a new point holding the location. */
    public DPoint3 getLocation()
    {
        return new DPoint3(x, y, z);
    }

    /** Returns a new point holding the location transformed by {@code t} (if not null). */
    public DPoint3 getLocation(CTransform3D t)
    {
        DPoint3 p = getLocation();
        if (t != null) {
            t.transform(p);
        }
        return p;
    }

    /** Sets the stored coordinates. */
    protected void setLocation(DPoint3 p)
    {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    public void transform(CTransform3D t, int options, CTransform3D inverseViewTransform)
    {
        DPoint3 p = new DPoint3(x, y, z);
        t.transform(p);
        setLocation(p);
    }

    public int getPointRefCount()
    {
        return 1;
    }

    public MPoint getPointRef(int i, CTransform3D t)
    {
        if (i != 0) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return this;
    }

    public boolean isChildOf(MObject parent)
    {
        if (parent == null || parent == this || parent instanceof MPoint) {
            return false;
        }
        for (int i = parent.getPointRefCount() - 1; i >= 0; i--) {
            if (parent.getPointRef(i, null) == this) {
                return true;
            }
        }
        return false;
    }

    /** Paints a marker when the point is highlighted or selected. */
    public void paint(Graphics g, CTransform3D t, int options, Color color,
                      Color selectionColor, Color highlightColor)
    {
        Color c = highlightColor != null ? highlightColor : isSelected() ? selectionColor : null;
        if (c == null) {
            return;
        }
        DPoint3 p = getLocation(t);
        Color saved = g.getColor();
        g.setColor(c);
        int d = (int) Math.round(2 * MARKER_RADIUS);
        g.fillOval((int) Math.round(p.x - MARKER_RADIUS), (int) Math.round(p.y - MARKER_RADIUS), d, d);
        g.setColor(saved);
    }
}
