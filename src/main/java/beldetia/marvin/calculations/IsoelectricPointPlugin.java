package beldetia.marvin.calculations;

import beldetia.calculations.ProteinIonization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Plugin that hands the isoelectric point and the charge-versus-pH calculation to one
 * ProteinIonization instance, created once per plugin.
 */
public class IsoelectricPointPlugin extends CalculatorPlugin {
	private static final String WARNING = "No isoelectric point.";
	private static String[] TYPE_RANGE = {"pI", "chargedistr"};
	private static final double DEF_STEP = 0.5;
    public static final String TYPE_DISTR = "chargedistr";
	
	private boolean chargeCalc = true;

	private ProteinIonization proteinIonization = null;

	/**
	 * Result types used until setParameters replaces them; results are reported in this order.
	 */
	private Object[] types = {"pI", "chargedistr"};

    /**
     * Creates a new instance of IsoelectricPointPlugin.
     */
    public IsoelectricPointPlugin() {
    	proteinIonization = new ProteinIonization();
    }		
	
    /**
     * Checks if the <code>key</code> is a valid license key.
     *
     * @param key      license key
     * @return true if the <code>key</code> is a valid license key.
     */
    public boolean validate(String key) {
        // equals is called on the literal, so a null key returns false instead of throwing.
        return "H3Xd8u1B".equals(key);
    }

	/**
	 * Sets the MProgressMonitor for this plugin.
	 *
	 * @param progressMonitor  a progress monitor or progress monitor wrapper
	 * @see beldetia.marvin.util.MProgressMonitor
	 */
	public void setProgressMonitor(MProgressMonitor progressMonitor) {
		proteinIonization.setProgressMonitor(progressMonitor);
	}

	/**
	 * Parses the Properties.
	 *
	 * Property names:
	 * <ul>
	 * <li>step: pH step for calculating the charge distibution</li>
	 * <li>chargedistr: "true"/"false" - charge is calculated (default=true)</li> 
	 * <li>type: comma separated list of requested results</li>
	 * <li>precision: the number of digits displayed in the result string</li>
	 * </ul>
	 *
	 * An unrecognized type will cause an Exception.
	 *
	 * @param prop the input Properties object
	 * @exception PluginException
	 */
	public void setParameters(Properties prop) throws PluginException {
		setDoublePrecision(prop.getProperty("precision"));
		double step = DEF_STEP;
		String tmp = prop.getProperty("step");
		if ((tmp != null) && (tmp.length() > 0)) {
			// A non-numeric step makes Double.valueOf throw NumberFormatException.
			step = Double.valueOf(tmp).doubleValue();
			// Only the size of the step counts, so -0.25 becomes 0.25; only zero is rejected.
			if (step < 0) {
				step = -step;
			} else if (step == 0) {
				throw new PluginException("Step size is zero.");				
			}
		}
		setpHStep(step);
		
		// Anything but "false" (any case) keeps the charge distribution on, including a missing
		// property.
		chargeCalc = !"false".equalsIgnoreCase(prop.getProperty(TYPE_DISTR));

		String type = prop.getProperty("type");
		if (type == null) {
			// Without an explicit type list, the requested results follow the chargedistr flag.
			type = chargeCalc ? "pI,chargedistr" : "pI"; 
		}
		StringTokenizer st = new StringTokenizer(type, ",");
		// An empty type string gives zero tokens and so an empty result type array.
		types = new Object[st.countTokens()];
		int index = 0;
		while(st.hasMoreTokens()) {
			type = st.nextToken();
			checkType(type, TYPE_RANGE);
			types[index++] = type;
		}
	}

	/**
     * Returns chargeCalc.
	 */
    protected boolean isChargeCalc() {
		return chargeCalc;
	}

	/**
	 * Sets the step size for pH.
	 */
	public void setpHStep(double step) {
		proteinIonization.setpHS(step);
	}
	
	/**
     * {@inheritDoc}
     *
     * The molecule must not contain R-groups.
	 *
	 * @param m the molecule to be checked
     */
	public void checkMolecule(Molecule m) throws PluginException {
		super.checkMolecule(m);
		if (isRgrouped(m)) {
			throw new PluginException(
				"Calculation is not defined for molecules with R-groups.");
		}
	}

