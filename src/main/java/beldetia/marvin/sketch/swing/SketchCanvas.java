/*
 * Shows a molecule editor's document and forwards mouse input to it. The constructor builds a
 * MolPainter from the panel's shared painter settings and wraps it in a MolEditor. Mouse events
 * reach the editor under the panel lock, and each is followed by a repaint. paintComponent draws
 * the background, the document, any multipage grid, the mode's temporary objects and the typed
 * key-in text. Commands such as undo, clean, aromatize and atom mapping change the editor's
 * molecule, call historize, then changed() to refresh the panel's controls. A right press builds a
 * popup for the pointed object, and that object is kept in popupObject for actionPerformed and
 * updateEditMenu.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The drawing area of the sketcher. It paints the editor's document and the temporary objects of
 * the current mode, and passes the mouse events to the {@link MolEditor}. The right button opens
 * the popup menu of the pointed object.
 */
public class SketchCanvas extends JComponent implements PropertyChangeListener, ActionListener, MouseListener, MouseMotionListener {
    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;
    private final MolEditor editor;
    private final MolPainter painter;
    /**
     * Used by getPreferredSize unless an explicit preferred size was set; setPrefsize stores a
     * copy and revalidates so the layout picks it up.
     */
    private Dimension prefsize = new Dimension(400, 300);
    /**
     * The object under the pointer when the popup opened; the charge and bond items act on it. A
     * left press and stop() clear it.
     */
    private PointedObject popupObject;
    private JPopupMenu popup;

