/*
 * Reads MDL chemical files one record per call into the molecule model. initMolImport parses the
 * options and consumes an RDfile header if present. Each readMol then looks at the record's first
 * line and hands the record to the Rxnfile, RGfile or Molfile reader. Those readers use the
 * column-based V2000 or the token-based V3000 connection-table reader, and finish sets each
 * structure's dimension. After the structure, SDfile or RDfile data fields become properties,
 * superatom groups are contracted or ungrouped as the options say, and the detected format is
 * stored. expandedSg and rlogic are filled while a record is read and used at its end, so records
 * must be read in order after initMolImport.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Reads MDL files: Molfiles (V2000 and V3000), SDfiles, Rxnfiles, RDfiles and RGfiles.
 * Options (comma separated): <code>Xsg</code> keep all S-groups expanded, <code>Usg</code>
 * ungroup all S-groups, <code>nomolp</code> read molecule type RDfile data fields as text.
 * Without Xsg, superatom S-groups not marked expanded in the file are contracted.
 */
public class MolImport implements MolImportIface
{
	/** 2D files have C-C bonds of 0.825, the model 1.54. */
	static final double SCALE2D = 1.54 / 0.825;
	/** S-group types of the model by MDL type name. */
	static final String[] SG_NAMES = { "SUP", "MUL", "SRU", "MIX", "FOR", "DAT", "COM" };
	/**
	 * Parallel to SG_NAMES: newSgroup uses the index of a name to pick the code here, so both
	 * arrays must keep the same order and length. For example, "DAT" is at index 5, which gives
	 * code 10 and a DataSgroup.
	 */
	static final int[] SG_TYPES = { 0, 1, 2, 8, 9, 10, 13 };
	/** Reacting centre codes of the model (bits 25-27 of the bond flags) as MDL values. */
	static final int[] RXCTR = { 0, 1, 4, 8, 12, -1, 2, 0 };

	private MolInputStream in;
	/**
	 * xsg, usg and nomolp come from the options. rdf is set once a "$RDFILE" header is seen, and
	 * it changes how skip, readMol and readRdfFields find record boundaries.
	 */
	private boolean xsg, usg, nomolp, rdf;
	/** Superatom groups of the current record marked expanded in the file. */
	private Set expandedSg = new HashSet();
	/** R-group logic of the current record: R# id to {logic, range}. */
	private Map rlogic = new HashMap();

	public void initMolImport(MolInputStream is, String opts) throws IOException
	{
		in = is;
		if (opts != null) {
			StringTokenizer st = new StringTokenizer(opts, ",");
			while (st.hasMoreTokens()) {
				String o = st.nextToken().trim();
				// Options are compared exactly after trimming, and each flag can only become true.
				// With "Xsg,Usg" both are set, and readMol then lets Usg win.
				xsg |= o.equals("Xsg");
				usg |= o.equals("Usg");
				nomolp |= o.equals("nomolp");
			}
		}
		// The RDfile header belongs to the file, not to the first record.
		String l = in.readLine();
		// A "$DATM" line directly after "$RDFILE" is taken as part of the file header. Any other
		// line is put back so that readMol sees it as the start of the first record.
		if (l != null && l.startsWith("$RDFILE")) {
			rdf = true;
			l = in.readLine();
			if (l != null && !l.startsWith("$DATM"))
				in.putBackLine();
		} else if (l != null)
			in.putBackLine();
	}

	public Molecule createMol()
	{
		return new RgMolecule();
	}

	public boolean isSkippingSupported()
	{
		return true;
	}

	public boolean skipMol() throws IOException
	{
		return skip();
	}

	public boolean skipToNext()
	{
		// An I/O error here is reported as "no more records" rather than thrown.
		try {
			return skip();
		} catch (IOException ex) {
			return false;
		}
	}

	/** Skips to the end of the record: "$$$$" in SDfiles, the next $MFMT/$RFMT in RDfiles. */
	private boolean skip() throws IOException
	{
		// first keeps the header line of the RDfile record being skipped from ending the skip at
		// once. any makes trailing blank lines at the end of the file count as no record.
		boolean any = false, first = true;
		String l;
		while ((l = in.readLine()) != null) {
			if (rdf && isRdfHead(l) && !first) {
				// The next record's header is put back so the following readMol starts at it.
				in.putBackLine();
				break;
			}
			if (!rdf && l.startsWith("$$$$"))
				return true;
			first = false;
			any |= l.trim().length() > 0;
		}
		return any;
	}

	private static boolean isRdfHead(String l)
	{
		return l.startsWith("$MFMT") || l.startsWith("$RFMT");
	}

	public boolean readMol(Molecule mol) throws IOException
	{
		String fmt = in.getFormat();
		// The target is reset before each record, so one Molecule object can be reused for a whole
		// file.
		mol.clearForImport(fmt);
		mol.setStartPosition(in.getFilePointer());
		// Per-record state is cleared here. Otherwise expanded groups and R-logic of the previous
		// record would be applied to this one.
		expandedSg.clear();
		rlogic.clear();
		String l = in.readLine();
		if (rdf) {
			// In RDfiles, lines left before the next $MFMT or $RFMT header are skipped.
			while (l != null && !isRdfHead(l))
				l = in.readLine();
			if (l == null)
				return false;
			// The line after the RDfile header is the first line of the embedded Molfile or
			// Rxnfile. need throws if the file ends here.
			l = need();
			fmt = "rdf";
		} else if (l == null)
			return false;
		RgMolecule rg = mol instanceof RgMolecule ? (RgMolecule)mol : null;
		Molecule root;
		if (l.startsWith("$RXN")) {
			// A reaction is read straight into an RxnMolecule target. For any other target a new
			// RxnMolecule is built, which is only accepted further down if the target is an
			// RgMolecule.
			root = mol instanceof RxnMolecule ? mol : new RxnMolecule();
			readRxn((RxnMolecule)root, l);
			if (!rdf)
				fmt = l.startsWith("$RXN V3000") ? "rxn:V3" : "rxn";
		} else {
			// Molfiles and RGfiles go into a separate root when the target is an RgMolecule (it
			// becomes the root) or a reaction (it becomes a reactant). Otherwise they are read
			// straight into mol.
			root = rg != null || mol instanceof RxnMolecule ? new Molecule() : mol;
			if (l.startsWith("$MDL")) {
				readRgfile(root, rg);
				if (!rdf)
					fmt = "rgf";
			} else {
				int v = readMolfile(root, l, rg);
				// A -1 version means the file ended in blank lines, so there is no record.
				if (v < 0)
					return false; // only blank lines were left
				if (!rdf && (fmt == null || fmt.startsWith("mol")))
					fmt = v > 0 ? "mol:V3" : "mol";
			}
		}
		// R-logic is applied only after all R-groups have been added to rg, because applyRlogic
		// looks each group up by its R# id.
		if (rg != null) {
			rg.setRoot(root);
			applyRlogic(rg);
			rg.setDim(root.getDim());
			rg.setAbsStereo(root.isAbsStereo(), -1, -1);
		} else if (root != mol) {
			if (!(mol instanceof RxnMolecule))
				throw new MolFormatException("cannot read reaction into non-reaction molecule object");
			((RxnMolecule)mol).addComponent(root, RxnMolecule.REACTANTS);
			mol.setDim(root.getDim());
		}
		if (rdf)
			readRdfFields(mol);
		else if (readSdfFields(mol) && "mol".equals(fmt))
			fmt = "sdf";
		// Usg is checked first, so it overrides Xsg.
		if (usg)
			mol.ungroupSgroups();
		else if (!xsg) {
			// Only superatom groups listed in expandedSg stay expanded. That set is filled from
			// "SDS EXP" lines or ESTATE=E in the record.
			Sgroup[] sgs = mol.getSgroupArray();
			for (int i = 0; i < sgs.length; ++i)
				if (sgs[i] instanceof SuperatomSgroup && !expandedSg.contains(sgs[i]))
					((SuperatomSgroup)sgs[i]).contract(0);
		}
		if (rdf)
			MolImportUtil.fixBeilsteinRDF(mol);
		mol.setInputFormat(fmt);
		// The end position is taken after the data fields, so it covers the whole record.
		mol.setEndPosition(in.getFilePointer());
		return true;
	}

