package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Graphics;
import java.awt.Point;

/**
 * Bond drawing mode. A click on empty space adds a bond; a click on an atom adds a bond in the
 * free direction; a drag from an atom or from empty space ends at the pointed atom or at the
 * pointer; a click on a bond sets its type (a single-bond mode steps single, double, triple).
 */
public class BondSM extends MoleculeSM {
    private static final long serialVersionUID = 1L;

    private transient DPoint3 start;

    public BondSM(MolEditor editor, int flags) {
        super(editor, MolEditor.getBondMol(flags));
    }

    public BondSM(MolEditor editor, MolBond bond) {
        this(editor, bond.getFlags());
        molecule.getAtom(0).setAtno(bond.getAtom1().getAtno());
        molecule.getAtom(1).setAtno(bond.getAtom2().getAtno());
    }

    public BondSM(BondSM sm) {
        super(sm);
    }

    public Object clone() {
        return new BondSM(this);
    }

    public Molecule getMol() {
        return molecule;
    }

    /** The bond flags of this mode. */
    public int getType() {
        return molecule.getBond(0).getFlags();
    }

    public boolean containedObjectEquals(SketchMode sm) {
        return sm instanceof BondSM && ((BondSM) sm).getType() == getType();
    }

    public boolean isFloatingObjectPainted() {
        return false;
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return start == null;
    }

    public int buttonDown(boolean jma, int mod) {
        MolEditor editor = getEditor();
        editor.edit0(14);
        PointedObject po = editor.getPointedObject();
        editor.jointAtom = po instanceof AtomPO ? ((AtomPO) po).getAtom() : null;
        start = editor.jointAtom != null ? editor.jointAtom.getLocation() : editor.getPointerPos();
        return 1;
    }

    public boolean pointerMove(int mod) {
        return true;
    }

    public boolean pointerDrag(int mod) {
        return start != null;
    }

    public void paintTemps1(Graphics g) {
        MolEditor editor = getEditor();
        if (start == null || !editor.isDragged()) {
            return;
        }
        MolPainter p = editor.getPainter();
        DPoint3 e = end(editor);
        Point a = p.calcGP(start.x, start.y, start.z), b = p.calcGP(e.x, e.y, e.z);
        g.setColor(p.getCommon().getForeground());
        g.drawLine(a.x, a.y, b.x, b.y);
    }

    /** The end point of a dragged bond: the pointed atom, or the pointer at one bond length. */
    private DPoint3 end(MolEditor editor) {
        PointedObject po = editor.getPointedObject();
        if (po instanceof AtomPO && ((AtomPO) po).getAtom() != editor.jointAtom) {
            return ((AtomPO) po).getAtom().getLocation();
        }
        DPoint3 p = editor.getPointerPos();
        double dx = p.x - start.x, dy = p.y - start.y, l = Math.hypot(dx, dy);
        if (l < 1e-6) {
            return new DPoint3(start.x + 1.54, start.y, start.z);
        }
        // snap to 30 degree steps
        double ang = Math.round(Math.atan2(dy, dx) / (Math.PI / 6)) * (Math.PI / 6);
        return new DPoint3(start.x + 1.54 * Math.cos(ang), start.y + 1.54 * Math.sin(ang), start.z);
    }

    public int buttonUp(int mod, boolean copymode) {
        MolEditor editor = getEditor();
        if (start == null) {
            return 0;
        }
        Molecule mol = editor.getMol();
        MolBond proto = molecule.getBond(0);
        int flags = proto.getFlags();
        PointedObject po = editor.getPointedObject();
        MolAtom a1 = editor.jointAtom;
        synchronized (mol.getLock()) {
            if (mol.getDim() == 0) {
                mol.setDim(2);
            }
            if (!editor.isDragged() && a1 == null && po instanceof BondPO) {
                MolBond b = ((BondPO) po).getBond();
                if (flags == 1 && b.getFlags() <= 3 && b.getFlags() >= 1) {
                    b.setFlags(b.getFlags() % 3 + 1);
                } else if ((flags & 0x18) != 0 && (b.getFlags() & ~0x18) == (flags & ~0x18) && (b.getFlags() & 0x18) == (flags & 0x18)) {
                    b.swap();
                } else {
                    b.setFlags(flags);
                }
            } else {
                MolAtom a2 = null;
                if (a1 == null) {
                    a1 = newAtom(0, start);
                    mol.add(a1);
                }
                if (editor.isDragged()) {
                    if (po instanceof AtomPO && ((AtomPO) po).getAtom() != a1) {
                        a2 = ((AtomPO) po).getAtom();
                    } else {
                        a2 = newAtom(1, end(editor));
                    }
                } else {
                    a2 = newAtom(1, freePosition(mol, a1));
                }
                MolBond old = a1.getEdgeTo(a2);
                if (old != null) {
                    old.setFlags(flags);
                } else {
                    if (a2.getParent() != mol) {
                        mol.add(a2);
                    }
                    mol.add(new MolBond(a1, a2, flags));
                }
            }
            a1 = null;
        }
        start = null;
        editor.jointAtom = null;
        editor.historize();
        return 2;
    }

    private MolAtom newAtom(int i, DPoint3 p) {
        MolAtom a = new MolAtom(molecule.getAtom(i).getAtno(), p.x, p.y, p.z);
        return a;
    }

    /**
     * The place of a new neighbour of the atom, one bond length away: zigzag for a chain end,
     * otherwise the bisector of the largest free angle; 30 degrees for an isolated atom.
     */
    static DPoint3 freePosition(Molecule mol, MolAtom a) {
        DPoint3 c = a.getLocation();
        double ang;
        int n = a.getBondCount();
        if (n == 0) {
            ang = Math.PI / 6;
        } else if (n == 1) {
            MolAtom o = a.getBond(0).getOtherAtom(a);
            DPoint3 q = o.getLocation();
            double base = Math.atan2(q.y - c.y, q.x - c.x);
            double a1 = base + 2 * Math.PI / 3, a2 = base - 2 * Math.PI / 3;
            ang = crowd(mol, c, a1) <= crowd(mol, c, a2) ? a1 : a2;
        } else {
            double[] la = MolPainter.getLargestBondAngle2D(a);
            ang = la[0] + la[1] / 2;
        }
        return new DPoint3(c.x + 1.54 * Math.cos(ang), c.y + 1.54 * Math.sin(ang), c.z);
    }

    /** Closeness of the other atoms to the point at one bond length in the given direction. */
    private static double crowd(Molecule mol, DPoint3 c, double ang) {
        double x = c.x + 1.54 * Math.cos(ang), y = c.y + 1.54 * Math.sin(ang), s = 0;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom b = mol.getAtom(i);
            s += 1 / (0.01 + Math.hypot(b.getX() - x, b.getY() - y));
        }
        return s;
    }
}
