package beldetia.marvin.space;

/**
 * Stand-in for the 3D scene engine's colour table. Colours are {r, g, b} bytes 0..127 (127 is full
 * intensity). The get...Color methods are called by reflection from the surface colouring.
 */
public class Colors {
    public static final byte[] white = {127, 127, 127};
    public static final byte[] gray = {90, 90, 90};
    public static final byte[] red = {127, 0, 0};
    public static final byte[] orange = {127, 82, 0};
    public static final byte[] yellow = {127, 127, 0};
    public static final byte[] green = {0, 127, 0};
    public static final byte[] cyan = {0, 127, 127};
    public static final byte[] blue = {0, 0, 127};
    public static final byte[] magenta = {127, 0, 127};
    public static final byte[] pink = {127, 74, 95};

    private static final byte[][] SERIES = {red, green, blue, yellow, cyan, magenta, orange, gray};

    /** Element colours: H white, C gray, N blue, O red, F/Cl green, S yellow, P orange, Br dark red, I violet, others pink. */
    public static byte[] getCPKByteColor(int atno) {
        switch (atno) {
        case 1: return white;
        case 6: return gray;
        case 7: return new byte[] {24, 40, 124};
        case 8: return red;
        case 9: case 17: return new byte[] {15, 120, 15};
        case 15: return orange;
        case 16: return new byte[] {127, 100, 25};
        case 35: return new byte[] {83, 20, 20};
        case 53: return new byte[] {74, 0, 74};
        default: return pink;
        }
    }

    public static byte[] getResidueByteColor(int residueType) {
        return residueType <= 0 ? white : SERIES[(residueType - 1) % SERIES.length];
    }

    public static byte[] getChainColor(int chain) {
        return SERIES[Math.abs(chain) % SERIES.length];
    }

    /** 1 helix, 2 sheet, 3 turn; anything else is coil. */
    public static byte[] getSecondaryTypeColor(int type) {
        switch (type) {
        case 1: return magenta;
        case 2: return yellow;
        case 3: return blue;
        default: return white;
        }
    }
}
