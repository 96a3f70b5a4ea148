package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Aromatization module used by MoleculeGraph. Rings of the SSSR are aromatic if every ring atom
 * gives pi electrons and their number is 4n+2 (Hueckel rule): an atom with a double or aromatic
 * bond in the ring gives 1, a neutral N, P with three connections, O, S, Se with two, and a
 * carbanion give 2 (a lone pair), a carbocation and a neutral boron give 0. Rings are checked
 * again after each newly found aromatic ring, so fused rings are found whatever their Kekule
 * structure is. The general method also accepts ring atoms with an exocyclic double bond to N, O,
 * S or Se (0 electrons, e.g. 2-pyridone) and checks pairs of rings fused by one bond as one
 * perimeter (e.g. azulene). The basic method needs single rings with no exocyclic double bonds.
 * <p>
 * Actions: "basicAromatize" / "generalAromatize" (parameter: the MoleculeGraph; aromatic bonds get
 * type 4, implicit hydrogen counts are kept), "getGrinvCC" / "setGrinvCC" and
 * "getDaylightGrinvCC" / "setDaylightGrinvCC" (Long: change counters of the last basic and general
 * aromatization), "setMol" (MoleculeGraph), "aromatize" (Integer[] {request | method &lt;&lt; 2,
 * maxRingSize, maxRingCount}; request bit 2: aromatic rings, bit 1: aliphatic rings) and
 * "getRings" (int[][][] {aromatic, aliphatic rings} as atom index lists, found by the last
 * "aromatize" without changing the molecule).
 */
public class Aromata implements CallbackIface {
    private static final int GENERAL = 2; // MoleculeGraph.AROM_GENERAL
    private static final int LONE_PAIR = 111;

    private long grinvCC = -1;
    private long daylightGrinvCC = -1;
    private MoleculeGraph mol;
    private int[][][] rings;

    public Object callback(String name, Object param) {
        if ("getGrinvCC".equals(name)) {
            return Long.valueOf(grinvCC);
        } else if ("setGrinvCC".equals(name)) {
            grinvCC = ((Long) param).longValue();
        } else if ("getDaylightGrinvCC".equals(name)) {
            return Long.valueOf(daylightGrinvCC);
        } else if ("setDaylightGrinvCC".equals(name)) {
            daylightGrinvCC = ((Long) param).longValue();
        } else if ("basicAromatize".equals(name) || "generalAromatize".equals(name)) {
            MoleculeGraph g = ((MoleculeGraph) param).getGraphUnion();
            int[] types = aromaticTypes(g, "generalAromatize".equals(name));
            // the hydrogen counts are kept (an aromatic N may be pyridine- or pyrrole-like)
            int[] h = new int[g.getAtomCount()];
            for (int i = 0; i < h.length; i++)
                h[i] = g.getAtom(i).getImplicitHcount();
            for (int i = 0; i < types.length; i++)
                if (types[i] == 4 && g.getBond(i).getType() != 4)
                    g.getBond(i).setFlags(4, 7);
            for (int i = 0; i < h.length; i++)
                if (g.getAtom(i).getImplicitHcount() != h[i])
                    g.getAtom(i).setImplicitHcount(h[i]);
        } else if ("setMol".equals(name)) {
            mol = (MoleculeGraph) param;
        } else if ("aromatize".equals(name)) {
            Integer[] a = (Integer[]) param;
            findRings(a[0].intValue(), a[1].intValue(), a[2].intValue());
        } else if ("getRings".equals(name)) {
            return rings;
        }
        return null;
    }

    /** Sorts the SSSR rings of mol (at most maxCount, of at most maxSize atoms). */
    private void findRings(int req, int maxSize, int maxCount) {
        int[] types = aromaticTypes(mol, req >> 2 == GENERAL);
        int[][] btab = mol.getBtab();
        int[][] sssr = mol.getSSSR();
        List arom = new ArrayList(), aliph = new ArrayList();
        for (int r = 0; r < sssr.length && arom.size() + aliph.size() < maxCount; r++) {
            int[] ring = sssr[r];
            if (ring.length > maxSize)
                continue;
            boolean a = true;
            for (int j = 0; j < ring.length && a; j++)
                a = types[btab[ring[j]][ring[(j + 1) % ring.length]]] == 4;
            if (a && (req & 2) != 0)
                arom.add(ring.clone());
            else if (!a && (req & 1) != 0)
                aliph.add(ring.clone());
        }
        rings = new int[][][] {(int[][]) arom.toArray(new int[0][]),
                               (int[][]) aliph.toArray(new int[0][])};
    }

