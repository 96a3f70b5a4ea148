/*
 * Builds and runs a modal dialog that edits a document's page layout: its main molecule's title,
 * the multipage switch, the page grid, the paper size and the four margins. A host drives it
 * through callback, handing over the sketch panel, the canvas and a molecule or document before
 * sending "show", which builds the widgets from a cloned PageSettings and opens the dialog from a
 * one-shot timer. Edited fields are parsed on focus loss and written into that clone. OK
 * revalidates every field, sets the paper size, installs the clone on the document and refreshes
 * the canvas and panel, while Cancel only disposes the dialog.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * One instance listens to its own actions, its timer, the text fields and the checkbox, so each
 * handler tells events apart by source identity or by command string.
 */
public class DocumentSettings implements CallbackIface, ActionListener, FocusListener, ItemListener {
    /**
     * Scale between the margin numbers shown in the fields and those stored in PageSettings: a
     * left margin of 2 entered is stored as 2 * 4.2 = 8.4, and 8.4 is shown again as 8.4 / 4.2 =
     * 2.0.
     */
    public static final double HORIZONTAL_MARGIN_UNIT = 4.2;
    /**
     * Negative, so vertical margins change sign between field and storage: a top margin of 2
     * entered is stored as -8.4, and -8.4 / -4.2 reads back as 2.0.
     */
    public static final double VERTICAL_MARGIN_UNIT = -4.2;
    public static final double DEFAULT_LETTER_WIDTH = 612.0;
    public static final double DEFAULT_LETTER_HEIGHT = 792.0;
    public static final double DEFAULT_A4_WIDTH = 594.0;
    public static final double DEFAULT_A4_HEIGHT = 846.0;
    public static final double DEFAULT_A5_WIDTH = 423.0;
    public static final double DEFAULT_A5_HEIGHT = 594.0;
    public static final double DEFAULT_B5_WIDTH = 498.0;
    public static final double DEFAULT_B5_HEIGHT = 708.0;

    /**
     * The MOL pairs are what OK writes as page width and height for the chosen size, and the
     * widths are what the size box matches against exactly when it opens; the heights are negative
     * like VERTICAL_MARGIN_UNIT.
     */
    public static final double DEFAULT_LETTER_MOL_WIDTH = 35.7;
    public static final double DEFAULT_LETTER_MOL_HEIGHT = -46.2;
    public static final double DEFAULT_A4_MOL_WIDTH = 34.65;
    public static final double DEFAULT_A4_MOL_HEIGHT = -49.35;
    public static final double DEFAULT_A5_MOL_WIDTH = 24.675;
    public static final double DEFAULT_A5_MOL_HEIGHT = -34.65;
    public static final double DEFAULT_B5_MOL_WIDTH = 29.05;
    public static final double DEFAULT_B5_MOL_HEIGHT = -41.3;

    /**
     * Built anew by init on every "show"; null until the first one.
     */
    private JDialog dialog = null;
    private SketchPanel sketchPanel;
    private MAction okAction;
    private MAction cancelAction;
    /**
     * Names the job of the next timer tick; only "show" is acted on.
     */
    private String timerTask = null;
    private JTextField rowCountTextField;
    private JTextField columnCountTextField;
    private JTextField leftTextField;
    private JTextField rightTextField;
    private JTextField topTextField;
    private JTextField bottomTextField;
    /**
     * Reflects only the most recent focusLost, since each focus loss resets it to true; it is
     * reset again after every OK or Cancel.
     */
    private boolean isValueProper = true;
    private MDocument document;
    private Molecule molecule = null;
    /**
     * Working copy taken from the document by setMol or setDocument; all widgets read it and all
     * edits go into it until OK hands it to setPageSettings.
     */
    private PageSettings pageSettings = null;
    private SketchCanvas sketchCanvas = null;
    private JComboBox comboBox;
    private JCheckBox checkBox;
    private JTextField titleTextField;

