package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SelectUtil;

/**
 * Eraser button press, reached through MolEditor.callInteger("RubberUtil.buttonDown", ...):
 * removes the pointed object, or starts a selection rectangle whose contents will be erased.
 */
public class RubberUtil {
    /** args: the SelectUtil, jma (Boolean), modifiers (Integer). */
    public static Integer buttonDown(MolEditor editor, Object[] args) {
        SelectUtil su = (SelectUtil) args[0];
        PointedObject po = editor.getPointedObject();
        if (po != null) {
            editor.edit0(14);
            editor.remove(po);
            editor.historize();
            su.reset();
            return Integer.valueOf(2);
        }
        editor.edit0(14);
        su.begPS(0);
        return Integer.valueOf(1);
    }
}
