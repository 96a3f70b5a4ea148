/*
 * Serializes molecules and reactions into MDL connection-table text, choosing per call between
 * Molfile, Rxnfile and RGfile records and wrapping them as SDfile or RDfile entries when that
 * format is open. open fixes the format, the date stamp and option defaults, and returns the
 * RDfile header when one is needed. convert then builds one record per molecule in the inherited
 * stringBuffer. write routes the structure to rxn, rgfile or molfile, which share header and call
 * ctabV2 or ctabV3. S-groups are filtered by sgroups, and their list positions give the 1-based
 * S-group numbers used in every cross-reference.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.MProp;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes MDL files: Molfiles (V2000 or V3000), SDfiles, Rxnfiles, RDfiles and RGfiles.
 * The structure decides the record type: reactions are written as Rxnfiles, molecules with
 * R-groups (and all molecules in rgf format) as RGfiles, other molecules as Molfiles.
 * Options besides the common ones: <code>V3</code> V3000 format (also chosen for more than 999
 * atoms or bonds), <code>V2</code> V2000 format, <code>b#</code> C-C bond length of 2D
 * coordinates (default 0.825), <code>*</code> the default options.
 */
public class MolExport extends MolExportModule
{
	/**
	 * Output kind: sdf, rdf, rxn or rgf, or mol for anything else.
	 */
	private String fmt;
	private boolean v3;
	private double bondLength;
	/**
	 * Timestamp in MMddyyHHmm form, taken once in open so every record of one export carries the
	 * same value.
	 */
	private String date;

	public Object open(String opts) throws IllegalArgumentException
	{
		// Defaults are restored on every open, so options from an earlier export do not carry
		// over.
		v3 = false;
		bondLength = 0.825;
		super.open(opts);
		String f = getFormat() == null ? "" : getFormat().trim().toLowerCase();
		// Format names are trimmed and lower-cased, so "SDF " becomes sdf; an unknown or null
		// format is written as plain Molfiles.
		fmt = f.equals("sdf") || f.equals("rdf") || f.equals("rxn") || f.equals("rgf") ? f : "mol";
		date = new SimpleDateFormat("MMddyyHHmm").format(new Date());
		// Only RDfiles get a file header, returned from open; the other formats return null here.
		return fmt.equals("rdf") ? "$RDFILE 1\n$DATM    " + date + "\n" : null;
	}

