/*
 * Generates other forms of an input structure. Callers set the parameters, hand in the molecule
 * with setInputMolecule and then call run, which fills the shared structures array. It uses
 * CanonicResonant when canonicResonantCalculation is set and the shared Tautomerization object
 * otherwise. The result getters and getResultMolecules all read that array from the last run, and
 * getErrorMessage reads the error flag of the tautomerization.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.CanonicResonant;
import beldetia.calculations.Tautomerization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Base of the plugins that give other forms of the input structure (tautomers, resonance
 * structures) through {@link Tautomerization}. Result types: "structures" (the forms) and
 * "count" (their number).
 */
public abstract class MultiformPlugin extends CalculatorPlugin {

    /**
     * The allowed values of the "type" parameter; each token is checked against this range.
     */
    private static final String[] TYPE_RANGE = {"structures", "count"};

    protected Tautomerization tautomerization = new Tautomerization();
    /** Only the canonical resonance structure is given. */
    protected boolean canonicResonantCalculation = false;
    /** Only the canonical tautomer is given. */
    protected boolean canonicTautomerCalculation = false;
    /** The distribution of the dominant tautomers is calculated. */
    protected boolean dominantTautomerDistributionCalculation = false;

    /**
     * The requested result types, in the order given; only "structures" unless a "type" list is
     * set.
     */
    private Object[] types = {"structures"};
    private Molecule mol = null;
    /**
     * The forms from the last run. It starts empty, so before any run the counts are 0 and
     * getResultMolecule falls back to the display molecule.
     */
    private Molecule[] structures = new Molecule[0];

    public void setParameters(Properties p) throws PluginException {
        String s = p.getProperty("type");
        if (s != null) {
            // For example, "count,structures" gives two tokens, so types gets length 2 and keeps
            // that order.
            StringTokenizer st = new StringTokenizer(s, ",");
            types = new Object[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                String t = st.nextToken();
                checkType(t, TYPE_RANGE);
                types[i] = t;
            }
        }
        s = p.getProperty("max");
        // An empty value leaves the tautomerization limit unchanged; a non-numeric value makes
        // parseInt throw NumberFormatException.
        if (s != null && s.length() > 0) {
            tautomerization.setMaxSpeciesCount(Integer.parseInt(s));
        }
    }

    public void checkMolecule(Molecule m) throws PluginException {
        super.checkMolecule(m);
        if (m.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(m)) {
            throw new PluginException(
                "Calculation result is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule m) throws PluginException {
        mol = m;
    }

    public boolean run() throws PluginException {
        // tautomers are licensed, resonance structures are not
        if (this instanceof TautomerizationPlugin) checkLicense();
        // This path gives exactly one structure and does not use the tautomerization object.
        if (canonicResonantCalculation) {
            CanonicResonant cr = new CanonicResonant();
            cr.setParentOfCanonicalStructureConserved(false);
            cr.setMolecule(mol);
            cr.calcCanonicalResonant();
            structures = new Molecule[] {cr.getCanonicResonant()};
            return true;
        }
        tautomerization.setMolecule(mol);
        // The couples are created after setMolecule, and the critical error flag is checked before
        // any form is read.
        tautomerization.createDACouples();
        if (tautomerization.getCriticalErrorFlag()) {
            // On an error the old forms are dropped, so the getters do not return forms of a
            // previous molecule; getErrorMessage then reports the inconsistency.
            structures = new Molecule[0];
            return false;
        }
        // the forms come in canonical order, so the canonical tautomer is the first
        int n = canonicTautomerCalculation ? Math.min(1, tautomerization.getTCount())
                                           : tautomerization.getTCount();
        // For example, with 5 forms n is 1 when only the canonical tautomer is wanted and 5
        // otherwise; with 0 forms min keeps n at 0.
        structures = new Molecule[n];
        for (int i = 0; i < n; i++) {
            structures[i] = tautomerization.getTMolecule(i);
        }
        return true;
    }

    public String getErrorMessage() {
        return tautomerization.getCriticalErrorFlag() ? "Inconsistent molecular structure." : "";
    }

    public int getStructureCount() {
        return structures.length;
    }

    public Molecule getStructure(int i) {
        return structures[i];
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return 2;
    }

    /**
     * For example, with 3 forms "count" has 1 result (the number 3), while "structures" or any
     * other type has 3 results.
     */
    public int getResultCount(Object type) {
        return type.toString().equalsIgnoreCase("count") ? 1 : getStructureCount();
    }

    public Object getResult(Object type, int index) throws PluginException {
        // Type names match case-insensitively, and the index is ignored for "count".
        if (type.toString().equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        }
        if (type.toString().equalsIgnoreCase("structures")) {
            return getStructure(index);
        }
        throw new PluginException("Unknown type: " + type);
    }

    public String getResultAsString(Object type, int index, Object result)
            throws PluginException {
        // Forms appear as SMILES; the count Integer appears through toString.
        return (result instanceof Molecule) ? ((Molecule)result).toFormat("smiles")
                                            : result.toString();
    }

    public String getTypeString(Object type) {
        return type.toString().equalsIgnoreCase("count") ? "Count" : "Structures";
    }

    public Molecule getResultMolecule() throws PluginException {
        // With no forms (before a run or after an error) the display molecule stands in.
        return (structures.length > 0) ? structures[0] : getDisplayMolecule();
    }

    public Molecule[] getResultMolecules() throws PluginException {
        // The array is cloned, so callers cannot replace its entries, but the Molecule objects are
        // shared.
        return structures.clone();
    }

    /** Works on the Kekule form without explicit hydrogens. */
    public void standardize(Molecule m) {
        dehydrogenize(m);
        m.dearomatize();
    }
}
