package beldetia.marvin.common.swing;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/** A radio button menu item of one choice of a {@link ToggleButtonActionGroup}. */
public class ActionRadioButtonMenuItem extends JRadioButtonMenuItem implements MActionComponent {
    private static final long serialVersionUID = 1L;

    public ActionRadioButtonMenuItem(Action action) {
        super(action);
    }

    public void removeFromAction() {
        MAction.detach(this);
    }
}
