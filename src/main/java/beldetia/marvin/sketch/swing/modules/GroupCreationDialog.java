package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/** Dialog for creating superatoms, multicentered attachment points,
    R groups and components from the selected atoms and bonds. */
public class GroupCreationDialog 
    implements CallbackIface, Serializable, WindowListener, ActionListener, KeyListener           
{
    /** Localized strings of the dialog. */
    private static final ResourceBundle RESOURCES;
    
    static {
        // The bundle is required: if it is missing, the whole process exits, not just this dialog.
        ResourceBundle res = null;
        try {
            res = MolPanel.getResourceBundle(GroupCreationDialog.class.getName());
        } catch (MissingResourceException e) {
            System.err.println(GroupCreationDialog.class.getSimpleName() +
                    ".properties not found");
            System.exit(1);
        }
        RESOURCES = res;
    }
    
    /**
     * contains the available group creation methods (editor action codes)
     */
    private static final int CREATE_ACTIONS[] = new int[] {
        10,     // superatom
        11,     // multicentered attachment point
        14,     // R-group
        15,     // component
        17,     // no subscript
        16      // no subscript
    };
    
    /** The sketch panel this callback is attached to. */
    private SketchPanel sketchPanel;
    /** The dialog window. */
    private JDialog dialog = null;
    /** The okay button. */
    private JButton okay = null;
    /** The cancel button. */
    private JButton cancel = null;
    /** The molecule the group is added to. */
    private Molecule mol;
    /** The combo for selecting group type. */
    private JComboBox typeCombo = null;
    /** The label of the group attribute text box. */
    private JLabel subscriptLabel = null;
    /** The text box for the group attribute. */
    private JTextField subscriptTxt = null;
    /** For helping how the customizable subscript works. */
    private JButton subscriptHelp = null;
    /** The stored subscript values for each group type. */
    private String subscriptValues[] = {"noname", "3", "R1", "none", "", ""};
    /** The saved subscript values for each group type. */
    private String savedSubscriptValues[] = new String[subscriptValues.length];
    /** The labels for different customizable group attributes. */
    private String subscriptLabels[] = {
        "supSgroupName",            // superatoms
        "mulSgroupRepeatCount",     // multicentered attachment point
        "rgroupNumber",             // R-group label
        "orderNumber",              // component index
        "", ""                      // not used
    };
    /** The index of the selected group creation method in
        <tt>CREATE_ACTIONS</tt>. */
    private int creationActionI = 0;
    /** The saved values for <tt>creationActionI</tt>. */
    private int savedCreationActionI;
    
    /** Default constructor creates an inactive <tt>GroupCreationDialog</tt>. */
    public GroupCreationDialog () {
        
    }
    
    /**
     * Method for inter-callback and inter-module communication. Returns null.
     * <ul>
     * <li>Call to "setSketchPanel" sets the sketch panel and creates
     *     the dialog window.
     * <li>Call to "show" rebuilds the dialog for creating a group from
     *     the argument <tt>Molecule</tt> and shows it.
     * </ul>
     * @param key a string that identifies the calling method or the
     *            message whose parameter is passed on by <tt>arg</tt>.
     * @param arg the argument object.
     * @return null
     */
    public Object callback (String key, Object arg) {
        if(key.equals("setSketchPanel")){
            this.sketchPanel = (SketchPanel) arg;
            init0();
        }else if(key.equals("show")){
            this.mol = (Molecule) arg;
            init1();
        }
        return null;
    }
    
    private void init0 () {
        Component con = sketchPanel;
        
        while(con != null && !(con instanceof Window)){
            con = con.getParent();
        }
        // Only a window-bearing ancestor can own the dialog: a Dialog owner is tried first, then a
        // Frame; the sketch panel must sit inside one of them, and "setSketchPanel" must arrive
        // before any "show".
        if(con instanceof Dialog){
            //if the sketch panel is in a dialog, create JDialog owned by it:
            try {
                // The JDialog(Dialog) constructor is looked up reflectively; when none is found or
                // it fails, the search goes on to an enclosing Frame below.
                Constructor[] cs = JDialog.class.getConstructors();
                
                for(int i=0;i<cs.length&&this.dialog==null;i++){
                    if(cs[i].getParameterTypes().length == 1 &&
                       cs[i].getParameterTypes()[0] == Dialog.class){
                        this.dialog = (JDialog)(cs[i].newInstance(new Object[]{con}));
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if(this.dialog == null){
                while(con != null && !(con instanceof Frame)){
                    con = con.getParent();
                }
            }
        }
        if(con instanceof Frame){
            this.dialog = new JDialog((Frame)con);
            // Only the Frame-owned dialog is made modal here.
            this.dialog.setModal(true);
        }
        this.dialog.setTitle("Create Group");
        this.dialog.setResizable(false);
    }
    
    private void init1 () {
        // save the previously selected creation method:
        this.savedCreationActionI = creationActionI;
        
        // save the previously defined subscripts:
        System.arraycopy(this.subscriptValues,0,savedSubscriptValues,0, subscriptValues.length);
        
        Container cp = this.dialog.getContentPane();
        cp.removeAll();
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        cp.setLayout(gb);
        
        FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());
        c.gridx = 0; c.gridy = 0;
        c.weightx = 1.0d;
        c.insets = new Insets (5, 5, 0, 5);
        c.fill = GridBagConstraints.BOTH;
        gb.setConstraints(cp.add(new JLabel(RESOURCES.getString("groupTypeLabel"), SwingConstants.LEFT)), c);
        c.gridx++;
        c.insets = new Insets (5, 5, 0, 5);
        
        String[] createMethods = MStringTokenizer.convertToArray(RESOURCES.
                getString("groupTypes"));
        
        typeCombo = new JComboBox(createMethods);
        typeCombo.addActionListener(this);
        gb.setConstraints(cp.add(typeCombo), c);
        
        c.gridy++;
        // Widens the label column by the width of "aa" in the panel font.
        c.ipadx = fm.stringWidth("aa");
        this.subscriptLabel = new JLabel("", SwingConstants.LEFT);
        c.gridx = 0;
        gb.setConstraints(cp.add(this.subscriptLabel), c);
       
        this.subscriptTxt = new JTextField();
        this.subscriptTxt.addActionListener(this);
        // Key releases in the field revalidate the text and toggle OK.
        SketchPanel.allowKeyListener(this.subscriptTxt,this);
        this.subscriptTxt.selectAll();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 1;
        gb.setConstraints(cp.add(this.subscriptTxt), c);
        
        this.subscriptHelp = new JButton("Help");
        this.subscriptHelp.addActionListener(this);
        c.fill = GridBagConstraints.NONE;
        c.gridx = 2;
        gb.setConstraints(cp.add(this.subscriptHelp), c);
        
        c.gridy++;
        c.gridx = 0;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.BOTH;
        JPanel p = new JPanel();
        gb.setConstraints(cp.add(p), c);
        p.add(this.okay = new JButton("OK"));
        this.okay.setMnemonic('O');
        this.okay.addActionListener(this);
        p.add(this.cancel = new JButton("Cancel"));
        this.cancel.setMnemonic('C');
        this.cancel.addActionListener(this);
        
        dialog.removeWindowListener(this);
        dialog.addWindowListener(this);
        
        // creationActionI is unchanged here, so setType only refills the field from the stored
        // value without overwriting it.
        setType(creationActionI);
        
        // Invoked reflectively; if the method is missing or fails, the dialog keeps its default
        // position.
        try {
            java.lang.reflect.Method setLoc =
                JDialog.class.getMethod("setLocationRelativeTo", new Class[]{Component.class});
            // call setLocationRelativeTo only if running on a JRE 
            // which contains this method
            setLoc.invoke(dialog, new Object[]{sketchPanel});
        } catch (Exception ex) {}
               
        // Schedule a timer to showWindow(dialog) later
        Timer timer = new Timer(20, this);
        // One-shot: the Timer event reaches actionPerformed once and shows the dialog; a repeating
        // timer would call showWindow every 20 ms.
        timer.setRepeats(false);
        timer.start();                
    }
    
    //<WindowListener>
    public void windowOpened(WindowEvent e) {}
    public synchronized void windowClosing(WindowEvent e) {
        cancel();
        sketchPanel.closeGroupCreationDialog(dialog);
    }
    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
    //</WindowListener>
    
    //<ActionListener>
    public void actionPerformed (ActionEvent e) {
        Object ob = e.getSource();
        if(ob instanceof Timer){
            // delayed showing scheduled in init1()
            sketchPanel.showWindow(dialog);
        } else if(ob == this.cancel){
            cancel();
            sketchPanel.closeGroupCreationDialog(dialog);
        } else if (ob == this.typeCombo) {
            int createMethod = typeCombo.getSelectedIndex();
            // Only a real change of selection calls setType; the current index leaves the text
            // field untouched.
            if (createMethod != creationActionI)
                setType(createMethod);
        } else if(ob == this.okay) {
            doIt();
        } else if (ob == this.subscriptTxt) {
            doIt();
        } else if (ob == this.subscriptHelp) {
            JOptionPane.showMessageDialog(sketchPanel,
                    RESOURCES.getString("subscriptHelp"),
                    RESOURCES.getString("helpTitle"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }
    //</ActionListener>
    
    //<KeyListener>
    public void keyReleased (KeyEvent e) {
        // Escape cancels exactly like the Cancel button and the window close box.
        if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
            cancel();
            sketchPanel.closeGroupCreationDialog(dialog);
            return;
        }
        String name = getSubscript();
        boolean ok = false;
        int action = CREATE_ACTIONS[creationActionI];
        
        // For actions 16 and 17 no check applies, so ok stays false and OK is disabled.
        if (action == 10) {
            //superatoms
            ok = isAcceptableSuperatomName(name);
        } else if (action == 11) {
            //multicentered attachment point
            ok = isAcceptableGroupMultiplier(name);
        } else if (action == 14) {
            //R-groups
            ok = isAcceptableRgroupNumber(name);
        } else if (action == 15) {
            //component index
            ok = isAcceptableComponentIndex(name);
        }
        
        okay.setEnabled(ok);
    }
    
    public void keyPressed(KeyEvent e) {}
    public void keyTyped(KeyEvent e) {}
    //</KeyListener>

   
    /**
     * Activates the panel for customizable group attributes.
     */
    private void enableTextField(int createMethod) {
        // The combo index selects the label key and stored value, so CREATE_ACTIONS,
        // subscriptLabels, subscriptValues and the "groupTypes" entries must keep the same order
        // and length.
        subscriptLabel.setText(RESOURCES.getString(subscriptLabels[createMethod]));
        subscriptLabel.setEnabled(true);
        subscriptTxt.setText(subscriptValues[createMethod]);
        subscriptTxt.setEditable(true);
        subscriptTxt.setEnabled(true);
    }
    
    /**
     * Disables the panel for customizable group attributes.
     */
    private void disableTextField() {
        subscriptLabel.setEnabled(false);
        subscriptTxt.setEditable(false);
        subscriptTxt.setEnabled(false);
        subscriptHelp.setEnabled(false);
    }
    
    /**
     * Method for setting the group type to be created.
     *
     * @param createMethod : the index of the combobox option selected.
     */
    private void setType(int createMethod) {
        int action = CREATE_ACTIONS[createMethod];
        
        typeCombo.setSelectedIndex(createMethod);
        
        //change subscript that we got from previous group creation method:
        if (createMethod != creationActionI) {
            // Keeps the text typed for the previous type, so switching back shows it again.
            subscriptValues[creationActionI] = getSubscript();
            creationActionI = createMethod;
        }
        
        //activate/deactivate the subscript text field:
        if (action == 10 ||
                action == 11 ||
                action == 14 ||
                action == 15) {
            enableTextField(createMethod);
        } else if (action == 16 ||
                action == 17) {
            disableTextField();
        }
        // Help is offered only for superatom names.
        subscriptHelp.setEnabled(action == 10);
        okay.setEnabled(isAcceptableSubscript(action, getSubscript()));
        // Repacks because the label text and enabled parts change size.
        dialog.pack();
    }
    
    /**
     * Checks the subscript for the given action; actions without a subscript accept any.
     */
    private boolean isAcceptableSubscript(int action, String name) {
        if (action == 10) return isAcceptableSuperatomName(name);
        if (action == 11) return isAcceptableGroupMultiplier(name);
        if (action == 14) return isAcceptableRgroupNumber(name);
        if (action == 15) return isAcceptableComponentIndex(name);
        return true;
    }
    
    /**
     * Creates the group if the values entered in the dialog are acceptable.
     * Gets called from actionPerformed() when the ok button is pressed or
     * Enter is hit in the text field.
     */
    private void doIt() {
        // Enter in the text field also lands here, so a disabled OK blocks creation by either
        // route.
        if (!this.okay.isEnabled())
            return;
        
        //put together parameter for grouping method
        String name = getSubscript();
        MolEditor ed = sketchPanel.getEditor();
        
        // "none" stands for no value and is sent as an empty string.
        if (name.equals("none"))
            name = "";
        
        // These two actions take no subscript, so any text is ignored.
        if (CREATE_ACTIONS[creationActionI] == 17 ||
                CREATE_ACTIONS[creationActionI] == 16)
            name = "";
        
        //call edit() method on MolEditor
        if (CREATE_ACTIONS[creationActionI] == 15) {
            //component from index
            ed.edit(CREATE_ACTIONS[creationActionI],"c" + name);
        } else {
            //group not from index
            ed.edit(CREATE_ACTIONS[creationActionI], name);
        }
        // Stores the used value, empty if it was "none", as the default for the next time.
        subscriptValues[creationActionI] = name;
        
        //increase component index
        if (CREATE_ACTIONS[creationActionI] == 15) {
            // Prepares the next default index: after using "3" the field next shows "4"; after an
            // empty index it shows "none". A digit string too long for int makes parseInt throw,
            // and the used value stays.
            if (name.equals("")) {
                subscriptValues[creationActionI] = "none";
            }
            else if (isPositiveInteger(name)) {
                try {
                    int currIndex = Integer.parseInt(name);
                    currIndex++;
                    subscriptValues[creationActionI] = Integer.toString(currIndex);
                } catch (NumberFormatException ex) {}
            }
        }
        //close dialog
        sketchPanel.closeGroupCreationDialog(dialog);
    }
    
    /**
     * Gets the subscript value from the text field.
     *
     * @return String : subscript value
     */
    private String getSubscript() {
        return this.subscriptTxt.getText();
    }
    
    /**
     * Restores the values that the user previously defined for customizing the
     * created group, so when the user cancels the operation the values that
     * were previously set are restored, and clears the selection.
     */
    private void cancel() {
        // Undoes type switches and edits made since the dialog was shown, and clears the editor
        // selection.
        creationActionI = savedCreationActionI;
        System.arraycopy(savedSubscriptValues, 0, subscriptValues, 0,
                subscriptValues.length);
        sketchPanel.getEditor().unselect();
    }
    
    /**
     * Checks if the given String can be used as a superatom name.
     *
     * @param name : String to be checked
     */
    private static boolean isAcceptableSuperatomName(String name) {
        boolean ok = name.length() != 0;
        for (int i = 0; i < name.length() && ok; i++) {
            char currChar = name.charAt(i);
            // letter:
            boolean letter = (currChar >= 97 && currChar <= 122) ||
                    (currChar >= 65 && currChar <= 90);
            // digit:
            boolean digit = (currChar >= 48 && currChar <= 57);
            boolean character = " -+*/=.!?|~@#$%^_&()[]{}<>,;:`'".indexOf(currChar) >= 0;
            
            // A backslash passes only before n, s or S; the following letter is then checked as an
            // ordinary letter. Example: "a\nb" passes, while a lone or trailing backslash fails.
            if (currChar == '\\' && i < name.length() - 1 &&
                    "nsS".indexOf(name.charAt(i + 1)) >= 0){
                // \\n  - new line symbol
                // \\s  - non-breaking space
                // \\S  - soft hyphen
            } else { //check for new character
                ok = ok & (letter || digit || character);
                // there is not whitespace at the beginning or if there are
                // two places after each other
                if (currChar == ' ') {
                    // & binds tighter than &&, so this is (ok & i > 0) && previous char is not a
                    // space. A leading space or two spaces in a row fail; a single trailing space
                    // passes.
                    ok = ok & i > 0 && name.charAt(i - 1) != ' ';
                }
            }
        }
        return ok;
    }
    
    /**
     * Checks if the given String can be used for defining the multiplicity of
     * multicentered attachment points.
     *
     * @param groupMultText : String to be checked
     */
    private static boolean isAcceptableGroupMultiplier(String groupMultText) {
        boolean ok = false;
        if (isPositiveInteger(groupMultText)) {
            try {
                // Rejects digit strings that overflow int, such as "2147483648".
                Integer.parseInt(groupMultText);
                ok = true;
            } catch (NumberFormatException ex) {}
        }
        return ok;
    }
    
    /**
     * Checks if the given String can be used for defining the component index.
     *
     * @param indexText : String to be checked
     */
    private boolean isAcceptableComponentIndex (String indexText) {
        boolean ok = false;
        // An empty index or "none" is accepted and creates the component without an index.
        if (!indexText.equals("") && !indexText.equals("none")) {
            ok = isPositiveInteger(indexText);
            if (ok) {
                try {
                    Integer.parseInt(indexText);
                } catch (NumberFormatException ex) {
                    ok = false;
                }
            }
        } else {
            ok = true;
        }
        return ok;
    }
    
    /**
     * Checks if the given String can be used as an R-group label. Valid
     * R-group labels:  "R", "R0", "0", greater than "R0" but less than "R32768"
     *
     * @param id : String to be checked
     */
    private static boolean isAcceptableRgroupNumber(String id) {
        boolean ok = false;
        if (id.equals("R") || id.equals("R0") || id.equals("0")) {
            ok = true;
        } else {
            if (id.startsWith("R")) {
                id = id.substring(1);
            }
            if (isPositiveInteger(id)) {
                try {
                    int rint = Integer.parseInt(id);
                    // Keeps the number within 0..32767: "R32767" passes, "R32768" and "R01" fail,
                    // and a bare "5" passes too.
                    ok = rint >= 0 && rint <= 32767;
                } catch (NumberFormatException ex) {}
            }
        }
        return ok;
    }
    
    /**
     * Checks if the given String represents a positive integer value.
     *
     * @param number : String to be checked
     */
    private static boolean isPositiveInteger(String number) {
        // Accepts ASCII digits only, with no sign and no leading zero, so "0" and "07" fail; there
        // is no upper bound, which is why callers still parse.
        boolean ok = number.length() != 0 && number.charAt(0) != '0';
        for (int i = 0; i < number.length() && ok; i++) {
            char c = number.charAt(i);
            ok &= c >= 48 && c <= 57;
        }
        return ok;
    }
    
    /**
     * Serializes this object with the default mechanism. The listeners
     * registered by this object on its components are removed during
     * serialization and put back afterwards.
     *
     * @throws java.lang.ClassNotFoundException
     * @throws java.io.IOException
     */
    private synchronized void writeObject (ObjectOutputStream s)
    throws ClassNotFoundException, IOException {
        // The listeners are detached only while the default fields are written, then attached
        // again so the live dialog keeps working.
        if (this.subscriptTxt != null) {
            this.subscriptTxt.removeKeyListener(this);
            this.subscriptTxt.removeActionListener(this);
        }
        if (this.okay != null)
            this.okay.removeActionListener(this);
        if (this.cancel != null)
            this.cancel.removeActionListener(this);
        s.defaultWriteObject();
        //put the listeners back
        if (this.subscriptTxt != null) {
            SketchPanel.allowKeyListener(this.subscriptTxt, this);
            this.subscriptTxt.addActionListener(this);
        }
        if (this.okay != null)
            this.okay.addActionListener(this);
        if (this.cancel != null)
            this.cancel.addActionListener(this);
    }
}
