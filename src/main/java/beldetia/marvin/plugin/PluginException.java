package beldetia.marvin.plugin;

/**
 * Error of a calculator plugin: bad parameters, an unsuitable molecule, a failed calculation or a
 * missing licence. A wrapped exception is kept as the cause and returned by
 * {@link #getException()}.
 */
public class PluginException extends Exception {

    /** Error code given by the thrower (0 if none). */
    private final int code;

    public PluginException(String message) {
        this(message, 0);
    }

    /** The message is the wrapped exception's message (its class name if it has none). */
    public PluginException(Throwable t) {
        super(t.getMessage() != null ? t.getMessage() : t.toString(), t);
        code = 0;
    }

    public PluginException(String message, Throwable t) {
        super(message, t);
        code = 0;
    }

    public PluginException(String message, int code) {
        super(message);
        this.code = code;
    }

    /**
     * Returns the wrapped exception, or this exception if it wraps none.
     */
    public Throwable getException() {
        return (getCause() != null) ? getCause() : this;
    }
}
