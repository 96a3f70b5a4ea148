/*
 * Drives the sketcher's edits of one document. Each pointer event first goes through setPointer,
 * which turns the pixel position into molecule coordinates, a view-frame position and the step
 * since the previous event. pntAB then picks the atom, bond or graphical object under the pointer,
 * and the event is handed to the current sketch mode; in move mode a drag instead transforms the
 * selection directly. Placing a piece fuses a copy of the mode's molecule into the document and
 * keeps it as the current fragment, with a MolJoin that tracks where it could join. Edits call
 * historize, which appends a cloned snapshot to a bounded list that undo and redo walk, and a
 * saved index marks the state of the last save.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The editing engine of the sketcher: holds the edited document, the painter, the current sketch
 * mode, the pointer, the selection and the undo history. The canvas feeds the pointer events
 * through {@link #mouseDown}, {@link #mouseDrag}, {@link #mouseUp} and {@link #mouseMove}.
 */
public class MolEditor {
    /** Bond codes of the bond menu and their flags and labels. */
    private static final String[] BOND_CODES = { "kot123", "kot1", "kot2", "kot3", "kot4", "kotup", "kotdn",
            "kotei", "kotct", "kotctu", "kot5", "kot6", "kot7", "kot0" };
    /**
     * Parallel to BOND_CODES and BOND_LABELS by index; getBondMol(String) takes the flags at the
     * index where the code matches, so "kot123" and "kot1" both give flags 1.
     */
    private static final int[] BOND_FLAGS = { 1, 1, 2, 3, 4, 9, 17, 25, 98, 226, 5, 6, 7, 0 };
    /**
     * Read by getBondLabel at the index of the matching code; an unknown code is returned as its
     * own label.
     */
    private static final String[] BOND_LABELS = { "Single", "Single", "Double", "Triple", "Aromatic",
            "Single Up", "Single Down", "Single Up or Down", "Double Cis or Trans", "Double C/T Unspecified",
            "Single or Double", "Single or Aromatic", "Double or Aromatic", "Any" };

    /** Atom being joined to (set by the modes while a fragment is attached to it). */
    public MolAtom jointAtom = null;
    /** True while a put fragment or a selection is being dragged. */
    public boolean dragged = false;
    /** S-groups under the pointer. */
    public Sgroup[] pntSgroups = new Sgroup[0];

    /**
     * Replaced as a whole through setDocument on setMol, undo and redo; a restore installs a fresh
     * clone of the snapshot, never the stored snapshot itself.
     */
    private MDocument doc;
    private final MolPainter painter;
    /**
     * May be null; the mouse methods then only track the pointer and return 0 or false.
     */
    private SketchMode sm;
    /**
     * Recomputed by pntAB on moves, presses and some drags; cleared on mouseExit, on remove and
     * whenever the document is replaced or cleared.
     */
    private PointedObject pointed;
    /**
     * Set by the menu code and cleared on every mouseDown, so a later press never reuses a stale
     * menu target.
     */
    private PointedObject menuObject;
    /**
     * Atoms and bonds of the last placed piece; empty when nothing was just placed. Its emptiness
     * is what lets a move-mode drag act on the selection.
     */
    private SelectionMolecule curfrag = new SelectionMolecule();
    /**
     * Built in putPiece against the whole molecule; null whenever curfrag is reset.
     */
    private MolJoin curfragJoin;
    private MObjectPlugger mObjectPlugger;
    /**
     * The data S-group being edited; editData with code 13 rebuilds it on the same atoms at its
     * old position.
     */
    private DataSgroup dataSgroup;

    /**
     * Molecule coordinates of the latest pointer event.
     */
    private final DPoint3 pointerPos = new DPoint3();
    /**
     * pointerPos put through the painter's rotation; picking in pntAB and isNear measures
     * distances here.
     */
    private final DPoint3 screenPos = new DPoint3();
    /**
     * Step from the previous pointer position to the current one; transformSelection and
     * moveOrRotateCurfrag apply exactly this step per drag event.
     */
    private final DPoint3 pointerDiff = new DPoint3();
    private boolean pointerInside = false;
    private int modifiers = 0;
    /**
     * 0 is off; transformSelection reads 1 as translate, 2 as rotate in the plane, any other
     * nonzero value as rotate in 3D.
     */
    private int moveMode = 0;
    /**
     * Only honoured for a nonzero mode; otherwise mouseUp turns move mode off after each release.
     */
    private boolean moveModePersistent = false;

    /**
     * Feeds the pick radius in pntAB as max(stickdst, 0.25) * 1.54, so the default 0.3 gives
     * 0.462, and is passed to each MolJoin that is built.
     */
    private double stickdst = 0.3;
    /**
     * Passed to each new MolJoin; neither distance affects a join that already exists.
     */
    private double mergedst = 0.1;
    private boolean reactionSupported = true;
    private boolean bondDraggedAlong = false;
    /**
     * Null allows every element; otherwise isAllowed accepts only these symbols for non-query
     * atoms.
     */
    private String[] allowedSyms = null;
    private boolean queryAllowed = true;

    /**
     * Cloned document snapshots; histIndex is the current one, and entries after it are the redo
     * branch.
     */
    private final Vector history = new Vector();
    private int histIndex = -1;
    /**
     * history keeps at most undoMax + 1 snapshots, the current state plus undoMax undo steps.
     */
    private int undoMax = 50;
    /**
     * Shifted down with histIndex when the oldest snapshot is trimmed; once the saved snapshot is
     * gone it is negative and hasChanged stays true until the next save.
     */
    private int savedIndex = 0;
    /**
     * Set by the editing operations; the first snapshot of a freshly loaded document leaves it
     * false.
     */
    private boolean editedSinceLoad = false;

    public MolEditor(MolPainter painter) {
        this.painter = painter;
        setDocument(new MDocument(new Molecule()));
        clearHistory(); // the empty document is the first state undo returns to
    }

    // ------------------------------------------------------------ document

    public Molecule getMol() {
        // The cast throws ClassCastException if the document's main graph is not a Molecule.
        return (Molecule) doc.getMainMoleculeGraph();
    }

    public MDocument getDocument() {
        return doc;
    }

    /** Replaces the edited molecule; the history restarts with it. */
    public void setMol(Molecule mol) {
        // A molecule that already belongs to a document brings that document and its graphical
        // objects along; otherwise it is wrapped in a new one.
        MDocument d = mol.getDocument();
        setDocument(d != null ? d : new MDocument(mol));
        // The loaded state becomes snapshot 0 and counts as saved; editedSinceLoad is reset after
        // it so loading itself is not an edit.
        clearHistory();
        editedSinceLoad = false;
    }

