/*
 * Computes canonical ranks for the atoms of a molecule graph. Each atom first gets a long
 * invariant that packs bit fields: fragment size, connections, bond weights, element, charge,
 * hydrogen count, mass number, atom map, smallest ring size and, optionally, chirality. makeRanks
 * turns these invariants into ranks and refines them from neighbour ranks until they are stable.
 * The stereo path then folds parity and double-bond descriptors into the invariants and ranks
 * again while that still splits ties. The static modeFlag is shared by all calls and read while
 * invariants are built, so its bits must be set before makeInitial runs, and they stay set for
 * later calls.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.StereoConstants;

public class GraphInvariants extends MarvinModule implements StereoConstants {
    /**
     * Indexed by atomic number. Each entry is the lowest mass number, searching upward from the
     * atomic number, that MolAtom.isotopeType accepts, so stored mass numbers become small
     * offsets.
     */
    private static final int [] MIN_MASSNO = new int[110];
    /**
     * Shared prime cache that getPrimeNumbers reads and replaces under the class lock; it only
     * ever grows.
     */
    private static long [] primeNumbers0 = new long [] {2};

    /**
     * Bits of modeFlag, read through isUniqueNeeded, isNoHydro and isMappingConsidered; the
     * integer flags passed to modfunc use a different numbering that is translated there.
     */
    public static final int MASK_UNIQUE_SMILES = 1;
    public static final int MASK_IGNORE_EXPLICIT_H = 2;
    public static final int MASK_INCLUDE_ATOM_MAPS = 4;

    // combination of the MASK_ flags used while the invariants are computed
    private static int modeFlag = 0;
    /**
     * Per-atom stereo state, laid out as findStereoAtoms describes; it lives for one
     * makeStereoRanks call and is null otherwise.
     */
    private int[] stereo = null;

    static {
        // Entry 0 is 0; it is also the fallback for atomic numbers beyond the table.
        int mn = 0;
        MIN_MASSNO[mn] = mn;
        for (int i = 1; i < MIN_MASSNO.length; i++) {
            int m = i;
            // Terminates only if some mass number from i upward gets a nonzero isotope type.
            while (MolAtom.isotopeType(i, m) == 0) {
                m++;
            }
            MIN_MASSNO[i] = m;
        }
    }

    public GraphInvariants() {
    }

    /**
     * Each confirmed kind is its possible kind plus 10, so stereo % 10 gives the kind (1 parity, 2
     * double bond), and a value of 10 or more means the neighbours already have distinct ranks.
     */
    private static final int NO_STEREO = 0;
    private static final int STEREO_PAR = 1*10+1;
    private static final int STEREO_DBS = 1*10+2;
    private static final int POSSIBLE_STEREO_PAR = 1;
    private static final int POSSIBLE_STEREO_DBS = 2;

    /**
     * Parameters: first element is the MoleculeGraph;
     * second element is an int[]: the result;
     * optional third is the flags as an Integer, a Boolean or the string "s"
     */
    public Object modfunc(Object arg) {
        // For other arguments, "clone" yields a fresh instance and anything else yields null.
        if (arg instanceof Object[]) {
            Object[] params = (Object[]) arg;
            MoleculeGraph mol = (MoleculeGraph) params[0];
            int[] ranks = (int[]) params[1];
            // The hydrogen and atom-map bits are cleared on each call, while the unique bit keeps
            // its last value unless the third parameter sets it. The chirality cache is dropped
            // because it is indexed by atoms of the previously ranked molecule.
            modeFlag &= ~MASK_IGNORE_EXPLICIT_H;
            modeFlag &= ~MASK_INCLUDE_ATOM_MAPS;
            calculatedChirality = null;
            long []initial;
            // With exactly two parameters, the invariants are built with whatever modeFlag
            // currently holds.
            if (params.length != 2) {
                if (params[2] instanceof String && params[2].equals("s")) {
                    return makeStereoRanks(ranks, mol);
                } else if (params[2] instanceof Integer) {
                    // Caller bit 1 turns on hydrogen skipping, bit 2 switches to the stereo path
                    // after bit 1 is applied, bit 4 turns on unique mode and bit 0x20 turns on
                    // atom maps.
                    int flags = ((Integer) params[2]).intValue();
                    if ((flags & MASK_UNIQUE_SMILES) != 0) {
                        modeFlag |= MASK_IGNORE_EXPLICIT_H;
                    }
                    if ((flags & MASK_IGNORE_EXPLICIT_H) != 0) {
                        return makeStereoRanks(ranks, mol);
                    }
                    if ((flags & 4) != 0) {
                        modeFlag |= MASK_UNIQUE_SMILES;
                    }
                    if ((flags & 0x20) != 0) {
                        modeFlag |= MASK_INCLUDE_ATOM_MAPS;
                    }
                } else if (params[2] instanceof Boolean) {
                    if (((Boolean) params[2]).booleanValue()) {
                        modeFlag |= MASK_UNIQUE_SMILES;
                    } else  {
                        modeFlag &= ~MASK_UNIQUE_SMILES;
                    }
                }
                // Passing the current bits back makes makeInitial rewrite them unchanged before
                // building.
                initial = makeInitial(mol, isUniqueNeeded(), isNoHydro());
            }
            else {
                initial = makeInitial(mol);
            }
            // Passing isNoHydro() as hasRanks makes genRanks reset every rank to -1 first, so
            // skipped hydrogens, whose invariant is -1, stay unranked. The boxed result is the
            // number of distinct ranks.
            int c = makeRanks(mol.getCtab(), initial, ranks, isNoHydro());
            return new Integer(c);
        } else if (arg.equals("clone")) {
            return new GraphInvariants();
        }
        return null;
    }

    /**
     * Ranks normally, then loops while the count of distinct ranks changes and stereo can still
     * separate tied atoms. Each pass rebuilds the invariants as 100 times the rank plus a stereo
     * adjustment of 0 to 4, so stereo only splits atoms within one rank and never reorders ranks.
     * For example, an atom of rank 3 whose chirality is 256 gets 301, and one whose chirality is
     * 128 gets 302.
     */
    private Integer makeStereoRanks(int[] ranks, MoleculeGraph mol) {
        long []invariants = makeInitial(mol);
        int cluns = makeRanks(mol.getCtab(), invariants, ranks, isNoHydro());
        // Starts at 0, so the loop is skipped when no atom was ranked.
        int cluns2 = 0;
        while (cluns2 != cluns && consideringStereoMakesSense(mol, ranks)) {
            cluns2 = cluns;
            updateStereoWithNewGrinv(mol, ranks);
            
            // Rebuilding is needed because makeRanks overwrites the invariant array; unranked
            // atoms keep the -1 that genRanks left them.
            for (int i=0; i<mol.getAtomCount(); i++) {
                if (ranks[i] != -1) {
                    invariants[i] = (100 * ranks[i]) + stereoAdjustment(mol, i);
                }
            }
            cluns = makeRanks(mol.getCtab(), invariants, ranks, isNoHydro());
        }
        // Cleared so the next call finds stereo atoms afresh for its own molecule.
        stereo = null;
        return new Integer(cluns);
    }

    /**
     * Promotes possible stereo atoms to confirmed once the new ranks give all their neighbours
     * distinct ranks; confirmed and zero entries are left alone.
     */
    private void updateStereoWithNewGrinv(MoleculeGraph mol, int[] ranks) {
        for (int i=0; i<stereo.length; i++) {
            if (stereo[i] == POSSIBLE_STEREO_DBS) {
                if (hasDiffGrinvNeighbors(mol, i, ranks)) {
                    stereo[i] = STEREO_DBS;
                }
            } else if (stereo[i] == POSSIBLE_STEREO_PAR) {
                if (hasDiffGrinvNeighbors(mol, i, ranks)) {
                    stereo[i] = STEREO_PAR;
                }
            }
        }
    }

    /**
     * Returns 1 or 2 for a confirmed parity atom with chirality 256 or 128, 3 or 4 for a confirmed
     * double-bond atom whose first double bond has stereo 32 or 64, and 0 otherwise. A double-bond
     * atom whose double bond is in a ring is demoted to 0 here.
     */
    private int stereoAdjustment(MoleculeGraph mol, int i) {
        if (stereo[i] < 10) return 0;
        if (stereo[i] == STEREO_PAR) {
            int cs = getChirality(mol, i);
            if (cs == 256) {
                return 1;
            }
            if (cs == 128) {
                return 2;
            }

        } else if (stereo[i] == STEREO_DBS) {
            int[] nbs = mol.getCtab()[i];
            for (int j=0; j<nbs.length; j++) {
                int nb = nbs[j];
                int bidx = mol.getBtab()[i][nb];
                MolBond b = mol.getBond(bidx);
                if (b.getType() == 2) {
                    if (mol.isRingBond(bidx)) {
                        stereo[i] = 0;
                        return 0;
                    }
                    int st1 = mol.getStereo2(b);
                    if (st1 == 32) {
                        return 3;
                    } else if (st1 == 64) {
                        return 4;
                    }
                }
            }
        }
        return 0;
    }

    // stores the chirality flags for a certain atoms
    // relative local chirality might be difficult to calculate, so it is better to store it for reuse
    private int [] calculatedChirality = null;

    /**
     * Memoises getLocalChirality per atom, with 0 marking an empty slot; the cache array itself is
     * passed along so that call can fill or reuse it.
     */
    private int getChirality(MoleculeGraph mol, int i) {
        if (calculatedChirality == null) {
            calculatedChirality = new int[mol.getAtomCount()];
        }
        if (calculatedChirality[i] != 0) {
            return calculatedChirality[i];
        }
        int cs = mol.getLocalChirality(i, calculatedChirality);
        // unspecified stereocenters are not stored
        if (cs != 48) {
            calculatedChirality[i] = cs;
        }
        return cs;
    }

    /**
     * Builds the stereo array on first use, then answers whether any two stereo-marked atoms still
     * share a rank, since only such a tie can be split by stereo. Atoms of ring double bonds found
     * during the scan are set to 0 and dropped: for atom i the inner loop is abandoned, and for
     * atom j the scan moves on.
     */
    private boolean consideringStereoMakesSense(MoleculeGraph mol, int[] ranks) {
        int n = mol.getAtomCount();
        if (stereo == null) { //first run
            stereo = findStereoAtoms(n, mol, ranks);
        }
        for (int i=0; i<n; i++) {
            if (stereo[i] > 0) {
                for (int j=i+1; j<n; j++) {
                    if (stereo[j] > 0 && ranks[i] == ranks[j]) {
                        if (stereo[i] % 10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(mol, i)) {
                            stereo[i] = 0;
                            break;
                        }
                        if (stereo[j] % 10 == POSSIBLE_STEREO_DBS && isRingDoubleAtom(mol, j)) {
                            stereo[j] = 0;
                            continue;
                        }
                        return true;
                    }
                }

            }
        }
        return false;
    }

    /**
     * Decides from the first double bond found at atom i; an atom with no double bond gives false.
     */
    private boolean isRingDoubleAtom(MoleculeGraph mol, int i) {
        int[][] btab = mol.getBtab();
        int[] nbs = mol.getCtab()[i];
        for (int j=0; j<nbs.length; j++) {
            int bidx = btab[nbs[j]][i];
            MolBond b = mol.getBond(bidx);
            if (b.getType() == 2) {
                return mol.isRingBond(bidx);
            }
        }
        return false;
    }

    /**
     * stereo[i] >= 10: has got stereo
     * stereo[i] 1 or 2: possible stereo
     * stereo[i] 0: no stereo
     */
    private int[] findStereoAtoms(int atomCount, MoleculeGraph mol, int[] ranks) {
        int[] stereoAtoms = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            if (ranks[i] == -1) {
                continue;
            }
            // Parity 32 or 16 marks a parity candidate; unranked atoms were skipped above.
            int parity = mol.getLocalParity(i);
            if (parity == 32 || parity == 16) {
                if (hasDiffGrinvNeighbors(mol, i, ranks)) {
                    stereoAtoms[i] = STEREO_PAR;
                } else {
                    stereoAtoms[i] = POSSIBLE_STEREO_PAR;
                }
            }
        }

        int bonds = mol.getBondCount();
        for (int i = 0; i < bonds; i++) {
            MolBond b = mol.getBond(i);
            // Double bonds whose calcStereo2 is neither 96 nor 0, and whose stereo across the CT
            // atoms is 64 or 32, mark both ends, overwriting any parity mark. Both ends become
            // confirmed only if each has distinct neighbour ranks.
            if (b.getType() == 2) {
                int st = b.calcStereo2();
                if (st != 96 && st != 0) {
                    int st2 = mol.getStereo2(b, b.getCTAtom1(), b.getCTAtom4());
                    if (st2 == 64 || st2 == 32) {
                        if (hasDiffGrinvNeighbors(mol, mol.indexOf(b.getAtom1()), ranks) &&
                                hasDiffGrinvNeighbors(mol, mol.indexOf(b.getAtom2()), ranks))
                        {
                            stereoAtoms[mol.indexOf(b.getAtom1())] = STEREO_DBS;
                            stereoAtoms[mol.indexOf(b.getAtom2())] = STEREO_DBS;
                            continue;
                        }
                        stereoAtoms[mol.indexOf(b.getAtom1())] = POSSIBLE_STEREO_DBS;
                        stereoAtoms[mol.indexOf(b.getAtom2())] = POSSIBLE_STEREO_DBS;
                    }
                }
            }
        }
        return stereoAtoms;
    }

    /**
     * True when all neighbours of i carry pairwise different ranks, and so also for atoms with
     * zero or one neighbour; two unranked neighbours (-1) count as equal.
     */
    private boolean hasDiffGrinvNeighbors(MoleculeGraph mol, int i, int[] ranks) {
        int[] nbs = mol.getCtab()[i];
        for (int j = 0; j < nbs.length; j++) {
            int nb1 = nbs[j];
            for (int k = j + 1; k < nbs.length; k++) {
                int nb2 = nbs[k];
                if (ranks[nb1] == ranks[nb2]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the initial atom invariants from atom properties and connectivity.
     * <p/>
     * noHydro specifies that the graph invariants are not stored for plain hydrogens
     */
    public static long[] makeInitial(MoleculeGraph mol, boolean unique, boolean noHydro) {
        // The bits written here stay in the static modeFlag after the call, so they also govern
        // later callers that read them.
        if (unique) {
            modeFlag |= MASK_UNIQUE_SMILES;
        }
        else {
            modeFlag &= ~MASK_UNIQUE_SMILES;
        }
        if (noHydro) {
            modeFlag |= MASK_IGNORE_EXPLICIT_H;
        }
        else {
            modeFlag &= ~MASK_IGNORE_EXPLICIT_H;
        }
        return makeInitial(mol);
    }

    /**
     * Builds the initial atom invariants from atom properties and connectivity.
     */
    public static long[] makeInitial(MoleculeGraph mol, boolean noHydro) {
       return makeInitial(mol, false, noHydro);
    }

    /**
     * Builds the initial atom invariants from atom properties and connectivity.
     */
    public static long[] makeInitial(MoleculeGraph origMol) {
        // Works on the graph union. Chirality bits are added only in unique mode, when getGrinvCC
        // is nonzero, the graph is not a SelectionMolecule and it turns out multi-chiral after
        // adjustMultiChiralFlag.
        MoleculeGraph mol = origMol.getGraphUnion();
        long []initial = getInitialInvariants(mol);

        if (isUniqueNeeded() && mol.getGrinvCC() != 0 && !(mol instanceof SelectionMolecule)) {
            mol.adjustMultiChiralFlag();
            if (mol.isMultiChiral()) {
                initial = addChiralityToGraphInvariants(initial, mol);
            }
        }
        return initial;
    }

    /**This method recalculates the initial canonical invariants according to the grinv options of the molecule.
     *
     * @param origMol the molecule of which the initial canonical invariants will be recalculated.
     * @return the initial invariants
     */
    public static long[] recalcCanInv(MoleculeGraph origMol) {
        // Only sets bits from the grinv options (1 for hydrogen skipping, 4 for unique, 0x20 for
        // atom maps); bits already set are never cleared here.
        MoleculeGraph mol = origMol.getGraphUnion();
        int option = mol.getGrinvOptions();
        if ((option & 1) != 0) {
            modeFlag |= MASK_IGNORE_EXPLICIT_H;
        }
        if ((option & 4) != 0) {
            modeFlag |= MASK_UNIQUE_SMILES;
        }
        if ((option & 0x20) != 0) {
            modeFlag |= MASK_INCLUDE_ATOM_MAPS;
        }

        long []initial = getInitialInvariants(mol);

        if (isUniqueNeeded() && mol.getGrinvCC() != 0 && !(mol instanceof SelectionMolecule)) {
            mol.adjustMultiChiralFlag();
            if (mol.isMultiChiral()) {
                initial = addChiralityToGraphInvariants(initial, mol);
            }
        }
        return initial;
    }

    private static long[] getInitialInvariants(MoleculeGraph origMol) {
        MoleculeGraph mol = origMol.getGraphUnion();
        // Processes each fragment separately, so ring sizes and atom counts are per fragment;
        // mol.indexOf maps fragment atoms back to union indices.
        CGraph [] som = mol.findFrags(SelectionMolecule.class);
        long []initial = new long[mol.getAtomCount()];
        for (int j = 0; j < som.length; j++) {
            SelectionMolecule frag = (SelectionMolecule) som[j];

            // size of the smallest ring containing each atom, zero for atoms that are not in rings
            int [] smallestRingToIdx = generateSmallestRingToIdx(frag);

            int[][] ctab = frag.getCtab();
            int[][] btab = frag.getBtab();
            int count = ctab.length;
            final long[] invar = new long[count];

            for (int i = 0; i < ctab.length; i++) {
                int[] toAtoms = ctab[i];
                int[] toBonds = btab[i];
                MolAtom a = frag.getAtom(i);
                // Plain hydrogens get -1, which genRanks treats as having no invariant.
                if (isNoHydro() && isPlainH(a)) {
                    invar[i] = -1;
                    initial[mol.indexOf(a)] = invar[i];
                }
                else {
                    // The fragment atom count sits in the top field and dominates comparison, so
                    // atoms of smaller fragments sort before those of larger ones.
                    invar[i] |= ((long) count) << 48;
                    // The connection count is capped at 7 for its 3-bit field; with hydrogen
                    // skipping, each plain hydrogen neighbour is subtracted.
                    int cc = toAtoms.length < 7 ? toAtoms.length : 7;
                    int att = 0;
                    int k = 0;
                    while (k < toAtoms.length) {
                        MolAtom b = frag.getAtom(toAtoms[k]);
                        if (b.getAtno() != 1) {
                            int bt = frag.getBond(toBonds[toAtoms[k]]).getType();
                            // Bond weights to non-hydrogen neighbours: type 4 counts 3 and other
                            // types up to 3 count twice the type, so one single and one double
                            // bond give 2 + 4 = 6.
                            att += bt == 4 ? 3 : (bt <= 3 ? 2 * (bt) : 0);
                        }
                        else if (isNoHydro() && isPlainH(b)) {
                            cc--;
                        }
                        k++;
                    }

                    invar[i] |= ((long) ((att)&0xf))<<41;
                    invar[i] |= ((long) (cc)) << 45;

                    int atno = a.getAtno();
                    // Atomic number 115 is replaced by 127 plus the R-group number, so atoms with
                    // different R-group numbers get different values.
                    if (atno == 115) {
                        atno = 127 + a.getRgroup();
                    }
                    invar[i] |= ((long) ((atno)&0xff))<<34;

                    int charge = a.getCharge();
                    if (charge < -7) {
                        charge = -7;
                    } else if (charge > 7) {
                        charge = 7;
                    }
                    // Charge is clamped to -7..7, and negatives map to 8 minus the charge, so -2
                    // becomes 10 while +2 stays 2.
                    invar[i] |= ((long) (((charge < 0 ? 8-charge : charge))&0xf))<<30;

                    cc = a.getImplicitHcount()+a.getExplicitHcount();
                    invar[i] |= ((long) ((cc < 15 ? cc : 15)))<<26; //maximum 15 implicit/explicit H count is allowed


                    int massNo = a.getMassno();
                    if (massNo != 0) {
                        int atno2 = a.getAtno();
                        // The mass number is stored as an offset from MIN_MASSNO for the element,
                        // masked to 6 bits; atoms without a mass number leave the field 0.
                        massNo = massNo - MIN_MASSNO[atno2 < MIN_MASSNO.length ? atno2 : 0];
                        invar[i] |= ((long) ((massNo) & 0x3f)) << 20;
                    }
                    if (isMappingConsidered()) {
                        int atomMap = a.getAtomMap();
                        if (atomMap > 0) {  //maximum: 255
                            invar[i] |= ((long) ((atomMap) & 0xff)) << 10;
                        }
                    }

                    // Stores the smallest ring size minus 2, capped at 7, so a six-membered ring
                    // stores 4 and a three-membered ring stores 1; non-ring atoms store 0.
                    if (smallestRingToIdx[i] > 2) {
                        cc = smallestRingToIdx[i] - 2;
                        invar[i] |= ((long) (((cc > 7 ? 7 : cc)))) << 6;
                    }

                    initial[mol.indexOf(a)] = invar[i];
                }
            }
        }
        return initial;
    }

    private static boolean isNoHydro() {
        return (modeFlag & MASK_IGNORE_EXPLICIT_H) == MASK_IGNORE_EXPLICIT_H;
    }

    private static boolean isMappingConsidered() {
        return (modeFlag & MASK_INCLUDE_ATOM_MAPS) == MASK_INCLUDE_ATOM_MAPS;
    }

    private static boolean isUniqueNeeded() {
        return (modeFlag & MASK_UNIQUE_SMILES) == MASK_UNIQUE_SMILES;
    }

    /**
     * Hydrogens with a mass number set count as ordinary atoms.
     */
    private static boolean isPlainH(MolAtom a) {
        return (a.getAtno() == 1 && a.getMassno() == 0);
    }

    /**
     * @return the number of distinct ranks
     */
    public static int makeRanks(int[][] ctab, long[] initialInv, int[] ranks, boolean hasRanks) {
        // Ranks come from genRanks. Each pass then replaces every ranked atom's invariant with the
        // product of primes indexed by its ranked neighbours' ranks, and splits each old rank
        // class by ascending product so earlier classes stay first; it stops when a pass changes
        // no rank. For propane, the end carbons rank 0 and the middle one 1; the ends get 3, the
        // middle 2*2 = 4, nothing splits, and 2 is returned. initialInv is overwritten.
        final int atomCount = ctab.length;
        final long[] primes = getPrimeNumbers(atomCount);
        int clunes = genRanks(initialInv, ranks, hasRanks, atomCount);
        int[] newRanks = new int[atomCount];
        boolean loop;
        do {
            for (int i = 0; i < atomCount; i++) {
                if (ranks[i] == -1) {
                    continue;
                }
                int[] nbs = ctab[i];
                long inv = 1;
                for (int j : nbs) {
                    if (ranks[j] != -1) {
                        inv *= primes[ranks[j]];
                    }
                }
                initialInv[i] = inv;
            }
            int clunes2 = 0;
            for (int i = 0; i < atomCount; i++) {
                // Unranked atoms are never in a class, so they keep -1.
                newRanks[i] = -1;
            }
            for (int clune = 0; clune < clunes; clune++) {
                int cc;
                // Repeatedly takes the smallest product among the class's unassigned atoms and
                // gives every atom sharing it the next rank, until none are left.
                do {
                    cc = 0;
                    long inv = Long.MAX_VALUE;
                    for (int i = 0; i < atomCount; i++) {
                        if (newRanks[i] != -1) {
                            continue;
                        }
                        if (ranks[i] == clune) {
                            cc++;
                            if (initialInv[i] < inv) {
                                inv = initialInv[i];
                            }
                        }
                    }
                    if (cc == 0) {
                        break;
                    }
                    for (int i = 0; i < atomCount; i++) {
                        if (ranks[i] == clune && initialInv[i] == inv) {
                            newRanks[i] = clunes2;
                        }
                    }
                    clunes2++;
                } while (cc != 0);
            }
            loop = false;
            for (int i = 0; i < atomCount && !loop; i++) {
                loop = newRanks[i] != ranks[i];
            }
            System.arraycopy(newRanks, 0, ranks, 0, atomCount);
            clunes = clunes2;
        } while (loop);

        return clunes;
    }

    /**
     * Each pass sums bond-weighted neighbour ranks per atom, with weights as in the initial
     * invariants, and adds (maximum sum + 1) times the atom's own rank, so the own rank dominates:
     * with maximum 10, rank 2 and sum 7 give 29, below rank 3's lowest value of 33. It re-ranks
     * until the count stops growing or every atom has its own rank; on return initialInv holds the
     * final ranks.
     */
    public static int breakTies(MoleculeGraph mol0, long[] initialInv, int[] ranks, int clunes, boolean hasRanks) {
        MoleculeGraph mol = mol0.getGraphUnion();
        int[][] ctab = mol.getCtab();
        int[][] btab = mol.getBtab();
        final int atomCount = ctab.length;
        long maxi;
        int clunes0;
        do {
            maxi = 0;
            for (int i = 0; i < atomCount; i++) {
                int[] toAtoms = ctab[i];
                int[] toBonds = btab[i];
                long inv2 = 0;
                for (int j = 0; j < toAtoms.length; j++) {
                    int a = toAtoms[j];
                    int bt = mol.getBond(toBonds[a]).getType();
                    inv2 += (bt == 4 ? 3 : (bt <= 3 ? 2 * bt : 0)) * ranks[a];
                }
                if (inv2 > maxi) {
                    maxi = inv2;
                }
                initialInv[i] = inv2;
            }
            for (int i = 0; i < atomCount; i++) {
                initialInv[i] += (maxi + 1) * ranks[i];
            }
            clunes0 = clunes;
            clunes = genRanks(initialInv, ranks, hasRanks, atomCount);
        } while (clunes0 < clunes && clunes < atomCount);

        for (int i = 0; i < atomCount; i++) {
            initialInv[i] = ranks[i];
        }

        return clunes;
    }

    /**
     * @return the number of distinct ranks
     */
    public static int genRanks(long[] atomInv, int[] ranks, boolean hasRanks, int atomCount) {
        // Assigns ranks by ascending invariant, with equal invariants sharing a rank, and consumes
        // atomInv by setting each ranked entry to -1. For invariants 5, 3, 5 the ranks become 1,
        // 0, 1 and 2 is returned. Without hasRanks, atoms whose entry was already -1 keep their
        // previous rank.
        int clunes = 0;
        if (hasRanks) {
            for (int i = 0; i < ranks.length; i++) {
                ranks[i] = -1;
            }
        }

        long next;
        do {
            next = -1;
            for (int i = 0; i < atomCount; i++) {
                long inv3 = atomInv[i];
                // Picks the smallest value other than -1, or -1 if every entry is -1, which ends
                // the loop.
                if (next == -1 || (inv3 != -1 && (inv3 < next))) {
                    next = inv3;
                }
            }
            if (next != -1) {
                for (int i = 0; i < atomCount; i++) {
                    if (atomInv[i] == next) {
                        ranks[i] = clunes;
                        atomInv[i] = -1;
                    }
                }
                clunes++;
            }
        } while (next != -1);
        return clunes;
    }

    /**
     * Returns at least count primes, possibly more, extending a private copy of the cache by trial
     * division when it is too short. Each candidate is divided by known primes until one reaches
     * half the candidate: starting from {2}, 3 and 5 pass, 4 and 6 fail, and 7 passes after 2 and
     * 3, giving {2, 3, 5, 7} for count 4.
     */
    public static long[] getPrimeNumbers(final int count) {
        long[] primes, p0;
        synchronized (GraphInvariants.class) {
            primes = GraphInvariants.primeNumbers0;
        }
        int controlIndex = primes.length;
        if (controlIndex < count) {
            long val = primes[controlIndex - 1];

            p0 = new long[count];
            System.arraycopy(primes, 0, p0, 0, controlIndex);
            primes = p0;
            prime_loop:
            while (controlIndex < count) {
                val++;
                long candidate = val / 2;
                int i = 0;
                long prime;
                do {
                    prime = primes[i];
                    if (val % prime == 0) {
                        continue prime_loop;
                    }
                    i++;
                } while (prime < candidate);
                primes[controlIndex++] = val;
            }
            // The copy is published only if it is longer than the current cache, so concurrent
            // callers never shrink it.
            synchronized (GraphInvariants.class) {
                if (count > GraphInvariants.primeNumbers0.length) {
                    GraphInvariants.primeNumbers0 = p0;
                }
            }
        }
        return primes;
    }

    /**
     * Adds a 2-bit chirality code at bit 18, in place: 256 gives 3, 128 gives 2, 48 gives 1, and
     * anything else adds nothing; skipped hydrogens stay -1.
     */
    private static long[] addChiralityToGraphInvariants(long[] arr, MoleculeGraph mol) {
        mol = mol.getGraphUnion();
        int n = mol.getAtomCount();
        for (int i=0; i<n; i++) {
            if (isNoHydro() && arr[i] == -1) {
                continue;
            }
            switch (mol.getChirality(i)) {
                case 256:
                    arr[i] |= ((long) 3) << 18;
                    break;
                case 128:
                    arr[i] |= ((long) 2) << 18;
                    break;
                case 48:
                    arr[i] |= ((long) 1) << 18;
                    break;
                default:
                    break;
            }
        }
        return arr;
    }

    /**
     * Atoms in several SSSR rings keep the smallest ring length, for example 5 for an atom shared
     * by a 5-ring and a 6-ring; atoms in no ring get 0. Indices refer to mol.
     */
    public static int[] generateSmallestRingToIdx(MoleculeGraph mol) {
        int [] smallestRingToIdx = new int[mol.getAtomCount()];
        for (int []ring : mol.getSSSR()) {
            for (int i = 0, n = ring.length; i < n; i++) {
                int atomIdx = ring[i];
                if (smallestRingToIdx[atomIdx] == 0 || smallestRingToIdx[atomIdx] > n) {
                    smallestRingToIdx[atomIdx] = n;
                }
            }
        }
        return smallestRingToIdx;
    }
}
