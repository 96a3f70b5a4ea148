/*
 * Property editor for colorScheme: hands ListEditor the property name, MolPainter.COLOR_SCHEMES
 * and five display labels.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.util.MolPainter;

public class ColorSchemeEditor extends ListEditor {

    private static String[] NAMES = new String[]{
        "Monochrome",
        "CPK",
        "Shapely",
        "Group",
        "Atom set"
    };
    
    public ColorSchemeEditor() {
        super("colorScheme",MolPainter.COLOR_SCHEMES, NAMES);
    }
}
