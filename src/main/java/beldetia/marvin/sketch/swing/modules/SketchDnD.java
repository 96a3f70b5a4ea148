package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

/**
 * Drag and drop handler of the sketch canvas: a molecule (or a molecule file) dropped on the
 * canvas is placed at the drop point, as if it had been pasted and then clicked there.
 * Drags starting in the canvas are editing gestures, so the canvas is not a drag source.
 */
public class SketchDnD implements CallbackIface {
    private DnD theDnD;

    public Object callback(String mode, Object param) {
        if (mode.equals("init")) {
            theDnD = (DnD) param;
        } else if (mode.equals("dragEnter") || mode.equals("dragOver")) {
            ((DropTargetDragEvent) param).acceptDrag(DnDConstants.ACTION_COPY);
        } else if (mode.equals("drop")) {
            drop((DropTargetDropEvent) param);
        }
        return null;
    }

    private void drop(DropTargetDropEvent dtde) {
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        Molecule mol = MolSelection.moleculeFromTransferable(dtde.getTransferable(),
                theDnD.getDebug(), null);
        if (mol == null) {
            dtde.dropComplete(false);
            return;
        }
        SketchPanel panel = (SketchPanel) theDnD.getMolPanel();
        Point p = dtde.getLocation();
        synchronized (panel.getMolPanelLock()) {
            panel.createSM(mol);
            MolEditor ed = panel.getEditor();
            ed.mouseMove(p.x, p.y, 0);
            ed.mouseDown(p.x, p.y, 0);
            ed.mouseUp(p.x, p.y, 0);
        }
        dtde.dropComplete(true);
        panel.updateControls();
        panel.repaintMolComponent(0);
    }
}
