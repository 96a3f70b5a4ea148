/*
 * Recognises a central all-carbon ring of 2n atoms fused to n six-membered rings that have no
 * other fusion, with n at least two, and names it by putting a multiplier before "phenylene";
 * create finds and stores the central ring, and recognize skips it when seeding numberings.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * A central ring of 2n atoms with n benzene rings fused around it: biphenylene,
 * triphenylene, tetraphenylene.
 */
class Polyphenylene extends SpecialFusedRingSystem {
    /**
     * Index in rs of the central ring; only create sets it.
     */
    private int center;

    static SpecialFusedRingSystem create(Molecule mol, int[] atNos, RingSystem rs) {
        int n = rs.rings.size() - 1;
        if (n < 2 || !GeneralFusedRingSystem.carbocyclic(mol))
            return null;
        for (int c = 0; c <= n; c++) {
            // With three outer rings, a candidate centre needs six atoms and three fusions; if no
            // ring fits, create returns null.
            if (rs.getRing(c).length != 2 * n || rs.getFusions(c).length != n)
                continue;
            boolean ok = true;
            for (int i = 0; i <= n; i++)
                ok &= i == c || rs.getRing(i).length == 6 && rs.getFusions(i).length == 1;
            if (ok) {
                Polyphenylene p = new Polyphenylene(mol, atNos, rs);
                p.center = c;
                return p;
            }
        }
        return null;
    }

    Polyphenylene(Molecule mol, int[] atNos, RingSystem rs) {
        super(mol, atNos, rs);
    }

    /** Starting in each benzene ring, both directions; numberings that miss atoms are dropped. */
    int[][][] recognize() {
        ArrayList res = new ArrayList();
        for (int r = 0; r < rs.rings.size(); r++)
            for (int dir = -1; r != center && dir <= 1; dir += 2) {
                int[] k = new int[getAtomCount()];
                // Fills k from ring r in direction dir; an entry left at zero marks an atom that
                // received no number.
                rs.fusedNumberingFromNextFusionNeighbourAtom(r, 0, dir, k);
                if (Util.indexOf(0, k) < 0)
                    res.add(new int[][] {null, k});
            }
        return Util.intArrayArrayArray(res);
    }

    String nameDescriptor(int[] descriptor, int[] locants, boolean senior, boolean hasSatBase) {
        int n = rs.rings.size() - 1;
        return (n == 2 ? "bi" : Chem.numeral(n)) + "phenylene";
    }
}
