/*
 * Loads molecules, an abbreviation-group text or a RasMol script on a background thread, and
 * reports back to a panel through string-keyed callback calls. A constructor fixes the source: the
 * second one calls init, which chooses among a local file, a URL and literal contents, while the
 * first one takes a ready stream. startThread runs run(). run first checks the panel's molecule
 * cache, then opens the source and dispatches by id and script flag to loadMol, loadAbbrevGroups
 * or loadScript, and ends with "MolLoaderFinished". die() may be called from another thread; run
 * checks the iamDead flag between steps so that a killed loader stops without calling back.
 */
package beldetia.marvin.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class MolLoader implements Runnable
{
    public static final long MOL_ID       = -1;
    public static final long ADD_ID       = -2;

    /**
     * Ids from TMPL_MIN to TMPL_MAX inclusive mark templates, whose molfile-family imports get the
     * Xsg option in loadMol; an id equal to ABBREVGROUPS makes run read plain abbreviation text
     * instead of molecules.
     */
    public static final int TTMPL_MIN     = 65536;    // 0x010000
    public static final int TTMPL_MAX     = 65791;    // 0x0100ff
    public static final int TTMPL_NORMAX  = 65790;    // 0x0100fe
    public static final int TTMPL_X       = 65791;    // 0x0100ff
    public static final int TMPL_MIN      = 65792;    // 0x010100
    public static final int USRTMPL_MIN_INDEX = 128;  // 0x000080
    public static final int USRTMPL_MAX_INDEX = 255;  // 0x0000ff
    public static final int TMPL_MAX      = 66047;    // 0x0101ff
    public static final int ABBREVGROUPS  = 66048;    // 0x010200

    /**
     * Changed under the class lock in both constructors and in finalize; getNumInstances reads it
     * without that lock.
     */
    private static int numberOfInstances = 0;

    private Thread myThread;
    /**
     * When set by initSecondRun, run() does no loading and only sends "MolLoaderFinished" to the
     * new panel.
     */
    private boolean secondRun;
    private URL baseURL;
    private InputStream inputStream;
    private File molfileFile;
    private URL molfileURL;
    private String molfileContents;
    private String molfilePath;
    private String molfileFormat;  // format given in the import options
    private Molecule[] loadedMolecules;
    private String loadedAbbrevGroups;
    private Vector scriptCode;     // is not null for scripts
    private CallbackIface molPanel;
    private long myIdentifier;
    private String errframe;    // name of the error frame module

    private String importOptions;
    /**
     * Set by die(), or by init for an empty path; run and loadMol test it after each slow step so
     * that a killed loader returns without any callback.
     */
    private boolean iamDead;
    private boolean isScript;
    private int debug;

    /**
     * The given stream is used as is: because inputStream is non-null, run skips the file, URL and
     * contents branches, and because molfilePath stays null, run skips the cache lookup.
     */
    public MolLoader(InputStream istream, String options,
                     long id, CallbackIface panel, boolean isscript)
    {
        iamDead = false;
        myThread = null;
        secondRun = false;
        baseURL = null;
        inputStream = null;
        molfileFile = null;
        molfileURL = null;
        molfileContents = null;
        molfilePath = null;
        loadedMolecules = null;
        loadedAbbrevGroups = null;
        myIdentifier = id;
        molPanel = panel;
        errframe = null;
        debug = 0;

        // The panel must answer "getDebug" with an Integer, or this cast throws and the loader is
        // never built.
        debug = ((Integer)molPanel.callback("getDebug", null)).intValue();

        molfileFormat = MFileFormatUtil.splitFormatAndOptions(options)[0];
        importOptions = options;
        this.scriptCode = isscript ? new Vector() : null;
        inputStream = istream;
        synchronized (MolLoader.class) {
            numberOfInstances++;
        }
    }

    public MolLoader(URL             baseURL,
                     String          molfilePath,
                     long            id,
                     CallbackIface   molPanel,
                     String          importOptions,
                     boolean         isscript)
        throws MalformedURLException
    {
        iamDead = false;
        myThread = null;
        secondRun = false;
        this.baseURL = null;
        inputStream = null;
        molfileFile = null;
        molfileURL = null;
        molfileContents = null;
        this.molfilePath = null;
        loadedMolecules = null;
        loadedAbbrevGroups = null;
        myIdentifier = id;
        this.molPanel = molPanel;
        errframe = null;
        debug = 0;

        debug = ((Integer)molPanel.callback("getDebug", null)).intValue();

        // For an empty path, init already sends "MolLoaderFinished" from inside this constructor,
        // before the instance count is raised.
        init(baseURL, molfilePath, importOptions, isscript);
        synchronized (MolLoader.class) {
            numberOfInstances++;
        }
    }

    /**
     * Synchronized and guarded by the null check, so repeated calls start at most one thread; a
     * thread made null by die() can be started again.
     */
    public synchronized void startThread()
    {
        if (myThread == null)
        {
            myThread = new Thread(this,
                                  "MRV-MolLoader(" + myIdentifier +")");
            myThread.start();
        }
    }

    public boolean isAlive() {
        // Copied to a local because die() may null the field between the null test and the isAlive
        // call.
        Thread thread = myThread;
        return thread != null && thread.isAlive();
    }

    /**
     * Decides in order: an empty path makes a dead loader holding one empty RgMolecule (or nothing
     * for scripts) and reports finished at once; with no base URL, an existing local file wins;
     * for non-scripts, a URL-like name becomes a URL, or a File if URL parsing fails; anything
     * else is kept as literal contents.
     */
    private void init(URL baseURL, String molfilePath, String importOptions, boolean isscript) throws MalformedURLException {
        this.importOptions = importOptions;
        this.baseURL = baseURL;
        this.scriptCode = isscript ? new Vector() : null;
        if (molfilePath == null || molfilePath.equals("")) {
            iamDead = true;
            if (!isscript) {
                loadedMolecules = new Molecule[1];
                loadedMolecules[0] = new RgMolecule();
            }
            molPanel.callback("MolLoaderFinished", this);
            return;
        }
        // check first if it is a local file
        if (baseURL == null) {
            try {
                File f = new File(molfilePath);
                if (f.exists()) {
                    molfileFile = f;
                    this.molfilePath = molfilePath;
                    return;
                }
            } catch (Exception ex) {
                // cannot be a local file
            }
        }
        // it can be a URL
        if (!isscript) {
            if (MFileFormatUtil.isURLOrFileName(molfilePath)) {
                try {
                    molfileURL = (baseURL == null) ?
                            new URL(molfilePath) : new URL(baseURL, molfilePath);
                } catch (MalformedURLException ex) {
                    // a name without a protocol is a local file, reported below if not found
                    molfileFile = new File(molfilePath);
                }
                this.molfilePath = molfilePath;
                return;
            }
            // it must be contents string
            boolean isJS  = molfilePath.indexOf('\r') == -1 &&
                            molfilePath.indexOf('\n') == -1;
            int idx = molfilePath.indexOf("M  END");
            // The 2 < idx test keeps charAt(idx - 3) in range; the marker counts only if a
            // backslash is one of the three characters just before "M  END".
            if ((2 < idx) && ('\\' == molfilePath.charAt(idx - 1)
                || '\\' == molfilePath.charAt(idx - 2)
                || '\\' == molfilePath.charAt(idx - 3)))
            {
                // A molfile string with backslashes as line separators.
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < molfilePath.length(); ++i)
                {
                    char c = molfilePath.charAt(i);
                    if ('\\' != c)
                    {
                        sb.append(c);
                    }
                    else if (isJS)
                    {
                        sb.append('\n');
                    }
                }
                molfilePath = sb.toString();
            }
        }
        // Scripts that are not existing local files always end here, since the URL and backslash
        // handling above is only for molecules.
        molfileContents = molfilePath;  // molfile contents specified
    }

    public boolean isSecondRun() {
        return secondRun;
    }

    /**
     * Lets a finished loader report its results again to another panel without reading anything.
     */
    public void initSecondRun(CallbackIface molPanel) {
        secondRun = true;
        this.molPanel = molPanel;
    }

    public boolean contentsSpecified() {
        return molfileContents != null;
    }

    public void setExtra(String errframe) {
        this.errframe = errframe;
    }

    public static int getNumInstances() {
        return numberOfInstances;
    }

    public static MolImportIface createImporter(MolInputStream smi, String options)
        throws IOException, SecurityException
    {
        // Public entry points never ask for the Xsg option; only loadMol passes it, for templates.
        return createImporter(smi, options, 0, false);

    }

    public static MolImportIface createImporter(MolInputStream smi,
                                                String options, int debug)
        throws IOException, SecurityException
    {
        return createImporter(smi, options, debug, false);
    }

    /**
     * The format may carry a parameter after the first colon, so "peptide:X" gives fmt "peptide"
     * and param "X". Other formats map to a class by capitalizing the first letter, so "smiles"
     * loads beldetia.marvin.modules.SmilesImport.
     */
    private static MolImportIface createImporter(MolInputStream smi,
                                                 String options, int debug,
                                                 boolean xsg)
        throws IOException, SecurityException
    {
        String moduleName;
        String fmt = smi.getFormat();
        MolImportIface mi = null;
        try {
            String param = new String();
            // Splits off the parameter: for "peptide:X", param is "X" and fmt is "peptide";
            // without a colon, param stays empty.
            int f = fmt.indexOf(':');
            if (f >= 0) {
                param = fmt.substring(f+1);
                fmt = fmt.substring(0,f);
            }

            if (fmt.equals("gzip")) {
                String javaversion = System.getProperty("java.version");
                if (javaversion != null && javaversion.startsWith("1.0")) {
                    throw new IOException("Gzipped files can only be imported "
                                          +"in Java 1.1 and later JVMs");
                }
            }

            // All molfile-family formats share the Mol module; for templates, Xsg is put first, so
            // options "a" become "Xsg,a".
            if (fmt.equals("csmol") || fmt.equals("sdf") ||
                fmt.equals("cssdf") || fmt.equals("rgf") ||
                fmt.equals("csrgf") || fmt.equals("rxn") ||
                fmt.equals("csrxn") || fmt.equals("rdf") ||
                fmt.equals("csrdf"))
            {
                moduleName = "Mol";
                if (xsg) {
                    options = (options == null) ? "Xsg" : "Xsg,"+options;
                }
            }
            else if (fmt.equals("smarts")) {
                moduleName = "Smiles";
                // The "s" prefix is joined with no separator: options "H" become "sH", and null
                // becomes just "s".
                options = (options == null) ? "s" : "s"+options;
            }
            else if (fmt.equals("cxsmarts")) {
                moduleName = "Cxsmiles";
                options = (options == null) ? "s" : "s"+options;
            }
            else if (fmt.equals("peptide")) {
                moduleName = "Peptide";
                // The colon parameter is put before the options, so "peptide:X" with null options
                // passes "X".
                options = (options == null) ? param : param+options;
            }
            else {
                // An empty format makes charAt throw, which the catch below turns into the "Cannot
                // import file in format" IOException.
                moduleName = Character.toUpperCase(fmt.charAt(0)) + fmt.substring(1);
            }
            Class cl = Class.forName("beldetia.marvin.modules." + moduleName + "Import");
            mi = (MolImportIface)cl.newInstance();
            mi.initMolImport(smi, options);
        } catch (SecurityException ex) {
            throw ex;
        } catch (Throwable ex) {
            if (debug > 1) {
                System.err.println("Could not create importer module: " + ex);
                ex.printStackTrace();
            }
            if (ex instanceof IncompatibleClassChangeError) {
                throw (IncompatibleClassChangeError)ex;
            }
            else if (ex instanceof IOException) {
                throw (IOException)ex;
            }
            else {
                throw JavaLangUtil.newIOException(
                        "Cannot import file in format " + fmt, ex);
            }
        }
        return mi;
    } // end createImporter

    public void run()
    {
        Molecule[] mols = null;
        // The panel is kept in a local and the field cleared, so callbacks still reach this panel
        // after die() clears the field.
        CallbackIface molPanel = this.molPanel;
        this.molPanel = null;
        if (secondRun) {
            molPanel.callback("MolLoaderFinished", this);
            return;
        }
        if (iamDead) {
            return;
        }

        // The cache lookup is only for non-script loads from a path; a cache hit reports finished
        // without opening any stream.
        if (scriptCode == null && molfilePath != null)
        {
            if (getId() == ABBREVGROUPS) {
                loadedAbbrevGroups = null;
            }
            else {
                mols = (Molecule[])molPanel.callback("getFromMolCache", molfilePath);
                if (mols != null)
                {
                    loadedMolecules = mols;
                    molPanel.callback("MolLoaderFinished", this);
                    return;
                }
            }
        }

        try
        {
            // The source is tried in this order: a given stream, then the file, then the URL, then
            // the literal contents.
            if (this.inputStream == null)
            {
                if (molfileFile != null)
                {
                    this.inputStream = new FileInputStream(molfileFile);
                }
                else if (molfileURL != null)
                {
                    try {
                        URLConnection conn = molfileURL.openConnection();
                        inputStream = conn.getInputStream();
                    }
                    catch (SecurityException ex) {
                        // A refused URL connection is only reported through "error"; inputStream
                        // stays null, so nothing is loaded and run still ends with
                        // "MolLoaderFinished".
                        molPanel.callback("error", ex);
                    }
                }
                else if (molfileContents != null)
                {
                    this.inputStream
                        = new StringBufferInputStream(molfileContents);
                }
                else
                {
                    // Thrown into the catch below, so the user sees it in the error frame.
                    throw new IOException("argument is not recognized as a URL "
                        + "or a string of molfile contents");
                }
            }
            if (iamDead) {
                return;
            }
            if (inputStream != null) {
                if (this.scriptCode == null)
                {
                    if (getId() == ABBREVGROUPS) {
                        loadAbbrevGroups();
                    }
                    else {
                        loadMol();
                    }
                }
                else
                    loadScript(molPanel);
            }
        }
        catch (Throwable ex)
        {
            if (debug > 1) {
                System.err.println("Could not run molecule loader: "+ ex);
                ex.printStackTrace();
            }
            if (iamDead) {
                return;
            }
            // Goes to the panel's "error" callback with no error frame; this return skips the
            // finished callback, though the finally block still closes the stream.
            if (ex instanceof IncompatibleClassChangeError) {
                molPanel.callback("error", ex);
                return;
            }
            CallbackIface errframe = null;
            try {
                // Loads the error frame module named through setExtra; if that is refused, the
                // refusal is reported through "error" and no message is shown.
                errframe = (CallbackIface)MarvinModule.load(this.errframe, molPanel);
            }
            catch (SecurityException ex2) {
                if (iamDead) {
                    return;
                }
                molPanel.callback("error", ex2);
            }
            if (errframe != null)
            {
                StringBuffer msg = new StringBuffer();
                msg.append((this.scriptCode == null) ? "Molfile" : "Script");
                if (ex instanceof FileNotFoundException) {
                    msg.append(" not found.\n");
                }
                else {
                    msg.append(" cannot be loaded because an error occured:\n"
                               + ex.toString() + '\n');
                }
                // The id is shown in hex, so id 255 gives "#ff".
                msg.append("\n#")
                   .append(Long.toHexString(this.myIdentifier));
                if (this.molfileURL != null) {
                    msg.append(" = ").append(this.molfileURL.toString());
                } else if (this.molfileFile != null) {
                    msg.append(" = ").append(this.molfileFile.getPath());
                }

                errframe.callback("setMessage", msg.toString());
                errframe.callback("setException", ex);
                errframe.callback("show", molPanel);
            }
        }
        finally
        {
            // Also closes a stream passed to the first constructor; after die() the field is null
            // and this does nothing.
            if (this.inputStream != null)
            {
                try {
                    this.inputStream.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
        if (iamDead) {
            return;
        }
        // Reached after a normal load and after errors shown in the error frame, so the panel
        // always learns that the loader has stopped unless it was killed.
        molPanel.callback("MolLoaderFinished", this);
    }


    /**
     * Reads the first record into mol and returns null if there is none; each later record is
     * fused into mol with atom set sequence 1, 2, and so on, so three records give sets 0, 1 and
     * 2, and mol keeps the end position of the last record.
     */
    public static Molecule readMultiSet(MolImportIface mi, Molecule mol) throws IOException
    {
        int setSize = 1;
        Molecule tmpMol = (Molecule)mol.newInstance();
        if (mi.readMol(mol))
        {
            while (mi.readMol(tmpMol))
            {
                tmpMol.setAtomSetSeqs(setSize++);
                mol.fuse(tmpMol);
                mol.setEndPosition(tmpMol.getEndPosition());
                tmpMol = (Molecule)mol.newInstance();
            }
        }
        else {
            return null;
        }
        return mol;
    }

    /**
     * The stream is taken into a local and the field nulled before closing, so run's finally block
     * sees null and does not close it twice; a thread blocked in a read then fails or finds
     * iamDead set.
     */
    public void die() {
        iamDead = true;
        baseURL = null;
        InputStream in = inputStream;
        inputStream = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                // ignore
            }
        }
        molfileFile = null;
        molfileURL = null;
        molfileContents = null;
        molfilePath = null;
        importOptions = null;

        molPanel = null;
        myThread = null;
    }

    /**
     * Unlike die(), this also drops the loaded results, the script vector and the error frame
     * name.
     */
    public void clear() {
        die();
        loadedMolecules = null;
        loadedAbbrevGroups = null;
        scriptCode = null;
        errframe = null;
    }

    public long getId()
    {
        return myIdentifier;
    }

    public Molecule[] getMols()
    {
        return loadedMolecules;
    }

    public String getAbbrevGroups()
    {
        return loadedAbbrevGroups;
    }

    public Vector getScript()
    {
        return scriptCode;
    }

    public File getFile()
    {
        return molfileFile;
    }

    public String getPath()
    {
        return molfilePath;
    }

    /**
     * True only for more than one molecule whose first one was read as xyz, which is treated as
     * frames of one animation.
     */
    public boolean isAnimated() {
        Molecule[] mols = loadedMolecules;
        if (mols.length > 1 && mols[0] != null) {
            String ext = mols[0].getInputFormat();
            if (ext != null) {
                return ext.equals("xyz");
            }
        }
        return false;
    }

    /*
    *  -- LOAD A STRUCTURE FILE ---------------------------------------
    */
    private void loadMol() throws Exception {
        // The format is taken from the import options, else from the constructor's format, else
        // guessed from the path; it may still be null.
        String[] fmtOpts = MFileFormatUtil.splitFormatAndOptions(importOptions);
        int preproc = MFileFormatUtil.preprocessFormatAndOptions(fmtOpts);
        String style = fmtOpts[0]; // can be null
        if (style == null) {
            style = molfileFormat;
            if (style == null && molfilePath != null) {
                style = MFileFormatUtil.getUnguessableFormat(molfilePath);
            }
        }
        MolInputStream smi = new MolInputStream(inputStream,
                style, null, molfilePath);

        // templates are imported with the Xsg option
        boolean ismol = (getId() < TMPL_MIN || getId() > TMPL_MAX);
        MolImportIface mi = createImporter(smi, fmtOpts[1], debug, !ismol);
        // flag bit 1: merge all structures into one molecule
        Vector mdocs = (preproc & 1) != 0 ? null : new Vector();
        RgMolecule mergedMol = new RgMolecule();
        RgMolecule mol = mergedMol;
        int multiIndex = 0;
        MDocument current = null;

        if (iamDead) {
            return;
        }
        // In merged mode the first record is read into mergedMol itself, so it is not fused; each
        // later one is fused with atom set sequence multiIndex, so three records give sets 0, 1
        // and 2.
        while ((current = readMol(mi, current, mol)) != null) {
            Molecule mainMol = (Molecule)current.getMainMoleculeGraph();
            if (mdocs != null) {
                mdocs.addElement(mainMol);
                mol = new RgMolecule();
                current = new MDocument(mol);
            }
            else if (mainMol == mergedMol) {
                mol = new RgMolecule();
            }
            else {
                mainMol.setAtomSetSeqs(multiIndex);
                mergedMol.fuse(mainMol);
                mergedMol.setEndPosition(mainMol.getEndPosition());
                mol = new RgMolecule();
            }
            // Yields between records and rechecks iamDead, so die() stops a long multi-record read
            // within one record.
            Thread.yield();
            if (iamDead) {
                return;
            }
            multiIndex++;
        }
        if (mdocs != null) {
            // With no records, separate mode gives an empty array, while merged mode still gives
            // one empty molecule.
            mdocs.copyInto(loadedMolecules = new Molecule[mdocs.size()]);
        }
        else {
            current = new MDocument(mergedMol);
            loadedMolecules = new Molecule[1];
            loadedMolecules[0] = mergedMol;
        }
    }

    /**
     * Load and store an abbreviation database file
     */
    private void loadAbbrevGroups() throws Exception
    {
        // Reads the whole stream with the platform default charset; every line, including the last
        // one, ends up with a single '\n', whatever the original line ends were.
        StringBuffer sb = new StringBuffer();
        InputStreamReader inReader = new InputStreamReader(inputStream);
        LineNumberReader smir = new LineNumberReader(inReader);
        String ln;
        do {
            ln = smir.readLine();
            if (ln != null) {
                sb.append(ln);
                sb.append('\n');
            }
        } while (ln != null);
        loadedAbbrevGroups = sb.toString();
    }

    /**
     * Document importers fill or reuse the current document; other importers fill mol, which is
     * wrapped in a new MDocument; both return null at the end of the input.
     */
    private static MDocument readMol(MolImportIface mi,
            MDocument current, Molecule mol)
                throws IOException
    {
        if (mi instanceof MDocumentImportIface) {
            return ((MDocumentImportIface)mi).readDocument(current);
        }
        else {
            current = null;
            if (mi.readMol(mol)) {
                current = new MDocument(mol);
            }
            return current;
        }
    }

    /**
     * Execute a RasMol script file
     */
    private void loadScript(CallbackIface molPanel) throws Exception {
        // Hands the base URL, the script vector and then the stream to the scripter module in that
        // order; an Exception returned by the last call is thrown into run's error handling.
        Object rdata = null;
        MarvinModule scripter;
        try {
            scripter = (MarvinModule)MarvinModule.load("view.RasMolScripter", molPanel);
        }
        catch (SecurityException ex) {
            if (iamDead) {
                return;
            }
            molPanel.callback("error", ex);
            return;
        }
        scripter.modfunc(baseURL);
        scripter.modfunc(scriptCode);
        rdata = scripter.modfunc(inputStream);
        if (rdata != null && rdata instanceof Exception) {
            throw (Exception)rdata;
        }
    }

    /**
     * Lowers the instance count raised in the constructors.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        synchronized (MolLoader.class) {
            numberOfInstances--;
        }
    }
}
