/*
 * Wraps a MolBond as a pointed object; getBond casts the contained object back.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MolBond;

/** A pointed MolBond. */
public class BondPO extends PointedObject {
    public BondPO(MolBond o) {
        super(o);
    }

    public MolBond getBond() {
        return (MolBond) getContainedObject();
    }
}