    public SketchCanvas(SketchPanel panel) {
        this.panel = panel;
        // The painter shares the panel's painterCommon, so display options changed on the panel
        // also change this canvas's drawing.
        painter = new MolPainter(panel.painterCommon);
        painter.setScale(SketchPanel.DEFAULT_SCALE);
        editor = new MolEditor(painter);
        setOpaque(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        // Lets panel property changes such as "scale" reach propertyChange.
        panel.addPropertyChangeListener(this);
    }

    public MolEditor getEditor() {
        return editor;
    }

    public MolPainter getPainter() {
        return painter;
    }

    public Molecule getMol() {
        return editor.getMol();
    }

    /** Sets the edited molecule (with its document); the view keeps its scale and corner. */
    public void setMol(Molecule mol) {
        // A null molecule becomes a new empty one, so the editor never receives null.
        if (mol == null) {
            mol = new Molecule();
        }
        // A molecule with no dimension yet is treated as 2D.
        if (mol.getDim() == 0) {
            mol.setDim(2);
        }
        editor.setMol(mol);
        // Bounds are recomputed for the new document, while the scale and corner stay as they
        // were.
        painter.setBoundsFor(editor.getDocument());
        repaint();
    }

    public Molecule getPiece() {
        return editor.getPiece();
    }

    public void setSketchMode(SketchMode sm, boolean keep) {
        editor.setSketchMode(sm, keep);
        repaint();
    }

    public DPoint3 getPointerPos() {
        return editor.getPointerPos();
    }

    public Point getCorner() {
        return painter.getCorner();
    }

    public void setCorner(int x, int y) {
        painter.setCorner(new Point(x, y));
        repaint();
    }

    public void setAtomAndBondSizes(double atomSize, double bondSpacing) {
        painter.setAtomSize(atomSize);
        painter.getCommon().setBondSpacing(bondSpacing);
        repaint();
    }

    public void setPrefsize(Dimension d) {
        prefsize = new Dimension(d);
        revalidate();
    }

    public Dimension getPreferredSize() {
        // A size set through setPreferredSize takes precedence; otherwise a copy is returned so
        // callers cannot change prefsize.
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(prefsize);
    }

    // ------------------------------------------------------------ painting

    protected void paintComponent(Graphics g) {
        Dimension size = getSize();
        g.setColor(panel.getMolbg());
        g.fillRect(0, 0, size.width, size.height);
        // No panel lock here: a clean thread holds it while it updates the scroll bars, which
        // waits for the component tree this paint already holds.
        painter.setScreen(size);
        MDocument doc = editor.getDocument();
        SketchMode sm = editor.getSketchMode();
        if (sm != null) {
            // The mode prepares before the document is drawn, so its state applies to this paint.
            sm.prepareMolPaint();
        }
        painter.paintDocument(g, doc, null);
        if (editor.isMultipageEnabled()) {
            painter.paintMultipage(g, doc);
        }
        // Temporary objects are drawn after the document so highlights sit on top of it.
        paintTemps(g, sm);
        String keyin = panel.getKeyinString();
        // The key-in text goes 4 px from the left and 6 px above the bottom, with completions in
        // parentheses; "C" with completions Cl and Co reads "C  (Cl, Co)".
        if (keyin != null && keyin.length() > 0) {
            g.setColor(painter.getCommon().getForeground());
            String[] c = panel.getKeyinPossibleCompletions();
            g.drawString(keyin + (c != null && c.length > 0 ? "  (" + String.join(", ", c) + ")" : ""), 4, size.height - 6);
        }
    }

    /** Highlights, the floating piece, the joins and the temporary objects of the mode. */
    private void paintTemps(Graphics g, SketchMode sm) {
        PointedObject po = editor.getPointedObject();
        // The highlight radius is the stick distance times 1.54; a stick distance of 0.3 gives
        // 0.462.
        double r = editor.getStickdst() * 1.54;
        if (po instanceof AtomPO) {
            painter.hilitAtom(((AtomPO) po).getAtom(), r, g);
        } else if (po instanceof BondPO) {
            painter.hilitBond(editor.getMol(), ((BondPO) po).getBond(), r, g);
        } else if (po instanceof MObjectPO) {
            painter.hilitObject(editor.getDocument(), ((MObjectPO) po).getMObject(), g);
        } else if (po instanceof SgroupPO) {
            painter.hilitSgroup(editor.getMol(), ((SgroupPO) po).getSgroup(), g);
        }
        // Without a mode only the pointed-object highlight is drawn.
        if (sm == null) {
            return;
        }
        // The floating piece is drawn only if the mode paints it, no current fragment is held and
        // a piece exists.
        if (sm.isFloatingObjectPainted() && editor.getCurfrag().isEmpty() && editor.getPiece() != null) {
            painter.paintMolecule(g, editor.getPiece());
        }
        SelectionMolecule cf = editor.getCurfrag();
        // Joins are highlighted only while a current fragment exists and has a join target.
        if (!cf.isEmpty() && editor.getCurfragJoin() != null) {
            sm.hilitJoins(editor.getCurfragJoin(), painter, editor.getMol(), cf, 1, g);
        }
        sm.paintTemps1(g);
    }

    public void repaintKeyinString() {
        repaint();
    }

    /** An image of the molecule at the given scale, fitted to the molecule's bounds. */
    public Image getImage(double scale) {
        Rectangle r = painter.getBoundsFor(editor.getDocument(), scale);
        // Width and height are at least 1, because BufferedImage rejects a zero size; an empty
        // document still gives a 1x1 image.
        return paintImage(new Dimension(Math.max(r.width, 1), Math.max(r.height, 1)), scale);
    }

    /** An image of the molecule of the given size. */
    public Image getImage(Dimension size) {
        MolPainter p = copyPainter(size);
        // maxScale picks the scale that fits the document into the requested size.
        return paintImage(size, p.maxScale(size));
    }

    /**
     * Builds a separate painter that shares the common settings and the on-screen rotation, so
     * exported images match the view's orientation without moving the view.
     */
    private MolPainter copyPainter(Dimension size) {
        MolPainter p = new MolPainter(painter.getCommon());
        p.setRTransform(painter.getRTransformRef());
        p.setBoundsFor(editor.getDocument());
        p.setScreen(size);
        return p;
    }

    private Image paintImage(Dimension size, double scale) {
        // TYPE_INT_RGB has no alpha, so paintTo needs a background colour to fill the image.
        BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        paintTo(img.getGraphics(), size, scale, panel.getMolbg());
        return img;
    }

    /** Paints the document fitted into an image of the given size. */
    private void paintTo(Graphics g, Dimension size, double scale, Color bg) {
        MolPainter p = copyPainter(size);
        p.setScale(scale);
        p.setCentralized(true);
        // A null background leaves the target untouched.
        if (bg != null) {
            g.setColor(bg);
            g.fillRect(0, 0, size.width, size.height);
        }
        p.paintDocument(g, editor.getDocument(), null);
        // The graphics is disposed here, so callers must not use it afterwards.
        g.dispose();
    }

    /** Width and height of the molecule's bounding rectangle, in molecule units. */
    public double[] getBoundRectSize() {
        MoleculeGraph mol = editor.getMol();
        return new double[] { mol.calcWidth(), mol.calcHeight() };
    }

    /** Saves ("save") or posts an image of the given format through the image export dialog. */
    public void saveImage(String format, String mode) {
        Dimension size = getSize();
        // createInitialImages fills this array. Slot 0 may hold a magnification, slot 1 a
        // callback, slot 2 a background and slot 3 an output size; each slot falls back to a
        // default when it holds another type.
        Object[] window = new Object[4];
        Object[] images = panel.createInitialImages(size, format, window, panel.getScale(), 1);
        // No images means there is nothing to paint or save.
        if (images == null) {
            return;
        }
        // The panel scale is multiplied by the magnification; 26.4 with 2.0 gives 52.8.
        double scale = panel.getScale() * (window[0] instanceof Double ? ((Double) window[0]).doubleValue() : 1);
        Color bg = window[2] instanceof Color ? (Color) window[2] : panel.getMolbg();
        Dimension outSize = window[3] instanceof Dimension ? (Dimension) window[3] : size;
        // The first image may be an Image, an export graphics wrapper or a Graphics, and all three
        // are turned into a Graphics to paint on.
        Graphics g = images[0] instanceof Image ? ((Image) images[0]).getGraphics()
                : images[0] instanceof beldetia.marvin.common.swing.ExportGraphics
                ? ((beldetia.marvin.common.swing.ExportGraphics) images[0]).getGraphics2D((beldetia.marvin.util.CallbackIface) window[1])
                : (Graphics) images[0];
        paintTo(g, outSize, scale, bg);
        panel.showSaveImageDialog(null, images, format, mode, window[1], scale, bg, outSize);
    }

    // ------------------------------------------------------------ commands

    public void undo() {
        // Controls are refreshed only when the editor actually undid a step.
        if (editor.undo()) {
            changed();
        }
    }

    public void redo() {
        if (editor.redo()) {
            changed();
        }
    }

    private void changed() {
        // Controls are updated before the repaint, so enabled states match the new molecule.
        panel.updateControls();
        repaint();
    }

    /** Ends any pending gesture of the current mode and clears the selection. */
    public void reset() {
        SketchMode sm = editor.getSketchMode();
        if (sm != null) {
            sm.reset();
        }
        editor.clearCurfrag();
        editor.edit0(14);
        // Move mode 0 leaves any selection-transform mode; the panel then clears its move actions
        // in updateTransformActions.
        editor.setMoveMode(0, false);
        repaint();
    }

    public void selectAll() {
        editor.selectAll();
        changed();
    }

    public void delSel() {
        editor.edit0(18);
        changed();
    }

    /** 2D or 3D clean of the molecule (only of the selection if there is one). */
    public void clean(int dim) {
        Molecule mol = editor.getMol();
        String opts = panel.getCleanOpts(dim);
        // A partial clean is used only for 2D with a selection that is not everything; a 3D clean
        // always covers the whole molecule.
        if (editor.hasSelection() && !editor.isAllSelected() && dim == 2) {
            SelectionMolecule sel = editor.getSelectionMolecule();
            // Holds the indexes of unselected atoms, which stay fixed; with 5 atoms and atoms 1
            // and 3 selected, fixed is {0, 2, 4}.
            int[] fixed = new int[mol.getAtomCount() - sel.getAtomCount()];
            for (int i = 0, k = 0; i < mol.getAtomCount(); ++i) {
                if (!mol.getAtom(i).isSelected()) {
                    fixed[k++] = i;
                }
            }
            mol.partialClean(dim, fixed, opts);
        } else {
            mol.clean(dim, opts);
        }
        // The molecule's dimension follows the clean that was run.
        mol.setDim(dim);
        // Records the cleaned state so it can be undone.
        editor.historize();
        changed();
    }

    public void aromatize(int method) {
        editor.getMol().aromatize(method);
        editor.historize();
        changed();
    }

    public void dearomatize() {
        editor.getMol().dearomatize();
        editor.historize();
        changed();
    }

    /** Adds (add true) or removes explicit hydrogens; flags as for addExplicitHydrogens. */
    public void hydrogenize(int flags, boolean add) {
        Molecule mol = editor.getMol();
        if (add) {
            mol.addExplicitHydrogens(flags);
            // After hydrogens are added the molecule is cleaned in its own dimension: 3D stays 3D
            // and anything else is cleaned in 2D.
            int dim = mol.getDim() == 3 ? 3 : 2;
            mol.clean(dim, panel.getCleanOpts(dim));
        } else {
            mol.implicitizeHydrogens(flags);
        }
        editor.historize();
        changed();
    }

    /** Numbers the atoms (or the selected atoms) with atom maps 1, 2, ... */
    public void mapAtoms() {
        Molecule mol = editor.getMol();
        boolean sel = editor.hasSelection();
        // Numbering starts at the editor's first free map number.
        int n = editor.findFreeAtomMap();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            // Only atoms in scope that are unmapped and heavier than hydrogen are numbered; a free
            // number of 3 and two unmapped carbons give maps 3 and 4.
            if ((!sel || a.isSelected()) && a.getAtomMap() == 0 && a.getAtno() > 1) {
                a.setAtomMap(n++);
            }
        }
        editor.historize();
        changed();
    }

