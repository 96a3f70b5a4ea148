/*
 * Exposes elemental-analysis results of one molecule (average and exact mass, several formula
 * styles, percentage composition and atom counts) through the calculator plugin interface,
 * delegating every value to a single ElementalAnalyser. setParameters reads the options into the
 * selected result types, a display precision and optional atomic-number and mass-number filters.
 * setInputMolecule hands the molecule to the analyser, and run does no work, so each getResult
 * call computes its value on request from the analyser's current molecule. getResultAsString
 * formats the masses, and getResultMolecule copies each selected result as a string property onto
 * the display molecule.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.ElementalAnalyser;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Calculates different properties of a molecule (using ElementalAnalyser),
 * such as mass, exact mass, formula, etc.
 */
public class ElementalAnalyserPlugin extends CalculatorPlugin {

    /**
     * Accepted type names; setParameters validates each requested type against this list through
     * checkType, after mapping "exact mass" to "exactmass".
     */
    private static String[] TYPE_RANGE = {
				"mass",
				"exactmass",
				"formula",
				"isotopeformula",
				"dotdisconnectedformula",
				"composition",
				"isotopecomposition",
				"atomcount"
				};

    /* Types evaluated by default */
    private Object[] types = {
        "mass", "exactmass", "formula", "composition" };

    /**
     * Holds the molecule last passed to setInputMolecule; every getter reads from it, so results
     * refer to that molecule until the next setInputMolecule call.
     */
    private ElementalAnalyser elemanal;
    /**
     * -1 means no precision option was given: compositions then use 2 decimals and masses use the
     * analyser's own suggested precision.
     */
    private int precision = -1;
    /**
     * Atomic-number filter for the atom count; -1 counts all atoms.
     */
    private int atno = -1;
    /**
     * Mass-number filter, consulted by getResult only when atno is also set.
     */
    private int massno = -1;
    /**
     * Set from the "single" option; when true, handlesMultiFragmentMolecules returns false.
     */
    private boolean single = false;

    public ElementalAnalyserPlugin() {
        elemanal = new ElementalAnalyser();
    }

    /**
     * Precision and both atom filters are reset to -1 on every call, so values from an earlier
     * call don't carry over; types is replaced only when a "type" option is present, otherwise the
     * previous or default list stays.
     */
    public void setParameters(Properties options) throws PluginException {
        single = "true".equalsIgnoreCase(options.getProperty("single"));
        precision = -1;
        atno = -1;
        massno = -1;
        String s = options.getProperty("type");
        if (s != null) {
            // Example: "mass,exact mass,formula" gives types {"mass", "exactmass", "formula"};
            // tokens are not trimmed, so a token with surrounding spaces reaches checkType
            // unchanged.
            StringTokenizer tok = new StringTokenizer(s, ",");
            types = new Object[tok.countTokens()];
            int i = 0;
            while (tok.hasMoreTokens()) {
                s = tok.nextToken();
                if (s.equalsIgnoreCase("exact mass")) {
                    s = "exactmass";
                }
                checkType(s, TYPE_RANGE);
                types[i++] = s;
            }
        }
        s = options.getProperty("precision");
        if (s != null) {
            // A non-numeric value throws NumberFormatException, which is not wrapped in a
            // PluginException.
            precision = Integer.parseInt(s);
        }
        // Called even when the option is absent, in which case s is null here.
        setDoublePrecision(s);

        // "atno" is read after "z", so it wins when both are given; likewise "massno" overrides
        // "m".
        s = options.getProperty("z");
        if (s != null) {
            atno = Integer.parseInt(s);
        }
        s = options.getProperty("atno");
        if (s != null) {
            atno = Integer.parseInt(s);
        }
        s = options.getProperty("m");
        if (s != null) {
            massno = Integer.parseInt(s);
        }
        s = options.getProperty("massno");
        if (s != null) {
            massno = Integer.parseInt(s);
        }
    }

