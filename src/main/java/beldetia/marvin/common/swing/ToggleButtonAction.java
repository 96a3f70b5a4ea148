package beldetia.marvin.common.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.KeyStroke;

/**
 * An action with an on/off state, shown as check box menu items or toggle buttons. Changing the
 * state (from a component or by {@link #setSelected}) fires a property change with this action
 * as the source; a click also notifies the action listeners, after the state has changed.
 */
public class ToggleButtonAction extends MAction {
    private static final long serialVersionUID = 1L;

    public ToggleButtonAction(String cmd, String caption) {
        this(cmd, caption, null);
    }

    public ToggleButtonAction(String cmd, String caption, KeyStroke accelerator) {
        super(cmd, caption, accelerator);
        putValue(SELECTED_KEY, Boolean.FALSE);
    }

    public boolean isSelected() {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    public void setSelected(boolean b) {
        putValue(SELECTED_KEY, Boolean.valueOf(b));
    }

    /**
     * A key binding (or any source other than a component of this action) also flips the
     * state, before the listeners are notified.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (!(src instanceof AbstractButton) || ((AbstractButton) src).getAction() != this) {
            setSelected(!isSelected());
        }
        super.actionPerformed(e);
    }

    protected AbstractButton createComponent(boolean inMenu) {
        return inMenu ? (AbstractButton) new ActionCheckBoxMenuItem(this)
            : new ActionToggleButton(this);
    }
}
