package beldetia.marvin.plugin;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * A set of menu commands supplied by a plug-in: each command has a name, a label bundle, an
 * optional icon and a folder (submenu path, "" for the top menu).
 */
public abstract class CommandPlugger {
    /** Reads the command list; locales is the preferred locale list (e.g. "de,en"), or null. */
    public abstract void init(String locales);

    public abstract int getCommandCount();

    public abstract String getCommand(int i);

    /** The bundle holding the label of command i under the command's name. */
    public abstract ResourceBundle getCommandPluggerRC(int i);

    /** The icon of command i, or null. */
    public abstract Object getCommandIcon(int i);

    /** The folder of the named command; "" for the top menu. */
    public abstract String getCommandFolder(String name);

    /** The bundle holding the label of the named folder. */
    public abstract ResourceBundle getFolderPluggerRC(String name);

    /**
     * Loads a bundle for the first locale of the comma or space separated list; without a list,
     * for the default locale.
     */
    public static ResourceBundle getResourceBundle(String baseName, String locales) {
        Locale loc = Locale.getDefault();
        if (locales != null) {
            StringTokenizer st = new StringTokenizer(locales, ", ");
            if (st.hasMoreTokens()) {
                String[] p = st.nextToken().split("_");
                loc = p.length > 1 ? new Locale(p[0], p[1]) : new Locale(p[0]);
            }
        }
        return ResourceBundle.getBundle(baseName, loc, CommandPlugger.class.getClassLoader());
    }
}
