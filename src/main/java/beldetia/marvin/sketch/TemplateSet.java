package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;

/**
 * A named set of templates stored in a template file.
 */
public class TemplateSet {
    private final String name;
    private final String path;
    private final boolean separator;
    private CallbackIface frameCBI;

    public TemplateSet(String name, String path, boolean separator) {
        this.name = name;
        this.path = path;
        this.separator = separator;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /** True if a separator goes before this set in the menus. */
    public boolean isSeparator() {
        return separator;
    }

    /** The template window showing the set, or null. */
    public CallbackIface getFrameCBI() {
        return frameCBI;
    }

    public void setFrameCBI(CallbackIface cbi) {
        frameCBI = cbi;
    }
}
