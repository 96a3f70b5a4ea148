package beldetia.marvin.calculations;

import beldetia.calculations.Refractivity;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class RefractivityPlugin extends CalculatorPlugin {

	private static String[] TYPE_RANGE = { "refractivity", "increments", "inch" };

    private Object[] types = { "refractivity" };
    private Refractivity refractivity = null;
    private boolean inch = false;

    /**
     * Creates new RefractivityPlugin instance.
     * Object of beldetia.calculations.Refractivity class is initialized.
     */
    public RefractivityPlugin() {
        super();
        refractivity = new Refractivity();
    }

    /**
     * Implements beldetia.marvin.plugin.Plugin#validate method.
     */
    public boolean validate(String license) {
        return "u78oo2Bc".equals(license);
    }

    /**
     * Implements beldetia.marvin.plugin.CalculatorPlugin#setParameters method.
     *
     * @param prop Properties object. Valid properties are "type", "precision"
     * and "inch" ("true","false"). "implh" is considered as a valid alias to "inch".
     * @throws PluginException if a type is not a valid one
     */
    public void setParameters(Properties prop) throws PluginException {
    	String value = prop.getProperty("type");
        if (value == null) {
            value = "refractivity"; // "refractivity" is the default type
        }
        // The value is lowercased once, so checkType and every later comparison see lowercase type
        // names.
        value = value.toLowerCase();
        StringTokenizer tokens = new StringTokenizer(value, ",");
        // StringTokenizer skips empty segments, so "a,,b" gives two entries and the array length
        // matches. An empty type string gives an empty types array.
        types = new String[tokens.countTokens()];
        int i = 0;
        while (tokens.hasMoreTokens()) {
            String type = tokens.nextToken().toLowerCase();
            checkType(type, TYPE_RANGE);
            types[i++] = type;
        }
        // "implh" is accepted as an alias for the inch flag. Only the exact word "true" in either
        // property, in any case, enables it.
        inch = "true".equalsIgnoreCase(prop.getProperty("inch")) || "true".equalsIgnoreCase(prop.getProperty("implh"));
        setDoublePrecision(prop.getProperty("precision"));
    }

    /**
     * Implements {@link beldetia.marvin.plugin.CalculatorPlugin#checkMolecule}
     * method. Overrides {@link beldetia.marvin.plugin.CalculatorPlugin#checkMolecule} method.
     *
     * @param molecule inputMolecule after accessor preprocessor has been completed successfully
     * @throws PluginException if inputMolecule represents a reaction instance or contains R-groups
     */
    public void checkMolecule(Molecule molecule) throws PluginException {
        super.checkMolecule(molecule);
        if (molecule.isReaction()) {
            throw new PluginException("Calculation is not defined for reactions.");
        }
        if (isRgrouped(molecule)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        refractivity.setMolecule(mol);
    }

    /**
     * Implements abstract method defined in {@link beldetia.marvin.plugin.CalculatorPlugin} class.
     *
     * @return true if the calculations have finished normally, otherwise false
     */
    public boolean run() throws PluginException {
        checkLicense();
        // This is the only calculation step. The molar value and the increments are read from the
        // engine afterwards.
        refractivity.calcAtomicRefrac();
        return !refractivity.getCriticalErrorFlag();
    }

    /**
     * Implements beldetia.marvin.plugin.Plugin#getErrorMessage() method.
     *
     * @return an error message.
     */
    public String getErrorMessage() {
        if (refractivity.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        }
        return "";
    }

    /**
     * @return molar refractivity
     */
    public double getRefractivity() {
        return refractivity.getRefractivity();
    }

    /**
     * Provide the refractivity increment value of
     * the atom at position <code>position</code>.
     * @param position atom position (0 to getAtomCount()-1)
     * @return The refractivity increment value of the atom at {@param position}.
     */
    public double getRefractivityIncrement(int position) {
        int cxindex = getAtomIndex(position);
        if (cxindex == -1) {
            return Double.NaN;
        }
        // Index 1 of the increment array is the atom's own contribution, and index 2 that of its
        // attached hydrogens.
        return refractivity.getAtomRefracIncrement(cxindex)[1];
    }

    /**
     * Provide the added refractivity increment of hydrogens
     * attached to the atom at position <code>position</code>.
     * @param position atom position (0 to getAtomCount()-1)
     * @return The added refractivity increment of hydrogens
     * 		   attached to the atom at {@param position}.
     */
    public double getRefractivityHIncrement(int position) {
        int cxindex = getAtomIndex(position);
        if (cxindex == -1) {
            return Double.NaN;
        }
        return refractivity.getAtomRefracIncrement(cxindex)[2];
    }

    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Overrides {@link beldetia.marvin.plugin.CalculatorPlugin#getTypeString} method.
     */
    public String getTypeString(Object type) {
        String stype = type.toString();
        if (stype.equalsIgnoreCase("refractivity")) {
            return "Refractivity";
        }
        return stype;
    }

    // 2: molecule domain, 1: atom domain
    public int getResultDomain(Object type) {
        // Every type other than "refractivity" is reported per atom.
        return type.toString().toLowerCase().equals("refractivity") ?
                2 : 1;
    }

    public int getResultCount(Object type) {
        return type.toString().toLowerCase().equals("refractivity") ?
                1 : getAtomCount();
    }

    public Object getResult(Object type, int position) throws PluginException {
        String stype = type.toString().toLowerCase();
        if (stype.equals("refractivity")) {
            return new Double(getRefractivity());
        } else if (stype.equals("increments")) {
            return new Double(getRefractivityIncrement(position));
        } else if (stype.equals("inch") || stype.equals("implh")) {
            return new Double(getRefractivityHIncrement(position));
        } else {
            throw new PluginException("Unknown type: " + stype);
        }
    }

    public String getResultAsString(Object type, int position, Object result)
            throws PluginException {
        String stype = type.toString().toLowerCase();
        // For increments the passed result is ignored and the increments are reread. With inch set
        // and a non-zero, non-NaN hydrogen part, the label reads like "1.23 (0.45)": the atom's
        // own increment, then its hydrogens' increment.
        if (stype.equalsIgnoreCase("increments")) {
            String res = "";
            int cxindex = getAtomIndex(position);
            if (cxindex == -1) {
                return res;
            }
            double[] incr = refractivity.getAtomRefracIncrement(cxindex);
            if (inch && incr[2] != 0 && !Double.isNaN(incr[2])) {
                res = format(incr[1]) + " (" + format(incr[2]) + ")";
            } else {
                res = format(incr[1]);
            }
            return res;
        }
        if (result instanceof Double) {
            double d = ((Double) result).doubleValue();
            // && binds tighter than ||. A value is formatted unless the type is a hydrogen
            // increment ("inch" or "implh") that is zero or NaN, so atoms without implicit
            // hydrogens get an empty label.
            if (d != 0 && !Double.isNaN(d) || !stype.equalsIgnoreCase("inch") && !stype.equals("implh")) {
                return format(d);
            }
            return "";
        }
        throw new PluginException("Result is not a Double object: " + result);
    }

    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        for (int t = 0; t < types.length; ++t) {
            Object type = types[t];
            int domain = getResultDomain(type);
            if (domain == 1) {
                for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
                    String result = getResultAsString(type, i, getResult(type, i));
                    mol.getAtom(i).setExtraLabel(result);
                }
            } else {
                Object result = getResult(type, 0);
                mol.setProperty(type.toString(), getResultAsString(type, 0, result));
            }
        }
        return mol;
    }

    public void standardize(Molecule mol) {
        // Hydrogens are removed before the base standardization runs, so per-atom results cover
        // only the remaining atoms.
        dehydrogenize(mol);
        super.standardize(mol);
    }
}
