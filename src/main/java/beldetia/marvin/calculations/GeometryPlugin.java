/*
 * Computes 3D geometry descriptors of a molecule (Dreiding energy, interatomic distance, bond
 * angle, dihedral angle, per-atom steric hindrance and an intramolecular H-bond count) by
 * delegating to a Geometry instance. setParameters fixes the result types, the conformer mode, the
 * optimization level and a 1-based atom list that is stored 0-based. setInputMolecule passes the
 * molecule to Geometry, and run must be called before any result is read, since it builds the
 * lowest-energy conformer or the Dreiding energy and then the H bonds. Molecule-level results
 * (domain 2) become properties on the 3D molecule, while per-atom hindrance (domain 1) becomes
 * atom labels on display-molecule copies in getResultMolecules.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Geometry;
import beldetia.calculations.HBondViewer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import beldetia.util.StringParseUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Calculates different properties of a molecule (using Geometry class),
 * such as conformation energy with Dreiding force-field, distance between
 * atoms, angle between bonds, dihedral angle of two bonds, and steric
 * hindrance around an atom.
 */
public class GeometryPlugin extends CalculatorPlugin {

    /**
     * Accepted names; each requested token is lowercased and passed through removeWhitespace
     * before checkType compares it to this list.
     */
    private static String[] TYPE_RANGE = {
				"dreidingenergy",
				"distance", "angle", "dihedral", "hindrance"
				};

    /* Types evaluated by default */
    private Object[] types = {
        "dreidingenergy", "distance", "angle", "dihedral", "hindrance"
    };

    /**
     * Returned by getRemark when the types array is null or empty.
     */
    private static final String NO_TYPE_SELECTED_REMARK = "No calculation type selected in the options dialog.";
    /**
     * Set by run() of this instance. It is never cleared.
     */
    private String warningmsg = "";

    private Geometry geometry = null;
    /**
     * "if2D" takes the lowest-energy conformer only for inputs of dimension 2 or less, and
     * "always" takes it for every input; any other value works on the given coordinates.
     */
    private String calculateForLEConformer = "if2D";
    /**
     * Read by run only on the non-conformer path, where it decides whether the Dreiding energy is
     * computed.
     */
    private boolean calculateEnergy = false;
    /**
     * Zero-based atom indexes from the "atoms" option or from getResult(type, args); distance,
     * angle and dihedral need exactly 2, 3 or 4 of them.
     */
    private int[] atoms;

    private HBondViewer hbondViewer = null;
    private boolean hbondCalculationSelected = false;
    private int numberOfHBonds = 0;
    /**
     * One two-element atom-index pair per H bond found in conformer 0; filled by calculateHBonds
     * and read by GeometryPluginDisplay through getHBond.
     */
    private int[][] hbondDAAtomIndexes = null;
    /**
     * Result of the last H-bond calculation made in run.
     */
    private boolean molHasHBonds = false;


    public GeometryPlugin() {
        geometry = new Geometry();
    }


    public boolean validate(String key) {
        return "VALIDATION_KEY_PLACEHOLDER".equals(key);
    }

