/*
 * Writes logD results as separated text columns. getHeader names each column from params: one
 * column for a fixed pH, or one per pH step from lower to upper, followed by one per non-empty
 * ref1..ref4 value. getResult runs the plugin and writes the curve values and then the reference
 * values in that order.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class logDPluginOutput extends CalculatorPluginOutput {

    public String getHeader() {
        StringBuffer header = new StringBuffer();
        double pH = 0;
        int count = 0;
        String fixpH = params.getProperty("pH");
        if(fixpH != null && fixpH.length() > 0) {
			pH = Double.parseDouble(fixpH);
			count = 0;
			header.append(new StringBuffer().append("logD[pH").append("=")
                        .append(fixpH).append("]").toString());

        } else {
            // In range mode, step, lower and upper must all be present in params, since parsing a
            // missing value throws.
            double step = Double.parseDouble(params.getProperty("step"));
            double lower = Double.parseDouble(params.getProperty("lower"));
            double upper = Double.parseDouble(params.getProperty("upper"));
            // Both ends are included, so lower 0, upper 14 and step 0.5 give count 28 and the 29
            // columns pH=0 to pH=14.
            count = (int)Math.round((upper - lower)/step);
            pH = lower;
            for(int i = 0; i <= count; i++) {
                if(i > 0) header.append(separator);
                header.append(new StringBuffer().append("pH").append("=")
                        .append(plugin.format(pH)).toString());
                pH += step;
            }
        }
        for(int i = 1; i <= 4; i++) {
            String refstr = params.getProperty("ref" + i);
            // Only a non-empty refN adds a reference column.
            if(refstr != null && refstr.length() > 0) {
				header.append(separator);
				header.append(new StringBuffer()
                    .append("logD").append("[").append("pH").append("=")
					.append(refstr).append("]").toString());
			}
        }
        return(new String(header));
    }

    public String getResult(Molecule mol) throws PluginException {
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        ok = plugin.run();
        StringBuffer logD = new StringBuffer();
        double[] data = ((logDPlugin)plugin).getlogDs();
        for(int j = 0; j < data.length; j++) {
            if(j > 0) logD.append(separator);
            logD.append(plugin.format(data[j]));
        }
        data = ((logDPlugin)plugin).getReflogDs();
        for(int j = 0; j < data.length; j++) {
            // The length test puts a separator before the first reference value only when curve
            // values come before it.
            if(logD.length() > 0) logD.append(separator);
            logD.append(plugin.format(data[j]));
        }
        return(new String(logD));
    }

	/**
	 * Runs the full calculation, then returns the plugin's result for the given pH string as a
	 * double.
	 */
	public double getSpecResult(Molecule mol, String pH) throws PluginException {
		plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        ok = plugin.run();
		return ((Double)plugin.getResult(pH)).doubleValue();
	}
}
