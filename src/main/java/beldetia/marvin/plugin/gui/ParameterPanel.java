package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.LicenseFieldHandler;
import beldetia.marvin.plugin.ParameterPanelHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Class for plugin parameter panels
 */
public class ParameterPanel extends JPanel implements ParameterPanelHandler {
	/**
	 * Array for all items
	 */
	private ParameterItem[] items = null;
	/**
	 * License item
	 */
	private LicenseItem licenseItem = null;

	/**
	 * Constructs based on the provided (independent group and tab subpanels)
	 * a ParameterPanel object.
	 *
	 * @param tab ParameterTab
	 * @param tabs ParameterTab[]
	 */
	public ParameterPanel(ParameterTab tab,
	                      ParameterTab[] tabs) {
		// Items of the ungrouped tab come first in the flat item array, followed by the items of
		// each tab in order.
		setLayout(new BorderLayout());
		ArrayList itemList = new ArrayList();
		if (tab != null) {
			// panel for ungrouped items
			JPanel panel = new JPanel();
			initTabPanel(panel, tab, itemList);
			// With no tabs the ungrouped items fill the center. With tabs they sit below the
			// tabbed pane.
			add(panel, (tabs != null) ? BorderLayout.SOUTH : BorderLayout.CENTER);
		}
		if (tabs != null) {
			// tabs provided
			JTabbedPane tabPanel = new JTabbedPane(JTabbedPane.TOP);
			for (int i=0; i<tabs.length; i++) {
				// panel for a tab
				JPanel panel = new JPanel();
				initTabPanel(panel, tabs[i], itemList);
				tabPanel.add(tabs[i].title, panel);
			}
			Dimension d = tabPanel.getPreferredSize();
			// Each tab gets at least 80 pixels of width (10<<3), so 5 tabs ask for at least 400
			// pixels even if the pane would be narrower.
			int width = Math.max(tabs.length*(10<<3), d.width);
			tabPanel.setPreferredSize(new Dimension(width, d.height));
			add(tabPanel, BorderLayout.CENTER);
		}

		items = new ParameterItem[itemList.size()];
		itemList.toArray(items);
		// Dependencies are wired only after every item from every tab is in the array, because a
		// dependency may name a key on another tab.
		addDependencyListeners();
	}

	/**
	 * Adds one row per group of the tab and appends the group's items to itemList in display
	 * order.
	 */
	private void initTabPanel(JPanel panel, ParameterTab tab, ArrayList itemList) {
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// set some constraint to relative placement and some glue for filling up empty space
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = c.NORTHWEST;
		c.fill = c.HORIZONTAL;
		c.gridwidth = c.REMAINDER;
		for (int i=0; i<tab.groups.length; i++) {
			itemList.addAll(Arrays.asList(tab.groups[i].items));
			// gridy starts at RELATIVE (-1), so the first increment puts the first group in row 0.
			c.gridy++;
			JPanel groupPanel = new JPanel();
			initTabPanelGroup(groupPanel, tab.groups[i]);
			panel.add(groupPanel, c);
		}
	}

	/**
	 * Stores the array of the provided parameter items
	 * and initializes an appropriate panel.
	 *
	 * @param panel JPanel
	 * @param group ParameterGroup
	 */
	private void initTabPanelGroup(JPanel panel, ParameterGroup group) {
		if (group.title != null) {
			panel.setBorder(BorderFactory.createTitledBorder(group.title));
		}
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets.top = 5;
		c.insets.left = 5;
		c.insets.right = 5;
		c.insets.bottom = 0;
		// set some constraint to get nice looks
		c.anchor = c.NORTHWEST;
		c.fill = c.HORIZONTAL;

		ParameterItem[] items = group.items;
		for (int j=0; j<items.length; j++) {
			Component[] components = items[j].getComponents();
			for (int i=0; i<components.length; ++i) {
				// last component?
				c.gridwidth = (i == components.length - 1) ? c.REMAINDER : 1;
				// License tools stretch both ways. Otherwise only a component whose class is
				// JTextField or a supertype of it stretches horizontally. The JTextField class is
				// looked up once and cached.
				if (items[j] instanceof LicenseToolItem) {
					//if license item contains license tool
					c.fill = c.BOTH;
				} else {
					// textfield in particular
					c.fill = components[i].getClass().isAssignableFrom((jTextFieldClass == null ? (jTextFieldClass = loadClass("javax.swing.JTextField")) : jTextFieldClass)) ? c.HORIZONTAL : c.NONE;
				}
				// The weight equals the component's position: the first component of an item takes
				// no extra width, and each later one takes a larger share.
				c.weightx = i;
				panel.add(components[i], c);
			}

			// If the panel has no LicenseItem, getLicenseFieldHandler returns null.
			if (items[j] instanceof LicenseItem) {
				// the last license item is kept
				licenseItem = (LicenseItem)items[j];
			}
		}
	}

