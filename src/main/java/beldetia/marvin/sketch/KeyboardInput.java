package beldetia.marvin.sketch;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.util.Vector;

/**
 * Typing in the sketcher. With a focused text box the keys edit its text. Otherwise the typed
 * string is matched against element symbols ("c" or "C" gives carbon), "+"/"-" (charge), "1"-"3"
 * (bond orders), "4"-"9" (tool templates 1-6), user template abbreviations and abbreviated
 * groups; a match gives a sketch mode or a template number.
 */
public class KeyboardInput {
    private final MolEditor editor;
    private final StringBuffer typed = new StringBuffer();
    private AbbrevGroupCollection abbrevGroups = new AbbrevGroupCollection();
    private Molecule[] myTemplates = new Molecule[0];
    private SketchMode mode;
    private int templateNumber;
    private String textClipboard = "";

    public KeyboardInput(MolEditor editor) {
        this.editor = editor;
    }

    public void setAbbrevGroups(AbbrevGroupCollection c) {
        abbrevGroups = c != null ? c : new AbbrevGroupCollection();
    }

    public void setMyTemplates(Molecule[] t) {
        myTemplates = t != null ? t : new Molecule[0];
    }

    /** Makes an abbreviated group ready for placing: contracted, located at its attachment atom. */
    public void prepareAbbrevGroup(Molecule m) {
        m.contractSgroups();
        MolAtom[] lig = m.getSgroupLigands();
        m.setLocation(lig != null && lig.length > 0 ? lig[0].getLocation() : m.calcCenter());
    }

    public String getString() {
        return typed.toString();
    }

    public SketchMode getSketchMode() {
        return mode;
    }

    public int getTemplateNumber() {
        return templateNumber;
    }

    public void clear() {
        typed.setLength(0);
        mode = null;
        templateNumber = 0;
    }

    /** Adds a typed character; DEL and backspace delete the last one. */
    public void add(char c, SketchPanel panel) {
        mode = null;
        templateNumber = 0;
        MTextBox tb = editor.getFocusedMTextBox();
        if (tb != null) {
            if (c == '\b') {
                tb.deleteCharBackward();
            } else if (c == '\177') {
                tb.deleteChar();
            } else if (c >= ' ' || c == '\n') {
                tb.addChar(c);
            }
            return;
        }
        if (c == '\b' || c == '\177') {
            if (typed.length() > 0) {
                typed.setLength(typed.length() - 1);
            }
        } else if (c > ' ' && c < '\177') {
            typed.append(c);
        } else {
            return;
        }
        resolve(typed.toString());
    }

    private void resolve(String s) {
        if (s.length() == 0) {
            return;
        }
        char c0 = s.charAt(0);
        if (s.length() == 1 && (c0 == '+' || c0 == '-')) {
            MolAtom a = new MolAtom(0, 0, 0, 0);
            a.setCharge(c0 == '+' ? 1 : -1);
            mode = new AtomSM(editor, a);
            return;
        }
        if (s.length() == 1 && c0 >= '1' && c0 <= '3') {
            mode = new BondSM(editor, c0 - '0');
            return;
        }
        if (s.length() == 1 && c0 >= '4' && c0 <= '9') {
            templateNumber = c0 - '3';
            return;
        }
        String sym = Character.toUpperCase(c0) + s.substring(1);
        int atno = MolAtom.numOf(sym);
        if (atno > 0 && MolAtom.symbolOf(atno).equals(sym)) {
            mode = new AtomSM(editor, new MolAtom(atno, 0, 0, 0));
            return;
        }
        Molecule m = findGroup(s);
        if (m != null) {
            prepareAbbrevGroup(m);
            mode = new MoleculeSM(editor, m);
        }
    }

