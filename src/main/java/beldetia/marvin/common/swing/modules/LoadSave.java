/*
 * Loads molecules from files into a MolPanel and writes them back, driven by string commands
 * passed through callback. A "setCommand" call normally fires a one-shot Swing Timer, and
 * actionPerformed then shows file choosers and dialogs on the event thread. A worker LoadSave
 * built from the parent's fields does the file work on its own thread, and after success run()
 * re-enters itself through SwingUtilities.invokeLater to copy the file, format, molecule and
 * command back to the parent and notify the panel. Saving first converts the molecule to header,
 * body and footer strings in prepareSaving, then save writes them according to saveMode.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * Each instance acts either as the long-lived handler registered with a panel or, when parent is
 * set, as a one-shot worker whose run() executes once on a fresh thread and possibly once more on
 * the event thread.
 */
public class LoadSave extends LoadSaveBase implements CallbackIface, ActionListener, Runnable {
    /**
     * Outcomes of the save dialogs. CANCEL and NO write nothing, and NO makes the callers show the
     * file chooser again. OVERWRITE replaces one record in an existing file, RECREATE writes
     * header, body and footer to the file, and APPEND adds the body to an existing file.
     */
    private static final int SAVE_CANCEL = 0;
    private static final int SAVE_NO = 1;
    private static final int SAVE_OVERWRITE = 2;
    private static final int SAVE_RECREATE = 3;
    private static final int SAVE_APPEND = 4;

    /**
     * Positions in the command array: file, format, action name, molecule and molecule count; the
     * count slot is read only for "saveAll" and "saveMore".
     */
    protected static final int I_FILE = 0, I_FMT = 1, I_CMD = 2, I_MOL = 3, I_MOLCOUNT = 4;
    protected Object[] command;

    /**
     * Non-null only in worker instances; their second run() writes results into this object.
     */
    private LoadSave parent = null;
    /**
     * Set before a worker re-queues itself with invokeLater, so that the queued run() takes the
     * hand-back branch instead of repeating the file operation.
     */
    private boolean secondRun = false;
    /**
     * Zero-based record number chosen on the last open; a later "save" offers it as the default
     * record to overwrite.
     */
    private int importedMoleculeIndex = -1; // the last imported
    private File moleculeFile = null;
    private File cwd = null;
    private String format = null;
    private Molecule molecule = null;
    private boolean moleculeIsReaction = false;
    private boolean saveMoreMols = false;
    /**
     * When false, "saveAs" and "save" run synchronously in the caller's thread and no worker or
     * Timer is created; "open", "saveAll" and "saveMore" are dispatched only through the Timer.
     */
    private boolean inNewThread = true; // can be set to false with callback("setInNewThread",false)
    /**
     * Output produced by prepareSaving and consumed by save; they are cleared before each
     * conversion and again after each save dialog, once a worker has taken its copies.
     */
    private String moleculeHeaderStr = null, moleculeStr = null, moleculeFooterStr = null;
    /**
     * Result of the last dialog; save() switches on it and the saveAs loops repeat while it is
     * SAVE_NO.
     */
    private int saveMode = SAVE_CANCEL;
    private int debug = 0;
    /**
     * Zero-based, ascending, duplicate-free molecule indices chosen for "saveMore"; null
     * otherwise.
     */
    private int[] icells = null;

    /**
     * Starts file dialogs in the home directory for desktop applications or on macOS with a code
     * base, otherwise in the working directory. A SecurityException leaves cwd null, and
     * makeChooser then uses the JFileChooser default directory.
     */
    public LoadSave() {
        try {
            if (((Environment.MACOS && Environment.getCodeBase() != null) ||
                    Environment.isDesktopApplication())) {
                cwd = new File(System.getProperty("user.home")); // defaulting to home directory
            } else {
                cwd = new File(System.getProperty("user.dir"));
            }
        }
        catch (SecurityException e) {
        }
    }

    /**
     * Worker constructor. It takes over the parent's fields so the parent can drop its molecule
     * and output strings right after this returns. The command and icells arrays are shared by
     * reference, not copied.
     */
    private LoadSave(LoadSave parent, File moleculeFile) {
        this.parent = parent;

        molPanel = parent.molPanel;
        debug = parent.debug;
        this.moleculeFile = moleculeFile;
        cwd = parent.cwd;
        format = parent.format;

        command = parent.command;
        molecule = parent.molecule;
        moleculeIsReaction = parent.moleculeIsReaction;
        saveMoreMols = parent.saveMoreMols;
        icells = parent.icells;

        moleculeHeaderStr = parent.moleculeHeaderStr;
        moleculeStr = parent.moleculeStr;
        moleculeFooterStr = parent.moleculeFooterStr;

        importedMoleculeIndex = parent.importedMoleculeIndex;
        saveMode = parent.saveMode;

        // Starting the thread last ensures every field above is assigned before run() reads it.
        new Thread(this).start();
    }

    // Callback interface ///////////////////////////////////////////
    public Object callback(String action, Object parameter) {
        // Actions not listed fall through; every setter returns null and only "getFile" and
        // "getMol" return a value.
        if (action.equals("setMolPanel")) {
            molPanel = (MolPanel)parameter;
            if (molPanel != null) {
                // The debug level comes from the panel, which must answer "getDebug" with an
                // Integer.
                debug = ((Integer)molPanel.callback("getDebug", null)).intValue();
            } else {
                debug = 0;
            }
        } else if (action.equals("setFile")) {
            File file = (File)parameter;
            // A directory clears the current file but still becomes the chooser start directory
            // through setCwd.
            moleculeFile = (file.isDirectory()) ? null : file;
            setCwd(file);
        } else if (action.equals("setInNewThread")) {
            inNewThread = ((Boolean)parameter).booleanValue();
        } else if (action.equals("getFile")) {
            return moleculeFile;
        } else if (action.equals("getMol")) {
            return molecule;
        } else if (action.equals("setCommand")) {
            command = (Object[])parameter;
            // The 20 ms non-repeating Timer runs actionPerformed on the event dispatch thread, so
            // the dialogs it opens appear there after this callback has returned.
            if (inNewThread) {
                Timer timer = new Timer(20, this);
                timer.setRepeats(false);
                timer.start();
            } else if (command[I_CMD].equals("saveAs")) {
                saveAsPerformed(command);
            } else if (command[I_CMD].equals("save")) {
                savePerformed(command);
            }
        } else if (action.equals("simpleWrite")) {
            Object[] param = (Object[])parameter; // 0:File, 1:String, 2:Boolean(append)
            simpleWrite((File)param[0], (String)param[1], ((Boolean)param[2]).booleanValue());
        }
        return null;
    }

