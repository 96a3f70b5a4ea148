/*
 * Drives the plug-in manager through its string-keyed callback entry point as the viewer's panel
 * does, and checks the menus, the results and the saved options. Each test gets a fresh viewer
 * pane in an unshown frame and a manager initialised against that pane's MolPanel. user.home
 * points at a per-test temporary directory and is restored afterwards. The run helper starts
 * "runPlugin" on a separate thread because the modal options dialog blocks its caller. It finds
 * the new options window by polling, edits it and presses OK on the event thread, joins the
 * worker, and returns the result dialog. New windows are told apart from a snapshot taken before
 * each step.
 */
package beldetia.marvin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.SmilesImport;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Tools menu of the viewer through PluginManager's callbacks, called as MolPanel calls them:
 * menu queries after "init", "runPlugin" on a worker thread (its options dialog is modal),
 * "saveParameterSettings". Runs under a virtual display; user.home is a fresh directory.
 */
class PluginManagerTest {
    /**
     * JUnit injects a new empty directory for each test; init makes it the user's home, so
     * parameter files written by the manager land here.
     */
    @TempDir
    Path home;
    /**
     * Built on the event thread in init and added to a frame, so its component tree, MolPanel
     * included, exists before the manager is initialised.
     */
    MViewPane pane;
    /**
     * Field initialisers run once per test instance, so each test starts with its own manager;
     * optionsAreSavedAndReloaded swaps in a second one partway through.
     */
    PluginManager pm = new PluginManager();
    /** The molecule the plug-ins run on. */
    String smiles = "CCO";

    /**
     * Read once when the class loads, before any test changes it, so restoreHome can always put
     * the real value back.
     */
    static final String USER_HOME = System.getProperty("user.home");

