package beldetia.formats;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.marvin.io.SeekableInputStream;
import beldetia.marvin.modules.MrvImport;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A molecule/molecular document importer.
 */
public class MolImporter extends MDocSource {

    private MolInputStream          molInputStream = null;
    private MolImportIface          molImportModule = null;
    private String                  molImportModuleOptions = null;
    private boolean                 molImportModuleInitialized = false;

    /** For seekability to record #0 */
    private long                    molInputStreamOffset0;
    private int                     molInputStreamLineCount0;
    
    
    /** 
     * indicates whether the file is rewindable, if it is files positions of the molecule 
     * records are stored in this variable. If not this is null.
     */
    private boolean                 seekSupportInitialized = false;
    private long[]                  positions = null;
    private int[]                   lineCounts = null;
    
    private ObjectInputStream       objectInputStream = null;

    // passed parameters

    private File                    moleculeFile = null;
    private String                  inputFormat = null;
    private String                  importOptions = null;
    private int                     importMetaOptions = 0;

    /**
     * The optionFlags parameter can be used to select
     * the importer method, which should be used for retrieving the
     * molecules from input stream or the moleculeFile. (readMol, readMolMovie, ...) 
     */
    private int     optionFlags = 0;

    private boolean queryMode = false;
    private boolean grabbingEnabled = false;
    private String  grabbedMoleculeString = null;
    /** Stores the headers of a molecule file, which are read by the molImportModule. */
    private String  molFileHeader = null;

    private String encoding = null;
    
    /**
     * Option flag: all molecules of the stream are read into one document
     * as a molecule movie.
     */
    public static final int F_MOLMOVIE = 0x01;

    // internal variables
    private int     recordCountMax;
    private int     recordCountReadMax;
    private int     nextRecordIndex;
    private long    filePositionMax;
    private boolean endReached;
    private MDocument               documentBuf = null;
    private Molecule                moleculeBuf = null;

    
    private String fileName = null;

    /**
     * Constructs an uninitialized MolImporter.
     */
    public MolImporter() {
    }
    
    /**
     * Constructs a MolImporter for reading from l input stream.
     *
     * @param l Input stream containing molecules to be imported
     */
    public MolImporter(InputStream l) throws IOException, MolFormatException {
        init(l, null, null, null);
    }

    /**
     * Constructs a MolImporter for reading from l input stream, using
     * the given import options.
     *
     * @param l Input stream containing molecules to be imported
     * @param options format and import options used by the importer
     */
    public MolImporter(InputStream l, String options) throws IOException, MolFormatException {
        this(l, options, null);
    }

    public MolImporter(InputStream l, String options, String encoding) throws IOException, MolFormatException {
        init(l, options, null, encoding);
    }

    /**
     * Constructs a MolImporter for reading from the molecule File.
     *
     * @param s File containing molecules to be imported
     * @exception IOException the file cannot be read
     */
    public MolImporter(File s, String options) throws IOException, MolFormatException {
        init(new SeekableInputStream(s), options, s.getName(), null);
        moleculeFile = s;
        fileName = s.getPath();
    }

    /**
     * Constructs a MolImporter for reading from the molecule file specified by the filename.
     *
     * @param s Name of the file containing molecules to be imported
     * @exception IOException the file cannot be read
     */
    public MolImporter(String s) throws IOException, MolFormatException {
        this(s, null, null);
    }

    /**
     * Constructs a MolImporter for reading from the molecule file specified by the filename.
     * It enables a progress monitor for monitoring the reading if progressMsg is given.
     *
     * @param s Name of the file containing molecules to be imported
     * @exception IOException the file cannot be read
     */
    public MolImporter(String s, Object parent, String progressMsg) throws IOException, MolFormatException {
        setOptions(null);
        init(s, parent, progressMsg, null);
    }

    /**
     * Returns the filename
     * @return filename
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String s) throws IOException, MolFormatException {
        if (molInputStream != null || objectInputStream != null) {
            close();
            molInputStream = null;
            objectInputStream = null;
        }
        init(s, null, null, null);

        molImportModuleInitialized = false;
        seekSupportInitialized = false;
    }

    /**
     * Returns the input File if the MolImporter was initialized
     * with a File or with the filename of a file.
     * @return the File or null
     */
    public File getFile() {
        return moleculeFile;
    }

