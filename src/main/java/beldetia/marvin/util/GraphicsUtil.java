package beldetia.marvin.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

/**
 * Static helpers for painting with fractional coordinates and transforms. Transform and clip
 * state is passed around as plain objects so that callers need not depend on Java2D types.
 */
public class GraphicsUtil
{
    /**
     * Applies an affine map around {@code (x0, y0)}: a point {@code (x, y)} is drawn at
     * {@code (x0 + ux*(x-x0) + vx*(y-y0), y0 + uy*(x-x0) + vy*(y-y0))}.
     * @return the previous transform, to be restored with {@link #setTransform}
     */
    public static Object setAffineTransform(Graphics g, double x0, double y0,
                                            double ux, double uy, double vx, double vy)
    {
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform saved = g2.getTransform();
        g2.translate(x0, y0);
        g2.transform(new AffineTransform(ux, uy, vx, vy, 0, 0));
        g2.translate(-x0, -y0);
        return saved;
    }

    /** Restores a transform returned by {@link #setAffineTransform}. */
    public static void setTransform(Graphics g, Object transform)
    {
        if (transform instanceof AffineTransform) {
            ((Graphics2D) g).setTransform((AffineTransform) transform);
        }
    }

    /**
     * Sets the clip (a {@link Shape} or null).
     * @return the previous clip
     */
    public static Object setClip(Graphics g, Object clip)
    {
        Shape saved = g.getClip();
        g.setClip((Shape) clip);
        return saved;
    }

    /** Switches antialiasing of lines and text. */
    public static void setAntialias(Graphics g, boolean on)
    {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    /** The family name of a font. */
    public static String getFontFamily(Font font)
    {
        return font.getFamily();
    }

    /** A font of the given family, style and fractional size. */
    public static Font newFont(String family, int style, float size)
    {
        return new Font(family, style, 1).deriveFont(size);
    }

    /** The font scaled by a factor. */
    public static Font scaleFont(Font font, double scale)
    {
        return (scale == 1) ? font : font.deriveFont((float) (font.getSize2D() * scale));
    }

    /**
     * Draws a string at a fractional position in the current colour of g. The colour that was in
     * effect before the text was drawn is given as well; the drawing does not need it.
     */
    public static void drawString(Graphics g, Color oldColor, String str, double x, double y)
    {
        ((Graphics2D) g).drawString(str, (float) x, (float) y);
    }

    /** Width of a string with fractional precision. */
    public static double doubleStringWidth(FontMetrics fm, String str, Graphics g)
    {
        return fm.getStringBounds(str, g).getWidth();
    }

    /**
     * Sets a round-capped stroke of the given width.
     * @return the previous stroke, to be restored with {@link #setStroke(Graphics, Object)}
     */
    public static Object setStroke(Graphics g, double width)
    {
        Graphics2D g2 = (Graphics2D) g;
        Stroke saved = g2.getStroke();
        g2.setStroke(new BasicStroke((float) width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        return saved;
    }

    /** Restores a stroke returned by {@link #setStroke(Graphics, double)}. */
    public static void setStroke(Graphics g, Object stroke)
    {
        if (stroke instanceof Stroke) {
            ((Graphics2D) g).setStroke((Stroke) stroke);
        }
    }

    /** Draws an ellipse with the given centre and radii in the current stroke. */
    public static void drawEllipse(Graphics g, double cx, double cy, double rx, double ry)
    {
        ((Graphics2D) g).draw(new Ellipse2D.Double(cx - rx, cy - ry, 2 * rx, 2 * ry));
    }
}
