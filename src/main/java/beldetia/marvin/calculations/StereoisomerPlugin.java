package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.modules.GraphInvariants;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.BitPattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The class implements the molecule stereoisomer generating functionality by covering all possible combinations of chirality flags and cis-trans stereo on the molecule.
 * Plugin is single or multiple structure, the type parameter can be "structure", "structures" or "count".
 *  setParameters receives these parameters:
 *  <ul>
 *   <li>type: structure, structures, count - default: structure</li>
 *  </ul>
 *  <ul>
 *   <li>stereoisomerism: tetrahedral, doublebond, both - default: both</li>
 *  </ul>
 *  <ul>
 *   <li>generateall: true, false - default: false</li>
 *  </ul>
 *  <ul>
 *  <li>maxstereoisomers: int - default 2048</li>
 *  </ul>
 *  <ul>
 *  <li>verify3d: true, false - default:false</li>
 *  </ul>
 *  <ul>
 *  <li>in3d: true,false - default:false</li>
 *  </ul>
 */
public class StereoisomerPlugin extends CalculatorPlugin {
    private String warningmsg = "";

    private static String[] TYPE_RANGE = { "structure", "structures", "count"};
    private Object[] types = {"structure"};

    /**
     * Returns only the tetrahedral stereoisomers by covering all possible values of parity flags on the molecule.
     */
    public static final int TETRAHEDRAL = 1;
    /**
     * Returns only the double bond stereoisomers by covering all possible cis-trans setting on the molecule.
     */
    public static final int DOUBLE_BOND = 2;
    /**
     * Returns all stereoisomers by covering all possible combinations of  molecular chirality flags and cis-trans setting on the molecule.
     */
    public static final int BOTH = 3;

    private Molecule mol = null;
    private Molecule[] stereoisomers = null;

    private  int maxNumberOfStereoisomers = -1;
    private int stereoisomerCount = 0;
    private boolean check3DStereo = false;
    private boolean in3D = false;
    private int stereoisomerism = BOTH;

    private MProgressMonitor pm = null;
    private int progressValue = 0;
    private int maxProgressValue;

    public StereoisomerPlugin() {
    }

    /**
     *  Check if license key is validated
     *
     */
    public boolean validate(String licence) {
        // Only this exact, case-sensitive key validates; a null argument gives false instead of
        // throwing.
        return "abS2j34T".equals(licence);
    }

    /**
     * The plugin does not handle multiple fragment molecules.
     *
     * @return <code>false</code>
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * The plugin handles MProgressMonitor.
     */
    public void setProgressMonitor(MProgressMonitor pm) {
        this.pm = pm;
    }

