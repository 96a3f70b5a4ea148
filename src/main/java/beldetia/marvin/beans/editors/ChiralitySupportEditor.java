package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;

/**
 * List editor for the "chiralitySupport" property (0 off, 1 selected, 2 all).
 */
public class ChiralitySupportEditor extends ListEditor {
    private static String[] NAMES = new String[]{
        "Off",
        "Selected",
        "All"
    };

    public ChiralitySupportEditor() {
        super("chiralitySupport", new String[] {"0", "1", "2"}, NAMES);
    }
}
