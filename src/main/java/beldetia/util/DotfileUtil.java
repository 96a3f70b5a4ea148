package beldetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the user's settings directory (.beldetia in the home directory).
 */
public class DotfileUtil {
    public static File getDotDir() {
        return new File(System.getProperty("user.home"), ".beldetia");
    }

    public static File getDotFile(String name) {
        return new File(getDotDir(), name);
    }

    public static InputStream open(String name) throws IOException {
        return new FileInputStream(getDotFile(name));
    }

    /**
     * Creates (or truncates) the file, making its directory first.
     */
    public static OutputStream create(String name) throws IOException {
        File f = getDotFile(name);
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        return new FileOutputStream(f);
    }

    /**
     * Modification time of the file, 0 if it does not exist.
     */
    public static long lastModified(String name) {
        return getDotFile(name).lastModified();
    }
}
