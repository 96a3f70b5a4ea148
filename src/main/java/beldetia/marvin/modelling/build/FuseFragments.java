package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.V;

import java.util.Vector;

/** Geometry steps of fragment fusing. */
public class FuseFragments {
    /**
     * Gives each anchor bond its real length. A row of subst is {inner atom, anchor} in coords
     * and the same two atoms in ref (-1 if missing there); the anchor is moved along the bond to
     * the distance the two atoms have in ref.
     */
    public static void doSubstitutions(double[][][] coords, double[][] ref, int[][] subst) {
        for (int[] s : subst) {
            if (s[2] < 0 || s[3] < 0) {
                continue;
            }
            double len = Math.sqrt(V.vectLenSquare(ref[s[2]], ref[s[3]]));
            for (double[][] c : coords) {
                double[] d = V.minus(c[s[1]], c[s[0]]);
                double l = Math.sqrt(V.dot(d));
                if (l > 1e-9) {
                    double[] p = V.plus(c[s[0]], V.dot(len / l, d));
                    System.arraycopy(p, 0, c[s[1]], 0, 3);
                }
            }
        }
    }

    /**
     * Superposes fragment 2 conformers on fragment 1 conformers by the common atoms
     * (common[0][i] in fragment 1 is common[1][i] in fragment 2). Each result holds the rows of
     * fragment 1 followed by the rows of fragment 2 that are not common. With multi every pair of
     * conformers is fused, otherwise conformer i with conformer i (the last one when one set is
     * shorter).
     */
    public static double[][][] simpleFit(double[][][] c1, double[][][] c2, int[][] common, boolean multi) {
        Vector r = new Vector();
        int n = Math.max(c1.length, c2.length);
        java.util.BitSet inCommon = new java.util.BitSet();
        for (int x : common[1]) {
            inCommon.set(x);
        }
        for (int i = 0; i < (multi ? c1.length : n); i++) {
            for (int j = 0; j < (multi ? c2.length : 1); j++) {
                double[][] a = c1[Math.min(i, c1.length - 1)];
                double[][] b = c2[multi ? j : Math.min(i, c2.length - 1)];
                double[][] bm = new double[b.length][];
                for (int k = 0; k < b.length; k++) {
                    bm[k] = b[k].clone();
                }
                new JQuatFit(a).quatfit(bm, common);
                double[][] res = new double[a.length + b.length - inCommon.cardinality()][];
                int m = 0;
                for (double[] row : a) {
                    res[m++] = row.clone();
                }
                for (int k = 0; k < b.length; k++) {
                    if (!inCommon.get(k)) {
                        res[m++] = bm[k];
                    }
                }
                r.add(res);
            }
        }
        return (double[][][]) r.toArray(new double[0][][]);
    }
}
