package beldetia.marvin.common.swing;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.text.MStringTokenizer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public abstract class MolPanel extends JPanel implements CallbackIface, Runnable, ClipboardOwner,
                                                KeyListener,
                                                ActionListener,
                                                DispOptConsts,
                                                PropertyChangeListener,
                                                ParentPanelIface {
    private static final long serialVersionUID = -19578023165217718L;

    public final static String mver = VersionInfo.MARVIN_VERSION;

    protected final static int HELP_CONTENTS = 0;
    protected final static int HELP_QUICKHELP = 1;
    protected final static int HELP_ABOUT = 2;
    protected final static int HELP_ABOUTJVM = 3;

    public final static boolean NETSCAPE_CLOSE_FREEZE_BUG;
    public final static boolean NETSCAPE_FOCUS_CRASH_BUG;

    // cached molecule loading phases:
    public final static int LS_FILE = 0;
    public final static int LS_FMT = 1;
    public final static int LS_CMD = 2;
    public final static int LS_MOL = 3;
    public final static int LS_MOLCOUNT = 4;

    protected static CallbackIface JAVA12_UTIL;

    public final static ResourceBundle GRESOURCES;
    private  final static ResourceBundle RESOURCES;
    private  final static String NEW_THREAD_BUG_DESC;

    /* font used for whole component
     */
    private static Font normalFont = new Font("SansSerif", Font.PLAIN, 12);
    private static Font smallFont = new Font("SansSerif", Font.PLAIN, 10);

    private final static String [] IMPLICITH_LABELS;
    private final static String [] MM_LABELS;
    private final static String [] COLOR_SCHEME_LABELS;
    private final static Hashtable COLOR_SCHEME_NAMES;
    private final static String [] RENDERING_LABELS;
    private final static String [] QUALITY_LABELS;
    private final static String [] CLEAN2D_LABELS;
    private final static String [] CLEAN2D_OPTS;
    private final static String [] CLEAN3D_LABELS;
    private final static String [] CLEAN3D_OPTS;
    private final static String [] AROMATIZE_LABELS;
    private final static Integer [] AROMATIZE_OPTS;

    private final static String [] CHIRALITYSUPPORT_LABELS;

    private transient Object molPanelLock;

    private boolean batik_lib_present; // svg export support in Applet mode

    private static boolean EMF_SUPPORTED = Environment.IMAGECOPY_ENABLED;
    private static boolean PDF_SUPPORTED = Environment.IMAGECOPY_ENABLED;

    private static boolean isPluginsConfigExists = false;

    private boolean popupMenusEnabled = true;

    private transient JMenu toolsMenu = null;
    public boolean experimentalEnabled = false;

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

    public PropertyChangeSupport changeListeners = null;

    protected int initlevel = 0;
    protected JApplet applet = null;
    protected Window parentWindow = null;
    protected boolean parentIsDialog = false;

    protected boolean autoScale = false; // should ODisplay scale the molecule
    // so that the whole fits into the window?
    protected double bondFudge = 1.12;
    protected boolean guessBonds = false;
    protected int[] maxBonds = new int[256];

    protected Vector menuBarChangeListeners = new Vector();
    protected Vector actionListeners = new Vector();

    protected URL defaultHelpURL = null;
    protected URL defaultQuickHelpURL = null;

    protected String nextTimerAction = null;

    protected transient boolean isSavedBeforeExit = false;
    private MolPanel parentMolPanel;
    private transient Vector loaders;
    private int autoAromatize = 0;
    private int autoHydrogenize = 0;
    private boolean autoClean = false;
    private Properties properties = new Properties();
    private UserSettings userSettings;
    private boolean loadingEnabled = true;
    private boolean incompatibleClassErrorDisplayed = false;
    private int debug = 0;
    private String molFormat = "DEFAULT";
    private CallbackIface edsrcwin = null;
    private long lastFirewallError = 0;

    private Vector runArgs = new Vector();
    private Vector runArgs2 = new Vector();

    private transient JColorChooser backgroundColorChooserPane = null;
    private transient JColorChooser foregroundColorChooserPane = null;

    private File moleculeFile = null;
    private File moleculeDirectory = null;
    private File imageFile = null;
    private boolean saveIniEnabled = false;
    private URL imageSaveURL = null;
    private URL imageShowURL = null;

    private transient CallbackIface loadsave = null;

    private transient CallbackIface multiMoleculeSave = null;

    private transient MarvinModule exportImageOptionsDialog = null;
    private transient MarvinModule pngExportOptsDialog = null;
    private transient MarvinModule jpegExportOptsDialog = null;
    private transient MarvinModule svgExportOptsDialog = null;
    private transient MarvinModule vectGraphicsExportOptsDialog = null;

    private boolean[] saveimgFormatExists;
    private MAction[] saveimgActions;
    private MAction[] postimgActions;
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

    private ToggleButtonActionGroup[] rbPropActions;

    private ToggleButtonActionGroup implicitHActions;

    protected ToggleButtonActionGroup navmodeActions;

    private int[] navmodeMap;

    private String navmodeNoneLabel = null;

    private ToggleButtonActionGroup colorSchemeActions;
    private ToggleButtonActionGroup renderingActions;
    private ToggleButtonActionGroup dispQualityActions;
    private ToggleButtonActionGroup chiralitySupportActions;

    private ToggleButtonAction absLabelAction;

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

    private Hashtable vframes = new Hashtable();
    private Hashtable molCache = new Hashtable();
    private boolean cacheMols = false;

    private Cursor cursor = null;
    protected final Cursor navmodeCursors[];

    private int waitcount = 0;
    private boolean javaChecked = false;

    private double animFPS;
    private double animDelay; // delay of the animation thread in
    // millisec units
    private static Clipboard mclipboard = null;

    private transient CallbackIface pluginManager = null;
    private transient MAction[] pluginActions;
    private transient String[] pluginGroups;
    private transient char[] pluginGroupMnemonics;

    private Point keyPressWindowLocation = null;

    protected transient MarvinModule jscripter = null;

    static {
        isPluginsConfigExists = false;
        mclipboard = null;
        // RESOURCES must be assigned before any getSeparatedStringArrayRC call below, because that
        // method reads it.
        GRESOURCES = getResourceBundle("beldetia/marvin/dict");
        RESOURCES = getResourceBundle(MolPanel.class.getName());
        String java_ver = System.getProperty("java.version");
        String os_name = System.getProperty("os.name");
        String os_ver = System.getProperty("os.version");
        String browser = null;
        // Reading the browser property can throw SecurityException in a restricted environment. It
        // is then treated as absent.
        try {
            browser = System.getProperty("browser");
        } catch (SecurityException _ex) {
        }
        NETSCAPE_FOCUS_CRASH_BUG = (browser != null) && Environment.MACOS && os_ver.startsWith("10.2")
                                        && java_ver.startsWith("1.3.1");
        NETSCAPE_CLOSE_FREEZE_BUG = java_ver.equals("1.1.5");
        NEW_THREAD_BUG_DESC = RESOURCES.getString("newThreadBugDesc");
        // The 1.2 utility class is loaded by reflection only on non-1.1 runtimes. Any failure
        // leaves JAVA12_UTIL null.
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

        // Scheme names are paired with labels by index, so COLOR_SCHEME_LABELS needs at least as
        // many entries as COLOR_SCHEMES.
        COLOR_SCHEME_NAMES = new Hashtable();
        for (int i = 0; i < COLOR_SCHEMES.length; ++i) {
            COLOR_SCHEME_NAMES.put(COLOR_SCHEMES[i], COLOR_SCHEME_LABELS[i]);
        }
        // The stream is opened only to test whether the plugin configuration exists. The flag is
        // set only after the stream closes without error.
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
        return MStringTokenizer.getStringArrayRC(key, RESOURCES);
    }

    public MolPanel(final Component container,
                    final int cleanDim,
                    final UserSettings userSettings,
                    final int[] mm2tools,
                    final String noneNavmodeLabel) {
        molbg = painterCommon.getBackground();
        this.userSettings = userSettings;
        this.navmodeMap = mm2tools;
        this.navmodeNoneLabel = noneNavmodeLabel;

        // A null container or an applet makes this a top-level panel that owns its settings.
        // Casting a null container yields a null applet. Settings are read from disk only when
        // there is no applet.
        if (container == null || container instanceof JApplet) {
            parentMolPanel = null;
            applet = (JApplet)container;
            if (userSettings == null) {
                this.userSettings = new UserSettings();
                if (applet == null) {
                    this.userSettings.tryToLoad();
                }
            }
            this.userSettings.addOwner(this);
        } else if (container instanceof MolPanel) {
            parentMolPanel = (MolPanel)container;
            applet = parentMolPanel.getApplet();
            if (userSettings == null) {
                this.userSettings = parentMolPanel.userSettings;
            }
            this.userSettings.addPropertyChangeListener(this);
        }
        // In an applet, the stored template entry is kept if present. Otherwise the default custom
        // template entry is put in its place.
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

        // In applet mode the Batik class is not looked up, and the flag ends up true. Otherwise
        // the flag is set only if the SVG generator class can be loaded.
        try {
            if (applet == null) {
                Class.forName("org.apache.batik.svggen.SVGGraphics2D");
            }
            batik_lib_present = true;
        } catch (ClassNotFoundException _ex) {
        }

        this.userSettings.addWithLCKeysTo(this.properties);

        cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        // Every one of the 256 entries starts out at Integer.MAX_VALUE, so no entry is limited
        // until it is set.
        for (int i = 0; i < maxBonds.length; i++)
            maxBonds[i] = Integer.MAX_VALUE;

        initActions();
        initTransient();
        setCleanDim(cleanDim);

        // All eight navigation-mode cursors default to the arrow cursor. Only modes 1, 3 and 4 get
        // image cursors.
        navmodeCursors = new Cursor[8];
        navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        for (int i = 1; i < navmodeCursors.length; ++i)
            navmodeCursors[i] = navmodeCursors[0];
        navmodeCursors[1] = loadCursor("zoom_32x32.png");
        navmodeCursors[4] = loadCursor("zoomrot_32x32.png");
        navmodeCursors[3] = loadCursor("rot3d_32x32.png");

        addActionListenerToMyActions(this);
    }

    /**
     * This walks up the component tree to the first Window. If the panel is not yet inside one,
     * parentWindow stays null and parentIsDialog is false.
     */
    private void setParentWindow() {
        Component win = this;
        while (win != null && !(win instanceof Window)) {
            win = win.getParent();
        }
        parentWindow = (Window)win;
        parentIsDialog = win instanceof Dialog;
    }

    /**
     * The parent window is looked up lazily and looked up again on each call while it is still
     * null.
     */
    public boolean isParentWindowDialog() {
        if (parentWindow == null) {
            setParentWindow();
        }
        return parentIsDialog;
    }

    /**
     * This is valid only after isParentWindowDialog() has resolved the parent window. Until then
     * it returns null.
     */
    public Dialog getParentDialog() {
        return parentIsDialog ? (Dialog)parentWindow : null;
    }

    /**
     * A parent window that is not a Dialog is cast to Frame.
     */
    public Frame getParentFrame() {
        return parentIsDialog ? null : (Frame)parentWindow;
    }

    /**
     * This relies on JAVA12_UTIL, which stays null on 1.1 runtimes or when the utility class fails
     * to load.
     */
    private Cursor loadCursor(String file) {
        return (Cursor)JAVA12_UTIL.callback("createCursor", new Object[] {
            getClass().getResource("/beldetia/marvin/common/images/" + file),
            this
        });
    }

    protected MolPanel getParentMolPanel() {
        return parentMolPanel;
    }

    public void init() {
        init(initlevel);
    }

    /**
     * Level 0 creates the vectors, sets the font and reads the debug parameter before molInit.
     * Level 1 starts the panel. Any exception from those steps clears the panel and is reported.
     * initlevel still advances past the given level, and the Java version warning is shown only
     * once per panel.
     */
    public void init(final int level) {
        Throwable exception = null;
        if (level == 0) {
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
                    // This keeps the simple class name. With no dot, lastIndexOf gives -1 and the
                    // whole name is kept.
                    str = str.substring(str.lastIndexOf(".")+1);
                    System.err.println("INIT " + str);
                }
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
            msg = "cannot read an applet parameter: \"" + exc.getMessage() + "\" is not a number";
            exception = exc;
        } catch(Throwable t) {
            exception = t;
        }
        if (exception != null) {
            removeAll();
            error(msg, exception);
        }
        initlevel = level + 1;
        if (!javaChecked) {
            checkJavaVer();
            javaChecked = true;
        }
    }

    private void checkJavaVer() {
        if (System.getProperty("java.version").equals("1.4.1_01")
            && Environment.MSWINDOWS) {
                JOptionPane.showMessageDialog(this,
                "You are using Marvin with a buggy Java environment (1.4.1_01).\nThis can cause severe errors during running. Please upgrade\nyour Java environment or select another one to run Marvin.",
                "Warning",
                JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * The lock field is transient, so it is recreated on first use after deserialization.
     */
    public Object getMolPanelLock() {
        if (molPanelLock == null) {
            molPanelLock = new Object();
        }
        return molPanelLock;
    }

    public void startstop(final boolean stop) {
        String dstr;
        if (!stop) {
            if ((dstr = getParameter("loadMols")) != null) {
                final MStringTokenizer st = new MStringTokenizer(dstr, ',');
                String s;
                // Each comma-separated name in the loadMols parameter gets its own phase, counting
                // up from this start value by its position in the list. Names that are already
                // cached are skipped, but the phase still advances, so a name's phase always
                // follows its position.
                int phase = 196608;
                while ((s = st.trimNextToken()) != null) {
                    if (!molCache.containsKey(s))
                        startLoader(s, null, phase, false);
                    ++phase;
                }
            }
        }
        // The per-window count is capped at 1. Repeated starts therefore never push it higher, and
        // one stop after a start drops it below 1. Only a window whose adjusted count is exactly 1
        // is shown. Any lower count is stored back, and that window is hidden and disposed.
        synchronized (vframes) {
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

    /**
     * Removing this panel as an owner lowers the owner count that exit() checks before saving.
     */
    public void destroy() {
        closeWindows();
        userSettings.removeOwner(this);
    }

    public void exit() {
        exit(true);
    }

    public void exit(boolean dispose) {
        boolean requestTmpFileSaving = applet != null && isMyTemplatesEnabled();
        // The settings object can be shared by several panels, so only its last remaining owner
        // writes the file. Nothing is saved unless ini saving is enabled or applet template saving
        // is requested.
        if (userSettings.getOwnerCount() == 1 && (saveIniEnabled || requestTmpFileSaving)) {
            try {
                boolean doSave = true;
                Properties parameters = new Properties();
                Vector diffs = new Vector();
                // The diffs list holds the keys whose values differ from what is on disk. When it
                // is non-empty, the user confirms before those values are overwritten. When ini
                // saving is enabled but this check returns false, the template-only save below
                // runs instead if requested.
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

        // Plugin settings are saved whether or not the preferences file was written.
        if (pluginManager != null)
            pluginManager.callback("saveParameterSettings", null);

        if (dispose)
            destroy();
    }
}
