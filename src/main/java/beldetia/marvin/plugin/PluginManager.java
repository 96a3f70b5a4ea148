/*
 * Answers a host's string-keyed callbacks for a plugin Tools menu. "init" builds a PluginFactory
 * from the comma-separated resource list in the panel's "toolfiles" parameter, or from the default
 * file when that parameter is absent. Count, label, key, mnemonic and group queries are answered
 * from the factory, and every other command is forwarded to a CalculatorPluginManager created on
 * first such call. init must therefore precede all other callbacks.
 */
package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Loads the plugins according to the configured menu files and passes
 * the remaining callbacks on to the calculator plugin manager.
 *
 * @see beldetia.marvin.plugin.CalculatorPlugin
 * @see beldetia.marvin.plugin.CalculatorPluginManager
 * @see beldetia.marvin.plugin.gui.OptionsPane
 */
public class PluginManager implements CallbackIface {
	private static final String CONFIG_PARAM = "toolfiles";

	private PluginFactory factory = null;
	private CalculatorPluginManager cpm = null;
	private MolPanel mpan = null;

	/**
	 * Apart from init and saveParameterSettings, the argument is the record index as an Integer;
	 * chars and counts are returned boxed.
	 */
	public Object callback(String s, Object a) {
		if (s.equals("init")) {
			return init((MolPanel)a) ? this : null;
		} else if (s.equals("saveParameterSettings")) {
			factory.saveParameterSettings();
			return null;
		} else if (s.equals("getCount")) {
			return new Integer(factory.getCount());
		} else if (s.equals("getMenu")) {
			return factory.getMenu(((Integer)a).intValue());
		} else if (s.equals("getKey")) {
			return factory.getKey(((Integer)a).intValue());
		} else if (s.equals("getMnemonic")) {
			return new Character(factory.getMnemonic(((Integer)a).intValue()));
// Plugin groups
		} else if (s.equals("getGroup")) {
			return factory.getGroup(((Integer)a).intValue());
		} else if (s.equals("getGroupMnemonic")) {
			return new Character(factory.getGroupMnemonic(
				((Integer)a).intValue()));
		}
		// Built lazily from the factory and panel stored by init.
		if (cpm == null) {
			cpm = new CalculatorPluginManager(factory, mpan);
		}
		return cpm.callback(s, a);
	}

	public boolean init(MolPanel mpan) {
		this.mpan = mpan;
		factory = new PluginFactory();
		String config = (String)mpan.callback("getParameter", CONFIG_PARAM);
		if (config != null) {
			StringTokenizer st = new StringTokenizer(config, ","); 
			while (st.hasMoreTokens()) {
				String file = st.nextToken();
				// Names are made absolute, e.g. "xjars/tools.properties" becomes
				// "/xjars/tools.properties".
				if (!file.startsWith("/")) {
					file = "/" + file;
				}
				Properties config1 = readConfig(file);
				if (config1 != null) {
					try {
						// Each file's entries are added to the same factory, so one failing file
						// is reported through the panel's "error" callback while the others still
						// load.
						factory.load(config1);
					} catch (PluginException pe) {
						mpan.callback("error", new Object[] {pe, "Could not load Tools menu from: " + file});
					}
				}
			}
		}
		// The default file is used only when the parameter is missing, not when the listed files
		// fail.
		if (config == null) { //try the default toolfile
			try {
				factory.load();
			} catch (PluginException pe) {
				mpan.callback("error", new Object[] {pe, "Could not load default Tools menu from:\n/xjars/plugins.properties"});
			}
		}
		// With no records, factory becomes null and init returns false, so the "init" callback
		// returns null.
		if (factory.getCount() == 0) {
			factory = null;
		}
		return factory != null;
	}

	/**
	 * Returns null when the resource is missing or unreadable; errors while closing are ignored.
	 */
	private Properties readConfig(String file) {
		Properties properties = new Properties();
		InputStream in = Environment.getResourceAsStream(
			pluginManagerClass == null ? (pluginManagerClass = classForName("beldetia.marvin.plugin.PluginManager")) :
			pluginManagerClass, file);
		if (in != null) {
			try {
				properties.load(new BufferedInputStream(in));
			} catch (IOException ex) {
				mpan.callback("error", new Object[] {ex, "Could not load config file: " + file});
				return null;
			} finally {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		} else {
			System.err.println("Config file not found: " + file);
			return null;
		}
		return properties;
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	static Class pluginManagerClass;
}
