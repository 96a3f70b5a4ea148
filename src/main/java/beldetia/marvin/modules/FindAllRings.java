package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finds all rings (simple cycles) of a molecule, each as its atom indices in ring order.
 */
public class FindAllRings {
    private final Molecule mol;
    private final ArrayList rings = new ArrayList();
    private int minSize, maxRings;
    private boolean aromaticOnly;

    public FindAllRings(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Collects the rings: each ring is found from its lowest atom and kept in one direction.
     * @param minSize smallest ring size kept
     * @param aromaticOnly only rings of aromatic bonds
     * @param maxRings the search stops after this many rings
     */
    public void startRingSearch(int minSize, boolean aromaticOnly, int maxRings) {
        this.minSize = minSize;
        this.aromaticOnly = aromaticOnly;
        this.maxRings = maxRings;
        rings.clear();
        int n = mol.getAtomCount();
        for (int s = 0; s < n && rings.size() < maxRings; s++) {
            int[] path = new int[n];
            path[0] = s;
            boolean[] on = new boolean[n];
            on[s] = true;
            extend(path, 1, on);
        }
    }

    private void extend(int[] path, int len, boolean[] on) {
        MolAtom a = mol.getAtom(path[len - 1]);
        for (int k = 0; k < a.getBondCount() && rings.size() < maxRings; k++) {
            MolBond b = a.getBond(k);
            if (aromaticOnly && b.getType() != 4)
                continue;
            int j = mol.indexOf(b.getOtherAtom(a));
            if (j == path[0]) {
                if (len >= 3 && len >= minSize && path[1] < path[len - 1])
                    rings.add(Arrays.copyOf(path, len));
            } else if (j > path[0] && !on[j]) {
                on[j] = true;
                path[len] = j;
                extend(path, len + 1, on);
                on[j] = false;
            }
        }
    }

    /** The rings found, or null if there is none. */
    public int[][] getRings() {
        return rings.isEmpty() ? null : (int[][])rings.toArray(new int[rings.size()][]);
    }
}
