/*
 * Command-line driver that reads molecules from files, literal strings or standard input, runs one
 * or more configured calculation plugins on each, and writes the results in one of three forms: a
 * tab-separated table, SDF with results in tags, or MRV result molecules. Plugin definitions are
 * loaded once at class initialisation from classpath property resources into the static plugins
 * table, keyed by lowercased name. main splits the arguments at plugin names into general options
 * and per-plugin option sets. run then builds one output object per plugin and drives the
 * read-calculate-write loop. The public static methods offer the same plugins to other code for
 * single calculations.
 */
package beldetia.marvin;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs various molecule calculations: charge, pKa, logP, etc.
 */
public class Calculator {
	/**
	 * Constant handed to every plugin's validate call in getPlugin before the plugin is used.
	 */
	private static final String LICENSE_CODE = "&Io-xDq@g>;]YdfbbChH^w#zXS";
	
	/**
	 * Running count of molecules read by readMol. It includes records that failed to parse when
	 * errors are skipped, so it matches the record position in the input. It serves as the default
	 * molecule ID and appears in error messages.
	 */
	private int molCount = 0;
	
	private static final String lineSep = System.getProperty("line.separator");

	/**
	 * General usage text printed by main together with the list of available plugins and the
	 * examples.
	 */
	private static final String helptext =
		lineSep + "Calculator, (C) 1998-2007 Sample Molecules Inc." +
	    lineSep + "version " + VersionInfo.MARVIN_VERSION +
	    lineSep + "Runs various molecule calculations: charge, pKa, logP, etc." +
	    lineSep +
	    lineSep + "Usage:" +
	    lineSep + "  cxcalc [general options] [input files/strings]" +
	    lineSep + "       <plugin> [plugin options] [input files/strings]" +
        lineSep + "  cxcalc [general options] [input files]" +
        lineSep + "       <plugin1> [plugin1 options] [input files/strings]" + 
        lineSep + "       <plugin2> [plugin2 options] [input files/strings]" + 
        lineSep + "       ..." +
	    lineSep + "" +
	    lineSep + "" +
	    lineSep + "General options: " +
	    lineSep + "  cxcalc -h, --help              this help message," +
	    lineSep + "                                 list of available calculations" +
	    lineSep + "  cxcalc <plugin> -h, --help     plugin specific help message" +
        lineSep + "  -o, --output <filepath>        output file path (default: stdout)" +
        lineSep + "  -t, --tag <tag name>           name of the SDFile tag to store the" +
        lineSep + "                                 calculation results, tag name prefix" +
        lineSep + "                                 to default tag names in case of multiple" +
        lineSep + "                                 plugins (default: see plugin help)" +
	    lineSep + "  -i, --id <tag name|format>     SDFile tag that stores the molecule ID" +
	    lineSep + "                                 if no such tag exists in the input molecule" +
	    lineSep + "                                 then molecule ID is the molecule itself" +
	    lineSep + "                                 converted to the specified format" +
	    lineSep + "                                 (default: ID = molecule index)" +
	    lineSep + "  -N, --do-not-display <i|h|ih>  do not display molecule ID and/or" +
	    lineSep + "                                 table header (in table output form):" +
	    lineSep + "                                 i  - no molecule ID" +
	    lineSep + "                                 h  - no table header" +
	    lineSep + "                                 ih - neither molecule ID nor table header" +
	    lineSep + "  -S, --sdf-output               SDF output with results in SDF tags" +
	    lineSep + "  -M, --mrv-output               result molecule output in MRV format" +
	    lineSep + "                                 (if neither -S nor -M is specified then" +
	    lineSep + "                                 plugin results are written in table form)" +
	    lineSep + "  -g, --ignore-error             continue with next molecule on error" +
	    lineSep + "  -v, --verbose                  print calculation warnings to the console" +
	    lineSep;

	private static final String examplestext =
		lineSep + "Examples:" +
		lineSep + "  cxcalc mols.sdf charge" +
		lineSep + "  cxcalc -i smiles mols.sdf logP pKa" +
		lineSep + "  cxcalc -S -t myLOGP mols.sdf logp -t increments,logP -p 3" +
		lineSep + "  cxcalc -t my mols.sdf logd -l 3 -u 7 -s 0.5 logp -t increments,logP -p 3" +
		lineSep;

	/**
	 * Also acts as a marker: getPluginHelpText compares a plugin's help text against it with
	 * equals to choose between this one-liner and the formatted option table.
	 */
	private static final String DEFAULT_HELP_TEXT =
		"-h, --help             this help message" + lineSep;

	private static final String CONFIG_FILE = "calc.properties";
	private static final String RCFILES_PROPKEY = "rcfiles";

	/**
	 * Maps each lowercased plugin name to its PluginConfig. It is never null after the static
	 * block, since a configuration failure leaves an empty table and every plugin name then goes
	 * unrecognised.
	 */
	private static Hashtable plugins = null;


	static {
		try {
			plugins = readPluginConfig();
		}
		catch(PluginException ex) {
			System.err.println("Could not plugin configuration for Calculator: " + ex);
			plugins = new Hashtable();
		}
	}

