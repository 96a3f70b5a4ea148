/*
 * Command-line front end to the shared LicenseManager: main picks help, listing, group removal or
 * key setting from the arguments, then calls list, unset or set. unset and set call save() right
 * after a successful change. Failures in these three methods come back as IOException, which main
 * prints to standard error.
 */
package beldetia;

import beldetia.marvin.VersionInfo;
import beldetia.marvin.modules.LicenseManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Helper class, to manage license keys.
 */

public class LicenseHandler {

    /**
     * <p>Same as LicenseManager.get()
     */
    private static final LicenseManager  LM = LicenseManager.get();

    /**
     * License handler instructions
     */
    private static final String lineSep  = System.getProperty("line.separator");
    /**
     * Built once when the class loads, using the platform line separator. It is printed for no
     * arguments, for -h/--help, and for any command other than listing that has fewer than two
     * arguments.
     */
    private static final String helptext = lineSep +
        "LicenseHandler, (C) 1998-2005 BeldeTia Ltd." + lineSep +
        "version " + VersionInfo.MARVIN_VERSION + lineSep +
        "Sets license keys, lists BeldeTia license key names by license status." + lineSep +
        lineSep +
        "Usage:" + lineSep +
        "  license <key name> <key value>" + lineSep +
        "  license -l <all|set|unset>" + lineSep +
        lineSep +
        "Options:" + lineSep +
        "  -h, --help                     this help message," + lineSep +
        "  -l, --list <all|set|unset>     list license key names:" + lineSep +
        "                                 all: all with set(+) / unset(-) status" + lineSep +
        "                                 set: only those with set status" + lineSep +
        "                                 unset: only those with unset status" + lineSep +
        "                                 (default: all)" + lineSep +
        "  -r, --remove <key group name>  remove (unset) license key group" + lineSep +
        "  <key name> <key value>         sets license key for a licensed JAVA class" + lineSep +
        "                                 the key name is the JAVA class name" + lineSep +
        "                                 (e.g. beldetia.marvin.calculations.pKaPlugin)" + lineSep +
        lineSep +
        "Examples:" + lineSep +
        "  license" + lineSep +
        "  license SelectionPlugin 12345678" + lineSep +
        "  license test.TestApplication abCDefGH" + lineSep +
        "  license -l";

    /**
     * main picks 1 or 2 only for the words set or unset, in any case. The word all, a typo or no
     * word keeps LIST_ALL, and list treats any other int like LIST_ALL.
     */
    public static final int LIST_SET    = 1;
    public static final int LIST_UNSET  = 2;
    public static final int LIST_ALL    = 3;


    /**
     * <p>Lists BeldeTia license key names. Lists only the set / unset or all license key names.
     * Lists the built-in licenses as well (marked by the '[+]' literal)
     */
    public static void list (int listMode) throws IOException {
        Hashtable    licenses = LM.createLicenseMap();
        // The map goes from group names to String arrays of key names. The names are copied out
        // and sorted case-insensitively, because Hashtable iteration order is unspecified.
        Object[] keys = licenses.keySet().toArray();

        Arrays.sort (keys, LicenseManager.CASE_INSENSITIVE_STRING_COMPARATOR);

        for (int g = 0; g < keys.length; g ++) {
            String   group = (String) keys[g];
            String[] groupKeys = (String[]) licenses.get (group);
            boolean checkLicense = LM.checkLicense (group);

            switch (listMode) {
                // A licensed group prints with all of its keys. Otherwise no group header is
                // printed, and only keys licensed on their own appear, each tagged with its group,
                // e.g. '\tK (G)'.
                case LIST_SET:        if (checkLicense) {
                                         System.out.println (group);
                                         for (int k = 0; k < groupKeys.length; k ++)
                                             System.out.println ("\t" + groupKeys[k]);
                                      } else {
                                         for (int k = 0; k < groupKeys.length; k ++)
                                             if (LM.checkLicense (groupKeys[k]))
                                                System.out.println ("\t" + groupKeys[k] + " (" + group + ")");
                                      }
                                      break;
                // Only unlicensed groups print, each followed by its keys that are not licensed on
                // their own. A group whose keys are all licensed still prints its name with
                // nothing under it.
                case LIST_UNSET:      if (! checkLicense) {
                                         System.out.println (group);
                                         for (int k = 0; k < groupKeys.length; k ++)
                                             if (! LM.checkLicense (groupKeys[k]))
                                                System.out.println ("\t" + groupKeys[k]);
                                      }
                                      break;
                case LIST_ALL:
                // A licensed group is marked '[+]' if built-in, else ' + '. Its keys are marked
                // '[+]' if the group or the key is built-in. E.g. a licensed, non built-in group G
                // with built-in key K prints ' +   G' and then '[+]\tK'.
                default:              if (checkLicense) {
                                          boolean builtInLicense = LM.isBuiltInLicense (group);

                                          if (builtInLicense)
                                              System.out.println ("[+]  " + group);
                                          else
                                              System.out.println (" +   " + group);
                                          for (int k = 0; k < groupKeys.length; k ++) {
                                              if (builtInLicense || LM.isBuiltInLicense (groupKeys[k]))
                                                  System.out.println ("[+]\t" + groupKeys[k]);
                                              else
                                                  System.out.println (" +\t" + groupKeys[k]);
                                          }
                                      } else {
                                          System.out.println ("---  " + group);
                                          for (int k = 0; k < groupKeys.length; k ++) {
                                              // Built-in status is tested first, so a key that is
                                              // both built-in and licensed shows '[+]'.
                                              String statusMark = "---";

                                              if (LM.isBuiltInLicense (groupKeys[k]))
                                                  statusMark = "[+]";
                                              else if (LM.checkLicense (groupKeys[k]))
                                                      statusMark = " + ";
                                              System.out.println (statusMark + "\t" + groupKeys[k]);
                                          }
                                      }
                                      break;
            }
        }
    }


