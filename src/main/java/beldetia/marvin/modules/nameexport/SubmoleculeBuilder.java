/*
 * Copies chosen atoms and bonds from a source Molecule into a new Molecule. add clones each source
 * atom once and caches the clone by its source index, so bonds and rings that share atoms reuse
 * the same copy. A static weak map links every clone back to its original, which lets the static
 * helpers map atoms across builders. The global molecule supplies indexes for those originals.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.WeakHashMap;

public class SubmoleculeBuilder {
    Molecule source;
    private Molecule to = new Molecule();
    /**
     * Entry i is the source index of the i-th atom added to the new molecule.
     */
    IntVector atomIndexMap = new IntVector();
    MolAtom[] atoms;
    /**
     * Stored as pairs, with room for as many calls to addAttachPoint as the source has atoms; one
     * more call overruns the array.
     */
    MolAtom[] attachPoints;
    int attachPointIndex;
    /**
     * Weak keys let an entry disappear once its clone is no longer referenced.
     */
    private static WeakHashMap originalAtoms = new WeakHashMap();
    public static Molecule globalMolecule;

    SubmoleculeBuilder(Molecule source) {
        this.source = source;
        this.atoms = new MolAtom[source.getAtomCount()];
        this.attachPoints = new MolAtom[source.getAtomCount() * 2];
    }

    Molecule getMolecule() {
        return this.to;
    }

    void addAttachPoint(MolAtom atom, MolAtom atom1) {
        this.attachPoints[this.attachPointIndex++] = atom;
        this.attachPoints[this.attachPointIndex++] = atom1;
    }

    void addBond(int index, int index1) {
        this.addBond(this.source.getAtom(index), this.source.getAtom(index1));
    }

    /**
     * The new bond copies the flags of the source bond, and no bond is added when the two copies
     * are already joined.
     */
    void addBond(MolAtom atom, MolAtom atom1) {
        MolBond sourceBond = atom.getEdgeTo(atom1);
        MolAtom newAtom = this.add(atom);
        MolAtom newAtom1 = this.add(atom1);
        if (newAtom.getEdgeTo(newAtom1) == null) {
            MolBond bond = new MolBond(newAtom, newAtom1, sourceBond.getFlags());
            this.to.add(bond);
        }

    }

    /**
     * Bonds consecutive atoms and closes the ring, so [3, 7, 9] gives 3-7, 7-9 and 9-3.
     */
    void addRing(int[] ring) {
        for(int i = 1; i < ring.length; ++i) {
            this.addBond(ring[i - 1], ring[i]);
        }

        this.addBond(ring[ring.length - 1], ring[0]);
    }

    MolAtom add(MolAtom atom) {
        int index = this.source.indexOf(atom);
        if (this.atoms[index] == null) {
            MolAtom copy = this.atoms[index] = (MolAtom)atom.clone();
            Chem.standardValence(atom.getAtno());
            Chem.standardValence(copy.getAtno());
            this.to.add(copy);
            this.atomIndexMap.add(index);
            originalAtoms.put(copy, atom);
        }

        return this.atoms[index];
    }

    /**
     * Adds the atom if needed and returns its position in the new molecule.
     */
    int getNewIndex(int index) {
        return this.to.indexOf(this.add(this.source.getAtom(index)));
    }

    public static MolAtom originalAtom(MolAtom atom) {
        Object original = originalAtoms.get(atom);
        return original == null ? atom : (MolAtom)original;
    }

    /**
     * Scans from the last atom to the first and returns the atom whose original is the given atom,
     * or null if none matches.
     */
    public static MolAtom localAtom(MolAtom atom, Molecule molecule) {
        int atomCount = molecule.getAtomCount();

        while(--atomCount >= 0) {
            MolAtom local = molecule.getAtom(atomCount);
            if (originalAtom(local) == atom) {
                return local;
            }
        }

        return null;
    }

    public static void setParentAtom(MolAtom atom, MolAtom parent) {
        atom.setQProp("parentAtom", parent);
    }

    /**
     * Falls back to the atom itself when no "parentAtom" property is set.
     */
    static MolAtom getParentAtom(MolAtom atom) {
        MolAtom parent = (MolAtom)atom.getQProp("parentAtom");
        return parent != null ? parent : atom;
    }

    /**
     * Resolves the original first, so a clone of a clone maps straight to the root original.
     */
    public static void setOriginalAtom(MolAtom atom, MolAtom original) {
        original = originalAtom(original);
        originalAtoms.put(atom, original);
    }

    /**
     * Returns -2 when globalMolecule is unset and -3 when originalAtom yields null. Otherwise it
     * returns the index of the root original in globalMolecule.
     */
    public static int indexOf(MolAtom atom) {
        if (globalMolecule == null) {
            return -2;
        } else {
            MolAtom original = originalAtom(atom);
            return original == null ? -3 : globalMolecule.indexOf(original);
        }
    }
}