	// ------------------------------------------------------------------ records

	/** Reads SDfile data fields up to "$$$$". Returns true if the record is an SDfile record. */
	private boolean readSdfFields(Molecule mol) throws IOException
	{
		// Lines before the first ">" header are ignored. The result is false when neither a header
		// nor "$$$$" is found, as for a plain Molfile.
		boolean sdf = false;
		String l;
		while ((l = in.readLine()) != null) {
			if (l.startsWith("$$$$"))
				return true;
			if (!l.startsWith(">"))
				continue;
			sdf = true;
			String name = fieldName(l);
			StringBuffer v = new StringBuffer();
			boolean end = false;
			// A value runs up to the next blank line, and its lines are joined with '\n'. For
			// example, "> <MW>", "180.2" and a blank line give property MW = "180.2".
			while ((l = in.readLine()) != null && l.trim().length() > 0) {
				if (l.startsWith("$$$$")) {
					end = true;
					break;
				}
				if (v.length() > 0)
					v.append('\n');
				v.append(l);
			}
			mol.setProperty(name, v.toString());
			// A "$$$$" or the end of the file inside a value still stores the value read so far
			// and ends the record.
			if (end || l == null)
				return true;
		}
		return sdf;
	}

	/** The name in a data header: ">  <NAME>  (1)" gives NAME, "> 25 DT7" gives DT7. */
	private static String fieldName(String l)
	{
		int b = l.indexOf('<');
		if (b >= 0) {
			int e = l.indexOf('>', b + 1);
			// If there is a '<' but no closing '>', the name runs to the end of the line.
			return l.substring(b + 1, e > b ? e : l.length());
		}
		StringTokenizer st = new StringTokenizer(l.substring(1));
		String s = "";
		// Without angle brackets, the last blank-separated token after '>' is the name. A bare ">"
		// gives the empty string.
		while (st.hasMoreTokens())
			s = st.nextToken();
		return s;
	}

	/** Reads "$DTYPE name" / "$DATUM value" pairs up to the next record. */
	private void readRdfFields(Molecule mol) throws IOException
	{
		String l, name = null;
		StringBuffer v = null;
		while ((l = in.readLine()) != null) {
			// The next record's header is put back for the following readMol.
			if (isRdfHead(l) || l.startsWith("$RDFILE")) {
				in.putBackLine();
				break;
			}
			if (l.startsWith("$DTYPE")) {
				// The previous field is stored before a new name starts. setDatum ignores a field
				// that lacks a name or a value.
				setDatum(mol, name, v);
				name = l.substring(6).trim();
				v = null;
			} else if (l.startsWith("$DATUM")) {
				// The value starts after "$DATUM " (7 characters). A shorter line gives an empty
				// value.
				String d = l.length() > 7 ? l.substring(7) : "";
				// A datum that starts with $MFMT or $RFMT is an embedded structure read from the
				// following lines and stored as a molecule property. With nomolp it is kept as
				// text instead.
				if (!nomolp && (d.startsWith("$MFMT") || d.startsWith("$RFMT"))) {
					Molecule m = d.startsWith("$RFMT") ? new RxnMolecule() : new Molecule();
					String h = need();
					if (m instanceof RxnMolecule)
						readRxn((RxnMolecule)m, h);
					else
						readMolfile(m, h, null);
					m.setInputFormat(m instanceof RxnMolecule ? "rxn" : "mol");
					if (name != null)
						mol.properties().set(name, new MMoleculeProp(m));
					// The name is cleared so that no text value is stored again under it.
					name = null;
				} else
					v = new StringBuffer(d);
			} else if (v != null) {
				// Lines that are not $DTYPE or $DATUM continue the current text value.
				v.append('\n').append(l);
			}
		}
		// The last field of the record has no following $DTYPE, so it is stored here.
		setDatum(mol, name, v);
	}

	private static void setDatum(Molecule mol, String name, StringBuffer v)
	{
		if (name != null && v != null)
			mol.setProperty(name, v.toString());
	}

