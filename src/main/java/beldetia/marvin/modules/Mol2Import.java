package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A class documented in the {@link beldetia.marvin.util.MolImportIface class}.
 *
 */
public class Mol2Import implements MolImportIface
{
	private MolInputStream istream;
	
	
	public void initMolImport(MolInputStream istream, String optstring)
	{
		this.istream = istream;
	}
	
	
	public boolean readMol(Molecule mol) throws IOException
	{
		// The molecule is cleared first so a reused molecule keeps nothing from earlier reads.
		mol.clearForImport("mol2");
		mol.setStartPosition(istream.getFilePointer());
		
		String str;
		boolean foundMolecule = false;
		
		int natoms = 0;
		int nbonds = 0;
		
		while ((str = istream.readLine()) != null)
		{
			if (str.startsWith("@<TRIPOS>MOLECULE"))
			{
				// A second MOLECULE header ends this molecule. The line is pushed back so the next
				// readMol call starts on it.
				if (foundMolecule)
				{
					istream.putBackLine();
					break;
				}
				
				// The next two lines must be the name and the counts. Only the first two count
				// tokens are used. A non-numeric count throws NumberFormatException from parseInt.
				str = istream.readLine();
				mol.setName(str.trim());
				
				str = istream.readLine();
				StringTokenizer tokens = new StringTokenizer(str);
				
				String natoms_str = tokens.nextToken();
				String nbonds_str = tokens.nextToken();
				natoms = Integer.parseInt(natoms_str);
				nbonds = Integer.parseInt(nbonds_str);
				if (natoms < 0 || nbonds < 0)
				{
					throw new MolFormatException("Invalid atom or bond count \"" +
												 natoms_str + " " + nbonds_str + "\"");
				}
				
				// Skip molecule_type and charge_type.
				istream.readLine();  // molecule_type
				istream.readLine();  // charge_type
				
				// status_bits and mol_comment (which starts with "****") are optional.
				// We have to check the presence of these fields.
				//
				// The remaining lines follow one of these patterns
				// (or [] if optional):
				// - [status_bits] # mol_comment
				// - [status_bits]
				//
				str = istream.readLine();  // [status_bits] or "@" (when all optional)
				// The header line is pushed back so the main loop dispatches on it.
				if (str.startsWith("@<TRIPOS>"))
				{
					istream.putBackLine();
					// Reached next section without any token of these fields.
				}
				else
				{
					str = istream.readLine();  // [mol_comment] or "@" (when optional)
					if (str.startsWith("@<TRIPOS>"))
						istream.putBackLine();
					// Else: the line (at the 2nd readLine) consumed was a mol_comment.
				}
				
				foundMolecule = true;
			}
			else if (str.startsWith("@<TRIPOS>ATOM"))
				readAtomRecord(mol, natoms);
			else if (str.startsWith("@<TRIPOS>BOND"))
			{
				readBondRecord(mol, nbonds);
				// The valence check runs only after all bonds have been added.
				mol.valenceCheck();
			}
		}
		
		mol.setEndPosition(istream.getFilePointer());
		// Returns false when no MOLECULE header appears before the end of input.
		return foundMolecule;
	}


