/*
 * Builds the licence key dialog on the event thread, fills its private text area by reflection and
 * clicks its private set button, then checks the text of the modal message box the click opens.
 * clickAndReadMessage polls the open windows from the test thread for a showing JDialog that holds
 * a JOptionPane. It disposes that box, which lets the click's modal loop end, and returns its
 * message.
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The licence key dialog as LicenseHandlerGUI opens it (runs under a virtual display).
 */
class LicenseHandlerDialogTest {

    /**
     * Built inside invokeAndWait so the Swing components are created on the event thread; the
     * array carries the dialog out.
     */
    static LicenseHandlerDialog open() throws Exception {
        LicenseHandlerDialog[] d = new LicenseHandlerDialog[1];
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { d[0] = new LicenseHandlerDialog(); } });
        return d[0];
    }

    /** Clicks the button (its message box is modal) and returns the message box's text. */
    static String clickAndReadMessage(JButton b) throws Exception {
        // invokeLater, because the box is modal and doClick would not return until it closes.
        SwingUtilities.invokeLater(new Runnable() { public void run() { b.doClick(); } });
        // 100 polls of 50 ms give about five seconds before the test gives up.
        for (int i = 0; i < 100; ++i) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane p = find(((JDialog) w).getContentPane());
                    if (p != null) {
                        // String.valueOf turns the message object into text, giving "null" for a
                        // null message.
                        String msg = String.valueOf(p.getMessage());
                        SwingUtilities.invokeAndWait(new Runnable() { public void run() { w.dispose(); } });
                        return msg;
                    }
                }
            }
        }
        throw new AssertionError("no message box");
    }

    /**
     * Depth-first; returns the first JOptionPane in tree order, or null if there is none.
     */
    static JOptionPane find(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JOptionPane)
                return (JOptionPane) k;
            if (k instanceof Container && find((Container) k) != null)
                return find((Container) k);
        }
        return null;
    }

    /**
     * A wrong field name throws NoSuchFieldException and fails the test.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = LicenseHandlerDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    void windowHasTheLicenceGroupsMenu() throws Exception {
        LicenseHandlerDialog d = open();
        assertEquals("License Keys", d.getTitle());
        assertEquals("License Groups", d.getJMenuBar().getMenu(0).getText());
        assertEquals("All", d.getJMenuBar().getMenu(0).getItem(0).getText());
    }

    @Test
    void keyEnteredOnTheAllPanelIsRefused() throws Exception {
        LicenseHandlerDialog d = open();
        ((JTextArea) field(d, "licenseTextArea")).setText("SomeKey=abc\n");
        String msg = clickAndReadMessage((JButton) field(d, "setAllButton"));
        // The key name before the = sign is what the message lists.
        assertEquals("Could not set license key(s) for:\nSomeKey", msg);
    }

    @Test
    void emptyEntrySetsNothing() throws Exception {
        LicenseHandlerDialog d = open();
        ((JTextArea) field(d, "licenseTextArea")).setText("");
        String msg = clickAndReadMessage((JButton) field(d, "setAllButton"));
        // An empty text area is reported as an update, not as an error.
        assertTrue(msg.startsWith("License keys have been updated."), msg);
    }
}
