/*
 * Builds the heteroatom portion of a systematic name for one part, and chooses among candidate
 * numberings by how they place heteroatoms. findHeteroAtoms collects the non-carbon atoms with
 * their locants and prime counts, filtered by retained and global flags packed in a code array,
 * and returns them in locant order; the naming paths re-sort them by seniority. print chooses one
 * of three outputs: a whole name for parts made only of heteroatoms, locants alone when the part
 * name already implies the heteroatoms, or locant-and-prefix groups otherwise. A lambda marker
 * follows a locant when the atom's real valence differs from its standard one.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/*
 * Names the heteroatoms of a part and computes their locants.
 */
public class HeteroAnalyser {

    /**
     * The part being named; its original molecule, atom count and modifiers feed the instance
     * methods.
     */
    SimplePart carbon;
    /**
     * print only ever sets this to true, and does so when homogeneousOrAlternating has produced
     * the full name of the part rather than a prefix.
     */
    boolean completeName = false;

    HeteroAnalyser(SimplePart base) {
        carbon = base;
    }

    /*
     * @return the heteroatom part of the name, or only the locants when the
     * heteroatoms are already implied by the part name
     */
     String print(int[] nums, int[] code) {
        // Collected in seniority order, which is the order in which the prefixes are named.
        HeteroAtom[] hetero = HeteroAnalyser.findSortedHeteroAtoms(carbon.originalMolecule, code, null);
        boolean hasHeteroAtoms = hetero.length > 0;
        StringBuffer b = new StringBuffer();
        // Parts whose name already implies the heteroatoms write only locants, and only when some
        // non-global atom carries a lambda or the part asks for locations. Benzoheterocycles are
        // excluded here because they still need their locant list below.
        if (carbon.ignoreHeteroAtoms() && !(carbon instanceof BenzoHeterocycle)) {
            // heteroatoms already implied by the part name
            if (hasLambda(hetero) || carbon.printHeteroLocations(hetero)) {
                printHeteroAtomLocations(hetero, false, b);
            }
            return b.toString();
        }
        // A part consisting wholly of heteroatoms is named completely here, so the result is a
        // full name and not a prefix.
        if (homogeneousOrAlternating(nums, code, hetero, hasHeteroAtoms, b)) {
            completeName = true;
        } else if (carbon instanceof BenzoHeterocycle) {
            HeteroAnalyser.nameBenzoHeteroAtoms(hetero, false, b);
        } else {
            // Locants may be dropped only for a single heteroatom, which nameHeteroAtoms checks.
            // The part must also allow omission and carry no bond modifiers, and it must have
            // either no heteroatoms or no substituents.
            HeteroAnalyser.nameHeteroAtoms(hetero, false,
                                           canOmitLocant() && (!hasHeteroAtoms || carbon.modifiers.substituents == null),
                                           b);
        }
        return b.toString();
    }

    boolean canOmitLocant() {
        return carbon.canOmitLocant() && carbon.modifiers.hasNoBonds();
    }

