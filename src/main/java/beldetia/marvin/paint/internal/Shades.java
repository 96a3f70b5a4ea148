package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * Shading ramp of one colour for the 3-D rendering styles. Surfaces are lit from the upper left
 * front of the screen; a ramp entry is picked by the cosine between the surface normal and the
 * light, with a diffuse, an ambient and a specular part.
 */
public class Shades {
    private static final int N = 64;
    // light direction in screen coordinates (x right, y down, z towards the viewer), normalized
    static final double LX = -0.4, LY = -0.5, LZ = Math.sqrt(1 - 0.16 - 0.25);

    private final Color[] ramp = new Color[N];

    public Shades(Color c) {
        int r = c.getRed(), g = c.getGreen(), b = c.getBlue();
        for (int i = 0; i < N; i++) {
            double cos = i / (double) (N - 1);
            double dif = 0.35 + 0.65 * cos;
            double spec = 0.7 * Math.pow(cos, 24);
            ramp[i] = new Color(mix(r, dif, spec), mix(g, dif, spec), mix(b, dif, spec));
        }
    }

    private static int mix(int c, double dif, double spec) {
        double v = c * dif;
        v += (255 - v) * spec;
        return Math.min(255, (int) (v + 0.5));
    }

    /** Colour for a surface whose normal makes the given cosine with the light. */
    public Color get(double cos) {
        if (!(cos > 0))
            return ramp[0];
        return ramp[cos >= 1 ? N - 1 : (int) (cos * (N - 1) + 0.5)];
    }

    /** Colour for a unit surface normal given in screen coordinates. */
    public Color get(double nx, double ny, double nz) {
        return get(nx * LX + ny * LY + nz * LZ);
    }
}
