package beldetia.struc;

import java.io.Serializable;

/**
 * A point (or vector) in 3D space with double precision coordinates.
 */
public class DPoint3 implements Serializable, Cloneable {
    private static final long serialVersionUID = 3587430566539467271L;

    public double x;
    public double y;
    public double z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    /** Euclidean distance in 3D. */
    public double distance(DPoint3 p) {
        double dx = p.x - x, dy = p.y - y, dz = p.z - z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Distance of the projections to the xy plane. */
    public double distance2D(DPoint3 p) {
        double dx = p.x - x, dy = p.y - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Angle of the vector from this point to (px, py) in the xy plane, in radians. */
    public double angle2D(double px, double py) {
        return Math.atan2(py - y, px - x);
    }

    /** True if the x and y coordinates are both zero. */
    public boolean isOrigo2D() {
        return x == 0 && y == 0;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
