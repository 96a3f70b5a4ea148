/*
 * Shows records of molecule documents as a Swing table whose columns come from a comma-separated
 * format string of "M" (molecule) and "T" (text) cells, each with an optional option after a
 * colon. Displayed values sit in a flat row-major array, while documents, selections, painters,
 * centers and set sequences sit in an MDocStorage addressed by record number and a field key
 * derived from a molecule cell index (record * moleculesPerRecord + position). Molecule cells can
 * be detached into their own frames through setWinmode, which tracks them in molFrames and
 * remembers their geometry for the next detach. init must run after construction, because it
 * creates the table and scroll pane that most other methods use. Popup menus on text columns
 * toggle line wrapping, which rebuilds every column's renderer and editor.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Acts as its own scroll-pane resize listener, table and header mouse listener, and listener for
 * the line-wrap actions.
 */
public class TableView extends ViewHandler
	implements ComponentListener, MouseListener, ActionListener {

	/**
	 * Column type codes stored in cellTypes; the constructor only maps "M" and "T" to them and
	 * rejects any other type letter.
	 */
	private static final int T_MOLECULE = 0;
	private static final int T_TEXT     = 1;

	/**
	 * Panel supplied in init; it provides parameters, error reporting, window display and the
	 * shared painter state.
	 */
	private ViewPanel viewPanel;
	private JTable theTable;
	private JScrollPane scrollPane;
	private MTableModel tableModel;
	private MoleculeCellRenderer moleculeCellRenderer;

	/**
	 * Maps a molecule's position within a record to its table column, e.g. "T:name,M,T,M:prod"
	 * gives {1, 3}.
	 */
	private int[] molComponentIndices;
	private int[] cellTypes;
	/**
	 * Text after the first colon of each format token, or null when the token has no colon.
	 */
	private String[] cellOptions;
	/**
	 * Row-major cell values indexed row * columnCount + column, sized by updateCapacity to the
	 * storage capacity rather than the record count.
	 */
	private Object[] cellValues;
	private boolean[] columnLineWrap;

	private MDocStorage docStorage;
	/**
	 * Detached frames; each frame's content pane holds as its first component a ViewCanvas that
	 * carries the cell index used to find the frame again.
	 */
	private Vector molFrames;
	/**
	 * Integer molecule cell index to the Rectangle a detached frame had when it was reattached,
	 * reused the next time that cell is detached.
	 */
	private Hashtable molFrameRectangles;
	private JFrame molFrame0;
	/**
	 * Per molecule cell scale, length records * moleculesPerRecord, rebuilt by setNumRecords.
	 */
	private float[] winScales;

	private MAction wrapLinesAllOnAction;
	private MAction wrapLinesAllOffAction;
	private ToggleButtonAction wrapLinesColumnAction;
	private transient JPopupMenu currentPopup;

	/**
	 * Resource bundle looked up under this class's name, with the Class object cached in a static
	 * field.
	 */
	private static final ResourceBundle RESOURCES = MolPanel.
		getResourceBundle(((TableView.tableViewClass == null) ?
			(tableViewClass = loadClass("beldetia.marvin.view.swing.modules.TableView")) :
			TableView.tableViewClass).getName());

	/**
	 * Parses the format string into parallel per-column arrays; e.g. "M,T:name" yields cellTypes
	 * {T_MOLECULE, T_TEXT}, cellOptions {null, "name"} and molComponentIndices {0}.
	 */
	public TableView(String formatString) {
		this.tableModel = new MTableModel(this);
		this.docStorage = new MDocStorage(1);
		this.molFrames = new Vector();
		this.molFrameRectangles = new Hashtable();
		this.molFrame0 = null;
		this.winScales = null;

		// An empty format string yields zero tokens and therefore a table with no columns.
		StringTokenizer strTok = new StringTokenizer(formatString, ",");
		int nCells = strTok.countTokens();
		this.cellTypes = new int[nCells];
		this.cellOptions = new String[nCells];
		this.cellValues = new Object[nCells];
		this.columnLineWrap = new boolean[nCells];

		int nMolCols = 0;

		for (int i=0; i<nCells; ++i) {
			String token = strTok.nextToken();
			String cellTypeStr;

			// Only the first colon splits, so "T:a:b" gets the option "a:b".
			int pos = token.indexOf(':');
			if (pos >= 0) {
				cellTypeStr = token.substring(0, pos);
				cellOptions[i] = token.substring(pos + 1);
			} else {
				cellTypeStr = token;
			}

			int cellType = T_TEXT;

			// The type letter is compared case-sensitively, so "m" is rejected.
			if (cellTypeStr.equals("M")) {
				cellType = T_MOLECULE;
				nMolCols++;

			} else if (!cellTypeStr.equals("T")) {
				throw new IllegalArgumentException("Invalid cell type \"" + cellTypeStr + "\"");
			}

			cellTypes[i] = cellType;
		}

		// Filled in a second pass because its length, the molecule column count, is only known
		// after the first pass.
		this.molComponentIndices = new int[nMolCols];
		int molIndex = 0;

		for (int i=0; i<nCells; ++i) {
			if (cellTypes[i] == T_MOLECULE) {
				molComponentIndices[molIndex++] = i;
			}
		}

		initActions();
	}

	protected void destruct() {
		moleculeCellRenderer = null;
	}

	/**
	 * Builds the table inside a scroll pane, installs the per-column renderers and editors, and
	 * sizes storage and the panel's molecule arrays for one record.
	 */
	protected void init(ViewPanel viewPanel, JFrame molFrame0) {
		this.viewPanel = viewPanel;
		this.molFrame0 = molFrame0;

		// A one-cell grid makes the scroll pane fill the whole panel.
		viewPanel.setLayout(new GridLayout(1, 1));

		theTable = new JTable(tableModel);
		// The header listener lets right clicks on column titles open the wrap popup as well.
		theTable.getTableHeader().addMouseListener(this);
		theTable.setRowSelectionAllowed(true);
		theTable.setColumnSelectionAllowed(true);
		theTable.addMouseListener(this);

		scrollPane = new JScrollPane(theTable);
		// Resizing the scroll pane triggers resizeRows so the rows share the visible height.
		scrollPane.addComponentListener(this);
		viewPanel.add(scrollPane);

		int nMolsInRecord = getNumMoleculesInRecord();
		// Must exist before the loop below, since molecule columns are given this shared renderer.
		moleculeCellRenderer = new MoleculeCellRenderer(viewPanel);

		int nMolsToSet = 0;

		for (int i=0; i<cellTypes.length; ++i) {
			setCellRendererInColumn(i);
		}

		// set number of records in table to 1
		setNumRecords(1);

		// handling of display modes
		viewPanel.initMolArrays(1, nMolsInRecord);
	}

	protected void setDebug() {}

	protected void setMarvinCursor() {}

	protected void initTransientC() {}

	public boolean isIncrementable() {
		return true;
	}

	public MDocStorage getStorage() {
		return docStorage;
	}

	/**
	 * Zero when no storage is attached.
	 */
	public int getNumRecords() {
		return (docStorage != null) ? docStorage.getSize() : 0;
	}

	/**
	 * Resizes storage, cell values and window scales to nRecords, and when shrinking reattaches
	 * frames and forgets geometry for cells past the kept records. With 2 molecules per record and
	 * a shrink from 5 to 3, numCommonCells is 6, so cells 6 and up lose their frames and
	 * rectangles.
	 */
	protected void setNumRecords(int nRecords) {
		int nMolsInRec = getNumMoleculesInRecord();
		int oldNumRecs = getNumRecords();
		int numCommonRecs = Math.min(nRecords, oldNumRecs);
		int numCommonCells = nMolsInRec * numCommonRecs;

		if (docStorage != null) {
			docStorage.setSize(nRecords);
		} else {
			docStorage = new MDocStorage(nRecords);
		}

		// Resizes cellValues to the new storage capacity before any later step writes into it.
		updateCapacity();

		// True when the count shrinks or stays the same.
		if (nRecords == numCommonRecs) {
			// if we are setting the number of records smaller than their previous
			// number, we have to discard the molecule view canvases,
			// windows in the records beyond the new record number.
			for (int i = molFrames.size() - 1; i >= 0; --i) {
				JFrame frm = (JFrame)molFrames.elementAt(i);
				ViewCanvas vcv = getViewCanvas(frm);
				int cellNum = vcv.getCellIndex();

				if (cellNum >= numCommonCells) {
					// discard the window. unregWindow is called in setWinmode
					setWinmode(0, cellNum);
				}
			}

			for (Enumeration e=molFrameRectangles.keys(); e.hasMoreElements();) {
				Integer index = (Integer)e.nextElement();

				if (index.intValue() >= numCommonCells) {
					molFrameRectangles.remove(index);
				}
			}
		}

		// Only the scales of the first numCommonCells cells survive; the loop below fills scales
		// for new records.
		float[] newWinScales = new float[nRecords * nMolsInRec];

		// keep the old window scales and discard those beyond the number of common records
		if (winScales != null) {
			System.arraycopy(winScales, 0, newWinScales, 0, numCommonCells);
		}

		winScales = newWinScales;

		// keep track of userdata
		double winScale = viewPanel.getWinScale();

		// Only records added by this call are initialized, from applet-style panel parameters
		// keyed by molecule cell index.
		for (int recNum=numCommonRecs; recNum<docStorage.getSize(); ++recNum) {
			for (int cellNum=0; cellNum<nMolsInRec; ++cellNum) {
				// initialize the user data of the new table cells from the parameters
				// of the current molecule cell index
				int cellIndex = recNum * nMolsInRec + cellNum;
				// The field key depends only on the position within a record, so passing the
				// position gives the same key as the full cell index.
				String fldKey = fieldKeyFromMolCellIndex(cellNum);
				String str;

				if ((str = viewPanel.getParameter("selection" + cellIndex)) != null) {
					docStorage.setSelectedAtoms(recNum, fldKey, str);
				}

				// set the atomSet sequence number strings
				for (int i=0; i<=63; ++i) {
					// E.g. cell index 3 and set 5 give "3.5", so the parameter looked up is
					// "set3.5|atomSet3.5"; set numbers 0 through 63 are tried.
					String seq = cellIndex + "" + "." + i;

					if ((str = viewPanel.getParameter("set" + seq + "|atomSet" + seq)) != null) {
						docStorage.setAtomSetSeq(recNum, fldKey, str, i);
					}
				}

				for (int i=0; i<=63; ++i) {
					String seq = cellIndex + "" + "." + i;

					if ((str = viewPanel.getParameter("bondSet" + seq)) != null) {
						docStorage.setBondSetSeq(recNum, fldKey, str, i);
					}
				}

				// set the scale for the cells
				winScales[cellIndex] = (float)winScale;
			}
		}
	}

	public int getNumMoleculesInRecord() {
		return molComponentIndices.length;
	}

	/**
	 * Stores the record's main document, then retitles any detached frames that show this record's
	 * molecule cells.
	 */
	protected void setMainDocumentInRecord(int recNum, MDocument doc) {
		docStorage.storeMainDoc(doc, recNum);

		int numMolsInRec = getNumMoleculesInRecord();

		for (int i=0; i<numMolsInRec; ++i) {
			int cellIndex = recNum * numMolsInRec + i;
			// The full cell index is passed, but fieldKeyFromMolCellIndex reduces it to the
			// position within the record.
			String fldKey = fieldKeyFromMolCellIndex(cellIndex);
			int frmIndex = findViewFrame(cellIndex);

			if (frmIndex >= 0) {
				// change the title of the frames so the view window titles change
				JFrame molFrm = (JFrame)molFrames.elementAt(frmIndex);

				try {
					MDocument mainDoc = docStorage.getDoc(recNum, fldKey, null);
					((CallbackIface)molFrm).callback("setTitle", mainDoc);

				} catch (MDocStorage.RecordUnavailableException e) {
					System.err.println("setMainDocumentInRecord(" + recNum + ", doc): "
						+ "cannot getDoc(" + recNum + ", " + fldKey + ")");

					// An unavailable record or a cancellation stops retitling the remaining cells;
					// an I/O failure only skips the current one.
					break;

				} catch (MDocStorage.CancellationException e) {
					break;

				} catch (IOException e2) {
					System.err.println("setMainDocumentInRecord(" + recNum + ", doc): "
						+ "cannot getDoc(" + recNum + ", " + fldKey + ")");

					continue;
				}
			}
		}
	}

	/**
	 * The table always starts at the first cell.
	 */
	public int getTopLeft() {
		return 0;
	}

	public void setTopLeft(int cellIndex) {
		System.err.println("setTopRow not implemented");
	}

	protected void initMainDocumentInRecord(int recNum, boolean forward) {}

	/**
	 * Returns null after reporting through the panel when loading is cancelled or fails with an
	 * I/O error; only an unavailable record is thrown to the caller.
	 */
	protected MDocument getMainDocumentInRecord(int recNum)
			throws MDocStorage.RecordUnavailableException {
		MDocument mainDoc = null;

		try {
			mainDoc = docStorage.getMainDoc(recNum, null);

		} catch (MDocStorage.CancellationException e) {
			viewPanel.error("Cannot get record because operation was cancelled", e);

		} catch (IOException e) {
			viewPanel.error("Cannot get document in record", e);
		}

		return mainDoc;
	}

	/**
	 * Returns null on I/O failure; molecule cell position 0 maps to a null field key.
	 */
	protected MDocument getDocument(int recNum, int molCellIndex, MProgressMonitor monitor)
			throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {
		String fldKey = fieldKeyFromMolCellIndex(molCellIndex);

		try {
			return docStorage.getDoc(recNum, fldKey, monitor);

		} catch (IOException e) {
			System.err.println("getDocument(" + recNum + ", " + molCellIndex + "): "
				+ "cannot getDoc(" + recNum + ", " + fldKey + ")");

			return null;
		}
	}

	/**
	 * Only index 0 itself takes the main-document path; every other index is stored under its
	 * field key.
	 */
	protected void setDocument(int recNum, int molCellIndex, MDocument doc) {
		if (molCellIndex == 0) {
			docStorage.storeMainDoc(doc, recNum);

		} else {
			String fldKey = fieldKeyFromMolCellIndex(molCellIndex);
			docStorage.storeDoc(doc, recNum, fldKey);
		}
	}

	protected void setMolPainter(int recNum, int molCellIndex, MolPainter molPainter) {
		String fldKey = fieldKeyFromMolCellIndex(molCellIndex);
		docStorage.setMolPainter(recNum, fldKey, molPainter);
	}

	/**
	 * The record is cellIndex / moleculesPerRecord, e.g. with 2 per record index 5 is record 2,
	 * position 1.
	 */
	public MolPainter getMolPainter(int cellIndex) {
		int recNum = cellIndex / getNumMoleculesInRecord();
		String fldKey = fieldKeyFromMolCellIndex(cellIndex);

		return docStorage.getMolPainter(recNum, fldKey);
	}

	public void setMolCenter(int cellIndex, DPoint3 p) {
		int recNum = cellIndex / getNumMoleculesInRecord();
		String fldKey = fieldKeyFromMolCellIndex(cellIndex);

		docStorage.setMolCenter(recNum, fldKey, p);
	}

	public DPoint3 getMolCenter(int cellIndex) {
		int recNum = cellIndex / getNumMoleculesInRecord();
		String fldKey = fieldKeyFromMolCellIndex(cellIndex);

		return docStorage.getMolCenter(recNum, fldKey);
	}

	/**
	 * Refreshes the table cell behind one molecule cell. With 2 molecules per record, index 3 is
	 * record 1, position 1, column molComponentIndices[1], and the flat slot is 1 * columnCount +
	 * that column.
	 */
	protected void repaintMolComponent(int cellIndex) {
		int nMolsInRec = getNumMoleculesInRecord();
		int recNum = cellIndex / nMolsInRec;
		int molCellNum = cellIndex - recNum * nMolsInRec;
		int tableColumn = molComponentIndices[molCellNum];

		try {
			String fldKey = fieldKeyFromMolCellIndex(cellIndex);
			MDocument doc = docStorage.getDoc(recNum, fldKey, null);

			// update molecule in the table
			int cellNum = recNum * cellTypes.length + tableColumn;

			// The slot is replaced only when storage now holds a different document object.
			if (cellValues[cellNum] != doc) {
				cellValues[cellNum] = doc;
			}

		} catch (MDocStorage.RecordUnavailableException e) {
			// Storage failures return without firing an update, so the table keeps showing the old
			// value.
			return;

		} catch (MDocStorage.CancellationException e) {
			return;

		} catch (IOException e) {
			return;
		}

		tableModel.fireTableCellUpdated(recNum, tableColumn);
	}

	/**
	 * Fires one change event per molecule column covering rows 0 to rowCount - 1, so every
	 * molecule cell is redrawn.
	 */
	protected void repaintMols() {
		int nRows = theTable.getRowCount();

		for (int i=0; i<molComponentIndices.length; ++i) {
			int tableColumn = molComponentIndices[i];
			TableModelEvent e = new TableModelEvent(tableModel, 0, nRows - 1, tableColumn);
			tableModel.fireTableChanged(e);
		}
	}

	/**
	 * Only a 1 x 1 visible size is accepted; any other size throws.
	 */
	protected void setVisibleSize(int width, int height) {
		if ((width != 1) || (height != 1)) {
			throw new IllegalArgumentException("Visible size cannot be set in SingleView.");
		}
	}

	/**
	 * Does nothing unless forced; then binds canvas i to molecule cell i of the first record,
	 * ignores storage failures, and refreshes record 0's cell values.
	 */
	protected void visibleCells(boolean force) {
		if (force) {
			int nMolsInRec = getNumMoleculesInRecord();

			try {
				for (int i=0; i<nMolsInRec; ++i) {
					viewPanel.setVisibleCanvas(i, i);
				}

			} catch (MDocStorage.RecordUnavailableException e) {
			} catch (MDocStorage.CancellationException e) {}

			showFields(0);
		}
	}

	/**
	 * After storing the main document, applies the stored selection and set sequences to each
	 * molecule cell of the record, then fits row heights to the panel.
	 */
	protected void molLoaded(MDocument mainDoc, int recNum) {
		int nMolsInRec = getNumMoleculesInRecord();

		if (mainDoc == null) {
			setMainDocumentInRecord(recNum, null);

		} else {
			setMainDocumentInRecord(recNum, mainDoc);

			for (int molCellNum=0; molCellNum<nMolsInRec; ++molCellNum) {
				String fldKey = fieldKeyFromMolCellIndex(molCellNum);
				// Read before loading the document because it is cleared after being applied.
				int[] selAtoms = docStorage.getSelectedAtoms(recNum, fldKey);
				MDocument doc = null;

				try {
					doc = docStorage.getDoc(recNum, fldKey, null);

				} catch (MDocStorage.RecordUnavailableException e) {
					throw JavaLangUtil.newRuntimeException(e);

				} catch (MDocStorage.CancellationException e) {
					// Cancellation returns at once, skipping the remaining cells and resizeRows.
					return;

				} catch (IOException e) {
					throw JavaLangUtil.newRuntimeException(e);
				}

				Molecule[] molecules = (doc != null) ? doc.getPrimaryMolecules() : null;

				if ((molecules != null) && (selAtoms != null)) {
					for (int k=0; k<selAtoms.length; ++k) {
						int selAtom = selAtoms[k];

						for (int i=0; i<molecules.length; ++i) {
							// if the atom number is in the range
							if ((selAtom >= 0) && (selAtom < molecules[i].getNodeCount())) {
								molecules[i].getAtom(selAtom).setSelected(true);
							}
						}
					}
				}

				// set the stored selected atoms to null
				docStorage.setSelectedAtoms(recNum, fldKey, (int[])null);

				if (molecules != null) {
					doSetSetSeqs(molecules, recNum, molCellNum);
				}
			}
		}

		resizeRows();
	}

	/**
	 * Applies the set number to the atom in every primary molecule and repaints the canvas when
	 * the document is loaded; when loading was cancelled or gave no document, the request is kept
	 * in storage instead.
	 */
	public void setAtomSetSeq(int cellIndex, int atomId, int setNum) {
		int nRecords = getNumRecords();
		int nMolsInRec = getNumMoleculesInRecord();
		int recNum = cellIndex / nMolsInRec;
		int molCellNum = cellIndex - recNum * nMolsInRec;
		String fldKey = fieldKeyFromMolCellIndex(molCellNum);
		MDocument doc = null;

		try {
			doc = getDocument(recNum, molCellNum, null);

		} catch (MDocStorage.RecordUnavailableException e) {
			viewPanel.error("Cannot set atom set sequence numbers in non-existent record", e);

			return;
		} catch (MDocStorage.CancellationException e) {
			doc = null;
		}

		if (doc != null) {
			Molecule[] molecules = doc.getPrimaryMolecules();

			for (int i=0; i<molecules.length; ++i) {
				molecules[i].getAtom(atomId).setSetSeq(setNum);
			}

			ViewCanvas vc = getCanvas(cellIndex);

			if (vc != null) {
				vc.repaint();
			}

		} else {
			docStorage.setAtomSetSeq(recNum, fldKey, atomId, setNum);
		}
	}

	/**
	 * Same flow as setAtomSetSeq but for the bond between two atoms, found through the molecule's
	 * bond table.
	 */
	public void setBondSetSeq(int cellIndex, int atom1, int atom2, int setNum) {
		// Ordering the pair keeps storage keys consistent, e.g. (7, 3) is stored as (3, 7).
		if (atom2 < atom1) {
			int temp = atom2;
			atom2 = atom1;
			atom1 = temp;
		}

		int nRecords = getNumRecords();
		int nMolsInRec = getNumMoleculesInRecord();
		int recNum = cellIndex / nMolsInRec;
		int molCellNum = cellIndex - recNum * nMolsInRec;
		String fldKey = fieldKeyFromMolCellIndex(molCellNum);
		MDocument doc = null;

		try {
			doc = getDocument(recNum, molCellNum, null);

		} catch (MDocStorage.RecordUnavailableException e) {
			viewPanel.error("Cannot set bond set sequence numbers in non-existent record", e);

			return;
		} catch (MDocStorage.CancellationException e) {
			doc = null;
		}

		if (doc != null) {
			Molecule[] molecules = doc.getPrimaryMolecules();

			for (int i=0; i<molecules.length; ++i) {
				int[][] btab = molecules[i].getBtab();
				molecules[i].getBond(btab[atom1][atom2]).setSetSeq(setNum);
			}

			ViewCanvas vc = getCanvas(cellIndex);

			if (vc != null) {
				vc.repaint();
			}

		} else {
			docStorage.setBondSetSeq(recNum, fldKey, atom1, atom2, setNum);
		}
	}

	/**
	 * Unlike the per-atom and per-bond variants, this covers every bond of all non-empty
	 * molecules, not only primary ones.
	 */
	public void setBondSetSeqAll(int cellIndex, int setNum) {
		int nRecords = getNumRecords();
		int nMolsInRec = getNumMoleculesInRecord();
		int recNum = cellIndex / nMolsInRec;
		int molCellNum = cellIndex - recNum * nMolsInRec;
		String fldKey = fieldKeyFromMolCellIndex(molCellNum);
		MDocument doc = null;

		try {
			doc = getDocument(recNum, molCellNum, null);

		} catch (MDocStorage.RecordUnavailableException e) {
			viewPanel.error("Cannot set bond set sequence numbers in non-existent record", e);

			return;
		} catch (MDocStorage.CancellationException e) {
			doc = null;
		}

		if (doc != null) {
			Molecule[] molecules = doc.getAllNonEmptyMolecules();

			for (int i=0; i<molecules.length; ++i) {
				for (int j=0; j<molecules[i].getBondCount(); ++j) {
					molecules[i].getBond(j).setSetSeq(setNum);
				}
			}

			ViewCanvas vc = getCanvas(cellIndex);

			if (vc != null) {
				vc.repaint();
			}

		} else {
			docStorage.setBondSetSeqAll(recNum, fldKey, setNum);
		}
	}

	/**
	 * Applies set sequences kept in storage to the molecules, then fills unset palette entries
	 * through the panel's shared painter state.
	 */
	private void doSetSetSeqs(Molecule[] molecules, int recNum, int molCellNum) {
		String fldKey = fieldKeyFromMolCellIndex(molCellNum);
		docStorage.doSetSetSeqs(molecules, recNum, fldKey);

		for (int i=0; i<molecules.length; ++i) {
			viewPanel.painterCommon.fillUnsetSetPaletteInDoc(molecules[i]);
		}
	}

	protected void setWinScale(double scale) {
		if (winScales != null) {
			for (int i = 0; i < winScales.length; ++i) {
				winScales[i] = (float) scale;
			}
		}
	}

	protected void setWinScale(int cellIndex, double scale) {
		winScales[cellIndex] = (float)scale;
	}

	/**
	 * Enables or disables the detach action of each molecule column's editor;
	 * setCellRendererInColumn gives those columns MoleculeCellEditor instances, which are
	 * ViewCanvas objects.
	 */
	protected void setDetachable(boolean isDetachable) {
		for (int i=0; i<molComponentIndices.length; ++i) {
			int tableColumn = molComponentIndices[i];
			TableColumn column = theTable.getColumnModel().getColumn(tableColumn);
			column.getCellRenderer();
			ViewCanvas cellEditor = (ViewCanvas)column.getCellEditor();
			cellEditor.getWindowAction().setEnabled(isDetachable);
		}
	}

	/**
	 * Mode 1 detaches a molecule cell into its own frame; mode 0 puts a detached cell back into
	 * the table. Other modes only repaint.
	 */
	protected void setWinmode(int winmode, int cellIndex) {
		int frmIndex = findViewFrame(cellIndex);
		JFrame molFrm = (frmIndex >= 0) ? (JFrame)molFrames.elementAt(frmIndex) : null;

		if (winmode == 1 /* M_DETACHED */) {
			int nMolsInRec = getNumMoleculesInRecord();
			int recNum = cellIndex / nMolsInRec;
			int molCellNum = cellIndex - recNum * nMolsInRec;
			String fldKey = fieldKeyFromMolCellIndex(molCellNum);
			MolPainter drawState = docStorage.getMolPainter(recNum, fldKey);
			MDocument cellContent = null;

			try {
				cellContent = getDocument(recNum, molCellNum, null);

			} catch (MDocStorage.RecordUnavailableException e) {
				viewPanel.error("Cannot set window mode for non-existent record", e);
				return;

			} catch (MDocStorage.CancellationException e) {
				return;
			}

			// The detached canvas is built from the stored document, painter and center, so it
			// starts in the same state as the table cell.
			ViewCanvas vc = new ViewCanvas(viewPanel, cellContent, drawState, cellIndex);
			vc.setCenter(docStorage.getMolCenter(recNum, fldKey));

			MDocument doc = cellContent;

			if (doc != null) {
				if (molFrm == null) {
					CallbackIface mme = null;

					try {
						// The frame is loaded as a module and configured only through callbacks,
						// in the order setIndex, setViewPanel, init, setTitle.
						mme = (CallbackIface)MarvinModule.load("view.swing.MViewFrame", viewPanel);

					} catch (SecurityException e) {
						viewPanel.firewallError(e, null);
					}

					if (mme != null) {
						mme.callback("setIndex", new Integer(cellIndex));
						mme.callback("setViewPanel", viewPanel);
						mme.callback("init", null);
						mme.callback("setTitle", cellContent);
					}

					molFrm = (JFrame)mme;
					// Registering the frame lets findViewFrame locate it for retitling and
					// reattaching.
					setFrame(cellIndex, molFrm);
				}

				vc.setReqScale(winScales[cellIndex]);
			}

			if (molFrm != null) {
				// disable the molecule view in the table
				removeCellFromPanel(cellIndex);
				Font panelFont = viewPanel.getFont();
				molFrm.getContentPane().setFont(panelFont);
				((CallbackIface)molFrm).callback("setViewCanvas", vc);
				molFrm.pack();

				// Geometry saved at the last reattach overrides the packed size.
				Rectangle rec = (Rectangle)molFrameRectangles.get(new Integer(cellIndex));

				if (rec != null) {
					molFrm.setLocation(rec.x, rec.y);
					molFrm.setSize(new Dimension(rec.width, rec.height));
				}

				ViewCanvas vcOrig = getCanvasInTable(cellIndex);

				if (vcOrig != null) {
					vcOrig.setEnabled(false);
				}

				// the molFrame window will be opened with the ViewCanvas
				// show the frame
				viewPanel.showWindow(molFrm);
				ViewPanel.changeFocus(molFrm);
			}

		} else if ((winmode == 0 /* M_TABBED */) && (molFrm != null)) {
			// save window location
			Point loc = molFrm.getLocation();
			Dimension size = molFrm.getSize();
			Rectangle rec = new Rectangle(loc.x, loc.y, size.width, size.height);
			molFrameRectangles.put(new Integer(cellIndex), rec);

			ViewCanvas vc = getViewCanvas(molFrm);

			// put the molecule view back to the table
			int numMolsInRec = getNumMoleculesInRecord();
			int recordIndex = cellIndex / numMolsInRec;
			int molIndex = cellIndex - recordIndex * numMolsInRec;
			// Re-enables the table's canvas for this cell before the frame is unregistered and
			// dropped from molFrames.
			addCanvasAgain(recordIndex, molIndex);
			viewPanel.validate();

			// this will eliminate the window
			if (molFrm != null) {
				viewPanel.unregWindow(molFrm);
				setFrame(cellIndex, null);
			}
		}

		viewPanel.repaint();
	}

	public JFrame getFrame(int cellIndex) {
		int frmIndex = findViewFrame(cellIndex);
		return (frmIndex >= 0) ? (JFrame)molFrames.elementAt(frmIndex) : null;
	}

	/**
	 * Replaces the frame registered for the cell, removes it when frm is null, or appends a new
	 * one.
	 */
	private void setFrame(int cellIndex, JFrame frm) {
		int frmIndex = findViewFrame(cellIndex);

		if (frmIndex >= 0) {
			if (frm != null) {
				molFrames.setElementAt(frm, frmIndex);

			} else {
				molFrames.removeElementAt(frmIndex);
			}

		} else if (frm != null) {
			molFrames.addElement(frm);
		}
	}

	/**
	 * Firing a structure change makes JTable rebuild its columns, which loses their renderers and
	 * editors, so every column is set up again afterwards.
	 */
	protected void updateRecord(int cellIndex) {
		// add string options to text columns from the current record
		showFields(cellIndex);

		tableModel.fireTableStructureChanged();

		// add cell renderers and editors
		for (int i=0; i<cellTypes.length; ++i) {
			setCellRendererInColumn(i);
		}
	}

	/**
	 * Destroys any ViewCanvas renderer or editor the column holds, then installs new ones by type.
	 * Molecule columns share one renderer but each gets its own editor; text columns follow the
	 * column's wrap flag.
	 */
	private void setCellRendererInColumn(int tableColumn) {
		TableColumn column = theTable.getColumnModel().getColumn(tableColumn);
		TableCellRenderer cellRenderer = column.getCellRenderer();

		if ((cellRenderer != null) && (cellRenderer instanceof ViewCanvas)) {
			destroyViewCanvas((ViewCanvas)cellRenderer);
		}

		TableCellEditor cellEditor = column.getCellEditor();

		if ((cellEditor != null) && (cellEditor instanceof ViewCanvas)) {
			destroyViewCanvas((ViewCanvas)cellEditor);
		}

		if (cellTypes[tableColumn] == T_MOLECULE) {
			column.setCellRenderer(moleculeCellRenderer);
			MoleculeCellEditor cellEd = new MoleculeCellEditor(viewPanel);
			cellEd.getWindowAction().setEnabled(viewPanel.isDetachable());
			column.setCellEditor(cellEd);

		} else {
			TextCellRenderer tr = new TextCellRenderer();
			tr.setLineWrap(columnLineWrap[tableColumn]);
			column.setCellRenderer(tr);

			TextCellEditor cellEd = new TextCellEditor();
			cellEd.setLineWrap(columnLineWrap[tableColumn]);
			column.setCellEditor(cellEd);
		}
	}

	/**
	 * Keeps the flag in columnLineWrap because the column rebuild below recreates renderers from
	 * it.
	 */
	private void setLineWrapInColumn(int tableColumn, boolean lineWrap) {
		columnLineWrap[tableColumn] = lineWrap;

		TableColumn column = theTable.getColumnModel().getColumn(tableColumn);
		column.getCellRenderer();
		column.getCellEditor();

		tableModel.fireTableStructureChanged();

		// add cell renderers and editors
		for (int i=0; i<cellTypes.length; ++i) {
			setCellRendererInColumn(i);
		}
	}

	/**
	 * Fills the record's row of cellValues: molecule columns load the document whose field key is
	 * the column option, and text columns are derived from the main molecule's properties.
	 */
	private void showFields(int recNum) {
		// the starred column will show all the text fields in the molecule
		MDocument mainDoc = null;

		try {
			mainDoc = getMainDocumentInRecord(recNum);

		} catch (MDocStorage.RecordUnavailableException e) {}

		Molecule mol = (mainDoc != null) ?
			(Molecule)mainDoc.getMainMoleculeGraph() : null;
		StringBuffer sb = new StringBuffer();

		// Shared across all columns so a property shown by one column is not listed again by a
		// later wildcard column.
		Hashtable shownFields = new Hashtable();
		int nMolsInRec = getNumMoleculesInRecord();

		for (int i=0; i<cellTypes.length; ++i) {
			String opt = cellOptions[i];

			boolean open = false;
			boolean close = false;

			if (opt != null) {
				// "[*" opens, "*]" closes and "[*]" does both; any other option is a plain
				// property key.
				open = opt.equals("[*") || opt.equals("[*]");
				close = opt.equals("*]") || opt.equals("[*]");
			}

			if (cellTypes[i] == T_MOLECULE) {
				MDocument doc = null;

				try {
					doc = docStorage.getDoc(recNum, opt, null);

				} catch (MDocStorage.RecordUnavailableException e) {
					throw JavaLangUtil.newRuntimeException(e);

				} catch (MDocStorage.CancellationException e) {
					// Cancellation stops filling the remaining columns of the record.
					break;

				} catch (IOException e) {
					throw JavaLangUtil.newRuntimeException(e);
				}

				cellValues[recNum * cellTypes.length + i] = doc;

			} else {
				// TYPE_TEXT
				String text = (mol != null) ?
					textFieldValue(mol, recNum, i, open, close, shownFields) : "";

				cellValues[recNum * cellTypes.length + i] = text;
			}
		}
	}

	/**
	 * A plain key returns that single property. Otherwise joins "key = value" lines for String
	 * properties not yet shown and not named by any text column, skipping $REGNO.
	 */
	private String textFieldValue(Molecule mol, int recNum, int cellNum, boolean openBr,
			 boolean closeBr, Hashtable shownFieldKeys) {
		String key = cellOptions[cellNum];

		if ((key != null) && !key.equals("*") && !openBr && !closeBr) {
			shownFieldKeys.put(key, Boolean.TRUE);
			return mol.getProperty(key);
		}

		StringBuffer sb = new StringBuffer();
		boolean dumping = false;

		for (int i=0; i<mol.getPropertyCount(); ++i) {
			String propKey = mol.getPropertyKey(i);

			if (propKey.equalsIgnoreCase("$REGNO")) {
				continue;
			}

			// With an opening bracket, properties are skipped up to and including the one named by
			// the previous column; with properties A, B, C, D and previous option "B", only C and
			// D can be listed. In the first column no previous key exists, so nothing is
			// collected.
			if (openBr && !dumping) {
				if ((cellNum != 0) && propKey.equals(cellOptions[cellNum - 1])) {
					dumping = true;
				}

			} else if (closeBr && (cellNum < (cellOptions.length - 1)) &&
							propKey.equals(cellOptions[cellNum + 1])) {
				break;

			} else if ((shownFieldKeys.get(propKey) == null) && (findCellL(propKey) < 0)) {
				Object propVal = mol.getPropertyObject(propKey);

				if (propVal instanceof String) {
					if (sb.length() != 0) {
						sb.append('\n');
					}

					sb.append(propKey);
					sb.append(" = ");
					sb.append(propVal.toString());
					shownFieldKeys.put(propKey, Boolean.TRUE);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Index of the first text column whose option equals the name, or -1.
	 */
	private int findCellL(String name) {
		for (int i=0; i<cellTypes.length; ++i) {
			if (cellTypes[i] == T_TEXT) {
				String option = cellOptions[i];

				if ((option != null) && option.equals(name)) {
					return i;
				}
			}
		}

		return -1;
	}

	public void setAnimated(int cellIndex, boolean value) {
		moleculeCellRenderer.setAnimated(cellIndex, value);
	}

	/**
	 * A detached frame's canvas takes priority over the in-table one.
	 */
	public ViewCanvas getCanvas(int cellIndex) {
		JFrame molFrm = null;
		ViewCanvas vc = null;
		molFrm = getFrame(cellIndex);

		if (molFrm == null) {
			vc = getCanvasInTable(cellIndex);

		} else {
			vc = getViewCanvas(molFrm);
		}

		return vc;
	}

	/**
	 * Returns the active molecule editor when it is editing this cell, otherwise the renderer's
	 * animated canvas for it, which may be null.
	 */
	private ViewCanvas getCanvasInTable(int cellNum) {
		if (theTable.isEditing()) {
			TableCellEditor ed = theTable.getCellEditor();

			if (ed instanceof MoleculeCellEditor) {
				MoleculeCellEditor moleculeCellEditor = (MoleculeCellEditor)ed;

				if (moleculeCellEditor.getCellIndex() == cellNum) {
					return moleculeCellEditor;
				}
			}
		}

		return moleculeCellRenderer.getAnimatedCanvas(cellNum);
	}

	public int getVisibleRows() {
		return getNumRecords();
	}

	public int getVisibleCols() {
		return getNumMoleculesInRecord();
	}

	protected void removeCellFromPanel(int cellIndex) {
		ViewCanvas vcOrig = getCanvasInTable(cellIndex);

		if (vcOrig != null) {
			vcOrig.setEnabled(false);
		}
	}

	protected void addCanvasAgain(int recNum, int molCellNum) {
		int nMolsInRec = getNumMoleculesInRecord();
		int cellIndex = recNum * nMolsInRec + molCellNum;

		// re-enable the molecule view in the table
		ViewCanvas vcOrig = getCanvasInTable(cellIndex);

		if (vcOrig != null) {
			vcOrig.setEnabled(true);
		}
	}

	/**
	 * Always reports success after starting the cell's animation with its configured length.
	 */
	public boolean setSelectedCellIndex(int cellIndex) {
		viewPanel.setAnimated(cellIndex, viewPanel.getAnimLength(cellIndex));

		return true;
	}

	/**
	 * Redraws only the table cell of that molecule cell.
	 */
	public void unselectMoleculeCell(int cellIndex) {
		int nMolsInRec = getNumMoleculesInRecord();
		int recNum = cellIndex / nMolsInRec;
		int molCellNum = cellIndex - nMolsInRec * recNum;
		int tableColumn = molComponentIndices[molCellNum];
		TableModelEvent e = new TableModelEvent(tableModel, recNum, recNum, tableColumn);
		tableModel.fireTableChanged(e);
	}

	/**
	 * get molecule cell index from a table cell index, -1 for non-molecule cells
	 */
	public int molCellIndexFromCellIndex(int cellIndex) {
		// With columns M, T, M, index 5 is row 1, column 2; two molecule columns up to column 2
		// give position 1, so the result is 1 * 2 + 1 = 3.
		int row = cellIndex / cellTypes.length;
		int column = cellIndex - (row * cellTypes.length);

		if (cellTypes[column] != T_MOLECULE) {
			return -1;
		}

		int molCellIndex = -1;

		for (int i=0; i<=column; ++i) {
			if (cellTypes[i] == T_MOLECULE) {
				++molCellIndex;
			}
		}

		return (row * getNumMoleculesInRecord()) + molCellIndex;
	}

	/**
	 * get the record index from a molecule cell index
	 */
	public int recordIndexFromMolCellIndex(int molCellNum) {
		return molCellNum / getNumMoleculesInRecord();
	}

	/**
	 * get molecule component field key from cell index
	 */
	public String fieldKeyFromMolCellIndex(int molCellIndex) {
		// Position 0 gives null; any other position gives its column's option, e.g. with options
		// {null, "prod"} and 2 per record, index 3 gives "prod".
		int nMolsInRec = getNumMoleculesInRecord();
		int recIndex = molCellIndex / nMolsInRec;
		int cellNum = molCellIndex - recIndex * nMolsInRec;

		return (cellNum == 0) ? null : cellOptions[molComponentIndices[cellNum]];
	}

	/**
	 * Keeps values of the rows both sizes share, e.g. with 3 columns and capacity 4 to 8, 12
	 * values are copied into a 24-slot array.
	 */
	private void updateCapacity() {
		int oldNumRecs = (cellValues != null) ? cellValues.length / cellTypes.length : 0;
		int newNumRecs = docStorage.getCapacity();

		if (oldNumRecs == newNumRecs) {
			return;
		}

		int saveNumRecs = Math.min(oldNumRecs, newNumRecs);
		Object[] newCellValues = new Object[newNumRecs * cellTypes.length];

		if (saveNumRecs != 0) {
			System.arraycopy(cellValues, 0, newCellValues, 0, saveNumRecs * cellTypes.length);
		}

		cellValues = newCellValues;
	}

	public void componentResized(ComponentEvent e) {
		// resize table rows
		if (e.getSource() == scrollPane) {
			resizeRows();
		}
	}

	public void componentMoved(ComponentEvent e) {}

	public void componentShown(ComponentEvent e) {}

	public void componentHidden(ComponentEvent e) {}

	/**
	 * Both press and release are checked because which of them is the popup trigger depends on the
	 * platform.
	 */
	public void mousePressed(MouseEvent e) {
		handlePopupTrigger(e, true);
	}

	public void mouseReleased(MouseEvent e) {
		handlePopupTrigger(e, false);
	}

	public void mouseClicked(MouseEvent e) {}

	public void mouseEntered(MouseEvent e) {}

	public void mouseExited(MouseEvent e) {}

	/**
	 * The column for "wrapLinesColumn" is the Integer target attached to the action in showPopup.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		if (cmd.equals("wrapLinesColumn")) {
			setLineWrapInColumn(((Integer)wrapLinesColumnAction.getCurrentTarget()).intValue(),
				wrapLinesColumnAction.isSelected());

		} else if (cmd.equals("wrapLinesAllOn")) {
			for (int i=0; i<cellTypes.length; ++i) {
				setLineWrapInColumn(i, true);
			}

		} else if (cmd.equals("wrapLinesAllOff")) {
			for (int i=0; i<cellTypes.length; ++i) {
				setLineWrapInColumn(i, false);
			}
		}
	}

	/**
	 * On a table cell, selects and starts editing it, then shows the wrap popup; if none applies,
	 * forwards the event to the molecule editor so it can show its own popup.
	 */
	private void handlePopupTrigger(MouseEvent e, boolean pressed) {
		Object src = e.getSource();
		JTable table = theTable;
		JTableHeader tableHeader = table.getTableHeader();

		if (e.isPopupTrigger()) {
			Point p = e.getPoint();

			if (src == table) {
				int rowIndex = table.rowAtPoint(p);
				int colIndex = table.columnAtPoint(p);
				table.setRowSelectionInterval(rowIndex, rowIndex);
				table.setColumnSelectionInterval(colIndex, colIndex);
				table.editCellAt(rowIndex, colIndex);

				if (!showPopup(e, colIndex)) {
					// if the MoleculeCellEditor has a popup, forward the
					// event to the cell editor
					Rectangle cellRect = table.getCellRect(rowIndex, colIndex, false);
					TableCellEditor cellEd = table.getCellEditor(rowIndex, colIndex);

					if (cellEd instanceof MoleculeCellEditor) {
						MoleculeCellEditor mcellEd = (MoleculeCellEditor)cellEd;
						// Coordinates are made relative to the cell, e.g. a click at (250, 130) in
						// a cell at (200, 100) becomes (50, 30).
						MouseEvent ev = new MouseEvent(mcellEd, e.getID(), e.getWhen(),
							e.getModifiers(), p.x - cellRect.x, p.y - cellRect.y,
							e.getClickCount(), true);

						if (pressed) {
							mcellEd.mousePressed(ev);

						} else {
							mcellEd.mouseReleased(ev);
						}
					}
				}

			} else if (src == tableHeader) {
				// On the header only the wrap popup is offered.
				showPopup(e, tableHeader.columnAtPoint(p));
			}
		}
	}

	/**
	 * Only text columns get menu items, so molecule columns return false and leave the event to
	 * the cell editor.
	 */
	private boolean showPopup(MouseEvent e, int colIndex) {
		final int vOffset = 44;

		JPopupMenu popup = new JPopupMenu();

		if (cellTypes[colIndex] == T_TEXT) {
			JMenu subMenu = SwingUtil.createMenu(RESOURCES, "wrapLinesMenuLabel", false);
			popup.add(subMenu);
			wrapLinesColumnAction.setSelected(columnLineWrap[colIndex]);
			wrapLinesColumnAction.addTo(subMenu, vOffset, new Integer(colIndex));
			subMenu.addSeparator();
			wrapLinesAllOnAction.addTo(subMenu, vOffset, null);
			wrapLinesAllOffAction.addTo(subMenu, vOffset, null);
		}

		if (popup.getComponentCount() == 0) {
			return false;
		}

		popup.show(e.getComponent(), e.getX(), e.getY());
		currentPopup = popup;

		return true;
	}

	/**
	 * Splits the visible height below the header evenly among records, e.g. 400 px height, 20 px
	 * header, 2 records and margin 1 give rows of 189 px. A non-positive result leaves the row
	 * height unchanged.
	 */
	private void resizeRows() {
		// set row height
		Dimension size = scrollPane.getSize();
		int numRecs = getNumRecords();
		Dimension headerSize = theTable.getTableHeader().getSize();
		int margin = theTable.getRowMargin();
		int rowHeight = (size.height - headerSize.height) / numRecs - margin;
		if (rowHeight <= 0) {
			return;
		}
		theTable.setRowHeight(rowHeight);
	}

	/**
	 * Linear search of molFrames by each frame canvas's cell index; -1 when the cell is not
	 * detached.
	 */
	private int findViewFrame(int cellIndex) {
		for (int i=0; i<molFrames.size(); ++i) {
			// molFrames always contain JFrame objects
			JFrame frm = (JFrame)molFrames.elementAt(i);
			ViewCanvas vcv = getViewCanvas(frm);

			if (vcv.getCellIndex() == cellIndex) {
				return i;
			}
		}

		return -1;
	}

	private static ViewCanvas getViewCanvas(JFrame frm) {
		return (ViewCanvas)frm.getContentPane().getComponent(0);
	}

	/**
	 * The command strings must match those tested in actionPerformed.
	 */
	private void initActions() {
		wrapLinesAllOnAction = new MAction("wrapLinesAllOn",
			RESOURCES.getString("wrapLinesAllOnLabel"));
		wrapLinesAllOnAction.addActionListener(this);

		wrapLinesAllOffAction = new MAction("wrapLinesAllOff",
			RESOURCES.getString("wrapLinesAllOffLabel"));
		wrapLinesAllOffAction.addActionListener(this);

		wrapLinesColumnAction = new ToggleButtonAction("wrapLinesColumn",
			RESOURCES.getString("wrapLinesColumnLabel"));
		wrapLinesColumnAction.addActionListener(this);
	}

	/**
	 * Class objects cached on first use by loadClass.
	 */
	static Class tableViewClass;
	static Class moleculeArrayClass;
	static Class stringClass;

	/**
	 * Converts a missing class into a NoClassDefFoundError.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Reads and writes TableView's arrays directly, so it depends on cellTypes, cellOptions and
	 * cellValues staying in step.
	 */
	private static class MTableModel extends AbstractTableModel {

		private final TableView tableView;

		private MTableModel(TableView tableView) {
			this.tableView = tableView;
		}

		/**
		 * Falls back to "structure" for molecule columns and "*" for text columns without an
		 * option.
		 */
		public String getColumnName(int column) {
			String cellOption = tableView.cellOptions[column];
			if (cellOption != null) {
				return cellOption;
			}

			return (tableView.cellTypes[column] == T_MOLECULE) ? "structure" : "*";
		}

		public int getRowCount() {
			return tableView.getNumRecords();
		}

		public int getColumnCount() {
			return tableView.cellTypes.length;
		}

		/**
		 * Molecule columns report the Molecule array class; all others report String.
		 */
		public Class getColumnClass(int columnIndex) {
			if (tableView.cellTypes[columnIndex] == T_MOLECULE) {
				return (moleculeArrayClass == null) ?
					(moleculeArrayClass = loadClass("[Lbeldetia.struc.Molecule;")) :
					moleculeArrayClass;

			} else {
				// all the other cells in the table will have string values
				return (stringClass == null) ?
					(stringClass = loadClass("java.lang.String")) :
					stringClass;
			}
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			return tableView.cellValues[rowIndex * tableView.cellTypes.length + columnIndex];
		}

		/**
		 * Every cell is editable, so the table's popup handler can always start an editor.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		/**
		 * Keeps the edited value in cellValues, then writes it through to the record: molecule
		 * cells store the document, and text cells with a plain key set that property on the main
		 * molecule. Wildcard and bracket columns are not written back.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// AbstractTableModel's own setValueAt does nothing, so the value is kept below.
			super.setValueAt(aValue, rowIndex, columnIndex);

			// keep the changed values in the cell array
			tableView.cellValues[rowIndex * tableView.cellTypes.length + columnIndex] = aValue;

			MDocument doc = null;
			Molecule mol = null;

			try {
				doc = tableView.getMainDocumentInRecord(rowIndex);

			} catch (MDocStorage.RecordUnavailableException e) {
				tableView.viewPanel.error("Cannot get non-existent record", e);
				return;
			}

			mol = (doc != null) ? (Molecule)doc.getMainMoleculeGraph() : null;
			String cellOption = tableView.cellOptions[columnIndex];
			int cellType = tableView.cellTypes[columnIndex];

			if (cellType == T_MOLECULE) {
				int nMolsInRec = tableView.getNumMoleculesInRecord();
				int molCellIndex = 0;

				// Counts molecule columns before this one to get its position within the record.
				for (int i=0; i<columnIndex; ++i) {
					if (tableView.cellTypes[i] == T_MOLECULE) {
						++molCellIndex;
					}
				}

				MDocument newDoc = null;

				if (aValue != null) {
					if (aValue instanceof MDocument) {
						newDoc = (MDocument)aValue;

					} else {
						// The value has already been written into cellValues when this throws.
						throw new IllegalArgumentException("cannot assign " + aValue +
							" to molecule cell");
					}
				}

				// setting the molecule in the first cell in the record
				if (molCellIndex == 0) {
					// Position 0 replaces the record's main document, which also retitles detached
					// frames.
					tableView.setMainDocumentInRecord(rowIndex, newDoc);

				} else if ((cellOption != null) && (cellOption.length() != 0)
					&& !cellOption.equals("*") && !cellOption.equals("[*")
					&& !cellOption.equals("*]") && !cellOption.equals("[*]")) {
					tableView.docStorage.storeDoc(newDoc, rowIndex, cellOption);
				}

			} else if ((cellType == T_TEXT) && (doc != null) && (cellOption != null)
					&& (cellOption.length() != 0) && !cellOption.equals("*")
					&& !cellOption.equals("[*") && !cellOption.equals("*]")
					&& !cellOption.equals("[*]")) {
				mol.setPropertyObject(cellOption, aValue);
			}
		}
	}
}
