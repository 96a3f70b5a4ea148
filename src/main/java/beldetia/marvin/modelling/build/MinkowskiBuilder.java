package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Clean3D;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

/**
 * Cleaner 1, the old builder. It is no longer supported; the molecule is cleaned by the simple
 * builder (cleaner 0 with the fast strategy) instead.
 */
public class MinkowskiBuilder {
    private final debugPrintout debug;
    private final Molecule mol;

    public MinkowskiBuilder(debugPrintout debug, SelectionMolecule frag, int optMethod, Molecule mol,
                            MoleculeGraph graph, boolean disableDevel) {
        this.debug = debug;
        this.mol = mol;
    }

    /** Returns true if coordinates were made. */
    public boolean startClean(ProgressMonitor monitor) {
        myList params = new myList(10);
        params.add(new FuseBuilder.CleanParams());
        Clean3D c = new Clean3D();
        c.setCleanStrategy(1, params, debug);
        return c.startClean2(params, monitor, mol);
    }
}
