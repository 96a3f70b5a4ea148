/*
 * Shows a modal dialog where the user picks a journal style, either by name from the .properties
 * files in the style directory or through a file chooser. It then reads that file as a property
 * bundle and pushes its six font and bond attributes to the format dialog and the format molecule
 * panel. The host must first pass in the sketch panel, and optionally the two format targets,
 * through callback, and then send "show". "show" builds the dialog and opens it from a one-shot 20
 * ms timer. Browsing hands off to LoadSaveJSDialog, which calls back with "setFileFromUsr" once
 * the user has chosen a file.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.ActionButton;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.PropertiesFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.util.DotfileUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 *  Chemical JournalStyle Load dialog (For Loading JournalStyles).
 */
public class LoadJournalStyleDialog implements CallbackIface, ActionListener, FocusListener {

	/**
	 * Localized strings for this dialog; the static block ends the JVM if the bundle is missing,
	 * so this is never null once the class is loaded.
	 */
	private static final ResourceBundle RESOURCES;

	static{
		ResourceBundle r = null;
		try{
			r = SketchPanel.getResourceBundle(LoadJournalStyleDialog.class.getName());
		}
		catch(MissingResourceException x){
			System.err.println("LoadJournalStyleDialog.properties not found");
			System.exit(1);
		}
		RESOURCES = r;
	}
	private static File styleDir;
	static {
		// Read once, when the class loads; it may be null or not a directory, in which case the
		// combo stays empty and browsing starts in the dot directory.
		styleDir = InstallStyles.getStyleDir();
	}

	private SketchPanel sketchPanel;
	private FormatDialog formatDialog;
	private FormatMoleculePanel formatMoleculePanel;
	private JDialog dialog;
	/**
	 * Set to true before the dialog is shown and set to false only by the "ok" command, so closing
	 * the window any other way counts as a cancel.
	 */
	private boolean canceled;
	private JComboBox journalStyleCombo;	
	/**
	 * Display name of the last combo selection; it stays null until the user picks an item.
	 */
	private String journalStyleVal;
	/**
	 * Full paths of the listed style files, in the same order as the combo items built by
	 * readDirectory.
	 */
	private Vector journalStyles;
	/**
	 * Once a browsed file is recorded, showDialog prefers it over the combo selection; nothing in
	 * this class resets it.
	 */
	private String usrDefJSFileName;
	private MAction okAction;
	private MAction cancelAction;
	private MAction browseAction;

	private CallbackIface loadsavejs;
	/**
	 * Creates a new LoadJournalStyleDialog.
	 */
	public LoadJournalStyleDialog() { 
		dialog = null;

		// The action commands "ok", "cancel" and "browse" come back to actionPerformed through
		// this listener.
		okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
		okAction.addActionListener(this);
		cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
		cancelAction.addActionListener(this);
		browseAction = new MAction("browse", RESOURCES.getString("Browse"));
		browseAction.addActionListener(this);
		// Browsing reads the local file system, so it is disabled when Environment.UNTRUSTED is
		// set.
		browseAction.setEnabled(!Environment.UNTRUSTED);
	}

	/**
	 * Requests a function from the module.
	 */
	public Object callback(String key, Object data) { 
		if (key.equals("setSketchPanel")) {
			sketchPanel = (SketchPanel)data;     
		} else if (key.equals("setFormatDialog")) {
			formatDialog = (FormatDialog)data;    		
		} else if (key.equals("setFormatMoleculePanel")) {
			formatMoleculePanel = (FormatMoleculePanel)data;    		
		} else if (key.equals("show")) { 
			// A new JDialog is built on every "show", and the combo is refilled from the style
			// directory each time.
			init();
			dialog.pack();
			// Center the dialog on the sketch panel, called reflectively.
			try {
				Method m = JDialog.class.getMethod("setLocationRelativeTo", new Class[] { Component.class });
				m.invoke(dialog, new Object[] { sketchPanel });
			} catch(Exception e) {
				e.printStackTrace();
			}
			// The timer delays the blocking modal setVisible until after callback has returned;
			// timerTask tells actionPerformed what the timer event is for.
			timerTask = "show";
			Timer timer = new Timer(20, this);
			timer.setRepeats(false);
			timer.start();

		} else if (key.equals("setFileFromUsr")) {
			// Depends on "browse" having loaded loadsavejs, which stored the chosen file before
			// calling back here.
			File usrFile = (File)(loadsavejs.callback("getFile",null));
			usrDefJSFileName = usrFile.getPath();
			ActionEvent ae =   new ActionEvent(this, 0, "close");
			// Fires the ok action with an event whose command is "close".
			okAction.actionPerformed(ae);

		} else if (key.equals("getStyleDir")) {
			return styleDir;
		}
		return null;
	}

