package beldetia.marvin.util;

/**
 * The built-in colour palettes of surface colouring. A palette is a list of colours from the
 * lowest to the highest value, each colour {r, g, b} in bytes of 0..127.
 */
public class ColorPaletteUtil {
    private static final String[] NAMES = {"Red to Blue", "Blue to Red", "Rainbow", "Grayscale"};
    private static final int[][] RGB = {
        {0xff0000, 0xff8080, 0xffffff, 0x8080ff, 0x0000ff},
        {0x0000ff, 0x8080ff, 0xffffff, 0xff8080, 0xff0000},
        {0xff0000, 0xffff00, 0x00ff00, 0x00ffff, 0x0000ff},
        {0x000000, 0x808080, 0xffffff}};

    public static String[] getBuiltInPalettes() {
        return NAMES.clone();
    }

    /** The index of a palette given by name or index. */
    public static int getBuiltInPaletteId(Object palette) {
        if (palette instanceof Number)
            return ((Number) palette).intValue();
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equalsIgnoreCase(String.valueOf(palette)))
                return i;
        throw new IllegalArgumentException("unknown palette \"" + palette + "\"");
    }

    public static String getBuiltInPaletteString(int id) {
        return NAMES[id];
    }

    public static byte[][] getBuiltInPalette(int id) {
        int[] c = RGB[id];
        byte[][] p = new byte[c.length][];
        for (int i = 0; i < c.length; i++)
            p[i] = new byte[] {(byte) ((c[i] >> 17) & 0x7f), (byte) ((c[i] >> 9) & 0x7f), (byte) ((c[i] & 0xff) >> 1)};
        return p;
    }

    /** The palette given by name or index. */
    public static byte[][] getBuiltInPalette(Object palette) {
        return getBuiltInPalette(getBuiltInPaletteId(palette));
    }
}
