/*
 * Puts a molecule or a string on the panel's clipboard as text. On "copy" the callback clones the
 * given molecule or keeps the given string, converts it to SMILES or to the requested format, and
 * installs a new instance that already holds the text; if conversion throws, it installs itself
 * instead. getTransferData offers two text flavors: it returns the stored text when one is held,
 * otherwise it converts the molecule at paste time using the molecule's input format.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.Molecule;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * SMILES string selection for ClipBoard
 */
public class MolSelectionSmi extends StringSelection
	implements CallbackIface, Transferable, Serializable
{
	static final long serialVersionUID = -2969129666972578725L;
	/**
	 * Parallel to outFormats: flavor i maps to format name i, and findOutFormat does the lookup.
	 */
	private static final DataFlavor[] outFlavors;
	private static final String[] outFormats;
	private Molecule theMolecule;
	/**
	 * True only for instances built by the private constructor, whose StringSelection text is the
	 * already-converted result.
	 */
	private boolean hasString;
	private MolPainter painter;
	private int debug;
	private MolPanel mpan;
	/**
	 * Static, so a copied string is shared by all instances and stays until a molecule is copied.
	 */
	private static String tmp;

    static {
		outFlavors = new DataFlavor[2];
		outFormats = new String[2];
	        outFlavors[0] = DataFlavor.stringFlavor;
		outFormats[0] = "String";
	        outFlavors[1] = new DataFlavor(
		    	"text/plain; charset=unicode; class=java.io.InputStream",
		      	"Plain Text");
		outFormats[1] = "PlainText";
	}
	/**
	 * The caller is to set the ClipBoard text
	 */
	public MolSelectionSmi()
	{
		super("");
		theMolecule = null;
		hasString = false;
	}

	public MolSelectionSmi(Molecule m) throws SecurityException
	{
		super("");
		// Keeps a clone, not the caller's molecule object.
		theMolecule = (Molecule)m.clone();
		hasString = false;
	}

	private MolSelectionSmi(Molecule m, String str, MolPainter painter)
		throws SecurityException
	{
		super(str);
		theMolecule = m;
		hasString = true;
		this.painter = painter;
	}
	/**
	 * Handles "copy"; the first data element can be a Molecule,
	 * a String or null.
	 */
	public Object callback(String action, Object odata)
	{
		// The data array holds: [0] a Molecule or a String, [1] an Integer debug level, [2] the
		// MolPanel, which also serves as ClipboardOwner, [3] the MolPainter, and [4] a format name
		// or null.
		Object[] data = (Object[])odata;

		// On the first call the panel must be taken from data[2] so its clipboard can be fetched
		// before the copy branch runs.
		if (mpan == null)
			mpan = (MolPanel)data[2];

		Clipboard mClipboard = mpan.getMClipboard();
		if (action.equals("copy")) {
			if (data[0] instanceof Molecule) {
				this.theMolecule = (Molecule)((Molecule)data[0]).clone();
				tmp = null;
			} else if (data[0] instanceof String) {
				tmp = (String)data[0];
			}
			debug = ((Integer)data[1]).intValue();
			mpan = (MolPanel)data[2];
			painter = (MolPainter)data[3];
			String format = (String)data[4];

			MolSelectionSmi selec = this;
			if (format == null)
				format = "smiles";
			try {
				Molecule mol = this.theMolecule;
				String smi = null;
				// A string given in data[0] overrides any format; a molecule in data[0] cleared
				// tmp above, so for molecules conversion is used.
				if (tmp != null) {
					smi = tmp;
				} else if (format.equals("smiles")) {
					// For SMILES, trySmilingFormats returns the text and the variant it chose; if
					// it returns null, smi stays null.
					String[] smidata = MolPanel.trySmilingFormats(mol);
					if (smidata != null) {
						smi = smidata[0];
						format = smidata[1];
					}
				} else
					smi = mol.toFormat(format);
				// The new selection carries the finished text, so getTransferData can return it
				// without converting again.
				selec = new MolSelectionSmi(mol, smi, painter);
			} catch (SecurityException e) {
				System.err.println("Cannot convert molecule to " + format + " " +
					"because the required module cannot be loaded.");
			} catch (Throwable e) {
				Object[] err = new Object[2];
				err[0] = e;
				err[1] = "Cannot convert molecule to " + format + ": " +
					e.getMessage();
				mpan.callback("error", err);
			}

			mClipboard.setContents(selec, (ClipboardOwner)data[2]);
		}
		return null;
	}
	private static String findOutFormat(DataFlavor flavor)
	{
		for (int i = 0; i < outFlavors.length; ++i)
			if (outFlavors[i].equals(flavor))
				return outFormats[i];

		return null;
	}

	// Transferable implementation; the flavors are stored in a class array.
    public DataFlavor[] getTransferDataFlavors()
	{
	    return outFlavors;
	}

    public boolean isDataFlavorSupported (DataFlavor flavor)
	{
		return findOutFormat(flavor) != null;
	}

    public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException, IOException
	{
		Molecule mol = theMolecule;

		// With no molecule, returns the StringSelection text, which is empty for instances built
		// by the public constructors.
		if (mol == null)
			return super.getTransferData(flavor);

		String format = findOutFormat(flavor);
		if (debug > 0)
			log("COPY: flavor = " + flavor.getMimeType() + " format = " + format);

		if (format == null)
			throw new UnsupportedFlavorException(flavor);

		// Both declared flavors land here: stored text is served by StringSelection, otherwise the
		// molecule is converted by its input format, with SMILES as the default.
		if (format.equals("String") || format.equals("PlainText")) {
			if (hasString) {
				return super.getTransferData(flavor);
			} else {
				String smi = null;
				Object[] err = new Object[2];

				try {
					String inputFormat = mol.getInputFormat();
					if (inputFormat == null)
						inputFormat = "smiles";
					if (inputFormat.equals("smiles")) {
						String[] smidata = MolPanel.trySmilingFormats(mol);
						if (smidata != null) {
							smi = smidata[0];
							String smiformat = smidata[1];
						}
					} else
						smi = mol.toFormat(inputFormat);
					// Returns null when no SMILES variant could be produced.
					if (smi == null) return null;
				} catch (SecurityException e) {
					err[0] = e;
					err[1] = "SMILES module cannot be loaded";
					mpan.callback("error", err);
					return null;
				} catch (Throwable e) {
					err[0] = e;
					err[1] = "Cannot convert molecule to SMILES";
					mpan.callback("error", err);
					return null;
				}

				if (format.equals("String"))
					return smi;
				else {
					// Encoded in the unicode charset that the plain text flavor declares.
					byte[] bytes = smi != null ? smi.getBytes("unicode") : new byte[0];
					return new ByteArrayInputStream(bytes);
				}
			}
		} else if (format.equals("smiles")) {
			if (mol == null)
				return "";
			byte[] bytes = mol.toFormat("smiles").getBytes();
			return new ByteArrayInputStream(bytes);
		} else {
			if (mol == null)
				return tmp;
			byte[] bytes = mol.toBinFormat(format);
			if (bytes == null)
				bytes = new byte[0];
			return new ByteArrayInputStream(bytes);
		}
	}

	private static void log(String text)
	{
		System.err.println("datatransfer: " + text);
	}
}
