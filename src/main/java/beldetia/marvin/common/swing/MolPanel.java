package beldetia.marvin.common.swing;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MTextBox;

import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public abstract class MolPanel extends JPanel implements CallbackIface, Runnable, ClipboardOwner,
                                                KeyListener,
                                                ActionListener,
                                                DispOptConsts,
                                                PropertyChangeListener,
                                                ParentPanelIface {
    private static final long serialVersionUID = -19578023165217718L;

    public final static String mver = VersionInfo.MARVIN_VERSION;

    /**
     * Indices accepted by showHelp: 0 opens help contents, 1 quick help, 2 the about page and 3
     * the JVM information frame; actionPerformed passes the same numbers as literals, so the two
     * must stay in step.
     */
    protected final static int HELP_CONTENTS = 0;
    protected final static int HELP_QUICKHELP = 1;
    protected final static int HELP_ABOUT = 2;
    protected final static int HELP_ABOUTJVM = 3;

    /**
     * Both flags are fixed once in the static block from system properties;
     * NETSCAPE_FOCUS_CRASH_BUG decides whether changeFocus requests focus and which components
     * allowKeyListener gives a key listener.
     */
    public final static boolean NETSCAPE_CLOSE_FREEZE_BUG;
    public final static boolean NETSCAPE_FOCUS_CRASH_BUG;

    // cached molecule loading phases:
    public final static int LS_FILE = 0;
    public final static int LS_FMT = 1;
    public final static int LS_CMD = 2;
    public final static int LS_MOL = 3;
    public final static int LS_MOLCOUNT = 4;

    /**
     * Helper object created reflectively in the static block; it stays null on 1.1 Java versions
     * or when loading fails, and showWindow checks for null before asking it to unminimize a
     * frame.
     */
    protected static CallbackIface JAVA12_UTIL;

    /**
     * GRESOURCES is the shared dictionary used for menu captions and global labels, while
     * RESOURCES holds this class's own labels and label lists.
     */
    public final static ResourceBundle GRESOURCES;
    private  final static ResourceBundle RESOURCES;
    private  final static String NEW_THREAD_BUG_DESC;

    /* font used for whole component
     */
    private static Font normalFont = new Font("SansSerif", Font.PLAIN, 12);
    private static Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

    /**
     * Label arrays are read from RESOURCES in the static block and are matched by position with
     * the value arrays (IMPLICITH_LEVELS, MM_MODES, COLOR_SCHEMES, RENDERING_STYLES, RS_OPTIONS
     * and the clean and aromatize option lists), because the toggle groups pair values and labels
     * by index.
     */
    private final static String [] IMPLICITH_LABELS;
    private final static String [] MM_LABELS;
    private final static String [] COLOR_SCHEME_LABELS;
    private final static Hashtable COLOR_SCHEME_NAMES;
    private final static String [] RENDERING_LABELS;
    private final static String [] QUALITY_LABELS;
    private final static String [] CLEAN2D_LABELS;
    /**
     * Option strings for 2D and 3D cleaning; setClean2dOpts and setClean3dOpts select the toggle
     * whose option equals the given string exactly, or -1 when none does.
     */
    private final static String [] CLEAN2D_OPTS;
    private final static String [] CLEAN3D_LABELS;
    private final static String [] CLEAN3D_OPTS;
    private final static String [] AROMATIZE_LABELS;
    /**
     * Aromatization method numbers 1 and 2; setAromatizeMethod converts a method number into its
     * index in this array for the toggle group.
     */
    private final static Integer [] AROMATIZE_OPTS;

    private final static String [] CHIRALITYSUPPORT_LABELS;

    /**
     * Transient, so it is recreated by initTransient, by readObject through initTransient and
     * lazily by getMolPanelLock; it guards waitcount, the file updates after loading and the
     * aromatize loops.
     */
    private transient Object molPanelLock;

    /**
     * Decides in initActions whether the SVG save actions start enabled.
     */
    private boolean batik_lib_present; // svg export support in Applet mode

    /**
     * Both start from Environment.IMAGECOPY_ENABLED; when false, initActions disables the EMF or
     * PDF save and post actions.
     */
    private static boolean EMF_SUPPORTED = Environment.IMAGECOPY_ENABLED;
    private static boolean PDF_SUPPORTED = Environment.IMAGECOPY_ENABLED;

    /**
     * Set by the static block when the plugin configuration resource exists; pluginsAvailable also
     * accepts a "toolfiles" parameter instead.
     */
    private static boolean isPluginsConfigExists = false;

    private boolean popupMenusEnabled = true;

    /**
     * Disabled by pluginActionPerformed while a plugin runs and re-enabled in run() after the
     * plugin call, even when it throws.
     */
    private transient JMenu toolsMenu = null;
    public boolean experimentalEnabled = false;

    /**
     * Dimension used when loaded molecules are cleaned and for the "cleanOpts" parameter;
     * cleanActionPerformed sets it from the command name and molInit from the "cleanDim"
     * parameter.
     */
    private int cleanDim = 2;

    /**
     * Contains common options for different painters.
     */
    public final MolPainterCommon painterCommon = new MolPainterCommon();

    private Color molbg;

    /**
     * if retrieves colorChooserPane's color change event, this is an indicator
     * that color scheme has changed from GUI.
     */
    protected boolean colorSchemeChangedFromGUI=false;

    /**
     * Created lazily by createVecs; several setters call firePropertyChange on it without a null
     * check, so createVecs (run by init(0) and addPropertyChangeListener) must have run before
     * they are used.
     */
    public PropertyChangeSupport changeListeners = null;

    /**
     * Level the no-argument init() runs next: 0 for the first call, then 1, because init(level)
     * stores level + 1.
     */
    protected int initlevel = 0;
    protected JApplet applet = null;
    protected Window parentWindow = null;
    protected boolean parentIsDialog = false;

    protected boolean autoScale = false; // should ODisplay scale the molecule
    // so that the whole fits into the window?
    protected double bondFudge = 1.12;
    /**
     * bondFudge, guessBonds and maxBonds are handed to the RegenBonds dialog and read back from it
     * afterwards, so choices made there are remembered for the next call.
     */
    protected boolean guessBonds = false;
    /**
     * One limit per index, all starting at Integer.MAX_VALUE in the constructor.
     */
    protected int[] maxBonds = new int[256];

    /**
     * Duplicates are ignored by addMenuBarChangeListener.
     */
    protected Vector menuBarChangeListeners = new Vector();
    /**
     * Listeners here receive file events from fireActionEvent and are also attached to each menu
     * action, see addActionListenerToMyActions.
     */
    protected Vector actionListeners = new Vector();

    /**
     * Fallback help pages used when the parameter named by getHelpPropertyName or
     * getQuickHelpPropertyName does not resolve to a class-path resource.
     */
    protected URL defaultHelpURL = null;
    protected URL defaultQuickHelpURL = null;

    /**
     * Command read by actionPerformed when a timer started by startTimer fires; only one command
     * is held at a time.
     */
    protected String nextTimerAction = null;

    protected transient boolean isSavedBeforeExit = false;
    /**
     * Non-null only for panels created inside another MolPanel; such panels share the parent's
     * userSettings and cannot enable ini saving.
     */
    private MolPanel parentMolPanel;
    /**
     * MolLoader objects that are running or waiting; all access is synchronized on the vector, and
     * a loader leaves it when it finishes or is killed.
     */
    private transient Vector loaders;
    /**
     * Sign convention used by molLoaded: positive aromatizes or adds hydrogens, negative does the
     * reverse, zero leaves molecules alone; importConv in molInit sets them to +1 or -1.
     */
    private int autoAromatize = 0;
    private int autoHydrogenize = 0;
    private boolean autoClean = false;
    /**
     * Keys are always stored lower-cased, by setProperties and changeProperty, so the lower-cased
     * lookups in getParameter find them.
     */
    private Properties properties = new Properties();
    /**
     * May be shared by several panels; addOwner and getOwnerCount decide which panel saves it in
     * exit.
     */
    private UserSettings userSettings;
    private boolean loadingEnabled = true;
    /**
     * Makes the incompatible-class message appear at most once per panel.
     */
    private boolean incompatibleClassErrorDisplayed = false;
    private int debug = 0;
    /**
     * Set by setFormat or the "molFormat" parameter.
     */
    private String molFormat = "DEFAULT";
    /**
     * Edit-source window reused for later requests until closeEditSource clears it.
     */
    private CallbackIface edsrcwin = null;
    /**
     * Time in milliseconds of the last firewall error page; 0 means none yet, which lets the first
     * page through in displayErrorInBrowser.
     */
    private long lastFirewallError = 0;

    /**
     * FIFO queue of work for run(): each producer adds one entry and then starts one consumer, and
     * each consumer removes the first entry, whichever producer added it, so entries must describe
     * themselves fully.
     */
    private Vector runArgs = new Vector();
    private Vector runArgs2 = new Vector();

    /**
     * Color chooser panes are created on first use and kept so later dialogs reopen with the same
     * chooser state.
     */
    private transient JColorChooser backgroundColorChooserPane = null;
    private transient JColorChooser foregroundColorChooserPane = null;

    /**
     * moleculeFile is the last opened or saved file, moleculeDirectory its folder; setFile keeps
     * the two consistent.
     */
    private File moleculeFile = null;
    private File moleculeDirectory = null;
    private File imageFile = null;
    /**
     * When true, exit may write user settings to the preferences file; setSaveIniEnabled refuses
     * it for child panels.
     */
    private boolean saveIniEnabled = false;
    private URL imageSaveURL = null;
    private URL imageShowURL = null;

    /**
     * Load/save module loaded on first use by loadLoadSaveModule and kept for later commands.
     */
    private transient CallbackIface loadsave = null;

    private transient CallbackIface multiMoleculeSave = null;

    /**
     * Export option dialogs are loaded once per format family and reused; emf and pdf share one
     * dialog.
     */
    private transient MarvinModule exportImageOptionsDialog = null;
    private transient MarvinModule pngExportOptsDialog = null;
    private transient MarvinModule jpegExportOptsDialog = null;
    private transient MarvinModule svgExportOptsDialog = null;
    private transient MarvinModule vectGraphicsExportOptsDialog = null;

    /**
     * Index-aligned with the format list "jpeg msbmp png ppm pov svg emf pdf" in initActions;
     * false marks a format whose library support is missing.
     */
    private boolean[] saveimgFormatExists;
    private MAction[] saveimgActions;
    /**
     * Alternative image actions offered by makeSaveImageMenu when saving is disabled but an image
     * save URL exists.
     */
    private MAction[] postimgActions;
    /**
     * Nine key-only actions for arrow keys, Home, End, Page Up, Page Down and Enter, bound through
     * initAccelerators.
     */
    private MAction[] navigationActions;
    private MAction copyAction;
    private MAction copySMILESAction;
    private MAction pasteAction;
    private MAction editSourceAction;
    private MAction editPreferencesAction;
    private MAction helpContentsAction;
    private MAction helpQuickAction;
    private MAction aboutJVMAction;
    private MAction aboutMarvinAction;
    private MAction choosebgAction;
    private MAction whitebgAction;
    private MAction blackbgAction;
    private MAction aromatizeAction;
    private MAction dearomatizeAction;
    private MAction regenBondsAction;
    private MAction hAtomsAddAction;
    private MAction hAtomsRemoveAction;
    private MAction contractSgroupAction;
    private MAction expandSgroupAction;
    private MAction clean2dAction;
    private MAction clean3dAction;
    private MAction clean2dWedgeBondsAction;
    private MAction clean3dSelectConformerAction;
    private MAction resetView;
    private MAction openMSpaceAction;

    /**
     * Six radio-style groups in a fixed order (implicit H, navigation mode, color scheme,
     * rendering, display quality, chirality support) that must match the mask and shift pairs in
     * setDispoptsMenuItems.
     */
    private ToggleButtonActionGroup[] rbPropActions;

    private ToggleButtonActionGroup implicitHActions;

    protected ToggleButtonActionGroup navmodeActions;

    /**
     * Menu position to navigation level: entry i is the 0–7 level shown as the i-th navigation
     * toggle.
     */
    private int[] navmodeMap;

    /**
     * When non-null, replaces the resource label for navigation level 0.
     */
    private String navmodeNoneLabel = null;

    private ToggleButtonActionGroup colorSchemeActions;
    private ToggleButtonActionGroup renderingActions;
    private ToggleButtonActionGroup dispQualityActions;
    private ToggleButtonActionGroup chiralitySupportActions;

    private ToggleButtonAction absLabelAction;

    /**
     * Eleven on/off actions whose order must match the flag masks in setDispoptsMenuItems.
     */
    private ToggleButtonAction[] flagPropActions;

    private ToggleButtonAction setColoringEnabledAction;
    private ToggleButtonAction atomSymbolsVisibleAction;
    private ToggleButtonAction explicitHAction;
    private ToggleButtonAction grinvAction;
    private ToggleButtonAction atomNumbersVisibleAction;
    private ToggleButtonAction atomMappingVisibleAction;
    private ToggleButtonAction lonePairsVisibleAction;
    private ToggleButtonAction blensAction;
    private ToggleButtonAction rgroupsAction;
    private ToggleButtonAction ezVisibleAction;

    private ToggleButtonActionGroup clean2dOptActions;
    private ToggleButtonActionGroup clean3dOptActions;
    private ToggleButtonActionGroup aromatizeLevelActions;

    private ToggleButtonAction animDragToSpinAction;
    protected JToolBar statusBar;
    protected JTextField selectedPageField;
    protected JLabel allPagesLabel;
    protected JButton previousPageButton;
    protected JButton nextPageButton;

    /**
     * Registered auxiliary windows mapped to an Integer count: 1 means shown, 0 or less hidden;
     * every access is synchronized on the table.
     */
    private Hashtable vframes = new Hashtable();
    /**
     * Maps a molecule source path to the Molecule array loaded from it; filled in
     * callback("MolLoaderFinished") and read through callback("getFromMolCache").
     */
    private Hashtable molCache = new Hashtable();
    private boolean cacheMols = false;

    /**
     * Cursor last computed by initCursor and applied later on the event thread by run().
     */
    private Cursor cursor = null;
    /**
     * Eight cursors indexed by the 3-bit navigation mode of dispopts; only indices 1, 3 and 4 get
     * their own image, the rest use the default cursor.
     */
    protected final Cursor navmodeCursors[];

    /**
     * Nesting depth of beginHourglass/endHourglass calls; while above zero getCurrentCursor
     * returns the wait cursor.
     */
    private int waitcount = 0;
    private boolean javaChecked = false;

    /**
     * Animation settings, reset by molInit to 10 frames per second and 0 ms delay unless
     * parameters set them.
     */
    private double animFPS;
    private double animDelay; // delay of the animation thread in
    // millisec units
    private static Clipboard mclipboard = null;

    /**
     * Plugin manager loaded reflectively; pluginActions, pluginGroups and pluginGroupMnemonics are
     * index-aligned, one entry per plugin.
     */
    private transient CallbackIface pluginManager = null;
    private transient MAction[] pluginActions;
    private transient String[] pluginGroups;
    private transient char[] pluginGroupMnemonics;

    /**
     * Location recorded by beginKeyPress and compared by endKeyPress.
     */
    private Point keyPressWindowLocation = null;

    protected transient MarvinModule jscripter = null;

    static {
        isPluginsConfigExists = false;
        mclipboard = null;
        // GRESOURCES must be loaded first: while it loads, getDefaultLocales still sees a null
        // GRESOURCES and passes no locale list, whereas RESOURCES and every later bundle are
        // loaded with the LOCALES entry read from GRESOURCES.
        GRESOURCES = getResourceBundle("beldetia/marvin/dict");
        RESOURCES = getResourceBundle(MolPanel.class.getName());
        String java_ver = System.getProperty("java.version");
        String os_name = System.getProperty("os.name");
        String os_ver = System.getProperty("os.version");
        String browser = null;
        try {
            // Reading this property may be refused by a security manager; browser then stays null
            // and NETSCAPE_FOCUS_CRASH_BUG becomes false.
            browser = System.getProperty("browser");
        } catch (SecurityException _ex) {
        }
        // True only when a browser property exists, the OS is macOS with a version starting "10.2"
        // and the Java version starts with "1.3.1".
        NETSCAPE_FOCUS_CRASH_BUG = (browser != null) && Environment.MACOS && os_ver.startsWith("10.2")
                                        && java_ver.startsWith("1.3.1");
        NETSCAPE_CLOSE_FREEZE_BUG = java_ver.equals("1.1.5");
        NEW_THREAD_BUG_DESC = RESOURCES.getString("newThreadBugDesc");
        // On Java versions starting with "1.1" no helper is tried; otherwise any failure while
        // instantiating the helper class leaves JAVA12_UTIL null.
        if (!java_ver.startsWith("1.1")) {
            CallbackIface cb = null;
            try {
                cb = (CallbackIface)Class.forName("beldetia.marvin.util.U12").newInstance();
            } catch (Exception e) {}
            JAVA12_UTIL = cb;
        }
        else {
            JAVA12_UTIL = null;
        }
        IMPLICITH_LABELS = getSeparatedStringArrayRC("implicitHLabels");
        MM_LABELS = getSeparatedStringArrayRC("navmodeLabels");
        COLOR_SCHEME_LABELS = getSeparatedStringArrayRC("colorSchemeLabels");
        RENDERING_LABELS = getSeparatedStringArrayRC("renderingLabels");
        QUALITY_LABELS = getSeparatedStringArrayRC("dispQualityLabels");
        CLEAN2D_LABELS = getSeparatedStringArrayRC("clean2dOptLabels");
        CLEAN2D_OPTS = getSeparatedStringArrayRC("clean2dOpts");
        CLEAN3D_LABELS = getSeparatedStringArrayRC("clean3dOptLabels");
        CLEAN3D_OPTS = getSeparatedStringArrayRC("clean3dOpts");
        AROMATIZE_LABELS = getSeparatedStringArrayRC("aromatizeLevelLabels");
        AROMATIZE_OPTS = new Integer [] {new Integer(1), new Integer(2)};

        CHIRALITYSUPPORT_LABELS = getSeparatedStringArrayRC("chiralitySupportOptLabels");

        // Maps each color scheme value to the label at the same index, which getColorSchemeName
        // returns; COLOR_SCHEME_LABELS needs at least as many entries as COLOR_SCHEMES or the
        // static block throws.
        COLOR_SCHEME_NAMES = new Hashtable();
        for (int i = 0; i < COLOR_SCHEMES.length; ++i) {
            COLOR_SCHEME_NAMES.put(COLOR_SCHEMES[i], COLOR_SCHEME_LABELS[i]);
        }
        // Only the presence of the plugin configuration matters here, so the stream is closed at
        // once; a close failure is reported and leaves the flag false.
        InputStream xxx = Environment.getResourceAsStream(MolPanel.class, "/xjars/plugins.properties");
        if (xxx != null) {
            try {
                xxx.close();
                isPluginsConfigExists = true;
            } catch (IOException _ex) {
                System.err.println("Error reading plugin configuration:\n/xjars/plugins.properties.");
            }
        }
    }

    private static String[] getSeparatedStringArrayRC(final String key) {
        // The key's value in this class's bundle is split into an array by MStringTokenizer.
        return MStringTokenizer.getStringArrayRC(key, RESOURCES);
    }

    /**
     * Sets up a panel either as top-level (container null or a JApplet) or as a child of another
     * MolPanel; actions and toggle groups are created here, so all listener wiring can assume they
     * exist after construction.
     */
    public MolPanel(final Component container,
                    final int cleanDim,
                    final UserSettings userSettings,
                    final int[] mm2tools,
                    final String noneNavmodeLabel) {
        // Starts molbg from the painter's background so getMolbg returns a color before molInit
        // sets one.
        molbg = painterCommon.getBackground();
        this.userSettings = userSettings;
        this.navmodeMap = mm2tools;
        this.navmodeNoneLabel = noneNavmodeLabel;

        // A null container also takes this branch; casting null to JApplet simply leaves applet
        // null, which marks standalone mode.
        if (container == null || container instanceof JApplet) {
            parentMolPanel = null;
            applet = (JApplet)container;
            // A top-level panel without given settings makes its own; only in standalone mode does
            // it try to load stored settings, since applets do not read them from disk here.
            if (userSettings == null) {
                this.userSettings = new UserSettings();
                if (applet == null) {
                    this.userSettings.tryToLoad();
                }
            }
            // Registers this panel as an owner, which exit counts before saving the settings.
            this.userSettings.addOwner(this);
        } else if (container instanceof MolPanel) {
            parentMolPanel = (MolPanel)container;
            applet = parentMolPanel.getApplet();
            if (userSettings == null) {
                this.userSettings = parentMolPanel.userSettings;
            }
            this.userSettings.addPropertyChangeListener(this);
        }
        // isMyTemplatesEnabled returns false in this class, so this block runs only in applet mode
        // when it is overridden to return true; the stored "tmpls128" value is kept, otherwise a
        // default template entry is put in.
        if (applet != null && isMyTemplatesEnabled()) {
            Properties props = new Properties();
            this.userSettings.tryToLoad(props);
            String val = props.getProperty("tmpls128");
            if (val != null) {
                this.userSettings.put("tmpls128", val);
            } else {
                this.userSettings.put("tmpls128", "*My Templates*beldetia/marvin/templates/custom.t");
            }
        }

        batik_lib_present = false;

        // Outside an applet the SVG class is looked up and a ClassNotFoundException leaves the
        // flag false; in applet mode the lookup is skipped and SVG export is assumed available.
        try {
            if (applet == null) {
                Class.forName("org.apache.batik.svggen.SVGGraphics2D");
            }
            batik_lib_present = true;
        } catch (ClassNotFoundException _ex) {
        }

        // Copies user settings into the parameter map with lower-cased keys, so getParameter sees
        // them like any other parameter.
        this.userSettings.addWithLCKeysTo(this.properties);

        cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        for (int i = 0; i < maxBonds.length; i++)
            maxBonds[i] = Integer.MAX_VALUE;

        // initActions must run first: it creates every action that addActionListenerToMyActions
        // touches at the end and reads userSettings and the resource bundles set above.
        initActions();
        initTransient();
        setCleanDim(cleanDim);

        navmodeCursors = new Cursor[8];
        navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        for (int i = 1; i < navmodeCursors.length; ++i)
            navmodeCursors[i] = navmodeCursors[0];
        // Cursor indices follow the navigation level (bits 3–5 of dispopts), so zoom, rotate-3D
        // and zoom-rotate modes get their own cursor images.
        navmodeCursors[1] = loadCursor("zoom_32x32.png");
        navmodeCursors[4] = loadCursor("zoomrot_32x32.png");
        navmodeCursors[3] = loadCursor("rot3d_32x32.png");

        addActionListenerToMyActions(this);
    }

    private void setParentWindow() {
        Component win = this;
        // Walks up the parent chain to the nearest Window; when the panel is not inside a window
        // yet, parentWindow stays null and parentIsDialog false, since instanceof on null is
        // false.
        while (win != null && !(win instanceof Window)) {
            win = win.getParent();
        }
        parentWindow = (Window)win;
        parentIsDialog = win instanceof Dialog;
    }

    public boolean isParentWindowDialog() {
        // Resolves the window once and caches it; getParentDialog and getParentFrame only read the
        // cached fields, so this must be called first, as showConformers does.
        if (parentWindow == null) {
            setParentWindow();
        }
        return parentIsDialog;
    }

    public Dialog getParentDialog() {
        return parentIsDialog ? (Dialog)parentWindow : null;
    }

    public Frame getParentFrame() {
        return parentIsDialog ? null : (Frame)parentWindow;
    }

    private Cursor loadCursor(String file) {
        // Cursor creation goes through JAVA12_UTIL with the image URL from the common images
        // folder and this panel as arguments.
        return (Cursor)JAVA12_UTIL.callback("createCursor", new Object[] {
            getClass().getResource("/beldetia/marvin/common/images/" + file),
            this
        });
    }

    protected MolPanel getParentMolPanel() {
        return parentMolPanel;
    }

    public void init() {
        // Called twice in a row, it runs level 0 (parameters and setup) and then level 1 (start),
        // because each init(level) stores level + 1 in initlevel.
        init(initlevel);
    }

    public void init(final int level) {
        Throwable exception = null;
        if (level == 0) {
            // Level 0 creates the change support before molInit fires any property events and
            // reads "debug" early so the following steps can already log.
            createVecs();
            setFont(normalFont);
            
            String dstr = null;
            if ((dstr = getParameter("debug")) != null)
                setDebug(Integer.parseInt(dstr));
        }
        String msg = null;
        try {
            switch(level) {
            case 0:
                if (debug != 0) {
                    String str = getClass().getName();
                    str = str.substring(str.lastIndexOf(".")+1);
                    System.err.println("INIT " + str);
                }
                // molInit runs before the read and write checks, so checkWrite decides the final
                // enabled state of the save-image actions.
                molInit();
                checkRead();
                checkWrite();
                break;
            case 1:
                if (debug != 0) {
                    String str = getClass().getName();
                    str = str.substring(str.lastIndexOf(".")+1);
                    System.err.println("START " + str);
                }
                molStart();
            }
        } catch(NumberFormatException exc) {
            // A NumberFormatException usually comes from parsing a numeric parameter in molInit,
            // so its message names the offending text; other throwables are reported with a null
            // message.
            msg = "cannot read an applet parameter: \"" + exc.getMessage() + "\" is not a number";
            exception = exc;
        } catch(Throwable t) {
            exception = t;
        }
        if (exception != null) {
            // On any failure the panel's children are removed before the error window is opened;
            // initlevel still advances afterwards.
            removeAll();
            error(msg, exception);
        }
        initlevel = level + 1;
        // The Java version warning is shown at most once per panel, on the first init call.
        if (!javaChecked) {
            checkJavaVer();
            javaChecked = true;
        }
    }

    private void checkJavaVer() {
        // Warns only on Windows with exactly Java version 1.4.1_01.
        if (System.getProperty("java.version").equals("1.4.1_01")
            && Environment.MSWINDOWS) {
                JOptionPane.showMessageDialog(this,
                "You are using Marvin with a buggy Java environment (1.4.1_01).\nThis can cause severe errors during running. Please upgrade\nyour Java environment or select another one to run Marvin.",
                "Warning",
                JOptionPane.WARNING_MESSAGE);
        }
    }

    public Object getMolPanelLock() {
        // Lazily creates the lock because it is transient and the constructor or readObject may
        // not have set it yet when a subclass asks.
        if (molPanelLock == null) {
            molPanelLock = new Object();
        }
        return molPanelLock;
    }

    public void startstop(final boolean stop) {
        // On start, every comma-separated "loadMols" entry not already cached is loaded with ids
        // counting up from 196608 (0x30000), which falls into the 0x30000–0x3FFFF range that
        // callback("MolLoaderFinished") always caches; "a.mol,b.mol" gets ids 196608 and 196609.
        String dstr;
        if (!stop) {
            if ((dstr = getParameter("loadMols")) != null) {
                final MStringTokenizer st = new MStringTokenizer(dstr, ',');
                String s;
                int phase = 196608;
                while ((s = st.trimNextToken()) != null) {
                    if (!molCache.containsKey(s))
                        startLoader(s, null, phase, false);
                    ++phase;
                }
            }
        }
        synchronized (vframes) {
            // Each registered window's count is moved down on stop and up on start and capped at
            // 1; only a count of exactly 1 shows the window. A shown window (1) goes to 0 and
            // hides on stop, and back to 1 on start; a window hidden by hideWindow (0) goes to -1
            // on stop and needs two starts before it reappears.
            for (final Enumeration e = vframes.keys(); e.hasMoreElements();) {
                final Window frame = (Window)e.nextElement();
                int count = ((Integer)vframes.get(frame)).intValue();
                if (stop)
                    --count;
                else
                    ++count;
                if (count > 1)
                    count = 1;
                if (count == 1) {
                    showWindow(frame);
                } else {
                    vframes.put(frame, new Integer(count));
                    frame.setVisible(false);
                    frame.dispose();
                }
            }
        }
    }

    public void closeWindows() {
        unregWindows();
    }

    public boolean isLoadingEnabled() {
        return this.loadingEnabled;
    }

    public void setLoadingEnabled(final boolean loadingEnabled) {
        this.loadingEnabled = loadingEnabled;
    }

    public boolean isExitCanceled() {
        return false;
    }

    public void destroy() {
        // Closes all auxiliary windows and gives up ownership of the shared settings; exit calls
        // this after saving when dispose is true.
        closeWindows();
        userSettings.removeOwner(this);
    }

    public void exit() {
        exit(true);
    }

    public void exit(boolean dispose) {
        // Template saving applies only in applet mode and only when isMyTemplatesEnabled returns
        // true.
        boolean requestTmpFileSaving = applet != null && isMyTemplatesEnabled();
        // Settings are written only when this settings object has exactly one registered owner and
        // either ini saving or template saving applies.
        if (userSettings.getOwnerCount() == 1 && (saveIniEnabled || requestTmpFileSaving)) {
            try {
                boolean doSave = true;
                Properties parameters = new Properties();
                Vector diffs = new Vector();
                // When checkBeforeSave returns true, each key it lists in diffs is described with
                // its value from parameters and the user chooses whether to overwrite; an empty
                // list saves without asking.
                if (saveIniEnabled && userSettings.checkBeforeSave(parameters, diffs)) {
                    if (diffs.size() != 0) {
                        StringBuffer msg = new StringBuffer();
                        msg.append("User preferences file changed, probably by another Marvin process.\nChanges:\n");
                        for (int i=0; i < diffs.size(); ++i) {
                            String key = (String)diffs.elementAt(i);
                            String descr = UserSettings.getDescription(key, parameters.getProperty(key));
                            msg.append("    - ");
                            msg.append(descr);
                            msg.append('\n');
                        }
                        msg.append("Overwrite?");
                        doSave = JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, msg.toString(),
                                "User Preferences File Changed", JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);
                    }

                    if (doSave) {
                        userSettings.save("Marvin parameters");
                    }
                } else if (requestTmpFileSaving) {
                    userSettings.save("Marvin parameters", true);
                }
            } catch (Exception e) {
                System.err.println("Marvin cannot save properties file");
                e.printStackTrace();
            }
        }

        if (pluginManager != null)
            pluginManager.callback("saveParameterSettings", null);

        if (dispose)
            destroy();
    }

    protected final void unregWindows() {
        // Every registered window is hidden, disposed and dropped from the registry under the
        // registry lock.
        synchronized (vframes) {
            Enumeration keys = vframes.keys();
            while (keys.hasMoreElements())
                disposeFrame((Window)keys.nextElement());
            vframes.clear();
        }
    }

    public final void unregWindow(Window window) {
        synchronized (vframes) {
            vframes.remove(window);
            disposeFrame(window);
        }
    }

    public final void showWindow(Window win) {
        synchronized (vframes) {
            // Records the window as shown so startstop keeps it shown; frames are also restored
            // from the minimized state when the helper exists.
            vframes.put(win, new Integer(1));

            if (win instanceof Frame) {
                if (JAVA12_UTIL != null) {
                    JAVA12_UTIL.callback("unminimizeFrame", win);
                }
            }

            win.setVisible(true);
        }
    }

    public final void hideWindow(Window win) {
        if (win != null) {
            synchronized (vframes) {
                // The window stays registered with count 0, so a later startstop(false) raises it
                // to 1 and shows it again.
                vframes.put(win, new Integer(0));
                win.setVisible(false);
                win.dispose();
            }
        }
    }

    public final JApplet getApplet() {
        return applet;
    }

    public void setProperties(Properties props) {
        // Incoming keys are lower-cased to match getParameter, user settings are merged in again,
        // and init(0) reruns so molInit rereads every parameter.
        Enumeration names = props.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            this.properties.put(name.toLowerCase(), props.getProperty(name));
        }
        userSettings.addWithLCKeysTo(this.properties);
        init(0);
    }

    public final Properties getProperties() {
        // Returns a shallow copy, so callers cannot change the panel's own map through it.
        return (Properties) properties.clone();
    }

    // Looks up the first of the "|"-separated names that has a value.
    public final String getParameter(String name) {
        // Each "|"-separated alternative is lower-cased and tried in order, the panel's properties
        // before applet parameters; getParameter("sketchMolbg2d|sketchMolbg") tries
        // "sketchmolbg2d" first, then "sketchmolbg".
        String lcName = name.toLowerCase();
        StringTokenizer tokenizer = new StringTokenizer(lcName, "|");
        while (tokenizer.hasMoreTokens()) {
            String key = tokenizer.nextToken();
            String value = properties.getProperty(key);
            if (value == null && applet != null) {
                // A child panel returns null for "mol" and any key starting with "cell" unless its
                // own properties hold them, so it never takes these from the applet.
                if (parentMolPanel != null && (key.equals("mol") || key.startsWith("cell"))) {
                    return null;
                }
                value = applet.getParameter(key);
            }
            if (value != null) {
                // Found values are passed through EncodingUtil.unescapeJs before being returned.
                return EncodingUtil.unescapeJs(value);
            }
        }
        return null;
    }

    /**
     * Subclass hooks for the document model, default display settings and repainting; the dispopts
     * code in this class calls the property-name hooks to decide under which keys display choices
     * are persisted.
     */
    public abstract int getMolCount();

    public abstract MDocument getDocument(int compIndex);

    public abstract Color getDefaultMolbg();

    public abstract void setDefaultMolbg(Color color);

    protected abstract String getDefaultImplicitHPropertyName();

    public abstract String getDefaultImplicitH();

    public abstract void setDefaultImplicitH(String implicitH);

    public abstract void setDefaultNavmode(String mode);

    public abstract void repaintMolComponent(int compIndex);

    protected abstract String getHelpPropertyName();

    protected abstract String getQuickHelpPropertyName();

    public abstract String getDefaultAnyBond();

    public abstract String getDefaultAnyBondPropertyName();

    public void addPropertyChangeListener(PropertyChangeListener plis) {
        // The listener goes to both the JComponent support and changeListeners, because most
        // events of this class are fired only through changeListeners.
        createVecs();
        super.addPropertyChangeListener(plis);
        changeListeners.addPropertyChangeListener(plis);

        // The panel itself is not added to userSettings here; a child panel's constructor
        // registers it there already.
        if (plis != this) {
            if (userSettings != null) {
                userSettings.addPropertyChangeListener(plis);
            }
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener plis) {
        super.removePropertyChangeListener(plis);
        createVecs();
        changeListeners.removePropertyChangeListener(plis);
        if (userSettings != null) {
            userSettings.removePropertyChangeListener(plis);
        }
    }

    /**
     Forces heavy weight to the popup menus.
     */
    public static void setPopupHeavyWeight(Component c) {
        // Makes the popup of a menu, and recursively of every submenu inside it, heavyweight, so
        // it can appear above heavyweight native components.
        JPopupMenu menu = null;
        if (c instanceof JPopupMenu) {
            menu = (JPopupMenu) c;
        } else if (c instanceof JMenu) {
            menu = ((JMenu) c).getPopupMenu();
        }

        if (menu != null) {
            menu.setLightWeightPopupEnabled(false);
            for (int i = 0; i < menu.getComponentCount(); i++) {
                setPopupHeavyWeight(menu.getComponent(i));
            }
        }
    }

    public void addMenuBarChangeListener(MenuBarChangeListener mbcl) {
        // A listener already present is not added again.
        if (menuBarChangeListeners.contains(mbcl)) { return; }

        menuBarChangeListeners.addElement(mbcl);
    }

    public void addActionListener(ActionListener alis) {
        // Besides file events, the listener is attached to every action so it also receives menu
        // and key commands; a duplicate is ignored, so it is never attached twice.
        if (actionListeners.contains(alis)) { return; }

        actionListeners.addElement(alis);

        addActionListenerToMyActions(alis);
    }

    private void addActionListenerToMyActions(ActionListener alis) {
        // Called by the constructor for this panel and by addActionListener for others;
        // removeActionListener detaches from the same set of actions, so the two lists must stay
        // identical. Toggle groups such as implicit H or color scheme are not wired here; they
        // report through propertyChange instead.
        for (int i = 0; i < saveimgActions.length; i++)
            saveimgActions[i].addActionListener(alis);
        for (int i = 0; i < postimgActions.length; i++)
            postimgActions[i].addActionListener(alis);
        for (int i = 0; i < navigationActions.length; i++)
            navigationActions[i].addActionListener(alis);

        copyAction.addActionListener(alis);
        copySMILESAction.addActionListener(alis);
        pasteAction.addActionListener(alis);
        editSourceAction.addActionListener(alis);
        editPreferencesAction.addActionListener(alis);

        helpContentsAction.addActionListener(alis);
        helpQuickAction.addActionListener(alis);
        aboutJVMAction.addActionListener(alis);
        aboutMarvinAction.addActionListener(alis);
        choosebgAction.addActionListener(alis);
        whitebgAction.addActionListener(alis);
        blackbgAction.addActionListener(alis);
        aromatizeAction.addActionListener(alis);
        dearomatizeAction.addActionListener(alis);
        regenBondsAction.addActionListener(alis);
        hAtomsAddAction.addActionListener(alis);
        hAtomsRemoveAction.addActionListener(alis);
        contractSgroupAction.addActionListener(alis);
        expandSgroupAction.addActionListener(alis);
        clean2dAction.addActionListener(alis);
        clean3dAction.addActionListener(alis);
        clean2dOptActions.addActionListener(alis);
        clean3dOptActions.addActionListener(alis);
        clean2dWedgeBondsAction.addActionListener(alis);
        clean3dSelectConformerAction.addActionListener(alis);
        aromatizeLevelActions.addActionListener(alis);

        resetView.addActionListener(alis);
        animDragToSpinAction.addActionListener(alis);

        if (pluginActions != null) {
            for (int i = 0; i < pluginActions.length; i++)
                pluginActions[i].addActionListener(alis);
        }

        navmodeActions.addActionListener(alis);
        openMSpaceAction.addActionListener(alis);
    }

    public void removeActionListener(ActionListener alis) {
        // Mirrors addActionListenerToMyActions action for action.
        actionListeners.removeElement(alis);

        for (int i = 0; i < saveimgActions.length; i++)
            saveimgActions[i].removeActionListener(alis);
        for (int i = 0; i < postimgActions.length; i++)
            postimgActions[i].removeActionListener(alis);
        for (int i = 0; i < navigationActions.length; i++)
            navigationActions[i].removeActionListener(alis);

        copyAction.removeActionListener(alis);
        copySMILESAction.removeActionListener(alis);
        pasteAction.removeActionListener(alis);
        editSourceAction.removeActionListener(alis);
        editPreferencesAction.removeActionListener(alis);

        helpContentsAction.removeActionListener(alis);
        helpQuickAction.removeActionListener(alis);
        aboutJVMAction.removeActionListener(alis);
        aboutMarvinAction.removeActionListener(alis);
        choosebgAction.removeActionListener(alis);
        whitebgAction.removeActionListener(alis);
        blackbgAction.removeActionListener(alis);
        aromatizeAction.removeActionListener(alis);
        dearomatizeAction.removeActionListener(alis);
        regenBondsAction.removeActionListener(alis);
        hAtomsAddAction.removeActionListener(alis);
        hAtomsRemoveAction.removeActionListener(alis);
        contractSgroupAction.removeActionListener(alis);
        expandSgroupAction.removeActionListener(alis);
        clean2dAction.removeActionListener(alis);
        clean2dWedgeBondsAction.removeActionListener(alis);
        clean3dAction.removeActionListener(alis);
        clean2dOptActions.removeActionListener(alis);
        clean3dOptActions.removeActionListener(alis);
        clean3dSelectConformerAction.removeActionListener(alis);
        aromatizeLevelActions.removeActionListener(alis);
        resetView.removeActionListener(alis);
        animDragToSpinAction.removeActionListener(alis);

        if (pluginActions != null) {
            for (int i = 0; i < pluginActions.length; i++)
                pluginActions[i].removeActionListener(alis);
        }

        navmodeActions.removeActionListener(alis);
        openMSpaceAction.removeActionListener(alis);
    }

    public void setBackground(Color bg) {
        // changeListeners can still be null here, and Swing's UI setup can call setBackground
        // during JPanel construction before this class's fields are set; changeProperty tolerates
        // a null map for the same reason.
        Color prevBg = super.getBackground();

        super.setBackground(bg);

        changeProperty("background", ColorParser.toString(bg));

        if (changeListeners != null) {
            changeListeners.firePropertyChange("background", prevBg, bg);
        }

        // The property record and event happen on every call, but molecules are repainted only
        // when the color actually changed.
        if (prevBg != null && bg.equals(prevBg)) { return; }

        repaintMols();
    }

    public void firePropertyChangeEvent(String property, Object oldValue, Object newValue) {
        if (changeListeners != null) {
            changeListeners.firePropertyChange(property, oldValue, newValue);
        }
    }

    public Color getMolbg() {
        return molbg;
    }

    public void setMolbg(Color color) {
        Color oldColor = molbg;
        // Updates the painter's background first so the repaint below already uses the new color.
        MolPainterCommon pc = painterCommon;

        molbg = color;
        pc.setBackground(color);

        if (changeListeners != null) {
            changeListeners.firePropertyChange("molbg", oldColor, color);
        }

        // Repainting happens only on a real change; the event is fired either way, though
        // PropertyChangeSupport suppresses it when both colors are equal.
        if (oldColor != null && color.equals(oldColor)) { return; }

        repaintMols();
    }

    public final void setSketchMolbg2d(Color bg) {
        // These four setters only record a default in properties and user settings; the color
        // shown now changes only through setMolbg.
        changeProperty("sketchMolbg2d", ColorParser.toString(bg));
        userSettings.setSketchMolbg2d(bg);
    }

    public final void setSketchMolbg3d(Color bg) {
        changeProperty("sketchMolbg3d", ColorParser.toString(bg));
        userSettings.setSketchMolbg3d(bg);
    }

    public final void setViewMolbg2d(Color bg) {
        changeProperty("viewMolbg2d", ColorParser.toString(bg));
        userSettings.setViewMolbg2d(bg);
    }

    public final void setViewMolbg3d(Color bg) {
        changeProperty("viewMolbg3d", ColorParser.toString(bg));
        userSettings.setViewMolbg3d(bg);
    }

    public int getDispopts() {return painterCommon.getDispopts();}

    /**
     * Bit layout of dispopts as used in this class: 0–1 implicit H level, 2 explicit H, 3–5
     * navigation mode, 6–7 color scheme, 0x100 set coloring, 0x200 grinv, 0x400 atom symbols,
     * 0x800 atom numbers, 0x1000 atom mapping, 0x2000 bond lengths (blens), 14–15 chirality
     * support, 0x10000 E/Z labels, 17–19 rendering, 20 down wedge, 21–22 any-bond style, 23
     * display quality, 0x1000000 lone pairs, 0x2000000 abs label, 0x4000000 R-groups.
     */
    public void setDispopts(int dispopts, boolean isChangeUserProps, boolean isChangeMenu) {
        int prevDispopts = painterCommon.getDispopts();
        // New bits are stored first; the menu is resynced only when asked (propertyChange passes
        // false because a toggle is already the source), changed groups are persisted only when
        // asked, and repaint follows only if fireDispoptsChange sees a difference.
        painterCommon.setDispopts(dispopts);
        if (isChangeMenu) {
            setDispoptsMenuItems();
        }

        if (isChangeUserProps) {
            changeUserDispoptsProperties(prevDispopts, dispopts);
        }

        if (fireDispoptsChange(prevDispopts)) {
            repaintMols();
        }

        // navigation mode bits changed
        if ((prevDispopts & 0x38) != (dispopts & 0x38)) {
            initCursor();
        }
    }

    public int getChiralitySupport() {
        return painterCommon.getChiralitySupport();
    }

    public void setChiralitySupport(int csupport) {
        // Replaces bits 14–15 with the option index; csupport 2 gives (dispopts & ~0xc000) |
        // 0x8000.
        setDispopts(
                (painterCommon.getDispopts() & ~0xc000) | (csupport << 14),
                true, true);
    }

    public String getImplicitH() {
        return painterCommon.getImplicitH();
    }

    // changes implicit H display immediately
    public void setImplicitH(String type) {
        int flags = MolPainterCommon.getImplicitHFlagsOf(type);
        // Clears bits 0–1 and ORs in the level flags; user settings are not rewritten here, unlike
        // changes made from the menu.
        setDispopts(painterCommon.getDispopts() & ~3 | flags, false, true);
    }

    // changes SketchImplicitH
    public void setSketchImplicitH(String type) {
        MolPainterCommon.getImplicitHFlagsOf(type);
        changeProperty("sketchImplicitH", type);
        userSettings.setSketchImplicitH(type);
    }

    // changes ViewImplicitH
    public void setViewImplicitH(String type) {
        MolPainterCommon.getImplicitHFlagsOf(type);
        changeProperty("viewImplicitH", type);
        userSettings.setViewImplicitH(type);
    }

    public boolean getExplicitH() {
        return painterCommon.isExplicitHVisible();
    }

    public void setExplicitH(boolean type) {
        // Sets or clears bit 2 only; because getDefaultExplicitHPropertyName returns null in this
        // class, explicit H changes made from the menu are not persisted unless a subclass names a
        // property.
        int flags = type ? 4 : 0;
        setDispopts(painterCommon.getDispopts() & ~4 | flags, false, true);
    }

    // changes ViewExplicitH
    public void setViewExplicitH(boolean flag) {
        changeProperty("viewExplicitH", flag ? "on" : "off");
        userSettings.setViewExplicitH(flag);
    }

    public boolean getDefaultExplicitH() {
        // Base defaults: explicit H shown, no-op setter and no property name, which makes
        // changeUserDispoptsProperties skip the explicit H bit.
        return true;
    }

    public void setDefaultExplicitH(boolean show) {
    }

    public String getDefaultExplicitHPropertyName() {
        return null;
    }

    public String getAnyBond() {
        return painterCommon.getAnyBond();
    }

    // changes any bond display immediately
    public void setAnyBond(String type) {
        // painterCommon changes the any-bond bits itself, so the old value is captured first to
        // let fireDispoptsChange detect the change.
        int prevDispopts = painterCommon.getDispopts();
        painterCommon.setAnyBond(type);
        if (fireDispoptsChange(prevDispopts)) {
            repaintMols();
        }
    }

    // changes SketchAnyBond
    public void setSketchAnyBond(String type) {
        MolPainterCommon.getAnyBondFlagsOf(type);
        changeProperty("sketchAnyBond", type);
        userSettings.setSketchAnyBond(type);
    }

    // changes ViewAnyBond
    public void setViewAnyBond(String type) {
        MolPainterCommon.getAnyBondFlagsOf(type);
        changeProperty("viewAnyBond", type);
        userSettings.setViewAnyBond(type);
    }

    public boolean isAtomSetVisible(int setn) {
        // Bit n of invisibleSets marks set n hidden; set 5 is hidden when bit 0x20 is set. The
        // shift on a long uses only the low six bits of setn, so sets 0–63 are distinct.
        return ((painterCommon.invisibleSets & (1L << setn)) == 0);
    }

    public void setAtomSetVisible(int setn, boolean on) {
        long invisibleSets = painterCommon.invisibleSets;
        if (on) {
            invisibleSets &= ~(1L << setn);
        } else {
            invisibleSets |= 1L << setn;
        }
        // Clearing or setting one bit goes through setInvisibleSets so the event and repaint
        // happen in one place.
        setInvisibleSets(invisibleSets);
    }

    public long getInvisibleSets() {
        return painterCommon.invisibleSets;
    }

    public void setInvisibleSets(long invset) {
        long invisibleSets = painterCommon.invisibleSets;
        // Event and repaint happen only when the mask changes; changeListeners must exist by then.
        if (invisibleSets != invset) {
            painterCommon.invisibleSets = invset;
            changeListeners.firePropertyChange(
                    "invisibleSets", new Long(invisibleSets), new Long(invset));
            repaintMols();
        }
    }

    public Color getAtomSetColor(int setn) {
        return painterCommon.getAtomSetColor(setn, null);
    }

    public void setAtomSetColor(int setn, Color c) {
        Color prevc = painterCommon.getAtomSetColor(setn, null);
        // c must not be null because equals is called on it; repainting happens only on a real
        // color change.
        if (!c.equals(prevc)) {
            painterCommon.setAtomSetColor(setn, c);
            repaintMols();
        }
    }

    public Color getBondSetColor(int setn) {
        return painterCommon.getBondSetColor(setn, null);
    }

    public void setBondSetColor(int setn, Color c) {
        // Only sets 1 to 63 are accepted here.
        if (setn < 1 ||
                setn > 63)
            throw new IllegalArgumentException("invalid bond set sequence number " + setn);

        Color prevc = painterCommon.getBondSetColor(setn, null);
        if (!c.equals(prevc)) {
            painterCommon.setBondSetColor(setn, c);
            repaintMols();
        }
    }

    public void setViewNavmode2d(String navmodeStr) {
        this.userSettings.setViewNavmode2d(navmodeStr);
    }


    public void setViewNavmode3d(String navmodeStr) {
        this.userSettings.setViewNavmode3d(navmodeStr);
    }

    public String getNavmode() {
        // Shift binds tighter than the mask, so this is (dispopts >> 3) & 7; dispopts 0x18 gives
        // index 3 of MM_MODES.
        return MM_MODES[painterCommon.getDispopts() >> 3 & 7];
    }

    public void setNavmode(String navmodeStr) {
        int flags = getNavmodeFlags(navmodeStr);

        // Unknown mode names throw instead of silently keeping the old mode.
        if (flags >= 0) {
            setDispopts(painterCommon.getDispopts() & ~0x38 | flags, false, true);
        } else {
            throw new IllegalArgumentException("setNavmode(\"" + navmodeStr + "\"): bad argument");
        }
    }


    private static int getNavmodeFlags(String navmodeStr) {
        // Returns the mode index already shifted into bits 3–5, so index 2 gives 16; -1 means the
        // name is not in MM_MODES.
        for (int i = 0; i < MM_MODES.length; ++i) {
            if (MM_MODES[i].equals(navmodeStr)) {
                return (i << 3);
            }
        }
        return -1;
    }

    protected abstract void nextTransformMode();

    public void setAtomsize(double atomsize) {
        // Only the stored setting and parameter change here; painterCommon is not told about the
        // atom size in this method.
        userSettings.setAtomSize(atomsize);
        changeProperty("atomsize", String.valueOf(atomsize));
    }

    public double getBondSpacing() {
        return painterCommon.getBondSpacing();
    }

    public void setBondSpacing(double bondSpacing) {
        painterCommon.setBondSpacing(bondSpacing);
        userSettings.setBondSpacing(bondSpacing);
        changeProperty("bondSpacing", String.valueOf(bondSpacing));
    }

    public void setAtomFont(Font f) {
        // The stored parameter keeps only the font family, so size and style are not restored from
        // it.
        painterCommon.getBaseFont();

        painterCommon.setBaseFont(f);
        userSettings.setAtomFont(f);

        changeProperty("atomFont", f.getFamily());
    }

    public boolean getAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean autoScale) {
        // The old value is boxed before the field changes so the event carries both values;
        // changeListeners must already exist.
        Boolean bool = new Boolean(this.autoScale);
        this.autoScale = autoScale;
        changeProperty("autoscale", String.valueOf(autoScale));
        changeListeners.firePropertyChange(
                "autoscale", bool, new Boolean(autoScale));
    }

    public void setWireThickness(double wtd) {
        painterCommon.setWireThickness(wtd);
        userSettings.setWireThickness(wtd);
        changeProperty("wireThickness", String.valueOf(wtd));
    }

    public void setStickThickness(double wtd) {
        painterCommon.setStickThickness(wtd);
        userSettings.setStickThickness(wtd);
        changeProperty("stickThickness", String.valueOf(wtd));
    }

    public double getBallRadius() {
        return painterCommon.getBallRadius();
    }

    public void setBallRadius(double br) {
        painterCommon.setBallRadius(br);
        userSettings.setBallRadius(br);
        changeProperty("ballRadius", String.valueOf(br));
    }

    public void setFormat(String format) {
        // Ensures the change support exists before firing, unlike most other setters.
        createVecs();

        String oldFormat = molFormat;

        molFormat = format;
        changeProperty("format", format);

        changeListeners.firePropertyChange("format", oldFormat, molFormat = format);
    }

    public String getFormat() {
        return molFormat;
    }

    public void setAbsLabelVisibility(boolean abslabel) {
        // Sets or clears the 0x2000000 bit without persisting it; only menu changes through
        // propertyChange write user settings.
        setDispopts(painterCommon.getDispopts() & ~0x2000000 |
                (abslabel ? 0x2000000 : 0), false, true);
    }

    public boolean isAbsLabelVisible() {
        return painterCommon.isAbsLabelVisible();
    }

    public void setAtomSymbolsVisible(boolean visible) {
        setDispopts(painterCommon.getDispopts() & ~0x400 |
                (visible ? 0x400 : 0), false, true);
    }

    public boolean isAtomSymbolsVisible() {
        return (painterCommon.getDispopts() & 0x400) != 0;
    }

    public void setEzVisible(boolean visible) {
        setDispopts(painterCommon.getDispopts() & ~0x10000 |
                (visible ? 0x10000 : 0), false, true);
    }

    public boolean isEzVisible() {
        return (painterCommon.getDispopts() & 0x10000) != 0;
    }

    public boolean isBondLengthVisible() {
        return (painterCommon.getDispopts() & 0x2000) != 0;
    }

    public void setBondLengthVisible(boolean visible) {
        // Uses the same 0x2000 bit as the blens toggle, so both reflect one setting.
        int mask = visible ? 0x2000 : 0;
        setDispopts((painterCommon.getDispopts() & ~0x2000) | mask, false, true);
    }

    public boolean isRgroupsVisible() {
        return (painterCommon.getDispopts() & 0x4000000) != 0;
    }

    public void setRgroupsVisible(boolean visible) {
        int mask = visible ? 0x4000000 : 0;
        setDispopts((painterCommon.getDispopts() & ~0x4000000) | mask, false, true);
    }

    public final void startLoader(String source, String options, long id, boolean contentsSpecified) {
        InputStream resourceStream = null;
        // Null or blank sources are ignored before the hourglass starts, so no endHourglass is
        // needed for them.
        if (source == null || source.trim().length() == 0) {
            return;
        }
        // For a file or URL, options may follow the name in the source string and are split off
        // here; a missing options part becomes "".
        if (!contentsSpecified) {
            if (options == null) {
                String[] parts = MFileFormatUtil.splitFileAndOptions(source);
                source = parts[0];
                options = parts[1] == null ? "" : parts[1];
            }
            // Only file names or URLs are tried as class-path resources; a found stream takes
            // precedence over URL loading in createLoader.
            resourceStream = tryToGetResource(source);
        }
        // One hourglass level per attempted load; it ends here on failure, for each loader killed
        // below, or when the second run of the finished loader reports back.
        beginHourglass();
        MolLoader loader = null;
        try {
            loader = createLoader(resourceStream, source, id, options, contentsSpecified);
        } catch (SecurityException e) {
            error("Cannot load molecule file " + source +
                    "\n\n" + NEW_THREAD_BUG_DESC, e);
        } catch (MalformedURLException e) {
            error("Cannot form valid URL for molecule file loading.\n" +
                    "Filename: " + source + "\n" +
                    "Internal molecule id: " + id, e);
        } finally {
            // The finally block returns whenever no loader was built, whether the cause was a
            // reported exception or another throwable.
            if (loader == null) {
                endHourglass();
                return;
            }
        }
        int killed;
        int alive;
        synchronized (loaders) {
            // A new load replaces any older loader with the same id, so reloading one cell does
            // not race with a previous load of it.
            killed = killLoaders0(id, id);
            loaders.addElement(loader);
            // Loaders given their contents directly run synchronously in this thread while the
            // loaders lock is held.
            if (loader.contentsSpecified()) {
                loader.run();
            } else {
                // The new loader is already in the list but not alive yet, so this counts only
                // other running threads; a new thread starts only while fewer than two others run,
                // and waiting loaders are started from callback("MolLoaderFinished").
                alive = 0;
                for (int i = 0; i < loaders.size(); i++) {
                    if (((MolLoader) loaders.elementAt(i)).isAlive()) {
                        alive++;
                    }
                }
                if (alive < 2) {
                    loader.startThread();
                }
            }
        }
        // Killed loaders never report back, so their hourglass levels are ended here after the
        // lock is released.
        for (int i = 0; i < killed; i++) {
            endHourglass();
        }
    }

    public double getAnimFPS() {
        return animFPS;
    }

    public void setAnimFPS(double fps) {
        Double oldFps = new Double(animFPS);
        animFPS = fps;
        Double newFps = new Double(fps);
        changeListeners.firePropertyChange("animFPS", oldFps, newFps);
    }

    public double getAnimDelay() {
        return animDelay;
    }

    public void setAnimDelay(double delay) {
        Double oldDelay = new Double(animDelay);
        animDelay = delay;
        Double newDelay = new Double(delay);
        changeListeners.firePropertyChange("animDelay", oldDelay, newDelay);
    }

    public MAction getCopyAction() {
        return copyAction;
    }

    public MAction getCopySMILESAction() {
        return copySMILESAction;
    }

    public MAction getPasteAction() {
        return pasteAction;
    }

    public MAction getEditSourceAction() {
        return editSourceAction;
    }

    public MAction getEditPreferencesAction() {
        return editPreferencesAction;
    }

    public ToggleButtonAction getDragToSpinAction() {
        return animDragToSpinAction;
    }

    protected abstract void repaintMols();

    protected abstract void repaintStatusBar();

    private void changeUserDispoptsProperties(int oldDispopts, int newDispopts) {
        // Each display-option group that changed is written to user settings and to the parameter
        // map under its key; implicit H bits 2 store IMPLICITH_LEVELS[2] under the subclass's
        // implicit H property name.
        String pname;
        String pval;
        if ((newDispopts & 3) != (oldDispopts & 3)) {
            pname = getDefaultImplicitHPropertyName();
            pval = IMPLICITH_LEVELS[newDispopts & 3];
            userSettings.put(pname, pval);
            changeProperty(pname, pval);
        }
        if ((newDispopts & 4) != (oldDispopts & 4)) {
            // A null property name, as returned in this class, leaves explicit H unpersisted;
            // any-bond below follows the same rule.
            pname = getDefaultExplicitHPropertyName();
            if (pname != null) {
                pval = (newDispopts & 4) != 0 ? "on" : "off";
                userSettings.put(pname, pval);
                changeProperty(pname, pval);
            }
        }
        if ((newDispopts & 0xc0) != (oldDispopts & 0xc0)) {
            pname = getDefaultColorSchemePropertyName();
            pval = COLOR_SCHEMES[(newDispopts & 0xc0) >> 6];
            userSettings.put(pname, pval);
            changeProperty(pname, pval);
        }
        if ((newDispopts & 0xe0000) != (oldDispopts & 0xe0000)) {
            pname = getDefaultRenderingPropertyName();
            pval = RENDERING_STYLES[(newDispopts & 0xe0000) >> 17];
            userSettings.put(pname, pval);
            changeProperty(pname, pval);
        }
        if ((newDispopts & 0x600000) != (oldDispopts & 0x600000)) {
            pname = getDefaultAnyBondPropertyName();
            if (pname != null) {
                pval = ANYBOND_STYLES[(newDispopts & 0x600000) >> 21];
                userSettings.put(pname, pval);
                changeProperty(pname, pval);
            }
        }
        if ((newDispopts & 0x100000) != (oldDispopts & 0x100000)) {
            pname = "downWedge";
            pval = DOWNWEDGE_MODES[(newDispopts & 0x100000) >> 20];
            userSettings.put(pname, pval);
            changeProperty(pname, pval);
        }
        if ((newDispopts & 0xc000) != (oldDispopts & 0xc000)) {
            pname = "chiralitySupport";
            pval = RS_OPTIONS[(newDispopts & 0xc000) >> 14];
            userSettings.put(pname, pval);
            changeProperty(pname, pval);
        }
        if ((newDispopts & 0x2000000) != (oldDispopts & 0x2000000)) {
            pname = "absLabel";
            pval = (newDispopts & 0x2000000) != 0 ? "on" : "off";
            userSettings.put(pname, pval);
            changeProperty(pname, pval);
        }
    }

    protected boolean fireDispoptsChange(int oldDispopts) {
        // Returns false without firing when nothing changed; otherwise one event per display
        // property is fired, and PropertyChangeSupport drops those whose old and new values are
        // equal, so only real changes reach listeners.
        int newDispopts = painterCommon.getDispopts();
        if (oldDispopts == newDispopts) {
            return false;
        }
        changeListeners.firePropertyChange("implicitH", IMPLICITH_LEVELS[oldDispopts & 3], IMPLICITH_LEVELS[newDispopts & 3]);
        changeListeners.firePropertyChange("explicitH", new Boolean((oldDispopts & 4) != 0), new Boolean((newDispopts & 4) != 0));
        changeListeners.firePropertyChange("navmode", MM_MODES[(oldDispopts >> 3) & 7], MM_MODES[(newDispopts >> 3) & 7]);
        changeListeners.firePropertyChange("colorScheme", COLOR_SCHEMES[(oldDispopts & 0xc0) >> 6], COLOR_SCHEMES[(newDispopts & 0xc0) >> 6]);
        changeListeners.firePropertyChange("setColoringEnabled", new Boolean((oldDispopts & 0x100) != 0), new Boolean((newDispopts & 0x100) != 0));
        changeListeners.firePropertyChange("grinv", new Boolean((oldDispopts & 0x200) != 0), new Boolean((newDispopts & 0x200) != 0));
        changeListeners.firePropertyChange("atomNumbersVisible", new Boolean((oldDispopts & 0x800) != 0), new Boolean((newDispopts & 0x800) != 0));
        changeListeners.firePropertyChange("atomMappingVisible", new Boolean((oldDispopts & 0x1000) != 0), new Boolean((newDispopts & 0x1000) != 0));
        changeListeners.firePropertyChange("lonePairsVisible", new Boolean((oldDispopts & 0x1000000) != 0), new Boolean((newDispopts & 0x1000000) != 0));
        changeListeners.firePropertyChange("blens", new Boolean((oldDispopts & 0x2000) != 0), new Boolean((newDispopts & 0x2000) != 0));
        changeListeners.firePropertyChange("rgroupsVisible", new Boolean((oldDispopts & 0x4000000) != 0), new Boolean((newDispopts & 0x4000000) != 0));
        changeListeners.firePropertyChange("ezVisible", new Boolean((oldDispopts & 0x10000) != 0), new Boolean((newDispopts & 0x10000) != 0));
        changeListeners.firePropertyChange("atomSymbolsVisible", new Boolean((oldDispopts & 0x400) != 0), new Boolean((newDispopts & 0x400) != 0));
        changeListeners.firePropertyChange("rendering", RENDERING_STYLES[(oldDispopts & 0xe0000) >> 17], RENDERING_STYLES[(newDispopts & 0xe0000) >> 17]);
        changeListeners.firePropertyChange("dispQuality", new Integer((oldDispopts & 0x800000) >> 23), new Integer((newDispopts & 0x800000) >> 23));
        changeListeners.firePropertyChange("downWedge", DOWNWEDGE_MODES[(oldDispopts & 0x100000) >> 20], DOWNWEDGE_MODES[(newDispopts & 0x100000) >> 20]);
        changeListeners.firePropertyChange("anyBond", ANYBOND_STYLES[(oldDispopts & 0x600000) >> 21], ANYBOND_STYLES[(newDispopts & 0x600000) >> 21]);
        int oldRsOptions = (oldDispopts & 0xc000) >> 14;
        int newRsOptions = (newDispopts & 0xc000) >> 14;
        // Chirality support is compared explicitly and fired only when its two bits differ.
        if (oldRsOptions != newRsOptions) {
            changeListeners.firePropertyChange("chiralitySupport", new Integer(oldRsOptions), new Integer(newRsOptions));
        }
        changeListeners.firePropertyChange("absLabel", new Boolean((oldDispopts & 0x2000000) != 0), new Boolean((newDispopts & 0x2000000) != 0));
        return true;
    }

    private void setDispoptsMenuItems() {
        int curDispopts = painterCommon.getDispopts();
        createVecs();
        // mask and shift pairs, one pair per radio button property group
        int[] eshifts = new int[]{0x00000003, 0,
                0x00000000, 3,
                0x000000C0, 6,
                0x000E0000, 17,
                0x00800000, 23,
                0x0000C000, 14};
        for (int i = 0; i < rbPropActions.length; i++) {
            // Example for rendering: dispopts with bits 17–19 equal to 2 gives (dispopts &
            // 0xE0000) >> 17 = 2, selecting the third rendering toggle.
            int pval = (curDispopts & eshifts[2 * i]) >> eshifts[2 * i + 1];
            if (eshifts[2 * i] != 0) {
                rbPropActions[i].setSelectedIndex(pval);
            }
        }
        int nm = (curDispopts & 0x38) >> 3;
        int sel = -1;
        // Picks the menu position whose mapped level equals the current mode; the last match wins
        // and -1 selects nothing when the mode is not offered.
        for (int i = 0; i < navmodeMap.length; i++) {
            if (navmodeMap[i] == nm) {
                sel = i;
            }
        }
        navmodeActions.setSelectedIndex(sel);
        // flag masks in the order of flagPropActions
        int[] fshifts = new int[]{0x100,
                0x4,
                0x400,
                0x200,
                0x800,
                0x1000,
                0x1000000,
                0x2000,
                0x4000000,
                0x10000,
                0x2000000};
        for (int i = 0; i < fshifts.length; i++) {
            boolean pval = (curDispopts & fshifts[i]) != 0;
            // If a toggle reports this back through propertyChange, that setDispopts call carries
            // the bits already stored, so nothing is persisted, fired or repainted.
            flagPropActions[i].setSelected(pval);
        }
        // Implicit H toggles are enabled only when the painter says implicit H display applies to
        // the current settings.
        implicitHActions.setEnabled(painterCommon.isImplicitHEnabled());
    }

    private InputStream tryToGetResource(String source) {
        InputStream resourceStream = null;
        // Plain molecule strings that are neither URL nor file name never reach the class-path
        // lookup.
        if (!MFileFormatUtil.isURLOrFileName(source)) {
            return resourceStream;
        }
        beginHourglass();
        try {
            Container parent = applet;
            String resourceName = source;
            // In applet mode the applet's class resolves the name as given; standalone, a leading
            // "/" is added so the name is taken from the class-path root.
            if (applet == null) {
                parent = this;
                if (!source.startsWith("/")) {
                    resourceName = "/" + source;
                }
            }
            resourceStream = parent.getClass().getResourceAsStream(resourceName);
        } catch (Exception e) {
        } finally {
            endHourglass();
        }
        return resourceStream;
    }

    protected Molecule[] readMols(File file, String options) {
        MolInputStream min = null;
        MolImportIface importer = null;
        int flags = 0;
        FileInputStream fis = null;
        try {
            // Format and options are split and preprocessed; flag bit 1 requests that all
            // structures be read into a single molecule through readMultiSet.
            String[] parts = MFileFormatUtil.splitFormatAndOptions(options);
            flags = MFileFormatUtil.preprocessFormatAndOptions(parts);
            fis = new FileInputStream(file);
            min = new MolInputStream(fis, parts[0]);
            importer = MolLoader.createImporter(min, parts[1], debug);
        } catch (SecurityException se) {
            JOptionPane.showMessageDialog(this, "Cannot load file " + file.getName() + ":\n" + se.toString(),
                    "Security error", JOptionPane.ERROR_MESSAGE);
        } catch (IncompatibleClassChangeError ice) {
            callback("error", ice);
        } catch (FileNotFoundException fnfe) {
            JOptionPane.showMessageDialog(this, "File " + file.getName() + " not found", "File not found",
                    JOptionPane.ERROR_MESSAGE);
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(this, "Cannot read file " + file.getName() + "\n" + ioe.toString(),
                    "File not found", JOptionPane.ERROR_MESSAGE);
        }
        // Every setup failure above has already been shown to the user, so only the stream needs
        // closing before returning null.
        if (importer == null) {
            closeQuietly(fis);
            return null;
        }
        RgMolecule m = new RgMolecule();
        try {
            if ((flags & 1) != 0) {
                Molecule mol = MolLoader.readMultiSet(importer, m);
                return mol != null ? new Molecule[]{mol} : null;
            }
            Vector v = new Vector();
            // Each successful read fills the current RgMolecule, which is kept, and a fresh one is
            // made for the next read; an empty file yields null rather than an empty array.
            while (importer.readMol(m)) {
                v.addElement(m);
                m = new RgMolecule();
            }
            if (v.size() > 0) {
                Molecule[] rv = new Molecule[v.size()];
                v.copyInto(rv);
                return rv;
            } else {
                return null;
            }
        } catch (IOException e) {
            // Read errors report the line count reached by the input stream; the stream is closed
            // by the finally block on every path.
            JOptionPane.showMessageDialog(this, "Cannot read file " + file.getName() + "\n" + "Error in line " +
                    min.getLineCount() + "\n" + e.toString(),
                    "Read error", JOptionPane.ERROR_MESSAGE);
        } finally {
            closeQuietly(fis);
        }
        return null;
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    private MolLoader createLoader(InputStream resourceIs, String source,
                                   long id, String options, boolean isContent)
            throws MalformedURLException, SecurityException {
        URL baseUrl = null;
        // Ids from 65792 up to 66046 get an "S" option appended: null or "" become "S", and "x"
        // becomes "x,S".
        if (id >= 65792L && id < 66047L) {
            if (options == null) {
                options = "S";
            } else {
                if (options.length() > 0) {
                    options += ",";
                }
                options += "S";
            }
        }
        MolLoader loader;
        if (resourceIs != null) {
            String[] parts = MFileFormatUtil.splitFormatAndOptions(options);
            // When options carry no format, a format that cannot be guessed from content is
            // derived from the source name and put in front, as "fmt:" plus any remaining options.
            if (parts[0] == null &&
                    (parts[0] = MFileFormatUtil.getUnguessableFormat(source)) != null) {
                options = parts[0] + ":";
                if (parts[1] != null) {
                    options += parts[1];
                }
            }
            loader = new MolLoader(resourceIs, options, id, this, isContent);
        } else {
            // URL loading resolves the source against nothing in standalone mode, against the code
            // base for template paths and against the document base for all other applet sources.
            if (applet == null) {
                baseUrl = null;
            } else if (source.startsWith("beldetia/marvin/templates/")) {
                baseUrl = applet.getCodeBase();
            } else {
                baseUrl = applet.getDocumentBase();
            }
            loader = new MolLoader(baseUrl, source, id, this, options, isContent);
        }
        loader.setExtra("common.swing.ExceptionFrame");
        return loader;
    }

    protected final void killLoaders(long first, long last) {
        // Public counterpart of killLoaders0 that also ends one hourglass level per killed loader.
        int killed = killLoaders0(first, last);
        for (int i = 0; i < killed; i++) {
            endHourglass();
        }
    }

    private final int killLoaders0(long first, long last) {
        MolLoader loader;
        int killed = 0;
        synchronized (loaders) {
            // Walks backwards so removing by index does not skip the next element; both ends of
            // the id range are inclusive.
            for (int i = loaders.size() - 1; i >= 0; i--) {
                loader = (MolLoader) loaders.elementAt(i);
                long id = loader.getId();
                if (id >= first && id <= last) {
                    loaders.removeElementAt(i);
                    killed++;
                    loader.die();
                }
            }
        }
        return killed;
    }

    public File getFile() {
        return moleculeFile;
    }

    public Color showBackgroundColorChooserDialog(Component parent, Color defaultColor) {
        // The pane is created once and reused, so the dialog keeps its state between calls.
        JColorChooser chooser = backgroundColorChooserPane;
        if (chooser == null) {
            chooser = backgroundColorChooserPane = new JColorChooser();
        }
        return SwingUtil.showColorChooserDialog(parent, "Choose Background Color", defaultColor, chooser);
    }

    public JColorChooser getForegroundColorChooser() {
        JColorChooser chooser = foregroundColorChooserPane;
        if (chooser == null) {
            chooser = foregroundColorChooserPane = new JColorChooser();
        }
        return chooser;
    }

    public Color chooseForegroundColor(Component parent, Color defaultColor) {
        // Passes the cached pane through a one-element array; chooseColor fills the slot when it
        // creates a pane, and the new pane is kept for later calls.
        JColorChooser[] chooser = new JColorChooser[]{foregroundColorChooserPane};
        Color color = chooseColor(parent, defaultColor, chooser);
        if (foregroundColorChooserPane == null) {
            foregroundColorChooserPane = chooser[0];
        }
        return color;
    }

    public static Color chooseColor(Component parent, Color defaultColor, JColorChooser[] chooser) {
        String title = RESOURCES.getString("colorChooseDialogTitle");
        // The array is both input and output: a null slot gets a new pane written into it, while a
        // null array or one of another length gets a throwaway pane.
        JColorChooser chooserPane = chooser != null && chooser.length == 1 ? chooser[0] : null;
        if (chooserPane == null) {
            chooserPane = new JColorChooser();
            if (chooser != null && chooser.length == 1) {
                chooser[0] = chooserPane;
            }
        }
        return SwingUtil.showColorChooserDialog(parent, title, defaultColor, chooserPane);
    }

    public final void setFile(File file) {
        final File old = moleculeFile;
        // A null file clears both file and directory; a directory clears the file and becomes the
        // directory; a file also sets its parent folder, or null when it has none.
        if (file == null) {
            moleculeFile = null;
            setDirectory(null);
        } else if (file.isDirectory()) {
            moleculeFile = null;
            setDirectory(file);
        } else {
            moleculeFile = file;
            String dirName = file.getParent();
            setDirectory(dirName != null ? new File(dirName) : null);
        }
        changeListeners.firePropertyChange("file", old, file);
    }

    public File getDirectory() {
        return moleculeDirectory;
    }

    public final void setDirectory(File dir) {
        final File old = moleculeDirectory;
        moleculeDirectory = dir;
        changeListeners.firePropertyChange("directory", old, dir);
    }

    public File getImageFile() {
        return imageFile;
    }

    public URL getImageSaveURL() {
        return imageSaveURL;
    }

    public void setImageSaveURL(URL url) {
        imageSaveURL = url;
    }

    public URL getImageShowURL() {
        return imageShowURL;
    }

    public void setImageShowURL(URL url) {
        imageShowURL = url;
    }

    public final void setImageFile(File file) {
        final File old = imageFile;
        imageFile = file;
        changeListeners.firePropertyChange("imageFile", old, file);
    }

    /**
     * The method by help of which general components of Marvin
     * can send messages to each other.
     * Returns <code>null</code> for messages it does not answer;
     * in case of <code>error</code> it calls {@link #error(String, Throwable) error()}
     * or firewallError().
     * @see beldetia.marvin.util.CallbackIface
     */
    public Object callback(String cmd, Object arg) {
        if (cmd.equals("hourglass")) {
            // Hourglass requests from modules map onto beginHourglass and endHourglass so they
            // share one nesting count.
            if (arg.equals("begin")) {
                beginHourglass();
            } else if (arg.equals("end")) {
                endHourglass();
            }
            return Boolean.TRUE;
        } else if (cmd.equals("setFileFromLoadSave")) {
            // The load/save module's current file becomes this panel's file, and action listeners
            // are told with the "file" command.
            setFile((File) loadsave.callback("getFile", null));
            fireActionEvent(new ActionEvent(this, 0, "file"));
            return null;
        } else if (cmd.equals("error")) {
            // Error arguments come in three forms: a SecurityException, an
            // IncompatibleClassChangeError, or an array holding a Throwable and either a message
            // String or the URL whose protocol selects the firewall page.
            if (arg instanceof SecurityException) {
                firewallError((SecurityException) arg, null);
            } else if (arg instanceof IncompatibleClassChangeError) {
                if (incompatibleClassErrorDisplayed) {
                    return null;
                }
                incompatibleClassErrorDisplayed = true;
                System.err.println("Incompatible classes. Check your CLASSPATH.");
                ((Throwable) arg).printStackTrace();
                // The message is queued as a String[] and shown later by run() on the event
                // thread, whose dialog branch handles String[] entries.
                runArgs.addElement(new String[] {
                    "I loaded a class file that is incompatible with me.\nYou might have the Marvin class library in your CLASSPATH,\nand it interferes with my classes.\nPlease do not use global CLASSPATH settings!",
                    "Incompatible class loaded" });
                SwingUtilities.invokeLater(this);
            } else {
                Object[] a = (Object[]) arg;
                if (a[0] instanceof Throwable) {
                    Throwable e = (Throwable) a[0];
                    if (a[1] instanceof String) {
                        error((String) a[1], e);
                    } else if (a[1] instanceof URL) {
                        URL url = (URL) a[1];
                        firewallError((SecurityException) e, url.getProtocol());
                    }
                }
            }
        } else if (cmd.equals("getFromMolCache")) {
            // Cache keys are the source paths stored when loading finished, as used by startstop.
            Object ret = molCache.get(arg);
            if ((ret != null) && (debug > 0)) {
                System.err.println("CACHE --> " + arg);
            }
            return ret;
        } else if (cmd.equals("MolLoaderFinished")) {
            MolLoader ml = (MolLoader) arg;
            long id = ml.getId();
            File file = ml.getFile();
            // Only loader id 0 updates the current file, and only in its second run, which runs on
            // the event thread via invokeLater.
            if ((file != null) && (id == 0) && (ml.isSecondRun())) {
                synchronized (getMolPanelLock()) {
                    setFile(file);
                    if (loadsave != null) {
                        loadsave.callback("setFile", file);
                    }
                }
            }

            if (!ml.isSecondRun()) {
                // Loaders with ids from 0x30000 up to 0x3FFFF are always cached, others only when
                // the "cacheMols" parameter is true.
                boolean cacheThis = (id >= 0x30000) && (id < 0x40000);
                if (!ml.isSecondRun()) {
                    Molecule[] moles = ml.getMols();
                    String molspec = ml.getPath();
                    if ((cacheThis || cacheMols) && (molspec != null) && (moles != null)) {
                        int s = molCache.size();
                        molCache.put(molspec, moles);
                        if ((debug > 0) && (molCache.size() > s)) {
                            System.err.println("CACHE <-- " + molspec);
                        }
                    }
                }

                // remove the finished loader and start the next waiting one
                synchronized (loaders) {
                    int s = loaders.size();
                    loaders.removeElement(ml);
                    // If the loader was no longer in the list (killed meanwhile), a fresh non-null
                    // object is returned and no second run is posted.
                    if (loaders.size() != (s - 1)) {
                        return new Object();
                    }
                    Enumeration e = loaders.elements();
                    // Starts the first waiting loader, keeping the number of loader threads
                    // bounded as in startLoader.
                    while (e.hasMoreElements()) {
                        MolLoader ml1 = (MolLoader) e.nextElement();
                        if (!ml1.isAlive()) {
                            ml1.startThread();
                            break;
                        }
                    }
                }
                // The second run is posted to the Swing event thread, and its completion ends the
                // hourglass level begun in startLoader.
                ml.initSecondRun(this);
                SwingUtilities.invokeLater(ml);
            } else {
                endHourglass();
            }
        } else if (cmd.equals("getParameter")) {
            return getParameter((String) arg);
        } else if (cmd.equals("setAutoScale")) {
            setAutoScale(((Boolean) arg).booleanValue());
        } else if (cmd.equals("getApplet")) {
            return getApplet();
        } else if (cmd.equals("getDebug")) {
            return Integer.valueOf(debug);
        }
        return null;
    }

    /**
     * Fires a new actionEvent to notify the ActionListeners that a file
     * has been read, or written, or a new molecule has been downloaded from
     * a web server.
     * @param ae The ActionEvent whose source is whatever component wants to notify the ActionListeners
     */
    private void fireActionEvent(ActionEvent ae) {
        // Listeners are called in registration order on the caller's thread.
        for (int i = 0; i < actionListeners.size(); i++) {
            ActionListener al = (ActionListener) actionListeners.elementAt(i);
            al.actionPerformed(ae);
        }
    }

    /**
     * Opens a new MarvinView frame with the given molecule
     * @param wide Specifies the initial size of the frame i.e. large or small
     * @param sketchDoc The molecule to view
     * @param sketchDocText The textual representation of the molecule
     * @param title The title to set for the window
     */
    public void setMarvinViewVisible(boolean wide, MDocument sketchDoc, String sketchDocText, String title) {
        new JFrame("Title");

        CallbackIface mvf = null;
        try {
            // The view frame is a module loaded on demand; a SecurityException shows the firewall
            // page and nothing else happens.
            mvf = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", this);
        } catch (SecurityException se) {
            firewallError(se, null);
        }
        if (mvf != null) {
            mvf.callback("setIndex", new Integer(0));
            mvf.callback("setMolPanel", this);
            mvf.callback("setSketchDoc", sketchDoc);
            mvf.callback("setText", sketchDocText);
            // Size code 3 is passed for the wide frame and 2 for the small one, together with the
            // title.
            mvf.callback("newPanel", new Object[] {
                    new Integer(wide ? 3 : 2), title });
        }
    }

    /**
     * Method implementing java.lang.Runnable.
     * It contains auxiliary functions called by Swing using SwingUtilities.invokeLater
     * or SwingUtilities.invokeAndWait
     * @see java.lang.Runnable
     */
    public final void run() {
        String[] s = null;
        Object x;
        // Takes the oldest queued entry; producers add their entry before starting the thread or
        // calling invokeLater, so there is always one to take.
        synchronized (runArgs) {
            x = runArgs.elementAt(0);
            runArgs.removeElementAt(0);
        }
        // Cursor entries arrive on a separate thread started by initCursor, and invokeAndWait
        // moves the cursor change onto the event thread while this thread waits.
        if ((x instanceof Object[]) && ((Object[]) x)[0].equals("MRV-setCursor")) {
            final Component comp = (Component) ((Object[]) x)[1];
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        setMarvinCursor(cursor, comp);
                    }
                });
            } catch (InterruptedException ie) {
                System.err.println("MolPanel.run: invokeAndWait: " + ie.toString());
            } catch (InvocationTargetException ite) {
                System.err.println("MolPanel.run: invokeAndWait: " + ite.toString());
            }
	} else if (x instanceof String[]) {
            // String[] entries are {message, title} pairs shown as an error dialog at the end.
            s = (String[]) x;
	} else if (x instanceof Object[]) {
            Object[] a = (Object[]) x;
            // Work entries are dispatched by their first element, each under its own hourglass
            // level that the finally block always ends.
            beginHourglass();
            try {
                if (a[0].equals("clean")) {
                    clean(((Integer) a[1]).intValue());
                } else if (a[0].equals("clean3dSelConf")) {
                    showConformers(((Integer) a[1]).intValue(), (Molecule) a[2]);
                } else if (a[0].equals("clean2dWedgeBonds")) {
                    int fnum = ((Integer) a[1]).intValue();
                    Molecule mol = (Molecule) a[2];
                    // The wedge-bond cleaning result decides whether the cell is updated or an
                    // error is shown.
                    if (mol.stereoClean()) {
                        updateMol(fnum, mol);
                    } else {
                        error("Unsuccessful wedge bonds cleaning", null);
                    }
                } else if (a[0].equals("runPlugin")) {
                    String pluginName = (String) a[1];
                    Molecule m = (Molecule) a[2];
                    Integer len = (Integer) a[3];
                    try {
                        pluginManager.callback("runPlugin", new Object[] { pluginName, m, len });
                    } finally {
                        // The Tools menu disabled by pluginActionPerformed is re-enabled even when
                        // the plugin throws.
                        toolsMenu.setEnabled(true);
                    }
                }
            } finally {
                endHourglass();
            }
        }
        if (s != null) {
            JOptionPane.showMessageDialog(null, s[0], s[1], JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Implementation of the method lostOwnership as a java.awt.datatransfer.ClipboardOwner.
     */
    public final void lostOwnership(Clipboard clipboard, Transferable transferable) {
        if (debug > 0) {
            System.err.println("lostOwnership");
        }
    }

    /**
     * Implementation of the actionPerformed method in the ActionListener interface.
     * Reacts to timer events and menu action commands.
     */
    public void actionPerformed(ActionEvent ae) {
        Object sr = ae.getSource();
        String timerAction = nextTimerAction;
        String actionCommand = ae.getActionCommand();
        // Timer events are dispatched by nextTimerAction, menu commands by the action command;
        // both kinds of event reach this same listener.
        if ((sr instanceof Timer) && (timerAction != null)) {
            if (timerAction.equals("choosebg")) {
                Color newbg = showBackgroundColorChooserDialog(this, painterCommon.getBackground());
                if (newbg != null) {
                    setDefaultMolbg(newbg);
                    setMolbg(newbg);
                }
            } else if (timerAction.startsWith("regenBonds")) {
                int fmolno = 0;
                try {
                    // "regenBonds" is 10 characters long, so "regenBonds2" runs regenBonds(2); a
                    // non-numeric suffix is printed and ignored.
                    fmolno = Integer.parseInt(timerAction.substring(10));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    return;
                }
                regenBonds(fmolno);
            } else if (timerAction.equals("missingBatikError")) {
                JOptionPane
                        .showMessageDialog(
                                this,
                                "Cannot export Scalable Vector Graphics without the Apache Batik\n"
                                        + "library (http://xml.apache.org/batik).", "Cannot export SVG",
                                JOptionPane.ERROR_MESSAGE);
            } else if (timerAction.startsWith("missingFreehepError_")) {
                timerAction.substring("missingFreehepError_".length());
                JOptionPane.showMessageDialog(this, "Cannot export EMF without freehep jars.", "Cannot export EMF",
                        JOptionPane.ERROR_MESSAGE);
            } else if (timerAction.startsWith("clean-")) {
                int filenr;
                try {
                    // "clean-" is 6 characters long, so "clean-4" cleans cell 4; a bad number is
                    // silently ignored.
                    filenr = Integer.parseInt(timerAction.substring(6));
                } catch (NumberFormatException nfe) {
                    return;
                }
                clean(filenr);
            }
        } else if (actionCommand != null) {
            if (actionCommand.equals("whitebg")) {
                setDefaultMolbg(Color.white);
                setMolbg(Color.white);
            } else if (actionCommand.equals("blackbg")) {
                setDefaultMolbg(Color.black);
                setMolbg(Color.black);
            } else if (actionCommand.equals("choosebg")) {
                // The color chooser is opened from a timer rather than directly inside the menu
                // event.
                startTimer("choosebg");
            } else if (actionCommand.equals("preferences")) {
                CallbackIface prefsframe = null;
                try {
                    prefsframe = (CallbackIface) MarvinModule.load("common.swing.Preferences", this);
                    prefsframe.callback("setMolPanel", this);
                    prefsframe.callback("show", null);
                } catch (SecurityException se) {
                    firewallError(se, null);
                }
            } else if (actionCommand.equals("help")) {
                showHelp(0);
            } else if (actionCommand.equals("quickHelp")) {
                showHelp(1);
            } else if (actionCommand.equals("aboutMarvin")) {
                showHelp(2);
            } else if (actionCommand.equals("aboutJVM")) {
                showHelp(3);
            }
        }
    }

    /**
     * Returns the system clipboard, or a local one if the system clipboard cannot be accessed.
     */
    public Clipboard getMClipboard() {
        // Locks the runtime class object while choosing the shared static clipboard; when the
        // system clipboard is refused, a local one named "Marvin" is used for every later call.
        synchronized (this.getClass()) {
            Clipboard cb = mclipboard;
            if (cb == null) {
                try {
                    cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                } catch (SecurityException se) {
                    System.err.println("Warning: Cannot access system clipboard -> using local");
                    cb = new Clipboard("Marvin");
                }
                mclipboard = cb;
            }
            return cb;
        }
    }

    /**
     * Sets the current molecule to the system clipboard
     * @param sketchDoc The current MolDocument
     * @param format Determines the format in which the molecule is copied
     */
    public void setMClipboardMol(MDocument sketchDoc, MolPainter sketchPainter, String format)
            throws SecurityException {
        // A selection inside a text box is copied as plain text; otherwise the whole main molecule
        // graph is handed to a copier module chosen by format: "ole", "smiles", or the general one
        // for any other format.
        MObject o = sketchDoc == null ? null : sketchDoc.getObjectContainingSelection();
        if (o != null && o instanceof MTextBox) {
            MTextBox tb = (MTextBox) o;
            StringSelection transferable = new StringSelection(tb.getSelectedString());
            getMClipboard().setContents(transferable, null);
        } else {
            CallbackIface copier = (CallbackIface) MarvinModule.load(format.equals("ole") ? "common.swing.OleCopy"
                    : format.equals("smiles") ? "common.swing.MolSelectionSmi" : "common.swing.MolSelection", this);
            Object args[] = new Object[5];
            Molecule mol = (Molecule) sketchDoc.getMainMoleculeGraph();
            // The molecule's lock is held during the copy so the structure cannot change while it
            // is being written out.
            synchronized (mol.getLock()) {
                args[0] = mol;
                args[1] = new Integer(debug);
                args[2] = this;
                args[3] = sketchPainter;
                args[4] = format;
                copier.callback("copy", args);
            }
        }
    }

    /**
     * Receives the molecule on the system clipboard
     * @return The molecule available on the clipboard
     */
    public Molecule getMClipboardMol() throws SecurityException {
        // Pasting always uses the general selection module, with the debug level and this panel as
        // arguments.
        CallbackIface copier = (CallbackIface) MarvinModule.load("common.swing.MolSelection", this);
        Object cmdline[] = new Object[2];
        cmdline[0] = new Integer(debug);
        cmdline[1] = this;
        return (Molecule) copier.callback("paste", cmdline);
    }

    /**
     * 
     * @return the name of Marvin product, e.g. "Marvin Sketch" 
     */
    public abstract String getProgName();

    /**
     * Returns the relative path of a text file containing the about message
     * of MarvinSketch or MarvinView. 
     * @return the relative path of a text file containing the about message
     * of MarvinSketch or MarvinView.
     */
    public abstract String getAboutPath();

    /**
     * Returns the URL pointing to the file containing the about message of MarvinSketch or MarvinView.
     */
    public URL getAboutURL() {
        String aboutPath = getAboutPath();
        // In applet mode the about path is resolved against the code base; standalone it is read
        // from the class path root, and failures return null.
        if (applet != null) {
            try {
                return new URL(applet.getCodeBase(), aboutPath);
            } catch (MalformedURLException mue) {
                return null;
            }
        } else {
            try {
                return getClass().getResource("/" + aboutPath);
            } catch (SecurityException se) {
                return null;
            }
        }
    }

    /**
     * Returns the resource URL named by the given parameter, or null
     */
    private URL getURLProperty(String propName) {
        String propValue = getParameter(propName);
        if (propValue != null) {
            // Parameter values are treated as class-path resources from the root, so
            // "help/index.html" becomes "/help/index.html".
            if (!propValue.startsWith("/")) {
                propValue = "/" + propValue;
            }
            try {
                return getClass().getResource(propValue);
            } catch (SecurityException se) {
                se.printStackTrace();
            }
        }
        return null;
    }

    private URL getHelpURL() {
        URL url = getURLProperty(getHelpPropertyName());
        // A resolvable parameter overrides the default help URL; makeHelpMenu omits the item when
        // both are null.
        return url != null ? url : defaultHelpURL;
    }

    private URL getQuickHelpURL() {
        URL url = getURLProperty(getQuickHelpPropertyName());
        return url != null ? url : defaultQuickHelpURL;
    }

    // returns null if the menu is not there and no menu named afterName exists
    protected static JMenu insertMenu(ResourceBundle r, String labelKey, String name, String afterName, JRootPane rp) {
        // Finds the menu named name, remembering where afterName sits; a missing menu is created
        // and inserted right after afterName, and null is returned only when neither exists. In
        // both other cases the menu is emptied so the caller can refill it.
        JMenuBar menubar = getMarvinMenuBar(rp);
        JMenu toinsert = null, menu;
        int index = -1;
        for (int i = 0; menubar != null && i < menubar.getMenuCount() && toinsert == null; i++) {
            menu = menubar.getMenu(i);
            String mname = menu.getName();
            if (mname != null) {
                if (mname.equals(name)) {
                    toinsert = menu;
                } else if (mname.equals(afterName)) {
                    index = i;
                }
            }
        }
        if (toinsert == null) {
            if (index < 0) {
                return null;
            }
            toinsert = SwingUtil.createMenu(r, labelKey);
            toinsert.setName(name);
            if (menubar != null) {
                // The menu bar is set again on its container so the change appears.
                menubar.add(toinsert, index + 1);
                updateMarvinMenuBar(rp, menubar);
            }
        } else {
            SwingUtil.initButton(toinsert, r, labelKey);
        }
        toinsert.removeAll();
        return toinsert;
    }

    protected static void removeMenu(String menuName, JRootPane rp) {
        // Removes only the first menu with that name and stops.
        JMenuBar menubar = getMarvinMenuBar(rp);
        if (menubar == null) {
            return;
        }
        for (int i = 0; i < menubar.getMenuCount(); i++) {
            String name = menubar.getMenu(i).getName();
            if (name != null && name.equals(menuName)) {
                menubar.remove(i);
                updateMarvinMenuBar(rp, menubar);
                return;
            }
        }
    }

    /**
     * Adds cleaning menu
     * @param container cleaning actions are added here
     * @param popup is the menu a popup menu?
     * @param actionListener this gets action events
     */
    public JMenu addEditCleanMenu(Container container, boolean popup, Object actionListener) {
        int displ = popup ? 44 : 0;
        createVecs();

        // Builds the Clean submenu with a 2D and a 3D part, each holding the clean action, its
        // option toggles and one extra action; mnemonics are set only outside popups.
        JMenu clean = createMenuG("clean", !popup);
        container.add(clean);

        JMenu dimMenu;

        clean.add(dimMenu = new JMenu("2D"));
        if (!popup) {
            dimMenu.setMnemonic('2');
        }

        clean2dAction.addTo(dimMenu, displ, actionListener);

        // options of 2d cleaning
        dimMenu.addSeparator();
        clean2dOptActions.addTo(dimMenu, 0, displ, actionListener);

        dimMenu.addSeparator();
        clean2dWedgeBondsAction.addTo(dimMenu, displ, actionListener);

        clean.add(dimMenu = new JMenu("3D"));
        if (!popup) {
            dimMenu.setMnemonic('3');
        }

        clean3dAction.addTo(dimMenu, displ, actionListener);

        // options of 3d cleaning
        dimMenu.addSeparator();
        clean3dOptActions.addTo(dimMenu, 0, displ, actionListener);

        // select conformer option
        dimMenu.addSeparator();
        clean3dSelectConformerAction.addTo(dimMenu, displ, actionListener);

        return clean;
    }

    /**
     * Adds Edit menu's sub menu 'Bonds'.
     * @param container the sub menu is added to this container
     * @param popup is the menu is appear also in popup?
     * @param actionListener MolPanel
     */
    public void addEditBondsMenu(Container container, boolean popup, Object actionListener) {
        int displ = popup ? 44 : 0;
        // Aromatize, the aromatization method toggles, dearomatize and bond regeneration,
        // separated into groups.
        JMenu bonds = createMenuG("bonds", !popup);
        container.add(bonds);

        aromatizeAction.addTo(bonds, displ, actionListener);
        bonds.addSeparator();
        aromatizeLevelActions.addTo(bonds, 0, displ, actionListener);
        bonds.addSeparator();
        dearomatizeAction.addTo(bonds, displ, actionListener);
        regenBondsAction.addTo(bonds, displ, actionListener);
    }

    /**
     * Adds sub-menu of Edit menu which enables adding of explicit hydrogens.
     * @param container The sub-menu will be added to this container.
     * @param popup Is it a popup menu?
     * @param actionListener MolPanel
     * @return The new sub-menu.
     */
    public JMenu addEditAddMenu(Container container, boolean popup, Object actionListener) {
        int displ = popup ? 44 : 0;
        JMenu menu = SwingUtil.createMenu(RESOURCES, "editAddMenuLabel", !popup);
        container.add(menu);
        hAtomsAddAction.addTo(menu, displ, actionListener);

        return menu;
    }

    /**
     * Adds sub-menu of Edit menu which enables removing of explicit hydrogens.
     * @param container The sub-menu will be added to this container.
     * @param popup Is it a popup menu?
     * @param actionListener MolPanel
     */
    public JMenu addEditRemoveMenu(Container container, boolean popup, Object actionListener) {
        int displ = popup ? 44 : 0;
        JMenu menu = SwingUtil.createMenu(RESOURCES, "editRemoveMenuLabel", !popup);
        container.add(menu);
        hAtomsRemoveAction.addTo(menu, displ, actionListener);

        return menu;
    }

    /**
     * Adds sub-menu of Edit menu which handles s-groups.
     * @param container The sub-menu will be added to this container.
     * @param popup Is it a popup menu?
     * @param actionListener MolPanel
     */
    public JMenu addEditSgroupMenu(Container container, boolean popup, Object actionListener) {
        int displ = popup ? 44 : 0;
        JMenu menu = createMenuG("groups", !popup);
        container.add(menu);

        contractSgroupAction.addTo(menu, displ, actionListener);
        expandSgroupAction.addTo(menu, displ, actionListener);

        return menu;
    }

    /**
     * Adds sub-menu of Edit menu which handles data.
     * @param container The sub-menu will be added to this container.
     * @param popup Is it a popup menu?
     * @param actionListener MolPanel
     */
    public JMenu addEditDataMenu(Container container, boolean popup, Object actionListener) {
        int displ = popup ? 44 : 0;
        JMenu menu = createMenuG("data", !popup);
        container.add(menu);

        return menu;
    }

    /**
     * Adds Tools menu.
     * @param container The menu will be added to this container.
     * @param actionListener MolPanel
     */
    public JMenu addToolsMenu(Container container, Object actionListener) {
        // Without a plugin manager no Tools menu exists and null is returned.
        if (pluginManager == null) {
            return null;
        }
        toolsMenu = createMenuG("tools");
        if (container != null) {
            container.add(toolsMenu);
        }
        HashMap submenus = new HashMap();
        // Plugins without a group go straight into Tools; grouped plugins share a submenu created
        // on the first plugin of that group, which also supplies the submenu mnemonic.
        for (int i = 0; i < pluginActions.length; i++) {
            if (pluginGroups[i] == null || pluginGroups[i].equals("")) {
                pluginActions[i].addTo(toolsMenu, 0, actionListener);
            } else {
                if (!submenus.containsKey(pluginGroups[i])) {
                    JMenu subMenu = new JMenu(pluginGroups[i]);
                    subMenu.setMnemonic(pluginGroupMnemonics[i]);
                    toolsMenu.add(subMenu);
                    submenus.put(pluginGroups[i], subMenu);
                }
                pluginActions[i].addTo((JMenu) submenus.get(pluginGroups[i]), 0, actionListener);
            }
        }
        toolsMenu.setName("tools");
        return toolsMenu;
    }

	public void addViewSubmenus(Container viewMenu, boolean isPopup, Object src) {
        final int keyIndex = isPopup ? 44 : 0;
		createVecs();
		// Each submenu gets a name with a ".view" suffix so it can be found by name later.
		JMenu dispMenu = createMenuG("display", !isPopup);
		viewMenu.add(dispMenu);
		dispMenu.setName("display.view");
		atomSymbolsVisibleAction.addTo(dispMenu, keyIndex, src);
		dispMenu.addSeparator();
		renderingActions.addTo(dispMenu, 0, keyIndex, src);
		dispMenu.addSeparator();
		JMenu tmpmenu1 = SwingUtil.createMenu(RESOURCES, "viewDisplayQualityMenuLabel", !isPopup);
		dispMenu.add(tmpmenu1);
		dispQualityActions.addTo(tmpmenu1, 0, keyIndex, src);
		
		//colors menu
		JMenu colorMenu = createMenuG("colors", !isPopup);
		viewMenu.add(colorMenu);
		colorMenu.setName("colors.view");
		colorSchemeActions.addTo(colorMenu, 0, keyIndex, src);		
		setColoringEnabledAction.addTo(colorMenu, keyIndex, src);
		colorMenu.addSeparator();
		choosebgAction.addTo(colorMenu, keyIndex, src);
		whitebgAction.addTo(colorMenu, keyIndex, src);
		blackbgAction.addTo(colorMenu, keyIndex, src);
		
		JMenu hydrogensMenu = createMenuG("hydrogens", !isPopup);
		viewMenu.add(hydrogensMenu);
		hydrogensMenu.setName("hydrogens.view");
		hydrogensMenu.add(new JMenuItem("Implicit:"));
		implicitHActions.addTo(hydrogensMenu, 0, keyIndex, src);
		hydrogensMenu.addSeparator();
		explicitHAction.addTo(hydrogensMenu, keyIndex, src);

		JMenu miscMenu = createMenuG("misc", !isPopup);
		viewMenu.add(miscMenu);
		miscMenu.setName("misc.view");
		makeViewMiscMenu(miscMenu, isPopup, src);
		// Brings the newly added toggles in line with the current dispopts.
		setDispoptsMenuItems();
	}


	public void addHelp2Popup(Container parent) {
		// A null parent adds nothing; popup help never gets mnemonics.
		if (parent != null) {
			parent.add(new JSeparator());
			JMenu helpMenu = createMenuG("help", false);
			parent.add(helpMenu);
			makeHelpMenu(helpMenu, true, null);
		}
	}

	public JMenu addHelpMenu(Container parent, boolean isPopup, Object src) {
		JMenu helpMenu = createMenuG("help", !isPopup);
		parent.add(helpMenu);
		makeHelpMenu(helpMenu, isPopup, src);
		if (parent instanceof JMenuBar) {
			JMenuBar menuBar = (JMenuBar)parent;
			// JMenuBar.setHelpMenu throws an Error in standard Swing, so the catch keeps the
			// already added menu as a regular item.
			try {
				menuBar.setHelpMenu(helpMenu);
			} catch (Error e) {
			}
		}
		return helpMenu;
	}
	
	public void makeHelpMenu(Container menu, boolean isPopup, Object src) {
        final int keyIndex = isPopup ? 44 : 0;
        // Contents and quick help items appear only when their URLs resolve; the JVM and about
        // items are always added.
        if (getHelpURL() != null) {
			helpContentsAction.addTo(menu, keyIndex, src);
		}
		if (getQuickHelpURL() != null) {
			helpQuickAction.addTo(menu, keyIndex, src);
		}
		menu.add(new JSeparator());
		aboutJVMAction.addTo(menu, keyIndex, src);
		aboutMarvinAction.addTo(menu, keyIndex, src);
	}
	
	private void makeViewMiscMenu(JMenu miscMenu, boolean isPopup, Object src) {
        final int keyIndex = isPopup ? 44 : 0;

		atomNumbersVisibleAction.addTo(miscMenu, keyIndex, src);
		atomMappingVisibleAction.addTo(miscMenu, keyIndex, src);
		lonePairsVisibleAction.addTo(miscMenu, keyIndex, src);
		grinvAction.addTo(miscMenu, keyIndex, src);
		ezVisibleAction.addTo(miscMenu, keyIndex, src);
		blensAction.addTo(miscMenu, keyIndex, src);
		rgroupsAction.addTo(miscMenu, keyIndex, src);
		miscMenu.add(new JSeparator());
		JMenu tmpChiralMenu = createMenuG("chirality", !isPopup);
		miscMenu.add(tmpChiralMenu);
		tmpChiralMenu.setName("chirality.misc.view");
		chiralitySupportActions.addTo(tmpChiralMenu, 0, keyIndex, src);
		absLabelAction.addTo(miscMenu, keyIndex, src);
	}
	
	public JMenu addSaveImageMenu(Container parent, Object src) {
		JMenu saveImgMenu = createMenuG("saveImage", true);
		parent.add(saveImgMenu);
        makeSaveImageMenu(saveImgMenu, src);
        return saveImgMenu;
    }

	public void makeSaveImageMenu(Container saveImgMenu, Object src) {
		// post actions are used when saving is disabled but an image save URL exists
		MAction[] acts = (saveimgActions[0].isEnabled() || imageSaveURL == null) ? saveimgActions : postimgActions;
		for (int i = 0; i < acts.length; i++) {
			acts[i].addTo(saveImgMenu, 0, src);
		}
	}

    public void addMSpaceMenuItem(Container parent, boolean isPopup, Object src) {
        final int keyIndex = isPopup ? 44 : 0;
		openMSpaceAction.addTo(parent, keyIndex, src);
		// Enabled only when the environment reports MarvinSpace support.
		openMSpaceAction.setEnabled(Environment.isMSpaceEnabled());
	}

	public JMenu createTransformMenu(boolean isPopup) {
		return SwingUtil.createMenu(RESOURCES, "transformMenuLabel", !isPopup);
	}

	public void addTransformViewMenuItems(JMenu transformMenu, boolean isPopup, Object src) {
        final int keyIndex = isPopup ? 44 : 0;

		navmodeActions.addTo(transformMenu, 0, keyIndex, src);
		// Selects the toggle for the current navigation mode in the freshly added group.
		setDispoptsMenuItems();
		transformMenu.addSeparator();
		resetView.addTo(transformMenu, keyIndex, src);	// Reset view
	}
	
	public static void removeFromActionsRecursively(Container cont) {
		if (cont == null) return;
		// For a JMenu the items of its popup are walked instead of its direct children.
		int len = cont.getComponentCount();
		if (cont instanceof JMenu) {
			len = ((JMenu)cont).getItemCount();
		} 
		// Walks from the end so removing by index does not shift items still to be visited;
		// submenus are emptied first, then detached from their actions and removed.
		for (int i = len - 1; i>= 0; i--) {
			Component comp = (cont instanceof JMenu) 
				? ((JMenu)cont).getItem(i)
				: cont.getComponent(i);
			if (comp instanceof JMenu) {
				removeFromActionsRecursively((Container)comp);
			}
			if (comp instanceof MActionComponent) {
				// this is necessary to disassociate actions from components
				((MActionComponent)comp).removeFromAction();
			} 
			cont.remove(i);
		}
	}

	public void cleanupActionGroups() {
		// Releases the radio groups and the clean and aromatize option groups; flag toggles are
		// not touched.
		for (int i = 0; i < rbPropActions.length; i++) {
			rbPropActions[i].cleanup();
		}
		clean2dOptActions.cleanup();
		clean3dOptActions.cleanup();
		aromatizeLevelActions.cleanup();
	}

	public int getCleanDim() {
		return cleanDim;
	}

	public void setCleanDim(int cleanDim) {
		this.cleanDim = cleanDim;
	}

	public String getCleanOpts(int dim) {
		// Dimension 3 uses the 3D options; any other value falls back to the 2D options.
		return (dim == 3) 
			? userSettings.getClean3dOpts()
			: userSettings.getClean2dOpts();
	}


	/**
	 * Returns the clean command's 2D options.
	 */
	public String getClean2dOpts() {
		return userSettings.getClean2dOpts();
	}

	/**
	 * Sets the clean command's 2D options.
	 */
	public void setClean2dOpts(String opts) {
		int opti = -1;
		// The first exact match is taken; opti stays -1 when the string is not a listed option,
		// but the setting is stored anyway.
		for (int i = 0; i < CLEAN2D_OPTS.length; i++) {
			if (opti < 0) {
				if (CLEAN2D_OPTS[i].equals(opts)) {
					opti = i;
				}
			}
		}
		userSettings.setClean2dOpts(opts);
		clean2dOptActions.setSelectedIndex(opti);
	}

	/**
	 * Returns the clean command's 3D options.
	 */
	public String getClean3dOpts() {
		return userSettings.getClean3dOpts();
	}

	/**
	 * Sets the clean command's 3D options.
	 */
	public void setClean3dOpts(String opts) {
		int opti = -1;
		// Same lookup as setClean2dOpts, with the loop stopping at the first match.
		for (int i = 0; (i < CLEAN3D_OPTS.length) && (opti < 0); i++) {
			if (CLEAN3D_OPTS[i].equals(opts)) {
			    opti = i;
			}
		}
		userSettings.setClean3dOpts(opts);
		clean3dOptActions.setSelectedIndex(opti);
	}


	public void setAromatizeMethod(int method) {
		int opti = -1;
		// Maps method 1 to index 0 and 2 to index 1; any other number stores the method and passes
		// -1 to the group.
		for (int i = 0; (i < AROMATIZE_OPTS.length) && (opti < 0); i++) {
			if (AROMATIZE_OPTS[i].intValue() == method) {
				opti = i;
			}
		}
		userSettings.setAromatizeMethod(method);
		aromatizeLevelActions.setSelectedIndex(opti);
	}


// <EditSource>

	public void closeEditSource(Window window) {
		// Unregisters and disposes the window and forgets it, so the next editSource loads a new
		// one.
		unregWindow(window);
		edsrcwin = null;
	}

	public void closePreferences(CallbackIface src) {
	}

	protected void editSource(MDocument mdoc, int cellIndex, 
				  MolPainter molPainter) 
	{
		// The painter's current rotation is written into the document first, so the source shown
		// includes it.
		molPainter.storeRTransformInDocument(mdoc);
		CallbackIface edsrcwin = this.edsrcwin;
		try {
			// The edit window is loaded only once and then reused; a SecurityException shows the
			// firewall page and aborts.
			if (edsrcwin == null) {
				edsrcwin = (CallbackIface) MarvinModule.load("common.swing.EditMolfileFrame", this);
				edsrcwin.callback("setMolPanel", this);
				this.edsrcwin = edsrcwin;
			}
		} 
		catch (SecurityException ex) {
			firewallError (ex, null);
			return;
		}
		edsrcwin.callback("setIndex", new Integer(cellIndex));
		edsrcwin.callback("show", mdoc);
	}

// </EditSource>

	protected void cleanActionPerformed(String cmd, int cellIndex) 
	{

		// The dimension is the sixth character of the command: "clean3d" and "clean3dSelConf" both
		// give 3, but only "clean2d" and "clean3d" queue a cleaning run.
		int cdim = cmd.charAt(5) - '0';
		setCleanDim(cdim);

		if (cmd.equals("clean2d") || cmd.equals("clean3d")) {
			Object args[] = new Object[2];
			args[0] = "clean";
			args[1] = new Integer(cellIndex);
			// The entry is queued before the thread starts so run() finds it.
			runArgs.addElement(args);
			(new Thread(this)).start();
		}
	}


	protected void clean2dWedgeBonds(int idx, Molecule mol) {
		// Null or empty molecules are reported as errors instead of being queued.
		if ((mol != null) && (!(mol.isEmpty()))) {
			Object args[] = new Object[3];
			args[0] = "clean2dWedgeBonds";
			args[1] = new Integer(idx);
			args[2] = mol;
			runArgs.addElement(args);
			(new Thread(this)).start();
		} else {
			error("No molecule to clean", new Exception("No molecule to clean"));
		}
	}

	public abstract void updateMol(int idx, Molecule mol);

	public abstract void updateConformerGrinvCC(Molecule cc);

	private Molecule[] calcConformers(Molecule mol) {
		try {
			CallbackIface clean3DModule = (CallbackIface) MarvinModule.load("Clean3D", this);
			return (Molecule[]) clean3DModule.callback("calcConformers", mol);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} catch (Throwable e) {
			error("Error: Clean3D module could not be loaded.", e);
		}
		return null;
	}

	protected void clean3dSelConf(int idx, Molecule mol) {
		// Conformer selection runs on a background thread through the same queue as cleaning.
		if ((mol != null) && (!(mol.isEmpty()))) {
			Object args[] = new Object[3];
			args[0] = "clean3dSelConf";
			args[1] = new Integer(idx);
			args[2] = mol;
			runArgs.addElement(args);
			(new Thread(this)).start();
		} else {
			String msg = "No conformer: no molecule";
			error(msg, new Exception(msg));
		}
	}

	private void showConformers(int cellIndex, Molecule mol) {
		CallbackIface conf3DModule = null;
		boolean foundConf = false;
		try {
			conf3DModule = (CallbackIface) MarvinModule.load("Clean3D", this);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} catch (Throwable e) {
			error("Error: Clean3D module could not be loaded.", e);
		}
		if (conf3DModule == null) {
			return;
		}
		// Records whether the molecule already carried conformer data, which decides the warning
		// text when no conformers come back.
		if (conf3DModule.callback("checkDescriptorPresence", mol) != null) {
			foundConf = true;
		}
		Molecule confs[] = (Molecule[]) conf3DModule.callback("calcConformers", mol);
		if (confs == null) {
			if (foundConf) {
				warning("No valid conformers calculated", "The structure changed since conformers calculated.\nThe conformer descriptor removed.\nUse conformer plugin for calculating conformers and storing conformer data.", false);
			} else {
				warning("No conformers calculated.", "Use conformer plugin for calculating conformers and storing conformer data.", false);
			}
			return;
		}
		String labels[] = new String[confs.length];
		// Labels are numbered from 1; an ENERGY property is rounded to two decimals, so "12.3456"
		// gives rint(1234.56)/100 = 12.35 with "kcal/mol" appended.
		for (int i = 0; i < confs.length; i++) {
			String confLabel = RESOURCES.getString("clean3dConf") + ": " + (i + 1);
			String confEn = confs[i].getProperty("ENERGY");
			if (confEn != null) {
				try {
					confLabel += " "
						+ RESOURCES.getString("clean3dConfEnergy") + ": ";
					confLabel += Math.rint(Double.parseDouble(confEn) * 100) / 100;
					confLabel += " kcal/mol";
				} catch (Exception e) {
					;
				}
			}
			labels[i] = confLabel;
		}
		try {
			CallbackIface molsFrame = null;
			try {
				// The conformer window is owned by the same kind of window, dialog or frame, as
				// this panel's parent.
				if (isParentWindowDialog()) {
					molsFrame = (CallbackIface) MarvinModule.load("view.swing.MolsFrame", 
							new Class[] {Dialog.class}, 
							new Object[] {getParentDialog()}, this);
				} else {
					molsFrame = (CallbackIface) MarvinModule.load("view.swing.MolsFrame", 
							new Class[] {Frame.class}, 
							new Object[] {getParentFrame()}, this);
				}
			} catch (Throwable e) {
				error("Error: MolsFrame module could not be loaded.", e);
				return;
			}
			molsFrame.callback("setTitle", RESOURCES.getString("clean3dConfFrameTitle"));
			molsFrame.callback("setSelectButton", RESOURCES.getString("clean3dConfFrameSelButtonLabel"));
			molsFrame.callback("setMolPanel", this);
			molsFrame.callback("setSourceCell", new Integer(cellIndex));
			molsFrame.callback("setMols", confs);
			molsFrame.callback("setLabels", labels);
			molsFrame.callback("build", null);
			molsFrame.callback("show", null);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		}
	}

	protected void calcConformersUpdateGrinvCC(Molecule cc2) {
	}

	protected void pluginActionPerformed(String cmdStr, int cellIndex) {
		int len = "plugin_".length();
		// Commands have the form "plugin_" plus the plugin key; without a plugin manager or
		// without a molecule for the cell nothing happens.
		if (cmdStr.startsWith("plugin_") && (pluginManager != null)) {
			String pluginName = cmdStr.substring(len);
			Integer idx = new Integer(cellIndex);
			Molecule mol = (Molecule) callback("getMol", idx);
			if (mol == null) {
				return;
			}
			// Plugin op -> Tools disabled
			toolsMenu.setEnabled(false);

			Object args[] = new Object[4];
			args[0] = "runPlugin";
			args[1] = pluginName;
			args[2] = mol;
			args[3] = idx;
			runArgs.addElement(args);
			(new Thread(this)).start();
		}
	}

	//=========================== </ToolsMenu> ===============================
	public void showStatus(String msg) {
		if (applet != null) {
			// Status messages go to the browser status line; standalone they are dropped.
			applet.showStatus(msg);
		}
	}

	public void showPage(String filename) {
		Object doc = null;
		URL url = null;
		beginHourglass();
		// In applet mode the page opens in a new browser window relative to the code base; the
		// finally block ends the hourglass on every path.
		if (applet != null) {
			try {
				URL codeBase = applet.getCodeBase();
				URL helpUrl = new URL(codeBase, filename);
				AppletContext ctx = applet.getAppletContext();
				ctx.showDocument(helpUrl, "_blank");
			} catch (MalformedURLException ex) {
				error(new StringBuffer().append("Invalid URL:").append(filename).toString(), ex);
				return;
			} catch (SecurityException ex) {
				firewallError (ex, null);
				return;
			} finally {
				endHourglass();
			}
			return;
		}
		String key = null;
		// Standalone, the name is looked up from the class-path root and shown in the Help module;
		// a missing resource is reported as not found.
		if (!(key = filename).startsWith("/")) {
			key = "/".concat(key);
		}
		try {
			url = getClass().getResource(key);
		} catch (SecurityException ex) {
			ex.printStackTrace();
			key = null;
		}
		if (url == null) {
			error(new StringBuffer().append(key).append(" is not found").toString(), new IOException());
			endHourglass();
			return;
		}
		try {
			CallbackIface helpFrame = (CallbackIface) MarvinModule.load("common.swing.Help", this);
			helpFrame.callback("setMolPanel", this);
			helpFrame.callback("showURL", url);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} finally {
			endHourglass();
		}
	}

	protected void showHelp(int index) {
		Object doc = null;
		beginHourglass();
		try {
			URL url = null;
			// Index 0–2 choose help, quick help or about URLs; index 3 opens the JVM frame
			// regardless of mode, other indices open the URL in the Help module standalone or in a
			// new browser window in applet mode.
			if (index == 0) {
				url = getHelpURL();
			} else if (index == 1) {
				url = getQuickHelpURL();
			} else if (index == 2) {
				url = getAboutURL();
			}
			if (index == 3) {
				CallbackIface aboutJVMFrame = (CallbackIface) MarvinModule.load("common.swing.AboutJVM", this);
				aboutJVMFrame.callback("show", this);
			} else if (applet == null) {
				CallbackIface helpFrame = (CallbackIface) MarvinModule.load("common.swing.Help", this);
				helpFrame.callback("setMolPanel", this);
				helpFrame.callback("showURL", url);
			} else {
				AppletContext ctx = applet.getAppletContext();
				ctx.showDocument(url, "_blank");
			}
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} finally {
			endHourglass();
		}
	}

	public final void beginHourglass() {
		// Only the first level changes the cursor; nested calls just count.
		synchronized (getMolPanelLock()) {
			waitcount++;
			if (waitcount <= 1) {
				initCursor();
			}
		}
	}

	public final void endHourglass() {
		synchronized (getMolPanelLock()) {
			// The cursor is restored when the count falls to zero or below.
			waitcount--;
			if (waitcount <= 0) {
				initCursor();
			}
		}
	}

	private void displayErrorInBrowser(String file) {
		long now = System.currentTimeMillis();
		// show the page at most once every 5 seconds
		if (now - lastFirewallError > 5000 || lastFirewallError == 0) {
			try {
				URL codeBase = applet.getCodeBase();
				URL helpUrl = new URL(codeBase, file);
				AppletContext ctx = applet.getAppletContext();
				ctx.showDocument(helpUrl, "_blank");
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}
		lastFirewallError = now;
	}

	/**
	 * Information about the program, overridden by the panels; none here.
	 */
	public String getAppletInfo() {
		return null;
	}

	/**
	 * Prints the panel's structures through the print module. The hourglass the caller set is
	 * cleared once the module is ready.
	 */
	public void printMolPanel() {
		CallbackIface pp = null;
		try {
			pp = (CallbackIface)MarvinModule.load("common.swing.Print", this);
			if (pp != null) {
				pp.callback("setMolPanel", this);
				pp.callback("setDocument", getDocument(0));
			}
		} catch (SecurityException ex) {
			firewallError(ex, null);
		} finally {
			endHourglass();
		}
		// Printing starts after the hourglass is cleared and outside the try block, so its own
		// dialogs run without the wait cursor.
		if (pp != null) {
			pp.callback("print", null);
		}
	}

	/**
	 * In applet mode, shows the file security page for "file" code bases,
	 * otherwise the firewall page.
	 */
	public void firewallError(SecurityException ex, String host) {
		ex.printStackTrace();
		// Standalone, only the stack trace is printed. The file security page is chosen when a
		// file protocol is given, or when no host is given and the code base itself uses file.
		if (applet != null) {
			URL codeBase = applet.getCodeBase();
			String errorPage;
			if ( ((host == null)  && codeBase.getProtocol().equals("file")) 
			     || ((host != null) && host.equals("file")) ) {
				errorPage = "beldetia/marvin/filesecurity.html";
			} else {
				errorPage = "beldetia/marvin/firewall.html";
			}
			displayErrorInBrowser(errorPage);
		}
	}

	/**
	 * This method opens the exceptionFrame to display the message and the
	 * containing exception in a non-modal window.
	 * @param errorText is the error message to display
	 * @param exc the exception object to be displayed also
	 */
	public void error(String errorText, Throwable exc) {
		error(errorText, exc, false);
	}

	public void error(String errortext, Throwable exc, boolean modal) {
		try {
			// Errors open in the ExceptionFrame module; if loading it hits a security or
			// class-compatibility problem, the firewall page or the incompatible-class path is
			// used instead.
			CallbackIface excFrame = (CallbackIface) MarvinModule.load(
							"common.swing.ExceptionFrame", this);
			excFrame.callback("setMessage", errortext);
			excFrame.callback("setException", exc);
			excFrame.callback("setModal", new Boolean(modal));
			excFrame.callback("show", this);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} catch (java.lang.IncompatibleClassChangeError err) {
			callback("error", err);
		}
	}

	public void warning(String warningtxt, String details, boolean modal) {
		// Warnings reuse the error frame with the warning flag and a details text instead of an
		// exception.
		try {
			CallbackIface wFrame = (CallbackIface) MarvinModule.load(
							"common.swing.ExceptionFrame", this);
			wFrame.callback("setMessage", warningtxt);
			wFrame.callback("setIsWarning", Boolean.TRUE);
			wFrame.callback("setDetails", details);
			wFrame.callback("setModal", new Boolean(modal));
			wFrame.callback("show", this);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} catch (java.lang.IncompatibleClassChangeError err) {
			callback("error", err);
		}
	}

    public static void testNewThreadBug() {
        try {
            // Creating a thread is only a probe: a SecurityException means new threads are
            // refused, and the stored description is shown.
            new Thread();
        } catch (SecurityException exc) {
            JOptionPane.showMessageDialog(
                    null,
                    NEW_THREAD_BUG_DESC + "\n\n\n" +
                    exc.getClass().getName() + ":\n" + exc.getMessage(),
                    "JVM bug",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public String getColorScheme() {
        return painterCommon.getColorScheme();
    }

    public void setColorScheme(String newColorScheme) {
        int oldDispopts = painterCommon.getDispopts();
        // painterCommon sets the bits; the menu is resynced before events fire so listeners see
        // consistent toggles.
        painterCommon.setColorScheme(newColorScheme);
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public boolean isSetColoringEnabled() {
        return painterCommon.isSetColoringEnabled();
    }

    public void setSetColoringEnabled(boolean setColoringEnabled) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setSetColoringEnabled(setColoringEnabled);
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public void setSketchColorScheme(String newColorScheme) {
        changeProperty("sketchColorScheme", newColorScheme);
        userSettings.setSketchColorScheme(newColorScheme);
    }

    public void setViewColorScheme(String newColorScheme) {
        changeProperty("viewColorScheme", newColorScheme);
        userSettings.setViewColorScheme(newColorScheme);
    }

    protected abstract String getDefaultColorSchemePropertyName();

    public abstract String getDefaultColorScheme();

    public abstract void setDefaultColorScheme(String newDefaultColorScheme);

    public String getRendering() {
        return painterCommon.getRendering();
    }

    public void setRendering(String newRendering) {
        // The result is unused; the call only checks the name before it is stored.
        MolPainterCommon.getRenderingFlagsOf(newRendering);
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setRendering(newRendering);
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public void setSketchRendering2d(String newRendering) {
        MolPainterCommon.getRenderingFlagsOf(newRendering);
        changeProperty("sketchRendering2d", newRendering);
        userSettings.setSketchRendering2d(newRendering);
    }

    public void setSketchRendering3d(String newRendering) {
        MolPainterCommon.getRenderingFlagsOf(newRendering);
        changeProperty("sketchRendering3d", newRendering);
        userSettings.setSketchRendering3d(newRendering);
    }

    public void setViewRendering2d(String newRendering) {
        MolPainterCommon.getRenderingFlagsOf(newRendering);
        changeProperty("viewRendering2d", newRendering);
        userSettings.setViewRendering2d(newRendering);
    }

    public void setViewRendering3d(String newRendering) {
        MolPainterCommon.getRenderingFlagsOf(newRendering);
        changeProperty("viewRendering3d", newRendering);
        userSettings.setViewRendering3d(newRendering);
    }

    public abstract String getDefaultRendering();

    public abstract void setDefaultRendering(String newDefaultRendering);

    public abstract String getDefaultRenderingPropertyName();

    public int getDispQuality() {
        return painterCommon.getDispQuality();
    }

    public void setDispQuality(int newDispQuality) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setDispQuality(newDispQuality);
        // The numeric quality is also recorded as a parameter string.
        changeProperty("dispQuality", String.valueOf(newDispQuality));
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public void setDownWedge(String newWedge) {
        int oldDispopts = painterCommon.getDispopts();
        // The down wedge setting is persisted here directly, and repainting happens only when its
        // display bit actually changed.
        painterCommon.setDownWedge(newWedge);
        int newDispopts = painterCommon.getDispopts();
        setDispoptsMenuItems();
        changeProperty("downWedge", newWedge);
        userSettings.setDownWedge(newWedge);
        // repaint only if the down wedge display flag changed
        if ((oldDispopts & 0x100000)
                != (newDispopts & 0x100000))
            repaintMols();
    }

    public void setBondDraggedAlong(boolean bondDraggedAlong) {
        changeProperty("bondDraggedAlong", String.valueOf(bondDraggedAlong));
        userSettings.setBondDraggedAlong(bondDraggedAlong);
    }

    public void setValenceErrorVisible(boolean valenceErrorVisible) {
        changeProperty("valenceErrorVisible", String.valueOf(valenceErrorVisible));
        userSettings.setValenceErrorVisible(valenceErrorVisible);
    }

    public void setReactionErrorVisible(boolean visible) {
        changeProperty("reactionErrorVisible", String.valueOf(visible));
        userSettings.setReactionErrorVisible(visible);
    }

    public boolean isAtomNumbersVisible() {
        return painterCommon.isAtomNumbersVisible();
    }

    public void setAtomNumbersVisible(boolean atomNumbersVisible) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setAtomNumbersVisible(atomNumbersVisible);
        changeProperty("atomNumbersVisible", String.valueOf(atomNumbersVisible));
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public boolean isAtomMappingVisible() {
        return painterCommon.isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean atomMappingVisible) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setAtomMappingVisible(atomMappingVisible);
        changeProperty("atomMappingVisible", String.valueOf(atomMappingVisible));
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public boolean areLonePairsVisible() {
        return painterCommon.areLonePairsVisible();
    }

    public void setLonePairsVisible(boolean lonePairsVisible) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setLonePairsVisible(lonePairsVisible);
        changeProperty("lonePairsVisible", String.valueOf(lonePairsVisible));
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public boolean isGrinvVisible() {
        return painterCommon.isGrinvVisible();
    }

    public void setGrinvVisible(boolean grinvVisible) {
        int oldDispopts = painterCommon.getDispopts();
        painterCommon.setGrinvVisible(grinvVisible);
        changeProperty("grinv", String.valueOf(grinvVisible));
        setDispoptsMenuItems();
        if (fireDispoptsChange(oldDispopts))
            repaintMols();
    }

    public boolean arePopupMenusEnabled() {
        return popupMenusEnabled;
    }

    public void setPopupMenusEnabled(boolean popupMenusEnabled) {
        // The event carries the old and new flags boxed, and the value is also recorded as a
        // parameter.
        boolean old = arePopupMenusEnabled();
        this.popupMenusEnabled = popupMenusEnabled;
        changeProperty("popupMenusEnabled", String.valueOf(popupMenusEnabled));
        changeListeners.firePropertyChange(
                "popupMenusEnabled",
                old,
                popupMenusEnabled);
    }

    public void setDragToSpin(boolean drag2spin) {
        // The toggle action itself holds this setting; there is no separate field.
        animDragToSpinAction.setSelected(drag2spin);
    }

    public boolean getDragToSpin() {
        return animDragToSpinAction.isSelected();
    }

    public int getAutoAromatize() {
        return autoAromatize;
    }

    public void setAutoAromatize(int autoAromatize) {
        this.autoAromatize = autoAromatize;
    }

    public int getAutoHydrogenize() {
        return autoHydrogenize;
    }

    public void setAutoHydrogenize(int autoHydrogenize) {
        this.autoHydrogenize = autoHydrogenize;
    }

    public boolean getAutoClean() {
        return autoClean;
    }

    public void setAutoClean(boolean autoClean) {
        this.autoClean = autoClean;
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int debug) {
        // The old level is boxed first so the event carries both values; the debug level also
        // controls cache logging.
        Integer oldDebug = new Integer(this.debug);
        this.debug = debug;
        changeProperty("debug", String.valueOf(debug));
        changeListeners.firePropertyChange(
                "debug",
                oldDebug,
                new Integer(debug));
    }

    public abstract Object[] getLoadSaveArgs(File file, String format,
            String task, Molecule mol);

    public final void saveMolfile(File file, String format, String task,
            Molecule mol, MolPainter mm, boolean resetFile) {
        saveMolfile(file, format, task, mol, mm, resetFile, true);
    }

    public final void saveMolfile(File file, String format, String task,
            Molecule mol, MolPainter mm, boolean resetFile, boolean saveInNewThread) {
        // The painter's current rotation is stored in the molecule's document before saving.
        if (mol != null) {
            MDocument doc = mol.getDocument();
            if (doc != null && mm != null) {
                mm.storeRTransformInDocument(doc);
            }
        }
        loadLoadSaveModule(resetFile);
        Object[] cmd = getLoadSaveArgs(file, format, task, mol);
        // The module receives the threading choice first, then the command built by the subclass.
        loadsave.callback("setInNewThread", new Boolean(saveInNewThread));
        loadsave.callback("setCommand", cmd);
    }

    public final void openMolfile(File file, String format) {
        loadLoadSaveModule(false);
        Object[] cmd = getLoadSaveArgs(
                file, format, "open", null);
        loadsave.callback("setCommand", cmd);
    }

    protected String getLoadSaveModuleName() {
        return "common.swing.LoadSave";
    }

    private void loadLoadSaveModule(boolean resetFile) {
        // The first load also hands over the current file, or the directory when resetFile is set
        // or no file is known; later calls reuse the module without resetting its file.
        if (loadsave == null) {
            loadsave = (CallbackIface)MarvinModule.load(getLoadSaveModuleName(), this);
            if (loadsave != null) {
                loadsave.callback("setMolPanel", this);
                File file = null;
                if (!resetFile) {
                    file = moleculeFile;
                }
                if (file == null) {
                    file = moleculeDirectory;
                }
                if (file != null) {
                    loadsave.callback("setFile", file);
                }
            }
        }
    }

    public final void showMultiMoleculeSaveDialog(Molecule[] mols) {
        // Loaded once; the directory is given only on first load, while the molecules are set on
        // every call.
        if (multiMoleculeSave == null) {
            multiMoleculeSave =
                    (CallbackIface)MarvinModule.load("common.swing.MultiMoleculeSave", this);
            if (multiMoleculeSave != null) {
                multiMoleculeSave.callback("setMolPanel", this);
                File dir = moleculeDirectory;
                if (dir != null) {
                    multiMoleculeSave.callback("setFile", dir);
                }
            }
        }
        multiMoleculeSave.callback("setMols", mols);
    }

    public Image[] createBackgroundImages(
            Dimension size, int background, int nImages) {
        String javaVersion = System.getProperty("java.version");

        // The pixel array is filled with the background color and wrapped in a MemoryImageSource.
        int pixels[] = new int[size.width * size.height];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = background;
        }
        for (int i = size.width; i < pixels.length; i += size.width) {
            System.arraycopy(pixels, 0, pixels, i, size.width);
        }
        MemoryImageSource mis = new MemoryImageSource(
                size.width, size.height, pixels, 0, size.width);
        Image[] images = new Image[nImages];

        CallbackIface createImage = null;
        Object[] createImageArgs = {size, new Integer(background)};
        boolean isJava11 = javaVersion.startsWith("1.1");
        // On non-1.1 Java versions images come from the CreateImage module; when it is not loaded,
        // the component's own createImage is used, which returns null while the component is not
        // displayable.
        if (!isJava11) {
            createImage =
                    (CallbackIface)MarvinModule.load("CreateImage", null);
        }

        for (int i = 0; i < images.length; ++i) {
            if (createImage != null) {
                images[i] = (Image)createImage.callback(
                        null, createImageArgs);
            } else {
                images[i] = createImage(size.width, size.height);
            }
            // Each created image is painted with the solid pixel image; null images stay null in
            // the result.
            if (images[i] != null) {
                Image pixImage = createImage(mis);
                images[i].getGraphics().drawImage(pixImage, 0, 0, null);
                pixImage.flush();
            }
        }
        return images;
    }

    public final Object[] createInitialImages(Dimension outSize, String format,
            Object[] initImages, double initMag, int initBg) {
        MarvinModule exportopts;
        if (format.equals("png")) {
            // Each format family loads its option dialog once and reuses it; unknown formats share
            // the general image options dialog.
            if ((exportopts = pngExportOptsDialog) == null) {
                exportopts =
                        (MarvinModule)MarvinModule.load(
                        "common.swing.PngExportOptsDialog", this);
                pngExportOptsDialog = exportopts;
            }
        } else if (format.equals("jpeg")) {
            if ((exportopts = jpegExportOptsDialog) == null) {
                exportopts = (MarvinModule)MarvinModule.load(
                        "common.swing.JpegExportOptsDialog", this);
                jpegExportOptsDialog = exportopts;
            }
        } else if (format.equals("svg")) {
            if ((exportopts = svgExportOptsDialog) == null) {
                try {
                    exportopts = (MarvinModule)MarvinModule.load(
                            "common.swing.SvgExportOptsDialog", this);
                } catch (NoClassDefFoundError e) {
                }
                // Without the SVG dialog class, the error dialog is shown from a timer and null is
                // returned.
                if (exportopts == null) {
                    startTimer("missingBatikError");
                    return null;
                }
                svgExportOptsDialog = exportopts;
            }
        } else if (format.equals("emf") || format.equals("pdf")) {
            if ((exportopts = vectGraphicsExportOptsDialog) == null) {
                exportopts = (MarvinModule)MarvinModule.load(
                        "common.swing.VectGraphicsExportOptsDialog", this);
                Object expp = null;
                try {
                    // The export module name is the format with an upper-case first letter plus
                    // "Export", so "emf" gives "EmfExport" and "pdf" gives "PdfExport"; this check
                    // runs when the shared vector graphics dialog is first loaded.
                    String exportModuleName =
                            format.substring(0, 1).toUpperCase()
                            + format.substring(1).toLowerCase()
                            + "Export";
                    expp = MarvinModule.load(exportModuleName, this);
                } catch (NoClassDefFoundError e) {
                }
                if (expp == null) {
                    startTimer("missingFreehepError_" + format.toUpperCase());
                    return null;
                }
                vectGraphicsExportOptsDialog = exportopts;
            }
        } else {
            if ((exportopts = exportImageOptionsDialog) == null) {
                exportopts = (MarvinModule)MarvinModule.load(
                        "common.swing.ImageExportOptsDialog", this);
                exportImageOptionsDialog = exportopts;
            }
        }

        Object[] exportopts_args = {outSize, new Double(initMag),
            getMolbg(), this, format, new Integer(initBg),};
        // The dialog is run with size, magnification, background color, this panel, format and
        // initial background index, and its result is returned.
        Object[] exportModule =
                (Object[])exportopts.modfunc(exportopts_args);

        // initImages needs at least four slots: magnification, export module, background and image
        // size read back from the dialog.
        initImages[0] = exportopts.modfunc("getMag");
        initImages[1] = exportopts.modfunc("createExportModule");
        initImages[2] = exportopts.modfunc("getBackground");
        initImages[3] = exportopts.modfunc("getImageSize");

        return exportModule;
    }

    public final void showSaveImageDialog(Molecule mol, Object[] images,
            String format, String task, Object exportModule, double mag,
            Color outBackground, Dimension imageSize) {
        MarvinModule savedlg;
        Hashtable table = new Hashtable();
        table.put("molPanel", this);
        table.put("format", format);
        table.put("task", task);
        if (exportModule != null) {
            table.put("exportModule", exportModule);
        }
        // Images mean a 2D export; without images the molecule is exported through the POV module.
        if (images != null) {
            savedlg = (MarvinModule)MarvinModule.load(
                    "common.swing.Export2dImage", this);
            table.put("images", images);
        } else {
            savedlg = (MarvinModule)MarvinModule.load(
                    "common.swing.ExportPovImage", this);
            table.put("molecule", mol);
        }
        if (savedlg != null) {
            savedlg.modfunc(table);
        }


    }

    public static boolean isButton1(InputEvent evt) {
        // True when neither the second nor the third mouse button modifier is set.
        return (evt.getModifiers() & (InputEvent.BUTTON2_MASK
                | InputEvent.BUTTON3_MASK)) == 0;
    }

    public static int getNavMode(Object modeObj) {
        // Unknown modes map to index 0, never to -1.
        for (int i = 0; i < MM_MODES.length; i++) {
            if (MM_MODES[i].equals(modeObj)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void molLoaded(Molecule[] result, long ldtime) {
        // Null results are ignored; null entries inside the array are skipped.
        if (result == null) {
            return;
        }
        try {
            beginHourglass();
            int aromatize = getAutoAromatize();
            int hydrogenize = getAutoHydrogenize();
            for (int i = 0; i < result.length; ++i) {
                Molecule mol = result[i];
                if (mol == null) {
                    continue;
                }
                // Aromatization and hydrogen changes follow the sign of the auto settings, and
                // molecules without coordinates (dimension 0) are always cleaned, others only when
                // autoClean is on.
                mol.setGUIContracted(true);
                if (aromatize != 0) {
                    mol.aromatize(aromatize > 0);
                }
                if (hydrogenize != 0) {
                    mol.hydrogenize(hydrogenize > 0);
                }
                if (mol.getDim() == 0 || getAutoClean()) {
                    mol.clean(cleanDim, getCleanOpts(cleanDim));
                }
                // Fills the set color palette of the molecule's document from the painter where it
                // is unset.
                painterCommon.fillUnsetSetPaletteInDoc(mol);
            }
        } catch (SecurityException e) {
            firewallError(e, null);
        } catch (Throwable e) {
            // Any other failure is reported as a cleaning module error naming the current
            // dimension.
            error("Error in module Clean" + cleanDim + "D", e);
        } finally {
            endHourglass();
        }
    }


    /**
     * Processes the applet parameters.
     */
    protected void molInit() throws Throwable {
        if (applet != null) {
            if (isMyTemplatesEnabled()) {
                setLoadingEnabled(true);
            }
        }

        /*** process applet parameters ***/

        String param;
        // Parameters are read in a fixed order: cleanDim before "cleanOpts" so the options go to
        // the right dimension, and the specific sketch/view parameters before the general ones
        // that overwrite them.
        if ((param = getParameter("devel")) != null) {
            experimentalEnabled = isTrue(param);
        }
        // Colors are accepted only in "#rrggbb" form, decoded by Color.decode; other values are
        // ignored.
        if ((param = getParameter("background|bgcolor")) != null
                && param.length() != 0
                && param.charAt(0) == '#') {
            setBackground(Color.decode(param));
        }
        if ((param = getParameter("cleanDim")) != null) {
            setCleanDim(Integer.parseInt(param));
        }
        if ((param = getParameter("cleanOpts")) != null) {
            if (cleanDim == 3) {
                // The short 3D option names "O0" and "OD" are converted to "S{fast}" and "S{fine}"
                // before storing.
                if (param.equals("O0")) param = "S{fast}";
                else if (param.equals("OD")) param = "S{fine}";
                setClean3dOpts(param);
            } else {
                setClean2dOpts(param);
            }
        }
        if ((param = getParameter("clean2dOpts")) != null) {
            setClean2dOpts(param);
        }
        if ((param = getParameter("clean3dOpts")) != null) {
            if (param.equals("O0")) param = "S{fast}";
            else if (param.equals("OD")) param = "S{fine}";
            setClean3dOpts(param);
        }

        /* set molbg based on background */
        Color color = getBackground();
        // The default molbg color is the panel's background, or the applet's when the panel has
        // none.
        if (color == null && applet != null) {
            color = applet.getBackground();
        }
        if ((param = getParameter("sketchMolbg2d|sketchMolbg")) != null &&
                param.length() != 0 && param.charAt(0) == '#') {
            setSketchMolbg2d(Color.decode(param));
        } else {
            setSketchMolbg2d(color);
        }
        if ((param = getParameter("sketchMolbg3d")) != null &&
                param.length() != 0 && param.charAt(0) == '#') {
            setSketchMolbg3d(Color.decode(param));
        } else {
            setSketchMolbg3d(color);
        }
        if ((param = getParameter("viewMolbg2d")) != null &&
                param.length() != 0 && param.charAt(0) == '#') {
            // The 2D view background falls back to that color only when the clean dimension is not
            // 3; the 3D view background defaults to black.
            setViewMolbg2d(Color.decode(param));
        } else if (cleanDim != 3) {
            setViewMolbg2d(color);
        }
        if ((param = getParameter("viewMolbg3d")) != null &&
                param.length() != 0 && param.charAt(0) == '#') {
            setViewMolbg3d(Color.decode(param));
        } else {
            setViewMolbg3d(Color.black);
        }
        // A "molbg" parameter overrides all four stored backgrounds and the current one; otherwise
        // the subclass default becomes current.
        if ((param = getParameter("molbg")) != null &&
                param.length() != 0 && param.charAt(0) == '#') {
            Color c = Color.decode(param);
            setSketchMolbg2d(c);
            setSketchMolbg3d(c);
            setViewMolbg2d(c);
            setViewMolbg3d(c);
            setMolbg(c);
        } else {
            setMolbg(getDefaultMolbg());
        }

        if ((param = getParameter("atomFont")) != null) {
            setAtomFont(new Font(param, Font.PLAIN, 12));
        }

        if ((param = getParameter("atomsize")) != null) {
            setAtomsize(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("bondSpacing|bondWidth")) != null) {
            setBondSpacing(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("wireThickness")) != null) {
            setWireThickness(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("stickThickness")) != null) {
            setStickThickness(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("ballRadius")) != null) {
            setBallRadius(Double.valueOf(param).doubleValue());
        }
        if ((param = getParameter("sketchArrowHeadLength")) != null) {
            userSettings.setSketchArrowHeadLength(Double.valueOf(param).
                    doubleValue());
        }
        if ((param = getParameter("sketchArrowHeadWidth")) != null) {
            userSettings.setSketchArrowHeadWidth(Double.valueOf(param).
                    doubleValue());
        }
        if ((param = getParameter("sketchArrowTailLength")) != null) {
            userSettings.setSketchArrowTailLength(Double.valueOf(param).
                    doubleValue());
        }
        if ((param = getParameter("sketchArrowTailWidth")) != null) {
            userSettings.setSketchArrowTailWidth(Double.valueOf(param).
                    doubleValue());
        }

        if ((param = getParameter("molFormat")) != null) {
            molFormat = param;
        }

        // Sets start all invisible (-1 has every bit set), and each listed number clears its bit:
        // "0,3" leaves only sets 0 and 3 visible.
        if ((param = getParameter("showSets")) != null) {
            MStringTokenizer tokens = new MStringTokenizer(param, ',');
            long invisibleSets = -1;
            while ((param = tokens.trimNextToken()) != null) {
                invisibleSets &= ~(1L << Integer.parseInt(param));
            }
            painterCommon.invisibleSets = invisibleSets;
        }
        if ((param = getParameter("preload")) != null) {
            MStringTokenizer tokens = new MStringTokenizer(param, ',');
            while ((param = tokens.nextToken()) != null) {
                try {
                    // Modules listed in "preload" are loaded now; failures are printed and do not
                    // stop initialization.
                    if (MarvinModule.load(param, this) == null) {
                        System.err.println("Cannot preload module: "+param);
                    }
                }
                catch (SecurityException e) {
                    firewallError(e, null);
                }
            }
        }
        if ((param = getParameter("cacheMols")) != null) {
            cacheMols = isTrue(param);
        }
        if ((param = getParameter("imageSaveURL")) != null) {
            if (applet != null) {
                // In applet mode image URLs are relative to the document base; standalone they
                // must be absolute, and a malformed URL ends init with an error.
                this.imageSaveURL =
                    new URL(applet.getDocumentBase(), param);
            } else {
                this.imageSaveURL = new URL(param);
            }
        }
        if ((param = getParameter("imageShowURL")) != null) {
            if (applet != null) {
                this.imageShowURL =
                    new URL(applet.getDocumentBase(), param);
            } else {
                this.imageShowURL = new URL(param);
            }
        }

        if ((param = getParameter("sketchColorScheme")) != null) {
            setSketchColorScheme(param);
        }
        if ((param = getParameter("viewColorScheme")) != null) {
            setViewColorScheme(param);
        }
        // colorScheme, rendering, anyBond, implicitH and explicitH always end in a setter call,
        // using the subclass or class default when the parameter is missing.
        if ((param = getParameter("colorScheme")) != null) {
            setColorScheme(param);
        } else {
            setColorScheme(getDefaultColorScheme());
        }
        if ((param = getParameter("setColoringEnabled")) != null) {
            setSetColoringEnabled(isTrue(param));
        }
        if ((param = getParameter("sketchRendering2d|sketchRendering")) != null) {
            setSketchRendering2d(param);
        }
        if ((param = getParameter("sketchRendering3d")) != null) {
            setSketchRendering3d(param);
        }
        if ((param = getParameter("viewRendering2d")) != null) {
            setViewRendering2d(param);
        }
        if ((param = getParameter("viewRendering3d")) != null) {
            setViewRendering3d(param);
        }
        if ((param = getParameter("rendering")) != null) {
            // A general "rendering" value is copied to all four sketch and view defaults and
            // becomes the current rendering.
            setSketchRendering2d(param);
            setSketchRendering3d(param);
            setViewRendering2d(param);
            setViewRendering3d(param);
            setRendering(param);
        } else {
            setRendering(getDefaultRendering());
        }
        if ((param = getParameter("dispQuality")) != null) {
            setDispQuality(Integer.parseInt(param));
        }

        if ((param = getParameter("bondDraggedAlong")) != null) {
            setBondDraggedAlong(isTrue(param));
        }
        if ((param = getParameter("simpView")) != null) {
            // "simpView" 0 means bonds are dragged along; any other number turns it off.
            setBondDraggedAlong(Integer.parseInt(param) == 0);
        }
        if ((param = getParameter("downWedge")) != null) {
            setDownWedge(param);
        }

        if ((param = getParameter("valenceErrorVisible")) != null) {
            setValenceErrorVisible(isTrue(param));
        }
        if ((param = getParameter("reactionErrorVisible")) != null) {
            setReactionErrorVisible(isTrue(param));
        }
        if ((param = getParameter("atomNumbersVisible")) != null) {
            setAtomNumbersVisible(isTrue(param));
        }
        // Atom mapping, R-groups and atom symbols default to visible when their parameters are
        // absent.
        if ((param = getParameter("atomMappingVisible")) != null) {
            setAtomMappingVisible(isTrue(param));
        } else {
            setAtomMappingVisible(true);
        }
        if ((param = getParameter("lonePairsVisible")) != null) {
            setLonePairsVisible(isTrue(param));
        }
        if ((param = getParameter("grinv")) != null) {
            setGrinvVisible(new Boolean(param));
        }
        if ((param = getParameter("skin")) != null) {
            if (Environment.isSkinEnabled()) {
                setSkin(param);
            }
        }
        if ((param = getParameter("autoscale")) != null) {
            setAutoScale(isTrue(param));
        }

        if ((param = getParameter("sketchAnyBond")) != null) {
            setSketchAnyBond(param);
        }
        if ((param = getParameter("viewAnyBond")) != null) {
            setViewAnyBond(param);
        }
        if ((param = getParameter("anyBond")) != null) {
            setAnyBond(param);
        } else {
            setAnyBond(getDefaultAnyBond());
        }

        if ((param = getParameter("importConv")) != null) {
            // Tokens are split on commas, spaces and tabs; '+' and '-' set the sign for following
            // letters, 'a' aromatization, 'H' hydrogens and 'c' turns on cleaning. "+a-H c" gives
            // aromatize +1, hydrogenize -1 and autoClean on.
            StringTokenizer stok = new StringTokenizer(param, ", \t");
            while (stok.hasMoreTokens()) {
                String s = stok.nextToken();
                int onoff = 1;
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c == '+' || c == '-') {
                        onoff = (c == '+') ? 1 : -1;
                    } else if (c == 'a') {
                        setAutoAromatize(onoff);
                    } else if (c == 'H') {
                        setAutoHydrogenize(onoff);
                    } else if (c == 'c') {
                        setAutoClean(true);
                    }
                }
            }
        }
        if ((param = getParameter("sketchImplicitH")) != null) {
            setSketchImplicitH(param);
        }
        if ((param = getParameter("viewImplicitH")) != null) {
            setViewImplicitH(param);
        }
        if ((param = getParameter("implicitH")) != null) {
            setImplicitH(param);
        } else {
            setImplicitH(getDefaultImplicitH());
        }
        if ((param = getParameter("viewExplicitH")) != null) {
            setViewExplicitH(isTrue(param));
        }
        if ((param = getParameter("explicitH")) != null) {
            setExplicitH(isTrue(param));
        } else {
            setExplicitH(getDefaultExplicitH());
        }

        if ((param = getParameter("viewNavmode2d")) != null) {
            setViewNavmode2d(param);
        }
        if ((param = getParameter("viewNavmode3d")) != null) {
            setViewNavmode3d(param);
        }
        if ((param = getParameter("navmode")) != null) {
            setNavmode(param);
        }

        if ((param = getParameter("chiralitySupport")) != null) {
            // The option index found, counting from the end, becomes the chirality support value
            // in bits 14–15.
            for (int i = RS_OPTIONS.length-1; i >= 0; i--) {
                if (RS_OPTIONS[i].equals(param)) {
                    setChiralitySupport(i);
                    break;
                }
            }
        }

        if ((param = getParameter("absLabel")) != null) {
            setAbsLabelVisibility(isTrue(param));
        }
        if ((param = getParameter("ezVisible")) != null) {
            setEzVisible(isTrue(param));
        }
        if ((param = getParameter("bondLengthVisible")) != null) {
            setBondLengthVisible(isTrue(param));
        }

        if ((param = getParameter("rgroupsVisible")) != null) {
            setRgroupsVisible(isTrue(param));
        } else {
            setRgroupsVisible(true);
        }

        if ((param = getParameter("label|atomSymbolsVisible")) != null) {
            setAtomSymbolsVisible(isTrue(param));
        } else {
            setAtomSymbolsVisible(true);
        }

        // Atom set colors are read for sets 0–63 from "setColorN" or "atomSetColorN", and bond set
        // colors from "bondSetColorN", directly into the painter without repainting.
        for (int i = 0; i <= 63; i++) {
            param = getParameter("setColor"+i+"|atomSetColor"+i);
            if (param != null && param.length() != 0 && param.charAt(0) == '#'){
                painterCommon.setAtomSetColor(i, Color.decode(param));
            }
        }
        for (int i = 0; i <= 63; i++) {
            param = getParameter("bondSetColor"+i);
            if (param != null && param.length() != 0 && param.charAt(0) == '#'){
                painterCommon.setBondSetColor(i, Color.decode(param));
            }
        }

        animFPS = 10.0;
        if ((param = getParameter("animFPS")) != null) {
            animFPS = Double.valueOf(param);
        }

        animDelay = 0.0;
        if ((param = getParameter("animDelay")) != null) {
            animDelay = Double.valueOf(param).doubleValue();
        }

        if ((param = getParameter("copyOpts")) != null) {
            userSettings.setCopyOpts(param);
        }

        if ((param = getParameter("defaultSaveFormat")) != null) {
            userSettings.setDefaultSaveFormat(param);
        }
    };


    protected void molStart() {
    }

    
    protected void checkWrite() {
        try {
            SecurityManager sm = System.getSecurityManager();
            // Without a security manager writing is allowed; otherwise writing a probe file in the
            // user's home folder is checked, and the result enables or disables the save-image
            // actions.
            if (sm != null) {
                String home = System.getProperty("user.home");
                sm.checkWrite(new File(home, "test.mol").getPath());
            }
            checkWriteEnableActions(true);
        }
        catch (SecurityException ex) {
            checkWriteEnableActions(false);
        }
    }

    protected void checkRead() {
        try {
            SecurityManager sm = System.getSecurityManager();
            // Same probe for reading; this class ignores the result, and subclasses may act on it.
            if (sm != null) {
                String home = System.getProperty("user.home");
                sm.checkRead(new File(home, "test.mol").getPath());
            }
            checkReadEnableActions(true);
        }
        catch (SecurityException ex) {
            checkReadEnableActions(false);
        }
    }

    /**
     * @param enable the all reading operations enabled/disabled.
     */
    protected void checkReadEnableActions(boolean enable) {
    }

    /**
     * @param enable the all writing operations enabled/disabled.
     */
    protected void checkWriteEnableActions(boolean enable) {
        for (int i = 0; i < saveimgActions.length; ++i) {
            // An image format is enabled only when its library support exists and writing is
            // allowed.
            saveimgActions[i].setEnabled(saveimgFormatExists[i] && enable);
        }
    }

    protected boolean regenBonds(int method) {
        try {
            // The dialog gets this panel, the method number and the current settings, and its
            // choices are read back after show returns; a missing module returns false.
            CallbackIface dialog =
                (CallbackIface)MarvinModule.load("common.swing.RegenBonds", this);
            if (dialog == null) {
                return false;
            }

            Object[] a = new Object[5];
            a[0] = this;
            a[1] = new Integer(method);
            a[2] = new Double(bondFudge);
            a[3] = new Boolean(guessBonds);
            a[4] = maxBonds;
            dialog.callback("show", a);

            bondFudge = ((Double)dialog.callback("getBondFudge", null)).
                doubleValue();
            guessBonds = ((Boolean)dialog.callback("getGuessBonds", null)).
                booleanValue();
            maxBonds = (int[])dialog.callback("getMaxBonds", null);
                
            return true;
        }
        catch (SecurityException ex) {
            firewallError(ex, null);
            return false;
        }

    }

    protected void aromatize(Molecule[] mols, String what) {
        // The panel lock is held for the whole loop and each molecule's own lock during its
        // change; "dearomatize" and commands starting with "aromatize" are handled, others do
        // nothing.
        synchronized(getMolPanelLock()) {
            if (mols == null) {
                return;
            }
            for (int i = 0; i < mols.length; ++i) {
                Molecule m = mols[i];
                synchronized(m.getLock()) {
                    if (what.equals("dearomatize")) {
                        m.dearomatize();
                    } else  if (what.startsWith("aromatize")) {
                        m.aromatize(userSettings.getAromatizeMethod());
                    }
                }
            }
        }
    }

    protected void dearomatize(Molecule[] mols) {
        synchronized (getMolPanelLock()) {
            if (mols == null) {
                return;
            }
            for (int i = 0; i < mols.length; ++i) {
                Molecule m = mols[i];
                synchronized(m.getLock()) {
                    // Dearomatizes through aromatize(false).
                    m.aromatize(false);
                }
            }
        }
    }

    /**
     * Sets all the background and foreground colors of the
     * comps and their sub comps to the given colors.
     */
    public static void setColors(Container comp, Color bg, Color fg) {
        // Colors every nested component, descending into containers.
        comp.setBackground(bg);
        comp.setForeground(fg);
        for (int i = 0; i < comp.getComponentCount(); i++) {
            Component c = comp.getComponent(i);
            c.setBackground(bg);
            c.setForeground(fg);
            if (c instanceof Container) {
                setColors((Container)c, bg, fg);
            }
        }
    }


    protected static void addOrRmActionListener(JMenu menu,
            ActionListener list, boolean remove) {
        // Action-bound menu items get their commands through their actions, so only plain items
        // are changed, submenus recursively.
        Component[] comps = menu.getMenuComponents();
        for (int i = 0; i < comps.length; ++i) {
            if (comps[i] instanceof JMenuItem) {
                JMenuItem jmi = (JMenuItem)comps[i];
                if (jmi instanceof JMenu) {
                    addOrRmActionListener((JMenu)jmi, list, remove);
                } else if (
                        !(jmi instanceof ActionMenuItem) &&
                        !(jmi instanceof ActionCheckBoxMenuItem) &&
                        !(jmi instanceof ActionRadioButtonMenuItem)) {
                    if (remove) {
                        jmi.removeActionListener(list);
                    } else {
                        jmi.addActionListener(list);
                    }
                }
            }
        }
    }


    /**
     * Stores the property value, or removes the property if the value is null.
     */
    protected final void changeProperty(String name, String value) {
        // Keys are lower-cased to match getParameter, so values set through setters are found by
        // later lookups; a null value removes the key.
        Properties p = properties;
        if (p != null) {
            if (value != null) {
                p.put(name.toLowerCase(), value);
            } else {
                p.remove(name.toLowerCase());
            }
        }
    }


    public Cursor getCurrentCursor() {
        // navigation mode bits of the display options select the cursor
        return (waitcount > 0) 
            ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
            : navmodeCursors[(getDispopts()&0x38) >> 3];
    }

    protected void initCursor() {
        initCursor(this);
    }

    /**
     * Initializes cursor values.
     * Hmm... is it necessary to specify exactly which component to use to
     * determine the cold/hot spot of cursors?
     */
    protected final void initCursor(Component container) {
        // Find top level container (window)
        while ((container != null) && !(container instanceof Window)) container = container.getParent();

        // Marvin cursor setup
        if (container != null) {
            // The cursor is computed now, but applied on the event thread through run(), queued as
            // a "MRV-setCursor" entry.
            cursor = getCurrentCursor();

            runArgs.addElement(new Object[] { "MRV-setCursor", container });
            try {		
                // A separate thread is used so run() can call invokeAndWait, which may not be
                // called from the event thread itself.
                new Thread(this, "MRV-setCursor").start();
            }
            catch (SecurityException e) {
                System.err.print("security -> cannot start cursor setting thread -> DEADLOCK danger...");
                System.err.flush();

                Component comp;

                // If threads are refused, the entry just queued is taken back and the cursor is
                // set directly on this thread.
                synchronized (runArgs) {
                    comp = (Component)(((Object [])runArgs.elementAt(0))[1]);
                    runArgs.removeElementAt(0);
                }
                setMarvinCursor(cursor,comp);
                System.err.println(" survived!");
            }
        }
    }
	
    /**
     * Sets the cursor of the MarvinPanel to the given one.<br>
     * Derived classes should implement this to handle special (own) cursors.
     */
    protected abstract void setMarvinCursor(Cursor c);

    private void setMarvinCursor(Cursor c, Component container) {
        // Only default and wait cursors are put on the panel and its window; for mode cursors both
        // get the default, and the subclass hook receives the actual cursor.
        int ctype = (c != null ? c.getType() : Cursor.DEFAULT_CURSOR);
        if ((ctype == Cursor.DEFAULT_CURSOR) || (ctype == Cursor.WAIT_CURSOR)) {
            setCursor(c);
            container.setCursor(c);
        } else {
            Cursor defc = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            setCursor(defc);
            container.setCursor(defc);
        }
        setMarvinCursor(c);
    }

    /**
     * Try to implement this in subclasses!
     */
    protected abstract void clean(int version);

    protected static boolean isTrue(String value) {
        // Case-insensitive; only "true", "on" and "all" count as true, so "ON" is true while "yes"
        // and "1" are false.
        if (value != null) {
            value = value.toLowerCase();
            return value.equals("true") || value.equals("on") || value.equals("all");
        }
        return false;
    }

    private Point getAbsoluteLocation() {
        Component comp = this;
        Point p = null;

        // Each step overwrites p, so the result is the location of the outermost ancestor: a panel
        // at (5,5) in a window at (100,200) yields (100,200).
        while (comp != null){
            p = comp.getLocation();
            comp = comp.getParent();
        }
        return p;
    }
        
    public void beginKeyPress() {
        keyPressWindowLocation = getAbsoluteLocation();
    }

    public void resetKeyPress() {
        keyPressWindowLocation = null;
    }

    public boolean endKeyPress() {
        // True only when beginKeyPress recorded a location and the outermost window has not moved
        // since.
        if (keyPressWindowLocation != null){
            Point p = getAbsoluteLocation();
		
            if (keyPressWindowLocation.equals(p)) {
                return true;
            }
        }
        return false;
    }

    public Image getImage(String fname){
        Image i = null;
        // In applet mode names are relative to the document base; standalone the toolkit reads the
        // name as a file path.
        if (applet != null){
	    try {
                URL u = new URL(applet.getDocumentBase(), fname);
		i = applet.getImage(u);
            } catch (MalformedURLException e){
                i = null;
            }
        }
        else {
            Toolkit t = Toolkit.getDefaultToolkit();
       	    i = t.getImage(fname);
        }
        return i;
    }

    private void disposeFrame(Window w) {
        // Window listeners of this panel's events are unregistered before the window is hidden and
        // disposed.
        if (w instanceof PropertyChangeListener && changeListeners != null) changeListeners.removePropertyChangeListener((PropertyChangeListener)w);
        w.setVisible(false);
        w.dispose();
    }

    private void createVecs() {
        // Creates the change support only once.
        if (changeListeners == null) changeListeners = new PropertyChangeSupport(this);
    }
    
    /** Starts an internal timer that generates an action event with the specified
     * command after a delay.
     *
     * @param command the action command to be carried out after the delay
     * @see MolPanel#actionPerformed
     */
    protected void startTimer(String command) {
        // The command is kept in a single field read by actionPerformed; the timer fires once
        // after 20 ms.
        nextTimerAction = command;
        Timer timer = new Timer(20, this);
        timer.setRepeats(false);
        timer.start();
    }

    private void initActions() {
        // Eight formats in this fixed order; saveimgFormatExists and the two action arrays share
        // these indices.
        StringTokenizer st = new StringTokenizer("jpeg msbmp png ppm pov svg emf pdf");
        final int len = st.countTokens();
        saveimgFormatExists = new boolean[len];
        saveimgActions = new MAction[len];
        postimgActions = new MAction[len];
        for (int i = 0; i < len; i++) {
            String format = st.nextToken();
            String formatUC = format.toUpperCase();
            String cmdName = "saveimg" + formatUC;
            String caption = RESOURCES.getString(cmdName);

            saveimgFormatExists[i] = true;
            saveimgActions[i] = new MAction(cmdName, caption, null);
            postimgActions[i] = new MAction("postimg" + formatUC, caption, null);

            // Unsupported formats are disabled
            if ((format.equals("svg") && !batik_lib_present) ||
                (format.equals("emf") && !EMF_SUPPORTED) ||
                (format.equals("pdf") && !PDF_SUPPORTED)) {
                saveimgFormatExists[i] = false;

                saveimgActions[i].setEnabled(false);
                postimgActions[i].setEnabled(false);
            }        
        }

        navigationActions = new MAction[9];

        // arrow keys, page up/down, home, end, enter
        navigationActions[0] = createAction("vkDown", "vkDown", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        navigationActions[1] = createAction("vkEnd", "vkEnd", KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
        navigationActions[2] = createAction("vkEnter", "vkEnter", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
        navigationActions[3] = createAction("vkHome", "vkHome", KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
        navigationActions[4] = createAction("vkLeft", "vkLeft", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
        navigationActions[5] = createAction("vkPageDown", "vkPageDown", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
        navigationActions[6] = createAction("vkPageUp", "vkPageUp", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
        navigationActions[7] = createAction("vkRight", "vkRight", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
        navigationActions[8] = createAction("vkUp", "vkUp", KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
                
        // Copy is bound to both the command key with C and the menu shortcut with Insert, paste to
        // command with V and Shift with Insert; the first key stroke is the one shown in menus.
        copyAction = createAction("copy", GRESOURCES.getString("copy"),
                new KeyStroke[] { SwingUtil.getCommandKeyStroke(KeyEvent.VK_C), 
                                  KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) });
        copySMILESAction = createAction("copySMILES", GRESOURCES.getString("copySMILES"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_L));
        pasteAction = createAction("paste", GRESOURCES.getString("paste"),
                new KeyStroke[] { SwingUtil.getCommandKeyStroke(KeyEvent.VK_V),
                                  KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, KeyEvent.SHIFT_MASK) });
                
        editSourceAction = new MAction("source", GRESOURCES.getString("source")); 
        editPreferencesAction = new MAction("preferences", GRESOURCES.getString("preferences"));

        helpContentsAction = new MAction("help", GRESOURCES.getString("helpContents"));
        helpQuickAction = new MAction("quickHelp", GRESOURCES.getString("helpQuick"));

        aboutJVMAction = new MAction("aboutJVM", GRESOURCES.getString("aboutJVM"));
        aboutMarvinAction = new MAction("aboutMarvin", GRESOURCES.getString("aboutMarvin"));

        choosebgAction = new MAction("choosebg", RESOURCES.getString("colorsBackgroundLabel"));
        choosebgAction.putValue(MAction.SMALL_ICON, new ImageIcon(getClass().getResource("/beldetia/marvin/common/images/palette_16x16.png")));
                
        whitebgAction = new MAction("whitebg", RESOURCES.getString("colorsWhiteLabel"));
        whitebgAction.putValue(MAction.SMALL_ICON, new ImageIcon(getClass().getResource("/beldetia/marvin/common/images/white-molbg_16x16.png")));
        blackbgAction = new MAction("blackbg", RESOURCES.getString("colorsBlackLabel"));
        blackbgAction.putValue(MAction.SMALL_ICON, new ImageIcon(getClass().getResource("/beldetia/marvin/common/images/black-molbg_16x16.png")));

        aromatizeAction = new MAction("aromatize", GRESOURCES.getString("bondsAromatize"));
        dearomatizeAction = new MAction("dearomatize", GRESOURCES.getString("bondsDearomatize"));
	regenBondsAction = new MAction("regenBonds", GRESOURCES.getString("bondsRegen"));

        hAtomsAddAction = new MAction("hydrogenize", RESOURCES.getString("hAtomsLabel"));
        hAtomsRemoveAction = new MAction("dehydrogenize", RESOURCES.getString("hAtomsLabel"));

        contractSgroupAction = new MAction("contractSgroup", GRESOURCES.getString("sgroupContract"));
        expandSgroupAction = new MAction("expandSgroup", GRESOURCES.getString("sgroupExpand"));

        clean2dAction = createAction("clean2d", RESOURCES.getString("clean2dLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_2));
        clean2dWedgeBondsAction = createAction("clean2dWedgeBonds", RESOURCES.getString("clean2dWedgeBondsLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_B));

        clean3dAction = createAction("clean3d", RESOURCES.getString("clean3dLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_3));
        clean3dSelectConformerAction = createAction("clean3dSelConf", RESOURCES.getString("clean3dSelConfLabel"), SwingUtil.getCommandKeyStroke(KeyEvent.VK_F));
        resetView = new MAction("resetView", RESOURCES.getString("resetView"));
        // Note: the paint options should be set before creating actions
        int dispopts = getDispopts();
        String verStr = System.getProperty("java.version");

        implicitHActions = new ToggleButtonActionGroup("implicitH", IMPLICITH_LEVELS, IMPLICITH_LABELS);
        // Each group starts from the current dispopts, read from painterCommon, which is ready
        // because field initializers run before the constructor body.
        implicitHActions.setSelectedIndex(dispopts & 3);
        
        initNavmodeActions(dispopts);
        colorSchemeActions = new ToggleButtonActionGroup("colorScheme", COLOR_SCHEMES, COLOR_SCHEME_LABELS);
        colorSchemeActions.setSelectedIndex((dispopts & 0xc0) >> 6);
        renderingActions = new ToggleButtonActionGroup("rendering", RENDERING_STYLES, RENDERING_LABELS);
        renderingActions.setSelectedIndex((dispopts & 0xe0000) >> 17);                    
        Object[] dqLevels = { new Integer(0),
                              new Integer(1) };
        dispQualityActions = new ToggleButtonActionGroup("dispQuality", dqLevels, QUALITY_LABELS);
        dispQualityActions.setSelectedIndex((dispopts & 0x800000) >> 23);
        dispQualityActions.setEnabled(!verStr.startsWith("1.1"));
	    chiralitySupportActions = new ToggleButtonActionGroup("chiralitySupport", RS_OPTIONS, CHIRALITYSUPPORT_LABELS);
        chiralitySupportActions.setSelectedIndex((dispopts & 0xc000) >> 14);

        // The group order must match the mask and shift pairs in setDispoptsMenuItems.
        rbPropActions = new ToggleButtonActionGroup[6];
        rbPropActions[0] = implicitHActions;
        rbPropActions[1] = navmodeActions;
        rbPropActions[2] = colorSchemeActions;
        rbPropActions[3] = renderingActions;
        rbPropActions[4] = dispQualityActions;
	    rbPropActions[5] = chiralitySupportActions;
        for(int i = 0; i < rbPropActions.length; i++) {
            // Menu changes in these groups arrive in propertyChange, not in actionPerformed.
            rbPropActions[i].addPropertyChangeListener(this);
        }

        setColoringEnabledAction = new ToggleButtonAction("setColoringEnabled", RESOURCES.getString("setColoringLabel"));
        explicitHAction = new ToggleButtonAction("explicitH", RESOURCES.getString("explicitHLabel"));
        atomSymbolsVisibleAction = new ToggleButtonAction("atomSymbolsVisible", RESOURCES.getString("atomSymbolsVisibleLabel"));
        grinvAction = new ToggleButtonAction("grinv", RESOURCES.getString("grinvLabel"));
        atomNumbersVisibleAction = new ToggleButtonAction("atomNumbersVisible", RESOURCES.getString("atomNumbersVisibleLabel"));
        atomMappingVisibleAction = new ToggleButtonAction("atomMappingVisible", RESOURCES.getString("atomMappingVisibleLabel"));
        lonePairsVisibleAction = new ToggleButtonAction("lonePairsVisible", RESOURCES.getString("lonePairsVisibleLabel"));
        blensAction = new ToggleButtonAction("blens", RESOURCES.getString("blensLabel"));
        rgroupsAction = new ToggleButtonAction("rgroupsVisible", RESOURCES.getString("rgroupsLabel"));
        ezVisibleAction = new ToggleButtonAction("ezVisible", RESOURCES.getString("ezVisibleLabel"));
        absLabelAction = new ToggleButtonAction("absLabel", RESOURCES.getString("absLabel"));

        flagPropActions = new ToggleButtonAction[11];
        flagPropActions[0] = setColoringEnabledAction;
        flagPropActions[1] = explicitHAction;
        flagPropActions[2] = atomSymbolsVisibleAction;
        flagPropActions[3] = grinvAction;
        flagPropActions[4] = atomNumbersVisibleAction;
        flagPropActions[5] = atomMappingVisibleAction;
        flagPropActions[6] = lonePairsVisibleAction;
        flagPropActions[7] = blensAction;
        flagPropActions[8] = rgroupsAction;
        flagPropActions[9] = ezVisibleAction;
        flagPropActions[10] = absLabelAction;
        for(int i = 0; i < flagPropActions.length; i++) {
            flagPropActions[i].addPropertyChangeListener(this);
        }
        clean2dOptActions = new ToggleButtonActionGroup("clean2d", CLEAN2D_OPTS, CLEAN2D_LABELS);
        clean3dOptActions = new ToggleButtonActionGroup("clean3d", CLEAN3D_OPTS, CLEAN3D_LABELS);
        aromatizeLevelActions = new ToggleButtonActionGroup("aromatize", AROMATIZE_OPTS, AROMATIZE_LABELS);

        // Option groups are set from stored settings before this panel listens to them, so the
        // initial selection does not feed back into propertyChange.
        setClean2dOpts(userSettings.getClean2dOpts());
        setClean3dOpts(userSettings.getClean3dOpts());
        setAromatizeMethod(userSettings.getAromatizeMethod());
        
        clean2dOptActions.addPropertyChangeListener(this);
        clean3dOptActions.addPropertyChangeListener(this);
        aromatizeLevelActions.addPropertyChangeListener(this);

        animDragToSpinAction = new ToggleButtonAction("dragToSpin", RESOURCES.getString("animDragToSpinLabel"));
        animDragToSpinAction.setSelected(true);

        openMSpaceAction = createAction("openMSpace", RESOURCES.getString("openMSpaceLabel"), 
            KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));

        // The plugin manager is tried only when a configuration or "toolfiles" parameter exists;
        // plugin actions exist only when it initialized.
        if(pluginManager == null && pluginsAvailable()) { 
            initPluginManager();
        }
        if(pluginManager != null) {
            initPluginActions();
        }
    }

    protected final MAction createAction(String cmd, String caption,
    					 KeyStroke accelerator) {
	MAction action = new MAction(cmd, caption, accelerator);
	// A single accelerator is wrapped in an array; null means the action gets no key bindings.
	initAccelerators(action, (accelerator != null)
                              ? new KeyStroke[] { accelerator } : null);
	return action;
    }

    protected final MAction createAction(String cmd, String caption,
    					 KeyStroke[] accelerators) {
	// The first key stroke is the one the menu shows; the array must not be empty.
	MAction action = new MAction(cmd, caption, accelerators[0]);
	initAccelerators(action, accelerators);
	return action;
    }
    
    protected final void initAccelerators(Action action, KeyStroke[] accelerators) {
	// Every key stroke maps to the action command in the focused and ancestor-of-focused input
	// maps, and the command maps to the action, so keys work whether this panel or a child has
	// focus.
	Object key = action.getValue(Action.ACTION_COMMAND_KEY);

	if (accelerators != null) {
	    for (int i = 0; i < accelerators.length; i++) {
		KeyStroke keyStroke = accelerators[i];
		getInputMap(JComponent.WHEN_FOCUSED)
			.put(keyStroke, key);
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put(keyStroke, key);
	    }
	}
	getActionMap().put(key, action);
    }

    private boolean pluginsAvailable() {
        return isPluginsConfigExists || getParameter("toolfiles") != null;
    }	
    
    private void initNavmodeActions(int dispopts) {
        // Modes and labels follow navmodeMap order; a level 0 label is replaced by
        // navmodeNoneLabel when given.
        String[] modes = new String[navmodeMap.length];
        String[] labels = new String[navmodeMap.length];
        int selectedIndex = -1;

        for (int i = 0; i < navmodeMap.length; i++) {
            int level = navmodeMap[i];
            modes[i] = MM_MODES[level];
            if (level == 0 && navmodeNoneLabel != null) {
               labels[i] = navmodeNoneLabel;
            }
            else {
                labels[i] = MM_LABELS[level];
            }
            // Selects the menu position whose level matches the current mode, or none (-1) when
            // that level is not offered.
            if (((dispopts & 0x38) >> 3) == level) selectedIndex = i;
        }
        navmodeActions = new ToggleButtonActionGroup("navmode", modes, labels);
        navmodeActions.setSelectedIndex(selectedIndex);
        
        for (int i = 0; i < navmodeMap.length; i++) {
            // Keys by level: 0 is F5, level 1 F6, level 3 F7, level 4 F8 and level 2 Shift+F7;
            // other levels get no accelerator.
            int level = navmodeMap[i] << 3;
            KeyStroke accelerator = null;
            if (level == 0) 		accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
            else if (level == 8) 	accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
            else if (level == 24) 	accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);
            else if (level == 32) 	accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
            else if (level == 16)   accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_F7, KeyEvent.SHIFT_MASK);
            if (accelerator != null) {
                navmodeActions.setAccelerator(i, accelerator);
            }
        }
	// Navigation keys are bound in all three input maps, so they also work anywhere in the focused
	// window.
	navmodeActions.initInputMap(this, JComponent.WHEN_FOCUSED);
	navmodeActions.initInputMap(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	navmodeActions.initInputMap(this, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    private void initTransient() {
        // Recreates the transient loader list and lock; called by the constructor and after
        // deserialization.
        loaders = new Vector();
        molPanelLock = new Object();
    }
    
    private void initPluginManager() {
    	try {
    		Class cpclass = Class.forName("beldetia.marvin.plugin.PluginManager");
    		pluginManager = (CallbackIface)(cpclass.newInstance());
    		// A null answer to "init" or any exception leaves the panel without plugins.
    		if (pluginManager.callback("init", this) == null) pluginManager = null;
    	} catch (Exception pe) {
    		// plugins are not available
    	}
    }
    
    private void initPluginActions() {
    	int cnt = ((Integer)(pluginManager.callback("getCount", null))).intValue();
    	
    	pluginActions = new MAction[cnt];
    	pluginGroups = new String[cnt];
        pluginGroupMnemonics = new char[cnt];

		Integer j;
    	for (int i=0; i<cnt; i++) {
    		j = new Integer(i);
    		String label = (String)(pluginManager.callback("getMenu", j));
    		String key = (String)(pluginManager.callback("getKey", j));
    		String op = (String)(pluginManager.callback("getOptionsKey", j));
    		Character mnemonic = (Character)(pluginManager.callback("getMnemonic", j));
    		if (mnemonic != null) {
    			// A mnemonic becomes a prefix like "'X'" before the label, the same form
    			// getLabelResource strips.
    			label = "'"+mnemonic.toString()+"'" + label;
    		}
    		String group = (String)(pluginManager.callback("getGroup", j));
    		Character gmn = (Character)(pluginManager.callback("getGroupMnemonic", j));
    		
    		pluginActions[i] = new MAction("plugin_"+key, label, null);
    		pluginGroups[i] = group;
    		// Every plugin must report a group mnemonic, since charValue is called on it.
    		pluginGroupMnemonics[i] = gmn.charValue();
    	}
	}
    
    private void readObject(java.io.ObjectInputStream in)
  			throws ClassNotFoundException,
            	   java.io.IOException {
    	in.defaultReadObject();
        // Transient parts are rebuilt first, the toggles resynced with the restored dispopts, and
        // each registered window shown or hidden by its stored count.
        initTransient();
        setDispoptsMenuItems();
        Enumeration en = vframes.keys();
        Window fo;
        Integer io;
        while(en.hasMoreElements()){
        	fo = (Window)(en.nextElement());
        	io = (Integer)vframes.get(fo);
        	if ((io==null) || (io.intValue() == 0))
        		fo.setVisible(false);
        	else
        		fo.setVisible(true);        	
        }
    }
    
    public boolean setSkin(String klass) {
    	try {
    		// A failed look and feel returns false before anything is stored or redrawn.
    		javax.swing.UIManager.setLookAndFeel(klass);
    		userSettings.put("skin", klass);
    		changeProperty("skin", klass);
    	} catch (Exception e) {
    		return false;
    	}
    	
    	// v remembers components already updated, so the applet, this panel, the enclosing window
    	// and every registered window are refreshed once each.
    	Vector v = new Vector();

    	if (applet != null) {
    		SwingUtilities.updateComponentTreeUI(applet);
    		applet.validate();
    		v.addElement(applet);
    	}
    	
    	SwingUtilities.updateComponentTreeUI(this);
    	this.validate();
    	v.addElement(this);

    	Component c = this;
    	while ((c!=null) && (!(c instanceof Window))) c = c.getParent();
    	Window w;
    	if ((c != null) && (!v.contains(c))) {
    		w = (Window)c;
    		SwingUtilities.updateComponentTreeUI(w);
    		w.validate();
    	}

    	
    	w = null;
    	// Registered windows are repacked as well; non-window keys are skipped.
    	for(Enumeration en = vframes.keys(); en.hasMoreElements();)
    		try {
    			Object o = en.nextElement();
    			if (!v.contains(o)) {
    				w = (Window)(o);
    				SwingUtilities.updateComponentTreeUI(w);
    				w.pack();
    				v.addElement(w);
    			}
    		} catch (ClassCastException cce) {
    			// not a window; skip it
    		}
    	return true;
    }
    
    public static String getColorSchemeName(String def) {
    	return (String)COLOR_SCHEME_NAMES.get(def);
    }
    
    public boolean isSaveIniEnabled() {
		return saveIniEnabled;
	}

	public void setSaveIniEnabled(boolean saveIniEnabled) {
		MolPanel sup = getParentMolPanel();
		// Only top-level panels may save the settings file.
		if (sup != null)
			throw new IllegalArgumentException("Cannot enable ini file saving for child window");
		this.saveIniEnabled = saveIniEnabled;
	}

	public UserSettings getUserSettings()
    {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings)
    {
        this.userSettings = userSettings;
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        // Events can arrive before painterCommon is assigned, since listeners may fire during
        // construction.
        if(painterCommon == null) {
            return;
        }

        Object source = evt.getSource();
        String propertyName = evt.getPropertyName();
        Object newValue = evt.getNewValue();

        // Named settings changes, such as from user settings, are applied to the painter and
        // repainted directly.
        if(propertyName.equals("downWedge")) {
            painterCommon.setDownWedge((String)newValue);
            repaintMols();
        } else if(propertyName.equals("atomFont")) {
            setAtomFont((Font)newValue);
            repaintMols();
        } else if (propertyName.equals("atomsize")) {
            setAtomsize(((Double)newValue).doubleValue());
            repaintMols();
        } else if(propertyName.equals("wireThickness")) {
            painterCommon.setWireThickness(((Double)newValue).doubleValue());
            repaintMols();
        } else if(propertyName.equals("stickThickness")){
            painterCommon.setStickThickness(((Double)newValue).doubleValue());
            repaintMols();
        } else if(propertyName.equals("ballRadius")){
            painterCommon.setBallRadius(((Double)newValue).doubleValue());
            repaintMols();
        } else if (source instanceof ToggleButtonActionGroup) {
            // For toggle groups the selected index is used as the bit value, so the groups must
            // list their values in the same order as the constants behind the bits.
            int value = ((ToggleButtonActionGroup)source).getSelectedIndex();
            int currentDispopts = getDispopts();
            if (propertyName.equals("implicitH")) {
                setDispopts((currentDispopts & ~0x3) | value, true, false);
            } else if (propertyName.equals("navmode")) {
                // The navigation group is ordered by navmodeMap, so the mode name is converted to
                // bits instead of using the index; unknown names fall back to 0.
                String navmode = (String) newValue;
                value = getNavmodeFlags(navmode);
                if (value < 0) {
                    value = 0;
                }
                setDispopts((currentDispopts & ~0x38) | value, true, false);

                setDefaultNavmode(navmode);
            } else if (propertyName.equals("colorScheme")) {
                int currentValue = (currentDispopts & 0xc0) >> 6;
                setDispopts((currentDispopts & ~0xc0) | (value << 6), true, false);
                // Marks that the color scheme was changed from the GUI when the selection really
                // differs.
                if(value != currentValue) {
                    colorSchemeChangedFromGUI = true;
                }
            } else if (propertyName.equals("rendering")) {
                setDispopts((currentDispopts & ~0xe0000) | (value << 17), true, false);
                setDefaultRendering((String)newValue);
                implicitHActions.setEnabled(painterCommon.isImplicitHEnabled());
            } else if (propertyName.equals("dispQuality")) {
                setDispopts((currentDispopts & ~(1 << 23)) | (value << 23), true, false);
            } else if (propertyName.equals("chiralitySupport")) {
                setChiralitySupport(value);
            } else if (propertyName.equals("clean2d")) {
                setClean2dOpts((String) newValue);
            } else if (propertyName.equals("clean3d")) {
                setClean3dOpts((String) newValue);
            } else if (propertyName.equals("aromatize")) {
                setAromatizeMethod(((Integer) newValue).intValue());
            }
        } else if (source instanceof ToggleButtonAction) {
            ToggleButtonAction action = (ToggleButtonAction) source;
            // Flag toggles are matched by their action command and change only their own bit; abs
            // label goes through its setter.
            String key = action.getActionCommand();
            boolean value = action.isSelected();
            int currentDispopts = getDispopts();

            if (key.equals("atomSymbolsVisible")) {
                setDispopts((currentDispopts & ~0x400) | (value ? 0x400 : 0), true, false);
            } else if (key.equals("setColoringEnabled")) {
                setDispopts((currentDispopts & ~0x100) | (value ? 0x100 : 0), true, false);
            } else if (key.equals("explicitH")) {
                setDispopts((currentDispopts & ~0x4) | (value ? 0x4 : 0), true, false);
            } else if (key.equals("atomNumbersVisible")) {
                setDispopts((currentDispopts & ~0x800) | (value ? 0x800 : 0), true, false);
            } else if (key.equals("atomMappingVisible")) {
                setDispopts((currentDispopts & ~0x1000) | (value ? 0x1000 : 0), true, false);
            } else if (key.equals("lonePairsVisible")) {
                setDispopts((currentDispopts & ~0x1000000) | (value ? 0x1000000 : 0), true, false);
            } else if (key.equals("grinv")) {                
                setDispopts((currentDispopts & ~0x200) | (value ? 0x200 : 0), true, false);
            } else if (key.equals("blens")) {                
                setDispopts((currentDispopts & ~0x2000) | (value ? 0x2000 : 0), true, false);
            } else if (key.equals("rgroupsVisible")) {
                setDispopts((currentDispopts & ~0x4000000) | (value ? 0x4000000 : 0), true, false);
            } else if (key.equals("ezVisible")) {
                setDispopts((currentDispopts & ~0x10000) | (value ? 0x10000 : 0), true, false);
            } else if (key.equals("absLabel")) {
                setAbsLabelVisibility(value);
            }
        } else if (source == userSettings) {
            if(propertyName.equals("clean2dOpts")) {
                setClean2dOpts(userSettings.getClean2dOpts());
            } else if(propertyName.equals("clean3dOpts")) {
                setClean3dOpts(userSettings.getClean3dOpts());
            } else if(propertyName.equals("aromatizeMethod")) {
                setAromatizeMethod(userSettings.getAromatizeMethod());
            }
        }
    }

    
    public Font getSmallFont()
    {
        return smallFont;
    }
    
    private static Component getMarvinMenuBarContainer(JRootPane root) {
    	// Walks up from the root pane to the first root pane or frame that has a menu bar; null
    	// when none does.
    	for (Component comp = root; comp != null; comp = comp.getParent()) {
    		JMenuBar bar = null;
    		if (comp instanceof JRootPane) {
    			bar = ((JRootPane)comp).getJMenuBar();
    		}
    		if (comp instanceof JFrame) {
    			bar = ((JFrame)comp).getJMenuBar();
    		}
    		if (bar != null) {
    			return comp;
    		}
    	}

    	return null;
    }
    
    protected static boolean updateMarvinMenuBar(JRootPane root, JMenuBar mb) {
    	Component comp = getMarvinMenuBarContainer(root);
    	if (comp != null) {
    		// Setting the bar on a root pane is followed by validate; a frame sets it directly.
    		if (comp instanceof JRootPane) {
    			((JRootPane)comp).setJMenuBar(mb);
    			comp.validate();
    			return true;
    		} else if (comp instanceof JFrame) {
    			((JFrame)comp).setJMenuBar(mb);
    			return true;
    		}
    	} 
    	return false;
    }
    
    public static JMenuBar getMarvinMenuBar(JRootPane root) {
    	// Returns the bar of the container found above, or null when there is none.
    	Component comp = getMarvinMenuBarContainer(root);
    	if (comp == null) {
    		return null;
    	}
    	JMenuBar mb = null;
    	if (comp instanceof JRootPane) {
    		mb = ((JRootPane)comp).getJMenuBar();
    	} else if (comp instanceof JFrame) {
    		mb = ((JFrame)comp).getJMenuBar();
    	}
    	return mb;
    }
    
    
    
    /** get a menu created from global resource labels */
    public static JMenu createMenuG(String name)
    {
        return SwingUtil.createMenu(GRESOURCES, name, true);
    }
    
    
    
    /** Gets a menu created from global resource labels. */
    public static JMenu createMenuG(String name, boolean info)
    {
        return SwingUtil.createMenu(GRESOURCES, name, info);
    }
    
    
    
    protected static String getDefaultLocales()
    {
        String preferredLocales = null;
        // Returns the LOCALES entry of the global bundle, or null while that bundle is not loaded
        // or lacks the key.
        if (GRESOURCES != null) {
            try {
                preferredLocales = GRESOURCES.getString("LOCALES");
            } catch (MissingResourceException e) {
            }
        }
        return preferredLocales;
    }
    
    
    public static ResourceBundle getResourceBundle(String baseName)
    {
        return ( CommandPlugger.getResourceBundle(baseName, getDefaultLocales()) );
    }
    
    public static String getLabelResource(ResourceBundle resource, String key)
    {
        String label = resource.getString(key);
        // strips a mnemonic prefix like "'O'Open"
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            label = label.substring(3);
        }
        return label;
    }
    
    
    
    
    /**
     * Requests the focus for the component if Component.requestFocus can be
     * safely called in the current JRE environment, and tells whether it could.
     */
    public static final boolean changeFocus(Component comp)
    {
        // With NETSCAPE_FOCUS_CRASH_BUG set, focus is not requested and false tells the caller.
        if (NETSCAPE_FOCUS_CRASH_BUG) {
            return(false);
        } else {
            requestFocusInWindow(comp);
            return(true);
        }
    }
    
    
    
    /**
     * Adds the key listener to the component unless
     * Component.addKeyListener(KeyListener) is unsafe in the current JRE
     * environment. It always returns true.
     */
    public static final boolean allowKeyListener(Component comp, KeyListener keyListener)
    {
        // The listener is added unless NETSCAPE_FOCUS_CRASH_BUG is set and the component is not a
        // Window.
        if (!NETSCAPE_FOCUS_CRASH_BUG || (comp instanceof Window && NETSCAPE_FOCUS_CRASH_BUG)) {
			comp.addKeyListener(keyListener);
			return(true);
        } else{
            // comp is a plain component and NETSCAPE_FOCUS_CRASH_BUG is true
            return(true);
        }
    }
    
    
    public static String[] trySmilingFormats(Molecule mol) throws Throwable
    {
        // Tries SMILES, SMARTS, CXSMILES and CXSMARTS in that order and returns the first string
        // with its format; when all fail, the first failure is rethrown.
        String[] formats = { "smiles", "smarts", "cxsmiles", "cxsmarts" };
        Throwable l_Thr = null;
        for (int i = 0; i < formats.length; ++i) {
            try {
                String[] arr = { mol.toFormat(formats[i]), formats[i] };
                return(arr);
            } catch (Throwable t) {
                if (l_Thr == null) {
                    l_Thr = t;
                }
            }
        }
        if (l_Thr != null) {
            throw(l_Thr);
        } else {
            // not reached: the format list is not empty
            return(null);
        }
    }
    
    
    
    /**
     * Returns false here, so template handling in the constructor, exit and molInit is off in this
     * class.
     */
    public boolean isMyTemplatesEnabled() { return(false); }
    
    
    
    public void js(String jsfunc)
    {
        // JavaScript calls work only in applet mode; the scripter is loaded once, handed the
        // applet, then given each function string.
        if (applet == null) {
			return;
		}
        try {
            beginHourglass();
            try { 
                if (jscripter == null) {
                    jscripter = (MarvinModule) MarvinModule.load("view.JavaScripter", this);
                    if (jscripter != null) {
                        jscripter.modfunc(applet);
                    }
                }
            } finally {
                endHourglass();
            }
            if (jscripter != null) {
                jscripter.modfunc(jsfunc);
            }
        } catch (SecurityException se) {
            firewallError(se, null);
        }
    }
    
    
    
    public final String getVersion() {return(mver);}
    
    
    
    /**
     * Creates several status bar items which can be used to navigate
     * between pages. Creates the buttons with moving to first, last,
     * next and previous page functionality and a text field for specifying 
     * the actual position. The action commands of the created components
     * are the following:
     * <TABLE>
     * <TR><TH>Item</TH><TH>Action Command</TH></TR>
     * <TR><TD>"First" button</TD><TD>"firstPage"</TD></TR>
     * <TR><TD>"Back" button</TD><TD>"previousPage"</TD></TR>
     * <TR><TD>"Next" button</TD><TD>"nextPage"</TD></TR>
     * <TR><TD>"Last" button</TD><TD>"lastPage"</TD></TR>
     * <TR><TD>Page index text field</TD><TD>"goToPage"</TD></TR>
     * </TABLE>
     * 
     * @param listener the ActionListener which will listen on the created
     * buttons and page index text field 
     * 
     * @return  an array containing the created components:
     * <ul>
     * <li><code>result[0]</code>: the tool bar,</li>
     * <li><code>result[1]</code>: the page index text field,</li>
     * <li><code>result[2]</code>: the total page count label,</li>
     * <li><code>result[3]</code>: the "Back" button, and</li>
     * <li><code>result[4]</code>: the "Next" button</li>
     * </ul>
     */
    public JComponent[] addStatusBarItems(ActionListener listener)
    {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        // BoxLayout axis 0 is X_AXIS, so the items line up horizontally.
        toolbar.setLayout(new javax.swing.BoxLayout(toolbar, 0));
        
        
        JButton firstButton = makeNavigationButton(
            "firstPage", 
            GRESOURCES.getString("firstToolTipText"),
            GRESOURCES.getString("first"),
            "First16",
            listener);  
        // Each button gets this panel as key listener under allowKeyListener's rule.
        allowKeyListener(firstButton, this);
        
        JButton backButton = makeNavigationButton(
            "previousPage", 
            GRESOURCES.getString("backToolTipText"),
            GRESOURCES.getString("back"),
            "Back16",
            listener);  
        allowKeyListener(backButton, this);
        
        JButton nextButton = makeNavigationButton(
            "nextPage", 
            GRESOURCES.getString("forwardToolTipText"),
            GRESOURCES.getString("next"),
            "Forward16",
            listener);
        allowKeyListener(nextButton, this);
        
        JButton lastButton = makeNavigationButton(
            "lastPage", 
            GRESOURCES.getString("lastToolTipText"),
            GRESOURCES.getString("last"),
            "Last16",
            listener);
        allowKeyListener(lastButton, this);
        
        // The page field fires "goToPage" on Enter; label and field use a plain version of the
        // label's font.
        JTextField pageIndexTF = new JTextField("     ", 5);
        pageIndexTF.setColumns(5);
        pageIndexTF.setMaximumSize(new java.awt.Dimension(50, 25));
        pageIndexTF.addActionListener(listener);
        pageIndexTF.setActionCommand("goToPage");
        
        JLabel pageLabel = new JLabel(GRESOURCES.getString("page") + ":  ");
        Font f = pageLabel.getFont();
        f = new Font(f.getName(), Font.PLAIN, f.getSize());
        pageLabel.setFont(f);
        pageIndexTF.setFont(f);
        pageLabel.setSize(pageLabel.getWidth(), nextButton.getHeight());
        
        JLabel maxLabel = new JLabel();
        maxLabel.setSize(maxLabel.getWidth(), nextButton.getHeight());
        maxLabel.setFont(f);
        
        toolbar.add(pageLabel);
        toolbar.add(firstButton);
        toolbar.add(backButton);
        toolbar.add(pageIndexTF);
        toolbar.add(nextButton);
        toolbar.add(lastButton);
        toolbar.add(maxLabel);

        // Returned in the fixed order documented above, which callers index by position.
        JComponent[] comps = new JComponent[5];
        comps[0] = toolbar;
        comps[1] = pageIndexTF;
        comps[2] = maxLabel;
        comps[3] = backButton;
        comps[4] = nextButton;
        return( comps );
    }
    
    
    private JButton makeNavigationButton(String actionCommand,
            String toolTipText,
            String altText,
            String iconName,
            ActionListener listener)
    {
        URL icon = null;
        String iconPackageName = "/beldetia/marvin/sketch/swing/";
        
        // Icons are read from the sketch package resources; without one, the button shows its text
        // instead.
        icon = beldetia.marvin.sketch.swing.SketchPanel.class.getResource(iconPackageName + iconName + ".gif");
        JButton retVal = null;
        if (icon != null) {
            ImageIcon image = new ImageIcon(icon, altText);
            retVal = new JButton(image);
        } else {
            retVal = new JButton(altText);
        }
        
        retVal.setActionCommand(actionCommand);
        retVal.setToolTipText(toolTipText);
        retVal.addActionListener(listener);
        retVal.setBorder(javax.swing.BorderFactory.createRaisedBevelBorder());
        retVal.setMaximumSize(new Dimension(25, 20));
        
        return(retVal);
    }
    
    
    
    // calls setFocusable through reflection; does nothing where it is missing
    public static void allowFocus(Component comp, boolean focusable)
    {
        // setFocusable is called by reflection, and any failure, such as a missing method, is
        // ignored.
        try {
            Class[] cl = new Class[1];
            cl[0] = Boolean.TYPE;
            Method m = comp.getClass().getMethod("setFocusable", cl);
            Object[] p = new Object[] { new Boolean(focusable) };
            m.invoke(comp, p);
        } catch (Throwable t) {
        }
    }
    
    // calls requestFocusInWindow through reflection, falls back to requestFocus
    public static void requestFocusInWindow(Component comp)
    {
        // Null components are ignored; when reflection fails, requestFocus is used instead.
        if (comp == null) {
            return;
        }
        try {
            Method m = comp.getClass().getMethod("requestFocusInWindow");
            m.invoke(comp);
        } catch (Throwable t) {
            comp.requestFocus();
        }
    }

    /**
     * Returns an instance of MarvinSpace.MSpaceViewer.
     */
    protected CallbackIface loadMSpaceViewer() throws Exception {
		// Missing MarvinSpace or OpenGL classes are reported but do not stop the method; the
		// viewer class lookup below throws if it is missing.
		try {
			Class.forName("beldetia.marvin.space.gui.MSpace");
		} catch (ClassNotFoundException e) {
			error("MarvinSpace is not available", e);
		}
		try {
			Class.forName("javax.media.opengl.GL");	//check JOGL libraries
		} catch (ClassNotFoundException e) {
			error("Jogl is not available", e);
		}
		final Class viewerClass = Class.forName("beldetia.marvin.space.gui.MSpaceViewer");
		CallbackIface viewer = null;
		// In applet mode the viewer gets the code base and an extra false argument; standalone a
		// null URL is passed.
		if(applet!=null){
			viewer= (CallbackIface)viewerClass.getConstructor( 
					new Class[] {boolean.class, 
					URL.class,
					boolean.class}).newInstance(
					new Object[] {Boolean.TRUE, applet.getCodeBase(), Boolean.FALSE} );
		}else{
			viewer= (CallbackIface)viewerClass.getConstructor( 
					new Class[] {boolean.class, 
					URL.class}).newInstance(
					new Object[] {Boolean.TRUE, null} );
		}
		return viewer;
    }


    /**
     * Gets the MarvinSpace dialog of the given viewer, or null if there is no viewer.
     */
    protected JDialog getMSpaceDialog(CallbackIface mstViewer) throws Exception
    	{
    		if(mstViewer == null) {
    			return null;
    		}
    		// The viewer answers with a dialog, null, or an object describing the failure; null
    		// passes the cast and is returned.
    		Object o = mstViewer.callback("getMSpaceDialog", this);
    		JDialog retVal = null;
    		try {
    			retVal = (JDialog) o;
    		} catch(ClassCastException cce) {
    			if(o instanceof UnsatisfiedLinkError) {
    				UnsatisfiedLinkError ule = (UnsatisfiedLinkError) o;
    				// A link error about libraries loaded in another class loader is reported with
    				// advice to restart and null is returned; other link errors and exceptions are
    				// rethrown, and any other object is reported as an internal error.
    				if(ule.getMessage().lastIndexOf("already loaded in another classloader") > 0) {
    					error("MarvinSpace libraries are already loaded in another classloader. Please restart your browser.", ule);
    				} else {
    					throw ule;
    				}
    			} else if(o instanceof Exception){
    				throw (Exception) o;
    			} else {
    				error("Internal error creating MarvinSpace Viewer", cce);
    			}
    		}
    		return retVal;
    	}  
}