    /**
     * Each transient reference held here points at atoms or objects of the old document, so all of
     * them are dropped together with it.
     */
    private void setDocument(MDocument d) {
        doc = d;
        curfrag = new SelectionMolecule();
        curfragJoin = null;
        pointed = null;
        menuObject = null;
        jointAtom = null;
    }

    public boolean isEmpty() {
        return doc.isEmpty();
    }

    /**
     * Any dimension other than 3, including 0 for an empty molecule, is reported as 2.
     */
    public int getMolDim() {
        int d = getMol().getDim();
        return d == 3 ? 3 : 2;
    }

    public MolPainter getPainter() {
        return painter;
    }

    // ------------------------------------------------------------ modes

    public SketchMode getSketchMode() {
        return sm;
    }

    public void setSketchMode(SketchMode mode, boolean keep) {
        // A mode not yet bound to this editor is initialised first.
        if (mode != null && mode.getEditor() != this) {
            mode.initSketchMode(this);
        }
        // With keep the previous mode is left as it is; otherwise it is reset when a different
        // mode takes over.
        if (sm != null && sm != mode && !keep) {
            sm.reset();
        }
        sm = mode;
        // Moves a floating piece to the pointer right away, so it shows without waiting for the
        // next mouse move.
        if (sm != null && sm.getMol() != null && pointerInside) {
            sm.moveTo(pointerPos);
        }
    }

    /** The molecule of the current mode (the piece that floats under the pointer). */
    public Molecule getPiece() {
        return sm != null ? sm.getMol() : null;
    }

    /**
     * Creates the mode for placing the given molecule: a single atom or bond gets its own mode
     * unless the molecule comes with a whole document (paste).
     */
    public SketchMode createSM(Molecule mol, boolean whole, SketchPanel panel) {
        // With whole false, a lone atom that is not an S-group gets AtomSM and a lone non-arrow
        // bond gets BondSM; anything else, and any whole document, gets MoleculeSM.
        if (!whole && mol.isAtom() && !mol.isSgroup()) {
            return new AtomSM(this, mol.getAtom(0));
        }
        if (!whole && mol.isBond() && !mol.getBond(0).isArrow()) {
            return new BondSM(this, mol.getBond(0));
        }
        return new MoleculeSM(this, mol);
    }

    /** Loads a graphics mode module (e.g. "sketch.TextBoxSM"). */
    public SketchMode loadSM(String name, SketchPanel panel) {
        // A null result from the loader is returned as null without initialisation; a loaded
        // object that is not a SketchMode throws ClassCastException.
        SketchMode mode = (SketchMode) MarvinModule.load(name, panel);
        if (mode != null) {
            mode.initSketchMode(this);
        }
        return mode;
    }

    public void setMoveMode(int mode, boolean persistent) {
        moveMode = mode;
        // A persistent flag given with mode 0 is stored as false.
        moveModePersistent = mode != 0 && persistent;
    }

    public int getMoveMode() {
        return moveMode;
    }

    public boolean isMoveModePersistent() {
        return moveModePersistent;
    }

    public int getModifiers() {
        return modifiers;
    }

    /** Command 8: the modifier keys changed. Returns nonzero if a repaint is needed. */
    public int command(int cmd, int arg) {
        // Only command 8 is handled; other codes change nothing and return 0.
        if (cmd != 8) {
            return 0;
        }
        int old = modifiers;
        modifiers = arg;
        // The mode receives the old modifiers and reads the new ones from getModifiers, so it can
        // tell which key changed.
        return sm != null ? sm.modkeyChange(old) : 0;
    }

    /**
     * Calls a static method of a module class in beldetia.marvin.sketch.modules, named as
     * "Class.method"; the method takes the editor and the argument array and returns an Integer.
     */
    public int callInteger(String name, Object[] args) {
        // Splits at the first dot: "Foo.bar" calls the static bar(MolEditor, Object[]) of
        // beldetia.marvin.sketch.modules.Foo. A name without a dot makes substring throw inside
        // the try.
        int dot = name.indexOf('.');
        try {
            Class c = Class.forName("beldetia.marvin.sketch.modules." + name.substring(0, dot));
            Method m = c.getMethod(name.substring(dot + 1), new Class[] { MolEditor.class, Object[].class });
            // The null receiver works only for a static method. Any failure, such as a missing
            // class or method, an exception in the method, or a null or non-Integer result, goes
            // to internalError and yields 0.
            return ((Integer) m.invoke(null, new Object[] { this, args })).intValue();
        } catch (Exception ex) {
            internalError(ex);
        }
        return 0;
    }

    // ------------------------------------------------------------ pointer

    private void setPointer(int x, int y) {
        // The step is taken before pointerPos is overwritten; the very first event measures it
        // from the origin.
        DPoint3 p = painter.calcMolP(x, y);
        pointerDiff.x = p.x - pointerPos.x;
        pointerDiff.y = p.y - pointerPos.y;
        pointerDiff.z = p.z - pointerPos.z;
        pointerPos.x = p.x;
        pointerPos.y = p.y;
        pointerPos.z = p.z;
        screenPos.x = p.x;
        screenPos.y = p.y;
        screenPos.z = p.z;
        // Only screenPos is rotated; pointerPos stays in molecule coordinates for the modes.
        painter.getRTransformRef().transform(screenPos);
        pointerInside = true;
    }

    /** Pointer position in molecule coordinates. */
    public DPoint3 getPointerPos() {
        // Returns copies so callers cannot move the stored pointer.
        return new DPoint3(pointerPos.x, pointerPos.y, pointerPos.z);
    }

    /** Pointer position in the rotated (view) frame, in molecule units. */
    public DPoint3 getScreenPointerPos() {
        return new DPoint3(screenPos.x, screenPos.y, screenPos.z);
    }

    public DPoint3 getPointerPosDiff() {
        return new DPoint3(pointerDiff.x, pointerDiff.y, pointerDiff.z);
    }

    public boolean isPointerInside() {
        return pointerInside;
    }

    public PointedObject getPointedObject() {
        return pointed;
    }

    public void setPointedObject(PointedObject po) {
        pointed = po;
    }

    /** The object the last popup menu was opened for, or the pointed object. */
    public PointedObject getObjectForMenu() {
        // A menu opened on an object keeps that object as the target even after the pointer moves
        // on.
        return menuObject != null ? menuObject : pointed;
    }

