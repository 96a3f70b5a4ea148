/*
 * Runs the converter through MolConverterTest.run on further formats: SMILES records written as
 * mol2 or PDB and read back, PDB, XYZ and cube inputs, and peptide sequences. It also covers
 * abbreviated groups, InChI, names, MRV mixtures and properties, CXSMILES radicals and
 * Java-serialized molecules. Each test writes its inputs into a per-test temporary folder and
 * compares what is printed on standard output. Error cases check for a nonzero exit code and the
 * stderr message.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The other formats of the converter: each written and read back keeps atoms, bonds and charges.
 */
class MoreFormatsTest {
    @TempDir
    Path dir;

    /**
     * Two records test charges and aromaticity: a zwitterion with N+ and O- charges, and an
     * aromatic ring carrying chlorine.
     */
    static final String TWO = "C[N+](C)(C)CC([O-])=O\nc1ccccc1Cl\n";

    String convert(String... args) throws Exception {
        String[] r = MolConverterTest.run(null, args);
        assertEquals("0", r[0], r[2]);
        return r[1];
    }

    String roundTrip(String fmt, String smiles) throws Exception {
        Path in = dir.resolve("in.smi");
        Files.writeString(in, smiles);
        // Colons in the format become '_' in the file name, e.g. a format "pdb:x" would give
        // out.pdb_x.
        Path out = dir.resolve("out." + fmt.replace(':', '_'));
        Files.writeString(out, convert(fmt, in.toString()));
        return convert("smiles", out.toString()).trim();
    }

    @Test
    void mol2AndPdbRoundTrips() throws Exception {
        assertEquals("C[N+](C)(C)CC([O-])=O\nClc1ccccc1", roundTrip("mol2", TWO));
        // The ring read back from PDB comes out as alternating single and double bonds,
        // ClC1=CC=CC=C1, not in aromatic form.
        assertEquals("C[N+](C)(C)CC([O-])=O\nClC1=CC=CC=C1", roundTrip("pdb", TWO));
    }

    @Test
    void pdbKeepsResidueNamesNumbersAndAtomNames() throws Exception {
        Path in = dir.resolve("r.pdb");
        Files.writeString(in, "ATOM      1  N   GLY A   7      -1.195   0.449   0.000  1.00  0.00           N\n"
            + "ATOM      2  CA  GLY A   7       0.000  -0.386   0.000  1.00  0.00           C\n"
            + "HETATM    3  O   HOH A 101       8.000   0.000   0.000  1.00  0.00           O\nEND\n");
        String pdb = convert("pdb", in.toString());
        // The expected lines keep atom names, residue names and numbers and coordinates, while the
        // chain column A comes out blank.
        assertTrue(pdb.startsWith("ATOM      1  N   GLY     7      -1.195   0.449   0.000"
            + "  1.00  0.00           N  \nATOM      2  CA  GLY     7       0.000  -0.386   0.000"
            + "  1.00  0.00           C  \nHETATM    3  O   HOH   101       8.000"), pdb);
    }

    @Test
    void xyzBondsComeFromCoordinates() throws Exception {
        Path in = dir.resolve("w.smi");
        Files.writeString(in, "O\nCC=O\n");
        Path xyz = dir.resolve("w.xyz");
        // -3 asks for 3D coordinates and :H adds explicit hydrogens, so the XYZ holds every atom
        // and no bond list.
        Files.writeString(xyz, convert("-3", "xyz:H", in.toString()));
        // The {b} import option on the file name has bonds built from atom distances, giving water
        // and acetaldehyde with all hydrogens.
        assertEquals("[H]O[H]\n[H]C(=O)C([H])([H])[H]", convert("smiles", xyz + "{b}").trim());
    }

    @Test
    void xyzRecordsSeparatedByBlankLinesAreAllRead() throws Exception {
        Path xyz = dir.resolve("b.xyz");
        // Two XYZ records (atom count, title, atom lines) are separated by a blank line, with
        // another blank line at the end.
        Files.writeString(xyz, "3\nwater\nO 0 0 0\nH 0.96 0 0\nH -0.24 0.93 0\n\n1\nneon\nNe 9 9 9\n\n");
        assertEquals("[H]O[H]\n[Ne]", convert("smiles", xyz.toString()).trim());
    }

