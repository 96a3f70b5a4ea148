package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.util.Vector;

/**
 * A rectangle given by its four corners: 0 top left, 1 top right, 2 bottom right, 3 bottom left
 * (as seen on the screen). It keeps facing the viewer: only the position of corner 0 and the
 * scale of the view apply to its shape, see {@link #convertTransform}.
 */
public class MRectangle extends MPolyline
{
    private static final long serialVersionUID = 1L;

    private Color background;

    public MRectangle()
    {
        super();
        setPoints(new MPoint[] {new MPoint(0, 0), new MPoint(0, 0), new MPoint(0, 0), new MPoint(0, 0)});
    }

    /** Cloning constructor. */
    protected MRectangle(MRectangle m)
    {
        super(m);
        background = m.background;
    }

    public Object clone()
    {
        return new MRectangle(this);
    }

    public MPoint getPoint(int i)
    {
        return points[i];
    }

    public Color getBackground()
    {
        return background;
    }

    public boolean hasBackground()
    {
        return true;
    }

    public boolean isEmpty()
    {
        return points.length < 4;
    }

    /**
     * Converts the view transform for this rectangle. With {@code facing}, the result maps corner
     * 0 as {@code t} does, but applies only the 2D scale and mirroring of {@code t} to the
     * offsets from that corner, so the rectangle stays upright and faces the viewer.
     */
    public CTransform3D convertTransform(CTransform3D t, boolean facing)
    {
        if (!facing || t == null) {
            return t;
        }
        DPoint3 p0 = points[0].getLocation();
        DPoint3 q0 = points[0].getLocation(t);
        double det = t.determinant2D();
        double s = Math.sqrt(Math.abs(det));
        double sy = (det < 0) ? -s : s;
        CTransform3D tr = new CTransform3D(t);
        tr.m00 = s;  tr.m01 = 0;  tr.m02 = 0;  tr.m03 = q0.x - s * p0.x;
        tr.m10 = 0;  tr.m11 = sy; tr.m12 = 0;  tr.m13 = q0.y - sy * p0.y;
        tr.m20 = 0;  tr.m21 = 0;  tr.m22 = s;  tr.m23 = q0.z - s * p0.z;
        tr.m30 = 0;  tr.m31 = 0;  tr.m32 = 0;  tr.m33 = 1;
        return tr;
    }

    /** The outline in screen space as a {@link java.awt.Shape}, for clipping. */
    public Object getClipObject(CTransform3D tr)
    {
        Path2D.Double p = new Path2D.Double();
        for (int i = 0; i < points.length; i++) {
            DPoint3 q = points[i].getLocation(tr);
            if (i == 0) {
                p.moveTo(q.x, q.y);
            } else {
                p.lineTo(q.x, q.y);
            }
        }
        p.closePath();
        return p;
    }

    /**
     * Paints the background and the frame. Objects with a font face (text boxes) show their frame
     * only when selected or highlighted.
     */
    public void paint(Graphics g, CTransform3D t, int options, Color color,
                      Color selectionColor, Color highlightColor)
    {
        if (points.length < 4) {
            return;
        }
        CTransform3D tr = convertTransform(t, true);
        Path2D.Double path = (Path2D.Double) getClipObject(tr);
        float w = (float) Math.max(1, thickness * ((tr == null) ? 1 : Math.abs(tr.getScale())));
        Graphics2D g2 = (Graphics2D) g;
        Color savedColor = g2.getColor();
        Stroke savedStroke = g2.getStroke();
        if (background != null) {
            g2.setColor(background);
            g2.fill(path);
        }
        if (highlightColor != null) {
            g2.setColor(highlightColor);
            g2.setStroke(new BasicStroke(w + 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(path);
        }
        Color c = isSelected() ? selectionColor : hasFace() ? null
                : (this.color != null ? this.color : color);
        if (c != null) {
            g2.setColor(c);
            g2.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            g2.draw(path);
        }
        g2.setStroke(savedStroke);
        g2.setColor(savedColor);
        for (int i = 0; i < points.length; i++) {
            points[i].paint(g, tr, options, color, selectionColor, null);
        }
    }

    /**
     * After cloning objects one by one, makes the rectangle points of the clones refer to the
     * cloned rectangles instead of the original ones.
     */
    public static void fixRectanglePointClones(MObject[] orig, MObject[] clones)
    {
        for (int i = 0; i < clones.length; i++) {
            if (!(clones[i] instanceof MPolyline)) {
                continue;
            }
            MPoint[] pts = ((MPolyline) clones[i]).points;
            for (int j = 0; j < pts.length; j++) {
                if (pts[j] instanceof MRectanglePoint) {
                    MRectanglePoint rp = (MRectanglePoint) pts[j];
                    int k = indexOf(orig, rp.rect);
                    if (k >= 0 && clones[k] instanceof MRectangle) {
                        rp.rect = (MRectangle) clones[k];
                    }
                }
            }
        }
    }

    public void addAttributeKeys(Vector names)
    {
        super.addAttributeKeys(names);
        names.addElement("background");
    }

    public String getAttribute(String name)
    {
        if (name.equalsIgnoreCase("background")) {
            return colorToString(background);
        }
        return super.getAttribute(name);
    }

    public void setAttribute(String name, String value)
    {
        if (name.equalsIgnoreCase("background")) {
            background = parseColor(value);
        } else {
            super.setAttribute(name, value);
        }
    }
}