	private void init(){
		Component cmp = sketchPanel;
		// Walks up the component tree to the enclosing window, so that the modal dialog is owned
		// by that Dialog or Frame.
		while(cmp != null && !(cmp instanceof Window)){
			cmp = cmp.getParent();
		}
		if (cmp instanceof Dialog) { 
			dialog = new JDialog((Dialog)cmp, true);
		} else if (cmp instanceof Frame) { 
			dialog = new JDialog((Frame)cmp, true);
		}
		dialog.setTitle(RESOURCES.getString("LoadJStyleDialog"));   		
		Container mainPanel = dialog.getContentPane();
		// Set the layout.
		GridBagLayout gridbag = new GridBagLayout();
		mainPanel.setLayout(gridbag);
		// For the constraints.
		GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		gbc.insets.top = 10;
		gbc.insets.left = 5;
		gbc.insets.right =5;
		gbc.insets.bottom = 0;
		// Center panel.
		gbc.gridy++;    	
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		// addJournalPanel has already added the panel to the content pane, so only its constraints
		// are set here.
		gridbag.setConstraints(addJournalPanel(dialog), gbc);
		// ok, cancel button panel
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;		
		gbc.insets.top = 2;
		gbc.insets.bottom = 1;
		gbc.weighty = 0;
		gbc.gridy++;
		// The button row sits on the next grid row with weighty 0, so extra height goes to the
		// journal panel.
		gridbag.setConstraints(addOkCancelPanel(dialog), gbc);
	}

	private JPanel addJournalPanel(JDialog dialog){
		ResourceBundle r = RESOURCES;
		JPanel jspanel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		jspanel.setLayout(gridbag);
		GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
		gbc.insets.left = 10;
		gbc.fill = GridBagConstraints.BOTH;
		JLabel jlabel = new JLabel(r.getString("JournalStyleLabel"));
		jspanel.add(jlabel);
		gridbag.setConstraints(jlabel, gbc);
		gbc.gridx++;
		// Null means there is no usable style directory; an empty vector then gives an empty
		// combo.
		Vector jstyleVect = readDirectory();
		if(jstyleVect == null){
			jstyleVect = new Vector();
		}
		journalStyleCombo = new JComboBox(jstyleVect);
		// Starts with no selection, so journalStyleVal stays null until the user chooses an item.
		journalStyleCombo.setSelectedIndex(-1);  
		journalStyleCombo.setActionCommand("jstyle");  		
		journalStyleCombo.addActionListener(this);
		jspanel.add(journalStyleCombo);
		gridbag.setConstraints(journalStyleCombo, gbc);    

		gbc.gridx++;
		JPanel jpanel = new JPanel();
		GridBagLayout gridbag1 = new GridBagLayout();
		jpanel.setLayout(gridbag1);
		GridBagConstraints gbc1 = SwingUtil.createTopLeftConstraints();
		gbc1.insets.right = 10;
		gbc1.fill = GridBagConstraints.BOTH;
		ActionButton actionButton = new ActionButton(browseAction);
		jpanel.add(actionButton);
		gridbag1.setConstraints(actionButton, gbc1);
		jspanel.add(jpanel);
		gridbag.setConstraints(jpanel, gbc);
		dialog.getContentPane().add(jspanel);

		return jspanel;       

	}


