package beldetia.marvin.util;

/**
 * Progress reporting of long tasks (reading files, calculations).
 */
public interface MProgressMonitor {
    void initProgressMonitor(String note, int min, int max);

    void setMaximum(int max);

    void setProgressValue(int value);

    boolean isCanceled();
}
