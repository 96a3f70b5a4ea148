package beldetia.marvin.common.swing;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * Abstract superclass for swing applet and bean.
 */
public abstract class MolPanel extends JPanel 
    implements CallbackIface, Runnable,
               ClipboardOwner, KeyListener, ActionListener,
               DispOptConsts, PropertyChangeListener, ParentPanelIface {

    /**
     * Accessing experimental functionalities is allowed if this attribute is
     * true.
     */
    public boolean experimentalEnabled = false;

    private int cleanDim = 2;

    public final MolPainterCommon painterCommon = new MolPainterCommon();

    /* settings */
    protected JApplet applet = null;
    protected double bondFudge = 1.12;
    protected boolean guessBonds = false;
    protected int[] maxBonds = new int[256];

    private Properties         properties      = new Properties();
    private UserSettings userSettings;

    private String molFormat = "DEFAULT";

    private URL imageSaveURL = null, imageShowURL = null;

    private boolean[]       saveimgFormatExists;
    private MAction[]       saveimgActions;

    private boolean cacheMols = false;

    protected final Cursor[] navmodeCursors;

    private int waitcount = 0;

    private double animFPS;
    private double animDelay;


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
        if ((param = getParameter("devel")) != null) {
            experimentalEnabled = isTrue(param);
        }
        // Only values starting with '#' are decoded; any other value is ignored silently.
        if ((param = getParameter("background|bgcolor")) != null
                && param.length() != 0
                && param.charAt(0) == '#') {
            setBackground(Color.decode(param));
        }
        if ((param = getParameter("cleanDim")) != null) {
            setCleanDim(Integer.parseInt(param));
        }
        if ((param = getParameter("cleanOpts")) != null) {
            // The cleanDim parameter above must be read first, because it decides whether the
            // generic cleanOpts go to the 2D or the 3D cleaner. For 3D, the short codes O0 and OD
            // are turned into S{fast} and S{fine}.
            if (cleanDim == 3) {
                if (param.equals("O0")) param = "S{fast}";
                else if (param.equals("OD")) param = "S{fine}";
                setClean3dOpts(param);
            } else {
                setClean2dOpts(param);
            }
        }
        // These run after cleanOpts, so the dimension-specific parameters override the generic
        // one.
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
            setViewMolbg2d(Color.decode(param));
        } else if (cleanDim != 3) {
            setViewMolbg2d(color);
        }
        if ((param = getParameter("viewMolbg3d")) != null &&
                param.length() != 0 && param.charAt(0) == '#') {
            setViewMolbg3d(Color.decode(param));
        } else {
            // The 3D view background defaults to black rather than to the panel background.
            setViewMolbg3d(Color.black);
        }
        // The generic molbg is applied last and overwrites all four mode-specific backgrounds set
        // above. Without it, the overall molbg falls back to the default.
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

        if ((param = getParameter("showSets")) != null) {
            MStringTokenizer tokens = new MStringTokenizer(param, ',');
            // Every set starts hidden (all 64 bits on) and each listed set number clears its bit.
            // For example "showSets=0,2" leaves every bit on except bits 0 and 2. A long shift
            // uses only the low six bits of the count, so 64 acts like 0. A non-numeric entry
            // throws NumberFormatException out of molInit.
            long invisibleSets = -1;
            while ((param = tokens.trimNextToken()) != null) {
                invisibleSets &= ~(1L << Integer.parseInt(param));
            }
            painterCommon.invisibleSets = invisibleSets;
        }
        // A module that cannot be loaded, or is blocked by security, is reported and skipped, and
        // the remaining modules are still tried.
        if ((param = getParameter("preload")) != null) {
            MStringTokenizer tokens = new MStringTokenizer(param, ',');
            while ((param = tokens.nextToken()) != null) {
                try {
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
        // In an applet the URL may be relative to the page. Otherwise it must be absolute, or
        // MalformedURLException escapes molInit.
        if ((param = getParameter("imageSaveURL")) != null) {
            if (applet != null) {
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
        // The generic rendering comes after the mode-specific ones, so it overrides all four of
        // them when present.
        if ((param = getParameter("rendering")) != null) {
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
        // simpView is read after bondDraggedAlong and wins over it. A value of 0 means bonds are
        // dragged along, and any other number means they are not.
        if ((param = getParameter("simpView")) != null) {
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
        // Atom mapping, R-groups and atom symbols are shown when their parameter is absent.
        if ((param = getParameter("atomMappingVisible")) != null) {
            setAtomMappingVisible(isTrue(param));
        } else {
            setAtomMappingVisible(true);
        }
        if ((param = getParameter("lonePairsVisible")) != null) {
            setLonePairsVisible(isTrue(param));
        }
        if ((param = getParameter("grinv")) != null) {
            // Boolean's constructor gives true only for "true", ignoring case. Every other value
            // gives false.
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

        // Each token is read character by character. A '+' or '-' sets the sign used by the
        // letters that follow, and the sign resets to '+' at each new token. For example "+a-H"
        // gives aromatize 1 and hydrogenize -1. 'c' always turns auto clean on, whatever the sign.
        if ((param = getParameter("importConv")) != null) {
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
            // The value is matched against RS_OPTIONS, and its index becomes the chirality mode.
            // An unknown value leaves the mode unchanged.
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

        // Set indices run from 0 to 63, matching the 64 bits of the set mask. Colors are only
        // taken from values starting with '#'; other values are ignored.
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

        // These are reset on every call, so values from an earlier init do not linger. The frame
        // rate defaults to 10, and the delay to 0.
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

    
    /**
     * The probe asks the security manager about writing a file in the user's home directory; no
     * file is created. With no security manager, writing counts as allowed.
     */
    protected void checkWrite() {
        try {
            SecurityManager sm = System.getSecurityManager();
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
        // An image-save action is enabled only when its format exists and writing is allowed. Both
        // arrays must be non-null and at least as long as each other, index for index.
        for (int i = 0; i < saveimgActions.length; ++i) {
            saveimgActions[i].setEnabled(saveimgFormatExists[i] && enable);
        }
    }

    protected boolean regenBonds(int method) {
        try {
            CallbackIface dialog =
                (CallbackIface)MarvinModule.load("common.swing.RegenBonds", this);
            // The dialog module could not be loaded, so the settings stay untouched.
            if (dialog == null) {
                return false;
            }

            // The dialog receives, in this order: the panel, the method, the bond fudge factor,
            // the guess flag and the max-bond table. The three settings are then read back from
            // the dialog once "show" returns.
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
        // The panel lock is taken before each molecule's lock; keep this order.
        synchronized(getMolPanelLock()) {
            // A null array is a no-op.
            if (mols == null) {
                return;
            }
            for (int i = 0; i < mols.length; ++i) {
                Molecule m = mols[i];
                synchronized(m.getLock()) {
                    // Only the exact string "dearomatize", or a string starting with "aromatize",
                    // does anything. Other values leave the molecules unchanged.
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
        Component[] comps = menu.getMenuComponents();
        for (int i = 0; i < comps.length; ++i) {
            if (comps[i] instanceof JMenuItem) {
                JMenuItem jmi = (JMenuItem)comps[i];
                // Submenus are handled recursively. Action-backed items are skipped and never get
                // this listener added or removed.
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
        Properties p = properties;
        if (p != null) {
            if (value != null) {
                // Names are stored lower-cased, so names that differ only in case share one entry.
                p.put(name.toLowerCase(), value);
            } else {
                p.remove(name.toLowerCase());
            }
        }
    }


    /**
     * While waitcount is positive the wait cursor wins. Otherwise bits 3 to 5 of the display
     * options pick one of eight cursors; for example options 0x18 select index 3.
     */
    public Cursor getCurrentCursor() {
        // navigation mode bits of the display options select the cursor
        return (waitcount > 0) 
            ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
            : navmodeCursors[(getDispopts()&0x38) >> 3];
    }

    protected void initCursor() {
        initCursor(this);
    }

}
