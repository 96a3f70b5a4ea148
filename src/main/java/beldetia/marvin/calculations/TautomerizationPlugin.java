/*
 * Configures a tautomer calculation held in the inherited tautomerization object; the constructor
 * turns off its resonance calculation. setParameters reads the canonical, dominants, distribution,
 * precision and pathlength properties and routes each one to a setter. The canonical and
 * distribution flags live in inherited fields. The display and output classes test the
 * distribution flag before asking for per-structure distribution values.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

public class TautomerizationPlugin extends MultiformPlugin
{
    public TautomerizationPlugin()
    {
        tautomerization.setResonantCalc(false);
    }

    public void setParameters(Properties p) throws PluginException
    {
        super.setParameters(p);

        setTakeCanonicalForm("true".equalsIgnoreCase(p.getProperty("canonical")));
        boolean takedominants = "true".equalsIgnoreCase(p.getProperty("dominants"));
        setTakeDominantTautomers(takedominants);
        // The distribution flag defaults to the dominants flag, so dominants=true alone also turns
        // distribution on; an explicit distribution=false overrides it.
        setDominantTautomerDistributionCalculation(
            "true".equalsIgnoreCase(p.getProperty("distribution",
                                     (takedominants)?"true":"false")));
 	setDoublePrecision(p.getProperty("precision"));
        // A missing pathlength gives 4, and a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        setMaximumTautomerizationPathLength(Integer.parseInt(
                p.getProperty("pathlength", "4")));
    }

    public void setTakeCanonicalForm(boolean can)
    {
        canonicTautomerCalculation = can;
    }

    public void setTakeDominantTautomers(boolean dominants)
    {
        tautomerization.setTakeDominantTautomers(dominants);
    }

    public void setDominantTautomerDistributionCalculation(boolean dist)
    {
        dominantTautomerDistributionCalculation = dist;
    }

    boolean isDominantTautomerDistributionCalculation()
    {
        return(dominantTautomerDistributionCalculation);
    }

    public double getDominantTautomerDistribution(int i)
    {
        return(tautomerization.getTauDistribution(i));
    }

    public void setMaximumTautomerizationPathLength(int limit)
    {
		tautomerization.setTautomerPathLengthCriteria(limit);
    }

}
