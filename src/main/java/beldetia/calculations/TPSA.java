package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Topological polar surface area as a sum of per-atom increments, chosen by integer atom mass and
 * a neighbour code. No coordinates are used.
 */
public class TPSA {
    
    //Input molecule:
    private Molecule mol;
    
    //Data:
    private double TPSA;
    private MolAtom[] atomArray; /* Array of molecular atoms */
    protected int[][] ctab; /* The atom connection table of the molecule. */
    protected int[][] bHtab; /* The bond table of the molecule. */
    
    //Working Data:
    /** The number of atoms of the molecule. */
    private int MOLATOMS;
    /** The index of the currently processed atom. */
    private int actualAtom;
    private int hCounter, xCounter, dbCCounter, arXCounter, xTripBond; //counts of hydrogens, non-double-bonded heavy neighbours, double, aromatic and triple bonds.
    private int hybridState; /* number of neighbours including implicit hydrogens */
    private int fragmentId;
    // flags for forwarding
    boolean hValenceError;
    public boolean criticalError; // set for atoms with an impossible valence
   
    //////////////////////
    //Start Constructor.//
    //////////////////////
    
    /**
     * Constructor
     */
    public TPSA() {
        
    }
    
    /**
     * Constructor
     *
     * @param molecule is being calculated
     */
    public TPSA(Molecule molecule) {
        // Calculates immediately; read the result with getTPSA().
        this.getTPSA(molecule);
    }
    
    ///////////////////////
    //End of Constructor.//
    ///////////////////////
    
    //////////////////////
    //Start Public Stuff//
    //////////////////////
    