	/** Reads a Rxnfile (V2000 or V3000) whose first line "$RXN..." has been read. */
	private void readRxn(RxnMolecule rx, String first) throws IOException
	{
		rx.setName(need().trim());
		// The program line of the Rxnfile header is skipped.
		need();
		String comment = need();
		if (comment.trim().length() > 0)
			rx.setComment(comment);
		int dim = 0;
		int[] types = { RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS };
		if (first.startsWith("$RXN V3000")) {
			String s = v30();
			if (!s.startsWith("COUNTS"))
				throw new MolFormatException("COUNTS expected in V3000 Rxnfile");
			while (true) {
				// The next line is only peeked at. It is put back so that v30 can join its
				// continuation lines.
				String l = in.readLine();
				if (l == null || l.startsWith("M  END"))
					break;
				in.putBackLine();
				s = v30();
				int type = s.startsWith("BEGIN REACTANT") ? 0 : s.startsWith("BEGIN PRODUCT") ? 1
						: s.startsWith("BEGIN AGENT") ? 2 : -1;
				// Only REACTANT, PRODUCT and AGENT blocks are read. Other V30 lines are passed
				// over one at a time.
				if (type < 0)
					continue;
				// Each component is a "BEGIN CTAB" block, up to the END line of its enclosing
				// block.
				while (!(s = v30()).startsWith("END")) {
					if (!s.startsWith("BEGIN CTAB"))
						throw new MolFormatException("BEGIN CTAB expected: " + s);
					Molecule c = new Molecule();
					readCtabV3(c, null);
					// Dimension code 0: each component's dimension comes from its coordinates
					// alone.
					finish(c, 0);
					// The reaction takes the highest component dimension. For example, one 2D and
					// one 3D component give 3.
					dim = Math.max(dim, c.getDim());
					rx.addComponent(c, types[type]);
				}
			}
		} else {
			String counts = need();
			// Reactant, product and agent counts are in columns 1-3, 4-6 and 7-9, and blank
			// columns count as 0. For example, "  2  1" gives 2 reactants, 1 product and no
			// agents.
			int[] n = { ival(counts, 0, 3), ival(counts, 3, 6), ival(counts, 6, 9) };
			for (int t = 0; t < 3; ++t)
				for (int i = 0; i < n[t]; ++i) {
					String l = need();
					if (!l.startsWith("$MOL"))
						throw new MolFormatException("$MOL expected in Rxnfile: " + l);
					Molecule c = new Molecule();
					// After each "$MOL" line comes a complete Molfile, whose name line is read
					// here.
					readMolfile(c, need(), null);
					dim = Math.max(dim, c.getDim());
					rx.addComponent(c, types[t]);
				}
		}
		rx.setDim(dim);
	}

	/** Reads an RGfile; its first line "$MDL ..." has been read. Members go to rg if given. */
	private void readRgfile(Molecule root, RgMolecule rg) throws IOException
	{
		// dimCode from $HDR applies to every CTAB of the file. rid is the current R-group number,
		// and 0 means the root structure.
		int dimCode = 0, rid = 0;
		String l;
		while ((l = need()) != null && !l.startsWith("$END MOL")) {
			if (l.startsWith("$HDR")) {
				root.setName(need().trim());
				dimCode = dimCode(need());
				String c = need();
				if (c.trim().length() > 0)
					root.setComment(c);
			} else if (l.startsWith("$RGP")) {
				// The R-group number is in columns 1-4 of the line after $RGP.
				rid = ival(need(), 0, 4);
			} else if (l.startsWith("$END RGP")) {
				rid = 0;
			} else if (l.startsWith("$CTAB")) {
				// CTABs outside $RGP blocks fill the root. Each CTAB inside one becomes a new
				// member of that R-group.
				Molecule m = rid == 0 ? root : new Molecule();
				readCtabV2(m, need());
				finish(m, dimCode);
				if (!need().startsWith("$END CTAB"))
					throw new MolFormatException("$END CTAB expected in RGfile");
				// Without rg, members are parsed and checked but not kept.
				if (rid != 0 && rg != null)
					rg.addRgroup(rid, m);
			}
		}
	}

	private void applyRlogic(RgMolecule rg)
	{
		Object[] ids = rlogic.keySet().toArray();
		for (int i = 0; i < ids.length; ++i) {
			int idx = rg.findRgroupIndex(((Integer)ids[i]).intValue());
			// Logic given for an R# id that has no members in rg is skipped.
			if (idx < 0)
				continue;
			Object[] v = (Object[])rlogic.get(ids[i]);
			rg.setRlogic(idx, ((Integer)v[0]).intValue());
			try {
				if (v[1] != null && ((String)v[1]).length() > 0)
					rg.setRlogicRange(idx, (String)v[1]);
			} catch (IllegalArgumentException ex) {
				// an invalid range is left unset
			}
		}
	}

	/**
	 * Reads a Molfile whose first (name) line has been read, up to "M  END".
	 * R-groups of a V3000 file are added to rg if given.
	 * @return 1 for V3000, 0 for V2000, -1 if only blank lines were left
	 */
	private int readMolfile(Molecule m, String name, RgMolecule rg) throws IOException
	{
		// The header is read with readLine rather than need, so running out of data can be told
		// apart from a truncated record.
		String prog = in.readLine(), comment = in.readLine(), counts = in.readLine();
		// Example: a file that ends in three blank lines gives blank name, program and comment
		// lines and a null counts line, so -1 is returned. A non-blank line after blanks, or a
		// cut-off header with a name, throws instead.
		if (counts == null || (name + prog + comment + counts).trim().length() == 0) {
			while (counts != null && counts.trim().length() == 0)
				counts = in.readLine();
			if (counts == null && (name + (prog == null ? "" : prog) + (comment == null ? "" : comment)).trim().length() == 0)
				return -1;
			throw new MolFormatException(counts == null ? "Unexpected end of file in Molfile header"
					: "Invalid Molfile counts line");
		}
		m.setName(name.trim());
		if (comment.trim().length() > 0)
			m.setComment(comment);
		int dimCode = dimCode(prog);
		// A V3000 file is marked by "V3000" in columns 35-39 of the counts line.
		boolean v3 = counts.length() >= 39 && counts.substring(34, 39).equals("V3000");
		if (!v3) {
			readCtabV2(m, counts);
			finish(m, dimCode);
			return 0;
		}
		if (!v30().startsWith("BEGIN CTAB"))
			throw new MolFormatException("BEGIN CTAB expected");
		readCtabV3(m, rg);
		// finish runs on the main CTAB before any R-group is read.
		finish(m, dimCode);
		String l;
		// After the main CTAB, lines up to "M  END" are scanned. Lines that are not V30 lines are
		// ignored.
		while (!(l = need()).startsWith("M  END")) {
			if (!l.startsWith("M  V30 "))
				continue;
			in.putBackLine();
			String s = v30();
			if (s.startsWith("BEGIN RGROUP")) {
				// The R# id follows "BEGIN RGROUP". This parse is strict, unlike parseInt.
				int rid = Integer.parseInt(s.substring(12).trim());
				while (!(s = v30()).startsWith("END RGROUP")) {
					if (s.startsWith("RLOGIC")) {
						List t = tok(s);
						// RLOGIC tokens: 1 is the "if then" R# id, 2 is the RestH flag, and 3 is
						// an optional quoted occurrence range.
						setRlogic(rid, toInt(t, 1), toInt(t, 2), t.size() > 3 ? unquote((String)t.get(3)) : null);
					} else if (s.startsWith("BEGIN CTAB")) {
						Molecule r = new Molecule();
						readCtabV3(r, null);
						finish(r, dimCode);
						if (rg != null)
							rg.addRgroup(rid, r);
					}
				}
			} else if (s.startsWith("BEGIN ")) {
				// Any other block is skipped up to the first line starting with its END line.
				String end = "END " + s.substring(6).trim();
				while (!v30().startsWith(end))
					;
			}
		}
		return 1;
	}

