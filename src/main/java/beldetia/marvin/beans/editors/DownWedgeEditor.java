/*
 * Property editor for downWedge, passing ListEditor the property name, MolPainter.DOWNWEDGE_MODES
 * and two display labels.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.util.MolPainter;

public class DownWedgeEditor extends ListEditor {

    private static String[] NAMES = new String[]{
        "MDL",
        "Daylight"
    };
    
    public DownWedgeEditor() {
        super("downWedge",MolPainter.DOWNWEDGE_MODES, NAMES);
    }
}
