package beldetia.marvin.plugin.gui;

/**
 * One alternative of a selection item: the value handed to the plugin, the text shown, and
 * whether it starts selected.
 */
public class Choice {
	String value;
	String text;
	boolean selected;

	Choice(String value, String text, boolean selected) {
		this.value = value;
		this.text = text;
		this.selected = selected;
	}
}
