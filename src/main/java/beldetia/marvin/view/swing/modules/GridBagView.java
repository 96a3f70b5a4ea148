package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ThreadSerializer;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Table view implemented with GridBagLayout.
  */
public class GridBagView extends ViewHandler implements AdjustmentListener {
    /** Bit mask used to set the <code>currentOperation</code> member to
     *  indicate that the vertical scroll bar is being restored. */
    private static final int RESTORING_VSCROLLBAR = 1;
    /** Bit mask used to set the <code>currentOperation</code> member to
     *  indicate that the horizontal scroll bar is being restored. */
    private static final int RESTORING_HSCROLLBAR = 2;

    /**
     * Panel that holds the grid's components and answers parameter, column count, selection and
     * error calls. It is set by init, so most methods here require init to have run first.
     */
    ViewPanel viewPanel;

    /** The number of visible rows in the table. */
    private int visibleRows;

    /** The number of visible columns in the table. */
    private int visibleCols;
    /** Horizontal lines between rows.
       The number of elements is <code>(visibleRows-1)</code>. The borders in
       horizontalBorders[i] separate the rows with index numbers i and i+1.
     */
    private ViewCanvas[][] horizontalBorders = null;
    /** Vertical lines between columns. <ul>
     *    <li> The number of elements is <code>visibleRows</code>.
     *    <li> Vertical border ViewCanvas in verticalBorders[i] lies between
     *         columns with index i and i+1 of the given row.
     *    <li> Column index starts from 0.
     *  </ul>
     */
    private ViewCanvas[][] verticalBorders = null;
    /** The vertical ScrollBar. */
    private JScrollBar vScrollBar = null;
    /** Serializes the updater threads of this view. */
    private final ThreadSerializer updaterThreads = new ThreadSerializer();
    /** Guards the fields <code>currentOperation</code>. */
    private final Object currentOperationLock = new Object();
    /** Bit mask to indicate that an operation has started on the
     *  scroll bars whose final step have to be executed on the event dispatching
     *  thread. <i><b>Bit values can be OR-ed with each other.</b></i> <ul>
     *    <li> <code>0</code> means no operation started and the scroll
     *         bars are in a consistent state.
     *    <li> Read and written while holding <code>currentOperationLock</code>.
     *  </ul>
     */
    private int currentOperation = 0;
    /** The new <code>vScrollBar</code> value being set if the
     *  <code>RESTORING_VSCROLLBAR</code> is set in
     *  <code>currentOperation</code>. */
    private int restoreVScrollBarValue = 0;
    /** The new <code>hScrollBar</code> value being set if the
     *  <code>RESTORING_HSCROLLBAR</code> is set in
     *  <code>currentOperation</code>. */
    private int restoreHScrollBarValue = 0;
    /** The last valid value of the vertical scroll bar. */
    private int vScrollBarValidValue = 0;
    /** The last value of the vertical scroll bar handled by the
     *  adjustment listener. */
    private int vScrollBarTempValue = 0;
    /** The horizontal ScrollBar. */
    private JScrollBar hScrollBar = null;
    /** The last valid value of the horizontal scroll bar. */
    private int hScrollBarValidValue = 0;
    /** The last value of the horizontal scroll bar handled by the
     *  adjustment listener. */
    private int hScrollBarTempValue = 0;

    /** All molecule frames that can be opened from the grid view.
     *  One frame for each visible cell. The elements may be null. */
    private JFrame[] molFrames;
    /** The frame passed to init. */
    private JFrame molFrame0 = null;
    /** Window scaling factors. */
    private float[] winScales = null;
    /** Image frames that display images associated with image cells.
     *  The elements are created on demand and may be null.
     */
    private transient JFrame[] imgFrames;

    /** The number of visible record cells in the header row. */
    private int numVisibleHdrCells;
    /** The number of cells in the header row, whether visible or not. */
    private int numHdrCells;
    /** Index of the top visible row, the header row included. */
    private int topRow;

    /** Index of the leftmost visible column. */
    private int leftCol;

    /**
     * Per-record storage of documents, painters, centres, selections and the data-cell L and T
     * values. The listener installed by setDocStorage recomputes the vertical scroll bar maximum
     * whenever the storage size changes.
     */
    private MDocStorage docStorage;
    /** The size requested for the molecule of each molecule component type.
     *  The number of elements is <code>numberM[0]+numberM[1]</code>.
     */
    private Dimension[] molSizes = null;
    /** The visible molecule canvases. */
    private Vector visibleCanV = new Vector(); // A ViewCanvas's
    /** Labels of the L-type components in the header cells. The labels of
     *  the data cells are stored in the {@link #docStorage docStorage}.
     */
    private String[] labLabels = null;
    /**
     * Text of each B component, indexed by absolute button index over the whole table, with header
     * cells first and then data cells in cell order.
     */
    private String[] btnLabels = null;
    // 2 if the action is not empty, 1 if it is empty, 0 if there is none
    private byte[] btnEnabled = null;
    /**
     * The two texts of each C component by absolute checkbox index. Element 0 goes to
     * MolButton.setText(0, ...) and element 1 to setText(1, ...).
     */
    private String[][] cbxLabels = null;
    /**
     * Selection state of each C component by absolute index. While a checkbox is visible its
     * button is read instead (see getC), and getVisibleCell copies the button states back here
     * before the view moves.
     */
    private boolean[] cbxStates = null;
    // 2 if one of cbxjs[i*2] and cbxjs[i*2+1] is not empty, otherwise 1 if one of them is not null, 0 if both are null
    private byte[] cbxEnabled = null;
    /**
     * Texts of the header-cell T components only; data-cell texts are kept in docStorage. The size
     * is numHdrCells * numberT[0].
     */
    private String[] txtStrings = null;
    /**
     * Enabled flag of each header-cell T component, parallel to txtStrings; data-cell flags are in
     * docStorage.
     */
    private boolean[] txtEnabled = null;
    private String[][] imgFiles = null;
    /**
     * Images loaded on demand, parallel to imgFiles. Element [0] is filled by setVisibleCellI and
     * element [1] by the first click in mouseReleasedOver.
     */
    private transient Image[][] imgImages = null;
    private String[] imgTitles = null;

    /**
     * Element 0 applies to header cells and element 1 to data cells. The absolute M index of
     * component n in data cell k is numberM[0]*numHdrCells + numberM[1]*(k-numHdrCells) + n.
     */
    private int[] numberM = null; // number of mol components in a header cell and in a data cell
    private int[] numberL = null;
    private int[] numberB = null;
    private int[] numberC = null;
    private int[] numberT = null;
    private int[] numberI = null;
    
    /**
     * Maps each ViewCanvas to a clone of the constraints it was first added with. addCanvasAgain
     * uses it to put a detached canvas back at the same grid position.
     */
    private Hashtable canvasGbcs;

    /** Fonts of the L-type components. */
    private Font[] labfnt;

    /**
     * Indexed by component type position, not by absolute component: the header types fill the
     * first numberT[0] entries and the data types follow. btnfnt, btndsc, btnfrm, cbxfnt, cbxdsc,
     * cbxg and txtFlags are laid out the same way for their types.
     */
    private Font[] txtfnt; /* font of text components */
    private Font[] btnfnt; /* font of buttons */
    private String[] btndsc; /* description */
    
    
    /**
     * Visible component pools, one element per visible slot in the order paracells created them. A
     * slot's position in its vector is the value visibleIndex returns for that type.
     */
    Vector visibleLabV;
    Vector visibleCbxV;
    Vector visibleTxtV;
    Vector visibleImgV;
    
    private Font[] cbxfnt; /* font of checkboxes */
    private String[] cbxdsc; /* description */
    /** jscripts for checkbox states 0 and 1. */
    private String[] cbxjs;
    /** group number of checkboxes. -1 if not a member of groups. */
    private int[] cbxg;
    /** Groups of checkboxes. Each group is a vector of the
     *  checkbox type indices belonging to it.
     */
    private Vector cbgvV;

    /** Column count (lower 14 bits) and editable flag (0x4000) of each
     *  T component type. */
    private short[] txtFlags;

    /**
     * Visible B buttons in paracells order. indexOf on this vector gives the visible index that
     * mouseReleasedOver maps back to an absolute button.
     */
    private Vector visibleBtnV;
    /** Action of each button: a URL or a "js:" script. */
    private String[] btnurl;
    /**
     * Per absolute button, the prefix that, followed by 'C', marks where mouseReleasedOver inserts
     * the checkbox states into the button's action.
     */
    private String[] btnspecc; /* url format character */
    /**
     * Target frame name passed to showDocument for each B type.
     */
    private String[] btnfrm; /* url frame */
    /** Scripts to run when a molecule changes, keyed by
     *  <code>"molChanged"+index</code>.
     */
    private Hashtable celljs = new Hashtable();

    /**
     * The view starts with an empty storage of size 0; init later sizes it through setNumRecords.
     */
    public GridBagView(String s) {
        setDocStorage(new MDocStorage(0));
    }

    /**
     * Stops property-change delivery to each visible canvas and removes its popup menu, then
     * empties the pool so getCanvas returns null from then on.
     */
    protected void destruct() {
        for (int i = 0; i < visibleCanV.size(); i++) {
            ViewCanvas vc = (ViewCanvas)visibleCanV.elementAt(i);
            viewPanel.removePropertyChangeListener(vc);
            vc.removePopupMenu();
        }
        visibleCanV.removeAllElements();
    }

    /**
     * The order of steps matters. The layouts are parsed first because their component counts size
     * every array. inicomps fills the fonts and sizes that paracells reads. setNumRecords runs
     * before inicells because setL0 and setT0 write data values into docStorage.
     */
    protected void init(ViewPanel viewPanel, JFrame molFrame0) {
        this.viewPanel = viewPanel;
        this.molFrame0 = molFrame0;
        visibleLabV = new Vector();
        visibleCbxV = new Vector();
        cbgvV = new Vector();
        visibleBtnV = new Vector();
        visibleTxtV = new Vector();
        visibleImgV = new Vector();
        canvasGbcs = new Hashtable();

        // getRowCount uses the panel's row count, or else derives the count from the storage size.
        int rowCount = getRowCount();
        int columnCount = viewPanel.getColumnCount();
        int rows = rowCount;
        int cols = columnCount;
        String value;

        // The visibleRows and visibleCols parameters default to the whole table.
        if ((value = viewPanel.getParameter("visibleRows")) != null) {
            rows = Integer.parseInt(value);
        }
        if ((value = viewPanel.getParameter("visibleCols")) != null) {
            cols = Integer.parseInt(value);
        }
        viewPanel.setVisibleSize(rows, cols);

        // One parameter string per cell, header cells included. With 2 rows of 3 columns,
        // cellCount is 6 and cells[0..5] come from cell0 to cell5.
        int cellCount = rowCount * columnCount;
        // string forms of initial parameters describing the cells
        String cells[] = new String[cellCount];
        // fill the cell string array with the values of parameters "cell0",
        // "cell1",..., and null (no string at all) for non-existent parameters
        if ((value = viewPanel.getParameter("cell0")) == null) {
            // A missing cell0 is replaced so the first cell is still tokenized. Later missing
            // cells stay null, and inicells gives their components empty defaults.
            value = "|";
        }
        cells[0] = value; // must be non-null
        for (int i = 1; i < cellCount; i++) {
            value = viewPanel.getParameter("cell".concat(String.valueOf(i)));
            cells[i] = value;
        }

        // Collects the molChanged<i> scripts that updateRecord runs when record i changes.
        String vcallStart;
        for (int i = 0; i < cellCount; i++) {
            vcallStart = "molChanged".concat(String.valueOf(i));
            if ((value = viewPanel.getParameter(vcallStart)) != null) {
                celljs.put(vcallStart, value);
            }
        }

        // Index 0 of these arrays describes the header cell and index 1 the data cell.
        String[] options = new String[2];
        int[][] label = new int[2][];
        int[][] numberAll = new int[2][6];
        String[] layout = new String[2];
        layout[0] = viewPanel.getParameter("layoutH");
        layout[1] = viewPanel.getParameter("layout");
        // Fallback to the older layout0 and layout<visibleCols> pair. Unless both exist, layout0's
        // value moves into the data layout and the header layout is cleared.
        if (layout[0] == null && layout[1] == null) {
            layout[0] = viewPanel.getParameter("layout0");
            layout[1] = viewPanel.getParameter("layout" + visibleCols);
            if (layout[0] != null && layout[1] != null) {
                System.err.println("deprecated parameters: layout0, layout" +
                        visibleCols + "; use layoutH and layout instead");
            } else {
                layout[1] = layout[0];
                layout[0] = null;
            }
        }

        // Default data layout, read by inilay's grammar: a one-by-one cell holding one M component
        // at offset 0,0 that spans one row and one column, is anchored in the centre (c) and fills
        // both directions (b), with weights of 1.
        if (layout[1] == null) {
            layout[1] = ":1:1:M:0:0:1:1:c:b:1:1";
        }

        // Without a header layout, the header counts are all zero and its option string is empty,
        // so paracells and inicells treat every cell as a data cell.
        if (layout[0] != null) {
            inilay(0, layout, options, label, numberAll);
        } else {
            label[0] = new int[2];
            options[0] = "";
            numberAll[0] = new int[6];
        }
        inilay(1, layout, options, label, numberAll);

        int totalM = 0;
        int totalL = 0;
        int totalB = 0;
        int totalC = 0;
        int totalT = 0;
        int totalI = 0;
        // With a header, the first table row (columnCount cells) is the header row, and topRow
        // starts at 1 so that it counts that row.
        numVisibleHdrCells = layout[0] != null ? visibleCols : 0;
        numHdrCells = layout[0] != null ? columnCount : 0;
        topRow = numHdrCells > 0 ? 1 : 0;
        leftCol = 0;
        numberM = new int[2];
        numberL = new int[2];
        numberB = new int[2];
        numberC = new int[2];
        numberT = new int[2];
        numberI = new int[2];
        // Copies the per-cell counts and sums the header and data counts. The totals size the
        // per-type arrays, which inicomps fills with the header types first.
        for (int j = 0; j < 2; j++) {
            int[] numberXCur = numberAll[j];
            totalM += (numberM[j] = numberXCur[0]);
            totalL += (numberL[j] = numberXCur[1]);
            totalB += (numberB[j] = numberXCur[2]);
            totalC += (numberC[j] = numberXCur[3]);
            totalT += (numberT[j] = numberXCur[4]);
            totalI += (numberI[j] = numberXCur[5]);
        }
        
        labfnt = new Font[totalL]; 
       
        btnfnt = new Font[totalB]; 
        btndsc = new String[totalB];
        btnfrm = new String[totalB];
        
        cbxfnt = new Font[totalC];
        cbxdsc = new String[totalC];
        
        
        cbxg = new int[totalC];
        
        txtfnt = new Font[totalT];
        
        txtFlags = new short[totalT];

        String[] paramStrings = new String[2];
        
        if (numHdrCells != 0) {
            String s;
            if ((s = viewPanel.getParameter("paramH")) == null &&
                    (s = viewPanel.getParameter("param0")) != null) {
                System.err.println("deprecated parameter param0");
            }
            paramStrings[0] = s;
        }
        
        
        
        // The data param falls back to param<numHdrCells>, then to a single M entry sized from the
        // applet divided by the visible grid. For example, a 600x400 applet with 3 visible columns
        // and 2 visible rows gives ":M:200:200". Without an applet the size is 100 by 100.
        String s;
        if ((s = viewPanel.getParameter("param")) == null) {
            s = viewPanel.getParameter("param" + numHdrCells);
        }
        if (s == null) {
            Component c = viewPanel.getApplet();
            Dimension di;
            if (c != null) {
                di = c.getSize();
                di.width = di.width / visibleCols;
                di.height = di.height / visibleRows;
            } else {
               di = new Dimension(100, 100);
            }
            s = ":M:".concat(String.valueOf(di.width)).concat(":").
                    concat(String.valueOf(di.height));
        }
        paramStrings[1] = s;

        molSizes = new Dimension[totalM];
        
        // Header types are filled from index 0. The data types start right after the header types
        // of each kind, so the two layouts share the same arrays.
        if (paramStrings[0] != null) {
            inicomps(paramStrings[0], options[0], molSizes, 0, 0, 0, 0, 0, 0);
        }
        if (paramStrings[1] != null) {
            inicomps(paramStrings[1], options[1], molSizes,
                     numberM[0], numberL[0], numberB[0], numberC[0],
                     numberT[0], numberI[0]);
        }

        // Total components of each type over the whole table: header counts times the column
        // count, plus data counts times the number of data cells. For example, numberM {0, 2} with
        // 3 columns and 12 cells, 3 of them header, gives 0*3 + 2*9 = 18.
        int numberMAll = numberM[0] * columnCount +
                numberM[1] * (cellCount - numHdrCells);
        int numberLAll = numberL[0] * columnCount +
                numberL[1] * (cellCount - numHdrCells);
        int numberBAll = numberB[0] * columnCount +
                numberB[1] * (cellCount - numHdrCells);
        int numberCAll = numberC[0] * columnCount +
                numberC[1] * (cellCount - numHdrCells);
        int numberTAll = numberT[0] * columnCount +
                numberT[1] * (cellCount - numHdrCells);
        int numberIAll = numberI[0] * columnCount +
                numberI[1] * (cellCount - numHdrCells);
        imgFrames = new JFrame[numberIAll];
        btnspecc = new String[numberBAll];
        btnurl = new String[numberBAll];
        // Two scripts per checkbox: slot 2k holds the script for state 0 and slot 2k+1 the script
        // for state 1.
        cbxjs = new String[numberCAll << 1];
        if (viewPanel.getDebug() != 0) {
            System.err.print("number of cells: ");
            System.err.println(cellCount);
        }
        
        // Only header-cell labels and texts are stored locally; data-cell labels and texts go to
        // docStorage through setL0 and setT0.
        labLabels = new String[numHdrCells * numberL[0]];
        btnLabels = new String[numberBAll];
        btnEnabled = new byte[numberBAll];
        cbxLabels = new String[numberCAll][2];
        cbxStates = new boolean[numberCAll];
        cbxEnabled = new byte[numberCAll];
        txtStrings = new String[numHdrCells * numberT[0]];
        txtEnabled = new boolean[numHdrCells * numberT[0]];
        imgFiles = new String[numberIAll][2];
        imgImages = new Image[numberIAll][2];
        imgTitles = new String[numberIAll];

        // Creates the layout, the visible component pools, the borders and the scroll bars.
        paracells(options, label, molSizes);

        // Each M component in the table is one storage record.
        setNumRecords(numberMAll); // set size of storage

        viewPanel.initMolArrays(numberMAll, 1);

        // Fills molecules, labels, buttons, checkboxes, texts and images from the cell strings.
        // The storage records must already exist, because data labels and texts are written into
        // them.
        inicells(cells, options);
        
        // Resetting to 0, the scroll bars' starting value, makes adjustmentValueChanged ignore an
        // event that reports 0 as if it had already been handled.
        hScrollBarTempValue = 0;
        vScrollBarTempValue = 0;
    }

