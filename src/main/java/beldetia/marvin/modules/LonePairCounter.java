package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Counts the lone pairs and the valence shell electrons of the atoms of a molecule from the
 * element's valence electrons, the charge, the bonds, the implicit hydrogens and the radical.
 * An aromatic bond counts as single, plus one more bond order for an atom that has a free
 * valence for it (pyridine N: one lone pair, pyrrole NH: one lone pair in the ring). Transition
 * metals and pseudo atoms get no lone pairs. Explicit lone pairs (atoms with atomic number 111)
 * are not bonds; they are included in the lone pair count.
 * <p>
 * Actions (the parameter is the MoleculeGraph, the result is indexed like its atoms):
 * "getLonePairCount" returns int[] lone pair counts, "getExplicitLonePairCount" returns int[]
 * counts of explicit lone pair atoms, "nothing" only counts, see {@link #getAllEC}.
 */
public class LonePairCounter implements CallbackIface {
    /** Atomic number of the explicit lone pair pseudo atom. */
    private static final int LONE_PAIR = 111;

    private int[] lonePairs;
    private int[] electrons;
    private int[] explicitLonePairs;

    public Object callback(String name, Object param) {
        count((MoleculeGraph) param);
        if ("getLonePairCount".equals(name))
            return lonePairs;
        if ("getExplicitLonePairCount".equals(name))
            return explicitLonePairs;
        return null;
    }

    /** Valence shell electron counts (bonding electrons counted twice) of the last molecule. */
    public int[] getAllEC() {
        return electrons;
    }

    private void count(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        lonePairs = new int[n];
        electrons = new int[n];
        explicitLonePairs = new int[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int z = a.getAtno();
            int bonds = 0, arom = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (b.getOtherAtom(a).getAtno() == LONE_PAIR) {
                    explicitLonePairs[i]++;
                } else if (b.getType() == 4) {
                    arom++;
                } else {
                    bonds += Math.max(b.getType(), 1); // query bond types count as single
                }
            }
            if (z < 1 || z > 109)
                continue;
            int col = MolAtom.getColumn(z);
            boolean mainGroup = col <= 2 || col >= 13;
            int ve = (z == 2) ? 2 : (col >= 13 ? col - 10 : col) - a.getCharge();
            int h = a.getImplicitHcount();
            int valence = (ve <= 4) ? ve : 8 - ve;
            bonds += arom;
            if (arom > 0 && valence - bonds - h >= 1)
                ++bonds;
            int free = ve - bonds - h; // non-bonding electrons
            electrons[i] = 2 * (bonds + h) + Math.max(free, 0);
            if (mainGroup)
                lonePairs[i] = Math.max((free - a.getRadicalCount()) / 2, 0);
        }
    }
}
