/*
 * Handles pointer events in selection mode. A press on empty space starts a selection rectangle
 * through selectUtil, while a press on an item selects it if needed, sets moving and may start a
 * move mode. pointerDrag grows the rectangle only while moving is false, and buttonUp finishes or
 * discards it. The moving flag and the rectangle in selectUtil are the state shared between these
 * calls, so they rely on press, drag, release order.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;

import java.awt.Graphics;
import java.awt.event.InputEvent;

/**
 * Selection mode: a click selects the pointed atom, bond, S-group or object (Shift adds to the
 * selection), a drag on empty space selects by rectangle, a drag on a selected item moves the
 * selection (rotates it with Ctrl).
 */
public class SelectSM extends SketchMode {
    private static final long serialVersionUID = 1L;

    /**
     * Holds the rectangle between press, drag and release; initSketchMode rebuilds it for the
     * editor passed there.
     */
    private SelectUtil selectUtil;
    /**
     * Set by buttonDown when the press lands on an item and cleared on release; while true, drags
     * do not grow a rectangle.
     */
    private transient boolean moving = false;

    public SelectSM(MolEditor editor) {
        super(editor);
        selectUtil = new SelectUtil(editor);
    }

    public SelectSM(SelectSM sm) {
        super(sm);
        selectUtil = (SelectUtil) sm.selectUtil.clone();
    }

    public void initSketchMode(MolEditor editor) {
        super.initSketchMode(editor);
        selectUtil = new SelectUtil(editor);
    }

    public Object clone() {
        return new SelectSM(this);
    }

    public boolean containedObjectEquals(SketchMode sm) {
        return sm instanceof SelectSM;
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return true;
    }

    public boolean canPointToSgroup() {
        return true;
    }

    public boolean canPointToMObject() {
        return true;
    }

    public int buttonDown(boolean jma, int mod) {
        MolEditor editor = getEditor();
        PointedObject po = editor.getPointedObject();
        moving = false;
        if (po == null) {
            if ((mod & InputEvent.SHIFT_MASK) == 0) {
                editor.edit0(14);
            }
            // Type 0 starts a rectangle at the pointer and records the current selection, which
            // stays selected while the rectangle is dragged.
            selectUtil.begPS(0);
            return 1;
        }
        if (!isSelected(po)) {
            if ((mod & InputEvent.SHIFT_MASK) == 0) {
                editor.edit0(14);
            }
            select(po);
        }
        moving = true;
        if (editor.getMoveMode() == 0) {
            editor.setMoveMode((mod & InputEvent.CTRL_MASK) != 0 ? 2 : 1, false);
        }
        return 1;
    }

    public boolean pointerMove(int mod) {
        return true;
    }

    public boolean pointerDrag(int mod) {
        // A drag that began on an item returns false here; only a rectangle started on empty space
        // is extended, and doS reports whether it changed.
        if (!moving && selectUtil.selRect != null) {
            return selectUtil.doS();
        }
        return false;
    }

    public boolean pointerCopyDrag(int mod) {
        return true;
    }

    public int buttonUp(int mod, boolean copymode) {
        MolEditor editor = getEditor();
        if (selectUtil.selRect != null) {
            // A click without a drag drops the rectangle through reset alone, without endS.
            if (editor.isDragged()) {
                selectUtil.endS();
            }
            selectUtil.reset();
        } else if (!editor.isDragged() && editor.getPointedObject() instanceof SgroupPO) {
            select(editor.getPointedObject());
        }
        moving = false;
        return 1;
    }

    /**
     * A bond counts as selected only when both end atoms are; S-groups and other kinds report
     * false, so buttonDown always passes them to select.
     */
    private static boolean isSelected(PointedObject po) {
        if (po instanceof AtomPO) {
            return ((AtomPO) po).getAtom().isSelected();
        }
        if (po instanceof BondPO) {
            MolBond b = ((BondPO) po).getBond();
            return b.getAtom1().isSelected() && b.getAtom2().isSelected();
        }
        if (po instanceof MObjectPO) {
            return ((MObjectPO) po).getMObject().isSelected();
        }
        return false;
    }

    /**
     * A bond or S-group is selected by marking its atoms, not the bond or group itself; other
     * kinds are ignored.
     */
    private static void select(PointedObject po) {
        if (po instanceof AtomPO) {
            ((AtomPO) po).getAtom().setSelected(true);
        } else if (po instanceof BondPO) {
            MolBond b = ((BondPO) po).getBond();
            b.getAtom1().setSelected(true);
            b.getAtom2().setSelected(true);
        } else if (po instanceof SgroupPO) {
            Sgroup sg = ((SgroupPO) po).getSgroup();
            MolAtom[] atoms = sg.getAtomArray();
            for (int i = 0; i < atoms.length; ++i) {
                atoms[i].setSelected(true);
            }
        } else if (po instanceof MObjectPO) {
            MObject o = ((MObjectPO) po).getMObject();
            o.setSelected(true);
        }
    }

    public void paintTemps1(Graphics g) {
        selectUtil.paintTemps1(g);
    }

    public void reset() {
        selectUtil.reset();
    }
}
