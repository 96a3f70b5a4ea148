/*
 * Builds a Swing dialog around an MSpaceEasy scene that shows each molecule twice: once with
 * per-atom labels for the result values, and once with a molecular surface coloured by those
 * values. Callers set the molecules, result values, precision, palette name and property texts,
 * either through the setters or through the string-dispatched callback, and then call
 * getMSpaceDialog. That call creates the scene, picks the dialog's owner, fills the scene in init
 * and attaches a popup menu. The label colours taken from the surface palette are kept in
 * labelColors. LabelColorListener reuses them when the user switches label mode or base colour,
 * and the palette menu recomputes them.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * Callers can reach every setter and getter through callback, with the method name given as a
 * string.
 */
public class MSpacePluginDisplay implements CallbackIface {

    String title = "MarvinSpace";
    /**
     * Replaced on each getMSpaceDialog call by one of the three dialog classes chosen in
     * createDialog.
     */
    JDialog dialog = null;

    /**
     * One list per molecule, in the same order as mols; init and createPluginResultLabels cast
     * each entry to ArrayList and read it as per-atom numbers.
     */
    private ArrayList resultValues;
    private Molecule[] mols;
    private String[] propertyTexts;
    /**
     * Passed to createAtomLabels when building the result labels.
     */
    private int precision = 2;
    /**
     * Built-in palette name; init maps it to an id with ColorPaletteUtil, and the popup menu
     * preselects the entry equal to it.
     */
    private String palette = null;
    /**
     * Indexed by molecule; an entry is null when computeSurface returned null.
     */
    private MolecularSurfaceComponent[] surfComponents;
    /**
     * Holds the free-text labels made from propertyTexts, at most one per molecule; these are
     * recoloured only when the base colour changes.
     */
    private ArrayList molecularLabels;

    /**
     * labels[i] holds the atom labels of molecule i, or null when there are no result values for
     * it.
     */
    private Label[][] labels;
    /**
     * labelColors[i][j] is the RGB triple (floats) for labels[i][j]; it stays null for a molecule
     * whose surface was not coloured.
     */
    private float[][][] labelColors;

    /**
     * Shared by colorLabels and the label menu items, so the current label mode applies both when
     * colours are computed and when the user changes them.
     */
    private LabelColorListener lcl = new LabelColorListener();

    /**
     * Package-visible so the dialog classes can send removeAllComponents to it on dispose; it is
     * recreated by each getMSpaceDialog.
     */
    MSpaceEasy mspace;
    boolean install;
    URL codebase;
    boolean verbose = false;

    public MSpacePluginDisplay(boolean install, URL codebase) {
        this.install = install;
        this.codebase = codebase;
    }

    public MSpacePluginDisplay(boolean install, URL codebase, boolean verbose) {
        this.install = install;
        this.codebase = codebase;
        this.verbose = verbose;
    }

    /**
     * Dispatches on the prefix. Names starting with "get" return a value, names starting with
     * "set" return null after setting, and any other name returns null. For example,
     * "getPrecision" yields an Integer.
     */
    public Object callback(String s, Object objj) {
        if (s.startsWith("get"))
            return get(s, objj);
        else if (s.startsWith("set"))
            set(s, objj);
        return null;
    }

    // Get, set methods
    public String getTitle() {
        return title;
    }
    public void setTitle(String str) {
        title = str;
    }
    public Molecule[] getMolecules(){
        return mols;
    }
    public void setMolecules(Molecule[] mols){
        this.mols = mols;
    }
    public ArrayList getResultValues(){
        return resultValues;
    }
    public void setResultValues(ArrayList resultValues){
        // The outer list is copied, but the inner per-molecule lists are shared with the caller.
        this.resultValues = new ArrayList(resultValues);
    }
    public int getPrecision(){
        return precision;
    }
    public void setPrecision(int precision){
        this.precision = precision;
    }
    public String getPalette(){
        return palette;
    }
    public void setPalette(String palette){
        this.palette = palette;
    }
    public String[] getPropertyTexts() {
        return propertyTexts;
    }
    public void setPropertyTexts(String[] propertyTexts) {
        this.propertyTexts = propertyTexts;
    }

