/*
 * Converts the aromatic bonds of a molecule graph into an explicit Kekulé pattern of single and
 * double bonds. initDearoma builds per-atom neighbour rows and a parallel working table of bond
 * orders, newbHtab, in which undecided aromatic bonds are EMPTY. setExpectedAraBondCount then
 * derives, from element, charge and row length, how many single and double aromatic bonds and how
 * many pi electrons each aromatic atom should have. setAraBonds fills the EMPTY slots by
 * propagating from atoms whose pattern is already forced, seeding a start with setStartAtom when a
 * pass decides nothing, then groups atoms into islands joined by aromatic bonds and checks each
 * island's counts and its 4k+2 pi total. setBonds writes back only islands that passed or were
 * released; in repair mode hydrogens or charges on ring nitrogens may be changed and the whole
 * process rerun, at most five extra times.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

/**
 * Implements CallbackIface so the dearomatization can be triggered by a named callback; the
 * molecule's bonds are not touched until setBonds runs at the end of setAraBonds, and all
 * intermediate decisions live in the arrays below.
 */
public class DearomatizePlus implements CallbackIface {

        /**
         * Graph being processed; callback replaces it with the graph union of its argument,
         * setBonds writes the chosen orders into its bonds, and addH and removeH change its atoms'
         * hydrogen counts and charges.
         */
        MoleculeGraph mol; 

        /**
         * Atom objects in the same index order as the cHtab rows, refreshed on every initDearoma
         * call.
         */
        MolAtom [] atomArray;

        /**
         * Neighbour rows per atom, rebuilt from mol on every run. Entries equal to or above
         * atomCount are implicit hydrogens, so a row's length is the full neighbour count
         * including hydrogens, and per-atom arrays are only indexed after an nb < atomCount test
         * or through isArA.
         */
        int [][]cHtab;
        /**
         * Indexed by an atom pair [a][b] rather than by row position; the value is the bond index
         * passed to mol.getBond.
         */
        int [][]bHtab;
        /**
         * Working bond orders parallel to cHtab: newbHtab[i][j] describes the bond from i to
         * cHtab[i][j]. EMPTY marks an undecided aromatic bond, 1 and 2 are decided single and
         * double, other bonds keep the type read from the molecule, and implicit hydrogens hold 1.
         * Every assignment writes both ends, which isFixedAtom, the count checks and setBonds rely
         * on.
         */
        int [][]newbHtab;


        /**
         * EMPTY for aromatic atoms at the start of a run and FIXED for all others; an aromatic
         * atom becomes FIXED when isFixedAtom finds no EMPTY slot left or when
         * setFixableTerminalBond settles it.
         */
        int []fixed;
        /**
         * Per atom, [0] is the number of single and [1] the number of double bonds expected
         * towards aromatic neighbours; both zero means no rule matched, and setStartAtom's first
         * choice skips such atoms.
         */
        int [][]expectedBC;

        /**
         * FAILED marks atoms whose decided single and double counts disagree with expectedBC, as
         * found by either isBondSettingCorrect overload; resetAraIsland clears it for a released
         * island.
         */
        int []DearaFailed;
        /**
         * Island number of each atom, or UNKNOWN. setBonds writes only bonds whose two atoms are
         * both UNKNOWN here, so an island still numbered after the checks keeps its aromatic bonds
         * in the molecule.
         */
        int []fAraIsland;
        /**
         * Pi electrons each aromatic atom contributes; isBondSettingCorrect(int) sums them per
         * island into islandPieC for the 4k+2 test in isPieCorrect.
         */
        int []expectedPieC;
        /**
         * Aromatic atoms flagged here are kept out of islands and distance walks and are not
         * counted as terminal neighbours; initDearoma sets the entry of every aromatic atom to
         * false.
         */
        boolean []spiroArA;
        /**
         * Set by setFixableTerminalBond for a terminal atom at a cross ending that also touches a
         * spiro aromatic atom; such atoms are setStartAtom's last resort and are skipped by
         * setNewBonds and setNewECounts.
         */
        boolean []tArA;
        /**
         * Pi total per island, indexed by island number and filled by isBondSettingCorrect(int),
         * so it is only valid after that call for the same island.
         */
        int []islandPieC;
        /**
         * 1 for aromatic atoms with at least three neighbours joined by an aromatic-typed bond in
         * the molecule; computed once per run, unlike isCrossArA, which recounts and ignores bond
         * types.
         */
        int []crossArA;
        /**
         * Number of real atoms; cHtab entries at or above it are implicit hydrogens.
         */
        int atomCount;
        /**
         * Atoms that have an aromatic bond; zero ends a run right after initialization, and it
         * also bounds the number of propagation passes in setAraBonds.
         */
        int aCount;
        /**
         * Raised each time an atom is found complete; reaching aCount ends the propagation loop.
         */
        int fixingCount;
        /**
         * True when the current pass decided something; a pass that leaves it false makes
         * setAraBonds call setStartAtom for a new seed.
         */
        boolean fixingFlag;
        /**
         * Side result of isArAOxideLike: the neighbour joined by a double bond outside the
         * aromatic system, meaningful only right after that method returned true.
         */
        int AraOxNb;
        /**
         * KNOWN for atoms with an aromatic bond; others keep 0, which is the value isArA rejects.
         */
        int []araAtom;
        /**
         * Chooses the repair path in setAraBonds (spiro doubles, hydrogen changes and reruns) over
         * the plain check; callback sets it to true.
         */
        boolean molRepair;
        /**
         * Side result of getTerminalArANbIndex and isNbFixed: true when the scanned atom touches a
         * spiro aromatic atom; callers read it right after the call.
         */
        boolean missedAra;
        
        /**
         * FIXED, FAILED and KNOWN all equal 1 but belong to different arrays, so each is only
         * compared within its own array; EMPTY is far from any bond order, so an undecided slot
         * cannot pass for a decided one.
         */
        final int EMPTY = -100;
        final int FIXED = 1;
        final int FAILED = 1;
        final int UNKNOWN = -1;
        final int KNOWN = 1;

        /**
         * Set by setExpectedAraBondCount when an aromatic atom's element has no rule in the second
         * pass.
         */
        boolean UNKNOWN_ATOM;

        /**
         * BFS level of each atom from the last setDist start; 0 for the start atom and for
         * unreached atoms.
         */
        int []dist;
        /**
         * Atoms reached by the last setDist in visiting order, nearest first; only the first
         * sphereSize entries are meaningful, the rest are -1.
         */
        int []sphere;
        int sphereSize;
        /**
         * Set when hydrogens or charges were changed in repair mode, which makes setAraBonds rerun
         * the whole process on the updated molecule.
         */
        boolean repeat;
        /**
         * Reruns so far; kept across the recursive calls and reset to 0 when a run needs no rerun
         * or once it passes 5, which allows at most five reruns in a row.
         */
        int repeatCount = 0;

        /**
         * Both accepted names, the empty string and "molSmith", run the same repair-mode pass on
         * the graph union of the argument; any other name does nothing. The result is always null;
         * a null name throws NullPointerException from equals and an argument that is not a
         * MoleculeGraph throws ClassCastException.
         */
        public Object callback(String name, Object param) {
                if (name.equals("")) {
                        // mol is replaced on each call, so a graph stored earlier through
                        // setMolecule is not the one processed here.
                        mol = ((MoleculeGraph)param).getGraphUnion();
                        molRepair = true;
                        dearomatizePlus(mol);
                } else if (name.equals("molSmith")) {
                        mol = ((MoleculeGraph)param).getGraphUnion();
                        molRepair = true;
                        dearomatizePlus(mol);
                }
                return null;
        }

        /**
         * Only stores the graph; it runs nothing, and the next callback overwrites it.
         */
        public void setMolecule(MoleculeGraph m) {
                mol = m;
        }


        /**
         * Works on the mol field rather than the mg argument, so mol must already hold the
         * molecule. Also the re-entry point for repair reruns at the end of setAraBonds.
         */
        private void dearomatizePlus(MoleculeGraph mg) {
                initDearoma();
                if (aCount == 0) {
                        return;
                }
                setAraBonds();
        }

        /**
         * Debug dump of newbHtab, one line per row entry with both atoms shown 1-based; implicit
         * hydrogens appear as numbers above atomCount. Needs newbHtab, so it only works after
         * initDearoma found aromatic atoms.
         */
        private void print() {
                for (int i = 0; i < atomCount; i++) {
                        for (int j = 0; j < cHtab[i].length; j++) {
                                int nb = cHtab[i][j];
                                System.out.println("a1= " + (i + 1) + " " + "a2=" + " " + (nb + 1) + "  " + newbHtab[i][j]);
                        }
                }

        }

