package beldetia.marvin.modules;

/**
 * Values sampled on a regular 3D grid (for example an electron density), the input of
 * Gaussian-cube surfaces. Points run x fastest, then y, then z: value (i, j, k) is
 * values[(k * size[1] + j) * size[0] + i] at origin + (i, j, k) * step.
 */
public class VolumetricData {
    private final float[] origin;
    private final float[] step;
    private final int[] size;
    private final float[] values;

    public VolumetricData(float[] origin, float[] step, int[] size, float[] values) {
        if (values.length != size[0] * size[1] * size[2])
            throw new IllegalArgumentException("expected " + size[0] * size[1] * size[2]
                    + " values, got " + values.length);
        this.origin = origin;
        this.step = step;
        this.size = size;
        this.values = values;
    }

    public float[] getOrigin() {
        return origin;
    }

    public float[] getStep() {
        return step;
    }

    public int[] getSize() {
        return size;
    }

    public float[] getValues() {
        return values;
    }
}