    public String getOptions() {
        return importOptions;
    }

    public void setOptions(String options) {
        importOptions = options;
    }

    /**
     * Returns true if the grabbing of the molecule strings was enabled.
     * @return true if the grabbing of the molecule strings was enabled.
     * @see #readDoc
     * @see #readMol
     */
    public boolean isGrabbingEnabled() {
        return grabbingEnabled;
    }

    /**
     * Enables/disables the grabbing of the molecule strings.
     * @see #isGrabbingEnabled
     */
    public void setGrabbingEnabled(boolean enabled) {
        grabbingEnabled = enabled;
    }

    public String getGrabbedMoleculeString() {
        return molFileHeader + grabbedMoleculeString;
    }

    public int getOptionFlags() {
        return optionFlags;
    }

    /**
     * Sets the F_XXX flag constants specifying the read method (e.g. F_MOLMOVIE for readMolMovie).
     * @param flags F_XXX flag constants.
     */
    public void setOptionFlags(int flags) {
        optionFlags = flags;
    }

    /**
     * Specifies whether the stream has to be read in MULTISET mode.
     */
    public boolean isMultiSet() {
        // bit 1 of the meta options: multi-set mode
        return (importMetaOptions & 1) != 0;
    }

    

    /**
     * Wraps the stream into a Swing progress monitor stream if Swing is available
     * and the stream is not seekable.
     */
    private InputStream createProgressMonitorInputStream(String filename, Object parent, String format, InputStream in) {
        // replace %p with the filename
        int p = format.indexOf("%p");
        if (p >= 0) {
            format = format.substring(0, p).concat(filename).concat(format.substring(p + 2));
        } 

        if (in instanceof SeekableInputStream) {
            return in;
        }
        try {
            Class mis = Class.forName("javax.swing.ProgressMonitorInputStream");
            Class component = Class.forName("java.awt.Component");
            
            Constructor construct = mis.getConstructor(new Class[] {
                component,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass,
                inputStreamClass == null ? (inputStreamClass = classForName("java.io.InputStream")) : inputStreamClass
            }); 
                
            return (InputStream) construct.newInstance(new Object[] {
                parent, format, in
            });

        } catch (Exception ex) {
        }
        return in;
    }





    /**
     * Initializes the MolImporter from a SeekableInputStream or a MonitorableInputStream specified by its filename
     * 
     * If the argument specifies a filename which begins with "ftp:/" or "http:/" a
     * connection is opened to the given host allowing the url to be read.
     * 
     * @param spec file specification in the form of <b>"filename"</b> or 
     *        <b>"filename;importoptions"</b>
     * @param parent used by ProgressMonitorInputStream if specified
     * @param progressMonitorText text of the ProgressMonitorInputStream, %p will be replaced with the filename
     * @see MFileFormatUtil#splitFileAndOptions
     * @see MFileFormatUtil#splitFormatAndOptions
     */
    private void init(String spec, Object parent, String progressMonitorText, String encoding) throws IOException, MolFormatException {
        InputStream in;
        String name[] = MFileFormatUtil.splitFileAndOptions(spec);
        if (name[0].startsWith("http:/") || name[0].startsWith("ftp:/")) {
            URL url = new URL(name[0]);
            URLConnection uc = url.openConnection();
            InputStream connin = uc.getInputStream();
            in = new MonitorableInputStream(connin, uc.getContentLength());
        } else {
            File f = new File(name[0]);
            in = new SeekableInputStream(f);
            moleculeFile = f;
        }
        fileName = name[0];

        // create Swing progress monitor if available
        if (progressMonitorText != null) {
            in = createProgressMonitorInputStream(name[0], parent, progressMonitorText, in);
        }
        
        if (name[1] == null) {
            name[1] = getOptions();
        }
        try {
            init(in, name[1], spec, encoding);
        } catch (IOException ex) {
            in.close();
            throw ex;
        }
    }

