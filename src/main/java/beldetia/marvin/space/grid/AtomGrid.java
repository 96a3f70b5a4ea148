package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.modules.VolumetricData;
import beldetia.marvin.space.BoundingBox;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.space.ProgressBarInterface;

import java.util.ArrayList;

/**
 * A grid whose values say how deep each point lies inside the molecules: positive inside the
 * surface, negative outside, 0 on it (so surfaceThreshold is 0 for every atom-made surface).
 * van der Waals and solvent accessible: max over atoms of (radius - distance). Connolly (solvent
 * excluded): distance to the nearest probe centre on the solvent accessible surface minus the
 * probe radius. Blobby: sum of atom Gaussians minus 1. Gaussian cube: the volume's own values,
 * with threshold GAUSSIAN_THRESHOLD.
 */
public class AtomGrid extends Grid {
    public static final float GAUSSIAN_THRESHOLD = 0.025f;
    /** How sharply blobby atom Gaussians fall off. */
    private static final float BLOBBINESS = 2.0f;

    public float surfaceThreshold;
    private float probeRadius;
    private float cap;
    private MoleculeIterators.MoleculeInterface molecule;
    /** Molecules filled in since the last realloc; a new one recomputes the field over all. */
    private ArrayList filled = new ArrayList();
    private Progress progress = new Progress();

    public AtomGrid(VolumetricData vd) {
        super(vd);
        surfaceThreshold = GAUSSIAN_THRESHOLD;
    }

    public AtomGrid(BoundingBox bb, float stepX, float stepY, float stepZ, float probeRadius) {
        sx = stepX;
        sy = stepY;
        sz = stepZ;
        this.probeRadius = probeRadius;
        surfaceThreshold = 0f;
        realloc(bb);
    }

    /**
     * Places the grid over the box plus a margin wide enough for the solvent accessible surface,
     * and forgets the molecules filled in so far.
     */
    public void realloc(BoundingBox bb) {
        float m = probeRadius + 3 * Math.max(sx, Math.max(sy, sz));
        ox = bb.minx() - m;
        oy = bb.miny() - m;
        oz = bb.minz() - m;
        nx = (int) Math.ceil((bb.maxx() - bb.minx() + 2 * m) / sx) + 1;
        ny = (int) Math.ceil((bb.maxy() - bb.miny() + 2 * m) / sy) + 1;
        nz = (int) Math.ceil((bb.maxz() - bb.minz() + 2 * m) / sz) + 1;
        values = new float[nx * ny * nz];
        cap = 2 * Math.max(sx, Math.max(sy, sz));
        filled.clear();
    }

    public void setProgressBar(ProgressBarInterface pbi, int from, int to) {
        progress.set(pbi, from, to);
    }

    public void setMoleculeInterface(MoleculeIterators.MoleculeInterface mi) {
        molecule = mi;
    }

    /** Adds the current molecule and computes the field of the given surface type. */
    public void createGrid(int type) {
        if (type == MolecularSurfaceComponent.SURFACE_TYPE_GAUSSIAN)
            return;  // the values came with the volume
        if (!filled.contains(molecule))
            filled.add(molecule);
        switch (type) {
        case MolecularSurfaceComponent.SURFACE_TYPE_VDW:
            fillSpheres(0, values);
            break;
        case MolecularSurfaceComponent.SURFACE_TYPE_SAS:
            fillSpheres(probeRadius, values);
            break;
        case MolecularSurfaceComponent.SURFACE_TYPE_CONNOLLY:
            fillExcluded();
            break;
        case MolecularSurfaceComponent.SURFACE_TYPE_BLOBBY:
            fillBlobby();
            break;
        default:
            throw new IllegalArgumentException("unknown surface type " + type);
        }
        progress.report(1);
    }

    private interface AtomVisitor {
        /** Called for grid point p at distance d from an atom of radius r. */
        void visit(int p, float d, float r);
    }

