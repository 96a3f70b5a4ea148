package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.linalg.M;

/** A wanted distance between the new atom and a placed atom. */
public class WishListItem {
    /** Placed atom (molecule index). */
    public int target;
    /** Preferred, minimal and maximal distance. */
    public double dist, min, max;
    /** 2 for a bond, 3 for a 1-3 pair, 4 for a 1-4 pair. */
    public int kind;

    public WishListItem(int target, double dist, double min, double max, int kind) {
        this.target = target;
        this.dist = dist;
        this.min = min;
        this.max = max;
        this.kind = kind;
    }

    /**
     * Distance of atoms 1 and 4 in a chain 1-2-3-4 with bond lengths bl1, bl2, bl3, angles fi1 (at
     * 2) and fi2 (at 3) and torsion tor, all angles in degrees.
     */
    public static double calcTorsion14MD(double bl1, double bl2, double bl3, double fi1, double fi2,
                                         double tor) {
        double a1 = M.deg2rad(fi1), a2 = M.deg2rad(fi2), t = M.deg2rad(tor);
        // atom 2 at origin, atom 3 on +x, atom 1 in the xy plane
        double[] p1 = {bl1 * Math.cos(a1), bl1 * Math.sin(a1), 0};
        double[] p4 = {bl2 - bl3 * Math.cos(a2), bl3 * Math.sin(a2) * Math.cos(t), bl3 * Math.sin(a2) * Math.sin(t)};
        return Math.sqrt(M.sqr(p1[0] - p4[0]) + M.sqr(p1[1] - p4[1]) + M.sqr(p1[2] - p4[2]));
    }
}
