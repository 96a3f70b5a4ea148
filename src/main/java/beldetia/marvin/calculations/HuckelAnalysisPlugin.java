/*
 * Runs a Huckel analysis on a molecule and exposes per-atom results: electrophilic and
 * nucleophilic order and localization energy, and pi and total charge density, plus the molecule's
 * total pi energy. setParameters turns the type and subtype properties into the canonical keys
 * held in types. run then triggers only the calculations those keys need on the shared
 * HuckelAnalysis, which setInputMolecule must have loaded first. The getters map a display atom
 * index through getAtomIndex and return -1 or NaN when it has no match; the string, label and
 * colour methods turn those sentinels into empty text. getResultMolecule ties this together by
 * writing each type as atom labels or as a molecule property.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.HuckelAnalysis;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Molecule Calculators Plugin Classes
 *
 * <p>Huckel analysis.</p>
 */
public class HuckelAnalysisPlugin extends MajorMicrospeciesAccessorPlugin {
    /**
     * Returned by getWarningMessage when no result is available and the first requested type is an
     * order or localization type; WARNING2 covers every other type.
     */
    private static final String WARNING1 = "No aromatic bonds found.";
    private static final String WARNING2 = "No delocalizable bonds found.";

    /**
     * Canonical type keys accepted by setParameters; each key here also has a branch in run,
     * getTypeString and getResult.
     */
    private static String[] TYPE_RANGE = {
        "order",
        "order:e",
        "order:n",
        "localizationenergy",
        "localizationenergy:e",
        "localizationenergy:n",
        "pienergy",
        "pichargedensity",
        "totalchargedensity",
    };
    /**
     * Shared by every method: setInputMolecule loads it, run fills its results and the getters
     * read them back, so the getters are meaningful only after run.
     */
    private HuckelAnalysis huckelAnalysis = null;
    /**
     * Requested result types in the order they were listed; starts as order and is replaced by a
     * String array on each setParameters call.
     */
    private Object[] types = {"order"};

    public HuckelAnalysisPlugin() {
        huckelAnalysis = new HuckelAnalysis();
    }

    public boolean validate(String key) {
        return "a1R28g56".equals(key);
    }

    /**
     * Sets the calculation parameters.
     * The following parameter keys are used:
     * <ul>
     * <li> <code>type</code>: must be one or more of the following: <code>order, 
     * order:e, order:n, localizationenergy, localizationenergy:e, 
     * localizationenergy:n, pienergy, pichargedensity, totalchargedensity</code>. 
     * Comma separated list is accepted.</li>
     * <li><code>subtype</code>: <code>+</code> or <code>e</code> selects the
     * electrophilic, <code>-</code> or <code>n</code> the nucleophilic
     * results of <code>order</code> and <code>localizationenergy</code>.
     * Default is the both.</li>
     * <li><code>precision</code>: precision of the floating point result 
     * (ignored for integer result). Optional.</li>
     * </ul>
     */
    public void setParameters(Properties props) throws PluginException {
        super.setParameters(props);
        // Subtype flag: 2 for electrophilic, 1 for nucleophilic, 3 when both are named and 0 when
        // subtype is absent. Only 1 and 2 add a suffix, so 0 and 3 both keep the combined result.
        // Example: subtype "+" gives 2, so type order becomes order:e.
        int resultType = 0;
        String subtype = props.getProperty("subtype");
        if (subtype != null){
            // Lowercased so that E and N match the same as e and n.
            subtype = subtype.toLowerCase();
            if (subtype.indexOf("+") != -1 || subtype.indexOf("e") != -1) {
                resultType += 2;
            }
            if (subtype.indexOf("-") != -1 || subtype.indexOf("n") != -1) {
                resultType += 1;
            }
        }
        
        String typeStr = props.getProperty("type");
        if (typeStr == null){
            typeStr = "order";
        }
        
        typeStr = typeStr.toLowerCase();
        StringTokenizer st = new StringTokenizer(typeStr, ",");
        // The array is sized from the token count before the loop consumes the tokens, so each
        // slot is filled once; i advances only when a type is stored.
        types = new String[st.countTokens()];
        for (int i = 0; st.hasMoreTokens();) {
            // Each token is normalized and given its subtype suffix before validation against
            // TYPE_RANGE, so order with subtype n is checked as order:n.
            String type = getType(st.nextToken().toLowerCase(), resultType);
            checkType(type, TYPE_RANGE);
            types[i++] = type;
        }
        // The precision is used later when format renders the floating point results.
        setDoublePrecision(props.getProperty("precision"));
    }

