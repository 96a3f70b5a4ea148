package beldetia.marvin.paint.internal;

import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.DPoint3;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * Draws bond lines in screen coordinates: plain lines in the wireframe styles, shaded rods in the
 * stick styles, dashed lines, multiple bond lines, arrows and reacting centre marks.
 * Lines are drawn in the current colour of the graphics, or, after {@link #setEndColors}, in two
 * halves with the colours of the two ends.
 */
public class LinePainter {
    private final MolPainterCommon common;
    private double thickness;
    private Color color1, color2;

    /**
     * @param common        the painter settings (rendering style)
     * @param thickness     line thickness in pixels
     * @param thicknessInt  the thickness rounded, at least 1; used if thickness is not positive
     */
    public LinePainter(MolPainterCommon common, double thickness, int thicknessInt) {
        this.common = common;
        this.thickness = thickness > 0 ? thickness : thicknessInt;
    }

    public void setLineThickness(double t) {
        thickness = t;
    }

    /** Colours of the two line halves; nulls switch back to the graphics colour. */
    public void setEndColors(Color c1, Color c2) {
        color1 = c1;
        color2 = c2;
    }

    /**
     * Draws a line. With shades in the stick styles it is a shaded rod, with round ends if
     * solid and flat ends otherwise.
     */
    public void drawLine(Graphics g, double x1, double y1, double z1, double x2, double y2, double z2,
                         Shades shades, boolean solid) {
        if (shades != null && common.getRenderingStyle() > 0x20000 && thickness >= 1.5) {
            drawRod(g, x1, y1, x2, y2, shades, solid);
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        Stroke old = g2.getStroke();
        g2.setStroke(new BasicStroke((float) Math.max(thickness, 0.1), BasicStroke.CAP_ROUND,
                                     BasicStroke.JOIN_ROUND));
        if (color1 != null && color2 != null && !color1.equals(color2)) {
            Color c = g.getColor();
            double mx = (x1 + x2) / 2, my = (y1 + y2) / 2;
            g.setColor(color1);
            g2.draw(new Line2D.Double(x1, y1, mx, my));
            g.setColor(color2);
            g2.draw(new Line2D.Double(mx, my, x2, y2));
            g.setColor(c);
        } else {
            g2.draw(new Line2D.Double(x1, y1, x2, y2));
        }
        g2.setStroke(old);
    }

    /**
     * A rod drawn as layers of decreasing width and increasing brightness, the narrow bright
     * layers shifted towards the light.
     */
    private void drawRod(Graphics g, double x1, double y1, double x2, double y2, Shades shades,
                         boolean solid) {
        Graphics2D g2 = (Graphics2D) g;
        double dx = x2 - x1, dy = y2 - y1, len = Math.sqrt(dx * dx + dy * dy);
        double px = 0, py = 0;
        if (len > 0) {
            px = -dy / len;
            py = dx / len;
            if (px * Shades.LX + py * Shades.LY < 0) {
                px = -px;
                py = -py;
            }
        }
        Stroke oldStroke = g2.getStroke();
        Color oldColor = g.getColor();
        int n = (int) Math.max(1, Math.min(12, Math.ceil(thickness / 1.5)));
        for (int k = 0; k < n; k++) {
            double w = thickness * (n - k) / n;
            double t = (n - k - 0.5) / n;
            double sh = (thickness - w) * 0.2;
            g.setColor(shades.get(t * px, t * py, Math.sqrt(1 - t * t)));
            g2.setStroke(new BasicStroke((float) w, solid ? BasicStroke.CAP_ROUND : BasicStroke.CAP_BUTT,
                                         BasicStroke.JOIN_ROUND));
            g2.draw(new Line2D.Double(x1 + sh * px, y1 + sh * py, x2 + sh * px, y2 + sh * py));
        }
        g2.setStroke(oldStroke);
        g.setColor(oldColor);
    }

    /**
     * Draws n dashes from the first point to the second, the first and the last dash touching the
     * ends. The style sets the dash length: 1 short, 4 long, others (0 any bond, 3 aromatic)
     * half of the period.
     */
    public void dashedLine(double x1, double y1, double z1, double x2, double y2, double z2,
                           int n, int style, Graphics g, Shades shades) {
        double on = style == 1 ? 0.3 : style == 4 ? 0.7 : 0.5;
        if (n < 1)
            n = 1;
        double period = 1 / (n - 1 + on);
        Color c1 = color1, c2 = color2, c = g.getColor();
        color1 = color2 = null;
        for (int k = 0; k < n; k++) {
            double a = k * period, b = a + on * period;
            if (c1 != null && c2 != null)
                g.setColor((a + b) / 2 < 0.5 ? c1 : c2);
            drawLine(g, x1 + a * (x2 - x1), y1 + a * (y2 - y1), z1 + a * (z2 - z1),
                     x1 + b * (x2 - x1), y1 + b * (y2 - y1), z1 + b * (z2 - z1), shades, false);
        }
        color1 = c1;
        color2 = c2;
        g.setColor(c);
    }

    /** The two lines of a double bond: the bond line and the inner line. */
    public void draw2Lines(Graphics g, double x1, double y1, double x2, double y2,
                           double t1x, double t1y, double b1x, double b1y, double thickness) {
        double t = this.thickness;
        this.thickness = thickness;
        drawLine(g, x1, y1, 0, x2, y2, 0, null, false);
        drawLine(g, t1x, t1y, 0, b1x, b1y, 0, null, false);
        this.thickness = t;
    }

    /**
     * A centred double (type 2, the lines spacing apart) or triple bond (type 3, the middle line
     * and one line spacing apart on each side).
     */
    public void draw2or3Line(Graphics g, double x1, double y1, double x2, double y2,
                             double spacing, double thickness, int type) {
        double dx = x2 - x1, dy = y2 - y1, len = Math.sqrt(dx * dx + dy * dy);
        if (!(len > 0))
            return;
        double ox = -dy / len * spacing, oy = dx / len * spacing;
        double t = this.thickness;
        this.thickness = thickness;
        if (type == 3) {
            drawLine(g, x1, y1, 0, x2, y2, 0, null, false);
        } else {
            ox /= 2;
            oy /= 2;
        }
        drawLine(g, x1 + ox, y1 + oy, 0, x2 + ox, y2 + oy, 0, null, false);
        drawLine(g, x1 - ox, y1 - oy, 0, x2 - ox, y2 - oy, 0, null, false);
        this.thickness = t;
    }

    /**
     * Draws an arrow from p0 to p1 (screen coordinates).
     *
     * @param solid filled heads if true, open heads otherwise
     * @param type  0 plain, 1 resonance (heads on both ends), 2 retrosynthetic (open double
     *              arrow), 3 equilibrium (two half arrows in opposite directions)
     */
    public void drawArrow(Graphics g, DPoint3 p0, DPoint3 p1, boolean solid, int type) {
        double dx = p1.x - p0.x, dy = p1.y - p0.y, len = Math.sqrt(dx * dx + dy * dy);
        if (!(len > 0))
            return;
        double ux = dx / len, uy = dy / len, px = -uy, py = ux;
        double head = Math.min(len / 2, 6 + 3 * thickness), hw = head * 0.45;
        Color c1 = color1, c2 = color2;
        color1 = color2 = null;
        if (type == 2) {
            double o = hw * 0.6;
            drawLine(g, p0.x + o * px, p0.y + o * py, 0, p1.x - o * ux + o * px, p1.y - o * uy + o * py, 0, null, false);
            drawLine(g, p0.x - o * px, p0.y - o * py, 0, p1.x - o * ux - o * px, p1.y - o * uy - o * py, 0, null, false);
            drawLine(g, p1.x - head * ux + 2 * hw * px, p1.y - head * uy + 2 * hw * py, 0, p1.x, p1.y, 0, null, false);
            drawLine(g, p1.x - head * ux - 2 * hw * px, p1.y - head * uy - 2 * hw * py, 0, p1.x, p1.y, 0, null, false);
        } else if (type == 3) {
            double o = hw * 0.7;
            drawLine(g, p0.x + o * px, p0.y + o * py, 0, p1.x + o * px, p1.y + o * py, 0, null, false);
            drawLine(g, p1.x + o * px, p1.y + o * py, 0, p1.x + o * px - head * ux + hw * px,
                     p1.y + o * py - head * uy + hw * py, 0, null, false);
            drawLine(g, p1.x - o * px, p1.y - o * py, 0, p0.x - o * px, p0.y - o * py, 0, null, false);
            drawLine(g, p0.x - o * px, p0.y - o * py, 0, p0.x - o * px + head * ux - hw * px,
                     p0.y - o * py + head * uy - hw * py, 0, null, false);
        } else {
            drawLine(g, p0.x, p0.y, 0, p1.x, p1.y, 0, null, false);
            head(g, p1.x, p1.y, ux, uy, head, hw, solid);
            if (type == 1)
                head(g, p0.x, p0.y, -ux, -uy, head, hw, solid);
        }
        color1 = c1;
        color2 = c2;
    }

    private void head(Graphics g, double x, double y, double ux, double uy, double head, double hw,
                      boolean solid) {
        GeneralPath p = new GeneralPath();
        p.moveTo((float) x, (float) y);
        p.lineTo((float) (x - head * ux - hw * uy), (float) (y - head * uy + hw * ux));
        p.lineTo((float) (x - head * ux + hw * uy), (float) (y - head * uy - hw * ux));
        p.closePath();
        Graphics2D g2 = (Graphics2D) g;
        if (solid) {
            g2.fill(p);
        } else {
            Stroke old = g2.getStroke();
            g2.setStroke(new BasicStroke((float) Math.max(thickness, 0.1)));
            g2.draw(p);
            g2.setStroke(old);
        }
    }

    /**
     * Marks the reacting centre stored in bits 25-27 of the bond flags across the middle of the
     * bond: 1 centre "#", 2 made or broken two bars, 3 order changed one bar, 4 both three bars,
     * 5 not a centre "x"; other values draw nothing.
     */
    public void drawReactingCenter(Graphics g, double x1, double y1, double z1, double x2, double y2,
                                   double z2, Shades shades, boolean solid, int flags) {
        int rc = (flags >> 25) & 7;
        double dx = x2 - x1, dy = y2 - y1, len = Math.sqrt(dx * dx + dy * dy);
        if (rc < 1 || rc > 5 || !(len > 0))
            return;
        double ux = dx / len, uy = dy / len, px = -uy, py = ux;
        double mx = (x1 + x2) / 2, my = (y1 + y2) / 2;
        double h = len * 0.15, gap = len * 0.06;
        Color c1 = color1, c2 = color2;
        color1 = color2 = null;
        if (rc == 5) {
            drawLine(g, mx - h * (ux + px), my - h * (uy + py), 0, mx + h * (ux + px), my + h * (uy + py), 0, null, false);
            drawLine(g, mx - h * (ux - px), my - h * (uy - py), 0, mx + h * (ux - px), my + h * (uy - py), 0, null, false);
        } else {
            int bars = rc == 3 ? 1 : rc == 4 ? 3 : 2;
            for (int i = 0; i < bars; i++) {
                double o = (i - (bars - 1) / 2.0) * gap;
                drawLine(g, mx + o * ux - h * px, my + o * uy - h * py, 0,
                         mx + o * ux + h * px, my + o * uy + h * py, 0, null, false);
            }
            if (rc == 1) {
                for (int i = -1; i <= 1; i += 2) {
                    double o = i * gap / 2;
                    drawLine(g, mx - h * ux + o * px, my - h * uy + o * py, 0,
                             mx + h * ux + o * px, my + h * uy + o * py, 0, null, false);
                }
            }
        }
        color1 = c1;
        color2 = c2;
    }
}
