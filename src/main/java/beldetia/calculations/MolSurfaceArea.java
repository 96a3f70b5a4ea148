package beldetia.calculations;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Estimates per-atom and total surface areas of a hydrogen-added, 3D copy of the molecule from
 * pairwise sphere overlaps. Call setMolecule before either calc method.
 */
public class MolSurfaceArea {
    private Molecule molCopy;
    private Molecule oMol;
    private MolAtom[] atomArray;
    PolarGroups pg;
    private int[][] bHtab;
    private int[][] cHtab; //we need inner ctab with extra H atoms
    private int atomCount; //Number of atoms in molCopy
    boolean[] isArom; //annotated if an atom is aromatic
    double[][] xyz; //x, y and z coordinates
    double[] aSA; //atomic SA values
    String[] aSymbol; //atomSymbols
    double[] VDWRadii; // VDW radii
    final int UNKNOWN = -1;
    int[] groupIndex;
    int[] groupType;
    int[] groupProperty;
    int[] chargeState;
    int[] carboxy; //polar group
    boolean nitroFlag = false; //polar flag
    boolean esterFlag = false; //nonpolar flag
    boolean etherFlag = false; //nonpolar flag
    boolean ketoFlag = false; //nonpolar flag
    boolean cyanoFlag = false; //nonpolar flag
    double Rprob; //Probe atom radius
    double SASA; //Solvent accesible surface area
    double VDWSA; //Van der Waals accesible surface area

    ///////////////////
    // Public Stuff. //
    ///////////////////
    
    /**
     * Sets the molecule. Stores it in oMol and a clone of it in molCopy.
     *
     * @param oMol the molecule
     */
    public void setMolecule(Molecule oMol) {
        this.oMol = oMol;
        // Later steps replace or annotate molCopy, so oMol keeps the structure as it was given.
        molCopy = oMol.cloneMoleculeWithDocument();
    }
    
    /**
     * Gets the working copy of the molecule, with hydrogens added and 3D coordinates
     * after a calculation.
     *
     * @return the molecule copy
     */
    public Molecule getMolecule() {
        return this.molCopy;
    }
    
    /**
     * Gets the aSA value for an atom.
     *
     * @param atomIndex the index of the atom, starts from 0
     * @return the aSA value
     */
    public double getAtomicSA(int atomIndex) {
        // Valid only after calcSASA or calcVDWSA. Indices cover the added hydrogens too, and the
        // values come from whichever of the two calculations ran last.
        return aSA[atomIndex];
    }
    
    /**
     * Gets the molecule's solvent accesible surface area.
     *
     * @return the SASA value
     */
    public double getSASA() {
        return this.SASA;
    }
    
    /**
     * Gets the VDW surface area.
     *
     * @return the VDWSA value
     */
    public double getVDWSA() {
        return this.VDWSA;
    }
    
    /**
     * Calculates the molecule's solvent accesible surface area
     *
     * <p>Hydrogens are added to the molecule copy and, if it is not 3D,
     * 3D coordinates are generated for it.
     *
     */
    public void calcSASA() {
        initCalc();
        // Must be set before calcAtomicSASA, which reads it through getBij and the sphere radius.
        Rprob = 1.4;
        calcAtomicSASA();
        // Only this total is reset, so repeated calls do not accumulate and VDWSA is kept.
        SASA = 0;
        for (int i=0; i<atomCount; i++) {
            SASA += aSA[i];
        }
    }
    
    /**
     * Calculates the molecule's Van der Waals surface area. It uses a zero probe radius.
     */
    public void calcVDWSA() {
        initCalc();
        // With no probe the spheres have the bare van der Waals radii.
        Rprob = 0.0;
        calcAtomicSASA();
        VDWSA = 0;
        for (int i=0; i<atomCount; i++) {
            VDWSA += aSA[i];
        }
    }
    
    ////////////////////
    // Private Stuff. //
    ////////////////////

