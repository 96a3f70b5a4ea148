package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.PositionedInputStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Small XML pull parser, the base of the XML based readers. readNextTag moves to the next start,
 * end or empty-element tag, skipping text, comments, processing instructions and declarations;
 * the attributes of that tag can then be queried. The stream is read byte by byte, so its file
 * pointer gives exact positions, and line based reading of the same stream can be mixed in.
 */
public class XmlImport {

    /** The stream being parsed. */
    protected PositionedInputStream inputStream;

    private String tagName;
    private boolean tagClosing;
    private boolean tagSingle;
    private long tagFilePos;
    private final Hashtable attributes = new Hashtable();
    private String declaredEncoding;
    private byte[] buf = new byte[256];
    private int len = 0;

    /**
     * Starts parsing the stream from its current position.
     */
    protected void initImport(PositionedInputStream in) {
        inputStream = in;
        tagName = null;
        tagClosing = false;
        tagSingle = false;
        tagFilePos = in.getFilePointer();
        attributes.clear();
        declaredEncoding = null;
    }

    /**
     * Reads the next tag.
     * @return the name of the tag, or null at the end of the input
     */
    public String readNextTag() throws IOException {
        for (;;) {
            int c;
            while ((c = inputStream.read()) != '<') {
                if (c < 0) {
                    tagName = null;
                    tagClosing = false;
                    tagSingle = false;
                    attributes.clear();
                    tagFilePos = inputStream.getFilePointer();
                    return null;
                }
            }
            long start = inputStream.getFilePointer() - 1;
            c = inputStream.read();
            if (c == '?') {
                String pi = readUntil("?>");
                if (pi.startsWith("xml")) {
                    int i = pi.indexOf("encoding");
                    int q = (i >= 0) ? indexOfQuote(pi, i) : -1;
                    if (q >= 0) {
                        int e = pi.indexOf(pi.charAt(q), q + 1);
                        declaredEncoding = e > q ? pi.substring(q + 1, e) : null;
                    }
                }
            } else if (c == '!') {
                if (skipPrefix("--")) {
                    readUntil("-->");
                } else if (skipPrefix("[CDATA[")) {
                    readUntil("]]>");
                } else {
                    skipDeclaration();
                }
            } else if (c == '/') {
                tagName = readName(inputStream.read());
                readUntil(">");
                attributes.clear();
                tagClosing = true;
                tagSingle = false;
                tagFilePos = inputStream.getFilePointer();
                return tagName;
            } else if (c >= 0) {
                attributes.clear();
                tagName = readName(c);
                tagClosing = false;
                tagSingle = false;
                tagFilePos = start;
                readAttributes();
                return tagName;
            }
        }
    }

    /** Reads the name starting with c; stops before a blank, '/', '=' or '>'. */
    private String readName(int c) throws IOException {
        len = 0;
        while (isNameChar(c)) {
            put(c);
            inputStream.mark(1);
            c = inputStream.read();
            if (c >= 0 && !isNameChar(c)) {
                inputStream.reset();
            }
        }
        return decode();
    }

    private static boolean isNameChar(int c) {
        return c > ' ' && c != '/' && c != '>' && c != '=';
    }

    private void put(int c) {
        if (len == buf.length) {
            byte[] b = new byte[2 * len];
            System.arraycopy(buf, 0, b, 0, len);
            buf = b;
        }
        buf[len++] = (byte) c;
    }

    private void readAttributes() throws IOException {
        for (;;) {
            int c = inputStream.read();
            if (c < 0) {
                throw new MolFormatException("unexpected end of file in <" + tagName + ">");
            } else if (c == '>') {
                return;
            } else if (c == '/') {
                tagSingle = true;
                tagClosing = true;
            } else if (c > ' ') {
                String name = readName(c);
                do {
                    c = inputStream.read();
                } while (c >= 0 && c <= ' ');
                if (c != '=') {
                    throw new MolFormatException("missing value of attribute " + name + " in <" + tagName + ">");
                }
                do {
                    c = inputStream.read();
                } while (c >= 0 && c <= ' ');
                if (c != '"' && c != '\'') {
                    throw new MolFormatException("unquoted value of attribute " + name + " in <" + tagName + ">");
                }
                int quote = c;
                len = 0;
                while ((c = inputStream.read()) != quote) {
                    if (c < 0) {
                        throw new MolFormatException("unexpected end of file in <" + tagName + ">");
                    }
                    put(c);
                }
                attributes.put(name, decode());
            }
        }
    }

    /** True if the next bytes are s; they are consumed only then. */
    private boolean skipPrefix(String s) throws IOException {
        inputStream.mark(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (inputStream.read() != s.charAt(i)) {
                inputStream.reset();
                return false;
            }
        }
        return true;
    }

    /** Reads up to and including end; returns what came before it. */
    private String readUntil(String end) throws IOException {
        len = 0;
        int n = end.length();
        int c;
        while ((c = inputStream.read()) >= 0) {
            put(c);
            if (len >= n && endsWith(end)) {
                len -= n;
                break;
            }
        }
        return decode();
    }

