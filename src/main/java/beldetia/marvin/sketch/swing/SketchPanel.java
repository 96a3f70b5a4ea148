/*
 * Swing panel that hosts the molecule sketch canvas together with its scrollbars, main toolbar,
 * menu bars and a page status bar, and turns action commands, toolbar mouse releases and key
 * releases into calls on the canvas's MolEditor. The constructor builds the component tree and
 * actions, molInit reads applet parameters and creates the template handlers and menu bars, and
 * molStart, setProperties and startTmplLoad then start asynchronous loaders whose numeric ids
 * decide, in callback, where each loaded result goes. Scale, scroll position and page selection
 * are kept in step by setScale, setScrollbars, scroll and the fitPage family, which share the
 * sketchScale and scrlpos fields. In an applet the panel can be swapped for a preview button or
 * moved into its own frame through setButtonmode, setWinmode and makeMyFrame. Most mutating
 * methods synchronize on getMolPanelLock(), so callers on other threads should take the same lock.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.sketch.AbbrevGroupCollection;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MObjectPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import netscape.javascript.JSObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.plaf.ToolBarUI;
import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * Listens to its own canvas, scrollbars and toolbar buttons (mouse, adjustment and component
 * events), to the detached frame and the extra window (window events), to its menu actions and to
 * the Pages menu (menu events); all of these funnel into the editor returned by getEditor().
 */
public class SketchPanel extends MolPanel
		implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener, MenuListener
{
	private static final long	serialVersionUID	= 4141149488082011428L;
	//---------------------------------------------------------------------- constants

	/**
	 * Default scale.
	 */
	public static final double DEFAULT_SCALE = 26.4;

	/**
	 * Indices into menuBars: slot 0 holds the main sketcher bar built in molInit, slot 1 the text
	 * box editor's bar, created lazily by setEditorMode.
	 */
	public static final int MENUBAR_MAIN		= 0;
	public static final int MENUBAR_TEXTBOX		= 1;

	/**
	 * Labels for this panel's menus, actions and dialogs are looked up in this bundle; GRESOURCES,
	 * used for the shared file and page actions, comes from the superclass.
	 */
	public static final ResourceBundle RESOURCES = getResourceBundle( SketchPanel.class.getName() );

	/**
	 * Passed with MM_NONE_LABEL to the superclass constructor, which decides how these values are
	 * used.
	 */
	private static final int MM_MAP[] = { 0, 1, 3, 4 };
	private static final String MM_NONE_LABEL = RESOURCES.getString("viewTransformNoneLabel");

	// Selection transformation modes
	private static final int TRANSFORMSEL_TRANSLATE		= 0;
	/**
	 * Positions inside selectionMoveActions; initActions creates the group with three entries in
	 * this order, and setSelectionMoveMode maps positions 0, 1 and 2 to editor move modes 1, 2 and
	 * 3.
	 */
	private static final int TRANSFORMSEL_ROTZ			= 1;
	private static final int TRANSFORMSEL_ROT3D			= 2;

	// Editor mode
	private static final int EDITOR_MOL		= 0;
	/**
	 * The values 0 and 1 match the mode numbers passed to setEditorMode, where 1 switches to the
	 * text box editor and any other value returns to molecule editing.
	 */
	private static final int EDITOR_TEXTBOX	= 1;

	//---------------------------------------------------------------------- static variables

	private static long total = 0;
	/**
	 * total counts every construction and never decreases; live is incremented in the constructor
	 * and decremented in finalize, so their difference is the number of collected panels.
	 */
	private static long live = 0;

	//---------------------------------------------------------------------- actions

    private MAction newAction;
    /**
     * Each action's first constructor argument is its command string, which actionPerformed
     * compares against; addActionListenerToMyActions registers listeners on every one of these
     * fields, so all must be created by initActions first.
     */
    private MAction openAction;
    private MAction closeAction;

    private MAction saveAction;
    private MAction saveAsAction;

    private MAction printAction;

    private MAction undoAction;
    private MAction redoAction;

    private MAction cutAction;

    private MAction selectAllAction;

    private MAction hflipAction;
    private MAction vflipAction;

    private MAction attributeAbscAction;
	private MAction deleteAbscAction;
	private MAction attributeRlogicAction;

	private MAction groupCreateAction;
    private MAction attachDataAction;
    private MAction editDataAction;
    private MAction deleteDataAction;

    private MAction formatAction;
    private MAction formatMoleculeAction;
    private MAction documentSettingsAction;

    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction fitPageAction;
    private MAction fitAction;

    private MAction previousPageAction;
    private MAction nextPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;

    private MAction sgroupExpandAction;
    private MAction sgroupContractAction;
    private MAction sgroupUngroupAction;
    private MAction sgroupRemoveAction;

    private MAction mapAtomsAction;
    private MAction unmapAtomsAction;
	private MAction reactionGroupFragsAction;

    /**
     * The selection state of these three toggles is the stored state itself: isDetached,
     * isMoreVisible and isToolbarVisible read it back instead of keeping separate flags.
     */
    private ToggleButtonAction windowSketcherAction;
	private ToggleButtonAction windowMoreAction;
	private ToggleButtonAction toolbarVisibleAction;

    /**
     * One action per command of the current MObjectPlugger; setMObjectPlugger rebuilds the array,
     * and addMObjectPlugins relies on its order matching the plugger's command order.
     */
    private MAction[] mObjectActions = null;

	private MAction openMView2dAction;
    private MAction openMView3dAction;

	/**
	 * Group of three toggles for translating, rotating in plane and rotating in 3D the selection;
	 * updateTransformActions enables them by the number of selected points and
	 * nextSelectionTransformMode cycles through them on Shift.
	 */
	private ToggleButtonActionGroup selectionMoveActions;

	//---------------------------------------------------------------------- drawing-related fields

    /**
	 * Reference to sketching canvas.
	 */
	private SketchCanvas	sketchCanvas	= null;

	/**
	 * Lock object for abbreviation group handling.
	 */
	private transient Object abbrevGroupLock = new Object();

	/**
	 * Buffer for characters typed onto the canvas; after each key release keyReleased asks it for
	 * a sketch mode or a template number to act on, and it also receives the abbreviation groups
	 * and user templates.
	 */
	private transient KeyboardInput keyboardInput;

	/**
	 * Mol menubar enabled ?
	 */
	private boolean			hasmenubar       = true;
	/**
	 * Buttonmenubar enabled ?
	 */

	private boolean			hasbuttonmenubar = true;

	/**
	 * When true, closing the detached frame with its close box also leaves button mode, as long as
	 * the detach action is enabled.
	 */
	private boolean			undetachByX      = true;
	/**
	 * Frame container for detaching mol.
	 */
	private JFrame				mframe           = null;

	/**
	 * In button mode the applet's content pane is replaced by this button, which shows a scaled
	 * preview of the current molecule drawn with mpainter.
	 */
	private MolButton		mbutton          = null;

	//---------------------------------------------------------------------- rendering-related fields

	private MolPainter mpainter = null;

	/**
	 * Key state registers
	 */

	private boolean shiftKeyPress = false;
	/**
	 * Set by keyPressed only for the Shift and Control key codes themselves; keyReleased reads
	 * shiftKeyPress to decide whether a lone Shift release should cycle the selection transform
	 * mode.
	 */
	private boolean ctrlKeyPress = false;

	//---------------------------------------------------------------------- templates and menus