    /**
     * Sends the "debug" callback to each visible canvas so they pick up the panel's debug setting.
     */
    protected void setDebug() {
        Vector visiCan = visibleCanV;
        if (visiCan != null) {
            for (int i = 0; i < visiCan.size(); i++) {
                ((ViewCanvas)visiCan.elementAt(i)).callback("debug", null);
            }
        }
    }

    protected void setMarvinCursor() {
        for (int i = 0; i < visibleCanV.size(); i++) {
            ((ViewCanvas)visibleCanV.elementAt(i)).setCursor(
                    viewPanel.getCurrentCursor());
        }
    }

    /**
     * Lets each visible canvas rebuild its transient state; null slots are skipped.
     */
    protected void initTransientC() {
        if (visibleCanV != null) {
            for (int i = 0; i < visibleCanV.size(); i++) {
                ViewCanvas vc = (ViewCanvas)visibleCanV.elementAt(i);
                if (vc != null) {
                    vc.initTransient();
                }
            }
        }
    }

    public boolean isIncrementable() {
        return false;
    }

    public MDocStorage getStorage() {
        return docStorage;
    }

    public int getNumRecords() {
        return docStorage.getSize();
    }

    /**
     * Resizes the storage under its lock and initializes only records past the old size. Each new
     * record reads selection<i>, then the parameters named set<i>.<j>|atomSet<i>.<j> and
     * bondSet<i>.<j> for j from 0 to 63. For example, growing from 4 to 6 reads parameters for
     * records 4 and 5, and shrinking reads none.
     */
    protected void setNumRecords(int n) {
        synchronized (docStorage) {
            if (docStorage.getSize() != n) {
                // default values
                int l = Math.min(n, docStorage.getSize());
                docStorage.setSize(n);
                // initialize only the newly appeared records from the parameters
                for (int i = l; i < n; ++i) {
                    // set selected atoms
                    String val;
                    if ((val = viewPanel.getParameter("selection" + i)) !=
                            null) {
                        docStorage.setSelectedAtoms(i, null, val);
                    }
                    // set atom sets
                    for (int j = 0; j <= 63; ++j) {
                        String s = i + "." + j;
                        String p = "set".concat(s).concat("|atomSet").concat(s);
                        if ((val = viewPanel.getParameter(p)) != null) {
                            docStorage.setAtomSetSeq(i, null, val, j);
                        }
                    }
                    // set bond sets
                    for (int j = 0; j <= 63; ++j) {
                        String s = i + "." + j;
                        String p = "bondSet".concat(s);
                        if ((val = viewPanel.getParameter(p)) != null) {
                            docStorage.setBondSetSeq(i, null, val, j);
                        }
                    }
                }
                // The storage capacity may change with its size, so winScales is resized to match.
                updateCapacity();
            }
        }
    }

    /**
     * The listener recomputes the vertical scroll bar maximum after each size change; docProduced
     * needs no action in this view.
     */
    private void setDocStorage(final MDocStorage docStorage) {
        this.docStorage = docStorage;
        docStorage.addListener(new MDocStorage.Listener() {
            public void docProduced(MDocStorage docStorage, MDocument doc,
                    int recordIndex) {
            }

            public void storageSizeChanged(MDocStorage docStorage,
                                           int oldSize, int newSize) {
                setVerticalScrollBarMaximum(getBestScrollBarMax());
            }
        });
    }

    public int getNumMoleculesInRecord() {
        return 1;
    }

    /**
     * Stores doc in the record. If that grew the storage, the scroll bar maximum is recomputed. A
     * detached frame showing this record gets its title refreshed.
     */
    protected void setMainDocumentInRecord(int recordIndex, MDocument doc) {
        synchronized (docStorage) {
            int oldSize = docStorage.getSize();
            docStorage.storeMainDoc(doc, recordIndex);
            if (docStorage.getSize() > oldSize) {
                setVerticalScrollBarMaximum(getBestScrollBarMax());
            }
            JFrame jf = getFrame(recordIndex);
            if (jf != null) {
                ((CallbackIface)jf).callback("setTitle", doc);
            }
        }
    }

    /**
     * Rebinds the record's visible canvas to its stored document, centre and scale; records that
     * are scrolled out have no canvas and are skipped. Read errors are reported and leave the
     * canvas with a null document. When initPainter is false, null is passed instead of the stored
     * painter.
     */
    protected void initMainDocumentInRecord(int recordIndex, boolean initPainter) {
        ViewCanvas vc = getCanvas(recordIndex);
        if (vc != null) {
            MDocument doc = null;
            try {
                doc = getDocument(recordIndex, 0, null);
            } catch (MDocStorage.RecordUnavailableException e) {
                viewPanel.error("Cannot get non-existent record", e);
            } catch (MDocStorage.CancellationException e) {
                viewPanel.error("Cannot get record because operation was cancelled",
                                e);
            }
            MolPainter painter = getMolPainter(recordIndex);
            vc.setDocument(doc, initPainter ? painter : null, recordIndex);
            vc.setCenter(getMolCenter(recordIndex));
            updateCapacity();
            vc.setReqScale(getWinScale(recordIndex));
            viewPanel.setAnimatedIfNeeded(recordIndex);
            vc.repaint();
        }
    }

    /**
     * Cancellation and I/O failures are reported and become null; only a missing record is passed
     * to the caller.
     */
    protected MDocument getMainDocumentInRecord(int recordIndex)
            throws MDocStorage.RecordUnavailableException {
        try {
            return docStorage.getMainDoc(recordIndex, null);
        } catch (MDocStorage.CancellationException e) {
            viewPanel.error("Cannot get record because operation was cancelled",
                            e);
            return null;
        } catch (IOException e) {
            viewPanel.error("Cannot get document in record", e);
            return null;
        }
    }