	private void setRlogic(int rid, int then, int resth, String range)
	{
		// own R# id in the low bits, the "if then" R# as second id
		int v = rid & RgMolecule.RG_ID_MASK | (resth != 0 ? RgMolecule.RG_RESTH : 0)
				| (then > 0 ? RgMolecule.RG_ID2_FLAG | then << RgMolecule.RG_ID2_OFF & RgMolecule.RG_ID2_MASK : 0);
		// A later logic line for the same R# id replaces an earlier one. Entries wait here until
		// readMol calls applyRlogic.
		rlogic.put(Integer.valueOf(rid), new Object[] { Integer.valueOf(v), range });
	}

	/** Dimension from the program line ("2D"/"3D" in columns 21-22), 0 if not given. */
	private static int dimCode(String prog)
	{
		// A program line shorter than 22 characters, such as an empty one, gives 0.
		String d = prog != null && prog.length() >= 22 ? prog.substring(20, 22) : "";
		return d.equals("3D") ? 3 : d.equals("2D") ? 2 : 0;
	}

	/** Sets the dimension, scales 2D coordinates to model units and checks valences. */
	private static void finish(Molecule m, int dimCode)
	{
		boolean z = false, xy = false;
		int n = m.getAtomCount();
		for (int i = 0; i < n; ++i) {
			MolAtom a = m.getAtom(i);
			// One nonzero z is enough to make the structure 3D, even if the header says 2D.
			z |= a.getZ() != 0;
			xy |= a.getX() != 0 || a.getY() != 0;
		}
		// 3 wins over 2, and 2 wins over 0. With all coordinates zero and no header code, the
		// dimension is 0 and nothing is scaled.
		int dim = z || dimCode == 3 ? 3 : dimCode == 2 || xy ? 2 : 0;
		if (dim == 2)
			for (int i = 0; i < n; ++i) {
				MolAtom a = m.getAtom(i);
				// Only 2D coordinates are scaled, by SCALE2D (about 1.867). For example, x = 0.825
				// becomes 1.54, and 3D coordinates keep their units.
				a.setXYZ(a.getX() * SCALE2D, a.getY() * SCALE2D, 0);
			}
		m.setDim(dim);
		// Valences are checked after the charge, radical and H properties of the whole CTAB have
		// been set.
		m.valenceCheck();
	}

	// ------------------------------------------------------------------ V2000

	private void readCtabV2(Molecule m, String counts) throws IOException
	{
		// Counts line: atoms in columns 1-3, bonds in 4-6, old-style atom lists in 7-9, and the
		// chiral flag in 13-15.
		int na = ival(counts, 0, 3), nb = ival(counts, 3, 6), nl = ival(counts, 6, 9);
		m.setAbsStereo(ival(counts, 12, 15) == 1);
		for (int i = 0; i < na; ++i) {
			String l = need();
			// The atom symbol is in columns 32-34. A short line gives an empty symbol.
			String sym = l.length() > 31 ? l.substring(31, Math.min(34, l.length())).trim() : "";
			MolAtom a = newAtom(m, i, sym);
			a.setXYZ(dval(l, 0, 10), dval(l, 10, 20), dval(l, 20, 30));
			// Columns used: mass difference 35-36, charge code 37-39, H count 43-45, valence
			// 49-51, atom map 61-63, inversion flag 64-66.
			int dd = ival(l, 34, 36), ch = ival(l, 36, 39), h = ival(l, 42, 45);
			int val = ival(l, 48, 51), map = ival(l, 60, 63), inv = ival(l, 63, 66);
			// The mass difference is added to the rounded average mass. For example, carbon (about
			// 12.011) with dd = 1 gives mass number 13.
			if (dd != 0)
				a.setMassno((int)Math.round(a.getMass()) + dd);
			// Charge code 4 is a radical. Codes 1-3 and 5-7 become 4 - ch: 1 gives +3, 3 gives +1,
			// 5 gives -1 and 7 gives -3.
			if (ch == 4)
				a.setRadical(1);
			else if (ch > 0 && ch < 8)
				a.setCharge(4 - ch);
			// The H count code is stored minus one, so code 1 means zero hydrogens.
			if (h > 0)
				a.setQProp("H", h - 1);
			// Valence code 15 means zero valence.
			if (val > 0)
				a.setValenceProp(val == 15 ? 0 : val);
			if (map > 0)
				a.setAtomMap(map);
			if (inv > 0)
				a.setReactionStereo(inv);
		}
		// Atoms were made by index through reuseAtom, and endReuse is given the final count na.
		m.endReuse(na);
		for (int i = 0; i < nb; ++i) {
			String l = need();
			// Bond lines refer to atoms by 1-based index, and atom throws on an index out of
			// range.
			MolAtom a1 = atom(m, ival(l, 0, 3)), a2 = atom(m, ival(l, 3, 6));
			// Bond type is in columns 7-9, stereo in 10-12, topology in 16-18 and reacting centre
			// in 19-21.
			addBond(m, a1, a2, ival(l, 6, 9), ival(l, 9, 12), ival(l, 15, 18), ival(l, 18, 21));
		}
		for (int i = 0; i < nl; ++i) { // old style atom lists: "aaa kSSSSn 111 222 ..."
			List t = tok(need());
			// Token 2 is the number of elements that follow. For example, "  3 F    2   6   7"
			// gives atom 3 a list of 6 and 7, and "T" instead of "F" makes it a NOT list.
			int n = toInt(t, 2);
			int[] list = new int[n];
			for (int j = 0; j < n; ++j)
				list[j] = toInt(t, 3 + j);
			setList(atom(m, toInt(t, 0)), "T".equals(t.get(1)), list);
		}
		// sgs maps this CTAB's V2000 S-group numbers to groups. sgData carries SCD text on to the
		// next SED line.
		Map sgs = new HashMap();
		String[] sgData = new String[1];
		// The first CHG or RAD line, and the first ISO line, clear those values from the atom
		// block. This is because property lines replace atom-block values, while later lines of
		// the same kind add to each other.
		boolean chg = false, iso = false;
		String l;
		while ((l = in.readLine()) != null) {
			if (l.startsWith("M  END"))
				break;
			// A record without "M  END" ends at its data fields or terminator, and that line is
			// put back for readSdfFields.
			if (l.startsWith("$$$$") || l.startsWith(">")) {
				in.putBackLine();
				break;
			}
			if (l.startsWith("A  ")) {
				// An "A  aaa" line gives the atom, and the alias text is on the next line.
				atom(m, ival(l, 3, 6)).setAliasstr(need().trim());
				continue;
			}
			if (!l.startsWith("M  ") || l.length() < 6)
				continue;
			// The property code is in columns 4-6. Tokens start after column 6.
			String p = l.substring(3, 6);
			List t = tok(l.substring(6));
			if (p.equals("CHG") || p.equals("RAD")) {
				if (!chg)
					for (int i = 0; i < na; ++i) {
						m.getAtom(i).setCharge(0);
						m.getAtom(i).setRadical(0);
					}
				chg = true;
			} else if (p.equals("ISO") && !iso) {
				for (int i = 0; i < na; ++i)
					m.getAtom(i).setMassno(0);
				iso = true;
			}
			if (p.equals("CHG") || p.equals("RAD") || p.equals("ISO") || p.equals("RBC")
					|| p.equals("SUB") || p.equals("UNS") || p.equals("RGP") || p.equals("APO")) {
				// A count is followed by atom-value pairs. For example, "M  CHG  2   1  -1   3
				// 1" gives atom 1 charge -1 and atom 3 charge +1.
				int n = toInt(t, 0);
				for (int k = 0; k < n; ++k)
					atomProp(atom(m, toInt(t, 1 + 2 * k)), p, toInt(t, 2 + 2 * k));
			} else if (p.equals("ALS")) {
				// ALS uses fixed columns: the atom in 8-10, the count in 11-13, T or F at 15, and
				// element symbols in 4-character fields from column 17.
				int n = ival(l, 10, 13);
				int[] list = new int[n];
				for (int k = 0; k < n; ++k)
					list[k] = elementOf(l.substring(16 + 4 * k, Math.min(20 + 4 * k, l.length())).trim());
				setList(atom(m, ival(l, 7, 10)), l.length() > 14 && l.charAt(14) == 'T', list);
			} else if (p.equals("LIN")) {
				// Each link node takes four tokens: the atom, the maximum repetitions and two
				// outer atoms. The minimum is fixed at 1.
				int n = toInt(t, 0);
				for (int k = 0; k < n; ++k) {
					MolAtom a = atom(m, toInt(t, 1 + 4 * k));
					int b = toInt(t, 3 + 4 * k), c = toInt(t, 4 + 4 * k);
					linkNode(a, 1, toInt(t, 2 + 4 * k), b > 0 ? atom(m, b) : null, c > 0 ? atom(m, c) : null);
				}
			} else if (p.equals("LOG")) {
				// LOG tokens: count, R# id, "if then" id, RestH flag, then an optional range.
				setRlogic(toInt(t, 1), toInt(t, 2), toInt(t, 3), t.size() > 4 ? (String)t.get(4) : null);
			} else if (p.startsWith("S") || p.equals("SPL")) {
				sgroupProp(m, sgs, p, l, t, sgData);
			}
		}
	}

