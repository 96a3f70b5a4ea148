package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.sketch.AbbrevGroupCollection;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.event.MenuListener;

public class SketchPanel
        extends MolPanel
        implements MouseListener,
        ActionListener,
        AdjustmentListener,
        ComponentListener,
        WindowListener,
        MenuListener {
    public static final ResourceBundle RESOURCES;

    private MAction cutAction;
    private MAction reactionGroupFragsAction;
    private ToggleButtonAction windowSketcherAction, windowMoreAction;
    private SketchCanvas sketchCanvas = null;
    private transient Object abbrevGroupLock = new Object();
    private transient KeyboardInput keyboardInput;
    private boolean shiftKeyPress = false;
    private boolean ctrlKeyPress = false;
    private AbbrevGroupCollection abbrevGroups = null;
    private AbbrevGroupCollection usrAbbrevGroups[] = new AbbrevGroupCollection[128];
    private Molecule usrTemplates[][] = new Molecule[128][];
    private AbbrevGroupCollection allAbbrevGroups = null;
    private Molecule[] allUsrTemplates = null;
    private JMenu groupsMenu = null;
    private JMenuItem reactionGroupFragsMenuItem = null;
    ReactionButton reactionButton;
    MolButton eraseButton = null;
    MolButton copyPasteButton = null;
    private String[] copyIcons = null;
    private String[] pasteIcons = null;
    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    private boolean scrlpos;

    private transient ActionEvent lastAction = null;
    private transient long lastActionTime = 0L;

    public void keyPressed(KeyEvent keyevent) {
        int i = keyevent.getKeyCode();
        // These flags reflect only the most recent press, so any other key pressed after Shift
        // clears shiftKeyPress and Shift+key combinations do not count as a bare Shift.
        this.shiftKeyPress = i == 16;
        this.ctrlKeyPress = i == 17;
        this.modkeyChange(keyevent.getModifiers());
        this.beginKeyPress();
    }

    public void keyTyped(KeyEvent keyevent) {
    }

    void clearKeyin() {
        this.keyboardInput.clear();
    }

    private void modkeyChange(int i) {
        MolEditor moledit = this.getEditor();
        int j = moledit.getModifiers();
        // shift, ctrl and alt modifier bits
        final int mask = 11;
        if ((j & mask) != (i & mask)) {
            int k = moledit.command(8, i & mask);
            if (k != 0) {
                this.repaint();
            }
        }
    }

    private void initAbbrevGroups() {
        synchronized (abbrevGroupLock) {
            AbbrevGroupCollection abbrevgroupcollection = new AbbrevGroupCollection();
            // User collections are added from the highest slot down, followed by the built-in
            // groups, so higher slots come first in the combined collection.
            for (int i = this.usrAbbrevGroups.length - 1; i >= 0; i--) {
                if (this.usrAbbrevGroups[i] != null) {
                    abbrevgroupcollection.add(this.usrAbbrevGroups[i]);
                }
            }

            if (abbrevGroups != null) {
                abbrevgroupcollection.add(abbrevGroups);

            }
            this.allAbbrevGroups = abbrevgroupcollection;
            // The menu is rebuilt only if it has already been created.
            if (this.groupsMenu != null) {
                this.initAbbrevGroupsMenu(this.groupsMenu);
            }
            // Either initialiser may be the first to need the keyboard input, so both create it on
            // demand.
            if (this.keyboardInput == null) {
                this.keyboardInput = new KeyboardInput(this.getEditor());
            }
            this.keyboardInput.setAbbrevGroups(this.allAbbrevGroups);
        }
    }

    private void initAbbrevGroupsMenu(JMenu jmenu) {
        synchronized (abbrevGroupLock) {
            AbbrevGroupCollection abbrevgroupcollection = this.allAbbrevGroups;
            if (abbrevgroupcollection != null) {
                String as[] = new String[abbrevgroupcollection.getSize()];
                for (int i = 0; i < as.length; i++) {
                    as[i] = abbrevgroupcollection.getAbbrevName(i);
                }

                StringTreeMenuCreator.addMenuItems(jmenu, as, 16, "abbrevgroup.", this);
            }
        }
        return;
    }

    private void initUsrTemplates() {
        synchronized (abbrevGroupLock) {
            Vector vector = new Vector();
            // Templates are gathered from the highest slot down, keeping their order within each
            // slot.
            for (int i = this.usrTemplates.length - 1; i >= 0; i--) {
                if (this.usrTemplates[i] != null) {
                    for (int ii = 0; ii < this.usrTemplates[i].length; ii++) {
                        vector.addElement(this.usrTemplates[i][ii]);
                    }

                }
            }

            this.allUsrTemplates = new Molecule[vector.size()];
            vector.copyInto(this.allUsrTemplates);
            if (this.keyboardInput == null) {
                this.keyboardInput = new KeyboardInput(this.getEditor());
            }
            this.keyboardInput.setMyTemplates(this.allUsrTemplates);
        }
    }

    /**
     * Templates without an abbreviation are skipped. An abbreviation already present, compared
     * case-insensitively, keeps the earlier entry.
     */
    private static void addUsrTemplate(Vector vector, Molecule molecule) {
        String s = getMolAbbrev(molecule);
        if (s.length() == 0) {
            return;
        }
        s = s.toLowerCase();
        for (int i = 0; i < vector.size(); i++) {
            if (getMolAbbrev((Molecule) vector.elementAt(i)).toLowerCase().equals(s)) {
                return;
            }
        }

        vector.addElement(molecule);
    }

    /**
     * Uses the "abbreviation" property, then the molecule name, and never returns null.
     */
    private static String getMolAbbrev(Molecule molecule) {
        String s = molecule.getProperty("abbreviation");
        if (s == null || s.length() == 0) {
            s = molecule.getName();
        }
        return (s != null) ? s : "";
    }

    /**
     * The first exact, case-sensitive name match is used, and an unknown name does nothing. The
     * group is placed at the pointer and the More panel is hidden.
     */
    public void selectAbbrevGroup(String s) {
        for (int i = 0; i < this.allAbbrevGroups.getSize(); i++) {
            if (this.allAbbrevGroups.getAbbrevName(i).equals(s)) {
                Molecule molecule;
                try {
                    molecule = this.allAbbrevGroups.getMolecule(i);
                }
                catch (IOException ioexception) {
                    this.error("Abbreviated group cannot be imported: " + this.allAbbrevGroups.getString(i), ioexception);
                    return;
                }
                MolEditor moledit = this.sketchCanvas.getEditor();
                this.keyboardInput.prepareAbbrevGroup(molecule);
                molecule.moveTo(moledit.getPointerPos());
                SketchMode sketchmode = moledit.createSM(molecule, false, this);
                this.pressButton(sketchmode, false);
                this.setMoreVisible(false);
                return;
            }
        }

    }

    String getKeyinString() {
        return this.keyboardInput.getString();
    }

    String[] getKeyinPossibleCompletions() {
        return this.keyboardInput.getPossibleCompletions();
    }

    public void keyReleased(KeyEvent keyevent) {
        synchronized (this.getMolPanelLock()) {
            this.modkeyChange(keyevent.getModifiers());
            int i = keyevent.getKeyCode();
            if (this.lastAction != null &&
                    (
                            this.lastAction.getSource() instanceof JMenuItem ||
                                    this.lastAction.getSource() instanceof Action
                    )
                    ) {
                int j = 0;
                Object obj = this.lastAction.getSource();
                if (obj instanceof MAction) {
                    j = ((MAction) obj).getMnemonic();
                }
                else if (obj instanceof JMenuItem) {
                    j = (char) ((JMenuItem) obj).getMnemonic();
                    // Letter key codes match the upper-case character, so a lower-case menu
                    // mnemonic in the 1..255 range is upper-cased before comparing it with the key
                    // code.
                    if (j > 0 && j <= 255) {
                        j = Character.toUpperCase((char) j);
                    }
                }
                else {
                    throw new RuntimeException("action source class not handled " +
                            obj);
                }
                // A release of the same key as the mnemonic of the last menu item or action is
                // consumed here and the action is forgotten, so the keystroke that fired the menu
                // is not also typed into the keyboard input.
                if (j == i) {
                    this.lastAction = null;
                    this.lastActionTime = 0L;
                    return;
                }
            }
            DPoint3 dpoint3 = this.sketchCanvas.getPointerPos();
            char c = keyevent.getKeyChar();
            // Bit 1 is SHIFT_MASK, and it turns cursor moves and deletes into their selecting or
            // cut variants.
            boolean flag = (keyevent.getModifiers() & 1) != 0;
            MolEditor moledit = this.getEditor();
            if (keyevent.isControlDown()) {
                switch (i) {
                    // Ctrl+C and Ctrl+Insert copy from the text box if it accepts them. Otherwise
                    // Ctrl+C clears the typed string and Ctrl+Insert leaves it alone.
                    case 67: // 'C'
                    case 155:
                        if (this.keyboardInput.insertChar(true)) {
                            this.copyInTextBox();
                            return;
                        }
                        if (i == 155) {
                            return;
                        }
                        this.keyboardInput.clear();
                        return;
                    case 88: // 'X'
                        if (this.keyboardInput.deleteChar(true)) {
                            this.copyInTextBox();
                            return;
                        }
                        this.keyboardInput.add('\177', this);
                    default:
                        this.keyboardInput.clear();
                        return;
                }
            }
            if (keyevent.isMetaDown()) {
                if (i == 8) {
                    this.sketchCanvas.undo();
                }
                this.keyboardInput.clear();
                return;
            }
            switch (i) {
                case 16: // '\020'
                    // Releasing a bare Shift cycles the selection transform mode, but only if
                    // Shift was the last key pressed and endKeyPress() agrees.
                    if (this.shiftKeyPress &&
                            this.endKeyPress()) {
                        this.nextSelectionTransformMode();
                    }
                    return;

                case 33: // '!'
                    this.pageUp();
                    break;

                case 34: // '"'
                    this.pageDown();
                    break;

                case 9: // '\t'
                case 35: // '#'
                    if (!this.keyboardInput.cursorEnd(flag)) {
                        this.keyboardInput.complete();
                    }
                    this.updateTextBoxEditor();
                    break;

                case 10: // '\n'
                    if (!this.keyboardInput.enter()) {
                        if (this.keyboardInput.isUnfinishedButCompletionPossible()) {
                            this.keyboardInput.complete();
                            break;
                        }
                        this.keyboardInput.clear();
                        this.sketchCanvas.repaintKeyinString();
                        return;
                    }
                    break;

                case 36: // '$'
                    this.keyboardInput.cursorHome(flag);
                    this.updateTextBoxEditor();
                    break;

                case 37: // '%'
                    this.keyboardInput.cursorLeft(flag);
                    this.updateTextBoxEditor();
                    break;

                case 39: // '\''
                    this.keyboardInput.cursorRight(flag);
                    this.updateTextBoxEditor();
                    break;

                case 38: // '&'
                    this.keyboardInput.cursorUp(flag);
                    this.updateTextBoxEditor();
                    break;

                case 40: // '('
                    this.keyboardInput.cursorDown(flag);
                    this.updateTextBoxEditor();
                    break;

                case 127: // '\177'
                    if (flag) {
                        if (this.keyboardInput.deleteChar(true)) {
                            this.updateTextBoxEditor();
                            this.copyInTextBox();
                            this.sketchCanvas.repaint();
                            return;
                        }
                    }
                    else if (this.keyboardInput.deleteChar(false)) {
                        this.updateTextBoxEditor();
                        this.sketchCanvas.repaint();
                        return;
                    }
                    this.keyboardInput.add('\177', this);
                    this.updateTextBoxEditor();
                    break;

                case 155:
                    if (flag) {
                        return;
                    }
                    if (this.keyboardInput.insertChar(false)) {
                        this.sketchCanvas.repaint();
                    }
                    break;

                // Escape resets the canvas, drops the typed text and returns to selection mode.
                case 27: // '\033'
                    this.sketchCanvas.reset();
                    this.keyboardInput.clear();
                    this.pressButton(new SelectSM(moledit), false);
                    return;

                default:
                    if (i == 127) {
                        c = '\177';
                        if (this.keyboardInput.deleteChar(flag)) {
                            this.sketchCanvas.repaint();
                            return;
                        }
                    }
                    this.keyboardInput.add(c, this);
                    if (i == 8) {
                        this.updateTextBoxEditor();
                    }
                    break;
            }
            // Typed text can resolve to a sketch mode or a template. The template number is
            // 1-based, and 0 means none.
            SketchMode sketchmode = this.keyboardInput.getSketchMode();
            int k = this.keyboardInput.getTemplateNumber();
            if (sketchmode != null) {
                Molecule molecule = sketchmode.getMol();
                // A mode without a molecule is always applied. One with a molecule is applied only
                // if the editor allows that structure, and it is placed at the pointer position
                // taken before the key was handled.
                if (molecule == null || moledit.isAllowed(molecule)) {
                    sketchmode.moveTo(dpoint3);
                    this.pressButton(sketchmode, false);
                }
            }
            else if (k > 0) {
                this.pressTmplButton(k - 1, dpoint3.x, dpoint3.y);
            }
            else {
                this.sketchCanvas.repaint();
            }
            return;
        }
    }

    private void pageDown() {
        Point point = this.sketchCanvas.getCorner();
        Dimension dimension = this.sketchCanvas.getSize();
        point.y += dimension.getHeight();
        MolEditor moledit = this.getEditor();
        Rectangle rectangle = null;
        if (moledit.isMultipageEnabled()) {
            rectangle = moledit.calcMultipageBoundingRectangle();
        }
        else {
            rectangle = moledit.calcMolBoundingRectangle();
        }

        // The lowest corner allowed is half a canvas below the drawing's bottom edge. Here point.y
        // is the bottom of the visible area. For example, corner 100, height 400 and rect 0..600
        // give point.y=500 and i=800, and since 700<800 the view scrolls by 200.
        int i = rectangle.y +
                dimension.height / 2 +
                rectangle.height;
        if (point.y + dimension.getHeight() / 2D < i) {
            this.scroll(0, (int) (dimension.getHeight() / 2D));
        }
        else {
            this.scroll(0, i - point.y);
        }
        this.sketchCanvas.repaint();
    }

    private void pageUp() {
        Point point = this.sketchCanvas.getCorner();
        Dimension dimension = this.sketchCanvas.getSize();
        MolEditor moledit = this.getEditor();
        Rectangle rectangle = null;
        if (moledit.isMultipageEnabled()) {
            rectangle = moledit.calcMultipageBoundingRectangle();
        }
        else {
            rectangle = moledit.calcMolBoundingRectangle();
        }

        // The top limit is half a canvas above the drawing. The view scrolls up half a page while
        // it stays above that limit, and otherwise moves exactly to it.
        int i = rectangle.y -
                dimension.height / 2;
        if (point.y - dimension.getHeight() / 2D > i) {
            this.scroll(0, (int) (-dimension.getHeight() / 2D));
        }
        else {
            this.scroll(0, i - point.y);
        }
        this.sketchCanvas.repaint();
    }

    void changeReactionButton() {
        MolEditor moledit = this.sketchCanvas.getEditor();
        Molecule molecule = moledit.getMol();
        RxnMolecule rxnmolecule = null;
        if (molecule instanceof RgMolecule) {
            Molecule molecule1 = ((RgMolecule) molecule).getRoot();
            if (molecule1 instanceof RxnMolecule) {
                rxnmolecule = (RxnMolecule) molecule1;
            }
        }
        else if (molecule instanceof RxnMolecule) {
            rxnmolecule = (RxnMolecule) molecule;
        }
        SelectionMolecule selectionmolecule = moledit.getSelectionMolecule();
        // Grouping needs a reaction, either the molecule itself or the root of an R-group
        // molecule, and a non-empty selection.
        if (rxnmolecule == null || selectionmolecule.isEmpty()) {
            disableReactionComponentGrouping();
            return;
        }
        int arow[] = new int[3];
        for (int i = selectionmolecule.getAtomCount() - 1; i >= 0; i--) {
            MolAtom molatom = selectionmolecule.getAtom(i);
            if (!rxnmolecule.contains(molatom)) {
                disableReactionComponentGrouping();
                return;
            }
            // Every bond of every selected atom must also be selected, so only whole fragments can
            // be grouped.
            for (int j = molatom.getEdgeCount() - 1; j >= 0; j--) {
                if (!selectionmolecule.contains(molatom.getEdge(j))) {
                    disableReactionComponentGrouping();
                    return;
                }
            }

            switch (rxnmolecule.determineType(molatom.getX(), molatom.getY(), molatom.getZ())) {
                case 0: // '\0'
                    arow[0]++;
                    break;

                case 1: // '\001'
                    arow[1]++;
                    break;

                case 2: // '\002'
                    arow[2]++;
                    break;
            }
        }

        int k = 0;
        // The majority component stage wins, and ties go to 0, then 1, then 2. For example, counts
        // {2,2,1} give 0.
        k = Math.max(arow[2], Math.max(arow[0], arow[1]));
        if (k == arow[0]) {
            k = 0;
        }
        else if (k == arow[1]) {
            k = 1;
        }
        else {
            k = 2;
        }
        this.reactionButton.setComponentStage(k);
        this.reactionGroupFragsAction.setEnabled(true);
        this.setReactionGroupFragsMenuItem(this.reactionGroupFragsMenuItem, true);
    }

    private void setReactionGroupFragsMenuItem(JMenuItem jmenuitem, boolean flag) {
        int i = this.reactionButton.getIndex();
        if (jmenuitem != null) {
            String s = null;
            switch (i) {
                case 0: // '\0'
                    s = "reactionGroupFragsReactantLabel";
                    break;

                case 1: // '\001'
                    s = "reactionGroupFragsProductLabel";
                    break;

                // Any index other than 0 or 1 gets the agent label.
                default:
                    s = "reactionGroupFragsAgentLabel";
                    break;
            }
            SwingUtil.initButton(jmenuitem, RESOURCES, s, flag);
        }
    }

    private void disableReactionComponentGrouping() {
        this.reactionButton.setArrowStage();
        if (this.reactionGroupFragsMenuItem != null) {
            SwingUtil.initButton(this.reactionGroupFragsMenuItem, RESOURCES, "reactionGroupFragsLabel", true);
        }
        this.reactionGroupFragsAction.setEnabled(false);
    }

    void enableCopy(boolean flag) {
        this.getCopyAction().setEnabled(flag);
        this.getCopySMILESAction().setEnabled(flag);
        this.cutAction.setEnabled(flag);
        if (this.eraseButton != null) {
            // Both labels are seven characters wide. With no selection the button gets behavior 2
            // and reads Erase.
            String s = flag ? "  Cut  " : " Erase ";
            this.eraseButton.setBehavior(!flag ? 2 : 0);
            this.eraseButton.setText(0, s);
            this.eraseButton.setText(1, s);
        }
        if (this.copyPasteButton != null) {
            String s1 = flag ? " Copy  " : " Paste ";
            this.copyPasteButton.setText(0, s1);
            this.copyPasteButton.setText(1, s1);
            this.copyPasteButton.setIcons(flag ? this.copyIcons : this.pasteIcons);
        }
        if (this.reactionButton != null) {
            this.changeReactionButton();
        }
        // Relayout is needed only if a button label or icon changed.
        if (this.copyPasteButton != null || this.eraseButton != null) {
            this.validate();
        }
    }

    /**
     * The horizontal bar's height takes priority. The result is 0 when there are no scrollbars.
     */
    public int getScrollbarExt() {
        if (this.hscrollbar != null) {
            return this.hscrollbar.getHeight();
        }
        if (this.vscrollbar != null) {
            return this.vscrollbar.getWidth();
        }
        return 0;
    }

    public void setScrollbars() {
        this.setScrollbars(false);
    }

    public void setScrollbars(boolean flag) {
        synchronized (this.getMolPanelLock()) {
            if (this.hscrollbar != null && this.vscrollbar != null) {
                this.setScrollbars(this.hscrollbar.getValue(), this.vscrollbar.getValue(), flag);
            }
        }
    }

    /**
     * Scrollbar values are the canvas corner, and the range is the bounding rectangle shifted by
     * half the canvas. For example, rect.x=100, width 300 and canvas width 400 give j2=-100,
     * k2=200 and maximum 600, so the value stays between -100 and 200.
     */
    void setScrollbars(int i, int j, boolean flag) {
        synchronized (this.getMolPanelLock()) {
            double d = 1.0D;
            double d1 = 1.0D;
            Dimension dimension = this.sketchCanvas.getSize();
            // A canvas with no size yet gives no visible extent, so the scrollbars are left
            // untouched.
            if (dimension.width <= 0 || dimension.height <= 0) {
                return;
            }
            // When flag is set, i and j are read as a fraction of the old scrollable range
            // (maximum minus visible size minus minimum) and are mapped onto the new range further
            // down.
            if (flag) {
                int k = this.hscrollbar.getMinimum();
                int l = this.vscrollbar.getMinimum();
                int i1 = this.hscrollbar.getMaximum() - dimension.width;
                int j1 = this.vscrollbar.getMaximum() - dimension.height;
                int k1 = i1 - k;
                int l1 = j1 - l;
                if (k1 != 0 && l1 != 0) {
                    d = (double) (i - k) / k1;
                    d1 = (double) (j - l) / l1;
                }
                else {
                    k1 = i - k;
                    l1 = j - l;
                    d = k1;
                    d1 = l1;
                }
            }
            MolEditor moledit = this.getEditor();
            Rectangle rectangle = null;
            if (moledit.isMultipageEnabled()) {
                rectangle = moledit.calcMultipageBoundingRectangle();
            }
            else {
                rectangle = moledit.calcMolBoundingRectangle();
            }

            int j2 = rectangle.x - dimension.width / 2;
            int i2 = rectangle.y - dimension.height / 2;
            int k2 = j2 + rectangle.width;
            int l2 = i2 + rectangle.height;
            // Once a position exists, the range is widened to include the current i and j so that
            // setValues does not clamp them and the view does not jump.
            if (this.scrlpos) {
                if (flag) {
                    i = (int) (d * (k2 - j2) + j2 + 0.5D);
                    j = (int) (d1 * (l2 - i2) + i2 + 0.5D);
                }
                if (i < j2) {
                    j2 = i;
                }
                else if (i >= k2) {
                    k2 = i + 1;
                }
                if (j < i2) {
                    i2 = j;
                }
                else if (j >= l2) {
                    l2 = j + 1;
                }
            }
            else {
                // The first layout centres the view on the drawing. Later calls keep the given
                // position.
                i = (k2 + j2) / 2;
                j = (l2 + i2) / 2;
                this.scrlpos = true;
            }
            // Listeners are detached while the values are set so these programmatic changes do not
            // reach adjustmentValueChanged and move the corner a second time.
            this.hscrollbar.removeAdjustmentListener(this);
            this.vscrollbar.removeAdjustmentListener(this);
            this.hscrollbar.setValues(i, dimension.width, j2, k2 + dimension.width);
            this.vscrollbar.setValues(j, dimension.height, i2, l2 + dimension.height);
            this.hscrollbar.addAdjustmentListener(this);
            this.vscrollbar.addAdjustmentListener(this);
            this.sketchCanvas.setCorner(i, j);
            moledit.updateMultipage(this.sketchCanvas.getSize());
            if (moledit.isMultipageEnabled()) {
                this.updateStatusBarSettings(moledit.getDocument().getPageSettings());
            }
            return;
        }
    }

    void scroll(int i, int j) {
        int k = this.hscrollbar.getValue();
        int l = this.vscrollbar.getValue();
        // Marking the position as set stops setScrollbars from recentring and makes it use k+i and
        // l+j.
        this.scrlpos = true;
        this.setScrollbars(k + i, l + j, false);
    }

    public void adjustmentValueChanged(AdjustmentEvent adjustmentevent) {
        synchronized (this.getMolPanelLock()) {
            Point point = this.sketchCanvas.getCorner();
            Object obj = adjustmentevent.getSource();
            switch (adjustmentevent.getAdjustmentType()) {
                // These are the unit, block and track adjustment types. Only the axis of the
                // scrollbar that fired is moved, then the case falls through to return.
                case 4: // '\004'
                case 5: // '\005'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                    if (obj == this.hscrollbar) {
                        this.sketchCanvas.setCorner(adjustmentevent.getValue(), point.y);
                    }
                    else if (obj == this.vscrollbar) {
                        this.sketchCanvas.setCorner(point.x, adjustmentevent.getValue());
                    }
                    MolEditor moledit = this.getEditor();
                    moledit.updateMultipage(this.sketchCanvas.getSize());
                    if (moledit.isMultipageEnabled()) {
                        this.updateStatusBarSettings(moledit.getDocument().getPageSettings());
                    }

                default:
                    return;
            }
        }
    }

    public boolean isDetached() {
        return this.windowSketcherAction.isSelected();
    }

    public boolean isMoreVisible() {
        return this.windowMoreAction.isSelected();
    }

    public boolean isMoreEnabled() {
        return this.windowMoreAction.isEnabled();
    }

    public void setMoreVisible(boolean flag) {
        synchronized (this.getMolPanelLock()) {
            // Setting the current state again does nothing.
            if (this.isMoreVisible() == flag) {
                return;
            }
            this.windowMoreAction.setSelected(flag);
            this.setMoreVisible0(flag);
            return;
        }
    }
}
