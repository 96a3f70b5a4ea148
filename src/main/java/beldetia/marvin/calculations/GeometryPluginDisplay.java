/*
 * Shows GeometryPlugin results in 400x400 cells and draws any hydrogen bonds found as dark-cyan
 * lines between atoms of the first result molecule. store reads the plugin's result molecules,
 * decorates the first one, and appends the whole array to resultMolList. getProgressMonitor
 * supplies a dialog monitor that pops up after 5 ms.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

/**
 * Displays the properties calculated by GeometryPlugin;
 * if some H bonds have been found, these will be added to the molecules with atom coordinates.
 */
public class GeometryPluginDisplay extends MultipleDataDisplay {

    private static final Color HBOND_COLOR = Color.cyan.darker();


    public GeometryPluginDisplay() {
        setCellSize(400, 400);
    }

    public void store() throws PluginException {
        GeometryPlugin plugin = (GeometryPlugin)getPlugin();
        Molecule[] mols = getPlugin().getResultMolecules();
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }
        Molecule m = mols[0];
        // Lines are added only when the first molecule carries an "hbondcount" property. Each line
        // joins the two atoms of one pair from getHBond with thickness 0.04, drawn in the
        // molecule's own document or in a new MDocument built around it.
        if (m.getProperty("hbondcount") != null) {
            MDocument md = m.getDocument();
            if (md == null) {
                md = new MDocument(m);
            }
            for (int i=0; i<plugin.getHBondCount(); i++) {
                int p[] = plugin.getHBond(i);
                MolAtom a1 = m.getAtom(p[0]);
                MolAtom a2 = m.getAtom(p[1]);
                MPolyline line = new MPolyline(new MAtomSetPoint(new MolAtom[] {a1}),
                    new MAtomSetPoint(new MolAtom[] {a2}));
                line.setColor(HBOND_COLOR);
                line.setThickness(0.04);
                md.addObject(line);
            }
            mols[0] = m;
        }

        resultMolList.add(mols);

    }

	public MProgressMonitor getProgressMonitor(Component parent) {
	    MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
	    pm.setMillisToDecideToPopup(5);
	    pm.setMillisToPopup(5);
	    return pm;
	}
}
