/*
 * Steps through the permutations of 0..n-1 in lexicographic order using the next-permutation
 * method. cur holds the last one returned, and hasNext repeats next's pivot search without
 * changing any state.
 */
package beldetia.marvin.modelling.util;

/** Iterates over all permutations of 0..n-1 in lexicographic order. */
public class Permutations {
    private final int n;
    private int[] cur;
    private boolean more;

    public Permutations(int n) {
        this.n = n;
        reset();
    }

    public void reset() {
        cur = null;
        more = true;
    }

    public boolean hasNext() {
        if (cur == null) {
            return more;
        }
        int i = n - 2;
        while (i >= 0 && cur[i] > cur[i + 1]) {
            i--;
        }
        return i >= 0;
    }

    public int[] next() {
        if (cur == null) {
            cur = new int[n];
            for (int i = 0; i < n; i++) {
                cur[i] = i;
            }
            return cur.clone();
        }
        // Pivot i is the rightmost place where cur rises, and j is the rightmost value larger than
        // cur[i]. For example, [0,2,1] gives i=0 and j=2; swapping gives [1,2,0], and reversing
        // the part after i gives [1,0,2].
        int i = n - 2;
        while (i >= 0 && cur[i] > cur[i + 1]) {
            i--;
        }
        if (i < 0) {
            more = false;
            return null;
        }
        int j = n - 1;
        while (cur[j] < cur[i]) {
            j--;
        }
        int t = cur[i]; cur[i] = cur[j]; cur[j] = t;
        for (int a = i + 1, b = n - 1; a < b; a++, b--) {
            t = cur[a]; cur[a] = cur[b]; cur[b] = t;
        }
        return cur.clone();
    }
}
