/*
 * Recognises two fused all-carbon rings of equal size, at least five atoms and not six, and names
 * them from that ring size; numbering follows the fused row of the two rings.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

/**
 * Two ortho-fused carbocycles of the same size other than six: pentalene, heptalene.
 */
class Polyalene extends SpecialFusedRingSystem {

    static SpecialFusedRingSystem create(Molecule mol, int[] atNos, RingSystem rs) {
        if (rs.rings.size() != 2 || rs.getRing(0).length != rs.getRing(1).length || rs.getRing(0).length < 5
            || rs.getRing(0).length == 6 || !GeneralFusedRingSystem.carbocyclic(mol))
            return null;
        return new Polyalene(mol, atNos, rs);
    }

    Polyalene(Molecule mol, int[] atNos, RingSystem rs) {
        super(mol, atNos, rs);
    }

    int[][][] recognize() {
        return GeneralFusedRingSystem.fusedNumberings(rs, rs.getLinearFusedRings(), getAtomCount());
    }

    String nameDescriptor(int[] descriptor, int[] locants, boolean senior, boolean hasSatBase) {
        // The last character of the numeral is dropped before "alene" is appended.
        String n = Chem.numeral(rs.getRing(0).length);
        return n.substring(0, n.length() - 1) + "alene";
    }
}