    /**
     * Return the status of the <TT>criticalError</TT> flag.
     *
     * @return <TT>criticalError</TT> of the <TT>TPSA</TT> object
     */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }
    
    /**
     * sets a new Molecule object into the TPSA engine.
     *
     * @param mol the structure
     * */
    public void setMolecule(Molecule mol) {
        // Does not recalculate, so getTPSA() keeps returning the previous score until calcTPSA
        // runs.
        this.mol = mol;
        setCriticalErrorFlag();
        hValenceError = false;
    }
    
    /**
     * gets the curren molecule
     *
     * @return the molecule
     */
    public Molecule getMolecule() {
        return mol;
    }
    
    /**
     * Calculates the TPSA score
     *
     * @param mol to be calculated TPSA
     * @return TPSA value
     */
    public double getTPSA(Molecule mol) {
        this.mol = mol;
        hValenceError = false;
        // criticalError is only reported; the score is computed whether or not it is set.
        setCriticalErrorFlag();
        this.calcTPSA();
        return TPSA;
    }
    
    ///////////////////////
    //End of Public Stuff//
    ///////////////////////
    
    //////////////////////
    //Start Private Stuff//
    //////////////////////
    
    /**
     * Sets <TT>criticalError</TT> flag of molecule.
     *
     * <p>If the molecule contains an atom with a valence error and a hydrogen with
     * valence more than 1, an element up to atomic number 10 with valence more than 4
     * or a heavier element with valence more than 8, the flag is set.
     *
     */
    protected void setCriticalErrorFlag() {
        // Only atoms already flagged with a valence error are tested, and the first hit ends the
        // scan. Example: a flagged carbon (atomic number 6) with valence 5 sets the flag, while a
        // flagged sulfur with valence 6 does not.
        criticalError = false;
        int atomCount = mol.getAtomCount();
        for (int i = 0; i < atomCount; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.hasValenceError()) {
                int valence = atom.getValence();
                int atno = atom.getAtno();
                if (atno == 1 && valence > 1) {
                    criticalError = true;
                    return;
                }
                if (atno <= 10) {
                    if (valence > 4) {
                        criticalError = true;
                        return;
                    }
                } else {
                    if (valence > 8) {
                        criticalError = true;
                        return;
                    }
                }
            }
        }
    }//setCriticalErrorFlag
    
    /**
     * Initializes the <TT>Molecule</TT> object used in the calculation.
     */
    private void initTPSA() {
        MOLATOMS = mol.getAtomCount();
        atomArray = mol.getAtomArray();
        ctab = mol.getCtab(); //we need only the ctab and bHtab for the descriptor calculation
        // bHtab is indexed by an atom pair and is read by setAtomTypeCounter and isThreeMemRing.
        bHtab = mol.createBHtab();
    }
    
    /**
     * Calculates the TPSA score
     *
     * Sumarizing the increments of the single atoms gives molecue TPSA score.
     *
     */
    public void calcTPSA() {
        initTPSA();
        // Reset so repeated calls do not accumulate. A molecule without atoms scores 0.
        TPSA = 0.0;
        for (int atomIndex = 0; atomIndex < MOLATOMS; atomIndex++) {
            TPSA = TPSA + this.getTPSAIncrement(atomIndex);
        }
    }
    
    /**
     * Returns the TPSA score of given molecules.
     *
     * @return TPSA score of the current molecule.
     */
    public double getTPSA() {
        return TPSA;
    }
    
    /**
     * Calculates the increments of the single atoms.
     *
     * @param index an index in the molecule.
     * @return TPSA increment value.
     */
    private double getTPSAIncrement(int index) {
        // The key is the truncated mass, not the atomic number, so the cases in getIncrement are
        // masses.
        int atomNum = (int) atomArray[index].getMass();
        // hydrogen with more than one neighbour ... this output is for monitoring purpose
        if (atomNum == 1 && ctab[index].length > 1) {
            // Only recorded for getHValenceError; the increment is computed as usual.
            hValenceError = true;
        }
        // Must precede setFragmentId, whose neighbour pass looks up bonds from bHtab[actualAtom].
        actualAtom = index; // set index ==> getFragment routine
        double toReturn = 0;
        setFragmentId(index);
        toReturn = this.getIncrement(atomNum);
        return toReturn;
    } //getTPSAIncrement
    
    /**
     * sets fragmentId
     *
     * @param index of an atom
     */
    private void setFragmentId(int index) {
        // The counters are fields shared by all atoms, so they are reset below before each atom.
        int neiDegree = ctab[index].length;
        int neighbnum;
        // reset counters
        xTripBond = arXCounter = dbCCounter = xCounter = 0;
        //implicit hydrogens
        hCounter = atomArray[index].getImplicitHcount();
        // Counts listed neighbours plus implicit hydrogens only. Explicit hydrogens are already
        // among the neighbours, and later hCounter increments do not change this value.
        hybridState = neiDegree + hCounter;
        //get typed neighbor list
        for (int atom = 0; atom < neiDegree; atom++) {
            neighbnum = ctab[index][atom];
            setAtomTypeCounter(neighbnum);
        }
        // Weights are hydrogen 1, single 36 and double 216. Aromatic is 7776 plus 36 and triple is
        // 150 plus 36, because those neighbours also count in xCounter. Example: NH2 with one
        // single-bonded heavy neighbour gives 2 + 36 = 38, and one hydrogen with two aromatic
        // neighbours gives 1 + 2 × 7812 = 15625.
        fragmentId = 1 * hCounter + 36 * xCounter + 216 * dbCCounter + 216 * 36 * arXCounter + 6 * 25 * xTripBond;
    }
    
    /**
     * TPSA value decision support function based on hybridisation and neighbourhood check.
     *
     * <p>Fragments not matched in one element's table fall through to the tables that follow it.
     *
     * @param toCheckParent integer mass of the atom
     * @return the TPSA increment, 0 if none applies.
     */
    private double getIncrement(int toCheckParent) {
        // Labelled blocks route control. Breaking sulfurChecks goes to the phosphorus table,
        // breaking oxygenChecks goes to the sulfur and then phosphorus tables, and breaking
        // elementSwitch goes to the oxygen tables.
        sulfurChecks:
        {
            oxygenChecks:
            {
                elementSwitch:
                switch (toCheckParent) {
                    case 14: // nitrogen
                        nitrogenSp3:
                        {
                            switch (hybridState) {
                                case 1:
                                case 2:
                                    // One or two neighbours skip the sp3 tables and go straight to
                                    // the tables after the block.
                                    break nitrogenSp3;
                                case 3:
                                    break;
                                case 4:
                                    // Unmatched codes continue to the charged, ring and general
                                    // tables below.
                                    switch (fragmentId) {
                                        case 39:
                                            return 27.64;
                                        case 74:
                                            return 16.61;
                                        case 109:
                                            return 4.44;
                                        case 144:
                                            return 0.0;
                                    }
                                    break;
                                default:
                                    // Five or more neighbours leave the nitrogen tables and
                                    // continue in the oxygen tables.
                                    break elementSwitch;
                            }//switch(hybridState)
                            if (isCharged(actualAtom)) {
                                switch (fragmentId) {
                                    case 218:
                                        return 25.59;
                                    case 253:
                                        return 13.97;
                                    case 288:
                                        return 3.01;
                                    case 15625:
                                        return 14.14;
                                    case 15660:
                                        return 3.88;
                                    case 23436:
                                        return 4.1;
                                }
                            } else if (isThreeMemRing(actualAtom, 14)) {
                                switch (fragmentId) {
                                    case 73:
                                        return 21.94;
                                    case 108:
                                        return 3.01;
                                }
                            } else {
                                switch (fragmentId) {
                                    case 38:
                                        return 26.02;
                                    case 73:
                                        return 12.03;
                                    case 108:
                                        return 3.24;
                                    case 468:
                                        return 11.68;
                                    case 15625:
                                        return 15.79;
                                    case 15660:
                                        return 4.93;
                                    case 15840:
                                        return 8.39;
                                    case 23436:
                                        return 4.41;
                                }
                            }
                        }
                        // Reached for one or two neighbours, and for three or four when no code
                        // above matched.
                        if (isCharged(actualAtom)) {
                            switch (fragmentId) {
                                case 222:
                                    return 4.36;
                            }
                        }
                        switch (fragmentId) {
                            case 186:
                                return 23.79;
                            case 217:
                                return 23.85;
                            case 252:
                                return 12.36;
                            case 402:
                                return 13.6;
                            case 15624:
                                return 12.89;
                        }
                        // Unmatched nitrogen continues into the oxygen, sulfur and phosphorus
                        // tables.
                        break;
                    case 15: // oxygen
                        break;
                    case 30: // phosphorus
                        // Skips the oxygen and sulfur tables.
                        break sulfurChecks;
                    case 32: // sulfur
                        break oxygenChecks;
                    default:
                        // Any other mass contributes nothing.
                        return 0.0;
                } //switch(toCheckParent)
                // oxygen
                switch (hybridState) {
                    case 1:
                        break;
                    case 2:
                        // Runs only with two neighbours, which isThreeMemRing needs because it
                        // reads the first two ctab entries.
                        if (isThreeMemRing(actualAtom, 15)) {
                            return 12.53; // three membered ring value
                        }
                        switch (fragmentId) {
                            case 37:
                                return 20.23;
                            case 72:
                                return 9.23;
                            case 15624:
                                return 13.14;
                        }
                        break;
                    default:
                        // Three or more neighbours skip to the sulfur tables.
                        break oxygenChecks;
                }//switch(hybridState)
                if (isCharged(actualAtom)) {
                    switch (fragmentId) {
                        case 36:
                            return 23.06;
                    }
                } //isCharged
                switch (fragmentId) {
                    case 216:
                        return 17.07;
                }
            }
            // sulfur
            switch (fragmentId) {
                case 37:
                    return 38.8;
                case 72:
                    return 25.3;
                case 216:
                    return 32.09;
                case 288:
                    return 19.21;
                case 504:
                    return 8.38;
                case 15624:
                    return 28.24;
                case 15840:
                    return 21.7;
            }
        }
        // phosphorus
        switch (fragmentId) {
            case 108:
                return 13.59;
            case 252:
                return 34.14;
            case 289:
                return 23.47;
            case 324:
                return 9.81;
        }
        return 0.0;
    }
