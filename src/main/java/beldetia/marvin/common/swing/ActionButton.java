package beldetia.marvin.common.swing;

import javax.swing.Action;
import javax.swing.JButton;

/** A push button that shows and triggers an action. */
public class ActionButton extends JButton implements MActionComponent {
    private static final long serialVersionUID = 1L;

    public ActionButton(Action action) {
        super(action);
    }

    public void removeFromAction() {
        MAction.detach(this);
    }
}
