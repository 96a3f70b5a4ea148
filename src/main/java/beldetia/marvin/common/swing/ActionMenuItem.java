package beldetia.marvin.common.swing;

import javax.swing.Action;
import javax.swing.JMenuItem;

/** A menu item that shows and triggers an action. */
public class ActionMenuItem extends JMenuItem implements MActionComponent {
    private static final long serialVersionUID = 1L;

    public ActionMenuItem(Action action) {
        super(action);
    }

    public void removeFromAction() {
        MAction.detach(this);
    }
}
