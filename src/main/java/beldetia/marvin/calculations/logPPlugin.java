/*
 * Wraps a logP calculator as a plugin, turning parameters, a molecule and a list of requested
 * types into results. setParameters fills the user type list and ion concentrations,
 * setInputMolecule hands the molecule to the calculator, and run computes only the values those
 * types need. run also derives the result type list, where a requested "logP" becomes a single
 * value or its separate parts. The getResult family then reads the cached doubles or per-atom
 * increments for each type. Every numeric field is reset to NaN at the start of each run, so
 * values from one molecule never carry over to the next.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.logP;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implementation of combined plugin interface (CalculatorPlugin) for logP calculation. 
 * Logp of different types can be calculated and eventually predicted logp increments on atoms can be shown.
 *
 * @see beldetia.calculations.logP
 */
public class logPPlugin extends CalculatorPlugin {

    private static final double DEF_ANION = 0.1;
    private static final double DEF_KATION = 0.1;
    /**
     * Allowed tokens for the "type" parameter, checked token by token in setUserTypes.
     */
    private static String[] TYPE_RANGE = {"logP","logPTrue","logPMicro","logPNonionic","logDpI","increments","inch"};
    /**
     * Result types derived by run from utypes; holds the default until the first run.
     */
    private Object[] types = { "logPTrue" }; // default types
    private Object[] utypes = { "logPTrue" }; // user types - default
    private logP logp = null;
    private boolean inch = false;
    private double logPMicro = Double.NaN;
    private double logPNonionic = Double.NaN;
    private double logDpI = Double.NaN;
    private double logPTrue = Double.NaN;
    private double logPSingle = Double.NaN;

    /** Creates a new instance of logPPlugin */
    public logPPlugin() {
        logp = new logP();
    }

    public boolean validate(String key) {
        // Accepts exactly two fixed key strings; any other key, including null, gives false.
        return "wwA7Vy15".equals(key) || "Tr68I9W3".equals(key);
    }

    public void setParameters(Properties parameters) throws PluginException {
        // anion, kation
        double anion = DEF_ANION;
        String scd = parameters.getProperty("anion");
        if (scd != null && scd.length() > 0) {
            // A non-numeric value throws NumberFormatException from Double.valueOf, not
            // PluginException.
            anion = Double.valueOf(scd).doubleValue();
        }
        double kation = DEF_KATION;
        String snc = parameters.getProperty("kation");
        if (snc != null && snc.length() > 0) {
            kation = Double.valueOf(snc).doubleValue();
        }
        // If setUserTypes throws here, the concentrations below are not pushed to the calculator
        // and it keeps its earlier values.
        setUserTypes( parameters.getProperty("type") );
        // Either parameter name turns on the hydrogen increments shown by getResultAsString.
        inch = "true".equalsIgnoreCase(parameters.getProperty("inch")) || "true".equalsIgnoreCase(parameters.getProperty("implh"));
        setDoublePrecision( parameters.getProperty("precision") );
        logp.setCloridIonConcentration(anion);
        logp.setNaKIonConcentration(kation);
    }
    /**
     * Sets the supposed Chloride ion concentration.
     *
     * @param c the new chloride ion concentration.
     */
    public void setCloridIonConcentration(double c) {
        logp.setCloridIonConcentration(c);
    }
    public void setNaKIonConcentration(double c) {
        logp.setNaKIonConcentration(c);
    }
    
