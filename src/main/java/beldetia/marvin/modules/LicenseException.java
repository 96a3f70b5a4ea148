package beldetia.marvin.modules;

/**
 * Thrown when a licensed function is used without a valid license key.
 */
public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
