/*
 * Wraps another document source so it can be rewound. Recently read documents are kept in a
 * fixed-size ring buffer, and once the ring overflows, documents are also serialized into a
 * temporary file. nextDoc and skipRecord serve a record from the ring if it is there. If the
 * wrapped source has already passed the record, it comes from the temporary file; otherwise it is
 * read on from the wrapped source. Moving backwards only changes nextRecord, and the read happens
 * on the next call. Record numbers continue from the wrapped source's count at construction.
 */
package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

public class RewindableMDocSource extends MDocSource {

    /**
     * Ring of recent documents: bufferLength entries starting at slot bufferStartIndex, holding
     * record bufferStartRecord onward.
     */
    private MDocSource docSource;
    private MDocument[] buffer;
    private int bufferStartRecord;
    private int bufferStartIndex;
    private int bufferLength;
    /**
     * Record number the next nextDoc or skipRecord call serves; getRecordCount reports it.
     */
    private int nextRecord;
    /**
     * Base for temporary-file indexing: entry k there is record initialRecordCount + k.
     */
    private int initialRecordCount;

    /**
     * Byte offsets into the temporary file: entry k is where record k starts and entry k + 1 is
     * where it ends.
     */
    private long[] tempRecordPos;
    private RandomAccessFile tempFile;
    private int tempCurrentPos;
    private int tempRecord;
    private int tempRecordMax;
    private long tempFileLength;


    public RewindableMDocSource(MDocSource docSource, int bufferSize) {
        this.docSource = docSource;
        this.bufferStartIndex = 0;
        int cnt = docSource.getRecordCount();
        this.initialRecordCount = cnt;
        this.nextRecord = cnt;
        this.bufferStartRecord = cnt;
        this.bufferLength = 0;
        this.buffer = new MDocument[bufferSize];
    }


    public MDocument nextDoc() throws IOException {

        MDocument doc = null;

        // Ring hit: with capacity 4, bufferStartIndex 2, bufferStartRecord 10 and nextRecord 12,
        // the slot is (2 + 2) % 4 = 0.
        if (nextRecord >= bufferStartRecord && nextRecord < bufferStartRecord + bufferLength) {
            // return record from buffer
            int index = nextRecord++;
            doc = buffer[(bufferStartIndex + (index - bufferStartRecord)) % buffer.length];
        } else if (nextRecord < docSource.getRecordCount()) {
            // return record from temp file
            doc = readTemp();
            nextRecord++;
        } else if (nextRecord >= docSource.getRecordCount()) {
            // return record(s) from docSource
            int seekCount = nextRecord - docSource.getRecordCount() + 1;
            for (int i=0; i<seekCount; i++) {
                doc = readDocSource();
                if (doc == null) {
                    break;
                }
                nextRecord++;
            }
        }
        return doc;
    }


    public boolean skipRecord() throws IOException {

        if (nextRecord >= bufferStartRecord && nextRecord < bufferStartRecord + bufferLength) {
            // skip record in buffer
            int index = nextRecord++;
            return true;
        } else if (nextRecord < docSource.getRecordCount()) {
            // skip record in temp file
            nextRecord++;
            return true;
        } else if (nextRecord == docSource.getRecordCount()) {
            // read and skip record from docSource
            if (readDocSource() == null) {
                return false;
            }
            nextRecord++;
            return true;
        } else {
            // can't skip
            return false;
        }
    }


    private MDocument readDocSource() throws IOException {

        int recordCount = docSource.getRecordCount();
        MDocument doc = docSource.nextDoc();
        // A failed read is detected by the wrapped source's count not advancing by exactly one.
        if (docSource.getRecordCount() != recordCount + 1) {
            return null;
        }

        int newIndex;

        if (recordCount == bufferStartRecord + bufferLength) {
            if (bufferLength < buffer.length) {
                // index is not used yet - append
                newIndex = (bufferStartIndex + bufferLength) % buffer.length;
                bufferLength++;
            } else {
                // buffer already full - overwrite oldest element
                if (tempFile==null) {
                    // The temporary file is created when the ring first has to evict, so the
                    // records already buffered are written out before the oldest one is
                    // overwritten.
                    createTemp();
                }
                newIndex = bufferStartIndex;
                bufferStartIndex = (bufferStartIndex + 1) % buffer.length;
                bufferStartRecord++;
            }
        } else {
            // record not contiguous with the buffer - restart buffer
            for (int i=bufferStartIndex; i<bufferLength; i++) {
                buffer[(bufferStartIndex + i) % buffer.length] = null;
            }
            bufferStartIndex = 0;
            bufferStartRecord = recordCount;
            bufferLength = 1;
            newIndex = 0;
        }
        buffer[newIndex] = doc;
        // writing to temp file (write should be always called after setting 'buffer'):
        if (docSource.getRecordCount() - initialRecordCount > buffer.length) {
            writeTemp(newIndex);
        }

        return doc;
    }