    private boolean endsWith(String end) {
        for (int i = 0, k = len - end.length(); i < end.length(); i++, k++) {
            if (buf[k] != end.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** Skips a &lt;!...&gt; declaration, which may contain nested markup in brackets. */
    private void skipDeclaration() throws IOException {
        int depth = 1;
        int c;
        while (depth > 0 && (c = inputStream.read()) >= 0) {
            depth += (c == '<') ? 1 : (c == '>') ? -1 : 0;
        }
    }

    private static int indexOfQuote(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            if (s.charAt(i) == '"' || s.charAt(i) == '\'') {
                return i;
            }
        }
        return -1;
    }

    private String decode() {
        String enc = inputStream.getEncoding();
        if (enc == null) {
            enc = (declaredEncoding != null) ? declaredEncoding : "UTF-8";
        }
        try {
            return new String(buf, 0, len, enc);
        } catch (java.io.UnsupportedEncodingException ex) {
            return new String(buf, 0, len);
        }
    }

    /**
     * True for an end tag and for an empty-element tag (which closes itself).
     */
    public boolean isTagClosing() {
        return tagClosing;
    }

    /** True for an empty-element tag, &lt;name/&gt;. */
    public boolean isTagSingle() {
        return tagSingle;
    }

    /**
     * Skips the content of the current element, up to and including its end tag.
     * Nothing is skipped if the current tag is an end tag or an empty-element tag.
     */
    public void skipTag(String name) throws IOException {
        if (tagClosing) {
            return;
        }
        int depth = 1;
        String t;
        while ((t = readNextTag()) != null) {
            if (t.equalsIgnoreCase(name) && !tagSingle) {
                depth += tagClosing ? -1 : 1;
                if (depth == 0) {
                    return;
                }
            }
        }
        throw new MolFormatException("unexpected end of file in <" + name + ">");
    }

    /**
     * Byte offset of the current tag in the stream: where it begins for a start or empty-element
     * tag, where it ends for an end tag; so the element lies between the two. At the end of the
     * input, the end of the input.
     */
    public long getCurrentTagFilePos() {
        return tagFilePos;
    }

    /**
     * Value of an attribute of the current tag, with the character references resolved.
     * @return the value, or null if the tag has no such attribute
     */
    public String getTagProperty(String name) {
        String v = (String) attributes.get(name);
        return v != null ? unescapeString(v) : null;
    }

    /**
     * Value of an attribute as it is written, with character references kept; a list can be
     * split at its blanks first and the items unescaped with unescapeString.
     */
    public String getTagPropertyEscaped(String name) {
        return (String) attributes.get(name);
    }

    /**
     * @return the integer value of the attribute, or null if there is no such attribute
     */
    public Integer getTagPropertyAsInteger(String name) throws MolFormatException {
        String v = getTagProperty(name);
        try {
            return v != null ? Integer.valueOf(v.trim()) : null;
        } catch (NumberFormatException ex) {
            throw new MolFormatException("invalid integer value of " + name + ": " + v);
        }
    }

    /**
     * @return the blank separated numbers of the attribute, or null if there is no such attribute
     */
    public double[] getTagPropertyAsDoubleArray(String name) throws MolFormatException {
        String v = getTagProperty(name);
        if (v == null) {
            return null;
        }
        String s = v.trim();
        String[] items = s.length() > 0 ? s.split("\\s+") : new String[0];
        double[] d = new double[items.length];
        try {
            for (int i = 0; i < d.length; i++) {
                d[i] = Double.parseDouble(items[i]);
            }
        } catch (NumberFormatException ex) {
            throw new MolFormatException("invalid number list in " + name + ": " + v);
        }
        return d;
    }

    /**
     * Puts the attributes of the current tag (unescaped) into p.
     */
    public void addTagProperties(Properties p) {
        for (java.util.Enumeration e = attributes.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            p.put(k, getTagProperty(k));
        }
    }

    /**
     * Reads the next piece of character data of the current element: text up to the next tag
     * (trimmed, character references resolved), or the content of a CDATA section.
     * @return the data, or an empty string if a tag (or the end of input) comes first
     */
    public String readData() throws IOException {
        len = 0;
        int c;
        for (;;) {
            inputStream.mark(1);
            c = inputStream.read();
            if (c < 0) {
                break;
            }
            if (c == '<') {
                inputStream.reset();
                break;
            }
            put(c);
        }
        String text = decode().trim();
        if (text.length() > 0) {
            return unescapeString(text);
        }
        if (c == '<' && skipPrefix("<![CDATA[")) {
            return readUntil("]]>");
        }
        return "";
    }

    /**
     * Reads the next blank separated word of character data (references resolved).
     * @return the word, an empty string if a tag comes first, or null at the end of the input
     */
    public String nextToken() throws IOException {
        int c;
        do {
            inputStream.mark(1);
            c = inputStream.read();
        } while (c >= 0 && c <= ' ');
        if (c < 0) {
            return null;
        }
        len = 0;
        while (c > ' ' && c != '<') {
            put(c);
            inputStream.mark(1);
            c = inputStream.read();
        }
        if (c >= 0) {
            inputStream.reset();
        }
        return unescapeString(decode());
    }

    /**
     * Resolves the character and entity references (&amp;lt; &amp;gt; &amp;amp; &amp;quot;
     * &amp;apos; &amp;#n; &amp;#xh;). Unknown references are kept.
     */
    protected static String unescapeString(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (amp >= 0) {
            sb.append(s, i, amp);
            int semi = s.indexOf(';', amp);
            String ent = semi > amp ? s.substring(amp + 1, semi) : "";
            String r = null;
            if (ent.equals("lt")) {
                r = "<";
            } else if (ent.equals("gt")) {
                r = ">";
            } else if (ent.equals("amp")) {
                r = "&";
            } else if (ent.equals("quot")) {
                r = "\"";
            } else if (ent.equals("apos")) {
                r = "'";
            } else if (ent.startsWith("#") && ent.length() > 1) {
                try {
                    int cp = (ent.charAt(1) == 'x' || ent.charAt(1) == 'X')
                        ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
                    r = new String(Character.toChars(cp));
                } catch (IllegalArgumentException ex) {
                    r = null;
                }
            }
            if (r != null) {
                sb.append(r);
                i = semi + 1;
            } else {
                sb.append('&');
                i = amp + 1;
            }
            amp = s.indexOf('&', i);
        }
        sb.append(s, i, s.length());
        return sb.toString();
    }
}
