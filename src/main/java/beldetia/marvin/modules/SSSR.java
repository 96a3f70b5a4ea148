package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MoleculeGraph;

/**
 * The set of ring bonds: bonds in at least one ring of the smallest set of smallest rings
 * (MoleculeGraph.getSSSR), that is, every bond lying on a cycle.
 * <p>
 * Actions: "setGraph" / "setMol" (MoleculeGraph) set the molecule and drop the stored set;
 * "getSSSRBondSet" gives a long[] bit set, "getSSSRBondSetInt" an int[] bit set (bond i is bit
 * 63 - i % 64 of word i / 64, resp. 31 - i % 32 of word i / 32); "getGrinvCC" / "setGrinvCC"
 * (Long) read and store the change counter the set belongs to.
 */
public class SSSR implements CallbackIface {
    private MoleculeGraph mol;
    private boolean[] ringBond;
    private long grinvCC = -1;

    public Object callback(String action, Object arg) {
        if ("setGraph".equals(action) || "setMol".equals(action)) {
            mol = (MoleculeGraph)arg;
            ringBond = null;
        } else if ("getSSSRBondSet".equals(action)) {
            boolean[] rb = ringBonds();
            long[] set = new long[Math.max(1, (rb.length + 63) >> 6)];
            for (int i = 0; i < rb.length; ++i)
                if (rb[i])
                    set[i >> 6] |= 1L << (63 - (i & 63));
            return set;
        } else if ("getSSSRBondSetInt".equals(action)) {
            boolean[] rb = ringBonds();
            int[] set = new int[Math.max(1, (rb.length + 31) >> 5)];
            for (int i = 0; i < rb.length; ++i)
                if (rb[i])
                    set[i >> 5] |= 1 << (31 - (i & 31));
            return set;
        } else if ("getGrinvCC".equals(action)) {
            return new Long(grinvCC);
        } else if ("setGrinvCC".equals(action)) {
            grinvCC = ((Long)arg).longValue();
        }
        return null;
    }

    private boolean[] ringBonds() {
        if (ringBond == null) {
            int[][] rings = mol.getSSSR();
            int[][] btab = mol.getBtab();
            boolean[] rb = new boolean[mol.getBondCount()];
            for (int r = 0; r < rings.length; ++r)
                for (int j = 0, n = rings[r].length; j < n; ++j)
                    rb[btab[rings[r][j]][rings[r][(j + 1) % n]]] = true;
            ringBond = rb;
        }
        return ringBond;
    }
}
