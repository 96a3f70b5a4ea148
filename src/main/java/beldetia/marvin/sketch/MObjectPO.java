/*
 * Wraps a graphical document object as a pointed item and gives it back through a typed getter.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MObject;

/** A pointed MObject. */
public class MObjectPO extends PointedObject {
    public MObjectPO(MObject o) {
        super(o);
    }

    public MObject getMObject() {
        return (MObject) getContainedObject();
    }
}
