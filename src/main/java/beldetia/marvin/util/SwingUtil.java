package beldetia.marvin.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;

/**
 * Helper class for Swing utilities.
 */
public class SwingUtil implements Serializable, ActionListener
{   
    /**
     * Transient, so after deserialization it is null and actionPerformed does nothing.
     */
    private transient JMenuItem menuItemToInitCtrlShortcutForMac;

    /**
     * Set by initInApplet(); swaps the Ctrl/Meta shortcut handling.
     */
    private static boolean inApplet;
    private static boolean inMacOS;

    
    static {
        inApplet = false;
        // Read once, when the class is loaded.
        inMacOS = (System.getProperty("os.name").indexOf("Mac OS") >= 0);
    }

    /**
     * Marks that the code runs in an applet.
     */ 
    public static void initInApplet() {
        inApplet = true;
    }
    
    /**
     * Creates a listener that clicks the given menu item.
     */
    private SwingUtil(JMenuItem jmi) {
        menuItemToInitCtrlShortcutForMac = jmi;
    }

    /**
     * Pops up a color chooser dialog.
     * @param parent the parent AWT component
     * @param title the dialog title
     * @param initColor the initially selected color
     * @param colorChooser The JColorChooser to be shown on the dialog. Init and delete it (eg. clear listeners) after use.
     * @return the color chosen by the user, or {@code null} if the operation
     *         was cancelled
     */
    public static Color showColorChooserDialog(
            Component parent, String title,
            Color initColor, JColorChooser colorChooser)
    {
        if (initColor != null) {
            colorChooser.setColor(initColor);
        }
        // Registered only as the OK listener; cancelling leaves its color unset.
        final ColorTracker ok = new ColorTracker(colorChooser);
        JDialog dialog = JColorChooser.createDialog(
                             parent, title, true, colorChooser, ok, null);
        // The dialog is modal, so show() returns only after it closes. ok.color stays null unless
        // OK was pressed.
        dialog.show();
        return ok.color;
    }

    /**
     * Returns a KeyStroke with the platform-specific mask for the command key.
     * @param keyEventKeyCode one of the value specified in the KeyEvent class,
     *        for example: KeyEvent.VK_C.
     * @return The KeyStroke with the mask for the command key.
     */
    public static KeyStroke getCommandKeyStroke(int keyEventKeyCode)
    {
        int commandMask =
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // in applets the Meta mask (4) is replaced by the Ctrl mask (2)
        if (commandMask == 4 && inApplet) {
            commandMask = 2;
        }
        // On Mac OS, initCtrlShortcutForMac later adds the swapped Ctrl or Meta variant of this
        // keystroke.
        return KeyStroke.getKeyStroke(keyEventKeyCode, commandMask);
    }