    /**
     * Only molecule 0 exists in a record (getNumMoleculesInRecord is 1), so other molecule indices
     * and negative records return null. An I/O error is reported and also gives null.
     */
    protected MDocument getDocument(int recordIndex, int moleculeIndex,
                                 MProgressMonitor progressMonitor)
            throws MDocStorage.RecordUnavailableException,
                   MDocStorage.CancellationException {
        if (recordIndex >= 0 && moleculeIndex == 0) {
            try {
                return docStorage.getMainDoc(recordIndex, progressMonitor);
            } catch (IOException e) {
                viewPanel.error("Cannot get document in record", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Only molecule 0 is stored; other indices are ignored, as in setMolPainter.
     */
    protected void setDocument(int recordIndex, int moleculeIndex, MDocument doc) {
        if (moleculeIndex == 0) {
            docStorage.storeMainDoc(doc, recordIndex);
        }
    }

    protected void setMolPainter(int recordIndex, int moleculeIndex, MolPainter molPainter) {
        if (moleculeIndex == 0) {
            docStorage.setMolPainter(recordIndex, null, molPainter);
        }
    }

    public MolPainter getMolPainter(int recordIndex) {
        return docStorage.getMolPainter(recordIndex, null);
    }

    /**
     * Stores the centre and, if the record is visible, moves its canvas too.
     */
    public void setMolCenter(int i, DPoint3 p) {
        docStorage.setMolCenter(i, null, p);
        ViewCanvas vc = getCanvas(i);
        if (vc != null) {
            vc.setCenter(p);
        }
    }

    /**
     * Returns a copy, so changing the result does not touch the stored centre. A record without a
     * centre gives a default-constructed point.
     */
    public DPoint3 getMolCenter(int recordIndex) {
        DPoint3 ret = docStorage.getMolCenter(recordIndex, null);
        if (ret != null) {
            return new DPoint3(ret);
        } else {
            return new DPoint3();
        }
    }

    /**
     * Called after deserialization: the transient frame and image arrays are recreated empty,
     * sized from imgFiles, and images are loaded again on demand.
     */
    private void initTransient() {
        if (this.imgFiles != null) {
            this.imgFrames = new JFrame[this.imgFiles.length];
            this.imgImages = new Image[this.imgFiles.length][2];
        }
    }

    /**
     * A null document is replaced by an empty molecule. Otherwise the stored selection is applied
     * to each primary molecule, skipping atom indices outside that molecule's atom count. The
     * stored selection is then cleared so it is not applied again.
     */
    protected void molLoaded(MDocument doc, int recordIndex) {
        if (doc == null) {
            setMainDocumentInRecord(recordIndex, new MDocument(new Molecule()));
        } else {
            setMainDocumentInRecord(recordIndex, doc);
            // restore selection
            int[] selectedAtoms = docStorage.getSelectedAtoms(recordIndex, null);
            Molecule[] mols = doc.getPrimaryMolecules();
            if (selectedAtoms != null) {
                for (int j = 0; j < selectedAtoms.length; ++j) {
                    int ai = selectedAtoms[j];

                    for (int i = 0; i < mols.length; ++i) {
                        if (ai >= 0 && ai < mols[i].getNodeCount()) {
                            mols[i].getAtom(ai).setSelected(true);
                        }
                    }
                }
            }
            docStorage.setSelectedAtoms(recordIndex, null, (int[])null);
            // apply the stored atom and bond set sequences
            doSetSetSeqs(mols, recordIndex);
        }
    }

    /**
     * With one molecule per record, recordIndex equals index and moleculeIndex is 0. If the
     * document is loaded, each primary molecule's atom is updated and the canvas repainted.
     * Otherwise the value goes to storage for later application.
     */
    public void setAtomSetSeq(int index, int atomNumber, int seq) {
        getNumRecords();
        int numMoleculesInRecord = getNumMoleculesInRecord();
        int recordIndex = index / numMoleculesInRecord;
        int moleculeIndex = index - recordIndex * numMoleculesInRecord;
        MDocument doc = null;
        try {
            doc = getDocument(recordIndex, moleculeIndex, null);
        } catch (MDocStorage.RecordUnavailableException e) {
            viewPanel.error("Cannot set atom set sequence numbers in non-existent record",
                            e);
            return;
        } catch (MDocStorage.CancellationException e) {
        }
        Molecule[] mols = (doc != null) ? doc.getPrimaryMolecules() : null;
        if (mols != null) {
            for (int i = 0; i < mols.length; i++) {
                mols[i].getAtom(atomNumber).setSetSeq(seq);
            }
            ViewCanvas vc = getCanvas(index);
            if (vc != null) {
                vc.repaint();
            }
        } else {
            docStorage.setAtomSetSeq(index, null, atomNumber, seq);
        }
    }

    /**
     * The pair is ordered so that a1 <= a2 before the bond is looked up in each molecule's btab at
     * [a1][a2], or before the pair is stored.
     */
    public void setBondSetSeq(int index, int a1, int a2, int seq) {
        if (a2 < a1) {
            int a = a2;
            a2 = a1;
            a1 = a;
        }
        getNumRecords();
        int numMoleculesInRecord = getNumMoleculesInRecord();
        int recordIndex = index / numMoleculesInRecord;
        int moleculeIndex = index - recordIndex * numMoleculesInRecord;
        MDocument doc = null;
        try {
            doc = getDocument(recordIndex, moleculeIndex, null);
        } catch (MDocStorage.RecordUnavailableException e) {
            viewPanel.error("Cannot get non-existent record", e);
            return;
        } catch (MDocStorage.CancellationException e) {
        }
        Molecule[] mols = (doc != null) ? doc.getPrimaryMolecules() : null;
        if (mols != null) {
            for (int i = 0; i < mols.length; i++) {
                int[][] btab = mols[i].getBtab();
                mols[i].getBond(btab[a1][a2]).setSetSeq(seq);
            }
            ViewCanvas vc = getCanvas(index);
            if (vc != null) {
                vc.repaint();
            }
        } else {
            docStorage.setBondSetSeq(index, null, a1, a2, seq);
        }
    }

    /**
     * Unlike the single-bond case, this walks all non-empty molecules of the document and sets
     * every bond. Without a loaded document the value is kept in storage.
     */
    public void setBondSetSeqAll(int index, int seq) {
        getNumRecords();
        int numMoleculesInRecord = getNumMoleculesInRecord();
        int recordIndex = index / numMoleculesInRecord;
        int moleculeIndex = index - recordIndex * numMoleculesInRecord;
        MDocument doc = null;
        try {
            doc = getDocument(recordIndex, moleculeIndex, null);
        } catch (MDocStorage.RecordUnavailableException e) {
            viewPanel.error("Cannot set bond set sequence numbers in non-existent record",
                            e);
            return;
        } catch (MDocStorage.CancellationException e) {
        }
        if (doc != null) {
            Molecule[] mols = doc.getAllNonEmptyMolecules();
            for (int i = 0; i < mols.length; i++) {
                for (int j = 0; j < mols[i].getBondCount(); j++) {
                    mols[i].getBond(j).setSetSeq(seq);
                }
            }
            ViewCanvas vc = getCanvas(index);
            if (vc != null) {
                vc.repaint();
            }
        } else {
            docStorage.setBondSetSeqAll(index, null, seq);
        }
    }

    /**
     * Storage applies its stored set sequences to the molecules. Palette entries still unset are
     * then filled through the panel's shared painter settings.
     */
    private void doSetSetSeqs(Molecule[] mols, int cellIndex) {
        docStorage.doSetSetSeqs(mols, cellIndex, null);
        // fill the unset palette entries
        for (int i = 0; i < mols.length; i++) {
            viewPanel.painterCommon.fillUnsetSetPaletteInDoc(mols[i]);
        }
    }

    /** Returns the stored window scaling factor for the given record,
     *  or the global scaling factor if no storage is available.
     */
    private double getWinScale(int recordIndex) {
        // Records at or past winScales.length, or before winScales exists, use the panel's global
        // scale.
        if (winScales != null && recordIndex < winScales.length) {
            return winScales[recordIndex];
        } else {
            return viewPanel.getWinScale();
        }
    }

    /**
     * Resizes winScales to the storage capacity first so that each record slot gets d. Nothing
     * happens before the array has been created.
     */
    protected void setWinScale(double d) {
        if (this.winScales != null) {
            updateCapacity();
            for (int i = 0; i < this.winScales.length; i++) {
                this.winScales[i] = (float)d;
            }
        }
    }

    /**
     * Indices still out of range after resizing are ignored.
     */
    protected void setWinScale(int i, double d) {
        updateCapacity();
        if (i < this.winScales.length) {
            this.winScales[i] = (float)d;
        }
    }

    /**
     * Enables or disables the detach-to-window action of each visible canvas; scrolled-out cells
     * have no canvas and are skipped.
     */
    protected void setDetachable(boolean b) {
        for (int i = 0; i < getCellCount(); i++) {
            ViewCanvas vc = getCanvas(i);
            if (vc != null) {
                vc.getWindowAction().setEnabled(b);
            }
        }
    }

    /**
     * winmode 1 moves the record's canvas into a separate frame. The frame is loaded once through
     * MarvinModule and kept in molFrames under the canvas's visible slot. winmode 0 resets the
     * painter to the in-grid size, puts the canvas back with its saved constraints and unregisters
     * the frame. Records without a visible canvas are ignored.
     */
    protected void setWinmode(int winmode, int index) {

        updateCapacity();
        ViewCanvas vc = getCanvas(index);
        if (vc == null) {
            return;
        }
        MDocument doc = vc.getDocument();
        JFrame jf = getFrame(index);

        // A frame is created only for a canvas that has a document. A SecurityException leaves
        // javo null, so no frame is set up.
        if (winmode == 1 && doc != null) {
            if (jf == null) {
                CallbackIface javo = null;
                try {
                    javo = (CallbackIface)
                            MarvinModule.load("view.swing.MViewFrame", viewPanel);
                } catch (SecurityException e) {
                    viewPanel.firewallError(e, null);
                }
                if (javo != null) {
                    javo.callback("setIndex", new Integer(index));
                    javo.callback("setViewPanel", viewPanel);
                    javo.callback("init", null);
                    javo.callback("setTitle", doc);
                }
                jf = (JFrame)javo;
                setFrame(index, (JFrame)javo);
            }
            vc.setReqScale(getWinScale(index));
        }

        // The canvas leaves the grid panel in both modes: winmode 1 hands it to the frame, and
        // winmode 0 adds it back below with its saved constraints.
        if (jf != null) {
            viewPanel.remove(vc);
            if (winmode == 1) {
                // put vc to a new Frame
                Font font = viewPanel.getFont();
                jf.getContentPane().setFont(font);
                ((CallbackIface)jf).callback("setViewCanvas", vc);
                jf.pack();
                viewPanel.showWindow(jf);
                ViewPanel.changeFocus(jf);
            }
        }

        // Before the canvas returns to the grid, the painter bounds are recomputed from the
        // document and unsetWinmode resets the screen size and scale for the cell's M type.
        if (winmode == 0) {
            MolPainter painter = vc.getPainter();
            if (painter != null) {
                MDocument doc1 = null;
                try {
                    doc1 = getDocument(index, 0, null);
                } catch (MDocStorage.RecordUnavailableException e) {
                } catch (MDocStorage.CancellationException e) {
                    viewPanel.error("Cannot get record because operation was cancelled",
                                    e);
                }
                painter.setBoundsFor(doc1);
                double d = viewPanel.getTabScaleSimple();
                unsetWinmode(index, painter, d);
            }
            addCanvasAgain(index, 0);
            viewPanel.validate();
            if (jf != null) {
                viewPanel.unregWindow(jf);
                setFrame(index, null);
            }
        }
        viewPanel.repaint();
    }

    /**
     * An ArithmeticException from visibleIndex (a zero divisor, such as numberM[1] being 0) means
     * no frame. molFrames is indexed by visible M slot and bound-checked here.
     */
    public JFrame getFrame(int index) {
        int visibleIndex = -1;
        try {
            visibleIndex = visibleIndex(index, this.numberM);
        } catch (ArithmeticException e) {
            return null;
        }
        if (visibleIndex >= 0 && visibleIndex < molFrames.length) {
            return molFrames[visibleIndex];
        }
        return null;
    }

    /**
     * Same slot mapping as getFrame; indices that are scrolled out or fall outside molFrames are
     * ignored.
     */
    private void setFrame(int index, JFrame jf) {
        int visibleIndex = -1;
        try {
            visibleIndex = visibleIndex(index, this.numberM);
        } catch (ArithmeticException e) {
            return;
        }
        if (visibleIndex >= 0 && visibleIndex < molFrames.length) {
            molFrames[visibleIndex] = jf;
        }
    }

    /**
     * Runs the record's molChanged<i> script, if init found one, on a new thread for each call, so
     * the caller does not wait for the script.
     */
    protected void updateRecord(int i) {

        String s = "molChanged".concat(String.valueOf(i));
        final String js = (String) celljs.get(s);
        if (js != null) {
            // run the script on a separate thread
            Thread t = new Thread() {
                public void run() {
                    viewPanel.js(js);
                }
            };
            t.start();
        }
    }

    protected void repaintMolComponent(int i) {
        ViewCanvas vc = getCanvas(i);
        if (vc != null) {
            vc.repaint();
        }
    }

    protected void repaintMols() {
        Vector visiCan = visibleCanV;
        if (visiCan != null) {
            for (int i = 0; i < visiCan.size(); i++) {
                ((ViewCanvas)visiCan.elementAt(i)).repaint();
            }
        }
    }

    /**
     * First each canvas of the current visible data area is put back into the grid (winmode 0),
     * because molFrames is replaced below. Then the border strips are rebuilt: (rows-1) x cols
     * horizontal strips and rows x (cols-1) vertical strips, each the border width thick in the
     * border colour.
     */
    public void setVisibleSize(int rows, int cols) {
        // put the detached canvases of the old visible area back
        if (molFrames != null) {
            int visibleCells = viewPanel.getColumnCount();
            // numHdrCells divided by the column count is 1 with a header and 0 without, so only
            // data rows are walked. For example, topRow 1 and visibleRows 3 with a header give
            // rows 1 and 2.
            int endRow = this.topRow + this.visibleRows -
                    this.numHdrCells / visibleCells;
            for (int actY = this.topRow; actY < endRow; actY++) {
                for (int actX = this.leftCol; actX < this.leftCol + this.visibleCols;
                     actX++) {
                    setWinmode(0, this.numHdrCells +
                               (actY - this.numHdrCells / visibleCells) *
                               visibleCells + actX);
                }
            }
        }

        this.visibleRows = rows;
        this.visibleCols = cols;

        int vseglen = viewPanel.getBorderWidth();
        if (rows > 1) {
            horizontalBorders = new ViewCanvas[rows - 1][cols];
            Color pn = viewPanel.getBorderColor();
            for (int i = 0; i < horizontalBorders.length; i++) {
                for (int j = 0; j < cols; j++) {
                    ViewCanvas vc = new ViewCanvas();
                    horizontalBorders[i][j] = vc;
                    vc.setOpaque(true);
                    vc.setBackground(pn);
                    vc.setReqSize(new Dimension(0, vseglen)); // minimal and
                                                 // preferred and maximal size
                }
            }
        } else {
            horizontalBorders = null;
        }

        if (cols > 1) {
            verticalBorders = new ViewCanvas[rows][cols - 1];
            Color pn = viewPanel.getBorderColor();
            for (int i = 0; i < verticalBorders.length; i++) {
                for (int j = 0; j < verticalBorders[i].length; j++) {
                    ViewCanvas vc = new ViewCanvas();
                    verticalBorders[i][j] = vc;
                    vc.setOpaque(true);
                    vc.setBackground(pn);
                    vc.setReqSize(new Dimension(vseglen, 0));
                }
            }
        } else {
            verticalBorders = null;
        }

        // One frame slot per visible cell. getFrame and setFrame index it by visible M slot and
        // check its bounds.
        molFrames = new JFrame[rows * cols];
    }

    /**
     * Records without a painter get a new one, stored in docStorage. The document is then read
     * with a modal progress dialog. A missing record or a cancellation from getDocument passes to
     * the caller before the canvas is touched.
     */
    public void setVisibleCanvas(MolPainterCommon pc,
                                 int visibleIndex,
                                 int recordIndex)
            throws MDocStorage.RecordUnavailableException,
                   MDocStorage.CancellationException {
        super.setVisibleCanvas(pc, visibleIndex, recordIndex);
        int np = getNumRecords();
        MolPainter painter = getMolPainter(recordIndex);
        if (painter == null) {
            painter = new MolPainter(pc);
            setMolPainter(recordIndex, 0, painter);
        }
        MDialogProgressMonitor mon = new MDialogProgressMonitor(viewPanel,
                "Filling table.");
        mon.setModal(true);
        MDocument doc = getDocument(recordIndex, 0, mon);
        ViewCanvas vc = ((ViewCanvas)visibleCanV.elementAt(visibleIndex));
        vc.setDocument(doc, painter, recordIndex);
        vc.setCenter(getMolCenter(recordIndex));
        vc.repaint();
    }

    /** Sets the canvas of the given visible cell to an empty molecule. */
    private void clearVisibleCanvas(int visibleIndex, int recordIndex) {
        MolPainter painter = getMolPainter(recordIndex);
        if (painter == null) {
            painter = new MolPainter(viewPanel.painterCommon);
            setMolPainter(recordIndex, 0, painter);
        }
        ViewCanvas vc = (ViewCanvas)visibleCanV.elementAt(visibleIndex);
        vc.setDocument(new MDocument(new Molecule()), painter, recordIndex);
        vc.setCenter(new DPoint3(0.0, 0.0, 0.0));
        vc.repaint();
    }

    public void setAnimated(int index, boolean anim) {
    }

    /**
     * i is an absolute M index, which is also the record index here. The result is null when the
     * record is scrolled out, when the pool is empty after destruct, or when visibleIndex divides
     * by zero.
     */
    public ViewCanvas getCanvas(int i) {
        int visibleIndex = -1;
        try {
            visibleIndex = visibleIndex(i, this.numberM);
        } catch (ArithmeticException e) {
            return null;
        }
        int size = this.visibleCanV.size();
        if (visibleIndex >= 0 && visibleIndex < size) {
            return (ViewCanvas)visibleCanV.elementAt(visibleIndex);
        } else {
            return null;
        }
    }

    /**
     * Disabling turns all components off. Enabling instead restores each button, checkbox and text
     * to what its stored action or flag allows: setActionB and setActionC recompute from btnurl
     * and cbxjs, and texts from isEnabledT0. Image buttons and canvases are simply switched.
     */
    protected void setTableContentsEnabled(boolean onOff) {
        int size = visibleCanV.size();
        for (int i = 0; i < size; i++) {
            ((ViewCanvas)visibleCanV.elementAt(i)).setEnabled(onOff);
        }

        size = visibleBtnV.size();
        for (int i = 0; i < size; i++) {
            if (onOff) {
                int ix = realIndexFromVisible(i, numberB);
                setActionB(ix, btnurl[ix]);
            } else {
                ((MolButton)visibleBtnV.elementAt(i)).setEnabled(false);
            }
        }

        size = visibleCbxV.size();
        for (int i = 0; i < size; i++) {
            if (onOff) {
                // Shifting left gives the checkbox's state-0 script slot; setActionC finds the
                // state-1 slot with i ^ 1.
                int ix = realIndexFromVisible(i, numberC) << 1;
                setActionC(ix, cbxjs[ix]);
            } else {
                ((MolButton)visibleCbxV.elementAt(i)).setEnabled(false);
            }
        }

        size = this.visibleTxtV.size();
        for (int i = 0; i < size; i++) {
            JTextComponent jtc = (JTextComponent)visibleTxtV.elementAt(i);
            if (onOff) {
                jtc.setEnabled(isEnabledT0(realIndexFromVisible(i, numberT)));
            } else {
                jtc.setEnabled(onOff);
            }
        }

        size = this.visibleImgV.size();
        for (int i = 0; i < size; i++) {
            ((MolButton)visibleImgV.elementAt(i)).setEnabled(onOff);
        }
    }

    protected void removeCellFromPanel(int index) {
        ViewCanvas vc = getCanvas(index);

        if (vc != null) {
            viewPanel.remove(vc);
        }
    }

    /**
     * Re-adds a detached canvas at the constraints recorded for it in paracells; scrolled-out
     * records are ignored.
     */
    protected void addCanvasAgain(int index, int module) {
        ViewCanvas vc = this.getCanvas(index);
        if (vc != null) {
            vc.setWinmode(0);
            addWithGBC(vc, (GridBagConstraints)canvasGbcs.get(vc));
        }
    }

    /**
     * setConstraints takes its own copy of the constraints, so paracells can keep changing one
     * GridBagConstraints object between additions.
     */
    private void addWithGBC(Component c, GridBagConstraints gbc) {
        GridBagLayout gridbag = (GridBagLayout)viewPanel.getLayout();
        viewPanel.add(c);
        gridbag.setConstraints(c, gbc);
    }

    public int getVisibleRows() {
        return this.visibleRows;
    }

    public int getVisibleCols() {
        return this.visibleCols;
    }

    /**
     * Maps an absolute M index to its visible canvas slot, or -1 when scrolled out.
     */
    public int getVisibleCellIndex(int i) {
        return visibleIndex(i, this.numberM);
    }

    /**
     * Maps a visible canvas slot to its absolute M index for the current scroll position.
     */
    public int getAbsoluteCellIndex(int visibleIndex) {
        return realIndexFromVisible(visibleIndex, this.numberM);
    }

    /**
     * Only the thickness of the border strips changes; the panel is validated once at the end to
     * lay them out again.
     */
    public void setBorderWidth(int vseglen) {
        if (horizontalBorders != null) {
            for (int i = 0; i < horizontalBorders.length; i++) {
                for (int j = 0; j < horizontalBorders[i].length; j++) {
                    ViewCanvas vc = horizontalBorders[i][j];
                    vc.setReqSize(new Dimension(0, vseglen));
                    vc.invalidate();
                }
            }
        }

        if (verticalBorders != null) {
            for (int i = 0; i < verticalBorders.length; i++) {
                for (int j = 0; j < verticalBorders[i].length; j++) {
                    ViewCanvas vc = verticalBorders[i][j];
                    vc.setReqSize(new Dimension(vseglen, 0));
                    vc.invalidate();
                }
            }
        }
        viewPanel.validate();
    }

    /**
     * A visible label's text is read directly; a hidden one is read from the header array or from
     * storage.
     */
    public String getL(int i) {
        int visibleIndex = visibleIndex(i, numberL);
        if (visibleIndex >= 0) {
            return ((JLabel)this.visibleLabV.elementAt(visibleIndex)).getText();
        } else {
            return getL0(i);
        }
    }

    /**
     * Header labels come first. With numHdrCells 3 and numberL {1, 2}, index 5 leaves 2 after the
     * header part, so it reads docStorage.getL(1, 0): data cell 1, label 0. A null numberL counts
     * one label per cell.
     */
    private String getL0(int i) {
        int n1 = numberL != null ? numberL[0] : 1;
        int n2 = numberL != null ? numberL[1] : 1;
        if (i < numHdrCells * n1) {
            return labLabels[i];
        } else {
            i -= numHdrCells * n1;
            return docStorage.getL(i / n2, i % n2);
        }
    }

    /**
     * Updates the visible label, if any, and the stored value, then validates so that ViewLabel's
     * text-based width takes effect.
     */
    public void setL(int i, String s) {
        int visibleIndex = visibleIndex(i, numberL);
        if (visibleIndex >= 0) {
            ((JLabel)this.visibleLabV.elementAt(visibleIndex)).setText(s);
        }
        setL0(i, s);
        viewPanel.validate();
    }

    private void setL0(int i, String s) {
        int n1 = numberL != null ? numberL[0] : 1;
        int n2 = numberL != null ? numberL[1] : 1;
        if (i < numHdrCells * n1) {
            labLabels[i] = s;
        } else {
            i -= numHdrCells * n1;
            docStorage.setL(i / n2, i % n2, s);
        }
    }

    /**
     * i is the absolute button index. The visible button is enabled only for a non-empty action;
     * the stored code tells setVisibleCellB later whether to enable it and whether to show its
     * label.
     */
    public void setActionB(int i, String url) {
        btnurl[i] = url;
        int visibleIndex = visibleIndex(i, numberB);
        boolean b = url != null && url.length() != 0;
        btnEnabled[i] = b ? (byte)2 : url != null ? (byte)1 : (byte)0;
        if (visibleIndex >= 0) {
            ((MolButton)visibleBtnV.elementAt(visibleIndex)).setEnabled(b);
        }
    }

    /**
     * i is a script slot (2 * checkbox + state), not a checkbox index. i ^ 1 is the other state's
     * slot of the same checkbox and i >> 1 the checkbox; for example, i = 7 pairs with slot 6 for
     * checkbox 3. A checkbox is enabled when either of its scripts is non-empty.
     */
    public void setActionC(int i, String js) {
        cbxjs[i] = js;
        String js1 = cbxjs[i ^ 1];
        boolean hasJs = js != null || js1 != null;
        boolean jse = js != null && js.length() != 0;
        boolean jse1 = js1 != null && js1.length() != 0;
        boolean b = jse || jse1;
        i = i >> 1;
        cbxEnabled[i] = b ? (byte)2 : hasJs ? (byte)1 : (byte)0;
        i = visibleIndex(i, numberC);
        if (i >= 0) {
            ((MolButton)visibleCbxV.elementAt(i)).setEnabled(b);
        }
    }

    /**
     * A visible checkbox's button state is read; a hidden one answers from cbxStates.
     */
    public boolean getC(int i) {
        int visibleIndex = visibleIndex(i, numberC);
        if (visibleIndex >= 0) {
            return ((MolButton)this.visibleCbxV.elementAt(visibleIndex)).
                    isSelected();
        } else {
            return cbxStates[i];
        }
    }

    /**
     * Stores the state and, if the checkbox is visible, updates its button without running its
     * script.
     */
    public void setC(int i, boolean b) {
        cbxStates[i] = b;
        int visibleIndex = visibleIndex(i, numberC);
        if (visibleIndex >= 0) {
            ((MolButton)visibleCbxV.elementAt(visibleIndex)).setSelected(b);
        }
    }

    public String getT(int i) {
        int visibleIndex = visibleIndex(i, numberT);
        if (visibleIndex >= 0) {
            return ((JTextComponent)this.visibleTxtV.elementAt(visibleIndex)).
                    getText();
        } else {
            return getT0(i);
        }
    }

    /**
     * Same header-first split as getL0, applied to T components.
     */
    private String getT0(int i) {
        int n1 = numberT != null ? numberT[0] : 1;
        int n2 = numberT != null ? numberT[1] : 1;
        if (i < numHdrCells * n1) {
            return txtStrings[i];
        } else {
            i -= numHdrCells * n1;
            return docStorage.getT(i / n2, i % n2);
        }
    }

    /**
     * A null text disables the component and stores an empty string; any other text enables it.
     */
    public void setT(int i, String s) {
        boolean b = s != null;
        String s1 = b ? s : "";
        setT0(i, s1);
        setEnabledT0(i, b);
        int visibleIndex = visibleIndex(i, numberT);
        if (visibleIndex >= 0) {
            JTextComponent ta = ((JTextComponent)visibleTxtV.elementAt(visibleIndex));
            ta.setEnabled(b);
            ta.setText(s1);
        }
    }

    private void setT0(int i, String s) {
        int n1 = numberT != null ? numberT[0] : 1;
        int n2 = numberT != null ? numberT[1] : 1;
        if (i < numHdrCells * n1) {
            txtStrings[i] = s;
        } else {
            i -= numHdrCells * n1;
            docStorage.setT(i / n2, i % n2, s);
        }
    }

    private boolean isEnabledT0(int i) {
        int n1 = numberT != null ? numberT[0] : 1;
        int n2 = numberT != null ? numberT[1] : 1;
        if (i < numHdrCells * n1) {
            return txtEnabled[i];
        } else {
            i -= numHdrCells * n1;
            return docStorage.isEnabledT(i / n2, i % n2);
        }
    }

    private void setEnabledT0(int i, boolean b) {
        int n1 = numberT != null ? numberT[0] : 1;
        int n2 = numberT != null ? numberT[1] : 1;
        if (i < numHdrCells * n1) {
            txtEnabled[i] = b;
        } else {
            i -= numHdrCells * n1;
            docStorage.setEnabledT(i / n2, i % n2, b);
        }
    }

    /**
     * Indices are visible slots, the same ones mouseReleasedOver gets from indexOf.
     */
    public AbstractButton getVisibleButtonB(int i) {
        return (AbstractButton)visibleBtnV.elementAt(i);
    }

    public AbstractButton getVisibleButtonC(int i) {
        return (AbstractButton)visibleCbxV.elementAt(i);
    }

    public int indexOfButtonC(AbstractButton button) {
        return visibleCbxV.indexOf(button);
    }

    public int indexOfButtonB(AbstractButton button) {
        return visibleBtnV.indexOf(button);
    }

    /**
     * Finds the M type of the absolute index to choose its configured size. Header indices cycle
     * through the numberM[0] header types, and data indices through the data types after them. For
     * example, numberM {1, 2} with 3 header cells maps 7 to 1 + (7-3)%2 = 1. A baseScale of 0 or
     * less uses the largest scale that fits.
     */
    public void unsetWinmode(int cellIndex, MolPainter mp, double baseScale) {
        int[] number = numberM;

        int hdrCount = number[0] * numHdrCells;
        int index;
        if (cellIndex < hdrCount) {
            index = number[0] != 0 ? cellIndex % number[0] : -1;
        } else {
            index = number[0] + (cellIndex - hdrCount) % number[1];
        }
        if (index >= 0) {
            Dimension dim = this.molSizes[index];
            mp.setScreen(dim);
            mp.setScale(baseScale > 0 ? baseScale : mp.maxScale(dim));
        }
    }

    /**
     * index is a cell index, header cells first. For example, numberM {0, 2} with 3 header cells
     * maps cell 5 to base 2 and molCount 4, which binds records 4 and 5. The loop ends early at a
     * canvas that is scrolled out.
     */
    protected void setVisibleCell(int index) throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {

        int start = index < numHdrCells ? index : numHdrCells;
        int base = index < numHdrCells ? 0 : index - numHdrCells;
        int molCount = numberM[0] * start + numberM[1] * base;
        // Header cells use element 0 of the count arrays and data cells element 1.
        int maxcell = index < numHdrCells ? 0 : 1;
        MDocStorage.RecordUnavailableException oor = null;
        int n;
        for (n = 0; n < numberM[maxcell]; n++) {
            int startcell = molCount + n;
            int visibleIndex1 = visibleIndex(startcell, this.numberM);
            if (visibleIndex1 < 0) {
                break;
            }
            try {
                viewPanel.setVisibleCanvas(visibleIndex1, startcell);
            } catch (MDocStorage.RecordUnavailableException e) {
                oor = e;
                break;
            } catch (MDocStorage.CancellationException e) {
                throw e;
            }
        }
        if (oor != null) {
            // clear the remaining molecule canvases of the cell
            for (; n < numberM[maxcell]; n++) {

                int startcell = molCount + n;
                int visibleIndex1 = visibleIndex(startcell, this.numberM);
                clearVisibleCanvas(visibleIndex1, startcell);
            }
            // A partly missing cell still has its other components refreshed before the exception
            // is rethrown, so they do not keep values from the cell shown in these slots before.
            setVisibleCellL(index);
            setVisibleCellB(index);
            setVisibleCellC(index);
            setVisibleCellT(index);
            setVisibleCellI(index);
            throw oor;
        } else {
            setVisibleCellL(index);
            setVisibleCellB(index);
            setVisibleCellC(index);
            setVisibleCellT(index);
            setVisibleCellI(index);
        }
    }

    /**
     * A label is shown when its index is below the header labels plus docStorage.getSize() *
     * numberL[1]; beyond that it is blanked.
     */
    private void setVisibleCellL(int index) {
        int start = index < numHdrCells ? index : numHdrCells;
        int base = index < numHdrCells ? 0 : index - numHdrCells;
        int lCount = numberL[0] * start + numberL[1] * base;
        int maxcell = index < numHdrCells ? 0 : 1;
        for (int n = 0; n < numberL[maxcell]; n++) {
            int visibleIndex = visibleIndex(lCount + n, numberL);
            if (visibleIndex < 0) {
                break;
            }
            JLabel lab = (JLabel)visibleLabV.elementAt(visibleIndex);
            if (lCount + n < numHdrCells * numberL[0] + docStorage.getSize() * numberL[1]) {
                lab.setText(getL0(lCount + n));
            } else {
                lab.setText("");
            }
        }
    }

    /**
     * Only enablement code 2 enables the button, and code 0 also blanks its text. Indices past
     * btnLabels give a disabled, blank button.
     */
    private void setVisibleCellB(int index) {
        int start = index < numHdrCells ? index : numHdrCells;
        int base = index < numHdrCells ? 0 : index - numHdrCells;
        int bCount = numberB[0] * start + numberB[1] * base;
        int maxcell = index < numHdrCells ? 0 : 1;
        for (int n = 0; n < numberB[maxcell]; n++) {
            int visibleIndex = visibleIndex(bCount + n, numberB);
            if (visibleIndex < 0) {
                break;
            }
            MolButton b = (MolButton)visibleBtnV.elementAt(visibleIndex);
            if (btnLabels.length > bCount + n) {
                b.setEnabled(btnEnabled[bCount + n] == 2);
                b.setText(0, btnEnabled[bCount + n] != 0 ?
                          btnLabels[bCount + n] : "");
            } else {
                b.setEnabled(false);
                b.setText(0, "");
            }
        }
    }

    /**
     * A checkbox with code 0, or one past the stored range, shows " " unselected; otherwise it
     * gets its stored state and both texts.
     */
    private void setVisibleCellC(int index) {
        int start = index < numHdrCells ? index : numHdrCells;
        int base = index < numHdrCells ? 0 : index - numHdrCells;
        int cCount = numberC[0] * start + numberC[1] * base;
        int maxcell = index < numHdrCells ? 0 : 1;
        for (int n = 0; n < numberC[maxcell]; n++) {
            int visibleIndex = visibleIndex(cCount + n, numberC);
            if (visibleIndex < 0) {
                break;
            }
            MolButton b = (MolButton)visibleCbxV.elementAt(visibleIndex);
            if (cbxStates.length > cCount + n) {
                b.setEnabled(cbxEnabled[cCount + n] == 2);
                if (cbxEnabled[cCount + n] > 0) {
                    b.setSelected(cbxStates[cCount + n]);
                    b.setText(0, cbxLabels[cCount + n][0]);
                    b.setText(1, cbxLabels[cCount + n][1]);
                } else {
                    b.setSelected(false);
                    b.setText(0, " ");
                }
            } else {
                b.setEnabled(false);
                b.setSelected(false);
                b.setText(0, " ");
            }
        }
    }

    /**
     * A text component is filled and enabled only within the stored range and when its enabled
     * flag is set; otherwise it is cleared and disabled.
     */
    private void setVisibleCellT(int index) {
        int start = index < numHdrCells ? index : numHdrCells;
        int base = index < numHdrCells ? 0 : index - numHdrCells;
        int tCount = numberT[0] * start + numberT[1] * base;
        int maxcell = index < numHdrCells ? 0 : 1;
        for (int n = 0; n < numberT[maxcell]; n++) {
            int visibleIndex = visibleIndex(tCount + n, numberT);
            if (visibleIndex < 0) {
                break;
            }
            JTextComponent ta = (JTextComponent)visibleTxtV.elementAt(
                    visibleIndex);
            if (tCount + n < numHdrCells * numberT[0] + docStorage.getSize() * numberT[1] &&
                    isEnabledT0(tCount + n)) {
                ta.setEnabled(true);
                ta.setText(getT0(tCount + n));
            } else {
                ta.setEnabled(false);
                ta.setText("");
            }
        }
    }

    /**
     * Small images are loaded on first display and kept in imgImages[.][0]. All loads started in
     * one call are awaited together through one MediaTracker, and an interruption ends the wait
     * early without notice. The panel's mouse listener is removed and then added back only for
     * images with a click action, so it is never registered twice.
     */
    private void setVisibleCellI(int index) {
        int start = index < numHdrCells ? index : numHdrCells;
        int base = index < numHdrCells ? 0 : index - numHdrCells;
        int iCount = numberI[0] * start + numberI[1] * base;
        int maxcell = index < numHdrCells ? 0 : 1;
        MediaTracker mt = null;
        for (int n = 0; n < numberI[maxcell]; n++) {
            int startcell = iCount + n;
            int visibleIndex = visibleIndex(startcell, this.numberI);
            if (visibleIndex < 0) {
                break;
            }
            MolButton i = (MolButton)visibleImgV.elementAt(visibleIndex);
            if (imgImages.length > startcell) {
                Image img = imgImages[startcell][0];
                if (img == null) {
                    // set normal image
                    String imgPath = imgFiles[startcell][0];
                    if (imgPath != null && imgPath.length() != 0) {
                        imgImages[startcell][0] = img = viewPanel.getImage(imgPath);
                        if (img != null) {
                            if (mt == null) {
                                mt = new MediaTracker(viewPanel);
                            }
                            mt.addImage(img, 0);
                        }
                    }
                }
                i.setIcon(img);
                boolean b = (imgFiles[startcell][1] != null);
                i.setStyle(b ? 0 : 1);
                i.removeMouseListener(viewPanel);
                if (b) {
                    i.addMouseListener(viewPanel);
                }
            } else {
                i.setIcon((Image)null);
                i.setStyle(1);
                i.removeMouseListener(viewPanel);
            }
            i.repaint();
        }
        if (mt != null) { // wait for the loaded images
            try {
                mt.waitForAll();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * With newcells true, the header cells of the visible columns are refilled, then each visible
     * data cell. With false, the checkbox states of the same cells are copied back into cbxStates
     * through getVisibleCell. Missing records are ignored in header cells; in data cells they make
     * the view jump to the end once the loop is done.
     */
    protected void visibleCells(boolean newcells)
            throws MDocStorage.CancellationException {
        for (int i = 0; i < this.numVisibleHdrCells; i++) {
            if (newcells) {
                try {
                    setVisibleCell(leftCol + i);
                } catch (MDocStorage.RecordUnavailableException
                         e) {
                }
            } else {
                getVisibleCell(leftCol + i);
            }
        }
        int visibleCells = viewPanel.getColumnCount();
        // The cell index counts header cells first. For example, with 4 columns and a header,
        // topRow 2 and actX 1 give 4 + (2-1)*4 + 1 = 9.
        int endRow = topRow + visibleRows - numHdrCells / visibleCells;
        boolean oor = false;
        for (int actY = topRow; actY < endRow; actY++) {
            for (int actX = leftCol; actX < leftCol + visibleCols; actX++) {
                int index = numHdrCells +
                            (actY -
                             numHdrCells / visibleCells) * visibleCells + actX;
                if (newcells) {
                    try {
                        setVisibleCell(index);
                    } catch (MDocStorage.RecordUnavailableException e) {
                        oor = true;
                    }
                } else {
                    getVisibleCell(index);
                }
            }
        }
        if (newcells) {
            if (oor) {
                // jump to the last cell
                keyPressed(KeyEvent.VK_END);
            }
            viewPanel.validate();
        }
    }

    /**
     * Dispatches on the pool that contains b: checkboxes run their group logic and script, buttons
     * run their action, and image buttons run a script or open the large image.
     */
    protected void mouseReleasedOver(MolButton b) {
        int visibleIndex;
        if ((visibleIndex = visibleCbxV.indexOf(b)) != -1) {
            int mbIndex = realIndexFromVisible(visibleIndex, numberC);
            int start;
            // start is the checkbox's C type position: header slots cycle over the header types,
            // and data slots over the data types after them.
            if (visibleIndex < numberC[0] * visibleCols) {
                start = visibleIndex % numberC[0];
            } else {
                start = numberC[0] +
                        (visibleIndex - numberC[0] * visibleCols) % numberC[1];
            }
            int gno = cbxg[start];
            // Group members are type indices. Within one cell they sit at the same relative
            // offsets, so another member's visible and absolute indices are this checkbox's
            // shifted by off - start. For example, if types 2 and 3 form a group, clicking type 3
            // at visible slot 11 clears slot 10.
            if (gno != -1) {
                // if b belongs to a group, set all other checkboxes in its group to off
                for (Enumeration e = ((Vector)cbgvV.elementAt(gno)).elements();
                     e.hasMoreElements(); ) {
                    int off = ((Integer)e.nextElement()).intValue();
                    if (off != start) {
                        MolButton b1 = (MolButton)visibleCbxV.elementAt(
                                visibleIndex + off - start);
                        // set b1 off
                        if (b1.isSelected()) {
                            b1.setSelected(false);
                            cbxchg(b1, mbIndex + off - start);
                        }
                    }
                }
            }
            // Runs the script for this checkbox's new state, after the other members have been
            // cleared.
            cbxchg(b, mbIndex);
        } else if ((visibleIndex = visibleBtnV.indexOf(b)) != -1) {
            int index = realIndexFromVisible(visibleIndex, numberB);
            int start;
            // start is the B type position, used to find the button's target frame.
            if (visibleIndex < numberB[0] * numVisibleHdrCells) {
                start = visibleIndex % numberB[0];
            } else {
                start = numberB[0] +
                        (visibleIndex - numberB[0] * numVisibleHdrCells) % numberB[1];
            }
            String sframe = btnfrm[start];
            String cmd = btnurl[index];

            // The first occurrence of btnspecc + 'C' is replaced by the states of all visible
            // checkboxes, four per hex digit. Each digit is inserted at the same position, so the
            // text reads as one hex number with checkbox k at bit k. States 1,0,1,1,1 give "1d",
            // and no checkboxes give "0".
            String cccc = new StringBuffer()
                    .append(btnspecc[index])
                    .append('C')
                    .toString();
            int i;
            if ((i = cmd.indexOf(cccc)) != -1) {
                // replace the placeholder with the checkbox states as hex digits
                StringBuffer sb = new StringBuffer(cmd.substring(0, i));
                sb.append(cmd.substring(i + cccc.length()));

                Enumeration en = visibleCbxV.elements();
                int j = 0x0001;
                int r = 0;
                boolean hex = true;
                while (en.hasMoreElements()) {
                    if (((MolButton)en.nextElement()).isSelected()) {
                        r |= j;
                    }
                    hex = true;
                    if ((j <<= 1) == 0x0010) {
                        // write as a hex digit
                        sb.insert(i, Integer.toString(r, 16));
                        r = 0;
                        j = 0x0001;
                        hex = false;
                    }
                }
                if (hex) {
                    // write last hex digit
                    sb.insert(i, Integer.toString(r, 16));
                }
                cmd = sb.toString();
            }

            // js: actions go to viewPanel.js. Other non-empty actions are resolved against the
            // applet's document base and shown in the button's frame. Without an applet, nothing
            // happens.
            cmd = cmd.trim();
            if (cmd.startsWith("js:")) {
                // call js
                viewPanel.js(cmd);
            } else {
                if (cmd.length() > 0) {
                    try {
                        JApplet mia = viewPanel.getApplet();
                        if (mia != null) {
                            URL u = new URL(mia.getDocumentBase(), cmd);
                            mia.getAppletContext().showDocument(u, sframe);
                        }
                    } catch (MalformedURLException e) {
                        System.err.println("Bad url for button: " + cmd);
                        e.printStackTrace();
                    }
                }
            }
        } else if ((visibleIndex = visibleImgV.indexOf(b)) != -1) {
            // js: actions are run. Any other action is the path of a large image, which is loaded
            // once and shown in an ImageViewFrame created once per component and then reused.
            int index = realIndexFromVisible(visibleIndex, numberI);
            final String action = imgFiles[index][1];
            if (action.startsWith("js:")) {
                viewPanel.js(action);
            } else {
                // show the image
                JFrame f = imgFrames[index];
                if (f == null) {
                    f = (JFrame)MarvinModule.load("view.swing.ImageViewFrame", viewPanel);
                    imgFrames[index] = f;
                }
                Image bigImg = imgImages[index][1];
                if (bigImg == null) {
                    bigImg = viewPanel.getImage(action);
                    imgImages[index][1] = bigImg;
                }
                ((CallbackIface)f).callback("init",
                                            new Object[] {
                                            bigImg, viewPanel,
                                            (Object)(imgTitles[index]), null});
                viewPanel.showWindow(f);
            }
        }
    }

    /**
     * With a selected cell in a selectable panel, keys move the selection and setSelectedCell
     * clamps it; otherwise they scroll. Moves back past what the storage can reach, and jumps to
     * the end of a non-rewindable source, are refused with a dialog. End on a storage whose size
     * is not yet final is handed to enqueueScrollToEndThread, which finishes later.
     */
    protected void keyPressed(int keyCode) {
        if (viewPanel.getSelectedCellIndex() >= 0 && viewPanel.isSelectable()) {
            int visibleCells = getRowCount();
            int visibleCols = viewPanel.getColumnCount();
            int actY = viewPanel.getSelectedCellIndex();
            if (actY < 0) {
                actY = topRow * visibleCols - numHdrCells + numberM[0] +
                        leftCol;
            }
            // The selected index is split by the column count; with 4 columns, index 9 is row 2,
            // column 1.
            int actX = actY % visibleCols;
            actY = actY / visibleCols;

            if (keyCode == KeyEvent.VK_HOME) {
                if (actY != numHdrCells / visibleCols && !checkScrollBack(0)) {
                    return;
                }
                actY = numHdrCells / visibleCols;
                actX = 0;
            } else if (keyCode == KeyEvent.VK_END) {
                if (actY != visibleCells - 1 && !checkScrollToEnd()) {
                    return;
                }
                if (!docStorage.isSizeFinal()) {
                    // select the last cell when the end is found
                    enqueueScrollToEndThread();
                    return;
                }
                actY = visibleCells - 1;
                actX = visibleCols - 1;
            } else if (keyCode == KeyEvent.VK_DOWN) {
                actY += 1;
            } else if (keyCode == KeyEvent.VK_UP) {
                if (actY != numHdrCells / visibleCols && !checkScrollBack(1)) {
                    return;
                }
                actY -= 1;
            } else if (keyCode == KeyEvent.VK_PAGE_DOWN) {
                actY += visibleRows;
            } else if (keyCode == KeyEvent.VK_PAGE_UP) {
                if (actY != numHdrCells / visibleCols &&
                    !checkScrollBack(getVisibleRows())) {
                    return;
                }
                actY -= visibleRows;
            } else if (keyCode == KeyEvent.VK_RIGHT) {
                actX += 1;
            } else if (keyCode == KeyEvent.VK_LEFT) {
                actX -= 1;
            } else if (keyCode == KeyEvent.VK_ENTER) {
                viewPanel.doubleClick(viewPanel.getSelectedCellIndex());
                return;
            }

            setSelectedCell(actY, actX);

        } else {
            // Left and right move one column, kept within 0 and the maximum minus the visible
            // amount.
            if (hScrollBar != null) {
                int actualValue = hScrollBar.getValue();
                int value = actualValue;
                int visibleAmount = hScrollBar.getVisibleAmount();
                int maximum = hScrollBar.getMaximum() - visibleAmount;
                if (keyCode == KeyEvent.VK_RIGHT) {
                    value = actualValue + 1;
                } else if (keyCode == KeyEvent.VK_LEFT) {
                    value = actualValue - 1;
                }

                if (value > maximum) {
                    value = maximum;
                }
                if (value < 0) {
                    value = 0;
                }
                if (value != actualValue) {
                    hScrollBar.setValue(value);
                }
            }
            // Vertical keys compute a target value, and scrollVerticallyTo clamps and applies it.
            // Setting the value notifies adjustmentValueChanged, which refills the cells.
            if (vScrollBar != null) {
                int actualValue = vScrollBar.getValue();
                int value = actualValue;
                int visibleAmount = vScrollBar.getVisibleAmount();
                int maximum = vScrollBar.getMaximum() - visibleAmount;

                if (keyCode == KeyEvent.VK_HOME) {
                    if (actualValue != 0 && !checkScrollBack(0)) {
                        return;
                    }
                    value = 0;
                } else if (keyCode == KeyEvent.VK_END) {
                    if (maximum == actualValue || checkScrollToEnd()) {
                        if (!docStorage.isSizeFinal()) {
                            // scroll when the end is found
                            enqueueScrollToEndThread();
                            return;
                        } else {
                            value = maximum;
                        }
                    } else {
                        return;
                    }
                } else if (keyCode == KeyEvent.VK_DOWN) {
                    value = actualValue + 1;
                } else if (keyCode == KeyEvent.VK_UP) {
                    if (actualValue != 0 && !checkScrollBack(1)) {
                        return;
                    }
                    value = actualValue - 1;
                } else if (keyCode == KeyEvent.VK_PAGE_DOWN) {
                    value = actualValue + visibleAmount;
                } else if (keyCode == KeyEvent.VK_PAGE_UP) {
                    if (!checkScrollBack(getVisibleRows())) {
                        return;
                    }
                    value = actualValue - visibleAmount;
                }
                scrollVerticallyTo(value);
            }
        }
    }

    /** Sets the selected cell.
     * @param actYArg the row index of the cell to be selected
     * @param actXArg the column index of the cell to be selected
     */
    private void setSelectedCell(int actYArg, int actXArg) {
        int visibleCells = getRowCount();
        int visibleCols = viewPanel.getColumnCount();
        int actY = viewPanel.getSelectedCellIndex();
        if (actY < 0) {
            actY = topRow * visibleCols - numHdrCells + numberM[0] +
                    leftCol;
        }
        // row within bounds
        if (actYArg < numHdrCells / visibleCols) {
            actYArg = numHdrCells / visibleCols;
        } else if (actYArg >= visibleCells) {
            actYArg = visibleCells - 1;
        }
        // col within bounds
        if (actXArg < 0) {
            actXArg = 0;
        } else if (actXArg >= visibleCols) {
            actXArg = visibleCols - 1;
        }
        int newpos = actYArg * visibleCols - numHdrCells + numberM[0] +
                actXArg;
        if (newpos != actY) {
            viewPanel.setSelectedCellIndex(newpos);
        }
    }

    /** Scrolls vertically to the given value. */
    private void scrollVerticallyTo(int newVal) {

        int actualValue = vScrollBar.getValue();
        int visibleAmount = vScrollBar.getVisibleAmount();
        int maximum = vScrollBar.getMaximum() - visibleAmount;

        if (newVal > maximum) {
            newVal = maximum;
        }
        if (newVal < 0) {
            newVal = 0;
        }
        if (newVal != actualValue) {
            vScrollBar.setValue(newVal);
        }
    }

    /** @param topRow the top row index to scroll to
     *  @return true if the storage is rewindable, or the records of the
     *    given row are still within the cache capacity.
     */
    private boolean isScrollBackPossibleTo(int topRow) {
        // For a non-rewindable source, going back is allowed while the target row's first record
        // is still within the cache. With source position 500, 5 columns, capacity 100 and a
        // header, topRow 81 gives 500 - 80*5 = 100 and is allowed, while topRow 80 gives 105 and
        // is refused.
        if (docStorage.isRewindable()) {
            return true;
        } else {
            if (numHdrCells > 0) {
                topRow--;
            }
            int cols = topRow * viewPanel.getColumnCount();
            int pos = docStorage.getDocSourcePosition();
            return pos - cols <= docStorage.getCacheCapacity();
        }
    }

    /** @param rowDelta the number of rows to scroll back
     *  @return true if scrolling back by the given number of rows is
     *    possible.
     */
    private boolean isScrollBackPossibleBy(int rowDelta) {
        // rowDelta 0 on a rewindable storage is allowed at once; otherwise the target row topRow -
        // rowDelta is checked.
        return (docStorage.isRewindable() && rowDelta == 0) ||
                isScrollBackPossibleTo(topRow - rowDelta);
    }

    /** Checks whether scrolling back is possible, shows a message dialog
     *  about the not seekable stream otherwise.
     * @param rows the number of rows of the scrolling back
     * @return true if scrolling back is possible
     */
    private boolean checkScrollBack(int rows) {
        if (isScrollBackPossibleBy(rows)) {
            return true;
        }
        JOptionPane.showMessageDialog(viewPanel,
                "Scrolling back is not possible.\n(Input stream is not seekable.)",
                                      "Operation not allowed",
                                      JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /** Checks whether jumping to the end is possible, shows a message dialog
     *  about the not seekable stream otherwise.
     * @return true if scrolling to the end is possible
     */
    private boolean checkScrollToEnd() {
        if (docStorage.isRewindable()) {
            return true;
        }
        JOptionPane.showMessageDialog(viewPanel,
                "Jumping to end is not allowed.\n(Input stream is not seekable.)",
                                      "Operation not allowed",
                                      JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /**
     * Parses the layoutH (i == 0) or layout (i == 1) parameter.
     * Stores the grid constraints in labels0[i], the component type
     * characters in options[i] and the number of components of each type
     * in numberAll[i].
     */
    private void inilay(int i, String[] layout, String[] options, int[][] labels0, int[][] numberAll)
            throws IllegalArgumentException {
        // Each component entry is a type letter, a row and a column offset, then optional height
        // and width (default 1), anchor (default c), fill (default n) and two weights (default 0).
        // A token starting with a type letter ends the optional part and is pushed back. After the
        // two leading cell values, each component adds 8 ints, which paracells reads in the same
        // order.
        int[] typeArr = new int[256];
        typeArr['M'] = 1;
        typeArr['L'] = 2;
        typeArr['B'] = 3;
        typeArr['C'] = 4;
        typeArr['T'] = 5;
        typeArr['I'] = 6;
        StringBuffer label3 = new StringBuffer();
        Vector labels = new Vector();
        MStringTokenizer st = new MStringTokenizer(layout[i]);
        String errEnd = "Bad applet parameter \"".concat((i == 0 ?
                "layoutH" : "layout")).concat("\": \"");
        try {
            // read the two leading integers: cell height and width
            labels.addElement(Integer.valueOf(st.trimNextToken("")));
            labels.addElement(Integer.valueOf(st.trimNextToken("")));
            for (int n = 0; st.hasMoreTokens(); n++) {
                String type3 = st.trimNextToken("");
                char firstChar = type3.charAt(0);
                int type = typeArr[firstChar];
                if (type == 0) {
                    throw new IllegalArgumentException(errEnd.concat(type3).
                            concat("\": not one of the known component types 0, M, L, B, C, or T."));
                }
                numberAll[i][type - 1]++;
                if (viewPanel.getDebug() != 0) {
                    System.err.print("constraints for component type ");
                    System.err.println(type3);
                }
                label3.append(firstChar);


                labels.addElement(Integer.valueOf(st.trimNextToken("")));
                labels.addElement(Integer.valueOf(st.trimNextToken("")));
                String str = nxtt0(st, "1");
                Integer j = new Integer(1);
                // A token whose first letter is a type letter belongs to the next component, so
                // back() returns it and the default is kept.
                if (str != null && typeArr[str.charAt(0)] == 0) { // not a component type -> number
                    j = Integer.valueOf(str);
                } else {
                    st.back();
                }
                labels.addElement(j);
                str = nxtt0(st, "1");
                j = new Integer(1);
                if (str != null && typeArr[str.charAt(0)] == 0) {
                    j = Integer.valueOf(str);
                } else {
                    st.back();
                }
                labels.addElement(j);
                str = nxtt0(st, "c");
                // The numbers are GridBagConstraints anchor constants, CENTER 10 through NORTHWEST
                // 18, and paracells copies them unchanged.
                int k = 10; // center
                if (str != null && typeArr[str.charAt(0)] == 0) {
                    if (str.equals("n")) {
                        k = 11; // north
                    } else if (str.equals("ne")) {
                        k = 12;
                    } else if (str.equals("e")) {
                        k = 13;
                    } else if (str.equals("se")) {
                        k = 14;
                    } else if (str.equals("s")) {
                        k = 15;
                    } else if (str.equals("sw")) {
                        k = 16;
                    } else if (str.equals("w")) {
                        k = 17;
                    } else if (str.equals("nw")) {
                        k = 18;
                    } else if (str.equals("c")) {
                        k = 10;
                    } else {
                        throw new IllegalArgumentException(errEnd.concat(str).
                                concat("\": not one of the known anchor types c, n, ne, e, se, s, sw, w, nw."));
                    }
                } else {
                    st.back();
                }
                labels.addElement(new Integer(k));
                str = nxtt0(st, "n");
                // The numbers are GridBagConstraints fill constants: NONE 0, BOTH 1, HORIZONTAL 2,
                // VERTICAL 3.
                k = 0;
                if (str != null && typeArr[str.charAt(0)] == 0) {
                    if (str.equals("h")) {
                        k = 2;
                    } else if (str.equals("v")) {
                        k = 3;
                    } else if (str.equals("b")) {
                        k = 1;
                    } else if (str.equals("n")) {
                        k = 0;
                    } else {
                        throw new IllegalArgumentException(errEnd.concat(str).
                                concat("\": not one of the known fill types n, h, v, b."));
                    }
                } else {
                    st.back();
                }
                labels.addElement(new Integer(k));
                // The first of the two values becomes weighty and the second weightx in paracells.
                for (int t1 = 0; t1 < 2; t1++) {
                    j = new Integer(0);
                    str = nxtt0(st, "0");
                    if (str != null && typeArr[str.charAt(0)] == 0) {
                        j = Integer.valueOf(str);
                    } else {
                        st.back();
                    }
                    labels.addElement(j);
                }
            }
        } catch (NumberFormatException e) {
            // A non-integer number becomes an IllegalArgumentException that quotes the failing
            // text.
            throw new IllegalArgumentException(errEnd.concat(e.getMessage()).
                    concat("\": not an integer."));
        }
        int k = labels.size();
        labels0[i] = new int[k];
        for (int i1 = 0; i1 < k; i1++) {
            labels0[i][i1] = ((Integer)labels.elementAt(i1)).intValue();
        }
        options[i] = label3.toString();
    }

    /**
     * Parses the paramH or param parameter: the molecule sizes, fonts,
     * descriptions and other settings of the component types listed in
     * <code>type</code>. The index arguments are the first indices to fill.
     */
    private void inicomps(String param, String type, Dimension[] molSizes,
                          int indexM, int indexL, int indexB, int indexC,
                          int indexT, int indexI)
            throws IllegalArgumentException {
        MStringTokenizer st = new MStringTokenizer(param);

        int cbxgv0Size = cbgvV.size();
        String errEnd = "Bad applet parameter \"".concat(param).concat("\": \"");
        try {
            int n = 0;
            for (; st.hasMoreTokens(); n++) {
                char firstChar = type.charAt(n);
                String curType = st.trimNextToken("");
                if (firstChar != curType.charAt(0)) {
                    throw new IllegalArgumentException(errEnd.concat(curType)
                            .concat("\": bad component type; ")
                            .concat(String.valueOf(firstChar))
                            .concat(" is required here."));
                }
                if (viewPanel.getDebug() != 0) {
                    System.err.print("default parameters for component type ");
                    System.err.println(curType);
                }
                if (firstChar == 'M') {
                    int width = st.nextIntDefault(1);
                    int height = st.nextIntDefault(1);
                    molSizes[indexM++] = new Dimension(width, height);
                } else if (firstChar == 'I') {
                    indexI++;
                } else {
                    // font size followed by optional style letters b and i
                    String data = st.trimNextToken("");
                    // The size ends at the first style letter. "14bi" gives size 14, bold and
                    // italic, and "12ib" also gives size 12 because the earlier letter wins.
                    int qbi = data.indexOf('b');
                    int x = data.indexOf('i');
                    int z = -1;
                    int style = 0;
                    if (qbi != -1) {
                        style = Font.BOLD;
                        z = qbi;
                    }
                    if (x != -1) {
                        style |= Font.ITALIC;
                        if (z == -1 || x < qbi) {
                            z = x;
                        }
                    }
                    if (z == -1) {
                      z = data.length();
                    }

                    int d = Integer.parseInt(data.substring(0, z));
                    // Text components use a Monospaced font; the other types get their font from
                    // MolPainter.makeFont.
                    Font f = firstChar == 'T' ?
                            new Font("Monospaced", style, d) :
                            MolPainter.makeFont(style, d,
                                                viewPanel.painterCommon);
                    // A font equal to one already made for any type is shared instead of a second
                    // copy being kept. Each array is searched only over the entries filled so far.
                    f = reuse(f, labfnt, indexL);
                    f = reuse(f, btnfnt, indexB);
                    f = reuse(f, cbxfnt, indexC);
                    f = reuse(f, txtfnt, indexT);
                    if (firstChar == 'L') {
                        labfnt[indexL++] = f;
                    } else if (firstChar == 'B') {
                        btnfnt[indexB] = f;
                        btndsc[indexB] = st.trimNextToken("");
                        btnfrm[indexB++] = st.trimNextToken("");
                    } else if (firstChar == 'C') {
                        cbxfnt[indexC] = f;
                        cbxdsc[indexC] = st.trimNextToken("");
                        int col = curType.length();
                        int gno = -1;
                        // A plain Cg always starts a new group. Cg<n> refers to group n counted
                        // from the groups that existed when this parameter began, so header and
                        // data groups are numbered separately. n may name an existing group or the
                        // next new one. For example, after 2 header groups, Cg0 in the data param
                        // is group 2.
                        if (col > 1 && curType.charAt(1) == 'g') {
                            int cbgvSize = cbgvV.size();
                            gno = col > 2 ? cbxgv0Size +
                                    Integer.parseInt(curType.substring(2)) :
                                    cbgvSize;
                            if (gno > cbgvSize) {
                                throw new
                                        IllegalArgumentException(errEnd.concat(
                                        String.valueOf(gno)).
                                        concat("\": checkbox group number bigger than the total number of checkboxes so far, ").
                                        concat(String.valueOf(cbgvSize)));
                            }
                            Vector pv;
                            if (gno == cbgvSize) {
                                // new group
                                cbgvV.addElement(pv = new Vector());
                            } else {
                                pv = (Vector)cbgvV.elementAt(gno);
                            }
                            pv.addElement(new Integer(indexC));
                        }
                        cbxg[indexC++] = gno;
                    } else if (firstChar == 'T') {
                        txtfnt[indexT] = f;
                        String f1 = st.trimNextToken("");
                        // A non-integer column count falls back to 10 columns and pushes the token
                        // back. rw then sets bit 14, the editable flag; r leaves the text
                        // read-only, and any other token is pushed back.
                        try {
                            txtFlags[indexT] = (short)Integer.parseInt(f1);
                        } catch (Exception e) {
                            // use defaults
                            txtFlags[indexT] = 10; // 10 columns
                            st.back();
                        }

                        f1 = st.trimNextToken("");
                        if (f1.equals("rw")) {
                            txtFlags[indexT] |= (short)((1 << 14));
                        } else if (f1.equals("r")) {
                            ;
                        } else {
                            st.back();
                        }
                        indexT++;
                    }
                }
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(errEnd.concat(e.getMessage()).
                    concat("\": not an integer."));
        }
    }

    /** Creates the components of the visible cells and the scroll bars
     *  from the parsed layout.
     */
    private void paracells(String[] options, int score[][], Dimension[] molSizes) {

        viewPanel.getBorderWidth();
        int molCount = 0;
        int labelCount = 0;
        int buttonCount = 0;
        int checkboxCount = 0;
        int textCount = 0;
        int imageCount = 0;
        GridBagLayout gridbag = new GridBagLayout();
        viewPanel.setLayout(gridbag);
        GridBagConstraints gbc = new GridBagConstraints();

        int actY = 0; // row of the visible cell
        int actX = 0; // column of the visible cell
        int gridY = 0; // grid position of the visible cell
        int gridX = 0;
        int maxX = 0;
        int maxY = 0;
        for (int c = 0; c < visibleRows * visibleCols; c++) {
            int n = 2; // skip the cell height and width

            if (viewPanel.getDebug() != 0) {
                System.err.print("row=");
                System.err.print(actY);
                System.err.print(" col=");
                System.err.println(actX);
            }

            // The first numVisibleHdrCells cells use the header layout.
            int maxcell = c < numVisibleHdrCells ? 0 : 1;
            int[] score0 = score[maxcell];
            String stringType0 = options[maxcell];
            for (int i = 0; i < stringType0.length(); i++) {
                JComponent oj = null;

                // The layout offsets are added to the cell's grid origin, in the same order inilay
                // stored them.
                gbc.gridy = gridY + score0[n++];
                gbc.gridx = gridX + score0[n++];
                gbc.gridheight = score0[n++];
                gbc.gridwidth = score0[n++];
                gbc.anchor = score0[n++];
                gbc.fill = score0[n++];
                gbc.weighty = score0[n++];
                gbc.weightx = score0[n++];

                int max;
                int index;
                switch (stringType0.charAt(i)) {
                case 'B': {
                    // Maps the running count to a B type. For example, numberB {1, 2} with 3
                    // visible header cells maps buttonCount 5 to 1 + (5-3)%2 = 1. The C, L, M and
                    // T cases below use the same rule.
                    max = numVisibleHdrCells * numberB[0];
                    if (buttonCount < max) {
                        index = numberB[0] > 0 ? buttonCount % numberB[0] : -1;
                    } else {
                        index = numberB[0] + (buttonCount - max) % numberB[1];
                    }

                    MolButton tempB = new MolButton("");
                    oj = tempB;
                    visibleBtnV.addElement(oj);
                    tempB.setDescriptions(btndsc[index], null);
                    tempB.setFont(btnfnt[index]);
                    tempB.setStyle(2);
                    tempB.addMouseListener(viewPanel);
                    buttonCount++;
                    break;
                }
                case 'C': {
                    max = numVisibleHdrCells * numberC[0];
                    if (checkboxCount < max) {
                        index = numberC[0] > 0 ? checkboxCount % numberC[0] : -1;
                    } else {
                        index = numberC[0] +
                                (checkboxCount - max) % numberC[1];
                    }

                    MolButton tempB = new MolButton("", 1);
                    tempB.setDescriptions(cbxdsc[index], cbxdsc[index]);
                    tempB.setFont(cbxfnt[index]);
                    tempB.setStyle(2);
                    tempB.addMouseListener(viewPanel);
                    visibleCbxV.addElement(oj = tempB);
                    checkboxCount++;
                    break;
                }
                case 'I': {
                    MolButton tempB = new MolButton("");
                    tempB.addMouseListener(viewPanel);
                    visibleImgV.addElement(oj = tempB);
                    imageCount++;
                    break;
                }
                case 'L': {
                    max = numVisibleHdrCells * numberL[0];
                    if (labelCount < max) {
                        index = numberL[0] > 0 ? labelCount % numberL[0] : -1;
                    } else {
                        index = numberL[0] + (labelCount - max) % numberL[1];
                    }

                    JLabel lab = new ViewLabel(this, "");
                    lab.setFont(labfnt[index]);
                    oj = lab;
                    visibleLabV.addElement(oj);
                    labelCount++;
                    break;
                }
                case 'M': {
                    max = numVisibleHdrCells * numberM[0];
                    if (molCount < max) {
                        index = numberM[0] > 0 ? molCount % numberM[0] : -1;
                    } else {
                        index = numberM[0] + (molCount - max) % numberM[1];
                    }
                    ViewCanvas vc = new ViewCanvas(viewPanel);
                    vc.setReqSize(molSizes[index]);
                    visibleCanV.addElement(vc);
                    oj = vc;
                    // A clone is stored because gbc is changed for the next components, while
                    // addCanvasAgain needs this canvas's own constraints.
                    canvasGbcs.put(vc, gbc.clone());
                    molCount++;
                    break;
                }
                case 'T': {
                    max = numVisibleHdrCells * numberT[0];
                    if (textCount < max) {
                        index = numberT[0] > 0 ? textCount % numberT[0] : -1;
                    } else {
                        index = numberT[0] + (textCount - max) % numberT[1];
                    }

                    // A positive column count gives a JTextArea of that width, and 0 gives an HTML
                    // MEditorPane. Bit 14 makes either one editable.
                    int cols = txtFlags[index] & ((1 << 14) -
                            1); // number of characters in a row
                    if (cols > 0) {
                        JTextArea tx = new JTextArea("");
                        tx.setColumns(cols);
                        tx.setFont(txtfnt[index]);
                        tx.setEditable( (txtFlags[index] & (1 << 14)) != 0);

                        oj = tx;
                        visibleTxtV.addElement(oj);
                        textCount++;
                    } else {
                        // cols==0
                        ViewPanel VP0 = viewPanel;
                        MEditorPane tx = new MEditorPane(VP0);
                        tx.setFont(txtfnt[index]);
                        tx.setEditable( (txtFlags[index] & (1 << 14)) != 0);

                        oj = tx;
                        visibleTxtV.addElement(oj);
                        tx.setContentType("text/html");
                        textCount++;
                    }
                    break;
                }
                default:
                    break;
                }
                // A type letter without a component still fills its grid slot with an empty
                // ViewLabel.
                if (oj == null) {
                    oj = new ViewLabel(this);
                }
                addWithGBC(oj, gbc);
            }

            viewPanel.setDebug(viewPanel.getDebug());
            gbc.weightx = 0;
            gbc.weighty = 0;
            // The horizontal border spans the cell's width in the grid row just below it. The
            // vertical border takes one grid column to its right, which is why gridX is
            // incremented.
            boolean haveHoriz = actY < visibleRows - 1;
            if (haveHoriz) {
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.gridx = gridX;
                gbc.gridy = gridY + score0[0];
                gbc.gridwidth = score0[1];
                gbc.gridheight = 1;
                addWithGBC(horizontalBorders[actY][actX], gbc);
            }

            if (actX < visibleCols - 1) {
                gbc.fill = GridBagConstraints.VERTICAL;
                gbc.gridx = gridX + score0[1];
                gbc.gridy = gridY;
                gbc.gridwidth = 1;
                gbc.gridheight = score0[0];
                addWithGBC(verticalBorders[actY][actX], gbc);
                gridX++;
            }
            // Tracks how far the grid extends, using the last constraints placed; the scroll bars
            // go just beyond this extent.
            if(gbc.gridx+gbc.gridwidth >maxX){
            	maxX = gbc.gridx+gbc.gridwidth;
            }
       		if(gbc.gridy+gbc.gridheight >maxY){
       			maxY = gbc.gridy+gbc.gridheight;
            }
            gridX += score0[1];
            ++actX;
            // After the last column, the next row starts below the cell height, plus one grid row
            // when a horizontal border was placed.
            if (actX >= visibleCols) {
                actX = 0;
                gridY += score0[0];
                if (haveHoriz) {
                    gridY++;
                }
                gridX = 0;
                actY++;
            }
        }
        int tCols = getRowCount();
        int tColCol = viewPanel.getColumnCount();
        // The vertical bar starts at the header height (0 without a header) and spans the data
        // rows. Its visible amount is the number of visible data rows, and its range comes from
        // getBestScrollBarMax.
        if (visibleRows != tCols) {

            gbc.weightx = 0;
            gbc.weighty = 1;
            gbc.gridx = maxX;
            gbc.gridy = score[0][0];
            gbc.gridwidth = 1;
            gbc.gridheight = maxY - score[0][0];
            gbc.fill = GridBagConstraints.VERTICAL;
            int d0 = visibleRows - numVisibleHdrCells / visibleCols;
            vScrollBar = new JScrollBar(JScrollBar.VERTICAL,
                                            0, d0, 0, getBestScrollBarMax());
            addWithGBC(vScrollBar, gbc);
            vScrollBar.addAdjustmentListener(this);
        }
        // The horizontal bar spans the grid's width below it, with the visible columns as extent
        // and the table's column count as maximum.
        if (visibleCols != tColCol) {
            gbc.weightx = 1;
            gbc.weighty = 0;
            gbc.gridx = 0;
            gbc.gridy = maxY;
            gbc.gridwidth = maxX;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            hScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0,
                                                visibleCols, 0, tColCol);
            addWithGBC(hScrollBar, gbc);
            hScrollBar.addAdjustmentListener(this);
        }
    }

    /** Initializes the molecules, labels, buttons, checkboxes, texts and
     *  images of all cells from the cell parameters.
     */
    private void inicells(String[] cells, String[] options) throws IllegalArgumentException {
        int i = 0;
        MStringTokenizer st;
        int m = 0;
        int l = 0;
        int b = 0;
        int c = 0;
        int t = 0;
        int itr = 0;
        int c2 = 0;
        for (int arg = 0; arg < cells.length; arg++) {
            String cell = cells[arg];
            st = (cell != null) ? new MStringTokenizer(cell) : null;
            String stringType0 = options[arg < numHdrCells ? 0 : 1];
            for (i = 0; i < stringType0.length(); i++) {
                switch (stringType0.charAt(i)) {
                case 'M':
                    // Each M token is passed to viewPanel.setMolString for record m; a null cell
                    // passes null.
                    viewPanel.setMolString(m++, cell != null ? st.nextToken() : null);
                    break;
                case 'L':
                    String label = cell != null ? nextLabel(st) : null;
                    setL0(l++, label);
                    break;
                case 'B':
                    if (cell != null) {
                        btnLabels[b] = nextLabel(st);
                        String specc = nextLabel(st);
                        if (specc == null) {
                            specc = "%";
                        }
                        btnspecc[b] = specc;
                        String cmd;
                        // Button tokens are label, prefix and action. An empty action is kept with
                        // code 1, so the label shows but the button stays disabled.
                        btnurl[b] = (cmd = st.trimNextToken(""));
                        btnEnabled[b] = cmd.length() != 0 ? (byte)2 : (byte)1;
                    } else {
                        btnLabels[b] = "";
                        btnspecc[b] = "";
                        btnurl[b] = "";
                        btnEnabled[b] = 0;
                    }
                    b++;
                    break;
                case 'C':
                    if (cell != null) {
                        cbxLabels[c] = new String[2];
                        cbxLabels[c][0] = nextLabel(st);
                        cbxLabels[c][1] = nextLabel(st);
                        // Checkbox tokens are two texts, a state ("1" means selected) and the
                        // scripts for states 0 and 1.
                        cbxStates[c] = st.trimNextToken("").equals("1");
                        String cmd0 = st.trimNextToken("");
                        String cmd1 = st.trimNextToken("");
                        // c2 is always 2*c, so c2 | 1 is the state-1 slot.
                        cbxjs[c2] = cmd0;
                        cbxjs[c2 | 1] = cmd1;
                        cbxEnabled[c] = (cmd0.length() != 0 ||
                                         cmd1.length() != 0) ? (byte)2 :
                                (byte)1;
                    } else {
                        cbxLabels[c] = new String[2];
                        cbxLabels[c][0] = "";
                        cbxLabels[c][1] = "";
                        cbxStates[c] = false;
                        cbxjs[c2] = "";
                        cbxjs[c2 | 1] = "";
                        cbxEnabled[c] = 0;
                    }
                    c++;
                    c2 += 2;
                    break;
                case 'T':
                    if (cell != null) {
                        setT0(t, nextLabel(st));
                        setEnabledT0(t, true);
                    } else {
                        setT0(t, "");
                        setEnabledT0(t, false);
                    }
                    t++;
                    break;
                case 'I':
                    if (cell != null) {
                        imgFiles[itr] = new String[2];
                        imgFiles[itr][0] = st.nextToken();
                        String action = st.nextToken();
                        // An empty action is stored as null, which setVisibleCellI treats as no
                        // action.
                        if (action != null && action.length() == 0) {
                            action = null;
                        }
                        imgFiles[itr][1] = action;
                        imgTitles[itr] = nextLabel(st);
                    }
                    itr++;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /** @return the string of the next token in tokenizer st
     *    if it is not null, and the empty string otherwise.
     */
    private static String nextLabel(MStringTokenizer st) {
        String s = st.nextToken();
        return s != null ? s : "";
    }

    /** Converts the index of a visible component of a type to its absolute
     *  component index.
     */
    private int realIndexFromVisible(int visibleIndex, int[] score) {
        int columnCount = viewPanel.getColumnCount();
        if (visibleIndex < score[0] * numVisibleHdrCells) {
            int arg = visibleIndex;
            return (arg / (score[0] * visibleCols) * columnCount +
                   (leftCol + arg / score[0] % visibleCols)) * score[0] +
                    arg % score[0];
        }
        int arg = visibleIndex - score[0] * numVisibleHdrCells;
        int row = topRow + arg / (score[1] * visibleCols);
        int col = leftCol + arg / score[1] % visibleCols;
        return score[0] * numVisibleHdrCells +
                ((row - numVisibleHdrCells / visibleCols) * columnCount + col) * score[1] +
                arg % score[1];
    }

    /**
     * Returns the visible slot of absolute index targ in its type's pool, or -1 when it is
     * scrolled out. A header component is visible when its column lies in the window starting at
     * leftCol. For a data component, the row is (arg/score1 + numHdrCells) / columns, counting the
     * header row. In the no-header example above, 53 gives row 5 and column 1, and so slot 7. A
     * zero score1 or column count throws ArithmeticException.
     */
    private int visibleIndex(int targ, int[] score) {
        int score0 = score != null ? score[0] : 1;
        int score1 = score != null ? score[1] : 1;
        int arg;
        if (targ < numHdrCells * score0) {
            arg = targ - leftCol * score0;
            return arg >= 0 && arg < numVisibleHdrCells * score0 ? arg : -1;
        }
        arg = targ - numHdrCells * score0;

        int visibleCols = viewPanel.getColumnCount();
        int iCol = (arg / score1 + numHdrCells) / visibleCols;
        int jCol = arg / score1 % visibleCols;
        int endRow = topRow + visibleRows - numVisibleHdrCells / this.visibleCols;

        if (iCol < topRow || jCol < leftCol) {
            return -1;
        }
        if (iCol >= endRow || jCol >= leftCol + this.visibleCols) {
            return -1;
        }
        return numVisibleHdrCells * score0 +
                ((iCol - topRow) * this.visibleCols + jCol - leftCol) * score1 +
                arg % score1;
    }

    /**
     * Copies the current button states of cell n's checkboxes into cbxStates; it must run while
     * the cell is still visible at the current corner.
     */
    private void getVisibleCell(int n) {
        int start = n < numHdrCells ? n : numHdrCells;
        int base = n < numHdrCells ? 0 : n - numHdrCells;
        int cCount = numberC[0] * start + numberC[1] * base;
        int maxcell = n < numHdrCells ? 0 : 1;
        for (int i = 0; i < numberC[maxcell]; i++) {
            int visibleIndex = visibleIndex(cCount + i, numberC);
            MolButton b = (MolButton)visibleCbxV.elementAt(visibleIndex);
            if (cCount + i < cbxStates.length) {
                cbxStates[cCount + i] = b.isSelected();
            }
        }
    }

    /**
     * Runs under the panel's mol panel lock. Backward moves that isScrollBackPossibleTo refuses
     * are undone, and repeats of the last handled value are ignored. When the corner really moves,
     * detached canvases are put back and the sketcher is closed before the refill is queued. q,
     * the value as a fraction of the maximum, lets the queued task locate records by fraction.
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
        Object source = e.getSource();
        if (source == vScrollBar || source == hScrollBar) {
            JScrollBar scrbar = (JScrollBar)source;
            int v = e.getValue();
            double q = v / (double)scrbar.getMaximum();

            synchronized (viewPanel.getMolPanelLock()) {
                switch (e.getAdjustmentType()) {
                case AdjustmentEvent.TRACK:
                case AdjustmentEvent.UNIT_INCREMENT:
                case AdjustmentEvent.BLOCK_INCREMENT:
                case AdjustmentEvent.UNIT_DECREMENT:
                case AdjustmentEvent.BLOCK_DECREMENT:
                    int scrollBackInitialValue =
                            scrbar == vScrollBar ? this.vScrollBarValidValue :
                            this.hScrollBarValidValue;

                    // Undoing the move with setValue notifies this listener again with the last
                    // valid value.
                    if (v < scrollBackInitialValue &&
                        !this.isScrollBackPossibleTo(v)) {
                        // restore old value
                        scrbar.setValue(scrollBackInitialValue);
                        break; // scrolling back not allowed: return
                    }

                    if (scrbar == vScrollBar) {
                        if (vScrollBarTempValue == v) {
                            // no value change: do nothing
                            return;
                        }
                        vScrollBarTempValue = v;
                    } else {
                        if (hScrollBarTempValue == v) {
                            // no value change: do nothing
                            return;
                        }
                        hScrollBarTempValue = v;
                    }

                    int visibleCol = viewPanel.getColumnCount();

                    if (e.getSource() == vScrollBar) {
                        // The vertical bar counts data rows only; adding the header row gives
                        // topRow's numbering, so value 4 with a header becomes row 5.
                        v += numHdrCells / visibleCol;
                    }

                    if ( (scrbar == vScrollBar && v != topRow) ||
                        (scrbar == hScrollBar && v != leftCol)) {
                        // put back all detached canvases
                        for (int i = 0; i < viewPanel.getMolCount(); ++i) {
                            ViewCanvas vc = getCanvas(i);
                            if (vc != null &&
                                (vc.isInWin() || vc.getParent() == null)) {
                                viewPanel.setWinmode(0, i);
                            }
                        }
                        viewPanel.destroySketcher();
                    }
                    // scrollBackInitialValue is passed as the old row so that a cancelled refill
                    // can set the bar back to it.
                    enqueueUpdaterThread(scrbar, scrollBackInitialValue, v,
                                         q);
                    break;
                default: // unknown adjustment type
                }
            }
        }
    }

    /**
     * Sets scrbar back to v, with at most one pending restore per bar. On the dispatch thread this
     * happens at once. Otherwise it is posted with invokeLater, and until it runs
     * setVerticalScrollBarMaximum0 may apply restoreVScrollBarValue first and clear the flag.
     */
    private void startRestoringScrollbarState(final JScrollBar scrbar,
                                              final int v) {
        final int opflag = scrbar == vScrollBar ? RESTORING_VSCROLLBAR :
                RESTORING_HSCROLLBAR;

        synchronized (currentOperationLock) {
            if ( (currentOperation & opflag) != 0) {
                return; // already in progress
            }
            currentOperation |= opflag;
            if (scrbar == vScrollBar) {
                restoreVScrollBarValue = v;
            } else {
                restoreHScrollBarValue = v;
            }

            if (EventQueue.isDispatchThread()) {
                scrbar.setValue(v);
                currentOperation &= ~opflag;
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        scrbar.setValue(v);
                        synchronized (currentOperationLock) {
                            currentOperation &= ~opflag;
                        }
                    }
                });
            }
        }
    }

    /** Sets the top left cell corner according to the given ScrollBar and
     *  its new value.
     * @param n the value of the scroll bar
     */
    private void setCornerFromScrollBar(JScrollBar scrbar, int n) {
        if (scrbar == vScrollBar) {
            topRow = n;
        } else {
            leftCol = n;
        }
    }

    /**
     * i is the absolute checkbox index. Script slot 2i is used when the button is unselected and
     * 2i+1 when selected, and only js: scripts run.
     */
    private void cbxchg(MolButton b, int i) {
        int r = i << 1;
        if (b.isSelected()) {
            r |= 1;
        }
        if (r < cbxjs.length) {
            String js = cbxjs[r];
            if (js.startsWith("js:")) {
                // call js
                viewPanel.js(js);
            }
        }
    }

    /**
     * The number of data rows in the table, but no fewer than the visible data rows. For example,
     * 10 rows with a header and 4 visible rows give max(9, 3) = 9.
     */
    private int getBestScrollBarMax() {
        int d0 = visibleRows - numVisibleHdrCells / visibleCols;
        int tCols = getRowCount();
        int tColCol = viewPanel.getColumnCount();
        return Math.max(tCols - numHdrCells / tColCol, d0);
    }

    public int getTopLeft() {
        return topRow * viewPanel.getColumnCount();
    }

    /** Scrolls the grid view vertically to the row of the given cell.
     * @param i index of the top left cell
     */
    public void setTopLeft(int i) {
        if (!EventQueue.isDispatchThread()) {
            throw new RuntimeException(
                    "GridBagView.setTopLeft must be called on the event dispatching thread");
        }
        int row = i / viewPanel.getColumnCount();
        if (vScrollBar == null) {
            return;
        }
        vScrollBar.removeAdjustmentListener(this);
        vScrollBar.setValue(row);
        vScrollBar.addAdjustmentListener(this);
        // we are on the event queue
        update(vScrollBar, topRow, row);
    }

    /**
     * Changes to the bar are made on the dispatch thread, posting with invokeLater when called
     * from another thread.
     */
    public void setVerticalScrollBarMaximum(final int n) {
        if (vScrollBar == null) {
            return;
        }
        if (EventQueue.isDispatchThread()) {
            setVerticalScrollBarMaximum0(n);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setVerticalScrollBarMaximum0(n);
                }
            });
        }

    }

    /**
     * A pending restore takes priority: its saved value is applied and the flag cleared.
     * Otherwise, when the new maximum is at or below the current value and below the old maximum,
     * the value is scaled proportionally without notifying the listener: value 80 of 100 with n 50
     * becomes 40.
     */
    private void setVerticalScrollBarMaximum0(final int n) {
        boolean restored = false;

        synchronized (currentOperationLock) {
            if ( (currentOperation & RESTORING_VSCROLLBAR) != 0) {
                vScrollBar.setValue(restoreVScrollBarValue);
                currentOperation &= ~RESTORING_VSCROLLBAR;
                restored = true;
            }
        }

        if (!restored) {
            int maximum = vScrollBar.getMaximum();
            int value = vScrollBar.getValue();
            if (n <= value && n < maximum) {
                vScrollBar.removeAdjustmentListener(this);
                vScrollBar.setValue( (int) ( (double)value / maximum * n));
                vScrollBar.addAdjustmentListener(this);
            }
        }
        this.vScrollBar.setMaximum(n);
    }

    /**
     * Each setValue notifies adjustmentValueChanged, which refills the cells.
     */
    public void setScrollBarsValue(int horiz, int vert) {
        if (hScrollBar != null) {
            hScrollBar.setValue(horiz);
        }
        if (vScrollBar != null) {
            vScrollBar.setValue(vert);
        }
    }

    /** Returns {horizontal, vertical} maxima of the scrollbars,
     *  or -1 for a scrollbar that does not exist.
     */
    public int[] getScrollBarsMax() {
        int[] scrollBarMaxima = new int[] {-1, -1};
        if (hScrollBar != null) {
            scrollBarMaxima[0] = hScrollBar.getMaximum();
        }
        if (vScrollBar != null) {
            scrollBarMaxima[1] = vScrollBar.getMaximum();
        }
        return scrollBarMaxima;
    }

    /** Returns {horizontal, vertical} minima of the scrollbars,
     *  or -1 for a scrollbar that does not exist.
     */
    public int[] getScrollBarsMin() {
        int[] scrollBarMinima = new int[] {-1, -1};
        if (hScrollBar != null) {
            scrollBarMinima[0] = hScrollBar.getMinimum();
        }
        if (vScrollBar != null) {
            scrollBarMinima[1] = vScrollBar.getMinimum();
        }
        return scrollBarMinima;
    }

    /** Returns {horizontal, vertical} values of the scrollbars,
     *  or -1 for a scrollbar that does not exist.
     */
    public int[] getScrollBarsValue() {
        int[] scrollBarValues = new int[] {-1, -1};
        if (hScrollBar != null) {
            scrollBarValues[0] = hScrollBar.getValue();
        }
        if (vScrollBar != null) {
            scrollBarValues[1] = vScrollBar.getValue();
        }
        return scrollBarValues;
    }

    /** Sets the selected cell to the given cell and auto-scrolls to the
     *  new cell, if it is not visible.
     *
     * @param i index of the selected cell
     * @return true if there was any actual change, false otherwise
     */
    public boolean setSelectedCellIndex(int i) {
        int selectedCell = viewPanel.getSelectedCellIndex();

        if (i >= 0 && this.visibleIndex(i, this.numberM) < 0) {
            // scroll to new cell when it is not visible

            int rowCount = getRowCount();
            int columnCount = viewPanel.getColumnCount();

            int currentLeft = leftCol;
            if (hScrollBar != null) {
                currentLeft = hScrollBar.getValue();
            }

            int currentTop = topRow;
            if (vScrollBar != null) {
                currentTop = vScrollBar.getValue() + numHdrCells / columnCount;
            }

            int currentCell = selectedCell >= 0 ? selectedCell : currentTop *
                    columnCount - numHdrCells + numberM[0] + currentLeft;

            if (hScrollBar != null) {
                int hvalue = hScrollBar.getValue();

                int cycle = currentCell % columnCount;
                int dst = i % columnCount;
                int diff = dst - cycle;

                int newvalue;
                // For example, with 3 visible columns and the current cell at column 1 with left
                // 0, target column 7 is 6 away, a whole number of pages, so the new left value is
                // 6, limited to the column count minus 3.
                if (diff / visibleCols * visibleCols == diff &&
                    cycle >= currentLeft && cycle < currentLeft + visibleCols) {
                    newvalue = diff + currentLeft;
                } else {
                    newvalue = dst > hvalue ? dst - visibleCols + 1 : dst;
                }

                if (newvalue < 0) {
                    newvalue = 0;
                } else if (newvalue > columnCount - visibleCols) {
                    newvalue = columnCount - visibleCols;
                }
                if (hvalue != newvalue) {
                    hScrollBar.setValue(newvalue);
                }
            }

            if (vScrollBar != null) {
                int vvalue = vScrollBar.getValue();

                int cycle = currentCell / columnCount;
                int dst = i / columnCount;
                int diff = dst - cycle;

                // A page is the number of visible data rows.
                int pagelen = visibleRows - numHdrCells / columnCount;

                int newvalue;
                if (diff / pagelen * pagelen == diff &&
                    cycle >= currentTop && cycle < currentTop + pagelen) {
                    newvalue = diff + currentTop;
                } else {
                    newvalue = dst - numHdrCells / columnCount > vvalue ?
                            dst - pagelen + 1 : dst;
                }

                if (newvalue < numHdrCells / columnCount) {
                    newvalue = numHdrCells / columnCount;
                } else if (newvalue > rowCount - pagelen) {
                    newvalue = rowCount - pagelen;
                }
                // Converts from table row back to scroll bar value by removing the header row.
                newvalue -= numHdrCells / columnCount;

                if (vvalue != newvalue) {
                    vScrollBar.setValue(newvalue);
                }
            }
        }

        if (selectedCell != i) {
            if (i >= 0) {
                ViewCanvas vc = getCanvas(i);
                viewPanel.updateCleanDim(vc);
                if (vc != null) {
                    vc.repaint();
                }
            }
            return true;
        }
        return false;
    }

    public void unselectMoleculeCell(int i) {
        Component vc = getCanvas(i);
        if (vc != null) {
            vc.repaint();
        }
    }

    /**
     * Cell, molecule cell and record indices are the same number here, so the argument is returned
     * unchanged.
     */
    public int molCellIndexFromCellIndex(int i) {
        return i;
    }

    public int recordIndexFromMolCellIndex(int molCellIndex) {
        return molCellIndex;
    }

    public String fieldKeyFromMolCellIndex(int molCellIndex) {
        return null;
    }

    /**
     * Cells in the table, not counting header cells.
     */
    public int getCellCount() {
        int rowcount = getRowCount();
        return rowcount * viewPanel.getColumnCount() - numHdrCells;
    }

    /**
     * The panel's explicit row count, or else enough rows for all records plus the header cells,
     * with at least one. For example, 7 records, 3 columns and a header give (7+3+2)/3 = 4.
     */
    private int getRowCount() {
        int rowcount = viewPanel.getRowCount0();
        if (rowcount == 0) {
            int columns = viewPanel.getColumnCount();
            int size = docStorage.getSize();
            if (size == 0) {
                size = 1;
            } // make sure at least the first row is displayed
            rowcount = (size + numHdrCells + columns - 1) / columns;
        }
        return rowcount;
    }

    /**
     * For module 0, returns the largest scale that fits the record's document into its M type's
     * configured size. The result is -1 when sizes, the type, the document, the painter or the
     * size is missing. Painter bounds are computed from the document only if not yet set.
     */
    public double getBestTabScale(int i, int module) {
        if (module != 0) {
            return super.getBestTabScale(i, module);
        }
        double ratio = -1;
        if (this.molSizes != null) {
            int[] number = numberM;
            int index = number[0] * numHdrCells;
            if (i < index) {
                index = number[0] > 0 ? i % number[0] : -1;
            } else {
                index = number[0] + (i - index) % number[1];
            }
            MDocument doc = null;
            try {
                doc = docStorage.getMainDoc(i, null);
            } catch (MDocStorage.RecordUnavailableException e) {
                if (i < getNumRecords()) viewPanel.error("Cannot get non-existent record", e);
            } catch (MDocStorage.CancellationException e) {
                viewPanel.error("Cannot get record because operation was cancelled",
                                e);
            } catch (IOException e) {
                viewPanel.error("Cannot get document in record", e);
            }
            if (index < 0 || doc == null) {
                return ratio;
            }
            Dimension dim = this.molSizes[index];
            MolPainter painter = docStorage.getMolPainter(i, null);
            if (painter != null) {
                if (dim != null) {
                    if (!painter.areBoundsSet()) {
                        painter.setBoundsFor(doc);
                    }
                    ratio = painter.maxScale(dim);
                }
            }
        }
        return ratio;
    }

    public int getVisibleCanvasCount() {
        return visibleCanV != null ? visibleCanV.size() : 0;
    }

    /**
     * Waits on the serializer that runs the queued refill tasks.
     */
    public void waitForUpdate() {
        updaterThreads.waitFor();
    }

    /**
     * Disables the table contents, queues the task, and registers with setLast a task that
     * re-enables them on the dispatch thread. Both calls are made under the serializer lock so
     * they are registered together.
     */
    private void enqueueUpdaterThread(final Runnable runnable) {
        this.setTableContentsEnabled(false);
        synchronized (updaterThreads.getLock()) {
            updaterThreads.push(runnable);
            updaterThreads.setLast(new Runnable() {
                public void run() {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setTableContentsEnabled(true);
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs off the dispatch thread. For the vertical bar, when the fraction cannot be mapped
     * quickly and q is not 0, the records up to q are counted under a modal progress dialog. The
     * row is then the count divided by the columns, capped at the largest top value. A cancelled
     * count restores the bar; an I/O error is reported and nothing moves.
     */
    private void enqueueUpdaterThread(final JScrollBar scrbar, final int oldrow,
                                      final int row, final double q) {
        enqueueUpdaterThread(new Runnable() {
            public void run() {
                boolean quickAvailable = q == 0.0 ||
                        docStorage.isFractionQuicklyAvailable(q);
                int newrow;
                if (quickAvailable || scrbar != vScrollBar) {
                    newrow = row;
                } else {
                    // count the records up to the scroll bar position
                    MDialogProgressMonitor mon = new MDialogProgressMonitor(
                            viewPanel, "Searching position in table.");
                    mon.setModal(true);
                    int visibleCols = viewPanel.getColumnCount();
                    int last;
                    try {
                        last = docStorage.countRecordsInFraction(q,
                                visibleCols, mon);
                        if (last < 0) {
                            // operation canceled
                            startRestoringScrollbarState(scrbar, oldrow);
                            return;
                        }
                    } catch (IOException e) {
                        viewPanel.error(
                                "Input error while searching end of file.", e);
                        return;
                    }
                    int max = getBestScrollBarMax() -
                            vScrollBar.getVisibleAmount();
                    // For example, 1234 records in 5 columns give row 246, reduced to 200 if that
                    // is the largest top value.
                    newrow = Math.min(last / visibleCols, max);
                }

                // The refill touches Swing components, so it is posted to the dispatch thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        update(scrbar, oldrow, newrow);
                    }
                });
            }
        });
    }

    /** Updates the cells according to the new position of the scroll bar.
     *  Restores the old scroll bar value if the operation is cancelled.
     */
    private void update(JScrollBar scrbar, int oldrow, int row) {
        try {
            visibleCells(false); // save the current checkbox states
            // getVisibleCell must run before the corner moves, because it finds visible buttons
            // through the old topRow and leftCol.
            setCornerFromScrollBar(scrbar, row);
            visibleCells(true);
            if (scrbar == vScrollBar) {
                vScrollBarValidValue = row;
            } else {
                hScrollBarValidValue = row;
            }
            if (viewPanel.getSelectedCellIndex() >= 0) {
                if (EventQueue.isDispatchThread()) {
                    animateSelected();
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            animateSelected();
                        }
                    });
                }
            }
        } catch (MDocStorage.CancellationException e) {
            startRestoringScrollbarState(scrbar, oldrow);
            e.finishCancel();
        }
    }

    /**
     * Restarts the animation of the selected cell for its configured length.
     */
    private void animateSelected() {
        int cellIndex = viewPanel.getSelectedCellIndex();
        if (cellIndex >= 0) {
            viewPanel.setAnimated(cellIndex, viewPanel.getAnimLength(cellIndex));
        }
    }

    /**
     * Counts all records (fraction 1.0) under a modal progress dialog off the dispatch thread.
     * Back on the dispatch thread, it selects the last cell if a cell is selected, or else scrolls
     * to the last row within the bar's range. A cancelled count or an I/O error stops without
     * moving.
     */
    private void enqueueScrollToEndThread() {
        enqueueUpdaterThread(new Runnable() {
            public void run() {
                MDialogProgressMonitor mon = new MDialogProgressMonitor(
                        viewPanel, "Searching the end of table.");
                mon.setModal(true);
                int visibleCols = viewPanel.getColumnCount();
                int last;
                try {
                    last = docStorage.countRecordsInFraction(1.0,
                            visibleCols, mon);
                    if (last < 0) {
                        return;
                    }
                } catch (IOException e) {
                    viewPanel.error("Input error while searching end of file.",
                                    e);
                    return;
                }
                // For example, 1234 records in 5 columns put the last row at 246.
                final int row = last / visibleCols;

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (viewPanel.getSelectedCellIndex() >= 0 &&
                            viewPanel.isSelectable()) {
                            int visibleCells = getRowCount();
                            int visibleCols = viewPanel.getColumnCount();
                            setSelectedCell(visibleCells - 1, visibleCols - 1);
                        } else {
                            int visibleAmount = vScrollBar.getVisibleAmount();
                            int maximum = vScrollBar.getMaximum() -
                                    visibleAmount;
                            int value = Math.min(row, maximum);
                            scrollVerticallyTo(value);
                        }
                    }
                });
            }
        });
    }

    /**
     * Resizes winScales to the storage capacity, keeping existing entries and giving new ones the
     * panel's global scale. Growing from capacity 4 to 6 keeps entries 0 to 3 and sets 4 and 5.
     */
    private void updateCapacity() {
        int oldCapacity = winScales != null ? winScales.length : 0;
        int newCapacity = docStorage.getCapacity();
        if (oldCapacity != newCapacity) {
            int commonCapacity = Math.min(oldCapacity, newCapacity);
            float[] ws = new float[newCapacity];
            if (commonCapacity != 0) {
                System.arraycopy(winScales, 0, ws, 0, commonCapacity);
            }
            float wsd = (float)viewPanel.getWinScale();
            for (int i = commonCapacity; i < newCapacity; ++i) {
                ws[i] = wsd;
            }
            winScales = ws;
        }
    }

    /**
     * Returns the next trimmed token, the given default if that token is
     * empty, or null if there are no more tokens.
     */
    private static String nxtt0(MStringTokenizer st, String s) {
        // An empty field yields the default, while the end of input yields null, so inilay can
        // tell the two cases apart.
        String token = st.trimNextToken();
        if (token == null) {
            return null;
        }
        return token.length() != 0 ? token : s;
    }

    /** Returns the font among the first i elements of s that equals f,
     *  or f if there is none.
     */
    private static Font reuse(Font f, Font[] s, int i) {
        for (int j = 0; j < i; j++) {
            if (s[j].equals(f)) {
                return s[j];
            }
        }
        return f;
    }

    private void readObject(ObjectInputStream s)
            throws ClassNotFoundException, IOException {
        // Default fields come first, then the transient image arrays are recreated empty.
        s.defaultReadObject();
        initTransient();
    }

    // overridden to get width sensitivity to text change
    private static class ViewLabel extends JLabel {
        private final GridBagView owner;

        public ViewLabel(GridBagView owner) {
            this.owner = owner;
        }

        public ViewLabel(GridBagView owner, String text) {
            super(text);
            this.owner = owner;
        }

        /** Returns the total width the label needs to show its entire text. */
        private int getTextWidth() {
            int width = 0;
            String text = getText();
            if (text != null) {
                FontMetrics fm = getFontMetrics(getFont());
                width = fm.stringWidth(text);
            }
            return width;
        }

        /**
         * Each size query is widened to at least the text's pixel width in the current font.
         * GridBagLayout then gives the label room for text set later, as setL does before it
         * validates.
         */
        public Dimension getMinimumSize() {
            Dimension ret = super.getMinimumSize();
            int width = getTextWidth();
            if (ret.width < width) {
                ret.width = width;
            }
            return ret;
        }

        public Dimension getPreferredSize() {
            Dimension ret = super.getPreferredSize();
            int width = getTextWidth();
            if (ret.width < width) {
                ret.width = width;
            }
            return ret;
        }

        /**
         * Reports at least the text width even when the bounds set by the layout are narrower.
         */
        public Dimension getSize() {
            Dimension ret = super.getSize();
            int width = getTextWidth();
            if (ret.width < width) {
                ret.width = width;
            }
            return ret;
        }
    }
}
