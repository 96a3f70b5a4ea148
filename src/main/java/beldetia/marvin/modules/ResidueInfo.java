package beldetia.marvin.modules;

/**
 * Atom names of the residues (PDB naming), indexed by the residue type of
 * {@link beldetia.struc.Molecule#residueTypeOf}. A residue atom id is the position of the name in
 * its residue's list plus one; 0 means unknown.
 */
public class ResidueInfo {
    private static final String BACKBONE = "N CA C O OXT ";
    private static final String NUCLEOTIDE = "P OP1 OP2 O5' C5' C4' O4' C3' O3' C2' O2' C1' ";

    /** In the order of the residue types 1, 2, ... */
    private static final String[][] ATOMS = split(new String[] {
        BACKBONE + "CB",                                            // ALA
        BACKBONE + "CB CG CD NE CZ NH1 NH2",                        // ARG
        BACKBONE + "CB CG OD1 ND2",                                 // ASN
        BACKBONE + "CB CG OD1 OD2",                                 // ASP
        BACKBONE + "CB SG",                                         // CYS
        BACKBONE + "CB CG CD OE1 NE2",                              // GLN
        BACKBONE + "CB CG CD OE1 OE2",                              // GLU
        BACKBONE.trim(),                                            // GLY
        BACKBONE + "CB CG ND1 CD2 CE1 NE2",                         // HIS
        BACKBONE + "CB CG1 CG2 CD1",                                // ILE
        BACKBONE + "CB CG CD1 CD2",                                 // LEU
        BACKBONE + "CB CG CD CE NZ",                                // LYS
        BACKBONE + "CB CG SD CE",                                   // MET
        BACKBONE + "CB CG CD1 CD2 CE1 CE2 CZ",                      // PHE
        BACKBONE + "CB CG CD",                                      // PRO
        BACKBONE + "CB OG",                                         // SER
        BACKBONE + "CB OG1 CG2",                                    // THR
        BACKBONE + "CB CG CD1 CD2 NE1 CE2 CE3 CZ2 CZ3 CH2",         // TRP
        BACKBONE + "CB CG CD1 CD2 CE1 CE2 CZ OH",                   // TYR
        BACKBONE + "CB CG1 CG2",                                    // VAL
        NUCLEOTIDE + "N9 C8 N7 C5 C6 N6 N1 C2 N3 C4",               // A
        NUCLEOTIDE + "N1 C2 O2 N3 C4 N4 C5 C6",                     // C
        NUCLEOTIDE + "N9 C8 N7 C5 C6 O6 N1 C2 N2 N3 C4",            // G
        NUCLEOTIDE + "N1 C2 O2 N3 C4 O4 C5 C7 C6",                  // T
        NUCLEOTIDE + "N1 C2 O2 N3 C4 O4 C5 C6",                     // U
        NUCLEOTIDE + "N9 C8 N7 C5 C6 N6 N1 C2 N3 C4",               // DA
        NUCLEOTIDE + "N1 C2 O2 N3 C4 N4 C5 C6",                     // DC
        NUCLEOTIDE + "N9 C8 N7 C5 C6 O6 N1 C2 N2 N3 C4",            // DG
        NUCLEOTIDE + "N1 C2 O2 N3 C4 O4 C5 C7 C6",                  // DT
        "O"                                                         // HOH
    });

    private static String[][] split(String[] s) {
        String[][] r = new String[s.length][];
        for (int i = 0; i < s.length; ++i)
            r[i] = s[i].trim().split(" +");
        return r;
    }

    /** The atom name of an id within a residue type, null if either is unknown. */
    public static String getAtomName(int residueType, int atomId) {
        if (residueType < 1 || residueType > ATOMS.length || atomId < 1 || atomId > ATOMS[residueType - 1].length)
            return null;
        return ATOMS[residueType - 1][atomId - 1];
    }

    /**
     * The id of an atom name within a residue type, 0 if the type or the name is unknown.
     */
    public static int getAtomId(int residueType, String atomName) {
        if (residueType < 1 || residueType > ATOMS.length || atomName == null)
            return 0;
        String[] names = ATOMS[residueType - 1];
        for (int i = 0; i < names.length; ++i)
            if (names[i].equalsIgnoreCase(atomName.trim()))
                return i + 1;
        return 0;
    }
}
