/*
 * Builds a Swing file chooser filter from a format name such as "sdf" or "mol:V3". The constructor
 * picks a description, a primary extension and any extra extensions, then appends the list of
 * extension patterns to the description. accept() tests file names against that list, and
 * getFormat() and getExtension() return the format name and primary extension to the save code
 * that reads the selected filter.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * Molecule file chooser file filter
 */
public class MolFileFilter extends FileFilter
{
	/**
	 * Extension suffixes with a leading dot, tried in order by accept(); the primary extension is
	 * inserted at index 0 once the format branches are done.
	 */
	private Vector exts = new Vector();
	private String desc;
	/**
	 * The type string exactly as passed, colon suffix included, and returned by getFormat().
	 */
	private String format;
	/**
	 * Primary extension without a dot; it is empty for ALL_STRUCTURE_FILES, and for an
	 * unrecognised type it is the type itself.
	 */
	private String extension;

	public MolFileFilter(String type) {
		format = type;
		int idx = type.indexOf(':');
		if (idx != -1)
			type.substring(0, idx);

		desc = "";
		// Comparisons use the full type string, so "mol:V3", "rxn:V3" and "peptide:1" reach their
		// own branches rather than the plain ones.
		if (type.equals("mrv")) {
			desc = "BeldeTia Marvin Documents";
			extension = "mrv";
		} else if (type.equals("csmdl")) {
			desc = "BeldeTia Compressed Mol, SD, RD or Rxnfiles";
			// The combined compressed filter uses "csmol" as its primary extension, so the
			// description ends with "(*.csmol *.cssdf *.csrdf *.csrxn)".
			extension = "csmol";
			exts.addElement(".cssdf");
			exts.addElement(".csrdf");
			exts.addElement(".csrxn");
		} else if (type.equals("cssdf")) {
			desc = "BeldeTia Compressed SDfiles";
			extension = "cssdf";
		} else if (type.equals("csrdf")) {
			desc = "BeldeTia Compressed RDfiles";
			extension = "csrdf";
		} else if (type.equals("csmol")) {
			desc = "BeldeTia Compressed Molfiles";
			extension = "csmol";
		} else if (type.equals("csrxn")) {
			desc = "BeldeTia Compressed Rxnfiles";
			extension = "csrxn";
		} else if (type.equals("cxsmiles")) {
			desc = "BeldeTia Extended SMILES files";
			exts.addElement(".cxsmi");
			extension = "cxsmiles";
		} else if (type.equals("cxsmarts")) {
			desc = "BeldeTia Extended SMARTS files";
			exts.addElement(".cxsma");
			extension = "cxsmarts";
		} else if (type.equals("cml")) {
			desc = "CML files";
			extension = "cml";
		} else if (type.equals("gzip")) {
			desc = "GZIPped files";
			extension = "gz";
		} else if (type.equals("mol")) {
			desc = "MDL Molfiles";
			extension = "mol";
		} else if (type.equals("mol:V3")) {
			desc = "MDL Extended Molfiles";
			extension = "mol";
		} else if (type.equals("rxn")) {
			desc = "MDL Rxnfiles";
			extension = "rxn";
		} else if (type.equals("rxn:V3")) {
			desc = "MDL Extended Rxnfiles";
			extension = "rxn";
		} else if (type.equals("pdb")) {
			desc = "PDB files";
			extension = "pdb";
		} else if (type.equals("pov")) {
			desc = "POVRay files";
			extension = "pov";
		} else if (type.equals("sdf")) {
			desc = "MDL SDfiles";
			exts.addElement(".sd");
			extension = "sdf";
		} else if (type.equals("rdf")) {
			desc = "MDL RDfiles";
			exts.addElement(".rd");
			extension = "rdf";
		} else if (type.equals("smiles")) {
			desc = "SMILES files";
			exts.addElement(".smi");
			extension = "smiles";
		} else if (type.equals("smarts")) {
			desc = "SMARTS files";
			exts.addElement(".sma");
			extension = "smarts";
		} else if (type.equals("abbrevgroup")) {
			desc = "BeldeTia SMILES Abbreviated Groups";
			extension = "abbrevgroup";
		} else if (type.equals("sybyl")) {
			// SYBYL shares the "mol" extension, so its list becomes .mol then .syb.
			exts.addElement(".syb");
			desc = "Tripos SYBYL molfiles";
			extension = "mol";
		} else if (type.equals("mol2")) {
			desc = "Tripos Mol2 files";
			extension = "mol2";
		} else if (type.equals("xyz")) {
			desc = "XYZ files";
			extension = "xyz";
		} else if (type.equals("cube")) {
			desc = "Gaussian Cube files";
			exts.addElement(".cub");
			extension = "cube";
		} else if (type.equals("inchi")) {
			desc = "IUPAC InChI files";
			extension = "inchi";
		} else if (type.equals("name")) {
			desc = "IUPAC Name files";
			extension = "name";
		} else if (type.equals("peptide")) {
			desc = "Peptide Sequence";
			exts.addElement(".txt");
			extension = "seq";
		} else if (type.equals("peptide:1")) {
			desc = "Peptide Sequence (1-letter)";
			exts.addElement(".txt");
			extension = "seq";
		} else if (type.equals("peptide:3")) {
			desc = "Peptide Sequence (3-letter)";
			exts.addElement(".txt");
			extension = "seq";
		} else if (type.equals("ALL_STRUCTURE_FILES")) {
			desc = "All structure files";
			// The local array shadows the field, which is why the loop adds to this.exts; the
			// entries are added exactly as the utility returns them.
			String[] exts = MFileFormatUtil.getMolfileExtensions();
			for (int i = 0; i < exts.length; i++)
				this.exts.addElement(exts[i]);
			extension = "";
		} else {
			// An unknown type leaves the description empty, so a type "foo" yields the description
			// " (*.foo)".
			extension = type;
		}

		// Inserting at index 0 makes the primary extension lead the list. For "sdf" the list
		// becomes .sdf, .sd and the description "MDL SDfiles (*.sdf *.sd)".
		if (extension.length() != 0)
			exts.insertElementAt("." + extension, 0);
		StringBuffer sb = new StringBuffer(desc);
		// The all-structures filter shows its plain description with no pattern list.
		if (!type.equals("ALL_STRUCTURE_FILES")) {
			sb.append(" (");
			for (int i = 0; i < exts.size(); i++) {
				sb.append('*');
				sb.append((String)exts.elementAt(i));
				if (i < exts.size() - 1)
					sb.append(' ');
			}
			sb.append(')');
		}
		desc = sb.toString();
	}

	/**
	 * Accepts directories and files ending with one of the extensions,
	 * or any file if "*" is among the extensions.
	 */
	public boolean accept(File file) {
		
		if (file != null) {
			if (file.isDirectory())
				return true;
			String name = file.getName().toLowerCase();
			for (int i = 0; i < exts.size(); i++) {
				String ext = (String)exts.elementAt(i);
				// Only the file name is lower-cased, so "FOO.SDF" matches ".sdf"; an entry of "*"
				// accepts every file.
				if (name.endsWith(ext) || ext.equals("*"))
					return true;
			}
		}
		// A null file is rejected.
		return false;
	}

	public String getDescription() {
		return desc;
	}
	public String getFormat() {
		return format;
	}
	public String getExtension() {
		return extension;
	}
}
