package beldetia.marvin.plugin.gui;

/**
 * A tab of a parameter panel: its title (null for the untitled part) and its groups.
 */
public class ParameterTab {
	String title;
	ParameterGroup[] groups = null;

	ParameterTab(String title) {
		this.title = title;
	}
}
