package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Cis/trans stereo of double bonds relative to the CIP-senior neighbour at each end.
 */
class Canonicalizer {
    private static final int CIS = 64, TRANS = 32, DEPTH = 4;

    /**
     * 64 (Z) or 32 (E) for a stereo double bond of the global molecule, 0 if it has no defined
     * stereo or an end has two equal neighbours.
     */
    static int getStereo(MolBond b) {
        Molecule mol = SubmoleculeBuilder.globalMolecule;
        if (mol == null || b.getType() != 2)
            return 0;
        MolAtom n1 = senior(b.getAtom1(), b.getAtom2());
        MolAtom n2 = senior(b.getAtom2(), b.getAtom1());
        if (n1 == null || n2 == null)
            return 0;
        int s = mol.getStereo2(b, n1, n2) & (CIS | TRANS);
        return s == CIS || s == TRANS ? s : 0;
    }

    /** The neighbour of a (other than partner) of highest CIP rank, null if none or a tie. */
    private static MolAtom senior(MolAtom a, MolAtom partner) {
        MolAtom best = null;
        boolean tie = false;
        for (int i = a.getBondCount(); --i >= 0;) {
            MolAtom x = a.getBond(i).getOtherAtom(a);
            if (x == partner)
                continue;
            int c = best == null ? 1 : compare(x, a, best, a, DEPTH);
            if (c > 0) {
                best = x;
                tie = false;
            } else if (c == 0) {
                tie = true;
            }
        }
        if (best != null && a.getBondCount() == 2 && Chem.getHCount(a) > 0)
            tie = false;   // the other substituent is hydrogen
        return tie ? null : best;
    }

    /** CIP comparison of x (reached from fx) and y (reached from fy), explored to depth. */
    private static int compare(MolAtom x, MolAtom fx, MolAtom y, MolAtom fy, int depth) {
        if (x.getAtno() != y.getAtno())
            return x.getAtno() - y.getAtno();
        if (depth == 0)
            return 0;
        int[] sx = substituents(x, fx), sy = substituents(y, fy);
        for (int i = 0; i < sx.length && i < sy.length; i++)
            if (sx[i] != sy[i])
                return sx[i] - sy[i];
        if (sx.length != sy.length)
            return sx.length - sy.length;
        // explore the branches in order of rank
        MolAtom[] bx = branches(x, fx, depth - 1), by = branches(y, fy, depth - 1);
        for (int i = 0; i < bx.length && i < by.length; i++) {
            int c = compare(bx[i], x, by[i], y, depth - 1);
            if (c != 0)
                return c;
        }
        return 0;
    }

    /** Neighbours of a other than from, in descending CIP rank explored to depth. */
    private static MolAtom[] branches(MolAtom a, MolAtom from, int depth) {
        MolAtom[] c = new MolAtom[a.getBondCount()];
        int n = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom o = a.getBond(i).getOtherAtom(a);
            if (o != from)
                c[n++] = o;
        }
        c = Arrays.copyOf(c, n);
        Arrays.sort(c, new Comparator<MolAtom>() {
            public int compare(MolAtom p, MolAtom q) {
                return Canonicalizer.compare(q, a, p, a, depth);
            }
        });
        return c;
    }

    /** Atomic numbers of the substituents, descending; multiple bonds are duplicated, H counted. */
    private static int[] substituents(MolAtom a, MolAtom from) {
        int n = 0;
        int[] s = new int[3 * a.getBondCount() + Chem.getHCount(a)];
        for (int i = a.getBondCount(); --i >= 0;) {
            MolBond b = a.getBond(i);
            MolAtom o = b.getOtherAtom(a);
            int order = o == from ? b.getType() - 1 : Math.min(b.getType(), 3);
            for (int k = 0; k < order; k++)
                s[n++] = o.getAtno();
        }
        for (int h = Chem.getHCount(a); --h >= 0;)
            s[n++] = 1;
        s = Arrays.copyOf(s, n);
        Arrays.sort(s);
        for (int i = 0; i < n / 2; i++) {
            int t = s[i];
            s[i] = s[n - 1 - i];
            s[n - 1 - i] = t;
        }
        return s;
    }
}