	/** V2000 S-group lines. */
	private void sgroupProp(Molecule m, Map sgs, String p, String l, List t, String[] pending)
		throws IOException
	{
		if (p.equals("STY")) {
			int n = toInt(t, 0);
			for (int k = 0; k < n; ++k) {
				// Type names not in SG_NAMES are not stored. Later lines for those group numbers
				// then find nothing and are ignored.
				Sgroup sg = newSgroup(m, (String)t.get(2 + 2 * k));
				if (sg != null)
					sgs.put(Integer.valueOf(toInt(t, 1 + 2 * k)), sg);
			}
			return;
		}
		if (p.equals("SDS")) { // "M  SDS EXPn15 sss ..."
			// Tokens 0 and 1 are "EXP" and the count, so the group numbers start at token 2.
			for (int k = 2; k < t.size(); ++k)
				expanded(sgs.get(Integer.valueOf(toInt(t, k))));
			return;
		}
		if (p.equals("SPL")) {
			int n = toInt(t, 0);
			for (int k = 0; k < n; ++k) {
				// SPL pairs are child number then parent number. A pair is skipped if either group
				// is unknown.
				Sgroup c = (Sgroup)sgs.get(Integer.valueOf(toInt(t, 1 + 2 * k)));
				Sgroup q = (Sgroup)sgs.get(Integer.valueOf(toInt(t, 2 + 2 * k)));
				if (c != null && q != null)
					q.addChildSgroup(c);
			}
			return;
		}
		// All other S-group lines carry the group number in columns 8-10 and the text from column
		// 12.
		Sgroup sg = (Sgroup)sgs.get(Integer.valueOf(ival(l, 7, 10)));
		if (sg == null)
			return;
		String text = l.length() > 11 ? l.substring(11) : "";
		if (p.equals("SAL") || p.equals("SPA")) {
			// Token 0 is the group number and token 1 the count, so the atom indices start at
			// token 2.
			int n = toInt(t, 1);
			for (int k = 0; k < n; ++k) {
				MolAtom a = atom(m, toInt(t, 2 + k));
				if (p.equals("SAL"))
					m.setSgroupParent(a, sg, true);
				else if (sg instanceof MultipleSgroup)
					((MultipleSgroup)sg).setRepeatingUnitAtom(a, true);
			}
		} else if (p.equals("SMT")) {
			subscript(sg, text.trim());
		} else if (p.equals("SAP")) {
			// SAP gives the count in columns 11-13, then 11-character entries whose first 3
			// characters (from column 15) are the atom index. Entry k becomes attachment point k.
			int n = ival(l, 10, 13);
			for (int k = 0; k < n; ++k)
				attach(atom(m, ival(l, 14 + 11 * k, 17 + 11 * k)), sg, k);
		} else if (p.equals("SDT") && sg instanceof DataSgroup) {
			DataSgroup d = (DataSgroup)sg;
			// SDT text gives a 30-character field name, a 2-character type and 20 characters of
			// units.
			d.setFieldName(cut(text, 0, 30));
			d.setFieldType(cut(text, 30, 32));
			d.setUnits(cut(text, 32, 52));
		} else if (p.equals("SCD")) {
			// Each SCD line adds up to 69 characters to the pending text. The following SED line
			// appends its own text, stores the whole line and clears the pending text. For
			// example, SCD "abc" then SED "def" stores "abcdef".
			pending[0] = (pending[0] == null ? "" : pending[0]) + (text.length() > 69 ? text.substring(0, 69) : text);
		} else if (p.equals("SED") && sg instanceof DataSgroup) {
			((DataSgroup)sg).addDataLine((pending[0] == null ? "" : pending[0]) + text.trim());
			pending[0] = null;
		}
	}

	private static String cut(String s, int b, int e)
	{
		// A start beyond the string gives "" instead of an exception, and the end is clipped to
		// the length.
		return b < s.length() ? s.substring(b, Math.min(e, s.length())).trim() : "";
	}

	private void expanded(Object sg)
	{
		if (sg != null)
			expandedSg.add(sg);
	}

