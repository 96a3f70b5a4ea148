package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.AbbrevGroupCollection;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.MObjectPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.MenuListener;

public class SketchPanel extends MolPanel
		implements MouseListener, ActionListener, AdjustmentListener, ComponentListener, WindowListener, MenuListener
{
	private static final long	serialVersionUID	= 4141149488082011428L;
	//---------------------------------------------------------------------- constants

	/**
	 * Default scale.
	 */
	public static final double DEFAULT_SCALE = 26.4;

	public static final int MENUBAR_MAIN		= 0;
	public static final int MENUBAR_TEXTBOX		= 1;

	public static final ResourceBundle RESOURCES = getResourceBundle( SketchPanel.class.getName() );

	/**
	 * Passed to the base class together with MM_NONE_LABEL.
	 */
	private static final int MM_MAP[] = { 0, 1, 3, 4 };
	private static final String MM_NONE_LABEL = RESOURCES.getString("viewTransformNoneLabel");

	// Selection transformation modes
	private static final int TRANSFORMSEL_TRANSLATE		= 0;
	/**
	 * These values are indexes into selectionMoveActions; nextSelectionTransformMode assumes
	 * exactly three of them, numbered 0 to 2.
	 */
	private static final int TRANSFORMSEL_ROTZ			= 1;
	private static final int TRANSFORMSEL_ROT3D			= 2;

	// Editor mode
	private static final int EDITOR_MOL		= 0;
	private static final int EDITOR_TEXTBOX	= 1;

	//---------------------------------------------------------------------- static variables

	private static long total = 0;
	private static long live = 0;

	//---------------------------------------------------------------------- actions

    private MAction newAction;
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

    private ToggleButtonAction windowSketcherAction;
	private ToggleButtonAction windowMoreAction;
	private ToggleButtonAction toolbarVisibleAction;

    private MAction[] mObjectActions = null;

	private MAction openMView2dAction;
    private MAction openMView3dAction;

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

	private transient KeyboardInput keyboardInput;

	/**
	 * Mol menubar enabled ?
	 */
	private boolean			hasmenubar       = true;
	/**
	 * Buttonmenubar enabled ?
	 */

	private boolean			hasbuttonmenubar = true;

	private boolean			undetachByX      = true;
	/**
	 * Frame container for detaching mol.
	 */
	private JFrame				mframe           = null;

	private MolButton		mbutton          = null;

	//---------------------------------------------------------------------- rendering-related fields

	private MolPainter mpainter = null;

	/**
	 * Key state registers
	 */

	private boolean shiftKeyPress = false;
	private boolean ctrlKeyPress = false;

	//---------------------------------------------------------------------- templates and menus

	private TemplateSetHandler toolTmplHandler = null;
	private TemplateSetHandler largeTmplHandler = null;
	private String xtmplsFile = null;
	private AbbrevGroupCollection abbrevGroups = null;
	private String abbrevGroupsFile = null;
	private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128];
	private Molecule[][] usrTemplates = new Molecule[128][];
	private AbbrevGroupCollection allAbbrevGroups = null;
	private Molecule[] allUsrTemplates = null;
	/**
	 * Indexed by MENUBAR_MAIN and MENUBAR_TEXTBOX; the length matches those two constants.
	 */
	private JMenuBar[] menuBars = new JMenuBar[2];
	private JMenuBar currentSketcherMenuBar = null;
	private JMenuBar mainSketcherMenuBar = null;
	private JMenuBar viewButtonMenuBar = null;
	private int editorMode = 0;
	private MObjectEditor objectEditor = null;
	private MObjectEditor textBoxEditor = null;
	private JMenu editSgroupMenu = null;
	private JMenu groupsMenu = null;
	private JMenu pagesMenu;
	private JMenuItem reactionGroupFragsMenuItem = null;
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

	BondButton bondButton;

	ReactionButton reactionButton;

	MolButton selectButton;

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
	private CallbackIface moreWindow;

	private JScrollBar hscrollbar;
	private JScrollBar vscrollbar;
	private boolean scrlpos;

	//fonts for button
	private Font bfont = new Font("SansSerif", Font.BOLD, 12);
	private Font blfont = new Font("SansSerif", Font.BOLD, 18);
	private Font bsfont = new Font("SansSerif", Font.BOLD, 10);
	private Font btfont = new Font("SansSerif", Font.BOLD, 8);
	private Font sfont = new Font("SansSerif", Font.PLAIN, 10);

	private double sketchScale = 0;
	private int mvindex;
	private JRootPane rootPane;
	private transient DnD sketchDnD = null;
	private CallbackIface rlogicDialog = null;
	private CallbackIface groupCreationDialogHandler = null;
	private CallbackIface attachDataDialogHandler = null;

	/**
	 * JavaScript event to invoke when molecule loader ended.
	 */
	private String molLoaderFinishedJs = null;

	private transient ActionEvent lastAction = null;
	private transient long lastActionTime = 0;
	private transient long lastExitDialogTime = -1000;
	private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;

	public SketchPanel(
		Component parentComponent,
		int pagingMode,
		int mvindex,
		JRootPane rootPane,
		UserSettings userSettings
	)
	{
		super( parentComponent, pagingMode, userSettings, MM_MAP, MM_NONE_LABEL );

		// Instance counters; this constructor is the only place they are incremented.
		total++; live++;
		// Clears the three display-option bits under mask 0x38 and keeps every other bit; the OR
		// with zero sets nothing.
		painterCommon.setDispopts(painterCommon.getDispopts() & ~0x38 | 0);
		painterCommon.setErrorVisible( true );

		sketchCanvas = new SketchCanvas( this );

		setMObjectPlugger( new MObjectPlugger() );

		initActions();

		initTransient();

		addActionListenerToMyActions( this );

		this.mvindex = mvindex;
		this.rootPane = rootPane;

		keyboardInput = new KeyboardInput(getEditor());
		setLayout(new MultiBorderLayout());
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(sketchCanvas, BorderLayout.CENTER);
		allowFocus(sketchCanvas, true);
		allowKeyListener(sketchCanvas, this);
		// The scrollbars never take focus but forward their key events to this panel.
		panel.add(vscrollbar = new JScrollBar(JScrollBar.VERTICAL), BorderLayout.EAST, 0);
		vscrollbar.addAdjustmentListener(this);
		allowFocus(vscrollbar, false);
		allowKeyListener(vscrollbar, this);
		panel.add(hscrollbar = new JScrollBar(JScrollBar.HORIZONTAL), BorderLayout.SOUTH, 1);
		hscrollbar.addAdjustmentListener(this);
		allowFocus(hscrollbar, false);
		allowKeyListener(hscrollbar, this);
		add(panel, BorderLayout.CENTER);

		bigbar.makeToolBar(getDefaultLocales(), getEditor(), sfont, bfont, bsfont, blfont, this, sketchButtons );

		initButtonsWithIcons();

		relayoutBigbar( false );

		final JComponent[] comps = addStatusBarItems(this);
		statusBar = (JToolBar)comps[0];
		allowKeyListener(statusBar, this);
		selectedPageField = (JTextField)comps[1];
		allPagesLabel = (JLabel)comps[2];
		previousPageButton = (JButton)comps[3];
		nextPageButton = (JButton)comps[4];

		this.addPropertyChangeListener( this );

		sketchDnD = null;
		getDnD();

		sketchCanvas.addMouseListener( this );

		sketchCanvas.addComponentListener( this );

		addMouseListener( this );
	}

	/**
	 * Cycles the selection transform mode: translate, then Z rotation, then 3D rotation, skipping
	 * disabled modes. Past the last mode it leaves selection-transform mode and returns to
	 * sketching. It does nothing unless translate is enabled.
	 */
	protected void nextSelectionTransformMode() {
		// Clears any view transform mode first, so the two groups are never selected together.
		navmodeActions.setSelectedIndex( -1 );
		if( selectionMoveActions.isEnabled( TRANSFORMSEL_TRANSLATE ) ) {
			// No selection (-1) gives index 0, so the first call starts at translate.
			int index = selectionMoveActions.getSelectedIndex() + 1;
			while( index < 3 && !selectionMoveActions.isEnabled( index ) ) index++;
			if( index < 3 ) {
				selectionMoveActions.setSelectedIndex( index );
				setSelectionMoveMode();
			} else {
				selectionMoveActions.setSelectedIndex( -1 );
				getEditor().setMoveMode( 0, false );
				backToSketching( false );
				sketchCanvas.repaint();
			}
		}
	}

	/**
	 * Steps the view transform index through -1, 0, 1 and back to -1.
	 */
	protected void nextTransformMode() {
		final int selectedIndex = navmodeActions.getSelectedIndex();
		navmodeActions.setSelectedIndex( selectedIndex < 1 ? selectedIndex + 1 : -1 );
	}

	protected void checkReadEnableActions( boolean enable ) {
		super.checkReadEnableActions( enable );
		openAction.setEnabled( enable );
	}

	protected void checkWriteEnableActions( boolean enable ) {
		super.checkWriteEnableActions( enable );
		saveAction.setEnabled( enable );
		saveAsAction.setEnabled( enable );
	}

	private void initButtonsWithIcons() {
		copyIcons = new String[5];
		// Only slots 0, 2 and 4 are filled; slots 1 and 3 stay null.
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

	@Override
	protected void molInit() throws Throwable
	{
		String param;
		double stickdst = 0.3;
		double mergedst = 0.1;

		// Set before super.molInit() so the default is in place during base initialisation; the
		// "scale|mag" parameter may override it afterwards.
		sketchScale = DEFAULT_SCALE;
		super.molInit();

		// A non-numeric value throws NumberFormatException, which propagates out of molInit.
		if( (param = getParameter( "scale|mag" )) != null ) sketchScale = Double.valueOf( param ).doubleValue();

		// SketchPanel parameters
		if( (param = getParameter( "menubar" )) != null )				hasmenubar = isTrue( param );
		if( (param=getParameter("buttonmenubar")) != null )		hasbuttonmenubar = isTrue( param );
		if( (param=getParameter("undetachByX")) != null )			undetachByX = isTrue( param );
		if( (param = getParameter("stickdst")) != null )				stickdst = Double.valueOf( param ).doubleValue();
		if( (param = getParameter("mergedst")) != null )				mergedst = Double.valueOf( param ).doubleValue();

		// Number of undo steps used when the "undo" parameter is absent.
		int undo = 50;
		if( (param = getParameter("undo")) != null )			undo = Integer.parseInt( param );

		MolEditor editor = getEditor();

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
		final double scale = sketchScale;
		// The field is cleared to 0 before setScale, so it never already holds the value being
		// set.
		sketchScale = 0;
		setScale( scale );
		// The same flag drives both the action and the button, so the menu item and the toolbar
		// button stay consistent.
		if( (param = getParameter("moreEnabled")) != null )	{
			windowMoreAction.setEnabled( isTrue(param) );
			moreButton.setEnabled(isTrue(param));
		}
		if( applet != null )
		{
			final URL documentBase = applet.getCodeBase();
			// Help pages resolve against the applet's code base and only exist in applet mode.
			defaultHelpURL = new URL( documentBase, "beldetia/marvin/help/sketch-index.html" );
			defaultQuickHelpURL = new URL( documentBase, "beldetia/marvin/help/sketch.html");
		}
		boolean showWindow = false;
		boolean buttonmode = showWindow;
		if( (param = getParameter( "detach" )) != null ) {
			// Lower-cased so keyword matching ignores case.
			param = param.toLowerCase();
			showWindow = param.indexOf( "show" ) != -1;
			setDetached( showWindow );
			// "show" implies button mode; "hide" gives button mode without opening the window.
			buttonmode = showWindow || param.indexOf("hide") != -1;
			int properIndex = param.indexOf("size=");
			// Expects "size=WxH", optionally followed by a comma. For example, "show,size=400x300"
			// gives width 400 and height 300. An 'x' must follow the width, or substring throws.
			if( properIndex != -1 ) {
				properIndex += 5;
				int index = param.indexOf( 'x', properIndex );
				final int width = Integer.parseInt( param.substring( properIndex, index ) );
				index++;
				int index1 = param.indexOf( ',', index );
				// With no trailing comma the height runs to the end of the string.
				if (index1 == -1) index1 = param.length();
				final int height = Integer.parseInt(param.substring(index, index1));
				sketchCanvas.setPrefsize(new Dimension(width, height));
			}
		}
		int orientation = JToolBar.HORIZONTAL;
		if( (param = getParameter("verticalbar")) != null && isTrue( param ) ) {
			bigbar.toolbar.setOrientation( JToolBar.VERTICAL );
			// 1 is JToolBar.VERTICAL, which the placement check below relies on.
			orientation = 1;
		}
		if( (param = getParameter("autoscale")) != null )		autoScale = isTrue( param );
		// "viewonly" is inverted: true hides the toolbar.
		if( (param = getParameter("viewonly")) != null )			toolbarVisibleAction.setSelected( !isTrue( param ) );

		// The class must be an MObjectPlugger with a public no-argument constructor; otherwise the
		// reflection or cast exception propagates.
		if( (param = getParameter("graphicsPlugger")) != null )		setMObjectPlugger( (MObjectPlugger) Class.forName( param ).newInstance() );

		// The toolbar is removed and re-added so its side (west when vertical, north otherwise)
		// and its visibility follow the parameters read above.
		remove( bigbar.toolbar );
		if( isToolbarVisible() ) add( bigbar.toolbar, (orientation == JToolBar.VERTICAL) ? BorderLayout.WEST : BorderLayout.NORTH, 0 );

		enableSyms();

		// Old template cards are released under the panel lock before the handlers are replaced.
		synchronized( getMolPanelLock() ) {
			if( toolTmplHandler != null ) toolTmplHandler.tmplcards = null;
			if( largeTmplHandler != null ) largeTmplHandler.tmplcards = null;
			bigbar.tmplcards = null;
		}
		toolTmplHandler = new TemplateSetHandler( true, "ttmpls", this, TemplateSetHandler.getDefs( RESOURCES, "ttmpls" ) );
		largeTmplHandler = new TemplateSetHandler( false, "tmpls", this, TemplateSetHandler.getDefs( RESOURCES, "tmpls" ) );

		abbrevGroupsFile = "beldetia/marvin/templates/default.abbrevgroup";
		if ((param = getParameter("xtmpls")) != null)		xtmplsFile = param;
		if ((param = getParameter("abbrevgroups")) != null)	abbrevGroupsFile = param;

		// Define sketchers menubar
		final int setCount = largeTmplHandler.getSetCount();
		// The check-box array is created only when template sets exist, so the field is left as it
		// was when there are none.
		if (setCount > 0) tmplCheckBoxMenuItems = new JCheckBoxMenuItem[setCount];
		menuBars[MENUBAR_MAIN] = createSketcherMenuBar();
		// The view button menubar needs both the menubar and the buttonmenubar flags.
		if( hasmenubar && hasbuttonmenubar ) viewButtonMenuBar = createViewButtonMenuBar();
		if( hasmenubar ) {
			currentSketcherMenuBar = menuBars[MENUBAR_MAIN];
			setMenuBar( rootPane, currentSketcherMenuBar );
		}

		setButtonmode( buttonmode );
		// Window mode opens only for "show"; "hide" leaves just the button.
		if( showWindow ) setWinmode( true );
		validate();
		// Runs after validate() so the scrollbars use the laid-out size.
		setScrollbars();
	}

	//---------------------------------------------------------------------- Properties handling

	public void setProperties(Properties props)
	{
		super.setProperties( props );

		final Properties properties = getProperties();
		String property;
		// "ttmpls" does not start with "tmpls", so each key reaches exactly one handler whatever
		// the branch order.
		for( final Enumeration e = properties.propertyNames(); e.hasMoreElements(); ) {
			property = (String) e.nextElement();
			if( property.startsWith( "tmpls" ) ) {
				largeTmplHandler.setTmplsParameter( properties, property, changeListeners );
			} else if( property.startsWith( "ttmpls" ) ) {
				toolTmplHandler.setTmplsParameter( properties, property, changeListeners );
			}
		}
		// Template loading restarts only when loading is enabled.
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

	public void templateChanged(TemplateButton button, JPanel panel)
	{
		// A button is kept in sketchButtons only while it sits inside the panel; the contains
		// check prevents duplicates.
		if( panel.isAncestorOf(button) )
		{
			if( !sketchButtons.contains(button) )
				sketchButtons.addElement(button);
		} else
			sketchButtons.removeElement(button);
		Molecule molecule = button.getMol();
		// A null molecule counts as having no S-groups.
		templateChanged(panel, molecule != null && molecule.getSgroupCount() != 0);
	}

	public void templateChanged(JPanel panel, boolean hasSgroup)
	{
		// The tool template handler gets the first chance; the large handler is asked only when
		// the tool handler returns false.
		if (!toolTmplHandler.templateChanged(panel, hasSgroup, changeListeners))
			largeTmplHandler.templateChanged(panel, hasSgroup, changeListeners);
	}

	public String getFormat()
	{
		String format = super.getFormat();
		// A null format is treated as "DEFAULT".
		if (format == null) {
			format = "DEFAULT";
		}
		if (format.equals("DEFAULT")) {
			// For "DEFAULT", the format the document was read in takes precedence. If that is
			// unknown, the literal "DEFAULT" is returned.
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

	public void undo()
	{
		// Undo and redo run under the panel lock so they cannot interleave with other locked
		// molecule or template changes.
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

	public void molStart()
	{
		// Nothing is loaded unless loading is enabled.
		if( isLoadingEnabled() ) {
			startTmplLoad();
			String param;
			// Stored before the loader starts, so the finish event is known when loading ends.
			if( (param = getParameter("molLoaderFinishedEvent")) != null ) molLoaderFinishedJs = param;
			// Template loading is started before the "mol" parameter is loaded.
			if((param = getParameter("mol")) != null ) startLoader(param, null, 0L, false);
		}
	}

}
