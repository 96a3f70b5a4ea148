/*
 * Wraps a MolAtom as a pointed object; getAtom casts the contained object back.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;

/** A pointed MolAtom. */
public class AtomPO extends PointedObject {
    public AtomPO(MolAtom o) {
        super(o);
    }

    public MolAtom getAtom() {
        return (MolAtom) getContainedObject();
    }
}
