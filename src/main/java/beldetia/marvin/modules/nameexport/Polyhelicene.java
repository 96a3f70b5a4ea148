/*
 * Recognises an all-carbon system of at least five six-membered rings fused in one row, where no
 * inner ring is straight between its neighbours, and names it from the ring count; Polyacene
 * reuses benzenoid.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

/**
 * Five or more benzene rings fused in a chain, each inner ring angular: pentahelicene.
 */
class Polyhelicene extends SpecialFusedRingSystem {

    static SpecialFusedRingSystem create(Molecule mol, int[] atNos, RingSystem rs) {
        int[] lin = rs.getLinearFusedRings();
        if (lin == null || lin.length < 5 || !benzenoid(mol, rs))
            return null;
        // Any straight triple rejects the shape: five rings a to e test (a, b, c), (b, c, d) and
        // (c, d, e).
        for (int i = 1; i + 1 < lin.length; i++)
            if (rs.straight(lin[i - 1], lin[i], lin[i + 1]))
                return null;
        return new Polyhelicene(mol, atNos, rs);
    }

    /** All rings six-membered and all atoms carbon. */
    static boolean benzenoid(Molecule mol, RingSystem rs) {
        // Ring sizes are checked first; the carbon test then covers the whole molecule.
        for (int i = rs.rings.size(); --i >= 0;)
            if (rs.getRing(i).length != 6)
                return false;
        return GeneralFusedRingSystem.carbocyclic(mol);
    }

    Polyhelicene(Molecule mol, int[] atNos, RingSystem rs) {
        super(mol, atNos, rs);
    }

    int[][][] recognize() {
        return GeneralFusedRingSystem.fusedNumberings(rs, rs.getLinearFusedRings(), getAtomCount());
    }

    String nameDescriptor(int[] descriptor, int[] locants, boolean senior, boolean hasSatBase) {
        return Chem.numeral(rs.rings.size()) + "helicene";
    }
}