    /**
     * These overloads default to no parent and a black scene background.
     */
    public Dialog getMSpaceDialog(Component parent) throws Exception{
        return getMSpaceDialog(parent, Color.black);
    }

    public Dialog getMSpaceDialog() throws Exception{
        return getMSpaceDialog(null, Color.black);
    }

    public JDialog getMSpaceDialog(Color backgroundColor) throws Exception{
        return getMSpaceDialog(null, backgroundColor);
    }

    /**
     * mols must be set first, because its length sizes the scene. The scene is created before the
     * dialog, so that a dialog's dispose can reach it. The dialog must exist before init adds the
     * canvas to its content pane. pack comes last so the size set in init is taken into account.
     */
    public JDialog getMSpaceDialog(Component parent, Color backgroundColor) throws Exception{
        mspace = new MSpaceEasy(mols.length, 2, install, verbose, codebase);

        createDialog(parent);
        dialog.setTitle(title);
        init(backgroundColor);
        dialog.pack();
        return dialog;
    }

    /**
     * Looked up once and shared by all instances, for the ancestor search in createDialog.
     */
    private static Class dialogClass;
    private static Class frameClass;
    
    /* The dialog is owned by the nearest ancestor dialog or frame of the parent, if any. */
    private void createDialog(Component parent) {
        // The dialog ancestor is searched first; a frame owner is used only when no Dialog
        // encloses the parent, and no owner when neither does, including when parent is null.
        if (dialogClass == null) {
            dialogClass = classForName("java.awt.Dialog");
        }
        Dialog ancestorDialog = (Dialog)SwingUtilities.getAncestorOfClass(dialogClass, parent);
        if (ancestorDialog != null) {
            dialog = new DialogOwnedByDialog(this, ancestorDialog);
        } else {
            if (frameClass == null) {
                frameClass = classForName("java.awt.Frame");
            }
            Frame ancestorFrame = (Frame)SwingUtilities.getAncestorOfClass(frameClass, parent);
            if (ancestorFrame != null) {
                dialog = new DialogOwnedByFrame(this, ancestorFrame);
            } else {
                dialog = new DialogWithoutOwner(this);
            }
        }
    }

    /**
     * The label settings are set before any molecule is added. Molecule i is added twice: at index
     * 2*i it carries the result labels, and at index 2*i+1 it carries the surface. The popup menu
     * is built only after labels and labelColors exist, because its listeners read them.
     */
    private void init(Color backgroundColor) throws Exception{
        mspace.addCanvas(dialog.getContentPane());
        mspace.setSize(800, 600);
        mspace.getGraphicScene().setBackgroundColor(backgroundColor);
        mspace.setProperty("SynchronousMode", "true");
        mspace.setProperty("Label.Draw2D", "true");
        mspace.setProperty("Label.BackgroundColor", "#ffffff");
        mspace.setProperty("Label.Size", "small");
        
        MoleculeComponent[] mmcs = new MoleculeComponent[mols.length];
        surfComponents = new MolecularSurfaceComponent[mols.length];
        labels = new Label[mols.length][];
        molecularLabels = new ArrayList();
        
        for(int i = 0; i < mols.length; i++) {
            // The copy at the even index receives the atom labels; the surface is computed only on
            // the odd-index copy.
            MoleculeComponent mmc = mspace.addMoleculeTo(mols[i], 2 * i);
            labels[i] = createPluginResultLabels(i, mmc);

            mmcs[i] = mspace.addMoleculeTo(mols[i], 2 * i + 1);
        }
        
        // The menu's Hydrogens checkbox starts checked to match this value.
        mspace.setProperty("Ligand.Hydrogens", "true");

        labelColors = new float[mmcs.length][][];
        for(int i = 0; i < mmcs.length; i++) {
            MolecularSurfaceComponent msc = mspace.computeSurface(mmcs[i]);
            surfComponents[i] = msc;

            // A surface is coloured only when it exists and molecule i has a non-empty result
            // list; otherwise labelColors[i] stays null and the surface keeps its default
            // colouring.
            if (msc != null && resultValues.size() > i && ((ArrayList)resultValues.get(i)).size() > 0) {
                msc.setPalette(ColorPaletteUtil.getBuiltInPaletteId(palette));
                msc.callback("setAtomPropertyList", resultValues.get(i));
                msc.callback("setDrawProperty", new Object[]{"Surface.ColorType", "AtomProperty"});
    
                // The colours are read back from the surface's palette, so labels and surface use
                // the same mapping from value to colour.
                labelColors[i] = colorLabels(labels[i], (ArrayList)resultValues.get(i), msc.getPalette());
            }
        }
  
        createMSpacePopupMenu(mspace);
        mspace.callback("refresh", null);
    }
    