    /**
     * Each comma-separated entry of "type" is checked against TYPE_RANGE before being stored, so
     * "structure,count" gives two result types.
     */
    public void setParameters(Properties param) throws PluginException {
        String tmp = param.getProperty("type");
        if(tmp != null) {
            StringTokenizer toks = new StringTokenizer(tmp, ",");
            types = new Object[toks.countTokens()];
            int i = 0;
            while(toks.hasMoreTokens()) {
                String t = toks.nextToken();
                checkType(t, TYPE_RANGE);
                types[i++] = t;
            }
        }
        // An unrecognized stereoisomerism value leaves the previous setting unchanged.
        String tmp1 = param.getProperty("stereoisomerism", "both");
        if(tmp1.equalsIgnoreCase("tetrahedral")){
            setStereoisomerismType(TETRAHEDRAL);
        } else if (tmp1.equalsIgnoreCase("doublebond")){
            setStereoisomerismType(DOUBLE_BOND);
        } else if (tmp1.equalsIgnoreCase("both")){
            setStereoisomerismType(BOTH);
        }
        boolean generateall = "true".equalsIgnoreCase(param.getProperty("generateall"));
        // With generateall the limit is -1, meaning unlimited, and maxstereoisomers is ignored. A
        // non-numeric maxstereoisomers throws NumberFormatException.
        maxNumberOfStereoisomers =  generateall ? -1 : Integer.valueOf(param.getProperty("maxstereoisomers", "2048")).intValue();
        check3DStereo = "true".equalsIgnoreCase(param.getProperty("verify3d"));
        in3D = "true".equalsIgnoreCase(param.getProperty("in3d"));
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if(mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        } else if(isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }

    /**
     * Creates the tetrahedral stereoisomers by iterating the parity flags to its all possible values.
     */
     private  Molecule[] calculateTetrahedralStereoisomers(Molecule org) throws PluginException {
        ArrayList molStereos = new ArrayList();
        int n = org.getAtomCount();
        int[] chiralCenters = new int[n];
        int[] parities = new int[n];
        // The array is reused across all patterns, so entries not rewritten in a pass keep their
        // previous value.
        for (int i = 0; i < parities.length; i++) parities[i] = 0;

        int m = 0;
        int d = 0;
        int i = 0;
        String stereo;

        HashSet stereocentermols = new HashSet();

        Molecule newhandle = org.cloneMolecule();
        // Every generated isomer is cloned from this 2D-cleaned copy rather than from the caller's
        // molecule.
        newhandle.clean(2, null);

        Molecule g = newhandle.cloneMolecule();

        for (int s =0; s<g.getAtomCount(); s++)
            if  (g.getParity(s) != 0)
                chiralCenters[m++] = s;
        int combinations = (int)Math.pow(2, m);

        BitPattern bp1 = new BitPattern(m);
        BitPattern bp0 = new BitPattern(m);

        for (int t=0; t<m; t++){
            // In the first pass every center is written, so the whole parity array is filled
            // before bp0 narrows to changed bits.
            bp0.set(t);// all m bits are set
        }


        try{
            for (i = 0; i < combinations; i++) {
                // stereoisomerCount is a field, so the limit also counts isomers stored by earlier
                // calls in the same run. A cancelled monitor stops the loop, and the isomers found
                // so far are still returned.
                if ((maxNumberOfStereoisomers != -1) && (stereoisomerCount >= maxNumberOfStereoisomers) || controlProgress() == false) break;
                Molecule molr = newhandle.cloneMolecule();

                for (int n0 = 0; n0 < m; n0++)
                    if(bp0.get(n0)){
                          // A set bit gives parity 16 and a clear bit gives 32.
                          if(bp1.get(n0))
                               parities[chiralCenters[n0]] = 16;
                          else
                               parities[chiralCenters[n0]] = 32;
                    }

                molr.setParity(parities, true);
                // The next pattern starts from this result, so centers whose bit did not change
                // keep their parity.
                newhandle = molr.cloneMolecule();

                stereo = molr.toFormat("smiles:u");
                stereocentermols.add(stereo);
                // The set grows only for a new unique SMILES, and d follows its size, so only the
                // first molecule of each distinct isomer is kept.
                if (stereocentermols.size()>d) {
                    d++;
                    stereoisomerCount++;
                    molr.clearCachedInfo(0);
                    molStereos.add(molr);
                    }
                // After bp1 advances, bp0 holds exactly the bits that differ between the old and
                // new pattern of bp1.
                bp0 = (BitPattern)bp1.clone();
                bp1.next();
                bp0 .xor(bp1);
            }
            Molecule mols[] = new Molecule[d];
            molStereos.toArray(mols);
            return mols;
        }catch(OutOfMemoryError e){
            parities = null;
            chiralCenters = null;
            endProgress();
            throw new PluginException("Out of memory. Allocate more memory to JVM or lower the maximum number of stereoisomers to be generated.\n");
        }
    }
    /**
     * Creates the double bond stereoisomers by iterating the cis-trans flags to its all possible values.
     */
    private Molecule[] calculateDoubleBondStereoisomers(Molecule org) throws PluginException {
        ArrayList molStereos = new ArrayList();
        int n = org.getBondCount();
        int[] doubleBonds = new int[n];
        int m = 0;
        int d = 0;
        int i = 0;
        String stereo;

        HashSet stereocentermols = new HashSet();

        Molecule originalm = org.cloneMolecule();

        Molecule g = originalm.cloneMolecule();

        // Setting the dimension to 0 drops coordinates, so the cis/trans flags set below decide
        // the geometry.
        g.setDim(0);

        int[] smallestRingsToIdx = GraphInvariants.generateSmallestRingToIdx(g);

        for (int b =0; b < n; b++)  {
            MolBond mb = g.getBond(b);
            int idx1 = g.indexOf(mb.getAtom1());// 0 based, local index
            int idx2 = g.indexOf(mb.getAtom2());
            if (g.canBeCT(idx1, idx2)) {
                // A bond qualifies if either end has a smallest-ring value of 0, or both ends are
                // at least 8. Example: (0,6) and (8,10) qualify, but (6,6) and (6,9) do not. This
                // must stay identical to canBeCTDoubleBondCount, or the progress estimate in run()
                // will not match.
                if ((smallestRingsToIdx[idx1]==0) || (smallestRingsToIdx[idx2]==0) || ((smallestRingsToIdx[idx1]>=8) && (smallestRingsToIdx[idx2]>=8)))
                doubleBonds[m++] = b;
            }
        }
        int combinations = (int)Math.pow(2, m);

        BitPattern bp1 = new BitPattern(m);
        BitPattern bp0 = new BitPattern(m);

        for (int s=0; s<m; s++){
            bp0.set(s);// all m bits are set
        }

        try{
        for (i = 0; i < combinations; i++) {
            if ((maxNumberOfStereoisomers != -1) && (stereoisomerCount >= maxNumberOfStereoisomers)|| controlProgress() == false) break;
            for(int s = 0; s < m;s++){
                MolAtom ct1 = g.getBond(doubleBonds[s]).getCTAtom1();
                MolAtom ct4 = g.getBond(doubleBonds[s]).getCTAtom4();

                // Only bonds whose bit changed are rewritten, and g keeps the flags set by earlier
                // patterns. A set bit gives 64 and a clear bit gives 32.
                if (bp0.get(s)){
                   if(bp1.get(s)){
                      g.getBond(doubleBonds[s]).setStereo2Flags(ct1, ct4, 64);
                   }
                   else{
                     g.getBond(doubleBonds[s]).setStereo2Flags(ct1, ct4, 32);
                   }
                }
            }
            // This copy is taken before cleaning, so the next pattern continues from unchanged
            // flags.
            Molecule molr = g.cloneMolecule();

            stereo = g.toFormat("smiles:u");
            stereocentermols.add(stereo);
            if (stereocentermols.size()>d){
                d++;
                stereoisomerCount++;
                // The stored g is cleaned in 2D and then replaced by the copy, so later passes
                // never mutate a molecule already in the result list.
                g.clean(2, null);
                g.clearCachedInfo(0);
                molStereos.add(g);
                g =  molr.cloneMolecule();
            }

            bp0 = (BitPattern)bp1.clone();
            bp1.next();
            bp0 .xor(bp1);
        }
        Molecule mols[] = new Molecule[d];
        molStereos.toArray(mols);
        return mols;
        }catch(OutOfMemoryError e){
            smallestRingsToIdx = null;
            doubleBonds = null;
            endProgress();
            throw new PluginException("Out of memory. Allocate more memory to JVM or lower the maximum number of stereoisomers to be generated.\n");
        }
    }
    /**
     * Creates the both stereoisomers by combining all possible tetrahedral and double bond stereoisomers.
     */
    private Molecule[] calculateBothStereoisomers(Molecule org) throws PluginException {
        Molecule stereoisomerswithDoubleBonds[] = calculateDoubleBondStereoisomers(org);
        Molecule tetras[] = null;
        // The counter is reset only after the double-bond phase. The limit therefore applies to
        // the total of tetrahedral isomers collected across all double-bond isomers.
        stereoisomerCount = 0;

        ArrayList molStereos  = new ArrayList();

        for (int j =0; j < stereoisomerswithDoubleBonds.length; j++){
            // Each double-bond isomer gets its own SMILES set, so duplicates are removed only
            // within one call.
            tetras = calculateTetrahedralStereoisomers(stereoisomerswithDoubleBonds[j]);
            for (int k=0; k<tetras.length; k++){
                molStereos.add(tetras[k]);
            }
        }
        Molecule mols[] = new Molecule[molStereos.size()];
        molStereos.toArray(mols);
        return mols;
    }

    /**
     * Checks 3D structures for optimization errors.
     * @param molecules the array of molecules will be checked
     * @param allStereoisomers if <code> true</code> return all stereoisomers
     * if <code>false</code> return the checked and non-error structures
     */
    private  Molecule[] check3DStructures(Molecule[] molecules, boolean allStereoisomers) throws PluginException{
        int molSize;
        boolean status = true;
        molSize = molecules.length;
        ArrayList checkedmols = new ArrayList();
        // A monitor that was already set is replaced by a dialog monitor, but only when there is
        // more than one molecule.
        if (molSize > 1 && pm != null) {
            pm = new MDialogProgressMonitor(null,  "Checking 3D structures...", 2);
            pm.initProgressMonitor((molSize)+" molecules to check", 0, molSize);
        }
        try {
            for(int i = 0; i < molSize && status; i++){
                Molecule cleanmol = molecules[i].cloneMolecule();
                if (pm != null) {
                    pm.setProgressValue(i);
                    status = !pm.isCanceled();
                    if (!status) break;
                }
                cleanmol.clean(3, "S{fine}E",  pm != null ? pm.getChild() : null);
                Object parameter = cleanmol.getProperty("Energy");
                if(!parameter.equals("CLEAN3D_FAILED")) {
                    if(allStereoisomers){
                        checkedmols.add(cleanmol);
                    }else{
                        checkedmols.add(molecules[i]);
                    }
                }
            }
        } finally {
            // The monitor is set to its end value even if cleaning throws.
            if (pm != null) pm.setProgressValue(molSize);
        }
        Molecule returnmols[] = new Molecule[checkedmols.size()];
        checkedmols.toArray(returnmols);
        return returnmols;
    }

    /**
     * Inits Progress Monitor.
     * @param maxValue Estimated maximum value of treatments
     */
    private void initProgressMonitor(int maxValue){
        if (pm != null){
            pm = new MDialogProgressMonitor(null, "Stereoisomers");
            maxProgressValue = maxValue;
            pm.initProgressMonitor("Generating stereoisomers...", 0, maxProgressValue);
        }
    }

    /**
     * Checks Progress Monitor if it is canceled or not.
     * @return <code>false</code> if progressbar is canceled, otherwise<code>true</code>
     */
    private boolean controlProgress(){
        if (pm != null){
            if (pm.isCanceled()) return false;
            else pm.setProgressValue(progressValue++);
        }
        return true;
    }

    /**
     * Sets the progress monitor to its maximum value and resets the progress value to 0.
     */
    private boolean endProgress(){
        if (pm != null){
            pm.setProgressValue(maxProgressValue);
        }
        progressValue = 0;
        return true;
    }

    /**
     * Sets progress value to 0.
     */
    private void resetProgressValue(){
        progressValue = 0;
    }


/*
 *   STEREOISOMERPLUGIN OPTIONS
 *
 */

    /**
     * Checks the chirality of the atom in the molecule.
     * @param atomIndex index of the atom to be checked (0-based)
     */
    public boolean isChiralCenter(int atomIndex){
        return  mol.getParity(atomIndex) != 0 ? true : false;
	}

    /**
     * Returns the count of the chirality atoms in the molecule.
     * @return count of the chirality atoms
     */
	public int chiralCenterCount(){
		int m = 0;
		for (int s =0; s<mol.getAtomCount(); s++)
			if  (mol.getParity(s) != 0) m++;
		return m;
	}

    /**
     * Returns the count of the cis-trans double bonds in the molecule.
     * @return count of the cis-trans double bonds
     */
	private int canBeCTDoubleBondCount(){
        int m = 0;
  		int smallestRingsToIdx[] = GraphInvariants.generateSmallestRingToIdx(mol);
		for (int b =0; b < mol.getBondCount(); b++)  {
			MolBond mb = mol.getBond(b);
			int idx1 = mol.indexOf(mb.getAtom1());
			int idx2 = mol.indexOf(mb.getAtom2());
			if (mol.canBeCT(idx1, idx2)){
                if ((smallestRingsToIdx[idx1]==0) || (smallestRingsToIdx[idx2]==0) || ((smallestRingsToIdx[idx1]>=8) && (smallestRingsToIdx[idx2]>=8))){
					m++;
                }
			}
		}
		return m;
	}

    /**
     * Sets the maximum number of stereoisomers to be generated (-1 means no limit).
     */
    public void setMaxNumberOfStereoisomers(int max){
        maxNumberOfStereoisomers = max;
    }

    /**
     * Sets the type of the stereoisomerism.
     * @param type Type of the stereoisomerism (tetrahedral, double bond or both).
     */
    public void setStereoisomerismType(int type) {
        stereoisomerism = type;
    }

    /**
     * Sets whether 3D structures are checked.
     * @param flag If is set to <code>true</code> 3D structures will be checked.
     */
    public void setCheck3DStereo(boolean flag) {
		check3DStereo = flag;
	}

    /**
     * Sets whether the structures are returned in 3D.
     * @param flag If is set to <code>true</code> return all structures in 3D.
     */
    public void setIn3D(boolean flag) {
		in3D = flag;
	}

    /**
    * Returns the number of structures in the result set.
    */
    int getStructureCount() {
        return getStereoisomerCount();
    }

    /**
     * Returns the count of stereoisomers.
     * @return  number of stereoisomers
     */
    public int getStereoisomerCount(){
        return stereoisomers.length;
    }

    /**
    * Retrieves a structure in the result set.
    */
    Molecule getStructure(int index) {
        return getStereoisomer(index);
    }

    /**
     * Returns the stereoisomer molecule.
     * @return  returns the i.th stereoisomer
     */
    public Molecule getStereoisomer(int idx){
        return stereoisomers[idx];
    }


    /**
     * Retrieves the array of structures.
     */
    Molecule[] getStructures() {
        return getStereoisomers();
    }

    /**
     * Returns all stereoisomer molecules.
     */
    public Molecule[] getStereoisomers(){
        return stereoisomers;
    }

     /**
     * Method to generate the stereoisomers.
     */
    public boolean run() throws PluginException{

        checkLicense();
        // The progress counter restarts at 0 for every run.
        resetProgressValue();
        stereoisomerCount = 0;
		if (stereoisomerism == DOUBLE_BOND){
            int mm = canBeCTDoubleBondCount();
            mm = (int)Math.pow(2, mm);
            // The progress maximum is 2^count, capped by the limit when one is set. Example: 5
            // bonds give 32, and maxstereoisomers 10 gives 10.
            initProgressMonitor((maxNumberOfStereoisomers != -1 && mm >= maxNumberOfStereoisomers) ? maxNumberOfStereoisomers : mm);
            stereoisomers = calculateDoubleBondStereoisomers(mol);
            endProgress();
		} else if(stereoisomerism == TETRAHEDRAL){
                int mm = chiralCenterCount();
                mm = (int)Math.pow(2, mm);
                initProgressMonitor((maxNumberOfStereoisomers != -1 && mm >= maxNumberOfStereoisomers) ? maxNumberOfStereoisomers : mm);
                stereoisomers = calculateTetrahedralStereoisomers(mol);
                endProgress();
        } else if(stereoisomerism == BOTH){
                int m1 = canBeCTDoubleBondCount();
                int m2 = chiralCenterCount();
                // For BOTH the estimate is the product of the two counts. Example: 1 bond and 3
                // centers give 2 * 8 = 16.
                int mm = (int)(Math.pow(2, m1)*Math.pow(2, m2));
                initProgressMonitor((maxNumberOfStereoisomers != -1 && mm >= maxNumberOfStereoisomers) ? maxNumberOfStereoisomers : mm);
                stereoisomers = calculateBothStereoisomers(mol);
                endProgress();
		}

        // in3D returns the 3D-cleaned copies. verify3d alone keeps the original structures but
        // still drops the ones that fail.
        if(check3DStereo || in3D)
            stereoisomers = check3DStructures(stereoisomers, in3D);
        return true;
    }

    public Object[] getResultTypes() {
        return types;
    }

    public String getTypeString(Object type) {
        String t = type.toString().toLowerCase();
        if(t.equals("structure"))
            return "Stereoisomer";
        if(t.equals("structures"))
            return "Stereoisomers";
        if(t.equals("count"))
            return "Stereoisomer count";
        return type.toString();
    }

    public int getResultDomain(Object type) {
        return 2;
    }


    public int getResultCount(Object type){
        // "structure" gives one result per stereoisomer. "structures" and "count" give a single
        // result.
        return type.toString().equalsIgnoreCase("structure")?getStereoisomerCount():1;
    }

    public Object getResult(Object type, int index) throws PluginException{
        String t = type.toString();
        if (t.equalsIgnoreCase("structure"))
            return getStructure(index);
        if (t.equalsIgnoreCase("structures"))
            return getStructures();
        if (t.equalsIgnoreCase("count"))
            return new Integer(getStructureCount());
        throw new PluginException("Unknown type: "+type);
    }

    /**
     * Molecules are written as SDF, and an array becomes one concatenated SDF text.
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException{
        if (result instanceof Molecule)
            return ((Molecule)result).toFormat("sdf:-a");
        if (result instanceof Molecule[]) {
            Molecule[] structures = (Molecule[])result;
            StringBuffer buf = new StringBuffer();
            for (int i=0; i<structures.length; i++) {
                buf.append(structures[i].toFormat("sdf:-a"));
            }
            return new String(buf);
        }
        if (result instanceof Integer){
            return result.toString();
        }
        throw new PluginException("Result should be a molecule or integer object\ninstead of: "+result);
    }

    public void standardize(Molecule mol) {
    }

     public String getWarningMessage() {
        // The warning is reported only when no stereoisomer was produced.
        return getStereoisomerCount() == 0 ? warningmsg : "";
    }

}
