/*
 * Edits how atom labels and bonds are drawn in a sketch document, for one of three scopes: the
 * current selection, the default set 0, or every atom and bond after all sets are cleared. The
 * constructor turns the passed object into a SelectionMolecule, and init builds the radio buttons
 * and the atom and bond controls. The create and initDefault methods read the document's numbered
 * style sets into the default* fields, which feed the controls and later serve as the baseline for
 * spotting edits. Radio button actions reload those fields and refresh the widgets; the load and
 * save buttons open dialog modules, and callback("loadAttrPanels") fills the controls from a
 * loaded style. applyChanges writes the result back by moving atoms and bonds into sets numbered 0
 * to 63: it reuses a matching set through thereIsASetLike or takes a free label from
 * findAFreeFlag.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.modules.FontAttrPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.GraphicsUtil;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MFont;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * This panel allows to modify the appearance of atoms and bonds.
 * 
 */
public class FormatMoleculePanel extends JPanel implements CallbackIface, 
														   ActionListener, 
														   FocusListener {
	/**
	 * Resource bundle shared by every instance for labels, tooltips and titles; it is loaded once
	 * when the class is initialized.
	 */
	private static final ResourceBundle RESOURCES;

	static {
		ResourceBundle bundle = null;
		// If the bundle is missing, the JVM exits with status 1 after printing a message, so
		// RESOURCES is never left null for later getString calls.
		try {
			bundle = SketchPanel.getResourceBundle(FormatMoleculePanel.class.getName());
		} catch(MissingResourceException e) {
			System.err.println("FormatMoleculePanel.properties not found");
			System.exit(1);
		}
		RESOURCES = bundle;
	}
		
	/**
	 * Gives access to the editor, its document and painter, the user settings and the shared
	 * foreground color chooser.
	 */
	private SketchPanel sketchPanel;
	/**
	 * Also the owner of the warning dialogs shown from focusLost and setDefaultValues.
	 */
	private JDialog dialog = null;	// parent dialog or null (needed by color chooser dialog)
   
	/**
	 * Never null once the constructor has run; it is empty when the passed object was not a
	 * selection, atom or bond.
	 */
	private SelectionMolecule selMol;
	/**
	 * The three scope buttons share one ButtonGroup, and applyChanges checks which one is selected
	 * to decide what to write.
	 */
	private JRadioButton selRB;
	private JRadioButton defRB;
	private JRadioButton allRB;
	
   /**
    * Load and save are enabled only in the All scope, and only when Environment.UNTRUSTED is
    * false.
    */
   private ActionButton loadButton;
   private ActionButton saveButton;
   private ActionButton resetToDefaultButton;
   
	/**
	 * Kept so setBondPanelEnabled can swap its titled border between the gray and the normal look.
	 */
	private JPanel      bondPanel;
	
	private FontAttrPanel atomFontPanel;
	
	/**
	 * Font baseline read from the document for the current scope; null, -1 and 0 mark an attribute
	 * on which the selected sets disagree.
	 */
	private String defaultFontName;
	private int defaultFontStyle;
	private double defaultFontSizeVal;
	
	/**
	 * Thickness currently shown in bondThicknessTF; 0 means no uniform value was found.
	 */
	private double bondThicknessVal;
	/**
	 * Copy of bondThicknessVal taken at the end of initDefaultBondThickness; applyChanges treats
	 * any difference as an edit.
	 */
	private double defaultBondTVal;
	private JTextField bondThicknessTF;
	private JLabel bondThicknessLabel;
	
	/**
	 * Atom label color read from the document for the current scope; null stands for "no set
	 * color".
	 */
	private Color defaultColorVal; // for atom color (may be null)
	private JButton bondcolorButton;
	private JButton bondResetButton;
	private JLabel bondcolorLabel;
	/**
	 * Bond color currently chosen; null means no explicit color, and applyChanges then leaves or
	 * resets set colors.
	 */
	private Color bondcolorVal;    // for bond color (may be null)
	/**
	 * Bond color read from the document, compared with bondcolorVal to detect a cleared color.
	 */
	private Color defaultBondcolorVal;
	
	/**
	 * True once the bond color label has received its asterisk marker, so setProp is applied to it
	 * at most once.
	 */
	private boolean bondcolorSet = false;
	
	/**
	 * Set by the reset-to-default action and cleared by the scope buttons; it lets applyChanges
	 * reset set colors even when both bond color fields are null.
	 */
	private boolean isResetToDefault = false;
     
   /**
	 * Constructs a FormatMoleculePanel. 
	 * @param sketchPanel the sketch panel
	 * @param obj SelectionMolecule, MolAtom or MolBond
	 * @param dialog parent dialog or null
	 */
	public FormatMoleculePanel(SketchPanel sketchPanel, Object obj, JDialog dialog) {
		this.sketchPanel = sketchPanel;
		
		// Normalizes the argument so the rest of the class only deals with selMol; a lone atom or
		// bond becomes a one-element selection.
		if(obj instanceof SelectionMolecule){ 
			this.selMol = (SelectionMolecule)obj;
		}else if(obj instanceof MolAtom){
			selMol = new SelectionMolecule();
			selMol.add((MolAtom)obj);
		}else if(obj instanceof MolBond){
			selMol = new SelectionMolecule();
			selMol.add((MolBond)obj);		
		}else {
			// Any other argument, including null, gives an empty selection, which disables the
			// Selected scope in init.
			selMol = new SelectionMolecule();
		}
		this.dialog = dialog;	
		// Must run after selMol and dialog are assigned, since building the panels reads both.
		init();
	}
         
	/**
	 * @see beldetia.marvin.util.CallbackIface#callback(String, Object)
	 */      
	public Object callback(String command, Object obj) {
		// Expects an Object[] of at least six entries: family, style string, Double size, atom
		// color, Double thickness, bond color; other commands and a null argument are ignored.
		if(command.equals("loadAttrPanels") && obj != null){
			Object[] tmpObj = (Object[])obj;
			String fontFamily = (String)tmpObj[0];
			atomFontPanel.setSelectedFontFamily(fontFamily);
			String fontStyle = (String)tmpObj[1];
			atomFontPanel.setSelectedStyleStr(fontStyle);
			// The size goes through intValue, so a fractional size is truncated before being
			// shown, e.g. 12.7 becomes 12.0.
			double fontSize = ((Double)tmpObj[2]).intValue();
			atomFontPanel.setSelectedSize(fontSize);
			if(tmpObj[3] != null){
				Color color = null;
				if(tmpObj[3] instanceof String){
					// Color.getColor looks up a system property with that name and gives null when
					// none exists, which here means no text color.
					color = Color.getColor((String)tmpObj[3]);
				}
				else if(tmpObj[3] instanceof Integer){
					// An Integer is taken as a packed RGB value, the form the save action writes
					// for an explicit color.
					int rgb = ((Integer)tmpObj[3]).intValue();
					color = new Color(rgb);
				}
				atomFontPanel.setTextColorProp(color);
			}
			else atomFontPanel.setTextColorProp(null);
			// The thickness field and bondThicknessVal are updated together so applyChanges sees
			// the loaded value.
			double thickness = ((Double)tmpObj[4]).doubleValue();
			bondThicknessVal = thickness;
			bondThicknessTF.setText(String.valueOf(thickness));
			if(tmpObj[5] != null){
				Color color = null;
				if(tmpObj[5] instanceof String){
					color = Color.getColor((String)tmpObj[5]);
				}
				else if(tmpObj[5] instanceof Integer){
					int rgb = ((Integer)tmpObj[5]).intValue();
					color = new Color(rgb);
				}
				// setBondColorProp also marks the bond color label with an asterisk the first
				// time.
				setBondColorProp(color);
			}
			else setBondColorProp(null);
		}
		// The callback never returns a value to the caller.
		return null;
	}
	
	/**
	 * Initializes this panel.
	 */
   private void init() {
   		Container parent;
   		for (parent = sketchPanel; null != parent
   			 && !(parent instanceof Window); parent = parent.getParent()) {
   		}
	  
		ResourceBundle res = RESOURCES;
   	
   	
		// Outer layout holds a single column panel (sPanel1) with the scope rows and the molecule
		// panel stacked top to bottom.
		java.awt.GridBagLayout gridbaglayout2 = new java.awt.GridBagLayout();
		this.setLayout(gridbaglayout2);
		GridBagConstraints gridbagconstraint2 = 
			SwingUtil.createTopLeftConstraints();
		gridbagconstraint2.weightx = 0;
		gridbagconstraint2.weighty = 0;
		gridbagconstraint2.insets.top = 2;
		gridbagconstraint2.insets.left = 5;
		gridbagconstraint2.insets.right = 5;
		gridbagconstraint2.insets.bottom = 1;
		gridbagconstraint2.gridy++;
		gridbagconstraint2.anchor = GridBagConstraints.NORTHWEST;
	  
		JPanel sPanel1 = new JPanel();
		GridBagLayout gridbaglayout3 = new java.awt.GridBagLayout();
		sPanel1.setLayout(gridbaglayout3);
		GridBagConstraints gridbagconstraint3 = 
			SwingUtil.createTopLeftConstraints();
		gridbagconstraint3.weightx = 0;
		gridbagconstraint3.weighty = 0;
		gridbagconstraint3.insets.top = 2;
		gridbagconstraint3.insets.left = 5;
		gridbagconstraint3.insets.right = 5;
		gridbagconstraint3.insets.bottom = 1;
		gridbagconstraint3.gridy++;
		gridbagconstraint3.anchor = GridBagConstraints.NORTHWEST;
		//------------ SelectedPanel panel together with its elements ------------
		JPanel sPanel3 = new JPanel();
		GridBagLayout gridbaglayout5 = new java.awt.GridBagLayout();
		sPanel3.setLayout(gridbaglayout5);
		GridBagConstraints gridbagconstraint5 = 
			SwingUtil.createTopLeftConstraints();
		gridbagconstraint5.fill = GridBagConstraints.BOTH;
		gridbagconstraint5.insets.top = 8;
		gridbagconstraint5.insets.bottom = 0;
		gridbagconstraint5.weightx = 1.0;
		gridbagconstraint5.weighty = 1.0;
	  
		// Selected is preselected only when there is something selected; otherwise Default starts
		// selected.
		boolean active = 
			selMol != null ? selMol.isEmpty() == false : false;
		sPanel3.add(selRB = createRadioButton("Selected", active, "select", 
			"SelectedText"));
		gridbagconstraint5.gridy++;
		gridbaglayout5.setConstraints(selRB, gridbagconstraint5);
		// With an empty selection the Selected scope cannot be chosen at all.
		selRB.setEnabled(active);
	  
		sPanel3.add(defRB = createRadioButton("Default", !active, "default", 
			"DefaultText"));
		gridbagconstraint5.gridy++;
		gridbaglayout5.setConstraints(defRB, gridbagconstraint5);
		sPanel1.add(sPanel3);
		gridbaglayout3.setConstraints(sPanel3, gridbagconstraint3);
	  
		//------------ AllPanel panel together with its elements ------------
		JPanel sPanel4 = new JPanel();
		GridBagLayout gridbaglayout6 = new java.awt.GridBagLayout();
		sPanel4.setLayout(gridbaglayout6);
		GridBagConstraints gridbagconstraint6 = 
			SwingUtil.createTopLeftConstraints();
		gridbagconstraint6.fill = GridBagConstraints.BOTH;
		gridbagconstraint6.insets.right = 15;
	  
		// All is never preselected, so the load and save buttons built next start disabled.
		sPanel4.add(allRB = createRadioButton("All", false, "all", "AllText"));
		gridbaglayout6.setConstraints(allRB, gridbagconstraint6);
	  
		gridbagconstraint6.gridx++;
		// addLoadSavePanel reads the state of selRB and defRB, so both must exist before this
		// call.
		JPanel lsPanel = addLoadSavePanel(sPanel4);
		gridbaglayout6.setConstraints(lsPanel, gridbagconstraint6);
	  
		sPanel1.add(sPanel4);
		gridbagconstraint3.insets.top = 5;
		gridbagconstraint3.gridy++;
		gridbaglayout3.setConstraints(sPanel4, gridbagconstraint3);
		
		// Grouping is done after the buttons are built; until then each keeps its own initial
		// state, and exactly one of selRB and defRB was created selected.
		ButtonGroup bg = new ButtonGroup();
		bg.add(selRB);
		bg.add(defRB);
		bg.add(allRB);
		// Molecule panel with its components
		gridbagconstraint3.insets.top = 13;
		gridbagconstraint3.gridy++;
		// Building the molecule panel is what fills the default* and bond fields, so they are
		// valid once init returns.
		JPanel sPanel2 = createMoleculePanel();
		gridbaglayout3.setConstraints(sPanel2, gridbagconstraint3);
	  
		sPanel1.add(sPanel2);
		this.add(sPanel1);
		gridbaglayout2.setConstraints(this, gridbagconstraint2);
   }
   
   /**
	 * Creates radiobuttons
	 * @param label resource key of the radiobutton's text
	 * @param hasSelection initial selection state of the radiobutton
	 * @param actionCommand name of the radiobutton's action
	 * @param id resource key of the tooltip
	 * @return JRadioButton
	 */   
   private JRadioButton createRadioButton(String label, boolean hasSelection, String actionCommand, String id) {
		ResourceBundle res = RESOURCES;
		JRadioButton rButton;
		// A missing resource key makes getString throw MissingResourceException.
		rButton = new JRadioButton(res.getString(label), hasSelection);
      // actionPerformed dispatches on this command string, so the values passed in must match its
      // branches.
      rButton.setActionCommand(actionCommand);
      rButton.addActionListener(this);
      rButton.setToolTipText(res.getString(id));
      return rButton;
   }
   
	/**
	 * Creates a subpanel with a load and a save button.
	 * @param panel JPanel to attach the load/save subpanel to
	 * @return a subpanel with the load and save buttons
	 */
   private JPanel addLoadSavePanel(JPanel panel) {
		JPanel subPanel = new JPanel();
		panel.add(subPanel);
		GridBagConstraints gridbagcon= SwingUtil.createTopLeftConstraints();
	  
		GridBagLayout gridbaglay3;
		subPanel.setLayout(gridbaglay3 = new GridBagLayout());
		gridbagcon.fill = gridbagcon.BOTH;
		gridbagcon.insets.left = 20;
		gridbagcon.weightx = 1.0;
		gridbagcon.weighty = 1.0;
		gridbagcon.gridx = 0;
		gridbagcon.gridy = 0;
	  
		MAction action = new MAction("load", RESOURCES.getString("LoadStyle"));
		action.addActionListener(this);
		MAction action2 = new MAction("save", RESOURCES.getString("SaveStyle"));
		action2.addActionListener(this);
		// Saving is switched off in an untrusted environment, whatever scope is chosen.
		action2.setEnabled(!Environment.UNTRUSTED);
	  
		gridbaglay3.setConstraints(subPanel.add(loadButton = new ActionButton(action)),
			gridbagcon);
		loadButton.setToolTipText(RESOURCES.getString("LoadButtonText"));
		gridbagcon.gridx++;
		gridbaglay3.setConstraints(subPanel.add(saveButton = 
			new ActionButton(action2)), gridbagcon);
		saveButton.setToolTipText(RESOURCES.getString("SaveButtonText"));
	  
		// Load and save apply only to the All scope; when the panel opens one of the other two
		// buttons is selected, so they start disabled.
		if(selRB.isSelected() || defRB.isSelected()) {
	 		loadButton.setEnabled(false);
			saveButton.setEnabled(false);
	  	} else {
			loadButton.setEnabled(!Environment.UNTRUSTED);
			saveButton.setEnabled(!Environment.UNTRUSTED);
	  	}
		return subPanel;
   }
   
	/**
	 * Creates molecule panel.
	 * @return the molecule panel with its components
	 */
   private JPanel createMoleculePanel() {
		//------------------------- Molecule panel ---------------------------
		JPanel sPanel21 = SwingUtil.createSubPanel(RESOURCES.getString("Molecule"));
		GridBagLayout gridbaglayout7 = new java.awt.GridBagLayout();
		sPanel21.setLayout(gridbaglayout7);
		GridBagConstraints gridbagconstraint7 = 
			SwingUtil.createTopLeftConstraints();
		gridbagconstraint7.fill = GridBagConstraints.BOTH;
		gridbagconstraint7.insets.right = 5;
		gridbagconstraint7.insets.left = 5;
		gridbagconstraint7.insets.bottom = 5;
		JPanel atomsLabelPanel;
		// A bond selection leaves the atom fields at their initial values and disables the atom
		// controls, while an atom selection builds the bond panel without reading the document and
		// then greys it out.
		if(selMol.isBond() == true) {
			atomsLabelPanel = createAtomsLabelPanel(false);
			bondPanel = createBondsPanel(true);
		} else if(selMol.isAtom() == true) {
			atomsLabelPanel = createAtomsLabelPanel(true);
			bondPanel = createBondsPanel(false);
			// Has to come after createBondsPanel because it touches bondPanel and the bond widgets
			// it creates.
			setBondPanelEnabled(false);
		} else {
			atomsLabelPanel = createAtomsLabelPanel(true);
			bondPanel = createBondsPanel(true);	
		}
		gridbagconstraint7.gridy++;
		gridbaglayout7.setConstraints(atomsLabelPanel, gridbagconstraint7);
		sPanel21.add(atomsLabelPanel);
		gridbagconstraint7.insets.top = 3;
		gridbagconstraint7.gridy++;
		gridbaglayout7.setConstraints(bondPanel, gridbagconstraint7);
		sPanel21.add(bondPanel);
		// Reset-to-default is handled in actionPerformed and only changes the widgets until
		// applyChanges runs.
		MAction action3 = new MAction("resetToDefault", RESOURCES.getString("ResetToDefault"));
		action3.addActionListener(this);
		gridbagconstraint7.gridy++;
		gridbagconstraint7.fill = GridBagConstraints.NONE;
		gridbagconstraint7.anchor = GridBagConstraints.EAST;
		gridbagconstraint7.insets.right = 5;
		gridbaglayout7.setConstraints(sPanel21.add(resetToDefaultButton = 
			new ActionButton(action3)), gridbagconstraint7);
		resetToDefaultButton.setToolTipText(RESOURCES.getString("ResetToDefaultButtonText"));
		return sPanel21; 
   }
     
	/**
	 * Creates fonts panel that contains the elements of the molecule.
	 * @param flag true if the atom settings shall be initialized and editable, else false
	 * @return the atoms' panel
	 */
   private JPanel createAtomsLabelPanel(boolean flag) {
		ResourceBundle res = RESOURCES;
		
		// With an empty selection the flags become false, so the fonts and color come from the
		// default set 0 instead.
		if(flag == true) {
	 		initDefaultFonts(!selMol.isEmpty());
	 		initDefaultColor(true, !selMol.isEmpty());
		}
		
		JColorChooser cc = sketchPanel.getForegroundColorChooser();
		// When flag is false no initialization ran, so the panel receives the fields' current
		// values; the size is truncated to an int here.
		atomFontPanel = new FontAttrPanel(res.getString("Atoms"), 
			2, defaultFontName, defaultFontStyle, 
			(int)defaultFontSizeVal, defaultColorVal, null, cc);
		
		atomFontPanel.setFontFamilyLabel(res.getString("baseFontLabel"));
		atomFontPanel.setSizeLabel(res.getString("fontScaleLabel"));
		atomFontPanel.setSizeToolTip(res.getString("fontScaleToolTip"));
		// The panel is still built and assigned, so later code can call atomFontPanel without a
		// null check.
		if(flag == false) atomFontPanel.setPanelEnabled(false);
		return atomFontPanel;
   }
   
	/**
	 * Creates the bonds' panel.
	 * @param flag true if the bond defaults shall be initialized, else false
	 * @return panel with components that enable to change the bonds' attr
	 */
   private JPanel createBondsPanel(boolean flag) {
		JPanel sPanel2 = SwingUtil.createSubPanel(RESOURCES.getString("Bonds"));
		GridBagConstraints gridbagcon = SwingUtil.createTopLeftConstraints();
	  
		GridBagLayout gridbaglay;
		sPanel2.setLayout(gridbaglay = new GridBagLayout());
		gridbagcon.fill = gridbagcon.BOTH;
		gridbagcon.gridheight = 3;
		gridbagcon.weightx = 1.0;
		gridbagcon.weighty = 1.0;
		gridbagcon.gridx = 0;
		gridbagcon.gridy = 0;
	  
		// Thickness controls go in the first column and the color controls in the next; both
		// builders read the fields that their own initialization just set.
		JPanel panelTh = createBondsThicknessPanel(flag);
		gridbaglay.setConstraints(sPanel2.add(panelTh), gridbagcon);
		gridbagcon.gridx ++;
		JPanel panelCol = createBondsColorsPanel(flag);
		gridbaglay.setConstraints(sPanel2.add(panelCol), gridbagcon);
	  
		return sPanel2;
   }
   
	/**
	 * Creates the bonds' thickness panel.
	 * @param flag true if the default thickness shall be initialized
	 * @return the bonds' thickness panel
	 */
   private JPanel createBondsThicknessPanel(boolean flag) { 
		// Without initialization bondThicknessVal keeps its earlier value, 0.0 for a fresh panel,
		// and that is what the field shows.
		if(flag == true) initDefaultBondThickness(!selMol.isEmpty());
		
		ResourceBundle res = RESOURCES;
		JPanel thPanel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		thPanel.setLayout(gridbag);
		GridBagConstraints gbc;
		gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;
	  
		bondThicknessLabel = new JLabel(res.getString("Thickness"));
		gridbag.setConstraints(thPanel.add(bondThicknessLabel),
			 gbc);
		
		bondThicknessTF = new JTextField(5);
		thPanel.add(bondThicknessTF);
		bondThicknessTF.setText(String.valueOf(bondThicknessVal));
		// Typed values are checked and copied into bondThicknessVal only when the field loses
		// focus.
		bondThicknessTF.addFocusListener(this);
	  
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gridbag.setConstraints(bondThicknessTF, gbc);
	  
		return thPanel;
   }
   
	/**
	 * Creates the bonds' colors panel.
	 * @param flag true if the default bond color shall be initialized
	 * @return the bonds' colors panel
	 */
   private JPanel createBondsColorsPanel(boolean flag) {
		// Only the bond color fields are reset here; the atom color read earlier is kept.
		if(flag == true) initDefaultColor(false, !selMol.isEmpty());
	  
		ResourceBundle res = RESOURCES;
		JPanel colPanel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		colPanel.setLayout(gridbag);
		GridBagConstraints gbc;
		gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.right = 10;
	  
		bondcolorLabel = new JLabel(res.getString("Colors"));
		gridbag.setConstraints(colPanel.add(bondcolorLabel),
			 gbc);
	  
		gbc.gridx++;
		// The button fires the "bondcolor" command handled by actionPerformed, which opens the
		// chooser.
		bondcolorButton = FontAttrPanel.createColorChooser(this, "bondcolor",
			 bondcolorVal);
		// The label has not been marked yet for this panel, so the next setBondColorProp adds the
		// asterisk.
		bondcolorSet = false;
		
		gridbag.setConstraints(colPanel.add(bondcolorButton),
			 gbc);
	  
		gbc.gridx++;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		bondResetButton = createResetButton("bondreset", "colorResetToolTip"); 
		gridbag.setConstraints(colPanel.add(bondResetButton),
			 gbc);
	  
		return colPanel;
   }
   
   /**
	 * Sets BondPanel's enable state.
	 * @param state panel's enabled state
	 */
   private void setBondPanelEnabled(boolean state) {
		ResourceBundle res = RESOURCES;
		
		// JPanel.setEnabled does not pass down to children, so each bond widget is switched one by
		// one below.
		bondPanel.setEnabled(state);
		if(state == false) {
	 		// When disabled the title is redrawn in gray with the same 0,5,5,5 inner padding.
	 		bondPanel.setBorder(BorderFactory.createCompoundBorder(
		   		BorderFactory.createTitledBorder(null, res.getString("Bonds"), 
		   			TitledBorder.LEADING, TitledBorder.TOP,
		   		null, Color.gray), BorderFactory.createEmptyBorder(0,5,5,5)));		  
		}else {
	 		SwingUtil.decorateSubPanel(bondPanel, res.getString("Bonds"));
		}
	  
		bondThicknessLabel.setEnabled(state);
		bondThicknessTF.setEnabled(state);
		bondcolorButton.setEnabled(state);
		bondcolorLabel.setEnabled(state);
		bondResetButton.setEnabled(state);
   }
	
	/**
	 * Gets or initializes the default font settings for the panel.
	 * @param flag true if the selection's fonts shall be used, false if the
	 * default set's font shall be used
	 */ 
	private void initDefaultFonts(boolean flag){
		
		// Each attribute starts at its "unknown" marker and keeps it unless a uniform value is
		// found.
		UserSettings us = sketchPanel.getUserSettings();
		MDocument doc = sketchPanel.getEditor().getDocument();
		defaultFontName = null;
		defaultFontStyle = -1;
		defaultFontSizeVal = 0;	
		// The default scope reads set 0; a selection scope with nothing selected keeps all three
		// markers.
		if(flag == false || selMol.isEmpty() == true) {
			if(flag == false) {
				if(doc.getAtomSetFont(0) != null) {
					defaultFontName = doc.getAtomSetFont(0).getFamily();
					defaultFontStyle = doc.getAtomSetFont(0).getStyle();
			  		defaultFontSizeVal = doc.getAtomSetFont(0).getSizeDouble();
				} else {
					defaultFontName = fontName(us.getAtomFont());
					defaultFontStyle = Font.PLAIN;
			  		// A set with no font of its own uses the user's atom font, plain, with size 12
			  		// scaled by atomSize/0.4, e.g. atomSize 0.5 gives 15.0.
			  		defaultFontSizeVal = 12*(us.getAtomSize() / 0.4);
				}
			}
			return;
		}
		MolAtom[] ma = selMol.getAtomArray();
		// The first atom's set is the reference against which the others are compared.
		int labelNum = ma[0].getSetSeq();
		int j = 1;
		boolean hasNotDifferences = true;
		// Stops one step past the first atom in another set, e.g. set numbers [3,3,5,3] end with j
		// = 3 and ma[j-1] in set 5.
		for(;(j < ma.length) && (hasNotDifferences == true); j++) {
	 		if(ma[j].getSetSeq() != labelNum) hasNotDifferences = false;
		}
		
		if(hasNotDifferences == false) {
			// Collects the distinct set numbers from the first differing atom onward; atoms before
			// it all share the reference set, so none is missed.
			int[] set = new int[ma.length];
			set[0] = ma[j-1].getSetSeq();
			int setL = 1;
			for(int i = j; (i < ma.length); i++) {
	 			int k = 0;
				boolean hasSame = false;
				for(; (k < setL) && (hasSame == false); k++) {
		  			if(ma[i].getSetSeq() == set[k]) hasSame = true;
		  		}
				if(hasSame == false) set[setL++] = ma[i].getSetSeq();
			}
		  
			String name;
			int style;
			double size;
		  
			if(doc.getAtomSetFont(labelNum) != null) {
	 			name = doc.getAtomSetFont(labelNum).getFamily();
				style = doc.getAtomSetFont(labelNum).getStyle();
				size = doc.getAtomSetFont(labelNum).getSizeDouble();
			} else {
	 			name = fontName(us.getAtomFont());
				style = Font.PLAIN;
				size = 12*(us.getAtomSize() / 0.4);
			}  	
			boolean hasSameName = true;
			boolean hasSameStyle = true;
			boolean hasSameSize = true;
			// Every distinct set is compared with the reference font; the loop stops early once
			// all three attributes are known to differ.
			for(int i=0; (i < setL) && (hasSameName || hasSameStyle || hasSameSize); i++) {
				labelNum = set[i];
				if(doc.getAtomSetFont(labelNum) != null) {
					if(name.equals(doc.getAtomSetFont(labelNum).getFamily()) == false) {
						hasSameName = false;
					}
			  		if(style != doc.getAtomSetFont(labelNum).getStyle()) {
	 					hasSameStyle = false;
			  		}
			  		if(size != doc.getAtomSetFont(labelNum).getSizeDouble()) {
	 					hasSameSize = false;
					}
					}else {
					// A set without its own font is compared through the same user-setting font
					// used for the reference.
					if(name.equals(fontName(us.getAtomFont())) == false) {
						hasSameName = false;
					}
					if(style != Font.PLAIN) {
						hasSameStyle = false;
					}
					if(size != 12*(us.getAtomSize() / 0.4)) {
						hasSameSize = false;
					}
				}
			}
		  
			// Only attributes that agree across all sets are filled in, e.g. sets 3 and 5 sharing
			// a family but sized 12 and 15 keep the name and style and leave the size at 0.
			if(hasSameName == true) {
	 			defaultFontName = name;
			}  	
			if(hasSameStyle == true) {
		  		defaultFontStyle = style;
			}
			if(hasSameSize == true) {
		  		defaultFontSizeVal = size;
			}
			
		} else {
	 		if(doc.getAtomSetFont(labelNum) != null) {
	 			defaultFontName = doc.getAtomSetFont(labelNum).getFamily();
				defaultFontStyle = doc.getAtomSetFont(labelNum).getStyle();
				defaultFontSizeVal = doc.getAtomSetFont(labelNum).getSizeDouble();
			} else {
	 			defaultFontName = fontName(us.getAtomFont());
				defaultFontStyle = Font.PLAIN;
				defaultFontSizeVal = 12*(us.getAtomSize() / 0.4);
			}
		}
   }
   
	/**
	 * Gets or initializes the default color settings for the panel.
	 * @param isAtomic true if atoms shall be processed, else false
	 * @param flag true if the selection's colors shall be used, false if the
	 * default set's color shall be used
	 */ 
	private void initDefaultColor(boolean isAtomic, boolean flag){
		// isAtomic picks which fields are rewritten: the atom color, or the pair of bond colors;
		// the other kind is left as is.
		MDocument doc = sketchPanel.getEditor().getDocument();
	  
		if(isAtomic == true ) defaultColorVal = null;
		else {
	 		defaultBondcolorVal = null;
			bondcolorVal = null;
		}
		// The default scope takes set 0's color, which may itself be null; a selection scope with
		// nothing selected keeps null.
		if(flag == false || selMol.isEmpty() == true) {
			if(flag == false) {
				if(isAtomic == true && doc.getAtomSetColor(0) != null) {
					defaultColorVal = doc.getAtomSetColor(0);
				} else if(isAtomic == true && doc.getAtomSetColor(0) == null) {
					defaultColorVal = null;
				} else  if(isAtomic == false && doc.getBondSetColor(0) != null) {
					bondcolorVal = doc.getBondSetColor(0);
					defaultBondcolorVal = bondcolorVal;
				} else if(isAtomic == false && doc.getBondSetColor(0) == null) {
					bondcolorVal = null;
					defaultBondcolorVal = null;
				}
			}
			return;
		}
		MolAtom[] ma = selMol.getAtomArray();
		MolBond[] mb = selMol.getBondArray();
		// A selection without bonds leaves the bond colors null.
		if((isAtomic == false) && (mb.length == 0)) {
			return;
		}
		int labelNum = isAtomic == true ? ma[0].getSetSeq() : mb[0].getSetSeq();
		int j = 1;
		int length = isAtomic == true ? ma.length : mb.length;
		boolean hasNotDifferences = true;
		// Same scan as in initDefaultFonts: j ends just past the first atom or bond whose set
		// differs from the first one.
		for(; (j < length) && (hasNotDifferences == true); j++) {
	 		if(isAtomic == true) {
	 			if(ma[j].getSetSeq() != labelNum) hasNotDifferences = false;
			} else {
	 			if(mb[j].getSetSeq() != labelNum) hasNotDifferences = false;
			}
		}
		if(hasNotDifferences == true) {
			// When every element shares one set, that set's color is used, and a set without a
			// color leaves null.
			if((isAtomic == true) && (doc.getAtomSetColor(labelNum) != null)) {
	 			defaultColorVal = doc.getAtomSetColor(labelNum);
			} else if((isAtomic == false) && (doc.getBondSetColor(labelNum) != null)) {
	 			bondcolorVal = doc.getBondSetColor(labelNum);
				defaultBondcolorVal = bondcolorVal;
			}
		} else {
			int[] set = isAtomic == true ? new int[ma.length] : new int[mb.length];
			set[0] = isAtomic == true ? ma[j-1].getSetSeq() : mb[j-1].getSetSeq();
			int setL = 1;
			for(int i = j; (i < length); i++) {
	 			int k = 0;
				boolean hasSame = false;
				for(; (k < setL) && (hasSame == false); k++) {
		  			if(isAtomic == true) {
	 					if(ma[i].getSetSeq() == set[k]) hasSame = true;
		  			} else {
						if(mb[i].getSetSeq() == set[k]) hasSame = true;
		  			}
				}
				// Builds the distinct set numbers from the first differing element onward, as in
				// initDefaultFonts.
				if(hasSame == false) set[setL++] = isAtomic == true ? ma[i].getSetSeq() : mb[i].getSetSeq();
			}
		  
			Color col;
		  
			if(isAtomic == true ? doc.getAtomSetColor(labelNum) != null 
				: doc.getBondSetColor(labelNum) != null) {
	 			col = isAtomic == true ? doc.getAtomSetColor(labelNum)
		  				: doc.getBondSetColor(labelNum);
			} else 	{
				// If the reference set has no color, the mixed selection has no common color and
				// the fields stay null.
				return;
			}
		  
			// Unlike fonts, a set without a color is not replaced by a fallback: it counts as a
			// mismatch, so sets colored red and uncolored give null.
			boolean hasSameColor = true;
			for(int i=0; (i<setL) && hasSameColor; i++) {
				labelNum = set[i];
				if(isAtomic == true ? doc.getAtomSetColor(labelNum) != null
					 : doc.getBondSetColor(labelNum) != null) {
		  			if(isAtomic == true ? col.equals(doc.getAtomSetColor(labelNum)) == false 
		  				: col.equals(doc.getBondSetColor(labelNum)) == false) {          
						hasSameColor = false;
					}
				} else {
					hasSameColor = false;
				}
			}  
			if(hasSameColor == true) {
	 			if(isAtomic == true) {
	 				defaultColorVal = col;
	 			} else {
	 				bondcolorVal = col;
					defaultBondcolorVal = col;
				}
			}
		}
   }
   
	/**
	 * Gets or initializes the default bondThickness settings for the panel.
	 * @param flag true if the selection's thickness shall be used, false if
	 * the default set's thickness shall be used
	 */ 
	private void initDefaultBondThickness(boolean flag){
		UserSettings us = sketchPanel.getUserSettings();
		MDocument doc = sketchPanel.getEditor().getDocument();
		// Both values start at 0, which stays when no uniform thickness can be found.
		bondThicknessVal = 0;
		defaultBondTVal = 0;  	
		if(selMol.isEmpty() == false && flag == true) {
			MolBond[] mb = selMol.getBondArray();
			if(mb.length > 0) {
	 			int labelNum = mb[0].getSetSeq();
		  		boolean hasNotDifferences = true;
		  		int j = 1;
				for(;(j < mb.length) && (hasNotDifferences == true); j++) {
		  			if(mb[j].getSetSeq() != labelNum) hasNotDifferences = false;
				}
				if(hasNotDifferences == true) {
		  			// A stored thickness of 0 means the set follows the user's wire thickness, so
		  			// that value is shown in its place.
		  			if(doc.getBondSetThickness(labelNum) != 0) {
	 					bondThicknessVal =
							doc.getBondSetThickness(labelNum);
				  	} else {
		  				bondThicknessVal = us.getWireThickness();
					}
				} else {
					// Mixed sets: collect the distinct set numbers and keep the thickness only if
					// all of them resolve to the same value.
					int[] set = new int[mb.length];
					set[0] = mb[j-1].getSetSeq();
					int setL = 1;
					for(int i = j; (i < mb.length); i++) {
	 					int k = 0;
						boolean hasSame = false;
						for(; (k < setL) && (hasSame == false); k++) {
		  					if(mb[i].getSetSeq() == set[k]) hasSame = true;
						}
						if(hasSame == false) set[setL++] = mb[i].getSetSeq();
					}
					double thickness;
					if(doc.getBondSetThickness(labelNum) != 0) {
	 					thickness = doc.getBondSetThickness(labelNum);	 
					} else {
					thickness = us.getWireThickness(); 
					}
					boolean hasSameThickness = true;
					for(int i=0; (i<setL) && hasSameThickness; i++) {
						labelNum = set[i];
						if(doc.getBondSetThickness(labelNum) != 0) {
	 						if(thickness != doc.getBondSetThickness(labelNum)) {
								hasSameThickness = false;
							}
						} else {
							if(thickness != us.getWireThickness()) hasSameThickness = false;
						}
					}
					if(hasSameThickness == true) {
	 					bondThicknessVal = thickness;
					}
				}
			}
		}else if(flag == false) {
			if(doc.getBondSetThickness(0) != 0) {
	 			bondThicknessVal = doc.getBondSetThickness(0);	 
			} else {
				bondThicknessVal = us.getWireThickness(); 
			}
		}
		// The baseline starts equal to the shown value, so applyChanges sees no thickness edit
		// until the field changes.
		defaultBondTVal = bondThicknessVal;
   }
   
	/**
	 * Creates color's reset buttons.
	 * @param actionCommand name of the button's action
	 * @param id name for the tooltip in resources
	 * @return color's reset button
	 */  	
	private JButton createResetButton(String actionCommand, String id) {
		ResourceBundle res =  RESOURCES;
		JButton button;
	
		// Every reset button shows the same "Reset" text; only its command and tooltip differ.
		button = new JButton(res.getString("Reset"));
		button.setActionCommand(actionCommand);
		button.setToolTipText(res.getString(id));
		button.addActionListener(this);
		return button;
	}
  
	/**
	 * @param e the ActionEvent
	 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
   */ 
	public void actionPerformed(ActionEvent e) {
		Color col;
	
		String actionCommand = e.getActionCommand();
		if(actionCommand.equals("bondcolor")) {
			// A null result leaves the current bond color in place.
			col = chooseColor(bondcolorVal);
			if(col != null) setBondColorProp(col);
		}
		else if(actionCommand.equals("bondreset")) {
	 		// Clearing the bond color means "no explicit color"; applyChanges then sends the
	 		// selection back to set colors without one.
	 		setBondColorProp(null);
		}  
		else if(actionCommand.equals("select")) {
	 		// Any scope change cancels a pending reset to default.
	 		isResetToDefault = false;
			// Reloads the fields from the selection and refreshes only the controls that apply to
			// the kind of selection.
			if(selMol.isBond() == true) {
				initDefaultBondThickness(true);
				initDefaultColor(false, true);
				bondThicknessTF.setText(String.valueOf(bondThicknessVal));
		 		// setBondColor changes the color without marking the label, since this only
		 		// reloads stored values.
		 		setBondColor(defaultBondcolorVal);
		 		atomFontPanel.setPanelEnabled(false);
		 		setBondPanelEnabled(true);
			} else if(selMol.isAtom() == true) {
				initDefaultFonts(true);
				initDefaultColor(true, true);
		 		atomFontPanel.setSelectedFontFamily(defaultFontName);
		 		atomFontPanel.setSelectedStyle(defaultFontStyle);
		 		// The font panel takes an int size, so a fractional stored size is truncated.
		 		atomFontPanel.setSelectedSize((int)defaultFontSizeVal);
		 		atomFontPanel.setTextColor(defaultColorVal);
		 		atomFontPanel.setPanelEnabled(true);
		 		setBondPanelEnabled(false);
			} else {
				initDefaultFonts(true);
				initDefaultColor(true, true);
				initDefaultBondThickness(true);
				initDefaultColor(false, true);
				atomFontPanel.setSelectedFontFamily(defaultFontName);
		 		atomFontPanel.setSelectedStyle(defaultFontStyle);
		 		atomFontPanel.setSelectedSize((int)defaultFontSizeVal);
		 		atomFontPanel.setTextColor(defaultColorVal);
				bondThicknessTF.setText(String.valueOf(bondThicknessVal));
		 		setBondColor(defaultBondcolorVal);
		 		atomFontPanel.setPanelEnabled(true);
		 		setBondPanelEnabled(true);	
			}
			loadButton.setEnabled(false);
			saveButton.setEnabled(false);
		}
		else if(actionCommand.equals("default") 
			|| actionCommand.equals("all")) {
	 		
	 		// Default and All both show set 0's values and enable all controls; they differ only
	 		// in the load and save buttons.
	 		isResetToDefault = false;
	 		
	 		initDefaultFonts(false);
	 		initDefaultColor(true, false);
	 		initDefaultBondThickness(false);
	 		initDefaultColor(false, false);
	 		atomFontPanel.setSelectedFontFamily(defaultFontName);
			atomFontPanel.setSelectedStyle(defaultFontStyle);
			atomFontPanel.setSelectedSize((int)defaultFontSizeVal);
			atomFontPanel.setTextColor(defaultColorVal);
	  		
			bondThicknessTF.setText(String.valueOf(bondThicknessVal));
			setBondColor(defaultBondcolorVal);
			atomFontPanel.setPanelEnabled(true);
			setBondPanelEnabled(true);
			
			if(actionCommand.equals("default")) {
	 			loadButton.setEnabled(false);
				saveButton.setEnabled(false);
			} else if(actionCommand.equals("all")) {
	 			loadButton.setEnabled(!Environment.UNTRUSTED);
				saveButton.setEnabled(!Environment.UNTRUSTED);
			}
		}else if(actionCommand.equals("load")) {
	 		// The dialog module is loaded by name; a null result means it is unavailable, and the
	 		// action just returns.
	 		CallbackIface loader = (CallbackIface)MarvinModule.load("sketch.swing.LoadJournalStyleDialog", 
	 		this);
			if(loader == null) return;
			loader.callback("setSketchPanel", sketchPanel);
			// Passes this panel, which is a CallbackIface, to the dialog.
			loader.callback("setFormatMoleculePanel", this);
			loader.callback("show", null);	  
		}else if(actionCommand.equals("save")) {
	 		CallbackIface save = (CallbackIface)MarvinModule.load("sketch.swing.LoadSaveJSDialog", this);
			if(save == null) return;
			save.callback("setSketchPanel", sketchPanel);
			save.callback("setFormatMoleculePanel", this);
	  
			// Styles are saved in the style directory if there is one, otherwise in the dot
			// directory.
			File file = InstallStyles.getStyleDir();
			save.callback("setFile", (file != null) ? file : DotfileUtil.getDotDir());
	  
			// Array layout: command name, then family, style string, size as text (e.g. "12.0"),
			// atom color as packed RGB or "default", the thickness text as typed, and bond color
			// as RGB or "default".
			Object[] obj = new Object[7];
			obj[0] = "saveAs";
			obj[1] = atomFontPanel.getSelectedFontFamily();
			obj[2] = atomFontPanel.getSelectedStyleStr();
			obj[3] = new Double(atomFontPanel.getSelectedSize()).toString();
			if(atomFontPanel.getSelectedColor() != null) 
	 			obj[4] = new Integer(atomFontPanel.getSelectedColor().getRGB());
			else obj[4] = "default";
			obj[5] = bondThicknessTF.getText();
			if(bondcolorVal != null) 
	 			obj[6] = new Integer(bondcolorVal.getRGB());
			else obj[6] = "default";
			save.callback("setCommand", obj);
		} else if(actionCommand.equals("resetToDefault")) {
	 		// Flags the reset so applyChanges also resets set colors when no bond color is chosen.
	 		isResetToDefault = true;
	 		// For an atom selection the default* fields are reset along with the widgets, so
	 		// applyChanges compares against the reset values.
	 		if((selRB.isSelected()) && (selMol.isAtom())) {
				defaultFontName = fontName(MolPainterCommon.DEFAULT_BASE_FONT);
				atomFontPanel.setSelectedFontFamily(defaultFontName);
		 		defaultFontStyle = Font.PLAIN;
		 		atomFontPanel.setSelectedStyle(Font.PLAIN);
		 		defaultFontSizeVal = 12.0;
		 		atomFontPanel.setSelectedSize((int)defaultFontSizeVal);
		 		defaultColorVal = null;
				atomFontPanel.setTextColorProp(defaultColorVal);
	   		}else if((selRB.isSelected()) && (selMol.isBond())) {			
		 		// A bond selection gets the fixed thickness 0.064 and no explicit bond color.
		 		bondThicknessVal = 0.064;
				bondThicknessTF.setText(String.valueOf(bondThicknessVal));
		 		setBondColorProp(null);
	   		}else {			
				// In the other cases both the atom and bond controls are reset; the default* font
				// fields are left unchanged.
				atomFontPanel.setSelectedFontFamily(fontName(MolPainterCommon.DEFAULT_BASE_FONT));
		 		atomFontPanel.setSelectedStyle(Font.PLAIN);
		 		atomFontPanel.setSelectedSize(12.0);
		 		atomFontPanel.setTextColorProp(null);
		 		bondThicknessVal = 0.064;
				bondThicknessTF.setText(String.valueOf(0.064));
		 		setBondColorProp(null);						
	   		}
		}		
   }
   
	/**
	 * Choose color buttons actionPerformed method.
	 * @param oldColor the initially selected color
	 * @return the chosen color
	 */  
	private Color chooseColor(Color oldColor) {
		ResourceBundle res = RESOURCES;
		String title = res.getString("colorChooseDialogTitle");
	  
		JColorChooser cc = 
			sketchPanel.getForegroundColorChooser();
	  
		// The shared foreground chooser is shown with dialog as owner and oldColor as the starting
		// value.
		Color color = SwingUtil.showColorChooserDialog(
			dialog, title, oldColor, cc);
	  
		return color;  	
   }
   
   /**
    * Updates the bond color and the button's swatch without marking the label; does nothing before
    * the color button exists.
    */
   private void setBondColor(Color col) {
		if(bondcolorButton != null) {
			bondcolorVal = col;
			bondcolorButton.setBackground(col);
		}
   }
   
   /**
    * Like setBondColor, but also puts the asterisk on the bond color label the first time a color
    * is set this way.
    */
   private void setBondColorProp(Color col) {
		if(bondcolorButton != null) {
			bondcolorVal = col;
			bondcolorButton.setBackground(col);
			if(bondcolorSet == false) {
	 			bondcolorSet = true;
				setProp(bondcolorLabel);
			}
		}	
   }
   
   /**
    * Prefixes the label with a small asterisk inside HTML and repacks the enclosing window so the
    * wider label fits; a second call would nest the markup, which the callers' flags prevent.
    */
   static void setProp(JLabel label) {
		if(label != null) {
			String labelText = label.getText();
			label.setText("<html><small>*</small>" + labelText + "</html>");
			Window w = findWindow(label);
			if(w != null) w.pack();
		}
   }
   
   /**
    * Walks up the parent chain to the first Window, or returns null if the component is not inside
    * one.
    */
   private static Window findWindow(Component comp) {
		Component c;
		for(c = comp ;(c != null) && ((c instanceof Window) == false); 
			c = c.getParent());
		return (Window)c;
   }
   
   /**
	 * This method is used to apply the changes on the molecule.
    */
   void applyChanges(){
		
		if(selRB.isSelected()){
	  
			// Font sizes are compared as truncated ints, so 12.0 stored and 12 shown count as
			// unchanged.
			int selDouble =  
				new Double(defaultFontSizeVal).intValue();
		  
			int diff = 
				new Double(atomFontPanel.getSelectedSize()).intValue();
			
			// Atom sets are rewritten when the family, style or size differs from the baseline, or
			// when any explicit text color is chosen, and only if something is selected.
			if((atomFontPanel.getSelectedFontFamily() != defaultFontName
	  			 || atomFontPanel.getSelectedStyle() != defaultFontStyle
	  			 || diff != selDouble || atomFontPanel.getSelectedColor() != null)
	  			 && selMol.isEmpty() == false) {
	 			setAtomSets();
			} 
			// Atom colors go back to set colors without a color when a stored color was cleared in
			// the panel, or after reset-to-default with no bond color on either side.
			if((atomFontPanel.getSelectedColor() == null && defaultColorVal != null)
				 || ((bondcolorVal == null) && (defaultBondcolorVal == null) && (isResetToDefault == true))) {
	 			resetSetColor(true);
			}
			// Bonds are regrouped only for a thickness edit or an explicit bond color.
			if((bondThicknessVal != defaultBondTVal || bondcolorVal != null)
	  			 && selMol.isEmpty() == false) {
	 			setBondSets();
			}
			// The bond color reset follows setBondSets, for a bond color that was cleared, or
			// after reset-to-default with no bond color at all.
			if(((bondcolorVal == null) && (defaultBondcolorVal != null))
				 || ((bondcolorVal == null) && (defaultBondcolorVal == null) && (isResetToDefault == true))) {
	 			resetSetColor(false);
			}
		}
		  
		if(defRB.isSelected() == true) {
	 		setDefaultValues();
		}
		  
		if(allRB.isSelected() == true) {
	 		// All clears every set first, so the values written to set 0 then apply to the whole
	 		// molecule.
	 		clearAllTheSets();
			setDefaultValues();
		}
   }
   
	/**
	 * Clears all sets and moves every atom and bond into the default set.
	 */  
   private void clearAllTheSets() {  
		// Both the document's sets and the painter's set palette are cleared, then every atom and
		// bond is put back in set 0.
		sketchPanel.getEditor().getDocument().clearSets();
		sketchPanel.getEditor().getPainter().getCommon().clearSetPalette();
	  	
		Molecule mol = sketchPanel.getEditor().getMol();
		MolAtom[] ma = mol.getAtomArray();
		for(int i = 0; i< ma.length; i++){
	 		ma[i].setSetSeq(0);
		}
		MolBond[] mb = mol.getBondArray();
		for(int i = 0; i< mb.length; i++){
			mb[i].setSetSeq(0);
		}
   }
	
	/**
	 * Modifies the default set.
	 */  	
	private void setDefaultValues(){
		// A mixed selection can leave unknown markers (null family, style -1, size 0) in the
		// panel; then no default font is written and the user is told.
		if(atomFontPanel.getSelectedFontFamily()!=null && atomFontPanel.getSelectedStyle()!=-1 && atomFontPanel.getSelectedSize()!=0){
			
			// These locals hide the fields of the same name, so the fields are not changed here.
			String defaultFontName = atomFontPanel.getSelectedFontFamily();
			String nName = fontName(sketchPanel.getUserSettings().getAtomFont());
			double defaultFontSizeVal = 12.0 * sketchPanel.getUserSettings().getAtomSize() / 0.4;
			int selDouble =  
			 	new Double(defaultFontSizeVal).intValue();
			  
				int diff = 
			 		new Double(atomFontPanel.getSelectedSize()).intValue();
			
			// A font equal to the user setting (style 0 is Font.PLAIN, sizes as ints) is stored as
			// null, so set 0 goes on following the user's setting, e.g. atomSize 0.5 gives 15 and
			// a shown size of 15 writes null.
			if(defaultFontName.equals(nName) && atomFontPanel.getSelectedStyle() == 0  && diff == selDouble) {
	 			sketchPanel.getEditor().getDocument().setAtomSetFont(0, null);
			} else {
	 			Font font = atomFontPanel.getSelectedFont();
				MFont mfont;
				mfont = new MFont(font.getFamily(), font.getStyle(),
					font.getSize2D());
				sketchPanel.getEditor().getDocument().setAtomSetFont(0, mfont);
			}
		} else {
			JOptionPane.showMessageDialog(dialog,
				"All of the font fields should be set. Default font will not be created. ", 
				"Invalid value", JOptionPane.INFORMATION_MESSAGE);
		}
		
		if(atomFontPanel.getSelectedColor() != null) {
			sketchPanel.getEditor().getDocument().setAtomSetRGB(0, 
				atomFontPanel.getSelectedColor().getRGB());
		}
	
		else {
			// With no text color chosen, set 0 gets color mode 2 and its painter color is cleared;
			// mode 2 is what every colorless set gets in this file.
			sketchPanel.getEditor().getDocument().setAtomSetColorMode(0, 2);
			sketchPanel.getEditor().getPainter().getCommon().setAtomSetColor(0, null);
		}
		
		// A thickness of 0 is the "unknown" marker and leaves set 0's thickness as it is.
		if(bondThicknessVal != 0) {
	 		if(bondThicknessVal == sketchPanel.getUserSettings().getWireThickness()) {
				// Matching the wire thickness is stored as 0.0, the value every reader here takes
				// to mean "use the user setting".
				sketchPanel.getEditor().getDocument().setBondSetThickness(0, 0.0);
			} else {
				sketchPanel.getEditor().getDocument().setBondSetThickness(0, bondThicknessVal);
			}
		}
	
		// A null bond color gives set 0 color mode 2 and no painter color, as for atoms.
		if(bondcolorVal != null) {
			sketchPanel.getEditor().getDocument().setBondSetRGB(0, bondcolorVal.getRGB());
		}
	
		else {
			sketchPanel.getEditor().getDocument().setBondSetColorMode(0, 2);
			sketchPanel.getEditor().getPainter().getCommon().setBondSetColor(0, null);
		}	
   }
    
	/**
	 * Sets the atoms' sets.
	 */	
	private void setAtomSets(){
	 		
		MolEditor editor = sketchPanel.getEditor();
		MDocument doc = editor.getDocument();
		MolPainterCommon common = editor.getPainter().getCommon();
		MolAtom[] ma = selMol.getAtomArray();
		Color col = atomFontPanel.getSelectedColor();
		int labelNum;
	 		
	 	// One-set path: the family is unchanged, style and size both changed, and a color was
	 	// chosen, so all selected atoms get one set with the panel's font and color.
	 	if(atomFontPanel.getSelectedFontFamily() != null && atomFontPanel.getSelectedFontFamily().equals(defaultFontName)
			&& (atomFontPanel.getSelectedStyle() != defaultFontStyle) && (atomFontPanel.getSelectedSize() != defaultFontSizeVal) && col != null) {
	 		
			Font font = atomFontPanel.getSelectedFont();
			// An existing set with the same font and color is reused; otherwise a new label is
			// taken.
			labelNum = thereIsASetLike(font, col);
			if(labelNum < 0) {
	 			Vector belongTo = new Vector(ma.length);
				for(int i = 0; i < ma.length; i++) {
	 				belongTo.add(ma[i]);
				}
				// The selected atoms are passed so that labels used only by them count as free.
				labelNum = findAFreeFlag(true, belongTo);
				common.setAtomSetColor(labelNum, col);
				common.setAtomSetFont(labelNum, font);
				doc.setAtomSetRGB(labelNum, col.getRGB());
				MFont mfont;
				mfont = new MFont(font.getFamily(), font.getStyle(),
					font.getSize2D());
				doc.setAtomSetFont(labelNum, mfont);
				for(int i=0; i<ma.length; i++) {
	 				ma[i].setSetSeq(labelNum);
				}
			} else {
	 			for(int i=0; i<ma.length; i++) {
	 				ma[i].setSetSeq(labelNum);
				}   	
			}
		} else {
	 		// Grouping path: atoms are taken in groups that share the unchanged attributes, and
	 		// each group keeps those while getting the edited ones.
	 		Vector belongTo = new Vector(ma.length);
			for(int i = 0; i < ma.length; i++) {
	 			belongTo.add(ma[i]);
			}
	  		
			Vector sameVec;
			labelNum = -1;
			Font font;
			while(belongTo.isEmpty() == false) {
	 			// The first atom still waiting gives the set whose font and color are the
	 			// reference for this group.
	 			labelNum = ((MolAtom)belongTo.elementAt(0)).getSetSeq();
		 		if(doc.getAtomSetFont(labelNum) == null) {
	 				font = GraphicsUtil.newFont(fontName(sketchPanel.getUserSettings().getAtomFont()),
							Font.PLAIN, (float)(12.0 * sketchPanel.getUserSettings().getAtomSize() / 0.4));
	 			} else {
	 				font = doc.getAtomSetFont(labelNum).getAWTFont();
	 			}
		 		Color defColor = common.getAtomSetColor(labelNum, doc);
				if(defColor == null) {
	 				defColor = common.getForeground();
	 			}
		 			
		 		String name = null;
		 		// Each attribute the user left equal to the baseline is copied from the group's
		 		// font; an edited one stays at its "don't compare" marker and comes from the
		 		// panel.
		 		if(atomFontPanel.getSelectedFontFamily() != null && atomFontPanel.getSelectedFontFamily().equals(defaultFontName)) {
	 				name = font.getName();
	 			}
		 	
		 		int style = -1;
		 		if(atomFontPanel.getSelectedStyle() == defaultFontStyle) {
	 				style = font.getStyle();
	 			}
		 		double size = -1;
		 		if(atomFontPanel.getSelectedSize() == defaultFontSizeVal) {
	 				size = font.getSize();
	 			}	
			 	Color check = null;
		 		// With no explicit color chosen, atoms are also grouped by their current color, so
		 		// each group keeps it.
		 		if(col == null) {
	 				check = defColor;
	 			}
				// getSameAtoms removes the matching atoms from belongTo, which is how the loop
				// makes progress.
				sameVec = 	getSameAtoms(name, style, size, check, belongTo);
		 		Font mfont;
		 		if(name != null) {
	 				mfont = GraphicsUtil.newFont(font.getName(),
                          (style >= 0) ? font.getStyle()
                                        : atomFontPanel.getSelectedStyle(),
							(float)((size >= 0) ? font.getSize() : atomFontPanel
                                                          .getSelectedSize()));
		 		} else {
	 				mfont = GraphicsUtil.newFont(atomFontPanel.getSelectedFontFamily(),
							(style >= 0) ? font.getStyle()
                                                       : atomFontPanel.getSelectedStyle(),
							(float)((size >= 0) ? font.getSize() : atomFontPanel
                                                          .getSelectedSize()));
		 		}
		 	
		 		// Without a chosen color the group's own color is passed, so only the font
		 		// changes.
		 		changeAtomSetting(mfont, (col == null) ? defColor : col, sameVec);
			}
		}
   }
   
	/**
	 * Resets the atoms' or bonds' colors.
	 * @param isAtomic true if the atoms' colors shall be reset, false for the bonds' colors
	 */	
	private void resetSetColor(boolean isAtomic) {
		MDocument doc =	sketchPanel.getEditor().getDocument();
		MolAtom[] ma;
		
		// Nothing happens when nothing is selected, or for bonds when the selection has no bonds.
		if(selMol.isEmpty() == false) {
			ma = selMol.getAtomArray();
			MolBond[] mb = selMol.getBondArray();
			if((isAtomic == false) && (mb.length <= 0)) {
				return;
			}
			Vector belongTo = new Vector(ma.length);
			for(int i = 0; i < ma.length; i++) {
				belongTo.add(ma[i]);
			}
			Vector belongToB = new Vector(mb.length);
			for(int i = 0; i < mb.length; i++) {
				belongToB.add(mb[i]);
			}	 
			int labelNum;
			Vector sameVec;
			Font font;
			if(isAtomic == true) {
				// Atoms are grouped by their set's font alone (the color check is null) and each
				// group moves to a set with that font and no color.
				while(belongTo.isEmpty() == false) {
	 				labelNum = ((MolAtom)belongTo.elementAt(0)).getSetSeq();
					if(doc.getAtomSetFont(labelNum) == null) {
		 				font = GraphicsUtil.newFont(fontName(sketchPanel.getUserSettings().getAtomFont()),
							Font.PLAIN, (float)(12.0 * sketchPanel.getUserSettings().getAtomSize() / 0.4));
		 			} else {
		 				font = doc.getAtomSetFont(labelNum).getAWTFont();
		 			}
					sameVec = getSameAtoms(font.getName(), font.getStyle(), 
						font.getSize(), null, belongTo);
					changeAtomSetting(font, null, sameVec);
				}
			}else {
				double bondThicknessVal;
		 		// Bonds are grouped by their resolved thickness and moved to a set with that
		 		// thickness and no color.
		 		while(belongToB.isEmpty() == false) {
	 				labelNum = ((MolBond)belongToB.elementAt(0)).getSetSeq();
					bondThicknessVal = doc.getBondSetThickness(labelNum);
					if(bondThicknessVal == 0){
						bondThicknessVal = sketchPanel.getUserSettings().getWireThickness();
					}   	
					sameVec = getSameBonds(bondThicknessVal, null, belongToB);
					changeBondSetting(bondThicknessVal, null, sameVec);
				}
			}
		}	
   }
	
	/**
	 * Sets the bonds' sets.
	 */	
	private void setBondSets(){
		MolEditor editor = sketchPanel.getEditor();
		MDocument doc = editor.getDocument();
		MolPainterCommon common = editor.getPainter().getCommon();
		MolBond[] mb = selMol.getBondArray();
		int labelNum;
	 		
	 	// One-set path: both a thickness edit and an explicit color, so all selected bonds get one
	 	// set.
	 	if((bondThicknessVal != defaultBondTVal) && (bondcolorVal != null)) {
	 		
			labelNum = thereIsASetLike(bondThicknessVal, bondcolorVal);
			if(labelNum < 0) {
	 			Vector belongTo = new Vector(mb.length);
				for(int i = 0; i < mb.length; i++) {
	 				belongTo.add(mb[i]);
				}
				labelNum = findAFreeFlag(false, belongTo);
				common.setBondSetColor(labelNum, bondcolorVal);
				doc.setBondSetRGB(labelNum, bondcolorVal.getRGB());
				common.setBondSetLineThickness(labelNum, bondThicknessVal);
				doc.setBondSetThickness(labelNum, bondThicknessVal);
				for(int i=0; i<mb.length; i++) {
	 				mb[i].setSetSeq(labelNum);
				}
			} else {
	 			for(int i=0; i<mb.length; i++) {
	 				mb[i].setSetSeq(labelNum);
				}   	
			}
		} else {
	 		// Grouping path: bonds are handled in groups taken from the first bond still waiting,
	 		// as in setAtomSets.
	 		Vector belongTo = new Vector(mb.length);
			for(int i = 0; i < mb.length; i++) {
	 			belongTo.add(mb[i]);
			}
	  		
			Vector sameVec;
			double tmp;
			labelNum = -1;
			Color defColor;
			double thickness;
			while(belongTo.isEmpty() == false) {
	 			labelNum = ((MolBond)belongTo.elementAt(0)).getSetSeq();
		 		tmp = doc.getBondSetThickness(labelNum);
		 		if(tmp == 0){
	 				thickness = sketchPanel.getUserSettings().getWireThickness();
	 			} else {
	 				thickness = tmp;
	 			}
				defColor = doc.getBondSetColor(labelNum);
				if(defColor == null) {
	 				defColor = common.getForeground();
				}
		 		
		 		Color check = null;
		 		
		 		// thickness 0 means the thickness is not compared
		 		double compareThickness = thickness;

		 		// A thickness edit drops thickness from the grouping, since every group gets the
		 		// new value anyway.
		 		if(bondThicknessVal != defaultBondTVal)	{		
					compareThickness = 0.0;
				}

		 		// With no explicit color, grouping also matches the current color so each group
		 		// keeps it.
		 		if((bondcolorVal == null)) {
	 				check = defColor;
	 			}
		 		 
				sameVec = getSameBonds(compareThickness, check, belongTo);
		 	
		 		// Unchanged thickness keeps the group's own value; an edit applies
		 		// bondThicknessVal to every group.
		 		changeBondSetting(((compareThickness == thickness) ? thickness : bondThicknessVal),
		 			(bondcolorVal == null) ? defColor : bondcolorVal, sameVec);
			}
		}
   }
   
	/**
	 * Sets the atom's label and its color.
	 * @param font the new font
	 * @param col the new color
	 * @param sameVec atoms that the modification concerns to
	 */	
	private void changeAtomSetting(Font font, Color col, Vector sameVec){
		// Moves the given atoms into a set with this font and color, reusing a matching set or
		// creating one.
		MolEditor editor = sketchPanel.getEditor();
		MDocument doc = editor.getDocument();
		MolPainterCommon common = editor.getPainter().getCommon();
		int labelNum = thereIsASetLike(font, col);
		if(labelNum<0) {
			labelNum = findAFreeFlag(true, sameVec);
			// With no color chosen in the panel, a color equal to the painter's foreground is
			// stored as mode 2 rather than as an RGB value.
			if((atomFontPanel.getSelectedColor() == null) && (col != null) && col.equals(common.getForeground())) {
	 			doc.setAtomSetColorMode(labelNum, 2);
			} else if(col == null) {
	 			common.setAtomSetColor(labelNum, null);
				doc.setAtomSetColorMode(labelNum, 2);
			} else {
		 		common.setAtomSetColor(labelNum, col);
		 		doc.setAtomSetRGB(labelNum, col.getRGB());
			}
			// The font is written both to the painter palette and, as an MFont, to the document.
			common.setAtomSetFont(labelNum, font);
			doc.setAtomSetFont(labelNum, new MFont(font.getFamily(), font.getStyle(),
				font.getSize2D()));
		}
	
		// Empties sameVec while moving each atom into the chosen set.
		while(sameVec.isEmpty() == false) {
	 		((MolAtom)sameVec.remove(0)).setSetSeq(labelNum);
		}  	
   }
   
	/**
	 * Sets the bond's thickness and its color.
	 * @param thickness the new thickness
	 * @param col the new color
	 * @param sameVec bonds that the modification concerns to
	 */	
	private void changeBondSetting(double thickness, Color col, Vector sameVec){
		// Bond version of changeAtomSetting: reuses or creates a set with this thickness and
		// color, then moves the bonds into it.
		MolEditor editor = sketchPanel.getEditor();
		MDocument doc = editor.getDocument();
		MolPainterCommon common = editor.getPainter().getCommon();
		int labelNum = thereIsASetLike(thickness, col);
		
		if(labelNum<0) {
			labelNum = findAFreeFlag(false, sameVec);
			// With no bond color chosen, a color equal to the foreground is stored as mode 2
			// rather than as RGB.
			if((bondcolorVal == null) && (col != null) && col.equals(common.getForeground())) {
	 			doc.setBondSetColorMode(labelNum, 2);
			} else if(col == null) {
	 			common.setBondSetColor(labelNum, null);
				doc.setBondSetColorMode(labelNum, 2);
			} else {
		 		common.setBondSetColor(labelNum, col);
		 		doc.setBondSetRGB(labelNum, col.getRGB());
			}
			// Thickness goes to both the painter palette and the document so the drawing and the
			// saved data agree.
			common.setBondSetLineThickness(labelNum, thickness);
			doc.setBondSetThickness(labelNum, thickness);
		}
		// Empties sameVec while moving each bond into the chosen set.
		while(sameVec.isEmpty() == false) {
	 		((MolBond)sameVec.remove(0)).setSetSeq(labelNum);
		}  	
   }
   
	/**
	 * Returns a free set label number.
	 * @param isAtomic true if an atom set is needed, false for a bond set
	 * @param belongTo uses these belongs information to free a label if it is necessary
	 * @return a label number that may by used to create a new default set
	 */
	private int findAFreeFlag(boolean isAtomic, Vector belongTo) {
	 	// Search starts at 1 because 0 is the default set.
	 	int labelNum = 1;
	 	MolBond[] mb; 
	 	MolAtom[] ma;
	 	boolean[] usedFlag = null;
		MolEditor editor = sketchPanel.getEditor();
		Molecule mol = editor.getMol();
	 	if(isAtomic == true) {
	 		// Labels run from 0 to 63; a label counts as used only if an atom outside belongTo
	 		// carries it, so the moved atoms' own sets can be taken again.
	 		usedFlag = new boolean[64];
			ma = mol.getAtomArray();
			for(int i = 0; i < ma.length; i++) {
		  		if(belongTo.contains(ma[i]) == false) {
		 			usedFlag[ma[i].getSetSeq()] = true;
				}
			}
	  	} else {
		  	usedFlag = new boolean[64];
		  	mb = mol.getBondArray();
	 		for(int i = 0; i < mb.length; i++) {
		  		if(belongTo.contains(mb[i]) == false) {
		 			usedFlag[mb[i].getSetSeq()] = true;
				}
			}
		}
	 	while((labelNum < usedFlag.length) && (usedFlag[labelNum] == true)) {
	 		labelNum++;
		}
	 	// The chosen label gets color mode 2 and no painter color, so it starts without a color
	 	// until the caller writes one.
	 	if(usedFlag[labelNum] == false) {
			if(isAtomic == true) {
				editor.getDocument().setAtomSetColorMode(labelNum, 2);
				editor.getPainter().getCommon().setAtomSetColor(labelNum, null);
			} else {
				editor.getDocument().setBondSetColorMode(labelNum, 2);
				editor.getPainter().getCommon().setBondSetColor(labelNum, null);
			}
			return labelNum;
		}
	
	 return -1;
	}
	
	/**
	 * Is there or not an atoms' set with these parameters.
	 * @param font which is used to compare the sets
	 * @param col color to compare it with the sets' color
	 * @return the set's label if there is a set, otherwise -1
	 */
	private int thereIsASetLike(Font font, Color col) {
		// Returns the first of the 64 atom sets whose font and color both match.
		MDocument doc = sketchPanel.getEditor().getDocument();	
		Font tmp;
		Color tmpC;
	
		for(int i = 0; i < 64; i++) {
			tmpC = doc.getAtomSetColor(i);
			tmp = (doc.getAtomSetFont(i) == null) ? null
					: doc.getAtomSetFont(i).getAWTFont();
			// Set 0 without a font stands for the user's default font, so a request for that font
			// can match it.
			if(i == 0 && tmp == null) {
	 				tmp = GraphicsUtil.newFont(fontName(sketchPanel.getUserSettings().getAtomFont()),
						Font.PLAIN, (float)(12.0 * sketchPanel.getUserSettings().getAtomSize() / 0.4));
	 		}	
			// The first set after 0 that has no font ends the search with -1, so sets past that
			// gap are not checked.
			if(tmp == null) {
		  		return -1;
			}	
			// A match needs an equal Font (name, style and size) and either both colors null or
			// both present and equal.
			if(tmp.equals(font) && col == null && tmpC == null) {
	 			return i;
			} else if(tmp.equals(font) && col != null && tmpC != null
				 && tmpC.equals(col)) { 
				return i;
			}
		}
		return -1;
   }
   
	/**
	 * Is there or not an bonds' set with these parameters.
	 * @param bondThickness which is used to compare the sets
	 * @param col color to compare it with the sets' color
	 * @return the set's label if there is a set, otherwise -1
	 */
	private int thereIsASetLike(double bondThickness, Color col) {
		// Returns the first of the 64 bond sets whose resolved thickness and color match exactly.
		MolEditor editor = sketchPanel.getEditor();
		MDocument doc = editor.getDocument();	
		double tmp;
		Color tmpC;
	
		for(int i = 0; i < 64; i++) {
			tmpC = doc.getBondSetColor(i);
			// A set without a color is compared as the painter's foreground, so a requested color
			// equal to it matches an uncolored set.
			if(tmpC == null){
				tmpC = editor.getPainter().getCommon().getForeground();
			} 
			tmp = doc.getBondSetThickness(i);
			// A stored thickness of 0 is compared as the user's wire thickness.
			if(tmp == 0){
				tmp = sketchPanel.getUserSettings().getWireThickness();
			}	
			if(tmp == bondThickness) {
				if(col == null && tmpC == null) {
	 				return i;
				} else {
					if(tmp == bondThickness && tmpC == null){
						tmpC = editor.getPainter().getCommon().getForeground();
					}
					if(tmp == bondThickness && col != null && tmpC.equals(col)) {
		  				return i;
					}
				}
			}
		}
		return -1;
   }
   
	/**
	 * Finds the atoms which have the same label and color. 
	 * @param name which is used to compare the sets
	 * @param style which is used to compare the sets
	 * @param size which is used to compare the sets
	 * @param defColor color to compare it with the atoms' color
	 * @param belongTo the atoms which are checked
	 * @return the found atoms
	 */
	private Vector getSameAtoms(String name, int style, double size, Color defColor, Vector belongTo) {
		// A null name, a negative style or size, or a null defColor turns that check off.
		Vector sameVec = new Vector();
		MolEditor editor = sketchPanel.getEditor();
		MDocument doc = editor.getDocument();
		Font f;
		Color col;
		int labelNum;
	 		
		int i=0;
		boolean areDifferences = false;
		// Matching atoms are moved out of belongTo, so the caller's vector shrinks; i only
		// advances on a mismatch, because remove shifts the next atom into slot i.
		while(i < belongTo.size()) {
	 		labelNum = ((MolAtom)belongTo.elementAt(i)).getSetSeq();
	 		areDifferences = false;
	 		if(doc.getAtomSetFont(labelNum) == null) {
	 			// Sets without a font use the same user-setting font as everywhere else in this
	 			// panel.
	 			f = GraphicsUtil.newFont(fontName(sketchPanel.getUserSettings().getAtomFont()),
						Font.PLAIN, (float)(12.0 * sketchPanel.getUserSettings().getAtomSize() / 0.4));
	 		} else {
	 			f = doc.getAtomSetFont(labelNum).getAWTFont();
	 		}
		 	col = doc.getAtomSetColor(labelNum);
		 	if(col == null) {
	 			col = editor.getPainter().getCommon().getForeground();
	 		}
		 	if(name != null && f.getName().equals(name) == false) {
	 			areDifferences = true;
	 		}
		 	if(style >= 0 && f.getStyle() != style) {
	 			areDifferences = true;
	 		}
		 	// Font.getSize is an int, so a fractional size is compared after truncation.
		 	if(size >= 0 && f.getSize() != size) {
	 			areDifferences = true;
	 		}
		 	if(defColor != null && col.equals(defColor) == false) {
	 			areDifferences = true;
	 		}
		 	if(areDifferences == false) {
	 			sameVec.addElement(belongTo.remove(i));
	 		} else i++;
	 	}
		return sameVec;
   }
		
	
	/**
	 * Finds the bonds which have the same thickness and color. 
	 * @param bondthickness which is used to compare the sets
	 * @param defColor color to compare it with the bonds' color
	 * @param belongTo the bonds which are checked
	 * @return the found bonds
	 */
	private Vector getSameBonds(double bondthickness, Color defColor, Vector belongTo) {
		// Same removal scheme as getSameAtoms, for bonds.
		Vector sameVec = new Vector();
		MolEditor editor = sketchPanel.getEditor();
		MDocument doc = editor.getDocument();
		double thickness;
		Color col;
		int labelNum;
	 		
		int i=0;
		boolean areDifferences = false;
		while(i < belongTo.size()) {
	 		labelNum = ((MolBond)belongTo.elementAt(i)).getSetSeq();
	 		areDifferences = false;
	 		thickness = doc.getBondSetThickness(labelNum);
	 		if(thickness == 0){
	 			thickness = sketchPanel.getUserSettings().getWireThickness();
	 		}
		 	col = doc.getBondSetColor(labelNum);
		 	if(col == null) {
	 			col = editor.getPainter().getCommon().getForeground();
	 		}
		 	// A thickness of 0 or less turns the thickness check off, as setBondSets relies on.
		 	if(bondthickness > 0 && thickness != bondthickness) {
	 			areDifferences = true;
	 		}
		 	
		 	if(defColor != null && col.equals(defColor) == false) {
	 			areDifferences = true;
	 		}
		 	if(areDifferences == false) {
	 			sameVec.addElement(belongTo.remove(i));
	 		} else i++;
	 	}
		return sameVec;
   }
   
   /**
    * Only losing focus matters; the field is checked then.
    */
   public void focusGained(FocusEvent fe){}
   
	public void focusLost(FocusEvent fe) {
		Object source = fe.getSource();
		if(source instanceof JTextField) {
			JTextField text = (JTextField)source;
			// Stays -1 when the text does not parse, so bad input falls into the error branch
			// below.
			double thickness = -1.0;
			try {
				if(text == bondThicknessTF) thickness = Double.valueOf(text.getText()).doubleValue();
			}catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
	  
			if(text == bondThicknessTF) {
				// A positive value is stored and written back in normal form, e.g. "1" becomes
				// "1.0".
				if(thickness > 0) {
	 				if(text == bondThicknessTF) {
	 					bondThicknessVal = thickness;
						bondThicknessTF.setText(String.valueOf(thickness));
					}
				} else {
					// Zero, negative or unparsable input restores the last accepted thickness and
					// shows an error, e.g. "abc" brings back the previous value.
					double tValue = 0.0;
					if(text == bondThicknessTF) {
	 					tValue = bondThicknessVal;
						bondThicknessTF.setText(String.valueOf(tValue));
					}
					JOptionPane.showMessageDialog(dialog, "Positive number expected.", "Invalid value", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
   }   
	
	/**
	 * Sets and comparisons here use the font's family name, not its logical name.
	 */
	private static String fontName(Font font) {
	 	return font.getFamily();
	}

}
