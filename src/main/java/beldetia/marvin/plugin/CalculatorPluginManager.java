package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Runs the calculator plugins of the Tools menu: asks for the options, calculates on the
 * molecule of the chosen cell and shows the result. Called from the worker thread of the
 * MolPanel, so a modal options dialog blocks only that thread.
 */
public class CalculatorPluginManager implements CallbackIface, ActionListener {
	private PluginFactory factory;
	private MolPanel mpan;
	/** The key of the plugin whose options were accepted last. */
	private String acceptedKey = null;
	/** Result window of each plugin key. */
	private Hashtable resultWindows = new Hashtable();

	public CalculatorPluginManager(PluginFactory factory, MolPanel mpan) {
		this.factory = factory;
		this.mpan = mpan;
		factory.setParentComponent(mpan);
		factory.setOKActionListener(this);
	}

	/**
	 * "runPlugin" with {key, Molecule, Integer cell index} runs the plugin and returns null;
	 * "getOptionsKey" with an Integer index returns the key of the plugin's options dialog, or
	 * null if the plugin has no parameters.
	 */
	public Object callback(String s, Object a) {
		if (s.equals("runPlugin")) {
			Object[] args = (Object[])a;
			runPlugin((String)args[0], (Molecule)args[1], ((Integer)args[2]).intValue());
		} else if (s.equals("getOptionsKey")) {
			int i = ((Integer)a).intValue();
			return factory.hasParameters(i) ? factory.getKey(i) : null;
		}
		return null;
	}

	/** Called by the options dialog when its parameters are accepted. */
	public void actionPerformed(ActionEvent e) {
		acceptedKey = e.getActionCommand();
	}

	private void runPlugin(String key, Molecule mol, int cell) {
		int index = factory.getPluginIndex(key);
		if (index < 0) {
			error(new PluginException("No such plugin: " + key), key);
			return;
		}
		String title = factory.getMenu(index) != null ? factory.getMenu(index) : key;
		try {
			Properties params = new Properties();
			if (factory.hasParameters(index)) {
				OptionsPane opane = factory.getOptionsPane(index);
				acceptedKey = null;
				opane.setVisible(true);
				if (!key.equals(acceptedKey)) {
					return; // cancelled
				}
				factory.getParameterPanel(index).getParameters(params);
			}
			CalculatorPlugin plugin = factory.getPlugin(index);
			CalculatorPluginDisplay display = factory.getDisplay(index);
			plugin.setParameters(params);
			display.setParameters(params);
			plugin.checkMolecule(mol);
			plugin.setMolecule(mol);

			// Results pile up while a multiple display's window stays open.
			Window old = (Window)resultWindows.get(key);
			if (!display.isMultipleDisplay() || old == null || !old.isVisible()) {
				display.clear();
			}
			display.setCellIndex(cell);
			display.setReactionArrow((mol instanceof RxnMolecule) ?
				((RxnMolecule)mol).getReactionArrow() : null);

			if (plugin.run()) {
				display.store();
				Component result = display.getResultComponent();
				if (result != null) {
					showResult(key, title, result);
				}
				String remark = display.getRemark();
				if (remark != null && remark.length() > 0) {
					JOptionPane.showMessageDialog(mpan, remark, title, JOptionPane.INFORMATION_MESSAGE);
				}
			}
			Component err = display.getErrorComponent();
			if (err instanceof JOptionPane) {
				((JOptionPane)err).createDialog(mpan, title).setVisible(true);
			}
		} catch (PluginException e) {
			error(e, title);
		} catch (Exception e) {
			error(new PluginException(e), title);
		} catch (LinkageError e) {
			error(new PluginException(e), title);
		}
	}

	/**
	 * A window is shown as it is; other components get a dialog titled with the menu label.
	 * The previous result window of the plugin is closed.
	 */
	private void showResult(String key, String title, Component result) {
		Window win;
		if (result instanceof Window) {
			win = (Window)result;
		} else {
			JDialog dialog = mpan.isParentWindowDialog() ?
				new JDialog(mpan.getParentDialog(), title) :
				new JDialog(mpan.getParentFrame(), title);
			dialog.getContentPane().add(result, BorderLayout.CENTER);
			dialog.pack();
			dialog.setLocationRelativeTo(mpan);
			win = dialog;
		}
		Window old = (Window)resultWindows.put(key, win);
		if (old != null && old != win) {
			mpan.hideWindow(old);
		}
		mpan.showWindow(win);
	}

	/** A licence refusal shows the licence manager's message. */
	private void error(PluginException e, String title) {
		String msg = e.getMessage() != null ? e.getMessage().trim() : e.toString();
		mpan.callback("error", new Object[] {e.getException(), title + ": " + msg});
	}
}
