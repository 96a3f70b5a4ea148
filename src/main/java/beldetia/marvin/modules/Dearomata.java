package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

/**
 * Dearomatization module loaded by MoleculeGraph.dearomatize(): turns the aromatic bonds of the
 * graph (given as the parameter) into alternating single and double bonds. The work is done by
 * {@link DearomatizePlus}; the action name is ignored.
 */
public class Dearomata implements CallbackIface {
    public Object callback(String name, Object param) {
        return new DearomatizePlus().callback("", param);
    }
}
