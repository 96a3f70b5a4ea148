package beldetia.marvin.plugin.gui;

import beldetia.marvin.util.ColorPaletteUtil;

/**
 * Selection of a built-in colour palette; the value is the palette name.
 */
public class ColorPaletteItem extends SingleSelectionItem {

	ColorPaletteItem(String key, String label, String value) {
		super(key, label);
		String[] names = ColorPaletteUtil.getBuiltInPalettes();
		Choice[] choices = new Choice[names.length];
		for (int i = 0; i < names.length; i++) {
			choices[i] = new Choice(names[i], names[i], names[i].equalsIgnoreCase(value));
		}
		setChoices(choices);
	}
}
