package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Substructure search: finds the embeddings of a query molecule in a target, one by one
 * (findFirst, then findNext). A result maps each query atom index to a target atom index.
 * <p>
 * Query atoms: atomic number 112 matches any atom, 113 any atom but C and H, 110 an atom of the
 * list, 238 an atom not in the list, a query string of comma-separated symbols one of those. A charged query atom needs the same charge. The SMARTS
 * properties are honoured: X total connections, D heavy atom neighbours, H total hydrogens,
 * R number of SSSR rings (1: any), r smallest ring size (1: any), a aromatic (1) or not (0),
 * v total bond order. Query bond types: 0 and 8 any, 5 single or double, 6 single or aromatic,
 * 7 double or aromatic. Both molecules are compared in aromatized form, so Kekule and aromatic
 * forms match each other.
 */
public class SSS {
    private Molecule query, target;
    private boolean ignoreBondType, ignoreQueryProperties, ignoreCharge, ignoreAtomType;
    private boolean ignoreHybridization = true;
    private boolean sssMode = true;

    // search state
    private Molecule q, t;
    private int[][] tctab;
    private int[] tring, tsize;
    private int[] order, parent, map, next;
    private boolean[] used;
    private int depth = -1;

    public void setMolecules(Molecule query, Molecule target) {
        this.query = query;
        this.target = target;
        depth = -1;
    }

    public void setIgnoreBondType(boolean b) {
        ignoreBondType = b;
    }

    public void setIgnoreQueryProperties(boolean b) {
        ignoreQueryProperties = b;
    }

    public void setIgnoreCharge(boolean b) {
        ignoreCharge = b;
    }

    public void setIgnoreAtomType(boolean b) {
        ignoreAtomType = b;
    }

    public void setIgnoreHybridization(boolean b) {
        ignoreHybridization = b;
    }

    /** True: the query may be part of the target; false: the whole target must match. */
    public void setSSSMode(boolean b) {
        sssMode = b;
    }

    /** Target atom indices of the last hit, indexed by query atom (a new array each time). */
    public int[] getResult() {
        return map != null ? map.clone() : null;
    }

    public boolean findFirst() {
        prepare();
        int n = order.length;
        if (n == 0 || n > t.getAtomCount()
                || (!sssMode && (n != t.getAtomCount() || q.getBondCount() != t.getBondCount())))
            return false;
        depth = 0;
        next[0] = 0;
        return search();
    }

    public boolean findNext() {
        if (depth < 0)
            return false;
        unmap(depth);
        return search();
    }

    private void prepare() {
        q = query.cloneMolecule();
        t = target.cloneMolecule();
        if (!ignoreBondType) {
            q.aromatize();
            t.aromatize();
        }
        if (!ignoreHybridization)
            t.calcHybridization();
        tctab = t.getCtab();
        int[][] sssr = t.getSSSR();
        tring = new int[t.getAtomCount()];
        for (int i = 0; i < sssr.length; ++i)
            for (int j = 0; j < sssr[i].length; ++j)
                tring[sssr[i][j]]++;
        tsize = t.getSmallestRingSizeForIdx();
        // query atoms in breadth-first order, each after a neighbour if it has one
        int n = q.getAtomCount();
        int[][] qctab = q.getCtab();
        order = new int[n];
        parent = new int[n];
        map = new int[n];
        next = new int[n];
        used = new boolean[t.getAtomCount()];
        boolean[] seen = new boolean[n];
        int k = 0;
        for (int s = 0; s < n; ++s) {
            if (seen[s])
                continue;
            seen[s] = true;
            parent[k] = -1;
            order[k++] = s;
            for (int h = k - 1; h < k; ++h)
                for (int j = 0; j < qctab[order[h]].length; ++j) {
                    int b = qctab[order[h]][j];
                    if (!seen[b]) {
                        seen[b] = true;
                        parent[k] = order[h];
                        order[k++] = b;
                    }
                }
        }
        java.util.Arrays.fill(map, -1);
    }

    private boolean search() {
        int n = order.length;
        while (depth >= 0) {
            int c = candidate(depth);
            if (c < 0) {
                if (--depth >= 0)
                    unmap(depth);
                continue;
            }
            int qa = order[depth];
            if (used[c] || !atomMatches(q.getAtom(qa), c) || !bondsMatch(qa, c))
                continue;
            map[qa] = c;
            used[c] = true;
            if (depth == n - 1)
                return true;
            next[++depth] = 0;
        }
        return false;
    }

