/*
 * Writes an int array, or a labelled coordinate table with one row per atom, to standard error.
 */
package beldetia.marvin.modelling.debug;

import beldetia.struc.Molecule;

/** Diagnostic dumps to standard error. */
public class ErrPrint {
    public static void errPrint(String title, int[] v) {
        System.err.println(title + ": " + java.util.Arrays.toString(v));
    }

    public static void errPrint(String title, Molecule m, double[][] c) {
        System.err.println(title);
        for (int i = 0; i < c.length; i++) {
            // Prints "?" for a row with no molecule or beyond its atom count, so c may have more
            // rows than the molecule has atoms.
            String sym = (m != null && i < m.getAtomCount()) ? m.getAtom(i).getSymbol() : "?";
            System.err.println(i + " " + sym + " " + c[i][0] + " " + c[i][1] + " " + c[i][2]);
        }
    }
}
