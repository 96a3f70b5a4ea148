package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * One parameter of a plugin parameter panel: a key, the components showing it, and the
 * dependencies that enable it. An item listens to the items it depends on; it is enabled when
 * each of them is enabled and has its value in the range given for it.
 */
public abstract class ParameterItem implements ActionListener {
	/** Parameter key (the property name handed to the plugin). */
	String key = null;
	/** Components in display order, usually a label and an editor. */
	Component[] components = null;
	/** Key of a depended item to its value range; null if the item has no dependency. */
	Hashtable dependencies = null;

	private boolean enabled = true;
	private Vector listeners = new Vector();
	/** The depended items seen so far, by key. */
	private Hashtable sources = new Hashtable();

	ParameterItem(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/** The current value as the plugin reads it. */
	public abstract String getValue();

	public Component[] getComponents() {
		return components;
	}

	/** Keeps the current value, so that reload can restore it. */
	public abstract void save();

	/** Restores the value kept by the last save. */
	public abstract void reload();

	/**
	 * Checks the current value.
	 *
	 * @return the error message, or null if the value is valid
	 */
	public String verify() {
		return null;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		for (int i = 0; i < components.length; i++) {
			setEnabled(components[i], enabled);
		}
	}

	/** Panels of buttons are enabled together with their buttons. */
	private static void setEnabled(Component c, boolean enabled) {
		if (c != null) {
			c.setEnabled(enabled);
			if (c instanceof JPanel) {
				Component[] cs = ((JPanel)c).getComponents();
				for (int i = 0; i < cs.length; i++) {
					setEnabled(cs[i], enabled);
				}
			}
		}
	}

	public void addActionListener(ActionListener l) {
		listeners.addElement(l);
	}

	/** Tells the dependent items that this item's value or state changed. */
	public void notifyListeners() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, key);
		for (int i = 0; i < listeners.size(); i++) {
			((ActionListener)listeners.elementAt(i)).actionPerformed(e);
		}
	}

	/**
	 * Makes this item depend on another one: it is enabled only while the value of the item
	 * with the given key is in range.
	 */
	public void setDependency(String key, String range) {
		if (dependencies == null) {
			dependencies = new Hashtable();
		}
		dependencies.put(key, range);
	}

	/**
	 * Checks if the value is one of the comma-separated values of the range.
	 */
	public boolean isValueInRange(String range) {
		return ("," + range + ",").indexOf("," + getValue() + ",") != -1;
	}

	/**
	 * Called by a depended item. Items not heard from yet count as satisfied. A change of the
	 * enabled state is passed on to this item's own dependents.
	 */
	public void actionPerformed(ActionEvent e) {
		if (!(e.getSource() instanceof ParameterItem) || dependencies == null) {
			return;
		}
		ParameterItem src = (ParameterItem)e.getSource();
		sources.put(src.getKey(), src);
		boolean en = true;
		for (Enumeration keys = dependencies.keys(); keys.hasMoreElements();) {
			String k = (String)keys.nextElement();
			ParameterItem item = (ParameterItem)sources.get(k);
			if (item != null && !(item.isEnabled() && item.isValueInRange((String)dependencies.get(k)))) {
				en = false;
			}
		}
		if (en != enabled) {
			setEnabled(en);
			notifyListeners();
		}
	}
}
