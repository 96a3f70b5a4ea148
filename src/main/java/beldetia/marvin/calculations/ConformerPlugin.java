package beldetia.marvin.calculations;

import beldetia.calculations.HBondViewer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/** 
 * Conformer calculation plugin. Generates conformers, the lowest energy conformer
 * or checks whether the molecule has a valid conformer.
 */

public class ConformerPlugin extends CalculatorPlugin {
    /**
     * Selects which calculation run performs. setParameters resets it, then the type list and
     * leconformercalculation may override it.
     */
    int calcType = CONFORMERS;
    private static final int CONFORMERS = 0;
    private static final int LECONFORMER = 1;
    private static final int HAS_VALID_CONFORMER = 2;
    public static final int OPTIMIZATION_VERY_LOOSE = 0;
    public static final int OPTIMIZATION_NORMAL = 1;
    public static final int OPTIMIZATION_STRICT = 2;
    public static final int OPTIMIZATION_VERY_STRICT = 3;
    /**
     * Holds the reason for the last empty result. getWarningMessage returns it only while the
     * conformer count is zero.
     */
    private String warningmsg = "";
    private static String[] TYPE_RANGE = new String[] {
        "structure", "structures", "count", "hasvalidconformer"
    };
    /**
     * Result types in request order. The default asks for all conformers at once, and the output
     * looks only at the first entry.
     */
    private Object[] types = new Object[] { "structures" };
    private Molecule mol = null;
    private Molecule leconformer = null;
    private Molecule[] conformers = null;
    private int count = 0;
    private String prehydrogenize = "";
    private String hyperfine = "";
    
    /**
     * These settings are kept as text because they are spliced directly into the clean option
     * strings built in the calculation methods.
     */
    private String maxNumberOfConformers = "100";
    private String timelimit = "900";
    private String optlimit = "1";
    private String diversity = "0.1";
    
    private double conformerEnergy = Double.NEGATIVE_INFINITY;
    private boolean existValidConformer;
    private MProgressMonitor progressMonitor = null;

    // shows Hydrogen Bonds ( on the conformers ) - calculated by HBondViewer plugin 
    private HBondViewer hbondViewer = null;
    private boolean hbondCalculationSelected = false;
    private int[] numberOfHBonds = null;
  // Hydrogen Bond DonorAcceptor atomIndexes
    private int[][][] hbondDAAtomIndexes = null;
    
    private boolean molHasHBonds = false;


    public ConformerPlugin() {
        this.hbondViewer = new HBondViewer();
    }

    public boolean validate(String key) {
        return "NTa4n9yA".equals(key);
    } 


