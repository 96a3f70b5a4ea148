package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.awt.Dimension;
import java.io.IOException;
import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

/**
 * Lays out the cells of a {@link ViewPanel} and keeps their documents. The handler is loaded as
 * a module named by the panel's <code>viewHandler</code> parameter (<code>GridBagView</code> by
 * default, or <code>TableView</code>); its constructor takes the text after the colon of that
 * parameter.
 * <p>
 * Cell indices count molecule cells: record index times molecules per record, plus the
 * molecule's place in the record. The methods with a body are those of a view without labels,
 * buttons, check boxes, texts or scroll bars of its own; the grid view overrides them.
 */
public abstract class ViewHandler implements Serializable {

    protected abstract void destruct();

    /** Builds the cells from the parameters of the panel. */
    protected abstract void init(ViewPanel viewPanel, JFrame molFrame0);

    protected abstract void setDebug();

    protected abstract void setMarvinCursor();

    /** Recreates the transient state after deserialization. */
    protected abstract void initTransientC();

    /** Whether records can be appended to the view. */
    public abstract boolean isIncrementable();

    public abstract MDocStorage getStorage();

    public abstract int getNumRecords();

    protected abstract void setNumRecords(int n);

    public abstract int getNumMoleculesInRecord();

    protected abstract void setMainDocumentInRecord(int recordIndex, MDocument doc);

    protected abstract void initMainDocumentInRecord(int recordIndex, boolean initPainter);

    protected abstract MDocument getMainDocumentInRecord(int recordIndex)
            throws MDocStorage.RecordUnavailableException;

    protected abstract MDocument getDocument(int recordIndex, int moleculeIndex,
                                             MProgressMonitor monitor)
            throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException;

    protected abstract void setDocument(int recordIndex, int moleculeIndex, MDocument doc);

    protected abstract void setMolPainter(int recordIndex, int moleculeIndex, MolPainter p);

    public abstract MolPainter getMolPainter(int cellIndex);

    public abstract void setMolCenter(int cellIndex, DPoint3 p);

    public abstract DPoint3 getMolCenter(int cellIndex);

    /** Called when the main document of a record has been read. */
    protected abstract void molLoaded(MDocument doc, int recordIndex);

    public abstract void setAtomSetSeq(int cellIndex, int atomId, int seq);

    public abstract void setBondSetSeq(int cellIndex, int atom1, int atom2, int seq);

    public abstract void setBondSetSeqAll(int cellIndex, int seq);

    protected abstract void setWinScale(double scale);

    protected abstract void setWinScale(int cellIndex, double scale);

    protected abstract void setDetachable(boolean b);

    /** Mode 1 shows the cell in a window of its own, mode 0 puts it back. */
    protected abstract void setWinmode(int winmode, int cellIndex);

    /** The window of a detached cell, or null. */
    public abstract JFrame getFrame(int cellIndex);

    protected abstract void updateRecord(int cellIndex);

    protected abstract void repaintMolComponent(int cellIndex);

    protected abstract void repaintMols();

    protected abstract void setVisibleSize(int rows, int cols);

    /** With <code>newcells</code>, fills the visible cells again from the records. */
    protected abstract void visibleCells(boolean newcells)
            throws MDocStorage.CancellationException;

    public abstract void setAnimated(int cellIndex, boolean anim);

    /** The canvas showing the cell, or null if it is not shown. */
    public abstract ViewCanvas getCanvas(int cellIndex);

    public abstract int getVisibleRows();

    public abstract int getVisibleCols();

    protected abstract void removeCellFromPanel(int cellIndex);

    protected abstract void addCanvasAgain(int recordIndex, int moleculeIndex);

    /** Returns true if the cell could be selected. */
    public abstract boolean setSelectedCellIndex(int cellIndex);

    public abstract void unselectMoleculeCell(int cellIndex);

    /** The molecule cell index of a table cell, or -1 if the cell holds no molecule. */
    public abstract int molCellIndexFromCellIndex(int cellIndex);

    public abstract int recordIndexFromMolCellIndex(int molCellIndex);

    /** The storage key of the cell's document; null for the main document of the record. */
    public abstract String fieldKeyFromMolCellIndex(int molCellIndex);

    public abstract int getTopLeft();

    public abstract void setTopLeft(int cellIndex);

    /** Detaches a canvas that is no longer used from the panel and from its actions. */
    protected void destroyViewCanvas(ViewCanvas vc) {
        vc.removeFromListeners();
        vc.removePopupMenu();
    }

    /** Shows the given record in a visible canvas. */
    public void setVisibleCanvas(MolPainterCommon pc, int visibleIndex, int recordIndex)
            throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {
    }

    /** Redraws a cell after its document has changed. */
    protected void setVisibleCell(int cellIndex)
            throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {
        repaintMolComponent(cellIndex);
    }

    /** Every cell is visible: the visible index is the cell index. */
    public int getVisibleCellIndex(int cellIndex) {
        return cellIndex;
    }

    public int getAbsoluteCellIndex(int visibleIndex) {
        return visibleIndex;
    }

    public int getCellCount() {
        return getNumRecords() * getNumMoleculesInRecord();
    }

    /**
     * The largest scale at which the molecule fits its canvas, or -1 if the cell is not shown
     * or has no molecule.
     */
    public double getBestTabScale(int recordIndex, int moleculeIndex) {
        int cellIndex = recordIndex * getNumMoleculesInRecord() + moleculeIndex;
        ViewCanvas vc = getCanvas(cellIndex);
        MolPainter painter = getMolPainter(cellIndex);
        MDocument doc;
        try {
            doc = getDocument(recordIndex, moleculeIndex, null);
        } catch (MDocStorage.RecordUnavailableException e) {
            return -1;
        } catch (MDocStorage.CancellationException e) {
            return -1;
        }
        if (vc == null || painter == null || doc == null) {
            return -1;
        }
        if (!painter.areBoundsSet()) {
            painter.setBoundsFor(doc);
        }
        Dimension d = vc.getSize();
        return d.width > 0 && d.height > 0 ? painter.maxScale(d) : -1;
    }

    protected void keyPressed(int keyCode) {
    }

    protected void mouseReleasedOver(MolButton b) {
    }

    public void setBorderWidth(int w) {
    }

    public String getL(int cellIndex) {
        return null;
    }

    public void setL(int cellIndex, String s) {
    }

    public String getT(int cellIndex) {
        return null;
    }

    public void setT(int cellIndex, String s) {
    }

    public boolean getC(int cellIndex) {
        return false;
    }

    public void setC(int cellIndex, boolean b) {
    }

    public void setActionB(int cellIndex, String url) {
    }

    public void setActionC(int cellIndex, String js) {
    }

    public AbstractButton getVisibleButtonB(int i) {
        return null;
    }

    public AbstractButton getVisibleButtonC(int i) {
        return null;
    }

    public int indexOfButtonB(AbstractButton b) {
        return -1;
    }

    public int indexOfButtonC(AbstractButton b) {
        return -1;
    }

    public void setVerticalScrollBarMaximum(int n) {
    }

    public void setScrollBarsValue(int horiz, int vert) {
    }

    /** {horizontal, vertical}; -1 marks a scroll bar that does not exist. */
    public int[] getScrollBarsMax() {
        return new int[] {-1, -1};
    }

    public int[] getScrollBarsMin() {
        return new int[] {-1, -1};
    }

    public int[] getScrollBarsValue() {
        return new int[] {-1, -1};
    }
}
