package beldetia.marvin.plugin;

/**
 * The licence field of a plugin parameter panel.
 */
public interface LicenseFieldHandler {

    /** The plugin record the field belongs to. */
    void setPluginRecord(PluginFactory.PluginRecord record);

    /** Shows the user's licence key of the plugin. */
    void setLicense(String license);
}
