package beldetia.struc;

import beldetia.marvin.util.MolExportException;

import java.io.Serializable;

/**
 * Base class of the property values stored in an {@link MPropertyContainer}. The subclasses
 * in beldetia.struc.prop hold scalars, arrays and collections of properties.
 */
public abstract class MProp implements Serializable, Cloneable {
    private static final long serialVersionUID = -2541316340596532307L;

    /**
     * Returns the number of scalar elements for array types; 1 for scalars.
     */
    public int getPropArraySize() {
        return 1;
    }

    /**
     * Converts the value to a string.
     * @param format the format of the output (e.g. "mrv"), or null for the default
     */
    public abstract String convertToString(String format) throws MolExportException;

    /** Returns the underlying value. */
    public abstract Object getPropValue();

    /** Returns the type name, as used by MPropFactory. */
    public abstract String getPropType();

    /** Returns the XML schema type name, or null if the type has none. */
    public String getPropXSDType() {
        return null;
    }

    /** Returns an independent copy. */
    public abstract MProp cloneProp();

    public Object clone() {
        return cloneProp();
    }
}
