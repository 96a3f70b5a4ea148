package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Substructure search: maps every query atom to a distinct target atom so that query bonds map
 * to target bonds. Query atoms: 112 (any atom), 110 with a list, a query string of
 * comma-separated symbols, or an element; the query property H gives the hydrogen count.
 * Bond type 8 (~) matches any bond.
 */
public class SubstructureSearch {
    private Molecule target, query;
    private boolean ignoreBondType, ignoreCharge, ignoreQueryProperties;
    private ArrayList matches;
    private int current;

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setIgnoreBondType(boolean b) {
        ignoreBondType = b;
    }

    public void setIgnoreCharge(boolean b) {
        ignoreCharge = b;
    }

    public void setIgnoreQueryProperties(boolean b) {
        ignoreQueryProperties = b;
    }

    /** Searches all matches; true if there is one. */
    public boolean findFirst() {
        matches = new ArrayList();
        current = 0;
        int n = query.getAtomCount();
        if (n == 0 || n > target.getAtomCount())
            return false;
        int[] order = new int[n];
        boolean[] placed = new boolean[n];
        int k = 0;
        for (int s = 0; s < n; s++) {   // breadth first, so each atom after the first has a placed neighbour
            if (placed[s])
                continue;
            placed[s] = true;
            order[k++] = s;
            for (int q = k - 1; q < k; q++) {
                MolAtom a = query.getAtom(order[q]);
                for (int i = 0; i < a.getBondCount(); i++) {
                    int j = query.indexOf(a.getBond(i).getOtherAtom(a));
                    if (!placed[j]) {
                        placed[j] = true;
                        order[k++] = j;
                    }
                }
            }
        }
        int[] map = new int[n];
        java.util.Arrays.fill(map, -1);
        search(order, 0, map, new boolean[target.getAtomCount()]);
        return !matches.isEmpty();
    }

    public boolean findNext() {
        return matches != null && ++current < matches.size();
    }

    /** Query atom index to target atom index of the current match. */
    public int[] getResult() {
        return (int[])((int[])matches.get(current)).clone();
    }

    private void search(int[] order, int k, int[] map, boolean[] used) {
        if (k == order.length) {
            matches.add(map.clone());
            return;
        }
        int qi = order[k];
        MolAtom qa = query.getAtom(qi);
        for (int t = 0; t < target.getAtomCount(); t++) {
            if (used[t] || !atomMatches(qa, target.getAtom(t)) || !bondsMatch(qa, target.getAtom(t), map))
                continue;
            map[qi] = t;
            used[t] = true;
            search(order, k + 1, map, used);
            used[t] = false;
            map[qi] = -1;
        }
    }

    /** Each bond of qa to an already mapped query atom must have a matching target bond. */
    private boolean bondsMatch(MolAtom qa, MolAtom ta, int[] map) {
        for (int i = 0; i < qa.getBondCount(); i++) {
            MolBond qb = qa.getBond(i);
            int j = map[query.indexOf(qb.getOtherAtom(qa))];
            if (j < 0)
                continue;
            MolBond tb = ta.getEdgeTo(target.getAtom(j));
            if (tb == null || !ignoreBondType && qb.getType() != 8 && qb.getType() != tb.getType())
                return false;
        }
        return true;
    }

    private boolean atomMatches(MolAtom q, MolAtom t) {
        int atno = t.getAtno();
        if (q.getBondCount() > t.getBondCount())
            return false;
        if (q.getQuerystr() != null && q.getQuerystr().indexOf(',') >= 0) {
            if (!inList(q.getQuerystr(), atno))
                return false;
        } else if (q.getAtno() == 110) {
            int[] list = q.getList();
            boolean found = false;
            for (int i = 0; list != null && i < list.length; i++)
                found |= list[i] == atno;
            if (!found)
                return false;
        } else if (q.getAtno() != 112 && q.getAtno() != atno) {
            return false;
        }
        if (!ignoreCharge && q.getCharge() != t.getCharge())
            return false;
        int h = q.getQPropAsInt("H");
        return ignoreQueryProperties || h < 0 || h == t.getImplicitHcount() + t.getExplicitHcount();
    }

    private static boolean inList(String list, int atno) {
        String[] syms = list.split(",");
        for (int i = 0; i < syms.length; i++) {
            String s = syms[i].trim();
            if (s.length() > 0 && MolAtom.numOf(Character.toUpperCase(s.charAt(0)) + s.substring(1)) == atno)
                return true;
        }
        return false;
    }
}
