package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;
import java.io.Serializable;

/**
 * An editing mode of the sketcher. The editor passes the pointer events to its current mode.
 * buttonDown/buttonUp return 0 when nothing changed, 1 when only the view needs repainting and
 * 2 when the structure changed.
 */
public abstract class SketchMode implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient MolEditor editor;

    public SketchMode() {
    }

    public SketchMode(MolEditor editor) {
        initSketchMode(editor);
    }

    public SketchMode(SketchMode sm) {
        initSketchMode(sm.editor);
    }

    public void initSketchMode(MolEditor editor) {
        this.editor = editor;
    }

    public MolEditor getEditor() {
        return editor;
    }

    public abstract Object clone();

    /** The molecule this mode places, or null. */
    public Molecule getMol() {
        return null;
    }

    /** Moves the molecule of this mode to the given location. */
    public void moveTo(DPoint3 p) {
    }

    public abstract boolean containedObjectEquals(SketchMode sm);

    public boolean isRubber() {
        return false;
    }

    public boolean canPointToAtom() {
        return false;
    }

    public boolean canPointToBond() {
        return false;
    }

    public boolean canPointToSgroup() {
        return false;
    }

    public boolean canPointToMObject() {
        return false;
    }

    public int buttonDown(boolean jma, int mod) {
        return 0;
    }

    public int buttonUp(int mod, boolean copymode) {
        return 0;
    }

    public boolean pointerMove(int mod) {
        return false;
    }

    public boolean pointerDrag(int mod) {
        return false;
    }

    public boolean pointerCopyDrag(int mod) {
        return false;
    }

    public int modkeyChange(int curmod) {
        return 0;
    }

    /** Paints the temporary objects of the mode (selection rectangle, incipient bond...). */
    public void paintTemps1(Graphics g) {
    }

    /** Called before the molecule is painted. */
    public void prepareMolPaint() {
    }

    /**
     * The molecule of the mode floats under the pointer while the pointer is over the canvas.
     */
    public boolean isFloatingObjectPainted() {
        return editor != null && getMol() != null && editor.isPointerInside();
    }

    public void hilitJoins(MolJoin mj, MolPainter p, MoleculeGraph m1, MoleculeGraph m2, double symcnt, Graphics g) {
    }

    public void reset() {
    }
}
