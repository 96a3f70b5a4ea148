package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Fusion name of two ortho-fused carbocycles not in the dictionary: the smaller ring is the
 * prefix (benzo, cyclopenta) and the larger one the [n]annulene base ("benzo[8]annulene").
 * Larger systems give null, and RingSystem names them as bridged systems.
 */
class GeneralFusedRingSystem extends SimplePart {
    private final RingSystem rs;
    private final String name;

    private GeneralFusedRingSystem(Molecule mol, int[] atNos, RingSystem rs, String name) {
        super(mol, atNos);
        this.rs = rs;
        this.name = name;
    }

    static SimplePart create(Molecule mol, int[] atNos, RingSystem rs) {
        if (rs.rings.size() != 2 || !carbocyclic(mol))
            return null;
        int a = rs.getRing(0).length, b = rs.getRing(1).length;
        int small = Math.min(a, b), large = Math.max(a, b);
        if (small == large)
            return null;
        String prefix = small == 6 ? "benzo" : "cyclo" + Chem.numeral(small);
        String base = large == 6 ? "benzene" : "[" + large + "]annulene";
        return new GeneralFusedRingSystem(mol, atNos, rs, prefix + base);
    }

    static boolean carbocyclic(Molecule mol) {
        for (int i = mol.getAtomCount(); --i >= 0;)
            if (mol.getAtom(i).getAtno() != 6)
                return false;
        return true;
    }

    /**
     * The fusion numberings of a chain of rings (RingSystem.linearFusedNumberings) that number
     * every atom.
     */
    static int[][][] fusedNumberings(RingSystem rs, int[] linear, int atomCount) {
        int[][] k = rs.linearFusedNumberings(linear, atomCount);
        ArrayList res = new ArrayList();
        for (int i = 0; i < k.length; i++)
            if (Util.indexOf(0, k[i]) < 0)
                res.add(new int[][] {null, k[i]});
        return Util.intArrayArrayArray(res);
    }

    /** A RingSystem of the molecule's rings, for fusion numbering. */
    static RingSystem ringSystem(Molecule mol) {
        int[][] rings = mol.getSSSR();
        RingSystem rs = new RingSystem();
        for (int i = 0; i < rings.length; i++)
            rs.add(rings[i]);
        for (int i = 0; i < rings.length; i++)
            for (int j = 0; j < rings.length; j++) {
                int[] x = Util.intersection(rings[i], rings[j], 2);
                if (i != j && x[0] == 2)
                    rs.addFusion(rings[i], rings[j], x[1], x[2]);
            }
        rs.molecule = mol;
        return rs;
    }

    int[][][] recognize() {
        return fusedNumberings(rs, rs.getLinearFusedRings(), getAtomCount());
    }

    String nameDescriptor(int[] descriptor, int[] locants, boolean senior, boolean hasSatBase) {
        return name;
    }

    boolean cyclic() {
        return true;
    }

    boolean hasSaturatedBase() {
        return false;
    }
}
