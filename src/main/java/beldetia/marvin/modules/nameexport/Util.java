package beldetia.marvin.modules.nameexport;

import beldetia.marvin.modules.CxsmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers of the name generator: the locant encoding, locant comparisons, array helpers
 * and text helpers.
 *
 * A locant is an int. Non-negative values hold the number in the low 12 bits, the letter
 * (1 = a) in bits 12-16, the superscript in bits 17-21 and the prime count from bit 22, so a
 * plain number n is the locant n. Negative values are group locants (N, O, ...): -900 is the
 * blank label, -1 ... -899 are labels from the group dictionary, and Part.Nlocant gives the
 * values below -1000, which print as N with primes.
 */
class Util {
    static final int[] int0 = new int[0];

    private static final int LETTER = 12, SUP = 17, PRIME = 22, FIELD = 31;
    private static final int BLANK = -900;
    /** Group locant labels; index i is locant -(i+1). */
    private static final ArrayList<String> labels = new ArrayList<String>();

    // -- locants ------------------------------------------------------------

    static int locant(int num, int prime, int letter, int sup) {
        return num | letter << LETTER | sup << SUP | prime << PRIME;
    }

    /** Adds primes to a locant. */
    static int locant(int locant, int prime) {
        return locant < 0 ? locant : locant | prime << PRIME;
    }

    /** Parses an alias such as "4", "10a", "2a^1" or "1'"; null gives 0. */
    static int locant(String alias) {
        if (alias == null || alias.length() == 0)
            return 0;
        int i = 0, num = 0, letter = 0, sup = 0, prime = 0;
        for (; i < alias.length() && Character.isDigit(alias.charAt(i)); i++)
            num = num * 10 + alias.charAt(i) - '0';
        if (i == 0)
            return groupLocant(alias);
        if (i < alias.length() && Character.isLetter(alias.charAt(i)))
            letter = alias.charAt(i++) - 'a' + 1;
        if (i < alias.length() && alias.charAt(i) == '^')
            sup = Integer.parseInt(alias.substring(i + 1).replaceAll("[^0-9]", ""));
        for (; i < alias.length(); i++)
            if (alias.charAt(i) == '\'')
                prime++;
        return locant(num, prime, letter, sup);
    }

    static String locant(int l) {
        if (l < 0) {
            String s = groupLocantString(l);
            return s != null ? s : "N";
        }
        StringBuffer b = new StringBuffer().append(getNumber(l));
        int letter = field(l, LETTER, 5), sup = field(l, SUP, 5);
        if (letter > 0)
            b.append((char)('a' + letter - 1));
        if (sup > 0)
            b.append(Options.unicode ? unicodeSuperscriptNumber(sup) : "^{" + sup + "}");
        return b.append(primes(getPrime(l))).toString();
    }

    private static int field(int l, int shift, int bits) {
        return l >>> shift & (1 << bits) - 1;
    }

    static int getNumber(int l) {
        return l < 0 ? l : l & (1 << LETTER) - 1;
    }

    static int getPrime(int l) {
        return l < 0 ? 0 : field(l, PRIME, FIELD - PRIME);
    }

    /** Sort key in IUPAC order: 4 < 4' < 4a < 4b < 5; group locants first. */
    private static long key(int l) {
        if (l < 0)
            return l;
        return (long)getNumber(l) << 24 | field(l, LETTER, 5) << 16 | field(l, SUP, 5) << 8 | getPrime(l);
    }

    private static int cmp(int a, int b) {
        return Long.compare(key(a), key(b));
    }

    /** Locants of the given atoms; negative entries are group locants and stay. */
    static int[] locants(int[] numbering, int[] primes, int[] atoms) {
        int[] r = new int[atoms.length];
        for (int i = atoms.length; --i >= 0;) {
            int a = atoms[i];
            if (a < 0)
                r[i] = a;
            else if (numbering != null)
                r[i] = locant(numbering[a], primes == null ? 0 : GeneralSpiroNamer.decode2(primes[a]));
        }
        return r;
    }

