package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

/**
 * Prints every cell of a viewer table, not only the visible ones: each page holds as many
 * columns as the table and as many rows as are visible, with the display options of the panel.
 * Callbacks: "setViewPanel" and "print", besides those of {@link Print}.
 */
public class PrintView extends Print {
    private ViewPanel viewPanel;

    public Object callback(String name, Object arg) {
        if (name.equals("setViewPanel")) {
            viewPanel = (ViewPanel) arg;
            panel = viewPanel;
            super.callback("setDispopts", new Integer(viewPanel.getDispopts()));
            super.callback("setBondSpacing", new Double(viewPanel.getBondSpacing()));
            super.callback("setAtomSize", new Double(viewPanel.getUserSettings().getAtomSize()));
            return null;
        }
        return super.callback(name, arg);
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
        int cols = Math.max(1, viewPanel.getColumnCount());
        int rows = Math.max(1, viewPanel.getVisibleRows());
        int first = pageIndex * rows * cols;
        int count = viewPanel.getMolCount();
        if (first >= count) {
            return NO_SUCH_PAGE;
        }
        int w = (int) pf.getImageableWidth() / cols;
        int h = (int) pf.getImageableHeight() / rows;
        for (int i = first; i < Math.min(count, first + rows * cols); i++) {
            MDocument doc = viewPanel.getDocument(i);
            if (doc == null) {
                continue;
            }
            int k = i - first;
            Graphics cg = g.create((int) pf.getImageableX() + (k % cols) * w,
                                   (int) pf.getImageableY() + (k / cols) * h, w, h);
            try {
                paintDoc(cg, doc, null, new Dimension(w, h));
                cg.drawRect(0, 0, w - 1, h - 1);
            } finally {
                cg.dispose();
            }
        }
        return PAGE_EXISTS;
    }
}
