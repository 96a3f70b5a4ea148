package beldetia.marvin.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Installs a file shipped in a jar archive (e.g. a native library) into a directory.
 */
public class InstallFromJar {

    /**
     * Extracts the entry of the given name from the jar into dir, under the entry's file name.
     */
    public static void extractFromJar(File jar, String name, File dir) throws IOException {
        try (JarFile jf = new JarFile(jar)) {
            JarEntry e = jf.getJarEntry(name);
            if (e == null)
                throw new IOException(name + " not found in " + jar);
            try (InputStream in = jf.getInputStream(e)) {
                Files.copy(in, new File(dir, new File(name).getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