	/**
	 * Lists the style directory and keeps regular files that PropertiesFileFilter accepts. Each
	 * file's name without its last extension goes into the returned vector, and its full path goes
	 * into journalStyles at the same index; for example, "acs.properties" is shown as "acs".
	 * Returns null when styleDir is null or not a directory.
	 */
	private Vector readDirectory(){
		Vector vect = null;		
		if (styleDir != null && styleDir.isDirectory()) {
			File temp;
			String styleName;
			int loc;

			PropertiesFileFilter format = new PropertiesFileFilter();
			File[] file = styleDir.listFiles();
			vect = new Vector(file.length);         
			journalStyles = new Vector(file.length);         
			for(int i=0; i < file.length; i++) {
				if((file[i].isFile()) && format.accept(file[i]) ){                
					styleName = file[i].getName();
					loc = styleName.lastIndexOf('.');
					// loc > 0 keeps a name that starts with its only dot, such as ".x", whole.
					if(loc > 0){
						styleName = styleName.substring(0, loc);
					}
					vect.add(styleName);
					journalStyles.add(file[i].getPath());               								
				}
			}
		}
		return vect;
	}

	private JPanel addOkCancelPanel(JDialog dialog) {
		JPanel okCancelPanel = new JPanel();        
		dialog.getContentPane().add(okCancelPanel);
		// ok button
		okCancelPanel.add(new ActionButton(okAction));
		// cancel button
		okCancelPanel.add(new ActionButton(cancelAction));
		return okCancelPanel;
	}