        /**
         * Rebuilds every per-run table from mol. araAtom must be filled before setCrossAraAtom and
         * the newbHtab loop, because both test neighbours through isArA.
         */
        private void initDearoma() {
                atomCount = mol.getAtomCount();
                fixed = new int[atomCount];

                atomArray = mol.getAtomArray();

                spiroArA = new boolean[atomCount];
                tArA = new boolean[atomCount];
                araAtom = new int[atomCount];

                // Reset here so that repair reruns start counting from zero.
                fixingCount = 0;
                aCount = 0;
                for (int i = 0; i < atomCount; i++) {
                        // hasAromaticBond alone decides which atoms take part; atoms without one
                        // start FIXED and keep araAtom at 0, so isArA is false for them.
                        if (atomArray[i].hasAromaticBond()) {
                                aCount++;
                                fixed[i] = EMPTY;
                                spiroArA[i] = false;
                                tArA[i] = false;
                                araAtom[i] = KNOWN;
                        } else {
                                fixed[i] = FIXED;
                        }
                }
                // Allocated before the early return so later reads see zeros even when nothing is
                // aromatic.
                expectedBC = new int[atomCount][2];
                expectedPieC = new int[atomCount];
                if (aCount == 0) {
                        return;
                }

                // Both tables are built only when aromatic atoms exist; cHtab is indexed by atom
                // and row position, bHtab by an atom pair.
                cHtab = mol.createCHtab();
                bHtab = mol.createBHtab();
                newbHtab = new int[atomCount][];
                crossArA = new int[atomCount];

                // crossArA comes from the molecule's bond types before any decision is made, so it
                // stays the same for the whole run.
                for (int i = 0; i < atomCount; i++) {
                        if (araAtom[i] == KNOWN) {
                                setCrossAraAtom(i);
                        }
                }

                int count = 0;
                for (int i = 0; i < atomCount; i++) {
                        // Example: a benzene carbon with row [C, C, H] gets [EMPTY, EMPTY, 1], so
                        // its hydrogen slot already counts as decided in isNbFixed and
                        // isFixedAtom.
                        newbHtab[i] = new int [cHtab[i].length];
                        for (int j = 0; j < cHtab[i].length; j++) {
                                int nb = cHtab[i][j];
                                // The test separates real neighbours from implicit hydrogens,
                                // whose indices lie past the real atoms and are not looked up in
                                // bHtab or mol.
                                if (nb < atomCount) {
                                        int bi = mol.getBond(bHtab[i][nb]).getType();
                                        if (bi == 4) { // aromatic bond
                                                newbHtab[i][j] = EMPTY;
                                                count++;
                                        } else {
                                                newbHtab[i][j] = bi;
                                        }
                                } else {
                                        // implicit hydrogen neighbour
                                        newbHtab[i][j] = 1;
                                }
                        }
                }

                // count is the number of aromatic slots; when it is zero, every expectation stays
                // at zero.
                if (count == 0) {
                        return;
                }
                setExpectedAraBondCount();

        }

