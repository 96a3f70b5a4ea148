/*
 * Writes an HTML trace to a file but stays silent until setDebugLevel gives a positive level and
 * init opens the file. All output passes through print, which writes only while willPrint is set
 * and a writer is open. Nesting uses two counters: level counts <UL> lists from incLevel, which
 * close unwinds, and groups counts <DIV> blocks, which endGroup closes down to the depth
 * beginGroup returned.
 */
package beldetia.marvin.modelling.debug;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * HTML trace log of the 3D cleaner. A new printout is silent: it writes only after init() with a
 * debug level above 0, into DEBUG/htmls/trace.html. Levels are nested HTML lists; the T* methods
 * write table rows and cells.
 */
public class debugPrintout {
    public boolean willPrint = false;
    private int debugLevel = 0;
    private int level = 0;
    private int groups = 0;
    private PrintWriter out = null;

    public void setDebugLevel(int l) {
        debugLevel = l;
    }

    public void setLevel(int l) {
        level = l;
    }

    public boolean getWillPrint() {
        return willPrint;
    }

    /** Opens the log file when a debug level is set. */
    public void init() {
        // A second init while the file is open returns at once, so the trace is not truncated.
        if (debugLevel <= 0 || out != null) {
            return;
        }
        try {
            // The path is relative to the working directory; mkdirs creates DEBUG/htmls when it is
            // missing.
            File f = new File("DEBUG" + File.separator + "htmls" + File.separator + "trace.html");
            f.getParentFile().mkdirs();
            out = new PrintWriter(new FileWriter(f));
            out.println("<HTML><BODY>");
            willPrint = true;
        } catch (IOException e) {
            // On failure willPrint stays false, so the run goes on with a silent printout.
            System.err.println("Cannot open trace file: " + e.getMessage());
        }
    }

    public void close() {
        if (out != null) {
            // Emits one </UL> per open level so the file ends with balanced lists.
            while (level > 0) {
                decLevel();
            }
            out.println("</BODY></HTML>");
            out.close();
            out = null;
        }
        willPrint = false;
    }

    /** The log writer, or one that discards its output. */
    public PrintWriter getPrintWriter() {
        // With no open file, each call returns a new writer into a discarded buffer, so callers
        // can write without checking.
        return (out != null) ? out : new PrintWriter(new StringWriter());
    }

    public void print(String s) {
        if (willPrint && out != null) {
            out.print(s);
            // Flushing every write keeps the file up to date with everything printed so far.
            out.flush();
        }
    }

    public void println(String s) {
        print(s + "<BR>\n");
    }

    public void println(String s, boolean bold) {
        println(bold ? "<B>" + s + "</B>" : s);
    }

    public void printB(String s) {
        println("<B>" + s + "</B>");
    }

    public void printBC(String s) {
        print("<CENTER><B>" + s + "</B></CENTER>\n");
    }

    public void printHR() {
        print("<HR>\n");
    }

    public void printVector(int[] v) {
        StringBuilder sb = new StringBuilder();
        // A null array prints as []; {1, 2, 3} prints as [1, 2, 3].
        for (int i = 0; v != null && i < v.length; i++) {
            sb.append(i > 0 ? ", " : "").append(v[i]);
        }
        println("[" + sb + "]");
    }

    public void reportError(String s) {
        println("<FONT COLOR=red><B>ERROR: " + s + "</B></FONT>");
    }

    public void incLevel(String title) {
        print("<LI><B>" + title + "</B><UL>\n");
        level++;
    }

    public void decLevel() {
        // The guard stops extra calls from writing unmatched </UL> tags.
        if (level > 0) {
            level--;
            print("</UL>\n");
        }
    }

    public void decLevel(String note) {
        decLevel();
        println(note);
    }

    /** Starts a group and returns its depth, which endGroup closes down to. */
    public int beginGroup() {
        print("<DIV>\n");
        // Returns the count before this group: the first call returns 0, and endGroup(0) closes
        // every group; with groups nested as 0 and 1, endGroup(1) closes only the inner one.
        return groups++;
    }

    public void endGroup(int g) {
        while (groups > g) {
            groups--;
            print("</DIV>\n");
        }
    }

    public void Tstart() {
        print("<TABLE BORDER=1>");
    }

    public void Trow() {
        print("<TR>");
    }

    public void Tstop() {
        print("</TABLE>\n");
    }

    public void Tprint(String s) {
        print("<TD>" + s + "</TD>");
    }

    public void TprintB(String s) {
        Tprint("<B>" + s + "</B>");
    }

    public void TprintC(String s) {
        Tprint("<CENTER>" + s + "</CENTER>");
    }

    public void TprintBC(String s) {
        Tprint("<CENTER><B>" + s + "</B></CENTER>");
    }

    public void TprintBC(int i) {
        TprintBC("" + i);
    }

    public void TprintBC(int span, String s) {
        print("<TD COLSPAN=" + span + "><CENTER><B>" + s + "</B></CENTER></TD>");
    }

    public static String formatNumber(double d) {
        // The US locale keeps the decimal point a dot whatever the default locale; 1.23456 gives
        // 1.2346.
        return String.format(java.util.Locale.US, "%.4f", d);
    }
}
