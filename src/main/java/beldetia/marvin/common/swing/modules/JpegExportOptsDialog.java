/*
 * Adds a JPEG quality setting from 0 to 100, defaulting to 90, to the shared image export options
 * dialog. A titled panel with a text field is added through the addPanels hook, and the field is
 * checked whenever it loses focus. The accepted value is copied into each JpegExport module that
 * createExportModule builds. If the dialog ends canceled, the quality in effect before it opened
 * is restored.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.modules.JpegExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JpegExportOptsDialog extends ImageExportOptsDialog {
    /**
     * Last accepted quality; the field falls back to it when input is rejected.
     */
    private int qualityValue = 90;
    private JTextField qualityTextField;

	protected Object createExportModule() {
		JpegExport module = new JpegExport();
		module.qualityValue = qualityValue;
		return module;
	}

	//Dialog showing
    protected void showDialog() {
    	// Saved so that a canceled dialog does not keep a quality typed while it was open.
    	int oldvalue = qualityValue;
        super.showDialog();
        if (canceled) qualityValue = oldvalue;
    }

    protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dialog) {
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbl.setConstraints(addQualityPanel(dialog), gbc);
    }

	//FocusListener
	public void focusLost(FocusEvent e) {
		super.focusLost(e);
        Object obj = e.getSource();
        if (obj instanceof JTextField) {
            JTextField tf = (JTextField)obj;
            if (tf == qualityTextField) {
                // Starting at -1 makes text that cannot be parsed fall outside the range and be
                // rejected. Input is read as a double and rounded, so 85.6 becomes 86 and is
                // written back as "86", while 100.6 rounds to 101 and is refused.
                double val = -1.;
                try {
                    val = Double.valueOf(tf.getText()).doubleValue();
                }
                catch (NumberFormatException exc) {}
                int val2int = (int)Math.round(val);
                if (val2int >= 0 && val2int <= 100) {
                    qualityValue = val2int;
                    qualityTextField.setText(String.valueOf(val2int));
                }
                else {
                    qualityTextField.setText(String.valueOf(qualityValue));
                    // Flags the bad input for the parent dialog after the field has been reset to
                    // the previous accepted value.
                    badvalue = true;
                    JOptionPane.showMessageDialog(dialog, "Quality must be an integer in the range 1...100.", "Invalid value", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
	}

    /**
     * Lays out a label, the field and a hint on row 0, then two more hint lines in the hint's
     * column on rows 1 and 2. The panel is added to the content pane here and returned so the
     * caller can set its constraints.
     */
    protected JPanel addQualityPanel(JDialog dialog) {
        JPanel qp = new JPanel();
        dialog.getContentPane().add(qp);
        qp.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder("Quality"),
                        BorderFactory.createEmptyBorder(0,5,5,5)));
        GridBagLayout gbl = new GridBagLayout();
        qp.setLayout(gbl);
        JLabel lab;
        qp.add(lab = new JLabel("Value:"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.right = 10;
        gbl.setConstraints(lab, gbc);
        qp.add(qualityTextField = new JTextField(3));
        qualityTextField.setText(String.valueOf(qualityValue));
        qualityTextField.addFocusListener(this);
        gbc.gridx++;
        gbl.setConstraints(qualityTextField, gbc);
        qp.add(lab = new JLabel("Integer between 0 and 100."));
        gbc.gridx++;
        gbc.insets.right = 0;
        gbl.setConstraints(lab, gbc);
        qp.add(lab = new JLabel("Higher quality means lower"));
        gbc.gridy++;
        gbl.setConstraints(lab, gbc);
        qp.add(lab = new JLabel("compression rate."));
        gbc.gridy++;
        gbl.setConstraints(lab, gbc);
        return qp;
    }
}