        // expected single/double aromatic bond counts and pi electron count per aromatic atom
        private void setExpectedAraBondCount() {
                // Cleared on each run so it reflects only the current molecule.
                UNKNOWN_ATOM = false;
                for (int i = 0; i < atomCount; i++) {
                        // Two passes per atom. The first covers cases driven by element, charge
                        // and row length (len counts implicit hydrogens); the second runs only if
                        // expectedBC[i][0] is still 0 and mostly yields one single plus one
                        // double. Neither pass clears earlier values, which start at zero from
                        // initDearoma.
                        if (isArA(i)) {
                                int atno = atomArray[i].getAtno();
                                int charge = atomArray[i].getCharge();
                                int len = cHtab[i].length;

                                // Example: a neutral benzene carbon, len 3 with two aromatic
                                // neighbours and no exocyclic double bond, matches nothing here
                                // and is set by the second pass.
                                if (atno == 6|| atno == 14) {
                                        if (charge == -1) {
                                                if (len == 3) {
                                                        if (getAraNbCount(i) == 3) {
                                                                expectedBC[i][0] = 3;
                                                                expectedPieC[i] = 2;
                                                        } else {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 2;
                                                        }
                                                }

                                        } else if (charge == 1) {
                                                if (len == 3) {
                                                        if (getAraNbCount(i) == 3) {
                                                                expectedBC[i][0] = 3;
                                                                expectedPieC[i] = 0;
                                                        } else {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 0;
                                                        }
                                                }

                                        } else if (charge == 0) {
                                                if (len == 3) {
                                                        // Exocyclic double bond case: isArAOxideLike stores
                                                        // the partner in AraOxNb, read just below. A ring
                                                        // carbon with two aromatic neighbours and C=O gets
                                                        // two singles and 0 pi electrons; with an exocyclic
                                                        // C=C it gets 1.
                                                        if (isArAOxideLike(i)) {
                                                                if (getAraNbCount(i) == 2) {
                                                                        expectedBC[i][0] = 2;
                                                                } else {
                                                                        expectedBC[i][0] = 1;
                                                                }

                                                                if (mol.getAtom(AraOxNb).getAtno()==6) {
                                                                        expectedPieC[i] = 1;
                                                                } else {
                                                                        expectedPieC[i] = 0;
                                                                }
                                                        }

                                                }

                                        }
                                } else if (atno == 8) {
                                        if (charge == 0) {
                                                if (len == 2) {
                                                        if (getAraNbCount(i) == 2) {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 2;
                                                        } else {
                                                                expectedBC[i][0] = 1;
                                                                expectedPieC[i] = 0;

                                                        }
                                                } else if (len == 1) {
                                                        // A one-neighbour oxygen expects one double;
                                                        // expectedBC[i][0] stays 0, so the second pass
                                                        // visits it too, but the oxygen branch there acts
                                                        // only on charge +1.
                                                        expectedBC[i][0] = 0;
                                                        expectedBC[i][1] = 1;
                                                        expectedPieC[i] = 1;
                                                }

                                        }

                                } else if (atno == 16) {
                                        if (charge == 0) {
                                                if (len == 2) {
                                                        if (getAraNbCount(i) == 2) {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 2;
                                                        } else {
                                                                expectedBC[i][0] = 1;
                                                                expectedPieC[i] = 0;
                                                        }
                                                }
                                        }
                                } else if (atno == 5) {
                                        // Neutral boron contributes no pi electrons, with three or
                                        // two ring singles depending on how many aromatic
                                        // neighbours it has.
                                        if (charge == 0) {
                                                if (len == 3) {
                                                        if (getAraNbCount(i) == 3) {
                                                                expectedBC[i][0] = 3;
                                                                expectedPieC[i] = 0;
                                                        } else {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 0;
                                                        }
                                                }
                                        }
                                } else if (atno == 7) {
                                        if (charge == 0) {
                                                if (len == 2) {
                                                        // A two-coordinate neutral nitrogen is handled here
                                                        // only as a radical; otherwise expectedBC[i][0]
                                                        // stays 0 and the second pass gives the
                                                        // pyridine-type [1, 1] with 1 pi electron.
                                                        if (isRadical(i)) {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 2;
                                                        }
                                                } else if (len == 3) {

                                                        // Three-coordinate neutral nitrogen, e.g. pyrrole's
                                                        // NH: two aromatic neighbours plus a hydrogen give
                                                        // two singles and 2 pi electrons, so pyrrole totals
                                                        // 4 + 2 = 6.
                                                        int araNbCount = getAraNbCount(i);

                                                        if (araNbCount == 3) {
                                                                expectedBC[i][0] = 3;
                                                                expectedPieC[i] = 2;
                                                        } else if (isArAOxideLike(i) == false) {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 2;
                                                        }
                                                } else if (len == 4) {


                                                        // Four entries with only two aromatic neighbours
                                                        // count as pyrrole-like only when one entry is an
                                                        // implicit hydrogen, as isImpHGiven reports.
                                                        int araNbCount = getAraNbCount(i);
                                                        if (araNbCount == 3) {
                                                                expectedBC[i][0] = 3;
                                                                expectedPieC[i] = 2;
                                                        } else {
                                                                if (araNbCount == 2 && isImpHGiven(i) == true) {
                                                                        expectedBC[i][0] = 2;
                                                                        expectedPieC[i] = 2;
                                                                }
                                                        }
                                                }
                                        } else if (charge == -1) {
                                                if (len == 2 ) {
                                                        if(isRadical(i) == false) {
                                                        expectedBC[i][0] = 2;
                                                        expectedPieC[i] = 2;
                                                        }
                                                }
                                        } else if (charge == 1) {
                                                // N+ with a double bond outside the aromatic system
                                                // gets two singles and no pi electrons; any other N+
                                                // is left to the second pass.
                                                boolean t = isArAOxideLike(i);
                                                if (t == true) {
                                                        expectedBC[i][0] = 2;
                                                        expectedPieC[i] = 0;
                                                }
                                        }

                                } else if (atno == 34 || atno == 52) {
                                        // Selenium and tellurium follow the sulfur rule for two
                                        // entries and add cases for four entries with three or
                                        // four aromatic neighbours.
                                        if (charge == 0) {
                                                if (len == 2) {
                                                        if (getAraNbCount(i) == 2) {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 2;
                                                        } else {
                                                                expectedBC[i][0] = 1;
                                                                expectedPieC[i] = 0;
                                                        }
                                                } else if ((len == 4)) {
                                                        int araNbCount = getAraNbCount(i);
                                                        if (araNbCount == 3) {
                                                                expectedBC[i][0] = 3;
                                                                expectedPieC[i] = 2;
                                                        } else if (araNbCount == 4) {
                                                                expectedBC[i][0] = 4;
                                                                expectedPieC[i] = 2;
                                                        } 
                                                }

                                        }
                                } else if (atno == 33) {
                                        if (charge == 0) {
                                                if (len == 4) {
                                                        if (getAraNbCount(i) == 3) {
                                                                expectedBC[i][0] = 3;
                                                                expectedPieC[i] = 2;
                                                        } else {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 2;
                                                        }
                                                }
                                        }
                                } else if (atno == 15) {
                                        // Phosphorus with five entries expects four singles
                                        // whatever its charge; this is the only first-pass rule
                                        // without a charge test.
                                        if (len == 5) {
                                                expectedBC[i][0] = 4;
                                                expectedBC[i][1] = 0;
                                                expectedPieC[i] = 2;
                                        }
                                }
                                // Second pass: reached by every atom the first pass left with zero
                                // singles, including the one-neighbour oxygen above, whose [0, 1]
                                // stays as it is because no branch below matches it.
                                if (expectedBC[i][0] == 0) {
                                        // Example: the neutral benzene carbon has two aromatic
                                        // neighbours, so araNbCount < 3 and it is not oxide-like,
                                        // giving one single, one double and 1 pi electron; six of
                                        // them total 6.
                                        if (atno == 6 || atno == 14 || atno == 112) {
                                                if (charge == -1) {
                                                        if (len == 2) {
                                                                expectedBC[i][0] = 1;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;
                                                        }
                                                } else if (charge == 1) {

                                                        if (len == 2) {
                                                                expectedBC[i][0] = 1;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;
                                                        }
                                                } else if (charge == 0) {
                                                        int araNbCount = getAraNbCount(i);
                                                        // A carbon with three aromatic neighbours, as at a
                                                        // ring fusion, expects two singles and one double.
                                                        if (araNbCount == 3) {
                                                                expectedBC[i][0] = 2;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;

                                                        } else if (araNbCount == 1) {
                                                                // With a single aromatic neighbour, a double bond
                                                                // outside the ring makes that one ring bond single;
                                                                // otherwise the ring bond must be the double.
                                                                boolean o = isArAOxideLike(i);
                                                                if (o == true) {
                                                                        expectedBC[i][0] = 1;
                                                                        expectedBC[i][1] = 0;
                                                                        expectedPieC[i] = 0;

                                                                } else {
                                                                        expectedBC[i][0] = 0;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                }
                                                        } else if (araNbCount < 3) {
                                                                boolean o = isArAOxideLike(i);
                                                                if (o == false) {
                                                                        expectedBC[i][0] = 1;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;

                                                                }
                                                        }

                                                }
                                        } else if (atno == 16) {
                                                if (charge == 1) {
                                                        int araNbCount = getAraNbCount(i);
                                                        if (len == 2) {
                                                                expectedBC[i][0] = 1;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;
                                                        } else if (len == 3 && araNbCount == 2) {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 2;
                                                        } else if (len == 3 && araNbCount == 3) {
                                                                expectedBC[i][0] = 3;
                                                                expectedPieC[i] = 0;
                                                        }
                                                } else if (charge == 0) {
                                                        // Neutral sulfur with three aromatic neighbours is
                                                        // tested first regardless of len; the oxide-like
                                                        // cases follow for three and four entries.
                                                        if (getAraNbCount(i) == 3) {
                                                                expectedBC[i][0] = 2;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;
                                                        } else if (len == 3 && isArAOxideLike(i)) {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 2;
                                                        } else if (len == 4 && isArAOxideLike(i)) {
                                                                expectedBC[i][0] = 2;
                                                                expectedPieC[i] = 0;
                                                        }
                                                }
                                        } else if (atno == 8) {
                                                if (charge == 1) {
                                                        if (len == 2) {
                                                                expectedBC[i][0] = 1;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;
                                                        }
                                                }
                                        } else if (atno == 7) {
                                                // Neutral two-coordinate nitrogen, e.g. pyridine's:
                                                // one single, one double and 1 pi electron, so
                                                // pyridine totals 5 + 1 = 6.
                                                if (charge == 0) {
                                                        if (len == 2) {
                                                                expectedBC[i][0] = 1;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;

                                                        } else if (len == 3) {
                                                                boolean o = isArAOxideLike(i);
                                                                if (o == true) {
                                                                        expectedBC[i][0] = 1;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                }
                                                        } else if (len == 4) {
                                                                int araNbCount = getAraNbCount(i);
                                                                if (araNbCount == 3) {
                                                                        expectedBC[i][0] = 2;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                } else if (araNbCount < 3) {
                                                                        expectedBC[i][0] = 1;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                }

                                                        }
                                                } else if (charge == 1) {
                                                        // N+ with three entries, e.g. pyridinium carrying a
                                                        // hydrogen, gets [1, 1] and 1 pi electron, or [2, 1]
                                                        // when all three neighbours are aromatic.
                                                        if (len == 3) {
                                                                int araNbCount = getAraNbCount(i);
                                                                if (araNbCount == 3) {
                                                                        expectedBC[i][0] = 2;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                } else {
                                                                        expectedBC[i][0] = 1;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                }
                                                        }
                                                } else if (charge == -1) {
                                                        if (len == 2) {
                                                                if (isRadical(i) == true) {
                                                                        expectedBC[i][0] = 1;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                }

                                                        }
                                                }

                                        } else if (atno == 34 || atno == 52) {
                                                if (charge == 1) {
                                                        if (len == 2) {
                                                                expectedBC[i][0] = 1;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;
                                                        }
                                                } else if (charge == 0) {
                                                        if (len == 3) {
                                                                int araNbCount = getAraNbCount(i);
                                                                if (araNbCount == 3) {
                                                                        expectedBC[i][0] = 2;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                } else {
                                                                        expectedBC[i][0] = 1;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                }
                                                        }
                                                }

                                        } else if (atno == 5) {
                                                if (charge == 0) {
                                                        if (len == 2) {
                                                                expectedBC[i][0] = 1;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;
                                                        }
                                                } else if (charge == -1) {
                                                        if (len == 3) {
                                                                int araNbCount = getAraNbCount(i);
                                                                if (araNbCount == 3) {
                                                                        expectedBC[i][0] = 2;
                                                                        expectedBC[i][1] = 1;

                                                                } else {
                                                                        expectedBC[i][0] = 1;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                }
                                                        }
                                                }

                                        } else if (atno == 33) {
                                                if (charge == 0) {
                                                        if (len == 2) {
                                                                expectedBC[i][0] = 1;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;
                                                        } 
                                                } else if (charge == 1) {
                                                        if (len == 3) {
                                                                int araNbCount = getAraNbCount(i);
                                                                if (araNbCount == 3) {
                                                                        expectedBC[i][0] = 2;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                } else {
                                                                        expectedBC[i][0] = 1;
                                                                        expectedBC[i][1] = 1;
                                                                        expectedPieC[i] = 1;
                                                                }
                                                        }

                                                }

                                        } else if (atno == 15) {
                                                if (charge == 0) {

                                                        if (len == 2) {
                                                                expectedBC[i][0] = 1;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;
                                                        } else if (len == 4) {
                                                                expectedBC[i][0] = 1;
                                                                expectedBC[i][1] = 1;
                                                                expectedPieC[i] = 1;
                                                        }
                                                }

                                        } else {
                                                // Elements without a rule only raise UNKNOWN_ATOM;
                                                // their expectations stay zero, and the island
                                                // checks compare the decided bonds against those
                                                // zeros.
                                                UNKNOWN_ATOM = true;
                                        }
                                }
                        }
                }

        }

