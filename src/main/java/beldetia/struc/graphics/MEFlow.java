package beldetia.struc.graphics;

import beldetia.struc.CEdge;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Vector;

/**
 * Electron flow arrow: a circle arc from the first point to the last one, turning by the arc
 * angle, with a head at the end. Its points are usually atom set points: one atom (lone pair
 * source or target), two bonded atoms (a bond) or two unbonded atoms (an incipient bond).
 */
public class MEFlow extends MPolyline
{
    private static final long serialVersionUID = 1L;

    private static final int ARC_SEGMENTS = 32;

    /** Arc angle in degrees. */
    private double arcAngle = 90;
    private transient double viewSign = 1;

    public MEFlow()
    {
        setArrowLength(HEAD, 0.8);
        setArrowWidth(HEAD, 0.5);
    }

    protected MEFlow(MEFlow m)
    {
        super(m);
        arcAngle = m.arcAngle;
    }

    public Object clone()
    {
        return new MEFlow(this);
    }

    public double getArcAngle()
    {
        return arcAngle;
    }

    /**
     * The chemical object at point {@code i}: a MolAtom, a MolBond, a MolAtom[2] for an
     * incipient bond, or null.
     */
    public Object getMolObject(int i)
    {
        if (i >= points.length || !(points[i] instanceof MAtomSetPoint)) {
            return null;
        }
        MolAtom[] a = ((MAtomSetPoint) points[i]).atoms;
        if (a.length == 1) {
            return a[0];
        }
        if (a.length == 2) {
            CEdge b = a[0].getEdgeTo(a[1]);
            return (b != null) ? (Object) b : new MolAtom[] {a[0], a[1]};
        }
        return null;
    }

    private boolean isArc(DPoint3[] s)
    {
        return s.length == 2 && Math.abs(Math.sin(Math.toRadians(arcAngle) / 2)) > 1e-6;
    }

    /**
     * The turning angle on the screen in radians. In model space the arc turns by minus the arc
     * angle; a mirroring view transform (screen y axis down) reverses it.
     */
    private double screenAngle()
    {
        return -Math.toRadians(arcAngle) * viewSign;
    }

    public void paint(Graphics g, CTransform3D t, int options, Color color,
                      Color selectionColor, Color highlightColor)
    {
        viewSign = (t != null && t.determinant2D() < 0) ? -1 : 1;
        super.paint(g, t, options, color, selectionColor, highlightColor);
    }

    protected Shape createShape(DPoint3[] s, DPoint3[] trimmed)
    {
        if (!isArc(s)) {
            return super.createShape(s, trimmed);
        }
        double th = screenAngle();
        DPoint3 c = getArcCenter(s[0], s[1], Math.toDegrees(th));
        double vx = s[0].x - c.x, vy = s[0].y - c.y;
        Path2D.Double path = new Path2D.Double();
        path.moveTo(s[0].x, s[0].y);
        for (int k = 1; k <= ARC_SEGMENTS; k++) {
            double f = th * k / ARC_SEGMENTS, cs = Math.cos(f), sn = Math.sin(f);
            path.lineTo(c.x + vx * cs - vy * sn, c.y + vx * sn + vy * cs);
        }
        return path;
    }

    protected double[] endDirection(DPoint3[] s, int end)
    {
        if (!isArc(s)) {
            return super.endDirection(s, end);
        }
        double th = screenAngle();
        DPoint3 c = getArcCenter(s[0], s[1], Math.toDegrees(th));
        DPoint3 p = (end == HEAD) ? s[1] : s[0];
        double sg = (th < 0) ? -1 : 1;
        return unit(-(p.y - c.y) * sg, (p.x - c.x) * sg);
    }

    public void addAttributeKeys(Vector names)
    {
        super.addAttributeKeys(names);
        names.addElement("arcAngle");
    }

    public String getAttribute(String name)
    {
        if (name.equalsIgnoreCase("arcAngle")) {
            return String.valueOf(arcAngle);
        }
        return super.getAttribute(name);
    }

    public void setAttribute(String name, String value)
    {
        if (name.equalsIgnoreCase("arcAngle")) {
            arcAngle = Double.parseDouble(value);
        } else {
            super.setAttribute(name, value);
        }
    }
}
