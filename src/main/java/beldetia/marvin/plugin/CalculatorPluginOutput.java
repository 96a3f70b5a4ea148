package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Writes the results of a plugin as text: one column per result type, the values of an atomic
 * result separated by ';'. Plugins with a class named "&lt;plugin class&gt;Output" use that class
 * in table output instead.
 */
public class CalculatorPluginOutput {

    protected CalculatorPlugin plugin = null;
    /** Column separator. */
    protected String separator = "\t";
    /** Outcome of the last run. */
    protected boolean ok = true;
    /** The parameters given to {@link #setParameters}. */
    protected Properties params = new Properties();

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    /** Keeps the parameters and passes them to the plugin. */
    public void setParameters(Properties params) throws PluginException {
        this.params = params;
        plugin.setParameters(params);
    }

    /** Output stream of outputs that write molecules themselves; unused here. */
    public void setOutputStream(OutputStream os) throws IOException {
    }

    /** Column headings: the type strings of the result types. */
    public String getHeader() {
        StringBuffer sb = new StringBuffer();
        Object[] types = plugin.getResultTypes();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(plugin.getTypeString(types[i]));
        }
        return sb.toString();
    }

    /** Calculates the molecule and returns one column per result type. */
    public String getResult(Molecule mol) throws PluginException {
        calculate(mol);
        StringBuffer sb = new StringBuffer();
        Object[] types = plugin.getResultTypes();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(getResults(types[i]));
        }
        return sb.toString();
    }

    /** The results of one type of the last calculation, separated by ';'. */
    protected String getResults(Object type) throws PluginException {
        StringBuffer sb = new StringBuffer();
        int n = plugin.getResultCount(type);
        for (int j = 0; j < n; j++) {
            if (j > 0) {
                sb.append(';');
            }
            sb.append(plugin.getResultAsString(type, j, plugin.getResult(type, j)));
        }
        return sb.toString();
    }

    /** Calculates the molecule and returns the plugin's result molecule. */
    public Molecule getResultMolecule(Molecule mol) throws PluginException {
        calculate(mol);
        return plugin.getResultMolecule();
    }

    /** Calculates the molecule and returns the numeric result named by spec. */
    public double getSpecResult(Molecule mol, String spec) throws PluginException {
        calculate(mol);
        Object r = plugin.getResult(spec);
        if (!(r instanceof Number)) {
            throw new PluginException("Result is not a number: " + r);
        }
        return ((Number)r).doubleValue();
    }

    private void calculate(Molecule mol) throws PluginException {
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        ok = plugin.run();
    }

    public boolean isOK() {
        return ok;
    }

    public String getErrorMessage() {
        return plugin.getErrorMessage();
    }

    public String getRemark() {
        return plugin.getRemark();
    }

    /** Whether the results are molecules written by this output itself. */
    public boolean isMolecular() {
        return false;
    }

    /** Whether the output writes to the stream itself instead of returning text. */
    public boolean isStreamOutput() {
        return false;
    }

    public void close() throws IOException {
    }
}
