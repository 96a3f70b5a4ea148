/*
 * Assigns polar functional-group codes to the atoms of a Molecule: amide, urea, carbamate, ester,
 * acid, nitro, nitroso, cyano, halogen, ether, alcohol, amidine and related groups. After a
 * molecule is supplied, setGroups builds the connection and bond tables and visits atoms in index
 * order. Atoms that isDbBonded accepts (terminal multiply bonded atoms, terminal halogens, some
 * protonated ones) are classified by the other neighbours of the atom they hang on, and
 * two-neighbour O or S atoms become alcohols, ethers or charged nitroso parts. Results live in
 * parallel per-atom arrays and five flags that the helpers share and overwrite, so earlier visits
 * shape later ones; resetAlcohol runs last.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds the polar functional groups of a molecule.
 */

public class PolarGroups {
    /**
     * Marks an atom that belongs to no group. Every per-atom array except chargeState is filled
     * with it before the scan, and many tests compare with the literal -1, so changing this value
     * also means changing those checks.
     */
    final int UNKNOWN = -1;
    /**
     * Codes from ALKOXY to ARNO2, and HALOGEN to IMIDLIKE, are written into carboxy, the array
     * getGroups returns.
     */
    protected final int ALKOXY = 3;
    protected final int ESTER = 2;
    protected final int KETO = 1;
    protected final int NO2 = 100;
    protected final int CONH2 = 200;
    protected final int CARBOXYL = 300;
    protected final int CYANO = 400;
    protected final int PhCONH2 = 500;
    protected final int CARBAMOYL = 600;
    protected final int PhCARBAMOYL = 700;
    protected final int RNHSO2 = 800;
    protected final int ROH = 900;
    protected final int ROR = 1000;
    protected final int ArOAr = 1100;
    protected final int RNO = 1200;
    protected final int ARNO2 = 1300;
    protected final int HALOGEN = 1400;
    protected final int AMIDINE = 1500;
    protected final int GUANIDINE = 1600;
    protected final int IMIDLIKE = 1700;
    /**
     * Codes from CARBAMIDE to ARACYANO go into groupType and refine the carboxy code. For example,
     * a C=O whose only recorded neighbour is one non-aryl nitrogen gets carboxy CONH2 and
     * groupType AMIDE, or THIOAMIDE when the doubly bonded atom is S, Se or Te.
     */
    protected final int CARBAMIDE = 10;
    protected final int THIOAMIDE = 11;
    protected final int THIOCARBAMIDE = 12;
    protected final int AMIDE = 13; //R-CO-NH2
    protected final int COOR = 14; //R-COO-R or Ar-COO-Ar or R-COO-Ar
    protected final int ARNHCOOR = 15;
    protected final int RNHCOOR = 16;
    protected final int CARBACID = 17;
    protected final int THIOKETO = 18;
    protected final int SULFATEESTER = 19;
    protected final int PHOSPHATEESTER = 20;
    protected final int OKETO = 21;
    protected final int CSOR = 22;
    protected final int AROR = 23;
    protected final int ARACYANO = 24;

    /**
     * Codes in this block go into groupProperty, and PROTONATED and DEPROTONATED also go into
     * chargeState. Several equal carboxy codes above (ESTER_ROR and PhCONH2 are both 500, PRE_RSO2
     * and RNHSO2 both 800), so a number only has meaning together with the array it was read from.
     */
    protected final int RCONHR = 409;
    protected final int RCONHCOR = 410;
    protected final int RNHCONHR = 411;
    protected final int SEMIARAESTHER = 412;
    protected final int SEMIARACARBAZID = 420;
    protected final int ALDEHYDE = 421;
    protected final int RSO2 = 422;
    protected final int ESTER_ROR = 500;
    protected final int NITRONICACID = 600;
    protected final int RSO3H = 700;
    protected final int PRE_RSO2 = 800;
    /**
     * PROTONATED equals ROH and DEPROTONATED equals ROR. This lets the result of isAlkohol be
     * stored straight into carboxy and then compared with ROR in setGroups and with PROTONATED in
     * resetAlcohol.
     */
    protected final int PROTONATED = 900;
    protected final int DEPROTONATED = 1000;
    protected final int ARA_KETO = 1100;
    protected final int H3PO4 = 3000;
    protected final int ISOCYANATE = 3100;


    /**
     * Per-atom group number, shared by all atoms of one group, or UNKNOWN. Merges reuse an earlier
     * number and some branches take a number they never keep, so the numbers in use need not be
     * contiguous.
     */
    int [] groupIndex;
    int [] groupType;
    /**
     * Besides holding the result, this array is read back through isGroupAssignedYet so that a
     * second carbonyl can merge into an amide or urea group that was built earlier.
     */
    int [] groupProperty;
    /**
     * Stays 0 unless isDbBonded marks the atom PROTONATED or DEPROTONATED. isDbBonded runs on
     * atoms in index order, so entries of atoms with a higher index than the one being visited are
     * still 0 when isNitroso reads them.
     */
    int [] chargeState;
    /**
     * Main group code per atom, returned by getGroups. UNKNOWN means the atom is still free, and
     * the two-neighbour branch of setGroups, setGuaOrAmidine and the IMIDLIKE step test for that
     * before tagging.
     */
    int [] carboxy;

    /**
     * All five flags are cleared at the start of setGroups. nitroFlag is set by the nitro branch,
     * esterFlag by each ester, sulfate or phosphate branch, etherFlag by a two-neighbour ether,
     * ketoFlag by the default keto branch and cyanoFlag by the cyano branch.
     */
    boolean nitroFlag = false;
    boolean esterFlag = false;
    boolean etherFlag = false;
    boolean ketoFlag = false;
    boolean cyanoFlag = false;

    /**
     * Count of real atoms. Neighbour indices at or above it are treated as hydrogens: getSymbol
     * returns "H" for them and isArA returns false.
     */
    int atomCount;
    Molecule mol;
    /**
     * cHtab[a] lists the neighbour indices of a, hydrogens included. Its length serves throughout
     * as a's neighbour count; for example, an -OH oxygen has length 2.
     */
    int [][] cHtab;	//connection table
    /**
     * bHtab[a][b] gives the bond index passed to mol.getBond. The code only looks it up when b is
     * below atomCount.
     */
    int[][] bHtab; 	//bond index table
    /**
     * Filled by init from MolAtom.hasAromaticBond and read only through isArA.
     */
    boolean [] isArom;

    boolean cantaurFlag = false;

    /**
     * Next free group number. setGroups, setGuaOrAmidine and the IMIDLIKE step in isDbBonded all
     * take numbers from it, so at the end it counts numbers handed out, not distinct groups.
     */
    int gCount;


    /**
     * public constructor
     */

    public PolarGroups() {
    }

    /**
     * public constructor
     * @param mol molecule object
     */

    public PolarGroups(Molecule mol) {
        // Only stores the reference. All tables are built later by init, so they reflect the
        // molecule as it is when setGroups runs.
        this.mol = mol;
    }

    /**
     * setting molecule
     * @param mol molecule object
     */

    public void setMolecule(Molecule mol) {
        // Takes effect at the next setGroups. Until then the arrays still hold the results for the
        // previous molecule.
        this.mol = mol;
    }

    /**
     * initialisation function
     */

    private void init() {
        // With no molecule set, as after the no-argument constructor, mol.getAtomCount throws a
        // NullPointerException here.
        atomCount = mol.getAtomCount();
        cHtab = mol.createCHtab(); //connection table
        bHtab = mol.createBHtab(); //bond index table

        //aromaticity flags
        isArom = new boolean[atomCount];

        //arrays with the same size of the molecule's atoms count

        carboxy = new int[atomCount];
        // Fresh arrays are allocated on every run. Arrays handed out earlier by the getters
        // therefore keep the old results and are not overwritten.
        groupIndex = new int[atomCount];
        groupType = new int[atomCount];
        groupProperty = new int[atomCount];
        chargeState = new int[atomCount];

        //setting aromaticity flags
        for (int i=0; i<atomCount;i++) {
            MolAtom atom = mol.getAtom(i);
            isArom[i] = atom.hasAromaticBond();
        }
    }

    /**
     * returns the atom object by the index
     * @param atomIdx Integer
     * @return MolAtom
     */

    private MolAtom getAtom(int atomIdx) {
        return mol.getAtom(atomIdx);
    }

    /**
     * sets the canonical tautomer flag
     * @param cantaurFlag boolean
     */

