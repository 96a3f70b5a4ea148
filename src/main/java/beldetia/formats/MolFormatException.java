/*
 * A checked IOException subtype for molecule format errors, caught by any IOException handler;
 * each constructor passes its message and cause straight to IOException.
 */
package beldetia.formats;

import java.io.IOException;

/**
 * Molecule file format error.
 */
public class MolFormatException extends IOException {
    public MolFormatException() {
        super();
    }

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(Throwable cause) {
        super(cause);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
