/*
 * Keeps one result molecule and one charge-per-pH array for each stored calculation in two
 * parallel lists, then turns them into a result view. store adds to both lists together, pop and
 * clear trim the charge list after the superclass call, and getResultComponent reads both lists
 * plus the pH points of the current plugin to fill a text table and an optional chart.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

public class IsoelectricPointPluginDisplay extends CalculatorPluginDisplay {

    private ArrayList chargeList = null;

	public MProgressMonitor getProgressMonitor(Component comp) {
		return new MDialogProgressMonitor(comp, "Isoelectric point");
	}


    public void pop() {
        super.pop();
        if (chargeList != null && chargeList.size() > 0) {
            chargeList.remove(chargeList.size() - 1);
        }
    }

    public void clear() {
        super.clear();
        if (chargeList != null) {
            chargeList.clear();
        }
    }

	/**
	 * Adds a charge array only when a result molecule was added, so both lists grow in step and
	 * index i refers to the same calculation.
	 */
	public void store() throws PluginException {
		IsoelectricPointPlugin p1 = (IsoelectricPointPlugin)getPlugin();

		Molecule m = p1.getResultMolecule();
		if (m != null) {
			if (resultMolList == null) resultMolList = new ArrayList();
			resultMolList.add(m);
            if (chargeList == null) chargeList = new ArrayList();
            chargeList.add(p1.getChargeDistribution());
        }
	}

	public Component getResultComponent() throws PluginException {
		IsoelectricPointPlugin p1 = (IsoelectricPointPlugin)getPlugin();

		// When the charge distribution was not requested, only the superclass view is shown and
		// the charge list is ignored.
		if (!p1.isChargeCalc()) {
			return super.getResultComponent();
		} else if(resultMolList == null || resultMolList.isEmpty()) {
            return null;
		} else {
			ResultView panel = createResultView(
				"Isoelectric Point", 
				(this.parent instanceof MolPanel) ? (MolPanel) this.parent : null);

			int cnt = resultMolList.size();
			// Header for the table, e.g. one molecule gives "| pH| chg" and three give "|
			// pH|chg1|chg2|chg3".
			String clms = "| pH";
            if (cnt == 1) {
                clms += "| chg";
            } else {
    			for (int i = 1; i <= cnt; i++) {
    				clms += "|chg" + i;
    			}
            }

            double[][] charges = new double[chargeList.size()][];
            chargeList.toArray(charges);

			// Row labels come only from the pH points of the latest run, and they label every
			// stored charge column.
			String[] labels = getLabels(p1.getpHs());
			
		    Molecule mol = (Molecule) resultMolList.get(0);
		    // The top viewer shows the first stored molecule; this text is reused below as the
		    // first legend entry.
		    String prop = getPropertyText(mol);
			
			panel.setTopMolViewer(mol, prop);
			
	        panel.setBottomTextArea(getTableText(clms, labels, charges));
	        panel.setMenu();
	        	
	        // The chart is optional: if the MChart module cannot be loaded, the panel is still
	        // built with just the viewer and the table.
	        MarvinModule mod = (MarvinModule)MarvinModule.load("MChart", null);
            if (mod != null) {
    			mod.modfunc(new Object[] {"setTitle", "Charge"});
    			mod.modfunc(new Object[] {"setSampleLabels", labels});
    			mod.modfunc(new Object[] {"setSampleValues", charges});
    			mod.modfunc(new Object[] {"setRange", new double[] {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY}});
    
                // Legend images and texts are set only when several molecules share the chart.
                if (cnt > 1) {
    			    Molecule[] mols = new Molecule[cnt];
    			    resultMolList.toArray(mols);
                    mod.modfunc(new Object[] {"setLegendImages", mols});
    			    String[] molProps = new String[cnt];
    			    molProps[0] = prop;
                    for (int i = 1; i < cnt; i++) {
                        molProps[i] = getPropertyText(mols[i]);
                    }
                    mod.modfunc(new Object[] {"setLegendTexts", molProps});
    
    			    mod.modfunc(new Object[] {"setSampleHighlightOn", new Boolean(false)});
    			} 
    			panel.setChart(mod);
            } else {
                System.err.println("Could not load chart.jar.");
            }
			
	        panel.build();
	        	
	        return panel;
		}
	}
}
