package beldetia.struc.graphics;

import java.awt.Font;
import java.io.Serializable;

/**
 * Font description with a fractional size. Immutable.
 */
public class MFont implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String family;
    private final int style;
    private final double size;
    private transient Font awtFont;

    /**
     * Creates a font from a description in the form accepted by {@link Font#decode}, e.g.
     * "Arial-BOLD-12" or "Times New Roman italic 10".
     */
    public MFont(String spec)
    {
        Font f = Font.decode(spec);
        family = f.getName();
        style = f.getStyle();
        size = f.getSize2D();
    }

    /**
     * @param style {@link Font#PLAIN}, or a combination of {@link Font#BOLD} and
     *              {@link Font#ITALIC}
     */
    public MFont(String family, int style, double size)
    {
        this.family = family;
        this.style = style;
        this.size = size;
    }

    public String getFamily()
    {
        return family;
    }

    public int getStyle()
    {
        return style;
    }

    public double getSizeDouble()
    {
        return size;
    }

    public boolean isBold()
    {
        return (style & Font.BOLD) != 0;
    }

    public boolean isItalic()
    {
        return (style & Font.ITALIC) != 0;
    }

    public Font getAWTFont()
    {
        if (awtFont == null) {
            awtFont = new Font(family, style, 1).deriveFont((float) size);
        }
        return awtFont;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof MFont)) {
            return false;
        }
        MFont f = (MFont) o;
        return family.equals(f.family) && style == f.style && size == f.size;
    }

    public int hashCode()
    {
        return family.hashCode() ^ style ^ Double.hashCode(size);
    }

    /** The description in the form read by {@link #MFont(String)}. */
    public String toString()
    {
        String st = (style == (Font.BOLD | Font.ITALIC)) ? "BOLDITALIC"
                  : isBold() ? "BOLD" : isItalic() ? "ITALIC" : "PLAIN";
        return family + "-" + st + "-" + (size == Math.rint(size) ? String.valueOf((long) size) : String.valueOf(size));
    }
}
