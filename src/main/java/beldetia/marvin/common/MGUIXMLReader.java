/*
 * Rebuilds objects from a GUI XML format by reflection. readObject resolves the element's class
 * attribute through a fixed table of allowed classes. It then reads nested constructor and call
 * elements, which invoke a public constructor and public methods with decoded arguments. The
 * finished object is stored in the caller's vector and/or hashtable under its id. Arguments are
 * single arg elements (String, int, double, Color or a parsed MPoint) or one nested array of elem
 * values. Numbers may also be given as references to public static fields. Tag reading state comes
 * from XmlImport. Each reader consumes tags up to its own closing tag, so the caller continues
 * after that element.
 */
package beldetia.marvin.common;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.modules.XmlImport;
import beldetia.marvin.util.text.ColorParser;
import beldetia.struc.MPoint;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * Import component from the GUI XML serialized format   */

public class MGUIXMLReader extends XmlImport {
    /**
     * Maps each class's simple name (the text after the last dot, keeping any $ part such as
     * "ArrowSM$Regular") to its full name. Only classes listed here can be created as objects.
     */
    private static Hashtable CLASS_HASH;
    static {
        StringTokenizer st = new StringTokenizer(
        "beldetia.struc.MPoint beldetia.struc.graphics.MEFlow beldetia.struc.graphics.MPolyline beldetia.struc.graphics.MRectangle "
        + "beldetia.struc.graphics.MTextBox beldetia.marvin.sketch.modules.ArrowSM beldetia.marvin.sketch.modules.ArrowSM$Regular "
        + "beldetia.marvin.sketch.modules.ArrowSM$TwoHeaded beldetia.marvin.sketch.modules.EFlow1SM "
        + "beldetia.marvin.sketch.modules.EFlowSM beldetia.marvin.sketch.modules.LineSM "
        + "beldetia.marvin.sketch.modules.PolylineSM beldetia.marvin.sketch.modules.RectangleSM "
        + "beldetia.marvin.sketch.modules.TextBoxSM");

        Hashtable h = new Hashtable();
        String token;
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            // "beldetia.struc.MPoint" is stored under the key "MPoint".
            h.put(token.substring(token.lastIndexOf('.')+1), token);
        }
        CLASS_HASH = h;
    }

    public MGUIXMLReader(InputStream in) throws IOException {
        // getLineCount delegates to the stream set up here.
        initImport(new PositionedInputStream(in));
    }

    public int getLineCount() {
        return inputStream.getLineCount();
    }


    /**
     * Expects the current tag to be the object element with "id" and "class" attributes. Builds
     * one instance and adds it to objVec and/or objHash, whichever is non-null.
     */
    public void readObject(String objName, Class baseClass, Vector objVec, Hashtable objHash)
    throws IOException {
        String id = getTagProperty("id");
        Class returnClass = findObjectClass(getTagProperty("class"));
        // Rejects a class that is not a subtype of baseClass.
        if (!baseClass.isAssignableFrom(returnClass)) {
            throw new IOException(""+ baseClass + " is not assignable from "+ returnClass);
        }

        Object object = null;

        // A self-closing element has no children, so the no-argument constructor below is used.
        if (!isTagSingle()) {
            String tag;
            // Stops at the non-single closing objName tag or end of input; tags other than
            // constructor and call are skipped. A constructor must come before any call, because a
            // call first creates the object with the no-argument constructor, and a later
            // constructor then fails as already constructed.
            while (((tag = readNextTag()) != null)
                   && (!tag.equalsIgnoreCase(objName) || !isTagClosing() || isTagSingle())) {
                if (tag.equalsIgnoreCase("constructor")) {
                    if (object != null) {
                        throw new IOException(objName + " " + id + " already constructed");
                    }
                    object = construct(returnClass);
                } else if (tag.equalsIgnoreCase("call")) {
                    if (object == null) {
                        try {
                            object = returnClass.newInstance();
                        }
                        catch (IllegalAccessException ex2) {
                            throw new IOException("" + returnClass + ": " + "illegal constructor access");
                        } catch (InstantiationException ex2) {
                            throw new IOException(ex2.toString());
                        }
                    }
                    readCall(returnClass, object);
                }
            }
        }

        // An element with neither constructor nor call gets a no-argument instance.
        if (object == null) {
            try {
                object = returnClass.newInstance();
            }
            catch (IllegalAccessException ex2) {
                throw new IOException("illegal access of constructor for "+ returnClass);
            } catch (InstantiationException ex2) {
                throw new IOException(ex2.toString());
            }
        }

        if (objVec != null) {
            objVec.addElement(object);
        }
        if (objHash != null) {
            // The id attribute is the key, so an element without id makes Hashtable.put throw
            // NullPointerException.
            objHash.put(id, object);
        }
    }

    /**
     * The method is found with getMethod by its "name" attribute and the exact argument classes,
     * so a declared int or double parameter must be matched by an int or double arg, not Integer
     * or Double.
     */
    private void readCall(Class clazz, Object object) throws IOException {
        String methodName = getTagProperty("name");

        //try get arguments
        Object[] callObjects = readArgs("call");
        //try invoke method
        try {
            Class[] types = (Class[])callObjects[0];
            Object[] callParams = (Object[])callObjects[1];

            Method meth = clazz.getMethod(methodName, types);
            meth.invoke(object, callParams);
        }
        catch (NoSuchMethodException ex) {
            throw new IOException(clazz.toString() + "." + methodName + ": method not found");
        } catch (IllegalAccessException ex2) {
            throw new IOException(clazz.toString() + "." + methodName + ": illegal method access");
        }
        catch (InvocationTargetException ite) {
            // Exceptions thrown inside the invoked method reach the caller only as the text of an
            // IOException.
            throw new IOException(ite.toString());
        }
    }

    /**
     * Uses the public constructor whose parameter classes exactly match the arg classes read from
     * the constructor element.
     */
    private Object construct(Class clazz) throws IOException {
        //try get arguments
        Object[] callObjects = readArgs("constructor");
        //try construct object
        try {
            Class[] types = (Class[])callObjects[0];
            Object[] callParams = (Object[])callObjects[1];

            Constructor constructor = clazz.getConstructor(types);
            return constructor.newInstance(callParams);
        }
        catch (NoSuchMethodException ex) {
            throw new IOException("constructor not found for "+clazz);
        }
        catch (IllegalAccessException ex2) {
            throw new IOException("illegal access of constructor for "+clazz);
        } catch (InstantiationException ex2) {
            throw new IOException(ex2.toString());
        }
        catch (InvocationTargetException ite) {
            throw new IOException(ite.toString());
        }
    }

    /**
     * Returns a pair of parallel arrays, {Class[] types, Object[] values}, in document order. Tags
     * other than arg are skipped up to the closing parent tag.
     */
    private Object[] readArgs(String parentObjName) throws IOException {
        Vector classVec = new Vector();
        Vector objectVec = new Vector();

        String tag;
        while (((tag = readNextTag()) != null) && (!tag.equalsIgnoreCase(parentObjName) || !isTagClosing() || isTagSingle())) {
            if (tag.equalsIgnoreCase("arg")) {
                Object[] cl_obj = readArg();
                classVec.addElement(cl_obj[0]); //class = cl_obj[0]
                objectVec.addElement(cl_obj[1]); //obj = cl_obj[1]
            }
        }

        Class classes[] = new Class[classVec.size()];
        Object objects[] = new Object[objectVec.size()];
        classVec.copyInto(classes);
        objectVec.copyInto(objects);

        Object[] callObjects = {classes, objects};
        return callObjects;
    }


    private Object[] readArg() throws IOException {
        String argClassConstr = getTagProperty("class");
        String argValue = getTagProperty("value");
        String parse = getTagProperty("parse");
        Object[] cl_obj;
        // In a single arg tag, a parse attribute wins. If its text is not a recognized form, the
        // code falls through to the error below even when class and value are present.
        if (isTagSingle()) {
            if (parse != null) {
                if ((cl_obj = parseParseProperty(parse)) != null) {
                    return cl_obj;
                }
            } else if (argClassConstr != null && argValue != null) {
                if (argClassConstr.equals("String")) {
                    // The String and Color classes are loaded once and cached in the static
                    // fields.
                    return new Object[] {stringClass != null
                                              ? stringClass : (stringClass = loadClass("java.lang.String")),
                                         argValue};
                } else if (argClassConstr.equals("int")) {
                    // int and double map to the primitive TYPE, so lookup matches primitive
                    // parameters, while the boxed value is passed to invoke.
                    return new Object[] {Integer.TYPE, decodeInteger(argValue)};
                } else if (argClassConstr.equals("double")) {
                    return new Object[] {Double.TYPE, decodeDouble(argValue)};
                } else if (argClassConstr.equals("Color")) {
                    return new Object[] {colorClass != null ? colorClass : (colorClass = loadClass("java.awt.Color")),
                                         decodeColor(argValue)};
                } else {
                    throw new IOException("value \"" + argValue + "\" cannot be parsed, " + argClassConstr + " is unknown");
                }
            }
            throw new IOException("arg cannot be parsed, type=" + argClassConstr + ", value=" + argValue + ", parse=" + parse);
        } else {
            // A non-single arg must hold exactly one array element; any other child tag, a second
            // array or no array is an error.
            Object[] cl_array = null;
            String tag;
            while ((tag = readNextTag()) != null) {
                if (tag.equalsIgnoreCase("arg") && isTagClosing() && !isTagSingle()) break;
                if (tag.equalsIgnoreCase("array")) {
                    if (cl_array != null) {
                        throw new IOException("an array is already defined in arg");
                    }
                    cl_array = readArray();
                } else {
                    throw new IOException(tag+" is not allowed in arg");
                }
            }
            if (cl_array == null) {
                throw new IOException("empty arg element");
            }
            return cl_array;
        }
    }

    /**
     * The element class comes from findClass, so it is either a dotted class name or a simple name
     * from the table. The returned class is the array class itself: class "MPoint" yields MPoint[]
     * and its type.
     */
    private Object[] readArray() throws IOException {
        Vector elemVec = new Vector();
        String elemClassStr = getTagProperty("class");
        Class elemClass = findClass(elemClassStr);

        String tag;
        while (((tag = readNextTag()) != null) && (!tag.equalsIgnoreCase("array") || !isTagClosing() || isTagSingle())) {
            if (tag.equalsIgnoreCase("elem")) {
                elemVec.addElement(readElem(elemClass));
            } else {
                throw new IOException("unknown tag \"" + tag + "\" in array");
            }
        }

        //construct proper elem array
        Object objArray = Array.newInstance(elemClass, elemVec.size());
        for (int i=0; i<elemVec.size(); i++) {
            Array.set(objArray, i, elemVec.elementAt(i));
        }

        Object[] cl_obj = {objArray.getClass(), objArray};

        return cl_obj;
    }


    /**
     * Decodes one elem as elemClass: a parse attribute wins. Otherwise the value is read as a
     * String, an Integer or int, a Double or double, or a Color, and any other class is refused.
     */
    private Object readElem(Class elemClass) throws IOException {
        String value = getTagProperty("value");
        String parse = getTagProperty("parse");
        if (isTagSingle()) {
            if (parse != null) {
                Object[] cl_obj;
                if ((cl_obj = parseParseProperty(parse)) != null) {
                    return cl_obj[1];
                }
                throw new IOException("parse property cannot be parsed");
            } else if (value != null) {
                if ((stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))).equals(elemClass)) {
                    return value;
                } else if ((integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer"))).equals(elemClass) || int.class.equals(elemClass)) {
                    return decodeInteger(value);
                } else if ((doubleClass != null ? doubleClass : (doubleClass = loadClass("java.lang.Double"))).equals(elemClass) || double.class.equals(elemClass)) {
                    return decodeDouble(value);
                } else if ((colorClass != null ? colorClass : (colorClass = loadClass("java.awt.Color"))).equals(elemClass)) {
                    return decodeColor(value);
                } else {
                    throw new IOException("value cannot be parsed, "+elemClass+" is unknown");
                }
            } else {
                throw new IOException("neither parse nor value specified");
            }
        } else {
            // A non-single elem is skipped to its closing tag and then always rejected.
            String tag;
            while (((tag = readNextTag()) != null) && (!tag.equalsIgnoreCase("elem") || !isTagClosing() || isTagSingle()))
                ;
            throw new IOException("elem cannot be parsed, value="+value+", parse="+parse);
        }
    }


    /**
     * Only the form "MPoint x y" is recognized, as in "MPoint 1.5 -2" giving MPoint(1.5, -2.0);
     * any other text returns null so callers can report it.
     */
    private Object[] parseParseProperty(String parse)
    throws IOException {
        Object[] cl_obj = new Object[2];

        if (parse.startsWith("MPoint ")) {
            cl_obj[0] = mPointClass != null ? mPointClass : (mPointClass = loadClass("beldetia.struc.MPoint"));
            StringTokenizer st = new StringTokenizer(parse);
            st.nextToken();
            try {
                double x = Double.valueOf(st.nextToken()).doubleValue();
                double y = Double.valueOf(st.nextToken()).doubleValue();
                cl_obj[1] = new MPoint(x, y);
                return cl_obj;
            }
            catch (NumberFormatException ex)  {
                throw new IOException("cannot parse " + parse);
            }
            catch (NoSuchElementException ex)  {
                // A missing coordinate, as in "MPoint 1.5", surfaces as NoSuchElementException and
                // is reported the same way as a bad number.
                throw new IOException("cannot parse " + parse);
            }
        }
        return null;
    }


    /**
     * Tries a decimal literal first. Otherwise the value is read as Class.FIELD, a public field
     * read with getInt(null), as in "java.lang.Integer.MAX_VALUE".
     */
    private Integer decodeInteger(String value) throws IOException {
        try {
            return Integer.valueOf(value);
        }
        catch (NumberFormatException ex) {
            String[] valueRef = new String[1];
            valueRef[0] = value;

            //get fieldClass && field String
            Class fieldClass = findClass(valueRef);
            String fieldStr = valueRef[0];

            //get integer instance
            try {
                Field field = fieldClass.getField(fieldStr);
                return new Integer(field.getInt(null));
            }
            catch (IllegalAccessException ex2) {
                throw new IOException(value + ": " + "illegal access");
            }
            catch (NoSuchFieldException ex3) {
                throw new IOException(value + ": " + "field does not exist");
            }
        }
    }

    /**
     * Same scheme as decodeInteger, but read with getDouble: "java.lang.Double.NaN" resolves to
     * class Double and field NaN.
     */
    private Double decodeDouble(String value) throws IOException {
        try {
            return Double.valueOf(value);
        }
        catch (NumberFormatException ex) {
            String[] valueRef = new String[1];
            valueRef[0] = value;

            //get fieldClass && field String
            Class fieldClass = findClass(valueRef);
            String fieldStr = valueRef[0];

            //get double instance
            try {
                Field field = fieldClass.getField(fieldStr);
                return new Double(field.getDouble(null));
            }
            catch (IllegalAccessException ex2) {
                throw new IOException(value + ": " + "illegal access");
            }
            catch (NoSuchFieldException ex3) {
                throw new IOException(value + ": " + "field does not exist");
            }
        }
    }

    private Color decodeColor(String value) throws IOException {
        try {
            return ColorParser.parseColor(value);
        }
        catch (IllegalArgumentException ex) {
            // The parser's IllegalArgumentException is turned into IOException, so callers handle
            // a single exception type.
            throw new IOException(value + ": " + "color cannot be parsed");
        }
    }

    /**
     * The class part is everything before the last dot and is resolved by findClass(String): a
     * dotted prefix is loaded by name, a bare prefix must be a table key.
     */
    private Class findClass(String[] valueRef) throws IOException {
        String value = valueRef[0];

        int dotPos = value.lastIndexOf('.');
        if (dotPos > 0) {
            Class clazz;
            if ((clazz = findClass(value.substring(0, dotPos))) != null) {
                valueRef[0] = value.substring(dotPos + 1);
                return clazz;
            }
        }
        throw new IOException("Class not found for "+value);
    }

    /**
     * Accepts either a simple name or a full name from the table; any other class is refused even
     * if it could be loaded.
     */
    private Class findObjectClass(String value) throws IOException {
        if (value != null
            && (CLASS_HASH.containsKey(value) || CLASS_HASH.containsValue(value))) {
            return findClass(value);
        }
        throw new IOException(value+": class not found");
    }

    /**
     * A name without a dot is looked up in the table; a dotted name is loaded directly. A missing
     * class, or an unknown simple name, becomes an IOException.
     */
    private Class findClass(String value) throws IOException {
        String className = value;
        if (value.indexOf('.') < 0) {
            className = (String) CLASS_HASH.get(value);
        }
        if (className != null) {
            try {
                return Class.forName(className);
            }
            catch (ClassNotFoundException ex) {
            }
        }
        throw new IOException(value+": class not found");
    }

    //ClassLoader
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            // A missing class is raised as NoClassDefFoundError, an Error that the IOException
            // handlers above do not catch.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Class objects are loaded lazily on first use by the ternary checks and shared by all reader
     * instances.
     */
    static Class stringClass, colorClass, integerClass, doubleClass, mPointClass;
}
