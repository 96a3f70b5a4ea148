/*
 * Puts a molecule on the panel's clipboard as a file reference instead of as structure text. On a
 * "copy" callback the molecule is cloned, written in "mrv" format to a temporary file, and a new
 * instance holding that file's path is set as the clipboard contents. That instance then answers
 * clipboard requests through the Transferable methods. The static block runs first and fills the
 * shared flavor and format arrays that those methods search.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class OleCopy implements Transferable, CallbackIface {
    /**
     * Parallel arrays: the flavor at index i is served under the format name at the same index, so
     * both must keep the same length and order.
     */
    private static DataFlavor outFlavors[] = new DataFlavor[1];
    private static String outFormats[] = new String[1];
    private int debug = 0;
    private MolPanel mpan;
    private String filename = null;

    // Maps the native clipboard format to the flavor via reflection on SystemFlavorMap.
    private static boolean registerFlavor(String winFormat,
                                          DataFlavor df) {
        if (winFormat == null) {
            return false;
        }
        try {
            // Everything is looked up by reflection and any Throwable yields false, so a failed
            // registration is silent and the flavor is still offered without its native name.
            Class jfc = Class.forName("java.awt.datatransfer.SystemFlavorMap");
            Method gdfm = jfc.getMethod("getDefaultFlavorMap", (Class[]) null);
            Object fm = gdfm.invoke(null, (Object[]) null);
            // The two Class fields start null and are filled on the first call, then reused.
            Method sm = jfc.getMethod("addUnencodedNativeForFlavor",
                                      dataFlavorClass == null ?
                                      (dataFlavorClass = loadClass("java.awt.datatransfer.DataFlavor")) :
                                      dataFlavorClass,
                                      stringClass == null ?
                                      (stringClass = loadClass("java.lang.String")) :
                                      stringClass);
            sm.invoke(fm, new Object[]{df, winFormat});
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    static {
        // Offers a single flavor, a text/uri-list stream, and maps it to the native "FileName"
        // format.
        DataFlavor fNameFlavor = new DataFlavor("text/uri-list; class=java.io.InputStream", "text/uri-list");
        registerFlavor("FileName", fNameFlavor);
        outFlavors[0] = fNameFlavor;
        outFormats[0] = "filename";
    }

    public OleCopy() {
        filename = null;
        debug = 0;
    }

    /**
     * Holds the path of the temporary file that getTransferData hands out.
     */
    public OleCopy(String s, int dbg) {
        filename = s;
        debug = dbg;
    }

    public Object getTransferData(DataFlavor df)
            throws UnsupportedFlavorException, IOException {
        if (debug > 0) {
            System.err.println("try to COPY FLAVOR: " + df);
        }
        String frmt = findOutFormat(df);
        if (frmt == null) {
            throw new UnsupportedFlavorException(df);
        }
        // An instance made with the no-arg constructor has no path and falls through to return
        // null.
        if (frmt.equals("filename") && filename != null) {
            if (debug > 0) {
                System.err.println("COPY CONTENT:" + filename);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            buf.write(filename.getBytes());
            // Ends the path bytes with a single zero byte, so the receiver gets a zero-terminated
            // string.
            buf.write(0);
            buf.close();
            return (new ByteArrayInputStream(buf.toByteArray()));
        }
        return null;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return outFlavors;
    }

    /**
     * Linear search by equals over outFlavors; null means the flavor is unsupported.
     */
    private String findOutFormat(DataFlavor df) {
        for (int i = 0; i < outFlavors.length; i++) {
            if (outFlavors[i].equals(df)) {
                return (outFormats[i]);
            }
        }
        return (null);
    }

    public boolean isDataFlavorSupported(DataFlavor df) {
        return findOutFormat(df) != null;
    }

    /**
     * o must be an Object[] holding the molecule, an Integer debug level and the MolPanel, in that
     * order. The panel is read before the event name is checked, so even a non-"copy" event needs
     * op[2] on the first call.
     */
    public Object callback(String e, Object o) {
        Object op[] = (Object[]) o;
        if (mpan == null) {
            mpan = (MolPanel) op[2];
        }
        java.awt.datatransfer.Clipboard oleCopy;
        oleCopy = mpan.getMClipboard();
        if (e.equals("copy")) {
            Molecule m;
            File tempFile;
            String tempPath;
            String mstruc;
            FileOutputStream out = null;
            m = (Molecule) op[0];
            // Works on a clone, so later edits to the panel's molecule do not change what gets
            // written.
            m = (Molecule) m.clone();
            debug = ((Integer) op[1]).intValue();
            mpan = (MolPanel) op[2];
            try {
                mstruc = m.toFormat("mrv");
            } catch (SecurityException ex) {
                System.err.println("MrvExport module cannot be loaded, Java bug 4274061 workaround skipped");
                return null;
            } catch (Throwable ex) {
                Object xarg[] = new Object[2];
                xarg[0] = ex;
                xarg[1] = "Cannot convert molecule to mrv\n,Java bug 4274061 workaround skipped";
                mpan.callback("error", xarg);
                return null;
            }
            try {
                tempFile = File.createTempFile("MarvinOleCopy", ".mvx");
                // The file must outlive this method because only its path goes onto the clipboard;
                // it is removed when the JVM exits.
                tempFile.deleteOnExit();
                tempPath = tempFile.getAbsolutePath();
                out = new FileOutputStream(tempFile);
                if (debug > 0) {
                    System.err.println("Write molecule string into " + tempPath);
                }
                out.write(mstruc.getBytes());
                out.flush();
                out.close();
            } catch (IOException ex) {
                System.err.println("I/O exception at writing temporary file");
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                return null;
            }
            // The panel is passed as the clipboard owner.
            oleCopy.setContents(new OleCopy(tempPath, debug), mpan);
        }
        return null;
    }

    /**
     * Turns a missing class into an Error; inside registerFlavor it is caught and gives false.
     */
    static Class loadClass(String className) {
        Class c;
        try {
            c = Class.forName(className);
            return (c);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static Class dataFlavorClass;
    static Class stringClass;

}
