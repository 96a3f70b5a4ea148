package beldetia.marvin.modules;

import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * License manager for licensed software modules.
 * Registers utility classes, manages license keys
 * and counts calls made through the API.
 */
public class LicenseManager {
    /**
     * Contact information appended to license error messages.
     */
    private static final String LICENSE_CONTACT =
            "Please contact sales@vendor.example to obtain a license key.\n" +
            "Students and academic researchers can obtain license keys" + "\n" +
            "for free through our Academic Package, for more information" + "\n" +
            "please visit: http://www.vendor.example/acpack_conditions.html";
            
    /**
     * Both arguments are cast to String, so a non-String element throws ClassCastException and a
     * null one throws NullPointerException.
     */
    public static final Comparator CASE_INSENSITIVE_STRING_COMPARATOR = new Comparator() {
        /**
         * Compares two object ignoring case if they are strings.
         */
        public int compare(Object o1, Object o2) {
            return ((String)o1).compareToIgnoreCase((String)o2);
        } 
        
        public boolean equals(Object obj) {
            return super.equals(obj);
        }
    };

    /**
     * Base name of the license file,
     * <code>licenses.dat</code>.
     */
    private static final String LICENSE_KEY_FILE = "licenses.dat";
    /**
     * Base name of the license file from older versions,
     * <code>licenses.txt</code>.
     */
    private static final String LICENSE_KEY_FILE_OLD = "licenses.txt";
    /**
     * Base name of the license grouping file.
     * <code>g.dat</code>.
     */
    private static final String LICENSE_GROUP_FILE = "g.dat";
    /**
     * Base name of the license list file.
     * <code>g.chk</code>.
     */
    private static final String LICENSE_LIST_FILE = "g.chk";

    public static final String getLicenseExceptionMessage() {
        return "No valid license key has been found.\n" + LICENSE_CONTACT;
    }
    
    public static String getLicenseExceptionMessage(String what) {
        return "No valid license key has been found for " + what + ".\n"
                + LICENSE_CONTACT;
    }

    /**
     * Decode string.
     */
    private String megfejt(String s) {
        // Values without the marker prefix pass through unchanged, so plain-text entries are
        // accepted wherever encoded ones are.
        if (!s.startsWith("$CxCr$")) {
            return s;
        }
        if (!s.startsWith("$CxCr$") || s.length() < 32) {
            return s;
        }
        String ret = null;
        try {
            // Layout: a 6-character marker, a 20-character key at positions 6 to 25, then the
            // payload, with the final 6 characters dropped. The minimum length of 32 is 6 + 20 +
            // 6, so the payload may be empty.
            byte[] key = s.substring(6, 26).getBytes("ASCII");
            byte[] data = s.substring(26, s.length() - 6).getBytes("ASCII");
            for (int i = 0; i < data.length; ++i) {
                // Each payload byte is shifted back by the key byte at the same position modulo 20
                // and wrapped into the 96-character range 32 to 127. For example, data 40 with key
                // 100 gives n = -92, then 4 after wrapping, so the byte becomes 36.
                int n = data[i] - 32 - key[i % key.length];
                for (; n < 0; n += 96)
                    ;
                data[i] = (byte) (32 + n);
            }
            // ret stays null only if the ASCII encoding is unsupported.
            ret = new String(data, "ASCII");
        } catch (UnsupportedEncodingException ex) {
        }
        return ret;
    }
    private static LicenseManager theLicenseManager = null;

    /**
     * Lazily created singleton. Synchronized so only one instance is ever built; the first call
     * reads the resource and dot files.
     */
    public static synchronized LicenseManager get() {
        if (theLicenseManager == null) {
            theLicenseManager = new LicenseManager();
        }
        return theLicenseManager;
    }
    /**
     * Keys of the licenses bundled with the installation;
     * they are not written by save().
     */
    private Set builtInLicenseKeys = new HashSet();
    /**
     * List of licensekeys.
     */
    private Properties licenseKeys = new Properties();
    /**
     * Hashtable for grouping licenses.
     */
    private Properties licenseGroups = new Properties();
    /**
     * List of codes.
     */
    private Properties licenseList = null;
    /**
     * <tt>true</tt> if changes have been made in the
     * licenseKeys Hashtable.
     */
    private boolean changed = false;
    
