package beldetia.marvin.calculations;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Plugin for getting microspecies. The plugin calculates the microspecies,
 * their count and, if the pH is set, the major microspecies by the
 * <code>run()</code> method. If the microspecies distribution is requested
 * and the pH is set, sorted microspecies and sorted distribution values can
 * be returned by <code>getSortedMicrospecies(index)</code>
 * and <code>getSortedMsDistribution(index)</code> methods.
 */
public class MajorMicrospeciesPlugin extends MajorMicrospeciesAccessorPlugin {
    
    private static String ACCESS_ERROR_MSG = "Call run() before getting results.";
    private static String PHSET_ERROR_MSG = "Microspecies are calculated only if pH is not set.";
    private static String PHUNSET_ERROR_MSG = "Major microspecies are calculated only if pH is set.";
    private static String PHNOTSET_ERROR_MSG = "Microspecies distribution is calculated only if pH is set.";
    private static String NOMSDISTR_ERROR_MSG = "Microspecies distribution calculation is not " +
                                                "available in ";

    private static String[] TYPE_RANGE = {
        "major-ms",
        "ms",
        "ms-count",
        "ms-distr",
    };

    /**
     * Holds exactly one type; setParameters overwrites element 0 in place.
     */
    private Object[] types = { "major-ms" };

    private Molecule mol = null;
    /**
     * This class's own flag, separate from the base class's private one; run sets it, and every
     * result getter needs it.
     */
    private boolean valid = false;
    private boolean msdistr = false;
    private String format = "smiles";
    
    /**
     * Checks if the <code>key</code> is a valid license key.
     *
     * @param key      license key
     * @return true if the <code>key</code> is a valid license key.
     */
    public boolean validate(String key) {
        return "H3Xd8u1B".equals(key);
    }

    /**
     * Parses the Properties.
     *
     * Property names:
     * <ul>
     * <li>microspecies: "true"/"false"</li>
     * <li>msdistr: "true"/"false"</li>
     * <li>type: the requested result</li>
     * <li>format: the output format of molecule results</li>
     * </ul>
     *
     * @param prop the input Properties object
     * @exception PluginException
     */
    public void setParameters(Properties prop) throws PluginException {
        super.setParameters(prop);

        // The "ms" and "ms-distr" types below also switch msdistr on, whatever this property says.
        msdistr = "true".equalsIgnoreCase(prop.getProperty("msdistr"));
        String type = prop.getProperty("type");
        // A missing or unknown type leaves the previous type in place.
        if (("major-ms".equalsIgnoreCase(type)) ||
            ("ms-count".equalsIgnoreCase(type))) {
            types[0] = type.toLowerCase();
        } else if (("ms".equalsIgnoreCase(type)) ||
            ("ms-distr".equalsIgnoreCase(type))) {
            types[0] = type.toLowerCase();
            msdistr = true;
        }

        // A missing format falls back to SMILES.
        format = prop.getProperty("format");
		if (format == null) {
			format = "smiles";
		}
    }

    /**
     * {@inheritDoc}
     *
     * Stores the molecule and passes it to the ionizer.
     *
     * @param m the input molecule.
     */
    protected void setInputMolecule(Molecule m) throws PluginException {
        mol = m;
        ionizer.setMolecule(m);
    }

    /**
     * The main method for performing the calculation.
     *
     * @return true if the calculation was successful, false otherwise.
     * @exception PluginException
     *
     * @see getErrorMessage()
     */
    public boolean run() throws PluginException {

		checkLicense();
        
        valid = true;
        
        double i_ph = getpH();
        
        // All microspecies are listed when the distribution is requested or no pH is set; with
        // only a pH, nothing is computed here.
        if (this.msdistr || Double.isNaN(i_ph)) {
        	// Hydrogens are removed from the stored input, and the ionizer is given the changed
        	// molecule again.
        	dehydrogenize(mol);
            ionizer.setMolecule(mol);
            
            ionizer.calcMicroSpecies();
            
            // The distribution needs both msdistr and a pH.
            if (this.msdistr && !Double.isNaN(i_ph)) {
            	ionizer.calcMsDistribution(i_ph);
            }
        }
        
        return !ionizer.getCriticalErrorFlag();
    }
    