	/**
     * {@inheritDoc}
	 */
	protected void setInputMolecule(Molecule m) throws PluginException {
		proteinIonization.setMolecule(m);
	}

	/**
	 * The main method for performing the calculation
	 *
	 * @return true if the calculation was successful, false otherwise.
	 * @exception PluginException
	 *
	 * @see getErrorMessage()
	 */
	public boolean run() throws PluginException {
		checkLicense();
		
		proteinIonization.calcIsoelectricPoint();

		// Success means ProteinIonization raised no critical error; getErrorMessage reads the same
		// flag.
		return !proteinIonization.getCriticalErrorFlag();
	}

	/**
     * {@inheritDoc}
	 */
	public String getErrorMessage() {
		if(proteinIonization.getCriticalErrorFlag()) 
        	return "Inconsistent molecular structure.";
		else
			return "";
	}

	/**
	 * Returns the isoelectric point.
	 */
	public double getpI() {
		return proteinIonization.getpI();
	}
	
	/**
	 * Returns the set of pH values on which the charge is calculated.
	 */
	public double[] getpHs() {
		return proteinIonization.getpHPoints();
	}
	
	/**
	 * Returns the charge in every pH point.
	 */
	public double[] getChargeDistribution() {
		return proteinIonization.getChargepHDistribution();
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
	public Object getResult(Object type, int idx) throws PluginException {
		if (type.toString().equalsIgnoreCase(TYPE_DISTR)) {
			// Two rows that share one index: row 0 holds the pH points, row 1 the charge at each
			// of them.
			double[][] distr = {getpHs(), getChargeDistribution()};
			return distr;
		} else {
			Double d = new Double(getpI());
			return d;
		}
	}
	
	/**
     * {@inheritDoc}
	 */
	public String getResultAsString(Object type, int idx, Object result) throws PluginException {
		if (type.toString().equalsIgnoreCase(TYPE_DISTR)) {
			if (!(result instanceof double[][])) {
				throw new PluginException(
					"Result is not a double[][] object: " + result);
			}

			// The distribution is always formatted with 3 digits, whatever the precision property
			// says.
			final int prec = 3;
			return format((double[][]) result, prec);
		} else {
			if (!(result instanceof Double)) {
				throw new PluginException(
					"Result is not a Double object: " + result);
			}
	
			final double pi = ((Double) result).doubleValue();
			// A NaN pI, meaning none was found, is shown as an empty string rather than "NaN".
			if (Double.isNaN(pi)) return "";
			else return format(pi);
    	}
	}

	/**
     * {@inheritDoc}
	 */
	public String getTypeString(Object type) {
		String s = type.toString();
		if (s.equalsIgnoreCase(TYPE_DISTR)) {
			return "Charge";
		} else {
			return s;
		}
	}

    public String getWarningMessage() {
        // The warning appears only when the charge distribution is off; with it on, a missing pI
        // gives no warning.
        if(!isChargeCalc() && Double.isNaN(getpI())) {
            return WARNING;
        }
        return "";
    }

	/**
     * {@inheritDoc}
	 */
	public Molecule getResultMolecule() throws PluginException {
		Molecule result = getDisplayMolecule();
    		final double p_i = getpI();
    		if (!Double.isNaN(p_i)) {
   				final String s = format(p_i);
   				result.setProperty("pI", s);
   			} else {
   				// With no pI, the warning text itself is used as the property name, with an empty
   				// value.
   				result.setProperty(WARNING, "");
   			}
    		
    	return result;
	}
	
	/**
	 * Dehydrogenizes the molecule, standardizes its ionic groups and
	 * rearomatizes it.
	 */
	public void standardize(Molecule m) {
		dehydrogenize(m);
		standardizeIonicGroups(m);
		// The molecule is dearomatized before aromatize(1), so aromaticity is worked out again
		// from one starting form.
		m.dearomatize();
		m.aromatize(1);
	}
}
