package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;
import java.util.Vector;

/**
 * Joins a fragment to a molecule: fragment atoms lying within the stick distance of a molecule
 * atom (in the view frame) are merged into that atom.
 */
public class MolJoin {
    private final Molecule mol;
    private final MoleculeGraph frag;
    private final double stickdst;
    private final double mergedst;
    private final CTransform3D r3d;
    /** Pairs: even index a fragment atom, odd index the molecule atom it joins. */
    private final Vector pairs = new Vector();

    public MolJoin(Molecule mol, MoleculeGraph frag, double stickdst, double mergedst, Object unused, CTransform3D r3d) {
        this.mol = mol;
        this.frag = frag;
        this.stickdst = stickdst;
        this.mergedst = mergedst;
        this.r3d = r3d;
        update();
    }

    /** Recomputes the atom pairs for the current coordinates. */
    public void update() {
        pairs.removeAllElements();
        double d = Math.max(stickdst, mergedst) * 1.54;
        MolAtom[] atoms = mol.getAtomArray();
        Vector others = new Vector();
        for (int i = 0; i < atoms.length; ++i) {
            if (!frag.contains(atoms[i])) {
                others.addElement(atoms[i]);
            }
        }
        MolAtom[] oa = new MolAtom[others.size()];
        others.copyInto(oa);
        for (int i = 0; i < frag.getAtomCount(); ++i) {
            MolAtom fa = frag.getAtom(i);
            DPoint3 p = view(fa, r3d);
            MolAtom a = findNearAtom(oa, p.x, p.y, d, true, r3d);
            if (a != null && !pairs.contains(a)) {
                pairs.addElement(fa);
                pairs.addElement(a);
            }
        }
    }

    /**
     * Merges the paired atoms; a fragment that is not part of the molecule yet is added first.
     * With mergeAtoms false, only the fusion happens.
     */
    public void join(MoleculeGraph g, boolean mergeAtoms, boolean fuse) {
        if (g.getAtomCount() > 0 && g.getAtom(0).getParent() != mol) {
            mol.fuse(g);
        }
        if (!mergeAtoms) {
            return;
        }
        for (int i = 0; i < pairs.size(); i += 2) {
            MolAtom fa = (MolAtom) pairs.elementAt(i);
            MolAtom ma = (MolAtom) pairs.elementAt(i + 1);
            // A plain carbon of the fragment takes over the element of the molecule atom.
            mol.mergeNodes(ma, fa);
        }
        pairs.removeAllElements();
    }

    /** Highlights the atoms that will be joined. */
    public void hilitJoins(MolPainter p, MoleculeGraph m1, MoleculeGraph m2, double symcnt, Graphics g) {
        for (int i = 1; i < pairs.size(); i += 2) {
            p.hilitAtom((MolAtom) pairs.elementAt(i), 0.5, g);
        }
    }

    static DPoint3 view(MolAtom a, CTransform3D r3d) {
        DPoint3 p = a.getLocation();
        if (r3d != null) {
            r3d.transform(p);
        }
        return p;
    }

    /**
     * The atom nearest to (x,y) in the view frame within distance d, or null. With planar, the
     * depth is ignored; otherwise the pointer is taken to lie at z = 0.
     */
    public static MolAtom findNearAtom(MolAtom[] atoms, double x, double y, double d, boolean planar, CTransform3D r3d) {
        MolAtom best = null;
        double bd = d;
        for (int i = 0; i < atoms.length; ++i) {
            DPoint3 p = view(atoms[i], r3d);
            double dd = planar ? Math.hypot(p.x - x, p.y - y) : Math.sqrt((p.x - x) * (p.x - x) + (p.y - y) * (p.y - y) + p.z * p.z);
            if (dd < bd) {
                bd = dd;
                best = atoms[i];
            }
        }
        return best;
    }

    /** The bond nearest to (x,y) within d, measured from the bond segment in the view frame. */
    public static MolBond findNearBond(MolBond[] bonds, double x, double y, double d, CTransform3D r3d) {
        MolBond best = null;
        double bd = d;
        for (int i = 0; i < bonds.length; ++i) {
            double dd = segmentDistance(view(bonds[i].getAtom1(), r3d), view(bonds[i].getAtom2(), r3d), x, y);
            if (dd < bd) {
                bd = dd;
                best = bonds[i];
            }
        }
        return best;
    }

    /** Planar distance of (x,y) from the segment a-b. */
    public static double segmentDistance(DPoint3 a, DPoint3 b, double x, double y) {
        double dx = b.x - a.x, dy = b.y - a.y;
        double l2 = dx * dx + dy * dy;
        double t = l2 > 0 ? ((x - a.x) * dx + (y - a.y) * dy) / l2 : 0;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(a.x + t * dx - x, a.y + t * dy - y);
    }
}