/**
 * Setting statistics of the types on neighbours of an atom.
 *
 * @param testNeighbour to be updated in neighbourhood statistics.
 */
private void setAtomTypeCounter(int testNeighbour) {
    int neighbElem = (int) atomArray[testNeighbour].getMass();
    switch (neighbElem) { //atom_test
        case 1:
            // Explicit hydrogen neighbours add to the implicit count set in setFragmentId; no bond
            // is looked up for them.
            hCounter++;
            break; //hydrogen
        default:
            int typeBond = mol.getBond(bHtab[actualAtom][testNeighbour]).getType();
            if (typeBond == 4) //aromatic_test
            {
                arXCounter++;
            } else {
                if (typeBond == 3) {
                    xTripBond++;
                }
            }
            // Not an else of the check above, so aromatic and triple bonds also land in xCounter
            // here.
            if (typeBond == 2) //double_test
            {
                dbCCounter++;
            } else {
                xCounter++;
            } //atom_nonH
            break;
    }//switch
}//setAtomtypeCounter

/**
 * Searches for three membered rings containing atom.
 *
 * For oxygen without hydrogens, checks whether its first two neighbours are bonded.
 * For nitrogen, checks the neighbour pairs depending on its hydrogen count.
 *
 * @param core of an atom
 * @param mask integer mass of the atom (14 for N, 15 for O).
 * @return true if the atom is in three membered ring.
 */
private boolean isThreeMemRing(int core, int mask) {
    boolean close = false;
    // Reads ctab[core][0] and [1], so the atom needs at least two listed neighbours. A positive
    // bHtab entry is taken as a bond between them.
    if (mask == 15 & hCounter == 0) {
        //three membered ring with oxygen
        int one = ctab[core][0];
        int two = ctab[core][1];
        if (bHtab[one][two] > 0) {
            return true;
        }
    } else {
        if (mask == 14) { //three membered Nitrogen rings
            // Reached only with three or four neighbours and no hydrogens, so three ctab entries
            // exist.
            if (hCounter == 0) { // ring N has branches.
                int one = ctab[core][0];
                int two = ctab[core][1];
                int three = ctab[core][2];
                if (bHtab[one][two] > 0) {
                    return true;
                }
                if (bHtab[one][three] > 0) {
                    return true;
                }
                if (bHtab[two][three] > 0) {
                    return true;
                }
            } else {
                // Any other hydrogen count is reported as not in a three-membered ring.
                if (hCounter == 1) {
                    //ring N-H
                    int one = ctab[core][0];
                    int two = ctab[core][1];
                    if (bHtab[one][two] > 0) {
                        return true;
                    }
                }
            }
        }
    }
    //the atom is not in three membered ring.
    return close;
}//isThreeMembRing

private boolean isCharged(int theAtom) {
    double charge = atomArray[theAtom].getCharge();
    // Any nonzero charge counts, whatever its sign.
    if (charge != 0) {
        return true;
    }
    return false;
}

/**
 * Set by any hydrogen with more than one neighbour in the last calculation. It does not affect the
 * score.
 */
public boolean getHValenceError() {
    return hValenceError;
}
////////////////////////
//End of Private Stuff//
////////////////////////
}
