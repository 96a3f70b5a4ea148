package beldetia.marvin.util.text;

import java.util.Arrays;
import java.util.Vector;

/**
 * Sorted names arranged into a tree for menus: a level with more than the given number of
 * entries is split by common prefix into subtrees labelled with the prefix.
 */
public class StringTree {
    private final String label;
    /** String leaves and StringTree subtrees. */
    private final Vector items = new Vector();

    public StringTree(String[] names, int max) {
        this("", sorted(names), 0, max);
    }

    private StringTree(String label, String[] names, int depth, int max) {
        this.label = label;
        if (names.length <= max) {
            items.addAll(Arrays.asList(names));
            return;
        }
        Vector groups = new Vector();
        Vector cur = null;
        String key = null;
        for (int i = 0; i < names.length; ++i) {
            String k = names[i].substring(0, Math.min(depth + 1, names[i].length())).toLowerCase();
            if (!k.equals(key)) {
                cur = new Vector();
                groups.addElement(cur);
                key = k;
            }
            cur.addElement(names[i]);
        }
        if (groups.size() == 1 && depth >= names[0].length()) {
            items.addAll(Arrays.asList(names));
            return;
        }
        if (groups.size() == 1 && depth < names[0].length()) {
            StringTree t = new StringTree(label, names, depth + 1, max);
            items.addAll(t.items);
            return;
        }
        for (int i = 0; i < groups.size(); ++i) {
            Vector g = (Vector) groups.elementAt(i);
            String first = (String) g.elementAt(0);
            if (g.size() == 1) {
                items.addElement(first);
            } else {
                String[] a = new String[g.size()];
                g.copyInto(a);
                items.addElement(new StringTree(first.substring(0, Math.min(depth + 1, first.length())), a, depth + 1, max));
            }
        }
    }

    private static String[] sorted(String[] names) {
        String[] a = names.clone();
        Arrays.sort(a, String.CASE_INSENSITIVE_ORDER);
        return a;
    }

    public int length() {
        return items.size();
    }

    /** A String leaf or a StringTree subtree. */
    public Object get(int i) {
        return items.elementAt(i);
    }

    /** The common prefix of the names of this subtree ("" at the root). */
    public String getLabel() {
        return label;
    }

    /** The name without a menu prefix; names carry none, so the name itself is returned. */
    public static String removePrefix(String name) {
        return name;
    }
}