    @Test
    void cubeAtomsAreReadInAngstrom() throws Exception {
        Path cube = dir.resolve("w.cube");
        // Cube header: title and comment lines, then 3 atoms with origin -4 and a 2x2x2 grid. Next
        // come three atom lines (atomic number, charge, x, y, z in bohr) and 8 grid values.
        Files.writeString(cube, " water\n density\n    3   -4.0 -4.0 -4.0\n    2  8.0 0.0 0.0\n    2  0.0 8.0 0.0\n"
            + "    2  0.0 0.0 8.0\n    8  8.0  0.0  0.0     0.0\n    1  1.0  0.0  1.4305 -1.1092\n"
            + "    1  1.0  0.0 -1.4305 -1.1092\n  0.1 0.2 0.3 0.4\n  0.5 0.6 0.7 0.8\n");
        // Coordinates are converted from bohr to ångström: 1.4305 × 0.529177 ≈ 0.756988 and 1.1092
        // × 0.529177 ≈ 0.586963.
        assertEquals("3\nwater\nO       0.00000000     0.00000000     0.00000000\n"
            + "H       0.00000000     0.75698770    -0.58696313\nH       0.00000000    -0.75698770    -0.58696313",
            convert("xyz", cube.toString()).trim());
        assertEquals("[H]O[H]", convert("smiles", cube.toString()).trim());
    }

    @Test
    void peptideSequencesAreReadAndWritten() throws Exception {
        // --peptide reads one-letter codes; the SMILES must contain the CS of cysteine and a
        // CC(O)=O group.
        String smi = convert("smiles", "--peptide", "ACDE").trim();
        assertTrue(smi.contains("CS") && smi.contains("CC(O)=O"), smi);
        Path p = dir.resolve("p.smi");
        Files.writeString(p, smi + "\n");
        assertEquals("ACDE", convert("peptide:1", p.toString()).trim());
        // peptide:1 writes one-letter codes and peptide:3 three-letter codes.
        assertEquals("AlaCysAspGlu", convert("peptide:3", p.toString()).trim());
    }

    @Test
    void abbreviatedGroupsRoundTrip() throws Exception {
        Path g = dir.resolve("g.abbrevgroup");
        Files.writeString(g, "Ph\tc1ccccc1\t1\nCOOEt\tCCOC=O\t4\n");
        // Tab-separated lines of name, SMILES and a number must come back as written.
        assertEquals(Files.readString(g).trim(), convert("abbrevgroup", g.toString()).trim());
    }

    @Test
    void inchiIsWrittenAndReadBack() throws Exception {
        Path in = dir.resolve("a.smi");
        Files.writeString(in, "C[C@H](N)C(=O)O\nCC(=O)[O-].[Na+]\n");
        String inchi = convert("inchi", in.toString());
        assertTrue(inchi.startsWith("InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1\n"), inchi);
        Path f = dir.resolve("a.inchi");
        Files.writeString(f, inchi);
        // Reading the InChI back gives the alanine neutral and the salt as two ions, with Na+
        // first.
        assertEquals("C[C@H](N)C(O)=O\n[Na+].CC([O-])=O", convert("smiles", f.toString()).trim());
    }

    @Test
    void namesAreReadAndNameExportIsRefusedWithoutLicence() throws Exception {
        assertEquals("CC(C)CO", convert("smiles", "-s", "2-methylpropan-1-ol{name}").trim());
        String[] r = MolConverterTest.run(null, "name", "-s", "CCO");
        assertNotEquals("0", r[0]);
        // Name export needs a licence key, so the run fails with that message on stderr.
        assertTrue(r[2].contains("No valid license key has been found for IUPACNaming"), r[2]);
    }

    @Test
    void nameThatCannotBeReadIsAnError() throws Exception {
        String[] r = MolConverterTest.run(null, "smiles", "-s", "etan-1-ol{name}");
        assertNotEquals("0", r[0]);
        assertTrue(r[2].contains("Invalid name: etan-1-ol"), r[2]);
    }