    /** The next target atom to try at the depth, -1 if there is none. */
    private int candidate(int d) {
        if (parent[d] >= 0) {
            int[] nb = tctab[map[parent[d]]];
            return next[d] < nb.length ? nb[next[d]++] : -1;
        }
        return next[d] < used.length ? next[d]++ : -1;
    }

    private void unmap(int d) {
        int qa = order[d];
        if (map[qa] >= 0)
            used[map[qa]] = false;
        map[qa] = -1;
    }

    private boolean bondsMatch(int qa, int c) {
        MolAtom a = q.getAtom(qa);
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolBond qb = a.getBond(i);
            int m = map[q.indexOf(qb.getOtherAtom(a))];
            if (m < 0)
                continue;
            MolBond tb = t.getAtom(c).getEdgeTo(t.getAtom(m));
            if (tb == null || !(ignoreBondType || bondTypeMatches(qb.getType(), tb.getType())))
                return false;
        }
        return true;
    }

    private static boolean bondTypeMatches(int qt, int tt) {
        switch (qt) {
            case 0: case 8: return true;
            case 5: return tt == 1 || tt == 2;
            case 6: return tt == 1 || tt == 4;
            case 7: return tt == 2 || tt == 4;
            default: return qt == tt;
        }
    }

    private boolean atomMatches(MolAtom qa, int c) {
        MolAtom ta = t.getAtom(c);
        int z = ta.getAtno();
        if (!ignoreAtomType) {
            int qz = qa.getAtno();
            boolean ok;
            String qs = qa.getQuerystr();
            if (qs != null && qs.indexOf(',') >= 0)
                ok = inList(qs, z);
            else if (qz == 112)
                ok = true;
            else if (qz == 113)
                ok = z != 6 && z != 1;
            else if (qz == 110 || qz == 238)
                ok = inList(qa.getList(), z) == (qz == 110);
            else
                ok = qz == z;
            if (!ok)
                return false;
        }
        if (!ignoreCharge && qa.getCharge() != 0 && qa.getCharge() != ta.getCharge())
            return false;
        if (!ignoreHybridization && qa.getHybridizationState() != 0
                && qa.getHybridizationState() != ta.getHybridizationState())
            return false;
        if (ignoreQueryProperties)
            return true;
        int h = ta.getImplicitHcount() + ta.getExplicitHcount();
        int heavy = ta.getRealBondCount() - ta.getExplicitHcount();
        boolean arom = ta.hasAromaticBond();
        return prop(qa, "X", ta.getRealBondCount() + ta.getImplicitHcount())
            && prop(qa, "D", heavy)
            && prop(qa, "H", h)
            && prop(qa, "v", ta.getValence())
            && (qa.getQPropAsInt("R") < 0 || anyOrExact(qa.getQPropAsInt("R"), tring[c]))
            && (qa.getQPropAsInt("r") < 0 || anyOrExact(qa.getQPropAsInt("r"), tsize[c]))
            && (qa.getQPropAsInt("a") < 0 || (qa.getQPropAsInt("a") == 1) == arom)
            && (qa.getQueryAromaticity() != 1 || arom)
            && (qa.getQueryAromaticity() != 2 || !arom);
    }

    private static boolean prop(MolAtom qa, String key, int value) {
        int v = qa.getQPropAsInt(key);
        return v < 0 || v == value;
    }

    /** 1 means "in a ring", other values must be equal. */
    private static boolean anyOrExact(int q, int value) {
        return q == 1 ? value > 0 : q == value;
    }

    /** A query string of comma-separated element symbols. */
    private static boolean inList(String list, int z) {
        String[] syms = list.split(",");
        for (int i = 0; i < syms.length; ++i) {
            String sym = syms[i].trim();
            if (sym.length() > 0 && MolAtom.numOf(Character.toUpperCase(sym.charAt(0)) + sym.substring(1)) == z)
                return true;
        }
        return false;
    }

    private static boolean inList(int[] list, int z) {
        for (int i = 0; list != null && i < list.length; ++i)
            if (list[i] == z)
                return true;
        return false;
    }
}
