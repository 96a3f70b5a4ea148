/*
 * Reads CML-style XML into Molecule, RxnMolecule and RgMolecule objects, taking tags and
 * attributes from the reader in the XmlImport base class. readMol finds the next molecule or
 * reaction element, counting nested cml tags, and passes it to readMol0 or readReaction. readMol00
 * walks one molecule's child tags: it fills atoms from atom elements or atomArray attribute lists,
 * queues bonds in per-level vectors, and recurses through readSubMolecule into nested molecule
 * elements that describe Sgroups. The lookup tables for IDs, residues, Sgroup references, parities
 * and pending bond columns sit in groups of nine on molStack, pushed for each molecule or
 * superatom level and popped afterwards. Bonds, parities and link-node references are resolved
 * only after a level's atoms are all read, because they name atoms by ID.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Serves the MolImportIface calls initMolImport, readMol, createMol, skipMol and skipToNext,
 * keeping its reading state in the fields below between calls.
 */
public class CmlImport extends XmlImport implements MolImportIface, StereoConstants
{
	/**
	 * Kept parallel to REACTION_LIST_IDS: readReaction matches a tag against entry i and passes
	 * the id at the same index to addComponent, so reordering one array means reordering the other
	 * in the same way.
	 */
	protected static final String[] REACTION_LIST_STRINGS = {
		"reactantList", "agentList", "productList"
	};
	// component kinds of the lists above: reactants, agents, products
	protected static final int[] REACTION_LIST_IDS = {
		0, 2, 1
	};

	/**
		Per-molecule lookup tables are pushed on this stack. Level zero
		is the molecule level, every level above pertains to some holderSg.
	**/
	private Vector molStack = new Vector();

	/**
	 * readMol0 resets it to 0 for each molecule, and readAtom or the atomArray coordinate
	 * attributes raise it to 2 or 3; it is not lowered while a molecule is being read.
	 */
	private int dimension; // dimension detected during file reading

	/**
		true if some link node outer atoms are given by atom IDs and
		have to be resolved after the atoms are read
	**/
	private boolean linkNodeRefNeedsUpdating = false;

	/**
	 * Created by readGlobalProperties only when a marvin header with at least one name="value"
	 * attribute is found, so getGlobalProperties may return null.
	 */
	protected MPropertyContainer gProperties;

	/**
	 * Kept across readMol calls, so a later call still knows it is inside an open cml element;
	 * readMol returns false once a closing cml tag brings it back to zero.
	 */
	protected int cmlLevel = 0; // the number of open <cml> tags

	protected MPropertyContainer getGlobalProperties() {
		return gProperties;
	}

	/**
	 * Passes the stream to the base reader's initImport, which the tag-reading methods below read
	 * from.
	 */
	public void initMolImport(MolInputStream instream, String fileext)
		throws IOException
	{
		initImport(instream);
	}

	/**
	 * Returns true only when a molecule or reaction element was read into mol. It returns false
	 * when the outermost cml element closes, when a bare closing molecule or reaction tag comes
	 * first, or when input ends. cml tags are counted and not skipped, so molecules wrapped in
	 * nested cml elements are still found.
	 */
	public boolean readMol(Molecule mol) throws IOException  {

		mol.clearForImport("cml");

		String tagName = null;
		while ((tagName = readNextTag()) != null) {
			if (tagName.equalsIgnoreCase("cml")) {
				if (isTagClosing()) {
					if (--cmlLevel == 0) {
						return false;
					}
				}
				else {
					++cmlLevel;
				}
				continue;
			}

			if (tagName.equals("molecule") || tagName.equals("reaction")) {
				// An opening or self-closing molecule or reaction tag starts a record; a closing
				// one met here means no record follows at this point, so nothing is read and false
				// is returned.
				if (!isTagClosing() || isTagSingle()) {
					break;
				}
				return false;
			}
			// Any other opening tag is handed to skipTag before the search goes on, so molecules
			// inside unknown elements are not picked up.
			if (!isTagClosing()) {
				skipTag(tagName);
			}
		}

		boolean readMol = false;
		if (tagName != null && tagName.equals("molecule")) {
			readMol0(mol);
			readMol = true;
		}
		else if (tagName != null && tagName.equals("reaction")) {
			RxnMolecule rxnmol = null;
			// A reaction needs an RxnMolecule target: one is used directly, an RgMolecule gets its
			// root used or replaced by a fresh RxnMolecule, and any other Molecule makes the call
			// throw.
			if (mol instanceof RxnMolecule) {
				rxnmol = (RxnMolecule)mol;
			}
			else if (mol instanceof RgMolecule) {
				RgMolecule rgmol = (RgMolecule)mol;
				Molecule root = rgmol.getRoot();
				if (root instanceof RxnMolecule) {
					rxnmol = (RxnMolecule)root;
				}
				else {
					rgmol.setRoot(rxnmol = new RxnMolecule());
				}
			}
			if (rxnmol == null) {
				throw new MolFormatException("cannot read reaction into non-reaction molecule object");
			}
			readReaction(rxnmol);
			readMol = true;
		}
		else {
			// No molecule or reaction found: the current position is
			// stored as both start and end position.
			mol.setStartPosition( getCurrentTagFilePos() );
			mol.setEndPosition( getCurrentTagFilePos() );
		}

		if (readMol) {
			// Runs for molecules and reactions alike, after all atoms, bonds and dimension are in
			// place, since the coordinate-dependent properties are revalidated last.
			MolImportUtil.fixBeilsteinRDF(mol);

			mol.setGUIContracted(false);
			mol.revalidateCoordDependentProps();
		}

		return readMol;
	}

	/**
	 * Called with the reader on the opening reaction tag, whose title, arrowType, absStereo and
	 * arrow-coordinate attributes are taken before any child tag is read. Children are read up to
	 * the closing reaction tag: a propertyList goes to the reaction's properties, each of the
	 * three list elements adds its molecules as components, and other opening tags are skipped. A
	 * nested reaction or the end of input throws.
	 */
	protected final void readReaction(RxnMolecule rxnmol) throws IOException {
		rxnmol.setStartPosition( getCurrentTagFilePos() );

		String label = getTagProperty("title");
		if (label != null) {
			rxnmol.setName(label);
		}
		label = getTagProperty("arrowType");
		if (label != null) {
			rxnmol.setReactionArrowType(label);
		}

		readAbsStereo(rxnmol);
		readReactionArrow(rxnmol);

		String tagName = null;
		while ((tagName = readNextTag()) != null) {
			if (tagName.equals("reaction")) {
				if (isTagClosing()) {
					rxnmol.setEndPosition( getCurrentTagFilePos() );
					return;
				}
				throw new MolFormatException("<reaction> cannot be nested");
			}

			if (tagName.equals("propertyList")) {
				readPropertyList(rxnmol.properties());
				continue;
			}

			boolean listFound = false;

			// Inside a matched list each molecule is read into a fresh Molecule by readMol0 and
			// added with the list's component id; a nested tag of the same list name throws, and
			// other opening tags are skipped until the list's closing tag.
			for (int listIndex=0; listIndex<REACTION_LIST_IDS.length; ++listIndex) {
				String listTagName = REACTION_LIST_STRINGS[listIndex];
				if (tagName.equals(listTagName)) {
					listFound = true;
					int listId = REACTION_LIST_IDS[listIndex];

					while ((tagName = readNextTag()) != null) {
						if (tagName.equals("molecule")) {
							Molecule newmol = new Molecule();
							newmol.setInputFormat("cml");
							readMol0(newmol);
							rxnmol.addComponent(newmol, listId);
						}
						else if (tagName.equals(listTagName)) {
							if (!isTagClosing()) {
								throw new MolFormatException("<"+listTagName+"> cannot be nested");
							}
							break;
						}
						else if (!isTagClosing()) {
							skipTag(tagName);
						}
					}
				}
			}

			// readMol0 resets dimension for every component, so the reaction takes the dimension
			// of the component read last: a 2D reactant followed by a 3D product gives 3, while a
			// 3D reactant followed by a 2D product gives 2.
			rxnmol.setDim(dimension);

			// After a list, tagName holds the list's closing tag (or null at end of input), so
			// listFound keeps it from being passed to skipTag.
			if (!listFound && !isTagClosing()) {
				skipTag(tagName);
			}
		}
		throw new MolFormatException("unexpected end of file");
	}

	/**
	 * The arrow is set only when x1, y1, x2 and y2 are all present; once one is missing, the
	 * attributes after it are not parsed. A non-numeric value throws NumberFormatException from
	 * the Double constructor.
	 */
	private void readReactionArrow(RxnMolecule rxnmol) throws IOException {
		DPoint3[] points = { new DPoint3(), new DPoint3() };

		String x1 = getTagProperty("x1");
		boolean readArrow = x1 != null;
		if (readArrow) {
			points[0].x = new Double(x1).doubleValue();
		}

		String y1 = getTagProperty("y1");
		if (y1 == null || !readArrow) {
			readArrow = false;
		}
		else {
			points[0].y = new Double(y1).doubleValue();
		}

		String x2 = getTagProperty("x2");
		if (x2 == null || !readArrow) {
			readArrow = false;
		}
		else {
			points[1].x = new Double(x2).doubleValue();
		}

		String y2 = getTagProperty("y2");
		if (y2 == null || !readArrow) {
			readArrow = false;
		}
		else {
			points[1].y = new Double(y2).doubleValue();
		}

		if (readArrow) {
			rxnmol.setReactionArrow(points);
		}
	}

	/**
	 * Called with the reader on the opening molecule tag, so the start position is that tag's and
	 * the end position is the closing tag at which readMol00 stops. The link-node flag and
	 * dimension are reset here so nothing carries over from a previous molecule.
	 */
	protected final void readMol0(Molecule mol) throws IOException {

		linkNodeRefNeedsUpdating = false;

		mol.setStartPosition( getCurrentTagFilePos() );

		String label = getTagProperty("title");
		if (label != null) {
			mol.setName(label);
		}
		readAbsStereo(mol);

		dimension = 0;
		// readAtom calls setDim with the running dimension after each atom; the final value is set
		// again once all child tags are read.
		mol.setDim(0);
		readMol00(mol, null);
		mol.setDim(dimension);

		mol.setEndPosition( getCurrentTagFilePos() );
	}

	/**
	 * Only the literal text "true" gives true; any other present value gives false, and an absent
	 * attribute leaves the molecule's setting unchanged.
	 */
	private void readAbsStereo(Molecule mol) {
		String as = getTagProperty("absStereo");
		if (as != null) {
			mol.setAbsStereo(as.equals("true"));
		}
	}

	/**
	 * An RgMolecule can hold a plain molecule or, through readMol giving it an RxnMolecule root, a
	 * reaction, so a molecule created here can take either kind of record.
	 */
	public Molecule createMol() {
		return new RgMolecule();
	}

	public boolean isSkippingSupported() {
		return true;
	}

	/**
	 * Passes over closing and self-closing tags and stops at the first opening molecule or
	 * reaction tag, matched in any letter case, which it hands to skipTag; false means input ended
	 * first.
	 */
	public boolean skipMol() throws IOException {
		String tagName = null;
		while ((tagName = readNextTag()) != null) {
			if ((tagName.equalsIgnoreCase("molecule") || tagName.equalsIgnoreCase("reaction")) &&
							!isTagSingle() && !isTagClosing()) {
				skipTag(tagName);
				return true;
			}
		}
		return false;
	}

