package beldetia.marvin.modules.nameimport;

/**
 * A fixed set of characters (separators, allowed locant symbols).
 */
class CharCollection {
    private final String chars;

    CharCollection(char[] chars) {
        this.chars = new String(chars);
    }

    boolean contains(char c) {
        return chars.indexOf(c) >= 0;
    }
}
