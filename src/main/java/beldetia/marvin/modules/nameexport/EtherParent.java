package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A lone chalcogen joining two parts (Ph-O-Ph). The part chosen as parent takes it as a
 * substituent, and the other part becomes the substituent of the ether: phenoxy.
 */
class EtherParent extends EtherSubstituent {
    private final Part p, q;
    /** The chalcogen in the original molecule. */
    private final MolAtom atom;

    EtherParent(Molecule mol, MolAtom root, int atno, Part p, Part q, MolAtom atom) {
        super(root, atom, null);
        this.p = p;
        this.q = q;
        this.atom = atom;
    }

    /** The other part becomes the substituent, bonded through the chalcogen with a yl ending. */
    void setParent(Part parent) {
        this.parent = parent;
        substituent = parent == p ? q : p;
        substituent.parent = this;
        substituent.root = atom;
        if (substituent instanceof SimplePart && substituent.originalMolecule != null) {
            SimplePart sp = (SimplePart)substituent;
            for (int i = atom.getEdgeCount(); --i >= 0;) {
                MolAtom local = SubmoleculeBuilder.localAtom((MolAtom)atom.getLigand(i), sp.originalMolecule);
                if (local != null && sp.modifiers.getEnding() == null) {
                    sp.radical = local;
                    sp.modifiers.setEnding(sp.originalMolecule.indexOf(local), "yl");
                }
            }
        }
    }

    Part getSubstituent() {
        return substituent;
    }
}
