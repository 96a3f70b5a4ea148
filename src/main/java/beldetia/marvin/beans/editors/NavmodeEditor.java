package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.paint.DispOptConsts;

/**
 * List editor for the "navmode" property, offering DispOptConsts.MM_MODES.
 */
public class NavmodeEditor extends ListEditor {
    /** Labels for MM_MODES, matched by position. */
    private static String[] NAMES = new String[]{
        "Move",
        "Zoom",
        "Rotate in plane",
        "Rotate in 3D",
        "Zoom and rotate"
    };

    public NavmodeEditor() {
        super("navmode", DispOptConsts.MM_MODES, NAMES);
    }
}
