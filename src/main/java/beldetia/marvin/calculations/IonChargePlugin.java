package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.calculations.Ionizer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Molecule Calculators Plugin Classes
 *
 * <p>Calculates the atomic charges of the major microspecies or of the
 * microspecies above a given distribution.</p>
 */
public class IonChargePlugin extends CalculatorPlugin {
    // charge types
    private static final int ACCUMULATED = 0;
    private static final int SINGLE = 1;
    
    // defaults
    private static final int DEF_MAXIONS = 8;
    private static final double DEF_PH = 7.;

    private double pH = DEF_PH;
    /**
     * A negative value means only the major microspecies is used. A non-negative value is the
     * minimum percentage a microspecies needs to be included.
     */
    private double distribution = -1;
    private Ionizer ionizer = null;
    private Charge charge = null;
    private int chgtype = SINGLE;
    /**
     * The single element switches between "charge" (Double results) and "charges" (double[]
     * results) depending on min-percent.
     */
    private Object[] types = {"charge"};
    private double[][] ioncharges = null;

    public IonChargePlugin() {
        ionizer = new Ionizer();
        charge = new Charge();
    }

    public boolean validate(String key) {
        return "WQX78s1A".equals(key) || "8UaWG5h8".equals(key);
    }

    /**
     * Sets the calculation parameters.
     * The following parameter keys are used:
     * <ul>
     * <li><code>pH</code>: determines the appropriate major microspecies. Optional, 
     *  <code>7.0</code> by default.</li>
     * <li><code>max-ions</code>: determines the 
     * maximum number of ionizable atoms in the molecule. Optional, <code>8</code> by
     *  default.</li>
     * <li><code>min-percent</code>: minimum probability (in percentage) of 
     * microspecies which charge is calculated. If not specified, only the major
     *  microspecies is calculated.</li> 
     * <li><code>charge-type</code>: type of charge of one atom. Can be 
     * <em>Accumulated</em> or <em>Single</em>. <code>Single</code> is
     * the default.</li>
     * <li><code>precision</code>: result precision.</li>
     * </ul>
     */
    public void setParameters(Properties props) throws PluginException {
        String str = props.getProperty("pH");
        if (str != null && str.length() > 0) {
            pH = Double.valueOf(str).doubleValue();
        } else {
            pH = DEF_PH;
        }

        int param_maxions = DEF_MAXIONS;
        str = props.getProperty("max-ions");
        if (str != null && str.length() > 0) {
            param_maxions = Integer.valueOf(str).intValue();

            // A negative max-ions value is clamped to 0.
            if (param_maxions < 0)
                param_maxions = 0;
        }
        ionizer.setMaxIons(param_maxions);

        str = props.getProperty("min-percent");
        if (str != null && str.length() > 0) {
            distribution = Double.valueOf(str).doubleValue();
            types[0] = "charges";
        } else {
            distribution = -1;
            types[0] = "charge";
        }

        str = props.getProperty("charge-type");
        // Any value starting with "ACC", case-insensitive, selects accumulated charges. Every
        // other value, including misspellings, gives SINGLE.
        if (str != null &&  str.toUpperCase().startsWith("ACC")) {
            chgtype = ACCUMULATED;
        } else {
            chgtype = SINGLE;
        }

        setDoublePrecision(props.getProperty("precision"));
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        ionizer.setMolecule(mol);
    }

