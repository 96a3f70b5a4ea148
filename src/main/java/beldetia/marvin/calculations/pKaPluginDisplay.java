/*
 * Shows pKa plugin results in a Swing view. When microspecies calculation is off, it falls back to
 * the base display. Otherwise it builds a ResultView for one molecule: the molecule sits on top,
 * an MChart module draws a species distribution chart, and a pH table goes below. Chart rows come
 * from the plugin's distribution matrix, minus negligible rows. Each row gets either a text legend
 * (for the overflow/macro calculation) or a molecule image (for microspecies). setPlugin forces
 * model 1 on every plugin it receives.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

public class pKaPluginDisplay extends CalculatorPluginDisplay {

    // override
    public synchronized void setPlugin(CalculatorPlugin plugin) {
        // The base class must store the plugin first, so that getPlugin returns this plugin when
        // setModel is called on it.
        super.setPlugin(plugin);
        ((pKaPlugin)getPlugin()).setModel(1);
    }

    // override
    public MProgressMonitor getProgressMonitor(Component parent) {
        return new MDialogProgressMonitor(parent, "Macro pKa");
    }

    public boolean isMultipleDisplay() {
        // The microspecies view handles one molecule only (getResultComponent throws for more), so
        // multiple display is offered only when microspecies are not calculated.
        return !((pKaPlugin)getPlugin()).isMsCalc();
    }

    public Component getResultComponent() throws PluginException {
        pKaPlugin plugin = (pKaPlugin) getPlugin();
        if (!plugin.isMsCalc()) {
            return super.getResultComponent();
        }
        // With no result molecules there is nothing to show, and the caller gets null instead of a
        // view.
        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }
        // Two or more result molecules are rejected, because the chart and the top viewer describe
        // a single molecule.
        if (resultMolList.size() > 1) {
            throw new PluginException("pKa cannot display microspecies data for more molecules.");
        }

        // The view is linked to the parent component only when the parent is a MolPanel; otherwise
        // null is passed.
        MolPanel molPanel = (parent instanceof MolPanel) ? (MolPanel)parent : null;
        ResultView resultView = createResultView("pKa", molPanel);

        resultView.setTopMolViewer((Molecule)resultMolList.get(0));
        resultView.setMenu(new String[] {"pKa Values", "Open Viewer"});
        
        // The chart module is loaded dynamically; if it cannot be loaded, the view is built with
        // the top molecule and menu only, without chart or table.
        MarvinModule chart = (MarvinModule)MarvinModule.load("MChart", null);
        if (chart != null) {
            String[] pHs = getLabels(plugin.getpHs());
            double[][] msValues = plugin.getMsDistributions();
            // Overflow (macro) mode selects text legends with charges; otherwise each row's legend
            // is a microspecies molecule image.
            boolean macro = plugin.isOverflowCalculation();
            ArrayList resultValues = new ArrayList(msValues.length);
            ArrayList legends = new ArrayList(msValues.length);
            // first column is the left corner text
            String text = "| pH";
            for (int i = 0; i < msValues.length; i++) {
                double[] msv = msValues[i];
                // Skipped rows shift positions, so the microspecies header uses the kept-row
                // count, not i: with species 1 negligible, species 2 is labelled "%-2". Legend
                // molecules and macro charges still use the original i.
                if (plugin.isNegligible(msv)) {
                    continue;
                }                
                resultValues.add(msv);
                if (macro) {
                    String legend = getLegendLabel(i);
                    legends.add(legend);
                    text = text + "|" + legend;
                } else {
                    legends.add(getLegendMolecule(i));
                    text = text + "| " + getLegendLabel(resultValues.size() - 1);
                }
            }
            // Rows of chartValues stay in the same order as legends and the header columns built
            // above.
            double[][] chartValues = new double[resultValues.size()][];
            resultValues.toArray(chartValues);
            
            chart.modfunc(new Object[] {"setTitle", getChartTitle()});
            chart.modfunc(new Object[] {"setSampleLabels", pHs});
            chart.modfunc(new Object[] {"setSampleValues", chartValues});
            // Values are percentages, so the axis is fixed to 0 to 100.
            chart.modfunc(new Object[] {"setRange", new double[] {0, 100}});            
            if (macro) {
                String[] legendLabels = new String[legends.size()];
                legends.toArray(legendLabels);
                chart.modfunc(new Object[] {"setLegendLabels", legendLabels});
            } else {
                Molecule[] legendImages = new Molecule[legends.size()];
                legends.toArray(legendImages);
                chart.modfunc(new Object[] {"setLegendImages", legendImages});
            }
            chart.modfunc(new Object[] {"setSampleHighlightOn", new Boolean(false)});
            chart.modfunc(new Object[] {"setRangeDecimalCount", new Integer(0)});            
            resultView.setChart(chart);            
            // The table text combines the header row built in the loop, the pH labels and the kept
            // distribution rows.
            resultView.setBottomTextArea(getTableText(text, pHs, chartValues));
        } else {
            System.err.println("Could not load chart.jar.");
        }
            
        resultView.build();        
        return resultView;
    }

    /**
     * Returns null in overflow mode; otherwise fetches microspecies i and ungroups its Sgroups and
     * clears extra labels before it is drawn as a legend.
     */
    private Molecule getLegendMolecule(int i) {
        pKaPlugin plugin = (pKaPlugin) getPlugin();
        if (plugin.isOverflowCalculation()) {
            return null;
        }
        Molecule ms = plugin.getMsMolecule(i);
        ms.ungroupSgroups();
        ms.clearExtraLabels();
        // fix aromaticity settings if necessary
        if (!plugin.isInputMoleculeAromatized()) {
            ms.dearomatize();
        }
        return ms;
    }

    /**
     * Builds "%" alone when there is one species. With more, it appends "(charge)" in overflow
     * mode or "-n" with n one-based: for i = 0 this gives "%-1".
     */
    public String getLegendLabel(int i) {
        pKaPlugin plugin = (pKaPlugin) getPlugin();
        String label = "%";
        if (plugin.getMsCount() > 1) {
            label += plugin.isOverflowCalculation() ?
                     "(" + plugin.getMacroSpeciesCharge(i) + ")" :
                     "-" + (i + 1);
        }
        return label;
    }

    /**
     * The title follows the same overflow switch as the legends, so macro charts say macrospecies.
     */
    private String getChartTitle() {
        return ((pKaPlugin)getPlugin()).isOverflowCalculation() ?
                "Macrospecies distribution (%)" : "Microspecies distribution (%)";
    }
}
