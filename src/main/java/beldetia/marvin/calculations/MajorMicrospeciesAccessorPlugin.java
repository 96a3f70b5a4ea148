package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Base class for plugins that can work on the major microspecies at a given
 * pH. Its <code>validate(..)</code> method accepts a fixed set of license
 * keys.
 */
public abstract class MajorMicrospeciesAccessorPlugin extends CalculatorPlugin {

    /**
     * validate accepts any key in this list, compared exactly and case-sensitively.
     */
    private static final String[] LICENSE_KEYS = {
        "H3Xd8u1B",
        "WQX78s1A",
        "Am67I5we",
        "a1R28g56",
        "U9t6s44o",
        "i9R4dslX",
    };

    /**
     * NaN means no pH is set; every pH check below tests isNaN.
     */
    private double pH = Double.NaN;

    protected Ionizer ionizer = null;
    private ProteinIonization proteinIonization = null;

    /**
     * Lets getMainMolecule convert only while createStandardizedMolecule is running.
     */
    private boolean valid = false;

    /**
     * Creates a new instance of MajorMicrospeciesAccessorPlugin defining
     * the basic structure.
     */
    public MajorMicrospeciesAccessorPlugin() {
        ionizer = new Ionizer();
    }

    /**
     * Checks if the <code>key</code> is a valid license key.
     *
     * @param key      license key.
     * @return true if the <code>key</code> is one of the accepted license keys.
     */
    public boolean validate(String key) {
        for (int i = 0; i < LICENSE_KEYS.length; i++) {
            if (LICENSE_KEYS[i].equals(key))
                return true;
        }
        return false;
    }

    /**
     * Parses the Properties.
     * @param prop the input Properties object
     * @exception PluginException
     */
    public void setParameters(Properties prop) throws PluginException {
        // Reset first, so a pH set in an earlier call does not survive a call that has none.
        pH = Double.NaN;
        // "microspecies=false" leaves pH as NaN even when a pH is given; a non-numeric pH throws
        // NumberFormatException.
        if (!("false".equalsIgnoreCase(prop.getProperty("microspecies")))) {
            String s = prop.getProperty("pH");
            if (s != null && s.length() > 0) {
                pH = Double.valueOf(s).doubleValue();
            }
        }
    }

    /**
     * Sets the pH.
     */
    public void setpH(double pH) {
        this.pH = pH;
    }

    /**
     * Returns the pH.
     */
    public double getpH() {
        return pH;
    }

	/**
     * {@inheritDoc}
     */
	protected Molecule createStandardizedMolecule(Molecule m, boolean clean2d)
                                                      throws PluginException {
        // valid is raised only for the parent's standardization and then set back to its previous
        // value.
        boolean b = valid;
        valid = true;
        Molecule m2 = super.createStandardizedMolecule(m, clean2d);
        valid = b;
        return m2;
    }

    /**
     * Returns the major microspecies of <code>m</code> on the set pH.
     * If the pH was not set, the method returns <code>m</code>.
     */
	protected final Molecule getMainMolecule(Molecule m) {
        if (valid && !Double.isNaN(pH)) {
            m = ionizer.getMajorMicroSpecies(pH, m);
            // When the ionizer reaches its ion limit, its result is passed to ProteinIonization,
            // which is created on the first overflow and reused after that.
            if (ionizer.getIonOverflowStatus()) {
                if (proteinIonization == null) {
                    proteinIonization = new ProteinIonization();
                }
                m = proteinIonization.getMajorMicroSpecies(pH, m);
            }
        }
        return m;
    }

    public String getErrorMessage() {
        return ionizer.getCriticalErrorFlag() ?
            "Inconsistent molecular structure." : "";
    }

    public String getIonizerErrorMessage() {
        String s = "";
        if(ionizer.getIonOverflowStatus()) {
            s += "The number of ionizable atoms (" + 
                ionizer.getMaxIonsCounter() + ") exceeds the specified limit (" + 
                ionizer.getMaxIons() + ").";
        }
            
        if(ionizer.getCriticalErrorFlag()) {
            // The two messages are joined by a newline only when both apply.
            if(s.length() > 0)
    			s += "\n";
            s += "Inconsistent molecular structure.";
        }
        
		return s;
	}

    /**
     * {@inheritDoc}
     *
     * The input molecule
     * <ul>
     * <li>must not contain R-groups</li>
     * </ul>
     *
     * @param m the molecule to be checked
     */
    public void checkMolecule(Molecule m) throws PluginException {
        super.checkMolecule(m);
        if (isRgrouped(m)) {
            throw new PluginException("Calculation result" +
                    " is not defined for molecules with R-groups.");
        }
    }

    /**
     * <p>The implementation standardizes the ionic groups, dearomatizes the
     * molecule then aromatizes it.</p>
     * If the pH was set, the molecule is dehydrogenized first.
     *
     * @param m any structure
     */
    public void standardize(Molecule m) {
        // Explicit hydrogens are removed only when a pH is set.
        if (!Double.isNaN(pH)) {
            dehydrogenize(m);
        }
        standardizeIonicGroups(m);
        m.dearomatize();
        m.aromatize(1);
    }

}
