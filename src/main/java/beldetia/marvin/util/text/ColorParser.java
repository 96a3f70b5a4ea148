/*
 * Converts colours between text and java.awt.Color. parseColor tries the colour names first, then
 * hex digits after "#" or "0x", then Integer.decode on the whole text. toString writes the "#" hex
 * form that parseColor reads back.
 */
package beldetia.marvin.util.text;

import java.awt.Color;

/**
 * Colours as text: "#rrggbb", "#aarrggbb", "0x..." or one of the java.awt.Color names.
 */
public class ColorParser {
    private static final String[] NAMES = {"black", "blue", "cyan", "darkGray", "gray", "green",
        "lightGray", "magenta", "orange", "pink", "red", "white", "yellow"};
    /**
     * Parallel to NAMES: entry i is the colour for name i, so both tables must keep the same
     * order.
     */
    private static final Color[] COLORS = {Color.black, Color.blue, Color.cyan, Color.darkGray,
        Color.gray, Color.green, Color.lightGray, Color.magenta, Color.orange, Color.pink,
        Color.red, Color.white, Color.yellow};

    /**
     * @throws IllegalArgumentException if the string is not a colour
     */
    public static Color parseColor(String s) throws IllegalArgumentException {
        if (s == null)
            throw new IllegalArgumentException("null color");
        s = s.trim();
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equalsIgnoreCase(s))
                return COLORS[i];
        String hex = s.startsWith("#") ? s.substring(1)
                : (s.startsWith("0x") || s.startsWith("0X")) ? s.substring(2) : null;
        try {
            if (hex != null && (hex.length() == 6 || hex.length() == 8)) {
                // Parsed as a long because eight hex digits such as "ff000000" exceed the int
                // range; the int cast keeps the low 32 bits.
                long v = Long.parseLong(hex, 16);
                return hex.length() == 6 ? new Color((int) v) : new Color((int) v, true);
            }
            // Unprefixed text is read as a number: "255" gives Color.blue (0x0000ff), always
            // opaque.
            if (hex == null)
                return new Color(Integer.decode(s).intValue());
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new IllegalArgumentException("bad color \"" + s + "\"");
    }

    /** "#rrggbb" for opaque colours, "#aarrggbb" otherwise. */
    public static String toString(Color c) {
        int argb = c.getRGB();
        boolean opaque = (argb >>> 24) == 0xff;
        // Setting bit 32 forces nine hex digits, so leading zeros survive: blue gives "1ff0000ff",
        // and substring(3) leaves "0000ff".
        String h = Long.toHexString((argb & 0xffffffffL) | 0x100000000L).substring(opaque ? 3 : 1);
        return "#" + h;
    }
}
