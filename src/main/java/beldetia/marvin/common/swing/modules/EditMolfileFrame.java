package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.ActionCheckBoxMenuItem;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Source-text editor dialog for a MolPanel's document. It is driven through callback commands, and
 * Runnable performs the import off the event thread.
 */
public class EditMolfileFrame implements CallbackIface, WindowListener, ActionListener, CaretListener, Serializable, Runnable {

	private static final int MAXROWS = 40;
	
    private
    final MAction newAction, writeConsoleAction, importAction, closeAction, copyAction, pasteAction, selectAllAction;
    private
    final ToggleButtonAction jstrAction;
    private
    MolPanel molPanel;
    private
    JDialog dialog = null; // javax.swing.JDialog
    private
    int index = 0;
    private
    JTextArea txt;
    private
    MDocument document;
    private
    int moleculeFileFormatIndex;
    private
    String[] exportFormats, importOptions;
    private
    JRadioButtonMenuItem[] moleculeFileFormatMenuItems;
    private
    String[] importFormatDesc;
    private
    boolean importEnabled = true;
    private
    JMenuItem newMenuItem, importMenuItem;
    private
    String newLabel, importLabel;

    public EditMolfileFrame() {
        newAction = new MAction("new", MolPanel.GRESOURCES.getString("new"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
        newLabel = (String)newAction.getValue(Action.NAME);
        writeConsoleAction = new MAction("writeConsole", MolPanel.GRESOURCES.getString("writeConsole"));
        importAction = new MAction("import", MolPanel.GRESOURCES.getString("import"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_I));
        importLabel = (String)importAction.getValue(Action.NAME);
        closeAction = new MAction("close", MolPanel.GRESOURCES.getString("close"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        copyAction = new MAction("copy", MolPanel.GRESOURCES.getString("copy"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_C));
        pasteAction = new MAction("paste", MolPanel.GRESOURCES.getString("paste"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_V));
        selectAllAction = new MAction("selectAll", MolPanel.GRESOURCES.getString("selectAll"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_A));
        jstrAction = new ToggleButtonAction("convertToJavaString", MolPanel.GRESOURCES.getString("convertToJavaString"));

        newAction.addActionListener(this);
        writeConsoleAction.addActionListener(this);
        importAction.addActionListener(this);
        closeAction.addActionListener(this);
        copyAction.addActionListener(this);
        pasteAction.addActionListener(this);
        selectAllAction.addActionListener(this);
        jstrAction.addActionListener(this);
    }

    public Object callback(String command, Object settings) {
        // "setMolPanel" must arrive before "show". init builds the dialog and the format tables
        // that "show" relies on.
        if (command.equals("setMolPanel")) {
            molPanel = (MolPanel)settings;
            init();
        } else if (command.equals("show")) {
            document = (MDocument)settings;
            String format = molPanel.getFormat();
            if (format == null || format.equals("DEFAULT") || format.equals("")) {
                format = document.getInputFormat();
                if (format == null)
                    format = "mrv";
            }
            for (int i = 0; i < exportFormats.length; i++) {
                String exportFormat = exportFormats[i];
                // Reaction and R-group formats map to the molecule-file entry of the same family,
                // and smarts maps to the SMARTS entry. The first match wins. If nothing matches,
                // the previously selected index stays in effect.
                if (exportFormat.equals(format) ||
                        exportFormat.equals("mol") && (format.equals("rxn") || format.equals("rxn:V2") || format.equals("rgf") || format.equals("rgf:V2")) ||
                        exportFormat.equals("csmol") && (format.equals("csrxn") || format.equals("csrxn:V2") || format.equals("csrgf") || format.equals("csrgf:V2")) ||
                        exportFormat.equals("mol:V3") && (format.equals("rxn:V3") || format.equals("rgf:V3")) ||
                        exportFormat.equals("smiles:s") && format.equals("smarts")) {
                    setFormat(i);
                    break;
                }
            }
            dialog.pack();
            // Sets the location through reflection. Any failure is ignored and the dialog keeps
            // its default position.
            try {
                (jDialogClass == null ?
                    (jDialogClass = classForName("javax.swing.JDialog")) :
                        jDialogClass)
                    .getMethod("setLocationRelativeTo",
                (componentClass == null ? (componentClass = classForName("java.awt.Component")) :
                    componentClass))
                    .invoke(dialog, new Object[]{molPanel});
            } catch(Exception e) {
            }
            RxnMolecule reaction = RxnMolecule.getReaction(document.getMainMoleculeGraph());
            for (int i = 0; i < exportFormats.length; i++) {
                String exportFormat = exportFormats[i];
                if (exportFormat.equals("sdf") ||
                        exportFormat.equals("cssdf") ||
                        exportFormat.equals("name") ||
                        exportFormat.equals("peptide:1") ||
                        exportFormat.equals("peptide:3")) {
                    // These formats are disabled whenever the main molecule graph is a reaction.
                    // They are re-enabled on the next show for a non-reaction.
                    moleculeFileFormatMenuItems[i].setEnabled(reaction == null);
                }
            }
            // The "Recognize at Import" entry has no export format of its own, so its text is
            // shown as cxsmiles.
            String exportFormat = moleculeFileFormatIndex == 0 ? "cxsmiles" : exportFormats[moleculeFileFormatIndex];
            if (setText(document, exportFormat)) {
                // Showing the dialog is deferred through a one-shot 20 ms timer. actionPerformed
                // recognizes the Timer source and opens the window.
                Timer timer = new Timer(20, this);
                timer.setRepeats(false);
                timer.start();
            }
        } else if (command.equals("setIndex")) {
            index = ((Integer)settings).intValue();
        }
        return null;
    }

    private void init() {
        Component theOwner;
        // Walks up to the first enclosing Window. The code below needs it to be a Dialog or a
        // Frame, or dialog stays null.
        for (theOwner = molPanel; theOwner != null && !(theOwner instanceof Window); theOwner = theOwner.getParent())
            ;

        JMenuBar dialogMenuBar;
        if (theOwner instanceof Dialog) {
            try {
                Constructor[] constructors =
                    (jDialogClass == null ? (jDialogClass = classForName("javax.swing.JDialog")) :
                        jDialogClass).getConstructors();
                // Uses the JDialog constructor that takes a single Dialog, found through
                // reflection. If none is found, the search continues upward to an enclosing Frame.
                for (int i = 0; i < constructors.length && dialog == null; i++) {
                    Class[] parameterTypes = constructors[i].getParameterTypes();
                    if (parameterTypes.length == 1 &&
                        parameterTypes[0] ==
                        (dialogClass == null ? (dialogClass = classForName("java.awt.Dialog")) :
                        dialogClass)) {
                        dialog = (JDialog)constructors[i].newInstance(new Object[] {theOwner});
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            if (dialog == null) {
                for (; theOwner != null && !(theOwner instanceof Frame); theOwner = theOwner.getParent())
                    ;
            }
        }
        if (theOwner instanceof Frame) {
            dialog = new JDialog((Frame)theOwner);
        }

        dialogMenuBar = new JMenuBar();
        dialog.setJMenuBar(dialogMenuBar);
        JMenu menu;
        dialogMenuBar.add(menu = MolPanel.createMenuG("file"));
        newMenuItem = (JMenuItem)newAction.addTo(menu,0);
        importMenuItem = (JMenuItem)importAction.addTo(menu,0);
        writeConsoleAction.addTo(menu,0);
        closeAction.addTo(menu,0);
        // A null answer keeps the default, which allows import.
        Boolean b = (Boolean)molPanel.callback("isImportEnabled", null);
        if (b != null)
            importEnabled = b.booleanValue();

        importAction.setEnabled(importEnabled);

        JMenu menu2;
        dialogMenuBar.add(menu2 = MolPanel.createMenuG("edit"));
        copyAction.addTo(menu2,0);
        pasteAction.addTo(menu2,0);
        selectAllAction.addTo(menu2,0);
        JMenu menu4 = MolPanel.createMenuG("format");
        dialogMenuBar.add(menu4);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new GridLayout(1,1));
        txt = new JTextArea(40, 80);
        txt.addCaretListener(this);
        contentPane.add(new JScrollPane(txt));

        txt.setFont(new Font("Courier", Font.PLAIN, 12));
        
        String q = 
            "Recognize at Import| | | "+
            "|BeldeTia Marvin Document|mrv| |mrv:|BeldeTia Extended SMILES|cxsmiles| |cxsmiles|BeldeTia" +
            " Extended SMARTS|cxsmarts| |cxsmarts|BeldeTia Compressed Mol- or Rxnfile|csmol|"+
            "BeldeTia Compressed Mol/Rxn/RDF/SDF|mol:|BeldeTia Compressed RDfile|csrdf|BeldeTia" +
            " Compressed Mol/Rxn/RDF/SDF|mol:|BeldeTia Compressed SDfile|cssdf|BeldeTia Compressed Mol/Rxn/RDF/SDF|mol:|CML|cml|CML|cml:"+
            "|CML (with arrays)|cml:A|CML|cml:|MDL Molfile or Rxnfile|mol|MDL Mol/Rxn/RDF/SDF|mol:"+
            "|MDL Extended Molfile or Rxnfile|mol:V3|MDL Mol/Rxn/RDF/SDF|mol:"+
            "|MDL RDfile|rdf|MDL Mol/Rxn/RDF/SDF|mol:|MDL SDfile|sdf|MDL Mol/Rxn/RDF/SDF|mol:"+
            "|PDB|pdb| |pdb:|POV-Ray (export only)|pov| |-"+
            "|SMILES|smiles|SMILES|smiles|Unique SMILES|smiles:u|SMILES|smiles|SMARTS|smiles:s|SMARTS|smiles:s"+
            "|SMILES (non-stereo)|smiles:0|SMILES|smiles:"+
            "|SMILES Abbreviated Group|abbrevgroup| |abbrevgroup:|Tripos SYBYL Mol|sybyl| |sybyl:"+
            "|Tripos Mol2|mol2| |mol2:|XYZ|xyz| |xyz:|Gaussian Cube file|cube| |cube:";
        // Entries after this one shift by one index depending on Environment.UNTRUSTED. Code
        // elsewhere therefore finds entries by their format string, and gives only index 0, the
        // "Recognize at Import" entry, special meaning.
        if(!Environment.UNTRUSTED)
            q+="|IUPAC InChI|inchi| |inchi:";
        q+="|IUPAC Name|name| |name:";
        q+="|Pepdide Sequence (1-letter)|peptide:1| |peptide:1|Peptide Sequence (3-letter)|peptide:3| |peptide:3";
        
    	// StringTokenizer drops empty tokens between adjacent delimiters, so every record must
    	// yield exactly four tokens: menu label, export format, import description and import
    	// options. Blank fields are written as a single space and trimmed below. The entry count
    	// is the token count divided by four.
    	StringTokenizer tkn = new StringTokenizer(q, "|");
        int l = tkn.countTokens() / 4;
        moleculeFileFormatMenuItems = new JRadioButtonMenuItem[l];
        exportFormats = new String[l];
        importOptions = new String[l];
        importFormatDesc = new String[l];
        ButtonGroup g = new ButtonGroup();
        for (int i = 0; i < l; i++) {
            String s1 = tkn.nextToken();
            JRadioButtonMenuItem r = new JRadioButtonMenuItem(s1);
            moleculeFileFormatMenuItems[i] = r;
            menu4.add(r);
            if (i == 0) {
                r.setAccelerator(SwingUtil.getCommandKeyStroke(KeyEvent.VK_R));
                menu4.addSeparator();
            }
            g.add(r);
            exportFormats[i] = tkn.nextToken().trim();
            String s4 = tkn.nextToken().trim();
            // A blank import description falls back to the menu label, so the New and Import menu
            // texts always have a suffix to show.
            importFormatDesc[i] = s4.length() == 0 ? s1 : s4;
            importOptions[i] = tkn.nextToken().trim();
            r.addActionListener(this);
            r.setActionCommand("format."+exportFormats[i]);
        }
        menu4.addSeparator();
        menu4.add(new ActionCheckBoxMenuItem(jstrAction));
        dialog.addWindowListener(this);
    }

    private void setFormat(int index) {
        moleculeFileFormatIndex = index;
        moleculeFileFormatMenuItems[index].setSelected(true);
        String editSourceTitle = MolPanel.GRESOURCES.getString("editSourceTitle");
        String s3 = moleculeFileFormatMenuItems[index].getText();
        // Index 0 shows the plain title and the unsuffixed New and Import labels.
        dialog.setTitle(index == 0 ? editSourceTitle : editSourceTitle+" - "+s3);
        // An import option of "-" marks an export-only entry, which disables Import.
        importAction.setEnabled(importEnabled && !jstrAction.isSelected() && !importOptions[index].equals("-"));
        newMenuItem.setText(index == 0 ? newLabel : newLabel+" "+importFormatDesc[index]);
        importMenuItem.setText(index == 0 ? importLabel : importLabel+" "+importFormatDesc[index]);
    }

    public void windowOpened(WindowEvent param1) {
    }

    public void windowClosing(WindowEvent param1) {
        // Also called with a null event by Close and after a successful import, so the event must
        // not be used here.
        MolPanel.removeFromActionsRecursively(dialog.getJMenuBar());
        molPanel.closeEditSource(dialog);
    }

    public void windowClosed(WindowEvent param1) {
    }

    public void windowIconified(WindowEvent param1) {
    }

    public void windowDeiconified(WindowEvent param1) {
    }

    public void windowActivated(WindowEvent param1) {
    }

    public void windowDeactivated(WindowEvent param1) {
    }

    /** Invoked by the menu items and by the show timer.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof Timer) {
            molPanel.showWindow(dialog);
            // On 1.1 and 1.2 runtimes the text is filled in again after the window is shown.
            String s = System.getProperty("java.version");
            if (s != null && (s.startsWith("1.1") || s.startsWith("1.2"))) {
                setText(document, exportFormats[moleculeFileFormatIndex]);
            }
            return;
        }

        String command = e.getActionCommand();
        if (command.equals("new")) {
            // Pressing New on empty text resets the format to automatic recognition. Otherwise it
            // only clears the text, so a second press does the reset.
            if (txt.getText().equals(""))
                setFormat(0);
            else
                txt.setText("");
        } else if (command.equals("writeConsole")) {
            System.out.println(txt.getText());
        } else if (command.equals("import")) {
            // Import runs on its own thread through run().
            new Thread(this).start();
        } else if (command.equals("close")) {
            windowClosing(null);
        } else if (command.equals("convertToJavaString")) {
            // Import stays disabled while the Java-string view is on, and only when import was
            // enabled by the panel to begin with.
            if (importEnabled)
                importAction.setEnabled(!jstrAction.isSelected());
            setText(document, moleculeFileFormatIndex == 0 ? "cxsmiles" : exportFormats[moleculeFileFormatIndex]);
        } else if (command.equals("copy")) {
            CallbackIface molSelectionSmi = (CallbackIface)MarvinModule.load("common.swing.MolSelectionSmi", molPanel);
            Object[] args = new Object[5];
            try {
                args[0] = txt.getSelectedText();
                args[1] = new Integer(molPanel.getDebug());
                args[2] = molPanel;
                args[3] = null;
                args[4] = exportFormats[moleculeFileFormatIndex]; // format
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            molSelectionSmi.callback("copy", args);
        } else if (command.equals("paste")) {
            CallbackIface molSelection = (CallbackIface)MarvinModule.load("common.swing.MolSelection", molPanel);
            Object[] args = new Object[2];
            args[0] = new Integer(molPanel.getDebug());
            args[1] = molPanel;
            String s = (String)molSelection.callback("pasteString", args);
            if (s != null)
                txt.replaceSelection(s);
        } else if (command.equals("selectAll")) {
            txt.setSelectionStart(0);
            txt.setSelectionEnd(txt.getText().length());
        } else if (command.startsWith("format.")) {
            // Show the wait cursor while the text is being converted
            Cursor thisCursor = dialog.getCursor();
            dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Seven is the length of the "format." prefix.
            String s = command.substring(7);
            for (int i = 0; i < moleculeFileFormatMenuItems.length; i++) {
                if (s.equals(exportFormats[i])) {
                    if (s.equals("")) { // Recognize at Import
                        jstrAction.setSelected(false);
                        if (importEnabled) {
                            importAction.setEnabled(true);
                            txt.setText("");
                        }
                    } else if (setText(document, exportFormats[i]))
                        molPanel.setFormat(exportFormats[i]);
                    setFormat(i);
                }
            }
            dialog.setCursor(thisCursor);
        }
    }

    private
    boolean setText(MDocument document, String format) {
        String s = null;
        CallbackIface licenseCheck = null;
        Object savedLicense = null;
        boolean changedLicense = false;
        try {
            // Export holds the main molecule graph's lock, so the document cannot change while it
            // is being written out.
            synchronized (document.getMainMoleculeGraph().getLock()) {
                if (format.equals("name")) {
                    // For the name format, when the IUPACNaming check fails, the current license
                    // manager is saved and a license is set for the export. The finally block
                    // removes it again on every path.
                    licenseCheck = (CallbackIface)MarvinModule.load("LicenseManagerLoader", null, null, molPanel);
                    changedLicense = !((Boolean)licenseCheck.callback("checkLicense", "IUPACNaming")).booleanValue();
                    if (changedLicense) {
                        savedLicense = licenseCheck.callback("currentLicenseManager", null);
                        licenseCheck.callback("setLicense", new Object[]{savedLicense, "IUPACNaming", "YOUR_LICENSE_KEY"});
                    }
                }
                s = document.exportToFormat(format);
            }
        } catch(SecurityException e) {
            molPanel.firewallError(e, null);
        } catch(Throwable e) {
            molPanel.error("Cannot convert molecule to '"+format+"' format", e, true);
            // Any other failure clears the text area and still returns true, because s is the
            // empty string, not null.
            s = "";
        } finally {
            if (format.equals("name") && changedLicense && licenseCheck != null && savedLicense != null) {
                licenseCheck.callback("removeLicense", new Object[]{savedLicense, "IUPACNaming"});
            }
        }
        if (s != null) {
            if (jstrAction.isSelected()) {
                // Example: "ab\ncd\n" becomes "ab\ncd\n" in quotes, with each newline turned into
                // a literal backslash-n, then a real newline. Chunks are joined with "+ and a
                // newline. A last line without a trailing newline still gets a backslash-n. Input
                // with no newline at all is only quoted.
                int start = 0;
                int pos = s.indexOf('\n');
                if (pos >= 0) {
                    int count = 0;
                    // Collect the lines into quoted Java string chunks
                    StringBuffer chunk = new StringBuffer();
                    StringBuffer buffer = new StringBuffer();
                    while (true) {
                        String line = s.substring(start, pos);
                        // Lines are packed into one quoted chunk until it would pass 74
                        // characters. The count > 0 test keeps at least one line per chunk, so a
                        // single longer line is emitted alone instead of producing an empty chunk.
                        // The length test uses the unescaped line length.
                        if (chunk.length() + line.length() > 74 && count > 0) {
                            buffer.append("\"");
                            buffer.append(chunk.toString());
                            buffer.append("\"+\n");
                            chunk.setLength(0);
                            count = 0;
                        }
                        chunk.append(quote(line));
                        chunk.append("\\n");
                        count++;
                        start = pos + 1;
                        if (start >= s.length())
                            break;
                        pos = s.indexOf('\n', start);
                        if (pos < 0)
                            pos = s.length();
                    }
                    buffer.append("\""+chunk.toString()+"\"\n");
                    s = buffer.toString();
                } else
                    s = "\""+quote(s)+"\"";
            }
            txt.setText(s);
            // Two rows beyond the content, capped at MAXROWS. For example, 10 lines give 12 rows
            // and 100 lines give 40. The dialog is re-packed only when the row count actually
            // changes.
            int rows = txt.getLineCount() + 2;
            if (rows > MAXROWS)
                rows = MAXROWS;
            if (rows != txt.getRows()) {
                txt.setRows(rows);
                dialog.pack();
            }
            return true;
        }
        return false;
    }

    /**
     * Escapes only backslashes and double quotes. Tabs and other control characters pass through
     * unchanged.
     */
    private static String quote(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\')
                sb.append("\\\\");
            else if (c == '\"')
                sb.append("\\\"");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    public void caretUpdate(CaretEvent e) {
        boolean oldCopyActionEnabled = copyAction.isEnabled();
        // Copy is enabled only while there is a non-empty selection.
        copyAction.setEnabled(e.getDot() != e.getMark());
        if (txt.getText().equals("")) {
            newMenuItem.setText(newLabel);
            // The prompt appears only when a selection existed just before the text became empty,
            // as when selected text is deleted, and a specific format is chosen.
            if (oldCopyActionEnabled && moleculeFileFormatIndex > 0) {
                Object[] options = new Object[]{"Any", importFormatDesc[moleculeFileFormatIndex]};
                int choosen = JOptionPane.showOptionDialog(dialog,
                                                           "Please choose file format for the next molecule.\nClick \"Any\" to enable automatic format recognition.",
                                                           "Choose molecule file format",
                                                           JOptionPane.DEFAULT_OPTION,
                                                           JOptionPane.QUESTION_MESSAGE,
                                                           null,
                                                           options,
                                                           options[0]);
                // Any choice except the second option, including closing the prompt, which returns
                // -1, resets to automatic format recognition.
                if (choosen != 1)
                    setFormat(0);
            }
        } else {
            int i = moleculeFileFormatIndex;
            newMenuItem.setText(i == 0 ? newLabel : newLabel+" "+importFormatDesc[i]);
        }
    }

    // Implementation of Runnable --------------------------------------------

    public void run() {
        doImport();
    }

    // Local methods ---------------------------------------------------------

    private void doImport() {
        // A format given inside the text itself takes precedence. Otherwise the chosen entry's
        // import options supply the format and options.
        String[] fileAndFormat = MFileFormatUtil.splitFileAndOptions(txt.getText());
        String filename = fileAndFormat[0];
        String format = null;
        String options = null;
        if (fileAndFormat[1] != null) {
            // [format] is specified for this input in text
            String[] formatOptions = MFileFormatUtil.splitFormatAndOptions(fileAndFormat[1]);
            format = formatOptions[0];
            options = formatOptions[1];
        }

        String formatAndOptions = importOptions[moleculeFileFormatIndex];
        if (formatAndOptions.indexOf(':') < 0) {
            // make sure the format string contains the option delimiter
            formatAndOptions+=":";
        }

        String[] defaults = MFileFormatUtil.splitFormatAndOptions(formatAndOptions);
        if (format == null) {
            // [format] is not specified for this input in text => use default
            format = defaults[0];
            if (options == null)
                options = defaults[1];
        }
        if (format != null) {
            formatAndOptions = format+":";
            if (options != null)
                formatAndOptions+= options;
        } else
            formatAndOptions = options;

        MDocument loadedMol = null;
        MolInputStream mis = null;
        try {
            byte[] buf = EncodingUtil.getBytes(txt.getText());
            InputStream is = new ByteArrayInputStream(buf);

            mis = new MolInputStream(is, format);
            MolImportIface molImporter = MolLoader.createImporter(mis, options);
            if (!(molImporter instanceof MDocumentImportIface)) {
                RgMolecule mol = new RgMolecule();
                // Importers that cannot read whole documents fill an RgMolecule, which is wrapped
                // in a new document unless it already belongs to one.
                if (molImporter.readMol(mol)) {
                    if (mol.getDocument() == null)
                        loadedMol = new MDocument(mol);
                    else
                        loadedMol = mol.getDocument();
                }
            } else
                loadedMol = ((MDocumentImportIface)molImporter).readDocument(loadedMol);

        } catch(Throwable e) {
            System.err.println(e);
            e.printStackTrace();
            // The line number is reported only when the stream got far enough to count lines.
            int count = mis != null ? mis.getLineCount() : 0;
            StringBuffer msg = new StringBuffer("Cannot import molecule.");
            if (count > 0) {
                msg.append("\nError in line ");
                msg.append(count);
                msg.append('.');
            }
            molPanel.error(msg.toString(), e);
            return;
        }
        if (loadedMol != null) {
            Molecule[] mols = new Molecule[1];
            mols[0] = (Molecule)loadedMol.getMainMoleculeGraph();
            // Hands the result to the panel at the slot set by "setIndex", then closes like the
            // Close command.
            molPanel.molLoaded(mols, index);
            windowClosing(null);
        } else {
            JOptionPane.showMessageDialog(dialog, "No molecule found.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    // Class dependencies ----------------------------------------------------

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            // Rethrows as an unchecked error, so the lazy class lookups below can be used inline
            // in expressions.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class componentClass;
    static Class jDialogClass;
    static Class dialogClass;
}