    /**
     * Returns the bond types of g with the bonds of the aromatic rings set to 4.
     * The molecule is not changed.
     */
    private static int[] aromaticTypes(MoleculeGraph g, boolean general) {
        int nb = g.getBondCount();
        int[] types = new int[nb];
        for (int i = 0; i < nb; i++)
            types[i] = g.getBond(i).getType();
        int[][] ctab = g.getCtab();
        int[][] btab = g.getBtab();
        int[][] sssr = g.getSSSR();
        // candidate ring systems: {atoms, bonds}
        List cand = new ArrayList();
        for (int r = 0; r < sssr.length; r++)
            cand.add(new int[][] {sssr[r], ringBonds(sssr[r], btab)});
        if (general) { // pairs of rings sharing exactly one bond
            for (int r = 0; r < sssr.length; r++) {
                for (int s = r + 1; s < sssr.length; s++) {
                    int[] b1 = ringBonds(sssr[r], btab), b2 = ringBonds(sssr[s], btab);
                    int shared = 0;
                    for (int i = 0; i < b1.length; i++)
                        for (int j = 0; j < b2.length; j++)
                            if (b1[i] == b2[j])
                                ++shared;
                    if (shared != 1 || common(sssr[r], sssr[s]) != 2)
                        continue;
                    int[] atoms = new int[sssr[r].length + sssr[s].length - 2];
                    int k = 0;
                    for (int i = 0; i < sssr[r].length; i++)
                        atoms[k++] = sssr[r][i];
                    for (int i = 0; i < sssr[s].length; i++)
                        if (indexOf(sssr[r], sssr[s][i]) < 0)
                            atoms[k++] = sssr[s][i];
                    int[] bonds = new int[b1.length + b2.length];
                    System.arraycopy(b1, 0, bonds, 0, b1.length);
                    System.arraycopy(b2, 0, bonds, b1.length, b2.length);
                    cand.add(new int[][] {atoms, bonds});
                }
            }
        }
        boolean[] done = new boolean[cand.size()];
        boolean[] inRing = new boolean[g.getAtomCount()];
        for (boolean changed = true; changed;) {
            changed = false;
            for (int c = 0; c < done.length; c++) {
                if (done[c])
                    continue;
                int[][] rs = (int[][]) cand.get(c);
                for (int i = 0; i < rs[0].length; i++)
                    inRing[rs[0][i]] = true;
                int pi = 0;
                for (int i = 0; i < rs[0].length && pi >= 0; i++) {
                    int e = piElectrons(g, rs[0][i], ctab, btab, types, inRing, general);
                    pi = (e < 0) ? -1 : pi + e;
                }
                for (int i = 0; i < rs[0].length; i++)
                    inRing[rs[0][i]] = false;
                if (pi >= 0 && pi % 4 == 2) {
                    for (int i = 0; i < rs[1].length; i++)
                        types[rs[1][i]] = 4;
                    done[c] = changed = true;
                }
            }
        }
        return types;
    }

    /**
     * Pi electrons given by atom a to the ring of the atoms marked in inRing, or -1 if the atom
     * cannot be part of an aromatic ring.
     */
    private static int piElectrons(MoleculeGraph g, int a, int[][] ctab, int[][] btab,
                                   int[] types, boolean[] inRing, boolean general) {
        MolAtom atom = g.getAtom(a);
        boolean pi = false, exo = false, exoHetero = false;
        int conn = atom.getImplicitHcount();
        for (int j = 0; j < ctab[a].length; j++) {
            int o = ctab[a][j];
            int z = g.getAtom(o).getAtno();
            if (z == LONE_PAIR)
                continue;
            ++conn;
            int t = types[btab[a][o]];
            if (t == 4 || t == 2 && inRing[o]) {
                pi = true;
            } else if (t == 2) {
                exo = true;
                exoHetero |= z == 7 || z == 8 || z == 16 || z == 34;
            } else if (t != 1) {
                return -1;
            }
        }
        if (pi)
            return 1;
        if (exo)
            return (general && exoHetero) ? 0 : -1;
        int ch = atom.getCharge();
        switch (atom.getAtno()) {
        case 6:
            return (conn != 3) ? -1 : (ch == -1) ? 2 : (ch == 1) ? 0 : -1;
        case 7: case 15:
            return (conn == 3 && ch == 0 || conn == 2 && ch == -1) ? 2 : -1;
        case 8: case 16: case 34:
            return (conn == 2 && ch == 0) ? 2 : -1;
        case 5:
            return (conn == 3 && ch == 0) ? 0 : -1;
        default:
            return -1;
        }
    }

    private static int[] ringBonds(int[] ring, int[][] btab) {
        int[] b = new int[ring.length];
        for (int j = 0; j < ring.length; j++)
            b[j] = btab[ring[j]][ring[(j + 1) % ring.length]];
        return b;
    }

    private static int common(int[] r1, int[] r2) {
        int n = 0;
        for (int i = 0; i < r2.length; i++)
            if (indexOf(r1, r2[i]) >= 0)
                ++n;
        return n;
    }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                return i;
        return -1;
    }
}
