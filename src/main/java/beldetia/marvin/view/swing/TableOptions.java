/*
 * Holds the settings for a molecule table and edits them in a modal dialog. The settings are the
 * subset start and size, the maximum visible rows and columns, whether property fields and SMILES
 * are shown, their font sizes, and which fields appear. updateFields gathers field names from each
 * document's main molecule properties, skipping names already seen regardless of case. While no
 * explicit choice has been made, the selection follows every field found. showDialog starts a
 * one-shot Timer whose event comes back through actionPerformed to build the dialog. OK, or Enter
 * in a number field, commits the widget values via doIt, and a confirmed dialog ends with a
 * "showMolecules" callback to the view component.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class TableOptions implements ActionListener, ItemListener {
  private Frame parentFrame;
  private CallbackIface viewComponent;
	private JDialog dialog;
	private boolean canceled;

	private WholeNumberField startAtTextField;
	private WholeNumberField maxSizeTextField;
  private JComboBox maxColsCombo;
  private JComboBox maxRowsCombo;

	/**
	 * Enables or disables the starting-index and molecule-count widgets when the dialog is built.
	 */
	private boolean subsetChangableValue = false;
  private int startAtValue;
  private int maxSizeValue;
  private int maxColsValue;
  private int maxRowsValue;
  private JCheckBox showSmilesCheckBox;
  private JCheckBox showFieldsCheckBox;
  private boolean showSmilesValue;
  private boolean showFieldsValue;
  private int fieldFontSize;
  private int smilesFontSize;
  private JLabel fieldFontSizeLabel;
  private JComboBox fieldFontSizeCombo;
  private JLabel smilesFontSizeLabel;
  private JComboBox smilesFontSizeCombo;
  
  private TwoLists fieldList;
  /**
   * All field names found so far, in first-seen order with their original spelling; handed to
   * TwoLists as the full list.
   */
  private String[] sdFields = new String[0];
  private String[] selectedFields = new String[0];
  /**
   * While true, each updateFields that finds a new field also copies the full list into
   * selectedFields. setSelectedFields clears it, and doIt takes it back from TwoLists.
   */
  private boolean allSelected = true;

  /**
   * The map is used only as a set of lower-cased names; the list keeps the first spelling seen.
   * Both are null until initFields runs, so initFields must precede any updateFields call.
   */
  private Map tmpFieldMap;
  private List tmpFieldList;

  public TableOptions(CallbackIface viewComponent, Frame parentFrame) {
    this.viewComponent = viewComponent;
		this.parentFrame = parentFrame;
  }

  /**
   * Forgets all known fields but leaves selectedFields and allSelected as they were.
   */
  public void initFields() {
    tmpFieldMap = new HashMap();
    tmpFieldList = new ArrayList();
    sdFields = new String[0];
  }

  /**
   * Scans the fields of the specified doc and updates the current
   * state of the field map and list.
   *
   * @see #updateFields(MDocument[])
   */
  public void updateFields(MDocument doc) {
    if (doc != null) {
      boolean stateChanged = false;

      Map tmpFieldMap = this.tmpFieldMap;
      List tmpFieldList = this.tmpFieldList;
      Molecule mol = (Molecule)doc.getMainMoleculeGraph();
      int ct = mol.getPropertyCount();
      for (int i = 0; i < ct; ++i) {
        String key = mol.getPropertyKey(i);
        String keyL = key.toLowerCase();
        // put on a key already present leaves the size unchanged, so a size change marks a new
        // field. For example, properties "Name" then "NAME" both map to "name", and only "Name" is
        // added to the list.
        int sizeBefore = tmpFieldMap.size();
        tmpFieldMap.put(keyL, Boolean.TRUE);
        int sizeAfter = tmpFieldMap.size();
        if (sizeAfter != sizeBefore) {
          stateChanged = true;
          tmpFieldList.add(key);
        }
      }

      // The arrays are rebuilt only when something new was found; otherwise the existing arrays
      // are kept.
      if (stateChanged) {
        sdFields = new String[tmpFieldList.size()];
        tmpFieldList.toArray(sdFields);

        if (allSelected) {
          selectedFields = new String[tmpFieldList.size()];
          tmpFieldList.toArray(selectedFields);
        }
      }
    }
  }

  /**
   * Simply calls {@link #updateFields(MDocument)} for all <b>cached</b> docs.
   *
   * @see #updateFields(MDocument)
   */
  public void updateFields(MDocStorage docs) {
    // Only documents already cached are scanned, so uncached ones add no fields. Documents that
    // are unavailable, cancelled or fail with IOException are skipped silently.
    int[] cached = docs.getCachedDocIndices();
    for (int i = 0; i < cached.length; ++i) {
      int index = cached[i];
      try {
        MDocument doc = docs.getMainDoc(index, null);
        updateFields(doc);
      } catch (MDocStorage.RecordUnavailableException e) {}
      catch (MDocStorage.CancellationException e) {}
      catch (IOException e) {}
    }
  }
  
  public void updateFields(MDocument[] docs) {
    // A null array is ignored, and null elements are skipped by the single-document overload.
    if (docs != null) {
      for (int di = 0; di < docs.length; ++di) {
        updateFields(docs[di]);
      }
    }
  }

  public boolean isSubsetChangable() {
    return subsetChangableValue;
  }

  public void setSubsetChangable(boolean subsetChangableValue) {
    this.subsetChangableValue = subsetChangableValue;
  }

	public int getStartAt() {
		return startAtValue;
	}

	public void setStartAt(int startAtValue) {
		this.startAtValue = startAtValue;
	}

  public int getMaxSize() {
    return maxSizeValue;
  }

  public void setMaxSize(int maxSizeValue) {
    this.maxSizeValue = maxSizeValue;
  }
  
  public int getMaxCols() {
    return maxColsValue;
  }
  
  public void setMaxCols(int maxColsValue) {
    this.maxColsValue = maxColsValue;
  }

  public int getMaxRows() {
    return maxRowsValue;
  }

  public void setMaxRows(int maxRowsValue) {
    this.maxRowsValue = maxRowsValue;
  }

  public boolean getShowSmiles() {
    return showSmilesValue;
  }

  public void setShowSmiles(boolean showSmilesValue) {
    this.showSmilesValue = showSmilesValue;
  }

  public boolean getShowFields() {
    return showFieldsValue;
  }

  public void setShowFields(boolean showFieldsValue) {
    this.showFieldsValue = showFieldsValue;
  }

  public int getFieldFontSize() {
    return fieldFontSize;
  }

  public void setFieldFontSize(int fieldFontSize) {
    this.fieldFontSize = fieldFontSize;
  }

  public int getSmilesFontSize() {
    return smilesFontSize;
  }

  public void setSmilesFontSize(int smilesFontSize) {
    this.smilesFontSize = smilesFontSize;
  }

  public String[] getSelectedFields() {
    return selectedFields;
  }

  /**
   * Copies the caller's array, so later changes to it do not affect the selection. Clearing
   * allSelected stops updateFields from extending the selection with new fields.
   */
  public void setSelectedFields(String[] fields) {
    selectedFields = new String[fields.length];
    for (int i = 0; i < fields.length; ++i) {
      selectedFields[i] = fields[i];
    }
    allSelected = false;
  }

  /**
   * FONT_SIZES holds point sizes 8 to 32. FONT_SIZE_INDEXES maps a point size to its position in
   * that list, or -1 if absent; for example, 12 maps to 4. Stored font sizes must lie in 0..39
   * when the dialog is built, or the lookup in addFieldsPanel throws.
   */
  private static int[] FONT_SIZES;
  private static int[] FONT_SIZE_INDEXES = new int[40];
  static {
    for (int i = 0; i < FONT_SIZE_INDEXES.length; ++i)
      FONT_SIZE_INDEXES[i] = -1;
    FONT_SIZES = new int[25];
    for (int i = 0; i < FONT_SIZES.length; ++i) {
      int fs = 8 + i;
      FONT_SIZES[i] = fs;
      FONT_SIZE_INDEXES[fs] = i;
    }
  }

	/**
	 * Returns at once; 20 ms later the non-repeating Timer delivers one event to actionPerformed,
	 * which opens the dialog through showDialog0.
	 */
	public void showDialog() {
		Timer timer = new Timer(20, this);
		timer.setRepeats(false);
		timer.start();
	}

  /**
   * A new modal dialog is built on each call, so widgets always start from the current stored
   * values.
   */
  private void showDialog0() {
    dialog = new JDialog(parentFrame, "Recreate table", true);
		dialog.setResizable(false);

    GridBagLayout gridbag = new GridBagLayout();
    dialog.getContentPane().setLayout(gridbag);
    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets.left = 10;
    c.insets.right = 10;
    c.fill = GridBagConstraints.HORIZONTAL;

    // Each add*Panel method adds its panel to the content pane itself; here only the grid
    // constraints are set for it.
    JPanel panel = addMoleculeSubsetPanel(dialog);
    gridbag.setConstraints(panel, c);

    c.gridy++;
    panel = addVisibleCellsPanel(dialog);
    gridbag.setConstraints(panel, c);

    c.gridy++;
    c.anchor = GridBagConstraints.NORTHWEST;
    panel = addFieldsPanel(dialog);
    gridbag.setConstraints(panel, c);

    c.anchor = GridBagConstraints.CENTER;
    c.insets.top = 20;
    c.gridy++;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.NONE;
    panel = addOkCancelPanel(dialog);
    gridbag.setConstraints(panel, c);

    dialog.pack();

    // setLocationRelativeTo is called reflectively, using Class objects cached in the static
    // fields. Any exception leaves the dialog at its default position.
    try {
      Class diaClass = jDialogClass != null ? jDialogClass :
        (jDialogClass = classForName("javax.swing.JDialog"));
      Class cpClass = componentClass != null ? componentClass :
        (componentClass = classForName("java.awt.Component"));
      Method m = diaClass.getMethod("setLocationRelativeTo", new Class[] {
        cpClass });
      m.invoke(dialog, new Object[] { parentFrame });
    } catch (Exception e) {}

    // Only doIt sets canceled to false, so Cancel and closing the window both count as cancelling.
    // The current values are saved so they can be restored.
    canceled = true;
		int oldStartAtValue = startAtValue;
		int oldMaxSizeValue = maxSizeValue;
    int oldMaxRowsValue = maxRowsValue;
    int oldMaxColsValue = maxColsValue;
    boolean oldShowSmilesValue = showSmilesValue;
    boolean oldShowFieldsValue = showFieldsValue;
    int oldFieldFontSize = fieldFontSize;
    int oldSmilesFontSize = smilesFontSize;
    // Blocks here until the modal dialog is hidden by doIt, by Cancel, or by closing the window.
    dialog.setVisible(true);
    dialog.dispose();
		if (canceled) {
			startAtValue = oldStartAtValue;
      maxSizeValue = oldMaxSizeValue;
      maxRowsValue = oldMaxRowsValue;
      maxColsValue = oldMaxColsValue;
      showSmilesValue = oldShowSmilesValue;
      showFieldsValue = oldShowFieldsValue;
      fieldFontSize = oldFieldFontSize;
      smilesFontSize = oldSmilesFontSize;
		} else {
      // Reached only after OK or Enter, so the table is rebuilt only with committed settings.
      viewComponent.callback("showMolecules", null);
    }
  }

	private JPanel addOkCancelPanel(JDialog dia) {
		JPanel panel = new JPanel();
    dia.getContentPane().add(panel);

    JButton button;

    button = new JButton("OK");
    panel.add(button);
		button.setActionCommand("ok");
    button.setMnemonic('O');
    button.addActionListener(this);

    button = new JButton("Cancel");
    panel.add(button);
		button.setActionCommand("cancel");
    button.setMnemonic('C');
    button.addActionListener(this);

		return panel;
	}

	private JPanel addMoleculeSubsetPanel(JDialog dia) {
		JPanel panel = new JPanel();
    dia.getContentPane().add(panel);
    panel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder("Molecule subset to display"),
                    BorderFactory.createEmptyBorder(0, 5, 5, 5))
                   );

    GridBagLayout gridbag = new GridBagLayout();
    panel.setLayout(gridbag);
    GridBagConstraints c = new GridBagConstraints();
    JLabel label;

    // The starting index and molecule count can be seen but not edited unless subset changes are
    // allowed.
    panel.add(label = new JLabel("Starting index:"));
    label.setEnabled(subsetChangableValue);
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.weightx = 1.0;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets.right = 10;
    gridbag.setConstraints(label, c);

    panel.add(startAtTextField = new WholeNumberField(startAtValue, 10, 1));
    startAtTextField.setHorizontalAlignment(JLabel.RIGHT);
    startAtTextField.setEnabled(subsetChangableValue);
    // Pressing Enter in either number field commits the whole dialog, just like OK.
    startAtTextField.addActionListener(this);
    c.gridx++;
    gridbag.setConstraints(startAtTextField, c);

    panel.add(label = new JLabel("Number of molecules or 0:"));
    label.setEnabled(subsetChangableValue);
    c.gridx = 0;
		c.gridy++;
    gridbag.setConstraints(label, c);

		panel.add(maxSizeTextField = new WholeNumberField(maxSizeValue, 10, 3));
    maxSizeTextField.setHorizontalAlignment(JLabel.RIGHT);
    maxSizeTextField.setEnabled(subsetChangableValue);
		maxSizeTextField.addActionListener(this);
		c.gridx++;
		gridbag.setConstraints(maxSizeTextField, c);

		return panel;
	}

  private JPanel addVisibleCellsPanel(JDialog dia) {
    JPanel panel = new JPanel();
		dia.getContentPane().add(panel);
    panel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder("Maximum visible size"),
                    BorderFactory.createEmptyBorder(0, 5, 5, 5))
                   );

    GridBagLayout gridbag = new GridBagLayout();
    panel.setLayout(gridbag);
    GridBagConstraints c = new GridBagConstraints();
    JLabel label;

    panel.add(label = new JLabel("Max. Rows:", JLabel.RIGHT));
    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
    c.weightx = 1.0;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.insets.right = 10;
    gridbag.setConstraints(label, c);

    // Holds "1" to "99" at indices 0 to 98 and "?" at index 99, so a value n selects index n-1.
    // For example, 5 selects "5" and 150 selects "?". doIt maps an index back as index+1, so "?"
    // reads as 100. A value of 0 gives index -1, which clears the selection, and doIt then reads
    // 0.
    String[] ral = new String[100];
    for (int i = 0; i < ral.length - 1; ++i) {
      ral[i] = String.valueOf(i + 1);
    }
    ral[ral.length - 1] = "?";
    panel.add(maxRowsCombo = new JComboBox(ral));
    maxRowsCombo.setSelectedIndex(maxRowsValue <= ral.length ?
                                    maxRowsValue - 1 : ral.length - 1);
    c.gridx++;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(maxRowsCombo, c);

    panel.add(label = new JLabel("Max. Columns:", JLabel.RIGHT));
    c.gridx++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    gridbag.setConstraints(label, c);

    // The same label array backs both combos, so rows and columns offer identical choices.
    panel.add(maxColsCombo = new JComboBox(ral));
    maxColsCombo.setSelectedIndex(maxColsValue <= ral.length ?
                                    maxColsValue - 1 : ral.length - 1);
    c.gridx++;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(maxColsCombo, c);

    return panel;
  }

	private JPanel addFieldsPanel(JDialog dia) {
	  JPanel panel = new JPanel();
		dia.getContentPane().add(panel);
    panel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder("Fields"),
                    BorderFactory.createEmptyBorder(0, 5, 5, 5))
                   );

    GridBagLayout gridbag = new GridBagLayout();
    panel.setLayout(gridbag);
    GridBagConstraints c = new GridBagConstraints();

    panel.add(showFieldsCheckBox = new JCheckBox("Show Fields"));
    showFieldsCheckBox.setActionCommand("showFields");
    showFieldsCheckBox.setSelected(showFieldsValue);
    showFieldsCheckBox.addItemListener(this);

    c.gridx = 0;
    c.gridy = 0;
    c.gridwidth = 1;
		c.weightx = 1.0;
    c.weighty = 1.0;  // whole fontsize + combos panel will get all space...
    c.anchor = GridBagConstraints.NORTHWEST;
    c.insets.right = 10;
    gridbag.setConstraints(showFieldsCheckBox, c);

    panel.add(fieldFontSizeLabel = new JLabel("Font Size:", JLabel.RIGHT));
    fieldFontSizeLabel.setEnabled(getShowFields());
    c.gridx++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    gridbag.setConstraints(fieldFontSizeLabel, c);

    // Both font combos share these entries. A stored size not in FONT_SIZES falls back to index 0,
    // which is size 8.
    Integer[] fsl = new Integer[FONT_SIZES.length];
    int fsIndex = FONT_SIZE_INDEXES[fieldFontSize];
    int smilesFsIndex = FONT_SIZE_INDEXES[smilesFontSize];
    for (int i = 0; i < fsl.length; ++i) {
      fsl[i] = new Integer(FONT_SIZES[i]);
    }
    panel.add(fieldFontSizeCombo = new JComboBox(fsl));
    fieldFontSizeCombo.setSelectedIndex(fsIndex >= 0 ? fsIndex : 0);
    fieldFontSizeCombo.setEnabled(getShowFields());
    fieldFontSizeCombo.setActionCommand("fieldFontSize");
    fieldFontSizeCombo.addItemListener(this);
    c.gridx++;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(fieldFontSizeCombo, c);

    panel.add(showSmilesCheckBox = new JCheckBox("Show SMILES"));
    showSmilesCheckBox.setSelected(showSmilesValue);
    showSmilesCheckBox.setActionCommand("showSmiles");
    showSmilesCheckBox.addItemListener(this);
    c.gridx = 0;
    c.gridy++;
    c.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(showSmilesCheckBox, c);

    panel.add(smilesFontSizeLabel = new JLabel("Font Size:", JLabel.RIGHT));
    smilesFontSizeLabel.setEnabled(getShowSmiles());
    c.gridx++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    gridbag.setConstraints(smilesFontSizeLabel, c);

    panel.add(smilesFontSizeCombo = new JComboBox(fsl));
    smilesFontSizeCombo.setSelectedIndex(smilesFsIndex >= 0 ? smilesFsIndex : 0);
    smilesFontSizeCombo.setEnabled(getShowSmiles());
    c.gridx++;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(smilesFontSizeCombo, c);

    c.gridx = 0;
    c.gridy ++;
    c.gridwidth = 3;
    // TwoLists receives all known fields, the current selection and the all-selected flag; it is
    // disabled while fields are hidden.
    panel.add(fieldList = new TwoLists(sdFields, selectedFields, allSelected));
    fieldList.setEnabled(showFieldsValue);
    gridbag.setConstraints(fieldList, c);

    return panel;
  }

	/**
	 * Handles three kinds of source: the Timer that opens the dialog, the two number fields, and
	 * the OK and Cancel buttons.
	 */
	public void actionPerformed(ActionEvent e) {
    Object s = e.getSource();

    if (s instanceof Timer) {
      showDialog0();
      return;
    }

    String command = e.getActionCommand();

		// The number fields are matched by identity, so their action commands never matter here.
		if (s == startAtTextField || s == maxSizeTextField || command.equals("ok")) {
			doIt();
		} else if (command.equals("cancel")) {
			dialog.setVisible(false);
    }
	}

	/**
	 * Reads every widget back into the stored values. Combo indices are converted back, rows and
	 * columns as index+1 and font sizes through FONT_SIZES; for example, font index 4 gives 12.
	 */
	private void doIt() {
		startAtValue = startAtTextField.getValue();
		maxSizeValue = maxSizeTextField.getValue();
    maxRowsValue = maxRowsCombo.getSelectedIndex() + 1;
    maxColsValue = maxColsCombo.getSelectedIndex() + 1;
    showFieldsValue = showFieldsCheckBox.isSelected();
    showSmilesValue = showSmilesCheckBox.isSelected();
    fieldFontSize = FONT_SIZES[fieldFontSizeCombo.getSelectedIndex()];
    smilesFontSize = FONT_SIZES[smilesFontSizeCombo.getSelectedIndex()];
    selectedFields = fieldList.getListData2();
    allSelected = fieldList.getAllSelected();
    // Hiding the dialog ends the modal wait in showDialog0, which then sees canceled as false and
    // fires the callback.
    dialog.setVisible(false);
		canceled = false;
	}

  /**
   * Toggling a checkbox enables or disables its related widgets immediately. The values themselves
   * are committed only in doIt.
   */
  public void itemStateChanged(ItemEvent e) {
    Object source = e.getSource();

    if (source instanceof AbstractButton) {
      String command = ((AbstractButton)source).getActionCommand();

      if (command.equals("showFields")) {
        boolean state = (e.getStateChange() == ItemEvent.SELECTED);
        fieldList.setEnabled(state);
        fieldFontSizeLabel.setEnabled(state);
        fieldFontSizeCombo.setEnabled(state);
      }
      if (command.equals("showSmiles")) {
        boolean state = (e.getStateChange() == ItemEvent.SELECTED);
        smilesFontSizeLabel.setEnabled(state);
        smilesFontSizeCombo.setEnabled(state);
      }
    } else if (source instanceof JComboBox) {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        JComboBox crt = (JComboBox)source;
        // Choosing a field font size also moves the SMILES combo to the same index. The reverse
        // never happens, because the SMILES combo has no listener.
        if (crt.getActionCommand().equals("fieldFontSize")) {
          smilesFontSizeCombo.setSelectedIndex(crt.getSelectedIndex());
        }
      }
    }
  }

  /**
   * Cached Class objects for the reflective setLocationRelativeTo call in showDialog0.
   */
  static Class componentClass;
  static Class jDialogClass;

  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError. That is an Error, not an
   * Exception, so the catch in showDialog0 does not stop it.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
