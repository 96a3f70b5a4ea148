package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;

/**
 * The underlying scalar values are of Java primitive type <code>double</code>.
 */
public class MDoubleArrayProp extends MProp {
    private static final long serialVersionUID = -4350146431788316549L;
    private transient double[] doubleValues;

    public MDoubleArrayProp(double[] values) {
        doubleValues = values.clone();
    }

    /**
     * @param s the string representation like &quot;1.5 2 -3.25&quot;
     * @param n the number of values in s; if negative, any number
     * @param separator the separator character, or -1 for white space
     * @throws MolFormatException when s cannot be parsed
     */
    public MDoubleArrayProp(String s, int n, int separator) throws MolFormatException {
        StringTokenizer st = new StringTokenizer(s,
                (separator != -1) ? String.valueOf((char) separator) : " \t\r\n");
        int count = (n >= 0) ? n : st.countTokens();
        doubleValues = new double[count];
        try {
            for (int i = 0; i < count; ++i) {
                doubleValues[i] = Double.parseDouble(st.nextToken().trim());
            }
        } catch (RuntimeException e) { // NumberFormatException, NoSuchElementException
            throw new MolFormatException(e);
        }
    }

    public int getPropArraySize() {
        return doubleValues.length;
    }

    public String convertToString(String type) {
        StringBuffer bs = new StringBuffer();
        for (int i = 0; i < doubleValues.length; ++i) {
            if (i > 0) {
                bs.append(' ');
            }
            bs.append(doubleValues[i]);
        }
        return bs.toString();
    }

    public Object getPropValue() {
        return doubleValues;
    }

    /**
     * Returns the underlying double array.
     */
    public final double[] getDoubleArray() {
        return doubleValues;
    }

    public String getPropType() {
        return "double";
    }

    public String getPropXSDType() {
        return "double";
    }

    public MProp cloneProp() {
        return new MDoubleArrayProp(doubleValues);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        double[] vals = new double[in.readInt()];
        for (int i = 0; i < vals.length; ++i) {
            vals[i] = in.readDouble();
        }
        doubleValues = vals;
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeInt(doubleValues.length);
        for (int i = 0; i < doubleValues.length; ++i) {
            out.writeDouble(doubleValues[i]);
        }
    }
}
