package beldetia.marvin.modelling.linalg;

/**
 * Least-squares superposition with the quaternion method: the rotation that best maps the moving
 * points onto the reference points is the eigenvector of the largest eigenvalue of a symmetric 4x4
 * matrix built from the centred pairs.
 */
public class JQuatFit {
    private final double[][] ref;

    public JQuatFit(double[][] ref) {
        this.ref = ref;
    }

    /**
     * Moves every row of moving so that the rows moving[matchList[1][i]] fit
     * ref[matchList[0][i]] best, and returns the RMSD of the matched pairs after the fit.
     */
    public double quatfit(double[][] moving, int[][] matchList) {
        int n = matchList[0].length;
        if (n == 0) {
            return 0;
        }
        double[] cr = new double[3], cm = new double[3];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 3; k++) {
                cr[k] += ref[matchList[0][i]][k] / n;
                cm[k] += moving[matchList[1][i]][k] / n;
            }
        }
        double[][] s = new double[3][3];
        for (int i = 0; i < n; i++) {
            double[] a = ref[matchList[0][i]], b = moving[matchList[1][i]];
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    s[j][k] += (b[j] - cm[j]) * (a[k] - cr[k]);
                }
            }
        }
        double[][] q = {
            {s[0][0] + s[1][1] + s[2][2], s[1][2] - s[2][1], s[2][0] - s[0][2], s[0][1] - s[1][0]},
            {s[1][2] - s[2][1], s[0][0] - s[1][1] - s[2][2], s[0][1] + s[1][0], s[2][0] + s[0][2]},
            {s[2][0] - s[0][2], s[0][1] + s[1][0], -s[0][0] + s[1][1] - s[2][2], s[1][2] + s[2][1]},
            {s[0][1] - s[1][0], s[2][0] + s[0][2], s[1][2] + s[2][1], -s[0][0] - s[1][1] + s[2][2]}};
        double[] e = largestEigenvector(q);
        double w = e[0], x = e[1], y = e[2], z = e[3];
        double[][] r = {
            {w * w + x * x - y * y - z * z, 2 * (x * y - w * z), 2 * (x * z + w * y)},
            {2 * (x * y + w * z), w * w - x * x + y * y - z * z, 2 * (y * z - w * x)},
            {2 * (x * z - w * y), 2 * (y * z + w * x), w * w - x * x - y * y + z * z}};
        for (double[] p : moving) {
            double[] d = {p[0] - cm[0], p[1] - cm[1], p[2] - cm[2]};
            for (int k = 0; k < 3; k++) {
                p[k] = r[k][0] * d[0] + r[k][1] * d[1] + r[k][2] * d[2] + cr[k];
            }
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += V.vectLenSquare(ref[matchList[0][i]], moving[matchList[1][i]]);
        }
        return Math.sqrt(sum / n);
    }

    /** The unit eigenvector of the largest eigenvalue of a symmetric matrix (destroyed). */
    static double[] largestEigenvector(double[][] a) {
        int n = a.length;
        double[][] vec = new double[n][n];
        beldetia.calculations.HMO.jacobi(a, vec);
        double[] r = new double[n];
        for (int i = 0; i < n; i++) {
            r[i] = vec[i][0];
        }
        return r;
    }
}
