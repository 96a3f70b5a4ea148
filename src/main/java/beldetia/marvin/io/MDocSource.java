package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;

/**
 * A MDocSource represents an input source of molecule documents, for example
 * a file or a database recordset. The MDocSource imporves the performance
 * of file and recordset positioning, since it is possible to avoid molecule
 * assembly during record positioning.
 */
public abstract class MDocSource {

    /**
     * Returns the next record as a MDocument, or null if there are no further
     * records or the record cannot be parsed. In case of a parsing error
     * the file position will be advanced to the next record.
     * 
     * @return  the next record as a document or <code>null</code> if no document
     * @throws  IOException if an I/O error occured during reading from source
     */
    public abstract MDocument nextDoc() throws IOException;

    /**
     * Advances the position to the next record, returns true if the
     * operation was successful. Skipping means that there is no need to
     * actually create a new MDocument from the molecule text.
     * @throws IOException if an I/O error occured during reading from source
     * @return true if the skipping was successful
     */
    public abstract boolean skipRecord() throws IOException;

    /**
     * Indicates whether this MDocSource supports file positioning.
     */
    public abstract boolean isRewindable();

    /**
     * Positions to the <code>n</code>th record. Record numbers are 
     * identified with integers greater or equal to zero.
     * 
     * @param n  the position of the record, starting from 0
     * @param pm  if not null, it will be used as progress indicator during seek,
     *            otherwise no feedback is provided on the progress
     * @exception EOFException if the <code>n</code>th record does not exist,
     *            for example, if the source of data does not contain
     *            enough record or the record cannot be parsed 
     * @exception IOException if an I/O error occured
     * @see #isRewindable
     * @see #isEndReached
     */
    public abstract void seekRecord(int n, MProgressMonitor pm) throws EOFException, IOException;

    /**
     * Positions to a record estimated to be found at fraction <code>a</code>
     * within the interval starting at <code>start</code> and containing
     * <code>limit</code> records.
     * 
     * @param a  fraction within the interval
     * @param start  the record that corresponds to the first record within the interval
     * @param limit  the number of records within the interval, to include records
     *               up to the end, zero must be used.
     * @param blockSize  the record number of the estimated record must be multiple of this
     *                   number, to reduce the number of records read until a valid record found,
     *                   use 1 to avoid this adjustment
     * @param pm  progress monitor to give feedback on seeking
     * @exception IOException if an I/O error occured
     */
    public final void seekRecordAtFraction(double a, int start, int limit, int blockSize, MProgressMonitor pm) throws IOException {
        // Once the end has been reached, getRecordCountMax() is the exact record count, so the
        // target can be computed and sought directly. Example: start 0, limit 0, max 1000, a 0.5,
        // blockSize 100 gives 0 + (int)(0.5*1000/100)*100 = 500.
        if (isEndReached()) {
            int limiN = limit == 0 ? getRecordCountMax() : Math.min(getRecordCountMax(), start + limit);
            seekRecord(start + (int) (a * (limiN - start) / blockSize) * blockSize, pm);
        } else if (a == 1 && limit == 0) {
            getRecordCount();
            // Integer.MAX_VALUE means no fixed target, so skipRecords stops only when skipRecord()
            // fails or the monitor is canceled.
            seekForward(Integer.MAX_VALUE, pm);
        } else {
            // The total is not known yet, so the interval size comes from the estimate.
            int numRecords = (limit == 0) ? estimateNumRecords() - start : Math.min(estimateNumRecords() - start, limit);
            int next = start + (int) (a * numRecords / blockSize) * blockSize;
            // The target has already been visited, so it is reached without reading records or
            // reporting progress.
            if (next < getRecordCountMax()) {
                seekRecord(next, null);
            } else {
                // Jump to the furthest visited record first, so that only unvisited records have
                // to be read.
                seekRecord(getRecordCountMax(), null);
                int recordCountLoaded = getRecordCount() - start;
                if (pm != null) {
                    // Both bounds are in tenths of a percent. Example: 250 records loaded of 1000
                    // gives 250, shown as "25.0".
                    final int _PERC = 1000 * recordCountLoaded / numRecords;
                    final int PERC = (int) (a * 1000);
                    String lowerBound = (a == 0) ? "0" : (_PERC / 10 + "." + _PERC % 10);
                    String upperBound = (a == 1) ? "100" : (PERC / 10 + "." + PERC % 10);
                    pm.initProgressMonitor("Reading records " + lowerBound + "%-" + upperBound + "%", start + recordCountLoaded, next);
                }
                // while: try to read up to next, but if we have skipped the position,
                // the nearest multiplicated is tried.
                for (boolean proceed = true; proceed; ) {
                    // skip to the next multiple of blockSize
                    int recordCountToSkip = blockSize - (getRecordCount() - start) % blockSize;
                    for (int i = 0; i < recordCountToSkip && proceed; i++) {
                        proceed = skipRecord();
                    }
                    // recalculate next
                    final int nextTo = (limit == 0) ? estimateNumRecords() - start : Math.min(estimateNumRecords() - start, limit);
                    next = start + (int) (a * nextTo / blockSize) * blockSize;
                    if (pm != null) {
                        pm.setMaximum(next);
                        pm.setProgressValue(getRecordCount());
                        if (pm.isCanceled()) {
                            return;
                        }
                    }
                    // The loop ends on the exact target, or on overshooting it. In that case it
                    // rewinds when possible and otherwise stays where it is. It also ends when
                    // skipRecord() fails.
                    if (next == getRecordCount()) {
                        break;
                    } else if (next < getRecordCount()) {
                        if (isRewindable()) {
                            seekRecord(next, null);
                            break;
                        } else {
                            break;
                        }
                    }
                }
                if (pm != null) {
                    // The final count becomes the maximum so the bar ends full.
                    pm.setMaximum(getRecordCount());
                }
            }
        }
    }

