/*
 * Runs the licence command's main in-process with standard output and error swapped for byte
 * buffers, then checks the printed text. Help must appear for -h, for no arguments and for a lone
 * option. Listing all groups must print nothing, and an unknown group name or a key setting must
 * print an error.
 */
package beldetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * The licence command line, through its main, as the license command starts it.
 */
class LicenseHandlerTest {

    /** Runs main and returns {stdout, stderr}. */
    static String[] run(String... args) throws Exception {
        // The real streams are kept so the finally block can put them back even when main throws.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            LicenseHandler.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {o.toString(), e.toString()};
    }

    @Test
    void helpIsPrintedForHelpOptionNoArgumentsAndLoneOption() throws Exception {
        // A lone -r has no group name after it, so it must print the same help as -h and as no
        // arguments.
        for (String[] args : new String[][] {{"-h"}, {}, {"-r"}}) {
            String out = run(args)[0];
            assertTrue(out.contains("Usage:"), out);
            assertTrue(out.contains("-r, --remove <key group name>"), out);
        }
    }

    @Test
    void listShowsNoGroupWithoutLicenceResources() throws Exception {
        String[] r = run("-l", "all");
        assertEquals("", r[0]);
        assertEquals("", r[1]);
    }

    @Test
    void removingUnknownGroupIsRefused() throws Exception {
        String err = run("-r", "Foo")[1];
        assertTrue(err.contains("Incorrect license group name specified."), err);
    }

    @Test
    void settingKeyIsRefused() throws Exception {
        String err = run("SomeKey", "abc")[1];
        assertTrue(err.contains("Incorrect license key name / value specified."), err);
    }
}
