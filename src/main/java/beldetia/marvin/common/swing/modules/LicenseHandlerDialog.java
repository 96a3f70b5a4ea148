/*
 * Presents a modal dialog for viewing and entering license keys, grouped under the license groups
 * that LicenseManager reports. At construction, each group key from the manager's license map is
 * turned into a menu label through a resource string of the form "item$label". A sorted menu is
 * then built, along with two card panels: one for bulk "name=value" entry and one for a single
 * group. Menu selections and callback commands switch between the cards, and the set and remove
 * actions call the manager, then refresh icons and button states. The group panel's actions share
 * currentMenuItem, which must be set before that panel is used, and closing the window saves the
 * manager's state.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ParentPanelIface;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A dialog window for administering license keys for protected Marvin
 * features.
 */
public class LicenseHandlerDialog extends JDialog implements CallbackIface {

    /**
     * Filled once by the static block; a missing bundle ends the process, so code below can use it
     * without a null check.
     */
    private final static ResourceBundle RESOURCES;
    private final static ImageIcon  ICON_BUILTIN = new ImageIcon(LicenseHandlerDialog.class.getResource("builtin.png"));
    private final static ImageIcon  ICON_YES = new ImageIcon(LicenseHandlerDialog.class.getResource("yes.png"));
    private final static ImageIcon  ICON_NO = new ImageIcon(LicenseHandlerDialog.class.getResource("no.png"));
    /**
     * Spacer sizes for rigid areas: GAP_X separates components horizontally, GAP_Y vertically.
     */
    private final static Dimension  GAP_X = new Dimension(5, 0);
    private final static Dimension  GAP_Y = new Dimension(0, 5);

    /**
     * Card names for the outer cards panel: PANEL1 is the bulk key editor, PANEL2 the single-group
     * view.
     */
    private final static String PANEL1 = "panel1";
    private final static String PANEL2 = "panel2";
    /**
     * Card names inside licenseTextCards: LICENSE_TEXT1 shows the editable key field,
     * LICENSE_TEXT2 a "built-in" label.
     */
    private final static String LICENSE_TEXT1 = "lt1";
    private final static String LICENSE_TEXT2 = "lt2";

    /**
     * Set only when callback shows the dialog through a parent panel; the close handler then asks
     * that parent to hide and unregister the window.
     */
    ParentPanelIface mpan = null;
    LicenseManager LM = LicenseManager.get();
    /**
     * Maps each group key to a String array of its subkeys; it is built from LM, which must be
     * declared first because field initializers run in order.
     */
    private Hashtable licenseMap = LM.createLicenseMap();
    /**
     * Maps a menu label back to its group key; if two keys share a label, the one enumerated later
     * replaces the earlier.
     */
    private Properties menu2key = new Properties();
    private JTextArea licenseTextArea = new JTextArea(20, 50);
    private JButton setAllButton = new JButton("Set license keys");
    private JLabel groupLabel = new JLabel("");
    private JTextField licenseTextField = new JTextField(10);
    private JTextArea groupTextArea = new JTextArea(15, 50);
    private JButton setButton = new JButton("Set license key");
    private JButton removeButton = new JButton("Remove license key");
    private JPanel cards = new JPanel(new CardLayout());
    private JPanel licenseTextCards = new JPanel(new CardLayout());
    private JMenu menu = null;
    /**
     * The group item whose panel is shown; setLicense and removeLicense read its text to find the
     * key and change its icon.
     */
    private JMenuItem currentMenuItem = null;

    static {
        ResourceBundle rb = null;
        try {
            rb = MolPanel.getResourceBundle(LicenseHandlerDialog.class.getName());
        } catch (MissingResourceException mre) {
            System.err.println("LicenseHandlerDialog.properties not found");
            // Without the bundle no labels can be resolved, so the process exits with status 1.
            System.exit(1);
        }
        RESOURCES = rb;
    }

