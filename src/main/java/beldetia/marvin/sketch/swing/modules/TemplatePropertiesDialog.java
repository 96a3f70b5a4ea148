/*
 * Builds and runs a Swing dialog that edits a template molecule held by a template button: its
 * long name, abbreviation, rotation unit angle, and 2D and 3D conversion commands. The host drives
 * it through callback. "setSketchPanel" must come first, because init0 creates the dialog from the
 * sketch panel's window ancestors. "setTemplateButton" then runs init1, which needs both
 * sketchPanel and the dialog to build the form. A one-shot timer later shows the dialog. OK writes
 * the fields back onto the molecule and button, and every closing path ends in the button's
 * closePropertiesDialog.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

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
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class TemplatePropertiesDialog 
    implements CallbackIface, Serializable, WindowListener, ActionListener, KeyListener 
{
   /**
    * Combo items; a combo's selected index maps straight back into this array. The empty entry
    * means no command and is stored as a null property.
    */
   private static final String[] MOL2DCMDS = {"", "clean", "z=0"};
   private static final String[] MOL3DCMDS = {"", "clean"};
   private transient SketchPanel sketchPanel = null;
   private transient TemplateButton tmplButton = null;
   /**
    * Stays null until init0 creates it from a Dialog or Frame ancestor.
    */
   private transient JDialog dialog = null;
   private transient JButton okay = null;
   private transient JButton cancel = null;
   private transient JTextField longNameTxt = null;
   private transient JTextField abbrevTxt = null;
   private transient JTextField rotUnitTxt = null;
   private transient JComboBox mol2dcmdCombo = null;
   private transient JComboBox mol3dcmdCombo = null;

   /**
    * @see beldetia.marvin.util.CallbackIface#callback(java.lang.String, java.lang.Object)
    */
   public Object callback(String cbName, Object cbParam) {
       // Any other callback name is ignored, and every call returns null.
       if (cbName.equals("setSketchPanel")) {
           sketchPanel = (SketchPanel)cbParam;
           init0();
       } else if (cbName.equals("setTemplateButton")) {
           tmplButton = (TemplateButton)cbParam;
           init1();
       }
       return null;
   }
   
   private void init0() {
       Component comp = sketchPanel;
       // Climbs the parent chain to the first Window ancestor, ending at null if there is none.
       while (comp != null && !(comp instanceof Window)) {
           comp = comp.getParent();
       }
       if (comp instanceof Dialog) {
           try {
               // Looks up the JDialog(Dialog) constructor reflectively, with the Class objects
               // cached in the static fields. The loop stops as soon as a dialog has been created.
               Constructor[] cons = 
                   (jDialogClass == null ? (jDialogClass = loadClass("javax.swing.JDialog")) : jDialogClass).getConstructors();
                for (int i=0; i<cons.length && dialog == null; i++) {
                    Class[] paramTypes = cons[i].getParameterTypes();
                    if (paramTypes.length == 1 &&
                        paramTypes[0] == (dialogClass == null ? 
                                (dialogClass = loadClass("java.awt.Dialog")) : dialogClass)) 
                    {
                         // The dialog is owned by the enclosing Dialog. Unlike the Frame branch
                         // below, no setModal call follows.
                         dialog = (JDialog)cons[i].newInstance(new Object[]{comp});
                    }
                }
           } catch (Exception e) {
               // Any reflection failure is only printed and leaves dialog null, so the Frame
               // search below runs.
               e.printStackTrace();
           }
           // If no dialog was created, climbing continues past the Dialog to a Frame ancestor,
           // which the next branch uses.
           if (dialog == null) {
              while (comp != null && !(comp instanceof Frame)) {
                  comp = comp.getParent();
              }
           }
       }
       // Also reached directly when the first Window ancestor is a Frame.
       if (comp instanceof Frame) {
           dialog = new JDialog((Frame)comp);
           dialog.setModal(true);
       }
       dialog.setTitle("Template Properties");
       dialog.setResizable(false);
   }
   
   private void init1() {
       // Clearing first makes a repeated setTemplateButton callback rebuild the form instead of
       // appending a second copy.
       Container cp = dialog.getContentPane();
       cp.removeAll();
       GridBagLayout gbl = new GridBagLayout();
       GridBagConstraints gbc = new GridBagConstraints();
       cp.setLayout(gbl);
       // The horizontal padding is the pixel width of "aa" in the sketch panel's font, so it
       // scales with that font.
       gbc.ipadx = sketchPanel.getFontMetrics(sketchPanel.getFont()).stringWidth("aa");
       // The grid has three columns. Labels sit in column 0 and editors span columns 1 and 2,
       // except in the rotation row, where the field takes column 1 and "degrees" takes column 2.
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.gridwidth = 1;
       gbc.fill = GridBagConstraints.BOTH;
       gbc.weightx = 1;
       gbl.setConstraints(cp.add(new JLabel("Long Name:")), gbc);
       Molecule mol = tmplButton.getMol();
       longNameTxt = new JTextField(16);
       longNameTxt.setText(mol.getName());
       // Registering this object as key listener lets keyReleased see Escape and validate rotation
       // input.
       SketchPanel.allowKeyListener(longNameTxt, this);
       longNameTxt.addActionListener(this);
       // When editable, the text is preselected so typing replaces it. When read-only, the field
       // is disabled and only shows the value.
       if (tmplButton.isEditable()) {
           longNameTxt.selectAll();
       } else {
           longNameTxt.setEnabled(false);
       }
       gbc.gridx++;
       gbc.gridwidth = 2;
       gbl.setConstraints(cp.add(longNameTxt), gbc);
       gbc.gridy++;
       gbc.gridx = 0;
       gbc.gridwidth = 1;
       gbl.setConstraints(cp.add(new JLabel("Abbreviation:")), gbc);
       gbc.gridx++;
       gbc.gridwidth = 2;
       abbrevTxt = new JTextField(16);
       String abbrev = null;
       // The first Sgroup's subscript wins. The "abbreviation" property is used only when there is
       // no Sgroup or the subscript is null.
       if (mol.isSgroup()) {
           abbrev = mol.getSgroup(0).getSubscript();
       }
       if (abbrev == null) {
           abbrev = mol.getProperty("abbreviation");
       }
       if (abbrev != null) {
           abbrevTxt.setText(abbrev);
       }
       SketchPanel.allowKeyListener(abbrevTxt, this);
       abbrevTxt.addActionListener(this);
       if (tmplButton.isEditable()) {
           abbrevTxt.selectAll();
       } else {
           abbrevTxt.setEnabled(false);
       }
       gbl.setConstraints(cp.add(abbrevTxt), gbc);
       gbc.gridy++;
       gbc.gridx = 0;
       gbc.gridwidth = 1;
       gbl.setConstraints(cp.add(new JLabel("Rotation Unit Angle:")), gbc);
       gbc.gridx++;
       rotUnitTxt = new JTextField(5);
       String rotUnit;
       // The stored value is shown without validation. OK stays enabled until a key is released in
       // this field.
       if ((rotUnit = mol.getProperty("rotation.unit")) != null) {
           rotUnitTxt.setText(rotUnit);
       }
       rotUnitTxt.addActionListener(this);
       SketchPanel.allowKeyListener(rotUnitTxt, this);
       if (tmplButton.isEditable()) {
           rotUnitTxt.selectAll();
       } else {
           rotUnitTxt.setEnabled(false);
       }
       gbl.setConstraints(cp.add(rotUnitTxt), gbc);
       gbc.gridx++;
       gbl.setConstraints(cp.add(new JLabel("degrees", JLabel.LEFT)), gbc);
       gbc.gridy++;
       gbc.gridx = 0;
       gbc.gridwidth = 1;
       gbl.setConstraints(cp.add(new JLabel("2D Conversion:")), gbc);
       gbc.gridx++;
       gbc.gridwidth = 2;
       mol2dcmdCombo = new JComboBox(MOL2DCMDS);
       String mol2dcmd;
       if ((mol2dcmd = mol.getProperty("mol2dcmd")) != null) {
           // The stored value is trimmed and matched exactly; for example, " z=0 " selects index
           // 2. A value that matches nothing leaves the first, empty item selected.
           String s = mol2dcmd.trim();
           for (int i=0; i<MOL2DCMDS.length; i++) {
               if (s.equals(MOL2DCMDS[i])) {
                   mol2dcmdCombo.setSelectedIndex(i);
               }
           }
       }
       // Combo action events match no branch in actionPerformed, so they have no effect.
       mol2dcmdCombo.addActionListener(this);
       if (!tmplButton.isEditable()) {
           mol2dcmdCombo.setEnabled(false);
       }
       gbl.setConstraints(cp.add(mol2dcmdCombo), gbc);
       gbc.gridy++;
       gbc.gridx = 0;
       gbc.gridwidth = 1;
       gbl.setConstraints(cp.add(new JLabel("3D Conversion:")), gbc);
       gbc.gridx++;
       gbc.gridwidth = 2;
       mol3dcmdCombo = new JComboBox(MOL3DCMDS);
       String mol3dcmd;
       if ((mol3dcmd = mol.getProperty("mol3dcmd")) != null) {
           String s = mol3dcmd.trim();
           for (int i=0; i<MOL3DCMDS.length; i++) {
               if (s.equals(MOL3DCMDS[i])) {
                   mol3dcmdCombo.setSelectedIndex(i);
               }
           }
       }
       mol3dcmdCombo.addActionListener(this);
       if (!tmplButton.isEditable()) {
           mol3dcmdCombo.setEnabled(false);
       }
       gbl.setConstraints(cp.add(mol3dcmdCombo), gbc);
       gbc.gridy++;
       gbc.gridx = 0;
       gbc.gridwidth = 3;
       JPanel p = new JPanel();
       gbl.setConstraints(cp.add(p), gbc);
       p.add(okay = new JButton("OK"));
       okay.setMnemonic('O');
       okay.addActionListener(this);
       // Only editable templates get Cancel. In read-only mode OK just closes the dialog.
       if (tmplButton.isEditable()) {
           p.add(cancel = new JButton("Cancel"));
           cancel.setMnemonic('C');
           cancel.addActionListener(this);
       }
       dialog.addWindowListener(this);
       dialog.pack();
       // setLocationRelativeTo is called reflectively. Any exception is ignored, and the dialog
       // keeps its packed default position.
       try {
           (jDialogClass == null ? (jDialogClass = loadClass("javax.swing.JDialog")) : jDialogClass).
                getMethod("setLocationRelativeTo",
                               new Class[]{componentClass == null ? 
                                            (componentClass = loadClass("java.awt.Component")) : componentClass}).
                        invoke(dialog, new Object[]{tmplButton});
       } catch (Exception e) {}
       // Showing is deferred: the timer's single event, 20 ms later, reaches actionPerformed,
       // which recognizes it by its Timer source.
       Timer timer = new Timer(20, this);
       timer.setRepeats(false);
       timer.start();
   }
   
   // WindowListener implementation
   public void windowOpened(WindowEvent e) {}
   /**
    * Cancel, Escape, doIt and the window's close box all end here.
    */
   public synchronized void windowClosing(WindowEvent e) {
       tmplButton.closePropertiesDialog(dialog);
   }
   public void windowClosed(WindowEvent e) {}
   public void windowIconified(WindowEvent e) {}
   public void windowDeiconified(WindowEvent e) {}
   public void windowActivated(WindowEvent e) {}
   public void windowDeactivated(WindowEvent e) {}
   
    // ActionListener implementation
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        // Any Timer source counts as the request to show the dialog.
        if (src instanceof Timer) {
            sketchPanel.showWindow(dialog);
        } else if (src == cancel && cancel != null) {
            windowClosing(null);
        } else if (src == okay) {
            doIt();
        } else if (src == longNameTxt || src == abbrevTxt) {
            ((Component)src).transferFocus();
        } else if (src == rotUnitTxt) {
            // Enter in the rotation field commits like OK. Enter in the name or abbreviation field
            // only moves focus on.
            doIt();
        }
    }

    public void keyReleased(KeyEvent e) {
        // Escape in any of the three fields closes the dialog without applying changes.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            windowClosing(null);
            return;
        } else if (e.getSource() == rotUnitTxt) {
            // OK is enabled only for an unsigned decimal number without a leading '0'
            String s = rotUnitTxt.getText();
            boolean ok = true;
            int p = -1;
            // The first character is rechecked on every pass. Traces: "12.5" and ".5" pass; "05"
            // and "0.5" fail on the leading '0'; "1.2.3" fails at the second dot; "-3" fails on
            // '-'. An empty string skips the loop and stays valid.
            for (int i=0; i<s.length() && ok; i++) {
                char c = s.charAt(i);
                if (s.charAt(0) == '0') {
                    ok = false;
                } else if (c == '.') {
                    if (p >= 0) {
                        ok = false;
                    }
                    p = i;
                } else if (c < '0' || c > '9'){
                    ok = false;
                }
            }
            // doIt reads this enabled state, so Enter in the rotation field is also blocked while
            // the text is invalid.
            okay.setEnabled(ok);
        }
    }    
    
    public void keyPressed(KeyEvent e) {}    
    public void keyTyped(KeyEvent e) {}    
    
    private void doIt() {
        if (tmplButton.isEditable()) {
            // Invalid rotation text stops the commit entirely, and the dialog stays open.
            if (!okay.isEnabled()) {
                return;
            }
            String name = longNameTxt.getText().trim();
            String abbrev = abbrevTxt.getText().trim();
            String rotUnit = rotUnitTxt.getText();
            Molecule mol = tmplButton.getMol();
            mol.setName(name);
            if (mol.isSgroup()) {
                // With an Sgroup, the abbreviation goes into the subscript, even when empty, and
                // the property is cleared, so the two sources never both hold a value after a
                // commit.
                mol.getSgroup(0).setSubscript(abbrev);
                mol.setProperty("abbreviation", null);
            } else {
                mol.setProperty("abbreviation", abbrev.length() != 0 ? abbrev : null);
            }
            // The rotation text is not trimmed, and an empty value removes the property.
            mol.setProperty("rotation.unit", (rotUnit.length() != 0 ? rotUnit : null));
            String mol2dcmd = MOL2DCMDS[mol2dcmdCombo.getSelectedIndex()];
            mol.setProperty("mol2dcmd", (mol2dcmd.equals("") ? null : mol2dcmd));
            String mol3dcmd = MOL3DCMDS[mol3dcmdCombo.getSelectedIndex()];
            mol.setProperty("mol3dcmd", (mol3dcmd.equals("") ? null : mol3dcmd));
            tmplButton.setToolTipText(name);
            tmplButton.setText(abbrev);
            try {
                // Degrees are converted to radians: for example, 15 gives about 0.2618. Empty or
                // unparsable text throws here, which sets the rotation step to 0 and drops the
                // property.
                double d = Double.valueOf(rotUnit).doubleValue();
                tmplButton.setRotDiff(d * Math.PI / 180);
            } catch (NumberFormatException nfe) {
                tmplButton.setRotDiff(0.0);
                mol.setProperty("rotation.unit", null);
            }
            // Tells the sketch panel about the change, passing the button and its parent cast to
            // JPanel.
            sketchPanel.templateChanged(tmplButton, (JPanel)tmplButton.getParent());
        }
        // Closes the dialog in both editable and read-only mode.
        windowClosing(null);
    }
    
    /**
     * Detaches this object's listeners from the dialog's components around defaultWriteObject and
     * reattaches them afterwards, so the wiring is unchanged once the write returns. longNameTxt
     * stands in for all three fields because init1 creates them together. okay is null before
     * init1 runs, and cancel stays null in read-only mode.
     */
    private synchronized void writeObject(ObjectOutputStream os) throws ClassNotFoundException, IOException {
        if (longNameTxt != null) {
            longNameTxt.removeKeyListener(this);
            longNameTxt.removeActionListener(this);
            abbrevTxt.removeKeyListener(this);
            abbrevTxt.removeActionListener(this);
            rotUnitTxt.removeKeyListener(this);
            rotUnitTxt.removeActionListener(this);
        }
        if (okay != null) {
            okay.removeActionListener(this);
        }
        if (cancel != null) {
            cancel.removeActionListener(this);
        }
        os.defaultWriteObject();
        if (longNameTxt != null) {
            SketchPanel.allowKeyListener(longNameTxt, this);
            longNameTxt.addActionListener(this);
            SketchPanel.allowKeyListener(abbrevTxt, this);
            abbrevTxt.addActionListener(this);
            SketchPanel.allowKeyListener(rotUnitTxt, this);
            rotUnitTxt.addActionListener(this);
        }
        if (okay != null) {
            okay.addActionListener(this);
        }
        if (cancel != null) {
            cancel.addActionListener(this);
        }
    }    
    
    /**
     * Class objects are loaded lazily and cached by the conditional expressions that use them.
     * loadClass turns a ClassNotFoundException into a NoClassDefFoundError.
     */
    static Class jDialogClass;
    static Class dialogClass;
    static Class componentClass;
    static Class loadClass(String className) {      
        try {    
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }   
 }
