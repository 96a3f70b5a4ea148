/*
 * Handles drag-and-drop of molecules onto a template button through string-keyed callbacks. An
 * "init" call must come first, because it stores the DnD helper that later calls read. "dragOver"
 * accepts copy or move. "drop" converts the transferable into a molecule, moves its center to the
 * origin and installs it as the button's sketch mode. A failed conversion shows an error dialog
 * and reports the drop as unsuccessful.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JOptionPane;

public class TemplateButtonDnD implements CallbackIface {
    /**
     * Set only by the "init" callback; a drop before init would throw NullPointerException here.
     */
    private DnD theDnD;

    public TemplateButtonDnD() {
    }

    // CallbackIface
    public Object callback(String mode, Object param) {
        if (mode.equals("init")) {
            theDnD = (DnD)param;
        } else if (mode.equals("dragOver")) {
            DropTargetDragEvent dtde = (DropTargetDragEvent)param;
            dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        } else if (mode.equals("drop")) {

            DropTargetDropEvent dtde = (DropTargetDropEvent)param;
            DropTargetContext dtc = dtde.getDropTargetContext();
            // Accepts the drop with whatever actions the source offers, before the transferable is
            // read.
            dtde.acceptDrop(dtde.getSourceActions());

            Molecule mol = MolSelection.moleculeFromTransferable(dtde.getTransferable(), theDnD.getDebug(), null);
            if (mol != null) {
                mol.valenceCheck();
                TemplateButton butt = getDropTargetButton();
                // The old template's "endrow" property is read first so it can be copied onto the
                // new molecule below.
                String endrow = butt.getMol().getProperty("endrow");
                mol = (Molecule)mol.clone();
                // move the dropped molecule's center to the origin
                DPoint3 center = mol.calcCenter();
                CTransform3D trans = new CTransform3D();
                // Example: a center at (3, 4, 0) gives translation (-3, -4, 0), moving the center
                // to (0, 0, 0).
                trans.setTranslation(-center.x, -center.y, -center.z);
                mol.transform(trans);
                mol.setLocation(new DPoint3(0.0, 0.0, 0.0));
                mol.setProperty("endrow", endrow);
                // Gives a default rotation step only when the dropped molecule carries none.
                if (mol.getProperty("rotation.unit") == null)
                    mol.setProperty("rotation.unit", "15");
                butt.setSketchMode(new MoleculeSM(getSketchPanel().getEditor(), mol));
                butt.getPainter().setBoundsFor(mol, true);
                butt.endDrop();
                // Success is reported only after the button has been updated.
                dtc.dropComplete(true);
            } else {
                JOptionPane.showMessageDialog(getSketchPanel(), 
                                              "Cannot import molecule from this object.",
                                              "Cannot drop", JOptionPane.ERROR_MESSAGE);
                dtc.dropComplete(false);
            }
        }
        // Every mode returns null, and unrecognized modes are ignored.
        return null;
    }

    private TemplateButton getDropTargetButton() {
        // Assumes the DnD component is a TemplateButton and asks it which button received the
        // drop.
        return ((TemplateButton)theDnD.getComponent()).getDropTargetButton();
    }

    private SketchPanel getSketchPanel() {
        return (SketchPanel)theDnD.getMolPanel();
    }
}
