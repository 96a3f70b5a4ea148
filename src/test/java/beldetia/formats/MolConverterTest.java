/*
 * Runs the converter's mainWithoutExit in-process with standard output, error and optionally input
 * replaced by in-memory streams. A RuntimeException thrown by the run is turned into an exit-code
 * string. convert wraps run for runs that must succeed, and file writes fixture text into a
 * per-test temporary folder. Tests chain conversions (write one format, save it, read it back) and
 * compare molfile columns, SMILES, SD field tables, compressed output, reactions and error output.
 */
package beldetia.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The converter through its main, as the molconvert command starts it.
 */
class MolConverterTest {
    @TempDir
    Path dir;

    /** Runs the converter; returns {exit code, stdout, stderr}. */
    static String[] run(String stdin, String... args) throws Exception {
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        if (stdin != null)
            System.setIn(new ByteArrayInputStream(stdin.getBytes()));
        // Stays "?" unless a RuntimeException is thrown. Otherwise its message minus the prefix
        // becomes the code, e.g. "molconvert exit:0" gives "0".
        String code = "?";
        try {
            MolConverter.mainWithoutExit(args);
        } catch (RuntimeException ex) {
            code = ex.getMessage().replace("molconvert exit:", "");
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        return new String[] {code, o.toString(), e.toString()};
    }

    static String convert(String... args) throws Exception {
        String[] r = run(null, args);
        // The exit code must be "0"; stderr is the failure message, so a broken conversion shows
        // the converter's own error.
        assertEquals("0", r[0], r[2]);
        return r[1];
    }

    Path file(String name, String content) throws Exception {
        Path p = dir.resolve(name);
        Files.writeString(p, content);
        return p;
    }

    @Test
    void smilesToMolfileGets2DCoordinates() throws Exception {
        String mol = convert("mol", "-s", "CC(=O)O");
        String[] lines = mol.split("\n");
        // The counts line, the fourth line, must list acetic acid's 4 heavy atoms and 3 bonds.
        assertTrue(lines[3].startsWith("  4  3"), lines[3]);
        double maxX = 0;
        for (int i = 4; i < 8; ++i)
            maxX = Math.max(maxX, Math.abs(Double.parseDouble(lines[i].substring(0, 10).trim())));
        assertTrue(maxX > 0.5, mol);
    }

    @Test
    void smilesToMolfilePutsNoTwoAtomsOnTheSameSpot() throws Exception {
        // aspirin: the ester chain and the carboxyl sit on neighbouring ring atoms
        String[] lines = convert("mol", "-s", "CC(=O)Oc1ccccc1C(O)=O").split("\n");
        for (int i = 4; i < 17; ++i)
            for (int j = i + 1; j < 17; ++j)
                assertTrue(Math.hypot(Double.parseDouble(lines[i].substring(0, 10)) - Double.parseDouble(lines[j].substring(0, 10)),
                                      Double.parseDouble(lines[i].substring(10, 20)) - Double.parseDouble(lines[j].substring(10, 20))) > 0.5,
                           lines[i] + "\n" + lines[j]);
    }

    @Test
    void molfileToSmilesKeepsChargesAndStereo() throws Exception {
        Path mol = file("a.mol", convert("mol", "-s", "C[C@H]([NH3+])C([O-])=O"));
        assertEquals("C[C@H]([NH3+])C([O-])=O", convert("smiles", mol.toString()).trim());
        // F/C=C/F comes back written as F\C=C\F, which describes the same trans double bond.
        assertEquals("F\\C=C\\F", convert("smiles", file("b.mol", convert("mol", "-s", "F/C=C/F")).toString()).trim());
    }

    @Test
    void explicitHydrogensLeaveTheOtherAtomsInPlace() throws Exception {
        String atoms = "    0.8250   -1.0717    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2375   -0.3572    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.8250    0.3572    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.2375    1.0717    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.0000    0.3572    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.0625   -0.3572    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n";
        Path ala = file("ala.mol", "L-alanine\n\n\n  6  5  0  0  0  0  0  0  0  0999 V2000\n" + atoms
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n  3  4  2  0  0  0  0\n"
            + "  3  5  1  0  0  0  0\n  2  6  1  1  0  0  0\nM  END\n");
        String mol = convert("mol:H", ala.toString());
        // Alanine has 7 hydrogens, so mol:H gives 6 + 7 = 13 atoms and 5 + 7 = 12 bonds on the
        // counts line.
        assertTrue(mol.contains(" 13 12  0"), mol);
        // The six heavy-atom lines must follow the counts line unchanged, in the same order and
        // with the same coordinates, before any added hydrogens.
        assertTrue(mol.contains("V2000\n" + atoms), mol);
    }

    @Test
    void cleanOptionEMakesEitherDoubleBonds() throws Exception {
        // The fourth field of a V2000 bond line is the stereo flag. 3 marks an either double bond,
        // which the e suffix gives; with O2 alone the flag stays 0.
        assertTrue(convert("-2:O2e", "mol", "-s", "CC=CC").contains("\n  2  3  2  3  0"));
        assertTrue(convert("-2:O2", "mol", "-s", "CC=CC").contains("\n  2  3  2  0  0"));
    }

    @Test
    void sdfFieldsAreFilteredAndPrinted() throws Exception {
        // Two SD records, CCO with id 7 and CCN with id 3, made by inserting a data field after
        // each M  END.
        String sdf = convert("sdf", "-s", "CCO").replace("M  END\n", "M  END\n> <id>\n7\n\n")
            + convert("sdf", "-s", "CCN").replace("M  END\n", "M  END\n> <id>\n3\n\n");
        Path p = file("f.sdf", sdf);
        // -c keeps only records whose condition holds (7 > 5 but not 3). -T prints a tab-separated
        // table headed #SMILES plus the named fields.
        assertEquals("CCO", convert("smiles", "-c", "id>5", p.toString()).trim());
        assertEquals("#SMILES\tid\nCCO\t7\nCCN\t3", convert("smiles", "-T", "id", p.toString()).trim());
    }

    @Test
    void sdfFilterMatchesFieldNamesAsWritten() throws Exception {
        String sdf = convert("sdf", "-s", "CCO").replace("M  END\n", "M  END\n> <ID>\n7\n\n")
            + convert("sdf", "-s", "CCN").replace("M  END\n", "M  END\n> <ID>\n3\n\n");
        // The field is named ID in upper case, and the condition that matches it spells ID the
        // same way.
        assertEquals("CCO", convert("smiles", "-c", "ID>5", file("u.sdf", sdf).toString()).trim());
    }

    @Test
    void allFieldsOfAGzippedRdfileArePrinted() throws Exception {
        // An RD file for the reaction with one data field appended (YIELD = 40), then gzipped. -T
        // * lists every field found.
        String rdf = convert("rdf", "-s", "CC>>CCO") + "$DTYPE YIELD\n$DATUM 40\n";
        Path gz = dir.resolve("r.rdf.gz");
        convert("gzip:rdf", "-o", gz.toString(), file("r.rdf", rdf).toString());
        assertEquals("#SMILES\tYIELD\nCC>>CCO\t40", convert("smiles", "-T", "*", gz.toString()).trim());
    }

    @Test
    void smilesImportOptionsNameTheFieldsAfterTheSmiles() throws Exception {
        Path smi = file("n.smi", "CCO ethanol 5\nCCN ethylamine 3\n");
        // The {fname,fID} options after the file name name the columns after the SMILES, and -T
        // name:ID prints them in that order.
        assertEquals("#SMILES\tname\tID\nCCO\tethanol\t5\nCCN\tethylamine\t3",
                     convert("smiles", "-T", "name:ID", smi + "{fname,fID}").trim());
    }

    @Test
    void molToMrvToMolAndSmilesToCmlToSmilesKeepStructure() throws Exception {
        Path mol = file("a.mol", convert("mol", "-s", "C[C@H]([NH3+])C([O-])=O"));
        Path mrv = file("a.mrv", convert("mrv", mol.toString()));
        String back = convert("mol", mrv.toString());
        // indexOf of the line break after the first one finds the end of line two, so both texts
        // are compared from there on.
        String orig = Files.readString(mol);
        // the header line holds the date; the rest is kept as it was
        assertEquals(orig.substring(orig.indexOf("\n", orig.indexOf("\n") + 1)),
                     back.substring(back.indexOf("\n", back.indexOf("\n") + 1)));
        Path cml = file("b.cml", convert("cml", "-s", "F/C=C/[C@@H](Cl)c1ccccc1"));
        assertEquals("F\\C=C\\[C@@H](Cl)c1ccccc1", convert("smiles", cml.toString()).trim());
    }

    @Test
    void mrvWithExplicitHydrogensFirstKeepsTheImplicitHcount() throws Exception {
        // With explicit [H] atoms written before their neighbours, the SMILES read back from MRV
        // must match the input exactly.
        Path mrv = file("h.mrv", convert("mrv", "-s", "[H]OC([H])Cl"));
        assertEquals("[H]OC([H])Cl", convert("smiles", mrv.toString()).trim());
    }

    @Test
    void smartsAtomMapsKeepTheElementInAMolfile() throws Exception {
        String mol = convert("mol", "--smarts", "[#6:3][#7:1]");
        // The map number is the tenth field of the V2000 atom line, and the element symbols C and
        // N come from the #6 and #7 queries.
        assertTrue(mol.contains(" C   0  0  0  0  0  0  0  0  0  3  0  0\n"), mol);
        assertTrue(mol.contains(" N   0  0  0  0  0  0  0  0  0  1  0  0\n"), mol);
    }

    @Test
    void smartsValenceQueryIsKept() throws Exception {
        // The atoms come out in a different order, but the v2 valence primitive stays in the O
        // atom's bracket.
        assertEquals("[#6][O;v2]", convert("smarts", "--smarts", "[O;v2]C").trim());
    }

    @Test
    void cxsmilesRgroupLabelIsReadAsRgroupAtom() throws Exception {
        String mol = convert("mol", "-s", "OC[*] |$;;_R12$|");
        // _R12 on the third atom (labels are separated by ;) becomes an R# atom, and the RGP line
        // gives atom 3 and R-group 12.
        assertTrue(mol.contains(" R#  0") && mol.contains("M  RGP  1   3  12\n"), mol);
    }

    @Test
    void gzipAndBase64RoundTrips() throws Exception {
        Path smi = file("in.smi", "CCO\nc1ccccc1\n");
        Path gz = dir.resolve("out.gz");
        // The same input goes out as gzipped SD and as Base64-wrapped gzipped SMILES. Reading
        // either back with only the output format named must give both SMILES.
        convert("gzip:sdf", "-o", gz.toString(), smi.toString());
        assertEquals("CCO\nc1ccccc1", convert("smiles", gz.toString()).trim());
        Path b64 = file("out.b64", convert("base64:gzip:smiles", smi.toString()));
        assertEquals("CCO\nc1ccccc1", convert("smiles", b64.toString()).trim());
    }

    @Test
    void standardInputAndReactions() throws Exception {
        // - as the input name reads the stdin text passed to run; r[1] is the RXN text written to
        // standard output.
        String[] r = run("CC(=O)O.OCC>>CC(=O)OCC.O\n", "rxn", "-");
        assertTrue(r[1].startsWith("$RXN"), r[1]);
        assertEquals("CC(O)=O.CCO>>CCOC(C)=O.O", convert("smiles", file("r.rxn", r[1]).toString()).trim());
    }

    @Test
    void reactionAgentFromSmilesIsPlacedBetweenReactantsAndProducts() throws Exception {
        // blocks: reactant C-C, product C-C-O, agent O
        String[] mols = convert("rxn", "-s", "CC>O>CCO").split("\\$MOL\n");
        double reactantX = Double.parseDouble(mols[1].split("\n")[4].substring(0, 10));
        double productX = Double.parseDouble(mols[2].split("\n")[4].substring(0, 10));
        double agentX = Double.parseDouble(mols[3].split("\n")[4].substring(0, 10));
        assertTrue(reactantX < agentX && agentX < productX, reactantX + " " + agentX + " " + productX);
    }

    @Test
    void atomMapsOfAReactionFileAreWrittenInSmiles() throws Exception {
        Path rxn = file("m.rxn", convert("rxn", "-s", "[CH3:1][OH:2]>>[CH2:1]=[O:2]"));
        assertEquals("[CH3:1][OH:2]>>[CH2:1]=[O:2]", convert("smiles", rxn.toString()).trim());
    }

    @Test
    void rxnKeepsTheInversionRetentionFlags() throws Exception {
        // A two-atom block whose first atom line carries %d in the inversion/retention field after
        // map number 1.
        String mol = "$MOL\n\n  x\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  1  %d  0\n"
            + "    0.8250    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  2  0  0\n  1  2  1  0  0  0  0\nM  END\n";
        Path r = file("r.rxn", "$RXN\n\n  x\n\n  1  1\n" + String.format(mol, 0) + String.format(mol, 2));
        String[] out = convert("rxn", r.toString()).split("\\$MOL\n");
        assertTrue(out[1].contains(" C   0  0  0  0  0  0  0  0  0  1  0  0\n"), out[1]);
        assertTrue(out[2].contains(" C   0  0  0  0  0  0  0  0  0  1  2  0\n"), out[2]);
        // In V3000 the same flag is written as INVRET=2 after the map number.
        assertTrue(convert("rxn:V3", r.toString()).contains("M  V30 1 C 0.0000 0.0000 0.0000 1 INVRET=2\n"));
    }

    @Test
    void badInputStopsWithoutGAndIsSkippedWithG() throws Exception {
        Path bad = file("bad.smi", "CCO\nC1CC\nCCN\n");
        // C1CC opens ring 1 and never closes it.
        String[] r = run(null, "smiles", bad.toString());
        assertNotEquals("0", r[0]);
        assertTrue(r[2].contains("unclosed ring"), r[2]);
        r = run(null, "-g", "smiles", bad.toString());
        assertEquals("0", r[0]);
        // With -g the bad record is skipped but leaves an empty line, so the output is CCO, a
        // blank line, then CCN.
        assertEquals("CCO\n\nCCN", r[1].trim());
    }

    @Test
    void gzipWithoutAFormatWritesMolfiles() throws Exception {
        Path gz = dir.resolve("plain.gz");
        // gzip is given with no inner format, and reading the file back must still give CCO.
        convert("gzip", "-o", gz.toString(), "-s", "CCO");
        assertEquals("CCO", convert("smiles", gz.toString()).trim());
    }

    @Test
    void oneLineAbbreviatedGroupIsRecognized() throws Exception {
        // The same one-line group goes in through -s and through standard input, and each is
        // written back unchanged.
        assertEquals("Ph\tc1ccccc1\t1", convert("abbrevgroup", "-s", "Ph\tc1ccccc1\t1").trim());
        String[] r = run("Ph\tc1ccccc1\t1", "abbrevgroup", "-");
        assertEquals("0", r[0], r[2]);
        assertEquals("Ph\tc1ccccc1\t1", r[1].trim());
    }
}
