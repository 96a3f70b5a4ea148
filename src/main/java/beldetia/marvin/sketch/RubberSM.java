/*
 * Implements the selection mode. A SelectUtil helper builds a rectangle or polygon selection as
 * the pointer moves or drags, paints it, and ends it on button up, while button down is dispatched
 * to the editor by name. Pointing at atoms, bonds, S-groups and objects is always enabled. The
 * helper is the mode's only state, and it is serialized after a version byte.
 */
package beldetia.marvin.sketch;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This class represents "select" mode.
 */
public class RubberSM extends SketchMode {
    private static final long serialVersionUID = -7010050364100540729L;

    /**
     * Created together with the editor. With the no-argument constructor it stays null until
     * initSketchMode receives an editor, and most handlers dereference it.
     */
    private SelectUtil selectUtil;

    public RubberSM() {
    }

    public RubberSM(MolEditor editor) {
        super(editor);
        selectUtil = new SelectUtil(editor);
    }

    public RubberSM(RubberSM sm) {
        super(sm);
        // Clones the helper rather than sharing it with the original mode.
        selectUtil = sm.selectUtil != null ? (SelectUtil) sm.selectUtil.clone() : null;
    }

    @Override
    public void initSketchMode(MolEditor editor) {
        super.initSketchMode(editor);
        // A null editor leaves the helper null.
        selectUtil = editor != null ? new SelectUtil(editor) : null;
    }

    @Override
    public boolean isRubber() {
        return true;
    }

    public boolean containedObjectEquals(SketchMode sm) {
        // Any two select modes match, because the mode holds no object to compare.
        return sm != null && sm instanceof RubberSM;
    }

    @Override
    public Object clone() {
        return new RubberSM(this);
    }

    @Override
    public boolean canPointToAtom() {
        return true;
    }

    @Override
    public boolean canPointToBond() {
        return true;
    }

    @Override
    public boolean canPointToSgroup() {
        return true;
    }

    @Override
    public boolean canPointToMObject() {
        return true;
    }

    @Override
    public int buttonDown(boolean jma, int mod) {
        MolEditor editor = getEditor();
        // Dispatches by name through callInteger with the helper and the boxed flag and modifiers.
        // The call's integer result is returned as the change code.
        return editor.callInteger("RubberUtil.buttonDown", new Object[] { selectUtil, Boolean.valueOf(jma),
                Integer.valueOf(mod) });
    }

    @Override
    public int buttonUp(int mod, boolean copymode) {
        MolEditor editor = getEditor();
        // A polygon always ends on release, but a rectangle ends only after a drag. A rectangle
        // released without a drag calls begPS with 0 instead.
        if (selectUtil.selPoly != null || (selectUtil.selRect != null && editor.isDragged())) {
            // end polygon or rect
            selectUtil.endS();
            editor.edit0(18);
        }
        else if (!editor.isDragged() && selectUtil.selRect != null) {
            // whole mol is selected
            selectUtil.begPS(0);
        }
        editor.setDragged(false);
        return 0;
    }

    @Override
    public boolean pointerMove(int mod) {
        MolEditor editor = getEditor();
        boolean changed = false;
        // Only a polygon in progress follows plain pointer movement. An existing selection first
        // triggers edit0(14) and counts as a change before doS extends the shape.
        if (selectUtil.selPoly != null) {
            // continue constructing polygon
            if (!editor.getSelectionMolecule().isEmpty()) {
                editor.edit0(14);
                changed = true;
            }
            changed |= selectUtil.doS();
        }
        return changed;
    }

    @Override
    public boolean pointerDrag(int mod) {
        MolEditor editor = getEditor();
        boolean changed = false;
        // The rectangle grows only while no fragment is being carried, so dragging a fragment does
        // not also select.
        if (editor.getCurfrag().isEmpty() && selectUtil.selRect != null) {
            // continue constructing selection rect
            if (!editor.getSelectionMolecule().isEmpty()) {
                editor.edit0(14);
                changed = true;
            }
            changed |= selectUtil.doS();
        }
        return changed;
    }

    @Override
    public boolean pointerCopyDrag(int mod) {
        return true;
    }

    public void reset() {
        selectUtil.reset();
    }

    @Override
    public void paintTemps1(Graphics g) {
        selectUtil.paintTemps1(g);
    }

    @Override
    public void prepareMolPaint() {
        selectUtil.prepareMolPaint();
    }

    public SelectUtil getSelectUtil() {
        return selectUtil;
    }

    /**
     * Writes version byte 0 before the helper, and readObject refuses any higher version.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        oos.writeObject(selectUtil);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        selectUtil = (SelectUtil) ois.readObject();
    }
}
