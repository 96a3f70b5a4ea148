/*
 * Keeps an axis-aligned box as min and max corners, cleared to plus and minus infinity so that the
 * first add sets both corners and isEmpty need test only x. setWithCondition merges boxes by
 * adding two corners, and draw emits twelve edges as GL lines.
 */
package beldetia.marvin.space;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

/**
 * Stand-in for the 3D scene engine's axis-aligned box. An empty (cleared) box has min above max.
 */
public class BoundingBox {
    private float[] min = new float[3], max = new float[3];

    public BoundingBox() {
        clear();
    }

    public BoundingBox(BoundingBox b) {
        min = b.min.clone();
        max = b.max.clone();
    }

    public void clear() {
        java.util.Arrays.fill(min, Float.POSITIVE_INFINITY);
        java.util.Arrays.fill(max, Float.NEGATIVE_INFINITY);
    }

    public boolean isEmpty() {
        return min[0] > max[0];
    }

    public void add(float x, float y, float z) {
        float[] p = {x, y, z};
        for (int d = 0; d < 3; d++) {
            min[d] = Math.min(min[d], p[d]);
            max[d] = Math.max(max[d], p[d]);
        }
    }

    /** Grows this box to hold b as well; an empty b changes nothing. */
    public void setWithCondition(BoundingBox b) {
        if (b == null || b.isEmpty())
            return;
        add(b.min[0], b.min[1], b.min[2]);
        add(b.max[0], b.max[1], b.max[2]);
    }

    public void extend(float f) {
        if (isEmpty())
            return;
        for (int d = 0; d < 3; d++) {
            min[d] -= f;
            max[d] += f;
        }
    }

    /** Marks the box complete; an empty box becomes the point at the origin. */
    public void ready() {
        if (isEmpty())
            add(0, 0, 0);
    }

    public void translate(float[] v) {
        for (int d = 0; d < 3; d++) {
            min[d] += v[d];
            max[d] += v[d];
        }
    }

    public boolean contains(float x, float y, float z) {
        return x >= min[0] && x <= max[0] && y >= min[1] && y <= max[1] && z >= min[2] && z <= max[2];
    }

    public float minx() { return min[0]; }
    public float miny() { return min[1]; }
    public float minz() { return min[2]; }
    public float maxx() { return max[0]; }
    public float maxy() { return max[1]; }
    public float maxz() { return max[2]; }
    public void setMinX(float f) { min[0] = f; }
    public void setMinY(float f) { min[1] = f; }
    public void setMinZ(float f) { min[2] = f; }
    public void setMaxX(float f) { max[0] = f; }
    public void setMaxY(float f) { max[1] = f; }
    public void setMaxZ(float f) { max[2] = f; }

    /** Draws the twelve edges with OpenGL; the Java2D scene draws boxes itself. */
    public void draw(GL gl) {
        if (gl == null || isEmpty())
            return;
        GL2 g = gl.getGL2();
        g.glBegin(GL.GL_LINES);
        for (int e = 0; e < 12; e++) {
            int axis = e / 4, a = e % 4;
            float[] p = new float[3], q = new float[3];
            for (int d = 0, bit = 0; d < 3; d++) {
                if (d == axis) {
                    p[d] = min[d];
                    q[d] = max[d];
                } else {
                    p[d] = q[d] = ((a >> bit++) & 1) == 0 ? min[d] : max[d];
                }
            }
            g.glVertex3f(p[0], p[1], p[2]);
            g.glVertex3f(q[0], q[1], q[2]);
        }
        g.glEnd();
    }
}
