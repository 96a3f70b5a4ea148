package beldetia.util;

import java.util.StringTokenizer;

/**
 * String parsing helpers.
 */
public class StringParseUtil {
    /**
     * Parses a list of integers separated by commas, semicolons or white space, e.g. "1,2,3".
     * @throws NumberFormatException if an item is not an integer
     */
    public int[] parseInts(String s) {
        StringTokenizer st = new StringTokenizer(s, ",; \t\r\n");
        int[] a = new int[st.countTokens()];
        for (int i = 0; i < a.length; i++)
            a[i] = Integer.parseInt(st.nextToken());
        return a;
    }
}
