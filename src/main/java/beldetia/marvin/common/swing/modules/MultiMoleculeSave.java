/*
 * Lets a user save an array of molecules to one file from a panel that does not edit them.
 * Callbacks set the panel, the start file and the molecules; setting the molecules starts a
 * one-shot timer, and its event opens a save dialog on the event thread, repeating while the
 * result is SAVE_NO. saveAs settles the format from the chosen filter or the extension.
 * prepareSaving converts all molecules to one string and asks about 2D molecules and overwriting.
 * A copy of this object then writes the file on its own thread and, on success, posts itself back
 * to the event thread to copy its file, format and directory into the original.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * Molecule selecting and saving from non-edit panels
 */
public class MultiMoleculeSave implements CallbackIface, ActionListener, Runnable
{
	/**
	 * SAVE_CANCEL ends the dialog loop, SAVE_NO reopens the chooser, and SAVE_SIMPLEOVERWRITE
	 * writes the file.
	 */
	private static final int SAVE_CANCEL = 0;
	private static final int SAVE_NO = 1;
	private static final int SAVE_SIMPLEOVERWRITE = 2;
	/**
	 * Set only in the writer copy; it names the instance that receives the results.
	 */
	private MultiMoleculeSave parent;
	/**
	 * False while the writer copy writes the file on its thread, true when it runs again on the
	 * event thread.
	 */
	private boolean secondRun;
	private MolPanel molPanel;
	private String formats;
	private File moleculeFile;
	private File cwd;
	private String format;
	private Molecule[] molecules;
	/**
	 * Text built by prepareSaving and read by the writer copy; the original clears its own
	 * reference after handing it over.
	 */
	private String moleculeStr;
	private int saveMode;

	public MultiMoleculeSave()
	{
		parent = null;
		secondRun = false;
		moleculeFile = null;
		molPanel = null;
		cwd = null;
		format = null;
		molecules = null;
		moleculeStr = null;
		saveMode = SAVE_CANCEL;

		try {
			// If the property cannot be read, cwd stays null and the chooser uses its default
			// directory.
			String	cwdStr = System.getProperty("user.dir");
			cwd = new File(cwdStr);
		} catch (SecurityException e) {
			cwd = null;
		}
	}
	/**
	 * Thread for second run, to save back the information collected in the first run
	 */
	private MultiMoleculeSave(MultiMoleculeSave p, File moleculeFile)
	{
		parent = p;
		molPanel = p.molPanel;
		this.moleculeFile = moleculeFile;
		cwd = p.cwd;
		format = p.format;
		molecules = p.molecules;
		moleculeStr = p.moleculeStr;
		saveMode = p.saveMode;
		// All fields are copied before the thread starts, so later changes to the original's
		// moleculeStr do not affect the write.
		new Thread(this).start();
	}

	private JFileChooser createChooser()
	{
		JFileChooser fc = (cwd != null) ? new JFileChooser(cwd) :
			new JFileChooser();
		String[] formats;
		formats = MFileFormatUtil.getMolfileFormats();
		FileFilter optionalFileChooserFilter =
			fc.getAcceptAllFileFilter();
		// Preselects the filter whose format name equals the last used format; otherwise the
		// accept-all filter stays selected.
		String fmt = this.format;

		for (int i = 0; i < formats.length; ++i) {
			String type = formats[i];
			MolFileFilter filter = new MolFileFilter(type);

			fc.addChoosableFileFilter(filter);
			if (fmt != null && fmt.equals(type))
				optionalFileChooserFilter = filter;
		}
		fc.setFileFilter(optionalFileChooserFilter);
		if (moleculeFile != null)
			fc.setSelectedFile(moleculeFile);
		return fc;
	}

	private void setCwd(File file)
	{
		if (file == null) return;
		if (file.isDirectory())
			cwd = file;
		else {
			// For a file, the start directory becomes its parent; a bare name with no parent
			// leaves cwd unchanged.
			String tmp = file.getParent();
			if (tmp != null)
				cwd = new File(tmp);
		}
	}

