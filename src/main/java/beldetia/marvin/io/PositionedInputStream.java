package beldetia.marvin.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BufferedInputStream that counts consumed bytes (filePointer) and lines. It reads lines ended by
 * CR, LF or a CR/LF pair, can put back the last line, and can collect the lines it reads.
 */
public class PositionedInputStream extends BufferedInputStream {

    protected byte[] lineBuf = new byte[128];
    protected int lineCurrentColumn = 0; 

    private int lineCount = 0;  // total since reset
    private long lastLinePointer = 0;   // pointer where last line started
    private String lastLine = null;

    private StringBuffer grabLinesBuffer = null;
    private String grabbedLines = null;

    private String encoding = null;

    private int desiredBufsize = 0;
    // total bytes consumed from this stream
    private long filePointer = 0;

    public PositionedInputStream(InputStream in) {
        super(in);
    }

    public PositionedInputStream(InputStream in, int bufsize) {
        super(in, bufsize);
    }

    
    public PositionedInputStream(InputStream in, String enc) {
        super(in);
        encoding = enc;
    }

    
    public PositionedInputStream(InputStream in, int bufsize, String enc) {
        super(in, bufsize);
        encoding = enc;
    }

    /**
     * Sets the internal buffer size when putBackLine() occurs and
     * some bytes should be removed.  Note, that it does not set the
     * internal buffer size, but actually constraints it. This is a
     * limit and not a precise value, it is possible that buffer size
     * is constraint to lower than difesiredBufferSize, (when most of
     * the bytes was not yet disposed when a putBackLine() occurs. In
     * such cases such bytes will be hold by the internal buffer until
     * putBackLine() does not occurs.  It is very easy to produce such
     * situation, call readLine() with repeated calls and every time
     * put back the line with putBackLine().
     */ 
    public void setDesiredBufferSize(int bufsize) {
        desiredBufsize = bufsize;
    }

    /**
     * Only real bytes advance filePointer; -1 at end of stream leaves it unchanged.
     */
    public int read() throws IOException {
        int ret = super.read();
        if (ret != -1) {
            filePointer++;
        }
        return ret;
    }

    /**
     * When the buffer is used up, the bytes already consumed are kept in front of the newly read
     * ones instead of being discarded.
     */
    protected final int bufincRead() throws IOException {
        if (pos == count) {
            byte[] backup = new byte[count];
            System.arraycopy(buf, 0, backup, 0, count);
            int ret = super.read();
            byte[] newbuf = new byte[backup.length + count];
            System.arraycopy(backup, 0, newbuf, 0, backup.length);
            System.arraycopy(buf, 0, newbuf, backup.length, count);
            buf = newbuf;
            pos = count > 0 ? backup.length + 1 : backup.length;
            count = buf.length;
            return ret;
        } else {
            return super.read();
        }
    }

    public int read(byte b[], int off, int len) throws IOException {
        int ret = super.read(b, off, len);
        if (ret > 0) {
            filePointer += ret;
        }
        return ret;
    }

    public long skip(long n) throws IOException {
        long ret = super.skip(n);
        if (ret > 0) {
            filePointer += ret;
        }
        return ret;
    }

    /**
     * pos is captured before reset moves it back to the mark, so filePointer goes back by the same
     * distance.
     */
    public void reset() throws IOException {
        int mark = pos;
        super.reset();
        filePointer += (pos - mark);
    }

    public final void startGrabLines() {
        grabLinesBuffer = new StringBuffer();
    }


    /**
     * Finishes grabbing lines in the internal buffer. Returns what was
     * grabbed and stops grabbing.  If there was no grabbing beforehand,
     * returns null.
     */
    public final String endGrabLines() {
        if (grabLinesBuffer != null) {
            grabbedLines = grabLinesBuffer.toString();
            grabLinesBuffer = null;
            return grabbedLines;
        } else {
            return null;
        }
    }


    public final String getGrabbedLines() {
	return grabbedLines;
    }

    /**
     * The first super.read() detects end of stream and fills the buffer. pos-- returns that byte
     * so the loop below scans and counts it.
     */
    public String readLine() throws IOException {
        lastLinePointer = filePointer;
        int ch0 = super.read();
        if (ch0 == -1) {
            lastLine = null;
            return null;
        }
        pos--;
        lineCurrentColumn = 0;
        int ch;
        do { 
            byte firstEOLCharacter = 0;            
            while (pos < count) {
                byte by = buf[pos++];
                filePointer++;
                if (by == '\r' || by == '\n') {   // CR LF
                    firstEOLCharacter = by;
                    break;
                }
                // lineBuf doubles when full, e.g. 128 to 256.
                if (lineCurrentColumn >= lineBuf.length) {
                    byte[] lbn = new byte[lineBuf.length << 1];
                    System.arraycopy(lineBuf, 0, lbn, 0, lineCurrentColumn);
                    lineBuf = lbn;
                }
                lineBuf[lineCurrentColumn++] = by;            
            }
            // Peeks at the next byte, refilling the buffer if needed, then pushes it back. After a
            // terminator, a different EOL byte is consumed as part of the pair. Two equal ones,
            // such as LF LF, end two lines.
            ch = super.read();
            if (ch != -1) {
                pos--;
            }
            if (firstEOLCharacter != 0) {
                if ((ch == '\r' || ch == '\n') && ch != firstEOLCharacter) {
                    pos++;
                    filePointer++;
                }
                break;
            }
        } while (ch != -1);
        lineCount++;
        String res = encoding == null 
            ? new String(lineBuf, 0, lineCurrentColumn)
            : new String(lineBuf, 0, lineCurrentColumn, encoding);
        if (grabLinesBuffer != null) {
            // Grabbed lines are always joined with '\n', whatever terminator the input used.
            grabLinesBuffer.append(res);
            grabLinesBuffer.append('\n');
        }
        lastLine = res;
        return res;
    }

