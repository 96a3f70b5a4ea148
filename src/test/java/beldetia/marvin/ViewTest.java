/*
 * Starts the viewer's main in the test JVM, waits until its window shows a molecule in cell 0,
 * then inspects the MViewPane and the ViewPanel inside it or drives menu items by their action
 * command. edt runs each Swing read or write through invokeAndWait and rethrows on the test thread
 * whatever the job threw. waitFor polls a condition on the event thread, because loading and
 * painting finish after main returns. Before each test, files writes an SDF, a SMILES list and a
 * palette into a temporary directory and resets static fields of View. After each test, close
 * disposes every window that was not open when the test instance was built. Menu clicks are queued
 * with invokeLater so that a modal dialog they open cannot block the test thread, and dialog then
 * finds that dialog by its title.
 */
package beldetia.marvin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.modules.SmilesImport;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.awt.*;
import java.awt.datatransfer.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.swing.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mview program as its main method starts it: one test per command-line option, checked on the
 * window's MViewPane, and one per menu job that runs under a virtual display, clicked through the
 * menu items by their action commands.
 */
class ViewTest {
    /**
     * Like Runnable but allowed to throw checked exceptions, so job bodies can call methods that
     * declare throws.
     */
    interface Job { void run() throws Throwable; }

    /**
     * Each entry is SMILES, a space, then a name; files() stores the part after the space as the
     * NAME property.
     */
    static final String[] SMILES = {"c1ccccc1O phenol", "CCO ethanol", "CC(=O)Oc1ccccc1C(=O)O aspirin",
                                    "C1CCCCC1 cyclohexane", "OC(=O)CN glycine"};
    /**
     * Heavy-atom counts of the five entries in order, e.g. phenol 6 C + 1 O = 7 and aspirin 9 C +
     * 4 O = 13; tests compare cell atom counts with these.
     */
    static final int[] ATOMS = {7, 3, 13, 6, 5};
    /**
     * The same lines as the .smi file, ending in a newline, fed as standard input when "-" is the
     * file argument.
     */
    static final String STDIN = String.join("\n", SMILES) + "\n";

