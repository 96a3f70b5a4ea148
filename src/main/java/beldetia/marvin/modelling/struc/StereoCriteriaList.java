package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;

import java.util.Vector;

/**
 * The stereo requirements of a molecule (tetrahedral centres and cis/trans double bonds) in a form
 * that can be checked on any 3D coordinates. A centre stores its ligands and the sign the triple
 * product (l0-c) . ((l1-c) x (l2-c)) must have; a double bond stores its two atoms, one reference
 * ligand on each side and whether they must be cis.
 */
public class StereoCriteriaList {
    private final Vector items;

    /** Answers coordinates of atoms, and whether an atom is placed yet. */
    public interface coordinateQuery {
        double[] get(int atom);

        boolean isPlaced(int atom);
    }

    /** One requirement. */
    public abstract static class Criterion implements Cloneable {
        int[] atoms;

        public int[] getInvolvedAtoms() {
            return atoms.clone();
        }

        /** True when satisfied, or when some involved atom is not placed yet. */
        abstract boolean check(coordinateQuery q);

        /** The criterion on the atoms inv[] maps to, or null if it cannot be kept. */
        abstract Criterion project(int[] inv);

        boolean placed(coordinateQuery q) {
            for (int a : atoms) {
                if (!q.isPlaced(a)) {
                    return false;
                }
            }
            return true;
        }

        abstract String describe();
    }

    /** Tetrahedral centre: atoms[0] is the centre, atoms[1..] its three or four ligands. */
    public static class Chirality extends Criterion {
        final int sign;

        public Chirality(int centre, int[] ligands, int sign) {
            atoms = new int[ligands.length + 1];
            atoms[0] = centre;
            System.arraycopy(ligands, 0, atoms, 1, ligands.length);
            this.sign = sign;
        }

        boolean check(coordinateQuery q) {
            if (!placed(q)) {
                return true;
            }
            double[] c = q.get(atoms[0]);
            double t = V.dot(V.minus(q.get(atoms[1]), c),
                    V.vectProd(V.minus(q.get(atoms[2]), c), V.minus(q.get(atoms[3]), c)));
            return t * sign > 0;
        }

        /**
         * Drops one unmapped ligand of a four-ligand centre: the sign of the other three follows
         * from the tetrahedral arrangement.
         */
        Criterion project(int[] inv) {
            if (inv[atoms[0]] < 0) {
                return null;
            }
            int n = atoms.length - 1, missing = -1;
            for (int k = 0; k < n; k++) {
                if (inv[atoms[k + 1]] < 0) {
                    if (missing >= 0 || n < 4) {
                        return null;
                    }
                    missing = k;
                }
            }
            if (missing < 0) {
                int[] l = new int[n];
                for (int k = 0; k < n; k++) {
                    l[k] = inv[atoms[k + 1]];
                }
                return new Chirality(inv[atoms[0]], l, sign);
            }
            int[] l = new int[3];
            for (int k = 0, j = 0; k < 4; k++) {
                if (k != missing) {
                    l[j++] = inv[atoms[k + 1]];
                }
            }
            int s = (missing == 3) ? sign : -sign * (((2 - missing) % 2 == 0) ? 1 : -1);
            return new Chirality(inv[atoms[0]], l, s);
        }

        String describe() {
            return "Chirality center " + atoms[0] + " sign " + sign;
        }
    }

    /** Double bond atoms[1]=atoms[2] with reference ligands atoms[0] and atoms[3]. */
    public static class CisTrans extends Criterion {
        final boolean cis;

        public CisTrans(int r1, int a1, int a2, int r2, boolean cis) {
            atoms = new int[] {r1, a1, a2, r2};
            this.cis = cis;
        }

