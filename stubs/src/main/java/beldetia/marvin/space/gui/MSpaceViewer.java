package beldetia.marvin.space.gui;

import beldetia.marvin.space.MSpaceEasy;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the 3D scene engine's viewer window, opened by the editor's and viewer's "3D
 * viewer" item. A dialog with the toolbar (measuring, moving, depth cue, clipping, colour mapper)
 * over the scene, and Display and Surface menus. Callbacks: "getMSpaceDialog" (parent component;
 * returns the dialog, or the Throwable that stopped it), "setSketchPanel", "setLayout"
 * (int[]{rows, columns}), "addMoleculeToEmptyCell" (Molecule; returns null or the Exception).
 */
public class MSpaceViewer implements CallbackIface {
    private static final String[] SURFACES = {"None", "van der Waals", "Connolly", "Solvent accessible", "Blobby"};
    private static final String[] COLORINGS = {"Constant", "AtomType", "ElectrostaticPotential"};

    private MSpaceEasy mspace;
    private JMSpaceToolBar toolBar;
    private JDialog dialog;
    private Object sketchPanel;
    private String surfaceType = "None";
    private String coloring = "Constant";

    public MSpaceViewer(boolean install, URL codebase) {
        this(install, codebase, false);
    }

    public MSpaceViewer(boolean install, URL codebase, boolean verbose) {
        mspace = new MSpaceEasy(1, 1, install, verbose, codebase);
    }

