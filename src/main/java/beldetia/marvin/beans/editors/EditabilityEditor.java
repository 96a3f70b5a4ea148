package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;

/**
 * List editor for the "editable" property of the viewer: 0 not editable, 1 editable from the
 * Edit menu, 2 also opens the sketcher on a double click.
 */
public class EditabilityEditor extends ListEditor {
    private static String[] NAMES = new String[]{
        "No",
        "Yes",
        "Also by double click"
    };

    public EditabilityEditor() {
        super("editable", new String[] {"0", "1", "2"}, NAMES);
    }
}