    public void unmapAtoms() {
        Molecule mol = editor.getMol();
        boolean sel = editor.hasSelection();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            // With no selection every atom loses its map.
            if (!sel || mol.getAtom(i).isSelected()) {
                mol.getAtom(i).setAtomMap(0);
            }
        }
        editor.historize();
        changed();
    }

    /** Enables the Edit menu actions that depend on the pointed object and the molecule. */
    public void updateEditMenu() {
        // The popup's object wins over the editor's menu object, so the popup and the Edit menu
        // act on the same target.
        PointedObject po = popupObject != null ? popupObject : editor.getObjectForMenu();
        Sgroup sg = po instanceof SgroupPO ? ((SgroupPO) po).getSgroup() : null;
        boolean sel = editor.hasSelection();
        panel.getCutAction().setEnabled(sel);
        panel.getGroupCreateAction().setEnabled(sel);
        // Expand and contract need either a pointed S-group or at least one S-group in the
        // molecule.
        panel.getSgroupExpandAction().setEnabled(sg != null || editor.getMol().getSgroupCount() > 0);
        panel.getSgroupContractAction().setEnabled(sg != null || editor.getMol().getSgroupCount() > 0);
        panel.getSgroupUngroupAction().setEnabled(sg != null || sel);
        panel.getSgroupRemoveAction().setEnabled(sg != null);
        panel.getAttachDataAction().setEnabled(sel);
        panel.getEditDataAction().setEnabled(editor.getDataSgroupObject() != null);
        panel.getDeleteDataAction().setEnabled(editor.getDataSgroupObject() != null);
        panel.getFormatAction().setEnabled(editor.getSelectedMObjects().length > 0);
        panel.getUnMapAtomsAction().setEnabled(editor.hasMappedAtom());
        panel.getReactionGroupFragsAction().setEnabled(sel && editor.getMol().isReaction());
        panel.updateTransformActions();
    }

    public void initPopups() {
        popup = new JPopupMenu();
    }

    public void stop() {
        // Forgetting the popup target keeps later menu actions from acting on a stale object.
        popupObject = null;
    }

    public PointedObject getObjectForPopup() {
        return popupObject;
    }

    /** Charge and element items for an atom. */
    public void addAtomPropertyMenus(JPopupMenu menu, MolAtom atom, boolean popupMode) {
        // Adds items for -1, 0 and +1 with commands "charge-1", "charge0" and "charge1".
        for (int q = -1; q <= 1; ++q) {
            addItem(menu, "Charge " + (q > 0 ? "+1" : String.valueOf(q)), "charge" + q);
        }
        panel.getFormatMoleculeAction().addTo(menu, 0);
    }

    /** Bond type items. */
    public void addBondPropertyMenus(JPopupMenu menu, MolBond bond) {
        String[] codes = { "kot1", "kot2", "kot3", "kot4", "kotup", "kotdn" };
        for (int i = 0; i < codes.length; ++i) {
            // Each command is "bond." plus the code, which actionPerformed strips again.
            addItem(menu, MolEditor.getBondLabel(codes[i]), "bond." + codes[i]);
        }
    }

    public void addSgroupPropertyMenus(JPopupMenu menu, Sgroup sg, boolean popupMode) {
        panel.getSgroupExpandAction().addTo(menu, 0);
        panel.getSgroupContractAction().addTo(menu, 0);
        panel.getSgroupUngroupAction().addTo(menu, 0);
        panel.getSgroupRemoveAction().addTo(menu, 0);
    }

    public void addObjectPropertyMenus(JPopupMenu menu, MObject o, boolean popupMode) {
        panel.getFormatAction().addTo(menu, 0);
    }

    private void addItem(JPopupMenu menu, String label, String cmd) {
        JMenuItem item = new JMenuItem(label);
        item.setActionCommand(cmd);
        // Items report to this canvas, so actionPerformed below handles them.
        item.addActionListener(this);
        menu.add(item);
    }

    /** Handles the items of the object popups (charge, bond type). */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        // The target is read from the object that was pointed at when the popup opened.
        Object o = popupObject != null ? popupObject.getContainedObject() : null;
        if (cmd == null) {
            return;
        }
        if (cmd.startsWith("charge") && o instanceof MolAtom) {
            // Strips "charge", so "charge-1" gives -1.
            int q = Integer.parseInt(cmd.substring(6));
            MolAtom a = (MolAtom) o;
            // Zero resets the charge, and ±1 is added to it; a +1 atom given "charge-1" ends at 0.
            a.setCharge(q == 0 ? 0 : a.getCharge() + q);
            a.valenceCheck();
        } else if (cmd.startsWith("bond.") && o instanceof MolBond) {
            ((MolBond) o).setFlags(MolEditor.getBondMol(cmd.substring(5)).getBond(0).getFlags());
        } else {
            // Unknown commands or a mismatched target change nothing and record no history.
            return;
        }
        editor.historize();
        changed();
    }

    private void showPopup(MouseEvent e) {
        // The pointed object is stored both here and in the editor; with none, no popup opens, but
        // the old target is still cleared.
        popupObject = editor.getPointedObject();
        editor.setObjectForMenu(popupObject);
        if (popupObject == null) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        Object o = popupObject.getContainedObject();
        if (o instanceof MolAtom) {
            addAtomPropertyMenus(menu, (MolAtom) o, true);
        } else if (o instanceof MolBond) {
            addBondPropertyMenus(menu, (MolBond) o);
        } else if (o instanceof Sgroup) {
            addSgroupPropertyMenus(menu, (Sgroup) o, true);
        } else if (o instanceof MObject) {
            addObjectPropertyMenus(menu, (MObject) o, true);
        }
        // updateEditMenu runs after popupObject is set, so it enables actions for this target.
        updateEditMenu();
        menu.show(this, e.getX(), e.getY());
    }

    // ------------------------------------------------------------ events

    public void propertyChange(PropertyChangeEvent e) {
        if ("scale".equals(e.getPropertyName()) && e.getNewValue() instanceof Double) {
            double s = ((Double) e.getNewValue()).doubleValue();
            // Only positive Double scales are applied, but every property change repaints.
            if (s > 0) {
                painter.setScale(s);
            }
        }
        repaint();
    }

    private static int mods(MouseEvent e) {
        // Keeps only the Shift, Ctrl, Alt and Meta bits and drops the mouse-button bits.
        return e.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK | InputEvent.ALT_MASK | InputEvent.META_MASK);
    }

    public void mousePressed(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }
        synchronized (panel.getMolPanelLock()) {
            // The move comes first so the editor's pointed object is the one under the press
            // before the popup decision.
            editor.mouseMove(e.getX(), e.getY(), mods(e));
            // A right press or the platform popup trigger opens the popup and returns before
            // mouseDown, so nothing is edited.
            if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                showPopup(e);
                return;
            }
            // A normal press forgets any earlier popup target.
            popupObject = null;
            editor.setObjectForMenu(null);
            editor.mouseDown(e.getX(), e.getY(), mods(e));
        }
        repaint();
    }

    public void mouseReleased(MouseEvent e) {
        // Only left-button releases reach the editor.
        if (!isEnabled() || !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        int r;
        synchronized (panel.getMolPanelLock()) {
            r = editor.mouseUp(e.getX(), e.getY(), mods(e));
            // The move after mouseUp refreshes the pointed object at the release point.
            editor.mouseMove(e.getX(), e.getY(), mods(e));
        }
        // A nonzero mouseUp result means the editor changed, so the panel's controls are
        // refreshed.
        if (r != 0) {
            panel.updateControls();
        }
        repaint();
    }

    public void mouseDragged(MouseEvent e) {
        if (!isEnabled() || !SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        synchronized (panel.getMolPanelLock()) {
            editor.mouseDrag(e.getX(), e.getY(), mods(e));
        }
        repaint();
    }

    public void mouseMoved(MouseEvent e) {
        // Moves are tracked even while the canvas is disabled, unlike presses, releases and drags.
        synchronized (panel.getMolPanelLock()) {
            editor.mouseMove(e.getX(), e.getY(), mods(e));
        }
        repaint();
    }

    public void mouseExited(MouseEvent e) {
        // Exit is passed on without the panel lock.
        editor.mouseExit();
        repaint();
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }
}
