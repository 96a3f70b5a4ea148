/*
 * Runs the conformer plugin on one molecule and turns its results into output. It checks the
 * license and the molecule, then runs the plugin. The first requested result type decides whether
 * a count, a validity flag or exported molecules are produced.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/** 
 * Output of the conformer calculation results.
 */
public class ConformerPluginOutput extends MoleculeOutput {
    /**
     * With saveconfdesc set to true, only the first structure is exported, and its conformer
     * descriptor property is kept.
     */
    private boolean saveConformerInfoInProperty = false;

    public void setParameters(Properties p) throws PluginException {
        super.setParameters(p);
        saveConformerInfoInProperty = "true".equalsIgnoreCase(p.getProperty("saveconfdesc"));    
    }

    public String getResult(Molecule mol) throws PluginException {
        ConformerPlugin plugin = (ConformerPlugin)getPlugin();
        if (!plugin.isLicenseKeySet()) {
			throw new PluginException(new LicenseException("\n" + LicenseManager.getLicenseExceptionMessage(plugin.getClass().getName())));
        }
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        ok = plugin.run();
        int cc = plugin.getStructureCount();
        // Only the first requested result type is checked here. Other types in the list are not
        // looked at.
        if ("count".equalsIgnoreCase((String)plugin.getResultTypes()[0])) {
            return cc + "";
        }
        if ("hasvalidconformer".equalsIgnoreCase((String)plugin.getResultTypes()[0])) {
            return plugin.hasValidConformer() + "";
        }
        if (isMolecular()) {
            // When the run fails, nothing is exported and an empty string is returned.
            if (ok) {
                if (saveConformerInfoInProperty) {
                    exportMolecule(plugin.getStructure(0));   
                } else {
                    for (int i = 0; i < cc; i++) {
                        Molecule m = plugin.getStructure(i);
                        m.setProperty("Clean3DConformersDescriptor", null);
                        exportMolecule(m);
                    }
                }
            }
            return "";
        } else {
            // Non-molecular output is left to the superclass.
            return super.getResult(mol);
        }
    }
}
