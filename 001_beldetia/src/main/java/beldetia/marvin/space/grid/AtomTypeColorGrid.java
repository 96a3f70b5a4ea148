package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators;

import java.util.ArrayList;

/**
 * The atomic number of the atom whose van der Waals sphere is nearest, on the points of another
 * grid (0 where no atom is within 3 angstroms of its sphere).
 */
public class AtomTypeColorGrid extends Grid {

    public AtomTypeColorGrid(Grid shape, ArrayList molecules) {
        super(shape);
        float[] best = new float[values.length];
        java.util.Arrays.fill(best, 3f);
        float[] a = new float[3], p = new float[3];
        for (int m = 0; m < molecules.size(); m++) {
            MoleculeIterators.MoleculeInterface mi = (MoleculeIterators.MoleculeInterface) molecules.get(m);
            for (int at = 0; at < mi.getAtomCount(); at++) {
                mi.getAtomPosition(at, a);
                for (int k = 0; k < nz; k++)
                    for (int j = 0; j < ny; j++)
                        for (int i = 0; i < nx; i++) {
                            getPoint(i, j, k, p);
                            float d = (float) Math.sqrt((p[0] - a[0]) * (p[0] - a[0]) + (p[1] - a[1]) * (p[1] - a[1]) + (p[2] - a[2]) * (p[2] - a[2]))
                                - mi.getVdwRadius(at);
                            int x = index(i, j, k);
                            if (d < best[x]) {
                                best[x] = d;
                                values[x] = mi.getAtomicNumber(at);
                            }
                        }
            }
        }
    }
}
