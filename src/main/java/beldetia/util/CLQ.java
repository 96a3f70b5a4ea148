package beldetia.util;

import java.util.Properties;

/**
 * Command line query: looks up options in an argument list. Options have a short ("-o") and a
 * long ("--output") name; a long option may also be given as "--output=value". Arguments that
 * no lookup has taken are returned one by one by {@link #notUsed}.
 */
public class CLQ {
    private final String[] args;
    private final boolean[] used;
    private final Properties defaults;

    /**
     * @param args     the arguments
     * @param defaults values for options missing from args, looked up by the default key given to
     *                 {@link #lookup}; may be null
     */
    public CLQ(String[] args, Properties defaults) {
        this.args = (args != null) ? args : new String[0];
        this.used = new boolean[this.args.length];
        this.defaults = defaults;
    }

    /**
     * Looks up an option and marks its arguments used.
     *
     * @param shortName  short option name, e.g. "-o"
     * @param longName   long option name, e.g. "--output"
     * @param defaultKey key of the value in the defaults if the option is missing ("" for none)
     * @param n          number of arguments the option takes including its name: 1 for a flag,
     *                   2 for an option with a value
     * @param multiple   whether the option may be given more than once (the last one counts)
     * @param required   whether a missing option is an error
     * @return the parameter, or null if the option is missing
     * @throws ArgumentException if the value is missing, the option is repeated though not
     *                           allowed, or a required option is missing
     */
    public Parameter lookup(String shortName, String longName, String defaultKey, int n,
                            boolean multiple, boolean required) throws ArgumentException {
        Parameter found = null;
        for (int i = 0; i < args.length; i++) {
            if (used[i])
                continue;
            String a = args[i];
            String value = null;
            boolean match = a.equals(shortName) || a.equals(longName);
            if (!match && n > 1 && longName != null && longName.length() > 0
                    && a.startsWith(longName + "=")) {
                match = true;
                value = a.substring(longName.length() + 1);
            }
            if (!match)
                continue;
            if (found != null && !multiple)
                throw new ArgumentException("Option " + a + " is given more than once");
            used[i] = true;
            if (n > 1 && value == null) {
                if (i + 1 >= args.length || used[i + 1])
                    throw new ArgumentException("Option " + a + " requires a value");
                value = args[++i];
                used[i] = true;
            }
            found = new Parameter(a, value);
        }
        if (found == null && defaults != null && defaultKey != null && defaultKey.length() > 0) {
            String v = defaults.getProperty(defaultKey);
            if (v != null)
                found = new Parameter(longName, v);
        }
        if (found == null && required)
            throw new ArgumentException("Option " + longName + " is missing");
        return found;
    }

    /** Returns the next argument not taken by a lookup (and marks it used), or null. */
    public String notUsed() {
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }

    /** An option found on the command line. */
    public static class Parameter {
        private final String name;
        private final String value;

        Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /** The option's value, or its name for a flag. */
        public String getString() {
            return (value != null) ? value : name;
        }
    }
}
