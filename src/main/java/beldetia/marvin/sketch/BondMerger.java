package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;

/**
 * Computes the transformation that lays one bond onto another (first atom on first atom, second
 * on second), rotating in the view plane and scaling to the target length.
 */
public class BondMerger {
    private final CTransform3D transform = new CTransform3D();

    public BondMerger(MolBond target, MolBond moved, CTransform3D r3d) {
        DPoint3 t1 = MolJoin.view(target.getAtom1(), r3d), t2 = MolJoin.view(target.getAtom2(), r3d);
        DPoint3 m1 = MolJoin.view(moved.getAtom1(), r3d), m2 = MolJoin.view(moved.getAtom2(), r3d);
        double angle = Math.atan2(t2.y - t1.y, t2.x - t1.x) - Math.atan2(m2.y - m1.y, m2.x - m1.x);
        double lm = Math.hypot(m2.x - m1.x, m2.y - m1.y);
        double scale = lm > 0 ? Math.hypot(t2.x - t1.x, t2.y - t1.y) / lm : 1;
        DPoint3 a1 = target.getAtom1().getLocation();
        DPoint3 b1 = moved.getAtom1().getLocation();
        // move m1 to the origin, scale and rotate, then move to t1
        CTransform3D t = new CTransform3D();
        t.setTranslation(-b1.x, -b1.y, -b1.z);
        CTransform3D r = new CTransform3D();
        r.setRotation(0, 0, 1, angle);
        r.setScale(scale);
        r.mul(t);
        transform.setTranslation(a1.x, a1.y, a1.z);
        transform.mul(r);
    }

    public CTransform3D getTransform() {
        return transform;
    }

    /** True if the bonds point in opposite directions in the view plane. */
    public static boolean areInOppositeDirection(MolBond b1, MolBond b2, CTransform3D r3d) {
        DPoint3 p1 = MolJoin.view(b1.getAtom1(), r3d), p2 = MolJoin.view(b1.getAtom2(), r3d);
        DPoint3 q1 = MolJoin.view(b2.getAtom1(), r3d), q2 = MolJoin.view(b2.getAtom2(), r3d);
        return (p2.x - p1.x) * (q2.x - q1.x) + (p2.y - p1.y) * (q2.y - q1.y) < 0;
    }
}