    static String primes(int n) {
        StringBuffer b = new StringBuffer();
        while (--n >= 0)
            b.append('\'');
        return b.toString();
    }

    static int groupLocant(String label) {
        if (" ".equals(label))
            return BLANK;
        label = label.intern();
        int i = labels.indexOf(label);
        if (i < 0) {
            labels.add(label);
            i = labels.size() - 1;
        }
        return -(i + 1);
    }

    /** The label of a group locant; null for an N locant of Part.Nlocant. */
    static String groupLocantString(int l) {
        if (l == BLANK)
            return " ";
        int i = -l - 1;
        return i >= 0 && i < labels.size() ? labels.get(i) : null;
    }

    static String unicodeSuperscriptNumber(int n) {
        String digits = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";
        String s = Integer.toString(n);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
            b.append(digits.charAt(s.charAt(i) - '0'));
        return b.toString();
    }

    // -- comparisons (negative: the first is lower, i.e. preferred) ---------

    /** Compares the sorted locant sets at the first point of difference. */
    static int setComparison(int[] a, int[] b) {
        a = a.clone();
        b = b.clone();
        sort(a);
        sort(b);
        return pointToPointComparison(a, b);
    }

    /** Compares the locants that a and b give to the atoms listed in atoms. */
    static int setComparison(int[] a, int[] b, IntVector atoms) {
        int[] idx = atoms.toArray();
        return setComparison(apply(a, idx), apply(b, idx));
    }

    static int setComparison(long[] a, long[] b) {
        a = a.clone();
        b = b.clone();
        Arrays.sort(a);
        Arrays.sort(b);
        for (int i = 0; i < a.length && i < b.length; i++)
            if (a[i] != b[i])
                return a[i] < b[i] ? -1 : 1;
        return a.length - b.length;
    }

    static int orderedComparison(int[] a, int[] b) {
        return setComparison(a, b);
    }

