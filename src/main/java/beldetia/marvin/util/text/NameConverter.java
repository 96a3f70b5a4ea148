package beldetia.marvin.util.text;

/**
 * Converts names and result texts whose superscripts are written as "^{...}" (as the name
 * export writes them, e.g. "bicyclo[2.2.1^{2,6}]") into HTML for display.
 */
public class NameConverter {

    public static boolean containsSuperscript(String s) {
        return s != null && s.indexOf("^{") >= 0;
    }

    /**
     * HTML of the text: "^{x}" becomes a superscript x, line breaks become &lt;br&gt;, and the
     * HTML markup characters are escaped.
     */
    public static String convertToSuperscriptedString(String s) {
        StringBuffer sb = new StringBuffer("<html><body>");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int end;
            if (c == '^' && i + 1 < s.length() && s.charAt(i + 1) == '{'
                    && (end = s.indexOf('}', i + 2)) > 0) {
                sb.append("<sup>").append(escape(s.substring(i + 2, end))).append("</sup>");
                i = end;
            } else if (c == '\n') {
                sb.append("<br>");
            } else {
                sb.append(escape(String.valueOf(c)));
            }
        }
        return sb.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