    private static String getResourceString(String key) {
        try {
            return RESOURCES.getString(key);
        } catch (MissingResourceException mre) {
            // Falls back to the part after the last dot, e.g. a missing "x.y.Group" yields
            // "Group"; a key without a dot is returned whole.
            return key.substring(key.lastIndexOf(".")+1);
        }
    }
    private static String getItemName(String resource) {
        // Resource values take the form "item$label"; the item name is the part before the first
        // "$", or the whole string when there is no "$".
        int k = resource.indexOf("$");
        return k == -1? resource: resource.substring(0,k);
    }
    private static String getMenuLabel(String resource) {
        int k = resource.indexOf("$");
        // When there is no "$", k is -1 and substring(0) returns the whole string, so a plain
        // value serves as its own label.
        return resource.substring(k+1);
    }

    /**
     * Constructs a dialog window for administering
     * license keys for protected Marvin features.
     */
    public LicenseHandlerDialog() {
        // Must run before setMenu, which builds its items from menu2key.
        setNameMap();
        setTitle("License Keys");
        setMenu();
        setPanels();
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(cards, BorderLayout.CENTER);
        // pack sizes the dialog after all panels are added; showPanel1 then fills the bulk text
        // area and selects that card.
        pack();
        setModal(true);
        setWindowClosing();
        showPanel1();
    }

    /**
     * Opens the group panel for key if a menu item carries the same label; otherwise it falls back
     * to the bulk panel.
     */
    public void showLicensePanel(String key) {
        currentMenuItem = null;
        String pane = getMenuLabel(getResourceString(key));

        // Items 0 and 1 are "All" and the separator, so only indices from 2 up hold group items.
        for (int i=menu.getItemCount()-1; i>=2; i--) {
            JMenuItem item = menu.getItem(i);
            if (item.getText().equals(pane)) {
                currentMenuItem = item;
                break;
            }
        }
        if (currentMenuItem != null) {
            // currentMenuItem is set before the panel is shown, since setLicense and removeLicense
            // depend on it.
            showPanel2(key);
        } else {
            showPanel1();
        }
    }

    /**
     * Handles "show" and "showLicensePanel"; other commands are ignored, and null is always
     * returned.
     */
    public Object callback(String command, Object object){
        if (command.equals("show")) {
            if(object != null){
                if(object instanceof Component){
                    try {
                        // setLocationRelativeTo is looked up by reflection, and any failure is
                        // ignored, leaving the default position.
                        Method method = JDialog.class.getMethod("setLocationRelativeTo", new Class[]{Component.class});
                        method.invoke(this, new Object[]{object});
                    }
                    catch (Exception e) {
                    }
                }
                if (object instanceof ParentPanelIface) {
                    mpan = (ParentPanelIface) object;
                    // A parent panel is given the window to show; any other non-null object only
                    // positions the dialog before it is made visible.
                    mpan.showWindow(this);
                } else {
                    setVisible(true);
                }
            }
            else {
                // With no argument the dialog is shown standalone, and this close operation makes
                // the closing handler dispose the dialog and exit the JVM.
                this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                setVisible(true);
            }
        } else if (command.equals("showLicensePanel")) {
            // The object is expected to be a String group key; a non-String object throws
            // ClassCastException here.
            showLicensePanel((String)object);
        }
        return null;
    }

    static Class class$java$awt$Component;
    static Class class$javax$swing$JDialog;



