/*
 * Runs a file chooser to open or save a journal style .properties file on behalf of
 * LoadJournalStyleDialog and the format panels. Callers set the sketch panel and targets, can give
 * a start file or directory through "setFile", and then send "setCommand" with an array whose
 * first element is "open" or "saveAs". The command runs on a one-shot 20 ms timer. "open" takes a
 * File from the command or asks the user for one, stores it and calls back "setFileFromUsr" on the
 * load dialog, which reads it back with "getFile". "saveAs" writes the six style values carried in
 * the command array.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.modules.LoadSaveBase;
import beldetia.marvin.common.swing.modules.PropertiesFileFilter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.MissingResourceException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 *  Load Dialog for extended JS (Changing JournalStyle).
 *  This dialog makes it possible to load, modify and save
 *  JournalStyle file
 */
public class LoadSaveJSDialog extends LoadSaveBase implements CallbackIface, ActionListener {

	/**
	 * Save outcomes: CANCEL does nothing, NO reopens the chooser, OVERWRITE rewrites an existing
	 * file in place, and RECREATE writes a newly created file.
	 */
	private static final int SAVE_CANCEL = 0;
	private static final int SAVE_NO = 1;
	private static final int SAVE_OVERWRITE = 2;
	private static final int SAVE_RECREATE = 3;

	private SketchPanel sketchPanel = null;
	private LoadJournalStyleDialog loadJournalStyleDialog = null;

	private FormatDialog formatDialog = null;
	private FormatMoleculePanel formatMoleculePanel = null;

	private File jsFile = null;
	/**
	 * Start directory for the chooser; when it is null, JFileChooser uses its default directory.
	 */
	private File pwd = null; //present working dir

	/**
	 * Expected file extension; saveAs compares the chosen name against it and updates it after
	 * each accepted save.
	 */
	private String format = "properties";

	private int saveMode;
	/**
	 * Element 0 is the verb; "open" may carry a File at index 1, and "saveAs" carries the FontName
	 * through BondColor values at indexes 1 to 6.
	 */
	private Object [] command;


