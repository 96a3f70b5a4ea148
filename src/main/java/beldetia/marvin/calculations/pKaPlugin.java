/*
 * Wraps two pKa engines behind the calculator-plugin interface. An Ionizer computes per-atom pKa
 * values and microspecies distributions. A ProteinIonization supplies macro pKa values and
 * macrospecies instead, but only when the large model is selected and the Ionizer reports ion
 * overflow. setParameters and the individual setters push the same limits, pH range and prefix
 * type into both engines, setInputMolecule hands the molecule to the Ionizer, and run records in
 * currentOverflowCalc which engine answers. Every result getter branches on that flag, so results
 * are meaningful only after run.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.StringTokenizer;

public class pKaPlugin extends CalculatorPlugin {
    private Ionizer ionizer = null;
    private ProteinIonization proteinIonization = null;
    /**
     * Result types reported by getResultTypes; rebuilt by setParameters from the "type" property,
     * with "msdistr" appended last when the species distribution is requested.
     */
    private Object[] types = new Object[]{"pKa"};
    /**
     * Defaults to the most negative finite double, the same value setParameters falls back to when
     * "min" is absent or empty.
     */
    private double minB = -1.7976931348623157E308D;
    /**
     * Defaults to the largest finite double, the same value setParameters falls back to when "max"
     * is absent or empty.
     */
    private double maxA = 1.7976931348623157E308D;
    private boolean mscalc = true;
    /**
     * 0 selects MODEL_SMALL and 1 selects MODEL_LARGE; only model 1 lets run fall back to
     * ProteinIonization on ion overflow.
     */
    private int model = 0;
    /**
     * Set by run and read by every result getter to choose between the Ionizer and
     * ProteinIonization results.
     */
    private boolean currentOverflowCalc = false;
    public static final int ACIDIC = -1;
    public static final int BASIC = 1;
    public static final String TYPE_DISTR = "msdistr";
    public static final int STATICpKaPREFIX = 1;
    public static final int DYNAMICpKaPREFIX = 2;
    /**
     * Allowed tokens of the comma-separated "type" parameter, passed to checkType for each token.
     */
    private static String[] TYPE_RANGE = new String[]{
        "pka", "acidic", "basic", "msdistr"
    };
    private static final String WARNING = "No ionizable atoms found.";
    public static final int DEF_MAXIONS = 8;
    public static final double DEF_TEMPERATURE = 298.0D;
    public static final int MODEL_SMALL = 0;
    public static final int MODEL_LARGE = 1;
    private static final double DEF_LOWER = 0.0D;
    private static final double DEF_UPPER = 14.0D;
    private static final double DEF_STEP = 0.2D;

    public pKaPlugin() {
        this.ionizer = new Ionizer();
        this.proteinIonization = new ProteinIonization();
    }

    /**
     * Returns true only for an exact, case-sensitive match with the fixed string; a null license
     * gives false.
     */
    public boolean validate(String license) {
        return "H3Xd8u1B".equals(license);
    }

    public void setProgressMonitor(MProgressMonitor pMonitor) {
        this.proteinIonization.setProgressMonitor(pMonitor);
    }

    /**
     * Reads every setting from the property set and forwards it to both engines, then rebuilds the
     * result-type list. Numeric properties are parsed with valueOf, so non-numeric text throws
     * NumberFormatException. A missing or empty property falls back to its default.
     */
    public void setParameters(Properties params) throws PluginException {
        setDoublePrecision(params.getProperty("precision"));

        // Either "calcAlways=true" or "model=large" selects the large model; when neither is
        // given, the model set earlier stays in place.
        if ("true".equalsIgnoreCase(params.getProperty("calcAlways"))) {
            setModel(1);
        }
        if ("large".equalsIgnoreCase(params.getProperty("model"))) {
            setModel(1);
        }

        String micro = params.getProperty("mode");
        boolean micropKa = (micro != null) && (micro.equalsIgnoreCase("micro"));

        String ions = params.getProperty("ions");
        int mions = 8;
        if ((ions != null) && (ions.length() > 0)) {
            mions = Integer.valueOf(ions).intValue();
            // Negative ion limits are clamped to zero rather than rejected.
            if (mions < 0) {
                mions = 0;
            }
        }
        String pKaB = params.getProperty("min");
        if ((pKaB != null) && (pKaB.length() > 0)) {
            this.minB = Double.valueOf(pKaB).doubleValue();
        } else {
            this.minB = -1.7976931348623157E308D;
        }
        String pKaA = params.getProperty("max");
        if ((pKaA != null) && (pKaA.length() > 0)) {
            this.maxA = Double.valueOf(pKaA).doubleValue();
        } else {
            this.maxA = 1.7976931348623157E308D;
        }
        double temperature = 298.0D;
        String temp = params.getProperty("temperature");
        if ((temp != null) && (temp.length() > 0)) {
            temperature = Double.valueOf(temp).doubleValue();
        }
        this.ionizer.setmicropKaCalc(micropKa);
        this.ionizer.setMaxIons(mions);
        this.ionizer.setAcidicpKaUpperLimit(this.maxA);
        this.ionizer.setBasicpKaLowerLimit(this.minB);
        this.ionizer.setTemperature(temperature);
        this.proteinIonization.setAcidicpKaUpperLimit(this.maxA);
        this.proteinIonization.setBasicpKaLowerLimit(this.minB);

        // Any prefix value other than "static" (case-insensitive) selects the dynamic prefix type
        // 2; a missing property counts as "static".
        this.ionizer.setpKaPrefixType(params.getProperty("prefix",
                "static").equalsIgnoreCase("static") ? 1 : 2);

        this.proteinIonization.setpKaPrefixType(params.getProperty("prefix",
                "static").equalsIgnoreCase("static") ? 1 : 2);

        // Micro mode always disables the species-distribution calculation, whatever "mscalc" says.
        this.mscalc = false;
        if (!micropKa) {
            this.mscalc = "true".equalsIgnoreCase(params.getProperty("mscalc"));
            if (this.mscalc) {
                double pHL = 0.0D;
                String lower = params.getProperty("lower");
                if ((lower != null) && (lower.length() > 0)) {
                    pHL = Double.valueOf(lower).doubleValue();
                }
                double pHU = 14.0D;
                String upper = params.getProperty("upper");
                if ((upper != null) && (upper.length() > 0)) {
                    pHU = Double.valueOf(upper).doubleValue();
                }
                // Reversed bounds are swapped, so lower=10 and upper=2 give the range 2 to 10.
                if (pHU < pHL) {
                    double tmp = pHL;
                    pHL = pHU;
                    pHU = tmp;
                }
                double pHS = 0.2D;
                String step = params.getProperty("step");
                if ((step != null) && (step.length() > 0)) {
                    pHS = Double.valueOf(step).doubleValue();
                    // A negative step is used as its absolute value. A zero step is rejected only
                    // when the range has width, so lower=upper=7 with step 0 is accepted.
                    if (pHS < 0.0D) {
                        pHS = -pHS;
                    } else if ((pHS == 0.0D) && (pHL != pHU)) {
                        throw new PluginException("Step size is zero.");
                    }
                }
                this.ionizer.setpHL(pHL);
                this.ionizer.setpHU(pHU);
                this.ionizer.setpHS(pHS);
                this.proteinIonization.setpHL(pHL);
                this.proteinIonization.setpHU(pHU);
                this.proteinIonization.setpHS(pHS);
            }
        }
        this.ionizer.setMspHCalc(this.mscalc);

        String s = params.getProperty("type");
        if (s == null) {
            s = "pKa";
        }
        // Counts the comma tokens first, with one extra slot reserved for "msdistr" when mscalc is
        // on. For example, "pKa,acidic" with mscalc gives three slots: "pKa", "acidic", "msdistr".
        int typecount = this.mscalc ? 1 : 0;
        for (StringTokenizer st = new StringTokenizer(s,
                ","); st.hasMoreTokens();) {
            st.nextToken();
            typecount++;
        }
        this.types = new Object[typecount];
        int i = 0;
        for (StringTokenizer st = new StringTokenizer(s,
                ","); st.hasMoreTokens(); i++) {
            String tok = st.nextToken();
            checkType(tok, TYPE_RANGE);
            this.types[i] = tok;
        }
        // The reserved last slot is filled after the tokens, so "msdistr" always ends the list.
        if (this.mscalc) {
            this.types[(typecount - 1)] = "msdistr";
        }
    }

    public void setMicropKaCalc(boolean micropKaCalc) {
        this.ionizer.setmicropKaCalc(micropKaCalc);
    }

    /**
     * true maps to the large model and false to the small model.
     */
    public void setCalcAlways(boolean calculateAnyway) {
        setModel(calculateAnyway ? 1 : 0);
    }

    public void setModel(int model) {
        this.model = model;
    }

    public void setMaxIons(int n) {
        this.ionizer.setMaxIons(n);
    }

    public void setBasicpKaLowerLimit(double pKaMin) {
        this.ionizer.setBasicpKaLowerLimit(pKaMin);
        this.proteinIonization.setBasicpKaLowerLimit(pKaMin);
    }

    public void setAcidicpKaUpperLimit(double pKaMax) {
        this.ionizer.setAcidicpKaUpperLimit(pKaMax);
        this.proteinIonization.setAcidicpKaUpperLimit(pKaMax);
    }

    public void setTemperature(double temperature) {
        this.ionizer.setTemperature(temperature);
    }

    /**
     * Setting any pH bound or the step also switches the species-distribution calculation on.
     */
    public void setpHLower(double pHL) {
        this.ionizer.setpHL(pHL);
        this.proteinIonization.setpHL(pHL);
        setMsCalc(true);
    }

    public void setpHUpper(double pHU) {
        this.ionizer.setpHU(pHU);
        this.proteinIonization.setpHU(pHU);
        setMsCalc(true);
    }

    public void setpHStep(double pHS) {
        this.ionizer.setpHS(pHS);
        this.proteinIonization.setpHS(pHS);
        setMsCalc(true);
    }

    /**
     * Only the Ionizer receives this range: lower pH, upper pH+1 and step 2. ProteinIonization
     * keeps its previous pH settings.
     */
    public void setpH(double pH) {
        this.ionizer.setpHL(pH);
        this.ionizer.setpHU(pH + 1.0D);
        this.ionizer.setpHS(2.0D);
        setMsCalc(true);
    }

    /**
     * Keeps the local flag and the Ionizer's flag in step; run reads the local flag to decide
     * whether ProteinIonization computes the species distribution.
     */
    public void setMsCalc(boolean mscalc) {
        this.mscalc = mscalc;
        this.ionizer.setMspHCalc(mscalc);
    }

    protected boolean isMsCalc() {
        return this.mscalc;
    }

    public void setpKaPrefixType(int type) {
        this.ionizer.setpKaPrefixType(type);
        this.proteinIonization.setpKaPrefixType(type);
    }

    public int getpKaPrefixType() {
        return this.ionizer.getpKaPrefixType();
    }

    /**
     * Adds an R-group rejection on top of the base class checks.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol)) {
            throw new PluginException(
                    "Calculation is not defined for molecules with R-groups.");
        }

    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.ionizer.setMolecule(mol);
    }

    /**
     * Always runs the Ionizer first. Only when the large model is chosen and the Ionizer overflows
     * is the Ionizer's molecule handed to ProteinIonization for macro pKa values and, with mscalc,
     * the macrospecies distribution. Returns false when the small model overflowed or a critical
     * structure error was flagged.
     */
    public boolean run() throws PluginException {
        checkLicense();
        this.ionizer.calculatepKa();
        this.currentOverflowCalc = (this.model == 1) &&
                (this.ionizer.getIonOverflowStatus());
        if (this.currentOverflowCalc) {
            this.proteinIonization.setMolecule(this.ionizer.getMolecule());
            this.proteinIonization.calcMacropKa();
            if (this.mscalc) {
                this.proteinIonization.calcMacroSpeciesDistribution();
            }
        }
        return ((this.model == 1) || (!this.ionizer.getIonOverflowStatus()))
                && (!this.ionizer.getCriticalErrorFlag());
    }

    public int getMsCount() {
        // Counts macrospecies in overflow mode, otherwise microspecies from the Ionizer.
        return this.currentOverflowCalc ? this.proteinIonization.getMacroSpeciesCount() : this.ionizer.getMicroSpeciesCount();
    }

    public Molecule getMsMolecule(int spIndex) {
        // No species molecule is available in overflow mode, so this returns null there.
        return this.currentOverflowCalc ? null : this.ionizer.getMspHMolecule(spIndex);
    }

    public double getSingleMsDistribution(int microsp)
            {
        // Returns only the first point of the species distribution.
        return this.currentOverflowCalc ? this.proteinIonization.getMacroSpeciesDistribution(microsp)[0] : this.ionizer.getMspH(microsp)[0];
    }

    public double[] getpHs() {
        return this.currentOverflowCalc ? this.proteinIonization.getpHPoints() : this.ionizer.getpH();
    }

    public double[] getMsDistribution(int spIndex) {
        return this.currentOverflowCalc ? this.proteinIonization.getMacroSpeciesDistribution(spIndex) : this.ionizer.getMspH(spIndex);
    }

    /**
     * Builds one distribution row per species, using getMsCount and getMsDistribution so the same
     * engine is consulted for both.
     */
    public double[][] getMsDistributions() {
        int n = getMsCount();

        double[][] mspH = new double[n][];
        for (int i = 0; i < n; i++) {
            mspH[i] = getMsDistribution(i);
        }
        return mspH;
    }

    public double getpKa(int atomIndex) {
        // getAtomIndex returning -1 means the atom has no counterpart in the calculation; the pKa
        // is then NaN.
        int index = getAtomIndex(atomIndex);
        if (index == -1) {
            return (0.0D / 0.0D);
        }
        return this.currentOverflowCalc ? this.proteinIonization.getMacropKa(index) : this.ionizer.getpKa(index);
    }

    public double getpKa(int atomIndex, int thePrefix) {
        int index = getAtomIndex(atomIndex);
        if (index == -1) {
            return (0.0D / 0.0D);
        }
        return this.currentOverflowCalc ? this.proteinIonization.getMacropKa(index, thePrefix) : this.ionizer.getpKa(index, thePrefix);
    }

    public double[] getpKaValues(int atomIndex, int thePrefix) {
        int index = getAtomIndex(atomIndex);
        if (index == -1) {
            return null;
        }
        return this.currentOverflowCalc ? this.proteinIonization.getpKaSet(index, thePrefix) : this.ionizer.getpKaSet(index, thePrefix);
    }

    public int getpKaType(int atomIndex) {
        int index = getAtomIndex(atomIndex);
        if (index == -1) {
            return 0;
        }
        int type = this.currentOverflowCalc ? this.proteinIonization.getMacropKaType(index) : this.ionizer.getpKaType(index);

        // A type of -2 from either engine is reported as 0, the same value returned for an
        // unmapped atom.
        return type == -2 ? 0 : type;
    }

    public int getMacroSpeciesCharge(int ms) {
        // Always reads ProteinIonization, even when the Ionizer's results are the active ones.
        return this.proteinIonization.getMacroSpeciesCharge(ms);
    }

    public boolean isOverflowCalculation() {
        return this.currentOverflowCalc;
    }

    /**
     * Joins up to two messages with a newline: the ion-limit overflow text, only under the small
     * model, and the structure-inconsistency text.
     */
    public String getErrorMessage() {
        String msg = "";
        if ((this.model == 0) && (this.ionizer.getIonOverflowStatus())) {
            msg = msg + "The number of ionizable atoms (" +
                    this.ionizer.getMaxIonsCounter() +
                    ") exceeds the specified limit (" + this.ionizer.getMaxIons() + ").";
        }

        if (this.ionizer.getCriticalErrorFlag()) {
            if (msg.length() > 0) {
                msg = msg + "\n";
            }
            msg = msg + "Inconsistent molecular structure.";
        }
        return msg;
    }

    public String getWarningMessage() {
        return this.ionizer.getIonizableAtomCount() == 0 ? "No ionizable atoms found." : "";
    }

    public Object[] getResultTypes() {
        return this.types;
    }

    /**
     * The species distribution is domain 2; every atom-based type is domain 1.
     */
    public int getResultDomain(Object type) {
        if (type.toString().equalsIgnoreCase("msdistr")) {
            return 2;
        }
        return 1;
    }

    public int getResultCount(Object type) {
        return type.toString().equalsIgnoreCase("msdistr") ? getMsCount() : getAtomCount();
    }

    /**
     * "msdistr" returns a pair of pH points and the distribution of species index. For "acidic" or
     * "basic" under the dynamic prefix, the raw value array is returned instead of a single
     * Double. Any other unknown type throws.
     */
    public Object getResult(Object type, int index)
            throws PluginException {
        String t = type.toString();
        if (t.equalsIgnoreCase("msdistr")) {
            return new double[][]{getpHs(), getMsDistribution(index)};
        }

        double pKa = (0.0D / 0.0D);
        if (t.equalsIgnoreCase("pKa")) {
            pKa = getpKa(index);
        } else if (t.equalsIgnoreCase("acidic")) {
            if (getpKaPrefixType() != 1) {
                return getpKaValues(index, -1);
            }
            pKa = getpKa(index, -1);
        } else if (t.equalsIgnoreCase("basic")) {
            if (getpKaPrefixType() != 1) {
                return getpKaValues(index, 1);
            }
            pKa = getpKa(index, 1);
        } else {
            throw new PluginException("Unknown type: " + type);
        }
        return new Double(pKa);
    }

    /**
     * The argument is a 1-based rank, and null means rank 1. The method fills an array of that
     * length with sorted values and returns its last entry, so "2" asks for the second strongest
     * acidic or basic pKa. Any type other than "acidic" is treated as basic.
     */
    public Object getResult(Object type, String arg)
            throws PluginException {
        int order = 0;
        try {
            if (arg != null) {
                order = Integer.parseInt(arg);
            } else {
                order = 1;
            }
        } catch (NumberFormatException nfe) {
            throw new PluginException(
                    "Argument string is not an order index: " +
                            arg);
        }
        int tp = "acidic".equalsIgnoreCase(type.toString()) ? -1 : 1;

        double[] pKas = new double[order];
        getSortedValues(tp, pKas, null);

        return new Double(pKas[(pKas.length - 1)]);
    }

    /**
     * Collects every non-NaN pKa of the given kind over all atoms and writes the smallest acidic
     * or the largest basic values first into sorted, optionally with their atom indices. Slots
     * with no value stay NaN, and atom slots stay -1.
     */
    public void getSortedValues(int tp, double[] sorted, int[] atoms)
            throws PluginException {
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = (0.0D / 0.0D);
        }
        if (atoms != null) {
            for (int i = 0; i < atoms.length; i++) {
                atoms[i] = -1;
            }
        }
        ArrayList vals = new ArrayList();
        ArrayList inds = new ArrayList();
        // Basic values are negated before the ascending sort and negated back afterwards, so they
        // come out in descending order. For example, basic 4.2 and 9.5 become -9.5 and -4.2 after
        // sorting, and 9.5 then 4.2 after restoring.
        double sign = tp == -1 ? 1.0D : -1.0D;

        for (int i = 0; i < getAtomCount(); i++) {
            double[] pKas = getpKaValues(i, tp);
            if (pKas != null) {
                for (int j = 0; j < pKas.length; j++) {
                    if (!Double.isNaN(pKas[j])) {
                        pKas[j] *= sign;
                        vals.add(new Double(pKas[j]));
                        inds.add(new Integer(i));
                    }
                }
            }
        }
        // The unsorted lists are kept so each sorted value can be matched back to its atom.
        // Removing the matched entry lets equal values from different atoms each map to a separate
        // atom.
        ArrayList valsCopy = (ArrayList) vals.clone();
        Collections.sort(valsCopy);
        for (int i = 0; (i < valsCopy.size()) && (i < sorted.length); i++) {
            sorted[i] = ((Double) valsCopy.get(i)).doubleValue();
            if ((atoms != null) && (i < atoms.length)) {
                int ind = vals.indexOf(valsCopy.get(i));
                atoms[i] = ((Integer) inds.get(ind)).intValue();
                vals.remove(ind);
                inds.remove(ind);
            }
        }
        // Restores the sign only up to the first NaN; the entries from there on were never filled.
        for (int i = 0; (i < sorted.length) && (!Double.isNaN(sorted[i])); i++) {
            sorted[i] *= sign;
        }
    }

    public String getResultAsString(Object t, int i, Object result)
            throws PluginException {
        if (t.toString().equalsIgnoreCase("msdistr")) {
            if (!(result instanceof double[][])) {
                throw new PluginException(
                        "Result is not a double[][] object: " + result);
            }
            return format((double[][]) result, 3);
        }
        // A null or double[] result becomes its values joined by commas, and null gives an empty
        // string. A NaN Double also gives an empty string.
        if ((result == null) || (result instanceof double[])) {
            double[] pKas = (double[]) result;
            String label = "";
            if (pKas != null) {
                for (int j = 0; j < pKas.length; j++) {
                    label = label + format(pKas[j]) + ",";
                }
                if (label.length() > 0) {
                    label = label.substring(0, label.length() - 1);
                }
            }
            return label;
        }
        if (!(result instanceof Double)) {
            throw new PluginException("Result is not a Double object: " +
                    result);
        }
        double pKa = ((Double) result).doubleValue();
        if (Double.isNaN(pKa)) {
            return "";
        }
        return format(pKa);
    }

    public String getResultsAsString(Object t, int i, Object result)
            throws PluginException {
        // For "pka", both the acidic and basic values of the atom are shown, separated by "|".
        // With the static prefix each side is one value; with the dynamic prefix each side is a
        // comma-separated list.
        if (!t.toString().equalsIgnoreCase("pka")) {
            return getResultAsString(t, i, result);
        }
        String label = "";
        double pKa;
        double[] pKas;
        if (getpKaPrefixType() == 1) {
            pKa = getpKa(i, -1);
            double pKa1 = getpKa(i, 1);
            if (!Double.isNaN(pKa)) {
                label = label + format(pKa);
            }
            if (!Double.isNaN(pKa1)) {
                if (label.length() > 0) {
                    label = label + "|";
                }
                label = label + format(pKa1);
            }

        } else {
            pKas = getpKaValues(i, -1);
            double[] pKas1 = getpKaValues(i, 1);
            int j;
            if (pKas != null) {
                for (j = 0; j < pKas.length; j++) {
                    label = label + format(pKas[j]) + ",";
                }
                label = label.substring(0, label.length() - 1);
            }

            if (pKas1 != null) {
                if (label.length() > 0) {
                    label = label + "|";
                }
                for (j = 0; j < pKas1.length; j++) {
                    label = label + format(pKas1[j]) + ",";
                }
                label = label.substring(0, label.length() - 1);
            }

        }

        return label;
    }

    public int getResultAsRGB(Object t, int i, Object result)
            throws PluginException {
        if (t.toString().equalsIgnoreCase("msdistr")) {
            return 0;
        }
        if (!((result == null) || (result instanceof Double) || (result instanceof double[]))) {
            throw new PluginException("Result is not a Double object: " +
                    result);
        }
        // One fixed color for acidic atoms, another for basic ones, and 0 for anything else,
        // including the -2 type mapped by getpKaType.
        switch (getpKaType(i)) {
            case -1:
                return 16711680;
            case 1:
                return 255;
        }
        return 0;
    }

    /**
     * For "pka", an atom can be both acidic and basic, which gets its own combined value. The
     * single-kind values match those of getResultAsRGB. Acidity is tested by a non-NaN value under
     * the static prefix and by a non-null array otherwise.
     */
    public long getResultsAsRGB(Object t, int i, Object result)
            throws PluginException {
        if (!t.toString().equalsIgnoreCase("pka")) {
            return getResultAsRGB(t, i, result);
        }
        boolean isAcidic;
        if (getpKaPrefixType() == 1) {
            isAcidic = !Double.isNaN(getpKa(i, -1));
        } else {
            isAcidic = getpKaValues(i, -1) != null;
        }
        boolean isBasic;
        if (getpKaPrefixType() == 1) {
            isBasic = !Double.isNaN(getpKa(i, 1));
        } else {
            isBasic = getpKaValues(i, 1) != null;
        }
        if ((isAcidic) && (isBasic)) {
            return 1095233372160L;
        }
        if (isAcidic) {
            return 16711680L;
        }
        if (isBasic) {
            return 255L;
        }
        return 0L;
    }

    public boolean isNegligibleResult(Object t, int i, Object result)
            throws PluginException {
        if (!t.toString().equalsIgnoreCase("msdistr")) {
            return false;
        }
        if (!(result instanceof double[][])) {
            throw new PluginException("Result is not a double[][] object: " +
                    result);
        }
        double[][] r = (double[][]) result;
        return isNegligible(r[1]);
    }

    /**
     * True when every value is below 0.1, so [0.05, 0.09] is negligible and an empty array counts
     * as negligible too.
     */
    protected boolean isNegligible(double[] ds) {
        for (int j = 0; j < ds.length; j++) {
            if (ds[j] >= 0.1D) {
                return false;
            }
        }
        return true;
    }

    /**
     * Labels the display molecule's atoms for each atom-domain result type in list order. Each
     * type overwrites the label and color left by the previous one, so the last atom-domain type
     * in the list is what remains visible.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        for (int i = 0; i < this.types.length; i++) {
            Object t = this.types[i];
            if (getResultDomain(t) == 1) {
                for (int j = mol.getAtomCount() - 1; j >= 0; j--) {
                    Object result = getResult(t, j);
                    String s = getResultsAsString(t, j, result);
                    long rgb = getResultsAsRGB(t, j, result);
                    mol.getAtom(j).setExtraLabel(s);
                    mol.getAtom(j).setExtraLabelColor(rgb);
                }
            }
        }
        return mol;
    }

    /**
     * Removes hydrogens and standardizes ionic groups before recomputing aromaticity.
     * Dearomatizing first means aromatize starts from a Kekulé form rather than from any aromatic
     * flags already present.
     */
    public void standardize(Molecule mol) {
        dehydrogenize(mol);
        standardizeIonicGroups(mol);

        mol.dearomatize();
        mol.aromatize(1);
    }
}
