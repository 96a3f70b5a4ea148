/*
 * Runs the stereoisomer plugin on one molecule after checking the license key and the molecule. If
 * the first result type is "count", it returns the count as text; otherwise, for molecular output,
 * it exports each stereoisomer and returns an empty string.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class StereoisomerPluginOutput extends MoleculeOutput{

    public StereoisomerPluginOutput() {
        super();
    }

    public String getResult(Molecule mol) throws PluginException{
        String ret = "";
        StereoisomerPlugin plugin = (StereoisomerPlugin)getPlugin();
        if(!plugin.isLicenseKeySet()) {
            throw new PluginException(new LicenseException("\n"+LicenseManager.getLicenseExceptionMessage(plugin.getClass().getName())));
        }
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol);
        ok = plugin.run();
        int count = plugin.getStructureCount();
        // Only the first requested type decides this, so "count" listed after another type is
        // ignored here.
        if("count".equalsIgnoreCase((String)plugin.getResultTypes()[0])) {
            return ""+count;
        }
        if (isMolecular()) {
            // Nothing is exported when run returned false.
            if(ok) {
                for (int idx = 0; idx < count; idx++) {
                    exportMolecule(plugin.getStructure(idx));
                }
            }
        }
        return ret;
    }

}