    public void setObjectForMenu(PointedObject po) {
        menuObject = po;
    }

    public Object getObjectAtPointer() {
        return pointed != null ? pointed.getContainedObject() : null;
    }

    /**
     * Finds the atom, bond, S-group or graphical object under the pointer that the current mode
     * can point to. With atomsOnly, bonds and objects are not considered.
     */
    public void pntAB(boolean atomsOnly) {
        PointedObject po = null;
        // With the default stickdst 0.3 the radius is 0.3 * 1.54 = 0.462; the 0.25 floor keeps
        // picking possible when the stick distance is set very small.
        double d = Math.max(stickdst, 0.25) * 1.54;
        CTransform3D r3d = painter.getRTransformRef();
        Molecule mol = getMol();
        // With no mode, every kind of object can be pointed.
        boolean all = sm == null;
        if (all || sm.canPointToAtom()) {
            MolAtom a = MolJoin.findNearAtom(mol.getAtomArray(), screenPos.x, screenPos.y, d, true, r3d);
            // Atoms of the fragment being placed are skipped, so the fragment does not point at
            // itself.
            if (a != null && !curfrag.contains(a)) {
                po = new AtomPO(a);
            }
        }
        // Bonds are tried only when no atom was found, and graphical objects only when neither
        // was, so an atom wins over a bond it lies on.
        if (po == null && !atomsOnly && (all || sm.canPointToBond())) {
            MolBond b = MolJoin.findNearBond(mol.getBondArray(), screenPos.x, screenPos.y, d, r3d);
            if (b != null) {
                po = new BondPO(b);
            }
        }
        if (po == null && !atomsOnly && (all || sm.canPointToMObject())) {
            // Searched from the last object to the first, and the first hit stops the loop;
            // chemical structure objects are skipped because their atoms and bonds were searched
            // above.
            for (int i = doc.getObjectCount() - 1; i >= 0 && po == null; --i) {
                MObject o = doc.getObject(i);
                if (!(o instanceof MChemicalStruct) && isNear(o, d, r3d)) {
                    po = new MObjectPO(o);
                }
            }
        }
        Vector sgs = new Vector();
        // At most one S-group is listed: the smallest one containing the pointed atom. Without a
        // pointed atom the list becomes empty.
        if (po instanceof AtomPO && (all || sm.canPointToSgroup())) {
            Sgroup sg = mol.findSmallestSgroupContaining(((AtomPO) po).getAtom());
            if (sg != null) {
                sgs.addElement(sg);
            }
        }
        pntSgroups = new Sgroup[sgs.size()];
        sgs.copyInto(pntSgroups);
        pointed = po;
    }