    private void initCalc() {
        setVDWRadii();
        // Hydrogens are added first so that the atom count, coordinates and connection tables
        // built next include them.
        hydrogenize();
        // Also sets atomCount, atomArray and xyz, which every following step reads.
        calc3DCoordinates();
        cHtab = molCopy.createCHtab();
        bHtab = molCopy.createBHtab();
        aSymbol = new String[atomCount];
        isArom = new boolean[atomCount];
        aSA = new double[atomCount];
        for (int i=0; i<atomCount; i++) {
            MolAtom atom = molCopy.getAtom(i);
            aSymbol[i] = atom.getSymbol();
            isArom[i] = atom.hasAromaticBond();
        }
        // Fills carboxy, which getPi reads for nitrogens, so this must run before calcAtomicSASA.
        setGroups(molCopy);
    }
    
    
    /**
     * Gets the VDW radius of an atom in the molecule.
     *
     * @param i the id of the atom
     * @return the radius value
     */
    private double getVDWRadii(int i) {
        int atno = atomArray[i].getAtno();
        // Unlisted atomic numbers hold 0 and get 2.0. The table has 150 slots, so an atomic number
        // of 150 or more is out of range.
        if (VDWRadii[atno] == 0) {
            return 2.0; //default radius for elements without a value
        } else {
            return VDWRadii[atno];
        }
    }
    
    private void setVDWRadii() {
        // Van der Waals radii indexed by atomic number.
        VDWRadii = new double[150];
        VDWRadii[47] = 1.72;    // silver Ag
        VDWRadii[18] = 1.88;    // argon Ar
        VDWRadii[33] = 1.85;    // arsenic As
        VDWRadii[79] = 1.66;    // gold Au
        VDWRadii[35] = 1.85;    // bromine Br
        VDWRadii[6] = 1.7;      // carbon C
        VDWRadii[48] = 1.58;    // cadmium Cd
        VDWRadii[17] = 1.75;    // chlorine Cl
        VDWRadii[29] = 1.4;     // copper Cu
        VDWRadii[9] = 1.47;     // fluorine F
        VDWRadii[31] = 1.87;    // gallium Ga
        VDWRadii[1] = 1.2;      // hydrogen H
        VDWRadii[2] = 1.4;      // helium He
        VDWRadii[80] = 1.55;    // mercury Hg
        VDWRadii[53] = 1.98;    // iode I
        VDWRadii[49] = 1.93;    // indium In
        VDWRadii[19] = 2.75;    // potassium K
        VDWRadii[36] = 2.02;    // krypton Kr
        VDWRadii[3] = 1.82;     // lithium Li
        VDWRadii[12] = 1.73;    // magnezium   Mg
        VDWRadii[7] = 1.55;     // nitrogen    N
        VDWRadii[11] = 2.27;    // sodium  Na
        VDWRadii[10] = 1.54;    // neon    Ne
        VDWRadii[28] = 1.63;    // nickel  Ni
        VDWRadii[8] = 1.52;     // oxygen  O
        VDWRadii[15] = 1.8;     // phosphor    P
        VDWRadii[82] = 2.02;    // lead    Pb
        VDWRadii[46] = 1.63;    // palladium   Pd
        VDWRadii[78] = 1.72;    // platinum    Pt
        VDWRadii[16] = 1.8;     // sulfur  S
        VDWRadii[34] = 1.9;     // selenium    Se
        VDWRadii[14] = 2.1;     // silicon Si
        VDWRadii[50] = 2.17;    // tin Sn
        VDWRadii[52] = 2.06;    // tellurium   Te
        VDWRadii[81] = 1.96;    // thallium    Tl
        VDWRadii[92] = 1.86;    // uranium U
        VDWRadii[54] = 2.16;    // xenon   Xe
        VDWRadii[30] = 1.39;    // zinc
    }
    
