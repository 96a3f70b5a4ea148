/*
 * Drives MSpacePluginDisplay through the same string-keyed callback sequence that a plug-in
 * display uses, then inspects the resulting Swing dialog, its scene components, the surface's
 * vertex colours and the value labels, reading private fields by reflection. Two tests click the
 * scene's popup Palette menu and check that surface colours and labels follow the new palette, or
 * that monochrome labels do not. One test runs the TPSA plug-in end to end through
 * CalculatorPluginDisplay with the mspace option set. Another builds a van der Waals grid around
 * one carbon and checks the marching-cubes mesh for radius, normal direction and closed sphere
 * topology.
 */
package beldetia.marvin.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.calculations.Charge;
import beldetia.marvin.calculations.TPSAPlugin;
import beldetia.marvin.modules.SmilesImport;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.space.grid.AtomGrid;
import beldetia.marvin.space.grid.MarchingCubes;
import beldetia.marvin.space.monitor.Label;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The 3D display of plug-in results, fed as CalculatorPluginDisplay.createSpacePanel feeds it,
 * and the surface rule of its grid (runs under a virtual display).
 */
class MSpacePluginDisplayTest {

    /**
     * Parses the SMILES into a fresh Molecule; tests that need explicit hydrogens add them
     * afterwards.
     */
    static Molecule read(String smiles) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(smiles, m);
        return m;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses, so the field
     * must be declared on o's exact class or NoSuchFieldException is thrown.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Takes the first MolecularSurfaceComponent found with argument 1, the group holding the
     * surface-bearing molecule copy in the tests below; fails with IndexOutOfBoundsException if
     * the scene has none.
     */
    static MolecularSurfaceComponent surface(MSpacePluginDisplay d) {
        return (MolecularSurfaceComponent) d.mspace.getGraphicScene().getComponents(MolecularSurfaceComponent.class, 1).get(0);
    }

    /** Each value label shows its value and has the value's colour on the surface's palette. */
    static void assertLabelsFollowThePalette(MSpacePluginDisplay d) throws Exception {
        // Only the first molecule's label row and first value list are checked, one label per
        // value.
        Label[] labels = ((Label[][]) field(d, "labels"))[0];
        ArrayList values = (ArrayList) d.getResultValues().get(0);
        assertEquals(values.size(), labels.length);
        for (int i = 0; i < labels.length; ++i) {
            double v = ((Float) values.get(i)).doubleValue();
            // Locale.US keeps the decimal point a dot whatever the JVM default, so -0.4 gives
            // "-0.40".
            assertEquals(String.format(Locale.US, "%.2f", v), labels[i].getText());
            // The palette returns float RGB components in 0..1, which the float Color constructor
            // accepts directly.
            float[] rgb = surface(d).getPalette().getColor(v);
            assertEquals(new Color(rgb[0], rgb[1], rgb[2]), labels[i].getForegroundColor());
        }
    }

