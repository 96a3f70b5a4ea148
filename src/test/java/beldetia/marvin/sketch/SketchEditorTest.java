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

    interface Job { void run() throws Throwable; }

    JFrame frame;
    MSketchPane pane;
    SketchPanel panel;
    MolEditor ed;

    static void edt(Job j) throws Throwable {
        Throwable[] t = {null};
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { try { j.run(); } catch (Throwable e) { t[0] = e; } } });
        if (t[0] != null) throw t[0];
    }

    /** Polls on the event thread until ok holds, for about ten seconds at most. */
    static void waitFor(String what, BooleanSupplier ok) throws Throwable {
        boolean[] done = {false};
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(100);
            edt(new Job() { public void run() { done[0] = ok.getAsBoolean(); } });
        }
        assertTrue(done[0], what);
    }

    static <T extends Component> List<T> find(Container c, Class<T> k, List<T> out) {
        for (Component x : c.getComponents()) {
            if (k.isInstance(x)) out.add(k.cast(x));
            if (x instanceof Container) find((Container) x, k, out);
        }
        return out;
    }

    @BeforeEach
    void open() throws Throwable {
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
    }

    @AfterEach
    void close() throws Throwable {
        edt(new Job() { public void run() { frame.dispose(); } });
    }

    static void mouse(Component c, int id, int x, int y) {
        int mods = id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_MASK;
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** Left button events for the listeners of c: press at the first point, drag through the others, release. */
    static void gesture(Component c, int... xy) {
        int last = xy.length - 2;
        mouse(c, MouseEvent.MOUSE_MOVED, xy[0], xy[1]);
        mouse(c, MouseEvent.MOUSE_PRESSED, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) mouse(c, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]);
        mouse(c, MouseEvent.MOUSE_RELEASED, xy[last], xy[last + 1]);
    }

    void drawBond() {
        pane.setSketchMode(MSketchPane.SM_BOND | (1 << MSketchPane.SM_FLAGS_OFF));
        gesture(panel.getCanvas(), 200, 200, 230, 200, 260, 200);
    }

    /** A menu command, as the menu items send it to the panel. */
    void command(String cmd) {
        panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, cmd));
    }

    @Test
    void drawnBondIsUndoneAndRedone() throws Throwable {
        edt(new Job() { public void run() {
            drawBond();
            assertEquals(2, ed.getMol().getAtomCount());
            assertEquals(1, ed.getMol().getBondCount());
            assertEquals(1, ed.getMol().getBond(0).getType());
            command("undo");
            assertEquals(0, ed.getMol().getAtomCount(), "undo of the first bond in a new window");
            command("redo");
            assertEquals(2, ed.getMol().getAtomCount());
            assertEquals(1, ed.getMol().getBondCount());
        } });
    }

    @Test
    void ringTemplateFromTheToolbarAddsSixAtoms() throws Throwable {
        edt(new Job() { public void run() {
            TemplateButton ring = null;
            for (TemplateButton b : find(pane, TemplateButton.class, new ArrayList<>()))
                if (ring == null && b.getMol().getAtomCount() == 6 && b.getMol().getBondCount() == 6) ring = b;
            assertNotNull(ring, "no six-membered ring among the toolbar templates");
            gesture(ring, 5, 5);
            assertTrue(ring.isSelected());
            gesture(panel.getCanvas(), 300, 250);
            assertEquals(6, ed.getMol().getAtomCount());
            assertEquals(6, ed.getMol().getBondCount());
        } });
    }

    @Test
    void clean2dCommandLaysOutASmilesMolecule() throws Throwable {
        edt(new Job() { public void run() { pane.setMol("CCO"); } });
        waitFor("CCO loaded", new BooleanSupplier() { public boolean getAsBoolean() { return ed.getMol().getAtomCount() == 3; } });
        edt(new Job() { public void run() {
            for (int i = 0; i < 3; i++) ed.getMol().getAtom(i).setXYZ(0, 0, 0);
            command("clean2d");
        } });
        waitFor("C-C and C-O bonds of about 1.54 after clean2d", new BooleanSupplier() { public boolean getAsBoolean() {
            boolean laidOut = ed.getMol().getDim() == 2 && ed.getMol().getBondCount() == 2;
            for (MolBond b : ed.getMol().getBondArray())
                laidOut &= Math.abs(b.getAtom1().getLocation().distance(b.getAtom2().getLocation()) - 1.54) < 0.2;
            return laidOut;
        } });
    }

    @Test
    void atomModeChangesTheElementOfAnAtom() throws Throwable {
        edt(new Job() { public void run() {
            drawBond();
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
            MTextBox tb = ed.getFocusedMTextBox();
            assertNotNull(tb);
            for (char c : "CH3OH".toCharArray()) {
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
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Sketch.main(new String[] {"-h"});
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().startsWith("MarvinSketch "), buf.toString());
        assertTrue(buf.toString().contains("Usage: msketch [options] [files or URLs...]\nOptions:\n-h  --help"));
    }

    /** The menu item of the frame's menu bar, in any submenu, whose text is text; null if none. */
    static JMenuItem menuItem(JFrame f, String text) {
        for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++) {
            JMenuItem m = menuItem(f.getJMenuBar().getMenu(i), text);
            if (m != null) return m;
        }
        return null;
    }

    static JMenuItem menuItem(JMenu menu, String text) {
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
        List<Window> l = new ArrayList<Window>();
        for (Window w : Window.getWindows())
            if (w.isShowing() && !before.contains(w)) l.add(w);
        return l;
    }

    static void disposeNew(final List<Window> before) throws Throwable {
        edt(new Job() { public void run() {
            for (Window w : Window.getWindows()) if (!before.contains(w)) w.dispose();
        } });
    }

    @Test
    void flipMenuItemsMirrorA2DMoleculeAndKeepItsStereo() throws Throwable {
        edt(new Job() { public void run() { pane.setMol("C[C@H](N)C(O)=O"); } });
        waitFor("alanine loaded", new BooleanSupplier() { public boolean getAsBoolean() {
            return ed.getMol().getAtomCount() == 6 && ed.getMol().getDim() == 2;
        } });
        edt(new Job() { public void run() {
            double x = ed.getMol().getAtom(2).getX(), y = ed.getMol().getAtom(2).getY();
            menuItem(frame, "Flip Horizontally").doClick();
            assertEquals(2, ed.getMol().getDim());
            assertTrue(Math.abs(ed.getMol().getAtom(2).getX() - x) > 0.1, "not mirrored");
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
        System.setErr(new PrintStream(buf, true));
        try {
            edt(new Job() { public void run() { menuItem(frame, "Explicit Hydrogens").doClick(); } });
        } finally {
            System.setErr(err);
        }
        assertEquals(9, ed.getMol().getAtomCount());
        assertEquals(3, ed.getMol().getDim());
        assertTrue(!buf.toString().contains("Unknown Clean3D option"), buf.toString());
    }

    @Test
    void newWindowOpensAtTheSizeOfTheFirst() throws Throwable {
        final List<Window> before = Arrays.asList(Window.getWindows());
        try {
            Sketch.main(new String[0]);
            waitFor("msketch window", new BooleanSupplier() { public boolean getAsBoolean() {
                return newWindows(before).size() == 1;
            } });
            final JFrame first = (JFrame) newWindows(before).get(0);
            edt(new Job() { public void run() { menuItem(first, "New Window").doClick(); } });
            waitFor("second window", new BooleanSupplier() { public boolean getAsBoolean() {
                return newWindows(before).size() == 2;
            } });
            edt(new Job() { public void run() {
                Dimension d = first.getSize();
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
        final String name = new File(System.getProperty("java.io.tmpdir"), "nosuchfile-" + System.nanoTime() + ".mol").getPath();
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        try {
            Sketch.main(new String[] {name});
            waitFor("error dialog naming the file as not found", new BooleanSupplier() { public boolean getAsBoolean() {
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
}
