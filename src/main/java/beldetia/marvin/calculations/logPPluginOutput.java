/*
 * Drives a logPPlugin for text output, one line of columns per molecule in user type order.
 * setParameters adjusts the type list before the base class sees it, so a hydrogen-increment
 * request always brings the increments column with it. Each result call checks the molecule, sets
 * it, runs the plugin and formats each requested type.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Output handler of the logP plugin.
 */
public class logPPluginOutput extends CalculatorPluginOutput {

    public void setParameters(Properties parameters) throws PluginException {
        if ("true".equalsIgnoreCase(parameters.getProperty("inch"))) {
            String typeStr = parameters.getProperty("type");
            // Substring tests on the raw type string, so any token containing these names counts.
            if (typeStr.indexOf("logPMicro") != -1 && typeStr.indexOf("logPTrue") != -1) {
                throw new PluginException("Atomic values are defined for single type only.", 3);
            }
            // hydrogen corrections are shown together with the atomic increments
            if (typeStr.indexOf("increments") == -1) {
                // Changes the caller's Properties in place; for example "logPTrue" becomes
                // "logPTrue,increments".
                parameters.put("type", typeStr + ",increments");
            }
        }
        super.setParameters(parameters);
    }

    public String getHeader() {
        StringBuffer sb = new StringBuffer();
        // Uses the user types, so a requested "logP" is one column even when run splits it into
        // parts.
        Object[] types = ((logPPlugin) plugin).getUserTypes();
        for (int i=0; i<types.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(plugin.getTypeString(types[i]));
        }
        return new String(sb);
    }

    public String getResult(Molecule mol) throws PluginException {
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        // The run outcome is kept in ok, and the values are still formatted when it is false.
        ok = plugin.run();
        StringBuffer sb = new StringBuffer();
        Object[] types = ((logPPlugin) plugin).getUserTypes();
        for (int i=0; i<types.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            Object type = types[i];
            // One value for "log" types, one per atom otherwise. Values within a type are joined
            // by ";" and types by the separator; for example "logPTrue,increments" on three atoms
            // gives "1.20<sep>0.10;-0.05;0.30".
            int count = plugin.getResultCount(type);
            for (int j=0; j<count; j++) {
                if (j > 0) {
                    sb.append(";");
                }
                Object res = plugin.getResult(type, j);
                sb.append(plugin.getResultAsString(type, j, res));
            }
        }
        return new String(sb);
    }

    public double getSpecResult(Molecule mol, String type) throws PluginException {
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        ok = plugin.run();
        // Returns logPTrue, which stays NaN unless the user types included "logPTrue", because run
        // resets it.
        return ((logPPlugin) plugin).getlogPTrue();
    }
}
