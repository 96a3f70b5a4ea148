/*
 * Static helpers for int arrays used as index lists or small sets, plus deep copies of int and
 * double arrays and comma-separated strings of selected indexes. The set operations and() and
 * remove() go through BitSet: values are marked as bits, BitSet does the combining, and
 * collectSets reads the bits back. Their results are therefore ascending and free of duplicates.
 * Most helpers return null or false for null input instead of throwing. Methods that catch
 * Throwable hand it to dummyCatch, which rethrows the same object unchecked.
 */
package beldetia.marvin.modelling.util;

import java.util.BitSet;

/**
 * This class contains general utility functions for modeling classes
 */
public class U{

    /**
     * Cuts the runtime class name after its last '.' or '$', so a nested class a.b.Outer$Inner
     * gives Inner; a name with neither separator is returned whole.
     */
    public static String calcClassShortName(Object o){
        String ret = o.getClass().getName();
        int codeSepIndex = Math.max( ret.lastIndexOf('$'), ret.lastIndexOf('.'));
        if (codeSepIndex >= 0){
            ret = ret.substring(codeSepIndex + 1 );
        }
        return ret;
    }

    public static void copyTo(int[] target, int[] source){
        // Two nulls do nothing; otherwise the lengths must match exactly, or
        // IndexOutOfBoundsException is thrown before anything is copied.
        if (target == null && source == null) {  return; }

        if (target.length != source.length) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = 0; i < source.length; i++) {
            target[i] = source[i];
        }
    }

    /**
     * Counts set bits by testing every index below bs.size(), the BitSet's allocated capacity, not
     * its logical length; a null set counts as zero.
     */
    public static int cardinality(BitSet bs){
        if (bs == null) { return 0; }
        int count = 0;
        for(int i = 0; i < bs.size(); i++){
            if (bs.get(i)) {
                count++;
            }
        }
        return count;
    }


    /**
     * Intersection as a set: duplicates collapse and input order is lost, so {3,1,3} and {1,3,4}
     * give {1,3}. Values must be non-negative, since BitSet rejects negative indexes.
     */
    public static int[] and(int[] i1, int[] i2){
        if (i1 == null || i2 == null) {
            return null;
        }
        BitSet bs = genBitSet(i1);
        bs.and(genBitSet(i2));
        return collectSets(bs);
    }


    public static BitSet genBitSet(int[] src){
        if (src == null) { return null; }
        // The array length is only a capacity hint; the BitSet grows to fit the largest value.
        BitSet bs = new BitSet(src.length);
        for(int i = 0; i < src.length; i++){
            bs.set( src[i] );
        }
        return bs;
    }

    public static int[] collectSets(BitSet bs){
        if (bs == null) { return null; }

        // Sizes the result from cardinality first, then fills it in a second scan over the same
        // range, so the set indexes come out in ascending order.
        int[] ret = new int[U.cardinality(bs)];
        int ind = 0;
        for(int i = 0; i < bs.size(); i++){
            if(bs.get(i)) {
                ret[ind++] = i;
            }
        }
        return ret;
    }


    public static int[] clone(int[] array)
        throws CloneNotSupportedException
    {
        if (array == null) { return null; }
        int[] out = array.clone();
        return out;
    }
    /**
     * Copies the outer array and clones each row separately, so no row is shared with the source;
     * null rows stay null.
     */
    public static int[][] clone(int[][] array)
        throws CloneNotSupportedException
    {
        if (array == null) { return null; }
        int[][] out = new int[array.length][];

        for(int i = 0; i < out.length; i++){
            out[i] = clone(array[i]);
        }
        return out;
    }

    public static double[] clone(double[] array){
        double[] out = null;
        try{
            if (array == null) { return null; }
            // Any Throwable from the copy is rethrown unchanged through dummyCatch.
            out = array.clone();
        }catch(Throwable exc){
            throw dummyCatch(exc);
        }
        return out;
    }

    /**
     * Same per-level copying as the int version, with each row copied by the double[] clone.
     */
    public static double[][] clone(double[][] array){
        if (array == null) { return null; }
        double[][] out = new double[array.length][];

        for(int i = 0; i < out.length; i++){
            out[i] = clone(array[i]);
        }
        return out;
    }

    public static double[][][] clone(double[][][] array){
        if (array == null) { return null; }
        double[][][] out = new double[array.length][][];

        for(int i = 0; i < out.length; i++){
            out[i] = clone(array[i]);
        }
        return out;
    }

    /**
     * Compares element by element; two nulls count as equal, one null as unequal.
     */
    public static boolean equals(int[] a, int[] b){
        if (a == null && b == null) { return true; }
        if (a == null || b == null) { return false; }

        if (a.length != b.length) { return false; }

        for(int i = 0; i < a.length; i++){
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects NaN and both infinities and accepts every finite value, including zero and negative
     * numbers.
     */
    public static boolean isDoubleOK(double dd){
        if (Double.isInfinite(dd) || Double.isNaN(dd)) { return false; }
        return true;
    }

    /**
     * Rows are compared with the int[] equals, so a null row matches only a null row.
     */
    public static boolean equals(int[][] a, int[][] b){
        if (a == null && b == null) { return true; }
        if (a == null || b == null) { return false; }

        if (a.length != b.length) { return false; }
        for(int i = 0; i < a.length; i++){
            if (!equals(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }



    public static boolean contains(int[] list, int b){
        if (list == null) { return false; }
        for(int i = 0; i < list.length; i++){
            if (list[i] == b) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasCommon(int[] a, int[] b){
        if (a == null || b == null) { return false; }
        // Nested scan costing a.length times b.length comparisons; it returns on the first shared
        // value.
        for(int i = 0; i < a.length; i++){
            for(int j = 0; j < b.length; j++){
                if (a[i] == b[j]) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * Always returns a new array one longer, with b last; a null list gives a one-element array.
     */
    public static int[] append(int[] list, int b){
        if (list == null) {
            list = new int[] { b };
            return list;
        }
        int[] out = new int[list.length + 1];
        for(int i = 0; i < list.length; i++){
            out[i] = list[i];
        }
        out[list.length] = b;
        return out;
    }

    /**
     * Keeps b1 whole, including its own duplicates, and appends each b2 value not found in b1, in
     * b2 order. Repeats within b2 are not merged, so {1,2} and {2,3,3} give {1,2,3,3}. The first
     * loop counts the result length so the array is allocated once.
     */
    public static int[] appendUnique(int[] b1, int[] b2){
        try{
            if (b1 == null) { return b2 == null ? null : b2.clone(); }
            if (b2 == null) { return b1.clone(); }
            int len = b1.length;
            for(int i = 0; i < b2.length; i++){
                if (!contains(b1, b2[i])) {
                    len++;
                }
            }
            int[] out = new int[len];
            int ind = 0;
            for(int i = 0; i < b1.length; i++){
                out[ind++] = b1[i];
            }
            for(int i = 0; i < b2.length; i++){
                if (!contains(b1, b2[i])) {
                    out[ind++] = b2[i];
                }
            }
            return out;
        }catch(Throwable exc){

            throw dummyCatch(exc);
        }
    }

    /**
     * Set difference through a BitSet: b1 values are set, b2 values cleared, and the rest
     * collected in ascending order without duplicates, so {5,1,5} minus {1} gives {5}. A negative
     * value makes BitSet throw, and dummyCatch rethrows it.
     */
    public static int[] remove(int[] b1, int[] b2){
        try{
            if (b1 == null) { return null; }
            if (b2 == null) { return b1.clone(); }

            BitSet sets = new BitSet();
            for(int i = 0; i < b1.length; i++){
                sets.set(b1[i]);
            }
            for(int i = 0; i < b2.length; i++){
                sets.clear(b2[i]);
            }

            return collectSets(sets);
        }catch(Throwable exc){

            throw dummyCatch(exc);
        }
    }


    public static int[] appendUnique(int[] list, int b)
        throws CloneNotSupportedException
    {
        // When b is already present the result is a copy of list, so callers always get a fresh
        // array.
        if (!contains(list, b)) { return append(list, b); }
        else { return list.clone(); }
    }

    /**
     * Plain concatenation that keeps duplicates; a null side counts as empty, so two nulls give an
     * empty array, not null.
     */
    public static int[] append(int[] b1, int[] b2){
        int[] out = new int[ (b1 == null? 0 : b1.length) +
                (b2 == null? 0 : b2.length)];
        int ind = 0;
        if (b1 != null) {
            for(int i = 0; i < b1.length; i++){
                out[ind++] = b1[i];
            }
        }
        if (b2 != null) {
            for(int i = 0; i < b2.length; i++){
                out[ind++] = b2[i];
            }
        }

        return out;
    }






    /**
     * Joins the positions, not the values, where ar equals b: {4,2,4} with 4 gives "0,2", and no
     * match gives an empty string.
     */
    public static String selEqual(int[] ar, int b){
        String ret = "";
        int cc = 0;
        for(int i = 0; i < ar.length; i++){
            if (ar[i] == b) {
                if (cc > 0) {
                    ret += ",";
                }
                ret += i; cc++;
            }
        }
        return ret;
    }

    /**
     * Counts the matches first to size the result exactly, then records their indexes in a second
     * pass.
     */
    public static int[] getEqual(int[] ar, int b){
        int number = 0;
        for(int i = 0; i < ar.length; i++){
            if (ar[i] == b) {
                number++;
            }
        }
        int[] sel = new int[number];
        int ind = 0;
        for(int i = 0; i < ar.length; i++){
            if (ar[i] == b) {
                sel[ind++] = i;
            }
        }
        return sel;
    }

    public static BitSet createSets(int[] ar, int s){
        // s only sets the initial capacity; values larger than s are still set.
        BitSet sets = new BitSet(s);
        if (ar != null) {
            for(int i = 0; i < ar.length; i++){
                sets.set(ar[i]);
            }
        }
        return sets;
    }

    public static String selNonEqual(int[] ar, int b){
        String ret = "";
        int cc = 0;
        for(int i = 0; i < ar.length; i++){
            if (ar[i] != b) {
                if (cc > 0) {
                    ret += ",";
                }
                ret +=  i; cc++;
            }
        }
        return ret;
    }

    /**
     * Unlike the index-selecting helpers, this joins the values themselves, and it returns null
     * rather than an empty string for a null or empty array.
     */
    public static String sel(int[] ar){
        if (ar == null || ar.length == 0) { return null; }
        String ret = "";
        int cc = 0;
        if (ar != null) {
            for(int i = 0; i < ar.length; i++){
                if (cc > 0) {
                    ret += ",";
                }
                ret += ar[i]; cc++;
            }
        }
        return ret;
    }
    public static String selLessOrEqual(int[] ar, int b){
        String ret = "";
        int cc = 0;
        for(int i = 0; i < ar.length; i++){
            if (ar[i] <= b) {
                if (cc > 0) {
                    ret += ",";
                }
                ret += i; cc++;
            }
        }
        return ret;
    }

    public static String selTrue(boolean[] ar){
        String ret = "";
        int cc = 0;
        for(int i = 0; i < ar.length; i++){
            if (ar[i]) {
                if (cc > 0) {
                    ret += ",";
                }
                ret += i; cc++;
            }
        }
        return ret;
    }



    /**
     * Builds a reverse map from value to position, out[list[i]] = i, with -1 wherever no entry
     * points. For list {2,0} and n = 3 the result is {1,-1,0}. Each list value must lie in 0..n-1.
     */
    public static int[] genInverse(int[] list, int n){
        int[] out = new int[n];
        for(int i = 0; i < n; i++) {
            out[i] = -1;
        }
        for(int i = 0; i < list.length; i++){
            out[list[i]] = i;
        }
        return out;
    }


    /**
     * Treats list as a permutation of 0..length-1.
     */
    public static int[] genInverse(int[] list){
        return genInverse(list, list.length);
    }

    /**
     * Identity sequence 0..num-1.
     */
    public static int[] gen(int num){
        int[] lst = new int[num];
        for(int i = 0; i < num;i++){
            lst[i] = i;
        }
        return lst;
    }

    /**
     * For each orig value, scans all of ar for its position; the last match wins and an absent
     * value leaves 0. For ar {5,7,5} and orig {5,7} the result is {2,1}.
     */
    public static int[] genInverse(int[] ar, int[] orig){
        int[] inv = new int[orig.length];

        for(int i = 0; i < orig.length; i++){
            for(int j = 0; j < ar.length; j++){
                if (ar[j] == orig[i]) {
                    inv[i] = j;
                }
            }
        }
        return inv;
    }


    /**
     * The unchecked cast to T lets a checked Throwable be rethrown without declaring it. The
     * RuntimeException return type only allows callers to write throw dummyCatch(exc); no value is
     * ever returned.
     */
    private static <T extends Throwable> RuntimeException dummyCatch(Throwable t) throws T{
        throw (T)t;
    }

}
