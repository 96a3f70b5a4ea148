package beldetia.marvin.modules.nameexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.modules.nameimport.MoleculeConverter;
import beldetia.marvin.modules.nameimport.SmiBond;
import beldetia.marvin.modules.nameimport.SmiGraph;
import beldetia.marvin.modules.nameimport.SmiNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The name generator's command line: SMILES lines on standard input. No licence key exists, so
 * every name ends in the licence refusal.
 */
class IUPACNamerTest {

    /** Runs main with the given input; returns stdout and stderr together. */
    static String run(String input, String... args) {
        PrintStream out = System.out, err = System.err;
        InputStream in = System.in;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(o, true);
        System.setOut(p);
        System.setErr(p);
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            IUPACNamer.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
            System.setIn(in);
        }
        return o.toString();
    }

    @Test
    void namesAreRefusedWithoutLicence() {
        String s = run("CCO\n");
        assertTrue(s.contains("No valid license key has been found for IUPACNaming"), s);
        s = run("c1ccccc1\n", "-smiles");
        assertTrue(s.contains("No valid license key has been found for IUPACNaming"), s);
    }

    @Test
    void invalidSmilesIsReported() {
        String s = run("C1CC(\n");
        assertTrue(s.contains("Invalid SMILES string"), s);
    }

    @Test
    void unknownOptionIsReported() {
        String s = run("C\n", "-foo");
        assertTrue(s.contains("Unknown option: -foo"), s);
    }

    /** Name import (not licensed): a bridge count that does not fit the chain gives no molecule. */
    @Test
    void nameImportRejectsWrongBridgedRingSize() throws Exception {
        assertEquals(0, MoleculeConverter.convert("dicyclo[2.2.1]octane").getAtomCount());
        assertEquals(7, MoleculeConverter.convert("dicyclo[2.2.1]heptane").getAtomCount());
    }

    /** A misspelt name leaves no locant behind for the next name. */
    @Test
    void nameImportAfterMisspeltName() throws Exception {
        assertEquals(0, MoleculeConverter.convert("etan-1-ol").getAtomCount());
        assertEquals("CC(C)Cl", MoleculeConverter.convert("2-chloropropane").toFormat("smiles"));
    }

    /** A copied part of a name, as a multiplier copies it, keeps its double bond. */
    @Test
    void nameImportGraphCopyKeepsBondOrder() {
        SmiGraph g = new SmiGraph();
        SmiNode a = new SmiNode("C"), b = new SmiNode("C");
        g.addNode(a);
        g.addNode(b);
        g.addEdge(new SmiBond(a, b, 1, 1, 2));
        assertEquals(2, g.cloneGraph().getEdge(0).getMul());
    }
}
