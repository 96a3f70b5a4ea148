/*
 * Runs the tautomer calculation for one molecule after checking the license, then reports it in
 * one of three ways. It returns the structure count in count mode. When an exporter is set, it
 * writes each tautomer to the exporter and returns an empty string. Otherwise it returns all
 * tautomers as one dot-joined SMILES string.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

public class TautomerizationPluginOutput extends MultiformPluginOutput
{
	private String dominantTautomerDistributionTag = "TAUTOMER_DISTRIBUTION";
	
	public void setParameters(Properties p) throws PluginException {
		super.setParameters(p);
		// The tag property renames the molecule property that receives each tautomer's
		// distribution; it keeps TAUTOMER_DISTRIBUTION when absent.
		dominantTautomerDistributionTag = p.getProperty("tag", dominantTautomerDistributionTag);
	}

	public String getResult(Molecule mol) throws PluginException 
	{
		TautomerizationPlugin p = (TautomerizationPlugin) getPlugin();

		if(!p.isLicenseKeySet()) {
			throw new PluginException(new LicenseException("\n" + 
					LicenseManager.getLicenseExceptionMessage(plugin.getClass().getName())));
		}
		p.checkMolecule(mol);
		p.setMolecule(mol);
		ok = p.run();
		int count  = p.getStructureCount();
		
		// Only the first result type decides count mode, compared without regard to case.
		if("count".equalsIgnoreCase((String) p.getResultTypes()[0])) {
			return new StringBuffer().append("").append(count).toString();
		}
		if(exporter != null) {
			boolean clean = exporter.isCleanable();
			for(int i = 0; i < count; i++) {
				Molecule im = p.getStructure(i);
				if(p.isDominantTautomerDistributionCalculation()) {
					im.setProperty(dominantTautomerDistributionTag, 
						p.format(p.getDominantTautomerDistribution(i)));
				}
				// Structures with dimension 0 get 2D coordinates before writing, but only when the
				// exporter reports it can clean.
				if(clean && im.getDim() == 0) im.clean(2, null);
				try {
					exporter.write(im);
				} catch (IOException e) {
					throw new PluginException(e);
				}
			}
			return("");
		}
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < count; i++) {
			Molecule im = p.getStructure(i);
			// The dot separates disconnected components, so tautomers A and B become the single
			// SMILES A.B.
			if(i > 0) sb.append(".");
			sb.append(im.toFormat("smiles"));
		}
		return(new String(sb));
	}
}
