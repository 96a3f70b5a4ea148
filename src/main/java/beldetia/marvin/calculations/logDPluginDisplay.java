/*
 * Collects logD results for several molecules and shows them side by side. store appends the image
 * molecule, its reference logD values and its logD curve to three parallel lists, and pop and
 * clear keep those lists in step with the inherited molecule list. getResultComponent builds a
 * result view with a reference table, a curve table and, when the chart module loads, a chart of
 * every curve.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

public class logDPluginDisplay extends CalculatorPluginDisplay 
{
	private ArrayList reflogDList   = null;
	private ArrayList logDList = null;

	public void pop() 
	{
		super.pop();
		// Dropping the last entry of each list keeps index i pointing at the same molecule in all
		// three lists.
		if(reflogDList != null && reflogDList.size() > 0) {
			reflogDList.remove(reflogDList.size() - 1);
		}
		if(logDList != null && logDList.size() > 0) {
			logDList.remove(logDList.size() - 1);
		}
	}

	public void clear() 
	{
		super.clear();
		if(reflogDList != null) reflogDList.clear();
		if(logDList != null)	logDList.clear();
	}


	public void store() throws PluginException 
	{
		logDPlugin p = (logDPlugin)getPlugin();
		Molecule molp = p.getImageMolecule();
		// Nothing is stored without an image molecule, so the three lists grow together or not at
		// all.
		if(molp == null) return;
		if(resultMolList == null) resultMolList = new ArrayList();
		resultMolList.add(molp);
		if(reflogDList == null) reflogDList = new ArrayList();
		reflogDList.add(p.getReflogDs());
		if(logDList == null)	logDList = new ArrayList();
		logDList.add(p.getlogDs());
	}
	
	public Component getResultComponent() throws PluginException 
	{
		if(resultMolList == null || resultMolList.isEmpty()) return(null);
		logDPlugin p = (logDPlugin)getPlugin();
		ResultView rv = createResultView("logD", parent instanceof MolPanel?(MolPanel)parent:null);
		int n = resultMolList.size();
		
		// There is one logD column per stored molecule, so two molecules give "| pH|logD1|logD2"
		// while a single molecule gets a plain logD.
		String header = "| pH";
		if(n == 1) header += "|logD";
		else for(int i = 1; i <= n; i++) header += "|logD" + i;
	
		double[][] reflogDDatas = new double[reflogDList.size()][];
		reflogDList.toArray(reflogDDatas);
		double[][] logDDatas = new double[logDList.size()][];
		logDList.toArray(logDDatas);
		// Row labels come from the plugin's last run, so every stored curve is shown against the
		// current pH range and reference slots.
		double[] refpH = p.getRefpHs();
		double[] pH    = p.getpHs();
		String[] reflabels = getLabels(refpH);
		String[] labels    = getLabels(pH);

		rv.setTopTextArea(getTableText(header, reflabels, reflogDDatas));
		rv.setBottomTextArea(getTableText(header, labels, logDDatas));

		rv.setMenu(new String[] {"logD at reference pH's", "Open Viewer"});
		
		MarvinModule chart = (MarvinModule)MarvinModule.load("MChart", null);
		if(chart != null) {
			chart.modfunc(new Object[] {"setTitle", "logD"});
			chart.modfunc(new Object[] {"setSampleLabels", labels});
			chart.modfunc(new Object[] {"setSampleValues", logDDatas});
			chart.modfunc(new Object[] {"setRange", 
										new double[] {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY}});
			// With more than one molecule, the legend shows each molecule's image next to its
			// curve.
			if(n > 1) {
				Molecule[] amolp = new Molecule[resultMolList.size()];
				resultMolList.toArray(amolp);
				chart.modfunc(new Object[] {"setLegendImages", amolp});
				chart.modfunc(new Object[] {"setSampleHighlightOn", new Boolean(false)});
			}
			rv.setChart(chart);
		} else System.err.println("Could not load chart.jar.");

		rv.build();
		return(rv);
	}
}