    /**
     * Adds the subtype suffix only to the combined order and localizationenergy keys; other keys,
     * including already suffixed ones such as order:e, come back unchanged.
     */
    private String getType(String type, int resultType) {
        type = getType(type);
        if (type.equals("order") || type.equals("localizationenergy")) {
            if (resultType == 2) {
                type = new StringBuffer().append(type).append(":e").toString();
            } else if (resultType == 1) {
                type = new StringBuffer().append(type).append(":n").toString();
            }
        }
        return type;
    }
    
    /**
     * Maps spaced, readable names to canonical keys. A token with no space is returned unchanged,
     * one containing order or localization maps to that family, and three exact phrases map to
     * their joined forms. Example: localization energy gives localizationenergy.
     */
    private String getType(String type){
        if (type.indexOf(" ") == -1){
            return type;
        }
        // Matched as a substring, so any spaced name that mentions order maps here before the
        // later checks run.
        if (type.indexOf("order") != -1){
            return "order";
        }
        if (type.indexOf("localization") != -1){
            return "localizationenergy";
        }
        if (type.equals("pi energy")){
            return "pienergy";
        }
        if (type.equals("pi charge density")){
            return "pichargedensity";
        }
        if (type.equals("total charge density")){
            return "totalchargedensity";
        }
        return type;
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        huckelAnalysis.setMolecule(mol);
    }

    /**
     * Runs the Huckel calculations needed by the requested result types.
     */
    public boolean run() throws PluginException {
        checkLicense();
        // Order and localization energy types trigger the same electrophilic and nucleophilic
        // calculations; the subtype limits them to one side.
        for (int i = 0; i < types.length; i++){
            String type = (String)types[i];
            if (type.equals("order")) {
                huckelAnalysis.calcAtomicElectrophility();
                huckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("order:e")) {
                huckelAnalysis.calcAtomicElectrophility();
            } else if (type.equals("order:n")) {
                huckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("localizationenergy")) {
                huckelAnalysis.calcAtomicElectrophility();
                huckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("localizationenergy:e")) {
                huckelAnalysis.calcAtomicElectrophility();
            } else if (type.equals("localizationenergy:n")) {
                huckelAnalysis.calcAtomicNucleophility();
            } else if (type.equals("pienergy")) {
                huckelAnalysis.calcHMOPiEnergy();
            } else if (type.endsWith("density")) {
                huckelAnalysis.calcHMOChargeDensity();
            }
        }
        // Success is the inverse of the analysis' critical error flag, which getErrorMessage reads
        // as well.
        return !huckelAnalysis.getCriticalErrorFlag();
    }

    public String getErrorMessage() {
        return huckelAnalysis.getCriticalErrorFlag() ?
                "Inconsistent molecular structure." :
                    "";
    }
    
    public String getWarningMessage() {
        if (huckelAnalysis.isResultAvailable()) {
            return "";
        }
        // Only the first requested type chooses which warning text is returned.
        String type = types[0].toString().toLowerCase();
        return (type.indexOf("order") != -1 || 
                type.indexOf("localization") != -1) ?
                    WARNING1 :
                        WARNING2;
    }

