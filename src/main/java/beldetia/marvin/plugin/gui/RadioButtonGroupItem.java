package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Parameter item for radio button groups.
 *
 *
 */
public class RadioButtonGroupItem extends ParameterItem {
	public final static char DELIMITER = ',';
	JRadioButton[] radioButtons = null;
	ButtonGroup buttonGroup = new ButtonGroup();
	/**
	 * One column, with as many rows as there are buttons.
	 */
	JPanel radioPanel = new JPanel(new GridLayout(0, 1));
	Choice[] choices = null;

	int index = 0;

	/**
	 * Creates RadioButtonGroupItem.
	 *
	 * @param key String
	 * @param title String
	 */
	RadioButtonGroupItem(String key, String title) {
		super(key);
		// The second component stays null until setChoices builds the radio panel.
		components = new Component[] {new JLabel(title), null};
	}

	/**
	 * Set choices.
	 *
	 * @param choices Choice[]
	 */
	void setChoices(Choice[] choices) {
		this.choices = choices;
		radioButtons = new JRadioButton[choices.length];

		for (int i = 0; i < choices.length; i++) {
			radioButtons[i] = new JRadioButton(choices[i].text);
			// Every click notifies the items that depend on this one.
			radioButtons[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					notifyListeners();
				}
			});

			// If several choices come in selected, the last one stays checked and becomes the
			// saved index. If none do, index stays 0.
			if (choices[i].selected) {
				radioButtons[i].setSelected(true);
				index = i;
			}
			buttonGroup.add(radioButtons[i]);
			radioPanel.add(radioButtons[i]);
		}
		components[1] = radioPanel;
	}

	/**
	 * Get Index of selected radiobutton.
	 *
	 * @return int Index of selected radiobutton.
	 */
	public int getSelectedIndex() {
		for (int i=0; i<radioButtons.length; i++) {
			if (radioButtons[i].isSelected())
				return i;
		}
		// no one selected though it shouln' t happen
		return -1;
	}

	/**
	 * Get String value of selected radiobutton.
	 *
	 * @return String Value of selected radiobutton.
	 */
	public String getValue() {
		int selectedIndex = getSelectedIndex();

		return choices[selectedIndex].value;
	}

	/**
	 * Save changes.
	 */
	public void save() {
		index = getSelectedIndex();
	}

	/**
	 * Restores the saved choice.
	 */
	public void reload() {
		// Restores the index kept by save, or the one set by setChoices if save was never called.
		radioButtons[index].setSelected(true);
	}

	/**
	 * Checks if the selected value is one of the delimited values of the range.
	 *
	 * @param range String delimited values to look in.
	 * @return boolean
	 */
	public boolean isValueInRange(String range) {
		char delimiter = DELIMITER;
		return (range + delimiter + range + delimiter).indexOf(delimiter + getValue() + delimiter) != -1;
	}

}