    // molecule filter for JFileChooser /////////////////////////////
    protected JFileChooser makeChooser(boolean isSave, int moleculeCount) {
        JFileChooser chooser = (cwd != null) ? new JFileChooser(cwd) : new JFileChooser();
        // initFilters() may return an altered file: check it
        File choosedFile = initFilters(chooser, isSave, moleculeFile, format, moleculeCount);
        if (choosedFile != null) {
            chooser.setSelectedFile(choosedFile);
        }
        return chooser;
    }

    /**
     * Builds a space-separated list of format tokens, adds one filter per token and picks the
     * default filter. Saving one molecule offers the widest list, saving several a shorter one,
     * and opening starts with ALL_STRUCTURE_FILES and gzip. The inchi token is left out whenever
     * Environment.UNTRUSTED is set.
     */
    private File initFilters(JFileChooser chooser, boolean isSave, File moleculeFile,
                             String format, int moleculeCount) {
        StringBuffer formats = new StringBuffer();
        if (isSave) {
            if (moleculeCount == 1) {
                formats.append("mrv ");
                formats.append(" cxsmiles cxsmarts abbrevgroup");
                formats.append(" csmol cssdf csrdf csrxn");
                formats.append(" cml");
                formats.append(" cube");
                if (!Environment.UNTRUSTED) {
                    formats.append(" inchi");
                }
                formats.append(" name");
                formats.append(" mol mol:V3 sdf rdf rxn rxn:V3");
                formats.append(" peptide:1 peptide:3");
                formats.append(" pdb smiles smarts");
                formats.append(" mol2 sybyl xyz");
            } else {
                formats.append(" mrv ");
                formats.append(" cxsmiles cxsmarts abbrevgroup");
                formats.append(" cml");
                formats.append(" cssdf csrdf");
                if (!Environment.UNTRUSTED) {
                    formats.append(" inchi");
                }
                try {
                    // For several molecules the name format is offered only when the license
                    // manager reports an IUPACNaming license; any failure to load or query it just
                    // omits the token.
                    if (((Boolean)((CallbackIface)MarvinModule.load("LicenseManagerLoader", null, null, molPanel)).
                        callback("checkLicense", "IUPACNaming")).booleanValue()) {
                        formats.append(" name");
                    }
                } catch (Throwable t) {
                }
                formats.append(" sdf rdf");
                formats.append(" smiles smarts");
            }
        } else {
            formats.append("ALL_STRUCTURE_FILES gzip mrv ");
            formats.append(" cxsmiles cxsmarts abbrevgroup");
            formats.append(" csmdl");
            formats.append(" cml");
            formats.append(" cube");
            if (!Environment.UNTRUSTED) {
                formats.append(" inchi");
            }
            formats.append(" mol sdf rdf rxn");
            formats.append(" name");
            formats.append(" peptide");
            formats.append(" pdb smiles smarts");
            formats.append(" mol2 sybyl xyz");

        }
        StringTokenizer fs = new StringTokenizer(formats.toString());
        FileFilter currentFilter = chooser.getAcceptAllFileFilter();
        String correspondingFormat = format;
        // molPanel is dereferenced here, so setMolPanel must have been called with a non-null
        // panel before any chooser is built.
        String defaultSaveFormat = molPanel.getUserSettings().getDefaultSaveFormat();
        // A format that does not match the molecule's kind is switched, and a file name ending in
        // the old extension is renamed to match. For example, a reaction with format "mol" and
        // file "a.mol" gives "rxn": the path loses its last three characters, leaving "a.", and
        // "rxn" is appended, giving "a.rxn".
        if (format != null) {
            correspondingFormat = changeFormat(format, moleculeIsReaction);
            if (!correspondingFormat.equals(format)) {
                String filePath = moleculeFile.getPath();
                if (filePath.endsWith("." + format)) {
                    moleculeFile = new File(filePath.substring(0, filePath.length() - format.length()) + correspondingFormat);
                }
                format = correspondingFormat;
            }
        }
        String moleculeInputFormat = (molecule != null) ? molecule.getInputFormat() : null;
        chooser.resetChoosableFileFilters();
        MolFileFilter filter;
        boolean defaultIsSet = false;
        while (fs.hasMoreTokens()) {
            String fmt = fs.nextToken();
            filter = new MolFileFilter(fmt);
            chooser.addChoosableFileFilter(filter);

            // the first filter matching the current format (or, without a format,
            // the default save format or ALL_STRUCTURE_FILES) is selected by default
            if (defaultIsSet == false
                    && ((format != null && MFileFormatUtil.isSubFormatOf(format, fmt))
                    || (isSave && format == null && fmt.equals(defaultSaveFormat))
                    || (!isSave && format == null && fmt.equals("ALL_STRUCTURE_FILES"))
                    || (isSave && MFileFormatUtil.isSubFormatOf(fmt, format) && MFileFormatUtil.isSubFormatOf(fmt, moleculeInputFormat)))) {
                // The last alternative of the condition can select a filter even while a format is
                // set: the token must be a sub-format of both the current format and the
                // molecule's input format. defaultIsSet keeps the first match, so token order
                // decides ties.
                currentFilter = filter;
                defaultIsSet = true;
            }
        }
        chooser.setFileFilter(currentFilter);
        if (isSave) {
            try {
                // Without the accept-all filter a save dialog returns a MolFileFilter, which
                // saveAs uses to decide the format; if this call throws, the accept-all filter
                // simply stays.
                chooser.setAcceptAllFileFilterUsed(false);
            }
            catch (Throwable t) {
            }
        }
        // Returns the possibly renamed file. The moleculeFile and format fields are not changed
        // here, because the parameters shadow them.
        return moleculeFile;
    }