    /**
     * Run after the user picks a new palette, this uses the same guard as init and recomputes the
     * label colours from each surface's current palette.
     */
    private void updateLabelColors() throws Exception {
        for (int i = 0; i < surfComponents.length; ++i) {
            MolecularSurfaceComponent msc = surfComponents[i];
            if (msc != null && resultValues.size() > i && ((ArrayList)resultValues.get(i)).size() > 0) {
                labelColors[i] = colorLabels(labels[i], (ArrayList)resultValues.get(i), msc.getPalette());
            }
        }
    }
    
    /**
     * For getMSpaceDialog, objj is the parent component. An exception is printed and turned into a
     * null result, and an unknown name also gives null.
     */
    private Object get(String s, Object objj) {
        if (s.equals("getMSpaceDialog")) {
            try {
                return getMSpaceDialog((Component)objj);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } else if (s.equals("getTitle")) {
            return getTitle();
        } else if (s.equals("getMolecules")) {
            return getMolecules();
        } else if (s.equals("getResultValues")) {
            return getResultValues();
        } else if (s.equals("getPrecision")) {
            // The int is boxed because callback returns Object.
            return new Integer(getPrecision());
        } else if (s.equals("getPalette")) {
            return getPalette();
        } else if (s.equals("getPropertyTexts")) {
            return getPropertyTexts();
        } else {
            return null;
        }
    }
    /**
     * objj is cast to the type each setter expects, so a wrong type throws ClassCastException. For
     * setPrecision, a null Integer throws NullPointerException when unboxed. Unknown names are
     * ignored.
     */
    private void set(String s, Object objj) {
        if (s.equals("setTitle")) {
            setTitle((String)objj);
        } else if (s.equals("setMolecules")) {
            setMolecules((Molecule[])objj);
        } else if (s.equals("setResultValues")) {
            setResultValues((ArrayList)objj);
        } else if (s.equals("setPrecision")) {
            setPrecision(((Integer)objj).intValue());
        } else if (s.equals("setPalette")) {
            setPalette((String)objj);
        } else if (s.equals("setPropertyTexts")) {
            setPropertyTexts((String[])objj);
        }
    }

    /**
     * Returns null when molecule ndx has no result list. Otherwise it returns the atom labels that
     * the event handler created for those values. When propertyTexts has a non-null text for ndx,
     * it also adds one fixed-position text label, which is kept in molecularLabels and not
     * returned.
     */
    private Label[] createPluginResultLabels(int ndx, MoleculeComponent mc) throws Exception {
        if (resultValues != null && resultValues.size() > ndx) {
            Label[] result = mspace.getEventHandler().createAtomLabels(mc, (ArrayList)resultValues.get(ndx), precision);            
            if (result == null) {
                return null;
            }
                        
            Label l;
            // Stops at the first null entry, so labels after a gap are left untouched.
            for (int i = 0; i < result.length && result[i] != null; ++i) {
                l = result[i];
                l.setBorderColorMode(3);
            }

            // Screen position for the property text label.
            float[] position = new float[]{10, 20};

            if (propertyTexts == null) {
                return result;
            } else {
                // Once propertyTexts is set, it must have an entry for every molecule index passed
                // here.
                String s = propertyTexts[ndx];
                if (s == null) {
                    return result;
                } else {
                    l = mspace.getEventHandler().createLabel(s, position);
                    molecularLabels.add(l);
                    l.ignoreDrawProperties(true);
                    l.setBorderColorMode(0);
                    // White background and black text match LabelColorListener's starting base
                    // colour, which is white.
                    l.setBackgroundColor(Color.white);
                    l.setForegroundColor(Color.black);
                    return result;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Maps values.get(i) through the palette for each label up to the first null, stores the RGB
     * triple and hands the colour to lcl, which applies it according to the current label mode.
     * For example, three labels with values 0.1, 0.5 and 0.9 yield three triples. Rows after a
     * null label stay {0,0,0}. values needs at least as many entries as the labels visited.
     */
    private float[][] colorLabels(Label[] result, ArrayList values, Palette palette) throws Exception {
        float[][] colors = new float[result.length][3];
        for (int i = 0; i < result.length && result[i] != null; ++i) {
            float[] color = palette.getColor(((Number)values.get(i)).doubleValue());
            colors[i] = color;
            // Color's float constructor requires components in 0..1, so the palette must return
            // colours in that range.
            lcl.color(result[i], new Color(color[0], color[1], color[2]));
        }
        return colors;
    }

    /**
     * Builds the popup menu. Each radio item's action command is the property value it sends, and
     * the initial selections mirror the settings made in init: Draw2D on, small labels, white
     * label background and hydrogens on.
     */
    private void createMSpacePopupMenu(final CallbackIface mspace) {
        JPopupMenu menu = new JPopupMenu();
        // Heavyweight popups, here and on each submenu, let the menus appear above heavyweight
        // components, which a lightweight popup would be hidden behind.
        menu.setLightWeightPopupEnabled(false);
        JMenuItem resetItem = new JMenuItem("Best fit");
        resetItem.setActionCommand("resetAll");

        JMenu labelMenu = new JMenu("Label");
        labelMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        JCheckBoxMenuItem labelItem = new JCheckBoxMenuItem("Draw2D");
        labelItem.setActionCommand("Label.Draw2D");
        labelItem.setState(true);

        JRadioButtonMenuItem smallItem = new JRadioButtonMenuItem("Small");
        smallItem.setActionCommand("Small");
        smallItem.setSelected(true);
        JRadioButtonMenuItem mediumItem = new JRadioButtonMenuItem("Medium");
        mediumItem.setActionCommand("Medium");
        JRadioButtonMenuItem largeItem = new JRadioButtonMenuItem("Large");
        largeItem.setActionCommand("Large");

        JRadioButtonMenuItem colorWhiteItem = new JRadioButtonMenuItem("White");
        colorWhiteItem.setActionCommand("#ffffff");
        colorWhiteItem.setSelected(true);
        JRadioButtonMenuItem colorBlackItem = new JRadioButtonMenuItem("Black");
        colorBlackItem.setActionCommand("#000000");

        JRadioButtonMenuItem monochromeItem = new JRadioButtonMenuItem("Monochrome");
        monochromeItem.setActionCommand("Monochrome");
        JRadioButtonMenuItem coloredForegroundItem = new JRadioButtonMenuItem("Colored Foreground");
        coloredForegroundItem.setActionCommand("ColoredForeground");
        coloredForegroundItem.setSelected(true);
        JRadioButtonMenuItem coloredBackgroundItem = new JRadioButtonMenuItem("Colored Background");
        coloredBackgroundItem.setActionCommand("ColoredBackground");

        JMenu moleculeMenu = new JMenu("Molecule");
        moleculeMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        JRadioButtonMenuItem wire = new JRadioButtonMenuItem("Wire");
        wire.setActionCommand("Wire");
        JRadioButtonMenuItem balls = new JRadioButtonMenuItem("Ball");
        balls.setActionCommand("Ball");
        JRadioButtonMenuItem sticks = new JRadioButtonMenuItem("Stick");
        sticks.setActionCommand("Stick");
        JRadioButtonMenuItem ballsAndWire = new JRadioButtonMenuItem("Ball and wire");
        ballsAndWire.setActionCommand("BallAndWire");
        JRadioButtonMenuItem ballsAndSticks = new JRadioButtonMenuItem("Ball and stick");
        ballsAndSticks.setSelected(true);
        ballsAndSticks.setActionCommand("BallAndStick");
        JRadioButtonMenuItem spacefill = new JRadioButtonMenuItem("Spacefill");
        spacefill.setActionCommand("Spacefill");
        
        JCheckBoxMenuItem toggleHydogens = new JCheckBoxMenuItem("Hydrogens");
        toggleHydogens.setActionCommand("Ligand.Hydrogens");
        toggleHydogens.setState(true);
        
        JMenu surfaceMenu = new JMenu("Surface");
        surfaceMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        JRadioButtonMenuItem dot = new JRadioButtonMenuItem("Dot");
        dot.setActionCommand("Dot");
        JRadioButtonMenuItem mesh = new JRadioButtonMenuItem("Mesh");
        mesh.setActionCommand("Mesh");
        JRadioButtonMenuItem solid = new JRadioButtonMenuItem("Solid");
        solid.setActionCommand("Solid");
        solid.setSelected(true);        
        JRadioButtonMenuItem transparent = new JRadioButtonMenuItem("Transparent");
        transparent.setActionCommand("Transparent");

        JMenu paletteMenu = new JMenu("Palette");
        // Sets the surface palette to the chosen name and refreshes before recomputing label
        // colours; in this order the labels are recoloured after the palette change.
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mspace.callback("setProperty", new String[]{"Surface.Palette", e.getActionCommand()});
                mspace.callback("refresh", null);
                try {
                    updateLabelColors();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        paletteMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        String[] builtInPalettes = ColorPaletteUtil.getBuiltInPalettes();
        ButtonGroup paletteButtonGroup = new ButtonGroup();
        for (int i = 0; i < builtInPalettes.length; ++i) {
            JRadioButtonMenuItem pi = new JRadioButtonMenuItem(builtInPalettes[i]);
            // No entry is preselected when palette is null or does not match a built-in name.
            if (builtInPalettes[i].equals(palette)) {
                pi.setSelected(true);
            }
            pi.setActionCommand(builtInPalettes[i]);
            paletteButtonGroup.add(pi);
            paletteMenu.add(pi);
            pi.addActionListener(al);
        }

        JMenu backgroundMenu = new JMenu("Background");
        backgroundMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        JRadioButtonMenuItem bw = new JRadioButtonMenuItem("White");
        bw.setActionCommand("#ffffff");
        JRadioButtonMenuItem bb = new JRadioButtonMenuItem("Black", true);
        bb.setActionCommand("#000000");
        
        // Each group makes its items mutually exclusive, so exactly one draw type, background,
        // label mode, label base colour, label size and surface type appears selected at a time.
        ButtonGroup itg01 = new ButtonGroup();
            itg01.add(wire);
            itg01.add(balls);
            itg01.add(sticks);
            itg01.add(ballsAndWire);
            itg01.add(ballsAndSticks);
            itg01.add(spacefill);
        ButtonGroup bbg02 = new ButtonGroup();
            bbg02.add(bw);
            bbg02.add(bb);
        ButtonGroup lbg03 = new ButtonGroup();
            lbg03.add(monochromeItem);
            lbg03.add(coloredForegroundItem);
            lbg03.add(coloredBackgroundItem);
        ButtonGroup lbg04 = new ButtonGroup();
            lbg04.add(colorWhiteItem);
            lbg04.add(colorBlackItem);
        ButtonGroup lbg05 = new ButtonGroup();
            lbg05.add(smallItem);
            lbg05.add(mediumItem);
            lbg05.add(largeItem);       
        ButtonGroup sbg06 = new ButtonGroup();    
            sbg06.add(dot);
            sbg06.add(mesh);
            sbg06.add(solid);
            sbg06.add(transparent);

        menu.add(resetItem);
        menu.addSeparator();
        menu.add(moleculeMenu);
            moleculeMenu.add(wire);
            moleculeMenu.add(balls);
            moleculeMenu.add(sticks);
            moleculeMenu.add(ballsAndWire);
            moleculeMenu.add(ballsAndSticks);
            moleculeMenu.add(spacefill);
            moleculeMenu.add(toggleHydogens);
        menu.add(surfaceMenu);
            surfaceMenu.add(dot);
            surfaceMenu.add(mesh);
            surfaceMenu.add(solid);
            surfaceMenu.add(transparent);
        menu.add(paletteMenu);
        menu.add(labelMenu);
            labelMenu.add(labelItem);
            labelMenu.addSeparator();
            labelMenu.add(smallItem);
            labelMenu.add(mediumItem);
            labelMenu.add(largeItem);
            labelMenu.addSeparator();
            labelMenu.add(colorWhiteItem);
            labelMenu.add(colorBlackItem);
            labelMenu.addSeparator();
            labelMenu.add(monochromeItem);
            labelMenu.add(coloredForegroundItem);
            labelMenu.add(coloredBackgroundItem);
        menu.add(backgroundMenu);
            backgroundMenu.add(bw);
            backgroundMenu.add(bb);
        // Sends the action command itself as the callback name; "resetAll" from Best fit is the
        // only item wired to this listener.
        ActionListener commandActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mspace.callback(e.getActionCommand(), null);
            }
        };
        // Sends the checkbox's property name with its new state as the string "true" or "false".
        ActionListener checkboxActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem src = (JCheckBoxMenuItem)e.getSource();
                mspace.callback("setProperty", new String[]{e.getActionCommand(), src.getState() + ""});
            }
        };
        resetItem.addActionListener(commandActionListener);
        toggleHydogens.addActionListener(checkboxActionListener);
        labelItem.addActionListener(checkboxActionListener);

        // Choosing an item sets the property to that item's action command; for example, Mesh
        // sends {"Surface.DrawType", "Mesh"}.
        addActionListener(wire,           "Ligand.DrawType",     mspace);
        addActionListener(balls,          "Ligand.DrawType",     mspace);
        addActionListener(sticks,         "Ligand.DrawType",     mspace);
        addActionListener(ballsAndWire,   "Ligand.DrawType",     mspace);
        addActionListener(ballsAndSticks, "Ligand.DrawType",     mspace);
        addActionListener(spacefill,      "Ligand.DrawType",     mspace);

        addActionListener(smallItem,      "Label.Size",          mspace);
        addActionListener(mediumItem,     "Label.Size",          mspace);
        addActionListener(largeItem,      "Label.Size",          mspace);

        addActionListener(dot,            "Surface.DrawType",    mspace);
        addActionListener(mesh,           "Surface.DrawType",    mspace);
        addActionListener(solid,          "Surface.DrawType",    mspace);
        addActionListener(transparent,    "Surface.DrawType",    mspace);

        addActionListener(bw,             "Background.Color",    mspace);
        addActionListener(bb,             "Background.Color",    mspace);

        mspace.callback("addPopupMenu", menu);

        // The label colour and mode items go to lcl instead of setProperty; the commands "#ffffff"
        // and "#000000" match lcl's whiteString and blackString.
        colorWhiteItem.addActionListener(lcl);
        colorBlackItem.addActionListener(lcl);
        monochromeItem.addActionListener(lcl);
        coloredForegroundItem.addActionListener(lcl);
        coloredBackgroundItem.addActionListener(lcl);
    }


    /**
     * The property name is fixed when the listener is created, and the value is read from the
     * event's action command each time it fires.
     */
    private void addActionListener(final AbstractButton b, final String property, final CallbackIface mspace) {
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mspace.callback("setProperty", new String[]{property, e.getActionCommand()});
            }
        });
    }


    /**
     * Holds the label colour state: a base colour (white or black) and one of three modes. The
     * modes are monochrome, palette colour on the text (the default) and palette colour on the
     * background. It acts on the outer labels, labelColors and molecularLabels.
     */
    public class LabelColorListener implements ActionListener {
        private String whiteString = "#ffffff";
        private String blackString = "#000000";
        
        private boolean baseColorWhite = true;
        private boolean invertColors = false;
        private boolean monochrome = false;
        
        public void register(AbstractButton b) {
            b.addActionListener(this);
        }
        
        /**
         * Mode commands set the flags and recolour the atom labels. Base-colour commands reapply
         * the current mode and also recolour the property text labels, which the mode commands
         * leave alone.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getActionCommand().equals("Monochrome")) {
                monochrome = true;
                invertColors = false;                
                monochromeLabels();
            } else if (e.getActionCommand().equals("ColoredBackground")) { 
                monochrome = false;
                invertColors = true;
                colorLabels();
            } else if (e.getActionCommand().equals("ColoredForeground")) {
                monochrome = false;
                invertColors = false;
                colorLabels();
            } else if (e.getActionCommand().equals(whiteString)) {
                baseColorWhite = true;
                if (monochrome) {
                    monochromeLabels();
                } else {
                    colorLabels();
                }
                colorMolecularLabels();
            } else if (e.getActionCommand().equals(blackString)) {
                baseColorWhite = false;
                if (monochrome) {
                    monochromeLabels();
                } else {
                    colorLabels();
                }
                colorMolecularLabels();
            }
        }
        
        /**
         * Called from the outer colorLabels. In monochrome mode the palette colour is not applied;
         * otherwise it goes on the background or the text, depending on invertColors.
         */
        public void color(Label l, Color color) {
            if (monochrome) {
                return;
            }
            if (invertColors) {
                l.setBackgroundColor(color);
            } else {
                l.setForegroundColor(color);
            }
        }
        
        /**
         * Same choice of side as the Color version, but without the monochrome check, converting
         * the float triple to a Color first.
         */
        public void color(Label l, float[] color) {
            if (invertColors) {
                l.setBackgroundColor(new Color(color[0], color[1], color[2]));
            } else {
                l.setForegroundColor(new Color(color[0], color[1], color[2]));
            }            
        }
        
        /**
         * Sets the scene-wide label property for the side that is not palette-coloured; in
         * background mode that side is the foreground.
         */
        public void setLabelProperty(String color) {
            if (invertColors) {
                mspace.callback("setProperty", new String[]{"Label.ForegroundColor", color});                
            } else {
                mspace.callback("setProperty", new String[]{"Label.BackgroundColor", color});
            }
        }
        
        /**
         * Visits every label of every molecule.
         */
        private void setBackground(Color color) {
            for (int i = 0; i < labels.length; ++i) {
                for (int j = 0; j < labels[i].length; ++j) {
                    labels[i][j].setBackgroundColor(color);
                }
            }
        }
        
        private void setForeground(Color color) {
            for (int i = 0; i < labels.length; ++i) {
                for (int j = 0; j < labels[i].length; ++j) {
                    labels[i][j].setForegroundColor(color);
                }
            }
        }

        /**
         * A white base gives black text on white, and a black base gives white text on black.
         */
        private void monochromeLabels() {
            if (baseColorWhite) {
                setBackground(Color.white);
                setForeground(Color.black);
            } else {
                setBackground(Color.black);
                setForeground(Color.white);
            }
        }
        
        /**
         * The palette colour goes on one side and the base colour decides the other. For example,
         * in background mode with a white base, the label gets the palette background with white
         * text.
         */
        private void setColor(Label l, Color color) {
            if (invertColors) {
                l.setBackgroundColor(color);
                if (baseColorWhite) {
                    l.setForegroundColor(Color.white);
                } else {
                    l.setForegroundColor(Color.black);
                }
            } else {
                l.setForegroundColor(color);
                if (baseColorWhite) {
                    l.setBackgroundColor(Color.white);
                } else {
                    l.setBackgroundColor(Color.black);
                }
            }
        }
        
        /**
         * Reuses the stored labelColors instead of querying the palette again, so colours stay
         * those computed by the last init or palette change.
         */
        private void colorLabels() {
            float[] color;
            for (int i = 0; i < labels.length; ++i) {
                for (int j = 0; j < labels[i].length; ++j) {
                    color = labelColors[i][j];
               
                    Color c = new Color(color[0], color[1], color[2]);
                    setColor(labels[i][j], c);
                }
            }
        }
        
        /**
         * These labels never take palette colours; they always get a black-and-white pair chosen
         * by the base colour.
         */
        private void colorMolecularLabels() {
            Label l;
            for (int i = 0; i < molecularLabels.size(); ++i) {
                l = (Label)molecularLabels.get(i);
                if (baseColorWhite) {
                    l.setBackgroundColor(Color.white);
                    l.setForegroundColor(Color.black);
                } else {
                    l.setBackgroundColor(Color.black);
                    l.setForegroundColor(Color.white);
                }
            }
        }
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no try
     * block for the java.awt classes looked up here.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
