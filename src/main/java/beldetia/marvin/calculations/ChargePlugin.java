package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Charge calculations result provider.  This plugin provides calculated
 * charges for the atoms of the input molecule.
 *
 * <br>
 * calculated charge properties are double numeric values:
 * <ul>
 * <li> total: total calculated charge
 * <li> sigma: sigma charge
 * <li> pi: pi charge
 * <li> aromaticsystem: same as aromaticsystemtotal
 * <li> aromaticsystemtotal: sum of total charges of atoms in the same aromatic system
 * <li> aromaticsystemsigma: sum of sigma charges of atoms in the same aromatic system
 * <li> aromaticsystempi: sum of pi charges of atoms in the same aromatic system
 * <li> aromaticring: same as aromaticringtotal
 * <li> aromaticringtotal: sum of total charges of aromatic ring atoms
 * <li> aromaticringsigma: sum of sigma charges of aromatic ring atoms
 * <li> aromaticringpi: sum of pi charges of aromatic ring atoms
 * </ul>
 * <p>
 * The <tt>implh</tt> parameter will result in the following format of the
 * total and sigma charge strings:
 * <pre>TC (IHC)</pre>
 * where
 * <ul>
 * <li>TC is the calculated charge
 * <li>IHC is the resultant implicit H charge
 * </ul>
 */
public class ChargePlugin extends MajorMicrospeciesAccessorPlugin {
    /**
     * Values accepted in the "type" parameter; each token is passed to checkType with this list.
     */
    private static String[] TYPE_RANGE = new String[]{
        "total",
        "pi",
        "sigma",
        "aromaticsystem",
        "aromaticsystemtotal",
        "aromaticsystemsigma",
        "aromaticsystempi",
        "aromaticring",
        "aromaticringtotal",
        "aromaticringsigma",
        "aromaticringpi",
    };

    private Charge charge = null;
    /**
     * Used when no "type" parameter is given, so by default only total charge is reported.
     */
    private Object[] types = new Object[]{ "total" };
    private String[] result = null;

    private boolean implh = false;
    private boolean resonance = false;
    
    public ChargePlugin() {
        charge = new Charge();
    }
    
    public boolean validate(String licenseKey) {
        return "WQX78s1A".equals(licenseKey);
    }
    
    /**
     * "type" is a comma-separated list with whitespace stripped from each token, e.g. "total, pi"
     * gives {"total", "pi"}. When "type" is absent, the previous types are kept.
     */
    public void setParameters(Properties props) throws PluginException {
        super.setParameters(props);
        
        String p = props.getProperty("type");
        if (p != null) {
            StringTokenizer st = new StringTokenizer(p, ",");
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                String type = removeWhitespace(st.nextToken());
                checkType(type, TYPE_RANGE);
                types[i++] = type;
            }
        }

