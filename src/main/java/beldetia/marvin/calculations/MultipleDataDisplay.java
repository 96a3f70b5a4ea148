/*
 * Collects one array of result molecules from the plugin for each calculation and shows them as a
 * grid with one row per calculation. Rows shorter than the widest row are padded with empty
 * molecules so that the columns line up.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Display of plugins with several result molecules per calculation: every stored entry is a
 * Molecule[] and is shown as one row of the grid.
 */
public class MultipleDataDisplay extends CalculatorPluginDisplay {

    /**
     * Both sides default to CELLSIZE; the grid uses the larger side as a square cell.
     */
    private int cellWidth = CELLSIZE;
    private int cellHeight = CELLSIZE;

    protected void setCellSize(int w, int h) {
        cellWidth = w;
        cellHeight = h;
    }

    public void store() throws PluginException {
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }
        resultMolList.add(getPlugin().getResultMolecules());
    }

    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }
        // The first pass finds the widest row; for example, rows of 2 and 4 molecules give cols 4.
        int cols = 1;
        ArrayList all = new ArrayList();
        for (int i = 0; i < resultMolList.size(); i++) {
            Molecule[] row = (Molecule[])resultMolList.get(i);
            cols = Math.max(cols, row.length);
        }
        for (int i = 0; i < resultMolList.size(); i++) {
            Molecule[] row = (Molecule[])resultMolList.get(i);
            for (int j = 0; j < cols; j++) {
                // Padding keeps each row exactly cols cells long; for example, rows of 2 and 4
                // become 8 cells, 2 of them empty.
                all.add((j < row.length) ? row[j] : new Molecule());
            }
        }
        Molecule[] mols = new Molecule[all.size()];
        all.toArray(mols);
        return createViewPanel(mols, resultMolList.size(), cols,
                               Math.max(cellWidth, cellHeight), TEXT);
    }
}
