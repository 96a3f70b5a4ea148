/*
 * Shows a modal dialog where the user rescales an image before export, then asks the MolPanel to
 * build background images of the scaled size. modfunc, given an Object[], stores the caller's
 * size, absolute magnification, color, panel and format. It builds the size panel, any subclass
 * panels through addPanels, and the OK/Cancel row, then blocks in showDialog. While the dialog is
 * open, the focus and item listeners keep relMagValue and the compression fields current, and
 * badvalue stops OK from closing after a rejected entry. Later string commands read back the
 * stored magnification, background, scaled size or a format-specific export module.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Constructor;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Super class for dialogs invoked for a pre-export image modification.
 */
public class ImageExportOptsDialog extends MarvinModule
        implements ActionListener, ItemListener, FocusListener {

    /**
     * showDialog sets this to true before showing the dialog; only an OK press with no pending bad
     * value clears it.
     */
    protected boolean canceled;
    /**
     * Set by focusLost when a size field is rejected and cleared by every action, item and focus
     * event, so it only blocks the OK press that directly follows a rejection.
     */
    protected boolean badvalue = false;
    protected JDialog dialog;

    // background
    protected boolean encodeAlpha = false;
    /**
     * Shifted into the top byte in createBackgrounds, so only values 0 to 255 fit.
     */
    protected int alphaValue = 0;

    // color
    protected Color bgColor;

    // compression level
    protected JComboBox compressionLevelCombo;
    /**
     * Used directly as the combo index; the combo holds the ten levels 0 to 9, so 9 selects the
     * last entry.
     */
    protected int compressionLevel = 9;

    // compression
    protected JCheckBox compressionCheckBox;
    protected boolean compressionEnabled = false;

    /**
     * Both the producer of the background images and the starting point of the search for the
     * owning Frame.
     */
    private MolPanel molPanel;
    private String format;

    /**
     * The caller's own Dimension object; after OK its width and height are overwritten with the
     * scaled values.
     */
    private Dimension imageSize;

    private JTextField relMagTextField;
    private JTextField absMagTextField;
    private JTextField widthTextField;
    private JTextField heightTextField;
    /**
     * Absolute magnification supplied by the caller; the absolute field always shows absMagValue *
     * relMagValue.
     */
    private double absMagValue;
    /**
     * The single value from which all four size fields are recomputed, starting at 1.0 (unscaled).
     */
    private double relMagValue = 1.0;

    /**
     * Module for changing the image before rendering (background color, size, compression options).
     *
     * @param data    an array. Contents:<br>
     *                [0] image Dimension<br>
     *                [1] magnification<br>
     *                [2] Color of background<br>
     *                [3] MolPanel<br>
     *                [4] export type<br>
     *                [5] number of backgrounds to create.<br>
     *                Or a command string: "getMag", "getBackground", "getImageSize", "createExportModule".
     * @return the created backgrounds, the value asked for by the command string,
     * or null if the dialog was canceled
     */
    public Object modfunc(Object data) {
        // An array runs the dialog; any other argument is compared against the command strings.
        if (data instanceof Object[]) {
            Object[] dataa = (Object[]) data;

            imageSize = (Dimension) dataa[0];
            absMagValue = ((Double) dataa[1]).doubleValue();
            bgColor = (Color) dataa[2];
            molPanel = (MolPanel) dataa[3];
            format = (String) dataa[4];

            int numOfBgs = (Integer) dataa[5];

            // Walks up the parent chain from the panel; the loop has no other exit, so the panel
            // must sit inside a Frame.
            Frame frame = null;
            for (Component comp = molPanel; true; comp = comp.getParent()) {
                if (comp instanceof Frame) {
                    frame = (Frame) comp;
                    break;
                }
            }

            // Modal, so setVisible(true) in showDialog does not return until the dialog is hidden.
            dialog = new JDialog(frame, "Image Export Options", true);
            Container cp = dialog.getContentPane();
            GridBagLayout gbl = new GridBagLayout();
            cp.setLayout(gbl);
            GridBagConstraints gbc = new GridBagConstraints();

            // The size panel fills row 0 across two columns; later rows reuse the same constraints
            // object.
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets.top = 10;
            gbc.insets.left = 10;
            gbc.insets.right = 10;
            gbl.setConstraints(addSizePanel(dialog), gbc);

            // Subclasses add their rows here and must leave gbc.gridy on the last row they used,
            // because the button row is placed one row below it.
            addPanels(gbl, gbc, dialog);

            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridx = 0;
            gbc.gridy++;
            gbc.gridwidth = 2;
            gbc.insets.top = 20;
            gbl.setConstraints(addOkCancelPanel(dialog), gbc);

            // The modal dialog blocks this thread and serves the user
            // until some button pressed
            showDialog();
            // Disposed once showDialog returns; the listeners have already copied every value they
            // need into fields.
            dialog.dispose();

            if (!canceled) {
                // Adding 0.5 before truncating rounds to the nearest pixel, e.g. width 300 at
                // scale 1.5 gives 450.5, stored as 450.
                imageSize.width = (int) (0.5 + imageSize.width * relMagValue);
                imageSize.height = (int) (0.5 + imageSize.height * relMagValue);
                return createBackgrounds(imageSize, numOfBgs);
            }
        } else if (data.equals("getMag")) {
            // After a canceled dialog this is the value restored by showDialog, not the last value
            // typed.
            return new Double(relMagValue);
        } else if (data.equals("getBackground")) {
            return getBackground();
        } else if (data.equals("getImageSize")) {
            return imageSize;
        } else if (data.equals("createExportModule")) {
            return createExportModule();
        }
        return null;
    }

    /**
     * Returns the image size.
     *
     * @return image Dimension
     */
    public Dimension getImageSize() {
        return imageSize;
    }

    /**
     * Returns the selected bg color, with the alpha value if alpha is encoded and supported.
     *
     * @return the bg color
     */
    public Color getBackground() {
        Color ac = null;

        // isAlphaSupported returns false in this class, so the alpha branch only runs in
        // subclasses that override it.
        if (encodeAlpha && isAlphaSupported()) {
            try {
                Class[] args = new Class[]{Integer.TYPE, Integer.TYPE,
                                           Integer.TYPE, Integer.TYPE};
                // Looks up Color(int, int, int, int) by reflection and caches the class in
                // classColor; any exception leaves ac null, so the plain bgColor is returned.
                Constructor ctor = (classColor == null ? (classColor = classForName("java.awt.Color")) : classColor).getConstructor(args);

                Object[] values = new Object[]{new Integer(bgColor.getRed()), new Integer(bgColor.getGreen()),
                                               new Integer(bgColor.getBlue()), new Integer(alphaValue)
                };
                ac = (Color) ctor.newInstance(values);
            } catch (Exception e) {
            }
        }

        return ac == null ? bgColor : ac;
    }

    /**
     * Called after OK or Cancel button pushed.
     */
    public void actionPerformed(ActionEvent ev) {
        String command = ev.getActionCommand();

        // If focusLost has just rejected a field, this press only resets badvalue; a second press,
        // with the field restored, closes the dialog.
        if (command.equals("ok")) {
            // we check if the last textfield had good value
            if (!badvalue) {
                dialog.setVisible(false);
                canceled = false;
            }
        } else if (command.equals("cancel")) {
            // canceled stays true from showDialog, so the saved settings are restored.
            dialog.setVisible(false);
        }
        this.badvalue = false;
    }

    /**
     * ItemListener for checkboxes and combos.
     */
    public void itemStateChanged(ItemEvent ev) {
        Object source = ev.getSource();

        if (source == compressionCheckBox) {
            compressionEnabled = compressionCheckBox.isSelected();
        } else if (source == compressionLevelCombo) {
            // The index equals the level because the combo items are the strings "0" to "9" in
            // order.
            compressionLevel = compressionLevelCombo.getSelectedIndex();
        }
        badvalue = false;
    }

    /**
     * Not used for now.
     *
     * @param ev FocusEvent
     */
    public void focusGained(FocusEvent ev) {
    }

    /**
     * Size textfields' FocusListener.
     */
    public void focusLost(FocusEvent ev) {
        Object source = ev.getSource();
        badvalue = false;

        // if one of the "size" TextFields lost the focus
        if (source instanceof JTextField) {
            JTextField textField = (JTextField) source;

            if (textField == relMagTextField || textField == absMagTextField ||
                    textField == widthTextField || textField == heightTextField) {

                // The -1 default sends text that cannot be parsed into the rejection branch,
                // together with zero and negative numbers.
                double newValue = -1.0;

                try {
                    newValue = Double.valueOf(textField.getText()).doubleValue();
                } catch (NumberFormatException ignored) {
                }

                if (newValue > 0.0) {
                    if (textField == relMagTextField) {
                        relMagValue = newValue;
                    } else if (textField == absMagTextField) {
                        // Converts an absolute value to relative, e.g. absMagValue 2.0 and an
                        // entry of 3.0 give relMagValue 1.5.
                        relMagValue = newValue / absMagValue;
                    } else if (textField == widthTextField) {
                        // The entry is rounded to whole pixels before dividing, e.g. width 200 and
                        // an entry of 301.4 give 301 / 200 = 1.505.
                        relMagValue = (double) Math.round(newValue) / imageSize.width;
                    } else if (textField == heightTextField) {
                        relMagValue = (double) Math.round(newValue) / imageSize.height;
                    }

                    // set the other's size
                    relMagTextField.setText(String.valueOf(relMagValue));
                    absMagTextField.setText(String.valueOf(absMagValue * relMagValue));
                    widthTextField.setText(String.valueOf((int) (0.5 + relMagValue * imageSize.width)));
                    heightTextField.setText(String.valueOf((int) (0.5 + relMagValue * imageSize.height)));
                } else { // incorrect value, restore values
                    // Only the rejected field is reverted to the value implied by the last good
                    // relMagValue; the other fields are left as they are.
                    if (textField == relMagTextField) {
                        relMagTextField.setText(String.valueOf(relMagValue));
                    } else if (textField == absMagTextField) {
                        absMagTextField.setText(String.valueOf(absMagValue * relMagValue));
                    } else if (textField == widthTextField) {
                        widthTextField.setText(String.valueOf((int) (0.5 + relMagValue * imageSize.width)));
                    } else if (textField == heightTextField) {
                        heightTextField.setText(String.valueOf((int) (0.5 + relMagValue * imageSize.height)));
                    }
                    badvalue = true; // for the condition of OK button
                    JOptionPane.showMessageDialog(dialog,
                            "Scale and sizes must be a positive numbers.",
                            "Invalid value",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Creates the background images.
     *
     * @param size           image dimension
     * @param numOfBgs       image count to be created
     * @return the backgrounds created by the MolPanel
     */
    protected Object[] createBackgrounds(Dimension size, int numOfBgs) {
        // Without alpha encoding the background is forced fully opaque, whatever alpha bgColor
        // carries.
        int alpha = 0xff000000; // full opacity
        int colorVal = bgColor.getRGB();

        if (encodeAlpha && isAlphaSupported()) {
            // Example: alphaValue 128 gives 0x80000000, and with a color of 0xff336699 the result
            // is 0x80336699.
            alpha = (alphaValue << 24);
            colorVal &= 0xffffff; // cut old alfa
        }

        colorVal |= alpha; // add modified alpha

        // The panel receives the already-scaled size, the packed ARGB value and the number of
        // images to create.
        return molPanel.createBackgroundImages(size, colorVal, numOfBgs);
    }

    /**
     * Returns true if alpha channel is supported by VM.
     *
     * @return true if alpha channel is supported by VM
     */
    protected boolean isAlphaSupported() {
        // The base class reports no alpha support, so encodeAlpha and alphaValue have no effect
        // unless a subclass overrides this.
        return false;
    }

    /**
     * Creates a panel with the common size options (absolute and relative magnification, width and height).
     *
     * @param dialog dialog whose content pane receives the panel
     * @return panel
     */
    protected JPanel addSizePanel(JDialog dialog) {
        // The panel is added to the content pane here, but the caller sets its GridBag constraints
        // using the returned reference.
        JPanel panel;
        Container cp = dialog.getContentPane();
        cp.add(panel = new JPanel());
        GridBagLayout layout;
        panel.setLayout(layout = new GridBagLayout());
        Border border = (Border) BorderFactory.createTitledBorder("Size");
        panel.setBorder(BorderFactory.createCompoundBorder(border,
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        JLabel label;

        // Magnification
        panel.add(label = new JLabel("Relative scale:"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.right = 10;
        gbc.weighty = 1.0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        layout.setConstraints(label, gbc);

        panel.add(relMagTextField = new JTextField(17));
        relMagTextField.setText(String.valueOf(relMagValue));
        relMagTextField.addFocusListener(this);
        gbc.gridx++;
        gbc.insets.right = 0;
        layout.setConstraints(relMagTextField, gbc);

        panel.add(label = new JLabel("Absolute scale:"));
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.right = 10;
        layout.setConstraints(label, gbc);

        panel.add(absMagTextField = new JTextField(17));
        // Starts at relMagValue * absMagValue, which is the caller's magnification while the
        // relative scale is 1.0.
        absMagTextField.setText(String.valueOf(relMagValue * absMagValue));
        absMagTextField.addFocusListener(this);
        gbc.gridx++;
        gbc.insets.right = 0;
        layout.setConstraints(absMagTextField, gbc);

        // size
        JPanel pan = new JPanel();
        // A nested panel spanning both columns keeps width and height on one row under the scale
        // fields.
        panel.add(pan);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.insets.top = 5;
        layout.setConstraints(pan, gbc);

        gbc.gridwidth = 1;
        GridBagLayout gbl = new GridBagLayout();
        // A fresh constraints object for the nested panel, so outer settings such as the top inset
        // do not carry over.
        gbc = new GridBagConstraints();
        pan.setLayout(gbl);

        pan.add(label = new JLabel("Width:"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets.right = 10;

        gbl.setConstraints(label, gbc);

        pan.add(widthTextField = new JTextField(4));
        // Rounded the same way modfunc rounds the final size, so the field shows the width that
        // will actually be used.
        widthTextField.setText(String.valueOf((int) (0.5 + imageSize.width * relMagValue)));
        widthTextField.addFocusListener(this);
        gbc.gridx++;
        gbl.setConstraints(widthTextField, gbc);

        pan.add(label = new JLabel("Height:"));
        gbc.gridx++;
        gbl.setConstraints(label, gbc);

        pan.add(heightTextField = new JTextField(4));
        heightTextField.setText(String.valueOf((int) (0.5 + imageSize.height * relMagValue)));
        heightTextField.addFocusListener(this);
        gbc.gridx++;
        gbl.setConstraints(heightTextField, gbc);

        return panel;
    }

    /**
     * Adds OK and Cancel buttons to the dialog.
     * @param dialog dialog whose content pane receives the panel
     * @return panel
     *
     */
    protected JPanel addOkCancelPanel(JDialog dialog) {
        JPanel panel = new JPanel();
        Container cp = dialog.getContentPane();
        cp.add(panel);

        JButton okButton;
        panel.add(okButton = new JButton("OK"));
        okButton.setActionCommand("ok");
        okButton.setMnemonic('O');
        okButton.addActionListener(this);

        JButton cancelButton;
        panel.add(cancelButton = new JButton("Cancel"));
        cancelButton.setActionCommand("cancel");
        cancelButton.setMnemonic('C');
        cancelButton.addActionListener(this);

        return panel;
    }

    /**
     * Snapshots every setting the dialog can change so that a cancel can undo edits the listeners
     * have already applied.
     */
    protected void showDialog() {
        double origMagnificatoin = relMagValue;
        boolean enc_alpha = encodeAlpha;
        int alpha_val = alphaValue;
        boolean enc_compr = compressionEnabled;
        int compr_level = compressionLevel;

        // Any way of closing other than a valid OK press, including the Cancel button, is treated
        // as a cancel.
        canceled = true;
        dialog.pack();
        // Centers the dialog on the panel through a reflective call to setLocationRelativeTo; any
        // exception is ignored, leaving the dialog where pack placed it.
        try {
            (classJDialog == null ? (classJDialog = classForName("javax.swing.JDialog")) : classJDialog).getMethod("setLocationRelativeTo", new Class[]{classComponent == null ? (classComponent = classForName("java.awt.Component")) : classComponent}).invoke(dialog, new Object[]{molPanel});
        } catch (Exception ex) {
        }

        dialog.setVisible(true); // the modal dialog blocks this thread until hidden

        // restore the previous settings if canceled
        if (canceled) {
            // Only the settings snapshotted above are rolled back; imageSize is untouched because
            // modfunc scales it only after OK.
            encodeAlpha = enc_alpha;
            alphaValue = alpha_val;
            relMagValue = origMagnificatoin;
            compressionEnabled = enc_compr;
            compressionLevel = compr_level;
        }
    }

    /**
     * Hook for subclasses to add their own rows (for example the compression controls); it does
     * nothing in this class.
     */
    protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dialog) {
    }

    /**
     * Creates the suitable Export module.
     *
     * @return the corresponding MarvinModule
     */
    protected Object createExportModule() {
        // Capitalizes the format to form the module name, e.g. "png" becomes "PngExport"; an empty
        // format makes substring throw.
        String extName = format.substring(0, 1).toUpperCase() +
                format.substring(1).toLowerCase() +
                "Export";

        return MarvinModule.load(extName, molPanel);
    }

    /**
     * Adds the compression checkbox to the dialog.
     * @param dialog dialog whose content pane receives the checkbox
     * @return the checkbox
     *
     */
    protected JCheckBox addCompressionCheckBox(JDialog dialog) {
        JCheckBox checkBox = new JCheckBox("Compression");
        // Stored so that itemStateChanged can recognize events from this checkbox.
        compressionCheckBox = checkBox;

        checkBox.setSelected(compressionEnabled);
        checkBox.addItemListener(this);
        dialog.getContentPane().add(checkBox);

        return checkBox;
    }

    /**
     * Adds the compression Level panel to the dialog.
     * @param dialog dialog whose content pane receives the panel
     * @return panel
     *
     */
    protected JPanel addCompressionLevelPanel(JDialog dialog) {
        JPanel panel;
        Container cp = dialog.getContentPane();
        cp.add(panel = new JPanel());

        Border border = (Border)
                BorderFactory.createTitledBorder("Compression");
        panel.setBorder(BorderFactory.createCompoundBorder(border,
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gbl;
        panel.setLayout(gbl = new GridBagLayout());

        JLabel label;
        panel.add(label = new JLabel("Level:"));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.right = 10;
        gbl.setConstraints(label, gbc);

        // Labels "0" to "9", so the combo index and the compression level are the same number.
        String[] levels = new String[10];
        for (int i = 0; i < levels.length; ++i) {
            levels[i] = String.valueOf(i);
        }

        panel.add(compressionLevelCombo = new JComboBox(levels));
        // The current level must lie between 0 and 9, the valid index range for this combo.
        compressionLevelCombo.setSelectedIndex(compressionLevel);
        compressionLevelCombo.addItemListener(this);

        return panel;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so it can
     * be called inside the lazy-cache expressions without a checked exception.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * These three fields are filled on first use by the reflective calls in getBackground and
     * showDialog, then reused.
     */
    static Class classColor;
    static Class classComponent;
    static Class classJDialog;
}
