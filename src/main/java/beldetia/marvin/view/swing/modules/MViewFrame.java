/*
 * Shows one structure view in its own window, with menus, an optional list of molecule properties
 * and, for multipage documents, a page status bar. A parent drives the frame through callback
 * messages: setViewPanel or setViewCanvas, then init. Alternatively, newPanel builds a private
 * ViewPanel on a background thread. makeLayout stacks the view, the field view and the status bar
 * in a grid bag layout, and init builds the menu bar from ViewPanel helpers. Commands arrive in
 * actionPerformed, which either goes to the canvas page methods (each of which then re-syncs the
 * status bar) or loads print and dialog modules. Closing by menu, Escape or the window runs
 * windowClosing, which detaches listeners and destroys the panel only when the frame owns it.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A frame that shows a single structure view with its own menu bar,
 * an optional field view of the molecule properties and, for multipage
 * documents, a page status bar.
 * <p>
 * The frame is non-modal- any number of frames may be opened.
 */
public final class MViewFrame extends JFrame
  implements CallbackIface, ActionListener, WindowListener, MenuListener,
             PropertyChangeListener, KeyListener
{
  /**
   * The fit actions are dispatched by command string in actionPerformed and placed in the Pages
   * menu by addPagesMenu.
   */
  private MAction fitPageWidthAction;
  private MAction fitPageHeightAction;
  private MAction fitPageAction;

  /**
   * Navigation actions; their handlers do nothing unless the canvas reports multipage mode.
   */
  private MAction previousPageAction, nextPageAction, firstPageAction, lastPageAction;

  /**
   * Opens an integer dialog module instead of reading the status bar text field.
   */
  private MAction goToPageFromMenuAction;

  /**
   * Created once in the constructor and added to the File menu on every init.
   */
  private final MAction printAction, closeAction;

  /**
   * Set by setSketchDoc; newPanel reads its primary molecule, so that message must come before
   * newPanel.
   */
  private MDocument sketchDocument;
  private ViewPanel viewPanel;
  /**
   * Cell index of this frame in the parent view panel, used for cell selection, winmode, animation
   * menus and event values.
   */
  private int index;

  /**
   * Stays null until setViewCanvas or newPanel runs; most handlers dereference it without a check.
   */
  private ViewCanvas canvas = null;

  private JMenuItem msketchmi;
  /**
   * Set by setMolPanel; newPanel takes its properties, clean options and hourglass cursor from it.
   */
  MolPanel parentPanel = null;
  /**
   * When non-null, newPanel builds a layout with an extra text cell holding this string.
   */
  private String text = null;

  private JMenuBar menubar;
  /**
   * The status bar parts come from viewPanel.addStatusBarItems in makeLayout and stay null unless
   * a multipage document was laid out.
   */
  private JToolBar statusBar;
  private JTextField selectedPageField;
  private JLabel allPagesLabel;
  private JButton previousPageButton, nextPageButton;
  /**
   * Kept so that updatePagesMenu can find the Pages menu in the bar and add or remove it.
   */
  private JMenu pagesMenu;

  /**
   * Constructor for a frame that displays a 2D/3D structure.
   */
  public MViewFrame()
  {
    // The frame listens to its own window events so that closing it releases the view panel.
    addWindowListener(this);
    // Lets keyPressed see Escape while the frame has focus.
    ViewPanel.allowKeyListener(this, this);
    // Each command string here matches a branch in actionPerformed.
    printAction = new MAction("print",
                              MolPanel.GRESOURCES.getString("print"),
                              SwingUtil.getCommandKeyStroke(KeyEvent.VK_P));
    closeAction = new MAction("close",
                              MolPanel.GRESOURCES.getString("close"),
                              SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
    fitPageWidthAction = new MAction("fitPageWidth", MolPanel.GRESOURCES.getString("fitPageWidth"), null);
    fitPageHeightAction = new MAction("fitPageHeight", MolPanel.GRESOURCES.getString("fitPageHeight"), null);
    fitPageAction = new MAction("fitPage", MolPanel.GRESOURCES.getString("fitPage"), null);

    previousPageAction = new MAction("previousPage", MolPanel.GRESOURCES.getString("previousPage"), null);
    nextPageAction = new MAction("nextPage", MolPanel.GRESOURCES.getString("nextPage"), null);
    firstPageAction = new MAction("firstPage", MolPanel.GRESOURCES.getString("firstPage"), null);
    lastPageAction = new MAction("lastPage", MolPanel.GRESOURCES.getString("lastPage"), null);

    goToPageFromMenuAction = new MAction("goToPageFromMenu", MolPanel.GRESOURCES.getString("goToPageFromMenu"), null);

    // Every action reports back to actionPerformed.
    printAction.addActionListener(this);
    closeAction.addActionListener(this);
    fitPageWidthAction.addActionListener(this);
    fitPageHeightAction.addActionListener(this);
    fitPageAction.addActionListener(this);

    previousPageAction.addActionListener(this);
    nextPageAction.addActionListener(this);
    firstPageAction.addActionListener(this);
    lastPageAction.addActionListener(this);

    goToPageFromMenuAction.addActionListener(this);
  }

  /**
   * Message passing from the parent MView to this JFrame.
   * @param action method identifier
   * @param value  argument for the method
   */
  public Object callback(String action, Object value)
  {
    int animLength = canvas != null ? canvas.getAnimLength() : 0;

    // Dispatches on the message name; every branch returns null.
    if (action.equals("setIndex")) {
      index = ((Integer)value).intValue();
    } else if (action.equals("setViewPanel")) {
      viewPanel = (ViewPanel) value;
      viewPanel.addPropertyChangeListener(this);
    } else if (action.equals("setViewCanvas")) {
      // Winmode 1 is set before makeLayout puts the canvas alone in the content pane, with a null
      // document so the canvas document is used.
      canvas = (ViewCanvas) value;

      canvas.setWinmode(1);
      makeLayout(canvas, null);
    } else if (action.equals("init")) {
      init();
    } else if (action.equals("setTitle")) {
      // The title comes from the main molecule's name, then from the current movie molecule, and
      // finally falls back to the fixed default text.
      MDocument document = (MDocument) value;
      Molecule mol = (Molecule) document.getMainMoleculeGraph();
      String title = mol == null ? "" : mol.getName();
      // if no title was given use the name of the current movie frame.
      if (title.length() == 0) {
        MMoleculeMovie movie = document.getMoleculeMovie();
        if (movie != null) {
          title = movie.getCurrentMolecule().getName();
        }
      }
      setTitle(title.length() == 0 ? "MarvinView " : title);
    } else if (action.equals("startrot")) {
      // startrot and stoprot update this cell's animation menu items for its animation length.
      viewPanel.setAnimMenuItems(true, viewPanel.getAnimLength(index));
    } else if (action.equals("stoprot")) {
      viewPanel.setAnimMenuItems(false, viewPanel.getAnimLength(index));
    } else if (action.equals("setMolPanel")) {
      parentPanel = (MolPanel) value;
    } else if (action.equals("setSketchDoc")) {
      // Note: a clone document
      sketchDocument = ((MDocument) value).cloneDocument();
    } else if (action.equals("setText")) {
      text = (String)value;
    } else if (action.equals("newPanel")) {
      // The value is an Object array holding the dimension as an Integer and a title as a String,
      // which may be null.
      final Object[] vals = (Object[])value;
      final int intValue = ((Integer)vals[0]).intValue();
      final String title = (String)vals[1];

      // The hourglass starts on the calling thread and ends in finally, so a failure in newPanel
      // still restores the cursor.
      parentPanel.beginHourglass();
      new Thread() {
        public void run() {
          try {
            newPanel(intValue, title);
          } finally {
            parentPanel.endHourglass();
          }
        }
      }.start();
    } else if (action.equals("setTransform")) {
      double val = ((Double)value).doubleValue();
    }
    return null;
  }

  /**
   * Writes a 1 by 1 grid into the Properties object returned by the parent panel, then builds a
   * new ViewPanel from it.
   */
  final void newPanel(int intValue, String title) {
    Properties p = parentPanel.getProperties();
    p.put("rows", "1");
    p.put("cols", "1");
    p.put("visibleRows", "1");
    p.put("visibleCols", "1");
    // The text variant uses different layout and param strings and copies a per-dimension
    // background, for example key "viewmolbg3d" for dimension 3, into molbg and background when
    // present.
    if (text != null) {
      p.put("layout", ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1"); // for text
      p.put("param", ":M:10:10:T:12b");  // for text
      String molbg = p.getProperty("viewmolbg" + intValue + "d");
      if (molbg != null) {
        p.put("molbg", molbg);
        p.put("background", molbg);
      }
    } else {
      p.put("layout", ":1:1:M:1:0:1:1:c:b:1:1");
      p.put("param", ":M:10:10");
    }

    viewPanel = new ViewPanel(this, parentPanel, intValue, p);
    if (text != null) {
      viewPanel.setT(0, text);
    }

    viewPanel.startstop(false);
    int cellCount = viewPanel.getCellCount();
    // the molecule canvas is the last cell
    canvas = viewPanel.getCanvas(cellCount - 1);

    // The sketch document is passed explicitly because the panel receives it through setMol only
    // afterwards.
    makeLayout(viewPanel, sketchDocument);

    /* Clean the sketch document if necessary */
    Molecule molecule = sketchDocument.getPrimaryMolecule();
    // The molecule is cleaned only when the requested dimension differs from its own, for example
    // a 2D molecule shown in a 3D frame, with a progress dialog over the panel.
    if (intValue != molecule.getDim()) {
      MDialogProgressMonitor progress = new MDialogProgressMonitor(viewPanel, "Cleaning...");
      molecule.clean(intValue, parentPanel.getCleanOpts(intValue), progress);
    }
    viewPanel.callback("setMol", new Object[] { sketchDocument, new Integer(0), Boolean.TRUE });

    // init must follow the creation of viewPanel because every menu is built through it.
    init();

    if (title != null) {
      setTitle(title);
    } else {
      callback("setTitle", sketchDocument);
    }
    setSize(400, 400);
    // setLocationRelativeTo is looked up reflectively, with the classes cached in static fields;
    // any Exception leaves the frame at its default location.
    try {
      (jDialogClass != null ? jDialogClass : (jDialogClass = loadClass("javax.swing.JDialog")))
          .getMethod("setLocationRelativeTo",
                     new Class[] { componentClass != null ? componentClass : (componentClass = loadClass("java.awt.Component")) })
                     .invoke(this, new Object[] { parentPanel });
    } catch(Exception exc) {
      // silently fallback
    }
    setVisible(true);
  }

  /**
   * Builds a new menu bar each call, replacing the previous one: File, Edit, View, the panel's
   * Tools, Pages and Help, in that order. viewPanel must already be set, and a null state object
   * is passed to every builder.
   */
  public void init()
  {
    JMenu menu, submenu;
    Object safePropsViewO = null;
    // The menubar.
    menubar = new JMenuBar();
    setJMenuBar(menubar);

    // The File menu
    menu = MolPanel.createMenuG("file");
    viewPanel.makeSaveAsMenu(menu, false, safePropsViewO);
    viewPanel.addSaveImageMenu(menu, safePropsViewO);
    printAction.addTo(menu, 0, safePropsViewO);
    closeAction.addTo(menu, 0, safePropsViewO);
    menubar.add(menu);

    // The Edit menu
    menu = MolPanel.createMenuG("edit");
    viewPanel.makeEditMenu(menu, false, safePropsViewO);
    menubar.add(menu);

    // The View menu
    menu = MolPanel.createMenuG("view");
    submenu = viewPanel.createTransformMenu(false);
    menu.add(submenu);
    viewPanel.addTransformViewMenuItems(submenu, false, safePropsViewO);
    viewPanel.addAnimationMenu(menu, false, index, safePropsViewO);
    menu.addSeparator();
    viewPanel.addViewSubmenus(menu, false, safePropsViewO);
    menu.addSeparator();
    viewPanel.addMSpaceMenuItem(menu, false, safePropsViewO);
    menubar.add(menu);

    viewPanel.addToolsMenu(menubar, safePropsViewO);

    // The Pages menu
    pagesMenu = addPagesMenu(menubar, safePropsViewO);

    viewPanel.addHelpMenu(menubar, false, safePropsViewO);

    // Walks each top-level menu so that opening any menu, or choosing any leaf item, selects this
    // frame's cell.
    for (int i = 0; i < menubar.getMenuCount(); i++) {
      addActionListenerRecursively(menubar.getMenu(i));
    }
  }

  public void windowOpened(WindowEvent w)
  {
    // The new value names this frame, for example "viewframe2" for index 2.
    viewPanel.firePropertyChangeEvent("windowOpened", null,
                                      "viewframe" + Integer.toString(index));

  }
  /**
   * Cleanup - window deletion. After this method call and before further
   * use the object needs to be initialized again.
   */
  public void windowClosing(WindowEvent w)
  {
    viewPanel.firePropertyChangeEvent("windowClosing", null,
                                      "viewframe" + Integer.toString(index));
    // Only a frame built by newPanel has viewPanel as its first component. A frame given just a
    // canvas shares the parent's panel, which therefore must not be destroyed here.
    boolean contentIsViewPanel =
        getContentPane().getComponent(0) == viewPanel;
    viewPanel.setWinmode(0, index);

    // Clean this frame. Removing action listeners related to this MViewFrame.
    MolPanel.removeFromActionsRecursively(getJMenuBar());

    // viewPanel becomes null after destroy, which is why windowClosed checks for null.
    if (contentIsViewPanel) {
      viewPanel.destroy();
      viewPanel = null;
    }
  }

  /**
   * Menus get the menu listener and recurse, leaf items get the action listener, and null entries,
   * which Swing returns for separators, are skipped.
   */
  private void addActionListenerRecursively(JMenu menu)
  {
    menu.addMenuListener(this);
    for (int i = 0; i < menu.getItemCount(); i++) {
      JMenuItem item = menu.getItem(i);
      if (item != null) {
        if (item instanceof JMenu) {
          addActionListenerRecursively((JMenu)item);
        } else {
          item.addActionListener(this);
        }
      }
    }
  }

  public void windowClosed(WindowEvent w)
  {
    // Fires only when the panel survived windowClosing, that is when it belongs to the parent.
    if (viewPanel != null) {
      viewPanel.firePropertyChangeEvent("windowClosed", null,
                                      "viewFrame" + Integer.toString(index));
    }
  }
  public void windowIconified(WindowEvent w) {}
  public void windowDeiconified(WindowEvent w) {}
  public void windowActivated(WindowEvent w) {}
  public void windowDeactivated(WindowEvent w) {}
  /**
   * Opening any menu makes this frame's cell the selected one in the panel.
   */
  public void menuSelected(MenuEvent e)
  {
    viewPanel.setSelectedCellIndex(index);
  }
  public void menuDeselected(MenuEvent e) {}
  public void menuCanceled(MenuEvent e) {}

  public void actionPerformed(ActionEvent e)
  {
    // Events whose source is a JMenuItem only select the cell; only events from other sources
    // reach the command dispatch.
    if (e.getSource() instanceof JMenuItem) {
      // Treat menu item events as selection events.
      viewPanel.setSelectedCellIndex(index);
      return;
    }

    String command = e.getActionCommand();
    MDocument document = canvas.getDocument();
    // Every branch ends the hourglass. Close ends it before tearing down, print ends it before the
    // print dialog appears, and the rest end it at the bottom.
    viewPanel.beginHourglass();

    if (command.equals("close")) {
      setVisible(false);
      viewPanel.endHourglass();
      windowClosing(null);
      return;
    } else if (command.equals("print")) {
      CallbackIface printModule = null;

      try {
        printModule = (CallbackIface)
          MarvinModule.load("common.swing.Print", viewPanel);
      } catch (SecurityException ee) {
        viewPanel.firewallError(ee, null);
      }

      if (printModule != null) {
        UserSettings settings = viewPanel.getUserSettings();
        // The print module receives atom size, bond spacing, display options and the main molecule
        // before the print call, which gets this frame.
        printModule.callback("setAtomsize",
                             new Double(settings.getAtomSize()));
        printModule.callback("setBondSpacing",
                             new Double(viewPanel.getBondSpacing()));
        printModule.callback("setDispopts",
                             new Integer(viewPanel.getDispopts()));
        printModule.callback("setMol", document.getMainMoleculeGraph());
      }

      viewPanel.endHourglass();

      if (printModule != null) {
        printModule.callback("print", this);
      }
      return;
    }

    else if (command.equals("fitPageWidth"))
    {
        canvas.fitPageWidth();
        canvas.repaint();
    } else if (command.equals("fitPageHeight"))
    {
        canvas.fitPageHeight();
        canvas.repaint();
    } else if (command.equals("fitPage"))
    {
        canvas.fitPage();
        canvas.repaint();
    } else if (command.equals("previousPage"))
    {
        previousPage(document);
    } else if (command.equals("nextPage"))
    {
        nextPage(document);
    } else if (command.equals("firstPage"))
    {
        firstPage(document);
    } else if (command.equals("lastPage"))
    {
        lastPage(document);
    } else if (command.equals("goToPage"))
    {
        goToPage(document);
    } else if (command.equals("goToPageFromMenu"))
    {
        // The dialog module receives the document, this frame and the canvas before it is shown.
        CallbackIface iface = (CallbackIface) MarvinModule.load("common.swing.IntegerDialog", this);

        if (iface != null) {
            iface.callback("setDocument", canvas.getDocument());
            iface.callback("setViewFrame", MViewFrame.this);
            iface.callback("setViewCanvas", canvas);
            iface.callback("show", null);
        }
    }
    viewPanel.endHourglass();
  }


  /**
   * Reads a 1-based page number from the status bar field, and non-numeric text leaves 0, which is
   * out of range. For a 2 by 3 grid the valid range is 1 to 6, and typing 4 selects index 3. Bad
   * input shows an error and keeps the page, while recentring and status refresh happen either
   * way.
   */
  private void goToPage(MDocument document)
  {
      if (document == null) return;
      PageSettings psettings = document.getPageSettings();

      int selectedPageIndex = 0;

      try
      {
          selectedPageIndex = Integer.valueOf(selectedPageField.getText()).intValue();
      }
      catch (NumberFormatException ne)
      {
      }

      if (selectedPageIndex <= 0 || selectedPageIndex > psettings.getColumnCount() * psettings.getRowCount())
      {
          JOptionPane.showMessageDialog(canvas, MolPanel.GRESOURCES.getString("errorMessage"),
                MolPanel.GRESOURCES.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
      } else
      {
          psettings.setSelectedPage(selectedPageIndex - 1);
      }
      canvas.centralize(psettings);
      canvas.repaint();
      updateStatusBarSettings(psettings);
  }

  /**
   * Each page step is a no-op outside multipage mode, then re-syncs the status bar from the page
   * settings.
   */
  private void lastPage(MDocument document)
  {
      if (!canvas.isMultipageEnabled()) {
          return;
      }
      canvas.lastPage();
      updateStatusBarSettings(document.getPageSettings());
  }

  private void firstPage(MDocument document)
  {
      if (!canvas.isMultipageEnabled()) {
          return;
      }
      canvas.firstPage();
      updateStatusBarSettings(document.getPageSettings());
  }

  private void nextPage(MDocument document)
  {
      if (!canvas.isMultipageEnabled()) {
          return;
      }
      canvas.nextPage();
      updateStatusBarSettings(document.getPageSettings());
  }

  private void previousPage(MDocument document)
  {
      if (!canvas.isMultipageEnabled()) {
          return;
      }
      canvas.previousPage();
      updateStatusBarSettings(document.getPageSettings());
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    String propertyName = e.getPropertyName();
    Object newValue = e.getNewValue();
    Object source = e.getSource();

    if (propertyName.equals("editable") && (newValue instanceof Integer)
        && msketchmi != null) {
      // The (new) value of the edited property is presumed to tell whether
      // this view client is in edit mode.
      msketchmi.setEnabled(((Integer)newValue).intValue() != 0);
    }
  }

  /** KeyListener interface. */
  public void keyReleased(KeyEvent e) { }
  /**
   * KeyListener interface. Closes the frame on Escape.
   */
  public void keyPressed(KeyEvent e)
  {
    // Escape hides the frame and runs the same teardown as the close command.
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      setVisible(false);
      windowClosing(null); // will also propagate the closing event
    }
  }
  /** KeyListener interface. */
  public void keyTyped(KeyEvent e) { }

  /* Helper methods. */

  private void makeLayout(Component component, MDocument document)
  {
    Container contentPane = getContentPane();
    contentPane.removeAll();

    GridBagLayout layout = new GridBagLayout();
    contentPane.setLayout(layout);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1;
    constraints.weighty = 1;

    layout.setConstraints(contentPane.add(component), constraints);

    if (document == null) {
      // With no document given, the canvas's document is used, so canvas must be set before this
      // call.
      document = canvas.getDocument();
    }
    Molecule molecule = document != null
      ? (Molecule) document.getMainMoleculeGraph() : null;
    int fieldCount =
      molecule != null ? molecule.getPropertyCount() : 0;
    if (fieldCount != 0) {
      constraints.gridy++;
      constraints.weightx = 0;
      constraints.weighty = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;

      layout.setConstraints(contentPane.add(new FieldView(this, molecule)), constraints);
    }

    if (isMultiPageEnabled(document))
    {
        constraints.gridy++;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.SOUTH;

        // The casts rely on addStatusBarItems returning the toolbar, page field, total label,
        // previous button and next button in that order.
        JComponent[] comps = viewPanel.addStatusBarItems(this);
        statusBar = (JToolBar) comps[0];
        selectedPageField = (JTextField) comps[1];
        allPagesLabel = (JLabel) comps[2];
        previousPageButton = (JButton) comps[3];
        nextPageButton = (JButton) comps[4];

        layout.setConstraints(contentPane.add(statusBar), constraints);

        updateStatusBarSettings(document.getPageSettings());

        canvas.setViewFrame(this);

        updatePagesMenu();
    }
  }

  private boolean isMultiPageEnabled(MDocument document) {
    if (document == null)
      return false;
    else
      return document.getPageSettings().isMultiPageEnabled();
  }

  /**
   * Finds the Pages menu's current position and adds it before the last menu when page settings
   * are enabled, or removes it when they are disabled. Nothing changes when its presence already
   * matches, and a null document leaves the menu bar untouched.
   */
  public void updatePagesMenu() {
    // Obtain current document
    MDocument document = canvas.getDocument();
    if (document == null)
      return;

    int menuIndex = -1;
    for (int i = 0; i < menubar.getMenuCount() && menuIndex < 0; ++i) {
      JMenu menu = menubar.getMenu(i);
      if (menu == pagesMenu) {
        menuIndex = i;
      }
    }

    if (document.getPageSettings().isEnabled() && menuIndex == -1) {
      menubar.add(pagesMenu, menubar.getMenuCount() - 1);
    } else if (!document.getPageSettings().isEnabled() && menuIndex >= 0) {
      menubar.remove(menuIndex);
    }
    menubar.repaint();
  }

  /**
   * For a 2 by 2 grid with page index 0 selected, the field shows 1, the label ends in 4, previous
   * is disabled and next stays enabled because the last index is 3. Outside multipage mode the bar
   * is removed when present.
   */
  public void updateStatusBarSettings(PageSettings psettings) {
    if (psettings.isMultiPageEnabled()) {
      if (!isAncestorOf(statusBar)) {
        add(statusBar);
      }

      selectedPageField.setText(Integer.toString(psettings.getSelectedPage() + 1));
      allPagesLabel.setText("   " + MolPanel.GRESOURCES.getString("of") + " "
              + psettings.getColumnCount() * psettings.getRowCount());

      previousPageButton.setEnabled(!(psettings.getSelectedPage() == 0));
      int lastPageIndex = psettings.getRowCount()
                        * psettings.getColumnCount() - 1;
      nextPageButton.setEnabled(!(psettings.getSelectedPage()
                             == lastPageIndex));
    } else {
      if (isAncestorOf(statusBar)) {
        remove(statusBar);
      }
    }
  }

  /**
   * Builds the Pages menu in a fixed order: fit height, fit width, fit page, a separator, then
   * previous, next, first, last and go to page.
   */
  public JMenu addPagesMenu(JMenuBar menubar, Object stateproperties) {
      JMenu menu = MolPanel.createMenuG("pages");
      fitPageHeightAction.addTo(menu, 0, stateproperties);
      fitPageWidthAction.addTo(menu, 0, stateproperties);
      fitPageAction.addTo(menu, 0, stateproperties);
      menu.addSeparator();
      previousPageAction.addTo(menu, 0, stateproperties);
      nextPageAction.addTo(menu, 0, stateproperties);
      firstPageAction.addTo(menu, 0, stateproperties);
      lastPageAction.addTo(menu, 0, stateproperties);
      goToPageFromMenuAction.addTo(menu, 0, stateproperties);
      return menu;
  }

  /** Cached classes for the reflective setLocationRelativeTo call. */
  static Class componentClass;
  static Class jDialogClass;
  /**
   * A missing class becomes NoClassDefFoundError, an Error that the catch of Exception in newPanel
   * does not handle.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch(ClassNotFoundException exc) {
      throw new NoClassDefFoundError(exc.getMessage());
    }
  }

  /**
   * Scrollable read-only HTML listing each molecule property as a bold key followed by its value.
   * Two properties a=1 and b=2 give "<html><b>a:</b> 1\n<br><b>b:</b> 2</html>".
   */
  public static class FieldView extends JScrollPane {
    JEditorPane txt;
    private final MViewFrame viewFrame;
    public FieldView(MViewFrame viewFrame, Molecule molecule) {
      this.viewFrame = viewFrame;
      StringBuffer buf = new StringBuffer("<html>");
      int fieldCount = molecule.getPropertyCount();

      for (int i = 0; i < fieldCount; ++i) {
        if (i != 0) buf.append("\n<br>");
        String key = molecule.getPropertyKey(i);
        buf.append("<b>");
        buf.append(key);
        buf.append(":</b> ");
        buf.append(molecule.getProperty(key));
      }
      buf.append("</html>");
      setViewportView(txt = new JEditorPane("text/html", buf.toString()));
      txt.setEditable(false);
    }
    /**
     * The minimum height is the smaller of the text's preferred height and half the canvas's. With
     * text at 300 and canvas at 400 this gives 200, while the preferred height gives 300, and both
     * widths are 0.
     */
    public Dimension getMinimumSize() {
      Dimension pref = txt.getPreferredSize();
      Dimension molPref = viewFrame.canvas.getPreferredSize();
      molPref.height /= 2;
      return new Dimension(0, (pref.height < molPref.height ? pref.height : molPref.height));
    }
    public Dimension getPreferredSize() {
      Dimension pref = txt.getPreferredSize();
      Dimension molPref = viewFrame.canvas.getPreferredSize();
      return new Dimension(0, (pref.height < molPref.height ? pref.height : molPref.height));
    }
    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }
}
