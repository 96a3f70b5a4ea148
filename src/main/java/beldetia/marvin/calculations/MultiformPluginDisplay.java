package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Display of the structures of a multiform (tautomer, resonance) calculation, shown in a grid of
 * rows x cols cells.
 */
public class MultiformPluginDisplay extends CalculatorPluginDisplay {

    protected int rows = 1;
    protected int cols = 1;

    public boolean isMultipleDisplay() {
        return false;
    }

    public void setParameters(Properties param) {
        String p = param.getProperty("rows");
        rows = (p != null) ? Integer.parseInt(p) : 1;
        p = param.getProperty("cols");
        cols = (p != null) ? Integer.parseInt(p) : 1;
    }

    /** Appends the structures of the last calculation to the stored ones. */
    public void store() throws PluginException {
        MultiformPlugin plugin = (MultiformPlugin)getPlugin();
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }
        for (int i = 0; i < plugin.getStructureCount(); i++) {
            resultMolList.add(plugin.getStructure(i));
        }
    }

    public void pop() {
        clear();
    }
}
