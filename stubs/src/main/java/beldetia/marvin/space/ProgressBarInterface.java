package beldetia.marvin.space;

/**
 * Stand-in for the 3D scene engine's progress display interface: receives the percent done of a
 * long surface computation.
 */
public interface ProgressBarInterface {
    void setValue(int percent);
}
