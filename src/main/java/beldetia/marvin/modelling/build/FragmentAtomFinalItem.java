package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;

/**
 * Finished candidate placements of the new atom for one fuse item (conformer). Each alternative
 * holds the coordinates of all placed atoms plus the new one, in the order of
 * FragmentAtomFuseStore.getFinalCoordArrayAtoms().
 */
public class FragmentAtomFinalItem {
    /** Index of the fuse item this final belongs to. */
    public int no;
    public double[][][] coords;
    public double[] metric;
    private boolean[] optRequired;
    /** True if any alternative needs optimisation. */
    public boolean opt_required = false;

    public FragmentAtomFinalItem(int no, double[][] coords, double[] metric) {
        this(no, new double[][][] {coords}, metric, new boolean[1]);
    }

    FragmentAtomFinalItem(int no, double[][][] coords, double[] metric, boolean[] optRequired) {
        this.no = no;
        this.coords = coords;
        this.metric = metric;
        this.optRequired = optRequired;
        for (boolean b : optRequired) {
            opt_required |= b;
        }
    }

    public int size() {
        return coords.length;
    }

    public boolean isOptRequired() {
        return opt_required;
    }

    public boolean isOptRequired(int sel) {
        return optRequired[sel];
    }

    public void setOptRequired(int sel) {
        optRequired[sel] = true;
        opt_required = true;
    }

    public void printout(debugPrintout d) {
        if (d == null || !d.getWillPrint()) {
            return;
        }
        d.println("Final of item " + no + ": " + coords.length + " alternatives, opt required "
                + java.util.Arrays.toString(optRequired));
    }
}