    /**
     * Maps a format to its reaction or molecule counterpart. For example "sdf" becomes "rdf" for a
     * reaction and "csrxn" becomes "csmol" otherwise, while "rgf" maps to "rxn" or "mol". Any
     * other format is returned unchanged.
     */
    private static String changeFormat(String format, boolean isReaction) {
        if (isReaction) {
            if (format.equals("mol") ||
                    format.equals("rgf")) {
                return "rxn";
            } else if (format.equals("sdf")) {
                return "rdf";
            } else if (format.equals("csmol")) {
                return "csrxn";
            } else if (format.equals("cssdf")) {
                return "csrdf";
            }
        } else {
            if (format.equals("rxn") ||
                    format.equals("rgf")) {
                return "mol";
            } else if (format.equals("rdf")) {
                return "sdf";
            } else if (format.equals("csrxn")) {
                return "csmol";
            } else if (format.equals("csrdf")) {
                return "cssdf";
            }
        }
        return format;
    }

    /**
     * Accepts a directory or a file; for a file its parent directory becomes cwd, and a null
     * argument or a file with no parent path leaves cwd as it was.
     */
    private void setCwd(File cwd) {
        if (cwd != null) {
            if (cwd.isDirectory()) {
                this.cwd = cwd;
            } else {
                String dir = cwd.getParent();
                if (dir != null) {
                    this.cwd = new File(dir);
                }
            }
        }
    }

    /**
     * A null molecule is replaced by an empty one so that isReaction, getDim and getInputFormat
     * have an object to work on. The dialog repeats while an answer or an unknown format leaves
     * saveMode at SAVE_NO.
     */
    private void saveAsPerformed(Object[] command) {
        Molecule mol = (Molecule)command[I_MOL];
        if (mol == null) {
            mol = new Molecule();
        }
        this.molecule = mol;
        moleculeIsReaction = mol.isReaction();
        JFileChooser chooser = makeChooser(true, 1);
        do {
            saveAs(chooser);
        } while (saveMode == SAVE_NO);
    }

    /**
     * Saves to the current file without a chooser when one is known. A No answer in prepareSaving
     * turns the command into "saveAs" and falls back to the chooser, while Cancel does nothing.
     */
    private void savePerformed(Object[] command) {
        Molecule mol = (Molecule)command[I_MOL];
        if (mol == null) {
            mol = new Molecule();
        }
        this.molecule = mol;
        moleculeIsReaction = mol.isReaction();
        if (moleculeFile != null) {
            // prepareSaving converts the molecule and shows its prompts before any worker starts,
            // so all of these dialogs stay on the calling thread.
            saveMode = prepareSaving(moleculeFile);
            if (saveMode == SAVE_NO) {
                command[I_CMD] = "saveAs"; // change command!
                JFileChooser chooser = makeChooser(true, 1);
                do {
                    saveAs(chooser);
                } while (saveMode == SAVE_NO);
            } else if (saveMode == SAVE_CANCEL) {
                // do nothing
            } else {
                if (inNewThread) {
                    // The worker takes molecule in its constructor, before this instance drops its
                    // own reference on the next line.
                    new LoadSave(this, moleculeFile);
                    this.molecule = null; // ! used to make automatic garbage collection possible
                } else {
                    run();
                }
            }
        } else {
            // With no file yet, the command is reissued as "saveAs" through callback, which either
            // schedules it with the Timer or runs it directly.
            command[I_CMD] = "saveAs"; // change command!
            callback("setCommand", command);
        }
    }

