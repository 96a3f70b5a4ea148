/*
 * Builds and runs the non-modal "More Object Types" dialog for a sketch panel. It holds a periodic
 * table of element buttons, atom-property and lone-pair buttons, R-group buttons, a text field
 * with R#/Alias/Pseudo/SMARTS/Value buttons, two status labels and a Close button. The host talks
 * to it through callback, and "setSketchPanel" must come first because it builds the dialog in
 * init; "show", "hide", "setMol", "getMol" and "releaseAll" then work on that dialog. Button
 * releases and text entry update currentmol, which getMol turns into the molecule that becomes the
 * editor's new sketch mode. While Atom list or NOT list mode is on, element clicks edit a sorted
 * set of atomic numbers instead of choosing one atom.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchButton;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Acts as its own listener for every widget it creates, so one object handles mouse, key, focus,
 * menu and timer events, and the event source decides the branch.
 */
public class PeriodicFrame implements CallbackIface, Serializable, ActionListener, MouseListener, FocusListener, KeyListener {

    private SketchPanel sketchPanel;
    /**
     * Count of "show" requests minus "hide" requests; the dialog is shown only while it is
     * positive and is hidden once it drops to zero or below.
     */
    private int show = 0;
    private JDialog dialog = null;
    private Vector atombtns = new Vector();       // MolButton -> Molecule
    private Vector vspcbtns = new Vector();       // MolButton ->None
    /**
     * The Atom list and NOT list buttons; while either is selected, element clicks edit list
     * membership in mouseReleased instead of choosing a single atom.
     */
    private SketchButton listbtn;
    private SketchButton xlistbtn;
    /**
     * Both lists hold Integer atomic numbers in ascending order without duplicates, and each
     * change is copied into the list atom's int array.
     */
    private Vector atomlist = new Vector();       // atno contents of atom list
    private Vector notlist = new Vector();        // atno contents of NOT list
    /**
     * Text for the R#/Alias/Pseudo/SMARTS/Value buttons; setatstr reads it on Enter and when the
     * field loses focus.
     */
    private JTextField querytxt;
    /**
     * Each of these stays null when the editor does not allow its kind of atom, so every use
     * either checks for null or compares by identity.
     */
    private SketchButton aliasbtn = null;
    private SketchButton pseudobtn = null;
    private SketchButton smartsbtn = null;
    private SketchButton rgroupbtn = null;
    /**
     * Painter whose scale follows the chosen font size: 20 at 12pt.
     */
    private MolPainter mpainter;
    private JLabel status1;      // status1 shows element descr, pseudoatom, R-group descr, ...
    private JLabel status2;      // status2 usually shows additional element data (e.g electronegativity)
    /**
     * Buttons that never toggle list membership in list mode, even while a list button is
     * selected.
     */
    private Vector querybtns = new Vector();       // MolButton ->Molecule
    /**
     * Last molecule chosen by a button or the text field; getMol converts it before it is used.
     */
    private Molecule currentmol = null;
    private SketchButton valueButton = null;
    /**
     * The Font menu offers entries from index 1 only, because each choice also uses the next
     * smaller size at index i - 1 for the R-group and small fonts.
     */
    private static int[] fontsizes = { 8, 10, 12, 14, 18, 24 };

    /**
     * Class objects cached on first use for the reflective JDialog constructor and
     * setLocationRelativeTo lookups.
     */
    static Class jDialogClass, dialogClass, componentClass;


    /**
     * Dispatches host messages by name. "setMol" selects the element button whose atomic number
     * and charge match a single allowed atom, and otherwise releases all buttons. "show" and
     * "hide" keep a counter, so a hide that arrives before the 20 ms timer fires cancels the
     * pending show. Returns the dialog for "getWindow", getMol() for "getMol" and null for
     * everything else.
     */
    public Object callback(String msg, Object params) {
        if (msg.equals("setMol")) {
            if (params != null) {
                Molecule mol = (Molecule) params;
                if (sketchPanel.getEditor().isAllowed(mol)) {
                    if (mol.isAtom()) {
                        MolAtom atom = mol.getAtom(0);
                        for (int i = 0; i < atombtns.size(); i++) {
                            MolButton btn = (MolButton) atombtns.elementAt(i);
                            MolAtom atom1 = btn.getMol().getAtom(0);
                            if (atom.getAtno() == atom1.getAtno() && atom.getCharge() == atom1.getCharge()) {
                                releaseAll(btn);
                                btn.setSelected(true);
                                return null;
                            }
                        }
                    }
                }
            }
            // Reached when params is null, not allowed, not a single atom, or matches no button in
            // atombtns.
            releaseAll(null);
        } else if (msg.equals("setSketchPanel")) {
            this.sketchPanel = (SketchPanel) params;
            init();
        } else if (msg.equals("getMol")) {
            return getMol();
        } else if (msg.equals("releaseAll")) {
            releaseAll(null);
        } else if (msg.equals("getWindow")) {
            return dialog;
        } else if (msg.equals("show")) {
            // The dialog is not shown at once: a one-shot timer calls actionPerformed after 20 ms,
            // which shows it only if show is still positive.
            ++show;
            Timer timer = new Timer(20, this);
            timer.setRepeats(false);
            timer.start();
        } else if (msg.equals("hide")) {
            // Nested show/hide pairs keep the dialog visible until the last hide; focus then
            // returns to the sketch panel.
            if (--show <= 0) {
                sketchPanel.hideWindow(dialog);
                MolPanel.changeFocus(sketchPanel);
            }
        }
        return null;
    }

