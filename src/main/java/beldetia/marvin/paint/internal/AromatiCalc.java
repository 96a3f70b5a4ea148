package beldetia.marvin.paint.internal;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

/**
 * Finds the ring drawn on one side of a bond, using the screen positions of the atoms: the ring
 * is the face of the drawing bounded by the bond on that side. Used for the inner line of ring
 * double bonds and for aromatic circles.
 * <p>
 * Sides are seen from an atom of the bond looking along the bond: side s is the direction
 * s * (d.y, -d.x) where d is the unit vector from the atom to the other end.
 */
public class AromatiCalc {
    private static final int MAX_RING = 10;

    private final DPoint3[] coords;
    private final MoleculeGraph mol;
    private final Vector visited;
    private boolean aromOnly = false;
    private boolean convexOnly = true;

    /**
     * @param coords  screen coordinates indexed as the atoms of mol
     * @param mol     the molecule graph
     * @param visited scratch list
     */
    public AromatiCalc(DPoint3[] coords, MoleculeGraph mol, Vector visited) {
        this.coords = coords;
        this.mol = mol;
        this.visited = visited;
    }

    /** Accept only rings of aromatic (type 4, 6 or 7) bonds. */
    public void setAromOnly(boolean b) {
        aromOnly = b;
    }

    /** Accept only convex rings. */
    public void setConvexOnly(boolean b) {
        convexOnly = b;
    }

    /**
     * With cc given: looks for a ring on side s of bond b seen from atom a. Returns the ring size
     * or 0 if there is none; cc receives the ring centre (x, y, z) and in cc[3] the radius of the
     * circle to draw inside it.
     * <p>
     * With cc null: returns the factor by which an inner line drawn on side s is shortened at
     * atom a, the cotangent of half the angle between the bond and the nearest other bond of a
     * on that side (0 if there is no such bond).
     */
    public double calc(MolBond b, MolAtom a, double s, double[] cc) {
        MolAtom o = b.getOtherAtom(a);
        DPoint3 pa = pos(a), po = pos(o);
        if (pa == null || po == null)
            return 0;
        return cc == null ? gap(a, o, pa, po, s) : ring(a, o, s, cc);
    }

    private DPoint3 pos(MolAtom a) {
        int i = mol.indexOf(a);
        return (i >= 0 && i < coords.length) ? coords[i] : null;
    }

    /** Turn angle toward side s from edge e to edge f, in (-pi, pi]. */
    private static double turn(double ex, double ey, double fx, double fy, double s) {
        double cross = ex * fy - ey * fx;
        return Math.atan2(-s * cross, ex * fx + ey * fy);
    }

    private double gap(MolAtom a, MolAtom o, DPoint3 pa, DPoint3 po, double s) {
        double dx = po.x - pa.x, dy = po.y - pa.y;
        double best = Math.PI;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom n = a.getBond(i).getOtherAtom(a);
            DPoint3 pn = n == o ? null : pos(n);
            if (pn == null)
                continue;
            // angle from the bond to the neighbour, measured toward side s
            double ang = turn(dx, dy, pn.x - pa.x, pn.y - pa.y, s);
            if (ang > 1e-6 && ang < best)
                best = ang;
        }
        return best < Math.PI ? 1 / Math.tan(best / 2) : 0;
    }

    private int ring(MolAtom a, MolAtom o, double s, double[] cc) {
        visited.removeAllElements();
        visited.addElement(a);
        MolAtom u = a, v = o;
        MolBond e = a.getEdgeTo(o);
        double total = 0;
        boolean convex = true;
        MolAtom next;
        while (true) {
            if (aromOnly && !isArom(e))
                return 0;
            DPoint3 pu = pos(u), pv = pos(v);
            double ex = pv.x - pu.x, ey = pv.y - pu.y;
            next = null;
            double bestTurn = -4;
            for (int i = 0; i < v.getBondCount(); i++) {
                MolAtom w = v.getBond(i).getOtherAtom(v);
                DPoint3 pw = w == u ? null : pos(w);
                if (pw == null)
                    continue;
                double t = turn(ex, ey, pw.x - pv.x, pw.y - pv.y, s);
                if (t > bestTurn) {
                    bestTurn = t;
                    next = w;
                }
            }
            if (next == null)
                return 0;
            total += bestTurn;
            if (bestTurn < -1e-6)
                convex = false;
            if (v == a)
                break;
            if (visited.contains(v) || visited.size() >= MAX_RING)
                return 0;
            visited.addElement(v);
            e = v.getEdgeTo(next);
            u = v;
            v = next;
        }
        // back at a: the walk must continue along the starting bond and enclose the face
        if (next != o || total < Math.PI || (convexOnly && !convex))
            return 0;
        int n = visited.size();
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < n; i++) {
            DPoint3 p = pos((MolAtom) visited.elementAt(i));
            x += p.x;
            y += p.y;
            z += p.z;
        }
        x /= n;
        y /= n;
        z /= n;
        double r = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            DPoint3 p = pos((MolAtom) visited.elementAt(i));
            DPoint3 q = pos((MolAtom) visited.elementAt((i + 1) % n));
            r = Math.min(r, distToLine(x, y, p, q));
        }
        cc[0] = x;
        cc[1] = y;
        cc[2] = z;
        cc[3] = 0.65 * r;
        return n;
    }

    private static boolean isArom(MolBond b) {
        int t = b.getType();
        return t == 4 || t == 6 || t == 7;
    }

    private static double distToLine(double x, double y, DPoint3 p, DPoint3 q) {
        double dx = q.x - p.x, dy = q.y - p.y, l = Math.sqrt(dx * dx + dy * dy);
        return l > 0 ? Math.abs((x - p.x) * dy - (y - p.y) * dx) / l : 0;
    }
}
