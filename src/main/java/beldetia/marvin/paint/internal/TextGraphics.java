package beldetia.marvin.paint.internal;

import beldetia.marvin.util.MolPainterCommon;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Lays out and draws label markup: <code>_{...}</code> subscript, <code>^{...}</code>
 * superscript (a single character may follow <code>_</code> or <code>^</code> without braces),
 * <code>\italic{...}</code>, and <code>\c</code> for a literal character. Plain text uses the
 * normal font, italic text the italic font, sub- and superscripts the small font.
 */
public class TextGraphics {
    /**
     * True if texts are drawn with the base fonts scaled by the graphics; false if the painter
     * makes fonts of the right size (FontMaker.initFonts) and texts are drawn unscaled.
     */
    public static final boolean JAVA12_TEXT_SCALING = false;

    /** A run of characters with one style. */
    private static class Seg {
        final StringBuffer text = new StringBuffer();
        final Vector raw = new Vector();   // index of each character in the markup
        int level;                         // < 0 subscript, > 0 superscript
        boolean italic;
    }

    private final Vector segs = new Vector();
    private final int[] metrics;

    /**
     * @param markup  the label
     * @param metrics null, or label metrics: [0] and [1] the position and length of the element
     *                symbol in the markup; draw() stores the pixel offset and width of the symbol
     *                in [5] and [6]
     */
    public TextGraphics(String markup, int[] metrics) {
        this.metrics = metrics;
        int[] lv = new int[markup.length() + 1];
        boolean[] it = new boolean[markup.length() + 1];
        int sp = 0;
        int len = markup.length();
        for (int i = 0; i < len; ) {
            char c = markup.charAt(i);
            if ((c == '_' || c == '^') && i + 1 < len) {
                int l = lv[sp] + (c == '_' ? -1 : 1);
                if (markup.charAt(i + 1) == '{') {
                    ++sp;
                    lv[sp] = l;
                    it[sp] = it[sp - 1];
                    i += 2;
                } else {
                    add(markup.charAt(i + 1), i + 1, l, it[sp]);
                    i += 2;
                }
            } else if (markup.startsWith("\\italic{", i)) {
                ++sp;
                lv[sp] = lv[sp - 1];
                it[sp] = true;
                i += 8;
            } else if (c == '\\' && i + 1 < len) {
                add(markup.charAt(i + 1), i + 1, lv[sp], it[sp]);
                i += 2;
            } else if (c == '}' && sp > 0) {
                --sp;
                ++i;
            } else {
                add(c, i, lv[sp], it[sp]);
                ++i;
            }
        }
    }

    private void add(char c, int raw, int level, boolean italic) {
        Seg s = segs.isEmpty() ? null : (Seg) segs.lastElement();
        if (s == null || s.level != level || s.italic != italic) {
            s = new Seg();
            s.level = level;
            s.italic = italic;
            segs.addElement(s);
        }
        s.text.append(c);
        s.raw.addElement(Integer.valueOf(raw));
    }

    public int draw(int mode, int x, int y, Graphics g, MolPainterCommon common, double scale,
                    Font f, FontMetrics fm, Font fi, FontMetrics fmi, Font fs, FontMetrics fms,
                    int[] metrics) {
        return draw(mode, x, y, g, common, scale, f, fm, fi, fmi, fs, fms, metrics, false);
    }

