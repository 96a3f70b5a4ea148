/*
 * Handles drag-and-drop callbacks for a viewer cell, chosen by the mode string. The "init" call
 * must come first, because it stores the DnD helper through which the canvas and panel are found
 * on every later event. Hover events and drops are accepted only as copies, and only while the
 * panel allows import. A drag gesture starts a copy of the document's main molecule.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JOptionPane;

/**
 * Drag and drop of a viewer cell: its molecule can be dragged out (copied) when the canvas allows
 * it, and a molecule dropped on the cell replaces its contents if the panel's import is enabled.
 */
public class ViewDnD implements CallbackIface {
    private DnD theDnD;

    public Object callback(String mode, Object param) {
        // Every other mode dereferences theDnD, so it fails until this branch has run.
        if (mode.equals("init")) {
            theDnD = (DnD) param;
        } else if (mode.equals("dragEnter") || mode.equals("dragOver")
                   || mode.equals("dropActionChanged")) {
            DropTargetDragEvent e = (DropTargetDragEvent) param;
            if (getViewPanel().isImportEnabled()) {
                e.acceptDrag(DnDConstants.ACTION_COPY);
            } else {
                e.rejectDrag();
            }
        } else if (mode.equals("drop")) {
            drop((DropTargetDropEvent) param);
        } else if (mode.equals("dragGestureRecognized")) {
            DragGestureEvent e = (DragGestureEvent) param;
            ViewCanvas vc = getCanvas();
            MDocument doc = vc.getDocument();
            // Boolean.TRUE.equals treats a null or non-Boolean reply as a refusal to drag.
            if (Boolean.TRUE.equals(vc.callback("canbeDnDdrag", null)) && doc != null) {
                e.startDrag(DragSource.DefaultCopyDrop,
                            new MolSelection((Molecule) doc.getMainMoleculeGraph()));
            }
        }
        return null;
    }

    private void drop(DropTargetDropEvent e) {
        if (!getViewPanel().isImportEnabled()) {
            e.rejectDrop();
            return;
        }
        // The drop is accepted before the transferable is read.
        e.acceptDrop(DnDConstants.ACTION_COPY);
        Molecule mol = MolSelection.moleculeFromTransferable(e.getTransferable(),
                                                             theDnD.getDebug(), null);
        if (mol != null) {
            // The molecule replaces the cell at the canvas's own index.
            getViewPanel().setM(getCanvas().getCellIndex(), mol);
            e.dropComplete(true);
        } else {
            // If nothing can be read from the transferable, the user sees an error dialog and the
            // drop is reported as failed.
            JOptionPane.showMessageDialog(getViewPanel(),
                                          "Cannot import molecule from this object.",
                                          "Cannot drop", JOptionPane.ERROR_MESSAGE);
            e.dropComplete(false);
        }
    }

    private ViewCanvas getCanvas() {
        return (ViewCanvas) theDnD.getComponent();
    }

    private ViewPanel getViewPanel() {
        return (ViewPanel) theDnD.getMolPanel();
    }
}
