/*
 * Carries a molecule between the application and the system clipboard in several chemical, text
 * and image formats. A static initializer registers each format once as a DataFlavor paired with a
 * short format name, in parallel input and output tables. Registration order decides which format
 * a paste tries first. Copying goes through callback("copy"): the molecule is turned into a
 * string, wrapped in a new instance and placed on the panel's clipboard. The clipboard later asks
 * that instance for data, and getTransferData renders the molecule in the format of the requested
 * flavor. Pasting goes through moleculeFromTransferable, which tries each input flavor in turn,
 * turns the data into an InputStream and runs it through an importer.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.ExportGraphics;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.PDBReader;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * <code>StringSelection</code> ancestor class for Molecule
 */
public class MolSelection extends StringSelection implements CallbackIface, Transferable, Serializable, CopyOptConstants {

    /**
     * Fixed serialization identifier, so serialized instances match as long as this value stays
     * unchanged.
     */
    static final long serialVersionUID = 5956230457792895658L;

    /**
     * Input flavors in paste-priority order; the entry at index i belongs to the format name at
     * inFormats[i], and addInType keeps both arrays the same length.
     */
    private static DataFlavor[] inFlavors = new DataFlavor[0];
    /**
     * Short format names paired by index with inFlavors, such as "mrv", "mol" or "smiles"; the
     * name picks the conversion used when pasting.
     */
    private static String[] inFormats = new String[0];

    /**
     * Output flavors paired by index with outFormats; each instance gates them through
     * outFormatsEnabled.
     */
    private static DataFlavor[] outFlavors = new DataFlavor[0];
    /**
     * Format names for outFlavors; getTransferData branches on these names to pick the rendering.
     */
    private static String[] outFormats = new String[0];
    /**
     * Paste helper module, loaded lazily by getSel2 and then shared by all callers.
     */
    private static MarvinModule molSelection2 = null;
    private static String mdClsid = null;

    /**
     * Molecule served to the clipboard; when null, getTransferData falls back to the plain
     * StringSelection behaviour.
     */
    private Molecule theMolecule;
    /**
     * True only for instances built by the private constructor, whose StringSelection string
     * already holds the converted molecule text.
     */
    private boolean hasString;
    /**
     * Per-instance enabled flags, index-aligned with outFormats and rebuilt from a copy-option
     * string by initOutFormatsEnabled.
     */
    private boolean[] outFormatsEnabled = null;
    /**
     * Painter whose transform, scale and rendering settings are reused when image or graphics
     * output is made.
     */
    private MolPainter painter;
    /**
     * Values above zero turn on the "datatransfer:" diagnostic lines written to standard error.
     */
    private int debug;
    /**
     * Panel that supplies the clipboard, copy options and output format, and receives error
     * callbacks.
     */
    private MolPanel molPanel;

    // cached Class objects for the reflective lookups
    static Class stringClass;
    /**
     * These Class fields start as null and are filled on first use through classForName, so each
     * lookup runs at most once per field.
     */
    static Class dataFlavorClass;
    static Class stringArrayClass;
    static Class dataFlavorArrayClass;
    static Class molSelectionClass;

    static {

        String ver = System.getProperty("java.version");

        // Fills the static flavor tables once, when the class loads, so every constructor's
        // initOutFormatsEnabled sees the complete outFormats array.
        createDefaultTypes();
    }


    /**
     * Builds the flavor tables. Calling addInType or addOutType for a pair makes it pasteable or
     * copyable, and the call order is the order a paste tries formats in: mrv, mol, rxn,
     * PlainText, String, then smiles.
     */
    private static void createDefaultTypes() {
        DataFlavor   df;
        String       ft; //format type
        boolean      r;

        df = new DataFlavor("chemical/x-beldetia-marvinfile", "Marvin Document"); //the new saving format
        ft = "mrv";
        addInType(df, ft);
        addOutType(df, ft);

        // The molfile flavor may be replaced by a platform-specific flavor and is linked to a
        // native clipboard name inside registerMdlFlavor.
        df = registerMdlFlavor();
        ft = "mol";
        addInType(df, ft);
        addOutType(df, ft);

        df = registerRxnFlavor();
        ft = "rxn";
        addInType(df, ft);
        addOutType(df, ft);

        // Image formats are copy-only; they are never added to the input tables, so paste never
        // tries them.
        if (Environment.IMAGECOPY_ENABLED) {
            if (Environment.MSWINDOWS) {
                // The assignment inside the argument list sets df before registerFlavor runs, so
                // addOutType below receives the same emf flavor.
                r = registerFlavor("ENHMETAFILE",
                        df = new DataFlavor("image/emf", "Enhanced Meta File"));
                ft = "emf";
                // EMF is offered only if the native "ENHMETAFILE" mapping was registered, so the
                // flavor is never listed when that mapping failed.
                if (r) {
                    addOutType(df, ft);
                }
            }
            addOutType(
                    df = new DataFlavor("image/x-java-image; class=java.awt.Image",
                    "Image"), //for image copy
                    ft = "image");
        }

        // Text arrives as an InputStream in the "unicode" charset; getTransferData encodes its
        // PlainText output with the same charset name.
        addInType(
                df = new DataFlavor("text/plain; charset=unicode; class=java.io.InputStream",
                "Plain Text"),
                ft = "PlainText");
        addOutType(df, ft);

        // The standard string flavor comes after the molecule formats, so plain text is used only
        // when no richer flavor gave data.
        addInType(
                df = DataFlavor.stringFlavor,
                ft = "String");
        addOutType(df, ft);

        df = new DataFlavor("chemical/x-daylight-smiles", "SMILES");
        ft = "smiles";
        addInType(df, ft);
        addOutType(df, ft);
    }


