package beldetia.marvin.util.text;

/**
 * Converts short chemical text to the label markup of the painter (see TextGraphics).
 */
public class SimpleTeX {
    /**
     * Formula notation to markup: digits that follow a letter or a closing bracket become
     * subscripts ("CO2H" gives "CO_{2}H"), a trailing charge becomes a superscript ("NH4+" gives
     * "NH_{4}^{+}"), and markup characters are escaped.
     *
     * @param s    the text
     * @param mode 0, the only mode: formula notation
     */
    public static String convertShort2TeX(String s, int mode) {
        if (s == null)
            return "";
        int n = s.length();
        int charge = n;
        while (charge > 0 && (s.charAt(charge - 1) == '+' || s.charAt(charge - 1) == '-'))
            --charge;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < charge; ) {
            char c = s.charAt(i);
            if (Character.isDigit(c) && i > 0 && isGroupEnd(s.charAt(i - 1))) {
                int j = i;
                while (j < charge && Character.isDigit(s.charAt(j)))
                    ++j;
                sb.append("_{").append(s, i, j).append('}');
                i = j;
            } else {
                if ("_^{}\\".indexOf(c) >= 0)
                    sb.append('\\');
                sb.append(c);
                ++i;
            }
        }
        if (charge < n)
            sb.append("^{").append(s.substring(charge)).append('}');
        return sb.toString();
    }

    private static boolean isGroupEnd(char c) {
        return Character.isLetter(c) || c == ')' || c == ']';
    }
}
