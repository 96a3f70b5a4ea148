/*
 * Calculates logD of one molecule over a pH range and at up to four reference pH values,
 * delegating the work to a logD calculator object. setParameters or the single setters configure
 * ion concentrations and either a pH range with a step or one fixed pH. setInputMolecule hands
 * over the molecule, run computes the curve and each enabled reference value, and the getters copy
 * the results out. A NaN in refpHs marks a disabled reference slot, and refcount, set by run,
 * sizes the arrays that the reference getters return.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.logD;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class logDPlugin extends CalculatorPlugin {
    private static final String TITLE = "logD";
    private static final double DEF_ANION = 0.1;
    private static final double DEF_KATION = 0.1;
    private static final double DEF_LOWER = 0;
    private static final double DEF_UPPER = 14;
    private static final double DEF_STEP = 0.5;

    private static final int REF_COUNT = 4;
    /**
     * These are the default reference pH values, one per slot; setParameters restores them before
     * applying any ref1..ref4 overrides.
     */
    private static final double[] DEF_REFS = new double[] {1.5, 5.0, 6.5, 7.4};

    private logD logd = null;
    /**
     * Holds the reference pH for each slot; NaN disables the slot, so run and the getters skip it.
     */
    private double[] refpHs = new double[REF_COUNT];
    /**
     * Holds the logD at each reference pH; run fills enabled slots only, and the rest stay NaN.
     */
    private double[] reflogDs = new double[REF_COUNT];

    /**
     * Lists the result type names that getResult(type, n) accepts: the full curve and the
     * reference values.
     */
    private Object[] types = new Object[] {TITLE, "reflogD"};

    private int count  = 0;
    /**
     * Counts the enabled reference slots found by the last run; the reference getters need run to
     * have been called after refpHs last changed, or the array size won't match the slots.
     */
    private int refcount = 0;


    public logDPlugin() {
        logd = new logD();
        for (int i = 0; i < REF_COUNT; i++) {
            refpHs[i] = DEF_REFS[i];
            reflogDs[i] = Double.NaN;
        }
    }

	public boolean validate(String key)
	{
		return("wwA7Vy15".equals(key) || "Tr68I9W3".equals(key));
	}

    public void setParameters(Properties p) throws PluginException {
		String sanion = p.getProperty("anion");
		double anion = DEF_ANION;
		// A missing or empty value keeps the default of 0.1, and a non-numeric value throws
		// NumberFormatException; the same holds for kation.
		if(sanion != null && sanion.length() > 0) anion = Double.valueOf(sanion).doubleValue();
        String skation = p.getProperty("kation");
        double kation = DEF_KATION;
        if(skation != null && skation.length() > 0) kation = Double.valueOf(skation).doubleValue();

        String fixpH = p.getProperty("pH");
        // Without a fixed pH, the range runs from lower to upper by step, with defaults of 0 to 14
        // by 0.5.
        if(fixpH == null || fixpH.length() == 0) {
            String slower = p.getProperty("lower");
            double lower = DEF_LOWER;
            if(slower != null && slower.length() > 0) lower = Double.valueOf(slower).doubleValue();
            String supper = p.getProperty("upper");
            double upper = DEF_UPPER;
            if(supper != null && supper.length() > 0) upper = Double.valueOf(supper).doubleValue();

            // Reversed bounds are swapped, so lower=10 with upper=2 becomes the range 2..10.
            if(upper < lower) { double x = lower; lower = upper; upper = x; }
            String sstep = p.getProperty("step");
            double step = DEF_STEP;
            if(sstep != null && sstep.length() > 0) {
                step = Double.valueOf(sstep).doubleValue();
                // A negative step is used by its magnitude. An explicit zero is rejected unless
                // lower equals upper, where the range is a single point.
                if(step < 0) step = -step;
                else if(step == 0 && lower != upper) throw new PluginException("Step size is zero.");
            }
            
            logd.setpHLowerLimit(lower);
            logd.setpHUpperLimit(upper);
            logd.setpHStepSize(step);

        } else {
            // A fixed pH becomes a one-point range, as set up by setpH.
            setpH(Double.valueOf(fixpH).doubleValue());
        }
        // Every call first resets all slots to the defaults. An empty refN then disables slot N,
        // and a missing refN keeps its default; for example, ref2= alone leaves the references
        // 1.5, 6.5 and 7.4.
        for (int i = 0; i < REF_COUNT; i++) {
            refpHs[i] = DEF_REFS[i];
            String sref = p.getProperty("ref" + (i + 1));
            if(sref != null) {
                if(sref.length() > 0) refpHs[i] = Double.valueOf(sref).doubleValue();
                else refpHs[i] = Double.NaN;
            }
        }

		setDoublePrecision(p.getProperty("precision"));
        logd.setCloridIonConcentration(anion);
        logd.setNaKIonConcentration(kation);
    }

	public void setCloridIonConcentration(double c) {
		logd.setCloridIonConcentration(c);
	}

	public void setNaKIonConcentration(double c) {
		logd.setNaKIonConcentration(c);
	}

    public void setpHLower(double lower) {
        logd.setpHLowerLimit(lower);
    }

    public void setpHUpper(double upper) {
        logd.setpHUpperLimit(upper);
    }

    public void setpHStep(double step) {
        logd.setpHStepSize(step);
    }

    /**
     * Lower and upper both equal pH and the step is 1, so the range holds exactly one point.
     */
    public void setpH(double pH) {
        logd.setpHLowerLimit(pH);
        logd.setpHUpperLimit(pH);
        logd.setpHStepSize(1);
    }

	/**
	 * After the inherited checks, reactions and molecules with R-groups are rejected.
	 */
	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
		if(mol.isReaction()) {
			throw new PluginException("Calculation result is not defined for reactions.");
		}
		if(isRgrouped(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
		}
	}

    protected void setInputMolecule(Molecule mol) throws PluginException {
        logd.setMolecule(mol);
    }

    /**
     * The license is checked before anything is computed. The calculator then computes the whole
     * curve and each enabled reference pH separately, and run returns false when it raises its
     * critical error flag.
     */
    public boolean run() throws PluginException {
	checkLicense();       
        logd.calclogD();

        // refcount is rebuilt on every run so it matches the current NaN pattern of refpHs.
        refcount = 0;
        for(int i = 0; i < REF_COUNT; i++) {
            if(!Double.isNaN(refpHs[i])) {
                reflogDs[i] = logd.calclogDatFixpH(refpHs[i]);
                refcount++;
            }
        }
        return(!logd.getCriticalErrorFlag());
    }

    public String getErrorMessage() {
        if(logd.getCriticalErrorFlag()) return("Inconsistent molecular structure.");
        return("");
    }

    /**
     * Each raised warning is appended on a new line in a fixed order, and null is returned when
     * none is raised.
     */
    public String getRemark() {
        String rem = null;
        if(logd.getAromaticAzaError()) {
            rem = "Aromatic nitrogen is not specified correctly.";
        }
        if(logd.getTautomerError()) {
            if(rem == null) rem = "Instable tautomeric form.";
            else rem += "\nInstable tautomeric form.";
        }
        if(logd.getCovalentHydrationError()) {
            if(rem == null) rem = "Covalent hydration occurred.";
            else rem += "\nCovalent hydration occurred.";
        }
        return(rem);
    }

    /**
     * Computes logD at one pH for the molecule already set, without touching the stored curve or
     * the reference values.
     */
    public double calclogD(double pH) throws PluginException {
	checkLicense();
        return(logd.calclogDatFixpH(pH));
    }

    public Object[] getResultTypes() {
        return(types);
    }

    public double getlogD() {
        // Returns the first point of the curve, which is the only point after setpH.
        return(logd.getlogD()[0]);
    }

    public double[] getRefpHs() {
        // Enabled slots are packed in slot order; getReflogDs applies the same NaN test, so index
        // i in both arrays refers to the same reference.
        double[] ret = new double[refcount];
        int count = 0;
        for(int i = 0; i < REF_COUNT; i++) {
            if(!Double.isNaN(refpHs[i])) ret[count++] = refpHs[i];
        }
        return(ret);
    }

    public double[] getReflogDs() {
        double[] ret = new double[refcount];
        int count = 0;
        for(int i = 0; i < REF_COUNT; i++) {
            if(!Double.isNaN(refpHs[i])) ret[count++] = reflogDs[i];
        }
        return(ret);
    }

    public double[] getpHs() {
        double[] ret = logd.getpH();
        // The values are copied element by element into a new array, so writing to the result
        // leaves the array from logd.getpH unchanged; getlogDs does the same.
        double[] ret2 = new double[ret.length];
        for(int i = 0; i < ret.length; i++) ret2[i] = ret[i];
        return(ret2);
    }

    public double[] getlogDs() {
        double[] ret = logd.getlogD();
        double[] ret2 = new double[ret.length];
        for(int i = 0; i < ret.length; i++) ret2[i] = ret[i];
        return(ret2);
    }

    public int getResultDomain(Object type) {
        return(2);
    }

    public int getResultCount(Object type) {
        return(1);
    }

    /**
     * Both types return a two-row table, with pH values in row 0 and the matching logD values in
     * row 1; n is ignored.
     */
    public Object getResult(Object type, int n) throws PluginException {
        String typestr = type.toString();
        if(typestr.equalsIgnoreCase(TITLE)) {
            return(new double[][] {getpHs(), getlogDs()});
        } else if(typestr.equalsIgnoreCase("reflogD")) {
            return(new double[][] {getRefpHs(), getReflogDs()});
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    /**
     * The string is read as a pH, and logD at that pH is returned as a Double whatever the type.
     */
    public Object getResult(Object type, String param) throws PluginException {
        double pH = 0;
        try {
            pH = Double.parseDouble(param);
        } catch (NumberFormatException e) {
            throw new PluginException("Argument string is not a pH value: " + param);
        }
        return(new Double(calclogD(pH)));
    }

    public String getResultAsString(Object type, int n, Object result) throws PluginException {
        if(!(result instanceof double[][])) throw new PluginException("Result is not a double[][] object: " + result);
        return(format((double[][])result, 3));
    }

    protected Molecule getImageMolecule() throws PluginException {
        return(getDisplayMolecule());
    }

    /**
     * Hydrogens are removed and ionic groups standardized first, and the molecule is dearomatized
     * so that aromatize starts from a non-aromatic form.
     */
    public void standardize(Molecule m) {
        dehydrogenize(m);
        standardizeIonicGroups(m);
        m.dearomatize();
        m.aromatize(1);
    }
}