        /**
         * Atoms whose expectation holds only singles or only doubles can be assigned at once,
         * whatever their neighbours hold. Example: furan's oxygen [2, 0] gets both ring bonds as
         * single, and a one-neighbour aromatic oxygen [0, 1] gets its double.
         */
        private void setFixableSingleAraBonds() {
                fixingFlag = false;
                for (int i = 0; i < atomCount; i++) {
                        if (isArA(i)) {
                                if (expectedBC[i][0] != 0 && expectedBC[i][1] == 0) {
                                        setSingleOrDoubleBond(i, expectedBC[i][0], 1);
                                } else if (expectedBC[i][0] == 0 && expectedBC[i][1] != 0) {
                                        setSingleOrDoubleBond(i, expectedBC[i][1], 2);
                                }
                                // Tested even when nothing was assigned here, so an atom whose
                                // slots were all filled from its neighbours' side is also marked.
                                if (isFixedAtom(i)) {
                                        fixed[i] = FIXED;
                                        fixingFlag = true;
                                        fixingCount++;
                                }
                        }
                }

        }

        /**
         * Repair-only pass: for each spiro aromatic atom, every cross aromatic neighbour is given
         * one double bond through addDBond.
         */
        private void setFixableDoubleAraBonds() {
                for (int i = 0; i < atomCount; i++) {
                        if (spiroArA[i]) {
                                for (int j = 0; j < cHtab[i].length; j++) {
                                        int nb = cHtab[i][j];
                                        if (nb < atomCount && isCrossAraAtom(nb)) {
                                                addDBond(nb);
                                        }
                                }
                        } 
                }
        }

        /**
         * Gives atom n one double bond to the first neighbour that is aromatic, not spiro, a cross
         * atom and still EMPTY, writes both ends and stops; nothing happens if no neighbour
         * qualifies. fixed and fixingCount are not updated here.
         */
        private void addDBond(int n) {
                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];