    protected void setCanonicTauFlag(boolean cantaurFlag) {
        this.cantaurFlag = cantaurFlag;
    }

    /**
     * main function of the class. every polar group will be found.
     */

    protected void setGroups() {
        // init must come first: it sizes every array to the current atom count and builds cHtab
        // and bHtab, which everything below indexes.
        init();

        //zeroing
        gCount = 0;
        nitroFlag = false;
        esterFlag = false;
        etherFlag = false;
        ketoFlag = false;
        cyanoFlag = false;
        for (int i=0; i<atomCount;i++) {
            // init already allocates zeroed arrays. This loop puts UNKNOWN into the group arrays
            // so that the -1 tests mean "not tagged yet", while chargeState keeps 0 as its neutral
            // value.
            carboxy[i] = UNKNOWN;
            groupIndex[i] = UNKNOWN;
            groupType[i] = UNKNOWN;
            groupProperty[i] = UNKNOWN;
            chargeState[i] = 0;
        }

        // Scratch arrays reused for each visited atom. Their six slots bound how many nitrogens,
        // ether oxygens and acidic oxygens of one central atom can be recorded.
        int[] nN = {-1, -1, -1, -1, -1, -1};            //nitrogen neighbours of the central atom
        int[] nitrogenKind = {-1, -1, -1, -1, -1, -1};  //aryl or plain nitrogen
        int[] E_atoms = {-1, -1, -1, -1, -1, -1};       //ether oxygens
        int[] O_acid = {-1, -1, -1, -1, -1, -1};        //acidic oxygens
        // nitrogenKind holds arylMarker when the recorded nitrogen has any aromatic neighbour and
        // plainMarker otherwise.
        final int arylMarker = 1;
        final int plainMarker = 2;

        //cycle for the characteristic groups
        for (int atomOrder=0; atomOrder<atomCount; atomOrder++) {

            // isDbBonded is called for every atom because it also records charge states and tags
            // amidine, guanidine and IMIDLIKE nitrogens as side effects. Its true result selects
            // terminal multiply bonded atoms, terminal halogens and accepted PROTONATED
            // two-neighbour atoms.
            if (isDbBonded(atomOrder)) {
                String atomSymbol = getSymbol(atomOrder);

                //the central atom the double bonded (or halogen) atom is connected to
                int t_atom = cHtab[atomOrder][0];

                //the temporary flags
                boolean arylNitrogen = false;
                boolean hasEther = false;
                boolean isChalcogen = false;
                boolean hasAcid = false;
                boolean hasNitrogen = false;
                boolean nitrogenNeighbour = false;
                boolean nitrosoFlag = false;
                boolean isCyano = false;
                boolean hasTerminal = false;
                boolean isHalogen = false;
                // ether_atom, alkohol_atom and terminal_atom keep only the last match found, while
                // E_atoms and O_acid keep every match.
                int ether_atom = -1;
                int alkohol_atom = -1;
                int terminal_atom = -1;
                int nitrogCount = 0;
                int carbon_idx = -1;
                int etherCount = 0;
                int acidCount = 0;

                // The scratch arrays must be cleared for each atom, because the ester and
                // phosphate loops run until the first -1 slot.
                for (int i=0; i<6; i++){
                    nN[i] = -1;
                    nitrogenKind[i] = -1;
                    E_atoms[i] = -1;
                    O_acid[i] = -1;
                }

                // A partner index at or above atomCount is a hydrogen. An atom whose first
                // neighbour is such an index leaves every flag false, so no branch below tags it.
                if (!atomSymbol.equals("H") && t_atom < atomCount) {

                    if (atomSymbol.equals("O") || atomSymbol.equals("S") || atomSymbol.equals("Se") || atomSymbol.equals("Te")){

                        // nitrogenNeighbour means the central atom is itself N. It enables the
                        // nitroso and nitro branches and blocks the two non-aryl amide branches.
                        if (getSymbol(t_atom).equals("N")) {
                            nitrogenNeighbour = true;
                        }
                        isChalcogen = true;

                        //classifying the other neighbours of the central atom
                        for (int i=0; i<cHtab[t_atom].length; i++){
                            int op = cHtab[t_atom][i];
                            // Skips the visited atom and hydrogens, so cHtab lengths below are
                            // only read for real atoms.
                            if (op == atomOrder || op >= atomCount) {
                                continue;
                            }

                            String opSymbol = getSymbol(op);

                            if (opSymbol.equals("O") || opSymbol.equals("S") || opSymbol.equals("Se") || opSymbol.equals("Te")){

                                // Two-neighbour chalcogens are split by isAlkohol: one with a
                                // hydrogen neighbour is acidic (O_acid), anything else is
                                // ether-like (E_atoms). For C(=O)OCH3 the methoxy oxygen lands in
                                // E_atoms; for C(=O)OH the hydroxyl lands in O_acid.
                                if (cHtab[op].length == 2){
                                    int alk = isAlkohol(op);
                                    if (alk == PROTONATED){
                                        alkohol_atom = op;
                                        hasAcid = true;
                                        O_acid[acidCount] = op;
                                        acidCount++;
                                    } else if (alk == DEPROTONATED){
                                        ether_atom = op;
                                        hasEther = true;
                                        E_atoms[etherCount] = op;
                                        etherCount++;
                                    }
                                } else if (cHtab[op].length == 1){
                                    // A negatively charged terminal chalcogen counts as acidic, so
                                    // visiting the =O of C(=O)O(-) classifies the group as an
                                    // acid. Any other terminal chalcogen, such as the second =O on
                                    // S(=O)(=O), becomes terminal_atom.
                                    if (getAtom(op).getCharge() < 0){
                                        alkohol_atom = op;
                                        hasAcid = true;
                                        O_acid[acidCount] = op;
                                        acidCount++;
                                    } else {
                                        hasTerminal = true;
                                        terminal_atom = op;
                                    }
                                }

                            } else if (opSymbol.equals("N")){

                                // A nitrogen is recorded only when its neighbour count and charge
                                // fit one of three cases: three neighbours and charge other than
                                // +1, four neighbours and charge +1, or two neighbours and a
                                // negative charge. A neutral two-neighbour N is not recorded.
                                if (cHtab[op].length == 3){
                                    if (getAtom(op).getCharge() != 1){
                                        hasNitrogen = true;
                                        nN[nitrogCount] = op;
                                        nitrogenKind[nitrogCount] = plainMarker;

                                        // The aryl test looks at every neighbour of the nitrogen,
                                        // including the central atom, so a nitrogen on an aromatic
                                        // central atom is marked aryl too.
                                        for (int tid = 0; tid < cHtab[op].length; tid++){
                                            if (isArA(cHtab[op][tid])){
                                                arylNitrogen = true;
                                                nitrogenKind[nitrogCount] = arylMarker;
                                            }
                                        }
                                        nitrogCount++;
                                    }
                                } else if (cHtab[op].length == 4){
                                    if (getAtom(op).getCharge() == 1){
                                        hasNitrogen = true;
                                        nN[nitrogCount] = op;
                                        nitrogenKind[nitrogCount] = plainMarker;

                                        for (int tid = 0; tid < cHtab[op].length; tid++){
                                            if (isArA(cHtab[op][tid])){
                                                arylNitrogen = true;
                                                nitrogenKind[nitrogCount] = arylMarker;
                                            }
                                        }
                                        nitrogCount++;
                                    }
                                } else if (cHtab[op].length == 2){
                                    if (getAtom(op).getCharge() < 0){
                                        hasNitrogen = true;
                                        nN[nitrogCount] = op;
                                        nitrogenKind[nitrogCount] = plainMarker;

                                        for (int tid = 0; tid < cHtab[op].length; tid++){
                                            if (isArA(cHtab[op][tid])){
                                                arylNitrogen = true;
                                                nitrogenKind[nitrogCount] = arylMarker;
                                            }
                                        }
                                        nitrogCount++;
                                    }
                                }

                            } else if (opSymbol.equals("C")){
                                // Only the last carbon neighbour is kept. The nitro branch uses it
                                // to choose ARNO2 when that carbon is aromatic.
                                carbon_idx = op;
                            }
                        }
                    } else if (atomSymbol.equals("N")){
                        // A terminal nitrogen reaches here only through a multiple bond to its
                        // partner, so it is handled as the nitrogen of a cyano group.
                        isCyano = true;
                    } else if (atomSymbol.equals("F") || atomSymbol.equals("Cl") || atomSymbol.equals("Br") || atomSymbol.equals("I")){
                        isHalogen = true;
                    }
                }

                // nitrosoFlag is computed only for a central N. For any other central atom it
                // stays false, which keeps the three nitroso branches out of reach.
                if (nitrogenNeighbour){
                    // there is a distinction between nitroso/nitro and other N-bonded chalcogens
                    nitrosoFlag = isNitroso(t_atom);
                }

                // The first matching test wins, so the order of the branches sets precedence. A
                // nitrogen plus a second terminal chalcogen on the central atom, as on N-S(=O)=O,
                // becomes RNHSO2 before any carbamate or amide test, and carbamate tests come
                // before plain amide tests.
                if (hasNitrogen && hasTerminal){

                    // Only nN[0] is tagged, and this group gets no groupType or groupProperty.
                    carboxy[atomOrder] = RNHSO2;
                    groupIndex[atomOrder] = gCount;

                    carboxy[t_atom] = RNHSO2;
                    groupIndex[t_atom] = gCount;

                    carboxy[terminal_atom] = RNHSO2;
                    groupIndex[terminal_atom] = gCount;

                    carboxy[nN[0]] = RNHSO2;
                    groupIndex[nN[0]] = gCount;
                    gCount++;

                } else if (hasNitrogen && (hasEther || hasAcid) && !arylNitrogen){

                    // When the central atom has both an ether oxygen and an acidic one, the ether
                    // oxygen is tagged. For CH3-NH-C(=O)-O-CH3, the O, C, N and methoxy oxygen all
                    // get CARBAMOYL with groupType RNHCOOR.
                    int o_atom = hasEther ? ether_atom : alkohol_atom;

                    carboxy[atomOrder] = CARBAMOYL;
                    groupIndex[atomOrder] = gCount;
                    groupType[atomOrder] = RNHCOOR;

                    carboxy[o_atom] = CARBAMOYL;
                    groupIndex[o_atom] = gCount;
                    groupType[o_atom] = RNHCOOR;

                    carboxy[nN[0]] = CARBAMOYL;
                    groupIndex[nN[0]] = gCount;
                    groupType[nN[0]] = RNHCOOR;

                    carboxy[t_atom] = CARBAMOYL;
                    groupIndex[t_atom] = gCount;
                    groupType[t_atom] = RNHCOOR;
                    gCount++;

                } else if (hasNitrogen && (hasEther || hasAcid) && arylNitrogen){

                    // Aryl variant of the carbamate, typed PhCARBAMOYL / ARNHCOOR. Like the
                    // non-aryl branch, it tags only nN[0] even when a second nitrogen was
                    // recorded.
                    int o_atom = hasEther ? ether_atom : alkohol_atom;

                    carboxy[atomOrder] = PhCARBAMOYL;
                    groupIndex[atomOrder] = gCount;
                    groupType[atomOrder] = ARNHCOOR;

                    carboxy[o_atom] = PhCARBAMOYL;
                    groupIndex[o_atom] = gCount;
                    groupType[o_atom] = ARNHCOOR;

                    carboxy[nN[0]] = PhCARBAMOYL;
                    groupIndex[nN[0]] = gCount;
                    groupType[nN[0]] = ARNHCOOR;

                    carboxy[t_atom] = PhCARBAMOYL;
                    groupIndex[t_atom] = gCount;
                    groupType[t_atom] = ARNHCOOR;
                    gCount++;

                } else if (hasNitrogen && arylNitrogen && nitrogCount == 1){

                    // O gives AMIDE, while S, Se and Te give THIOAMIDE. The same rule picks the
                    // type in the other amide branches.
                    int esterKing;
                    if(atomSymbol.equals("O")){
                        esterKing = AMIDE;
                    } else {
                        esterKing = THIOAMIDE;
                    }

                    carboxy[atomOrder] = PhCONH2;
                    carboxy[nN[0]] = PhCONH2;
                    carboxy[t_atom] = PhCONH2;

                    // Looks for an earlier amide or urea group that already owns one of these
                    // atoms. A second carbonyl on the same nitrogen then joins that group instead
                    // of opening a new one.
                    int[] nametagged = isGroupAssignedYet(atomOrder, nN, t_atom);

                    // No earlier group was found, so a new one opens with property RCONHR and
                    // takes the next number.
                    if (nametagged[0] == UNKNOWN){
                        groupIndex[atomOrder] = gCount;
                        groupIndex[nN[0]] = gCount;
                        groupIndex[t_atom] = gCount;

                        groupType[atomOrder] = esterKing;
                        groupType[nN[0]] = esterKing;
                        groupType[t_atom] = esterKing;

                        groupProperty[atomOrder] = RCONHR;
                        groupProperty[nN[0]] = RCONHR;
                        groupProperty[t_atom] = RCONHR;

                        gCount++;

                    } else if (nametagged[0] == RCONHR){

                        // An earlier single amide shares an atom, as in R-C(=O)-NH-C(=O)-R. The
                        // first carbonyl made group g with RCONHR. On the second carbonyl, every
                        // atom of g is relabelled RCONHCOR, and the new atoms join g with the type
                        // that was read before the relabel.
                        for (int nidx = 0; nidx < atomCount; nidx++){
                            if (groupIndex[nidx] == nametagged[2]){
                                groupType[nidx] = esterKing;
                                groupProperty[nidx] = RCONHCOR;
                            }
                        }

                        groupProperty[atomOrder] = RCONHCOR;
                        groupProperty[nN[0]] = RCONHCOR;
                        groupProperty[t_atom] = RCONHCOR;

                        groupType[atomOrder] = nametagged[1];
                        groupType[nN[0]] = nametagged[1];
                        groupType[t_atom] = nametagged[1];

                        // The new atoms take the merged group's number, so gCount does not advance
                        // in any of the merge cases.
                        groupIndex[atomOrder] = nametagged[2];
                        groupIndex[nN[0]] = nametagged[2];
                        groupIndex[t_atom] = nametagged[2];

                    } else if (nametagged[0] == RCONHCOR){

                        // A group already marked RCONHCOR is joined as it is, keeping its property
                        // and type.
                        groupProperty[atomOrder] = nametagged[0];
                        groupProperty[nN[0]] = nametagged[0];
                        groupProperty[t_atom] = nametagged[0];

                        groupType[atomOrder] = nametagged[1];
                        groupType[nN[0]] = nametagged[1];
                        groupType[t_atom] = nametagged[1];

                        groupIndex[atomOrder] = nametagged[2];
                        groupIndex[nN[0]] = nametagged[2];
                        groupIndex[t_atom] = nametagged[2];

                    } else if (nametagged[0] == RNHCONHR){

                        // An earlier urea-type group that shares atoms is converted to RCONHCOR
                        // with this branch's type, and the new atoms join it.
                        for (int nidx = 0; nidx < atomCount; nidx++){
                            if (groupIndex[nidx] == nametagged[2]){
                                groupType[nidx] = esterKing;
                                groupProperty[nidx] = RCONHCOR;
                            }
                        }

                        groupIndex[atomOrder] = nametagged[2];
                        groupIndex[nN[0]] = nametagged[2];
                        groupIndex[t_atom] = nametagged[2];

                        groupType[atomOrder] = esterKing;
                        groupType[nN[0]] = esterKing;
                        groupType[t_atom] = esterKing;

                        groupProperty[atomOrder] = RCONHCOR;
                        groupProperty[nN[0]] = RCONHCOR;
                        groupProperty[t_atom] = RCONHCOR;
                    }

                } else if (hasNitrogen && arylNitrogen && nitrogCount == 2){

                    // With two nitrogens, at least one of them aryl, the type is CARBAMIDE for O
                    // and THIOCARBAMIDE otherwise.
                    int esterKing;
                    if(atomSymbol.equals("O")){
                        esterKing = CARBAMIDE;
                    } else {
                        esterKing = THIOCARBAMIDE;
                    }

                    // The chalcogen and the central atom get PhCONH2. Each nitrogen's own marker
                    // chooses its code: for Ph-NH-C(=O)-NH2, the phenyl nitrogen gets PhCONH2 and
                    // the NH2 gets CONH2.
                    carboxy[atomOrder] = PhCONH2;
                    carboxy[t_atom] = PhCONH2;

                    //N1
                    carboxy[nN[0]] = nitrogenKind[0] == arylMarker ? PhCONH2 : CONH2;

                    //N2
                    carboxy[nN[1]] = nitrogenKind[1] == arylMarker ? PhCONH2 : CONH2;

                    int[] nametagged = isGroupAssignedYet(atomOrder, nN, t_atom);

                    // A new group gets property RNHCONHR on all four atoms.
                    if (nametagged[0] == UNKNOWN){
                        groupIndex[atomOrder] = gCount;
                        groupIndex[nN[0]] = gCount;
                        groupIndex[nN[1]] = gCount;
                        groupIndex[t_atom] = gCount;

                        groupType[atomOrder] = esterKing;
                        groupType[nN[0]] = esterKing;
                        groupType[nN[1]] = esterKing;
                        groupType[t_atom] = esterKing;

                        groupProperty[atomOrder] = RNHCONHR;
                        groupProperty[nN[0]] = RNHCONHR;
                        groupProperty[nN[1]] = RNHCONHR;
                        groupProperty[t_atom] = RNHCONHR;

                        gCount++;

                    } else if (nametagged[0] == RCONHCOR || nametagged[0] == RCONHR){

                        // An RCONHR partner is relabelled first; an RCONHCOR partner already
                        // carries the joined property. Both are then merged the same way.
                        if (nametagged[0] == RCONHR){
                            for (int nidx = 0; nidx < atomCount; nidx++){
                                if (groupIndex[nidx] == nametagged[2]){
                                    groupType[nidx] = esterKing;
                                    groupProperty[nidx] = RCONHCOR;
                                }
                            }
                        }

                        groupProperty[atomOrder] = RCONHCOR;
                        groupProperty[nN[0]] = RCONHCOR;
                        groupProperty[nN[1]] = RCONHCOR;
                        groupProperty[t_atom] = RCONHCOR;

                        groupType[atomOrder] = nametagged[1];
                        groupType[nN[0]] = nametagged[1];
                        groupType[nN[1]] = nametagged[1];
                        groupType[t_atom] = nametagged[1];

                        groupIndex[atomOrder] = nametagged[2];
                        groupIndex[nN[0]] = nametagged[2];
                        groupIndex[nN[1]] = nametagged[2];
                        groupIndex[t_atom] = nametagged[2];

                    } else if (nametagged[0] == RNHCONHR){

                        for (int nidx = 0; nidx < atomCount; nidx++){
                            if (groupIndex[nidx] == nametagged[2]){
                                groupType[nidx] = esterKing;
                                groupProperty[nidx] = RCONHCOR;
                            }
                        }

                        groupIndex[atomOrder] = nametagged[2];
                        groupIndex[nN[0]] = nametagged[2];
                        groupIndex[nN[1]] = nametagged[2];
                        groupIndex[t_atom] = nametagged[2];

                        groupType[atomOrder] = esterKing;
                        groupType[nN[0]] = esterKing;
                        groupType[nN[1]] = esterKing;
                        groupType[t_atom] = esterKing;

                        groupProperty[atomOrder] = RCONHCOR;
                        groupProperty[nN[0]] = RCONHCOR;
                        groupProperty[nN[1]] = RCONHCOR;
                        groupProperty[t_atom] = RCONHCOR;
                    }

                } else if (hasNitrogen && isChalcogen && nitrogCount == 1 && !nitrogenNeighbour){

                    // nitrogenNeighbour must be false here. An N-N=O unit on a non-aryl nitrogen
                    // therefore skips this branch and reaches the nitroso branches.
                    int esterKing;
                    if(atomSymbol.equals("O")){
                        esterKing = AMIDE;
                    } else {
                        esterKing = THIOAMIDE;
                    }

                    // Unlike the aryl branch, every atom, the nitrogen included, gets CONH2.
                    carboxy[atomOrder] = CONH2;
                    carboxy[nN[0]] = CONH2;
                    carboxy[t_atom] = CONH2;

                    int[] nametagged = isGroupAssignedYet(atomOrder, nN, t_atom);

                    if (nametagged[0] == UNKNOWN){
                        groupIndex[atomOrder] = gCount;
                        groupIndex[nN[0]] = gCount;
                        groupIndex[t_atom] = gCount;

                        groupType[atomOrder] = esterKing;
                        groupType[nN[0]] = esterKing;
                        groupType[t_atom] = esterKing;

                        groupProperty[atomOrder] = RCONHR;
                        groupProperty[nN[0]] = RCONHR;
                        groupProperty[t_atom] = RCONHR;

                        gCount++;

                    } else if (nametagged[0] == RCONHR){

                        for (int nidx = 0; nidx < atomCount; nidx++){
                            if (groupIndex[nidx] == nametagged[2]){
                                groupType[nidx] = esterKing;
                                groupProperty[nidx] = RCONHCOR;
                            }
                        }

                        groupProperty[atomOrder] = RCONHCOR;
                        groupProperty[nN[0]] = RCONHCOR;
                        groupProperty[t_atom] = RCONHCOR;

                        groupType[atomOrder] = nametagged[1];
                        groupType[nN[0]] = nametagged[1];
                        groupType[t_atom] = nametagged[1];

                        groupIndex[atomOrder] = nametagged[2];
                        groupIndex[nN[0]] = nametagged[2];
                        groupIndex[t_atom] = nametagged[2];

                    } else if (nametagged[0] == RCONHCOR){

                        groupProperty[atomOrder] = nametagged[0];
                        groupProperty[nN[0]] = nametagged[0];
                        groupProperty[t_atom] = nametagged[0];

                        groupType[atomOrder] = nametagged[1];
                        groupType[nN[0]] = nametagged[1];
                        groupType[t_atom] = nametagged[1];

                        groupIndex[atomOrder] = nametagged[2];
                        groupIndex[nN[0]] = nametagged[2];
                        groupIndex[t_atom] = nametagged[2];

                    } else if (nametagged[0] == RNHCONHR){

                        for (int nidx = 0; nidx < atomCount; nidx++){
                            if (groupIndex[nidx] == nametagged[2]){
                                groupType[nidx] = esterKing;
                                groupProperty[nidx] = RCONHCOR;
                            }
                        }

                        groupIndex[atomOrder] = nametagged[2];
                        groupIndex[nN[0]] = nametagged[2];
                        groupIndex[t_atom] = nametagged[2];

                        groupType[atomOrder] = esterKing;
                        groupType[nN[0]] = esterKing;
                        groupType[t_atom] = esterKing;

                        groupProperty[atomOrder] = RCONHCOR;
                        groupProperty[nN[0]] = RCONHCOR;
                        groupProperty[t_atom] = RCONHCOR;
                    }

                } else if (hasNitrogen && isChalcogen && nitrogCount == 2 && !nitrogenNeighbour){

                    // Two non-aryl nitrogens still get AMIDE or THIOAMIDE as groupType, whereas
                    // the aryl two-nitrogen branch uses CARBAMIDE or THIOCARBAMIDE; the RNHCONHR
                    // property is the same in both. A central atom with three or more recorded
                    // nitrogens matches none of the amide branches and falls through to the tests
                    // below.
                    int esterKing;
                    if(atomSymbol.equals("O")){
                        esterKing = AMIDE;
                    } else {
                        esterKing = THIOAMIDE;
                    }

                    carboxy[atomOrder] = CONH2;
                    carboxy[nN[0]] = CONH2;
                    carboxy[nN[1]] = CONH2;
                    carboxy[t_atom] = CONH2;

                    int[] nametagged = isGroupAssignedYet(atomOrder, nN, t_atom);

                    if (nametagged[0] == UNKNOWN){
                        groupIndex[atomOrder] = gCount;
                        groupIndex[nN[0]] = gCount;
                        groupIndex[nN[1]] = gCount;
                        groupIndex[t_atom] = gCount;

                        groupType[atomOrder] = esterKing;
                        groupType[nN[0]] = esterKing;
                        groupType[nN[1]] = esterKing;
                        groupType[t_atom] = esterKing;

                        groupProperty[atomOrder] = RNHCONHR;
                        groupProperty[nN[0]] = RNHCONHR;
                        groupProperty[nN[1]] = RNHCONHR;
                        groupProperty[t_atom] = RNHCONHR;

                        gCount++;

                    } else if (nametagged[0] == RCONHR){

                        for (int nidx = 0; nidx < atomCount; nidx++){
                            if (groupIndex[nidx] == nametagged[2]){
                                groupType[nidx] = esterKing;
                                groupProperty[nidx] = RCONHCOR;
                            }
                        }

                        groupProperty[atomOrder] = RCONHCOR;
                        groupProperty[nN[0]] = RCONHCOR;
                        groupProperty[nN[1]] = RCONHCOR;
                        groupProperty[t_atom] = RCONHCOR;

                        groupType[atomOrder] = nametagged[1];
                        groupType[nN[0]] = nametagged[1];
                        groupType[nN[1]] = nametagged[1];
                        groupType[t_atom] = nametagged[1];

                        groupIndex[atomOrder] = nametagged[2];
                        groupIndex[nN[0]] = nametagged[2];
                        groupIndex[nN[1]] = nametagged[2];
                        groupIndex[t_atom] = nametagged[2];

                    } else if (nametagged[0] == RCONHCOR){

                        groupProperty[atomOrder] = nametagged[0];
                        groupProperty[nN[0]] = nametagged[0];
                        groupProperty[nN[1]] = nametagged[0];
                        groupProperty[t_atom] = nametagged[0];

                        groupType[atomOrder] = nametagged[1];
                        groupType[nN[0]] = nametagged[1];
                        groupType[nN[1]] = nametagged[1];
                        groupType[t_atom] = nametagged[1];

                        groupIndex[atomOrder] = nametagged[2];
                        groupIndex[nN[0]] = nametagged[2];
                        groupIndex[nN[1]] = nametagged[2];
                        groupIndex[t_atom] = nametagged[2];

                    } else if (nametagged[0] == RNHCONHR){

                        for (int nidx = 0; nidx < atomCount; nidx++){
                            if (groupIndex[nidx] == nametagged[2]){
                                groupType[nidx] = esterKing;
                                groupProperty[nidx] = RCONHCOR;
                            }
                        }

                        groupIndex[atomOrder] = nametagged[2];
                        groupIndex[nN[0]] = nametagged[2];
                        groupIndex[nN[1]] = nametagged[2];
                        groupIndex[t_atom] = nametagged[2];

                        groupType[atomOrder] = esterKing;
                        groupType[nN[0]] = esterKing;
                        groupType[nN[1]] = esterKing;
                        groupType[t_atom] = esterKing;

                        groupProperty[atomOrder] = RCONHCOR;
                        groupProperty[nN[0]] = RCONHCOR;
                        groupProperty[nN[1]] = RCONHCOR;
                        groupProperty[t_atom] = RCONHCOR;
                    }

                } else if (hasAcid && nitrosoFlag){

                    // A central N accepted by isNitroso that also carries an acidic chalcogen gets
                    // NITRONICACID on the three atoms, under carboxy CARBOXYL.
                    carboxy[atomOrder] = CARBOXYL;
                    groupIndex[atomOrder] = gCount;
                    groupProperty[atomOrder] = NITRONICACID;

                    carboxy[alkohol_atom] = CARBOXYL;
                    groupIndex[alkohol_atom] = gCount;
                    groupProperty[alkohol_atom] = NITRONICACID;

                    carboxy[t_atom] = CARBOXYL;
                    groupIndex[t_atom] = gCount;
                    groupProperty[t_atom] = NITRONICACID;
                    gCount++;

                } else if (hasEther && nitrosoFlag){
                    // With an ether oxygen instead of an acidic one, the nitroso unit is tagged as
                    // an ester (ESTER, groupType COOR), and esterFlag is set.
                    carboxy[atomOrder] = ESTER;
                    groupIndex[atomOrder] = gCount;
                    groupType[atomOrder] = COOR;

                    carboxy[ether_atom] = ESTER;
                    groupIndex[ether_atom] = gCount;
                    groupType[ether_atom] = COOR;

                    carboxy[t_atom] = ESTER;
                    groupIndex[t_atom] = gCount;
                    groupType[t_atom] = COOR;

                    esterFlag = true;
                    gCount++;

                } else if (nitrosoFlag) {
                    // A bare nitroso tags only the chalcogen and the central N.
                    carboxy[atomOrder] = RNO;
                    groupIndex[atomOrder] = gCount;

                    carboxy[t_atom] = RNO;
                    groupIndex[t_atom] = gCount;
                    gCount++;

                } else if (nitrogenNeighbour){
                    // Reached for a central N that isNitroso rejects. For N(=O)=O on a benzene
                    // carbon, both oxygens are terminal and uncharged, so isNitroso counts 2 and
                    // returns false; here the N and both oxygens get ARNO2.
                    int nitrGrp = NO2;

                    //nitro group on an aromatic carbon
                    if (carbon_idx != -1 && isArA(carbon_idx)) nitrGrp = ARNO2;

                    carboxy[atomOrder] = nitrGrp;
                    groupIndex[atomOrder] = gCount;

                    carboxy[t_atom] = nitrGrp;
                    groupIndex[t_atom] = gCount;

                    if (terminal_atom != -1){
                        carboxy[terminal_atom] = nitrGrp;
                        groupIndex[terminal_atom] = gCount;
                    }
                    nitroFlag = true;
                    gCount++;

                } else if (isCyano){
                    // The cyano nitrogen and its partner carbon form the group. isAraNbExist adds
                    // ARACYANO when any neighbour of that carbon is aromatic.
                    carboxy[atomOrder] = CYANO;
                    groupIndex[atomOrder] = gCount;

                    carboxy[t_atom] = CYANO;
                    groupIndex[t_atom] = gCount;

                    cyanoFlag = true;
                    if (isAraNbExist(t_atom)){
                        groupType[atomOrder] = ARACYANO;
                        groupType[t_atom] = ARACYANO;
                    }
                    gCount++;

                } else if (hasEther && isChalcogen && hasAcid){

                    // The central atom has ether oxygens, acidic oxygens and the visited
                    // chalcogen. A central S gives SULFATEESTER, and every other central element
                    // gives PHOSPHATEESTER.
                    int esterKing;
                    if(getSymbol(t_atom).equals("S")){
                        esterKing = SULFATEESTER;
                    } else {
                        esterKing = PHOSPHATEESTER;
                    }

                    //a phosphate ester oxygen already assigned joins the existing group
                    int eG = gCount;
                    // If an ether oxygen already holds ESTER_ROR from an earlier group, a
                    // phosphate reuses that group's number so both sides end up in one group.
                    // gCount still advances below, which leaves the fresh number unused.
                    for (int i = 0; E_atoms[i] != -1 && i < 6; i++){
                        if (esterKing == PHOSPHATEESTER && groupProperty[E_atoms[i]] == ESTER_ROR){
                            eG = groupIndex[E_atoms[i]];
                        }
                    }
                    // Ether oxygens get ESTER with property ESTER_ROR. The acidic oxygens, the
                    // visited chalcogen and the central atom get CARBOXYL with type CARBACID, and
                    // only phosphate acids also get property H3PO4.
                    for (int i = 0; E_atoms[i] != -1 && i < 6; i++){
                        carboxy[E_atoms[i]] = ESTER;
                        groupIndex[E_atoms[i]] = eG;
                        groupType[E_atoms[i]] = esterKing;
                        groupProperty[E_atoms[i]] = ESTER_ROR;
                    }
                    for (int i = 0; O_acid[i] != -1 && i < 6; i++){
                        carboxy[O_acid[i]] = CARBOXYL;
                        groupIndex[O_acid[i]] = eG;
                        groupType[O_acid[i]] = CARBACID;
                        if (esterKing == PHOSPHATEESTER){
                            groupProperty[O_acid[i]] = H3PO4;
                        }
                    }

                    carboxy[atomOrder] = CARBOXYL;
                    groupIndex[atomOrder] = eG;
                    groupType[atomOrder] = CARBACID;

                    carboxy[t_atom] = CARBOXYL;
                    groupIndex[t_atom] = eG;
                    groupType[t_atom] = CARBACID;
                    esterFlag = true;
                    gCount++;

                } else if (hasEther && isChalcogen){

                    // With a second terminal chalcogen, as in S(=O)(=O)OR, the group is a sulfate
                    // or phosphate ester and every ether oxygen joins it. Otherwise it is an ester
                    // with a single ether oxygen, typed CSOR when the visited atom is S and COOR
                    // otherwise.
                    int i = 0;
                    if (hasTerminal){
                        int esterKing;
                        if(getSymbol(t_atom).equals("S")){
                            esterKing = SULFATEESTER;
                        } else {
                            esterKing = PHOSPHATEESTER;
                        }

                        carboxy[atomOrder] = ESTER;
                        groupIndex[atomOrder] = gCount;
                        groupType[atomOrder] = esterKing;

                        carboxy[t_atom] = ESTER;
                        groupIndex[t_atom] = gCount;
                        groupType[t_atom] = esterKing;

                        for (; E_atoms[i] != -1 && i < 6; i++){
                            carboxy[E_atoms[i]] = ESTER;
                            groupIndex[E_atoms[i]] = gCount;
                            groupType[E_atoms[i]] = esterKing;
                            groupProperty[E_atoms[i]] = ESTER_ROR;
                        }
                    } else {
                        carboxy[atomOrder] = ESTER;
                        groupIndex[atomOrder] = gCount;

                        carboxy[ether_atom] = ESTER;
                        groupIndex[ether_atom] = gCount;

                        carboxy[t_atom] = ESTER;
                        groupIndex[t_atom] = gCount;

                        // Only the ether oxygen gets ESTER_ROR. The phosphate branch reads this
                        // property when an oxygen is shared.
                        groupProperty[ether_atom] = ESTER_ROR;

                        if (atomSymbol.equals("S")){
                            groupType[atomOrder] = CSOR;
                            groupType[ether_atom] = CSOR;
                            groupType[t_atom] = CSOR;
                        } else {
                            groupType[atomOrder] = COOR;
                            groupType[ether_atom] = COOR;
                            groupType[t_atom] = COOR;
                        }
                    }

                    esterFlag = true;
                    gCount++;

                } else if (hasAcid && isChalcogen){

                    // Acid without an ether: the visited chalcogen, the last acidic atom found and
                    // the central atom get CARBOXYL / CARBACID. This covers C(=O)OH and also
                    // C(=O)O(-), whose charged oxygen counted as acidic.
                    carboxy[atomOrder] = CARBOXYL;
                    groupIndex[atomOrder] = gCount;
                    groupType[atomOrder] = CARBACID;

                    carboxy[alkohol_atom] = CARBOXYL;
                    groupIndex[alkohol_atom] = gCount;
                    groupType[alkohol_atom] = CARBACID;

                    carboxy[t_atom] = CARBOXYL;
                    groupIndex[t_atom] = gCount;
                    groupType[t_atom] = CARBACID;

                    // A second terminal chalcogen, as in S(=O)(=O)OH, makes the group RSO3H and
                    // pulls that atom in. Without one, a non-carbon central atom with two or more
                    // multiple bonds gets PRE_RSO2.
                    if (hasTerminal){
                        groupProperty[atomOrder] = RSO3H;
                        groupProperty[alkohol_atom] = RSO3H;
                        groupProperty[t_atom] = RSO3H;
                        groupProperty[terminal_atom] = RSO3H;

                        carboxy[terminal_atom] = CARBOXYL;
                        groupIndex[terminal_atom] = gCount;
                        groupType[terminal_atom] = CARBACID;
                    } else if (!getSymbol(t_atom).equals("C") && isCrossAtom(t_atom)){
                        groupProperty[atomOrder] = PRE_RSO2;
                        groupProperty[alkohol_atom] = PRE_RSO2;
                        groupProperty[t_atom] = PRE_RSO2;
                    }
                    gCount++;

                } else if (isChalcogen){

                    //the default keto checking
                    int esterKing;
                    // Default for any remaining chalcogen: a keto group, OKETO for O and THIOKETO
                    // otherwise. ARA_KETO is set when the central atom is aromatic.
                    if(atomSymbol.equals("O")){
                        esterKing = OKETO;
                    } else {
                        esterKing = THIOKETO;
                    }

                    // resetAlcohol later copies KETO onto an -OH that is still untagged and bonded
                    // to either of these atoms.
                    carboxy[atomOrder] = KETO;
                    carboxy[t_atom] = KETO;

                    if (isArA(t_atom)){
                        groupProperty[t_atom] = ARA_KETO;
                        groupProperty[atomOrder] = ARA_KETO;
                    }

                    groupIndex[t_atom] = gCount;
                    groupIndex[atomOrder] = gCount;

                    groupType[atomOrder] = esterKing;
                    groupType[t_atom] = esterKing;

                    // A second terminal chalcogen gives RSO2 and overwrites any ARA_KETO.
                    // Otherwise, isAldehyde can set ALDEHYDE, or ISOCYANATE, which also tags the
                    // other neighbour.
                    if (hasTerminal){
                        groupProperty[t_atom] = RSO2;
                        groupProperty[atomOrder] = RSO2;
                        groupProperty[terminal_atom] = RSO2;
                    } else {
                        // For R-N=C=O visited from the O, the carbon has heavy neighbours O and N
                        // and no hydrogen, so isAldehyde returns {2, N} and the nitrogen is tagged
                        // ISOCYANATE too. For R-CH=O it returns {1, -1}.
                        int[] aldehyde = isAldehyde(t_atom, atomOrder);
                        if (aldehyde[0] == 1){
                            groupProperty[t_atom] = ALDEHYDE;
                            groupProperty[atomOrder] = ALDEHYDE;
                        } else if (aldehyde[0] == 2){
                            groupProperty[t_atom] = ISOCYANATE;
                            groupProperty[atomOrder] = ISOCYANATE;
                            groupProperty[aldehyde[1]] = ISOCYANATE;
                        }
                    }

                    ketoFlag = true;
                    gCount++;
                }

                // This sits outside the chain: isHalogen is only set when no chalcogen, nitrogen
                // or cyano flag is set, so no branch above has run. Each halogen gets its own
                // group number.
                if (isHalogen){
                    carboxy[atomOrder] = HALOGEN;
                    groupIndex[atomOrder] = gCount;
                    gCount++;
                }

            } else if (cHtab[atomOrder].length == 2 && carboxy[atomOrder] == -1){
                //two valent atoms without multiple bonds
                String atomSymbol = getSymbol(atomOrder);

                if(atomSymbol.equals("S") || atomSymbol.equals("O")){
                    // A +1 two-neighbour O or S that was not accepted as PROTONATED forms an RNO
                    // group if it has a nitrogen neighbour. The nitrogen is added only when still
                    // untagged, and nothing is tagged when chargedNitroso returns -1.
                    if (getAtom(atomOrder).getCharge() == 1) {
                        int grN = chargedNitroso(atomOrder);

                        if(grN != -1){
                            carboxy[atomOrder] = RNO;
                            groupIndex[atomOrder] = gCount;

                            if (carboxy[grN] == -1){
                                carboxy[grN] = RNO;
                                groupIndex[grN] = gCount;
                            }
                            gCount++;
                        }
                    } else {

                        // isAlkohol returns PROTONATED or DEPROTONATED, which equal ROH and ROR,
                        // so carboxy gets the alcohol or ether code directly. For example,
                        // CH3-O-CH3 gives ROR and sets etherFlag.
                        carboxy[atomOrder] = isAlkohol(atomOrder);

                        if (carboxy[atomOrder] == ROR){
                            etherFlag = true;

                            // Two aromatic neighbours replace ROR with ArOAr. One aromatic
                            // neighbour keeps ROR in carboxy and adds groupType AROR.
                            if (isDiArylEther(atomOrder)){
                                carboxy[atomOrder] = ArOAr;
                                groupIndex[atomOrder] = gCount;
                            } else if (isArOR(atomOrder)){
                                groupType[atomOrder] = AROR;
                            }
                        }
                        // Each alcohol or ether gets its own number. An -OH tagged here can still
                        // be overwritten when an =O on the same central atom is visited later.
                        groupIndex[atomOrder] = gCount;
                        gCount++;
                    }
                }
            }
        }

        // Runs after the whole scan, so each remaining -OH sees the final codes of its neighbours.
        resetAlcohol();
    }

