package beldetia.marvin.plugin.gui;

/**
 * A group of parameter items, shown in a titled border if it has a title.
 */
public class ParameterGroup {
	String title;
	ParameterItem[] items = null;

	ParameterGroup(String title) {
		this.title = title;
	}
}
