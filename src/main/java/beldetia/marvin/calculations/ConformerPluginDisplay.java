/*
 * Turns a finished conformer calculation into something on screen. store() copies the plugin's
 * result molecules into resultMolList, drawing hydrogen bonds as lines when the plugin asked for
 * them. getResultComponent() then shows that list either in a conformer frame filled through
 * callbacks (under a MolPanel parent) or in a plain view panel. The rows and cols values from
 * setParameters shape both views.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Properties;

/** 
 * Display of the conformer calculation results.
 */

public class ConformerPluginDisplay extends CalculatorPluginDisplay {
    /**
     * Only the exact value "conformers" stores every conformer. Any other value stores just the
     * first structure.
     */
    private String displayoptions = "conformers";
    /**
     * Used as the visible row and column count of the result view. Both also divide the cell size
     * when the cell width is derived.
     */
    private int rows = 1;
    private int cols = 1;
    
    private static final Color HBOND_COLOR = Color.cyan.darker();

    /**
     * Returns <code>false</code>.
     * 
     * @return <code>false</code>
     */
    public boolean isMultipleDisplay() {
        return false;
    }


    /**
     * The dialog pops up after 5 ms, so even short calculations show progress and can be
     * cancelled.
     */
    public MProgressMonitor getProgressMonitor(Component comp) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(comp, getTitle());
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }


    /**
     * Recognized parameter values for the displayoptions parameter: conformers, leconformer
     * <p> leconformer option displays only the first result structure
     * @param p   parameter list
     */
    public void setParameters(Properties p) {
    	displayoptions = p.getProperty("displayoptions", "conformers");
    	String s = p.getProperty("rows");
    	// A non-numeric value makes Integer.parseInt throw NumberFormatException. A missing value
    	// falls back to 1.
    	rows = s != null ? Integer.parseInt(s) : 1;
    	s = p.getProperty("cols");
    	cols = s != null ? Integer.parseInt(s) : 1;
    }


    public void store() throws PluginException {
        ConformerPlugin plugin = (ConformerPlugin)getPlugin();
        // The list is created once and then only appended to, so repeated store calls add up until
        // pop() calls clear().
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }
        if (displayoptions.equals("conformers")) {
            int count = plugin.getStructureCount();
            for (int i = 0; i < count; i++) {
                Molecule m = plugin.getStructure(i);
                // Clears the conformer descriptor property before the molecule is shown.
                m.setProperty("Clean3DConformersDescriptor", null);
                // If there are H-Bonds they displayed by thick cyan colored lines.
                if (plugin.getDisplayHBonds() && plugin.hasHBondsConformer(i)) {
                    // The lines are added to the document of the molecule; a new one is created if missing.
                    MDocument doc = m.getDocument();
                    if(doc == null) {
                        doc = new MDocument(m);
                    }
                    // The atom indices come from the same conformer molecule, so m.getAtom
                    // resolves them directly. Each bond becomes one line joining its two atoms.
                    for(int j=0;j< plugin.getHBondCountOfConformer(i);j++) {
                        int[] hbond = plugin.getHBondOfConformer(i,j);
                        MolAtom a1 = m.getAtom(hbond[0]);
                        MolAtom a2 = m.getAtom(hbond[1]); 
                        MPolyline line = new MPolyline(new MAtomSetPoint(new MolAtom[]{a1}),new MAtomSetPoint(new MolAtom[]{a2}));
                        line.setColor(ConformerPluginDisplay.HBOND_COLOR);
                        line.setThickness(0.04);                    
                        doc.addObject(line);    
                    }
                }
                resultMolList.add(m);
            }
        } else {
            // With no structures nothing is added, and getResultComponent later returns null for
            // an empty list.
            if (plugin.getStructureCount() == 0) {
                return;
            }
            resultMolList.add(plugin.getStructure(0));
        }
    }


    public void pop() {
        clear();
    }


    public Component getResultComponent() throws PluginException {
        if (resultMolList != null && !resultMolList.isEmpty()) {
            Molecule[] mols = new Molecule[resultMolList.size()];
            resultMolList.toArray(mols);
            int w = CELLSIZE;
            // For example, with rows=2 and cols=3 the cell width is CELLSIZE/3, but never below
            // 100.
            int szx = Math.max(w / Math.max(rows, cols), 100);
            
            if(parent instanceof MolPanel) {
                String[] labels = new String[mols.length];
                for(int i = 0; i < labels.length; i++) {
                    // Energy is rounded to two decimals, so 12.3456 gives rint(1234.56)/100 =
                    // 12.35. A non-numeric Energy property makes parseDouble throw.
                    labels[i] = "Conf: "+String.valueOf(i+1)+"  Energy: "+
                        Math.rint(Double.parseDouble(mols[i].getProperty("Energy"))*100d)/100d+
                        " kcal/mol";

                }
                try {
                    // All settings are passed first and "build" is called last, so the frame is
                    // built with them.
                    CallbackIface panel = createMolsFrame();
                    panel.callback("setTitle", this.getTitle());
                    panel.callback("setSelectButton", "Select");
                    panel.callback("setMolPanel", parent);
                    panel.callback("setSourceCell", new Integer(icell));
                    panel.callback("setVisibleRows", new Integer(rows));
                    panel.callback("setCols", new Integer(cols));
                    panel.callback("setMols", mols);
                    panel.callback("setLabels", labels);
                    panel.callback("build", null);
                    return (Component)panel;
                } catch (SecurityException e) {
                    ((MolPanel)parent).firewallError(e, null);
                    // The security failure goes to the panel's firewall error handler, and no
                    // component is returned.
                    return null;
                }
            } else {
                return createViewPanel(mols, rows, cols, szx, NONE);
            }
        }
        return null;
    }

}