    /**
     * Attributes a pi value to test atoms
     *
     * @param testAtom the 'id'-th atom
     * @return the pi value proper for the atom 
     */
    private double getPi(int testAtom) {
        String sym = getSymbol(testAtom);
        // Carbon is tested for aromaticity first, then for any double or higher bond, then by
        // hydrogen count. A saturated carbon with 0, or 4 or more, hydrogens falls through to the
        // general 1.0.
        if (sym.equals("C")) {
            if (isArA(testAtom)) {
                return 1.073;
            } else {
                if (isUnsaturated(testAtom)) {
                    return 1.554;
                }
                int Hc = getHc(testAtom);
                if (Hc == 1) {
                    return 1.276; // sp3 with 1 H
                } else {
                    if (Hc == 2) {
                        return 1.045; // sp3 with 2 H
                    } else {
                        if (Hc == 3) {
                            return 0.88; // sp3 with 3 H
                        }
                    }
                }
            }
        } else {
            if (sym.equals("O")) {
                //check if OH
                if (getHc(testAtom) != 0) {
                    return 1.080;
                } else {
                    if (isUnsaturated(testAtom)) {
                        return 0.926; // C=O
                    } else {
                        // Ether, ester, ring-bridging O
                        return 0.922;
                    }
                }
            } else {
                if (sym.equals("N")) {
                    //nitrogens of these polar group codes (see PolarGroups) are excluded
                    if (carboxy[testAtom] != 200 && carboxy[testAtom] != 500 && carboxy[testAtom] != 800 && carboxy[testAtom] != 600 && carboxy[testAtom] != 1200 && carboxy[testAtom] != 1300 && carboxy[testAtom] != 400) {
                        int Hc = getHc(testAtom);
                        if (Hc == 2 || Hc == 3) {
                            return 1.215;//NH2 or NH3
                        }
                    }
                    return 1.028; //other nitrogens
                }
                if (sym.equals("S")) {
                    return 1.121;
                }
                if (sym.equals("H")) {
                    return 1.128;
                }
            }
        }
        return 1.0; //General pi value
    }
    
    /**
     * Gets the number of hydrogens connected a specified atom.
     *
     * @param testAtom the 'id'-th testAtom
     * @return the Hc value, so the number of Hs connected to the atom
     */
    private int getHc(int testAtom) {
        int toReturn = 0;
        // Counts hydrogens among all cHtab neighbours, including entries past atomCount, which
        // getSymbol reports as "H".
        for (int j = 0; j<cHtab[testAtom].length; j++) {
            if (getSymbol(cHtab[testAtom][j]).equals("H")) {
                toReturn++;
            }
        }
        return toReturn;
    }
    
    /**
     * Checks whether an atom is in an aromatic or double-bonded system
     *
     * @param testAtom the 'id'-th atom
     * @return true if the atom has a double bond connected to or it is in aromatic ring.
     */
    private boolean isUnsaturated(int testAtom) {
        
        // check if a double bond exists from the atom
        for (int j = 0; j < cHtab[testAtom].length; j++) {
            int to = cHtab[testAtom][j];
            // Entries past atomCount have no bHtab row, so they are skipped before the bond
            // lookup.
            if (to < atomCount && molCopy.getBond(bHtab[testAtom][to]).getType() >= 2) { //at least double bond exists
                return true;
            }
        }
        return false;
    }
    
    /**
     * Gets the delta value as it's based on the summation formula.
     * <p>If i-th and j-th atoms are connected, the delta value 0.8875 will be
     * derived, if not 0.3516 then.
     *
     * @param i the first atom
     * @param j the second atom
     * @return 0.8875 or 0.3516
     */
    private double getPij(int i, int j) {
        //Search for connection between atom_i and atom_j
        for (int jj = 0; jj < cHtab[i].length; jj++) {
            if (cHtab[i][jj] == j) {
                return 0.8875; //neighbours
            }
        }
        return 0.3516; // not neighbours
    }
    
    /**
     * Gets the distance between two atoms.
     *
     * @param i the 'id'-th atom
     * @param j the second 'jd'-th atom
     * @return the distance value
     */
    private double getDistance(int i, int j) {
        return Math.sqrt((xyz[i][0] - xyz[j][0]) * (xyz[i][0] - xyz[j][0]) + (xyz[i][1] - xyz[j][1]) * (xyz[i][1] - xyz[j][1]) + (xyz[i][2] - xyz[j][2]) * (xyz[i][2] - xyz[j][2]));
    }
    
