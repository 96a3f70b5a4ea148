package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;

import java.awt.Component;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

/**
 * Drag and drop support of a component. It makes the component a drop target and a drag
 * source, and hands each event to a handler module loaded by name, which does the work:
 * the module gets "init" with this object, then "dragEnter", "dragOver", "dropActionChanged",
 * "dragExit", "drop" and "dragGestureRecognized" with the AWT event.
 */
public class DnD implements DropTargetListener, DragGestureListener {
    private final Component component;
    private final MolPanel molPanel;
    private final CallbackIface handler;
    private final String actionsName;
    private int debug;

    /**
     * @param module      name of the handler module, e.g. "view.swing.ViewDnD"
     * @param comp        the component
     * @param panel       the panel the component belongs to
     * @param parent      the object the module is loaded for
     * @param actions     the drag and drop actions (DnDConstants)
     * @param actionsName readable form of actions, for debug messages
     * @param debug       debug level
     */
    public DnD(String module, Component comp, MolPanel panel, Object parent,
               int actions, String actionsName, int debug) {
        this.component = comp;
        this.molPanel = panel;
        this.actionsName = actionsName;
        this.debug = debug;
        handler = (CallbackIface) MarvinModule.load(module, parent);
        if (handler == null) {
            if (debug > 0) {
                System.err.println("DnD: no module " + module);
            }
            return;
        }
        handler.callback("init", this);
        new DropTarget(comp, actions, this, true);
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(comp, actions, this);
        if (debug > 0) {
            System.err.println("DnD: " + module + " with " + actionsName);
        }
    }

    public Component getComponent() {
        return component;
    }

    public MolPanel getMolPanel() {
        return molPanel;
    }

    public int getDebug() {
        return debug;
    }

    public void setDebug(int debug) {
        this.debug = debug;
    }

    private void forward(String event, Object e) {
        if (debug > 1) {
            System.err.println("DnD " + actionsName + ": " + event);
        }
        handler.callback(event, e);
    }

    public void dragEnter(DropTargetDragEvent e) {
        forward("dragEnter", e);
    }

    public void dragOver(DropTargetDragEvent e) {
        forward("dragOver", e);
    }

    public void dropActionChanged(DropTargetDragEvent e) {
        forward("dropActionChanged", e);
    }

    public void dragExit(DropTargetEvent e) {
        forward("dragExit", e);
    }

    public void drop(DropTargetDropEvent e) {
        forward("drop", e);
    }

    public void dragGestureRecognized(DragGestureEvent e) {
        forward("dragGestureRecognized", e);
    }
}
