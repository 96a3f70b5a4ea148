package beldetia.util;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Locates the directory the program's classes were loaded from.
 */
public class FindCodeBase {
    private FindCodeBase() {
    }

    /**
     * Returns the directory that holds the jar file (or the class directory) this class was
     * loaded from, or the current directory if it cannot be determined.
     */
    public static File getCodeBaseDir() {
        CodeSource cs = FindCodeBase.class.getProtectionDomain().getCodeSource();
        if (cs != null && cs.getLocation() != null) {
            try {
                File f = new File(cs.getLocation().toURI());
                return f.isDirectory() ? f : f.getAbsoluteFile().getParentFile();
            } catch (URISyntaxException | IllegalArgumentException e) {
                // not a local file: fall through
            }
        }
        return new File(System.getProperty("user.dir"));
    }
}