    /**
     * Builds the whole dialog once from sketchPanel, so the "setSketchPanel" message must have set
     * the panel first. All widgets go on one GridBagLayout whose row and column are carried in gjc
     * from section to section, so the order of the sections below matters.
     */
    public void init() {
        Color background;
        Color foreground;

        Component parent = this.sketchPanel;
        // Walks up to the nearest enclosing Window; a Dialog owner keeps the new dialog attached
        // to that dialog.
        for (; parent != null; parent = parent.getParent()) {
            if (parent instanceof Window) {
                break;
            }
        }
        if (parent instanceof Dialog) {
// First try for JDialog
            try {
                // Looks for a public JDialog constructor that takes exactly one Dialog and calls
                // it with the owner; any reflection failure is printed and leaves dialog null.
                Constructor[] cs = (jDialogClass == null ? (jDialogClass = (loadClass("javax.swing.JDialog"))) : jDialogClass).getConstructors();
                for (int i = 0; i < cs.length && dialog == null; i++) {
                    Class[] paramClasses = cs[i].getParameterTypes();
                    if (paramClasses.length == 1 && paramClasses[0] == (dialogClass == null ? (dialogClass = (loadClass("java.awt.Dialog"))) : dialogClass)) {
                        dialog = (JDialog) cs[i].newInstance(new Object[] { parent });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // If no dialog was made yet, continues upward from the Dialog to an enclosing Frame
            // and uses that as the owner instead.
            if (dialog == null) {
                for (; parent != null; parent = parent.getParent()) {
                    if (parent instanceof Frame) {
                        break;
                    }
                }
            }
        }
        // Reached with parent a Frame, either directly or after the Dialog fallback; if neither
        // kind of owner produced a dialog, dialog is still null at the calls that follow.
        if (parent instanceof Frame) {
            dialog = new JDialog((Frame) parent);
        }
        background = this.sketchPanel.getBackground();
        foreground = this.sketchPanel.getForeground();
        dialog.setBackground(background);
        dialog.setForeground(foreground);
        dialog.setTitle("More Object Types");
        dialog.setModal(false);
        dialog.setResizable(false);
        // Window events go to the sketch panel, which also handles Close through windowClosing.
        dialog.addWindowListener(sketchPanel);

        JMenuBar menubar = new JMenuBar();
        menubar.setBackground(background);
        menubar.setForeground(foreground);
        dialog.setJMenuBar(menubar);

        JMenu menu = new JMenu("Font");
        menu.setMnemonic('f');
        menu.setBackground(background);
        menu.setForeground(foreground);
        menubar.add(menu);

        ButtonGroup group = new ButtonGroup();

        // Index 0 (8pt) is left out of the menu because actionPerformed reads fontsizes[i - 1] for
        // the smaller fonts; the item name carries the index, e.g. "font.2" for 12pt.
        for (int i = 1; i < fontsizes.length; i++) {
            boolean selected = fontsizes[i] == 12;
            String label = String.valueOf(fontsizes[i]) + "pt";
            if (selected) {
                label = label + " (default)";
            }
            JRadioButtonMenuItem btn = new JRadioButtonMenuItem(label);
            btn.setName("font." + String.valueOf(i));
            group.add(btn);
            menu.add(btn);
            btn.setBackground(background);
            btn.setForeground(foreground);
            btn.addActionListener(this);
            if (selected) {
                btn.setSelected(true);
            }
        }
        Container container = dialog.getContentPane();
        container.setBackground(background);
        container.setForeground(foreground);
        // The starting sizes match the default 12pt menu item and the 10pt size at the index below
        // it.
        int fontSize = 12;
        int smallFontSize = 10;
        Font font = new Font("SansSerif", Font.PLAIN, fontSize);
        container.setFont(font);
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gjc = new GridBagConstraints();
        container.setLayout(gridbag);

        // periodic table layout: a digit starts a grid row, each letter places the next element in a column
        final String structure =
        "0" + "ar" +
        "1" + "abmnopqr" +
        "2" + "abmnopqr" +
        "3" + "abcdefghijklmnopqr" +
        "4" + "abcdefghijklmnopqr" +
        "5" + "abc7defghijklmnopq" + "5defghijklmnopqr" +
        "6" + "abc8defghijklmnopq" + "6defghi" + "00000";
        // Cursor into structure; it advances one character for each placed element and one more
        // for each row digit.
        int rowIndex = 0;

        gjc.fill = GridBagConstraints.BOTH;
        MolEditor medit = sketchPanel.getEditor();
        // Atomic numbers 1 to 109 each take one letter, and gridx = letter - 'a' + 2, so 'a' is
        // column 2 and 'r' is column 19. Trace: an 1 reads '0' (row 0) and then 'a' (column 2); an
        // 2 reads 'r' (column 19); an 3 reads '1' and then 'a', starting row 1. The '7' and '8'
        // digits move the inner series to rows 7 and 8, and the '5' or '6' after it returns to the
        // main row.
        for (int an = 1; an < 110; an++) {
            char c = structure.charAt(rowIndex);
            if (c >= '0' && c <= '9') {
                gjc.gridy = c - '0';
                ++rowIndex;
                c = structure.charAt(rowIndex);
            }
            // A digit directly after a row digit places no button for this atomic number and
            // leaves rowIndex on that digit.
            if (c >= '0' && c <= '9') {
                continue;
            }
            gjc.gridx = c - 'a' + 2;
            MolAtom atom = new MolAtom(an);
            // Electronegativity is held in tenths and printed with one decimal, e.g. 25 becomes
            // "2.5"; zero means no value is shown.
            int uneg = MolAtom.electronegOf(an);
            StringBuffer prop = new StringBuffer();
            if (an <= 109) {
                prop.append(String.valueOf(an));
                // Pads the number to a fixed width so the names line up: one digit gets three
                // spaces, two digits get two and three digits get one.
                prop.append(an < 10 ? "   " : an < 100 ? "  " : " ");
            }
            // The newline splits the description: mouseEntered and mouseReleased put the part
            // before it in status1 and the rest in status2.
            prop.append(MolAtom.nameOf(an)).append('\n');
            if (uneg != 0) {
                prop.append("electroneg: ");
                prop.append(String.valueOf(uneg / 10));
                prop.append('.');
                prop.append(String.valueOf(uneg % 10));
            }
            int numOfOxstates = MolAtom.numoxstatesOf(an);
            if (numOfOxstates != 0) {
                if (uneg != 0) prop.append(", ");
                prop.append(numOfOxstates == 1 ? "ox.state: " : "ox.states: ");
                // Oxidation states are joined with commas, and the count picks "ox.state" or
                // "ox.states".
                for (int i = 0; i < numOfOxstates; i++) {
                    int n = MolAtom.oxstateOf(an, i);
                    if (i > 0) prop.append(',');
                    prop.append(String.valueOf(n));
                }
            }
            String descr = prop.toString();
            SketchMode smode = new AtomSM(medit, atom);
            SketchButton mbtn = new SketchButton(MolAtom.symbolOf(an), 2, smode);
            mbtn.setDescriptions(descr, descr);
            // Disallowed elements are still added to the container and to atombtns, but disabled
            // and without a mouse listener.
            boolean allowed = medit.isAllowed(smode.getMol());
            if (allowed) {
                mbtn.addMouseListener(this);
            }
            mbtn.setEnabled(allowed);
            gridbag.setConstraints(mbtn, gjc);
            container.add(mbtn);
            atombtns.addElement(mbtn);
            ++rowIndex;
        }
        // The list buttons start at row 7 in columns 2 to 4, left of the inner series, which
        // begins at column 5.
        gjc.gridy = 7;
        gjc.gridx = 2;
        gjc.gridwidth = 3;
        for (int i = 0; i < 2; i++) {
            boolean inclusive = i == 0;
            int atno = inclusive ? 110 : 238;
            MolAtom atom = new MolAtom(atno);
            SketchMode smode = new AtomSM(medit, atom);
            SketchButton mbtn;
            String descr;
            if (inclusive) {
                descr = "Inclusive list\n";
                mbtn = new SketchButton("Atom list", 1, smode);
                listbtn = mbtn;
            } else {
                descr = "Exclusive list\n";
                mbtn = new SketchButton("NOT list", 1, smode);
                xlistbtn = mbtn;
            }
            vspcbtns.addElement(mbtn);
            // NOT list moves down to row 8 only if Atom list was placed; if the editor rejects the
            // Atom list atom, NOT list takes row 7.
            if (addButton(container, gridbag, gjc, mbtn, descr)) {
                ++gjc.gridy;
            }
        }
        // gridy starts at -1 so that the first property button, whose column is not greater than
        // gridx, moves to row 0.
        gjc.gridx = 1;
        gjc.gridy = -1;
        gjc.gridwidth = 1;
        // Each entry is four colon-separated tokens: label, column digit, status description and
        // value. A description made of one double quote repeats the previous description. A value
        // of "+" or "-" becomes 0x101 or 0xff, the two values that each property's pair of buttons
        // passes to the setter.
        StringTokenizer toks = new StringTokenizer("Any:0:Any atom:112:Q:1:heteroatom:113:.H+:0:total number of attached Hydrogens:+:" +
                                                   ".H-:1:\":-:.v+:0:valence - sum of bond orders:+:.v-:1:\":-:.X+:0:number of connections:+:" +
                                                   ".X-:1:\":-:.R+:0:Ring count:+:.R-:1:\":-:.r+:0:smallest ring size:+:.r-:1:\":-:.rb+:0:" +
                                                   "Ring bond count:+:.rb-:1:\":-:.s+:0:Substitution count:+:.s-:1:\":-:.h+:0:" +
                                                   "number of implicit hydrogens:+:.h-:1:\":-:.D+:0:number of explicit connections:+:" +
                                                   ".D-:1:\":-:.u:0:Unsaturated atom:1:.a/A:1:aromatic/Aliphatic:1", ":");
        String plabel = null;
        int pidx = 0;
        while (toks.hasMoreTokens()) {
            String label = toks.nextToken();
            // Column f is a single digit, and a column not to the right of the current one starts
            // a new row. Each 0/1 pair therefore shares a row: Any and Q in row 0, .H+ and .H- in
            // row 1, down to .u and .a/A in row 10.
            int f = toks.nextToken().charAt(0) - '0';
            String label2 = toks.nextToken();
            String value = toks.nextToken();
            int val;
            if (value.equals("+")) {
                val = 0x101;
            } else if (value.equals("-")) {
                val = 0xff;
            } else {
                val = Integer.parseInt(value);
            }
            if (label2.equals("\"")) {
                label2 = plabel;
            }
            MolAtom atom = new MolAtom(0);
            // pidx counts entries in order, so each consecutive pair maps to one property. Entries
            // 0-1 set the atomic number from the value and 2-3 the H count, and so on; entry 20 is
            // .u, and entry 21 (.a/A) sets query aromaticity instead. Reordering the string would
            // change which setter each button uses.
            if (pidx < 2) {
                atom.setAtno(val);
            } else if (pidx < 4) {
                atom.setQProp("H", val);
            } else if (pidx < 6) {
                atom.setValenceProp(val);
            } else if (pidx < 8) {
                atom.setQProp("X", val);
            } else if (pidx < 10) {
                atom.setQProp("R", val);
            } else if (pidx < 12) {
                atom.setQProp("r", val);
            } else if (pidx < 14) {
                atom.setQProp("rb", val);
            } else if (pidx < 16) {
                atom.setQProp("s", val);
            } else if (pidx < 18) {
                atom.setQProp("h", val);
            } else if (pidx < 20) {
                atom.setQProp("D", val);
            } else if (pidx < 21) {
                atom.setQProp("u", val);
            } else {
                atom.setQueryAromaticity(1);
            }
            SketchMode smode = new AtomSM(medit, atom);
            SketchButton mbtn = new SketchButton(label, 2, smode);
            // Recorded in atombtns and querybtns even when addButton does not place it, so font
            // changes and setMol matching still include it.
            atombtns.addElement(mbtn);
            querybtns.addElement(mbtn);
            if (f <= gjc.gridx) ++gjc.gridy;
            gjc.gridx = f;
            addButton(container, gridbag, gjc, mbtn, "Atom property:\n" + label2);
            plabel = label2;
            ++pidx;
        }
        // The lone pair button sits below the property columns, in row 11, column 0.
        gjc.gridx = 0;
        gjc.gridy = 11;
        gjc.gridwidth = 1;
        gjc.gridheight = 1;
        MolAtom atom = new MolAtom(111);
        SketchButton mbtn = new SketchButton("LP", 2, new AtomSM(medit, atom));
        atombtns.addElement(mbtn);
        querybtns.addElement(mbtn);
        addButton(container, gridbag, gjc, mbtn, "Special Node:\n" + "Lone Pair");
        MolPainterCommon mpcommon = new MolPainterCommon();
        mpcommon.setBondSpacing(0.1);
        // Painter set up at scale 20 for 12pt; actionPerformed rescales it when the font size
        // changes.
        mpainter = new MolPainter(mpcommon, 0, 0, 0.1, 0.1);
        mpainter.setAtomSize(1);
        mpainter.setScale(20);
        gjc.gridy = 9;
        MolAtom rmatom = new MolAtom(115);
        rmatom.setRgroup(1);
        // The R-group rows are built only when a single R1 atom is allowed. They use atom number
        // 115, the same number setFonts checks to give these buttons the R-group font.
        if (sketchPanel.getEditor().isAllowed(new Molecule(null, rmatom))) {
            int i = 0;
            // Sixteen buttons per row: gridx = (i & 0xf) + 2 gives columns 2 to 17, and i = 16
            // moves to the next row, so R1-R16 fill row 9 and R17-R32 fill row 10.
            while (i < 32) {
                gjc.gridx = (i & 0xf) + 2;
                if (i == 16) ++gjc.gridy;
                String label = "R" + String.valueOf(i + 1);
                MolAtom rgatom = new MolAtom(115);
                rgatom.setRgroup(i + 1);
                SketchButton rbtn = new SketchButton(label, 2, new AtomSM(medit, rgatom));
                String descr = "R-group " + String.valueOf(i + 1) + '\n';
                rbtn.setDescriptions(descr, descr);
                rbtn.addMouseListener(this);
                container.add(rbtn);
                atombtns.addElement(rbtn);
                querybtns.addElement(rbtn);
                gridbag.setConstraints(rbtn, gjc);
                ++i;
            }
            // Steps past the second R-group row; skipped when no R-group buttons were made.
            ++gjc.gridy;
        }
        // Each slot tests whether the editor allows one kind of text-entry atom (R-group, alias,
        // pseudoatom, SMARTS query, extra label) and holds the column span its button will use.
        boolean[] queryallowed = new boolean[5];
        int[] queryspans = new int[5];
        MolAtom qatom0 = new MolAtom(115);
        qatom0.setRgroup(1);
        queryallowed[0] = medit.isAllowed(new Molecule(null, qatom0));
        queryspans[0] = 1;
        MolAtom atom1 = new MolAtom(0);
        atom1.setAliasstr("X");
        queryallowed[1] = medit.isAllowed(new Molecule(null, atom1));
        queryspans[1] = 2;
        MolAtom atom2 = new MolAtom(117);
        atom2.setAliasstr("X");
        queryallowed[2] = medit.isAllowed(new Molecule(null, atom2));
        queryspans[2] = 2;
        MolAtom atom3 = new MolAtom(6);
        atom3.setQuerystr("[]");
        queryallowed[3] = medit.isAllowed(new Molecule(null, atom3));
        queryspans[3] = 2;
        MolAtom atom4 = new MolAtom(0);
        atom4.setExtraLabel("X");
        queryallowed[4] = medit.isAllowed(new Molecule(null, atom4));
        queryspans[4] = 2;
        gjc.gridheight = 1;
        ++gjc.gridy;
        // The text field and its buttons are built only if at least one kind is allowed.
        if (queryallowed[0] || queryallowed[1] || queryallowed[2] || queryallowed[3] || queryallowed[4]) {
            gjc.gridx = 1;
            // The field width is 19 minus the spans of the allowed buttons, minus one. With all
            // five allowed, 19 - 9 - 1 = 9, so the field covers columns 1 to 9 and the buttons
            // start at column 10: R# at 10, Alias 11-12, Pseudo 13-14, SMARTS 15-16, Value 17-18.
            gjc.gridwidth = 19;
            for (int i = 0; i < queryallowed.length; i++) {
                if (queryallowed[i]) {
                    gjc.gridwidth -= queryspans[i];
                }
            }
            gjc.gridwidth--;
            container.add(querytxt = new JTextField());
            querytxt.addFocusListener(this);
            querytxt.addActionListener(this);
            gridbag.setConstraints(querytxt, gjc);
            gjc.fill = GridBagConstraints.BOTH;
            gjc.anchor = GridBagConstraints.CENTER;
            gjc.gridx = gjc.gridwidth + 1;
            String[] buttonLabels = { "R#", "R-group number\n",
                                      "Alias", "Atom alias\n",
                                      "Pseudo", "Pseudoatom\n",
                                      "SMARTS", "Atom property:\n" + "SMARTS query string",
                                      "Value", "Atom value\n" };
            for (int i = 0; i < queryallowed.length; i++) {
                if (queryallowed[i]) {
                    // The template atom matches the test atom for slot i but with empty text; the
                    // Value button keeps atomic number 0 and gets its label later, in setatstr.
                    MolAtom qatom = new MolAtom(0);
                    if (i == 0) {
                        qatom.setAtno(115);
                    } else if (i < 3) {
                        if (i == 2) {
                            qatom.setAtno(117);
                        }
                        qatom.setAliasstr("");
                    } else if (i == 3) {
                        qatom.setAtno(6);
                        qatom.setQuerystr("");
                    }
                    SketchButton qbtn = new SketchButton(buttonLabels[2*i], 1, new AtomSM(medit, qatom));
                    String descr = buttonLabels[2*i+1];
                    gjc.gridwidth = queryspans[i];
                    // R# and SMARTS go into querybtns so that list mode in mouseReleased ignores
                    // them; alias, pseudo and value buttons are excluded there by identity
                    // instead.
                    if (i == 0) {
                        rgroupbtn = qbtn;
                        querybtns.addElement(qbtn);
                    } else if (i == 1) {
                        aliasbtn = qbtn;
                    } else if (i == 2) {
                        pseudobtn = qbtn;
                    } else if (i == 3) {
                        smartsbtn = qbtn;
                        querybtns.addElement(qbtn);
                    } else if (i == 4){
                        valueButton = qbtn;
                    }
                    // setFonts gives every text-entry button the small font.
                    vspcbtns.addElement(qbtn);
                    qbtn.setDescriptions(descr, descr);
                    qbtn.addMouseListener(this);
                    container.add(qbtn);
                    gridbag.setConstraints(qbtn, gjc);
                    gjc.gridx += gjc.gridwidth;
                }
            }
        }
        // status1 spans columns 1-7 and status2 columns 8-19, in the row after the text field.
        gjc.gridx = 1;
        ++gjc.gridy;
        gjc.gridwidth = 7;
        gjc.fill = GridBagConstraints.BOTH;
        container.add(status1 = new JLabel("None", JLabel.LEFT));
        gridbag.setConstraints(status1, gjc);

        //status2:
        gjc.gridx = 8;
        gjc.gridwidth = 12;
        container.add(status2 = new JLabel("", JLabel.LEFT));
        gridbag.setConstraints(status2, gjc);

        // close button
        gjc.gridy += 2;
        // Close spans all 20 columns, two rows below the status labels.
        gjc.gridx = 0;
        gjc.gridwidth = 20;
        JButton close;
        container.add(close = new JButton("Close"));
        close.setName("close");
        close.setBackground(background);
        close.setForeground(foreground);
        close.addActionListener(this);
        close.setMnemonic('c');
        gridbag.setConstraints(close, gjc);
        // Applies the starting 12pt fonts, then packs and positions the dialog; this comes last
        // because pack sizes every widget added above.
        setFonts(font, new Font("SansSerif", Font.BOLD, fontSize),
                       new Font("SansSerif", Font.BOLD, smallFontSize),
                       new Font("SansSerif", Font.BOLD | Font.ITALIC, smallFontSize));
        MolPanel.allowKeyListener(dialog, this);
    }

    /**
     * Sets the description and adds the button to the grid only if the editor allows its atom,
     * then returns that verdict so callers can decide whether to advance the row. A rejected
     * button is neither added to the container nor given a mouse listener.
     */
    private boolean addButton(Container container, GridBagLayout gridbag,
                              GridBagConstraints gjc, SketchButton btn, String buttonDescription) {
        btn.setDescriptions(buttonDescription, buttonDescription);
        boolean allowed = sketchPanel.getEditor().isAllowed(btn.getSketchMode().getMol());
        if (allowed) {
            container.add(btn);
            gridbag.setConstraints(btn, gjc);
            btn.addMouseListener(this);
        }
        return allowed;
    }

    public void focusGained(FocusEvent e) {
    }

    /**
     * FocusListener interface:
     */
    public final void focusLost(FocusEvent event) {
        // Leaving the text field applies its text without selecting or releasing any buttons,
        // since simulatePress is false.
        if (event.getSource() == querytxt) {
            setatstr(null, false);
        }
    }

    /**
     * release all buttons except of given
     */
    public final void releaseAll(MolButton btn) {
        // Starts from this dialog's content pane, so the sketch panel's own buttons are not
        // affected.
        releaseAll(dialog.getContentPane(), btn);
    }

    /**
     * release all buttons except of given
     */
    private final static void releaseAll(Container container, MolButton btn) {
        // Walks the children in reverse and recurses into JPanels to reach nested buttons; the
        // excepted button keeps its state, and components that are not MolButtons are left alone.
        for (int i = container.getComponentCount() - 1; i >= 0; --i) {
            Component c = container.getComponent(i);
            if (c == btn || !(c instanceof MolButton)) {
                if (c instanceof JPanel) {
                    releaseAll((JPanel) c, btn);
                }
            } else {
                ((MolButton) c).setSelected(false);
            }
        }
    }

    /**
     * Set fonts for all components
     */
    private final void setFonts(Font basef, Font atomf, Font rgroupf, Font smallf) {
        // Sets each font and invalidates each widget so that the pack below recomputes the sizes.
        dialog.getContentPane().setFont(basef);
        status1.setFont(basef);
        status1.invalidate();
        status2.setFont(basef);
        status2.invalidate();
        for (Enumeration e = vspcbtns.elements(); e.hasMoreElements();) {
            Component c = (Component) e.nextElement();
            c.setFont(smallf);
            c.invalidate();
        }
        // Atom buttons get the atom font, except those with atom number 115 (the R-group buttons),
        // which get the smaller bold font.
        for (Enumeration e = atombtns.elements(); e.hasMoreElements();) {
            MolButton c = (MolButton) e.nextElement();
            c.setFont(c.getMol().getAtom(0).getAtno() == 115 ? rgroupf : atomf);
            c.invalidate();
        }
        dialog.getJMenuBar().setFont(basef);
        // pack must follow the font changes so the dialog resizes to the new button sizes.
        dialog.pack();
        // setLocationRelativeTo is looked up by reflection, and any failure is ignored, leaving
        // the dialog where pack placed it.
        try {
            (jDialogClass == null ? (jDialogClass = (loadClass("javax.swing.JDialog"))) : jDialogClass).getMethod("setLocationRelativeTo",
            new Class[] { (componentClass == null ? (componentClass = (loadClass("java.awt.Component"))) : componentClass) }).invoke(dialog, new Object[] { sketchPanel }
            );
        } catch (Exception ex) {
        }
    }

    /**
     * MouseListener interface:
     */
    public void mouseExited(MouseEvent e) {}

    /**
     * MouseListener interface:
     */
    public void mouseClicked(MouseEvent e) {}

    /**
     * MouseListener interface:
     */
    public void mousePressed(MouseEvent e) {}

    /**
     * MouseListener interface:
     */
    public final void mouseReleased(MouseEvent e) {
        // Handles a button release in three cases: a selected text-entry button applies the text
        // field; an element click while a list button is selected edits that list; any other click
        // selects the button alone. The result goes to currentmol and, through getMol, to a new
        // sketch mode.
        Object object = e.getSource();
        if (!(object instanceof MolButton)) {
            return;
        }
        MolButton mbtn = (MolButton) object;
        Molecule mol = mbtn.getMol();
        // List mode is on while either list button is selected.
        boolean explicitlist = listbtn.isSelected() || xlistbtn.isSelected();
        // Returns early, so the status labels are not updated for these buttons.
        if ((mbtn == rgroupbtn || mbtn == smartsbtn ||
                mbtn == aliasbtn || mbtn == pseudobtn || mbtn == valueButton) && mbtn.isSelected()) {
            // these widgets set properties of the atom
            // in text entry; so set the new atom property
            setatstr(mbtn, true);
            return;
        } else if (explicitlist &&
                   !(mbtn == listbtn) && !(mbtn == xlistbtn) &&
                   !(mbtn == rgroupbtn) && !(mbtn == aliasbtn) &&
                   !(mbtn == pseudobtn) && !(mbtn == valueButton) &&
                   !(querybtns.contains(mbtn))) {
            // Behavior 1 while selected and 2 otherwise, the same values used when a list button
            // shows its members.
            mbtn.setBehavior(mbtn.isSelected() ? 1 : 2);
            boolean include = listbtn.isSelected();
            Molecule atomSet = include ? listbtn.getMol() : xlistbtn.getMol();
            // The Atom list is used when listbtn is selected, otherwise the NOT list.
            Vector setatnos = include ? atomlist : notlist;
            int atNo = mol.getAtom(0).getAtno();
            Integer anKey = new Integer(atNo);
            if (mbtn.isSelected()) {
                // add atom to set in ascending order
                int testAtNo = -1;
                int i;
                // Inserts in ascending order. Trace with [6, 8]: adding 7 stops at 8 and inserts
                // at index 1, giving [6, 7, 8]; adding 9 ends the loop with testAtNo 8 and
                // appends; adding 6 breaks on the match and adds nothing. On an empty set testAtNo
                // stays -1, so the atom is appended.
                for (i = 0; i < setatnos.size(); i++) {
                    testAtNo = ((Integer) setatnos.elementAt(i)).intValue();
                    if (atNo == testAtNo) {
                        break;  /* atno already in set */
                    } else if (atNo < testAtNo) {
                        setatnos.insertElementAt(anKey, i);
                        break;
                    }
                }
                if (atNo > testAtNo) {
                    setatnos.addElement(anKey);
                }
            } else {
                // Deselecting removes the atomic number; removing one that is not in the set
                // changes nothing.
                setatnos.removeElement(anKey);
            }
            int[] atset = new int[setatnos.size()];
            for (int i = 0; i < atset.length; ++i) {
                atset[i] = ((Integer) setatnos.elementAt(i)).intValue();
            }
            // The list atom carries the whole set, and the list molecule, not the clicked element,
            // becomes the current choice.
            atomSet.getAtom(0).setList(atset);
            mol = atomSet;
        } else {
            releaseAll(mbtn);  // release other buttons in radio group
            // Clicking a list button shows its stored members. If the list button is now selected
            // they are reselected with behavior 1; otherwise they only get behavior 2, after
            // releaseAll has already cleared them.
            if (mbtn == listbtn || mbtn == xlistbtn) {
                int[] atset = mol.getAtom(0).getList();
                if (atset != null) {
                    for (int i = 0; i < atset.length; ++i) {
                        for (int j = 0; j < atombtns.size(); ++j) {
                            MolButton tb = (MolButton) atombtns.elementAt(j);
                            Molecule tbmol = tb.getMol();
                            if (tbmol != null && tbmol.isAtom()) {
                                if (tbmol.getAtom(0).getAtno() == atset[i]) {
                                    if (mbtn.isSelected()) {
                                        tb.setSelected(true);
                                        tb.setBehavior(1);
                                    } else {
                                        tb.setBehavior(2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /* change mols */
        currentmol = mol;             // mbtn pressed
        // getMol may turn a list into null or a single atom; null leaves the sketch mode
        // unchanged.
        if ((mol = getMol()) != null) { // do any transformation necessary
            SketchMode smode = sketchPanel.getEditor().createSM(mol, false, sketchPanel);
            sketchPanel.setSketchMode(smode, false, false, true,true);
        }

        // Every description set in init contains a newline, which splits it between the two status
        // labels.
        String mdescr = mbtn.getDescription();
        int i = mdescr.indexOf('\n');
        status1.setText(mdescr.substring(0, i));
        status2.setText(mdescr.substring(i+1));
    }

    /**
     * Applies the text field to the selected text-entry button, or to one guessed from the text,
     * and installs the resulting molecule as the sketch mode when that button is selected. With
     * simulatePress true it also releases the other buttons here and in the sketch panel, and it
     * selects a guessed button.
     */
    private void setatstr(MolButton mbtn, boolean simulatePress) {
        String atstr = querytxt.getText().trim();
        // The pseudoatom placeholder NONAME is read back as empty text; it is restored further
        // down when the text is written back.
        if (pseudobtn != null && pseudobtn.isSelected() && atstr.equals("NONAME")) {
            atstr = "";
        }
        if (simulatePress) {
            releaseAll(mbtn);
            sketchPanel.releaseAll(null);
        }
        // Checks the selected buttons in a fixed priority: SMARTS, R#, Alias, Pseudo, Value.
        if (mbtn == null) {
            if (smartsbtn != null && smartsbtn.isSelected()) {
                mbtn = smartsbtn;
            } else
            if (rgroupbtn != null && rgroupbtn.isSelected()) {
                mbtn = rgroupbtn;
            } else
            if (aliasbtn != null && aliasbtn.isSelected()) {
                mbtn = aliasbtn;
            } else
            if (pseudobtn != null && pseudobtn.isSelected()) {
                mbtn = pseudobtn;
            } else
            if (valueButton != null && valueButton.isSelected()) {
                mbtn = valueButton;
            }
        }
        if (mbtn == null) {  /* no query button selected: guess from the text */
            // Guesses from the text: "[N+]" goes to SMARTS, "R12" to R# (number 0 to 32767), and
            // anything else, such as "OMe", to Alias. If the chosen button does not exist, SMARTS
            // is used, then Alias.
            mbtn = atstr.startsWith("[")? smartsbtn : aliasbtn;
            if (atstr.startsWith("R")) {
                try {
                    int n = Integer.parseInt(atstr.substring(1));
                    if (n >= 0 && n <= 32767)
                        mbtn = rgroupbtn;
                } catch (NumberFormatException exc) {
                }
            }
            if (mbtn == null) {
                mbtn = smartsbtn == null ? aliasbtn : smartsbtn;
            }
            if (simulatePress) {
                mbtn.setSelected(true);
            }
        }
        // For alias, pseudo and value the button's own atom is edited in place, so the button
        // keeps the last text.
        Molecule molecule = mbtn.getMol();
        MolAtom tmpAtom = molecule.getAtom(0);
        if (mbtn == smartsbtn) {
            Molecule mol = null;
            try {
                // Parses through the SmilesImport module; if the plain text fails, it is retried
                // in brackets, e.g. "N" as "[N]". Any exception leaves mol null, so the button's
                // own atom is kept.
                CallbackIface reader = (CallbackIface) MarvinModule.load("SmilesImport", sketchPanel);
                mol = (Molecule) reader.callback("readSmiles", atstr);
                if (mol == null && !atstr.startsWith("[")) {
                    mol = (Molecule) reader.callback("readSmiles", "[" + atstr + "]");
                }
            } catch (Exception exc) {
            }
            if (mol != null) {
                // Only results with more than one node are cleaned in the editor's dimension and
                // moved so their center is at the origin; a single atom is used as parsed.
                if (mol.getNodeCount() > 1) {
                    int dim = sketchPanel.getEditor().getMolDim();
                    try {
                        mol.clean(dim, null);
                        mol.valenceCheck();
// center the query
                        DPoint3 center = mol.calcCenter();
                        CTransform3D trans = new CTransform3D();
                        trans.setTranslation(-center.x, -center.y, -center.z);
                        mol.transform(trans);
                    }  catch(SecurityException exc) {
                        // Security failures and other failures go to separate sketch panel
                        // reporters; the parsed molecule is used either way.
                        sketchPanel.firewallError(exc, null);
                    } catch(Throwable exc) {
                        sketchPanel.error("Error in module Clean"+dim+"D", exc);
                    }
                }
                molecule = mol;
            }
        } else if (mbtn == rgroupbtn) {
            // The prefix test ignores case, but the digits come from the original text: "r05"
            // gives "05", which parses as 5, and the field is rewritten as "R5".
            String rgstr = atstr.toUpperCase();
            if (rgstr.startsWith("R"))
                rgstr = atstr.substring(1);
            try {
                int rgno = Integer.parseInt(rgstr);
                // Accepts 0 to 32767; any other number, or non-numeric text, deselects R#, so the
                // sketch mode below is not changed.
                if (rgno >= 0 && rgno <= 32767) {
                    MolAtom rgatom = new MolAtom(115);
                    rgatom.setRgroup(rgno);
                    molecule = new Molecule(null, rgatom);
                    atstr = "R" + String.valueOf(rgno);  // remove extra zeroes
                } else
                    mbtn.setSelected(false);
            } catch (NumberFormatException e) {
                mbtn.setSelected(false);
            }
        } else if (mbtn == valueButton) {
            // Value atoms are generic atoms whose text is kept as an extra label.
            tmpAtom.setAtno(0);
            tmpAtom.setExtraLabel(atstr);
        } else {
            if (mbtn == pseudobtn && atstr.equals("")) {
                // An empty pseudoatom name is stored and shown as NONAME.
                atstr = "NONAME";
            }
            tmpAtom.setAliasstr(atstr);
        }
        // The field always shows the normalised text, even when the entry was rejected.
        querytxt.setText(atstr);
        // currentmol and the sketch mode change only while the button is selected, so an update on
        // focus loss with nothing selected edits the atom without switching modes.
        if ((mbtn.isSelected())) {
            currentmol = molecule;
            final SketchMode smode = sketchPanel.getEditor().createSM(molecule, false, sketchPanel);
            sketchPanel.setSketchMode(smode, false, false, true, true);
        }
    }

    /**
     * ActionListener interface:
     */
    public void actionPerformed(ActionEvent event) {
        // Handles the show timer, Enter in the text field, Close and the font menu, telling them
        // apart by source type and component name.
        Object source = event.getSource();
        if (source instanceof Timer) {
            // A hide that arrived within the 20 ms delay dropped show to zero, so the dialog stays
            // hidden.
            if (show > 0) {
                sketchPanel.showWindow(dialog);
                MolPanel.changeFocus(dialog);
            }
            return;
        }
        if (!(source instanceof Component)) {
            return;
        }
        String name = ((Component) source).getName();
        if (source == querytxt) {
            setatstr(null, true);
        } else  if (name != null) {
            if (name.equals("close")) {
                // Close goes through the sketch panel's windowClosing with a synthetic event; the
                // panel is also the dialog's window listener.
                sketchPanel.windowClosing(new WindowEvent(dialog, 0));
            } else if (name.startsWith("font.")) {
                try {
                    // The name "font.i" gives the index. For example font.4 is 18pt, which gives a
                    // painter scale of 18 * 20 / 12 = 30 and 14pt for the R-group and small fonts.
                    int i = Integer.parseInt(name.substring(5));
                    int fsize = fontsizes[i];
                    mpainter.setScale(fsize * (20.0 / 12.0));
                    setFonts(new Font("SansSerif", Font.PLAIN, fsize),
                             new Font("SansSerif", Font.BOLD, fsize),
                             new Font("SansSerif", Font.BOLD, fontsizes[i - 1]),
                             new Font("SansSerif", Font.BOLD | Font.ITALIC, fontsizes[i - 1]));
                } catch (NumberFormatException ex) {}
            }
        }
    }

    /**
     * MouseListener interface:
     */
    public final void mouseEntered(MouseEvent e) {
        // Shows the hovered button's description split at the first newline; buttons without a
        // description leave the labels unchanged.
        Object object = e.getSource();
        if (object instanceof MolButton) {
            String desc = ((MolButton) object).getDescription();
            if (desc != null) {
                int i = desc.indexOf('\n');
                status1.setText(desc.substring(0, i));
                status2.setText(desc.substring(i+1));
            }
        }
    }

    /**
     * Extract a molecule spec out of the frame: an empty atom list gives null,
     * a one-element inclusive list gives that single atom, otherwise the selected mol
     */
    public final Molecule getMol() {
        // Only the list atom numbers 110 and 238 are converted; other atoms and molecules pass
        // through unchanged. Example: an inclusive list [7] becomes a plain atom 7, while a NOT
        // list [7] stays a list.
        Molecule mol = currentmol;
        if (mol != null && mol.isAtom()) {
            MolAtom atom = mol.getAtom(0);
            int atno = atom.getAtno();
            if (atno == 110 || atno == 238) { // atom list
                int[] atset = atom.getList();
                if (atset == null || atset.length == 0) {
                    mol = null;
                } else if (atset.length == 1 && atom.getAtno() == 110) {
                    mol = new Molecule(null, new MolAtom(atset[0]));
                }
            }
        }
        return mol;
    }


    /**
     * KeyListener interface:
     */
    public void keyPressed(KeyEvent e) {}


    /**
     * KeyListener interface:
     */
    public void keyReleased(KeyEvent e) {
        // Escape toggles the panel's more-visible state while holding the panel's lock.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            synchronized(sketchPanel.getMolPanelLock()) {
                sketchPanel.setMoreVisible(!sketchPanel.isMoreVisible());
            }
        }
    }


    /**
     * KeyListener interface:
     */
    public void keyTyped(KeyEvent e) {}

    /**
     * Resolves a class by name and turns a missing class into NoClassDefFoundError; being an
     * Error, it is not caught by the catch (Exception) blocks in init and setFonts.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
