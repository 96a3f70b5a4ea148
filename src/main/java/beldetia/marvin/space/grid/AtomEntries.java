/*
 * Finds, for each surface vertex, the atoms within their entry radius plus one step, with their
 * distances. Atoms from all molecules are first flattened into global position and radius arrays.
 * They are then hashed into cubic cells, so that each vertex only examines the 27 cells around it.
 * A vertex with no atom in range gets the single atom whose surface lies nearest. Setting the
 * radius mode, extension or constant has an effect only on the next setEntries, because radii are
 * computed there.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.space.SurfaceComponent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * For every surface vertex, the atoms close enough to colour it: those within the entry radius
 * (van der Waals, extended van der Waals or a constant) plus one grid step. A vertex with no such
 * atom gets the nearest atom. Atoms are numbered through all molecules of the list in order.
 */
public class AtomEntries {
    private static final float DEFAULT_STEP = 0.5f;

    /**
     * Only 3 (constant) and 2 (extension) are tested; 1 or any other value means the plain van der
     * Waals radius.
     */
    private int radiusMode = 1;
    private float extension = 0f;
    private float constantRadius = 1.5f;
    private Progress progress = new Progress();

    /** Per vertex: global atom numbers and their distances. */
    int[][] atoms;
    /**
     * For vertex i, atoms[i][k] and distances[i][k] always go together.
     */
    float[][] distances;
    /** Positions and entry radii of all atoms, in global numbering. */
    float[] position;
    float[] radius;

    public void setProgressBar(ProgressBarInterface pbi, int from, int to) {
        progress.set(pbi, from, to);
    }

    /**
     * Clears only the per-vertex results; position and radius stay until the next setEntries.
     */
    public void reset() {
        atoms = null;
        distances = null;
    }

    /** 1: van der Waals radius, 2: van der Waals radius plus the extension, 3: constant radius. */
    public void setEnrtyRadiusMode(int mode) {
        radiusMode = mode;
    }

    public void setAtomRadiusExtension(float angstrom) {
        extension = angstrom;
    }

    public void setConstantAtomRadius(float angstrom) {
        constantRadius = angstrom;
    }

    public void setEntries(ArrayList molecules, SurfaceComponent surface) {
        setEntries(molecules, surface, DEFAULT_STEP);
    }

    public void setEntries(ArrayList molecules, SurfaceComponent surface, float step) {
        collectAtoms(molecules);
        int na = radius.length;
        float maxR = 0;
        for (int a = 0; a < na; a++)
            maxR = Math.max(maxR, radius[a]);
        // Any atom counted has d < radius + step <= cell, so it lies at most one cell away in each
        // axis. For a largest radius of 2.0 and step 0.5 the cell is 2.5.
        float cell = maxR + step;
        // atoms hashed into cubes of edge cell: all candidates lie in the 27 cubes around a vertex
        HashMap cubes = new HashMap();
        for (int a = 0; a < na; a++) {
            Long key = cube(position[3 * a] / cell, position[3 * a + 1] / cell, position[3 * a + 2] / cell, 0, 0, 0);
            ArrayList l = (ArrayList) cubes.get(key);
            if (l == null)
                cubes.put(key, l = new ArrayList());
            l.add(new Integer(a));
        }
        float[] v = surface.getVertices();
        int nv = v.length / 3;
        atoms = new int[nv][];
        distances = new float[nv][];
        // Scratch buffers reused for every vertex; the results are copied out at their trimmed
        // length.
        int[] found = new int[na];
        float[] dist = new float[na];
        for (int i = 0; i < nv; i++) {
            // Progress is reported once every 1024 vertices.
            if ((i & 1023) == 0)
                progress.report((double) i / nv);
            float x = v[3 * i], y = v[3 * i + 1], z = v[3 * i + 2];
            int n = 0, nearest = -1;
            float best = Float.MAX_VALUE;
            for (int c = 0; c < 27; c++) {
                ArrayList l = (ArrayList) cubes.get(cube(x / cell, y / cell, z / cell, c % 3 - 1, (c / 3) % 3 - 1, c / 9 - 1));
                if (l == null)
                    continue;
                for (int q = 0; q < l.size(); q++) {
                    int a = ((Integer) l.get(q)).intValue();
                    float d = distance(a, x, y, z);
                    if (d < radius[a] + step) {
                        found[n] = a;
                        dist[n++] = d;
                    }
                    // "Nearest" compares the gap to the atom's surface, d minus its radius, so a
                    // large atom can win over a small one whose centre is closer.
                    if (d - radius[a] < best) {
                        best = d - radius[a];
                        nearest = a;
                    }
                }
            }
            if (n == 0) {
                // If no atom lay in the 27 cells, every atom is scanned. best is still
                // Float.MAX_VALUE, so the first atom always takes it.
                if (nearest < 0)
                    for (int a = 0; a < na; a++)
                        if (distance(a, x, y, z) - radius[a] < best) {
                            best = distance(a, x, y, z) - radius[a];
                            nearest = a;
                        }
                // nearest stays -1 only when there are no atoms, and the vertex then gets empty
                // arrays.
                if (nearest >= 0) {
                    found[n] = nearest;
                    dist[n++] = distance(nearest, x, y, z);
                }
            }
            atoms[i] = java.util.Arrays.copyOf(found, n);
            distances[i] = java.util.Arrays.copyOf(dist, n);
        }
        progress.report(1);
    }

    private void collectAtoms(ArrayList molecules) {
        int na = 0;
        for (int m = 0; m < molecules.size(); m++)
            na += ((MoleculeIterators.MoleculeInterface) molecules.get(m)).getAtomCount();
        position = new float[3 * na];
        radius = new float[na];
        float[] p = new float[3];
        int a = 0;
        for (int m = 0; m < molecules.size(); m++) {
            MoleculeIterators.MoleculeInterface mi = (MoleculeIterators.MoleculeInterface) molecules.get(m);
            for (int i = 0; i < mi.getAtomCount(); i++, a++) {
                mi.getAtomPosition(i, p);
                System.arraycopy(p, 0, position, 3 * a, 3);
                radius[a] = radiusMode == 3 ? constantRadius
                    : mi.getVdwRadius(i) + (radiusMode == 2 ? extension : 0);
            }
        }
    }

    private float distance(int a, float x, float y, float z) {
        float dx = position[3 * a] - x, dy = position[3 * a + 1] - y, dz = position[3 * a + 2] - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static Long cube(float fx, float fy, float fz, int dx, int dy, int dz) {
        // Each cell index keeps its low 21 bits, packed into one long. A cell index of -1 becomes
        // 0x1fffff, and cells whose indices differ by a multiple of 2^21 share a key, which costs
        // only extra distance checks.
        long x = (long) Math.floor(fx) + dx, y = (long) Math.floor(fy) + dy, z = (long) Math.floor(fz) + dz;
        return new Long((x & 0x1fffff) << 42 | (y & 0x1fffff) << 21 | (z & 0x1fffff));
    }
}
