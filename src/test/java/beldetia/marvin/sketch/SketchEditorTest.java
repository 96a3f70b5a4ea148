/*
 * Exercises the structure editor through the event paths a user triggers: synthetic mouse events
 * on the canvas and toolbar buttons, action commands sent to the sketch panel, menu item clicks
 * and calls to key listeners. Each test opens a fresh frame holding an MSketchPane with its menu
 * bar, keeps the panel and its editor in fields, and waits for the toolbar templates before the
 * test body runs; the frame is disposed afterwards. Swing work goes through edt, which rethrows on
 * the test thread whatever failed on the event thread. waitFor polls conditions whose results
 * arrive later, such as dialogs, background loads or files.
 */
package beldetia.marvin.sketch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.Sketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.graphics.MTextBox;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The editor as the program joins it: an MSketchPane in a window with its menu bar (as Sketch
 * sets it up), driven by the events its canvas, toolbar buttons and key listener receive.
 * Runs under a virtual display.
 */
class SketchEditorTest {

    /**
     * Like Runnable but allowed to throw, so assertion errors and checked exceptions can pass out
     * of work done on the event thread.
     */
    interface Job { void run() throws Throwable; }

    JFrame frame;
    MSketchPane pane;
    /**
     * The first SketchPanel found in the pane. command sends menu action strings straight to it.
     */
    SketchPanel panel;
    /**
     * The panel's editor; tests read its molecule, painter and document directly.
     */
    MolEditor ed;

