/*
 * A Part that carries substituent parts. Each call to setSubstituents makes every new part point
 * back to this one as its parent, appends the parts to any already held, and resets the cached
 * prefix name so it is rebuilt with them.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

abstract class SubstituablePart extends Part {
    Part[] substituents;

    SubstituablePart(Molecule molecule) {
        super(molecule);
    }

    SubstituablePart(MolAtom atom) {
        super(atom);
    }

    /**
     * The default never lets a locant be omitted.
     */
    boolean canOmitLocant(int locant) {
        return false;
    }

    /**
     * A null list is ignored.
     */
    void setSubstituents(List list) {
        if (list != null) {
            this.setSubstituents((Part[])list.toArray(new Part[list.size()]));
        }
    }

    void setSubstituents(Part[] substituents) {
        // The update step of the loop sets parent for each part, from last to first.
        for(int i = substituents.length; --i >= 0; substituents[i].parent = this) {
        }

        if (this.substituents == null) {
            this.substituents = substituents;
        } else {
            Part[] previous = this.substituents;
            this.substituents = new Part[previous.length + substituents.length];
            System.arraycopy(previous, 0, this.substituents, 0, previous.length);
            System.arraycopy(substituents, 0, this.substituents, previous.length, substituents.length);
        }

        this.resetPrefixName();
    }

    /**
     * Appends one part through setSubstituents, which also re-parents it and resets the prefix
     * name.
     */
    void addSubstituent(Part part, int locant) {
        this.setSubstituents(new Part[]{part});
    }
}