    public Molecule getMajorMicrospecies() throws PluginException {
        
        if (Double.isNaN(getpH())) {
            throw new PluginException(PHUNSET_ERROR_MSG);
        }
        
        if (valid) { 
            Molecule m = getMainMolecule(mol);
            // The output keeps the input's aromaticity: it is dearomatized when the input was not
            // aromatized.
            if (!isInputMoleculeAromatized()) {
            	m.dearomatize();
            }
            return m;
        }
        
        throw new PluginException(ACCESS_ERROR_MSG);
    }

    public int getMicrospeciesCount() throws PluginException {
        if (valid) {
            return ionizer.getMicroSpeciesCount();
        }
        throw new PluginException(ACCESS_ERROR_MSG);
    }

    public Molecule getMicrospecies(int index) throws PluginException {
        if (valid) {
            // Unsorted microspecies are available only without a pH; with a pH, use
            // getSortedMicrospecies.
            if (Double.isNaN(getpH())) {
                return ionizer.getMicroSpecies(index);
            }
            throw new PluginException(PHSET_ERROR_MSG);
        }
        throw new PluginException(ACCESS_ERROR_MSG);
    }

    public Molecule getSortedMicrospecies(int index) throws PluginException {
        if (valid) {
            if (!this.msdistr) {
                throw new PluginException(NOMSDISTR_ERROR_MSG + getClass().getName());
            }
            if (!Double.isNaN(getpH())) {
                return ionizer.getSortedMicroSpecies(index);
            }
            throw new PluginException(PHNOTSET_ERROR_MSG);
        }
        throw new PluginException(ACCESS_ERROR_MSG);
    }

    public double getSortedMsDistribution(int index) throws PluginException {
        if (valid) {
            if (!this.msdistr) {
                throw new PluginException(NOMSDISTR_ERROR_MSG + getClass().getName());
            }
            if (!Double.isNaN(getpH())) {
                return ionizer.getSortedMsDistribution(index);
            }
            throw new PluginException(PHNOTSET_ERROR_MSG);
        }
        throw new PluginException(ACCESS_ERROR_MSG);
    }

    /**
     * {@inheritDoc}
     */
	public Object[] getResultTypes() {
		return types;
	}

    /**
     * {@inheritDoc}
     */
    public int getResultDomain(Object type) {
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    public int getResultCount(Object type) {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
	public Object getResult(Object type, int index) throws PluginException {
        // Lowercased, so type names match in any case.
        String t = type.toString().toLowerCase();

        if (t.equals("major-ms")) {
            return getMajorMicrospecies();
        } else if (t.equals("ms")) {
            return getSortedMicrospecies(index);
        } else if (t.equals("ms-count")) {
            return new Integer(getMicrospeciesCount());
        } else if (t.equals("ms-distr")) {
            return new Double(getSortedMsDistribution(index));
        }

        throw new PluginException("Unknown type: " + type);
	}

    public String getResultAsString(Object type, int index, Object result)
            throws PluginException {
        if (result instanceof Molecule) {
            Molecule m = (Molecule)result;
		    // A molecule without coordinates is cleaned to 2D as a copy before output to a format
		    // that supports it, so the result object itself is not changed.
		    if (MFileFormatUtil.isOutputCleanable(format) && m.getDim() == 0) {
		    	m = m.cloneMoleculeWithDocument();
		    	m.clean(2, null);
		    }
			return m.toFormat(format);
        }
        if (result instanceof Integer) {
            return String.valueOf(
                    ((Integer)result).intValue());
        }
        if (result instanceof Double) {
            return format(
                    ((Double)result).doubleValue());
        }
        throw new PluginException("Cannot convert result to String: " +
	    result);
	}

    /**
     * Returns the major microspecies instead of the input molecule.
     */
    protected Molecule getDisplayMolecule() throws PluginException {
        // Throws if no pH is set or run has not been called.
        return getMajorMicrospecies();
    }

	/**
     * {@inheritDoc}
	 */
	public Molecule getResultMolecule() throws PluginException {
		if (valid) {
			Molecule m = getDisplayMolecule();
			// Sgroups are ungrouped on the molecule returned by getDisplayMolecule before it is
			// handed out.
			m.ungroupSgroups();
			return m;
		} else {
			throw new PluginException(ACCESS_ERROR_MSG);
		}
	}
}
