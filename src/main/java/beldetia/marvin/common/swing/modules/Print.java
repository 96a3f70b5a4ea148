package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

/**
 * Prints through the Java printing API, after the print dialog. What is printed: the document
 * or molecule given, fitted to the page, with the given display options; without one, the panel
 * given by "setMolPanel" as it is shown.
 * <p>
 * Callbacks: "setAtomSize", "setBondSpacing" (Double), "setDispopts" (Integer), "setMol"
 * (MoleculeGraph), "setDocument" (MDocument), "setMolPanel" (Component) and "print" (optional
 * parent component).
 */
public class Print implements CallbackIface, Printable {
    /** Scale limit in pixels per Angstrom, so that small molecules are not blown up. */
    private static final double MAX_SCALE = 28;

    private double atomSize = -1;
    private double bondSpacing = -1;
    private int dispopts = -1;
    private MDocument document;
    private MoleculeGraph mol;
    protected Component panel;

    public Object callback(String name, Object arg) {
        if (name.equalsIgnoreCase("setAtomSize")) {
            atomSize = ((Double) arg).doubleValue();
        } else if (name.equals("setBondSpacing")) {
            bondSpacing = ((Double) arg).doubleValue();
        } else if (name.equals("setDispopts")) {
            dispopts = ((Integer) arg).intValue();
        } else if (name.equals("setMol")) {
            mol = (MoleculeGraph) arg;
        } else if (name.equals("setDocument")) {
            document = (MDocument) arg;
        } else if (name.equals("setMolPanel")) {
            panel = (Component) arg;
        } else if (name.equals("print")) {
            print(arg instanceof Component ? (Component) arg : panel);
        }
        return null;
    }

    /** Shows the print dialog and prints this printable; errors are shown in a message box. */
    protected void print(Component parent) {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        try {
            if (job.printDialog()) {
                job.print();
            }
        } catch (PrinterException e) {
            Throwable t = e.getCause() != null ? e.getCause() : e;
            JOptionPane.showMessageDialog(parent, "Cannot print: " + t.getMessage(), "Print",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.translate(pf.getImageableX(), pf.getImageableY());
        Dimension page = new Dimension((int) pf.getImageableWidth(),
                                       (int) pf.getImageableHeight());
        if (document != null || mol != null) {
            paintDoc(g2, document, mol, page);
        } else if (panel != null) {
            int w = Math.max(1, panel.getWidth());
            int h = Math.max(1, panel.getHeight());
            double s = Math.min(1.0, Math.min(page.width / (double) w, page.height / (double) h));
            g2.scale(s, s);
            panel.printAll(g2);
        }
        return PAGE_EXISTS;
    }

    /**
     * Paints a document, or a molecule if the document is null, fitted into a box at the origin
     * of the graphics, with the display options of this module.
     */
    protected void paintDoc(Graphics g, MDocument doc, MoleculeGraph m, Dimension box) {
        MolPainterCommon pc = new MolPainterCommon();
        if (dispopts >= 0) {
            pc.setDispopts(dispopts);
        }
        if (bondSpacing > 0) {
            pc.setBondSpacing(bondSpacing);
        }
        pc.setBackground(Color.white);
        MolPainter mp = new MolPainter(pc);
        if (atomSize > 0) {
            mp.setAtomSize(atomSize);
        }
        mp.setCentralized(true);
        if (doc != null) {
            mp.setBoundsFor(doc);
        } else {
            mp.setBoundsFor(new MoleculeGraph[] {m});
        }
        mp.setScreen(box);
        mp.setScale(Math.min(MAX_SCALE, mp.maxScale(box)));
        Graphics g2 = g.create(0, 0, box.width, box.height);
        try {
            if (doc != null) {
                mp.paintDocument(g2, doc, null);
            } else {
                mp.paintMolecule(g2, m);
            }
        } finally {
            g2.dispose();
        }
    }
}