    /**
     * Runs j on the event thread and waits for it. A throwable is carried out through the
     * one-element array and rethrown here, so a failed assertion keeps its own type and message
     * instead of arriving inside an InvocationTargetException.
     */
    static void edt(Job j) throws Throwable {
        Throwable[] t = {null};
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { try { j.run(); } catch (Throwable e) { t[0] = e; } } });
        if (t[0] != null) throw t[0];
    }

    /** Polls on the event thread until ok holds, for about ten seconds at most. */
    static void waitFor(String what, BooleanSupplier ok) throws Throwable {
        // A one-element array, so the anonymous job can set the flag.
        boolean[] done = {false};
        // Up to 100 rounds of sleeping 100 ms and then checking. Because the sleep comes first,
        // even a condition that already holds costs one pause.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(100);
            edt(new Job() { public void run() { done[0] = ok.getAsBoolean(); } });
        }
        // Fails with the given description when the condition never held.
        assertTrue(done[0], what);
    }

    /**
     * Depth-first collection of every descendant of c that is an instance of k, appended to out. c
     * itself is not tested. out is also returned, so callers can pass a new list inline.
     */
    static <T extends Component> List<T> find(Container c, Class<T> k, List<T> out) {
        for (Component x : c.getComponents()) {
            if (k.isInstance(x)) out.add(k.cast(x));
            if (x instanceof Container) find((Container) x, k, out);
        }
        return out;
    }

    @BeforeEach
    void open() throws Throwable {
        // The frame takes the pane's own menu bar; menuItem and menuItems search that bar later.
        edt(new Job() { public void run() {
            pane = new MSketchPane();
            frame = new JFrame("SketchEditorTest");
            frame.setContentPane(pane);
            frame.setJMenuBar(pane.getJMenuBar());
            frame.setSize(900, 650);
            frame.setVisible(true);
            panel = find(pane, SketchPanel.class, new ArrayList<>()).get(0);
            ed = panel.getEditor();
        } });
        // the toolbar's templates are loaded by a thread of their own
        waitFor("toolbar templates", new BooleanSupplier() { public boolean getAsBoolean() {
            // Loading counts as done once some template button holds a six-atom molecule.
            for (TemplateButton b : find(pane, TemplateButton.class, new ArrayList<TemplateButton>()))
                if (b.getMol().getAtomCount() == 6) return true;
            return false;
        } });
    }

    @AfterEach
    void close() throws Throwable {
        // Disposed on the event thread, so each test's window is gone before the next one opens.
        edt(new Job() { public void run() { frame.dispose(); } });
    }

    /**
     * A move carries no button mask; press, drag and release carry the left-button mask, button 1,
     * a click count of 1 and the current time.
     */
    static void mouse(Component c, int id, int x, int y) {
        int mods = id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_MASK;
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** Left button events for the listeners of c: press at the first point, drag through the others, release. */
    static void gesture(Component c, int... xy) {
        // Index of the last x. With one point such as (5, 5), last is 0, and the gesture is a
        // move, a press and a release at the same spot, which is a click.
        int last = xy.length - 2;
        mouse(c, MouseEvent.MOUSE_MOVED, xy[0], xy[1]);
        mouse(c, MouseEvent.MOUSE_PRESSED, xy[0], xy[1]);
        // Each pair after the first becomes a drag event.
        for (int i = 2; i < xy.length; i += 2) mouse(c, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]);
        mouse(c, MouseEvent.MOUSE_RELEASED, xy[last], xy[last + 1]);
    }

    void drawBond() {
        // Bond mode with 1 in the flag bits; drawnBondIsUndoneAndRedone reads the drawn bond's
        // type as 1.
        pane.setSketchMode(MSketchPane.SM_BOND | (1 << MSketchPane.SM_FLAGS_OFF));
        // Press at (200, 200), drag through (230, 200), release at (260, 200): a 60-pixel
        // horizontal drag on empty canvas, which yields two atoms and one bond.
        gesture(panel.getCanvas(), 200, 200, 230, 200, 260, 200);
    }

    /** A menu command, as the menu items send it to the panel. */
    void command(String cmd) {
        // The panel acts on the command string alone, so tests reach commands without opening
        // menus.
        panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, cmd));
    }

    @Test
    void drawnBondIsUndoneAndRedone() throws Throwable {
        edt(new Job() { public void run() {
            drawBond();
            assertEquals(2, ed.getMol().getAtomCount());
            assertEquals(1, ed.getMol().getBondCount());
            assertEquals(1, ed.getMol().getBond(0).getType());
            // A single undo removes both atoms and the bond, so drawing a bond is one undo step.
            command("undo");
            assertEquals(0, ed.getMol().getAtomCount(), "undo of the first bond in a new window");
            command("redo");
            assertEquals(2, ed.getMol().getAtomCount());
            assertEquals(1, ed.getMol().getBondCount());
        } });
    }

    /** Document Settings: OK after an invalid entry and then a valid one shows the error and applies nothing. */
    @Test
    void documentSettingsOkRefusesAnInvalidEntryLeftEarlier() throws Throwable {
        // Opened on the event thread; the dialog is then found by polling from the test thread.
        edt(new Job() { public void run() { command("documentSettings"); } });
        final List<javax.swing.JTextField> fields = new ArrayList<>(); // title, rows, columns, margins
        // Collects the text fields of the showing Document Settings dialog in tree order; the
        // first poll that sees the dialog fills the list and ends the wait.
        waitFor("Document Settings dialog", new BooleanSupplier() { public boolean getAsBoolean() {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && "Document Settings".equals(((JDialog) w).getTitle()))
                    find((JDialog) w, javax.swing.JTextField.class, fields);
            return !fields.isEmpty();
        } });
        // Waits for an OK button in any showing dialog.
        final javax.swing.AbstractButton ok = inDialog(javax.swing.AbstractButton.class, "OK");
        edt(new Job() { public void run() {
            // Rows get "x" and then columns get "3", in fields 1 and 2. After each edit a
            // focus-lost event goes straight to the field's listeners, as moving to another field
            // would send.
            String[] texts = {"x", "3"};
            for (int i = 0; i < 2; i++) {
                javax.swing.JTextField f = fields.get(i + 1);
                f.setText(texts[i]);
                for (java.awt.event.FocusListener l : f.getFocusListeners())
                    l.focusLost(new java.awt.event.FocusEvent(f, java.awt.event.FocusEvent.FOCUS_LOST));
            }
        } });
        // invokeLater leaves the test thread free to poll for the error dialog while the click is
        // handled.
        SwingUtilities.invokeLater(new Runnable() { public void run() { ok.doClick(); } });
        waitFor("error dialog", new BooleanSupplier() { public boolean getAsBoolean() {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && "Error".equals(((JDialog) w).getTitle())) return true;
            return false;
        } });
        // The column count is still 1, so the valid "3" typed after the bad entry was not applied
        // either.
        edt(new Job() { public void run() { assertEquals(1, ed.getDocument().getPageSettings().getColumnCount()); } });
        // Disposes the error and settings dialogs and every other window except the editor frame.
        closeOthers(Arrays.asList((Window) frame));
    }

    @Test
    void ringTemplateFromTheToolbarAddsSixAtoms() throws Throwable {
        edt(new Job() { public void run() {
            TemplateButton ring = null;
            // The first template with six atoms and six bonds is taken as the ring.
            for (TemplateButton b : find(pane, TemplateButton.class, new ArrayList<>()))
                if (ring == null && b.getMol().getAtomCount() == 6 && b.getMol().getBondCount() == 6) ring = b;
            assertNotNull(ring, "no six-membered ring among the toolbar templates");
            // A click selects the template button.
            gesture(ring, 5, 5);
            assertTrue(ring.isSelected());
            // A click on empty canvas places the template, adding its six atoms and six bonds.
            gesture(panel.getCanvas(), 300, 250);
            assertEquals(6, ed.getMol().getAtomCount());
            assertEquals(6, ed.getMol().getBondCount());
        } });
    }

    /** The first component of the class k in a showing dialog, waited for; with text, the button of that text. */
    static <T extends Component> T inDialog(final Class<T> k, final String text) throws Throwable {
        // Matches are gathered in window order, then tree order; the first one is returned.
        final List<T> found = new ArrayList<T>();
        waitFor("a dialog with " + k.getSimpleName() + " " + text, new BooleanSupplier() {
            public boolean getAsBoolean() {
                for (java.awt.Window w : java.awt.Window.getWindows())
                    if (w instanceof javax.swing.JDialog && w.isShowing())
                        for (T c : find((javax.swing.JDialog) w, k, new ArrayList<T>()))
                            if (text == null || text.equals(((javax.swing.AbstractButton) c).getText())) found.add(c);
                return !found.isEmpty();
            }
        });
        return found.get(0);
    }

    /** Disposes the windows that are not among those given. */
    static void closeOthers(final List<java.awt.Window> keep) throws Throwable {
        edt(new Job() {
            public void run() {
                // Disposes every window missing from keep, whether showing or not.
                for (java.awt.Window w : java.awt.Window.getWindows()) if (!keep.contains(w)) w.dispose();
            }
        });
    }

    @Test
    void ringPutByAClickIsUndoneAndTheSelectionMoves() throws Throwable {
        edt(new Job() {
            public void run() {
                // The two-atom bond comes first, so its atoms lead the molecule and the SMILES.
                drawBond();
                for (TemplateButton b : find(pane, TemplateButton.class, new ArrayList<TemplateButton>()))
                    if (b.getMol().getAtomCount() == 6 && b.getMol().isRing() && b.getMol().getBond(0).getType() == 4) gesture(b, 5, 5);
                // Placed well away from the bond, so the molecule is two separate fragments, CC
                // and the ring.
                gesture(panel.getCanvas(), 400, 300);
                assertEquals("CC.c1ccccc1", ed.getMol().toFormat("smiles").trim());
                pane.setSketchMode(MSketchPane.SM_SELECT);
                // Atom 0 belongs to the drawn bond; calcGP maps its model coordinates to canvas
                // pixels, so the drag starts on it.
                MolAtom a = ed.getMol().getAtom(0);
                double x = a.getX();
                Point p = ed.getPainter().calcGP(a.getX(), a.getY(), a.getZ());
                // In select mode, a press on the atom and a drag 40 pixels to the right moves it,
                // and its model x must grow by more than 0.5.
                gesture(panel.getCanvas(), p.x, p.y, p.x + 20, p.y, p.x + 40, p.y);
                assertTrue(a.getX() > x + 0.5, "the selected atom is dragged");
                // The first undo reverts the drag and the second removes the ring, leaving only
                // CC.
                command("undo");
                command("undo");
                assertEquals("CC", ed.getMol().toFormat("smiles").trim());
                // One redo brings back the ring but not the drag.
                command("redo");
                assertEquals("CC.c1ccccc1", ed.getMol().toFormat("smiles").trim());
            }
        });
    }

    @Test
    void saveImageWritesThePictureOfTheMolecule() throws Throwable {
        // Only the name is used. The empty file that createTempFile made is deleted, so the save
        // creates the file anew.
        final java.io.File png = java.io.File.createTempFile("sketch", ".png");
        png.delete();
        // Windows that were open before the test; all others are disposed at the end.
        List<java.awt.Window> keep = java.util.Arrays.asList(java.awt.Window.getWindows());
        try {
            edt(new Job() { public void run() { drawBond(); } });
            // Sent later because the command shows a dialog; its OK button and then a file chooser
            // are waited for in turn.
            SwingUtilities.invokeLater(new Runnable() { public void run() { command("saveimgPNG"); } });
            final javax.swing.JButton ok = inDialog(javax.swing.JButton.class, "OK");
            SwingUtilities.invokeLater(new Runnable() { public void run() { ok.doClick(); } });
            final javax.swing.JFileChooser fc = inDialog(javax.swing.JFileChooser.class, null);
            // Sets the file and approves it, as the chooser's save button would.
            edt(new Job() { public void run() { fc.setSelectedFile(png); fc.approveSelection(); } });
            // The image may be written after approval, so the test waits until the file is not
            // empty.
            waitFor("image written", new BooleanSupplier() { public boolean getAsBoolean() { return png.length() > 0; } });
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(png);
            // left starts at the image width and right at -1, so the first dark pixel sets both.
            int left = img.getWidth(), right = -1;
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) {
                    int c = img.getRGB(x, y);
                    // A pixel counts as dark when its red, green and blue add up to less than 300
                    // of 765. The horizontal spread of dark pixels must be more than 30 pixels.
                    if (((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255) < 300) { left = Math.min(left, x); right = Math.max(right, x); }
                }
            assertTrue(right - left > 30, "width of the drawing: " + (right - left));
        } finally {
            closeOthers(keep);
            png.delete();
        }
    }

    @Test
    void aboutShowsTheAboutPage() throws Throwable {
        List<java.awt.Window> keep = java.util.Arrays.asList(java.awt.Window.getWindows());
        try {
            edt(new Job() { public void run() { command("aboutMarvin"); } });
            waitFor("the about page", new BooleanSupplier() {
                public boolean getAsBoolean() {
                    // Passes once a showing frame titled about-sketch.html contains an editor pane
                    // whose text includes "Structure editor".
                    for (java.awt.Window w : java.awt.Window.getWindows())
                        if (w.isShowing() && w instanceof java.awt.Frame && "about-sketch.html".equals(((java.awt.Frame) w).getTitle()))
                            for (javax.swing.JEditorPane p : find((java.awt.Frame) w, javax.swing.JEditorPane.class, new ArrayList<javax.swing.JEditorPane>()))
                                if (p.getText().contains("Structure editor")) return true;
                    return false;
                }
            });
        } finally {
            closeOthers(keep);
        }
    }

    /** Insert > Group > Ph, put on the canvas by a click. */
    void placePhenyl() throws Throwable {
        // The item is matched by its action command, not its text, and polled for until the menu
        // holds it.
        final List<javax.swing.JMenuItem> ph = new ArrayList<javax.swing.JMenuItem>();
        waitFor("Insert > Group > Ph", new BooleanSupplier() {
            public boolean getAsBoolean() {
                for (javax.swing.JMenuItem i : menuItems(frame.getJMenuBar(), new ArrayList<javax.swing.JMenuItem>()))
                    if ("abbrevgroup.Ph".equals(i.getActionCommand())) ph.add(i);
                return !ph.isEmpty();
            }
        });
        edt(new Job() {
            public void run() {
                // The menu item picks the group, and the canvas click at (300, 250) places it.
                ph.get(0).doClick();
                gesture(panel.getCanvas(), 300, 250);
            }
        });
    }

    @Test
    void phenylGroupFromTheInsertMenuIsPlaced() throws Throwable {
        placePhenyl();
        edt(new Job() {
            public void run() {
                String mol = ed.getMol().toFormat("mol");
                // The mol file must record one superatom S group with a six-atom list and the
                // label Ph.
                assertTrue(mol.contains("M  STY  1   1 SUP") && mol.contains("M  SAL   1  6") && mol.contains("M  SMT   1 Ph"), mol);
            }
        });
    }

    @Test
    void ungroupFromTheEditMenuUngroupsTheSelectedGroup() throws Throwable {
        placePhenyl();
        edt(new Job() {
            public void run() {
                assertTrue(ed.getMol().toFormat("mol").contains("M  STY  1   1 SUP"));
                // Ungroup acts on the selection, so everything is selected first.
                menuItem(frame, "Select All").doClick();
                menuItem(frame, "Ungroup").doClick();
                String mol = ed.getMol().toFormat("mol");
                assertTrue(!mol.contains("M  STY"), mol);
                // Only the phenyl was drawn, so the expanded group leaves six atoms.
                assertEquals(6, ed.getMol().getAtomCount());
            }
        });
    }

    @Test
    void drawnMoleculeIsWrittenAsPeptideSequence() throws Throwable {
        edt(new Job() {
            public void run() {
                drawBond();
                // Two carbons give an empty peptide sequence once trimmed.
                assertEquals("", pane.getMol("peptide").trim());
            }
        });
    }

    /**
     * Depth-first over menu elements. Items are collected, and every element is also descended
     * into, which reaches submenu items through their popup menus.
     */
    static List<javax.swing.JMenuItem> menuItems(javax.swing.MenuElement m, List<javax.swing.JMenuItem> out) {
        for (javax.swing.MenuElement e : m.getSubElements()) {
            if (e instanceof javax.swing.JMenuItem) out.add((javax.swing.JMenuItem) e);
            menuItems(e, out);
        }
        return out;
    }

    @Test
    void periodicTableButtonsShowTheirSymbols() throws Throwable {
        List<java.awt.Window> keep = java.util.Arrays.asList(java.awt.Window.getWindows());
        try {
            edt(new Job() {
                public void run() {
                    // The button whose tooltip starts with "More atom" opens the periodic table.
                    // String.valueOf turns a missing tooltip into "null", so startsWith cannot
                    // fail on it.
                    for (beldetia.marvin.common.swing.MolButton b : find(pane, beldetia.marvin.common.swing.MolButton.class, new ArrayList<beldetia.marvin.common.swing.MolButton>()))
                        if (String.valueOf(b.getToolTipText()).startsWith("More atom")) gesture(b, 5, 5);
                }
            });
            final java.awt.image.BufferedImage[] look = new java.awt.image.BufferedImage[2];
            waitFor("F and Cl buttons painted", new BooleanSupplier() {
                public boolean getAsBoolean() {
                    for (java.awt.Window w : java.awt.Window.getWindows())
                        if (w.isShowing() && w != frame)
                            for (beldetia.marvin.sketch.swing.SketchButton b : find(w, beldetia.marvin.sketch.swing.SketchButton.class, new ArrayList<beldetia.marvin.sketch.swing.SketchButton>())) {
                                // The atomic number of a one-atom button, otherwise 0; only
                                // fluorine (9) and chlorine (17) are kept.
                                int an = b.getMol() != null && b.getMol().getAtomCount() == 1 ? b.getMol().getAtom(0).getAtno() : 0;
                                if ((an == 9 || an == 17) && b.getWidth() > 0) {
                                    // an / 17 maps 9 to slot 0 and 17 to slot 1. Each button
                                    // paints itself into an RGB image of its own size.
                                    look[an / 17] = new java.awt.image.BufferedImage(b.getWidth(), b.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
                                    java.awt.Graphics g = look[an / 17].getGraphics();
                                    b.paint(g);
                                    g.dispose();
                                }
                            }
                    // Waits until both buttons have been laid out with a width and painted.
                    return look[0] != null && look[1] != null;
                }
            });
            // Both images must have the same size before their pixels are compared.
            assertEquals(look[0].getWidth() + "x" + look[0].getHeight(), look[1].getWidth() + "x" + look[1].getHeight());
            boolean differ = false;
            for (int y = 0; y < look[0].getHeight(); y++)
                for (int x = 0; x < look[0].getWidth(); x++) differ |= look[0].getRGB(x, y) != look[1].getRGB(x, y);
            assertTrue(differ, "the F and Cl buttons look alike");
        } finally {
            closeOthers(keep);
        }
    }

    @Test
    void clean2dCommandLaysOutASmilesMolecule() throws Throwable {
        // setMol takes a SMILES string and the editor's molecule changes later, hence the wait for
        // three atoms.
        edt(new Job() { public void run() { pane.setMol("CCO"); } });
        waitFor("CCO loaded", new BooleanSupplier() { public boolean getAsBoolean() { return ed.getMol().getAtomCount() == 3; } });
        edt(new Job() { public void run() {
            // All three atoms are stacked at the origin, so only the layout can produce the
            // expected bond lengths.
            for (int i = 0; i < 3; i++) ed.getMol().getAtom(i).setXYZ(0, 0, 0);
            command("clean2d");
        } });
        // Both bonds must be 1.54 long within 0.2, and the molecule must be two-dimensional.
        waitFor("C-C and C-O bonds of about 1.54 after clean2d", new BooleanSupplier() { public boolean getAsBoolean() {
            boolean laidOut = ed.getMol().getDim() == 2 && ed.getMol().getBondCount() == 2;
            for (MolBond b : ed.getMol().getBondArray())
                laidOut &= Math.abs(b.getAtom1().getLocation().distance(b.getAtom2().getLocation()) - 1.54) < 0.2;
            return laidOut;
        } });
    }

    @Test
    void clean2dOfASelectionPlacesOnlyTheSelectedAtoms() throws Throwable {
        edt(new Job() {
            public void run() {
                pane.setMol("CCO");
            }
        });
        waitFor("CCO loaded", new BooleanSupplier() {
            public boolean getAsBoolean() {
                return ed.getMol().getAtomCount() == 3;
            }
        });
        edt(new Job() {
            public void run() {
                // The carbons sit 1.54 apart at (10, 10) and (11.54, 10). The oxygen, far off at
                // (30, -20), is the only selected atom.
                ed.getMol().getAtom(0).setXYZ(10, 10, 0);
                ed.getMol().getAtom(1).setXYZ(11.54, 10, 0);
                ed.getMol().getAtom(2).setXYZ(30, -20, 0);
                ed.getMol().getAtom(2).setSelected(true);
                command("clean2d");
            }
        });
        waitFor("the O next to its C, the carbons where they were", new BooleanSupplier() {
            public boolean getAsBoolean() {
                MolAtom c0 = ed.getMol().getAtom(0), c1 = ed.getMol().getAtom(1), o = ed.getMol().getAtom(2);
                // The carbons must keep their coordinates exactly, and the oxygen must end up
                // within 0.01 of 1.54 from the second carbon.
                return c0.getX() == 10 && c0.getY() == 10 && c1.getX() == 11.54 && c1.getY() == 10
                    && Math.abs(o.getLocation().distance(c1.getLocation()) - 1.54) < 0.01;
            }
        });
    }

    @Test
    void atomModeChangesTheElementOfAnAtom() throws Throwable {
        edt(new Job() { public void run() {
            drawBond();
            // Atom mode with 7 in the flag bits; a click on an existing atom changes its atomic
            // number to 7 and adds no atom.
            pane.setSketchMode(MSketchPane.SM_ATOM | (7 << MSketchPane.SM_FLAGS_OFF));
            MolAtom a = ed.getMol().getAtom(0);
            Point p = ed.getPainter().calcGP(a.getX(), a.getY(), a.getZ());
            gesture(panel.getCanvas(), p.x, p.y);
            assertEquals(2, ed.getMol().getAtomCount());
            assertEquals(7, ed.getMol().getAtom(0).getAtno());
            assertEquals(6, ed.getMol().getAtom(1).getAtno());
        } });
    }

    @Test
    void textBoxGetsTypedText() throws Throwable {
        edt(new Job() { public void run() {
            command("textBox");
            gesture(panel.getCanvas(), 250, 250);
            // In text box mode a canvas click creates a box and focuses it, so typed keys go to
            // it.
            MTextBox tb = ed.getFocusedMTextBox();
            assertNotNull(tb);
            for (char c : "CH3OH".toCharArray()) {
                // Each character is sent to the pane's key listeners as press, typed and release.
                // The typed event uses VK_UNDEFINED as its key code, which AWT requires for
                // KEY_TYPED.
                int code = KeyEvent.getExtendedKeyCodeForChar(c);
                for (KeyListener l : pane.getKeyListeners()) {
                    l.keyPressed(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0, 0, code, c));
                    l.keyTyped(new KeyEvent(pane, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
                    l.keyReleased(new KeyEvent(pane, KeyEvent.KEY_RELEASED, 0, 0, code, c));
                }
            }
            assertEquals("CH3OH", tb.getText().trim());
        } });
    }

    @Test
    void menuBarHasTheEditorMenus() throws Throwable {
        edt(new Job() { public void run() {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
                if (frame.getJMenuBar().getMenu(i).getItemCount() > 0) names.add(frame.getJMenuBar().getMenu(i).getText());
            assertTrue(names.containsAll(List.of("Edit", "View", "Insert", "Tools")), names.toString());
        } });
    }

    @Test
    void helpOptionPrintsTheUsage() {
        // Standard output is swapped for a buffer while -h runs, and restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Sketch.main(new String[] {"-h"});
        } finally {
            System.setOut(out);
        }
        // The usage text begins with the program name and a space, followed by the usage line and
        // the option list.
        assertTrue(buf.toString().startsWith("MarvinSketch "), buf.toString());
        assertTrue(buf.toString().contains("Usage: msketch [options] [files or URLs...]\nOptions:\n-h  --help"));
    }

    /** The menu item of the frame's menu bar, in any submenu, whose text is text; null if none. */
    static JMenuItem menuItem(JFrame f, String text) {
        // Searches each top-level menu in order and returns the first match.
        for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
            JMenuItem m = menuItem(f.getJMenuBar().getMenu(i), text);
            if (m != null) return m;
        }
        return null;
    }

    static JMenuItem menuItem(JMenu menu, String text) {
        // A submenu's items are searched before the submenu's own text is compared, so an item
        // inside it wins, and the submenu itself matches only when nothing inside does.
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenu) {
                JMenuItem m = menuItem((JMenu) c, text);
                if (m != null) return m;
            }
            if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) return (JMenuItem) c;
        }
        return null;
    }

    /** The windows that are showing and were not in before. */
    static List<Window> newWindows(List<Window> before) {
        // Only windows that are showing count.
        List<Window> l = new ArrayList<Window>();
        for (Window w : Window.getWindows())
            if (w.isShowing() && !before.contains(w)) l.add(w);
        return l;
    }

    static void disposeNew(final List<Window> before) throws Throwable {
        edt(new Job() { public void run() {
            // Disposes every window not in before, whether showing or not.
            for (Window w : Window.getWindows()) if (!before.contains(w)) w.dispose();
        } });
    }

    @Test
    void flipMenuItemsMirrorA2DMoleculeAndKeepItsStereo() throws Throwable {
        // Alanine with one stereocentre; the wait checks that it arrives with 2D coordinates.
        edt(new Job() { public void run() { pane.setMol("C[C@H](N)C(O)=O"); } });
        waitFor("alanine loaded", new BooleanSupplier() { public boolean getAsBoolean() {
            return ed.getMol().getAtomCount() == 6 && ed.getMol().getDim() == 2;
        } });
        edt(new Job() { public void run() {
            // Atom 2 is the nitrogen; its coordinates are kept so each flip can be seen to move
            // it.
            double x = ed.getMol().getAtom(2).getX(), y = ed.getMol().getAtom(2).getY();
            menuItem(frame, "Flip Horizontally").doClick();
            assertEquals(2, ed.getMol().getDim());
            assertTrue(Math.abs(ed.getMol().getAtom(2).getX() - x) > 0.1, "not mirrored");
            // The SMILES, @ included, must be unchanged, so the flip keeps the configuration.
            assertEquals("C[C@H](N)C(O)=O", pane.getMol("smiles").trim());
            menuItem(frame, "Flip Vertically").doClick();
            assertEquals(2, ed.getMol().getDim());
            assertTrue(Math.abs(ed.getMol().getAtom(2).getY() - y) > 0.1, "not mirrored");
            assertEquals("C[C@H](N)C(O)=O", pane.getMol("smiles").trim());
        } });
    }

    @Test
    void explicitHydrogensOfA3DMoleculeAreCleanedWithoutWarning() throws Throwable {
        edt(new Job() { public void run() {
            // An ethanol mol file with three heavy atoms and two single bonds; the wait confirms
            // it loaded as three-dimensional.
            pane.setMol("\n  Beldetia12172605463D\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
                + "   -1.0261   -0.1738    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.5096   -0.1747    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.9864    1.1669    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\nM  END\n");
        } });
        waitFor("3D ethanol loaded", new BooleanSupplier() { public boolean getAsBoolean() {
            return ed.getMol().getAtomCount() == 3 && ed.getMol().getDim() == 3;
        } });
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard error is captured only around the menu click, so the check sees just what that
        // click printed.
        System.setErr(new PrintStream(buf, true));
        try {
            edt(new Job() { public void run() { menuItem(frame, "Explicit Hydrogens").doClick(); } });
        } finally {
            System.setErr(err);
        }
        // Ethanol with explicit hydrogens has nine atoms, three heavy atoms and six hydrogens, and
        // it must stay 3D.
        assertEquals(9, ed.getMol().getAtomCount());
        assertEquals(3, ed.getMol().getDim());
        assertTrue(!buf.toString().contains("Unknown Clean3D option"), buf.toString());
    }

    @Test
    void newWindowOpensAtTheSizeOfTheFirst() throws Throwable {
        final List<Window> before = Arrays.asList(Window.getWindows());
        try {
            // main opens a window of its own; newWindows tells it apart from those open before.
            Sketch.main(new String[0]);
            waitFor("msketch window", new BooleanSupplier() { public boolean getAsBoolean() {
                return newWindows(before).size() == 1;
            } });
            final JFrame first = (JFrame) newWindows(before).get(0);
            // New Window in the first window's menu must open a second window.
            edt(new Job() { public void run() { menuItem(first, "New Window").doClick(); } });
            waitFor("second window", new BooleanSupplier() { public boolean getAsBoolean() {
                return newWindows(before).size() == 2;
            } });
            edt(new Job() { public void run() {
                Dimension d = first.getSize();
                // Every new window, the first included, must match the first one's size, and that
                // size must be more than 300 by 200.
                for (Window w : newWindows(before)) assertEquals(d, w.getSize());
                assertTrue(d.width > 300 && d.height > 200, d.toString());
            } });
        } finally {
            disposeNew(before);
        }
    }

    @Test
    void missingFileArgumentIsReportedAsNotFound() throws Throwable {
        final List<Window> before = Arrays.asList(Window.getWindows());
        // A file in the temporary directory whose nanosecond-time suffix makes the name unused.
        final String name = new File(System.getProperty("java.io.tmpdir"), "nosuchfile-" + System.nanoTime() + ".mol").getPath();
        PrintStream err = System.err;
        // Standard error output is discarded while main runs, and restored in finally.
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            Sketch.main(new String[] {name});
            waitFor("error dialog naming the file as not found", new BooleanSupplier() { public boolean getAsBoolean() {
                // A new dialog's text area must say "not found" and contain the full path.
                for (Window w : newWindows(before))
                    if (w instanceof JDialog)
                        for (JTextArea l : find((JDialog) w, JTextArea.class, new ArrayList<JTextArea>()))
                            if (l.getText().contains("not found") && l.getText().contains(name)) return true;
                return false;
            } });
        } finally {
            System.setErr(err);
            disposeNew(before);
        }
    }

    /** The save question asked at exit, closed by its window's close box; waits for it to be shown. */
    static void closeExitQuestion() throws Throwable {
        // Waits for an option pane in any showing dialog and closes that dialog with a
        // window-closing event, as its close box sends.
        final JDialog d = (JDialog) SwingUtilities.getWindowAncestor(inDialog(javax.swing.JOptionPane.class, null));
        edt(new Job() { public void run() {
            d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING));
        } });
    }

    @Test
    void exitQuestionClosedByItsCloseBoxIsAskedAgain() throws Throwable {
        final List<Window> before = Arrays.asList(Window.getWindows());
        // Boolean objects start as null, so null means that attempt has no answer yet.
        final Boolean[] canceled = new Boolean[2];
        try {
            // A drawn bond gives the exit question a molecule to ask about.
            edt(new Job() { public void run() { drawBond(); } });
            for (int i = 0; i < 2; i++) {
                final int k = i;
                // Short pause before each attempt.
                Thread.sleep(200);
                // isExitCanceled runs later on the event thread and waits there on the question,
                // leaving the test thread free to close it.
                SwingUtilities.invokeLater(new Runnable() { public void run() { canceled[k] = pane.isExitCanceled(); } });
                closeExitQuestion();
                waitFor("answer of the exit question", new BooleanSupplier() { public boolean getAsBoolean() { return canceled[k] != null; } });
                // Closing the question with its close box must cancel the exit, on both attempts.
                assertTrue(canceled[k], "exit goes on after the question was closed, attempt " + (k + 1));
            }
        } finally {
            disposeNew(before);
        }
    }

    @Test
    void createGroupDialogAcceptsAMixtureAfterAnInvalidName() throws Throwable {
        final List<Window> before = Arrays.asList(Window.getWindows());
        try {
            edt(new Job() { public void run() {
                drawBond();
                menuItem(frame, "Select All").doClick();
                command("createGroup");
            } });
            // OK button, type combo box and name field are each the first of their class in any
            // showing dialog, which is then the group dialog.
            final javax.swing.JButton ok = inDialog(javax.swing.JButton.class, "OK");
            final javax.swing.JComboBox type = inDialog(javax.swing.JComboBox.class, null);
            final javax.swing.JTextField name = inDialog(javax.swing.JTextField.class, null);
            edt(new Job() { public void run() {
                name.setText("");
                for (KeyListener l : name.getKeyListeners())
                    l.keyReleased(new KeyEvent(name, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED));
                assertTrue(!ok.isEnabled(), "OK with an empty superatom name");
                // Mixture is chosen by its item value.
                type.setSelectedItem("Mixture");
                assertTrue(ok.isEnabled(), "OK for a mixture, which takes no name");
            } });
        } finally {
            disposeNew(before);
        }
    }

    /** Settings that cannot be written (the disk is full) make the save fail instead of returning. */
    @Test
    void settingsSaveReportsAWriteError(@org.junit.jupiter.api.io.TempDir java.nio.file.Path home) throws Throwable {
        // .beldetia/marvin.properties under a temporary home is a symbolic link to /dev/full,
        // where every write fails for lack of space, so save must throw IOException.
        java.nio.file.Path dot = java.nio.file.Files.createDirectories(home.resolve(".beldetia"));
        java.nio.file.Files.createSymbolicLink(dot.resolve("marvin.properties"), java.nio.file.Paths.get("/dev/full"));
        String old = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            org.junit.jupiter.api.Assertions.assertThrows(java.io.IOException.class, new org.junit.jupiter.api.function.Executable() {
                public void execute() throws Throwable { new beldetia.marvin.common.UserSettings().save("Marvin parameters"); }
            });
        } finally {
            // Restored in finally, so later tests use the real home.
            System.setProperty("user.home", old);
        }
    }

    /** A rectangle dragged with Shift held adds what it holds to the selection made before. */
    @Test
    void shiftDraggedRectangleExtendsTheSelection() throws Throwable {
        edt(new Job() { public void run() { pane.setMol("C.O"); } });
        waitFor("C.O loaded", new BooleanSupplier() { public boolean getAsBoolean() { return ed.getMol().getAtomCount() == 2; } });
        edt(new Job() { public void run() {
            // The two atoms sit four units apart; each rectangle is drawn as a square 50 pixels
            // wide around one atom's screen point.
            ed.getMol().getAtom(0).setXYZ(0, 0, 0);
            ed.getMol().getAtom(1).setXYZ(4, 0, 0);
            pane.setSketchMode(MSketchPane.SM_SELECT);
            Component c = panel.getCanvas();
            for (int i = 0; i < 2; i++) {
                MolAtom a = ed.getMol().getAtom(i);
                Point p = ed.getPainter().calcGP(a.getX(), a.getY(), a.getZ());
                // Only the second drag holds Shift.
                int mods = InputEvent.BUTTON1_MASK | (i == 1 ? InputEvent.SHIFT_MASK : 0);
                // The move has the same modifiers minus the button and a click count of 0.
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), mods & ~InputEvent.BUTTON1_MASK, p.x - 25, p.y - 25, 0, false));
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), mods, p.x - 25, p.y - 25, 1, false, MouseEvent.BUTTON1));
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), mods, p.x + 25, p.y + 25, 1, false, MouseEvent.BUTTON1));
                c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), mods, p.x + 25, p.y + 25, 1, false, MouseEvent.BUTTON1));
                // Each drag must select the atom inside its rectangle.
                assertTrue(a.isSelected(), "atom " + i + " in the rectangle");
            }
            // The first atom is still selected after the Shift drag, so Shift added to the
            // selection instead of replacing it.
            assertTrue(ed.getMol().getAtom(0).isSelected(), "the atom selected before the Shift drag");
        } });
    }
}
