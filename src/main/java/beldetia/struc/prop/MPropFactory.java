package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class MPropFactory {
    private static final Properties XSD_TYPE_MAP = new Properties();

    static {
        XSD_TYPE_MAP.put("string", "string");
        XSD_TYPE_MAP.put("boolean", "boolean");
        XSD_TYPE_MAP.put("int", "integer");
        XSD_TYPE_MAP.put("integer", "integer");
        XSD_TYPE_MAP.put("double", "double");
        XSD_TYPE_MAP.put("decimal", "double");
    }

    /**
     * Creates an instance of an MProp with type <i>type</i>
     * initialized with the parsed string s.
     * The <i>type</i> can be &quot;string&quot;, &quot;boolean&quot;,
     * &quot;integer&quot;, &quot;double&quot;, &quot;Molecule&quot;,
     * &quot;MDocument&quot;, &quot;MHCoords3D&quot;, &quot;object&quot;,
     * or the name of a class that extends {@link MProp} and
     * has a constructor with String parameter.
     *
     * @param type the type of the MProp to be created.
     * @param value the parsed string that will be the content of the MProp.
     *
     * @throws MolFormatException when an MProp cannot be created
     * because of a problem (e.g. type does not exist, etc),
     * or the parsing of s results in failure.
     */
    public static MProp createScalar(String type, String value)
            throws MolFormatException {
        if (type.equals("string")) {
            return new MStringProp(value);
        }

        if (type.equals("boolean")) {
            return new MBooleanProp(value);
        }

        if (type.equals("integer")) {
            return new MIntegerProp(value);
        }

        if (type.equals("double")) {
            return new MDoubleProp(value);
        }

        if (type.equals("Molecule")) {
            return new MMoleculeProp(value);
        }

        if (type.equals("MDocument")) {
            return MDocument.parseMRV(value).getMProp();
        }

        if (type.equals("MHCoords3D")) {
            return new MHCoords3DProp(value);
        }

        if (type.equals("object")) {
            return new MObjectProp(value);
        }

        String classname;
        if (type.indexOf('.') < 0) {
            classname = "beldetia.marvin.modules.mprop." + type;
        } else {
            classname = type;
        }

        Constructor c = null;
        try {
            c = Class.forName(classname, false, MPropFactory.class.getClassLoader())
                    .asSubclass(MProp.class).getConstructor(
                    stringClass != null ? stringClass :
                    (stringClass = classForName("java.lang.String")));
        } catch (Exception e) {
            throw new MolFormatException("Invalid property class " +
                                         classname, e);
        }

        try {
            return (MProp)c.newInstance(value);
        } catch (InstantiationException e) {
            throw new MolFormatException("Cannot create " + classname +
                                         ": " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new MolFormatException("Cannot create " + classname +
                                         ": " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            Throwable te = e.getTargetException();
            if (te instanceof MolFormatException) {
                throw (MolFormatException) te;
            } else {
                throw new MolFormatException(te);
            }
        }
    }

    /**
     * Creates an array type MProp
     * with type <i>type</i> initialized with the parsed string <i>s</i>.
     * The <i>type</i> can be &quot;integer&quot;, &quot;double&quot;,
     * or the name of a class that extends {@link MProp} and
     * has a constructor of signature <code>(String, int, int)</code>.
     *
     * @param type the type of the MProp to be created.
     * @param s the parsed string that will be the content of the MProp.
     * @param n the third parameter for the constructor.
     * @param sep the fourth parameter for the constructor.
     *
     * @throws MolFormatException when an MProp cannot be created
     * because of a problem (e.g. type does not exist, etc),
     * or the parsing of s results in failure.
     */
    public static MProp createArray(String type, String s, int n, int sep)
            throws MolFormatException{
        if (type.equals("integer")) {
            return new MIntegerArrayProp(s, n, sep);
        }

        if (type.equals("double")) {
            return new MDoubleArrayProp(s, n, sep);
        }

        String classname;
        if (type.indexOf('.') < 0) {
            classname = "beldetia.marvin.modules.mprop." + type;
        } else {
            classname = type;
        }

        Constructor c = null;
        try {
            c = Class.forName(classname).getConstructor(
                    new Class[]{
                        stringClass != null ? stringClass :
                        (stringClass = classForName("java.lang.String")),
                        Integer.TYPE,
                        Integer.TYPE
                    });
        } catch (Exception e) {
            throw new MolFormatException("Invalid property class " +
                                         classname, e);
        }

        try {
            return (MProp)c.newInstance(new Object[] {s, new Integer(n),
                                                      new Integer(sep) });
        } catch (InstantiationException e) {
            throw new MolFormatException("Cannot create " + classname +
                                         ": " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new MolFormatException("Cannot create " + classname +
                                         ": " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            Throwable te = e.getTargetException();
            if (te instanceof MolFormatException) {
                throw (MolFormatException) te;
            } else {
                throw new MolFormatException(te);
            }
        }
    }

    /**
     * Returns an MProp instance corresponding to the
     * type of the given object.
     * MProp instances are returned as they are; strings, booleans, integers,
     * doubles, molecules, int and double arrays and hydrogen coordinate maps
     * get the matching MProp type; anything else is wrapped
     * in an {@link MObjectProp}.
     *
     * @param o the object
     * @return the corresponding MProp
     */
    public static MProp getMProp(Object o) {
        if (o instanceof MProp) {
            return (MProp)o;
        } else if (o instanceof String) {
            return new MStringProp((String)o);
        } else if (o instanceof Boolean) {
            return new MBooleanProp(((Boolean)o).booleanValue());
        } else if (o instanceof Integer) {
            return new MIntegerProp(((Integer)o).intValue());
        } else if (o instanceof Double) {
            return new MDoubleProp(((Double)o).doubleValue());
        } else if (o instanceof Molecule) {
            return new MMoleculeProp((Molecule)o);
        } else if (o instanceof int[]) {
            return new MIntegerArrayProp((int[])o);
        } else if (o instanceof double[]) {
            return new MDoubleArrayProp((double[])o);
        } else if (o instanceof Map) {
            Map map = (Map)o;
            Object k = null; //first key in map
            Object p = null; //first entry in map
            Iterator it = map.keySet().iterator();
            if (it.hasNext()) {
                k = it.next();
            }
            Iterator entryIt = map.entrySet().iterator();
            if (entryIt.hasNext()) {
                p = ((Map.Entry)entryIt.next()).getValue();
            }

            if ((k != null) && (p != null)) { //check if it is a hydrogen position map
                if ((k instanceof Integer) && (p instanceof DPoint3[])) {
                    return new MHCoords3DProp(map, 0L);
                }
            }
        }
        // anything else is stored in an MObjectProp
        return new MObjectProp(o);
    }

    /**
     * Instantiates a scalar MProp based on the XSD <code>type</code> value.
     * Unknown types result in an {@link MStringProp}.
     */
    public static MProp createScalarXSD(String type, String value)
            throws MolFormatException{
        String classType = XSD_TYPE_MAP.getProperty(type);
        if (classType != null) {
            return createScalar(classType, value);
        }
        // unknown XSD types are kept as strings
        return new MStringProp(value);
    }

    /**
     * Instantiates an array based MProp based on the XSD <code>type</code>
     * value.
     */
    public static MProp createArrayXSD(String type, String value,
                                       int nvals, int sep)
            throws MolFormatException{
        String classType = XSD_TYPE_MAP.getProperty(type);
        if (classType == null) {
            throw new MolFormatException("Invalid property type " + type);
        }
        return createArray(classType, value, nvals, sep);
    }

    static Class stringClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