    /**
     * Find and construct variable-class button, with selected mnemonic
     */
    public static JMenuItem createMenuItem(
            ResourceBundle res, String key,
            Class buttonClass, boolean setMnemonic)
    {
        try {
            // Any failure, including a missing resource key or an instance that is not a
            // JMenuItem, yields null.
            JMenuItem button = (JMenuItem)buttonClass.newInstance();
            initButton(button, res, key, setMnemonic);
            return button;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Find and construct JMenuItem, with selected mnemonic
     */
    public static JMenuItem createMenuItem(ResourceBundle res, String key, boolean setMnemonic) {
        // The class object is cached lazily in a static field, so concurrent first calls can only
        // load the same class twice.
        return createMenuItem(res, key,
                jMenuItemClass == null
                ? (jMenuItemClass = loadClass("javax.swing.JMenuItem")) : jMenuItemClass,
                setMnemonic);
    }
    
    /**
     * Find and construct JMenuItem
     */
    public static JMenuItem createMenuItem(ResourceBundle res, String key) {
        return createMenuItem(res, key,
                jMenuItemClass == null
                ? (jMenuItemClass = loadClass("javax.swing.JMenuItem")) : jMenuItemClass,
                true);
    }

    /**
     * Find and construct JMenu
     */
    public static JMenu createMenu(ResourceBundle res, String key) {
        return (JMenu)createMenuItem(res, key,
                jMenuClass == null
                ? (jMenuClass = loadClass("javax.swing.JMenu")) : jMenuClass,
                true);
    }

    /**
     * Find and construct JMenu, with selected mnemonic
     */
    public static JMenu createMenu(ResourceBundle res, String key, boolean setMnemonic) {
        return (JMenu)createMenuItem(res, key,
                jMenuClass == null
                ? (jMenuClass = loadClass("javax.swing.JMenu")) : jMenuClass,
                setMnemonic);
    }

    
    /**
     * Find and set button text with mnemonic marker
     */
    public static void initButton(AbstractButton button, ResourceBundle res, String key) {
        initButton(button, res, key, true);
    }

    /**
     * Find and set button text with selected mnemonic marking
     */
    public static void initButton(AbstractButton button, ResourceBundle res, String key, boolean setMnemonic) {
        String s = res.getString(key);
        // A text like "'F'File" shows "File" with mnemonic F. At least one character must follow
        // the marker, so "'F'" alone is shown as written.
        if (!s.startsWith("'") || s.length() <= 3 || s.charAt(2) != '\'') {
            button.setText(s);
        }
        else {
            button.setText(s.substring(3));
            if (setMnemonic) {
                button.setMnemonic(s.charAt(1));
            }
        }
        if (button instanceof JMenuItem) {
            initCtrlShortcutForMac((JMenuItem)button);
        }
    }

    /**
     * Find action button name and command key with mnemonic marking
     */
    public static void initAction(Action action, ResourceBundle res, String key, KeyStroke accelerator) {
        String s = res.getString(key);
        if (!s.startsWith("'") || s.length() <= 3 || s.charAt(2) != '\'') {
            action.putValue(Action.NAME, s);
        }
        else {
            action.putValue(Action.NAME, s.substring(3));
            // Unlike initButton, the mnemonic here is upper-cased, so "'f'file" gives key 'F'.
            action.putValue(Action.MNEMONIC_KEY, new Integer(Character.toUpperCase(s.charAt(1))));
        }
        if (accelerator != null) {
            action.putValue(Action.ACCELERATOR_KEY, accelerator);
        }
    }

    /**
     * On Mac OS, also registers the menu item's shortcut with the Ctrl and
     * Meta modifiers swapped, unless that keystroke is already bound.
     */
    public static void initCtrlShortcutForMac(JMenuItem jmi) {
        // Has effect only if the accelerator is already set, so for a new item call it again after
        // setAccelerator.
        KeyStroke keyStroke = jmi.getAccelerator();
        if (keyStroke == null || !inMacOS) {
            return;
        }
        int macMask = 0;
        // The 0xf mask keeps the Shift, Ctrl, Meta and Alt bits (1, 2, 4, 8).
        int cmdModifier = callIntMethod("getModifiers", keyStroke) & 0xf;
        // Only a shortcut whose low modifier bits are exactly Meta or exactly Ctrl is mirrored.
        // Meta-C outside an applet also gets Ctrl-C, but Meta-Shift-C gets nothing.
        if (cmdModifier == InputEvent.META_MASK && !inApplet) {
            macMask = InputEvent.CTRL_MASK;
        }
        else if (cmdModifier == InputEvent.CTRL_MASK && inApplet) {
            macMask = InputEvent.META_MASK;
        }
        if (macMask != 0) {
            keyStroke = KeyStroke.getKeyStroke(callIntMethod(
                    "getKeyCode", keyStroke), macMask);
            // An existing binding for the mirrored keystroke is left alone.
            if (jmi.getActionForKeyStroke(keyStroke) == null) {
                jmi.registerKeyboardAction(new SwingUtil(jmi), keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
            }
        }
    }

    public static void decorateSubPanel(JPanel panel, String title) {
        // The empty border pads 5 pixels on the left, bottom and right, and none on top.
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(0,5,5,5)));
    }
    public static JPanel createSubPanel(String title) {
        JPanel panel = new JPanel();
        decorateSubPanel(panel, title);
        return panel;
    }

    /**
     * Constraints for a subpanel
     * fill = NONE
     * anchor = NORTHWEST
     */
    public static GridBagConstraints createTopLeftConstraints() {
        // A new object on each call, so callers may change it freely.
        GridBagConstraints constr = new GridBagConstraints();
        constr.gridx = 0;
        constr.gridy = 0;
        constr.gridwidth = 1;
        constr.anchor = GridBagConstraints.NORTHWEST;
        constr.fill = GridBagConstraints.NONE;
        return constr;
    }

    // ============================ for initCtrlShortcutForMac =================================
    public void actionPerformed(ActionEvent ae) {
        if (menuItemToInitCtrlShortcutForMac != null) {
            // Closes any open menu before clicking the item, so its listeners run as if the item
            // had been chosen.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            menuItemToInitCtrlShortcutForMac.doClick();
        }
    }


    private static int callIntMethod(String methodName, Object obj) {
        Class cl = obj.getClass();
        Class [] paramtypes = null;
        try {
            Method method = cl.getMethod(methodName, paramtypes);
            Object [] args = null;
            // Any reflection failure here ends the JVM.
            return ((Integer)method.invoke(obj, args)).intValue();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        return 0;
    }

    // ============================= reflections (Class obj) ==============
    static Class jMenuItemClass;
    static Class jMenuClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            // Converted to an unchecked error so the lazy class fields can be filled inside
            // expressions.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // =============================== INNER CLASS DEFINITIONS ===============================
    static class ColorTracker implements ActionListener, java.io.Serializable {
        /**
         * Read by showColorChooserDialog after the modal dialog returns.
         */
        Color color;
        private JColorChooser colorChooser;

        public ColorTracker(JColorChooser c) {
            colorChooser = c;
        }

        public void actionPerformed(ActionEvent e) {
            color = colorChooser.getColor();
        }
    }
}
