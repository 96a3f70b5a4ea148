package beldetia.marvin.calculations;

import beldetia.calculations.TPSA;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * TPSA plugin is calculated the topological polar surface area (PSA) of the molecule, based on
 * the contributions of polar atoms and common groups, also considering the H attached
 * to polar atoms.
 * The following algorithm is applied, if a fragmented molecule is given:
 * <ol>
 * <li value="1"> molecule contains 1 structural fragment: PSA of counter-ion is ignored</li>
 * <li value="2"> molecule contains more structural fragments: the counter ion is always
 * treated separately an its contribution is ignored. The parent(s) are calculated
 * together (not individually and added independently). </li>
 * </ol>
 *
 *
 * For further information on the PSA method see the following citations:<br>
 * <ul>
 * <li value="1">J.C. Prasanna, S.G. Ertl: TPSA - A fast and effective method for prediction
 * of the polar surface area for druglike molecules, 2000    </li>
 * <li value="2">J.Chem.Inf.Comp.Sci, 40, 361-4 (2000) Predicting Druglike Properties:
 * Calculation of Molecular Polar Surface Area   </li>
 * <li value="3">ACS National meeting, San Francisco, April 1999   </li>
 * <li value="4">Peter Ertl, Bernhard Rohde, and Paul Selzer, "Fast Calculation
 * of Topological Polar Surface Area: a New Tool for the Discovery of Drug Candidates
 * with Improved Bioavailability", In: Abstracts of Papers, Part 1: 217th ACS National
 * Meeting, Anaheim, CA, United States, March 21-25, 1999 (1999), CINF-015.</li>
 * </ul>
*/
public class TPSAPlugin extends MajorMicrospeciesAccessorPlugin{

    private static String[] TYPE_RANGE = { "psa"};
    private Object[] types = {"psa"};
    private TPSA tpsa = null;

    /**
     * Constructor of the class.
     */
    public TPSAPlugin() {
        tpsa = new TPSA();
    }

	/**
	 * Sets the parameter for the plugin. It is possible to define the double precision.
	 *  @param param Property of the parameters
	 */
    public void setParameters(Properties param) throws PluginException {
        // The superclass parameters are applied first, then the optional "precision" value used by
        // format().
        super.setParameters(param);
        setDoublePrecision(param.getProperty("precision"));
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if(mol.isReaction()) {
            throw new PluginException("Calculation is not defined for reactions.");
        } else if(isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        tpsa.setMolecule(mol);
    }

    /**
     * Calculates the topological polar surface area.
     *
     * @return <code>true</code> if no critical error occurred
     */
    public boolean run() throws PluginException {
        // run() returns false when the calculation raises its critical error flag, and
        // getErrorMessage then reports the inconsistent structure.
        tpsa.calcTPSA();
        return !tpsa.getCriticalErrorFlag();
    }

    public String getErrorMessage() {
        if(tpsa.getCriticalErrorFlag()){
            return "Inconsistent molecular structure.";
        }
        return "";
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return 2;
    }

    public int getResultCount(Object type) {
        return 1;
    }

   /** Returns the topological polar surface area of the molecule
    * @return  value of the PSA
    */
    public double getTPSA() {
        return getSurfaceArea();
    }

    public double getSurfaceArea(){
        return tpsa.getTPSA();
    }

    /**
     * Type and index are ignored, because there is only one result, the surface area.
     */
    public Object getResult(Object type, int index) throws PluginException {
        return new Double(getSurfaceArea());
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if(result instanceof Double) {
            return format(((Double)result).doubleValue());
        } else {
            throw new PluginException("Result is not a Double object: "+result);
        }
    }

    public String getTypeString(Object type) {
        return "Polar surface area";
    }

    /**
     * The display molecule carries the formatted area in its "psa" property, using the same
     * precision as getResultAsString.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule ret = getDisplayMolecule();
        ret.setProperty("psa", format(getSurfaceArea()));
        return ret;
    }

}
