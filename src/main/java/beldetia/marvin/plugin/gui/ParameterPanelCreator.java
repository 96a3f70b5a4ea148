/*
 * Reads the plugin's parameter description tag by tag through the inherited XmlImport reader and
 * builds a ParameterPanel from it. Item elements fill the items list, and each closing Group turns
 * that list into a group. Each closing Tab turns the collected groups into a tab. Whatever is
 * still loose when the input ends becomes one untitled top-level tab. An item's starting value
 * comes from pluginParams when that holds a non-empty value for its key, otherwise from the
 * element's Value attribute. Dependency Item tags attach to the item element currently open.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.modules.XmlImport;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.Environment;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * ParameterPanelCreator parses a
 * XML file and creates the appropriate PluginPanel based on
 * the specifications described in it.
 */
public class ParameterPanelCreator extends XmlImport {
	/**
	 * One shared instance for all creators; the LICENSE branch asks it for the license group of
	 * the plugin's defname.
	 */
	private static LicenseManager LM = LicenseManager.get();

	/**
	 * Creates a parameter panel from the XML input stream.
	 *
	 * @param defname String
	 * @param cl Component
	 * @param inputStream PositionedInputStream
	 * @param pluginParams Properties
	 * @return ParameterPanelHandler
	 * @throws PluginException
	 */
	public ParameterPanelHandler createPanel(String defname, Component cl,
	                                         PositionedInputStream inputStream,
	                                         Properties pluginParams) throws PluginException {
		// The outer try turns any IOException, whether from parsing or from closing the stream,
		// into a PluginException.
		try {
			// The finally closes the stream whether parsing succeeds or throws.
			try {
				initImport(inputStream);
				ParameterPanel pp = createPanel(defname, cl, pluginParams);
				return pp;
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			throw new PluginException(e);
		}
	}

	/**
	 * Creates ParameterPanel.
	 *
	 * @param defname String
	 * @param cl Component
	 * @param pluginParams Properties
	 * @return ParameterPanel
	 * @throws IOException
	 */
	private ParameterPanel createPanel(String defname, Component cl, Properties pluginParams) throws IOException {
		// Working lists: tabs holds finished tabs, groups holds finished groups not yet placed in
		// a tab, items holds finished items not yet placed in a group, and subitems holds the
		// Choice objects of the selection element currently open.
		ArrayList tabs = new ArrayList();
		ArrayList groups = new ArrayList();
		ArrayList items = new ArrayList();
		ArrayList subitems = new ArrayList();
		// current tab, group and items
		ParameterTab currentParameterTab = null;
		ParameterGroup currentParameterGroup = null;
		ParameterItem currentParameterItem = null;
		SingleSelectionItem currentSelectionItem = null;
		MultipleSelectionItem currentMultiSelectionItem = null;
		RadioButtonGroupItem currentRadioItem = null;
		Choice selectedChoice = null;
		ParameterTab parameterTab = null;

		String name;
		// readNextTag returns null at the end of input, so every tag, opening, closing or
		// self-closing, passes through this chain once.
		while ((name = readNextTag()) != null) {

			if (name.equals("Tab")) {
				// The opening branch runs for an opening or self-closing tag, and the closing
				// branch for a closing or self-closing tag; a self-closing tag therefore runs both
				// in turn.
				if (!isTagClosing() || isTagSingle()) {

					String title = getTagProperty("Title");

					currentParameterTab = new ParameterTab(title);
				}
				if (isTagClosing()) {
					// Items placed directly in a Tab, outside any Group, become an untitled group
					// that goes after the groups already closed in that tab, whatever their
					// position in the XML.
					if (!items.isEmpty()) {
						currentParameterGroup = new ParameterGroup(null);
						currentParameterGroup.items = new ParameterItem[items.size()];
						items.toArray(currentParameterGroup.items);
						items.clear();
						groups.add(currentParameterGroup);
					}

					// Clearing groups here lets the next tab, or the top-level tab built after the
					// loop, start empty.
					currentParameterTab.groups = new ParameterGroup[groups.size()];
					groups.toArray(currentParameterTab.groups);
					groups.clear();
					tabs.add(currentParameterTab);
					currentParameterTab = null;
				}

			} else if (name.equals("Group")) {
				if (!isTagClosing() || isTagSingle()) {

					String title = getTagProperty("Title");

					currentParameterGroup = new ParameterGroup(title);
				}
				if (isTagClosing()) {
					currentParameterGroup.items = new ParameterItem[items.size()];
					items.toArray(currentParameterGroup.items);
					items.clear();
					groups.add(currentParameterGroup);
					currentParameterGroup = null;
				}

			} else if (name.equals("Text")) {
				if (!isTagClosing() || isTagSingle()) {

					String key = getTagProperty("Key");

					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + name);
					}
					String title = getTagProperty("Label");

					// Example: with pluginParams holding key=5 and Value="3", the item starts at
					// 5; with key missing or empty, it starts at 3.
					String value = getValue(key, pluginParams, getTagProperty("Value"));
					currentParameterItem = new TextItem(key, title, value);
				}
				if (isTagClosing()) {
					items.add(currentParameterItem);
					currentParameterItem = null;
				}

			} else if (name.equals("Boolean")) {
				if (!isTagClosing() || isTagSingle()) {

					String key = getTagProperty("Key");

					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + name);
					}
					String title = getTagProperty("Label");

					boolean selected = getSelected(key, pluginParams, getTagProperty("Value"));
					currentParameterItem = new BooleanItem(key, title, selected);

					// The mspace checkbox, and the mspacePalette palette further down, are enabled
					// only when Environment reports that feature as enabled.
					if (key.equals("mspace"))
						currentParameterItem.setEnabled(Environment.isMSpaceEnabled());
				}
				if (isTagClosing()) {
					items.add(currentParameterItem);
					currentParameterItem = null;
				}

			} else if (name.equals("Number")) {
				if (!isTagClosing() || isTagSingle()) {

					String key = getTagProperty("Key");

					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + name);
					}
					String title = getTagProperty("Label");

					// Type "int" or "integer", in any case, gives INTEGER; any other Type, or
					// none, gives REAL.
					int type = ("int".equalsIgnoreCase(getTagProperty("Type")) || "integer".equalsIgnoreCase(getTagProperty("Type"))) ? NumberItem.INTEGER : NumberItem.REAL;
					String range = getTagProperty("Range");
					String value = getValue(key, pluginParams, getTagProperty("Value"));
					currentParameterItem = new NumberItem(key, type, title, value, range);
				}
				if (isTagClosing()) {
					items.add(currentParameterItem);
					currentParameterItem = null;
				}

			} else if (name.equals("Precision")) {
				if (!isTagClosing() || isTagSingle()) {

					String key = getTagProperty("Key");

					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + name);
					}
					String title = getTagProperty("Label");

					String value = getValue(key, pluginParams, getTagProperty("Value"));
					currentParameterItem = new PrecisionItem(key, title, value);
				}
				if (isTagClosing()) {
					items.add(currentParameterItem);
					currentParameterItem = null;
				}

			} else if (name.equals("ColorPalette")) {
				if (!isTagClosing() || isTagSingle()) {

					String key = getTagProperty("Key");

					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + name);
					}
					String title = getTagProperty("Label");

					String value = getValue(key, pluginParams, getTagProperty("Value"));
					currentParameterItem = new ColorPaletteItem(key, title, value);

					if (key.equals("mspacePalette"))
						currentParameterItem.setEnabled(Environment.isMSpaceEnabled());
				}
				if (isTagClosing()) {
					items.add(currentParameterItem);
					currentParameterItem = null;
				}

			} else if (name.equals("SingleSelection")) {
				// Selection elements need Choice children, so a self-closing form is rejected; the
				// closing form hands the collected choices to the item.
				if (isTagSingle()) {
					throw new IOException("Selection element should have Item subnodes: " + name);
				} else if (!isTagClosing()) {

					String key = getTagProperty("Key");

					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + name);
					}
					String title = getTagProperty("Label");

					currentSelectionItem = new SingleSelectionItem(key, title);
					currentParameterItem = currentSelectionItem;
				} else {
					Choice[] alternatives = new Choice[subitems.size()];
					subitems.toArray(alternatives);
					currentSelectionItem.setChoices(alternatives);

					subitems.clear();
					items.add(currentSelectionItem);
					currentSelectionItem = null;
				}

			} else if (name.equals("MultipleSelection")) {
				if (isTagSingle()) {
					throw new IOException("Selection element should have Item subnodes: " + name);
				} else if (!isTagClosing()) {

					String key = getTagProperty("Key");

					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + name);
					}
					String title = getTagProperty("Label");

					currentMultiSelectionItem = new MultipleSelectionItem(key, title);
					currentParameterItem = currentMultiSelectionItem;
					// Only an explicit Verify="false" turns selection verification off.
					if ("false".equalsIgnoreCase(getTagProperty("Verify"))) {
						currentMultiSelectionItem.setVerifySelection(false);
					}

				} else {
					Choice[] alternatives = new Choice[subitems.size()];
					subitems.toArray(alternatives);
					currentMultiSelectionItem.setChoices(alternatives);

					subitems.clear();
					items.add(currentMultiSelectionItem);
					currentMultiSelectionItem = null;
				}

			} else if (name.equals("RadioButtonGroup")) {
				if (isTagSingle()) {
					throw new IOException("Selection element should have Item subnodes: " + name);
				} else if (!isTagClosing()) {

					String key = getTagProperty("Key");

					if (key == null) {
						throw new IOException("Key attribute is mandatory for element: " + name);
					}
					// Unlike the other items, a radio group takes its caption from Title, not
					// Label.
					String title = getTagProperty("Title");

					currentRadioItem = new RadioButtonGroupItem(key, title);
					currentParameterItem = currentRadioItem;
					// Reset so that a Selected flag from an earlier radio group cannot leak into
					// this one.
					selectedChoice = null;
				} else {
					Choice[] alternatives = new Choice[subitems.size()];
					subitems.toArray(alternatives);
					Choice foundChoice = null;
					// A choice is already selected when the plugin parameters pick it, or when no
					// parameter is set and its Selected flag is true.
					for (int i = 0; i < alternatives.length; ++i) {
						if (alternatives[i].selected) {
							foundChoice = alternatives[i];
							break;
						}
					}
					// Example: choices a (Selected="true") and b, with the parameter set to c:
					// neither choice matches, so foundChoice stays null and a is selected as the
					// XML default.
					if (foundChoice == null && selectedChoice != null) {
						selectedChoice.selected = true;
					}
					currentRadioItem.setChoices(alternatives);

					subitems.clear();
					items.add(currentRadioItem);
					currentRadioItem = null;
				}

			} else if (name.equals("Choice")) {
				if (!isTagSingle()) {
					throw new IOException("Item element should not have subnodes: " + name);
				}

				String value = getTagProperty("Value");

				if (value == null) {
					throw new IOException("Value attribute is mandatory for element: " + name);
				}
				String text = getTagProperty("Text");

				if (text == null) {
					throw new IOException("Text attribute is mandatory for element: " + name);
				}
				// A Choice belongs to whichever selection element is open, tried in the order
				// single, multiple, radio.
				String key = currentSelectionItem != null ? currentSelectionItem.key :
					(currentMultiSelectionItem != null ? currentMultiSelectionItem.key :
					currentRadioItem.key);

				boolean defaultSelected = "true".equalsIgnoreCase(getTagProperty("Selected"));
				// The XML default is passed as this choice's own value, so it applies only when no
				// parameter value exists and Selected is true.
				boolean selected = getSelected(key, value, pluginParams, defaultSelected ? value : null);
				Choice alternative = new Choice(value, text, selected);
				subitems.add(alternative);
				if (defaultSelected) {
					selectedChoice = alternative;
				}
			} else if (name.equals("LICENSE")) {
				if (!isTagSingle())
					throw new IOException("LICENSE element should not have subnodes: " + name);

				String title = getTagProperty("Label");

				// A license group found for defname gives the license tool item; without one, a
				// plain license item is added.
				String license = LM.getGroup(defname);
				if (license != null)
					items.add(new LicenseToolItem(title, license, cl));
				else
					items.add(new LicenseItem(title));
				continue;
			} else if (name.equals("Dependencies")) {
				// container of dependency items, nothing to do here
			} else if (name.equals("Item")) {
				// dependency entry

				if (!isTagSingle()) {
					throw new IOException("Item element should not have subnodes: " + name);
				}

				String key = getTagProperty("Key");

				if (key == null) {
					throw new IOException("Key attribute is mandatory for element: " + name);
				}
				String range = getTagProperty("Range");

				if (range == null) {
					throw new IOException("Range attribute is mandatory for element: " + name);
				}
				// Dependency entries attach to the item element open at that point; with none
				// open, the input is rejected.
				if (currentParameterItem != null) {
					currentParameterItem.setDependency(key, range);
				} else {
					throw new IOException("Dependency items should be subnodes of item elements: " + name);
				}
			}
		}

		// Items left outside any Group or Tab form a last untitled group.
		if (!items.isEmpty()) {
			ParameterGroup parameterGroup = new ParameterGroup(null);
			parameterGroup.items = new ParameterItem[items.size()];
			items.toArray(parameterGroup.items);
			groups.add(parameterGroup);
		}

		// Top-level groups form an untitled tab; ParameterPanel places it below the tabbed pane
		// when tabs exist, and alone otherwise.
		if (!groups.isEmpty()) {
			parameterTab = new ParameterTab(null);
			parameterTab.groups = new ParameterGroup[groups.size()];
			groups.toArray(parameterTab.groups);
		}

		ParameterTab[] tabArray = null;
		if (!tabs.isEmpty()) {
			tabArray = new ParameterTab[tabs.size()];
			tabs.toArray(tabArray);
		}
		return new ParameterPanel(parameterTab, tabArray);
	}

	/**
	 * The default is used when pluginParams is null, or has no value or an empty value for the
	 * key.
	 */
	private static String getValue(String key, Properties pluginParams, String defaultValue) {
		String value = defaultValue;
		if (pluginParams != null) {
			value = pluginParams.getProperty(key);
			if (value == null || value.length() == 0) {
				value = defaultValue;
			}
		}
		return value;
	}

	private static boolean getSelected(String key, Properties pluginParams, String defaultValue) {
		// Only the string "true", in any case, counts as selected.
		return "true".equalsIgnoreCase(getValue(key, pluginParams, defaultValue));
	}

	/**
	 * Matches a choice value against a parameter that may hold one value or a comma-separated list
	 * of values.
	 */
	private static boolean getSelected(String key, String choiceValue, Properties pluginParams, String defaultValue) {
		String value = getValue(key, pluginParams, defaultValue);
		if (value == null) {
			return false;
		} else {
			if (value.equals(choiceValue)) {
				return true;
			}
			char delimiter = ',';
			// Example: value "x,y" and choice "y" give ",x,y," containing ",y,", so the choice is
			// selected; choice "x," is not found.
			return (delimiter + value + delimiter).indexOf(delimiter + choiceValue + delimiter) != -1;
		}
	}

}
