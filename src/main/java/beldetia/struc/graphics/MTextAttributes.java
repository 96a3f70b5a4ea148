package beldetia.struc.graphics;

import java.awt.Color;
import java.awt.Font;

/**
 * Attributes of a run of text. Immutable. The {@code set} mask tells which attributes were
 * given explicitly: 1 sub level, 2 colour, 4 reset to the default font, 8 font family, 16 font
 * size, 32 bold, 64 italic, 128 scale, 256 dx, 512 dy.
 * <p>
 * The sub level is positive for superscripts and negative for subscripts, its absolute value is
 * the depth. {@code scale} multiplies the font size, {@code dx} is a horizontal shift before the
 * run and {@code dy} the baseline shift from the parent level, both in font size units.
 */
public class MTextAttributes
{
    static final int SUBLEVEL = 1, COLOR = 2, FONT_DEFAULT = 4, FAMILY = 8, SIZE = 16,
                     BOLD = 32, ITALIC = 64, SCALE = 128, DX = 256, DY = 512;
    private static final int FONT_BITS = FAMILY | SIZE | BOLD | ITALIC;

    static final MTextAttributes DEFAULT = new MTextAttributes(0, 0, null, null, 1.0, 0, 0);

    private final int set;
    private final byte subLevel;
    private final Color foreground;
    private final MFont baseFont;
    private final double scale, dx, dy;

    public MTextAttributes(int set, int subLevel, Color foreground, MFont baseFont,
                           double scale, double dx, double dy)
    {
        this.set = set;
        this.subLevel = (byte) subLevel;
        this.foreground = foreground;
        this.baseFont = baseFont;
        this.scale = scale;
        this.dx = dx;
        this.dy = dy;
    }

    public int getSet() { return set; }
    public byte getSubLevel() { return subLevel; }
    public Color getForeground() { return foreground; }
    /** The font, or null for the default font of the document. */
    public MFont getBaseFont() { return baseFont; }
    public double getScale() { return scale; }
    public double getDx() { return dx; }
    public double getDy() { return dy; }

    /** Plain text: no sub level, colour, font, scaling or shift. */
    public boolean isDefault()
    {
        return subLevel == 0 && foreground == null && baseFont == null && scale == 1
               && dx == 0 && dy == 0;
    }

    public boolean isFontDefault(MFont defaultFont)
    {
        return baseFont == null || baseFont.equals(defaultFont);
    }

    /** Neither bold nor italic. */
    public boolean isFontRegular()
    {
        return baseFont == null || (baseFont.getStyle() & (Font.BOLD | Font.ITALIC)) == 0;
    }

    /** The attributes of the characters after the first one of a run: no horizontal shift. */
    public MTextAttributes createNext()
    {
        return (dx == 0 && (set & DX) == 0) ? this
               : new MTextAttributes(set & ~DX, subLevel, foreground, baseFont, scale, 0, dy);
    }

    /**
     * Merges the attributes given in {@code ta} (by its set mask) into these.
     * @param defaultColor a colour that counts as no colour, can be null
     */
    public MTextAttributes createCompatible(MTextAttributes ta, Color defaultColor,
                                            MFont defaultFont, MTextDocument doc)
    {
        int ts = ta.set;
        int s = (set | ts) & ~FONT_DEFAULT;
        int lv = ((ts & SUBLEVEL) != 0) ? ta.subLevel : subLevel;
        Color fg = ((ts & COLOR) != 0) ? ta.foreground : foreground;
        double sc = ((ts & SCALE) != 0) ? ta.scale : scale;
        double x = ((ts & DX) != 0) ? ta.dx : dx;
        double y = ((ts & DY) != 0) ? ta.dy : dy;
        MFont f = ((ts & FONT_DEFAULT) != 0) ? null : baseFont;
        if ((ts & FONT_BITS) != 0) {
            MFont src = (ta.baseFont != null) ? ta.baseFont : defaultFont;
            MFont cur = (f != null) ? f : defaultFont;
            int st = cur.getStyle();
            if ((ts & BOLD) != 0) {
                st = (st & ~Font.BOLD) | (src.getStyle() & Font.BOLD);
            }
            if ((ts & ITALIC) != 0) {
                st = (st & ~Font.ITALIC) | (src.getStyle() & Font.ITALIC);
            }
            f = doc.reuseFont(((ts & FAMILY) != 0) ? src.getFamily() : cur.getFamily(), st,
                              ((ts & SIZE) != 0) ? src.getSizeDouble() : cur.getSizeDouble());
        }
        if (f != null && f.equals(defaultFont)) {
            f = null;
        }
        s = (s & ~FONT_BITS) | fontBits(f, defaultFont);
        if (fg == null || fg.equals(defaultColor)) {
            fg = null;
            s &= ~COLOR;
        }
        return new MTextAttributes(s, lv, fg, f, sc, x, y);
    }

    /**
     * Returns {@code ta} with the font bits of {@code mask} (8 family, 16 size, 32 bold,
     * 64 italic) telling whether its font differs from the default font in that respect.
     */
    public MTextAttributes getCompatibleAttributes(MTextAttributes ta, MFont defaultFont,
                                                   MTextDocument doc, int mask)
    {
        int m = mask & FONT_BITS;
        int s = (ta.set & ~m) | (fontBits(ta.baseFont, defaultFont) & m);
        return (s == ta.set) ? ta : new MTextAttributes(s, ta.subLevel, ta.foreground,
                ta.baseFont, ta.scale, ta.dx, ta.dy);
    }

    private static int fontBits(MFont f, MFont def)
    {
        if (f == null) {
            return 0;
        }
        int d = f.getStyle() ^ def.getStyle();
        return (f.getFamily().equals(def.getFamily()) ? 0 : FAMILY)
             | (f.getSizeDouble() == def.getSizeDouble() ? 0 : SIZE)
             | ((d & Font.BOLD) != 0 ? BOLD : 0) | ((d & Font.ITALIC) != 0 ? ITALIC : 0);
    }

    /** The attributes that are given in both and have equal values. */
    MTextAttributes intersect(MTextAttributes o, MFont def)
    {
        int s = set & o.set;
        if (subLevel != o.subLevel) s &= ~SUBLEVEL;
        if (!eq(foreground, o.foreground)) s &= ~COLOR;
        s &= ~fontBits(baseFont != null ? baseFont : def, o.baseFont != null ? o.baseFont : def);
        if (scale != o.scale) s &= ~SCALE;
        if (dx != o.dx) s &= ~DX;
        if (dy != o.dy) s &= ~DY;
        return (s == set) ? this : new MTextAttributes(s, subLevel, foreground, baseFont, scale, dx, dy);
    }

    /** Whether a run with attributes {@code o} can continue a run with these. */
    boolean canContinueWith(MTextAttributes o)
    {
        return o.dx == 0 && subLevel == o.subLevel && eq(foreground, o.foreground)
               && eq(baseFont, o.baseFont) && scale == o.scale && dy == o.dy;
    }

    MTextAttributes union(MTextAttributes o)
    {
        return new MTextAttributes(set | (o.set & ~DX), subLevel, foreground, baseFont, scale, dx, dy);
    }

    private static boolean eq(Object a, Object b)
    {
        return (a == null) ? b == null : a.equals(b);
    }
}