    /**
     * Tests each reference point against the radius first, then each segment between consecutive
     * points; points that resolve to null are skipped in both passes. A single-point object gets
     * only the point test.
     */
    private boolean isNear(MObject o, double d, CTransform3D r3d) {
        int n = o.getPointRefCount();
        DPoint3[] pts = new DPoint3[n];
        for (int i = 0; i < n; ++i) {
            MPoint mp = o.getPointRef(i, r3d);
            pts[i] = mp != null ? mp.getLocation() : null;
            if (pts[i] != null && dist2D(pts[i], screenPos) < d) {
                return true;
            }
        }
        for (int i = 1; i < n; ++i) {
            if (pts[i - 1] != null && pts[i] != null && MolJoin.segmentDistance(pts[i - 1], pts[i], screenPos.x, screenPos.y) < d) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores z, because picking is done in the view plane.
     */
    private static double dist2D(DPoint3 a, DPoint3 b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    // ------------------------------------------------------------ input path

    public boolean mouseMove(int x, int y, int mod) {
        modifiers = mod;
        setPointer(x, y);
        if (sm == null) {
            return false;
        }
        // The piece follows the pointer before the pointed object is recomputed and the mode is
        // told about the move.
        if (sm.getMol() != null) {
            sm.moveTo(pointerPos);
        }
        pntAB(false);
        sm.pointerMove(mod);
        return true;
    }

    public void mouseExit() {
        // Dropping the pointed object keeps nothing highlighted after the pointer leaves the
        // canvas.
        pointerInside = false;
        pointed = null;
    }

    public int mouseDown(int x, int y, int mod) {
        modifiers = mod;
        setPointer(x, y);
        // A fresh press starts undragged; mouseDrag sets the flag and mouseUp clears it.
        dragged = false;
        menuObject = null;
        if (sm == null) {
            return 0;
        }
        pntAB(false);
        // The mode's code is returned unchanged; without a mode the result is 0.
        return sm.buttonDown(true, mod);
    }

    public boolean mouseDrag(int x, int y, int mod) {
        modifiers = mod;
        setPointer(x, y);
        dragged = true;
        // In move mode, with no fragment just placed and something selected, the drag moves the
        // selection itself and the mode never sees it.
        if (moveMode != 0 && curfrag.isEmpty() && hasSelection()) {
            transformSelection(moveMode);
            return true;
        }
        if (sm == null) {
            return false;
        }
        // The pointed object is recomputed only for modes that can point to atoms or bonds.
        if (sm.canPointToAtom() || sm.canPointToBond()) {
            pntAB(false);
        }
        return sm.pointerDrag(mod);
    }

    public int mouseUp(int x, int y, int mod) {
        modifiers = mod;
        setPointer(x, y);
        int r;
        // A finished move-mode drag is stored as one snapshot for the whole drag, since
        // transformSelection takes none; under MoleculeSM the release goes to the mode instead.
        if (moveMode != 0 && curfrag.isEmpty() && dragged && hasSelection() && !(sm instanceof MoleculeSM)) {
            historize();
            r = 2;
        } else {
            r = sm != null ? sm.buttonUp(mod, true) : 0;
        }
        // A non-persistent move mode lasts for one release only.
        if (!moveModePersistent) {
            moveMode = 0;
        }
        dragged = false;
        return r;
    }

    /** Moves (1), rotates in plane (2) or rotates in 3D (3) the selection by the last pointer step. */
    private void transformSelection(int mode) {
        SelectionMolecule sel = getSelectionMolecule();
        CTransform3D t = new CTransform3D();
        if (mode == 1) {
            // Mode 1 shifts by the last step, so a drag moves the selection by exactly the
            // pointer's travel.
            t.setTranslation(pointerDiff.x, pointerDiff.y, pointerDiff.z);
        } else {
            DPoint3 c = sel.calcCenter();
            DPoint3 prev = new DPoint3(pointerPos.x - pointerDiff.x, pointerPos.y - pointerDiff.y, 0);
            if (mode == 2) {
                // The turn is the angle between the vectors from the selection centre to the
                // previous and the current pointer; with the centre at (0,0), previous (1,0) and
                // current (0,1) it is π/2.
                double a = Math.atan2(pointerPos.y - c.y, pointerPos.x - c.x) - Math.atan2(prev.y - c.y, prev.x - c.x);
                t.setRotation(0, 0, 1, a);
            } else {
                double len = Math.hypot(pointerDiff.x, pointerDiff.y);
                // A zero step would divide by zero below, so it does nothing.
                if (len == 0) {
                    return;
                }
                // The axis is the in-plane perpendicular of the step, (−dy, dx) normalised, and
                // the angle is len / 1.54 radians, so a step of 1.54 turns the selection by one
                // radian.
                t.setRotation(-pointerDiff.y / len, pointerDiff.x / len, 0, len / 1.54);
            }
            // Both rotations turn about the selection's centre.
            t.setRotationCenter(c);
        }
        sel.transform(t);
    }

    public boolean isDragged() {
        return dragged;
    }

    public void setDragged(boolean b) {
        dragged = b;
    }

    // ------------------------------------------------------------ fragments

    public SelectionMolecule getCurfrag() {
        return curfrag;
    }

    public MolJoin getCurfragJoin() {
        return curfragJoin;
    }

    public void clearCurfrag() {
        curfrag = new SelectionMolecule();
        curfragJoin = null;
    }

    /** Puts a copy of the floating piece into the molecule; it becomes the current fragment. */
    public void putPiece() {
        // Without a floating piece nothing is placed.
        Molecule piece = getPiece();
        if (piece == null) {
            return;
        }
        // A copy is placed, so the mode keeps its own piece for the next placement.
        Molecule copy = MoleculeSM.cloneMol(piece);
        // An empty molecule of dimension 0 takes 3 from a 3D piece and 2 from any other.
        if (getMol().getDim() == 0) {
            getMol().setDim(copy.getDim() == 3 ? 3 : 2);
        }
        curfrag = new SelectionMolecule();
        // Atoms and bonds are taken from the copy before fusing, so curfrag lists only the piece's
        // own atoms and bonds.
        MolAtom[] atoms = copy.getAtomArray();
        MolBond[] bonds = copy.getBondArray();
        getMol().fuse(copy);
        for (int i = 0; i < atoms.length; ++i) {
            curfrag.add(atoms[i]);
        }
        for (int i = 0; i < bonds.length; ++i) {
            curfrag.add(bonds[i]);
        }
        getMol().addSgroupsOf(copy);
        // The join is built with the current stick and merge distances; a later change to them
        // does not reach this join.
        curfragJoin = new MolJoin(getMol(), curfrag, stickdst, mergedst, null, painter.getRTransformRef());
        // Marks the placement as an ongoing drag; no snapshot is taken here.
        dragged = true;
        editedSinceLoad = true;
    }

    /** Moves the current fragment by the pointer step, or turns it around the joint atom. */
    public boolean moveOrRotateCurfrag(boolean rotate) {
        // Returns false when no fragment was just placed.
        if (curfrag.isEmpty()) {
            return false;
        }
        CTransform3D t = new CTransform3D();
        // Rotation needs a joint atom; without one a rotate request falls back to translation by
        // the last step.
        if (rotate && jointAtom != null) {
            DPoint3 c = jointAtom.getLocation();
            DPoint3 prev = new DPoint3(pointerPos.x - pointerDiff.x, pointerPos.y - pointerDiff.y, 0);
            // Same angle as in-plane selection rotation, measured around the joint atom instead of
            // a centre.
            t.setRotation(0, 0, 1, Math.atan2(pointerPos.y - c.y, pointerPos.x - c.x) - Math.atan2(prev.y - c.y, prev.x - c.x));
            t.setRotationCenter(c);
        } else {
            t.setTranslation(pointerDiff.x, pointerDiff.y, pointerDiff.z);
        }
        curfrag.transform(t);
        if (curfragJoin != null) {
            // Refreshes the join after each move so it matches the fragment's new position.
            curfragJoin.update();
        }
        return true;
    }

    /** Merges the fragment's atoms that lie on molecule atoms (see {@link MolJoin#join}). */
    public void join(MolJoin mj, MoleculeGraph frag, boolean mergeAtoms, boolean fuse) {
        if (mj == null) {
            // Without a given join a new one is built against the whole molecule with the current
            // distances.
            mj = new MolJoin(getMol(), frag, stickdst, mergedst, null, painter.getRTransformRef());
        }
        // Updated before joining, so the merge uses the current positions.
        mj.update();
        mj.join(frag, mergeAtoms, fuse);
        editedSinceLoad = true;
    }

    // ------------------------------------------------------------ selection

    public SelectionMolecule getSelectionMolecule() {
        SelectionMolecule sel = new SelectionMolecule();
        MoleculeGraph mol = getMol();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (mol.getAtom(i).isSelected()) {
                sel.add(mol.getAtom(i));
            }
        }
        for (int i = 0; i < mol.getBondCount(); ++i) {
            MolBond b = mol.getBond(i);
            // A bond counts as selected only when both of its atoms are; bond selection flags are
            // not read.
            if (b.getAtom1().isSelected() && b.getAtom2().isSelected()) {
                sel.add(b);
            }
        }
        return sel;
    }

    /** A document whose main graph refers to the selected atoms and bonds (empty if none). */
    public MDocument getSelectionDocument() {
        // Holds the selection molecule and the selected graphical objects; an empty document when
        // nothing is selected.
        MDocument sd = new MDocument(getSelectionMolecule());
        MObject[] objs = getSelectedMObjects();
        for (int i = 0; i < objs.length; ++i) {
            sd.addObject(objs[i]);
        }
        return sd;
    }

    /** A standalone copy of the selected part (with its own document). */
    public Molecule getMolSelection() {
        SelectionMolecule sel = getSelectionMolecule();
        Molecule m = new Molecule();
        MolAtom[] atoms = new MolAtom[sel.getAtomCount()];
        for (int i = 0; i < atoms.length; ++i) {
            // Atoms are cloned and unselected, so the copy shares no atoms with the edited
            // molecule.
            atoms[i] = (MolAtom) sel.getAtom(i).clone();
            atoms[i].setSelected(false);
            m.add(atoms[i]);
        }
        for (int i = 0; i < sel.getBondCount(); ++i) {
            MolBond b = sel.getBond(i);
            // Each bond is rebuilt between the clones by index: the clone at the same index in sel
            // as the original end atom.
            m.add(new MolBond(atoms[sel.indexOf(b.getAtom1())], atoms[sel.indexOf(b.getAtom2())], b.getFlags()));
        }
        m.setDim(getMol().getDim());
        MDocument md = new MDocument(m);
        MObject[] objs = getSelectedMObjects();
        for (int i = 0; i < objs.length; ++i) {
            // Only atoms, bonds and clones of the selected graphical objects are copied.
            md.addObject((MObject) objs[i].clone());
        }
        return m;
    }

    public boolean hasSelection() {
        MoleculeGraph mol = getMol();
        // A selected atom or a selected graphical object counts; a selected bond alone does not.
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (mol.getAtom(i).isSelected()) {
                return true;
            }
        }
        return getSelectedMObjects().length > 0;
    }

    public boolean isAllSelected() {
        MoleculeGraph mol = getMol();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            if (!mol.getAtom(i).isSelected()) {
                return false;
            }
        }
        // An empty molecule counts as not all selected; graphical objects are not checked.
        return mol.getAtomCount() > 0;
    }

