/*
 * Serves as the table's cell editor by being the component itself: a ViewCanvas that is reloaded
 * for each edited cell. getTableCellEditorComponent maps the table row and column to a molecule
 * cell index with MoleculeCellRenderer's helpers, then loads that cell's document into this
 * canvas. The edited value is whatever document the canvas holds when asked. Stop and cancel only
 * notify the registered listeners.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * The live canvas of the molecule cell being edited in a {@link TableView}: the molecule can be
 * rotated and zoomed with the mouse, and the cell's popup menu works. The value is the document.
 */
class MoleculeCellEditor extends ViewCanvas implements TableCellEditor {
    private final EventListenerList cellListeners = new EventListenerList();

    MoleculeCellEditor(ViewPanel panel) {
        super(panel);
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // Uses the renderer's row and column mapping, so the editor opens on the same molecule the
        // renderer drew there.
        int cellIndex = MoleculeCellRenderer.cellIndexAt(viewPanel.getViewHandler(), table,
                                                         row, column);
        MoleculeCellRenderer.show(this, viewPanel.getViewHandler(), (MDocument) value, cellIndex);
        return this;
    }

    /**
     * Returns the document currently in the canvas, not the value that getTableCellEditorComponent
     * received.
     */
    public Object getCellEditorValue() {
        return getDocument();
    }

    /**
     * Any event starts editing, so the first mouse press already reaches the canvas for rotating
     * or zooming.
     */
    public boolean isCellEditable(EventObject e) {
        return true;
    }

    public boolean shouldSelectCell(EventObject e) {
        return true;
    }

    /**
     * Nothing is checked before stopping: the edit always ends and listeners get editingStopped.
     */
    public boolean stopCellEditing() {
        fire(true);
        return true;
    }

    public void cancelCellEditing() {
        fire(false);
    }

    public void addCellEditorListener(CellEditorListener l) {
        cellListeners.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        cellListeners.remove(CellEditorListener.class, l);
    }

    private void fire(boolean stopped) {
        // A single event is built and shared by every listener in this round.
        ChangeEvent e = new ChangeEvent(this);
        CellEditorListener[] ls = cellListeners.getListeners(CellEditorListener.class);
        // The listener array is walked from its end back to its start.
        for (int i = ls.length - 1; i >= 0; i--) {
            if (stopped) {
                ls[i].editingStopped(e);
            } else {
                ls[i].editingCanceled(e);
            }
        }
    }
}
