/*
 * Builds a table of plugin records from properties entries whose values are delimiter-separated
 * field lists, and creates each plugin's class, display, parameter panel and options dialog lazily
 * on first request. load parses entries, merges them with records from earlier loads, sorts by
 * key, then makes menu labels unique and copies each label into the record's key. The index-based
 * getters address records by position in that final array, so a load must come first. Parameter
 * settings are read from and written to per-class files through DotfileUtil, except when
 * Environment.UNTRUSTED is set.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.plugin.gui.ParameterPanelCreator;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.SwingUtilities;

public class PluginFactory {
	public static final String DEFAULT_CONFIG_FILE = "plugins.properties";
	public static final String PRELOAD = "PRELOAD";
	public static final String NOPARAMS = "NOPARAMS";

	/**
	 * Obtained from LicenseManager.get() the first time a panel exposes a license field handler,
	 * then shared by all records.
	 */
	private static LicenseManager LM = null;
	private static ParameterPanelCreator parameterPanelCreator = null;
	
	static {
		parameterPanelCreator = new ParameterPanelCreator();
	}

	public void setOKActionListener(ActionListener okActionListener) {
		this.okActionListener = okActionListener;
	}

	public void setParentComponent(Component parent) {
		this.parent = parent;
	}

	private Component parent = null;
	private ActionListener okActionListener = null;
	/**
	 * Shared by every record; each record's save fills it from its panel before storing it.
	 */
	private Properties parameters = new Properties();
	/**
	 * Stays null until the first load call.
	 */
	private PluginRecord[] records = null;

	/**
	 * One configured plugin: the parsed configuration fields plus the cached plugin, display,
	 * panel and options pane, each created on first use.
	 */
	public class PluginRecord implements Comparable {
		String key = null;
		String cl = null;
		String jar = null;
		String menu = null;
		String group = null;
		char mnemonic = ' ';
		char groupmnemonic =' ';
		boolean params = true;
		private CalculatorPlugin plugin = null;
		private CalculatorPluginDisplay display = null;
		private ParameterPanelHandler panel = null;
		private OptionsPane opane = null;

		PluginRecord(String key, String cl, String jar, String menu,
			String mnemonic, String group, String groupmnemonic, boolean params)
			throws PluginException {
			if (cl == null && jar == null)
				throw new PluginException(
					"Neither class name nor jar is specified for plugin key: "
					+ key);
			this.key = key;
			// An empty class or jar field is stored as null, so a blank field counts as absent
			// later.
			this.cl = null == cl || cl.length() > 0 ? cl : null;
			this.jar = null == jar || jar.length() > 0 ? jar : null;
			this.menu = menu;
			// Only the first character of a mnemonic is kept; a missing or empty one becomes a
			// space.
			this.mnemonic = null == mnemonic || 0 == mnemonic.length() ?
				' ' : mnemonic.charAt(0);
			this.group = group;
			this.params = params;
			this.groupmnemonic = null == groupmnemonic ||
				0 == groupmnemonic.length() ? ' ' : groupmnemonic.charAt(0);
		}

		/**
		 * A record whose own key is null sorts after others, and one compared against a null-keyed
		 * record sorts before it.
		 */
		public int compareTo(Object object) {
			if (key == null) {
				return 1;
			}
			PluginRecord rec = (PluginRecord)object;
			if (rec.key == null) {
				return -1;
			}
			return key.compareTo(rec.key);
		}

		/**
		 * Writes to a file named from the simple class name, e.g. cl "a.b.Foo" gives
		 * "FooParameters.properties", the same name createDefaultParameterPanel reads back. Does
		 * nothing if no panel was ever created or when untrusted; I/O errors are printed, not
		 * thrown.
		 */
		public synchronized void saveParameterSettings() {
			if (panel == null) {
				return;
			}
			if (Environment.UNTRUSTED) {
				return;
			}
			String name = cl.substring(cl.lastIndexOf(".") + 1);
			try {
				OutputStream output = DotfileUtil.create(name +
					"Parameters.properties");
				panel.getStoredParameters(parameters);
				parameters.store(output,
					name + " parameter settings");
				output.flush();
				output.close();
			} catch (IOException ioe) {
				System.err.println(
					"Could not save plugin parameter settings for: " + name);
				System.err.println(ioe);
			}
		}

		/**
		 * The getters are synchronized so each cached object is created at most once per record
		 * even with concurrent callers.
		 */
		public synchronized ParameterPanelHandler getParameterPanel()
			throws PluginException {
			loadParameterPanel();
			return panel;
		}

		public synchronized OptionsPane getOptionsPane()
			throws PluginException {
			loadOptionsPane();
			return opane;
		}

		public synchronized CalculatorPlugin getPlugin()
			throws PluginException {
			loadPlugin();
			return plugin;
		}

		public synchronized CalculatorPluginDisplay getDisplay()
			throws PluginException {
			loadDisplay();
			return display;
		}

		/**
		 * Tries the existing display's panel, then the XML default panel, then creates the display
		 * and asks it. If the NOPARAMS flag cleared params, it returns at once and
		 * getParameterPanel yields null.
		 */
		private void loadParameterPanel() throws PluginException {
			if (!params) {
				return;
			}
			if (panel != null) {
				return;
			}
			if (display != null) {
				panel = display.getParameterPanel();
			} else {
				if (cl == null) {
					cl = readClassName();
				}
				panel = createDefaultParameterPanel(cl, parent);
				if (panel == null) {
					loadDisplay();
					panel = display.getParameterPanel();
				}
			}
			if (panel != null) {
				LicenseFieldHandler lfh = panel.getLicenseFieldHandler();
				if (lfh != null) {
					lfh.setPluginRecord(this);
					if (LM == null) {
						LM = LicenseManager.get();
					}
					// Passes the user's license for this plugin class to the panel's license
					// field.
					lfh.setLicense(LM.getUserLicense(cl));
				}
			} else {
				// Reached only when every source returned no panel.
				throw new PluginException("Could not load parameter panel for class: " + cl);
			}
		}

		/**
		 * Prefers the nearest Dialog ancestor of parent as owner, then the nearest Frame. Without
		 * either, it builds an ownerless pane and, if parent is set, positions it relative to
		 * parent by reflection.
		 */
		private void loadOptionsPane() throws PluginException {
			if (!params) {
				return;
			}
			if (opane != null) {
				return;
			}
			if (panel == null) {
				loadParameterPanel();
			}
			// The pane title falls back to an empty string when the record has no menu label.
			String m = "";
			if (menu != null) {
				m = menu;
			}
			Dialog dialog = (Dialog)SwingUtilities.getAncestorOfClass(
				dialogClass == null ? (dialogClass = classForName("java.awt.Dialog")) : dialogClass, parent);
			if (dialog != null) {
				opane = new OptionsPane(dialog, key, m, panel, okActionListener);
			} else {
				Frame frame = (Frame)SwingUtilities.getAncestorOfClass(
					frameClass == null ? (frameClass = classForName("java.awt.Frame")) : frameClass, parent);
				if (frame != null) {
					opane = new OptionsPane(
						frame, key, m, panel, okActionListener);
				} else {
					opane = new OptionsPane(
						key, m, panel, okActionListener);
					if (parent != null) {
						try {
							Method method =
								(jFrameClass == null ? (jFrameClass =
								classForName("javax.swing.JFrame")) :
								jFrameClass).getMethod(
								"setLocationRelativeTo",
								new Class[] {componentClass == null ? (
								componentClass =
								classForName("java.awt.Component")) :
								componentClass});
							method.invoke(opane, new Object[] {parent});
						} catch (Exception exc) { /* nothing can be done */ }
					}
				}
			}
		}

		private void loadPlugin() throws PluginException {
			if (plugin != null) {
				return;
			}
			// Without a configured class, the name comes from the jar's Plugin-Class attribute.
			if (cl == null) {
				cl = readClassName();
			}
			plugin = CalculatorPlugin.create(cl, jar);
		}

		private void loadDisplay() throws PluginException {
			if (display != null) {
				return;
			}
			loadPlugin();
			// Looks up a companion class named cl + "Display" through the plugin's loader, e.g.
			// "a.Foo" gives "a.FooDisplay". If there is none, the base CalculatorPluginDisplay is
			// used.
			Class dclass = plugin.loadClass(cl + "Display");
			if (dclass == null) {
				dclass = calculatorPluginDisplayClass == null ?
					(calculatorPluginDisplayClass =
					classForName("beldetia.marvin.plugin.CalculatorPluginDisplay")) :
					calculatorPluginDisplayClass;
			}
			try {
				display = (CalculatorPluginDisplay)dclass.newInstance();
			} catch (InstantiationException ie) {
				throw new PluginException(ie);
			} catch (IllegalAccessException iae) {
				throw new PluginException(iae);
			} catch (SecurityException se) {
				throw new PluginException(se);
			} catch (ClassCastException cce) {
				throw new PluginException(cce);
			}
			// Wiring order matters: the display needs plugin and parent before it can supply the
			// progress monitor that is then handed to the plugin.
			display.setPlugin(plugin);
			display.setParent(parent);
			display.setTitle(menu);
			MProgressMonitor progressMonitor =
				display.getProgressMonitor(parent);
			plugin.setProgressMonitor(progressMonitor);
		}

		private String readClassName() throws PluginException {
			if (jar == null) {
				throw new PluginException("No class specified for plugin: " + key);
			}
			String c = CalculatorPlugin.readAttribute("Plugin-Class", jar);
			if (c == null) {
				throw new PluginException("No class specified for plugin: " + key);
			}
			return c;
		}
	}

	/**
	 * Returns null when no /xjars/<SimpleName>Parameters.xml resource exists, which tells
	 * loadParameterPanel to fall back to the display. Saved user settings, or null, seed the
	 * created panel.
	 */
	public static ParameterPanelHandler createDefaultParameterPanel(String cl, Component parent)
		throws PluginException {
		String clName = cl.substring(1 + cl.lastIndexOf("."));
		InputStream input = Environment.getResourceAsStream(
			pluginFactoryClass == null ? (pluginFactoryClass = classForName("beldetia.marvin.plugin.PluginFactory")) :
			pluginFactoryClass, "/xjars/" + clName +"Parameters.xml");
		if (input != null) {
			try {
				Properties properties = readUserProperties(clName + "Parameters.properties");
				return parameterPanelCreator.createPanel(cl, parent,
					new PositionedInputStream(input), properties);
			} catch (IOException e) {
				throw new PluginException("Could not read user settings.", e);
			}
		} else {
			return null;
		}
	}

	public void load() throws PluginException {
		load("/xjars/" + DEFAULT_CONFIG_FILE);
	}

	public void load(String config) throws PluginException {
		try {
			load(readSystemProperties(config));
		} catch (IOException ioe) {
			throw new PluginException(
				"Could not read plugin properties: " + config, ioe);
		}
	}

	/**
	 * Each value starts with its own delimiter, followed by up to eight fields: class, jar, menu,
	 * mnemonic, group, group mnemonic, params flag, preload flag. Example: "|a.Foo||Foo|F" splits
	 * at positions 6, 7, 11 and the end into "a.Foo", "", "Foo", "F". The remaining four entries
	 * stay null, so parameters stay enabled and nothing is preloaded.
	 */
	public void load(Properties properties) throws PluginException {
		ArrayList list = new ArrayList();
		if (records != null) {
			list.addAll(Arrays.asList(records));
		}
		for (Enumeration keys = properties.propertyNames();
			keys.hasMoreElements();) {
			String key = (String)keys.nextElement();
			String value = properties.getProperty(key);
			char c = value.charAt(0);
			String[] tmp = new String[8];
			int count = 0;
			int y = 1;
			int len = value.length();
			for (int x = 1; x <= len; x++) {
				if (x == len || value.charAt(x) == c) {
					// A ninth field is rejected instead of overflowing the eight-slot array.
					if (count >= tmp.length) {
						throw new PluginException("Too many fields in configuration\nline: " + key + "=" + value);
					}
					tmp[count++] = value.substring(y, x);
					y = x + 1;
				}
			}
			PluginRecord record = new PluginRecord(key, tmp[0], tmp[1],
				tmp[2], tmp[3], tmp[4], tmp[5], !NOPARAMS.equalsIgnoreCase(
				tmp[6]));
			list.add(record);
			// A failed preload is only logged; the record stays in the list.
			if (PRELOAD.equalsIgnoreCase(tmp[7])) {
				try {
					record.loadPlugin();
				} catch (PluginException pe) {
					System.err.println("Could not preload plugin: " + record.key + " - " + tmp[1]);
					System.err.println(pe);
					pe.printStackTrace();
				}
			}
		}
		// Old and new records are merged, so repeated loads accumulate entries.
		records = new PluginRecord[list.size()];
		list.toArray(records);
		Arrays.sort(records);
		makeUniqueMenus();
	}

	/**
	 * Each later duplicate label gets a counter suffix and the scan restarts. Three records
	 * labelled "Calc" become "Calc", "Calc 1", "Calc 2": the third first clashes with "Calc", then
	 * with "Calc 1". The label then replaces the key, which getPluginIndex searches.
	 */
	private void makeUniqueMenus() {
		for (int x = 0; x < records.length; x++) {
			String menu = records[x].menu;
			if (menu == null) {
				continue;
			}
			for (int y = 0, c = 1; y < x;) {
				if (menu.equals(records[y].menu)) {
					menu = records[x].menu + " " + c++;
					y = 0;
				} else {
					y++;
				}
			}
			records[x].menu = menu;
			records[x].key = menu;
		}
	}

	/**
	 * A missing resource yields an empty Properties after a console message, so load adds no
	 * records.
	 */
	private Properties readSystemProperties(String resourceFile)
		throws IOException {
		Properties properties = new Properties();
		InputStream input = Environment.getResourceAsStream(
			pluginFactoryClass == null ? (pluginFactoryClass = classForName("beldetia.marvin.plugin.PluginFactory")) :
			pluginFactoryClass, resourceFile);
		if (input != null) {
			try {
				properties.load(new BufferedInputStream(input));
			} finally {
				input.close();
			}
		} else {
			System.err.println("Config file not found: " + resourceFile);
		}
		return properties;
	}

	/**
	 * Returns null when untrusted or when the dotfile does not exist.
	 */
	private static Properties readUserProperties(String FileName)
		throws IOException {
		if (Environment.UNTRUSTED) {
			return null;
		}
		File file = DotfileUtil.getDotFile(FileName);
		if (file.exists()) {
			Properties properties = new Properties();
			InputStream input = new FileInputStream(file);
			try {
				properties.load(new BufferedInputStream(input));
			} finally {
				input.close();
			}
			return properties;
		} else {
			return null;
		}
	}

	public synchronized void saveParameterSettings() {
		for (int x = 0; x < records.length; x++) {
			records[x].saveParameterSettings();
		}
	}

	public int getCount() {
		return records.length;
	}

	public String getMenu(int x) {
		return records[x].menu;
	}

	public String getKey(int x) {
		return records[x].key;
	}

	public char getMnemonic(int x) {
		return records[x].mnemonic;
	}

	public String getGroup(int x) {
		return records[x].group;
	}

	public char getGroupMnemonic(int x) {
		return records[x].groupmnemonic;
	}

	public ParameterPanelHandler getParameterPanel(int x)
		throws PluginException {
		return records[x].getParameterPanel();
	}

	public OptionsPane getOptionsPane(int x) throws PluginException {
		return records[x].getOptionsPane();
	}

	public CalculatorPlugin getPlugin(int x) throws PluginException {
		return records[x].getPlugin();
	}

	public CalculatorPluginDisplay getDisplay(int x) throws PluginException {
		return records[x].getDisplay();
	}

	public boolean hasParameters(int x) {
		return records[x].params;
	}

	public boolean isOptionsPaneLoaded(int x) {
		return records[x].opane != null;
	}

	/**
	 * Linear search over the keys, which after load equal the unique menu labels for records with
	 * a label; -1 if absent.
	 */
	public int getPluginIndex(String key) {
		for (int x = 0; x < records.length; x++) {
			if (key.equals(records[x].key)) {
				return x;
			}
		}
		return -1;
	}

	/**
	 * Turns the checked lookup failure into a NoClassDefFoundError so the lazy caching expressions
	 * need no try blocks.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	static Class pluginFactoryClass;
	static Class dialogClass;
	static Class frameClass;
	static Class componentClass;
	static Class jFrameClass;
	static Class calculatorPluginDisplayClass;
}
