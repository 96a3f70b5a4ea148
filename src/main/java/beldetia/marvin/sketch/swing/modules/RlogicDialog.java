/*
 * Edits the R-logic of every R-group in an R-group molecule through a non-modal dialog with one
 * row per R-group. The dialog is built once and reused. Each "show" rebuilds its rows from the
 * molecule's current R-logic words and ranges. OK checks every range first, then packs each row
 * back into a word and stores it, records the edit with the editor and repaints. Cancel, a
 * successful OK and the window's close button all close through the sketch panel. The panel has to
 * be set with "setSketchPanel" before "show", because messages, the owner window and closing all
 * go through it.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The R-logic dialog of Structure › Attributes: for each R-group of the edited R-group
 * molecule, its occurrence range, whether only hydrogen may stand at unfilled R sites (RestH),
 * and the R-group that must be present if this one is ("if ... then"). The R-logic word packs
 * the R-group ID, the then-ID with its flag and the RestH sign bit (RgMolecule.RG_*).
 */
public class RlogicDialog implements CallbackIface, ActionListener {
    private static final ResourceBundle RESOURCES;
    static {
        ResourceBundle rb = null;
        try {
            rb = MolPanel.getResourceBundle(RlogicDialog.class.getName());
        } catch (MissingResourceException e) {
            System.err.println("RlogicDialog.properties not found");
            System.exit(1);
        }
        RESOURCES = rb;
    }

    private SketchPanel sketchPanel;
    private RgMolecule rgmol;
    private JDialog dialog;
    private JTextField[] ranges;
    private JCheckBox[] resth;
    private JComboBox[] thens;
    private JButton ok, cancel;

    /**
     * "setSketchPanel" sets the editor panel; "show" shows the dialog for the given molecule.
     */
    public Object callback(String name, Object obj) {
        // Any other name is ignored, and every call returns null.
        if (name.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) obj;
        } else if (name.equals("show")) {
            show((Molecule) obj);
        }
        return null;
    }

    private void show(Molecule mol) {
        // A plain molecule, or an R-group molecule with no R-groups, only gets an information
        // message; the dialog and rgmol stay as they were.
        if (!(mol instanceof RgMolecule) || ((RgMolecule) mol).getRgroupCount() == 0) {
            JOptionPane.showMessageDialog(sketchPanel, RESOURCES.getString("noRgroups"),
                    RESOURCES.getString("title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        rgmol = (RgMolecule) mol;
        // Closing the window does nothing by itself, so a click on the close button goes through
        // the same sketch panel call as Cancel.
        if (dialog == null) {
            Window w = SwingUtilities.getWindowAncestor(sketchPanel);
            // The dialog has an owner only when the panel's window is a Frame; the false makes it
            // non-modal.
            dialog = new JDialog(w instanceof Frame ? (Frame) w : null, RESOURCES.getString("title"), false);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    sketchPanel.closeRlogicDialog(dialog);
                }
            });
        }
        // Both the table and the buttons are rebuilt, so rows always match the current R-groups,
        // and actionPerformed compares against the new ok button.
        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(createTable(), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(ok = new JButton(MolPanel.getLabelResource(MolPanel.GRESOURCES, "ok")));
        buttons.add(cancel = new JButton(MolPanel.getLabelResource(MolPanel.GRESOURCES, "cancel")));
        ok.addActionListener(this);
        cancel.addActionListener(this);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        sketchPanel.showWindow(dialog);
    }

    /** One row per R-group: R#, occurrence, RestH, if-then. */
    private JPanel createTable() {
        // Row i and the entry i of ranges, resth and thens refer to the molecule's R-group index
        // i, the index used by getRlogic and setRlogic.
        int n = rgmol.getRgroupCount();
        ranges = new JTextField[n];
        resth = new JCheckBox[n];
        thens = new JComboBox[n];
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets.left = c.insets.right = 4;
        c.anchor = GridBagConstraints.WEST;
        String[] heads = {"rgroup", "occurrence", "restH", "ifThen"};
        for (int k = 0; k < heads.length; k++) {
            c.gridx = k;
            p.add(new JLabel(RESOURCES.getString(heads[k])), c);
        }
        // Item 0 is "none" and item k+1 is R-group k. For R-groups R1 and R3 the items are none,
        // R1, R3, and picking R3 (index 2) maps back to R-group index 1 in apply.
        String[] ids = new String[n + 1];
        ids[0] = RESOURCES.getString("none");
        for (int i = 0; i < n; i++) {
            ids[i + 1] = "R" + rgmol.getRgroupId(i);
        }
        for (int i = 0; i < n; i++) {
            int logic = rgmol.getRlogic(i);
            c.gridy = i + 1;
            c.gridx = 0;
            p.add(new JLabel("R" + rgmol.getRgroupId(i)), c);
            c.gridx = 1;
            p.add(ranges[i] = new JTextField(rgmol.getRlogicRange(i), 8), c);
            c.gridx = 2;
            p.add(resth[i] = new JCheckBox("", (logic & RgMolecule.RG_RESTH) != 0), c);
            c.gridx = 3;
            p.add(thens[i] = new JComboBox(ids), c);
            // Without the flag the combo box keeps its first item, "none". A then-ID that is not
            // an R-group of this molecule also shows as "none".
            if ((logic & RgMolecule.RG_ID2_FLAG) != 0) {
                int then = (logic & RgMolecule.RG_ID2_MASK) >> RgMolecule.RG_ID2_OFF;
                int idx = rgmol.findRgroupIndex(then);
                thens[i].setSelectedIndex(idx >= 0 ? idx + 1 : 0);
            }
        }
        return p;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == ok) {
            // An improper range keeps the dialog open so the user can correct it.
            if (!apply()) {
                return;
            }
            sketchPanel.getEditor().historize();
            sketchPanel.repaintMolComponent(0);
        }
        sketchPanel.closeRlogicDialog(dialog);
    }

    /** Sets the edited R-logic; false (with a message) if a range is improper. */
    private boolean apply() {
        // All ranges are checked before any word is written, so a bad range in a later row leaves
        // the earlier rows unchanged too.
        int n = ranges.length;
        for (int i = 0; i < n; i++) {
            try {
                rgmol.checkRlogicRange(i, ranges[i].getText());
            } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(dialog, ex.getMessage(), RESOURCES.getString("title"),
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        for (int i = 0; i < n; i++) {
            // The word is rebuilt from the R-group's own masked ID. Bits of the old word that the
            // dialog does not show are not carried over.
            int logic = rgmol.getRgroupId(i) & RgMolecule.RG_ID_MASK;
            if (resth[i].isSelected()) {
                logic |= RgMolecule.RG_RESTH;
            }
            int t = thens[i].getSelectedIndex();
            if (t > 0) {
                // A then-choice at index t refers to R-group t-1. Its ID is shifted into the ID2
                // field and masked, and the flag marks the field as set.
                logic |= RgMolecule.RG_ID2_FLAG
                       | ((rgmol.getRgroupId(t - 1) << RgMolecule.RG_ID2_OFF) & RgMolecule.RG_ID2_MASK);
            }
            rgmol.setRlogic(i, logic);
            rgmol.setRlogicRange(i, ranges[i].getText());
        }
        return true;
    }
}