	private static Sgroup newSgroup(Molecule m, String type)
	{
		for (int i = 0; i < SG_NAMES.length; ++i)
			if (SG_NAMES[i].equals(type)) {
				int t = SG_TYPES[i];
				// Superatom, multiple and data groups get their own classes. Other listed types
				// become a plain Sgroup with their code, so "SRU" gives type 2.
				return t == 0 ? new SuperatomSgroup(m, true) : t == 1 ? new MultipleSgroup(m, true)
						: t == 10 ? new DataSgroup(m) : new Sgroup(m, t);
			}
		return null;
	}

	private static void subscript(Sgroup sg, String s)
	{
		// An integer label on a multiple group becomes its multiplier. Anything else, such as "n",
		// is kept as subscript text.
		if (sg instanceof MultipleSgroup) {
			try {
				((MultipleSgroup)sg).setMultiplier(Integer.parseInt(s));
				return;
			} catch (NumberFormatException ex) {
				// not a number: kept as text
			}
		}
		sg.setSubscript(s);
	}

	/** Attachment point k (0-based) of a superatom group; an atom attached twice gets 3. */
	private static void attach(MolAtom a, Sgroup sg, int k)
	{
		// k = 0 gives 1, and k = 1 or higher gives 2. An atom that already has an attachment value
		// gets 3.
		a.setAttach(a.getAttach() != 0 ? 3 : Math.min(k + 1, 2), sg);
	}

	/** Atom properties given by atom index-value pairs, in V2000 and V3000 coding. */
	private static void atomProp(MolAtom a, String p, int v)
	{
		if (p.equals("CHG")) {
			a.setCharge(v);
		} else if (p.equals("RAD")) {
			// The MDL radical values 1, 2 and 3 become model codes 6, 1 and 10. Any other value
			// clears the radical.
			a.setRadical(v == 1 ? 6 : v == 2 ? 1 : v == 3 ? 10 : 0);
		} else if (p.equals("ISO")) {
			a.setMassno(v);
		} else if (p.equals("RBC") || p.equals("SUB")) {
			// A value of -1 is stored as 0.
			a.setQProp(p.equals("RBC") ? "rb" : "s", v == -1 ? 0 : v);
		} else if (p.equals("UNS")) {
			if (v != 0)
				a.setQProp("u", v);
		} else if (p.equals("RGP")) {
			// An R-group atom gets the same code that newAtom uses for "R#".
			a.setAtno(115);
			a.setRgroup(v);
		} else if (p.equals("APO")) {
			// -1 means both attachment points, stored as 3, the same value attach gives a doubly
			// attached atom.
			a.setAttach(v == -1 ? 3 : v);
		}
	}

	private static void linkNode(MolAtom a, int min, int max, MolAtom o1, MolAtom o2)
	{
		a.setMinRepetitions(min);
		a.setMaxRepetitions(max);
		// Outer atoms are stored as ligand indices of a, so their bonds to a must already exist.
		// Bond lines are read before property and LINKNODE lines.
		if (o1 != null)
			a.setLinkNodeOuterAtom(0, a.getLigandIndex(o1));
		if (o2 != null)
			a.setLinkNodeOuterAtom(1, a.getLigandIndex(o2));
	}

	private static void setList(MolAtom a, boolean not, int[] list)
	{
		// A NOT list gets code 238. A normal list gets 110, the same code as the "L" symbol in
		// newAtom.
		a.setAtno(not ? 238 : 110);
		a.setList(list);
	}

	/** Creates atom i of m from an MDL atom symbol. */
	private static MolAtom newAtom(Molecule m, int i, String sym) throws MolFormatException
	{
		int atno;
		// A bracketed V3000 list symbol is created as a list atom. setList then fills in its
		// elements.
		if (sym.equals("L") || sym.startsWith("["))
			atno = 110;
		else if (sym.equals("A"))
			atno = 112;
		else if (sym.equals("Q"))
			atno = 113;
		else if (sym.equals("LP"))
			atno = 111;
		else if (sym.equals("R#") || sym.equals("R"))
			atno = 115;
		else if (sym.equals("D") || sym.equals("T"))
			atno = 1;
		else
			atno = MolAtom.numOf(sym);
		// An unknown symbol becomes code 112, the same as "A", and the symbol is kept as alias
		// text.
		MolAtom a = m.reuseAtom(atno > 0 ? atno : 112, i);
		if (atno <= 0)
			a.setAliasstr(sym);
		// Every atom keeps its file symbol, so "D" and "T" are passed on even though they were
		// created as hydrogen.
		a.setForSpecIsotopeSymbol(sym);
		return a;
	}

	private static int elementOf(String sym) throws MolFormatException
	{
		int n = MolAtom.numOf(sym);
		// Only element numbers 1-109 are accepted in atom lists.
		if (n <= 0 || n > 109)
			throw new MolFormatException("Unknown element \"" + sym + "\" in atom list");
		return n;
	}

	/**
	 * Adds a bond of MDL type, stereo (V2000 coding), topology and reacting centre.
	 */
	private static void addBond(Molecule m, MolAtom a1, MolAtom a2, int type, int stereo, int topo, int rc)
	{
		// Types 1-7 are kept, 9 and 10 become 1, and anything else becomes 0.
		int f = type >= 1 && type <= 7 ? type : type == 9 || type == 10 ? 1 : 0;
		// For types 2 and 7, only stereo 3 sets 0x60. Other bonds map stereo 1, 6 and 4 to 0x08,
		// 0x10 and 0x18.
		if (f == 2 || f == 7) {
			if (stereo == 3)
				f |= 0x60;
		} else if (stereo == 1)
			f |= 0x08;
		else if (stereo == 6)
			f |= 0x10;
		else if (stereo == 4)
			f |= 0x18;
		f |= topo == 1 ? 0x200 : topo == 2 ? 0x400 : 0;
		// -1 gives 5, 1 gives 1 and 2 gives 6. Otherwise bits 4 and 8 decide. For example, rc = 5
		// has (5 & 12) == 4, which gives 2. The result is stored from bit 25 up.
		int c = rc == -1 ? 5 : rc == 1 ? 1 : rc == 2 ? 6 : (rc & 12) == 4 ? 2 : (rc & 12) == 8 ? 3 : (rc & 12) == 12 ? 4 : 0;
		m.add(new MolBond(a1, a2, f | c << 25));
	}

	// ------------------------------------------------------------------ V3000

