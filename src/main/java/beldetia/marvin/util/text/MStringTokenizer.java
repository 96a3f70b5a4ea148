package beldetia.marvin.util.text;

import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Splits a string at one separator character. Unlike java.util.StringTokenizer, empty tokens
 * between two separators are kept, and a token can be pushed back with {@link #back}.
 */
public class MStringTokenizer {
    private final String str;
    private final char sep;
    private int pos;        // start of the next token, -1 at the end
    private int lastPos = -1;

    /**
     * The separator is the first character when it is neither a letter, a digit, a quote nor a
     * space (":a:b:c"); otherwise it is a comma.
     */
    public MStringTokenizer(String s) {
        char c = s.length() > 0 ? s.charAt(0) : ',';
        boolean lead = !(Character.isLetterOrDigit(c) || c == '\'' || c == '"'
                         || Character.isWhitespace(c));
        str = s;
        sep = lead ? c : ',';
        pos = s.length() == 0 ? -1 : (lead ? 1 : 0);
    }

    public MStringTokenizer(String s, char sep) {
        this.str = s;
        this.sep = sep;
        this.pos = s.length() == 0 ? -1 : 0;
    }

    public boolean hasMoreTokens() {
        return pos >= 0;
    }

    /** The next token, or null if there are no more. */
    public String nextToken() {
        if (pos < 0) {
            lastPos = -1; // nothing read, so back() must not step back
            return null;
        }
        lastPos = pos;
        int end = str.indexOf(sep, pos);
        String t;
        if (end < 0) {
            t = str.substring(pos);
            pos = -1;
        } else {
            t = str.substring(pos, end);
            pos = end + 1;
        }
        return t;
    }

    /** The next token trimmed, or null if there are no more. */
    public String trimNextToken() {
        String t = nextToken();
        return t != null ? t.trim() : null;
    }

    /** The next token trimmed, or the default if there are no more. */
    public String trimNextToken(String def) {
        String t = trimNextToken();
        return t != null ? t : def;
    }

    /** The next token as an integer, or the default if it is missing or empty. */
    public int nextIntDefault(int def) {
        String t = trimNextToken();
        return (t == null || t.length() == 0) ? def : Integer.parseInt(t);
    }

    /** Steps back to the token read last. */
    public void back() {
        if (lastPos >= 0) {
            pos = lastPos;
            lastPos = -1;
        }
    }

    /** All tokens of the string, split as by {@link #MStringTokenizer(String)}. */
    public static String[] convertToArray(String s) {
        MStringTokenizer st = new MStringTokenizer(s);
        Vector v = new Vector();
        String t;
        while ((t = st.nextToken()) != null)
            v.addElement(t);
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** The string array stored under a key of a resource bundle. */
    public static String[] getStringArrayRC(String key, ResourceBundle rb) {
        return convertToArray(rb.getString(key));
    }
}
