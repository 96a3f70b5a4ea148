/*
 * Drives the calculator's main in-process through run, which swaps System.out and System.err for
 * in-memory streams and hands both back as text. The tests then check the tab-separated tables,
 * SDF output, help text and stderr messages it prints. Other tests call the charge and
 * surface-area classes directly on a molecule read from SMILES and check results that need no
 * command line. run replaces the JVM-wide streams, so two runs at the same time would mix their
 * output.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.calculations.Charge;
import beldetia.calculations.MolSurfaceArea;
import beldetia.formats.MolFormatException;
import beldetia.marvin.modules.SmilesImport;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The calculator command line through its main, as the cxcalc command starts it.
 */
class CalculatorTest {

    /** Runs main; returns {stdout, stderr}. */
    static String[] run(String... args) throws Exception {
        // The real streams are saved first so the finally block can put them back even when main
        // throws; otherwise every later test would print into a discarded buffer.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        // Autoflush pushes each println into the byte buffer at once, so the captured text is
        // complete when main returns.
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            Calculator.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Index 0 is stdout and index 1 is stderr; a stream main never wrote to comes back as an
        // empty string.
        return new String[] {o.toString(), e.toString()};
    }

    @Test
    void elementalAnalysisOfTwoMolecules() throws Exception {
        String[] lines = run("elemanal", "CCO", "c1ccccc1O")[0].split("\n");
        assertTrue(lines[1].startsWith("1\t46.069\t46.04186\tC2H6O"), lines[1]);
        assertTrue(lines[2].startsWith("2\t94.111\t94.04186\tC6H6O"), lines[2]);
    }

    @Test
    void polarSurfaceAreaOfTwoMolecules() throws Exception {
        String out = run("tpsa", "CCO", "CC(=O)O")[0];
        assertEquals("id\tPolar surface area\n1\t20.23\n2\t37.3", out.trim());
    }

    @Test
    void licensedPluginIsRefusedAndTheRunGoesOn() throws Exception {
        // tpsa is named after the input SMILES. The expected table still has both columns, with an
        // empty logP cell, so the refused plugin leaves a blank instead of stopping the run.
        String[] r = run("-g", "logp", "CCO", "tpsa");
        assertTrue(r[1].contains("No valid license key has been found for beldetia.marvin.calculations.logPPlugin"), r[1]);
        assertEquals("id\tlogP\tPolar surface area\n1\t\t20.23", r[0].trim());
    }

    @Test
    void sdfOutputCarriesTheResultTag() throws Exception {
        // With -S the value appears under a TPSA data tag, and the record must end with the SDF
        // record separator.
        String out = run("-S", "tpsa", "CCO")[0];
        assertTrue(out.contains(">  <TPSA>\n20.23"), out);
        assertTrue(out.trim().endsWith("$$$$"), out);
    }

    @Test
    void helpOfAPluginWhoseTextHoldsTheBarListsItsOptions() throws Exception {
        String out = run("charge", "-h")[0];
        assertTrue(out.contains("Calculator plugin: charge."), out);
        assertTrue(out.contains("  -i, --implh <true|false>      implicit H charge too (default: false)\n"), out);
        assertTrue(out.contains("Example:\n  cxcalc charge -t sigma,pi \"CC(=O)O\""), out);
    }

    @Test
    void resonanceListsTheFormsWhileTautomersAreRefused() throws Exception {
        assertEquals("id\tStructures\n1\tCC([CH2-])=O.CC([O-])=C", run("resonance", "CC([O-])=C")[0].trim());
        // -t count replaces the list of forms with their number, here three for the phenolate.
        assertEquals("id\tCount\n1\t3", run("resonance", "-t", "count", "[O-]c1ccccc1")[0].trim());
        String[] r = run("tautomers", "CC(=O)CC(C)=O");
        assertTrue(r[1].contains("No valid license key has been found for beldetia.marvin.calculations.TautomerizationPlugin"), r[1]);
    }

