/*
 * Scalar helpers for squaring and converting degrees to radians.
 */
package beldetia.marvin.modelling.linalg;

/** Scalar helpers. */
public class M {
    public static double sqr(double x) {
        return x * x;
    }

    public static double deg2rad(double deg) {
        return deg * Math.PI / 180.0;
    }
}