    public boolean handlesMultiFragmentMolecules() {
        return !single;
    }

	/**
	 * Runs the base checks first, then rejects reactions and molecules with R-groups.
	 */
	public void checkMolecule(Molecule mol) throws PluginException {
	    super.checkMolecule(mol);
		if (mol.isReaction()) {
			throw new PluginException("Calculation result is not defined for reactions.");
		}
		if (isRgrouped(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
		}
	}


    /**
     * Abstract method from CalculatorPlugin.
     * Sets the input molecule to the Elemental Analyser.
     *
     * @param	mol		molecule
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        elemanal.setMolecule(mol);
    }

    public double getMass() {
        return elemanal.mass();
    }

    public double getExactMass() {
        return elemanal.exactMass();
    }

    public String getFormula() {
        return elemanal.formula();
    }

    public String getIsotopeFormula() {
        return elemanal.isotopeFormula();
    }

    public String getDotDisconnectedFormula() {
        return elemanal.dotDisconnectedFormula();
    }

    public String getComposition() {
        // Example: precision=4 passes 4 to the analyser, while an unset precision (-1) passes 2.
        int pr = (precision >= 0) ? precision : 2;
        return elemanal.composition(pr);
    }

    public String getIsotopeComposition() {
        int pr = (precision >= 0) ? precision : 2;
        return elemanal.isotopeComposition(pr);
    }

    public int getAllAtomCount() {
        return elemanal.atomCount();
    }

    public int getAtomCount(int atno) {
        return elemanal.atomCount(atno);
    }

    public int getAtomCount(int atno, int massno) {
        return elemanal.atomCount(atno, massno);
    }

    /**
     * Abstract method from CalculatorPlugin.
     * Returns the result of the calculation for the given type.
     *
     * @param	type	type of result required
     * @param	index	specifies which element of the result should be given
     * @return	Object	result expressed as Object
     */
    public Object getResult(Object type, int index) throws PluginException {
        // index is ignored because every type has a single result. Matching is case-insensitive,
        // and several types also accept a spelling with spaces.
        String s = type.toString();
        if (s.equalsIgnoreCase("mass")) {
            return new Double(getMass());
        }
        else if (s.equalsIgnoreCase("exactmass")) {
            return new Double(getExactMass());
        }
        else if (s.equalsIgnoreCase("formula")) {
            return getFormula();
        }
        else if (s.equalsIgnoreCase("isotopeformula") ||
                 s.equalsIgnoreCase("isotope formula")) {
            return getIsotopeFormula();
        }
        else if (s.equalsIgnoreCase("dotdisconnectedformula") ||
                 s.equalsIgnoreCase("dot-disconnected formula")) {
            return getDotDisconnectedFormula();
        }
        else if (s.equalsIgnoreCase("composition")) {
            return getComposition();
        }
        else if (s.equalsIgnoreCase("isotopecomposition") ||
                 s.equalsIgnoreCase("isotope composition")) {
            return getIsotopeComposition();
        }
        else if (s.equalsIgnoreCase("atomcount") ||
                 s.equalsIgnoreCase("atom count")) {
            // No atno gives the total atom count. atno together with massno >= 0 counts only that
            // isotope, for example atomCount(6, 13). Otherwise all atoms of that element are
            // counted.
            if (atno < 0) {
                return new Integer(getAllAtomCount());
            }
            else if (massno >= 0) {
                return new Integer(getAtomCount(atno, massno));
            }
            else {
                return new Integer(getAtomCount(atno));
            }
        }
        throw new PluginException("Unknown type: " + type);
    }

    /**
     * Returns an atom count whatever the type, parsing args as "Z" or "Z.M"; the local atno and
     * massno hide the fields. Example: "6.13" gives massno 13 and atno 6, hence atomCount(6, 13);
     * "8" gives atomCount(8); null gives the total count.
     */
    public Object getResult(Object type, String args) throws PluginException {
        int atno = -1;
        int massno = -1;
        if (args != null) {
            try {
                // The text after the first dot is the mass number and the text before it the
                // atomic number; any non-integer part is reported as an invalid argument string.
                int dot = args.indexOf(".");
                if (dot != -1) {
                    massno = Integer.parseInt(args.substring(dot + 1));
                    atno = Integer.parseInt(args.substring(0, dot));
                }
                else {
                    atno = Integer.parseInt(args);
                }
            } catch (NumberFormatException e) {
               throw new PluginException("Argument string is invalid: " + args);
            }
        }
        // Only positive values select a filter, so "0" or "0.0" yields the total atom count.
        if (atno > 0) {
            if (massno > 0) {
                return new Integer(elemanal.atomCount(atno, massno));
            }
            else {
                return new Integer(elemanal.atomCount(atno));
            }
        }
        return new Integer(elemanal.atomCount());
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        String s = type.toString();
        if (s.equalsIgnoreCase("mass")) {
            // With no precision option, the formatting precision is taken from the analyser's mass
            // precision; an explicit precision already applied through setDoublePrecision is left
            // as is.
            if (precision == -1) {
                setDoublePrecision(elemanal.massPrecision(), true);
            }
            return format(((Double)result).doubleValue());
        }
        else if (s.equalsIgnoreCase("exactmass") ||
                 s.equalsIgnoreCase("exact mass")) {
            if (precision == -1) {
                setDoublePrecision(elemanal.exactMassPrecision(), true);
            }
            return format(((Double)result).doubleValue());
        }
        else {
            // Formula, composition and count results are shown through toString.
            return result.toString();
        }
    }

    /**
     * Every type yields exactly one value, matching index being ignored in getResult.
     */
    public int getResultCount(Object type) {
        return 1;
    }

    /**
     * Domain 2 marks a molecule-level result for every type here; GeometryPlugin uses domain 1 for
     * per-atom values.
     */
    public int getResultDomain(Object type) {
        return 2;
    }

    public Object[] getResultTypes() {
        return types;
    }

    public String getTypeString(Object type) {
        // Example: for atomcount with atno 8 and massno 18 the label is "Atom count (" + the
        // symbol of element 8 + ") (m=18)". Unknown types come back lowercased.
        String s = type.toString().toLowerCase();
        if (s.equals("mass")) {
            return "Mass";
        }
        else if (s.equals("exactmass")) {
            return "Exact mass";
        }
        else if (s.equals("formula")) {
            return "Formula";
        }
        else if (s.equals("isotopeformula")) {
            return "Isotope formula";
        }
        else if (s.equals("dotdisconnectedformula")) {
            return "Dot-disconnected formula";
        }
        else if (s.equals("composition")) {
            return "Composition";
        }
        else if (s.equals("isotopecomposition")) {
            return "Isotope composition";
        }
        else if (s.equals("atomcount")) {
            String ret = "Atom count";
            if (atno != -1) {
                ret += " (" + MolAtom.symbolOf(atno) + ")";
            }
            if (massno != -1) {
                ret += " (m=" + massno + ")";
            }
            return ret;
        }
        return s;
    }

    /**
     * No separate calculation is needed here; the results are computed
     * by the Elemental Analyser on request.
     *
     * @return	boolean	always true
     */
    public boolean run() throws PluginException {
        return true;
    }

    public Molecule getResultMolecule() throws PluginException {
        // Writes one property per selected type onto the display molecule, keyed by the type
        // string as configured and valued by the formatted result at index 0.
        Molecule er = getDisplayMolecule();
        int rcount = types.length;
        for (int i=0; i<rcount; i++) {
            Object type = types[i];
            Object result = getResult(type, 0);
            er.setProperty(type.toString(),
                           getResultAsString(type, 0, result));
        }
        return er;
    }

    /**
     * No standardization is applied to the input molecule.
     *
     * @param   p       input molecule
     */
    public void standardize(Molecule p) {
    }
}