    private Vector callCounters = new Vector();
    
    /**
     * Groups are loaded before keys. The old file name is tried only when the new one yielded no
     * keys at all, from either the resource or the dot file.
     */
    private LicenseManager() {
        // load group file
        loadGroups();
        // load license keys if there are any
        loadKeys(LICENSE_KEY_FILE);
        // it may have been in the old license keys file
        if (licenseKeys.isEmpty()) {
            loadKeys(LICENSE_KEY_FILE_OLD);
        }        
    }
    
    /**
     * Loads the license keys from the bundled resource and,
     * in a trusted environment, from the user's dot file.
     */
    private void loadKeys(final String filename) {
        InputStream instr = null;
        
        // The Class object is cached in licenseManagerClass by the first loader that needs it.
        instr = Environment.getResourceAsStream(licenseManagerClass == null
                ? (licenseManagerClass = classForName("beldetia.marvin.modules.LicenseManager")) :
                    licenseManagerClass, "/beldetia/" + filename);
        if (instr != null) {
            // load values from properties file
            load(instr);
            try {
                instr.close();
            } catch (IOException ioex) {
            }
        }
        
        // build a list of built-in keys
        Enumeration en = licenseKeys.keys();
        while (en.hasMoreElements()) {
            builtInLicenseKeys.add(en.nextElement());
        }
        
        // The user's dot file is read only in a trusted environment, and a missing file is
        // silently ignored.
        if (!Environment.UNTRUSTED) {
            // load keys from the user's dot file.
            File file = null;
            try {
                file = DotfileUtil.getDotFile(filename);
                instr = new FileInputStream(file);
                load(instr);
                try {
                    instr.close();
                } catch (IOException ioex) {
                }
            } catch (FileNotFoundException fnfex) {
            }
        }
    }
    
