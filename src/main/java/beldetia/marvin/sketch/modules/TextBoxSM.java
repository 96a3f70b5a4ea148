package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

/**
 * Text box mode. A click in a text box gives it the focus and puts the cursor at the pointer;
 * the keyboard then types into it (KeyboardInput) and the text box editor toolbar appears.
 * A drag on empty space draws a new text box, a click on empty space places one of the default
 * size; the new box gets the focus. A click outside while a box has the focus only ends the
 * editing. Leaving the mode also ends it.
 */
public class TextBoxSM extends RectangleSM {
    private static final long serialVersionUID = 1L;

    /** Size of a text box placed by a click, in model units (angstroms). */
    private static final double DEFAULT_WIDTH = 6, DEFAULT_HEIGHT = 1.2;

    public TextBoxSM() {
        this(0);
    }

    public TextBoxSM(String name) {
        this(0);
    }

    public TextBoxSM(int var) {
        super(var);
    }

    public TextBoxSM(TextBoxSM sm) {
        super(sm);
    }

    public Object clone() {
        return new TextBoxSM(this);
    }

    protected MRectangle newRectangle() {
        MTextBox tb = new MTextBox();
        tb.setAutoSize(true);
        return tb;
    }

    /** The text box under the pointer, or null. */
    private MTextBox findTextBox(DPoint3 p) {
        MDocument doc = getEditor().getDocument();
        for (int i = doc.getObjectCount() - 1; i >= 0; --i) {
            if (doc.getObject(i) instanceof MTextBox) {
                MTextBox tb = (MTextBox) doc.getObject(i);
                if (tb.determinePosition(p, false) >= 0) {
                    return tb;
                }
            }
        }
        return null;
    }

    public int buttonDown(boolean jma, int mod) {
        MolEditor ed = getEditor();
        MDocument doc = ed.getDocument();
        DPoint3 p = ed.getPointerPos();
        MTextBox tb = findTextBox(p);
        if (tb != null) {
            doc.setFocus(tb);
            tb.setCursorPos(tb.determinePosition(p, false), false);
            startPoint = null;
            cursorMoved = false;
            draggedObject = null;
            return 1;
        }
        if (doc.getFocus() != null) {
            doc.setFocus(null);
            startPoint = null;
            return 1;
        }
        return super.buttonDown(jma, mod);
    }

    public int buttonUp(int mod, boolean copymode) {
        MolEditor ed = getEditor();
        if (startPoint != null && !cursorMoved) {
            DPoint3 a = startPoint.getLocation();
            MTextBox tb = (MTextBox) createLine(startPoint,
                    new MPoint(a.x + DEFAULT_WIDTH, a.y - DEFAULT_HEIGHT, a.z));
            ed.getDocument().addObject(tb);
            ed.getDocument().setFocus(tb);
            ed.historize();
            super.reset();
            return 2;
        }
        int n = ed.getDocument().getObjectCount();
        int r = super.buttonUp(mod, copymode);
        if (ed.getDocument().getObjectCount() > n
                && ed.getDocument().getObject(n) instanceof MTextBox) {
            ed.getDocument().setFocus(ed.getDocument().getObject(n));
        }
        return r;
    }

    public void reset() {
        super.reset();
        MolEditor ed = getEditor();
        if (ed != null && ed.getFocusedMTextBox() != null) {
            ed.getDocument().setFocus(null);
        }
    }
}
