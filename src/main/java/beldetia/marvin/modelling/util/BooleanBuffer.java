package beldetia.marvin.modelling.util;

/** Mutable boolean holder, used as an output parameter or a shared flag. */
public class BooleanBuffer {
    public boolean b;

    public BooleanBuffer(boolean b) {
        this.b = b;
    }
}