    private void loadGroups() {
        InputStream instr = Environment.getResourceAsStream(licenseManagerClass == null
                ? (licenseManagerClass = classForName("beldetia.marvin.modules.LicenseManager")) :
                    licenseManagerClass, "/beldetia/" + LICENSE_GROUP_FILE);
        // Without the group resource the group table stays empty and every lookup falls back to
        // the plain license name.
        if (instr != null) {
            int n = 0;
            // Chunks are decoded separately; this is valid because ASCII is one byte per
            // character.
            byte[] buf = new byte[50];
            StringBuffer sb = new StringBuffer();
            try {
                while ((n = instr.read(buf)) != -1) {
                    sb.append(new String(buf, 0, n, "ASCII"));
                }
                instr.close();
            } catch (IOException ioex) {
                System.err.println("Could not load license groups.");
                return;
            }
            String s = new String(sb);
            // The content is a comma-separated list of name=group pairs, possibly encoded.
            String s2 = megfejt(s);
            StringTokenizer st = new StringTokenizer(s2, ",");
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                int eq = tok.indexOf("=");
                String key = tok.substring(0, eq);
                String value = tok.substring(eq + 1);
                licenseGroups.put(key, value);
            }
        }
    }
    
    /**
     * Loaded once on first use. On a read error the field is reset to null so the next call
     * retries; a missing resource leaves an empty list.
     */
    private void loadList() {
        if (licenseList == null) {
            licenseList = new Properties();
            InputStream instr = Environment.getResourceAsStream(licenseManagerClass == null
                    ? (licenseManagerClass = classForName("beldetia.marvin.modules.LicenseManager")) :
                        licenseManagerClass,"/beldetia/" + LICENSE_LIST_FILE);
            if (instr != null) {
                try {
                    licenseList.load(instr);
                    instr.close();
                } catch (IOException ioex) {
                    System.err.println("Could not load license list: " + ioex);
                    ioex.printStackTrace();
                    licenseList = null;
                }
            }
        }
    }
    
    /**
     * Loads key properties into internal map.
     * 
     * @param istr input stream.
     */
    public final void load(final InputStream istr) {
        try {
            // Entries with a name already present overwrite the earlier value. The caller's stream
            // is closed here.
            licenseKeys.load(new BufferedInputStream(istr));
            istr.close();
        } catch (IOException e) {
            System.err.println("Could not load license key file: " +
                    DotfileUtil.getDotFile(LICENSE_KEY_FILE).getPath());
            System.err.println(e);
        }
    }
    
    /**
     * Saves keys into the licenses.dat dot file if the key set has changed
     * and the environment is trusted. Built-in keys are not written.
     */
    public final synchronized void save() {
        // we won't need any license entry if bundled "licenses.dat"
        // contains entry for a key.
        if (!Environment.UNTRUSTED && changed) {
            // The map is cloned only when built-ins must be stripped, so the in-memory map keeps
            // them.
            Properties props = licenseKeys;
            if (!builtInLicenseKeys.isEmpty()) {
                props = (Properties) licenseKeys.clone();
                for (Iterator it = builtInLicenseKeys.iterator(); it.hasNext(); ) {
                    props.remove(it.next());
                }
            }
            try {
                OutputStream outstr = DotfileUtil.create(LICENSE_KEY_FILE);
                props.store(outstr, "license keys");
                outstr.close();
                // changed is cleared only after a successful store, so a failed save is retried by
                // the next call.
                changed = false;
            } catch (IOException e) {
                throw new LicenseException("Could not save license key file: " +
                    DotfileUtil.getDotFile(LICENSE_KEY_FILE).getPath());
            }
        }
    }
    
    /**
     * Removes a license from file, specifying Class of the class
     * that the license is granted for. Package name is prefixed
     * for the class name.
     * 
     * @param prod class giving the package name.
     */
    public final void removeLicense(final Class prod) {
        removeLicense(prod.getName());
    }

    /**
     * Removes a license from file, specifying class name.
     * 
     * @param licenseName product name.
     */
    public final synchronized void removeLicense(final String licenseName) {
        // Marks the set as changed even when the name was absent.
        licenseKeys.remove(licenseName);
        changed = true;
    }

    /**
     * Sets a license for the product specified by a class.
     *
     * @param prod product
     * @param license license to set
     */
    public final void setLicense(final Class prod, final String license) {
        setLicense(prod.getName(), license);
    }

    /**
     * Sets a license for a product specified by name, E.g. packagename + class.
     * Note that packagename is not given by default, so you must prefix it if
     * you use this method to check for a license for a particular
     * beldetia.marvin.* module.
     *
     * @param licenseName product name
     * @param license license to set
     */
    public final synchronized void setLicense(final String licenseName, final String license) {
        licenseKeys.put(licenseName, license);
        changed = true;
    }

    /**
     * Tells if the licensekey file is empty.
     * 
     * @return true if the property list is empty
     */
    public boolean isEmpty() {
        return licenseKeys.isEmpty();
    }

    /**
     * Fetches a license provided that a Class is given.
     * 
     * @param prod class
     * @return license
     */
    public final String getUserLicense(final Class prod) {
        return getUserLicense(prod.getName());
    }

    /**
     * Fetches a license provided that the name of the a product given.
     *
     * @param plName product
     * @return license
     */
    public final synchronized String getUserLicense(final String plName) {
        String lic = null;
        // A key stored under the license's group takes precedence over one stored under its own
        // name.
        String tp = licenseGroups.getProperty(plName);
        if (tp != null) {
            lic = licenseKeys.getProperty(tp);
        }
        if (lic == null) {
            lic = licenseKeys.getProperty(plName);
        }
        return lic;
    }

    /**
     * Checks a license for a Class. A null user license needs no check.
     * 
     * @param c class
     * @param userlicense user license
     * @return true if the userLicense equals the one from the key list
     */
    public final boolean checkLicense(final Class c, final String userlicense) {
        return checkLicense(c.getName(), userlicense);
    }


    /**
     * Checks a license for a String.
     * 
     * @param licenseName license name
     * @param userlicense user's license
     * @return true if the userlicense equals the one from the key list
     */
    public final synchronized boolean checkLicense(final String licenseName, final String userlicense) {
        // No license needed?
        if (userlicense == null) {
            // A null user license means no license is required.
            return true;
        }
        // No license given?
        if (userlicense.length() == 0) {
            // An empty license never matches.
            return false;
        }
        // Check license
        if (userlicense.equals(licenseKeys.getProperty(licenseName))) {
            return true;
        }
        // Check license group
        String group = licenseGroups.getProperty(licenseName);
        if (group != null && userlicense.equals(licenseKeys.getProperty(group))) {
            return true;
        }
        return false;
    }

    /**
     * Checks the presence of a valid license key among the loaded license keys.
     * This license check only accepts clear-text license keys.
     * 
     * @param licenseName License name to check.
     * @return True if a valid license has been found, false otherwise.
     */
    public final boolean checkLicense(final String licenseName) {
        // Looks up the stored key (group first) and validates it against the code list rather than
        // against stored keys.
        return checkUserLicense(licenseName, getUserLicense(licenseName));
    }
    
    /**
     * Checks if the userLicense is a valid mapping of the license defined in resources.
     * 
     * @param licenseName name of the license group, the provided userLicense is mapped to literally (see licenses.dat)
     * @param userLicense the user license as provided by the customer, must be mapped to a valid license
     * @return true, if the userLicense is a valid mapping of the corresponding license defined in resources, false otherwise
     */
    public final synchronized boolean checkUserLicense(final String licenseName,
            final String userLicense) {
        // Unlike checkLicense(String, String), a null license here fails.
        if (userLicense == null) {
            return false;
        }
        loadList();
        // figure out group
        String tp = licenseGroups.getProperty(licenseName);
        // The code for the group is tried first, then the code for the license name itself.
        String group = (tp != null) ? tp : licenseName;
        // retrieve license code for group
        String code = licenseList.getProperty(group);
        if (code == null) {
            // retrieve license code for class name
            code = licenseList.getProperty(licenseName);
            if (code == null) {
                return false;
            }
        }
        // decrypt code and compare with user license
        if (userLicense.equals(megfejt(code))) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns true if there is a built-in license key
     * in the installation for the specified class.
     */
    public final synchronized boolean isBuiltInLicense(String licenseName) {
        return builtInLicenseKeys.contains(licenseName);
    }
    
    /**
     * Gets the Group name for the given class.
     * 
     * @param licenseName license name
     * @return group name
     */
    public final synchronized String getGroup(final String licenseName) {
        loadList();
        String lib = licenseGroups.getProperty(licenseName);
        // A group is returned only if the code list has an entry for it; otherwise the license
        // name itself qualifies if listed.
        if (lib != null && licenseList.containsKey(lib)) {
            return lib;
        } else if (licenseList.containsKey(licenseName)) {
            return licenseName;
        } else {
            return null;
        }
    }

    /**
     * Creates Hashtable with String[] entries.
     * 
     * @return hashtable with String[] entries; map from group name to the license names in it.
     */
    public final synchronized Hashtable createLicenseMap() {
        // For every code name in the list, collects the license names grouped under it. Codes with
        // no members map to an empty array.
        loadList();
        ArrayList al = new ArrayList();
        Hashtable map = new Hashtable();
        Object[] keys = licenseGroups.keySet().toArray();
        // code list
        Enumeration defs = licenseList.propertyNames();
        while (defs.hasMoreElements()) {
            String def = (String)defs.nextElement();
            for (int i = 0; i < keys.length; ++i) {
                String vi = licenseGroups.getProperty((String)keys[i]);
                if (def.equals(vi)) {
                    al.add(keys[i]);
                }
            }
            String[] vals = new String[al.size()];
            al.toArray(vals);
            al.clear();
            map.put(def, vals);
        }
        return map;
    }


    /**
     * Temporary licensing through class. Records the number of calls to be tracked,
     * and will throw a LicenseException in case the maxcalls number is reached.
     * Use this method when licensing the whole functionality.
     * 
     * @param c class to be registered.
     * @param maxcalls maximum number of calls to be registered.
     * @return index of the control counter.
     */
    public final int register( final Class c, final int maxcalls ){
        // An empty local license never passes checkLicense, so calls are always counted.
        return register(c, "", maxcalls);
    }

    /**
     * Registers a call for a licensed functionality.
     * Please provide the local License Key to let it proceed.
     * 
     * @param c the class whose name to be used as "productName".
     * @param localLicense local license key.
     * @param maxcalls maximum number of calls allowed.
     * @return the index of the CallCounter of the productName given.
     */
    public final int register( final Class c, final String localLicense, final int maxcalls ){
        return register(c.getName(), localLicense, maxcalls);
    }

    /**
     * Registers a call for a licensed functionality.
     * Please provide the local License Key to let it proceed.
     * Uses className.substring(className.lastIndexOf(".")+1)
     * for the String applicationName.
     * 
     * @param productName the class to be registered. Should be a String of
     *                    the original class qualified name.
     * @param localLicense the provided local license key.
     * @param maxcalls the maximum number of allowed calls.
     * @return the index of the CallCounter for the class given.
     */
    public final int register( final String productName, final String localLicense, final int maxcalls ){
        // The application name is the part after the last dot, e.g. "a.b.Foo" gives "Foo"; with no
        // dot, lastIndexOf gives -1 and the whole name is used.
        return register(productName, localLicense, maxcalls, productName.substring(productName.lastIndexOf(".")+1));
    }
    
    /**
     * Registers a call for a licensed functionality.
     * Please provide the local License Key to let it proceed.
     * 
     * @param c class that calls the method registering.
     * @param localLicense the local license provided.
     * @param maxcalls the maximum number of calls tracked.
     * @param applicationName the name of the application.
     * @return the index of the given class in the callCounters array.
     */
    public final synchronized int register( final Class c, final String localLicense, final int maxcalls, final String applicationName ){
        return register(c.getName(), localLicense, maxcalls, applicationName);
    }
    
    /**
     * Registers a call for a licensed functionality.
     * Please provide the local License Key to let it proceed.
     * 
     * @param productName the class to be registered. Should be a String of
     *                    the original class qualified name.
     * @param localLicense the provided local license key.
     * @param maxcalls the maximum number of allowed calls.
     * @param applicationName the name of the application. (eg. the class name)
     * @return the index of the CallCounter of the productName given.
     */
    public final synchronized int register( final String productName, final String localLicense, final int maxcalls, final String applicationName ){
        // A valid license, or a null one, returns -1, which call() treats as unlimited.
        if( checkLicense(productName, localLicense) ) {
            return -1;
        } else {
            // An existing counter is reused, so maxcalls from later registrations is ignored.
            // Indices stay stable because counters are never removed.
            for( int i = callCounters.size()-1; i >= 0; --i ) {
                if( ((CallCounter)callCounters.elementAt(i)).clname.equals(productName) ) {
                    return i;
                }
            }
            callCounters.addElement( new CallCounter( productName, applicationName, maxcalls ) );
        }
        return callCounters.size()-1;
    }
    
    /**
     * Method that should be used by the child object to log a call. 
     * (Removes the need of keeping an explicit LicenseManager reference.)
     * @param classID the index of the class that reported the call.
     */    
    public final void call(final int classID) throws LicenseException {
        // -1 marks a licensed caller, which is never counted.
        if( classID == -1 ) {
            return;
        }
        ((CallCounter)callCounters.elementAt(classID)).call();
    }

    /**
     * Method that should be used by the child object to log multiple calls.
     * (Removes the need of keeping an explicit LicenseManager reference.)
     * @param classID the index of the class that reported the call.
     * @param nOfcalls the number of calls that were processed.
     */    
    public final void call(final int classID, final int nOfcalls) throws LicenseException {
        if( classID == -1 ) {
            return;
        }
        ((CallCounter)callCounters.elementAt(classID)).call(nOfcalls);
    }
    
    class CallCounter {
        private String clname = null;
        private String appName = null;
        private int maxCount = 0;
        private int counter = 0;
        
        /**
         * With maxcalls 0 the first call already throws.
         */
        public CallCounter( String className, String applicationName, int maxcalls ){
            this.clname = className;
            this.appName = applicationName;
            this.maxCount = maxcalls;
        }
        
        private String getExceptionMessage(){
            return "No valid license key has been found for " + appName + ".\n" +
                   "The maximal number of calls (" + maxCount + ") without a license key has been reached.\n" +
                   LICENSE_CONTACT;
        }
        
        public void call() throws LicenseException {
            call(1);
        }
        
        public synchronized void call(int i) throws LicenseException {
            // Once the count exceeds the maximum it stops growing, and every later call throws.
            // With a maximum of 3, calls one to three pass and the fourth brings the count to 4
            // and throws. With the count at 3, call(5) makes it 8 and throws.
            if( counter <= maxCount ){
                counter += i;
            }
            if( counter > maxCount ){
                throw new LicenseException(getExceptionMessage());
            }
        }
    }

    static Class licenseManagerClass = null;
    /**
     * Turns the checked exception into an error so it can be used inside field initialisers and
     * expressions.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