        // An absent value, or anything but "true" in any case, gives false, so each call resets
        // implh and resonance.
        implh = "true".equalsIgnoreCase(props.getProperty("implh")); 
        resonance = "true".equalsIgnoreCase(props.getProperty("resonance"));
        // Precision setting used later by format() in getResultAsString.
        setDoublePrecision(props.getProperty("precision"));
    }
    
    /**
     * Sets the same flag as the "resonance" parameter; a later setParameters call overwrites it.
     */
    public void setTakeResonantStructures(boolean b) {
        resonance = b;
    }


    protected void setInputMolecule(Molecule mol) throws PluginException {
        charge.setMolecule(mol);
    }
    
    /**
     * resonance chooses calcMajorResonanceCharge over calcCharges. Returns false when the critical
     * error flag is set, and getErrorMessage then explains it.
     */
    public boolean run() throws PluginException {
        checkLicense();
        if (resonance) {
            charge.calcMajorResonanceCharge();
        } else {
            charge.calcCharges();
        }
        return !charge.getCriticalErrorFlag();
    }
    
    public String getErrorMessage() {
        if (charge.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        }
        return "";
    }

    /**
     * If getAtomIndex gives -1, the result is NaN rather than an exception; the getters below
     * follow the same rule.
     */
    public double getTotalCharge(int i) {
        int ai = getAtomIndex(i);
        return ai == -1 ? Double.NaN : charge.getTotalCharge(ai);
    }

    public double getSigmaCharge(int i) {
        int ai = getAtomIndex(i);
        return ai == -1 ? Double.NaN : charge.getSigmaCharge(ai);
    }

    public double getPiCharge(int i) {
        int ai = getAtomIndex(i);
        return ai == -1 ? Double.NaN : charge.getPiCharge(ai);
    }
    
    public double getResultantImplicitHCharge(int i) {
        int ai = getAtomIndex(i);
        return ai == -1 ? Double.NaN : charge.getResultantImplicitHCharge(ai);
    }

    /**
     * chargeType 0 is total, matching getChargeType's coding.
     */
    public double getAromaticSystemCharge(int i) {
        return getAromaticSystemCharge(i, 0);
    }

    public double getAromaticSystemCharge(int i, int chargeType) {
        int ai = getAtomIndex(i);
        return ai == -1 ? Double.NaN :
            charge.getAromaticSystemCharge(ai, chargeType);
    }

    public double getAromaticRingCharge(int i) {
        return getAromaticRingCharge(i, 0);
    }

    public double getAromaticRingCharge(int i, int chargeType) {
        int ai = getAtomIndex(i);
        return ai == -1 ? Double.NaN :
            charge.getAromaticRingCharge(ai, chargeType);
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return 1;
    }
    
    /**
     * One result per atom.
     */
    public int getResultCount(Object type) {
        return getAtomCount();
    }

    /**
     * Matching ignores case; an unknown type is returned unchanged.
     */
    public String getTypeString(Object type) {
        String typeString = type.toString().toLowerCase();
        if (typeString.equals("total")) {
            return "Total charge";
        }
        if (typeString.equals("sigma")) {
            return "Sigma charge";
        }
        if (typeString.equals("pi")) {
            return "Pi charge";
        }
        if (typeString.equals("aromaticsystem")) {
            return "Aromatic system charge";
        }
        if (typeString.equals("aromaticsystemtotal")) {
            return "Aromatic system total charge";
        }
        if (typeString.equals("aromaticsystemsigma")) {
            return "Aromatic system sigma charge";
        }
        if (typeString.equals("aromaticsystempi")) {
            return "Aromatic system pi charge";
        }
        if (typeString.equals("aromaticring")) {
            return "Aromatic ring charge";
        }
        if (typeString.equals("aromaticringtotal")) {
            return "Aromatic ring total charge";
        }
        if (typeString.equals("aromaticringsigma")) {
            return "Aromatic ring sigma charge";
        }
        if (typeString.equals("aromaticringpi")) {
            return "Aromatic ring pi charge";
        }
        return type.toString();
    }
    
    /**
     * total, sigma and pi need an exact match, so names like "aromaticsystempi" fall through to
     * the substring tests. For example, "aromaticringsigma" gives getAromaticRingCharge(i, 1).
     */
    public Object getResult(Object type, int i) throws PluginException {
        String typeString = type.toString().toLowerCase();
        if (typeString.equals("total")) {
            return new Double(getTotalCharge(i));
        } 
        if (typeString.equals("sigma")) {
            return new Double(getSigmaCharge(i));
        }
        if (typeString.equals("pi")) {
            return new Double(getPiCharge(i));
        }
        if (typeString.indexOf("aromaticsystem") != -1) {
            return new Double(
                getAromaticSystemCharge(i, getChargeType(typeString))
            );
        }
        if (typeString.indexOf("aromaticring") != -1) {
            return new Double(
                getAromaticRingCharge(i, getChargeType(typeString))
            );
        }
        if (typeString.equals("implh")) {
            return new Double(getResultantImplicitHCharge(i));
        }
        
        throw new PluginException("Unknown type: " + type);
    }
    
    // 1: sigma, 2: pi, 0: total
    private static int getChargeType(String typeString) {
        // sigma is tested before pi; names with neither, e.g. "aromaticsystemtotal", give 0.
        if (typeString.indexOf("sigma") != -1) {
            return 1;
        } 
        if (typeString.indexOf("pi") != -1) {
            return 2;
        }
        return 0;
    }
    
    /**
     * NaN is shown as an empty string. With implh set, total and sigma results get the implicit H
     * charge appended as "TC (IHC)". A result that is not a Double throws.
     */
    public String getResultAsString(Object type, int i, Object result) 
        throws PluginException
    {
        if (result instanceof Double) {
            double resultValue = ((Double) result).doubleValue();
            String resultString = 
                Double.isNaN(resultValue) ? "" : format(resultValue);

            String typeString = type.toString().toLowerCase();

            // append implicit H charge only if requested and the
            // requested type is compatible
            if (implh &&
                    !typeString.equals("pi") &&
                    (typeString.indexOf("aromaticsystem") == -1) &&
                    (typeString.indexOf("aromaticring") == -1) &&
                    !typeString.equals("implh")
            ) {
                // With no atom at this index, the plain value is returned without the suffix.
                int ai = getAtomIndex(i);
                if (ai == -1) {
                    return resultString;
                }
                double ih = charge.getResultantImplicitHCharge(ai);
                String ihString = Double.isNaN(ih) ? "" : " (" + format(ih) + ")";
                return resultString + ihString;
            }
            return resultString;
        }
        throw new PluginException(
            "Result is not a Double object: " + result
        );
    }

    /**
     * Labels every atom of the display molecule with the string for the first requested type, from
     * the last atom down to the first.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule m = getDisplayMolecule();
        Object type = types[0];
        for (int i = m.getAtomCount() - 1; i >= 0; --i) {
            String label = getResultAsString(type, i, getResult(type, i));
            m.getAtom(i).setExtraLabel(label);
        }
        return m;
    }
}