    protected abstract void seekVisitedRecord(int n) throws IOException;

    /**
     * Seeks forward to 'n'th record.
     * @return 'n'th record or last record if there are less records
     */
    protected final int seekForward(int n, MProgressMonitor pm) throws IOException {
        if (isRewindable()) {
            if (n <= getRecordCountMax()) {
                seekVisitedRecord(n);
                return n;
            } else {
                seekVisitedRecord(getRecordCountMax());
                return skipRecords(getRecordCountMax(), n, pm);
            }
        } else {
            return skipRecords(getRecordCount(), n, pm);
        }
    }

    /**
     * Skips record from 'recordCount+1' to 'n'-th record.
     */
    protected final int skipRecords(int recordCount, int n, MProgressMonitor pm) throws IOException {
        if (pm != null) {
            if (n == Integer.MAX_VALUE) {
                int len = estimateNumRecords();
                pm.initProgressMonitor("Reading records " + (recordCount + 1) + "-...", recordCount, len);
            } else {
                pm.initProgressMonitor("Reading records " + (recordCount + 1) + "-" + (n + 1), recordCount, n);
            }
        }
        for (int i = recordCount; i < n; i++) {
            if (pm != null) {
                pm.setProgressValue(i);
                if (pm.isCanceled()) {
                    return i;
                }
            }
            if (skipRecord()) {
                if (pm != null && n == Integer.MAX_VALUE) {
                    pm.setMaximum(estimateNumRecords());
                }
            } else {
                if (pm != null) {
                    // At the real end, the maximum shrinks to the count reached so the bar ends
                    // full.
                    pm.setMaximum(i);
                }
                return i;
            }
        }
        if (pm != null) {
            pm.setProgressValue(n);
        }
        return n;
    }

    /**
     * Indicates that the end of source reached.
     * @return true if <code>nextDoc</code> will return null
     */
    public abstract boolean isEndReached();

    /**
     * Returns the number of records read so far.
     * The source can be rewound only to some of these records.
     * @return the number of records read
     */
    public abstract int getRecordCount();

    /**
     * Returns the maximum number of records previously visited.
     * 
     * @return  the maximum number of records previously visited
     */
    public abstract int getRecordCountMax();

    /**
     * Returns estimated number of records.
     * @return estimated number of records
     */
    public abstract int estimateNumRecords();
}
