package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Corrections shared by the import modules.
 */
public class MolImportUtil {

    /**
     * Structures that went through Beilstein RDfiles carry no coordinates, only zeros for every
     * atom, yet they are marked as 2D or 3D. Such a graph (with more than one atom, all at the
     * origin) is marked dimensionless, so that it gets cleaned before it is drawn or written.
     */
    public static void fixBeilsteinRDF(MoleculeGraph mol) {
        int n = mol.getAtomCount();
        if (n < 2 || mol.getDim() == 0) {
            return;
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getX() != 0 || a.getY() != 0 || a.getZ() != 0) {
                return;
            }
        }
        mol.setDim(0);
    }
}
