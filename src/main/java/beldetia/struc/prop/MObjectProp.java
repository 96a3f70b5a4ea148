/*
 * Wraps any non-null object as a property value that can be neither parsed from text nor exported
 * to text; both of those paths throw RuntimeException. Cloning tries the object's public clone
 * method and otherwise shares the same instance. Serialization writes the wrapped object itself,
 * so writeObject fails with an exception unless that object is serializable.
 */
package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;

public class MObjectProp extends MProp {
    private static final long serialVersionUID = 4005646748655675692L;
    private transient Object object;

    public MObjectProp(Object obj) {
        if (obj == null) {
            throw new NullPointerException("MObjectProp cannot be created with null argument");
        }
        object = obj;
    }

    /**
     * Throws runtime exception because MObjectProps cannot be parsed.
     */
    public MObjectProp(String s) throws RuntimeException {
        throw new RuntimeException("MObjectProp cannot be parsed");
    }

    /**
     * Throws runtime exception because MObjectProps cannot be exported.
     */
    public String convertToString(String type) throws RuntimeException {
        throw new RuntimeException("MObjectProp cannot be exported");
    }

    public Object getPropValue() {
        return object;
    }

    public String getPropType() {
        return "object";
    }

    public String getPropXSDType() {
        return "ENTITY";
    }

    public MProp cloneProp() {
        Object clonedObject = object;
        // Only Cloneable objects are tried. getMethod finds only a public clone, so an object
        // whose clone is still protected lands in the catch, and the new prop then shares the same
        // instance as this one.
        if (clonedObject instanceof Cloneable) {
            //try the most common cloning method
            Method cloneMethod = null;
            try {
                Class clazz = clonedObject.getClass();
                cloneMethod = clazz.getMethod("clone");
                clonedObject = cloneMethod.invoke(clonedObject);
            } catch (Exception e) {
                //cloning failed, the original object is kept
            }
        }
        return new MObjectProp(clonedObject);
    }

    public Object clone() {
        return this.cloneProp();
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Reads the single object that writeObject stored.
        object = in.readObject();
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {
        out.writeObject(object);
    }

}
