package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * A class documented in the {@link beldetia.marvin.util.MolExportIface class}.
 *
 */
public class Mol2Export extends MolExportModule
{
	/**
	 * Mapping from atomnos to SYBYL Mol2 atom types.
	 */
	private static String[] ATOM_TYPES = new String[118];
  /**
   * Slots are indexed by atomic number. Numbers 110 and 238 have no slot here, because getAtomType
   * handles them before this table is consulted.
   */
  static
	{
		for (int i = 1; i <= 109; ++i)
			ATOM_TYPES[i] = MolAtom.symbolOf(i);
		ATOM_TYPES[112] = "Any";
		ATOM_TYPES[113] = "Het";
		ATOM_TYPES[111] = "LP";
	}
	
	@SuppressWarnings("deprecation")
	public Object convert(Molecule mol0)
	{
		Molecule mol = preconvert(mol0);
		// the atom types depend on the hybridization states
		mol.calcHybridization();
		
		// The shared output buffer of the export module is reused.
		StringBuffer sb = stringBuffer;
		// The buffer is shared across calls, so it is cleared to drop the previous molecule's
		// text.
		sb.setLength(0);
		
		// The sections are appended to one buffer, so their order in the output is this call
		// order.
		appendMoleculeRecord(mol);
		appendAtomRecord(mol);
		appendBondRecord(mol);
		appendSubstructureRecord(mol);
		
		return sb.toString();
	}


	private void appendMoleculeRecord(Molecule mol)
	{
		int numAtoms = mol.getAtomCount();
		StringBuffer sb = stringBuffer;
		
		sb.append("@<TRIPOS>MOLECULE\n");
		
		sb.append(mol.getName());
		sb.append('\n');
		
		sb.append(numAtoms);
		sb.append(' ');
		sb.append(mol.getBondCount());
		sb.append('\n');
		
		sb.append("SMALL\n");
		// USER_CHARGES is written when any atom has a nonzero formal charge.
		if (hasCharge(mol))
			sb.append("USER_CHARGES\n");
		else
			sb.append("NO_CHARGES\n");
		
		// TODO: molecule comment: STATUS_BITS, MOLECULE_NAME, etc.
		//
		String comment = null;
		if (comment != null && comment.length() != 0)
		{
			sb.append("****\n");
			sb.append(comment);
			sb.append('\n');
		}
	}


	private void appendAtomRecord(Molecule mol)
	{
		int natoms = mol.getAtomCount();
		StringBuffer sb = stringBuffer;
		
		sb.append("@<TRIPOS>ATOM\n");
		String[] names = getAtomNames(mol);
		
		for (int i = 0; i < natoms; ++i)
		{
			MolAtom atom = mol.getAtom(i);
			int charge = atom.getCharge();
			
			sb.append(i + 1);
			sb.append('\t');
			sb.append(names[i]);  // atom_name
			
			sb.append(' ');
			appendCoord(atom.getX());
			sb.append(' ');
			appendCoord(atom.getY());
			sb.append(' ');
			appendCoord(atom.getZ());
			
			sb.append('\t');
			sb.append(getAtomType(atom));
			
			// Only charged atoms get the substructure and charge columns. Their id 1 matches the
			// single substructure written last.
			if (charge != 0)
			{
				// TODO: subst_id, subst_name
				sb.append('\t');
				sb.append(1);  // substruct_id
				sb.append('\t');
				sb.append("noname");  // substruct_name
				
				sb.append('\t');
				sb.append(charge);
			}
			
			sb.append('\n');
		}
	}


	private void appendBondRecord(Molecule mol)
	{
		int numBonds = mol.getBondCount();
		StringBuffer sb = stringBuffer;
		
		sb.append("@<TRIPOS>BOND\n");
		
		for (int i = 0; i < numBonds; ++i)
		{
			MolBond bond = mol.getBond(i);
			
			sb.append(i + 1);
			
			MolAtom atom1 = bond.getAtom1();
			MolAtom atom2 = bond.getAtom2();
			// The indexes are 0-based, but Mol2 atom ids are 1-based, matching the i + 1 written
			// in the ATOM section.
			int ix1 = mol.indexOf(atom1);
			int ix2 = mol.indexOf(atom2);
			
			sb.append('\t'); sb.append(ix1 + 1);
			sb.append('\t'); sb.append(ix2 + 1);
			
			sb.append('\t');
			sb.append(getBondType(bond));
			sb.append('\n');
		}
	}
	
	
	private void appendSubstructureRecord(Molecule mol)
	{
		StringBuffer sb = stringBuffer;
		
		sb.append("@<TRIPOS>SUBSTRUCTURE\n");
		
		sb.append(1);  // subst_id
		sb.append('\t');
		sb.append("noname");  // subst_name
		sb.append('\t');
		sb.append(1);  // root_atom
		sb.append('\n');
	}


	private static boolean hasCharge(Molecule mol)
	{
		int natoms = mol.getAtomCount();
		for (int i = 0; i < natoms; ++i)
		{
			MolAtom atom = mol.getAtom(i);
			if (atom.getCharge() != 0)
				return true;
		}
		return false;
	}


	/**
	 * @return {@code atom_name} column in the ATOM section.
	 */
	private static String[] getAtomNames(Molecule mol)
	{
		int natoms = mol.getAtomCount();
		String[] names = new String[natoms];
		
		// The count is per atomic number, and its size of 239 covers number 238. Atoms C, O, C are
		// named C1, O1, C2.
		int[] atnoCount = new int[239];
		for (int i = 0; i < natoms; ++i)
		{
			MolAtom atom = mol.getAtom(i);
			
			int atno = atom.getAtno();
			atnoCount[atno] += 1;
			
			// Is this correct?  SYBYL Mol2 documentation is very unclear about
			// this ...
			//
			names[i] = atom.getSymbol() + atnoCount[atno];
		}
		return names;
	}


