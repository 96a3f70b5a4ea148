/*
 * Shows module results in a dialog built from up to three parts: fixed-width text areas, a
 * molecule viewer, and a chart supplied as a MarvinModule. Callers construct it, optionally call
 * setMenu, fill the top and bottom parts and the chart with the setters, and then call build,
 * which arranges whatever was set into split panes and packs the dialog. setMenu and setChart may
 * come in either order, because each one adds the chart's save and copy menu items when the other
 * has already run. Menu commands are routed through actionPerformed by component name. Chart item
 * events swap the legend molecule for the selected series into the shared viewPanel, and reset
 * restores the molecule, text or text area that was set up first.
 */
package beldetia.marvin.plugin.gui;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

// Display for MarvinModule results with optional menu bar,
// text areas and molecule viewer panel

public class ResultView extends JDialog
  implements WindowListener, ActionListener, MouseListener,
             CaretListener, ItemListener {
  /**
   * Field is not read by any method in this class.
   */
  private static int IMG_SIZE = 100;
  /**
   * Molecule panel used to create and save chart images. It is also the condition for offering the
   * Save Chart Image menu, which is only built when this is non-null.
   */
  private MolPanel mpan = null;

  private JComponent spane = null;
  private JComponent tpane = null;

  private JTextArea bottomTextArea = null;
  private JPanel bottomPanel = null;
  private JTextArea topTextArea = null;
  private JPanel topPanel = null;
  private JPanel chartPanel = null;
  private MarvinModule chart = null;

  private JMenu viewMenu = null;
  private JMenuItem copymi = null;
  private JMenuItem popupcopymi = null;
  private JMenuItem resetmi = null;
  private JPopupMenu popup = null;
  private JMenuItem detachmi = null;

  /**
   * Legend molecules and texts taken from the chart. They are indexed by the series number that
   * the chart reports in itemStateChanged.
   */
  private Molecule[] viewMols = null;
  private String[] viewTexts = null;
  private ViewPanel viewPanel = null;
  /**
   * Molecule and text given to setTopMolViewer. reset puts them back after a legend molecule has
   * been shown.
   */
  private Molecule viewMol = null;
  private String viewText = null;

  private MarvinModule imageCopyPaste = null;
  private String imageFormat = null;

  // Get the screen dimension of the displayed text
  public static Dimension getDim(String string) {
    // Counts lines and the widest line in characters, with tabs advancing to the next multiple of
    // 8. For example, "ab\tc\nxyz" gives a width of 9 (2, then the tab brings it to 8, then c
    // makes 9) and a height of 2; an empty string gives 0 by 1.
    int height = 1;
    int width = 0;
    int len = 0;
    for (int i = 0, l = string.length(); i < l; i++) {
      char chr = string.charAt(i);
      if (chr == '\n') { // new line
        height++;
        width = Math.max(len, width);
        len = 0;
      } else if (chr == '\t') { // tabulate at columns multiple of 8
        len += 8 - len % 8;
      } else {
        len++;
      }
    }
    // The last line has no trailing newline, so its length is compared here.
    width = Math.max(len, width);
    return new Dimension(width, height);
  }

  private static JScrollPane createScrollPane(JComponent jcomp) {
    jcomp.setBackground(Color.white);
    JScrollPane jspane = new JScrollPane(jcomp);
    // Pads the right edge by the scroll bar's maximum width plus 10 pixels so that the content
    // keeps clear of the vertical bar.
    jcomp.setBorder(BorderFactory.createEmptyBorder
      (0, 0, 0, jspane.getVerticalScrollBar().getMaximumSize().width + 10));
    return jspane;
  }

  public ResultView(String title) {
    this(title, null);
  }
    
  public ResultView(String title, MolPanel mpan) {
    super();
    setTitle(title);
    this.mpan = mpan;
  }
    
  public ResultView(Dialog dialog, String title, MolPanel mpan) {
    super(dialog);
    setTitle(title);
    this.mpan = mpan;
  }

  public ResultView(Frame frame, String title, MolPanel mpan) {
    super(frame);
    setTitle(title);
    this.mpan = mpan;
  }

  public void setMenu() {
    setMenu(null);
  }
  
  /**
   * Menu item names are the keys that actionPerformed dispatches on. When menuLabels is non-null
   * it needs at least two entries: the label for the reset item and the label for the detach item.
   */
  public void setMenu(String[] menuLabels) {
    popup = new JPopupMenu();
    JMenuBar menubar = new JMenuBar();
    
    JMenu sysmenu = null;

    // File Menu
    menubar.add(sysmenu = new JMenu("File"));
    // Chart menu items go in here only if setChart already ran; otherwise setChart inserts them
    // itself.
    if (chart != null) {
      // Chart image
      if (mpan != null) {
        menubar.getMenu(0).add(createSaveChartMenu());
      }
    }

    // Tokens alternate between a visible label and an item name, so each loop pass takes two
    // tokens.
    StringTokenizer st =
      new StringTokenizer("Write to Console/wrcon/Close/close", "/");
    while (st.hasMoreTokens()) {
      JMenuItem jmenuItem = new JMenuItem(st.nextToken());
      sysmenu.add(jmenuItem);
      jmenuItem.setName(st.nextToken());
      jmenuItem.addActionListener(this);
    }

    // Edit Menu
    menubar.add(sysmenu = new JMenu("Edit"));
    if (chart != null) {
      menubar.getMenu(1).add(createCopyChartMenu());
    }
    st = new StringTokenizer("Copy/copy/Select All/selall", "/");
    while (st.hasMoreTokens()) {
      String label = st.nextToken();
      JMenuItem menuitem = new JMenuItem(label);
      sysmenu.add(menuitem);
      JMenuItem popupitem = new JMenuItem(label);
      popup.add(popupitem);
      String name = st.nextToken();
      menuitem.setName(name);
      // Popup items get a "popup" prefix so actionPerformed can apply them to the text area that
      // opened the popup rather than the bottom area.
      popupitem.setName("popup" + name);
      if (name.equals("copy")) {
        copymi = menuitem;
        popupcopymi = popupitem;
        // Copy items start disabled; caretUpdate enables them once a selection exists.
        menuitem.setEnabled(false);
        popupitem.setEnabled(false);
      }
      menuitem.addActionListener(this);
      popupitem.addActionListener(this);
    }

    // View menu
    if (menuLabels != null) {
      menubar.add(sysmenu = new JMenu("View"));
      sysmenu.add(resetmi = new JMenuItem(menuLabels[0]));
      resetmi.setName("reset");
      resetmi.setEnabled(false);
      resetmi.addActionListener(this);
      sysmenu.add(detachmi = new JMenuItem(menuLabels[1]));
      detachmi.setName("detach");
      detachmi.addActionListener(this);
      viewMenu = sysmenu;
    }

    // The window listener is only registered here, so closing cleanup in windowClosing runs from
    // the window only after setMenu has been called.
    addWindowListener(this);
    setJMenuBar(menubar);
  }

  private JMenu createSaveChartMenu() {
    JMenu jmenu = new JMenu("Save Chart Image...");
    JMenuItem jmenuItem = new JMenuItem("JPEG...");
    jmenuItem.setName("jpeg");
    jmenuItem.addActionListener(this);
    jmenu.add(jmenuItem);

    jmenuItem = new JMenuItem("PNG...");
    jmenuItem.setName("png");
    jmenuItem.addActionListener(this);
    jmenu.add(jmenuItem);

    // Saving is disabled when Environment.UNTRUSTED is set.
    jmenu.setEnabled(!Environment.UNTRUSTED);
    return jmenu;
  }

  private JMenuItem createCopyChartMenu() {
    JMenuItem jmenuItem = new JMenuItem("Copy Chart Image...");
    jmenuItem.setName("copyimg");
    jmenuItem.addActionListener(this);
    jmenuItem.setEnabled(Environment.IMAGECOPY_ENABLED);
    return jmenuItem;
  }

  public void setBottomTextArea(String displayString) {
    Dimension dim = getDim(displayString);
    // The text area is sized in rows and columns from getDim, so it opens large enough for the
    // whole text.
    bottomTextArea = new JTextArea(displayString, dim.height, dim.width);
    bottomTextArea.setEditable(false);
    bottomTextArea.setFont(new Font("Courier", Font.PLAIN, 12));
    bottomTextArea.addMouseListener(this);
    bottomTextArea.addCaretListener(this);
    bottomTextArea.setCaretPosition(0);
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    bottomPanel.add(bottomTextArea, BorderLayout.CENTER);
  }

  public void setTopTextArea(String displayString) {
    Dimension dim = getDim(displayString);
    topTextArea = new JTextArea(displayString, dim.height, dim.width);
    topTextArea.setEditable(false);
    topTextArea.setFont(new Font("Courier", Font.BOLD, 12));
    topTextArea.addMouseListener(this);
    topTextArea.addCaretListener(this);
    topTextArea.setCaretPosition(0);
    topPanel = new JPanel();
    topPanel.setLayout(new GridLayout(1, 1));
    topPanel.add(topTextArea);
  }
    
  public void setTopMolViewer(Molecule mol) {
    setTopMolViewer(mol, null);
  }
   
  public void setTopMolViewer(Molecule mol, String text) {
    setViewPanel(mol, text);

    topPanel = new JPanel();
    topPanel.setLayout(new GridLayout(1, 1));
    topPanel.add(viewPanel);

    // These are kept as the defaults that reset restores.
    viewMol = mol;
    viewText = text;
  }

  private void setViewPanel(Molecule mol, String text) {
    int size = 200;
    // mol must be non-null, because its dimension picks the look: 3D gets a black background with
    // ball-and-stick rendering, and anything else gets white with wireframe.
    int dim = mol.getDim();
    Color bgcolor = dim == 3 ? Color.black : Color.white;
    String bgcolorstr = dim == 3 ? "#000000" : "#ffffff";
    String rendering = dim == 3 ? "ballstick" : "wireframe";
                    
    Properties props = new Properties();
    props.put("rendering", rendering);
    props.put("extrabonds", "arom,wedge");
    props.put("molbg", bgcolorstr);
    props.put("viewmolbg2d", bgcolorstr);
    props.put("viewmolbg3d", bgcolorstr);
    props.put("rows", "1");
    props.put("cols", "1");
    props.put("layout", ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1");
    if (text != null) {
      props.put("param", ":M:" + size + ":" + size + ":T:12b"); // big font
    }
    else {
      props.put("param", ":M:" + size + ":" + size);
    }
    viewPanel = new ViewPanel(null, dim, null);
    viewPanel.setProperties(props);
    viewPanel.setBorderWidth(1);
    viewPanel.setBackground(bgcolor);
    viewPanel.setMolbg(bgcolor);
    viewPanel.setEditable(0);
    // The molecule and text are set only after the properties are in place.
    setViewMol(mol);
    if (text != null) {
      viewPanel.setT(0, text);
    }
  }

  /**
   * chart must be non-null. Registering this dialog as item listener is what makes legend
   * selections reach itemStateChanged; windowClosing removes it again.
   */
  public void setChart(MarvinModule chart) {
    this.chart = chart;
    chart.modfunc(new Object[] {"addItemListener", this});
    viewMols = (Molecule[])chart.modfunc(new Object [] {"getLegendMols"});
    viewTexts = (String[])chart.modfunc(new Object [] {"getLegendTexts"});
    Component component = (Component)chart.modfunc(new Object[] {
      "getChartComponent", null});
    chartPanel = new JPanel();
    chartPanel.setLayout(new BorderLayout());
    chartPanel.add(component, BorderLayout.CENTER);
    
    JMenuBar menuBar = getJMenuBar();
    if (menuBar != null) {
      if (mpan != null) { // Save
        // Index 0 is the File menu and index 1 is Edit, as created by setMenu; the chart items go
        // to the top of each.
        menuBar.getMenu(0).insert(createSaveChartMenu(), 0);
      }
      menuBar.getMenu(1).insert(createCopyChartMenu(), 0);
    }
  }

  public void build() {
    // When the chart has legend molecules but no viewer was set, a viewer is created showing the
    // first legend entry. It is placed in the top panel only if nothing else is there; otherwise
    // it waits off screen until select swaps it in.
    if (viewMols != null) {
      String text = viewTexts != null ? viewTexts[0] : null;
      if (viewPanel == null) {
        setViewPanel(viewMols[0], text);
        if (topPanel == null) {
          topPanel = new JPanel();
          topPanel.setLayout(new GridLayout(1, 1));
          topPanel.add(viewPanel);
        }
      }
    }

    JComponent jcomp = null;
    if (topPanel != null) {
      JScrollPane tpane = createScrollPane(topPanel);
      if (viewPanel != null) { // Docking
        if (chartPanel == null && bottomPanel == null) {
          tpane.setPreferredSize(new Dimension(360, 360));
        } else {
          tpane.setMinimumSize(new Dimension(240, 320));
        }
      } else if (topTextArea != null) {
        tpane.setMinimumSize(new Dimension(160, 100));
      } else { // Docking
        tpane.setMinimumSize(new Dimension(160, 160));
      }
      // A bottom part makes a vertical split with the top part above it.
      if (bottomPanel != null) {
        JSplitPane spane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
          true, tpane, createScrollPane(bottomPanel));
        spane.setOneTouchExpandable(true);
        jcomp = spane;
      }
      else {
        jcomp = tpane;
      }
    } else if (bottomPanel != null) {
      jcomp = createScrollPane(bottomPanel);
    }

    // The chart always goes to the right of the text and viewer parts in a horizontal split, or
    // fills the dialog alone.
    if (chartPanel != null) {
      chartPanel.setMinimumSize(new Dimension(250, 250));
      chartPanel.setPreferredSize(new Dimension(700, 250));
      if (jcomp != null) {
        if (viewPanel != null) { // Docking
          jcomp.setMinimumSize(new Dimension(250, 250));
          jcomp.setPreferredSize(new Dimension(250, 600));
        } else {
          jcomp.setMinimumSize(new Dimension(140, 250));
        }
        JSplitPane spane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
          true, jcomp, chartPanel);
        spane.setOneTouchExpandable(true);
        getContentPane().add(spane);
      }
      else {
        getContentPane().add(chartPanel);
      }
    } else if (jcomp != null) {
      getContentPane().add(jcomp);
    }

    if (detachmi != null) {
      // Detach is offered only when no top text area exists, because reset can swap that text area
      // back into the spot where the viewer sits.
      detachmi.setEnabled(topTextArea == null);
    }

    if (viewPanel != null) {
      // The viewer can be detached only when setMenu created a View menu.
      viewPanel.setDetachable(viewMenu != null);
    }

    pack();
  }

  public void windowOpened(WindowEvent evt) {
  }

  /**
   * Also called directly with a null event by the Close menu item. It unhooks the chart and
   * text-area listeners before hiding and disposing the dialog.
   */
  public void windowClosing(WindowEvent evt) {
    if (chart != null) {
      chart.modfunc(new Object [] {"removeItemListener", this});
      chart = null;
    }
    if (bottomTextArea != null) {
      bottomTextArea.removeCaretListener(this);
      bottomTextArea.removeMouseListener(this);
    }
    if (topTextArea != null) {
      topTextArea.removeCaretListener(this);
      topTextArea.removeMouseListener(this);
    }
    setVisible(false);
    dispose();
  }

  public void windowClosed(WindowEvent evt) {
  }

  public void windowIconified(WindowEvent evt) {
  }

  public void windowDeiconified(WindowEvent evt) {
  }

  public void windowActivated(WindowEvent evt) {
  }

  public void windowDeactivated(WindowEvent evt) {
  }

  public void mouseClicked(MouseEvent evt) {
  }

  public void mouseEntered(MouseEvent evt) {
  }

  public void mouseExited(MouseEvent evt) {
  }

  public void mousePressed(MouseEvent evt) {
    // A press while the popup is open only closes it. The popup trigger is checked on both press
    // and release because platforms differ in which event carries it.
    if (popup.isVisible()) {
      popup.setVisible(false);
    } else if (evt.isPopupTrigger()) {
      popup.show(evt.getComponent(), evt.getX(), evt.getY());
    }
  }

  public void mouseReleased(MouseEvent evt) {
    if (evt.isPopupTrigger()) {
      popup.show(evt.getComponent(), evt.getX(), evt.getY());
    }
  }

  /**
   * popup, copymi and popupcopymi are created by setMenu, so the mouse and caret handlers depend
   * on setMenu having been called.
   */
  public void actionPerformed(ActionEvent evt) {
    Object object = evt.getSource();
    if (object instanceof JMenuItem) {
      String name = ((JComponent)object).getName();
      if (name != null) {
        if (name.equals("wrcon")) { //Write to Console
          if (topTextArea != null) {
            System.out.println(topTextArea.getText());
          }
          if (bottomTextArea != null) {
            System.out.println(bottomTextArea.getText());
          }
        } else if (name.equals("close")) {
          windowClosing(null);
        } else if (name.equals("copy")) {
          copy(bottomTextArea);
        } else if (name.equals("popupcopy")) {
          copy((JTextArea)popup.getInvoker());
        } else if (name.equals("selall")) {
          selall(bottomTextArea);
        } else if (name.equals("popupselall")) {
          selall((JTextArea)popup.getInvoker());
        } else if (name.equals("reset")) {
          reset();
        } else if (name.equals("detach")) {
          detach(1);
        } else if (name.equals("copyimg")) {
          copyChartImage();
        } else if (name.equals("jpeg") || name.equals("png")) {
          // The save does not run here. The one-shot timer posts an action event about 20 ms later
          // whose source is the Timer, and the else branch below performs the save then.
          imageFormat = name; // saved later by the timer event
          Timer timer = new Timer(20, this);
          timer.setRepeats(false);
          timer.start();
        }
      }
    }
    else if (object instanceof Timer) { // save
      saveChartImage();
    }
  }

  /**
   * Loads the "common.swing.MolSelectionSmi" module on every call and passes it the selected text
   * plus a newline, the viewer's debug level and the viewer itself as arguments to its "copy"
   * callback.
   */
  private void copy(JTextArea jtext) {
    CallbackIface cbc = (CallbackIface)MarvinModule.load(
      "common.swing.MolSelectionSmi", viewPanel);
    Object []args = new Object[5];
    try {
      String str = "";
      if (jtext != null) {
        str += jtext.getSelectedText() + "\n";
      }
      args[0] = str;
      args[1] = new Integer(viewPanel.getDebug());
      args[2] = viewPanel;
      args[3] = null;
      args[4] = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    cbc.callback("copy", args);
  }
    
  private void selall(JTextArea jtext) {
    if (jtext != null) {
      jtext.requestFocus();
      jtext.setSelectionStart(0);
      jtext.setSelectionEnd(jtext.getText().length());
    }
  }

  public void caretUpdate(CaretEvent evt) {
    // Dot and mark differ only when a selection exists, so copying is enabled exactly while some
    // text is selected.
    boolean selectionExists = evt.getDot() != evt.getMark();
    copymi.setEnabled(selectionExists);
    popupcopymi.setEnabled(selectionExists);
  }

  /**
   * The chart maps the event item to a series number, which indexes viewMols and viewTexts. A
   * selection shows that series' molecule; any other state change restores the original view.
   */
  public void itemStateChanged(ItemEvent evt) {
    if (viewMols == null) {
      return; // No molecules, no selection
    }
    Object item = evt.getItem();
    int stateChange = evt.getStateChange();
    int series = ((Integer)chart.modfunc(new Object[] {"getSeries", item})).
      intValue();
    if (stateChange == ItemEvent.SELECTED) {
      select(series);
    } else {
      reset();
    }
  }

  private void select(int series) {
    // The viewer is docked back first so that the new molecule is shown inside this dialog.
    detach(0); // Back in THIS container
    // If the top panel is showing the text area, the viewer replaces it, and detaching becomes
    // allowed again.
    if (topPanel.getComponent(0) != viewPanel) {
      topPanel.removeAll(); // Remove previous
      topPanel.add(viewPanel);
      topPanel.revalidate();
      topPanel.repaint();
      if (detachmi != null) {
        detachmi.setEnabled(true);
      }
    }
    setViewMol(viewMols[series]);
    if (viewTexts != null) {
      setViewText(viewTexts[series]);
    }
    if (resetmi != null) {
      resetmi.setEnabled(true);
    }
  }

  private void reset() {
    detach(0); // Back in THIS container
    // Restores what setTopMolViewer stored. With no stored text but a top text area, the text area
    // is put back in place of the viewer, and detach is disabled to match the rule applied in
    // build.
    if (viewMol != null) {
      setViewMol(viewMol);
    }
    if (viewText != null) {
      setViewText(viewText);
    } else if (topTextArea != null &&
        topPanel.getComponent(0) != topTextArea) {
      topPanel.removeAll(); // Remove current
      topPanel.add(topTextArea);
      topPanel.revalidate();
      topPanel.repaint();
      if (detachmi != null) {
        detachmi.setEnabled(false);
      }
    }
    if (resetmi != null) {
      resetmi.setEnabled(false);
    }
  }

  /**
   * A winmode of 0 puts the viewer back in this dialog, and 1 is what the Detach item requests.
   * The hourglass is ended in finally so the busy cursor is cleared even if the mode change
   * throws.
   */
  private void detach(int winmode) {
    viewPanel.beginHourglass();
    try {
      viewPanel.setWinmode(winmode, 0);
    } finally {
      viewPanel.endHourglass();
    }
  }

  private void setViewMol(Molecule mol) {
    viewPanel.setM(0, mol);
  }

  private void setViewText(String text) {
    viewPanel.setT(0, text);
  }

  private void copyChartImage() {
    // The image copy module is loaded once on first use and then reused.
    if (imageCopyPaste == null) {
      imageCopyPaste = (MarvinModule)MarvinModule.
        load("common.swing.ImageCopyPaste", null);
    }
    Dimension dim = chartPanel.getSize();
    Image image = (Image)chart.modfunc(new Object[] {
      "getChartImage", new Integer(dim.width), new Integer(dim.height)});
    imageCopyPaste.modfunc(new Object[] {"copy", image});
  }

  private void saveChartImage() {
    Dimension dim = chartPanel.getSize();
    Object []saveData = new Object[4];
    // createInitialImages fills saveData with the resolution, image color setting, background
    // color and screen size that are read below. A null result means no images were made, and
    // nothing is saved.
    Object []images = mpan.createInitialImages(dim, imageFormat, saveData,
      1., 1);
    if (images != null) {
      double resolution = ((Double)saveData[0]).doubleValue();
      Object imageColor = saveData[1];
      Color bgcolor = (Color)saveData[2];
      Dimension screenDim = (Dimension)saveData[3];
      // Draw the chart image onto image 0
      Graphics g = ((Image)images[0]).getGraphics();
      Image image = (Image)chart.modfunc(new Object[] {
        "getChartImage", new Integer(dim.width), new Integer(dim.height)});
      // The chart is drawn onto the first image over the background color before the save dialog
      // is shown for the chosen format.
      g.drawImage(image, 0, 0, dim.width, dim.height, bgcolor, null);
      mpan.showSaveImageDialog(null, images, imageFormat, "save", imageColor,
        resolution, bgcolor, screenDim);
    }
  }
}
