/*
 * Starts the graphical license manager: it creates and shows a LicenseHandlerDialog on the Swing
 * event dispatch thread, set to dispose itself when its window is closed.
 */
package beldetia;

import beldetia.marvin.common.swing.modules.LicenseHandlerDialog;

import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Helper class, to manage license keys.
 */

public class LicenseHandlerGUI {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                LicenseHandlerDialog lhDialog = new LicenseHandlerDialog();

                lhDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                lhDialog.setVisible(true);
            }
        });
    }
}
