/*
 * Exposes a file opened read-only through RandomAccessFile as an InputStream that can also report
 * and move its position and give the file length, which PositionedInputStream relies on for seek
 * and length.
 */
package beldetia.marvin.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class SeekableInputStream extends InputStream {

    private RandomAccessFile randomAccessFile;

    public SeekableInputStream(File f) throws FileNotFoundException {
        this.randomAccessFile = new RandomAccessFile(f, "r");
    }

    public int read() throws IOException {
        return randomAccessFile.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return randomAccessFile.read(b, off, len);
    }

    public long getFilePointer() throws IOException {
        return randomAccessFile.getFilePointer();
    }

    public void seek(long pos) throws IOException {
        randomAccessFile.seek(pos);
    }

    public long length() throws IOException {
        return randomAccessFile.length();
    }

    /**
     * Remaining bytes from the current position to the end of the file, cast to int.
     */
    public int available() throws IOException {
        return (int)(randomAccessFile.length() - randomAccessFile.getFilePointer());
    }

    public void close() throws IOException {
        randomAccessFile.close();
    }
}
