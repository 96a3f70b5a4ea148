package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * A 4x4 transformation matrix acting on homogeneous coordinates: a point p is mapped to
 * M*(p.x, p.y, p.z, 1). The upper left 3x3 block holds rotation and scaling, the last column the
 * translation.
 */
public class CTransform3D implements Serializable, Cloneable {
    private static final long serialVersionUID = -3958417016375346208L;

    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;
    public double m30, m31, m32, m33;

    /** Creates an identity transformation. */
    public CTransform3D() {
        setIdentity();
    }

    public CTransform3D(CTransform3D t) {
        set(t);
    }

    public void setIdentity() {
        set(new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    /** Copies the matrix of t into this one. */
    public void set(CTransform3D t) {
        set(t.toArray());
    }

    private void set(double[] a) {
        m00 = a[0];  m01 = a[1];  m02 = a[2];  m03 = a[3];
        m10 = a[4];  m11 = a[5];  m12 = a[6];  m13 = a[7];
        m20 = a[8];  m21 = a[9];  m22 = a[10]; m23 = a[11];
        m30 = a[12]; m31 = a[13]; m32 = a[14]; m33 = a[15];
    }

    private double[] toArray() {
        return new double[] {m00, m01, m02, m03, m10, m11, m12, m13,
                             m20, m21, m22, m23, m30, m31, m32, m33};
    }

    /** Transforms p in place. */
    public void transform(DPoint3 p) {
        double x = p.x, y = p.y, z = p.z;
        double w = m30 * x + m31 * y + m32 * z + m33;
        p.x = m00 * x + m01 * y + m02 * z + m03;
        p.y = m10 * x + m11 * y + m12 * z + m13;
        p.z = m20 * x + m21 * y + m22 * z + m23;
        if (w != 1 && w != 0) {
            p.x /= w;
            p.y /= w;
            p.z /= w;
        }
    }

    /** Sets the translation part; the rest of the matrix is kept. */
    public void setTranslation(double x, double y, double z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    public void setTranslation(DPoint3 p) {
        setTranslation(p.x, p.y, p.z);
    }

    /**
     * Sets the 3x3 block to a rotation by angle (radians) around the axis (x, y, z), which should
     * be a unit vector. The translation is kept; see {@link #setRotationCenter}.
     */
    public void setRotation(double x, double y, double z, double angle) {
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
        m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
        m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
    }

    /** Sets the translation so that the 3x3 block acts around the center p (p is a fixed point). */
    public void setRotationCenter(DPoint3 p) {
        m03 = p.x - (m00 * p.x + m01 * p.y + m02 * p.z);
        m13 = p.y - (m10 * p.x + m11 * p.y + m12 * p.z);
        m23 = p.z - (m20 * p.x + m21 * p.y + m22 * p.z);
    }

    /**
     * Sets the 3x3 block to the rotation Rz(gamma)*Ry(beta)*Rx(alpha), angles in radians.
     * The translation is kept. {@link #getEuler} is its inverse.
     */
    public void setEuler(double alpha, double beta, double gamma) {
        double ca = Math.cos(alpha), sa = Math.sin(alpha);
        double cb = Math.cos(beta), sb = Math.sin(beta);
        double cg = Math.cos(gamma), sg = Math.sin(gamma);
        m00 = cg * cb; m01 = cg * sb * sa - sg * ca; m02 = cg * sb * ca + sg * sa;
        m10 = sg * cb; m11 = sg * sb * sa + cg * ca; m12 = sg * sb * ca - cg * sa;
        m20 = -sb;     m21 = cb * sa;                m22 = cb * ca;
    }

    /**
     * Returns the angles {alpha, beta, gamma} of the rotation part (scaling removed), as given to
     * {@link #setEuler}.
     */
    public double[] getEuler() {
        double s = Math.abs(getScale());
        if (s == 0)
            s = 1;
        double r20 = m20 / s, r21 = m21 / s, r22 = m22 / s;
        double beta = Math.asin(Math.max(-1, Math.min(1, -r20)));
        double alpha, gamma;
        if (Math.abs(r20) < 1 - 1e-12) {
            alpha = Math.atan2(r21, r22);
            gamma = Math.atan2(m10 / s, m00 / s);
        } else { // gimbal lock: only alpha - gamma (or alpha + gamma) is defined
            alpha = Math.atan2(-m12 / s, m11 / s);
            gamma = 0;
        }
        return new double[] {alpha, beta, gamma};
    }

    /** Determinant of the upper left 2x2 block; negative for a mirroring in the xy plane. */
    public double determinant2D() {
        return m00 * m11 - m01 * m10;
    }

    private double determinant3() {
        return m00 * (m11 * m22 - m12 * m21) - m01 * (m10 * m22 - m12 * m20)
            + m02 * (m10 * m21 - m11 * m20);
    }

    /**
     * Returns the scale factor: the signed cube root of the determinant of the 3x3 block.
     * It is negative for a mirroring transformation.
     */
    public double getScale() {
        return Math.cbrt(determinant3());
    }

    /** Rescales the 3x3 block so that the absolute value of {@link #getScale} becomes s. */
    public void setScale(double s) {
        double old = Math.abs(getScale());
        if (old == 0)
            return;
        double f = s / old;
        m00 *= f; m01 *= f; m02 *= f;
        m10 *= f; m11 *= f; m12 *= f;
        m20 *= f; m21 *= f; m22 *= f;
    }

    /** True if points of the xy plane may be moved out of it. */
    public boolean is3d() {
        return m20 != 0 || m21 != 0 || m23 != 0;
    }

    /** Sets this to this * t (t is applied first). */
    public void mul(CTransform3D t) {
        double[] a = toArray(), b = t.toArray(), r = new double[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++)
                    r[4 * i + j] += a[4 * i + k] * b[4 * k + j];
        set(r);
    }

    /** Inverts the matrix in place (Gauss-Jordan elimination with partial pivoting). */
    public void invert() {
        double[] a = toArray(), inv = new double[16];
        for (int i = 0; i < 4; i++)
            inv[5 * i] = 1;
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++)
                if (Math.abs(a[4 * r + c]) > Math.abs(a[4 * p + c]))
                    p = r;
            if (a[4 * p + c] == 0)
                throw new ArithmeticException("singular matrix");
            for (int j = 0; j < 4; j++) {
                double t = a[4 * c + j]; a[4 * c + j] = a[4 * p + j]; a[4 * p + j] = t;
                t = inv[4 * c + j]; inv[4 * c + j] = inv[4 * p + j]; inv[4 * p + j] = t;
            }
            double d = a[4 * c + c];
            for (int j = 0; j < 4; j++) {
                a[4 * c + j] /= d;
                inv[4 * c + j] /= d;
            }
            for (int r = 0; r < 4; r++) {
                double f = a[4 * r + c];
                if (r != c && f != 0) {
                    for (int j = 0; j < 4; j++) {
                        a[4 * r + j] -= f * a[4 * c + j];
                        inv[4 * r + j] -= f * inv[4 * c + j];
                    }
                }
            }
        }
        set(inv);
    }

    /** Reads the 16 matrix elements, row by row, as doubles. */
    public void readExternal(ObjectInput in) throws IOException {
        double[] a = new double[16];
        for (int i = 0; i < 16; i++)
            a[i] = in.readDouble();
        set(a);
    }

    /** Reads the 16 matrix elements, row by row, as floats. */
    public void read16floats(ObjectInput in) throws IOException {
        double[] a = new double[16];
        for (int i = 0; i < 16; i++)
            a[i] = in.readFloat();
        set(a);
    }

    /** Writes the 16 matrix elements, row by row, as floats. */
    public void write16floats(ObjectOutput out) throws IOException {
        double[] a = toArray();
        for (int i = 0; i < 16; i++)
            out.writeFloat((float) a[i]);
    }

    public Object clone() {
        return new CTransform3D(this);
    }

    /** One row per line, each as "[a, b, c, d]". */
    public String toString() {
        double[] a = toArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            if (i > 0)
                sb.append('\n');
            sb.append('[').append(a[4 * i]).append(", ").append(a[4 * i + 1]).append(", ")
                .append(a[4 * i + 2]).append(", ").append(a[4 * i + 3]).append(']');
        }
        return sb.toString();
    }
}
