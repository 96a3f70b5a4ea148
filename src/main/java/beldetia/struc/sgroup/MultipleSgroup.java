/*
 * Expands a repeating unit into multiplier copies laid out to the right, and contracts them back
 * to the single unit. While expanded, the atoms list holds the unit atoms plus every copy atom,
 * appended copy after copy in unit order; contract relies on that order to map copy atoms back to
 * unit atoms. Both operations edit the parent graph of the first unit atom and flip expanded, so
 * each acts only from the opposite state.
 */
package beldetia.struc.sgroup;

import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A repeating unit written once with a multiplier. Expanded, the group holds all copies and the
 * first copy is the repeating unit; contracted, only the repeating unit is left.
 */
public class MultipleSgroup extends Sgroup implements Expandable {
    private static final long serialVersionUID = 1L;

    /**
     * Repeating unit atoms in a fixed order; index i in each copy array matches index i here.
     */
    private List rpu = new ArrayList();
    private int multiplier;
    private boolean expanded;

    public MultipleSgroup(Molecule mol, boolean expanded) {
        super(mol, 1);
        this.expanded = expanded;
    }

    public void setMultiplier(int n) {
        multiplier = n;
        setSubscript(String.valueOf(n));
    }

    public void setRepeatingUnitAtom(MolAtom a, boolean add) {
        if (!add)
            rpu.remove(a);
        else if (!rpu.contains(a))
            rpu.add(a);
    }

    public int getRepeatingUnitAtomCount() {
        return rpu.size();
    }

    public MolAtom getRepeatingUnitAtom(int i) {
        return (MolAtom)rpu.get(i);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Removes the copies. Bonds from the j-th copy atom to atoms outside the group go to the
     * repeating unit atom j modulo the unit size.
     */
    public boolean contract(int flags) {
        int n = rpu.size();
        if (!expanded || n == 0 || getRepeatingUnitAtom(0).getParent() == null)
            return false;
        CGraph g = getRepeatingUnitAtom(0).getParent();
        // A zero multiplier is derived from the atom count: 9 atoms with a 3-atom unit gives 3.
        if (multiplier == 0)
            setMultiplier(atoms.size() / n);
        List extra = new ArrayList(atoms);
        extra.removeAll(rpu);
        for (int j = 0; j < extra.size(); ++j) {
            MolAtom e = (MolAtom)extra.get(j);
            // Copy atoms were appended in unit order, so extra atom j copies unit atom j % n; with
            // n = 3, extra atom 4 maps to unit atom 1.
            MolAtom r = getRepeatingUnitAtom(j % n);
            // Walks the bonds from the last one down, since bonds are removed inside the loop.
            for (int k = e.getBondCount() - 1; k >= 0; --k) {
                MolBond b = e.getBond(k);
                MolAtom o = b.getOtherAtom(e);
                // An outside bond moves to the matching unit atom unless that pair is already
                // bonded, so each pair keeps one bond; bonds to other group atoms are just
                // dropped.
                if (!atoms.contains(o) && !r.isBoundTo(o))
                    g.add(copyBond(b, r, o));
                g.removeEdge(b);
            }
            g.removeNode(e, 0);
        }
        atoms.removeAll(extra);
        expanded = false;
        return true;
    }

    /**
     * Adds multiplier - 1 copies of the repeating unit side by side to the right. If the unit
     * has exactly two bonds out of the group, the copies are chained through them head to tail.
     */
    public boolean expand(int flags) {
        int n = rpu.size();
        if (expanded || multiplier < 2 || n == 0 || getRepeatingUnitAtom(0).getParent() == null)
            return false;
        CGraph g = getRepeatingUnitAtom(0).getParent();
        List inner = new ArrayList(), cross = new ArrayList();
        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
        for (int i = 0; i < n; ++i) {
            MolAtom a = getRepeatingUnitAtom(i);
            xmin = Math.min(xmin, a.getX());
            xmax = Math.max(xmax, a.getX());
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond b = a.getBond(k);
                // A bond with both ends in the unit is seen from each end, so inner is
                // deduplicated; a crossing bond is seen once.
                if (!rpu.contains(b.getOtherAtom(a)))
                    cross.add(b);
                else if (!inner.contains(b))
                    inner.add(b);
            }
        }
        // Exactly two crossing bonds make a chain: the first is the head, the second the tail, and
        // ih and it are the unit indices of their inner atoms.
        boolean chain = cross.size() == 2;
        MolBond head = chain ? (MolBond)cross.get(0) : null, tail = chain ? (MolBond)cross.get(1) : null;
        int ih = chain ? rpu.indexOf(rpu.contains(head.getAtom1()) ? head.getAtom1() : head.getAtom2()) : -1;
        int it = chain ? rpu.indexOf(rpu.contains(tail.getAtom1()) ? tail.getAtom1() : tail.getAtom2()) : -1;
        // Copy spacing is the unit's width plus a 1.54 gap: a unit spanning x 0 to 2.5 gives w =
        // 4.04.
        double w = xmax - xmin + 1.54;
        MolAtom[] prev = getAtomArrayOf(rpu);
        for (int c = 1; c < multiplier; ++c) {
            MolAtom[] cur = new MolAtom[n];
            for (int i = 0; i < n; ++i) {
                cur[i] = (MolAtom)prev[i].clone();
                cur[i].setXYZ(prev[i].getX() + w, prev[i].getY(), prev[i].getZ());
                g.add(cur[i]);
                atoms.add(cur[i]);
            }
            for (int i = 0; i < inner.size(); ++i) {
                MolBond b = (MolBond)inner.get(i);
                // Rebuilds each inner bond between the copy atoms at the same unit indices.
                g.add(copyBond(b, cur[rpu.indexOf(b.getAtom1())], cur[rpu.indexOf(b.getAtom2())]));
            }
            if (chain)
                g.add(copyBond(tail, prev[it], cur[ih]));
            prev = cur;
        }
        if (chain) {
            // Moves the original tail bond so the outside atom hangs on the last copy's tail atom.
            MolAtom o = tail.getOtherAtom((MolAtom)rpu.get(it));
            g.removeEdge(tail);
            g.add(copyBond(tail, prev[it], o));
        }
        expanded = true;
        return true;
    }

    private static MolAtom[] getAtomArrayOf(List l) {
        return (MolAtom[])l.toArray(new MolAtom[l.size()]);
    }

    protected Sgroup cloneSgroup(Molecule mol, Map atomMap) {
        MultipleSgroup c = new MultipleSgroup(mol, expanded);
        copyTo(c, atomMap);
        c.multiplier = multiplier;
        for (int i = 0; i < rpu.size(); ++i)
            c.rpu.add(map(atomMap, rpu.get(i)));
        return c;
    }
}
