package beldetia.marvin.common.swing;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

/**
 * An action with its own listener list. Menu items and buttons made by {@link #addTo} trigger
 * it; it then notifies its listeners with itself as the event source and its action command.
 * Each component may carry a target object, which {@link #getCurrentTarget} returns while the
 * listeners handle an event of that component.
 * <p>
 * The flags of {@code addTo} and {@code insertTo}: 4 hides the accelerator, 8 the mnemonic and
 * 32 the icon (popup menus use 4|8|32 = 44); other bits are ignored.
 */
public class MAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private static final String TARGET = "MAction.target";
    private static final int NO_ACCELERATOR = 4;
    private static final int NO_MNEMONIC = 8;
    private static final int NO_ICON = 32;

    private final EventListenerList listeners = new EventListenerList();
    private transient Object currentTarget;

    public MAction(String cmd, String caption) {
        this(cmd, caption, null);
    }

    /**
     * @param cmd         the action command
     * @param caption     the label, optionally with a mnemonic prefix: "'O'Open"
     * @param accelerator shortcut key shown in menus, or null
     */
    public MAction(String cmd, String caption, KeyStroke accelerator) {
        putValue(ACTION_COMMAND_KEY, cmd);
        setNameAndMnemonic(caption);
        if (accelerator != null) {
            putValue(ACCELERATOR_KEY, accelerator);
        }
    }

    /** Sets the name from a label in the "'X'Label" form; X becomes the mnemonic. */
    public void setNameAndMnemonic(String caption) {
        setNameAndMnemonic(this, caption);
    }

    static void setNameAndMnemonic(Action a, String caption) {
        if (caption != null && caption.startsWith("'") && caption.length() > 3
                && caption.charAt(2) == '\'') {
            a.putValue(NAME, caption.substring(3));
            a.putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(caption.charAt(1))));
        } else {
            a.putValue(NAME, caption);
            a.putValue(MNEMONIC_KEY, null);
        }
    }

    /** The mnemonic key code, 0 if none. */
    public int getMnemonic() {
        Object m = getValue(MNEMONIC_KEY);
        return (m instanceof Integer) ? ((Integer) m).intValue() : 0;
    }

    public String getActionCommand() {
        return (String) getValue(ACTION_COMMAND_KEY);
    }

    public void setActionCommand(String cmd) {
        putValue(ACTION_COMMAND_KEY, cmd);
    }

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(ActionListener.class, l);
    }

    /** The target of the component whose event is being handled, null for key bindings. */
    public Object getCurrentTarget() {
        return currentTarget;
    }

    /**
     * Called by the components of this action and by key bindings: notifies the listeners.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        Object prevTarget = currentTarget;
        currentTarget = (src instanceof JComponent)
            ? ((JComponent) src).getClientProperty(TARGET) : null;
        try {
            ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                                             getActionCommand(), e.getWhen(), e.getModifiers());
            ActionListener[] ls = listeners.getListeners(ActionListener.class);
            for (int i = 0; i < ls.length; i++) {
                ls[i].actionPerformed(ev);
            }
        } finally {
            currentTarget = prevTarget;
        }
    }

    public AbstractButton addTo(Container c, int flags) {
        return addTo(c, flags, null);
    }

    /**
     * Adds a menu item (in a menu or popup menu) or a button (in other containers) for this
     * action.
     * @param target object returned by {@link #getCurrentTarget} when the component fires
     * @return the new component
     */
    public AbstractButton addTo(Container c, int flags, Object target) {
        AbstractButton b = createComponent(c, flags, target);
        c.add(b);
        return b;
    }

    /** Inserts a component for this action at the given index of the container. */
    public AbstractButton insertTo(Container c, int index, int flags) {
        AbstractButton b = createComponent(c, flags, null);
        if (c instanceof JMenu) {
            ((JMenu) c).insert((JMenuItem) b, index);
        } else {
            c.add(b, index);
        }
        return b;
    }

    private AbstractButton createComponent(Container c, int flags, Object target) {
        AbstractButton b = createComponent(isMenu(c));
        applyFlags(b, flags);
        b.putClientProperty(TARGET, target);
        return b;
    }

    static boolean isMenu(Container c) {
        return c instanceof JMenu || c instanceof JPopupMenu;
    }

    static void applyFlags(AbstractButton b, int flags) {
        if ((flags & NO_ACCELERATOR) != 0 && b instanceof JMenuItem && !(b instanceof JMenu)) {
            ((JMenuItem) b).setAccelerator(null);
        }
        if ((flags & NO_MNEMONIC) != 0) {
            b.setMnemonic(0);
        }
        if ((flags & NO_ICON) != 0) {
            b.setIcon(null);
        }
    }

    /** Creates the component type of this action: a menu item or a button. */
    protected AbstractButton createComponent(boolean inMenu) {
        return inMenu ? (AbstractButton) new ActionMenuItem(this) : new ActionButton(this);
    }

    static void detach(AbstractButton b) {
        b.setAction(null);
        b.putClientProperty(TARGET, null);
    }
}