	/**
	 * Handles the timer and the dialog's action commands.
	 * @param e the action event
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof Timer){
			if (timerTask.equals("show")){  
				showDialog();
			}
		} else {
			String action = e.getActionCommand();
			// Hiding the dialog lets the blocked setVisible call in showDialog return, and
			// clearing canceled makes it apply the style.
			if (action.equals("ok")) {
				dialog.setVisible(false);     
				canceled = false;
				sketchPanel.getEditor().historize();
			} else if (action.equals("cancel")) {
				dialog.setVisible(false);
			} else if(action.equals("jstyle")){
				// Records only the display name; showDialog maps it back to a path.
				journalStyleVal = (String) journalStyleCombo.getSelectedItem();          
			} else if(action.equals("browse")){
				// The module is handed the sketch panel, this dialog as its callback target, and a
				// start location; the "open" command then runs on that module's own timer.
				loadsavejs = (CallbackIface)
				MarvinModule.load("sketch.swing.LoadSaveJSDialog", this);
				loadsavejs.callback("setSketchPanel", sketchPanel);
				loadsavejs.callback("setLoadJSDialog", this);				
				// Without a style directory, the chooser starts in the dot directory. No file
				// follows the "open" command, so LoadSaveJSDialog shows a file chooser.
				loadsavejs.callback("setFile",(styleDir != null)?styleDir:DotfileUtil.getDotDir());    
				String [] command = {"open"};                
				loadsavejs.callback("setCommand", command);
			} else if(action.equals("close")){
				// Hides the dialog without touching canceled.
				dialog.setVisible(false);
			}
		}
	}

	public void focusGained(FocusEvent fe) {

	}

	public void focusLost(FocusEvent fe) {
	}

	private String timerTask=null;

	/**
	 * Blocks in setVisible until the dialog is hidden, then, unless it was canceled, builds a
	 * bundle either from the combo choice or from the browsed file and hands its attributes on.
	 */
	private void showDialog() {      
		canceled = true;
		dialog.setVisible(true);    

		if(!canceled){
			ResourceBundle journalStyleRes = null;			         	
			// The predefined library is used only when no browsed file has been recorded.
			if(journalStyleVal!=null && usrDefJSFileName==null){	
				String styleRes = null;
				//selected from predefined library
				for(int i=0, size=journalStyles.size(); i<size && (styleRes==null); i++){
					// Matching is by display name, derived from the file name as in readDirectory,
					// and the first hit wins.
					String name = new File(journalStyles.elementAt(i).toString()).getName();
					int loc = name.lastIndexOf('.');
					if(loc > 0){
						name = name.substring(0, loc);
					}
					if( name.equals(journalStyleVal) ){
						styleRes = journalStyles.elementAt(i).toString();
					}
				}
				FileInputStream jsFile = null;
				try{   
					// styleRes stays null when no listed file matches the name; journalStyleRes
					// then stays null, and the check below reports it.
					if(styleRes != null){
						jsFile = new FileInputStream(new File(styleRes));
						journalStyleRes = new PropertyResourceBundle(jsFile);    
					}		
				} catch (FileNotFoundException ex) {
					JOptionPane.showMessageDialog(sketchPanel,"File "+styleRes+" not found", "File not found",JOptionPane.ERROR_MESSAGE);                		
				} catch(IOException ex){
					sketchPanel.error("Cannot import file " + styleRes, ex);    			
				} catch(MissingResourceException ex){
					JOptionPane.showMessageDialog(sketchPanel,styleRes + " is not an acceptable journal style file ", "Missing Resource",JOptionPane.ERROR_MESSAGE);                				
				} finally {
					if(jsFile != null){
						try{ jsFile.close(); } catch(IOException ex){ }
					}
				}
			} else if(usrDefJSFileName!=null){		    
				FileInputStream jsFile = null;
				try{   
					// A browsed file is read directly, with no check against the style directory
					// listing.
					jsFile = new FileInputStream(new File(usrDefJSFileName));
					journalStyleRes = new PropertyResourceBundle(jsFile);        				  
				} catch (FileNotFoundException ex) {
					JOptionPane.showMessageDialog(sketchPanel,"File "+usrDefJSFileName+" not found", "File not found",JOptionPane.ERROR_MESSAGE);                		
				} catch(IOException ex){
					sketchPanel.error("Cannot import file " + usrDefJSFileName, ex);    			
				} catch(MissingResourceException ex){
					JOptionPane.showMessageDialog(sketchPanel,usrDefJSFileName + " is not an acceptable journal style file ", "Missing Resource",JOptionPane.ERROR_MESSAGE);                				
				} finally {
					if(jsFile != null){
						try{ jsFile.close(); } catch(IOException ex){ }
					}
				}
			}

			try{
				// Throwing here routes "nothing selected" and "load failed" to the same message as
				// a bundle that lacks a key.
				if(journalStyleRes==null){
					throw new MissingResourceException("Style is not selected or invalid", "LoadJournalStyleDialog", "Missing style");
				}

				// The array holds the font name, the style string, the size as a Double, the font
				// color, the bond thickness as a Double and the bond color, in that order. Each
				// color is null for "default", an Integer when it parses, or else the raw string.
				// For example, FontColor=255 gives Integer 255, while FontColor=0xFF fails new
				// Integer and is stored as the string "0xFF".
				Object [] fontAttrs = new Object[6];
				fontAttrs[0] = journalStyleRes.getString("FontName");
				fontAttrs[1] = journalStyleRes.getString("FontStyle");
				String fontSize = journalStyleRes.getString("FontSize");
				// A non-numeric size or thickness throws a NumberFormatException, which is caught
				// below as an invalid value.
				fontAttrs[2] = new Double(fontSize);
				String fontColor = journalStyleRes.getString("FontColor");
				if(fontColor.equals("default")){
					fontAttrs[3] = null;
				} else {
					try{
						fontAttrs[3] = new Integer(fontColor);
					} catch(NumberFormatException ex){
						fontAttrs[3] = fontColor;
					}
				}
				String bondThickness  = journalStyleRes.getString("BondThickness");
				fontAttrs[4] = new Double(bondThickness);
				String bondColor  = journalStyleRes.getString("BondColor");
				if(bondColor.equals("default")){
					fontAttrs[5] = null;
				} else {
					try{
						fontAttrs[5] = new Integer(bondColor);
					} catch(NumberFormatException ex){
						fontAttrs[5] = bondColor;
					}
				}	   

				// Each target that has been set gets the same array.
				if (formatDialog != null) {
					formatDialog.callback("loadAttrPanels", fontAttrs );
				}
				if (formatMoleculePanel != null) {
					formatMoleculePanel.callback("loadAttrPanels", fontAttrs);
				}
			} catch(MissingResourceException ex){
				// Any of the six keys missing from the bundle ends up here, so nothing is applied.
				JOptionPane.showMessageDialog(sketchPanel, "The selected file is not an acceptable journal style", "Missing Resource",JOptionPane.ERROR_MESSAGE);                
			} catch(NumberFormatException ex){
				JOptionPane.showMessageDialog(sketchPanel, "The selected file is not an acceptable journal style", "Invalid Value",JOptionPane.ERROR_MESSAGE);
			}   		
		}

	}  
}

/*
The attributes of a style file are the following :
FontName=
FontStyle=
FontSize= 
FontColor= 
BondThickness= 
BondColor=
*/
