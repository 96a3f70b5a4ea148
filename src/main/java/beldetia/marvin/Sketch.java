/*
 * Starts one or more structure-sketching windows from the command line. main parses the options
 * and file arguments, builds one Sketch frame per argument, queues each frame to be shown on the
 * event thread, then fills its pane from standard input, a file, a directory chooser or a
 * name/URL. Each frame uses an MSketchPane as its content pane, moves the pane's menu bar onto
 * itself and adds New-window and Exit entries. The static sketchWindows vector counts open frames.
 * close removes a frame and, once none remain, may serialize the pane and then exits the JVM.
 */
package beldetia.marvin;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.ActionMenuItem;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.ImageProducer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

public class Sketch extends JFrame 
    implements WindowListener,ActionListener,PropertyChangeListener,Serializable {

  // default properties of the Mac Look and Feel
  static {
    // Runs at class load, before any frame exists: Java 1.3 reads the older property name and
    // later versions read the newer one, and whichever applies is set to "true".
    String property = System.getProperty("java.version").startsWith("1.3") ?
      "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar";
    System.setProperty(property, "true");
  }

  /**
   * Loaded once at class load. A missing bundle prints a message and exits with status 1, so the
   * field is non-null whenever a frame exists.
   */
  private static final ResourceBundle RESOURCES;

  static {
    ResourceBundle rc = null;
    try {
      rc = MarvinPane.getResourceBundle("beldetia/marvin/dict");
    } catch (MissingResourceException ex) {
      System.err.println("generic.properties not found");
      System.exit(1);
    }
    RESOURCES = rc;
  }

  /**
   * Shared by all frames: each constructor adds its frame and close removes it, so a size of zero
   * means the last window has closed.
   */
  static Vector sketchWindows = new Vector();
  MSketchPane sketchPane;
  /**
   * Target file for serializing the pane when the last window closes; null means nothing is
   * written. main sets it after construction, and newWindowAction copies it to each new frame.
   */
  private String outSerName;
  
  Sketch(String deserName,UserSettings settings,boolean devel) {
    // menu
    initActions();
    
    // track open windows
    sketchWindows.addElement(this);
    
    setTitle("MarvinSketch " + VersionInfo.MARVIN_VERSION);
    // The frame does not close itself; windowClosing goes through close, which can leave the
    // window open when the pane cancels the exit.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(this);

    if (deserName != null) {
      sketchPane = loadBeanState(deserName);
      if (sketchPane == null) {
        System.exit(1); 
      }
    } else {
      Environment.setSkinEnabled(true);
      sketchPane = new MSketchPane(settings);
      sketchPane.setExperimentalEnabled(devel);
      sketchPane.setSaveIniEnabled(true);
    }
    
    // Key events reaching the frame are forwarded to the pane, and the pane's action and property
    // events come back to actionPerformed and propertyChange.
    addKeyListener(sketchPane);
    setContentPane(sketchPane);
    sketchPane.addActionListener(this);
    sketchPane.addPropertyChangeListener(this);
    
    //
    // move the menu bar from the pane to the frame
    //
    if (deserName == null) {
      // A freshly built pane carries its own menu bar. It is customized, detached from the pane
      // and set on the frame, so only the frame holds it. For a deserialized pane, loadBeanState
      // has already made this move.
      JMenuBar menuBar = sketchPane.getJMenuBar();
      customizeMenuBar(menuBar);
      sketchPane.setJMenuBar(null);
      setJMenuBar(menuBar);
    }

    // Whenever the pane builds a replacement menu bar, that bar gets the same New submenu and Exit
    // handling.
    sketchPane.addMenuBarChangeListener(new MenuBarChangeListener() {
      public void menuBarChanged(JMenuBar menuBar) {
        customizeMenuBar(menuBar);
      }
    });

    try {
      // If reading the icon resource throws IOException, the trace is printed and the frame keeps
      // its default icon.
      URL IMAGE_URL = this.getClass().getResource("/beldetia/marvin/beans/msketch16.gif");
      setIconImage(Toolkit.getDefaultToolkit().createImage((ImageProducer) IMAGE_URL.getContent()));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Treats menu 0 as the File menu. The item whose command is "new" is replaced by a submenu that
   * holds that item, relabelled from the clearDesk resources, plus a New-window item. An Exit item
   * is appended only if none exists and the platform is not a Mac whose screen-menu property is
   * "true". For example, on Linux a File menu without "exit" gains a separator and Exit, while on
   * a Mac with the property left as set above it gains nothing.
   */
  final void customizeMenuBar(JMenuBar menuBar) {
    boolean isMac = System.getProperty("os.name").indexOf("Mac") >= 0;
    
    String prop = System.getProperty(System.getProperty("java.version").startsWith("1.3") ?
      "com.apple.macos.useScreenMenuBar" : "apple.laf.useScreenMenuBar");

    JMenu file = menuBar.getMenu(0);
    boolean exitFound = false;
    
    for (int i = 0; i < file.getItemCount(); i++) {
      JMenuItem mi;
      if ((mi = file.getItem(i)) != null) {
        String cmd = mi.getActionCommand();

        if (cmd.equals("new")) {
          // Removing and inserting at the same index keeps the item count and the loop index
          // aligned; the original item then moves into the new submenu.
          file.remove(i);
          JMenu nw = SwingUtil.createMenu(RESOURCES, "new");
          file.insert(nw,i);

          nw.add(mi);
          SwingUtil.initButton(mi, RESOURCES, "clearDesk");
          nw.add(new ActionMenuItem(newWindowAction));

        } else if (cmd.equals("exit")) {
          exitFound = true;
        }
      }
    }

    // if we do not have an Exit item and
    // we do not have a Mac screen menu bar
    // we add one to the file menu
    if (!exitFound) {
      if (!isMac || prop==null || !prop.equals("true")) {
        file.addSeparator();
        JMenuItem mi;
        file.add(mi = new ActionMenuItem(exitAction));
        // Tagging the item "exit" lets a later call on the same bar find it and skip adding a
        // second Exit.
        mi.setActionCommand("exit");
      }
    }
  }


  /**
   * Opens an empty frame with null settings and gives it this frame's serialization target, so
   * whichever window closes last still saves. It then hands the new pane to this pane's
   * updateUserSettings.
   */
  private final Action newWindowAction = new AbstractAction() {
    {
      SwingUtil.initAction(this, RESOURCES, "newWindow", 
        SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
    }
    public void actionPerformed(ActionEvent ev) {
      Sketch sketch = new Sketch(null,null,false);
      sketch.outSerName = outSerName;
      sketch.pack();
      sketch.setVisible(true);
      sketchPane.updateUserSettings(sketch.sketchPane);
    }
  };

  private final Action exitAction = new AbstractAction() {
    {
      SwingUtil.initAction(this, RESOURCES, "exit", 
        SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
    }

    public void actionPerformed(ActionEvent ev) {
      close();
    }
  };

  private void initActions() {
    SwingUtil.initAction(exitAction, RESOURCES, "exit",
      SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
    SwingUtil.initAction(newWindowAction, RESOURCES, "newWindow",
      SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
  }


  /**
   * Returns without effect when the pane reports the exit as cancelled. Otherwise it shuts the
   * pane down, hides and disposes the frame and deregisters it. If that was the last frame, the
   * JVM exits with status 0, or 1 when serialization was requested and failed.
   */
  final void close() {
    if(sketchPane.isExitCanceled()) {
      return;
    }
    sketchPane.exit();
    setVisible(false);
    dispose();

    sketchWindows.remove(this);
    if(sketchWindows.size()==0) {
      boolean noError = true;
      if(outSerName!=null) {
        // This frame is unregistered from the pane before the pane is written.
        sketchPane.removeActionListener(this); 
        sketchPane.removePropertyChangeListener(this); 
        
        // noError is false if the serialization fails
        noError = saveBeanState(outSerName);
      }
      System.exit(noError ? 0 : 1);
    }
  }

  //----------------------------------------------------------
  //window events
  
  public void windowOpened(WindowEvent ev) {  }
  public void windowClosed(WindowEvent ev) {  }
  public void windowClosing(WindowEvent ev) {
    // Every window-close request takes the same path as the Exit menu item.
    close();
  }
  public void windowIconified(WindowEvent ev) {  }
  public void windowDeiconified(WindowEvent ev) {  }
  public void windowActivated(WindowEvent ev) {  }
  public void windowDeactivated(WindowEvent ev) {  }      

  //----------------------------------------------------------
  //action events
  public void actionPerformed(ActionEvent ev) {
    // Only the pane's "close" command is handled; any other command, or a null one, is ignored.
    String actionCommand = ev.getActionCommand(); 
    if(actionCommand!=null) {
      if(actionCommand.equals("close")) {
        close();
      } 
    }
  }

  //----------------------------------------------------------
  // property change listener

  public void propertyChange(PropertyChangeEvent ev) {

    // A "file" change carries the new File, so the title becomes, for example, "benzene.mol -
    // MarvinSketch" plus the version. A null value leaves the title unchanged.
    if(ev.getPropertyName().equals("file")) {
      File file = (File)ev.getNewValue();
      if(file!=null) {
        setTitle(file.getName() + " - MarvinSketch " + VersionInfo.MARVIN_VERSION);
      }
    }
  }

  //----------------------------------------------------------
  // serialization
  
  private boolean saveBeanState(String outSerName) {
    // The menu bar is moved back onto the pane while the MSketch wrapper is written, then returned
    // to the frame. This mirrors loadBeanState, which takes the bar off the pane. Any exception is
    // printed and reported as false.
    try {
      FileOutputStream ostr = new FileOutputStream(outSerName);
      ObjectOutputStream estr = new ObjectOutputStream(ostr);
      
      JMenuBar mb = getJMenuBar();
      sketchPane.setJMenuBar(mb);
      setJMenuBar(null);
      estr.writeObject(new MSketch(sketchPane));
      setJMenuBar(mb);
      sketchPane.setJMenuBar(null);
      ostr.close();
    } catch (Exception e) {
      // reporting error and continuing
      e.printStackTrace();
      return false;
    }
    return true;
  }

  private MSketchPane loadBeanState(String deserName) {
    // Accepts either an MSketch wrapper or a bare MSketchPane; any other object yields null. The
    // stored menu bar is moved onto this frame. Every failure returns null, which the constructor
    // treats as fatal.
    try {
      FileInputStream istr = new FileInputStream(deserName);
      ObjectInputStream dstr = new ObjectInputStream(istr);
      Object obj = dstr.readObject();
      MSketchPane spane = null;
      
      if (obj instanceof MSketch) {
        spane = ((MSketch)obj).getMSketchPane();
      } else if (obj instanceof MSketchPane) {
        spane = (MSketchPane)obj;
      } else {
        System.err.println("Cannot deserialize " + obj);
        return null;
      }
      setJMenuBar(spane.getJMenuBar());
      spane.setJMenuBar(null); // restoring MenuBar
      istr.close();
      return spane;
    } catch (FileNotFoundException fnfe) {
      System.err.println(deserName + " not found");
    } catch (Exception e) {
      // reporting exception
      e.printStackTrace();
    }

    return null;
  }

  //----------------------------------------------------------
  //main()
  
  public static void main(String[] args) {
    Vector files = new Vector();
    int debugLev = 0;
    boolean devel = false;
    String deserName = null;
    String outSerName = null;

    String usage = "MarvinSketch " + MSketchPane.VERSION + ", " +
      "(C) 2000-2007 Example Corp.\n" +
      "Usage: msketch [options] [files or URLs...]\n" +
      "Options:\n" +
      "-h  --help     this help message\n" +
      "-              import a structure from standard input\n" +
      "--debug        debug mode\n" +
      "--serialize    write state into the file MarvinSketch.ser at exit\n" +
      "--deserialize  read state from the file MarvinSketch.ser at start";

              
    // Arguments starting with "--" are long options, a lone "-" means standard input, any other
    // "-xyz" is read letter by letter with only 'h' known, and everything else is a file or URL.
    // For example, "--debug --debug" gives debugLev 2, and "-hx" prints usage and returns before
    // reaching x.
    for (int i=0; i<args.length; i++) {
      final String arg = args[i];
      if (arg.startsWith("--")) {
        if (arg.equals("--help")) {
          System.out.println(usage);
          return;
        } else if (arg.equals("--debug")) {
          debugLev += 1;
        } else if (arg.equals("--serialize")) {
          // Both serialization options use the fixed name MarvinSketch.ser, resolved against the
          // working directory.
          outSerName = "MarvinSketch.ser";
        } else if (arg.equals("--deserialize")) {
          deserName = "MarvinSketch.ser";
        } else if (arg.equals("--devel")) {
          devel = true;
        } else if (arg.equals("--desktoplauncher")) {
          Environment.registerAsDesktopApplication();

        } else {
          System.err.println("WARNING: Unknown option " + args[i]);
        }
      } else if (arg.equals("-")) {
        files.addElement("-");
      } else if (arg.startsWith("-")) {
        for (int k = 1; k<arg.length(); k++) {
          char sign = arg.charAt(k);
          switch (sign) {
          case 'h':
            System.out.println(usage);
            return;
          default:
            System.err.println("WARNING: Unknown option -"+sign);
            break;
          }
        }
      } else {
        files.addElement(arg);
      }
    }
    

    if(files.size()==0) {
      // With no file arguments, one empty entry still opens a single blank window, because an
      // empty name skips all loading below.
      files.addElement("");
    }

    // One settings object is loaded once and shared by every window opened here.
    final UserSettings settings = new UserSettings();
    settings.tryToLoad();

    for(int i=0;i<files.size();i++) { 
      String fileNameOrURL = (String)files.elementAt(i);
      // Each argument gets its own frame. With --deserialize, every frame is restored from the
      // same file.
      final Sketch sketch = new Sketch(deserName,settings,devel);
      if(debugLev>0) {
        sketch.sketchPane.setDebug(debugLev);
      }

      sketch.outSerName = outSerName;
      // Showing is queued on the event thread while the loading below continues on the main
      // thread.
      SwingUtilities.invokeLater(new ShowWindow(sketch));

      boolean fileChooser = false;

      if (fileNameOrURL.equals("-")) {    

        /* reading structure from stdin */
        MolImporter importer = null;
        try {
          // The hourglass is ended in finally, so it is cleared even when reading fails. Read
          // errors appear in a dialog instead of stopping the loop.
          sketch.sketchPane.beginHourglass();
          importer = new MolImporter(System.in,null);

          /* open a beldetia.struc.Molecule that will hold the imported structure */
          Molecule mol = new RgMolecule();

          /* read the contents from the input stream into the molecule object */
          MDocument doc =  importer.readDoc(null,mol);

          // A structure read with fewer than two dimensions is cleaned into 2D before it is placed
          // in the pane.
          if (mol.getDim() < 2) {
            mol.clean(2,null);
          }
          sketch.sketchPane.setDocument(doc);
        } catch (IOException ioe) {
          sketch.sketchPane.showErrorDialog("Read error on the standard input:\n" +
                                            ioe.getMessage(), ioe);
        } finally {
          if (importer!=null) {
             try { importer.close(); } catch (IOException e) { e.printStackTrace(); }
          }
          sketch.sketchPane.endHourglass();
        }

      } else if(fileNameOrURL.length()!=0) {
        // A directory becomes the pane's current directory and opens the file chooser. A regular
        // file is loaded as a File. Any other string, such as a URL, is passed to setMol as text.
        File file = new File(fileNameOrURL);
        if(file.isDirectory()) {
          fileChooser = true;
          sketch.sketchPane.setDirectory(file);
        } else if(file.isFile()) {
          sketch.sketchPane.setMol(file,null);
        } else {
          sketch.sketchPane.setMol(fileNameOrURL); 
        }
      }
      if(fileChooser) {
        sketch.sketchPane.showFileOpenDialog();
      }
    }
  }

  /**
   * Posted to the event thread so that pack, show and focus for each frame run there.
   */
  static class ShowWindow implements Runnable {
    private JFrame win;
    ShowWindow(JFrame win) {
      this.win = win;
    }
    public void run() {
      win.pack();
      win.setVisible(true);
      win.requestFocus();
    }
  }
}