        boolean check(coordinateQuery q) {
            if (!placed(q)) {
                return true;
            }
            double[] a1 = q.get(atoms[1]), a2 = q.get(atoms[2]);
            double[] ax = V.minus(a2, a1);
            double l2 = V.dot(ax);
            double[] p1 = V.minus(q.get(atoms[0]), a1), p2 = V.minus(q.get(atoms[3]), a2);
            if (l2 > 0) {
                p1 = V.minus(p1, V.dot(V.dot(p1, ax) / l2, ax));
                p2 = V.minus(p2, V.dot(V.dot(p2, ax) / l2, ax));
            }
            double d = V.dot(p1, p2);
            return cis ? d > 0 : d < 0;
        }

        Criterion project(int[] inv) {
            for (int a : atoms) {
                if (inv[a] < 0) {
                    return null;
                }
            }
            return new CisTrans(inv[atoms[0]], inv[atoms[1]], inv[atoms[2]], inv[atoms[3]], cis);
        }

        String describe() {
            return (cis ? "Cis" : "Trans") + " bond " + atoms[1] + "=" + atoms[2] + " refs " + atoms[0]
                    + "," + atoms[3];
        }
    }

    /**
     * An extra point that stands for the missing ligand of a three-ligand centre during
     * optimisation: it sits opposite to the sum of the ligand directions.
     */
    public static class PhantomAtomDescriptor {
        public final int centre;
        public final int[] ligands;
        public final double[] coord = new double[3];

        public PhantomAtomDescriptor(int centre, int[] ligands) {
            this.centre = centre;
            this.ligands = ligands;
        }

        /** Recomputes the position from the given coordinates (1.0 from the centre). */
        public void update(double[][] c) {
            double[] s = new double[3];
            for (int l : ligands) {
                double[] d = V.minus(c[l], c[centre]);
                double n = Math.sqrt(V.dot(d));
                if (n > 0) {
                    V.plusWriteBackToa(s, V.dot(1 / n, d));
                }
            }
            double n = Math.sqrt(V.dot(s));
            for (int k = 0; k < 3; k++) {
                coord[k] = c[centre][k] - ((n > 0) ? s[k] / n : 0);
            }
        }

        public void printout(debugPrintout d) {
            d.println("Phantom atom at center " + centre + " ligands " + java.util.Arrays.toString(ligands)
                    + " at " + java.util.Arrays.toString(coord));
        }
    }

    public StereoCriteriaList(int capacity) {
        items = new Vector(capacity);
    }

    public void add(Criterion c) {
        items.add(c);
    }

    public int getSize() {
        return items.size();
    }

    public Criterion get(int i) {
        return (Criterion) items.get(i);
    }

    /** True if every criterion holds (criteria with unplaced atoms are not counted). */
    public boolean checkStereo(coordinateQuery q, debugPrintout d) {
        return checkStereo(q, -1, d);
    }

    /** As checkStereo, but only criteria that involve atomNo (all criteria for -1). */
    public boolean checkStereo(coordinateQuery q, int atomNo, debugPrintout d) {
        boolean ok = true;
        for (int i = 0; i < items.size(); i++) {
            Criterion c = get(i);
            if (atomNo >= 0 && !contains(c.atoms, atomNo)) {
                continue;
            }
            if (!c.check(q)) {
                ok = false;
                if (d != null && d.getWillPrint()) {
                    d.println("Stereo fails: " + c.describe());
                }
            }
        }
        return ok;
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list on another atom numbering: inv[i] is the new index of atom i, or -1 when atom i is
     * left out. Criteria that lose needed atoms are dropped.
     */
    public StereoCriteriaList cloneWithProjection(int[] inv, debugPrintout d) {
        StereoCriteriaList r = new StereoCriteriaList(items.size());
        for (int i = 0; i < items.size(); i++) {
            Criterion c = get(i).project(inv);
            if (c != null) {
                r.add(c);
            }
        }
        if (d != null && d.getWillPrint()) {
            d.println("Projected stereo criteria: " + r.getSize() + " of " + getSize());
        }
        return r;
    }

    public void printout(debugPrintout d) {
        for (int i = 0; i < items.size(); i++) {
            d.println(get(i).describe());
        }
    }
}
