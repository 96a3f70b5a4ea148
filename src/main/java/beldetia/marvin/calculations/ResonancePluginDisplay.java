package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.awt.Component;

/**
 * Display of the resonance structures: one form a cell, in a grid of rows x cols visible cells.
 */
public class ResonancePluginDisplay extends MultiformPluginDisplay {

    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty()) return null;
        Molecule[] mols = new Molecule[resultMolList.size()];
        resultMolList.toArray(mols);
        // the cell size of the tautomers' display: 380 over the larger grid side, at least 100
        return createViewPanel(mols, rows, cols, Math.max(CELLSIZE/Math.max(rows, cols), 100), NONE);
    }
}
