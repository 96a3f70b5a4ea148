package beldetia.marvin.space;

import java.awt.Dialog;

import javax.swing.JDialog;

/* Removes all components of the display's scene when disposed. */
class DialogOwnedByDialog extends JDialog {

    private final MSpacePluginDisplay display;

    DialogOwnedByDialog(MSpacePluginDisplay aDisplay, Dialog owner) {
        super(owner);
        display = aDisplay;
    }

    public void dispose() {
        // mspace is set by getMSpaceDialog before this dialog is created.
        display.mspace.callback("removeAllComponents", null);
        super.dispose();
    }
}
