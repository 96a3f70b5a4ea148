/*
 * Wraps a check box as a plugin parameter. Each click notifies the items that depend on it, and
 * save and reload move the state between the box and a kept flag.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Check box parameter; its value is "true" or "false".
 */
public class BooleanItem extends ParameterItem {
	private JCheckBox checkBox;
	/**
	 * Last saved state, which reload restores.
	 */
	private boolean selected;

	BooleanItem(String key, String label, boolean selected) {
		super(key);
		this.selected = selected;
		checkBox = new JCheckBox(label, selected);
		checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				notifyListeners();
			}
		});
		components = new Component[] {checkBox};
	}

	public String getValue() {
		return String.valueOf(checkBox.isSelected());
	}

	public void save() {
		selected = checkBox.isSelected();
	}

	public void reload() {
		checkBox.setSelected(selected);
	}
}
