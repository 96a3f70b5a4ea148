package beldetia.marvin.plugin.gui;

import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.LicenseFieldHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginFactory;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The licence key field of a parameter panel. It shows the user's key of the plugin; a key
 * typed here is handed to the licence manager when the options are accepted.
 */
public class LicenseItem extends ParameterItem implements LicenseFieldHandler {
	private JTextField field = new JTextField(16);
	private String license = "";
	private PluginFactory.PluginRecord record = null;

	LicenseItem(String label) {
		super("license");
		components = new Component[] {new JLabel(label), field};
	}

	public void setPluginRecord(PluginFactory.PluginRecord record) {
		this.record = record;
	}

	public void setLicense(String license) {
		this.license = (license == null) ? "" : license;
		field.setText(this.license);
	}

	public String getValue() {
		return field.getText().trim();
	}

	/** A changed, non-empty key is stored by the licence manager under the plugin class. */
	public void save() {
		String s = getValue();
		if (s.length() == 0 || s.equals(license) || record == null) {
			return;
		}
		try {
			LicenseManager lm = LicenseManager.get();
			lm.setLicense(record.getPlugin().getClass(), s);
			lm.save();
			license = s;
		} catch (PluginException e) {
			System.err.println("Could not set the licence key: " + e.getMessage());
		}
	}

	public void reload() {
		field.setText(license);
	}
}