	private static Hashtable readPluginConfig() throws PluginException {
		Properties config = new Properties();
		// The base resource is read first, and files listed under the rcfiles key are then loaded
		// into the same Properties. An entry with the same plugin name in a later file therefore
		// replaces the earlier one.
		readConfig(config, '/' + "xjars" + '/' + CONFIG_FILE);

		// The rcfiles key is removed so the file list is not parsed as a plugin definition. Listed
		// names without a leading slash are made absolute from the classpath root.
		String rcFiles = (String)config.remove(RCFILES_PROPKEY);
		if(rcFiles != null) {
			StringTokenizer st = new StringTokenizer(rcFiles, ",");
			while(st.hasMoreTokens()) {
				String rcFile = st.nextToken();
				if(!rcFile.startsWith("/")) {
					rcFile = '/' + rcFile;
				}
				readConfig(config, rcFile);
			}
		}

		return readPluginConfig(config);
	}

	/**
	 * Method parses the configuration file content and creates the Hashtable
	 * object that contains the plugin names as keys (in lowercase) and the
	 * corresponding PluginConfig objects as values.
	 */
	private static Hashtable readPluginConfig(Properties config)
		throws PluginException {

		Hashtable plugins = new Hashtable();

		Enumeration names = config.propertyNames();
		while(names.hasMoreElements()) {
			String name = (String)names.nextElement();
			String value = config.getProperty(name);

			String cl = null, jar = null, group = "", params = null, tag = null,
				   description = null, helptext = DEFAULT_HELP_TEXT, exampletext = null;

			//the first character of the value is the field delimiter
			char delimiter = value.charAt(0);

			// Each value holds up to eight fields separated by the value's own first character:
			// class, jar, group, parameters, tag, description, help text and example.
			// StringTokenizer skips the leading delimiter and merges adjacent ones, so empty
			// fields cannot be written; "-" is the placeholder, meaning null for class and jar and
			// empty for group and parameters. For example "|pkg.Foo|-|-|-|FOO" gives class
			// pkg.Foo, no jar, no group, no parameters, tag FOO and description "<name>
			// calculation".
			StringTokenizer st = new StringTokenizer(value, String.valueOf(delimiter));
			if(st.hasMoreTokens()) {
				cl = st.nextToken();
				if(cl.equals("-")) {
					cl = null;
				}

				if(st.hasMoreTokens()) {
					jar = st.nextToken();
					if(jar.equals("-")) {
						jar = null;
					}

					if(st.hasMoreTokens()) {
						group = st.nextToken();
						if(group.equals("-")) { group = ""; }
					}

					if(st.hasMoreTokens()) {
						params = st.nextToken();
						if(params.equals("-")) {
							params = "";
						}

						if(st.hasMoreTokens()) {
							tag = st.nextToken();

							if(st.hasMoreTokens()) {
								description = st.nextToken();

								if(st.hasMoreTokens()) {
									helptext = st.nextToken();
									if((helptext.trim().length() == 0) ||
									   helptext.equals("-")) {
										helptext = DEFAULT_HELP_TEXT;
									}
									if(st.hasMoreTokens()) {
										exampletext = st.nextToken();
									}
								} else {
									helptext = DEFAULT_HELP_TEXT;
								}
							} else {
								description = name + " calculation";
							}
						} else {
							// Defaults depend on how far the value reaches. A value ending after
							// the jar or group field leaves tag and description null. One ending
							// after parameters takes the uppercased plugin name as tag. Missing
							// help text falls back to DEFAULT_HELP_TEXT.
							tag = name.toUpperCase();
						}
					}
					else {
						params = "";
					}
				}
			}

			// A plugin needs at least a class or a jar. One without either aborts the whole
			// configuration load, which the static block turns into an empty plugin table.
			if((cl == null) && (jar == null)) {
				throw new PluginException("No class for plugin: " + name);
			}

			PluginConfig pc = new PluginConfig(name, cl, jar, group, params, tag,
											   description, helptext, exampletext);
			// Keys are lowercased, so names differing only in case overwrite each other. The
			// PluginConfig keeps the name as written, and that form is shown in help output.
			plugins.put(name.toLowerCase(), pc);
		}
		return plugins;
	}

	private static void readConfig(Properties config, String rcFile)
		throws PluginException {

		// Resources are resolved through the PluginManager class, so a leading slash means a path
		// from the classpath root. This field's explicit null initializer is declared after the
		// static block, so by Java's textual initialisation order it runs afterwards and clears
		// the class looked up during loading; the next call just looks it up again.
		if(pluginManagerClass == null) {
			pluginManagerClass = classOf("beldetia.marvin.plugin.PluginManager");
		}
		InputStream is = pluginManagerClass.getResourceAsStream(rcFile);
		if(is != null) {
			try {
				config.load(new BufferedInputStream(is));
			} catch(IOException e) {
				throw new PluginException("Could not load config file: " + rcFile);
			} finally {
				try {
					is.close();
				} catch(IOException e) {
				}
			}
		} else {
			// A missing resource is only reported, not thrown, so loading continues with the other
			// files.
			System.err.println("Config file not found: " + rcFile);
		}
	}