	/**
	 * @return SYBYL Mol2 atom type
	 */
	private static String getAtomType(MolAtom atom)
	{
		int atno = atom.getAtno();
		int charge = atom.getCharge();
		boolean isAromatic = atom.hasAromaticBond();
		int hs = atom.getHybridizationState();
		
		if (atno == 6)
		{   // Carbon
			// Aromaticity and charge are tested before hybridization, so an aromatic carbon with
			// state 3 is written as "C.ar". A carbon matching no branch falls through to its plain symbol "C".
			if (isAromatic)
				return "C.ar";
			else if (charge == 1)
				return "C.cat";
			else if (hs == 4)
				return "C.3";
			else if (hs == 3)
				return "C.2";
			else if (hs == 2)
				return "C.1";
		}
		else if (atno == 7)
		{   // Nitrogen			
			if (isAromatic)
				// Nitrogen in planar 5-membered (e.g., pyrrole, triazoles) or
				// 6-membered rings (e.g., pyridine).
				return "N.ar";
			else if (hs == 4)
			{
				if (charge > 0)
					// Nitrogen that has four single bonds and a positive charge.
					return "N.4";
				else
					// Nitrogen that has three single bonds and no positive charge.
					// TODO: is there a Mol2 type for amides?
					return "N.3";
			}
			else if (hs == 3)
				// Trigonal planar nitrogen.
				return "N.2";
			else if (hs == 2)
				// sp nitrogen.
				return "N.1";
		}
		else if (atno == 8)
		{   // Oxygen
			if (hs == 4)
				// Oxygen with two single bonds.
				return "O.3";
			else if (hs == 3)
				// Oxygen with one double bond.
				return "O.2";
		}
		else if (atno == 16)
		{   // Sulphur
			if (hs == 4)
				return "S.3";
			else if (hs == 3)
				return "S.2";
		}
		else if (atno == 15)
		{   // Phosphorous
			if (hs == 4)
				return "P.3";
		}
		else if (atno == 110)
		{   // atom list
			// Check for heteroatom or halogen lists, otherwise return "Any".
			// A heteroatom list (N, O, P, S) is represented by "Het", whereas a
			// halogen list (F, Cl, Br, I and At) is represented by "Hal".
			
			int[] list = atom.getList();
			// The list is recognized only when it holds exactly these elements, in any order; a
			// duplicate entry yields "Any". Each entry indexes a 118-slot array, so it must be
			// below 118.
			if (list.length == 4)
			{
				boolean[] present = new boolean[118];
				for (int i = 0; i < list.length; ++i)
					present[list[i]] = true;
				if (present[7] && present[8] && present[15] && present[16])
					return "Het";
			}
			else if (list.length == 5)
			{
				boolean[] present = new boolean[118];
				for (int i = 0; i < list.length; ++i)
					present[list[i]] = true;
				if (present[9] && present[17] && present[35] && present[53] && present[85])
					return "Hal";
			}
			return "Any";
		}
		else if (atno == 238)
		{   // HEV
			int[] list = atom.getList();
			if (list.length == 1 && list[0] == 1)
				return "Hev";
			return "Any";
		}
		else if (ATOM_TYPES[atno] != null)
			return ATOM_TYPES[atno];
		
		return atom.getSymbol();
	}


	/**
	 * @return {@code bond_type} column in the BOND section.
	 */
	private static String getBondType(MolBond bond)
	{
		int order = bond.getType();
		// Type 4 is written as "ar", and any other type, including 0, as "un"; the importer reads
		// "un" back as 0.
		if (order >= 1 && order <= 3)
			return String.valueOf(order);
		if (order == 4)
			return "ar";
		// any other bond type is written as unknown
		return "un";
	}


	private void appendCoord(double coord)
	{
		// Builds a sign-padded field and then trims it to a fixed width. For 1.5 the field is "
		// 1.5000" (11 chars), and the last 10 give "    1.5000". For -1.5 the result is "
		// -1.5000". Values with more than 4 integer digits (field longer than 14) lose only the
		// first 4 padding chars and keep every digit.
		StringBuffer field = new StringBuffer(coord < 0 ? "    -" : "     ");
		field.append(format4digitPosV2(Math.abs(coord)));
		
		String fieldStr = field.toString();
		int fieldLen = fieldStr.length();
		if (fieldLen > 14)
			stringBuffer.append(fieldStr.substring(4, fieldLen));
		else
			stringBuffer.append(fieldStr.substring(fieldLen - 10, fieldLen));
	}


	/**
	 * This method formats a positive floating number to have exactly 4 digits
	 * after the decimal point.
	 */
	private static String format4digitPosV2(double f)
	{
		StringBuffer sb = new StringBuffer();
		int ipart = (int) f;
		// Rounds the fraction half-up to 4 digits. 2.99996 gives fpart 10000, which becomes
		// "3.0000". An fpart of 5 is zero-padded to "0005".
		int fpart = (int) ((f - ipart) * 10000 + 0.5);
		
		if (fpart == 10000)
			// Rounding carried over into the integer part.
			sb.append(ipart + 1).append(".0000");
		else
		{
			String digit = "0000" + fpart;
			int len = digit.length();
			
			sb.append(ipart).append('.');
			sb.append(digit.substring(len - 4, len));
		}
		return sb.toString();
	}
}
