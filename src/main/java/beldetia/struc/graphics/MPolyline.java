package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.util.List;
import java.util.Vector;

/**
 * A line through a sequence of points, with optional arrow heads at its ends.
 * Thickness and arrow sizes are in model units and scale with {@link #transform}.
 */
public class MPolyline extends MObject
{
    private static final long serialVersionUID = 1L;

    /** Index of the arrow settings at the first point. */
    public static final int TAIL = 0;
    /** Index of the arrow settings at the last point. */
    public static final int HEAD = 1;
    /**
     * Arrow flag: the head points against the direction of the line (from the last point
     * towards the first). A tail with this flag points outwards, like a second head.
     */
    public static final int ARROW_BACK_FLAG = 1;

    private static final String[] END_NAMES = {"tail", "head"};

    MPoint[] points;
    Color color;
    double thickness = 0.1;
    private final double[] arrowLength = new double[2];
    private final double[] arrowWidth = new double[2];
    private final int[] arrowFlags = new int[2];

    public MPolyline()
    {
        points = new MPoint[0];
    }

    public MPolyline(MPoint p0, MPoint p1)
    {
        points = new MPoint[] {p0, p1};
    }

    /** Cloning constructor: the points are cloned too. */
    protected MPolyline(MPolyline m)
    {
        super(m);
        points = new MPoint[m.points.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = (MPoint) m.points[i].clone();
        }
        color = m.color;
        thickness = m.thickness;
        for (int i = 0; i < 2; i++) {
            arrowLength[i] = m.arrowLength[i];
            arrowWidth[i] = m.arrowWidth[i];
            arrowFlags[i] = m.arrowFlags[i];
        }
    }

    public Object clone()
    {
        return new MPolyline(this);
    }

    /** Returns a copy of the point array. */
    public MPoint[] getPoints()
    {
        return points.clone();
    }

    public void setPoints(MPoint[] pts)
    {
        points = pts.clone();
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
    }

    public boolean hasColor()
    {
        return true;
    }

    public void setThickness(double thickness)
    {
        this.thickness = thickness;
    }

    /** @param end {@link #HEAD} or {@link #TAIL} */
    public void setArrowLength(int end, double length)
    {
        arrowLength[end] = length;
    }

    /** @param end {@link #HEAD} or {@link #TAIL} */
    public void setArrowWidth(int end, double width)
    {
        arrowWidth[end] = width;
    }

    /** @param end {@link #HEAD} or {@link #TAIL} */
    public void setArrowFlags(int end, int flags)
    {
        arrowFlags[end] = flags;
    }

    public int getPointRefCount()
    {
        return points.length;
    }

    public MPoint getPointRef(int i, CTransform3D t)
    {
        return points[i];
    }

    public boolean isInternalSelectable()
    {
        return true;
    }

    /** A line needs two points at least. */
    public boolean isEmpty()
    {
        return points.length < 2;
    }

    public void unselectContents()
    {
        for (int i = 0; i < points.length; i++) {
            points[i].setSelected(false);
        }
    }

    public void removeChild(MObject child)
    {
        for (int i = 0; i < points.length; i++) {
            if (points[i] == child) {
                MPoint[] p = new MPoint[points.length - 1];
                System.arraycopy(points, 0, p, 0, i);
                System.arraycopy(points, i + 1, p, i, p.length - i);
                points = p;
                return;
            }
        }
    }

