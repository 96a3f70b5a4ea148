/*
 * Wraps a non-null String as a property value, which convertToString and getPropValue return
 * unchanged. toString adds a shortened, quoted copy of the value to the superclass text.
 * Serialization uses writeUTF when the string fits and writeObject otherwise; readObject accepts
 * either form and rejects null.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.UTFDataFormatException;

public class MStringProp extends MProp {
    private static final long serialVersionUID = 1373831606368751112L;
    private transient String stringValue;

    public MStringProp(String s) {
        if (s == null) {
            throw new NullPointerException("MStringProp cannot be created with null argument");
        }
        stringValue = s;
    }

    public final String stringValue() {
        return stringValue;
    }

    public String convertToString(String type) {
        return stringValue;
    }

    public Object getPropValue() {
        return stringValue;
    }

    public String getPropType() {
        return "string";
    }

    public String getPropXSDType() {
        return "string";
    }

    public MProp cloneProp() {
        return new MStringProp(stringValue);
    }

    public Object clone() {
        return this.cloneProp();
    }

    public String toString() {
        StringBuffer bs = new StringBuffer(super.toString());
        String val = stringValue;
        // Values longer than 16 characters are cut to their first 13 plus "...", so the shown
        // value never exceeds 16 characters. For example, a 20-character string shows 13
        // characters and then "...".
        if (val != null && val.length() > 16) {
            val = stringValue.substring(0, 13) + "...";
        }
        bs.append("[\"").append(val).append("\"]");
        return bs.toString();
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        try {
            // Trying readObject first covers the long-string form. A writeUTF record instead
            // raises OptionalDataException and is read in the catch.
            stringValue = (String) in.readObject();
        } catch (OptionalDataException e) {
            // strings that fit writeUTF are primitive data
            stringValue = in.readUTF();
        }
        if (stringValue == null) {
            throw new NullPointerException("MStringProp cannot deserialize null string");
        }
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        try {
            // writeUTF accepts at most 65535 bytes of modified UTF-8, so very long strings throw
            // UTFDataFormatException here.
            out.writeUTF(stringValue);
        } catch (UTFDataFormatException e) {
            // too long for writeUTF, which then writes nothing
            out.writeObject(stringValue);
        }
    }
}
