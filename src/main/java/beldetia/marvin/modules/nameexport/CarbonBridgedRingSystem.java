package beldetia.marvin.modules.nameexport;

import beldetia.marvin.modules.FindAllRings;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;

public class CarbonBridgedRingSystem
        extends SimplePart {

    private Molecule m;

    private int head1, head2, lastAtom;
    /**
     * Atoms already placed in the main ring, the main bridge or a chosen secondary bridge.
     */
    BitSet border;

    private static boolean debug = false;

    /**
     * Restores the snapshot's own objects rather than copies, so later mutation changes the Backup
     * itself; each Backup must be restored at most once, as every caller here does.
     */
    private void backtrack(Backup b) {
        m = b.m;
        lastAtom = b.lastAtom;
        border = b.border;
    }

    private class Backup {
        Molecule m;
        int lastAtom;
        BitSet border;
        Backup() {
            // Deep-copies the molecule and border because extendBorder removes paths from m and
            // adds atoms to border while a candidate is being tried.
            m = (Molecule) CarbonBridgedRingSystem.this.m.clone();
            lastAtom = CarbonBridgedRingSystem.this.lastAtom;
            border = (BitSet) CarbonBridgedRingSystem.this.border.clone();
        }
    }

    CarbonBridgedRingSystem(Molecule m, int[] substIds) {
        super(m, substIds);
        head1 = head2 = -1;
        border = new BitSet();

    }

    int getRingCount() {
        int[][] sssr = originalMolecule.getSSSR();
        return sssr.length;
    }

    /**
     * locants holds the two main ring sides and the main bridge size in [0..2], then one triple
     * per secondary bridge: size, low locant, high locant. The err flag omits the chain name.
     */
    String nameDescriptor(int[] locants, int[] numbering, boolean showLocantsOfNonSenior, boolean err) {
        StringBuffer sb = new StringBuffer();

        // The multiplier prefix follows the SSSR size of the whole molecule.
        sb.append(Chem.multiplier(getRingCount()));

        sb.append("cyclo[");
        sb.append(locants[0]).append('.').append(locants[1]).append('.').
                append(locants[2]);

        for (int i = 3; i < locants.length; i += 3) {
            sb.append('.').append(locants[i]);

            if (Options.unicode) {
                sb.append(Util.unicodeSuperscriptNumber(locants[i + 1])).append(
                        ',').
                        append(Util.unicodeSuperscriptNumber(locants[i + 2]));
            } else {
                sb.append("^{").append(locants[i + 1]).append(',').
                        append(locants[i + 2]).append('}');
            }
        }

        sb.append(']');

        if (!err) {
            sb.append(Chem.carbonChainName(this.originalMolecule.getNodeCount()));
        }
        return sb.toString();

    }

    /**
     * The basic recognition algorithm, calls recognize(int[],ArrayList) on the
     * main rings of the bridged system.
     */
    int[][][] recognize() {
        int[][] mainRings = getMainRings();

        ArrayList results = new ArrayList();
        for (int i = 0; i < mainRings.length; i++) {
            this.recognize(mainRings[i], results);
        }
        return Util.intArrayArrayArray(results);
    }

    /**
     * Returns the ring segments representing the main rings of the carbon
     * bridged ring system.
     * @return Array of ring systems as list of atom ids.
     */
    int[][] getMainRings() {
        FindAllRings rings = new FindAllRings(originalMolecule);

        rings.startRingSearch(0, false, 600);

        int[][] r = rings.getRings();

        return this.findLongestRings(r);
    }

    private int[][] findLongestRings(int[][] paths) {
        if (paths == null) {
            return null;
        }

        ArrayList ringList = new ArrayList();

 /* search for biggest ring-system */
        int len, maxlen;
        maxlen = -1;
 /* r[i] to r[r.length-1] -> r[--i] to r[0] */
        for (int i = paths.length; --i >= 0; ) {
            int[] path = paths[i];
            len = path.length;

            if (len < maxlen) {
                /* a smaller ring */
                continue;
            }
            if (len > maxlen) {
                /* the biggest ring so far -> init the result-vector */
                ringList.clear();
                maxlen = len;
            }
            /* a biggest ring -> add to the result-vector */
            ringList.add(path);
        }
        return Util.intArrayArray(ringList);
    }

    int[] bestNumbering(int[] locants1, int[] locants2) {
        if (locants1 == null) {
            return locants2;
        }
        if (locants2 == null) {
            return locants1;
        }
        if (locants1.length != locants2.length) {
            throw new IllegalArgumentException(Util.print(locants1) + " and " +
                    Util.print(locants2));
        }

/* skip comparing the number of bridges */
        for (int i = 3; i < locants1.length; i++) {
            if (locants1[i] < locants2[i]) {
                return locants1;
            }
            if (locants2[i] < locants1[i]) {
                return locants2;
            }
        }

        return locants1;
    }

    /**
     * Compares two recognition results by their locant sets.
     * @param err the locants of the first result
     * @param err2 the locants of the second result
     */
    int compareResults(int[] err, int[] err2) {
        // A null result always ranks behind a non-null one.
        if (err == null) {
            return 1;
        }
        if (err2 == null) {
            return -1;
        }

        // C1.  Fewer atoms in main ring(s)
        int size = err[0] - err[1];
        int size2 = err2[0] - err2[1];
        if (size < size2) {
            return -1;
        }
        if (size2 < size) {
            return 1;
        }

        // C2.  Fewer 'dependent' bridge atoms
        int numberOfDependentBridges = numberOfDependentBridges(err);
        int numberOfDependentBridges2 = numberOfDependentBridges(err2);

        if (numberOfDependentBridges < numberOfDependentBridges2) {
            return -1;
        }
        if (numberOfDependentBridges2 < numberOfDependentBridges) {
            return 1;
        }

        // C3.  Lower locant set.
        int c;

        c = Util.orderedComparison(err, err2);
        if (c != 0) {
            return c;
        }

        // C4.  Point-to-point lowest locants on all bridges.
        c = Util.pointToPointComparison(err, err2);
        if (c != 0) {
            return c;
        }

        return 0;
    }

    /**
     * Counts the number of dependent bridges in the locant set.
     * 
     * @param err
     * @return the number of dependent bridges in the locant set.
     */
    int numberOfDependentBridges(int[] err) {
        // Dependent bridges are counted from triples whose higher locant exceeds the main ring and
        // main bridge total. For [2.2.1] the limit is 7, so a bridge ending at locant 8 counts.
        int limit = err[0] + err[1] + err[2] + 2;
        int c = 0;

        for (int i = 3; i < err.length; i += 3) {
            if (err[i + 2] > limit) {
                c++;
            }
        }

        return c;
    }

    /**
     * Adds a result to the list of all results. If the new result is better,
     * then it clears the list.
     * @param result The new result.
     * @param err the list of all results.
     */
    void addResult(int[][] result, ArrayList err) {
        if (err.size() == 0) {
            err.add(result);
        } else {
            int[][] best = (int[][]) err.get(0);

            if (debug) {
                System.out.println("Comparing " + Util.print(result[0]) +
                        " to " + Util.print(best[0]));
            }

            // A positive result means the new entry beats the stored best, so the list is reset.
            // Ties are kept alongside it, and worse results are dropped.
            int x = compareResults(best[0], result[0]);
            if (x == 0) {
                err.add(result);
            } else if (x > 0) {
                err.clear();
                err.add(result);
            }
        }
    }

    /**
     * Recognizes a carbon bridged ring system based on the specific ring
     * that serves as the main bridge. If the main ring does not have any
     * possible bridges, then it is added as an 'acyclic' bridged system.
     * @param mainRing The atoms in the main ring.
     * @param err The recognition results, accumlated here.
     */
    void recognize(int[] mainRing, ArrayList err) {
        m = (Molecule) originalMolecule.clone();
        border = new BitSet();
        extendBorder(mainRing, true);

        int[][] bridgeCandidates = getMainBridgeCandidates(mainRing);

        // Without a main bridge the result has a one-element locant array and a null numbering. It
        // is added without comparison.
        if (bridgeCandidates == null) {
            err.add(new int[][] {
                        {mainRing.length},
                        null
                    });
            return;
        }
        Backup back;
        for (int i = 0; i < bridgeCandidates.length; i++) {
            back = new Backup();
            this.recognize(mainRing, bridgeCandidates[i], err);
            backtrack(back);
        }
    }

    /**
     * Recognizes a carbon bridged ring system based on a specific main ring
     * and the main bridge ring.
     * 
     * @param mainRing The main ring.
     * @param mainBridge The main bridge.
     * @param err The recognition results, accumulated here.
     */
    void recognize(int[] mainRing, int[] mainBridge, ArrayList err) {
        head1 = mainBridge[0];
        head2 = mainBridge[mainBridge.length - 1];

        int dist1 = Util.distance(head1, head2, mainRing);
        int dist2 = Util.distance(head2, head1, mainRing);

        // Heads are swapped so that dist1 >= dist2, which compareResults relies on.
        if (dist2 > dist1) {
            /* switch */
            int tmp = dist1;
            dist1 = dist2;
            dist2 = tmp;

            tmp = head1;
            head1 = head2;
            head2 = tmp;
        }
        extendBorder(mainBridge, false);
        int[][] numbering1 = generateMainNumberings(mainRing,
                mainBridge,
                m.getNodeCount(),
                dist1,
                dist2);
        if (debug) {
            System.out.println("Main bridge: " + Util.print(mainBridge));
            System.out.println("Heads: " + head1 + "-" + head2);
        }
        for (int number = 0; number < numbering1.length; number++) {
            // A fresh snapshot per numbering is needed because findSecondaryBridges removes
            // bridges from m, grows border and advances lastAtom. Without restoring, the next
            // numbering would continue from the previous one's last locant.
            Backup back = new Backup();

            IntVector result = new IntVector();

            result.add(dist1);
            result.add(dist2);
            result.add(mainBridge.length - 2);

            findSecondaryBridges(result, numbering1[number]);

            if (debug) {
                System.out.println("Candidate for numbering " + number + ": " +
                        Util.print(result.toArray()));
            }
            this.addResult(new int[][] {
                        result.toArray(),
                        numbering1[number]
                    },
                    err);
            backtrack(back);
        }
    }

    private void findSecondaryBridges(IntVector result, final int[] numbering1) {
        final boolean[] indep = new boolean[] {
                true
        };

        Comparator c = new Comparator() {

            public int compare(Object b1, Object b2) {
                int[] bridge1 = (int[]) b1;
                int[] bridge2 = (int[]) b2;
                long s;

/* picks finds bridges with the smallest locants */
                if (indep[0]) {
                    /* primarily the bigger bridge length counts */
                    s = bridge2.length - bridge1.length;
                    if (s != 0) {
                        return (int) s;
                    }
                }
                s = locantsLowHigh(bridge1, numbering1) -
                        locantsLowHigh(bridge2, numbering1);
                if (debug) {
                }
                if (s < 0) {
                    return -1;
                }
                if (s > 0) {
                    return 1;
                }

/* no preference between the two bridges:
                 * at random, hopefully the final numbering
                 * will not depend on it..
                 */
                return Util.randomBoolean() ? -1 : 1;
            }
        };

        int[][] bridges;

        BitSet borderClone = (BitSet) border.clone();

/*****************/
 /* Independent secondary bridges */
 /*****************/

        ArrayList allIndependentBridges = new ArrayList();

        // borderClone is fixed before any secondary bridge is chosen, while border grows with
        // every winner through addBridge. Each pass removes one winner from m, so the loop ends
        // once no bridge is left.
        while ((bridges = GraphUtil.bridges(m, borderClone, border)).length !=
                0) {
            Arrays.sort(bridges, c);

            if (debug) {
                System.out.println(
                        "Independent secondary bridges:" + Util.print(bridges));
            }

            int[] winner = bridges[0];

            allIndependentBridges.add(winner);

            this.addBridge(winner, result, numbering1);
        }

        // Independent bridges get their atom numbers before the dependent search, so dependent
        // bridges ending on their atoms already have locants when compared and recorded.
        this.performNumberingOfSecondaryBridges(allIndependentBridges,
                numbering1);

/********************/
 /* Dependent secondary bridges */
 /********************/

        indep[0] = true; /* really ?? */
        allIndependentBridges.clear();

        while ((bridges = GraphUtil.bridges(m, border, null)).length != 0) {
            if (debug) {
                System.out.println(
                        "Dependent secondary bridges:" + Util.print(bridges));
            }
            Arrays.sort(bridges, c);

            int[] winner = bridges[0];

            allIndependentBridges.add(winner);

            this.addBridge(winner, result, numbering1);
        }
        this.performNumberingOfSecondaryBridges(allIndependentBridges,
                numbering1);

    }

    /**
     * Generates the numbering of the main ring and main bridge.
     * @return the candidate numberings, indexed by atom id
     */
    private int[][] generateMainNumberings(int[] mainRing,
            int[] bridge1,
            int nodeCount,
            int dist1,
            int dist2) {
        // Two numberings always exist, one from each head. When both sides of the main ring are
        // equal, the two opposite walking directions are added as well.
        int[][] numbering = new int[dist1 == dist2 ? 4 : 2][nodeCount];

        for (int number = 0; number < numbering.length; number++) { // init
            for (int i = 0; i < nodeCount; i++) {
                numbering[number][i] = 0;
            }
        }

        /* main ring */

        int idx1 = Util.indexOf(head1, mainRing);
        int idx2 = Util.indexOf(head2, mainRing);

        int len = mainRing.length;
        lastAtom = 0;

        for (int i = 0; i < mainRing.length; i++) {
            // Numbering 0 walks forward from head1, and numbering 1 walks backward from head2.
            numbering[0][mainRing[(idx1 + i) % len]] = ++lastAtom;
        }

        lastAtom = 0;
        for (int i = 0; i < mainRing.length; i++) {
            numbering[1][mainRing[(idx2 + len - i) % len]] = ++lastAtom;
        }

        if (dist1 == dist2) {
            lastAtom = 0;
            for (int i = 0; i < mainRing.length; i++) {
                numbering[2][mainRing[(idx1 + len - i) % len]] = ++lastAtom;
            }

            lastAtom = 0;

            for (int i = 0; i < mainRing.length; i++) {
                numbering[3][mainRing[(idx2 + i) % len]] = ++lastAtom;
            }
        }

        /* main bridge */
        int lastAtomTmp = lastAtom;
        for (int number = 0; number < numbering.length; number++) {
            // Every numbering restarts after the main ring, so all of them end at the same
            // lastAtomTmp. A ring of 6 with one inner bridge atom ends at 7.
            lastAtomTmp = lastAtom;
            // Inner bridge atoms are numbered from the end that holds locant 1.
            if (numbering[number][bridge1[0]] == 1) {
                /* idx1-importance */
                for (int i = 1; i < bridge1.length - 1; i++) {
                    numbering[number][bridge1[i]] = ++lastAtomTmp;
                }
            } else {
                for (int i = bridge1.length - 1; --i >= 1; ) {
                    numbering[number][bridge1[i]] = ++lastAtomTmp;
                }
            }
        }

        /* secondary bridges */
        lastAtom = lastAtomTmp;

        if (debug) {
            System.out.println("Main Numberings: " + Util.print(numbering));
        }

        return numbering;
    }

    private void extendBorder(int[] bridge, boolean isRing) {
        Util.addAll(bridge, border);

        Util.removePath(m, bridge);

        if (isRing) {
            // For a ring, the closing edge between its first and last atom is removed as well as
            // the path.
            Util.removeEdge(m, bridge[0], bridge[bridge.length - 1]);
        }
    }

    /**
     * This will number each bridge, starting from the bridge whose highest
     * locant is the largest.
     * 
     * @param allIndependentBridges
     * @param n
     */
    private void performNumberingOfSecondaryBridges(ArrayList allIndependentBridges, final int[] n) {

        int[][] brds = (int[][]) allIndependentBridges.toArray(new int[allIndependentBridges.size()][]);

        Arrays.sort(brds, new Comparator() {
            public int compare(Object o, Object o1) {
                int[] b1 = (int[]) o;
                int[] b2 = (int[]) o1;
                long s;

                // Sorts by higher locant descending, then lower locant descending, so the bridge
                // reaching the highest-numbered atom is numbered first.
                s = locantsHighLow(b2, n) - locantsHighLow(b1, n);
                if (s != 0) {
                    return s < 0 ? -1 : 1;
                }

/* then the longer bridge first */
                s = b2.length - b1.length;
                if (s != 0) {
                    return (int) s;
                }

                return Util.randomBoolean() ? -1 : 1;
            }
        });

        for (int i = 0; i < brds.length; i++) {
            int[] bridge1 = brds[i];
            // Inner atoms are numbered starting from the end attached to the higher locant.
            if (n[bridge1[0]] > n[bridge1[bridge1.length - 1]]) {
                /* idx1-importance */
                for (int j = 1; j < bridge1.length - 1; j++) {
                    this.addNumber(bridge1[j], n);
                }
            } else {
                for (int j = bridge1.length - 1; --j >= 1; ) {
                    this.addNumber(bridge1[j], n);
                }
            }
        }
    }

    private void addNumber(int i, int[] n) {
        n[i] = ++lastAtom;
    }

    private void addBridge(int[] winner, IntVector result, int[] n) {
        int p1 = n[winner[0]];
        int p2 = n[winner[winner.length - 1]];

        if (p2 < p1) {
            int tmp = p1;
            p1 = p2;
            p2 = tmp;
        }

        // Records the triple (inner atom count, low locant, high locant). Ends at locants 6 and 2
        // with one inner atom add 1, 2, 6.
        result.add(winner.length - 2); /* bridge size */
        result.add(p1);
        result.add(p2);

        if (debug) {
            System.out.println("Numbering: " + Util.print(n));
        }

        this.extendBorder(winner, false);

    }

    private int[][] getMainBridgeCandidates(final int[] mainRing) {
        int[][] brds = GraphUtil.bridges(m, border, null);

        return Util.smallestMembers(brds, new Comparator() {
            public int compare(Object o, Object o1) {
                int[] b1 = (int[]) o;
                int[] b2 = (int[]) o1;
                int s;

/* primarily the bigger bridge length counts */
                s = b2.length - b1.length;
                if (s != 0) {
                    return s;
                }

/* in case of same size, the least chaotic bridge counts */
                int balance1 = balance(b1);
                int balance2 = balance(b2);
                s = balance1 - balance2;
                if (s != 0) {
                    return s;
                }
                return 0;
            }

            /**
             * Returns the 'balance' of the bridge
             * given by the number of atoms on the two sides of the attachment atoms.
             * @param b1
             * @return the absolute difference of the two side lengths
             */
            private int balance(int[] b1) {
                int b1idx01 = b1[0];
                int b1idx02 = b1[b1.length - 1];
                int b1side1 = Util.distance(b1idx01, b1idx02, mainRing);
                int b1side2 = Util.distance(b1idx02, b1idx01, mainRing);
                // On a ring of 8, bridge ends with 3 atoms on each side give a balance of 0.
                return Math.abs(b1side2 - b1side1);
            }
        });
    }

    /**
     * Encodes the locants of a bridge into a bit shifted long, where
     * the smallest ID is the most important.
     *
     * @param bridge The bridge atom IDs.
     * @param numbering The current numbering of the system.
     * @return The encoded locants.
     */
    private long locantsLowHigh(int[] bridge, int[] numbering) {
        long p1 = numbering[bridge[0]];
        long p2 = numbering[bridge[bridge.length - 1]];

        if (p2 < p1) {
            long tmp = p2;
            p2 = p1;
            p1 = tmp;
        }
        // long is required because shifting an int by 32 would wrap. Locants 6 and 2 encode as
        // (2<<32)|6, so the lower locant decides first and the higher breaks ties.
        return (p1 << 32) | p2;
    }

    /**
     * Encodes the locants of a bridge into a bit shifted long, where
     * the highest ID is the most important.
     *
     * @param bridge The bridge atom IDs.
     * @param numbering The current numbering of the system.
     * @return The encoded locants.
     */
    private long locantsHighLow(int[] bridge, int[] numbering) {
        long p1 = numbering[bridge[0]];
        long p2 = numbering[bridge[bridge.length - 1]];

        if (p2 > p1) {
            long tmp = p2;
            p2 = p1;
            p1 = tmp;
        }
        // Same packing with the higher locant in the upper word. Locants 2 and 6 encode as
        // (6<<32)|2.
        return (p1 << 32) | p2;
    }

    String printBridge(int[] bridge, int[] numbering) {
        return "" + numbering[bridge[0]] + '-' +
                numbering[bridge[bridge.length - 1]];
    }

    int parentSeniority() {
        return 1342177280;
    }

    boolean cyclic() {
        return true;
    }

    int compareSeniority(Part o) {
        CarbonBridgedRingSystem cbrs = (CarbonBridgedRingSystem) o;
        int[][][] ownRecog = this.recognize();

        // Both systems are recognized in full on each call, and only the locants of each first
        // result are compared.
        return Util.pointToPointComparison(ownRecog[0][0], cbrs.recognize()[0][0]);
    }
}
