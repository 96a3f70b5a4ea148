/*
 * Provides the Swing controls for editing a text box in the sketch: a toolbar and a Font menu
 * whose actions change the font family, size, bold and italic style, colour and sub/superscript
 * level of the text at the caret. init builds the actions and the toolbar, and createMenuBar
 * builds the menu; update must not run with a text box set before createMenuBar, because it writes
 * into menu items that createFontMenu creates. Every action ends in actionPerformed, which changes
 * the current text attributes of the MTextBox, repaints the canvas and calls update to pull the
 * resulting state back into the controls. beginEditing docks the toolbar and starts a polling
 * thread; endEditing undocks the toolbar, remembers where it was and stops that thread.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.ActionMenuItem;
import beldetia.marvin.common.swing.ActionToggleButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.common.swing.modules.FontFamilySizeComponents;
import beldetia.marvin.sketch.swing.MObjectEditor;
import beldetia.marvin.sketch.swing.MultiBorderLayout;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class MTextBoxEditor extends MObjectEditor implements ActionListener
{
	/**
	 * Loaded once in the static block below; the process exits if the bundle cannot be found, so
	 * every later getString call can assume it is present.
	 */
	private static final ResourceBundle RESOURCES;
	/**
	 * Values paired by index with the labels of the "colorMenuLabels" resource; the leading null
	 * entry, when chosen, passes a null foreground to the text box, and updateColorButton then
	 * shows the painter's foreground instead.
	 */
	private static final Color[] COLOR_VALUES = { null, Color.black, Color.gray, Color.white,
	                                             Color.red, Color.green, Color.blue,
	                                             Color.yellow
	};

	/**
	 * The polling loop in beginEditing runs only while this field still refers to its own thread,
	 * so endEditing stops it by setting the field to null rather than by interrupting it.
	 */
	private Thread updaterThread;
	private SketchPanel sketchPanel;
	private MTextBox textBox;

	private MAction defaultFontAction;
	private MAction regularFontAction;
	private ToggleButtonAction boldFontAction;
	private ToggleButtonAction italicFontAction;
	private FontFamilySizeComponents fontFamilySizeComps;

	private MAction colorChooseAction;

	private ToggleButtonActionGroup colorActions;

	private ToggleButtonAction subscriptAction;
	private ToggleButtonAction superscriptAction;
	private MAction endsubscriptAction;
	private MAction subsubscriptAction;
	private MAction subsuperscriptAction;

	private JMenu fontMenu;
	private JMenuItem subscriptMenuItem;
	private JMenuItem superscriptMenuItem;
	private JMenu subscriptSubMenu;
	private JMenu superscriptSubMenu;
	private JMenuItem subsubscriptMenuItem;
	private JMenuItem subsuperscriptMenuItem;
	private JMenuItem supersubscriptMenuItem;
	private JMenuItem supersuperscriptMenuItem;
	private AbstractButton subscriptButton;
	private AbstractButton superscriptButton;

	/**
	 * Cache of the default font last written into the menu label, so the label text is rebuilt
	 * only when the document's default font changes.
	 */
	private MFont lastDefaultFont;
	private JMenuItem defaultFontMenuItem;
	private JMenuItem[] colorMenuItems;

	private JToolBar toolBar;
	/**
	 * BorderLayout-style constraint where the toolbar is docked; endEditing saves whatever
	 * position the layout reports so the next beginEditing puts the toolbar back there.
	 */
	private Object toolBarPosition = BorderLayout.SOUTH;
	private JColorChooser foregroundColorChooser;
	private AbstractButton colorChooserButton;

	static
	{
		ResourceBundle resources = null;
		try
		{
			// Resolves the bundle by this class's fully qualified name, loading the class through
			// the cached textBoxEditorClass field on first use.
			resources = MolPanel.getResourceBundle(((MTextBoxEditor.textBoxEditorClass == null) ? (textBoxEditorClass =
			        classForName("beldetia.marvin.sketch.swing.modules.MTextBoxEditor"))
			        : MTextBoxEditor.textBoxEditorClass).getName());
		}
		catch (MissingResourceException e)
		{
			System.err.println("MTextBoxEditor.properties not found");
			// Exiting here means a missing properties bundle stops the whole application instead
			// of leaving RESOURCES null.
			System.exit(1);
		}
		RESOURCES = resources;
	}

	public void init(final SketchPanel sketchPanel)
	{
		this.sketchPanel = sketchPanel;
		foregroundColorChooser = sketchPanel.getForegroundColorChooser();
		
		final ResourceBundle resources = RESOURCES;

		//	FONT
		
		defaultFontAction = new MAction("defaultFont", resources.getString("fontDefaultMenuLabel"), null);
		// Every action, toolbar and menu entry reports to this editor, so all edits go through
		// actionPerformed, which dispatches on the action command string given as the first
		// constructor argument.
		defaultFontAction.addActionListener(this);

		regularFontAction = new MAction("regularFont", resources.getString("fontRegularMenuLabel"), null);
		regularFontAction.addActionListener(this);

		boldFontAction = new ToggleButtonAction("boldFont", resources.getString("fontBoldMenuLabel"), null);
		boldFontAction.addActionListener(this);
		boldFontAction.putValue(Action.SMALL_ICON, createImageIcon("bold_16x16.png", null));

		italicFontAction = new ToggleButtonAction("italicFont", resources.getString("fontItalicMenuLabel"), null);
		italicFontAction.putValue(Action.SMALL_ICON, createImageIcon("italic_16x16.png", null));
		italicFontAction.addActionListener(this);

		//	SCRIPT
		
		subscriptAction = new ToggleButtonAction("subscript", resources.getString("subscriptMenuLabel"), null);
		subscriptAction.addActionListener(this);
		subscriptAction.putValue(Action.SMALL_ICON, createImageIcon("subscript_16x16.png", null));

		superscriptAction = new ToggleButtonAction("superscript", resources.getString("superscriptMenuLabel"), null);
		superscriptAction.addActionListener(this);
		superscriptAction.putValue(Action.SMALL_ICON, createImageIcon("superscript_16x16.png", null));

		endsubscriptAction = new MAction("endsubscript", resources.getString("endsubscriptMenuLabel"), null);
		endsubscriptAction.addActionListener(this);

		// Shares its label with the subscript action but carries its own command, so choosing it
		// nests one level deeper instead of starting a script.
		subsubscriptAction = new MAction("subsubscript", resources.getString("subscriptMenuLabel"), null);
		subsubscriptAction.addActionListener(this);

		subsuperscriptAction = new MAction("subsuperscript", resources.getString("superscriptMenuLabel"), null);
		subsuperscriptAction.addActionListener(this);
		
		//	COLOR

		colorChooseAction = new MAction("chooseColor", resources.getString("colorChooseMenuLabel"), null);
		colorChooseAction.addActionListener(this);
		colorChooseAction.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/beldetia/marvin/common/images/palette_16x16.png")));

		// One group backs all the colour choices; selecting any entry fires the single "color"
		// command, and the chosen Color is read back with getValue.
		colorActions = new ToggleButtonActionGroup("color", COLOR_VALUES,
		        MStringTokenizer.getStringArrayRC("colorMenuLabels", resources));
		colorActions.addActionListener(this);
		
		//	TOOLBAR
		
		final GridBagLayout layout = new GridBagLayout();
		
		toolBar = new JToolBar();
		toolBar.setOrientation(JToolBar.HORIZONTAL);
		toolBar.setLayout(layout);
		
		// Each component goes into the next grid column of a single row, anchored left with a
		// 5-pixel gap on its right.
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets.right = 5;

		// Components for choosing font family and size; they fire the "fontFamily", "fontSize" and
		// "fontFamilySizePopupClosed" commands handled in actionPerformed.
		fontFamilySizeComps = new FontFamilySizeComponents(null, null, null, 0.0);
		fontFamilySizeComps.addActionListener(this);

		JComponent[] comps = fontFamilySizeComps.getJComponents();
		for (int i = 0; i < comps.length; ++i)
		{
			layout.setConstraints(toolBar.add(comps[i]),  c);
			++c.gridx;
		}

		layout.setConstraints(toolBar.add(createStyleButton(boldFontAction)), c); ++c.gridx;
		layout.setConstraints(toolBar.add(createStyleButton(italicFontAction)), c); ++c.gridx;
		// The button is kept so updateColorButton can paint its background with the current text
		// colour.
		layout.setConstraints(colorChooserButton = (AbstractButton) toolBar.add(createIconButton(colorChooseAction)), c);++c.gridx;
		layout.setConstraints(subscriptButton = (AbstractButton) toolBar.add(createStyleButton(subscriptAction)), c);++c.gridx;
		
		// Only the last cell gets horizontal weight, so all spare width goes to it, and with the
		// WEST anchor the whole row of controls stays packed at the left.
		c.weightx = 1.0;
		
		layout.setConstraints(superscriptButton = (AbstractButton) toolBar.add(createStyleButton(superscriptAction)), c);++c.gridx;
	}
	
	private ActionToggleButton createStyleButton(ToggleButtonAction action)
	{
		ActionToggleButton btn = new ActionToggleButton(action);
		initButton(btn, action);
		return btn;
	}

	private JButton createIconButton(MAction action)
	{
		ActionButton btn = new ActionButton(action);
		initButton(btn, action);
		return btn;
	}
	
	/**
	 * Makes the button icon-only, with the action name as tooltip and no mnemonic, and adds a
	 * listener that hands keyboard focus back to the sketch panel after each click so typing
	 * continues in the text box.
	 */
	private void initButton(AbstractButton btn, Action action)
	{
		btn.setIcon((Icon) action.getValue(Action.SMALL_ICON));
		btn.setText("");
		btn.setToolTipText((String) action.getValue(Action.NAME));
		btn.setMnemonic(0);
		btn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				sketchPanel.requestKeyboardFocus();
			}
		});
	}
	
	/**
	 * Docks the toolbar at its remembered position and starts a thread that, every 500 ms, queues
	 * updateDefaultFontMenuItem on the event thread, so the label follows changes to the
	 * document's default font made outside this editor.
	 */
	public void beginEditing()
	{
		sketchPanel.add(toolBar, toolBarPosition);

		updaterThread = new Thread(new Runnable()
		    {
			    public void run()
			    {
				    while (updaterThread == Thread.currentThread())
				    {
					    try
					    {
						    Thread.sleep(500);
						    // The refresh runs through invokeLater because it changes Swing
						    // components, which may only be touched from the event dispatch
						    // thread.
						    SwingUtilities.invokeLater(new Runnable()
						    {
							  public void run()
							  {
								  updateDefaultFontMenuItem();
							  } 
						    });
					    }
					    catch (InterruptedException e)
					    {
					    }
				    }
			    }
		    });
		updaterThread.start();
	}

	public void endEditing()
	{
		final MultiBorderLayout layout = (MultiBorderLayout) sketchPanel.getLayout();

		// Reads the constraint the layout now holds for the toolbar, which may differ from the one
		// used in beginEditing if the toolbar was dragged to another edge.
		Object pos = layout.getConstraints(toolBar);
		if (pos != null)
		{
			toolBarPosition = pos;
		}
		sketchPanel.remove(toolBar);

		// hide the dialog of a floating toolbar
		Component container = toolBar.getParent();
		// A floating toolbar sits inside a JPanel, in a JLayeredPane, in one more container, in a
		// JDialog; walking up that chain finds the dialog so it can be hidden, since removing the
		// toolbar alone would leave the empty floating window on screen.
		if (container != null && container instanceof JPanel)
		{
			container = container.getParent();
			if (container != null && container instanceof JLayeredPane)
			{
				container = container.getParent();
				if (container != null)
				{
					container = container.getParent();
					if (container != null && container instanceof JDialog)
					{
						container.setVisible(false);
					}
				}
			}
		}

		// Ends the polling loop started in beginEditing: the thread sees that the field no longer
		// refers to itself and returns after its current sleep.
		updaterThread = null;
	}

	public JMenuBar createMenuBar()
	{
		JMenuBar menubar = new JMenuBar();

		sketchPanel.makeFileMenu(menubar);
		sketchPanel.makeEditMenu(menubar, false);
		sketchPanel.makePagesMenu(menubar);
		menubar.add(sketchPanel.createViewMenu());
		// The Font menu must be created here before any update with a text box set, as update
		// fills in its sub/superscript entries and the default-font label.
		menubar.add(createFontMenu());
		menubar.add(sketchPanel.createInsertMenu());
		sketchPanel.addToolsMenu(menubar, null);
		sketchPanel.addHelpMenu(menubar, false, null).setName("help");
		
		updateColorButton();
		
		return menubar;
	}

	public void setMObject(MObject mobject)
	{
		this.textBox = (MTextBox) mobject;
		update();
	}

	/**
	 * Copies the text box's current attributes into the controls: the default and regular entries
	 * are enabled only when they would change something, bold and italic follow the font, and
	 * family, size and colour are shown only when their bits are set in the attribute set,
	 * otherwise cleared.
	 */
	public void update()
	{
		MTextBox tb = textBox;

		if (tb != null)
		{
			MTextAttributes attrs = tb.getCurrentTextAttributes(24);
			// With no attributes at the caret the set is taken as 0, so family and size are shown
			// as unset.
			int attrSet = (attrs != null) ? attrs.getSet() : 0;
			MFont font = tb.getTextDocument().getAttrFont(attrs);
			
			defaultFontAction.setEnabled(!tb.isCurrentFontDefault());
			regularFontAction.setEnabled(!tb.isCurrentFontRegular());
			boldFontAction.setSelected(font.isBold());
			italicFontAction.setSelected(font.isItalic());

			// attribute set bits: 8 = family, 16 = size, 2 = color
			boolean isFamilySet = (attrSet & 8) != 0;
			boolean isSizeSet = (attrSet & 16) != 0;
			fontFamilySizeComps.setSelectedFontFamily(isFamilySet ? font.getFamily() : null);
			fontFamilySizeComps.setSelectedSize(isSizeSet ? font.getSizeDouble() : 0.0);

			if (attrs != null)
			{
				final boolean isColorSet = (attrSet & 2) != 0;
				if ( isColorSet)
				{
					try
					{
						// Selects the colour entry equal to the foreground; a colour outside
						// COLOR_VALUES makes setValue throw, and the fallback then selects the
						// null entry.
						colorActions.setValue(attrs.getForeground());
					}
					catch (IllegalArgumentException e)
					{
						colorActions.setValue(null);
					}
				}
				else
				{
					// An index of -1 leaves no colour entry selected when the text has no explicit
					// colour.
					colorActions.setSelectedIndex(-1);
				}
			}

			updateSubScript();
			updateDefaultFontMenuItem();
			updateColorButton();
			
		}
	}
	
	private void updateDefaultFontMenuItem()
	{
		MFont defaultFont = textBox.getTextDocument().getDefaultFont();
		// For example a default font of family Serif and size 12 produces the action label
		// followed by " Serif ", the formatted size and "pt"; the text is rebuilt only on the
		// first call or when the default font changes.
		if (lastDefaultFont == null || !lastDefaultFont.equals(defaultFont))
		{
			lastDefaultFont = defaultFont;

			String label = (String) defaultFontAction.getValue(Action.NAME);
			defaultFontMenuItem.setText(label +" "+ defaultFont.getFamily() +" "+ FontFamilySizeComponents.formatFontSize(defaultFont.getSizeDouble()) +"pt");
		}
	}
	
	/**
	 * Shows plain menu items at level 0, the superscript submenu at positive levels and the
	 * subscript submenu at negative levels, replacing each entry in place at the same menu index
	 * so the menu order is kept.
	 */
	private void updateSubScript()
	{
		int subLevel = textBox.getCurrentSubLevel();
		
		for (int i = 0; i < fontMenu.getItemCount(); ++i)
		{
			JMenuItem item = fontMenu.getItem(i);
			
			if (item == subscriptSubMenu && subLevel >= 0)
			{
				fontMenu.remove(i);
				fontMenu.insert(subscriptMenuItem, i);
			}
			else
			if (item == superscriptSubMenu && subLevel <= 0)
			{
				fontMenu.remove(i);
				fontMenu.insert(superscriptMenuItem, i);
			}
			else
			if (item == subscriptMenuItem && subLevel < 0 )
			{
				fontMenu.remove(i);
				fontMenu.insert(subscriptSubMenu, i);
			}
			else
			if (item == superscriptMenuItem && subLevel > 0 )
			{
				fontMenu.remove(i);
				fontMenu.insert(superscriptSubMenu, i);
			}
		}

		final String SUBSCRIPT_LABEL = (String) subscriptAction.getValue(Action.NAME);
		final String SUPERSCRIPT_LABEL = (String) superscriptAction.getValue(Action.NAME);
		
		// Level 0 is plain text: both toggles are off and enabled, with unnumbered labels.
		if (subLevel == 0)
		{
			superscriptAction.setSelected(false);
			superscriptAction.setEnabled(true);
			subscriptAction.setSelected(false);
			subscriptAction.setEnabled(true);
			superscriptMenuItem.setText(SUPERSCRIPT_LABEL);
			subscriptMenuItem.setText(SUBSCRIPT_LABEL);
		}
		else
		if (subLevel > 0)
		{
			// At level 2, for example, the superscript submenu reads label + " (2)" and its nested
			// entries read label + " (3)"; starting a subscript is allowed only when
			// getCurrentScriptCount for the opposite level returns 0.
			if (subLevel == 1)
			{
				superscriptSubMenu.setText(SUPERSCRIPT_LABEL);
				subscriptMenuItem.setText(SUBSCRIPT_LABEL);
				superscriptAction.setSelected(true);
				superscriptAction.setEnabled(true);
				subscriptAction.setSelected(false);
				subscriptAction.setEnabled(textBox.getCurrentScriptCount(-1) == 0);
			}
			else
			{
				String subLevelStr = " ("+ subLevel +")";
				superscriptSubMenu.setText(SUPERSCRIPT_LABEL + subLevelStr);
				subscriptMenuItem.setText(SUBSCRIPT_LABEL + subLevelStr);
				superscriptAction.setSelected(true);
				superscriptAction.setEnabled(true);
				subscriptAction.setSelected(false);
				subscriptAction.setEnabled(textBox.getCurrentScriptCount(-subLevel) == 0);
			}

			String subLevelStr = " ("+ (subLevel+1) +")";
			supersuperscriptMenuItem.setText(SUPERSCRIPT_LABEL + subLevelStr);
			supersubscriptMenuItem.setText(SUBSCRIPT_LABEL + subLevelStr);
		}
		else
		if (subLevel < 0)
		{
			// Mirror of the positive branch: at level -2 labels get " (2)" and the nested
			// subscript entries " (3)", using the absolute level.
			if (subLevel == -1)
			{
				superscriptMenuItem.setText(SUPERSCRIPT_LABEL);
				subscriptSubMenu.setText(SUBSCRIPT_LABEL);
				superscriptAction.setSelected(false);
				superscriptAction.setEnabled(textBox.getCurrentScriptCount(1) == 0);
				subscriptAction.setSelected(true);
				subscriptAction.setEnabled(true);
			}
			else
			{
				String subLevelStr = " ("+ (-subLevel) +")";
				superscriptMenuItem.setText(SUPERSCRIPT_LABEL + subLevelStr);
				subscriptSubMenu.setText(SUBSCRIPT_LABEL + subLevelStr);
				superscriptAction.setSelected(false);
				superscriptAction.setEnabled(textBox.getCurrentScriptCount(-subLevel) == 0);
				subscriptAction.setSelected(true);
				subscriptAction.setEnabled(true);
			}
				
			String subLevelStr = " ("+ (-subLevel+1) +")";
			subsuperscriptMenuItem.setText(SUPERSCRIPT_LABEL + subLevelStr);
			subsubscriptMenuItem.setText(SUBSCRIPT_LABEL + subLevelStr);
		}
	}
	
	private void updateColorButton()
	{
		// Falls back to the painter's foreground when there is no text box or its current
		// foreground is null, so the button always shows a colour.
		final MolPainterCommon p = sketchPanel.painterCommon;
		final MTextBox textBox = this.textBox;
		Color color = null;
		if (textBox != null)
		{
			color = textBox.getCurrentForeground();
		}
		colorChooserButton.setBackground(color != null ?  color : p.getForeground());
	}
	
	/**
	 * Puts only the plain superscript and subscript items into the menu; the two submenus built
	 * here stay outside it until updateSubScript swaps them in, and the fields set here are what
	 * that method later compares menu entries against.
	 */
	private JMenu createFontMenu()
	{
		final ResourceBundle resources = RESOURCES;

		JMenu fontMenu = SketchPanel.createMenu("font");
		defaultFontMenuItem = (JMenuItem) defaultFontAction.addTo(fontMenu, 0);
		fontMenu.addSeparator();

		superscriptMenuItem = new ActionMenuItem(superscriptAction);
		fontMenu.add(superscriptMenuItem);
		subscriptMenuItem = new ActionMenuItem(subscriptAction);
		fontMenu.add(subscriptMenuItem);

		superscriptSubMenu = SwingUtil.createMenu(resources, "superscriptMenuLabel");
		superscriptSubMenu.setIcon(createImageIcon("superscript_16x16.png", "Superscript"));
		// Both submenus start with an entry that ends scripting, ahead of the entries that nest
		// one level deeper.
		endsubscriptAction.addTo(superscriptSubMenu, 0);

		subscriptSubMenu = SwingUtil.createMenu(resources, "subscriptMenuLabel");
		subscriptSubMenu.setIcon(createImageIcon("subscript_16x16.png", "Subscript"));
		endsubscriptAction.addTo(subscriptSubMenu, 0);
		
		supersuperscriptMenuItem = (JMenuItem) subsuperscriptAction.addTo(superscriptSubMenu, 0);
		supersubscriptMenuItem = (JMenuItem) subsubscriptAction.addTo(superscriptSubMenu, 0);
		subsuperscriptMenuItem = (JMenuItem) subsuperscriptAction.addTo(subscriptSubMenu, 0);
		subsubscriptMenuItem = (JMenuItem) subsubscriptAction.addTo(subscriptSubMenu, 0);
		

		fontMenu.addSeparator();

		regularFontAction.addTo(fontMenu, 0);
		boldFontAction.addTo(fontMenu, 0);
		italicFontAction.addTo(fontMenu, 0);

		fontMenu.addSeparator();

		colorChooseAction.addTo(fontMenu, 0);

		
		this.fontMenu = fontMenu;
		return fontMenu;
	}

	/**
	 * Reads the document, the attributes at the caret and the default font once, handles the
	 * command, then always repaints the canvas and calls update so the toolbar and menu show the
	 * new state.
	 */
	public void actionPerformed(ActionEvent event)
	{
		MTextDocument doc = textBox.getTextDocument();
		MTextAttributes attrs = textBox.getCurrentTextAttributes(0);
		MFont defaultFont = doc.getDefaultFont();
		String command = event.getActionCommand();

		if (command.equals("subscript"))
		{
			// The toggle's selected state has already changed by the time the event arrives, so
			// selected means the user has just switched the script on.
			if (subscriptAction.isSelected())
			{
				beginSubscript(command);
			}
			else
			{
				endSubscript();
			}
			restoreKeyboardFocus();
		}
		else
		if (command.equals("superscript"))
		{
			if (superscriptAction.isSelected())
			{
				beginSubscript(command);	
			}
			else
			{
				endSubscript();
			}
			restoreKeyboardFocus();
		}
		else
		if (command.equals("endsubscript"))
		{
			subscriptAction.setSelected(false);
			superscriptAction.setSelected(false);
			endSubscript();
		}
		else
		if (command.equals("subsubscript") || command.equals("subsuperscript"))
		{
			// Nesting scales both level and size: for example a superscript at level 1 with scale
			// 0.7 gives, for "subsuperscript", level 2 with scale 0.49 and vertical offset 1.0,
			// while "subsubscript" gives level -2 and offset -0.5.
			final double SCALE_FACTOR = 0.7;
			
			double fontSize = SCALE_FACTOR * attrs.getBaseFont().getSizeDouble();
			int subLevel = Math.abs(attrs.getSubLevel());
			double atomScale = attrs.getScale();
			double dy;
			
			if (command.equals("subsubscript"))
			{
				subLevel = -subLevel-1;
				dy = -0.5;
			}
			else
			{
				++subLevel;
				dy = 1.0;
			}
			
			attrs = new MTextAttributes(
											641,
											subLevel, attrs.getForeground(),
											attrs.getBaseFont(), SCALE_FACTOR * atomScale, attrs.getDx(), dy);
			
			textBox.setCurrentTextAttributes(attrs);
		}
		else
		if (command.equals("chooseColor"))
		{
			// The dialog starts at the caret's colour and a cancelled dialog returns null, in
			// which case the text colour is left unchanged.
			Color color = attrs != null ? attrs.getForeground() : null;
			color = SwingUtil.showColorChooserDialog(sketchPanel, "Choose Color", color, foregroundColorChooser);
			if (color != null)
			{
				textBox.setCurrentForeground(color);
			}
		}
		else
		if (command.equals("color"))
		{
			Color color = (Color) colorActions.getValue();
			
			textBox.setCurrentForeground(color);
		}
		else
		if (command.equals("defaultFont"))
		{
			fontFamilySizeComps.setSelectedSize(0.0);
			// A null font with flag 4 asks the text box to drop its explicit font; the size field
			// is cleared first so the toolbar shows no explicit size.
			textBox.setCurrentFont(null, 4);
		}
		else
		if (command.equals("regularFont"))
		{
			boldFontAction.setSelected(false);
			italicFontAction.setSelected(false);
			// Clears both the bold and the italic bit; the last value is the union of the values
			// the bold and italic branches pass.
			setFontStyle(0, Font.BOLD|Font.ITALIC, 96);
		}
		else
		if (command.equals("boldFont"))
		{
			if (boldFontAction.isSelected())
			{
				setFontStyle(Font.BOLD, 0, 32);
			}
			else
			{
				setFontStyle(0, Font.BOLD, 32);
			}
		}
		else
		if (command.equals("italicFont"))
		{
			if (italicFontAction.isSelected())
			{
				setFontStyle(Font.ITALIC, 0, 64);
			}
			else
			{
				setFontStyle(0, Font.ITALIC, 64);
			}
		}
		else
		if (command.equals("fontFamily"))
		{
			MFont font = (attrs != null) ? attrs.getBaseFont() : null;

			if (font == null)
			{
				font = defaultFont;
			}

			Object source = event.getSource();
			// Only events from the family/size components apply the change; the new font keeps the
			// current style and size and swaps the family, falling back to the default font when
			// the caret has none.
			if (source == fontFamilySizeComps)
			{
				font = doc.reuseFont(
				            fontFamilySizeComps.getSelectedFontFamily(),
				            font.getStyle(),
				            font.getSizeDouble()
				                               );
				textBox.setCurrentFont(font, 8);
			}
		}
		else
		if (command.equals("fontSize"))
		{
			MFont font = (attrs != null) ? attrs.getBaseFont() : null;
			double fontSize = 0.0;

			if (font == null)
			{
				font = defaultFont;
			}
			
			Object source = event.getSource();
			if (source == fontFamilySizeComps)
			{
				fontSize = fontFamilySizeComps.getSelectedSize();
				font = doc.reuseFont(
									font.getFamily(), font.getStyle(), fontSize);
				// Flag 16 marks the size as set, following the attribute-set bits listed in
				// update.
				textBox.setCurrentFont(font, 16);
			}
		}
		else
		if (command.equals("fontFamilySizePopupClosed"))
		{
			restoreKeyboardFocus();
		}

		sketchPanel.getCanvas().repaint();
		update();
	}

	/**
	 * Starts a super- or subscript one level away from the nearest preceding normal-text section
	 * if there is one, taking its font and scaling its scale by 0.7; otherwise it uses the caret's
	 * own font and scale, shrinking by 0.7 only when the caret is at level 0. For example plain
	 * text at scale 1.0 turned to superscript gets level 1, scale 0.7 and offset 0.6.
	 */
	private void beginSubscript(String cmd)
	{
		MTextDocument doc = textBox.getTextDocument();
		MTextAttributes attrs = textBox.getCurrentTextAttributes(0);
		MFont defaultFont = doc.getDefaultFont();
		MTextAttributes prevNormalTextAttrs = null;
		if (attrs == null || attrs.getSubLevel() != 0)
		{
			int prevNormalTextIndex = textBox.getPreviousNormalTextSectionIndex();
			
			if (prevNormalTextIndex >= 0)
			{
				prevNormalTextAttrs = doc.getSection(prevNormalTextIndex).getAttributes();
			}
		}
		
		MFont font = null;
		Color color = null;
		// In the branch that uses the caret's own attributes this stays 0, so the result is always
		// level 1 or -1 there.
		byte subLevel = 0;
		double atomScale = 0.7;
		
		if (prevNormalTextAttrs != null)
		{
			font = prevNormalTextAttrs.getBaseFont();
			color = prevNormalTextAttrs.getForeground();
			subLevel = prevNormalTextAttrs.getSubLevel();
			atomScale = 0.7 * prevNormalTextAttrs.getScale();
		}
		else
		if (attrs != null)
		{
			font = attrs.getBaseFont();
			color = attrs.getForeground();
			atomScale = attrs.getScale();
			if (attrs.getSubLevel() == 0)
			{
				atomScale *= 0.7;
			}	
		}
		
		if (font == null)
		{
			font = defaultFont;
		}

		double dy;
		
		if (cmd.equals("subscript"))
		{
			subLevel = (byte) (-Math.abs(subLevel)-1);
			dy = -0.4;
		}
		else
		{
			subLevel = (byte) (Math.abs(subLevel)+1);
			dy = 0.6;
		}
		
		if (attrs != null)
		{
			attrs = new MTextAttributes(
								641,
								subLevel, attrs.getForeground(),
								font, atomScale, attrs.getDx(), dy);
		}
		else
		{
			attrs = new MTextAttributes(
								641,
								subLevel, null,
								font, atomScale, 0, dy);
		}
		
		textBox.setCurrentTextAttributes(attrs);
	}

	/**
	 * Returns to the level, font, colour and scale of the nearest preceding normal-text section;
	 * without one, it moves the caret's level one step toward zero (2 becomes 1, -1 becomes 0) and
	 * resets the scale to 1.0, always with zero vertical offset.
	 */
	private void endSubscript()
	{
		MTextDocument doc = textBox.getTextDocument();
		MTextAttributes attrs = textBox.getCurrentTextAttributes(0);
		
		int prevNormalTextIndex = textBox.getPreviousNormalTextSectionIndex();
		MTextAttributes prevNormalTextAttrs = (prevNormalTextIndex >= 0)
													? doc.getSection(prevNormalTextIndex).getAttributes()
													: null;

		MFont font = null;
		Color color = null;
		byte subLevel = 0;
		double atomScale = 1.0;

		if (prevNormalTextAttrs != null)
		{
			font = prevNormalTextAttrs.getBaseFont();
			color = prevNormalTextAttrs.getForeground();
			subLevel = prevNormalTextAttrs.getSubLevel();
			atomScale = prevNormalTextAttrs.getScale();
		}
		else
		if (attrs != null)
		{
			font = attrs.getBaseFont();
			subLevel = attrs.getSubLevel();
			subLevel = (byte) (subLevel > 0 ? subLevel-1 : subLevel < 0 ? subLevel+1 : 0);
			atomScale = 1.0;
			color = attrs.getForeground();

		}		
			
		if (attrs != null)
		{
			attrs = new MTextAttributes(
							641,
								subLevel, color,
								font, atomScale, attrs.getDx(), 0.0);
		}
		else
		{
			attrs = new MTextAttributes(
								641,
							subLevel, null,
							font, atomScale, 0, 0.0);
		}
		
		textBox.setCurrentTextAttributes(attrs);
	}
	
	/**
	 * Computes the new style as (style & ~changeMask) | changeSet; for example turning bold on for
	 * a plain font gives (0 & ~0) | Font.BOLD, and the regular command with mask BOLD|ITALIC
	 * clears both.
	 */
	private void setFontStyle(int changeSet, int changeMask, int whatToUnset)
	{
		MTextDocument doc = textBox.getTextDocument();
		MTextAttributes attrs = textBox.getCurrentTextAttributes(0);
		MFont defaultFont = doc.getDefaultFont();
		MFont font = (attrs != null) ? attrs.getBaseFont() : null;

		if (font == null)
		{
			font = defaultFont;
		}

		int style = (font.getStyle() & ~changeMask) | changeSet;

		font = doc.reuseFont(font.getFamily(), style, font.getSizeDouble());
		// A result equal to the document default is passed on as null, so the text box drops its
		// explicit font instead of storing a copy of the default.
		if (font.equals(defaultFont))
		{
			font = null;
		}
		textBox.setCurrentFont(font, whatToUnset);
	}
	
	private Icon createImageIcon(String name, String description)
	{
		return new ImageIcon(getClass().getResource(name), description);
	}

	/**
	 * Returns focus to the sketch panel after a 250 ms one-shot delay, queued again on the event
	 * thread, so the request runs after the control that fired the event has finished its own
	 * focus handling.
	 */
	private void restoreKeyboardFocus()
	{
		Timer timer = new Timer(250, new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						sketchPanel.requestKeyboardFocus();
					}
				});
			}
		});
		timer.setRepeats(false);
		timer.start();
	}
	
	static Class textBoxEditorClass;

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError so the static
	 * initializer, which cannot throw checked exceptions, can call it directly.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{	
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
}
