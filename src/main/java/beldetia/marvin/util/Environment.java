package beldetia.marvin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Facts about the environment the program runs in.
 */
public class Environment {
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static final boolean MSWINDOWS = OS.startsWith("windows");
    public static final boolean MACOS = OS.startsWith("mac");
    public static final boolean LINUX = OS.startsWith("linux");

    /** True when running as a restricted (sandboxed) program, without access to local files. */
    public static final boolean UNTRUSTED = isUntrusted();

    /** True when started through Java Web Start. */
    public static final boolean JAVAWEBSTART = System.getProperty("javawebstart.version") != null;

    /** The Java version has the 1.4 and 1.5 API (always true on the Java this program needs). */
    public static final boolean JAVA14_COMPATIBLE = true;
    public static final boolean JAVA15_COMPATIBLE = true;

    /** Images can be copied to the system clipboard. */
    public static final boolean IMAGECOPY_ENABLED = !UNTRUSTED;

    private static boolean skinEnabled = false;
    private static boolean desktopApplication = false;

    private static boolean isUntrusted() {
        try {
            System.getProperty("user.home");
            return false;
        } catch (SecurityException e) {
            return true;
        }
    }

    public static InputStream getResourceAsStream(Class c, String name) {
        return c.getResourceAsStream(name);
    }

    /**
     * The URL that the program was loaded from when it runs as an applet or from the web, null
     * for a local application.
     */
    public static URL getCodeBase() {
        return null;
    }

    public static boolean isSkinEnabled() {
        return skinEnabled;
    }

    public static void setSkinEnabled(boolean b) {
        skinEnabled = b;
    }

    /** 3D display needs the OpenGL classes. */
    public static boolean isMSpaceEnabled() {
        try {
            Class.forName("javax.media.opengl.GL");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void registerAsDesktopApplication() {
        desktopApplication = true;
    }

    public static boolean isDesktopApplication() {
        return desktopApplication;
    }

    public static void downloadURL(URL url, File dest) throws IOException {
        InputStream in = url.openStream();
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                in.transferTo(out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