	/**
	 * Fill the given properties object with the values present here.
	 *
	 * @param param Properties
	 * @param storedOnly boolean available stored parameters
	 */
	private void fillParameters(Properties param, boolean storedOnly) {
		// Cleared first so that keys from an earlier call do not remain.
		param.clear();

		for (int i=0; i<items.length; ++i) {
			// Stored parameters include disabled items. Current parameters include enabled items
			// only.
			if (storedOnly || items[i].isEnabled()) {
				param.put(items[i].getKey(), items[i].getValue());
			}
		}
	}

	/**
	 * Add listeners to keys that are referenced in dependency lists.
	 */
	private void addDependencyListeners() {
		for (int i=0; i<items.length; ++i) {
			if (items[i].dependencies == null) {
				continue;
			}
			// For each key this item depends on, the first item carrying that key gets this item
			// as an action listener. Keys that no item carries are ignored.
			Enumeration dependencies = items[i].dependencies.keys();
			while (dependencies.hasMoreElements()) {
				String depkey = (String)dependencies.nextElement();
				for (int j=0; j<items.length; ++j) {
					if (items[j].getKey().equals(depkey)) {
						items[j].addActionListener(items[i]);
						break;
					}
				}
			}
		}
		// Notified only after all listeners exist, so dependent items start in the state implied
		// by the initial values.
		for (int i=0; i<items.length; ++i) {
			items[i].notifyListeners();
		}
	}

	/**
	 * Gets the Component of this ParameterPanel.
	 *
	 * @return Component
	 */
	public Component getComponent() {
		return this;
	}

	/**
	 * Gets the LicenseFieldHandler.
	 *
	 * @return LicenseFieldHandler
	 */
	public LicenseFieldHandler getLicenseFieldHandler() {
		return licenseItem;
	}

	/**
	 * Gets the parameter properties of a plugin.
	 *
	 * @param param Properties
	 */
	public void getParameters(Properties param) {
		fillParameters(param, false);
	}

	/**
	 * Gets the stored (ie. greyed-out) parameter properties.
	 *
	 * @param param Properties
	 */
	public void getStoredParameters(Properties param) {
		fillParameters(param, true);
	}

	/**
	 * Saves the current values of all items.
	 */
	public void saveParameters() {
		for (int i=0; i<items.length; ++i) {
			items[i].save();
		}
	}

	/**
	 * Reloads the saved values of all items.
	 */
	public void reloadParameters() {
		for (int i=0; i<items.length; ++i) {
			items[i].reload();
			// Notify after each reload so that dependent items follow the restored value.
			items[i].notifyListeners();
		}
	}

	/**
	 * Verifies the contents of the panel components
	 *
	 * @return boolean
	 */
	public boolean verifyParameters() {
		String errorMessage = null;
		// All verification errors are joined with newlines and shown in a single dialog. False
		// means at least one item failed.
		for (int i=0; i<items.length; ++i) {
			String error = items[i].verify();
			if (error != null) {
				if (errorMessage==null) {
					errorMessage = error;
				} else {
					errorMessage = errorMessage + "\n" + error;
				}
			}
		}
		if (errorMessage != null) {
			JOptionPane.showMessageDialog(this, errorMessage,
			                              "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	static Class jTextFieldClass;

	/**
	 * A missing class is rethrown as NoClassDefFoundError, which callers need not declare or
	 * catch.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