    /**
     * A null string leaves the current user types unchanged, and an empty string gives a
     * zero-length list. Tokens are split on commas only, without trimming, so "logP, logPTrue"
     * passes " logPTrue" to checkType. utypes is replaced only after the whole loop ends, so if
     * checkType throws, the old list stays.
     */
    public void setUserTypes(String typesStr) throws PluginException {
        if (typesStr != null) {
            StringTokenizer tokens = new StringTokenizer(typesStr,",");
            Object[] ut = new Object[tokens.countTokens()];
            for (int i=0;tokens.hasMoreTokens();) {
                String type = tokens.nextToken();
                checkType(type, TYPE_RANGE);
                ut[i++] = type;
            }
            utypes = ut;
        }
    }
    
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if ( mol.isReaction() ) {
            throw new PluginException("Calculation is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }
    
    protected void setInputMolecule(Molecule m) throws PluginException {
        logp.setMolecule(m);
    }

    public boolean run() throws PluginException {
        checkLicense();
        logPMicro = Double.NaN;
        logPNonionic = Double.NaN;
        logDpI = Double.NaN;
        logPTrue = Double.NaN;
        logPSingle = Double.NaN;
        // Any type not matched below, such as "logPMicro", "increments" or "inch", falls to the
        // last branch and computes logPMicro.
        for (int i=0; i<utypes.length; i++) {
            String type = utypes[i].toString();
            if ( type.equalsIgnoreCase("logP")) {
                logPNonionic = logp.calclogPNeutral();
                logDpI = logp.calclogDpI();
                logPMicro = logp.calclogPMicro();
                // Collapses the three parts into one value when their formatted forms agree,
                // otherwise NaN.
                logPSingle = getSingleValue(logPMicro, logPNonionic, logDpI);
            } else if ( type.equalsIgnoreCase("logPNonionic")) {
                logPNonionic = logp.calclogPNeutral();
            } else if ( type.equalsIgnoreCase("logDpI")) {
                logDpI = logp.calclogDpI();
            } else if ( type.equalsIgnoreCase("logPTrue") ) {
                logPTrue = logp.calclogPTrue();
            } else {
                logPMicro = logp.calclogPMicro();
            }
        }

        Vector resv = new Vector();
        // A requested "logP" expands here. If the parts agree it stays "logP"; otherwise the parts
        // that are not NaN are listed. Example: micro 1.23, nonionic 1.23, dpI 0.50 gives no
        // single value, and micro is dropped because it formats the same as nonionic, leaving
        // logPNonionic, logDpI.
        for (int i=0; i<utypes.length; i++) {
            if (utypes[i].toString().equalsIgnoreCase("logP")) {
                if (!Double.isNaN(logPSingle)) {
                    resv.addElement("logP");
                } else {
                    if ( !Double.isNaN(logPMicro) && !format(logPMicro).equals(format(logPNonionic))) {
                        resv.addElement("logPMicro");
                    }
                    if (!Double.isNaN(logPNonionic)) {
                        resv.addElement("logPNonionic");
                    }
                    if (!Double.isNaN(logDpI)) {
                        resv.addElement("logDpI");
                    }
                }
            } else {
                resv.addElement(utypes[i]);
            }
        }

        types = new Object[resv.size()];
        for (int i=0; i<types.length; i++) {
            types[i] = resv.elementAt(i);
        }

        // False when the calculator flags a critical error; getErrorMessage then gives the reason.
        return !logp.getCriticalErrorFlag();
    }

    public String getErrorMessage() {
        if (logp.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        }
        return "";
    }

    /**
     * Joins each flagged warning with newlines, or returns null when none is set.
     */
    public String getRemark() {
        String ret = null;
        if (logp.getAromaticAzaError()) {
            ret = "Aromatic nitrogen is not specified correctly.";
        }
        if (logp.getTautomericError()) {
            if (ret == null) {
                ret = "Instable tautomeric form.";
            } else {
                ret += "\nInstable tautomeric form.";
            }
        }
        if (logp.getCovalentHydrationError()) {
            if (ret == null) {
                ret = "Covalent hydration occurred.";
            } else {
                ret += "\nCovalent hydration occurred.";
            }
        }
        return ret;
    }

    /**
     * Compares the values that are not NaN by their formatted strings, so values differing only
     * past the display precision count as equal. It returns the first present value, in the order
     * micro, nonionic, dpI, when all present values agree, or NaN when any differ. Example: micro
     * NaN, nonionic 2.10, dpI 2.10 gives 2.10. If all three are NaN, the NaN logDpI is returned.
     */
    private double getSingleValue(double logPMicro, double logPNonionic, double logDpI) {
        String a = Double.isNaN(logPMicro) ? null : format(logPMicro);
        String b = Double.isNaN(logPNonionic) ? null : format(logPNonionic);
        String c = Double.isNaN(logDpI) ? null : format(logDpI);
        if (a != null) {
            if (b != null) {
                if (c != null) {
                    return (a.equals(b) && a.equals(c)) ? logPMicro : Double.NaN;
                } else {
                    return (a.equals(b)) ? logPMicro : Double.NaN;
                }
            }
            if (c != null) {
                return a.equals(c) ? logPMicro : Double.NaN;
            }
            return logPMicro;
        }
        if (b != null) {
            if (c != null) {
                return b.equals(c) ? logPNonionic : Double.NaN;
            }
            return logPNonionic;
        }
        return logDpI;
    }

    public double getlogPMicro() {
        return logPMicro;
    }
    public double getlogPNonionic() {
        return logPNonionic;
    }
    public double getlogDpI() {
        return logDpI;
    }
    public double getlogPTrue() {
        return logPTrue;
    }
    public double getAtomlogPIncrement(int i) {
        // Maps the displayed atom index to the calculator's index; -1 means the atom has no
        // counterpart and the result is NaN.
        int idx = getAtomIndex(i);
        if (idx == -1) return Double.NaN;
        double[] ip = logp.getAtomlogPIncrement(idx);
        // Element 1 holds the atom's logP increment; getAtomlogPHIncrement reads element 2, the
        // hydrogen part.
        return ip[1];
    }

    public double getAtomlogPHIncrement(int i) {
        int idx = getAtomIndex(i);
        if (idx == -1) return Double.NaN;
        double[] ip = logp.getAtomlogPIncrement(idx);
        return ip[2];
    }

    /**
     * Returns the result types.
     * @return an array of <code>Object</code>s.
     * @see #getTypeString
     */
    public Object[] getResultTypes() {
        return types;
    }
    /**
     * Returns the user types.
     * @return an array of <code>Object</code>s.
     * @see #getTypeString
     */
    public Object[] getUserTypes() {
        return utypes;
    }

    /**
     * Returns a descriptive string of a calculation type. The strings does not
     * contain the parameters of the calculation.
     *
     * @return a descriptive string for the given calculation type.
     * @see #getResultTypes
     */
    public String getTypeString(Object type) {
        String stype = type.toString();
        if ( stype.equalsIgnoreCase("logPMicro") ) return "logP of ionic species";
        else if ( stype.equalsIgnoreCase("logPNonionic") ) return "logP of nonionic species";
        else if ( stype.equalsIgnoreCase("logDpI") ) return "logD at pI";
        else if ( stype.equalsIgnoreCase("logPTrue") ) return "logP";
        return stype;
    }

    /**
     * Types starting with "log" are whole-molecule values (2); "increments" and "inch" are
     * per-atom (1).
     */
    public int getResultDomain(Object type) {
        String t = type.toString();
        if ( t.toLowerCase().startsWith("log") ) {
            return 2; // single value
        } else {
            return 1; // atomic values
        }
    }

    /**
     * Returns the result count for a calculation type.
     *
     * @return the result count for the given calculation type,
     *      if type is logP, logPNonionic, logDpI, logPTrue or logPMicro,
     *      returns 1 else returns the total atom count of the molecule.
     * @see #getResultTypes
     */
    public int getResultCount(Object type) {
        if ( type.toString().toLowerCase().startsWith("log") ) {
            return 1;
        }
        return getAtomCount();
    }

    /**
     * Returns the result of a calculation type.
     *
     * @return the result for the given calculation type.
     * @see #getResultTypes
     */
    public Object getResult(Object type, int atomIndex) throws PluginException {

        String stype = type.toString();
        if (stype.equalsIgnoreCase("increments")) {
            return new Double(getAtomlogPIncrement(atomIndex));
        } else if (stype.equalsIgnoreCase("inch") || stype.equalsIgnoreCase("implh")) {
            return new Double(getAtomlogPHIncrement(atomIndex));
        } else if (stype.equalsIgnoreCase("logPNonionic")) {
            return new Double(logPNonionic);
        } else if (stype.equalsIgnoreCase("logDpI")) {
            return new Double(logDpI);
        } else if (stype.equalsIgnoreCase("logPTrue")) {
            return new Double(logPTrue);
        } else if (stype.equalsIgnoreCase("logP")) {
            return new Double(logPSingle);
        }
        // Any unmatched type, including "logPMicro", returns the micro value.
        return new Double(logPMicro);
    }

    /**
     * Returns the result of a calculation type in a formatted string.
     *
     * @param typeObj the calculation type.
     * @param atomIndex the atom index in case of a result domain atom. In other cases
     * the index is always 0.
     * @param result the result itself to be formatted; the method expects a <code>Double</code>
     * object.
     * @return the result in a format suitable for display.
     * @exception PluginException if any error occurred such as
     * <code>result</code> is not a double.
     * @see #getResultTypes
     * @see #getResult
     */
    public String getResultAsString(Object typeObj, int atomIndex, Object result)
        throws PluginException
    {
        String stype = typeObj.toString();

        // For increments the passed result is ignored and the array is read again, so the hydrogen
        // part can be appended. Example: increment 0.35 and hydrogen part 0.12 with inch on give
        // "0.35 (0.12)".
        if (stype.equalsIgnoreCase("increments")) {
            int idx = getAtomIndex(atomIndex);
            if (idx == -1) return "";
            double[] ip = logp.getAtomlogPIncrement(idx);
            if (!inch || ip[2] == 0 || Double.isNaN(ip[2])) {
                return format(ip[1]);
            }
            return format(ip[1]) + " (" + format(ip[2]) + ")";
        }

        if (!(result instanceof Double)) {
            throw new PluginException("Result is not a Double object: " + result);
        }
        double rval = ((Double) result).doubleValue();
        // Per-atom hydrogen columns stay blank for atoms with a zero or NaN correction.
        if ((rval == 0 || Double.isNaN(rval)) &&
                (stype.equalsIgnoreCase("inch") || stype.equalsIgnoreCase("implh"))) {
            return "";
        }
        return Double.isNaN(rval) ? "" : format(rval);

    }

    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();

        // Walks the derived result types, not the user types, so an expanded "logP" writes each
        // part as its own molecule property.
        for (int i=0; i<types.length; i++) {
            Object type = types[i];
            // Per-atom results go into atom extra labels; single values are stored as molecule
            // properties keyed by the type name.
            if (getResultDomain(type) == 1) {
                for (int j=mol.getAtomCount()-1; j>=0; j--) {
                    String extraLabel = getResultAsString(type,j,getResult(type,j));
                    mol.getAtom(j).setExtraLabel(extraLabel);
                }
            } else {
                Object res = getResult(type,0);
                mol.setProperty(type.toString(),getResultAsString(type,0,res));
            }
        }
        return mol;
    }

    public void standardize(Molecule m) {
        // Hydrogens are removed and ionic groups standardized first. Dearomatizing and then
        // aromatizing again makes the aromatic form independent of how the input drew it.
        dehydrogenize(m);
        standardizeIonicGroups(m);
        m.dearomatize();
        m.aromatize(1);
    }

}
