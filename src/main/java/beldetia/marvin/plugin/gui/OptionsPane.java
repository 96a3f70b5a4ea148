package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.ParameterPanelHandler;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Modal options dialog of a plugin, showing its parameter panel. OK verifies and saves the
 * parameters, then tells the OK listener (the action command is the plugin key) and closes;
 * Cancel and closing the window restore the saved values.
 */
public class OptionsPane extends JDialog {
	private String key;
	private ParameterPanelHandler panel;
	private ActionListener okListener;

	public OptionsPane(Dialog owner, String key, String title, ParameterPanelHandler panel,
	                   ActionListener okListener) {
		super(owner, true);
		init(key, title, panel, okListener);
	}

	public OptionsPane(Frame owner, String key, String title, ParameterPanelHandler panel,
	                   ActionListener okListener) {
		super(owner, true);
		init(key, title, panel, okListener);
	}

	public OptionsPane(String key, String title, ParameterPanelHandler panel,
	                   ActionListener okListener) {
		super((Frame)null, true);
		init(key, title, panel, okListener);
	}

	private void init(String key, String title, ParameterPanelHandler panel,
	                  ActionListener okListener) {
		this.key = key;
		this.panel = panel;
		this.okListener = okListener;
		setTitle(title + " Options");
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok();
			}
		});
		JButton cancel = new JButton("Cancel");
		AbstractAction cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		};
		cancel.addActionListener(cancelAction);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		getRootPane().setDefaultButton(ok);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", cancelAction);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel.getComponent(), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * The listener is told before the dialog is hidden, so a thread waiting for the dialog
	 * finds the answer when it resumes.
	 */
	private void ok() {
		if (!panel.verifyParameters()) {
			return;
		}
		panel.saveParameters();
		if (okListener != null) {
			okListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, key));
		}
		setVisible(false);
	}

	private void cancel() {
		panel.reloadParameters();
		setVisible(false);
	}
}
