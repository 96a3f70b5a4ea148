/*
 * Builds the Swing view of the tautomers held in the inherited resultMolList. Inside a MolPanel it
 * fills a molecules frame through named callbacks, with one label per structure; otherwise it
 * returns a plain view panel.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Component;

public class TautomerizationPluginDisplay extends MultiformPluginDisplay 
{
	public Component getResultComponent() throws PluginException 
	{
		TautomerizationPlugin tau = (TautomerizationPlugin)getPlugin();
		Component comp = null;

		if(resultMolList == null || resultMolList.isEmpty()) return(null);
		Molecule[] molarray = new Molecule[resultMolList.size()];
		resultMolList.toArray(molarray);
		// Cell size falls as the grid grows, since CELLSIZE is divided by the larger of rows and
		// cols, but it never drops below 100; only the view-panel branch uses it.
		int mx = Math.max(CELLSIZE/Math.max(rows, cols), 100);

		if(parent instanceof MolPanel) {
			String[] labels = new String[molarray.length];
			// Labels are 1-based positions, and when distribution was calculated they also carry
			// the formatted percentage for the same index i.
			for(int i = 0; i < labels.length; i++) {
				if(!tau.isDominantTautomerDistributionCalculation())
					labels[i] = String.valueOf(i+1);
				else
					labels[i] = new StringBuffer().append("Tautomer: ").append(i+1).append("  Distribution: ")
						.append(tau.format(tau.getDominantTautomerDistribution(i)))
						.append(" %").toString();
			}
			try {
				CallbackIface v = createMolsFrame();
				v.callback("setTitle", getTitle());
				v.callback("setSelectButton", "Select");
				v.callback("setMolPanel", parent);
				v.callback("setSourceCell", new Integer(icell));
				v.callback("setVisibleRows", new Integer(rows));
				v.callback("setCols", new Integer(cols));
				v.callback("setMols", molarray);
				v.callback("setLabels", labels);
				// build is sent only after every setter, so the frame is assembled from the full
				// configuration.
				v.callback("build", null);
				comp = (Component)v;
			} catch (SecurityException s) {
				((MolPanel)parent).firewallError(s, null);
			}
		} else {
			comp = createViewPanel(molarray, rows, cols, mx, NONE);
		}
		return(comp);
	}
	
}