    public int getElectrophilicOrder(int domainIndex) {
        // getAtomIndex maps the caller's index to an analysis atom index; -1 means there is no
        // matching atom and is passed on as the missing order value.
        int idx = getAtomIndex(domainIndex);
        if (idx == -1) {
            return -1;
        }
        return huckelAnalysis.getElectrophilicOrder()[idx];
    }

    public int getNucleophilicOrder(int domainIndex) {
        int idx = getAtomIndex(domainIndex);
        if (idx == -1) {
            return -1;
        }
        return huckelAnalysis.getNucleophilicOrder()[idx];
    }
    /**
     * Uses the same index mapping as the order getters, but NaN marks a missing energy so that
     * getResultAsString can leave it blank.
     */
    public double getElectrophilicEnergy(int domainIndex) {
        int idx = getAtomIndex(domainIndex);
        if (idx == -1) {
            return Double.NaN;
        }
        return huckelAnalysis.getElecLocEnergy()[idx];
    }
    public double getNucleophilicEnergy(int domainIndex) {
        int idx = getAtomIndex(domainIndex);
        if (idx == -1) {
            return Double.NaN;
        }
        return huckelAnalysis.getNucLocEnergy()[idx];
    }
    /**
     * A whole-molecule value, so no atom index is taken.
     */
    public double getTotalPiEnergy() {
        return huckelAnalysis.getTotalPiEnergy();
    }
    public double getPiChargeDensity(int domainIndex) {
        int idx = getAtomIndex(domainIndex);
        if (idx == -1) {
            return Double.NaN;
        }
        return huckelAnalysis.getPiCDens()[idx];
    }
    public double getTotalChargeDensity(int domainIndex) {
        int idx = getAtomIndex(domainIndex);
        if (idx == -1) {
            return Double.NaN;
        }
        return huckelAnalysis.getTotCDens()[idx];
    }
    /**
     * Returns the types array itself, as set by setParameters.
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Returns the display name of the result type.
     */
    public String getTypeString(Object type) {
        // Lowercased before matching; an unrecognized type comes back in its lowercased form.
        String typeStr = type.toString().toLowerCase();
        if (typeStr.equals ("order")) {
            return "Aromatic E(+)/Nu(-) order";
        }
        if (typeStr.equals ("order:e")) {
            return "Aromatic E(+) order";
        }
        if (typeStr.equals ("order:n")) {
            return "Aromatic Nu(-) order";
        }
        if (typeStr.equals ("localizationenergy")) {
            return "Localization energy L(+)/L(-)";
        }
        if (typeStr.equals ("localizationenergy:e")) {
            return "Localization energy L(+)";
        }
        if (typeStr.equals ("localizationenergy:n")) {
            return "Localization energy L(-)";
        }
        if (typeStr.equals ("pienergy")) {
            return "Pi energy";
        }
        if (typeStr.equals ("pichargedensity")) {
            return "Pi charge density";
        }
        if (typeStr.equals ("totalchargedensity")) {
            return "Total charge density";
        }
        return typeStr;
    }

    /**
     * Returns 2 (whole molecule) for <code>pienergy</code>,
     * 1 (atom) for the other types.
     */
    public int getResultDomain(Object resultType) {
        // Domain 2 makes getResultMolecule store the value as a molecule property; domain 1 makes
        // it label each atom.
        return resultType.toString().equals("pienergy") ? 2 : 
            1;
    }

    /**
     * Returns 1 for <code>pienergy</code>, the number of atoms otherwise.
     */
    public int getResultCount(Object resultType) {
        return  resultType.toString().equals("pienergy") ? 1 : getAtomCount();
    }