    /**
     * Makes the molfile flavor and maps it to a per-platform native clipboard name in both
     * directions. All platform and map calls go through reflection, so a missing class or method
     * ends up as a caught Throwable. In that case the flavor built so far is returned
     * unregistered.
     */
    private static DataFlavor registerMdlFlavor() {
        DataFlavor result = new DataFlavor("chemical/x-mdl-molfile", "MDL Molfile");
        String nativeString = "MDL_MOL"; // unix

        if (Environment.MSWINDOWS) {
            nativeString = "MDLCT";
        }
        else if (Environment.MACOS) {
            nativeString = "swsC";
        }
        try {
            java.lang.reflect.Method m;
            java.lang.reflect.Constructor c;
            // On macOS the flavor becomes an OS-type flavor built reflectively, so the clipboard
            // entry carries the "swsC" type code.
            if (Environment.MACOS) {
                c = Class.forName("com.apple.mrj.MRJOSType").getConstructor(
                new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass});
                Object mrjOSType = c.newInstance(new Object[]{"swsC"});
                c = Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor").getConstructor(
                new Class[]{Class.forName("com.apple.mrj.MRJOSType"),
                        stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass});
                result = (DataFlavor)
                        c.newInstance(new Object[]{mrjOSType, "swsC"});
            }

