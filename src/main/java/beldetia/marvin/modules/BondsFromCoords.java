package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Connects atoms that are closer than the sum of their covalent radii times a cut-off factor
 * (default 1.12). Options (XYZ and PDB import): <code>f#</code> cut-off, <code>b</code> guess
 * bond orders, charges and implicit hydrogens, <code>C#</code> at most # connections for element C.
 * <p>
 * As a module, <code>callback(any, {Molecule[], Double cut-off, Integer guess (1/0), int[]
 * connection limits by atomic number})</code> calculates the bonds of the molecules.
 */
public class BondsFromCoords implements CallbackIface {
    private double cutoff;
    private boolean guess;
    /** Maximum number of connections by atomic number. */
    private int[] maxBonds = new int[256];

    public BondsFromCoords() {
        initParser();
    }

    /** Restores the default options. */
    public void initParser() {
        cutoff = 1.12;
        guess = false;
        Arrays.fill(maxBonds, Integer.MAX_VALUE);
    }

    /**
     * Parses the option starting at position i.
     * @return the position after the option, or i if there is no option there
     */
    public int parseOption(String s, int i) {
        char c = s.charAt(i);
        if (c == 'b') {
            guess = true;
            return i + 1;
        }
        if (c == 'f') {
            int j = i + 1;
            while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.'))
                ++j;
            if (j == i + 1)
                return i;
            cutoff = Double.parseDouble(s.substring(i + 1, j));
            return j;
        }
        if (c >= 'A' && c <= 'Z') {
            int j = i + 1;
            if (j < s.length() && Character.isLowerCase(s.charAt(j)))
                ++j;
            int k = j;
            while (k < s.length() && Character.isDigit(s.charAt(k)))
                ++k;
            int atno = MolAtom.numOf(s.substring(i, j));
            if (k == j || atno <= 0 || atno >= maxBonds.length)
                return i;
            maxBonds[atno] = Integer.parseInt(s.substring(j, k));
            return k;
        }
        return i;
    }

    public Object callback(String msg, Object arg) {
        Object[] data = (Object[])arg;
        Molecule[] mols = (Molecule[])data[0];
        cutoff = ((Double)data[1]).doubleValue();
        guess = ((Integer)data[2]).intValue() != 0;
        int[] mb = (int[])data[3];
        Arrays.fill(maxBonds, Integer.MAX_VALUE);
        System.arraycopy(mb, 0, maxBonds, 0, Math.min(mb.length, maxBonds.length));
        for (int i = 0; i < mols.length; ++i)
            calc(mols[i]);
        return mols;
    }

    /** Adds the bonds (to the atoms not bonded to each other yet). */
    public void calc(Molecule mol) {
        calc(mol, null);
    }

    /** Adds the bonds between atoms that are not in the given set (e.g. bonded by the file). */
    void calc(Molecule mol, java.util.Set fixed) {
        int n = mol.getAtomCount();
        final MolAtom[] atoms = mol.getAtomArray();
        Integer[] byX = new Integer[n];
        double rmax = 0;
        for (int i = 0; i < n; ++i) {
            byX[i] = new Integer(i);
            rmax = Math.max(rmax, radius(atoms[i]));
        }
        Arrays.sort(byX, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(atoms[((Integer)a).intValue()].getX(),
                                      atoms[((Integer)b).intValue()].getX());
            }
        });
        // candidate pairs {i, j, ratio of distance to the covalent radius sum}
        java.util.List pairs = new java.util.ArrayList();
        double reach = 2 * rmax * cutoff;
        for (int p = 0; p < n; ++p) {
            MolAtom a = atoms[byX[p].intValue()];
            double ra = radius(a);
            for (int q = p + 1; q < n && atoms[byX[q].intValue()].getX() - a.getX() <= reach; ++q) {
                MolAtom b = atoms[byX[q].intValue()];
                double rsum = ra + radius(b);
                double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (rsum > 0 && d < rsum * cutoff && !a.isBoundTo(b)
                        && (fixed == null || !fixed.contains(a) && !fixed.contains(b)))
                    pairs.add(new Object[] {a, b, new Double(d / rsum)});
            }
        }
        Object[][] sorted = (Object[][])pairs.toArray(new Object[pairs.size()][]);
        // the closest pairs (relative to the radii) first, so connection limits drop the longest
        Arrays.sort(sorted, new Comparator() {
            public int compare(Object a, Object b) {
                return ((Double)((Object[])a)[2]).compareTo((Double)((Object[])b)[2]);
            }
        });
        MolBond[] added = new MolBond[sorted.length];
        int nadded = 0;
        for (int k = 0; k < sorted.length; ++k) {
            MolAtom a = (MolAtom)sorted[k][0], b = (MolAtom)sorted[k][1];
            if (a.getBondCount() < maxBonds[a.getAtno() & 0xff]
                    && b.getBondCount() < maxBonds[b.getAtno() & 0xff]) {
                added[nadded] = new MolBond(a, b, 1);
                mol.add(added[nadded]);
                sorted[nadded++] = sorted[k];
            }
        }
        if (guess)
            guessTypes(mol, atoms, added, sorted, nadded);
        mol.valenceCheck();
    }

    private static double radius(MolAtom a) {
        int z = a.getAtno();
        return z >= 1 && z <= 109 ? MolAtom.covalentRadiusOf(z, 1) : 0;
    }

    /** Usual valence of the main group elements that form multiple bonds, 0 for others. */
    private static int usualValence(int atno) {
        switch (atno) {
            case 5: case 7: case 15: case 33: return 3;
            case 6: case 14: return 4;
            case 8: case 16: case 34: return 2;
            default: return 0;
        }
    }

    /**
     * Raises the order of the short new bonds (double below 0.935, triple below 0.825 of the
     * single bond length) as far as the valences allow, one multiple bond per atom; makes
     * four-bonded nitrogens positive and, if the molecule has hydrogen atoms, takes all hydrogens
     * as explicit and makes singly bonded oxygens negative.
     */
    private static void guessTypes(Molecule mol, MolAtom[] atoms, MolBond[] bonds, Object[][] pairs, int n) {
        boolean hasH = false;
        for (int i = 0; i < atoms.length; ++i)
            hasH |= atoms[i].getAtno() == 1;
        java.util.Set multiple = new java.util.HashSet();
        for (int k = 0; k < n; ++k) {
            double ratio = ((Double)pairs[k][2]).doubleValue();
            MolAtom a = bonds[k].getAtom1(), b = bonds[k].getAtom2();
            int order = ratio < 0.825 ? 3 : ratio < 0.935 ? 2 : 1;
            if (order == 1 || multiple.contains(a) || multiple.contains(b))
                continue;
            order = Math.min(order, 1 + Math.min(room(a), room(b)));
            if (order > 1) {
                bonds[k].setType(order);
                multiple.add(a);
                multiple.add(b);
            }
        }
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom a = atoms[i];
            if (a.getAtno() == 7 && a.getCharge() == 0 && a.twicesumbonds(false, false) == 8)
                a.setCharge(1);
            if (hasH && a.getAtno() == 8 && a.getCharge() == 0 && a.twicesumbonds(false, false) == 2)
                a.setCharge(-1);
            if (hasH && a.getAtno() != 1)
                a.setImplicitHcount(0);
        }
    }

    /** Bond orders the atom can still take. */
    private static int room(MolAtom a) {
        int v = usualValence(a.getAtno());
        int used = a.twicesumbonds(false, false) / 2;
        return Math.max(0, v - used);
    }
}
