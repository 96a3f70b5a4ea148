package beldetia.marvin.space.grid;

import beldetia.marvin.modules.VolumetricData;

/**
 * Values on a regular 3D grid, x index fastest, with trilinear interpolation between the points.
 */
public class Grid {
    protected float ox, oy, oz;
    protected float sx, sy, sz;
    protected int nx, ny, nz;
    protected float[] values;

    protected Grid() {
    }

    public Grid(VolumetricData vd) {
        float[] o = vd.getOrigin(), s = vd.getStep();
        int[] n = vd.getSize();
        ox = o[0]; oy = o[1]; oz = o[2];
        sx = s[0]; sy = s[1]; sz = s[2];
        nx = n[0]; ny = n[1]; nz = n[2];
        values = vd.getValues().clone();
    }

    public float getStepX() {
        return sx;
    }

    public float getStepY() {
        return sy;
    }

    public float getStepZ() {
        return sz;
    }

    public float getValue(int i, int j, int k) {
        return values[index(i, j, k)];
    }

    final int index(int i, int j, int k) {
        return (k * ny + j) * nx + i;
    }

    /** The position of grid point (i, j, k). */
    public void getPoint(int i, int j, int k, float[] xyz) {
        xyz[0] = ox + i * sx;
        xyz[1] = oy + j * sy;
        xyz[2] = oz + k * sz;
    }

    /**
     * The value at (x, y, z), interpolated linearly between the eight surrounding points. A point
     * outside the grid takes the value of the nearest border point.
     */
    public double getLinearWeighted(float x, float y, float z) {
        float fx = clamp((x - ox) / sx, nx), fy = clamp((y - oy) / sy, ny), fz = clamp((z - oz) / sz, nz);
        int i = Math.min((int) fx, nx - 2), j = Math.min((int) fy, ny - 2), k = Math.min((int) fz, nz - 2);
        if (i < 0 || j < 0 || k < 0) // a grid one point thick in some direction
            return values[index(Math.max(i, 0), Math.max(j, 0), Math.max(k, 0))];
        float tx = fx - i, ty = fy - j, tz = fz - k;
        double v = 0;
        for (int c = 0; c < 8; c++) {
            int di = c & 1, dj = (c >> 1) & 1, dk = (c >> 2) & 1;
            v += values[index(i + di, j + dj, k + dk)]
                * (di == 1 ? tx : 1 - tx) * (dj == 1 ? ty : 1 - ty) * (dk == 1 ? tz : 1 - tz);
        }
        return v;
    }

    private static float clamp(float f, int n) {
        return Math.max(0, Math.min(f, n - 1));
    }
}
