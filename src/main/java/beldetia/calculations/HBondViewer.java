package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Intramolecular hydrogen bonds of a 3D structure: a donor N or O bearing a hydrogen and an
 * acceptor N or O at most 3.5 A apart, at least three bonds away from each other, with a
 * donor-H...acceptor angle of at least 120 degrees. With setTakeConformers(true) a 2D or 0D
 * molecule is first given 3D coordinates (lowest energy conformer); otherwise its own
 * coordinates are used.
 */
public class HBondViewer {

    private Molecule mol;
    private boolean takeConformers = false;
    /** {acceptor, donor} atom index pairs. */
    private int[][] couples = new int[0][];

    public void setTakeConformers(boolean b) {
        takeConformers = b;
    }

    public void setMolecule(Molecule m) {
        mol = m;
    }

    public void calcDACouples() {
        Molecule m = mol.cloneMolecule();
        if (takeConformers && m.getDim() < 3) {
            m.clean(3, "c3S{fine}L{1}E", null);
        }
        m.hydrogenize(true);
        int n = mol.getAtomCount();
        java.util.ArrayList res = new java.util.ArrayList();
        if (m.getDim() == 3) {
            for (int d = 0; d < n; d++) {
                MolAtom da = m.getAtom(d);
                if (da.getAtno() != 7 && da.getAtno() != 8) {
                    continue;
                }
                for (int k = 0; k < da.getBondCount(); k++) {
                    MolAtom h = da.getBond(k).getOtherAtom(da);
                    if (h.getAtno() != 1) {
                        continue;
                    }
                    for (int a = 0; a < n; a++) {
                        MolAtom aa = m.getAtom(a);
                        if (a == d || (aa.getAtno() != 7 && aa.getAtno() != 8)
                                || bondDistance(m, d, a) < 3
                                || dist(da, aa) > 3.5 || angle(da, h, aa) < 120) {
                            continue;
                        }
                        res.add(new int[] {a, d});
                    }
                }
            }
        }
        couples = new int[res.size()][];
        res.toArray(couples);
    }

    private static double dist(MolAtom a, MolAtom b) {
        return a.getLocation().distance(b.getLocation());
    }

    private static double angle(MolAtom a, MolAtom b, MolAtom c) {
        double[] u = {a.getX() - b.getX(), a.getY() - b.getY(), a.getZ() - b.getZ()};
        double[] v = {c.getX() - b.getX(), c.getY() - b.getY(), c.getZ() - b.getZ()};
        double dot = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
        return Math.toDegrees(Math.acos(dot / dist(a, b) / dist(c, b)));
    }

    /** Number of bonds on the shortest path between two atoms (large if unconnected). */
    private static int bondDistance(Molecule m, int from, int to) {
        int n = m.getAtomCount();
        int[] d = new int[n];
        java.util.Arrays.fill(d, -1);
        int[] queue = new int[n];
        int head = 0, tail = 0;
        queue[tail++] = from;
        d[from] = 0;
        while (head < tail) {
            MolAtom a = m.getAtom(queue[head++]);
            for (int k = 0; k < a.getBondCount(); k++) {
                int j = m.indexOf(a.getBond(k).getOtherAtom(a));
                if (d[j] < 0) {
                    d[j] = d[m.indexOf(a)] + 1;
                    queue[tail++] = j;
                }
            }
        }
        return (d[to] < 0) ? Integer.MAX_VALUE : d[to];
    }

    /** 1 if the structure has hydrogen bonds, 0 otherwise. */
    public int getConformerCount() {
        return (couples.length > 0) ? 1 : 0;
    }

    public int getHBondCountOfConformer(int c) {
        return couples.length;
    }

    /** {acceptor, donor} atom indices of the i-th hydrogen bond. */
    public int[] getADCoupleOfConformer(int c, int i) {
        return couples[i];
    }
}
