/*
 * Enumerates one-to-one maps from query atoms to target atoms by depth-first backtracking. The
 * search state lives in arrays, so a search can stop after a hit and later resume. findFirst fixes
 * the visiting order and the first candidate list, then search() advances; findNext frees the last
 * mapped atom and lets search() continue from the saved candidate positions. compatible() vets
 * every step, and rmsd() checks complete maps when geometry matching is on. setQuery and setTarget
 * clear earlier coordinates, so coordinates, like the other settings, must be set after the
 * molecules and before findFirst.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.linalg.V;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Maps the atoms of a query molecule onto a target molecule (atom numbers and bonds kept), one
 * map after the other (findFirst, findNext). By default the whole query must match the whole
 * target; with ignoreExactMatching the query may be a part of it. With coordinates for both sides,
 * geometry matching keeps only maps whose superposition RMSD is within the tolerance, and
 * geometry constraints keep only maps under which bonded distances agree within 0.5 Angstrom.
 */
public class Substructure3DSearch {
    private Molecule query, target;
    /**
     * qct/tct hold the neighbour list of each atom; qbt/tbt are indexed [atom][atom] and give the
     * bond index, negative when the two atoms are not bonded.
     */
    private int[][] qct, tct, qbt, tbt;
    private double[][] qc, tc;
    private boolean ignoreExact = false, ignoreConstraints = true, ignoreGeometry = true;
    private double tolerance = 0.1;
    private int[] priority = new int[0];

    /**
     * order is the visiting order, map[query atom] is the target atom or -1, cand[k] and idx[k]
     * are the candidate list and next read position of depth k, used marks target atoms taken, and
     * level is the current depth.
     */
    private int[] order, map, idx;
    private int[][] cand;
    private boolean[] used;
    private int level;
    private int[] result;

    public void setMolecules(Molecule q, Molecule t) {
        setQuery(q);
        setTarget(t);
    }

    public void setQuery(Molecule q) {
        query = q;
        qct = q.getCtab();
        qbt = q.getBtab();
        qc = null;
    }

    public void setTarget(Molecule t) {
        target = t;
        tct = t.getCtab();
        tbt = t.getBtab();
        tc = null;
    }

    public void setQueryCoordinates(double[][] c) {
        qc = c;
    }

    public void setTargetCoordinates(double[][] c) {
        tc = c;
    }

    public void setIgnoreExactMatching(boolean b) {
        ignoreExact = b;
    }

    public void setIgnoreGeometryConstraints(boolean b) {
        ignoreConstraints = b;
    }

    public void setIgnoreGeometryMatching(boolean b, double tol) {
        ignoreGeometry = b;
        tolerance = tol;
    }

    /** Query atoms to map first, so that their alternatives are enumerated last. */
    public void setHighPriorityQueryAtoms(int[] atoms) {
        priority = atoms.clone();
    }

    /** The current map: result[query atom] = target atom. */
    public int[] getResult() {
        return result;
    }

    private boolean geometry() {
        return qc != null && tc != null;
    }

    public boolean findFirst() {
        int nq = query.getAtomCount(), nt = target.getAtomCount();
        result = null;
        // A query larger than the target can never map; exact mode also needs equal atom and bond
        // counts, so 5 query atoms against 6 target atoms fail at once.
        if (nq > nt || !ignoreExact && (nq != nt || query.getBondCount() != target.getBondCount())) {
            return false;
        }
        // order: priority atoms, then breadth first so most atoms have a mapped neighbour
        order = new int[nq];
        // Priority indices that are out of range or repeated are skipped.
        boolean[] in = new boolean[nq];
        int n = 0;
        for (int p : priority) {
            if (p < nq && !in[p]) {
                in[p] = true;
                order[n++] = p;
            }
        }
        // order doubles as the breadth-first queue with h as its read head; when h reaches n the
        // current component is exhausted and the lowest unplaced atom starts the next one, e.g.
        // components 0-1 and 2 give order 0, 1, 2.
        for (int h = 0; n < nq; h++) {
            if (h == n) {
                for (int i = 0; i < nq; i++) {
                    if (!in[i]) {
                        in[i] = true;
                        order[n++] = i;
                        break;
                    }
                }
            }
            for (int x : qct[order[h]]) {
                if (!in[x]) {
                    in[x] = true;
                    order[n++] = x;
                }
            }
        }
        map = new int[nq];
        java.util.Arrays.fill(map, -1);
        used = new boolean[nt];
        idx = new int[nq];
        cand = new int[nq][];
        // An empty query counts as a single hit with an empty map; findNext then returns false
        // because order is empty.
        if (nq == 0) {
            result = new int[0];
            return true;
        }
        level = 0;
        cand[0] = candidates(0);
        idx[0] = 0;
        return search();
    }

