package beldetia.marvin.modelling.util;

import java.util.BitSet;

/**
 * Set of non-negative ints that keeps insertion order. get(k) is the k-th element, getWeight() the
 * size; removing an element keeps the order of the others.
 */
public class IntSet {
    private int[] el;
    private int n = 0;
    private final BitSet bits;

    public IntSet(int cap) {
        el = new int[Math.max(cap, 4)];
        bits = new BitSet(Math.max(cap, 1));
    }

    public IntSet(int[] a) {
        this(a.length, a);
    }

    public IntSet(int cap, int[] a) {
        this(Math.max(cap, a.length));
        add(a);
    }

    public void add(int v) {
        if (bits.get(v)) {
            return;
        }
        if (n == el.length) {
            el = java.util.Arrays.copyOf(el, 2 * n);
        }
        el[n++] = v;
        bits.set(v);
    }

    public void add(int[] a) {
        for (int v : a) {
            add(v);
        }
    }

    /** Removes v if present. */
    public void clear(int v) {
        if (!bits.get(v)) {
            return;
        }
        bits.clear(v);
        int i = 0;
        while (el[i] != v) {
            i++;
        }
        System.arraycopy(el, i + 1, el, i, n - i - 1);
        n--;
    }

    public boolean contains(int v) {
        return v >= 0 && bits.get(v);
    }

    /** True if every element of a is in the set. */
    public boolean contains(int[] a) {
        for (int v : a) {
            if (!contains(v)) {
                return false;
            }
        }
        return true;
    }

    public int get(int k) {
        return el[k];
    }

    public int[] get() {
        return java.util.Arrays.copyOf(el, n);
    }

    public int getWeight() {
        return n;
    }

    public void removeAll() {
        n = 0;
        bits.clear();
    }

    /** Removes and returns the most recently added element. */
    public int removeLast() {
        int v = el[--n];
        bits.clear(v);
        return v;
    }
}