	/** Reads a V3000 connection table after "BEGIN CTAB", up to "END CTAB". */
	private void readCtabV3(Molecule m, RgMolecule rg) throws IOException
	{
		// atoms and sgs are keyed by the V3000 id strings, not by position, because bonds and
		// groups refer to atoms by id.
		Map atoms = new HashMap(), sgs = new HashMap();
		int na = 0;
		String s;
		while (!(s = v30()).startsWith("END CTAB")) {
			List t = tok(s);
			if (s.startsWith("COUNTS")) {
				// Token 5 of the COUNTS line is the chiral flag.
				m.setAbsStereo(t.size() > 5 && parseInt((String)t.get(5)) == 1);
			} else if (s.startsWith("BEGIN ATOM")) {
				while (!(s = v30()).startsWith("END ATOM")) {
					t = tok(s);
					int k = 1;
					String sym = (String)t.get(k++);
					// "NOT" is a separate token in front of the bracketed element list.
					if (sym.equals("NOT"))
						sym = "NOT " + t.get(k++);
					MolAtom a = newAtom(m, na++, sym.startsWith("NOT") ? "L" : unquote(sym));
					if (sym.indexOf('[') >= 0) {
						// The comma-separated elements inside the brackets become the list. For
						// example, "[C,N,O]" gives 6, 7 and 8.
						StringTokenizer st = new StringTokenizer(sym.substring(sym.indexOf('[') + 1), ",]");
						int[] list = new int[st.countTokens()];
						for (int j = 0; j < list.length; ++j)
							list[j] = elementOf(st.nextToken().trim());
						setList(a, sym.startsWith("NOT"), list);
					}
					// Coordinates take tokens k to k+2, the atom map is token k+3, and key=value
					// properties follow.
					a.setXYZ(toDouble(t, k), toDouble(t, k + 1), toDouble(t, k + 2));
					if (toInt(t, k + 3) > 0)
						a.setAtomMap(toInt(t, k + 3));
					atoms.put(t.get(0), a);
					for (int j = k + 4; j < t.size(); ++j)
						atomPropV3(a, (String)t.get(j));
				}
				m.endReuse(na);
			} else if (s.startsWith("BEGIN BOND")) {
				while (!(s = v30()).startsWith("END BOND")) {
					t = tok(s);
					int type = toInt(t, 1), cfg = 0, topo = 0, rc = 0;
					for (int j = 4; j < t.size(); ++j) {
						String kv = (String)t.get(j);
						// The value after '=' is read leniently, so a malformed number becomes 0.
						int v = kv.indexOf('=') > 0 ? parseInt(kv.substring(kv.indexOf('=') + 1)) : 0;
						if (kv.startsWith("CFG="))
							cfg = v;
						else if (kv.startsWith("TOPO="))
							topo = v;
						else if (kv.startsWith("RXCTR="))
							rc = v;
					}
					// CFG is turned into V2000 stereo codes so that addBond handles both versions.
					// On double bonds CFG=2 gives 3. On other bonds CFG 1, 2 and 3 give 1, 4 and
					// 6.
					int stereo = type == 2 ? (cfg == 2 ? 3 : 0) : cfg == 1 ? 1 : cfg == 2 ? 4 : cfg == 3 ? 6 : 0;
					addBond(m, atomV3(atoms, t.get(2)), atomV3(atoms, t.get(3)), type, stereo, topo, rc);
				}
			} else if (s.startsWith("BEGIN SGROUP")) {
				// Groups are all created before their properties are applied, so PARENT can name a
				// group defined later in the block.
				List pending = new ArrayList();
				while (!(s = v30()).startsWith("END SGROUP")) {
					t = tok(s);
					Sgroup sg = newSgroup(m, (String)t.get(1));
					if (sg == null)
						continue;
					sgs.put(t.get(0), sg);
					pending.add(new Object[] { sg, t });
				}
				for (int i = 0; i < pending.size(); ++i) {
					Object[] o = (Object[])pending.get(i);
					sgroupV3(m, (Sgroup)o[0], (List)o[1], atoms, sgs);
				}
			} else if (s.startsWith("BEGIN COLLECTION")) {
				while (!(s = v30()).startsWith("END COLLECTION")) {
					t = tok(s);
					String n = (String)t.get(0);
					int type = n.startsWith("MDLV30/STEABS") ? 1 : n.startsWith("MDLV30/STERAC") ? 3
							: n.startsWith("MDLV30/STEREL") ? 2 : 0;
					// The group number follows the 13-character prefix, so "MDLV30/STERAC2" gives
					// 2. STEABS gets no number.
					int num = type > 1 ? parseInt(n.substring(13)) : 0;
					// Other collections get no ids, so they change nothing.
					String[] ids = type > 0 ? listV3(t, "ATOMS") : new String[0];
					for (int j = 0; j < ids.length; ++j) {
						MolAtom a = atomV3(atoms, ids[j]);
						a.setStereoGroupType(type);
						if (num > 0)
							a.setStereoGroupNumber(num);
					}
				}
			} else if (s.startsWith("LINKNODE")) {
				// LINKNODE tokens: 1 is the minimum, 2 the maximum, 3 the bond count, 4 the link
				// atom, 5 the first outer atom, and 7 the second outer atom when there are two
				// bonds.
				int nb = toInt(t, 3);
				MolAtom a = atomV3(atoms, t.get(4));
				MolAtom o2 = nb > 1 && t.size() > 7 ? atomV3(atoms, t.get(7)) : null;
				linkNode(a, toInt(t, 1), toInt(t, 2), atomV3(atoms, t.get(5)), o2);
			} else if (s.startsWith("BEGIN ")) {
				String end = "END " + s.substring(6).trim();
				while (!v30().startsWith(end))
					;
			}
		}
	}

	private void sgroupV3(Molecule m, Sgroup sg, List t, Map atoms, Map sgs) throws IOException
	{
		// Tokens 0-2 are the group id, type and external index, so properties start at token 3.
		for (int j = 3; j < t.size(); ++j) {
			String kv = (String)t.get(j);
			int e = kv.indexOf('=');
			if (e < 0)
				continue;
			String key = kv.substring(0, e), val = kv.substring(e + 1);
			if (key.equals("ATOMS") || key.equals("PATOMS")) {
				String[] ids = listV3(t, key);
				for (int k = 0; k < ids.length; ++k) {
					MolAtom a = atomV3(atoms, ids[k]);
					if (key.equals("ATOMS"))
						m.setSgroupParent(a, sg, true);
					else if (sg instanceof MultipleSgroup)
						((MultipleSgroup)sg).setRepeatingUnitAtom(a, true);
				}
			} else if (key.equals("LABEL") || key.equals("MULT")) {
				subscript(sg, unquote(val));
			} else if (key.equals("ESTATE")) {
				if (val.equals("E"))
					expanded(sg);
			} else if (key.equals("PARENT")) {
				Sgroup q = (Sgroup)sgs.get(val);
				if (q != null)
					q.addChildSgroup(sg);
			} else if (key.equals("SAP")) { // SAP=(3 aaa lll id)
				// In SAP=(3 aaa lll id), token 1 is the attachment atom and token 3 the point id,
				// which defaults to 1. For example, id "2" becomes k = 1 and so attachment 2.
				List l = tok(val.substring(1, val.length() - 1));
				int id = l.size() > 3 ? parseInt(unquote((String)l.get(3))) : 1;
				attach(atomV3(atoms, l.get(1)), sg, Math.max(0, id - 1));
			} else if (sg instanceof DataSgroup) {
				DataSgroup d = (DataSgroup)sg;
				if (key.equals("FIELDNAME"))
					d.setFieldName(unquote(val));
				else if (key.equals("FIELDINFO"))
					d.setUnits(unquote(val));
				else if (key.equals("FIELDDATA"))
					d.addDataLine(unquote(val));
				else if (key.equals("QUERYOP"))
					d.setQueryOp(unquote(val));
			}
		}
	}