    /** The user template or abbreviated group of this name (case-insensitive), or null. */
    private Molecule findGroup(String s) {
        for (int i = 0; i < myTemplates.length; ++i) {
            String ab = myTemplates[i].getProperty("abbreviation");
            if (s.equalsIgnoreCase(ab != null ? ab : myTemplates[i].getName())) {
                return myTemplates[i].cloneMolecule();
            }
        }
        for (int i = 0; i < abbrevGroups.getSize(); ++i) {
            if (s.equalsIgnoreCase(abbrevGroups.getAbbrevName(i))) {
                try {
                    return abbrevGroups.getMolecule(i);
                } catch (IOException ex) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Names of the abbreviated groups and user templates starting with the typed string. */
    public String[] getPossibleCompletions() {
        Vector v = new Vector();
        String s = typed.toString().toLowerCase();
        if (s.length() > 0) {
            for (int i = 0; i < myTemplates.length; ++i) {
                String n = myTemplates[i].getProperty("abbreviation");
                n = n != null ? n : myTemplates[i].getName();
                if (n != null && n.toLowerCase().startsWith(s)) {
                    v.addElement(n);
                }
            }
            for (int i = 0; i < abbrevGroups.getSize(); ++i) {
                if (abbrevGroups.getAbbrevName(i).toLowerCase().startsWith(s)) {
                    v.addElement(abbrevGroups.getAbbrevName(i));
                }
            }
        }
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** True if nothing matches yet but a completion exists. */
    public boolean isUnfinishedButCompletionPossible() {
        return mode == null && templateNumber == 0 && getPossibleCompletions().length > 0;
    }

    /** Completes the typed string to the first possible completion. */
    public void complete() {
        String[] c = getPossibleCompletions();
        if (c.length > 0) {
            typed.setLength(0);
            typed.append(c[0]);
            resolve(c[0]);
        }
    }

    /** Enter: a new line in a text box; otherwise true if the typed string matched. */
    public boolean enter() {
        MTextBox tb = editor.getFocusedMTextBox();
        if (tb != null) {
            tb.addChar('\n');
            return true;
        }
        return mode != null || templateNumber > 0;
    }

    private boolean cursor(int pos, boolean extend) {
        MTextBox tb = editor.getFocusedMTextBox();
        if (tb == null) {
            return false;
        }
        tb.setCursorPos(Math.max(0, Math.min(pos, tb.getText().length())), extend);
        return true;
    }

    public boolean cursorLeft(boolean extend) {
        MTextBox tb = editor.getFocusedMTextBox();
        return tb != null && cursor(tb.getCursorPos() - 1, extend);
    }

    public boolean cursorRight(boolean extend) {
        MTextBox tb = editor.getFocusedMTextBox();
        return tb != null && cursor(tb.getCursorPos() + 1, extend);
    }

    public boolean cursorHome(boolean extend) {
        return cursor(0, extend);
    }

    public boolean cursorEnd(boolean extend) {
        MTextBox tb = editor.getFocusedMTextBox();
        return tb != null && cursor(tb.getText().length(), extend);
    }

    public boolean cursorUp(boolean extend) {
        MTextBox tb = editor.getFocusedMTextBox();
        if (tb != null) {
            tb.cursorUp(extend);
        }
        return tb != null;
    }

    public boolean cursorDown(boolean extend) {
        MTextBox tb = editor.getFocusedMTextBox();
        if (tb != null) {
            tb.cursorDown(extend);
        }
        return tb != null;
    }

    /**
     * Copy (true) or paste (false) in the focused text box: copying keeps the selected text for
     * getTemporaryTextClipboardContents; pasting inserts it. False without a text box.
     */
    public boolean insertChar(boolean copy) {
        MTextBox tb = editor.getFocusedMTextBox();
        if (tb == null) {
            return false;
        }
        if (copy) {
            if (!tb.hasSelection()) {
                return false;
            }
            textClipboard = tb.getSelectedString();
        } else {
            tb.addString(textClipboard);
        }
        return true;
    }

    /** Cut (true: selection to the clipboard) or delete (false) in the focused text box. */
    public boolean deleteChar(boolean cut) {
        MTextBox tb = editor.getFocusedMTextBox();
        if (tb == null || cut && !tb.hasSelection()) {
            return false;
        }
        if (cut) {
            textClipboard = tb.getSelectedString();
        }
        tb.deleteChar();
        return true;
    }

    public String getTemporaryTextClipboardContents() {
        return textClipboard;
    }
}