	private TemplateSetHandler toolTmplHandler = null;
	/**
	 * Two template handlers: the tool handler feeds the toolbar template cards (loader ids 65536
	 * to 65791), the large handler feeds the template windows opened from the Insert menu (loader
	 * ids 65792 to 66047).
	 */
	private TemplateSetHandler largeTmplHandler = null;
	/**
	 * Optional extra template file named by the xtmpls parameter; startTmplLoad loads it with id
	 * 65791, which lands in the tool handler's range.
	 */
	private String xtmplsFile = null;
	private AbbrevGroupCollection abbrevGroups = null;
	/**
	 * Abbreviation group file, defaulting in molInit to the bundled default file and overridable
	 * by the abbrevgroups parameter; loaded with id 66048.
	 */
	private String abbrevGroupsFile = null;
	/**
	 * 128 slots for user abbreviation groups; setUsrAbbrevGroups stores a loader index of 128 to
	 * 255 at slot index minus 128, and initAbbrevGroups merges all non-null slots.
	 */
	private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128];
	/**
	 * Parallel to usrAbbrevGroups: each slot holds the molecules whose groups were stored at the
	 * same slot, merged by initUsrTemplates into allUsrTemplates.
	 */
	private Molecule[][] usrTemplates = new Molecule[128][];
	/**
	 * Merged view of every user slot plus the default groups, rebuilt by initAbbrevGroups and read
	 * by the Insert menu, keyboard input and selectAbbrevGroup.
	 */
	private AbbrevGroupCollection allAbbrevGroups = null;
	private Molecule[] allUsrTemplates = null;
	/**
	 * Menu bars indexed by MENUBAR_MAIN and MENUBAR_TEXTBOX.
	 */
	private JMenuBar[] menuBars = new JMenuBar[2];
	/**
	 * The bar most recently installed by updateSketcherMenus or setEditorMode; setButtonmode and
	 * makeMyFrame reinstall it after moving the panel between containers.
	 */
	private JMenuBar currentSketcherMenuBar = null;
	private JMenuBar mainSketcherMenuBar = null;
	/**
	 * Reduced bar with only View and Help, shown on the applet while it displays the preview
	 * button; created only when both menubar flags are on.
	 */
	private JMenuBar viewButtonMenuBar = null;
	private int editorMode = 0;
	/**
	 * Editor currently receiving beginEditing, or null while a molecule object is being edited;
	 * textBoxEditor is the lazily loaded text box editor that may become this.
	 */
	private MObjectEditor objectEditor = null;
	private MObjectEditor textBoxEditor = null;
	private JMenu editSgroupMenu = null;
	private JMenu groupsMenu = null;
	private JMenu pagesMenu;
	private JMenuItem reactionGroupFragsMenuItem = null;
	/**
	 * One check box per large template set, set in addTemplateMenuItems; templateMenuAction finds
	 * the set to show by the identity of the clicked item in this array.
	 */
	JCheckBoxMenuItem[] tmplCheckBoxMenuItems;

	//---------------------------------------------------------------------- toolbar buttons

	/**
	 * Buttonbox for all toolbar buttons.
	 */
	MainToolBar bigbar = new MainToolBar();

	/**
	 * Vector of sketch buttons.
	 */
	private Vector sketchButtons = new Vector();

	MolButton moreButton;

	/**
	 * Pushed by pressButton and updateControls whenever the current mode draws a non-arrow bond,
	 * instead of searching sketchButtons.
	 */
	BondButton bondButton;

	/**
	 * Its stage and index choose the reaction part that reactionGroupFrags assigns the selection
	 * to; changeReactionButton sets them from the selection.
	 */
	ReactionButton reactionButton;

	MolButton selectButton;

	/**
	 * Erase and copy/paste buttons may be absent; enableCopy swaps their labels between Cut/Erase
	 * and Copy/Paste, and every use checks for null.
	 */
	MolButton eraseButton = null;

	MolButton copyPasteButton = null;

	/**
	 * Encoded icon images for copying.
	 */
	private String[] copyIcons = null;

	/**
	 * Encoded icon images for pasting.
	 */
	private String[] pasteIcons = null;

	/**
	 * Buttonbox zoom button
	 */
	ZoomButtons zoomButtons = new ZoomButtons();

	MolButton undoButton;
	MolButton redoButton;
	DimButton dimButton = null;
	MolButton aboutButton;
	/**
	 * Extra element window, loaded on first show by setMoreVisible0; once loaded it is told about
	 * mode changes through its setMol and releaseAll callbacks.
	 */
	private CallbackIface moreWindow;

	private JScrollBar hscrollbar;
	private JScrollBar vscrollbar;
	/**
	 * False means the next setScrollbars call centres the view on the molecule's bounds; true
	 * means the current scroll value is kept and the scroll range grows to contain it.
	 */
	private boolean scrlpos;

	//fonts for button
	private Font bfont = new Font("SansSerif", Font.BOLD, 12);
	private Font blfont = new Font("SansSerif", Font.BOLD, 18);
	private Font bsfont = new Font("SansSerif", Font.BOLD, 10);
	private Font btfont = new Font("SansSerif", Font.BOLD, 8);
	private Font sfont = new Font("SansSerif", Font.PLAIN, 10);

	/**
	 * Current scale, read by getScale; it is only changed through setScale so that the "scale"
	 * property and change event stay in step.
	 */
	private double sketchScale = 0;
	/**
	 * Zero or above when this panel edits one entry of a parent panel; setWinmode then sends the
	 * document back under this index, and setButtonmode does nothing.
	 */
	private int mvindex;
	private JRootPane rootPane;
	private transient DnD sketchDnD = null;
	/**
	 * Dialog modules loaded on first use and reused for later commands; closeRlogicDialog clears
	 * rlogicDialog, so the next "rlogic" command loads a new dialog.
	 */
	private CallbackIface rlogicDialog = null;
	private CallbackIface groupCreationDialogHandler = null;
	private CallbackIface attachDataDialogHandler = null;

	/**
	 * JavaScript event to invoke when molecule loader ended.
	 */
	private String molLoaderFinishedJs = null;

	/**
	 * Last event from a menu item or action, kept so that keyReleased can swallow the release of
	 * that item's mnemonic key and so that radio menu events can be forwarded to the canvas.
	 */
	private transient ActionEvent lastAction = null;
	private transient long lastActionTime = 0;
	/**
	 * Starts at -1000 so the first exit check is never within the 100 ms window in which
	 * isExitCanceled reuses the previous answer.
	 */
	private transient long lastExitDialogTime = -1000;
	/**
	 * Starting at CANCEL_OPTION makes the first isExitCanceled call show the save question instead
	 * of reusing an answer.
	 */
	private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;

	/**
	 * parentComponent, pagingMode and userSettings go to the superclass; mvindex and rootPane are
	 * kept for detaching and for the menu bar.
	 */
	public SketchPanel(
		Component parentComponent,
		int pagingMode,
		int mvindex,
		JRootPane rootPane,
		UserSettings userSettings
	)
	{
		super( parentComponent, pagingMode, userSettings, MM_MAP, MM_NONE_LABEL );

		// Both counters are static and updated without synchronization.
		total++; live++;
		// Clears the bits 0x08, 0x10 and 0x20 of the shared display options; or-ing with 0 changes
		// nothing further.
		painterCommon.setDispopts(painterCommon.getDispopts() & ~0x38 | 0);
		painterCommon.setErrorVisible( true );

		// The canvas must exist before anything below calls getEditor(), because the editor is
		// reached only through the canvas.
		sketchCanvas = new SketchCanvas( this );

		// setMObjectPlugger fills mObjectActions, which addActionListenerToMyActions iterates
		// below; it must therefore run first.
		setMObjectPlugger( new MObjectPlugger() );

		// Every action field is created here, before any listener is attached to it.
		initActions();

		// Creates the lock used by the abbreviation group code; readObject repeats this because
		// the field is transient.
		initTransient();

		addActionListenerToMyActions( this );

		this.mvindex = mvindex;
		this.rootPane = rootPane;

		// Keyboard input is bound to the editor that now exists; initAbbrevGroups and
		// initUsrTemplates recreate it if it is ever null.
		keyboardInput = new KeyboardInput(getEditor());
		setLayout(new MultiBorderLayout());
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(sketchCanvas, BorderLayout.CENTER);
		allowFocus(sketchCanvas, true);
		allowKeyListener(sketchCanvas, this);
		// The index arguments place the scrollbars after the canvas in the inner panel; both are
		// made unfocusable but still forward keys to this panel.
		panel.add(vscrollbar = new JScrollBar(JScrollBar.VERTICAL), BorderLayout.EAST, 0);
		vscrollbar.addAdjustmentListener(this);
		allowFocus(vscrollbar, false);
		allowKeyListener(vscrollbar, this);
		panel.add(hscrollbar = new JScrollBar(JScrollBar.HORIZONTAL), BorderLayout.SOUTH, 1);
		hscrollbar.addAdjustmentListener(this);
		allowFocus(hscrollbar, false);
		allowKeyListener(hscrollbar, this);
		add(panel, BorderLayout.CENTER);

		// Builds the toolbar buttons and registers the sketch buttons in sketchButtons, which
		// pressButton and releaseAll use for button selection.
		bigbar.makeToolBar(getDefaultLocales(), getEditor(), sfont, bfont, bsfont, blfont, this, sketchButtons );

		initButtonsWithIcons();

		// Lays out the toolbar for the attached case; molInit later removes it and re-adds it on
		// the side given by the verticalbar parameter.
		relayoutBigbar( false );

		// addStatusBarItems returns the bar followed by the page field, page count label and
		// previous and next buttons, in that order; the casts depend on that order.
		final JComponent[] comps = addStatusBarItems(this);
		statusBar = (JToolBar)comps[0];
		allowKeyListener(statusBar, this);
		selectedPageField = (JTextField)comps[1];
		allPagesLabel = (JLabel)comps[2];
		previousPageButton = (JButton)comps[3];
		nextPageButton = (JButton)comps[4];

		// The panel listens to its own property changes; propertyChange reacts to ancestor,
		// downWedge and chiralitySupport.
		this.addPropertyChangeListener( this );

		// Nulling first makes getDnD build a fresh drag-and-drop handler for this canvas.
		sketchDnD = null;
		getDnD();

		// Mouse and resize events of the canvas come here: releases on the canvas refresh the
		// preview button, and resizes recompute the scrollbars.
		sketchCanvas.addMouseListener( this );

		sketchCanvas.addComponentListener( this );

		addMouseListener( this );
	}

	/**
	 * Called from keyReleased on a lone Shift release: it moves to the next enabled selection
	 * transform mode after the current one, and past the last it turns selection moving off.
	 * Example: with one selected point only translate is enabled, so Shift toggles translate on,
	 * then off.
	 */
	protected void nextSelectionTransformMode() {
		// Clears the navigation mode selection so that only one kind of transform mode is active.
		navmodeActions.setSelectedIndex( -1 );
		// When translate is disabled no points are selected, and the cycle does nothing.
		if( selectionMoveActions.isEnabled( TRANSFORMSEL_TRANSLATE ) ) {
			// With nothing selected the group index is -1, so the search starts at 0; disabled
			// entries are skipped.
			int index = selectionMoveActions.getSelectedIndex() + 1;
			while( index < 3 && !selectionMoveActions.isEnabled( index ) ) index++;
			if( index < 3 ) {
				selectionMoveActions.setSelectedIndex( index );
				setSelectionMoveMode();
			} else {
				// Leaving the cycle also sets the editor's move mode to 0 and returns to normal
				// sketching.
				selectionMoveActions.setSelectedIndex( -1 );
				getEditor().setMoveMode( 0, false );
				backToSketching( false );
				sketchCanvas.repaint();
			}
		}
	}

	/**
	 * Cycles the navigation mode selection through -1, 0, 1 and back to -1.
	 */
	protected void nextTransformMode() {
		final int selectedIndex = navmodeActions.getSelectedIndex();
		navmodeActions.setSelectedIndex( selectedIndex < 1 ? selectedIndex + 1 : -1 );
	}

	/**
	 * Besides the superclass actions, Open follows the read permission and Save and Save As follow
	 * the write permission.
	 */
	protected void checkReadEnableActions( boolean enable ) {
		super.checkReadEnableActions( enable );
		openAction.setEnabled( enable );
	}

	protected void checkWriteEnableActions( boolean enable ) {
		super.checkWriteEnableActions( enable );
		saveAction.setEnabled( enable );
		saveAsAction.setEnabled( enable );
	}

	/**
	 * Only slots 0, 2 and 4 of both icon arrays are filled; enableCopy hands the whole array to
	 * the copy/paste button.
	 */
	private void initButtonsWithIcons() {
		copyIcons = new String[5];
		copyIcons[0] = "10220YY02080G0W002040G4H04H00E00y10W300E00360pc12488GWW012248miP0CO0";
		copyIcons[4] = copyIcons[0];
		copyIcons[2] = "10140H4104080W0010208We808900E00y10W300E00360pc12488GWW012248miP0CO0";

		pasteIcons = new String[5];
		pasteIcons[4] = "10360pc12488GWW012248miP0CO00E00u00m700E00H40H4104080W0010208We80890";
		pasteIcons[0] = "10360pc12488GWW012248miP0CO00E00u00m700E00H40H4104080W0010208We80890";
		pasteIcons[2] = "10360pc12488GWW012248miP0CO00E00u00m700E00I20YY02080G0W002040G4H04G0";
	}

	//---------------------------------------------------------------------- applet-only functions

	/**
	 * Shows some details about the applet instance.
	 */
	@Override
	public String getAppletInfo() {
		return "MarvinSketch " + mver + ", (C) 1998-2007 Example Labs";
	}

	public String getProgName() {
		return "MarvinSketch/Swing";
	}
	@Override
	public String getAboutPath() {
		return "beldetia/marvin/help/about-sketch.html";
	}

	/**
	 * Reads the applet parameters after the superclass has read its own, then builds the template
	 * handlers and menu bars; setProperties, molStart and startTmplLoad rely on the handlers
	 * created here.
	 */
	@Override
	protected void molInit() throws Throwable
	{
		String param;
		// Defaults used when the stickdst and mergedst parameters are absent.
		double stickdst = 0.3;
		double mergedst = 0.1;

		// Set before the superclass runs so that any scale it asks for starts from the default.
		sketchScale = DEFAULT_SCALE;
		super.molInit();

		if( (param = getParameter( "scale|mag" )) != null ) sketchScale = Double.valueOf( param ).doubleValue();

		// SketchPanel parameters
		if( (param = getParameter( "menubar" )) != null )				hasmenubar = isTrue( param );
		if( (param=getParameter("buttonmenubar")) != null )		hasbuttonmenubar = isTrue( param );
		if( (param=getParameter("undetachByX")) != null )			undetachByX = isTrue( param );
		if( (param = getParameter("stickdst")) != null )				stickdst = Double.valueOf( param ).doubleValue();
		if( (param = getParameter("mergedst")) != null )				mergedst = Double.valueOf( param ).doubleValue();

		// Default number of undo steps unless the undo parameter is given.
		int undo = 50;
		if( (param = getParameter("undo")) != null )			undo = Integer.parseInt( param );

		MolEditor editor = getEditor();

		// Restricts which element symbols, extra bond types, query atoms and atom strings the
		// editor accepts; isAllowed checks later use this.
		editor.initAllowedSyms(
			getParameter("elements"),	// list of element symbols
			getParameter("extraBonds"),
			getParameter("queryAtoms"),
			getParameter("anyatom"), getParameter("atomStrings")
		);

		if( (param = getParameter( "reactionSupport" )) != null ) editor.setReactionSupported( isTrue( param ) );

		sketchCanvas.setAtomAndBondSizes(
			getUserSettings().getAtomSize(),
			getBondSpacing()
		);

		setStickdst( stickdst );
		setMergedst( mergedst );
		setUndo( undo );
		sketchCanvas.setBackground( painterCommon.getBackground() );
		// sketchScale is zeroed first so that setScale sees a different old value and its property
		// change event fires, since equal old and new values fire no event.
		final double scale = sketchScale;
		sketchScale = 0;
		setScale( scale );
		// moreEnabled controls both the menu toggle and the toolbar button of the extra window.
		if( (param = getParameter("moreEnabled")) != null )	{
			windowMoreAction.setEnabled( isTrue(param) );
			moreButton.setEnabled(isTrue(param));
		}
		// Help pages are resolved against the applet's code base.
		if( applet != null )
		{
			final URL documentBase = applet.getCodeBase();
			defaultHelpURL = new URL( documentBase, "beldetia/marvin/help/sketch-index.html" );
			defaultQuickHelpURL = new URL( documentBase, "beldetia/marvin/help/sketch.html");
		}
		boolean showWindow = false;
		boolean buttonmode = showWindow;
		// The detach parameter is lower-cased, then searched for "show", "hide" and "size=WxH".
		// "show" detaches and shows the window; either word turns on button mode.
		if( (param = getParameter( "detach" )) != null ) {
			param = param.toLowerCase();
			showWindow = param.indexOf( "show" ) != -1;
			setDetached( showWindow );
			buttonmode = showWindow || param.indexOf("hide") != -1;
			// Example: "show,size=400x300" gives width 400 from the text between "size=" and 'x',
			// and height 300 from the text after 'x' up to the next comma or the end.
			int properIndex = param.indexOf("size=");
			if( properIndex != -1 ) {
				properIndex += 5;
				int index = param.indexOf( 'x', properIndex );
				final int width = Integer.parseInt( param.substring( properIndex, index ) );
				index++;
				int index1 = param.indexOf( ',', index );
				if (index1 == -1) index1 = param.length();
				final int height = Integer.parseInt(param.substring(index, index1));
				sketchCanvas.setPrefsize(new Dimension(width, height));
			}
		}
		// JToolBar.VERTICAL equals 1, so the later comparison with it matches either assignment.
		int orientation = JToolBar.HORIZONTAL;
		if( (param = getParameter("verticalbar")) != null && isTrue( param ) ) {
			bigbar.toolbar.setOrientation( JToolBar.VERTICAL );
			orientation = 1;
		}
		if( (param = getParameter("autoscale")) != null )		autoScale = isTrue( param );
		// viewonly=true hides the toolbar by clearing the toolbar toggle.
		if( (param = getParameter("viewonly")) != null )			toolbarVisibleAction.setSelected( !isTrue( param ) );

		// Replaces the default plugger with an instance of the named class, which rebuilds
		// mObjectActions.
		if( (param = getParameter("graphicsPlugger")) != null )		setMObjectPlugger( (MObjectPlugger) Class.forName( param ).newInstance() );

		// The toolbar is taken out and re-added only when visible, west of the canvas for vertical
		// orientation and north otherwise.
		remove( bigbar.toolbar );
		if( isToolbarVisible() ) add( bigbar.toolbar, (orientation == JToolBar.VERTICAL) ? BorderLayout.WEST : BorderLayout.NORTH, 0 );

		enableSyms();

		// Old template cards are dropped under the panel lock so that no loader callback fills a
		// card that is about to be replaced.
		synchronized( getMolPanelLock() ) {
			if( toolTmplHandler != null ) toolTmplHandler.tmplcards = null;
			if( largeTmplHandler != null ) largeTmplHandler.tmplcards = null;
			bigbar.tmplcards = null;
		}
		// Both handlers read their template set definitions from the resource bundle under the
		// keys "ttmpls" and "tmpls".
		toolTmplHandler = new TemplateSetHandler( true, "ttmpls", this, TemplateSetHandler.getDefs( RESOURCES, "ttmpls" ) );
		largeTmplHandler = new TemplateSetHandler( false, "tmpls", this, TemplateSetHandler.getDefs( RESOURCES, "tmpls" ) );

		abbrevGroupsFile = "beldetia/marvin/templates/default.abbrevgroup";
		if ((param = getParameter("xtmpls")) != null)		xtmplsFile = param;
		if ((param = getParameter("abbrevgroups")) != null)	abbrevGroupsFile = param;

		// Define sketchers menubar
		final int setCount = largeTmplHandler.getSetCount();
		// One menu check box per large template set; with no sets the array stays null.
		if (setCount > 0) tmplCheckBoxMenuItems = new JCheckBoxMenuItem[setCount];
		menuBars[MENUBAR_MAIN] = createSketcherMenuBar();
		// The reduced View/Help bar is needed only when button mode may show it.
		if( hasmenubar && hasbuttonmenubar ) viewButtonMenuBar = createViewButtonMenuBar();
		if( hasmenubar ) {
			currentSketcherMenuBar = menuBars[MENUBAR_MAIN];
			setMenuBar( rootPane, currentSketcherMenuBar );
		}

		// Button mode comes from the detach parameter; setButtonmode returns at once outside an
		// applet or when the panel is embedded.
		setButtonmode( buttonmode );
		if( showWindow ) setWinmode( true );
		validate();
		// Scrollbars are computed only after validate has given the canvas its size, because
		// setScrollbars returns early on a zero size.
		setScrollbars();
	}

	//---------------------------------------------------------------------- Properties handling

	public void setProperties(Properties props)
	{
		// The superclass stores the properties first; the loop then sends each key starting with
		// "tmpls" to the large handler and each starting with "ttmpls" to the tool handler.
		// "ttmpls" does not start with "tmpls", so no key reaches both.
		super.setProperties( props );

		final Properties properties = getProperties();
		String property;
		for( final Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
			property = (String) e.nextElement();
			if( property.startsWith( "tmpls" ) ) {
				largeTmplHandler.setTmplsParameter( properties, property, changeListeners );
			} else if( property.startsWith( "ttmpls" ) ) {
				toolTmplHandler.setTmplsParameter( properties, property, changeListeners );
			}
		}
		// Template loading restarts so that the new definitions take effect.
		if( isLoadingEnabled() ) startTmplLoad();
	}

	/**
	 * Sets the tool templates at the given index.
	 */
	public void setToolTemplates(int ind, String tmpl)
	{
		toolTmplHandler.setTemplates(ind, tmpl, changeListeners);
	}

	/**
	 * Sets the templates at the given index.
	 */
	public void setTemplates(int ind, String tmpl)
	{
		largeTmplHandler.setTemplates(ind, tmpl, changeListeners);
	}

	/**
	 * Keeps sketchButtons in step with the panel: a button inside the panel is added once, one no
	 * longer inside is removed, so releaseAll and pressButton only consider visible template
	 * buttons.
	 */
	public void templateChanged(TemplateButton button, JPanel panel)
	{
		if( panel.isAncestorOf(button) )
		{
			if( !sketchButtons.contains(button) )
				sketchButtons.addElement(button);
		} else
			sketchButtons.removeElement(button);
		Molecule molecule = button.getMol();
		templateChanged(panel, molecule != null && molecule.getSgroupCount() != 0);
	}

	public void templateChanged(JPanel panel, boolean hasSgroup)
	{
		// The tool handler is tried first; the large handler is asked only when the tool handler
		// reports that the panel is not one of its own.
		if (!toolTmplHandler.templateChanged(panel, hasSgroup, changeListeners))
			largeTmplHandler.templateChanged(panel, hasSgroup, changeListeners);
	}

	/**
	 * A null or "DEFAULT" format falls back to the input format recorded on the document, and
	 * keeps "DEFAULT" when that is null.
	 */
	public String getFormat()
	{
		String format = super.getFormat();
		if (format == null) {
			format = "DEFAULT";
		}
		if (format.equals("DEFAULT")) {
			String inputFormat = sketchCanvas.getEditor().getDocument().getInputFormat();
			if (inputFormat != null) {
				return inputFormat;
			}
		}
		return format;
	}

    public MAction getCloseAction() {
		return closeAction;
	}

    public MAction getCutAction() {
		return cutAction;
	}

    public MAction getGroupCreateAction() {
		return groupCreateAction;
	}

    public MAction getSgroupExpandAction() {
		return sgroupExpandAction;
	}

    public MAction getSgroupContractAction() {
		return sgroupContractAction;
	}

    public MAction getSgroupUngroupAction() {
		return sgroupUngroupAction;
	}

    public MAction getSgroupRemoveAction() {
		return sgroupRemoveAction;
	}

    public MAction getAttachDataAction() {
		return attachDataAction;
	}

    public MAction getEditDataAction() {
		return editDataAction;
	}

    public MAction getDeleteDataAction() {
		return deleteDataAction;
	}

    public MAction getFormatAction() {
		return formatAction;
	}

    public MAction getFormatMoleculeAction() {
		return formatMoleculeAction;
	}

    public MAction getUnMapAtomsAction() {
		return unmapAtomsAction;
	}

	/** Access to the reaction fragment grouping action */
	public MAction getReactionGroupFragsAction() {
		return reactionGroupFragsAction;
	}

	/**
	 * undo and redo take the panel lock, the same as the "undo" and "redo" commands in
	 * actionPerformed.
	 */
	public void undo()
	{
		synchronized( getMolPanelLock() ) {
			sketchCanvas.undo();
		}
	}

	public void redo()
	{
		synchronized( getMolPanelLock() ) {
			sketchCanvas.redo();
		}
	}

	/**
	 * Runs only when loading is enabled: templates start loading first, then the optional
	 * JavaScript event name is stored and the mol parameter is loaded with id 0, which callback
	 * routes to molLoaded and setMol.
	 */
	public void molStart()
	{
		if( isLoadingEnabled() ) {
			startTmplLoad();
			String param;
			if( (param = getParameter("molLoaderFinishedEvent")) != null ) molLoaderFinishedJs = param;
			if((param = getParameter("mol")) != null ) startLoader(param, null, 0L, false);
		}
	}


    /**
     * The canvas reference is read before the superclass call; inrun true stops the canvas, false
     * rebuilds its popups.
     */
    public void startstop(boolean inrun) {
        synchronized (getMolPanelLock()) {
            SketchCanvas sc = sketchCanvas;
            super.startstop(inrun);
            if (sc != null) {
                if (inrun) {
                    sc.stop();
                } else {
                    sc.initPopups();
                }
            }
        }
    }

    @Override
    public void closeWindows() {
        setMoreVisible(false);
        // Every large template set with an open window is hidden, its window callback cleared and
        // its Insert menu check box unticked; only then do the superclass windows close.
        TemplateSet[] tmpls = largeTmplHandler.tmpls;
        for (int i = 0; i < tmpls.length; ++i) {
            if (tmpls[i] != null) {
                CallbackIface cbi = tmpls[i].getFrameCBI();
                if (cbi != null) {
                    cbi.callback("hide", null);
                    tmpls[i].setFrameCBI(null);
                    JCheckBoxMenuItem cbmi = tmplCheckBoxMenuItems[i];
                    if (cbmi != null) {
                        cbmi.setState(false);
                    }
                }
            }
        }
        super.closeWindows();
    }

    /**
     * Yes, No or Cancel question about saving before closing, using the bundle's exitQuestion
     * texts.
     */
    private int showIsSaveDialog() {
        return JOptionPane.showConfirmDialog(this,
                RESOURCES.getString("exitQuestion"),
                RESOURCES.getString("exitQuestionTitle"),
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
    }

    /**
     * Returns true when closing should stop. Applets and embedded panels never ask. Otherwise the
     * question is shown only if the editor has unsaved edits and is not empty.
     */
    public boolean isExitCanceled() {
        if (applet != null || getParentMolPanel() != null) {
            return false;
        }
        boolean ret = false;
        MolEditor me = sketchCanvas.getEditor();
        if (me.hasChangedByEditing() && !me.isEmpty()) {
            // Within 100 ms of the last question, or after a Yes or No answer (both below
            // CANCEL_OPTION), the stored answer is reused: only a stored Cancel stops the close.
            if (System.currentTimeMillis() - lastExitDialogTime < 100
                    || lastExitDialogAnswer < JOptionPane.CANCEL_OPTION) {
                // no new question right after the previous one or after
                // an answer other than cancel
                ret = lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
            } else {
                int ans = showIsSaveDialog();
                lastExitDialogTime = System.currentTimeMillis();
                // Closing the dialog with its close box counts as Cancel.
                lastExitDialogAnswer = (ans == JOptionPane.CLOSED_OPTION) ? JOptionPane.CANCEL_OPTION : ans;
                if (ans == JOptionPane.YES_OPTION) {
                    saveMolfile(getFile(), null, "save", me.getMol(), me.getPainter(), false, false);
                    // isSavedBeforeExit is set by the "savePerformed" callback; if the save did
                    // not complete, the answer is stored as Cancel and the close stops.
                    if (!isSavedBeforeExit) {
                        lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
                        ret = true;
                    }
                } else if (ans != JOptionPane.NO_OPTION) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public void destroy() {
        // The canvas stops listening to property changes before the superclass tears the panel
        // down.
        removePropertyChangeListener(sketchCanvas);
        super.destroy();
    }

    public void exit() {
        exit(true);
    }

    public void exit(boolean turnOffJVM) {
        UserSettings us = getUserSettings();
        // The current background is saved as the 3D default when the clean dimension is 3 and as
        // the 2D default otherwise; the colour scheme is saved only when it was changed from the
        // GUI.
        if (getCleanDim() == 3) {
            us.setSketchMolbg3d(getMolbg());
        } else {
            us.setSketchMolbg2d(getMolbg());
        }
        if (colorSchemeChangedFromGUI) {
            us.setSketchColorScheme(getColorScheme());
        }
        us.setSketchImplicitH(getImplicitH());
        super.exit(turnOffJVM);
    }

    /**
     * Validating before painting lays out components added since the last layout, such as the
     * status bar added by updateStatusBarSettings.
     */
    public void paint(Graphics g) {
        validate();
        super.paint(g);
    }

    /**
     * A listener added to the panel also receives every action the panel owns.
     */
    public void addActionListener(ActionListener l) {
        synchronized (getMolPanelLock()) {
            super.addActionListener(l);
            addActionListenerToMyActions(l);
        }
    }

    // adds the listener to the panel's own actions
    private final void addActionListenerToMyActions(ActionListener l) {
        // Needs every action field and mObjectActions to be set; the constructor guarantees this
        // by calling initActions and setMObjectPlugger first. removeActionListener mirrors this
        // list and must be kept in step with it.
        newAction.addActionListener(l);
        openAction.addActionListener(l);
        closeAction.addActionListener(l);
        saveAction.addActionListener(l);
        saveAsAction.addActionListener(l);
        printAction.addActionListener(l);
        undoAction.addActionListener(l);
        redoAction.addActionListener(l);
        cutAction.addActionListener(l);
        selectAllAction.addActionListener(l);
        hflipAction.addActionListener(l);
        vflipAction.addActionListener(l);
        attributeAbscAction.addActionListener(l);
        deleteAbscAction.addActionListener(l);
        attributeRlogicAction.addActionListener(l);
        groupCreateAction.addActionListener(l);
        sgroupExpandAction.addActionListener(l);
        sgroupContractAction.addActionListener(l);
        sgroupUngroupAction.addActionListener(l);
        sgroupRemoveAction.addActionListener(l);
        attachDataAction.addActionListener(l);
        editDataAction.addActionListener(l);
        deleteDataAction.addActionListener(l);
        formatAction.addActionListener(l);
        formatMoleculeAction.addActionListener(l);
        mapAtomsAction.addActionListener(l);
        unmapAtomsAction.addActionListener(l);
        reactionGroupFragsAction.addActionListener(l);
        windowSketcherAction.addActionListener(l);
        windowMoreAction.addActionListener(l);
        toolbarVisibleAction.addActionListener(l);

        for (int i = 0; i < mObjectActions.length; ++i) {
            mObjectActions[i].addActionListener(l);
        }

        openMView2dAction.addActionListener(l);
        openMView3dAction.addActionListener(l);

        // The group forwards the listener to its three selection move toggles.
        selectionMoveActions.addActionListener(l);

        documentSettingsAction.addActionListener(l);

        fitPageWidthAction.addActionListener(l);
        fitPageHeightAction.addActionListener(l);
        fitPageAction.addActionListener(l);
        previousPageAction.addActionListener(l);
        nextPageAction.addActionListener(l);
        firstPageAction.addActionListener(l);
        lastPageAction.addActionListener(l);
        goToPageFromMenuAction.addActionListener(l);
        fitAction.addActionListener(l);
    }

    /**
     * Removes the listener from the superclass and from the same actions
     * addActionListenerToMyActions registered it on.
     */
    public void removeActionListener(ActionListener l) {
        synchronized (getMolPanelLock()) {
            super.removeActionListener(l);
            newAction.removeActionListener(l);
            openAction.removeActionListener(l);
            closeAction.removeActionListener(l);
            saveAction.removeActionListener(l);
            saveAsAction.removeActionListener(l);
            printAction.removeActionListener(l);
            undoAction.removeActionListener(l);
            redoAction.removeActionListener(l);
            cutAction.removeActionListener(l);
            selectAllAction.removeActionListener(l);
            hflipAction.removeActionListener(l);
            vflipAction.removeActionListener(l);
            attributeAbscAction.removeActionListener(l);
            deleteAbscAction.removeActionListener(l);
            attributeRlogicAction.removeActionListener(l);
            groupCreateAction.removeActionListener(l);
            sgroupExpandAction.removeActionListener(l);
            sgroupContractAction.removeActionListener(l);
            sgroupUngroupAction.removeActionListener(l);
            sgroupRemoveAction.removeActionListener(l);
            attachDataAction.removeActionListener(l);
            editDataAction.removeActionListener(l);
            deleteDataAction.removeActionListener(l);
            formatAction.removeActionListener(l);
            formatMoleculeAction.removeActionListener(l);
            mapAtomsAction.removeActionListener(l);
            unmapAtomsAction.removeActionListener(l);
            reactionGroupFragsAction.removeActionListener(l);
            windowSketcherAction.removeActionListener(l);
            windowMoreAction.removeActionListener(l);
            toolbarVisibleAction.removeActionListener(l);

            for (int i = 0; i < mObjectActions.length; ++i) {
                mObjectActions[i].removeActionListener(l);
            }

            openMView2dAction.removeActionListener(l);
            openMView3dAction.removeActionListener(l);

            selectionMoveActions.removeActionListener(l);

            documentSettingsAction.removeActionListener(l);
            fitPageWidthAction.removeActionListener(l);
            fitPageHeightAction.removeActionListener(l);
            fitPageAction.removeActionListener(l);
            previousPageAction.removeActionListener(l);
            nextPageAction.removeActionListener(l);
            firstPageAction.removeActionListener(l);
            lastPageAction.removeActionListener(l);
            goToPageFromMenuAction.removeActionListener(l);
            fitAction.removeActionListener(l);
        }
    }

    //WindowListener implementation of SketchPanel

    public void windowOpened(WindowEvent e) {
    }

    /**
     * Close box on the detached frame or the extra window. For the frame the panel leaves window
     * mode and, when undetachByX allows, button mode; for the extra window it is hidden and focus
     * returns to the canvas.
     */
    public void windowClosing(WindowEvent e) {
        synchronized (getMolPanelLock()) {
            Object source = e.getSource();
            if (source == mframe) {
                setWinmode(false);
                if (undetachByX && windowSketcherAction.isEnabled()) {
                    setButtonmode(false);
                }
                // Closing the frame of an applet also calls exit(false), which saves user settings
                // without shutting the JVM down; this happens only when isMyTemplatesEnabled()
                // holds.
                if (applet != null && isMyTemplatesEnabled()) {
                    exit(false);
                }
            } else if (source == moreWindow.callback("getWindow", null)) {
                setMoreVisible(false);
                changeFocus(sketchCanvas);
            }
        }
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Clearing the reference makes the next "rlogic" command load a new dialog.
     */
    public void closeRlogicDialog(Window rlda) {
        unregWindow(rlda);
        rlogicDialog = null;
    }

    /**
     * Unlike the R-logic dialog, the group creation handler is kept for reuse; controls and canvas
     * are refreshed after the dialog changed the molecule.
     */
    public void closeGroupCreationDialog(Window gcda) {
        unregWindow(gcda);
        updateControls();
        sketchCanvas.repaint();
    }

    public void closeAttachDataDialog(Window adda) {
        unregWindow(adda);
        updateControls();
        sketchCanvas.repaint();
    }

    /**
     * Pastes through clipboardOp(0), then auto-scales only when the editor held no molecule or an
     * empty one before the paste and the pasted content is larger than the canvas.
     */
    private void paste() {
        MolEditor me = getEditor();
        boolean doautoscale = false;
        if (me != null) {
            doautoscale = me.getMol() == null;
            if (!doautoscale) {
                doautoscale = me.getMol().isEmpty();
            }
        }
        clipboardOp(0);
        if (doautoscale) {
            // Bounds are measured at scale 26.4; example: a 900 by 300 pixel result on an 800 by
            // 600 canvas is wider than the canvas, so autoScale runs.
            Rectangle r = me.getPainter().getBoundsFor(me.getDocument(), 26.4);
            Dimension d = sketchCanvas.getSize();
            if (r.width > d.width || r.height > d.height) {
                autoScale();
            }
        }
    }

    public void actionPerformed(ActionEvent aEvent) {
        Object obj = aEvent.getSource();
        // Only menu and action events are remembered, for the mnemonic check in keyReleased.
        if (obj instanceof JMenuItem || obj instanceof Action) {
            lastAction = aEvent;
        }
        MAction action = obj instanceof MAction ? (MAction) obj : null;

        PointedObject pob = null;
        MolAtom at = null;
        MolBond bnd = null;
        Sgroup sgroup = null;

        MolEditor editor = sketchCanvas.getEditor();
        Molecule mol = editor.getMol();
        int selectionParts = 0;

        // With a selection, mol becomes the selection molecule, which the "saveimgpov" branch and
        // the peptide check for "ungroupSgroup" use.
        if (editor.hasSelection()) {
            mol = editor.getMolSelection();
            selectionParts = 131073;
        }

        // The atom, bond or S-group the command acts on comes from the action's current target,
        // falling back to the editor's object for menus; an S-group atom yields its S-group.
        pob = (action == null) ? null : (PointedObject) action.getCurrentTarget();
        if (pob == null) {
            pob = editor.getObjectForMenu();
        }

        if (pob != null) {
            if (pob instanceof AtomPO) {
                at = ((AtomPO) pob).getAtom();
                if (at instanceof SgroupAtom) {
                    sgroup = ((SgroupAtom) at).getSgroup();
                }
            } else if (pob instanceof BondPO) {
                bnd = ((BondPO) pob).getBond();
            } else if (pob instanceof SgroupPO) {
                sgroup = ((SgroupPO) pob).getSgroup();
            }
        }

        // The hourglass is shown before the superclass handles the event and removed in the
        // finally block whatever happens.
        beginHourglass();
        // The superclass sees the event first; the branches below handle commands this panel adds.
        super.actionPerformed(aEvent);

        try {
            String cmd = aEvent.getActionCommand();
            // A null command becomes empty so the string comparisons below need no null checks.
            if (cmd == null) {
                cmd = "";
            }
            CallbackIface iface = null;

            // The R-logic dialog is loaded once, told about this panel and kept in rlogicDialog;
            // each "rlogic" command shows it for the current molecule.
            if (cmd.equals("rlogic")) {
                iface = this.rlogicDialog;
                if (iface == null) {
                    iface = (CallbackIface) MarvinModule.load("sketch.swing.RlogicDialog", this);
                    iface.callback("setSketchPanel", this);
                    this.rlogicDialog = iface;
                }
                iface.callback("show", editor.getMol());
            } else if (cmd.equals("undo")) {
                synchronized (getMolPanelLock()) {
                    sketchCanvas.undo();
                }
            } else if (cmd.equals("redo")) {
                synchronized (getMolPanelLock()) {
                    sketchCanvas.redo();
                }
            } else if (cmd.equals("new")) {
                // "new" runs two editor edits, clears the molecule name, resets multi-page
                // settings and refreshes the status bar, then repaints the canvas and the preview
                // button.
                editor.edit(19);
                editor.edit(13, false);
                MDocument doc = editor.getDocument();
                if (doc != null) {
                    PageSettings pageSettings = doc.getPageSettings();
                    Molecule docMol = editor.getMol();
                    if (docMol != null) {
                        docMol.setName("");
                    }
                    if (pageSettings.isMultiPageEnabled()) {
                        pageSettings.reset();
                        updateStatusBarSettings(pageSettings);
                    }
                }
                sketchCanvas.repaint();

                mbuttonfit();
                updateControls();
            } else if (cmd.equals("close")) {
                // "close" leaves window mode only when isExitCanceled does not stop it.
                if (!isExitCanceled()) {
                    setWinmode(false);
                }
            } else if (cmd.equals("open")) {
                openMolfile(null, null);
            } else if (cmd.equals("save") || cmd.equals("saveAs")) {
                saveMolfile(null, null, cmd, editor.getMol(), editor.getPainter(), false);
            } else if (cmd.startsWith("saveimg") || cmd.startsWith("postimg")) {
                // The command carries the image format after its seven-letter prefix: "saveimgpng"
                // gives "png" and "postimgjpeg" gives "jpeg"; the prefix decides between saving
                // and posting.
                String format = cmd.substring(7).toLowerCase();
                String mode = cmd.startsWith("saveimg") ? "save" : "post";
                // The "pov" format goes through the save image dialog with the current molecule or
                // selection; other formats are rendered by the canvas.
                if (format.equals("pov")) {
                    showSaveImageDialog(mol, null, "pov", mode, null, 0.0, null, null);
                } else {
                    sketchCanvas.saveImage(format, mode);
                }
            } else if (cmd.equals("print")) {
                // Printing runs on its own thread so that the event thread is not blocked while
                // printMolPanel works.
                try {
                    (new Thread("MolPanelPrintJob") {
                        public void run() {
                            printMolPanel();
                        }
                    }).start();
                } finally {
                    beginHourglass();
                }
            } else if (cmd.equals("selectAll")) {
                // Select all switches to selection mode first and then selects everything on the
                // canvas, both under the panel lock.
                synchronized (getMolPanelLock()) {
                    pressButton(new SelectSM(getEditor()), false);
                    sketchCanvas.selectAll();
                }
                updateSketcherMenus();
            } else if (cmd.equals("cut") || cmd.startsWith("copy")) {
                // Clipboard operation codes passed to clipboardOp: 3 for cut, 4 for "copyOle", 2
                // for "copySMILES" and 1 for "copy" and any other command starting with "copy".
                int clipOp;
                if (cmd.equals("cut")) {
                    clipOp = 3;
                } else if (cmd.equals("copyOle")) {
                    clipOp = 4;
                } else if (cmd.equals("copySMILES")) {
                    clipOp = 2;
                } else {
                    clipOp = 1;
                }
                clipboardOp(clipOp);
            } else if (cmd.equals("paste")) {
                paste();
            } else if (cmd.equals("source")) {
                editSource(editor.getDocument(), 0, editor.getPainter());
            } else if (cmd.equals("clean2d") || cmd.equals("clean3d")) {
                cleanActionPerformed(cmd, 0);
            } else if (cmd.startsWith("clean2d-")) {
                cleanActionPerformed("clean2d", 0);
            } else if (cmd.startsWith("clean3d-")) {
                cleanActionPerformed("clean3d", 0);
            } else if (cmd.equals("clean2dWedgeBonds")) {
                clean2dWedgeBonds();
            } else if (cmd.equals("clean3dSelConf")) {
                clean3dSelConf();
            } else if (cmd.equals("hflip")) {
                editor.edit(16);
                sketchCanvas.repaint();
                mbuttonfit();
            } else if (cmd.equals("vflip")) {
                editor.edit(17);
                sketchCanvas.repaint();
                mbuttonfit();
            } else if (cmd.startsWith("aromatize")) {
                sketchCanvas.aromatize(getUserSettings().getAromatizeMethod());
            } else if (cmd.equals("dearomatize")) {
                sketchCanvas.dearomatize();
            } else if (cmd.equals("regenBonds")) {
                // Bond regeneration is started through a named timer instead of running inline.
                startTimer("regenBonds0");
            } else if (cmd.equals("hydrogenize")) {
                sketchCanvas.hydrogenize(11, true);
            } else if (cmd.equals("dehydrogenize")) {
                sketchCanvas.hydrogenize(11, false);
            } else if (cmd.equals("mapAtoms")) {
                sketchCanvas.mapAtoms();
            } else if (cmd.equals("unmapAtoms")) {
                sketchCanvas.unmapAtoms();
            } else if (cmd.equals("reactionGroupFrags")) {
                // Uses the reaction button's current index as the edit's argument.
                editor.edit(15, reactionButton.getIndex());
            } else if (cmd.equals("createGroup")) {
                iface = this.groupCreationDialogHandler;
                if (iface == null) {
                    iface = (CallbackIface) MarvinModule.load("sketch.swing.GroupCreationDialog", this);
                    iface.callback("setSketchPanel", this);
                    this.groupCreationDialogHandler = iface;
                }
                iface.callback("show", editor.getMol());
            } else if (cmd.startsWith("abbrevgroup.")) {
                // The menu command is "abbrevgroup." followed by the group name, so substring(12)
                // removes the twelve-character prefix.
                selectAbbrevGroup(cmd.substring(12));
                editor.copyDefaultSetColor();
            } else if (cmd.equals("expandSgroup") ||
                    cmd.equals("contractSgroup") ||
                    cmd.equals("ungroupSgroup") ||
                    cmd.equals("removeSgroup")) {

                // With a pointed S-group, its index in the molecule is passed to the edit for the
                // chosen command; without one, the edit works on the selection.
                if (sgroup != null) {
                    int idx = editor.getMol().indexOf(sgroup);
                    if (cmd.equals("contractSgroup")) {
                        editor.edit(17, idx);
                    } else if (cmd.equals("expandSgroup")) {
                        editor.edit(18, idx);
                    } else if (cmd.equals("ungroupSgroup")) {
                        editor.edit(19, idx);
                    } else if (cmd.equals("removeSgroup")) {
                        editor.edit(20, idx);
                    }
                } else if (cmd.equals("ungroupSgroup")) {
                    // After ungrouping, a molecule whose input format starts with "peptide" is
                    // marked as "mrv".
                    editor.edit(22);
                    if (mol.getInputFormat() != null && mol.getInputFormat().startsWith("peptide")) {
                        mol.setInputFormat("mrv");
                    }
                } else {
                    editor.edit(cmd.equals("expandSgroup") ? 21 : 20);
                }

                // S-group edits can change the molecule's size, so menus, canvas, scrollbars and
                // preview button are all refreshed.
                updateSketcherMenus();
                sketchCanvas.repaint();
                setScrollbars();
                mbuttonfit();
            } else if (cmd.equals("attachData")) {
                // "attachData" and "editData" share one dialog handler; "attachData" passes a null
                // data S-group and editor action 12, "editData" the focused data S-group and
                // action 13.
                iface = this.attachDataDialogHandler;
                if (iface == null) {
                    iface = (CallbackIface) MarvinModule.load("sketch.swing.AttachDataDialog", this);
                    iface.callback("setSketchPanel", this);
                    this.attachDataDialogHandler = iface;
                }
                iface.callback("setDataSgroup", null);
                iface.callback("setEditorAction", new Integer(12));
                iface.callback("show", editor.getMol());
            } else if (cmd.equals("editData")) {
                iface = this.attachDataDialogHandler;
                if (iface == null) {
                    iface = (CallbackIface) MarvinModule.load("sketch.swing.AttachDataDialog", this);
                    iface.callback("setSketchPanel", this);
                    this.attachDataDialogHandler = iface;
                }
                iface.callback("setDataSgroup", editor.getDataSgroupObject());
                iface.callback("setEditorAction", new Integer(13));
                iface.callback("show", editor.getMol());
            } else if (cmd.equals("deleteData")) {
                // Deleting data does nothing unless the editor reports a focused data S-group.
                DataSgroup dsgroup = editor.getDataSgroupObject();
                if (dsgroup != null) {
                    editor.edit(19, editor.getMol().indexOf(dsgroup));
                    updateSketcherMenus();
                    sketchCanvas.repaint();
                }
            } else if (cmd.equals("formatMolecule")) {
                // The dialog target is the current selection when it is not empty; otherwise the
                // atom or bond under the popup, or null for anything else.
                Object mov = null;
                SelectionMolecule mcurrsel = editor.getSelectionMolecule();

                if (mcurrsel.isEmpty()) {
                    PointedObject o = getCanvas().getObjectForPopup();
                    if (o == null) {
                        // mov stays null
                    } else {
                        if (o instanceof AtomPO) {
                            mov = ((AtomPO) o).getAtom();
                        } else if (o instanceof BondPO) {
                            mov = ((BondPO) o).getBond();
                        }
                    }
                } else {
                    mov = mcurrsel;
                }

                iface = (CallbackIface) MarvinModule.load("sketch.swing.FormatMoleculeDialog", this);
                iface.callback("setSketchPanel", this);
                iface.callback("setMolecule", mov);
                iface.callback("show", null);
                repaint();
            } else if (cmd.equals("format")) {
                Object mov = null;
                SelectionMolecule mcurrsel = editor.getSelectionMolecule();
                if (mcurrsel.isEmpty()) {
                    PointedObject o = getCanvas().getObjectForPopup();
                    if (o == null) {
                        // mov stays null
                    } else {
                        if (o instanceof AtomPO) {
                            mov = ((AtomPO) o).getAtom();
                        } else if (o instanceof BondPO) {
                            mov = ((BondPO) o).getBond();
                        }
                    }
                } else {
                    mov = mcurrsel;
                }

                // The format dialog is shown only when at least one MObject is selected; its
                // target molecule is chosen the same way as for "formatMolecule".
                MObject[] sel = editor.getSelectedMObjects();
                if (sel.length != 0) {
                    iface = (CallbackIface) MarvinModule.load("sketch.swing.FormatDialog", this);
                    if (iface != null) {
                        iface.callback("setSketchPanel", this);
                        iface.callback("setMObjects", sel);
                        iface.callback("setMolecule", mov);
                        iface.callback("show", null);
                    }
                }
                repaint();
            } else if (cmd.equals("absc")) {
                editor.edit(13, true);
                updateControls();
            } else if (cmd.equals("delabsc")) {
                editor.edit(13, false);
                updateControls();
            } else if (cmd.startsWith("openMView")) {
                // Commands ending in "3D" open the 3D viewer, all other "openMView" commands the
                // 2D one.
                setMarvinViewVisible(cmd.endsWith("3D"));
            } else if (cmd.equals("openMSpace")) {
                try {
                    openMSpace();
                } catch (Throwable t) {
                    error("Error opening MarvinSpace", t);
                }
            } else if (cmd.startsWith("plugin_")) {
                pluginActionPerformed(cmd, 0);
            } else {
                String modulename;
                // Commands known to the MObject plugger switch the editor to the sketch mode of
                // the plugger's module.
                if ((modulename = getMObjectPlugger().getModuleName(cmd)) != null) {
                    setSketchMode(editor.loadSM(modulename, this), false, false, false,
                            true);
                } else if (cmd.endsWith("LookAndFeel")) {
                    // nothing to do for look-and-feel commands
                } else if (obj instanceof ToggleButtonAction) {
                    // Toggle actions carry their new state in isSelected, which decides the branch
                    // below.
                    boolean selected = ((ToggleButtonAction) obj).isSelected();
                    // This branch returns before the selection move and template menu checks,
                    // though the finally block still ends the hourglass.
                    if (cmd.equals("moreVisible")) {
                        synchronized (getMolPanelLock()) {
                            setMoreVisible0(selected);
                        }
                        return;
                    } else if (cmd.equals("toolbarVisible")) {
                        setToolbarVisible0(selected);
                    } else if (cmd.equals("detachMode")) {
                        // Detaching sets window and button mode together, revalidates the parent
                        // and the applet's menu bar, fires the detachMode property and refreshes
                        // the canvas's Edit menu.
                        synchronized (getMolPanelLock()) {
                            setWinmode(selected);
                            setButtonmode(selected);
                            Container parent = getParent();
                            if (parent != null) {
                                parent.validate();
                            }
                            if (applet != null) {
                                JMenuBar menubar = applet.getJMenuBar();
                                if (menubar != null) {
                                    menubar.repaint();
                                }
                            }
                            setDetached0(selected);
                            sketchCanvas.updateEditMenu();
                        }
                    }
                } else if (obj instanceof JRadioButtonMenuItem) {
                    // Radio menu items are forwarded to the canvas through the remembered last
                    // action event.
                    try {
                        sketchCanvas.actionPerformed(lastAction);
                    } catch (java.lang.ClassCastException x) {
                        // ignored
                    }
                } else if (cmd.equals("documentSettings")) {
                    iface = (CallbackIface) MarvinModule.load("common.swing.DocumentSettings", this);
                    if (iface != null) {
                        iface.callback("setDocument", editor.getDocument());
                        iface.callback("setSketchPanel", this);
                        iface.callback("setSketchCanvas", sketchCanvas);
                        iface.callback("show", null);
                    }
                } else if (cmd.equals("fitPageWidth")) {
                    fitPageWidth(editor.getDocument().getPageSettings());
                } else if (cmd.equals("fitPageHeight")) {
                    fitPageHeight(editor.getDocument().getPageSettings());
                } else if (cmd.equals("fitPage")) {
                    fitPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("previousPage")) {
                    previousPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("nextPage")) {
                    nextPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("firstPage")) {
                    firstPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("lastPage")) {
                    lastPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("goToPage")) {
                    goToPage(editor.getDocument().getPageSettings());
                } else if (cmd.equals("goToPageFromMenu")) {
                    // Asks for a page number through a loaded integer dialog given the document,
                    // this panel and the canvas.
                    iface = (CallbackIface) MarvinModule.load("common.swing.IntegerDialog", this);
                    if (iface != null) {
                        iface.callback("setDocument", editor.getDocument());
                        iface.callback("setSketchPanel", this);
                        iface.callback("setSketchCanvas", sketchCanvas);
                        iface.callback("show", null);
                    }
                } else if (cmd.equals("resetView")) {
                    resetView();
                } else if (cmd.equals("fit")) {
                    iface = (CallbackIface) MarvinModule.load("common.swing.Fit", this);
                    if (iface != null) {
                        iface.callback("setSketchPanel", this);
                        iface.callback("show", null);
                    }
                }
            }
            // Checked after the dispatch, so selection move toggles apply their mode whatever
            // branch ran above.
            if (cmd.startsWith("selectionMove")) {
                setSelectionMoveMode();
            }

            // Template set check boxes are handled here for every event; events from other sources
            // pass through unchanged.
            templateMenuAction(obj);
        } catch (SecurityException x) {
            // Security exceptions from loading modules or files are reported through
            // firewallError.
            firewallError(x, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Resets painter, canvas, keyboard input and sketch mode, then rescales and recentres; the
     * selected page is remembered before the reset and restored afterwards.
     */
    private void resetView() {
        MolEditor editor = sketchCanvas.getEditor();
        MDocument doc = editor.getDocument();
        int selpage = 0;
        if (editor.isMultipageEnabled()) {
            PageSettings pageSettings = doc.getPageSettings();
            selpage = pageSettings.getSelectedPage();
        }
        MolPainter painter = editor.getPainter();
        // Painter state is reset before the canvas so that the canvas redraws with default view
        // settings.
        painter.resetMolPainter();
        sketchCanvas.reset();
        keyboardInput.clear();
        backToSketching(true);
        // Bounds are recomputed for the whole document before autoScale measures it.
        painter.setBoundsFor(doc);
        autoScale();
        // autoScale also ran setScrollbars; the scale then ends at 26.4, the value of
        // DEFAULT_SCALE.
        setScale(26.4);
        // Clearing scrlpos makes setScrollbars centre on the molecule.
        scrlpos = false;
        setScrollbars();
        // fitPage runs once to fit the view, once more after the remembered page is selected
        // again.
        if (editor.isMultipageEnabled()) {
            fitPage(doc.getPageSettings());
            doc.getPageSettings().setSelectedPage(selpage);
            fitPage(doc.getPageSettings());
        }
    }

    /**
     * Loads the 3D space viewer, shows its dialog and adds a copy of the current molecule to an
     * empty cell; the viewer reports failure by returning an Exception, which is rethrown here.
     */
    private void openMSpace() throws Exception {
        CallbackIface msv = loadMSpaceViewer();
        JDialog dialog = getMSpaceDialog(msv);
        msv.callback("setSketchPanel", this);

        dialog.setVisible(true);
        Object ret = msv.callback("addMoleculeToEmptyCell", sketchCanvas.getMol().cloneMolecule());
        if (ret != null && ret instanceof Exception) {
            throw (Exception) ret;
        }

    }

    /**
     * Translates the group index into editor move modes: 0 to 1, 1 to 2, 2 to 3; index -1 leaves
     * mode 0 and does nothing.
     */
    private void setSelectionMoveMode() {
        MolEditor editor = getEditor();
        int mode = 0;
        int idx = selectionMoveActions.getSelectedIndex();
        if (idx == 0) {
            mode = 1;
        } else if (idx == 1) {
            mode = 2;
        } else if (idx == 2) {
            mode = 3;
        }
        if (mode != 0) {
            // Sketching mode is restored before the move mode is set, so the move mode applies
            // from a clean sketch state.
            backToSketching(false);
            editor.setMoveMode(mode, true);
            sketchCanvas.repaint();
        }
    }

    /**
     * Handles a click on a template set check box: a ticked set is loaded the first time (its card
     * is empty) or shown again; an unticked one has its window hidden.
     */
    private void templateMenuAction(Object obj) {
        synchronized (getMolPanelLock()) {
            int nr = largeTmplHandler.getSetCount();

            for (int i = 0; i < nr; i++) {
                if (obj == tmplCheckBoxMenuItems[i]) {
                    TemplateSet tmplSet = largeTmplHandler.getSet(i);
                    if (((JCheckBoxMenuItem) obj).getState()) {
                        if (largeTmplHandler.tmplcards[i].getComponentCount() == 0) {
                            // Loader id 1 * 0x10100 + i equals 65792 + i, the large handler's
                            // range; for set 3 the id is 65795, and callback passes the result to
                            // largeTmplHandler.
                            startLoader(tmplSet.getPath(), null, 1 * 0x10100 + i, false);
                        } else {
                            changeTmplPanel(i, false);
                        }
                    } else {
                        tmplSet.getFrameCBI().callback("hide", null);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the set of template molecules displayed on this panel as a
     * molecule array.
     *
     * @param tmplPanel the panel which contains the template buttons.
     */
    public Molecule[] getTemplateMolecules(JPanel tmplPanel) {
        // Two passes: the first counts the TemplateButton children to size the array, the second
        // copies their molecules, so other components in the panel are skipped. An empty panel
        // gives an empty array.
        int nr = 0;
        for (int i = 0; i < tmplPanel.getComponentCount(); i++) {
            if (tmplPanel.getComponent(i) instanceof TemplateButton) {
                nr++;
            }
        }
        Molecule[] ret = new Molecule[nr];
        int j = 0;
        for (int i = 0; i < tmplPanel.getComponentCount(); i++) {
            Component comp = tmplPanel.getComponent(i);
            if (comp instanceof TemplateButton) {
                TemplateButton button = (TemplateButton) comp;
                ret[j++] = button.getMol();
            }
        }
        return ret;
    }

    /**
     * Shift and Control are key codes 16 and 17 (VK_SHIFT and VK_CONTROL); pressing any other key
     * clears both flags, so a later Shift release only acts when Shift was the last key pressed.
     */
    public void keyPressed(KeyEvent keyevent) {
        int i = keyevent.getKeyCode();
        this.shiftKeyPress = i == 16;
        this.ctrlKeyPress = i == 17;
        this.modkeyChange(keyevent.getModifiers());
        this.beginKeyPress();
    }

    public void keyTyped(KeyEvent keyevent) {
    }

    void clearKeyin() {
        this.keyboardInput.clear();
    }

    /**
     * Sends the shift, control and alt bits to the editor only when they differ from what it has.
     * Example: modifiers 3 (shift and control) against stored 1 gives 3 & 11 = 3 versus 1, so
     * command 8 receives 3.
     */
    private void modkeyChange(int i) {
        MolEditor moledit = this.getEditor();
        int j = moledit.getModifiers();
        // shift, ctrl and alt modifier bits
        final int mask = 11;
        if ((j & mask) != (i & mask)) {
            // A non-zero result means the editor's view changed, so the panel repaints.
            int k = moledit.command(8, i & mask);
            if (k != 0) {
                this.repaint();
            }
        }
    }

    /**
     * Rebuilds the merged abbreviation groups under abbrevGroupLock: user slots from the highest
     * index down, then the default groups last, so the order of the merged collection follows that
     * sequence.
     */
    private void initAbbrevGroups() {
        synchronized (abbrevGroupLock) {
            AbbrevGroupCollection abbrevgroupcollection = new AbbrevGroupCollection();
            for (int i = this.usrAbbrevGroups.length - 1; i >= 0; i--) {
                if (this.usrAbbrevGroups[i] != null) {
                    abbrevgroupcollection.add(this.usrAbbrevGroups[i]);
                }
            }

            if (abbrevGroups != null) {
                abbrevgroupcollection.add(abbrevGroups);

            }
            this.allAbbrevGroups = abbrevgroupcollection;
            // The Insert menu's group submenu exists only after createInsertMenu; until then only
            // keyboard input receives the groups.
            if (this.groupsMenu != null) {
                this.initAbbrevGroupsMenu(this.groupsMenu);
            }
            if (this.keyboardInput == null) {
                this.keyboardInput = new KeyboardInput(this.getEditor());
            }
            this.keyboardInput.setAbbrevGroups(this.allAbbrevGroups);
        }
    }

    /**
     * Reads allAbbrevGroups under the same lock as initAbbrevGroups, so the menu never sees a
     * half-built collection; with no groups yet it adds nothing.
     */
    private void initAbbrevGroupsMenu(JMenu jmenu) {
        synchronized (abbrevGroupLock) {
            AbbrevGroupCollection abbrevgroupcollection = this.allAbbrevGroups;
            if (abbrevgroupcollection != null) {
                String as[] = new String[abbrevgroupcollection.getSize()];
                for (int i = 0; i < as.length; i++) {
                    as[i] = abbrevgroupcollection.getAbbrevName(i);
                }

                // The names are laid out as a tree of menu items with "abbrevgroup." prefixed to
                // each command, the prefix actionPerformed removes again; the 16 is passed through
                // unchanged.
                StringTreeMenuCreator.addMenuItems(jmenu, as, 16, "abbrevgroup.", this);
            }
        }
        return;
    }

    /**
     * Flattens the user template slots from the highest index down into one array for keyboard
     * input; empty slots are skipped, and with no slots filled the array is empty.
     */
    private void initUsrTemplates() {
        synchronized (abbrevGroupLock) {
            Vector vector = new Vector();
            for (int i = this.usrTemplates.length - 1; i >= 0; i--) {
                if (this.usrTemplates[i] != null) {
                    for (int ii = 0; ii < this.usrTemplates[i].length; ii++) {
                        vector.addElement(this.usrTemplates[i][ii]);
                    }

                }
            }

            this.allUsrTemplates = new Molecule[vector.size()];
            vector.copyInto(this.allUsrTemplates);
            if (this.keyboardInput == null) {
                this.keyboardInput = new KeyboardInput(this.getEditor());
            }
            this.keyboardInput.setMyTemplates(this.allUsrTemplates);
        }
    }

    /**
     * Appends a template unless its abbreviation is empty or equal, ignoring case, to one already
     * in the vector. Example: after "Ph", a later "PH" is skipped.
     */
    private static void addUsrTemplate(Vector vector, Molecule molecule) {
        String s = getMolAbbrev(molecule);
        if (s.length() == 0) {
            return;
        }
        s = s.toLowerCase();
        for (int i = 0; i < vector.size(); i++) {
            if (getMolAbbrev((Molecule) vector.elementAt(i)).toLowerCase().equals(s)) {
                return;
            }
        }

        vector.addElement(molecule);
    }

    /**
     * The "abbreviation" property wins; an empty or missing one falls back to the molecule name,
     * and a missing name gives an empty string.
     */
    private static String getMolAbbrev(Molecule molecule) {
        String s = molecule.getProperty("abbreviation");
        if (s == null || s.length() == 0) {
            s = molecule.getName();
        }
        return (s != null) ? s : "";
    }

    /**
     * Only the first group whose name matches exactly is used; an unknown name does nothing.
     */
    public void selectAbbrevGroup(String s) {
        for (int i = 0; i < this.allAbbrevGroups.getSize(); i++) {
            if (this.allAbbrevGroups.getAbbrevName(i).equals(s)) {
                Molecule molecule;
                try {
                    molecule = this.allAbbrevGroups.getMolecule(i);
                }
                catch (IOException ioexception) {
                    // A group that cannot be imported is reported with its source string and no
                    // mode changes.
                    this.error("Abbreviated group cannot be imported: " + this.allAbbrevGroups.getString(i), ioexception);
                    return;
                }
                MolEditor moledit = this.sketchCanvas.getEditor();
                // The molecule is prepared by keyboard input and moved to the pointer before it
                // becomes the editor's new sketch mode, so it follows the mouse from its current
                // position.
                this.keyboardInput.prepareAbbrevGroup(molecule);
                molecule.moveTo(moledit.getPointerPos());
                SketchMode sketchmode = moledit.createSM(molecule, false, this);
                this.pressButton(sketchmode, false);
                this.setMoreVisible(false);
                return;
            }
        }

    }

    String getKeyinString() {
        return this.keyboardInput.getString();
    }

    String[] getKeyinPossibleCompletions() {
        return this.keyboardInput.getPossibleCompletions();
    }

    /**
     * Handles every key release under the panel lock: modifiers are synced, a repeated menu
     * mnemonic is swallowed, Control and Meta shortcuts are handled, then the key is fed to
     * keyboard input and the result may change the sketch mode.
     */
    public void keyReleased(KeyEvent keyevent) {
        synchronized (this.getMolPanelLock()) {
            this.modkeyChange(keyevent.getModifiers());
            int i = keyevent.getKeyCode();
            // The release of the key matching the mnemonic of the last menu item or action is
            // consumed once: the record is cleared and nothing else happens.
            if (this.lastAction != null &&
                    (
                            this.lastAction.getSource() instanceof JMenuItem ||
                                    this.lastAction.getSource() instanceof Action
                    )
                    ) {
                int j = 0;
                Object obj = this.lastAction.getSource();
                if (obj instanceof MAction) {
                    j = ((MAction) obj).getMnemonic();
                }
                else if (obj instanceof JMenuItem) {
                    // Menu item mnemonics are upper-cased when in the range 1 to 255, because
                    // letter key codes such as VK_A (65) are upper-case ASCII.
                    j = (char) ((JMenuItem) obj).getMnemonic();
                    if (j > 0 && j <= 255) {
                        j = Character.toUpperCase((char) j);
                    }
                }
                else {
                    throw new RuntimeException("action source class not handled " +
                            obj);
                }
                if (j == i) {
                    this.lastAction = null;
                    this.lastActionTime = 0L;
                    return;
                }
            }
            // The pointer position is read before the key is processed; a new sketch mode or
            // template is placed there.
            DPoint3 dpoint3 = this.sketchCanvas.getPointerPos();
            char c = keyevent.getKeyChar();
            // Bit 1 of the modifiers is InputEvent.SHIFT_MASK; it selects extending the text
            // selection in the cursor calls below.
            boolean flag = (keyevent.getModifiers() & 1) != 0;
            MolEditor moledit = this.getEditor();
            if (keyevent.isControlDown()) {
                switch (i) {
                    // Control with C (67) or Insert (155) copies the text box selection when
                    // keyboard input reports one; otherwise Control-C clears the input and
                    // Control-Insert leaves it as is.
                    case 67: // 'C'
                    case 155:
                        if (this.keyboardInput.insertChar(true)) {
                            this.copyInTextBox();
                            return;
                        }
                        if (i == 155) {
                            return;
                        }
                        this.keyboardInput.clear();
                        return;
                    // Control-X (88) cuts selected text; when nothing was deleted, a delete
                    // character is added and execution continues into the default case, which
                    // clears the input.
                    case 88: // 'X'
                        if (this.keyboardInput.deleteChar(true)) {
                            this.copyInTextBox();
                            return;
                        }
                        this.keyboardInput.add('\177', this);
                    default:
                        this.keyboardInput.clear();
                        return;
                }
            }
            if (keyevent.isMetaDown()) {
                // With Meta held, Backspace (8) undoes; every Meta combination then clears the
                // keyboard input.
                if (i == 8) {
                    this.sketchCanvas.undo();
                }
                this.keyboardInput.clear();
                return;
            }
            switch (i) {
                // A Shift release (16) cycles the selection transform mode only if Shift was the
                // last key pressed and endKeyPress confirms the press ended.
                case 16: // '\020'
                    if (this.shiftKeyPress &&
                            this.endKeyPress()) {
                        this.nextSelectionTransformMode();
                    }
                    return;

                // Key codes 33 and 34 are VK_PAGE_UP and VK_PAGE_DOWN; both scroll by half a
                // canvas height.
                case 33: // '!'
                    this.pageUp();
                    break;

                case 34: // '"'
                    this.pageDown();
                    break;

                // Tab (9) and End (35) move the cursor to the end, and complete the typed text
                // when the cursor was already there.
                case 9: // '\t'
                case 35: // '#'
                    if (!this.keyboardInput.cursorEnd(flag)) {
                        this.keyboardInput.complete();
                    }
                    this.updateTextBoxEditor();
                    break;

                // Enter (10) accepts the input; if that fails it completes an unfinished word when
                // possible, otherwise clears the input and only repaints the typed string.
                case 10: // '\n'
                    if (!this.keyboardInput.enter()) {
                        if (this.keyboardInput.isUnfinishedButCompletionPossible()) {
                            this.keyboardInput.complete();
                            break;
                        }
                        this.keyboardInput.clear();
                        this.sketchCanvas.repaintKeyinString();
                        return;
                    }
                    break;

                // Home (36) and the arrow keys 37 to 40 (left, up, right, down) move the text
                // cursor, extending the selection when Shift is held.
                case 36: // '$'
                    this.keyboardInput.cursorHome(flag);
                    this.updateTextBoxEditor();
                    break;

                case 37: // '%'
                    this.keyboardInput.cursorLeft(flag);
                    this.updateTextBoxEditor();
                    break;

                case 39: // '\''
                    this.keyboardInput.cursorRight(flag);
                    this.updateTextBoxEditor();
                    break;

                case 38: // '&'
                    this.keyboardInput.cursorUp(flag);
                    this.updateTextBoxEditor();
                    break;

                case 40: // '('
                    this.keyboardInput.cursorDown(flag);
                    this.updateTextBoxEditor();
                    break;

                // Delete (127) removes the selection, or with Shift cuts it to the clipboard; when
                // nothing is deleted a delete character is passed to keyboard input.
                case 127: // '\177'
                    if (flag) {
                        if (this.keyboardInput.deleteChar(true)) {
                            this.updateTextBoxEditor();
                            this.copyInTextBox();
                            this.sketchCanvas.repaint();
                            return;
                        }
                    }
                    else if (this.keyboardInput.deleteChar(false)) {
                        this.updateTextBoxEditor();
                        this.sketchCanvas.repaint();
                        return;
                    }
                    this.keyboardInput.add('\177', this);
                    this.updateTextBoxEditor();
                    break;

                // Insert (155) without Shift inserts at the cursor; with Shift it is ignored.
                case 155:
                    if (flag) {
                        return;
                    }
                    if (this.keyboardInput.insertChar(false)) {
                        this.sketchCanvas.repaint();
                    }
                    break;

                // Escape (27) resets the canvas, clears the input and returns to selection mode.
                case 27: // '\033'
                    this.sketchCanvas.reset();
                    this.keyboardInput.clear();
                    this.pressButton(new SelectSM(moledit), false);
                    return;

                // Any other key is added to the input as its character; Backspace (8) also
                // refreshes the text box editor.
                default:
                    if (i == 127) {
                        c = '\177';
                        if (this.keyboardInput.deleteChar(flag)) {
                            this.sketchCanvas.repaint();
                            return;
                        }
                    }
                    this.keyboardInput.add(c, this);
                    if (i == 8) {
                        this.updateTextBoxEditor();
                    }
                    break;
            }
            // Keyboard input may now name a sketch mode (an atom or group typed by name) or a
            // one-based template number; otherwise only the canvas repaints.
            SketchMode sketchmode = this.keyboardInput.getSketchMode();
            int k = this.keyboardInput.getTemplateNumber();
            if (sketchmode != null) {
                Molecule molecule = sketchmode.getMol();
                // A mode without molecule, or with a molecule the editor allows, is moved to the
                // pointer and pressed; a disallowed molecule is ignored.
                if (molecule == null || moledit.isAllowed(molecule)) {
                    sketchmode.moveTo(dpoint3);
                    this.pressButton(sketchmode, false);
                }
            }
            else if (k > 0) {
                // Template numbers are one-based, so typing template 1 presses the card button at
                // index 0.
                this.pressTmplButton(k - 1, dpoint3.x, dpoint3.y);
            }
            else {
                this.sketchCanvas.repaint();
            }
            return;
        }
    }

    /**
     * Scrolls down half a canvas height, or less at the end. The limit i is the bottom edge the
     * view has when its top sits at the vertical scroll maximum that setScrollbars sets up.
     */
    private void pageDown() {
        Point point = this.sketchCanvas.getCorner();
        Dimension dimension = this.sketchCanvas.getSize();
        point.y += dimension.getHeight();
        MolEditor moledit = this.getEditor();
        Rectangle rectangle = null;
        if (moledit.isMultipageEnabled()) {
            rectangle = moledit.calcMultipageBoundingRectangle();
        }
        else {
            rectangle = moledit.calcMolBoundingRectangle();
        }

        // Example: rectangle y 0, height 600, canvas height 400: i = 0 + 200 + 600 = 800. With the
        // top at 100 the bottom is 500, 500 + 200 < 800, so the view moves by 200; with the top at
        // 350, it moves only 800 - 750 = 50.
        int i = rectangle.y +
                dimension.height / 2 +
                rectangle.height;
        if (point.y + dimension.getHeight() / 2D < i) {
            this.scroll(0, (int) (dimension.getHeight() / 2D));
        }
        else {
            this.scroll(0, i - point.y);
        }
        this.sketchCanvas.repaint();
    }

    /**
     * Scrolls up half a canvas height but never above rect.y minus half the canvas height, the
     * scroll minimum. Example: rectangle y 0, height 400: with the top at -100, -300 is not above
     * -200, so the view moves by -100 and stops at -200.
     */
    private void pageUp() {
        Point point = this.sketchCanvas.getCorner();
        Dimension dimension = this.sketchCanvas.getSize();
        MolEditor moledit = this.getEditor();
        Rectangle rectangle = null;
        if (moledit.isMultipageEnabled()) {
            rectangle = moledit.calcMultipageBoundingRectangle();
        }
        else {
            rectangle = moledit.calcMolBoundingRectangle();
        }

        int i = rectangle.y -
                dimension.height / 2;
        if (point.y - dimension.getHeight() / 2D > i) {
            this.scroll(0, (int) (-dimension.getHeight() / 2D));
        }
        else {
            this.scroll(0, i - point.y);
        }
        this.sketchCanvas.repaint();
    }

    /**
     * Decides whether the selection can be grouped as one reaction part. Grouping is disabled when
     * there is no reaction (directly or as the root of an R-group molecule), no selection, an atom
     * outside the reaction, or a selected atom with an unselected bond.
     */
    void changeReactionButton() {
        MolEditor moledit = this.sketchCanvas.getEditor();
        Molecule molecule = moledit.getMol();
        RxnMolecule rxnmolecule = null;
        if (molecule instanceof RgMolecule) {
            Molecule molecule1 = ((RgMolecule) molecule).getRoot();
            if (molecule1 instanceof RxnMolecule) {
                rxnmolecule = (RxnMolecule) molecule1;
            }
        }
        else if (molecule instanceof RxnMolecule) {
            rxnmolecule = (RxnMolecule) molecule;
        }
        SelectionMolecule selectionmolecule = moledit.getSelectionMolecule();
        if (rxnmolecule == null || selectionmolecule.isEmpty()) {
            disableReactionComponentGrouping();
            return;
        }
        // Counts the selected atoms for each of the three types determineType returns from the
        // atom's coordinates.
        int arow[] = new int[3];
        for (int i = selectionmolecule.getAtomCount() - 1; i >= 0; i--) {
            MolAtom molatom = selectionmolecule.getAtom(i);
            if (!rxnmolecule.contains(molatom)) {
                disableReactionComponentGrouping();
                return;
            }
            for (int j = molatom.getEdgeCount() - 1; j >= 0; j--) {
                if (!selectionmolecule.contains(molatom.getEdge(j))) {
                    disableReactionComponentGrouping();
                    return;
                }
            }

            switch (rxnmolecule.determineType(molatom.getX(), molatom.getY(), molatom.getZ())) {
                case 0: // '\0'
                    arow[0]++;
                    break;

                case 1: // '\001'
                    arow[1]++;
                    break;

                case 2: // '\002'
                    arow[2]++;
                    break;
            }
        }

        // The type with the most atoms wins, ties going to 0 and then 1. Example: counts 2, 3, 3
        // give a maximum of 3, which differs from count 0 but equals count 1, so stage 1 is
        // chosen.
        int k = 0;
        k = Math.max(arow[2], Math.max(arow[0], arow[1]));
        if (k == arow[0]) {
            k = 0;
        }
        else if (k == arow[1]) {
            k = 1;
        }
        else {
            k = 2;
        }
        this.reactionButton.setComponentStage(k);
        this.reactionGroupFragsAction.setEnabled(true);
        this.setReactionGroupFragsMenuItem(this.reactionGroupFragsMenuItem, true);
    }

    /**
     * Labels the reaction grouping menu item by the reaction button's index: 0 gives the reactant
     * label, 1 the product label, anything else the agent label.
     */
    private void setReactionGroupFragsMenuItem(JMenuItem jmenuitem, boolean flag) {
        int i = this.reactionButton.getIndex();
        if (jmenuitem != null) {
            String s = null;
            switch (i) {
                case 0: // '\0'
                    s = "reactionGroupFragsReactantLabel";
                    break;

                case 1: // '\001'
                    s = "reactionGroupFragsProductLabel";
                    break;

                default:
                    s = "reactionGroupFragsAgentLabel";
                    break;
            }
            SwingUtil.initButton(jmenuitem, RESOURCES, s, flag);
        }
    }

    /**
     * Puts the reaction button back to its arrow stage and disables grouping; the menu item keeps
     * the generic label and stays enabled only as a component.
     */
    private void disableReactionComponentGrouping() {
        this.reactionButton.setArrowStage();
        if (this.reactionGroupFragsMenuItem != null) {
            SwingUtil.initButton(this.reactionGroupFragsMenuItem, RESOURCES, "reactionGroupFragsLabel", true);
        }
        this.reactionGroupFragsAction.setEnabled(false);
    }

    /**
     * Called with whether something is selected: copy, copy SMILES and cut follow it, and the
     * erase and copy/paste buttons switch between Cut/Copy labels and Erase/Paste labels and
     * icons.
     */
    void enableCopy(boolean flag) {
        this.getCopyAction().setEnabled(flag);
        this.getCopySMILESAction().setEnabled(flag);
        this.cutAction.setEnabled(flag);
        if (this.eraseButton != null) {
            String s = flag ? "  Cut  " : " Erase ";
            // Without a selection the erase button gets behaviour 2, with one behaviour 0.
            this.eraseButton.setBehavior(!flag ? 2 : 0);
            this.eraseButton.setText(0, s);
            this.eraseButton.setText(1, s);
        }
        if (this.copyPasteButton != null) {
            String s1 = flag ? " Copy  " : " Paste ";
            this.copyPasteButton.setText(0, s1);
            this.copyPasteButton.setText(1, s1);
            this.copyPasteButton.setIcons(flag ? this.copyIcons : this.pasteIcons);
        }
        if (this.reactionButton != null) {
            this.changeReactionButton();
        }
        // Label changes can change button widths, so the layout is redone when either button
        // exists.
        if (this.copyPasteButton != null || this.eraseButton != null) {
            this.validate();
        }
    }

    /**
     * Returns the horizontal bar's height, or the vertical bar's width if there is no horizontal
     * bar; autoScale subtracts it from both dimensions.
     */
    public int getScrollbarExt() {
        if (this.hscrollbar != null) {
            return this.hscrollbar.getHeight();
        }
        if (this.vscrollbar != null) {
            return this.vscrollbar.getWidth();
        }
        return 0;
    }

    public void setScrollbars() {
        this.setScrollbars(false);
    }

    /**
     * Recomputes the scrollbars from their current values; flag true keeps the relative position
     * inside the old range, as after zooming.
     */
    public void setScrollbars(boolean flag) {
        synchronized (this.getMolPanelLock()) {
            if (this.hscrollbar != null && this.vscrollbar != null) {
                this.setScrollbars(this.hscrollbar.getValue(), this.vscrollbar.getValue(), flag);
            }
        }
    }

    /**
     * Sets the scroll ranges from the molecule or multi-page bounds plus half a canvas on each
     * side, and moves the canvas corner to (i, j). Returns at once while the canvas has no size.
     */
    void setScrollbars(int i, int j, boolean flag) {
        synchronized (this.getMolPanelLock()) {
            double d = 1.0D;
            double d1 = 1.0D;
            Dimension dimension = this.sketchCanvas.getSize();
            if (dimension.width <= 0 || dimension.height <= 0) {
                return;
            }
            // With flag set, d and d1 are the fractions of the old scrollable range that i and j
            // occupy. Example: minimum -50, maximum 250, canvas width 100 give a usable range of
            // 200, so value 50 gives d = 0.5.
            if (flag) {
                int k = this.hscrollbar.getMinimum();
                int l = this.vscrollbar.getMinimum();
                int i1 = this.hscrollbar.getMaximum() - dimension.width;
                int j1 = this.vscrollbar.getMaximum() - dimension.height;
                int k1 = i1 - k;
                int l1 = j1 - l;
                if (k1 != 0 && l1 != 0) {
                    d = (double) (i - k) / k1;
                    d1 = (double) (j - l) / l1;
                }
                else {
                    // When either old range is zero, the raw offsets from the minimums are used in
                    // place of the fractions.
                    k1 = i - k;
                    l1 = j - l;
                    d = k1;
                    d1 = l1;
                }
            }
            MolEditor moledit = this.getEditor();
            Rectangle rectangle = null;
            if (moledit.isMultipageEnabled()) {
                rectangle = moledit.calcMultipageBoundingRectangle();
            }
            else {
                rectangle = moledit.calcMolBoundingRectangle();
            }

            // Example: rectangle x 0, width 200, canvas width 100: the minimum is -50 and the
            // limit k2 is 150, so the canvas corner can move from half a canvas left of the bounds
            // to half a canvas before their right edge.
            int j2 = rectangle.x - dimension.width / 2;
            int i2 = rectangle.y - dimension.height / 2;
            int k2 = j2 + rectangle.width;
            int l2 = i2 + rectangle.height;
            // With a known position, a value outside the range widens the range to include it;
            // otherwise the view centres: (150 + -50) / 2 = 50 in the example above.
            if (this.scrlpos) {
                if (flag) {
                    // The stored fractions are mapped onto the new range, rounding by adding 0.5.
                    // Example: d = 0.5 over -50 to 350 gives 150.
                    i = (int) (d * (k2 - j2) + j2 + 0.5D);
                    j = (int) (d1 * (l2 - i2) + i2 + 0.5D);
                }
                if (i < j2) {
                    j2 = i;
                }
                else if (i >= k2) {
                    k2 = i + 1;
                }
                if (j < i2) {
                    i2 = j;
                }
                else if (j >= l2) {
                    l2 = j + 1;
                }
            }
            else {
                i = (k2 + j2) / 2;
                j = (l2 + i2) / 2;
                this.scrlpos = true;
            }
            // The listeners are removed while the values change, so adjustmentValueChanged does
            // not run for these programmatic updates and move the corner again.
            this.hscrollbar.removeAdjustmentListener(this);
            this.vscrollbar.removeAdjustmentListener(this);
            // The maximum adds one canvas width because the visible amount (the extent) is part of
            // the range: setValues(50, 100, -50, 250) lets the value go from -50 to 150.
            this.hscrollbar.setValues(i, dimension.width, j2, k2 + dimension.width);
            this.vscrollbar.setValues(j, dimension.height, i2, l2 + dimension.height);
            this.hscrollbar.addAdjustmentListener(this);
            this.vscrollbar.addAdjustmentListener(this);
            this.sketchCanvas.setCorner(i, j);
            // The editor recalculates multi-page state for the new corner, and the page status bar
            // follows when multi-page is enabled.
            moledit.updateMultipage(this.sketchCanvas.getSize());
            if (moledit.isMultipageEnabled()) {
                this.updateStatusBarSettings(moledit.getDocument().getPageSettings());
            }
            return;
        }
    }

    /**
     * Relative scroll by (i, j) pixels from the current values; scrlpos is set first so
     * setScrollbars keeps the new position instead of centring.
     */
    void scroll(int i, int j) {
        int k = this.hscrollbar.getValue();
        int l = this.vscrollbar.getValue();
        this.scrlpos = true;
        this.setScrollbars(k + i, l + j, false);
    }

    /**
     * Moves the canvas corner along the axis of the scrollbar that changed and refreshes
     * multi-page state and the status bar.
     */
    public void adjustmentValueChanged(AdjustmentEvent adjustmentevent) {
        synchronized (this.getMolPanelLock()) {
            Point point = this.sketchCanvas.getCorner();
            Object obj = adjustmentevent.getSource();
            // Types 1 to 5 are unit increment, unit decrement, block decrement, block increment
            // and track; all are handled the same way and then fall through to the return.
            switch (adjustmentevent.getAdjustmentType()) {
                case 4: // '\004'
                case 5: // '\005'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                    if (obj == this.hscrollbar) {
                        this.sketchCanvas.setCorner(adjustmentevent.getValue(), point.y);
                    }
                    else if (obj == this.vscrollbar) {
                        this.sketchCanvas.setCorner(point.x, adjustmentevent.getValue());
                    }
                    MolEditor moledit = this.getEditor();
                    moledit.updateMultipage(this.sketchCanvas.getSize());
                    if (moledit.isMultipageEnabled()) {
                        this.updateStatusBarSettings(moledit.getDocument().getPageSettings());
                    }

                default:
                    return;
            }
        }
    }

    public boolean isDetached() {
        return this.windowSketcherAction.isSelected();
    }

    public boolean isMoreVisible() {
        return this.windowMoreAction.isSelected();
    }

    public boolean isMoreEnabled() {
        return this.windowMoreAction.isEnabled();
    }

    /**
     * Does nothing when the window is already in the requested state; otherwise the toggle is
     * updated before the window, so isMoreVisible already returns the new value.
     */
    public void setMoreVisible(boolean flag) {
        synchronized (this.getMolPanelLock()) {
            if (this.isMoreVisible() == flag) {
                return;
            }
            this.windowMoreAction.setSelected(flag);
            this.setMoreVisible0(flag);
            return;
        }
    }

    /**
     * Sets if the More.. window is visible.
     * @param b visible or not
     */
    private void setMoreVisible0(boolean b) {
        // The old value is taken as the opposite of the new one for the property change event, so
        // the event fires on every call.
        Boolean cur = new Boolean(!b);
        Boolean neww = new Boolean(b);
        
        // The window module is loaded only on first show; it gets this panel and the current piece
        // and is packed to its preferred size.
        if (moreWindow == null && b) {
            beginHourglass();
            try {
                moreWindow = (CallbackIface)MarvinModule.load("sketch.swing.PeriodicFrame", this);
                if (moreWindow != null) {
                    moreWindow.callback("setSketchPanel", this);
                    moreWindow.callback("setMol", getPiece());
                    ((Window)moreWindow.callback("getWindow", null)).pack();
                }
            } catch (SecurityException x) {
                firewallError(x, null);
            } finally {
                endHourglass();
            }
	    }
        if (moreWindow != null) {
            // If the module could not be loaded, only the button and the property event change.
            moreWindow.callback(b ? "show" : "hide", null);
        }
        moreButton.setSelected(b);
        changeListeners.firePropertyChange("moreVisible", cur, neww);
    }
	
	
    /**
     * Sets the editor mode to the given SketchMode object
     * and selects the matching button.
     */
    public void setSketchMode(SketchMode sketchMode1, boolean center,
                                boolean noticeBondLength, boolean updatemorepanel, boolean setselect) {
        // Prepares the mode's molecule, optionally centring it at the origin and scaling it, then
        // either presses the matching button or installs the mode on the canvas directly and
        // highlights the erase or select button.
        synchronized(getMolPanelLock()) {
            Molecule mol = sketchMode1 != null ? sketchMode1.getMol() : null;
            MDocument doc = mol != null ? mol.getDocument() : null;
            
            if (mol != null) {
                CTransform3D tr = new CTransform3D();
                
                tr.setIdentity();
				
                // Centring uses the document's centre when the molecule belongs to a document, so
                // every object of the document moves by the same translation.
                if (center) {
                    DPoint3 c = doc != null ? doc.calcCenter(): mol.calcCenter();
                    
                    mol.setLocation(c);
                    tr.setTranslation(-c.x, -c.y, -c.z);
                }
				
                // A scale of 1.54 is set in the transform only when asked and when the molecule's
                // bond length exceeds 5e-05, so molecules without measurable bonds are not scaled.
                if (noticeBondLength && (mol.bondlength() > 5e-05)) {
                    tr.setScale(1.54);
                }
				
                if (doc != null) {
                    doc.transform(tr);
                }
                else {
                    mol.transform(tr);
                }
				
                // A single non-query atom in a simple document is turned into a plain atom sketch
                // mode.
                MolAtom a = mol.isAtom() ? mol.getAtom(0) : null;
                
                if (a != null && !a.isQuery() &&
                        (doc == null || doc.isSimpleMolecule())) {
                    sketchMode1 = new AtomSM(getEditor(), a);
                }
            }
	
            // Single bonds and single non-query, non-S-group atoms in simple documents go through
            // pressButton, so the matching toolbar button lights up.
            if (mol != null && (mol.isBond() || mol.isAtom() &&
                                  !mol.getAtom(0).isQuery() && !mol.isSgroup()) &&
                        (doc == null || doc.isSimpleMolecule())) {
                pressButton(sketchMode1, updatemorepanel);
            }
            else {
                if (sketchMode1 != null) {
                    sketchCanvas.setSketchMode(sketchMode1, true);
                }
                
                MolButton b = null;
                
                // Only the erase and select buttons are highlighted for other modes; with
                // setselect the other buttons, and the extra window unless updatemorepanel is set,
                // are released.
                if (sketchMode1 instanceof RubberSM) {
                    b = eraseButton;
                } else if (sketchMode1 instanceof SelectSM) {
                    b = selectButton;
                }
                
                if (b != null) {
                    b.setSelected(true);
                }
                if (setselect) {
                    releaseAll(b);
                    if (!updatemorepanel && moreWindow != null) {
                        moreWindow.callback("releaseAll", null);
                    }
                }
            }
        }
    }
    
	/* Returns to sketching: optionally resets the current sketch mode
	 * and clears the structure display options.
	 */
    void backToSketching(boolean select) {
        // With select true the editor's current sketch mode is set again, as resetView needs.
        if (select) {
            MolEditor e = getEditor();
            
            e.setSketchMode(e.getSketchMode(), false);
        }
        
        // Clears the display option bits 0x08, 0x10 and 0x20 without an undo step but with a
        // change event.
        setDispopts(getDispopts() & ~0x38, false, true);
    }
	
	public void enableSyms() {
		bigbar.enableSyms(getEditor());
    }

	/**
	 * Pushes a template button.
	 * @param index indexes into the buttons of the current template card
	 */
	private void pressTmplButton(int index, double cx, double cy) {
		// Selects the template at index on the current toolbar card and installs a sketch mode
		// with a copy of its molecule centred at (cx, cy); does nothing while there are no
		// template cards or when index is past the card's last button.
		synchronized(getMolPanelLock()) {
			if (toolTmplHandler.tmplcards == null)
				return;
			JPanel cards = bigbar.tmplcards[bigbar.tmplgroup];
			
			if (index < cards.getComponentCount()) {
				SketchButton tmplb = (SketchButton)cards.getComponent(index);
			
				if (moreWindow != null) {
					moreWindow.callback("releaseAll", null);
				}
				releaseAll(tmplb);
				tmplb.setSelected(true);
			
				// The button's molecule is cloned so that moving it does not change the template
				// itself.
				Molecule m = tmplb.getMol().cloneMolecule();
				
				m.setLocation(m.calcCenter());
				m.moveTo(new DPoint3(cx, cy, 0.));
                
                SketchMode sm = getEditor().createSM(m, false, this);
                
                sketchCanvas.setSketchMode(sm, true);
			}
        }
    }

	/**
	 * Pushes the button belonging to the given sketch mode.
	 * @param sketchMode1 the sketch mode whose button is to be pushed in
	 * @return if the button was really pushed in
	 */
	public boolean pressButton(SketchMode sketchMode1, boolean updatemorepanel) {
		// Installs the mode on the canvas and highlights its button. Returns false for a
		// disallowed molecule, for a mode the canvas did not take, or when no button matches.
		synchronized(getMolPanelLock()) {
			Molecule mol = sketchMode1.getMol();
			
			if (mol != null && !getEditor().isAllowed(mol)) {
				return(false);
			}
            boolean hasselection = getEditor().hasSelection();
			
			// Unless updatemorepanel is set, the extra window is told about the new molecule
			// first.
			if (!updatemorepanel && moreWindow != null)
				moreWindow.callback("setMol", mol);
			
			beginHourglass();
			
			try {
                MolEditor e = getEditor();
                SketchMode oldsm = e.getSketchMode();
                
			    sketchCanvas.setSketchMode(sketchMode1, true);
                
                // The canvas may keep its old mode; then the buttons are left as they are.
                if (e.getSketchMode() == oldsm) {
                    return false;
                }
			}
            finally {
				endHourglass();
			}

			// Non-arrow bond modes go to the bond button, which is told the mode so it shows the
			// right bond type.
			if (sketchMode1 instanceof BondSM &&
                    !mol.getBond(0).isArrow()) {
				releaseAll(bondButton);
				bondButton.setSketchMode(sketchMode1);
				return(true);
			}
			
			// Buttons are matched first by the contained object of their mode, then by atom number
			// and charge, or by equal bond flags.
			for (int i = 0; i < sketchButtons.size(); i++) {
				SketchButton b = (SketchButton)sketchButtons.elementAt(i);
				SketchMode sm = b.getSketchMode();
				Molecule m = b.getMol();
				int a = -1, c = 0;
				
				if (sm.containedObjectEquals(sketchMode1)) {
					
  					// When erase is chosen while the select button is on and something is
  					// selected, the panel returns to selection mode instead of highlighting the
  					// erase button.
  					if (sketchMode1.isRubber() && selectButton.isSelected() && hasselection) {
  						setSketchMode(new SelectSM(getEditor()), false, false, false, false);
  					}
					else {
						releaseAll(b);
						b.setSelected(true);
					}
					return(true);
				}
					
				if (m == null || mol == null) {
					continue;
				}
					
				// A non-atom button keeps a = -1 and charge 0, while a non-atom mode has a0 = 0,
				// so a non-atom mode never matches by atom number.
				if (m.isAtom()) {
					MolAtom aa = m.getAtom(0);
					
					a = aa.getAtno();
					c = aa.getCharge();
				}
				
				int a0 = 0, c0 = 0;
				
				if (mol.isAtom()) {
					MolAtom aa = mol.getAtom(0);
					
					a0 = aa.getAtno();
					c0 = aa.getCharge();
				}
				
				if ((a0 == a && c0 == c) || mol.isBond() && m.isBond() &&
						mol.getBond(0).getFlags() == m.getBond(0).getFlags()) {
					releaseAll(b);
					b.setSelected(true);
					return(true);
				}
			}
			
			// Without a match every button is released.
			releaseAll(null);
			return(false);
		}
	}
	
	/**
	 * Releases every sketch button except bpushed, and the select button unless it is bpushed;
	 * null releases all of them.
	 */
	public void releaseAll(MolButton bpushed) {
		for (int i = 0; i < sketchButtons.size(); i++) {
			MolButton b = (MolButton)sketchButtons.elementAt(i);
			
			if (b != bpushed) {
				b.setSelected(false);
            }
		}
		if (bpushed != selectButton && selectButton != null) {
			selectButton.setSelected(false);
		}
	}

	/**
	 * Refreshes the preview button: the painter is fitted to the button parent's paintable size
	 * and scaled to fit, then the current molecule is set.
	 */
	void mbuttonfit() {
		synchronized(getMolPanelLock()) {
			if (mbutton != null) {
				Molecule m = sketchCanvas.getMol();
				
                Container c = mbutton.getParent();
                
				if (c != null) {
					mpainter.setBoundsFor(m, false);
					Dimension d = MolButton.paintSize(c.getSize());
					mpainter.setScreen(d);
					mpainter.setScale(mpainter.maxScale(d));
				}
				// Rotation step of 2π/24, which is 15 degrees.
				mbutton.setRotDiff(Math.PI * 2.0 / 24.0);
				mbutton.setMol(m);
				mbutton.setPainter(mpainter);
				mbutton.repaint();
			}
		}
	}
	
	public void mouseEntered(MouseEvent e) {
	}
	
	public void mouseExited(MouseEvent e) {
	}
	
	public void mouseClicked(MouseEvent e) {
	}

	/**
	 * Presses on the panel or canvas reset the key press state and move keyboard focus to the
	 * canvas; the undo and redo buttons act on press, not on release.
	 */
	public void mousePressed(MouseEvent e) {
		if (!isEnabled()) {
            return;
        }
		resetKeyPress();
		synchronized(getMolPanelLock()) {
			Object src = e.getSource();

            requestKeyboardFocus();
			if (src == undoButton) {
                sketchCanvas.undo();
			}
			else if (src == redoButton) {
                sketchCanvas.redo();
            }
		}
	}

    /**
     * On newer runtimes the canvas asks for focus directly; otherwise focus goes to the enclosing
     * frame or dialog, or to the horizontal scrollbar inside an applet.
     */
    public void requestKeyboardFocus() {
        if (Environment.JAVA14_COMPATIBLE) {
            MolPanel.requestFocusInWindow(sketchCanvas);
        } else {
            // Older Java versions: focus the enclosing top-level container
            for (Component c = getParent(); c != null; c = c.getParent()) {
                if (c instanceof JFrame ||
                        c instanceof JDialog ||
                        c instanceof JApplet) {
                    if (!(c instanceof JApplet)) {
                        changeFocus(c);
                        break;
                    } else {
                        // For an applet the search goes on upward after focusing the scrollbar, so
                        // an enclosing frame or dialog above the applet receives focus too.
                        changeFocus(hscrollbar);
                    }
                }
            }
        }
    }
    
	/**
	 * Toolbar buttons act on release. The order below matters: selection-dependent buttons are
	 * checked first, then the fixed buttons, and finally sketch buttons switch the mode.
	 */
	public void mouseReleased(MouseEvent e) {
		if (!isEnabled()) {
            return;
        }
		resetKeyPress();
        
		synchronized(getMolPanelLock()) {        
			Object src = e.getSource();

			if (src == null) {
                return;
            }
			// A disabled button's release is ignored.
			if (src instanceof MolButton) {
				MolButton b = (MolButton)src;
				if (!b.isEnabled()) {
                    return;
                }
			}
            
            // Only plain left button releases are handled
			if (e.getModifiers() != InputEvent.BUTTON1_MASK) {
                return;
            }
            MolEditor editor = sketchCanvas.getEditor();
            
			// With a selection, the reaction button at stage 1 groups the selection into the
			// reaction part given by its index, and the erase and copy/paste buttons cut or copy
			// it.
			if (editor.hasSelection()) {
				if (src == reactionButton) {
					if (reactionButton.getStage() == 1) {
						editor.edit(15, reactionButton.getIndex());
						sketchCanvas.reset();
						mbuttonfit();
						return;
					}
				}
				else if (src == eraseButton || src == copyPasteButton) {
					clipboardOp(src == copyPasteButton ? 1 : 3);
                    
					return;
				}
			}
			else if (src == copyPasteButton) {
				// Without a selection the copy/paste button pastes.
				paste();
				return;
			}
			
			if (src == eraseButton && editor.hasSelection()) {
				clipboardOp(3);
				return;
			}
			
			if (src == dimButton) {
				changeDim();
				return;
			}
            
			if (src == aboutButton) {
                showHelp(2);
				return;
			}
			
			// Releases on the canvas and on undo and redo only refresh the preview button, because
			// those actions already ran on press.
			if (src == undoButton || src == redoButton || src == sketchCanvas) {
				mbuttonfit();
				return;
			}
			
			if (!(src instanceof MolButton)) {
                return;
            }
			MolButton b = (MolButton)src;

            // The More button toggles the extra window.
            if (b == moreButton) {
				setMoreVisible(!isMoreVisible());
				return;
            }
            
			if (b == zoomButtons.zoomInButton || b == zoomButtons.zoomOutButton) {
				// The two factors are reciprocals (their product is 1.0000), so zooming in and
				// then out restores the scale; five zoom-in steps double it, since
				// 1.148698354997035 to the fifth power is 2.0000.
				double sc = b == zoomButtons.zoomInButton ? 1.148698354997035:0.8705505632961241;
				
                setScale(getScale()*sc);
				// true keeps the view at the same fraction of the scroll range after the zoom.
				setScrollbars(true);
			}
            
            if (b == zoomButtons.autoButton) {
                autoScale();
            }

            // Zoom and other non-sketch buttons stop here after their own handling.
            if (!(b instanceof SketchButton)) {
                return;
            }
			// The selection state is read before releaseAll, which does not release b itself.
			boolean pushed = b.isSelected();
			releaseAll(b);
            
            if (moreWindow != null) {
                if (pushed) {
                    moreWindow.callback("setMol", b.getMol());
                } else {
                    moreWindow.callback("releaseAll", null);
                }
            }
            
            // Template buttons may supply a current sketch mode; when they give none, the button's
            // stored mode is used.
            SketchMode sm=null;
            if (b instanceof SketchButton) {
                if (b instanceof TemplateButton) {
                    sm = ((TemplateButton)b).getCurrentSketchMode();
                }
                if (sm == null) {
                    sm = ((SketchButton)b).getSketchMode();
                }
            }

            // Releasing an unpressed button sets a null mode, which leaves the canvas mode and
            // clears the other buttons.
            setSketchMode(pushed ? sm : null, false, false, false, false);
			getEditor().copyDefaultSetColor();
			mbuttonfit();
        }
    }
    
	/**
	 * Handles changing dimension (2D to 3D and 3D to 2D).
	 */
	private void changeDim() {
		// Switches the clean dimension. Going from 2D to 3D only changes the dimension; going from
		// 3D to 2D checks whether any atom has a non-zero z coordinate, and if so asks whether to
		// clean in 2D first.
		Molecule m = getEditor().getMol();
			
		if (getCleanDim() == 2) {
			m.setDim(3);
			setCleanDim(3);
		}
		else {
			MoleculeGraph mg = m.getGraphUnion();
			boolean is3d = false;
			
			for (int i = 0; i < mg.getAtomCount() && !is3d; i++) {
				is3d = mg.getAtom(i).getZ() != 0.;
			}
			
			// Declining the 2D clean leaves the molecule in 3D.
			if (is3d) {
				if (JOptionPane.showConfirmDialog(this,
                        "Switching to 2D mode is only possible after cleaning the molecule in 2D.\nDo you want to clean it?",
                        "Clean in 2D?", JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                }
				cleanActionPerformed("clean2d", 0);
			}
			
			m.setDim(2);
			setCleanDim(2);
		}
	}

	/**
	 * Sets the window mode (applet `more' window mode or detached frame window mode).
	 * @param iswin window mode when true
	 */
	public void setWinmode(boolean iswin) {
		// Enters or leaves window mode. Entering in an applet shows the preview button and the
		// frame; leaving hides the extra window and either sends the molecule back to the parent
		// panel or hides the frame.
		synchronized(getMolPanelLock()) {
			Boolean cur,neww;
            // The old value for the property event: with a frame, whether it holds this panel;
            // otherwise whether this is not an applet.
            if (mframe != null) {
				cur = new Boolean(mframe.getContentPane() == this);
            } else {
				cur = new Boolean(applet == null);
            }
			// The detached flag follows window mode only in an applet or an embedded panel.
			if (applet != null || mvindex >= 0) {
				setDetached(iswin);
            }
			if (iswin) {
				if (applet != null) {
					setButtonmode(true);
					makeMyFrame();
					if (mbutton != null) {
						mbutton.setSelected(true);
                    }
					applet.validate();
					setScrollbars();
				}
				closeAction.setEnabled(true);
			}
			else {
				setMoreVisible(false);
				if (applet != null) {
					// The canvas's current size becomes its preferred size, so it keeps that size
					// when moved back into the applet.
					sketchCanvas.setPrefsize(sketchCanvas.getSize());
					if (mbutton != null) {
						mbutton.setSelected(false);
                    }
				}
				// An embedded panel stops, then calls the parent's "setMol" with the document, its
				// index and whether the editor has changed.
				if (mvindex >= 0) {
					startstop(true);
					
					getParentMolPanel().callback("setMol", new Object[] {
                        sketchCanvas.getMol().getDocument(),
                            new Integer(mvindex),
                            new Boolean(sketchCanvas.getEditor().hasChanged()) });
				}
				else if (mframe != null) {
					hideWindow(mframe);
                }
				// Close stays enabled outside an applet.
				closeAction.setEnabled(applet == null);
			}
			neww = new Boolean(iswin);
            changeListeners.firePropertyChange("winmode", cur, neww);

            // Auto-scale runs after the container change so that it uses the canvas's new size.
            if (autoScale) autoScale();
		}
	}
    
    /**
     * Returns an "args" object to load or save a file.
     */
    public Object[] getLoadSaveArgs(File file,
                                    String filter,
                                    String title,
                                    Molecule mol1) {
        // The molecule is passed only for save dialogs, detected by a title starting with "save";
        // load dialogs get null.
        return new Object[]{file,
                            filter,
                            title,
                            title.startsWith("save")? mol1 : null};
    }

    
    /**
	 * Callback from another module.
     * Besides the commands of the superclass, supports:
	 * <ul>
	 * <li>setFileFromLoadSave loads the molecule of the given load/save callback
	 * <li>savePerformed marks the molecule as saved
	 * <li>MolLoaderFinished handles a finished MolLoader
	 * <li>getMol returns a copy of the current molecule (Molecule)
     * <li>getSketchPanel returns this (SketchPanel)
	 * </ul>
     */   
	public Object callback(String command, Object inp) {
		// Read before the superclass callback, which may change the loader's state.
		boolean molloader = inp instanceof MolLoader && ((MolLoader)inp).isSecondRun();
		Object o = super.callback(command, inp);
		boolean endloader = false;
		
		// Commands the superclass answers with a non-null result are returned directly; only those
		// it answers with null are handled here.
		if (o != null) {
            return o;
        }
        
        // Loads the molecule offered by a load/save dialog as if a loader with id 0 had finished.
        if (command.equals("setFileFromLoadSave")) {
            synchronized(getMolPanelLock()) {
                CallbackIface lf = (CallbackIface)inp;
                Molecule mol = (Molecule)lf.callback("getMol",  null);
    			
                if (mol != null) {
                    molLoaded(new Molecule[] { mol }, 0);
                }
            }
            return null;
        }
		
        // Marks the document saved; isExitCanceled checks isSavedBeforeExit after a Yes answer.
        if (command.equals("savePerformed")) {
            isSavedBeforeExit = true;
            getEditor().savePerformed();
            return null;
        }

		// Only the second run of a loader is handled. Results are routed by loader id: 65536 to
		// 65791 to the tool templates, 65792 to 66047 to the large templates, 66048 to the
		// abbreviation groups, anything else to molLoaded.
		if (command.equals("MolLoaderFinished")) {
			if (!molloader) {
				return(null);
            }
			MolLoader mloader = ((MolLoader)inp);
			long tag = mloader.getId();
			
            // Ids from 196608 up to 262143 are ignored here.
            if (tag >= 196608L && tag < 262144L) {
                return null;
            }
				
			Molecule[] mols = mloader.getMols();
			
			if (tag >= 65536L && tag <= 65791L) {
				// The toolbar's extra template panel is passed in a one-element array so the
				// handler can replace it; the possibly new panel is copied back.
				JPanel[] xtbx = new JPanel[] {bigbar.xtmplPanel};
				
                toolTmplHandler.templateLoadingFinished(mols, tag, xtbx, bsfont, sketchButtons, bigbar);
				bigbar.xtmplPanel = xtbx[0];
			}
			else if (tag >= 65792L && tag <= 66047L) {
				largeTmplHandler.templateLoadingFinished(mols, tag, null, bsfont, sketchButtons, bigbar);
			}
           	else if (tag==66048L) {
           		String str = mloader.getAbbrevGroups();
           		abbrevGroups = new AbbrevGroupCollection(str);
           		initAbbrevGroups();
			}
			else {
				// Only molecule loads, not template or group loads, count as finished for the
				// JavaScript event below.
				molLoaded(mols, tag);
				endloader = true;
			}
            
			// The loader is cleared after its results have been routed, whatever the id.
			mloader.clear();
		}
		else if (command.equals("getMol")) {
			// Callers get a copy with its document and with GUI contraction off, so changing it
			// does not affect the editor.
			Molecule m = getMol().cloneMoleculeWithDocument();
			m.setGUIContracted(false);
            return m;
		}
		else if (command.equals("getSketchPanel")) {
			return this;
		}
		
		// The JavaScript event runs only in an applet, after a molecule load, and on its own
		// thread so that the callback returns at once.
		if (endloader && applet != null) {
            String s = molLoaderFinishedJs;
            if (molLoaderFinishedJs != null) {
                // the script is run on a separate thread
                new Thread() {
                    public void run() {
                        JSObject.getWindow(applet).eval(s);
                    }
                }.start();
            }
		}
			
		return(null);
	}
	
	/**
	 * index is a loader index from 128 to 255, stored at slot index - 128 in both user arrays;
	 * groups and templates are then merged again.
	 */
	void setUsrAbbrevGroups(int index, Molecule[] mols) {
		AbbrevGroupCollection newAbbrevGroups = new AbbrevGroupCollection(mols);
		usrAbbrevGroups[index - 128] = newAbbrevGroups;
		initAbbrevGroups();
		usrTemplates[index - 128] = mols;
		initUsrTemplates();
	}

	/**
	 * New molecule(s) successfully loaded.
	 * @param mols the molecule(s)
     * @param tag the MolLoader tag
	 */
	public void molLoaded(Molecule[] mols, long tag) {
		// A panel with no child components ignores loads.
		if (this.getComponentCount() == 0)	{
			return;
        }
		Molecule mol1 = mols != null && mols.length > 0?mols[0] : null;
		
		super.molLoaded(mols, tag);
		
		// Id 0 replaces the molecule. 131072 and 131073 make the first molecule a sketch mode,
		// centred only for 131073, which clipboardOp uses when pasting into a non-empty sketch.
		if (tag == 0L) {
			setMol(mol1, true);
		}
		else if (tag == 131072L) {
			setSketchMode(getEditor().createSM(mol1, true, this),
					false, false, false, true);
		}
		else if (tag == 131073L) {
			setSketchMode(getEditor().createSM(mol1, true, this),
					true , false, false, true);
		}
	}
	
	/**
	 * Updates the currently displayed molecule.
	 * @param id the MolLoader id
     * @param mol the molecule
	 */
	public void updateMol(int id, Molecule mol) {
		// The id is not used; the molecule is set without the cutmrv option.
		setMol(mol, false);
	}
    
	/**
	 * Creates the detached frame once (title, one-cell grid, window listener, key forwarding,
	 * current menu bar), then moves this panel into it and shows it.
	 */
	public void makeMyFrame() {
        if (mframe == null) {
            mframe = new JFrame();
            mframe.setTitle("MarvinSketch");
            mframe.getContentPane().setLayout(new GridLayout(1, 1));
            mframe.addWindowListener(this);
            allowKeyListener(mframe, this);

            setMenuBar(mframe.getRootPane(), currentSketcherMenuBar);
        }
        // The detached flag is set before the panel moves, so isDetached-based root pane choices
        // already point at the frame.
        setDetached(true);
		mframe.setContentPane(this);
		mframe.pack();

        initCursor();
        showWindow(mframe);
        // Focus moves to the frame so keys reach the panel at once.
        changeFocus(mframe);
	}
	
	
	/**
	 * Listening to JavaBeans properties. Supports:
	 * <ul>             
	 * <li>ancestor
	 * <li>downWedge
	 * <li>chiralitySupport
	 * </ul>
	 * @param evt the property change event
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// After the superclass: ancestor events on the preview button resize and refit it;
		// downWedge and chiralitySupport are passed to the template handlers, the editor and the
		// preview painter.
		super.propertyChange(evt);
		
		String pname = evt.getPropertyName();
		Object newval = evt.getNewValue();
		Object source = evt.getSource();
		Component srcc = source instanceof Component ? (Component)source : null;
        
		if (pname.equals("ancestor")) {
			Container c = srcc.getParent();
			
			if (c != null) {
    			// Only the preview button's ancestor change is handled; the button takes its
    			// parent's size.
    			if (srcc == mbutton) {
    				synchronized(getMolPanelLock()) {
    					Dimension d = c.getSize();
    					
    					mbutton.setReqSize(d);
    					mbuttonfit();
    					c.validate();
    				}
    			}
            }
		} else if (pname.equals("downWedge")) {
            int dw = MolPainterCommon.getDownWedgeOption(newval);
            
            toolTmplHandler.setDownWedgeFlag(dw);
            largeTmplHandler.setDownWedgeFlag(dw);
        } else if (pname.equals("chiralitySupport")) {
            // chiralitySupport accepts a name from RS_OPTIONS, mapped to its index, or a number;
            // anything else is ignored.
            int ch = -1;
            for (int i = RS_OPTIONS.length-1; i >= 0 && ch == -1; i--) {
                if (RS_OPTIONS[i].equals(newval)){
                    ch = i;
                }
            }
            if (ch == -1) {
                try {
                    ch = (new Integer(newval.toString())).intValue();
                } catch (NumberFormatException ex) {
                    return;
                }
            }

            sketchCanvas.getEditor().setChiralitySupport(ch);
            if (mpainter != null) {
                mpainter.getCommon().setChiralitySupport(ch);
            }
        }
	}

    /**
     * Resizing or showing the canvas recomputes the scroll ranges, which depend on the canvas
     * size.
     */
    public void componentResized(ComponentEvent ev) {
        if (ev.getSource() == sketchCanvas) {
            setScrollbars();
        }
    }

    public void componentShown(ComponentEvent ev) {
        if (ev.getSource() == sketchCanvas) {
            setScrollbars();
        }
    }

    public void componentMoved(ComponentEvent ev) {
    }

    public void componentHidden(ComponentEvent ev) {
    }

    /**
     * Returns the panel's molecule button.
     *
     * @return the button or null
     */
    public MolButton getMButton() {
        return mbutton;
    }

    public int getMVIndex() {
        return mvindex;
    }

    /**
     * Works on a copy: the document's main molecule when there is a document, else a clone of the
     * molecule; null gives an empty molecule. The copy is then set on the event dispatch thread.
     */
    public void setMol(final Molecule srcmol, boolean cutmrv) {
        final Molecule mol;
        if (srcmol != null) {
            MDocument doc = srcmol.getDocument();
            mol = (doc != null) ? doc.cloneMainMolecule() : srcmol.cloneMolecule();
        } else {
            mol = new Molecule();
        }
        if (SwingUtilities.isEventDispatchThread()) {
            setMolInAwtThread(mol);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setMolInAwtThread(mol);
                }
            });
        }
    }

    /**
     * scrlpos is cleared so the new molecule is centred; the dimension is set before the canvas
     * gets the molecule so background and rendering match it.
     */
    private void setMolInAwtThread(Molecule mol) {
        scrlpos = false;
        setCleanDim(mol.getDim());
        sketchCanvas.setMol(mol);
        updateControls();
        mbuttonfit();
        if (getAutoScale()) {
            autoScale();
        }
        MolEditor editor = getEditor();
        // In multi-page mode the first page is selected and fitted.
        if (editor != null && editor.isMultipageEnabled()) {
            editor.getDocument().getPageSettings().setSelectedPage(0);
            fitPage(editor.getDocument().getPageSettings());
        }
    }

    /**
     * Non-blank text is loaded asynchronously with id 0; null or blank text clears the sketch
     * through molLoaded(null, 0).
     */
    public void setMol(String mrvin, String charset) {
        if (mrvin != null && mrvin.trim().length() != 0) {
            startLoader(mrvin, charset, 0L, false);
        } else {
            molLoaded(null, 0L);
        }
    }

    public void setMol(File molfile, String charset) {
        openMolfile(molfile, charset);
    }

    public Molecule getMol() {
        return sketchCanvas.getMol();
    }

    /**
     * On a dimension change the current background and rendering are stored as defaults for the
     * old dimension, then the new dimension's defaults are applied. Example: 2 to 3 saves the
     * current background as the 2D default and shows the 3D default.
     */
    public void setCleanDim(int dim) {
        int old = getCleanDim();
        if (dim != old) {
            super.setCleanDim(dim);
            getUserSettings();
            setDefaultMolbg(getMolbg(), old);
            setMolbg(getDefaultMolbg(dim));
            setDefaultRendering(getRendering(), old);
            setRendering(getDefaultRendering(dim));
            if (dimButton != null) {
                dimButton.setDim(dim);
            }
        }
    }

    /**
     * Only index 0 exists, since getMolCount returns 1.
     */
    public MDocument getDocument(int index) {
        if (index == 0) {
            return sketchCanvas.getMol().getDocument();
        }
        return null;
    }

    public void repaintMolComponent(int molindex) {
        if (molindex == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }
    
    public int getMolCount() {
        return 1;
    }

    public Molecule getPiece() {
        return sketchCanvas.getPiece();
    }

    public Object getObjectAtPointer() {
        return sketchCanvas.getEditor().getObjectAtPointer();
    }

    /**
     * The new options also go to this panel's painter settings and the preview painter, then both
     * views redraw.
     */
    public void setDispopts(int dispopts, boolean undoable, boolean fireevent) {
        super.setDispopts(dispopts, undoable, fireevent);
        painterCommon.setDispopts(dispopts);
        if (mpainter != null) {
            MolPainterCommon painterCommon = mpainter.getCommon();
            if (painterCommon != null) {
                painterCommon.setDispopts(dispopts);
            }
        }
        mbuttonfit();
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    /**
     * Turning auto-scale on scales at once; turning it off keeps the current scale.
     */
    public void setAutoScale(boolean set) {
        synchronized (getMolPanelLock()) {
            super.setAutoScale(set);
            if (set) {
                autoScale();
            }
        }
    }

    /**
     * Atom size and bond spacing both change drawn sizes, so the canvas is updated and the scroll
     * ranges recomputed.
     */
    public void setAtomsize(double size) {
        synchronized (getMolPanelLock()) {
            super.setAtomsize(size);
            sketchCanvas.setAtomAndBondSizes(size, getBondSpacing());
            setScrollbars();
        }
    }


    public void setBondSpacing(double spacing) {
        synchronized (getMolPanelLock()) {
            super.setBondSpacing(spacing);
            sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), spacing);
            setScrollbars();
        }
    }

    /**
     * The preview painter gets the new base font and both painters reset their font caches.
     */
    public void setAtomFont(Font font) {
        synchronized (getMolPanelLock()) {
            super.setAtomFont(font);
            if (mpainter != null) {
                mpainter.getCommon().setBaseFont(font);
                mpainter.resetFonts();
            }
            MolEditor editor = getEditor();
            editor.getPainter().resetFonts();
        }
    }

    public double getScale() {
        return sketchScale;
    }

    /**
     * Updates the stored "scale" property and fires a change event with the old and new values; no
     * event fires when they are equal.
     */
    public void setScale(double scale) {
        Double oldscale = new Double(sketchScale);
        sketchScale = scale;
        changeProperty("scale", String.valueOf(scale));
        changeListeners.firePropertyChange("scale", oldscale, new Double(scale));
    }


    /**
     * Magnification is relative to 26.4: magnification 2 gives scale 52.8. The view is recentred
     * only when the scale changes.
     */
    public void setMagnification(double mag) {
        double scale = mag * 26.4;
        if (scale != getScale()) {
            setScale(scale);
            scrlpos = false;
            setScrollbars();
        }
    }


    public double getStickdst() {
        return sketchCanvas.getEditor().getStickdst();
    }

    /**
     * The distance goes to the editor as edit 13, then to the stored property and a change event.
     */
    public void setStickdst(double dist) {
        MolEditor editor = sketchCanvas.getEditor();
        Double oldstickdst = new Double(editor.getStickdst());
        editor.edit(13, dist);
        changeProperty("stickdst", String.valueOf(dist));
        changeListeners.firePropertyChange("stickdst", oldstickdst, new Double(dist));
        sketchCanvas.repaint();
    }

    public double getMergedst() {
        synchronized (getMolPanelLock()) {
            return sketchCanvas.getEditor().getMergedst();
        }
    }

    public void setMergedst(double dist) {
        synchronized (getMolPanelLock()) {
            MolEditor editor = sketchCanvas.getEditor();
            Double oldMergeDst = new Double(editor.getMergedst());
            editor.edit(12, dist);
            changeProperty("mergedst", String.valueOf(dist));
            changeListeners.firePropertyChange("mergedst", oldMergeDst, new Double(dist));
            sketchCanvas.repaint();
        }
    }

    public int getUndo() {
        return sketchCanvas.getEditor().getUndo();
    }

    /**
     * The undo depth changes under the panel lock; updateControls then refreshes the undo and redo
     * buttons.
     */
    public void setUndo(int n) {
        synchronized (getMolPanelLock()) {
            MolEditor editor = sketchCanvas.getEditor();
            Integer oldundo = new Integer(editor.getUndo());
            editor.setUndo(n);
            sketchCanvas.getEditor().setUndo(n);
            changeProperty("undo", String.valueOf(n));
            changeListeners.firePropertyChange("undo", oldundo, new Integer(n));
            updateControls();
        }
    }

    // kiuritjuk a history puffert
    public void clearHistory() {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().clearHistory();
        }
    }

    public void setValenceErrorVisible(boolean set) {
        synchronized (getMolPanelLock()) {
            painterCommon.setValenceErrorVisible(set);
            super.setValenceErrorVisible(set);
        }
    }

    public void setReactionErrorVisible(boolean set) {
        synchronized (getMolPanelLock()) {
            painterCommon.setReactionErrorVisible(set);
            super.setReactionErrorVisible(set);
        }
    }

    public void setMarvinViewVisible(boolean visible) {
        setMarvinViewVisible(visible, getEditor().getDocument(), null, null);
    }

    public void setBondDraggedAlong(boolean set) {
        synchronized (getMolPanelLock()) {
            sketchCanvas.getEditor().setBondDraggedAlong(set);
            super.setBondDraggedAlong(set);
        }
    }
    
    
    public boolean getReactionSupport() {
        return getEditor().isReactionSupported();
    }

    /**
     * The reaction button follows the support flag; the event fires only on a change.
     */
    public void setReactionSupport(boolean set) {
        synchronized (getMolPanelLock()) {
            MolEditor editor = getEditor();
            boolean old = editor.isReactionSupported();
            Boolean oldval = new Boolean(old);
            if (old != set) {
                Boolean newval = new Boolean(set);
                editor.setReactionSupported(set);
                if (reactionButton != null) {
                    reactionButton.setEnabled(set);
                }
                changeListeners.firePropertyChange("reactionSupport", oldval, newval);
            }
        }
    }
    
    // ---------- DnD ---------
    
    public void setDebug(int debugLevel) {
        super.setDebug(debugLevel);
        if (sketchDnD != null) {
            sketchDnD.setDebug(debugLevel);
        }
    }
    
    // ---------- Skins ---------

    public void setBackground(Color bg) {    // em propagaljuk a panelok hatterszinet
        synchronized (getMolPanelLock()) {   // a szulo container szintjen mindent atszinezunk
            super.setBackground(bg);
            setBackgroundRecursively(this, bg);
            // A toolbar outside this panel's hierarchy, such as a floating one, is coloured
            // separately.
            JToolBar toolbar = bigbar != null ? bigbar.toolbar : null;
            if (toolbar != null && !isAncestorOf(toolbar)) {
                // Toolbar has not been added to hierarchy.
                toolbar.setBackground(bg);
                setBackgroundRecursively(toolbar, bg);
            }
        }
    }

    /**
     * The cursor is set on the canvas only.
     */
    protected void setMarvinCursor(Cursor cursor) {
        if (sketchCanvas != null) {
            sketchCanvas.setCursor(cursor);
        }
    }

    /**
     * A null colour sets the document's colour mode for the set to 2; otherwise the RGB value is
     * stored. The superclass is called in both cases, also when there is no document.
     */
    public void setAtomSetColor(int set, Color color) { // atomhalmazok szinezese
        MDocument doc = getMol().getDocument();
        if (doc != null) {
            if (color == null) {
                doc.setAtomSetColorMode(set, 2);
            } else {
                doc.setAtomSetRGB(set, color.getRGB());
            }
        }
        super.setAtomSetColor(set, color);
    }

    public void setBondSetColor(int set, Color color) { // kotesek szinezese
        MDocument doc = getMol().getDocument();
        if (doc != null) {
            if (color == null) {
                doc.setBondSetColorMode(set, 2);
            } else {
                doc.setBondSetRGB(set, color.getRGB());
            }
        }
        super.setBondSetColor(set, color);
    }

    /**
     * The toolbar follows the skin; the superclass result is returned.
     */
    public boolean setSkin(String skinname) {
        boolean ok = super.setSkin(skinname);
        if (bigbar != null) {
            bigbar.setSkin(skinname);
        }
        return ok;
    }

    // ----------- inner helper methods ------------

    // Sets the background of every descendant component except the sketch canvas.
    private static void setBackgroundRecursively(Container cont, Color color) {
        // The canvas keeps its own background, while its children, if any, are still coloured.
        for (int i = cont.getComponentCount() - 1; i >= 0; i--) {
            Component comp = cont.getComponent(i);
            if (!(comp instanceof SketchCanvas)) {
                comp.setBackground(color);
            }
            if (comp instanceof Container) {
                setBackgroundRecursively((Container) comp, color);
            }
        }
    }


    protected String getHelpPropertyName() {
        return "sketchHelp";
    }

    protected String getQuickHelpPropertyName() {
        return "sketchQuickHelp";
    }

    public Color getDefaultMolbg() {
        return getDefaultMolbg(getCleanDim());
    }

    /**
     * 3 selects the 3D default; every other dimension, including 0, the 2D default.
     */
    private Color getDefaultMolbg(int dim) {
        UserSettings settings = getUserSettings();
        return (dim == 3) ? settings.getSketchMolbg3d() : settings.getSketchMolbg2d();
    }

    // ha dim == 3 vagy 0, akkor molbg3d
    // ha dim == 2 vagy 0, akkor molbg2d
    public void setDefaultMolbg(Color molbg) {
        setDefaultMolbg(molbg, getCleanDim());
    }

    /**
     * Dimension 0 sets both defaults; 2 or 3 sets one.
     */
    private void setDefaultMolbg(Color molbg, int dim) {
        UserSettings settings = getUserSettings();
        if (dim == 3 || dim == 0) {
            settings.setSketchMolbg3d(molbg);
        }
        if (dim == 2 || dim == 0) {
            settings.setSketchMolbg2d(molbg);
        }
    }

    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }

    public String getDefaultColorScheme() {
        return getUserSettings().getSketchColorScheme();
    }

    public void setDefaultColorScheme(String colorScheme) {
        setSketchColorScheme(colorScheme);
    }

    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }

    public void setDefaultImplicitH(String implh) {
        setSketchImplicitH(implh);
    }

    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }
    
    // ----- rendering defaults -----

    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    private String getDefaultRendering(int dim) {
        UserSettings settings = getUserSettings();
        return (dim == 3) ? settings.getSketchRendering3d() : settings.getSketchRendering2d();
    }

    public void setDefaultRendering(String rendering) {
        setDefaultRendering(rendering, getCleanDim());
    }

    private void setDefaultRendering(String rendering, int dim) {
        UserSettings settings = getUserSettings();
        if (dim == 3 || dim == 0) {
            settings.setSketchRendering3d(rendering);
        }
        if (dim == 2 || dim == 0) {
            settings.setSketchRendering2d(rendering);
        }
    }

    private String getDefaultNavmode(int dim) {
        return getNavmode();
    }

    public void setDefaultNavmode(String navmode) {
        
    }

    /**
     * The property name follows the current clean dimension, like getDefaultRendering.
     */
    public String getDefaultRenderingPropertyName() {
        return (getCleanDim() == 3) ? "sketchRendering3d" : "sketchRendering2d";
    }
    
    // ----- any bond defaults -----

    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }

    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }

    /**
     * Clears the move mode selection when the editor is not moving; translate needs at least one
     * selected point, both rotations at least two, and flipping a non-empty molecule.
     */
    void updateTransformActions() {
        MolEditor editor = getEditor();
        if (editor.getMoveMode() == 0) {
            selectionMoveActions.setSelectedIndex(-1);
        }
        int selsize = editor.getSelectedPointCount();
        selectionMoveActions.setEnabled(0, selsize > 0);
        selectionMoveActions.setEnabled(1, selsize > 1);
        selectionMoveActions.setEnabled(2, selsize > 1);

        Molecule mol = editor.getMol();
        int empty = (mol != null && !mol.isEmpty()) ? 0 : 1;
        hflipAction.setEnabled(empty == 0);
        vflipAction.setEnabled(empty == 0);
    }

    private void updateTextBoxEditor() {
        MolEditor editor = sketchCanvas.getEditor();
        if (textBoxEditor != null && editor.getFocusedMTextBox() != null) {
            textBoxEditor.update();
        }
    }

    /**
     * Rebuilds the object menu for the focused item: a focused text box switches to text box
     * editing, an atom, bond, S-group or MObject gets a property menu, and no focus removes the
     * object menu.
     */
    private void updateSketcherMenus() {
        sketchCanvas.updateEditMenu();
        updatePagesMenu();
        
        MolEditor editor = sketchCanvas.getEditor();
        PointedObject focused = editor.getObjectForMenu();
        String atpropindex = "view";
        Sgroup sgr;
        JMenu objectmenu;

        // The menu goes to the frame's root pane while detached, else to the panel's own root
        // pane.
        JRootPane root = isDetached() ? mframe.getRootPane() : getRootPane();
        JMenuBar sketchmb = menuBars[0];

        if (editor.getFocusedMTextBox() != null) {
            setEditorMode(1);
        } else if (focused != null) {
            if (focused instanceof AtomPO) {
                currentSketcherMenuBar = sketchmb;
                setMenuBar(root, sketchmb);

                MolAtom atom = ((AtomPO) focused).getAtom();

                // S-group atoms get the S-group menu label, other atoms the atom label; without a
                // menu bar the menu is built but not inserted, and its popup still receives the
                // items.
                if (atom instanceof SgroupAtom) {
                    if (hasmenubar) {
                        objectmenu = insertMenu(RESOURCES, "sgroupObjectMenuLabel",
                                                "object", atpropindex, root);
                    } else {
                        objectmenu = SwingUtil.createMenu(RESOURCES, "sgroupObjectMenuLabel");
                    }
                } else {
                    if (hasmenubar) {
                        objectmenu = insertMenu(RESOURCES, "atomObjectMenuLabel",
                                                "object", atpropindex, root);
                    } else {
                        objectmenu = SwingUtil.createMenu(RESOURCES, "atomObjectMenuLabel");
                    }
                }
                sketchCanvas.addAtomPropertyMenus(objectmenu.getPopupMenu(), atom, false);
                setEditorMode(0);
            } else if (focused instanceof BondPO) {
                currentSketcherMenuBar = sketchmb;
                setMenuBar(root, sketchmb);
                MolBond bond = ((BondPO) focused).getBond();
                if (hasmenubar) {
                    objectmenu = insertMenu(RESOURCES, "bondObjectMenuLabel",
                                            "object", atpropindex, root);
                } else {
                    objectmenu = SwingUtil.createMenu(RESOURCES, "bondObjectMenuLabel");
                }
                sketchCanvas.addBondPropertyMenus(objectmenu.getPopupMenu(), bond);
                setEditorMode(0);
            } else if (focused instanceof SgroupPO) {
                currentSketcherMenuBar = sketchmb;
                setMenuBar(root, sketchmb);
                sgr = ((SgroupPO) focused).getSgroup();
                boolean isdata = sgr instanceof DataSgroup;
                if (hasmenubar) {
                    objectmenu = insertMenu(RESOURCES,
                                            isdata ? "dataObjectMenuLabel" : "sgroupObjectMenuLabel",
                                            "object", atpropindex, root);
                } else {
                    objectmenu = SwingUtil.createMenu(RESOURCES,
                                                      isdata ? "dataObjectMenuLabel" : "sgroupObjectMenuLabel");
                }
                sketchCanvas.addSgroupPropertyMenus(objectmenu.getPopupMenu(), sgr, false);
                setEditorMode(0);
            } else if (focused instanceof MObjectPO) {
                MObject mobj = ((MObjectPO) focused).getMObject();
                currentSketcherMenuBar = sketchmb;
                setMenuBar(root, sketchmb);
                if (hasmenubar) {
                    objectmenu = insertMenu(RESOURCES, "objectObjectMenuLabel",
                                            "object", atpropindex, root);
                } else {
                    objectmenu = SwingUtil.createMenu(RESOURCES, "objectObjectMenuLabel");
                }
                sketchCanvas.addObjectPropertyMenus(objectmenu.getPopupMenu(), mobj, false);
                setEditorMode(0);
            } else if (focused instanceof MObjectPO) {
                currentSketcherMenuBar = sketchmb;
                setMenuBar(root, sketchmb);
                setEditorMode(0);
            }
        } else {
            currentSketcherMenuBar = sketchmb;
            setMenuBar(root, sketchmb);
            removeMenu("object", root);
            setEditorMode(0);
        }
    }

    /**
     * Mode 1 loads the text box editor on first use, installs its menu bar and object menu and
     * gives it the focused text box; other modes leave no object editor. On a change the old
     * editor ends editing before the new one begins.
     */
    private void setEditorMode(int mode) {
        MObjectEditor newEditor = null;
        MObjectEditor oldEditor = objectEditor;
        if (mode == 1) {
            JRootPane root = isDetached() ? mframe.getRootPane() : getRootPane();
            
            MolEditor editor = getEditor();
            
            if (textBoxEditor == null) {
                MObjectEditor mobj = (MObjectEditor) MarvinModule.load("sketch.swing.MTextBoxEditor", this);
                mobj.init(this);
                // The text box editor's menu bar is stored in slot 1 of menuBars.
                menuBars[1] = mobj.createMenuBar();
                textBoxEditor = mobj;
            }
            newEditor = textBoxEditor;
            currentSketcherMenuBar = menuBars[1];
            setMenuBar(root, currentSketcherMenuBar);
            
            MTextBox mtb = editor.getFocusedMTextBox();
            final JMenu objMenu;
            if (hasmenubar) {
                objMenu = insertMenu(RESOURCES, "textBoxObjectMenuLabel",
                    "object", "view", root);
            } else {
                objMenu = SwingUtil.createMenu(RESOURCES, "textBoxObjectMenuLabel");
            }
            sketchCanvas.addObjectPropertyMenus(objMenu.getPopupMenu(), mtb, false);
            textBoxEditor.setMObject(mtb);
        }
        if (oldEditor != newEditor) {
            if (oldEditor != null) {
                oldEditor.endEditing();
            }
            if (newEditor != null) {
                newEditor.beginEditing();
            }
        }
        objectEditor = newEditor;
    }

      /**
       * Refreshes the dimension, menus and absolute stereo items outside the lock, then the undo,
       * redo, copy and bond buttons under the panel lock, and the preview button at the end.
       */
      public void
      updateControls() {
          MolEditor editor = sketchCanvas.getEditor();
          setCleanDim(editor.getMolDim());
          updateSketcherMenus();
          setEnabledAbsMenuItem();

          synchronized(getMolPanelLock()) {
          boolean bVal = editor.isUndoEnabled();
          undoAction.setEnabled(bVal);
	  if (undoButton != null) {
	      undoButton.setEnabled(bVal);
	  }
	  bVal = editor.isRedoEnabled();
          redoAction.setEnabled(bVal);
	  if (redoButton != null) {
	      redoButton.setEnabled(bVal);
	  }
	  enableCopy(editor.hasSelection());
	  Molecule pc = editor.getPiece();
	  // When the current piece is a non-arrow bond, the bond button is the only highlighted
	  // button, also in the extra window.
	  if (pc != null && pc.isBond() && !pc.getBond(0).isArrow()) {
	      releaseAll(bondButton);
              if (moreWindow != null) {
                  moreWindow.callback("releaseAll", null);
              }
              bondButton.setSelected(true);
	  }
          // Unmapping is enabled only when some atom is mapped.
          unmapAtomsAction.setEnabled((getEditor()).hasMappedAtom());
	  }
	  mbuttonfit();
      }

    /**
     * The mode argument is not used; the canvas cleans in the current clean dimension.
     */
    protected void
    clean(int mode) {
        MolEditor editor = getEditor();
	this.sketchCanvas.clean(getCleanDim());
	// A partial selection keeps the scroll position; a full or empty selection recentres the view.
	scrlpos = editor.hasSelection() && !editor.isAllSelected();
	setScrollbars();
	mbuttonfit();
    }

    /**
     * After the superclass regenerates bonds, edit 4 records the molecule in the editor.
     */
    protected boolean
    regenBonds(int dim) {
    	boolean ret = super.regenBonds(dim);
    	if (ret) {
    	    MolEditor editor = getEditor();
    	    editor.edit(4, editor.getMol());
    	}
    	return ret;
    }

    protected void
    initCursor() {
            synchronized(getMolPanelLock()) {
	// The cursor is set on this panel and on the applet.
	super.initCursor(this);
	super.initCursor(applet);
	}
    }

    protected void repaintMols() {
        SketchCanvas cvs = this.sketchCanvas;
	if (cvs != null) {
           cvs.repaint();
	}
    }

    protected void repaintStatusBar() {
       MolEditor editor = this.getEditor();
        if (editor != null) {
	   MDocument doc = editor.getDocument();
	   if (doc != null) {
	       updateStatusBarSettings(doc.getPageSettings());
	   }
        }
    }

    /**
     * Adds map atoms, attach data and absolute stereo to the superclass's Add menu; the shortcut
     * mask is 64, or 64 | 0x2c = 108 in submenus.
     */
    public JMenu addEditAddMenu(Container editMenu, boolean isSubMenu,
					      Object controller) {
        JMenu addMenu = super.addEditAddMenu(editMenu, isSubMenu, controller);
        int shortcutMask = 64;
        if (isSubMenu) {
            shortcutMask |= 0x2c;
        }
        mapAtomsAction.addTo(addMenu, shortcutMask, controller);
	attachDataAction.addTo(addMenu, shortcutMask, controller);

	attributeAbscAction.addTo(addMenu, shortcutMask, controller);
        setEnabledAbsMenuItem();

	return addMenu;
    }


    public JMenu addEditRemoveMenu(Container editMenu, boolean isSubMenu,
					      Object controller) {
        JMenu removeMenu = super.addEditRemoveMenu(editMenu, isSubMenu, controller);
	int shortcutMask = 64;

        if (isSubMenu) {
            shortcutMask |= 0x2c;
        }
       
        unmapAtomsAction.addTo(removeMenu, shortcutMask, controller);
        // Unmap and delete data are enabled only when the editor has mapped atoms or data
        // S-groups.
        unmapAtomsAction.setEnabled((getEditor()).hasMappedAtom());

        deleteDataAction.addTo(removeMenu, shortcutMask, controller);
        deleteDataAction.setEnabled((getEditor()).hasDataSgroup());

        deleteAbscAction.addTo(removeMenu, shortcutMask, controller);
        setEnabledAbsMenuItem();

        return removeMenu;
    }


    void addEditFlipMenu(Container editMenu, boolean isSubMenu, 
						 Object controller) {
        JMenu flipmenu = createMenuG("flip", !isSubMenu);
	editMenu.add(flipmenu);

        // Submenus use shortcut mask 44 (0x2c), main menus 0.
        int shortcutMask = (isSubMenu) ? 44 : 0;
	hflipAction.addTo(flipmenu, shortcutMask, controller);
	vflipAction.addTo(flipmenu, shortcutMask, controller);
    }

    void addEditReactionMenuItems(Container editMenu, boolean isSubMenu) {
        int shortcutMask = (isSubMenu) ? 44 : 0;
	JMenuItem item = (JMenuItem)reactionGroupFragsAction.addTo(editMenu, shortcutMask, null);
	setReactionGroupFragsMenuItem(item, !isSubMenu);

	// Only the main menu's item is kept in reactionGroupFragsMenuItem, so popup items do not
	// replace the label that disableReactionComponentGrouping updates.
	if (!isSubMenu) {
	    this.reactionGroupFragsMenuItem = item;
	}
    }

    void addEditAttributesMenu(Container editMenu, boolean isSubMenu,
					  Object controller) {
        JMenu attrmenu = createMenuG("attributes", !isSubMenu);
        int shortcutMask = (isSubMenu) ? 44 : 0;
	editMenu.add(attrmenu);
	// A one-atom molecule with atom number 115 is used as a probe: the R-logic item is added only
	// if the editor allows such an atom.
	MolAtom ma = new MolAtom(115);
	Molecule m = new Molecule(null, ma);
        if ((getEditor()).isAllowed(m)) {
	    attributeRlogicAction.addTo(attrmenu, shortcutMask, controller);
	}

    }

    /**
     * Enables adding and removing the absolute stereo flag. Without a selection the whole
     * molecule, its R-group root and members decide; with a selection the selected parts decide.
     * Adding needs a part without the flag, removing a part with it.
     */
    private void setEnabledAbsMenuItem() {
        MolEditor editor = sketchCanvas.getEditor();
        MoleculeGraph mol = sketchCanvas.getMol();

        SelectionMolecule sel = editor.getSelectionMolecule();

        if (sel.isEmpty()) {
            // A flagged molecule can lose the flag; adding stays disabled unless an R-group
            // molecule has an unflagged root or an unflagged member.
            if (mol.isAbsStereo()) {
                deleteAbscAction.setEnabled(true);
                attributeAbscAction.setEnabled(false);
                if (mol instanceof RgMolecule) {
                    RgMolecule rmol = (RgMolecule)mol;
                    if (rmol.getRgroupCount() > 0) {
                        if (rmol.getRoot().isAbsStereo()) {

                            int rgptr = rmol.getRgroupCount();
                            for (int i = 0; i < rgptr; i++) {
                                int mptr = rmol.getRgroupMemberCount(i);
                                for (int j = 0; j < mptr; j++) {
                                    Molecule m = rmol.getRgroupMember(i, j);
                                    if (!m.isAbsStereo()) {
                                        attributeAbscAction.setEnabled(true);
                                        return;
                                    }
                                }
                            }
                        }
                        else attributeAbscAction.setEnabled(true);
                    }
                }
            }
            else {
                // For an unflagged molecule with R-groups, removal is enabled when the root or any
                // member is flagged; adding is always enabled here.
                if (mol instanceof RgMolecule) {
                     RgMolecule rmol = (RgMolecule)mol;
                     if (rmol.getRgroupCount() > 0) {
                         if (rmol.getRoot().isAbsStereo()) {
                             deleteAbscAction.setEnabled(true);
                             attributeAbscAction.setEnabled(true);
                         }
                         else {
                             int rgptr = rmol.getRgroupCount();
                             for (int i = 0; i < rgptr; i++) {
                                 int mptr = rmol.getRgroupMemberCount(i);
                                 for (int j = 0; j < mptr; j++) {
                                     Molecule m = rmol.getRgroupMember(i, j);
                                     if (m.isAbsStereo()) {
                                         deleteAbscAction.setEnabled(true);
                                         attributeAbscAction.setEnabled(true);
                                         return;
                                     }
                                 }
                             }
                             deleteAbscAction.setEnabled(false);
                             attributeAbscAction.setEnabled(true);
                         }
                     }
                     else {
                         deleteAbscAction.setEnabled(false);
                         attributeAbscAction.setEnabled(true);
                     }
                }
                else {
                    deleteAbscAction.setEnabled(false);
                    attributeAbscAction.setEnabled(true);
                }
            }
        }
        else {
            // A flagged selection can only be unflagged.
            if (sel.isAbsStereo()) {
                deleteAbscAction.setEnabled(true);
                attributeAbscAction.setEnabled(false);
                return;
            }

            // For R-group molecules with groups, each selected root or member sets selctr when
            // flagged and selst when not; removal needs selctr and adding needs selst.
            if (mol instanceof RgMolecule) {
                RgMolecule rmol = (RgMolecule)mol;
                boolean selctr = false;
                boolean selst = false;


                if (rmol.getRgroupCount() > 0) {
                    Molecule m = rmol.getRoot();

                    if (sel.contains(m) ) {
                        if (m.isAbsStereo()) {
                            selctr = true;
                        }
                        else selst = true;
                    }



                    int rgptr = rmol.getRgroupCount();
                    for (int i = 0; i < rgptr; i++) {
                        int mptr = rmol.getRgroupMemberCount(i);
                        for (int j = 0; j < mptr; j++) {
                            m = rmol.getRgroupMember(i, j);
                            if (sel.contains(m) ) {
                                if (m.isAbsStereo()) {
                                    selctr = true;
                                }
                                else selst = true;
                            }
                        }
                    }

                    if (selctr) deleteAbscAction.setEnabled(true);
                    else deleteAbscAction.setEnabled(false);
                    if (selst) attributeAbscAction.setEnabled(true);
                    else attributeAbscAction.setEnabled(false);
                    return;
                }
            }
            // A non-R-group selection without the flag can only be flagged.
            deleteAbscAction.setEnabled(false);
            attributeAbscAction.setEnabled(true);
        }
    }

    /**
     * The toggle state is updated and the event fired only when the state changes.
     */
    private void setDetached(boolean isDetach) {
        synchronized(getMolPanelLock()) {
            if (isDetached() == isDetach) {
                return;
            }
            windowSketcherAction.setSelected(isDetach);
            setDetached0(isDetach);
        }
    }

    private void setDetached0(boolean isDetach) {
        synchronized(getMolPanelLock()) {
            Boolean oldValue = new Boolean(!isDetach);
            Boolean newValue = new Boolean(isDetach);
            changeListeners.firePropertyChange("detachMode", oldValue, newValue);
        }
    }

    private boolean isToolbarVisible() {
        return toolbarVisibleAction.isSelected();
    }

    /**
     * A floating toolbar is docked or re-floated through its UI and is removed when hidden; a
     * docked one is removed and re-added west or north by its orientation. The toolbarVisible
     * event always fires.
     */
    private void setToolbarVisible0(boolean visible) {
        synchronized (getMolPanelLock()) {
            Boolean oldValue = new Boolean(!visible);
            Boolean newValue = new Boolean(visible);

            boolean vertical = bigbar.toolbar.getOrientation() == JToolBar.VERTICAL;

            ToolBarUI ui = bigbar.toolbar.getUI();
            if (ui instanceof BasicToolBarUI && ((BasicToolBarUI) ui).isFloating()) {
                ((BasicToolBarUI) ui).setFloating(visible, null);
                if (!visible) {
                    this.remove(bigbar.toolbar);
                    this.validate();
                }
            } else {
                this.remove(bigbar.toolbar);
                if (visible) {
                    this.add(bigbar.toolbar, vertical ? BorderLayout.WEST : BorderLayout.NORTH, 0);
                }
                this.validate();
            }

            changeListeners.firePropertyChange("toolbarVisible", oldValue, newValue);
        }
    }

    private void relayoutBigbar(boolean detached) {
        synchronized (getMolPanelLock()) {
            bigbar.relayout(detached);
        }
    }

    JMenu
    getEditSgroupMenu() {
	return editSgroupMenu;
    }

    public static JMenu createMenu(final String labelKey) {
        final JMenu menu = createMenuG(labelKey);
        menu.setName(labelKey);
        return menu;
    }

    private void addtmpls(JComponent menu) {
    }

    /**
     * Toolbar cards change later on the event thread and are skipped if the cards are gone by
     * then; large template sets open their window at once.
     */
    void changeTmplPanel(final int group, final boolean toolbar) {
            beginHourglass();
            try {
		if (toolbar) {
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
                           if (toolTmplHandler.tmplcards == null) {
                              return;
              		   }
			  toolTmplHandler.changeTmplPanelGUI(group, bsfont);
			  repaint();
			}
		    });
		}
		else {
		   largeTmplHandler.showTemplateFrame(group);
		}
	    } catch (SecurityException e) {
		firewallError(e, null);
	    } finally {
		endHourglass();
	    }
	    repaint();
    }

    /**
     * Only for a top-level applet: button mode puts the preview button into the applet's content
     * pane, creating the button and its painter on first use; leaving it puts this panel back and
     * restores key forwarding and focus.
     */
    private void setButtonmode(boolean enabled) {
            synchronized(getMolPanelLock()) {
	if (getMVIndex() >= 0 || applet == null) {
	    return;
	}

	if (enabled) {
	    Molecule m = sketchCanvas.getMol();
	    MolButton b = mbutton;
	    Dimension size = 
		    MolButton.paintSize(applet.getContentPane().getSize());
	    if (b == null) {
		mbutton = b = new MolButton(null, 1);
		b.setStyle(2);
		// Clicks on the preview button go to the applet, which must therefore implement
		// MouseListener.
		b.addMouseListener((MouseListener )applet);
		b.setToolTipText("Click to show/hide sketcher window");
		b.setBackground(getBackground());
		b.setReqSize(size);
	    }
	    if (mpainter == null) {
		createMButtonPainter(m, size);
	    }
	    b.setMol(m);
	    b.setPainter(mpainter);
	    applet.setContentPane(b);

            // The applet keeps a menu bar in button mode only when both menubar flags are on.
            if (!hasmenubar || !hasbuttonmenubar) {
               applet.setJMenuBar(null);
            }

	    mbuttonfit();
	} else {
	    applet.setContentPane(this);
	    applet.removeKeyListener(this);
	    allowKeyListener(applet, this);
	    changeFocus(applet);
	}

        // In button mode the applet shows the View/Help bar and a detached frame keeps the full
        // bar; otherwise the full bar returns to the original root pane.
        if (enabled) {
            if (hasmenubar) {
               setMenuBar(applet.getRootPane(), viewButtonMenuBar);
               if (mframe != null) {
                  setMenuBar(mframe.getRootPane(), currentSketcherMenuBar);
               }
            }
        }
        else {
               setMenuBar(rootPane, currentSketcherMenuBar);
        }
	applet.validate();
	}
    }

    public TemplateButton createTemplateButton(boolean standalone) {
      return largeTmplHandler.createTemplateButton(standalone, this.bsfont);
    }

    /**
     * Adds one radio item per toolbar template set, with separators where a set asks for one, and
     * a final separator; nothing is added for one set or none.
     */
    void makeTemplatePopup(JPopupMenu popup) {
	final int ntmpls;
	ntmpls = toolTmplHandler.getSetCount();

	if (ntmpls <= 1) {
	    return;
	}

	for (int i = 0; i < ntmpls; i++) {
	    final TemplateSet tmplset = toolTmplHandler.getSet(i);
	    String label = tmplset.getName();
	    JRadioButtonMenuItem jmi = new JRadioButtonMenuItem(label);
	    final int group = i;
	    // Choosing set i loads it with id 65536 + i, so set 2 uses 65538, which callback passes to
	    // the tool handler.
	    jmi.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			startLoader(tmplset.getPath(), null, 
				    65536 + group, false);
		    }
	    });
	    if (i == bigbar.tmplgroup) {
		jmi.setSelected(true);
	    }
	    if (tmplset.isSeparator()) {
		popup.addSeparator();
	    }
	    popup.add(jmi);
	}
	popup.addSeparator();
    }


    /**
     * Codes: 0 pastes, 1 copies, 2 copies SMILES, 3 cuts, 4 copies in OLE form. With a focused
     * text box, paste and copy/cut of selected text work on the text; otherwise on the molecule
     * selection.
     */
    private void clipboardOp(int code) {
    	final String ole = "ole";
    	final String smiles = "smiles";
    	final String dflt = "default";
    	
            synchronized(getMolPanelLock()) {
	    MolEditor editor = getEditor();
	    Molecule m;

	    try {
		switch (code) {
		case 0:
		    {
		    MTextBox t = editor.getFocusedMTextBox();
		    if (t != null) {
			pasteInTextBox(t);
		    } else {
                        // paste molecule
			m = getMClipboardMol();
			if (m == null) {
			    break;
			}
			Molecule[] mols = new Molecule[1];
			mols[0] = m;
            Molecule mol = sketchCanvas.getMol();
			// The sketch counts as empty when its document (or molecule, without a document) is
			// empty; a missing molecule also counts as empty.
			boolean empty = true;
			if (mol != null) {
			    MDocument doc = mol.getDocument();
			    empty = doc != null ? doc.isEmpty() : mol.isEmpty();
			}
			// Pasting into an empty sketch uses id 0, which replaces the molecule; otherwise
			// 131073 makes the paste a centred sketch mode to be placed.
			int flags = empty ? 0 : 131073;
			// When pasting into an empty sketch with documents on both sides, their sets are
			// merged and the sets are copied into the sketch's document before loading.
			if (mols[0].getDocument() != null && mol.getDocument() != null && empty) {
			    editor.mergeSets(mols[0].getDocument(), mol.getDocument());
                mols[0].getDocument().cloneSets(mol.getDocument());
			}
			molLoaded(mols, flags);
		    }
		    }
		    break;
         	default:
		    {
		    MTextBox t = editor.getFocusedMTextBox();
		    // Text copy and cut use keyboard input's temporary clipboard; SMILES and OLE codes
		    // also only copy the text.
		    if (t != null && t.hasSelection()) {
			switch(code) {
			case 1:
                keyboardInput.insertChar(true);
				break;
			case 3:
                keyboardInput.deleteChar(true);
				break;
			}
			copyInTextBox();
            break;
		    }
		    m = editor.getMolSelection();
		    MolPainter p = editor.getPainter();
		    // The selection is transformed by the painter's rotation before it goes to the
		    // clipboard, so the copy matches what is on screen.
		    m.transform(p.getRTransformRef());
		    String ct;
		    ct = dflt;
		    if (code == 4) {
			ct = ole;
		    } else if (code == 2) {
			ct = smiles;
		    }
		    setMClipboardMol(m.getDocument(), p, ct);
		    // Cut deletes the selection and disables copy, then falls through to reset the canvas
		    // and refresh the preview like every copy.
		    switch(code) {
		    case 3:
                sketchCanvas.delSel();
    		    enableCopy(false);
    		    // falls through
		    default:
			sketchCanvas.reset();
			mbuttonfit();
			break;
		    }
		    break;
		    }
		}
	    } catch (SecurityException e) {
		e.printStackTrace();
		firewallError(e, null);
	    }
	}
    }

    /**
     * Creates the drag-and-drop handler lazily for copy and move; it is skipped when java.version
     * starts with "1.1".
     */
    private DnD getDnD() {
    	synchronized (getMolPanelLock()) {
    		if (sketchDnD == null && !System.getProperty("java.version").startsWith("1.1")) {
    			sketchDnD = new DnD("sketch.swing.SketchDnD", sketchCanvas, this, this, DnDConstants.ACTION_COPY|DnDConstants.ACTION_MOVE,
				"ACTION_COPY | ACTION_MOVE", getDebug());
    		}
    		return sketchDnD;
    	}
    }
    public SketchCanvas getCanvas() {
	return sketchCanvas;
    }
    
    BondButton getBondButton() {
    	return bondButton;
    }

    public MolEditor getEditor() {
      return this.sketchCanvas.getEditor();
    }

    /**
     * Stops loaders still running in both template ranges, creates empty cards, then starts the
     * first toolbar set, the large sets 128 to 255 (ids 65920 to 66047), the extra templates
     * (65791) and the abbreviation groups (66048).
     */
    private void startTmplLoad () {
            synchronized(getMolPanelLock()) { 
	    killLoaders(65536L, 65791L);
	    killLoaders(65792L, 66047L);
	    int ctmpls = toolTmplHandler.getSetCount();

	    if (ctmpls > 0) {
		JPanel[] cards = new JPanel[ctmpls];
		for (int i = 0; i < ctmpls; i++) {
        	    cards[i] = new JPanel();
		}
		toolTmplHandler.tmplcards = cards;
		bigbar.tmplcards = cards;

		// Only the first toolbar set loads now; the others load from the template popup.
		TemplateSet ts = toolTmplHandler.getSet(0);
        	String path = ts != null ? ts.getPath() : null;
        	startLoader(path, null, 65536L, false);
	    } else {
		toolTmplHandler.tmplcards = null;
		bigbar.tmplcards = null;
	    }

	    ctmpls = largeTmplHandler.getSetCount();
	    if (ctmpls > 0) {
		JPanel[] cards = new JPanel[ctmpls];
		for (int i = 0; i < ctmpls; i++) {
        	    cards[i] = new JPanel();
		}
		largeTmplHandler.tmplcards = cards;
		// Large sets below 128 are not loaded here; templateMenuAction loads them when ticked in
		// the menu.
		for (int i = 128; i <= 255; i++) {
		    TemplateSet ts = largeTmplHandler.getSet(i);
		    String path = ts != null ? ts.getPath() : null;
		    if (path != null) {
			startLoader(path, null,
				   65792 + i, false);
		    }
		}
	    } else {
		largeTmplHandler.tmplcards = null;
	    }
	    if (xtmplsFile != null) {
		startLoader(xtmplsFile, null, 65791L, false);
	    }
	    if (abbrevGroupsFile != null) {
		startLoader(abbrevGroupsFile, null, 66048L, false);
	    }
	}
    }
    /**
     * Installs the bar only when menu bars are enabled, going through the Marvin menu bar holder
     * if present; listeners are notified and colours applied only when the bar actually changed.
     */
    private void setMenuBar(JRootPane panel, JMenuBar menuBar) {
      if (panel == null || !hasmenubar) {
         return;
      }
      JMenuBar prevMenuBar = null;
      boolean changed = false;
      if (getMarvinMenuBar(panel) != null) {
          changed = updateMarvinMenuBar(panel, menuBar);
      } else {
          prevMenuBar = panel.getJMenuBar();
          if (prevMenuBar != menuBar) {
              panel.setJMenuBar(menuBar);
              changed = true;
          }
      }
      if (changed) {
          for (int i = 0; i < menuBarChangeListeners.size(); i++) {
              ((MenuBarChangeListener)menuBarChangeListeners.elementAt(i)).menuBarChanged(menuBar);
          }
          panel.validate();

            Color bg = getBackground();
            Color fg = getForeground();
            if (menuBar != null) {
                setColors(menuBar, bg, fg);
                menuBar.repaint();
            }
      }
    }

    private MObjectPlugger getMObjectPlugger() {
        return sketchCanvas.getEditor().getMObjectPlugger();
    }

    /**
     * Creates the toplevel menu bar of the Sketcher applet.
     */
    protected JMenuBar createSketcherMenuBar() {
        // Menus in order: File, Edit, Pages (added only for paged documents), View, Insert, Tools,
        // Help.
        JMenuBar jmb = new JMenuBar();

        makeFileMenu(jmb);
        makeEditMenu(jmb, true);
        makePagesMenu(jmb);
        jmb.add(createViewMenu());
        jmb.add(createInsertMenu());

        addToolsMenu(jmb, null);

        JMenu hm = addHelpMenu(jmb, false, null);
        hm.setName("help");
        return jmb;
    }

    /**
     * Creates a menu bar holding only the "View" and "Help" menus.
     */
    protected JMenuBar createViewButtonMenuBar() {
        JMenuBar jmb = new JMenuBar();
        jmb.add(createViewMenu());

        JMenu hm = addHelpMenu(jmb, false, null);
        hm.setName("help");
        return jmb;
    }

    public void makePagesMenu(JMenuBar jmb) {
        pagesMenu = createMenu("pages");
        pagesMenu.addMenuListener(this);
        MDocument doc = sketchCanvas.getEditor().getDocument();
        // The Pages menu is always filled but added to the bar only when page settings are
        // enabled; updatePagesMenu adds or removes it later.
        if (doc != null && doc.getPageSettings().isEnabled()) {
            jmb.add(pagesMenu);
        }
        fitPageWidthAction.addTo(pagesMenu, 0);
        fitPageHeightAction.addTo(pagesMenu, 0);
        fitPageAction.addTo(pagesMenu, 0);
        pagesMenu.addSeparator();
        previousPageAction.addTo(pagesMenu, 0);
        nextPageAction.addTo(pagesMenu, 0);
        firstPageAction.addTo(pagesMenu, 0);
        lastPageAction.addTo(pagesMenu, 0);
        goToPageFromMenuAction.addTo(pagesMenu, 0);
    }

    /**
     * Creates and returns the "View" menu.
     */
    public JMenu createViewMenu() {
        JMenu menu = createMenu("view");
        menu.setName("view");
        JMenu transformMenu = createTransformMenu(false);
        menu.add(transformMenu);
        addTransformViewMenuItems(transformMenu, false, null);

        addViewSubmenus(menu, false, null);
        menu.addSeparator();

        // MarvinView menu items, only if the viewer is available and this panel is not embedded
        boolean isView = false;
        // Viewer items appear only when the viewer panel class is present and this panel has no
        // parent panel.
        try {
            Class.forName("beldetia.marvin.view.swing.ViewPanel");
            isView = getParentMolPanel() == null;
        } catch (ClassNotFoundException cne) {
        }

        if (isView) {
            openMView2dAction.addTo(menu, 0);
            openMView3dAction.addTo(menu, 0);
        }

        addMSpaceMenuItem(menu, false, null);

        if (applet != null) {
            if (applet.getClass().getName().equals("JMSketch")) {
                windowSketcherAction.addTo(menu, 0);
                // In the applet class checked above, detaching is enabled only when the applet is
                // at least 400 by 300 pixels.
                if (isDetached()) {
                    Dimension appsz = applet.getSize();
                    windowSketcherAction.setEnabled(appsz.width >= 400
                            && appsz.height >= 300);
                }
            }
        }

        windowMoreAction.addTo(menu, 0);
        toolbarVisibleAction.addTo(menu, 0);

        return menu;
    }

    public JMenu createInsertMenu() {
        // insert menu
        JMenu insertMenu = createMenu("insert");
        if (largeTmplHandler.getSetCount() > 0) {
            JMenu templateMenu = SwingUtil.createMenu(RESOURCES, "insertTemplateMenuLabel");
            insertMenu.add(templateMenu);

            // Sets 128 to 254 come first, then a separator if any was added, then sets 0 to 126;
            // the upper bound of each range is excluded.
            int basicIdx = addTemplateMenuItems(templateMenu, 128, 255);
            if (basicIdx != 0) {
                templateMenu.addSeparator();
            }
            addTemplateMenuItems(templateMenu, 0, 127);
        }
        JMenu abbrevGroupMenu = SwingUtil.createMenu(RESOURCES, "insertGroupMenuLabel");
        insertMenu.add(abbrevGroupMenu);

        initAbbrevGroupsMenu(abbrevGroupMenu);
        groupsMenu = abbrevGroupMenu;

        addMObjectPlugins(insertMenu);

        return insertMenu;
    }

    private int addTemplateMenuItems(JMenu cat, int from, int to) {
        int cnt = 0;
        for (int i = from; i < to && i < largeTmplHandler.getSetCount(); ++i) {
            TemplateSet ts = largeTmplHandler.getSet(i);
            if (ts == null) {
                continue;
            }
            String tmplName = ts.getName();
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(tmplName);
            // The item is stored at the set's index, so templateMenuAction can find the set from
            // the clicked item; items start ticked when the set's window is already showing.
            tmplCheckBoxMenuItems[i] = item;
            if (ts.isSeparator()) {
                cat.addSeparator();
            }
            cat.add(item);
            item.addActionListener(this);
            CallbackIface fc = ts.getFrameCBI();
            Window frame = null;
            if (fc != null) {
                frame = (Window) fc.callback("getWindow", null);
            }
            if (frame != null) {
                if (frame.isShowing()) {
                    item.setState(true);
                }
            }
            ++cnt;
        }
        return cnt;
    }

    /**
     * For popups with at most one selected point, the move items are replaced by view transform
     * items; flipping is left out when the document has at most one object whose main molecule is
     * empty or a single atom.
     */
    protected void addTransformMenuItems(JMenu menu, boolean popup, boolean addEditAddRemove) {
        MolEditor editor = getEditor();
        MDocument doc = editor.getSelectionDocument();
        if (doc.isEmpty()) {
            doc = editor.getDocument();
        }
        MoleculeGraph mainmol = doc.getMainMoleculeGraph();
        boolean disableTrf3DMove = popup && editor.getSelectedPointCount() <= 1;
        boolean disableFlip = doc.getObjectCount() <= 1
                && (mainmol.isEmpty() || mainmol.isAtom())
                && (popup || addEditAddRemove);

        if (!disableTrf3DMove) {
            int fl = popup ? 44 : 0;
            // Popup entries get mask 44; the 0x80 bit is added in both cases.
            selectionMoveActions.addTo(menu, 0, fl | 0x80);
        } else if (addEditAddRemove) {
            addTransformViewMenuItems(menu, popup, null);
        }

        if (!disableFlip) {
            if (disableTrf3DMove && addEditAddRemove) {
                menu.addSeparator();
            }
            addEditFlipMenu(menu, popup, null);
        }

        if (!disableTrf3DMove && addEditAddRemove) {
            if (!disableFlip) {
                menu.addSeparator();
            }
            addTransformViewMenuItems(menu, popup, null);
        }
    }

    public void makeFileMenu(JMenuBar jmb) {
        JMenu menu = createMenu("file");
        jmb.add(menu);
        newAction.addTo(menu, 0);
        openAction.addTo(menu, 0);
        closeAction.addTo(menu, 0);
        menu.addSeparator();
        saveAction.addTo(menu, 0);
        saveAsAction.addTo(menu, 0);
        addSaveImageMenu(menu, null);
        menu.addSeparator();
        documentSettingsAction.addTo(menu, 0);
        printAction.addTo(menu, 0);
    }

    public void makeEditMenu(JMenuBar jmb, boolean addEditAddRemove) {
        JMenu menu = createMenu("edit");
        jmb.add(menu);
        undoAction.addTo(menu, 0);
        redoAction.addTo(menu, 0);
        menu.addSeparator();
        addClipboardMenuItems(menu, false, addEditAddRemove, null);
        menu.addSeparator();

        JMenu transformMenu = createTransformMenu(false);
        menu.add(transformMenu);
        addTransformMenuItems(transformMenu, false, false);
        if (addEditAddRemove) {
            addEditCleanMenu(menu, false, null);
        }
        if (addEditAddRemove) {
            menu.add(new JSeparator());
            addEditAddMenu(menu, false, null);
            addEditRemoveMenu(menu, false, null);
            menu.add(new JSeparator());
            addEditBondsMenu(menu, false, null);
            JMenu sgroupMenu = addEditSgroupMenu(menu, false, null);
            editSgroupMenu = sgroupMenu;
            groupCreateAction.insertTo(sgroupMenu, 0, 16);
            sgroupMenu.insertSeparator(1);
            sgroupMenu.addSeparator();
            sgroupUngroupAction.addTo(sgroupMenu, 0);

            JMenu reactionMenu = SwingUtil.createMenu(RESOURCES, "reactionMenuLabel", true);
            menu.add(reactionMenu);
            addEditReactionMenuItems(reactionMenu, false);
            addEditAttributesMenu(menu, false, null);
        }

        getFormatMoleculeAction().addTo(menu, 0);

        menu.add(new JSeparator());
        getEditSourceAction().addTo(menu, 0);
        menu.addSeparator();
        getEditPreferencesAction().addTo(menu, 0);

        if (sketchCanvas != null) {
            sketchCanvas.updateEditMenu();
        }
    }

    /**
     * Copy and cut always appear; popups add copy SMILES only for a non-empty simple molecule or
     * full selection, and paste and select all only when nothing is selected.
     */
    void addClipboardMenuItems(Container menu, boolean popup,
            boolean addCopySmiles, Object target) {
        int fl = popup ? 44 : 0;

        MolEditor ed = getEditor();
        MDocument doc = ed.getSelectionDocument();
        MoleculeGraph mainmol = doc.getMainMoleculeGraph();

        getCopyAction().addTo(menu, fl, target);
        if (addCopySmiles
                && (!popup || (doc.isSimpleMolecule() || ed.isAllSelected())
                        && !mainmol.isEmpty())) {
            getCopySMILESAction().addTo(menu, fl, target);
        }
        cutAction.addTo(menu, fl, target);
        if (!popup || doc.isEmpty()) {
            getPasteAction().addTo(menu, fl, target);
        }
        if (!popup || doc.isEmpty()) {
            selectAllAction.addTo(menu, fl, target);
        }
    }

    /**
     * The preview painter starts from this panel's display options and atom size, and is fitted to
     * the molecule and size when given.
     */
    private void createMButtonPainter(Molecule mol, Dimension dim) {
        MolPainterCommon par = new MolPainterCommon();
        par.setDispopts(painterCommon.getDispopts());
        MolPainter ph = new MolPainter(par);
        ph.setAtomSize(getUserSettings().getAtomSize());
        if (mol != null) {
            ph.setBoundsFor(mol, false);
        }
        if (dim != null) {
            ph.setScreen(dim);
            ph.setScale(ph.maxScale(dim));
        }
        mpainter = ph;
    }

    /**
     * Copies the current selection in the text box (if any).
     * 
     * @return <code>true</code> if something has been copied into the clipboard
     */
    private boolean copyInTextBox() {
        // Puts the keyboard input's temporary text on the clipboard as a string; returns false
        // when there is none.
        String txtStr = keyboardInput.getTemporaryTextClipboardContents();
        if (txtStr != null) {
            StringSelection sel = new StringSelection(txtStr);
            getMClipboard().setContents(sel, null);
            return true;
        }
        return false;
    }

    /**
     * Pastes the current selection into a text box
     * 
     * @param tbox
     *            a textbox
     * @return <code>true</code> if something has been pasted from the clipboard
     */
    private boolean pasteInTextBox(MTextBox tbox) {
        // Inserts the clipboard string into the text box and records an undo step; with no string
        // the canvas is reset.
        if (tbox != null) {
            CallbackIface molSelection = (CallbackIface) MarvinModule
                    .load("common.swing.MolSelection", this);
            String txt = (String) molSelection.callback("pasteString",
                    new Object[] { new Integer(getDebug()), this });
            if (txt != null) {
                tbox.addString(txt);
                getEditor().historize();
                sketchCanvas.repaint();
                return true;
            }
            sketchCanvas.reset();
        }
        return false;
    }

    /**
     * Adjust current scale to zoom molecule to the sketch area.
     */
    public void autoScale() {
        // The preview painter doubles as the measuring painter; created here when missing, it
        // shows atom symbols in 3D (bit 0x400) and all implicit hydrogens.
        if (mpainter == null) {
            createMButtonPainter(null, null);
            MolPainterCommon c = mpainter.getCommon();
            if (!c.isAtomSymbolsVisible3D()) {
                c.setDispopts(c.getDispopts() | 0x400);
            }
            c.setImplicitH("all");
        }
        Molecule mol;
        mol = sketchCanvas.getMol();
        Dimension dim = sketchCanvas.getSize();
        // The scrollbar extent is subtracted only when the canvas has an area, so a zero size is
        // not made negative.
        if (dim.width * dim.height > 0) {
            dim.width -= getScrollbarExt();
            dim.height -= getScrollbarExt();
        }

        MolEditor editor = getEditor();
        if (mol == null) {
            return;
        }
        // Molecules with atoms scale to fit their bounds; an empty molecule is rescaled only in
        // multi-page mode, where the page grid is fitted.
        if (mol.getGraphUnion().getAtomCount() > 0) {
            mpainter.setBoundsFor(mol, false);
            if (editor.isMultipageEnabled()) {
                Dimension rect = mpainter.calcMolMultipageBoundingRectangle(editor.getDocument());
                setMaxScale(dim, rect);
            } else {
                setScale(mpainter.maxScale(dim));
            }
        } else {
            if (editor.isMultipageEnabled()) {
                Dimension rect = mpainter.calcMolMultipageRectangle(editor.getDocument());
                setMaxScale(dim, rect);
            }
        }
        // The view is recentred after the new scale.
        scrlpos = false;
        setScrollbars();
    }

    /**
     * Fits the rectangle by the smaller of the two ratios, times 1.54. Example: canvas 400 by 300,
     * rectangle 200 by 100: ratios 2 and 3, so the scale becomes 1.54 * 2 = 3.08.
     */
    private void setMaxScale(Dimension dim, Dimension rect) {
        double xy = (double) dim.width / rect.width;
        double yy = (double) dim.height / rect.height;
        xy = (xy > yy) ? yy : xy;
        // nifty little scaleFactor... 1.54
        setScale(1.54 * xy);
    }

    /**
     * Runs the 2D wedge bond cleaning on the current molecule.
     */
    protected void clean2dWedgeBonds() {
        clean2dWedgeBonds(0, getMol());
    }

    /**
     * Runs the 3D conformation cleaning on the current molecule.
     */
    protected void clean3dSelConf() {
        clean3dSelConf(0, getMol());
    }

    public void updateConformerGrinvCC(Molecule mol) {
        calcConformersUpdateGrinvCC(mol);
    }

    private void initActions() {
        newAction = new MAction("new", GRESOURCES.getString("new"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_DELETE));
        openAction = new MAction("open", GRESOURCES.getString("open"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_O));
        closeAction = new MAction("close", GRESOURCES.getString("close"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        // Close starts enabled only outside an applet; setWinmode changes it later.
        closeAction.setEnabled(applet == null);
        saveAction = new MAction("save", GRESOURCES.getString("save"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_S));
        saveAsAction = new MAction("saveAs", GRESOURCES.getString("saveAs"),
                KeyStroke.getKeyStroke(KeyEvent.VK_S,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));
        printAction = new MAction("print", GRESOURCES.getString("print"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));

        undoAction = new MAction("undo", GRESOURCES.getString("undo"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_Z));
        redoAction = new MAction("redo", GRESOURCES.getString("redo"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_Y));

        // Cut has two keystrokes, the command key with X and Shift with Delete.
        cutAction = createAction("cut", GRESOURCES.getString("cut"),
                new KeyStroke[] {
                        SwingUtil.getCommandKeyStroke(KeyEvent.VK_X),
                        KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
                                KeyEvent.SHIFT_MASK) });

        selectAllAction = new MAction("selectAll",
                GRESOURCES.getString("selectAll"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_A));
        hflipAction = new MAction("hflip",
                RESOURCES.getString("flipHorizontalLabel"));
        vflipAction = new MAction("vflip",
                RESOURCES.getString("flipVerticalLabel"));
        groupCreateAction = new MAction("createGroup",
                RESOURCES.getString("groupCreateLabel"));
        sgroupExpandAction = new MAction("expandSgroup",
                RESOURCES.getString("sgroupExpandLabel"));
        sgroupContractAction = new MAction("contractSgroup",
                RESOURCES.getString("sgroupContractLabel"));
        sgroupUngroupAction = new MAction("ungroupSgroup",
                RESOURCES.getString("sgroupUngroupLabel"));
        sgroupRemoveAction = new MAction("removeSgroup",
                RESOURCES.getString("sgroupRemoveLabel"));
        attachDataAction = new MAction("attachData",
                RESOURCES.getString("attachDataLabel"));
        editDataAction = new MAction("editData",
                RESOURCES.getString("editDataLabel"));
        deleteDataAction = new MAction("deleteData",
                RESOURCES.getString("deleteDataLabel"));
        formatAction = new MAction("format",
                RESOURCES.getString("formatLabel"));
        formatMoleculeAction = new MAction("formatMolecule",
                RESOURCES.getString("formatMoleculeLabel"));
        mapAtomsAction = new MAction("mapAtoms",
                RESOURCES.getString("mapAtomsLabel"));
        unmapAtomsAction = new MAction("unmapAtoms",
                RESOURCES.getString("mapAtomsLabel"));
        reactionGroupFragsAction = new MAction("reactionGroupFrags",
                RESOURCES.getString("reactionGroupFragsLabel"));
        attributeAbscAction = new MAction("absc",
                RESOURCES.getString("attributeAbscLabel"));
        deleteAbscAction = new MAction("delabsc",
                RESOURCES.getString("attributeAbscLabel"));
        attributeRlogicAction = new MAction("rlogic",
                RESOURCES.getString("attributeRlogicLabel"));
        openMView2dAction = new MAction("openMView2D",
                RESOURCES.getString("openMView2dLabel"));
        openMView3dAction = new MAction("openMView3D",
                RESOURCES.getString("openMView3dLabel"));
        windowSketcherAction = new ToggleButtonAction("detachMode",
                RESOURCES.getString("windowSketcherLabel"));
        windowMoreAction = new ToggleButtonAction("moreVisible",
                RESOURCES.getString("windowMoreLabel"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_M));
        toolbarVisibleAction = new ToggleButtonAction("toolbarVisible",
                RESOURCES.getString("toolbarVisibleLabel"));
        // The toolbar starts visible; molInit clears this for viewonly.
        toolbarVisibleAction.setSelected(true);

        selectionMoveActions = new ToggleButtonActionGroup("selectionMove",
                new String[] { "selectionMoveTranslate", "selectionMoveRotZ",
                        "selectionMoveRot3D" },
                MStringTokenizer.getStringArrayRC("selectionMoveLabels",
                        RESOURCES));
        // All three selection move toggles share Shift as accelerator; keyReleased cycles them on
        // a lone Shift release.
        selectionMoveActions.setAccelerator(0,
                KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0));
        selectionMoveActions.setAccelerator(1,
                KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0));
        selectionMoveActions.setAccelerator(2,
                KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0));

        documentSettingsAction = new MAction("documentSettings", GRESOURCES.getString("documentSettings"),
                null);

        fitPageWidthAction = new MAction("fitPageWidth", GRESOURCES.getString("fitPageWidth"),
                null);
        fitPageHeightAction = new MAction("fitPageHeight", GRESOURCES.getString("fitPageHeight"),
                null);
        fitPageAction = new MAction("fitPage", GRESOURCES.getString("fitPage"),
                null);
        previousPageAction = new MAction("previousPage", GRESOURCES.getString("previousPage"),
                null);
        nextPageAction = new MAction("nextPage", GRESOURCES.getString("nextPage"),
                null);
        firstPageAction = new MAction("firstPage", GRESOURCES.getString("firstPage"),
                null);
        lastPageAction = new MAction("lastPage", GRESOURCES.getString("lastPage"),
                null);
        goToPageFromMenuAction = new MAction("goToPageFromMenu", GRESOURCES.getString("goToPageFromMenu"),
                null);
        fitAction = new MAction("fit", GRESOURCES.getString("fit"),
                null);
    }

    private void initTransient() {
        // Called from the constructor and from readObject, since the transient lock is not
        // restored by deserialization.
        abbrevGroupLock = new Object();
    }

	/**
	 * Initializes the plugger for the panel's locales, gives it to the editor and builds one
	 * action per command, labelled from the command's bundle.
	 */
	private void setMObjectPlugger(MObjectPlugger mpl) {
		MolEditor mEditor = getEditor();
		mpl.init(getDefaultLocales());
		mEditor.setMObjectPlugger(mpl);
		mObjectActions = new MAction[mpl.getCommandCount()];
		for (int i = 0; i < mpl.getCommandCount(); i++) {
			String cmdName = mpl.getCommand(i);
			ResourceBundle cmdRC = mpl.getCommandPluggerRC(i);
			MAction mAction = new MAction(cmdName,cmdRC.getString(cmdName));
			Object icon = mpl.getCommandIcon(i);
			// An MObject icon is cloned, scaled uniformly by 14.9 through the painter's rotation,
			// drawn with line thickness 1 when it is a polyline, and wrapped in a 20 by 15 icon.
			if(icon != null && icon instanceof MObject) {
				MObject iconObj = (MObject)((MObject)icon).clone();
				CTransform3D iconScaler = new CTransform3D();
				iconScaler.setIdentity();
				iconScaler.m00 = iconScaler.m11 =  iconScaler.m22 = 14.9;
				iconObj.transform(iconScaler,0,mEditor.getPainter().getRTransformRef());
				if(iconObj instanceof MPolyline){
					((MPolyline)iconObj).setThickness(1);
				}
				mAction.putValue(Action.SMALL_ICON,new MolIcon(iconObj,20,15));
			}
			mObjectActions[i]=mAction;
		}
	}

	/**
	 * Each plugger command goes into the menu folder the plugger names for it, or straight into
	 * the menu when the folder is empty.
	 */
	private void addMObjectPlugins(JMenu mobjectMenu) {
		CommandPlugger mpl = getMObjectPlugger();
		Hashtable nmHT = new Hashtable();
		for (int i = 0; i < mpl.getCommandCount(); i++) {
			String name = mpl.getCommand(i);
			String childFolder = mpl.getCommandFolder(name);
			JMenu jm = mobjectMenu;
			if(!childFolder.equals("")){
				jm = addFolder(mpl,mobjectMenu,nmHT,childFolder);
			}
			mObjectActions[i].addTo(jm,0);
		}
	}

	/**
	 * Folder paths use their first character as separator. Example: "/a/b" finds its last '/' at
	 * 2, so folder "/a" is created first as its parent; "/a" finds position 0 and goes under the
	 * top menu. Folders are created once and cached in nmHT.
	 */
	private static JMenu addFolder(CommandPlugger mpl,
																JMenu mobjectMenu,
																Hashtable nmHT,
																String name) {
		JMenu jm = (JMenu)nmHT.get(name);
		if(jm == null) {
			int pos = name.lastIndexOf(name.charAt(0));
			JMenu parent = mobjectMenu;
			if(pos > 0){
				parent = addFolder(mpl,mobjectMenu,nmHT,name.substring(0,pos));
			}
			jm = SwingUtil.createMenu(mpl.getFolderPluggerRC(name),name);
			parent.add(jm);
			nmHT.put(name,jm);
		}
		return jm;
	}

	protected void addImpl(Component comp, Object constraints, int index) {
		// Toolbars other than the main one, added with a constraint other than north or south, are
		// put north and made horizontal.
		if(getLayout() instanceof BorderLayout && comp instanceof JToolBar && comp != bigbar.toolbar && 
				!constraints.equals(BorderLayout.NORTH) && !constraints.equals(BorderLayout.SOUTH)){
			constraints = BorderLayout.NORTH;
			((JToolBar)comp).setOrientation(JToolBar.HORIZONTAL);
		}
		super.addImpl(comp,constraints,index);
	}

	/*---------------------------------------------------------------------
	Description   : Performs default deserializing operations, then makes
	an initialization which should not be serialized.
	---------------------------------------------------------------------*/
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		// After the default fields are read, the transient lock and drag-and-drop are rebuilt
		// before the abbreviation groups and templates, which need the lock; then popups are
		// rebuilt and open dialogs and the extra window shown again.
		in.defaultReadObject();

		initTransient();
		sketchDnD = null;
		getDnD();
		initAbbrevGroups();
		initUsrTemplates();
		sketchCanvas.initPopups();

		if (rlogicDialog != null) {
			rlogicDialog.callback("show", sketchCanvas.getMol());
		}
		if (groupCreationDialogHandler != null) {
			groupCreationDialogHandler.callback("show", sketchCanvas.getMol());
		}
		if (attachDataDialogHandler != null) {
			attachDataDialogHandler.callback("show", sketchCanvas.getMol());
		}
		if (moreWindow != null && isMoreVisible()) {
			showWindow((Window)moreWindow.callback("getWindow",null));
		}
	}

	/**
	 * Returns the total number of instances of this class created
	 * so far.
	 */
	public static long getTotalInstanceNumber() { return total; }

	/**
	 * Returns the number of live instances.
	 */
	public static long getLiveInstanceNumber() { return live; }

	/**
	 * Decrements the live counter read by getLiveInstanceNumber.
	 */
	protected void finalize() throws Throwable {
		live--;
		if(getDebug()!=0)
			System.err.println("SketchPanel#"+hashCode()+" died");
		super.finalize();
	}

	/**
	 * User templates are enabled unless Environment.UNTRUSTED is set.
	 */
	public boolean isMyTemplatesEnabled() {
		return !Environment.UNTRUSTED;
	}

	/**
	 * Fits the page width to the current view.
	 */	
	private void fitPageWidth(PageSettings ps) {
		// Scales so the selected page's width fits the canvas, then scrolls so the page starts 2
		// pixels from the left and keeps its previous vertical position.
		MolEditor sketchEditor = getEditor();
		DPoint3 basePoint = sketchEditor.getSelectedMultipageCell();
		double fitMagnifying = sketchEditor.getWidthFitScale(sketchCanvas.getSize());
		setScale(getScale() * fitMagnifying);
		DPoint3 newPoint = sketchEditor.getSelectedMultipageCell();
		scroll((int)Math.ceil(newPoint.x - 2), (int)Math.ceil(newPoint.y - basePoint.y));
	}

	/**
	 * Fits the page height to the current view.
	 */	
	private void fitPageHeight(PageSettings ps) {
		// Same as fitPageWidth with the axes swapped: the page's height fits and its top sits 2
		// pixels from the top.
		MolEditor sketchEditor = getEditor();
		DPoint3 basePoint = sketchEditor.getSelectedMultipageCell();
		double fitMagnifying = sketchEditor.getHeightFitScale(sketchCanvas.getSize());
		setScale(getScale() * fitMagnifying);
		DPoint3 newPoint = sketchEditor.getSelectedMultipageCell();
		scroll((int)Math.ceil(newPoint.x - basePoint.x), (int)Math.ceil(newPoint.y - 2));
	}

	/**
	 * Puts the selected page to the center of the current view.
	 */  
	public void centraliseSelectedPage(PageSettings ps) {
		// Centres the selected page. Example: canvas 800 wide, page cell 600 wide: (800 - 600) / 2
		// = 100, so the view scrolls by the cell's x minus 100; the division is integer.
		MolEditor sketchEditor = getEditor();
		int selectedPage = ps.getSelectedPage();
		Dimension ds = sketchCanvas.getSize();
		ps.setSelectedPage(selectedPage);
		DPoint3 basePoint = sketchEditor.getSelectedMultipageCell();
		Dimension docSize = sketchEditor.getMultipageCellBounds();
		int xTr = (int)Math.ceil(basePoint.x - (ds.width - docSize.width) / 2);
		int yTr = (int)Math.ceil(basePoint.y - (ds.height - docSize.height) / 2);
		scroll(xTr, yTr);
	}

	/**
	 * Fits the selected page's size to the current view.
	 */
	private void fitPage(PageSettings ps) {
		// Uses the smaller fit factor so the whole page fits; the page is centred along the axis
		// with room to spare and placed 2 pixels from the edge along the tight axis.
		MolEditor sketchEditor = getEditor();
		int selectedPage = ps.getSelectedPage();
		Dimension ds = sketchCanvas.getSize();
		double fitMagnifyingV = sketchEditor.getHeightFitScale(ds);
		double fitMagnifyingH = sketchEditor.getWidthFitScale(ds);
		double fitMagnifying = Math.min(fitMagnifyingV, fitMagnifyingH);
		setScale(getScale() * fitMagnifying);
		ps.setSelectedPage(selectedPage);
		DPoint3 basePoint = sketchEditor.getSelectedMultipageCell();
		Dimension docSize = sketchEditor.getMultipageCellBounds();
		// Equality means the height is the tighter fit, so the page is centred horizontally.
		if (fitMagnifying == fitMagnifyingV) {
			int xTr = (int)Math.ceil(basePoint.x - (ds.width - docSize.width) / 2);
			int yTr = (int)Math.ceil(basePoint.y - 2);
			scroll(xTr, yTr);
		} else {
			int xTr = (int)Math.ceil(basePoint.x - 2);
			int yTr = (int)Math.ceil(basePoint.y - (ds.height - docSize.height) / 2);
			scroll(xTr, yTr);
		}
	}

	/**
	 * Moves to the previous page.
	 */
	private void previousPage(PageSettings ps) {
		// Moves back one page, staying at 0 on the first page, then centres it and updates the
		// canvas and status bar.
		int i = ps.getSelectedPage() - 1;
		if (i >= 0) ps.setSelectedPage(i); else ps.setSelectedPage(0);
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}


	/**
	 * Moves to the next page.
	 */
	private void nextPage(PageSettings ps) {
		// Pages are numbered 0 to columns × rows - 1; example: 2 columns and 3 rows give pages 0
		// to 5, and next on page 5 stays on 5.
		int i = ps.getSelectedPage() + 1;
		int j = ps.getColumnCount() * ps.getRowCount() - 1;
		if (i <= j) ps.setSelectedPage(i); else ps.setSelectedPage(j);
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}

	/**
	 * Moves to the first page.
	 */
	private void firstPage(PageSettings ps) { 
		ps.setSelectedPage(0);
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}


	/**
	 * Moves to the last page.
	 */
	private void lastPage(PageSettings ps) { 
		ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}

	/**
	 * Moves to a specified page.
	 */
	private void goToPage(PageSettings ps) {
		// The field holds a one-based page number; text that is not a number counts as 0. An
		// invalid number shows an error and the current page is centred again.
		int i = 0;
		try {
			i = Integer.valueOf(selectedPageField.getText()).intValue();
		} catch (NumberFormatException e) {
		}
		if (i > 0 && i <= ps.getColumnCount() * ps.getRowCount()) {
			ps.setSelectedPage(i - 1);
		} else {
			JOptionPane.showMessageDialog(sketchCanvas, GRESOURCES.getString("errorMessage"), GRESOURCES.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
		}
		centraliseSelectedPage(ps);
		sketchCanvas.repaint();
		updateStatusBarSettings(ps);
	}

	public void menuCanceled(MenuEvent e) { }
	public void menuDeselected(MenuEvent e) { }
	/**
	 * Before the Pages menu opens, its page items are disabled when multi-page is off and all
	 * enabled when on; the loop stops before the item at index 0.
	 */
	public void menuSelected(MenuEvent e) { 
		if (!getEditor().isMultipageEnabled()) {
			for (int i = pagesMenu.getItemCount() - 1; i > 0; i--) {
				JMenuItem item = pagesMenu.getItem(i);
				if (item != null && (item.getActionCommand().equals("documentSettings") || item.getActionCommand().equals("fitPageWidth") || item.getActionCommand().equals("fitPageHeight") || item.getActionCommand().equals("fitPage") ||item.getActionCommand().equals("previousPage") || item.getActionCommand().equals("nextPage") || item.getActionCommand().equals("firstPage") || item.getActionCommand().equals("lastPage") || item.getActionCommand().equals("goToPageFromMenu"))) {
					item.setEnabled(false);
				}
			}
		} else {
			for (int i = pagesMenu.getItemCount() - 1; i > 0; i--) {
				JMenuItem item = pagesMenu.getItem(i);
				if (item != null) item.setEnabled(true);
			}
		}
	}

	/**
	 * Adds the Pages menu before the last menu when pages become enabled and removes it when they
	 * are disabled, then refreshes the installed bar.
	 */
	public void updatePagesMenu() {
		MDocument mdoc = sketchCanvas.getEditor().getDocument();
		if (mdoc == null || currentSketcherMenuBar == null) return;
		int pageMenuIndex = -1;
		for (int i = 0; (i < currentSketcherMenuBar.getMenuCount()) && (pageMenuIndex < 0); i++) {
			if (currentSketcherMenuBar.getMenu(i).getName() == "pages") pageMenuIndex = i;
		}
		if (mdoc.getPageSettings().isEnabled() && pageMenuIndex == -1) {
			currentSketcherMenuBar.add(pagesMenu, currentSketcherMenuBar.getMenuCount() - 1);
		} else if (!mdoc.getPageSettings().isEnabled() && pageMenuIndex >= 0) {
			currentSketcherMenuBar.remove(pageMenuIndex);
		} 
		updateMarvinMenuBar(isDetached()?mframe.getRootPane():getRootPane(), currentSketcherMenuBar);
		return;
	}

	/**
	 * In multi-page mode the status bar is added if needed and shows the one-based page and the
	 * total. Example: page 0 of 2 × 3 shows "1" and "of 6", with previous disabled.
	 */
	public void updateStatusBarSettings(PageSettings ps) {
		if (ps.isMultiPageEnabled()) {
			if (!isAncestorOf(statusBar)) {
				add(statusBar, BorderLayout.SOUTH);
				allowKeyListener(statusBar, this);
			}
			selectedPageField.setText(Integer.toString(ps.getSelectedPage() + 1));
			allPagesLabel.setText("   " + GRESOURCES.getString("of") + " " + ps.getColumnCount() * ps.getRowCount());
			previousPageButton.setEnabled(ps.getSelectedPage() != 0);
			int lastPage = ps.getRowCount() * ps.getColumnCount() - 1;
			nextPageButton.setEnabled(ps.getSelectedPage() != lastPage);
		} else if (isAncestorOf(statusBar)) {
			remove(statusBar);
		} 
	}

	/**
	 * Passes atom size, bond spacing, display options and document to the print module, then ends
	 * the hourglass before the print call.
	 */
	public void startPrint() {
		CallbackIface ciface = (CallbackIface)MarvinModule.load("common.swing.Print", this);
		if (ciface != null) {
			ciface.callback("setAtomSize", new Double(getUserSettings().getAtomSize()));
			ciface.callback("setBondSpacing", new Double(getBondSpacing()));
			ciface.callback("setDispopts", new Integer(painterCommon.getDispopts()));
			ciface.callback("setDocument", getEditor().getDocument());
			endHourglass();
			ciface.callback("print", this);
		}
	}

	/**
	 * The painter fits the selection or the given graphs; the panel scale is multiplied by the
	 * painter's scale change, then the view scrolls by the offset the painter returns.
	 */
	public void fitFragment(boolean current_mol,MoleculeGraph[] mark,int extra) {
		MolEditor meditor = getEditor();
		double scale1 = meditor.getPainter().getScale();
		Dimension sz = sketchCanvas.getSize();

		if (meditor == null) return;

		Rectangle r = null;
		if(current_mol){
			MoleculeGraph curr_mol = meditor.getSelectionMolecule();
			if(curr_mol.isEmpty()) return;
			r = meditor.getPainter().fitFragment(current_mol,new MoleculeGraph[] {curr_mol},extra,sz);
			double scale2 = meditor.getPainter().getScale();
			setScale(scale2/scale1*getScale());
		}
		else{
			r = meditor.getPainter().fitFragment(current_mol,mark,extra,sz);
			double scale2 = meditor.getPainter().getScale();
			setScale(scale2/scale1*getScale());
		}
		scroll(r.x,r.y);
	}

	/**
	 * Creates a centred sketch mode for the molecule and installs it like a loaded mode, releasing
	 * the other buttons.
	 */
	public SketchMode createSM(Molecule mhandle) {
		MolEditor meditor = getEditor();

		SketchMode sm = meditor.createSM(mhandle,true,this);
		setSketchMode(sm,false,false,false,true);
		return sm;
	}

	/**
	 * Enables or disables the installed menu bar and each of its top-level menus.
	 */
	private void setCurrentMenubarEnabled(boolean bool){
		if(currentSketcherMenuBar == null)
			return;

		currentSketcherMenuBar.setEnabled(bool);
		int s = currentSketcherMenuBar.getMenuCount();
		for (int i=0; i<s; i++)
			currentSketcherMenuBar.getMenu(i).setEnabled(bool);
	}

	/**
	 * Covers the toolbar's direct children, the zoom panel, the extra template panel and every
	 * template card with its buttons.
	 */
	private void setBigToolbarEnabled(boolean bool){
		if(bigbar.toolbar == null)
			return;
		bigbar.toolbar.setEnabled(bool);
		Component ca[] = bigbar.toolbar.getComponents();
		for(int i = 0;i < ca.length;i++)
			ca[i].setEnabled(bool);

		ca = zoomButtons.panel.getComponents();
		for(int i = 0;i < ca.length;i++)
			ca[i].setEnabled(bool);

		bigbar.xtmplPanel.setEnabled(bool);
		ca = bigbar.xtmplPanel.getComponents();
		for(int i = 0;i < ca.length;i++)
			ca[i].setEnabled(bool);

		for(int i = 0;bigbar.tmplcards!=null && i < bigbar.tmplcards.length;i++){
			JPanel tmp = bigbar.tmplcards[i];
			tmp.setEnabled(bool);
			Component cas[] = tmp.getComponents();
			for(int j = 0;j < cas.length;j++)
				cas[j].setEnabled(bool);
		}
	}

	/**
	 * Also enables or disables the canvas, scrollbars, menu bar and toolbar; the mouse handlers
	 * check isEnabled and ignore events while disabled.
	 */
	public void setEnabled(boolean bool){
		super.setEnabled(bool);
		sketchCanvas.setEnabled(bool);
		if(hscrollbar != null)
			hscrollbar.setEnabled(bool);
		if(vscrollbar != null)
			vscrollbar.setEnabled(bool);
		setCurrentMenubarEnabled(bool);
		setBigToolbarEnabled(bool);
	}
}