    private static final ResourceBundle RESOURCES;

    static {
        ResourceBundle rb = null;
        try {
            // Without the bundle no label could be built, so a missing one ends the whole JVM with
            // exit status 1 instead of failing later.
            rb = MolPanel.getResourceBundle(DocumentSettings.class.getName());
        } catch(MissingResourceException mre) {
            System.err.println("DocumentSettings.properties not found");
            System.exit(1);
        }
        RESOURCES = rb;
    }

    /**
     * Captured once when the class is loaded, so it holds whatever look and feel UIManager had at
     * that moment.
     */
    public final static LookAndFeel DEFAULT_LOOKANDFEEL = UIManager.getLookAndFeel();

    /**
     * Both actions report back to this object, whose actionPerformed tells them apart by the
     * command strings "ok" and "cancel".
     */
    public DocumentSettings() {
        okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
        okAction.addActionListener(this);
        cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
        cancelAction.addActionListener(this);
    }

    /**
     * Dispatches on the method string and always returns null; unknown names are ignored.
     * "setSketchPanel" and either "setMol" or "setDocument" must come before "show", because init
     * walks up from the sketch panel and the widgets read pageSettings; "setSketchCanvas" is
     * needed before OK.
     */
    public Object callback(String method, Object data) {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) data;
        } else if (method.equals("show")) {
            // Each "show" builds a fresh dialog and fresh widgets, so they reflect the current
            // pageSettings.
            init();
            dialog.pack();
            timerTask = "show";
            // Opening is deferred by 20 ms on a non-repeating Swing timer so that callback returns
            // before the modal dialog's setVisible call blocks; the tick arrives in
            // actionPerformed with timerTask set to "show".
            Timer t = new Timer(20, this);
            t.setRepeats(false);
            t.start();
        } else if (method.equals("setMol")) {
            // From a molecule, the document is the one it belongs to; the page settings are cloned
            // either way, so the document keeps its own until OK.
            molecule = (Molecule) data;
            document = molecule.getDocument();
            pageSettings = (PageSettings) document.getPageSettings().clone();
        } else if (method.equals("setDocument")) {
            document = (MDocument) data;
            // From a document, the molecule is its main molecule graph, which supplies the title
            // field.
            molecule = (Molecule) document.getMainMoleculeGraph();
            pageSettings = (PageSettings) document.getPageSettings().clone();
        } else if (method.equals("setSketchCanvas")) {
            sketchCanvas = (SketchCanvas) data;            
        }
        return null;
    }

    /**
     * Creates the modal dialog over the window that holds the sketch panel, then lays out two
     * rows: the settings panel, which takes all spare height, and the OK/Cancel buttons, which
     * only stretch sideways and sit at the bottom.
     */
    private void init() {
        Component c;
        // Climbs the parent chain until a Window is reached or the chain ends.
        for (c = sketchPanel; c != null && ! (c instanceof Window); c = c.getParent()) {
            ;
        }
        if (c instanceof Dialog) {
            dialog = new JDialog((Dialog) c, true);
        } else if (c instanceof Frame) {
            dialog = new JDialog((Frame) c, true);
        }
        dialog.setTitle(RESOURCES.getString("documentSettings"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        Container cp = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        cp.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.weightx = 1.0; gbc.weighty = 1.0;
        gbc.insets.top = 5; gbc.insets.left = 5; gbc.insets.right = 5; gbc.insets.bottom = 0;
        // Rows count on from the row the shared top-left constraints start at; each ++gridy moves
        // the next panel one row down.
        ++gbc.gridy;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(addSettingsPanel(), gbc);
        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.top = 2; gbc.insets.bottom = 1;
        gbc.weighty = 0.0;
        ++gbc.gridy;
        gbl.setConstraints(addOkCancelPanel(), gbc);
    }

    /**
     * Builds the five subpanels first and only then places them, in the order title, document
     * type, grid, size, margins, and adds the result to the dialog's content pane.
     */
    private JPanel addSettingsPanel() {
        JPanel p = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        p.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.right = gbc.insets.left = 10;
        JPanel sizePanel = createDocumentSizePanel();
        JPanel titlePanel = createTitlePanel();
        // Creation order matters: building the type panel can fire itemStateChanged while the grid
        // and margin fields are not yet built, and that handler may raise zero row or column
        // counts to 1 before the grid panel reads them.
        JPanel typePanel = createDocumentTypePanel();
        JPanel gridPanel = createDocumentGridPanel();
        JPanel marginsPanel = createMarginsPanel();
        ++gbc.gridy;
        p.add(titlePanel);
        gbl.setConstraints(titlePanel, gbc);
        ++gbc.gridy;
        p.add(typePanel);
        gbl.setConstraints(typePanel, gbc);
        ++gbc.gridy;
        p.add(gridPanel);
        gbl.setConstraints(gridPanel, gbc);
        ++gbc.gridy;
        p.add(sizePanel);
        gbl.setConstraints(sizePanel, gbc);
        ++gbc.gridy;
        p.add(marginsPanel);
        gbl.setConstraints(marginsPanel, gbc);
        // init only sets constraints on the returned panel, so the panel has to be added here.
        dialog.getContentPane().add(p);
        return p;
    }

    /**
     * The field starts with the molecule's name; it is read only when OK is pressed, and focusLost
     * skips it.
     */
    private JPanel createTitlePanel(){
        JLabel titleLabel;
        JPanel titlePanel;
        GridBagLayout gbl;
        GridBagConstraints gbc;
        titlePanel = SwingUtil.createSubPanel(RESOURCES.getString("documentTitle"));
        gbl = new GridBagLayout();
        titlePanel.setLayout(gbl);
        gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        titleLabel = new JLabel(RESOURCES.getString("title") + ":");
        titlePanel.add(titleLabel);
        gbl.setConstraints(titleLabel, gbc);
        titleTextField = new JTextField(15);
        titlePanel.add(titleTextField);
        if (molecule != null) {
            titleTextField.setText(molecule.getName());
        }
        titleTextField.addFocusListener(this);
        gbc.weightx = 1.0; gbc.weighty = 1.0; ++gbc.gridx;
        gbl.setConstraints(titleTextField, gbc);
        return titlePanel;
    };

    /**
     * Two rows, left and right then top and bottom, each field showing its PageSettings margin
     * divided by its unit and editable only while multipage is on.
     */
    private JPanel createMarginsPanel() {
        JLabel label;
        JPanel marginsPanel;
        GridBagLayout gbl;
        GridBagConstraints gbc;
        marginsPanel = SwingUtil.createSubPanel(RESOURCES.getString("margins"));
        gbl = new GridBagLayout();
        marginsPanel.setLayout(gbl);
        gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        label = new JLabel(RESOURCES.getString("left") + ":");
        marginsPanel.add(label);
        gbl.setConstraints(label, gbc);
        leftTextField = new JTextField(5);
        marginsPanel.add(leftTextField);
        leftTextField.setText(String.valueOf(pageSettings.getLeftMargin() / HORIZONTAL_MARGIN_UNIT));
        leftTextField.addFocusListener(this);
        leftTextField.setEditable(pageSettings.isEnabled());
        gbc.weightx = 1.0; gbc.weighty = 1.0; ++gbc.gridx;
        gbl.setConstraints(leftTextField, gbc);
        label = new JLabel(RESOURCES.getString("right") + ":");
        ++gbc.gridx;
        marginsPanel.add(label);
        gbl.setConstraints(label, gbc);
        rightTextField = new JTextField(5);
        marginsPanel.add(rightTextField);
        rightTextField.setText(String.valueOf(pageSettings.getRightMargin() / HORIZONTAL_MARGIN_UNIT));
        rightTextField.addFocusListener(this);
        rightTextField.setEditable(pageSettings.isEnabled());
        gbc.weightx = 1.0; gbc.weighty = 1.0; ++gbc.gridx;
        gbl.setConstraints(rightTextField, gbc);
        // Weights and column are reset so the second row starts again at column 0.
        gbc.weightx = 0.0; gbc.weighty = 0.0; gbc.gridx = 0;
        ++gbc.gridy;
        label = new JLabel(RESOURCES.getString("top") + ":");
        marginsPanel.add(label);
        gbl.setConstraints(label, gbc);
        topTextField = new JTextField(5);
        marginsPanel.add(topTextField);
        topTextField.setText(String.valueOf(pageSettings.getTopMargin() / VERTICAL_MARGIN_UNIT));
        topTextField.addFocusListener(this);
        topTextField.setEditable(pageSettings.isEnabled());
        gbc.weightx = 1.0; gbc.weighty = 1.0; ++gbc.gridx;
        gbl.setConstraints(topTextField, gbc);
        ++gbc.gridx;
        label = new JLabel(RESOURCES.getString("bottom") + ":");
        marginsPanel.add(label);
        gbl.setConstraints(label, gbc);
        bottomTextField = new JTextField(5);
        marginsPanel.add(bottomTextField);
        bottomTextField.setText(String.valueOf(pageSettings.getBottomMargin() / VERTICAL_MARGIN_UNIT));
        bottomTextField.addFocusListener(this);
        bottomTextField.setEditable(pageSettings.isEnabled());
        gbc.weightx = 1.0; gbc.weighty = 1.0; ++gbc.gridx;
        gbl.setConstraints(bottomTextField, gbc);
        return marginsPanel;
    }

    /**
     * Adds the button row to the content pane itself and returns it so init can set its
     * constraints.
     */
    private Component addOkCancelPanel() {
        JPanel p = new JPanel();
        dialog.getContentPane().add(p);
        p.add(new ActionButton(okAction));
        p.add(new ActionButton(cancelAction));
        return p;
    }

    private JPanel createDocumentTypePanel() {
        JPanel documentTypePanel;
        GridBagLayout gbl;
        GridBagConstraints gbc;
        documentTypePanel = SwingUtil.createSubPanel(RESOURCES.getString("documentType"));
        gbl = new GridBagLayout();
        documentTypePanel.setLayout(gbl);
        gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        checkBox = new JCheckBox();
        checkBox.setLabel(RESOURCES.getString("multipageDocument"));
        // The listener is attached before setSelected, so page settings that are already enabled
        // fire a SELECTED event here, while the dialog is still being built.
        checkBox.addItemListener(this);
        checkBox.setActionCommand("checkBox");
        checkBox.setSelected(pageSettings.isEnabled());
        documentTypePanel.add(checkBox);
        gbl.setConstraints(checkBox, gbc);
        return documentTypePanel;
    };

    /**
     * Two rows of page counts, rows labelled with the "height" text and columns with the "width"
     * text, each followed by the same pages label; both are editable only in multipage mode.
     */
    private JPanel createDocumentGridPanel() {
        JLabel label;
        JPanel gridPanel;
        GridBagLayout gbl;
        GridBagConstraints gbc;
        gridPanel = SwingUtil.createSubPanel(RESOURCES.getString("documentGrid"));
        gbl = new GridBagLayout();
        gridPanel.setLayout(gbl);
        gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 5;
        label = new JLabel(RESOURCES.getString("height") + ":");
        gridPanel.add(label);
        gbl.setConstraints(label, gbc);
        rowCountTextField = new JTextField(5);
        gridPanel.add(rowCountTextField);
        rowCountTextField.setText(String.valueOf(pageSettings.getRowCount()));
        rowCountTextField.addFocusListener(this);
        rowCountTextField.setEditable(pageSettings.isEnabled());
        gbc.weightx = 1.0; gbc.weighty = 1.0; ++gbc.gridx;
        gbl.setConstraints(rowCountTextField, gbc);
        ++gbc.gridx;
        label = new JLabel(RESOURCES.getString("Settings.pages"));
        gridPanel.add(label);
        gbl.setConstraints(label, gbc);
        gbc.weightx = 0.0; gbc.weighty = 0.0; gbc.gridx = 0;
        ++gbc.gridy;
        label = new JLabel(RESOURCES.getString("width") + ":");
        gridPanel.add(label);
        gbl.setConstraints(label, gbc);
        columnCountTextField = new JTextField(5);
        gridPanel.add(columnCountTextField);
        columnCountTextField.setText(String.valueOf(pageSettings.getColumnCount()));
        columnCountTextField.addFocusListener(this);
        columnCountTextField.setEditable(pageSettings.isEnabled());
        gbc.weightx = 1.0; gbc.weighty = 1.0; ++gbc.gridx;
        gbl.setConstraints(columnCountTextField, gbc);
        ++gbc.gridx;
        label = new JLabel(RESOURCES.getString("Settings.pages"));
        gridPanel.add(label);
        gbl.setConstraints(label, gbc);
        return gridPanel;
    }

    private JPanel createDocumentSizePanel() {
        JLabel label;
        JPanel sizePanel;
        GridBagLayout gbl;
        GridBagConstraints gbc;
        sizePanel = SwingUtil.createSubPanel(RESOURCES.getString("documentSize"));
        gbl = new GridBagLayout();
        sizePanel.setLayout(gbl);
        gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;
        label = new JLabel(RESOURCES.getString("pageSize") + ":");
        sizePanel.add(label);
        gbl.setConstraints(label, gbc);
        String [] strings = {RESOURCES.getString("LETTER"),
                             RESOURCES.getString("A4"),
                             RESOURCES.getString("A5"),
                             RESOURCES.getString("B5")};
        comboBox = new JComboBox(strings);
        // Exact double comparison with the stored width; if none of the four widths matches, the
        // box keeps its default selection, the first item, and OK will apply that size.
        if (pageSettings.getWidth() == DEFAULT_LETTER_MOL_WIDTH) {
            comboBox.setSelectedItem(RESOURCES.getString("LETTER"));
        } else if (pageSettings.getWidth() == DEFAULT_A4_MOL_WIDTH) {
            comboBox.setSelectedItem(RESOURCES.getString("A4"));
        } else if (pageSettings.getWidth() == DEFAULT_A5_MOL_WIDTH) {
            comboBox.setSelectedItem(RESOURCES.getString("A5"));
        } else if (pageSettings.getWidth() == DEFAULT_B5_MOL_WIDTH) {
            comboBox.setSelectedItem(RESOURCES.getString("B5"));
        }
        // The box reports to actionPerformed, but its events come from neither a Timer nor an
        // MAction, so a selection change does nothing until OK reads the box.
        comboBox.addActionListener(this);
        sizePanel.add(comboBox);
        gbc.weightx = 1.0; gbc.weighty = 1.0; ++gbc.gridx;
        gbl.setConstraints(comboBox, gbc);
        return sizePanel;
    }

    /**
     * Nothing to do on focus gain; values are handled when a field loses focus.
     */
    public void focusGained(FocusEvent e) {}

    /**
     * Parses a page count or margin field as it loses focus, writes it into pageSettings and
     * rewrites the field in normalised form. Counts use Integer and margins Double; text that
     * fails to parse keeps the -1 sentinel, so it, like any negative number, leaves pageSettings
     * alone and sets isValueProper to false. Any other field, such as the title, is skipped and
     * leaves the flag true.
     */
    public void focusLost(FocusEvent e) {

        Object source = e.getSource();
        isValueProper = true;
        if (source instanceof JTextField) {
            JTextField field = (JTextField) source;
            // -1 stands for "not parsed" and fails the non-negative check below.
            double value = -1;
            if (field == rowCountTextField || field == columnCountTextField) {
                try {
                    // Decimal text such as "1.5" throws here, so it is rejected rather than
                    // truncated.
                    value = Integer.valueOf(field.getText()).intValue();
                } catch (NumberFormatException ex) {
                }
            } else if (field == leftTextField || field == rightTextField
                    || field == topTextField ||
                    field == bottomTextField) {
                try {
                    value = Double.valueOf(field.getText()).doubleValue();
                } catch (NumberFormatException ex) {
                }
            }
            if (field == rowCountTextField || field == columnCountTextField
                    || field == leftTextField ||
                    field == rightTextField || field == topTextField ||
                    field == bottomTextField) {

                // Zero is accepted, for counts as well as margins.
                if (value >= 0) {
                    if (field == rowCountTextField) {
                        pageSettings.setRowCount((int) value);
                        rowCountTextField.setText(String.valueOf((int) value));
                    } else if (field == columnCountTextField) {
                        pageSettings.setColumnCount((int) value);
                        columnCountTextField.setText(String.valueOf((int) value));
                    } else if (field == leftTextField) {
                        // Example: "2.50" is stored as 2.5 * 4.2 = 10.5 and the field is rewritten
                        // as "2.5".
                        pageSettings.setLeftMargin(value * HORIZONTAL_MARGIN_UNIT);
                        leftTextField.setText(String.valueOf(value));
                    } else if (field == rightTextField) {
                        pageSettings.setRightMargin(value * HORIZONTAL_MARGIN_UNIT);
                        rightTextField.setText(String.valueOf(value));
                    } else if (field == topTextField) {
                        // Example: "3" is stored as 3 * -4.2 = -12.6 and the field then shows
                        // "3.0".
                        pageSettings.setTopMargin(value * VERTICAL_MARGIN_UNIT);
                        topTextField.setText(String.valueOf(value));
                    } else if (field == bottomTextField) {
                        pageSettings.setBottomMargin(value * VERTICAL_MARGIN_UNIT);
                        bottomTextField.setText(String.valueOf(value));
                    }

                }
                else
                    isValueProper = false;
            }
        }
    }

    /**
     * Handles events by source: the show timer, the OK and Cancel actions, and anything else,
     * which is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source instanceof Timer) {
            if (timerTask.equals("show")) {
                dialog.setVisible(true);
            }
        } else if (source instanceof MAction) {
            String command = e.getActionCommand();
            if (command.equals("ok")) {
                // The main molecule's name is set before the fields are checked, so it stays
                // changed even when the error box follows.
                if(titleTextField.getText() != null){
                    MoleculeGraph mol = document.getMainMoleculeGraph();
                    if(mol != null && mol instanceof Molecule){
                        ((Molecule)mol).setName(titleTextField.getText());
                    }
                }
                // isValueProper covers only the field that last lost focus, so every numeric field
                // is parsed again here; counts must be whole numbers and all values non-negative.
                if (isValueProper && isFieldProper(rowCountTextField, true)
                        && isFieldProper(columnCountTextField, true)
                        && isFieldProper(leftTextField, false) && isFieldProper(rightTextField, false)
                        && isFieldProper(topTextField, false) && isFieldProper(bottomTextField, false)) {
                    // Items are compared with the localized resource strings they were built from.
                    String s = (String) comboBox.getSelectedItem();
                    if (s.equals(RESOURCES.getString("LETTER"))) {
                        pageSettings.setWidth(DEFAULT_LETTER_MOL_WIDTH);
                        pageSettings.setHeight(DEFAULT_LETTER_MOL_HEIGHT);
                    } else if (s.equals(RESOURCES.getString("A4"))) {
                        pageSettings.setWidth(DEFAULT_A4_MOL_WIDTH);
                        pageSettings.setHeight(DEFAULT_A4_MOL_HEIGHT);
                    } else if (s.equals(RESOURCES.getString("A5"))) {
                        pageSettings.setWidth(DEFAULT_A5_MOL_WIDTH);
                        pageSettings.setHeight(DEFAULT_A5_MOL_HEIGHT);
                    } else if (s.equals(RESOURCES.getString("B5"))) {
                        pageSettings.setWidth(DEFAULT_B5_MOL_WIDTH);
                        pageSettings.setHeight(DEFAULT_B5_MOL_HEIGHT);
                    }
                    // After the settings are installed, the dialog closes and the canvas,
                    // scrollbars, status bar and Pages menu are refreshed from the same object.
                    document.setPageSettings(pageSettings);
                    dialog.dispose();
                    sketchCanvas.repaint();
                    // Updating the viewpoint and the panel
                    sketchPanel.setScrollbars();
                    sketchPanel.updateStatusBarSettings(pageSettings);
                    // Updating the Pages menu
                    sketchPanel.updatePagesMenu();
                } else {
                    // On failure the dialog stays open so the values can be corrected.
                    JOptionPane.showMessageDialog(dialog, RESOURCES.getString("errorMessage"), RESOURCES.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
                }

            } else if (command.equals("cancel")) {
                dialog.dispose();
            } else if (command.equals("pageSetup")) {
            }
            // Cleared after any command; the next OK still rechecks every field through
            // isFieldProper.
            isValueProper = true;
        }
    }

    /**
     * Keeps the multipage flag in pageSettings in step with the checkbox. Turning it off locks the
     * count and margin fields but keeps their values; turning it on makes them editable and
     * refills them from pageSettings. The null checks are needed because the event can arrive
     * while the dialog is still being built.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getItemSelectable() == checkBox) {
            if (e.getStateChange() == ItemEvent.DESELECTED) {
                pageSettings.setEnabled(false);
                if (rowCountTextField != null){
                    rowCountTextField.setEditable(false);
                }
                if (columnCountTextField != null){
                    columnCountTextField.setEditable(false);
                }
                if (leftTextField != null){
                    leftTextField.setEditable(false);
                }
                if (rightTextField != null){
                    rightTextField.setEditable(false);
                }
                if (topTextField != null){
                    topTextField.setEditable(false);
                }
                if (bottomTextField != null){
                    bottomTextField.setEditable(false);
                }
            }
            if (e.getStateChange() == ItemEvent.SELECTED) {
                pageSettings.setEnabled(true);
                // Zero counts become 1, so turning multipage on from a 0 by 0 grid shows 1 by 1.
                if (pageSettings.getColumnCount() == 0){
                    pageSettings.setColumnCount(1);
                }
                if (pageSettings.getRowCount() == 0){
                    pageSettings.setRowCount(1);
                }
                setField(rowCountTextField, String.valueOf(pageSettings.getRowCount()));
                setField(columnCountTextField, String.valueOf(pageSettings.getColumnCount()));
                setField(leftTextField, String.valueOf(pageSettings.getLeftMargin() / HORIZONTAL_MARGIN_UNIT));
                setField(rightTextField, String.valueOf(pageSettings.getRightMargin() / HORIZONTAL_MARGIN_UNIT));
                setField(topTextField, String.valueOf(pageSettings.getTopMargin() / VERTICAL_MARGIN_UNIT));
                setField(bottomTextField, String.valueOf(pageSettings.getBottomMargin() / VERTICAL_MARGIN_UNIT));
            }
        }
    }
    /**
     * Does nothing for a field that is not built yet.
     */
    private void setField(JTextField f, String text){
        if (f != null){
            f.setText(text);
            f.setEditable(true);
        }
    }

    /**
     * True only when the text parses and is at least zero: with isCount true, "2" passes while
     * "2.0", "-1" and "" fail; with isCount false, "2.0" and "0" pass.
     */
    private boolean isFieldProper(JTextField f, boolean isCount) {
        try {
            return (isCount ? Integer.valueOf(f.getText()).intValue()
                    : Double.valueOf(f.getText()).doubleValue()) >= 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