	private void readAtomRecord(Molecule mol, int natoms) throws IOException
	{
		int dim = 0;
		
		// Exactly natoms lines are consumed, with no skipping of blank lines. Running out of input
		// throws MolFormatException.
		for (int ix = 0; ix < natoms; ++ix)
		{
			String atom_line = istream.readLine();
			if (atom_line == null)
			{
				throw new MolFormatException("Unexpected end of file: expected " +
											 natoms + " atoms, found " + ix);
			}
			
			StringTokenizer tokens = new StringTokenizer(atom_line);
			
			/*  Mol2 ATOM Section:
			 * 
			 * 1.atom_id     2.atom_name    3.x      4.y
			 *   5.z     6.atom_type    7.subst_id
			 *   8.subst_name    9.charge   10.status_bit
			 */
			tokens.nextToken();  // atom_id
			tokens.nextToken();  // atom_name.
			String x_str = tokens.nextToken();
			String y_str = tokens.nextToken();
			String z_str = tokens.nextToken();
			
			double x = readCoord('X', x_str);
			double y = readCoord('Y', y_str);
			double z = readCoord('Z', z_str);
			
			// Any nonzero z sets dim 3, and dim then stays 3. Nonzero x or y sets dim 2 only while
			// no 3D atom has been seen. All-zero coordinates leave dim 0.
			if (z != 0.0)
				dim = 3;
			else if (dim == 0 && (x != 0.0 || y != 0.0))
				dim = 2;
			
			String atom_type = tokens.nextToken();
			MolAtom atom = readAtom(mol, ix, atom_type);
			atom.setXYZ(x, y, z);
			
			// The fields are positional, so a charge is read only after both substructure fields
			// are present.
			if (tokens.hasMoreTokens())
				tokens.nextToken();  // subst_id
			if (tokens.hasMoreTokens())
				tokens.nextToken();  // subst_name
			
			if (tokens.hasMoreTokens())
			{
				String charge_str = tokens.nextToken();
				try
				{
					// The partial charge is rounded to an integer: 0.6 gives 1, -0.834 gives -1,
					// and -0.5 gives 0. This overrides any charge set from the atom type, so a
					// ".4" nitrogen with charge 0.0 ends up neutral.
					int charge = (int) Math.round(Double.valueOf(charge_str).doubleValue());
					atom.setCharge(charge);
				}
				catch (NumberFormatException exc)
				{
					throw new MolFormatException("Invalid charge \"" +
												 charge_str + "\"");
				}
			}
		}
		
		mol.endReuse(natoms);
		mol.setDim(dim);
	}


	private void readBondRecord(Molecule mol, int nbonds) throws IOException
	{
		// Indexes are range-checked against atoms already read, so a BOND section must come after
		// its ATOM section.
		for (int ix = 0; ix < nbonds; ++ix)
		{
			String bond_line = istream.readLine();
			if (bond_line == null)
			{
				throw new MolFormatException("Unexpected end of file: expected " +
											 nbonds + " bonds, found " + ix);
			}
			
			StringTokenizer tokens = new StringTokenizer(bond_line);
			
			tokens.nextToken();  // bond_id
			
			String atom1_str = tokens.nextToken();  // origin_atom_id
			String atom2_str = tokens.nextToken();  // target_atom_id
			String order_str = tokens.nextToken();
			
			int atom1 = readBondIndex(mol, atom1_str);
			int atom2 = readBondIndex(mol, atom2_str);
			int order = readBondOrder(order_str);
			
			mol.add(new MolBond(mol.getAtom(atom1), mol.getAtom(atom2), order));
		}
	}


	public Molecule createMol()
	{
		return new Molecule();
	}


	public boolean isSkippingSupported()
	{
		return false;
	}


	public boolean skipMol()
	{
		return false;
	}


	public boolean skipToNext()
	{
		return false;
	}


	/**
	 * Returns the coordinate value parsed from {@code str}.
	 * 
	 * @param dim the dimension name ('X', 'Y' or 'Z') to appear in the
	 * error message.
	 * 
	 * @throws MolFormatException when the {@code str} does not represent a
	 * double value.
	 */
	private static double readCoord(char dim, String str) throws MolFormatException
	{
		try
		{
			return Double.valueOf(str).doubleValue();
		}
		catch (NumberFormatException exc)
		{
			throw new MolFormatException("Invalid " + dim + " coordinate \"" + str + "\"");
		}
	}


