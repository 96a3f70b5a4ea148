package beldetia.marvin.modules.nameexport;

import java.util.ArrayList;

/**
 * Chooses among candidate numberings. A numbering is {descriptor, locants}; compare works on the
 * locant arrays, and a negative result prefers the first one.
 */
abstract class NumberingComparator {

    abstract int compare(int[] sl, int[] prims, int[] sl2, int[] prims2);

    /**
     * Keeps the numberings that no other numbering beats; their order is kept.
     */
    int[][][] bestNumberings(int[][][] numberings) {
        if (numberings == null || numberings.length < 2)
            return numberings;
        ArrayList best = new ArrayList();
        for (int i = 0; i < numberings.length; i++) {
            int c = best.isEmpty() ? 0 : compare(numberings[i][1], null, ((int[][])best.get(0))[1], null);
            if (c < 0)
                best.clear();
            if (c <= 0)
                best.add(numberings[i]);
        }
        return (int[][][])best.toArray(new int[best.size()][][]);
    }
}