    /*
     * private helper methods
     */
    private void setNameMap() {
        // Each group key's resource value gives a menu label, e.g. "Item$Label" maps "Label" to
        // that key.
        Enumeration e = licenseMap.keys();
        while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String name = getResourceString(key);
            String pane = getMenuLabel(name);
            menu2key.put(pane, key);
        }
    }

    private void setMenu() {
        JMenuBar mbar = new JMenuBar();
        menu = new JMenu("License Groups");
        menu.setMnemonic('L');
        mbar.add(menu);
        JMenuItem menuItem = new JMenuItem("All");
        menuItem.setMnemonic('A');
        menuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showPanel1();
            }
        });
        menu.add(menuItem);
        // The separator at index 1 keeps group items starting at index 2, which updateMenu and
        // showLicensePanel rely on.
        menu.addSeparator();

        Object[] menuItems = menu2key.keySet().toArray();
        // Labels are sorted case-insensitively, the same ordering showPanel1 uses for keys.
        Arrays.sort(menuItems, LicenseManager.CASE_INSENSITIVE_STRING_COMPARATOR);
        for (int i=0 ; i<menuItems.length ; ++i) {
            String pane = (String)menuItems[i];
            final String key = menu2key.getProperty(pane);
            menuItem = new JMenuItem(pane, getIcon(key));
            // Final copies of the item and key let each listener set currentMenuItem before
            // opening its own group.
            final JMenuItem item = menuItem;
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    currentMenuItem = item;
                    showPanel2(key);
                }
            });
            menu.add(menuItem);
        }
        setJMenuBar(mbar);
    }

    private void updateMenu() {
        // Refreshes each group item's icon from the current license state, mapping its label back
        // to a key through menu2key.
        for (int i=menu.getItemCount()-1; i>=2; i--) {
            JMenuItem menuItem = menu.getItem(i);
            menuItem.setIcon(getIcon(menu2key.getProperty(menuItem.getText())));
        }
    }

    private ImageIcon getIcon(String key) {
        // Built-in status takes precedence; otherwise the icon reflects whether checkLicense
        // accepts the key.
        return LM.isBuiltInLicense(key)? ICON_BUILTIN: LM.checkLicense(key)? ICON_YES: ICON_NO;
    }

    private void setPanels() {
        setPanel1();
        setPanel2();
    }

    private void setPanel1() {
        JPanel panel1a = new JPanel();
        panel1a.setLayout(new BoxLayout(panel1a, BoxLayout.Y_AXIS));
        panel1a.add(Box.createRigidArea(GAP_Y));
        JPanel panel2a = new JPanel();
        panel2a.setLayout(new BoxLayout(panel2a, BoxLayout.X_AXIS));
        panel2a.add(Box.createHorizontalGlue());
        panel2a.add(new JLabel("License keys"));
        panel2a.add(Box.createHorizontalGlue());
        panel1a.add(panel2a);
        panel1a.add(Box.createRigidArea(GAP_Y));
        // Bulk editor: showPanel1 fills it with "name=value" lines, and setLicenses parses its
        // text back.
        panel1a.add(new JScrollPane(licenseTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        panel1a.add(Box.createRigidArea(GAP_Y));
        JPanel panel3a = new JPanel();
        panel3a.setLayout(new BoxLayout(panel3a, BoxLayout.X_AXIS));
        panel3a.add(Box.createHorizontalGlue());
        setAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setLicenses();
            }
        });
        panel3a.add(setAllButton);
        panel3a.add(Box.createHorizontalGlue());
        panel1a.add(panel3a);
        panel1a.add(Box.createRigidArea(GAP_Y));
        cards.add(panel1a,PANEL1);
    }

    private void setPanel2(){
        JPanel panel1b = new JPanel();
        panel1b.setLayout(new BoxLayout(panel1b, BoxLayout.Y_AXIS));
        panel1b.add(Box.createRigidArea(GAP_Y));
        JPanel panel2b = new JPanel();
        panel2b.setLayout(new BoxLayout(panel2b, BoxLayout.Y_AXIS));
        JPanel panel3b = new JPanel();
        panel3b.setLayout(new BoxLayout(panel3b, BoxLayout.X_AXIS));
        panel3b.add(Box.createHorizontalGlue());
        panel3b.add(groupLabel);
        panel3b.add(Box.createHorizontalGlue());
        panel2b.add(panel3b);
        panel2b.add(Box.createRigidArea(GAP_Y));
        // Read-only list of the group's item name and its subkeys' resource strings, filled by
        // showPanel2.
        groupTextArea.setEditable(false);
        panel2b.add(new JScrollPane(groupTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        panel2b.add(Box.createRigidArea(GAP_Y));
        // Two cards share the key slot: the editable field for user licenses and a fixed label for
        // built-in ones.
        licenseTextCards.add(licenseTextField, LICENSE_TEXT1);
        licenseTextCards.add(new JLabel("built-in"), LICENSE_TEXT2);
        JPanel panel4b = new JPanel();
        panel4b.setLayout(new BoxLayout(panel4b, BoxLayout.X_AXIS));
        // 200-pixel struts on both sides, with glue between, center the key label and field in the
        // row.
        panel4b.add(Box.createHorizontalStrut(200));
        panel4b.add(Box.createHorizontalGlue());
        panel4b.add(new JLabel("License key: "));
        panel4b.add(Box.createRigidArea(GAP_X));
        panel4b.add(Box.createRigidArea(GAP_X));
        panel4b.add(licenseTextCards);
        panel4b.add(Box.createHorizontalGlue());
        panel4b.add(Box.createHorizontalStrut(200));
        JPanel panel0b = new JPanel();
        panel0b.setLayout(new BorderLayout());
        panel0b.add(panel4b, BorderLayout.SOUTH);
        JPanel panel5b = new JPanel();
        panel5b.setLayout(new BoxLayout(panel5b, BoxLayout.X_AXIS));
        panel5b.add(Box.createHorizontalGlue());
        setButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setLicense();
            }
        });
        panel5b.add(setButton);
        panel5b.add(Box.createRigidArea(GAP_X));
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeLicense();
            }
        });
        panel5b.add(removeButton);
        panel5b.add(Box.createHorizontalGlue());
        JPanel panel6b = new JPanel();
        panel6b.setLayout(new BoxLayout(panel6b, BoxLayout.Y_AXIS));
        panel6b.add(Box.createRigidArea(GAP_Y));
        panel6b.add(panel0b);
        panel6b.add(Box.createRigidArea(GAP_Y));
        panel6b.add(panel5b);
        panel6b.add(Box.createRigidArea(GAP_Y));
        panel1b.add(panel2b);
        panel1b.add(Box.createRigidArea(GAP_Y));
        panel1b.add(panel6b);
        panel1b.add(Box.createVerticalGlue());
        cards.add(panel1b, PANEL2);
    }

    private void removeLicense() {
        // Relies on currentMenuItem having been set by a group menu item or by showLicensePanel.
        String key = menu2key.getProperty(currentMenuItem.getText());

        LM.removeLicense(key);
        // The group key and each of its subkeys are removed, so no part of the group keeps a
        // license.
        String[] subkeys = (String[])licenseMap.get(key);
        for (int i=0; i<subkeys.length; i++) {
            LM.removeLicense(subkeys[i]);
        }
        try {
            // Re-enables key entry and disables Remove, since the group now has no license.
            setLicenseSettingEnabled(true);
            currentMenuItem.setIcon(ICON_NO);
        } catch (LicenseException e) {
            JOptionPane.showMessageDialog(
                LicenseHandlerDialog.this,
                e.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    private void setLicense() {
        // Surrounding whitespace is trimmed before checking, e.g. " ABC " is checked as "ABC".
        String key1 = licenseTextField.getText().trim();
        String key2 = menu2key.getProperty(currentMenuItem.getText());

        // Only a key accepted by checkUserLicense is stored; a rejected one leaves state unchanged
        // and shows an error.
        if (LM.checkUserLicense(key2, key1)) {
            LM.setLicense(key2, key1);
            try {
                // After a valid key, the field and Set button are disabled and Remove is enabled,
                // the reverse of removeLicense.
                setLicenseSettingEnabled(false);
                currentMenuItem.setIcon(ICON_YES);
            } catch (LicenseException e) {
                JOptionPane.showMessageDialog(
                    LicenseHandlerDialog.this,
                    e.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE
                );
            }
        } else {
            JOptionPane.showMessageDialog(
                LicenseHandlerDialog.this,
                "Incorrect license key.",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    private void setLicenses() {
        String keys = licenseTextArea.getText();
        Properties props = new Properties();
        try {
            // Parses the text with Properties syntax, so each "name=value" line becomes one entry
            // and a later duplicate name replaces an earlier one.
            props.load(new ByteArrayInputStream(keys.getBytes()));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                LicenseHandlerDialog.this,
                "Could not load license keys.\n"+
                "Check property file syntax:\n"+
                "<license key name>=<license key value>",
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        StringBuffer errorkeys = new StringBuffer();
        Enumeration keyEnum = props.propertyNames();
        // Each entry is checked on its own: valid ones are stored and invalid names are collected,
        // so one bad line doesn't stop the rest. For example, "a=1\nb=2" with only a valid stores
        // a and reports "b".
        while (keyEnum.hasMoreElements()) {
            String key = (String)keyEnum.nextElement();
            String value = props.getProperty(key);

            if (LM.checkUserLicense(key, value) == false) {
                errorkeys.append(key+"\n");
            } else {
                LM.setLicense(key, value);
            }
        }

        try {
            // Icons are refreshed for every group, since any number of keys may have changed.
            updateMenu();
            if (errorkeys.length() > 0) {
                String errorkeystr = new String(errorkeys).trim();
                JOptionPane.showMessageDialog(
                    LicenseHandlerDialog.this,
                    "Could not set license key(s) for:\n"+errorkeystr,
                    "Error",
                    JOptionPane.ERROR_MESSAGE
                );
            } else {
                JOptionPane.showMessageDialog(
                    LicenseHandlerDialog.this,
                    "License keys have been updated.",
                    "Success",
                    JOptionPane.INFORMATION_MESSAGE
                );
            }
        } catch (LicenseException e) {
            JOptionPane.showMessageDialog(
                LicenseHandlerDialog.this,
                e.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    private void showPanel1() {
        Object[] keys = licenseMap.keySet().toArray();
        Arrays.sort(keys, LicenseManager.CASE_INSENSITIVE_STRING_COMPARATOR);
        StringBuffer props = new StringBuffer();
        for (int i=0 ; i<keys.length ; ++i) {
            String key = (String)keys[i];
            // Only user-entered licenses that currently check out are listed; built-in and invalid
            // keys are left out, so submitting the text back resubmits only working keys.
            if (LM.isBuiltInLicense(key) == false && LM.checkLicense(key)) {
                String value = LM.getUserLicense(key);
                props.append(key + "=" + value + "\n");
            }
        }
        // trim drops the final newline; when no user licenses qualify, the area is left empty.
        licenseTextArea.setText(new String(props).trim());

        CardLayout cl = (CardLayout)cards.getLayout();
        cl.show(cards,PANEL1);
    }

    private void showPanel2(String key) {
        String resource = getResourceString(key);
        String pane = getMenuLabel(resource);
        String pref = getItemName(resource);
        String[] subkeys = (String[])licenseMap.get(key);
        // The header shows the menu label and the raw key, separated by a spaced dash.
        groupLabel.setText(pane + "  -  " + key);

        StringBuffer sb1 = new StringBuffer();
        // The first line is the item name from the resource value, followed by one line per
        // subkey's resource string.
        sb1.append(pref+"\n");
        for (int i=0; i<subkeys.length; i++) {
            sb1.append(getResourceString(subkeys[i])+"\n");
        }
        groupTextArea.setText(new String(sb1).trim());

        // Built-in groups cannot be changed: both buttons are disabled and the "built-in" label
        // replaces the field.
        if (LM.isBuiltInLicense(key)) {
            setButton.setEnabled(false);
            removeButton.setEnabled(false);
            CardLayout cl = (CardLayout)licenseTextCards.getLayout();
            cl.show(licenseTextCards,LICENSE_TEXT2);
        } else {
            String userLicense = LM.getUserLicense(key);
            licenseTextField.setText(userLicense);
            // The field is editable and Set enabled only while the stored key fails
            // checkUserLicense; a valid stored key leaves only Remove active.
            boolean enabled = LM.checkUserLicense(key, userLicense) == false;
            setLicenseSettingEnabled(enabled);
            CardLayout cl = (CardLayout)licenseTextCards.getLayout();
            cl.show(licenseTextCards,LICENSE_TEXT1);
        }
        CardLayout cl = (CardLayout)cards.getLayout();
        cl.show(cards,PANEL2);
    }

    private void setLicenseSettingEnabled(boolean enabled) {
        licenseTextField.setEnabled(enabled);
        setButton.setEnabled(enabled);
        // Remove is always the opposite of the field and Set, so exactly one of the two actions is
        // available.
        removeButton.setEnabled(enabled == false);
    }

    private void setWindowClosing() {
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Licenses are saved on every close, before any dispose or exit.
                    LM.save();
                    if (getDefaultCloseOperation() == DISPOSE_ON_CLOSE) {
                        LicenseHandlerDialog.this.dispose();
                        // Within this class, only callback with a null argument sets this close
                        // operation.
                        System.exit(0); // Shutdown the application
                    }
                    if(mpan != null){   // let the parent hide and unregister this window
                        mpan.hideWindow(LicenseHandlerDialog.this);
                        mpan.unregWindow(LicenseHandlerDialog.this);
                    }
                }
            }
        );
    }

    /**
     * Converts a ClassNotFoundException into a NoClassDefFoundError carrying the same message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