    /**
     * Returns an <code>int[]</code> or <code>Integer</code> for order types,
     * a <code>double[]</code> or <code>Double</code> for the other types.
     * If the value does not apply to this atom then <code>
     * Double.NaN</code> or <code>-1</code> is returned.
     */
    public Object getResult(Object resultType, int index) throws PluginException {
        // Combined types return both values as a pair, electrophilic first, and single subtypes
        // return one boxed value; the string methods tell them apart by this runtime class.
        String type = resultType.toString().toLowerCase();
        if (type.equals("order")) {
            return new int[]{getElectrophilicOrder(index),
                    getNucleophilicOrder(index)};
        }
        if (type.equals("order:e")) {
            return new Integer(getElectrophilicOrder(index));
        }
        if (type.equals("order:n")) {
            return new Integer(getNucleophilicOrder(index));
        }
        if (type.equals("localizationenergy")) {
            return new double[]{ getElectrophilicEnergy(index),
                    getNucleophilicEnergy(index)};
        }
        if (type.equals("localizationenergy:e")) {
            return new Double(getElectrophilicEnergy(index));
        }
        if (type.equals("localizationenergy:n")) {
            return new Double(getNucleophilicEnergy(index));
        }
        if (type.equals("pienergy")) {
            // The index is ignored for pi energy.
            return new Double(getTotalPiEnergy());
        }
        if (type.equals("pichargedensity")) {
            return new Double(getPiChargeDensity(index));
        }
        if (type.equals("totalchargedensity")) {
            return new Double(getTotalChargeDensity(index));
        }
        throw new PluginException("Unknown type: " + resultType);
    }

    /**
     * Returns the object returned by <code>getResult</code> as a String.
     * Floating point values are formatted with the current precision;
     * missing values are left empty.
     */
    public String getResultAsString(Object resultType, int index, Object result) throws PluginException {
        // Dispatch uses the result's runtime class rather than resultType, so result must be an
        // object of a kind that getResult produces.
        if (result instanceof Integer){
            int order = ((Integer)result).intValue();
            return order == -1 ? "" : ""+order;
        } else if (result instanceof Double){
            double energy = ((Double)result).doubleValue();
            return Double.isNaN(energy) ? "" : (format(energy));
        } else if (result instanceof int[]) {
            int[] orders = (int[])result;
            // In a pair, a -1 side is left empty while the comma keeps its position: {3, -1} gives
            // (3,).
            if (orders[0] == -1 && orders[1] == -1) {
                return "";
            }
            if (orders[0] == -1) {
                return "(," + orders[1] + ")";
            }
            if (orders[1] == -1) {
                return "(" + orders[0] + ",)";
            }
            return "(" + orders[0] + "," + orders[1] + ")";
        } else if (result instanceof double[]) {
            double[] energies = (double[])result;
            // Same layout for energies, with NaN as the missing side: {NaN, 0.5} gives (,0.5)
            // after formatting.
            if (Double.isNaN(energies[0]) && Double.isNaN(energies[1])) {
                return "";
            }
            if (Double.isNaN(energies[0])) {
                return "(," + format(energies[1]) + ")";
            }
            if (Double.isNaN(energies[1])) {
                return "(" + format(energies[0]) + ",)";
            }
            return "(" + format(energies[0]) + "," + format(energies[1]) + ")";
        } 
        throw new PluginException("Invalid result object type: " + result);
    }

    
    
