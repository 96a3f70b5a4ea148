package beldetia.marvin.common.swing;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public abstract class MolPanel extends JPanel implements CallbackIface, Runnable, ClipboardOwner, KeyListener, ActionListener, DispOptConsts, PropertyChangeListener, ParentPanelIface {
    protected static CallbackIface JAVA12_UTIL;
    public final MolPainterCommon painterCommon = new MolPainterCommon();
    private Color molbg;
    public PropertyChangeSupport changeListeners = null;

    protected JApplet applet = null;
    private MolPanel parentMolPanel;
    private Properties properties = new Properties();
    private UserSettings userSettings;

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
    protected ToggleButtonActionGroup navmodeActions;
    private ToggleButtonActionGroup clean2dOptActions;
    private ToggleButtonActionGroup clean3dOptActions;
    private ToggleButtonActionGroup aromatizeLevelActions;
    private ToggleButtonAction animDragToSpinAction;

    private Hashtable vframes = new Hashtable();
    private transient MAction[] pluginActions;

    protected final void unregWindows() {
        // Lock held while iterating, so showWindow and hideWindow cannot change the table
        // mid-enumeration.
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
            // Value 1 marks a shown window. A hidden window stays in the table with value 0, so
            // unregWindows still disposes it.
            vframes.put(win, new Integer(1));

            if (win instanceof Frame) {
                // Without the helper, the frame is made visible but is not unminimized.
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
                vframes.put(win, new Integer(0));
                win.setVisible(false);
                win.dispose();
            }
        }
    }

    public final JApplet getApplet() {
        return applet;
    }

    /**
     * Keys are lower-cased so getParameter, which lower-cases its argument, can find them. The
     * user settings are merged in after the given properties, and init(0) then re-reads the
     * combined set. userSettings must already exist here.
     */
    public void setProperties(Properties props) {
        Enumeration names = props.propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            this.properties.put(name.toLowerCase(), props.getProperty(name));
        }
        userSettings.addWithLCKeysTo(this.properties);
        init(0);
    }

    public final Properties getProperties() {
        // Returns a clone, so changes by the caller do not reach this panel's lookup table.
        return (Properties) properties.clone();
    }

    // Looks up the first of the "|"-separated names that has a value.
    public final String getParameter(String name) {
        String lcName = name.toLowerCase();
        StringTokenizer tokenizer = new StringTokenizer(lcName, "|");
        while (tokenizer.hasMoreTokens()) {
            String key = tokenizer.nextToken();
            String value = properties.getProperty(key);
            if (value == null && applet != null) {
                if (parentMolPanel != null && (key.equals("mol") || key.startsWith("cell"))) {
                    return null;
                }
                value = applet.getParameter(key);
            }
            if (value != null) {
                // Every found value, local or from the applet, is passed through JavaScript
                // unescaping before it is returned.
                return EncodingUtil.unescapeJs(value);
            }
        }
        return null;
    }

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
        // changeListeners starts as null, so it is created before use. A listener is registered
        // both as a component listener and with changeListeners.
        createVecs();
        super.addPropertyChangeListener(plis);
        changeListeners.addPropertyChangeListener(plis);

        // The panel itself is kept off userSettings, so it does not get settings events through
        // this path.
        if (plis != this) {
            if (userSettings != null) {
                userSettings.addPropertyChangeListener(plis);
            }
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener plis) {
        super.removePropertyChangeListener(plis);
        // Unlike add, this removes from userSettings even for the panel itself.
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

    protected Vector menuBarChangeListeners = new Vector();

    public void addMenuBarChangeListener(MenuBarChangeListener mbcl) {
        // Duplicates are ignored, so a listener is never attached twice.
        if (menuBarChangeListeners.contains(mbcl)) { return; }

        menuBarChangeListeners.addElement(mbcl);
    }

    protected Vector actionListeners = new Vector();

    public void addActionListener(ActionListener alis) {
        // The duplicate check keeps each action from notifying the same listener twice.
        if (actionListeners.contains(alis)) { return; }

        actionListeners.addElement(alis);

        addActionListenerToMyActions(alis);
    }

    /**
     * All action fields must already be constructed. Only pluginActions may be null.
     */
    private void addActionListenerToMyActions(ActionListener alis) {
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
        Color prevBg = super.getBackground();

        super.setBackground(bg);

        changeProperty("background", ColorParser.toString(bg));

        if (changeListeners != null) {
            changeListeners.firePropertyChange("background", prevBg, bg);
        }

        // The event is fired even when the color is unchanged, because PropertyChangeSupport
        // itself drops events whose old and new values are equal. bg must not be null once a
        // previous background exists, since equals is called on it.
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
        MolPainterCommon pc = painterCommon;

        molbg = color;
        pc.setBackground(color);

        if (changeListeners != null) {
            changeListeners.firePropertyChange("molbg", oldColor, color);
        }

        // Same rule as setBackground: color must be non-null when an old color exists, and repaint
        // is skipped if the color is unchanged.
        if (oldColor != null && color.equals(oldColor)) { return; }

        repaintMols();
    }

    public final void setSketchMolbg2d(Color bg) {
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
     * The painter is updated first, so the menu refresh and the change event both see the new
     * flags. fireDispoptsChange compares against the previous value and decides whether a repaint
     * is needed.
     */
    public void setDispopts(int dispopts, boolean isChangeUserProps, boolean isChangeMenu) {
        int prevDispopts = painterCommon.getDispopts();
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
        // Chirality support is the two-bit field 0xc000, starting at bit 14. For example, csupport
        // 2 gives 0x8000. This change is saved to user properties and updates the menu.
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
        // & binds tighter than |, so the low two implicit-H bits are cleared first and then
        // replaced. This changes only the display; user properties are left as they are.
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
        int flags = type ? 4 : 0;
        // Bit 0x4 is explicit H visibility. Like setImplicitH, this leaves user properties
        // untouched.
        setDispopts(painterCommon.getDispopts() & ~4 | flags, false, true);
    }

    // changes ViewExplicitH
    public void setViewExplicitH(boolean flag) {
        changeProperty("viewExplicitH", flag ? "on" : "off");
        userSettings.setViewExplicitH(flag);
    }

    public boolean getDefaultExplicitH() {
        // Base version: explicit H defaults to shown, the setter does nothing, and there is no
        // property name.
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
        // Each set owns one bit of the 64-bit mask, and a set bit means hidden. Java uses only the
        // low six bits of a long shift count, so setn 64 maps to the same bit as set 0.
        return ((painterCommon.invisibleSets & (1L << setn)) == 0);
    }

    public void setAtomSetVisible(int setn, boolean on) {
        long invisibleSets = painterCommon.invisibleSets;
        if (on) {
            invisibleSets &= ~(1L << setn);
        } else {
            invisibleSets |= 1L << setn;
        }
        setInvisibleSets(invisibleSets);
    }

    public long getInvisibleSets() {
        return painterCommon.invisibleSets;
    }

    public void setInvisibleSets(long invset) {
        long invisibleSets = painterCommon.invisibleSets;
        if (invisibleSets != invset) {
            painterCommon.invisibleSets = invset;
            // changeListeners must have been created before the first real change, because it is
            // used here without a null check.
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
        // c must not be null. A null previous color counts as a change.
        if (!c.equals(prevc)) {
            painterCommon.setAtomSetColor(setn, c);
            repaintMols();
        }
    }

    public Color getBondSetColor(int setn) {
        return painterCommon.getBondSetColor(setn, null);
    }

    public void setBondSetColor(int setn, Color c) {
        // Bond sets are numbered 1 to 63, and anything outside that range is rejected. Atom sets
        // have no such check.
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
        // Reads the three navigation bits back as an index into MM_MODES. For example, dispopts
        // 0x10 gives MM_MODES[2].
        return MM_MODES[painterCommon.getDispopts() >> 3 & 7];
    }

    public void setNavmode(String navmodeStr) {
        int flags = getNavmodeFlags(navmodeStr);

        if (flags >= 0) {
            // A negative flag value means the mode name was unknown.
            setDispopts(painterCommon.getDispopts() & ~0x38 | flags, false, true);
        } else {
            throw new IllegalArgumentException("setNavmode(\"" + navmodeStr + "\"): bad argument");
        }
    }


    /**
     * Inverse of getNavmode: mode index 2 becomes flags 0x10. The result is -1 when the name is
     * not in MM_MODES, which setNavmode rejects.
     */
    private static int getNavmodeFlags(String navmodeStr) {
        for (int i = 0; i < MM_MODES.length; ++i) {
            if (MM_MODES[i].equals(navmodeStr)) {
                return (i << 3);
            }
        }
        return -1;
    }

    protected abstract void nextTransformMode();

    public void setAtomsize(double atomsize) {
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
        painterCommon.getBaseFont();

        painterCommon.setBaseFont(f);
        userSettings.setAtomFont(f);

        changeProperty("atomFont", f.getFamily());
    }

    protected boolean autoScale = false;

    public boolean getAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean autoScale) {
        Boolean bool = new Boolean(this.autoScale);
        this.autoScale = autoScale;
        changeProperty("autoscale", String.valueOf(autoScale));
        // Same precondition as setInvisibleSets: changeListeners must already exist. The old value
        // was captured before the field was overwritten.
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

    private String molFormat = "DEFAULT";

    public void setFormat(String format) {
        // changeListeners may still be null, so it is created before firing.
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
        // Bit 0x2000000 controls absolute stereo label display.
        setDispopts(painterCommon.getDispopts() & ~0x2000000 |
                (abslabel ? 0x2000000 : 0), false, true);
    }

    public boolean isAbsLabelVisible() {
        return painterCommon.isAbsLabelVisible();
    }

    public void setAtomSymbolsVisible(boolean visible) {
        // Bit 0x400 shows atom symbols.
        setDispopts(painterCommon.getDispopts() & ~0x400 |
                (visible ? 0x400 : 0), false, true);
    }

    public boolean isAtomSymbolsVisible() {
        return (painterCommon.getDispopts() & 0x400) != 0;
    }

    public void setEzVisible(boolean visible) {
        // Bit 0x10000 shows E/Z labels.
        setDispopts(painterCommon.getDispopts() & ~0x10000 |
                (visible ? 0x10000 : 0), false, true);
    }

    public boolean isEzVisible() {
        return (painterCommon.getDispopts() & 0x10000) != 0;
    }

    public boolean isBondLengthVisible() {
        // Bit 0x2000 is the bond length display flag.
        return (painterCommon.getDispopts() & 0x2000) != 0;
    }

}
