package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/** Copies coordinates between molecules and [atom][xyz] arrays. */
public class ConformerEquivalenceUtils {
    /** Puts c into the atoms of m and marks m as 3D. */
    public static void setMolCoordinates(Molecule m, double[][] c) {
        for (int i = 0; i < c.length; i++) {
            m.getAtom(i).setXYZ(c[i][0], c[i][1], c[i][2]);
        }
        m.setDim(3);
    }

    /**
     * The conformer relabelled by every symmetry (automorphism) of m that moves the fuse atoms
     * differently: atom i of a result takes the position of its image. The unchanged conformer
     * comes first; at most 100 symmetries are tried.
     */
    public static double[][][] getFuseCoordinatePositions(Molecule m, double[][] c, int[] fuseAtoms) {
        Substructure3DSearch s = new Substructure3DSearch();
        s.setMolecules(m, m);
        s.setHighPriorityQueryAtoms(fuseAtoms);
        java.util.Vector r = new java.util.Vector();
        r.add(c);
        java.util.HashSet seen = new java.util.HashSet();
        int[] id = new int[fuseAtoms.length];
        for (int i = 0; i < id.length; i++) {
            id[i] = fuseAtoms[i];
        }
        seen.add(java.util.Arrays.toString(id));
        boolean found = s.findFirst();
        for (int n = 0; found && n < 100; n++) {
            int[] map = s.getResult();
            int[] key = new int[fuseAtoms.length];
            for (int i = 0; i < key.length; i++) {
                key[i] = map[fuseAtoms[i]];
            }
            if (seen.add(java.util.Arrays.toString(key))) {
                double[][] p = new double[c.length][];
                for (int i = 0; i < c.length; i++) {
                    p[i] = c[map[i]];
                }
                r.add(p);
            }
            found = s.findNext();
        }
        return (double[][][]) r.toArray(new double[0][][]);
    }

    /** Copies the atom coordinates of m into c. */
    public static void getMolCoordinates(Molecule m, double[][] c) {
        for (int i = 0; i < c.length; i++) {
            MolAtom a = m.getAtom(i);
            c[i][0] = a.getX();
            c[i][1] = a.getY();
            c[i][2] = a.getZ();
        }
    }
}
