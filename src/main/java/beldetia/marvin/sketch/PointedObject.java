package beldetia.marvin.sketch;

/**
 * The object under the pointer: an atom, a bond, an S-group or a graphical object.
 */
public abstract class PointedObject {
    private final Object object;

    protected PointedObject(Object object) {
        this.object = object;
    }

    public Object getContainedObject() {
        return object;
    }

    public boolean equals(Object o) {
        return o instanceof PointedObject && ((PointedObject) o).object == object;
    }

    public int hashCode() {
        return System.identityHashCode(object);
    }
}
