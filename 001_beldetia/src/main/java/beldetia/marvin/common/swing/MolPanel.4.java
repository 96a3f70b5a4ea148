package beldetia.marvin.common.swing;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Superclass for Marvin Sketch and Marvin View.
 * Among general convenient functions serves as a base for adding custom functionalities (i.e. actions) to those applications.  
 */
public abstract class MolPanel extends JPanel implements CallbackIface, Runnable, ClipboardOwner, KeyListener,
        ActionListener, DispOptConsts, PropertyChangeListener, ParentPanelIface {
    private static final ResourceBundle RESOURCES;

    private transient JMenu toolsMenu = null;

    /**
     * Painting settings shared by the panel, such as the background
     */
    public final MolPainterCommon painterCommon = new MolPainterCommon();

    protected JApplet applet = null;

    protected Vector actionListeners = new Vector();

    /**
     * The default help file
     */
    protected URL defaultHelpURL = null;
    /**
     * The default quick help file
     */
    protected URL defaultQuickHelpURL = null;
    /**
     * Action to run on the next timer event
     */
    protected String nextTimerAction = null;

    /**
     * Loader queue. It is guarded by its own monitor and advanced by
     * callback("MolLoaderFinished").
     */
    private transient Vector loaders;

    private boolean incompatibleClassErrorDisplayed = false;
    private int debug = 0;
    /**
     * Queue of work for run(). Entries are either String[] error messages or Object[] commands.
     */
    private Vector runArgs = new Vector();

    private transient CallbackIface loadsave = null;

    // editBonds items
    private MAction aromatizeAction, dearomatizeAction, regenBondsAction;
    // editAddH, editRemoveH
    private MAction hAtomsAddAction, hAtomsRemoveAction;

    // edit S-groups items
    private MAction contractSgroupAction, expandSgroupAction;
    // edit clean items
    private MAction clean2dAction, clean3dAction, clean2dWedgeBondsAction, clean3dSelectConformerAction;

    private ToggleButtonActionGroup clean2dOptActions, clean3dOptActions, aromatizeLevelActions;

    /**
     * Maps a molecule path to the Molecule array loaded from it. Entries are only ever added here.
     */
    private Hashtable molCache = new Hashtable();
    private boolean cacheMols = false;

    private Cursor cursor = null;

    private static Clipboard mclipboard;

    private transient CallbackIface pluginManager = null;
    private transient MAction[] pluginActions;
    private transient String[] pluginGroups;
    private transient char[] pluginGroupMnemonics;

    /**
     * The method by help of which general components of Marvin
     * can send messages to each other.
     * Returns <code>null</code> for messages it does not answer;
     * in case of <code>error</code> it calls {@link #error(String, Throwable) error()}
     * or firewallError().
     * @see beldetia.marvin.util.CallbackIface
     */
    public Object callback(String cmd, Object arg) {
        // cmd must not be null. For "hourglass", arg must not be null either. Any other arg still
        // returns TRUE.
        if (cmd.equals("hourglass")) {
            if (arg.equals("begin")) {
                beginHourglass();
            } else if (arg.equals("end")) {
                endHourglass();
            }
            return Boolean.TRUE;
        } else if (cmd.equals("setFileFromLoadSave")) {
            // Requires loadsave to be set. The file it reports is announced to the listeners as a
            // "file" event.
            setFile((File) loadsave.callback("getFile", null));
            fireActionEvent(new ActionEvent(this, 0, "file"));
            return null;
        } else if (cmd.equals("error")) {
            if (arg instanceof SecurityException) {
                firewallError((SecurityException) arg, null);
            } else if (arg instanceof IncompatibleClassChangeError) {
                // The incompatible-class warning is printed and shown at most once per panel.
                // Later such errors are ignored.
                if (incompatibleClassErrorDisplayed) {
                    return null;
                }
                incompatibleClassErrorDisplayed = true;
                System.err.println("Incompatible classes. Check your CLASSPATH.");
                ((Throwable) arg).printStackTrace();
                // The message is queued for run(), which shows it as a dialog on the event thread.
                runArgs.addElement(new String[] {
                    "I loaded a class file that is incompatible with me.\nYou might have the Marvin class library in your CLASSPATH,\nand it interferes with my classes.\nPlease do not use global CLASSPATH settings!",
                    "Incompatible class loaded" });
                SwingUtilities.invokeLater(this);
            } else {
                // Any other error argument must be an Object[] whose first element is a Throwable.
                // A String second element becomes the error message. A URL second element is
                // treated as a security failure for that URL's protocol, and the Throwable is cast
                // to SecurityException.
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
            Object ret = molCache.get(arg);
            if ((ret != null) && (debug > 0)) {
                System.err.println("CACHE --> " + arg);
            }
            return ret;
        } else if (cmd.equals("MolLoaderFinished")) {
            MolLoader ml = (MolLoader) arg;
            long id = ml.getId();
            File file = ml.getFile();
            // Only the second run of the loader with id 0 makes a loaded file the panel's current
            // file. The panel and the load/save helper are updated together under the panel lock,
            // so both see the same file.
            if ((file != null) && (id == 0) && (ml.isSecondRun())) {
                synchronized (getMolPanelLock()) {
                    setFile(file);
                    if (loadsave != null) {
                        loadsave.callback("setFile", file);
                    }
                }
            }

            // A loader passes through here twice. After its first run it is removed from the
            // queue, the next loader is started, and the loader is sent back to the event thread.
            // After its second run only the hourglass is ended.
            if (!ml.isSecondRun()) {
                // Loaders with ids from 0x30000 up to, but not including, 0x40000 are always
                // cached. For example, 0x3ABCD is cached and 0x40000 is not. Other loaders are
                // cached only while cacheMols is set.
                boolean cacheThis = (id >= 0x30000) && (id < 0x40000);
                if (!ml.isSecondRun()) {
                    Molecule[] moles = ml.getMols();
                    String molspec = ml.getPath();
                    // The cache key is the loader's path and the value is the whole Molecule
                    // array. A later load of the same path replaces the earlier entry.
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
                    // removeElement drops only the first matching entry. If the size did not
                    // shrink by exactly one, this loader was not queued. A non-null marker is then
                    // returned and the second run is never scheduled.
                    int s = loaders.size();
                    loaders.removeElement(ml);
                    if (loaders.size() != (s - 1)) {
                        return new Object();
                    }
                    // Only the first queued loader whose thread is not alive is started, so
                    // finishing one loader releases at most one other.
                    Enumeration e = loaders.elements();
                    while (e.hasMoreElements()) {
                        MolLoader ml1 = (MolLoader) e.nextElement();
                        if (!ml1.isAlive()) {
                            ml1.startThread();
                            break;
                        }
                    }
                }
                // The second run is prepared here but executed on the event dispatch thread. It
                // reports back through this method with isSecondRun() true.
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
        // Listeners are called synchronously, in the order they were registered. An exception from
        // one listener stops the rest.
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
            mvf = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", this);
        } catch (SecurityException se) {
            firewallError(se, null);
        }
        // If the view module cannot be loaded, the firewall error is reported and no frame is
        // opened.
        if (mvf != null) {
            mvf.callback("setIndex", new Integer(0));
            mvf.callback("setMolPanel", this);
            mvf.callback("setSketchDoc", sketchDoc);
            mvf.callback("setText", sketchDocText);
            // The frame receives its index, panel, document and text before newPanel. newPanel
            // gets 3 for a wide frame and 2 otherwise.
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
        // runArgs is a queue, and each call of run() takes exactly one entry from it. Every
        // addElement must be paired with one invokeLater(this). Otherwise elementAt(0) fails on an
        // empty queue, or entries are left behind.
        synchronized (runArgs) {
            x = runArgs.elementAt(0);
            runArgs.removeElementAt(0);
        }
        // A "MRV-setCursor" entry carries the target component at index 1. The cursor itself comes
        // from the cursor field when the inner task runs.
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
            // A String[] entry is {message, title}. It is shown as an error dialog at the end of
            // run().
            s = (String[]) x;
	} else if (x instanceof Object[]) {
            Object[] a = (Object[]) x;
            // Every Object[] command runs between beginHourglass and endHourglass. The finally
            // block ends the hourglass even when the command throws.
            beginHourglass();
            try {
                if (a[0].equals("clean")) {
                    clean(((Integer) a[1]).intValue());
                } else if (a[0].equals("clean3dSelConf")) {
                    showConformers(((Integer) a[1]).intValue(), (Molecule) a[2]);
                } else if (a[0].equals("clean2dWedgeBonds")) {
                    int fnum = ((Integer) a[1]).intValue();
                    Molecule mol = (Molecule) a[2];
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
                        // The Tools menu is enabled again whether or not the plugin succeeds.
                        pluginManager.callback("runPlugin", new Object[] { pluginName, m, len });
                    } finally {
                        toolsMenu.setEnabled(true);
                    }
                }
            } finally {
                endHourglass();
            }
        }
        if (s != null) {
            // The dialog is opened after the queue lock has been released.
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
        // The pending timer action is read once, so the whole handling of this event sees one
        // value. A Timer event with no pending action falls through to the action command branch.
        String timerAction = nextTimerAction;
        String actionCommand = ae.getActionCommand();
        if ((sr instanceof Timer) && (timerAction != null)) {
            if (timerAction.equals("choosebg")) {
                Color newbg = showBackgroundColorChooserDialog(this, painterCommon.getBackground());
                if (newbg != null) {
                    // The default background is set before the current one, for the chooser result
                    // as well as for the white and black commands.
                    setDefaultMolbg(newbg);
                    setMolbg(newbg);
                }
            } else if (timerAction.startsWith("regenBonds")) {
                int fmolno = 0;
                try {
                    // "regenBonds" is 10 characters long, so "regenBonds2" regenerates the bonds
                    // of molecule 2. A non-numeric suffix aborts without regenerating.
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
                    // "clean-" is 6 characters long, so "clean-1" cleans file 1. An unparsable
                    // number is ignored silently.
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
                // The colour chooser is not opened here. It opens on the timer event that handles
                // "choosebg".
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
        // The clipboard is looked up once and kept in a static field. If system clipboard access
        // is refused, the local fallback is kept for all later calls.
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
        MObject o = sketchDoc == null ? null : sketchDoc.getObjectContainingSelection();
        // A selection inside a text box is copied as plain text with no owner. Anything else is
        // copied as a molecule through a copier module chosen by format.
        if (o != null && o instanceof MTextBox) {
            MTextBox tb = (MTextBox) o;
            StringSelection transferable = new StringSelection(tb.getSelectedString());
            getMClipboard().setContents(transferable, null);
        } else {
            // format must not be null. "ole" and "smiles" pick their own copiers, and every other
            // value uses the general molecule copier.
            CallbackIface copier = (CallbackIface) MarvinModule.load(format.equals("ole") ? "common.swing.OleCopy"
                    : format.equals("smiles") ? "common.swing.MolSelectionSmi" : "common.swing.MolSelection", this);
            Object args[] = new Object[5];
            Molecule mol = (Molecule) sketchDoc.getMainMoleculeGraph();
            // The copier runs while holding the molecule's lock, so the molecule cannot change
            // while it is being copied.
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
        // Inside an applet, the about file is resolved against the applet code base. Otherwise it
        // is a classpath resource. Both return null if resolution fails.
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
            // A leading "/" makes the name absolute on the classpath instead of relative to this
            // class's package. For example, "doc/help.html" becomes "/doc/help.html".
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
        // A parameter naming a resource that cannot be found falls back to the default help URL.
        return url != null ? url : defaultHelpURL;
    }

    private URL getQuickHelpURL() {
        URL url = getURLProperty(getQuickHelpPropertyName());
        return url != null ? url : defaultQuickHelpURL;
    }

    // returns null if the menu is not there and no menu named afterName exists
    protected static JMenu insertMenu(ResourceBundle r, String labelKey, String name, String afterName, JRootPane rp) {
        JMenuBar menubar = getMarvinMenuBar(rp);
        JMenu toinsert = null, menu;
        int index = -1;
        // The scan stops at the first menu named name. afterName only records a position for a new
        // menu, and the last match seen before the stop wins.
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
            // No existing menu and no afterName menu means nothing is inserted and null is
            // returned.
            if (index < 0) {
                return null;
            }
            toinsert = SwingUtil.createMenu(r, labelKey);
            toinsert.setName(name);
            if (menubar != null) {
                // The new menu goes directly after the afterName menu.
                menubar.add(toinsert, index + 1);
                updateMarvinMenuBar(rp, menubar);
            }
        } else {
            SwingUtil.initButton(toinsert, r, labelKey);
        }
        // The returned menu is always emptied, whether it was found or newly created, so callers
        // fill it from scratch.
        toinsert.removeAll();
        return toinsert;
    }

    /**
     * Only the first menu with a matching name is removed.
     */
    protected static void removeMenu(String menuName, JRootPane rp) {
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
        // Popup and menu bar variants differ only in this offset and in the mnemonics, which are
        // set for menu bar menus only.
        int displ = popup ? 44 : 0;
        createVecs();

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
        // The clean option groups sit between separators, under the clean command of their own
        // dimension.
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
        // Without a plugin manager there is no Tools menu, and null is returned.
        if (pluginManager == null) {
            return null;
        }
        toolsMenu = createMenuG("tools");
        if (container != null) {
            container.add(toolsMenu);
        }
        HashMap submenus = new HashMap();
        // pluginActions, pluginGroups and pluginGroupMnemonics are parallel arrays. Entries at the
        // same index describe the same plugin.
        for (int i = 0; i < pluginActions.length; i++) {
            // Plugins with a null or empty group go directly into the Tools menu.
            if (pluginGroups[i] == null || pluginGroups[i].equals("")) {
                pluginActions[i].addTo(toolsMenu, 0, actionListener);
            } else {
                // A group's submenu is created when the group first appears. Its mnemonic comes
                // from the first plugin in that group.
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

}
