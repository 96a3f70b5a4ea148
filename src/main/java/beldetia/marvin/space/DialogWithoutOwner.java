/*
 * A dialog with no owner that, before disposing itself, asks the display's scene to remove all its
 * components.
 */
package beldetia.marvin.space;

import javax.swing.JDialog;

class DialogWithoutOwner extends JDialog {

    private final MSpacePluginDisplay display;

    DialogWithoutOwner(MSpacePluginDisplay aDisplay) {
        display = aDisplay;
    }

    public void dispose() {
        display.mspace.callback("removeAllComponents", null);
        super.dispose();
    }
}
