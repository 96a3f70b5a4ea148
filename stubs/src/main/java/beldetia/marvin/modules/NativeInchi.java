/*
 * STAND-IN for the native InChI library that Inchi.java extracts from inchi-native-*.jar and
 * loads with System.load (libinchi with its JNI driver Inchi.callInchiC, a command-line style
 * InChI program). That library cannot be had; this class does the same work through the InChI
 * library bundled by JNA-InChI (Maven Central io.github.dan2097:jna-inchi-core).
 */
package beldetia.marvin.modules;

import io.github.dan2097.jnainchi.InchiFlag;
import io.github.dan2097.jnainchi.InchiOutput;
import io.github.dan2097.jnainchi.InchiStatus;
import io.github.dan2097.jnainchi.JnaInchi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The InChI program: <code>inputFile [outputFile [logFile [problemFile]]] [-option ...]</code>.
 * The input is a molfile or SDfile; the output file (default inputFile.txt) gets, for each
 * structure, a "Structure: n" line, the InChI and the AuxInfo (and the InChIKey with -Key). The
 * log file (default inputFile.log) gets the warnings, errors and a summary, the problem file
 * (default inputFile.prb) the structures that failed. Options: -STDIO reads standard input and
 * writes standard output (log to standard error), -Key, and the InChI library options
 * (-SNon, -FixedH, -RecMet, -KET, -15T, -AuxNone, -DoNotAddH, ...).
 */
class NativeInchi {

    /** Checks that the InChI library can be loaded. */
    static void load() throws IOException {
        try {
            JnaInchi.getInchiLibraryVersion();
        } catch (LinkageError e) {
            throw new IOException(e.toString());
        }
    }

    static void callInchiC(String[] args) {
        ArrayList files = new ArrayList();
        ArrayList flags = new ArrayList();
        ArrayList unknown = new ArrayList();
        boolean stdio = false, key = false;
        for (int i = 0; i < args.length; ++i) {
            String a = args[i];
            if (!a.startsWith("-")) {
                files.add(a);
                continue;
            }
            String o = a.substring(1);
            InchiFlag f = InchiExport.flag(o);
            if (o.equalsIgnoreCase("STDIO"))
                stdio = true;
            else if (o.equalsIgnoreCase("Key"))
                key = true;
            else if (f != null)
                flags.add(f);
            else
                unknown.add(a);
        }
        if (!stdio && files.isEmpty()) {
            System.err.println("Usage: inchi inputFile [outputFile [logFile [problemFile]]] [-option ...]");
            System.err.println("Options: -STDIO -Key and the InChI library options (-SNon -FixedH -RecMet -KET -15T -AuxNone ...)");
            return;
        }
        String in = stdio ? null : (String) files.get(0);
        try {
            BufferedReader r = new BufferedReader(stdio ? new InputStreamReader(System.in)
                    : new FileReader(in));
            PrintWriter out = writer(stdio, files, 1, in + ".txt", false);
            PrintWriter log = writer(stdio, files, 2, in + ".log", true);
            PrintWriter prb = stdio ? null : writer(false, files, 3, in + ".prb", false);
            for (int i = 0; i < unknown.size(); ++i)
                log.println("Unrecognized option: " + unknown.get(i));
            int n = 0, errors = 0;
            StringBuffer rec = new StringBuffer();
            String line;
            do {
                line = r.readLine();
                if (line != null && !line.startsWith("$$$$")) {
                    rec.append(line).append('\n');
                    continue;
                }
                if (rec.toString().trim().length() == 0)
                    continue;
                ++n;
                InchiOutput o = JnaInchi.molToInchi(rec.toString(), InchiExport.options(flags));
                if (o.getStatus() == InchiStatus.ERROR) {
                    ++errors;
                    log.println("Error (" + o.getMessage() + ") structure #" + n + ".");
                    if (prb != null)
                        prb.print(rec + "$$$$\n");
                } else {
                    if (o.getStatus() == InchiStatus.WARNING)
                        log.println("Warning (" + o.getMessage() + ") structure #" + n + ".");
                    out.println("Structure: " + n);
                    out.println(o.getInchi());
                    if (o.getAuxInfo() != null && o.getAuxInfo().length() > 0)
                        out.println(o.getAuxInfo());
                    if (key)
                        out.println("InChIKey=" + JnaInchi.inchiToInchiKey(o.getInchi()).getInchiKey());
                }
                rec.setLength(0);
            } while (line != null);
            log.println("Finished processing " + n + " structure" + (n == 1 ? "" : "s") + ": "
                    + errors + " error" + (errors == 1 ? "" : "s"));
            r.close();
            out.flush();
            log.flush();
            if (!stdio) {
                out.close();
                log.close();
                prb.close();
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    /** The file given at position i of the file arguments, or the default name; or standard output/error. */
    private static PrintWriter writer(boolean stdio, ArrayList files, int i, String dflt, boolean err)
            throws IOException {
        if (stdio)
            return new PrintWriter(new OutputStreamWriter(err ? System.err : System.out), true);
        return new PrintWriter(new FileWriter(files.size() > i ? (String) files.get(i) : dflt));
    }
}