    /**
     * Measures or draws the text.
     *
     * @param mode   0 measure only, 1 draw the glyphs, 2 fill the text box, 3 fill the box of a
     *               selected label (rounded and one pixel larger); boxes and glyphs are painted
     *               in the current colour of g
     * @param x      left end of the text
     * @param y      baseline of the normal text
     * @param g      the graphics (may be null in mode 0)
     * @param common the painter settings of the caller (may be null)
     * @param scale  scaling of the fonts
     * @param metrics receives the symbol offset and width, see the constructor; may be null
     * @param alternate the label is the alternative (right-hand) name of an abbreviated group;
     *               it is laid out as any other text
     * @return the width in the low 16 bits, above them the height by which the text (sub- and
     *         superscripts) is higher than the ascent plus descent of the normal font
     */
    public int draw(int mode, int x, int y, Graphics g, MolPainterCommon common, double scale,
                    Font f, FontMetrics fm, Font fi, FontMetrics fmi, Font fs, FontMetrics fms,
                    int[] metrics, boolean alternate) {
        int asc = fm.getAscent(), desc = fm.getDescent();
        int subdy = (int) Math.round(0.3 * asc), supdy = (int) Math.round(0.45 * asc);
        int n = segs.size();
        int top = n > 0 ? Integer.MAX_VALUE : -asc, bottom = n > 0 ? Integer.MIN_VALUE : desc;
        int[] xs = new int[n + 1];
        int[] dys = new int[n];
        for (int i = 0; i < n; i++) {
            Seg s = (Seg) segs.elementAt(i);
            FontMetrics sm = metricsOf(s, fm, fmi, fms);
            dys[i] = s.level < 0 ? -s.level * subdy : -s.level * supdy;
            xs[i + 1] = xs[i] + sm.stringWidth(s.text.toString());
            top = Math.min(top, dys[i] - sm.getAscent());
            bottom = Math.max(bottom, dys[i] + sm.getDescent());
        }
        int width = (int) Math.round(xs[n] * scale);
        int extra = Math.max(0, (int) Math.round((bottom - top - asc - desc) * scale));
        if (metrics != null && metrics[1] > 0)
            symbolMetrics(metrics, xs, fm, fmi, fms, scale);
        if (mode == 2 || mode == 3) {
            int y0 = y + (int) Math.floor(top * scale), y1 = y + (int) Math.ceil(bottom * scale);
            if (mode == 2)
                g.fillRect(x, y0, width, y1 - y0);
            else
                g.fillRoundRect(x - 1, y0 - 1, width + 2, y1 - y0 + 2, 4, 4);
        } else if (mode == 1) {
            Font saved = g.getFont();
            for (int i = 0; i < n; i++) {
                Seg s = (Seg) segs.elementAt(i);
                Font sf = s.level != 0 ? fs : (s.italic ? fi : f);
                if (sf == null)
                    sf = f;
                if (sf != null)
                    g.setFont(sf);
                drawString(g, s.text.toString(), x + xs[i] * scale, y + dys[i] * scale, scale);
            }
            g.setFont(saved);
        }
        return (extra << 16) | (width & 0xffff);
    }

    private static FontMetrics metricsOf(Seg s, FontMetrics fm, FontMetrics fmi, FontMetrics fms) {
        FontMetrics m = s.level != 0 ? fms : (s.italic ? fmi : fm);
        return m != null ? m : fm;
    }

    /** Stores the pixel offset and width of the symbol characters in metrics[5] and [6]. */
    private void symbolMetrics(int[] m, int[] xs, FontMetrics fm, FontMetrics fmi,
                               FontMetrics fms, double scale) {
        int first = m[0], last = m[0] + m[1] - 1;
        int x0 = -1, x1 = -1;
        for (int i = 0; i < segs.size(); i++) {
            Seg s = (Seg) segs.elementAt(i);
            FontMetrics sm = metricsOf(s, fm, fmi, fms);
            String t = s.text.toString();
            for (int k = 0; k < t.length(); k++) {
                int r = ((Integer) s.raw.elementAt(k)).intValue();
                if (x0 < 0 && r >= first && r <= last)
                    x0 = xs[i] + sm.stringWidth(t.substring(0, k));
                if (r >= first && r <= last)
                    x1 = xs[i] + sm.stringWidth(t.substring(0, k + 1));
            }
        }
        if (x0 >= 0) {
            m[5] = (int) Math.round(x0 * scale);
            m[6] = (int) Math.round((x1 - x0) * scale);
        }
    }

    /** Draws a plain string with its baseline at y, scaling the current font. */
    public static void drawString(Graphics g, String s, double x, double y, double scale) {
        if (s.length() == 0)
            return;
        Font saved = null;
        if (scale != 1) {
            saved = g.getFont();
            g.setFont(saved.deriveFont((float) (saved.getSize2D() * scale)));
        }
        if (g instanceof Graphics2D)
            ((Graphics2D) g).drawString(s, (float) x, (float) y);
        else
            g.drawString(s, (int) Math.round(x), (int) Math.round(y));
        if (saved != null)
            g.setFont(saved);
    }
}