    public boolean findNext() {
        if (map == null || result == null || order.length == 0) {
            return false;
        }
        // After a hit every atom is mapped and level is the last depth; freeing that atom and
        // resuming from idx tries its remaining candidates, and search backtracks further when
        // they run out.
        level = order.length - 1;
        unmap(level);
        return search();
    }

    private void unmap(int k) {
        used[map[order[k]]] = false;
        map[order[k]] = -1;
    }

    private boolean search() {
        while (level >= 0) {
            // An exhausted list steps back one depth and frees that depth's atom so its next
            // candidate can be tried; reaching -1 means the whole tree has been searched.
            if (idx[level] >= cand[level].length) {
                level--;
                if (level >= 0) {
                    unmap(level);
                }
                continue;
            }
            // idx advances before the test, so a rejected or later freed candidate is never
            // retried at this depth.
            int t = cand[level][idx[level]++];
            if (used[t] || !compatible(order[level], t)) {
                continue;
            }
            map[order[level]] = t;
            used[t] = true;
            if (level == order.length - 1) {
                // The fit is done only for complete maps; a failed fit frees the atom and goes on
                // with the next candidate at the same depth.
                if (geometry() && !ignoreGeometry && rmsd() > tolerance) {
                    unmap(level);
                    continue;
                }
                // Cloned so later backtracking cannot change a map already handed out by
                // getResult.
                result = map.clone();
                return true;
            }
            level++;
            cand[level] = candidates(level);
            idx[level] = 0;
        }
        result = null;
        return false;
    }

    private int[] candidates(int k) {
        // If q has a mapped query neighbour, q's image must be a target neighbour of that
        // neighbour's image, so that neighbour list is the whole candidate list; otherwise every
        // target atom is tried.
        int q = order[k];
        for (int x : qct[q]) {
            if (map[x] >= 0) {
                return tct[map[x]];
            }
        }
        int[] all = new int[target.getAtomCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return all;
    }

    private static int kind(MolBond b) {
        int t = b.getType();
        // Type 4 becomes 0, which compatible() accepts against any kind: query 4 against target 2
        // passes, 1 against 2 does not.
        return (t == 4) ? 0 : t;
    }

    private boolean compatible(int q, int t) {
        if (query.getAtom(q).getAtno() != target.getAtom(t).getAtno()) {
            return false;
        }
        // Exact mode needs equal neighbour counts; substructure mode only needs the target atom to
        // have at least as many.
        if (ignoreExact ? qct[q].length > tct[t].length : qct[q].length != tct[t].length) {
            return false;
        }
        // Only neighbours mapped so far are checked; the others are checked from their own side
        // when they are mapped. Target bonds between mapped atoms with no query counterpart are
        // not checked here; in exact mode, equal degrees leave no room for them once all atoms are
        // mapped.
        for (int x : qct[q]) {
            int mx = map[x];
            if (mx < 0) {
                continue;
            }
            int tb = tbt[t][mx];
            if (tb < 0) {
                return false;
            }
            int kq = kind(query.getBond(qbt[q][x])), kt = kind(target.getBond(tb));
            if (kq != kt && kq != 0 && kt != 0) {
                return false;
            }
            // Bonded distances in query and target may differ by at most 0.5.
            if (geometry() && !ignoreConstraints
                    && Math.abs(Math.sqrt(V.vectLenSquare(qc[q], qc[x])) - Math.sqrt(V.vectLenSquare(tc[t], tc[mx]))) > 0.5) {
                return false;
            }
        }
        if (geometry() && !ignoreGeometry) {
            // distances to mapped atoms must roughly agree, or the final fit cannot succeed
            double lim = Math.max(0.5, tolerance * Math.sqrt(2.0 * map.length));
            for (int k = 0; k < level; k++) {
                int x = order[k];
                double dq = Math.sqrt(V.vectLenSquare(qc[q], qc[x]));
                double dt = Math.sqrt(V.vectLenSquare(tc[t], tc[map[x]]));
                if (Math.abs(dq - dt) > lim) {
                    return false;
                }
            }
        }
        return true;
    }

    private double rmsd() {
        int n = map.length;
        // ml pairs each query atom i (row 1) with its target atom (row 0); the query coordinates
        // are cloned so that qc itself is not passed to the fit.
        double[][] moving = new double[n][];
        int[][] ml = new int[2][n];
        for (int i = 0; i < n; i++) {
            moving[i] = qc[i].clone();
            ml[0][i] = map[i];
            ml[1][i] = i;
        }
        return new JQuatFit(tc).quatfit(moving, ml);
    }
}