    /**
     * The B parameter: the overlap term of the i-th and j-th atom spheres.
     *
     * @param i the 'id'-th atom
     * @param j the 'jd'-th atom
     * @return the overlap term, 0 if the spheres do not touch
     */
    private double getBij(int i, int j) {
        double rij = getDistance(i, j);
        double d1 = getVDWRadii(i);
        double d2 = getVDWRadii(j);
        // R is the sum of both probe-inflated radii. Example: two carbons (1.7) 1.54 apart with
        // Rprob 1.4 give R = 6.2 and Bij = 3.141593 × 3.1 × 4.66 × 1 ≈ 45.38.
        double R = d1 + d2 + 2 * Rprob;
        if (rij > R) {
            return 0; // no contact between atoms
        } else {
            // rij is a divisor, so two distinct atoms must not share coordinates.
            return 3.141593 * (d1 + Rprob) * (R - rij)
                    * ((double) 1 + (d2 - d1) / rij);
        }
    }
    
    /**
     * Calculating atomic surface area, a.k.a aSA.
     */
    private void calcAtomicSASA() {
        for (int i = 0; i < atomCount; i++) {
            //Calculate i-th atom's surface.
            double Ri = getVDWRadii(i) + Rprob;
            // Full probe-inflated sphere area. For carbon with Rprob 1.4, Ri = 3.1 and Ai ≈
            // 120.76.
            double Ai = 4 * 3.141593 * (Ri * Ri);
            double aSAproduct = (double) 1;
            for (int j = 0; j < atomCount; j++) { //j-th atom
                double Bij;
                double_multiplicant:
                {
                    // The self pair is skipped because its distance is 0, which is a divisor in
                    // getBij.
                    if (i == j) { //skip same atom
                        Bij = 0;
                        aSAproduct *= 1;
                        break double_multiplicant;
                    }
                    Bij = getBij(i, j);
                    if (Bij > 0) { //if no overlap, nothing to do
                        // Each overlapping atom scales the remaining fraction. With pi 1.0 and the
                        // bonded carbon pair above, 1 − 0.8875 × 45.38 / 120.76 ≈ 0.667.
                        aSAproduct *= ((double) 1 - getPi(i) * getPij(i, j) * Bij / Ai);
                    } else {
                        aSAproduct *= 1;
                    }
                }
            }
            aSA[i] = Ai * aSAproduct;
            // All sphere surface times the product of accessible part of sphere.
        } //for i
    }
    
    private void setGroups(Molecule mol) {
        pg = new PolarGroups(mol);
        pg.setGroups();
        carboxy = pg.getGroups();
        groupProperty = pg.getGroupProperty();
        groupType = pg.getGroupType();
        groupIndex = pg.getGroupIndex();
        chargeState = pg.getChargeState();
        esterFlag = pg.getEsterFlag();
        etherFlag = pg.getEtherFlag();
        ketoFlag = pg.getKetoFlag();
        cyanoFlag = pg.getCyanoFlag();
        nitroFlag = pg.getNitroFlag();
    }
    
    /**
     * Valid only after initCalc has filled aSymbol and atomCount.
     */
    public String getSymbol(int atomIndex) {
        //indices past the atom count are treated as hydrogens
        if (atomIndex >= atomCount) {
            return "H";
        }
        return aSymbol[atomIndex];
    }
    
    protected boolean isArA(int atomIndex) {
        if (atomIndex >= atomCount) {
            return false;
        }
        return isArom[atomIndex];
    }
    
    private void calc3DCoordinates() {
        // Read before the 3D clean replaces molCopy, so the cleaned molecule must keep the same
        // atoms in the same order for xyz and atomArray to match.
        atomCount = molCopy.getAtomCount();
        // 0D and 2D input is cleaned into 3D; 3D input keeps its own coordinates.
        if (molCopy.getDim() <= 2) {
            molCopy = (Molecule)((MarvinModule)MarvinModule.load("Clean3D", null)).modfunc(new Object[] { molCopy, "S1" });
        }
        
        atomArray = molCopy.getAtomArray();
        xyz = new double[atomCount][3];
        for (int i = 0; i < atomCount; i++) {
            xyz[i][0] = atomArray[i].getX();
            xyz[i][1] = atomArray[i].getY();
            xyz[i][2] = atomArray[i].getZ();
        }
    }
    
    private void hydrogenize() {
        // The returned molecule replaces molCopy. atomCount is updated afterwards, in
        // calc3DCoordinates.
        molCopy = (Molecule)((CallbackIface)MarvinModule.load("Hydrogenize", null)).callback("add", new Object[] { molCopy, new Integer(1) });
    }
}