    public int getSelectedPointCount() {
        // Adds selected atoms and the reference points of selected graphical objects: 3 atoms and
        // a two-point line give 5.
        int n = getSelectionMolecule().getAtomCount();
        MObject[] objs = getSelectedMObjects();
        for (int i = 0; i < objs.length; ++i) {
            n += objs[i].getPointRefCount();
        }
        return n;
    }

    public MObject[] getSelectedMObjects() {
        Vector v = new Vector();
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            MObject o = doc.getObject(i);
            // Chemical structure objects are left out here, as in selectAll and unselect.
            if (!(o instanceof MChemicalStruct) && o.isSelected()) {
                v.addElement(o);
            }
        }
        MObject[] a = new MObject[v.size()];
        v.copyInto(a);
        return a;
    }

    public void selectAll() {
        MoleculeGraph mol = getMol();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            mol.getAtom(i).setSelected(true);
        }
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            if (!(doc.getObject(i) instanceof MChemicalStruct)) {
                doc.getObject(i).setSelected(true);
            }
        }
    }

    public void unselect() {
        MoleculeGraph mol = getMol();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            mol.getAtom(i).setSelected(false);
        }
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            if (!(doc.getObject(i) instanceof MChemicalStruct)) {
                doc.getObject(i).setSelected(false);
            }
        }
    }

    /** Removes the selected atoms (with their bonds) and graphical objects. */
    public boolean deleteSelection() {
        SelectionMolecule sel = getSelectionMolecule();
        MObject[] objs = getSelectedMObjects();
        Molecule mol = getMol();
        // Atoms are removed from last to first. No snapshot is taken here; the caller historizes.
        for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
            mol.removeNode(sel.getAtom(i));
        }
        for (int i = 0; i < objs.length; ++i) {
            doc.removeObject(objs[i]);
        }
        // True when at least one atom or object was removed.
        return sel.getAtomCount() + objs.length > 0;
    }

    /** Removes one atom, bond, S-group or graphical object. */
    public void remove(PointedObject po) {
        Molecule mol = getMol();
        if (po instanceof AtomPO) {
            mol.removeNode(((AtomPO) po).getAtom());
        } else if (po instanceof BondPO) {
            MolBond b = ((BondPO) po).getBond();
            mol.removeEdge(b);
            for (int i = 0; i < 2; ++i) {
                MolAtom a = i == 0 ? b.getAtom1() : b.getAtom2();
                // An end atom with atomic number 1 that is left with no bonds goes too, so
                // deleting a C–H bond also drops the hydrogen.
                if (a.getBondCount() == 0 && a.getAtno() == 1) {
                    mol.removeNode(a);
                }
            }
        } else if (po instanceof SgroupPO) {
            // Removes each atom of the S-group.
            MolAtom[] atoms = ((SgroupPO) po).getSgroup().getAtomArray();
            for (int i = 0; i < atoms.length; ++i) {
                mol.removeNode(atoms[i]);
            }
        } else if (po instanceof MObjectPO) {
            doc.removeObject(((MObjectPO) po).getMObject());
        }
        // The pointed object may have just been removed, so the reference is dropped; no snapshot
        // is taken here.
        pointed = null;
        editedSinceLoad = true;
    }

    // ------------------------------------------------------------ edit commands

    /** 14: unselect all; 18: delete the selection. */
    public int edit0(int code) {
        // Returns 1 after unselecting, 2 after a deletion that removed something (with a snapshot)
        // and 0 otherwise.
        if (code == 14) {
            unselect();
            return 1;
        }
        if (code == 18) {
            if (deleteSelection()) {
                historize();
                return 2;
            }
        }
        return 0;
    }

    /**
     * 16/17: horizontal/vertical flip; 19: clear; 20: contract all S-groups; 21: expand all;
     * 22: ungroup all.
     */
    public void edit(int code) {
        switch (code) {
        case 16:
        case 17: {
            // Flips only the selection when there is one, otherwise the whole molecule.
            MoleculeGraph target = hasSelection() ? (MoleculeGraph) getSelectionMolecule() : getMol();
            DPoint3 c = target.calcCenter();
            CTransform3D t = new CTransform3D();
            // Setting m00 or m11 to −1 negates x or y about the centre; m22 negates z as well.
            if (code == 16) t.m00 = -1; else t.m11 = -1;
            t.m22 = -1;
            t.setRotationCenter(c);
            target.transform(t);
            break;
        }
        case 19:
            doc.clear();
            // The main graph is recreated if clearing the document removed it, so getMol has a
            // graph to return.
            if (doc.getMainMoleculeGraph() == null) {
                doc.setMainMoleculeGraph(new Molecule());
            }
            getMol().clear();
            // The fragment and the pointed object referred to removed atoms, so both are dropped.
            clearCurfrag();
            pointed = null;
            break;
        case 20:
            sgroupUtil("contractAll", null);
            break;
        case 21:
        case 22:
            // Both codes go to the same module command, which receives the code to tell expand
            // from ungroup.
            sgroupUtil("expandOrUngroupAll", Integer.valueOf(code));
            break;
        default:
            // Unknown codes return before the snapshot, so they change nothing.
            return;
        }
        // One snapshot for every handled code.
        historize();
    }

    /** 13: sets the absolute stereo flag of the molecule or the selected parts. */
    public void edit(int code, boolean b) {
        if (code == 13) {
            // Applied to the whole molecule.
            getMol().setAbsStereo(b);
            historize();
        }
    }

    /** 15: groups the selected fragments into reaction component (stage); 17-20: S-group ops. */
    public void edit(int code, int arg) {
        if (code >= 17 && code <= 20) {
            // Passed to the module as the pair {code, arg}.
            sgroupUtil("editSgroup", new int[] { code, arg });
        } else if (code == 15) {
            Molecule mol = getMol();
            // Only a reaction with a selection can take a component; otherwise nothing changes and
            // no snapshot is taken.
            if (!(mol instanceof RxnMolecule) || !hasSelection()) {
                return;
            }
            RxnMolecule rxn = (RxnMolecule) mol;
            Molecule frag = getMolSelection();
            deleteSelection();
            // The selection is copied out, deleted from the molecule and added back as a component
            // numbered arg + 1, so arg 0 gives 1.
            rxn.addComponent(frag, arg + 1);
        } else {
            return;
        }
        historize();
    }

    /** 12: merge distance; 13: stick distance. */
    public void edit(int code, double d) {
        // Only stored; the values reach the next MolJoin that is built and the pick radius, and no
        // snapshot is taken.
        if (code == 12) {
            mergedst = d;
        } else if (code == 13) {
            stickdst = d;
        }
    }

    /**
     * S-group creation from the selection: 10 superatom (name), 11 multicenter, 14 R-group
     * definition ("Rn"), 15 component, 16/17 other groups; 12/13 attach or edit data.
     */
    public void edit(int code, String arg) {
        Molecule mol = getMol();
        SelectionMolecule sel = getSelectionMolecule();
        // Data codes are handled even with an empty selection; editData then places the group at
        // the molecule's centre.
        if (code == 12 || code == 13) {
            editData(code, arg, sel);
        } else if (code == 14 && !sel.isEmpty()) {
            RgMolecule rg;
            // A plain molecule is wrapped as the root of a new R-group molecule, which becomes the
            // document's main graph.
            if (mol instanceof RgMolecule) {
                rg = (RgMolecule) mol;
            } else {
                rg = new RgMolecule();
                rg.setRoot(mol);
                doc.setMainMoleculeGraph(rg);
            }
            // The number comes from the argument's digits: "R12" gives 12, and "R" gives "", which
            // parses to 0 and is raised to 1.
            rg.replaceAtomsWithNewRgroup(sel, Math.max(parse(arg.replaceAll("\\D", "")), 1));
            unselect();
        } else if (!sel.isEmpty()) {
            Sgroup sg;
            if (code == 10) {
                sg = new SuperatomSgroup(mol, true);
            } else if (code == 11) {
                // the selection is the repeating unit, the argument its repeat count
                sg = new MultipleSgroup(mol, false);
                ((MultipleSgroup) sg).setMultiplier(Math.max(parse(arg), 1));
            } else {
                // 15 component, 17 mixture, 16 formulation
                sg = new Sgroup(mol, code == 15 ? 13 : code == 17 ? 8 : 9);
            }
            // The argument is the subscript for every S-group type made here, including the
            // multiplier text.
            sg.setSubscript(arg);
            for (int i = 0; i < sel.getAtomCount(); ++i) {
                // Each selected atom becomes a child of the new group; for a multiple group it is
                // also marked as part of the repeating unit.
                mol.setSgroupParent(sel.getAtom(i), sg, true);
                if (sg instanceof MultipleSgroup)
                    ((MultipleSgroup) sg).setRepeatingUnitAtom(sel.getAtom(i), true);
            }
            unselect();
        } else {
            // An empty selection makes no group and takes no snapshot.
            return;
        }
        historize();
    }

    /** Fields of the data dialog, separated by U+9999: absolute, value, detached, chars, lines, name, query type, operator, tag. */
    private void editData(int code, String arg, SelectionMolecule sel) {
        // Separators are returned as tokens so empty fields survive: "a", sep, sep, "b" fills f
        // with "a", "", "b". A leading separator gives an empty first field; missing trailing
        // fields stay null, and at most 9 are read.
        StringTokenizer st = new StringTokenizer(arg, "\u9999", true);
        String[] f = new String[9];
        int n = 0;
        boolean lastSep = true;
        while (st.hasMoreTokens() && n < f.length) {
            String s = st.nextToken();
            if (s.equals("\u9999")) {
                if (lastSep) {
                    f[n++] = "";
                }
                lastSep = true;
            } else {
                f[n++] = s;
                lastSep = false;
            }
        }
        Molecule mol = getMol();
        // With code 13 and a stored data group, its atoms are detached from it and attached to the
        // new group, which keeps the old position; otherwise the selected atoms are used.
        DataSgroup old = code == 13 ? dataSgroup : null;
        MolAtom[] atoms = new MolAtom[sel.getAtomCount()];
        for (int i = 0; i < atoms.length; ++i) {
            atoms[i] = sel.getAtom(i);
        }
        if (old != null) {
            atoms = old.getAtomArray();
            for (int i = 0; i < atoms.length; ++i) {
                mol.setSgroupParent(atoms[i], old, false);
            }
        }
        DataSgroup dsg = new DataSgroup(mol);
        for (int i = 0; i < atoms.length; ++i) {
            mol.setSgroupParent(atoms[i], dsg, true);
        }
        // A new group sits at the selection's centre, or at the molecule's centre when nothing is
        // selected.
        DPoint3 c = old != null ? new DPoint3(old.getX(), old.getY(), 0) : sel.isEmpty() ? mol.calcCenter() : sel.calcCenter();
        dsg.setX(c.x);
        dsg.setY(c.y);
        dsg.setAbsolutePlacement("true".equals(f[0]));
        // The value is split into lines at "\n"; empty lines are dropped by the tokenizer.
        StringTokenizer lines = new StringTokenizer(f[1] != null ? f[1] : "", "\n");
        while (lines.hasMoreTokens()) {
            dsg.addDataLine(lines.nextToken());
        }
        dsg.setDataDetached("true".equals(f[2]));
        // A missing or non-numeric count gives 0.
        dsg.setDisplayedChars(parse(f[3]));
        dsg.setDisplayedLines(parse(f[4]));
        dsg.setFieldName(f[5] != null ? f[5] : "");
        // "none" is stored as no query type or operator; a missing field stays null.
        dsg.setQueryCode("none".equals(f[6]) ? null : f[6]);
        dsg.setQueryOp("none".equals(f[7]) ? null : f[7]);
        if (f[8] != null && f[8].length() > 0) {
            // Only the first character of the tag field is used.
            dsg.setTag(f[8].charAt(0));
        }
        unselect();
    }

    private static int parse(String s) {
        try {
            // Null or non-numeric text gives 0; surrounding spaces are trimmed first.
            return s != null ? Integer.parseInt(s.trim()) : 0;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** 4: replaces the molecule's contents with the given molecule's (e.g. regenerated bonds). */
    public void edit(int code, Object o) {
        if (code == 4 && o instanceof Molecule) {
            Molecule src = (Molecule) o;
            Molecule mol = getMol();
            // Passing the edited molecule itself skips the clear, which would otherwise empty the
            // source before the copy.
            if (src != mol) {
                mol.clear();
                mol.fuse(src.cloneMolecule());
            }
            // A snapshot is taken even when nothing was replaced.
            historize();
        }
    }

    private Object sgroupUtil(String cmd, Object arg) {
        // The module is loaded for each call and initialised with this editor before the command
        // runs.
        CallbackIface u = (CallbackIface) MarvinModule.load("sketch.SgroupUtil", null);
        u.callback("init", this);
        return u.callback(cmd, arg);
    }

    // ------------------------------------------------------------ history

    /** Stores a snapshot of the document; everything after the current state is dropped. */
    public void historize() {
        // A new edit drops the redo branch after the current snapshot.
        while (history.size() > histIndex + 1) {
            history.removeElementAt(history.size() - 1);
        }
        history.addElement(doc.cloneDocument());
        histIndex = history.size() - 1;
        // With undoMax 2 and snapshots s0 to s2, adding s3 makes four, so s0 is dropped and
        // histIndex becomes 2. With undoMax 0 only the current snapshot is kept and undo stays
        // disabled.
        while (history.size() > undoMax + 1) {
            history.removeElementAt(0);
            --histIndex;
            --savedIndex;
        }
        // The first snapshot of a fresh history does not count as an edit.
        if (histIndex > 0) {
            editedSinceLoad = true;
        }
    }

    public boolean undo() {
        if (!isUndoEnabled()) {
            return false;
        }
        // Stepping to the previous snapshot; the restored document is a clone, so later edits
        // leave the stored snapshot intact.
        restore(--histIndex);
        return true;
    }

    public boolean redo() {
        if (!isRedoEnabled()) {
            return false;
        }
        restore(++histIndex);
        return true;
    }

    private void restore(int i) {
        // Cloning again keeps the snapshot reusable for later undo and redo; setDocument also
        // drops the fragment, the pointed object and the joint atom.
        setDocument(((MDocument) history.elementAt(i)).cloneDocument());
        editedSinceLoad = true;
    }

    public boolean isUndoEnabled() {
        return histIndex > 0;
    }

    public boolean isRedoEnabled() {
        return histIndex < history.size() - 1;
    }

    public void setUndo(int n) {
        // Negative values become 0; the limit applies from the next historize.
        undoMax = Math.max(n, 0);
    }

    public int getUndo() {
        return undoMax;
    }

    /** Forgets the history; the current state becomes the only one. */
    public void clearHistory() {
        history.removeAllElements();
        // With histIndex at −1 historize trims nothing and stores the current document as snapshot
        // 0, which is then marked as saved.
        histIndex = -1;
        historize();
        savedIndex = 0;
    }

    public boolean hasChanged() {
        // Undoing back to the saved snapshot makes this false again.
        return histIndex != savedIndex;
    }

    public boolean hasChangedByEditing() {
        return editedSinceLoad && hasChanged();
    }

    public void savePerformed() {
        savedIndex = histIndex;
    }

    // ------------------------------------------------------------ settings

    public double getStickdst() {
        return stickdst;
    }

    public double getMergedst() {
        return mergedst;
    }

    /**
     * Restricts the element symbols (comma or space separated lists); null parameters allow
     * everything. queryAtoms "no" disables query atoms and bonds.
     */
    public void initAllowedSyms(String elements, String extraBonds, String queryAtoms, String anyatom, String atomStrings) {
        if (elements != null) {
            // Commas and spaces both separate: "C, N,O" gives C, N and O.
            StringTokenizer st = new StringTokenizer(elements, ", ");
            allowedSyms = new String[st.countTokens()];
            for (int i = 0; i < allowedSyms.length; ++i) {
                allowedSyms[i] = st.nextToken();
            }
        } else {
            allowedSyms = null;
        }
        // Query atoms and bonds stay allowed unless the parameter is "no" or "false" in any case.
        queryAllowed = queryAtoms == null || !queryAtoms.equalsIgnoreCase("no") && !queryAtoms.equalsIgnoreCase("false");
    }

    public boolean isAllowed(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            if (a.isQuery() && !queryAllowed) {
                return false;
            }
            // Only non-query atoms with atomic number above 0 are checked against the list; with
            // {C, O} a nitrogen atom rejects the molecule.
            if (allowedSyms != null && a.getAtno() > 0 && !a.isQuery()) {
                boolean ok = false;
                for (int j = 0; j < allowedSyms.length && !ok; ++j) {
                    ok = allowedSyms[j].equals(a.getSymbol());
                }
                if (!ok) {
                    return false;
                }
            }
        }
        for (int i = 0; i < m.getBondCount(); ++i) {
            if (m.getBond(i).isQuery() && !queryAllowed) {
                return false;
            }
        }
        // A reaction passes only when reactions are supported.
        return reactionSupported || !m.isReaction();
    }

    public void setReactionSupported(boolean b) {
        reactionSupported = b;
    }

    public boolean isReactionSupported() {
        return reactionSupported;
    }

    public void setBondDraggedAlong(boolean b) {
        bondDraggedAlong = b;
    }

    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    public void setChiralitySupport(int ch) {
        painter.getCommon().setChiralitySupport(ch);
    }

    public void setMObjectPlugger(MObjectPlugger p) {
        mObjectPlugger = p;
    }

    public MObjectPlugger getMObjectPlugger() {
        return mObjectPlugger;
    }

    // ------------------------------------------------------------ reactions

    /** A drawn reaction arrow turns the molecule into a reaction. */
    public void endArrowDrawing(MPolyline pl, DPoint3 start, DPoint3 end) {
        Molecule mol = getMol();
        // Inside an R-group molecule the root is the part that becomes a reaction.
        Molecule root = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        DPoint3[] arrow = { start, end };
        RxnMolecule rxn;
        if (root instanceof RxnMolecule) {
            rxn = (RxnMolecule) root;
        } else {
            // The arrow type comes from the current ArrowSM; any other mode gives type 0.
            rxn = RxnMolecule.createReaction(root, arrow, sm instanceof beldetia.marvin.sketch.modules.ArrowSM
                    ? ((beldetia.marvin.sketch.modules.ArrowSM) sm).getType() : 0);
            // The new reaction replaces the root inside an R-group molecule, otherwise the main
            // graph.
            if (mol instanceof RgMolecule) {
                ((RgMolecule) mol).setRoot(rxn);
            } else {
                doc.setMainMoleculeGraph(rxn);
            }
        }
        rxn.setReactionArrow(pl);
        // The polyline is added to the document only if it is not there yet.
        if (!doc.contains(pl)) {
            doc.addObject(pl);
        }
    }

    public void rebuildReaction() {
        Molecule mol = getMol();
        Molecule root = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        // Only a reaction, directly or as an R-group root, is rebuilt; anything else is left
        // alone.
        if (root instanceof RxnMolecule) {
            ((RxnMolecule) root).rebuildStructures();
        }
    }

    /** A reaction without an arrow becomes a plain molecule again. */
    public void restoreNonReactionIfPossible() {
        Molecule mol = getMol();
        // Only a main graph that is itself a reaction without an arrow is converted; its contents
        // are copied into a plain molecule of the same dimension.
        if (mol instanceof RxnMolecule && ((RxnMolecule) mol).getItsArrow() == null) {
            Molecule m = new Molecule();
            m.fuse(mol.cloneMolecule());
            m.setDim(mol.getDim());
            doc.setMainMoleculeGraph(m);
        } else {
            rebuildReaction();
        }
    }

    /** The smallest atom map number not used yet. */
    public int findFreeAtomMap() {
        Molecule mol = getMol();
        int max = 0;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            // Gaps are not reused: maps 1, 2 and 5 give 6.
            max = Math.max(max, mol.getAtom(i).getAtomMap());
        }
        return max + 1;
    }

    public boolean hasMappedAtom() {
        // True when some atom has a map number above 0.
        return findFreeAtomMap() > 1;
    }

    // ------------------------------------------------------------ data S-groups and text boxes

    public DataSgroup getDataSgroupObject() {
        // A stored data group takes precedence; otherwise a data group containing the pointed atom
        // is returned, or null.
        if (dataSgroup == null && pointed instanceof AtomPO) {
            Sgroup sg = getMol().findSgroupContaining(((AtomPO) pointed).getAtom());
            if (sg instanceof DataSgroup) {
                return (DataSgroup) sg;
            }
        }
        return dataSgroup;
    }

    public void setDataSgroupObject(DataSgroup d) {
        dataSgroup = d;
    }

    public void setDataSgroupLabelMoving(boolean b) {
    }

    public boolean hasDataSgroup() {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            if (mol.getSgroup(i) instanceof DataSgroup) {
                return true;
            }
        }
        return false;
    }

    public MTextBox getFocusedMTextBox() {
        MObject o = doc.getFocus();
        // Null when nothing has focus or the focused object is not a text box; KeyboardInput
        // relies on this to choose between text editing and symbol typing.
        return o instanceof MTextBox ? (MTextBox) o : null;
    }

    /** Copies the atom and bond set colors of the source document into the target. */
    public void mergeSets(MDocument src, MDocument dst) {
        dst.cloneSets(src);
    }

    /** Sets the default (set 0) atom color of the document from the painter's foreground. */
    public void copyDefaultSetColor() {
        // Set 0 takes the painter's current foreground colour.
        doc.setAtomSetRGB(0, painter.getCommon().getForeground().getRGB());
    }

    public void internalError(Throwable t) {
        t.printStackTrace();
    }

    // ------------------------------------------------------------ view

    public boolean isMultipageEnabled() {
        PageSettings ps = doc.getPageSettings();
        // False when the document has no page settings.
        return ps != null && ps.isMultiPageEnabled();
    }

    public void updateMultipage(Dimension window) {
        if (isMultipageEnabled()) {
            painter.updateMultipage(doc.getPageSettings(), window);
        }
    }

    /** Bounds of the molecule on the screen, in pixels. */
    public Rectangle calcMolBoundingRectangle() {
        // Measured at the painter's current scale.
        return painter.getBoundsFor(doc, painter.getScale());
    }

    public Rectangle calcMultipageBoundingRectangle() {
        Dimension d = painter.calcMolMultipageBoundingRectangle(doc);
        DPoint3 p = painter.getSelectedMultipageCell(doc.getPageSettings());
        // The rectangle starts at 0,0 and has the multipage extent.
        return new Rectangle(0, 0, d.width, d.height);
    }

    public double getWidthFitScale(Dimension window) {
        return painter.getWidthFitScale(window, doc);
    }

    public double getHeightFitScale(Dimension window) {
        return painter.getHeightFitScale(window, doc);
    }

    public DPoint3 getSelectedMultipageCell() {
        return painter.getSelectedMultipageCell(doc.getPageSettings());
    }

    public Dimension getMultipageCellBounds() {
        return painter.getMultipageCellBounds(doc.getPageSettings());
    }

    // ------------------------------------------------------------ bond codes

    public static Molecule getBondMol(String code) {
        for (int i = 0; i < BOND_CODES.length; ++i) {
            if (BOND_CODES[i].equals(code)) {
                return getBondMol(BOND_FLAGS[i]);
            }
        }
        // An unknown code falls back to flags 1, the same as "kot1".
        return getBondMol(1);
    }

    /** A two-carbon molecule with one bond of the given flags, 1.54 long along x. */
    public static Molecule getBondMol(int flags) {
        Molecule m = new Molecule();
        MolAtom a1 = new MolAtom(6, 0, 0, 0);
        // The atoms are 1.54 apart along x, and the molecule is marked 2D.
        MolAtom a2 = new MolAtom(6, 1.54, 0, 0);
        m.add(a1);
        m.add(a2);
        m.add(new MolBond(a1, a2, flags));
        m.setDim(2);
        return m;
    }

    public static String getBondLabel(String code) {
        for (int i = 0; i < BOND_CODES.length; ++i) {
            if (BOND_CODES[i].equals(code)) {
                return BOND_LABELS[i];
            }
        }
        // An unknown code is returned as its own label.
        return code;
    }
}
