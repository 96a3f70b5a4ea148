/*
 * Holds one double as a property value, either given directly or parsed from trimmed text, and
 * returns it as a string, as a Double object or as the primitive. The field is transient, so the
 * private writeObject and readObject pair carries it as a single double.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The underlying scalar value is of Java primitive type <code>double</code>.
 */
public class MDoubleProp extends MProp {
    private static final long serialVersionUID = -3379271436577392706L;
    private transient double doubleValue;

    public MDoubleProp(double d) {
        doubleValue = d;
    }

    /**
     * Parses s with Double.parseDouble; spaces around s are trimmed.
     */
    public MDoubleProp(String s) throws MolFormatException {
        try {
            // Accepts forms such as "1e3", "NaN" and "Infinity"; a parse failure is rethrown
            // wrapped in MolFormatException.
            doubleValue = Double.parseDouble(s.trim());
        } catch (NumberFormatException nfe) {
            throw new MolFormatException(nfe);
        }
    }

    public String convertToString(String type) {
        // Gives "1.0E-5" for 0.00001 and "2.0" for 2; the String constructor reads both back to
        // the same value.
        return Double.toString(doubleValue);
    }

    public Object getPropValue() {
        return Double.valueOf(doubleValue);
    }

    public final double doubleValue() {
        return doubleValue;
    }

    public String getPropType() {
        return "double";
    }

    public String getPropXSDType() {
        return "double";
    }

    public MProp cloneProp() {
        return new MDoubleProp(doubleValue);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Must read exactly what writeObject wrote, one double.
        doubleValue = in.readDouble();
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeDouble(doubleValue);
    }
}
