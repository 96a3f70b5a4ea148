package beldetia.marvin.util.text;

import java.nio.charset.StandardCharsets;

/**
 * Text encoding helpers.
 */
public class EncodingUtil {
    /**
     * Resolves the JavaScript string escapes \n, \r, \t, \b, \f, \xHH, \\uHHHH and \c (the
     * character c itself).
     */
    public static String unescapeJs(String s) {
        if (s.indexOf('\\') < 0)
            return s;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                sb.append(c);
                continue;
            }
            c = s.charAt(++i);
            int hex = c == 'x' ? 2 : c == 'u' ? 4 : 0;
            if (hex > 0 && i + hex < s.length()) {
                try {
                    sb.append((char) Integer.parseInt(s.substring(i + 1, i + 1 + hex), 16));
                    i += hex;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: keep the character
                }
            }
            sb.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c == 'b' ? '\b'
                      : c == 'f' ? '\f' : c);
        }
        return sb.toString();
    }

    /** The UTF-8 bytes of a text. */
    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
