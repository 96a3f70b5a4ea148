package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Elemental analysis of a molecule: molecular formula in Hill order, average and exact
 * (monoisotopic) mass, mass percentage composition and atom counts. Implicit hydrogens are
 * included; pseudo atoms (query atoms, lists, R-groups, lone pairs) are ignored.
 */
public class ElementalAnalyser {
    /** Highest atomic number of a real element; larger numbers are pseudo atom codes. */
    private static final int MAX_ATNO = 109;
    /** Decimal places of the average mass (limited by the standard atomic weights). */
    private static final int MASS_PRECISION = 3;
    /** Decimal places of the exact mass. */
    private static final int EXACT_MASS_PRECISION = 5;

    private MoleculeGraph mol;

    public void setMolecule(MoleculeGraph m) {
        mol = m;
    }

    /** Average molecular mass; isotope labelled atoms count with their isotope mass. */
    public double mass() {
        return mass(count(allAtoms(), true), false);
    }

    /** Monoisotopic mass: the most abundant isotope of each unlabelled atom. */
    public double exactMass() {
        return mass(count(allAtoms(), true), true);
    }

    public int massPrecision() {
        return MASS_PRECISION;
    }

    public int exactMassPrecision() {
        return EXACT_MASS_PRECISION;
    }

    /** Molecular formula in Hill order, e.g. "C2H6O". Isotopes are merged with their element. */
    public String formula() {
        return formula(count(allAtoms(), false));
    }

    /** Formula with isotope labelled atoms listed separately, e.g. "C2H5[2H]O". */
    public String isotopeFormula() {
        return formula(count(allAtoms(), true));
    }

    /** Formulas of the disconnected fragments, separated by dots, e.g. "C2H4O2.H3N". */
    public String dotDisconnectedFormula() {
        int n = mol.getAtomCount();
        int[][] ctab = mol.getCtab();
        boolean[] seen = new boolean[n];
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
            if (seen[i])
                continue;
            List frag = new ArrayList();
            int[] stack = new int[n];
            int sp = 0;
            stack[sp++] = i;
            seen[i] = true;
            while (sp > 0) {
                int a = stack[--sp];
                frag.add(mol.getAtom(a));
                for (int j = 0; j < ctab[a].length; j++) {
                    if (!seen[ctab[a][j]]) {
                        seen[ctab[a][j]] = true;
                        stack[sp++] = ctab[a][j];
                    }
                }
            }
            String f = formula(count(frag, false));
            if (f.length() > 0) {
                if (sb.length() > 0)
                    sb.append('.');
                sb.append(f);
            }
        }
        return sb.toString();
    }

    /** Mass percentages of the elements, e.g. "C (52.14%), H (13.13%), O (34.73%)". */
    public String composition(int precision) {
        return composition(count(allAtoms(), false), precision);
    }

    /** Mass percentages with isotope labelled atoms listed separately. */
    public String isotopeComposition(int precision) {
        return composition(count(allAtoms(), true), precision);
    }

    /** Number of atoms, implicit hydrogens included. */
    public int atomCount() {
        int n = 0;
        Map m = count(allAtoms(), false);
        for (Object c : m.values())
            n += ((Integer) c).intValue();
        return n;
    }

    /** Number of atoms of the element (implicit hydrogens included for atno 1). */
    public int atomCount(int atno) {
        Integer c = (Integer) count(allAtoms(), false).get(Integer.valueOf(key(atno, 0)));
        return (c != null) ? c.intValue() : 0;
    }

    /** Number of atoms of the element labelled with the given mass number. */
    public int atomCount(int atno, int massno) {
        Integer c = (Integer) count(allAtoms(), true).get(Integer.valueOf(key(atno, massno)));
        return (c != null) ? c.intValue() : 0;
    }

    private List allAtoms() {
        int n = mol.getAtomCount();
        List l = new ArrayList(n);
        for (int i = 0; i < n; i++)
            l.add(mol.getAtom(i));
        return l;
    }

    private static int key(int atno, int massno) {
        return atno * 1000 + massno;
    }

    /**
     * Counts the atoms by element (and mass number if isotopes is true).
     * Returns key(atno, massno) (Integer) to count (Integer).
     */
    private static Map count(List atoms, boolean isotopes) {
        Map m = new HashMap();
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = (MolAtom) atoms.get(i);
            int z = a.getAtno();
            if (z < 1 || z > MAX_ATNO)
                continue;
            add(m, key(z, isotopes ? a.getMassno() : 0), 1);
            int h = a.getImplicitHcount();
            if (h > 0)
                add(m, key(1, 0), h);
        }
        return m;
    }

    private static void add(Map m, int k, int n) {
        Integer c = (Integer) m.get(Integer.valueOf(k));
        m.put(Integer.valueOf(k), Integer.valueOf((c != null ? c.intValue() : 0) + n));
    }

    /** Mass of one atom: isotope mass if labelled (or if exact), else the atomic weight. */
    private static double atomMass(int k, boolean exact) {
        int z = k / 1000, m = k % 1000;
        return (m == 0 && !exact) ? MolAtom.massOf(z) : MolAtom.isotopeMassOf(z, m);
    }

    private static double mass(Map counts, boolean exact) {
        double s = 0;
        for (Object o : counts.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            s += ((Integer) e.getValue()).intValue()
                * atomMass(((Integer) e.getKey()).intValue(), exact);
        }
        return s;
    }

    /**
     * Keys in Hill order: with carbon present C first, then H, then the others alphabetically;
     * without carbon all alphabetically. Isotopes follow their element by mass number.
     */
    private static Integer[] hillOrder(Map counts) {
        Integer[] keys = (Integer[]) counts.keySet().toArray(new Integer[counts.size()]);
        boolean hasC = false;
        for (int i = 0; i < keys.length; i++)
            hasC |= keys[i].intValue() / 1000 == 6;
        final boolean c = hasC;
        Arrays.sort(keys, new Comparator() {
            public int compare(Object o1, Object o2) {
                int k1 = ((Integer) o1).intValue(), k2 = ((Integer) o2).intValue();
                int z1 = k1 / 1000, z2 = k2 / 1000;
                if (z1 == z2)
                    return k1 - k2;
                int r = rank(z1) - rank(z2);
                return (r != 0) ? r : MolAtom.symbolOf(z1).compareTo(MolAtom.symbolOf(z2));
            }

            private int rank(int z) {
                return !c ? 2 : (z == 6) ? 0 : (z == 1) ? 1 : 2;
            }
        });
        return keys;
    }

    private static String label(int k) {
        String sym = MolAtom.symbolOf(k / 1000);
        return (k % 1000 == 0) ? sym : "[" + (k % 1000) + sym + "]";
    }

    private static String formula(Map counts) {
        Integer[] keys = hillOrder(counts);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            int n = ((Integer) counts.get(keys[i])).intValue();
            sb.append(label(keys[i].intValue()));
            if (n > 1)
                sb.append(n);
        }
        return sb.toString();
    }

    private static String composition(Map counts, int precision) {
        double total = mass(counts, false);
        Integer[] keys = hillOrder(counts);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            int k = keys[i].intValue();
            double p = (total > 0)
                ? 100 * ((Integer) counts.get(keys[i])).intValue() * atomMass(k, false) / total : 0;
            if (i > 0)
                sb.append(", ");
            sb.append(label(k)).append(" (")
                .append(String.format(Locale.US, "%." + precision + "f", p)).append("%)");
        }
        return sb.toString();
    }
}
