package beldetia.marvin.paint.internal;

import java.awt.Font;
import java.awt.Graphics;
import java.util.Hashtable;

/**
 * Creates and caches the label fonts. The label font sizes follow the image scale: a base font of
 * 12 points is drawn atomSize * scale pixels high, so labels grow and shrink with the bonds.
 */
public class FontMaker {
    /** size factor of the small (sub- and superscript, atom label) fonts */
    public static final double SMALL = 1 / 1.3;
    /** size factor of the big bold font (reaction "+" signs) */
    public static final double BIG = 1.5;

    private static final Hashtable cache = new Hashtable();

    public static Font makeFont(int style, int size, Font base) {
        return derive(base, style, Math.max(size, 1));
    }

    private static Font derive(Font base, int style, float size) {
        String key = base.getName() + '\u0000' + style + '\u0000' + size;
        synchronized (cache) {
            Font f = (Font) cache.get(key);
            if (f == null) {
                f = base.deriveFont(style, size);
                cache.put(key, f);
            }
            return f;
        }
    }

    /**
     * Label fonts for an image scale.
     *
     * @param g       the graphics the fonts are for (may be null)
     * @param fonts   the current normal, italic, small and label fonts (entries may be null)
     * @param scale   image scale in pixels per C-C bond
     * @param atomSize atom label size relative to the C-C bond length
     * @param base    the base font
     * @return normal, italic, small, label, bold and big bold fonts
     */
    public static Font[] initFonts(Graphics g, Font[] fonts, double scale, double atomSize, Font base) {
        float size = (float) Math.max(base.getSize2D() * atomSize * scale / 12, 1);
        float small = (float) Math.max(size * SMALL, 1);
        int st = base.getStyle();
        Font[] f = new Font[6];
        f[0] = reuse(fonts, 0, base, st, size);
        f[1] = reuse(fonts, 1, base, st | Font.ITALIC, size);
        f[2] = reuse(fonts, 2, base, st, small);
        f[3] = reuse(fonts, 3, base, Font.PLAIN, small);
        f[4] = derive(base, Font.BOLD, size);
        f[5] = derive(base, Font.BOLD, (float) (size * BIG));
        return f;
    }

    private static Font reuse(Font[] fonts, int i, Font base, int style, float size) {
        Font f = (fonts != null && i < fonts.length) ? fonts[i] : null;
        if (f != null && f.getSize2D() == size && f.getStyle() == style && f.getName().equals(base.getName()))
            return f;
        return derive(base, style, size);
    }

    /** Forgets the cached fonts. */
    public static void staticReset() {
        synchronized (cache) {
            cache.clear();
        }
    }
}
