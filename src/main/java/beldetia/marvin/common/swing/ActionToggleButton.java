package beldetia.marvin.common.swing;

import javax.swing.Action;
import javax.swing.JToggleButton;

/** A toggle button whose state follows a {@link ToggleButtonAction}. */
public class ActionToggleButton extends JToggleButton implements MActionComponent {
    private static final long serialVersionUID = 1L;

    public ActionToggleButton(Action action) {
        super(action);
    }

    public void removeFromAction() {
        MAction.detach(this);
    }
}
