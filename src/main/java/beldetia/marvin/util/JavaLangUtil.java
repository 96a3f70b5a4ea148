package beldetia.marvin.util;

import java.io.IOException;
import java.util.BitSet;

/**
 * Helpers for exception chaining and bit sets.
 */
public class JavaLangUtil {
    public static RuntimeException newRuntimeException(Throwable cause) {
        return cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
    }

    public static IOException newIOException(String message, Throwable cause) {
        return new IOException(message, cause);
    }

    /**
     * Sets the cause of an exception unless it already has one.
     */
    public static void setCauseIfPossible(Throwable t, Throwable cause) {
        if (t.getCause() == null) {
            try {
                t.initCause(cause);
            } catch (IllegalStateException e) {
            }
        }
    }

    public static int nextSetBit(BitSet set, int from) {
        return set.nextSetBit(from);
    }
}
