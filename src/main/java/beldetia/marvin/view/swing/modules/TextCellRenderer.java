/*
 * Renders a table cell as a multi-line text area: each call refills this one shared component with
 * the value's text and the table's font and colours, then returns it for painting.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/** Draws a text cell of a {@link TableView}, wrapping its lines if asked to. */
class TextCellRenderer extends JTextArea implements TableCellRenderer {

    TextCellRenderer() {
        // Word-boundary breaks apply only when line wrapping is on, so plain lines are not wrapped
        // by this alone.
        setWrapStyleWord(true);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // A null value shows as empty text.
        setText(value != null ? value.toString() : "");
        setFont(table.getFont());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }
}
