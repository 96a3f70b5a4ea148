package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the molecule cells of a {@link TableView}. One canvas draws every cell, except the
 * animated cells: each of those keeps a canvas of its own, which holds the frame shown.
 */
class MoleculeCellRenderer extends ViewCanvas implements TableCellRenderer {
    private final Hashtable animated = new Hashtable(); // Integer cell index -> ViewCanvas

    MoleculeCellRenderer(ViewPanel panel) {
        super(panel);
    }

    void setAnimated(int cellIndex, boolean anim) {
        Integer key = new Integer(cellIndex);
        if (!anim) {
            animated.remove(key);
        } else if (!animated.containsKey(key)) {
            animated.put(key, new ViewCanvas(viewPanel));
        }
    }

    /** The canvas of an animated cell, or null. */
    ViewCanvas getAnimatedCanvas(int cellIndex) {
        return (ViewCanvas) animated.get(new Integer(cellIndex));
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        int cellIndex = cellIndexAt(viewPanel.getViewHandler(), table, row, column);
        ViewCanvas vc = getAnimatedCanvas(cellIndex);
        if (vc == null) {
            vc = this;
        }
        show(vc, viewPanel.getViewHandler(), (MDocument) value, cellIndex);
        vc.setEnabled(table.isEnabled());
        return vc;
    }

    /** The molecule cell index of a table cell. */
    static int cellIndexAt(ViewHandler vh, JTable table, int row, int column) {
        int col = table.convertColumnIndexToModel(column);
        return vh.molCellIndexFromCellIndex(row * table.getModel().getColumnCount() + col);
    }

    /** Puts the document of a cell, with its painter and center, into a canvas. */
    static void show(ViewCanvas vc, ViewHandler vh, MDocument doc, int cellIndex) {
        MolPainter p = vh.getMolPainter(cellIndex);
        if (p == null) {
            p = vc.getPainter();
        }
        if (doc != vc.getDocument() || cellIndex != vc.getCellIndex()) {
            vc.setDocument(doc, p, cellIndex);
            vc.setCenter(vh.getMolCenter(cellIndex));
        }
    }
}
