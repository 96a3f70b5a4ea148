package beldetia.struc.graphics;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Rich text: a sequence of sections, each a string with its own attributes. There is always at
 * least one section; only the sole section of an empty document is empty.
 * <p>
 * String form ({@link #toString}, {@link #readFromString}): plain text when the document has no
 * rich text and the standard default font; otherwise a header <code>{D f=font}</code> followed
 * by sections <code>{S set=..;lv=..;fg=#rrggbb;f=font;sc=..;dx=..;dy=..}text</code>, where
 * the characters <code>\ { } ;</code> are escaped with a backslash.
 */
public class MTextDocument
{
    private static final MFont STANDARD_FONT = new MFont("SansSerif", Font.PLAIN, 10);

    private ArrayList sections = new ArrayList();
    private MFont defaultFont = STANDARD_FONT;

    public MTextDocument()
    {
        sections.add(new Section("", MTextAttributes.DEFAULT));
    }

    /** Copy constructor. */
    public MTextDocument(MTextDocument d)
    {
        defaultFont = d.defaultFont;
        for (int i = 0; i < d.sections.size(); i++) {
            Section s = d.getSection(i);
            sections.add(new Section(s.string, s.attributes));
        }
        updatePositions();
    }

    public MFont getDefaultFont() { return defaultFont; }
    public void setDefaultFont(MFont font) { defaultFont = font; }

    /** The font of text with the given attributes (null means default). */
    public MFont getAttrFont(MTextAttributes a)
    {
        return (a == null || a.getBaseFont() == null) ? defaultFont : a.getBaseFont();
    }

    /** Returns a font equal to the requested one, shared with the document when possible. */
    public MFont reuseFont(String family, int style, double size)
    {
        MFont f = new MFont(family, style, size);
        if (f.equals(defaultFont)) {
            return defaultFont;
        }
        for (int i = 0; i < sections.size(); i++) {
            MFont g = getSection(i).attributes.getBaseFont();
            if (f.equals(g)) {
                return g;
            }
        }
        return f;
    }

    public int getSectionCount() { return sections.size(); }
    public Section getSection(int i) { return (Section) sections.get(i); }

    /**
     * Index of the section holding the character at {@code pos}; the section count for a
     * position at or after the end of a non-empty document.
     */
    public int getSectionIndexOfCharAt(int pos)
    {
        int n = sections.size();
        if (length() == 0) {
            return 0;
        }
        if (pos >= length()) {
            return n;
        }
        int i = n - 1;
        while (i > 0 && getSection(i).position > pos) {
            i--;
        }
        return i;
    }

    public int length()
    {
        Section last = getSection(sections.size() - 1);
        return last.position + last.string.length();
    }

    public char charAt(int i)
    {
        Section s = getSection(Math.min(getSectionIndexOfCharAt(i), sections.size() - 1));
        return s.string.charAt(i - s.position);
    }

    public String substring(int start, int end) { return getPlainText().substring(start, end); }

    public boolean endsWith(char c)
    {
        int n = length();
        return n > 0 && charAt(n - 1) == c;
    }

    public String getPlainText()
    {
        if (sections.size() == 1) {
            return getSection(0).string;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < sections.size(); i++) {
            b.append(getSection(i).string);
        }
        return b.toString();
    }

    /** Replaces the content by plain text. */
    public void setPlainText(String str)
    {
        sections.clear();
        sections.add(new Section(str, MTextAttributes.DEFAULT));
        updatePositions();
    }

    public Portion getPortion(int start, int end)
    {
        return new Portion(start, end);
    }

    /**
     * Baseline shift (up) of a section in font units: the shift of its parent (the nearest
     * previous section of lower depth) plus its own dy times its font size.
     */
    public double getSectionShiftY(int i)
    {
        MTextAttributes a = getSection(i).attributes;
        int lv = Math.abs(a.getSubLevel());
        double shift = 0;
        for (int j = i - 1; j >= 0 && lv > 0; j--) {
            if (Math.abs(getSection(j).attributes.getSubLevel()) < lv) {
                shift = getSectionShiftY(j);
                break;
            }
        }
        return shift + a.getDy() * getAttrFont(a).getSizeDouble() * a.getScale();
    }

    /**
     * Records {@code x}, the end of section {@code i}, as the start of scripts attached at the
     * depth of that section.
     */
    public void updateSubLevel(double[] subLevel, double x, int i)
    {
        int lv = Math.abs(getSection(i).attributes.getSubLevel());
        if (lv < subLevel.length) {
            subLevel[lv] = x;
        }
    }

    /**
     * The attributes common to the characters of a range (the set mask keeps what is given and
     * equal everywhere). A non-zero mask recomputes those font bits against the default font.
     */
    public MTextAttributes getAttributes(int start, int len, int mask)
    {
        int a = getSectionIndexOfCharAt(start);
        if (a >= sections.size()) {
            a = sections.size() - 1;
        }
        int b = Math.max(a, Math.min(getSectionIndexOfCharAt(start + len - 1), sections.size() - 1));
        MTextAttributes r = getSection(a).attributes;
        for (int i = a + 1; i <= b; i++) {
            r = r.intersect(getSection(i).attributes, defaultFont);
        }
        return (mask != 0) ? r.getCompatibleAttributes(r, defaultFont, this, mask) : r;
    }

    /** Merges {@code ta} into the attributes of a range. */
    public void setAttributes(int start, int len, MTextAttributes ta)
    {
        int a = splitAt(start), b = splitAt(start + len);
        for (int i = a; i < b; i++) {
            Section s = getSection(i);
            s.attributes = s.attributes.createCompatible(ta, null, defaultFont, this);
        }
        normalize();
    }

    /**
     * Number of scripts of the given level attached to the text before {@code pos}: sections of
     * that level in the run of sections at least as deep, going back from {@code pos}.
     */
    public int getScriptCount(int pos, int level)
    {
        if (pos <= 0 || level == 0) {
            return 0;
        }
        int count = 0;
        for (int i = getSectionIndexOfCharAt(pos - 1); i >= 0; i--) {
            int lv = getSection(i).attributes.getSubLevel();
            if (Math.abs(lv) < Math.abs(level)) {
                break;
            }
            if (lv == level) {
                count++;
            }
        }
        return count;
    }

    public boolean isFontDefaultInRange(int start, int len)
    {
        int b = Math.min(getSectionIndexOfCharAt(start + len - 1), sections.size() - 1);
        for (int i = getSectionIndexOfCharAt(start); i <= b; i++) {
            if (!getSection(i).attributes.isFontDefault(defaultFont)) {
                return false;
            }
        }
        return true;
    }

    public boolean isFontRegularInRange(int start, int len)
    {
        int b = Math.min(getSectionIndexOfCharAt(start + len - 1), sections.size() - 1);
        for (int i = getSectionIndexOfCharAt(start); i <= b; i++) {
            if (!getSection(i).attributes.isFontRegular()) {
                return false;
            }
        }
        return true;
    }

    // --- editing -------------------------------------------------------------------------------

    /** Inserts text with the given attributes (null: plain). */
    void insert(int pos, String str, MTextAttributes attrs)
    {
        if (str.length() == 0) {
            return;
        }
        Section s = new Section(str, (attrs != null) ? attrs : MTextAttributes.DEFAULT);
        if (length() == 0) {
            sections.clear();
            sections.add(s);
        } else {
            sections.add(splitAt(pos), s);
        }
        normalize();
    }

    void delete(int start, int end)
    {
        if (start >= end) {
            return;
        }
        int a = splitAt(start), b = splitAt(end);
        for (int i = b - 1; i >= a; i--) {
            sections.remove(i);
        }
        normalize();
    }

    /** Makes {@code pos} a section start; returns the index of the section starting there. */
    private int splitAt(int pos)
    {
        if (pos <= 0) {
            return 0;
        }
        if (pos >= length()) {
            return sections.size();
        }
        int i = getSectionIndexOfCharAt(pos);
        Section s = getSection(i);
        int k = pos - s.position;
        if (k == 0) {
            return i;
        }
        sections.set(i, new Section(s.string.substring(0, k), s.attributes));
        sections.add(i + 1, new Section(s.string.substring(k), s.attributes.createNext()));
        updatePositions();
        return i + 1;
    }

    /** Drops empty sections and joins sections that continue each other. */
    private void normalize()
    {
        for (int i = sections.size() - 1; i >= 0; i--) {
            Section s = getSection(i);
            if (s.string.length() == 0) {
                sections.remove(i);
            } else if (i > 0) {
                Section p = getSection(i - 1);
                if (p.string.length() != 0 && p.attributes.canContinueWith(s.attributes)) {
                    p.string += s.string;
                    p.attributes = p.attributes.union(s.attributes);
                    sections.remove(i);
                }
            }
        }
        if (sections.isEmpty()) {
            sections.add(new Section("", MTextAttributes.DEFAULT));
        }
        updatePositions();
    }

    private void updatePositions()
    {
        int pos = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section s = getSection(i);
            s.position = pos;
            pos += s.string.length();
        }
    }

    // --- string form and serialization ---------------------------------------------------------

    public String toString()
    {
        String plain = getPlainText();
        if (sections.size() == 1 && getSection(0).attributes.isDefault()
                && defaultFont.equals(STANDARD_FONT) && !plain.startsWith("{")) {
            return plain;
        }
        StringBuffer b = new StringBuffer("{D f=").append(escape(defaultFont.toString())).append('}');
        for (int i = 0; i < sections.size(); i++) {
            Section s = getSection(i);
            MTextAttributes a = s.attributes;
            b.append("{S set=").append(a.getSet());
            if (a.getSubLevel() != 0) b.append(";lv=").append(a.getSubLevel());
            if (a.getForeground() != null) {
                b.append(";fg=#").append(Integer.toHexString(a.getForeground().getRGB() & 0xffffff));
            }
            if (a.getBaseFont() != null) b.append(";f=").append(escape(a.getBaseFont().toString()));
            if (a.getScale() != 1) b.append(";sc=").append(a.getScale());
            if (a.getDx() != 0) b.append(";dx=").append(a.getDx());
            if (a.getDy() != 0) b.append(";dy=").append(a.getDy());
            b.append('}').append(escape(s.string));
        }
        return b.toString();
    }

    private static String escape(String s)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '{' || c == '}' || c == ';') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.toString();
    }

    /** Sets the content from the string form. */
    public void readFromString(String str)
    {
        if (!str.startsWith("{")) {
            defaultFont = STANDARD_FONT;
            setPlainText(str);
            return;
        }
        sections.clear();
        defaultFont = STANDARD_FONT;
        StringBuffer text = new StringBuffer();
        MTextAttributes attrs = null;
        int n = str.length();
        for (int i = 0; i < n; i++) {
            char c = str.charAt(i);
            if (c == '\\' && i + 1 < n) {
                text.append(str.charAt(++i));
            } else if (c == '{') {
                ArrayList fields = new ArrayList();
                StringBuffer f = new StringBuffer();
                for (i++; i < n && str.charAt(i) != '}'; i++) {
                    c = str.charAt(i);
                    if (c == '\\' && i + 1 < n) {
                        f.append(str.charAt(++i));
                    } else if (c == ';') {
                        fields.add(f.toString());
                        f.setLength(0);
                    } else {
                        f.append(c);
                    }
                }
                fields.add(f.toString());
                String head = (String) fields.get(0);
                if (head.startsWith("D ")) {
                    String v = value(fields, "f");
                    if (v != null) {
                        defaultFont = new MFont(v);
                    }
                    continue;
                }
                if (attrs != null || text.length() > 0) {
                    sections.add(new Section(text.toString(),
                            (attrs != null) ? attrs : MTextAttributes.DEFAULT));
                }
                text.setLength(0);
                attrs = parseAttributes(fields);
            } else {
                text.append(c);
            }
        }
        sections.add(new Section(text.toString(), (attrs != null) ? attrs : MTextAttributes.DEFAULT));
        normalize();
    }

    private static MTextAttributes parseAttributes(ArrayList fields)
    {
        String v;
        int set = ((v = value(fields, "set")) != null) ? Integer.parseInt(v) : 0;
        int lv = ((v = value(fields, "lv")) != null) ? Integer.parseInt(v) : 0;
        Color fg = ((v = value(fields, "fg")) != null) ? new Color(Integer.parseInt(v.substring(1), 16)) : null;
        MFont font = ((v = value(fields, "f")) != null) ? new MFont(v) : null;
        double sc = ((v = value(fields, "sc")) != null) ? Double.parseDouble(v) : 1;
        double dx = ((v = value(fields, "dx")) != null) ? Double.parseDouble(v) : 0;
        double dy = ((v = value(fields, "dy")) != null) ? Double.parseDouble(v) : 0;
        return new MTextAttributes(set, lv, fg, font, sc, dx, dy);
    }

    /** Value of {@code key=value} among the fields; the first field starts with the tag letter. */
    private static String value(ArrayList fields, String key)
    {
        for (int i = 0; i < fields.size(); i++) {
            String f = (String) fields.get(i);
            if (i == 0) {
                f = f.substring(Math.min(2, f.length()));
            }
            int e = f.indexOf('=');
            if (e > 0 && f.substring(0, e).trim().equals(key)) {
                return f.substring(e + 1);
            }
        }
        return null;
    }

    /** Writes a version byte and the string form. */
    public void writeExternal(ObjectOutputStream out) throws IOException
    {
        out.writeByte(0);
        out.writeObject(toString());
    }

    public void readExternal(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        int version = in.readByte();
        if (version != 0) {
            throw new IOException("Cannot deserialize text with future version (" + version + ")");
        }
        readFromString((String) in.readObject());
    }

    // --- nested types --------------------------------------------------------------------------

    /** A string with attributes; {@link #getPosition} is its start in the document. */
    public static class Section
    {
        private int position;
        private String string;
        private MTextAttributes attributes;

        Section(String string, MTextAttributes attributes)
        {
            this.string = string;
            this.attributes = attributes;
        }

        public int getPosition() { return position; }
        public String getString() { return string; }
        public MTextAttributes getAttributes() { return attributes; }
        public String substring(int start) { return string.substring(start); }
        public String substring(int start, int end) { return string.substring(start, end); }

        /** Metrics of the section font (its own or the default), scaled. */
        public FontMetrics getFontMetrics(Graphics g, MFont defaultFont)
        {
            MFont f = (attributes.getBaseFont() != null) ? attributes.getBaseFont() : defaultFont;
            return g.getFontMetrics(GraphicsUtil.scaleFont(f.getAWTFont(), attributes.getScale()));
        }
    }

    /** A range of the document, e.g. a wrapped line. */
    public class Portion
    {
        private final int start, end;

        Portion(int start, int end)
        {
            this.start = start;
            this.end = end;
        }

        public int getStartPos() { return start; }
        public int getEndPos() { return end; }
        public int length() { return end - start; }
        public String getPlainText() { return substring(start, end); }

        public boolean endsWith(char c)
        {
            return end > start && charAt(end - 1) == c;
        }

        /** A sub-range, with positions relative to this portion. */
        public Portion getPortion(int s, int e)
        {
            return new Portion(start + s, start + e);
        }

        /** Height above the baseline, including raised scripts; at least that of {@code fm}. */
        public double getAscent(Graphics g, FontMetrics fm)
        {
            double a = fm.getAscent();
            for (int i = firstSection(); i <= lastSection(); i++) {
                a = Math.max(a, getSection(i).getFontMetrics(g, defaultFont).getAscent()
                                + getSectionShiftY(i));
            }
            return a;
        }

        /** Depth below the baseline, including lowered scripts; at least that of {@code fm}. */
        public double getDescent(Graphics g, FontMetrics fm)
        {
            double d = fm.getDescent();
            for (int i = firstSection(); i <= lastSection(); i++) {
                d = Math.max(d, getSection(i).getFontMetrics(g, defaultFont).getDescent()
                                - getSectionShiftY(i));
            }
            return d;
        }

        /** Drawn width; stacked sub- and superscripts take the width of the wider one. */
        public double portionWidth(Graphics g, FontMetrics fm)
        {
            double[] subLevel = new double[256];
            double x = 0, max = 0;
            int old = 0;
            for (int i = firstSection(); i <= lastSection(); i++) {
                Section s = getSection(i);
                MTextAttributes a = s.attributes;
                if (i != firstSection()) {
                    if (a.getSubLevel() != 0 && a.getSubLevel() == -old) {
                        x = subLevel[Math.abs(old) - 1];
                    }
                    x += a.getDx();
                }
                old = a.getSubLevel();
                String str = s.string.substring(Math.max(start - s.position, 0),
                                                Math.min(end - s.position, s.string.length()));
                x += GraphicsUtil.doubleStringWidth(s.getFontMetrics(g, defaultFont), str, g);
                updateSubLevel(subLevel, x, i);
                max = Math.max(max, x);
            }
            return max;
        }

        private int firstSection()
        {
            return (end > start) ? getSectionIndexOfCharAt(start) : 0;
        }

        /** Index of the last section, or -1 when empty (no section to visit). */
        private int lastSection()
        {
            return (end > start) ? getSectionIndexOfCharAt(end - 1) : -1;
        }
    }
}
