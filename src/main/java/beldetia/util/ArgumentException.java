package beldetia.util;

/**
 * Invalid command line argument.
 */
public class ArgumentException extends Exception {
    public ArgumentException(String message) {
        super(message);
    }
}