    public boolean containsAtom(MolAtom atom)
    {
        for (int i = 0; i < points.length; i++) {
            if (points[i].containsAtom(atom)) {
                return true;
            }
        }
        return false;
    }

    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom)
    {
        for (int i = 0; i < points.length; i++) {
            points[i].replaceAtom(oldAtom, newAtom);
        }
    }

    public boolean checkValidity(MDocument doc, List clonelist)
    {
        boolean valid = true;
        for (int i = 0; i < points.length; i++) {
            valid &= points[i].checkValidity(doc, clonelist);
        }
        return valid;
    }

    public void finishCloning(MDocument orig, MDocument clone)
    {
        for (int i = 0; i < points.length; i++) {
            points[i].finishCloning(orig, clone);
        }
    }

    /** Moves the points (points bound to other objects stay) and scales thickness and arrows. */
    public void transform(CTransform3D t, int options, CTransform3D inverseViewTransform)
    {
        for (int i = 0; i < points.length; i++) {
            points[i].transform(t, options, inverseViewTransform);
        }
        double s = Math.abs(t.getScale());
        thickness *= s;
        for (int i = 0; i < 2; i++) {
            arrowLength[i] *= s;
            arrowWidth[i] *= s;
        }
    }

    // --- painting ------------------------------------------------------------------------------

    public void paint(Graphics g, CTransform3D t, int options, Color color,
                      Color selectionColor, Color highlightColor)
    {
        int n = points.length;
        if (n < 2) {
            return;
        }
        DPoint3[] s = new DPoint3[n];
        for (int i = 0; i < n; i++) {
            s[i] = points[i].getLocation(t);
        }
        double sc = (t == null) ? 1 : Math.sqrt(Math.abs(t.determinant2D()));
        float w = (float) Math.max(1, thickness * sc);
        Color c = isSelected() ? selectionColor : (this.color != null ? this.color : color);
        Graphics2D g2 = (Graphics2D) g;
        Color savedColor = g2.getColor();
        Stroke savedStroke = g2.getStroke();

        DPoint3[] trimmed = s.clone();
        Shape[] heads = new Shape[2];
        for (int end = 0; end < 2; end++) {
            heads[end] = createHead(s, end, sc, trimmed);
        }
        Shape path = createShape(s, trimmed);

        if (highlightColor != null) {
            g2.setColor(highlightColor);
            g2.setStroke(new BasicStroke(w + 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(path);
            for (int end = 0; end < 2; end++) {
                if (heads[end] != null) {
                    g2.draw(heads[end]);
                }
            }
        }
        if (c != null) {
            g2.setColor(c);
        }
        g2.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g2.draw(path);
        for (int end = 0; end < 2; end++) {
            if (heads[end] != null) {
                g2.fill(heads[end]);
            }
        }
        g2.setStroke(savedStroke);
        g2.setColor(savedColor);
        for (int i = 0; i < n; i++) {
            points[i].paint(g, t, options, color, selectionColor, null);
        }
    }

    /**
     * Paints the marks of the first and last points (highlight or selection), as for a reaction
     * arrow whose line is drawn elsewhere.
     */
    public void paintEndPointHilights(Graphics g, CTransform3D t, int options, Color color,
                                      Color selectionColor, Color highlightColor)
    {
        int n = points.length;
        if (n == 0) {
            return;
        }
        points[0].paint(g, t, options, color, selectionColor, highlightColor);
        if (n > 1) {
            points[n - 1].paint(g, t, options, color, selectionColor, highlightColor);
        }
    }

    /**
     * The shape of the line in screen space.
     * @param s the points in screen space
     * @param trimmed the same points with the ends pulled back under outward arrow heads
     */
    protected Shape createShape(DPoint3[] s, DPoint3[] trimmed)
    {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(trimmed[0].x, trimmed[0].y);
        for (int i = 1; i < trimmed.length; i++) {
            path.lineTo(trimmed[i].x, trimmed[i].y);
        }
        return path;
    }

    /**
     * Unit vector of the forward direction (from the first point towards the last) at an end.
     * @param s the points in screen space
     */
    protected double[] endDirection(DPoint3[] s, int end)
    {
        int n = s.length;
        DPoint3 a = (end == HEAD) ? s[n - 2] : s[0];
        DPoint3 b = (end == HEAD) ? s[n - 1] : s[1];
        return unit(b.x - a.x, b.y - a.y);
    }

    static double[] unit(double x, double y)
    {
        double l = Math.sqrt(x * x + y * y);
        return l == 0 ? new double[] {1, 0} : new double[] {x / l, y / l};
    }

    /** The arrow head at an end, or null; pulls the end of {@code trimmed} under outward heads. */
    private Shape createHead(DPoint3[] s, int end, double sc, DPoint3[] trimmed)
    {
        double len = arrowLength[end] * sc;
        double wid = arrowWidth[end] * sc;
        if (len <= 0 || wid <= 0) {
            return null;
        }
        double[] d = endDirection(s, end);
        boolean back = (arrowFlags[end] & ARROW_BACK_FLAG) != 0;
        // the direction the head points to: forward at the head, backward for a flagged tail
        boolean outward = (end == HEAD) != back;
        if (back) {
            d[0] = -d[0];
            d[1] = -d[1];
        }
        int i = (end == HEAD) ? s.length - 1 : 0;
        DPoint3 tip = s[i];
        double bx = tip.x - d[0] * len, by = tip.y - d[1] * len;
        double nx = -d[1] * wid / 2, ny = d[0] * wid / 2;
        if (outward) {
            trimmed[i] = new DPoint3(bx + d[0] * len / 2, by + d[1] * len / 2, tip.z);
        }
        Path2D.Double p = new Path2D.Double();
        p.moveTo(tip.x, tip.y);
        p.lineTo(bx + nx, by + ny);
        p.lineTo(bx - nx, by - ny);
        p.closePath();
        return p;
    }

    // --- geometry helpers ----------------------------------------------------------------------

    /**
     * Center of the circle arc that goes from {@code p0} to {@code p1} turning by {@code angle}
     * degrees (positive: counterclockwise in the coordinate system of the points). A zero angle
     * gives a very distant center.
     */
    public static DPoint3 getArcCenter(DPoint3 p0, DPoint3 p1, double angle)
    {
        double dx = p1.x - p0.x, dy = p1.y - p0.y;
        double tn = Math.tan(Math.toRadians(angle) / 2);
        if (Math.abs(tn) < 1e-9) {
            tn = (tn < 0) ? -1e-9 : 1e-9;
        }
        double d = 0.5 / tn;
        return new DPoint3((p0.x + p1.x) / 2 - d * dy, (p0.y + p1.y) / 2 + d * dx,
                           (p0.z + p1.z) / 2);
    }

    /**
     * After cloning objects one by one, makes the midpoints of the clones refer to the cloned
     * lines instead of the original ones.
     * @param orig the original objects
     * @param clones the clones, at the same indexes
     */
    public static void fixMidPointClones(MObject[] orig, MObject[] clones)
    {
        for (int i = 0; i < clones.length; i++) {
            if (!(clones[i] instanceof MPolyline)) {
                continue;
            }
            MPoint[] pts = ((MPolyline) clones[i]).points;
            for (int j = 0; j < pts.length; j++) {
                if (pts[j] instanceof MMidPoint) {
                    MMidPoint mp = (MMidPoint) pts[j];
                    int k = indexOf(orig, mp.line);
                    if (k >= 0 && clones[k] instanceof MPolyline) {
                        mp.line = (MPolyline) clones[k];
                    }
                }
            }
        }
    }

    static int indexOf(MObject[] a, Object o)
    {
        if (o != null) {
            for (int i = 0; i < a.length; i++) {
                if (a[i] == o) {
                    return i;
                }
            }
        }
        return -1;
    }

    // --- attributes ----------------------------------------------------------------------------

    public void addAttributeKeys(Vector names)
    {
        names.addElement("color");
        names.addElement("thickness");
        for (int e = 0; e < 2; e++) {
            names.addElement(END_NAMES[e] + "Length");
            names.addElement(END_NAMES[e] + "Width");
            names.addElement(END_NAMES[e] + "Flags");
        }
    }

    public String getAttribute(String name)
    {
        if (name.equalsIgnoreCase("color")) {
            return colorToString(color);
        }
        if (name.equalsIgnoreCase("thickness")) {
            return String.valueOf(thickness);
        }
        for (int e = 0; e < 2; e++) {
            if (name.equalsIgnoreCase(END_NAMES[e] + "Length")) {
                return String.valueOf(arrowLength[e]);
            }
            if (name.equalsIgnoreCase(END_NAMES[e] + "Width")) {
                return String.valueOf(arrowWidth[e]);
            }
            if (name.equalsIgnoreCase(END_NAMES[e] + "Flags")) {
                return String.valueOf(arrowFlags[e]);
            }
        }
        return null;
    }

    public void setAttribute(String name, String value)
    {
        if (name.equalsIgnoreCase("color")) {
            color = parseColor(value);
        } else if (name.equalsIgnoreCase("thickness")) {
            thickness = Double.parseDouble(value);
        } else {
            for (int e = 0; e < 2; e++) {
                if (name.equalsIgnoreCase(END_NAMES[e] + "Length")) {
                    arrowLength[e] = Double.parseDouble(value);
                } else if (name.equalsIgnoreCase(END_NAMES[e] + "Width")) {
                    arrowWidth[e] = Double.parseDouble(value);
                } else if (name.equalsIgnoreCase(END_NAMES[e] + "Flags")) {
                    arrowFlags[e] = Integer.parseInt(value);
                }
            }
        }
    }
}