	private static String getPluginHelpText(PluginConfig pc) {
		StringBuffer sb = new StringBuffer();

		sb.append(lineSep);
		sb.append("Calculator plugin: " + pc.name + "." + lineSep +
				  lineSep);
		sb.append(pc.description + lineSep +
				  lineSep);

		sb.append("Usage:" + lineSep);
		sb.append("  cxcalc [general options] [input files/strings] " +
				  pc.name + lineSep +
				  "[" + pc.name + " options] [input files/strings]" +
				  lineSep);
		sb.append(lineSep);

		sb.append(pc.name + " options: " + lineSep);

		// Custom help text is a semicolon-separated list of "option=description" entries, each
		// containing '='. The entries are laid out in two columns after a fixed "-h, --help" row,
		// and newline characters in a description start continuation lines indented to the
		// description column.
		if(!pc.helptext.equals(DEFAULT_HELP_TEXT)) {
			StringTokenizer st = new StringTokenizer(pc.helptext, ";");
			int numHelpTexts = st.countTokens() + 1;
			String[] helpTextNames = new String[numHelpTexts];
			String[] helpTextValues = new String[numHelpTexts];

			helpTextNames[0] = "-h, --help";
			helpTextValues[0] = "this help message";

			int maxEqIdx = 0;
			for(int i=1; st.hasMoreTokens(); i++) {
				String ht = st.nextToken();
				int eqIdx = ht.indexOf('=');
				helpTextNames[i] = ht.substring(0, eqIdx);
				helpTextValues[i] = ht.substring(eqIdx+1);
				maxEqIdx = Math.max(eqIdx, maxEqIdx);
			}

			// maxEqIdx is the longest option name plus two spaces of gap; the "-h, --help" row is
			// not counted. For example, with the names "-p, --precision" (15 chars) and "-t,
			// --type", descriptions start 17 characters after the two-space indent, and nlPadding
			// holds 19 spaces for continuation lines.
			maxEqIdx += 2;
			StringBuffer sb1 = new StringBuffer("  ");
			for(int i=0; i<maxEqIdx; i++) {
				sb1.append(' ');
			}
			String nlPadding = new String(sb1);

			for(int i=0; i<numHelpTexts; i++) {
				sb.append("  " + helpTextNames[i]);
				int padding = maxEqIdx - helpTextNames[i].length();
				while(padding-- > 0) {
					sb.append(" ");
				}
				int line = 0;
				StringTokenizer st1 = new StringTokenizer(helpTextValues[i], "\n");
				while(st1.hasMoreTokens()) {
					if(line++ > 0) {
						sb.append(nlPadding);
					}
					sb.append(st1.nextToken() + lineSep);
				}
			}

			sb.append(lineSep +
					  "Multiple values for the same parameter" + lineSep +
					  "should be separated by commas (',' without space)." + lineSep);
		}
		else {
			sb.append("  " + pc.helptext);
		}

		if(pc.exampletext != null) {
			sb.append(lineSep +
					  "Example:" +
					  lineSep);
			sb.append("  " + pc.exampletext + lineSep);
		}

		return new String(sb);
	}

	private static String getAvailablePluginsHelpText(Hashtable plugins)
		throws PluginException {

		StringBuffer sb = new StringBuffer();

		sb.append(
				  lineSep +
				  "Available calculations:");

		int nplugins = plugins.size();
		ArrayList nameArray = new ArrayList(nplugins);
		nameArray.addAll(plugins.keySet());
		Collections.sort(nameArray);

		ArrayList groupArray = new ArrayList();
		HashMap groupMap = new HashMap();

		// Ungrouped plugins sit under the empty group name. That group always exists and sorts
		// first, so its list is printed first under a blank heading line, even when it is empty.
		groupArray.add("");
		groupMap.put("", new ArrayList());

		for(int i=0; i<nplugins; i++) {
			// nameArray is already sorted, so the names inside each group come out alphabetical.
			// Groups are collected in order of first appearance and sorted below.
			String name = ((String)nameArray.get(i)).toLowerCase();
			String group = ((PluginConfig)plugins.get(name)).group;
			if(group.equals("")) {
				((ArrayList)groupMap.get("")).add(name);
			}
			else {
				if(groupMap.containsKey(group)) {
					((ArrayList)groupMap.get(group)).add(name);
				}
				else {
					groupArray.add(group);
					groupMap.put(group, new ArrayList());
					((ArrayList)groupMap.get(group)).add(name);
				}
			}
		}

		//sorting groups alphabetically
		Collections.sort(groupArray);

		//move the first group starting with '>' to the end
		String s = null;
		// The scan stops at the first group whose name starts with '>'. If there is one, it is
		// removed and appended so it prints last, with the '>' stripped from its heading; later
		// '>' groups keep their sorted place.
		ListIterator iterator = groupArray.listIterator();
		while(iterator.hasNext() && ((s == null) || !s.startsWith(">"))) {
			s = (String)iterator.next();
		}
		if((s != null) && s.startsWith(">")) {
			iterator.remove();
			groupArray.add(s);
		}

		iterator = groupArray.listIterator();
		while(iterator.hasNext()) {
			String group = (String)iterator.next();

			if(group.startsWith(">")) {
				sb.append(lineSep +
						  group.substring(1) + lineSep +
						  "  ");
			}
			else {
				sb.append(lineSep +
						  group + lineSep +
						  "  ");
			}

			boolean lineStart = true;
			int lineLength = 0;
			ArrayList elements = (ArrayList)groupMap.get(group);
			for(int i=0; i<elements.size(); i++) {
				String name = (String)elements.get(i);
				if(lineStart) {
					lineStart = false;
				}
				else {
					// lineLength counts from the start of the names, not from the two-space
					// indent. When adding a name pushes it past 72, the comma stays at the end of
					// the previous line and the name starts a new indented line, counted as 2 plus
					// its length.
					lineLength += 2;
					sb.append(", ");
				}
				lineLength += name.length();

				if(lineLength > 72) {
					sb.append(lineSep + "  ");
					lineLength = 2 + name.length();
				}

				sb.append(name);
			}
			sb.append(lineSep);
		}

		return new String(sb);
	}