    private void init(InputStream l, String options, String spec, String encoding) throws IOException, MolFormatException {
        molInputStreamOffset0 = 0;
        molInputStreamLineCount0 = 0;
        recordCountMax = 0;
        recordCountReadMax = 0;
        nextRecordIndex = 0;
        filePositionMax = 0;
        endReached = false;

        this.encoding = encoding;

        options = setEncoding(options);
        importOptions = options;

        // split format and options
        String fmtopt[] = MFileFormatUtil.splitFormatAndOptions(options);
        importMetaOptions = MFileFormatUtil.preprocessFormatAndOptions(fmtopt);

        String format = fmtopt[0];
        if (format == null) {
            format = MFileFormatUtil.getUnguessableFormat(spec);
        }

        if (l instanceof MolInputStream) {
            molInputStream = (MolInputStream) l;
        } else {
            molInputStream = new MolInputStream(l, format, this.encoding, spec);
        }
        format = molInputStream.getFormat();
        if (format.equals("beldetia.struc.Molecule")) {
            objectInputStream = new ObjectInputStream(l);
            objectInputStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "beldetia.**;java.lang.*;java.util.*;java.awt.Color;!*"));
            molInputStream = null;
            molImportModule = null;
        } else {
            Object mimp;
            // chop everything from the format string after the colon, including the colon
            int i = format.indexOf(':');
            if (i >= 0) {
                format = format.substring(0, i);
            }

            String moduleName;
            if (format.equals("mol") ||
                format.equals("csmol") ||
                format.equals("sdf") ||
                format.equals("cssdf") ||
                format.equals("rgf") ||
                format.equals("csrgf") ||
                format.equals("rxn") ||
                format.equals("csrxn") ||
                format.equals("rdf") ||
                format.equals("csrdf")) {
                moduleName = "MolImport";
            } else if (format.equals("smarts")) {
                moduleName = "SmilesImport";
                fmtopt[1] = fmtopt[1] == null ? "s" : "s".concat(fmtopt[1]);
            } else if (format.equals("cxsmarts")) {
                moduleName = "CxsmilesImport";
                fmtopt[1] = fmtopt[1] == null ? "s" : "s".concat(fmtopt[1]);
            } else {
                moduleName = new StringBuffer().append(String.valueOf(format.charAt(0)).toUpperCase()).append(format.substring(1)).append("Import").toString();
            }
    
            inputFormat = format;
            String impffName = "beldetia.marvin.modules." + moduleName;
            try {
                molImportModule = (MolImportIface) Class.forName(impffName).newInstance();
    
            } catch (ClassNotFoundException ex) {
                throw new MolFormatException("Cannot import " + format + " format", ex);
    
            } catch (Exception ex) {
                throw new MolFormatException("Internal error: cannot create new instance for the " + format + " importer module", ex);
            } 

            molImportModuleOptions = fmtopt[1];
        }
    }

    /**
     * The encoding specified in the import options is used only if no encoding was set
     * in the constructor arguments.
     * 
     * @param options
     * @return options without encoding specification
     */
    private String setEncoding(String options) {
        if (options == null) {
            return null;
        }
        String encopts[] = MFileFormatUtil.getEncodingFromOptions(options);
        if (encoding == null) {
            MFileFormatUtil.testEncoding(encopts[0]);
            encoding = encopts[0];
        }

        return encopts[1];
    }

    /**
     * Initializes the import module if needed.
     */
    private void initMolImportIfNeeded() throws IOException {
        if (!molImportModuleInitialized) {
            String options = molImportModuleOptions;
            String format = inputFormat;
            // if the current read is governed by the parsing rules of SMILES strings
            if (getQueryMode() &&
                (format.equals("smiles") || format.equals("cxsmiles"))) {
                if (options == null) {
                    options = "s";
                } else if (!options.startsWith("s")) {
                    options = "s".concat(options);
                }
            }

            molInputStream.startGrabLines();
            molImportModule.initMolImport(molInputStream, options);
            molFileHeader = molInputStream.endGrabLines();
            molImportModuleInitialized = true;
            molInputStreamOffset0 = molInputStream.getFilePointer();
            molInputStreamLineCount0 = molInputStream.getLineCount();
        }
    }















    /**
     * Sets up the record position tables if the input stream can be seeked.
     */
    private void initSeekSupportIfNeeded() throws IOException {
        if (seekSupportInitialized) {
            return;
        }
        initMolImportIfNeeded();

        boolean opstream = false;
        if (molImportModule != null &&
            molImportModule instanceof MDocumentImportIface &&
            molInputStream != null) {
                MolInputStream mis = ((MDocumentImportIface) molImportModule).getMolInputStream();
            opstream = mis != null && mis != molInputStream;
        }

        // molInputStream can be seeked to the position when the module was initialized.
        if (molInputStream != null &&
            molInputStream.isSeekable() &&
            !opstream) {
            positions = new long[1];
            positions[0] = molInputStreamOffset0;
            lineCounts = new int[1];
            lineCounts[0] = molInputStreamLineCount0;
        } else {
            positions = null;
            lineCounts = null;
        }
        
        seekSupportInitialized = true;
    }








    /**
      * When using SMILES format, then queryMode has to be set to true when
      * importing structures to be used as queries in a search.
      *
      */
    public boolean getQueryMode() {
        return queryMode;
    }

    /**
     * Sets the queryMode.
     * @param b If this is set to true then the strings will be treated as queries.
     */
    public void setQueryMode(boolean b) {
        queryMode = b;
    }

    /**
     * Returns an beldetia.struc.Molecule without an associated MDocument.
     * @return the molecule read from the input stream, or null if there are no more molecules.
     */
    public Molecule read() throws IOException {
        Molecule ret;
        Molecule moldoc = null;
        if (objectInputStream != null) {
            ret = readMolFromObjectInputStream();
            if (ret != null) {
                incNextRecordIndex(true);
            }
        } else {
            // readMol counts the record itself
            ret = read(molInputStream, this);
        }
        return ret;
    }

    public Molecule createMol() throws IOException {
        initMolImportIfNeeded();
        return molImportModule.createMol();
    }

    private static Molecule read(MolInputStream molInputStream, MolImporter molImporter) throws IOException {
        Molecule mol;
        if ((mol = molImporter.readMol(molImporter.createMol())) != null) {
            return mol.getSimplifiedMolecule();
        }
        return null;
    }

    /**
     * Reads a MDocument.
     * @return a new MDocument if a molecule has been read, otherwise null.
     */
    public MDocument nextDoc() throws IOException {
        return readDoc(null, null);
    }

    /**
     * Reads the molecules and fills the document.
     *
     * @param md The document to be filled. If it is null, it is created.
     * @param mol The molecule of the document, which will be the main molecule of the document. If it is null, it is created.
     *
     * @return the document if a molecule has been read into it, otherwise null.
     * @see beldetia.marvin.util.MDocumentImportIface
     */
    public MDocument readDoc(MDocument md, Molecule mol) throws IOException {

        final MolImportIface module = molImportModule;

        MDocument ret;
        if (objectInputStream != null) {
            try {
                Object obj = objectInputStream.readObject();
                if (obj == null) {
                    endReached = true;
                    throw new IOException("Serialized object " + obj + " is not a molecule");
                } else {
                    incNextRecordIndex(true);
                    if (obj instanceof MDocument) {
                        ret = (MDocument) obj;
                    } else if (obj instanceof MoleculeGraph) {
                        ret = new MDocument((MoleculeGraph) obj);
                    } else {
                        endReached = true;
                        throw new IOException("Serialized object " + obj + " is not a molecule");
                    }
                }

            } catch (EOFException ex) {
                ret = null;
                endReached = true;

            } catch (ClassNotFoundException ex) {
                endReached = true;
                throw new IOException("Serialized object is of unknown class");
            }

        } else { // if (objectInputStream != null)
            initMolImportIfNeeded();
            final MolInputStream in = molInputStream;

            if (isGrabbingEnabled()) {
                in.startGrabLines();
            }

            boolean ok;
            if (module instanceof MDocumentImportIface) {
                ret = ((MDocumentImportIface) module).readDocument(md);
                if (ret != null) {
                    incNextRecordIndex(true);
                } else {
                    endReached = true;
                }
                grabbedMoleculeString = in.endGrabLines();
            } else {
                if (md == null) {
                    if (mol == null) {
                        mol = module.createMol();
                    }
                    md = new MDocument(mol);
                } else {
                    md.clear();
                }
                mol = (Molecule) md.getMainMoleculeGraph();
    
                if (isMultiSet()) {
                    mol = MolLoader.readMultiSet(module, mol);
                    if (mol != null) {
                        incNextRecordIndex(true);
                    }
                    grabbedMoleculeString = in.endGrabLines();
                    if (mol == null) {
                        ret = null;
                        endReached = true;
                    } else {
                        ret = md;
                    }
                } else {
                    if ((optionFlags & F_MOLMOVIE) != 0) {
                        md = readMolMovie(md);
                        ok = md != null;
                    } else {
                        ok = module.readMol(mol);
                    }
                    
                    if (ok) {
                        incNextRecordIndex(true);
                    } else {
                        endReached = true;
                    }
                    grabbedMoleculeString = in.endGrabLines();
    
                    if (ok) {
                        ret = md;
                    } else {
                        ret = null;
                    }
                }
                
            } // if (module instanceof MDocumentImportIface)
        } // if (objectInputStream != null)
        return ret;
    }

    private MDocument readMolMovie(MDocument md) throws IOException {
        final MolImportIface module = molImportModule;
        Molecule mol = (Molecule) md.getMainMoleculeGraph();
        // read the frames of the movie into a list
        List v = new ArrayList();
        while (module.readMol(mol)) {
            v.add(mol);
            mol = createMol();
        }

        int size = v.size();
        if (size == 0) {
            md = null;
        } else if (size == 1) {
            // leave the original molecule in the document
        } else {
            Molecule[] moleculearray = new Molecule[v.size()];
            v.toArray(moleculearray);
            md = new MDocument(moleculearray);
        }
        return md;
    }

    /**
     * Reads the next molecule into the passed molecule if possible.
     * @param mol the molecule to be initialized with the loaded molecule
     * @return the molecule read, or null if no molecule has been read.
     */
    public Molecule readMol(Molecule mol) throws IOException {
        if (objectInputStream != null) {
            mol = readMolFromObjectInputStream();
            if (mol != null) {
                incNextRecordIndex(true);
            }
            return mol;
        } else {
            initMolImportIfNeeded();
            final MolImportIface module = molImportModule;
            final MolInputStream in = molInputStream;
    
            if (isGrabbingEnabled()) {
                in.startGrabLines();
            }

            if (isMultiSet()) {
                mol = MolLoader.readMultiSet(module, mol);
                if (mol != null) {
                    incNextRecordIndex(true);
                }
                grabbedMoleculeString = in.endGrabLines();
                return mol;
            }
    
            if (module instanceof MDocumentImportIface) {
                MDocument md;
                if ((md = mol.getDocument()) == null) {
                    md = new MDocument(mol);
                } else {
                    md.clear();
                }
                md = ((MDocumentImportIface) module).readDocument(md);

                grabbedMoleculeString = in.endGrabLines();
                if (md != null) {
                    incNextRecordIndex(true);
                    mol = (Molecule) md.getMainMoleculeGraph();
                } else {
                    mol = null;
                }
                return mol;
            } else {
                boolean ok = module.readMol(mol);
                grabbedMoleculeString = in.endGrabLines();
                
                if (ok) {
                    incNextRecordIndex(true);
                    return mol;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Initializes the passed molecule with the loaded molecule.
     * @param mol The molecule which is initialized with the mol loaded from stream
     * @return true if the passed molecule was initialized with the loaded molecule.
     * @throws IOException
     */
    public boolean read(Molecule mol) throws IOException {
        if (objectInputStream != null) {
            Molecule mol2 = readMolFromObjectInputStream();
            if (mol2 != null) {
                incNextRecordIndex(true);
                mol2.clonecopy(mol);
                return true;
            }
            return false;
        } else {
            initMolImportIfNeeded();
            final MolImportIface module = molImportModule;
            final MolInputStream in = molInputStream;
    
            if (isGrabbingEnabled()) {
                in.startGrabLines();
            }

            if (isMultiSet()) {
                mol = MolLoader.readMultiSet(module, mol);
                grabbedMoleculeString = in.endGrabLines();
                if (mol != null) {
                    incNextRecordIndex(true);
                    return true;
                }
                return false;
            }
    
            boolean ok = false;
            if (module instanceof MDocumentImportIface) {
                MDocument md;
                if ((md = mol.getDocument()) == null) {
                    md = new MDocument(mol);
                }
                md = ((MDocumentImportIface) module).readDocument(md);

                grabbedMoleculeString = in.endGrabLines();
                if (md != null) {
                    incNextRecordIndex(true);
                    if (((Molecule) md.getMainMoleculeGraph()) == mol) {
                        ok = true;
                    }
                }
                return ok;
            } else {
                ok = module.readMol(mol);
                grabbedMoleculeString = in.endGrabLines();
                
                if (ok) {
                    incNextRecordIndex(true);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    

    /**
     * Reads a serialized molecule from the object input stream.
     * @return the molecule read, or null at the end of the stream.
     */
    private Molecule readMolFromObjectInputStream() throws IOException {
        try {
            Object obj = objectInputStream.readObject();
            if (obj == null)
                throw new IOException("Serialized object " + obj + " is not a molecule");
            else {
                if (obj instanceof MDocument)
                    return (Molecule) ((MDocument) obj).getMainMoleculeGraph();
                else if (obj instanceof Molecule)
                    return (Molecule) obj;
                else
                    throw new IOException("Serialized object " + obj + " is not a molecule");
            }
        } catch (EOFException ex) {
            return null;
        } catch (ClassNotFoundException ex) {
            throw new IOException("Serialized object is of unknown class");
        }
    }

    /**
     * Skips the next record found in this importer's input stream.
     * The method requires less computational resources than the read method.
     *
     * @return true if a record have been skipped successfully.
     */
    public boolean skipRecord() throws IOException {
        final MolImportIface module;
        boolean ok;
        if (objectInputStream != null) {
            try {
                objectInputStream.readObject();
            } catch (ClassNotFoundException ex) {
                endReached = true;
                throw JavaLangUtil.newIOException("Cannot skip serialized molecule", ex);
            }
            ok = true;
        } else {
            try {
                initMolImportIfNeeded();
            } catch (IOException ex) {
                endReached = true;
                throw ex;
            }
            module = molImportModule;
    
            if (module.isSkippingSupported()) {
                ok = module.skipMol();
            } else if (module instanceof MDocumentImportIface) {
                if (documentBuf == null) {
                    documentBuf = new MDocument(module.createMol());
                }
                ok = ((MDocumentImportIface) module).readDocument(documentBuf) != null;
            } else {
                if (moleculeBuf == null) {
                    moleculeBuf = module.createMol();
                }
                ok = module.readMol(moleculeBuf);
            }
        }
        if (ok) {
            incNextRecordIndex(false);
            return true;
        } else {
            endReached = true;
            return false;
        }
    }

    public boolean skipToNext() {
        final MolImportIface module;

        if (objectInputStream != null) {
            try {
                objectInputStream.readObject();
                incNextRecordIndex(false);
                return true;
            } catch (IOException ex) {
                return false;
            } catch (ClassNotFoundException ex) {
                return false;
            }
        } else {
            try {
                initMolImportIfNeeded();
            } catch (IOException ex) {
                return false;
            }
            module = molImportModule;

            if (module.skipToNext()) {
                try {
                    incNextRecordIndex(false);
                    return true;
                } catch (IOException ex) {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Checks whether the molecule Input Stream provides the functionality of rewindability.
     * @return true if and only if the stream is rewindable.
     */
    public boolean isRewindable() {
        try {
            initSeekSupportIfNeeded();
            return positions != null;
        } catch (IOException ex) {
            return false;
        }
    }



    /**
     * Seeks to the nextRecordIndex-th record from the beginning of the file.
     * The indexing is 0-based. If the recordIndex equals to the current position
     * then the stream is not repositioned.
     */
    public void seekRecord(int nextRecordIndex, MProgressMonitor pm) throws EOFException, IOException {
        if (nextRecordIndex == this.nextRecordIndex) {
            return;
        } else if (nextRecordIndex > this.nextRecordIndex) {
            int read = seekForward(nextRecordIndex, pm);
            if (read != nextRecordIndex) {
                throw new EOFException("Cannot seek beyond end of file.");
            }
        } else {
            if (objectInputStream != null) {
                throw new IOException("Cannot seek back in object input stream.");
            }
            if (isRewindable()) {
                initSeekSupportIfNeeded();
                molInputStream.seek(positions[nextRecordIndex], lineCounts[nextRecordIndex]);
                this.nextRecordIndex = nextRecordIndex;
            } else {
                throw new IOException("Cannot seek back in non-rewindable stream.");
            }
        }
    }

    /**
     * Seeks to the recordIndex-th record from the beginning of the file.
     * The indexing is 0-based.
     * recordIndex must be lower than the recordIndex in which the import process has already travelled.
     */
    protected void seekVisitedRecord(int nextRecordIndex) throws IOException {
        molInputStream.seek(positions[nextRecordIndex], lineCounts[nextRecordIndex]);
        this.nextRecordIndex = nextRecordIndex;
    }

    /**
     * Tells whether the end of the input stream has already been reached.
     * 
     * @return true if the end of stream has already been reached.
     * 
     * @see #estimateNumRecords()
     */
    public boolean isEndReached() {
        return endReached;
    }

    /**
     * Estimates the number of records in the whole stream.
     * 
     * @return the estimated number of records or -1 if the number cannot be estimated
     * 
     * @see #isEndReached()
     */
    public int estimateNumRecords() {
        int max = getRecordCountMax();

        if (isEndReached()) {
            return max;
        }

        long eof = 0;
        long pos = filePositionMax;

        try {
            eof = molInputStream.length();
        } catch (IOException ex) {
            // we have already read at least 'recordCountReadMax' records, so estimate twice as many
            return 2 * recordCountReadMax;
        }

        if (eof == 0 || pos == 0 || max == 0) {
            return -1;
        }
        
        int nrec = (int) Math.round((double) eof / pos * max);

        // if the received nrec is equals with the last read record increase it by 1
        if (nrec == max) {
            nrec++;
        }
        
        
        return Math.max(nrec, max);
    }


    public long tell() throws IOException {
        return molInputStream.getFilePointer();
    }

    /**
     * Returns the line count stored for the furthest record read, or the line count
     * of the stream if no positions are stored.
     */
    public int getLineCount() {
        try {
            initSeekSupportIfNeeded();
            return (lineCounts != null) ? lineCounts[recordCountMax] : molInputStream.getLineCount();           
        } catch (IOException ex) {
            return 0;
        }
    }

    // record number

    /**
     * Returns the record number that would be returned by the next "read()"
     * method call. The numbering of first record is 0.
     */
    public int getRecordCount() {
        return nextRecordIndex;
    }

    /**
     * Returns the maximum record number known by the molimporter. The numbering
     * of first record is 0.
     */
    public int getRecordCountMax() {
        return recordCountMax;
    }

    /**
     * Increments the record counter.
     */
    private void incNextRecordIndex(boolean readMode) throws IOException {
        int i = ++nextRecordIndex;
        if (objectInputStream == null) {
            initSeekSupportIfNeeded();
            long fpos = molInputStream.getFilePointer();
            if (positions == null) {
                recordCountMax = i;
                filePositionMax = fpos;
            } else {
                if (i >= positions.length) {
                    int len = (3 * (i + 1) + 1) / 2;
                    long[] posi = new long[len];
                    int[] liCo = new int[len];
                    System.arraycopy(positions, 0, posi, 0, i);
                    System.arraycopy(lineCounts, 0, liCo, 0, i);
                    positions = posi;
                    lineCounts = liCo;
                }

                int lineCount = molInputStream.getLineCount();

                if (i >= recordCountMax) {
                    recordCountMax = i;
                    filePositionMax = fpos;
                }
                
                positions[i] = fpos;
                lineCounts[i] = lineCount;
            }
        } else {
            if (i > recordCountMax) {
                recordCountMax = i;
            }
        }

        if (readMode && i > recordCountReadMax) {
            recordCountReadMax = i;
        }
    }

    // closers

    public void close() throws IOException {
        if (objectInputStream != null) {
            objectInputStream.close();
        } else {
            if (molInputStream != null) {
                molInputStream.close();
            }
        }
    }

    /**
     * Returns the file format.
     * @return the file format (the default format has no options).
     * e.g. "sdf", "sdf:v3000" or "beldetia.struc.Molecule"
     */
    public String getFormat() {
        if (objectInputStream != null) {
            return "beldetia.struc.Molecule";
        } else {
            return molInputStream != null ? molInputStream.getFormat() : null;
        }
    }

    /**
     * Template method: Imports a strucure byte array to a newly created
     * Molecule
     * 
     * @param molfile stringwrapped molfile
     * @return a new instance of a Molecule read from the byte array.
     * @throws MolFormatException if the molecule cannot be imported
     */
    public static Molecule importMol(byte[] molfile) throws MolFormatException {
        if (molfile == null) {
            return null;
        } else {
            MolImporter mi = null;
            MolInputStream min = null;
            Molecule mol;
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(molfile);
                min = new MolInputStream(bais);
                mi = new MolImporter(min);
                mol = read(min, mi);
                return mol;
            } catch (MolFormatException ex) {
                throw ex;
            } catch (IOException ex) {
                int lineNum = min == null ? 0 : min.getLineCount();
                throw toMolFormatException(ex, lineNum);
            }
        }
    }

    /**
     * Template method: Initializes the passed byte array molfile into the newly
     * created or reseted passed Molecule
     * 
     * @param molfile
     *            stringwrapped molfile
     * @param mol
     *            a Molecule to be initialized
     * @throws MolFormatException
     */
    public static boolean importMol(byte[] molfile, Molecule mol) throws MolFormatException {
        if (molfile == null) {
            return false;
        } else {
            MolImporter mi = null;
            try {
                mi = new MolImporter(new ByteArrayInputStream(molfile));
                return mi.read(mol);
            } catch (MolFormatException ex) {
                throw ex;
            } catch (IOException ex) {
                int lineNum = mi == null ? 0 : (mi.molInputStream == null ? 0 : mi.molInputStream.getLineCount());
                throw toMolFormatException(ex, lineNum);
            }
        }
    }

    /**
     * Template method: Imports a byte array molfile into an MDocument.
     * 
     * @param molfile
     *            byte array representing an MDocument to be imported e.g. could
     *            represent a molfile.
     * @return a new instance of an MDocument that contains the single molecule
     *         read from the byte array.
     * @throws MolFormatException
     *             if the molecule can not be imported e.g. if the molfile is
     *             broken
     */
    public static MDocument importDoc(byte[] molfile) throws MolFormatException {
        if (molfile == null) {
            return null;
        } else {
            MolImporter mi = null;
            MDocument mol;
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(molfile);
                mi = new MolImporter(bais);
                mol = mi.readDoc(null, null);
                return mol;
            } catch (MolFormatException ex) {
                throw ex;
            } catch (IOException ex) {
                int lineNum = mi == null ? 0 : (mi.molInputStream == null ? 0 : mi.molInputStream.getLineCount());                
                throw toMolFormatException(ex, lineNum);
            }
        }
    }

    private static MolFormatException toMolFormatException(Exception ex, int line) {

        StringBuffer sb = new StringBuffer();
        if (line > 0) {
            sb.append("Line " + line);
            sb.append(": ");
        }
        sb.append(ex.getMessage());
        return new MolFormatException(sb.toString(), ex);
    }
    
    
    /**
     * Template method: Imports a stringwrapped molfile to a newly created
     * Molecule
     * 
     * @param molfile
     *            representing a single molecule string if this string represents
     *            multiple molecules then only the first is read.
     * @return a new instance of a Molecule read from the String.
     * @throws MolFormatException
     *             if the molecule can not be imported e.g. if the molfile is
     *             broken
     */
    public static Molecule importMol(String molfile) throws MolFormatException {
        return molfile == null ? null : importMol(molfile.getBytes());
    }

    /**
     * Template method: Initializes the passed stringwrapped molfile into the newly
     * created or reseted passed Molecule
     * 
     * @param molfile
     *            string representing a single molecule string if this string
     *            represents multiple molecules then only the first is read.
     * @param mol
     *            a Molecule to be initialized
     * @throws MolFormatException
     *             if the molecule can not be imported e.g. if the molfile is
     *             broken
     */
    public static boolean importMol(String molfile, Molecule mol) throws MolFormatException {

        return molfile != null && importMol(molfile.getBytes(), mol);
    }

    public MPropertyContainer getGlobalProperties() {
        MPropertyContainer mp = null;
        if (molImportModule instanceof MrvImport) {
            mp = ((MrvImport) molImportModule).getGlobalProperties();
        }
        return mp;
    }

    static Class objectClass;
    static Class inputStreamClass;
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
}
