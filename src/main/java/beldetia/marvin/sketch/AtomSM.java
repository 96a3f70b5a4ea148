/*
 * Drawing mode that holds a one-atom prototype molecule and applies it on button release, either
 * to the pointed atom or as a new atom at the pointer. Two modes count as equal when their
 * prototypes agree in atom number, charge, query flag and query string.
 */
package beldetia.marvin.sketch;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Atom drawing mode: a click on empty space adds the atom, a click on an atom changes it to
 * this element. Atom number 0 with a charge (the +/- buttons) changes the charge of the
 * pointed atom instead.
 */
public class AtomSM extends MoleculeSM {
    private static final long serialVersionUID = 1L;

    public AtomSM(MolEditor editor, MolAtom atom) {
        super(editor, new Molecule(null, (MolAtom) atom.clone()));
        molecule.setDim(2);
    }

    public AtomSM(AtomSM sm) {
        super(sm);
    }

    public Object clone() {
        return new AtomSM(this);
    }

    public MolAtom getAtom() {
        return molecule.getAtom(0);
    }

    public Molecule getMol() {
        return molecule;
    }

    public boolean containedObjectEquals(SketchMode sm) {
        if (!(sm instanceof AtomSM)) {
            return false;
        }
        MolAtom a = ((AtomSM) sm).getAtom(), b = getAtom();
        // Query strings are compared so that two nulls count as equal and a null never equals a
        // string.
        return a.getAtno() == b.getAtno() && a.getCharge() == b.getCharge() && a.isQuery() == b.isQuery()
                && (a.getQuerystr() == null ? b.getQuerystr() == null : a.getQuerystr().equals(b.getQuerystr()));
    }

    public boolean isFloatingObjectPainted() {
        return false;
    }

    public boolean canPointToAtom() {
        return true;
    }

    public boolean canPointToBond() {
        return false;
    }

    public int buttonDown(boolean jma, int mod) {
        getEditor().edit0(14);
        return 1;
    }

    public boolean pointerMove(int mod) {
        return true;
    }

    public boolean pointerDrag(int mod) {
        return false;
    }

    public int buttonUp(int mod, boolean copymode) {
        MolEditor editor = getEditor();
        MolAtom proto = getAtom();
        PointedObject po = editor.getPointedObject();
        Molecule mol = editor.getMol();
        synchronized (mol.getLock()) {
            if (po instanceof AtomPO) {
                MolAtom a = ((AtomPO) po).getAtom();
                // Atom number 0 without a query is a charge step: a pointed atom of charge +1 and
                // a prototype of charge -1 give charge 0.
                if (proto.getAtno() == 0 && !proto.isQuery()) {
                    a.setCharge(a.getCharge() + proto.getCharge());
                } else {
                    a.setAtno(proto.getAtno());
                    a.setCharge(proto.getCharge());
                    a.setQuerystr(proto.getQuerystr());
                    a.setList(proto.getList());
                }
                a.valenceCheck();
            } else if (proto.getAtno() != 0 || proto.isQuery()) {
                MolAtom a = (MolAtom) proto.clone();
                DPoint3 p = editor.getPointerPos();
                // Z is taken from the pointer only in 3D editing; otherwise it is 0.
                a.setXYZ(p.x, p.y, editor.getMolDim() == 3 ? p.z : 0);
                // A molecule of dimension 0 becomes 2D when an atom is added.
                if (mol.getDim() == 0) {
                    mol.setDim(2);
                }
                mol.add(a);
            } else {
                return 0;
            }
        }
        // Reached only when an atom was changed or added.
        editor.historize();
        return 2;
    }
}