    /**
     * checks the double bond
     * @param atom int
     * @return boolean
     */
    private boolean isDbBonded(int atom) {
        //if there is a double bond return with true, else false
        //if it is a special case the chargeState changes.

        if (cHtab[atom].length == 1){ // mono valent atom
            // A negatively charged terminal atom is never treated as doubly bonded; it is only
            // marked DEPROTONATED. A chalcogen of this kind is picked up as acidic when the =O or
            // =S on its partner is visited.
            if (getAtom(atom).getCharge() == -1){ //negative charged
                chargeState[atom] = DEPROTONATED; //n
            } else {
                int tob = cHtab[atom][0];
                if (tob < atomCount){
                    // Type above 1 means a double or higher bond. The bond is looked up only for a
                    // real partner atom.
                    if (mol.getBond(bHtab[atom][tob]).getType() >1){
                        return true; //positive or neutral
                    }
                }
                //Halogen atom connection
                String symbol = getSymbol(atom);
                // Terminal halogens return true even on a single bond, which routes them into the
                // halogen step of setGroups.
                if (symbol.equals("F") || symbol.equals("Cl") || symbol.equals("Br") || symbol.equals("I")){
                    return true;
                }
            }
        } else if (cHtab[atom].length == 2){ //two valent atom
            // A positively charged two-neighbour atom counts when it has a multiple bond and its
            // other neighbour is a hydrogen (as in =O(+)-H). It is then marked
            // PROTONATED.
            if (getAtom(atom).getCharge() == 1){ //positive charged
                int o_con_1 = cHtab[atom][0];
                int o_con_2 = cHtab[atom][1];


                // The multiple bond may be on either neighbour. If the other neighbour is an
                // implicit hydrogen (index at or above atomCount), the atom is accepted without a
                // symbol check.
                if (o_con_1 < atomCount){
                    if (mol.getBond(bHtab[atom][o_con_1]).getType() >1){ //double bond
                        if (o_con_2 < atomCount) {
                            if(getSymbol(o_con_2).equals("H")) {
                                chargeState[atom] = PROTONATED; //p
                                return true;
                            }
                        } else {
                            chargeState[atom] = PROTONATED; //p
                            return true;
                        }
                    }
                } else {
                    if ((o_con_2 < atomCount) && mol.getBond(bHtab[atom][o_con_2]).getType() >1){
                        if (o_con_1 < atomCount) {
                            if(getSymbol(atom).equals("H")) {
                                chargeState[atom] = PROTONATED;
                                return true;
                            }
                        } else {
                            chargeState[atom] = PROTONATED; //p
                            return true;
                        }
                    }
                }
            } else if (getAtom(atom).getCharge() == -1){ //negative charged
                chargeState[atom] = DEPROTONATED; //n
            }
        } else { //three or more neighbours
            // Atoms with three or more neighbours are never accepted as doubly bonded; only a -1
            // charge is recorded for them.
            if (getAtom(atom).getCharge() == -1){ // negative charged
                chargeState[atom] = DEPROTONATED; //n
            }
        }

        // Runs for every two-neighbour nitrogen that did not return true above, whatever its
        // charge. setGuaOrAmidine returns false, so the carboxy test is what skips isImidLike once
        // that call has tagged the atom.
        if ((cHtab[atom].length == 2) && getSymbol(atom).equals("N")) {
            boolean amidinGuan = setGuaOrAmidine(atom);
            if ((amidinGuan == false) && carboxy[atom] == -1){
                if (isImidLike(atom)) {
                    carboxy[atom] = IMIDLIKE;
                    groupIndex[atom] = gCount;
                    gCount++;
                }
            }
        }

        // Every path that does not return true above ends here with false.
        return false;
    }