    public Object callback(String name, Object param) {
        try {
            if (name.equals("getMSpaceDialog"))
                return getMSpaceDialog((Component) param);
            if (name.equals("setSketchPanel"))
                sketchPanel = param;
            else if (name.equals("setLayout")) {
                int[] rc = (int[]) param;
                mspace.getGraphicScene().setLayout(rc[0], rc[1]);
            } else if (name.equals("addMoleculeToEmptyCell"))
                addMoleculeToEmptyCell((Molecule) param);
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    private JDialog getMSpaceDialog(Component parent) {
        Window w = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        dialog = w instanceof Frame ? new JDialog((Frame) w) : w instanceof Dialog ? new JDialog((Dialog) w) : new JDialog();
        dialog.setTitle("MarvinSpace");
        dialog.getContentPane().setLayout(new BorderLayout());
        GraphicScene scene = mspace.getGraphicScene();
        toolBar = new JMSpaceToolBar(scene);
        dialog.getContentPane().add(toolBar, BorderLayout.NORTH);
        mspace.addCanvas(dialog.getContentPane());
        mspace.setSize(800, 600);
        mspace.setProperty("Ligand.DrawType", "BallAndStick");
        mspace.setProperty("Ligand.Hydrogens", "true");
        dialog.setJMenuBar(createMenuBar());
        dialog.pack();
        return dialog;
    }

    /** The molecule goes to the first empty cell; with none left, the scene grows by a column. */
    private void addMoleculeToEmptyCell(Molecule mol) throws Exception {
        GraphicScene scene = mspace.getGraphicScene();
        int cell = 0;
        while (cell < scene.getCellCount() && !scene.isCellEmpty(cell))
            cell++;
        if (cell == scene.getCellCount()) {
            ArrayList mols = new ArrayList();
            for (int i = 0; i < scene.getCellCount(); i++)
                mols.addAll(scene.getComponents(MoleculeComponent.class, i));
            scene.removeAllComponents();
            scene.setLayout(1, cell + 1);
            for (int i = 0; i < mols.size(); i++)
                mspace.addMoleculeTo(((MoleculeComponent) mols.get(i)).getMolecule(), i);
        }
        MoleculeComponent mc = mspace.addMoleculeTo(mol, cell);
        if (!surfaceType.equals("None"))
            addSurface(mc);
        scene.refresh();
    }

    private void addSurface(MoleculeComponent mc) throws Exception {
        mspace.setProperty("Surface.Type", surfaceType);
        MolecularSurfaceComponent msc = mspace.computeSurface(mc);
        if (msc != null)
            msc.setDrawProperty("Surface.ColorType", coloring);
    }

    /** Computes the chosen surface around every molecule (or removes the surfaces). */
    private void setSurfaceType(String type) throws Exception {
        surfaceType = type;
        GraphicScene scene = mspace.getGraphicScene();
        ArrayList mols = new ArrayList();
        int[] cellOf = new int[0];
        for (int i = 0; i < scene.getCellCount(); i++) {
            ArrayList l = scene.getComponents(MoleculeComponent.class, i);
            for (int j = 0; j < l.size(); j++) {
                mols.add(((MoleculeComponent) l.get(j)).getMolecule());
                cellOf = java.util.Arrays.copyOf(cellOf, cellOf.length + 1);
                cellOf[cellOf.length - 1] = i;
            }
        }
        scene.removeAllComponents();
        for (int i = 0; i < mols.size(); i++) {
            MoleculeComponent mc = mspace.addMoleculeTo((Molecule) mols.get(i), cellOf[i]);
            if (!type.equals("None"))
                addSurface(mc);
        }
        updateColorMapper();
    }

    private void setColoring(String type) {
        coloring = type;
        mspace.setProperty("Surface.ColorType", type);
        updateColorMapper();
    }

    /** The colour mapper works while a surface is coloured by a value. */
    private void updateColorMapper() {
        ArrayList l = mspace.getGraphicScene().getComponents(MolecularSurfaceComponent.class, -1);
        boolean on = false;
        double min = 0, max = 0;
        for (int i = 0; i < l.size(); i++) {
            MolecularSurfaceComponent msc = (MolecularSurfaceComponent) l.get(i);
            if (msc.isColorMapperEnabled()) {
                min = on ? Math.min(min, msc.getMinimumMappedValue()) : msc.getMinimumMappedValue();
                max = on ? Math.max(max, msc.getMaximumMappedValue()) : msc.getMaximumMappedValue();
                on = true;
            }
        }
        toolBar.paletteChooser.setEnabled(on);
        if (on && min < max) {
            toolBar.paletteChooser.setMinimum(min);
            toolBar.paletteChooser.setMaximum(max);
        }
        mspace.getGraphicScene().refresh();
    }

    private JMenuBar createMenuBar() {
        JMenuBar bar = new JMenuBar();
        JMenu display = new JMenu("Display");
        addGroup(display, "Ligand.DrawType", MoleculeComponent.DRAW_TYPES, "BallAndStick");
        final JCheckBoxMenuItem h = new JCheckBoxMenuItem("Hydrogens", true);
        h.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mspace.setProperty("Ligand.Hydrogens", String.valueOf(h.isSelected()));
            }
        });
        display.addSeparator();
        display.add(h);
        display.addSeparator();
        JMenu bg = new JMenu("Background");
        addGroup(bg, "Background.Color", new String[] {"#000000", "#ffffff"}, "#000000");
        display.add(bg);
        JMenu reset = new JMenu("View");
        javax.swing.JMenuItem fit = new javax.swing.JMenuItem("Best fit");
        fit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mspace.callback("resetAll", null);
            }
        });
        reset.add(fit);
        JMenu surface = new JMenu("Surface");
        addGroup(surface, "surface", SURFACES, surfaceType);
        surface.addSeparator();
        addGroup(surface, "coloring", COLORINGS, coloring);
        surface.addSeparator();
        addGroup(surface, "Surface.DrawType", new String[] {"Dot", "Mesh", "Solid", "Transparent"}, "Solid");
        bar.add(display);
        bar.add(surface);
        bar.add(reset);
        return bar;
    }

    /** Radio items for the values of a scene setting, or of the viewer's own "surface"/"coloring". */
    private void addGroup(JMenu menu, final String key, String[] values, String selected) {
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < values.length; i++) {
            final String value = values[i];
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(value.startsWith("#")
                    ? (value.equals("#000000") ? "Black" : "White") : value, value.equals(selected));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        if (key.equals("surface"))
                            setSurfaceType(value);
                        else if (key.equals("coloring"))
                            setColoring(value);
                        else
                            mspace.setProperty(key, value);
                    } catch (Exception ex) {
                        new ErrorDialog(dialog, "MarvinSpace", "Cannot compute the surface: " + ex, null, false);
                    }
                }
            });
            group.add(item);
            menu.add(item);
        }
    }
}
