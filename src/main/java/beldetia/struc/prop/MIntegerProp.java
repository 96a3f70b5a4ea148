/*
 * Wraps a single int as a property value. It can be built from an int or from decimal text, is
 * exported as its decimal string, and is boxed as an Integer by getPropValue. The field is
 * transient, so serialization goes through writeObject and readObject, which write and read just
 * the raw int.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The underlying scalar values are of Java primitive type <code>int</code>.
 */
public class MIntegerProp extends MProp {
    private static final long serialVersionUID = -7179550727198941747L;
    private transient int intValue;

    public MIntegerProp(int i) {
        intValue = i;
    }

    /**
     * Constructs MIntegerProp from string s.
     * Spaces around s are trimmed.
     * the string is parsed by Integer.parseInt.
     */
    public MIntegerProp(String s) throws MolFormatException {
        try {
            // Trimming lets " 42 " parse to 42. Text such as "4.2", "" or a value beyond the int
            // range makes parseInt throw NumberFormatException, which is rewrapped as
            // MolFormatException.
            intValue = Integer.parseInt(s.trim());
        } catch (NumberFormatException nfe) {
            throw new MolFormatException(nfe);
        }
    }

    public String convertToString(String type) {
        return Integer.toString(intValue);
    }

    public Object getPropValue() {
        return new Integer(intValue);
    }

    public final int intValue() {
       return intValue;
    }

    public String getPropType() {
        return "integer";
    }

    public String getPropXSDType() {
        return "integer";
    }

    public MProp cloneProp() {
        return new MIntegerProp(intValue());
    }

    public Object clone() {
        return this.cloneProp();
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Reads back exactly the one int that writeObject wrote, so the two methods must stay in
        // step.
        intValue = in.readInt();
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeInt(intValue());
    }
}
