/*
 * Displays molecules in a grid of cells, where each cell is one field of a record, and delegates
 * layout, painting and storage to a ViewHandler module loaded by name. molInit reads the applet
 * parameters and initializes the handler. The first start then passes the parameter strings to
 * loaders, whose results come back through callback("MolLoaderFinished") to molLoaded. molLoaded
 * builds an MDocument, gives it to the handler, and calls updateRecord to rebuild that record's
 * painters, atom selections and centers. An absolute cell index is record × molecules per record +
 * position; most methods split or build indices this way. The animator, the sketcher bridge, the
 * script runners and the print, save and clean modules are loaded on demand. moleculeSelections
 * and record updates are guarded by getMolPanelLock, and the tab scale by tabScaleLock.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * <p>Class implementing MarvinView functionality.</p>
 *
 * @see beldetia.marvin.common.swing.MolPanel
 */
public class ViewPanel extends MolPanel implements MouseListener {

  /**
   * Fixed serial version; readObject rebuilds the transient state that default deserialization
   * leaves empty.
   */
  private static final long serialVersionUID = 802342314015862847L;

  /**
   * Passed unchanged to the superclass constructor; no other code in this class reads it.
   */
  private static int[] MM_MAP = {0, 1, 3, 2, 4};

	/**
	 * Load strings per record, sized by initMolArrays and written by setMolString and setScript;
	 * startstop reads them once, then sets the field to null so a later restart loads nothing
	 * again.
	 */
	String[] molStrings = null;

	/**
	 * Value of the "mol" parameter; on the first start it is loaded with key -1, after the storage
	 * has been filled with nulls.
	 */
	private String molString = null;
	/**
	 * Script per record, filled by setScript or by a finished loader that carries a script, and
	 * run by execScript; initMolArrays sets it back to null.
	 */
	private Vector [] rasmolScripts = null;
	/**
	 * Atom selection per absolute cell index, created lazily by selectAtom. A null entry means
	 * nothing is selected; otherwise the entry holds Integer atom indices, optionally preceded by
	 * a Boolean that selects all atoms and turns the following integers into exceptions (see
	 * doSelect).
	 */
	private Vector [] moleculeSelections = null;
	/**
	 * Scripter modules cached per record by execScript, so each record loads its scripter once.
	 */
	private MarvinModule [] rasmolScripters = null;

	/**
	 * Null until the first molInit and again after destroy; most public methods call it without a
	 * null check.
	 */
	private ViewHandler viewHandler = null;

	/**
	 * Magnification; molInit sets 26.4 unless the parameter overrides it, and setWinScale forwards
	 * changes to the handler.
	 */
	private double winScale = 0.0;
	private int borderWidth = 0;
	/**
	 * Common scale for all cells; a value of zero or less makes getTabScale(int) use each cell's
	 * own best scale instead. Read and written under tabScaleLock, apart from the fast path in
	 * getTabScale(boolean).
	 */
	private double tabScale = -1.0;
	private boolean autoTabScale = false;
	/**
	 * When true, the next getTabScale(boolean) call clears it, computes the smallest best scale
	 * over all cells and stores that as the common scale.
	 */
	private boolean tabScaleCalcNeeded = false;

	private boolean animSynchronized;

	/**
	 * Set at the end of molInit; the first non-stop call to startstop loads the parameter
	 * molecules and clears it.
	 */
	private boolean startLoad;
	/**
	 * rows is a row limit (0 = none) and cols a column count, both from parameters; setVisibleSize
	 * can raise cols but never lowers it.
	 */
	private int rows, cols;

	/**
	 * Loaded on demand by getAnimator. Readers copy it to a local first, so the null check and the
	 * call that follows use the same reference.
	 */
	private MarvinModule animator = null;

	boolean selectable = true;

	/**
	 * Above 0 the edit-structure action is enabled (setEditMenuItems); exactly 2 makes a double
	 * click open the sketcher (openSketcher).
	 */
	private int editable = 0;
	private boolean importEnabled = true;

	/**
	 * Sketcher bridge, loaded by launchSketcher on first use; it is told about stop state and
	 * returned cells, and is released by destroySketcher or destroy.
	 */
	private CallbackIface skbridge = null;
	/**
	 * Absolute index of the selected cell, or -1. setSelectedCellIndex changes it only after the
	 * handler accepts the index; setSelectable(false) resets it to -1.
	 */
	private int selected;

	/**
	 * Labels for the menus and actions built here, looked up by key in initActions and the menu
	 * builders.
	 */
	static final ResourceBundle RESOURCES = getResourceBundle(ViewPanel.class.getName());

    public static final String BADP = "Bad applet parameter \"";

	private boolean detachable = true;

	/**
	 * Transient because a plain Object is not serializable; initTransient recreates it both after
	 * construction and after deserialization.
	 */
	transient Object tabScaleLock;
	/**
	 * Number of running getBestTabScale(MProgressMonitor) calls; while it is non-zero,
	 * getTabScale(true) returns the stored scale without taking the lock.
	 */
	private int tabScaleCalcInProgress = 0;

	/**
	 * Frame from the second constructor, passed to the handler's init in molInit; null for the
	 * first constructor.
	 */
	private JFrame molFrame0 = null;

	/**
	 * Actions owned by this panel: created in initActions, attached to listeners by
	 * addActionListenerToMyActions, and placed in menus by the menu builders.
	 */
	private MAction editStructureAction;
	private MAction animPlayAction;
	private MAction animRewindAction;
	private MAction animQuantSpinAction;
	private MAction printAllAction;
	private MAction printVisibleAction;
	private MAction printCellAction;
	private MAction saveAllAction;
	private MAction saveSelectedAction;

	/**
	 * Updated by keyPressed(int): each press sets one flag only if the key is that modifier, so
	 * any other key clears both.
	 */
	private boolean ctrlKeyPress = false;
	private boolean shiftKeyPress = false;
	
	/**
	* Constructor.
	*
	* @param applet an applet or <b>null</b>
	* @param flags panel flags
	*/

	public ViewPanel(Component applet, int flags, UserSettings settings) {
	  super(applet,flags,settings,MM_MAP,null);
	  // total counts every construction and live is decremented in finalize, so total − live is
	  // the number of panels already collected.
	  total++;
	  live++;
	  allowKeyListener(this, this);
	  // Only for flags equal to 3: the display option bits 0x38 are cleared and 0x18 set, e.g.
	  // options 0x3F become 0x07 | 0x18 = 0x1F.
	  if (flags == 3) setDispopts(getDispopts() & ~0x38 | 0x18, false, true);

	  // Order matters: the actions must exist before addActionListenerToMyActions attaches this
	  // panel to them, and initTransient creates the lock the tab scale methods synchronize on.
	  // The handler is still null here, so initTransient does not touch it.
	  initActions();
	  initTransient();
	  addActionListenerToMyActions(this);

	  navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	}

	/**
	 * Constructor.
	 */
    public ViewPanel(JFrame frame, MolPanel panel, int dim, Properties props) {
    	// dim is passed as the flags argument, so dim 3 gets the display option change of the
    	// other constructor. The frame is stored afterwards and used when molInit initializes the
    	// handler.
    	this((Component)panel,dim,null);
    	setProperties(props);
    	setDetachable(false);
    	molFrame0 = frame;
    }
    
    public String getAppletInfo() {
      return "MarvinView " + mver + ", (C) 1998-2007 Acme Labs";
    }

    public String getProgName() {
      return "MarvinView/Swing";
    }

    public String getAboutPath() {
      return "beldetia/marvin/help/about-view.html";
    }

	protected void molInit() throws Throwable {

	  // Clears components and action groups before the superclass re-initializes, so repeated
	  // molInit calls do not stack old cells or menu groups.
	  this.removeAll();
	  this.cleanupActionGroups();
	  super.molInit();
      if (animator != null) animator.modfunc("init");

	  // Defaults before the parameters are read: no row limit, one column, no selection.
	  rows = 0;
	  cols = 1;
	  selected = -1;
	  winScale = 26.4;
	  String s;
	  // A non-numeric value makes Double.valueOf throw NumberFormatException, which ends molInit.
	  if ((s = getParameter("winScale|mag")) != null) {
		winScale = Double.valueOf(s).doubleValue();
	  }
	  // tabScale and autoTabScale change only when their parameter is present; otherwise they keep
	  // their earlier values (tabScale starts at -1.0).
	  if ((s = getParameter("tabScale")) != null) {
	    tabScale = Double.valueOf(s).doubleValue();
	  }
	  if ((s = getParameter("autoTabScale")) != null) {
	    autoTabScale = isTrue(s);
	  }
	  if ((s = getParameter("rows")) != null) {
		rows = Integer.parseInt(s);
	  }
	  if ((s = getParameter("cols")) != null) {
		cols = Integer.parseInt(s);
	  }
	  if ((s = getParameter("border")) != null) {
		setBorderWidth(Integer.parseInt(s));
	  }
	  // Boolean.valueOf yields true only for "true" in any case; any other text, such as "yes",
	  // yields false.
	  if ((s = getParameter("selectable")) != null) {
		selectable = Boolean.valueOf(s).booleanValue();
	  }
	  if ((s = getParameter("editable")) != null) {
		setEditable(Integer.parseInt(s));
	  }
	  // The paste action is enabled or disabled at once; setEditMenuItems at the end applies the
	  // same flag again.
	  if ((s = getParameter("importEnabled")) != null) {
		importEnabled = Boolean.valueOf(s).booleanValue();	
		getPasteAction().setEnabled(importEnabled);
	  }
	  if ((s = getParameter("draggable")) != null) {
		setDraggable(Boolean.valueOf(s).booleanValue());
	  }
	  animSynchronized = false;
	  if ((s = getParameter("animSync")) != null) {
		animSynchronized = Boolean.valueOf(s).booleanValue();
	  }

	  // Help pages are resolved against the applet code base and set only in applet mode; a
	  // malformed URL throws out of molInit.
	  if (applet != null) {
        URL base = applet.getCodeBase();
		defaultHelpURL = new URL(base,
				"beldetia/marvin/help/view-index.html");
		defaultQuickHelpURL = new URL(base,
				"beldetia/marvin/help/view.html");
	  }

	  // A value like "GridBagView:abc" splits at the first colon into the handler name and the
	  // constructor argument "abc"; with no colon the argument is null, and without the parameter
	  // GridBagView is used.
	  String viewHandlerParam = null;
	  if ((s = getParameter("viewHandler")) != null) {
		int pos = s.indexOf(':');
		if (pos >= 0) {
		  viewHandlerParam = s.substring(pos + 1);
		  s = s.substring(0,pos);
		}
	  } else {
		s = "GridBagView";
	  }

	  // An existing handler is destructed and then initialized again below, not replaced, so the
	  // handler class is chosen only when molInit runs with no handler.
	  if (viewHandler != null) viewHandler.destruct();
	  else {
        // The handler is created by name from the view.swing package through its String
        // constructor.
        viewHandler = (ViewHandler)MarvinModule.load("view.swing." + s, new Class[] {String.class}, new Object[] {viewHandlerParam}, (MolPanel)this);
	  }

      // init must come before the selectedIndex, detachable and record count steps below, because
      // they all go through the handler.
      viewHandler.init(this, molFrame0);
	  if ((s = getParameter("selectedIndex")) != null) {
	    setSelectedCellIndex(Integer.parseInt(s));
	  }
	  // Arms startstop to load the parameter molecules on the next start.
	  startLoad = true;
	  if ((s = getParameter("detachable")) != null) {
		setDetachable(Boolean.valueOf(s).booleanValue());
	  }

	  int mc = viewHandler.getNumRecords();
	  // The plain spin parameter goes to index -1; spin0, spin1, … go to their record index.
	  // readSpin turns the text into numbers.
	  if ((s = getParameter("spin")) != null) setSpin(-1, readSpin(s));

	  if (mc > 0) {
		for (int i = 0; i < mc; i++) {
		  if ((s = getParameter("spin" + i)) != null) {
			setSpin(i, readSpin(s));
		  }
		  if ((s = getParameter("script" + i)) != null) {
			setScript(i, s);
		  }
		}
		// The plain script parameter is used for record 0 only when no script0 has already set a
		// script there.
		if ((rasmolScripts == null || rasmolScripts[0] == null) &&
			(s = getParameter("script")) != null) {
		  setScript(0, s);
		}
	  }

	  // Initialize panel
	  try {
		// Only an ArrayIndexOutOfBoundsException whose message is "512" is shown to the user. Any
		// such exception ends molInit here, without the display options event or the menu updates
		// below.
		visibleCells(true);
	  } catch (ArrayIndexOutOfBoundsException e) {
	    if (e.getMessage().equals("512")) {
	      error("Cannot display molecule cell(s) due to a limitation in the Java class library.\n" +
	      		"The number of cells or data fields is probably too large for the GridBagLayout class to handle.\n", e);
	    }
	    return;
	  }

	  // Runs after the cells exist, so the display options event and the menu state apply to the
	  // new layout.
	  fireDispoptsChange(0);
	  setEditMenuItems();
	  updateSaveAsMenu();
	}

	/**
	 * Called by the superclass molInit() routine in order to allocate
	 * arrays used internally by the class.
	 */

	public void initMolArrays(int length,int filter) {
	  // Each call drops selections, scripts and scripters, because they are indexed by record and
	  // the new length may differ.
	  molString = getParameter("mol");
	  molStrings = new String[length];
	  moleculeSelections = null;
	  rasmolScripts = null;
	  rasmolScripters = null;
	}

	/**
	 * Starts or stops the panel. On the first start the molecules given
	 * as parameters are loaded.
	 */

	public void startstop(boolean stop) {
	  // The fields are copied to locals because they are set to null before the loop, which still
	  // needs them.
	  String[] ms = molStrings;
	  String m = molString;
	  Vector [] rs = rasmolScripts;

	  // Loads once per molInit. The record count becomes ms.length when ms is longer or holds any
	  // string: with 3 records, 5 null entries grow it to 5; with 5 records, 3 null entries keep
	  // 5, but 3 entries with one string shrink it to 3.
	  if (startLoad && !stop && ms != null) {
		// shouldn't repeat this at next restart
		molStrings = null;
		molString = null;
		if (ms.length > viewHandler.getNumRecords() || !isEmpty(ms)) {
          viewHandler.setNumRecords(ms.length);
        }

		for (int i = 0; i < ms.length; i++) {
		  // Tells the loader whether record i has a script, so its result is routed to the script
		  // branch of MolLoaderFinished.
		  boolean hasScr = rs != null && rs[i] != null;
		  if (ms[i] != null) {
			startLoader(ms[i], null, i, hasScr);
		  }
		}

		// The storage is filled with nulls first, so the -1 load in MolLoaderFinished finds every
		// record free and fills them in order.
		if (m != null) {
            viewHandler.getStorage().fillWithNulls();
            startLoader(m, null, -1, rs != null && rs.length != 0 && rs[0] != null);
        }
		startLoad = false;
	  }

	  // The superclass runs after loading has started, for both start and stop.
	  super.startstop(stop);

      if (skbridge != null) skbridge.callback("setStopped", new Boolean(stop));

      // Stopping drops the script runner reference.
      if (stop) jscripter = null;
	}

