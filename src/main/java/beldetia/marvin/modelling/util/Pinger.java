package beldetia.marvin.modelling.util;

/** Callback without arguments. */
public interface Pinger {
    void ping();
}
