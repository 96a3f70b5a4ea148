/*
 * Wraps an Sgroup as a pointed object and returns it typed through getSgroup.
 */
package beldetia.marvin.sketch;

import beldetia.struc.Sgroup;

/** A pointed Sgroup. */
public class SgroupPO extends PointedObject {
    public SgroupPO(Sgroup o) {
        super(o);
    }

    public Sgroup getSgroup() {
        return (Sgroup) getContainedObject();
    }
}