    /**
     * True when every entry is null, and also for an empty array.
     */
    private static boolean isEmpty(String[] ms) {
	  boolean empty = true;
	  for (int i = 0; i < ms.length; i++) empty &= ms[i] == null;
	  return empty;
	}

	/**
	* This method returns true if molecule cells can be opened in a
	* separate window by double-clicking.
	*/
	public boolean isDetachable() { return detachable; }
	/**
	* Enables or disables opening molecule cells in a separate window
	* by double-clicking.
	* <p>
	* The default value of this is <b>true</b>.
	*/
	public void setDetachable(boolean b) {
      // Needs the handler to exist. Fires "detachable" with the old and new values.
      Boolean oo = new Boolean(detachable);
	  detachable = b;
      Boolean no = new Boolean(detachable);
	  viewHandler.setDetachable(b);
	  changeListeners.firePropertyChange("detachable", oo, no);
	}

	/**
	* Sets the window mode used when a molecule cell is opened.
	* <p>
	* <b>Parameters</b>:
	* <ul>
	* <li><b>winmode</b> the window mode
	* <li><b>index</b> is the index of the molecule cell. For -1 all
	* cells will use <b>winmode</b>.
	* </ul>
	*/
	public void setWinmode(int winmode,int index) {
	  // openViewer uses mode 1 to open a cell in its own window.
	  viewHandler.setWinmode(winmode, index);
	}

	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }

	public void mousePressed(MouseEvent e) {
	  // A disabled panel ignores the press; otherwise the remembered key state is reset.
	  if (!isEnabled()) return;
	  resetKeyPress();
	}
	public void mouseClicked(MouseEvent e) { }

	/**
	 * The handler of mouse release events; notifies the view handler
	 * when released over a molecule button.
	 */
	public void mouseReleased(MouseEvent e) {
		if (!isEnabled()) return;
		resetKeyPress();
		// Only releases over a MolButton reach the handler; from any other source a release just
		// resets the key state.
		if (e.getSource() instanceof MolButton) {
			MolButton source;
			source = (MolButton)e.getSource();
			viewHandler.mouseReleasedOver(source);
		}
	}

	/**
	 * The handler of key-releases
	 */
	public void keyReleased(KeyEvent e) {
	  int c = e.getKeyCode();
	  // Ends the key press started by keyPressed(int).
	  endKeyPress();
	}

	/**
	 * The handler of key-presses
	 */
	public void keyPressed(KeyEvent e) {
	  int c = e.getKeyCode();
	  // Navigation keys stop here and reach the handler only through the vk* commands in
	  // actionPerformed, which call keyPressed(int) directly.
	  switch (c) {
	  case KeyEvent.VK_DOWN:
	  case KeyEvent.VK_END:
	  case KeyEvent.VK_ENTER:
	  case KeyEvent.VK_HOME:
	  case KeyEvent.VK_LEFT:
	  case KeyEvent.VK_PAGE_DOWN:
	  case KeyEvent.VK_PAGE_UP:
	  case KeyEvent.VK_RIGHT:
	  case KeyEvent.VK_UP:
		return;
	  }
	  keyPressed(c);
	}
	private void keyPressed(int key) {
	  // The handler sees the key before the modifier flags are updated and the key press begins.
	  viewHandler.keyPressed(key);
	  ctrlKeyPress = key == KeyEvent.VK_CONTROL;
	  shiftKeyPress = key == KeyEvent.VK_SHIFT;
	  beginKeyPress();
	}

	/* not used here */

	public void keyTyped(KeyEvent e) { }

	/**
	 * The handler of various user-caused events, like the choise of one of
     * the menu items.
	 */
	public void actionPerformed(ActionEvent e) {
		// The superclass handles the event first, and the branches below still test the same
		// command.
		super.actionPerformed(e);
		Object eso = e.getSource();
		String eti;
		// Timer events carry no useful command, so the pending timer command is read from
		// nextTimerAction.
		eti = nextTimerAction;
		String eac = e.getActionCommand();
		if (eso instanceof Timer && eti != null) {
		  // The 9-character prefix "quantSpin" is stripped, so "quantSpin4" targets cell 4; a
		  // non-numeric rest prints the stack trace and returns.
		  if (eti.startsWith("quantSpin")) {
		    int cellIndex = 0;
		    try {
		      cellIndex = Integer.parseInt(eti.substring(9));
		    } catch (NumberFormatException ee) {
		      ee.printStackTrace();
		      return;
		    }
    		MarvinModule anim = animator;
    		// The animator gets [cell, "quantSpin"] only if that cell is animated and an animator
    		// is loaded.
    		if (cellIndex >= 0 && isAnimated(cellIndex) && anim != null) {
    		  Object [] args = new Object[2];
    		  args[0] = new Integer(cellIndex);
    		  args[1] = "quantSpin";
    		  anim.modfunc(args);
    		}
		  }
		  // Every timer event returns here, whatever its pending command was.
		  return;
		}
		if (eac == null) return;

		// relSelected is the position inside the record: selected 7 with 3 per record gives 7 −
		// 2·3 = 1. For -1 it stays -1, because -1 / 3 rounds toward zero to 0.
		int selected = getSelectedCellIndex();
		int numMoleculesInRecord = viewHandler.getNumMoleculesInRecord();
		int relSelected = selected - selected / numMoleculesInRecord * numMoleculesInRecord;
		MDocument selDoc = getSelectedDocument();
		// With exactly one cell and no selection, commands act on cell 0.
		if (selected < 0 && getMolCount() == 1) {
		  selected = relSelected = 0;
		  selDoc = getDocument(0);
		}
		Molecule selMol = (selDoc != null ? selDoc.getPrimaryMolecule() : null);
		ViewCanvas selCan = (selected >= 0 ? getCanvas(selected) : null);

		// "saveimgPOV" opens the POV dialog; any other suffix after the 7-character prefix,
		// lowercased, is the image format, e.g. "saveimgPNG" gives "png". The canvas gets "save"
		// or "post" to match the prefix.
		if (eac.startsWith("saveimg") || eac.startsWith("postimg")) {
		  String ac = eac.startsWith("saveimg") ? "save" : "post";
		  if (selMol == null || selMol.isEmpty()) showNoCellSelectedError();
		  else if (eac.equals("saveimgPOV"))
			showSaveImageDialog(selMol, null, "pov", ac, null, 0.0, null, null);
		  else {
			selCan.saveImage(eac.substring(7).toLowerCase(), ac);
		  }
		}
		else if (eac.startsWith("copy")) {
		  // "copyOle" copies as ole, "copySMILES" as smiles, and any other copy command as
		  // default; without a document nothing is copied.
		  if(selDoc != null){
		    try {
              String flavor = "default";
              if(eac.equals("copyOle")) flavor = "ole";
              else if(eac.equals("copySMILES")) flavor = "smiles";
              setMClipboardMol(selDoc,viewHandler.getMolPainter(selected),flavor);
            } catch (SecurityException ee) { firewallError(ee, null); }
		  }
		} else if (eac.equals("paste")) {
		  // The clipboard molecule replaces the selected record through molLoaded; nothing happens
		  // with no selection or an empty clipboard.
		  if (selected >= 0) {
		    try {
  			  Molecule m = getMClipboardMol();
  			  if(m != null) molLoaded(new Molecule [] { m }, selected);
		    } catch (SecurityException ee) { firewallError(ee, null); }
		  }
		} else if (eac.equals("msketch")) {
		  if (selected >= 0) { launchSketcher(selected); }
		  else { showNoCellSelectedError(); }
		} else if (eac.equals("openMSpace")) {
		  try { openMSpace(); } catch (Throwable exc) { error("Error opening MarvinSpace", exc); }
		}
		else if (eac.equals("source")) {
		  if (selected >= 0 && selMol != null){
			editSource(selDoc,selected, getPainter(selected));
		  } else {
		    showNoCellSelectedError();
		  }
		} else if (eac.equals("clean2d") || eac.equals("clean3d")) {
		  // The prefixed variants "clean2d-…" and "clean3d-…" map to the plain clean commands.
		  cleanActionPerformed(eac, selected);
		} else if (eac.startsWith("clean2d-")) {
		  cleanActionPerformed("clean2d", selected);
		} else if (eac.startsWith("clean3d-")) {
		  cleanActionPerformed("clean3d", selected);
		} else if (eac.equals("clean2dWedgeBonds")) {
		  clean2dWedgeBonds(selected);
		} else if (eac.equals("clean3dSelConf")) {
		  clean3dSelConf(selected);
		} else if (eac.startsWith("aromatize") || eac.equals("dearomatize")) {
		  try {
		    aromatize(eac, selected);
		  } catch (SecurityException ee) { firewallError(ee, null); }
		} else if (eac.equals("regenBonds")) {
		  // Bond regeneration is scheduled through startTimer with the cell index appended to the
		  // command.
		  if (selected >= 0) startTimer("regenBonds" + selected);
		  else {showNoCellSelectedError();}
		} else if (eac.equals("hydrogenize") || eac.equals("dehydrogenize")) {
		  try {
		    hydrogenize(eac, selected);
		  } catch (SecurityException ee) { firewallError(ee, null); }
		} else if (eac.equals("contractSgroup") || eac.equals("expandSgroup")) {
		  contractOrExpandSgroups(eac, selected);
	  	} else if (eac.equals("startrot") || eac.equals("stoprot")) {
		  // Starts only a cell that is not animated and stops only one that is. Stopping cell i is
		  // encoded as −i−1, e.g. cell 0 → "-1" and cell 4 → "-5", so cell 0 stays separate from
		  // its stop command.
		  boolean anim, start;
		  anim = false;
		  start = eac.equals("startrot");
		  if (selected >= 0)
			anim = isAnimated(selected);
		  if (start && !anim) {
			if (selected >= 0) animate(String.valueOf(selected));
			else { showNoCellSelectedError(); }
		  } else if (!start && anim) {
			if (selected >= 0) {
			  animate(String.valueOf(- selected - 1));
			} else {
			  showNoCellSelectedError();
			}
		  }
		  // The animation menu is refreshed for the selected cell after any change.
		  if (selected >= 0) setAnimated(selected, getAnimLength(selected));
		} else if (eac.equals("rewind")) {
		  // Sends the stop encoding for the selected cell, then rewinds its canvas if there is
		  // one.
		  animate(String.valueOf(- selected - 1));
		  if (selCan != null) selCan.rewind();
		} else if (eac.equals("quantSpin")) {
            // Deferred through a one-shot 20 ms Swing timer; its event comes back to this method
            // with the cell index carried in nextTimerAction.
            int delay = 20;
		    nextTimerAction = "quantSpin" + selected;
			Timer t = new Timer(delay, this);
		    t.setRepeats(false);
		    t.start();
		} else if (eac.equals("dragToSpin")) {
		    // The source must be a ToggleButtonAction. When it is switched off, an animated
		    // selected cell gets "stopSpin" from the animator.
		    ToggleButtonAction src = (ToggleButtonAction)e.getSource();
		    if (!src.isSelected()) {
		      MarvinModule anim = animator;
		      if (selected >= 0 && isAnimated(selected) && anim != null) {
		        Object [] args = new Object[2];
		        args[0] = new Integer(selected);
		        args[1] = "stopSpin";
		        anim.modfunc(args);
		      }
		    }
		} else if (eac.startsWith("plugin_")) {
		  pluginActionPerformed(eac, selected);
		} else if (eac.equals("printCell")) {
		  // The module is loaded and configured while the hourglass shows, and printing starts
		  // after the hourglass ends. A SecurityException while loading leaves pp null, so nothing
		  // prints.
		  beginHourglass();
		  CallbackIface pp = null;
		  try {
		    pp = (CallbackIface)MarvinModule.load("common.swing.Print", this);
		    if (pp != null) {
	          UserSettings pc = getUserSettings();
              pp.callback("setAtomSize", new Double(pc.getAtomSize()));
              pp.callback("setBondSpacing", new Double(getBondSpacing()));
              pp.callback("setDispopts", new Integer(getDispopts()));
              pp.callback("setMol", selMol);
		    }
          } catch (SecurityException ee) {
            firewallError(ee, null);
          } finally {
            endHourglass();
		  }
		  if (pp != null) {
		    pp.callback("print", null);
		  }
        } else if (eac.equals("printVisible")) {
		  beginHourglass();
		  CallbackIface pp = null;
		  try {
		    pp = (CallbackIface)MarvinModule.load("common.swing.Print", this);
		    if (pp != null) {
              // This prints the whole panel, while printAll gives the PrintView module the view
              // panel.
              pp.callback("setMolPanel", this);
		    }
          } catch (SecurityException ee) {
            firewallError(ee, null);
          } finally {
            endHourglass();
		  }
		  if (pp != null) {
		    pp.callback("print", null);
		  }
        } else if (eac.equals("printAll")) {
		  beginHourglass();
		  CallbackIface pp = null;
		  try {
		    pp = (CallbackIface)MarvinModule.load("view.swing.PrintView", this);
		    if (pp != null) {
			  pp.callback("setViewPanel", this);
		    }
          } catch (SecurityException ee) {
            firewallError(ee, null);
          } finally {
            endHourglass();
		  }
		  if (pp != null) {
		    pp.callback("print", null);
		  }
        } else if (eac.equals("resetView")) {
		  // The selection is read again without the single-cell fallback above; with no selection,
		  // every cell that has a canvas is reset.
		  selected = getSelectedCellIndex();
		  if (selected < 0) {
			int n = getMolCount();
			for (int i = 0; i < n; i++) {
			  ViewCanvas can = getCanvas(i);
			  if(can == null) continue;
			  can.resetView();
			}
		  } else {
			ViewCanvas can = (selected >= 0 ? getCanvas(selected) : null);
			if(can != null) can.resetView();
		  }
		}else if(eac.equals("fitPage")) {
		  selected = getSelectedCellIndex();
		  if(selected >= 0) {
			ViewCanvas can = getCanvas(selected);
			if(can != null){
			  can.fitPage();
			  can.repaint();
			}
		  }
		}else if(eac.equals("fitPageHeight")) {
		  selected = getSelectedCellIndex();
		  if(selected >= 0) {
			ViewCanvas can = getCanvas(selected);
			if(can != null){
			  can.fitPageHeight();
			  can.repaint();
			}
		  }
		}else if(eac.equals("fitPageWidth")) {
		  selected = getSelectedCellIndex();
		  if(selected >= 0) {
			ViewCanvas can = getCanvas(selected);
			if(can != null){
			  can.fitPageWidth();
			  can.repaint();
			}
		  }
		}else if(eac.equals("previousPage")) {
		  selected = getSelectedCellIndex();
		  if(selected >= 0) {
			ViewCanvas can = getCanvas(selected);
			if(can != null) can.previousPage();
		  }
		}else if(eac.equals("nextPage")) {
		  selected = getSelectedCellIndex();
		  if(selected >= 0) {
			ViewCanvas can = getCanvas(selected);
			if(can != null) can.nextPage();
		  }
		}else if(eac.equals("firstPage")) {
		  selected = getSelectedCellIndex();
		  if(selected >= 0) {
			ViewCanvas can = getCanvas(selected);
			if(can != null) can.firstPage();
		  }
		}else if(eac.equals("lastPage")) {
		  selected = getSelectedCellIndex();
		  if(selected >= 0) {
			ViewCanvas can = getCanvas(selected);
			if(can != null) can.lastPage();
		  }
		}else if(eac.equals("goToPageFromMenu")) {
		  selected = getSelectedCellIndex();
		  if(selected >= 0) {
			ViewCanvas can = getCanvas(selected);
			// The IntegerDialog module gets the canvas's document, this panel and the canvas
			// before it is shown.
			CallbackIface ii = (CallbackIface)MarvinModule.load("common.swing.IntegerDialog", this);
			if(ii != null) {
			  ii.callback("setDocument", can.getDocument());
			  ii.callback("setViewPanel", this);
			  ii.callback("setViewCanvas", can);
			  ii.callback("show", null);
			}
		  }
		} else if (eac.equals("vkDown")) {
		  // The vk* commands feed navigation keys to the handler, because keyPressed(KeyEvent)
		  // filters those keys out.
		  keyPressed(KeyEvent.VK_DOWN);
		} else if (eac.equals("vkEnd")) {
		  keyPressed(KeyEvent.VK_END);
		}else if (eac.equals("vkEnter")) {
		  keyPressed(KeyEvent.VK_ENTER);
		}else if (eac.equals("vkHome")) {
		  keyPressed(KeyEvent.VK_HOME);
		} else if (eac.equals("vkLeft")) {
		  keyPressed(KeyEvent.VK_LEFT);
		} else if (eac.equals("vkPageDown")) {
		  keyPressed(KeyEvent.VK_PAGE_DOWN);
		} else if (eac.equals("vkPageUp")) {
		  keyPressed(KeyEvent.VK_PAGE_UP);
		} else if (eac.equals("vkRight")) {
		  keyPressed(KeyEvent.VK_RIGHT);
		} else if (eac.equals("vkUp")) {
		  keyPressed(KeyEvent.VK_UP);
		} else if (eac.startsWith("save")) {
			if (selCan == null && eac.equals("saveSelected")) eac = "saveMore";
			// Unless bit 0x4000000 of the common display options is set, a molecule implementing
			// RgMoleculeGraphIface is replaced by the result of its getRootG.
			boolean dereferRG = selMol instanceof RgMoleculeGraphIface && (painterCommon.getDispopts() & 0x4000000) == 0;
			if(dereferRG) selMol = (Molecule)((RgMoleculeGraphIface)selMol).getRootG();

            if (eac.equals("saveSelected")) {
              // The selected cell is saved as "saveAs" with its canvas painter.
              saveMolfile(null, null, "saveAs", selMol, selCan.getPainter(), true);
		    } else saveMolfile(null, null, eac, selMol, null, true);
		}
	}

	protected void nextTransformMode() {
		// Cycles the navigation mode index 0 → 1 → 2 → 0.
		int num = navmodeActions.getSelectedIndex();
		num++;
		num %= 3;
		navmodeActions.setSelectedIndex(num);
	}

	/**
	* Recalculates the wedge bonds of the molecule in the given cell.
	*/
	protected void clean2dWedgeBonds(int idx){
	  // A negative index reports an error; otherwise the overload gets the primary molecule of
	  // that cell's document.
	  if(idx<0)
		error("No selected cell",new Exception("No selected cell"));
	  else{
		clean2dWedgeBonds(idx, getDocument(idx).getPrimaryMolecule());
	  }
	}

	/**
	* Cleans the selected conformer of the molecule in the given cell in 3D.
	*/
	protected void clean3dSelConf(int idx){
	  if(idx<0)
		error("No selected cell",new Exception("No selected cell"));
	  else{
	    clean3dSelConf(idx, getDocument(idx).getPrimaryMolecule());
	  }
	}

	public void updateConformerGrinvCC(Molecule mol){
	  calcConformersUpdateGrinvCC(mol);
	}

	public void propertyChange(PropertyChangeEvent ev) {
	  super.propertyChange(ev);
	  String name = ev.getPropertyName();
	  int selected = getSelectedCellIndex();

	  if (selected < 0 && getMolCount() == 1) selected = 0;
	}

	protected void repaintMols() {
	  // Safe before molInit and after destroy, when the handler is null.
	  if (viewHandler != null) viewHandler.repaintMols();
	}

	protected void repaintStatusBar() { }

	public MDocument [] getDocuments() {

      // Two passes: the first finds the last record with a non-empty main document, and the second
      // returns records 0 to that one. Records [A, empty, B, empty] give 3 entries, so only
      // trailing empty records are dropped.
      int last = -1;
      boolean error = false;
      try {
        for (int i = 0; i < viewHandler.getNumRecords(); i++) {
          MDocument doc = viewHandler.getMainDocumentInRecord(i);
          if (doc != null && !doc.isEmpty()) last = i;
        }
      } catch (MDocStorage.RecordUnavailableException ee) {
      }

      MDocument [] docs = new MDocument[last + 1];
      for (int i = 0; i < docs.length; i++) {
        try {
          docs[i] = viewHandler.getMainDocumentInRecord(i);
        } catch (MDocStorage.RecordUnavailableException ee) {
          // Only the first unavailable record is reported; its entry and any later failed entries
          // stay null.
          if (!error) {
            error = true;
            error("Cannot get non-existent record", ee);
          }
        }
      }
	  return docs;
	}

	/**
	* Returns the ViewHandler of an object.
	*/
	public ViewHandler getViewHandler() {
		return viewHandler;
	}

	/**
		 * Returns the number of the rows displayed in the viewport.
		 */
		public int getVisibleRows() {
			return viewHandler.getVisibleRows();
		}
		/**
		 * Returns the number of the columns displayed in the viewport.
		 */
		public int getVisibleCols() {
			return viewHandler.getVisibleCols();
		}
		/**
		 * Sets the maximal value of the vertical scroll bar.
		 */
		public void setVerticalScrollBarMaximum(int max) {
			viewHandler.setVerticalScrollBarMaximum(max);
		}
		/**
		 * Sets the value of the scroll bar.
		 */
		public void setScrollBarsValue(int index, int value) {
			viewHandler.setScrollBarsValue(index, value);
		}

		/**
		 * Gets the maximal value of the scrollbars.
		 */
		public int[] getScrollBarsMax() {
			return viewHandler.getScrollBarsMax();
		}
		/**
		 * Gets the minimal value of the scrollbars.
		 */
		public int[] getScrollBarsMin() {
			return viewHandler.getScrollBarsMin();
		}
		/**
		 * Gets the value of the scrollbars.
		 */
		public int[] getScrollBarsValue() {
			return viewHandler.getScrollBarsValue();
		}

		public void setAtomsize(double val){
			// The superclass is updated first. Without a handler there are no painters, so the
			// method returns early.
			super.setAtomsize(val);
			if(viewHandler == null) return;
			int loadedMols = viewHandler.getNumRecords();
			for (int cellIndex = 0; cellIndex < loadedMols; cellIndex++) {
				int molsInRecord = viewHandler.getNumMoleculesInRecord();
				for (int molPos = 0; molPos < molsInRecord; molPos++) {
					// Painter index for record 2, position 1 with 3 per record: 2·3 + 1 = 7.
					int absoluteCellIndex = cellIndex * molsInRecord + molPos;
					MolPainter painter = viewHandler.getMolPainter(absoluteCellIndex);
					if(painter != null) painter.setAtomSize(val);
				}
			}
		}

		public void setAtomFont(Font val){
			super.setAtomFont(val);
			if(viewHandler == null) return;
			int loadedMols = viewHandler.getNumRecords();
			for (int cellIndex = 0; cellIndex < loadedMols; cellIndex++) {
				int molsInRecord = viewHandler.getNumMoleculesInRecord();
				for (int molPos = 0; molPos < molsInRecord; molPos++) {
					int absoluteCellIndex = cellIndex * molsInRecord + molPos;
					MolPainter painter = viewHandler.getMolPainter(absoluteCellIndex);
					// The font is not passed on; each painter resets its fonts.
					if(painter != null) painter.resetFonts();
				}
			}
		}

		/**
		 * Gets the number of molecule cells in the view.
		 * @return the number of records multiplied by the molecules per record
		 */
		public int getMolCount() {
			// Counts cell slots, not loaded molecules, so empty records are included.
			return viewHandler.getNumMoleculesInRecord() * viewHandler.getNumRecords();
		}

		/**
		 * Gets the length of the molecule's animation.
		 * @param index index of the molecule
		 * @return the length of the animation
		 */
		public int getAnimLength(int index) {
			// Returns 0 for a negative index, a record past the end, an unavailable or cancelled
			// record, or a missing document. A document with a movie returns the movie's molecule
			// count, and one without a movie returns 1. Index 5 with 2 per record is record 2,
			// position 1.
			if(index >= 0) {
				int mpr = viewHandler.getNumMoleculesInRecord();
				int cellIndex = index / mpr;
				if(cellIndex >= viewHandler.getNumRecords()) return 0;
				int subCellIndex = index - cellIndex * mpr;
				MDocument doc;
				try { doc = viewHandler.getDocument(cellIndex, subCellIndex, null); }
				catch (MDocStorage.RecordUnavailableException ee) { return 0; }
				catch (MDocStorage.CancellationException ee) { return 0; }
				if (doc != null) {
					MMoleculeMovie zz = doc.getMoleculeMovie();
					if(zz!=null) return zz.getMoleculeCount();
					return 1;
				}
			}
			return 0;
		}

		public int getSpinAnimLength(int cellIndex) {
          MarvinModule anim = animator;
		  if (anim != null) {
		    // Asks the animator for "spinAnimLength" plus the cell index; without an animator the
		    // result is 0 and the animator is not loaded.
		    return ((Integer)anim.getSomething("spinAnimLength" + cellIndex)).intValue();
		  }
		  return 0;
		}

		/**
		 * Defines the visible area of a view.
		 */
		public void setVisibleSize(int rows,int cols){
			viewHandler.setVisibleSize(rows, cols);
			// cols only grows: after setVisibleSize(1, 4) it is 4, and a later setVisibleSize(1,
			// 3) leaves it at 4.
			if(this.cols<cols) this.cols = cols;
		}

		protected String getHelpPropertyName() { return "viewHelp" ; }
		protected String getQuickHelpPropertyName() { return "viewQuickHelp" ; }
		
	    public Color getDefaultMolbg() { return getDefaultMolbg(getCleanDim()); }
		/**
		 * For the current clean dimension this returns the live background; for any other
		 * dimension it returns the saved default.
		 */
		public Color getMolbg(int dim) { return (getCleanDim() == dim ? getMolbg() : getDefaultMolbg(dim)); }
	    private Color getDefaultMolbg(int dim)
	    {
	        UserSettings settings = getUserSettings();
	        // Dimension 3 uses the 3D setting; any other value, including 0, uses the 2D one.
	        return (dim == 3 ? settings.getViewMolbg3d() : settings.getViewMolbg2d());
	    }
		public void setDefaultMolbg(Color c)
		{
		  UserSettings settings = getUserSettings();
		  int cleandim = getCleanDim();
		  // Clean dimension 0 writes both defaults, 2 or 3 writes only its own, and any other
		  // value writes none. setDefaultRendering and setDefaultNavmode follow the same rule.
		  if (cleandim == 3 || cleandim == 0) settings.setViewMolbg3d(c);
		  if (cleandim == 2 || cleandim == 0) settings.setViewMolbg2d(c);
		}
		public void setCleanDim(int cleandim)
		{
			// After the superclass, background, rendering and navigation mode are loaded from the
			// settings of the new dimension; any value other than 3 uses the 2D set.
			super.setCleanDim(cleandim);
			UserSettings settings = getUserSettings();
			Color molbg; String rendering3d, navmode3d;
			if (cleandim == 3) {
			    molbg = settings.getViewMolbg3d();
			    rendering3d = settings.getViewRendering3d();
			    navmode3d = settings.getViewNavmode3d();
			} else {
				molbg = settings.getViewMolbg2d();
				rendering3d = settings.getViewRendering2d();
			    navmode3d = settings.getViewNavmode2d(); 
			}
			setMolbg(molbg);
			setRendering(rendering3d);
			setNavmode(navmode3d);
		}

		protected String getDefaultColorSchemePropertyName(){return "viewColorScheme";}
		public String getDefaultColorScheme(){return getUserSettings().getViewColorScheme();}
	    public void setDefaultColorScheme(String s){setViewColorScheme(s);}
		  
	    public String getDefaultImplicitH(){return getUserSettings().getViewImplicitH();}
	    public void setDefaultImplicitH(String s){setViewImplicitH(s);}
		protected String getDefaultImplicitHPropertyName() { return "viewImplicitH"; }	
		
	    public boolean getDefaultExplicitH(){return getUserSettings().getViewExplicitH();}
	    public void setDefaultExplicitH(boolean b){setViewExplicitH(b);}
		public String getDefaultExplicitHPropertyName() { return "viewExplicitH"; }	
		
	    public String getDefaultAnyBond(){return getUserSettings().getViewAnyBond();}
		public String getDefaultAnyBondPropertyName() { return "viewAnyBond"; }	

		public String getDefaultRendering() { return getDefaultRendering(getCleanDim()); }
		public String getRendering(int dim) { return (getCleanDim() == dim ? getRendering() : getDefaultRendering(dim)); }
		private String getDefaultRendering(int dim)
		{
			UserSettings settings = getUserSettings();
			return (dim == 3 ? settings.getViewRendering3d() : settings.getViewRendering2d());
		}
		private String getDefaultNavmode(int dim)
		{
			UserSettings settings = getUserSettings();
			return (dim == 3 ? settings.getViewNavmode3d() : settings.getViewNavmode2d());
		}
		public void setDefaultRendering(String r)
		{
			UserSettings settings = getUserSettings();
			int cleandim = getCleanDim();
			if (cleandim == 3 || cleandim == 0) settings.setViewRendering3d(r);
			if (cleandim == 2 || cleandim == 0) settings.setViewRendering2d(r);
		}
		public void setDefaultNavmode(String c)
		{
			UserSettings settings = getUserSettings();
			int cleandim = getCleanDim();
			if (cleandim == 3 || cleandim == 0) settings.setViewNavmode3d(c);
			if (cleandim == 2 || cleandim == 0) settings.setViewNavmode2d(c);
		}
		
		public String getDefaultRenderingPropertyName() {
			// Matches getDefaultRendering: 3 selects the 3D name, anything else the 2D name.
			return (this.getCleanDim() == 3 ? "viewRendering3d" : "viewRendering2d");
		}

	    /**
	     * Returns a color for border: darker than a light background,
	     * brighter than a dark one.
	     */
		public Color getBorderColor() {
		  Color atomBg = getBackground();
	      return (MolPainterCommon.isLight(atomBg) ? atomBg.darker() : atomBg.brighter());
		}

		public int getBorderWidth() {
			return borderWidth;
		}

		public void setBorderWidth(int border) {
			Integer oo = new Integer(borderWidth);
			borderWidth = border;
			// molInit reads the border parameter before the handler is loaded on the first run, so
			// then only the field is set.
			if (viewHandler != null) viewHandler.setBorderWidth(border);
			Integer no = new Integer(borderWidth);
			changeListeners.firePropertyChange("borderWidth", oo, no);
		}

		/**
		 * Returns the label of a cell.
		 */
		public String getL(int cell) {
			// This and the cell accessors below forward to the view handler, so they need molInit
			// to have run.
			return viewHandler.getL(cell);
		}
		/**
		 * Sets the label of a cell.
		 * @param index specifies which cell
		 * @param l the new label
		 */
		public void setL(int index, String l) {
			viewHandler.setL(index, l);
		}
		/**
		 * Sets the actioncommand of a cell's button.
		 * @param cell specifies which cell
		 * @param b the new actioncommand
		 */
		public void setActionB(int cell, String b) {
			viewHandler.setActionB(cell, b);
		}
		/**
		 * Sets the action command of a cell's C button.
		 * @param cell specifies which cell
		 * @param c the new action command
		 */
		public void setActionC(int cell, String c) {
			viewHandler.setActionC(cell, c);
		}
		/**
		 * Returns the current status of a cell.
		 * @param cell specifies which cell
		 */
		public boolean getC(int cell) {
			return viewHandler.getC(cell);
		}
		/**
		 * Sets the current status of a cell.
		 * @param cell specifies which cell
		 * @param c new current status
		 */
		public void setC(int cell, boolean c) {
			viewHandler.setC(cell, c);
		}
		/**
		 * Returns the tooltip of a cell.
		 * @param cell specifies which cell
		 */
		public String getT(int cell) {
			return viewHandler.getT(cell);
		}
		/**
		 * Sets the tooltip of a cell.
		 * @param cell specifies which cell
		 * @param t the new tooltip
		 */
		public void setT(int cell, String t) {
			viewHandler.setT(cell, t);
		}

		/**
		 * Returns the reference to the component displaying a cell.
		 * @param cell specifies which cell
		 */
		public AbstractButton getVisibleButtonB(int cell) {
			return viewHandler.getVisibleButtonB(cell);
		}
		/**
		 * Returns the reference to the component displaying a cell.
		 * @param cell specifies which cell
		 */
		public AbstractButton getVisibleButtonC(int cell) {
			return viewHandler.getVisibleButtonC(cell);
		}
		/**
		 * Returns the index of the cell
		 * @param button the cell's button
		 */
		public int indexOfButtonC(AbstractButton button) {
			return viewHandler.indexOfButtonC(button);
		}
		/**
		 * Returns the absolute index of the cell
		 * @param button the cell's button
		 */
		public int indexOfButtonB(AbstractButton button) {
			return viewHandler.indexOfButtonB(button);
		}

		/**
		 * Updates the painters, atom selections and centers of a record
		 * after its main document has been replaced, then fires a
		 * property change for the record.
		 */

        private void updateRecord(int index, MDocument prev, MDocument doc) {
		  int length = viewHandler.getNumMoleculesInRecord();
		  // All steps run under the panel lock, so other holders of it, such as selectAtom, see
		  // the record either before or after the whole update.
		  synchronized (getMolPanelLock()) {
			if (getDebug() > 1) System.err.println("ViewPanel.updateRecord(#" + Long.toHexString(index) + ", " + index + "): making it visible");
			try {
			// The field index is record × length + position. A field with no painter is skipped
			// when its document is missing or empty. Otherwise the painter, existing or new, gets
			// the identity transform, the document's transform, the configured atom size and
			// centering.
			for (int i = 0; i < length; i++) {
			  int field = index * length + i;
              MolPainter painter = viewHandler.getMolPainter(field);
              MDocument d = viewHandler.getDocument(index, i, null);
              if (painter == null) {
            	if (d == null || d.isEmpty()) continue;
                painter = new MolPainter(painterCommon);
              }
              painter.setIdentityTransform();
              if (d != null) painter.setRTransformFromDocument(d);
              painter.setAtomSize(getUserSettings().getAtomSize());
              painter.setCentralized(true);
              viewHandler.setMolPainter(index, i, painter);
            }
			} catch (MDocStorage.RecordUnavailableException ee) {
			  error("Cannot get non-existent record", ee);
			} catch (MDocStorage.CancellationException ee) {
			  error("Cannot get record because operation was cancelled", ee);
			}
			// Selections are applied after the new main document is set, so doSelect marks atoms
			// in the current molecules.
			viewHandler.setMainDocumentInRecord(index, doc);
			for (int i = 0; i < length; i++) doSelect(index, i);

			try {
			// Centers are recomputed for fields that had a center or have a non-empty document; a
			// field whose document is null gets a null center.
			for (int i = 0; i < length; i++) {
			  int fieldIndex = index * length + i;
              DPoint3 c = viewHandler.getMolCenter(fieldIndex);
              MDocument d = viewHandler.getDocument(index, i, null);
              if (c != null || d != null && !d.isEmpty()) {
                MolPainter p = viewHandler.getMolPainter(fieldIndex);
                DPoint3 p3 = (d != null ? d.calcCenter(null) : null);
        		viewHandler.setMolCenter(fieldIndex, p3);
        	  }
      	  }
			} catch (MDocStorage.RecordUnavailableException ee) {
			  error("Cannot get non-existent record", ee);
			} catch (MDocStorage.CancellationException ee) {
			  error("Cannot get record because operation was cancelled", ee);
			}
			
            viewHandler.initMainDocumentInRecord(index, true);

            // A movie with more than one frame starts the record's animation automatically.
            if (doc != null) {
              MMoleculeMovie movie = doc.getMoleculeMovie();
              if (movie != null && movie.getMoleculeCount() > 1) {
                animate(String.valueOf(index));
              }
            }
			// Listeners get "doc" plus the record index with the old and new documents before the
			// handler refreshes the record.
			changeListeners.firePropertyChange("doc" + index, prev, doc);
			viewHandler.updateRecord(index);
		  }
		}
		
        public void setM(int index,Molecule m) {
		  Molecule [] ms;
		  // null clears the record through molLoaded.
		  if (m == null) ms = null;
		  else {
			ms = new Molecule[1];
		    MDocument doc = m.getDocument();
            MDocument prev = null;
            try {
        	  prev = viewHandler.getMainDocumentInRecord(index);
            } catch (MDocStorage.RecordUnavailableException ee) {}
      		// The colors of all 64 atom and bond highlight sets move from the current main
      		// document into the molecule's own document before cloning. The caller's document is
      		// changed too.
      		if (prev != null && doc != null) {
        	  for (int hiliteset = 0; hiliteset < 64; hiliteset++) {
                if (prev.getAtomSetColor(hiliteset) != null)
        	      doc.setAtomSetRGB(hiliteset, prev.getAtomSetColor(hiliteset).getRGB());
        	    if (prev.getBondSetColor(hiliteset) != null)
                  doc.setBondSetRGB(hiliteset, prev.getBondSetColor(hiliteset).getRGB());
        	  }
            }
		    // The document's main molecule is cloned, or the molecule itself when it has no
		    // document; the clone is marked GUI-contracted.
		    ms[0] = (doc != null ? doc.cloneMainMolecule() : m.cloneMolecule());
		    ms[0].setGUIContracted(true);
		  }
		  molLoaded(ms, index);
		}

		public void setM(int index, String s, String format) {
		  boolean debug = getDebug() > 1;
		  String DBGPREFIX = null;
		  if (debug) DBGPREFIX = "ViewPanel.setM(" + index + ", ...): ";
		  // Blank input only clears: -1 clears every record, -2 clears nothing, and any other
		  // index clears that record.
		  if (s == null || s.trim().length() == 0) {
		    if (debug) System.err.println(DBGPREFIX + "empty molecule");
            if (index == -1) {
              for (int i = 0; i < viewHandler.getNumRecords(); i++) {
                molLoaded(null, i);
              }
            } else if (index != -2) molLoaded(null, index);
            return;
		  }
		  if (debug) System.err.println(DBGPREFIX + "starting loader");
		  int length = viewHandler.getNumRecords();
		  // With no records, the loader starts without clearing anything.
		  if (length == 0) {
		    startLoader(s, format, index, false);
		  } else {
            if (index == -1) {
              // Before loading, -1 empties every record and -2 only records whose document exists
              // but is empty. The records left null are the free slots that MolLoaderFinished
              // fills in order for keys -1 and -2.
              for (int i = 0; i < length; i++) viewHandler.setMainDocumentInRecord(i, null);
            } else if (index == -2) {
			  try {
			    for (int i = 0; i < length; i++) {
			      MDocument doc = viewHandler.getMainDocumentInRecord(i);
			      if (doc != null && doc.isEmpty()) viewHandler.setMainDocumentInRecord(i, null);
			    }
			  } catch (MDocStorage.RecordUnavailableException ee) {
			    error("Cannot get non-existent record", ee);
				return;
			  }
			} else {
			  MDocument doc = null;
			  try { 
            	doc = viewHandler.getMainDocumentInRecord(index);
			  } catch (MDocStorage.RecordUnavailableException ee) {
		      }
	          // A specific record is emptied only if it is in range and has a document; an
	          // unavailable record is passed over silently.
	          if (index < length && doc != null) viewHandler.setMainDocumentInRecord(index, null);
			}

			startLoader(s, format, index, false);
		  }
		}

		public void setM(int cellIndex, File input, String type) {
		  // Reads synchronously and loads the result at once, with no loader thread.
		  Molecule [] m0 = readMols(input, type);
		  molLoaded(m0, cellIndex);
		}


		/**
		 * Gets MolPainter from an index.
		 */
		public MolPainter getPainter(int index) {
			return viewHandler.getMolPainter(index);
		}
		public MDocument getDocument(int index) {
			// Splits the absolute index: 7 with 3 per record gives record 2, position 1. An
			// unavailable record returns null silently; a cancelled read is reported and also
			// returns null.
			int mpr = viewHandler.getNumMoleculesInRecord();
			int cellIndex = index / mpr;
			int subCellIndex = index - cellIndex * mpr;
			MDocument doc = null;
			try {
			  doc = viewHandler.getDocument(cellIndex, subCellIndex, null);
			} catch (MDocStorage.RecordUnavailableException ee) {
			} catch (MDocStorage.CancellationException ee) {
			  error("Cannot get record because operation was cancelled", ee);
			}
			return doc;
		}

		public void repaintMolComponent(int index) {
			viewHandler.repaintMolComponent(index);
		}

		public ViewCanvas getCanvas(int index) {
		  // A local copy, so a handler set to null by destroy between the check and the call
		  // cannot cause a null dereference.
		  ViewHandler vh = viewHandler;
		  return vh != null ? vh.getCanvas(index) : null;
		}

        /**
         * Calculates the visible index of a cell according to the absolute cell index. 
         * @return the visible index of the cell
         */
		public int getVisibleCellIndex(int absoluteCellIndex) {
			return viewHandler.getVisibleCellIndex(absoluteCellIndex);
		}
		
		/**
         * Returns the absolute index of a cell. 
         * @return the absolute index of the cell
         */
		public int getAbsoluteCellIndex(int visibleCellIndex) {
			return viewHandler.getAbsoluteCellIndex(visibleCellIndex);
		}
		/**
         * Returns the absolute index of a cell. 
         * @return the absolute index of the cell, or -1 if the component is not a canvas
         */
		public int getAbsoluteCellIndex(JComponent visibleCanvas) {
			// The canvas is asked for its own index through its "getIndex" callback; any other
			// component gives -1.
			if (visibleCanvas instanceof ViewCanvas)
			  return ((Integer)((ViewCanvas)visibleCanvas).callback("getIndex", null)).intValue();
			else {
			  return (-1);
			}
		}

		/**
		 * Paints the molecule and the selection around it.
		 * @param index index of canvas
		 * @param visibleCellIndex absolute index of cell
		 */
		public void setVisibleCanvas(int index, int visibleCellIndex)
     		throws MDocStorage.RecordUnavailableException, MDocStorage.CancellationException {
			if (viewHandler != null)
			  viewHandler.setVisibleCanvas(painterCommon, index, visibleCellIndex);
			// After the handler paints, the animation menu is refreshed for that cell. Storage
			// exceptions from the handler propagate to the caller.
			setAnimatedIfNeeded(visibleCellIndex);
		}

		private double[] readSpin(String spin) throws NumberFormatException {
		  // Reads up to four numbers separated by commas, spaces, tabs or newlines. The first, in
		  // degrees, is converted to radians, and up to three more fill slots 1 to 3; extra tokens
		  // are ignored. With one number, slot 2 is set to 1: "90" gives {π/2, 0, 1, 0} and
		  // "180,1,0,0" gives {π, 1, 0, 0}. Blank text gives null; a non-number throws.
		  StringTokenizer st = new StringTokenizer(spin, ", \t\n");
		  if (!st.hasMoreTokens()) return null;
		  double [] sp = new double[4];
		  sp[0] = Double.valueOf(st.nextToken()).doubleValue()
			* Math.PI / 180.0;
		  int i = 0;
		  while (st.hasMoreTokens() && i < 3) {
			sp[++i] = Double.valueOf(st.nextToken()).doubleValue();
		  }
		  if (i == 0) sp[2] = 1.0;
		  return sp;
		}

	private MarvinModule getAnimator() {
	  MarvinModule anim = animator;
	  if (anim == null) {
        // On a SecurityException the field stays null, so the next call tries to load again. A
        // newly loaded animator is given this panel before use.
        try { anim = animator = (MarvinModule)MarvinModule.load("view.swing.MViewAnimator", (MolPanel)this); }
        catch (SecurityException ee) { firewallError(ee, null); return null; }
	    anim.modfunc(this);
	  }
	  return anim;
	}

    public void setMolString(int i, String ms) {
      // Valid only after initMolArrays and before the first start clears the array; i must be
      // below its length.
      molStrings[i] = ms;
	}

	  private void setScript(int i, String s) {
		// The script array is created on first use with the length of molStrings. The text is
		// stored as the record's load string, and the new empty Vector marks the record as
		// scripted, which startstop passes on to startLoader.
		if (rasmolScripts == null) rasmolScripts = new Vector[molStrings.length];
		Vector script = rasmolScripts[i] = new Vector();
		molStrings[i] = s;
	  }

	  private void execScript(int i, MolPainter painter) {
		// Does nothing without a script or painter. The record's scripter is loaded once, then
		// receives the script, the record index, this panel and the painter, in that order; the
		// result of the last call is reported when it is a Throwable.
		if (rasmolScripts == null) return;
		Vector script = rasmolScripts[i];
		if (script == null || painter == null) return;
		if (rasmolScripters == null) rasmolScripters =
			new MarvinModule[rasmolScripts.length];
		MarvinModule scripter = rasmolScripters[i];
		if (scripter == null) {
		  scripter = (MarvinModule)MarvinModule.load("view.RasMolScripter", this);
		  rasmolScripters[i] = scripter;
		}
		scripter.modfunc(script);
		scripter.modfunc(new Integer(i));
		scripter.modfunc(this);
		Object err = scripter.modfunc(painter);
		if (err != null && err instanceof Throwable) {
		  Throwable t = (Throwable)err;
		  error("Error in rasmol script:\n" + t.getMessage(), t);
		}
	  }

	  public void setSelectedCellIndex(int selected) {
		// Nothing changes unless the handler accepts the index. A previous selection that differs
		// is unselected in the handler. Selecting the same index again still refreshes the menus.
		if(viewHandler.setSelectedCellIndex(selected)) {
		  int oldSelected = this.selected;
		  this.selected = selected;
	      if(selected != oldSelected && oldSelected >= 0) {
		    viewHandler.unselectMoleculeCell(oldSelected);
          }
		  
	      setEditMenuItems();
	      updateSaveAsMenu();
	      changeListeners.firePropertyChange("selectedIndex", new Integer(oldSelected), new Integer(this.selected));
		}
	  }

	  public int getSelectedCellIndex() { return selected; }

	  private MDocument getSelectedDocument() {
		return selected >= 0 ? getDocument(selected) : null;
	  }

	  public int getVisibleSelectedCellIndex() {
		// In a 1×1 view the one visible cell counts as selected, by its absolute index.
		if (getVisibleRows() == 1 && getVisibleCols() == 1) {
		  return getAbsoluteCellIndex(0);
		} else {
		  return getSelectedCellIndex();
		}
	  }

	  public int getCellCount() {
		return viewHandler.getCellCount();
	  }

	  /**
	  * Returns the maximum number of visible rows according to user
	  * parameters, or 0 if no limit is imposed.
	  */
	  public int getRowCount0() {
		return rows;
	  }

	  public int getColumnCount() {
		return cols;
	  }

	  public void setEditable(int editable) {
		Integer oo = new Integer(this.editable);
		this.editable = editable;
		Integer no = new Integer(editable);
		setEditMenuItems();
		changeListeners.firePropertyChange("editable", oo, no);
	  }

	  public int getEditable() {
		return editable;
	  }

	  public boolean isImportEnabled() {
		return importEnabled;
	  }

	  public void setSelectable(boolean b) {
		Boolean oo = new Boolean(selectable);
		// Turning selection off drops the current selection and repaints that cell, without
		// calling the handler's unselect or firing "selectedIndex".
		if (!b && selected >= 0) {
		  viewHandler.repaintMolComponent(selected);
		  selected = -1;
		}
		selectable = b;
		Boolean no = new Boolean(selectable);
		changeListeners.firePropertyChange("selectable", oo, no);
	  }

	  public boolean isSelectable() {
		return selectable;
	  }

	  public void selectAllAtoms(int index, boolean deselect)
	  		throws IllegalArgumentException {
	  	// Atom index -2 stands for all atoms in selectAtom.
	  	selectAtom(index, -2, deselect);
	  }

	  public void selectAtom(int index, int atomid, boolean add)
	  	throws IllegalArgumentException {
		synchronized (getMolPanelLock()) {
          // Throws only when both the selection array and the handler are missing.
          if (moleculeSelections == null && viewHandler == null)
        	throw new IllegalArgumentException("selectAtom called before initialization");
          int length = viewHandler.getNumRecords() *
            viewHandler.getNumMoleculesInRecord();
          // The array is sized records × molecules per record when first needed; an index outside
          // it throws.
          if (moleculeSelections == null) moleculeSelections = new Vector[length];
          if (index < 0 || index >= length)
            throw new IllegalArgumentException("selectAtom(" + index + ", " +
  			atomid + ", " + add + "): first argument is out of range [0, " +
  			moleculeSelections.length + "[");
          boolean allatomssigned = false;
          if (add && moleculeSelections[index] == null)
            moleculeSelections[index] = new Vector();
          Vector sel = moleculeSelections[index];
          // -2 with add sets the list to [TRUE] (all atoms); without add it drops the list (no
          // atoms).
          if (atomid == -2) {
            if (add) {
              sel.removeAllElements();
              sel.addElement(new Boolean(true));
            } else {
              moleculeSelections[index] = null;
            }
          } else if (sel != null && atomid >= 0) {
            Integer id = new Integer(atomid);
            int idx = sel.indexOf(id);
            // With an all-atoms marker, the integers are exceptions, so the meaning of adding and
            // removing is reversed: from [TRUE], removing atom 5 gives [TRUE, 5], all but 5, and
            // adding 5 back gives [TRUE].
            allatomssigned = sel.size() > 0 &&
        	  sel.elementAt(0) instanceof Boolean;
            if (add) {
      	      if (allatomssigned) {
        	    if (idx >= 0) sel.removeElementAt(idx);
      	      } else {
                // Without the marker, adding appends (a repeated atom is appended again) and
                // removing deletes one occurrence; a list that becomes empty is dropped to null.
                // Removing from a missing list does nothing.
                sel.addElement(id);
      	      }
            } else {
              if (allatomssigned) {
                if (idx < 0) sel.addElement(id);
          	  } else {
                if (idx >= 0) {
        	      sel.removeElementAt(idx);
          	      if (sel.size() == 0) moleculeSelections[index] = null;
                }
          	  }
            }
          }
          // The selection is applied and the cell repainted even when an unsupported atom index
          // left the list unchanged.
          int numMoleculesInRecord = viewHandler.getNumMoleculesInRecord();
          int cellIndex = index / numMoleculesInRecord;
          int subCellIndex = index - cellIndex * numMoleculesInRecord;
          doSelect(cellIndex, subCellIndex);
          viewHandler.repaintMolComponent(index);
		}
	  }

	  public void setAtomSetColor(int hilite, Color color){
		// A null color switches the set to mode 2 in every document; otherwise its RGB is set. The
		// record count is re-read after each record, so records added meanwhile are included.
		int len = viewHandler.getNumRecords();
		int numMoleculesInRecord = viewHandler.getNumMoleculesInRecord();
        int rgb = color != null ? color.getRGB() : Color.white.getRGB();
		for (int i = 0; i < len; i++) {
              try {
			for (int j = 0; j < numMoleculesInRecord; j++) {
			  MDocument doc = viewHandler.getDocument(i, j, null);
              if (doc != null) {
            	if (color == null) 
                  doc.setAtomSetColorMode(hilite, 2);
                else doc.setAtomSetRGB(hilite, rgb);
              }
            }
              len = viewHandler.getNumRecords();
            } catch (MDocStorage.RecordUnavailableException ee) {
              // Only a record still within the current count is reported, and it ends the loop; a
              // record that disappeared is skipped.
              if (i < viewHandler.getNumRecords()) {
		        error("Cannot get non-existent record", ee);
		        i = len;
		      }
		    } catch (MDocStorage.CancellationException ee) {
			  error("Cannot get record because operation was cancelled", ee);
			  i = len;
	        }
		  }
          // The superclass is updated after all documents.
          super.setAtomSetColor(hilite, color);
	  }

	  public void setBondSetColor(int hilite, Color color){
		// Same scheme as setAtomSetColor, for bond sets.
		int len = viewHandler.getNumRecords();
		int numMoleculesInRecord = viewHandler.getNumMoleculesInRecord();
        int rgb = color != null ? color.getRGB() : Color.white.getRGB();
		for (int i = 0; i < len; i++) {
          try {
			for (int j = 0; j < numMoleculesInRecord; j++) {
			  MDocument doc = viewHandler.getDocument(i, j, null);
              if (doc != null) {
            	if (color == null) 
                  doc.setBondSetColorMode(hilite, 2);
                else doc.setBondSetRGB(hilite, rgb);
              }
            }
		    len = viewHandler.getNumRecords();
		  } catch (MDocStorage.RecordUnavailableException ee) {
            if (i < viewHandler.getNumRecords()) {
		      error("Cannot get non-existent record", ee);
		      i = len;
		    }
		  } catch (MDocStorage.CancellationException ee) {
			error("Cannot get record because operation was cancelled", ee);
			i = len;
	      }
		}
		super.setBondSetColor(hilite, color);
	  }

	  private void doSelect(int cellIndex, int subCellIndex) {
		// Without any selection array nothing is touched, not even cleared.
		if (moleculeSelections == null) return;
		MDocument doc = null;
		try {
  		  doc = viewHandler.getDocument(cellIndex, subCellIndex, null);
  		} catch (MDocStorage.RecordUnavailableException ee) {
		  error("Cannot get non-existent record", ee);
		  return;
  		} catch (MDocStorage.CancellationException ee) {
		  error("Cannot get record because operation was cancelled", ee);
		  return;
        }
		if(doc == null) return;
		int numMoleculesInRecord = viewHandler.getNumMoleculesInRecord();
		// The same stored list applies to every primary molecule of the document.
		Vector vec = moleculeSelections[cellIndex * numMoleculesInRecord + subCellIndex];
		Molecule [] ms = doc.getPrimaryMolecules();
		for (int k = 0; k < ms.length; k++) {
		  Molecule m = ms[k];
      	  // Each molecule is changed under its own lock: all atoms are deselected first, then the
      	  // list is applied.
      	  synchronized (m.getLock()) {
    	    // deselect all
            int c = m.getNodeCount();
            for (int j = 0; j < c; j++) m.getAtom(j).setSelected(false);

            if (vec == null) continue;

            boolean selas = true;
            for (int i = 0; i < vec.size(); i++) {
              Object atom = vec.elementAt(i);

		      // A Boolean selects every atom and makes the following entries deselect: [TRUE, 3,
		      // 8] selects all atoms except 3 and 8, while [3, 8] selects only those two.
		      if (atom instanceof Boolean) {
                for (int j = 0; j < c; j++) {
                  m.getAtom(j).setSelected(selas);
                }
                selas = false;
              } else {
                m.getAtom(((Integer)atom).intValue()).setSelected(selas);
              }
            }
		  }
        }
	  }

	  public Object [] getLoadSaveArgs(File path, String format,
	  			String type, Molecule lastm) {
		// "open" gives [path, format, type]; any other type adds the last molecule and the cell
		// count, so saving with 6 cells gives five entries ending in 6.
		boolean doload = type.equals("open");
		Object [] args = new Object[doload ? 3 : 5];
		args[0] = path;
		args[1] = format;
		args[2] = type;
		if (!doload) {
		  args[3] = lastm;
		  args[4] = new Integer(getMolCount());
		}
		return args;
	  }

	  protected String getLoadSaveModuleName() {
		return "view.swing.ViewLoadSave";
	  }

	  public void getCenter(int cellIndex, DPoint3 center) {
	    // Writes into the caller's point; with no stored center, the coordinates of a new DPoint3
	    // are copied.
	    DPoint3 p = viewHandler.getMolCenter(cellIndex);
	    if (p == null) p = new DPoint3();
		center.x = p.x;
		center.y = p.y;
		center.z = p.z;
	  }

	  public void calcTransformedCenter(int cellIndex, DPoint3 center) {
		// The stored center is moved through the painter's transform; the cell must have a
		// painter.
		MolPainter p = viewHandler.getMolPainter(cellIndex);
		getCenter(cellIndex, center);
		p.getRTransform().transform(center);
	  }

	  public void updateCleanDim(ViewCanvas mp) {
		if (mp != null) {
		  int dim = mp.getDim();
		  // A canvas with dimension 0 leaves the clean dimension unchanged.
		  if (dim != 0) setCleanDim(dim);
		}
	  }

	  public Object callback(String callbackId, Object o) {
        // Read before the superclass call, which may act on the loader. A non-null result from the
        // superclass ends the call, so its commands never reach the branches below.
        boolean secondRun = o instanceof MolLoader &&
          ((MolLoader)o).isSecondRun();
		Object rv = super.callback(callbackId, o);
		if (rv != null) return rv;

		// Arguments are [document, absolute index, Boolean]. The canvas removed by launchSketcher
		// is added back and the sketcher is told the cell is returned. The record is then reloaded
		// from the given document when the flag is true, otherwise from the stored one. Index 5
		// with 2 per record reloads record 2.
		if (callbackId.equals("setMol")) {
		  Object [] os = (Object [])o;
		  int absoluteCellIndex = ((Integer)os[1]).intValue();
		  int mpr = viewHandler.getNumMoleculesInRecord();
		  int cellIndex = absoluteCellIndex / mpr;
		  int subCellIndex = absoluteCellIndex - cellIndex * mpr;
		  viewHandler.addCanvasAgain(cellIndex, subCellIndex);
		  if (skbridge != null)
			skbridge.callback("remove", new Integer(absoluteCellIndex));
		  boolean isSetMS = ((Boolean)os[2]).booleanValue();
		  MDocument doc = null;
		  if (isSetMS) doc =
			(MDocument)os[0];
		  else {
		    try {
  			  doc = viewHandler.getDocument(cellIndex, subCellIndex, null);
		    } catch (MDocStorage.RecordUnavailableException ee) {
  			  error("Cannot get non-existent record", ee);
			} catch (MDocStorage.CancellationException ee) {
			  error("Cannot get record because operation was cancelled", ee);
          }
		  }
          Molecule [] ms = new Molecule[1];
          if (doc != null) {
        	ms[0] = (Molecule)doc.getMainMoleculeGraph();
		  } else {
		    // A missing document loads an empty molecule, which still refreshes the record.
		    ms[0] = new Molecule();
		  }
		  molLoaded(ms, cellIndex);
		} else if (callbackId.equals("getMol")) {
		  int absoluteCellIndex = -1;
		  // A null or negative argument falls back to the visible selection.
		  if (o != null) absoluteCellIndex = ((Integer)o).intValue();
		  if (absoluteCellIndex < 0) absoluteCellIndex = getVisibleSelectedCellIndex();
		  if (absoluteCellIndex < 0) {
            showNoCellSelectedError();
		    return null;
		  }
		  if (getDocument(absoluteCellIndex) == null) return null;
		  // The whole document is cloned and GUI contraction is turned off, so changes by the
		  // caller do not reach the displayed document.
		  Molecule m = (Molecule)getDocument(absoluteCellIndex).cloneDocument().getMainMoleculeGraph();
          m.setGUIContracted(false);
		  return m;
		} else if (callbackId.startsWith("rasmol_")) {
		  // Script commands: the first argument is the record index. "zap" empties the record
		  // through updateRecord with a null document; "setCenter" copies the point before storing
		  // it.
		  Object [] os = (Object [])o;
		  int index = ((Integer)os[0]).intValue();
		  String method = callbackId.substring(7);
		  if (method.equals("zap")) {
            MDocument doc = null;
            try {
    		  doc = viewHandler.getMainDocumentInRecord(index);
    		} catch (MDocStorage.RecordUnavailableException ee) {
    		  error("Cannot get non-existent record", ee);
    		  return null;
            }
            updateRecord(index, doc, null);
		  } else if (method.equals("repaint"))
			viewHandler.repaintMolComponent(index);
		  else if (method.equals("getM")) {
			MDocument doc = getDocument(index);
            return doc != null ? doc.getPrimaryMolecule() : null;
		  } else if (method.equals("getCenter")) {
			getCenter(index, (DPoint3)os[1]);
		  } else if (method.equals("setCenter")) {
			DPoint3 center = new DPoint3((DPoint3)os[1]);
			viewHandler.setMolCenter(index, center);
		  } else if (method.equals("load")) {
			molLoaded((Molecule[])os[1], index);
		  }
		} else if (callbackId.equals("MolLoaderFinished")) {
          // Only the loader's second-run notification is handled. Keys in [196608, 262144) are
          // ignored.
          if (!secondRun) return null;
		  MolLoader mL = (MolLoader)o;
		  long key = mL.getId();
          if (key >= 196608L && key < 262144L) return null;
		  Vector script = mL.getScript();
		  // A script is stored under the record given by the key and runs at once only if the
		  // record's first field already has a painter.
		  if (script != null) {
  		    int cellIndex = (int)key;
			int numMoleculesInRecord = viewHandler.getNumMoleculesInRecord();
			synchronized (getMolPanelLock()) {
			  if (rasmolScripts == null) rasmolScripts = new Vector[getMolCount()];
			  rasmolScripts[cellIndex] = script;
			  MolPainter painter = viewHandler.getMolPainter(cellIndex * numMoleculesInRecord);
			  if (painter != null) execScript(cellIndex, painter);
		    }
		  }
		  else {
			Molecule[] ms = mL.getMols();
			if (ms != null) {
				// Keys -1 and -2 spread the result over records that have no main document, in
				// order.
				if (key == -1 || key == -2) {
					int length = viewHandler.getNumRecords();
					// An animated result goes as one document into the first free record, and
					// later free records are cleared. If no record was free and the handler can
					// grow, a record is appended for it.
					if (mL.isAnimated()) {
						boolean loadedAsAnim = false;
						try {
							for (int i = 0; i < length; i++) {
								MDocument doc = viewHandler.getMainDocumentInRecord(i);
								if (doc == null) {
									if (loadedAsAnim) molLoaded(null, i);
									else {
            							molLoaded(ms, i);
										loadedAsAnim = true;
									}
								}
							}
						} catch (MDocStorage.RecordUnavailableException ee) {
						  error("Cannot get non-existent record", ee);
						  return null;
						}
						if (!loadedAsAnim && viewHandler.isIncrementable()) {
							viewHandler.setNumRecords(length + 1);
							molLoaded(ms, length);
						}
					} else {
						// Otherwise each free record takes one molecule and the rest are cleared;
						// leftovers get new records if the handler can grow. With [A, null, B,
						// null] and molecules m0 to m2, m0 goes to record 1, m1 to record 3, the
						// count becomes 4 + 3 − 2 = 5, and m2 goes to record 4.
						int j = 0;
						try {
							for (int i = 0; i < length; i++) {
								MDocument doc = viewHandler.getMainDocumentInRecord(i);
								if (doc == null) {
									if (j < ms.length) {
									  Molecule [] m = new Molecule[1];
									  m[0] = ms[j++];
									  molLoaded(m, i);
									}
									else molLoaded(null, i);
								}
							}
						} catch (MDocStorage.RecordUnavailableException ee) {
						  error("Cannot get non-existent record", ee);
						  return null;
						}
						if (j < ms.length && viewHandler.isIncrementable()) {
							viewHandler.setNumRecords(length + ms.length - j);
							for (int i = length; j < ms.length; i++) {
							  Molecule [] m = new Molecule[1];
							  m[0] = ms[j++];
							  molLoaded(m, i);
							}
						}
					}
				} else
					molLoaded(ms, key);
			} else molLoaded(null, key);
		  }
		  // The loader is cleared after its result or script has been taken.
		  mL.clear();
		} else if (callbackId.equals("isImportEnabled")) {
		  return new Boolean(isImportEnabled());
		} else if (callbackId.equals("saveAll") || callbackId.equals("saveMore")) {
          saveCallback(callbackId, (Object [])o);
        }
        return null;
	  }

	  private void saveCallback(String callbackId, Object [] os) {
        // os[0] is the file, os[1] the format, os[2] the writer and os[4] the selected indices.
        File path = (File)os[0];
        String format = (String)os[1];
        CallbackIface saver = (CallbackIface)os[2];
        int [] selidx = (int [])os[4];

        beginHourglass();

        CallbackIface lml = null;
        Object lmgr = null;
        boolean lt = false;

        try {
          // The output is written as the exporter's opening text, then one converted text per
          // molecule, then the closing text, each through simpleWrite; the first write passes
          // FALSE and later ones TRUE.
          MolExportModule exporter = MolExportModule.loadMarvinModule(format);

          if (exporter == null) throw new Exception("Cannot load export module for `" + format + "'");

          Object [] so = new Object[3];
          so[0] = path;
          so[1] = (String)exporter.open(format);
          so[2] = Boolean.FALSE;
          saver.callback("simpleWrite", so);

          boolean rgroup = (painterCommon.getDispopts() & 0x4000000) != 0;
          // saveMore writes the listed indices in order and stops at the first one not below the
          // cell count; saveAll writes every cell. Cells without a document are skipped.
          if (callbackId.equals("saveMore")) {
            int n = getMolCount();
            for (int j = 0; j < selidx.length; j++) {
              int idx = selidx[j];
              if (idx >= n) break;
              MDocument doc = getDocument(idx);
              Molecule s = doc != null ? doc.getPrimaryMolecule() : null;
              // Unless bit 0x4000000 of the common display options is set, a non-empty molecule
              // implementing RgMoleculeGraphIface is written as the result of getRootG.
              if (s != null && !s.isEmpty() && !rgroup && s instanceof RgMoleculeGraphIface)
            	  s = (Molecule)((RgMoleculeGraphIface)s).getRootG();
              if (s != null) {
                // For the "name" format the license check runs before each molecule; when it
                // fails, a license for IUPACNaming is set, to be removed in finally.
                if (format.equals("name")) {
                  lml = (CallbackIface)MarvinModule.load("LicenseManagerLoader", null, null, (ViewPanel)this);
                  lt = !((Boolean)lml.callback("checkLicense", "IUPACNaming")).booleanValue();
                  if (lt) {
                    lmgr = lml.callback("currentLicenseManager", null);
                    Object [] req = new Object[3];
                    req[0] = lmgr;
                    req[1] = "IUPACNaming";
                    req[2] = "YOUR_LICENSE_KEY";
                    lml.callback("setLicense", req);
                  }
                }
                so[1] = (String)exporter.convert(s);
                so[2] = Boolean.TRUE;
                saver.callback("simpleWrite", so);
              }
            }
          } else {
            for (int idx = 0; idx < getMolCount(); idx++) {
              MDocument doc = getDocument(idx);
              Molecule s = doc != null ? doc.getPrimaryMolecule() : null;
              if (s != null && !s.isEmpty() && !rgroup && s instanceof RgMoleculeGraphIface)
            	  s = (Molecule)((RgMoleculeGraphIface)s).getRootG();
              if (s != null) {
                if (format.equals("name")) {
                  lml = (CallbackIface)MarvinModule.load("LicenseManagerLoader", null, null, (ViewPanel)this);
                  lt = !((Boolean)lml.callback("checkLicense", "IUPACNaming")).booleanValue();
                  if (lt) {
                    lmgr = lml.callback("currentLicenseManager", null);
                    Object [] req = new Object[3];
                    req[0] = lmgr;
                    req[1] = "IUPACNaming";
                    req[2] = "YOUR_LICENSE_KEY";
                    lml.callback("setLicense", req);
                  }
                }
                so[1] = (String)exporter.convert(s);
                so[2] = Boolean.TRUE;
                saver.callback("simpleWrite", so);
              }
            }
          }
          so[1] = (String)exporter.close();
          so[2] = Boolean.TRUE;
          saver.callback("simpleWrite", so);
        } catch (SecurityException ee) {
          firewallError(ee, null);
          return;
        } catch (Throwable t) {
          error("Cannot convert molecule(s) to `" + format + "' format", t);
          callback("setFileFromLoadSave", this);
        } finally {
          if (format.equals("name") && lt && lml != null && lmgr != null) {
            Object [] rem = new Object[2];
            rem[0] = lmgr;
            rem[1] = "IUPACNaming";
            lml.callback("removeLicense", rem);
          }
          endHourglass();
        }
	  }

	  public void molLoaded(Molecule[] ms, long key) {
		if(getDebug() > 1) System.err.println("ViewPanel.molLoaded(" + ms + ", #" + Long.toHexString(key) + ")");
		// The superclass goes first. The key is narrowed to int and used as the record index.
		super.molLoaded(ms, key);
		int cellIndex = (int)key;
		MDocument prev = null;
		try { 
          // The previous document is fetched before the handler gets the new one, so the "doc"
          // event in updateRecord carries both.
          prev = viewHandler.getMainDocumentInRecord(cellIndex);
        } catch (MDocStorage.RecordUnavailableException ee) {}
		MDocument doc = null;
		// A null or empty array gives no document. A single molecule uses its own document or a
		// new one wrapping it, and several molecules share one new document.
		if(ms != null && ms.length != 0) {
		  if (ms.length == 1) {
			doc = ms[0].getDocument();
		    if (doc == null) doc = new MDocument(ms[0]);
		  } else {
		    doc = new MDocument(ms);
		  }
		}
	    viewHandler.molLoaded(doc, cellIndex);
        updateRecord(cellIndex, prev, doc);
		setEditMenuItems();
		updateSaveAsMenu();
	}

	public void updateMol(int index, Molecule m) {
	  // Wraps a single molecule for molLoaded, replacing the record at that index.
	  Molecule [] ms = new Molecule[1];
	  ms[0] = m;
	  molLoaded(ms, index);
	}

	public void makeEditMenu(Container parent,boolean popup,Object lsth) {
	  // Popup menus pass 44 and menu bars 0 as the second addTo argument; all of this class's menu
	  // builders use the same values.
	  int d = popup ? 44 : 0;
	  getCopyAction().addTo(parent, d, lsth);
	  getCopySMILESAction().addTo(parent, d, lsth);
      getPasteAction().addTo(parent, d, lsth);
	  parent.add(new JSeparator());
	  addEditCleanMenu(parent, popup, lsth);
	  parent.add(new JSeparator());
	  addEditAddMenu(parent, popup, lsth);
      addEditRemoveMenu(parent, popup, lsth);
	  parent.add(new JSeparator());
	  addEditBondsMenu(parent, popup, lsth);
	  addEditSgroupMenu(parent, popup, lsth);
	  editStructureAction.addTo(parent, d, lsth);
	  getEditSourceAction().addTo(parent, d, lsth);
	  parent.add(new JSeparator());
	  getEditPreferencesAction().addTo(parent, d, lsth);
	}

	/**
	* Enables or disables various menu items associated with
	* molecule animation according to the current animation status.
	* This function also updates the labels of these menu items to
	* show the correct action.
	*
	* @param animated If true, molecule animation is running
	* @param length number of frames; if 0 animation is turned off;
	* if more than 0 animation is turned on
	*/
	public void setAnimMenuItems(boolean animated, int length) {
	  // Play switches label and command between pause/"stoprot" and play/"startrot". Rewind needs
	  // more than one frame; quick spin and drag-to-spin need a running animation with a length
	  // above 0. Animated with length 1: play shows pause, rewind is disabled and the spin actions
	  // are enabled.
	  animPlayAction.setNameAndMnemonic(
		RESOURCES.getString(animated ? "animPauseLabel" : "animPlayLabel"));
	  animPlayAction.setActionCommand(
		  animated ? "stoprot" : "startrot");
	  animPlayAction.setEnabled(length > 0);
	  animRewindAction.setEnabled(length > 1);
	  animQuantSpinAction.setEnabled(animated && length > 0);
	  getDragToSpinAction().setEnabled(animated && length > 0);
	}

	public void addAnimationMenu(Container parent,
		boolean popup,int sel,Object lsth) {

	  int d = popup ? 44 : 0;
	  JMenu anim = SwingUtil.createMenu(RESOURCES, "animationMenuLabel", !popup);
	  parent.add(anim);

	  animPlayAction.addTo(anim,d,lsth);
	  animRewindAction.addTo(anim,d,lsth);
	  animQuantSpinAction.addTo(anim,d,lsth);
	  getDragToSpinAction().addTo(anim,d,lsth);

	  // Once added, the items are set for cell sel.
	  setAnimMenuItems(isAnimated(sel), getAnimLength(sel));
	}

	public void addPrintMenu(Container parent,boolean popup,Object lsth) {

	  int d = popup ? 44 : 0;
	  JMenu printMenu = SwingUtil.createMenu(RESOURCES, "printMenuLabel", !popup);
	  parent.add(printMenu);

	  printAllAction.addTo(printMenu,d,lsth);
	  printVisibleAction.addTo(printMenu,d,lsth);
      printCellAction.addTo(printMenu,d,lsth);
	}

	public void makeSaveAsMenu(Container parent,
		boolean popup,Object lsth) {

	  int d = popup ? 44 : 0;
	  saveAllAction.addTo(parent, d, lsth);
	  saveSelectedAction.addTo(parent,d,lsth);

	  // Brings the enabled state up to date as soon as the items are placed.
	  updateSaveAsMenu();
	}

	private void updateSaveAsMenu() {
	  // Saving is disabled when Environment.UNTRUSTED is set; saving a selection also needs more
	  // than one cell slot.
	  saveAllAction.setEnabled(!Environment.UNTRUSTED);
	  saveSelectedAction.setEnabled(!Environment.UNTRUSTED && getMolCount() > 1);
	}

	void launchSketcher(int which) {
	  // The bridge is loaded and initialized once; if loading fails, nothing else happens.
	  if (skbridge == null) {
		try {
          skbridge = (CallbackIface)MarvinModule.load("view.swing.MViewSketch", this);
		} catch (SecurityException e) {
		  firewallError(e, null);
		}
		if (skbridge == null) return;
		skbridge.callback("init", this);
	  }
	  skbridge.callback("show", new Integer(which));
	  // The cell leaves the panel while it is being edited; the "setMol" callback adds its canvas
	  // back.
	  viewHandler.removeCellFromPanel(which);
	}

	private void openMSpace() throws Exception {
	  // The viewer dialog is shown before any molecules are sent.
	  CallbackIface msv = loadMSpaceViewer();
	  getMSpaceDialog(msv).setVisible(true);
	  Object rv = null;
	  int vsci = getVisibleSelectedCellIndex();
	  // With a visible selection, a clone of that cell is sent. Otherwise the viewer gets the
	  // visible grid size and clones of cells from 0 on, stopping at the first cell without a
	  // document: a 2×3 view with 4 documents sends 4.
	  if (vsci >= 0) {
		if (getDocument(vsci) != null) {
          Molecule m = (Molecule)getDocument(vsci).cloneDocument().getMainMoleculeGraph();
		  m.setGUIContracted(false);
		  rv = msv.callback("addMoleculeToEmptyCell", m);
		}
	  } else {
		int [] vn = new int[2]; // visibleRows, visibleCols
		vn[0] = getVisibleRows();
		vn[1] = getVisibleCols();
		msv.callback("setLayout", vn);
		for (int i = 0, z = vn[0] * vn[1]; i < z; i++) {
		  if (getDocument(i) == null) break;
		  Molecule m = (Molecule)getDocument(i).cloneDocument().getMainMoleculeGraph();
		  m.setGUIContracted(false);
		  msv.callback("addMoleculeToEmptyCell", m);
		}
	  }
	  // Only an Exception returned for the single selected cell is rethrown.
	  if (rv != null && rv instanceof Exception) throw (Exception)rv;
	}

	public void doubleClick(int cellIndex) {
      // The sketcher has priority; the viewer opens only when editable is not 2, and then only if
      // cells are detachable.
      if (!openSketcher(cellIndex)) openViewer(cellIndex);	
	}

    public boolean openSketcher(int cellIndex) {
      boolean done = false;
      // The hourglass ends even if launching throws.
      if (getEditable() == 2) {
        beginHourglass();
        try {
          launchSketcher(cellIndex);
          done = true;
        } finally {
          endHourglass();
        }
      }
      return done;
    }

	public boolean openViewer(int cellIndex) {
      boolean done = false;
	  if (isDetachable()) {
		beginHourglass();
		try {
		  setWinmode(1, cellIndex);
		  done = true;
		} finally {
		  endHourglass();
		}
	  }
	  return done;
	}

	public void destroySketcher() {
	  if (skbridge != null) {
    	skbridge.callback("destroy", null);
    	skbridge = null;
	  }
	}

	public boolean clean0(int cellIndex, int dim, boolean resetd,
			MProgressMonitor prmon) {
	  // Returns false for an unavailable record and for a cancelled read, and true when the field
	  // has no document. A progress dialog is created only when resetd is set and no monitor is
	  // given.
	  boolean retVal = false;
      ViewCanvas canvas = getCanvas(cellIndex);
      int animIndex = canvas != null ? canvas.getAnimIndex() : 0;
      int numMoleculesInRecord = viewHandler.getNumMoleculesInRecord();
      int recordIndex = cellIndex / numMoleculesInRecord;
      int uninnedMolCellIndex = cellIndex - recordIndex * numMoleculesInRecord;
      MDocument selDoc = null;
      try {
        selDoc = viewHandler.getDocument(recordIndex, uninnedMolCellIndex, null);
      } catch (MDocStorage.RecordUnavailableException ee) {
		return false;
      } catch (MDocStorage.CancellationException ee) {
		return retVal;
      }
      if (selDoc == null) return true;
      if (prmon == null && resetd) {
        prmon = new MDialogProgressMonitor(this, "Cleaning...");
      }
      Molecule selMol = selDoc.getPrimaryMolecule();
      // The canvas paints the molecule under the same lock, so no cell is painted mid-clean.
      synchronized (selMol.getLock()) {
        selMol.clean(dim, getCleanOpts(dim), prmon);
      }

      // The transform keeps its scale but is reset to identity, then gets the cell's transformed
      // center, computed after the reset, as its rotation center.
      MolPainter painter = viewHandler.getMolPainter(cellIndex);
      if (painter != null) {
        CTransform3D rt = painter.getRTransform();
        double scale = rt.getScale();
        rt.setIdentity();
        DPoint3 p = new DPoint3();
        calcTransformedCenter(cellIndex, p);
        rt.setScale(scale);
        rt.setRotationCenter(p);
        painter.setRTransform(rt);	  
      }
	  // The new center goes through "rasmol_setCenter", which copies it into the handler; then
	  // painter bounds are refit and the canvas repaints.
	  DPoint3 p = selMol.calcCenter();
	  Object [] args = new Object[2];
	  args[0] = new Integer(cellIndex);
	  args[1] = p;
	  callback("rasmol_setCenter", args);
      if (painter != null) painter.setBoundsFor(selDoc);

      if (canvas != null) canvas.repaint();
      // false only when a monitor exists and was cancelled.
      return prmon == null || !prmon.isCanceled();
	}

	/**
	 * Cleans the given cell, or all cells through the clean table
	 * module if no cell is given.
	 */
	protected void clean(int sel) {
      Object selMS = null;
	  int visRows = getMolCount();
	  int dim = getCleanDim();
	  try {
      	// The condition reduces to "exactly one cell and sel ≤ 0", which selects cell 0.
      	if 	((sel < 0 || sel == 0 && visRows == 1) && visRows == 1) sel = 0;

	  	// A single cell is cleaned with a progress dialog; a negative index gives [panel,
	  	// dimension] to the CleanTable module, which cleans all cells.
	  	if (sel >= 0) clean0(sel, dim, true, null);
	    else {
          CallbackIface cleaner = 
            (CallbackIface)MarvinModule.load("view.swing.CleanTable", this);
          Object [] os = new Object[2];
          os[0] = this;
          os[1] = new Integer(dim);
          cleaner.callback(null, os);
        }
	  } catch (SecurityException ee) {
        firewallError(ee, null);
      } catch (Throwable ee) {
      	error("Error in module Clean" + dim + "D", ee);
      }
	}

	/**
	 * Adds/removes hydrogen atoms from a cell.
	 * @param actionCommand "hydrogenize" or "dehydrogenize"
	 * @param idx cell index, or -1 for all cells
	 */
	private void hydrogenize(String actionCommand, int idx) {
      // The storage reports a problem by writing into the one-element array; it is shown as a
      // warning once the work is done.
      String [] error = new String[1];
      MDocStorage storage = viewHandler.getStorage();
	  boolean add = actionCommand.equals("hydrogenize");
	  boolean change;
      // -1 works on every record and lays the cells out again when anything changed. Otherwise the
      // absolute index is turned into a record index and a field key.
      if (idx == -1) {
        change = storage.hydrogenizeAll(add, error);
        if (change) visibleCells(true);
      } else {
        int cellIndex = viewHandler.recordIndexFromMolCellIndex(idx);
        String molCellIndex = viewHandler.fieldKeyFromMolCellIndex(idx);
        change = storage.hydrogenize(cellIndex, molCellIndex, add, error);
        // Only a visible cell is refreshed; a cancelled refresh returns without repainting or
        // showing a warning.
        if (change && getVisibleCellIndex(idx) != -1) {
          try {
  		    viewHandler.setVisibleCell(idx);
		  } catch (MDocStorage.RecordUnavailableException ee) {
            error("Cannot hydrogenize molecule in non-existent record", ee);
		  } catch (MDocStorage.CancellationException ee) {
			return;
		  }
        }
	  }
      if (change) viewHandler.repaintMolComponent(idx);
      if (error[0] != null)
		JOptionPane.showMessageDialog(this, error[0],
									  "Cannot perform operation",
									  JOptionPane.WARNING_MESSAGE);
	}
	
	
    /**
	 * Aromatizes or dearomatizes the molecules of a cell.
	 * @param actionCommand "aromatize" or "dearomatize"
	 * @param idx cell index, or -1 for all cells
	 */
	private void aromatize(String actionCommand, int idx) {
      // Same flow as hydrogenize; the aromatization method comes from the user settings.
      String [] error = new String[1];
      MDocStorage storage = viewHandler.getStorage();
	  boolean arom = actionCommand.equals("aromatize");
	  boolean change;
      if (idx == -1) {
        change = storage.aromatizeAll(arom, getUserSettings().getAromatizeMethod(), error);
        if (change) visibleCells(true);
      } else {
        int cellIndex = viewHandler.recordIndexFromMolCellIndex(idx);
        String molCellIndex = viewHandler.fieldKeyFromMolCellIndex(idx);
        change = storage.aromatize(cellIndex, molCellIndex, arom, getUserSettings().getAromatizeMethod(), error);
        if (change && getVisibleCellIndex(idx) != -1) {
          try {
  		    viewHandler.setVisibleCell(idx);
		  } catch (MDocStorage.RecordUnavailableException ee) {
            error("Cannot aromatize molecule in non-existent record", ee);
		  } catch (MDocStorage.CancellationException ee) {
			return;
		  }
        }
	  }
      if (change) viewHandler.repaintMolComponent(idx);
      if (error[0] != null)
		JOptionPane.showMessageDialog(this, error[0],
									  "Cannot perform operation",
									  JOptionPane.WARNING_MESSAGE);
	}
    
	/**
	 * Contracts or expands Sgroups
	 */
	private void contractOrExpandSgroups (String actionCommand, int idx) {
      // Same flow as hydrogenize, without error messages.
      boolean contract = actionCommand.equals("contractSgroup");
      boolean change;
      MDocStorage storage = viewHandler.getStorage();
      if (idx == -1) {
        change = storage.contractOrExpandSgroupsAll(contract);
        if (change) visibleCells(true);
      } else {
        int cellIndex = viewHandler.recordIndexFromMolCellIndex(idx);
        String molCellIndex = viewHandler.fieldKeyFromMolCellIndex(idx);
        change = storage.contractOrExpandSgroups(cellIndex, molCellIndex, contract);
        if (change && getVisibleCellIndex(idx) != -1) {
          try {
  		    viewHandler.setVisibleCell(idx);
		  } catch (MDocStorage.RecordUnavailableException ee) {
            error("Cannot contract/expand groups in non-existent record", ee);
		  } catch (MDocStorage.CancellationException ee) {
			return;
		  }
        }
	  }
      if (change) viewHandler.repaintMolComponent(idx);
	}

	public void setAnimatedIfNeeded(int visibleCellIndex) {
	  int selected = getSelectedCellIndex();
	  // Refreshes the animation menu when the given cell is the selected one, when the index is
	  // negative and a cell is selected, or when nothing is selected and there is exactly one
	  // cell. It passes selected, possibly -1, which setAnimated maps to cell 0 for a single cell.
	  if ((selected >= 0 && (selected == visibleCellIndex || visibleCellIndex < 0)) ||
		  (selected < 0 && getMolCount() == 1)) {
		setAnimated(selected, getAnimLength(visibleCellIndex));
	  }
	}

	public void setEditMenuItems() {
	  getPasteAction().setEnabled(isImportEnabled());
	  // Paste follows importEnabled, and structure editing needs editable above 0.
	  editStructureAction.setEnabled(getEditable() > 0);
	}

	public String getAnimated() {
	  MarvinModule anim = animator;
	  // Queries only a loaded animator and does not load one.
	  return anim != null ? (String)anim.getSomething("getAnimated") : null;
	}
	public boolean isAnimated(int visibleCellIndex) {
	  MarvinModule anim = animator;
	  // false without an animator or for a negative index; otherwise the animator is asked with
	  // the index as an Integer.
	  return anim != null && visibleCellIndex >= 0 ? ((Boolean)anim.getSomething(new Integer(visibleCellIndex))).booleanValue() : false;
	}
	public void setAnimated(int visibleCellIndex,int length) {
	  JMenuItem[] plis = new JMenuItem[4];
	  boolean animated = false;
      // A negative index with exactly one cell falls back to cell 0.
      if (visibleCellIndex >= 0) {
        animated = isAnimated(visibleCellIndex);
      } else if (getMolCount() == 1) {
        animated = isAnimated(0);
      }
      setAnimMenuItems(animated, length); 
	}

	public boolean isAnimSync() { return animSynchronized; }
	public void setAnimSync(boolean b) {
      Boolean oo = new Boolean(animSynchronized);
	  animSynchronized = b;
      Boolean no = new Boolean(b);
	  changeListeners.firePropertyChange("animSync", oo, no);
	}

	public void animate(String command) {
	  // Loads the animator on demand; the command is "animate " plus a cell index, with −i−1
	  // meaning stop cell i.
	  getAnimator().modfunc("animate " + command);
	}

	public void setSpin(int index, double[] spin) {
      // molInit passes -1 for the plain spin parameter and the record index for spin0, spin1, …
      Object [] args = new Object[2];
      args[0] = new Integer(index);
      args[1] = spin;
      MarvinModule anim = getAnimator();
      if (anim != null) anim.modfunc(args);
	}

	public double getWinScale() { return winScale; }
	public void setWinScale(double s) {
      Double oo = new Double(winScale);
	  winScale = s;
	  viewHandler.setWinScale(s);
      Double no = new Double(s);
	  changeListeners.firePropertyChange("winScale", oo, no);
	}

	private void initZoom() {
	  // setTabScale calls this so every painter recomputes its zoom for the new scale.
	  int loadedMols = viewHandler.getNumRecords();
	  for (int cellIndex = 0; cellIndex < loadedMols; cellIndex++) {
		int molsInRecord = viewHandler.getNumMoleculesInRecord();
		for (int molPos = 0; molPos < molsInRecord; molPos++) {
		  int absoluteCellIndex = cellIndex * molsInRecord + molPos;
		  MolPainter p = viewHandler.getMolPainter(absoluteCellIndex);
		  if (p != null) p.initZoom();
		}
	  }
	}

	public double getTabScale(boolean dontCalc) {
	  // With dontCalc while a best-scale scan is running, the current value is returned without
	  // locking, so the caller does not wait for the lock the scan holds.
	  if(dontCalc && tabScaleCalcInProgress != 0) return tabScale;
	  synchronized (tabScaleLock) {
	    // A pending calculation runs once here and its result becomes the common scale; the
	    // monitor is reentrant, so setTabScale can lock it again inside.
	    if (tabScaleCalcNeeded) {
		  tabScaleCalcNeeded = false;
		  setTabScale(getBestTabScale(null));
	    }
	    return tabScale;
	  }
	}
	public boolean getAutoTabScale() {
	  return autoTabScale;
	}
	/** With auto tab scale every cell uses the common tab scale. */
	public void setAutoTabScale(boolean b) {
	  autoTabScale = b;
	}
	public double getTabScaleSimple() {
	  synchronized (tabScaleLock) { return tabScale; }
    }
	public void setTabScale(double s) {
	  // Scale, painter zoom, event and repaint happen under one lock, so a reader never sees the
	  // new scale with the old zoom.
	  synchronized (tabScaleLock) {
	    Double oo = new Double(tabScale);
	    tabScale = s;
	    Double no = new Double(s);
	    initZoom();
	    changeListeners.firePropertyChange("tabScale", oo, no);
	    repaint();
	  }
	}

	public double getTabScale(int idx) {
	  synchronized (tabScaleLock) {
	    // A positive common scale wins; otherwise the cell's own best scale is used.
	    return tabScale > 0.0 ? tabScale : getBestTabScale(idx);
	  }
	}
	public double getBestTabScale(int idx) {
	  synchronized (tabScaleLock) {
	    // Splits the absolute index into record and position for the handler.
	    int mpr = viewHandler.getNumMoleculesInRecord();
	    int cellIndex = idx / mpr;
	    int subCellIndex = idx - cellIndex * mpr;
		return viewHandler.getBestTabScale(cellIndex, subCellIndex);
	  }
	}

	/**
	 * Calculates the smallest positive best scale of all cells.
	 * @return non-positive value if none was found
	 */
	public double getBestTabScale(MProgressMonitor prmon) {
	  // The counter goes up before the lock is taken and down in finally, so the fast path in
	  // getTabScale(boolean) stays active for the whole scan.
	  tabScaleCalcInProgress++;
      try {
	    synchronized (tabScaleLock) {
          double bestTabScale = -1.0;

		  int loadedMols = viewHandler.getNumRecords();
		  if (prmon != null) prmon.initProgressMonitor(null, 0, loadedMols);

	      for (int i = 0; i < loadedMols; i++) {
		    int molsInRecord = viewHandler.getNumMoleculesInRecord();
		    for (int j = 0; j < molsInRecord; j++) {
	          int cellIndex = i * molsInRecord + j;
	          double mts = getBestTabScale(cellIndex);
	          // Minimum over positive values only: 0.8, -1 and 0.5 give 0.5, and all values of
	          // zero or less give -1.
	          if (bestTabScale < 0.0 && mts > 0.0 ||
			      bestTabScale > 0.0 && mts > 0.0 &&
			      mts < bestTabScale) {
			    bestTabScale = mts;
              }
	        }
	        // The record count is re-read after each record and the monitor's maximum adjusted, so
	        // records added during the scan are visited.
	        int nloadedMols = viewHandler.getNumRecords();
	        if (nloadedMols != loadedMols) {
		      loadedMols = nloadedMols;
		      if (prmon != null) prmon.setMaximum(loadedMols);
	        }
            if (prmon != null) {
              prmon.setProgressValue(i);
              // A cancel stops the scan after the current record, and the best value found so far
              // is returned.
              if (prmon.isCanceled()) break;
            }
          }
          if (prmon != null) prmon.setProgressValue(loadedMols);
          return bestTabScale;
        }
      } finally {
		tabScaleCalcInProgress--;
	  }
	}

	public void print() {
      Object retSo = null;
	  CallbackIface pp;
	  try {
        // A SecurityException is reported and nothing prints.
        pp = (CallbackIface)MarvinModule.load("common.swing.Print", this);
      } catch (SecurityException ee) {
        firewallError(ee, null);
        return;
      }
      pp.callback("setMolPanel", this);
      pp.callback("print", null);
	}

	/**
	 * Chooses the visible molecule which is going to be shown.
	 */
	private void visibleCells(boolean force) {
	  try {
		// A cancelled layout is ignored.
		viewHandler.visibleCells(force);
	  } catch (MDocStorage.CancellationException ee) {}
	}

	// Initialize debugging

	public void setDebug(int level) {
	  super.setDebug(level);
	  // The handler is updated only if it exists.
	  if (viewHandler != null) viewHandler.setDebug();
	}

	public void destroy() {
	  // Uses getAnimator, so an animator that was never loaded is loaded here before it receives
	  // "destroy".
	  MarvinModule anim = getAnimator();
	  if (anim != null) anim.modfunc(new String("destroy"));
	  if (viewHandler != null) {
		// After this the handler is null: getCanvas and repaintMols return quietly, while most
		// other methods need a handler.
		viewHandler.destruct();
		viewHandler = null;
	  }
	  if (skbridge != null) {
		skbridge.callback("destroy", null);
		skbridge = null;
	  }
	  super.destroy();
	}

	public void exit() {
      UserSettings pc = getUserSettings();
      // The background is saved to the 3D or 2D slot by clean dimension, the color scheme only if
      // it was changed in the GUI, and the hydrogen settings always, before the superclass exit.
      if (getCleanDim() == 3) pc.setViewMolbg3d(getMolbg());
      else pc.setViewMolbg2d(getMolbg());
      if (colorSchemeChangedFromGUI) pc.setViewColorScheme(getColorScheme());
      pc.setViewImplicitH(getImplicitH());
      pc.setViewExplicitH(getExplicitH());
      super.exit();
	}

	public void addActionListener(ActionListener l) {
	  // Listeners of the panel also get every action owned here, so menu items built from these
	  // actions notify them.
	  super.addActionListener(l);
	  addActionListenerToMyActions(l);
	}
	private void addActionListenerToMyActions(ActionListener l) {
      // Must list the same actions as removeActionListener, or removed listeners would still get
      // events.
      editStructureAction.addActionListener(l);

      animPlayAction.addActionListener(l);
      animRewindAction.addActionListener(l);
      animQuantSpinAction.addActionListener(l);

      printAllAction.addActionListener(l);
      printVisibleAction.addActionListener(l);
      printCellAction.addActionListener(l);

      saveAllAction.addActionListener(l);
      saveSelectedAction.addActionListener(l);
      
      fitPageWidthAction.addActionListener(l);
      fitPageHeightAction.addActionListener(l);
      fitPageAction.addActionListener(l);
      previousPageAction.addActionListener(l);
      nextPageAction.addActionListener(l);
      firstPageAction.addActionListener(l);
      lastPageAction.addActionListener(l);
      goToPageFromMenuAction.addActionListener(l);
    }

	public void removeActionListener(ActionListener l) {
      super.removeActionListener(l);
      editStructureAction.removeActionListener(l);

      animPlayAction.removeActionListener(l);
      animRewindAction.removeActionListener(l);
      animQuantSpinAction.removeActionListener(l);

      printAllAction.removeActionListener(l);
      printVisibleAction.removeActionListener(l);
      printCellAction.removeActionListener(l);

      saveAllAction.removeActionListener(l);
      saveSelectedAction.removeActionListener(l);

      fitPageWidthAction.removeActionListener(l);
      fitPageHeightAction.removeActionListener(l);
      fitPageAction.removeActionListener(l);
      previousPageAction.removeActionListener(l);
      nextPageAction.removeActionListener(l);
      firstPageAction.removeActionListener(l);
      lastPageAction.removeActionListener(l);
      goToPageFromMenuAction.removeActionListener(l);
    }

	// For the DEFAULT format, returns the input format of the selected or of a visible document

	public String getFormat() {
      String fmt = super.getFormat();
      // null is treated like "DEFAULT".
      if (fmt == null) fmt = "DEFAULT";
      if (fmt.equals("DEFAULT")) {
        // The selected document's input format wins. If a selected document has none, the canvases
        // are not consulted and "DEFAULT" is returned.
        MDocument selDoc = getSelectedDocument();
        if (selDoc != null) {
          String m = selDoc.getInputFormat();
          if (m != null) fmt = m;
        } else {
          // Without a selection, the first visible canvas whose document has an input format
          // decides.
          int molCount = getVisibleRows() * getVisibleCols();
		  for (int i = 0; i < molCount; i++) {
            ViewCanvas can = getCanvas(i);
            MDocument doc = can != null ? can.getDocument() : null;
            if (doc != null) {
              String m = doc.getInputFormat();
              if (m != null) return m;
            }
          }
        }
      }
      return fmt;
	}

	MarvinModule getAnimatorForSaving(int cellIndex) {
	  MarvinModule anim = animator;
      // Asks the animator for "cloneForSaving" plus the cell index; null without an animator,
      // which is not loaded here.
      return anim != null ? (MarvinModule)anim.modfunc("cloneForSaving" + cellIndex) : null;
	}

	private void showNoCellSelectedError() {
      JOptionPane.showMessageDialog(this, "Select a molecule first.",
      	"No molecule selected", JOptionPane.ERROR_MESSAGE);
    }

	protected void setMarvinCursor(Cursor c) {
	  if(viewHandler != null) viewHandler.setMarvinCursor();
	}

	/*
	 * Initialize actions
	 */
    private void initActions() {
	  // These command strings are the ones actionPerformed dispatches on, so renaming one needs
	  // both places changed.
	  editStructureAction = new MAction("msketch",
		RESOURCES.getString("msketchLabel"));

	  animPlayAction = new MAction("startrot",
		RESOURCES.getString("animPlayLabel"));
	  animRewindAction = new MAction("rewind",
		RESOURCES.getString("animRewindLabel"));
	  animQuantSpinAction = new MAction("quantSpin",
		RESOURCES.getString("animQuantSpinLabel"));

	  printAllAction = new MAction("printAll", RESOURCES.getString("printAllLabel"));
	  printVisibleAction = new MAction("printVisible", RESOURCES.getString("printVisibleLabel"));
      printCellAction = new MAction("printCell", RESOURCES.getString("printCellLabel"));

	  saveAllAction = new MAction("saveAll", RESOURCES.getString("saveAllLabel"),
		KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));
	  saveSelectedAction = new MAction("saveSelected",
		RESOURCES.getString("saveSelectedLabel"));
	  
	  // Page action labels come from the shared GRESOURCES bundle; their commands also match
	  // branches in actionPerformed.
	  fitPageWidthAction = new MAction("fitPageWidth", GRESOURCES.getString("fitPageWidth"), null);
	  fitPageHeightAction = new MAction("fitPageHeight", GRESOURCES.getString("fitPageHeight"), null);
	  fitPageAction = new MAction("fitPage", GRESOURCES.getString("fitPage"), null);
	  previousPageAction = new MAction("previousPage", GRESOURCES.getString("previousPage"), null);
	  nextPageAction = new MAction("nextPage", GRESOURCES.getString("nextPage"), null);
	  firstPageAction = new MAction("firstPage", GRESOURCES.getString("firstPage"), null);
	  lastPageAction = new MAction("lastPage", GRESOURCES.getString("lastPage"), null);
	  goToPageFromMenuAction = new MAction("goToPageFromMenu", GRESOURCES.getString("goToPageFromMenu"), null);
    }

    private void initTransient() {
      // Called both from the constructor, when the handler is still null, and from readObject.
      tabScaleLock = new Object();
      if(viewHandler != null) viewHandler.initTransientC();
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
      // Default deserialization leaves the transient lock null, so initTransient must run before
      // any tab scale method.
      in.defaultReadObject();
    	
      initTransient();
    }

    /**
     * total only grows; live goes up in the constructor and down in finalize.
     */
    private static long total = 0, live; //Statistics for mini profiling
    
	public static long getTotalInstanceNumber(){
      return total;
    }
    public static long getLiveInstanceNumber(){
      return live;
    }
	
	protected void finalize() throws Throwable {
      // The superclass finalize still runs after the counter update.
      live--;
      if(getDebug() != 0) System.err.println("ViewPanel#" + hashCode() + " died");
      super.finalize();
	}

	public JMenu addPagesMenu(final Container parent, final boolean popup, final Object lsth) {
	  // Fit actions, a separator, then page navigation; the menu is returned as well as added to
	  // parent.
	  int d = popup ? 44 : 0;
	  JMenu printMenu = SwingUtil.createMenu(GRESOURCES, "pages", !popup);
	  parent.add(printMenu);
      fitPageHeightAction.addTo(printMenu,d,lsth);
      fitPageWidthAction.addTo(printMenu,d,lsth);
      fitPageAction.addTo(printMenu,d,lsth);
      printMenu.addSeparator();
      previousPageAction.addTo(printMenu,d,lsth);
      nextPageAction.addTo(printMenu,d,lsth);
      firstPageAction.addTo(printMenu,d,lsth);
      lastPageAction.addTo(printMenu,d,lsth);
      goToPageFromMenuAction.addTo(printMenu,d,lsth);
      return printMenu;
    }
	
    public void setEnabled(boolean b){
	  // Only direct children are enabled or disabled; the mouse handlers also check isEnabled
	  // themselves.
	  super.setEnabled(b);
      Component [] comps = this.getComponents();
      for(int i=0; i<comps.length; i++) comps[i].setEnabled(b);
    }

    /**
     * Page actions are declared here but created in initActions, which the constructor calls
     * before wiring listeners.
     */
    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction fitPageAction;
    private MAction previousPageAction;
    private MAction nextPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;

    private boolean draggable = true;
    public boolean isDraggable() { return draggable; }
    public void setDraggable(boolean b) {
      // An unchanged value fires no event.
      if (draggable == b) return;
      Boolean oo = new Boolean(draggable);
      Boolean no = new Boolean(b);
      draggable = b;
      changeListeners.firePropertyChange("draggable", oo, no);
    }
}