    /**
     * Runs even when a test fails, so later tests don't inherit the temporary home.
     */
    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", USER_HOME);
    }

    @BeforeEach
    void init() throws Exception {
        // Set before "init" so every parameter file the manager reads or writes resolves under the
        // temporary directory.
        System.setProperty("user.home", home.toString());
        // The pane is created on the event thread inside the Runnable; invokeAndWait returns only
        // after the assignment to pane, so the test thread sees it.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { new JFrame().getContentPane().add(pane = new MViewPane()); } });
        // "init" answers with the manager itself, which is checked by identity.
        assertSame(pm, pm.callback("init", molPanel()));
    }

    /**
     * Returns the first MolPanel in the pane's pre-order tree walk; throws NoSuchElementException
     * if the pane holds none.
     */
    MolPanel molPanel() {
        for (Component k : all(pane))
            if (k instanceof MolPanel) return (MolPanel) k;
        throw new NoSuchElementException();
    }

    /**
     * Pre-order flattening: the component itself first, then each child's whole subtree in child
     * order. A component that is not a Container adds only itself.
     */
    static List<Component> all(Component c) {
        List<Component> l = new ArrayList<>(List.of(c));
        for (Component k : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
            l.addAll(all(k));
        return l;
    }

    /** The texts of labels, buttons and text fields, one a line. */
    static String text(Component c) {
        // Other component kinds add nothing. The line order follows the tree walk of all, and the
        // startsWith and endsWith checks below depend on that order.
        String s = "";
        for (Component k : all(c))
            s += k instanceof JLabel ? ((JLabel) k).getText() + "\n"
                 : k instanceof AbstractButton ? ((AbstractButton) k).getText() + "\n"
                 : k instanceof JTextComponent ? ((JTextComponent) k).getText() + "\n" : "";
        return s;
    }

    /**
     * The label must equal the button text exactly. The first match in tree order wins, and
     * NoSuchElementException means there is no such button.
     */
    static AbstractButton button(Component c, String label) {
        for (Component k : all(c))
            if (k instanceof AbstractButton && label.equals(((AbstractButton) k).getText())) return (AbstractButton) k;
        throw new NoSuchElementException();
    }

    /**
     * Checks up to 200 times, 50 ms apart, which is about ten seconds, for a showing window of the
     * given class that is not in old. Callers add each window they find to old, so later waits
     * pass over it.
     */
    static Window waitForNew(Class type, List<Window> old) throws Exception {
        // The sleep sits in the update clause, so the first scan runs at once and each later scan
        // follows a 50 ms pause.
        for (int i = 0; i < 200; ++i, Thread.sleep(50))
            for (Window w : Window.getWindows())
                if (w.isShowing() && type.isInstance(w) && !old.contains(w))
                    return w;
        throw new AssertionError("no new " + type.getSimpleName());
    }

    /** Runs the plug-in on ethanol from a worker thread as MolPanel.run does; edits and accepts
     *  its options dialog. Returns the (then closed) window that showed the outcome. */
    JDialog run(String key, Consumer<OptionsPane> edit) throws Exception {
        // The molecule is parsed from the smiles field on every call, so a test changes that field
        // before calling run.
        Molecule mol = new Molecule();
        new SmilesImport().readMol(smiles, mol);
        // Snapshot taken before the worker starts, so only windows the plug-in opens count as new.
        List<Window> old = new ArrayList<>(List.of(Window.getWindows()));
        // The arguments are the menu key, the molecule and 0. The callback blocks this worker
        // while the modal options dialog is open, which is why it must not run on the test thread.
        Thread t = new Thread() { public void run() { pm.callback("runPlugin", new Object[] {key, mol, 0}); } };
        t.start();
        OptionsPane options = (OptionsPane) waitForNew(OptionsPane.class, old);
        old.add(options);
        // The options window's title is the menu key followed by " Options".
        assertEquals(key + " Options", options.getTitle());
        try {
            // The edit runs on the event thread. An assertion failing inside the consumer comes
            // back out of invokeAndWait wrapped in an InvocationTargetException.
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { edit.accept(options); } });
        } finally {
            // OK is clicked in finally, so the modal dialog closes and the worker can end even
            // when the edit failed.
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { button(options, "OK").doClick(); } });
        }
        // Waits at most a minute; the next assertion fails if the plug-in is still running by
        // then.
        t.join(60000);
        assertFalse(t.isAlive());
        // The options window is already in old, so this wait returns the window that shows the
        // outcome.
        JDialog w = (JDialog) waitForNew(JDialog.class, old);
        // Disposed on the event thread; callers still read its title, size and components
        // afterwards.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { w.dispose(); } });
        return w;
    }

    @Test
    void toolsMenuListsThePluginsInTheirGroups() throws Exception {
        String groups = "";
        // getCount gives the number of plug-ins; each index is then asked for its group and its
        // menu text.
        for (int i = 0, n = (Integer) pm.callback("getCount", null); i < n; ++i) {
            String group = "[" + pm.callback("getGroup", i) + "]";
            // A group label is written only before the first plug-in of that group. For example,
            // after " [Protonation] pKa" the next plug-in of the same group adds just " Major
            // Microspecies".
            groups += (groups.contains(group) ? " " : " " + group + " ") + pm.callback("getMenu", i);
        }
        assertEquals(" [Elemental Analysis] Elemental Analysis IUPAC Name [Protonation] pKa Major Microspecies Isoelectric Point"
                     + " [Partitioning] logP logD [Charge] Charge Ion Charge Polarizability Huckel Analysis"
                     + " [Isomers] Tautomers Resonance Stereoisomers [Geometry] Polar Surface Area (2D)"
                     + " Molecular Surface Area (3D) Geometry Conformers [Other] Refractivity", groups);
        // the viewer's Tools menu, built by MolPanel from the same callbacks
        String menu = "";
        // Builds the Tools menu from the same manager state. Each item is cast to JMenu, one
        // submenu per group.
        JMenu tools = pane.makeToolsMenu();
        for (int i = 0; i < tools.getItemCount(); ++i) {
            JMenu sub = (JMenu) tools.getItem(i);
            menu += " [" + sub.getText() + "]";
            for (int j = 0; j < sub.getItemCount(); ++j)
                menu += " " + sub.getItem(j).getText();
        }
        // Both strings use the same " [group] item" layout, so equality means the menu matches the
        // callbacks item for item.
        assertEquals(groups, menu);
        // Index 1 is the second group in the expected order, Protonation.
        assertEquals('P', tools.getItem(1).getMnemonic());
    }

    @Test
    void elementalAnalysisAndPolarSurfaceAreaShowTheResultMoleculeWithItsValues() throws Exception {
        // An empty consumer leaves the options at their defaults.
        JDialog w = run("Elemental Analysis", new Consumer<OptionsPane>() { public void accept(OptionsPane o) { } });
        assertEquals("Elemental Analysis", w.getTitle());
        // One line per result label, in the order text walks the dialog.
        assertEquals("Mass = 46.07\nExact mass = 46.04\nFormula = C2H6O\nComposition = C (52.14%), H (13.13%), O (34.73%)\n",
                     text(w));
        // view[0] is cast to the ViewPanel showing the result. Its molecule at index 0 has the
        // three heavy atoms that CCO describes.
        Component[] view = w.getContentPane().getComponents();
        assertEquals(3, ((Molecule) ((ViewPanel) view[0]).callback("getMol", 0)).getAtomCount());
        w = run("Polar Surface Area (2D)", new Consumer<OptionsPane>() { public void accept(OptionsPane o) { } });
        assertEquals("Polar surface area = 20.23\n", text(w));
    }

    @Test
    void resonanceShowsEachResonanceStructureInItsCell() throws Exception {
        // An enolate, so a second form with the charge on carbon exists.
        smiles = "CC([O-])=C";
        JDialog w = run("Resonance", new Consumer<OptionsPane>() {
            public void accept(OptionsPane o) {
            }
        });
        assertEquals("Resonance", w.getTitle());
        String forms = "";
        for (Component k : all(w)) {
            if (k instanceof ViewPanel) {
                // Indexes are asked in turn until getMol answers null, which ends that panel's
                // cells.
                for (int i = 0; ((ViewPanel) k).callback("getMol", i) != null; ++i)
                    forms += ((Molecule) ((ViewPanel) k).callback("getMol", i)).toFormat("smiles") + " ";
            }
        }
        // Every ViewPanel in the window adds its forms in tree order, each SMILES followed by a
        // space.
        assertEquals("CC([CH2-])=O CC([O-])=C ", forms);
    }

    @Test
    void tautomersAreRefusedInTheToolsMenu() throws Exception {
        smiles = "Oc1ccccn1";
        JDialog w = run("Tautomers", new Consumer<OptionsPane>() { public void accept(OptionsPane o) { } });
        assertEquals("Error", w.getTitle());
        // The refusal names the calculation class with its full package.
        assertTrue(text(w).contains("No valid license key has been found for beldetia.marvin.calculations.TautomerizationPlugin."), text(w));
    }

    @Test
    void licensedPluginShowsTheLicenceFieldAndIsRefused() throws Exception {
        JDialog w = run("logP", new Consumer<OptionsPane>() { public void accept(OptionsPane o) {
            // The licence field sits last before the buttons: its label, its empty text, then OK
            // and Cancel.
            assertTrue(text(o).endsWith("License key:\n\nOK\nCancel\n"), text(o));
        } });
        assertEquals("Error", w.getTitle());
        // The refusal message begins with the menu key and a colon.
        assertTrue(text(w).startsWith("logP: No valid license key has been found for beldetia.marvin.calculations.logPPlugin."),
                   text(w));
    }

    @Test
    void optionsAreSavedAndReloaded() throws Exception {
        // Clicking Mass turns that result off, so the outcome has no "Mass =" line.
        assertFalse(text(run("Elemental Analysis", new Consumer<OptionsPane>() { public void accept(OptionsPane o) {
            button(o, "Mass").doClick();
        } })).contains("Mass ="));
        // Writes the options as the run above left them.
        pm.callback("saveParameterSettings", null);
        String saved = Files.readString(home.resolve(".beldetia/ElementalAnalyserPluginParameters.properties"));
        // Mass is gone from the comma-separated type list, and the other types keep their order.
        assertTrue(saved.contains("\ntype=exactmass,formula,composition\n"), saved);
        // A new manager must read the saved file during init, so the selections checked below come
        // from disk and not from memory.
        pm = new PluginManager();
        pm.callback("init", molPanel());
        JDialog w = run("Elemental Analysis", new Consumer<OptionsPane>() { public void accept(OptionsPane o) {
            assertFalse(button(o, "Mass").isSelected());
            assertTrue(button(o, "Exact mass").isSelected());
        } });
        // With Mass off, Exact mass becomes the first line.
        assertTrue(text(w).startsWith("Exact mass = 46.04\n"), text(w));
    }

    /** The licence refusal's window shows its message on its lines and fits the screen. */
    @Test
    void licenceRefusalWindowFitsTheScreen() throws Exception {
        JDialog w = run("logP", new Consumer<OptionsPane>() {
            public void accept(OptionsPane o) {
            }
        });
        // Only the width is compared, against the screen size the toolkit reports.
        assertTrue(w.getWidth() <= Toolkit.getDefaultToolkit().getScreenSize().width, w.getWidth() + " pixels wide");
    }

    /** Atom count with an empty atomic number: the options dialog answers it and stays open. */
    @Test
    void emptyAtomicNumberIsAnsweredByTheOptionsDialog() throws Exception {
        // Same set-up as run, written inline because the options dialog must stay open after OK is
        // refused.
        final Molecule mol = new Molecule();
        new SmilesImport().readMol("CCO", mol);
        List<Window> old = new ArrayList<>(List.of(Window.getWindows()));
        Thread t = new Thread() {
            public void run() {
                pm.callback("runPlugin", new Object[] {"Elemental Analysis", mol, 0});
            }
        };
        t.start();
        final OptionsPane options = (OptionsPane) waitForNew(OptionsPane.class, old);
        old.add(options);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // After Atom count is selected, the field holding "6" is emptied.
                button(options, "Atom count").doClick();
                for (Component k : all(options))
                    if (k instanceof JTextField && "6".equals(((JTextField) k).getText()))
                        ((JTextField) k).setText("");
            }
        });
        // invokeLater instead of invokeAndWait: the click opens a modal error dialog, and waiting
        // for the click would block the test thread until that dialog closed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button(options, "OK").doClick();
            }
        });
        // The options window is already in old, so the first new JDialog is the error message.
        final JDialog message = (JDialog) waitForNew(JDialog.class, old);
        try {
            assertEquals("Error", message.getTitle());
            assertTrue(text(message).contains("Atomic number counted: an integer is expected.\n"), text(message));
        } finally {
            // Disposed in finally, so a failed assertion leaves no modal dialog behind.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    message.dispose();
                }
            });
        }
        // The refused OK leaves the options dialog open for correction.
        assertTrue(options.isShowing());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Cancel ends the modal loop; the worker then returns from runPlugin and must end
                // within the join below.
                button(options, "Cancel").doClick();
            }
        });
        t.join(60000);
        assertFalse(t.isAlive());
    }
}
