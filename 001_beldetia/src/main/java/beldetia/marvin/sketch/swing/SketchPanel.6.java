package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ResourceBundle;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuListener;

/**
 * Sketcher component.
 */
public class SketchPanel extends MolPanel
    implements MouseListener, ActionListener, AdjustmentListener,
               ComponentListener, WindowListener, MenuListener
{

    public static final ResourceBundle RESOURCES;

    private MAction hflipAction;
    private MAction vflipAction;
    private ToggleButtonActionGroup selectionMoveActions;
    
    private SketchCanvas sketchCanvas = null;
    private boolean hasmenubar = true;
    
    private JFrame mframe = null;
    private MolButton mbutton = null;
    private MolPainter mpainter = null;
    private JMenuBar[] menuBars = new JMenuBar[2];
    private JMenuBar currentSketcherMenuBar = null;
    
    private MObjectEditor objectEditor = null;
    private MObjectEditor textBoxEditor = null;

    MainToolBar bigbar = new MainToolBar();

    ReactionButton reactionButton;
    DimButton dimButton = null;

    private boolean scrlpos;
    private double sketchScale = 0;
    private int mvindex;
    private transient DnD sketchDnD = null;

    public void componentResized(ComponentEvent ev) {
        if (ev.getSource() == sketchCanvas) {
            setScrollbars();
        }
    }

    public void componentShown(ComponentEvent ev) {
        if (ev.getSource() == sketchCanvas) {
            setScrollbars();
        }
    }

    public void componentMoved(ComponentEvent ev) {
    }

    public void componentHidden(ComponentEvent ev) {
    }

    /**
     * Returns the panel's molecule button.
     *
     * @return the button or null
     */
    public MolButton getMButton() {
        return mbutton;
    }

    public int getMVIndex() {
        return mvindex;
    }

    /**
     * The source is never edited in place: the main molecule of its document is cloned, or the
     * molecule itself when it has no document. A null source yields a new empty Molecule.
     */
    public void setMol(final Molecule srcmol, boolean cutmrv) {
        final Molecule mol;
        if (srcmol != null) {
            MDocument doc = srcmol.getDocument();
            mol = (doc != null) ? doc.cloneMainMolecule() : srcmol.cloneMolecule();
        } else {
            mol = new Molecule();
        }
        // The rest must run on the Swing event thread. Called on it, the molecule is set at once;
        // from any other thread it is queued with invokeLater, so this method can return before
        // the panel shows the molecule.
        if (SwingUtilities.isEventDispatchThread()) {
            setMolInAwtThread(mol);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setMolInAwtThread(mol);
                }
            });
        }
    }

    private void setMolInAwtThread(Molecule mol) {
        // Cleared before the new molecule goes in, as setMagnification does when the scale
        // changes.
        scrlpos = false;
        // The dimension is switched before the canvas gets the molecule, so the background and
        // rendering defaults for that dimension are already in place.
        setCleanDim(mol.getDim());
        sketchCanvas.setMol(mol);
        updateControls();
        mbuttonfit();
        if (getAutoScale()) {
            autoScale();
        }
        MolEditor editor = getEditor();
        // For a multipage document the first page is selected and fitted, after any autoscale.
        if (editor != null && editor.isMultipageEnabled()) {
            editor.getDocument().getPageSettings().setSelectedPage(0);
            fitPage(editor.getDocument().getPageSettings());
        }
    }

    public void setMol(String mrvin, String charset) {
        // A null or whitespace-only string starts no loader; it is reported as a load with a null
        // result.
        if (mrvin != null && mrvin.trim().length() != 0) {
            startLoader(mrvin, charset, 0L, false);
        } else {
            molLoaded(null, 0L);
        }
    }

    public void setMol(File molfile, String charset) {
        openMolfile(molfile, charset);
    }

    public Molecule getMol() {
        return sketchCanvas.getMol();
    }

    public void setCleanDim(int dim) {
        int old = getCleanDim();
        // Nothing happens when the dimension is unchanged, so the defaults are not overwritten.
        if (dim != old) {
            super.setCleanDim(dim);
            getUserSettings();
            // The current background and rendering are saved as defaults of the old dimension
            // before the new dimension's defaults are applied. With an old dimension of 0, both
            // the 2D and 3D defaults are overwritten.
            setDefaultMolbg(getMolbg(), old);
            setMolbg(getDefaultMolbg(dim));
            setDefaultRendering(getRendering(), old);
            setRendering(getDefaultRendering(dim));
            if (dimButton != null) {
                dimButton.setDim(dim);
            }
        }
    }

    public MDocument getDocument(int index) {
        // Only index 0 has a document, matching getMolCount; any other index gives null.
        if (index == 0) {
            return sketchCanvas.getMol().getDocument();
        }
        return null;
    }

    public void repaintMolComponent(int molindex) {
        if (molindex == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }
    
    public int getMolCount() {
        return 1;
    }

    public Molecule getPiece() {
        return sketchCanvas.getPiece();
    }

    public Object getObjectAtPointer() {
        return sketchCanvas.getEditor().getObjectAtPointer();
    }

    public void setDispopts(int dispopts, boolean undoable, boolean fireevent) {
        super.setDispopts(dispopts, undoable, fireevent);
        // The shared painter settings are always updated. The button's painter is updated only
        // when one exists.
        painterCommon.setDispopts(dispopts);
        if (mpainter != null) {
            MolPainterCommon painterCommon = mpainter.getCommon();
            if (painterCommon != null) {
                painterCommon.setDispopts(dispopts);
            }
        }
        mbuttonfit();
        // The canvas may not exist yet, so the repaint is skipped then.
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    public void setAutoScale(boolean set) {
        synchronized (getMolPanelLock()) {
            super.setAutoScale(set);
            if (set) {
                // Turning autoscale on rescales at once; turning it off leaves the current scale.
                autoScale();
            }
        }
    }

    public void setAtomsize(double size) {
        synchronized (getMolPanelLock()) {
            super.setAtomsize(size);
            // The canvas needs the atom size and bond spacing together, so the current bond
            // spacing is passed along. The drawing size changes, so the scrollbars are recomputed.
            sketchCanvas.setAtomAndBondSizes(size, getBondSpacing());
            setScrollbars();
        }
    }


    public void setBondSpacing(double spacing) {
        synchronized (getMolPanelLock()) {
            super.setBondSpacing(spacing);
            sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), spacing);
            setScrollbars();
        }
    }

    public void setAtomFont(Font font) {
        synchronized (getMolPanelLock()) {
            super.setAtomFont(font);
            if (mpainter != null) {
                mpainter.getCommon().setBaseFont(font);
                // The base font alone is not enough; the painters' fonts are reset so they pick up
                // the new one.
                mpainter.resetFonts();
            }
            MolEditor editor = getEditor();
            editor.getPainter().resetFonts();
        }
    }

    public double getScale() {
        return sketchScale;
    }

    public void setScale(double scale) {
        // A property change is fired even if the scale is unchanged; setMagnification is the
        // caller that skips equal values.
        Double oldscale = new Double(sketchScale);
        sketchScale = scale;
        changeProperty("scale", String.valueOf(scale));
        changeListeners.firePropertyChange("scale", oldscale, new Double(scale));
    }


    public void setMagnification(double mag) {
        // Magnification is multiplied by 26.4, so 1.0 gives a scale of 26.4 and 0.5 gives 13.2.
        // Nothing is done when the result equals the current scale.
        double scale = mag * 26.4;
        if (scale != getScale()) {
            setScale(scale);
            scrlpos = false;
            setScrollbars();
        }
    }


    public double getStickdst() {
        return sketchCanvas.getEditor().getStickdst();
    }

    public void setStickdst(double dist) {
        MolEditor editor = sketchCanvas.getEditor();
        // The old value is read before the edit, so listeners get the previous and the new
        // distance.
        Double oldstickdst = new Double(editor.getStickdst());
        editor.edit(13, dist);
        changeProperty("stickdst", String.valueOf(dist));
        changeListeners.firePropertyChange("stickdst", oldstickdst, new Double(dist));
        sketchCanvas.repaint();
    }

    public double getMergedst() {
        synchronized (getMolPanelLock()) {
            return sketchCanvas.getEditor().getMergedst();
        }
    }

    public void setMergedst(double dist) {
        synchronized (getMolPanelLock()) {
            MolEditor editor = sketchCanvas.getEditor();
            Double oldMergeDst = new Double(editor.getMergedst());
            editor.edit(12, dist);
            changeProperty("mergedst", String.valueOf(dist));
            changeListeners.firePropertyChange("mergedst", oldMergeDst, new Double(dist));
            sketchCanvas.repaint();
        }
    }

    public int getUndo() {
        return sketchCanvas.getEditor().getUndo();
    }

    public void setUndo(int n) {
        synchronized (getMolPanelLock()) {
            MolEditor editor = sketchCanvas.getEditor();
            // The old limit is captured first for the change event; the controls are refreshed
            // afterwards.
            Integer oldundo = new Integer(editor.getUndo());
            editor.setUndo(n);
            sketchCanvas.getEditor().setUndo(n);
            changeProperty("undo", String.valueOf(n));
            changeListeners.firePropertyChange("undo", oldundo, new Integer(n));
            updateControls();
        }
    }

    // kiuritjuk a history puffert
    public void clearHistory() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().clearHistory();
        }
    }

    public void setValenceErrorVisible(boolean set) {
        synchronized (getMolPanelLock()) {
            // The painter settings are changed before the superclass records the flag.
            painterCommon.setValenceErrorVisible(set);
            super.setValenceErrorVisible(set);
        }
    }

    public void setReactionErrorVisible(boolean set) {
        synchronized (getMolPanelLock()) {
            painterCommon.setReactionErrorVisible(set);
            super.setReactionErrorVisible(set);
        }
    }

    public void setMarvinViewVisible(boolean visible) {
        setMarvinViewVisible(visible, getEditor().getDocument(), null, null);
    }

    public void setBondDraggedAlong(boolean set) {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().setBondDraggedAlong(set);
            super.setBondDraggedAlong(set);
        }
    }
    
    
    public boolean getReactionSupport() {
        return getEditor().isReactionSupported();
    }

    public void setReactionSupport(boolean set) {
        synchronized (getMolPanelLock()) {
            MolEditor editor = getEditor();
            boolean old = editor.isReactionSupported();
            Boolean oldval = new Boolean(old);
            // An unchanged value neither touches the editor or button nor fires an event.
            if (old != set) {
                Boolean newval = new Boolean(set);
                editor.setReactionSupported(set);
                if (reactionButton != null) {
                    reactionButton.setEnabled(set);
                }
                changeListeners.firePropertyChange("reactionSupport", oldval, newval);
            }
        }
    }
    
    // ---------- DnD ---------
    
    public void setDebug(int debugLevel) {
        super.setDebug(debugLevel);
        // The drag-and-drop handler may not exist; only then is its debug level left alone.
        if (sketchDnD != null) {
            sketchDnD.setDebug(debugLevel);
        }
    }
    
    // ---------- Skins ---------

    public void setBackground(Color bg) {    // em propagaljuk a panelok hatterszinet
        synchronized (getMolPanelLock()) {   // a szulo container szintjen mindent atszinezunk
            super.setBackground(bg);
            setBackgroundRecursively(this, bg);
            // A toolbar outside this panel's hierarchy is not reached by the recursive pass, so it
            // is colored on its own.
            JToolBar toolbar = bigbar != null ? bigbar.toolbar : null;
            if (toolbar != null && !isAncestorOf(toolbar)) {
                // Toolbar has not been added to hierarchy.
                toolbar.setBackground(bg);
                setBackgroundRecursively(toolbar, bg);
            }
        }
    }

    protected void setMarvinCursor(Cursor cursor) {
        // Before the canvas exists the cursor is ignored.
        if (sketchCanvas != null) {
            sketchCanvas.setCursor(cursor);
        }
    }

    public void setAtomSetColor(int set, Color color) { // atomhalmazok szinezese
        MDocument doc = getMol().getDocument();
        if (doc != null) {
            // A null color sets color mode 2 for the set instead of an RGB value. The superclass
            // is told in both cases, even when there is no document.
            if (color == null) {
                doc.setAtomSetColorMode(set, 2);
            } else {
                doc.setAtomSetRGB(set, color.getRGB());
            }
        }
        super.setAtomSetColor(set, color);
    }

    public void setBondSetColor(int set, Color color) { // kotesek szinezese
        MDocument doc = getMol().getDocument();
        if (doc != null) {
            if (color == null) {
                doc.setBondSetColorMode(set, 2);
            } else {
                doc.setBondSetRGB(set, color.getRGB());
            }
        }
        super.setBondSetColor(set, color);
    }

    public boolean setSkin(String skinname) {
        boolean ok = super.setSkin(skinname);
        if (bigbar != null) {
            bigbar.setSkin(skinname);
        }
        return ok;
    }

    // ----------- inner helper methods ------------

    // Sets the background of every descendant component except the sketch canvas.
    private static void setBackgroundRecursively(Container cont, Color color) {
        // The canvas keeps its own background, but its child components are still recolored.
        for (int i = cont.getComponentCount() - 1; i >= 0; i--) {
            Component comp = cont.getComponent(i);
            if (!(comp instanceof SketchCanvas)) {
                comp.setBackground(color);
            }
            if (comp instanceof Container) {
                setBackgroundRecursively((Container) comp, color);
            }
        }
    }


    protected String getHelpPropertyName() {
        return "sketchHelp";
    }

    protected String getQuickHelpPropertyName() {
        return "sketchQuickHelp";
    }

    public Color getDefaultMolbg() {
        return getDefaultMolbg(getCleanDim());
    }

    private Color getDefaultMolbg(int dim) {
        UserSettings settings = getUserSettings();
        // Any dimension but 3, including 0, reads the 2D setting, while a write with 0 sets both.
        return (dim == 3) ? settings.getSketchMolbg3d() : settings.getSketchMolbg2d();
    }

    // ha dim == 3 vagy 0, akkor molbg3d
    // ha dim == 2 vagy 0, akkor molbg2d
    public void setDefaultMolbg(Color molbg) {
        setDefaultMolbg(molbg, getCleanDim());
    }

    private void setDefaultMolbg(Color molbg, int dim) {
        UserSettings settings = getUserSettings();
        if (dim == 3 || dim == 0) {
            settings.setSketchMolbg3d(molbg);
        }
        if (dim == 2 || dim == 0) {
            settings.setSketchMolbg2d(molbg);
        }
    }

    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }

    public String getDefaultColorScheme() {
        return getUserSettings().getSketchColorScheme();
    }

    public void setDefaultColorScheme(String colorScheme) {
        setSketchColorScheme(colorScheme);
    }

    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }

    public void setDefaultImplicitH(String implh) {
        setSketchImplicitH(implh);
    }

    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }
    
    // ----- rendering defaults -----

    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    private String getDefaultRendering(int dim) {
        UserSettings settings = getUserSettings();
        return (dim == 3) ? settings.getSketchRendering3d() : settings.getSketchRendering2d();
    }

    public void setDefaultRendering(String rendering) {
        setDefaultRendering(rendering, getCleanDim());
    }

    private void setDefaultRendering(String rendering, int dim) {
        UserSettings settings = getUserSettings();
        if (dim == 3 || dim == 0) {
            settings.setSketchRendering3d(rendering);
        }
        if (dim == 2 || dim == 0) {
            settings.setSketchRendering2d(rendering);
        }
    }

    private String getDefaultNavmode(int dim) {
        // Returns the current navigation mode whatever the dimension.
        return getNavmode();
    }

    public void setDefaultNavmode(String navmode) {
        
    }

    public String getDefaultRenderingPropertyName() {
        // Any dimension but 3 uses the 2D property name.
        return (getCleanDim() == 3) ? "sketchRendering3d" : "sketchRendering2d";
    }
    
    // ----- any bond defaults -----

    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }

    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }

    void updateTransformActions() {
        MolEditor editor = getEditor();
        // With move mode 0 no move action stays selected.
        if (editor.getMoveMode() == 0) {
            selectionMoveActions.setSelectedIndex(-1);
        }
        int selsize = editor.getSelectedPointCount();
        // Action 0 needs at least one selected point; actions 1 and 2 need at least two.
        selectionMoveActions.setEnabled(0, selsize > 0);
        selectionMoveActions.setEnabled(1, selsize > 1);
        selectionMoveActions.setEnabled(2, selsize > 1);

        Molecule mol = editor.getMol();
        // Flipping is enabled only for a molecule that exists and is not empty.
        int empty = (mol != null && !mol.isEmpty()) ? 0 : 1;
        hflipAction.setEnabled(empty == 0);
        vflipAction.setEnabled(empty == 0);
    }

    private void updateTextBoxEditor() {
        MolEditor editor = sketchCanvas.getEditor();
        // The text box editor is updated only once it has been created and a text box has focus.
        if (textBoxEditor != null && editor.getFocusedMTextBox() != null) {
            textBoxEditor.update();
        }
    }

    private void updateSketcherMenus() {
        sketchCanvas.updateEditMenu();
        updatePagesMenu();
        
        MolEditor editor = sketchCanvas.getEditor();
        PointedObject focused = editor.getObjectForMenu();
        String atpropindex = "view";
        Sgroup sgr;
        JMenu objectmenu;

        // A detached sketcher keeps its menus in its own frame, so that frame's root pane is used.
        JRootPane root = isDetached() ? mframe.getRootPane() : getRootPane();
        JMenuBar sketchmb = menuBars[0];

        // A focused text box wins over any other pointed object; mode 1 installs the text box
        // editor's own menu bar.
        if (editor.getFocusedMTextBox() != null) {
            setEditorMode(1);
        } else if (focused != null) {
            if (focused instanceof AtomPO) {
                currentSketcherMenuBar = sketchmb;
                setMenuBar(root, sketchmb);

                MolAtom atom = ((AtomPO) focused).getAtom();

                // Sgroup atoms are tested before plain atoms, so they get the S-group menu label.
                if (atom instanceof SgroupAtom) {
                    // With a menu bar, the object menu is inserted into it after "view". Without
                    // one, a loose menu is built just to carry the property items.
                    if (hasmenubar) {
                        objectmenu = insertMenu(RESOURCES, "sgroupObjectMenuLabel",
                                                "object", atpropindex, root);
                    } else {
                        objectmenu = SwingUtil.createMenu(RESOURCES, "sgroupObjectMenuLabel");
                    }
                } else {
                    if (hasmenubar) {
                        objectmenu = insertMenu(RESOURCES, "atomObjectMenuLabel",
                                                "object", atpropindex, root);
                    } else {
                        objectmenu = SwingUtil.createMenu(RESOURCES, "atomObjectMenuLabel");
                    }
                }
                sketchCanvas.addAtomPropertyMenus(objectmenu.getPopupMenu(), atom, false);
                setEditorMode(0);
            } else if (focused instanceof BondPO) {
                currentSketcherMenuBar = sketchmb;
                setMenuBar(root, sketchmb);
                MolBond bond = ((BondPO) focused).getBond();
                if (hasmenubar) {
                    objectmenu = insertMenu(RESOURCES, "bondObjectMenuLabel",
                                            "object", atpropindex, root);
                } else {
                    objectmenu = SwingUtil.createMenu(RESOURCES, "bondObjectMenuLabel");
                }
                sketchCanvas.addBondPropertyMenus(objectmenu.getPopupMenu(), bond);
                setEditorMode(0);
            } else if (focused instanceof SgroupPO) {
                currentSketcherMenuBar = sketchmb;
                setMenuBar(root, sketchmb);
                sgr = ((SgroupPO) focused).getSgroup();
                // Data S-groups get their own menu label; every other S-group uses the generic
                // one.
                boolean isdata = sgr instanceof DataSgroup;
                if (hasmenubar) {
                    objectmenu = insertMenu(RESOURCES,
                                            isdata ? "dataObjectMenuLabel" : "sgroupObjectMenuLabel",
                                            "object", atpropindex, root);
                } else {
                    objectmenu = SwingUtil.createMenu(RESOURCES,
                                                      isdata ? "dataObjectMenuLabel" : "sgroupObjectMenuLabel");
                }
                sketchCanvas.addSgroupPropertyMenus(objectmenu.getPopupMenu(), sgr, false);
                setEditorMode(0);
            } else if (focused instanceof MObjectPO) {
                MObject mobj = ((MObjectPO) focused).getMObject();
                currentSketcherMenuBar = sketchmb;
                setMenuBar(root, sketchmb);
                if (hasmenubar) {
                    objectmenu = insertMenu(RESOURCES, "objectObjectMenuLabel",
                                            "object", atpropindex, root);
                } else {
                    objectmenu = SwingUtil.createMenu(RESOURCES, "objectObjectMenuLabel");
                }
                sketchCanvas.addObjectPropertyMenus(objectmenu.getPopupMenu(), mobj, false);
                setEditorMode(0);
            } else if (focused instanceof MObjectPO) {
                currentSketcherMenuBar = sketchmb;
                setMenuBar(root, sketchmb);
                setEditorMode(0);
            }
        } else {
            currentSketcherMenuBar = sketchmb;
            setMenuBar(root, sketchmb);
            // With nothing focused, the sketch menu bar is restored and the object menu removed.
            removeMenu("object", root);
            setEditorMode(0);
        }
    }

    /**
     * Mode 1 edits the focused text box. Any other mode leaves no object editor active.
     */
    private void setEditorMode(int mode) {
        MObjectEditor newEditor = null;
        MObjectEditor oldEditor = objectEditor;
        if (mode == 1) {
            JRootPane root = isDetached() ? mframe.getRootPane() : getRootPane();
            
            MolEditor editor = getEditor();
            
            // The text box editor and its menu bar are loaded once and kept, so later switches
            // reuse them.
            if (textBoxEditor == null) {
                MObjectEditor mobj = (MObjectEditor) MarvinModule.load("sketch.swing.MTextBoxEditor", this);
                mobj.init(this);
                menuBars[1] = mobj.createMenuBar();
                textBoxEditor = mobj;
            }
            newEditor = textBoxEditor;
            currentSketcherMenuBar = menuBars[1];
            setMenuBar(root, currentSketcherMenuBar);
            
            MTextBox mtb = editor.getFocusedMTextBox();
            final JMenu objMenu;
            if (hasmenubar) {
                objMenu = insertMenu(RESOURCES, "textBoxObjectMenuLabel",
                    "object", "view", root);
            } else {
                objMenu = SwingUtil.createMenu(RESOURCES, "textBoxObjectMenuLabel");
            }
            sketchCanvas.addObjectPropertyMenus(objMenu.getPopupMenu(), mtb, false);
            textBoxEditor.setMObject(mtb);
        }
        // Begin and end are sent only when the editor really changes, the old one ending before
        // the new one begins.
        if (oldEditor != newEditor) {
            if (oldEditor != null) {
                oldEditor.endEditing();
            }
            if (newEditor != null) {
                newEditor.beginEditing();
            }
        }
        objectEditor = newEditor;
    }
    
}
