package beldetia.marvin.modules;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Vector;

/**
 * The 20 standard amino acids for peptide import and export.
 * <p>
 * Import: each residue is an abbreviated group (L form) whose SMILES starts the chain at the
 * backbone nitrogen (first attachment point) and continues it at the carbonyl carbon (second
 * attachment point); the attachment points are 1-based atom numbers in SMILES order. The SMILES
 * are written in the order SmilesExport writes them, so the numbers stay valid when the groups
 * are written and read again.
 * <p>
 * Export: each residue is a query structure of its backbone (N, CA, C, O) and side chain, with
 * the hydrogen counts of the carbons fixed, so that no residue matches within another.
 */
public class AminoAcidSource {
    private static AminoAcidSource instance;

    /** One-letter code, three-letter code, residue SMILES, attachment points, query SMARTS. */
    private static final String[][] AA = {
        {"A", "Ala", "C[C@H](N)C=O", "3", "4", "N[C;H1]([C;H3])C=O"},
        {"R", "Arg", "N[C@@H](CCCNC(N)=N)C=O", "1", "10", "N[C;H1]([C;H2][C;H2][C;H2]N~C(~N)~N)C=O"},
        {"N", "Asn", "N[C@@H](CC(N)=O)C=O", "1", "7", "N[C;H1]([C;H2]C(N)=O)C=O"},
        {"D", "Asp", "N[C@@H](CC(O)=O)C=O", "1", "7", "N[C;H1]([C;H2]C(O)=O)C=O"},
        {"C", "Cys", "N[C@@H](CS)C=O", "1", "5", "N[C;H1]([C;H2]S)C=O"},
        {"Q", "Gln", "N[C@@H](CCC(N)=O)C=O", "1", "8", "N[C;H1]([C;H2][C;H2]C(N)=O)C=O"},
        {"E", "Glu", "N[C@@H](CCC(O)=O)C=O", "1", "8", "N[C;H1]([C;H2][C;H2]C(O)=O)C=O"},
        {"G", "Gly", "NCC=O", "1", "3", "N[C;H2]C=O"},
        {"H", "His", "N[C@@H](CC1=CNC=N1)C=O", "1", "9", "N[C;H1]([C;H2]C1=CNC=N1)C=O"},
        {"I", "Ile", "CC[C@H](C)[C@H](N)C=O", "6", "7", "N[C;H1]([C;H1]([C;H3])[C;H2][C;H3])C=O"},
        {"L", "Leu", "CC(C)C[C@H](N)C=O", "6", "7", "N[C;H1]([C;H2][C;H1]([C;H3])[C;H3])C=O"},
        {"K", "Lys", "NCCCC[C@H](N)C=O", "7", "8", "N[C;H1]([C;H2][C;H2][C;H2][C;H2]N)C=O"},
        {"M", "Met", "CSCC[C@H](N)C=O", "6", "7", "N[C;H1]([C;H2][C;H2]S[C;H3])C=O"},
        {"F", "Phe", "N[C@@H](CC1=CC=CC=C1)C=O", "1", "10",
            "N[C;H1]([C;H2]C1=[C;H1][C;H1]=[C;H1][C;H1]=[C;H1]1)C=O"},
        {"P", "Pro", "O=C[C@@H]1CCCN1", "7", "2", "N1[C;H2][C;H2][C;H2][C;H1]1C=O"},
        {"S", "Ser", "N[C@@H](CO)C=O", "1", "5", "N[C;H1]([C;H2]O)C=O"},
        {"T", "Thr", "C[C@@H](O)[C@H](N)C=O", "5", "6", "N[C;H1]([C;H1]([C;H3])O)C=O"},
        {"W", "Trp", "N[C@@H](CC1=CNC2=CC=CC=C12)C=O", "1", "13",
            "N[C;H1]([C;H2]C1=[C;H1]NC2=[C;H1][C;H1]=[C;H1][C;H1]=C12)C=O"},
        {"Y", "Tyr", "N[C@@H](CC1=CC=C(O)C=C1)C=O", "1", "11",
            "N[C;H1]([C;H2]C1=[C;H1][C;H1]=C(O)[C;H1]=[C;H1]1)C=O"},
        {"V", "Val", "CC(C)[C@H](N)C=O", "5", "6", "N[C;H1]([C;H1]([C;H3])[C;H3])C=O"},
    };

    private Vector shortNames = new Vector(), longNames = new Vector(), smiles = new Vector();
    private Vector mols;

    private AminoAcidSource() {
        for (int i = 0; i < AA.length; ++i) {
            shortNames.add(AA[i][0]);
            longNames.add(AA[i][1]);
            smiles.add(AA[i][2]);
        }
    }

    public static synchronized AminoAcidSource getInstance() {
        if (instance == null)
            instance = new AminoAcidSource();
        return instance;
    }

    public String[] getImportNamesWithOneLetter() {
        return (String[])shortNames.toArray(new String[AA.length]);
    }

    public String[] getImportNamesWithThreeLetters() {
        return (String[])longNames.toArray(new String[AA.length]);
    }

    public int[] getImportFirtsAttachPoints() {
        return column(3);
    }

    public int[] getImportSecondAttachPoints() {
        return column(4);
    }

    /** The residue SMILES, in the order of the names. */
    public Vector getAA_SMILESVector() {
        return smiles;
    }

    public Vector getExportAA_ShortNames() {
        return shortNames;
    }

    public Vector getExportAA_LongNames() {
        return longNames;
    }

    /** The residue query structures, in the order of the names. */
    public synchronized Vector getExportAA_Mols() {
        if (mols == null) {
            Vector v = new Vector();
            SmilesImport si = new SmilesImport();
            for (int i = 0; i < AA.length; ++i) {
                Molecule m = new Molecule();
                try {
                    si.readMol(AA[i][5], m);
                } catch (IOException e) {
                    throw new IllegalStateException("Bad amino acid template " + AA[i][5], e);
                }
                v.add(m);
            }
            mols = v;
        }
        return mols;
    }

    private static int[] column(int c) {
        int[] r = new int[AA.length];
        for (int i = 0; i < AA.length; ++i)
            r[i] = Integer.parseInt(AA[i][c]);
        return r;
    }
}