    /**
     * Has both a single and a multiple bond
     * @param atom atoms order number
     * @return boolean
     */

    private boolean isImidLike(int atom) {
        // For N in R-N=C, the C bond (type 2) sets doubleBond and the R bond or an implicit
        // hydrogen sets singleBond, so the result is true. An atom with only multiple bonds, or
        // only single bonds, gives false.
        int singleBond = 0;
        int doubleBond = 0;

        for (int i = 0; i < cHtab[atom].length; i++){
            if (cHtab[atom][i] < atomCount){
                if (mol.getBond(bHtab[atom][cHtab[atom][i]]).getType() > 1){
                    doubleBond = 1;
                } else {
                    singleBond = 1;
                }
            } else {
                singleBond = 1;
            }
        }

        if (singleBond == 1 && doubleBond == 1) return true;
        else return false;
    }

    private boolean setGuaOrAmidine(int atom) { //marks amidine or guanidine nitrogens around a C=N carbon
        int count = 0;
        int[] nN = {-1,-1};

        // For each carbon neighbour joined by a bond of type exactly 2, this counts that carbon's
        // other nitrogen neighbours. The count decides the code: one gives AMIDINE, two give
        // GUANIDINE.
        for (int i = 0; i < cHtab[atom].length; i++){
            if ((cHtab[atom][i]) < atomCount && getSymbol(cHtab[atom][i]).equals("C")){
                int tob = cHtab[atom][i];
                if (mol.getBond(bHtab[atom][tob]).getType() == 2){
                    for (int j = 0; j < cHtab[tob].length; j++){
                        // Hydrogen indices fail the symbol test. Nitrogens already in a group are
                        // skipped so that they are not pulled into a second one.
                        if (cHtab[tob][j] < atomCount && getSymbol(cHtab[tob][j]).equals("N") &&
                                cHtab[tob][j] != atom && carboxy[cHtab[tob][j]] == -1){
                            nN[count] = cHtab[tob][j];
                            count++;
                        }
                    }
                }
            }
        }

        // With count 1, the C=N nitrogen and one other nitrogen share a new AMIDINE group. With
        // count 2, three nitrogens share a GUANIDINE group; the carbon itself is not tagged in
        // either case.
        if (count==1){
            carboxy[atom] = AMIDINE;
            carboxy[nN[0]] = AMIDINE;
            // gCount is advanced here and after isImidLike, so the next group created in setGroups
            // gets a new index.
            groupIndex[atom] = gCount;
            groupIndex[nN[0]] = gCount;
            gCount++;
        } else if (count==2){
            carboxy[atom] = GUANIDINE;
            carboxy[nN[0]] = GUANIDINE;
            carboxy[nN[1]] = GUANIDINE;
            groupIndex[atom] = gCount;
            groupIndex[nN[0]] = gCount;
            groupIndex[nN[1]] = gCount;
            gCount++;
        }

        // Always false, so callers can only learn whether tagging happened by reading carboxy.
        return false;
    }

