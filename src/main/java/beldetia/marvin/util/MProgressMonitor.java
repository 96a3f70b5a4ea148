package beldetia.marvin.util;

/**
 * Progress reporting of long tasks (reading files, calculations).
 */
public interface MProgressMonitor {
    void initProgressMonitor(String note, int min, int max);

    void setMaximum(int max);

    void setProgressValue(int value);

    boolean isCanceled();

    /**
     * A monitor for a sub-task of the current task.
     */
    MProgressMonitor getChild();
}
