package beldetia.marvin.common.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JApplet;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Abstract panel holding the display options, molecule loaders and file, directory and image
 * properties; subclasses supply the repainting.
 */
public abstract class MolPanel extends JPanel
        implements CallbackIface, Runnable, ClipboardOwner, KeyListener, ActionListener,
        DispOptConsts, PropertyChangeListener, ParentPanelIface {
    private int debug = 0;
    public PropertyChangeSupport changeListeners = null;
    protected JApplet applet = null;
    private transient JColorChooser backgroundColorChooserPane = null;
    private transient JColorChooser foregroundColorChooserPane = null;
    private File moleculeFile = null;
    private File moleculeDirectory = null;
    private File imageFile = null;
    private URL imageSaveURL = null;
    private URL imageShowURL = null;
    private ToggleButtonActionGroup[] rbPropActions;
    private ToggleButtonActionGroup implicitHActions;
    protected ToggleButtonActionGroup navmodeActions;
    private int[] navmodeMap;
    private MAction copyAction;
    private MAction copySMILESAction;
    private MAction pasteAction;
    private MAction editSourceAction;
    private MAction editPreferencesAction;
    private ToggleButtonAction animDragToSpinAction;
    private double animFPS;
    private double animDelay;
    public final MolPainterCommon painterCommon = new MolPainterCommon();
    private ToggleButtonAction[] flagPropActions;
    private UserSettings userSettings;
    /**
     * Guarded by synchronizing on the vector itself.
     */
    private transient Vector loaders;
    private static final String NEW_THREAD_BUG_DESC;
    private static final ResourceBundle RESOURCES;

    public void setBondLengthVisible(boolean visible) {
        int mask = visible ? 0x2000 : 0;
        // Clears the bond length bit and sets it again only when visible, leaving every other
        // display bit as it was.
        setDispopts((painterCommon.getDispopts() & ~0x2000) | mask, false, true);
    }

    public boolean isRgroupsVisible() {
        return (painterCommon.getDispopts() & 0x4000000) != 0;
    }

    public void setRgroupsVisible(boolean visible) {
        // Same clear-then-set pattern for the R-group bit, 0x4000000.
        int mask = visible ? 0x4000000 : 0;
        setDispopts((painterCommon.getDispopts() & ~0x4000000) | mask, false, true);
    }

    public final void startLoader(String source, String options, long id, boolean contentsSpecified) {
        InputStream resourceStream = null;
        // A null or blank source is ignored without touching the hourglass.
        if (source == null || source.trim().length() == 0) {
            return;
        }
        if (!contentsSpecified) {
            // Options given separately stop the source from being split; a source without an
            // options part gets "" rather than null.
            if (options == null) {
                String[] parts = MFileFormatUtil.splitFileAndOptions(source);
                source = parts[0];
                options = parts[1] == null ? "" : parts[1];
            }
            resourceStream = tryToGetResource(source);
        }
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
            // With no loader the hourglass from above is undone at once. The return inside finally
            // also discards any other exception createLoader threw.
            if (loader == null) {
                endHourglass();
                return;
            }
        }
        int killed;
        int alive;
        // Holding the lock on loaders, any loader with the same id is killed before the new one is
        // added, so at most one loader per id stays in the list.
        synchronized (loaders) {
            killed = killLoaders0(id, id);
            loaders.addElement(loader);
            if (loader.contentsSpecified()) {
                // Content loaders run synchronously on the calling thread while the loaders lock
                // is still held.
                loader.run();
            } else {
                alive = 0;
                for (int i = 0; i < loaders.size(); i++) {
                    if (((MolLoader) loaders.elementAt(i)).isAlive()) {
                        alive++;
                    }
                }
                // A thread is started only when fewer than two listed loaders report alive;
                // otherwise the new loader is left in the list unstarted.
                if (alive < 2) {
                    loader.startThread();
                }
            }
        }
        // Each killed loader held one hourglass level; these are released after the lock is
        // dropped, keeping begin and end calls balanced.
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
        // changeListeners starts null and must be assigned before any setter that fires an event
        // is called.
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
        String pname;
        String pval;
        // Only fields whose masked bits differ are written to the user settings and passed to
        // changeProperty.
        if ((newDispopts & 3) != (oldDispopts & 3)) {
            pname = getDefaultImplicitHPropertyName();
            pval = IMPLICITH_LEVELS[newDispopts & 3];
            userSettings.put(pname, pval);
            changeProperty(pname, pval);
        }
        if ((newDispopts & 4) != (oldDispopts & 4)) {
            pname = getDefaultExplicitHPropertyName();
            // The explicit-H and any-bond settings are skipped when the subclass gives no property
            // name.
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
            // Bits 17 to 19 index RENDERING_STYLES; for example 0x40000 >> 17 = 2.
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
        int newDispopts = painterCommon.getDispopts();
        // Nothing is fired when the options are unchanged, and the result tells the caller whether
        // anything changed.
        if (oldDispopts == newDispopts) {
            return false;
        }
        // PropertyChangeSupport skips events whose old and new values are equal and non-null, so
        // only changed fields reach listeners.
        changeListeners.firePropertyChange("implicitH", IMPLICITH_LEVELS[oldDispopts & 3], IMPLICITH_LEVELS[newDispopts & 3]);
        changeListeners.firePropertyChange("explicitH", new Boolean((oldDispopts & 4) != 0), new Boolean((newDispopts & 4) != 0));
        // Bits 3 to 5 index MM_MODES; for example 0x18 >> 3 & 7 = 3.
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
        // The quality bit is reported as the integer 0 or 1.
        changeListeners.firePropertyChange("dispQuality", new Integer((oldDispopts & 0x800000) >> 23), new Integer((newDispopts & 0x800000) >> 23));
        changeListeners.firePropertyChange("downWedge", DOWNWEDGE_MODES[(oldDispopts & 0x100000) >> 20], DOWNWEDGE_MODES[(newDispopts & 0x100000) >> 20]);
        changeListeners.firePropertyChange("anyBond", ANYBOND_STYLES[(oldDispopts & 0x600000) >> 21], ANYBOND_STYLES[(newDispopts & 0x600000) >> 21]);
        int oldRsOptions = (oldDispopts & 0xc000) >> 14;
        int newRsOptions = (newDispopts & 0xc000) >> 14;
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
            int pval = (curDispopts & eshifts[2 * i]) >> eshifts[2 * i + 1];
            // The zero mask skips the navmode group, which is set from navmodeMap below.
            if (eshifts[2 * i] != 0) {
                rbPropActions[i].setSelectedIndex(pval);
            }
        }
        int nm = (curDispopts & 0x38) >> 3;
        int sel = -1;
        for (int i = 0; i < navmodeMap.length; i++) {
            // If no map entry matches, sel stays -1; when several match, the last one wins.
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
            flagPropActions[i].setSelected(pval);
        }
        implicitHActions.setEnabled(painterCommon.isImplicitHEnabled());
    }

    private InputStream tryToGetResource(String source) {
        InputStream resourceStream = null;
        if (!MFileFormatUtil.isURLOrFileName(source)) {
            return resourceStream;
        }
        beginHourglass();
        try {
            Container parent = applet;
            String resourceName = source;
            if (applet == null) {
                parent = this;
                // Without an applet a leading "/" makes the name absolute on the class path; with
                // an applet the name stays relative to the applet class's package.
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
        try {
            String[] parts = MFileFormatUtil.splitFormatAndOptions(options);
            flags = MFileFormatUtil.preprocessFormatAndOptions(parts);
            FileInputStream fis = new FileInputStream(file);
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
        // Every open failure has already been reported, so null is all the caller sees.
        if (importer == null) {
            return null;
        }
        RgMolecule m = new RgMolecule();
        try {
            // With flag bit 1 the whole input is read as one multi-set molecule.
            if ((flags & 1) != 0) {
                Molecule mol = MolLoader.readMultiSet(importer, m);
                return mol != null ? new Molecule[]{mol} : null;
            }
            Vector v = new Vector();
            // readMol fills the given molecule in place, so each one read needs a fresh RgMolecule
            // or every entry would be the same object.
            while (importer.readMol(m)) {
                v.addElement(m);
                m = new RgMolecule();
            }
            // An empty file gives null, not an empty array.
            if (v.size() > 0) {
                Molecule[] rv = new Molecule[v.size()];
                v.copyInto(rv);
                return rv;
            } else {
                return null;
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Cannot read file " + file.getName() + "\n" + "Error in line " +
                    min.getLineCount() + "\n" + e.toString(),
                    "Read error", JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

    private MolLoader createLoader(InputStream resourceIs, String source,
                                   long id, String options, boolean isContent)
            throws MalformedURLException, SecurityException {
        URL baseUrl = null;
        // Ids 65792 up to 66046 get the S option appended, with a comma when other options exist;
        // null options become just "S".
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
            // A resource stream carries no name, so when no format is given, the format the source
            // name implies is put in front of the remaining options.
            if (parts[0] == null &&
                    (parts[0] = MFileFormatUtil.getUnguessableFormat(source)) != null) {
                options = parts[0] + ":";
                if (parts[1] != null) {
                    options += parts[1];
                }
            }
            loader = new MolLoader(resourceIs, options, id, this, isContent);
        } else {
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
        int killed = killLoaders0(first, last);
        for (int i = 0; i < killed; i++) {
            endHourglass();
        }
    }

    /**
     * Returns the number of loaders killed so the caller can end that many hourglass levels.
     */
    private final int killLoaders0(long first, long last) {
        MolLoader loader;
        int killed = 0;
        synchronized (loaders) {
            // Walks backwards so removeElementAt never shifts an element that has not been visited
            // yet.
            for (int i = loaders.size() - 1; i >= 0; i--) {
                loader = (MolLoader) loaders.elementAt(i);
                long id = loader.getId();
                // The id range is inclusive at both ends; killLoaders0(id, id) kills exactly one
                // id.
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
        JColorChooser chooser = backgroundColorChooserPane;
        // Created lazily and kept, so the dialog reuses the same chooser each time.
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
        JColorChooser[] chooser = new JColorChooser[]{foregroundColorChooserPane};
        Color color = chooseColor(parent, defaultColor, chooser);
        // Keeps a chooser made by chooseColor so later dialogs reuse it.
        if (foregroundColorChooserPane == null) {
            foregroundColorChooserPane = chooser[0];
        }
        return color;
    }

    /**
     * The chooser array is an in/out slot: only a one-element array receives a newly made chooser,
     * and any other array gets a new chooser on every call.
     */
    public static Color chooseColor(Component parent, Color defaultColor, JColorChooser[] chooser) {
        String title = RESOURCES.getString("colorChooseDialogTitle");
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
        // The "directory" event fires before this one, and the new value is the argument even when
        // it was a directory.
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

}
