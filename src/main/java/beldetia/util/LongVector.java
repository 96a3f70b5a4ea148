/*
 * Growable list of longs: add writes at index size and doubles the backing array when it is full,
 * and toArray copies the first size values.
 */
package beldetia.util;

import java.util.Arrays;

/**
 * Growable array of longs.
 */
public class LongVector {
    private long[] data = new long[10];
    private int size;

    /** Appends v. */
    public void add(long v) {
        if (size == data.length)
            data = Arrays.copyOf(data, 2 * size);
        data[size++] = v;
    }

    public long[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
