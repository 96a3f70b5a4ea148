package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.struc.myMolecule;

import java.util.Vector;

/**
 * Geometric targets for placing atom src next to the placed fragment: a bond length to every
 * placed neighbour and a 1-3 distance (from the ideal angle) to every placed atom two bonds away.
 */
public class WishList {
    final myMolecule mol;
    final int src, dest;
    final FragmentStore store;
    final debugPrintout debug;
    Vector items = new Vector();
    /** Placed atoms bonded to src. */
    int[] participants = new int[0];

    public WishList(myMolecule mol, int src, int dest, FragmentStore store, debugPrintout debug) {
        this.mol = mol;
        this.src = src;
        this.dest = dest;
        this.store = store;
        this.debug = debug;
        for (int x : mol.ctab[src]) {
            if (!store.isPlaced(x)) {
                continue;
            }
            double d = mol.getBlen(src, x);
            items.add(new WishListItem(x, d, 0.9 * d, 1.1 * d, 2));
            for (int y : mol.ctab[x]) {
                if (y != src && store.isPlaced(y)) {
                    double d2 = mol.getBlen(x, y);
                    double f = M.deg2rad(mol.getBangl(src, x, y));
                    double d13 = Math.sqrt(d * d + d2 * d2 - 2 * d * d2 * Math.cos(f));
                    items.add(new WishListItem(y, d13, 0.85 * d13, 1.15 * d13, 3));
                }
            }
        }
    }

    /** Records the placed neighbours of the new atom. */
    public void saveParticipants() {
        java.util.ArrayList p = new java.util.ArrayList();
        for (int i = 0; i < items.size(); i++) {
            WishListItem w = get(i);
            if (w.kind == 2) {
                p.add(w.target);
            }
        }
        participants = new int[p.size()];
        for (int i = 0; i < participants.length; i++) {
            participants[i] = (Integer) p.get(i);
        }
    }

    public int size() {
        return items.size();
    }

    public WishListItem get(int i) {
        return (WishListItem) items.get(i);
    }

    /**
     * Merges the wishes that name the same target atom (a ring atom can be both 1-3 partner over
     * two paths): the bond wish wins, otherwise the windows are intersected.
     */
    public void groupByTarget(debugPrintout d, FragmentAtomFuseStore fafs) {
        Vector r = new Vector();
        for (int i = 0; i < items.size(); i++) {
            WishListItem w = get(i);
            WishListItem same = null;
            for (int j = 0; j < r.size(); j++) {
                if (((WishListItem) r.get(j)).target == w.target) {
                    same = (WishListItem) r.get(j);
                }
            }
            if (same == null) {
                r.add(w);
            } else if (w.kind < same.kind) {
                r.set(r.indexOf(same), w);
            } else if (w.kind == same.kind) {
                same.min = Math.max(same.min, w.min);
                same.max = Math.min(same.max, w.max);
                same.dist = 0.5 * (same.dist + w.dist);
            }
        }
        items = r;
    }

    public void printout() {
        if (debug == null || !debug.getWillPrint()) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            WishListItem w = get(i);
            debug.println("atom " + src + " to " + w.target + ": " + w.min + " < " + w.dist + " < " + w.max);
        }
    }
}