    public final int getLineCount() {
        return lineCount;
    }

    /**
     * Puts back the last line read one time. Last read line is what
     * was read through readLine(). Attempt for putting back more than
     * once will result in IOException with message "no line to put
     * back".  The line is also removed from the grabbed lines.
     */
    public final void putBackLine() throws IOException { 
        // diff is the terminator length read: 0 at end of stream, 1 for a single CR or LF, 2 for a
        // pair. The bytes restored are "\n" or "\r\n" of that length.
        String bytesToRead = lastLine == null ? null : new String(lineBuf, 0, lineCurrentColumn, "ISO-8859-1");
        if (bytesToRead != null) {
            int diff = (int)(filePointer - lastLinePointer) - bytesToRead.length(); // 0,1,2 CR, LF, CR LF
            if (diff == 1) {
                bytesToRead = bytesToRead + '\n';
            } else if (diff == 2) {
                bytesToRead = bytesToRead + '\r' + '\n';
            } else if (diff != 0) {
                throw new IOException("internal error (MolInputStream.putBackLine)"); // should-not-occur
            }
            
            // The line's bytes are still in the buffer, so only pos moves back. Leading consumed
            // bytes beyond desiredBufsize are then dropped. Example: buffer 16384, desired 8192,
            // pos 10000 drops 8192 bytes, leaving pos 1808.
            if (bytesToRead.length() <= pos) {
                pos -= bytesToRead.length();
                int excess = buf.length - desiredBufsize;
                if (excess > 0 && excess <= pos) {
                    byte[] bn = new byte[desiredBufsize];
                    pos -= excess;
                    count -= excess;
                    System.arraycopy(buf, excess, bn, 0, count);
                    buf = bn;
                }
            } else {
                // The start of the line has already left the buffer. Unread bytes are shifted
                // right by lenDiff, and the missing leading bytes are written from the string,
                // keeping the low 8 bits of each char.
                int lenDiff = bytesToRead.length() - pos;
                int newLength = lenDiff + count;
                byte[] bn;
                if (newLength <= buf.length) {
                    bn = buf;
                } else {
                    bn = new byte[newLength];
                }
                byte[] bslow = buf;
                buf = bn;
                System.arraycopy(bslow, 0, buf, lenDiff, count);
                count = newLength;
                pos = 0;
                for (int i = 0; i < lenDiff; i++) {
                    buf[i] = (byte)bytesToRead.charAt(i);
                }
            }
            lineCurrentColumn = 0;
            filePointer -= bytesToRead.length();
            lineCount--;
            if (grabLinesBuffer != null) {
                // Removes the line and the '\n' appended by readLine. The length is clamped at 0
                // for when grabbing started after the line was read.
                int newLen = grabLinesBuffer.length() - lastLine.length() - 1;
                grabLinesBuffer.setLength(newLen >= 0 ? newLen : 0);
            }
            lastLine = null;
        } else {
            throw new IOException("no line to put back");
        }
    }
    
        
    /**
     * Restarts byte and line numbering from the current point without moving the stream.
     */
    protected final void resetFilePointer() {
        filePointer = 0;
        lineCount = 0;
    }


    public final long getFilePointer() {
        return filePointer;
    }


    public boolean isSeekable() {
        return in instanceof SeekableInputStream;
    }

    /**
     * pos0 is an absolute byte offset and lineCount0 the line number reported there. Nothing
     * changes when already at pos0. Otherwise the buffer is emptied, so the next read refills from
     * pos0.
     */
    public void seek(long pos0, int lineCount0) throws IOException {
        if (!(in instanceof SeekableInputStream)) {
	    throw new IOException("internal error: input stream is not seekable"); // should-not-occur
        }
        SeekableInputStream sin = (SeekableInputStream)in;
        if (pos0 != getFilePointer()) {
            if (pos0 >= 0 && pos0 < count) {
                pos = (int)pos0;
            } else {
                count = 0;
                pos = 0;
            }
            lineCount = lineCount0;
            lineCurrentColumn = 0;
            lastLinePointer = 0;
            // Cleared so that putBackLine() cannot restore a line from before the jump.
            lastLine = null;
            filePointer = pos0;
            sin.seek(pos0);
            count = 0;
            pos = 0;
        }
    }


    public long length() throws IOException {
        if (!(in instanceof SeekableInputStream)) {
            throw new IOException("input stream is not seekable");
        }
        return ((SeekableInputStream)in).length();
    }


    public final String getEncoding() {
        return encoding;
    }
    
    public final void setEncoding(String enc) {
        encoding = enc;
    }
}