	/**
	 * Callback handled methods:
	 * <br>setMolPanel <br>params (MolPanel) value
	 * <br>setFormats <br>params (String) value
	 * <br>setFile <br>params (File) value
	 * <br>setMols <br>params (Molecule[]) value
	 */
	public Object callback(String variable, Object value)
	{
		if (variable.equals("setMolPanel")) {
			molPanel = (MolPanel)value;
		} else if (variable.equals("setFormats")) {
			formats = (String)value;
		} else if (variable.equals("setFile")) {
			File file = (File)value;
			// A directory only sets the start directory and selects no file.
			moleculeFile = file.isDirectory() ? null : file;
			setCwd(file);
		} else if (variable.equals("setMols")) {
			molecules = (Molecule[])value;
			// A 20 ms one-shot timer runs actionPerformed on the event thread, which opens the
			// dialog.
			Timer timer = new Timer(20, this);
			timer.setRepeats(false);
			timer.start();
		}
		return null;
	}
	public void actionPerformed(ActionEvent evt)
	{
		if (!(evt.getSource() instanceof Timer))
			return;

		JFileChooser fc = createChooser();

		// SAVE_NO comes from an unknown format, from answering No to the 2D warning, or from
		// declining to overwrite; each case shows the chooser again.
		do {
			saveAs(fc);
		} while (saveMode == SAVE_NO);
	}
	/**
	 * Not thread safe: save() runs in a separate thread
	 */
	private void saveAs(JFileChooser fc)
	{
		int returnVal = fc.showSaveDialog(molPanel);

		// Reset first so that cancelling or having no selected file ends the loop.
		saveMode = SAVE_CANCEL;
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;

		File moleculeFile = this.moleculeFile;
		File file;

		if ((file = fc.getSelectedFile()) == null)
			return;

		String fmt = this.format;
		setCwd(file);
		String extension = MFileFormatUtil.getFileExtensionLC(file);
		MolFileFilter filter = null;
		FileFilter fileFilter = fc.getFileFilter();
		if (fileFilter instanceof MolFileFilter) {
			filter = (MolFileFilter)fileFilter;
			fmt = filter.getFormat();
			// With no extension typed, the filter's primary extension is appended; "out" under the
			// MDL SDfiles filter becomes "out.sdf".
			if (extension == null) {
				extension = filter.getExtension();
				file = new File(file.getPath() + "." + extension);
			}
		}
		// If no extension is typed and no molecule filter is selected, the last used format name
		// is appended as the extension.
		if (extension == null) {
			if (fmt != null)
				file = new File(file.getPath() + "." + fmt);
		} else if ((filter == null || !filter.accept(file)) &&
			(fmt == null || !(fmt.equals("sybyl") && extension.equals("mol")))) {
			fmt = MFileFormatUtil.getMostLikelyMolFormat("." + extension);
		}
		if (fmt == null) {
			JOptionPane.showMessageDialog(null, "Cannot determine output " +
			"format from extension for file " + file.getName(), "Unknown " +
			"output file format", JOptionPane.ERROR_MESSAGE);
			saveMode = SAVE_NO;
			return;
		}
		this.format = fmt;

		saveMode = prepareSaving(file);
		if (saveMode != SAVE_CANCEL && saveMode != SAVE_NO)
			new MultiMoleculeSave(this, file);
		// The writer copy already holds its own reference to the text.
		moleculeStr = null;
	}
	/**
	 * Second run of the thread is to finalize save (over AWT)
	 */
	public void run()
	{
		if (secondRun) {
			// Runs on the event thread, so the original's fields are updated on the thread that
			// reads them in saveAs.
			parent.moleculeFile = moleculeFile;
			parent.format = format;
			parent.cwd = cwd;
			parent.molecules = molecules;
			return;
		}
		boolean	result = save(moleculeFile);
		// The copy drops its molecule reference after writing; the second run passes this null to
		// the original.
		molecules = null;

		if (result) {
			secondRun = true;
			SwingUtilities.invokeLater(this);
		}
	}

	private int prepareSaving(File file)
	{
		Molecule[] mols = this.molecules;

		moleculeStr = null;
		// find the most likely format(s)
		for (int i = 0; i < mols.length && format == null; ++i)
			format = mols[i].getInputFormat();
		if (format == null)
			format = "cssdf";

		// highest dimension among the molecules
		int dim, maxdim;
		for (maxdim = 0, dim = 0; dim < mols.length; ++dim) {
			if (mols[dim].getDim() > maxdim)
				maxdim = mols[dim].getDim();
		}
		if (maxdim <= 2 && (format.equals("xyz") || format.equals("pov"))) {
			String msg = "Are you sure you want to save these 2D structures in " +
				format.toUpperCase() + " format?!?";
			int opt = JOptionPane.showConfirmDialog(molPanel, msg,
				"Don't save 2D molecules in a 3D format",
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// Yes continues, No reopens the chooser, and Cancel or closing the dialog stops.
			if (opt != JOptionPane.YES_OPTION)
				return opt == JOptionPane.NO_OPTION ? SAVE_NO : SAVE_CANCEL;
		}
		try {
			moleculeStr = toFormat(format);
		} catch (SecurityException e) {
			molPanel.firewallError(e, null);
			molecules = null;
			return SAVE_CANCEL;
		} catch (Throwable e) {
			molPanel.error("Cannot convert molecule to `" + format + "' format",
				e);
			molecules = null;
			return SAVE_CANCEL;
		}

		if (file.exists()) {
			int opt = JOptionPane.showConfirmDialog(molPanel, "File " +
				file.getName() + " exists. Overwrite?", "File exists",
				JOptionPane.YES_NO_OPTION,  JOptionPane.WARNING_MESSAGE);
			return (opt == JOptionPane.YES_OPTION) ? SAVE_SIMPLEOVERWRITE :
				SAVE_NO;
		} else {
			return SAVE_SIMPLEOVERWRITE;
		}
	}
	private boolean save(File file)
	{
		switch(saveMode) {
		case SAVE_SIMPLEOVERWRITE:
			return simpleWrite(file, moleculeStr);
		}
		return false;
	}
	private boolean simpleWrite(File file, String str)
	{
		String line = System.getProperty("line.separator");

		FileWriter out = null;
		try {
			out = new FileWriter(file.getPath());
			int a, b;
			// Writes each '\n'-terminated line followed by the platform separator. For "A\nB\n":
			// b=1 writes "A"; then a=2, b=3 writes "B", and b+1=4 reaches the length, so the loop
			// stops. An empty string writes one separator.
			for (a = 0; ; a = b + 1) {
				b = str.indexOf('\n', a);
				if (b == -1)
					b = str.length();
				out.write(str.substring(a, b));
				out.write(line);
				if (b + 1 >= str.length())
					break;
			}
			out.close();
			return true;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(molPanel, "Cannot write file " +
				file.getPath(), "Write error", JOptionPane.ERROR_MESSAGE);
		} finally {
			// Also closes the writer when writing fails; errors from close are ignored.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return false;
	}
	private String toFormat(String format)
	{
		Molecule[] mols = this.molecules;
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < mols.length; ++i) {
			String part = mols[i].toFormat(format);
			buffer.append(part);
			// Ends each molecule's text with a newline so consecutive records do not run together.
			if (!part.endsWith("\n"))
				buffer.append('\n');
		}
		return buffer.toString();
	}
}