    // ActionListener interface /////////////////////////////////////
    // invoked by Timer
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() instanceof Timer) {
            Object[] command = this.command;
            // command[0]: file to save or open
            // command[1]: molecule file format
            // command[2]: "save", "saveAll", "saveMore", "open", "saveAs"
            // command[3]: molecule

            icells = null;
            saveMoreMols = false;

            if (command[I_CMD].equals("open")) {
                File file = null;
                // A File already in the command skips the chooser.
                if (command[I_FILE] != null &&
                        command[I_FILE] instanceof File) {
                    file = (File)command[I_FILE];
                } else {
                    JFileChooser chooser = makeChooser(false, 1);
                    // askForOpen
                    if (chooser.showOpenDialog(molPanel) == JFileChooser.APPROVE_OPTION) {
                        file = chooser.getSelectedFile();
                        String tmpFormat = format;
                        format = null;
                        // The chosen filter fixes the read format. ALL_STRUCTURE_FILES, or a
                        // filter that is not a MolFileFilter, leaves format null so that open()
                        // determines it.
                        FileFilter ff = chooser.getFileFilter();

                        if (ff instanceof MolFileFilter) {
                            String f = ((MolFileFilter)ff).getFormat();

                            if (f != null && !f.equals("ALL_STRUCTURE_FILES")) {
                                format = f;
                            }
                        }
                    }
                }
                if (file != null) {
                    // with exactly four command elements the file is opened in a new thread
                    if (this.command.length == 4) {
                        new LoadSave(this, file);
                    } else {
                        // open the molecule
                        this.moleculeFile = file;
                        // In this branch no worker thread starts; the panel is handed this
                        // instance with moleculeFile already set.
                        molPanel.callback("setFileFromLoadSave", this);
                    }
                }
            } else if (command[I_CMD].equals("saveAs")) {
                saveAsPerformed(command);
            } else if (command[I_CMD].equals("save")) {
                savePerformed(command);
            } else if (command[I_CMD].equals("saveAll") || command[I_CMD].equals("saveMore")) {
                saveMoreMols = true;
                // For these two commands the molecule count slot must hold an Integer.
                int molCount = ((Integer)command[I_MOLCOUNT]).intValue();

                // For "saveMore" the selection dialog repeats until it returns true. After a
                // cancel icells is null and the command ends. Otherwise the chooser is built for
                // the number of chosen molecules: input "2,5" gives molCount 2, while "3" alone
                // gives 1 and the single-molecule format list.
                if (command[I_CMD].equals("saveMore")) {
                    while (!enterMoreMolIndex(molCount));
                    if (icells == null) {
                        return;
                    }
                    molCount = icells.length;
                }
                // A count of one offers the single-molecule filter list, and any other count the
                // shorter list.
                JFileChooser chooser = makeChooser(true, molCount);
                do {
                    saveAs(chooser);
                } while (saveMode == SAVE_NO); // may cancel anyway
            }
        }
    }

    /**
     * Shows the save dialog and settles the output file and format. saveMode ends as SAVE_CANCEL
     * when the dialog is dismissed, and as SAVE_NO when the format is unknown or a prompt is
     * answered No, which makes the callers' loops show the dialog again.
     */
    private void saveAs(JFileChooser chooser) {
        int returnVal = chooser.showSaveDialog(molPanel);
        saveMode = SAVE_CANCEL;
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            if (file != null) {
                String formatName = format;
                setCwd(file);

                String fileExtension = MFileFormatUtil.getFileExtensionLC(file);

                FileFilter ff = chooser.getFileFilter();
                MolFileFilter mff = null;
                if (ff instanceof MolFileFilter) {
                    mff = (MolFileFilter)ff;
                    formatName = mff.getFormat();
                    // A name typed without an extension takes the selected filter's extension, so
                    // both the file name and the format come from the filter.
                    if (fileExtension == null) {
                        fileExtension = mff.getExtension();
                        file = new File(file.getPath() + "." + fileExtension); // replace the filename to contain the extension
                    }
                }
                if (fileExtension == null) {
                    // without an extension the format name is appended
                    if (formatName != null) {
                        file = new File(file.getPath() + "." + formatName);
                    }
                } else if ((mff == null || !mff.accept(file))
                        && (formatName == null || !formatName.equals("sybyl")
                        || !fileExtension.equals("mol"))) {
                    // the extension decides the format unless the filter accepts the file
                    // or a sybyl file is saved with .mol extension
                    formatName = MFileFormatUtil.getMostLikelyMolFormat("." + fileExtension);
                }
                // The filter, the extension and the previous format all failed to give a format,
                // so after the message the callers show the dialog again.
                if (formatName == null) {
                    JOptionPane.showMessageDialog(null,
                                                  "Cannot determine output format from extension for file "
                                                  + file.getName(),
                                                  "Unknown output file format",
                                                  JOptionPane.ERROR_MESSAGE);
                    saveMode = SAVE_NO;
                    return;
                }

                // The molecule's input format replaces the chosen format only when getSubFormat
                // finds it is a sub-format of it; otherwise the chosen format stays.
                format = getSubFormat(formatName, (molecule != null) ?
                                      molecule.getInputFormat() : null);

                // For several molecules only the file's existence is checked here; they are not
                // converted in this class but handed to the panel in run().
                if (saveMoreMols) {
                    // this should not be checked within the save() method
                    saveMode = confirmOverwrite(file);
                } else {
                    saveMode = prepareSaving(file);
                }
                // Both paths reach run(). A worker thread takes the file from its constructor
                // argument, and a direct call needs moleculeFile updated here first.
                if (saveMode != SAVE_CANCEL && saveMode != SAVE_NO) {
                    if (inNewThread) {
                        new LoadSave(this, file);
                    } else {
                        this.moleculeFile = file;
                        run();
                    }
                }
                // Cleared only after any worker has taken its copies, so the parent keeps no
                // converted text between dialogs.
                moleculeFooterStr = null;
                moleculeStr = null;
                moleculeHeaderStr = null;
            }
        }
    }

    // Runnable interface ///////////////////////////////////////////
    // Started in a new thread, through invokeLater, or called directly
    public void run() {
        // Reached only in a worker after secondRun was set. cwd, format, command, molecule and
        // importedMoleculeIndex are written back so that the parent's next "save" reuses the
        // opened file and record; saveMode and the output strings are not copied back.
        if (secondRun) {
            // pass the results back to the parent in the event thread
            parent.moleculeFile = moleculeFile;
            parent.format = format;
            parent.cwd = cwd;

            parent.command = command;
            parent.molecule = molecule;
            parent.moleculeIsReaction = moleculeIsReaction;
            parent.importedMoleculeIndex = importedMoleculeIndex;

            // The panel receives the worker, not the parent; the worker's getFile and getMol
            // answer with the values just copied.
            molPanel.callback("setFileFromLoadSave", this);
            return;
        }

        String action = (String)command[I_CMD];
        // open() returns false only when the user cancels the record choice; every other outcome,
        // including reported errors, schedules the hand-back.
        if (action.equals("open")) {
            if (open(moleculeFile)) {
                secondRun = true;
                SwingUtilities.invokeLater(this);
            }
        } else if (action.startsWith("save")) {
            // Several molecules are not written here. The panel is asked, under the command name
            // "saveAll" or "saveMore", to save them, and receives the file, format, this instance,
            // molecule and icells.
            if (saveMoreMols) {
                Object[] parameter = new Object[]{moleculeFile, format, this, molecule, icells};
                molPanel.callback((String)command[I_CMD], parameter);
                return;
            }
            // writes out a molecule
            boolean isOk = save(moleculeFile);
            // The molecule is dropped before the result is reported, so a later hand-back gives
            // the parent a null molecule; the panel learns success or failure through
            // "savePerformed".
            molecule = null;
            molPanel.callback("savePerformed", new Boolean(isOk));

            // after a successful "save as" of a single molecule the parent is updated
            if (inNewThread && isOk) {
                // The hand-back runs only for commands other than "save" and when the panel holds
                // at most one molecule. A "saveAs" of a single structure therefore updates the
                // parent's file and format, while a plain "save" leaves the parent as it was.
                boolean openANewWindow = !action.equals("save") && molPanel.getMolCount() <= 1;
                if (openANewWindow) {
                    secondRun = true;
                    SwingUtilities.invokeLater(this);
                }
            }
        }
    }

    /**
     * Reads one chosen record in two passes. examine first scans all records for their byte
     * ranges; then the file is read again from offset 0 and skipped to the chosen record's start.
     * Format options may be attached to the path and are split off first, and a format given in
     * the path takes precedence over the detected one.
     */
    private boolean open(File file) {
        setCwd(file);
        Molecule molecule = new RgMolecule();
        MolImportIface importer = null;

        // reads out options from filename, and leaves the string without options
        String[] tmp = MFileFormatUtil.splitFileAndOptions(file.getPath());
        String[] tmp2 = null;
        String[] tmp3 = null;

        // tmp[0] is the bare path and tmp[1] the options text; tmp2 holds the format name and the
        // format options, both null when the path carries none.
        if (tmp[1] != null) { // if we have options
            tmp2 = MFileFormatUtil.splitFormatAndOptions(tmp[1]);
            file = new File(tmp[0]);
        } else {
            tmp2 = new String[2];
        }
        // Without a format in the path getUnguessableFormat is asked for one; a null result leaves
        // detection to MolInputStream, whose result fills the gaps below.
        if (tmp2[0] == null) {
            tmp2[0] = MFileFormatUtil.getUnguessableFormat(tmp[0]);
        }

        RandomAccessFile rafile = null;
        try { // open for reading
            // The RandomAccessFile keeps one descriptor open for both passes, so the second pass
            // rewinds it with seek(0) instead of opening the path again.
            rafile = new RandomAccessFile(file.getPath(), "r");
            FileInputStream fis = new FileInputStream(rafile.getFD());
            // The progress monitor wraps only the scanning pass.
            ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(molPanel,
                    "Examining " + file.getPath(), fis);
            MolInputStream mis = new MolInputStream(new BufferedInputStream(pmis), tmp2[0], null, file.getPath());

            format = mis.getFormat();
            // split the detected format into format name and options
            if (format.indexOf(':') < 0) {
                tmp3 = new String[2];
                tmp3[0] = format;
                tmp3[1] = null;
            } else {
                tmp3 = MFileFormatUtil.splitFormatAndOptions(format);
            }
            if (tmp2[0] == null) {
                tmp2[0] = tmp3[0]; // if filename w/o ext access to format
            }
            if (tmp2[1] == null) {
                tmp2[1] = tmp3[1]; // if filename w/o ext access to format options
            }
            try {
                // Security and class-linkage failures are reported through the panel and still
                // return true, so the hand-back runs with a null molecule.
                importer = MolLoader.createImporter(mis, tmp2[1], debug);
            } catch (SecurityException se) {
                molPanel.firewallError(se, "file");
                closeQuietly(rafile);
                this.molecule = null;
                return true;
            } catch (IncompatibleClassChangeError icce) {
                molPanel.callback("error", icce);
                closeQuietly(rafile);
                this.molecule = null;
                return true;
            }
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(molPanel,
                                          "File " + file.getName() + " not found",
                                          "File not found",
                                          JOptionPane.ERROR_MESSAGE);
            this.molecule = null; // Used to make automatic garbage collection possible
            return true;
        } catch (IOException ioe) {
            closeQuietly(rafile);
            molPanel.error("Cannot import file "
                           + file.getName(), ioe);
            this.molecule = null; // Used to make automatic garbage collection possible
            return true;
        }
        Vector pos = new Vector();
        try {
            examine(importer, pos, true);
        } catch (IOException ioe) {
            // pos holds two entries per record, so half its size is the number of records read
            // before the failure; with at least one record, loading continues with those.
            int nmol = pos.size() / 2;
            molPanel.error((nmol == 0) ? "Cannot read file " + file.getName() :
                           "Read error after molecule " + nmol, ioe);
            if (nmol == 0) {
                moleculeFile = null;
                closeQuietly(rafile);
                return true;
            }
        }
        int pn = pos.size() / (2);
        // An empty file still becomes moleculeFile and the panel's file, and it is handed back to
        // the parent.
        if (pn == 0) {
            JOptionPane.showMessageDialog(molPanel,
                                          "Cannot read molecule from empty file",
                                          "Empty file",
                                          JOptionPane.WARNING_MESSAGE);
            moleculeFile = file;
            molPanel.setFile(file);
            closeQuietly(rafile);
            return true;
        }
        int nmol = 0;
        // Only a file with several records asks which one to load. The answer is zero-based:
        // entering 3 of 5 gives nmol 2, whose start offset is pos[4].
        if (pn > 1) {
            nmol = enterMolIndex("Please enter molecule number to load (1-" + pn + ")",
                                 "Load which molecule", pn, -1);
            if (nmol < 0) {
                closeQuietly(rafile);
                return false;
            }
        }
        // Start offsets sit at even indices of pos, end offsets at odd ones.
        long lpos = (pos.size() > 0) ? ((Long)pos.elementAt(2 * nmol)).longValue() : 0;

        try {
            rafile.seek(0);
            // A fresh importer is built because the first one has consumed its stream; a document
            // importer may have its own MolInputStream, and that stream's position is the one
            // advanced below.
            MolInputStream mis = new MolInputStream(new FileInputStream(rafile.getFD()), tmp2[0], null, file.getPath());
            importer = MolLoader.createImporter(mis, tmp2[1], debug);
            if (importer instanceof MDocumentImportIface) {
                mis = ((MDocumentImportIface)importer).getMolInputStream();
            }
            // skip to the selected molecule
            long delta = lpos - mis.getFilePointer();
            // skip may advance fewer bytes than asked, so the loop repeats until the remaining
            // distance is zero. For example, reaching lpos 1200 from position 0 might take one
            // call of 1200, or 1024 then 176.
            while (delta != 0) {
                delta -= mis.skip(delta);
            }
            if (importer instanceof MDocumentImportIface) {
                // Document importers yield the main molecule graph; other importers fill the
                // RgMolecule created at the start.
                MDocument doc = ((MDocumentImportIface)importer).readDocument(null);
                if (doc != null) {
                    molecule = (Molecule)doc.getMainMoleculeGraph();
                }
            } else {
                importer.readMol(molecule);
            }
            // Remembered for "save", which offers this record as the default when overwriting.
            importedMoleculeIndex = nmol;
            closeQuietly(rafile);
        } catch (Exception e) {
            closeQuietly(rafile);
            molPanel.error("Cannot read molecule " + (nmol + 1), e);
            moleculeFile = null;
            return true;
        }
        // The field values set here are what the hand-back copies to the parent.
        moleculeFile = file;
        this.molecule = molecule;
        moleculeIsReaction = molecule.isReaction();
        molPanel.setFile(file);
        return true;
    }

    /**
     * Converts the molecule to the target format before any file is touched, then decides how to
     * write it. A conversion failure reports the error, hands this instance to the panel and
     * cancels. For an existing file, the listed formats get a Yes/Append/No choice, and other
     * formats ask about overwriting only under "saveAs". A missing file gives SAVE_RECREATE.
     */
    private int prepareSaving(File file) {
        Molecule molecule = this.molecule;

        moleculeFooterStr = null;
        moleculeStr = null;
        moleculeHeaderStr = null;

        // Without an explicit format the molecule's own input format is used.
        if (format == null) {
            format = molecule.getInputFormat();
        }
        // A molecule of dimension 2 or less saved as xyz or pov prompts first: Yes continues, No
        // reopens the chooser through SAVE_NO, and Cancel or closing the dialog stops.
        if (molecule.getDim() <= 2 && (format.equals("xyz") || format.equals("pov"))) {
            String dialogString = "Are you sure you want to save this 2D structure in " +
                                  format.toUpperCase() + " format?!?";

            int answer = JOptionPane.showConfirmDialog(molPanel,
                                                       dialogString, "Don't save a 2D molecule in a 3D format",
                                                       JOptionPane.YES_NO_CANCEL_OPTION,
                                                       JOptionPane.WARNING_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                // nothing to do
            } else if (answer == JOptionPane.NO_OPTION) {
                return SAVE_NO;
            } else {
                return SAVE_CANCEL;
            }
        }

        // converting //////////////////////////////////////////////

        CallbackIface licMan = null;
        Object storedLic = null;
        boolean licenseAdded = false;
        try {
            // The export module gives the header from open, the body from convert and the footer
            // from close, in that order; for a new file save joins the three strings.
            MolExportModule mem = MolExportModule.loadMarvinModule(format);
            if (mem == null) {
                throw new Exception("Cannot load export module for `"
                                    + format + "'");
            }
            moleculeHeaderStr = (String)mem.open(format);
            // For the name format without an IUPACNaming license, a license is set on the current
            // license manager for the duration of this conversion.
            if (format.equals("name")) {
                licMan = (CallbackIface)MarvinModule.load("LicenseManagerLoader", null, null, molPanel);
                boolean available = ((Boolean)licMan.callback("checkLicense", "IUPACNaming")).booleanValue();
                licenseAdded = !available;
                if (!available) {
                    // temporary license for the conversion, removed in the finally block
                    storedLic = licMan.callback("currentLicenseManager", null);
                    Object[] parameter = new Object[]{storedLic, "IUPACNaming", "<LICENSE_PASSWORD>"};
                    licMan.callback("setLicense", parameter);
                }
            }
            moleculeStr = (String)mem.convert(molecule);
            moleculeFooterStr = (String)mem.close();
        } catch (SecurityException se) {
            molPanel.firewallError(se, null);
            molPanel.callback("setFileFromLoadSave", this);
            this.molecule = null; // used to make automatic garbage collection possible
            return SAVE_CANCEL;
        } catch (Throwable t) {
            molPanel.error("Cannot convert molecule to `"
                           + format + "' format", t);
            molPanel.callback("setFileFromLoadSave", this);
            this.molecule = null; // used to make automatic garbage collection possible
            return SAVE_CANCEL;
        } finally {
            // This runs whether the conversion succeeded or failed; licenseAdded is true only when
            // a license was set above.
            if (format.equals("name") && licenseAdded && licMan != null && storedLic != null) {
                Object[] parameter = new Object[]{storedLic, "IUPACNaming"};
                licMan.callback("removeLicense", parameter);
            }
        }

        if (file.exists()) {
            String format = this.format;
            // For these formats Yes gives SAVE_OVERWRITE, which save passes to sdfOverwrite to
            // replace one record, Append adds the body at the end, and closing the dialog cancels.
            if (format.equals("cml") ||
                    format.equals("mrv") ||
                    format.equals("sdf") ||
                    format.equals("cssdf") ||
                    format.equals("rdf") ||
                    format.equals("csrdf") ||
                    format.equals("smiles") ||
                    format.equals("abbrevgroup") ||
                    format.equals("smarts") ||
                    format.equals("cxsmiles") ||
                    format.equals("cxsmarts") ||
                    format.equals("inchi")) {
                String[] options = {"Yes", "Append", "No"};
                int response = JOptionPane.showOptionDialog(molPanel,
                                                            "File " + file.getName() + " exists.\n" +
                                                            "Overwrite a molecule in this file?",
                                                            "File exists",
                                                            JOptionPane.DEFAULT_OPTION,
                                                            JOptionPane.WARNING_MESSAGE,
                                                            null,
                                                            options,
                                                            options[0]);
                switch (response) {
                case 0: // "Yes"
                    return SAVE_OVERWRITE;
                case 1: // "Append"
                    return SAVE_APPEND;
                case 2: // "No"
                    return SAVE_NO;
                default:
                    return SAVE_CANCEL;
                }
            } else if (command[I_CMD].equals("saveAs")) {
                // handling file exists
                int answer = JOptionPane.showConfirmDialog(molPanel,
                                                           "File " + file.getName() + " exists. Overwrite?",
                                                           "File exists",
                                                           JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // Under "saveAs" a format outside the list gets a plain overwrite question, and No
                // reopens the chooser.
                if (answer == JOptionPane.YES_OPTION) {
                    return SAVE_OVERWRITE;
                } else {
                    return SAVE_NO;
                }
            }
            // Any other command, such as "save", overwrites an existing file in these formats
            // without asking.
            return SAVE_OVERWRITE;
        }
        return SAVE_RECREATE;
    }

    /**
     * Existence check used when saving several molecules, with no conversion: Yes gives
     * SAVE_OVERWRITE, any other answer SAVE_NO, and a missing file SAVE_RECREATE.
     */
    private int confirmOverwrite(File file) {
        if (file.exists()) {
            int answer = JOptionPane.showConfirmDialog(molPanel, "File "
                                                       + file.getName() + " exists. Overwrite?", "File exists",
                                                       JOptionPane.YES_NO_OPTION,
                                                       JOptionPane.WARNING_MESSAGE);
            return (answer == JOptionPane.YES_OPTION) ? SAVE_OVERWRITE : SAVE_NO;
        }
        return SAVE_RECREATE;
    }

    /**
     * Writes according to saveMode. OVERWRITE replaces a record through sdfOverwrite using the
     * body only, while RECREATE writes header, body and footer in that order and skips any null
     * part.
     */
    private boolean save(File file) {
        boolean success = false;
        StringBuffer outString = new StringBuffer();
        switch (saveMode) {
        case SAVE_OVERWRITE:
            success = sdfOverwrite(file, moleculeStr);
            break;
        case SAVE_RECREATE:
            if (moleculeHeaderStr != null) {
                outString.append(moleculeHeaderStr);
            }
            if (moleculeStr != null) {
                outString.append(moleculeStr);
            }
            if (moleculeFooterStr != null) {
                outString.append(moleculeFooterStr);
            }
            success = simpleWrite(file, outString.toString(), false);
            break;
        case SAVE_APPEND:
            // Appending writes only the body. A format that produced a footer is not appended at
            // all and success stays false, so "savePerformed" reports failure.
            if (moleculeFooterStr == null) { // in all other case we discard it
                success = simpleWrite(file, moleculeStr, true);
            }
            break;
        case SAVE_CANCEL:
        case SAVE_NO:
            return false;
        }
        return success;
    }

    /**
     * Replaces one record of an existing file with str. The file is scanned for record ranges, its
     * line separator is detected and applied to str, and the chosen byte range is replaced with
     * the UTF-8 bytes.
     */
    private boolean sdfOverwrite(File file, String str) {
        RandomAccessFile rafile = null;
        Vector pos = new Vector();
        int nmol = 0;
        long start = 0, end = 0;
        byte[] content = null;

        FileInputStream fis = null;
        try { // search file
            fis = new FileInputStream(file);
            ProgressMonitorInputStream pmis = new ProgressMonitorInputStream(molPanel,
                    "Examining " + file.getPath(), fis);
            if (format == null) {
                format = MFileFormatUtil.getUnguessableFormat(file.getPath());
            }
            MolImportIface importer = MolLoader.createImporter(
                                              new MolInputStream(pmis, format, null, file.getPath()), null, debug);
            Molecule molecule = new RgMolecule();
            examine(importer, pos, false);
            closeQuietly(fis);
            // creates a RandomAccessFile for writing
            rafile = new RandomAccessFile(file, "rw");
            rafile.seek(0);
            // detect the line separator used in the file
            int ch;
            String newLine = "";
            // The first line break found sets the separator. A file starting "C1\r\n" gives
            // "\r\n", while "\n\n" gives "\n", because a repeated character is not taken as part
            // of the separator.
            while ((ch = rafile.read()) != -1) {
                if (ch == '\r' || ch == '\n') {
                    newLine += (char)ch;
                    int nextChar = rafile.read();
                    // keep a two-character separator such as \r\n
                    if ((nextChar == '\r' || nextChar == '\n') && nextChar != ch) {
                        newLine += (char)nextChar;
                    }
                    break;
                }
            }
            // A file without any line break, such as an empty one, gets "\n".
            if (newLine.length() == 0) {
                newLine = "\n"; // some default choice
            }
            StringBuffer sb = new StringBuffer();
            // Only '\n' characters in str are rewritten. For a CRLF file "A\nB" becomes
            // "A\r\nB\r\n", and the trailing separator comes from the check below.
            for (int i = 0; i < str.length(); ++i) {
                char c = str.charAt(i);
                if (c == '\n') {
                    sb.append(newLine);
                } else {
                    sb.append(c);
                }
            }
            if (!str.endsWith("\n")) {
                sb.append(newLine);
            }
            str = sb.toString();
            content = str.getBytes("UTF-8");
        } catch (Exception e) {
            closeQuietly(fis);
            int answer = JOptionPane.showConfirmDialog(molPanel, "Cannot read file "
                                                       + file.getName() + " in " + format + " format.\n"
                                                       + "Overwrite?", "Cannot read file", JOptionPane.YES_NO_CANCEL_OPTION,
                                                       JOptionPane.WARNING_MESSAGE);
            // Yes writes str over the whole file. If the failure happened before the
            // line-separator conversion, str is still the unconverted text.
            if (answer == JOptionPane.YES_OPTION) {
                if (rafile != null) {
                    try {
                        rafile.close();
                    } catch (IOException ioe) {
                    }
                }
                return simpleWrite(file, str, false); // just overwrite it
            } else {
                return false;
            }
        }
        // Record i spans pos[2i] to pos[2i+1]. For example pos {0,500,500,1100} holds two records,
        // and choosing 2 replaces bytes 500 to 1100.
        nmol = pos.size() / (2);
        int index = 0;
        // With several records the user picks one. Under "save" the record opened last is offered
        // as the default, although inputDialog prefills it only when that index is above zero.
        if (nmol > 1) {
            index = enterMolIndex("Please enter molecule number to overwrite" + " (1-"
                                  + nmol + ")",
                                  "Enter position", nmol,
                                  (command[I_CMD].equals("save")) ?
                                  importedMoleculeIndex : -1);
            if (index < 0) {
                return false;
            }
        }

        // With no records found, start and end stay 0, so the range passed on is empty at the
        // start of the file.
        if (nmol > 0) {
            start = ((Long)pos.elementAt(2 * index)).longValue();
            end = ((Long)pos.elementAt(2 * index + 1)).longValue();
        }
        try {
            replaceFileContents(rafile, start, end, content);
            rafile.close();
            return true;
        } catch (IOException ioe) {
            molPanel.error("Cannot write file " + file.getName(), ioe);
            return false;
        }
    }

    /**
     * Prefills the one-based number savedNum + 1 only when savedNum is positive, so an index of 0
     * or -1 shows an empty field; returns null on cancel.
     */
    private String inputDialog(String str, String title, final int nmol, final int savedNum) {
        String startInput = (savedNum > 0) ? String.valueOf(savedNum + 1) : null;
        return (String)JOptionPane.showInputDialog(molPanel, str,
                title,
                JOptionPane.QUESTION_MESSAGE, null,
                null, startInput);
    }

    /**
     * Parses comma-separated numbers and ranges into icells. It returns true on cancel, leaving
     * icells null, or on a non-empty selection, and false when the caller should ask again. With
     * nmol 10, "4-7,9,11" gives indices 3 to 6 and 8, and 11 is reported as out of range.
     */
    private boolean enterMoreMolIndex(int nmol) {
        icells = null;
        String input = inputDialog("Please enter molecule numbers to save" +
                                   " (min: 1 max: " + nmol + ").\n" + "( e.g.: 4-7,9,11 )",
                                   "Save which molecules", nmol, -1);
        if (input == null) {
            return true;
        }

        int currentInputNum = 0;
        StringTokenizer st = new StringTokenizer(input, ",");
        int len, start, end;
        try {
            TreeSet tset = new TreeSet();
            while (st.hasMoreTokens()) {
                input = st.nextToken();
                len = input.indexOf("-");
                if (len > -1) {
                    // Range ends are clamped rather than rejected: with nmol 10, "0-20" gives
                    // start -1 clamped to 0 and end 19 clamped to 9.
                    start = Integer.parseInt(input.substring(0, len)) - 1;
                    end = Integer.parseInt(input.substring(len + 1)) - 1;
                    if (start < 0) {
                        start = 0; // clamp to the valid range
                    }
                    if (end >= nmol) {
                        end = nmol - 1; // clamp to the valid range
                    }
                    for (int i = start; i <= end; i++) {
                        tset.add(new Integer(i));
                    }
                } else {
                    // Single numbers go through Integer.decode, which also accepts forms such as
                    // "0x1A". An out-of-range number is reported on stderr and skipped, and the
                    // rest of the input is kept.
                    currentInputNum = Integer.decode(input).intValue() - 1;
                    if (0 > currentInputNum || currentInputNum >= nmol) {
                        System.err.println("Warning:" + (currentInputNum + 1) +
                                           " is out of range (1-" + nmol + ").");
                    } else {
                        tset.add(new Integer(currentInputNum));
                    }
                }
            }
            // No valid index, for example only a reversed range such as "7-4", returns false so
            // the dialog is shown again; the TreeSet has already sorted the indices and removed
            // duplicates.
            if (tset.size() <= 0) {
                return false;
            } else {
                icells = new int[tset.size()];
                Iterator it = tset.iterator();
                for (int i = 0; i < icells.length; ++i) {
                    icells[i] = ((Integer)it.next()).intValue();
                }
                return true;
            }
        } catch (NumberFormatException nfe) {
            // An unparsable part, such as " 9" with a space or "a-b", rejects the whole input with
            // a warning, and the dialog repeats.
            JOptionPane.showMessageDialog(null, "Invalid input number(s)", "Input warning", JOptionPane.WARNING_MESSAGE);
        }
        return false;
    }

    /**
     * Repeats until a number from 1 to nmol is entered and returns it zero-based, so "3" gives 2.
     * Unparsable or out-of-range input asks again, and cancel returns -1.
     */
    private int enterMolIndex(String str, String title, int nmol, int savedNum) {
        int nmol2 = -1;
        do {
            try {
                String input = inputDialog(str, title, nmol, savedNum);
                if (input != null) {
                    nmol2 = Integer.parseInt(input) - 1;
                } else {
                    return -1;
                }
            } catch (NumberFormatException nfe) {
                nmol2 = -1;
            }
        } while (nmol2 < 0 || nmol2 >= nmol);
        return nmol2;
    }

    /**
     * Reads every record to the end and appends each record's start and end offsets to pos, so
     * record i occupies pos[2i] and pos[2i+1]. With updateFormat the format field is set from the
     * first record. An IOException propagates, and pos keeps the pairs read so far.
     */
    private void examine(MolImportIface importer, Vector pos, boolean updateFormat) throws IOException {
        if (importer instanceof MDocumentImportIface) {
            MDocumentImportIface dif = (MDocumentImportIface)importer;
            MDocument doc = new MDocument(new Molecule());
            while (dif.readDocument(doc) != null) {
                if (pos.size() == 0 && updateFormat) {
                    format = doc.getInputFormat();
                }
                pos.addElement(new Long(doc.getStartPosition())); // store the molecule start position
                pos.addElement(new Long(doc.getEndPosition())); // store the molecule end position
            }
        } else {
            Molecule molecule = new RgMolecule();
            // One RgMolecule is reused for every record; only its offsets are kept.
            while (importer.readMol(molecule)) {
                if (pos.size() == 0 && updateFormat) {
                    format = molecule.getInputFormat();
                }
                pos.addElement(new Long(molecule.getStartPosition())); // store the molecule start position
                pos.addElement(new Long(molecule.getEndPosition())); // store the molecule end position
            }
        }
    }

    /**
     * Combines the chosen format with the molecule's input format. A null side yields the other,
     * and the input format wins only when MFileFormatUtil reports it as a sub-format of the chosen
     * one.
     */
    private static String getSubFormat(String format, String subFormat) {
        if ((format == null) && (subFormat == null)) {
            return null;
        } else if ((format != null) && (subFormat == null)) {
            return format;
        } else if ((format == null) && (subFormat != null)) {
            return subFormat;
        } else if (MFileFormatUtil.isSubFormatOf(subFormat, format)) {
            return subFormat;
        }
        return format;
    }

    /**
     * Closes with null allowed and ignores any IOException; open and sdfOverwrite use it on their
     * exit paths.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
