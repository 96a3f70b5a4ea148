/*
 * Shows one check box per choice in a one-column panel and reports the checked values joined by
 * commas in choice order. A parallel saved array holds the state of the last save for reload.
 * setChoices must run before getValue, verify, save, reload or isValueInRange, because they walk
 * the boxes it builds.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A check box per choice; the value is the comma-separated list of the selected choice values.
 */
public class MultipleSelectionItem extends ParameterItem {
	private String label;
	private Choice[] choices = null;
	private JCheckBox[] boxes = null;
	private boolean[] saved = null;
	private boolean verifySelection = true;

	MultipleSelectionItem(String key, String label) {
		super(key);
		this.label = label;
		// The editor slot stays null until setChoices puts the panel in it.
		components = new Component[] {new JLabel(label), null};
	}

	void setChoices(Choice[] choices) {
		this.choices = choices;
		boxes = new JCheckBox[choices.length];
		saved = new boolean[choices.length];
		JPanel panel = new JPanel(new GridLayout(0, 1));
		for (int i = 0; i < choices.length; i++) {
			boxes[i] = new JCheckBox(choices[i].text, choices[i].selected);
			saved[i] = choices[i].selected;
			boxes[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					notifyListeners();
				}
			});
			panel.add(boxes[i]);
		}
		components[1] = panel;
	}

	/** If false, an empty selection is accepted by verify. */
	void setVerifySelection(boolean verify) {
		verifySelection = verify;
	}

	public String getValue() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < boxes.length; i++) {
			if (boxes[i].isSelected()) {
				// A comma goes before each value but the first: with a and c checked out of a, b,
				// c, the result is "a,c".
				sb.append(sb.length() > 0 ? "," : "").append(choices[i].value);
			}
		}
		return sb.toString();
	}

	public String verify() {
		if (verifySelection && isEnabled() && getValue().length() == 0) {
			return "Select at least one of " + label;
		}
		return null;
	}

	public void save() {
		for (int i = 0; i < boxes.length; i++) {
			saved[i] = boxes[i].isSelected();
		}
	}

	public void reload() {
		for (int i = 0; i < boxes.length; i++) {
			boxes[i].setSelected(saved[i]);
		}
	}

	/** True if any selected value is one of the comma-separated values of the range. */
	public boolean isValueInRange(String range) {
		for (int i = 0; i < boxes.length; i++) {
			// Wrapping both sides in commas matches whole values only: for range "10,2" and value
			// "1", ",10,2," holds no ",1,", so there is no match.
			if (boxes[i].isSelected() && ("," + range + ",").indexOf("," + choices[i].value + ",") != -1) {
				return true;
			}
		}
		return false;
	}
}
