package beldetia.marvin.common.swing;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public abstract class MolPanel extends JPanel implements CallbackIface, Runnable, ClipboardOwner, KeyListener, ActionListener, DispOptConsts, PropertyChangeListener, ParentPanelIface {
    public static final ResourceBundle GRESOURCES;
    private final static ResourceBundle RESOURCES;

    private final static String[] IMPLICITH_LABELS;
    private final static String[] MM_LABELS;
    private final static String[] COLOR_SCHEME_LABELS;
    private final static String[] RENDERING_LABELS;
    private final static String[] QUALITY_LABELS;
    private final static String[] CLEAN2D_LABELS;
    private final static String[] CLEAN2D_OPTS;
    private final static String[] CLEAN3D_LABELS;
    private final static String[] CLEAN3D_OPTS;
    private final static String[] AROMATIZE_LABELS;
    private final static Integer[] AROMATIZE_OPTS;
    private final static String[] CHIRALITYSUPPORT_LABELS;
    private transient Object molPanelLock;
    private boolean
        batik_lib_present;

    private static boolean EMF_SUPPORTED;
    private static boolean PDF_SUPPORTED;

    private static boolean isPluginsConfigExists;
    
    public PropertyChangeSupport
        changeListeners = null;

    protected JApplet
        applet = null;

    // Action command to be performed when the timer fires
    protected String nextTimerAction = null;

    private transient Vector
        loaders;

    private UserSettings userSettings;
    
    private Vector
        runArgs = new Vector();
 
    private boolean []saveimgFormatExists;

    private MAction[]
        saveimgActions,
        postimgActions,
        navigationActions;

    private MAction
        copyAction,
        copySMILESAction,
        pasteAction,
        editSourceAction,
        editPreferencesAction,
        helpContentsAction,
        helpQuickAction,
        aboutJVMAction,
        aboutMarvinAction,
        choosebgAction,
        whitebgAction,
        blackbgAction,
        aromatizeAction,
        dearomatizeAction,
        regenBondsAction,
        hAtomsAddAction,
        hAtomsRemoveAction,
        contractSgroupAction,
        expandSgroupAction,
        clean2dAction,
        clean3dAction,
        clean2dWedgeBondsAction,
        clean3dSelectConformerAction,
        resetView,
        openMSpaceAction;

    private ToggleButtonActionGroup[]
        rbPropActions;
        
    private ToggleButtonActionGroup
        implicitHActions;

    protected ToggleButtonActionGroup
        navmodeActions;

    private int[] navmodeMap;

    private String navmodeNoneLabel = null;

    private ToggleButtonActionGroup
        colorSchemeActions,
        renderingActions,
        dispQualityActions,
	    chiralitySupportActions;

    private ToggleButtonAction 
        absLabelAction;

    private ToggleButtonAction[]
        flagPropActions; 

    private ToggleButtonAction 
        setColoringEnabledAction,
        atomSymbolsVisibleAction,
        explicitHAction,
        grinvAction,
        atomNumbersVisibleAction,
        atomMappingVisibleAction,
        lonePairsVisibleAction,
        blensAction,
        rgroupsAction,
        ezVisibleAction;

    private ToggleButtonActionGroup
        clean2dOptActions,
        clean3dOptActions, 
        aromatizeLevelActions;
    
    private ToggleButtonAction
        animDragToSpinAction;

    private Cursor
        cursor = null;
    
    private transient CallbackIface
        pluginManager = null;

    private Point
        keyPressWindowLocation = null;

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
            cursor = getCurrentCursor();

            // The Window and the cursor to set are queued for the "MRV-setCursor" thread, which
            // receives them through runArgs.
            runArgs.addElement(new Object[] { "MRV-setCursor", container });
            try {		
                new Thread(this, "MRV-setCursor").start();
            }
            catch (SecurityException e) {
                System.err.print("security -> cannot start cursor setting thread -> DEADLOCK danger...");
                System.err.flush();

                Component comp;

                // When the thread cannot be started, the queued entry is taken back here under the
                // runArgs lock and the cursor is applied on the calling thread. The entry taken is
                // the oldest one in the queue, not necessarily the one just added.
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

    /**
     * Only the default and wait cursors are put on this panel and its window. Any other type is
     * replaced there by the default cursor, and the original cursor goes only to the subclass
     * hook. A null cursor counts as the default type and is passed to setCursor as null, which in
     * AWT means inheriting the parent's cursor.
     */
    private void setMarvinCursor(Cursor c, Component container) {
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

    /**
     * Case-insensitive. "true", "on" and "all" are the only values that count as true. Null and
     * anything else give false.
     */
    protected static boolean isTrue(String value) {
        if (value != null) {
            value = value.toLowerCase();
            return value.equals("true") || value.equals("on") || value.equals("all");
        }
        return false;
    }

    /**
     * Returns the location of the topmost ancestor, not a sum of the offsets along the chain. It
     * starts from this panel, so it never returns null.
     */
    private Point getAbsoluteLocation() {
        Component comp = this;
        Point p = null;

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

    /**
     * True only if beginKeyPress was called and the top-level container is still at the same
     * location. The saved location is not cleared here; resetKeyPress does that.
     */
    public boolean endKeyPress() {
        if (keyPressWindowLocation != null){
            Point p = getAbsoluteLocation();
		
            if (keyPressWindowLocation.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For an applet, the name is resolved against the applet's document base, and a malformed URL
     * yields null. Otherwise it is passed to the default Toolkit as a file name.
     */
    public Image getImage(String fname){
        Image i = null;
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
        // The window is unregistered from changeListeners before disposal, so later property
        // changes are not sent to a disposed window.
        if (w instanceof PropertyChangeListener && changeListeners != null) changeListeners.removePropertyChangeListener((PropertyChangeListener)w);
        w.setVisible(false);
        w.dispose();
    }

    private void createVecs() {
        if (changeListeners == null) changeListeners = new PropertyChangeSupport(this);
    }
    
    /** Starts an internal timer that generates an action event with the specified
     * command after a delay.
     *
     * @param command the action command to be carried out after the delay
     * @see MolPanel#actionPerformed
     */
    protected void startTimer(String command) {
        // The command is kept in a shared field rather than in the timer. If startTimer is called
        // again within the 20 ms delay, both timers deliver the later command.
        nextTimerAction = command;
        Timer timer = new Timer(20, this);
        timer.setRepeats(false);
        timer.start();
    }

    private void initActions() {
        // The token order fixes the index of each format in saveimgFormatExists, saveimgActions
        // and postimgActions. All three arrays share the same index per format.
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

        // Nine key bindings with no modifiers. Each is registered under its own command name
        // through createAction.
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
                
        // The menu-shortcut key with Insert is an alternative copy key, as Shift+Insert is for
        // paste. The first keystroke in each array is the one shown as the action's accelerator.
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
        // dispopts packs several settings as bit fields: implicit H in bits 0-1, navmode in bits
        // 3-5, colour scheme in bits 6-7, chirality in bits 14-15, rendering in bits 17-19 and
        // quality in bit 23. For example, 0x20048 gives implicit H 0, navmode 1, colour scheme 1
        // and rendering 1.
        implicitHActions.setSelectedIndex(dispopts & 3);
        
        // This must run before rbPropActions is filled, because it creates navmodeActions.
        initNavmodeActions(dispopts);
        colorSchemeActions = new ToggleButtonActionGroup("colorScheme", COLOR_SCHEMES, COLOR_SCHEME_LABELS);
        colorSchemeActions.setSelectedIndex((dispopts & 0xc0) >> 6);
        renderingActions = new ToggleButtonActionGroup("rendering", RENDERING_STYLES, RENDERING_LABELS);
        renderingActions.setSelectedIndex((dispopts & 0xe0000) >> 17);                    
        Object[] dqLevels = { new Integer(0),
                              new Integer(1) };
        dispQualityActions = new ToggleButtonActionGroup("dispQuality", dqLevels, QUALITY_LABELS);
        dispQualityActions.setSelectedIndex((dispopts & 0x800000) >> 23);
        // Display quality cannot be changed on a runtime whose version string starts with "1.1".
        dispQualityActions.setEnabled(!verStr.startsWith("1.1"));
	    chiralitySupportActions = new ToggleButtonActionGroup("chiralitySupport", RS_OPTIONS, CHIRALITYSUPPORT_LABELS);
        chiralitySupportActions.setSelectedIndex((dispopts & 0xc000) >> 14);

        rbPropActions = new ToggleButtonActionGroup[6];
        rbPropActions[0] = implicitHActions;
        rbPropActions[1] = navmodeActions;
        rbPropActions[2] = colorSchemeActions;
        rbPropActions[3] = renderingActions;
        rbPropActions[4] = dispQualityActions;
	    rbPropActions[5] = chiralitySupportActions;
        for(int i = 0; i < rbPropActions.length; i++) {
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
        // userSettings must already be set here, since the initial clean and aromatize options are
        // read from it.
        clean2dOptActions = new ToggleButtonActionGroup("clean2d", CLEAN2D_OPTS, CLEAN2D_LABELS);
        clean3dOptActions = new ToggleButtonActionGroup("clean3d", CLEAN3D_OPTS, CLEAN3D_LABELS);
        aromatizeLevelActions = new ToggleButtonActionGroup("aromatize", AROMATIZE_OPTS, AROMATIZE_LABELS);

        setClean2dOpts(userSettings.getClean2dOpts());
        setClean3dOpts(userSettings.getClean3dOpts());
        setAromatizeMethod(userSettings.getAromatizeMethod());
        
        // These listeners are attached after the setters above, so changes those setters make to
        // the groups are not reported back to this panel.
        clean2dOptActions.addPropertyChangeListener(this);
        clean3dOptActions.addPropertyChangeListener(this);
        aromatizeLevelActions.addPropertyChangeListener(this);

        animDragToSpinAction = new ToggleButtonAction("dragToSpin", RESOURCES.getString("animDragToSpinLabel"));
        animDragToSpinAction.setSelected(true);

        openMSpaceAction = createAction("openMSpace", RESOURCES.getString("openMSpaceLabel"), 
            KeyStroke.getKeyStroke(KeyEvent.VK_M, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));

        // The plugin manager is created only once. Plugins count as available if a plugin config
        // exists or the "toolfiles" parameter is given.
        if(pluginManager == null && pluginsAvailable()) { 
            initPluginManager();
        }
        if(pluginManager != null) {
            initPluginActions();
        }
    }

    /**
     * A null accelerator binds no key, but the action is still placed in the action map under its
     * command.
     */
    protected final MAction createAction(String cmd, String caption,
    					 KeyStroke accelerator) {
	MAction action = new MAction(cmd, caption, accelerator);
	initAccelerators(action, (accelerator != null)
                              ? new KeyStroke[] { accelerator } : null);
	return action;
    }

    /**
     * The array must contain at least one keystroke. Its first element becomes the displayed
     * accelerator, and all of them are bound.
     */
    protected final MAction createAction(String cmd, String caption,
    					 KeyStroke[] accelerators) {
	MAction action = new MAction(cmd, caption, accelerators[0]);
	initAccelerators(action, accelerators);
	return action;
    }
    
    /**
     * Each keystroke is bound both when the panel has focus and when a descendant has it. The
     * action is registered under its action command, so a later action with the same command
     * replaces it in the action map.
     */
    protected final void initAccelerators(Action action, KeyStroke[] accelerators) {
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
    
    /**
     * navmodeMap lists navigation levels in menu order. If the level encoded in dispopts is not in
     * the map, the selected index stays -1.
     */
    private void initNavmodeActions(int dispopts) {
        String[] modes = new String[navmodeMap.length];
        String[] labels = new String[navmodeMap.length];
        int selectedIndex = -1;

        for (int i = 0; i < navmodeMap.length; i++) {
            int level = navmodeMap[i];
            modes[i] = MM_MODES[level];
            // Level 0 uses navmodeNoneLabel instead of the standard label when one has been set.
            if (level == 0 && navmodeNoneLabel != null) {
               labels[i] = navmodeNoneLabel;
            }
            else {
                labels[i] = MM_LABELS[level];
            }
            if (((dispopts & 0x38) >> 3) == level) selectedIndex = i;
        }
        navmodeActions = new ToggleButtonActionGroup("navmode", modes, labels);
        navmodeActions.setSelectedIndex(selectedIndex);
        
        for (int i = 0; i < navmodeMap.length; i++) {
            // The level is shifted into its dispopts position before the comparisons. Levels 0, 1,
            // 3 and 4 map to F5, F6, F7 and F8, and level 2 maps to Shift+F7. Any other level gets
            // no key.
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
	navmodeActions.initInputMap(this, JComponent.WHEN_FOCUSED);
	navmodeActions.initInputMap(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	// These keys are also bound for the whole focused window, so they work even when focus is
	// outside this panel.
	navmodeActions.initInputMap(this, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    
    /**
     * Transient fields are not serialized, so the loader list and the lock object have to be
     * recreated before use.
     */
    private void initTransient() {
        loaders = new Vector();
        molPanelLock = new Object();
    }
    
}