	/**
	 * Finds the positions in args where a plugin section starts. The first plugin name counts only
	 * if the previous argument is not a general option that takes a value; a later one counts only
	 * if the previous argument does not start with '-'. For example, in "-t charge mols.sdf
	 * charge" the "charge" after "-t" is skipped and only position 3 is returned.
	 */
	private static int[] getPluginNameIndices(String[] args, Hashtable plugins) {
		int[] indices = new int[args.length];
		int nindices = 0;

		String prevArg = "";
		for(int i=0; i<args.length; i++) {
			String arg = args[i].toLowerCase();

			if(plugins.containsKey(arg)) {
				// The first plugin name must not be the value of a cxcalc
				// option, a subsequent one must not follow any option.
				if((nindices==0 && !isCxcalcParamWithArg(prevArg))
					|| (nindices>0 && !prevArg.startsWith("-"))) {
					indices[nindices++] = i;
				}
			}
			prevArg = arg;
		}

		int[] indices1 = new int[nindices];
		System.arraycopy(indices, 0, indices1, 0, nindices);
		return indices1;
	}

	/**
	 * Compared against lowercased arguments, which is why "-N" appears here as "-n".
	 */
	private static boolean isCxcalcParamWithArg(String paramName) {
		return paramName.equals("-o") ||
		       paramName.equals("--output") ||
		       paramName.equals("-t") ||
		       paramName.equals("--tag") ||
		       paramName.equals("-i") ||
		       paramName.equals("--id") ||
		       paramName.equals("-n") ||
		       paramName.equals("--do-not-display");
	}

	/**
	 * Builds plugin options from the configured parameter table, where each row gives a short
	 * name, a long name and a default. These are looked up as "-short" and "--long" among the
	 * plugin's own arguments. The value, or the default when the option is absent, is stored under
	 * the long name; rows with neither are left out, and a null paramData gives empty Properties.
	 */
	private static Properties getPluginParams(String[][] paramData, CLQ pluginClq) 
		throws PluginException {
			
		Properties config = new Properties();

		if(paramData != null) {

			for(int i=0; i<paramData.length; i++) {
				String pname = paramData[i][0];
				String pname2 = paramData[i][1];
				String defval = paramData[i][2];

				try {
					CLQ.Parameter param = pluginClq.lookup("-" + pname, "--" + pname2,
														   "", 2,
														   false, false);
					String pval = (param != null) ? param.getString() : defval;
					if(pval != null) {
						config.put(pname2, pval);
					}
				}
				catch(ArgumentException ex) {
					throw new PluginException(ex);
				}
			}
		}

		return config;
	}

	private static CalculatorPlugin getPlugin(String cl, String jar) 
		throws PluginException {
			
		CalculatorPlugin plugin = CalculatorPlugin.create(cl, jar);

		plugin.validate(LICENSE_CODE);

		return plugin;
	}

	/**
	 * Single-calculation entry point for other code. Options come as one string split on
	 * whitespace, and the returned output uses a tab separator and already carries the plugin and
	 * its parameters. Throws when the name is unknown.
	 */
	public static CalculatorPluginOutput getPluginOutput(String pluginName,
				String pluginOptions, boolean isSpecific) throws PluginException {
		pluginName = pluginName.toLowerCase();
		PluginConfig pc = (PluginConfig)plugins.get(pluginName);
		if(pc == null) {
			throw new PluginException("No plugin found with name: " + pluginName);
		}

		if(pluginOptions == null) {
			//NPE avoidance
			pluginOptions = "";
		}
		StringTokenizer st = new StringTokenizer(pluginOptions, " \t\r\n");
		String pluginClqArgs[] = new String[st.countTokens()];
		int pidx=0;
		while(st.hasMoreTokens()) {
			pluginClqArgs[pidx++] = st.nextToken();
		}
		CLQ pluginClq = new CLQ(pluginClqArgs, null);
		Properties pluginParams = getPluginParams(pc.getParameterData(), pluginClq);
		CalculatorPlugin plugin = getPlugin(pc.cl, pc.jar);
		CalculatorPluginOutput output = getPluginOutput(plugin, isSpecific);
		output.setPlugin(plugin);
		output.setSeparator("\t");
		output.setParameters(pluginParams);
		return output;
	}

	private static Class pluginManagerClass = null;
	private static Class calculatorPluginOutputClass = null;

