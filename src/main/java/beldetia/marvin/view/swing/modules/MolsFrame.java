/*
 * Gathers its settings through callbacks, then "build" reads them once to make a selectable
 * ViewPanel grid. The grid gets one cell per molecule, optional labels, and select and close
 * buttons. "show" packs and displays the dialog. Settings given after "build" do not change the
 * grid. The select button copies the chosen molecule into the source cell of the MolPanel given
 * with "setMolPanel".
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A window listing molecules (conformers, isomers, tautomers) in a labelled grid. The select
 * button puts the selected molecule into the source cell of the panel the molecules came from.
 * Callbacks: "setTitle", "setSelectButton" (label), "setMolPanel", "setSourceCell",
 * "setVisibleRows", "setCols", "setMols" (Molecule[]), "setLabels" (String[]), "build", "show".
 */
public class MolsFrame extends JDialog implements CallbackIface, ActionListener {
    /**
     * Width and height, in the units of the panel's "param" property, of every molecule cell.
     */
    private static final int CELL_SIZE = 200;

    private MolPanel molPanel;
    private int sourceCell = 0;
    private int visibleRows = 2;
    private int cols = 2;
    /**
     * Starts empty so that "build" and the select button work when "setMols" was never called.
     */
    private Molecule[] mols = new Molecule[0];
    /**
     * May be null or shorter than the molecule array; cells past its end get no label.
     */
    private String[] labels;
    private final JButton select = new JButton("Select");
    /**
     * Created by "build"; actionPerformed reads its selection, so the buttons only work after a
     * build.
     */
    private ViewPanel viewPanel;

    public MolsFrame(Frame owner) {
        super(owner);
    }

    public MolsFrame(Dialog owner) {
        super(owner);
    }

    public Object callback(String name, Object arg) {
        if (name.equals("setTitle")) {
            setTitle((String) arg);
        } else if (name.equals("setSelectButton")) {
            select.setText((String) arg);
        } else if (name.equals("setMolPanel")) {
            molPanel = (MolPanel) arg;
        } else if (name.equals("setSourceCell")) {
            sourceCell = ((Integer) arg).intValue();
        } else if (name.equals("setVisibleRows")) {
            visibleRows = ((Integer) arg).intValue();
        } else if (name.equals("setCols")) {
            cols = ((Integer) arg).intValue();
        } else if (name.equals("setMols")) {
            mols = (Molecule[]) arg;
        } else if (name.equals("setLabels")) {
            labels = (String[]) arg;
        } else if (name.equals("build")) {
            build();
        } else if (name.equals("show")) {
            pack();
            setLocationRelativeTo(molPanel);
            // Without a MolPanel the dialog is simply made visible.
            if (molPanel != null) {
                molPanel.showWindow(this);
            } else {
                setVisible(true);
            }
        }
        return null;
    }

    private void build() {
        // Columns are cols clamped to the molecule count, at least one. With cols 2 and 5
        // molecules, c is 2 and rows is 3. With cols 4 and 3 molecules, c is 3 and rows is 1. With
        // no molecules, c is 1 and rows is 0.
        int c = Math.max(1, Math.min(cols, mols.length));
        int rows = (mols.length + c - 1) / c;
        // The panel's dimension comes from the first molecule, or 2 when there are none.
        viewPanel = new ViewPanel(null, mols.length > 0 ? mols[0].getDim() : 2, null);
        Properties p = new Properties();
        p.put("rows", String.valueOf(Math.max(1, rows)));
        p.put("cols", String.valueOf(c));
        p.put("visibleCols", String.valueOf(c));
        // Visible rows are clamped to the real row count and to at least one. With visibleRows 2
        // and 3 rows this gives 2; with 1 row it gives 1.
        p.put("visibleRows", String.valueOf(Math.max(1, Math.min(visibleRows, rows))));
        p.put("layout", ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1");
        p.put("param", ":M:" + CELL_SIZE + ":" + CELL_SIZE + ":L:12b");
        p.put("selectable", "true");
        p.put("editable", "0");
        p.put("detachable", "false");
        viewPanel.setProperties(p);
        viewPanel.setBorderWidth(1);
        for (int i = 0; i < mols.length; i++) {
            if (labels != null && i < labels.length) {
                // Each label is set before its molecule is loaded; an index at or past the end of
                // the labels array gets none.
                viewPanel.setL(i, labels[i]);
            }
            // Every molecule goes into its own cell i as a one-element array.
            viewPanel.molLoaded(new Molecule[] {mols[i]}, i);
        }
        getContentPane().add(viewPanel, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        select.addActionListener(this);
        buttons.add(select);
        JButton close = new JButton(MolPanel.getLabelResource(MolPanel.GRESOURCES, "close"));
        close.setActionCommand("close");
        close.addActionListener(this);
        buttons.add(close);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
    }

    public void actionPerformed(ActionEvent e) {
        // Close is told apart by its action command; any other action is treated as the select
        // button.
        if ("close".equals(e.getActionCommand())) {
            dispose();
            return;
        }
        int sel = viewPanel.getSelectedCellIndex();
        // With only one molecule and nothing selected, that molecule counts as chosen.
        if (sel < 0 && mols.length == 1) {
            sel = 0;
        }
        // A missing or out-of-range selection shows an error dialog and changes nothing.
        if (sel < 0 || sel >= mols.length) {
            JOptionPane.showMessageDialog(this, "Select a molecule first.",
                                          "No molecule selected", JOptionPane.ERROR_MESSAGE);
        } else if (molPanel != null) {
            // The source cell receives the result of cloneMolecule, not the listed molecule
            // itself.
            molPanel.updateMol(sourceCell, mols[sel].cloneMolecule());
        }
    }
}