    /**
     * Returns {@code false}
     * @return   {@code false}
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    
    /**
     * Sets a progress monitor that can be used to watch or cancel calculations.
     * @param progressMonitor  progress monitor
     */
    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }


    /**
     *  Parameters:
     *  <ul>
     *    <li>type: comma separated list of the following results:
     *        <ul>
     *            <li>[LIST]structure[/LIST]: returns the calculated conformers one by one
     *            <li>[LIST]structures[/LIST]: returns all calculated conformers
     *            <li>[LIST]count[/LIST]: returns the number of calculated conformers
     *            <li>[LIST]hasvalidconformer[/LIST]: Returns true if there is at least one valid conformer. The result is similar to a valency check.
     *        </ul>
     *  <li>optimization: optimization level (0=very loose, 1=normal, 2=strict, 3=very strict)
     *  <li>timelimit: Timelimit in seconds (default: 900).
     *  <li>maxconformers: maximum number of stored conformers (default: 100).
     *  <li> diversity : conformers with close rmsd are considered as same conformers (default: 0.1).
     *  <li> hyperfine : performs hyperfine optimization giving lower energy conformers
     *  <li> leconformercalculation : if true, only the lowest energy conformer is calculated
     *  <li> prehydrogenize : if true, hydrogens are added to the structure before clean
     *  <li> hbonds : Displays the Hydrogen Bonds on the conformers.
     *       The Hydrogen Bonds are calculated by the HBondViewer plugin.
     *  </ul>
     * @throws PluginException
     */
    public void setParameters(Properties p) throws PluginException {
        // Reset first so a hasvalidconformer or lowest-energy choice from an earlier call does not
        // carry over.
        calcType = CONFORMERS;
        String s = p.getProperty("type");
        if (s != null) {
            // For example "count,structures" gives two result types. Each is checked against
            // TYPE_RANGE before it is stored, so an unknown type fails here rather than in
            // getResult.
            StringTokenizer tok = new StringTokenizer(s, ",");
            types = new Object[tok.countTokens()];
            for(int i = 0; tok.hasMoreTokens(); ) {
                String tmp = tok.nextToken();
                checkType(tmp, TYPE_RANGE);
                types[i++] = tmp;
                if (tmp.equalsIgnoreCase("hasvalidconformer")) {
                    calcType = HAS_VALID_CONFORMER;
                }
            }
        } else {
            types = new Object[] { "structures" };
        }
        
        optlimit = p.getProperty("optimization", "1");
        maxNumberOfConformers = p.getProperty("maxconformers", "100");
        timelimit = p.getProperty("timelimit", "900");
        
        diversity = p.getProperty("diversity", "0.1");
        setHyperfine("true".equalsIgnoreCase(p.getProperty("hyperfine", "")));
        // Applied after the type list, so leconformercalculation=true overrides hasvalidconformer.
        setLowestEnergyConformerCalculation("true".equalsIgnoreCase(p.getProperty("leconformercalculation")));
        hbondCalculationSelected = "true".equalsIgnoreCase(p.getProperty("hbonds"));
        
        // Only the text "true", in any case, turns the flag on. An absent property leaves it off.
        setPrehydrogenize("true".equalsIgnoreCase(p.getProperty("prehydrogenize", "[prehydrogenize]")));
    }


    /**
     *
     * @param mol molecule
     * @throws PluginException
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        // Reactions and molecules with R-groups are rejected before run, so the calculations only
        // see plain molecules.
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }


    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }


    /**
     * Runs the calculation.
     * @return false if error occured
     * @throws PluginException
     */
    public boolean run() throws PluginException {
        // The license is checked on every run, before any cleaning starts.
        checkLicense();
        if (calcType == CONFORMERS) {
            boolean ok = calculateConformers(mol);
            if (!ok) {
                return false;
            }
        } else if (calcType == LECONFORMER) {
            boolean ok = calculateLowestEnergyConformer(mol);
            if (!ok) {
                return false;
            }
        } else if (calcType == HAS_VALID_CONFORMER) {
            existValidConformer = calculateHasValidConformer(mol);
        }
        // H-bonds are computed on whatever conformers holds, including the one-element array from
        // the lowest-energy mode.
        if (hbondCalculationSelected && conformers != null) {
            molHasHBonds = calculateHBonds(conformers);
        }
        return true;
    }
    
    
    /**
     * Calculates lowest energy conformer only.
     * @param v flag
     */
    public void setLowestEnergyConformerCalculation(boolean v) {
        // This only switches the mode on. Passing false does not restore conformer mode;
        // setParameters does that by resetting calcType.
        if (v) {
            calcType = LECONFORMER;
        }
    }


    public void setMaxNumberOfConformers(int n) {
        maxNumberOfConformers = Integer.toString(n);
    }


    public void setTimelimit(int t) {
        timelimit = Integer.toString(t);
    }


    public void setDiversity(double t) {
        diversity = Double.toString(t);
    }
    
    public void setOptimization(int opt) throws PluginException {
        // Only the four OPTIMIZATION_ constants, 0 to 3, are accepted. The value becomes the L{}
        // option of the clean string.
        if(opt < OPTIMIZATION_VERY_LOOSE || opt > OPTIMIZATION_VERY_STRICT) {
            throw new PluginException("Optimization value must be 0, 1, 2 or 3.");
        }
        optlimit = Integer.toString(opt);
    }

    public void setPrehydrogenize(boolean p) {
        if(p) {
            // The bracketed tag is appended unchanged to the clean option string. An empty value
            // leaves the option out.
            prehydrogenize = "[prehydrogenize]";
        } else {
            prehydrogenize = "";
        }
    }


    public void setHyperfine(boolean p) {
        if(p) {
            hyperfine = "[hyperfine]";
        } else {
            hyperfine = "";
        }
    }


    /**
     * Ignored call.
     */
    public void useOldAlgorithm(boolean useOldAlgorithm) {
    }
    

    private Molecule[] calcConformersCallback(Molecule mol) throws PluginException {
    	try {
            // Clean3D is loaded by name at run time. A SecurityException from loading or from the
            // callback becomes a PluginException.
            Object o = MarvinModule.load("Clean3D", null);
            CallbackIface clean = (CallbackIface)o;
    	    return (Molecule[])clean.callback("calcConformers", mol);
        } catch (SecurityException e) {
            throw new PluginException("Security exception.");
        }
    }

    /**
     * calculate the conformers. 
     * @param mol
     * @return true if calculation was successful
     * @throws PluginException
     */    
	private boolean calculateConformers(Molecule mol) throws PluginException {
        // Cleaning works on a copy with its document, so the caller's molecule keeps its
        // coordinates.
        mol = mol.cloneMoleculeWithDocument();
        // With default settings and no flags the options are
        // "c3[ca]{100}{100}[timelimit]{900}L{1}[diversity]{0.1}E". maxNumberOfConformers fills
        // both braces.
        mol.clean(3, "c3" + prehydrogenize + hyperfine +
            "[ca]{" + maxNumberOfConformers + "}{" + maxNumberOfConformers + "}" +
            "[timelimit]{" + timelimit + "}L{" + optlimit + "}[diversity]{" + diversity + "}E", progressMonitor);
        // The Energy property carries either one of the status markers checked below or the
        // computed energy.
        String s = mol.getProperty("Energy");
        if (s.equals("CLEAN3D_ABORTED")) {
            warningmsg = "Timelimit exceeded or calculation aborted by user.";
            // Zeroing count makes getWarningMessage report this message.
            count = 0;
            return false;
        }
        if (s.equals("CLEAN3D_FAILED")) {
            warningmsg = "No valid conformer or structure generation failed.";
            count = 0;
            return false;
        }
        // The conformers themselves are fetched from the cleaned copy through the Clean3D
        // callback.
        conformers = calcConformersCallback(mol);
        if (conformers != null) {
            count = conformers.length;
        } else {
            count = 0;
        }
        if (count == 0) {
            warningmsg = "No conformers.";
        }
        return true;
    }


    /**
     * calculate the lowest energy conformer. 
     * @param mol
     * @return true if calculation was successful
     * @throws PluginException
     */
    private boolean calculateLowestEnergyConformer(Molecule mol) throws PluginException {
        leconformer = mol.cloneMoleculeWithDocument();
        // With defaults and no flags this gives "c3S{fine}L{1}[timelimit]{900}E". No conformer
        // limit or diversity is passed in this mode.
        String conf = "c3" + prehydrogenize + hyperfine + "S{fine}L{" + optlimit + "}" + "[timelimit]{" + timelimit + "}" + "E";
        leconformer.clean(3, conf, progressMonitor);
        String s = leconformer.getProperty("Energy");
        if (s.equals("CLEAN3D_ABORTED")) {
            warningmsg = "Timelimit exceeded or calculation aborted by user.";
            leconformer = null;
            count = 0;
            return false;
        }
        if (s.equals("CLEAN3D_FAILED")) {
            warningmsg = "No valid conformer or structure generation failed.";
            leconformer = null;
            count = 0;
            return false;
        }
        count = 1;
        // Wrapped in a one-element array so that getStructure(0), the display and the H-bond code
        // treat it like a conformer list.
        conformers = new Molecule[] {leconformer};
        return true;
    }

    /**
     * calculate hasvalidconformer
     * @param mol
     * @return boolean
     * @throws PluginException
     */
   
    private boolean calculateHasValidConformer(Molecule mol) throws PluginException {
        // Asks for a single conformer only. No progress monitor or time limit is given, so this
        // check cannot be cancelled through the monitor.
        String conf = "[ca]{1}{1}E";
        Molecule m = mol.cloneMolecule();
        m.clean(3, conf, null);
        String s = m.getProperty("Energy");
        if (s.equals("CLEAN3D_ABORTED")) {
            return false;
        }
        if (s.equals("CLEAN3D_FAILED")) {
            return false;
        }
        return true;
    }


    /**
     * exists at least one conformer.
     * @return true if exists at least one conformer
     * @throws PluginException
     */
    public boolean hasValidConformer() throws PluginException {
        return existValidConformer;
    }


    /**
     *
     * @return lowest energy conformer on success; {@code null} otherwise
     */
    public Molecule getLowestEnergyConformer() {
        return leconformer;
    }
    

    /**
     *
     * @return energy value of the lowest energy conformer
     */
    public double getEnergy() {
        // Valid only after a successful lowest-energy run, because leconformer is null otherwise.
        // The property must hold a number, not a status marker.
        return Double.parseDouble(leconformer.getProperty("Energy"));
    }

    /**
     * Returns the particular conformer energy value.
     * @param i conformerIndex
     * @return energy 
     */
    public double getEnergy(int i) {
    	return Double.parseDouble(conformers[i].getProperty("Energy"));
    }

    /**
     * Calculates the Hydrogen Bonds of each conformer. The <code>HBondViewer</code> plugin calculates them
     * @return true if Hydrogen Bonds exists
     */
     private boolean calculateHBonds(Molecule[] mols) {
        boolean hasHBonds = false;
        // Arrays are sized per conformer. hbondDAAtomIndexes[i] stays null for a conformer without
        // bonds, so callers check hasHBondsConformer first.
        this.numberOfHBonds = new int[mols.length];
        this.hbondDAAtomIndexes = new int[mols.length][][];
        // Each molecule is given to the viewer as a single structure, so its results are read from
        // conformer index 0.
        hbondViewer.setTakeConformers(false);
        for(int i = 0; i < mols.length; i++) {
            hbondViewer.setMolecule(mols[i]);
            hbondViewer.calcDACouples();
            if(hbondViewer.getConformerCount() == 0) {
                this.numberOfHBonds[i] = 0;
            }
            else {
                this.numberOfHBonds[i] = hbondViewer.getHBondCountOfConformer(0);
                // Set as soon as any molecule has at least one hydrogen bond.
                hasHBonds = hasHBonds || this.numberOfHBonds[i] > 0;
                this.hbondDAAtomIndexes[i] = new int[this.numberOfHBonds[i]][];
                for(int j = 0; j < this.numberOfHBonds[i]; j++) {
                    this.hbondDAAtomIndexes[i][j] = new int[2];
                    this.hbondDAAtomIndexes[i][j][0] = hbondViewer.getADCoupleOfConformer(0,j)[0];
                    this.hbondDAAtomIndexes[i][j][1] = hbondViewer.getADCoupleOfConformer(0,j)[1];
                }
            }
        }
        return hasHBonds;
    }
    
     /**
      * Checks if a conformer has Hydrogen Bonds or not
      * @param index the index of the calculated conformers array
      * @return true if the selected molecule (from the conformers) has an Hydrogen Bond otherwise false
      */
    boolean hasHBondsConformer(int index) {
        return (this.numberOfHBonds[index] != 0);
    }
    
    /**
     * Returns the <code>index</code>th conformer Hydrogen Bond count
     * @param index of the pre-calculated conformers
     * @return int Hydrogen bond count
     */
    int getHBondCountOfConformer(int index) {
        return this.numberOfHBonds[index];
    }

    /**
     * Returns the pair of donor-acceptor atoms (as atom indexes) forming an hydrogen bond of the given conformer.
     * Based on the <code>getADCoupleOfConformer</code> method of the <code>HBondViewer</code> plugin
     * @param conformerIndex the index of the conformer
     * @param HBondIndex the hydrogen bond's index
     * @return A two element array of atom indices in the molecule returned by getConformer(conformerIndex).
     */
    int[] getHBondOfConformer(int conformerIndex,int HBondIndex) {
        return hbondDAAtomIndexes[conformerIndex][HBondIndex];
    }
    
    /**
     * Sets if the result molecules should display the Hydrogen Bonds calculated
     * by the <code>HBondViewer</code> plugin
     * @param display 
     */
    void setHBondCalculation(boolean display) {
        this.hbondCalculationSelected = display;
    }
    
    /**
     * There are Hydrogen Bonds  on the molecules and should be displayed
     * @return true if the molecule's HBondExists and also should be displayed 
     */
    boolean getDisplayHBonds() {
        return hbondCalculationSelected && molHasHBonds;
    }
    
    /**
     *  Returns the number of calculated conformers.
     */
    public int getConformerCount() {
        return getStructureCount();
    }

    int getStructureCount() {
    	return count;
    }
    

    public Molecule getConformer(int ind) {
        Molecule ret = getStructure(ind);
        // Clears the descriptor property on the stored molecule itself, so later getStructure
        // calls also return it without the property.
        ret.setProperty("Clean3DConformersDescriptor", null);
        return ret;
    }
    
    
    Molecule getStructure(int i) {
        return conformers[i];
    }


    public Molecule[] getConformers() {
        Molecule[] ret = getStructures();
        // As in getConformer, the stored molecules lose the descriptor property.
        for (int i = 0; i < ret.length; i++) {
            ret[i].setProperty("Clean3DConformersDescriptor", null);
        }
        return ret;
    }


    Molecule[] getStructures() {
        return conformers;
    }


    public Object[] getResultTypes() {
        return types;
    }


    public String getTypeString(Object type) {
    	String t = type.toString().toLowerCase();
    	if (t.equals("structure")) {
            return "Conformer";
    	} else if (t.equals("structures")) {
            return "Conformers";
    	} else if (t.equals("count")) {
            return "Conformer count";
    	} else if (t.equals("hasvalidconformer")) {
            return "Has valid conformer";
    	}
    	return type.toString();
    }


    public int getResultDomain(Object type) {
        return 2;
    }


    public int getResultCount(Object type) {
        // The structure type yields one result per conformer. Every other type is a single result.
        return type.toString().equalsIgnoreCase("structure") ? getConformerCount() : 1;
    }
    
    
    public Object getResult(Object type, int ind) throws PluginException {
        String t = type.toString();
        if (t.equalsIgnoreCase("structure")) {
            return getStructure(ind);
        } else if(t.equalsIgnoreCase("structures")) {
            return getStructures();
    	} else if(t.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        } else if(t.equalsIgnoreCase("hasvalidconformer")) {
        	return new Boolean(hasValidConformer());
        }
        throw new PluginException("Unknown type: " + type);
    }


    public String getResultAsString(Object type, int ind, Object res) throws PluginException {
        if(res instanceof Molecule) {
            // Several molecules are written one after another as SDF records.
            return ((Molecule)res).toFormat("sdf:-a");
        } else if(res instanceof Molecule[]) {
            Molecule[] mols = (Molecule[])res;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mols.length; i++) {
                sb.append(mols[i].toFormat("sdf:-a"));
            }
            return new String(sb);
        } else if(res instanceof Boolean) {
        	return String.valueOf(((Boolean)res).booleanValue());
        } else if(res instanceof Integer) {
        	return res.toString();
        }
        throw new PluginException("Result should be a molecule, integer or boolean object\ninstead of: " + res);
    }


    public void standardize(Molecule mol) {
    }


    public String getWarningMessage() {
        // The warning is shown only when there is nothing to return. A nonempty result hides any
        // earlier message.
        return getConformerCount() == 0 ? warningmsg : "";
    }
}
