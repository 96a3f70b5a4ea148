package beldetia.marvin.space.util;

/**
 * Stand-in for the 3D scene engine's colour palette: colours (bytes 0..127) spread evenly over a
 * value range. Values between the lower and upper cut-off take the middle colour. With smoothing,
 * the lower half of the palette is stretched from the minimum to the lower cut-off and the upper
 * half from the upper cut-off to the maximum (when the cut-offs lie inside the range); without it,
 * values outside the cut-offs keep their place on the whole range.
 */
public class Palette {
    private byte[][] colors;
    private double min = 0, max = 1;
    private double lower = 0, upper = 0;
    private boolean smooth = true;

    public Palette(byte[][] colors) {
        this.colors = colors;
    }

    public void setColors(byte[][] colors) {
        this.colors = colors;
    }

    public void setRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public double getMinimum() {
        return min;
    }

    public double getMaximum() {
        return max;
    }

    public void setLowerCutoff(double v) {
        lower = v;
    }

    public void setUpperCutoff(double v) {
        upper = v;
    }

    public void smoothColorToCutoffValues(boolean b) {
        smooth = b;
    }

    /** The place of the value on the palette, 0..1. */
    private double position(double v) {
        if (v > lower && v < upper)
            return 0.5;
        if (smooth && min < lower && upper < max) {
            if (v <= lower)
                return 0.5 * clamp((v - min) / (lower - min));
            return 0.5 + 0.5 * clamp((v - upper) / (max - upper));
        }
        return max > min ? clamp((v - min) / (max - min)) : 0.5;
    }

    private static double clamp(double t) {
        return Math.max(0, Math.min(1, t));
    }

    public byte[] getByteColor(double v) {
        double t = position(v) * (colors.length - 1);
        int i = Math.min((int) t, colors.length - 2);
        double f = t - i;
        byte[] c = new byte[3];
        for (int d = 0; d < 3; d++)
            c[d] = (byte) Math.round(colors[i][d] * (1 - f) + colors[i + 1][d] * f);
        return c;
    }

    /** The colour as r, g, b floats 0..1. */
    public float[] getColor(double v) {
        byte[] c = getByteColor(v);
        return new float[] {c[0] / 127f, c[1] / 127f, c[2] / 127f};
    }
}
