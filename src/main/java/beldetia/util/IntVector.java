package beldetia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Growable array of ints, used like java.util.Vector but without boxing.
 */
public class IntVector implements Cloneable, Serializable {
    private static final long serialVersionUID = -2046434934925622427L;

    private int[] data;
    private int size;

    public IntVector() {
        this(10);
    }

    /** @param capacity the initial capacity */
    public IntVector(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    /** Creates a vector holding a copy of the given values. */
    public IntVector(int[] values) {
        data = Arrays.copyOf(values, Math.max(values.length, 1));
        size = values.length;
    }

    private void ensure(int n) {
        if (n > data.length)
            data = Arrays.copyOf(data, Math.max(n, 2 * data.length));
    }

    private void check(int i) {
        if (i < 0 || i >= size)
            throw new ArrayIndexOutOfBoundsException(i + " >= " + size);
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** Sets the size; new elements are 0. */
    public void setSize(int n) {
        ensure(n);
        if (n > size)
            Arrays.fill(data, size, n, 0);
        size = n;
    }

    public void clear() {
        size = 0;
    }

    public int get(int i) {
        check(i);
        return data[i];
    }

    public int elementAt(int i) {
        return get(i);
    }

    public int firstElement() {
        return get(0);
    }

    public int lastElement() {
        return get(size - 1);
    }

    public void set(int i, int v) {
        check(i);
        data[i] = v;
    }

    /** Appends v. */
    public void add(int v) {
        ensure(size + 1);
        data[size++] = v;
    }

    public void addElement(int v) {
        add(v);
    }

    /** Inserts v at index i, shifting the following elements. */
    public void add(int i, int v) {
        if (i < 0 || i > size)
            throw new ArrayIndexOutOfBoundsException(i);
        ensure(size + 1);
        System.arraycopy(data, i, data, i + 1, size - i);
        data[i] = v;
        ++size;
    }

    public void addAll(IntVector v) {
        ensure(size + v.size);
        System.arraycopy(v.data, 0, data, size, v.size);
        size += v.size;
    }

    /** Removes the element at index i and returns it. */
    public int remove(int i) {
        check(i);
        int v = data[i];
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        --size;
        return v;
    }

    /** Removes the first occurrence of v; returns false if v was not found. */
    public boolean removeElement(int v) {
        int i = indexOf(v);
        if (i < 0)
            return false;
        remove(i);
        return true;
    }

    public int indexOf(int v) {
        return indexOf(v, 0);
    }

    /** Index of the first occurrence of v at or after from, or -1. */
    public int indexOf(int v, int from) {
        for (int i = Math.max(from, 0); i < size; i++)
            if (data[i] == v)
                return i;
        return -1;
    }

    public boolean contains(int v) {
        return indexOf(v) >= 0;
    }

    /** Number of occurrences of v. */
    public int count(int v) {
        int n = 0;
        for (int i = 0; i < size; i++)
            if (data[i] == v)
                ++n;
        return n;
    }

    /** True if at least two different values are stored. */
    public boolean hasSeveralValues() {
        for (int i = 1; i < size; i++)
            if (data[i] != data[0])
                return true;
        return false;
    }

    /** Sorts in ascending order. */
    public void sort() {
        Arrays.sort(data, 0, size);
    }

    public void reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            int t = data[i];
            data[i] = data[j];
            data[j] = t;
        }
    }

    /** Copies the elements to the beginning of a. */
    public void copyInto(int[] a) {
        System.arraycopy(data, 0, a, 0, size);
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    public Object clone() {
        try {
            IntVector v = (IntVector) super.clone();
            v.data = data.clone();
            return v;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        return Arrays.toString(toArray());
    }
}
