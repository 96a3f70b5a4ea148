package beldetia.marvin.modules;

import beldetia.struc.MolAtom;

/**
 * Node of the hierarchical digraph that Parity builds around a stereo centre to rank its
 * neighbours by the CIP rules. A node stands for an atom (or a duplicate atom of a multiple bond
 * or a ring closure, which has no branches of its own), an implicit hydrogen, or the averaged
 * neighbour of aromatic bonds; the latter two are given by their weight alone.
 */
public class DiGraphElement {
    private MolAtom atom;
    private boolean duplicate;
    private int weight;
    private int order;
    private DiGraphElement[] branches;

    /** The root, standing for the stereo centre. */
    public DiGraphElement() {
    }

    /**
     * An element known by its weight: 10000 times the atomic number (possibly averaged).
     */
    public DiGraphElement(int weight) {
        this.weight = weight;
    }

    public DiGraphElement(MolAtom atom, int parity) {
        this(atom, parity, false);
    }

    /** A duplicate atom. */
    public DiGraphElement(MolAtom atom, boolean duplicate) {
        this(atom, 0, duplicate);
    }

    /**
     * An atom; its weight orders by atomic number first, then mass number, then parity.
     */
    public DiGraphElement(MolAtom atom, int parity, boolean duplicate) {
        this.atom = atom;
        this.duplicate = duplicate;
        weight = atom.getAtno() * 10000 + atom.getMassno() * 8 + ((parity >> 4) & 3);
    }

    public int getWeight() {
        return weight;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public DiGraphElement[] getBranches() {
        return branches;
    }

    public void setBranches(DiGraphElement[] branches) {
        this.branches = branches;
    }

    /**
     * The branch of an atom (not one of its duplicates), or null.
     */
    public DiGraphElement getBranch(MolAtom a) {
        if (branches != null)
            for (int i = 0; i < branches.length; ++i)
                if (branches[i].atom == a && !branches[i].duplicate)
                    return branches[i];
        return null;
    }
}