                        if (isArA(nb) && spiroArA[nb] == false && isCrossAraAtom(nb) && newbHtab[n][i] == EMPTY) {
                                newbHtab[n][i] = 2;
                                int index = getIndex(nb, n);
                                newbHtab[nb][index] = 2;
                                return;
                        }


                }


        }

        /**
         * True when any row entry is an implicit hydrogen, i.e. an index at or above atomCount.
         */
        private boolean isImpHGiven(int i) {

                for (int j = 0; j < cHtab[i].length; j++) {
                        int n = cHtab[i][j];
                        if (n >= atomCount) {
                                return true;
                        }
                }
                return false;
        }

        /**
         * Any nonzero radical value counts as a radical.
         */
        private boolean isRadical(int n) {
                 if(atomArray[n].getRadical() != 0) {
                        return true;
                }else return false;
        }

        /**
         * Settles unfixed aromatic atoms that have exactly one non-spiro aromatic neighbour. Away
         * from cross endings the lone ring bond becomes double or single depending on whether the
         * atom still lacks its expected doubles; at a cross ending it becomes single. Each settled
         * atom is marked FIXED directly, without raising fixingCount.
         */
        private void setFixableTerminalBond() {
                for (int i = 0; i < atomCount; i++) {
                        if (fixed[i] != FIXED && isArA(i)) {
                                int nbIndex = getTerminalArANbIndex(i);
                                if (nbIndex != -1) {
                                        if (isCrossAraEnding(i) == false) {
                                                int n = cHtab[i][nbIndex];
                                                // isNbCorrect is true while the atom's double count
                                                // differs from expectedBC[i][1]. Example:
                                                // expectation [0, 1] with no double yet gives 0 !=
                                                // 1, so the lone ring bond becomes double; if the
                                                // double is already in place, the bond becomes
                                                // single.
                                                if (isNbCorrect(i)) {
                                                        newbHtab[i][nbIndex] = 2;
                                                        int index = getIndex(n, i);
                                                        newbHtab[n][index] = 2;
                                                        fixingFlag = true;
                                                        fixed[i] = FIXED;
                                                        // The expectation is rewritten to the pattern just
                                                        // chosen, so the later island check compares against
                                                        // it.
                                                        expectedBC[i][0] = 0;
                                                        expectedBC[i][1] = 1;
                                                        expectedPieC[i] = 0;
                                                } else {
                                                        newbHtab[i][nbIndex] = 1;
                                                        int index = getIndex(n, i);
                                                        newbHtab[n][index] = 1;
                                                        fixingFlag = true;
                                                        fixed[i] = FIXED;
                                                        expectedBC[i][0] = 1;
                                                        expectedBC[i][1] = 0;
                                                        expectedPieC[i] = 0;

                                                }
                                        } else {
                                                // At a cross ending the bond is made single unless
                                                // the atom also touches a spiro aromatic atom; then
                                                // it is only flagged in tArA and left for
                                                // setStartAtom.
                                                if (missedAra == false) {
                                                        newbHtab[i][nbIndex] = 1;
                                                        int n = cHtab[i][nbIndex];
                                                        int index = getIndex(n, i);
                                                        newbHtab[n][index] = 1;
                                                        fixingFlag = true;
                                                        fixed[i] = FIXED;
                                                        expectedBC[i][0] = 1;
                                                        expectedBC[i][1] = 0;
                                                        expectedPieC[i] = 0;
                                                } else {
                                                        tArA[i] =true;
                                                }
                                        }

                                }
                        }
                }
        }

        /**
         * Counts row entries that are aromatic atoms, without checking bond types, and returns the
         * position of the only non-spiro one, or -1 when there are none or several. As a side
         * result missedAra is reset and then set if any aromatic neighbour is spiro.
         */
        private int getTerminalArANbIndex(int n) {
                int t = 0;
                int ind = 0;
                missedAra = false;
                for (int i = 0; i < cHtab[n].length; i++) {

                        int nb = cHtab[n][i];
                        if (isArA(nb)) {
                                if (spiroArA[nb] == false) {
                                        t++;
                                        ind = i;
                                } else {
                                        missedAra = true;
                                }
                        }
                }
                if (t == 1) {
                        return ind;
                }
                return -1;
        }

        /**
         * Drives the whole assignment: forced bonds first, then propagation passes, then island
         * checks, write-back, valence check and a possible rerun. The phases share state only
         * through fields, so their order is fixed: islands need the final newbHtab, and setBonds
         * needs the fAraIsland marks left by the island phase.
         */
        private void setAraBonds() {

                if (molRepair == false) {
                        setFixableSingleAraBonds();
                        setFixableTerminalBond();
                } else {
                        setFixableSingleAraBonds();
                        setFixableTerminalBond();

                        setFixableDoubleAraBonds();
                }

                boolean nbFixed;
                boolean q = true;
                int lastFixingCount = fixingCount;
                int p = 0;


                // Nothing was forced, e.g. benzene where every carbon expects [1, 1], so one atom
                // is seeded before propagation begins.
                if (fixingFlag == false) {
                        setStartAtom();
                }
                // Each pass decides every unfixed aromatic atom whose surroundings already pin it
                // down according to isNbFixed, unless it touches a spiro aromatic atom.
                while (q == true) {
                        fixingFlag = false;
                        for (int i = 0; i < atomCount; i++) {
                                nbFixed = false;
                                if (fixed[i] != FIXED && isArA(i)) {
                                        nbFixed = isNbFixed(i);
                                        // missedAra here is the value isNbFixed just left for atom
                                        // i.
                                        if (missedAra) {
                                                nbFixed = false;
                                        }
                                }
                                if (nbFixed) {
                                        setNotFixedAraBonds(i);
                                }
                        }
                        int fixedAtom = 0;
                        q = false;
                        // q stays true while any aromatic atom is still unfixed.
                        for (int i = 0; i < atomCount && q == false; i++) {
                                if (isArA(i)) {
                                        if (fixed[i] != FIXED) {
                                                q = true;
                                        }
                                }
                        }

                        // A pass that fixed nothing gets a new seed; without it the next pass
                        // would repeat the same state.
                        if (q == true && fixingFlag == false) {
                                setStartAtom();
                        }
                        // The loop ends when the fixed count reaches aCount or the pass limit is
                        // hit; p > aCount allows at most aCount + 1 passes, so it ends even when
                        // some atoms can never be completed.
                        if (aCount == fixingCount) {
                                q = false;
                        }
                        p++;
                        if (p > aCount) {
                                q = false;
                        }
                } // while end


                // Island phase: every atom starts UNKNOWN, i.e. writable by setBonds; an island
                // keeps its number, and with it its aromatic bonds, only when its checks fail and
                // it is not released.
                fAraIsland = new int[atomCount];
                DearaFailed = new int[atomCount];
                int islands = 0;
                for (int i = 0; i < atomCount; i++) {
                        fAraIsland[i] = UNKNOWN;
                }

                if (molRepair == true) {
                        for (int i = 0; i < atomCount; i++) {
                                // Spiro aromatic atoms never receive an island number and so stay
                                // writable.
                                if (isArA(i) && fAraIsland[i] == UNKNOWN && spiroArA[i] == false) {
                                        setFogyIsland(i, islands); //megcsinalja a szigeteket
                                        islands++;
                                }
                        }
                        // Sized after the islands are counted and indexed by island number.
                        islandPieC = new int[islands];

                        repeat = false;
                        for (int l = 0; l < islands; l++) {
                                boolean isFailed = false;
                                // isBondSettingCorrect must run before isPieCorrect, because it
                                // stores the island's pi total that isPieCorrect reads.
                                if (isBondSettingCorrect(l) == false) {
                                        // One failed atom is enough to start setNewBonds, which
                                        // itself visits every failed atom of the island; the scan
                                        // stops right after.
                                        for (int i = 0; i < atomCount && isFailed == false; i++) {
                                                if (fAraIsland[i] == l && DearaFailed[i] == FAILED) {
                                                        setNewBonds(l);
                                                        isFailed = true;
                                                }
                                        }
                                } else if (isPieCorrect(l) == false) {
                                        // Total not of the form 4k+2: first try removing one NH
                                        // hydrogen, then adding hydrogens to two distant
                                        // pyridine-type nitrogens; if neither changes anything,
                                        // the island is released and written as assigned.
                                        setNewECounts(l);
                                        if (repeat == false) {
                                                setFarestNCouple(l);
                                                if (repeat == false) {
                                                        resetAraIsland(l);
                                                }
                                        }
                                } else {
                                        // Both checks passed, so the island is released and
                                        // setBonds writes it.
                                        resetAraIsland(l);
                                }
                        }
                } else {
                        // Plain path: one whole-molecule check; atoms are numbered only when it
                        // fails.
                        boolean rAraFAILED = isBondSettingCorrect();
                        int fIslands = 0;
                        if (rAraFAILED == false) {
                                for (int i = 0; i < atomCount; i++) {
                                        // Each failed atom's whole aromatic-bonded component is
                                        // numbered by setFogyIsland, so setBonds skips every bond
                                        // of that component, its correct atoms included.
                                        if (isArA(i) && (DearaFailed[i] == FAILED)) {
                                                if (fAraIsland[i] == UNKNOWN) {
                                                        setFogyIsland(i, fIslands);
                                                }
                                                fIslands++;
                                        }
                                }
                        }
                }

                // Write-back happens even after failures; numbered islands keep their aromatic
                // bonds.
                setBonds();  
                mol.valenceCheck();

                // In repair mode a hydrogen or charge change forces a full rerun from initDearoma
                // on the changed molecule. Example: if five runs in a row set repeat, repeatCount
                // goes 1 to 5 with a rerun each time; a sixth request raises it to 6, which resets
                // it and stops.
                if (molRepair == true && repeat == true) {
                        repeatCount++;
                        if (repeatCount > 5) {
                                repeatCount = 0;
                        } else dearomatizePlus(mol);
                } else {
                        repeatCount = 0;
                }

        }

        /**
         * Tests islandPieC[n] mod 4 == 2 through integer division. Example: 6 - 4*1 = 2 passes, 8
         * - 4*2 = 0 fails, 10 - 4*2 = 2 passes. Totals are sums of non-negative entries, so the
         * truncating division acts as a plain remainder.
         */
        private boolean isPieCorrect(int n) {

                if (islandPieC[n] - 4 * (islandPieC[n] / 4) != 2) {
                        return false;
                }
                return true;
        }




        /**
         * Releases island n: its atoms become writable by setBonds again and lose their failure
         * marks.
         */
        private void resetAraIsland(int n) {
                for (int i = 0; i < atomCount; i++) {
                        if (fAraIsland[i] == n) {
                                fAraIsland[i] = UNKNOWN;
                                DearaFailed[i] = 0;
                        }
                }
        }

        /**
         * For each failed, non-tArA, non-bridge atom of island n without a decided double to an
         * aromatic neighbour, searches outward from it: the nearest neutral NH of the island loses
         * its hydrogen; failing that, when the pi total mod 4 is 1, the nearest pyridine-type
         * nitrogen gains one. Each change sets repeat so the bonds are redone on the rerun, and
         * several atoms can each cause a change in one call.
         */
        private void setNewBonds(int n) {
                int pie = islandPieC[n] - 4 * (islandPieC[n] / 4);
                for (int i = 0; i < atomCount; i++) {
                        int act = DearaFailed[i];
                        int island = fAraIsland[i];

                        if (tArA[i] == false && island == n && act == FAILED && isXH2(i) && isBridge(i) == false) {
                                // setDist must run first, because setClosestNH and setClosestN
                                // read the sphere it fills.
                                setDist(i, island);
                                int nh = setClosestNH(island);
                                if (nh != -1) {
                                        removeH(nh);
                                        repeat = true;
                                } else {

                                        // Example: a total of 5 gives 5 - 4 = 1, so a
                                        // pyridine-type nitrogen gains a hydrogen or loses its +1
                                        // charge through addH.
                                        if (pie == 1){
                                                int np = setClosestN(island);
                                                if (np != -1) {
                                                        addH(np);
                                                        repeat = true;
                                                }
                                        }
                                }
                        }
                }
        }

        /**
         * Acts only on totals with remainder 0, e.g. 8: removes the hydrogen from the NH nearest
         * to the first suitable atom of the island, sets repeat and stops after that one change.
         */
        private void setNewECounts(int n) {
                int pie = islandPieC[n] - 4 * (islandPieC[n] / 4);
                if (pie == 0) {
                        for (int i = 0; i < atomCount; i++) {

                                int island = fAraIsland[i];

                                if (tArA[i] == false && island == n && isXH2(i) && isBridge(i) == false) {
                                        setDist(i, island);
                                        int nh = setClosestNH(island);
                                        if (nh != -1) {
                                                removeH(nh);
                                                repeat = true;
                                                return;
                                        }
                                }

                        }
                }
        }

        /**
         * True when no aromatic neighbour is joined by a decided double; undecided slots do not
         * count. Example: pyrrole's NH with two singles gives true, pyridine's N with its double
         * gives false.
         */
        private boolean isXH2(int n) {
                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];
                        if (isArA(nb)) {
                                int index = getIndex(n, nb);
                                int bAra = newbHtab[n][index];
                                if (bAra == 2) {
                                        return false;
                                }
                        }
                }
                return true;
        }

        /**
         * A +1 atom is neutralized instead of gaining a hydrogen; otherwise the implicit hydrogen
         * count is set to 1, not increased by one.
         */
        private void addH(int n) {
                MolAtom atom = mol.getAtom(n);
                if(atom.getCharge() == 1) {
                        atom.setCharge(0);
                }else atom.setImplicitHcount(1);
        }

        /**
         * Sets the implicit hydrogen count to 0 whatever it was before.
         */
        private void removeH(int n) {
                MolAtom atom = mol.getAtom(n);
                atom.setImplicitHcount(0);
        }


        /**
         * True for exactly two aromatic atoms in the row, counted without looking at bond types.
         */
        private boolean isTwoAraNb(int n) {
                int twoAraNB = 0;
                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];
                        if (isArA(nb) == true) {
                                twoAraNB++;
                        }

                }
                if (twoAraNB == 2) {
                        return true;
                }
                return false;
        }

        /**
         * An atom that is not itself a cross atom counts as a bridge when at least two of its real
         * neighbours are cross atoms by isCrossArA; cross atoms themselves never count as bridges.
         */
        private boolean isBridge(int n) {
                int twoAraNB = 0;

                if (isCrossArA(n)) {
                        return false;
                }

                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];
                        if (nb < atomCount) {
                                if (isCrossArA(nb)) {
                                        twoAraNB++;
                                }
                        }

                }
                if (twoAraNB >= 2) {
                        return true;
                }
                return false;
        }

        /**
         * True for three or more aromatic atoms in the row; unlike crossArA it ignores bond types
         * and is recounted on each call.
         */
        private boolean isCrossArA(int n) {
                int t = 0;
                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];
                        if (isArA(nb)) {
                                t++;
                        }
                }
                if (t >= 3) {
                        return true;
                }
                return false;
        }

        /**
         * Checks island n: for each of its atoms counts decided singles and doubles towards
         * neighbours of the same island that are still joined by an aromatic-typed bond, marks
         * mismatches FAILED, and stores the island's pi total in islandPieC[n] as a side result.
         */
        private boolean isBondSettingCorrect(int n) {
                boolean correct = true;
                int pieCount = 0;
                for (int i = 0; i < atomCount; i++) {
                        if (fAraIsland[i] == n) { //adott sziguhoznak?
                                int single = 0;
                                int dub = 0;
                                for (int j = 0; j < cHtab[i].length; j++) {
                                        int nb = cHtab[i][j];
                                        if (isArA(nb)) {

                                                // Bonds whose type in the molecule is no longer
                                                // aromatic are not counted.
                                                boolean ex = isAraBondExist(i, nb);

                                                if (ex == true && fAraIsland[nb] == n) { //az island neki?
                                                        int bondtype = newbHtab[i][j];
                                                        if (bondtype == 1) {
                                                                single++;
                                                        } else if (bondtype == 2) {
                                                                dub++;
                                                        }
                                                }
                                        }
                                }
                                // Example: a benzene carbon expecting [1, 1] that ended with two
                                // singles is marked FAILED.
                                if (expectedBC[i][0] != single || expectedBC[i][1] != dub) {
                                        DearaFailed[i] = FAILED;
                                        correct = false;
                                }
                                // Pi electrons are summed for every atom of the island, failed or
                                // not.
                                pieCount = pieCount + expectedPieC[i];
                        }
                }
                islandPieC[n] = pieCount;
                return correct;
        }

        /**
         * True when the molecule's bond between i and j still has type 4; an
         * ArrayIndexOutOfBoundsException from the pair lookup or from getBond counts as no
         * aromatic bond.
         */
        private boolean isAraBondExist(int i, int j) {
                try {
                        if (mol.getBond(bHtab[i][j]).getType() != 4) {
                                return false;
                        }
                } catch (ArrayIndexOutOfBoundsException e) {
                        return false;
                }

                return true;

        }


        /**
         * Whole-molecule variant: allocates a fresh DearaFailed and, unlike the island version,
         * counts every decided slot to an aromatic neighbour without checking the molecule's bond
         * type, and fills no pi total.
         */
        private boolean isBondSettingCorrect() {
                DearaFailed=new int[atomCount];
                boolean correct = true;
                for (int i = 0; i < atomCount; i++) {
                        if (isArA(i)) {
                                int single = 0;
                                int dub = 0;
                                for (int j = 0; j < cHtab[i].length; j++) {
                                        int nb = cHtab[i][j];
                                        if (isArA(nb)) {
                                                int bondtype = newbHtab[i][j];
                                                if (bondtype == 1) {
                                                        single++;
                                                } else if (bondtype == 2) {
                                                        dub++;
                                                }
                                        }
                                }
                                if (expectedBC[i][0] != single || expectedBC[i][1] != dub) {
                                        DearaFailed[i] = FAILED;
                                        correct = false;
                                }
                        }
                        
                }
                return correct;
        }

        // breadth-first walk over aromatic bonds, marking every reached atom with island index i
        private void setFogyIsland(int n, int i) {
                // map holds each reached atom's level and queue the atoms in visiting order. The
                // start atom is never queued and every other atom at most once, since map is set
                // when it is queued, so at most atomCount - 1 entries are used and a -1 sentinel
                // always ends the walk before ind leaves the array.
                int actual = n;
                int qI = 0;
                int map[] = new int[atomCount];
                int queue[] = new int[atomCount];

                for (int j = 0; j < atomCount; j++) {
                        queue[j] = -1;
                }

                fAraIsland[n] = i;

                int level = 1;
                boolean fi = true;
                int ind = 0;
                // The single & evaluates both sides, which here only compares values; the level
                // bound is an extra cap.
                while ((level < (atomCount + 1)) & fi) { 
                        if (actual != -1) {
                                int t = cHtab[actual].length;
                                for (int j = 0; j < t; j++) {
                                        int check = cHtab[actual][j];

                                        if (check < atomCount) {

                                                if (map[check] == 0 & check != n && isArA(check) && spiroArA[check] == false) {
                                                        // Reads the molecule's bond type, not newbHtab, so
                                                        // islands follow the original aromatic bonds
                                                        // whatever has been decided.
                                                        int actualBondIndex = bHtab[check][actual];
                                                        int bondOrder = mol.getBond(actualBondIndex).getType();
                                                        if (bondOrder == 4) {
                                                                map[check] = level;
                                                                queue[qI] = check;
                                                                fAraIsland[check] = i;
                                                                qI++;
                                                        }

                                                }

                                        }
                                }
                        }
                        // Moves to the next queued atom; its level plus one is what its newly
                        // reached neighbours receive.
                        if (queue[ind] != -1) {
                                actual = queue[ind];
                                level = map[actual] + 1;
                                fi = true;
                        } else {
                                fi = false;
                        }
                        ind++;
                }
        }

        /**
         * Seeds propagation when a pass decided nothing. In repair mode it first looks for two
         * adjacent unfixed cross atoms that both still need a double and of which one already has
         * a decided slot, and joins them by a double. Otherwise it assigns the first ordinary
         * aromatic atom, else the last unfixed cross-ending atom, else the last tArA atom seen.
         * Example: in benzene atom 0 is ordinary, so its first ring bond becomes single and its
         * second double.
         */
        private void setStartAtom() {
                int SA = -1;
                int FA = -1;
                boolean taraEnding = false;

                if (molRepair == true) {
                        for (int i = 0; i < atomCount; i++) {
                                if (crossArA[i] == 1 && fixed[i] != FIXED) {
                                        for (int j = 0; j < cHtab[i].length; j++) {
                                                int nb = cHtab[i][j];
                                                if (nb < atomCount && crossArA[nb] == 1 && fixed[nb] != FIXED) {
                                                        // isNbCorrect is true while an atom's double count
                                                        // differs from its expectation, so here both atoms
                                                        // still lack a double.
                                                        if (isNbCorrect(nb) && isNbCorrect(i) && isOneBondAssignedYet(i, nb)) {
                                                                newbHtab[i][getIndex(i, nb)] = 2;
                                                                newbHtab[nb][getIndex(nb, i)] = 2;

                                                                // Only one of the pair is marked here, i first; the
                                                                // other is marked when a later pass revisits it.
                                                                if (isFixedAtom(i)) {
                                                                        fixed[i] = FIXED;
                                                                        fixingFlag = true;
                                                                        fixingCount++;
                                                                } else if (isFixedAtom(nb)) {
                                                                        fixed[nb] = FIXED;
                                                                        fixingFlag = true;
                                                                        fixingCount++;
                                                                }
                                                                return;
                                                        }
                                                }
                                        }
                                }
                        }
                }

                for (int i = 0; i < atomCount; i++) {
                        if (isArA(i) && fixed[i] != FIXED) {
                                if (isCrossAraEnding(i) == false) {
                                        if (tArA[i] == false) {
                                                if (isTaraNbExist(i) == false) {
                                                        if (expectedBC[i][0] != 0 || expectedBC[i][1] != 0) {
                                                                setNotFixedAraBonds(i);
                                                                return;
                                                        }
                                                }
                                        } else
                                        {
                                                SA = i;
                                                taraEnding = true;
                                        }
                                } else {
                                        if (tArA[i] == false) {
                                                FA = i;
                                        } else
                                        {
                                                taraEnding = true;
                                                SA = i;
                                        }
                                }
                        }

                }

                if (FA != -1) {

                        setNotFixedAraBonds(FA);
                } else if (taraEnding == true) {

                        setNotFixedAraBonds(SA);
                }
        }
        /**
         * True if either atom has any decided slot towards a real neighbour. Slots of non-aromatic
         * bonds hold their copied bond type, so an atom with such a bond qualifies at once;
         * implicit hydrogens are skipped.
         */
        private boolean isOneBondAssignedYet(int a1, int a2) {
                for (int i = 0; i < cHtab[a1].length; i++) {
                        int nb = cHtab[a1][i];
                        if (nb < atomCount && newbHtab[a1][getIndex(a1, nb)] != EMPTY) {
                                return true;
                        }
                }
                for (int i = 0; i < cHtab[a2].length; i++) {
                        int nb = cHtab[a2][i];
                        if (nb < atomCount && newbHtab[a2][getIndex(a2, nb)] != EMPTY) {
                                return true;
                        }
                }
                return false;
        }

        /**
         * True when some real neighbour is flagged in tArA.
         */
        private boolean isTaraNbExist(int n) {
                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];
                        if (nb < atomCount) {
                                if (tArA[nb] == true) {
                                        return true;
                                }
                        }
                }
                return false;

        }

        /**
         * Counts only neighbours joined by an aromatic-typed bond. True at once when one of them
         * has three or more such neighbours itself, or when n has more than three; e.g. a carbon
         * next to a ring-fusion atom is a cross ending.
         */
        private boolean isCrossAraEnding(int n) {
                int t = 0;
                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];
                        if (isArA(nb) && (mol.getBond(bHtab[n][nb]).getType() == 4)) {
                                if (getAraNbCount(nb) >= 3) {
                                        return true;
                                }
                                t++;
                        }
                }
                if (t > 3) {
                        return true;
                }
                return false;
        }

        /**
         * Fills the remaining singles first and then the doubles, so when fewer EMPTY slots remain
         * than expected, it is the doubles that go unassigned.
         */
        private void setNotFixedAraBonds(int n) {
                setSingleOrDoubleBond(n, expectedBC[n][0], 1);
                setSingleOrDoubleBond(n, expectedBC[n][1], 2);
                if (isFixedAtom(n)) {
                        fixed[n] = FIXED;
                        fixingFlag = true;
                        fixingCount++;
                }
        }

        /**
         * Decides whether atom n is pinned down by already decided slots. A decided double to an
         * aromatic neighbour, or any decided double on a carbon, returns true at once; otherwise
         * it needs two decided slots, or one when the row has only two entries. Implicit hydrogen
         * slots count as decided. Example: a benzene carbon starts with only its hydrogen decided,
         * 1 of 3, so false; it becomes true once one ring bond is set.
         */
        private boolean isNbFixed(int n) {

                int t = 0;
                missedAra = false;
                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];
                        int bon = newbHtab[n][i];
                        if (bon != EMPTY) {
                                if (bon == 2) {
                                        missedAra = false;
                                        
                                        if (isArA(nb)) {
                                                return true;
                                        } else if (atomArray[n].getAtno() == 6) {
                                                return true;
                                        }

                                }
                                // missedAra is reset on entry and on a double, and set for each
                                // decided slot whose neighbour is spiro; setAraBonds reads it
                                // after the call.
                                if ((nb < atomCount)) {
                                        if (spiroArA[nb] == true) {
                                                missedAra = true;
                                        }
                                }
                                t++;
                        }
                }

                if (t >= 2) {
                        return true;
                } else if (t == 1 && cHtab[n].length == 2) {
                        return true;
                } else {
                        return false;
                }
        }


        /**
         * Reads the flag stored by setCrossAraAtom during initialization.
         */
        private boolean isCrossAraAtom(int n) {
                if (crossArA[n] == 1) {
                        return true;
                } else {
                        return false;
                }
        }

        /**
         * Counts neighbours that are aromatic atoms joined by an aromatic-typed bond; three or
         * more marks n as a cross atom.
         */
        private void setCrossAraAtom(int n) {
                int t = 0;
                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];
                        if (isArA(nb) && (mol.getBond(bHtab[n][nb]).getType() == 4)) {
                                t++;
                        }
                }
                if (t >= 3) {
                        crossArA[n] = 1;
                }
        }

        /**
         * Uses the molecule's bond types, which stay unchanged until setBonds, so the count is
         * stable while bonds are being decided; isArA keeps implicit hydrogen indices away from
         * the pair lookup.
         */
        private int getAraNbCount(int n) {
                int t = 0;
                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];
                        if (isArA(nb) && (mol.getBond(bHtab[n][nb]).getType() == 4)) {
                                t++;
                        }
                }
                return t;

        }

        /**
         * Assigns orderType to EMPTY aromatic slots of atom n until expect slots carry it. expect
         * is first reduced by the slots already holding orderType, so repeated calls do not
         * over-assign, and a result of zero or less assigns nothing. Example: a carbon expecting
         * one double that already has one gets expect 0 and is left alone.
         */
        private void setSingleOrDoubleBond(int n, int expect, int orderType) {
                int t = 0;
                int i = 0;
                for (int j = 0; j < cHtab[n].length; j++) {
                        int l = cHtab[n][j];
                        if (isArA(l) && mol.getBond(bHtab[n][l]).getType() == 4) {
                                if (newbHtab[n][j] == orderType)  {
                                        expect--; 
                                }
                        }
                }
                int controlOrderType = orderType;
                while (i < cHtab[n].length && t < expect) {
                        int l = cHtab[n][i];


                        if (l < atomCount) {
                                if (isArA(l)) {
                                        if (newbHtab[n][i] == EMPTY) {
                                                // In repair mode a planned double becomes single
                                                // towards a neighbour that already has its expected
                                                // number of doubles (isNbCorrect false); orderType
                                                // is restored after each slot.
                                                if (molRepair && orderType == 2) {
                                                        if (isNbCorrect(l) == false) {
                                                                orderType = 1;
                                                        }
                                                }
                                                newbHtab[n][i] = orderType;
                                                int index = getIndex(l, n);
                                                newbHtab[l][index] = orderType;

                                                
                                                // Only the neighbour is checked for completion here;
                                                // the caller checks n itself.
                                                if (isFixedAtom(l)) {
                                                        fixed[l] = FIXED;
                                                        fixingFlag = true;
                                                        fixingCount++;
                                                }
                                                orderType = controlOrderType;
                                                t++;
                                        }
                                }
                        }
                        i++;
                }

        }

        /**
         * Returns true when the decided doubles towards aromatic neighbours differ from
         * expectedBC[n][1], i.e. the atom still lacks a double or has too many, and false when
         * they match. Example: a pyridine-type nitrogen expecting one double with none decided
         * gives 0 != 1, so true.
         */
        private boolean isNbCorrect(int n) {
                int expDouble = expectedBC[n][1];
                int singleNB = 0, doubleNB = 0;

                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];
                        if (isArA(nb)) {
                                int boi = newbHtab[n][i];
                                if (boi == 2) {
                                        doubleNB++;
                                } else if (boi == 1) {
                                        singleNB++;
                                }
                        }
                }
                if (doubleNB == expDouble) {
                        return false;
                }
                return true;
        }

        /**
         * True when no slot of n is EMPTY; implicit hydrogen slots hold 1, so only undecided
         * aromatic bonds keep an atom unfinished.
         */
        private boolean isFixedAtom(int n) {
                for (int i = 0; i < cHtab[n].length; i++) {
                        if (newbHtab[n][i] == EMPTY) {
                                return false;
                        }

                }
                return true;
        }

        /**
         * Position of atom a in row i. It returns 0 when a is absent, which looks the same as a
         * match at position 0, so it is only meaningful for actual neighbours, as in every call
         * here.
         */
        private int getIndex(int i, int a) {
                int index = 0;
                for (int j = 0; j < cHtab[i].length; j++) {
                        if (cHtab[i][j] == a) {
                                index = j;
                                return index;
                        }
                }
                return 0;
        }
        

        /**
         * Looks for a real neighbour whose bond to n is not aromatic but double (type 2) in the
         * molecule, stores the first one found in AraOxNb and returns true. Example: a ring carbon
         * carrying C=O returns true with the oxygen in AraOxNb.
         */
        private boolean isArAOxideLike(int n) {
                for (int i = 0; i < cHtab[n].length; i++) {
                        int nb = cHtab[n][i];

                        if (nb < atomCount && isAraBondExist(nb, n) == false) {
                                if (mol.getBond(bHtab[n][nb]).getType() == 2) {
                                        AraOxNb = nb;
                                        return true;
                                }
                        }

                }
                return false;
        }

        /**
         * Implicit hydrogen indices are rejected before araAtom is indexed, so callers can pass
         * any row entry.
         */
        private boolean isArA(int n) {
                if (n >= atomCount) {
                        return false;
                }
                if (araAtom[n] == KNOWN) {
                        return true;
                }
                return false;
        }



        /**
         * Scans the sphere from the last setDist call in visiting order, so the first match within
         * the island is a nearest one; the start atom itself is not in the sphere.
         */
        private int setClosestNH(int island) {

                for (int i = 0; i < sphereSize; i++) {
                        int atom = sphere[i];
                        if (fAraIsland[atom] == island && isNH(atom)) {
                                return atom;
                        }

                }
                return -1;
        }


        /**
         * The same nearest-first scan, for a nitrogen with a decided double to an aromatic
         * neighbour.
         */
        private int setClosestN(int island) {

                for (int i = 0; i < sphereSize; i++) { 
                        int atom = sphere[i];
                        if (fAraIsland[atom] == island && isPyridineN(atom)) {
                                return atom;
                        }

                }
                return -1;
        }

        /**
         * Picks the lowest-numbered pyridine-type nitrogen of the island, then scans its sphere
         * from the far end for a second one for which isHAdditionCorrect holds in both directions.
         * If found, both go through addH and repeat is set; otherwise nothing changes and the
         * caller releases the island.
         */
        private void setFarestNCouple(int island) {


                int atom = 0;
                boolean atomFound = false;
                int firstN = -1, secondN = -1;

                for (int i = 0; i < atomCount && atomFound == false; i++) {
                        if (fAraIsland[i] == island && isPyridineN(i)) {
                                atomFound = true;
                                firstN = i;                    
                        }
                }
                if (firstN != -1) {
                        setDist(firstN, island);
                        atomFound = false;
                        for (int i = sphereSize - 1; i >= 0 && atomFound == false; i--) {
                                atom = sphere[i];
                                if (atom != firstN && fAraIsland[atom] == island) {
                                        if (isPyridineN(atom) && isHAdditionCorrect(atom, firstN) && isHAdditionCorrect(firstN, atom)) {
                                                atomFound = true;
                                                secondN = atom;
                                        }

                                }
                        }
                }
                if (secondN != -1) {
                        addH(firstN);
                        addH(secondN);
                        repeat = true;
                }
        }

        /**
         * False when some neutral C or Si aromatic neighbour nb of n1 is also bonded to n2, or
         * when isSingleNB(n1, n2, nb) holds; nb always has n1 as a real neighbour, so its inner
         * loop reaches one of these tests. True when no such nb exists.
         */
        private boolean isHAdditionCorrect(int n1, int n2) {
                for (int i = 0; i < cHtab[n1].length; i++) {
                        int nb = cHtab[n1][i];
                        if (nb < atomCount && isArA(nb)) {
                                MolAtom a = mol.getAtom(nb);
                                int atno = a.getAtno();
                                int charge = a.getCharge();
                                if ((atno == 6 || atno == 14) && charge == 0) {
                                        for (int j = 0; j < cHtab[nb].length; j++) {
                                                int nbNb = cHtab[nb][j];
                                                if (nbNb < atomCount) {
                                                        if (nbNb == n2) {
                                                                return false;
                                                        } else if (isSingleNB(n1, n2, nb)) {
                                                                return false;
                                                        }
                                                }
                                        }
                                }
                        }
                }
                return true;
        }

        /**
         * True when every aromatic neighbour of nb other than n1 and n2 lacks a decided double
         * (isXH2), including when there is none.
         */
        private boolean isSingleNB(int n1, int n2, int nb) {
                for (int i = 0; i < cHtab[nb].length; i++) {
                        int near = cHtab[nb][i];
                        if (isArA(near) && near != n1 && near != n2) {
                                if (isXH2(near) == false) {
                                        return false;
                                }
                        }

                }
                return true;
        }

        /**
         * True when n1 and n2 share a real neighbour that is a neutral C or Si atom.
         */
        private boolean isCommonAraExist(int n1, int n2) {
                for (int i = 0; i < cHtab[n1].length; i++) {
                        int nb1 = cHtab[n1][i];
                        if (nb1 < atomCount) {
                                for (int j = 0; j < cHtab[n2].length; j++) {
                                        int nb2 = cHtab[n2][j];
                                        if (nb2 < atomCount && nb2 == nb1) {
                                                MolAtom a = mol.getAtom(nb2);
                                                int atno = a.getAtno();
                                                int charge = a.getCharge();
                                                if ((atno == 6 || atno == 14) && charge == 0) {
                                                        return true;
                                                }
                                        }
                                }

                        }

                }
                return false;
        }

        /**
         * A nitrogen with at least one decided double to an aromatic neighbour in newbHtab,
         * whatever its charge or hydrogens.
         */
        private boolean isPyridineN(int n) {
                if (mol.getAtom(n).getAtno() != 7) {
                        return false;
                }
                for (int i = 0; i < cHtab[n].length; i++) {
                        int to = cHtab[n][i];
                        if (isArA(to)) {
                                int index = getIndex(n, to);
                                if (newbHtab[n][index] == 2) {
                                        return true;
                                }
                        }
                }
                return false;
        }

        /**
         * Neutral nitrogen whose implicit hydrogen count is exactly 1; getImplicitHcount alone
         * decides the hydrogen part.
         */
        private boolean isNH(int to) {
                MolAtom k = mol.getAtom(to);
                if (k.getAtno() == 7) {
                        int h = k.getImplicitHcount();
                        int charge = k.getCharge();
                        if (h == 1 && charge == 0) {
                                return true;
                        }
                }
                return false;
        }

        // breadth-first distances from atom n over aromatic bonds; sphere holds the reached atoms in order
        private void setDist(int n, int island) {

                // Allocates fresh dist and sphere arrays on each call. Only non-spiro aromatic
                // atoms reached through bonds still typed aromatic in the molecule are visited,
                // the start atom excluded; callers filter the sphere by island themselves.
                int level = 1;

                int currentAtom = n;
                boolean a2 = true;

                sphereSize = 0;
                dist = new int[atomCount];
                sphere = new int[atomCount];

                for (int i = 0; i < atomCount; i++) {
                        sphere[i] = -1;
                }
                int ind = 0;

                // As in setFogyIsland, each atom enters sphere at most once, so the -1 sentinel
                // ends the walk.
                while ((level < (atomCount + 1)) & a2) {
                        if (currentAtom != -1) {
                                int t = cHtab[currentAtom].length;
                                for (int j = 0; j < t; j++) {
                                        int check = cHtab[currentAtom][j];

                                        if (check < atomCount) {

                                                if (dist[check] == 0 & check != n && isArA(check) && spiroArA[check] == false) {
                                                        int actualBondIndex = bHtab[check][currentAtom];
                                                        int bondOrder = mol.getBond(actualBondIndex).getType();
                                                        if (bondOrder == 4) {
                                                                dist[check] = level;
                                                                sphere[sphereSize] = check;
                                                                sphereSize++;
                                                        }

                                                }

                                        }
                                }
                        }
                        if (sphere[ind] != -1) {
                                currentAtom = sphere[ind];
                                level = dist[currentAtom] + 1;
                                a2 = true;
                        } else {
                                a2 = false;
                        }
                        ind++;
                }

        }

        /**
         * Writes each decided order from newbHtab into the molecule. Each bond is met from both
         * ends and gets the same value both times, because every assignment wrote both ends.
         */
        private void setBonds() {

                for (int n = 0; n < atomCount; n++) {
                        for (int i = 0; i < cHtab[n].length; i++) {
                                int nb = cHtab[n][i];
                                // Both atoms must be UNKNOWN in fAraIsland, so bonds of numbered
                                // islands keep their aromatic type, and undecided EMPTY slots are
                                // never written.
                                if (isArA(nb) && isArA(n) && fAraIsland[nb] == UNKNOWN && fAraIsland[n] == UNKNOWN) {
                                        int order = newbHtab[n][i];
                                        if (order != EMPTY) {
                                                MolBond b = mol.getBond(bHtab[n][nb]);
                                                // clear the old bond type bits and store the new order
                                                int flags = b.getFlags() & ~7 & ~0x1f8 | order;
                                                b.setFlags(flags);
                                        }
                                }
                        }
                }
        }
}