            Class clsSystemFlavorMap = Class.forName("java.awt.datatransfer.SystemFlavorMap");
            m = clsSystemFlavorMap.getMethod("getDefaultFlavorMap", (Class[]) null);
            Object oFlavorMap = m.invoke(null, (Object[]) null);
            m = clsSystemFlavorMap.getMethod("setNativesForFlavor",
                    new Class[]{dataFlavorClass == null ? (dataFlavorClass = classForName("java.awt.datatransfer.DataFlavor")) : dataFlavorClass,
                            stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass});
            Method mm = clsSystemFlavorMap.getMethod("setFlavorsForNative", new Class[]
                    {stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, dataFlavorArrayClass == null
                    ? (dataFlavorArrayClass = classForName("[Ljava.awt.datatransfer.DataFlavor;")) : dataFlavorArrayClass});
            // setNativesForFlavor maps this flavor to the native name, and setFlavorsForNative
            // maps the native name back to this flavor only.
            m.invoke(oFlavorMap, new Object[]{result, new String[]{nativeString}});
            mm.invoke(oFlavorMap, new Object[]{nativeString, new DataFlavor[]{result}});
        }
        catch (Throwable t) {}
        // Failures anywhere above are swallowed, so callers always get a flavor; it may have no
        // native mapping.
        return result;
    }


    /**
     * Same steps as registerMdlFlavor for reaction files. On Windows and macOS the native name is
     * the same as the molfile one. Because this runs second, setFlavorsForNative leaves that
     * native name mapped back to the rxn flavor.
     */
    private static DataFlavor registerRxnFlavor() {
        DataFlavor result = new DataFlavor("chemical/x-mdl-rxn", "RXN Molfile");
        String nativeString = "MDL_RXN";

        if (Environment.MSWINDOWS) {
            nativeString = "MDLCT";
        }
        else if (Environment.MACOS) {
            nativeString = "swsC";
        }
        try {
            java.lang.reflect.Method m;
            java.lang.reflect.Constructor c;
            if (Environment.MACOS) {
                c = Class.forName("com.apple.mrj.MRJOSType").getConstructor(
                new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass});
                Object mrjOSType = c.newInstance(new Object[]{"swsC"});
                c = Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor").getConstructor(
                new Class[]{Class.forName("com.apple.mrj.MRJOSType"),
                        stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass});
                result = (DataFlavor)
                        c.newInstance(new Object[]{mrjOSType, "swsC"});
            }

            Class clsSystemFlavorMap = Class.forName("java.awt.datatransfer.SystemFlavorMap");
            m = clsSystemFlavorMap.getMethod("getDefaultFlavorMap", (Class[]) null);
            Object oFlavorMap = m.invoke(null, (Object[]) null);
            m = clsSystemFlavorMap.getMethod("setNativesForFlavor",
                    new Class[]{dataFlavorClass == null ? (dataFlavorClass = classForName("java.awt.datatransfer.DataFlavor")) : dataFlavorClass,
                            stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;")) : stringArrayClass});
            Method mm = clsSystemFlavorMap.getMethod("setFlavorsForNative", new Class[]
                    {stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, dataFlavorArrayClass == null
                    ? (dataFlavorArrayClass = classForName("[Ljava.awt.datatransfer.DataFlavor;")) : dataFlavorArrayClass});
            m.invoke(oFlavorMap, new Object[]{result, new String[]{nativeString}});
            mm.invoke(oFlavorMap, new Object[]{nativeString, new DataFlavor[]{result}});
        }
        catch (Throwable t) {}
        return result;
    }


    /**
     * Appends one pair to the input tables by copying both arrays into arrays one longer, keeping
     * index pairing. A null flavor adds nothing and returns false. For example, with two entries s
     * is 2, and the new pair lands at index 2.
     */
    private static boolean addInType(DataFlavor flavor, String format) {
        if (flavor != null) {
            String[] formats;
            int s;

            s = inFormats.length;
            formats = new String[s + 1];
            if (s != 0) {
                System.arraycopy(inFormats, 0, formats, 0, s);
            }
            formats[s] = format;
            inFormats = formats;

            DataFlavor[] flavors = new DataFlavor[s + 1];
            if (s != 0) {
                System.arraycopy(inFlavors, 0, flavors, 0, s);
            }
            flavors[s] = flavor;
            inFlavors = flavors;
            return true;
        }
        return false;
    }


    /**
     * Output twin of addInType: grows outFormats and outFlavors by one in step. It returns false
     * and changes nothing for a null flavor.
     */
    private static boolean addOutType(DataFlavor flavor, String format) {
        if (flavor != null) {
            String[] formats;
            int s;

            s = outFormats.length;
            formats = new String[s + 1];
            System.arraycopy(outFormats, 0, formats, 0, s);
            formats[s] = format;
            outFormats = formats;

            DataFlavor[] flavors = new DataFlavor[s + 1];
            System.arraycopy(outFlavors, 0, flavors, 0, s);
            flavors[s] = flavor;
            outFlavors = flavors;
            return true;
        }
        return false;
    }


    /**
     * Adds an extra native name for the flavor in the default SystemFlavorMap through reflection.
     * It returns true only if the reflective call completed, which createDefaultTypes uses to
     * decide whether EMF is offered.
     */
    private static boolean registerFlavor(String nativeString, DataFlavor flavor) {
        if (nativeString == null) {
            return false;
        }
        try {
            Class ssm = Class.forName("java.awt.datatransfer.SystemFlavorMap");
            Method m = ssm.getMethod("getDefaultFlavorMap", (Class[]) null);
            Object oFlavorMap = m.invoke(null, (Object[]) null);
            m =
                    ssm.getMethod("addUnencodedNativeForFlavor",
                    new Class[]{dataFlavorClass == null ? (dataFlavorClass = classForName("java.awt.datatransfer.DataFlavor")) : dataFlavorClass,
                            stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass});
            m.invoke(oFlavorMap, new Object[]{flavor, nativeString});
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }


    /**
     * no file data flavor
     */
    public MolSelection() {
        // An empty StringSelection string means that, with no molecule, the superclass serves an
        // empty string.
        super("");
        // Passing null stores no molecule, so getTransferData uses the superclass path until
        // "init" or "copy" sets one.
        setMol((Molecule) null);
        hasString = false;

        // Enabled output formats start from the default copy options and are rebuilt from the
        // panel's options on each callback after "init".
        initOutFormatsEnabled(UserSettings.getDefaultCopyOpts());
    }


    /**
     * when no file data flavor given, file will not be clipped to clipboard
     */
    public MolSelection(Molecule mol) throws SecurityException {
        super("");
        // setMol stores the molecule that cloneMainMolecule or cloneMolecule returns, not the
        // caller's object as given.
        setMol(mol);
        hasString = false;

        initOutFormatsEnabled(UserSettings.getDefaultCopyOpts());
    }


    /**
     * <code>molfile</code>  will be molfile string flavor  if it not null,
     * none otherwise
     */
    private MolSelection(Molecule mol, String molfile,
                         MolPainter painter, String copyOpt) throws SecurityException {
        // The converted molecule text becomes the StringSelection string, which getTransferData
        // returns for the String and PlainText formats.
        super(molfile);
        // Unlike the public constructors, the molecule is stored as passed, without going through
        // setMol.
        theMolecule = mol;
        hasString = true;
        this.painter = painter;

        initOutFormatsEnabled(copyOpt);
    }


    /**
     * Handles the "init", "copy", "paste" and "pasteString" actions.
     */
    public Object callback(String action, Object args) {

        // Each action expects an Object array: "init" and "copy" read a molecule or string at 0, a
        // debug Integer at 1, the panel at 2 and the painter at 3, while "paste" reads debug at 0
        // and the panel at 1.
        Object[] arg = (Object[]) args;

        // "init" only stores state and returns null; it never reads copy options or touches the
        // clipboard.
        if (action.equals("init")) {
            if (arg[0] instanceof Molecule) {
                setMol((Molecule) arg[0]);
            }
            else if (arg[0] instanceof String) {
            }
            debug = ((Integer) arg[1]).intValue();
            molPanel = (MolPanel) arg[2];
            painter = (MolPainter) arg[3];
            return null;
        }

        // Without a prior "init", the panel is taken from the argument array: index 2 for "copy",
        // index 1 for "paste" and "pasteString".
        if (molPanel == null) {
            molPanel = action.equals("copy") ? (MolPanel) arg[2] : (MolPanel) arg[1];
        }
        // Copy options are read again on every action, so the flavors offered follow the panel's
        // current settings rather than those seen at construction.
        String copyOpt = molPanel.getUserSettings().getCopyOpts();
        initOutFormatsEnabled(copyOpt);
        Clipboard clip = molPanel.getMClipboard();
        if (action.equals("copy")) {
            String molfile = null;

            if (arg[0] instanceof Molecule) {
                setMol((Molecule) arg[0]);
            }
            else if (arg[0] instanceof String) {
                molfile = (String) arg[0];
            }
            debug = ((Integer) arg[1]).intValue();
            molPanel = (MolPanel) arg[2];
            painter = (MolPainter) arg[3];
            String preferredFormat = (String) arg[4];

            MolSelection s = this;
            // The panel's format picks the text written; null or "DEFAULT" starts an automatic
            // choice that prefers SMILES and falls back to mrv.
            String fmt = molPanel.getFormat();
            try {
                Molecule mol = theMolecule;
                if (molfile == null) {
                    if (fmt == null || fmt.equals("DEFAULT")) {
                        MDocument doc = mol.getDocument();
                        //molecule or reaction
                        if (doc == null || doc.getObjectCount() < 2) {
                            try {
                                String[] smiles_fmt = MolPanel.trySmilingFormats(mol);
                                if (smiles_fmt != null) {
                                    molfile = smiles_fmt[0];
                                    fmt = smiles_fmt[1];
                                }
                            }
                            catch (Throwable t) {
                                molfile = null;
                            }
                        }
                        // If SMILES failed or yielded nothing, mrv is used; mrv is also the
                        // fallback for the explicit-format branch below.
                        if (molfile == null) { //last hope
                            fmt = "mrv";
                            molfile = mol.toFormat(fmt);
                        }
                    }
                    else {
                        try {
                            molfile = mol.toFormat(fmt);
                        }
                        catch (Throwable t) {
                            // When an explicit SMILES variant fails to convert, the other SMILES
                            // variants are tried before falling back to mrv.
                            if (fmt.startsWith("smiles")) {
                                String[] smiles_fmt = MolPanel.trySmilingFormats(mol);
                                if (smiles_fmt != null) {
                                    molfile = smiles_fmt[0];
                                    fmt = smiles_fmt[1];
                                }
                            }
                            if (molfile == null) {
                                fmt = "mrv";
                                molfile = mol.toFormat(fmt);
                            }
                        }
                    }
                }
                // The clipboard gets a new instance holding both the molecule and its text; this
                // instance keeps its own state.
                s = new MolSelection(mol, molfile, painter, copyOpt);
            }
            catch (SecurityException t) {
                System.err.println(fmt + " module cannot be loaded, " +
                        "Java bug 4274061 workaround skipped");
            }
            catch (Throwable t) {
                Object[] err = new Object[2];
                err[0] = t;
                err[1] = "Cannot convert molecule to " + fmt + "\n," +
                        "Java bug 4274061 workaround skipped";
                molPanel.callback("error", err);
            }

            // The argument at index 2 serves as both the panel and the clipboard owner, so it must
            // implement ClipboardOwner as well.
            clip.setContents(s, (ClipboardOwner) arg[2]);
        }

        else if (action.equals("paste")) {
            debug = ((Integer) arg[0]).intValue();
            Transferable t = clip.getContents(this);
            if (debug > 0) {
                log("PASTE: Clipboard \"" + clip.getName() +
                        "\" = " + t);
            }

            molPanel = (MolPanel) arg[1];
            // A new painter built on the panel's painterCommon, rather than one passed by the
            // caller.
            painter = new MolPainter(molPanel.painterCommon);

            // Pasting never accepts PDB input here, because the four-argument overload is called
            // with isPdbAllowed false.
            return moleculeFromTransferable(t, debug, molPanel);
        }
        else if (action.equals("pasteString")) {
            // Text paste reads only the standard string flavor and returns it with its line
            // endings converted to "\n", or null if that flavor is missing.
            Transferable t = clip.getContents(this);
            if (debug > 0) {
                log("PASTE: Clipboard \"" + clip.getName() +
                        "\" = " + t);
            }

            try {
                String str = (String) t.getTransferData(DataFlavor.stringFlavor);
                str = convertToUnix(str);
                return str;
            }
            catch (Exception e) {
                if (debug > 0) {
                    log("       cannot get string flavor: " + e.getMessage());
                }
            }
        }

        return null;
    }


    /**
     * Convenience form with PDB turned off. The cast is valid because, with PDB off, only a
     * Molecule or null can come back.
     */
    public static Molecule moleculeFromTransferable(Transferable t, int debug, CallbackIface callbackIface) {
        return (Molecule) moleculeFromTransferable(t, debug, callbackIface, false);
    }


    /**
     * Reads a molecule from clipboard contents. Input flavors are tried in table order until one
     * yields an InputStream. InputStream data is used directly; String and byte[] data are
     * wrapped; StringReader text is opened as a URL; Molecule data is returned at once. If no
     * flavor gives a stream, the helper module from getSel2 converts the Transferable. The stream
     * is then read with an importer, or with the PDB reader when isPdbAllowed is set and the
     * stream reports "pdb". It returns null when nothing can be read.
     */
    public static Object moleculeFromTransferable(Transferable t, int debug, CallbackIface callbackIface, boolean isPdbAllowed) {
        Object data = null;
        InputStream c = null;
        String format = null;
        DataFlavor[] flavors;

        if (t == null) {
            return null;
        }

        if (debug > 0) {
            flavors = t.getTransferDataFlavors();
            if (flavors != null) {
                log("number of flavors = " + flavors.length);
                for (int i = 0; i < flavors.length; i++) {
                    log("    " + flavors[i].getMimeType());
                }
            }
            else {
                log("flavors = " + flavors);
            }
        }

        flavors = t.getTransferDataFlavors();
        // The c == null test stops the loop at the first flavor that produced a stream, so format
        // keeps the name of that flavor.
        for (int i = 0; i < inFlavors.length && c == null; i++) {
            format = inFormats[i];
            data = null;
            String mimeType = inFlavors[i].getMimeType();
            if (debug > 0) {
                log(mimeType);
            }
            try {
                data = t.getTransferData(inFlavors[i]);
            }
            catch (UnsupportedFlavorException ex) {
                if (debug > 0) {
                    log("    unsupported flavor");
                }
            }
            catch (IOException ex) {
                log("I/O error while getting " + mimeType + ": " + ex.getMessage());
            }
            finally {
                if (debug > 0) {
                    log("    data = " + data);
                }
            }
            if (data == null) {
                continue;
            }
            if (data instanceof InputStream) {
                c = (InputStream) data;
            }
            else if (data instanceof String) {
                byte[] bf = ((String) data).getBytes();
                c = new ByteArrayInputStream(bf);
            }
            else if (data instanceof StringReader) {
                // Reader data is read as one string and opened as a URL, and the molecule is read
                // from the connection's input stream. A malformed URL or a failed connection is an
                // IOException, which is caught, leaving c null so the next flavor is tried.
                StringReader tb = (StringReader) data;
                try {
                    StringBuffer sb = new StringBuffer();
                    int r;
                    while ((r = tb.read()) != -1) {
                        sb.append((char) r);
                    }

                    URL url = new URL(sb.toString());
                    URLConnection con = url.openConnection();
                    c = con.getInputStream();
                }
                catch (IOException e) {}
            }
            else if (data instanceof byte[]) {
                c = new ByteArrayInputStream((byte[]) data);
            }
            else if (data instanceof Molecule) {
                return (Molecule) data;
            }
        }

        // The helper module is asked only after every registered flavor failed. It is loaded even
        // if it will not be used.
        MarvinModule sel2 = getSel2(callbackIface);
        if (c == null && sel2 != null) {
            // Clearing format means the helper's stream gets no format hint.
            format = null;
            c = (InputStream) sel2.modfunc(t);
        }

        if (c != null) {
            if (format != null) {
                // Molfile and reaction data arrive as length-prefixed lines, so they are rebuilt
                // into a plain molfile before parsing. The original stream is closed in the
                // finally block.
                if (format.equals("mol") || format.equals("rxn")) {
                    InputStream src = c;
                    try {
                        c = new ByteArrayInputStream(convertMDLCTtoMolfile(src));
                    }
                    catch (Exception e) {
                        System.err.println("internal error: " + e.getMessage());
                        e.printStackTrace();
                        return null;
                    }
                    finally {
                        try {
                            src.close();
                        }
                        catch (IOException e) {}
                    }
                }
                else if (format.equals("String") || format.equals("PlainText") ||
                        format.equals("FileList")) {
                    // The text formats carry no chemical format, so the hint is cleared; any other
                    // non-null name is passed to MolInputStream as a hint.
                    format = null;
                }
            }

            try {
                MolInputStream mis = new MolInputStream(c, format);

                if (isPdbAllowed && mis.getFormat().equals("pdb")) {
                    PDBReader pdbModule = new PDBReader();

                    pdbModule.setInput(mis);
                    pdbModule.setFixBondTypes(true);
                    // Passed to the PDB reader as given, together with bond-type fixing.
                    pdbModule.setHydrogenize(39);
                    return pdbModule.read();
                }
                MolImportIface mi = MolLoader.createImporter(mis, null);

                // An RgMolecule is made as the target. Document-capable importers fill an
                // MDocument wrapped around it and return its main molecule graph, which is null if
                // readDocument returns null. Other importers read straight into it.
                Molecule mol = new RgMolecule();
                if (mi instanceof MDocumentImportIface) {
                    MDocument doc = ((MDocumentImportIface) mi).readDocument(new MDocument(mol));
                    mol = (Molecule) (doc != null ? doc.getMainMoleculeGraph() : null);
                }
                else {
                    mi.readMol(mol);
                }
                return mol;
            }
            catch (Exception ex) {
                System.err.println("internal error: cannot recognize clipboard data format");
            }
            finally {
                try {
                    // The stream is closed on both the success and failure paths, including after
                    // the PDB branch returns.
                    c.close();
                }
                catch (IOException e) {}
            }
        }
        else {
            if (debug > 0) {
                log("no input stream for data");
            }
        }

        return null;
    }


    /**
     * Linear search of the output tables that returns the format name of the first equal flavor,
     * or null if the flavor was never registered for output.
     */
    private static String findOutFormat(DataFlavor flavor) {
        for (int i = 0; i < outFlavors.length; i++) {
            if (outFlavors[i].equals(flavor)) {
                return outFormats[i];
            }
        }
        return null;
    }


    /**
     * Sets one flag per output format by substring tests on copyOpt. "text" enables PlainText and
     * String, "bitmap" enables image, and "emf" enables emf; all other formats are always on. For
     * example, "text,bitmap" enables everything but emf. copyOpt must be non-null.
     */
    private void initOutFormatsEnabled(String copyOpt) {
        outFormatsEnabled = new boolean[outFormats.length];
        for (int i = 0; i < outFormatsEnabled.length; i++) {
            if (outFormats[i].equals("PlainText") ||
                    outFormats[i].equals("String")) {
                outFormatsEnabled[i] =
                        (copyOpt.indexOf("text") != -1);
            }
            else if (outFormats[i].equals("image")) {
                outFormatsEnabled[i] =
                        (copyOpt.indexOf("bitmap") != -1);
            }
            else if (outFormats[i].equals("emf")) {
                outFormatsEnabled[i] =
                        (copyOpt.indexOf("emf") != -1);
            }
            else {
                outFormatsEnabled[i] = true;
            }
        }
    }


    /**
     * Offers the output flavors enabled by the copy options.
     */
    public DataFlavor[] getTransferDataFlavors() {
        // Flavors are listed in registration order, with disabled ones left out; outFormatsEnabled
        // must already have been sized to outFormats.
        Vector v = new Vector();
        for (int i = 0; i < outFormats.length; i++) {
            if (outFormatsEnabled[i]) {
                v.add(outFlavors[i]);
            }
        }
        DataFlavor[] df = new DataFlavor[v.size()];
        v.toArray(df);
        return df;
    }


    /**
     * Returns the enabled flag of the first matching output flavor, and false for a flavor never
     * registered for output.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        String format = findOutFormat(flavor);
        if (format != null) {
            for (int i = 0; i < outFormats.length; i++) {
                if (outFlavors[i].equals(flavor)) {
                    return outFormatsEnabled[i];
                }
            }
        }
        return (format != null);
    }


    /**
     * if Molecule is null, return super.getTransferData,
     * otherwise the molecule in the format belonging to the flavor
     */
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        // Renders the molecule in the format of the requested flavor. Text formats return the
        // prepared string or a fresh SMILES or input-format string. "image" and "emf" are drawn by
        // a painter, and "mol" and "rxn" are returned as length-prefixed lines. Other formats use
        // the binary writer. A failed conversion for those gives an empty stream rather than an
        // exception.
        byte[] bytes = null;
        Molecule mol = theMolecule;
        if (mol == null) {
            return super.getTransferData(flavor);
        }

        String format = findOutFormat(flavor);

        if (debug > 0) {
            log("COPY: flavor = " + flavor.getMimeType() +
                    " format = " + format);
        }

        // Flavors outside the output table are still served if StringSelection supports them;
        // otherwise the standard exception is thrown.
        if (format == null) {
            if (super.isDataFlavorSupported(flavor)) {
                return super.getTransferData(flavor);
            }
            throw new UnsupportedFlavorException(flavor);
        }

        if (format.equals("String") || format.equals("PlainText")) {
            if (hasString) { //molfile string set in constructor
                return super.getTransferData(flavor);
            }
            Object[] errorArg = new Object[2];
            String strData = null;
            try {
                // Without a prepared string, the text uses the format the molecule was read in.
                // Null, or "smiles", tries the SMILES variants, and any other format converts
                // directly.
                String inputFormat = mol.getInputFormat();
                if (inputFormat == null) {
                    inputFormat = "smiles";
                }
                if (inputFormat.equals("smiles")) {
                    String[] smiles_fmt = MolPanel.trySmilingFormats(mol);
                    if (smiles_fmt != null) {
                        strData = smiles_fmt[0];
                        inputFormat = smiles_fmt[1];
                    }
                }
                else {
                    strData = mol.toFormat(inputFormat);
                }

                // A null result, such as when no SMILES variant succeeded, returns null instead of
                // text.
                if (strData == null) {
                    return null;
                }
            }
            catch (SecurityException t) {
                errorArg[0] = t;
                errorArg[1] = "SMILES module cannot be loaded";
                molPanel.callback("error", errorArg);
                return null;
            }
            catch (Throwable t) {
                errorArg[0] = t;
                errorArg[1] = "Cannot convert molecule to SMILES";
                molPanel.callback("error", errorArg);
                return null;
            }
            if (format.equals("String")) {
                return strData;
            }

            // PlainText is encoded with the "unicode" charset declared in its flavor; the String
            // format returns the Java string itself.
            bytes = strData != null ? strData.getBytes("unicode") : new byte[0];
            return new ByteArrayInputStream(bytes);
        }
        if (format.equals("image")) {
            return createImage();
        }
        // Only "emf" is registered for output in createDefaultTypes, so "pdf" is reached only if
        // that name appears in outFormats.
        if (format.equals("emf") ||
                format.equals("pdf")) {
            return createGraphicsStream(format);
        }

        if (format.equals("mol") || format.equals("rxn")) {
            // The ":*" suffix is passed on to toFormat with the format name. The resulting text is
            // then re-encoded as one length byte per line by convertMolfileToMDLCT.
            String sTransferdata = mol.toFormat(format + ":*");
            bytes = convertMolfileToMDLCT(sTransferdata);
            return new ByteArrayInputStream(bytes);
        }
        try {
            if (format.equals("smiles")) {
                String[] smiles_fmt = MolPanel.trySmilingFormats(mol);
                if (smiles_fmt != null) {
                    bytes = smiles_fmt[0].getBytes();
                }
            }
            else {
                bytes = mol.toBinFormat(format);
            }
        }
        catch (Throwable t) {
            System.err.println("Cannot copy molecule in " + format + " format");
        }
        if (bytes == null) {
            bytes = new byte[0];
        }
        return new ByteArrayInputStream(bytes);
    }


    /**
     * Replaces every occurrence of oldpart with newpart by copying the text between matches. For
     * example, "a<b<" with "<" to "&lt;" copies "a", adds "&lt;", copies "b", adds "&lt;", and
     * ends at s equal to 4, giving "a&lt;b&lt;".
     */
    private static String replaceString(String src, String oldpart, String newpart) {
        StringBuffer mfile = new StringBuffer();
        int s, f;
        for (s = 0; (f = src.indexOf(oldpart, s)) >= 0; s = f + oldpart.length()) {
            if (f > s) {
                mfile.append(src.substring(s, f));
            }
            mfile.append(newpart);
        }
        if (src.length() > s) {
            mfile.append(src.substring(s, src.length()));
        }
        return mfile.toString();
    }

    /**
     * Writes the molecule as mrv and replaces <, >, double quotes and newlines with XML character
     * references, giving one line of text that can stand inside a double-quoted XML attribute.
     */
    private String encodeMol(Molecule mol) {
        String mfile = mol.toFormat("mrv");
        mfile = replaceString(mfile, "<", "&lt;");
        mfile = replaceString(mfile, ">", "&gt;");
        mfile = replaceString(mfile, "\"", "&quot;");
        mfile = replaceString(mfile, "\n", "&#10;");
        return mfile;
    }


    /**
     * Draws the molecule into an image exactly as large as its bounds at the current painter
     * scale. The image object comes from the "CreateImage" module, which is given the size and the
     * background RGB.
     */
    private Image createImage() {

        Molecule mol = theMolecule;

        MolPainter p = new MolPainter(painter.getCommon());
        CTransform3D t3d = painter.getRTransform();
        // The transform's own scale is set to 1, and the painter scale is applied once through
        // setScale instead.
        t3d.setScale(1);
        p.setRTransform(t3d);
        double scale = painter.getScale();
        p.setScale(scale);
        p.setCentralized(true);
        p.setBoundsFor(mol, false);
        // Bounds are measured at the same scale the painter uses, so the screen size set below
        // fits the drawing with no margin.
        Rectangle b = p.getBoundsFor(new Molecule[]{mol}, scale);
        Dimension dim = new Dimension(b.width, b.height);
        p.setScreen(dim);

        CallbackIface li = (CallbackIface) MarvinModule.load(
                "CreateImage", molPanel);
        Object[] arg = new Object[]{dim,
                new Integer(p.getCommon().getBackground().getRGB())};
        Image image = (Image) li.callback(null, arg);

        Graphics g = image.getGraphics();
        MDocument doc = mol.getDocument();
        if (doc != null) {
            // Documents are painted as a whole, so other objects in the document, besides the main
            // molecule, also appear in the image.
            p.paintDocument(g, doc, null); //null: no canvas op. done here
        }
        else {
            p.paintMolecule(g, mol);
        }
        return image;
    }


    /**
     * Draws the molecule into an ExportGraphics sized to its bounds and has an export module
     * encode it. The module name comes from the format, so "emf" loads "EmfExport" and "pdf" loads
     * "PdfExport". It returns null if the module cannot be loaded or produces no bytes.
     */
    private ByteArrayInputStream createGraphicsStream(String imgFormat) {
        Molecule mol = theMolecule;

        MolPainter p;
        // For emf with a rendering style above 262144, a new MolPainterCommon built from the
        // current one receives the changed rendering rather than the shared one. Style 393216
        // becomes "sticks", and any other style above the threshold becomes "wireframe".
        if (imgFormat.equals("emf") && painter.getCommon().getRenderingStyle() > 262144) {
            p = new MolPainter(new MolPainterCommon(painter.getCommon()));
            if (painter.getCommon().getRenderingStyle() == 393216) {
                p.getCommon().setRendering("sticks");
            }
            else {
                p.getCommon().setRendering("wireframe");
            }
        }
        else {
            p = new MolPainter(painter.getCommon());
        }
        CTransform3D t3d = painter.getRTransform();
        t3d.setScale(1);
        p.setRTransform(t3d);
        double scale = painter.getScale();
        p.setScale(scale);
        p.setCentralized(true);
        p.setBoundsFor(mol, false);
        Rectangle b = p.getBoundsFor(new Molecule[]{mol}, scale);
        Dimension dim = new Dimension(b.width, b.height);
        p.setScreen(dim);

        CallbackIface li = (CallbackIface) MarvinModule.load(
                imgFormat.substring(0, 1).toUpperCase() +
                        imgFormat.substring(1).toLowerCase() + "Export", molPanel);
        if (li == null) {
            return null;
        }
        ExportGraphics eg = new ExportGraphics(dim, p.getCommon().getBackground());
        // The Graphics2D comes from ExportGraphics bound to the module, so everything painted
        // below is recorded for "doExportImage".
        Graphics2D g = eg.getGraphics2D(li);

        MDocument doc = mol.getDocument();
        if (doc != null) {
            p.paintDocument(g, doc, null); //null: no canvas op. done here
        }
        else {
            p.paintMolecule(g, mol);
        }
        Object[] arg = new Object[]{eg};
        byte[] bs = (byte[]) li.callback("doExportImage", arg);
        if (bs != null) {
            return new ByteArrayInputStream(bs);
        }
        return null;
    }


    /**
     * Converts MDLCT data (each line preceded by its length byte) to a molfile.
     */
    public static byte[] convertMDLCTtoMolfile(InputStream is) throws IOException {
        // Each record is one unsigned length byte (0 to 255) followed by that many bytes, so the
        // 256-byte buffer always holds a full line. Each record becomes its bytes plus '\n'. For
        // example, bytes 3 'a' 'b' 'c' 0 give "abc\n\n". A stream that ends early keeps the bytes
        // read so far.
        byte[] buff = new byte[256];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int length;

        while ((length = is.read()) != -1) {
            int n = 0, r;
            // read may return fewer bytes than asked for, so the loop keeps reading until the line
            // is complete or the stream ends.
            while (n < length && (r = is.read(buff, n, length - n)) > 0) {
                n += r;
            }
            baos.write(buff, 0, n);
            baos.write('\n');
        }

        return baos.toByteArray();
    }


    /**
     * Converts a molfile to MDLCT data: each line is written with a leading length byte.
     */
    public static byte[] convertMolfileToMDLCT(String molfile) {
        // Splits the text into lines and writes each as a length byte followed by its characters.
        // A line break is "\n", "\r", "\r\n" or "\n\r", and two different break characters next to
        // each other count as one break. For example, "ab\r\ncd" becomes 2 'a' 'b' 2 'c' 'd'. An
        // empty string gives an empty array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int start = 0;

        for (int i = 0; i < molfile.length(); i++) {
            char c = molfile.charAt(i);
            if (c == '\n' || c == '\r') {
                baos.write(i - start);
                for (int j = start; j < i; j++) {
                    baos.write(molfile.charAt(j));
                }
                if (i < molfile.length() - 1) {
                    char nc = molfile.charAt(i + 1);
                    // Only a differing pair is merged, so "\n\n" still produces an empty line,
                    // written as a zero length byte.
                    if ((nc == '\n' || nc == '\r') && nc != c) {
                        i++;
                    }
                }
                start = i + 1;
            }
        }
        // Text after the last line break is written as a final record even though it has no
        // terminator.
        if (start < molfile.length()) {
            baos.write(molfile.length() - start);
            for (int j = start; j < molfile.length(); j++) {
                baos.write(molfile.charAt(j));
            }
        }
        return baos.toByteArray();
    }


    /**
     * Loads the paste helper once, inside a lock on this class, so concurrent first calls load it
     * only once. Loading is skipped on Java 1.1, and a failed load returns null and is tried again
     * on the next call.
     */
    private static MarvinModule getSel2(CallbackIface callbackIface) {

        synchronized (molSelectionClass == null ? (molSelectionClass = classForName("beldetia.marvin.common.swing.modules.MolSelection")) : molSelectionClass) {
            if (molSelection2 == null) {
                String ver = System.getProperty("java.version");
                if (!ver.startsWith("1.1")) {
                    molSelection2 = (MarvinModule) MarvinModule.load("common.MolSelection2", callbackIface);
                }
            }
            return molSelection2;
        }
    }


    /**
     * Stores the molecule returned by cloneMainMolecule when the molecule belongs to a document,
     * or by cloneMolecule otherwise; null clears the stored molecule.
     */
    private void setMol(Molecule mol) {
        if (mol == null) {
            theMolecule = null;
        }
        else {
            MDocument doc = mol.getDocument();
            theMolecule = doc != null ? doc.cloneMainMolecule() : mol.cloneMolecule();
        }
    }


    /**
     * Converts the text's line endings, as detected by getEOL, to "\n". For example, "a\r\nb" is
     * detected as "\r\n" and becomes "a\nb".
     */
    private static String convertToUnix(String str) {
        String eol = getEOL(str);
        // When the detected break is "\r", a trailing "\n" or "\n\r" is stripped first, so it does
        // not survive as a stray character.
        if (eol.equals("\r")) {
            if (str.endsWith("\n")) {
                str = str.substring(0, str.length() - 1);
            }
            else if (str.endsWith("\n\r")) {
                str = str.substring(0, str.length() - 2);
            }
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        // replace every line ending with "\n"
        while (pos < str.length()) {
            int idx = str.indexOf(eol, pos);
            if (idx >= 0) {
                if (idx > pos) {
                    sb.append(str.substring(pos, idx));
                }
                sb.append('\n');
                pos = idx + eol.length();
            }
            else {
                sb.append(str.substring(pos));
                pos = str.length();
            }
        }
        str = sb.toString();
        return str;
    }


    /**
     * Uses the first "\n" and the first "\r". If they are adjacent, the pair in that order is
     * returned; otherwise the one that occurs first is returned. For example, "a\nb\rc" gives
     * "\n". Text with no break at all gives "\r".
     */
    private static String getEOL(String s) {
        int eol1 = s.indexOf('\n');
        int eol2 = s.indexOf('\r');
        if (eol1 >= 0 && eol2 >= 0) {
            if (eol1 == eol2 + 1) {
                return "\r\n";
            }
            else if (eol2 == eol1 + 1) {
                return "\n\r";
            }
            else {
                return (eol1 > eol2 ? "\r" : "\n");
            }
        }
        else {
            if (eol1 >= 0) {
                return "\n";
            }
            else {
                return "\r";
            }
        }
    }


    /**
     * Diagnostic output goes to standard error with a fixed prefix; callers check debug
     * themselves, except for the I/O error message during paste.
     */
    private static void log(String s) {
        System.err.println("datatransfer: " + s);
    }


    /**
     * Loads a class by name, rethrowing a missing class as NoClassDefFoundError so the cached
     * Class fields can be filled inside expressions.
     */
    static Class classForName(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