    /**
     * Builds the shorter atom label text that getResultMolecule uses. Orders are shown plus one, a
     * full pair is joined with |, and when one side is missing only the other is shown. Example:
     * orders {0, 2} give 1|3, and {4, -1} give 5.
     */
    public String getResultsAsString(Object resultType, int index, 
    		Object result) throws PluginException {
        String type = resultType.toString().toLowerCase();
        if (type.equals("order")) {
            int[] orders = (int[]) result;
            if (orders[0] == -1 || orders[1] == -1) {
                if (orders[0] != -1) {
                    return ""+(orders[0] + 1);
                } else if (orders[1] != -1) {
                    return ""+(orders[1] + 1);
                } else {
                    return "";
                }
            }
            return ""+(orders[0] + 1) + "|" + (orders[1] + 1);
        } else if (type.equals("order:e") || type.equals("order:n")) {
            // Unboxes the Integer that getResult returns for the single-subtype order types.
            int order = (Integer)result;
            return order != -1 ? 
                        ""+ (order + 1) :
                            "";
        } else if (type.equals("localizationenergy")) {
            double[] energies = (double[])result;
            if (Double.isNaN(energies[0]) || Double.isNaN(energies[1])) {
                if (!Double.isNaN(energies[0])) {
                    return format(energies[0]);
                } else if (!Double.isNaN(energies[1])) {
                    return format(energies[1]);
                } else {
                    return "";
                }
            }
            // A full energy pair is joined with | in the same way as the orders, each side
            // formatted with the current precision.
            return format(energies[0]) + "|" + format(energies[1]); 
        } else if (type.equals("localizationenergy:e") || 
        		type.equals("localizationenergy:n")) {
            return getResultAsString(resultType, index, result);
        }
        // All other types use the same text as getResultAsString.
        return getResultAsString(resultType, index, result);
    }

    /**
     * Picks the label colour from which sides of a combined result are present: one value when
     * both are, another when only the electrophilic side is, and a third when only the
     * nucleophilic side is. Single-subtype types get their side's value without looking at the
     * result.
     */
    public long getResultsAsRGB(Object resultType, int index, Object result) throws PluginException {
        String type = resultType.toString().toLowerCase();
        if (type.equals("order")) {
            int[] orders = (int[])result;
            if (orders[0] != -1 && orders[1] != -1){
                return 0xFF00FF0000l;
            } else if (orders[0] != -1){
                return 0x0000FF0000l;
            } else if (orders[1] != -1){
                return 0x0000000FFl;
            }
        } else if (type.equals("order:e")) {
            return 0x0000FF0000l;
        } else if (type.equals("order:n")) {
            return 0x0000000FFl;
        } else if (type.equals("localizationenergy")) {
            double[] energies = (double[])result;
            if (!Double.isNaN(energies[0]) && !Double.isNaN(energies[1])){
                return 0xFF00FF0000l;
            } else if (!Double.isNaN(energies[0])){
                return 0x0000FF0000l;
            } else if (!Double.isNaN(energies[1])){
                return 0x0000000FFl;
            }
        } else if (type.equals("localizationenergy:e")) {
            return 0x0000FF0000l;
        } else if (type.equals("localizationenergy:n")) {
            return 0x0000000FFl;
        } else {
            // Types other than order and localization energy use the inherited colour.
            return getResultAsRGB(resultType, index, result);
        }
        // Reached only when a combined result has neither side, which gives 0.
        return 0l;
    }

    /**
     * Atom results are set as colored extra labels, whole molecule results
     * as molecule properties.
     */
    public Molecule getResultMolecule() throws PluginException {
        // Results are written onto the display molecule, not onto the input molecule.
        Molecule mol = getDisplayMolecule();
        for (int i = 0; i < types.length; i++) {
            Object resultType = types[i];
            // Each atom-domain type labels every atom with the label text and colour, working from
            // the last atom down to the first.
            if (getResultDomain(resultType) == 1) { 
                for (int idx = mol.getAtomCount() - 1; idx >= 0; --idx) {
                    Object result = getResult(resultType, idx);
                    String strResult = getResultsAsString(resultType, idx, result);
                    long rgb = getResultsAsRGB(resultType, idx, result);
                    mol.getAtom(idx).setExtraLabel(strResult);
                    mol.getAtom(idx).setExtraLabelColor(rgb);
                }
            } else {
                // A whole-molecule result is read with index 0 and stored under its type key in
                // the getResultAsString text form.
                Object result = getResult(resultType, 0);
                mol.setProperty(resultType.toString(), getResultAsString(resultType, 0, result));
            }
        }
        return mol;
    }
}