	/**
	 * With isSpecific, asks the plugin for a class named after the plugin class with "Output"
	 * appended, e.g. pkg.LogPPlugin becomes pkg.LogPPluginOutput. When that returns null, the
	 * generic CalculatorPluginOutput is used. The chosen class is created by reflection through
	 * its no-argument constructor, and reflection or cast failures are wrapped in PluginException.
	 */
	private static CalculatorPluginOutput getPluginOutput(CalculatorPlugin plugin, boolean isSpecific)
		throws PluginException {
			
		Class pluginOutputClass = null;

		if(isSpecific) {
			pluginOutputClass = plugin.loadClass(
					plugin.getClass().getName() + "Output");
		}

		if(pluginOutputClass == null) {
			if(calculatorPluginOutputClass == null) {
				calculatorPluginOutputClass = classOf("beldetia.marvin.plugin.CalculatorPluginOutput");
			}
			pluginOutputClass = calculatorPluginOutputClass;
		}

		try {
			CalculatorPluginOutput output =
				(CalculatorPluginOutput)pluginOutputClass.newInstance();
			return output;
		}
		catch(InstantiationException ex) {
			throw new PluginException(ex);
		}
		catch(IllegalAccessException ex) {
			throw new PluginException(ex);
		}
		catch(SecurityException ex) {
			throw new PluginException(ex);
		}
		catch(ClassCastException ex) {
			throw new PluginException(ex);
		}
	}

	public static String getPluginResult(String pluginName,
			Molecule molecule,
			String pluginOptions) throws PluginException {
		// Errors and remarks are appended to the result with " --- " separators, so one string
		// carries value, error and remark, e.g. "1.23 --- <remark>".
		CalculatorPluginOutput output = getPluginOutput(pluginName, pluginOptions, true);
		String result = output.getResult(molecule);
		if(!output.isOK()) {
			result += " --- " + output.getErrorMessage();
		}
		String remark = output.getRemark();
		if(remark != null) {
			result += " --- " + remark;
		}
		return result;
	}

	public static double getPluginSpecResult(String pluginName,
			Molecule molecule, String spec) throws PluginException {
		pluginName = pluginName.toLowerCase();
		PluginConfig pc = (PluginConfig)plugins.get(pluginName);
		if(pc == null) {
			throw new PluginException("No plugin found with name: " + pluginName);
		}
		// Unlike getPluginOutput(String, String, boolean), no options are parsed and setParameters
		// is not called before getSpecResult.
		CalculatorPlugin plugin = getPlugin(pc.cl, pc.jar);
		CalculatorPluginOutput output = getPluginOutput(plugin, true);
		output.setPlugin(plugin);
		return output.getSpecResult(molecule, spec);
	}

	/**
	 * With skipErrors, a read that throws is counted, reported with its position and skipped via
	 * skipToNext. Reading then retries until a molecule or end of input (null) arrives. Without
	 * skipErrors the IOException propagates, and null is never counted.
	 */
	private Molecule readMol(MolImporter mi, boolean skipErrors) throws IOException {
		if(skipErrors) {
			while(true) {
				try {
					Molecule mol = mi.read();
					if(mol!= null) {
						molCount++;
					}
					return mol;
				}
				catch(IOException ex) {
					molCount++;
					System.err.println("Error reading molecule: " + molCount);
					System.err.println(ex);
					mi.skipToNext();
				}
			}
		}
		else {
			Molecule mol = mi.read();
			if(mol!= null) {
				molCount++;
			}
			return mol;
		}
	}

	/**
	 * With skipErrors, an export failure is reported and the molecule is dropped; otherwise the
	 * exception is rethrown.
	 */
	private void write(Molecule mol, MolExporter me, boolean skipErrors) throws IOException {
		try {
			me.write(mol);
		}
		catch(MolExportException ex) {
			if(skipErrors) {
				System.err.println("Error writing molecule: " + molCount);
				System.err.println(ex);
			}
			else {
				throw ex;
			}
		}
	}

