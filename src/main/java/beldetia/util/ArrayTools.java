package beldetia.util;

/**
 * Static helpers for int arrays.
 */
public class ArrayTools {
    private ArrayTools() {
    }

    /** True if v is an element of a. */
    public static boolean foundInArray(int[] a, int v) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                return true;
        return false;
    }

    /** Sorts a in descending order. */
    public static void sortDescending(int[] a) {
        sortDescending(a, null);
    }

    /**
     * Sorts a in descending order and applies the same permutation to b (if not null).
     * The sort is stable: equal elements keep their order.
     */
    public static void sortDescending(int[] a, int[] b) {
        for (int i = 1; i < a.length; i++) {
            int x = a[i], y = (b != null) ? b[i] : 0, j = i;
            for (; j > 0 && a[j - 1] < x; j--) {
                a[j] = a[j - 1];
                if (b != null)
                    b[j] = b[j - 1];
            }
            a[j] = x;
            if (b != null)
                b[j] = y;
        }
    }
}
