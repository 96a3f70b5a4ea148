/*
 * Recognises an all-carbon system of at least four six-membered rings fused in a single straight
 * row, names it from the ring count, and numbers it from that row of fused rings.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

/**
 * Four or more benzene rings fused in a straight line: tetracene, pentacene.
 */
class Polyacene extends SpecialFusedRingSystem {

    static SpecialFusedRingSystem create(Molecule mol, int[] atNos, RingSystem rs) {
        int[] lin = rs.getLinearFusedRings();
        if (lin == null || lin.length < 4 || !Polyhelicene.benzenoid(mol, rs))
            return null;
        // Each inner ring must lie straight between its neighbours, so four rings a, b, c, d test
        // (a, b, c) and then (b, c, d).
        for (int i = 1; i + 1 < lin.length; i++)
            if (!rs.straight(lin[i - 1], lin[i], lin[i + 1]))
                return null;
        return new Polyacene(mol, atNos, rs);
    }

    Polyacene(Molecule mol, int[] atNos, RingSystem rs) {
        super(mol, atNos, rs);
    }

    int[][][] recognize() {
        return GeneralFusedRingSystem.fusedNumberings(rs, rs.getLinearFusedRings(), getAtomCount());
    }

    String nameDescriptor(int[] descriptor, int[] locants, boolean senior, boolean hasSatBase) {
        String n = Chem.numeral(rs.rings.size());
        return n.substring(0, n.length() - 1) + "acene";
    }
}
