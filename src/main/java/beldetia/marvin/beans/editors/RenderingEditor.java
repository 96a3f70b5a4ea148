/*
 * Property editor for rendering, passing ListEditor the property name, MolPainter.RENDERING_STYLES
 * and five style labels from Wireframe to Spacefill.
 */
package beldetia.marvin.beans.editors;

import beldetia.beans.editors.ListEditor;
import beldetia.marvin.util.MolPainter;

public class RenderingEditor extends ListEditor {

    private static String[] NAMES = new String[]{
        "Wireframe",
        "Wireframe with Knobs",
        "Sticks",
        "Balls & Sticks",
        "Spacefill"
    };
    
    public RenderingEditor() {
        super("rendering",MolPainter.RENDERING_STYLES, NAMES);
    }
}
