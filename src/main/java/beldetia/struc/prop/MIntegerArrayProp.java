package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * The underlying scalar values are of Java primitive type <code>int</code>.
 */
public class MIntegerArrayProp extends MProp {
    private static final long serialVersionUID = 6651869314046996057L;
    private transient int[] intValues;

    public MIntegerArrayProp(int[] values) {
        int n = values.length;
        intValues = new int[n];
        System.arraycopy(values, 0, intValues, 0, n);
    }

    /**
     * @param s the string representation of the MIntegerArrayProp
     *          like &quot;4 6 9 13&quot;.
     * @param n the number of integers parsed in the input string.
     *          If it is smaller than 0,
     *          then the number of integers can be arbitrary.
     * @param separator the separator in the given string. Usually a space or a ','.
     *                  If this parameter is -1, then the separator
     *                  can be a space, a tab, a \r or a \n.
     *
     * @throws beldetia.formats.MolFormatException when s cannot be parsed
     */
    public MIntegerArrayProp(String s, int n, int separator)
            throws MolFormatException {
        StringTokenizer st = new StringTokenizer(s,
        		(separator != -1) ? String.valueOf((char)separator) : " \t\r\n");
        try {
            if (n >= 0) {
                intValues = new int[n];
                for (int i = 0; i < n; ++ i) {
                    intValues[i] = Integer.parseInt(st.nextToken());
                }
            } else {
                intValues = new int[16];
                int i = 0;
                for (; st.hasMoreTokens(); ++ i) {
                    if (i == intValues.length) {
                        // enlarge array
                        int[] I = new int[2 * intValues.length];
                        System.arraycopy(intValues, 0, I, 0, i);
                        intValues = I;
                    }
                    intValues[i] = Integer.parseInt(st.nextToken());
                }
                if (i != intValues.length) {
                    int[] I = new int[i];
                    System.arraycopy(intValues, 0, I, 0, i);
                    intValues = I;
                }
            }
        } catch (NumberFormatException nfe) {
            throw new MolFormatException(nfe);
        } catch (NoSuchElementException nse) {
            throw new MolFormatException(nse);
        }
    }

    public int getPropArraySize() {
        return intValues.length;
    }

    public String convertToString(String type) {
        StringBuffer bs = new StringBuffer();
        int len = intValues.length;
        for (int i = 0; i < len; ++ i) {
            if (i > 0) {
                bs.append(' ');
            }
            bs.append(intValues[i]);
        }
        return bs.toString();
    }

    public Object getPropValue() {
        return intValues;
    }

    /**
     * Returns the underlying int array.
     */
    public final int[] getIntArray() {
        return intValues;
    }

    public String getPropType() {
        return "integer";
    }

    public String getPropXSDType() {
        return "integer";
    }

    public MProp cloneProp() {
        return new MIntegerArrayProp(intValues);
    }

    public Object clone() {
        return this.cloneProp();
    }

    private void readObject(ObjectInputStream in)
            throws IOException,ClassNotFoundException {
        int n = in.readInt();
        int[] vals = new int[n];
        for (int i = 0; i < n; ++i) {
            vals[i] = in.readInt();
        }
        intValues = vals;
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        int[] vals = intValues;
        out.writeInt(vals.length);
        for (int i = 0; i < vals.length; ++i) {
            out.writeInt(vals[i]);
        }
    }
}
