package beldetia.marvin.modelling.linalg;

/**
 * Coordinates of n atoms in dim dimensions with a diagonal metric (one weight per dimension, 1 for
 * ordinary Euclidean space).
 */
public class multiDim {
    private final double[][] v;
    private final double[] m;

    public multiDim(int atoms, int dim) {
        v = new double[atoms][dim];
        m = new double[dim];
        java.util.Arrays.fill(m, 1.0);
    }

    public double getM(int k) {
        return m[k];
    }

    public void putM(int k, double value) {
        m[k] = value;
    }

    public double getV(int atom, int k) {
        return v[atom][k];
    }

    public void putV(int atom, int k, double value) {
        v[atom][k] = value;
    }
}