	/**
	 * Creates a new instance. 
	 */
	public LoadSaveJSDialog() { 
		try {
			// A SecurityException leaves pwd null, so the chooser falls back to its default
			// directory.
			pwd = new File(System.getProperty("user.dir"));
		} catch(SecurityException ex) {
			ex.printStackTrace();
		}
		saveMode = SAVE_CANCEL;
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
		} else if (key.equals("setLoadJSDialog")) {
			loadJournalStyleDialog = (LoadJournalStyleDialog)data;    		
		} else if (key.equals("setFile")) {
			File dir = (File)data;
			// A directory sets only the start location; a file is also remembered as the current
			// style file.
			jsFile = dir.isDirectory() ? null : dir; 
			setPwd(dir);
		} else if (key.equals("getFile")) {
			return jsFile;
		} else if (key.equals("setCommand")) {
			command = (Object [])data;
			Timer t = new Timer(20, this);
			t.setRepeats(false);
			t.start();
		}
		return null;
	}

	/**
	 * Uses the directory itself, or the parent of a file; a bare relative name with no parent
	 * leaves pwd unchanged.
	 */
	private void setPwd(File file) {
		if (file != null) {
			if (file.isDirectory()) {
				pwd = file;
			} else {
				String path = file.getParent();
				if (path != null) {
					pwd = new File(path);
				}
			}
		}
	}

	private JFileChooser makeChooser() {
		JFileChooser fc = null;
		if (pwd != null) {
			fc = new JFileChooser(pwd);
		} else {
			fc = new JFileChooser();
		}
		fc.addChoosableFileFilter(new PropertiesFileFilter());
		return fc;
	}

	/**
	 * Runs the pending command when the timer fires.
	 * @param ae the action event
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() instanceof Timer) {
			if (command[0].equals("open")) {
				File file = null;
				// A File supplied in the command skips the chooser entirely.
				if (command.length > 1 && command[1] != null && (command[1] instanceof File)) {
					file = (File)command[1];
				} else {
					// show dialog
					JFileChooser fc = makeChooser();
					if (fc.showOpenDialog(sketchPanel) == JFileChooser.APPROVE_OPTION) {
						file = fc.getSelectedFile();
					}
				}
				if (file !=null){
					jsFile = file;
					// The load dialog pulls the file back with "getFile" and then closes.
					loadJournalStyleDialog.callback("setFileFromUsr", this);
				}
			} else if (command[0].equals("saveAs")) {
				JFileChooser fc = makeChooser();
				// Repeats while saveMode is SAVE_NO, that is, after a wrong extension, a declined
				// overwrite or a failed file creation.
				do {
					saveAs(fc);
				} while (saveMode == SAVE_NO);
			}
		}
	}

	private void saveAs(JFileChooser fc) {
		int ret = fc.showSaveDialog(sketchPanel);
		// Reset on every pass, so a cancelled chooser ends the loop in actionPerformed.
		saveMode = SAVE_CANCEL;
		if (ret == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			if (file == null) {
				return;
			}
			String actual_format = this.format;
			setPwd(file);
			String extension = MFileFormatUtil.getFileExtensionLC(file);
			FileFilter ff = fc.getFileFilter();
			if (ff instanceof PropertiesFileFilter) {
				PropertiesFileFilter sff = (PropertiesFileFilter)ff;
				actual_format = sff.getFormat();
				// A name with no extension gets the filter's extension; for example, "acs" becomes
				// "acs." plus whatever getExtension returns.
				if (extension == null) {
					extension = sff.getExtension();
					file = new File(file.getPath() + "." + extension);
				}
			}
			// Without the properties filter, the current format is used as the extension, so "acs"
			// becomes "acs.properties".
			if (extension == null && actual_format != null) {
				extension = actual_format;
				file = new File(file.getPath() + "." + extension);
			}

			// For example, "acs.txt" does not match "properties", so an error is shown and the
			// chooser opens again.
			if(actual_format == null || !actual_format.equals(extension)) {
				JOptionPane.showMessageDialog(null, "Style can be saved in .properties extension file.\n" +file.getName()+ " has wrong extension.", "Unknown output file format", JOptionPane.ERROR_MESSAGE);
				saveMode = SAVE_NO;
				return;
			}
			format = actual_format;
			// Existing files need confirmation; new ones are created here before writing.
			saveMode = prepareSaving(file);
			jsFile = file;
			if (saveMode != SAVE_CANCEL && saveMode != SAVE_NO) {
				try {
					if (!save(jsFile)) {
						throw new Exception();
					}
				} catch(Exception e) {
					JOptionPane.showMessageDialog(null, "Save was not successfull", "Save aborted", JOptionPane.ERROR_MESSAGE);
				}
				// Null tells each target to reload its panels after a save.
				if (formatDialog != null) {
					formatDialog.callback("loadAttrPanels", null);
				}
				if (formatMoleculePanel != null) {
					formatMoleculePanel.callback("loadAttrPanels", null);
				}
			}
		}
	}

	private int prepareSaving(File file) {
		if (file.exists()) {
			int ret = JOptionPane.showConfirmDialog(sketchPanel, "File " + file.getName() + " exists. Overwrite?",
					"File exists", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			return ret == JOptionPane.YES_OPTION ? SAVE_OVERWRITE : SAVE_NO; 
		}
		try {
			// createNewFile returns false when the file already exists, which is treated like an
			// I/O failure.
			if (!file.createNewFile()) {
				throw new IOException();
			}
		} catch(IOException e) {
			sketchPanel.error("Cannot create new file with name "+file.getName(), e);
			return SAVE_NO;
		}
		return SAVE_RECREATE;
	}

	private boolean save(File file) {
		Object [] cmd = command;
		switch(saveMode) {
			case SAVE_OVERWRITE:
				if (file.canRead()&& file.canWrite()) {
					RandomAccessFile rfile = null;
					try {
						rfile = new RandomAccessFile(file, "rw");
						long size = rfile.length();
						long start = rfile.getFilePointer();
						String line = rfile.readLine();
						String op = System.getProperty("line.separator");
						// Skips blank and "#" lines; start keeps the offset at which the first
						// content line begins.
						while(line != null && (line.equals("") || line.startsWith("#"))){
							start = rfile.getFilePointer();
							line = rfile.readLine();
						}
						// line contains the first non empty/not comment line of the file
						if(line == null) {
							throw new IOException("Read error in replaceFileContents");
						}
						// calculate the begin char position of line in the file
						long pos = start;
						if(pos < 0) {
							pos = 0;
						}
						// line should match the format form like "FontName=Arial"
						int ii = line.indexOf("=");

						// if no "=" sign or line is "=..." this style file is not good
						if(ii <= 0)
							throw new MissingResourceException(null,null,null);

						// check if it is a style file
						if(!(line.substring(0,ii)).equals("FontName")){
							// The "badResource" key lets the handler below show this specific
							// message instead of the generic one.
							throw new MissingResourceException(file.getName()+" is not a journal style properties file. Cannot overwrite!",file.getName(),"badResource");
						}

						// Only the part of the file from the first content line to the end is
						// replaced, so leading comments are kept; the lines use the platform
						// separator.
						replaceFileContents(rfile,pos,size,
							("FontName="+cmd[1]+op+"FontStyle="+cmd[2]+op+"FontSize="+cmd[3]+op+"FontColor="+cmd[4]+op+"BondThickness="+cmd[5]+op+"BondColor="+cmd[6]+op).getBytes());
					} catch(FileNotFoundException fe) {
						JOptionPane.showMessageDialog(sketchPanel,"File "+file.getName()+" not found", "File not found", JOptionPane.ERROR_MESSAGE);
					} catch(IOException ex) {
						sketchPanel.error("Read/Write error in file " + file.getName(), ex);
					} catch(MissingResourceException px) {
						if ("badResource".equals(px.getKey())) {
							JOptionPane.showMessageDialog(sketchPanel,px.getMessage(), "Illegal Resource",JOptionPane.ERROR_MESSAGE);
						} else {
							JOptionPane.showMessageDialog(sketchPanel,file.getName()+" is not an acceptable style file ", "Missing Resource",JOptionPane.ERROR_MESSAGE);
						}
					} finally {
						if (rfile != null) {
							try {
								rfile.close();
							} catch(IOException ce) {
								ce.printStackTrace();
							}
						}
					}
				} else {
					return false;
				}
				// Returns true even when an error was already reported, so the caller shows no
				// extra message.
				return true;
			case SAVE_RECREATE:
				if (file.canWrite()) {
					// Lines are separated by "\n" here; an unwritable file is skipped, but true is
					// still returned.
					simpleWrite(file,
							(
								"FontName="+cmd[1]+ "\n"+
								"FontStyle="+cmd[2]+ "\n"+
								"FontSize="+cmd[3]+ "\n"+
								"FontColor="+cmd[4]+ "\n"+
								"BondThickness="+cmd[5]+ "\n"+
								"BondColor="+cmd[6]+ "\n"
							)
						, false);
				}
				return true;
		}
		// Any other mode returns false, which makes saveAs report that the save failed.
		return false;
	}

}
