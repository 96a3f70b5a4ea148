package beldetia.marvin.common.swing;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

/**
 * A set of mutually exclusive choices, shown as radio button menu items (or toggle buttons
 * outside menus). Each choice has a value and a label. When the selection changes, a property
 * change named after the group is fired with the old and new values, and a click also notifies
 * the action listeners with the group as source and its name as command.
 */
public class ToggleButtonActionGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final Object[] values;
    private final Choice[] choices;
    private int selectedIndex = -1;
    private boolean enabled = true;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final EventListenerList listeners = new EventListenerList();
    /** Components made by addTo, detached by cleanup once removed from their menus. */
    private final Vector components = new Vector();

    /**
     * @param name   the property name of the changes and the action command
     * @param values the values of the choices
     * @param labels the labels of the choices ("'X'Label" gives mnemonic X)
     */
    public ToggleButtonActionGroup(String name, Object[] values, String[] labels) {
        this.name = name;
        this.values = values;
        choices = new Choice[values.length];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = new Choice(i, labels[i]);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** Selects a choice; -1 selects none. */
    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        for (int i = 0; i < choices.length; i++) {
            choices[i].setSelected(i == index);
        }
        if (old != index) {
            changes.firePropertyChange(name, valueAt(old), valueAt(index));
        }
    }

    /** The value of the selected choice, or null. */
    public Object getValue() {
        return valueAt(selectedIndex);
    }

    /** Selects the choice with the given value, or none if there is no such value. */
    public void setValue(Object value) {
        int index = -1;
        for (int i = 0; i < values.length && index < 0; i++) {
            if (value == null ? values[i] == null : value.equals(values[i])) {
                index = i;
            }
        }
        setSelectedIndex(index);
    }

    private Object valueAt(int i) {
        return (i >= 0 && i < values.length) ? values[i] : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
        for (int i = 0; i < choices.length; i++) {
            choices[i].setEnabled(b);
        }
    }

    public boolean isEnabled(int i) {
        return choices[i].isEnabled();
    }

    public void setEnabled(int i, boolean b) {
        choices[i].setEnabled(b);
    }

    /** Sets the shortcut of a choice; see {@link #initInputMap}. */
    public void setAccelerator(int i, KeyStroke ks) {
        choices[i].putValue(AbstractAction.ACCELERATOR_KEY, ks);
    }

    /** Binds the shortcuts of the choices in the input map of the component. */
    public void initInputMap(JComponent c, int condition) {
        for (int i = 0; i < choices.length; i++) {
            KeyStroke ks = (KeyStroke) choices[i].getValue(AbstractAction.ACCELERATOR_KEY);
            if (ks != null) {
                Object key = name + "." + i;
                c.getInputMap(condition).put(ks, key);
                c.getActionMap().put(key, choices[i]);
            }
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(ActionListener.class, l);
    }

    public void addTo(Container c, int start, int flags) {
        addTo(c, start, flags, null);
    }

    /**
     * Adds the choices from index start on to the container, as one radio group.
     * @param flags as in {@link MAction#addTo(Container, int, Object)}
     */
    public void addTo(Container c, int start, int flags, Object target) {
        boolean inMenu = MAction.isMenu(c);
        ButtonGroup bg = new ButtonGroup();
        for (int i = start; i < choices.length; i++) {
            AbstractButton b = (inMenu)
                ? (AbstractButton) new ActionRadioButtonMenuItem(choices[i])
                : new ActionToggleButton(choices[i]);
            MAction.applyFlags(b, flags);
            bg.add(b);
            c.add(b);
            components.addElement(b);
        }
    }

    /** Detaches the components of this group that are no longer in a container. */
    public void cleanup() {
        for (int i = components.size() - 1; i >= 0; i--) {
            AbstractButton b = (AbstractButton) components.elementAt(i);
            if (b.getParent() == null) {
                MAction.detach(b);
                components.removeElementAt(i);
            }
        }
    }

    private void chosen(int index, ActionEvent e) {
        setSelectedIndex(index);
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, name,
                                         e.getWhen(), e.getModifiers());
        ActionListener[] ls = listeners.getListeners(ActionListener.class);
        for (int i = 0; i < ls.length; i++) {
            ls[i].actionPerformed(ev);
        }
    }

    /** One choice; its selected state is shared by all its components. */
    private class Choice extends AbstractAction {
        private static final long serialVersionUID = 1L;
        private final int index;

        Choice(int index, String label) {
            this.index = index;
            MAction.setNameAndMnemonic(this, label);
            putValue(SELECTED_KEY, Boolean.FALSE);
        }

        void setSelected(boolean b) {
            putValue(SELECTED_KEY, Boolean.valueOf(b));
        }

        public void actionPerformed(ActionEvent e) {
            chosen(index, e);
        }
    }
}