    /**
     * types is replaced only when a "type" option is present. Optimization defaults to 1 and the
     * conformer mode to "if2D"; a non-numeric optimization value throws NumberFormatException
     * unwrapped.
     */
    public void setParameters(Properties options) throws PluginException {
        String s = options.getProperty("type");
        if (s != null) {
            StringTokenizer tok = new StringTokenizer(s, ",");
            types = new Object[tok.countTokens()];
            int i = 0;
            while (tok.hasMoreTokens()) {
                s = removeWhitespace(tok.nextToken().toLowerCase());
                checkType(s, TYPE_RANGE);
                // Selecting dreidingenergy switches on the energy calculation in run; this loop
                // never switches it back off.
                if (s.equals("dreidingenergy")) {
                    setCalculateEnergy(true);
                }
                if (s.equals("hbondcount")) {
                    setHBondCalculation(true);
                }
                types[i++] = s;
            }
        }
        setDoublePrecision(options.getProperty("precision"));
        calculateForLEConformer = options.getProperty("calcforleconformer", "if2D");
        setOptimization(Integer.parseInt(options.getProperty("optimization", "1")));
        String atoms = options.getProperty("atoms");
        if (atoms != null) {
            try {
                // Atom numbers in the option are 1-based; setAtoms turns them into indexes.
                setAtoms(new StringParseUtil().parseInts(atoms));
            } catch (NumberFormatException nfe) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
    }

    /**
     * Decrements each entry in place, so "1,3" becomes {0, 2}. An entry of 0 or less throws;
     * entries before it are already decremented, but atoms keeps its old value. The passed array
     * itself is stored.
     */
    private void setAtoms(int[] newatoms) throws PluginException {
        for (int i = 0; i < newatoms.length; i++) {
            if (--newatoms[i] < 0) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
        atoms = newatoms;
    }

    public void setProgressMonitor(MProgressMonitor mpm) {
        geometry.setProgressMonitor(mpm);
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }


	/**
	 * Runs the base checks, then rejects reactions and molecules with R-groups.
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


    /** Sets the input molecule to the Geometry module. */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        geometry.setMolecule(mol);
    }

    public void setCalculateEnergy(boolean b) {
        calculateEnergy = b;
    }

    private boolean getCalculateEnergy() {
        return calculateEnergy;
    }


    /**
     * Specifies whether to calculate energy of the given molecule or its
     * lowest energy conformer. According to the value of this param
     * it will take the lowest energy conformer in case of 2D input molecule.
     * @param mode  "if2D", "always" or "none"
     */
    public void setCalculateForLEConformer(String mode) {
        calculateForLEConformer = mode;
    }


    public void setOptimization(int optimization) {
        geometry.setOptimization(optimization);
    }


    /** Calculates the conformer with lowest energy. */
    private boolean calculateLowestEnergyConformer() {
        return geometry.calculateLowestEnergyConformer();
    }

    public Molecule getLowestEnergyConformer() {
        return geometry.getLowestEnergyConformer();
    }

    private void calculateDreidingEnergy() {
        geometry.calculateDreidingEnergy();
    }

    public double getDreidingEnergy() {
        return geometry.dreidingEnergy();
    }

    public double getDistance(int i1, int i2) {
        return geometry.distance(i1, i2);
    }

    /**
     * Each array form demands exactly the number of atoms its measure uses and throws otherwise.
     */
    public double getDistance(int[] i) throws PluginException {
        if (i.length != 2) {
            throw new PluginException("Atoms are not set properly for distance calculation.");
        }
        return geometry.distance(i[0], i[1]);
    }

    public double getAngle(int i1, int i2, int i3) {
        return geometry.angle(i1, i2, i3);
    }

    public double getAngle(int[] i) throws PluginException {
        if (i.length != 3) {
            throw new PluginException("Atoms are not set properly for angle calculation.");
        }
        return geometry.angle(i[0], i[1], i[2]);
    }

    public double getDihedral(int i1, int i2, int i3, int i4) {
        return geometry.dihedral(i1, i2, i3, i4);
    }

    public double getDihedral(int[] i) throws PluginException {
        if (i.length != 4) {
            throw new PluginException("Atoms are not properly set for dihedral calculaton.");
        }
        return geometry.dihedral(i[0], i[1], i[2], i[3]);
    }

    public double getStericHindrance(int atomindex) {
        return geometry.stericHindrance(atomindex);
    }

    /**
     * Works on the given conformation only (conformers are switched off) and reads conformer 0.
     * The count is reset first so an earlier result can't remain; the pair array is rebuilt only
     * when a conformer exists.
     */
    private boolean calculateHBonds(Molecule mol) {
        boolean hasHBonds = false;
        numberOfHBonds = 0;

        hbondViewer.setTakeConformers(false);
        hbondViewer.setMolecule(mol);
        hbondViewer.calcDACouples();
        // A conformer count of zero is treated as the molecule having no H bonds.
        if (hbondViewer.getConformerCount() != 0) {
            hasHBonds = true;
            numberOfHBonds = hbondViewer.getHBondCountOfConformer(0);
            hbondDAAtomIndexes = new int[numberOfHBonds][];
            for (int i = 0; i<numberOfHBonds; i++) {
                hbondDAAtomIndexes[i] = new int[2];
                hbondDAAtomIndexes[i][0] = hbondViewer.getADCoupleOfConformer(0, i)[0];
                hbondDAAtomIndexes[i][1] = hbondViewer.getADCoupleOfConformer(0, i)[1];
            }
        }
        else {
            numberOfHBonds = 0;
        }
        return hasHBonds;
    }

    boolean hasHBonds() {
        return numberOfHBonds != 0;
    }

    int getHBondCount() {
        return numberOfHBonds;
    }

    /**
     * n must lie in 0 to getHBondCount()-1; the stored pair array is returned directly.
     */
    int[] getHBond(int n) {
        return hbondDAAtomIndexes[n];
    }

    void setHBondCalculation(boolean calculate) {
        hbondCalculationSelected = calculate;
    }

    /**
     * Calculates the lowest energy conformer or, depending on the settings,
     * the Dreiding energy of the input molecule.
     *
     * @return	boolean	false if the conformer calculation did not finish
     */
    public boolean run() throws PluginException {
        // Example: with the default "if2D" mode, a 2D input goes through the conformer search and
        // this branch doesn't call calculateDreidingEnergy, while a 3D input keeps its coordinates
        // and gets the Dreiding energy only when that type was selected.
        checkLicense();
        if ((calculateForLEConformer.equals("if2D") &&
             geometry.getInputMolDim() <= 2) ||
            calculateForLEConformer.equals("always")) {
            if (!calculateLowestEnergyConformer()) {
                // The warning is stored and the method returns before the H-bond step;
                // getWarningMessage reports it only while no 3D molecule exists.
                warningmsg = "Timelimit exceeded or calculation aborted by user.";
                return false;
            }
        }
        else {
            // Zero-dimensional input is rejected only on this path; the conformer path accepts it.
            if (geometry.getInputMolDim() == 0) {
                throw new PluginException("Geometry calculation with molecule " +
                "in 0 dimension format.");
            }
            if (getCalculateEnergy()) {
                calculateDreidingEnergy();
            }
        }
        // H bonds are counted on Geometry's 3D molecule after either branch.
        if (hbondCalculationSelected) {
            molHasHBonds = calculateHBonds(geometry.get3DMolecule());
        }
        return true;
    }



    /** result must be a Double, an Integer or a Molecule */
    public Object getResult(Object type, int index) throws PluginException {
        // index is used only by hindrance, as the atom index. Distance, angle and dihedral read
        // the atoms field, which must have been set beforehand from the options or through
        // getResult(type, args).
        String s = type.toString();
        if (s.equalsIgnoreCase("dreidingenergy")) {
            return new Double(getDreidingEnergy());
        }
        else if (s.equalsIgnoreCase("hbondcount")) {
            return new Integer(getHBondCount());
        }
        else if (s.equalsIgnoreCase("distance")) {
            return new Double(getDistance(atoms));
        }
        else if (s.equalsIgnoreCase("angle")) {
            return new Double(getAngle(atoms));
        }
        else if (s.equalsIgnoreCase("dihedral")) {
            return new Double(getDihedral(atoms));
        }
        else if (s.equalsIgnoreCase("hindrance")) {
            return new Double(getStericHindrance(index));
        }
        else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    /**
     * Replaces the atom list with the parsed 1-based args before delegating with index 0. Example:
     * args "2,5" with type distance measures between indexes 1 and 4; null args reuse the previous
     * atom list.
     */
    public Object getResult(Object type, String args) throws PluginException {
        if (args != null) {
            try {
                setAtoms(new StringParseUtil().parseInts(args));
            } catch (NumberFormatException nfe) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
        return getResult(type, 0);
    }


    /**
     * Results could be only Double, Integer or Molecule instances.
     * Integer objects will be returned as Strings. Double objects are
     * formatted with the current double precision.
     * If the result is a Molecule instance, the return value will be the
     * SDF representation of this molecule.
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Double) {
            return format(((Double)result).doubleValue());
        }
        else if (result instanceof Integer) {
            return String.valueOf(((Integer)result).intValue());
        }
        else if (result instanceof Molecule) {
            return ((Molecule)result).toFormat("sdf:-a");
        }
        // Any other result, including null, fails here because instanceof is false for it.
        throw new PluginException("Result should be a double, integer " +
            "\n or molecule object instead of: " + result);
    }

    /**
     * Example: hindrance on a 12-atom molecule gives 12 results, while every other type gives 1.
     */
    public int getResultCount(Object type) {
        return getResultDomain(type) == 1 ? getAtomCount() : 1;
    }

    /**
     * Hindrance is the only per-atom type (domain 1); all others are molecule-level.
     */
    public int getResultDomain(Object type) {
        if (type.toString().equalsIgnoreCase("hindrance")) {
            return 1;
        }
        return 2;
    }

    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Unknown types come back in their original case, unlike the lowercased matching above.
     */
    public String getTypeString(Object type) {
        String s = type.toString().toLowerCase();
        if (s.equals("dreidingenergy")) {
            return "Dreiding energy";
        }
        else if (s.equals("hbondcount")) {
            return "Intramolecular H bond count";
        }
        else if (s.equals("distance")) {
            return "Distance";
        }
        else if (s.equals("angle")) {
            return "Angle";
        }
        else if (s.equals("dihedral")) {
            return "Dihedral";
        }
        else if (s.equals("hindrance")) {
            return "Steric hindrance";
        }
        return type.toString();
    }

    /**
     * Clears the properties of the molecule from get3DMolecule and adds one string property per
     * molecule-level type, skipping per-atom types. Returns null when there is no 3D molecule or
     * no property was set, for example when only hindrance is selected.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule er = geometry.get3DMolecule();
        if (er == null) {
            return null;
        }
        er.clearProperties();
        int rcount = types.length;
        for (int i=0; i<rcount; i++) {
            Object type = types[i];
            if (getResultDomain(type) != 2) {
                continue;
            }
            Object result = getResult(type, 0);
            er.setProperty(type.toString(),
                           getResultAsString(type, 0, result));
        }
        return er.getPropertyCount() > 0 ? er : null;
    }

    /**
     * The molecule-level result comes first when it exists, followed by one display-molecule copy
     * per per-atom type; that copy carries the type as an empty property and each atom's formatted
     * value as its extra label. Returns null when the list is empty.
     */
    public Molecule[] getResultMolecules() throws PluginException {
        ArrayList al = new ArrayList();
        Molecule m = getResultMolecule();
        if (m != null) {
            al.add(m);
        }
        int rcount = types.length;
        for (int i=0; i<rcount; i++) {
            Object type = types[i];
            if (getResultDomain(type) != 1) {
                continue;
            }
            m = getDisplayMolecule();
            m.clearProperties();
            m.setProperty(type.toString(), "");
            for (int j=m.getAtomCount()-1; j>=0; j--) {
                // Atom j's label is its own result, getResult(type, j), formatted with the current
                // precision.
                String lbl = getResultAsString(type, j, getResult(type, j));
                m.getAtom(j).setExtraLabel(lbl);
            }
            al.add(m);
        }
        if (al.size() == 0) {
            return null;
        }
        Molecule er[] = new Molecule[al.size()];
        al.toArray(er);
        return er;
    }

    public String getRemark() {
        if (types == null || types.length == 0) {
            return NO_TYPE_SELECTED_REMARK;
        }
        return null;
    }

    public String getWarningMessage() {
        // The stored run warning is returned only while Geometry has no 3D molecule; otherwise the
        // result is the empty string, even though warningmsg keeps its text.
        if (geometry.get3DMolecule() == null) {
            return warningmsg;
        }
        return "";
    }
}