	/**
	 * An IOException while skipping is reported as false, the same as reaching the end of input.
	 */
	public boolean skipToNext() {
		boolean mol;
		try {
			mol = skipMolecule();
		}
		catch (IOException ioe) {
			mol = false;
		}
		return mol;
	}

	/**
	 * Works on raw lines from inputStream, not on the tag reader: it stops after the first line
	 * containing the exact lowercase text "</molecule>", and a closing reaction tag does not stop
	 * it.
	 */
	private boolean skipMolecule() throws IOException {
		String line = null;

		while( (line = inputStream.readLine() ) != null ) {
			if( -1 != line.trim().indexOf( "</molecule>" ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * holderSg is non-null when reading the contents of a superatom Sgroup; pushMolStack then
	 * copies the parent level's ID and Sgroup tables so the contents can name outer atoms and
	 * groups. The three counters track whether the reader is inside a propertyList, atomArray or
	 * bondArray at this level, and each changes only while the other two are zero, so for example
	 * an atomArray inside a propertyList is ignored.
	 */
	private void readMol00(Molecule mol, Sgroup holderSg) throws IOException {
		pushMolStack( holderSg != null );

		try {
			int atomCount = 0;
			int pListCount = 0; // counter for <propertyList> tags
			int aListCount = 0; // counter for <atomArray> tags
			int bListCount = 0; // counter for <bondArray> tags
			boolean bondsSpecified = false;

			String tagName = null;
			while ((tagName = readNextTag()) != null) {
				// Only a non-self-closing closing molecule tag ends this level; opening and
				// self-closing molecule tags go to readSubMolecule below.
				if (tagName.equalsIgnoreCase("molecule") && isTagClosing() && !isTagSingle()) {
					break;
				}

				if (tagName.equalsIgnoreCase("propertyList")) {
					if (aListCount == 0 && bListCount == 0) {
						if (isTagClosing()) {
							--pListCount;
						}
						else {
							++pListCount;
						}
					}
				}
				else if (tagName.equalsIgnoreCase("atomArray")) {
					if (pListCount == 0 && bListCount == 0) {
						// A self-closing atomArray carries all its data in attributes and leaves
						// the counter unchanged; an opening one also has its attributes read and
						// raises the counter to 1.
						if (isTagSingle()) {
							atomCount = initUsingAtomArrayAttributes(mol, holderSg);
						}
						else if (isTagClosing()) {
							--aListCount;
						}
						else {
							atomCount = initUsingAtomArrayAttributes(mol, holderSg);
							++aListCount;
						}
					}
				}
				else if (tagName.equalsIgnoreCase("bondArray")) {
					// bondsSpecified becomes true once bonds were built before a nested molecule,
					// so a molecule with a bondArray, then a nested Sgroup molecule, then another
					// bondArray or bond tag, throws "bonds already specified".
					if (bondsSpecified) {
						throw new MolFormatException("bonds already specified");
					}

					if (pListCount == 0 && aListCount == 0) {
						if (isTagSingle()) {
							initUsingBondArrayAttributes(true);
						}
						else if (isTagClosing()) {
							--bListCount;
						}
						else {
							initUsingBondArrayAttributes(false);
							++bListCount;
						}
					}
				}
				else if (tagName.equalsIgnoreCase("molecule")) {
					// Bonds queued so far are built into MolBond objects before the nested
					// molecule is read; the returned flag records that bonds now exist at this
					// level.
					bondsSpecified |= processBondArrays(mol);
					readSubMolecule(tagName, mol, holderSg);
				}
				else if (tagName.equalsIgnoreCase("property")) {
					// Properties are read only at molecule level or directly inside one
					// propertyList; deeper or closing property tags are ignored.
					if ((pListCount == 0 || pListCount == 1) && !isTagClosing()) {
						readProperty(tagName, mol.properties());
					}
				}
				else if (tagName.equalsIgnoreCase("atom")) {
					// Atom tags are read here wherever they appear and counted for endReuse;
					// readChildTags is false for a tag that reports closing, so no children are
					// looked for then. The continue skips the nesting checks below.
					readAtom(mol, !isTagClosing(), holderSg);
					atomCount++;
					continue;
				}
				else if (tagName.equalsIgnoreCase("bond")) {
					if (bondsSpecified) {
						throw new MolFormatException("bonds already specified");
					}
					readBond(!isTagClosing());
					continue;
				}
				else if (!isTagClosing() && aListCount == 0 && bListCount == 0) {
					skipTag(tagName);
					continue;
				}

				// A counter of 2 means the array tag was opened twice without closing, and a
				// negative counter means it was closed without being opened.
				if (aListCount > 1) {
					throw new MolFormatException("<atomArray> cannot be nested");
				}
				else if (aListCount < 0) {
					throw new MolFormatException("</atomArray> closing without opening");
				}

				if (bListCount > 1) {
					throw new MolFormatException("<bondArray> cannot be nested");
				}
				else if (bListCount < 0) {
					throw new MolFormatException("</bondArray> closing without opening");
				}

				if (aListCount == 1) {
					if (tagName.equalsIgnoreCase("atom")) {
						readAtom(mol, !isTagClosing(), holderSg);
						++atomCount;
					}
				}
				else if (bListCount == 1 && tagName.equalsIgnoreCase("bond")) {
					if (bondsSpecified) {
						throw new MolFormatException("bonds already specified");
					}
					readBond(!isTagClosing());
				}
			}

			// Remaining queued bonds are built once the closing molecule tag is reached and every
			// atom ID is known. Parities and link-node outers are resolved after that, because
			// both turn atom IDs into ligand indices, which depend on the bonds; valenceCheck runs
			// last.
			processBondArrays(mol);

			mol.endReuse(atomCount);

			setAtomParities(mol);
			setLinkNodeOuters(mol);

			mol.valenceCheck();
		}
		finally {
			// The finally block removes this level's nine entries even when reading throws, so the
			// caller's getters address its own level again.
			popMolStack();
		}
	}

	/**
	 * Turns the atom-ID references stored by storeLinkNodeOuters into ligand indices of the atom
	 * and clears the temporary query properties. For example, with LINKNODE_OUTER0 set to "a3",
	 * atom a3 is looked up in the current ID table and its ligand index on this atom becomes outer
	 * atom 0. Nothing runs unless some reference set the flag.
	 */
	private void setLinkNodeOuters(Molecule mol) {
		if (!linkNodeRefNeedsUpdating) {
			return;
		}

		Hashtable idAtomHash = null;

		int atomCount = mol.getAtomCount();
		for (int i=0; i<atomCount; ++i) {
			MolAtom atom = mol.getAtom(i);
			Object propObj = atom.getQProp("LINKNODE_OUTER0");
			if ( propObj != null) {
				if (idAtomHash == null) {
					idAtomHash = getIdAtomHash();
				}
				atom.setLinkNodeOuterAtom(0, atom.getLigandIndex( (MolAtom)idAtomHash.get(propObj) ));
				atom.setQProp("LINKNODE_OUTER0", null);
				propObj = atom.getQProp("LINKNODE_OUTER1");
				if (propObj != null) {
					atom.setLinkNodeOuterAtom(1, atom.getLigandIndex( (MolAtom)idAtomHash.get(propObj) ));
					atom.setQProp("LINKNODE_OUTER1", null);
				}
			}
		}
	}

	/**
	 * Appends the whitespace-separated tokens of each attribute to the pending bond vectors of the
	 * current level. For a self-closing bondArray (onlyEmptyAllowed) all three attributes are
	 * required. For example, atomRefs1="a1 a2", atomRefs2="a2 a3" and order="1 D" queue refs
	 * [a1,a2] and [a2,a3], flags [1,2] and extra properties [[null],[null]], which
	 * processBondArrays later turns into two bonds.
	 */
	private void initUsingBondArrayAttributes(boolean onlyEmptyAllowed)
		throws IOException
	{
		String s = null;

		if ((s = getTagProperty("atomRefs1")) != null) {
			StringTokenizer stok = new StringTokenizer(s);
			Vector v = getBondAtomRefs1Array();
			while (stok.hasMoreTokens()) {
				v.addElement(stok.nextToken());
			}
		}
		else if (onlyEmptyAllowed) {
			throw new MolFormatException("Empty <bondArray> tag must have an atomRefs1 attribute");
		}

		if ((s = getTagProperty("atomRefs2")) != null) {
			StringTokenizer stok = new StringTokenizer(s);
			Vector v = getBondAtomRefs2Array();
			while (stok.hasMoreTokens()) {
				v.addElement(stok.nextToken());
			}
		}
		else if (onlyEmptyAllowed) {
			throw new MolFormatException("Empty <bondArray> tag must have an atomRefs2 attribute");
		}

		if ((s = getTagProperty("order")) != null) {
			StringTokenizer stok = new StringTokenizer(s);
			Vector fv = getBondFlagsArray();
			Vector xpv = getBondXPropsArray();
			while (stok.hasMoreTokens()) {
				s = stok.nextToken();
				fv.addElement( new Integer(readBondOrder(s, 0)) );
				// needs to be correctly initialized in case other
				// array attributes are defined after the order
				xpv.addElement( new Object[1] );
			}
		}
		else if (onlyEmptyAllowed) {
			throw new MolFormatException("Empty <bondArray> tag must have an order attribute");
		}
	}

	/**
	 * Each property child is read into parent and other opening tags are skipped until the closing
	 * propertyList tag; at end of input the method returns without error.
	 */
	protected void readPropertyList(MPropertyContainer parent) throws IOException {
		String tagName = null;
		while ((tagName = readNextTag()) != null) {
			if (tagName.equalsIgnoreCase("property")) {
				if (!isTagClosing()) {
					readProperty(tagName, parent);
				}
			}
			else if (tagName.equalsIgnoreCase("propertyList") && isTagClosing()) {
				return;
			}
			else if (!isTagClosing()) {
				skipTag(tagName);
			}
		}
	}

	/**
	 * Empties atoms and then fills it from the IDs in the atomRefs attribute, looked up in the
	 * current level's table; an unknown ID throws. Returns false, leaving the selection empty,
	 * when the attribute is absent.
	 */
	private boolean readSelectionMol(SelectionMolecule atoms) throws IOException {
		Hashtable idAtomHash = getIdAtomHash();

		atoms.removeAll();

		String s = getTagProperty("atomRefs");
		if (s != null) {
			StringTokenizer stok = new StringTokenizer(s);
			while (stok.hasMoreTokens()) {
				String id = stok.nextToken();
				MolAtom atom = (MolAtom)idAtomHash.get(id);
				if (atom == null) {
					throw new MolFormatException("unknown atom ID \""+id+"\"");
				}
				atoms.add(atom);
			}
			return true;
		}
		return false;
	}

	/**
		@return the number of atoms created
	**/
	private int initUsingAtomArrayAttributes(Molecule mol, Sgroup holderSg)
		throws IOException
	{
		// Atoms exist only when an atomID attribute is present; otherwise nothing is read and 0 is
		// returned. Every other attribute is a parallel list in which token n applies to atom n,
		// so a list with fewer tokens leaves the remaining atoms untouched. Most numeric lists
		// quietly ignore a bad token, which still takes its position.
		int atomCount = 0;
		String s = getTagProperty("atomID");
		if (s != null) {
			StringTokenizer atomIdztok = new StringTokenizer(s);
			int n = 0;
			Hashtable idAtomHash = getIdAtomHash();
			Hashtable atomIdHash = getAtomIdHash();
			while (atomIdztok.hasMoreTokens()) {
				String id = atomIdztok.nextToken();
				// reuseAtom is given 6 and the position n; the element is set afterwards from
				// elementType through setAtno. Each ID is registered in both directions for bond
				// lookup and reverse lookup.
				MolAtom matom = mol.reuseAtom(6, n);
				idAtomHash.put(id, matom);
				atomIdHash.put(matom, id);
				++n;
			}

			atomCount = n;

			if ((s = getTagProperty("elementType")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					String symbol = stok.nextToken();
					setElementType(mol.getAtom(n), symbol);
					++n;
				}
			}

			// rgroupRef is read before sgroupRef because atomRgroup tells setAtomSgroupRef which
			// atoms carry a positive R-group reference, which decides whether an atom is replaced
			// by a superatom.
			boolean[] atomRgroup = null;

			if ((s = getTagProperty("rgroupRef")) != null) {
				atomRgroup = new boolean[mol.getAtomCount()];
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					String rgroupref = stok.nextToken();
					atomRgroup[n] = setAtomRgroupRef(mol.getAtom(n), rgroupref);
					++n;
				}
			}

			if ((s = getTagProperty("sgroupRef")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					String sgroupRef = stok.nextToken();
					setAtomSgroupRef(mol, n, sgroupRef, holderSg, atomRgroup != null && atomRgroup[n]);
					++n;
				}
			}

			// Read after sgroupRef because setAtomAttach looks up the smallest Sgroup containing
			// the atom, which needs the membership just set.
			if ((s = getTagProperty("attachmentPoint")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					String attachStr = stok.nextToken();
					setAtomAttach(mol.getAtom(n), attachStr, mol);
					++n;
				}
			}

			if ((s = getTagProperty("isotope")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					String massnoStr = stok.nextToken();
					try {
						int massno = Integer.parseInt(massnoStr);
						mol.getAtom(n).setMassno(massno);
					}
					catch (NumberFormatException nfe) { }
					++n;
				}
			}

			// A leading '+' is removed before parsing, so "+1" gives 1 and "-2" gives -2. Without
			// the attribute every atom of mol, not only those of this array, gets charge 0.
			if ((s = getTagProperty("formalCharge")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					String charStr = stok.nextToken();
					try {
						if (charStr.startsWith("+")) {
							charStr = charStr.substring(1);
						}
						int ch = Integer.parseInt(charStr);
						mol.getAtom(n).setCharge(ch);
					}
					catch (NumberFormatException nfe) { }
					++n;
				}
			}
			else {
				int atomcount = mol.getAtomCount();
				for (n=0; n<atomcount; ++n) {
					mol.getAtom(n).setCharge(0);
				}
			}

			// The total hydrogen count becomes the implicit count minus the atom's explicit
			// hydrogens: a value of 3 on an atom with one explicit hydrogen gives an implicit
			// count of 2.
			if ((s = getTagProperty("hydrogenCount")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					String hStr = stok.nextToken();
					try {
						int h = Integer.parseInt(hStr);
						MolAtom atom = mol.getAtom(n);
						atom.setImplicitHcount(h - atom.getExplicitHcount());
					}
					catch (NumberFormatException nfe) { }
					++n;
				}
			}

			// A "-" token holds a position without setting a valence for that atom.
			if ((s = getTagProperty("mrvValence")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					String valenceStr = stok.nextToken();
					if (!valenceStr.equals("-")) {
						try {
							int valence = Integer.parseInt(valenceStr);
							mol.getAtom(n).setValenceProp(valence);
						}
						catch (NumberFormatException nfe) { }
					}
					++n;
				}
			}

			if ((s = getTagProperty("residueType")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					setResidueType(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			if ((s = getTagProperty("residueId")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				// residueId tokens go through the per-level lookup table, which turns arbitrary ID
				// strings into sequence numbers as described at setResidueSeq.
				Hashtable residueIdLookup = getAtomResidueIdHash();
				while (stok.hasMoreTokens()) {
					setResidueSeq(mol.getAtom(n), stok.nextToken(), residueIdLookup);
					++n;
				}
			}

			if ((s = getTagProperty("residueAtomName")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					setResidueAtomId(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			if ((s = getTagProperty("mrvMap")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					try {
						int amapid = Integer.parseInt(stok.nextToken());
						mol.getAtom(n).setAtomMap(amapid);
					}
					catch(NumberFormatException nfe) {}
					++n;
				}
			}

			if ((s = getTagProperty("reactionStereo")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					setAtomRxnStereo(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			if ((s = getTagProperty("mrvStereoGroup")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					setAtomStereoGroup(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			if ((s = getTagProperty("mrvSpecIsotopeSymbolPreferred")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					setSpecIsotopeSymbolPreferred(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			if ((s = getTagProperty("radical")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					setAtomRadical(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			if ((s = getTagProperty("mrvQueryProps")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					setAtomQueryProps(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			if ((s = getTagPropertyEscaped("mrvAlias")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					setAtomAlias(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			if ((s = getTagPropertyEscaped("mrvExtraLabel")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					setAtomExtraLabel(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			if ((s = getTagPropertyEscaped("mrvPseudo")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					setPseudoAtomName(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			if ((s = getTagPropertyEscaped("mrvSetSeq")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					// Unlike the lists above, mrvSetSeq and mrvSetExtraLabelSeq parse without a
					// catch, so a non-integer token throws NumberFormatException.
					int setSeq = Integer.parseInt(stok.nextToken());
					mol.getAtom(n).setSetSeq(setSeq);
					++n;
				}
			}

			if ((s = getTagPropertyEscaped("mrvSetExtraLabelSeq")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					int extraLabelSetSeq = Integer.parseInt(stok.nextToken());
					mol.getAtom(n).setExtraLabelSetSeq(extraLabelSetSeq);
					++n;
				}
			}

			if ((s = getTagPropertyEscaped("mrvLinkNodeRep")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					setLinkNodeRep(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			// Outer references given as atom IDs are only stored here; setLinkNodeOuters resolves
			// them after the bonds exist.
			if ((s = getTagPropertyEscaped("mrvLinkNodeOut")) != null) {
				StringTokenizer stok = new StringTokenizer(s);
				n = 0;
				while (stok.hasMoreTokens()) {
					storeLinkNodeOuters(mol.getAtom(n), stok.nextToken());
					++n;
				}
			}

			// Checks x2, y2, z2 and then x3, y3, z3; any 2D attribute raises dimension to at least
			// 2 and any 3D attribute sets it to 3. Because the 3D pass runs second, x3 overwrites
			// an x2 value for the same atom. A bad number leaves that coordinate as it was.
			for (int dimn=2; dimn<=3; ++dimn) {
				for (int axis=0; axis<3; ++axis) {
					char axisChar = (char)('x' + axis);
					if ((s = getTagProperty(axisChar+""+dimn)) != null) {
						if (dimn == 2 && dimension < 2) {
							dimension = 2;
						}
						else if (dimn == 3) {
							dimension = 3;
						}
						StringTokenizer stok = new StringTokenizer(s);
						n = 0;
						while (stok.hasMoreTokens()) {
							String coordStr = stok.nextToken();
							MolAtom matom = mol.getAtom(n);
							try {
								double coord = Double.valueOf(coordStr).doubleValue();
								if (axis == 0) {
									matom.setX(coord);
								}
								else if (axis == 1) {
									matom.setY(coord);
								}
								else {
									matom.setZ(coord);
								}
							}
							catch (NumberFormatException nfe) { }
							++n;
						}
					}
				}
			}

			return atomCount;
		}
		return 0;
	}

	/**
	 * Accepts "o0,o1", a single "o0", or "-"; a side starting with 'a' is an atom ID kept as a
	 * query property and flagged for setLinkNodeOuters, and other sides are parsed as integers,
	 * with -1 for none. For example, "2,5" sets outers 2 and 5, "a4,a7" sets both to -1 until
	 * resolved, and "-" sets both to -1. A value starting with a comma fails the comma test and
	 * throws NumberFormatException.
	 */
	private void storeLinkNodeOuters(MolAtom atom, String val) {
		int comma = val.indexOf(',');
		int outer0 = -1;
		int outer1 = -1;
		if (comma > 0) {
			String outer0Str = val.substring(0, comma);
			if (outer0Str.startsWith("a")) {
				atom.setQProp("LINKNODE_OUTER0", outer0Str);
				linkNodeRefNeedsUpdating = true;
			}
			else {
				outer0 = Integer.parseInt(outer0Str);
			}
			String outer1Str = val.substring(comma+1);
			if (outer1Str.startsWith("a")) {
				atom.setQProp("LINKNODE_OUTER1", outer1Str);
				linkNodeRefNeedsUpdating = true;
			}
			else {
				outer1 = Integer.parseInt(outer1Str);
			}
		}
		else if (!val.equals("-")) {
			outer0 = Integer.parseInt(val);
		}
		atom.setLinkNodeOuterAtom(0, outer0);
		atom.setLinkNodeOuterAtom(1, outer1);
	}

	/**
		@return true if any bond has been added, false otherwise
	**/
	private boolean processBondArrays(Molecule mol) throws IOException {
		// The four pending vectors of the current level must be the same length, and every
		// referenced ID must exist in the level's atom table, or a format exception is thrown. The
		// vectors are emptied afterwards, so calling this again before new bonds are queued adds
		// nothing and returns false.
		Vector a1v = getBondAtomRefs1Array();
		Vector a2v = getBondAtomRefs2Array();
		Vector fv = getBondFlagsArray();
		Vector xpv = getBondXPropsArray();

		int bondCount = a1v.size();
		if (bondCount == 0) {
			return false;
		}
		if (a2v.size() != bondCount ||
				fv.size() != bondCount ||
				xpv.size() != bondCount) {
			throw new MolFormatException("Bond arrays must have equal size");
		}

		Hashtable idAtomHash = getIdAtomHash();

		for (int bi=0; bi<bondCount; ++bi) {
			String a1Id = (String)a1v.elementAt(bi);
			String a2Id = (String)a2v.elementAt(bi);
			MolAtom atom1 = (MolAtom)idAtomHash.get(a1Id);
			MolAtom atom2 = (MolAtom)idAtomHash.get(a2Id);
			if (atom1 == null || atom2 == null) {
				throw new MolFormatException("Atom "+
						(atom1 == null ? a1Id : a2Id ) +
						" does not exist in bond definition "+
						a1Id + "-" + a2Id);
			}

			int flags = 0;
			if (fv.size() != 0) {
				flags = ((Integer)fv.elementAt(bi)).intValue();
			}
			// Each extra-properties entry is a one-element array; when it holds query text, a
			// QueryBond is built from it and the order flags are not used.
			String mrvQueryProps = (String)(((Object[])xpv.elementAt(bi))[0]);

			MolBond bond = null;
			if (mrvQueryProps != null) {
				bond = createQueryBond(atom1, atom2, mrvQueryProps);
			}
			else {
				bond = new MolBond(atom1, atom2, flags);
			}

			// A bond to an atom with atomic number 1 lowers the other atom's non-query implicit
			// hydrogen count by one, stopping at zero, in either direction.
			if (atom1.getAtno() == 1) {
				int hcount = atom2.getNonQueryImplicitHcount();
				if (hcount > 0) {
					atom2.setNonQueryImplicitHcount(hcount-1);
				}
			}
			if (atom2.getAtno() == 1) {
				int hcount = atom1.getNonQueryImplicitHcount();
				if (hcount > 0) {
					atom1.setNonQueryImplicitHcount(hcount-1);
				}
			}

			mol.add(bond);
		}

		a1v.removeAllElements();
		a2v.removeAllElements();
		fv.removeAllElements();
		xpv.removeAllElements();

		return true;
	}

	/**
		Reads a nested molecule element, which may describe an Sgroup of <I>mol</I>.
	**/
	private void readSubMolecule(String name, Molecule mol, Sgroup holderSg)
		throws IOException
	{
		// A self-closing nested molecule has no children, so after its attributes are handled the
		// child loop below is bypassed.
		boolean tolerateNoChildren =
			name.equalsIgnoreCase("molecule") && isTagClosing() && isTagSingle();

		Hashtable atomSgroupRefHash = getAtomSgroupRefHash();

		String sgroupRole = getTagProperty("role");
		String molID = getMolID();

		// Only a nested molecule with an id or molID and one of the listed roles creates or
		// updates an Sgroup. The lookup first uses the entry that sgroupRef on atoms may already
		// have made under the same ID; otherwise a new Sgroup of the role's type is made, and the
		// plain role "Sgroup" with no earlier entry returns at once.
		if (molID != null && sgroupRole != null && (
			 sgroupRole.equals("Sgroup") ||
			sgroupRole.equals("SuperatomSgroup") ||
			sgroupRole.equals("MultipleSgroup") ||
			sgroupRole.equals("DataSgroup") ||
			sgroupRole.equals("ComponentSgroup") ||
			sgroupRole.equals("MixtureSgroup") ||
			sgroupRole.equals("FormulationSgroup") )
		) {
			Sgroup sg = (Sgroup)atomSgroupRefHash.get(molID);

			if (sg == null) {
				if (sgroupRole.equals("SuperatomSgroup")) {
					sg = new Sgroup(mol, 0);
				}
				else if (sgroupRole.equals("MultipleSgroup")) {
					sg = new Sgroup(mol, 1);
				}
				else if (sgroupRole.equals("DataSgroup")) {
					sg = new Sgroup(mol, 10);
				}
				else if (sgroupRole.equals("ComponentSgroup")) {
					sg = new Sgroup(mol, 13);
				}
				else if (sgroupRole.equals("MixtureSgroup")) {
					sg = new Sgroup(mol, 8);
				}
				else if (sgroupRole.equals("FormulationSgroup")) {
					sg = new Sgroup(mol, 9);
				}
				else {
					// unknown sgroupRole
					return;
				}
			}

			// The group is registered with the enclosing Sgroup, if any, before its own contents
			// are processed.
			if (holderSg != null) {
				holderSg.addChildSgroup(sg);
			}

			// title property may specify the sgroup's subscript
			String subLab = getTagProperty("title");
			if (subLab != null) {
				sg.setSubscript(subLab);
			}

			if (sg instanceof SuperatomSgroup) {
				SgroupAtom superAtom = ((SuperatomSgroup)sg).getSuperAtom();
				superAtom.setLeftName(getTagProperty("leftname"));
				superAtom.setRightName(getTagProperty("rightname"));
				String labelCenter = getTagProperty("labelcenter");
				if (labelCenter != null) {
					// "AUTO" is stored as -1; any other value must be an integer, or parseInt
					// throws.
					if (labelCenter.equals("AUTO")) {
						superAtom.setLabelCenter(-1);
					}
					else {
						superAtom.setLabelCenter( Integer.parseInt(labelCenter) );
					}
				}
			}

			// The atoms named in atomRefs form the repeating unit, and all atoms of sg move into a
			// new MultipleSgroup. When the counts differ, the multiplier is total atoms divided by
			// unit atoms, so 6 atoms with a 2-atom unit give 3, and with integer division 7 and 2
			// also give 3. Equal counts instead copy the subscript.
			if (sgroupRole.equals("MultipleSgroup")) {
				SelectionMolecule selMol = new SelectionMolecule();
				readSelectionMol(selMol);

				MolAtom[] atomArray = sg.getAtomArray();
				MolAtom[] rpuArray = selMol.getAtomArray();
				boolean multMode = rpuArray.length != atomArray.length;

				// move atoms to the MultipleSgroup from <sg>
				for (int i=0; i<atomArray.length; ++i) {
					mol.setSgroupParent(atomArray[i], sg, false);
				}

				MultipleSgroup mult = new MultipleSgroup(mol, multMode);
				if (!multMode) {
					mult.setSubscript(sg.getSubscript());
				}
				else {
					mult.setMultiplier( atomArray.length / rpuArray.length );
				}

				for (int i=0; i<atomArray.length; ++i) {
					mol.setSgroupParent(atomArray[i], mult, true);
				}
				for (int i=0; i<rpuArray.length; ++i) {
					mult.setRepeatingUnitAtom(rpuArray[i], true);
				}
				// The ID now maps to the new group, so nested molecules read below with this ID as
				// holder attach to it and not to sg.
				atomSgroupRefHash.put(molID, mult);

				if (holderSg != null) {
					holderSg.addChildSgroup(mult);
				}
			}
			else if (sgroupRole.equals("SuperatomSgroup") && !isTagSingle()) {
				// read the superatom's contents into a separate molecule
				Molecule subMol = new Molecule();
				readMol00(subMol, sg);

				// fuse the contents into the atoms already in the sgroup graph
				SelectionMolecule selMol = sg.getSgroupGraph();
				selMol.fuse(subMol);

				// add the atoms of child sgroups
				for (int i=0; i<sg.getChildSgroupCount(); ++i) {
					addAtomsRecursively(selMol, sg.getChildSgroup(i));
				}

				sg.setSgroupGraph(selMol);
			}
			else if (sgroupRole.equals("DataSgroup")) {

				DataSgroup dsg = new DataSgroup(mol);
				SelectionMolecule selMol = new SelectionMolecule();
				MolAtom[] atomArray;
				// The data group covers the atoms listed in atomRefs when present, otherwise every
				// atom already in sg.
				if (readSelectionMol(selMol)) {
					atomArray = selMol.getAtomArray();
				}
				else {
					atomArray = sg.getAtomArray();
				}

				// move atoms to <dsg> from <sg>
				for (int i=0; i<atomArray.length; ++i) {
					mol.setSgroupParent(atomArray[i], sg, false);
				}
				for (int i=0; i<atomArray.length; ++i) {
					mol.setSgroupParent(atomArray[i], dsg, true);
				}

				dsg.setFieldName(getTagProperty("fieldName"));
				dsg.setFieldType(getTagProperty("fieldType"));
				dsg.setUnits(getTagProperty("units"));
				// x and y must be present and numeric, since Double.valueOf throws for a missing
				// or bad value.
				dsg.setX(Double.valueOf(getTagProperty("x")));
				dsg.setY(Double.valueOf(getTagProperty("y")));
				// Detached unless the value is "false" in any case, absolute unless exactly
				// "Relative", and units shown only for exactly "Unit displayed".
				dsg.setDataDetached(!"false".equalsIgnoreCase(getTagProperty("dataDetached")));
				dsg.setAbsolutePlacement(!"Relative".equals(getTagProperty("placement")));
				dsg.setUnitDisplayed(("Unit displayed".equals(getTagProperty("unitsDisplayed"))));

				Integer n = getTagPropertyAsInteger("displayedChars");
				if (n != null) {
					dsg.setDisplayedChars(n);
				}
				n = getTagPropertyAsInteger("displayedLines");
				if (n != null) {
					dsg.setDisplayedLines(n);
				}

				// Only the first character of the tag attribute is kept.
				String tag = getTagProperty("tag");
				if (tag != null) {
					dsg.setTag(tag.charAt(0));
				}

				n = getTagPropertyAsInteger("pos");
				if (n != null) {
					dsg.setPos(n);
				}

				dsg.setQueryCode(getTagProperty("queryType"));
				dsg.setQueryOp(getTagProperty("queryOp"));

				// Data lines come from fieldData, fieldData1, fieldData2 and so on, stopping at
				// the first missing name: with fieldData, fieldData1 and fieldData3 present, only
				// two lines are read.
				int lineIdx = 0;

				String idSuffix = lineIdx == 0 ? "" : Integer.toString(lineIdx);
				String dataLine = getTagProperty("fieldData"+idSuffix);

				while (dataLine != null) {
					dsg.addDataLine(dataLine);
					++lineIdx;
					idSuffix = lineIdx == 0 ? "" : Integer.toString(lineIdx);
					dataLine = getTagProperty("fieldData"+idSuffix);
				}

				atomSgroupRefHash.put(molID, dsg);

				if (holderSg != null) {
					holderSg.addChildSgroup(dsg);
				}
			}
			else if (sgroupRole.equals("ComponentSgroup") ||
				sgroupRole.equals("MixtureSgroup") ||
				sgroupRole.equals("FormulationSgroup"))
			{
				// The atoms named in atomRefs move from sg into a fresh group of the same role,
				// which takes over sg's subscript.
				SelectionMolecule selMol = new SelectionMolecule();
				readSelectionMol(selMol);

				Sgroup specSg = null;
				if (sgroupRole.equals("ComponentSgroup")) {
					specSg = new Sgroup(mol, 13);
				}
				else if (sgroupRole.equals("MixtureSgroup")) {
					specSg = new Sgroup(mol, 8);
				}
				else if (sgroupRole.equals("FormulationSgroup")) {
					specSg = new Sgroup(mol, 9);
				}

				MolAtom[] atomArray = selMol.getAtomArray();
				// move atoms to <specSg> from <sg>
				for (int i=0; i<atomArray.length; ++i) {
					mol.setSgroupParent(atomArray[i], sg, false);
				}
				for (int i=0; i<atomArray.length; ++i) {
					mol.setSgroupParent(atomArray[i], specSg, true);
				}

				specSg.setSubscript(sg.getSubscript());

				readDisplayInfo(specSg);
				// When the tag consumed by readDisplayInfo is an end tag, the molecule element is
				// already closed and the child loop is bypassed.
				if (readDisplayInfo(specSg)) {
					// the element's closing tag has already been read
					tolerateNoChildren = true;
				}

				atomSgroupRefHash.put(molID, specSg);

				if (holderSg != null) {
					holderSg.addChildSgroup(specSg);
				}
			}
		}

		// For this role the contents and closing tag are not read by the loop below, whether or
		// not readMol00 ran above.
		if ("SuperatomSgroup".equals(sgroupRole)) {
			// the superatom's contents have already been read above
			return;
		}

		if (tolerateNoChildren) {
			return;
		}

		// Reads to the closing molecule tag; nested molecule tags recurse with the group now
		// registered under this molID as their holder, and other tags are passed over.
		String tagName = null;
		while ((tagName = readNextTag()) != null) {
			if (tagName.equalsIgnoreCase("molecule") && isTagClosing() && !isTagSingle()) {
				break;
			}
			if (tagName.equalsIgnoreCase("molecule") && (isTagSingle() || !isTagClosing())) {
				readSubMolecule( tagName, mol, (Sgroup)atomSgroupRefHash.get(molID) );
			}
		}
	}

	/**
	 * Reads the next tag and skips its children, if any. A coordinates attribute must hold at
	 * least six numbers, or parsing throws. Returns true if the tag read is an end tag.
	 */
	private boolean readDisplayInfo( Sgroup parentSg ) throws IOException {
		String tagName = readNextTag();
		boolean endTag = isTagClosing() && !isTagSingle();

		String coord2Parse = getTagProperty("coordinates");
		if( coord2Parse != null ){
			DPoint3 coords1 = new DPoint3();
			DPoint3 coords2 = new DPoint3();

			StringTokenizer strTok = new StringTokenizer(coord2Parse);
			coords1.x = Double.parseDouble(strTok.nextToken());
			coords1.y = Double.parseDouble(strTok.nextToken());
			coords1.z = Double.parseDouble(strTok.nextToken());

			coords2.x = Double.parseDouble(strTok.nextToken());
			coords2.y = Double.parseDouble(strTok.nextToken());
			coords2.z = Double.parseDouble(strTok.nextToken());
		}

		// Children of an opening tag are skipped so the caller resumes after this element.
		if (!isTagSingle() && !isTagClosing()) {
			skipTag(tagName);
		}
		return endTag;
	}

	/**
	    Returns the molecule ID: the <CODE>id</CODE> attribute, or the
	    <CODE>molID</CODE> attribute if there is no <CODE>id</CODE>.

	    @return the molecule ID
	**/
	protected String getMolID(){
		String molID = getTagProperty("id");
		if( molID != null ){
			return(molID);
		}

		molID = getTagProperty("molID");
		return(molID);
	}


	/**
		Adds the atoms of the given sgroup and its descendants to the
		selection: all atoms of expanded sgroups, the superatom of contracted
		superatom sgroups, and the repeating unit atoms of contracted
		multiple sgroups.
	**/
	private static void addAtomsRecursively(SelectionMolecule selMol, Sgroup sg) {
		if (sg instanceof Expandable) {
			if (((Expandable)sg).isExpanded()) {
				for (int i=0; i<sg.getAtomCount(); ++i) {
					MolAtom atom = sg.getAtom(i);
					selMol.add( sg.getAtom(i) );
				}
			}
			else if (sg instanceof SuperatomSgroup) {
				selMol.add( ((SuperatomSgroup)sg).getSuperAtom() );
			}
			else if (sg instanceof MultipleSgroup) {
				MultipleSgroup mult = (MultipleSgroup)sg;
				for (int i=0; i<mult.getRepeatingUnitAtomCount(); ++i) {
					selMol.add( mult.getRepeatingUnitAtom(i) );
				}
			}
		}

		for (int i=0; i<sg.getChildSgroupCount(); ++i) {
			addAtomsRecursively(selMol, sg.getChildSgroup(i));
		}
	}

	/**
	 * The key comes from dictRef, or title if dictRef is absent; with neither, values are read but
	 * not stored. propCount tracks nested property tags so the method returns at the matching
	 * close. scalarCount limits storing to scalar or array tags that are not inside another one;
	 * each such tag stores again under the same key, so the last one wins.
	 */
	private void readProperty(String name, MPropertyContainer pcont) throws IOException {
		String dictRef = getTagProperty("dictRef");
		if (dictRef == null) {
			dictRef = getTagProperty("title");
		}

		int propCount = 1;
		int scalarCount = 0;
		String tagName = null;

		while ((tagName = readNextTag()) != null) {
			if (tagName.equalsIgnoreCase("property")) {
				if (isTagClosing()) {
					if (--propCount == 0) {
						return;
					}
				}
				else {
					++propCount;
				}
			}
			else if (tagName.equalsIgnoreCase("scalar")) {
				if (isTagClosing()) {
					--scalarCount;
				}
				else if (++scalarCount == 1) {
					String value = readData();
					String dataType = getTagProperty("dataType");
					if (dictRef != null) {
						pcont.set(dictRef, stringToScalar(dataType, value));
					}
				}
			}
			else if (tagName.equalsIgnoreCase("array")) {
				if (isTagClosing()) {
					--scalarCount;
				}
				else if (++scalarCount == 1) {
					String datatype = getTagProperty("dataType");
					String delimStr = getTagProperty("delimiter");

					char delim = ' ';
					if (delimStr != null && delimStr.length() != 0) {
						delim = delimStr.charAt(0);
					}
					Integer sizePrptyI = getTagPropertyAsInteger("size");
					int size = sizePrptyI != null ? sizePrptyI.intValue() : -1;

					// Text chunks are read until an empty one and joined with the delimiter, a
					// space by default: chunks "1 2" and "3" with delimiter ',' give "1 2,3". size
					// is -1 and the delimiter argument is -1 when their attributes are absent.
					StringBuffer itembuf = new StringBuffer();
					String data = readData();
					while (data.length() != 0) {
						if (itembuf.length() != 0) {
							itembuf.append(delim);
						}
						itembuf.append(data);
						data = readData();
					}
					if (dictRef != null) {
						pcont.set(dictRef,
								stringToArray(datatype, itembuf.toString(), size,
									delimStr != null ? delimStr.charAt(0) : -1));
					}
				}
			}
		}
	}

	/**
	 * With no type the value stays a string; an "xsd:" prefix is removed. ENTITY values must read
	 * "MProp:T:v", which gives createScalar("T", "v"); the search for the second colon starts
	 * after the six-character prefix, and either missing part throws.
	 */
	protected MProp stringToScalar(String typeName, String val) throws IOException {
		if (typeName == null) {
			return new MStringProp(val);
		}
		if (typeName.startsWith("xsd:")) {
			typeName = typeName.substring(4);
		}
		if (typeName.equals("ENTITY")) {
			if (val.startsWith("MProp:")) {
				int colonIdx = val.indexOf(':', 6);
				if (colonIdx >= 0) {
					return MPropFactory.createScalar(val.substring(6, colonIdx), val.substring(colonIdx+1));
				}
				throw new MolFormatException("Cannot read ENTITY type property, \"MProp:\" is not followed by type name");
			}
			throw new MolFormatException("Cannot read ENTITY type property, value does not start with \"MProp:\"");
		}
		return MPropFactory.createScalarXSD(typeName, val);
	}

	/**
	 * Same type handling as stringToScalar without the ENTITY case; size and delim are passed on
	 * unchanged.
	 */
	protected MProp stringToArray(String typeName, String val,
			int size, int delim) throws IOException
	{
		if (typeName == null) {
			return new MStringProp(val);
		}
		if (typeName.startsWith("xsd:")) {
			typeName = typeName.substring(4);
		}
		return MPropFactory.createArrayXSD(typeName, val, size, delim);
	}


	/**
	 * An ID already in the current level's table reuses that atom, for example one created by
	 * atomArray or by a parent superatom level; otherwise a new atom is placed at the index equal
	 * to the table size. Every attribute is fetched before child tags are read, because reading
	 * children moves the reader off this tag.
	 */
	private void readAtom(Molecule mol, boolean readChildTags, Sgroup holderSg)
		throws IOException
	{
		String atomID = getTagProperty("id");

		Hashtable idAtomHash = getIdAtomHash();
		Hashtable atomIdHash = getAtomIdHash();

		MolAtom matom = (MolAtom)idAtomHash.get(atomID);
		if (matom == null) {
			matom = mol.reuseAtom(6, idAtomHash.size());
			idAtomHash.put(atomID, matom);
			atomIdHash.put(matom, atomID);
		}

		String elementTypeStr = getTagProperty("elementType");
		Integer charge = getTagPropertyAsInteger("formalCharge");
		Integer hcount = getTagPropertyAsInteger("hydrogenCount");

		Integer valence = getTagPropertyAsInteger("mrvValence");

		Integer massno = getTagPropertyAsInteger("isotope");

		String residueType = getTagProperty("residueType");
		String residueId = getTagProperty("residueId");
		String residueAtomName = getTagProperty("residueAtomName");


		// handle both x2 and x3 etc appropriately

		String x2 = getTagProperty("x2");
		String y2 = getTagProperty("y2");
		String x3 = getTagProperty("x3");
		String y3 = getTagProperty("y3");
		String z3 = getTagProperty("z3");

		// Coordinates start from the atom's current values, so an atom filled by atomArray keeps
		// them unless overridden; 3D attributes are applied after, and so override, 2D ones.
		double x = matom.getX();
		double y = matom.getY();
		double z = matom.getZ();

		Integer mapPrptyI = getTagPropertyAsInteger("mrvMap");

		String reactionStereo = getTagProperty("reactionStereo");
		String mrvStereoGroup = getTagProperty("mrvStereoGroup");
		String mrvSpecIsotopeSymbolPreferred = getTagProperty("mrvSpecIsotopeSymbolPreferred");
		String radicalStr = getTagProperty("radical");

		String rgroupRef = getTagProperty("rgroupRef");

		String sgroupRef = getTagProperty("sgroupRef");
		String attachStr = getTagProperty("attachmentPoint");

		String mrvQueryProps = getTagProperty("mrvQueryProps");
		String mrvAlias = getTagPropertyEscaped("mrvAlias");
		String mrvExtraLabel = getTagPropertyEscaped("mrvExtraLabel");
		String mrvPseudo = getTagPropertyEscaped("mrvPseudo");
		String mrvSetSeq = getTagPropertyEscaped("mrvSetSeq");
		String mrvSetExtraLabelSeq = getTagPropertyEscaped("mrvSetExtraLabelSeq");
		String mrvLinkNodeRep = getTagPropertyEscaped("mrvLinkNodeRep");
		String mrvLinkNodeOut = getTagPropertyEscaped("mrvLinkNodeOut");


		try {
			if (x2 != null) {
				x = Double.valueOf(x2).doubleValue();
			}
			if (y2 != null) {
				y = Double.valueOf(y2).doubleValue();
			}
			if (x3 != null) {
				x = Double.valueOf(x3).doubleValue();
			}
			if (y3 != null) {
				y = Double.valueOf(y3).doubleValue();
			}
			if (z3 != null) {
				z = Double.valueOf(z3).doubleValue();
			}
		}
		catch (NumberFormatException nfe) {
			// Unlike the atomArray path, a bad coordinate here fails the whole read.
			throw new MolFormatException("invalid property value");
		}

		if (readChildTags) {
			readAtomInternalTags(matom);
		}

		if (elementTypeStr != null) {
			setElementType(matom, elementTypeStr);
		}

		boolean isRGroup = false;
		// rgroupRef is handled before sgroupRef, and setAtomSgroupRef may return a superatom in
		// place of the atom, so every later setting goes to the returned atom.
		if (rgroupRef != null) {
			isRGroup = setAtomRgroupRef(matom, rgroupRef);
		}

		if (sgroupRef != null) {
			matom = setAtomSgroupRef( mol, mol.indexOf(matom), sgroupRef, holderSg, isRGroup);
		}

		if (attachStr != null) {
			setAtomAttach(matom, attachStr, mol);
		}

		if (charge != null) {
			matom.setCharge(charge.intValue());
		}

		if (hcount != null) {
			// hydrogenCount is the total Hcount at that atom which becomes implicit Hcount
			int eHCount = matom.getExplicitHcount();
			matom.setImplicitHcount(hcount.intValue() - eHCount);
		}

		if (valence != null) {
			matom.setValenceProp(valence.intValue());
		}

		if (massno != null) {
			matom.setMassno(massno.intValue());
		}

		if (residueType != null) {
			setResidueType(matom, residueType);
		}
		if (residueId != null) {
			setResidueSeq(matom, residueId, getAtomResidueIdHash());
		}
		if (residueAtomName != null) {
			setResidueAtomId(matom, residueAtomName);
		}
		if (mapPrptyI != null) {
			matom.setAtomMap(mapPrptyI.intValue());
		}
		if (reactionStereo != null) {
			setAtomRxnStereo(matom, reactionStereo);
		}
		if (mrvStereoGroup != null) {
			setAtomStereoGroup(matom, mrvStereoGroup);
		}
		if (mrvSpecIsotopeSymbolPreferred != null) {
			setSpecIsotopeSymbolPreferred(matom, mrvSpecIsotopeSymbolPreferred);
		}
		if (radicalStr != null) {
			setAtomRadical(matom, radicalStr);
		}
		// call it after charge and atno set
		if (mrvQueryProps != null) {
			setAtomQueryProps(matom, mrvQueryProps);
		}
		if (mrvAlias != null) {
			setAtomAlias(matom, mrvAlias);
		}
		if (mrvExtraLabel != null) {
			setAtomExtraLabel(matom, mrvExtraLabel);
		}
		if (mrvPseudo != null) {
			setPseudoAtomName(matom, mrvPseudo);
		}
		if (mrvSetSeq != null) {
			matom.setSetSeq(Integer.parseInt(mrvSetSeq));
		}
		if (mrvSetExtraLabelSeq != null) {
			matom.setExtraLabelSetSeq(Integer.parseInt(mrvSetExtraLabelSeq));
		}
		if (mrvLinkNodeRep != null) {
			setLinkNodeRep(matom, mrvLinkNodeRep);
		}
		if (mrvLinkNodeOut != null) {
			storeLinkNodeOuters(matom, mrvLinkNodeOut);
		}

		// Non-zero x or y raises dimension to 2 unless it is already 3, and non-zero z sets 3; an
		// atom at (0,0,0) changes nothing.
		if ((x != 0 || y != 0) && dimension < 2) {
			dimension = 2;
		}
		if (z != 0) {
			dimension = 3;
		}
		mol.setDim(dimension);
		matom.setXYZ(x, y, z);
	}

	/**
	 * Reads child tags up to the closing atom tag; only atomParity is handled and all other tags
	 * are passed over.
	 */
	private void readAtomInternalTags(MolAtom atom) throws IOException {
		String tagName = null;
		while ((tagName = readNextTag()) != null) {
			if (tagName.equalsIgnoreCase("atom") && isTagClosing()) {
				break;
			}
			if (tagName.equalsIgnoreCase("atomParity")) {
				readAtomParity(atom);
			}
		}
	}

	/**
	 * The atomRefs4 IDs and the element's text are stored as one string array with the text last,
	 * for setAtomParities to resolve once bonds exist: atomRefs4="a1 a2 a3 a4" with text "1"
	 * stores [a1,a2,a3,a4,"1"]. The next tag must be atomParity, or a format exception is thrown.
	 */
	private void readAtomParity(MolAtom atom) throws IOException {
		String refs4Str = getTagProperty("atomRefs4");
		if (refs4Str == null) {
			throw new MolFormatException("atomParity: atomRefs4 attribute missing");
		}

		StringTokenizer stok = new StringTokenizer(refs4Str);
		String[] arr = new String[stok.countTokens()+1];
		for (int i=0; i<arr.length-1; ++i) {
			arr[i] = stok.nextToken();
		}
		String t = nextToken();
		if (t == null) {
			throw new MolFormatException("unexpected end of file");
		}
		arr[arr.length-1] = t;

		getAtomParityHash().put(atom, arr);

		String tagName = readNextTag();
		if (tagName != null && tagName.equalsIgnoreCase("atomParity")) {
			return;
		}
		throw new MolFormatException("</atomParity> expected");
	}

	/**
	 * Each stored reference becomes a ligand index of the atom; the text "1" or "-1" gives parity
	 * 1 or -1, anything else 0. The parity is multiplied by paritySign of those indices, with
	 * Integer.MAX_VALUE standing in for the fourth when only three are given; other counts give
	 * sign 0. A product of 1 is stored as 32, -1 as 16, otherwise 0.
	 */
	private void setAtomParities(MoleculeGraph imol) {
		Hashtable parityHash = getAtomParityHash();
		Hashtable idAtomHash = getIdAtomHash();

		Enumeration keys = parityHash.keys();
		while (keys.hasMoreElements()) {
			MolAtom matom = (MolAtom)keys.nextElement();
			Object[] arr = (Object[])parityHash.get(matom);

			int[] atomrefs = new int[arr.length-1];
			for (int i=0; i<atomrefs.length; ++i) {
				atomrefs[i] = matom.getLigandIndex( (MolAtom)idAtomHash.get(arr[i]) );
			}

			Object t = arr[atomrefs.length];

			int parity = 0;
			if (t.equals("1")) {
				parity = 1;
			}
			else if (t.equals("-1")) {
				parity = -1;
			}

			int sign = 0;
			if (atomrefs.length == 3) {
				sign = MolAtom.paritySign(atomrefs[0], atomrefs[1], atomrefs[2], Integer.MAX_VALUE);
			}
			else if (atomrefs.length == 4) {
				sign = MolAtom.paritySign(atomrefs[0], atomrefs[1], atomrefs[2], atomrefs[3]);
			}

			parity *= sign;
			imol.setParity( imol.indexOf(matom), parity == 1 ? 32 : (parity == -1 ? 16 : 0) );
		}
	}

	/**
	 * Builds the bond's flag word from attributes and an optional bondStereo child, then queues it
	 * for processBondArrays instead of creating the bond. queryType is applied after order, so it
	 * replaces the order bits: order="D" with queryType="SA" leaves 6 in the low three bits. An
	 * atomRefs2 with fewer than two tokens throws NoSuchElementException from StringTokenizer.
	 */
	private void readBond(boolean readChildTags) throws IOException {
		String atoms1 = null;
		String atoms2 = null;

		String orderStr = getTagProperty("order");
		String queryType = getTagProperty("queryType");
		String mrvQueryProps = getTagProperty("mrvQueryProps");
		int flags = 0;

		String atomRefs2 = getTagProperty("atomRefs2");
		String topology = getTagProperty("topology");
		String mrvSetSeq = getTagProperty("mrvSetSeq");
		String mrvReactingCenter = getTagProperty("mrvReactingCenter");

		if (atomRefs2 != null) {
			StringTokenizer stok = new StringTokenizer(atomRefs2);
			atoms1 = stok.nextToken();
			atoms2 = stok.nextToken();
		}

		if (orderStr != null) {
			flags = readBondOrder(orderStr, flags);
		}
		if (topology != null) {
			flags = readBondTopology(topology, flags);
		}
		if (queryType != null) {
			flags = readBondQueryType(queryType, flags);
		}
		if (mrvSetSeq != null) {
			// The set number goes into the bits of 0x1f800, starting at bit 11: mrvSetSeq="3"
			// gives 3<<11 = 0x1800.
			flags &= ~0x1f800;
			flags |= Integer.parseInt(mrvSetSeq) << 11;
		}
		if (mrvReactingCenter != null) {
			flags = readReactingCenterProperty(mrvReactingCenter, flags);
		}

		if (readChildTags) {
			String tagName = null;
			while ((tagName = readNextTag()) != null) {
				if (tagName.equalsIgnoreCase("bond") && isTagClosing()) {
					break;
				}

				if (tagName.equalsIgnoreCase("bondStereo")) {
					String convention = getTagProperty("convention");
					if (convention != null) {
						String conventionValue = getTagProperty("conventionValue");
						if (conventionValue == null) {
							throw new MolFormatException("no conventionValue specified");
						}
						if (convention.toLowerCase().equals("mdl")) {
							try {
								int stereoInt = Integer.parseInt(conventionValue);
								int stereoval = convertMDLStereoToFlags(stereoInt);
								// The converted value replaces the 0x18 bits when it fits there,
								// otherwise the 0xe0 bits. For example, 6 converts to 0x10 and
								// replaces the 0x18 bits, 3 converts to 0x60 and replaces the 0xe0
								// bits, and an unknown value converts to 0, which fits the first
								// group and clears its bits.
								if (stereoval == (stereoval & 0x18)) {
									flags = (flags & ~0x18) | stereoval;
								}
								else if (stereoval == (stereoval & 0xe0)) {
									flags = (flags & ~0xe0) | stereoval;
								}
							}
							catch (NumberFormatException nfe) { /*tolerate invalid value */}
						}
						else if (convention.equalsIgnoreCase("BeldeTia")) {
							// The BeldeTia form replaces all bits in 0x1f8 with those named in the
							// comma-separated list.
							flags = (flags & ~0x1f8)
										| convertBeldetiaStereo2ToFlags(conventionValue);
						}
					}
					else {
						// stereo given as the element's text
						String value = nextToken();
						if (value == null) {
							throw new MolFormatException("unexpected end of file");
						}
						if (value.equals("W")) {
							flags = (flags & ~0x18) | 0x08;
						}
						else if (value.equals("H")) {
							flags = (flags & ~0x18) | 0x10;
						}
						else if (value.equals("C")) {
							flags = (flags & ~0x20) | 0x40;
						}
						else if (value.equals("T")) {
							flags = (flags & ~0x40) | 0x20;
						}
						tagName = readNextTag();
						if (tagName != null && tagName.equalsIgnoreCase("bondStereo")) {
							continue;
						}
						throw new MolFormatException("</bondStereo> expected");
					}
				}
			}
		}

		if (atoms1 != null && atoms2 != null) {
			getBondAtomRefs1Array().addElement(atoms1);
			getBondAtomRefs2Array().addElement(atoms2);
			getBondFlagsArray().addElement(new Integer(flags));
			getBondXPropsArray().addElement( new Object[] { mrvQueryProps } );
		}
		else {
			throw new MolFormatException("Less than two atomRefs defined");
		}
	}

	/**
	 * Each known integer code ORs in a fixed bit pattern, with -1 and 15 sharing one; an unknown
	 * code leaves flags unchanged and bits already set are not cleared. A non-integer value throws
	 * NumberFormatException.
	 */
	static int readReactingCenterProperty(String value, int flags) {
		switch ( Integer.parseInt(value) ) {
		case -1:
		case 15:
			flags |= 0xa000000;
			break;
		case 0:
			flags |= 0xe000000;
			break;
		case 1:
			flags |= 0x2000000;
			break;
		case 2:
			flags |= 0xc000000;
			break;
		case 4:
			flags |= 0x4000000;
			break;
		case 8:
			flags |= 0x6000000;
			break;
		case 12:
			flags |= 0x8000000;
			break;
		}
		return flags;
	}

	/**
	 * The low three bits are cleared, then S, D, T and A give 1 to 4, and any other integer text
	 * is ORed in as given; text that is none of these throws.
	 */
	private static int readBondOrder(String s, int flags) throws IOException {
		flags &= ~7; // clear order property
		if (s.equals("S")) {
			flags |= 1;
		}
		else if (s.equals("D")) {
			flags |= 2;
		}
		else if (s.equals("T")) {
			flags |= 3;
		}
		else if (s.equals("A")) {
			flags |= 4;
		}
		else {
			try {
				flags |= Integer.parseInt(s);
			}
			catch (NumberFormatException nfe) {
				throw new MolFormatException("order must be S, D, T, A or an integer");
			}
		}
		return flags;
	}

	/**
	 * Clears the same low three bits as the bond order; SD, SA and DA give 5, 6 and 7, "Any"
	 * leaves them 0, and other integer text is ORed in.
	 */
	private static int readBondQueryType(String s, int flags)
		throws IOException
	{
		flags &= ~7; // clear order property
		if (s.equals("SD")) {
			flags |= 5;
		}
		else if (s.equals("SA")) {
			flags |= 6;
		}
		else if (s.equals("DA")) {
			flags |= 7;
		}
		else if (s.equals("Any")) {
			flags |= 0;
		}
		else {
			try {
				flags |= Integer.parseInt(s);
			}
			catch (NumberFormatException nfe) {
				throw new MolFormatException("unknown query type \""+s+"\", must be SD, SA, DA, Any or an integer");
			}
		}
		return flags;
	}

	/**
	 * The two topology bits are cleared and exactly one is set; any value other than "ring" or
	 * "chain" throws.
	 */
	private static int readBondTopology(String s, int flags) throws IOException {
		flags &= ~0x600; // clear topology property
		if (s.equals("ring")) {
			flags |= 0x200;
		}
		else if (s.equals("chain")) {
			flags |= 0x400;
		}
		else {
			throw new MolFormatException(
				"unknown topology \""+s+"\", must be \"ring\" or \"chain\"");
		}
		return flags;
	}

	/**
	 * "R" is given the fixed number 115, which setAtomSgroupRef tests for; every other symbol goes
	 * through MolAtom.numOf.
	 */
	private static void setElementType(MolAtom matom, String symbol) {
		if (symbol.equals("R")) {
			matom.setAtno(115);
		}
		else {
			matom.setAtno( MolAtom.numOf(symbol) );
		}
	}

	/**
	 * When residueTypeOf gives 0, text of the form "UNK" plus digits uses those digits: "UNK12"
	 * gives 12, while "UNK" and "UNKx" stay 0.
	 */
	private static void setResidueType(MolAtom matom, String resStr) {
		int residueTypeI = Molecule.residueTypeOf(resStr);
		if (residueTypeI == 0) {
			if (resStr.startsWith("UNK") && resStr.length() != 3) {
				try {
					residueTypeI = Integer.parseInt(resStr.substring(3));
				}
				catch (NumberFormatException e) {}
			}
		}
		matom.setResidueType(residueTypeI);
	}

	/**
	 * The name is looked up for the atom's current residue type, so residueType must be applied
	 * first, as both callers do; an unknown name that is an integer is used directly.
	 */
	private static void setResidueAtomId(MolAtom matom, String resAtomName) {
		int resAtomId = ResidueInfo.getAtomId(matom.getResidueType(), resAtomName);
		if (resAtomId == 0) {
			// tolerate bad atom ID value
			try {
				resAtomId = Integer.parseInt(resAtomName);
			}
			catch (NumberFormatException e) {}
		}
		matom.setResidueAtomId(resAtomId);
	}

	/**
	 * "0" means no residue; other IDs get 1-based sequence numbers in first-seen order from the
	 * per-level table, so "A", "B", "A" give 1, 2, 1.
	 */
	private static void setResidueSeq(MolAtom matom, String residueId, Hashtable residueIdHash) {
		if (residueId.equals("0")) {
			matom.setResidueSeq(0);
		}
		else {
			Integer resSeq = (Integer)residueIdHash.get(residueId);
			if (resSeq == null) {
				resSeq = new Integer(1+residueIdHash.size());
				residueIdHash.put(residueId, resSeq);
			}
			matom.setResidueSeq(resSeq);
		}
	}

	/**
	 * "Inv" gives 1, "Ret" gives 2, and any other text 0.
	 */
	private static void setAtomRxnStereo(MolAtom matom, String rstereo) {
		int reactionStereo = 0;
		if (rstereo.equals("Inv")) {
			reactionStereo = 1;
		}
		else if (rstereo.equals("Ret")) {
			reactionStereo = 2;
		}
		matom.setReactionStereo(reactionStereo);
	}

	/**
	 * "abs" gives type 1; "andN" gives type 3 and "orN" type 2, each with group number N, and a
	 * missing or bad number leaves the group number unchanged; anything else gives type 0.
	 */
	private static void setAtomStereoGroup(MolAtom matom, String val) {
		if (val.equals("abs")) {
			matom.setStereoGroupType(1);
		}
		else if (val.startsWith("and")) {
			matom.setStereoGroupType(3);
			try {
				int groupNum = Integer.parseInt(val.substring(3));
				matom.setStereoGroupNumber(groupNum);
			}
			catch (NumberFormatException nfe) {}
		}
		else if (val.startsWith("or")) {
			matom.setStereoGroupType(2);
			try {
				int groupNum = Integer.parseInt(val.substring(2));
				matom.setStereoGroupNumber(groupNum);
			}
			catch (NumberFormatException nfe) {}
		}
		else {
			matom.setStereoGroupType(0);
		}
	}

	private static void setSpecIsotopeSymbolPreferred(MolAtom matom, String val) {
		matom.setSpecIsotopeSymbolPreferred(val.equals("1"));
	}

	/**
	 * Named radical states map to fixed values, with "divalent3" and "triplet" sharing one; other
	 * text is parsed as an integer, and a bad value gives 0.
	 */
	private static void setAtomRadical(MolAtom matom, String radicalStr) {
		if (radicalStr.equals("monovalent")) {
			matom.setRadical(1);
		}
		else if (radicalStr.equals("divalent")) {
			matom.setRadical(2);
		}
		else if (radicalStr.equals("divalent1")) {
			matom.setRadical(6);
		}
		else if (radicalStr.equals("divalent3")) {
			matom.setRadical(10);
		}
		else if (radicalStr.equals("triplet")) {
			matom.setRadical(10);
		}
		else if (radicalStr.equals("trivalent")) {
			matom.setRadical(3);
		}
		else if (radicalStr.equals("trivalent2")) {
			matom.setRadical(7);
		}
		else if (radicalStr.equals("trivalent4")) {
			matom.setRadical(11);
		}
		else {
			int rad = 0;
			try {
				rad = Integer.parseInt(radicalStr);
			}
			catch (NumberFormatException nfe) { }
			matom.setRadical(rad);
		}
	}

	/**
	 * A positive number sets the atom's R-group and returns true; 0 returns false; a negative or
	 * non-integer value throws.
	 */
	private static boolean setAtomRgroupRef(MolAtom matom, String rgroupRef)
		throws IOException
	{
		int rgroupRefNo = 0;
		try {
			rgroupRefNo = Integer.parseInt(rgroupRef);
		}
		catch (NumberFormatException nfe) {
			throw new MolFormatException("invalid rgroupRef");
		}
		if (rgroupRefNo > 0) {
			matom.setRgroup(rgroupRefNo);
			return true;
		}
		else if (rgroupRefNo < 0) {
			throw new MolFormatException("negative rgroupRef values are not allowed");
		}
		return false;
	}

	/**
	 * "0" means no Sgroup. Otherwise the SuperatomSgroup under sgroupRef is fetched or created,
	 * owned by the holder Sgroup's parent molecule inside a superatom or by mol itself. An atom
	 * with number 115 that is not an R-group is replaced in the graph by the group's superatom,
	 * and both ID tables are remapped so later bond references resolve to the superatom, which is
	 * returned. Any other atom joins the group and is returned unchanged.
	 */
	private MolAtom setAtomSgroupRef(MoleculeGraph mol,
			int atomIndex, String sgroupRef, Sgroup holderSg, boolean isRGroup) {

		if (sgroupRef.equals("0")) {
			return mol.getAtom(atomIndex);
		}

		MolAtom patom = mol.getAtom(atomIndex);
		boolean collAtom = !isRGroup && patom.getAtno() == 115;

		Hashtable atomSgroupRefHash = getAtomSgroupRefHash();

		SuperatomSgroup sg = (SuperatomSgroup)atomSgroupRefHash.get(sgroupRef);
		Molecule holderMol = null;

		// holder molecule: the parent of the holder sgroup, or the graph itself
		if( holderSg != null ){
			holderMol = holderSg.getParentMolecule();
		}else{
			if( mol instanceof Molecule ){
				holderMol = (Molecule) mol;
			}
		}

		if (sg == null) {
			atomSgroupRefHash.put(sgroupRef,
				sg = new SuperatomSgroup(holderMol, !collAtom));
		}

		if (collAtom) {
			SgroupAtom superatom = sg.getSuperAtom();
			Hashtable atomIdHash = getAtomIdHash();
			Hashtable idAtomHash = getIdAtomHash();
			MolAtom coll = mol.getAtom(atomIndex);
			Object atomId = atomIdHash.get(coll);
			atomIdHash.remove(coll);
			mol.setNode(atomIndex, superatom);
			atomIdHash.put(superatom, atomId);
			idAtomHash.put(atomId, superatom);
			return superatom;
		}
		holderMol.setSgroupParent(patom, sg, true);
		return patom;
	}

	/**
	 * "both" gives 3; otherwise only the integers 0 to 2 are accepted, and a non-zero value also
	 * passes the smallest Sgroup containing the atom, which is null when mol is not a Molecule.
	 */
	private static void setAtomAttach(MolAtom matom, String attachStr, MoleculeGraph mol) throws IOException {
		if (attachStr.equals("both")) {
			matom.setAttach(3, getSgroup(matom, mol));
		}
		else {
			int attach = 0;
			try {
				attach = Integer.parseInt(attachStr);
			}
			catch (NumberFormatException nfe) {
				throw new MolFormatException("invalid attachmentPoint value");
			}
			if (attach < 0 || attach > 2) {
				throw new MolFormatException("invalid attachmentPoint value "+attach);
			}
			matom.setAttach(attach, attach > 0 ? getSgroup(matom, mol) : null);
		}
	}

	private static Sgroup getSgroup(MolAtom atom, MoleculeGraph mol) {
		if (mol instanceof Molecule) {
			return ((Molecule)mol).findSmallestSgroupContaining(atom);
		}
		return null;
	}

	/**
	 * "0" means no query properties. The text may start with an atom list "L!" or "L," up to the
	 * first ':', or with "A:" or "Q:"; a "str:" part is stored as query string and cut off; the
	 * rest is ';'-separated tokens of letters and a numeric argument. For example, "L,C,N:H1;s*"
	 * reads the list "C,N" with ',' as separator, then sets H to 1 and s to -2.
	 */
	private static void setAtomQueryProps(MolAtom atom, String qProps) throws IOException {
		if (qProps.equals("0")) {
			return;
		}

		int atomQueryPropsTrim = 0;
		if (qProps.startsWith("L!") || qProps.startsWith("L,")) {
			atomQueryPropsTrim = qProps.indexOf(':');
			if (atomQueryPropsTrim < 0) {
				atomQueryPropsTrim = qProps.length();
			}
			readAtomList(atom, qProps.charAt(1), qProps.substring(2,atomQueryPropsTrim));
		}
		else if (qProps.startsWith("A:")) {
			atomQueryPropsTrim = 1;
			atom.setAtno(112);
		}
		else if (qProps.startsWith("Q:")) {
			atomQueryPropsTrim = 1;
			atom.setAtno(113);
		}

		int strStartIdx = qProps.indexOf("str:");
		if (strStartIdx >= 0) {
			atom.setQuerystr( qProps.substring(strStartIdx+4) );
			qProps = qProps.substring(0, strStartIdx); // get rid of querystr expression
		}

		// The prefix took the whole text, as in "L!C" with no ':', so there are no tokens left.
		if (atomQueryPropsTrim == qProps.length()) {
			return;
		}

		if (atomQueryPropsTrim > 0) {
			qProps = qProps.substring(atomQueryPropsTrim+1);
		}

		StringTokenizer stok = new StringTokenizer(qProps, ";");

		// Don't change the order of letters!!
		String props = "HXvRraushD";

		while (stok.hasMoreTokens()) {
			String qTok = stok.nextToken();

			int propIdx = -1;
			// Only the first character is tested against the letter set; the property name then
			// runs up to the first '*', '-', '+' or digit, so "rb2" gives name "rb" with argument
			// 2.
			if ((propIdx = props.indexOf(qTok.charAt(0))) < 0) {
				continue;
			}
			for (propIdx = 0; propIdx<qTok.length(); ++propIdx) {
				char cch = qTok.charAt(propIdx);
				if (cch == '*' || cch == '-' || cch == '+' || (cch >= '0' && cch <= '9')) {
					break;
				}
			}
			String propStr = qTok.substring(0, propIdx);
			String argStr = qTok.substring(propIdx);
			int argument;

			// "s-1" and "rb-1" are stored as 0 and "s*" and "rb*" as -2; any other argument must
			// be an integer or the token throws.
			if ( qTok.equals("s-1") || qTok.equals("rb-1") ) {
				argument = 0;
			}
			else if ( qTok.equals("s*") || qTok.equals("rb*") ) {
				argument = -2;
			} else {
				try {
					argument = Integer.parseInt(argStr);
				}
				catch (NumberFormatException nfe) {
					throw new MolFormatException(
						"SMARTS or MDL property does not have an integer argument");
				}
			}

			if (propStr.equals("v")) {
				atom.setValenceProp(argument);
			}
			else {
				atom.setQProp(propStr, argument);
			}
		}
	}

	/**
	 * Only text starting with "str:" is accepted, and the rest becomes the query bond's
	 * expression; anything else throws.
	 */
	private static MolBond createQueryBond(MolAtom atom1, MolAtom atom2, String qProps)
		throws IOException
	{
		if (qProps.startsWith("str:")) {
			return new QueryBond(atom1, atom2, qProps.substring(4));
		}
		else {
			throw new MolFormatException("invalid mrvQueryProps \""+qProps+"\"");
		}
	}

	private static void setAtomAlias(MolAtom atom, String value) {
		String alias = getUnescapedProperty(atom, value);
		if (alias != null) {
			atom.setAliasstr(alias);
		}
	}

	private static void setAtomExtraLabel(MolAtom atom, String value) {
		String extraLabel = getUnescapedProperty(atom, value);
		if (extraLabel != null) {
			atom.setExtraLabel(extraLabel);
		}
	}

	/**
	 * "0" returns null, leaving the atom unchanged. For an atom with number 112, quoted text
	 * longer than two characters loses its quotes, so "'abc'" gives "abc"; "." gives an empty
	 * label; other text goes through unescapeString a second time.
	 */
	private static String getUnescapedProperty(MolAtom atom, String value) {
		if (!value.equals("0")) {
			String unescapedStr = unescapeString(value);
			String label;
			if (atom.getAtno() == 112 &&
					unescapedStr.length() > 2 &&
					unescapedStr.startsWith("'") &&
					unescapedStr.endsWith("'")) {
				label = unescapedStr.substring(1, unescapedStr.length()-1);
			}
			else if (unescapedStr.equals(".")) {
				label = "";
			}
			else {
				unescapedStr = unescapeString(unescapedStr);
				label = unescapedStr;
			}
			return label;
		}
		return null;
	}

	/**
	 * Any value other than "0" sets the atom number to 117 and stores the name as alias, with "."
	 * giving an empty alias.
	 */
	private static void setPseudoAtomName(MolAtom atom, String pAtomName) {
		if (!pAtomName.equals("0")) {
			atom.setAtno(117);
			atom.setAliasstr( pAtomName.equals(".") ? "" : unescapeString(pAtomName));
		}
	}


	/**
	 * The "L," form sets the atom number 110 and the "L!" form 238; every symbol must map to a
	 * number from 1 to 109 or the list throws, and "C,N" gives a two-element list in written
	 * order.
	 */
	private static void readAtomList(MolAtom atom, char sep, String atomListStr) throws IOException {
		StringTokenizer stok = new StringTokenizer(atomListStr, ""+sep);
		if (sep == ',') {
			atom.setAtno(110);
		}
		else {
			atom.setAtno(238);
		}
		Vector v = new Vector();
		while (stok.hasMoreElements()) {
			int atno = MolAtom.numOf(stok.nextToken());
			if (atno < 1 || atno > 109) {
				throw new MolFormatException("unknown element in list");
			}
			v.addElement( new Integer(atno) );
		}
		int[] list = new int[v.size()];
		for (int i=0; i<list.length; ++i) {
			list[i] = ((Integer)v.elementAt(i)).intValue();
		}
		atom.setList(list);
	}

	/**
	 * MDL values 1, 6, 4 and 3 map to 0x08, 0x10, 0x18 and 0x60; any other value gives 0.
	 */
	private static int convertMDLStereoToFlags(int stereo) {
		int newFlags = 0;
		if (stereo == 1) {
			newFlags |= 0x08;
		}
		else if (stereo == 6) {
			newFlags |= 0x10;
		}
		else if (stereo == 4) {
			newFlags |= 0x08 | 0x10;
		}
		else if (stereo == 3) {
			newFlags |= 0x20 | 0x40;
		}
		return newFlags;
	}

	/**
	 * Tokens C, T, CTUnspec and CARE OR their bits together and unknown tokens are ignored, so
	 * "C,CARE" gives 0x140.
	 */
	private static int convertBeldetiaStereo2ToFlags(String s) {
		int newFlags = 0;
		StringTokenizer tok = new StringTokenizer(s, ",");
		while (tok.hasMoreTokens()) {
			String cfProp  = tok.nextToken();
			if (cfProp.equals("C")) {
				newFlags |= 0x40;
			}
			else if (cfProp.equals("T")) {
				newFlags |= 0x20;
			}
			else if (cfProp.equals("CTUnspec")) {
				newFlags |= 0x80;
			}
			else if (cfProp.equals("CARE")) {
				newFlags |= 0x100;
			}
		}
		return newFlags;
	}

	/**
	 * "min-max" sets both counts, and a single number sets the maximum with minimum 1: "2-4" gives
	 * 2 and 4, "3" gives 1 and 3. Non-integer parts throw NumberFormatException.
	 */
	private static void setLinkNodeRep(MolAtom atom, String s) {
		int hyphenIndex = s.indexOf('-');
		int minRep = 1;
		int maxRep = 1;
		if (hyphenIndex > 0) {
			String minS = s.substring(0, hyphenIndex);
			String maxS = s.substring(hyphenIndex+1);
			minRep = Integer.parseInt(minS);
			maxRep = Integer.parseInt(maxS);
		}
		else {
			maxRep = Integer.parseInt(s);
		}
		atom.setMinRepetitions(minRep);
		atom.setMaxRepetitions(maxRep);
	}

	/**
	 * Pushes nine entries whose order must match the offsets used by the getters below. With
	 * reuseExisting, the current level's tables are fetched before pushing, since the getters
	 * address only the top level; the ID tables and Sgroup references are then copied up, while
	 * residue, parity and bond tables start empty.
	 */
	private void pushMolStack(boolean reuseExisting) {
		Hashtable existingIdAtomHash = null;
		Hashtable existingAtomSgroupRefHash = null;
		if (reuseExisting) {
			existingIdAtomHash = getIdAtomHash();
			existingAtomSgroupRefHash = getAtomSgroupRefHash();
		}
		molStack.addElement( new Hashtable() ); // idAtomHash (id-MolAtom)
		molStack.addElement( new Hashtable() ); // atomIdHash (MolAtom-id)
		molStack.addElement( new Hashtable() ); // atomResidueIdHash
		molStack.addElement( new Hashtable() ); // atomSgroupRefHash
		molStack.addElement( new Hashtable() ); // atomParityHash
		molStack.addElement( new Vector() ); // bonda1Array
		molStack.addElement( new Vector() ); // bonda2Array
		molStack.addElement( new Vector() ); // bondFlagsArray
		molStack.addElement( new Vector() ); // bondXPropsArray

		if (reuseExisting) {
			Hashtable idAtomHash = getIdAtomHash();
			Hashtable atomIdHash = getAtomIdHash();
			Enumeration keys = existingIdAtomHash.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				Object atom = existingIdAtomHash.get(key);
				idAtomHash.put(key, atom);
				atomIdHash.put(atom, key);
			}

			Hashtable atomSgroupRefHash = getAtomSgroupRefHash();
			keys = existingAtomSgroupRefHash.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				atomSgroupRefHash.put(key, existingAtomSgroupRefHash.get(key));
			}
		}
	}

	/**
	 * Removes exactly the nine entries pushed by pushMolStack, giving the level below back to the
	 * getters.
	 */
	private void popMolStack() {
		molStack.setSize( molStack.size() - 9 );
	}

	/**
	 * Each getter indexes from the top of molStack, so it needs a pushed level; with an empty
	 * stack the index is negative and Vector throws ArrayIndexOutOfBoundsException.
	 */
	private Hashtable getIdAtomHash() {
		return (Hashtable)molStack.elementAt(molStack.size() - 9);
	}

	private Hashtable getAtomIdHash() {
		return (Hashtable)molStack.elementAt(molStack.size() - 8);
	}

	private Hashtable getAtomResidueIdHash() {
		return (Hashtable)molStack.elementAt(molStack.size() - 7);
	}

	private Hashtable getAtomSgroupRefHash() {
		return (Hashtable)molStack.elementAt(molStack.size() - 6);
	}

	private Hashtable getAtomParityHash() {
		return (Hashtable)molStack.elementAt(molStack.size() - 5);
	}

	private Vector getBondAtomRefs1Array() {
		return (Vector)molStack.elementAt(molStack.size() - 4);
	}

	private Vector getBondAtomRefs2Array() {
		return (Vector)molStack.elementAt(molStack.size() - 3);
	}

	private Vector getBondFlagsArray() {
		return (Vector)molStack.elementAt(molStack.size() - 2);
	}

	private Vector getBondXPropsArray() {
		return (Vector)molStack.elementAt(molStack.size() - 1);
	}

	/**
	   Reads the attributes of the <CODE>marvin</CODE> tag into the
	   global properties.

	   @param instream the MolInputStream which can provide the CML data
	**/
	void readGlobalProperties( MolInputStream instream ){

		String line = "";
		boolean headerFound = false;

		// The mark lets a line containing "<mdocument" rewind the stream to this point through
		// reset.
		inputStream.mark(0);

		try{
			while( ( line = inputStream.readLine() ) != null && !headerFound ){
				// The line is lowercased, so attribute names and values are stored in lower case.
				line = line.toLowerCase();
				line = line.trim();
				if( line.indexOf("<marvin") >= 0 ){
					headerFound = true;

					if( ! line.endsWith(">") ){
						// A header split over several lines is joined with spaces until a line
						// ends with '>'; end of input inside the header throws
						// NullPointerException, which the IOException catch does not handle.
						while( ! line.endsWith(">") ){
							line = line + " " + inputStream.readLine().trim();
						}
					}

					StringTokenizer strTok = new StringTokenizer( line );
					String token = "";
					StringTokenizer propTok;
					String propName = "";
					String propVal = "";

					// Eliminate the first token
					token = strTok.nextToken();

					while( strTok.hasMoreTokens() ){
						token = strTok.nextToken();
						if( token.endsWith(">") ){
							token = token.substring(0, token.length() - 1);
							token = token.trim();
						}
						propTok = new StringTokenizer(token, "=");
						if( propTok.hasMoreTokens() ){
							propName = propTok.nextToken();
							if( propTok.hasMoreTokens() ){
								propVal = (propTok.nextToken()).substring(1);
								propVal = propVal.substring(0, propVal.length() - 1);
								if( gProperties == null ){
									gProperties = new MPropertyContainer();
								}
								gProperties.setObject(propName, propVal);
							}
						}
					}
					// The header line is put back on the stream, so reading after this method
					// starts at the header again.
					inputStream.putBackLine();
					continue;
				}

				if( line.trim().indexOf("<mdocument") >= 0 ){
					inputStream.reset();
					headerFound = true;
				}
			}
		}catch( IOException ioEx ) {}

	}

}
