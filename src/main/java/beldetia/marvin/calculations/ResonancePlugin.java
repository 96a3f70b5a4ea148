/*
 * Turns the inherited tautomerization into a resonance calculation when constructed, and reads two
 * more settings on top of the parent's parameters.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

public class ResonancePlugin extends MultiformPlugin {

    public ResonancePlugin() {
        super();
        tautomerization.setResonantCalc(true);
    }

    public void setParameters(Properties prop) throws PluginException {
        super.setParameters(prop);
        setTakeCanonicalForm("true".equalsIgnoreCase(prop.getProperty("canonical")));
        // Major contributors are on unless "mcontrib" is "false"; the canonical form is off unless
        // "canonical" is "true".
        setTakeMajorContributors(!"false".equalsIgnoreCase(prop.getProperty("mcontrib")));
    }

    public void setTakeCanonicalForm(boolean take) {
        canonicResonantCalculation = take;
    }

    public void setTakeMajorContributors(boolean take) {
        tautomerization.setMajorResonantCalc(take);
    }
}
