package beldetia.marvin.common.swing;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/** A check box menu item whose state follows a {@link ToggleButtonAction}. */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem implements MActionComponent {
    private static final long serialVersionUID = 1L;

    public ActionCheckBoxMenuItem(Action action) {
        super(action);
    }

    public void removeFromAction() {
        MAction.detach(this);
    }
}