    @Test
    void atomValuesColourTheSurfaceAndTheirLabelsAlsoAfterAPaletteChange() throws Exception {
        Molecule mol = read("CC(=O)O");
        // Hydrogens are added before the charge calculation so every atom, hydrogens included,
        // gets a value and a label.
        mol.hydrogenize(true);
        Charge c = new Charge();
        c.setMolecule(mol);
        c.calcCharges();
        // all holds a reference to values itself, so the per-atom Floats added afterwards also
        // appear in the single per-molecule list passed to setResultValues.
        ArrayList values = new ArrayList(), all = new ArrayList(List.of(values));
        for (int i = 0; i < mol.getAtomCount(); ++i)
            values.add(Float.valueOf((float) c.getAccumulatedCharge(i)));
        // the calls of CalculatorPluginDisplay.createSpacePanel
        MSpacePluginDisplay d = new MSpacePluginDisplay(true, null);
        d.callback("setTitle", "Charge");
        d.callback("setMolecules", new Molecule[] {mol});
        d.callback("setResultValues", all);
        d.callback("setPrecision", Integer.valueOf(2));
        d.callback("setPalette", "Red to Blue");
        // One entry per molecule; null means no property text for it.
        d.callback("setPropertyTexts", new String[] {null});
        // The dialog is only requested after all settings are in place, so it is built from them.
        JDialog dialog = (JDialog) d.callback("getMSpaceDialog", null);
        assertEquals("Charge", dialog.getTitle());
        GraphicScene s = d.mspace.getGraphicScene();
        assertTrue(SwingUtilities.isDescendingFrom(s, dialog));
        assertEquals(1, s.getComponents(MoleculeComponent.class, 0).size()); // labelled copy
        assertEquals(1, s.getComponents(MoleculeComponent.class, 1).size()); // copy with surface
        assertTrue(surface(d).getSurface().isColored());
        // Cloned so the later comparison still has the old colours even if the surface rewrites
        // its array in place.
        byte[] before = surface(d).getSurface().getVertexColors().clone();
        HashSet colors = new HashSet();
        // Vertex colours are byte RGB triples; more than ten distinct triples shows the charges
        // vary the colour rather than painting one flat tint.
        for (int i = 0; i < before.length / 3; i++) colors.add(before[3 * i] + "," + before[3 * i + 1] + "," + before[3 * i + 2]);
        assertTrue(colors.size() > 10);
        assertLabelsFollowThePalette(d);
        // the popup menu's Palette item switches surface and labels to another palette
        JMenu palettes = (JMenu) ((JPopupMenu) field(s, "popup")).getComponent(4);
        assertEquals("Palette", palettes.getText());
        assertEquals("Blue to Red", palettes.getItem(1).getText());
        palettes.getItem(1).doClick();
        assertEquals("Blue to Red", surface(d).getPaletteString());
        assertFalse(Arrays.equals(before, surface(d).getSurface().getVertexColors()));
        assertLabelsFollowThePalette(d);
        dialog.dispose();
        // Disposing the dialog must leave the scene with no graphic components at all.
        assertTrue(s.getComponents(GraphicComponent.class, -1).isEmpty());
    }

    @Test
    void pluginDisplayWithMspaceOpensTheSurfaceDialog() throws Exception {
        TPSAPlugin plugin = new TPSAPlugin();
        CalculatorPluginDisplay display = new CalculatorPluginDisplay();
        display.setPlugin(plugin);
        display.setTitle("Polar Surface Area (2D)");
        Properties p = new Properties();
        // Both the plug-in and the display receive the same Properties.
        p.setProperty("mspace", "true"); // the display's "Display in MarvinSpace" option
        plugin.setParameters(p);
        display.setParameters(p);
        plugin.setMolecule(read("CCO"));
        assertTrue(plugin.run());
        // store() makes the display build its result; with mspace set, the result component is the
        // dialog.
        display.store();
        JDialog dialog = (JDialog) display.getResultComponent();
        assertEquals("Polar Surface Area (2D)", dialog.getTitle());
        MSpacePluginDisplay d = (MSpacePluginDisplay) field(dialog, "display");
        assertTrue(SwingUtilities.isDescendingFrom(d.mspace.getGraphicScene(), dialog));
        // Ethanol's only polar atom is the hydroxyl oxygen, whose topological polar surface area
        // contribution is 20.23.
        assertEquals("Polar surface area = 20.23", d.getPropertyTexts()[0]);
        assertTrue(surface(d).getSurface().getTriangles().length > 0);
        assertFalse(surface(d).getSurface().isColored()); // no per-atom values
        dialog.dispose();
    }

