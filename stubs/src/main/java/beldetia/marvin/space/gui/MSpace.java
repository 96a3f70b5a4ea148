package beldetia.marvin.space.gui;

/**
 * Stand-in for the 3D scene engine's application class. Its presence tells the callers that the
 * 3D display is there; version names the engine in error reports.
 */
public class MSpace {
    public static final String version = "Java2D stand-in 1.0";
}