    /**
     * Calculates the microspecies and the charges on each atom.
     */
    public boolean run() throws PluginException {
        checkLicense();
        ionizer.calcMicroSpecies();
        ionizer.calcMsDistribution(pH);

        if (distribution >= 0) {
            int spcount = ionizer.getMicroSpeciesCount();
            int i;
            // Stops at the first species below the threshold. spcount becomes the length of the
            // leading run of the sorted order that meets it. With threshold 10 and values 60, 30,
            // 8, 2, it is 2.
            for (i = 0; i < spcount; ++i) {
                if (ionizer.getSortedMsDistribution(i) < distribution)
                    break;
            }
            spcount = i;
            int atCount = ionizer.getMolecule().getAtomCount();
            // One row per atom and one column per selected species. If no species qualifies, every
            // row is empty and prints as an empty string.
            ioncharges = new double[atCount][spcount];
            for (int j = 0; j < spcount; ++j) {
                charge.setMolecule(ionizer.getSortedMicroSpecies(j));
                charge.calcCharges();
                for (int k = 0; k < atCount; ++k) {
                    if (chgtype == ACCUMULATED) {
                        ioncharges[k][j] = charge.getAccumulatedCharge(k);
                    } else {
                        ioncharges[k][j] = charge.getTotalCharge(k);
                    }
                }
            }
        } else {
            // Without min-percent, charges are computed for the major microspecies only.
            charge.setMolecule(ionizer.getMainMicroSpecies());
            charge.calcCharges();
        }
        // Fails on too many ionizable atoms or on a critical error; getErrorMessage explains
        // which.
        return !ionizer.getIonOverflowStatus() && !ionizer.getCriticalErrorFlag();
    }

    /**
     * Returns the error message.
     */
    public String getErrorMessage() {
        String ret = "";
        if (ionizer.getIonOverflowStatus()){
            ret += "The number of ionizable atoms (" +
                    ionizer.getMaxIonsCounter() + ") exceeds the specified " + 
                    "limit (" + ionizer.getMaxIons() + ").";
        }
        if (ionizer.getCriticalErrorFlag()){
            // Both conditions can hold together; their messages are joined by a newline.
            ret += (ret.length() > 0 ? "\n" : "") + 
                    "Inconsistent molecular structure.";
        }
        return ret;
    }

    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Returns 1 (atom domain).
     */
    public int getResultDomain(Object resultType) {
        return 1;
    }

    /**
     * Returns the number of atoms.
     */
    public int getResultCount(Object resultType) {
        return getAtomCount();
    }

    /**
     * Returns a <code>Double</code> object for one major microspecies
     * or a <code>double[]</code> if the <em>min-percent</em> parameter is
     * used.
     */
    public Object getResult(Object resultType, int index) throws PluginException {
        int idx = getAtomIndex(index);
        if (distribution >= 0){
            if (idx != -1) {
                return ioncharges[idx];
            }
            // An empty array marks an atom the index does not map to, and it formats as an empty
            // string.
            return new double[0];
        } 
        if (idx != -1) {
            if (chgtype == ACCUMULATED) {
                return new Double(charge.getAccumulatedCharge(idx));
            } 
            return new Double(charge.getTotalCharge(idx));
        }
        return NAN;
    }

    /**
     * Returns the object returned by <code>getResult</code> as a String,
     * formatted with the current precision; NaN values are left empty.
     */ 
    public String getResultAsString(Object resultType, int index, Object result) throws PluginException {
        if (result instanceof Double){
            double res = ((Double)result).doubleValue();
            return Double.isNaN(res) ? "" : format(res);
        } else if (result instanceof double[]) {
            String str = "";
            double[] ress = (double[])result;
            // Values are joined by commas. NaN entries stay blank but keep their position, e.g.
            // "0.1,,0.3".
            for (int i = 0; i < ress.length; ++i) {
                if (i > 0) {
                    str += ",";
                }
                str += Double.isNaN(ress[i]) ? "" : format(ress[i]);
            }
            return str;
        }
        throw new PluginException("Result is not a Double object or double " + 
                "array: " + result);
    }

    /**
     * Removes the explicit hydrogen atoms and then calls 
     * <code>CalculatorPlugin.standardize</code>.
     * @param mol The molecule to standardize.
     */
    public void standardize(Molecule mol){
        // Explicit hydrogens are removed before the base standardization runs.
        dehydrogenize(mol);

        super.standardize(mol);
    }
}
