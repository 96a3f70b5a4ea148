package beldetia.marvin;

/**
 * Version of the program, shown in titles and help texts.
 */
public class VersionInfo {
    public static final String MARVIN_VERSION = "4.0";
}
