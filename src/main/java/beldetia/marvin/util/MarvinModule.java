package beldetia.marvin.util;

/**
 * Base of the optional modules, which are loaded by name when first needed, so that a missing
 * module only disables the function that needs it.
 */
public class MarvinModule {

    /**
     * The module's main function; the argument and result depend on the module.
     */
    public Object modfunc(Object arg) {
        return null;
    }

    /**
     * Answers a query about the module's state; the key and the answer depend on the module.
     */
    public Object getSomething(Object key) {
        return null;
    }

    /**
     * Loads a module by name: "X" is beldetia.marvin.modules.X, "a.b.X" is
     * beldetia.marvin.a.b.modules.X.
     *
     * @param name   module name
     * @param parent the object on whose behalf the module is loaded (may be null)
     * @return a new instance of the module, or null if there is no such module
     */
    public static Object load(String name, Object parent) {
        return load(name, null, null, parent);
    }

    /**
     * Loads a module by name and creates it with the constructor of the given parameter types.
     *
     * @param argTypes constructor parameter types, null for the no-argument constructor
     * @param args     constructor arguments
     * @param parent   the object on whose behalf the module is loaded (may be null)
     * @return a new instance of the module, or null if there is no such module
     */
    public static Object load(String name, Class[] argTypes, Object[] args, Object parent) {
        int dot = name.lastIndexOf('.');
        String cname = (dot < 0) ? "beldetia.marvin.modules." + name
            : "beldetia.marvin." + name.substring(0, dot) + ".modules." + name.substring(dot + 1);
        Class c;
        try {
            c = Class.forName(cname);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
        try {
            return c.getConstructor(argTypes == null ? new Class[0] : argTypes)
                .newInstance(args == null ? new Object[0] : args);
        } catch (ReflectiveOperationException e) {
            Throwable t = (e.getCause() != null) ? e.getCause() : e;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            throw new RuntimeException("Cannot load module " + name, t);
        }
    }
}
