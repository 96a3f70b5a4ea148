package beldetia.marvin.space.grid;

import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.space.SurfaceComponent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Builds the triangle mesh of a grid's iso-surface. Each grid cube is cut into six tetrahedra
 * around its main diagonal (the same cut in every cube, so neighbouring cubes meet face to face),
 * and each tetrahedron crossing the iso value gives one or two triangles. A vertex on a grid edge
 * is shared by all triangles touching that edge, so a surface that stays inside the grid is
 * closed. Triangles are wound so that their normals point from the inside (values above the iso
 * value) outwards. The mesh is then smoothed (Taubin's shrink-free smoothing) and may be thinned by
 * vertex clustering.
 */
public class MarchingCubes {
    /** Cube corners as (dx, dy, dz) bits: bit 0 x, bit 1 y, bit 2 z. */
    private static final int[][] TETRAHEDRA = {
        {0, 1, 3, 7}, {0, 2, 3, 7}, {0, 2, 6, 7}, {0, 4, 6, 7}, {0, 4, 5, 7}, {0, 1, 5, 7}};

    private Grid grid;
    private float iso;
    private SurfaceComponent source;
    private boolean simplification = false;
    private int smoothness = 0;
    private Progress progress = new Progress();

    // mesh under construction
    private float[] vx = new float[3 * 1024];
    private int nv = 0;
    private int[] tr = new int[3 * 2048];
    private int nt = 0;

    public MarchingCubes(Grid grid, float isoValue) {
        this.grid = grid;
        this.iso = isoValue;
    }

    /** For reduceTriangleCount on an existing surface. */
    public MarchingCubes(SurfaceComponent surface) {
        this.source = surface;
    }

    public void setProgressBar(ProgressBarInterface pbi, int from, int to) {
        progress.set(pbi, from, to);
    }

    /** When on, generate also thins the mesh to about one vertex per grid cell. */
    public void setSimplification(boolean b) {
        simplification = b;
    }

    /** The number of smoothing rounds applied by generate. */
    public void setSmoothnessFactor(int n) {
        smoothness = n;
    }

    public SurfaceComponent generate() {
        Grid g = grid;
        int nx = g.nx, ny = g.ny, nz = g.nz;
        HashMap edgeVertex = new HashMap();
        int[] corner = new int[8];
        float[] val = new float[8];
        for (int k = 0; k < nz - 1; k++) {
            progress.report(0.8 * k / nz);
            for (int j = 0; j < ny - 1; j++)
                for (int i = 0; i < nx - 1; i++) {
                    int in = 0;
                    for (int c = 0; c < 8; c++) {
                        corner[c] = g.index(i + (c & 1), j + ((c >> 1) & 1), k + ((c >> 2) & 1));
                        val[c] = g.values[corner[c]];
                        if (val[c] > iso)
                            in++;
                    }
                    if (in == 0 || in == 8)
                        continue;
                    for (int t = 0; t < TETRAHEDRA.length; t++)
                        tetrahedron(TETRAHEDRA[t], corner, val, edgeVertex);
                }
        }
        float[] v = new float[3 * nv];
        System.arraycopy(vx, 0, v, 0, v.length);
        int[] t = new int[3 * nt];
        System.arraycopy(tr, 0, t, 0, t.length);
        if (smoothness > 0)
            smooth(v, t, smoothness);
        progress.report(0.9);
        SurfaceComponent s = new SurfaceComponent(v, normals(v, t), t);
        if (simplification)
            s = cluster(s, Math.min(g.sx, Math.min(g.sy, g.sz)));
        progress.report(1);
        return s;
    }

    /** Thins the source surface by merging the vertices that fall into one cube of edge tolerance. */
    public SurfaceComponent reduceTriangleCount(float tolerance) {
        SurfaceComponent s = cluster(source, tolerance);
        progress.report(1);
        return s;
    }

    private void tetrahedron(int[] tet, int[] corner, float[] val, HashMap edgeVertex) {
        int[] inside = new int[4], outside = new int[4];
        int ni = 0, no = 0;
        for (int q = 0; q < 4; q++) {
            if (val[tet[q]] > iso)
                inside[ni++] = tet[q];
            else
                outside[no++] = tet[q];
        }
        if (ni == 0 || no == 0)
            return;
        if (ni == 1 || no == 1) {
            int apex = ni == 1 ? inside[0] : outside[0];
            int[] rest = ni == 1 ? outside : inside;
            triangle(vertex(apex, rest[0], corner, val, edgeVertex), vertex(apex, rest[1], corner, val, edgeVertex),
                    vertex(apex, rest[2], corner, val, edgeVertex), inside, ni, outside, no, corner);
        } else {
            int a = vertex(inside[0], outside[0], corner, val, edgeVertex);
            int b = vertex(inside[0], outside[1], corner, val, edgeVertex);
            int c = vertex(inside[1], outside[1], corner, val, edgeVertex);
            int d = vertex(inside[1], outside[0], corner, val, edgeVertex);
            triangle(a, b, c, inside, ni, outside, no, corner);
            triangle(a, c, d, inside, ni, outside, no, corner);
        }
    }

    /** The vertex where the iso value crosses the edge between two cube corners. */
    private int vertex(int c1, int c2, int[] corner, float[] val, HashMap edgeVertex) {
        int p = corner[c1], q = corner[c2];
        Long key = new Long(Math.min(p, q) * (long) grid.values.length + Math.max(p, q));
        Integer known = (Integer) edgeVertex.get(key);
        if (known != null)
            return known.intValue();
        float t = (iso - val[c1]) / (val[c2] - val[c1]);
        float[] a = point(p), b = point(q);
        if (3 * nv + 3 > vx.length)
            vx = java.util.Arrays.copyOf(vx, 2 * vx.length);
        for (int d = 0; d < 3; d++)
            vx[3 * nv + d] = a[d] + t * (b[d] - a[d]);
        edgeVertex.put(key, new Integer(nv));
        return nv++;
    }

    private float[] point(int index) {
        Grid g = grid;
        float[] xyz = new float[3];
        g.getPoint(index % g.nx, (index / g.nx) % g.ny, index / (g.nx * g.ny), xyz);
        return xyz;
    }

    /** Adds the triangle, wound so its normal points from the inside corners to the outside ones. */
    private void triangle(int a, int b, int c, int[] inside, int ni, int[] outside, int no, int[] corner) {
        if (a == b || b == c || a == c)
            return;
        float[] in = new float[3], out = new float[3];
        for (int q = 0; q < ni; q++)
            add(in, point(corner[inside[q]]), 1f / ni);
        for (int q = 0; q < no; q++)
            add(out, point(corner[outside[q]]), 1f / no);
        float[] n = cross(vx, a, b, c);
        if (n[0] * (out[0] - in[0]) + n[1] * (out[1] - in[1]) + n[2] * (out[2] - in[2]) < 0) {
            int x = b;
            b = c;
            c = x;
        }
        if (3 * nt + 3 > tr.length)
            tr = java.util.Arrays.copyOf(tr, 2 * tr.length);
        tr[3 * nt] = a;
        tr[3 * nt + 1] = b;
        tr[3 * nt + 2] = c;
        nt++;
    }

    private static void add(float[] sum, float[] p, float w) {
        for (int d = 0; d < 3; d++)
            sum[d] += w * p[d];
    }

    /** (b - a) x (c - a) of the vertices a, b, c of the flat array v. */
    private static float[] cross(float[] v, int a, int b, int c) {
        float ux = v[3 * b] - v[3 * a], uy = v[3 * b + 1] - v[3 * a + 1], uz = v[3 * b + 2] - v[3 * a + 2];
        float wx = v[3 * c] - v[3 * a], wy = v[3 * c + 1] - v[3 * a + 1], wz = v[3 * c + 2] - v[3 * a + 2];
        return new float[] {uy * wz - uz * wy, uz * wx - ux * wz, ux * wy - uy * wx};
    }

    /** Unit vertex normals: sums of the (area weighted) normals of the triangles around. */
    static float[] normals(float[] v, int[] t) {
        float[] n = new float[v.length];
        for (int i = 0; i < t.length; i += 3) {
            float[] c = cross(v, t[i], t[i + 1], t[i + 2]);
            for (int q = 0; q < 3; q++)
                for (int d = 0; d < 3; d++)
                    n[3 * t[i + q] + d] += c[d];
        }
        for (int i = 0; i < n.length; i += 3) {
            float len = (float) Math.sqrt(n[i] * n[i] + n[i + 1] * n[i + 1] + n[i + 2] * n[i + 2]);
            if (len > 0) {
                n[i] /= len;
                n[i + 1] /= len;
                n[i + 2] /= len;
            }
        }
        return n;
    }

    /** Taubin smoothing: each round a shrinking and an inflating Laplacian step. */
    private static void smooth(float[] v, int[] t, int rounds) {
        int n = v.length / 3;
        HashSet edges = new HashSet();
        for (int i = 0; i < t.length; i += 3)
            for (int q = 0; q < 3; q++) {
                int a = t[i + q], b = t[i + (q + 1) % 3];
                edges.add(new Long(Math.min(a, b) * (long) n + Math.max(a, b)));
            }
        int[] deg = new int[n + 1];
        long[] e = new long[edges.size()];
        int m = 0;
        for (Iterator it = edges.iterator(); it.hasNext(); ) {
            long key = ((Long) it.next()).longValue();
            e[m++] = key;
            deg[(int) (key / n)]++;
            deg[(int) (key % n)]++;
        }
        int[] start = new int[n + 1];
        for (int i = 0; i < n; i++)
            start[i + 1] = start[i] + deg[i];
        int[] nb = new int[start[n]], fill = new int[n];
        for (int i = 0; i < m; i++) {
            int a = (int) (e[i] / n), b = (int) (e[i] % n);
            nb[start[a] + fill[a]++] = b;
            nb[start[b] + fill[b]++] = a;
        }
        float[] lap = new float[v.length];
        for (int r = 0; r < 2 * rounds; r++) {
            float f = r % 2 == 0 ? 0.5f : -0.53f;
            for (int i = 0; i < n; i++) {
                if (start[i + 1] == start[i])
                    continue;
                for (int d = 0; d < 3; d++) {
                    float s = 0;
                    for (int q = start[i]; q < start[i + 1]; q++)
                        s += v[3 * nb[q] + d];
                    lap[3 * i + d] = s / (start[i + 1] - start[i]) - v[3 * i + d];
                }
            }
            for (int i = 0; i < n; i++)
                if (start[i + 1] > start[i])
                    for (int d = 0; d < 3; d++)
                        v[3 * i + d] += f * lap[3 * i + d];
        }
    }

    /**
     * Vertex clustering: the vertices in one cube of the given edge become their mean, triangles
     * that collapse are dropped.
     */
    private static SurfaceComponent cluster(SurfaceComponent s, float cell) {
        float[] v = s.getVertices();
        int[] t = s.getTriangles();
        byte[] col = s.getVertexColors();
        HashMap cells = new HashMap();
        int[] map = new int[v.length / 3];
        float[] sum = new float[v.length];
        int[] colSum = new int[v.length], count = new int[v.length / 3];
        int m = 0;
        for (int i = 0; i < map.length; i++) {
            Long key = new Long(((long) Math.floor(v[3 * i] / cell) & 0x1fffff) << 42
                    | ((long) Math.floor(v[3 * i + 1] / cell) & 0x1fffff) << 21
                    | ((long) Math.floor(v[3 * i + 2] / cell) & 0x1fffff));
            Integer c = (Integer) cells.get(key);
            if (c == null)
                cells.put(key, c = new Integer(m++));
            int k = c.intValue();
            map[i] = k;
            count[k]++;
            for (int d = 0; d < 3; d++) {
                sum[3 * k + d] += v[3 * i + d];
                if (col != null)
                    colSum[3 * k + d] += col[3 * i + d] & 0xff;
            }
        }
        float[] nv = new float[3 * m];
        byte[] ncol = col == null ? null : new byte[3 * m];
        for (int k = 0; k < m; k++)
            for (int d = 0; d < 3; d++) {
                nv[3 * k + d] = sum[3 * k + d] / count[k];
                if (ncol != null)
                    ncol[3 * k + d] = (byte) (colSum[3 * k + d] / count[k]);
            }
        int[] nt = new int[t.length];
        int n = 0;
        HashSet seen = new HashSet();
        for (int i = 0; i < t.length; i += 3) {
            int a = map[t[i]], b = map[t[i + 1]], c = map[t[i + 2]];
            if (a == b || b == c || a == c)
                continue;
            int lo = Math.min(a, Math.min(b, c)), hi = Math.max(a, Math.max(b, c));
            if (!seen.add(lo + "," + (a + b + c - lo - hi) + "," + hi))
                continue;
            nt[n++] = a;
            nt[n++] = b;
            nt[n++] = c;
        }
        nt = java.util.Arrays.copyOf(nt, n);
        SurfaceComponent r = new SurfaceComponent(nv, normals(nv, nt), nt);
        if (ncol != null)
            r.setVertexColors(ncol);
        return r;
    }
}
