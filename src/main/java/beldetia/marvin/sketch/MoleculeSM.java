/*
 * Acts as the sketch mode for a molecule carried under the pointer. It moves the molecule together
 * with its document, decides whether the molecule is drawn floating, puts it on button down, and
 * joins the current fragment on button up. When a symmetric ring is not floating but sits over an
 * atom or bond of the editor's molecule, button up places it there instead. For an atom it tries
 * rotations, for a bond it tries a reflection, keeps the placement with the lowest badness score
 * from CleanUtil, and then joins it with MolJoin. Pressing Shift hands control back to the parent
 * mode at the molecule's location.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents dragged molecule.
 */
public class MoleculeSM extends SketchMode {
    private static final long serialVersionUID = 879978814934682047L;

    /**
     * Transient because writeObject and readObject write and read it themselves, after a version
     * byte.
     */
    protected transient Molecule molecule;
    /**
     * Mode that modkeyChange returns to when Shift is pressed. It stays null unless the
     * package-private constructor set it, and then modkeyChange does nothing.
     */
    private SketchMode parentSketchMode = null;

    public MoleculeSM(MolEditor editor, Molecule molecule) {
        super(editor);
        this.molecule = molecule;
    }

    MoleculeSM(SketchMode parentSketchMode, Molecule molecule) {
        this(parentSketchMode.getEditor(), molecule);
        this.parentSketchMode = parentSketchMode;
    }

    public MoleculeSM(MoleculeSM sm) {
        super(sm);
        // Copies the molecule through cloneMol, which clones the whole document when there is one.
        // parentSketchMode is not carried over, so a copy starts with it null.
        this.molecule = cloneMol(sm.molecule);
    }

    /**
     * Leaves molecule null, so setMol must be called before getMol, moveTo or any painting or
     * event handler, since they all dereference it.
     */
    protected MoleculeSM(MolEditor editor) {
        super(editor);
    }

    public boolean containedObjectEquals(SketchMode sm) {
        // Compares the contained molecule by identity, not by content.
        return sm != null && sm instanceof MoleculeSM && ((MoleculeSM) sm).molecule == molecule;
    }

    @Override
    public Object clone() {
        return new MoleculeSM(this);
    }

    /**
     * Returns a variant for the editor's dimension, cached in the molecule's properties. A stored
     * "mol3d" or "mol2d" object wins. Otherwise a "mol3dcmd" or "mol2dcmd" command builds a
     * variant from a clone and stores it under the object key, so later calls reuse it. With
     * neither an object nor a command, the original molecule is returned.
     */
    public Molecule getMol() {
        Molecule ret = molecule;
        int dim = getEditor().getMolDim();

        MPropertyContainer mpc = ret.properties();
        Molecule mc = (Molecule) mpc.getObject(dim == 3 ? "mol3d" : "mol2d");
        if (mc != null) {
            return mc;
        }
        String cmd = mpc.getString(dim == 3 ? "mol3dcmd" : "mol2dcmd");
        if (cmd != null) {
            // Trimming lets a command with surrounding spaces still match the literals below. An
            // unrecognised command still caches an unchanged clone.
            cmd = cmd.trim();
            mc = ret.cloneMolecule();
            if (dim == 3) {
                if (cmd.equals("clean")) {
                    mc.clean(3, null);
                }
                mpc.setObject("mol3d", ret = mc);
            }
            else {
                // Example: in 2D with command " z=0 ", every atom of the clone gets z = 0 and the
                // clone is marked 2D. Nothing is cleaned.
                if (cmd.equals("z=0")) {
                    for (int i = 0; i < mc.getAtomCount(); ++i) {
                        mc.getAtom(i).setZ(0);
                    }
                    mc.setDim(2);
                }
                else if (cmd.equals("clean")) {
                    mc.clean(2, null);
                }
                mpc.setObject("mol2d", ret = mc);
            }
        }
        return ret != null ? ret : molecule;
    }

    public void setMol(Molecule mol) {
        molecule = mol;
    }

    public void moveTo(DPoint3 p) {
        moveTo(p, molecule);
    }

