package beldetia.marvin.modelling.util;

/** A canceller that can be raised and cleared. */
public interface Canceller extends SimpleCanceller {
    void set();

    void reset();
}
