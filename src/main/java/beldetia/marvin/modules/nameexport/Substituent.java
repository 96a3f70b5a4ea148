/*
 * Pairs a substituent Part with its root, a hasRoot flag and an optional extra locant. The extra
 * locant " " marks a detached substituent. The shared comparator puts detached entries first and
 * orders the rest alphabetically by getName, which adds parentheses and rewrites detached names.
 * The static helpers sort a list or filter it and return its roots.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Substituent {
    Part part;
    int root;
    boolean hasRoot;
    String extraLocant;
    boolean toRemove = false;
    static final Comparator comparator = new Comparator() {
        public int compare(Object o, Object o1) {
            Substituent substituent = (Substituent)o;
            Substituent substituent1 = (Substituent)o1;
            return substituent.isDetached() != substituent1.isDetached() ? (substituent.isDetached() ? -1 : 1) : Util.alphabeticalOrder(substituent.getName(), substituent1.getName());
        }
    };

    Substituent(Part part, int root, boolean hasRoot, String extraLocant) {
        this.part = part;
        this.root = root;
        this.hasRoot = hasRoot;
        if (extraLocant != null) {
            // An extra locant identical to "" becomes null. Any other value is interned so that
            // isDetached can compare it with " " by identity.
            this.extraLocant = extraLocant == "" ? null : extraLocant.intern();
        }

    }

    String getName() {
        String name = this.part.getPrefixName();
        // Parentheses are added when the substituent is not detached, or has root >= 0 and a name
        // starting with a digit. In either case the part must also be complex, or have a root and
        // a hyphen in its name; for example a non-detached "2-methylpropyl" with hasRoot becomes
        // "(2-methylpropyl)".
        if ((!this.isDetached() || this.root >= 0 && Character.isDigit(name.charAt(0)))
                && (this.part.complex() || this.hasRoot && name.indexOf('-') != -1)) {
            name = Util.parenthesize(name);
        }

        if (this.isDetached()) {
            name = this.rewriteDetached(name);
        }

        return name;
    }

    boolean isDetached() {
        return this.extraLocant == " ";
    }

    /**
     * Interning lets == match the literals, so "sodio" becomes "sodium" and "potassio" becomes
     * "potassium".
     */
    String rewriteDetached(String name) {
        name = name.intern();
        return name == "sodio" ? "sodium" : (name == "potassio" ? "potassium" : name);
    }

    static void sort(ArrayList list) {
        Collections.sort(list, comparator);
    }

    /**
     * Sorts the caller's list in place, then returns the roots in that order, or null for a null
     * list.
     */
    static int[] getSortedRoots(ArrayList list) {
        if (list == null) {
            return null;
        } else {
            sort(list);
            int[] roots = new int[list.size()];
            int i = 0;

            Substituent substituent;
            for(Iterator iterator = list.iterator(); iterator.hasNext(); roots[i++] = substituent.root) {
                substituent = (Substituent)iterator.next();
            }

            return roots;
        }
    }

    /**
     * Keeps only roots that are 0 or above, in list order and unsorted.
     */
    static int[] getDirectRoots(ArrayList list) {
        if (list == null) {
            return null;
        } else {
            IntVector roots = new IntVector(list.size());
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                Substituent substituent = (Substituent)iterator.next();
                if (substituent.root >= 0) {
                    roots.add(substituent.root);
                }
            }

            return roots.toArray();
        }
    }
}
