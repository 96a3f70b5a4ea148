package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream of known length (e.g. a URL connection with a content length). available() reports the
 * bytes still to come, so a progress monitor put on top of it knows the total size.
 */
public class MonitorableInputStream extends FilterInputStream {

    private final int length;
    private long read = 0;

    /**
     * @param len the total length of the stream in bytes, negative if unknown
     */
    public MonitorableInputStream(InputStream in, int len) {
        super(in);
        length = len;
    }

    public int read() throws IOException {
        int c = super.read();
        if (c >= 0) {
            read++;
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            read += n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long s = super.skip(n);
        if (s > 0) {
            read += s;
        }
        return s;
    }

    public int available() throws IOException {
        int a = super.available();
        return length < 0 ? a : (int) Math.max(a, length - read);
    }
}
