/*
 * Fixes the choices of a single-selection item to precisions 0 to 6 and inf, and marks one of them
 * as the start value.
 */
package beldetia.marvin.plugin.gui;

/**
 * Single selection item for precision parameter.
 *
 *
 */
public class PrecisionItem extends SingleSelectionItem {
	Choice[] CHOICES = new Choice[] {
		new Choice("0" ,"0", false),
		new Choice("1" ,"1", false),
		new Choice("2" ,"2", false),
		new Choice("3" ,"3", false),
		new Choice("4" ,"4", false),
		new Choice("5" ,"5", false),
		new Choice("6" ,"6", false),
		new Choice("inf" ,"inf", false)
	};

	/**
	 * Creates new PrecisionItem.
	 *
	 * @param key String
	 * @param label String
	 */
	PrecisionItem(String key, String label, String selectedValue) {
		super(key, label);
		// Without a value, choice 2 is selected.
		int selectedIndex = 2;
		if (selectedValue != null)
			try {
				// A number selects the choice at that index, so "4" selects 4.
				selectedIndex = Integer.parseInt(selectedValue);
			} catch (NumberFormatException e) {
				// A non-numeric value such as "inf" selects the last choice.
				selectedIndex = CHOICES.length - 1;
			}
		CHOICES[selectedIndex].selected = true;

		setChoices(CHOICES);
	}
}
