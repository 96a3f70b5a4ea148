package beldetia.marvin.plugin.gui;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Licence field of a plugin that belongs to a licence group: besides the key field it has a
 * button that opens the licence key dialog on that group.
 */
public class LicenseToolItem extends LicenseItem {

	LicenseToolItem(String label, final String group, final Component parent) {
		super(label);
		JButton button = new JButton("License Keys...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CallbackIface dialog = (CallbackIface)MarvinModule.load(
					"common.swing.LicenseHandlerDialog", parent);
				if (dialog != null) {
					dialog.callback("showLicensePanel", group);
					// A null owner would make the dialog end the program when closed.
					dialog.callback("show", parent != null ? parent : e.getSource());
				}
			}
		});
		components = new Component[] {components[0], components[1], button};
	}
}
