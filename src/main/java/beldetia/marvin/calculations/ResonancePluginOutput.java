package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Output of the resonance plugin: with a "format" the structures are exported, otherwise they
 * are written in the table as one dot-separated SMILES string.
 */
public class ResonancePluginOutput extends MultiformPluginOutput {

    public String getResult(Molecule mol) throws PluginException {
        String result = super.getResult(mol);
        if (exporter == null) {
            return result;
        }
        MultiformPlugin p = (MultiformPlugin) getPlugin();
        for (int i = 0; i < p.getStructureCount(); i++) {
            exportMolecule(p.getStructure(i));
        }
        return "";
    }

    protected String getResults(Object type) throws PluginException {
        if (!"structures".equalsIgnoreCase(type.toString())) {
            return super.getResults(type);
        }
        MultiformPlugin p = (MultiformPlugin) getPlugin();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < p.getStructureCount(); i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(p.getStructure(i).toFormat("smiles"));
        }
        return sb.toString();
    }
}