    static int pointToPointComparison(int[] a, int[] b) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            int c = cmp(a[i], b[i]);
            if (c != 0)
                return c;
        }
        return a.length - b.length;
    }

    /** Compares a[s1[i]] with b[s2[i]] in turn. */
    static int pointToPointComparison(int[] a, int[] b, IntVector s1, IntVector s2) {
        return pointToPointComparison(apply(a, s1.toArray()), apply(b, s2.toArray()));
    }

    static int pointToPointComparison(Object[] a, Object[] b, Comparator c) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            int r = c.compare(a[i], b[i]);
            if (r != 0)
                return r;
        }
        return a.length - b.length;
    }

    static int alphabeticalPointToPointComparison(List a, List b) {
        for (int i = 0; i < a.size() && i < b.size(); i++) {
            int r = alphabeticalOrder((String)a.get(i), (String)b.get(i));
            if (r != 0)
                return r;
        }
        return a.size() - b.size();
    }

    /** Alphanumerical order of names: letters only, case ignored; ties by the whole text. */
    static int alphabeticalOrder(String a, String b) {
        if (a == null || b == null)
            return a == b ? 0 : a == null ? -1 : 1;
        int r = a.replaceAll("[^A-Za-z]", "").compareToIgnoreCase(b.replaceAll("[^A-Za-z]", ""));
        return r != 0 ? r : a.compareTo(b);
    }

    private static void sort(int[] a) {
        for (int i = 1; i < a.length; i++)
            for (int j = i; j > 0 && cmp(a[j - 1], a[j]) > 0; j--) {
                int t = a[j];
                a[j] = a[j - 1];
                a[j - 1] = t;
            }
    }

    // -- arrays -------------------------------------------------------------

    static int indexOf(int x, int[] a) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == x)
                return i;
        return -1;
    }

    static int indexOf(Object x, Object[] a) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == x)
                return i;
        return -1;
    }

    /** map applied to each index. */
    static int[] apply(int[] map, int[] idx) {
        int[] r = new int[idx.length];
        for (int i = idx.length; --i >= 0;)
            r[i] = map[idx[i]];
        return r;
    }

    /** Concatenates a list of int arrays. */
    static int[] flatten(ArrayList list) {
        IntVector v = new IntVector();
        for (int i = 0; i < list.size(); i++) {
            int[] a = (int[])list.get(i);
            for (int j = 0; j < a.length; j++)
                v.add(a[j]);
        }
        return v.toArray();
    }

    /** {shared count, first shared elements up to max}. */
    static int[] intersection(int[] a, int[] b, int max) {
        int[] r = new int[max + 1];
        for (int i = 0; i < a.length; i++)
            if (indexOf(a[i], b) >= 0 && ++r[0] <= max)
                r[r[0]] = a[i];
        return r;
    }

    /** True if r shares an atom with one of the rings. */
    static boolean intersects(ArrayList rings, int[] r) {
        for (int i = rings.size(); --i >= 0;)
            if (intersection((int[])rings.get(i), r, 0)[0] > 0)
                return true;
        return false;
    }

    static int[][] intArrayArray(ArrayList list) {
        return list == null ? new int[0][] : (int[][])list.toArray(new int[list.size()][]);
    }

    static int[][][] intArrayArrayArray(ArrayList list) {
        return (int[][][])list.toArray(new int[list.size()][][]);
    }

    /** Inserts x keeping v in ascending locant order; returns its position. */
    static int insertSorted(int x, IntVector v) {
        int i = 0;
        while (i < v.size() && cmp(v.get(i), x) <= 0)
            i++;
        v.add(i, x);
        return i;
    }

    static void insertSortedAlphabetically(String s, ArrayList<String> list) {
        int i = 0;
        while (i < list.size() && alphabeticalOrder(list.get(i), s) <= 0)
            i++;
        list.add(i, s);
    }

    /** True if a and b hold the same elements in any order. */
    static boolean sameElements(int[] a, int[] b) {
        if (a.length != b.length)
            return false;
        int[] x = a.clone(), y = b.clone();
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }

    static boolean allTrue(boolean[] a) {
        for (int i = a.length; --i >= 0;)
            if (!a[i])
                return false;
        return true;
    }

    static int[] trim(int[] a, int n) {
        return Arrays.copyOf(a, n);
    }

    /** a without the values in exclude. */
    static int[] remove(IntVector exclude, int[] a) {
        IntVector v = new IntVector();
        for (int i = 0; i < a.length; i++)
            if (exclude.indexOf(a[i]) < 0)
                v.add(a[i]);
        return v.toArray();
    }

    static void addAll(int[] a, BitSet set) {
        for (int i = a.length; --i >= 0;)
            set.set(a[i]);
    }

    /** Drops each entry equal (as an array) to the one before it. */
    static void removeConsecutiveArrayDuplicates(ArrayList list) {
        for (int i = list.size(); --i >= 1;)
            if (Arrays.deepEquals(new Object[] {list.get(i)}, new Object[] {list.get(i - 1)}))
                list.remove(i);
    }

    /** The members that compare equal to the smallest one. */
    static int[][] smallestMembers(int[][] a, Comparator c) {
        ArrayList r = new ArrayList();
        for (int i = 0; i < a.length; i++) {
            int d = r.isEmpty() ? 0 : c.compare(a[i], r.get(0));
            if (d < 0)
                r.clear();
            if (d <= 0)
                r.add(a[i]);
        }
        return intArrayArray(r);
    }

    /** Steps from atom1 forward to atom2 along the ring. */
    static int distance(int atom1, int atom2, int[] ring) {
        return (indexOf(atom2, ring) - indexOf(atom1, ring) + ring.length) % ring.length;
    }

    static int getEdgeIndex(Molecule m, int a1, int a2) {
        return m.indexOf(m.getAtom(a1).getEdgeTo(m.getAtom(a2)));
    }

    static void removeEdge(Molecule m, int a1, int a2) {
        MolBond b = m.getAtom(a1).getEdgeTo(m.getAtom(a2));
        if (b != null)
            m.removeEdge(b);
    }

    /** Removes the bonds between consecutive atoms of the path. */
    static void removePath(Molecule m, int[] path) {
        for (int i = 1; i < path.length; i++)
            removeEdge(m, path[i - 1], path[i]);
    }

    // -- text ---------------------------------------------------------------

    static void appendDash(StringBuffer b) {
        if (b.length() > 0 && b.charAt(b.length() - 1) != '-')
            b.append('-');
    }

    static boolean isVowel(char c) {
        return "aeiou".indexOf(c) >= 0;
    }

    /** True if the first letter at or after index from is a vowel. */
    static boolean startsWithVowel(StringBuffer b, int from) {
        for (int i = from; i < b.length(); i++)
            if (Character.isLetter(b.charAt(i)))
                return isVowel(b.charAt(i));
        return false;
    }

    static void removeTrailingVowel(StringBuffer b) {
        if (b.length() > 0 && isVowel(b.charAt(b.length() - 1)))
            b.setLength(b.length() - 1);
    }

    /** Appends s; a final vowel of b is elided before an initial vowel of s (oxa + azole). */
    static void appendRemovingVowel(String s, StringBuffer b) {
        if (s.length() > 0 && isVowel(s.charAt(0)))
            removeTrailingVowel(b);
        b.append(s);
    }

    /** Appends s; only an 'a' meeting another 'a' is elided (diaza, not diza). */
    static void appendRemovingDoubleVowel(String s, StringBuffer b) {
        if (s.startsWith("a") && b.length() > 0 && b.charAt(b.length() - 1) == 'a')
            b.setLength(b.length() - 1);
        b.append(s);
    }

    /** Encloses in (), [] or {} by the brackets already inside. */
    static String parenthesize(String s) {
        if (s.indexOf('[') >= 0)
            return '{' + s + '}';
        if (s.indexOf('(') >= 0)
            return '[' + s + ']';
        return '(' + s + ')';
    }

    /** Sorted names with repeats counted: {bromide, chloride, chloride} gives "bromide dichloride". */
    static String multipliedNames(ArrayList<String> names) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < names.size();) {
            int j = i;
            while (j < names.size() && names.get(j).equals(names.get(i)))
                j++;
            if (b.length() > 0)
                b.append(' ');
            b.append(Chem.diMultiplier(j - i)).append(names.get(i));
            i = j;
        }
        return b.toString();
    }

    // -- other --------------------------------------------------------------

    /** Reads SMILES (CXSMILES extensions allowed); null if it cannot be read or is empty. */
    static Molecule moleculeFromSmiles(String smiles) {
        Molecule mol = new Molecule();
        try {
            new CxsmilesImport().readMol(smiles.trim(), mol);
        } catch (Exception e) {
            return null;
        }
        return mol.getAtomCount() == 0 ? null : mol;
    }

    static String print(int[] a) {
        return a == null ? "null" : Arrays.toString(a);
    }

    static String print(int[][] a) {
        return a == null ? "null" : Arrays.deepToString(a);
    }

    /** Debug output: each atom with its number. */
    static void displayNumbering(Molecule mol, int[] numbering) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < mol.getAtomCount() && i < numbering.length; i++) {
            MolAtom a = mol.getAtom(i);
            b.append(a.getSymbol()).append(i).append('=').append(locant(numbering[i])).append(' ');
        }
        System.out.println(b);
    }

    /**
     * Tie breaks between equivalent numberings. The candidates are equivalent by construction, so
     * the first is taken: names do not change from run to run.
     */
    static int randomInt(int n) {
        return 0;
    }

    static boolean randomBoolean() {
        return false;
    }
}
