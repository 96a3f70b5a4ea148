/*
 * Offers only a cancellation query; Canceller adds set and reset.
 */
package beldetia.marvin.modelling.util;

public interface SimpleCanceller {
    boolean isCancelled();
}
