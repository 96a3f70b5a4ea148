/*
 * Places directions for new substituents around an atom from its neighbours' coordinates. The 2D
 * method finds the widest gap between neighbour bond angles and splits it evenly; the 3D method
 * builds unit directions according to the neighbour count and scales them by len from the atom.
 */
package beldetia.marvin.modules;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

/**
 * Directions for new substituents (e.g. explicit hydrogens) of an atom, away from its present
 * neighbours.
 */
public class AtomBranchCoords {

    /**
     * 2D: the n new atoms go at start + k * step for k = 1..n, spread evenly over the widest free
     * angle around the atom.
     *
     * @return {start, step}
     */
    public static double[] branchAngles2d(MolAtom a, int n) {
        int bc = a.getBondCount();
        // Without neighbours, the whole circle is shared out starting from -pi/2, and n of zero is
        // taken as one to avoid dividing by zero.
        if (bc == 0)
            return new double[] {-Math.PI / 2, 2 * Math.PI / Math.max(n, 1)};
        double[] t = new double[bc];
        for (int i = 0; i < bc; ++i) {
            MolAtom o = a.getBond(i).getOtherAtom(a);
            t[i] = Math.atan2(o.getY() - a.getY(), o.getX() - a.getX());
        }
        java.util.Arrays.sort(t);
        double gap = -1, from = 0;
        for (int i = 0; i < bc; ++i) {
            // The last gap wraps round to the first angle plus 2pi. For example, neighbours at 0
            // and pi/2 give gaps of pi/2 and 3pi/2, so for n=1 the new atom goes at pi/2 + 3pi/4 =
            // 5pi/4.
            double g = (i + 1 < bc ? t[i + 1] : t[0] + 2 * Math.PI) - t[i];
            if (g > gap) {
                gap = g;
                from = t[i];
            }
        }
        return new double[] {from, gap / (n + 1)};
    }

    /**
     * 3D: positions of n new atoms at the given distance, in tetrahedral directions away from the
     * present neighbours (along the bisector for a single atom beside two neighbours).
     */
    public static DPoint3[] branchCoords3d(MolAtom a, int n, double len) {
        int bc = a.getBondCount();
        double[][] u = new double[bc][];
        for (int i = 0; i < bc; ++i) {
            MolAtom o = a.getBond(i).getOtherAtom(a);
            u[i] = unit(o.getX() - a.getX(), o.getY() - a.getY(), o.getZ() - a.getZ());
        }
        double[][] d;
        if (bc == 0) {
            double s = 1 / Math.sqrt(3);
            d = new double[][] {{s, s, s}, {-s, -s, s}, {-s, s, -s}, {s, -s, -s}};
        } else if (bc == 1) {
            double[] w = u[0];
            // The reference axis is x unless w lies nearly along it, so the cross product never
            // nears zero; q = w x p completes a right-angled frame.
            double[] p = unit(cross(w, Math.abs(w[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0}));
            double[] q = cross(w, p);
            double c = Math.cos(Math.toRadians(109.47)), s = Math.sin(Math.toRadians(109.47));
            d = new double[3][];
            for (int k = 0; k < 3; ++k) {
                double f = 2 * Math.PI * k / 3;
                d[k] = new double[3];
                for (int j = 0; j < 3; ++j)
                    d[k][j] = w[j] * c + s * (Math.cos(f) * p[j] + Math.sin(f) * q[j]);
            }
        } else if (bc == 2) {
            // b points away from both neighbours, opposite the sum of their unit bond vectors.
            double[] b = unit(-(u[0][0] + u[1][0]), -(u[0][1] + u[1][1]), -(u[0][2] + u[1][2]));
            if (n == 1) {
                d = new double[][] {b};
            } else {
                double[] p = unit(cross(u[0], u[1]));
                // Two directions tilt 54.74 degrees to either side of the neighbours' plane around
                // b, so they lie 109.47 degrees apart.
                double c = Math.cos(Math.toRadians(54.74)), s = Math.sin(Math.toRadians(54.74));
                d = new double[2][3];
                for (int j = 0; j < 3; ++j) {
                    d[0][j] = b[j] * c + p[j] * s;
                    d[1][j] = b[j] * c - p[j] * s;
                }
            }
        } else {
            double sx = 0, sy = 0, sz = 0;
            for (int i = 0; i < bc; ++i) {
                sx -= u[i][0];
                sy -= u[i][1];
                sz -= u[i][2];
            }
            d = new double[][] {unit(sx, sy, sz)};
        }
        // At least one point is made, and once the directions run out the last one is reused.
        DPoint3[] pts = new DPoint3[Math.max(n, 1)];
        for (int k = 0; k < pts.length; ++k) {
            double[] v = d[Math.min(k, d.length - 1)];
            pts[k] = new DPoint3(a.getX() + len * v[0], a.getY() + len * v[1], a.getZ() + len * v[2]);
        }
        return pts;
    }

    private static double[] unit(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // A near-zero vector becomes +z, so no NaN coordinates appear.
        return (l < 1e-9) ? new double[] {0, 0, 1} : new double[] {x / l, y / l, z / l};
    }

    private static double[] unit(double[] v) {
        return unit(v[0], v[1], v[2]);
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
