/*
 * Holds one boolean as a property value, either given directly or parsed from text, and returns it
 * as a string, as a Boolean object or as the primitive. Because the field is transient, default
 * serialization leaves it out, and the private writeObject and readObject hooks carry it as a
 * single boolean.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The underlying scalar value is of Java primitive type <code>boolean</code>.
 */
public class MBooleanProp extends MProp {
    private static final long serialVersionUID = 1923566419628046271L;
    private transient boolean boolValue;

    public MBooleanProp(boolean b) {
        boolValue = b;
    }

    /**
     * Parses "true" or "false" (case insensitive, spaces around are trimmed).
     */
    public MBooleanProp(String s) throws MolFormatException {
        String t = s.trim();
        if (t.equalsIgnoreCase("true")) {
            boolValue = true;
        } else if (!t.equalsIgnoreCase("false")) {
            throw new MolFormatException("Invalid boolean value: " + s);
        }
    }

    public String convertToString(String type) {
        return String.valueOf(boolValue);
    }

    public Object getPropValue() {
        return Boolean.valueOf(boolValue);
    }

    public final boolean booleanValue() {
        return boolValue;
    }

    public String getPropType() {
        return "boolean";
    }

    public String getPropXSDType() {
        return "boolean";
    }

    public MProp cloneProp() {
        return new MBooleanProp(boolValue);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Without this read, the transient field would come back as false.
        boolValue = in.readBoolean();
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeBoolean(boolValue);
    }
}
