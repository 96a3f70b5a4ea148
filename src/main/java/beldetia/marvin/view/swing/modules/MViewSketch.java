/*
 * Keeps one editor window per viewer cell in a table keyed by the Integer cell index. "init" must
 * come first, since every other path uses the panel it stores. "show" builds a frame around an
 * MSketchPane loaded with the cell's document. Its OK, Cancel and close actions only call the
 * panel's "setMol". The frame stays in the table until a "remove" callback drops it and
 * unregisters it. "setStopped" hides or shows all open editors, and "destroy" unregisters them all
 * and forgets them.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Edits viewer cells in editor windows, one per cell. OK puts the edited document back into the
 * cell, Cancel or closing the window restores the cell unchanged (both through the panel's
 * "setMol" callback, which answers with "remove").
 * Callbacks: "init" (ViewPanel), "show" and "remove" (Integer cell), "setStopped" (Boolean),
 * "destroy".
 */
public class MViewSketch implements CallbackIface {
    private ViewPanel viewPanel;
    /**
     * The keys are the Integers passed to "show", so "remove" must pass an equal Integer to find
     * the frame.
     */
    private final Hashtable frames = new Hashtable(); // Integer cell -> JFrame

    public Object callback(String name, Object arg) {
        if (name.equals("init")) {
            viewPanel = (ViewPanel) arg;
        } else if (name.equals("show")) {
            show((Integer) arg);
        } else if (name.equals("remove")) {
            // Dropping the entry means a later "show" for the same cell builds a fresh frame
            // instead of raising this one.
            JFrame f = (JFrame) frames.remove(arg);
            if (f != null) {
                viewPanel.unregWindow(f);
            }
        } else if (name.equals("setStopped")) {
            boolean stopped = ((Boolean) arg).booleanValue();
            // stopped true hides every open editor and false shows them again; closed frames were
            // already removed from the table.
            for (Enumeration e = frames.elements(); e.hasMoreElements(); ) {
                ((JFrame) e.nextElement()).setVisible(!stopped);
            }
        } else if (name.equals("destroy")) {
            // Each frame is unregistered before the table is cleared, so no frame stays registered
            // with the panel after "destroy".
            for (Enumeration e = frames.elements(); e.hasMoreElements(); ) {
                viewPanel.unregWindow((JFrame) e.nextElement());
            }
            frames.clear();
        }
        return null;
    }

    private void show(final Integer cell) {
        // An existing editor for the cell is brought to the front rather than a second one opened.
        JFrame f = (JFrame) frames.get(cell);
        if (f != null) {
            f.toFront();
            return;
        }
        final MSketchPane pane = new MSketchPane(viewPanel.getUserSettings());
        MDocument doc = viewPanel.getDocument(cell.intValue());
        if (doc != null) {
            // The pane gets the result of cloneDocument, not the cell's own document; a cell with
            // no document leaves the pane with its initial contents.
            pane.setDocument(doc.cloneDocument());
        }
        // The title counts cells from one: cell index 0 shows as "Edit cell 1".
        final JFrame frame = new JFrame("Edit cell " + (cell.intValue() + 1));
        frame.getContentPane().add(pane, BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        final JButton ok = new JButton(MolPanel.getLabelResource(MolPanel.GRESOURCES, "ok"));
        JButton cancel = new JButton(MolPanel.getLabelResource(MolPanel.GRESOURCES, "cancel"));
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // One listener serves both buttons: OK sends the pane's document with TRUE, Cancel
                // sends a null document with FALSE.
                boolean isOk = e.getSource() == ok;
                viewPanel.callback("setMol", new Object[] {
                    isOk ? pane.getDocument() : null, cell, Boolean.valueOf(isOk)});
            }
        };
        ok.addActionListener(l);
        cancel.addActionListener(l);
        buttons.add(ok);
        buttons.add(cancel);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        // The window does not hide itself on close; windowClosing sends the same request as
        // Cancel, and the frame stays until the panel answers.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                viewPanel.callback("setMol", new Object[] {null, cell, Boolean.FALSE});
            }
        });
        frame.setSize(600, 500);
        frame.setLocationRelativeTo(viewPanel);
        // The frame is stored before it is shown, so a "show" for this cell during showWindow
        // finds it.
        frames.put(cell, frame);
        viewPanel.showWindow(frame);
    }
}
