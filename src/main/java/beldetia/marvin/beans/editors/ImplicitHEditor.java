/*
 * Property editor for implicitH, passing ListEditor the property name, MolPainter.IMPLICITH_LEVELS
 * and four display labels from Off to all atoms.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.util.MolPainter;

public class ImplicitHEditor extends ListEditor {

    private static String[] NAMES = new String[]{
        "Off",
        "On heteroatoms",
        "On hetero and terminal atoms",
        "On all atoms"
    };
    
    public ImplicitHEditor() {
        super("implicitH",MolPainter.IMPLICITH_LEVELS, NAMES);
    }
}
