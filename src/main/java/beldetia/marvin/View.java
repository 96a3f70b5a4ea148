/*
 * Opens a desktop window that reads chemical structures from a file path, standard input or a
 * structure string given on the command line, and shows them as a grid of cells in an MViewPane.
 * main parses the options into static fields and locals, builds the window, creates a MolImporter
 * and then either prefetches records into the pane's MDocStorage through readStream or starts a
 * real-time movie through readStreamRT. showMolecules then rebuilds the grid layout with initTable
 * and fills each cell with the structure, a number label, a SMILES line and SDfile fields. The
 * static startAt and maxSize are shared by main, readStream, initCache, fillCell and
 * ShowMoleculesThread, and ShowMoleculesThread compares them with the table options to choose
 * between reusing the stored documents and rereading the file. Swing updates are passed to the
 * event dispatch thread through invokeLater or invokeAndWait whenever the caller runs on another
 * thread.
 */
package beldetia.marvin;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.swing.ActionMenuItem;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.io.RewindableMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

public class View extends JFrame
implements WindowListener, CallbackIface, MDocStorage.Listener
{


    /**
     * Labels for the menus and actions. It is assigned exactly once in the static initializer
     * below, which ends the process instead of leaving it unset.
     */
    private static final ResourceBundle RESOURCES;

    /*
     * Initialize resource bundle and set the "Use screen menu bar" OS X
     * property.
     */
    static {
        // The property key depends on the runtime: version strings starting with "1.3" use the
        // older key. Because this runs when the class loads, the property is set before any frame
        // or menu bar of this class exists.
        final String screenMenuProperty = System.getProperty("java.version").
            startsWith("1.3") ? "com.apple.macos.useScreenMenuBar" :
                "apple.laf.useScreenMenuBar";
        System.setProperty(screenMenuProperty, "true");
        ResourceBundle oResources = null;
        try {
            oResources = MarvinPane.getResourceBundle(
                    "beldetia/marvin/dict");
        } catch (MissingResourceException eExc) {
            System.err.println("generic.properties not found");
            System.exit(1);
        }
        RESOURCES = oResources;
    }

    /**
     * Grid defaults used by main when -c or -r is absent; they are also printed in the help text.
     */
    private static final int VCOLS_DEFAULT = 2;
    private static final int VROWS_DEFAULT = 2;
    /**
     * A value of 0 from the command line means no explicit limit. readStream and initCache later
     * overwrite it with the computed prefetch size or the number of documents actually read.
     */
    private static int maxSize = 0;
    /**
     * Buffer size given to RewindableMDocSource when the importer cannot rewind by itself, as with
     * standard input.
     */
    private static int tempCacheSize = 512;
    /**
     * A 1-based record number. readStream passes startAt - 1 to the storage as a 0-based offset,
     * and fillCell adds it to the cell index to build the cell label.
     */
    private static int startAt = 1;
    private String tagName = null;  // for SDfile coloring
    private ArrayList colorKeys = null; // for SDfile coloring
    /**
     * Built when the class loads, so the defaults embedded here are the initial static values
     * (maxSize 0, startAt 1), not values changed later by options.
     */
    private static String help =
        "MarvinView " + MViewPane.VERSION + ", (C) 2000-2007 Example Software\n" +
        "Displays chemical structures from a file.\n" +
        "Usage: mview [options] [structure file or URL]\n" +
        "Options:\n" +
        "-h  --help      this help message\n" +
        "-               import structures from standard input\n" +
        "--real-time     display input stream in real time as a movie\n" +
        "-c <number>     the maximum number of visible columns" +
        " (default: "+VCOLS_DEFAULT+")\n" +
        "-r <number>     the maximum number of visible rows" +
        " (default: "+VROWS_DEFAULT+")\n" +
        "-n <number>     the maximum number of molecules to import" +
        "(default: " + maxSize + ")\n" +
        "-s <number>     start at the molecule specified by the number" +
        " (default: " + startAt + ")\n" +
        "-S              display unique SMILES code\n" +
        "-f <f1>:<f2>... show specified fields (<f1>, <f2>, ...) in the given order\n" +
        "                from an SDfile. Field names are separated by colons.\n" +
        "\n" +
        "Options for displaying additional atomic properties stored in SDfile:\n" +
        "-p < file>       palette definition property file\n" +
        "-t <tagName>    name of the tag in the SDfile that contains property symbols"+
        "\n\n" +
        "The structure file may be SDfile, SMILES, or other format supported" +
        " by Marvin\n" +
        "Examples:\n" +
        "1) Displaying the first 1000 structures from str.smi:\n" +
        "     mview str.smi\n" +
        "2) Viewing 500 structures starting at the 9500-th one from str.smi:\n" +
        "     mview -n 500 -s 9500 str.smi\n" +
        "3) Showing structures and 3 fields (ID, name, and stock) from stock.sdf:\n" +
        "     mview -f \"ID:name:stock\" stock.sdf\n" +
        "4) Display in 2 columns, show SMILES code:\n" +
        "     mview -Sc 2 stock.sdf\n" +
        "5) Search using JChem's command line search module and display the\n" +
        "   structure and the ID field from the results:\n" +
        "     jcsearch -q 'Clc1ccccc1' -f sdf input.sdf | mview -f ID -\n" +
        "6) Displaying the progress of a molecular dynamics simulation in real time:\n" +
        "     program_producing_molfiles_on_stdout | mview --real-time -\n" +
        "7) Atom coloring according to property symbols in SDFile:\n" +
        "     mview -p colors.ini -t PPL stock.sdf\n";

    /**
     * Package-visible so that main and the nested thread classes can reach the pane directly.
     */
    MViewPane viewPane = null;
    /**
     * Starts at -1 so the first showMolecules call that does not keep settings always calls
     * setSpaceDimensions, because the computed dimension is at least 2.
     */
    private int spaceDimensions = -1; // passed from the MDocStorage to the
                                      // MViewPane
    private JMenuItem[] tableMenuItems;
    private JCheckBoxMenuItem showFieldsCB;
    private JCheckBoxMenuItem showSmilesCB;
    TableOptions tableOptions;

    /**
     * Set by the -t option and paired with the palette loaded by initSdfColoring. Both are handed
     * to setColoring on every showMolecules call.
     */
    private static String sdfColoringPropertyTag = null;
    private static Properties sdfColoringProps = null;

    /**
     * When true, initTable forces a 1x1 grid. readStream sets it for the "xyz" format, and main
     * sets it for --real-time.
     */
    private boolean isMovie = false;
    /**
     * Cleared by --disposeonexit, so that closing the window disposes it without ending the JVM.
     */
    private static boolean shouldExit = true;
    /**
     * Lets the user pick a file, loads it and shows it. A cancelled dialog returns null and leaves
     * the current view unchanged.
     */
    private final Action openAction = new AbstractAction() {
        public void actionPerformed(ActionEvent eEvent) {
            File oFile = viewPane.openFileDialog();
            if (null != oFile) {
                // The pane takes the file first, so the title, the subset options (unlocked by
                // the "file" property listener) and every reload use it.
                viewPane.setFile(oFile);
                try {
                    // readStream returns null when no document could be read, in which case
                    // nothing new is displayed.
                    MDocStorage oDs = readStream(
                            new MolImporter(oFile.getPath(),
                                View.this, "Reading %p"));
                    if (oDs != null) {
                        final MDocStorage oNewDs = oDs;
                        // Menu actions normally run on the dispatch thread. The other branch
                        // defers the display so that Swing is only touched there.
                        if (EventQueue.isDispatchThread()) {
                            showMolecules(oNewDs, false);
                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    showMolecules(oNewDs, false);
                                }
                            });
                        }
                    }
                } catch (IOException eExc) {
                    viewPane.showErrorDialog("Cannot open " + oFile.getPath(),
                                             eExc);
                }
            }
        }
    };

    private final Action printAction = new AbstractAction() {
        public void actionPerformed(ActionEvent eEvent) {
            print();
        }
    };

    private final Action exitAction = new AbstractAction() {
        public void actionPerformed(ActionEvent eEvent) {
            // The pane gets a chance to run its own exit handling before the JVM ends.
            viewPane.exit();
            System.exit(0);
        }
    };

    private final Action tableOptionsAction = new AbstractAction() {
        public void actionPerformed(ActionEvent eEvent) {
            tableOptions.showDialog();
        }
    };

    /**
     * Binds each action to its label in the resource bundle and to a platform command shortcut (O,
     * P, Q); the options action gets no shortcut. This must run before the constructor builds the
     * menus, because the ActionMenuItems wrap these actions.
     */
    private void initActions() {
        SwingUtil.initAction(openAction, RESOURCES, "open",
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_O));
        SwingUtil.initAction(printAction, RESOURCES, "print",
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
        SwingUtil.initAction(exitAction, RESOURCES, "exit",
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
        SwingUtil.initAction(tableOptionsAction, RESOURCES, "options", null);
    }

    /**
     * Constructs an MarvinView window.
     *
     * @param showSmiles  if true the unique SMILES codes under the structures
     *                    are also displayed
     * @param showFields  if true properties of the molecules are displayed
     *                    under the structures. The label of the properties
     *                    includes the name of the property.
     * @param selectedFields  the labels of the properties which are to be
     *                    listed if the fields flag is set to <code>true</code>.
     *                    In case of an SD file the label refers to the name
     *                    of the field/property. If this array is not given
     *                    (or null) then all the properties are listed.
     */
    public View(boolean showSmiles, boolean showFields,
                String[] selectedFields, int maxCols, int maxRows)
    {
        super();
        initActions();

        // Loads the window icon from the classpath. An IOException is only printed and the window
        // is built without the icon.
        try { // set the icon for the window (for Windows and x11 WM)
            URL url = getClass().
                getResource("/beldetia/marvin/beans/mview16.gif");
            setIconImage(Toolkit.getDefaultToolkit().
                         createImage((ImageProducer) url.getContent()));
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }

        tableOptions = new TableOptions(this, this);
        tableOptions.setShowFields(showFields);
        tableOptions.setShowSmiles(showSmiles);
        // The static startAt and maxSize already hold the command-line values at this point,
        // because main parses the options before constructing the window.
        tableOptions.setStartAt(View.startAt);
        tableOptions.setMaxSize(View.maxSize);
        tableOptions.setMaxCols(maxCols);
        tableOptions.setMaxRows(maxRows);
        tableOptions.setFieldFontSize(10);
        tableOptions.setSmilesFontSize(10);
        // A null array leaves the TableOptions default in place, which the constructor's doc
        // describes as listing every property.
        if (selectedFields != null) {
            tableOptions.setSelectedFields(selectedFields);
        }

        setTitle("MarvinView "+VersionInfo.MARVIN_VERSION);
        Container c = getContentPane();
        c.setLayout(new GridLayout(1,1));
        // GridLayout with a single cell will result in the the MViewPane
        // filling the whole content pane with no border around

        Environment.setSkinEnabled(true);

        // The pane is created before the listeners and menus below, all of which call into it. It
        // also receives the frame's key events.
        c.add(viewPane = new MViewPane());
        addKeyListener(viewPane);
        addWindowListener(this);
        viewPane.setBorderWidth(1);
        viewPane.setBackground(new Color(0xcccccc));
        viewPane.setEditable(1);
        viewPane.setSaveIniEnabled(true);

        // When the pane fires the "file" command while it holds a file, the file is reread
        // completely on a background thread, since updateOnly is false.
        viewPane.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    if (event.getActionCommand().equals("file")) {
                        if (viewPane.getFile() != null) {
                            new ShowMoleculesThread(View.this, false).start();
                        }
                    }
                }
            });

        // When the pane's file changes, the field list is rebuilt from the loaded documents.
        // Subset options are enabled only for a file-backed view, because without a file
        // ShowMoleculesThread can only reuse the current storage.
        viewPane.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    if (event.getPropertyName().equals("file")) {
                        File file = viewPane.getFile();
                        tableOptions.updateFields(viewPane.getDocuments());
                        tableOptions.setSubsetChangable(file != null);
                    }
                }
            });


        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);
        JMenu menu;
        menuBar.add(menu = SwingUtil.createMenu(RESOURCES, "file"));
        menu.add(new ActionMenuItem(openAction));
        viewPane.makeSaveAsMenu(menu);
        viewPane.addSaveImageMenu(menu);
        menu.add(new ActionMenuItem(printAction));
        // The static initializer has already set the screen-menu-bar property to "true". So on Mac
        // OS the Exit item is left out unless the property was changed afterwards, and on other
        // systems it is always added.
        boolean bOSX = System.getProperty("os.name").indexOf("Mac") >= 0;
        final String screenMenuProperty = System.getProperty("java.version").
            startsWith("1.3") ? "com.apple.macos.useScreenMenuBar" :
                "apple.laf.useScreenMenuBar";
        final String screenMenuPropertyValue =
            System.getProperty(screenMenuProperty);
        if (!bOSX || screenMenuPropertyValue == null
                || !screenMenuPropertyValue.equals("true")) {
            menu.add(new ActionMenuItem(exitAction));
        }

        menuBar.add(menu = SwingUtil.createMenu(RESOURCES, "edit"));
        viewPane.makeEditMenu(menu);

        menuBar.add(menu = SwingUtil.createMenu(RESOURCES, "view"));
        viewPane.makeViewMenu(menu);

        // The indices 0 to 2 follow the order in which the items are added to the Table menu.
        tableMenuItems = new JMenuItem[3];
        menuBar.add(menu = SwingUtil.createMenu(RESOURCES, "table"));
        ActionMenuItem mi;
        menu.add(mi = new ActionMenuItem(tableOptionsAction));
        tableMenuItems[0] = mi;
        menu.add(showFieldsCB = new JCheckBoxMenuItem("Show Fields"));
        showFieldsCB.setMnemonic('F');
        showFieldsCB.setSelected(tableOptions.getShowFields());
        // A change of the checkbox re-renders only when it differs from the stored option.
        // updateOnly true lets ShowMoleculesThread reuse the loaded documents when the subset is
        // unchanged.
        showFieldsCB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    boolean state = showFieldsCB.isSelected();
                    if (tableOptions.getShowFields() != state) {
                        tableOptions.setShowFields(state);
                        new ShowMoleculesThread(View.this, true).start();
                    }
                }
            });
        tableMenuItems[1] = showFieldsCB;
        menu.add(showSmilesCB = new JCheckBoxMenuItem("Show SMILES"));
        showSmilesCB.setMnemonic('S');
        showSmilesCB.setSelected(tableOptions.getShowSmiles());
        showSmilesCB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    boolean state = showSmilesCB.isSelected();
                    if (tableOptions.getShowSmiles() != state) {
                        tableOptions.setShowSmiles(state);
                        new ShowMoleculesThread(View.this, true).start();
                    }
                }
            });
        tableMenuItems[2] = showSmilesCB;

        viewPane.addToolsMenu(menuBar);
        viewPane.addHelpMenu(menuBar);

    }

    /**
     * Turns a palette into atom-set colors. "other" maps to set 63, "empty" maps to set 0, and
     * every other key gets the next set number starting at 1, with its normalized form appended to
     * colorKeys. For example, if "N/C" is the first regular key it becomes set 1 and colorKeys[0]
     * = "C/N". The numbering follows the Properties enumeration order, and colorKeys is rebuilt on
     * each call. It returns early without changes when either argument is null.
     */
    public void setColoring(String sTagName, Properties oProps) {
        if (sTagName == null || oProps == null) return;

        this.tagName = sTagName;
        this.colorKeys = new ArrayList();

        for (Enumeration oEnum = oProps.keys(); oEnum.hasMoreElements(); ) {
            String sKey = (String)oEnum.nextElement();
            String sValue = (String)oProps.get(sKey);
            // A value that ColorParser rejects falls back to black after a warning, so the key
            // still gets its set number.
            Color oColor = Color.black;

            try {
                oColor = ColorParser.parseColor(sValue);
            } catch (IllegalArgumentException eExc) {
                System.err.println("Unknown color string: \"" + sValue +
                        "\".");
            }

            if (sKey.equals("other")) {
                viewPane.setAtomSetColor(63, oColor); // For 'other'
            } else if (sKey.equals("empty")) {
                viewPane.setAtomSetColor(0, oColor); // For 'empty'
            } else {
                // The size is read before the add, so the key stored at colorKeys index k owns set
                // k + 1. sdfColoring relies on this when it uses indexOf + 1.
                viewPane.setAtomSetColor(colorKeys.size() + 1, oColor);
                colorKeys.add(orderTokens(sKey, "/"));
            }
        }
    }

    /* Orders strings with separator @sDelimiter */
    private static String orderTokens(String sString, String sDelimiter) {
        String sRet = null;
        if (sDelimiter == null) return sRet;
        if (sDelimiter.length() == 0) return sRet;

        StringTokenizer oSt = new StringTokenizer(sString,
                sDelimiter.substring(0,1));
        ArrayList oAl = new ArrayList();
        while (oSt.hasMoreTokens()) oAl.add(oSt.nextToken());
        Collections.sort(oAl);

        sRet = "";
        for (int i = 0; i < oAl.size(); i++) {
            if (i > 0) sRet += sDelimiter;
            sRet += (String)oAl.get(i);
        }
        return sRet;
    }


    public void mouseEntered(MouseEvent event) {} //NOTHING
    public void mouseExited(MouseEvent event) {} //NOTHING
    public void mouseClicked(MouseEvent event) {} //NOTHING

    public void windowOpened(WindowEvent event) {} //NOTHING
    /**
     * If the pane reports that exit was cancelled, the window stays open. Otherwise the pane's
     * exit runs first, then the window is hidden, emptied and disposed, and the JVM ends only when
     * shouldExit is still true.
     */
    public synchronized void windowClosing(WindowEvent event) {
    	   if (viewPane != null){
    		   if (viewPane.isExitCanceled())
    			   return;
    		   viewPane.exit();
    	   }
        setVisible(false);
        getContentPane().removeAll();
        this.dispose();
        if (shouldExit) {
            System.exit(0);
        }
    }
    public void windowClosed(WindowEvent event) {}
    public void windowIconified(WindowEvent event) {} //NOTHING
    public void windowDeiconified(WindowEvent event) {} //NOTHING
    public void windowActivated(WindowEvent event) {} //NOTHING
    public void windowDeactivated(WindowEvent event) {} //NOTHING
    /**
     * Only the "showMolecules" command is handled. The checkboxes are first synced with the table
     * options, which may have been changed elsewhere, and then the table is redrawn with
     * updateOnly true. It always returns null.
     */
    public Object callback(String arg, Object obj) {
        if (arg.equals("showMolecules")) {
            Object[] args = new Object[2];
            args[0] = "showMolecules";
            args[1] = "preserveSettings";
            showFieldsCB.setSelected(tableOptions.getShowFields());
            showSmilesCB.setSelected(tableOptions.getShowSmiles());
            new ShowMoleculesThread(this, true).start();
        }
        return null;
    }

    final void print() {
        viewPane.print();
    }

    /**
     * Loads documents into the pane's shared storage and prefetches the first maxSize of them to
     * collect field names. It returns that storage, or null when nothing was read.
     * ShowMoleculesThread and the open action call it on a reload, so every step resets the state
     * left by the previous load.
     */
    private MDocStorage readStream(MolImporter oMi) {
    	
    	
        // The static copy is refreshed so that ShowMoleculesThread can later tell whether the
        // requested start record has changed since this load.
        startAt = tableOptions.getStartAt();

        MDocStorage oDs = viewPane.getDocStorage();
        // The storage object is reused between loads, so its size is cleared before it receives a
        // new source.
        oDs.setSize(0); //don't use storage mains, if it is reused
        // initCache must run before setDocSource so that maxSize and the cache capacity match the
        // current options.
        initCache();
        // An importer that cannot rewind is wrapped so the storage can revisit records. The offset
        // startAt - 1 turns the 1-based option into a 0-based record index, and the option's
        // maximum size limits the number of records.
        oDs.setDocSource(
            oMi.isRewindable() ? oMi : new RewindableMDocSource(oMi,tempCacheSize),
            startAt - 1, tableOptions.getMaxSize());
		
		// The listener stays off during the prefetch below, so docProduced does not fill cells
		// while the grid is not yet built. It is added back after the loop, and the earlier
		// removal also keeps a reused storage from holding this listener twice.
		oDs.removeListener(this);
        tableOptions.initFields();

        // The "xyz" format switches to movie mode, which gives a single-cell grid in initTable.
        // The importer's option flag is set to 1 in that case and to 0 otherwise.
        if (oMi.getFormat().equals("xyz")) {
            oMi.setOptionFlags(1);
            isMovie = true;
        } else {
            oMi.setOptionFlags(0);
            isMovie = false;
        }
        try {
            int iInd = 0;
            // Reads documents 0 to maxSize - 1 until the first null and merges the fields of each
            // into the table options. This decides which field names the Table options can offer.
            while (iInd < maxSize) {
                MDocument oDoc = oDs.getMainDoc(iInd, null);
                if (oDoc == null) break;
                tableOptions.updateFields(oDoc);
                iInd++;
            }
            // With no explicit limit and a full prefetch, the storage size is raised to about one
            // and a half times maxSize. For example, a 2x2 grid gives maxSize 4 and a size of (4 *
            // 3 + 2) / 2 = 7.
            if (oDs.getSize() == maxSize && tableOptions.getMaxSize() == 0) {
                oDs.setSize((maxSize * 3 + 2) / 2);
            }
        } catch (MDocStorage.RecordUnavailableException oRuEx) {
            maxSize = oDs.getSize();
        } catch (MDocStorage.CancellationException oCEx) {
            maxSize = oDs.getSize();
        } catch (IOException oEx) {
            maxSize = oDs.getSize();
            viewPane.showErrorDialog("Read error after molecule " +
                                     oDs.getSize() + ":\n" + oEx.getMessage(),
                                     oEx);
        }
        oDs.addListener(this);
        // The title names the pane's file when there is one. Standard input and string input keep
        // the plain program title.
        if (oDs.getSize() > 0) {
            File oFile = viewPane.getFile();
            if (oFile != null)
                setTitle(oFile.getName() + " - MarvinView "+VersionInfo.MARVIN_VERSION);
            else
                setTitle("MarvinView "+VersionInfo.MARVIN_VERSION);
            return oDs;
        }
        return null;
    }

    /**
     * With an explicit limit, the prefetch count and the cache capacity both equal that limit.
     * Otherwise the prefetch count is one screen of cells and the capacity is three screens; for
     * example, -c 3 -r 2 gives maxSize 6 and capacity 18.
     */
    private void initCache() {
        MDocStorage oDs = viewPane.getDocStorage();
        if (tableOptions.getMaxSize() != 0) {
            maxSize = tableOptions.getMaxSize();
            oDs.setCacheCapacity(maxSize);
        } else {
            maxSize = tableOptions.getMaxRows() * tableOptions.getMaxCols();
            oDs.setCacheCapacity(maxSize*3);
        }
    }

    /**
     * Reads the first document synchronously and shows it from a one-document storage, then hands
     * the open importer to RealTimeMovieThread to replace it with each later document. An empty
     * stream just closes the importer. iInd is only used to number the record in the error
     * message.
     */
    private void readStreamRT(MolImporter oMi) {
        int iInd = 1;
        try {
            MDocument oDoc = oMi.readDoc(null, null);
            ++iInd;
            if (oDoc != null) {
                File oFile = viewPane.getFile();
                if (oFile != null)
                    setTitle(oFile.getName() + " - MarvinView "+VersionInfo.MARVIN_VERSION);
                else
                    setTitle("MarvinView "+VersionInfo.MARVIN_VERSION);
                MDocStorage oDs = new MDocStorage(1);
                oDs.storeMainDoc(oDoc, 0);
                showMolecules(oDs, false);
                (new RealTimeMovieThread(this, oMi)).start();
            } else {
                try { oMi.close(); } catch (IOException ignored) { }
            }
        } catch (IOException oEx) {
            viewPane.showErrorDialog("Read error after molecule " +
                                     iInd + ":\n" + oEx.getMessage(), oEx);
            try { oMi.close(); } catch (IOException ignored) { }
        }
    }

    /**
     * Trims the property and normalizes numbers: "007" becomes "7" and "1.50" becomes "1.5", while
     * "1e3" fails the integer parse and becomes "1000.0". Text that is not a number is kept as it
     * is. A line "name: value" is appended only when the result is not empty, and the normalized
     * value, or null for a missing property, is returned.
     */
    private String appendField(Molecule oMol, String sFieldName,
                               StringBuffer sBuf) {
        String sPropVal = oMol.getProperty(sFieldName);
        if (sPropVal != null) {
            sPropVal = sPropVal.trim();
            try {
                try {
                    sPropVal = Integer.valueOf(sPropVal).toString();
                } catch (NumberFormatException nf1) {
                    sPropVal = Double.valueOf(sPropVal).toString();
                }
            } catch (NumberFormatException nf2) {
                ;
            }
            if (!sPropVal.equals("")) {
                sBuf.append(sFieldName + ": " + sPropVal + "\n");
            }
        }
        return sPropVal;
    }

    /**
     * Builds one "name: value" line for each selected field in the selected order, skipping
     * missing or empty properties, and then drops the final newline. For example, ID " 12 " and
     * name "X" give "ID: 12\nname: X", and no matching field gives "".
     */
    private String getFields(Molecule oMol) {
        StringBuffer sBuf = new StringBuffer();
        String[] selectedFields = this.tableOptions.getSelectedFields();
        for (int iSf = 0; iSf < selectedFields.length; iSf++) {
            appendField(oMol, selectedFields[iSf], sBuf);
        }
        // Trims the newline appended after the last field. An empty buffer stays empty instead of
        // being shortened to a negative length.
        sBuf.setLength(sBuf.length() == 0 ? 0 : sBuf.length() - 1);
        return sBuf.toString();
    }

    /**
     * Rebuilds the grid for the storage and fills it. An empty storage returns at once. The grid
     * is laid out on the dispatch thread with the pane hidden and the Table menu disabled, the
     * cells are filled on the calling thread under an hourglass, and then the pane is shown and
     * the menu enabled again. When keepSettings is true, the background color, navigation mode and
     * rendering read here are restored after the rebuild.
     */
    private void showMolecules(final MDocStorage oDs, boolean keepSettings) {
        if (oDs.getSize() < 1) return;

        final Color alMolBgColor = viewPane.getMolbg();
        final String sRendering = viewPane.getRendering();
        final String sNavmode = viewPane.getNavmode();
        // The scroll position is captured before initTable replaces the layout and is set back
        // right after it.
        final int iTopLeftInd = viewPane.getTopLeftIndex();

        try {
            if (EventQueue.isDispatchThread()) {
                setMenusEnabled(false);
                viewPane.setVisible(false);
                initTable(oDs.getSize(), oDs);
                viewPane.setTopLeftIndex(iTopLeftInd);
            } else {
                // invokeAndWait blocks until the layout exists, so fillCells below never writes
                // into the old grid.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        setMenusEnabled(false);
                        viewPane.setVisible(false);
                        initTable(oDs.getSize(), oDs);
                        viewPane.setTopLeftIndex(iTopLeftInd);
                    }
                });
            }
        } catch(InterruptedException ex) {
            System.err.println("View.showMolecules: "+ex.toString());
        } catch(InvocationTargetException ex) {
            System.err.println("View.showMolecules: "+ex.toString());
        }

        // The dimension is at least 2. It is applied only when the previous settings are not kept
        // and it differs from the last applied value.
        int dim = Math.max(2, oDs.getMaxDimCached());
        // colorKeys is rebuilt here before fillCells, because sdfColoring looks symbols up in it.
        // Without -t and -p both arguments are null, so setColoring does nothing and tagName stays
        // null, and then sdfColoring changes no atoms.
        setColoring(sdfColoringPropertyTag, sdfColoringProps);

        try {
            // endHourglass runs in finally, so the busy cursor is removed even if filling a cell
            // throws.
            viewPane.beginHourglass();
            fillCells(oDs);
        } finally {
            viewPane.endHourglass();
        }
        if (keepSettings) {
            viewPane.setMolbg(alMolBgColor);
            viewPane.setNavmode(sNavmode);
            viewPane.setRendering(sRendering);
        } else if (dim != spaceDimensions) {
            setSpaceDimensions(dim);
        }
        try {
            viewPane.repaint();
            if (EventQueue.isDispatchThread()) {
                viewPane.setVisible(true);
                setMenusEnabled(true);
            } else {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        viewPane.setVisible(true);
                        setMenusEnabled(true);
                    }
                });
            }

        } catch(InterruptedException ex) {
            System.err.println("showMolecules: " + ex.toString());
        } catch(InvocationTargetException ex) {
            System.err.println("showMolecules: " + ex.toString());
        }
    }

    /**
     * Records the dimension so showMolecules can skip repeated updates, and passes it to the
     * pane's clean setting.
     */
    private void setSpaceDimensions(int dim) {
        viewPane.getRendering();
        this.spaceDimensions = dim;
        viewPane.setCleanDim(dim);
    }

    /**
     * Computes the grid for size documents and sends the pane a property text describing it. For
     * example, with size 3, cols 2 and rows 2, the grid gets 2 columns and ceil(3 / 2) = 2 rows.
     * The smaller row count is used only when the storage size is final or no storage is given,
     * otherwise the maximum rows are kept. With size 1 and no storage the grid is 1x1.
     */
    private void initTable(int size, MDocStorage oDs) {
        int cols = tableOptions.getMaxCols();
        int rows = tableOptions.getMaxRows();

        if (isMovie) {
            rows = 1;
            cols = 1;
        }
        int maxRows = rows;

        cols = (size < cols) ? size : cols;
        rows = (size%cols == 0) ? (size/cols) : (size/cols + 1);
        rows = (rows < maxRows) &&
               (oDs == null || oDs.isSizeFinal()) ? rows : maxRows;

        int ind = 0;
        boolean showsmiles = tableOptions.getShowSmiles();
        boolean showfields = tableOptions.getShowFields();
        int fieldCount = showfields ?
                tableOptions.getSelectedFields().length : 0;
        int fieldFontSize = tableOptions.getFieldFontSize();
        int smilesFontSize = tableOptions.getSmilesFontSize();
        // Each cell component receives the next index from ind, so SMILES and fields shift down
        // when the number label is left out for a single document. For example, size 5 with SMILES
        // only gives ":3:1:L:0:0:1:1:c:n:0:0:M:1:0:1:1:c:b:1:1:T:2:0:1:1:nw:h:0:0". The leading
        // count is 2, plus 1 for SMILES, plus the number of fields. param0 lists the settings of
        // the same components in the same order.
        String params =
            "#\n# MarvinView properties\n#\n" +
            "cols=" + cols + "\n" +
            "visibleRows=" + rows + "\n" +
            "layout0=:" + (2 + (showsmiles ? 1 : 0) + fieldCount) + ":1" +
            (size > 1 ? (":L:" + (ind++) + ":0:1:1:c:n:0:0") : "") +
            ":M" + ":" + (ind++) + ":0:1:1:c:b:1:1" +
            (showsmiles ? (":T" + ":" + (ind++) + ":0:1:1:nw:h:0:0") : "") +
            ((showfields && fieldCount != 0) ?
             (":T" + ":" + (ind++) + ":0:" + fieldCount + ":1:nw:b:0:0") : "") +
            "\n" +
            "param0=" + (size > 1 ? ":L:" + "10b" : "") +
            ":M:100:100" +
            (showsmiles ? (":T:" + smilesFontSize + ":10:r") : "") +
            ((showfields && fieldCount != 0) ?
             (":T:" + fieldFontSize + ":10:r") : "") + "\n";
        viewPane.setParams(params);
        // Runs after setParams so that maxSize and the cache capacity follow the grid that is now
        // in effect.
        initCache();
    }

    /**
     * Storage callback registered in readStream. Each document produced after the initial load is
     * drawn directly into its cell.
     */
    public void docProduced(MDocStorage oDs, MDocument oDoc, int iInd) {
        fillCell(iInd, oDoc, oDs.getSize());
    }

    public void storageSizeChanged(MDocStorage oDs, int oldSize, int newSize) {
    }

    /**
     * Places a document in cell iInd and fills its text slots. The slots are numbered iInd * cnt +
     * j, where cnt counts one SMILES slot and one slot for all fields together; with both shown,
     * cell 2 uses slot 4 for SMILES and slot 5 for the fields. The number label is startAt + iInd,
     * so -s 9500 labels cell 0 as "9500". It appears only when there is more than one document,
     * matching the label component in initTable.
     */
    private void fillCell(int iInd, MDocument oDoc, int docCount) {
        if (oDoc != null) {
            // Atom set numbers are assigned before the document is handed to the pane.
            sdfColoring(oDoc);
        }
        viewPane.setDocument(iInd, oDoc);
        if (docCount > 1) {
            viewPane.setL(iInd, String.valueOf(startAt + iInd));
        }
        if (oDoc != null) {
            boolean showsmiles = tableOptions.getShowSmiles();
            boolean showfields = tableOptions.getShowFields();
            int fieldCount = showfields ?
                             tableOptions.getSelectedFields().length : 0;
            int propCount = fieldCount > 0 ? 1 : 0;
            int smilesCount = showsmiles ? 1 : 0;
            int cnt = smilesCount + propCount;
            int j = 0;

            if (showsmiles) {
                String sm;
                try {
                    Molecule mol =
                            oDoc.getPrimaryMolecule();
                    // Any failure while making SMILES, including an Error, leaves an empty line
                    // instead of ending the fill loop.
                    sm = ViewPanel.trySmilingFormats(mol)[0];
                } catch (Throwable eThr) {
                    sm = "";
                }
                viewPane.setT(iInd * cnt + j++, sm);
            }
            Molecule oMol = (Molecule)oDoc.getMainMoleculeGraph();
            // The fields slot is written only when the molecule has properties, and it then shows
            // just the selected fields.
            if (showfields && oMol.getPropertyCount() > 0) {
                String sProps = getFields(oMol);
                viewPane.setT(iInd * cnt + j++, sProps);
            }
        }
    }

    /**
     * Fills only the cells whose documents are cached. A missing, cancelled or unreadable record
     * is reported and its cell is skipped, and the loop continues with the next index. Focus
     * returns to the frame at the end.
     */
    private void fillCells(MDocStorage oDs) {
        int docCount = oDs.getSize();
        int ai[] = oDs.getCachedDocIndices();
        MDialogProgressMonitor progr =
                new MDialogProgressMonitor(viewPane, "Reading input");

        MDocument oDoc = null;
        for (int i = 0; i < ai.length; i++) {
            int iInd = ai[i];
            oDoc = null;
            try {
                oDoc = oDs.getMainDoc(iInd, progr);
            } catch (MDocStorage.RecordUnavailableException oRuEx) {
                viewPane.showErrorDialog("Cannot get non-existent record",
                                         oRuEx);
            } catch (MDocStorage.CancellationException oCEx) {
                viewPane.showErrorDialog(
                        "Cannot get record because operation was cancelled",
                        oCEx);
            } catch (IOException oEx) {
                viewPane.showErrorDialog("Read error before getting molecule " +
                                         iInd + ":\n" + oEx.getMessage(),
                                         oEx);
            }
            if (oDoc != null)
                fillCell(iInd, oDoc, docCount);
        }
        requestFocus();
    }

    /**
     * Reads the tag property as a list of per-atom symbols separated by ';', where empty segments
     * stand for atoms with no symbol. For example, "C;;N/C;" gives ["C", "", "N/C", ""], which
     * needs a 4-atom primary molecule. Each non-empty symbol is normalized and gets set colorKeys
     * index + 1, or set 63, the "other" color, when it is not listed. It returns true when at
     * least one atom was assigned.
     */
    private boolean sdfColoring(MDocument oDoc) {
        boolean mustBeSet = false;
        Molecule oMol = (Molecule)oDoc.getMainMoleculeGraph();
        Molecule oMainMol = oDoc.getPrimaryMolecule();

        String sProps;
        if (tagName != null && (sProps=oMol.getProperty(tagName)) != null) {
            ArrayList colorVals = new ArrayList();

            // The separators are returned as tokens, so two separators in a row can be told apart
            // from a symbol.
            StringTokenizer oSt = new StringTokenizer(sProps, ";", true);
            boolean lastSc = true;

            while (oSt.hasMoreTokens()) {
                String sTmp = oSt.nextToken();
                if (sTmp.equals(";")) {
                    // A ';' right after another ';' or at the start marks an empty segment.
                    if (lastSc) {
                        colorVals.add(new String());
                    }

                    lastSc = true;
                } else {
                    lastSc = false;
                    colorVals.add(sTmp);
                }
            }

            // A trailing ';', or an empty property, adds a final empty entry, so n separators
            // always give n + 1 entries.
            if (lastSc) {
                colorVals.add(new String());
            }

            // When the counts differ, only a warning is printed and no atom of this document is
            // assigned a set.
            if (colorVals.size() != oMainMol.getAtomCount()) {
                System.err.println(
                        "Warning : Property count and molecule number mismatch.");
            } else {
                for (int i = 0; i < colorVals.size(); i++) {
                    String sColorVal = (String)colorVals.get(i);
                    if (sColorVal.length() > 0) {
                        String sTmp = orderTokens(sColorVal, "/");
                        colorVals.set(i, sTmp);

                        int setSeq;
                        if ((setSeq = colorKeys.indexOf(sTmp)) != -1) {
                            oMainMol.getAtom(i).setSetSeq(setSeq + 1);
                        } else {
                            oMainMol.getAtom(i).setSetSeq(63);
                        }

                        mustBeSet = true;
                    }
                }
            }
        }
        return mustBeSet;
    }


    /**
     * Enables or disables the items of the "Table" menu.
     */
    private void setMenusEnabled(boolean b) {
        for (int i = 0; i < tableMenuItems.length; i++) {
            tableMenuItems[i].setEnabled(b);
        }
    }

    /**
     * Only the first input is used. System.in gives a stream importer with the format from -(fmt)
     * or -{fmt}, which may be null. A path is opened with a progress monitor, except in real-time
     * mode, and any file found is handed to the pane. When the list is empty, null is returned and
     * main shows an empty window.
     */
    private MolImporter createCmdLineMolImporter(Vector oFiles, String sFormat, boolean realTime) {
        MolImporter oMi = null;
        if (oFiles.size() != 0) {
            Object obj = oFiles.elementAt(0);
            try {
                if (obj == System.in) {
                    oMi = new MolImporter((InputStream)obj, sFormat);
                } else {
                    if (realTime) {
                        oMi = new MolImporter((String) obj);
                    } else {
                        oMi = new MolImporter((String)obj, this, "Reading %p");
                    }
                    File f = oMi.getFile();
                    if (f != null)
                        viewPane.setFile(f);
                }
            } catch (FileNotFoundException fnfEx) {
                // check the possibility that @obj holds a string molecule description
                String sStringWithStructure = (String)obj;
                // The text is retried as structure data, so a molecule string can be passed in
                // place of a file name. It exits with status 1 if that also fails.
                ByteArrayInputStream b = new ByteArrayInputStream(sStringWithStructure.getBytes());
                try {
                    oMi = new MolImporter(b, sFormat);
                } catch (IOException ex) {
                    System.err.println(obj.toString() + ": not found");
                    System.exit(1);
                }
            } catch (MolFormatException mmEx) {
                System.err.println(obj.toString() + ": " + mmEx.getMessage());
                System.exit(1);
            } catch (Exception ex) {
                System.err.println("Error: " + obj + " is not a structure file.");
                System.exit(1);
            }
        }
        return oMi;
    }

    /**
     * -p and -t must be given together, and giving only one exits with status 1. When both are
     * present, the palette file is loaded into sdfColoringProps. A missing or unparsable file also
     * exits with status 1, and the stream is closed by the try-with-resources block.
     */
    private static void initSdfColoring(String sPalFile) {
        if (sdfColoringPropertyTag == null && sPalFile != null) {
            System.err.println("Error: cannot specify palette file without property tag.\n --- Use -h for help.");
            System.exit(1);
        }
        if (sdfColoringPropertyTag != null && sPalFile == null) {
            System.err.println("Error: cannot specify property tag without palette file.\n --- Use -h for help.");
            System.exit(1);
        }
        if (sdfColoringPropertyTag != null && sPalFile != null) {
            sdfColoringProps = new Properties();
            try (FileInputStream oPalIn = new FileInputStream(sPalFile)) {
                sdfColoringProps.load(oPalIn);
            } catch (FileNotFoundException e) {
                System.err.println("Error: cannot find palette file:" + sPalFile);
                System.exit(1);
            } catch (IOException e) {
                System.err.println("Error during parse of palette file.");
                System.exit(1);
            }
        }
    }

    /**
     * Parses the options, checks the coloring options, builds the window, opens the input and then
     * displays it. When the input is not real-time, documents are read on this thread before the
     * window is shown, and the display and pack run on the dispatch thread.
     */
    public static void main(String argv[]) {
        String[] selectedFields = null;
        boolean showSmiles = false;
        boolean showFields = false;
        Vector files = new Vector();
        String inputFormat = null;
        int maxCols = VCOLS_DEFAULT;
        int maxRows = VROWS_DEFAULT;
        int debugLevel = 0;
        double tabScale = -1;
        String sPalFile = null;
        boolean realTime = false;

        for (int i = 0; i < argv.length; i++) {
            String sArg = argv[i];
            // i may move forward to read an option's value from the next argument, so j keeps the
            // start of the option for the error message.
            int j = i;  // use j for recording the internal state of i
            try {
                if (sArg.startsWith("--")) {
                    if (sArg.equals("--help")) {
                        System.out.print(help);
                        System.out.flush();
                        return;
                    } else if (sArg.equals("--debug")) {
                        debugLevel++;
                    } else if (sArg.toLowerCase().equals("--tabscale")) {
                        // The value must be in the next argument. "uniform" selects a fixed scale,
                        // and anything else must parse as a number or the program exits. A missing
                        // value throws and reaches the outer catch.
                        sArg = argv[++i];
                        if (sArg.equals("uniform")) {
                            tabScale = 26.4;
                        } else {
                            try {
                                tabScale = Double.valueOf(sArg);
                            } catch (NumberFormatException e) {
                                System.err.println("Error in option --tabScale: value can only be a number or \"uniform\"");
                                System.exit(1);
                            }
                        }
                    } else if (sArg.equals("--real-time")) {
                        realTime = true;
                    } else if (sArg.equals("--disposeonexit")){
                       shouldExit = false;
                    } else if (sArg.equals("--desktoplauncher")){
                    	   Environment.registerAsDesktopApplication();
                    } else {
                        System.err.println("WARNING: Unknown option " + sArg +
                                           " --- Use -h for help.");
                    }
                } else if (sArg.equals("-")) {
                    files.addElement(System.in);
                } else if ((sArg.startsWith("-(") && sArg.endsWith(")")) ||
                           (sArg.startsWith("-{") && sArg.endsWith("}"))) {
                    files.addElement(System.in);
                    inputFormat = sArg.substring(2, sArg.length() - 1);
                } else if (sArg.startsWith("-")) {
                    // Single-letter options may be bundled, as in "-Sc 2". A value option first
                    // tries the rest of the same argument ("-c3" gives 3, and k jumps to the end).
                    // If that is not a number, for example empty in "-c 3", the parse fails and
                    // the value comes from the next argument.
                    for (int k = 1; k < sArg.length(); ++k) {
                        char c = sArg.charAt(k);
                        switch (c) {
                        case 's':
                            try {
                                String sInd = sArg.substring(k+1);
                                startAt = Integer.parseInt(sInd);
                                k = sArg.length();
                            } catch (Throwable t) {
                                ++i;
                                startAt = Integer.parseInt(argv[i]);
                            }
                            break;
                        case 'c':
                            try {
                                String sInd = sArg.substring(k+1);
                                maxCols = Integer.parseInt(sInd);
                                k = sArg.length();
                            } catch (Throwable t) {
                                ++i;
                                maxCols = Integer.parseInt(argv[i]);
                            }
                            break;
                        case 'r':
                            try {
                                String sInd = sArg.substring(k+1);
                                maxRows = Integer.parseInt(sInd);
                                k = sArg.length();
                            } catch (Throwable t) {
                                ++i;
                                maxRows = Integer.parseInt(argv[i]);
                            }
                            break;
                        case 'n':
                            try {
                                String sInd = sArg.substring(k+1);
                                maxSize = Integer.parseInt(sInd);
                                k = sArg.length();
                            } catch (Throwable t) {
                                ++i;
                                maxSize = Integer.parseInt(argv[i]);
                            }
                            break;
                        case 'S':
                            showSmiles = true;
                            break;
                        case 'f':
                            // The value comes from the rest of the argument or from the next one.
                            // "all" keeps selectedFields null, and anything else is split on ':',
                            // so "ID:name" gives ["ID", "name"]. showFields is turned on in both
                            // cases.
                            String fields = sArg.substring(k+1);
                            k = sArg.length();
                            if (fields.equals("")) {
                                fields = argv[++i];
                            }
                            if (!fields.equals("all")) {
                                StringTokenizer st = new StringTokenizer(fields, ":");
                                selectedFields = new String[st.countTokens()];
                                for (int l = 0; l < selectedFields.length; l++) {
                                    selectedFields[l] = st.nextToken();
                                }
                            }
                            showFields = true;
                            break;
                        case 'p':
                            try {
                                sPalFile = sArg.substring(k+1);
                                // An empty remainder is forced into the catch so the palette path
                                // is taken from the next argument; -t below does the same.
                                if (sPalFile.length() == 0) throw new Exception();
                                k = sArg.length();
                            } catch (Throwable t) {
                                sPalFile = argv[++i];
                            }
                            break;
                        case 't':
                            try {
                                sdfColoringPropertyTag = sArg.substring(k+1);
                                if (sdfColoringPropertyTag.length() == 0) throw new Exception();
                                k = sArg.length();
                            } catch (Throwable t) {
                                sdfColoringPropertyTag = argv[++i];
                            }
                            break;
                        case 'h':
                            System.out.println(help);
                            return;
                        default:
                            System.err.println("WARNING: Error in option " +
                                               sArg + " --- Use -h for help.");
                        }
                    }
                } else {
                    files.addElement(sArg);
                }
            } catch (Throwable t) {
                System.err.println("Error in option: " + argv[j] +
                                   " --- Use -h for help.");
                System.exit(1);
            }
        }

        initSdfColoring(sPalFile);

        final View w = new View(showSmiles, showFields, selectedFields, maxCols,
                                maxRows);
        // -1 is passed when --tabscale was not given.
        w.viewPane.setTabScale(tabScale);
        w.viewPane.setDebug(debugLevel);

		// A one-element array lets the Runnable below read a result assigned inside a branch,
		// since captured locals must be effectively final.
		MDocStorage[] oDsArr = new MDocStorage[1];
        MolImporter oMi = w.createCmdLineMolImporter(files, inputFormat, realTime);
		if (oMi != null) {
            // Real-time mode shows its first document inside readStreamRT, so oDsArr[0] stays null
            // and only pack and setVisible follow.
            if (realTime) {
                w.isMovie = true;
        		w.readStreamRT(oMi);
            } else {
        		oDsArr[0] = w.readStream(oMi);
            }
		}
        

		// main normally runs outside the dispatch thread, so displaying, packing and showing the
		// window are queued there.
		if (EventQueue.isDispatchThread()) {
		    if (oDsArr[0] != null) {
                w.showMolecules(oDsArr[0], false);
			}
        	w.pack();
        	w.setVisible(true);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    if (oDsArr[0] != null) {
    				    w.showMolecules(oDsArr[0], false);
					}
					w.pack();
					w.setVisible(true);
				}
			});
		}

    }


    /**
     * Works out the format of a file for ShowMoleculesThread, which appends it as "{format}" to
     * the path it reopens. Options attached to the path are split off first, and an explicit
     * format from them is used as the hint, otherwise getUnguessableFormat supplies one. It
     * returns the format found by MolInputStream, or null after an I/O error.
     */
    private String recognizeFormat(File oFile) {
        String sFormat = null;
        String[] s = MFileFormatUtil.splitFileAndOptions(oFile.getPath());
        String[] sa;
        if (s[1] != null) {
            sa = MFileFormatUtil.splitFormatAndOptions(s[1]);
            oFile = new File(s[0]);
        } else {
            sa = new String[2];
        }

        if (sa[0] == null) {
            sa[0] = MFileFormatUtil.getUnguessableFormat(s[0]);
        }

        MolInputStream oMs = null;
        RandomAccessFile raf = null;
        FileInputStream fis;
        ProgressMonitorInputStream is;
        try {
            oMs = new MolInputStream(new FileInputStream(oFile));
            oMs.close();
            raf = new RandomAccessFile(oFile.getPath(), "r");
            fis = new FileInputStream(raf.getFD());
            is = new ProgressMonitorInputStream(this, "Examining " + oFile.getPath(), fis);
            // The second read goes through a Swing progress monitor, so examining a large file
            // shows a dialog attached to this window.
            oMs = new MolInputStream(new BufferedInputStream(is), sa[0],
                                     null, oFile.getPath());
            sFormat = oMs.getFormat();
            oMs.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
            if (raf != null) {
                try { raf.close(); } catch (IOException ignored) { }
            }
        }
        return sFormat;
    }

    /**
     * Thread to load the real time molecule stream into the display.
     * Releases the system resources allocated for reading incoming data
     * (import filters, readers) when the stream gets closed.
     */
    private static class RealTimeMovieThread extends Thread {
        MolImporter importer;
        private final View view;
        /**
         * @param importer  initialized molecule importer for reading documents
         * from the input stream; to be used for real time reading (not
         * rewindable)
         */
        RealTimeMovieThread(View view, MolImporter importer) {
            this.view = view;
            this.importer = importer;
        }

        /**
         * Replaces cell 0 with each document read until the stream ends, and repaints after each
         * one. The count of 1 passed to fillCell hides the number label. The hourglass covers the
         * whole stream, and the importer is closed in finally whether the stream ends normally or
         * fails.
         */
        public void run() {
            int iInd = 1;

			try {
    			view.viewPane.beginHourglass();
	 			MDocument oDoc = null;
	            while ((oDoc = importer.readDoc(null, null)) != null) {
					++iInd;
		            view.fillCell(0, oDoc, 1);
		            view.viewPane.repaint();
	        	}
        	} catch (IOException oEx) {
	            view.viewPane.showErrorDialog("Read error after molecule " +
	                                     (iInd++) + ":\n" + oEx.getMessage(), oEx);
	        } finally {
				view.viewPane.endHourglass();
		        try { importer.close(); } catch (IOException ignored) { }
			}
        }
    }


    /**
     * Redraws the table off the dispatch thread. With no file, the storage already in the pane is
     * reused. With updateOnly true and unchanged start and size, it is also reused and its fields
     * are refreshed. Otherwise the file is reopened with its detected format and read again. When
     * nothing could be loaded, a single empty cell is laid out.
     */
    static class ShowMoleculesThread extends Thread {
        private boolean update;
        final View view;
        ShowMoleculesThread(View view, boolean updateOnly) {
            this.view = view;
            this.update = updateOnly;
        }
        public void run() {
            File oFile = view.viewPane.getFile();
            MDocStorage oDs = null;
            if (oFile == null) {
                oDs = view.viewPane.getDocStorage();
            } else if (update &&
                view.tableOptions.getStartAt() == startAt &&
                view.tableOptions.getMaxSize() == maxSize) {
                oDs = view.viewPane.getDocStorage();
                view.tableOptions.updateFields(oDs);
            } else {
                oDs = null;
                try {
                    String sFile = oFile.getPath();
                    String sFormat = view.recognizeFormat(oFile);
                    if (sFormat != null) {
                        sFile += "{" + sFormat + "}";
                    }
                    MolImporter oMi = new MolImporter(sFile, this,
                                                     "Reading %p");
                    oDs = view.readStream(oMi);
                } catch (Exception eEx) {
                    StringBuffer msg = new StringBuffer("Cannot load subset from ");
                    msg.append(oFile != null ? oFile.getPath() : "STDIN");

                    // A failed reload is reported on the dispatch thread. oDs stays null, so the
                    // single-cell layout below is used.
                    if (EventQueue.isDispatchThread()) {
                        view.viewPane.showErrorDialog(msg.toString(), eEx);
                    } else {
                        final StringBuffer msg_ = msg;
                        final Exception eEx_ = eEx;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                view.viewPane.showErrorDialog(msg_.toString(), eEx_);
                            }
                        });
                    }
                }
            }
            if (oDs != null) {
                view.viewPane.beginHourglass();
                try {
                    view.showMolecules(oDs, true);
                } finally {
                    view.viewPane.endHourglass();
                }
            } else {
                // With size 1 and no storage, initTable sets up a 1x1 grid that holds no document.
                view.initTable(1, null);
            }
        }
    }



}