    private MDocument readTemp() throws IOException {

        int index = nextRecord;

        long st = tempRecordPos[index - initialRecordCount];
        long en = tempRecordPos[index + 1 - initialRecordCount];
        // seeking:
        if (index != tempCurrentPos + initialRecordCount) {
            tempFile.seek(st);
        }
        // reading:
        byte[] bytes = new byte[(int)(en - st)];
        tempFile.readFully(bytes);
        tempCurrentPos++;
        // conversion:
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bis);
        MDocument doc;
        try {
        	doc = (MDocument)ois.readObject();
        } catch (ClassNotFoundException e) {
        	throw new IOException("Invalid temporary file");
        }

        int newIndex;
        // Same ring update as readDocSource, so a record read back from the file becomes buffered
        // for later rereads.
        if (index == bufferStartRecord + bufferLength) {
            if (bufferLength < buffer.length) {
                // extend buffer with the new elements at the end
                newIndex = (bufferStartIndex + bufferLength) % buffer.length;
                bufferLength++;
            } else {
                // buffer already full - overwrite oldest element
                newIndex = bufferStartIndex;
                bufferStartIndex = (bufferStartIndex + 1) % buffer.length;
                bufferStartRecord++;
            }
        } else {
            // reset buffer
            resetBuffer(index);
            newIndex = 0;
        }
        buffer[newIndex] = doc;

        return doc;
    }


    private void createTemp() throws IOException {
        File file = File.createTempFile("marvin", null);
        file.deleteOnExit();
        tempFile = new RandomAccessFile(file, "rw");
        tempCurrentPos = 0;
        tempRecordMax = 0;
        tempFileLength = 0;
        // One start offset plus one end offset per record currently buffered.
        tempRecordPos = new long[bufferLength + 1];
        tempRecordPos[0] = 0;
        // write temp
        for (int i=0; i<bufferLength; i++) {
            writeTemp((bufferStartIndex + i) % buffer.length);
        }
    }


    private void writeTemp(int index) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(buffer[index]);
        oos.flush();
        byte[] bytes = bos.toByteArray();
        if (tempRecord < tempRecordMax) {
            tempFile.seek(tempFile.length());
            tempCurrentPos = tempRecordMax;
        }
        tempFile.write(bytes);
        tempCurrentPos++;
        tempRecordMax++;
        if (tempRecordMax >= tempRecordPos.length) {
            // Grows the offset table by about half: with tempRecordMax 5 the new length is (5 + 2)
            // * 3 / 2 = 10.
            long[] tempRecordPosNew = new long[(tempRecordMax + 2) * 3 / 2];
            System.arraycopy(tempRecordPos, 0, tempRecordPosNew, 0, tempRecordPos.length);
            tempRecordPos = tempRecordPosNew;
        }
        tempFileLength += bytes.length;
        tempRecordPos[tempRecordMax] = tempFileLength;
    }


    private void resetBuffer(int index) {
        for (int i=bufferStartIndex; i<bufferLength; i++) {
            buffer[(bufferStartIndex + i) % buffer.length] = null;
        }
        bufferStartIndex = 0;
        bufferStartRecord = index;
        bufferLength = 1;
    }


    public boolean isRewindable() {
        return true;
    }


    public void seekRecord(int n, MProgressMonitor pm) throws EOFException, IOException {
        // Backward or revisited positions only set nextRecord; forward seeks read through the
        // wrapped source and fail if it ends before n.
        if (n == nextRecord) {
            return;
        }
        if (n > nextRecord) {
            int seek = seekForward(n, pm);
            if (seek != n) {
                throw new EOFException("Cannot seek beyond end of file.");
            }
        }
        nextRecord = n;
    }


    protected void seekVisitedRecord(int recordNumber) throws IOException {
        nextRecord = recordNumber;
    }


    public boolean isEndReached() {
        return docSource.isEndReached();
    }


    public int getRecordCount() {
        return nextRecord;
    }


    /**
     * The wrapped source's count is the highest position that can be revisited without reading
     * further.
     */
    public int getRecordCountMax() {
        return docSource.getRecordCount();
    }


    public int estimateNumRecords() {
        return docSource.estimateNumRecords();
    }


}
