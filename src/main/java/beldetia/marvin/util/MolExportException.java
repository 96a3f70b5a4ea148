/*
 * Signals a failed molecule export; as an IOException, it is caught by ordinary I/O error
 * handling.
 */
package beldetia.marvin.util;

import java.io.IOException;

/**
 * Molecule export error.
 */
public class MolExportException extends IOException {
    public MolExportException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, returned by getCause.
     */
    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