    /**
     * With a document, the document is cloned and its main molecule graph is returned, so the copy
     * comes with its own document. Without one, only the molecule is cloned.
     */
    public static Molecule cloneMol(Molecule mol) {
        MDocument md = mol.getDocument();
        if (md != null) {
            return (Molecule) ((MDocument) md.clone()).getMainMoleculeGraph();
        }
        return (Molecule) mol.clone();
    }

    /**
     * Translates by the difference between p and the molecule's location point. For example,
     * location (1,2,0) and p (4,6,0) give a shift of (3,4,0). When the molecule has a document,
     * the whole document is transformed so its other content moves along.
     */
    public static void moveTo(DPoint3 p, Molecule molecule) {
        MDocument md = molecule.getDocument();
        CTransform3D t = new CTransform3D();
        DPoint3 loc = molecule.getLocation();
        t.setTranslation(p.x - loc.x, p.y - loc.y, p.z - loc.z);
        if (md == null) {
            molecule.transform(t);
        }
        else {
            md.transform(t);
        }
    }

    @Override
    public boolean isFloatingObjectPainted() {
        // For molecules containing atoms only (and atom-like elements),
        // we display the molecule only in the following cases:
        // -- when the user drag a whole molecule
        // -- when the user drag a [symmetrical] ring at the same time inserting
        // it into the main molecule
        MolBond mb = molecule.isBond() ? molecule.getBond(0) : null;
        // A bond-only molecule floats only while the editor drags bonds along. A symmetric ring is
        // also hidden while the pointer is near an atom or bond of the main molecule, which is the
        // case where buttonUp merges it into that atom or bond.
        if (super.isFloatingObjectPainted() && (mb == null || getEditor().isBondDraggedAlong())) {
            if (!molecule.isRing() || !molecule.isSymmetric()) {
                return true;
            }
            else {
                return !isAtomOrBondPointed(getEditor().getPiece());
            }
        }
        return false;
    }

    @Override
    public boolean canPointToAtom() {
        // Atoms and bonds can be pointed at only when nothing floats, which is what lets buttonUp
        // find a target for a ring merge.
        return !isFloatingObjectPainted();
    }

    @Override
    public boolean canPointToBond() {
        return !isFloatingObjectPainted();
    }

    @Override
    public void hilitJoins(MolJoin mj, MolPainter p, MoleculeGraph m1, MoleculeGraph m2, double symcnt, Graphics g) {
        if (isFloatingObjectPainted()) {
            mj.hilitJoins(p, m1, m2, symcnt, g);
        }
    }

    @Override
    public int buttonDown(boolean jma, int mod) {
        MolEditor editor = getEditor();
        editor.edit0(14);
        if (isFloatingObjectPainted()) {
            // Placing the piece here is what gives buttonUp a current fragment to join.
            editor.putPiece();
        }
        return 1;
    }

    /**
     * Returns 0 at once in persistent move mode. Otherwise it returns 2 when a fragment was
     * finished or a ring was merged, and 0 when nothing happened. History is recorded only in copy
     * mode and only when something changed.
     */
    @Override
    public int buttonUp(int mod, boolean copymode) {
        MolEditor editor = getEditor();

        if (editor.isMoveModePersistent()) {
            return 0;
        }
        int changed = 0;
        // The editor molecule's lock is held for the whole time its structure may be changed by
        // join or merge.
        synchronized (editor.getMol().getLock()) {
            // A piece put by buttonDown is joined even when a ring over its own atoms is hidden.
            if (isFloatingObjectPainted() || !editor.getCurfrag().isEmpty()) {
                // Without a drag, the current fragment is cleared without calling join.
                if (editor.isDragged()) {
                    if (!editor.getCurfrag().isEmpty()) {
                        editor.join(editor.getCurfragJoin(), editor.getCurfrag(), true, false);
                        editor.restoreNonReactionIfPossible();
                    }
                }
                editor.clearCurfrag();
                editor.setMoveMode(0, false);
                editor.jointAtom = null;
                changed = 2;
            }
            else {
                // do templates...
                PointedObject po;
                // A merge needs a pointed object and a ring that is also symmetric. The result of
                // cloneMolecule is merged rather than the mode's own molecule, so the mode keeps a
                // molecule it can drop again.
                if ((po = editor.getPointedObject()) != null && molecule.isRing() && molecule.isSymmetric()) {
                    Molecule mol = editor.getMol();
                    Molecule ring = molecule.cloneMolecule();
                    CTransform3D r3d = editor.getPainter().getRTransformRef();
                    if (po instanceof AtomPO) {
                        mergeRingWithAtom(mol, ring, ((AtomPO) po).getAtom(), r3d);
                        changed = 2;
                    }
                    else if (po instanceof BondPO) {
                        mergeRingWithBond(mol, ring, ((BondPO) po).getBond(), r3d);
                        changed = 2;
                    }
                }
            }
        }

        if (copymode && changed != 0) {
            editor.historize();
        }
        // Reset on every path except the early return for persistent move mode.
        editor.dragged = false;
        return changed;
    }