    @Test
    void componentSgroupsOfAMixtureAreAllRead() throws Exception {
        String head = "<?xml version=\"1.0\"?>\n<cml><MDocument><MChemicalStruct><molecule molID=\"m1\">"
            + "<atomArray><atom id=\"a1\" elementType=\"C\"/><atom id=\"a2\" elementType=\"O\"/></atomArray>";
        String bracket = "<MBracket type=\"SQUARE\"><MPoint x=\"0\" y=\"0\"/><MPoint x=\"0\" y=\"1\"/></MBracket>";
        String tail = "</molecule></MChemicalStruct></MDocument></cml>\n";
        // n = 1 gives each component one bracket and n = 2 gives two; sg1 and sg2 must both appear
        // in the MRV output either way.
        for (int n = 1; n <= 2; ++n) {
            String brackets = n == 1 ? bracket : bracket + bracket;
            Path in = dir.resolve("mix" + n + ".mrv");
            Files.writeString(in, head
                + "<molecule molID=\"m2\" id=\"sg1\" role=\"ComponentSgroup\" atomRefs=\"a1\">" + brackets + "</molecule>"
                + "<molecule molID=\"m3\" id=\"sg2\" role=\"ComponentSgroup\" atomRefs=\"a2\">" + brackets + "</molecule>"
                + tail);
            String mrv = convert("mrv", in.toString());
            assertTrue(mrv.contains("id=\"sg1\"") && mrv.contains("id=\"sg2\""), mrv);
        }
    }

    @Test
    void cxsmilesRadicalsFollowedByAnotherSectionAreRead() throws Exception {
        // ^1 and ^2 tag atoms by index. The output lists the chain from the other end, so the
        // radical on atom 1 moves to atom 3 and the one on atom 3 moves to atom 1.
        assertEquals("C[CH]C[CH2]C |^1:3,^2:1|", convert("cxsmiles", "-s", "C[CH2]C[CH]C |^1:1,^2:3|").trim());
    }

    @Test
    void mol2WritesAromaticAtomTypes() throws Exception {
        String mol2 = convert("mol2", "-s", "c1ccncc1");
        // Pyridine atoms must be typed C.ar and N.ar, with no C.2 type.
        assertTrue(mol2.contains("\tC.ar") && mol2.contains("\tN.ar") && !mol2.contains("\tC.2"), mol2);
    }

    @Test
    void serializedMoleculesAreReadAndOtherObjectsRefused() throws Exception {
        Path mol = dir.resolve("m.ser");
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(mol))) {
            // Writes a molecule with Java serialization, so the file holds an object stream
            // instead of chemical text.
            out.writeObject(MolImporter.importMol("CC(=O)O"));
        }
        assertEquals("CC(O)=O", convert("smiles", mol.toString()).trim());
        Path other = dir.resolve("f.ser");
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(other))) {
            // A java.io.File is serializable but is not a molecule; reading it must fail with
            // REJECTED on stderr.
            out.writeObject(new File("notes.txt"));
        }
        String[] r = MolConverterTest.run(null, "smiles", other.toString());
        assertNotEquals("0", r[0]);
        assertTrue(r[2].contains("REJECTED"), r[2]);
    }

    @Test
    void propertiesOfUnknownTypeAreFormatErrors() throws Exception {
        // Each case pairs an MRV property element with the error text it must cause: an unlisted
        // class inside xsd:ENTITY, and an array of xsd:float.
        String[][] cases = {
            {"<scalar dataType=\"xsd:ENTITY\">MProp:java.lang.StringBuilder:x</scalar>",
                "Invalid property class java.lang.StringBuilder"},
            {"<array dataType=\"xsd:float\" size=\"2\">1.5 2.5</array>", "Invalid property type float"}};
        for (String[] c : cases) {
            Path in = dir.resolve("p.mrv");
            Files.writeString(in, "<?xml version=\"1.0\"?>\n<cml><MDocument><MChemicalStruct><molecule molID=\"m1\">"
                + "<propertyList><property dictRef=\"p\" title=\"p\">" + c[0] + "</property></propertyList>"
                + "<atomArray><atom id=\"a1\" elementType=\"C\"/></atomArray></molecule></MChemicalStruct></MDocument></cml>\n");
            String[] r = MolConverterTest.run(null, "smiles", in.toString());
            assertNotEquals("0", r[0]);
            assertTrue(r[2].contains(c[1]), r[2]);
        }
    }
}
