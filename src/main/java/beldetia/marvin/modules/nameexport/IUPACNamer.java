/*
 * Public entry point for IUPAC naming: each generateName overload funnels into the four-argument
 * form. That form checks the licence, maps a timeout of -1 to 60 seconds and hands the work to
 * IUPACNamerThread. The licence feature is registered once during class initialisation, and its
 * index is reused for every check. main is a command-line filter that reads one SMILES string per
 * line from standard input and prints a name or an error for each.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class IUPACNamer {

    private static final LicenseManager licenseManager = LicenseManager.get();
    /**
     * Index returned at registration, passed to licenseManager.call before each name is generated.
     */
    private static int licenseIndex = licenseManager.register("IUPACNaming", "LICENSE_KEY_PLACEHOLDER", 0);

    /**
     * Extends the nested Error class below, not java.lang.Error, so handlers of IUPACNamer.Error
     * also receive timeouts; getNameNoThrow therefore turns a timeout into a NO NAME result.
     */
    public static class TimeoutError extends Error {
        public final int timeout;

        TimeoutError(int timeout) {
            super("Timeout after " + timeout + "s while computing name");
            this.timeout = timeout;
        }
    }

    public static class Error extends MolExportException {

        Error(String msg, Throwable t) {
            // The cause's toString is appended to the message after a colon.
            super(msg + ": " + t, t);
        }

        Error(String msg) {
            super(msg);
        }
    }

    /**
     * Computes IUPAC name of specified molecule.
     * Uses 60 second timeout.
     */
    public static String generateName(Molecule mol) throws Error {
        return generateName(mol,"");
    }

    public static String generateName(Molecule mol, String options) throws Error {
        // -1 selects the default timeout, and errors are thrown.
        return generateName(mol, -1, true,options);
    }

    /**
     * Computes IUPAC name of specified molecule.
     *
     * @param timeout      timeout in seconds, 0 for no limit, or -1 for the default of 60
     * @param throwErrors  true to throw on error, false to return a "NO NAME" string instead
     * @throws Error on error
     */
    public static String generateName(Molecule mol, int timeout, boolean throwErrors) throws Error {
        return generateName(mol,timeout,throwErrors,"");
    }

    public static String generateName(Molecule mol, int timeout, boolean throwErrors, String options) throws Error {
        checkLicense(options);
        // Any other value passes through unchanged; 0 makes the helper name the molecule in the
        // calling thread with no limit.
        if (timeout == -1) timeout = 60; // default
        return IUPACNamerThread.generateName(mol, timeout, throwErrors);
    }

    private static void checkLicense(String options) {
        licenseManager.call(licenseIndex);
    }

    public static String generateNameFromSmiles(String s) throws Error {
        Molecule mol = Util.moleculeFromSmiles(s);
        // A SMILES string that yields no molecule is reported as an Error rather than as a null
        // name.
        if (mol == null) throw new Error("Invalid SMILES string");
        return generateName(mol);
    }

    public static void main(String[] args) {
        boolean verbose = false;
        boolean showInputSmiles = false;
        int i = 0;
        // Leading arguments that start with a dash are options; only -smiles is recognised, and
        // others are reported and skipped.
        while (i < args.length && args[i].charAt(0) == '-') {
            String option = args[i];
            if (option.equals("-smiles")) {
                showInputSmiles = true;
                ++i;
            } else {
                System.out.println("Unknown option: " + option);
                ++i;
            }
        }
        if (verbose) System.out.println("IUPAC Preferred Name calculator\n");
        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String input;
        try {
            while ((input = br.readLine()) != null) {
                try {
                    Molecule mol = Util.moleculeFromSmiles(input);
                    if (mol == null) {
                        System.out.println("Invalid SMILES string");
                        continue;
                    }
                    long time = System.currentTimeMillis();
                    // Timeout 0 runs without a limit. With -smiles, naming errors become NO NAME
                    // lines followed by the SMILES instead of exceptions.
                    String name = generateName(mol, 0, !showInputSmiles);
                    if (showInputSmiles) {
                        System.out.println(input + " \"" + name + '"');
                    } else {
                        System.out.println(name);
                    }
                    long gentime = System.currentTimeMillis() - time;
                    if (verbose) System.out.println("Generation time: " + gentime + "ms");
                } catch (Throwable e) {
                    System.out.println("Could not generate name:");
                    e.printStackTrace(System.out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
