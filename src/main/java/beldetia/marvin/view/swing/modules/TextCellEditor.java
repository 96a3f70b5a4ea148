/*
 * Reuses one text area inside a scroll pane for every edit. Each edit loads the cell's text and
 * the table's font, and the typed text is handed back as a String.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

/** Edits a text cell of a {@link TableView} in a text area, wrapping its lines if asked to. */
class TextCellEditor extends AbstractCellEditor implements TableCellEditor {
    private final JTextArea text = new JTextArea();
    private final JScrollPane scroll = new JScrollPane(text);

    TextCellEditor() {
        // Word wrapping only applies once setLineWrap(true) is called.
        text.setWrapStyleWord(true);
    }

    void setLineWrap(boolean b) {
        text.setLineWrap(b);
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // A null cell value edits as an empty string, so stopping returns "" and never null.
        text.setText(value != null ? value.toString() : "");
        text.setFont(table.getFont());
        return scroll;
    }

    public Object getCellEditorValue() {
        return text.getText();
    }
}
