package beldetia.marvin.plugin;

import java.awt.Component;
import java.util.Properties;

/**
 * A plugin parameter panel as seen by the plugin framework.
 */
public interface ParameterPanelHandler {

    /** The panel component to be shown in the options dialog. */
    Component getComponent();

    /** The licence field of the panel, or null if the panel has none. */
    LicenseFieldHandler getLicenseFieldHandler();

    /** Puts the values of the enabled parameters into param. */
    void getParameters(Properties param);

    /** Puts the values of all parameters, disabled ones included, into param. */
    void getStoredParameters(Properties param);

    /** Saves the current values. */
    void saveParameters();

    /** Restores the saved values. */
    void reloadParameters();

    /** Checks the current values; false if any is invalid. */
    boolean verifyParameters();
}
