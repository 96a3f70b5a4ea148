/*
 * Runs a Swing dialog that collects a data S-group's field name, value, query operator, unit, tag,
 * placement and display limits, and applies them through the sketch panel's editor. The host
 * drives it through callback: "setSketchPanel" builds the dialog and all controls, so it must come
 * before "setDataSgroup" or "show", which read and write those controls. On OK, fillValues packs
 * the control states into one separator-delimited string, which goes to MolEditor.edit together
 * with editorAction while dsg is set on the editor. Field names and units that the user enters are
 * added to static vectors that every instance shares, so the combo lists keep them for later
 * dialogs.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

public class AttachDataDialog
        implements CallbackIface, Serializable,
        WindowListener, ActionListener, KeyListener {
    
    
    /**
     * Loaded once in the static block; every label, the title, the default field names and the
     * "all" word for display limits come from it.
     */
    private final static ResourceBundle RESOURCES;
    
    /**
     * "none" must stay first: fillControls selects index 0 when a group has no operator, and
     * fillValues writes query type "none" only for this entry and "mQ" for every other one.
     */
    private static final String[] QUERYVALUES = new String[] {"none", "<", ">", "<=", ">=",
      "<>", "between", "like", "contains", "="};
    
    /**
     * Backs fieldNameCombo's model, holding an empty entry followed by the default names, and
     * grows as users enter new names.
     */
    private static Vector fieldNameValues = new Vector();
    /**
     * Starts with only the empty entry, so index 0 of unitsCombo means no unit.
     */
    private static Vector unitValues = new Vector();
    
    static {
        ResourceBundle res = null;
        // A missing bundle ends the whole JVM with status 1, because the dialog cannot build any
        // labels without it.
        try {
            res = MolPanel.getResourceBundle(
                    AttachDataDialog.class.getName());
        } catch (MissingResourceException ex) {
            System.err.println("AttachDataDialog.properties not found");
            System.exit(1);
        }
        RESOURCES = res;
        // generate the fieldNames.
        String defaultFields = RESOURCES.getString("defaultNames");
        // The empty first entry lets fillControls clear the name by selecting index 0.
        fieldNameValues.add("");
        // Splits on whitespace, so a defaultNames value of "MW LogP" gives the list ["", "MW",
        // "LogP"].
        StringTokenizer st = new StringTokenizer(defaultFields);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            fieldNameValues.add(token);
        }
        
        unitValues.add("");
    }

    private SketchPanel sketchPanel;
    private Molecule mol;
    private JDialog dialog = null;
    private MAction okAction;
    private MAction cancelAction;
    
    private JComboBox fieldNameCombo;
    private JTextArea fieldValueTextArea;
    private JComboBox queryCombo;
    private JComboBox unitsCombo;
    private JTextField tagTextField;
    
    private JRadioButton absPlButton;
    private JRadioButton relPlButton;
    private JRadioButton attPlButton;
    private JCheckBox dispUnitsChBox;
    private JTextField dispLinesTextField;
    private JTextField dispCharsTextField;
    
    /**
     * The group being edited; it is set by "setDataSgroup", reset to null by init0, and handed to
     * the editor during OK.
     */
    private DataSgroup dsg;
    /**
     * Passed unchanged as the action code to MolEditor.edit when OK is pressed.
     */
    private int editorAction;
    private ActionButton okButton;
    
    
    
    /**
     * Only the two actions are created here; the dialog and its controls do not exist until
     * callback receives "setSketchPanel".
     */
    public AttachDataDialog() {
        okAction = new MAction("ok", RESOURCES.getString("okLabel"));
        okAction.addActionListener(this);
        cancelAction = new MAction("cancel",
                RESOURCES.getString("cancelLabel"));
        cancelAction.addActionListener(this);
    }
    
    /**
     * Dispatches on the method name; any exception is returned rather than thrown, so callers must
     * check whether the result is an Exception, and an unknown name returns null.
     */
    public Object callback(String method, Object param) {
        try {
            if (method.equals("setSketchPanel")) {
                sketchPanel = (SketchPanel) param;
                mol = null;
                // init0 resets dsg to null, so a "setDataSgroup" call has to come after this one
                // to take effect.
                init0();
                return null;
                
            } else if (method.equals("setEditorAction")) {
                editorAction = ((Integer) param).intValue();
                return null;
                
            } else if (method.equals("show")) {
                mol = (Molecule) param;
                init1();
                return null;
                
            } else if (method.equals("setDataSgroup")) {
                // sets the field values based in the DataSgroup
                dsg = (DataSgroup) param;
                // Fills the controls from the group, or resets them to defaults when the parameter
                // is null.
                fillControls();
                return null;
                
            } else if (method.equals("getDataSgroup")) {
                // returns the current DataSgroup
                return dsg;
            }
            return null;
        } catch (Exception ex) {
            return ex;
        }
    }
    
    /**
     * Builds the edit argument from eleven fields joined by one separator character, in a fixed
     * order that the receiver reads by position. Example: absolute placement, value "12", both
     * limits left at the "all" word, name "MW", query "none", empty tag, units displayed, no unit
     * gives true, 12, true, 0, 0, MW, none, none, a space, true, and then the no-unit marker.
     */
    private String fillValues() {
        ResourceBundle res = RESOURCES;
        StringBuffer buff = new StringBuffer(300);
        buff.append(absPlButton.isSelected());
        buff.append('\u9999');
        buff.append(fieldValueTextArea.getText()); // field value
        buff.append('\u9999');
        // Absolute and relative placement both count as detached; only the attached button gives
        // false.
        buff.append(!attPlButton.isSelected()); // is data detached ?
        buff.append('\u9999');
        String s = dispCharsTextField.getText();
        String allValue = res.getString("dispAllValue");
        // The "all" word, matched without regard to case, becomes 0, and other text is parsed as
        // an int; isValid applies the same rule, and OK is enabled only while it passes.
        buff.append(s.equalsIgnoreCase(allValue) ? 0 : Integer.parseInt(s)); // numbers of displayed characters
        buff.append('\u9999');
        s = dispLinesTextField.getText();
        buff.append(s.equalsIgnoreCase(allValue) ? 0 : Integer.parseInt(s)); // number of displayed lines
        buff.append('\u9999');
        s = (String) fieldNameCombo.getSelectedItem();
        // A newly typed name is added to the shared list, so it is offered in later dialogs.
        if (!fieldNameValues.contains(s)) {
            fieldNameValues.add(s);
        }
        buff.append(s); // fieldname
        buff.append('\u9999');
        s = (String) queryCombo.getSelectedItem();
        buff.append(s.equals("none") ? "none" : "mQ"); // query type
        buff.append('\u9999');
        buff.append(s); // query operator
        buff.append('\u9999');
        s = tagTextField.getText();
        // Only the first character of the tag is kept, and an empty tag is sent as a space.
        buff.append(s.length() == 0 ? ' ' : s.charAt(0)); // tag
        buff.append('\u9999');
        buff.append(dispUnitsChBox.isSelected()); // isUnitDisplayed
        buff.append('\u9999');
        s = (String) unitsCombo.getSelectedItem(); // unit
        if (s != null && !unitValues.contains(s)) {
            unitValues.add(s);
        }
        // A missing or empty unit is sent as a separate marker character, distinct from the
        // separator, so the field is never empty.
        buff.append((s == null || s.length() == 0) ? '\u9998' : s );
        return buff.toString();
    }
    
    
    private void fillControls() {
        // With no group, the controls return to their defaults: empty name, value and tag, the
        // first query and unit entries, absolute placement, units shown and the "all" word for
        // both limits.
        if (dsg == null) {
            fieldNameCombo.setSelectedIndex(0);
            fieldNameCombo.getEditor().selectAll();
            fieldValueTextArea.setText("");
            queryCombo.setSelectedIndex(0);
            unitsCombo.setSelectedIndex(0);
            tagTextField.setText("");
            relPlButton.setSelected(false);
            attPlButton.setSelected(false);
            absPlButton.setSelected(true);
            dispUnitsChBox.setSelected(true);
            dispLinesTextField.setText(RESOURCES.getString("dispAllValue"));
            dispCharsTextField.setText(RESOURCES.getString("dispAllValue"));
            return;
        }
        // The group's name is added to the shared list first, so that selecting it finds a
        // matching entry.
        if (!fieldNameValues.contains(dsg.getFieldName())) {
            fieldNameValues.add(dsg.getFieldName());
        }
        fieldNameCombo.setSelectedItem(dsg.getFieldName());
        fieldNameCombo.getEditor().selectAll();
        fieldValueTextArea.setText(dsg.getData());
        if (dsg.getQueryOp() != null) {
            queryCombo.setSelectedItem(dsg.getQueryOp());
        } else {
            queryCombo.setSelectedIndex(0);
        }
        if (dsg.getUnits() != null) {
            if (!unitValues.contains(dsg.getUnits())) {
                unitValues.add(dsg.getUnits());
            }
            unitsCombo.setSelectedItem(dsg.getUnits());
        } else {
            unitsCombo.setSelectedIndex(0);
        }
        tagTextField.setText(String.valueOf(dsg.getTag()));
        // Inverse of fillValues: not detached selects attached, detached with absolute placement
        // selects absolute, and detached otherwise selects relative, so exactly one button ends up
        // selected.
        relPlButton.setSelected(dsg.isDataDetached() && !dsg.isAbsolutePlacement());
        attPlButton.setSelected(!dsg.isDataDetached());
        absPlButton.setSelected(dsg.isDataDetached() && dsg.isAbsolutePlacement());
        dispUnitsChBox.setSelected(dsg.isUnitDisplayed());
        // A stored 0 means no limit and is shown as the "all" word, matching how fillValues turns
        // that word back into 0.
        if (dsg.getDisplayedLines() == 0) {
            dispLinesTextField.setText(RESOURCES.getString("dispAllValue"));
        } else {
            dispLinesTextField.
                    setText(String.valueOf(dsg.getDisplayedLines()));
        }
        if (dsg.getDisplayedChars() == 0) {
            dispCharsTextField.setText(RESOURCES.getString("dispAllValue"));
        } else {
            dispCharsTextField.
                    setText(String.valueOf(dsg.getDisplayedChars()));
        }
        // The loaded values may already be complete, so OK is re-enabled here without waiting for
        // a key press; the null branch returns before this and leaves OK as it was.
        validate();
    }
    
    private void validate() {
        // OK is enabled only while every field passes isValid.
        okButton.setEnabled(isValid());
    }
    
    private void init0() {
        ResourceBundle res = RESOURCES;
        // Walks up the parent chain to the nearest Window, which becomes the dialog's owner.
        Component c = sketchPanel;
        // find the enclosing window
        while (c != null && !(c instanceof Window)) {
            c = c.getParent();
        }
        
        // For a Dialog owner, the JDialog constructor that takes a single java.awt.Dialog is found
        // and called through reflection; the loop stops as soon as a dialog exists.
        if (c instanceof Dialog) {
            // create the dialog with a Dialog owner via reflection
            try {
                Constructor[] con = (jDialogClass != null? jDialogClass : (jDialogClass = classForName("javax.swing.JDialog")))
                        
                .getConstructors();
                for (int i = 0; i < con.length && dialog == null; i++) {
                    Class[] param = con[i].getParameterTypes();
                    if (param.length == 1 && param[0] == (awtDialogClass != null ? awtDialogClass : (awtDialogClass = classForName("java.awt.Dialog")))) {
                        dialog = (JDialog)con[i].
                                newInstance(new Object[] {c});
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // If reflection produced nothing, the search goes on up to the nearest Frame ancestor.
            if (dialog == null) {
                // fall back to a parent Frame
                while (c != null && !(c instanceof Frame)) {
                    c = c.getParent();
                }
            }
        }
        // A Frame owner gives a modal JDialog; a dialog created through the Dialog branch is not
        // made modal here.
        if (c instanceof Frame) {
            dialog = new JDialog((Frame)c);
            dialog.setModal(true);
        }
        
        // If no owner was found and no dialog exists yet, dialog is null here and the exception
        // goes back to the caller through callback.
        dialog.setTitle(res.getString("title"));
        dialog.addWindowListener(this);
        dialog.setResizable(false);
        addControls();
        
        dsg = null;
    }
    
    private void addControls() {
        // The content pane is a two-column grid: the field panel and the appearance panel share
        // the top row with equal weight, and the OK/Cancel row spans below; getComponent(0), (1)
        // and (2) depend on this order of adding.
        Container content = dialog.getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        content.setLayout(gbl);
        GridBagConstraints cons = SwingUtil.createTopLeftConstraints();
        cons.weightx = 1.0;
        cons.weighty = 1.0;
        cons.fill = GridBagConstraints.BOTH;
        cons.insets.top = 5;
        cons.insets.left = 5;
        cons.insets.right = 5;
        cons.insets.bottom = 0;
        content.add(createFieldPanel());
        gbl.setConstraints(content.getComponent(0), cons);
        
        ++cons.gridx;
        
        Component subpanel = createAppearancePanel();
        content.add(subpanel);
        gbl.setConstraints(content.getComponent(1), cons);
        
        cons.gridx = 0;
        cons.weightx = 2.0;
        cons.anchor = GridBagConstraints.SOUTH;
        cons.insets.top = 2;
        cons.insets.bottom = 1;
        cons.weighty = 0;
        ++cons.gridy;
        cons.fill = GridBagConstraints.HORIZONTAL;
        // addOkCancelPanel adds the panel to the content pane itself
        subpanel = addOkCancelPanel(dialog);
        gbl.setConstraints(content.getComponent(2), cons);
    }
    
    private JPanel addOkCancelPanel(JDialog dlg) {
        JPanel panel = new JPanel();
        dlg.getContentPane().add(panel);
        okButton = new ActionButton(okAction);
        okButton.setMnemonic('O');
        // OK starts disabled until validate finds all fields valid.
        okButton.setEnabled(false);
        panel.add(okButton);
        ActionButton button = new ActionButton(cancelAction);
        panel.add(button);
        button.setMnemonic('C');
        return panel;
    }
    
    /**
     * Lays out label and control pairs in two columns, one row each for name, value, query, unit
     * and tag; every getComponent index must match the order of adding.
     */
    private JPanel createFieldPanel() {
        ResourceBundle res = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(res.getString("fieldLabel"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints cons = SwingUtil.createTopLeftConstraints();
        cons.insets.right = 10;
        Component label = new JLabel(res.getString("nameLabel"));
        panel.add(label);
        gbl.setConstraints(panel.getComponent(0), cons);
        ++cons.gridx;
        
        fieldNameCombo = new JComboBox(fieldNameValues);
        // The combo is editable, so users can type new names; its action events reach
        // actionPerformed with a command other than "ok" or "cancel" and so only trigger
        // validation.
        fieldNameCombo.setEditable(true);
        fieldNameCombo.addActionListener(this);
        // The key listener sits on the editor component, so every keystroke in the name
        // revalidates the form.
        fieldNameCombo.getEditor().getEditorComponent().addKeyListener(this);
        panel.add(fieldNameCombo);
        gbl.setConstraints(panel.getComponent(1), cons);

        ++ cons.gridy;
        cons.gridx = 0;
        cons.insets.top = 5;
        label = new JLabel(res.getString("valueLabel"));
        panel.add(label);
        gbl.setConstraints(panel.getComponent(2), cons);
        ++ cons.gridx;
        
        // Four rows by sixteen columns, wrapped in a scroll pane that always shows both scroll
        // bars.
        fieldValueTextArea = new JTextArea(4,16);
        fieldValueTextArea.addKeyListener(this);
        panel.add(new JScrollPane(fieldValueTextArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));
        gbl.setConstraints(panel.getComponent(3), cons);
        
        ++ cons.gridy;
        cons.gridx = 0;
        label = new JLabel(res.getString("queryLabel"));
        panel.add(label);
        gbl.setConstraints(panel.getComponent(4), cons);
        ++ cons.gridx;
        // The array is copied into a Vector because the combo model is built from one.
        Vector vec = new Vector(QUERYVALUES.length);
        for (int i=0; i < QUERYVALUES.length; ++i) {
            vec.add(QUERYVALUES[i]);
        }
        queryCombo = new JComboBox(vec);
        panel.add(queryCombo);
        gbl.setConstraints(panel.getComponent(5), cons);
        
        ++ cons.gridy;
        cons.gridx = 0;
        label = new JLabel(res.getString("unitsLabel"));
        panel.add(label);
        gbl.setConstraints(panel.getComponent(6), cons);
        ++ cons.gridx;
        // Shares the static unit list and is editable, so a typed unit is kept by fillValues for
        // later dialogs.
        unitsCombo = new JComboBox(unitValues);
        unitsCombo.setEditable(true);
        panel.add(unitsCombo);
        gbl.setConstraints(panel.getComponent(7), cons);
        
        ++ cons.gridy;
        cons.gridx = 0;
        label = new JLabel(res.getString("tagLabel"));
        panel.add(label);
        gbl.setConstraints(panel.getComponent(8), cons);
        ++ cons.gridx;
        // One column wide, but the length is not limited; fillValues keeps only the first
        // character.
        tagTextField = new JTextField(1);
        panel.add(tagTextField);
        gbl.setConstraints(panel.getComponent(9), cons);
        return panel;
    }
    
    private JPanel createAppearancePanel() {
        // Stacks the placement box above the display box in a single column.
        JPanel panel = SwingUtil.createSubPanel(
                RESOURCES.getString("appearanceLabel"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints cons = SwingUtil.createTopLeftConstraints();
        cons.insets.right = 10;
        Component p = createPlacementBox();
        panel.add(p);
        gbl.setConstraints(panel.getComponent(0), cons);
        ++ cons.gridy;
        p = createDisplayBox();
        panel.add(p);
        gbl.setConstraints(panel.getComponent(1), cons);
        return panel;
    }
    
    /**
     * Holds the unit display checkbox and the line and character limits, each limit field starting
     * with the "all" word.
     */
    private JPanel createDisplayBox() {
        ResourceBundle res = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(res.getString("displayLabel"));
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);
        GridBagConstraints cons = SwingUtil.createTopLeftConstraints();
        cons.insets.right = 10;
        dispUnitsChBox = new JCheckBox(res.getString("dUnitsLabel"));
        dispUnitsChBox.setSelected(true);
        dispUnitsChBox.addKeyListener(this);
        panel.add(dispUnitsChBox);
        gbl.setConstraints(panel.getComponent(0), cons);
        ++ cons.gridy;
        Component label = new JLabel(res.getString("dispLinesLabel"));
        panel.add(label);
        gbl.setConstraints(panel.getComponent(1), cons);
        ++ cons.gridx;
        dispLinesTextField = new JTextField(res.getString("dispAllValue"));
        dispLinesTextField.addKeyListener(this);
        panel.add(dispLinesTextField);
        gbl.setConstraints(panel.getComponent(2), cons);
        ++ cons.gridy;
        cons.gridx = 0;
        cons.insets.top = 5;
        label = new JLabel(res.getString("dispCharsLabel"));
        panel.add(label);
        gbl.setConstraints(panel.getComponent(3), cons);
        ++ cons.gridx;
        dispCharsTextField = new JTextField(res.getString("dispAllValue"));
        dispCharsTextField.addKeyListener(this);
        panel.add(dispCharsTextField);
        gbl.setConstraints(panel.getComponent(4), cons);
        return panel;
    }
    
    /**
     * The three radio buttons share one ButtonGroup, so selecting one clears the others; absolute
     * placement is selected by default.
     */
    private JPanel createPlacementBox() {
        ResourceBundle res = RESOURCES;
        JPanel panel = SwingUtil.createSubPanel(res.getString("placementLabel"));
        JRadioButton button = absPlButton =
                new JRadioButton(res.getString("absolutePlLabel"));
        button.setSelected(true);
        panel.add(button);
        button = relPlButton = new JRadioButton(res.getString("relativePlLabel"));
        
        panel.add(button);
        button = attPlButton = new JRadioButton(res.getString("attachedPlLabel"));
        panel.add(button);
        ButtonGroup bg = new ButtonGroup();
        bg.add(absPlButton);
        bg.add(relPlButton);
        bg.add(attPlButton);
        return panel;
    }
    
    private void init1() {
        // Packs and positions the dialog relative to the sketch panel, then repeats the
        // positioning through reflection and ignores any failure.
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        try {
            (jDialogClass != null ? jDialogClass : (jDialogClass = classForName("javax.swing.JDialog")))
                    .getMethod("setLocationRelativeTo", new Class[] {awtComponentClass != null ? awtComponentClass : (awtComponentClass = classForName("java.awt.Component"))}).
                    invoke(dialog,new Object[]{sketchPanel});
        } catch (Exception ex) {}
        dialog.pack();
        // A one-shot 20 ms timer calls actionPerformed later, which shows the window through the
        // sketch panel, so the "show" callback returns before the dialog appears.
        Timer triggerTimer = new Timer(20, this);
        triggerTimer.setRepeats(false);
        triggerTimer.start();
    }
    
    public void windowOpened(WindowEvent e) {
    }
    
    /**
     * Closing from the title bar behaves like Cancel, so no edit is applied.
     */
    public synchronized void windowClosing(WindowEvent e) {
        cancel();
        sketchPanel.closeAttachDataDialog(dialog);
    }
    
    public void windowClosed(WindowEvent e) {
    }
    
    public void windowIconified(WindowEvent e) {
    }
    
    public void windowDeiconified(WindowEvent e) {
    }
    
    public void windowActivated(WindowEvent e) {
    }
    
    public void windowDeactivated(WindowEvent e) {
    }
    
    public void actionPerformed(ActionEvent e) {
        // Timer events only show the window; button commands go to OK or Cancel; any other source,
        // such as the field name combo, only revalidates.
        if (e.getSource() instanceof Timer) {
            sketchPanel.showWindow(dialog);
            return;
        }
        String cmd = e.getActionCommand();
        if (cmd.equals("ok")) {
            String arg = fillValues();
            MolEditor me = sketchPanel.getEditor();
            // Label moving is turned off before and after the edit, and the editor sees this
            // dialog's group only for the duration of the edit call.
            me.setDataSgroupLabelMoving(false);
            me.setDataSgroupObject(dsg);
            me.edit(editorAction, arg);
            me.setDataSgroupLabelMoving(false);
            me.setDataSgroupObject(null); // remove the unnecessary reference
            sketchPanel.closeAttachDataDialog(dialog);
        } else if (cmd.equals("cancel")) {
            cancel();
        } else {
            validate();
        }
        
    }

    /**
     * Closes through the sketch panel and hides the dialog, leaving the molecule unchanged.
     */
    private void cancel() {
        sketchPanel.closeAttachDataDialog(dialog);
        dialog.setVisible(false);
    }
    
    private boolean isValid() {
        // Reads the editor's current text rather than the selected item, so a name typed but not
        // yet committed still counts.
        String str = (String) fieldNameCombo.getEditor().getItem();
        if (str == null || str.length() == 0) {
            return false;
        }
        str = fieldValueTextArea.getText();
        if (str == null || str.length() == 0) {
            return false;
        }
        ResourceBundle res = RESOURCES;
        str = dispCharsTextField.getText();
        String allValue = res.getString("dispAllValue");
        // Each limit must be the "all" word or parse as an int; "abc" disables OK, while "-3"
        // passes because any int is accepted.
        if (!str.equalsIgnoreCase(allValue)) {
            try {
                Integer.parseInt(str);
            } catch (NumberFormatException x) {
                return false;
            }
        }
        
        str = dispLinesTextField.getText();
        if (!str.equalsIgnoreCase(allValue)) {
            try {
                Integer.parseInt(str);
            } catch (NumberFormatException x) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Escape cancels the dialog; any other released key revalidates, so OK follows the user's
     * typing.
     */
    public void keyReleased(KeyEvent e) {
        // The 'ESCAPE' cancels the dialog.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            cancel();
            sketchPanel.closeAttachDataDialog(dialog);
            return;
        }
        validate();
    }
    
    public void keyPressed(KeyEvent e) {
    }
    
    public void keyTyped(KeyEvent e) {
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the inline lookups
     * in init0 and init1 need no checked exception handling.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
    /**
     * Class objects cached lazily by the conditional expressions in init0 and init1, each looked
     * up on first use only.
     */
    static Class jDialogClass, awtDialogClass, awtComponentClass;
    
    
    
}
