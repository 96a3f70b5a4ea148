package beldetia.marvin.modelling.util;

/** Progress of a task with init(max) steps. */
public interface ProgressMonitor {
    void init(int max);

    void set(int value);

    void close();
}