	protected int parseOption(String opts, int i) throws IllegalArgumentException
	{
		// Inherited options go first; an unchanged index means the base class consumed nothing at
		// i.
		int j = super.parseOption(opts, i);
		if (j != i)
			return j;
		if (opts.charAt(i) == '*') // "*": the default options (the windows' copy asks for "mol:*")
			return i + 1;
		// Case-sensitive: "V3" sets V3000 and "V2" switches back to V2000, each consuming two
		// characters.
		if (opts.startsWith("V3", i) || opts.startsWith("V2", i)) {
			v3 = opts.charAt(i + 1) == '3';
			return i + 2;
		}
		if (opts.charAt(i) == 'b') {
			// Collects digits and dots after 'b', so "b1.54" sets bondLength to 1.54 and returns i
			// + 5. A bare "b" or a malformed number such as "b1.2.3" fails to parse and is
			// reported as IllegalArgumentException.
			for (j = i + 1; j < opts.length() && ("0123456789.".indexOf(opts.charAt(j)) >= 0); ++j)
				;
			try {
				bondLength = Double.parseDouble(opts.substring(i + 1, j));
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Invalid bond length in option \"" + opts.substring(i) + "\"");
			}
			return j;
		}
		// Returning i unchanged tells the caller that the option is not recognised here.
		return i;
	}

	public Object convert(Molecule mol0) throws MolExportException
	{
		// Expanded flags are read from the input before preconvert and matched to the converted
		// S-groups by array position, up to the shorter array.
		Sgroup[] sg0 = mol0.getSgroupArray();
		boolean[] exp = new boolean[sg0.length];
		for (int i = 0; i < sg0.length; ++i)
			exp[i] = sg0[i].isExpanded();
		Molecule mol = (Molecule)preconvert(mol0, true, 0, false);
		Sgroup[] sg = mol.getSgroupArray();
		List expanded = new ArrayList();
		for (int i = 0; i < sg.length && i < exp.length; ++i)
			if (exp[i] && sg[i] instanceof SuperatomSgroup)
				expanded.add(sg[i]);
		// The shared buffer is cleared on every call, so each returned string holds exactly one
		// record.
		StringBuffer sb = stringBuffer;
		sb.setLength(0);
		Molecule root = mol instanceof RgMolecule ? ((RgMolecule)mol).getRoot() : mol;
		// An RDfile entry starts with $RFMT for a reaction root or $MFMT for anything else.
		if (fmt.equals("rdf"))
			sb.append(root instanceof RxnMolecule ? "$RFMT\n" : "$MFMT\n");
		write(sb, mol, expanded);
		if (fmt.equals("sdf") || fmt.equals("rdf"))
			fields(sb, mol);
		return sb.toString();
	}

	/** Writes the structure as Rxnfile, RGfile or Molfile. */
	private void write(StringBuffer sb, Molecule mol, List expanded) throws MolExportException
	{
		RgMolecule rg = mol instanceof RgMolecule ? (RgMolecule)mol : null;
		Molecule root = rg != null ? rg.getRoot() : mol;
		// Reactions come first. An RGfile is written only when V2000 is possible and either the
		// rgf format or actual R-groups ask for it. Every other case goes to molfile, which writes
		// any R-group definitions in V3000 form.
		if (root instanceof RxnMolecule)
			rxn(sb, (RxnMolecule)root, expanded);
		else if (!v3 && !big(root) && (fmt.equals("rgf") || rg != null && rg.getRgroupCount() > 0))
			rgfile(sb, rg, root, expanded);
		else
			molfile(sb, root, rg, expanded);
	}

	private static boolean big(Molecule m)
	{
		// V2000 count fields are three characters wide, so counts above 999 force V3000.
		return m.getAtomCount() > 999 || m.getBondCount() > 999;
	}

	/** SDfile data fields and "$$$$", or RDfile $DTYPE/$DATUM pairs. */
	private void fields(StringBuffer sb, Molecule mol) throws MolExportException
	{
		String[] keys = mol.properties().getKeys();
		boolean rdf = fmt.equals("rdf");
		for (int i = 0; i < keys.length; ++i) {
			MProp p = mol.properties().get(keys[i]);
			// In RDfiles a molecule-valued property becomes a nested record after its
			// $DTYPE/$DATUM lines, written through write with no expanded S-groups.
			if (rdf && p instanceof MMoleculeProp) {
				Molecule m = ((MMoleculeProp)p).getMolecule();
				sb.append("$DTYPE ").append(keys[i]).append('\n');
				sb.append(m instanceof RxnMolecule ? "$DATUM $RFMT\n" : "$DATUM $MFMT\n");
				write(sb, m, new ArrayList());
				continue;
			}
			// a molecule in an SDfile field is written as SMILES, keeping the field one record
			String v = p instanceof MMoleculeProp ? p.convertToString("smiles") : mol.getProperty(keys[i]);
			// Properties without a string value are skipped entirely, key included.
			if (v == null)
				continue;
			// An SDfile field is written as '>  <key>', then the value and a blank line; an RDfile
			// field is one $DTYPE line and one $DATUM line.
			if (rdf)
				sb.append("$DTYPE ").append(keys[i]).append("\n$DATUM ").append(v).append('\n');
			else
				sb.append(">  <").append(keys[i]).append(">\n").append(v).append("\n\n");
		}
		// $$$$ closes the SDfile record once, after all fields.
		if (!rdf)
			sb.append("$$$$\n");
	}

	// ------------------------------------------------------------------ record types

	private void rxn(StringBuffer sb, RxnMolecule rx, List expanded)
	{
		// V3000 is used when requested or when the reaction object itself reports more than 999
		// atoms or bonds.
		boolean v = v3 || big(rx);
		int[] n = { rx.getReactantCount(), rx.getProductCount(), rx.getAgentCount() };
		sb.append(v ? "$RXN V3000\n" : "$RXN\n").append(rx.getName()).append('\n');
		sb.append("      Beldetia  ").append(date).append('\n');
		sb.append(comment(rx)).append('\n');
		int[] types = { RxnMolecule.REACTANTS, RxnMolecule.PRODUCTS, RxnMolecule.AGENTS };
		if (v) {
			// The agent count appears only when there are agents, and the agent block is skipped
			// otherwise.
			v30(sb, "COUNTS " + n[0] + " " + n[1] + (n[2] > 0 ? " " + n[2] : ""));
			String[] names = { "REACTANT", "PRODUCT", "AGENT" };
			for (int t = 0; t < 3; ++t) {
				if (t == 2 && n[2] == 0)
					break;
				v30(sb, "BEGIN " + names[t]);
				for (int i = 0; i < n[t]; ++i)
					ctabV3(sb, rx.getComponent(types[t], i), expanded);
				v30(sb, "END " + names[t]);
			}
			sb.append("M  END\n");
			return;
		}
		// V2000 counts line: reactants and products in 3-wide fields, with agents appended only if
		// present.
		pad(sb, n[0], 3);
		pad(sb, n[1], 3);
		if (n[2] > 0)
			pad(sb, n[2], 3);
		sb.append('\n');
		// Components follow in reactant, product, agent order, each written as $MOL plus a full
		// Molfile.
		for (int t = 0; t < 3; ++t)
			for (int i = 0; i < n[t]; ++i) {
				sb.append("$MOL\n");
				molfile(sb, rx.getComponent(types[t], i), null, expanded);
			}
	}

	private void rgfile(StringBuffer sb, RgMolecule rg, Molecule root, List expanded)
	{
		// RGfile layout: the root header and connection table in $HDR/$CTAB, then one $RGP block
		// per R-group holding its members.
		sb.append("$MDL  REV  1 ").append(date).append("\n$MOL\n$HDR\n");
		header(sb, root);
		sb.append("$END HDR\n$CTAB\n");
		ctabV2(sb, root, rg, expanded, false);
		sb.append("$END CTAB\n");
		// rg is null when the rgf format is forced on a plain molecule, and then only the root is
		// written.
		int n = rg != null ? rg.getRgroupCount() : 0;
		for (int i = 0; i < n; ++i) {
			sb.append("$RGP\n");
			pad(sb, rg.getRgroupId(i), 4);
			sb.append('\n');
			for (int j = 0; j < rg.getRgroupMemberCount(i); ++j) {
				sb.append("$CTAB\n");
				// member=true makes ctabV2 write attachment points (APO), which happens only for
				// R-group members.
				ctabV2(sb, rg.getRgroupMember(i, j), null, expanded, true);
				sb.append("$END CTAB\n");
			}
			sb.append("$END RGP\n");
		}
		sb.append("$END MOL\n");
	}

	private void molfile(StringBuffer sb, Molecule m, RgMolecule rg, List expanded)
	{
		header(sb, m);
		if (!v3 && !big(m)) {
			ctabV2(sb, m, null, expanded, false);
			return;
		}
		// V3000 Molfiles carry a zero counts line; the real counts go in the V30 COUNTS line.
		sb.append("  0  0  0     0  0            999 V3000\n");
		ctabV3(sb, m, expanded);
		int n = rg != null ? rg.getRgroupCount() : 0;
		for (int i = 0; i < n; ++i) {
			int logic = rg.getRlogic(i);
			String range = rg.getRlogicRange(i);
			v30(sb, "BEGIN RGROUP " + rg.getRgroupId(i));
			// RLOGIC fields: the 'then' R-group id, 1 or 0 from RG_RESTH, and the quoted range,
			// which is "" when there is none.
			v30(sb, "RLOGIC " + thenId(logic) + " " + ((logic & RgMolecule.RG_RESTH) != 0 ? 1 : 0)
					+ " " + quote(range != null ? range : ""));
			for (int j = 0; j < rg.getRgroupMemberCount(i); ++j)
				ctabV3(sb, rg.getRgroupMember(i, j), expanded);
			v30(sb, "END RGROUP");
		}
		sb.append("M  END\n");
	}

	/** The "if then" R# of an R-logic word, 0 if none. */
	private static int thenId(int logic)
	{
		// The id is extracted with the mask and shift only when RG_ID2_FLAG is set.
		return (logic & RgMolecule.RG_ID2_FLAG) != 0 ? (logic & RgMolecule.RG_ID2_MASK) >> RgMolecule.RG_ID2_OFF : 0;
	}

	private void header(StringBuffer sb, Molecule m)
	{
		sb.append(m.getName()).append('\n');
		// Dimension code: 3 gives 3D, 2 gives 2D, and any other value gives 0D.
		sb.append("  Beldetia").append(date).append(m.getDim() == 3 ? "3D" : m.getDim() == 2 ? "2D" : "0D").append('\n');
		sb.append(comment(m)).append('\n');
	}

	private static String comment(Molecule m)
	{
		return m.getComment() != null ? m.getComment() : "";
	}

	/** Coordinate scale: 2D coordinates are written with the requested C-C bond length. */
	private double scale(Molecule m)
	{
		// 3D coordinates are written unscaled. Others are scaled so that a 1.54 bond gets
		// bondLength; with the default that is 0.825/1.54 ≈ 0.536.
		return m.getDim() == 3 ? 1 : bondLength / 1.54;
	}

	// ------------------------------------------------------------------ V2000

	private void ctabV2(StringBuffer sb, Molecule m, RgMolecule rg, List expanded, boolean member)
	{
		int na = m.getAtomCount(), nb = m.getBondCount();
		double f = scale(m);
		// Ten 3-wide fields with the chiral flag fifth, followed by "999 V2000".
		int[] c = { na, nb, 0, 0, m.isAbsStereo() ? 1 : 0, 0, 0, 0, 0, 0 };
		for (int i = 0; i < c.length; ++i)
			pad(sb, c[i], 3);
		sb.append("999 V2000\n");
		// Property pairs are collected per atom as alternating (1-based atom, value) entries and
		// written by props after all the bonds.
		List chg = new ArrayList(), rad = new ArrayList(), iso = new ArrayList(), rgp = new ArrayList();
		List apo = new ArrayList(), sub = new ArrayList(), rbc = new ArrayList(), uns = new ArrayList();
		// tail buffers the ALS, LIN and alias lines so that they follow the CHG-style property
		// blocks.
		StringBuffer tail = new StringBuffer();
		for (int i = 0; i < na; ++i) {
			MolAtom a = m.getAtom(i);
			Integer ix = Integer.valueOf(i + 1);
			coord(sb, a.getX() * f);
			coord(sb, a.getY() * f);
			coord(sb, a.getZ() * f);
			sb.append(' ');
			String sym = symbol(a);
			sb.append(sym);
			for (int k = sym.length(); k < 3; ++k)
				sb.append(' ');
			int ch = a.getCharge(), r = a.getRadical();
			int h = a.getQPropAsInt("H"), val = a.getValenceProp(), map = a.getAtomMap();
			// Atom-line codes: a charge c in -3..3 becomes 4-c (+1 gives 3, -1 gives 5), and
			// charge 0 with radical 1 gives 4. An H count h becomes h+1, and valence 0 becomes 15.
			// Charges outside -3..3 still reach the CHG lines.
			int[] v = { 0, ch >= -3 && ch <= 3 && ch != 0 ? 4 - ch : ch == 0 && r == 1 ? 4 : 0, 0,
					h >= 0 ? h + 1 : 0, 0, val == 0 ? 15 : val > 0 && val < 15 ? val : 0, 0, 0, 0, map, a.getReactionStereo(), 0 };
			pad(sb, v[0], 2);
			for (int k = 1; k < v.length; ++k)
				pad(sb, v[k], 3);
			sb.append('\n');
			add(chg, ix, ch, ch != 0);
			// Radical codes are mapped 1 to 2, 6 to 1, and 2 or 10 to 3; any other non-zero value
			// is written as 2.
			add(rad, ix, r == 1 ? 2 : r == 6 ? 1 : r == 2 || r == 10 ? 3 : 2, r != 0);
			add(iso, ix, a.getMassno(), a.getMassno() != 0);
			add(rgp, ix, a.getRgroup(), a.getAtno() == 115 && a.getRgroup() > 0);
			add(apo, ix, a.getAttach(), member && a.getAttach() != 0);
			// query turns 0 into -1; a value is written when it is non-negative or exactly -2.
			add(sub, ix, query(a.getQPropAsInt("s")), a.getQPropAsInt("s") >= 0 || a.getQPropAsInt("s") == -2);
			add(rbc, ix, query(a.getQPropAsInt("rb")), a.getQPropAsInt("rb") >= 0 || a.getQPropAsInt("rb") == -2);
			add(uns, ix, 1, a.getQPropAsInt("u") > 0);
			// Atom numbers 110 and 238 carry element lists, and 238 is written with T instead of
			// F.
			int[] list = a.getAtno() == 110 || a.getAtno() == 238 ? a.getList() : null;
			if (list != null) {
				tail.append("M  ALS ");
				pad(tail, i + 1, 3);
				pad(tail, list.length, 3);
				tail.append(a.getAtno() == 238 ? " T " : " F ");
				for (int k = 0; k < list.length; ++k) {
					String s = MolAtom.symbolOf(list[k]);
					// Each list symbol is padded to 4 characters.
					tail.append(s).append("    ".substring(s.length()));
				}
				tail.append('\n');
			}
			if (a.isLinkNode()) {
				tail.append("M  LIN  1 ");
				pad(tail, i + 1, 3);
				pad(tail, a.getMaxRepetitions(), 4);
				for (int k = 0; k < 2; ++k) {
					int o = a.getLinkNodeOuterAtom(k);
					// The outer values index the atom's bonds; an out-of-range value writes 0
					// instead of an atom number.
					pad(tail, o >= 0 && o < a.getBondCount() ? m.indexOf((MolAtom)a.getLigand(o)) + 1 : 0, 4);
				}
				tail.append('\n');
			}
			if (a.getAliasstr() != null && a.getAliasstr().length() > 0) {
				tail.append("A  ");
				pad(tail, i + 1, 3);
				tail.append('\n').append(a.getAliasstr()).append('\n');
			}
		}
		for (int i = 0; i < nb; ++i) {
			MolBond b = m.getBond(i);
			int fl = b.getFlags(), type = b.getType();
			// For type 2 bonds only both 0x60 bits give 3; for other types the 0x18 bits map 0x18
			// to 4, 0x08 to 1 and 0x10 to 6.
			int st = type == 2 ? ((fl & 0x60) == 0x60 ? 3 : 0)
					: (fl & 0x18) == 0x18 ? 4 : (fl & 0x18) == 0x08 ? 1 : (fl & 0x18) == 0x10 ? 6 : 0;
			// Bond fields: the 1-based atoms, the type (1..7, or 8 for any other), the stereo
			// code, a zero, the topology from the 0x600 bits, and the MolImport.RXCTR entry for
			// bits 25-27.
			int[] v = { m.indexOf(b.getAtom1()) + 1, m.indexOf(b.getAtom2()) + 1,
					type >= 1 && type <= 7 ? type : 8, st, 0,
					(fl & 0x600) == 0x200 ? 1 : (fl & 0x600) == 0x400 ? 2 : 0, MolImport.RXCTR[fl >> 25 & 7] };
			for (int k = 0; k < v.length; ++k)
				pad(sb, v[k], 3);
			sb.append('\n');
		}
		props(sb, "CHG", chg);
		props(sb, "RAD", rad);
		props(sb, "ISO", iso);
		props(sb, "RGP", rgp);
		props(sb, "APO", apo);
		props(sb, "SUB", sub);
		props(sb, "RBC", rbc);
		props(sb, "UNS", uns);
		// Tail lines go after the property blocks and before the R-logic and S-group lines.
		sb.append(tail);
		// LOG lines appear only when an RgMolecule is passed, which is the RGfile root case.
		for (int i = 0; rg != null && i < rg.getRgroupCount(); ++i) {
			int logic = rg.getRlogic(i);
			String range = rg.getRlogicRange(i);
			sb.append("M  LOG  1 ");
			pad(sb, rg.getRgroupId(i), 3);
			pad(sb, thenId(logic), 4);
			pad(sb, (logic & RgMolecule.RG_RESTH) != 0 ? 1 : 0, 4);
			sb.append("   ").append(range != null ? range : "").append('\n');
		}
		sgroupsV2(sb, m, expanded);
		sb.append("M  END\n");
	}

	private static int query(int v)
	{
		return v == 0 ? -1 : v;
	}

	private static void add(List l, Integer ix, int v, boolean cond)
	{
		if (cond) {
			l.add(ix);
			l.add(Integer.valueOf(v));
		}
	}

	/** "M  XXXnn8 aaa vvv ..." lines, at most 8 pairs per line. */
	private static void props(StringBuffer sb, String p, List l)
	{
		// Pairs are chunked 8 per line, so 10 charged atoms give one line with count 8 and one
		// with count 2.
		int n = l.size() / 2;
		for (int i = 0; i < n; i += 8) {
			int k = Math.min(8, n - i);
			sb.append("M  ").append(p);
			pad(sb, k, 3);
			for (int j = 0; j < k; ++j) {
				pad(sb, ((Integer)l.get(2 * (i + j))).intValue(), 4);
				pad(sb, ((Integer)l.get(2 * (i + j) + 1)).intValue(), 4);
			}
			sb.append('\n');
		}
	}

	/** Atom lists of "M  XXX sssn15 aaa ...", at most 15 per line. */
	private static void list(StringBuffer sb, String p, int sgi, int[] ix)
	{
		// 20 atoms give a line of 15 and a line of 5, each repeating the S-group index.
		for (int i = 0; i < ix.length; i += 15) {
			int k = Math.min(15, ix.length - i);
			sb.append("M  ").append(p).append(' ');
			pad(sb, sgi, 3);
			pad(sb, k, 3);
			for (int j = 0; j < k; ++j)
				pad(sb, ix[i + j], 4);
			sb.append('\n');
		}
	}

	private void sgroupsV2(StringBuffer sb, Molecule m, List expanded)
	{
		List sgs = sgroups(m);
		int n = sgs.size();
		// STY lines fix the S-group numbers as 1-based positions in sgs, which SPL and SDS EXP
		// refer to later.
		for (int i = 0; i < n; i += 8) {
			int k = Math.min(8, n - i);
			sb.append("M  STY");
			pad(sb, k, 3);
			for (int j = 0; j < k; ++j) {
				pad(sb, i + j + 1, 4);
				sb.append(' ').append(typeName((Sgroup)sgs.get(i + j)));
			}
			sb.append('\n');
		}
		List exp = new ArrayList();
		for (int i = 0; i < n; ++i) {
			Sgroup sg = (Sgroup)sgs.get(i);
			int sgi = i + 1;
			list(sb, "SAL", sgi, indexes(m, sg.getAtomArray()));
			// Type 10 groups get no crossing bonds and no subscript line.
			if (sg.getType() != 10)
				list(sb, "SBL", sgi, crossingBonds(m, sg));
			if (sg instanceof MultipleSgroup) {
				MultipleSgroup mg = (MultipleSgroup)sg;
				MolAtom[] ru = new MolAtom[mg.getRepeatingUnitAtomCount()];
				for (int k = 0; k < ru.length; ++k)
					ru[k] = mg.getRepeatingUnitAtom(k);
				list(sb, "SPA", sgi, indexes(m, ru));
			}
			String s = sg.getSubscript();
			if (s != null && s.length() > 0 && sg.getType() != 10) {
				sb.append("M  SMT ");
				pad(sb, sgi, 3);
				sb.append(' ').append(s).append('\n');
			}
			// A parent that is not among the exported S-groups is dropped, so no index outside sgs
			// is written.
			if (sg.getParentSgroup() != null && sgs.indexOf(sg.getParentSgroup()) >= 0) {
				sb.append("M  SPL  1 ");
				pad(sb, sgi, 3);
				pad(sb, sgs.indexOf(sg.getParentSgroup()) + 1, 4);
				sb.append('\n');
			}
			if (sg instanceof SuperatomSgroup) {
				List ap = attachments(m, sg);
				// At most 6 attachment triples go on one line, with the id left-justified in two
				// characters.
				for (int j = 0; j < ap.size(); j += 6) {
					int k = Math.min(6, ap.size() - j);
					sb.append("M  SAP ");
					pad(sb, sgi, 3);
					pad(sb, k, 3);
					for (int q = 0; q < k; ++q) {
						int[] e = (int[])ap.get(j + q);
						pad(sb, e[0], 4);
						pad(sb, e[1], 4);
						sb.append(' ').append(e[2]).append(e[2] < 10 ? " " : "");
					}
					sb.append('\n');
				}
				// Expanded superatoms are gathered here and emitted together as SDS EXP lines at
				// the end.
				if (expanded.contains(sg))
					exp.add(Integer.valueOf(sgi));
			}
			if (sg instanceof DataSgroup) {
				DataSgroup d = (DataSgroup)sg;
				sb.append("M  SDT ");
				pad(sb, sgi, 3);
				sb.append(' ');
				// SDT: the field name padded to 30 columns, field type T, then the units padded to
				// 20.
				field(sb, d.getFieldName(), 30);
				sb.append("T ");
				field(sb, d.getUnits(), 20);
				sb.append('\n');
				// The -1 limit keeps trailing empty lines, so all getDataLineCount lines can be
				// indexed.
				String[] lines = d.getData().split("\n", -1);
				for (int l = 0; l < d.getDataLineCount(); ++l) {
					String line = lines[l];
					// Each data line is cut into 69-character parts: every part but the last goes
					// out as SCD and the last as SED, so 150 characters give 69 SCD, 69 SCD, 12
					// SED. The do-while writes an empty line as one empty SED.
					do {
						String part = line.length() > 69 ? line.substring(0, 69) : line;
						line = line.substring(part.length());
						sb.append(line.length() > 0 ? "M  SCD " : "M  SED ");
						pad(sb, sgi, 3);
						sb.append(' ').append(part).append('\n');
					} while (line.length() > 0);
				}
			}
		}
		int[] e = new int[exp.size()];
		for (int i = 0; i < e.length; ++i)
			e[i] = ((Integer)exp.get(i)).intValue();
		for (int i = 0; i < e.length; i += 15) {
			int k = Math.min(15, e.length - i);
			sb.append("M  SDS EXP");
			pad(sb, k, 3);
			for (int j = 0; j < k; ++j)
				pad(sb, e[i + j], 4);
			sb.append('\n');
		}
	}

	private static void field(StringBuffer sb, String s, int w)
	{
		// Null becomes empty, and the text is cut or padded to exactly w columns.
		s = s != null ? s : "";
		sb.append(s.length() > w ? s.substring(0, w) : s);
		for (int i = s.length(); i < w; ++i)
			sb.append(' ');
	}

	/** The S-groups of m written in MDL files (known types whose atoms are in m). */
	private static List sgroups(Molecule m)
	{
		List l = new ArrayList();
		Sgroup[] a = m.getSgroupArray();
		// Keeps only S-groups whose type has a name in MolImport.SG_TYPES, that have atoms, and
		// whose first atom belongs to m.
		for (int i = 0; i < a.length; ++i)
			if (typeName(a[i]) != null && a[i].getAtomCount() > 0 && m.indexOf(a[i].getAtom(0)) >= 0)
				l.add(a[i]);
		return l;
	}

	private static String typeName(Sgroup sg)
	{
		// Linear lookup in the parallel arrays; null marks a type that is not written.
		for (int i = 0; i < MolImport.SG_TYPES.length; ++i)
			if (MolImport.SG_TYPES[i] == sg.getType())
				return MolImport.SG_NAMES[i];
		return null;
	}

	private static int[] indexes(Molecule m, MolAtom[] atoms)
	{
		int[] r = new int[atoms.length];
		for (int i = 0; i < atoms.length; ++i)
			r[i] = m.indexOf(atoms[i]) + 1;
		return r;
	}

	private static int[] crossingBonds(Molecule m, Sgroup sg)
	{
		List atoms = java.util.Arrays.asList(sg.getAtomArray());
		List l = new ArrayList();
		for (int i = 0; i < m.getBondCount(); ++i) {
			MolBond b = m.getBond(i);
			// A bond crosses the S-group boundary when exactly one of its atoms is inside.
			if (atoms.contains(b.getAtom1()) != atoms.contains(b.getAtom2()))
				l.add(Integer.valueOf(i + 1));
		}
		int[] r = new int[l.size()];
		for (int i = 0; i < r.length; ++i)
			r[i] = ((Integer)l.get(i)).intValue();
		return r;
	}

	/** Superatom attachment points: {atom, leaving atom (0 if none), id}. */
	private static List attachments(Molecule m, Sgroup sg)
	{
		List atoms = java.util.Arrays.asList(sg.getAtomArray());
		MolAtom[] att = sg.getAttachAtoms();
		List l = new ArrayList();
		for (int i = 0; i < att.length; ++i) {
			int out = 0;
			// The first neighbour outside the group becomes the second value, or 0 when all
			// neighbours are inside.
			for (int j = 0; j < att[i].getBondCount() && out == 0; ++j) {
				MolAtom o = att[i].getBond(j).getOtherAtom(att[i]);
				if (!atoms.contains(o))
					out = m.indexOf(o) + 1;
			}
			// Attachment ids count from 1 in getAttachAtoms order.
			l.add(new int[] { m.indexOf(att[i]) + 1, out, i + 1 });
		}
		return l;
	}

	/** MDL atom symbol. */
	private static String symbol(MolAtom a)
	{
		// The listed atom numbers map to fixed MDL symbols; any other number uses
		// MolAtom.symbolOf.
		switch (a.getAtno()) {
			case 110:
			case 238:
				return "L";
			case 111:
				return "LP";
			case 112:
				return "A";
			case 113:
				return "Q";
			case 115:
				return "R#";
			default:
				return MolAtom.symbolOf(a.getAtno());
		}
	}

	// ------------------------------------------------------------------ V3000

	private void ctabV3(StringBuffer sb, Molecule m, List expanded)
	{
		int na = m.getAtomCount(), nb = m.getBondCount();
		double f = scale(m);
		List sgs = sgroups(m);
		v30(sb, "BEGIN CTAB");
		// COUNTS: atoms, bonds, exported S-groups, 0, and the chiral flag.
		v30(sb, "COUNTS " + na + " " + nb + " " + sgs.size() + " 0 " + (m.isAbsStereo() ? 1 : 0));
		v30(sb, "BEGIN ATOM");
		// LINKNODE lines are buffered and written after the S-group and collection blocks.
		List links = new ArrayList();
		for (int i = 0; i < na; ++i) {
			MolAtom a = m.getAtom(i);
			StringBuffer l = new StringBuffer();
			l.append(i + 1).append(' ');
			int[] list = a.getAtno() == 110 || a.getAtno() == 238 ? a.getList() : null;
			if (list != null) {
				// Lists are written inline, e.g. "[C,N,O]", or "NOT [C,N,O]" for 238.
				l.append(a.getAtno() == 238 ? "NOT [" : "[");
				for (int k = 0; k < list.length; ++k)
					l.append(k > 0 ? "," : "").append(MolAtom.symbolOf(list[k]));
				l.append(']');
			} else
				l.append(symbol(a));
			l.append(' ').append(num(a.getX() * f)).append(' ').append(num(a.getY() * f));
			l.append(' ').append(num(a.getZ() * f)).append(' ').append(a.getAtomMap());
			int r = a.getRadical(), h = a.getQPropAsInt("H"), val = a.getValenceProp();
			int s = a.getQPropAsInt("s"), rb = a.getQPropAsInt("rb");
			kv(l, "CHG", a.getCharge(), a.getCharge() != 0);
			kv(l, "RAD", r == 1 ? 2 : r == 6 ? 1 : r == 2 || r == 10 ? 3 : 2, r != 0);
			kv(l, "MASS", a.getMassno(), a.getMassno() != 0);
			// Unlike V2000, valence 0 and H count 0 become -1, and other values are written as
			// they are.
			kv(l, "VAL", val == 0 ? -1 : val, val >= 0);
			kv(l, "HCOUNT", h == 0 ? -1 : h, h >= 0);
			kv(l, "INVRET", a.getReactionStereo(), a.getReactionStereo() != 0);
			kv(l, "SUBST", query(s), s >= 0 || s == -2);
			kv(l, "UNSAT", 1, a.getQPropAsInt("u") > 0);
			kv(l, "RBCNT", query(rb), rb >= 0 || rb == -2);
			// ATTCHPT is written only for atoms of R-group members, where the parent is an
			// RgMolecule and m is not its root; value 3 is written as -1.
			kv(l, "ATTCHPT", a.getAttach() == 3 ? -1 : a.getAttach(),
					a.getAttach() != 0 && m.getParent() instanceof RgMolecule && ((RgMolecule)m.getParent()).getRoot() != m);
			if (a.getAtno() == 115 && a.getRgroup() > 0)
				l.append(" RGROUPS=(1 ").append(a.getRgroup()).append(')');
			v30(sb, l.toString());
			if (a.isLinkNode()) {
				int nl = 0;
				StringBuffer pairs = new StringBuffer();
				for (int k = 0; k < 2; ++k) {
					int o = a.getLinkNodeOuterAtom(k);
					if (o >= 0 && o < a.getBondCount()) {
						pairs.append(' ').append(i + 1).append(' ').append(m.indexOf((MolAtom)a.getLigand(o)) + 1);
						++nl;
					}
				}
				// LINKNODE min, max and a count, then a pair of link atom and outer atom for each
				// valid outer bond.
				links.add("LINKNODE " + a.getMinRepetitions() + " " + a.getMaxRepetitions() + " " + nl + pairs);
			}
		}
		v30(sb, "END ATOM");
		// The BOND block is omitted for molecules without bonds.
		if (nb > 0)
			v30(sb, "BEGIN BOND");
		for (int i = 0; i < nb; ++i) {
			MolBond b = m.getBond(i);
			int fl = b.getFlags(), type = b.getType();
			// Uses the same flag tests as V2000 but with V3000 CFG values: both 0x18 bits give 2,
			// 0x08 gives 1 and 0x10 gives 3.
			int cfg = type == 2 ? ((fl & 0x60) == 0x60 ? 2 : 0)
					: (fl & 0x18) == 0x18 ? 2 : (fl & 0x18) == 0x08 ? 1 : (fl & 0x18) == 0x10 ? 3 : 0;
			StringBuffer l = new StringBuffer();
			l.append(i + 1).append(' ').append(type >= 1 && type <= 7 ? type : 8).append(' ');
			l.append(m.indexOf(b.getAtom1()) + 1).append(' ').append(m.indexOf(b.getAtom2()) + 1);
			kv(l, "CFG", cfg, cfg != 0);
			// TOPO is written whenever any 0x600 bit is set: 0x200 gives 1, anything else 2.
			kv(l, "TOPO", (fl & 0x600) == 0x200 ? 1 : 2, (fl & 0x600) != 0);
			kv(l, "RXCTR", MolImport.RXCTR[fl >> 25 & 7], (fl >> 25 & 7) != 0);
			v30(sb, l.toString());
		}
		if (nb > 0)
			v30(sb, "END BOND");
		if (sgs.size() > 0) {
			v30(sb, "BEGIN SGROUP");
			for (int i = 0; i < sgs.size(); ++i)
				v30(sb, sgroupV3(m, (Sgroup)sgs.get(i), i + 1, sgs, expanded));
			v30(sb, "END SGROUP");
		}
		stereoCollections(sb, m);
		for (int i = 0; i < links.size(); ++i)
			v30(sb, (String)links.get(i));
		v30(sb, "END CTAB");
	}

	private static String sgroupV3(Molecule m, Sgroup sg, int idx, List sgs, List expanded)
	{
		StringBuffer l = new StringBuffer();
		l.append(idx).append(' ').append(typeName(sg)).append(" 0");
		idList(l, "ATOMS", indexes(m, sg.getAtomArray()));
		if (sg.getType() != 10)
			idList(l, "XBONDS", crossingBonds(m, sg));
		String s = sg.getSubscript();
		if (sg instanceof MultipleSgroup) {
			MultipleSgroup mg = (MultipleSgroup)sg;
			MolAtom[] ru = new MolAtom[mg.getRepeatingUnitAtomCount()];
			for (int k = 0; k < ru.length; ++k)
				ru[k] = mg.getRepeatingUnitAtom(k);
			idList(l, "PATOMS", indexes(m, ru));
			// Multiple groups write the subscript as MULT; other groups except type 10 write it as
			// a quoted LABEL.
			if (s != null && s.length() > 0)
				l.append(" MULT=").append(s);
		} else if (s != null && s.length() > 0 && sg.getType() != 10)
			l.append(" LABEL=").append(quote(s));
		if (sg instanceof SuperatomSgroup) {
			if (expanded.contains(sg))
				l.append(" ESTATE=E");
			List ap = attachments(m, sg);
			for (int i = 0; i < ap.size(); ++i) {
				int[] e = (int[])ap.get(i);
				// One SAP=(3 atom leaving-atom id) per attachment point.
				l.append(" SAP=(3 ").append(e[0]).append(' ').append(e[1]).append(' ').append(e[2]).append(')');
			}
		}
		if (sg.getParentSgroup() != null && sgs.indexOf(sg.getParentSgroup()) >= 0)
			l.append(" PARENT=").append(sgs.indexOf(sg.getParentSgroup()) + 1);
		if (sg instanceof DataSgroup) {
			DataSgroup d = (DataSgroup)sg;
			l.append(" FIELDNAME=").append(quote(d.getFieldName() != null ? d.getFieldName() : ""));
			if (d.getUnits() != null && d.getUnits().length() > 0)
				l.append(" FIELDINFO=").append(quote(d.getUnits()));
			if (d.getQueryOp() != null && d.getQueryOp().length() > 0)
				l.append(" QUERYOP=").append(quote(d.getQueryOp()));
			String[] lines = d.getData().split("\n", -1);
			for (int i = 0; i < d.getDataLineCount(); ++i)
				l.append(" FIELDDATA=").append(quote(lines[i]));
		}
		return l.toString();
	}

	/** Enhanced stereo collections: STEABS, STERACn (and), STERELn (or). */
	private static void stereoCollections(StringBuffer sb, Molecule m)
	{
		List names = new ArrayList(), members = new ArrayList();
		for (int i = 0; i < m.getAtomCount(); ++i) {
			MolAtom a = m.getAtom(i);
			int t = a.getStereoGroupType();
			if (t < 1 || t > 3)
				continue;
			// The group number is appended only to STERAC/STEREL names, so all type-1 atoms share
			// one STEABS collection. Atoms 4 and 7 with type 3 and group 1 give "MDLV30/STERAC1
			// ATOMS=(2 4 7)".
			String n = t == 1 ? "MDLV30/STEABS" : (t == 3 ? "MDLV30/STERAC" : "MDLV30/STEREL") + a.getStereoGroupNumber();
			// Collections keep the order in which their first atom appears.
			int k = names.indexOf(n);
			if (k < 0) {
				names.add(n);
				members.add(new ArrayList());
				k = names.size() - 1;
			}
			((List)members.get(k)).add(Integer.valueOf(i + 1));
		}
		if (names.isEmpty())
			return;
		v30(sb, "BEGIN COLLECTION");
		for (int i = 0; i < names.size(); ++i) {
			List l = (List)members.get(i);
			int[] ix = new int[l.size()];
			for (int k = 0; k < ix.length; ++k)
				ix[k] = ((Integer)l.get(k)).intValue();
			StringBuffer s = new StringBuffer((String)names.get(i));
			idList(s, "ATOMS", ix);
			v30(sb, s.toString());
		}
		v30(sb, "END COLLECTION");
	}

	private static void idList(StringBuffer l, String key, int[] ix)
	{
		// Empty lists are left out rather than written as (0).
		if (ix.length == 0)
			return;
		l.append(' ').append(key).append("=(").append(ix.length);
		for (int i = 0; i < ix.length; ++i)
			l.append(' ').append(ix[i]);
		l.append(')');
	}

	private static void kv(StringBuffer l, String key, int v, boolean cond)
	{
		if (cond)
			l.append(' ').append(key).append('=').append(v);
	}

	private static String quote(String s)
	{
		// A value stays bare only when it is non-empty and free of spaces, quotes and '='.
		// Otherwise it is quoted with inner quotes doubled, so a"b becomes "a""b" and an empty
		// string becomes "".
		return s.length() > 0 && s.indexOf(' ') < 0 && s.indexOf('"') < 0 && s.indexOf('=') < 0
				? s : "\"" + s.replace("\"", "\"\"") + "\"";
	}

	/** A V3000 line, split into continuation lines of at most 80 characters. */
	private static void v30(StringBuffer sb, String s)
	{
		// The 7 prefix characters plus 72 plus the '-' continuation mark make 80; a 150-character
		// line splits into 72, 72 and 6.
		while (s.length() > 72) {
			sb.append("M  V30 ").append(s, 0, 72).append("-\n");
			s = s.substring(72);
		}
		sb.append("M  V30 ").append(s).append('\n');
	}

	// ------------------------------------------------------------------ numbers

	private static String num(double v)
	{
		// Rounds half up on the absolute value to 4 decimals: 1.23456 gives r = 12346 and
		// "1.2346". Adding 10000 before substring(1) pads the fraction, so r = 10005 gives
		// "1.0005".
		long r = Math.round(Math.abs(v) * 10000);
		// The sign is dropped when the value rounds to zero, so -0.00004 gives "0.0000".
		return (v < 0 && r != 0 ? "-" : "") + r / 10000 + "." + String.valueOf(10000 + r % 10000).substring(1);
	}

	private static void coord(StringBuffer sb, double v)
	{
		// Right-justified in 10 columns, as V2000 atom lines need.
		pad(sb, num(v), 10);
	}

	private static void pad(StringBuffer sb, Object o, int w)
	{
		String s = String.valueOf(o);
		// Right-justifies only; longer values are not cut and widen the field.
		for (int i = s.length(); i < w; ++i)
			sb.append(' ');
		sb.append(s);
	}
}
