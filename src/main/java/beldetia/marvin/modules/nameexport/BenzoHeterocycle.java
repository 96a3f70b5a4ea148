/*
 * Names a ring system of exactly two rings, one of six carbon atoms and one with a heteroatom, as
 * "benzo" plus the dictionary name of the hetero ring. create builds a submolecule of the hetero
 * ring alone, names it with Search.cyclic and joins the two with Util.appendRemovingVowel.
 * recognize numbers the whole system with GeneralFusedRingSystem.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

/**
 * A benzene ring fused to a heteromonocycle of the dictionary: "benzo" + its name
 * (benzofuran, benzoxazole).
 */
class BenzoHeterocycle extends SimplePart {
    private final RingSystem rs;
    private final String name;

    private BenzoHeterocycle(Molecule mol, int[] atNos, RingSystem rs, String name) {
        super(mol, atNos);
        this.rs = rs;
        this.name = name;
    }

    static SimplePart create(Molecule mol, int[] atNos) {
        RingSystem rs = GeneralFusedRingSystem.ringSystem(mol);
        if (rs.rings.size() != 2)
            return null;
        // Each ring is tried as the benzo ring in turn: b = 0 takes ring 0, b = 1 takes ring 1.
        for (int b = 0; b < 2; b++) {
            int[] benzo = rs.getRing(b), hetero = rs.getRing(1 - b);
            // carbons(mol, hetero) being true means the other ring has no heteroatom, so no benzo
            // name applies.
            if (benzo.length != 6 || !carbons(mol, benzo) || carbons(mol, hetero))
                continue;
            SubmoleculeBuilder sb = new SubmoleculeBuilder(mol);
            sb.addRing(hetero);
            SimplePart base = Search.cyclic(sb.getMolecule(), null);
            if (base == null)
                return null;
            StringBuffer name = new StringBuffer("benzo");
            Util.appendRemovingVowel(base.nameDescriptor(null, null, false, false), name);
            return new BenzoHeterocycle(mol, atNos, rs, name.toString());
        }
        return null;
    }

    /**
     * True only if every atom of the ring has atomic number 6.
     */
    private static boolean carbons(Molecule mol, int[] ring) {
        for (int i = ring.length; --i >= 0;)
            if (mol.getAtom(ring[i]).getAtno() != 6)
                return false;
        return true;
    }

    int[][][] recognize() {
        return GeneralFusedRingSystem.fusedNumberings(rs, rs.getLinearFusedRings(), getAtomCount());
    }

    /**
     * The name is fixed when the part is created, so the arguments are ignored.
     */
    String nameDescriptor(int[] descriptor, int[] locants, boolean senior, boolean hasSatBase) {
        return name;
    }

    boolean ignoreHeteroAtoms() {
        return true;
    }

    boolean hasRetainedName() {
        return true;
    }

    boolean cyclic() {
        return true;
    }

    boolean hasSaturatedBase() {
        return false;
    }
}