    /*
     * Names parts built only of heteroatoms: either all of the same element
     * or two elements alternating along the bonds.
     */
    private boolean homogeneousOrAlternating(int[] nums, int[] code,
                                             HeteroAtom[] hetero,
                                             boolean hasHeteroAtoms, StringBuffer b) {
        int n = hetero.length;
        // Applies only when there are at least two heteroatoms and they make up every atom of the
        // part; a part whose name implies its heteroatoms is left to the other paths.
        if (n > 1 && n == carbon.getAtomCount() && !carbon.ignoreHeteroAtoms()) {
            // hetero is in seniority order, so matching first and last elements is taken to mean
            // one element throughout.
            if (hetero[0].atno == hetero[hetero.length - 1].atno) {
                int atno = hetero[0].atno;
                // Exactly two nitrogens get the name hydrazine, with no lambda or descriptor.
                if (n == 2 && atno == 7) {
                    b.append("hydrazine");
                    return true;
                }
                addLambdas(hetero, code, null, b);
                b.append(carbon.nameDescriptor(nums, code, true, true));
                b.append(Chem.greek(n));
                // After the multiplier for the atom count comes the element's suffix form plus ne,
                // or the lower-case element name when there is no suffix form.
                String suffix = Chem.aSuffixForAtom(atno);
                if (suffix == null) {
                    b.append(PeriodicSystem.getName(atno).toLowerCase());
                } else {
                    b.append(suffix);
                    b.append("ne");
                }
                return true;
            } else { // all 'different' atoms
                // ndiff becomes the index where the second element starts. Any later change of
                // element means more than two groups, and the method gives up; for example O,N,O
                // sets ndiff to 1 and then fails at index 2.
                int ndiff = 0;
                for (int i = 1; i < hetero.length; i++) {
                    if (hetero[i].atno != hetero[ndiff].atno) {
                        if (ndiff == 0) {
                            ndiff = i;
                        } else { // more than two elements
                            return false;
                        }
                    }
                }
                // Each atom of the first group must bond only to atoms of the second group, and
                // the reverse. prevAtno holds the expected neighbour element and switches to the
                // first element once the scan reaches index ndiff.
                int prevAtno = hetero[ndiff].atno;
                for (int i = 0; i < n; i++) {
                    MolAtom a = hetero[i].atom;
                    for (int j = a.getEdgeCount(); --j >= 0; ) {
                        if (i == ndiff) {
                            prevAtno = hetero[0].atno;
                        }
                        if (((MolAtom) a.getLigand(j)).getAtno() != prevAtno) {
                            return false;
                        }
                    }
                }
                // When both elements have a standard valence of at least three and the part is not
                // a chain, the name starts with 1, then the symbol of the atom that
                // Util.indexOf(1, code) selects, then a dash.
                if (Chem.standardValence(hetero[0].atno) >= 3 &&
                        Chem.standardValence(hetero[ndiff].atno) >= 3 &&
                        !(carbon instanceof Chain)) {
                    b.append('1').append(PeriodicSystem.getSymbol(carbon.getAtom(Util.indexOf(1, code)).getAtno()))
                     .append('-');
                }
                b.append(carbon.nameDescriptor(nums, code, hasHeteroAtoms, true));
                // The multiplier counts the second group, n - ndiff atoms; six atoms split three
                // and three give Chem.greek(3). The second element's prefix comes first, then the
                // first element's prefix with its vowel removed, then ne.
                b.append(Chem.greek(n - ndiff));
                b.append(Chem.aPrefixForAtom(hetero[ndiff].atno));
                Util.appendRemovingVowel(Chem.aPrefixForAtom(hetero[0].atno), b);
                b.append("ne");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any atom is not carbon; an empty graph gives false.
     */
    static boolean hasHeteroAtoms(MoleculeGraph mol) {
        for (int i = mol.getAtomCount(); --i >= 0; ) {
            if (mol.getAtom(i).getAtno() != 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the full locant-and-prefix list and reports whether any heteroatoms were selected.
     */
    static boolean nameHeteroAtoms(Molecule mol, int[] nums, int[] code, boolean brackets, StringBuffer b) {
        HeteroAtom[] hetero = findSortedHeteroAtoms(mol, nums, code);
        HeteroAnalyser.nameHeteroAtoms(hetero, brackets, false, b);
        return hetero.length > 0;
    }

    int[] heteroAtomLocations(int[] nums, int[] code) {
        // includeGlobal is true only when no code array is given; with a code array,
        // findHeteroAtoms keeps only atoms flagged as retained.
        return heteroAtomLocations(findSortedHeteroAtoms(carbon.originalMolecule, nums, code, code == null));
    }

    /**
     * Returns the one numbering whose heteroatoms compare best; numcodes must be non-empty, and
     * each entry holds its locant array at index 1. A candidate replaces the best when
     * compareHeteroAtoms(best, candidate) is positive, and a tie is settled by Util.randomBoolean,
     * so tied numberings may differ between runs.
     */
    static int[][] bestHeteroResult(Molecule mol, int[][][] numcodes) {
        int[][] best = numcodes[0];
        HeteroAtom[] bestList = findHeteroAtoms(mol, best[1], null);
        for (int i = 1; i < numcodes.length; i++) {
            int[][] nc = numcodes[i];
            HeteroAtom[] hetero = findHeteroAtoms(mol, nc[1], null);
            int r = compareHeteroAtoms(bestList, hetero);
            if (r > 0 || (r == 0 && Util.randomBoolean())) {
                best = nc;
                bestList = hetero;
            }
        }
        return best;
    }

    /*
     * Gets all orientations that mark hetero atoms optimally.
     */
    static int[][][] bestHeteroResults(Molecule mol, int[][][] numcodes) {
        return bestHeteroResults(mol, null, numcodes);
    }


    /**
     * Keeps every numbering tied with the best. fixed marks one atom as radical, which turns off
     * the lambda tie-break for comparisons involving that atom.
     */
    static int[][][] bestHeteroResults(Molecule mol, MolAtom fixed, int[][][] numcodes) {
        ArrayList res = new ArrayList(numcodes.length);
        int[][] best = numcodes[0];
        res.add(best);
        HeteroAtom[] bestList = findHeteroAtoms(mol, best[1], null, fixed);
        for (int i = 1; i < numcodes.length; i++) {
            int[][] nc = numcodes[i];
            HeteroAtom[] hetero = findHeteroAtoms(mol, nc[1], null, fixed);
            int r = compareHeteroAtoms(bestList, hetero);
            // A tie is appended, and a strictly better candidate first clears the list; the
            // candidate is added in both cases, so the result always holds at least one entry.
            if (r >= 0) {
                if (r > 0) { // strictly better: restart the list
                    res.clear();
                    best = nc;
                    bestList = hetero;
                }
                res.add(nc);
            }
        }
        return Util.intArrayArrayArray(res);
    }

    /*
     * Compares the locant sets first, then seniority, then lambda valences.
     */
    static int compareHeteroAtoms(HeteroAtom[] a, HeteroAtom[] b) {
        // Each comparator is applied through Util.pointToPointComparison, and the first non-zero
        // result decides; the callers treat a positive value as b being preferred.
        int r = Util.pointToPointComparison(a, b, locantComparator);
        if (r != 0) return r;
        r = Util.pointToPointComparison(a, b, seniorityComparator);
        if (r != 0) return r;
        r = Util.pointToPointComparison(a, b, nonStandardBondingComparator);
        return r;
    }

    static HeteroAtom[] findHeteroAtoms(Molecule mol, int[] nums, int[] code) {
        return findHeteroAtoms(mol, nums, code, null);
    }

    static HeteroAtom[] findHeteroAtoms(Molecule mol, int[] nums, int[] code, MolAtom fixed) {
        return findHeteroAtoms(mol, nums, code, fixed, true);
    }

    static HeteroAtom[] findSortedHeteroAtoms(Molecule mol, int[] nums, int[] code) {
        return findSortedHeteroAtoms(mol, nums, code, true);
    }

    static HeteroAtom[] findSortedHeteroAtoms(Molecule mol, int[] nums, int[] code, boolean includeGlobal) {
        HeteroAtom[] res = findHeteroAtoms(mol, nums, code, null, includeGlobal);
        Arrays.sort(res, seniorityComparator);
        return res;
    }

    static HeteroAtom[] findHeteroAtoms(Molecule mol, int[] nums, int[] code, MolAtom fixed, boolean global) {
        int n = mol.getAtomCount();
        ArrayList res = new ArrayList(n);
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() != 6) {
                // Flags and prime count are packed in code[i]; without a code array the packed
                // value is 0.
                int c = code == null ? 0 : code[i];
                boolean isRetained = GeneralSpiroNamer.getBit(c, 1);
                boolean isGlobal = GeneralSpiroNamer.getBit(c, 2);
                // With global true, an atom is skipped only when it is retained but not global;
                // with global false, only retained atoms are kept.
                if ((!global || !isRetained || isGlobal) && (global || isRetained)) {
                    int prime = GeneralSpiroNamer.decode2(c);
                    // The atom equal to fixed is recorded as radical.
                    res.add(new HeteroAtom(a, nums[i], prime, isRetained, isGlobal, a == fixed));
                }
            }
        }
        HeteroAtom[] arr = (HeteroAtom[]) res.toArray(new HeteroAtom[res.size()]);
        Arrays.sort(arr, locantComparator);
        return arr;
    }

    /*
     * @param omitNil true to skip a locant that has neither primes nor lambda
     */
    private static boolean nameHeteroAtom(HeteroAtom a, boolean omitNil, StringBuffer res) {
        // Returning false tells nameHeteroAtoms not to write the closing mark after the locant
        // list.
        if (omitNil && a.prime == 0 && !hasLambda(a)) {
            return false;
        }
        // Example: location 2 with prime 1 and a real valence of 4 that differs from the standard
        // gives 2' followed by the lambda 4 marker.
        res.append(a.location);
        for (int i = a.prime; --i >= 0; ) {
            res.append('\'');
        }
        int lambdaValence = lambdaValence(a.atom);
        if (lambdaValence > 0) {
            HeteroAnalyser.printLambda(lambdaValence, res);
        }
        return true;
    }

    static void printLambda(int lval, StringBuffer res) {
        // Options.unicode selects a Greek lambda with a superscript number; otherwise the TeX-like
        // form $l^{n} is written.
        if (Options.unicode) {
            res.append('\u03BB').append(Util.unicodeSuperscriptNumber(lval));
        } else {
            res.append("$l^{").append(lval).append('}');
        }
    }

    /*
     * Appends locants and prefixes of the heteroatoms, grouping equal elements.
     *
     * @param bracket enclose the locants in brackets instead of ending with a dash
     * @param omitTrivialLocants omit locants if 1 hetero atom
     */
    static void nameHeteroAtoms(HeteroAtom[] hetero,
                                boolean bracket,
                                boolean omitTrivialLocants, StringBuffer b) {
        // Each run of equal elements shares one locant list and one prefix. For example, O at 1
        // and 3 followed by N at 5 gives 1,3-, Chem.greek(2) and the O prefix, then a dash, then
        // 5- and the N prefix.
        for (int i = 0; i < hetero.length; i++) {
            if (b.length() > 0) {
                Util.appendDash(b);
            }
            if (bracket) {
                b.append('[');
            }
            boolean printed = nameHeteroAtom(hetero[i],
                                             omitTrivialLocants && hetero.length == 1,
                                                                b);
            int n = 1;
            // Two atoms of the same element stay in one group unless both have non-standard
            // bonding numbers and their valences differ.
            while (i + 1 < hetero.length && hetero[i + 1].atno == hetero[i].atno &&
                    (!Chem.hasNonStandardBondingNumber(hetero[i].atom) ||
                    !Chem.hasNonStandardBondingNumber(hetero[i + 1].atom) ||
                    hetero[i + 1].atom.getValence() == hetero[i].atom.getValence())) {
                b.append(',');
                nameHeteroAtom(hetero[++i], false, b);
                n++;
            }
            // A skipped locant gets no closing mark, so a lone heteroatom is named by its prefix
            // alone.
            if (printed) {
                b.append(bracket ? ']' : '-');
            }
            // Retained atoms get locants but no multiplier or prefix; the check uses the last atom
            // of the run.
            if (!hetero[i].retained) {
                if (n > 1) {
                    b.append(Chem.greek(n));
                }
                b.append(Chem.aPrefixForAtom(hetero[i].atno));
            }
        }
    }

    /*
     * Locants of the heteroatoms of a benzoheterocycle, without prefixes.
     */
    private static void nameBenzoHeteroAtoms(HeteroAtom[] hetero,
                                             boolean bracket, StringBuffer b) {
        // An empty list writes nothing at all, not even the closing dash.
        if (hetero.length == 0) {
            return;
        }
        if (bracket) {
            b.append('[');
        }
        for (int i = 0; i < hetero.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            nameHeteroAtom(hetero[i], false, b);
        }
        b.append(bracket ? ']' : '-');
    }

    int[] heteroAtomLocations(HeteroAtom[] hetero) {
        IntVector iv = new IntVector();
        for (int i = 0; i < hetero.length; i++) {
            HeteroAtom a = hetero[i];
            // Writes one entry per atom, 0 when the part omits locants, followed by the negated
            // lambda valence for non-global atoms. For example, locants 5, 6, 6 with valences 4
            // and 6 on the last two give {5,6,-4,6,-6}.
            iv.add(carbon.canOmitLocant() ? 0 : a.location);
            if (!a.global) {
                int lval = lambdaValence(a.atom);
                if (lval > 0) {
                    iv.add(-lval);
                }
            }
        }
        return iv.toArray();
    }

    /*
     * heteroatom prefixes already included in part name
     */
    void printHeteroAtomLocations(HeteroAtom[] hetero, boolean bracket, StringBuffer b) {
        printHeteroAtomLocations(heteroAtomLocations(hetero), bracket, b);
    }

    /*
     * Print lambda values after the corresponding locant:
     * [5,6l4,6l6]
     */
    static void printHeteroAtomLocations(int[] lappend, boolean bracket, StringBuffer b) {
        if (bracket) {
            b.append('[');
        }
        for (int i = 0; i < lappend.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            // A 0 entry leaves an empty slot between commas. A negative entry is consumed together
            // with its locant and printed as a lambda, so {5,6,-4,6,-6} prints 5, 6 with lambda 4,
            // 6 with lambda 6, and a closing dash.
            if (lappend[i] != 0) { // omitted
                b.append(lappend[i]);
            }
            if (i + 1 < lappend.length && lappend[i + 1] < 0) { // lambda
                printLambda(-lappend[++i], b);
            }
        }
        b.append(bracket ? ']' : '-');
    }

    static void heteroNamePrefix(HeteroAtom[] hetero, StringBuffer res) {
        heteroNamePrefix(hetero, false, res);
    }

    static void heteroNamePrefix(HeteroAtom[] hetero, boolean ringPrefix, StringBuffer res) {
        // Writes only multipliers and prefixes, without locants. Consecutive atoms of the same
        // element collapse into one prefix preceded by Chem.greek of their count.
        for (int i = 0; i < hetero.length; i++) {
            int n = 1;
            while (i + 1 < hetero.length && hetero[i + 1].atno == hetero[i].atno) {
                n++;
                i++;
            }
            if (n > 1) {
                res.append(Chem.greek(n));
            }
            Util.appendRemovingDoubleVowel(Chem.aPrefixForAtom(hetero[i].atno, ringPrefix), res);
        }
    }

    boolean hasLambda(HeteroAtom[] hetero) {
        // Only non-global atoms count, matching heteroAtomLocations, which writes lambdas only for
        // them.
        for (int i = hetero.length; --i >= 0; ) {
            if (!hetero[i].global && hasLambda(hetero[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasLambda(HeteroAtom hetero) {
        return lambdaValence(hetero.atom) > 0;
    }

    /*
     * @return the valence if the lambda convention is required, -1 otherwise
     */
    static int lambdaValence(MolAtom a) {
        // Example: a real valence of 4 against a standard of 2 gives 4, while equal valences give
        // -1, so callers test for a value above 0.
        int real = Chem.getRealValence(a);
        int standard = Chem.standardValence(a.getAtno());
        if (standard < 0) { // no standard valence
            return -1;
        } else if (real != standard) {
            return real;
        }
        return -1;
    }

    static void addLambdas(Molecule mol, int[] nums, int[] code, StringBuffer sb) {
        addLambdas(findHeteroAtoms(mol, nums, code, null, true), nums, code, sb);
    }

    static void addLambdas(HeteroAtom[] hetero, int[] nums, int[] code, StringBuffer sb) {
        // n counts the atoms written. The first is preceded by a dash when the buffer already
        // holds text, later ones by commas, and a closing dash is added only when something was
        // written.
        int n = 0;
        for (int i = 0; i < hetero.length; i++) {
            if (hasLambda(hetero[i])) {
                if (n++ == 0) {
                    if (sb.length() > 0) {
                        Util.appendDash(sb);
                    }
                } else {
                    sb.append(',');
                }
                nameHeteroAtom(hetero[i], false, sb);
            }
        }
        if (n > 0) {
            sb.append('-');
        }
    }

    /**********************************************************************/
    static class HeteroAtom {

        MolAtom atom;
        int atno;
        /**
         * Locant taken from nums for this atom.
         */
        int location;
        /**
         * Number of prime marks written after the locant; the constructor receives it as depth.
         */
        int prime;
        boolean global; // lambdas are not listed among the locations
        boolean retained;
        /**
         * True for the fixed atom passed to findHeteroAtoms; it turns off the lambda comparison.
         */
        boolean radical;

        HeteroAtom(MolAtom a, int location, int depth,
                   boolean retained, boolean global, boolean radical) {
            this.atom = a;
            this.atno = a.getAtno();
            this.location = location;
            this.prime = depth;
            this.global = global;
            this.retained = retained;
            this.radical = radical;
        }
    }

    /*
     * sort by locant value
     */
    private static final Comparator locantComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            HeteroAtom a = (HeteroAtom) o1;
            HeteroAtom b = (HeteroAtom) o2;
            // Orders by locant, then by prime count: (2,0) before (2,1) before (3,0).
            int r = a.location - b.location;
            if (r != 0) {
                return r;
            }
            return a.prime - b.prime;
        }
    };

    /*
     * Heteroatoms are named in order of seniority
     */
    private static final Comparator seniorityComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            HeteroAtom a0 = (HeteroAtom) o1;
            HeteroAtom a1 = (HeteroAtom) o2;
            // Reversed operands put higher Chem.seniority values first.
            return Chem.seniority(a1.atno) -
                    Chem.seniority(a0.atno);
        }
    };

    /*
     * Compares lambda valences unless either atom is flagged as radical.
     */
    private static final Comparator nonStandardBondingComparator = new Comparator() {

        public int compare(Object o1, Object o2) {
            HeteroAtom a0 = (HeteroAtom) o1;
            HeteroAtom a1 = (HeteroAtom) o2;
            if (a0.radical || a1.radical) {
                return 0;
            }
            // The larger lambda valence sorts first, and -1 sorts last.
            return lambdaValence(a1.atom) - lambdaValence(a0.atom);
        }
    };

    /**********************************************************************/
    /*
     * Displays the numbering of a solution.
     */
    private static void displaySolution(Molecule mol, int[] code, int[] heteroNumpos) {
        int n = code[0] + code[1] + 2;
        int[] nums = new int[n];
        int k = 0;
        for (int j = 0; j < heteroNumpos.length; j++) {
            if (0 < heteroNumpos[j] && heteroNumpos[j] <= n) {
                nums[k++] = j;
            }
        }
        Util.displayNumbering(mol, heteroNumpos);
    }

    /*
     * @return true if all heteroatoms have a ring prefix, as A in (A)ridine
     */
    static boolean hantzschWidmann(Molecule mol) {
        // An all-carbon or empty molecule also returns true.
        for (int i = mol.getAtomCount(); --i >= 0; ) {
            int atno = mol.getAtom(i).getAtno();
            if (atno != 6 && Chem.aPrefixForAtom(atno, true, false) == null) {
                return false;
            }
        }
        return true;
    }

}