    /**
     * <p>Resets (deletes) the given license key group.
     */
    public static void unset (String groupName) throws IOException {
        // Only group names from the license map are accepted here, not key names. The checks run
        // in this order, so an unknown name is reported before licensed or built-in status is
        // looked at.
        if (! LM.createLicenseMap().containsKey (groupName))
            throw new IOException ("Incorrect license group name specified.");
        if (LM.checkLicense (groupName)) {
            if (! LM.isBuiltInLicense (groupName)) {
                LM.removeLicense (groupName);
                LM.save();
            } else
                throw new IOException ("Built-in license cannot be removed / unset.");
        } else
            throw new IOException ("License already removed / unset.");
    }


    /**
     * <p>Sets (registers) the given license key name / value pair.
     */
    public static void set (String keyName, String keyValue) throws IOException {
        // An already licensed name is rejected before checkUserLicense tests the value. setLicense
        // and save() run only when that test passes.
        if (LM.checkLicense (keyName))
            throw new IOException ("License already set.");
        else if (LM.checkUserLicense (keyName, keyValue)) {
            LM.setLicense (keyName, keyValue);
            LM.save();
        } else
            throw new IOException ("Incorrect license key name / value specified.");
    }


    /**
     * <p>Parses command line arguments, then performs the given task.
     */
    public static void main (String[] args)
    throws Exception {
        // Dispatch uses the first argument. Help comes first, then listing, which needs no second
        // word. Next, a length check guarantees args[1] for -r and for key setting, and any other
        // first word is taken as a key name.
        if (args.length == 0 || args[0].equals ("-h") || args[0].equals ("--help"))
            System.out.println (helptext);
        else if (args[0].equals ("-l") || args[0].equals ("--list")) {
            int listMode = LIST_ALL;

            if (args.length > 1) {
                if (args[1].equalsIgnoreCase ("set"))
                    listMode = LIST_SET;
                else if (args[1].equalsIgnoreCase ("unset"))
                    listMode = LIST_UNSET;
            }
            // Here and in the branches below, an IOException is printed to standard error and main
            // returns normally. Other exceptions leave through the throws clause.
            try {
                list (listMode);
            } catch (IOException e) {
                System.err.println (e);
            }
        } else if (args.length < 2)
            System.out.println (helptext);
        else if (args[0].equals ("-r") || args[0].equals ("--remove"))
            try {
                unset (args[1]);
            } catch (IOException e) {
                System.err.println (e);
            }
        else
            try {
                // E.g. 'license SelectionPlugin 12345678' gives keyName SelectionPlugin and
                // keyValue 12345678. Any arguments after the second are ignored.
                set (args[0], args[1]);
            } catch (IOException e) {
                System.err.println (e);
            }
    }
}
