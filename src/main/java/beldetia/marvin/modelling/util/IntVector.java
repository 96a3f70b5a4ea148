package beldetia.marvin.modelling.util;

/**
 * The modelling code's name for {@link beldetia.util.IntVector}; {@link #get()} returns the
 * elements as an array.
 */
public class IntVector extends beldetia.util.IntVector {
    private static final long serialVersionUID = 6004553064566216364L;

    public IntVector() {
    }

    public IntVector(int capacity) {
        super(capacity);
    }

    /** Returns the elements as a new array. */
    public int[] get() {
        return toArray();
    }
}