	private static void atomPropV3(MolAtom a, String kv)
	{
		int e = kv.indexOf('=');
		if (e < 0)
			return;
		String key = kv.substring(0, e), val = kv.substring(e + 1);
		if (key.equals("RGROUPS")) {
			// From RGROUPS=(n r1 ...) only the first R-group number is used.
			List l = tok(val.substring(1, val.length() - 1));
			if (l.size() > 1)
				atomProp(a, "RGP", parseInt((String)l.get(1)));
			return;
		}
		// Keys without a branch below are parsed and then ignored. A malformed value becomes 0.
		int v = parseInt(val);
		if (key.equals("CHG") || key.equals("RAD"))
			atomProp(a, key, v);
		else if (key.equals("MASS"))
			atomProp(a, "ISO", v);
		else if (key.equals("SUBST") || key.equals("UNSAT"))
			atomProp(a, key.substring(0, 3), v);
		else if (key.equals("RBCNT"))
			atomProp(a, "RBC", v);
		else if (key.equals("ATTCHPT"))
			atomProp(a, "APO", v);
		else if (key.equals("VAL"))
			a.setValenceProp(v == -1 ? 0 : v);
		else if (key.equals("HCOUNT"))
			a.setQProp("H", v == -1 ? 0 : v);
		else if (key.equals("INVRET"))
			a.setReactionStereo(v);
	}

	private static MolAtom atomV3(Map atoms, Object id) throws MolFormatException
	{
		MolAtom a = (MolAtom)atoms.get(id);
		if (a == null)
			throw new MolFormatException("Atom " + id + " does not exist");
		return a;
	}

	/** The ids of a list value "KEY=(n id1 id2 ...)". */
	private static String[] listV3(List t, String key)
	{
		for (int j = 0; j < t.size(); ++j) {
			String kv = (String)t.get(j);
			if (kv.startsWith(key + "=(")) {
				// The leading count token is dropped, and the number of ids comes from the tokens.
				// For example, "ATOMS=(3 1 2 5)" gives "1", "2" and "5".
				List l = tok(kv.substring(key.length() + 2, kv.length() - 1));
				String[] r = new String[Math.max(0, l.size() - 1)];
				for (int k = 0; k < r.length; ++k)
					r[k] = (String)l.get(k + 1);
				return r;
			}
		}
		return new String[0];
	}

	/** Reads a V3000 line, joining continuation lines ending with '-'. */
	private String v30() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		while (true) {
			String l = need();
			// Any line that is not a V30 line throws. Callers that may meet other lines peek and
			// put them back first.
			if (!l.startsWith("M  V30 "))
				throw new MolFormatException("\"M  V30\" expected: " + l);
			String c = l.substring(7);
			// Only the trailing '-' is removed before joining. For example, "BEGIN -" followed by
			// "ATOM" gives "BEGIN ATOM".
			if (c.endsWith("-")) {
				sb.append(c.substring(0, c.length() - 1));
				continue;
			}
			return sb.append(c).toString().trim();
		}
	}

	/** Splits at blanks outside quotes, parentheses and brackets. */
	private static List tok(String s)
	{
		List r = new ArrayList();
		int i = 0, n = s.length();
		while (i < n) {
			if (s.charAt(i) == ' ') {
				++i;
				continue;
			}
			int b = i, depth = 0;
			boolean q = false;
			for (; i < n; ++i) {
				char c = s.charAt(i);
				// Inside quotes only a closing quote counts. Blanks inside parentheses or brackets
				// do not split, so SAP=(3 1 2 "1") stays one token.
				if (q)
					q = c != '"';
				else if (c == '"')
					q = true;
				else if (c == '(' || c == '[')
					++depth;
				else if (c == ')' || c == ']')
					--depth;
				else if (c == ' ' && depth <= 0)
					break;
			}
			r.add(s.substring(b, i));
		}
		return r;
	}

	private static String unquote(String s)
	{
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
			return s.substring(1, s.length() - 1).replace("\"\"", "\"");
		return s;
	}

	// ------------------------------------------------------------------ helpers

	private String need() throws IOException
	{
		String l = in.readLine();
		// End of file inside a record becomes a format error.
		if (l == null)
			throw new MolFormatException("Unexpected end of file");
		return l;
	}

	private static MolAtom atom(Molecule m, int i) throws MolFormatException
	{
		// File atom indices are 1-based, and index 1 is atom 0 of m.
		if (i < 1 || i > m.getAtomCount())
			throw new MolFormatException("Atom index " + i + " is out of range [1.." + m.getAtomCount() + "]");
		return m.getAtom(i - 1);
	}

	private static int parseInt(String s)
	{
		try {
			// Lenient: an empty or malformed value gives 0.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static int toInt(List t, int i) throws MolFormatException
	{
		// Strict: a missing or malformed token throws a format error that shows the line.
		if (i >= t.size())
			throw new MolFormatException("Missing value in line: " + t);
		try {
			return Integer.parseInt((String)t.get(i));
		} catch (NumberFormatException ex) {
			throw new MolFormatException("Invalid number \"" + t.get(i) + "\"");
		}
	}

	private static double toDouble(List t, int i) throws MolFormatException
	{
		try {
			return Double.parseDouble((String)t.get(i));
		} catch (RuntimeException ex) {
			throw new MolFormatException("Invalid coordinate in line: " + t);
		}
	}

	/** Integer in columns b..e (0 if blank). */
	private static int ival(String s, int b, int e) throws MolFormatException
	{
		String t = cut(s, b, e);
		try {
			// Blank columns give 0, so short lines read as zeros. For example, columns holding "
			// 3" give 3.
			return t.length() == 0 ? 0 : Integer.parseInt(t);
		} catch (NumberFormatException ex) {
			throw new MolFormatException("Invalid number \"" + t + "\" in line: " + s);
		}
	}

	private static double dval(String s, int b, int e) throws MolFormatException
	{
		String t = cut(s, b, e);
		try {
			return t.length() == 0 ? 0 : Double.parseDouble(t);
		} catch (NumberFormatException ex) {
			throw new MolFormatException("Invalid coordinate \"" + t + "\" in line: " + s);
		}
	}
}