    /** Calls v for every grid point closer than radius(atom) + reach to any filled atom. */
    private void forAtoms(float extra, float reach, double progressShare, AtomVisitor v) {
        float[] a = new float[3];
        int total = 0, done = 0;
        for (int m = 0; m < filled.size(); m++)
            total += ((MoleculeIterators.MoleculeInterface) filled.get(m)).getAtomCount();
        for (int m = 0; m < filled.size(); m++) {
            MoleculeIterators.MoleculeInterface mi = (MoleculeIterators.MoleculeInterface) filled.get(m);
            for (int n = mi.getAtomCount(), at = 0; at < n; at++, done++) {
                mi.getAtomPosition(at, a);
                float r = mi.getVdwRadius(at) + extra, lim = r + reach;
                int i0 = Math.max(0, (int) Math.floor((a[0] - lim - ox) / sx)), i1 = Math.min(nx - 1, (int) Math.ceil((a[0] + lim - ox) / sx));
                int j0 = Math.max(0, (int) Math.floor((a[1] - lim - oy) / sy)), j1 = Math.min(ny - 1, (int) Math.ceil((a[1] + lim - oy) / sy));
                int k0 = Math.max(0, (int) Math.floor((a[2] - lim - oz) / sz)), k1 = Math.min(nz - 1, (int) Math.ceil((a[2] + lim - oz) / sz));
                for (int k = k0; k <= k1; k++) {
                    float dz = oz + k * sz - a[2];
                    for (int j = j0; j <= j1; j++) {
                        float dy = oy + j * sy - a[1];
                        for (int i = i0; i <= i1; i++) {
                            float dx = ox + i * sx - a[0];
                            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                            if (d < lim)
                                v.visit(index(i, j, k), d, r);
                        }
                    }
                }
                if ((done & 15) == 0)
                    progress.report(progressShare * done / Math.max(1, total));
            }
        }
    }

    /** f = max over atoms of (radius + extra - distance), at least -cap. */
    private void fillSpheres(float extra, final float[] f) {
        java.util.Arrays.fill(f, -cap);
        forAtoms(extra, cap, 1, new AtomVisitor() {
            public void visit(int p, float d, float r) {
                if (r - d > f[p])
                    f[p] = r - d;
            }
        });
    }

    private void fillBlobby() {
        java.util.Arrays.fill(values, -1f);
        forAtoms(0, 1.5f * MoleculeIterators.getVdwRadius(6), 1, new AtomVisitor() {
            public void visit(int p, float d, float r) {
                values[p] += (float) Math.exp(-BLOBBINESS * (d * d / (r * r) - 1));
            }
        });
    }

    /**
     * Solvent excluded surface: the probe centres are the points of the solvent accessible surface,
     * found on the grid edges where the accessible field changes sign. A point lies inside when
     * no probe sphere around those centres reaches it.
     */
    private void fillExcluded() {
        final float[] sas = new float[values.length];
        java.util.Arrays.fill(sas, -cap);
        forAtoms(probeRadius, cap, 0.5, new AtomVisitor() {
            public void visit(int p, float d, float r) {
                if (r - d > sas[p])
                    sas[p] = r - d;
            }
        });
        final float big = probeRadius + cap;
        for (int p = 0; p < values.length; p++)
            values[p] = sas[p] > 0 ? big : -probeRadius;
        float[] c = new float[3];
        int[] step = {1, nx, nx * ny};
        float[] h = {sx, sy, sz};
        for (int k = 0; k < nz; k++) {
            progress.report(0.5 + 0.5 * k / nz);
            for (int j = 0; j < ny; j++)
                for (int i = 0; i < nx; i++) {
                    int p = index(i, j, k);
                    if (sas[p] > 0)
                        continue;
                    int[] ijk = {i, j, k};
                    int[] lim = {nx, ny, nz};
                    for (int ax = 0; ax < 3; ax++)
                        for (int dir = -1; dir <= 1; dir += 2) {
                            int q = ijk[ax] + dir;
                            if (q < 0 || q >= lim[ax] || sas[p + dir * step[ax]] <= 0)
                                continue;
                            float t = sas[p] / (sas[p] - sas[p + dir * step[ax]]);
                            getPoint(i, j, k, c);
                            c[ax] += dir * t * h[ax];
                            carveProbe(c);
                        }
                }
        }
    }

    /** Lowers the field to (distance - probe radius) around the probe centre c. */
    private void carveProbe(float[] c) {
        float lim = probeRadius + cap;
        int i0 = Math.max(0, (int) Math.floor((c[0] - lim - ox) / sx)), i1 = Math.min(nx - 1, (int) Math.ceil((c[0] + lim - ox) / sx));
        int j0 = Math.max(0, (int) Math.floor((c[1] - lim - oy) / sy)), j1 = Math.min(ny - 1, (int) Math.ceil((c[1] + lim - oy) / sy));
        int k0 = Math.max(0, (int) Math.floor((c[2] - lim - oz) / sz)), k1 = Math.min(nz - 1, (int) Math.ceil((c[2] + lim - oz) / sz));
        for (int k = k0; k <= k1; k++) {
            float dz = oz + k * sz - c[2];
            for (int j = j0; j <= j1; j++) {
                float dy = oy + j * sy - c[1];
                for (int i = i0; i <= i1; i++) {
                    float dx = ox + i * sx - c[0];
                    float v = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) - probeRadius;
                    int p = index(i, j, k);
                    if (v < values[p])
                        values[p] = v;
                }
            }
        }
    }
}
