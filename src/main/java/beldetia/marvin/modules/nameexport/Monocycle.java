package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A single ring named as a cycloalkane ("cyclohexane"); heteroatoms are given replacement
 * prefixes by HeteroAnalyser ("1,4-dioxacyclohexane").
 */
class Monocycle extends SimplePart {

    Monocycle(Molecule mol, int[] atomNos) {
        super(mol, atomNos);
    }

    /** The atoms of a one-ring molecule in ring order, starting at atom 0. */
    static int[] ringOrder(Molecule mol) {
        int n = mol.getAtomCount();
        int[] order = new int[n];
        MolAtom prev = null, a = mol.getAtom(0);
        for (int i = 1; i < n; i++) {
            MolAtom next = (MolAtom)a.getLigand(0);
            if (next == prev)
                next = (MolAtom)a.getLigand(1);
            prev = a;
            a = next;
            order[i] = mol.indexOf(a);
        }
        return order;
    }

    /** Each atom as locant 1, in both directions. */
    int[][][] recognize() {
        int[] ring = ringOrder(originalMolecule);
        int n = ring.length;
        ArrayList res = new ArrayList();
        for (int start = 0; start < n; start++)
            for (int dir = -1; dir <= 1; dir += 2) {
                int[] loc = new int[n];
                for (int k = 0; k < n; k++)
                    loc[ring[((start + dir * k) % n + n) % n]] = k + 1;
                res.add(new int[][] {null, loc});
            }
        return Util.intArrayArrayArray(res);
    }

    String nameDescriptor(int[] descriptor, int[] locants, boolean senior, boolean hasSatBase) {
        return "cyclo" + Chem.carbonChainName(getAtomCount());
    }

    boolean cyclic() {
        return true;
    }

    boolean canOmitLocant() {
        return modifiers.canOmitLocants(false);
    }
}
