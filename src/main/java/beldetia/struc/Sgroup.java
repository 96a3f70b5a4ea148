package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A group of atoms of a molecule (S-group). Types, as the callers use them: 0 superatom,
 * 1 multiple, 2 structure repeating unit, 8 mixture, 9 formulation, 10 data, 13 component.
 * <p>
 * The new group is registered in its molecule (and the molecules above it) at once; atoms
 * join and leave it through {@link Molecule#setSgroupParent}.
 */
public class Sgroup implements Serializable {
    private static final long serialVersionUID = 1L;

    protected Molecule parentMol;
    private final int type;
    /** The atoms of the group, in the order they were added. */
    protected List atoms = new ArrayList();
    private Sgroup parentSgroup;
    private List children = new ArrayList();
    private String subscript;

    public Sgroup(Molecule mol, int type) {
        this.type = type;
        parentMol = mol;
        if (mol != null)
            mol.registerSgroup(this);
    }

    public int getType() {
        return type;
    }

    public Molecule getParentMolecule() {
        return parentMol;
    }

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public void addChildSgroup(Sgroup sg) {
        if (sg != this && !children.contains(sg)) {
            if (sg.parentSgroup != null)
                sg.parentSgroup.children.remove(sg);
            children.add(sg);
            sg.parentSgroup = this;
        }
    }

    public int getChildSgroupCount() {
        return children.size();
    }

    public Sgroup getChildSgroup(int i) {
        return (Sgroup)children.get(i);
    }

    /** Detaches this group from its parent group and its children from it. */
    void detach() {
        if (parentSgroup != null)
            parentSgroup.children.remove(this);
        parentSgroup = null;
        for (int i = 0; i < children.size(); ++i)
            ((Sgroup)children.get(i)).parentSgroup = null;
        children.clear();
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return (MolAtom)atoms.get(i);
    }

    public MolAtom[] getAtomArray() {
        return (MolAtom[])atoms.toArray(new MolAtom[atoms.size()]);
    }

    /** True if the atom belongs to the group or stands for it. */
    protected boolean hasAtom(MolAtom a) {
        return atoms.contains(a);
    }

    protected void addAtom(MolAtom a) {
        if (!atoms.contains(a))
            atoms.add(a);
    }

    protected void removeAtom(MolAtom a) {
        atoms.remove(a);
    }

    /** Atoms of the group marked as attachment points. */
    public MolAtom[] getAttachAtoms() {
        List l = new ArrayList();
        for (int i = 0; i < atoms.size(); ++i)
            if (getAtom(i).getAttach() != 0)
                l.add(atoms.get(i));
        return (MolAtom[])l.toArray(new MolAtom[l.size()]);
    }

    /**
     * The atoms of the group with the bonds among them, as a selection that does not own them.
     */
    public SelectionMolecule getSgroupGraph() {
        SelectionMolecule sm = new SelectionMolecule();
        for (int i = 0; i < atoms.size(); ++i)
            sm.add(getAtom(i));
        List bonds = getInternalBonds();
        for (int i = 0; i < bonds.size(); ++i)
            sm.add((MolBond)bonds.get(i));
        return sm;
    }

    /** Takes the atoms (and, for groups that keep them, the bonds) of the given graph. */
    public void setSgroupGraph(SelectionMolecule sm) {
        atoms.clear();
        for (int i = 0; i < sm.getAtomCount(); ++i)
            atoms.add(sm.getAtom(i));
    }

    /** Bonds with both ends in the group. */
    protected List getInternalBonds() {
        List l = new ArrayList();
        for (int i = 0; i < atoms.size(); ++i) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); ++j) {
                MolBond b = a.getBond(j);
                if (atoms.contains(b.getOtherAtom(a)) && !l.contains(b))
                    l.add(b);
            }
        }
        return l;
    }

    /** Null only for a superatom group without a name. */
    public String getSubscript() {
        return subscript != null || type == 0 ? subscript : "";
    }

    public void setSubscript(String s) {
        subscript = s;
    }

    public String getSuperscript() {
        switch (type) {
            case 8: return "mix";
            case 9: return "f";
            case 13: return "c";
            default: return "";
        }
    }

    public boolean isExpanded() {
        return true;
    }

    /** Superatom and data groups are drawn without brackets. */
    public boolean hasBrackets() {
        return type != 0 && type != 10;
    }

    public boolean isBracketVisible() {
        return hasBrackets() && atoms.size() != 0;
    }

    /**
     * Copy for another molecule. Atoms found in the map are replaced by their images, the
     * others (atoms kept outside the graph) are taken by the subclass copy itself.
     */
    protected Sgroup cloneSgroup(Molecule mol, Map atomMap) {
        Sgroup sg = new Sgroup(mol, type);
        copyTo(sg, atomMap);
        return sg;
    }

    protected void copyTo(Sgroup sg, Map atomMap) {
        sg.subscript = subscript;
        sg.atoms.clear();
        for (int i = 0; i < atoms.size(); ++i)
            sg.atoms.add(map(atomMap, atoms.get(i)));
    }

    /** A new bond between the given atoms with the type and flags of b. */
    protected static MolBond copyBond(MolBond b, MolAtom a1, MolAtom a2) {
        MolBond nb = new MolBond(a1, a2, b.getType());
        nb.setFlags(b.getFlags(), -1);
        return nb;
    }

    protected static Object map(Map atomMap, Object o) {
        Object m = atomMap != null ? atomMap.get(o) : null;
        return m != null ? m : o;
    }
}
