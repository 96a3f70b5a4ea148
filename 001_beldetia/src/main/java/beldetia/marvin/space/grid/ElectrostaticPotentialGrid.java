package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators;

import java.util.ArrayList;

/**
 * The Coulomb potential of the atoms' partial charges (e / angstrom, no dielectric) on the points of
 * another grid.
 */
public class ElectrostaticPotentialGrid extends Grid {

    public ElectrostaticPotentialGrid(Grid shape, ArrayList molecules) {
        super(shape);
        float[] a = new float[3], p = new float[3];
        for (int m = 0; m < molecules.size(); m++) {
            MoleculeIterators.MoleculeInterface mi = (MoleculeIterators.MoleculeInterface) molecules.get(m);
            for (int at = 0; at < mi.getAtomCount(); at++) {
                double q = ((MoleculeIterators.AtomPropertyInterface) mi).getPartialAtomCharge(at);
                if (q == 0)
                    continue;
                mi.getAtomPosition(at, a);
                for (int k = 0; k < nz; k++)
                    for (int j = 0; j < ny; j++)
                        for (int i = 0; i < nx; i++) {
                            getPoint(i, j, k, p);
                            double d = Math.sqrt((p[0] - a[0]) * (p[0] - a[0]) + (p[1] - a[1]) * (p[1] - a[1]) + (p[2] - a[2]) * (p[2] - a[2]));
                            values[index(i, j, k)] += (float) (q / Math.max(d, 0.1));
                        }
            }
        }
    }
}