    @Test
    void singleAtomGivesAClosedSphereOfItsRadius() throws Exception {
        // A lone carbon whose van der Waals radius is 1.70 Å, so every surface vertex should lie
        // about 1.70 from its centre.
        MoleculeComponent carbon = new MoleculeComponent(read("[C]"));
        float[] at = new float[3];
        carbon.getAtomPosition(0, at);
        BoundingBox box = new BoundingBox();
        // The box corner is offset by uneven fractions of the 0.3 spacing so the atom centre falls
        // between grid points and the test does not pass only for an aligned grid.
        box.add(at[0] + 0.13f, at[1] - 0.27f, at[2] + 0.41f); // off the grid points
        AtomGrid grid = new AtomGrid(box, 0.3f, 0.3f, 0.3f, 1.4f);
        grid.setMoleculeInterface(carbon);
        grid.createGrid(MolecularSurfaceComponent.SURFACE_TYPE_VDW);
        SurfaceComponent s = new MarchingCubes(grid, grid.surfaceThreshold).generate();
        float[] v = s.getVertices(), n = s.getNormals();
        int[] t = s.getTriangles();
        double sum = 0, max = 0;
        for (int i = 0; i < v.length; i += 3) {
            // Distance from the atom centre, built from two nested hypot calls for the three axes.
            double r = Math.hypot(Math.hypot(v[i] - at[0], v[i + 1] - at[1]), v[i + 2] - at[2]);
            sum += r;
            max = Math.max(max, Math.abs(r - 1.70));
            // For unit normals, a dot product above 0.9·r means the normal points outward within
            // about 26 degrees of the radial direction.
            assertTrue(n[i] * (v[i] - at[0]) + n[i + 1] * (v[i + 1] - at[1]) + n[i + 2] * (v[i + 2] - at[2]) > 0.9 * r);
        }
        assertEquals(1.70, sum / (v.length / 3), 0.01);
        // Mean radius within 0.01 and every vertex within 0.03 of 1.70.
        assertTrue(max < 0.03, "" + max);
        // closed: every edge lies on two triangles, wound the same way (each directed edge once)
        HashSet edges = new HashSet();
        // Each directed edge may be added only once; a duplicate means two triangles with clashing
        // winding or an edge shared by more than two triangles.
        for (int i = 0; i < t.length; i += 3)
            for (int q = 0; q < 3; ++q)
                assertTrue(edges.add(t[i + q] + ">" + t[i + (q + 1) % 3]));
        for (Object e : edges)
            assertTrue(edges.contains(((String) e).replaceAll("(\\d+)>(\\d+)", "$2>$1")), (String) e);
        // V − E + F = 2 for a sphere; the set holds directed edges, so undirected edges are
        // size/2. An octahedron gives 6 − 12 + 8 = 2.
        assertEquals(2, v.length / 3 - edges.size() / 2 + t.length / 3); // Euler: a sphere
    }

    /** Monochrome labels stay black on white when another palette is chosen afterwards. */
    @Test
    void monochromeLabelsStayMonochromeAfterAPaletteChange() throws Exception {
        // Three values for the three heavy atoms of CCO, which are not hydrogenized here.
        ArrayList values = new ArrayList(List.of(Float.valueOf(-0.4f), Float.valueOf(0.1f), Float.valueOf(0.3f)));
        MSpacePluginDisplay d = new MSpacePluginDisplay(true, null);
        d.callback("setMolecules", new Molecule[] {read("CCO")});
        d.callback("setResultValues", new ArrayList(List.of(values)));
        d.callback("setPalette", "Red to Blue");
        d.callback("setPropertyTexts", new String[] {null});
        JDialog dialog = (JDialog) d.callback("getMSpaceDialog", null);
        JPopupMenu popup = (JPopupMenu) field(d.mspace.getGraphicScene(), "popup");
        JMenu labelMenu = (JMenu) popup.getComponent(5);
        assertEquals("Label", labelMenu.getText());
        // JMenu.getItem returns null for separators, hence the null check before matching the
        // action command.
        for (int i = 0; i < labelMenu.getItemCount(); ++i)
            if (labelMenu.getItem(i) != null && "Monochrome".equals(labelMenu.getItem(i).getActionCommand()))
                labelMenu.getItem(i).doClick();
        ((JMenu) popup.getComponent(4)).getItem(1).doClick(); // Palette > Blue to Red
        assertEquals("Blue to Red", surface(d).getPaletteString());
        for (Label l : ((Label[][]) field(d, "labels"))[0]) {
            assertEquals(Color.black, l.getForegroundColor());
            assertEquals(Color.white, l.getBackgroundColor());
        }
        dialog.dispose();
    }
}