    @Test
    void resonanceStructuresAreExportedInTheFormatGiven() throws Exception {
        assertEquals("CC([CH2-])=O\nCC([O-])=C", run("resonance", "-f", "smiles", "CC([O-])=C")[0].trim());
    }

    @Test
    void unknownCalculationIsRefused() throws Exception {
        // For an unknown name nothing reaches stdout; the message goes to stderr.
        String[] r = run("foo", "CCO");
        assertEquals("", r[0]);
        assertTrue(r[1].startsWith("Calculation name is not found."), r[1]);
    }

    @Test
    void partialChargesSumToTheTotalCharge() throws Exception {
        // The formal totals are -1, +1 and 0 (the nitro group's + and - cancel), so the sum is
        // checked against nonzero and zero totals alike.
        for (String smi : new String[] {"CC(=O)[O-]", "C[N+](C)(C)C", "c1ccccc1[N+](=O)[O-]"}) {
            Molecule m = new Molecule();
            new SmilesImport().readMol(smi, m);
            Charge c = new Charge();
            c.setMolecule(m);
            // calcCharges must run before getAccumulatedCharge is read for any atom.
            c.calcCharges();
            double sum = 0;
            int total = 0;
            for (int i = 0; i < m.getAtomCount(); ++i) {
                sum += c.getAccumulatedCharge(i);
                total += m.getAtom(i).getCharge();
            }
            // The 1e-6 tolerance absorbs floating-point drift from adding one partial charge per
            // atom.
            assertEquals(total, sum, 1e-6, smi);
        }
    }

    /** Each surface area stays readable after the other one is computed on the same instance. */
    @Test
    void bothSurfaceAreasAreKeptAfterTheOtherIsComputed() throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol("CCO", m);
        MolSurfaceArea msa = new MolSurfaceArea();
        msa.setMolecule(m);
        // Each calc is read right after it runs; the later calc of the other kind must not
        // overwrite the stored value, as the two assertEquals below check.
        msa.calcSASA();
        double sasa = msa.getSASA();
        msa.calcVDWSA();
        double vdwsa = msa.getVDWSA();
        assertTrue(sasa > vdwsa && vdwsa > 0, sasa + " " + vdwsa);
        assertEquals(sasa, msa.getSASA(), 1e-9);
        msa.calcSASA();
        assertEquals(vdwsa, msa.getVDWSA(), 1e-9);
    }

    /** Rows written to the output file before a failing input are kept in it. */
    @Test
    void outputFileKeepsTheRowsBeforeAFailingInput(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("out.txt");
        try {
            // The second SMILES opens ring 1 and never closes it, so reading it throws after the
            // first row has been written.
            run("-o", out.toString(), "tpsa", "CCO", "C1CC");
            // AssertionError is not a MolFormatException, so it escapes the catch and fails the
            // test if main returns normally.
            throw new AssertionError("the unclosed ring is not refused");
        } catch (MolFormatException e) {
        }
        // Only the header and the CCO row are expected, so the file must hold what was written
        // before the failure.
        assertEquals("id\tPolar surface area\n1\t20.23", Files.readString(out).trim());
    }

    /** A value whose decimal form ends in 5 is rounded up: 12.03 + 26.02 = 38.05 gives 38.1. */
    @Test
    void precisionRoundsHalfUp() throws Exception {
        // -p 1 asks for one decimal place.
        assertEquals("id\tPolar surface area\n1\t38.1", run("tpsa", "-p", "1", "CNCCN")[0].trim());
    }

    /** The aromatic system charge after the major resonance charges belongs to the input. */
    @Test
    void aromaticSystemChargeAfterMajorResonanceCharges() throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol("[O-]c1ccccc1", m);
        Charge c = new Charge();
        c.setMolecule(m);
        // Only calcMajorResonanceCharge runs before the read, and the test expects a number from
        // getAromaticSystemCharge, not NaN.
        c.calcMajorResonanceCharge();
        assertFalse(Double.isNaN(c.getAromaticSystemCharge(1, 0)));
    }
}
