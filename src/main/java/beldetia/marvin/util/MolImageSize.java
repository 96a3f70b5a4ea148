package beldetia.marvin.util;

/**
 * Size of a molecule image in pixels and its scale (pixels per C-C bond length).
 */
public class MolImageSize implements Cloneable, java.io.Serializable {
    public int width;
    public int height;
    public double scale;

    public MolImageSize(int width, int height, double scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public MolImageSize(MolImageSize s) {
        this(s.width, s.height, s.scale);
    }

    public Object clone() {
        return new MolImageSize(this);
    }
}