    @Override
    public boolean pointerMove(int mod) {
        MolEditor editor = getEditor();
        // While floating, the pointed object is cleared. Otherwise pntAB is called with false so
        // atoms and bonds under the pointer can be found.
        if (isFloatingObjectPainted()) {
            // direct join to main molecule is possible
            editor.setPointedObject(null);
        }
        else {
            // fragment has not been put yet
            editor.pntAB(false);
        }
        return true;
    }

    @Override
    public boolean pointerDrag(int mod) {
        MolEditor editor = getEditor();
        // Reports a change only when the editor actually moved or rotated the current fragment.
        if (editor.moveOrRotateCurfrag(true)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean pointerCopyDrag(int mod) {
        return true;
    }

    @Override
    public int modkeyChange(int curmod) {
        int changed = 0;
        MolEditor editor = getEditor();
        int mod = editor.getModifiers();
        // Fires only when Shift is set in the editor's modifiers but not in curmod. The parent
        // mode is first moved to this molecule's location so that it takes over at the same place.
        if ((curmod & InputEvent.SHIFT_MASK) == 0 && (mod & InputEvent.SHIFT_MASK) != 0) {
            if (parentSketchMode != null) {
                parentSketchMode.moveTo(molecule.getLocation());
                editor.setSketchMode(parentSketchMode, false);
                changed = 1;
            }
        }
        return changed;
    }

    private boolean isAtomOrBondPointed(MoleculeGraph piece) {
        MolEditor editor = getEditor();
        Molecule mol = editor.getMol();
        // Search radius is the stick distance times 1.54. For example, a stick distance of 0.5
        // gives 0.77.
        double d2p = editor.getStickdst() * 1.54;
        MolAtom atoms[] = mol.getAtomArray();
        CTransform3D r3d = editor.getPainter().getRTransformRef();

        DPoint3 point = editor.getScreenPointerPos();
        double x = point.x;
        double y = point.y;
        // The two atom searches differ only in the boolean passed to findNearAtom. Any atom hit,
        // or a near bond, counts as pointed. The piece argument is not consulted.
        if (MolJoin.findNearAtom(atoms, x, y, d2p, true, r3d) != null) {
            return true;
        }
        if (MolJoin.findNearAtom(atoms, x, y, d2p, false, r3d) != null) {
            return true;
        }
        if (MolJoin.findNearBond(mol.getBondArray(), x, y, d2p, r3d) != null) {
            return true;
        }
        return false;
    }

    /**
     * Connects a symmetric ring to given atom, choosing the rotation with the least badness.
     */
    private void mergeRingWithAtom(Molecule mol, MoleculeGraph ring, MolAtom atom, CTransform3D r3d) {
        // Ring atom 0 is translated onto the target atom and rotated about the z axis through the
        // target atom by the initial angle. Both steps are combined into one transform with mul
        // before the ring is transformed.
        MolAtom a1 = ring.getAtom(0);
        DPoint3 p1 = atom.getLocation();
        DPoint3 p2 = a1.getLocation();
        double x = p1.x - p2.x;
        double y = p1.y - p2.y;
        double z = p1.z - p2.z;
        CTransform3D t = new CTransform3D();
        t.setTranslation(x, y, z);

        double angle = getInitialRotationAngle(atom, a1);
        CTransform3D tr = new CTransform3D();
        tr.setRotation(0, 0, 1, angle);
        tr.setRotationCenter(p1);
        tr.mul(t);
        ring.transform(tr);
        // The badness of this first placement is the baseline that tryRotations must beat.
        // Coordinates are saved so that each trial rotation can be undone.
        double origBadness = CleanUtil.calcBadness(mol, ring, null, null);
        double[] savedCoords = CleanUtil.createSavedCoordsArray(ring);
        CleanUtil.saveCoords(ring, savedCoords);
        // With 72 steps the trial angles are 2π·i/72, which is 5 degrees apart. For example, i =
        // 18 gives 90 degrees.
        tryRotations(new double[] { origBadness }, mol, ring, p1, 72, savedCoords);

        MolEditor editor = getEditor();
        // The positioned ring is joined into mol using the editor's stick and merge distances.
        MolJoin mj = new MolJoin(mol, ring, editor.getStickdst(), editor.getMergedst(), null, r3d);
        mj.join(ring, true, true);
    }

    /**
     * Tries all symmetric rotations until a globally best orientation is found.
     */
    private static boolean tryRotations(
                                            double[] origBadness,
                                            MoleculeGraph mol,
                                            MoleculeGraph ring,
                                            DPoint3 center,
                                            int count,
                                            double[] savedCoords) {
        // Every trial starts from the saved baseline because coordinates are restored after each
        // one, so the angles are absolute, not cumulative. origBadness is a one-element array so
        // the caller sees the best score. Only a strictly lower score replaces the best, so ties
        // keep the earlier angle. When no angle wins, it returns false and the ring stays at the
        // baseline.
        CTransform3D tr = new CTransform3D();
        double bestangle = 0;
        for (int i = 1; i < count; ++i) {
            double angle = 2 * Math.PI * i / count;

            tr.setRotation(0, 0, 1, angle);
            tr.setRotationCenter(center);
            ring.transform(tr);

            double[] curBadness = new double[1];
            curBadness[0] = CleanUtil.calcBadness(mol, ring, null, null);
            if (curBadness[0] < origBadness[0]) {
                origBadness[0] = curBadness[0];
                bestangle = angle;
            }

            // Restore position before starting next iteration.
            CleanUtil.restoreCoords(ring, savedCoords);
        }
        // Let us finally turn into the direction of the best.
        if (bestangle != 0) {
            tr.setRotation(0, 0, 1, bestangle);
            tr.setRotationCenter(center);
            ring.transform(tr);
            return true;
        }

        return false;
    }

    /**
     * Returns initial orientation angle for an apex to be merged with ring.
     */
    private static double getInitialRotationAngle(
                                                  MolAtom atom,
                                                  MolAtom ringAtom) {
        // For each atom, the direction is angles[0] plus half of angles[1] from
        // getLargestBondAngle2D. The ring is then turned to point opposite the target: with a
        // target direction of 0 and a ring direction of π/2, phi = π + 0 − π/2 = π/2.
        double[] angles = MolPainter.getLargestBondAngle2D(atom);
        double angle1 = angles[0] + (angles[1] / 2);

        angles = MolPainter.getLargestBondAngle2D(ringAtom);
        double angle2 = angles[0] + (angles[1] / 2);

        double phi = Math.PI + angle1 - angle2;
        return phi;
    }

    /**
     * Connects a symmetric ring to given bond, mirroring it if that gives a better place.
     */
    private void mergeRingWithBond(Molecule mol, MoleculeGraph ring, MolBond cb, CTransform3D r3d) {
        // Sorting yields the ring's atoms in walk order, so sortedRingBonds[0] is the bond between
        // the first two sorted atoms. That bond is the one laid onto the target bond.
        MolAtom[] sortedRingAtoms = sortRingAtoms(ring);
        MolBond[] sortedRingBonds = sortRingBonds(ring, sortedRingAtoms);
        double scale = cb.getLength() / sortedRingBonds[0].getLength();

        MolBond b = cb;
        MolBond rb = sortedRingBonds[0];

        // When the ring bond runs opposite to the target bond, a temporary reversed bond with the
        // same flags is used instead. BondMerger then maps the ends in matching order.
        if (BondMerger.areInOppositeDirection(b, rb, r3d)) {
            rb = new MolBond(rb.getAtom2(), rb.getAtom1(), rb.getFlags());
        }
        CTransform3D tr = new BondMerger(b, rb, r3d).getTransform();
        ring.transform(tr);
        double origBadness = CleanUtil.calcBadness(mol, ring, null, null);
        double[] savedCoords = CleanUtil.createSavedCoordsArray(ring);
        CleanUtil.saveCoords(ring, savedCoords);

        // Only the mirrored alternative is tested. The ring is left in whichever of the two
        // placements scores lower.
        tryMirror(new double[] { origBadness }, mol, ring, b, savedCoords);
        MolEditor editor = getEditor();
        MolJoin mj = new MolJoin(mol, ring, editor.getStickdst(), editor.getMergedst(), null, r3d);
        mj.join(ring, true, true);
    }

    /**
     * Tries reflection about symmetry axis if a better place was found.
     */
    private static boolean tryMirror(
                                     double[] origBadness,
                                     MoleculeGraph mol,
                                     MoleculeGraph ring,
                                     MolBond b,
                                     double[] savedCoords) {
        // A half turn about the target bond flips the ring to the other side of it. If that does
        // not strictly lower the badness, the saved coordinates undo the flip.
        CTransform3D tr = CleanUtil.createRotationAboutBond(b, Math.PI);
        ring.transform(tr);
        double curBadness = CleanUtil.calcBadness(mol, ring, null, null);
        if (curBadness < origBadness[0]) {
            origBadness[0] = curBadness;
            return true;
        }
        else {
            // Restore original position.
            CleanUtil.restoreCoords(ring, savedCoords);
            return false;
        }
    }

    /**
     * Sorts atoms of a ring in a proper way.
     */
    private static MolAtom[] sortRingAtoms(MoleculeGraph ring) {
        // Walks from atom 0 through the connection table, each step taking the first unused
        // neighbour of the current atom. The walk throws unless it reaches all n atoms, for
        // example when it gets stuck on a graph that is not one ring.
        int n = ring.getAtomCount();
        MolAtom saveatom = ring.getAtom(0);
        boolean[] used = new boolean[n];
        int ringatom = 0;
        int b[][] = ring.getCtab();
        MolAtom[] arRingAtoms = new MolAtom[n];
        int count = 0;
        arRingAtoms[count++] = saveatom;
        used[0] = true;
        int k = 0;
        for (int i = 1; i < n; ++i) {
            int[] bi = b[i];
            for (k = 0; k < bi.length; ++k) {
                int a = b[ringatom][k];
                if (!used[a]) {
                    ringatom = a;
                    used[a] = true;
                    saveatom = ring.getAtom(ringatom);
                    arRingAtoms[count++] = saveatom;
                    break;
                }
            }
        }
        if (count != n) {
            throw new RuntimeException("sortRingAtoms called for non-ring");
        }
        return arRingAtoms;
    }

    /**
     * Sorts bonds of a ring in the order of corresponding atoms in ar array and returns the
     * corresponding array of bonds.
     */
    private static MolBond[] sortRingBonds(MoleculeGraph ring, MolAtom[] atoms) {
        // For each consecutive pair of sorted atoms, the bond index is looked up in the bond
        // table. The last atom is paired with the first through the modulo, so for 6 atoms, i = 5
        // pairs atoms[5] with atoms[0].
        int count = atoms.length;
        MolBond[] arRingBonds = new MolBond[count];
        int i1, i2, k;
        int b[][] = ring.getBtab();
        for (int i = 0; i < count; ++i) {
            i1 = ring.indexOf(atoms[i]);
            i2 = ring.indexOf(atoms[(i + 1) % count]);
            k = b[i1][i2];
            if (k < 0) {
                System.err.println("sortedRingBonds: i1=" + i1 + " i2=" + i2 + " k=" + k);
            }
            arRingBonds[i] = ring.getBond(k);
        }
        return arRingBonds;
    }

    /**
     * Writes version byte 0 ahead of the molecule, and readObject rejects any higher version.
     * Other fields are not written, and since readObject does not call defaultReadObject,
     * parentSketchMode is null after deserialization.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        oos.writeObject(molecule);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        molecule = (Molecule) ois.readObject();
    }
}