	/**
	 * Creates an atom parsed from {@code str} and adds it to {@code mol}.
	 * <p>
	 * {@code str} represents the following field of the ATOM section line:
	 * <br>
	 * {@code atom_type}
	 */
	private static MolAtom readAtom(Molecule mol, int index, String str)
	{
		int hs = 0;
		int atno = -1;
		int charge = 0;
		int[] list = null;
		
		int len = str.length();
		String str_lc = str.toLowerCase();
		
		// Only one suffix is stripped, matched case-insensitively. A ".4" suffix also sets charge
		// +1. "C.cat", "N.am" and "Du.C" match no suffix and reach the exact checks below intact.
		if (str_lc.endsWith(".3"))
		{   // hybridization state (SP3)
			hs = 4;
			str = str.substring(0, len - 2);
		}
		else if (str_lc.endsWith(".2"))
		{   // hybridization state (SP2)
			hs = 3;
			str = str.substring(0, len - 2);
		}
		else if (str_lc.endsWith(".1"))
		{   // hybridization state (SP1)
			hs = 2;
			str = str.substring(0, len - 2);
		}
		else if (str_lc.endsWith(".4"))
		{   // SP3 && charge
			hs = 4;
			str = str.substring(0, len - 2);
			charge = 1;
		}
		else if (str_lc.endsWith(".ar"))
		{   // aromatic atoms
			str = str.substring(0, len - 3);
		}
		else if (str_lc.endsWith(".co2"))
		{
			str = str.substring(0, len - 4);
		}
		else if (str_lc.endsWith(".o"))
		{
			str = str.substring(0, len - 2);
		}
		else if (str_lc.endsWith(".o2"))
		{
			str = str.substring(0, len - 3);
		}
		else if (str_lc.endsWith(".pl3"))
		{
			str = str.substring(0, len - 4);
		}
		else if (str_lc.endsWith(".spc"))
		{   // spc water model oxygen
			str = str.substring(0, len - 4);
		}
		else if (str_lc.endsWith(".t3p"))
		{   // t3p water model oxygen
			str = str.substring(0, len - 4);
		}
		else if (str_lc.endsWith(".th"))
		{
			str = str.substring(0, len - 3);
		}
		else if (str_lc.endsWith(".oh"))
		{
			str = str.substring(0, len - 3);
		}
		
		// These comparisons are case-sensitive and run after the suffix has been stripped.
		if (str.equals("C.cat"))
		{
			atno = 6;      // Carbon
			charge = 1;
		}
		else if (str.equals("N.am"))
		{
			atno = 7;      // Nitrogen
		}
		else if (str.equals("Any"))
		{   // General Query atom
			atno = 112;    // Any
		}
		else if (str.equals("Het"))
		{
			// These lists mirror what the exporter recognizes as "Het" and "Hal".
			atno = 110;
			list = new int[]{ 7, 8, 15, 16 };
		}
		else if (str.equals("Hal"))
		{
			atno = 110;
			list = new int[]{ 9, 17, 35, 53, 85 };
		}
		else if (str.equals("Hev"))
		{
			atno = 238;
			list = new int[]{ 1 };
		}
		else if (str.equals("LP"))
		{   // Lone pair
			atno = 111;    // LP
		}
		else if (str.equals("Du"))
		{
			atno = 112;    // Any
		}
		else if (str.equals("Du.C"))
		{
			atno = 6;      // Carbon
		}
		else
			atno = MolAtom.numOf(str);
		
		MolAtom atom = mol.reuseAtom(atno, index);
		if (hs != 0)
			atom.setHybridizationState(hs);
		if (list != null)
			atom.setList(list);
		if (charge != 0)
			atom.setCharge(charge);
		
		return atom;
	}
	
	
	private static int readBondIndex(Molecule mol, String str) throws MolFormatException
	{
		int natoms = mol.getAtomCount();
		try
		{
			int idx = Integer.parseInt(str);
			// Ids are 1-based within [1, natoms], and the result is 0-based: "3" gives 2.
			if (idx < 1 || idx > natoms)
			{
				throw new MolFormatException("Atom index " + idx + " is out of range " +
											 "[1.." + natoms + "] in bond definition");
			}
			return idx - 1;
		}
		catch (NumberFormatException exc)
		{
			throw new MolFormatException("Invalid atom index \"" + str + "\" " +
										 "in bond definition");
		}
	}


	private static int readBondOrder(String str) throws MolFormatException
	{
		// The match is case-sensitive. "am" is read as a single bond, and "un" and "du" as 0.
		if (str.equals("1"))
			return 1;
		else if (str.equals("2"))
			return 2;
		else if (str.equals("3"))
			return 3;
		else if (str.equals("ar"))
			return 4;
		else if (str.equals("un"))
			return 0;
		else if (str.equals("am"))
			return 1;
		else if (str.equals("du"))
			return 0;
		else
			throw new MolFormatException("Invalid bond order \"" + str + "\"");
	}
}
