/*
 * A dialog owned by a frame that, before disposing itself, asks the display's scene to remove all
 * its components.
 */
package beldetia.marvin.space;

import java.awt.Frame;

import javax.swing.JDialog;

class DialogOwnedByFrame extends JDialog {

    private final MSpacePluginDisplay display;

    DialogOwnedByFrame(MSpacePluginDisplay aDisplay, Frame owner) {
        super(owner);
        display = aDisplay;
    }

    public void dispose() {
        display.mspace.callback("removeAllComponents", null);
        super.dispose();
    }
}