    private boolean isCrossAtom(int atom) {
        int dbCount = 0;

        // Counts multiple bonds to real neighbours and is true from two upward; an atom with one
        // double bond and single bonds otherwise gives false.
        for (int i = 0; i < cHtab[atom].length; i++){
            if (cHtab[atom][i] < atomCount){
                int tob = cHtab[atom][i];
                if (mol.getBond(bHtab[atom][tob]).getType() > 1){
                    dbCount = dbCount + 1;
                }
            }
        }

        if (dbCount >= 2){
            return true;
        }

        return false; // fewer than two multiple bonds
    }

    private boolean isAraNbExist(int atom) { //checks for an aromatic neighbour
        // Hydrogen indices are skipped. The result is true as soon as one real neighbour has the
        // aromatic flag.
        for (int i = 0; i < cHtab[atom].length; i++){
            if (cHtab[atom][i] < atomCount){
                int tob = cHtab[atom][i];
                if(isArA(tob)){
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isNitroso(int atom) {//checking nitroso
        int ne = 0;

        // Counts the O or S neighbours of the central atom that are either terminal (a negatively
        // charged one only on a positive central atom), or two-neighbour, PROTONATED and
        // double-bonded. Exactly one such neighbour means nitroso: R-N=O gives 1, N(=O)=O and
        // N(+)(=O)O(-) give 2. Implicit hydrogens fail the
        // symbol test, so cHtab is only indexed with real atoms.
        for (int i = 0; i < cHtab[atom].length; i++){
            if ((getSymbol(cHtab[atom][i]).equals("O")) |
                    (getSymbol(cHtab[atom][i]).equals("S"))){

                int tob = cHtab[atom][i];

                if (cHtab[tob].length == 1){
                    if (getAtom(tob).getCharge() != -1){
                        ne = ne + 1;
                    } else if (getAtom(atom).getCharge() == 1){
                        ne = ne + 1;
                    }
                } else if (cHtab[tob].length == 2){
                    // chargeState is set only for atoms that isDbBonded has already visited. A
                    // two-neighbour oxygen with a higher index than the atom being visited still
                    // reads 0 here and does not count.
                    if (chargeState[tob] == PROTONATED){

                        if (mol.getBond(bHtab[atom][tob]).getType() == 2){
                            ne = ne + 1;
                        }
                    }
                }

            }
        }

        if (ne == 1){
            return true;
        }

        return false;
    }

    /**
     * returns the symbol of the Atom object due to the order number
     * @param atom atoms order number
     * @return String
     */
    private String getSymbol(int atom) { //indexes beyond the atom count are implicit hydrogens
        // Lets callers test any neighbour index without a range check, since hydrogens have no
        // MolAtom here.
        if (atom >= atomCount){
            return "H";
        }

        return mol.getAtom(atom).getSymbol();
    }

    /**
     * Checks the alcohol
     * @param atom atoms order number
     * @return int
     */

    private int isAlkohol(int atom) { //distinguishes -OH from ethers
        // Expects exactly two neighbours, and both callers pass only two-neighbour atoms. C-O-H
        // gives PROTONATED and C-O-C gives DEPROTONATED; the hydrogen may be an atom with symbol H
        // or an implicit one.
        int o_con_1 = cHtab[atom][0];
        int o_con_2 = cHtab[atom][1];

        if((getSymbol(o_con_1).equals("H")) | (getSymbol(o_con_2).equals("H"))){ //-OH, -SH
            return PROTONATED;
        } else {
            return  DEPROTONATED; //ether
        }
    }

    /**
     * assigns alcohols to the group of their neighbour
     */

    private void resetAlcohol() {
        for (int atom = 0; atom < atomCount; atom++){
            // carboxy still equal to PROTONATED (the ROH code) means the scan did not absorb this
            // -OH into a group. If a real neighbour carries KETO, CARBOXYL or RNO, the -OH takes
            // that code, and the last such neighbour wins. groupIndex keeps the alcohol's own
            // number.
            if (carboxy[atom] == PROTONATED){ //-OH, -SH
                for (int i = 0; i < cHtab[atom].length; i++){
                    if (cHtab[atom][i] < atomCount) {

                        int tob = cHtab[atom][i];
                        if (carboxy[tob] == KETO)
                            carboxy[atom] = carboxy[tob];
                        else if (carboxy[tob] == CARBOXYL){
                            carboxy[atom] = carboxy[tob];
                        } else if (carboxy[tob] == RNO){
                            carboxy[atom] = carboxy[tob];
                        }
                    }
                }
            }
        }
    }


    private boolean isArOR(int atom) { //checks for an aromatic neighbour
        // Expects two neighbours; the result is true when at least one is aromatic.
        if(isArA(cHtab[atom][0]) | isArA(cHtab[atom][1])){
            return true;
        }

        return false;
    }

    private boolean isArA(int atom) { //checks the aromaticity flag, hydrogens are never aromatic
        if (atom >= atomCount){
            return false;
        } else {
            return isArom[atom];
        }
    }

    private boolean isDiArylEther(int atom) { //checks for two aromatic neighbours
        // Both neighbours must be aromatic, so an -OH, with its hydrogen neighbour, is never
        // accepted.
        if(isArA(cHtab[atom][0]) && isArA(cHtab[atom][1])){
            return true;
        }

        return false;
    }

    /**
     * [0] is 1 for an aldehyde (two heavy neighbours and a hydrogen),
     * 2 if both heavy neighbours are non-carbon; [1] holds the neighbour other than atom2
     */
    private int[] isAldehyde (int atom, int atom2){
        int atomCon = 0;
        int atomCon_iner = 0;
        int atomCon_outer = 0;
        int[] RorOR = {-1, -1};

        // atomCon counts real neighbours (atom2 included), atomCon_iner counts the real non-carbon
        // ones, and atomCon_outer records whether any hydrogen is present.
        for (int i = 0; i < cHtab[atom].length; i++){
            if (cHtab[atom][i] < atomCount){
                atomCon = atomCon + 1;
                int tob = cHtab[atom][i];

                if (!getSymbol(tob).equals("C")){
                    atomCon_iner = atomCon_iner + 1;
                }
            } else {
                atomCon_outer = 1;
            }
        }

        // Formyl carbon H-C(=O)-R gives atomCon 2 with a hydrogen, so the result is {1, -1}.
        // Acetone's carbon has atomCon 3 and formaldehyde's has atomCon 1, so both give {-1, -1},
        // as does a C=C=O carbon, with only one non-carbon neighbour.
        if (atomCon == 2){
            if(atomCon_outer == 1){
                RorOR[0] = 1;
                return RorOR;
            } else if(atomCon_outer == 0 && atomCon_iner == 2){
                RorOR[0] = 2;

                // With atomCon 2 and no hydrogen, the first two entries are the only neighbours,
                // so [1] gets whichever one is not atom2.
                if (cHtab[atom][0] != atom2){
                    RorOR[1] = cHtab[atom][0];
                } else {
                    RorOR[1] = cHtab[atom][1];
                }
                return RorOR;
            }
        }
        return RorOR;
    }

    private int chargedNitroso(int atom) { //returns the nitrogen neighbour or -1

        String o_con_1 = ""; //initialization required
        String o_con_2 = ""; //initialization required

        // Neighbours at or above atomCount leave the symbol empty, so they never match N. The
        // first N neighbour found is returned.
        if (cHtab[atom][0] < atomCount){
            o_con_1 = getSymbol(cHtab[atom][0]);
        }
        if (cHtab[atom][1] < atomCount){
            o_con_2 = getSymbol(cHtab[atom][1]);
        }

        if ((o_con_1).equals("N")){ //if there is any binding to a nitrogen atom
            return cHtab[atom][0]; //returns the reference to the nitrogen atom
        } else if ((o_con_2).equals("N")){
            return cHtab[atom][1];
        }
        return -1;
    }

    private int[] isGroupAssignedYet(int ano, int[] nN, int ce1) {
        int[] found = {-1, -1, -1};

        // Checks the visited chalcogen, then nN[0], then nN[1], then the central atom. It returns
        // {property, type, index} of the first one that has a property set; all three entries -1
        // means no earlier group was found.
        if (groupProperty[ano] != -1){

            found[0] = groupProperty[ano];
            found[1] = groupType[ano];
            found[2] = groupIndex[ano];

        } else if (nN[0] != -1 && groupProperty[nN[0]] != -1){

            found[0] = groupProperty[nN[0]];
            found[1] = groupType[nN[0]];
            found[2] = groupIndex[nN[0]];

        } else if (nN[1] != -1 && groupProperty[nN[1]] != -1){

            found[0] = groupProperty[nN[1]];
            found[1] = groupType[nN[1]];
            found[2] = groupIndex[nN[1]];

        } else if (groupProperty[ano] != ce1) {

            // Reached only when groupProperty[ano] is -1, so the test holds for any atom index ce1
            // and the central atom's values are returned.
            found[0] = groupProperty[ce1];
            found[1] = groupType[ce1];
            found[2] = groupIndex[ce1];
        }

        return found;
    }

    /**
     * returns the group index attribute of the atoms
     * @return int[]
     */
    public int[] getGroupIndex(){
        // Returns the field itself, which is null before the first setGroups. A later run assigns
        // new arrays, so a reference already held keeps the older values.
        return groupIndex;
    }
    /**
     * Same sharing rules as getGroupIndex. UNKNOWN marks atoms without a subtype.
     */
    public int[] getGroupType(){
        return groupType;
    }
    /**
     * Same sharing rules as getGroupIndex. UNKNOWN marks atoms without an extra property.
     */
    public int[] getGroupProperty(){
        return groupProperty;
    }

    /**
     * returns the array of the groups. limited to the charachteristic groups
     * @return int[]
     */

    public int[] getGroups(){
        // Returns carboxy, the main per-atom code, with UNKNOWN for atoms outside any group.
        return carboxy;
    }

    /**
     * returns the charge states attribute array
     * @return int[]
     */

    public int[] getChargeState(){
        // 0 for atoms that isDbBonded left unmarked, otherwise PROTONATED or DEPROTONATED.
        return chargeState;
    }

    /**
     * returns true if the molecule contains a nitro group
     * @return boolean
     */

    public boolean getNitroFlag(){
        // Reflects the last setGroups run, and is false before any run. The other four flag
        // getters behave the same way.
        return nitroFlag;
    }

    /**
     * returns true if the molecule contains an ester
     * @return boolean
     */
    public boolean getEsterFlag(){
        return esterFlag;
    }

    /**
     * returns true if the molecule has an ether
     * @return boolean
     */
    public boolean getEtherFlag(){
        return etherFlag;
    }

    /**
     * returns true if the molecule has a keto group
     * @return boolean
     */
    public boolean getKetoFlag(){
        return ketoFlag;
    }

    /**
     * returns true if the molecule has a cyano group
     * @return boolean
     */
    public boolean getCyanoFlag(){
        return cyanoFlag;
    }
}