    @TempDir Path dir;
    Path sdf, smi, pal;
    View view;
    MViewPane pane;
    ViewPanel panel;
    /**
     * Taken when the test instance is built, before any mview call, so later code can tell the
     * windows a test opened from those already present.
     */
    final Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));

    /**
     * invokeAndWait alone would wrap a failure in InvocationTargetException; catching inside the
     * runnable and rethrowing here keeps the original assertion error as the test's failure.
     */
    static void edt(Job j) throws Throwable {
        // A one-element array lets the anonymous class hand the caught throwable out.
        Throwable[] t = {null};
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { try { j.run(); } catch (Throwable e) { t[0] = e; } } });
        if (t[0] != null) throw t[0];
    }

    /** Polls on the event thread until ok holds, for twenty seconds at most. */
    static void waitFor(String what, BooleanSupplier ok) throws Throwable {
        boolean[] done = {false};
        // 200 rounds of 100 ms give the twenty seconds. A RuntimeException from ok counts as not
        // yet, since components may still be half built.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(100);
            edt(new Job() { public void run() { try { done[0] = ok.getAsBoolean(); } catch (RuntimeException e) { done[0] = false; } } });
        }
        assertTrue(done[0], what);
    }

    /**
     * Searches the component tree depth first and keeps descending into a match that is itself a
     * Container. Results come in tree order, so get(0) is the first such component.
     */
    static <T> List<T> find(Container c, Class<T> k) {
        List<T> out = new ArrayList<>();
        for (Component x : c.getComponents()) {
            if (k.isInstance(x)) out.add(k.cast(x));
            if (x instanceof Container) out.addAll(find((Container) x, k));
        }
        return out;
    }

    @BeforeEach
    void files() throws Exception {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < SMILES.length; i++) {
            Molecule m = new Molecule();
            new SmilesImport().readMol(SMILES[i], m);
            // Gives each molecule 2D coordinates before it is written, so the SDF records carry a
            // layout.
            m.clean(2, null);
            // IDs are 1-based: the first record gets "1".
            m.setProperty("ID", String.valueOf(i + 1));
            m.setProperty("NAME", SMILES[i].split(" ")[1]);
            // Only phenol gets PPL, one semicolon-separated entry for each of its seven atoms,
            // including one empty entry; the palette tests read it through -t PPL.
            if (i == 0) m.setProperty("PPL", "A;B;B/A;X;;A;A/B");
            s.append(m.toFormat("sdf"));
        }
        sdf = Files.writeString(dir.resolve("mols.sdf"), s);
        smi = Files.writeString(dir.resolve("mols.smi"), STDIN);
        // A/B is listed in the palette but B/A is not; the palette test checks that atoms with
        // either entry end up in the same set.
        pal = Files.writeString(dir.resolve("pal.ini"), "A=#ff0000\nB=#00c000\nA/B=#0000ff\nother=#808080\nempty=#000000\n");
        // main keeps these in static fields; each test starts from the defaults
        for (Object[] d : new Object[][] {{"startAt", 1}, {"maxSize", 0}, {"sdfColoringPropertyTag", null}, {"sdfColoringProps", null}}) {
            // The fields are private static, hence reflection; without the reset, values a
            // previous test's main call stored would carry into this one.
            Field f = View.class.getDeclaredField((String) d[0]);
            f.setAccessible(true);
            f.set(null, d[1]);
        }
    }

    @AfterEach
    void close() throws Throwable { edt(new Job() { public void run() { for (Window w : Window.getWindows()) if (!before.contains(w)) w.dispose(); } }); }

    /** Runs mview (standard input replaced by stdin if not null) and waits for its window with cell 0 filled. */
    void mview(String stdin, String... args) throws Throwable {
        // System.in is JVM-wide, so the real stream is put back in finally even if main throws.
        InputStream in = System.in;
        if (stdin != null) System.setIn(new ByteArrayInputStream(stdin.getBytes()));
        // main may return before the window has loaded, so the wait below polls until it has.
        try { View.main(args); } finally { System.setIn(in); }
        waitFor("mview window", new BooleanSupplier() { public boolean getAsBoolean() {
            for (Window w : Window.getWindows())
                if (w instanceof View && w.isShowing() && !before.contains(w)) view = (View) w;
            // A non-null getM(0) means the first cell has a molecule, which is taken as the sign
            // that loading has reached the table.
            return view != null && view.viewPane.getM(0) != null;
        } });
        pane = view.viewPane;
        // The first ViewPanel in tree order is taken as the grid of cells.
        edt(new Job() { public void run() { panel = find(pane, ViewPanel.class).get(0); } });
    }

    /** The molecule shown in the cell (MViewPane.getM gives a copy) and its atom count. */
    Molecule live(int cell) { return panel.getDocument(cell).getPrimaryMolecule(); }
    /**
     * Counts atoms of the molecule the panel shows, so explicit H atoms that a menu action adds
     * are included.
     */
    int atoms(int cell) { return live(cell).getAtomCount(); }

    /** Clicks the menu item with the command, later on the event thread (it may open a modal dialog). */
    void menu(String command) throws Throwable {
        // Exactly one item must carry the command; zero or several fail the test before anything
        // is clicked.
        List<JMenuItem> items = new ArrayList<>();
        edt(new Job() { public void run() { collect(view.getJMenuBar(), command, items); } });
        assertEquals(1, items.size(), command);
        // doClick is queued without waiting, because the action may open a modal dialog whose
        // event loop would keep invokeAndWait from returning.
        SwingUtilities.invokeLater(new Runnable() { public void run() { items.get(0).doClick(); } });
    }

    /**
     * Walks submenus depth first and keeps descending after a match, so nested items with the same
     * command are collected too.
     */
    static void collect(MenuElement m, String command, List<JMenuItem> out) {
        for (MenuElement e : m.getSubElements()) {
            if (e instanceof JMenuItem && command.equals(((JMenuItem) e).getActionCommand())) out.add((JMenuItem) e);
            collect(e, command, out);
        }
    }

    /**
     * Waits for a showing JDialog with exactly this title; if several match, the last in
     * getWindows order is returned.
     */
    JDialog dialog(String title) throws Throwable {
        JDialog[] d = {null};
        waitFor("dialog " + title, new BooleanSupplier() { public boolean getAsBoolean() {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) d[0] = (JDialog) w;
            return d[0] != null;
        } });
        return d[0];
    }

    @Test
    void fileWithColumnsAndRows() throws Throwable {
        // -c 3 and -r1 (value attached to the flag) give three columns and one visible row, which
        // getParams reports.
        mview(null, "-c", "3", "-r1", sdf.toString());
        // The title starts with the opened file's name; with standard input it has no name part.
        assertEquals("mols.sdf - MarvinView " + VersionInfo.MARVIN_VERSION, view.getTitle());
        assertTrue(pane.getParams().contains("cols=3\nvisibleRows=1\n"), pane.getParams());
        for (int i = 0; i < 3; i++) assertEquals(ATOMS[i], atoms(i));
        assertEquals("1", pane.getL(0));
    }

    /** Edit Source in "Recognize at Import" shown as a Java string: the quoted CXSMILES text, without an error. */
    @Test
    void editSourceAsJavaStringWhenRecognizingAtImport() throws Throwable {
        mview(null, sdf.toString());
        edt(new Job() { public void run() { panel.setSelectedCellIndex(1); } });
        // source opens the source dialog for the selected cell, ethanol in cell 1.
        menu("source");
        final JDialog d = dialog("Source - MDL SDfile");
        // Each collect runs through invokeAndWait, which queues behind the previous invokeLater
        // click, so the format click has been handled before the conversion item is looked up.
        for (final String cmd : new String[] {"format.", "convertToJavaString"}) {
            final List<JMenuItem> items = new ArrayList<>();
            edt(new Job() { public void run() { collect(d.getJMenuBar(), cmd, items); } });
            SwingUtilities.invokeLater(new Runnable() { public void run() { items.get(0).doClick(); } });
        }
        waitFor("ethanol as a quoted CXSMILES", new BooleanSupplier() { public boolean getAsBoolean() {
            String s = find(d, JTextArea.class).get(0).getText();
            // The text must open with a quote followed by CCO, and the title must have changed
            // from the SDfile one.
            return s.startsWith("\"CCO") && "Source".equals(d.getTitle());
        } });
        // Any other JDialog still showing, such as an error box, fails the test and names its
        // title.
        edt(new Job() { public void run() {
            for (Window w : Window.getWindows()) if (w instanceof JDialog && w != d) assertTrue(!w.isShowing(), ((JDialog) w).getTitle());
        } });
    }

    @Test
    void maxNumberOfMolecules() throws Throwable {
        // -n 2 keeps two of the five records, and the grid then has two columns.
        mview(null, "-n", "2", smi.toString());
        assertEquals(2, pane.getDocStorage().getSize());
        assertEquals(ATOMS[0], atoms(0));
        assertTrue(pane.getParams().contains("cols=2\n"), pane.getParams());
    }

    /** Fewer records than cells: the cells past the -n window stay empty, without an error window. */
    @Test
    void maxNumberBelowTheCellCountWithColoring() throws Throwable {
        // -n 3 with five records: the later cells stay empty, and no JDialog may be showing.
        mview(null, "-n", "3", "-p", pal.toString(), "-t", "PPL", sdf.toString());
        edt(new Job() { public void run() { for (Window w : Window.getWindows()) if (w instanceof JDialog) assertTrue(!w.isShowing(), ((JDialog) w).getTitle()); } });
        for (int i = 0; i < 3; i++) assertEquals(ATOMS[i], atoms(i));
    }

    @Test
    void startAtThirdMolecule() throws Throwable {
        // -s 3 starts at the third record, so cell 0 holds aspirin (13 atoms) and the labels count
        // on from 3.
        mview(null, "-s", "3", smi.toString());
        assertEquals(ATOMS[2], atoms(0));
        assertEquals(List.of("3", "4"), List.of(pane.getL(0), pane.getL(1)));
    }

    @Test
    void smilesUnderStructuresInOneColumn() throws Throwable {
        // -Sc 1 joins S with c and its value. The SMILES texts can appear after the window does,
        // hence waitFor.
        mview(null, "-Sc", "1", sdf.toString());
        assertTrue(pane.getParams().contains("cols=1\n"), pane.getParams());
        waitFor("SMILES texts", new BooleanSupplier() { public boolean getAsBoolean() { return "Oc1ccccc1".equals(pane.getT(0)) && "CCO".equals(pane.getT(1)); } });
    }

    @Test
    void selectedFieldsInTheGivenOrder() throws Throwable {
        // -f NAME:ID shows the fields in that order, one "name: value" line each.
        mview(null, "-f", "NAME:ID", sdf.toString());
        waitFor("field texts", new BooleanSupplier() { public boolean getAsBoolean() { return "NAME: phenol\nID: 1".equals(pane.getT(0)) && "NAME: ethanol\nID: 2".equals(pane.getT(1)); } });
    }

    @Test
    void paletteAndTagColorAtomSets() throws Throwable {
        mview(null, "-p", pal.toString(), "-t", "PPL", sdf.toString());
        int[] q = new int[7]; // PPL is A;B;B/A;X;;A;A/B
        // Reads the set number of each of phenol's seven atoms in cell 0; atom order matches the
        // order of the PPL entries.
        for (int i = 0; i < 7; i++) q[i] = live(0).getAtom(i).getSetSeq();
        String s = Arrays.toString(q);
        // q[0]==q[5] checks that the same entry A gives one set, and q[2]==q[6] that B/A and A/B,
        // which differ only in order, share one.
        assertTrue(q[0] == q[5] && q[2] == q[6] && q[3] == 63 && q[4] == 0, s); // X is "other", the empty entry keeps set 0
        // A, B and B/A must land in three different sets.
        assertEquals(3, Set.of(q[0], q[1], q[2]).size(), s);
        assertTrue(q[0] > 0 && q[1] > 0 && q[2] > 0 && q[0] < 63 && q[1] < 63 && q[2] < 63, s);
    }

    /** -p without -t and -t without -p end the program with status 1 (in a separate JVM). */
    @Test
    void paletteAndTagAreRefusedAlone() throws Exception {
        // Each case holds the flag, its value and the wording expected in the error message.
        String[][] cases = {{"-p", pal.toString(), "palette file without property tag"}, {"-t", "PPL", "property tag without palette file"}};
        for (String[] c : cases) {
            // Runs View in a new JVM with the same classpath, because the refused option ends the
            // process with an exit status, which would also end the test JVM if main ran here.
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), View.class.getName(), c[0], c[1], sdf.toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // waitFor returns false if the child is still running after 60 seconds.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), "mview " + c[0] + " did not end");
            String err = new String(p.getErrorStream().readAllBytes());
            // exitValue throws if the process has not ended, which the check above rules out.
            assertEquals(1, p.exitValue(), err);
            assertTrue(err.contains("Error: cannot specify " + c[2]), err);
        }
    }

    @Test
    void dashReadsStandardInput() throws Throwable {
        // "-" reads the records from standard input; with no file name the title is the bare
        // program title.
        mview(STDIN, "-");
        assertEquals("MarvinView " + VersionInfo.MARVIN_VERSION, view.getTitle());
        for (int i = 0; i < 4; i++) assertEquals(ATOMS[i], atoms(i));
    }

    @Test
    void realTimeShowsTheStreamInOneCell() throws Throwable {
        // --real-time shows one cell whose molecule is replaced as records arrive, so cell 0 ends
        // with glycine, the last line.
        mview(STDIN, "--real-time", "-");
        assertTrue(pane.getParams().contains("cols=1\nvisibleRows=1\n"), pane.getParams());
        waitFor("last structure of the stream in cell 0", new BooleanSupplier() { public boolean getAsBoolean() { return atoms(0) == ATOMS[4]; } });
    }

    @Test
    void saveAllAsWritesAnSDfile() throws Throwable {
        mview(null, sdf.toString());
        Path out = dir.resolve("out.sdf");
        // saveAll opens a Save file chooser; approving it on the event thread writes every record.
        menu("saveAll");
        JFileChooser fc = find(dialog("Save"), JFileChooser.class).get(0);
        edt(new Job() { public void run() { fc.setSelectedFile(out.toFile()); fc.approveSelection(); } });
        waitFor("five records in out.sdf", new BooleanSupplier() { public boolean getAsBoolean() {
            // $ is a regex anchor, hence the escapes. Five records give six parts, the sixth being
            // the text after the last separator. A read failure while the file is still being
            // written counts as not yet.
            try { return Files.readString(out).split("\\$\\$\\$\\$").length == 6; } catch (Exception e) { return false; }
        } });
        // Splitting on the separator plus newline leaves each record starting with its first line,
        // which is expected to be the molecule's name.
        String[] recs = Files.readString(out).split("\\$\\$\\$\\$\n");
        assertTrue(recs[0].startsWith("phenol\n") && recs[0].contains("<NAME>"), recs[0]);
        assertTrue(recs[4].startsWith("glycine\n"), recs[4]);
    }

    @Test
    void copyAsSmilesPutsTheSelectedCellOnTheClipboard() throws Throwable {
        mview(null, sdf.toString());
        edt(new Job() { public void run() {
            // Clearing the clipboard first makes sure a SMILES found later was put there by the
            // menu action.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
            panel.setSelectedCellIndex(2);
        } });
        menu("copySMILES");
        waitFor("aspirin SMILES on the clipboard", new BooleanSupplier() { public boolean getAsBoolean() {
            try {
                String s = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
                Molecule m = new Molecule();
                new SmilesImport().readMol(s.trim(), m);
                // Parsing the text back and counting 13 atoms identifies aspirin; the V2000 check
                // makes sure no molfile was copied as plain text.
                return !s.contains("V2000") && m.getAtomCount() == 13;
            } catch (Exception e) { return false; }
        } });
    }

    /** Edit > Copy offers the selected cell as an MDL molfile too (MDLCT records, as the paste side reads them). */
    @Test
    void copyPutsTheMolfileOnTheClipboard() throws Throwable {
        mview(null, sdf.toString());
        edt(new Job() { public void run() {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
            panel.setSelectedCellIndex(2);
        }});
        menu("copy");
        // The MIME type under which the molfile flavour is offered. getData returns an InputStream
        // of MDLCT records, which convertMDLCTtoMolfile turns back into molfile text.
        final DataFlavor mdl = new DataFlavor("chemical/x-mdl-molfile", "MDL Molfile");
        waitFor("aspirin molfile on the clipboard", new BooleanSupplier() { public boolean getAsBoolean() {
            try {
                InputStream in = (InputStream) Toolkit.getDefaultToolkit().getSystemClipboard().getData(mdl);
                String s = new String(MolSelection.convertMDLCTtoMolfile(in));
                // " 13 13  0" is the counts line for 13 atoms and 13 bonds (aspirin has one ring,
                // so bonds equal atoms), and the text must end with the END line.
                return s.contains(" 13 13  0") && s.contains("V2000") && s.endsWith("M  END\n");
            } catch (Exception e) { return false; }
        }});
    }

    @Test
    void clean2dLaysOutTheSelectedCell() throws Throwable {
        mview(null, sdf.toString());
        double[] len = {0};
        edt(new Job() { public void run() {
            Molecule m = live(0);
            // Bond 0's length before flattening is kept as the reference for the laid-out bonds.
            len[0] = m.getBond(0).getAtom1().getLocation().distance(m.getBond(0).getAtom2().getLocation());
            // Moving every atom to the origin makes all bond lengths zero, so passing the check
            // below needs clean2d to have run.
            for (int i = 0; i < m.getAtomCount(); i++) m.getAtom(i).setXYZ(0, 0, 0);
            panel.setSelectedCellIndex(0);
        } });
        assertTrue(len[0] > 0);
        menu("clean2d");
        waitFor("bonds laid out again", new BooleanSupplier() { public boolean getAsBoolean() {
            boolean ok = true;
            for (MolBond b : live(0).getBondArray())
                ok &= Math.abs(b.getAtom1().getLocation().distance(b.getAtom2().getLocation()) - len[0]) < 0.2 * len[0];
            return ok;
        } });
    }

    @Test
    void addAndRemoveExplicitHydrogens() throws Throwable {
        mview(null, sdf.toString());
        edt(new Job() { public void run() { panel.setSelectedCellIndex(0); } });
        menu("hydrogenize");
        // Phenol has five ring H and one OH H: 7 heavy + 6 = 13.
        waitFor("phenol with six H atoms", new BooleanSupplier() { public boolean getAsBoolean() { return atoms(0) == 13; } });
        menu("dehydrogenize");
        // Removing them brings the count back to the seven heavy atoms.
        waitFor("phenol without H atoms", new BooleanSupplier() { public boolean getAsBoolean() { return atoms(0) == 7; } });
    }

    @Test
    void showFieldsListsAllFields() throws Throwable {
        mview(null, sdf.toString());
        menu("Show Fields");
        waitFor("fields under the structures", new BooleanSupplier() { public boolean getAsBoolean() {
            // All fields appear in stored order, ID then NAME. Cell 0 uses startsWith because
            // phenol also has the PPL field.
            return pane.getT(0) != null && pane.getT(0).startsWith("ID: 1\nNAME: phenol") && "ID: 2\nNAME: ethanol".equals(pane.getT(1));
        } });
    }

    @Test
    void tableOptionsRebuildTheTable() throws Throwable {
        mview(null, sdf.toString());
        menu("Options...");
        JDialog d = dialog("Recreate table");
        edt(new Job() { public void run() {
            // Combos are picked by tree order: the first sets rows and the second columns, and the
            // indexes chosen give the values in the inline comments.
            List<JComboBox> combos = find(d, JComboBox.class);
            combos.get(0).setSelectedIndex(0); // rows 1
            combos.get(1).setSelectedIndex(2); // columns 3
            List<AbstractButton> bs = find(d, AbstractButton.class);
            // Buttons are matched by label; the check box is set before OK so the dialog applies
            // it.
            for (AbstractButton b : bs) if ("Show SMILES".equals(b.getText())) { b.setSelected(true); break; }
            for (AbstractButton b : bs) if ("OK".equals(b.getText())) { b.doClick(); break; }
        } });
        waitFor("three columns, one row, SMILES shown", new BooleanSupplier() {
            public boolean getAsBoolean() { return pane.getParams().contains("cols=3\nvisibleRows=1\n") && "Oc1ccccc1".equals(pane.getT(0)); }
        });
        List<JMenuItem> cb = new ArrayList<>();
        edt(new Job() { public void run() { collect(view.getJMenuBar(), "Show SMILES", cb); } });
        // The menu check box with the same command must take on the dialog's choice.
        assertTrue(cb.get(0).isSelected(), "Show SMILES menu check box follows the dialog");
    }

    /** File > Open over another file: the title, the subset options and a reload use the opened file. */
    @Test
    void openedFileIsTheOneTheOptionsReload() throws Throwable {
        mview(null, sdf.toString());
        // Six records with 1 to 6 carbons, so each cell's atom count shows which record it holds.
        final Path six = Files.writeString(dir.resolve("six.smi"), "C\nCC\nCCC\nCCCC\nCCCCC\nCCCCCC\n");
        menu("Open...");
        final JFileChooser fc = find(dialog("Open"), JFileChooser.class).get(0);
        edt(new Job() { public void run() { fc.setSelectedFile(six.toFile()); fc.approveSelection(); } });
        waitFor("six.smi shown", new BooleanSupplier() {
            // One atom in cell 0 and four in cell 3 show that six.smi replaced mols.sdf.
            public boolean getAsBoolean() { return atoms(0) == 1 && atoms(3) == 4; }
        });
        assertEquals("six.smi - MarvinView " + VersionInfo.MARVIN_VERSION, view.getTitle());
        menu("Options...");
        final JDialog d = dialog("Recreate table");
        edt(new Job() {
            public void run() {
                // The first text field in the dialog is taken as the starting index.
                JTextField start = find(d, JTextField.class).get(0);
                assertTrue(start.isEnabled(), "Starting index can be changed");
                start.setText("4");
                for (AbstractButton b : find(d, AbstractButton.class))
                    if ("OK".equals(b.getText())) b.doClick();
            }
        });
        waitFor("records 4 to 6 of six.smi", new BooleanSupplier() {
            // Starting at record 4 fills cells 0 to 2 with 4, 5 and 6 carbons, which come from the
            // opened file and not from the one named on the command line.
            public boolean getAsBoolean() { return atoms(0) == 4 && atoms(1) == 5 && atoms(2) == 6; }
        });
    }

    /** Clean in 3D: the cell painted during the clean paints whole molecules; the progress dialog is
     *  gone once the clean has ended. */
    @Test
    void clean3dPaintsNoHalfCleanedCellAndClosesItsDialog() throws Throwable {
        // A single macrocycle is read from standard input and shown in cell 0.
        mview("CC1C(=O)NC(CC2=CC=CC=C2)C(=O)NC(CCCCN)C(=O)NC(CC(C)C)C(=O)NC(CO)C(=O)NC(CC3=CC=C(O)C=C3)C(=O)NC(C)C(=O)N1\n", "-");
        edt(new Job() { public void run() { panel.setSelectedCellIndex(0); } });
        // The canvas is fetched once; the loop below paints it from the test thread while the
        // clean runs.
        final ViewCanvas canvas = panel.getCanvas(0);
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        menu("clean3d");
        long end = System.currentTimeMillis() + 120000;
        // Paints into an off-screen image until the molecule turns 3D or two minutes pass; a paint
        // that throws during the clean fails the test.
        while (live(0).getDim() != 3 && System.currentTimeMillis() < end) {
            Graphics g = img.getGraphics();
            canvas.paintGraphics(g, new Dimension(200, 200), false, 1, null, 0);
            g.dispose();
        }
        assertEquals(3, live(0).getDim());
        // The pause gives the progress dialog time to close after the dimension changes, before
        // the dialogs are checked.
        Thread.sleep(1500);
        edt(new Job() {
            public void run() {
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog) assertTrue(!w.isShowing(), ((JDialog) w).getTitle());
            }
        });
    }

    /** A cell past the records: getM in a format gives null and rotating it does nothing, without an exception. */
    @Test
    void emptyCellHasNoMoleculeAndIsNotRotated() throws Throwable {
        // Three columns by two rows make six cells, so cell 5 is past the five records.
        mview(null, "-c", "3", "-r", "2", sdf.toString());
        edt(new Job() { public void run() {
            assertEquals(null, pane.getM(5, "smiles"));
            pane.applyRotationMatrix(5);
        } });
    }
}
