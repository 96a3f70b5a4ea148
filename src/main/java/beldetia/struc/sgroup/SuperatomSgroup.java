package beldetia.struc.sgroup;

import beldetia.struc.CGraph;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abbreviated group. When contracted, its superatom stands in the molecule for the group's
 * atoms, which are kept here with their bonds; expanding puts them back around the superatom.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = 1L;

    private SgroupAtom superatom;
    private boolean expanded;
    /** While contracted: the bonds among the group atoms. */
    private List bonds = new ArrayList();
    /** While contracted: inner and outer ends of the bonds that left the group. */
    private List xin = new ArrayList(), xout = new ArrayList();
    /** While contracted: where the superatom was put, the reference for expanding. */
    private DPoint3 anchor;

    public SuperatomSgroup(Molecule mol, boolean expanded) {
        super(mol, 0);
        this.expanded = expanded;
        superatom = new SgroupAtom(this);
    }

    public SgroupAtom getSuperAtom() {
        return superatom;
    }

    public boolean isExpanded() {
        return expanded;
    }

    protected boolean hasAtom(MolAtom a) {
        return (!expanded && a == superatom) || super.hasAtom(a);
    }

    protected List getInternalBonds() {
        return expanded ? super.getInternalBonds() : new ArrayList(bonds);
    }

    public void setSgroupGraph(SelectionMolecule sm) {
        super.setSgroupGraph(sm);
        bonds.clear();
        for (int i = 0; i < sm.getBondCount(); ++i)
            bonds.add(sm.getBond(i));
    }

    /**
     * Replaces the group's atoms by the superatom, placed on the first atom that has a bond out
     * of the group (or on the centre). Bonds leaving the group move to the superatom.
     */
    public boolean contract(int flags) {
        if (!expanded || atoms.isEmpty())
            return false;
        CGraph g = getAtom(0).getParent();
        if (g == null)
            return false;
        bonds = super.getInternalBonds();
        xin.clear();
        xout.clear();
        List xbonds = new ArrayList();
        for (int i = 0; i < atoms.size(); ++i) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); ++j) {
                MolBond b = a.getBond(j);
                MolAtom o = b.getOtherAtom(a);
                if (!atoms.contains(o)) {
                    xbonds.add(b);
                    xin.add(a);
                    xout.add(o);
                }
            }
        }
        anchor = xin.isEmpty() ? center(atoms) : ((MolAtom)xin.get(0)).getLocation();
        for (int i = 0; i < bonds.size(); ++i)
            g.removeEdge((MolBond)bonds.get(i));
        superatom.setXYZ(anchor.x, anchor.y, anchor.z);
        g.add(superatom);
        for (int i = 0; i < xbonds.size(); ++i) {
            MolBond b = (MolBond)xbonds.get(i);
            MolAtom o = (MolAtom)xout.get(i);
            g.removeEdge(b);
            if (!superatom.isBoundTo(o))
                g.add(copyBond(b, superatom, o));
        }
        for (int i = 0; i < atoms.size(); ++i)
            g.removeNode(getAtom(i), 0);
        expanded = false;
        // contracted neighbour groups that recorded atoms of this group now see the superatom
        Sgroup[] sgs = parentMol != null ? parentMol.getSgroupArray() : new Sgroup[0];
        for (int i = 0; i < sgs.length; ++i)
            if (sgs[i] instanceof SuperatomSgroup && sgs[i] != this)
                for (int k = 0; k < ((SuperatomSgroup)sgs[i]).xout.size(); ++k)
                    if (atoms.contains(((SuperatomSgroup)sgs[i]).xout.get(k)))
                        ((SuperatomSgroup)sgs[i]).xout.set(k, superatom);
        return true;
    }

    /**
     * Puts the atoms back, shifted so that they keep their place relative to the superatom, and
     * moves the superatom's bonds to the atoms they came from (or to the attachment atoms).
     */
    public boolean expand(int flags) {
        CGraph g = superatom.getParent();
        if (expanded || atoms.isEmpty() || g == null)
            return false;
        MolAtom[] att = getAttachAtoms();
        DPoint3 ref = anchor != null ? anchor : att.length > 0 ? att[0].getLocation() : center(atoms);
        DPoint3 s = superatom.getLocation();
        int n = superatom.getBondCount();
        MolBond[] sb = new MolBond[n];
        for (int i = 0; i < n; ++i)
            sb[i] = superatom.getBond(i);
        for (int i = 0; i < n; ++i)
            g.removeEdge(sb[i]);
        g.removeNode(superatom, 0);
        for (int i = 0; i < atoms.size(); ++i) {
            MolAtom a = getAtom(i);
            a.setXYZ(a.getX() + s.x - ref.x, a.getY() + s.y - ref.y, a.getZ() + s.z - ref.z);
            g.add(a);
        }
        for (int i = 0; i < bonds.size(); ++i)
            g.add((MolBond)bonds.get(i));
        for (int i = 0; i < n; ++i) {
            MolAtom o = sb[i].getOtherAtom(superatom);
            int k = xout.indexOf(o);
            MolAtom in = k >= 0 ? (MolAtom)xin.get(k)
                    : att.length > 0 ? att[Math.min(i, att.length - 1)] : getAtom(0);
            g.add(copyBond(sb[i], in, o));
            // a contracted neighbour group now sees the atom instead of the superatom
            if (o instanceof SgroupAtom && ((SgroupAtom)o).getSgroup() instanceof SuperatomSgroup) {
                List x = ((SuperatomSgroup)((SgroupAtom)o).getSgroup()).xout;
                if (x.indexOf(superatom) >= 0)
                    x.set(x.indexOf(superatom), in);
            }
        }
        bonds.clear();
        xin.clear();
        xout.clear();
        anchor = null;
        expanded = true;
        return true;
    }

    private static DPoint3 center(List l) {
        DPoint3 p = new DPoint3();
        for (int i = 0; i < l.size(); ++i) {
            MolAtom a = (MolAtom)l.get(i);
            p.x += a.getX() / l.size();
            p.y += a.getY() / l.size();
            p.z += a.getZ() / l.size();
        }
        return p;
    }

    protected Sgroup cloneSgroup(Molecule mol, Map atomMap) {
        SuperatomSgroup c = new SuperatomSgroup(mol, expanded);
        Map m = atomMap != null ? new HashMap(atomMap) : new HashMap();
        if (!expanded)
            for (int i = 0; i < atoms.size(); ++i)
                if (!m.containsKey(atoms.get(i)))
                    m.put(atoms.get(i), getAtom(i).clone());
        copyTo(c, m);
        SgroupAtom sa = (SgroupAtom)m.get(superatom);
        c.superatom = sa != null ? sa : (SgroupAtom)superatom.clone();
        c.superatom.setSgroup(c);
        for (int i = 0; i < bonds.size(); ++i) {
            MolBond b = (MolBond)bonds.get(i);
            c.bonds.add(copyBond(b, (MolAtom)map(m, b.getAtom1()), (MolAtom)map(m, b.getAtom2())));
        }
        for (int i = 0; i < xin.size(); ++i) {
            c.xin.add(map(m, xin.get(i)));
            c.xout.add(map(m, xout.get(i)));
        }
        c.anchor = anchor != null ? new DPoint3(anchor) : null;
        return c;
    }
}
