/*
 * Gathers the stereoisomer structures from a finished StereoisomerPlugin run and shows them. store
 * copies each structure into resultMolList, and getResultComponent turns that list into either a
 * callback-configured molecule frame, when the parent is a MolPanel, or a plain view grid sized by
 * rows and cols. pop empties the list again.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Properties;

public class StereoisomerPluginDisplay extends CalculatorPluginDisplay {

    private int rows = 1;
    private int cols = 1;

    public boolean isMultipleDisplay() {
        return false;
    }

    public MProgressMonitor getProgressMonitor(Component cmp) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(cmp, getTitle());
        // Both the decide and popup delays are 5 ms, so the progress dialog can appear almost at
        // once, even for short runs.
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }

    public void setParameters(Properties param) {
        String p = param.getProperty("rows");
        // Rows and cols default to 1 when absent; a value that is not an integer makes parseInt
        // throw NumberFormatException.
        rows = (p != null) ? Integer.parseInt(p) : 1;
        p = param.getProperty("cols");
        cols = (p!= null) ? Integer.parseInt(p): 1;
    }

    public void store() throws PluginException {
        StereoisomerPlugin plugin = (StereoisomerPlugin)getPlugin();
        // The list is created only once and store appends to it, so results from repeated store
        // calls pile up until pop clears them.
        if(resultMolList == null)
            resultMolList = new ArrayList();
        int count = plugin.getStructureCount();
        for(int i = 0; i < count; i++) {
            Molecule m = plugin.getStructure(i);
            resultMolList.add(m);
        }
    }

   public void pop(){
      clear();
   }

    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty())
            return null;
        Molecule mols[] = new Molecule[resultMolList.size()];
        resultMolList.toArray(mols);
        // Cell height is CELLSIZE split by the larger grid dimension, never below 100; with rows 2
        // and cols 4 it is CELLSIZE/4, or 100 if that is smaller.
        int height =Math.max(CELLSIZE/Math.max(rows,cols),100);
        if(parent instanceof MolPanel) {
            String labels[] = new String[mols.length];
            for (int i=0; i<labels.length; i++) {
                 // Labels are 1-based, so the first structure shows as "1".
                 labels[i] = Integer.toString(i+1);
            }
            try{
                CallbackIface mf = createMolsFrame();
                mf.callback("setTitle", getTitle());
                mf.callback("setSelectButton", "Select");
                mf.callback("setMolPanel", parent);
                mf.callback("setSourceCell", new Integer(icell));
                mf.callback("setVisibleRows", new Integer(rows));
                mf.callback("setCols", new Integer(cols));
                mf.callback("setMols", mols);
                mf.callback("setLabels", labels);
                // build comes after every setter so the frame is assembled with all the values
                // above.
                mf.callback("build", null);
                return (Component)mf;
            }catch(SecurityException e){
                ((MolPanel)parent).firewallError(e, null);
            }
            // Reached after a SecurityException has been reported to the panel, so no component is
            // shown.
            return null;
        }
        return createViewPanel(mols, rows, cols, height, NONE);
    }

}
