package beldetia.marvin.modelling.util;

/** Mutable int holder, used as an output parameter. */
public class IntegerBuffer {
    public int i;
}
