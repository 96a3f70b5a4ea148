package beldetia.marvin.beans;

import beldetia.formats.MolImporter;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Base of the viewer and editor beans. The pane holds a {@link MolPanel} as its content and
 * forwards the common display properties, parameters, menus and file handling to it. Property
 * changes of the panel are passed on to the listeners of the pane, and key events of the pane
 * to the panel. The panel is started when the pane is shown and stopped when it is removed.
 * <p>
 * Parameters are given as the text of a properties file ("name=value" lines). A subclass may
 * give default parameters in a resource next to its class, read by {@link #readResources}.
 */
public class MarvinPane extends JRootPane
        implements KeyListener, PropertyChangeListener, Externalizable {
    private static final long serialVersionUID = 1L;

    public static final String VERSION = VersionInfo.MARVIN_VERSION;

    /** Default parameters of the pane classes, read from their resources. */
    private static final Hashtable DEFAULT_PARAMS = new Hashtable();

    protected MolPanel molPanel;
    /** The window (or applet) the pane is shown in, null while not shown. */
    protected transient Container topLevelContainer;

    private String params = "";
    private transient boolean started;

    public MarvinPane(UserSettings settings) {
    }

    /** A bundle by name, in the languages the programs are set up for. */
    public static ResourceBundle getResourceBundle(String name) {
        return MolPanel.getResourceBundle(name);
    }

    /**
     * Reads the default parameters of a pane class from a properties resource next to the class.
     * A missing resource means no defaults.
     */
    protected static void readResources(Class c, String name) {
        try {
            InputStream in = c.getResourceAsStream(name);
            if (in != null) {
                Properties p = new Properties();
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
                DEFAULT_PARAMS.put(c, p);
            }
        } catch (IOException e) {
            System.err.println("Cannot read " + name + ": " + e.getMessage());
        }
    }

    protected void init(MolPanel panel) {
        init(panel, true);
    }

    /**
     * Places the panel into the pane and, if initChild, initializes it with the default
     * parameters of the pane class.
     */
    protected void init(MolPanel panel, boolean initChild) {
        molPanel = panel;
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        addKeyListener(this);
        if (initChild) {
            Properties defaults = (Properties) DEFAULT_PARAMS.get(getClass());
            if (defaults != null) {
                panel.setProperties(defaults);
            } else {
                panel.init();
            }
        }
    }

    public void addNotify() {
        super.addNotify();
        topLevelContainer = SwingUtilities.getWindowAncestor(this);
        if (!started) {
            started = true;
            molPanel.init();
        }
        molPanel.startstop(false);
    }

    public void removeNotify() {
        molPanel.startstop(true);
        topLevelContainer = null;
        super.removeNotify();
    }

    // ---------------- parameters

    public String getParams() {
        return params;
    }

    /** Sets the parameters: the text of a properties file. */
    public void setParams(String params) {
        Properties p = new Properties();
        try {
            p.load(new StringReader(params));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        this.params = params;
        molPanel.setProperties(p);
    }

    // ---------------- events

    /** Passes the property changes of the panel on to the listeners of this pane. */
    public void propertyChange(PropertyChangeEvent e) {
        firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
    }

    public void keyPressed(KeyEvent e) {
        molPanel.keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        molPanel.keyReleased(e);
    }

    public void keyTyped(KeyEvent e) {
        molPanel.keyTyped(e);
    }

    public void addActionListener(ActionListener l) {
        molPanel.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        molPanel.removeActionListener(l);
    }

    public void addMenuBarChangeListener(MenuBarChangeListener l) {
        molPanel.addMenuBarChangeListener(l);
    }

    // ---------------- menus

    public JMenu addSaveImageMenu(Container menu) {
        return molPanel.addSaveImageMenu(menu, null);
    }

    public JMenu addToolsMenu(Container menuBar) {
        return molPanel.addToolsMenu(menuBar, null);
    }

    public JMenu addHelpMenu(Container menuBar) {
        return molPanel.addHelpMenu(menuBar, false, null);
    }

    // ---------------- files, windows, errors

    public File getFile() {
        return molPanel.getFile();
    }

    public void setFile(File file) {
        molPanel.setFile(file);
    }

    public void setDirectory(File dir) {
        molPanel.setDirectory(dir);
    }

    /**
     * Asks for a file to open, starting in the current directory.
     * @return the chosen file, or null if cancelled
     */
    public File openFileDialog() {
        JFileChooser fc = new JFileChooser(molPanel.getDirectory());
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = fc.getSelectedFile();
        molPanel.setDirectory(f.getParentFile());
        return f;
    }

    /** Shows the panel's own open dialog, which loads the chosen file. */
    public void showFileOpenDialog() {
        molPanel.openMolfile(null, null);
    }

    public void showErrorDialog(String message, Throwable t) {
        molPanel.error(message, t);
    }

    public void beginHourglass() {
        molPanel.beginHourglass();
    }

    public void endHourglass() {
        molPanel.endHourglass();
    }

    public boolean isExitCanceled() {
        return molPanel.isExitCanceled();
    }

    /** Closes the auxiliary windows and saves the user settings if that is enabled. */
    public void exit() {
        molPanel.exit();
    }

    public void closeWindows() {
        molPanel.closeWindows();
    }

    // ---------------- settings

    public UserSettings getUserSettings() {
        return molPanel.getUserSettings();
    }

    /** Makes the other pane share the user settings of this one. */
    public void updateUserSettings(MarvinPane other) {
        MolPanel p = other.molPanel;
        UserSettings s = molPanel.getUserSettings();
        p.getUserSettings().removeOwner(p);
        p.setUserSettings(s);
        s.addOwner(p);
    }

    public boolean isSaveIniEnabled() {
        return molPanel.isSaveIniEnabled();
    }

    public void setSaveIniEnabled(boolean b) {
        molPanel.setSaveIniEnabled(b);
    }

    public void setExperimentalEnabled(boolean b) {
        molPanel.experimentalEnabled = b;
    }

    public int getDebug() {
        return molPanel.getDebug();
    }

    public void setDebug(int level) {
        molPanel.setDebug(level);
    }

    // ---------------- display properties

    public void setBackground(Color c) {
        super.setBackground(c);
        if (molPanel != null) {
            molPanel.setBackground(c);
        }
    }

    public Color getMolbg() {
        return molPanel.getMolbg();
    }

    public void setMolbg(Color c) {
        molPanel.setMolbg(c);
    }

    public void setAtomSetColor(int set, Color c) {
        molPanel.setAtomSetColor(set, c);
    }

    public double getAtomsize() {
        return molPanel.getUserSettings().getAtomSize();
    }

    public void setAtomsize(double size) {
        molPanel.setAtomsize(size);
    }

    public double getBondSpacing() {
        return molPanel.getBondSpacing();
    }

    public void setBondSpacing(double d) {
        molPanel.setBondSpacing(d);
    }

    public double getWireThickness() {
        return molPanel.painterCommon.getWireThickness();
    }

    public void setWireThickness(double d) {
        molPanel.setWireThickness(d);
    }

    public double getStickThickness() {
        return molPanel.painterCommon.getStickThickness();
    }

    public void setStickThickness(double d) {
        molPanel.setStickThickness(d);
    }

    public double getBallRadius() {
        return molPanel.getBallRadius();
    }

    public void setBallRadius(double d) {
        molPanel.setBallRadius(d);
    }

    public String getColorScheme() {
        return molPanel.getColorScheme();
    }

    public void setColorScheme(String s) {
        molPanel.setColorScheme(s);
    }

    public String getRendering() {
        return molPanel.getRendering();
    }

    public void setRendering(String s) {
        molPanel.setRendering(s);
    }

    public String getImplicitH() {
        return molPanel.getImplicitH();
    }

    public void setImplicitH(String s) {
        molPanel.setImplicitH(s);
    }

    public boolean getExplicitH() {
        return molPanel.getExplicitH();
    }

    public void setExplicitH(boolean b) {
        molPanel.setExplicitH(b);
    }

    public String getDownWedge() {
        return DispOptConsts.DOWNWEDGE_MODES[(molPanel.getDispopts() & 0x100000) >> 20];
    }

    public void setDownWedge(String s) {
        molPanel.setDownWedge(s);
    }

    public int getChiralitySupport() {
        return molPanel.getChiralitySupport();
    }

    public void setChiralitySupport(int c) {
        molPanel.setChiralitySupport(c);
    }

    public int getDispQuality() {
        return molPanel.getDispQuality();
    }

    public void setDispQuality(int q) {
        molPanel.setDispQuality(q);
    }

    public long getInvisibleSets() {
        return molPanel.getInvisibleSets();
    }

    public void setInvisibleSets(long sets) {
        molPanel.setInvisibleSets(sets);
    }

    public String getFormat() {
        return molPanel.getFormat();
    }

    public void setFormat(String format) {
        molPanel.setFormat(format);
    }

    public int getCleanDim() {
        return molPanel.getCleanDim();
    }

    public void setCleanDim(int dim) {
        molPanel.setCleanDim(dim);
    }

    public boolean isAtomSymbolsVisible() {
        return molPanel.isAtomSymbolsVisible();
    }

    public void setAtomSymbolsVisible(boolean b) {
        molPanel.setAtomSymbolsVisible(b);
    }

    /** Bean property "labels": the atom symbols. */
    public boolean isLabels() {
        return isAtomSymbolsVisible();
    }

    public void setLabels(boolean b) {
        setAtomSymbolsVisible(b);
    }

    public boolean isAtomNumbersVisible() {
        return molPanel.isAtomNumbersVisible();
    }

    public void setAtomNumbersVisible(boolean b) {
        molPanel.setAtomNumbersVisible(b);
    }

    public boolean isAtomMappingVisible() {
        return molPanel.isAtomMappingVisible();
    }

    public void setAtomMappingVisible(boolean b) {
        molPanel.setAtomMappingVisible(b);
    }

    public boolean isGrinvVisible() {
        return molPanel.isGrinvVisible();
    }

    public void setGrinvVisible(boolean b) {
        molPanel.setGrinvVisible(b);
    }

    /** Bean property "grinv": the graph invariants. */
    public boolean isGrinv() {
        return isGrinvVisible();
    }

    public void setGrinv(boolean b) {
        setGrinvVisible(b);
    }

    public boolean isEzVisible() {
        return molPanel.isEzVisible();
    }

    public void setEzVisible(boolean b) {
        molPanel.setEzVisible(b);
    }

    public boolean isBondLengthVisible() {
        return molPanel.isBondLengthVisible();
    }

    public void setBondLengthVisible(boolean b) {
        molPanel.setBondLengthVisible(b);
    }

    public boolean isSetColoringEnabled() {
        return molPanel.isSetColoringEnabled();
    }

    public void setSetColoringEnabled(boolean b) {
        molPanel.setSetColoringEnabled(b);
    }

    public boolean arePopupMenusEnabled() {
        return molPanel.arePopupMenusEnabled();
    }

    /** Bean property "popupMenusEnabled". */
    public boolean isPopupMenusEnabled() {
        return arePopupMenusEnabled();
    }

    public void setPopupMenusEnabled(boolean b) {
        molPanel.setPopupMenusEnabled(b);
    }

    // ---------------- serialization

    /** Writes a molecule (with its document properties) in MRV format. */
    protected static void writeMol(ObjectOutput out, Molecule mol) throws IOException {
        byte[] b = mol.toBinFormat("mrv");
        out.writeInt(b.length);
        out.write(b);
    }

    /** Reads a document written by {@link #writeMol}. */
    protected static MDocument readDoc(ObjectInput in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new MolImporter(new ByteArrayInputStream(b), "mrv").readDoc(null, null);
    }

    /** Reads a molecule written by {@link #writeMol}. */
    protected static Molecule readMol(ObjectInput in) throws IOException {
        return (Molecule) readDoc(in).getMainMoleculeGraph();
    }

    /** Writes the colours and the display options. */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(getBackground().getRGB());
        out.writeInt(getMolbg().getRGB());
        out.writeInt(molPanel.getDispopts());
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        setBackground(new Color(in.readInt()));
        setMolbg(new Color(in.readInt()));
        molPanel.setDispopts(in.readInt(), false, true);
    }
}