	private void run(CLQ clq, CLQ[] pluginClqs, String[] pluginNames) throws Exception {
		int nplugins = pluginClqs.length;

		Molecule mol = null, resultMol = null;
		MolImporter mi = null;
		String idProp = null;

		//-N --do-not-display
		boolean displayId = true;
		boolean displayHeader = true;
		// The value is checked for the letters i and h after lowercasing, so "ih", "hi" or "IH"
		// all turn off both the ID column and the header.
		CLQ.Parameter param = clq.lookup("-N", "--do-not-display", "", 2, false, false);
		if(param != null) {
			String params = param.getString();
			params = params.toLowerCase();
			if(params.indexOf("i") != -1) {
				displayId = false;
			}
			if(params.indexOf("h") != -1) {
				displayHeader = false;
			}
		}

		//-S --sdf-output
		boolean sdfOutput = false;
		param = clq.lookup("-S", "--sdf-output", "", 1, false, false);
		if(param != null) {
			sdfOutput = true;
		}

		//-M --mrv-output
		boolean mrvOutput = false;
		param = clq.lookup("-M", "--mrv-output", "", 1, false, false);
		if(param != null) {
			mrvOutput = true;
		}

		// Returns before any output stream is opened, so nothing needs closing.
		if(sdfOutput && mrvOutput) {
			System.err.println("Options --sdf-output and --mrv-output are mutually exclusive.");
			return;
		}
		boolean textOutput = !sdfOutput && !mrvOutput;

		//-v --verbose
		boolean verbose = false;
		param = clq.lookup("-v", "--verbose", "", 1, false, false);
		if(param != null) {
			verbose = true;
		}

		//-g --ignore-error
		boolean gentleAbort = false;
		param = clq.lookup("-g", "--ignore-error", "", 1, false, false);
		if(param != null) {
			gentleAbort = true;
		}

		PluginConfig pp;

		//-t --tag
		param = clq.lookup("-t", "--tag", "", 2, false, false);
		String[] tag = new String[nplugins];
		if(param != null) {
			//user-defined tag name prefix
			String prefix = param.getString();
			// With a single plugin the -t value is the whole tag name. With several it is a
			// prefix, e.g. "-t my" with logd and logp gives "my" followed by each plugin's
			// configured tag.
			if(nplugins == 1) {
				tag[0] = prefix;
			}
			else {
				for(int i=0; i<nplugins; i++) {
					pp = (PluginConfig)plugins.get(pluginNames[i]);
					tag[i] = prefix + pp.tag;
				}
			}
		}
		else {
			for(int i=0; i<nplugins; i++) {
				pp = (PluginConfig)plugins.get(pluginNames[i]);
				tag[i] = pp.tag;
			}
		}

		CalculatorPluginOutput[] pluginOutputs =
			new CalculatorPluginOutput[nplugins];

		//-i --id
		param = clq.lookup("-i", "--id", "", 2, false, false);
		if(param != null) {
			idProp = param.getString();
		}

		// Table output puts plugin values side by side with tabs. SDF and MRV outputs get the line
		// separator instead, which is passed to each plugin output below.
		String sep = (textOutput) ? "\t" : lineSep;
		Properties pluginParams;

		//-o --output
		PrintStream ps = null;
		// param is not reassigned after this lookup, so later checks of param != null mean "-o was
		// given". In that case the file stream is closed; otherwise System.out is only flushed.
		param = clq.lookup("-o", "--output", "", 2, false, false);
		if(param != null) {
			ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(param.getString())));
		}
		else {
			ps = new PrintStream(new BufferedOutputStream(System.out));
		}

		try {
		//plugin parameters
		for(int n=0; n<nplugins; n++) {
			pp = (PluginConfig)plugins.get(pluginNames[n]);
			pluginParams = getPluginParams(pp.getParameterData(), pluginClqs[n]);
			CalculatorPlugin plugin = getPlugin(pp.cl, pp.jar);
			// Plugin-specific output classes are only used for table output; SDF and MRV runs
			// always get the generic CalculatorPluginOutput.
			pluginOutputs[n] = getPluginOutput(plugin, textOutput);
			pluginOutputs[n].setPlugin(plugin);
			pluginOutputs[n].setSeparator(sep);
			pluginOutputs[n].setParameters(pluginParams);
			pluginOutputs[n].setOutputStream(ps);
			// Molecular or stream output suppresses the ID and header for the whole run, even if
			// only one of several plugins reports it.
			if(pluginOutputs[n].isMolecular() ||
					pluginOutputs[n].isStreamOutput()) {
				//no ID column and no header for molecular or stream output
				displayId = false;
				displayHeader = false;
			}
		}

		Vector v = new Vector();

		//input files and strings
		int i = 0;
		// Arguments left unused after the option lookups are inputs, gathered in order: the
		// general section first, then each plugin section, so input files may follow any plugin's
		// options. Each is opened as a file or URL when MFileFormatUtil recognises it; otherwise
		// its text is read as molecule data in the platform default charset.
		int counter = pluginClqs.length;
		CLQ currClq = clq;
		while(true) {
			String cl = null;
			while((cl = currClq.notUsed()) != null) {
				if(MFileFormatUtil.isURLOrFileName(cl)) {
					mi = new MolImporter(cl);
				} else {
					mi = new MolImporter(new ByteArrayInputStream(cl.getBytes()));
				}
				v.addElement(mi);
			}
			if(i < counter) {
				currClq = pluginClqs[i++];
			} else {
				break;
			}
		}

		//no input files or strings taken -> read from stdin
		MolImporter[] mis = null;
		// With no input arguments at all, molecules are read from standard input.
		if(v.isEmpty()) {
			mis = new MolImporter[1];
			mis[0] = new MolImporter(System.in);
		}
		else {
			int s = v.size();
			mis = new MolImporter[s];
			for(int j=0; j<s; j++) {
				mis[j] = (MolImporter)v.elementAt(j);
			}
		}

		// me is null exactly in table mode; otherwise its format follows -S or -M.
		MolExporter me = (textOutput) ? null :
			((sdfOutput) ? new MolExporter(ps, "sdf") :
				new MolExporter(ps, "mrv"));

		//textual output
		if(textOutput && displayHeader) {
			// The header row mirrors the data rows: an optional ID column titled by the -i value
			// or "id", then one header per plugin.
			StringBuffer sb = new StringBuffer();

			if(displayId) {
				sb.append((idProp != null) ? idProp : "id");
				sb.append(sep);
			}

			for(int n=0; n<nplugins; n++) {
				if(n>0) {
					sb.append(sep);
				}

				sb.append(pluginOutputs[n].getHeader());
			}

			ps.println(new String(sb));
		}

		molCount = 0;
		StringBuffer warningText = new StringBuffer();
		String result = null;

		for(int j=0; j<mis.length; j++) {
			mi = mis[j];

			while((mol = readMol(mi, gentleAbort)) != null) {

				String molid = null;
				// The -i value is first tried as a property name. If the molecule has no such
				// property, it is used as an export format, e.g. "-i smiles" uses the molecule's
				// SMILES string. When export fails, a warning is recorded and the 1-based index
				// from molCount is used instead.
				if(idProp != null) {
					molid = mol.getProperty(idProp);

					if(molid == null) {
						try {
							molid = mol.exportToFormat(idProp);
						}
						catch(MolExportException ex) {
							warningText.append(lineSep + molCount + ":\t" +
											   "Could not determine molecule ID - " + ex);
							molid = null;
						}
					}
				}

				if(molid == null) {
					//default ID: molecule index
					molid = String.valueOf(molCount);
				}

				if(textOutput) {
					//text output

					StringBuffer sb = new StringBuffer();
					if(displayId) {
						sb.append(molid);
						sb.append(sep);
					}
					for(int n=0; n<nplugins; n++) {
						if(n>0) {
							sb.append(sep);
						}
						// A PluginException leaves this plugin's cell empty, since its separator
						// is already appended, and records a warning. Any other exception puts
						// "<plugin>:FAILED" in the cell under -g. Without -g, the output is
						// flushed and the run ends, skipping the remaining molecules, the plugin
						// outputs' close and the warning summary.
						try {
							result = pluginOutputs[n].getResult(mol);
						}
						catch(PluginException ex) {
							System.err.println(lineSep + molid + ":\t" +
											   ex.getException());
							warningText.append(lineSep + molid + ":\t" +
											   pluginNames[n] + ": " + ex.getMessage());
							continue;
						}
						catch(Exception e) {
							System.err.println("Error at molecule: " + molCount +
											   " ID = " + molid);
							System.err.println(e);
							e.printStackTrace();

							if(gentleAbort) {
								result = pluginNames[n] + ":FAILED";
								warningText.append(lineSep + molid + "\t" +
												   pluginNames[n] + ": " + e.getMessage());
							}
							else {
								ps.flush();
								if(param != null) {
									ps.close();
								}
								return;
							}
						}

						sb.append(result);

						if(!pluginOutputs[n].isOK()) {
							warningText.append(lineSep + molid + ":\t" +
											   pluginNames[n] + ": " + pluginOutputs[n].getErrorMessage());
						}
						String remark = pluginOutputs[n].getRemark();
						if(remark != null) {
							warningText.append(lineSep + molid + ":\t" +
											   pluginNames[n] + ": " + remark);
						}
					}
					if(sb.length() > 0) {
						ps.println(new String(sb));
					}
					// With standard output, each row is flushed at once so results appear as they
					// are computed; file output stays buffered.
					if(param == null) {
						ps.flush();
					}

				}
				else {
					//molecular output

					for(int n=0; n<nplugins; n++) {
						try {
							// SDF mode collects each plugin's string result into the molecule's
							// tag property and writes the molecule once, after all plugins have
							// run. MRV mode writes each plugin's result molecule as its own
							// record, so one input can yield several output molecules. Molecules
							// of dimension 0 get 2D coordinates before writing.
							if(sdfOutput) {
								result = pluginOutputs[n].getResult(mol);
							}
							else {
								resultMol = pluginOutputs[n].getResultMolecule(mol);
								if(resultMol != null) {
									if(resultMol.getDim() == 0) {
										resultMol.clean(2, null);
									}
									me.write(resultMol);
								}
								else {
									warningText.append(lineSep + molid + "\t" +
										pluginNames[n] + ": " +
										"no result molecule available");
								}
							}
						}
						catch(PluginException ex) {
							System.err.println(lineSep + molid + "\t" +
								ex.getException());
							warningText.append(lineSep + molid + "\t" +
								pluginNames[n] + ": " + ex.getMessage());
							continue;
						}
						catch(Exception e) {
							System.err.println("Error at molecule: " + molCount +
								" ID = " + molid);
							System.err.println(e);
							e.printStackTrace();

							// With -g the run continues, and in SDF mode the tag receives
							// "FAILED". Without -g the exporter is closed and the run ends.
							if(gentleAbort) {
								result = "FAILED";
								warningText.append(lineSep + molid + "\t" +
									pluginNames[n] + ": " + e.getMessage());
							}
							else {
								me.close();
								return;
							}
						}

						if(sdfOutput) {
							mol.setProperty(tag[n], result);
						}

						if(!pluginOutputs[n].isOK()) {
							warningText.append(lineSep + molid + ":\t" +
								pluginNames[n] + ": " + pluginOutputs[n].getErrorMessage());
						}
						String remark = pluginOutputs[n].getRemark();
						if(remark != null) {
							warningText.append(lineSep + molid + ":\t" +
									   pluginNames[n] + ": " + remark);
						}
					}

					if(sdfOutput) {
						if(mol.getDim() == 0) {
							mol.clean(2, null);
						}

						write(mol, me, gentleAbort);
					}
				}
			}
		}

		// Plugin outputs are closed first, while the stream they were given is still open.
		for(int j=0; j<nplugins; j++) {
			pluginOutputs[j].close();
		}

		if(me != null) {
			me.close();
		}
		else {
			ps.flush();
			if(param != null) {
				ps.close();
			}
		}

		// Warnings collected over the whole run are printed to standard error only with -v.
		if(verbose && (warningText.length() > 0)) {
			System.err.println();
			System.err.println("Calculation warnings:");
			System.err.println(new String(warningText));
		}
		} finally {
			ps.flush();
			if(param != null) {
				ps.close();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		
		// With no arguments, the general help and the plugin list are printed instead of running
		// anything.
		if(args.length == 0) {
			System.out.println(helptext +
							   getAvailablePluginsHelpText(plugins) +
							   examplestext);
			return;
		}

		CLQ clq = new CLQ(args, null);
		int[] pluginNameIndex = getPluginNameIndices(args, plugins);

		int numPlugins = pluginNameIndex.length;
		if(numPlugins == 0) {
			if(clq.lookup("-h", "--help", "", 1, false, false) != null) {
				System.out.println(helptext +
								   getAvailablePluginsHelpText(plugins) +
								   examplestext);
			}
			else {
				System.err.println("Calculation name is not found.");
				System.err.println(getAvailablePluginsHelpText(plugins));
			}
			return;
		}

		// For example, "-i smiles mols.sdf logp -p 3 pka" gives plugin indices 3 and 6. The
		// general options are "-i smiles mols.sdf", logp gets "-p 3" (6-3-1 = 2 arguments) and pka
		// gets an empty list (7-6-1 = 0).
		String[] mainArgs = new String[pluginNameIndex[0]];
		System.arraycopy(args, 0, mainArgs, 0, pluginNameIndex[0]);

		String[] pluginNames = new String[numPlugins];
		String[][] pluginArgsArray = new String[numPlugins][];
		for(int i=0; i<numPlugins; i++) {
			pluginNames[i] = args[pluginNameIndex[i]].toLowerCase();
			int pluginArgLength = (i<(numPlugins-1)) ?
							  (pluginNameIndex[i+1] - pluginNameIndex[i] - 1) :
							  (args.length - pluginNameIndex[i] - 1);
			pluginArgsArray[i] = new String[pluginArgLength];
			System.arraycopy(args, pluginNameIndex[i]+1, pluginArgsArray[i], 0, pluginArgLength);
	    }

		CLQ mainClq = new CLQ(mainArgs, null);

		CLQ[] clqArray = new CLQ[numPlugins];
		for(int i=0; i<numPlugins; i++) {
			clqArray[i] = new CLQ(pluginArgsArray[i], null);
			// A help flag in any plugin section prints that plugin's help and exits before any
			// calculation runs.
			if(clqArray[i].lookup("-h", "--help", "", 1, false, false) != null) {
				PluginConfig pc = (PluginConfig)plugins.get(pluginNames[i]);
				System.out.println(getPluginHelpText(pc));
				return;
			}
		}

		Calculator c = new Calculator();
		c.run(mainClq, clqArray, pluginNames);
	}



	/**
	 * Parsed form of one plugin definition; parameters keeps the raw semicolon list that
	 * getParameterData splits.
	 */
	private static class PluginConfig {
		String name = null;
		String cl = null;
		String jar = null;
		String group = null;
		String parameters = null;
		String tag = null;
		String description = null;
		String helptext = null;
		String exampletext = null;

		public PluginConfig(String name, String cl, String jar,
							String group, String parameters, String tag, String description,
							String helptext, String exampletext) {
			this.name = name;
			this.cl = cl;
			this.jar = jar;
			this.group = group;
			this.parameters = parameters;
			this.tag = tag;
			this.description = description;
			this.helptext = helptext;
			this.exampletext = exampletext;
		}

		/**
		 * Splits parameters into rows of short name, long name and default. For example,
		 * "p=precision:2" gives {"p","precision","2"} and "p=precision" gives a null default. Each
		 * entry must contain '=', and the colon is only searched after it. Returns null for null
		 * or blank parameters, which getPluginParams treats as no options.
		 */
		public String[][] getParameterData() {

			String[][] pdata = null;

			if((parameters == null) || (parameters.trim().length() == 0)) {
				return pdata;
			}

			StringTokenizer st = new StringTokenizer(parameters, ";");
			pdata = new String[st.countTokens()][3];

			int i=0;
			while(st.hasMoreTokens()) {
				 String p = st.nextToken();
				 int eqIndex = p.indexOf('=');
				 int clnIndex = p.indexOf(':', eqIndex);
				 pdata[i][0] = p.substring(0, eqIndex);
				 if(clnIndex != -1) {
					 pdata[i][1] = p.substring(eqIndex+1, clnIndex);
					 pdata[i][2] = p.substring(clnIndex+1);
				 }
				 else {
					 pdata[i][1] = p.substring(eqIndex+1);
					 pdata[i][2] = null;
				 }
				 i++;
			}

			return pdata;
		}

		public String toString() {
			return name + ", " + cl + "," + description + ", " + tag + ", " +
				   helptext;
		}
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class surfaces as an
	 * unchecked error rather than a checked exception.
	 */
	static Class classOf(String name) {
		Class cl;
		try {
			cl = Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		return cl;
	}
}
