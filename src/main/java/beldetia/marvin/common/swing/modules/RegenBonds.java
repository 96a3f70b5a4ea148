/*
 * Runs a modal dialog that asks for a bond length cut-off, per-element maximum connection counts
 * and whether to guess bond types, then rebuilds the bonds of the panel's molecules from atomic
 * coordinates. A "show" callback stores the caller's settings, builds the dialog from four stacked
 * panels and blocks until the dialog closes. Pressing OK validates and parses the fields, commits
 * them to the shared fields and calls the BondsFromCoords module on one cell or on every cell. The
 * get callbacks afterwards report the committed values.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows a dialog window that asks the bond cutoff value according to which the
 * bonds should be regenerated
 */

public class RegenBonds implements beldetia.marvin.util.CallbackIface,
                                   ActionListener {
    /**
     * Set by the "show" callback and used by calc to fetch documents and repaint cells.
     */
    private MolPanel molPanel;
    /**
     * Cell to process; a negative value means no single cell was chosen (see calc).
     */
    private int cellIndex;
    private JDialog dialog;
    /**
     * Starts true each time the dialog is shown and is cleared only after a successful OK, so it
     * tells showDialog whether the user confirmed.
     */
    private boolean canceled;
    private JTextField bondFudgeTextField;
    /**
     * Committed cut-off; overwritten only when OK succeeds.
     */
    private double bondFudgeValue;
    private JTextField maxBondsTextField;
    private JCheckBox guessBondsCheckBox;
    private boolean guessBondsValue;
    /**
     * Indexed by atomic number; Integer.MAX_VALUE marks an element with no limit, and index 0 is
     * never displayed.
     */
    private int[] maxBonds;

    /**
     * Dispatches on msg: "show" expects obj to be an Object[] of {MolPanel, Integer cell index,
     * Double cut-off, Boolean guess flag, int[] max bonds}, and the three "get" messages return
     * the committed values; any other message returns null.
     */
    public Object callback(String msg, Object obj) {
        if (msg.equals("show")) {
            Object[] data = (Object[])obj;
            molPanel = (MolPanel)data[0];
            cellIndex = (Integer)data[1];
            bondFudgeValue = (Double)data[2];
            guessBondsValue = (Boolean)data[3];
            int[] maxBonds1 = (int[])data[4];
            // Copying the array keeps edits made in the dialog from reaching the caller's array
            // until it asks for them.
            maxBonds = new int[maxBonds1.length];
            System.arraycopy(maxBonds1, 0, maxBonds, 0, maxBonds.length);
            Component parent = molPanel;
            // Climbs the component tree to the enclosing Frame, which the modal JDialog needs as
            // its owner.
            while (!(parent instanceof Frame))
                parent = parent.getParent();
            dialog =
                new JDialog((Frame)parent,
                            "Regenerate Bonds from Atomic Coordinates", true);
            // One GridBagConstraints object is reused for every row, so fill and insets set for a
            // row carry over to the rows below it.
            GridBagLayout gridbag;
            dialog.getContentPane().setLayout(gridbag = new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets.left = 10;
            constraints.insets.right = 10;
            gridbag.setConstraints(addBondFudgePanel(dialog), constraints);
            constraints.gridy++;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            gridbag.setConstraints(addMaxConnectionsPanel(dialog), constraints);
            constraints.gridy++;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            gridbag.setConstraints(addGuessBondsPanel(dialog), constraints);
            constraints.anchor = GridBagConstraints.CENTER;
            // Adds vertical space above the button row only.
            constraints.insets.top = 20;
            constraints.gridy++;
            constraints.gridwidth = 2;
            constraints.fill = GridBagConstraints.NONE;
            gridbag.setConstraints(addOkCancelPanel(dialog), constraints);
            dialog.pack();

            // Centers the dialog on the panel through reflection; the Class objects are cached in
            // static fields, and any failure is ignored so the dialog still appears at its default
            // position.
            try {
                if (jDialogClass == null) {
                    jDialogClass = classForName("javax.swing.JDialog");
                }
                Method setLocation =
                    jDialogClass.getMethod("setLocationRelativeTo",
                                            new Class[] {
                                                (componentClass == null ?
                                                 (componentClass =
                                                    classForName("java.awt.Component")
                                                 ) :
                                                 componentClass)
                                                }
                                            );
                setLocation.invoke(dialog, new Object[] {molPanel});
            } catch (Exception e) {
            }
            // Blocks here because the dialog is modal; the dialog is disposed only after the user
            // closes it.
            showDialog();
            dialog.dispose();
        } else if (msg.equals("getBondFudge")) {
            return new Double(bondFudgeValue);
        } else if (msg.equals("getGuessBonds")) {
            return new Boolean(guessBondsValue);
        } else if (msg.equals("getMaxBonds")) {
            // Returns a copy so the caller cannot alter the stored limits.
            int[] maxBonds1 = new int[maxBonds.length];
            System.arraycopy(maxBonds, 0, maxBonds1, 0, maxBonds1.length);
            return maxBonds1;
        }
        return null;
    }

    /**
     * Both buttons send their action command to actionPerformed on this object.
     */
    protected JPanel addOkCancelPanel(JDialog dialog) {
        JPanel okCancelPanel = new JPanel();
        dialog.getContentPane().add(okCancelPanel);
        JButton button;
        okCancelPanel.add(button = new JButton("OK"));
        button.setActionCommand("ok");
        button.setMnemonic('O');
        button.addActionListener(this);

        okCancelPanel.add(button = new JButton("Cancel"));
        button.setActionCommand("cancel");
        button.setMnemonic('C');
        button.addActionListener(this);

        return okCancelPanel;
    }

    /**
     * Field is prefilled with the current cut-off, so bondFudgeValue must be set before this panel
     * is built.
     */
    protected JPanel addBondFudgePanel(JDialog dialog) {
        JPanel fudgePanel;
        dialog.getContentPane().add(fudgePanel = new JPanel());
        fudgePanel.setBorder(BorderFactory.createCompoundBorder
                                (BorderFactory.createTitledBorder("Bond length cut-off")
                                , BorderFactory.createEmptyBorder(0, 5, 5, 5)
                                )
                            );
        GridBagLayout gridbag;
        fudgePanel.setLayout
            (gridbag = new GridBagLayout());

        JLabel label;
        fudgePanel.add(label = new JLabel("Value:"));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.right = 10;
        gridbag.setConstraints(label, constraints);

        fudgePanel.add(bondFudgeTextField = new JTextField(5));
        bondFudgeTextField.setText(String.valueOf(bondFudgeValue));
        constraints.gridx++;
        gridbag.setConstraints(bondFudgeTextField, constraints);

        // label 2
        JLabel label2;
        fudgePanel.add(label2 = new JLabel("Two atoms can be connected if they are closer than the"));
        constraints.gridy++;
        gridbag.setConstraints(label2, constraints);

        // label 3
        JLabel label3;
        fudgePanel.add(label3 = new JLabel("sum of their covalent radii times the cut-off value."));
        constraints.gridy++;
        gridbag.setConstraints(label3, constraints);

        return fudgePanel;
    }

    /**
     * Shows the current limits in the same format the parser in actionPerformed accepts.
     */
    protected JPanel addMaxConnectionsPanel(JDialog dialog) {
        JPanel maxConnectionsPanel;
        dialog.getContentPane().add(maxConnectionsPanel = new JPanel());
        maxConnectionsPanel.setBorder(BorderFactory.createCompoundBorder
                                (BorderFactory.createTitledBorder("Maximum Number of Connections")
                                , BorderFactory.createEmptyBorder(0, 5, 5, 5)
                                )
                            );
        GridBagLayout gridbag;
        maxConnectionsPanel.setLayout(gridbag = new GridBagLayout());

        JLabel label;
        maxConnectionsPanel.add(label = new JLabel("Values:"));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.right = 10;
        gridbag.setConstraints(label, constraints);

        maxConnectionsPanel.add(maxBondsTextField = new JTextField(20));
        StringBuffer maxBondsText = new StringBuffer();
        boolean empty = true;
        // Starts at 1 and skips unlimited entries, so with limits only for H and C the text
        // becomes "H1, C4".
        for (int i = 1; i < maxBonds.length; i++)
            if (maxBonds[i] < Integer.MAX_VALUE) {
                if (!empty)
                    maxBondsText.append(", ");
                maxBondsText.append(MolAtom.symbolOf(i));
                maxBondsText.append(String.valueOf(maxBonds[i]));
                empty = false;
            }
        maxBondsTextField.setText(maxBondsText.toString());
        constraints.gridx++;
        gridbag.setConstraints(maxBondsTextField, constraints);

        // label 2
        JLabel label2;
        maxConnectionsPanel.add(label2 = new JLabel("Comma-separated list of elements and maximum"));
        constraints.gridy++;
        gridbag.setConstraints(label2, constraints);

        // label 3
        JLabel label3;
        maxConnectionsPanel.add(label3 = new JLabel("co-ordination numbers. Example: \"H1, C4, Cl1\""));
        constraints.gridy++;
        gridbag.setConstraints(label3, constraints);

        return maxConnectionsPanel;
    }

    /**
     * Checkbox starts at the stored guess flag; its state is read only when OK succeeds.
     */
    protected JPanel addGuessBondsPanel(JDialog dialog) {
        JPanel guessBondsPanel;
        dialog.getContentPane().add(guessBondsPanel = new JPanel());
        guessBondsPanel.setBorder(BorderFactory.createCompoundBorder
                                (BorderFactory.createTitledBorder("Bond types, atom charges, implicit hydrogens")
                                , BorderFactory.createEmptyBorder(0, 5, 5, 5)
                                )
                            );
        GridBagLayout gridbag;
        guessBondsPanel.setLayout(gridbag = new GridBagLayout());

        guessBondsPanel.add(guessBondsCheckBox = new JCheckBox("Try to guess"));
        guessBondsCheckBox.setSelected(guessBondsValue);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets.right = 10;
        gridbag.setConstraints(guessBondsCheckBox, constraints);

        // label 2
        JLabel label2;
        constraints.gridy++;
        guessBondsPanel.add(label2 = new JLabel("Warning! This information cannot be determined from"));
        gridbag.setConstraints(label2, constraints);

        // label 3
        JLabel label3;
        constraints.gridy++;
        guessBondsPanel.add(label3 = new JLabel("atomic coordinates accurately."));
        gridbag.setConstraints(label3, constraints);

        return guessBondsPanel;
    }

    /**
     * Keeps the cut-off from before the dialog opened and puts it back unless a successful OK
     * cleared canceled.
     */
    private void showDialog() {
        double bondFudgeValue0 = bondFudgeValue;
        canceled = true;
        dialog.setVisible(true);
        // The modal setVisible(true) returns only after the OK handler has finished, so
        // canceled=false from that handler is already visible here.
        if (canceled)
            bondFudgeValue = bondFudgeValue0;
    }

    /**
     * Handles the two buttons; a parse error shows a message and returns with the dialog still
     * open and no field changed.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals("ok")) {
            double bondFudge;
            try {
                bondFudge = Double.valueOf(bondFudgeTextField.getText()).doubleValue();
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "Bond cut-off must be a real number",
                                                "Invalid value", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Starts from a fresh table in which every element is unlimited, so elements left out
            // of the text lose their previous limit.
            int[] maxBonds1 = new int[maxBonds.length];
            try {
                for (int i = 0; i < maxBonds1.length; i++)
                    maxBonds1[i] = Integer.MAX_VALUE;
                // Commas, semicolons and whitespace all separate entries, so "H1;C4" and "H1 C4"
                // parse the same as "H1, C4".
                StringTokenizer st = new StringTokenizer(maxBondsTextField.getText(), ",; \t\r\n");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    int i = 0;
                    // Reads the leading letters but stops before the last character, so at least
                    // one character remains for the number; for "Cl1" the symbol is "Cl" and i
                    // ends at 2.
                    for (; i < token.length() - 1; i++) {
                        char c = token.charAt(i);
                        if ((!(c >= 'a'  &&  c <= 'z'))  &&
                            (!(c >= 'A'  &&  c <= 'Z')))
                            break;
                    }
                    // Skips tokens that start with a non-letter or consist of a single character,
                    // such as "4" or "C".
                    if (i <= 0)
                        continue;
                    int type = MolAtom.numOf(token.substring(0, i));
                    // Skips symbols that numOf does not map to a positive atomic number.
                    if (type <= 0)
                        continue;
                    int i0 = i;
                    int n = 0;
                    // Builds the count from the following digits, so "C4" gives n=4; parsing stops
                    // at the first non-digit.
                    for (; i < token.length(); i++) {
                        char c = token.charAt(i);
                        if (!(c >= '0'  &&  c <= '9'))
                            break;
                        n = 10*n + (c-'0');
                    }
                    // Skips tokens with no digit right after the symbol, such as "Cx".
                    if (i <= i0)
                        continue;
                    maxBonds1[type] = n;
                }
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog,
                                                "Syntax error in definition of the maximum number of connection",
                                                "Invalid value", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // All fields are committed together only after both texts have parsed.
            bondFudgeValue = bondFudge;
            System.arraycopy(maxBonds1, 0, maxBonds, 0, maxBonds1.length);
            guessBondsValue = guessBondsCheckBox.isSelected();
            // Hides the dialog first so the modal wait in showDialog can end; the bonds are then
            // rebuilt from the new values.
            dialog.setVisible(false);
            calc();
            canceled = false;
        } else if (cmd.equals("cancel")) {
            dialog.setVisible(false);
        }
    }

    /**
     * Removes every existing bond so the module starts from molecules with no edges.
     */
    private void clearBonds(Molecule[] mols) {
        for (int i = 0; i < mols.length; i++)
            mols[i].removeAllEdges();
    }

    /**
     * Loads BondsFromCoords and passes it {molecules, Double cut-off, Integer 1 or 0 for the guess
     * flag, max bonds array}; a security exception goes to the panel's firewall handler and any
     * other throwable is reported as a module error.
     */
    private void calc() {
        CallbackIface bondsFromCoords =
            (CallbackIface)MarvinModule.load("BondsFromCoords", molPanel);
        try {
            int sele = cellIndex;
            int nCells = molPanel.getMolCount();
            // A panel with a single cell is treated as if that cell were selected.
            if (sele < 0  &&  nCells == 1)
                sele = 0;
            Object[] data = new Object[4];
            data[1] = new Double(bondFudgeValue);
            data[2] = new Integer(guessBondsValue ? 1 : 0);
            data[3] = maxBonds;
            // Without a selection, each cell that has a document and molecules is cleared, rebuilt
            // and repainted in turn.
            if (sele < 0) {
                for (int i = 0; i < nCells; i++) {
                    MDocument doc = molPanel.getDocument(i);
                    if (doc == null)
                        continue;
                    Molecule[] mols = doc.getAllNonEmptyMolecules();
                    data[0] = mols;
                    if (mols == null)
                        continue;
                    clearBonds(mols);
                    bondsFromCoords.callback(null, data);
                    molPanel.repaintMolComponent(i);
                }
                return;
            }
            MDocument doc = molPanel.getDocument(sele);
            if (doc != null) {
                Molecule[] mols = doc.getAllNonEmptyMolecules();
                clearBonds(mols);
                data[0] = mols;
                bondsFromCoords.callback(null, data);
                molPanel.repaintMolComponent(sele);
            }
        } catch (java.lang.SecurityException ex) {
            molPanel.firewallError(ex, null);
        } catch (Throwable t) {
            molPanel.error("Error in module BondsFromCoords", t);
        }
    }

    /**
     * Turns a missing class into an Error, so it is not caught as a plain Exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class componentClass;
    static Class jDialogClass;
}
