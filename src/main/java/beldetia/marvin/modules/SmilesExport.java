/*
 * Turns a molecule, reaction or R-group structure into one line of SMILES or SMARTS text,
 * optionally followed by tab-separated property columns. convert calls toSMILES, which preconverts
 * the graph and hands each molecule to singleMolToSMILES. That method ranks the atoms canonically
 * and walks them depth first into smilesAtoms, with per-position flags in atomFlags and ring
 * closure numbers. It then numbers the bonds, works out slash and backslash marks for double bond
 * geometry, and lets generateSmilesString write the text into stringBuffer. Each step reads
 * instance fields the previous steps filled, so the calls must run in this order and one instance
 * serves one molecule at a time.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.ArrayTools;

import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Export module whose instance arrays are rebuilt for each molecule; getOriginalAtomIndexes and
 * getSmilesAtomIndexes hand out the arrays of the most recent conversion, not copies.
 */
public class SmilesExport extends MolExportModule implements StereoConstants {

    // Bond flags stored in dbsActiveBonds[bond][0]
    private static final int FFINAL = 1;
    /**
     * Bit flags for slot 0 of each dbsActiveBonds record. FFINAL, just above, means the record is
     * settled: setDBSProps4Bond no longer recomputes it and the propagation steps skip it. FACTIVE
     * means the bond still takes part in the direction-mark search and is cleared when a rule
     * rules it out. FDOUBLE is set by setDBSProps4Bond for double bonds, FTERMINAL when an end
     * atom has a single neighbour, FRING for bonds of SSSR rings, and FBETWEEN when both ends have
     * qualifying neighbours.
     */
    private static final int FACTIVE = 2;
    private static final int FDOUBLE = 4;
    private static final int FTERMINAL = 8;
    private static final int FRING = 16;
    private static final int FBETWEEN = 32;
    /**
     * Set on an active ring double bond whose SSSR ring has fewer than SMALL_R_SIZE atoms;
     * forceDoubleBondStereoOptions then drops its geometry unless the bond has FCARE or unique
     * output was requested.
     */
    private static final int FSMARI = 0x40;
    /**
     * Ring size limit: canonicalize gives double bonds of SSSR rings with fewer than 8 atoms no
     * cis/trans tie breaker, so a 7-membered ring qualifies and an 8-membered ring does not.
     */
    private static final int SMALL_R_SIZE = 8;

    /**
     * Set when the bond is written as a ring closure, found by its two end atoms sharing a ring
     * number; writeRecipe then stores its mark in dbsActiveRingNumbers instead of dbsActiveAtoms,
     * and setupDB corrects directions for it.
     */
    private static final int FWARIBO = 0x80;
    /**
     * Direction chosen for a single bond: set means '/' is written, clear means a backslash.
     */
    private static final int FSLASH = 0x100;
    /**
     * Unspecified geometry: a single bond carrying it gets '?' after its mark, which only SMARTS
     * output accepts.
     */
    private static final int FUNSPEC = 0x200;
    /**
     * Set for a ring double bond whose flanking ring atoms give the getStereo2 value 64;
     * grabDBSActiveBonds clears it when the ring counter of the bond reaches two.
     */
    private static final int FDEFAULT = 0x400;
    /**
     * Copied from bond flag bit 0x100 of a double bond; it keeps forceDoubleBondStereoOptions from
     * dropping the geometry of small or default ring double bonds.
     */
    private static final int FCARE = 0x800;
    /**
     * FFSBON1 and FFSBON2 tell that a single bond at end 1 or end 2 of a double bond already has a
     * settled direction; its output bond number is then in slot 5 or slot 6.
     */
    private static final int FFSBON1 = 0x1000;
    private static final int FFSBON2 = 0x2000;
    /**
     * Set while a double bond has another double bond on an end atom; setDBSProps4Bond clears it
     * again if an end is hypervalent and otherwise deactivates the bond.
     */
    private static final int FALLEN = 0x4000;
    /**
     * FN1HV and FN2HV mark end 1 or end 2 whose sum of bond type values exceeds 4; such double
     * bonds are skipped by the island and propagation searches.
     */
    private static final int FN1HV = 0x8000;
    private static final int FN2HV = 0x10000;
    /**
     * Geometry of an active ring double bond relative to its flanking ring atoms, from
     * transformCT: FCXCIS when the result is 64, FCXTRANS otherwise.
     */
    final static int FCXCIS = 0x20000;
    final static int FCXTRANS = 0x40000;
    /**
     * Mask of the two cis/trans bits 0x20 and 0x40 of a getStereo2 result; a value with both bits
     * or with neither is treated as unusable geometry.
     */
    final static int CISTRANS = 0x60;
    /**
     * Flat atomCount by atomCount table of filtered bond flags built by createBtab2; the entry for
     * atoms a and b is at a * atomCount + b, and -1 means no bond.
     */
    int[] origBtab2;
    /**
     * Original atom index at each position of the written string.
     */
    int[] smilesAtoms;
    /**
     * Per original atom, the partner atom of each ring closure slot, filled by closeRings in the
     * same slots as ringNumbers.
     */
    int[][] ringAtoms;
    /**
     * Per original atom, one slot per neighbour holding a ring closure number or -1 when unused;
     * closeRings fills the slots from index 0 upwards.
     */
    int[][] ringNumbers;
    /**
     * Graph being exported; after toSMILES it refers to the preconverted graph or the R-group root
     * that was written.
     */
    MoleculeGraph molecule;
    /**
     * Connection table of the current graph: neighbour indexes per atom.
     */
    private int[][] origCtab;
    /**
     * Bond index for each pair of bonded atoms, indexed [atom][atom].
     */
    private int[][] origBtab;
    /**
     * Neighbour table in output order: row p holds the output positions of the neighbours of the
     * atom at position p, sorted descending.
     */
    int[][] smiCtab;
    /**
     * Inverse of smilesAtoms: the output position of each original atom.
     */
    int[] ctab2smi;

    static {
        try {
            Class.forName("beldetia.marvin.modules.GraphInvariants");
        } catch (Exception ex) {
            // A failure is only reported to standard error, so this class still loads;
            // canonicalize and singleMolToSMILES call GraphInvariants later regardless.
            System.err.println("could not load module from SmilesExport: "
                + ex.getMessage());
        }
    }

    public boolean isCleanable() {
        return false;
    }

    static boolean canBeDescribedBySmiles(MolAtom atom,
                                          boolean isExportSmarts, boolean isCxSmilesExport) {
        // With SMARTS output every atom is accepted. Otherwise the atom must pass the SMARTS check
        // (the CX variant when isCxSmilesExport is true), must not have atom number 110, 238 or
        // 113, must not be an R-group atom whose group is defined, must have no SMARTS properties
        // other than "av", no query string and flag bit 0x40 clear; query aromaticity 3 is
        // accepted only for atom number 112.
        if (isExportSmarts) {
            return true;
        }
        int atno = atom.getAtno();
        int aromaticity = atom.getQueryAromaticity();
        return (isCxSmilesExport ? CxsmilesExport.canBeDescribedByCxSmarts(atom) :
                canBeDescribedBySmarts(atom)) &&
                atno != 110 &&
                atno != 238 &&
                atno != 113 &&
                isNonDefinedRGroup(atom) &&
                !atom.hasSMARTSPropsExcluding("av") &&
                (atom.getQuerystr() == null || atom.getQuerystr().length() == 0) &&
                ((atom.getFlags() & 0x40) == 0) &&
                (aromaticity != 3 || (aromaticity == 3 && atno == 112));
    }

    static boolean canBeDescribedBySmarts(MolAtom atom) {
        // Accepts atom numbers up to 109 and the listed special numbers, and rejects any atom that
        // belongs to a stereo group, that is, whose getStereoGroupType is not 0.
        int atno = atom.getAtno();
        return (atno <= 109 || atno == 112 || atno == 115 || atno == 110
            || atno == 238 || atno == 113)
            && atom.getStereoGroupType() == 0;
    }

    static boolean isNonDefinedRGroup(MolAtom atom) {
        // Atoms other than 115 have nothing to look up and count as undefined.
        if (atom.getAtno() != 115) {
            return true;
        }
        // The RgMolecule is sought two levels up the parent chain, and only when that is not an
        // RgMolecule, three levels up.
        CGraph p = atom.getParent();
        RgMolecule rmol = null;
        CGraph pp = p != null ? p.getParent() : null;
        rmol = pp instanceof RgMolecule ? (RgMolecule) pp : null;

        p = pp != null ? pp.getParent() : null;
        rmol = rmol == null && p != null && p instanceof RgMolecule ?
                (RgMolecule) p : rmol;

        // Without an enclosing RgMolecule, or when its group lookup returns a negative index, the
        // group is undefined and true is returned; false means the R-group has a definition.
        if (rmol == null) {
            return true;
        } else {
            if (rmol.findRgroupIndex(atom.getRgroup()) < 0) {
                return true;
            }
        }
        return false;
    }

    public Object open(String st) throws IllegalArgumentException {
        // Double bond marks and parities are switched on and the field list cleared before
        // super.open, so settings from a previous open on this instance do not carry over;
        // parseOption sets or clears the same fields.
        wrdbsEnabled = true;
        wrparEnabled = true;
        incFields = null;
        super.open(st);
        // A format named smarts, in any letter case, switches to SMARTS output even without the s
        // option.
        if (getFormat() != null &&
                getFormat().toLowerCase().equals("smarts")) {
            querySmarts = true;
        }
        // When the T option named fields, a header line is returned: for the fields name and id in
        // SMILES output it is #SMILES, a tab, name, a tab, id and a newline. Otherwise null tells
        // the caller that no header is needed.
        if (incFields != null) {
            StringBuffer sb = new StringBuffer("#");
            sb.append(getSMILESColumnName());
            for (int i = 0; i < incFields.length; i++) {
                sb.append("\t");
                sb.append(incFields[i]);
            }
            sb.append('\n');
            return sb.toString();
        }
        return null;
    }

    /**
     * Returns the name of the column that holds the exported strings in the
     * header line, e.g. SMILES or SMARTS.
     * @return the upper case format name
     */
    protected String getSMILESColumnName() {
        return getFormat().toUpperCase();
    }

    /**
     * Returns the original atom indexes in the order of the atoms in the
     * SMILES/SMARTS output.
     * @return the original indexes of the exported atoms
     */
    public int[] getOriginalAtomIndexes() {
        // The field itself is returned, so a later conversion overwrites what the caller holds.
        return smilesAtoms;
    }

    /**
     * Returns the position of each original atom in the SMILES/SMARTS output.
     * @return the atom order in the SMILES string, indexed by original atom index
     */
    public int[] getSmilesAtomIndexes() {
        return ctab2smi;
    }

    protected int parseOption(String options, int poz)
        throws IllegalArgumentException {
        int z = super.parseOption(options, poz);
        if (z != poz) {
            return z;
        }
        char opt = options.charAt(poz);
        // 0 switches off both the slash and backslash double bond marks and the tetrahedral parity
        // output.
        if (opt == '0') {
            wrdbsEnabled = false;
            wrparEnabled = false;
            poz++;
        } else if (opt == 'q') {
            gInvCheck = true;
            poz++;
        } else if (opt == 'S') {
            forceQuerySmarts = true;
            querySmarts = true;
            poz++;
        } else if (opt == 's') {
            querySmarts = true;
            poz++;
        } else if (opt == 'z') {
            simplestForm = true;
            poz++;
        } else if (opt == 'n') {
            writeMolName = true;
            poz++;
        } else if (opt == 'h') {
            // h makes toSMILES work on a clone and turn explicit hydrogens into H counts before
            // export.
            convExpToHCount = true;
            poz++;
        } else if (!(this instanceof CxsmilesExport) && (opt == 'e' || opt == 'l' ||
            opt == 'w' || opt == 'd' || opt == 'f' || opt == 'p' ||
            opt == 'R' || opt == 'L' || opt == 'c')) {
            // options of the extended format are ignored here
            poz++;
        } else if (opt == 'u') {
            gInvCheck = true;
            uniqueSm = true;
            aromatize = aromatize == 0 ? 3 : aromatize;
            poz++;
        } else if (opt == 'm') {
            ignoreMaps = false;
            poz++;
        } else if (opt == 'T') {
            int p;
            for (p = poz + 1; p < options.length(); p++) {
                char c = options.charAt(p);
                if (c == ',' || c == ' ' || c == '\n' || c == '\r') {
                    break;
                }
            }
            if(p  > poz + 1) {
                StringTokenizer stk = new StringTokenizer(
                            options.substring(poz + 1, p), ":");
                int c = stk.countTokens();
                if (c > 0) {
                    incFields = new String[c];
                    for (int j = 0; j < c; j++) {
                        incFields[j] = stk.nextToken();
                    }
                }
            }
            poz = p;
        } else if (opt == 'I') {
            int p;
            for (p = poz + 1; p < options.length(); p++) {
                char c = options.charAt(p);
                if (c == ',' || c == ' ' || c == '\n' || c == '\r') {
                    break;
                }
            }
            if(p  > poz + 1) {
                String index = options.substring(poz + 1, p);
                startingIndex = (new Integer(index)).intValue();
            }
            poz = p;
        }
        return poz;
    }

    public Object convert(Molecule mol) throws MolExportException {
        // cx is reset for plain SMILES export; the string then gets the optional name and property
        // columns and a newline.
        cx = false;
        toSMILES(mol);
        if (incFields != null || writeMolName) {
            writeSDFFields(mol, incFields, stringBuffer, writeMolName);
        }
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }

    protected MoleculeGraph preconvert(MoleculeGraph mg) {
        // When the preconverted graph has explicit lone pairs they are removed, but if preconvert
        // returned the caller's own graph a copy is taken first, from the owning document when
        // there is one, so the removal happens on the copy rather than on the graph passed in.
        MoleculeGraph preconverted = preconvert(mg, true, 0, false);
        if (preconverted.hasExplicitLonePairs()) {
            if (preconverted == mg) {
                MDocument doc = preconverted.getDocument();
                preconverted = doc != null ?
                        doc.cloneMainMoleculeGraph() : (MoleculeGraph) preconverted.clone();
            }
            preconverted.removeExplicitLonePairs();
        }
        return preconverted;
    }

    String toSMILES(MoleculeGraph mol) throws MolExportException {
        // Per-call state is reset first; query bond strings are only checked for slashes when
        // double bond marks are written.
        stringBuffer.setLength(0);
        originalQueryAromaticity = null;
        flipQueryString = null; //reset the boolean array every time
        queryBondStrRearrange = wrdbsEnabled ? checkQueryBond(mol) : false;
        // With the h option a clone is converted, since convertExplicitHToHCount removes hydrogens
        // from the graph it is given.
        MoleculeGraph pc = preconvert(convExpToHCount ? (MoleculeGraph) mol.clone() : mol);
        // The branch is chosen by the type of the input while the preconverted graph is what gets
        // written; for R-group structures only the root is exported, as a reaction if the root is
        // one.
        if (mol instanceof RxnMolecule) {
            exportReaction((RxnMolecule) pc);
        } else if (mol instanceof RgMolecule) {
            Molecule root = ((RgMolecule) pc).getRoot();
            pc = root;
            if (root instanceof RxnMolecule) {
                exportReaction((RxnMolecule) root);
            } else {
                singleMolToSMILES(root);
            }
        } else {
            if (pc instanceof RgMolecule) {
                pc = ((RgMolecule) pc).getRoot();
            }
            singleMolToSMILES(pc);
        }
        // molecule is set after the export so it refers to the graph actually written, the R-group
        // root where there is one.
        molecule = pc;
        return stringBuffer.toString();
    }

    String singleMolToSMILES(MoleculeGraph mol) throws MolExportException {
        // Each step fills fields the next one reads: tables, initial invariants, atom order,
        // inverse order, bond numbering, output-order neighbour table, stereo analysis, query
        // string flips and finally the text.
        stringBuffer.setLength(0);
        molecule = mol;
        mol.valenceCheck();
        if(convExpToHCount) {
            convertExplicitHToHCount(mol);
        }
        origCtab = molecule.getCtab();
        origBtab = molecule.getBtab();
        // stack is scratch for branch roots shared by the later steps, sized by the atom count.
        int[] stack = new int[molecule.getAtomCount()];

        createBtab2();
        smilesAtoms = new int[molecule.getAtomCount()];
        // The initial invariants become the ranking input of canonicalize;
        // determineSmilesAtomOrder then overwrites the same array position by position with output
        // flags, so atomFlags holds flags only after that call.
        atomFlags = GraphInvariants.makeInitial(molecule, false, false);

        ringNumbers = new int[molecule.getAtomCount()][];
        ringAtoms = new int[molecule.getAtomCount()][];
        // Each atom gets one ring slot per neighbour, since every ring closure uses one of its
        // bonds; all slots start at -1.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            int len = origCtab[i].length;
            ringNumbers[i] = new int[len];
            for (int j = len - 1; j >= 0; j--) {
                ringNumbers[i][j] = -1;
            }
            ringAtoms[i] = new int[len];
        }
        // If the walk placed fewer atoms than the graph has, no string is produced and null is
        // returned.
        if (determineSmilesAtomOrder(atomFlags, ringAtoms) !=
            molecule.getAtomCount()) {
            return null;
        }
        // Example: smilesAtoms {2, 0, 1} gives ctab2smi[2] = 0, ctab2smi[0] = 1 and ctab2smi[1] =
        // 2.
        ctab2smi = new int[molecule.getAtomCount()];
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            ctab2smi[smilesAtoms[i]] = i;
        }
        // Bonds are numbered in the order they appear in the string; smiToOrigBondIdx is the
        // inverse, so dbsActiveBonds, indexed by that number, can reach the original bond.
        smilesBondIdx = generateSmilesBonds(molecule, smilesAtoms, 
                ringAtoms, ringNumbers, atomFlags);
        smiToOrigBondIdx = new int[molecule.getBondCount()];

        for (int i = 0; i < molecule.getBondCount(); i++) {
            smiToOrigBondIdx[smilesBondIdx[i]] = i;
        }

        // Row ctab2smi[i] gets the output positions of the neighbours of atom i, sorted
        // descending; uncrowd reads this table.
        smiCtab = new int[molecule.getAtomCount()][];
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            int[] c = origCtab[i];
            int len = c.length;
            int[] cs = new int[len];
            smiCtab[ctab2smi[i]] = cs;
            for (int j = 0; j < len; j++) {
                cs[j] = ctab2smi[c[j]];
            }
            ArrayTools.sortDescending(cs);
        }

        if (wrparEnabled) {
            initStereo1();
        }
        if (wrdbsEnabled) {
            initStereo2(origBtab);
        } else {
            ringbond = new boolean[molecule.getBondCount()];
            int[][] rings = molecule.getSSSR();
            for (int ri = 0; ri < rings.length; ri++) {
                int[] ring = rings[ri];
                int len = ring.length;
                for (int j = 0; j < len; j++) {
                    int atom1 = ring[j];
                    int atom2 = ring[(j + 1) % len];
                    int bondIdx = origBtab[atom1][atom2];
                    ringbond[bondIdx] = true;
                }
            }
        }
        // Query bond strings holding slashes are made to agree with the computed directions;
        // flipQueryString records which bonds were flipped so restoreMolecule can undo it.
        if (queryBondStrRearrange) {
            flipQueryString = new boolean[molecule.getBondCount()];
            rearrangeQueryBondString(stack, origBtab);
        }
        // Text generation may throw MolExportException; the finally block still restores the query
        // aromaticity and the flipped bond strings changed during the export.
        try {
            generateSmilesString(stack, ringAtoms);
        } finally {
            restoreMolecule(molecule, originalQueryAromaticity, flipQueryString, queryBondStrRearrange);
        }
        return stringBuffer.toString();
    }

    /**
     * Fills area with canonical atom ranks, adding tie breakers in stages only while some rank is
     * still shared: bond-weighted neighbour ranks, double bond cis/trans values, atom parities,
     * and finally the promotion of single tied atoms until every atom has its own rank.
     */
    private void canonicalize(long[] areaIn, int[] area) {
        int atno = area.length;
        int btno = molecule.getBondCount();
        int[][] ctab = origCtab;
        int[][] btab = origBtab;
        long[] invs;
        // With maps ignored the initial invariants are used as they are; otherwise they are
        // recomputed with grinv option bit 0x20 set for this call and cleared afterwards.
        if (ignoreMaps) {
            invs = areaIn;
        } else {
            int m = molecule.getGrinvOptions();
            molecule.setGrinvOptions(m | 0x20);
            invs = GraphInvariants.recalcCanInv(molecule);
            molecule.setGrinvOptions(m & ~0x20);
        }

        // grnocl is the number of distinct ranks; when it equals the atom count the order is
        // complete and the later stages are skipped.
        int grnocl = GraphInvariants.genRanks(invs, area, false, atno);
        if (grnocl != atno) {
            grnocl = breakTies(molecule, invs, area, grnocl, ctab, btab);
        }
        if (grnocl != atno) {
            // bondCTs holds a cis/trans value per double bond whose end atoms each have another
            // neighbour and whose other bonds are single-like per checkForSingleBonds; a value
            // with both CISTRANS bits is stored as 0, meaning no information.
            int[] bondCTs = new int[btno];
            for (int i = 0; i < btno; i++) {
                MolBond mb = molecule.getBond(i);
                CNode center1 = mb.getNode1();
                CNode center2 = mb.getNode2();
                if ((mb.getType() == 2)
                    && center1.getEdgeCount() > 1 &&
                    center2.getEdgeCount() > 1 && checkForSingleBonds(mb)) {
                    MolAtom atom1 = mb.getCTAtom1();
                    MolAtom atom4 = mb.getCTAtom4();
                    int ct = molecule.getStereo2(mb, atom1, atom4, true) &
                        CISTRANS;
                    bondCTs[i] = ct == CISTRANS ? 0 : ct;
                }
            }
            // Ring double bonds are then filtered: in SSSR rings smaller than SMALL_R_SIZE all
            // values of the ring bonds are cleared, and in larger rings a value is cleared when
            // transformCT against the preceding and following ring atoms gives 64.
            int[][] rings = molecule.getSSSR();
            for (int ri = 0; ri < rings.length; ri++) {
                int[] ring = rings[ri];
                int len = ring.length;
                if (len < SMALL_R_SIZE) {
                    for (int j = 0; j < len; j++) {
                        int atom1 = ring[j];
                        int atom2 = ring[(j + 1) % len];
                        bondCTs[btab[atom1][atom2]] = 0;
                    }
                } else {
                    for (int k = 0; k < len; k++) {
                        int atom0 = ring[(len + k - 1) % len];
                        int atom1 = ring[k];
                        int atom2 = ring[(k + 1) % len];
                        int atom3 = ring[(k + 2) % len];
                        int bondIdx = btab[atom1][atom2];

                        int ct = bondCTs[bondIdx];
                        if (ct != 0) {
                            int mct = molecule.getBond(bondIdx).transformCT(
                                molecule.getNode(atom0),
                                molecule.getNode(atom3), ct);
                            if (mct == 64) {
                                bondCTs[bondIdx] = 0;
                            }
                        }
                    }
                }
            }
            grnocl = CTInfoToRanks(molecule, invs, area, grnocl, bondCTs);
        }
        int[] parities = null;

        // Local parities keep only bits 0x30; both bits set is stored as 0, like the cis/trans
        // values above.
        if (grnocl != atno) {
            parities = new int[atno];
            for (int i = 0; i < atno; i++) {
                int parity = molecule.getLocalParity(i) & 0x30;
                parities[i] = parity == 0x30 ? 0 : parity;
            }
            grnocl = addParityInfoToRanks(molecule, invs, area,
                parities, ctab, btab);
        }
        // Each round promotes one tied atom: invs becomes (rank + 1) << 1, since + binds tighter
        // than <<, and priatom gets one less, so it sorts just below its class. Example: atoms 4
        // and 7 with rank 3 both get 8, atom 4 then gets 7 and ranks before atom 7.
        while (grnocl != atno) {
            int priatom = selectFromTiedAtoms(area, parities, ctab,
                molecule, smilesAtoms, btab);

            for (int i = 0; i < atno; i++) {
                invs[i] = area[i] + 1 << 1;
            }
            invs[priatom] -= 1;

            grnocl = addParityInfoToRanks(molecule, invs, area, parities,
                ctab, btab);
        }
    }

    /**
     * Picks the atom to promote while ranks are tied. While atoms with parity remain, it tries
     * each of them in the lowest parity rank class, simulates promoting a tied ligand that makes
     * its parity 0x10, counts how many parities come out 0x10 afterwards, and takes the candidate
     * with the highest count, clearing its parity. Otherwise it falls back to the lowest shared
     * rank.
     */
    static int selectFromTiedAtoms(int[] area, int[] parities,
                                   int[][] ctab, MoleculeGraph mg, int[] order,
                                   int[][] btab) {
        int atno = parities.length;
        int parno = 0;

        for (int i = 0; i < atno; i++) {
            if (parities[i] != 0) {
                parno++;
            }
        }

        if (parno > 0) {
            int[] area2 = new int[atno];
            int[][] areas = new int[2][parno];
            int parno2 = 0;

            for (int i = 0; i < atno; i++) {
                if (parities[i] != 0) {
                    areas[0][parno2] = i;
                    areas[1][parno2++] = area[i];
                }
            }
            // areas[1] is sorted descending and the code reads areas[0][i] as the atom of
            // areas[1][i], so the lowest ranks sit at the end; equalities counts how many atoms
            // share the lowest one.
            ArrayTools.sortDescending(areas[1], areas[0]);

            int equalities = 0;
            int level = areas[1][parno2 - 1];

            for (int i = parno2 - 1; i >= 0 && areas[1][i] == level; i--) {
                equalities++;
            }

            int pari = -1;
            int odd = -1;
            int oddodds = -1;

            // Candidates are the atoms of that lowest class; one with no tied ligand that yields
            // parity 0x10 is skipped.
            for (int i = parno2 - 1; i > parno2 - 1 - equalities; i--) {
                int atno2 = areas[0][i];
                int ps = parities[atno2];
                int oddAtom = getAtomIndexToODDParity(ctab[atno2], area, ps, mg);
                if (oddAtom == -1) {
                    continue;
                }

                // The simulation works on copies: aa uses the same (rank + 1) << 1 spacing as
                // canonicalize, the candidate's parity is cleared in parities2 and the ranks go to
                // area2, so area and parities stay unchanged until a choice is made.
                long[] aa = new long[atno];
                for (int j = 0; j < atno; j++) {
                    aa[j] = area[j] + 1 << 1;
                }
                aa[oddAtom] -= 1;

                int[] parities2 = new int[atno];
                System.arraycopy(parities, 0, parities2, 0, atno);
                parities2[atno2] = 0;

                addParityInfoToRanks(mg, aa, area2, parities2, ctab, btab);
                int odds = calcODDParities(area2, parities, ctab, mg);

                // Strict > keeps the first of equal counts, and with oddodds starting at -1 the
                // first valid candidate is always taken.
                if (odds > oddodds) {
                    pari = atno2;
                    odd = oddAtom;
                    oddodds = odds;
                }
            }
            if (pari >= 0) {
                parities[pari] = 0;
                return odd;
            }
        }
        // Fallback without usable parities: ranks are scanned from 0 upwards and the scan returns
        // at the first rank not held by exactly one atom, giving the lowest-index atom of that
        // rank, or -1 if no atom has it.
        int oldprio = -1;

        do {
            oldprio++;

            int samelevel = 0;
            int nextatom = -1;

            for (int i = 0; i < area.length; i++) {
                if (area[i] == oldprio) {
                    if (nextatom < 0) {
                        nextatom = i;
                    }
                    samelevel++;
                }
            }
            if (samelevel == 1) {
                continue;
            }

            return nextatom;
        } while (true);
    }

    /**
     * Finds a tied ligand of a stereo centre whose promotion makes the parity in rank order 0x10.
     * Ligand ranks are doubled first so that lowering one of them by 1 puts it just below its tied
     * partners without reaching any other rank: ranks 2, 2, 5 become 4, 4, 10 and the first tie
     * becomes 3. The shared area array is restored before every return. The centre needs at least
     * three ligands; a missing fourth is passed as Integer.MAX_VALUE.
     */
    static int getAtomIndexToODDParity(int[] ligands, int[] area, int ps,
                                       MoleculeGraph mg) {

        int[] temp_area = new int[ligands.length];
        for (int i = 0; i < ligands.length; i++) {
            temp_area[i] = area[ligands[i]];
        }
        for (int i = 0; i < ligands.length; i++) {
            area[ligands[i]] *= 2;
        }
        int lg1 = ligands[0];
        int lg2 = ligands[1];
        int lg3 = ligands[2];
        int lg4 = ligands.length == 3 ?
            Integer.MAX_VALUE : ligands[3];
        int[] tieligs = getEquals(ligands, area);
        for (int aa = 0; aa < tieligs.length; aa++) {
            int temp = area[tieligs[aa]];
            area[tieligs[aa]]--;
            int parity = parityConversion(lg1, lg2, lg3, lg4, area, mg);
            area[tieligs[aa]] = temp;
            // A parityConversion result of 1 keeps the stored parity; -1 or 0 switches between
            // 0x10 and 0x20 through XOR with 0x30.
            if (parity == 1) {
                parity = ps;
            } else {
                parity = ps ^ 0x30;
            }
            if (parity == 0x10) {
                for (int i = 0; i < ligands.length; i++) {
                    area[ligands[i]] = temp_area[i];
                }
                return tieligs[aa];
            }
        }
        for (int i = 0; i < ligands.length; i++) {
            area[ligands[i]] = temp_area[i];
        }
        return -1;
    }

    static int calcODDParities(int[] area, int[] parities,
                               int[][] ctab, MoleculeGraph mg) {

        // Counts the atoms with remaining parity whose parity, read in the rank order of area, is
        // 0x10; selectFromTiedAtoms compares candidates by this count.
        int odds = 0;
        for (int i = 0, lim = parities.length; i < lim; i++) {
            int ps = parities[i];
            if (ps != 0) {
                int[] lig = ctab[i];
                // transformation between the real chirality of an atom
                // and the result of the sign() function
                int parity;
                int lg4 = lig.length == 3 ?
                    Integer.MAX_VALUE : lig[3];
                int parcon = parityConversion(lig[0], lig[1], lig[2],
                    lg4, area, mg);
                if (parcon == 1) {
                    parity = ps;
                } else {
                    parity = ps ^ 0x30;
                }
                if (parity == 0x10) {
                    odds++;
                }
            }
        }
        return odds;
    }

    /**
     * Returns the first group of ligands that have equal ranks.
     * @param ligands the ligand atom indexes
     * @param area rank of the atoms
     * @return the atom indexes, or null if all ranks differ
     */
    static int[] getEquals(int[] ligands, int[] area) {
        int ligNo = ligands.length;
        int[] tieligs = new int[ligNo];
        for (int i = 0; i < ligNo; i++) {
            int poz = 0;
            int a1 = area[ligands[i]];
            tieligs[poz] = ligands[i];
            // The inner loop starts at i, so ligands[i] itself becomes the first entry of the
            // group. Example: ranks 3, 5, 3, 5 give the group of the first and third ligand.
            for (int j = i; j < ligNo; j++) {
                int a2 = area[ligands[j]];
                if (a1 == a2) {
                    tieligs[poz++] = ligands[j];
                }
            }
            if (poz > 1) {
                int[] res = new int[poz];
                System.arraycopy(tieligs, 0, res, 0, poz);
                return res;
            }
        }
        return null;
    }

    /**
     * Refines ranks by the bond-weighted sum of neighbour ranks until the class count stops
     * growing or every atom is distinct. Weights are 2 for single, 4 for double, 6 for triple, 3
     * for aromatic and 0 for other types, so aromatic sits between single and double. The old rank
     * is multiplied by maa, one more than the largest sum, so different ranks never merge and the
     * sum only splits equal ones: rank 2, maa 10 and sum 7 give 27. Afterwards invariants hold the
     * final ranks.
     */
    public static int breakTies(MoleculeGraph mg, long[] invariants,
                                int[] area, int old_grnocl,
                                int[][] ctab,
                                int[][] btab) {
        int atno = ctab.length;
        int grnocl;
        do {
            long maa = 0;
            for (int i = 0; i < atno; i++) {
                int[] ligands = ctab[i];
                int[] bonds = btab[i];
                long inv = 0;
                for (int j = 0; j < ligands.length; j++) {
                    int lj = ligands[j];
                    int bi = bonds[lj];
                    int type = mg.getBond(bi).getType();
                    int mo = type == 4 ? 3 :
                        type <= 3 ? 2 * type : 0;
                    inv += (long) (mo * area[lj]);
                }
                if (inv > maa) {
                    maa = inv;
                }
                invariants[i] = inv;
            }
            maa += 1;
            for (int i = 0; i < atno; i++) {
                invariants[i] += maa * ((long) area[i]);
            }
            grnocl = old_grnocl;
            old_grnocl = GraphInvariants.genRanks(invariants, area, false, atno);
        } while (grnocl < old_grnocl && old_grnocl < atno);

        for (int i = 0; i < atno; i++) {
            invariants[i] = area[i];
        }
        return old_grnocl;
    }

    /**
     * Adds double bond cis/trans values to the invariants of both end atoms, then re-ranks. A bond
     * is used only when allLigandRankDiffer holds: its value is transformed to the lowest ranked
     * other neighbour at each end, added to both ends and cleared in bondCTs, so it counts once.
     * Each atom also gets 1 plus maa times its old rank, maa being one more than the largest rank.
     * The loop repeats while the class count grows and is below the atom count; invariants end up
     * holding the final ranks.
     */
    public static int CTInfoToRanks(MoleculeGraph mg, long[] invariants,
                                    int[] area, int old_grnocl,
                                    int[] bondCTs) {
        int grnocl;
        int[][] ctab = mg.getCtab();
        int[][] btab = mg.getBtab();
        int atno = ctab.length;
        do {
            long maa = 0;
            for (int i = 0; i < atno; i++) {
                int[] ligands = ctab[i];
                int[] bonds = btab[i];
                for (int j = 0; j < ligands.length; j++) {
                    int lj = ligands[j];
                    int bi = bonds[lj];
                    if (bondCTs[bi] != 0) {
                        MolBond mb = mg.getBond(bi);
                        if (allLigandRankDiffer(i, lj, ctab, area)) {
                            int lig1 = getSmallestRank(i, lj, ctab, area);
                            int lig2 = getSmallestRank(lj, i, ctab, area);
                            // transformCT takes the reference atom of the node1 side first, so the
                            // two references are swapped when atom i is the node2 end.
                            if (mg.getNode(i) != mb.getNode1()) {
                                int temp = lig1;
                                lig1 = lig2;
                                lig2 = temp;
                            }
                            int mct = mb.transformCT(
                                    mg.getNode(lig1), mg.getNode(lig2),
                                    bondCTs[bi]);

                            bondCTs[bi] = 0;
                            invariants[i] += mct;
                            invariants[lj] += mct;

                        }
                    }
                }
                invariants[i] += 1;
                if (area[i] > maa) {
                    maa = area[i];
                }
            }
            maa += 1;
            for (int i = 0; i < atno; i++) {
                invariants[i] += maa * ((long) area[i]);
            }
            grnocl = old_grnocl;
            old_grnocl = GraphInvariants.genRanks(invariants, area, false, atno);
        } while (grnocl < old_grnocl && old_grnocl < atno);

        for (int i = 0; i < atno; i++) {
            invariants[i] = area[i];
        }
        return old_grnocl;
    }

    /**
     * Same refinement as breakTies with other weights: 3 for single, 6 for double, 9 for triple, 4
     * for aromatic and 0 for other types.
     */
    public static int bondInfoToRanks(MoleculeGraph mg, long[] invariants,
                                      int[] area, int old_grnocl,
                                      int[] bondCTs) {
        int grnocl;
        int[][] ctab = mg.getCtab();
        int[][] btab = mg.getBtab();
        int atno = ctab.length;
        do {
            long maa = 0;
            for (int i = 0; i < atno; i++) {
                int[] ligands = ctab[i];
                int[] bonds = btab[i];
                long inv = 0;
                for (int j = 0; j < ligands.length; j++) {
                    int lj = ligands[j];
                    int bondType = mg.getBond(bonds[lj]).getType();
                    int mo = bondType == 4 ? 4 :
                        bondType <= 3 ? 3 * bondType : 0;
                    inv += (long) (mo * area[lj]);
                }
                if (inv > maa) {
                    maa = inv;
                }
                invariants[i] = inv;
            }
            maa += 1;
            for (int i = 0; i < atno; i++) {
                invariants[i] += maa * ((long) area[i]);
            }
            grnocl = old_grnocl;
            old_grnocl = GraphInvariants.genRanks(invariants, area, false, atno);
        } while (grnocl < old_grnocl && old_grnocl < atno);

        for (int i = 0; i < atno; i++) {
            invariants[i] = area[i];
        }
        return old_grnocl;
    }

    /**
     * Tells whether both ends of the bond have distinguishable other neighbours. An end with more
     * than three neighbours, or whose two other neighbours share a rank, gives false. An end with
     * one other neighbour counts as distinct, since rank2 stays Integer.MIN_VALUE; an end with no
     * other neighbour leaves both at that value and gives false.
     */
    static boolean allLigandRankDiffer(int lig1, int lig2, int[][] ctab,
                                       int[] area) {
        int[] ligands = ctab[lig1];
        int ligNo = ligands.length;
        if (ligNo > 3) {
            return false;
        }

        // check if the other ligands have different ranks
        int rank1, rank2;
        rank1 = rank2 = Integer.MIN_VALUE;
        for (int i = 0; i < ligNo; i++) {
            if (ligands[i] == lig2) {
                continue;
            }
            if (rank1 == Integer.MIN_VALUE) {
                rank1 = area[ligands[i]];
            } else {
                rank2 = area[ligands[i]];
            }
        }
        if (rank1 == rank2) {
            return false;
        }

        ligands = ctab[lig2];
        ligNo = ligands.length;
        if (ligNo > 3) {
            return false;
        }

        // check if the other ligands have different ranks
        rank1 = rank2 = Integer.MIN_VALUE;
        for (int i = 0; i < ligNo; i++) {
            if (ligands[i] == lig1) {
                continue;
            }
            if (rank1 == Integer.MIN_VALUE) {
                rank1 = area[ligands[i]];
            } else {
                rank2 = area[ligands[i]];
            }
        }
        if (rank1 == rank2) {
            return false;
        }

        return true;
    }

    /**
     * Returns the neighbour of the centre atom with the smallest rank.
     * @param centre the centre atom
     * @param shunning the ligand to be skipped
     * @param ctab connection table
     * @param area atom ranks
     * @return the ligand with the smallest rank
     */
    static int getSmallestRank(int centre, int shunning, int[][] ctab,
                               int[] area) {
        int[] ligands = ctab[centre];
        // Returns -1 when the skipped ligand is the only neighbour; among equal ranks the first
        // one in table order wins.
        int small = Integer.MAX_VALUE;
        int li = -1;
        for (int i : ligands) {
            if (i == shunning) {
                continue;
            }
            if (area[i] < small) {
                small = area[i];
                li = i;
            }
        }
        return li;
    }

    /**
     * Adds parity information of the atoms as additional tie breakers to the
     * atom ranks and refines the ranks until they do not change.
     * @param mg The graph of the molecule
     * @param invariants input of genRanks, atom count long vector
     * @param area atom ranks, changed by this method
     * @param parities local parities of the atoms, modified by this method
     * @param ctab graph connectivity table
     * @param btab bond connectivity table
     * @return the number of ranks
     */
    static int addParityInfoToRanks(MoleculeGraph mg,
                                    long[] invariants, int[] area, int[] parities,
                                    int[][] ctab, int[][] btab) {
        int atoms = ctab.length;

        long[] pz = GraphInvariants.getPrimeNumbers(atoms);
        // area is first ranked from the given invariants, acl being the number of classes; each
        // round then replaces the invariants by products of primes indexed by neighbour ranks,
        // which depend on the set of neighbour ranks and not on their order.
        int acl = GraphInvariants.genRanks(invariants, area, false, atoms);

        int[] area2 = new int[atoms];
        boolean modified;
        do {
            for (int i = 0; i < atoms; i++) {
                if (area[i] != -1) {
                    int[] lig = ctab[i];
                    int len = lig.length;
                    long ri = 1;

                    for (int j = 0; j < len; j++) {
                        int k = lig[j];
                        if (area[k] != -1) {
                            ri *= pz[area[k]];
                        }
                    }
                    // A pending parity is used as soon as the neighbour ranks decide it: the
                    // parity in rank order multiplies in pz[1] for 0x10 or pz[2] otherwise, and it
                    // is cleared so it is applied only once.
                    if (parities[i] != 0) {
                        int parcon = parityConversion(lig[0], lig[1], lig[2],
                            len == 3 ? Integer.MAX_VALUE : lig[3],
                            area, mg);

                        if (parcon != 0) {
                            int ps = parcon == 1 ? parities[i] :
                                parities[i] ^ 0x30;
                            ri *= pz[ps == 0x10 ? 1 : 2];

                            parities[i] = 0;
                        }
                    }
                    invariants[i] = ri;
                }
            }

            // split every rank class by the new invariants
            int newRanks = 0;
            for (int i = 0; i < atoms; i++) {
                area2[i] = -1;
            }
            // Inside each old rank atoms are peeled off in rising invariant order, each peel
            // giving the next new rank, so the order between old classes is kept. Example: rank 0
            // holding atoms with invariants 15, 10 and 10 gives new rank 0 to both 10s and rank 1
            // to the 15.
            for (int rank = 0; rank < acl; rank++) {
                int count;
                do {
                    count = 0;
                    long min = Long.MAX_VALUE;
                    for (int i = 0; i < atoms; i++) {
                        if (area2[i] == -1 && area[i] == rank) {
                            count++;
                            if (invariants[i] < min) {
                                min = invariants[i];
                            }
                        }
                    }
                    if (count != 0) {
                        for (int i = 0; i < atoms; i++) {
                            if (area[i] == rank && invariants[i] == min) {
                                area2[i] = newRanks;
                            }
                        }
                        newRanks++;
                    }
                } while (count != 0);
            }

            // The loop repeats while any rank changed, since new ranks change the prime products
            // of the neighbours.
            modified = false;
            for (int i = 0; i < atoms && !modified; i++) {
                modified = area2[i] != area[i];
            }
            System.arraycopy(area2, 0, area, 0, atoms);
            acl = newRanks;
        } while (modified);
        return acl;
    }

    /**
     * Compares the permutation sign of the ligands by atom index with their sign by rank: 1 for
     * the same sign, -1 for opposite, 0 when paritySign gives 0 for either order. Explicit
     * hydrogens and a missing fourth ligand become Integer.MAX_VALUE in both orders, so they sort
     * last in each.
     */
    static int parityConversion(int lg1, int lg2, int lg3, int lg4,
                                int[] area, MoleculeGraph mg) {
        lg1 = isHydrogen(mg.getAtom(lg1)) ? Integer.MAX_VALUE : lg1;
        lg2 = isHydrogen(mg.getAtom(lg2)) ? Integer.MAX_VALUE : lg2;
        lg3 = isHydrogen(mg.getAtom(lg3)) ? Integer.MAX_VALUE : lg3;
        lg4 = lg4 == Integer.MAX_VALUE ?
            lg4 : isHydrogen(mg.getAtom(lg4)) ? Integer.MAX_VALUE : lg4;

        int parity = MolAtom.paritySign(lg1, lg2, lg3, lg4);

        if (parity == 0) {
            return 0;
        }

        int pc = MolAtom.paritySign(
            lg1 == Integer.MAX_VALUE ? Integer.MAX_VALUE : area[lg1],
            lg2 == Integer.MAX_VALUE ? Integer.MAX_VALUE : area[lg2],
            lg3 == Integer.MAX_VALUE ? Integer.MAX_VALUE : area[lg3],
            lg4 == Integer.MAX_VALUE ? Integer.MAX_VALUE : area[lg4]);

        if (pc == 0) {
            return 0;
        }

        if (parity == pc) {
            return 1;
        } else {
            return -1;
        }
    }

    //SMILES string generator

    private int[] originalQueryAromaticity = null;
    /**
     * Per bond, true when rearrangeQueryBondString flipped its query string;
     * originalQueryAromaticity, just above, keeps each atom's query aromaticity from before the
     * export, since SMARTS output may change it.
     */
    private boolean[] flipQueryString = null;
    /**
     * True for CX output: atom checks then use CxsmilesExport.canBeDescribedByCxSmarts; convert
     * sets it to false.
     */
    boolean cx = false;

    /**
     * Walks the graph depth first in rank order and fills smilesAtoms, replacing each read
     * invariant in flags with the output flags of that position: aromaticity, branch and fragment
     * boundaries, fragment group marks and the bond type to the next written atom. Ring closures
     * are collected as atom pairs and numbered at the end. In SMARTS output it may set query
     * aromaticity 3 on atoms, the previous values being saved for restoreMolecule.
     */
    private int determineSmilesAtomOrder(long[] flags, int[][] bonds) {
        MoleculeGraph mol = molecule;
        int[][] ctab = origCtab;
        int atno = ctab.length;
        originalQueryAromaticity = new int[atno];
        int[] btab2 = origBtab2;
        int i = 0;
        int l = 0;
        int se = 0;
        // closures is a flat list of atom pairs whose used length is l; ser maps an atom to its
        // output position, ins marks placed atoms and dummy is scratch for the ring search.
        int[] closures = new int[2 * atno * (atno - 1)];
        int[] stack = new int[atno];
        boolean[] dummy = new boolean[atno];
        boolean[] ins = new boolean[atno];
        int[] ser = new int[atno];
        int[] area = new int[atno];
        boolean fragment = true;
        canonicalize(flags, area);
        int k;
        // startingIndex, when in range, picks only the first atom; later fragments start from the
        // lowest ranked unplaced atom.
        if (startingIndex >= 0 && startingIndex < molecule.getAtomCount()) {
            k = startingIndex;
        } else {
            k = findSmallestRankUnvisitedAtom(area, ins);
        }
        while (i < atno && k != -1) {
            smilesAtoms[i] = k;
            flags[i] = 0;
            MolAtom curAtom = molecule.getAtom(k);

            // Fragments with query property c above 0 are grouped: F_BEGINCLG is set only on the
            // first atom of a fragment and only when the previous fragment closed its group or no
            // group was open.
            int frag = curAtom.getQPropAsInt("c");
            if (frag > 0 && fragment) {
                flags[i] |= F_BEGINCLG;
            }
            int queryAromaticity = curAtom.getQueryAromaticity();
            originalQueryAromaticity[k] = queryAromaticity;
            boolean hasQueryAromaticBond = false;
            // Aromaticity comes from the bonds unless query aromaticity is 2 or 3. SMILES output
            // stops at the first aromatic bond, while SMARTS output keeps scanning to notice
            // single-or-aromatic and double-or-aromatic bonds.
            if (queryAromaticity != 2 &&
                queryAromaticity != 3) {
                int[] atomBonds = ctab[k];
                for (int z = atomBonds.length - 1; z >= 0; z--) {
                    int btype = btab2[k * atno + atomBonds[z]] & TYPE_MASK;
                    if (btype == AROMATIC) {
                        flags[i] |= F_AROMATIC;
                        if (!querySmarts) {
                            break;
                        }
                    } else if (btype == SINGLE_OR_AROMATIC ||
                            btype == DOUBLE_OR_AROMATIC) {
                        hasQueryAromaticBond = true;
                    }
                }
            }

            // redAtom is decided before masking with 0x7f, which maps 238 to 110 and leaves
            // numbers below 128 unchanged.
            int actAtno = curAtom.getAtno();
            boolean redAtom = actAtno == 238;
            actAtno = actAtno & 0x7f;
            // The hydrogen estimate h starts from the absolute value of oxstateOf(atno, 0), or 4
            // when the element has no oxidation states, minus half the doubled bond sum (with the
            // query any-bond correction) and the charge. Example: 4 with two single bonds, ts 4,
            // and no charge gives h = 2.
            int val = MolAtom.numoxstatesOf(actAtno & 0x7f) > 0 ?
                Math.abs(MolAtom.oxstateOf(actAtno, 0)) : 4;

            int ts = curAtom.twicesumbonds(true, false) +
                getQueryBondCount(curAtom);
            int charge = curAtom.getCharge();
            int h = val - ts / 2 - charge;
            // In SMARTS output an X property replaces the estimate by X minus the H count minus
            // the bond count, values above 1 becoming 3; a valence property then overrides that
            // with valence - ts / 2.
            if (querySmarts) {
                int X = curAtom.getQPropAsInt("X");
                int hcount = curAtom.getImplicitHcount();
                if (X >= 0) {
                    h = X - hcount - curAtom.getBondCount();
                    h = h > 1 ? 3 : h;
                }
                int valence = curAtom.getValenceProp();
                if (valence >= 0) {
                    h = valence - ts / 2;
                }
            }
            // N, O and S get one more, which can push them over the threshold tested next.
            if (actAtno == 7 || actAtno == 8 || actAtno == 16) {
                h++;
            }
            // In SMARTS output an atom with no query aromaticity, not aromatic by bonds, without
            // query string and not numbered 113 gets query aromaticity 3 when h exceeds 2, it has
            // a query aromatic bond, or its number is 112; atoms numbered 238 are left alone.
            if (querySmarts && !redAtom && queryAromaticity == 0 &&
                (flags[i] & F_AROMATIC) == 0 &&
                curAtom.getQuerystr() == null && actAtno != 113
                && (h > 2 || hasQueryAromaticBond || actAtno == 112)) {
                curAtom.setQueryAromaticity(3);
            }

            // The atom is placed: ser and ins are updated before its unvisited neighbours are
            // counted.
            ser[k] = i;
            ins[k] = true;
            int uian = countUnvisitedNeighbors(ctab[k], ins);
            // A leaf with no open branch ends a fragment. Example with c values 1, 1, 0: the first
            // fragment opens a group, the second shares it since frag equals nfl, and the boundary
            // to the third closes it, giving (A.B).C.
            if (uian == 0) {
                if (se <= 0) {
                    int nfl = 0;
                    // For the last atom nfl stays 0, so a group still open is closed at the end of
                    // the string.
                    if (i != atno - 1) {
                        flags[i] |= F_ENDFRAG;
                        k = findSmallestRankUnvisitedAtom(area, ins);
                        nfl = mol.getAtom(k).getQPropAsInt("c");
                    }
                    if (frag != nfl) {
                        fragment = true;
                        if (frag > 0) {
                            flags[i] |= F_ENDCLG;
                        }
                    } else {
                        fragment = false;
                    }
                    i++;
                    continue;
                }
                // A leaf inside a branch ends it; the walk returns to the branch root taken from
                // stack, and the next atom is chosen among the root's neighbours.
                flags[i] |= F_ENDBRANCH;
                se--;
                k = stack[se];
            }

            int h3 = findSmallestRankUnvisitedAtom(area, ins, ctab[k]);
            // If no unvisited neighbour is left the loop repeats with the same i and k.
            if (h3 == -1) {
                continue;
            }
            fragment = false;
            int cs = k;
            int prevL = l;
            // findUnvisitedRing looks for another unvisited neighbour of cs that reaches h3
            // through unvisited atoms, which puts cs, h3 and that neighbour on a common cycle.
            int ring = findUnvisitedRing(cs, h3, ins, dummy);
            if (ring != -1) {
                int bi = btab2[cs * atno + ring] & TYPE_MASK;
                // When the bond to the ring partner is double or triple the two swap roles: that
                // bond becomes the chain bond and the lower ranked neighbour becomes the ring
                // closure partner.
                if (bi == 2 || bi == 3) { //swap
                    int temp = h3;
                    h3 = ring;
                    ring = temp;
                }
                l = pushRings(cs, ring, h3, l, closures, ins, dummy);
            }
            // ringNum counts the closures just recorded; more than one unvisited neighbour beyond
            // them means a branch. Example: three unvisited neighbours, one of them a closure
            // partner, give 3 - 1 = 2, so cs is pushed as a branch root; two neighbours with one
            // closure open no branch.
            int ringNum = (l - prevL) / 2;
            int sens = countUnvisitedNeighbors(ctab[cs], ins);
            if (sens - ringNum > 1) {
                flags[i] |= F_BEGINBRANCH;
                stack[se++] = cs;
            }

            // A closure recorded earlier between cs and h3 is dropped, since that bond is now
            // written as a chain bond.
            l = removeRingClosure(closures, l, cs, h3);
            // The bond type to the next atom is stored plus one at BOND_SHIFT, so an any bond of
            // type 0 differs from no bond; a double bond stores 3 << 6 = 192, and
            // generateSmilesString subtracts the 1 again.
            flags[i] |= (long) ((btab2[cs * atno + h3] & TYPE_MASK) + 1 << BOND_SHIFT);
            k = h3;
            
            i++;
            
        }
        // Duplicate closure pairs are removed; ring numbers are only assigned when every atom was
        // placed.
        l = removeSuperfluousRings(closures, l);
        if (i == atno) {
            closeRings(l, closures, bonds, btab2, ser);
        }
        return i;
    }

    /**
     * Writes the string from smilesAtoms and atomFlags position by position: an optional group
     * parenthesis, the atom symbol with a leading direction mark, ring closure digits with their
     * bond symbols, branch and fragment punctuation, then the bond to the next atom. stack holds
     * the positions of open branch roots, since after a branch the next atom bonds to its root.
     */
    void generateSmilesString(int[] stack, int[][] ringAtomsTab) throws MolExportException {
        MoleculeGraph mol = molecule;
        boolean wrpar = wrparEnabled;
        boolean wrdbs = wrdbsEnabled;
        int atno = smilesAtoms.length;
        int se = 0;
        for (int i = 0; i < atno; i++) {
            int smi_i = smilesAtoms[i];
            MolAtom curAtom = mol.getAtom(smi_i);
            int curAtomAtno = curAtom.getAtno();
            long flag = atomFlags[i];
            boolean curAromatic = (flag & F_AROMATIC) != 0;
            int aromatic = 0;
            // Fragment group parentheses exist only in SMARTS; SMILES output throws here.
            if ((flag & F_BEGINCLG) != 0) {
                if (!querySmarts) {
                    throwMolExportExceptionSMILES(mol);
                }
                stringBuffer.append('(');
            }
            // Simplest form writes the bare element symbol, lowercase when aromatic, and nothing
            // for atom numbers of 0 or less; ring digits and bonds are still written further down.
            if (simplestForm) {
                if (curAtomAtno > 0) {
                    String symbol = MolAtom.symbolOf(curAtomAtno);
                    if (curAromatic) {
                        symbol = symbol.toLowerCase();
                    }
                    stringBuffer.append(symbol);
                }
            } else {
                // Atoms that cannot be described end the export with MolExportException: in SMARTS
                // output unless forced, otherwise through canBeDescribedBySmiles.
                if (querySmarts && !forceQuerySmarts &&
                        !(cx ? CxsmilesExport.canBeDescribedByCxSmarts(curAtom) :
                            canBeDescribedBySmarts(curAtom))) {
                    throwMolExportExceptionSMARTS(mol);
                } else if (!(querySmarts) &&
                        !canBeDescribedBySmiles(curAtom, forceQuerySmarts, cx)) {
                    throwMolExportExceptionSMILES(mol);
                }

                // Atomic numbers 5-9, 15-17, 35 and 53 are the SMILES organic subset B, C, N, O,
                // F, P, S, Cl, Br and I, which may be written without brackets; 112 and 117 also
                // qualify.
                boolean useSymbolWithoutBrackets = (curAtomAtno >= 5 && curAtomAtno < 10) ||
                        (curAtomAtno >= 15 && curAtomAtno < 18) ||
                        (curAtomAtno == 35 || curAtomAtno == 53 || curAtomAtno == 112
                            || curAtomAtno == 117);

                // Radicals and valence errors need brackets.
                useSymbolWithoutBrackets =
                        useSymbolWithoutBrackets && curAtom.getRadical() == 0 &&
                                !curAtom.hasValenceError();
                // In SMILES output a non-aromatic N or P is written bare only with valence 3 or 5,
                // and S only with valence 2, 4 or 6, the standard valences of the organic subset.
                if (!querySmarts && useSymbolWithoutBrackets && !curAromatic &&
                        (curAtomAtno == 7 || curAtomAtno == 15 ||
                            curAtomAtno == 16)) {
                    int valenceSum = curAtom.getValence();
                    if ((curAtomAtno == 15 || curAtomAtno == 7) && valenceSum != 3 &&
                        valenceSum != 5) {
                        useSymbolWithoutBrackets = false;
                    }
                    if (curAtomAtno == 16 && valenceSum != 2 &&
                        valenceSum != 4 && valenceSum != 6) {
                        useSymbolWithoutBrackets = false;
                    }
                }

                String symbol;
                // Atom numbers 112 and 117 are written as A in SMARTS and * in SMILES.
                if (curAtomAtno == 112 || curAtomAtno == 117) {
                    symbol = querySmarts ? "A" : "*";
                } else {
                    symbol = MolAtom.symbolOf(curAtomAtno);
                }

                aromatic = curAtom.getQueryAromaticity();
                // Aromatic by bonds without query aromaticity: in SMILES output aromatic N, P, As
                // or B with implicit hydrogens need brackets, as in [nH]; atoms numbered 110 or
                // 238 get query aromaticity 1 instead, which restoreMolecule undoes; other symbols
                // turn lowercase, 112 and 117 becoming a in SMARTS.
                if (curAromatic && aromatic == 0) {
                    if (((curAtomAtno == 7 || curAtomAtno == 15 ||
                            curAtomAtno == 33 ||
                            curAtomAtno == 5) &&
                            curAtom.getImplicitHcount() != 0) &&
                            !querySmarts) {
                        useSymbolWithoutBrackets = false;
                    } else {
                        if (curAtomAtno == 110 || curAtomAtno == 238) {
                            curAtom.setQueryAromaticity(1);
                        } else if (curAtomAtno == 112 || curAtomAtno == 117) {
                            symbol = querySmarts ? "a" : "*";
                        } else {
                            symbol = symbol.toLowerCase();
                        }
                    }
                } else if (aromatic == 1) {
                    if (curAtomAtno == 112 || curAtomAtno == 117) {
                        symbol = querySmarts ? "a" : "*";
                    } else {
                        symbol = symbol.toLowerCase();
                    }
                } else if (aromatic == 3) {
                    // Query aromaticity 3 writes the atom by number, such as [#6] for carbon,
                    // leaving aromaticity open; 112 and 117 become *.
                    if (curAtomAtno == 112 || curAtomAtno == 117) {
                        symbol = "*";
                    } else {
                        symbol = new StringBuffer().append("[#").
                                append(String.valueOf(curAtomAtno)).
                                append("]").toString();
                    }
                }

                // A direction mark for a single bond is written before the atom it leads to: bit 1
                // means a mark, bit 2 '/' rather than a backslash, bit 4 an added '?', accepted
                // only in SMARTS. An explicit '-' just written is replaced by the mark, which also
                // denotes a single bond.
                if (wrdbs) {
                    int limit = dbsActiveAtoms[i];
                    if ((limit & 1) != 0) {
                        int slen = stringBuffer.length();
                        if (slen - 1 > 0 && stringBuffer.charAt(slen - 1) == '-') {
                            stringBuffer.setCharAt(slen - 1, (limit & 2) != 0 ? '/' : '\\');
                        } else {
                            stringBuffer.append((limit & 2) != 0 ? '/' : '\\');
                        }
                        if ((limit & 4) != 0) {
                            if (!querySmarts) {
                                throwMolExportExceptionSMILES(mol);
                            }
                            stringBuffer.append('?');
                        }
                    }
                }
                // Atom flag bits 0xffc0000 are taken as stored parity syntax; the tetrahedral
                // parity for the output order is added when parities are written.
                int paritySyntax = curAtom.getFlags() & 0xffc0000;
                if (wrpar) {
                    paritySyntax |= tetrahedralMol2Smi(smilesAtoms[i],
                                    ringAtomsTab);
                }
                // Charge, mass number, parity and atom map can only be written inside brackets.
                boolean useBrackets = curAtom.getCharge() != 0 || curAtom.getMassno() != 0
                    || paritySyntax != 0 || curAtom.getAtomMap() != 0;
                // Since && binds tighter than ||, the first added case is atom numbers 113 and
                // 114; 110 and 238 match through the low seven bits, and query strings or SMARTS
                // properties other than a also force brackets.
                useBrackets = useBrackets || curAtomAtno > 112 &&
                        curAtomAtno <= 114 ||
                        (curAtomAtno & 127) == 110 ||
                        curAtom.getQuerystr() != null ||
                        curAtom.hasSMARTSPropsExcluding("a");
                // A bare symbol is written only when every bracket reason is absent and the number
                // is up to 109, or 112 or 117.
                if (useSymbolWithoutBrackets &&
                        !useBrackets &&
                        (curAtomAtno <= 109 || curAtomAtno == 112
                        || curAtomAtno == 117
                        )) {
                    stringBuffer.append(symbol);
                } else if (curAtomAtno == 115) {
                    CGraph p = curAtom.getParent();
                    RgMolecule rmol = null;
                    CGraph pp = p != null ? p.getParent() : null;
                    rmol = pp != null && pp instanceof RgMolecule ?
                            (RgMolecule) pp : null;

                    p = pp != null ? pp.getParent() : null;
                    rmol = rmol == null && p != null && p instanceof RgMolecule ?
                            (RgMolecule) p : rmol;
                    if (rmol == null) {
                        if (!querySmarts) {
                            stringBuffer.append("[*]");
                        } else {
                            stringBuffer.append("[$([#1,*])]");
                        }
                    } else {
                        int idx = rmol.findRgroupIndex(curAtom.getRgroup());
                        int ipno = idx >= 0 ? rmol.getRgroupMemberCount(idx) : 0;
                        if (ipno > 0) {
                            stringBuffer.append('[');

                            for (int ii = 0; ii < ipno; ii++) {
                                stringBuffer.append("$(");
                                stringBuffer.append(rmol.getRgroupMember(idx, ii).toFormat(
                                    "smarts"));
                                if (ii < ipno - 1) {
                                    stringBuffer.append("),");
                                }
                            }
                            stringBuffer.append(")]");
                        } else if (!querySmarts) {
                            stringBuffer.append("[*]");
                        } else {
                            stringBuffer.append("[$([#1,*])]");
                        }
                    }
                } else if (curAtomAtno != 111) {
                    // Number 0 is written as [#0]; other bracketed atoms come from getAtomSymbol
                    // with option 17 for SMARTS or 1 for SMILES.
                    if (curAtomAtno == 0) {
                        stringBuffer.append("[#0]");
                    } else if (curAtomAtno == 112 && !useBrackets) {
                        stringBuffer.append(symbol);
                    } else if (querySmarts) {
                        stringBuffer.append(curAtom.getAtomSymbol(17, paritySyntax, null, null));
                    } else {
                        stringBuffer.append(curAtom.getAtomSymbol(1, paritySyntax, null, null));
                    }
                }
            }
            // Ring closure digits follow the atom, slots read from the last to the first;
            // tetrahedralMol2Smi numbers closure partners in this same order.
            int[] cs = origBtab2;
            int[][] btab = mol.getBtab();
            int[] rin = ringNumbers[smi_i];
            for (int z = rin.length - 1; z >= 0; z--) {
                int rirx = rin[z];
                if (rirx == -1) {
                    continue;
                }
                int atomind = ringAtomsTab[smi_i][z];
                int bi = cs[smi_i * atno + atomind];
                int btype = bi & TYPE_MASK;
                MolAtom pieAtom = mol.getAtom(atomind);
                int queryAromaticity2 = pieAtom.getQueryAromaticity();
                String bstring = mol.getBond(btab[smi_i][atomind]).getQuerystr();

                // An explicit bond symbol is needed when a SMARTS query string sits on either
                // atom, or when an aromatic bond touches atom number 112.
                boolean newbon = (querySmarts && (curAtom.getQuerystr() != null || pieAtom.getQuerystr() != null));
                newbon = newbon | (btype == AROMATIC && (curAtomAtno == 112 || pieAtom.getAtno() == 112));
                if (newbon) {
                    appendBond(stringBuffer, bi, bstring, querySmarts, mol);
                }
                // Apart from single and aromatic bonds, closure bonds carry their symbol, except a
                // single-or-aromatic bond between two atoms of query aromaticity 3.
                if (btype != 1 && btype != AROMATIC &&
                    !(btype == SINGLE_OR_AROMATIC &&
                    aromatic == 3 &&
                    queryAromaticity2 == 3)) {
                    appendBond(stringBuffer, bi, bstring, querySmarts, mol);
                }
                // A single closure between two aromatic atoms needs '-', or it would be read as
                // aromatic; otherwise a direction mark from dbsActiveRingNumbers may be written.
                if (btype == 1) {
                    if (curAromatic && (atomFlags[ctab2smi[atomind]] & F_AROMATIC) != 0) {
                        stringBuffer.append('-');
                    } else if (wrdbs) {
                        int rilim = dbsActiveRingNumbers[i][z];

                        if ((rilim & 1) != 0) {
                            stringBuffer.append(((rilim & 2) != 0) ? '/' : '\\');
                            if ((rilim & 4) != 0) {
                                if (!querySmarts) {
                                    throwMolExportExceptionSMILES(mol);
                                }
                                stringBuffer.append('?');
                            }
                        }
                    }
                }

                // Ring numbers from 10 up take the % prefix: 12 is written %12.
                if (rirx >= 10) {
                    stringBuffer.append('%');
                }
                stringBuffer.append(rirx);
            }
            int next = i + 1;
            int nextAtom = next < atno ? smilesAtoms[next] : -1;
            // Bond type to the next atom: >> binds tighter than &, so bits 6 to 8 are read and the
            // stored plus one removed; 192 gives 2, a double bond.
            int prevBondType = (int) (flag >> BOND_SHIFT & 7L) - 1;
            boolean bondWritten = false;
            // End of a branch: ')' is written, and in simplest form an empty '()' pair is dropped.
            if ((flag & F_ENDBRANCH) != 0) {
                stringBuffer.append(')');
                if (simplestForm) {
                    int len = stringBuffer.length();
                    if (stringBuffer.charAt(len - 2) == '(') {
                        stringBuffer.setLength(len - 2);
                    }
                }
                // branchRoot is the position the next atom bonds to. A single bond between two
                // aromatic atoms across the branch end needs '-' or the mark from dbsActiveAtoms
                // of this position; bondWritten prevents a second symbol below.
                int branchRoot = stack[se - 1];
                if (prevBondType == 1 && nextAtom != -1 &&
                    (flag & F_BEGINBRANCH) == 0 &&
                    (atomFlags[i + 1] & atomFlags[branchRoot] & F_AROMATIC) != 0) {

                    if (wrdbs) {
                        int limit3 = dbsActiveAtoms[i];
                        if ((limit3 & 1) != 0) {
                            stringBuffer.append(((limit3 & 2) != 0) ? '/' : '\\');
                            if ((limit3 & 4) != 0) {
                                if (!querySmarts) {
                                    throwMolExportExceptionSMILES(mol);
                                }
                                stringBuffer.append('?');
                            }
                        } else {
                            stringBuffer.append('-');
                        }
                    } else {
                        stringBuffer.append('-');
                    }
                    bondWritten = true;
                }
            }
            // Closing a fragment group is accepted only in SMARTS.
            if ((flag & F_ENDCLG) != 0) {
                if (!querySmarts) {
                    throwMolExportExceptionSMILES(mol);
                }
                stringBuffer.append(')');
            }
            if (nextAtom == -1) {
                return;
            }
            // A fragment end writes '.' and no bond.
            if ((flag & F_ENDFRAG) != 0) {
                stringBuffer.append('.');
                continue;
            }
            // Opening a branch pushes this position as its root; a position that also ends a
            // branch keeps the previous root by duplicating the top of the stack.
            if ((flag & F_BEGINBRANCH) != 0) {
                stringBuffer.append('(');
                if ((flag & F_ENDBRANCH) == 0) {
                    stack[se++] = i;
                } else {
                    stack[se] = stack[se - 1];
                    se++;
                }
            }
            int atomIdxs;
            // After a branch the bond to write starts at the branch root, so curAtom and its
            // aromaticity switch to the root before the lookup, and the stack is popped.
            if ((flag & F_ENDBRANCH) != 0) {
                if ((se - 1) >= 0) {
                    atomIdxs = stack[se - 1];
                } else {
                    atomIdxs = stack[se];
                }
                se--;
                smi_i = smilesAtoms[atomIdxs];
                curAtom = mol.getAtom(smi_i);
                curAromatic = (atomFlags[atomIdxs] & F_AROMATIC) != 0;
                aromatic = curAtom.getQueryAromaticity();
            } else {
                atomIdxs = i;
            }
            int b0 = cs[smi_i * atno + nextAtom];
            int btype = b0 & TYPE_MASK;
            String bstring = mol.getBond(btab[smi_i][nextAtom]).
                    getQuerystr();
            MolAtom pieAtom = mol.getAtom(nextAtom);
            boolean newbon = (querySmarts && (curAtom.getQuerystr() != null ||
                    pieAtom.getQuerystr() != null));
            newbon = newbon | (btype ==
                    AROMATIC && (curAtomAtno ==
                    112 || pieAtom.getAtno() == 112));
            if (newbon) {
                appendBond(stringBuffer, b0, bstring, querySmarts, mol);
            } else {
                boolean nextAromatic = (atomFlags[next] & F_AROMATIC) != 0;
                int aromatic2 = pieAtom.getQueryAromaticity();
                int bi = origBtab[smilesAtoms[atomIdxs]][nextAtom];
                int smiBi = smilesBondIdx[bi];
                boolean ringbond;
                if (wrdbsEnabled) {
                    ringbond = (dbsActiveBonds[smiBi][0] & FRING) != 0;
                } else {
                    ringbond = this.ringbond[bi];
                }
                boolean directional = wrdbsEnabled && (dbsActiveAtoms[next] & 1) != 0;
                // A single bond symbol is written when bits other than the type are set, or when
                // both atoms count as aromatic (by bonds, or by query aromaticity other than 0 and
                // 2), no direction mark follows and no '-' was already written.
                if (btype == 1 &&
                    (b0 != 1 || (curAromatic || aromatic > 0 && aromatic != 2) &&
                        (nextAromatic || aromatic2 > 0 && aromatic2 != 2) &&
                        !directional && !bondWritten)) {
                    appendBond(stringBuffer, b0, bstring, querySmarts, mol);
                }
                // An aromatic bond stays implicit only when it is a ring bond between two aromatic
                // atoms with no other bits.
                if (btype == AROMATIC &&
                    (!ringbond || !curAromatic || !nextAromatic || b0 != AROMATIC)) {
                    appendBond(stringBuffer, b0, bstring, querySmarts, mol);
                }
                // A single-or-aromatic bond stays implicit only when it has no other bits and both
                // atoms are aromatic or have query aromaticity 1 or 3, which matches what an
                // implicit SMARTS bond means there.
                if (btype == SINGLE_OR_AROMATIC &&
                    (b0 != SINGLE_OR_AROMATIC ||
                        !curAromatic && aromatic != 1 && aromatic != 3 ||
                        !nextAromatic && aromatic2 != 1 && aromatic2 != 3)) {
                    appendBond(stringBuffer, b0, bstring, querySmarts, mol);
                }
                // Any, double, triple, single-or-double and double-or-aromatic bonds are always
                // written.
                if (btype == ANYBOND || btype == 2 || btype == 3 ||
                    btype == SINGLE_OR_DOUBLE || btype == DOUBLE_OR_AROMATIC) {
                    appendBond(stringBuffer, b0, bstring, querySmarts, mol);
                }

            }
        }
    }

    /**
     * Writes one bond symbol. A bond with a query string writes it verbatim and then fails in
     * SMILES output. Types outside single to aromatic and the geometry bits 0x200 and 0x400 also
     * fail in SMILES output; in SMARTS the bits become @ for ring bond and !@ for non-ring bond,
     * repeated before each alternative.
     */
    void appendBond(StringBuffer sb, int bi, String bstring, boolean querySmarts, MoleculeGraph mol) throws MolExportException {
        if ((bi & QUERY_STR) == QUERY_STR) {
            sb.append(bstring);
            if (!querySmarts) {
                throwMolExportExceptionSMILES(mol);
            }
            return;
        }
        int btype = bi & TYPE_MASK;
        if ((btype > 4 || btype < 1) && !querySmarts) {
            throwMolExportExceptionSMILES(mol);
        }
        // Example: single-or-double with 0x200 gives @-,@=; an any bond with geometry writes only
        // @ or !@, since ~ is skipped then.
        int bo_geometry = bi & 0x600;
        if (bo_geometry != 0 && !querySmarts) {
            throwMolExportExceptionSMILES(mol);
        }
        if (bo_geometry == 0x200) {
            sb.append("@");
        } else if (bo_geometry == 0x400) {
            sb.append("!@");
        }
        if (btype == 1) {
            sb.append("-");
        } else if (btype == 2) {
            sb.append("=");
        } else if (btype == 3) {
            sb.append("#");
        } else if (btype == AROMATIC) {
            sb.append(":");
        } else if (btype == ANYBOND && bo_geometry == 0) {
            sb.append("~");
        } else if (btype == SINGLE_OR_DOUBLE) {
            sb.append("-,");
            if (bo_geometry == 0x200) {
                sb.append("@");
            } else if (bo_geometry == 0x400) {
                sb.append("!@");
            }
            sb.append("=");
        } else if (btype == SINGLE_OR_AROMATIC) {
            sb.append("-,");
            if (bo_geometry == 0x200) {
                sb.append("@");
            } else if (bo_geometry == 0x400) {
                sb.append("!@");
            }
            sb.append(":");
        } else if (btype == DOUBLE_OR_AROMATIC) {
            sb.append("=,");
            if (bo_geometry == 0x200) {
                sb.append("@");
            } else if (bo_geometry == 0x400) {
                sb.append("!@");
            }
            sb.append(":");
        }
    }

//utility methods

    int[] getSmilesAtomOrder() {
        // Same array as getOriginalAtomIndexes, not a copy.
        return smilesAtoms;
    }

    /**
     * Records the closure pair (cs, k) and, for every other unvisited neighbour of cs except h3
     * that also closes a cycle through cs, the pair (cs, neighbour); returns the new used length.
     */
    private int pushRings(int cs, int k, int h3, int l, int[] closures,
                          boolean[] ins, boolean[] dummy) {
        closures[l++] = cs;
        closures[l++] = k;
        int[] lig = origCtab[cs];
        for (int j = 0; j < lig.length; j++) {
            int rit = lig[j];
            if ((rit != h3 && rit != k) && (!ins[rit] &&
                findUnvisitedRing(cs, rit, ins, dummy) >= 0)) {
                closures[l++] = cs;
                closures[l++] = rit;
            }
        }
        return l;
    }

    /**
     * Removes every pair (cs, h3) from the list, scanning from the end and shifting later pairs
     * left; l shrinks by two per removal.
     */
    private int removeRingClosure(int[] closures, int l, int cs, int h3) {
        int lim = l;
        while (lim >= 2) {
            int rilim = closures[--lim];
            int itk = closures[--lim];
            if (itk == cs && rilim == (h3)) {
                l -= 2;
                System.arraycopy(closures, lim + 2, closures, lim, l - lim);
            }
        }
        return l;
    }

    /**
     * For each pair, scanning from the end, an identical pair earlier in the list makes the later
     * copy go; the inner break removes it only once.
     */
    private int removeSuperfluousRings(int[] closures, int l) {
        int lim = l;
        while (lim >= 2) {
            int rilim = closures[--lim];
            int i = closures[--lim];
            int lim2 = lim;
            while (lim2 >= 2) {
                int itk = closures[--lim2];
                int shi = closures[--lim2];
                if (shi == i && itk == rilim) {
                    l -= 2;
                    System.arraycopy(closures, lim + 2, closures, lim, l - lim);
                    break;
                }
            }
        }
        return l;
    }

    /**
     * Assigns ring numbers to the remaining pairs, last pair first, counting roi down so the first
     * recorded pair gets 1. Each of the two atoms gets the number in its first free slot and the
     * other atom as partner in bonds, which is ringAtoms. When the second atom already had a
     * filled slot, fixUniqueness may swap numbers.
     */
    private void closeRings(int l, int[] closures, int[][] bonds,
                            int[] btab2, int[] ser) {

        int[][] ringNumbers2 = ringNumbers;
        for (int roi = l / 2; roi > 0; roi--) {
            int cs = closures[--l];
            int h3 = closures[--l];
            int r1 = ser[cs];
            int r2 = ser[h3];

            int[] ringCandidates = ringNumbers2[cs];
            int k1 = 0;
            while (k1 < ringCandidates.length && ringCandidates[k1] != -1) {
                k1++;
            }
            ringCandidates[k1] = roi;
            bonds[cs][k1] = h3;

            ringCandidates = ringNumbers2[h3];
            int k2 = 0;
            while (k2 < ringCandidates.length && ringCandidates[k2] != -1) {
                k2++;
            }
            ringCandidates[k2] = roi;
            bonds[h3][k2] = cs;

            if (k2 == 0) {
                continue;
            }

            fixUniqueness(r1, k1, r2, k2, bonds);
        }
    }

    /**
     * Swaps ring closure numbers so that the ring numbers of an atom stay
     * consistent with the closures opened by the atoms between the two
     * anchors.
     * @param r1 SMILES position of the first anchor
     * @param k1 ring number slot of the first anchor
     * @param r2 SMILES position of the second anchor
     * @param k2 ring number slot of the second anchor
     * @param ringAtomsTab ring partner atoms of the ring number slots
     */
    private void fixUniqueness(int r1, int k1, int r2, int k2,
                               int[][] ringAtomsTab) {
        int[][] rns = ringNumbers;
        int a2 = smilesAtoms[r2];
        // Positions strictly between the two anchors are searched for the number in slot k2 - 1;
        // when found, that number moves to the first anchor, the found slot takes the number of
        // slot k2, and the partners of slots k2 - 1 and k2 swap. The step repeats on lower slots
        // down to slot 0.
        for (int i = r2 + 1; i < r1; i++) {
            int[] al = rns[smilesAtoms[i]];
            for (int j = 0; j < al.length; j++) {
                int rj = al[j];
                if (rj != -1 && rj == rns[a2][k2 - 1]) {
                    rns[smilesAtoms[r1]][k1] = rns[a2][k2 - 1];
                    al[j] = rns[a2][k2];
                    int t1 = ringAtomsTab[a2][k2 - 1];
                    ringAtomsTab[a2][k2 - 1] = ringAtomsTab[a2][k2];
                    ringAtomsTab[a2][k2] = t1;
                    if(k2 - 1 > 0) {
                        fixUniqueness(r1, k1, r2, k2 - 1, ringAtomsTab);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Returns the unplaced atom with the lowest rank, the lowest index among equals, or -1 when
     * every atom is placed.
     */
    private int findSmallestRankUnvisitedAtom(int[] area, boolean[] ins) {
        int small = 0;
        int smallPoz = -1;
        for (int i = 0; i < area.length; i++) {
            if (!ins[i]) {
                if (smallPoz == -1 || area[i] < small) {
                    small = area[i];
                    smallPoz = i;
                }
            }
        }
        return smallPoz;
    }

    /**
     * Same among the given neighbours only; the start value ins.length + 1 lies above every rank
     * as long as ranks stay below the atom count, and -1 means no unplaced neighbour.
     */
    private int findSmallestRankUnvisitedAtom(int[] area, boolean[] ins, int[] ligands) {
        int small = ins.length + 1;
        int smallPoz = -1;
        for (int j = 0; j < ligands.length; j++) {
            int i = ligands[j];
            if (ins[i]) {
                continue;
            }
            if (area[i] < small) {
                small = area[i];
                smallPoz = i;
            }
        }
        return smallPoz;
    }

    private int countUnvisitedNeighbors(int[] atombonds, boolean[] ins) {
        int suian = 0;
        for (int j = atombonds.length - 1; j >= 0; j--) {
            if (!ins[atombonds[j]]) {
                suian++;
            }
        }
        return suian;
    }

    /**
     * Returns the first unplaced neighbour of atom1, other than atom2, from which atom2 can be
     * reached without passing atom1 or placed atoms, or -1. The visited flags are copied into
     * original_ins for each try, because areConnected marks atoms as it goes.
     */
    private int findUnvisitedRing(int atom1, int atom2, boolean[] ins, boolean[] original_ins) {
        int[] ligands = origCtab[atom1];
        for (int i = 0; i < ligands.length; i++) {
            int lig = ligands[i];
            if (lig != atom2 && !ins[lig]) {
                System.arraycopy(ins, 0, original_ins, 0, ins.length);
                if (areConnected(atom1, lig, atom2, original_ins) == true) {
                    return lig;
                }
            }
        }
        return -1;
    }

    /**
     * Tells whether atom3 can be reached from atom2 without going back
     * to atom1 and without crossing visited atoms.
     * @param atom1 the previous atom of the path
     * @param atom2 the current atom of the path
     * @param atom3 the atom to be reached
     * @param ins flags of the visited atoms, updated by this method
     * @return true if atom3 can be reached
     */
    private boolean areConnected(int atom1, int atom2, int atom3,
                                 boolean[] ins) {
        int[] ligands = origCtab[atom2];
        int len = ligands.length;
        for (int j = 0; j < len; j++) {
            int lig = ligands[j];
            if (lig != atom1 && !ins[lig]) {
                // Atoms are marked before descending, so each is entered at most once per search;
                // the recursion depth can reach the number of unplaced atoms.
                ins[lig] = true;
                if (lig == atom3 || areConnected(atom2, lig, atom3, ins)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds origBtab2: both orders of each bonded pair get the bond flags masked with 0x6e7,
     * keeping the type bits 0-2 and bits 5, 6, 7, 9 and 10; every other entry is -1. Example: in a
     * three-atom graph with a bond between atoms 0 and 2, entries 2 and 6 hold the flags.
     */
    private void createBtab2() {
        MoleculeGraph mol = molecule;
        int atomCount = mol.getNodeCount();
        int[][] ctab = origCtab;
        int[][] btab = origBtab;
        int[] cs = new int[atomCount * atomCount];
        origBtab2 = cs;
        int[] h = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            h[i] = -1;
        }
        for (int i = 0; i < atomCount; i++) {
            System.arraycopy(h, 0, cs, i * atomCount, atomCount);
        }
        for (int i = 0; i < atomCount; i++) {
            mol.getNode(i);
            int[] ph = ctab[i];
            for (int j = 0; j < ph.length; j++) {
                int jotnode = ph[j];
                MolBond mb = mol.getBond(btab[i][jotnode]);
                int fl = mb.getFlags() & 0x6e7;
                // A type 0 bond with a query string gets QUERY_STR, bit 8, so appendBond writes
                // the string verbatim.
                if ((fl & TYPE_MASK) == 0 && mb.getQuerystr() != null) {
                    fl |= QUERY_STR;
                }
                cs[jotnode * atomCount + i] = fl;
                cs[i * atomCount + jotnode] = fl;
            }
        }
    }

    /**
     * Converts the parity of an atom to the parity used in the SMILES string,
     * taking the order of the neighbours and ring closures in the output
     * into account.
     *
     * @param atom_idx The index of the atom.
     * @param ringnums The ring partner atoms of the ring closures.
     * @return The SMILES parity value
     */
    private int tetrahedralMol2Smi(int atom_idx, int[][] ringnums) {
        MoleculeGraph mol = molecule;

        // More than four neighbours carry no tetrahedral parity here, and 0 is returned.
        if (origCtab[atom_idx].length > 4) {
            return 0;
        }
        // hydrogen, the atom count plus H_OFFSET, is a placeholder above every real index, and
        // hydrogen + 1 lies higher still.
        int hydrogen = origCtab.length + H_OFFSET;
        int atno = origCtab.length;

        int parity_flags;
        // SMARTS output uses the local parity and SMILES the parity from getParity; bit 0x40 is
        // carried into the result, and only 0x10 and 0x20 are converted, anything else giving 0.
        if (querySmarts) {
            parity_flags = molecule.getLocalParity(atom_idx);
        } else {
            parity_flags = molecule.getParity(atom_idx);
        }
        boolean invertParity = (parity_flags & 0x40) == 0x40;
        int parity = parity_flags & 0x30;
        if (parity != 0x10 && parity != 0x20) {
            parity = 0;
        } else {
            boolean[] implicitH = new boolean[2];
            // aa holds the four sorted reference ligands with hydrogen placeholders and, in aa[4],
            // the explicit hydrogen's index or hydrogen + 1; parit is the sign of that reference
            // order.
            int[] aa = orderMolType(atom_idx, implicitH, origCtab, mol);
            int lg1 = aa[0];
            int lg2 = aa[1];
            int lg3 = aa[2];
            int lg4 = aa[3];
            boolean impHr = implicitH[0];
            boolean iHr = implicitH[1];
            int impH = iHr ? ctab2smi[aa[4]] : -1;

            int parit = MolAtom.paritySign(lg1, lg2, lg3, lg4);

            // the neighbour that takes the place of the hydrogen
            int hydrogeno = -1;
            // hydrogeno is the output position of the neighbour that takes the placeholder slot:
            // for an atom not written first, the nearest preceding neighbour; for a first atom
            // with implicit hydrogen, its own position; otherwise the partner of the last ring
            // closure slot, or failing that the nearest following neighbour.
            int atunor = ctab2smi[atom_idx];
            if (atunor > 0) { // the nearest preceding neighbour
                int[] hj = new int[4];
                int k1 = 0;
                for (int j = 0; j < 5; j++) {
                    if (aa[j] < atno &&
                        ctab2smi[aa[j]] < atunor) {
                        hj[k1++] = ctab2smi[aa[j]];
                    }
                }
                for (int delta = 1; atunor - delta >= 0; delta++) {
                    for (int j = 0; j < k1; j++) {
                        if (atunor - delta == hj[j]) {
                            hydrogeno = atunor - delta;
                            // Setting delta to atno also ends the outer loop once a match is
                            // found.
                            delta = atno;
                            break;
                        }
                    }
                }
            } else if (impHr) {
                hydrogeno = atunor;
            } else {
                int hr = -1;
                int k = 0;
                int colind = ringNumbers[atom_idx].length;
                while (ringNumbers[atom_idx][k] >= 0 &&
                    k < colind) {
                    hr = ctab2smi[ringnums[atom_idx][k++]];
                }
                if (hr >= 0) {
                    hydrogeno = hr;
                } else {
                    // the nearest following neighbour
                    int[] hj = new int[4];
                    int k1 = 0;
                    for (int j = 0; j < 5; j++) {
                        if (aa[j] < atno) {
                            hj[k1++] = ctab2smi[aa[j]];
                        }
                    }
                    for (int delta = 1; atunor + delta < atno; delta++) {
                        for (int j = 0; j < k1; j++) {
                            if (atunor + delta == hj[j]) {
                                hydrogeno = atunor + delta;
                                delta = atno;
                                break;
                            }
                        }
                    }
                }
            }

            //look for ring numbers
            int r = 0;
            // r counts the ring closures of the atom, which are written right after its symbol.
            for (int z = 0; z < ringNumbers[atom_idx].length; z++) {
                if (ringNumbers[atom_idx][z] >= 0) {
                    r++;
                }
            }

            int tl1 = ctab2smi[lg1];
            int tl2 = ctab2smi[lg2];
            int tl3 = ctab2smi[lg3];
            int tl4 = lg4 < atno ? ctab2smi[lg4] : lg4;

            // That neighbour gets hydrogen + 1, above every position.
            tl1 = tl1 == hydrogeno ? hydrogen + 1 : tl1;
            tl2 = tl2 == hydrogeno ? hydrogen + 1 : tl2;
            tl3 = tl3 == hydrogeno ? hydrogen + 1 : tl3;
            tl4 = tl4 == hydrogeno ? hydrogen + 1 : tl4;
            impH = impH == hydrogeno ? tl4 : impH;
            //now parsing the chirality
            if (r == 0) {
                // Without closures the output positions are used as they are; an explicit hydrogen
                // takes its own position.
                lg1 = tl1;
                lg2 = tl2;
                lg3 = tl3;
                lg4 = iHr ? impH : tl4;
            } else if (r == 1) {
                // Closure partners are read right after the atom, the highest slot first as
                // generateSmilesString writes them, so the partner of slot r - 1 counts as
                // position atunor + 1, the next as atunor + 2, and every later chain neighbour
                // moves up by r. Example with r = 1, atom at 3 and closure partner at 9: the
                // partner counts as 4 and a neighbour at 5 as 6.
                int r1 = ctab2smi[ringnums[atom_idx][0]];
                lg1 = tl1 == hydrogeno ? tl1 : tl1 == r1 ?
                    atunor + 1 : tl1 < atunor ? tl1 : tl1 + 1;
                lg2 = tl2 == hydrogeno ? tl2 : tl2 == r1 ?
                    atunor + 1 : tl2 < atunor ? tl2 : tl2 + 1;
                lg3 = tl3 == hydrogeno ? tl3 : tl3 == r1 ?
                    atunor + 1 : tl3 < atunor ? tl3 : tl3 + 1;
                lg4 = iHr ? impH < atunor ? impH : impH + 1
                    : tl4 == hydrogeno ? tl4 : tl4 == r1 ?
                    atunor + 1 : tl4 < atunor ? tl4 : tl4 + 1;
            } else if (r == 2) {
                int r1 = ctab2smi[ringnums[atom_idx][1]];
                int r2 = ctab2smi[ringnums[atom_idx][0]];

                lg1 = tl1 == hydrogeno ? tl1 : tl1 == r1 ?
                    atunor + 1 : tl1 == r2 ? atunor + 2 : tl1 < atunor ?
                    tl1 : tl1 + 2;
                lg2 = tl2 == hydrogeno ? tl2 : tl2 == r1 ?
                    atunor + 1 : tl2 == r2 ? atunor + 2 : tl2 < atunor ?
                    tl2 : tl2 + 2;
                lg3 = tl3 == hydrogeno ? tl3 : tl3 == r1 ?
                    atunor + 1 : tl3 == r2 ? atunor + 2 : tl3 < atunor ?
                    tl3 : tl3 + 2;
                lg4 = iHr ? impH < atunor ? impH : impH + 2
                    : tl4 == hydrogeno ? tl4 : tl4 == r1 ?
                    atunor + 1 : tl4 == r2 ? atunor + 2 : tl4 < atunor ?
                    tl4 : tl4 + 2;
            } else {
                int r1 = ctab2smi[ringnums[atom_idx][2]];
                int r2 = ctab2smi[ringnums[atom_idx][1]];
                int r3 = ctab2smi[ringnums[atom_idx][0]];

                lg1 = tl1 == hydrogeno ? tl1 : tl1 == r1 ?
                    atunor + 1 : tl1 == r2 ? atunor + 2 :
                    tl1 == r3 ? atunor + 3 : tl1 < atunor ?
                    tl1 : tl1 + 3;
                lg2 = tl2 == hydrogeno ? tl2 : tl2 == r1 ?
                    atunor + 1 : tl2 == r2 ? atunor + 2 :
                    tl2 == r3 ? atunor + 3 : tl2 < atunor ?
                    tl2 : tl2 + 3;
                lg3 = tl3 == hydrogeno ? tl3 : tl3 == r1 ?
                    atunor + 1 : tl3 == r2 ? atunor + 2 :
                    tl3 == r3 ? atunor + 3 : tl3 < atunor ?
                    tl3 : tl3 + 3;
                lg4 = iHr ? impH < atunor ? impH : impH + 3
                    : tl4 == hydrogeno ? tl4 : tl4 == r1 ?
                    atunor + 1 : tl4 == r2 ? atunor + 2 :
                    tl4 == r3 ? atunor + 3 : tl4 < atunor ?
                    tl4 : tl4 + 3;
            }

            // If the output order changed the permutation sign, 0x10 and 0x20 swap: ~0x10 & 0x30
            // is 0x20.
            if (parit != MolAtom.paritySign(lg1, lg2, lg3, lg4)) {
                parity = ~parity & 0x30;
            }
            if (invertParity) {
                parity |= 0x40;
            }
        }

        return parity;
    }

    /**
     * Returns five entries: the four reference ligands sorted ascending and one extra. Explicit
     * hydrogens without a mass number become the placeholder; with three neighbours the fourth is
     * a placeholder too and implicitH[0] is set. Example with 10 atoms, neighbours 7, 2 and an
     * explicit H of index 5: placeholders are 20, the result starts 2, 7, 20, 20, aa[4] becomes 5
     * and implicitH[1] is set.
     */
    private static int[] orderMolType(int atom_idx, boolean[] implicitH, int[][] ctab, MoleculeGraph mol) {
        int[] ligs = new int[5];
        int atno = ctab.length;
        int hydrogen = atno + H_OFFSET;
        ligs[4] = hydrogen + 1;
        int explH = -1;
        if (ctab[atom_idx].length == 3) {
            ligs[3] = hydrogen;
            implicitH[0] = true;
        }
        for (int j = 0; j < ctab[atom_idx].length; j++) {
            int jotnode = ctab[atom_idx][j];
            MolAtom hydr = mol.getAtom(jotnode);
            // explicit hydrogens are replaced by the hydrogen placeholder index
            if (hydr.getAtno() == 1 && hydr.getMassno() == 0) {
                ligs[j] = hydrogen;
                implicitH[1] = true;
                explH = jotnode;
            } else {
                ligs[j] = jotnode;
            }
        }

        // sort the first four ligands
        int i = 1;
        // Exchange sort that restarts at the front after every swap; it only touches the first
        // four slots.
        do {
            if (ligs[i - 1] > ligs[i]) {
                int temp2 = ligs[i - 1];
                ligs[i - 1] = ligs[i];
                ligs[i] = temp2;
                i = 1;
            } else {
                i++;
            }
        } while (i < 4);

        if (implicitH[1]) {
            ligs[4] = explH;
        }
        return ligs;
    }

    /**
     * Returns a neighbour of curr_atom_i whose ring number slots contain anchor, or -1.
     */
    private int findOtherRingAtom(int anchor, int curr_atom_i) {
        int[] lig = origCtab[curr_atom_i];
        int[][] rn = ringNumbers;
        for (int i = 0; i < lig.length; i++) {
            int lr = lig[i];
            int[] cir = rn[lr];
            for (int j = 0; j < cir.length; j++) {
                if (cir[j] == anchor) {
                    return lr;
                }
            }
        }
        return -1;
    }


// Stereo options:

    private static final int H_OFFSET = 10;
    // flags to describe the bonds in the smiles (see the F* constants),
    // the atoms of the bond, neighbour counts, neighbour bonds and ring data
    int[][] dbsActiveBonds;
    /**
     * Per original bond, true for bonds of SSSR rings; filled only when double bond marks are off.
     */
    private boolean[] ringbond;
    /**
     * Per output position, the direction mark written before that atom: bit 1 a mark, bit 2 '/'
     * instead of a backslash, bit 4 an added '?'. writeRecipe fills it and
     * rearrangeQueryBondString may clear entries.
     */
    private int[] dbsActiveAtoms;
    /**
     * The same marks for ring closure bonds, per output position and ring slot.
     */
    private int[][] dbsActiveRingNumbers;
    // atom flags in atomFlags
    private static final long F_AROMATIC = 1L;
    /**
     * F_BEGINBRANCH opens '(' after the position, F_ENDBRANCH closes the branch after it and
     * F_ENDFRAG writes '.' after it.
     */
    static final long F_BEGINBRANCH = 2L;
    static final long F_ENDBRANCH = 4L;
    static final long F_ENDFRAG = 8L;
    /**
     * F_BEGINCLG and F_ENDCLG open and close a parenthesised fragment group, accepted in SMARTS
     * only.
     */
    private static final long F_BEGINCLG = 16L;
    private static final long F_ENDCLG = 32L;
    // bond type to the next atom plus one is stored from this bit
    private static final int BOND_SHIFT = 6;
    /**
     * Enables slash and backslash marks for double bond geometry; option 0 clears it.
     */
    private boolean wrdbsEnabled = true;
    /**
     * Enables tetrahedral parity output; option 0 clears it.
     */
    private boolean wrparEnabled = true;
    // number of branches opened and not yet closed at each atom
    private int[] branchDepth;
    /**
     * Initial invariants first, then per-position output flags, as set up in singleMolToSMILES.
     */
    long[] atomFlags;
    /**
     * Passed as the last argument of the getStereo2 calls in the double bond analysis.
     */
    private boolean gInvCheck = false;
    /**
     * True for SMARTS output, from the s or S option or a format named smarts.
     */
    boolean querySmarts = false;
    /**
     * Set by S; skips the SMARTS describability check of each atom.
     */
    private boolean forceQuerySmarts = false;
    boolean writeMolName = false;
    /**
     * The low three bits of the filtered bond flags give the bond type, with the values below;
     * QUERY_STR lies outside this mask.
     */
    private static final int TYPE_MASK = 0x7;
    private static final int AROMATIC = 4;
    private static final int SINGLE_OR_AROMATIC = 6;
    private static final int DOUBLE_OR_AROMATIC = 7;
    private static final int SINGLE_OR_DOUBLE = 5;
    private static final int ANYBOND = 0x0;
    private static final int QUERY_STR = 8;
    private boolean convExpToHCount = false;
    private boolean simplestForm = false;
    /**
     * Set by u; keeps ring double bond geometry that forceDoubleBondStereoOptions would otherwise
     * drop.
     */
    private boolean uniqueSm = false;
    /**
     * Cleared by m; canonicalize then recomputes invariants with maps taken into account.
     */
    private boolean ignoreMaps = true;
    /**
     * Property names from the T option, written as columns after the string.
     */
    String[] incFields = null;
    /**
     * True when some query bond string holds a slash or backslash and marks are written.
     */
    private boolean queryBondStrRearrange = false;
    /**
     * Per original bond, its number in the order bonds appear in the string; dbsActiveBonds is
     * indexed by this number.
     */
    int[] smilesBondIdx = null;
    int[] smiToOrigBondIdx = null;
    private int startingIndex = -1;

    /**
     * Fills branchDepth with the number of branches open before each position. Example:
     * begin-branch at position 1 and end-branch at position 3 give depths 0, 0, 1, 1, 0.
     */
    private void initStereo1() {
        int atno = origCtab.length;
        branchDepth = new int[atno];
        int depth = 0;
        long flag;
        for (int i = 0; i < atno; i++) {
            branchDepth[i] = depth;
            flag = atomFlags[i];
            if ((flag & F_BEGINBRANCH) != 0) {
                depth++;
            }
            if ((flag & F_ENDBRANCH) != 0) {
                depth--;
            }
        }
    }

    /**
     * Runs the double bond direction analysis, leaving the result in dbsActiveAtoms and
     * dbsActiveRingNumbers. Records are indexed by output bond number and have nine slots: flags,
     * the two end atoms ordered by output position, neighbour counts per end, the fixing single
     * bond per end, the ring slot of a closure and the ring count. Single, double and any bonds
     * start active; classification, walkIslands, unspecified geometry handling, settling and
     * encoding follow.
     */
    private void initStereo2(int[][] btab) {
        MoleculeGraph mol = molecule;
        int[][] ctab = origCtab;
        int[][] rns = ringNumbers;

        int bondCount = mol.getBondCount();
        int[][] dbsActiveBonds = new int[bondCount][9];
        this.dbsActiveBonds = dbsActiveBonds;
        // onedb notes a double bond with bond flag bit 0x80; only then is the unspecified geometry
        // handling run.
        boolean onedb = false;
        // preliminary step to determine whether there is a stereo double bond at all
        for (int i = 0; i < bondCount; i++) {
            MolBond mb = mol.getBond(smiToOrigBondIdx[i]);
            int bondType = mb.getType();
            int bondFlags = mb.getFlags();
            if ((bondType == 1) ||
                    (bondType == 2) ||
                    (bondType == 0)) {
                dbsActiveBonds[i][0] = FACTIVE;
            }
            if (bondType == 2 &&
                    (bondFlags & 0x80) == 0x80) {
                onedb = true;
            }
        }

        dbsActiveAtoms = new int[ctab.length];
        dbsActiveRingNumbers = new int[ctab.length][];
        for (int i = 0; i < ctab.length; i++) {
            dbsActiveRingNumbers[i] = new int[rns[smilesAtoms[i]].length];
        }
        grabDBSActiveBonds(btab);

        // FFINAL set during classification is cleared so walkIslands sees every record as open.
        for (int i = 0; i < dbsActiveBonds.length; i++) {
            dbsActiveBonds[i][0] &= ~FFINAL;
        }
        walkIslands();

        // remove the unspec rec for the apparent SB if there is a possible SB
        // to avoid double unspec SB in the smiles/smarts
        if (onedb) {
            // Order matters: FUNSPEC is first spread to the fixing single bonds, then removed from
            // those next to specified double bonds, then thinned out along conjugated chains.
            setupUnspecForSingleBonds();

            removeUnspecAroundDoubleBonds();
            removeUnnecessaryUnspec();
            boolean statusOK = checkUnspecAtSingleBonds();
            if (!statusOK) {
                System.err.println(
                        "Warning: \nThe molecule has double bond with unspec flag which is supressed in the SMARTS string.");
            }
        }
        // Every record ends settled before writeRecipe reads them.
        for (int i = 0; i < dbsActiveBonds.length; i++) {
            dbsActiveBonds[i][0] |= FFINAL;
        }
        writeRecipe();
    }


    /**
     * Classifies every bond record. Ring bonds are handled per SSSR ring: flagged, counted, and
     * ring double bonds checked for usable geometry between their ring neighbours. Then come the
     * other double bonds, then single bonds with their closure slots, then reactivation of some
     * ring double bonds, and finally uncrowd keeps at most one marked single bond at each end of
     * an active double bond.
     */
    private void grabDBSActiveBonds(int[][] btab) {
        int[][] DBachse = dbsActiveBonds;

        MoleculeGraph mol = molecule;
        int[][] rings = mol.getSSSR();

        for (int ri = 0; ri < rings.length; ri++) {
            int[] ring = rings[ri];
            int len = ring.length;

            for (int j = 0; j < len; j++) {
                int atom1 = ring[j];
                int atom2 = ring[(j + 1) % len];
                int bondIdx1 = btab[atom1][atom2];
                int smiBi = this.smilesBondIdx[bondIdx1];
                MolBond mb = mol.getBond(bondIdx1);
                int bondType = mb.getType();

                DBachse[smiBi][0] |= FRING;
                // Slot 8 counts the SSSR rings holding the bond; when it reaches two FDEFAULT is
                // cleared.
                DBachse[smiBi][8]++;
                if (DBachse[smiBi][8] == 2) {
                    DBachse[smiBi][0] &= ~FDEFAULT;
                }
                // An active ring double bond is checked against the ring atoms before and after
                // it, and stays active only if both flanking ring bonds are single.
                if (bondType == 2 && (DBachse[smiBi][0] & FACTIVE) != 0) {
                    int atom0 = ring[((j + len) - 1) % len];
                    int atom3 = ring[(j + 2) % len];

                    int b0 = btab[atom0][atom1];
                    int b1 = btab[atom2][atom3];
                    int smiB0 = this.smilesBondIdx[b0];
                    int smiB1 = this.smilesBondIdx[b1];

                    MolBond pBond0 = mol.getBond(b0);
                    MolBond pBond1 = mol.getBond(b1);
                    setDBSProps4Bond(bondIdx1);
                    int atom0Type = pBond0.getType();
                    int atom3Type = pBond1.getType();

                    if (atom0Type == 1 && atom3Type == 1) {
                        MolAtom pAtom0 = mol.getAtom(atom0);
                        MolAtom pAtom3 = mol.getAtom(atom3);
                        // Slots 5 and 6 get the flanking ring bonds matched to the ends in slots 1
                        // and 2, which setDBSProps4Bond ordered by output position.
                        if (DBachse[smiBi][1] == atom1) {
                            DBachse[smiBi][5] = smiB0;
                            DBachse[smiBi][6] = smiB1;
                        } else {
                            DBachse[smiBi][5] = smiB1;
                            DBachse[smiBi][6] = smiB0;
                        }
                        int ctAtoms = mol.getStereo2(mb, pAtom0, pAtom3,
                                gInvCheck);
                        int bond1parity = ctAtoms & CISTRANS;

                        // A getStereo2 value of 64 sets FDEFAULT; both cis/trans bits or neither
                        // deactivate the bond; bit 0x80 marks it unspecified.
                        if (bond1parity == 64) {
                            DBachse[smiBi][0] |= FDEFAULT;
                        } else if (bond1parity == CISTRANS ||
                                bond1parity == 0) {
                            DBachse[smiBi][0] &= ~FACTIVE;
                        }
                        if ((ctAtoms & 0x80) == 0x80) {
                            DBachse[smiBi][0] |= FUNSPEC;
                        }
                    } else {
                        DBachse[smiBi][0] &= ~FACTIVE;
                    }
                    if (len < SMALL_R_SIZE) {
                        DBachse[smiBi][0] |= FSMARI;
                    }
                }
            }

            // store the cis/trans state of the ring double bonds
            for (int j = 0; j < len; j++) {
                int lig1 = ring[j];
                int lig2 = ring[(j + 1) % len];
                int bondIdx = btab[lig1][lig2];
                int smiBi = this.smilesBondIdx[bondIdx];
                MolBond mb = mol.getBond(bondIdx);
                int bondType = mb.getType();
                int keytabid = DBachse[smiBi][0];
                if (bondType == 2 && (keytabid & FACTIVE) != 0) {
                    int atom0 = ring[((j + len) - 1) % len];
                    int atom5 = ring[(j + 2) % len];
                    // The reference value is 64 with FDEFAULT and 32 otherwise; transformCT to the
                    // flanking ring atoms then chooses FCXCIS for 64 and FCXTRANS for anything
                    // else.
                    int xy = (keytabid & FDEFAULT) != 0 ? 64 : 32;

                    int majd = mb.transformCT(mol.getNode(atom0),
                            mol.getNode(atom5), xy);

                    DBachse[smiBi][0] = majd == 64 ?
                            keytabid | FCXCIS : keytabid | FCXTRANS;
                }
                // Each ring bond then goes through forceDoubleBondStereoOptions, which may
                // deactivate double bonds.
                forceDoubleBondStereoOptions(smiBi, mb);
            }
        }
        //searching for the remains
        int len = DBachse.length;
        for (int i = 0; i < len; i++) {
            int smiBi = smilesBondIdx[i];
            MolBond pBond = mol.getBond(i);
            if (pBond.getType() == 2 &&
                    (DBachse[smiBi][0] & FRING) == 0) {

                setDBSProps4Bond(i);
                // Non-ring double bonds with neighbours on both ends read their geometry from
                // their CT atoms; both bits, neither, or the value 256 deactivate them, and bit
                // 0x80 marks them unspecified.
                if ((DBachse[smiBi][0] & FBETWEEN) != 0) {
                    int parity = mol.getStereo2(pBond, pBond.getCTAtom1(),
                            pBond.getCTAtom4(), gInvCheck);
                    int parity_new = parity & CISTRANS;
                    if (parity_new == CISTRANS || parity_new == 0 ||
                            parity_new == 256) {
                        DBachse[smiBi][0] &= ~FACTIVE;
                    }
                    if ((parity & 0x80) == 0x80) {
                        DBachse[smiBi][0] |= FUNSPEC;
                    }
                }
                forceDoubleBondStereoOptions(smiBi, pBond);
            }
        }
        // Non-double bonds are classified only now, since their neighbour counts look for active
        // double bonds; ring bonds still active get their closure slot from setDBSASBARB, and
        // double bond records are settled.
        for (int i = 0; i < len; i++) {
            int smiBi = smilesBondIdx[i];
            int dbsAFlags = DBachse[smiBi][0];

            if ((dbsAFlags & FDOUBLE) == 0) {
                setDBSProps4Bond(i);
                if ((dbsAFlags & (FRING | FACTIVE)) == (FRING | FACTIVE)) {
                    setDBSASBARB(smiBi);
                }
            } else {
                DBachse[smiBi][0] |= FFINAL;
            }
        }

        int[][] ctab = origCtab;
        for (int i = 0; i < len; i++) {
            setDBSADBARB(i);
            // A deactivated ring double bond with FDEFAULT and FBETWEEN is turned back on when a
            // neighbour of each end atom carries an active double bond.
            if ((DBachse[i][0] & (FDEFAULT | FBETWEEN | FRING | FDOUBLE | FACTIVE)) ==
                    (FDEFAULT | FBETWEEN | FRING | FDOUBLE)) {
                int atom1 = DBachse[i][1];
                int eli = ctab[atom1].length;
                boolean hit = false;
                for (int j = 0; j < eli; j++) {
                    if (checkActiveDoubleBond(ctab[atom1][j])) {
                        hit = true;
                        break;
                    }
                }
                if (hit) {
                    int atom0 = DBachse[i][2];
                    eli = ctab[atom0].length;
                    boolean hit2 = false;
                    for (int j = 0; j < eli; j++) {
                        if (checkActiveDoubleBond(ctab[atom0][j])) {
                            hit2 = true;
                            break;
                        }
                    }
                    if (!hit2) {
                        continue;
                    }
                    DBachse[i][0] |= FACTIVE;
                }
            }
        }

        // For each settled active double bond, uncrowd limits the marked single bonds at both
        // ends.
        for (int i = 0; i < DBachse.length; i++) {
            if ((DBachse[i][0] & (FFINAL | FACTIVE | FDOUBLE)) ==
                    (FFINAL | FACTIVE | FDOUBLE)) {
                uncrowd(i, 1);
                uncrowd(i, 2);
            }
        }
    }


    // check if all other bonds around the two atoms are single, single or
    // double, single or aromatic or any bonds
    static boolean checkForSingleBonds(MolBond bond) {
        MolAtom node1 = (MolAtom) bond.getNode1();
        MolAtom node2 = (MolAtom) bond.getNode2();
        int bi = node1.getBondCount();
        MolBond b1b;
        for (int i = 0; i < bi; i++) {
            b1b = node1.getBond(i);
            int type = b1b.getType();
            // Types 1, 6, 5 and 0 are the single, single-or-aromatic, single-or-double and any
            // bond values of this class's constants.
            if (b1b != bond && type != 1 && type != 6 && type != 5 && type != 0) {
                return false;
            }
        }
        bi = node2.getBondCount();
        for (int i = 0; i < bi; i++) {
            b1b = node2.getBond(i);
            int type = b1b.getType();
            if (b1b != bond && type != 1 && type != 6 && type != 5 && type != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes the record of one bond unless it is already settled: end atoms, neighbour counts
     * per end and flags. For a non-double bond the counts are active double bonds at each end; for
     * a double bond they are neighbouring non-double bonds. Ends whose bond type values sum above
     * 4 set FN1HV or FN2HV. No qualifying neighbour at either end deactivates the bond, qualifying
     * neighbours at both ends set FBETWEEN.
     */
    private void setDBSProps4Bond(int bond_i) {
        int smiBi = smilesBondIdx[bond_i];
        MoleculeGraph mol = molecule;
        int[][] ctab = origCtab;
        int[][] btab = origBtab;
        MolBond mb = mol.getBond(bond_i);
        int btype = mb.getType();
        int[][] DBachse = dbsActiveBonds;
        int keytab = DBachse[smiBi][0];

        // don't recalculate
        if ((keytab & FFINAL) == 0) {
            CNode atom1 = mb.getNode1();
            CNode prvatom2 = null;

            // End atoms go to slots 1 and 2, swapped below so that slot 1 holds the one written
            // first.
            int atom1id = DBachse[smiBi][1] = mol.indexOf(atom1);
            int[] l = ctab[atom1id];
            int atno = l.length;
            int valence = btype;
            boolean symmCheck = btype == 2 && (keytab & FRING) == 0;
            boolean short1 = atno < 4;
            if (atno == 1) {
                keytab |= FTERMINAL;
            }
            for (int at2c = 0; at2c < atno; at2c++) {
                int bi = btab[atom1id][l[at2c]];
                int smiBiLit = smilesBondIdx[bi];
                MolBond pBond1 = mol.getBond(bi);
                if (!mb.equals(pBond1)) {
                    int bondType1 = pBond1.getType();
                    valence += bondType1;
                    if (btype != 2) {
                        if (bondType1 == 2 && (DBachse[smiBiLit][0] & FACTIVE) != 0) {
                            DBachse[smiBi][3]++;
                        }
                    } else if (bondType1 != 2) {
                        DBachse[smiBi][3]++;
                        if (symmCheck && atno == 2) {
                            prvatom2 = pBond1.getOtherNode(atom1);
                        }
                    } else {
                        // Another double bond on the same atom sets FALLEN.
                        keytab |= FALLEN;
                    }
                }
            }
            if (valence > 4) {
                keytab |= FN1HV;
            }

            CNode atom2 = mb.getNode2();
            int atom2id = DBachse[smiBi][2] = mol.indexOf(atom2);
            if (ctab2smi[atom1id] > ctab2smi[atom2id]) {
                DBachse[smiBi][1] = atom2id;
                DBachse[smiBi][2] = atom1id;
            }
            l = ctab[atom2id];
            atno = l.length;
            valence = btype;
            boolean shortBoth = short1 ? atno < 4 : false;
            if (atno == 1) {
                keytab |= FTERMINAL;
            }

            for (int at4t = 0; at4t < atno; at4t++) {
                int bi = btab[atom2id][l[at4t]];
                int smiBiLit = smilesBondIdx[bi];
                MolBond pBond1 = mol.getBond(bi);
                if (!mb.equals(pBond1)) {
                    int bondType1 = pBond1.getType();
                    valence += bondType1;
                    if (btype != 2) {
                        if (bondType1 == 2 && (DBachse[smiBiLit][0] & FACTIVE) != 0) {
                            DBachse[smiBi][4]++;
                        }
                    } else if (bondType1 != 2) {
                        DBachse[smiBi][4]++;
                        if (symmCheck && atno == 2 && prvatom2 != null) {
                            pBond1.getOtherNode(atom2);
                        }
                    } else {
                        keytab |= FALLEN;
                    }
                }
            }
            if (valence > 4) {
                keytab |= FN2HV;
            }

            // FALLEN is dropped for hypervalent ends; otherwise the bond is deactivated.
            if ((keytab & FALLEN) != 0) {
                if ((keytab & (FN1HV | FN2HV)) != 0) {
                    keytab &= ~FALLEN;
                } else {
                    keytab &= ~FACTIVE;
                }
            }
            if (DBachse[smiBi][3] == 0 && DBachse[smiBi][4] == 0) {
                keytab &= ~FACTIVE;
            } else if (DBachse[smiBi][3] > 0 && DBachse[smiBi][4] > 0) {
                keytab |= FBETWEEN;
            }
            // A double bond stays active only if both ends have fewer than four neighbours and
            // neither end is terminal; bond flag 0x100 sets FCARE.
            if (btype == 2) {
                if (!shortBoth) {
                    keytab &= ~FACTIVE;
                }
                if ((keytab & FTERMINAL) != 0) {
                    keytab &= ~FACTIVE;
                }
                if ((mb.getFlags() & 0x100) != 0) {
                    keytab |= FCARE;
                }
                keytab |= FDOUBLE;
            }
            // A non-double bond between active double bonds is settled at once.
            if (btype != 2 && (keytab & FBETWEEN) != 0) {
                keytab |= FFINAL;
            }
            if ((DBachse[smiBi][0] & FACTIVE) == 0) {
                DBachse[smiBi][0] |= FFINAL;
            }
        }
        DBachse[smiBi][0] = keytab;
    }


    /**
     * For a ring closure bond, finds a ring number shared by its two end atoms, sets FWARIBO and
     * keeps the slot index at the second atom in slot 7, which writeRecipe uses to place the mark.
     */
    private void setDBSASBARB(int smiBi) {
        int[][] rns = ringNumbers;
        int[][] DBachse = dbsActiveBonds;
        int atom1 = DBachse[smiBi][1];
        int atom2 = DBachse[smiBi][2];
        for (int il = 0; il < rns[atom1].length; il++) {
            int ac = rns[atom1][il];
            if (ac == -1) {
                continue;
            }
            for (int ij = 0; ij < rns[atom2].length; ij++) {
                if (ac == rns[atom2][ij]) {
                    DBachse[smiBi][0] |= FWARIBO;
                    DBachse[smiBi][7] = ij;
                    return;
                }
            }
        }
    }

    /**
     * Sets FWARIBO on an active ring double bond whose end atoms share a ring number, so the bond
     * is written as a closure.
     */
    private void setDBSADBARB(int smiBi) {
        int[][] rns = ringNumbers;
        int[][] DBachse = dbsActiveBonds;
        int atom1 = DBachse[smiBi][1];
        int atom2 = DBachse[smiBi][2];

        if ((DBachse[smiBi][0] & (FRING | FDOUBLE | FACTIVE)) ==
                (FRING | FDOUBLE | FACTIVE)) {
            int eli = rns[atom1].length;
            for (int i = 0; i < eli; i++) {
                int ac = rns[atom1][i];
                if (ac == -1) {
                    continue;
                }
                for (int j = 0; j < rns[atom2].length; j++) {
                    if (ac == rns[atom2][j]) {
                        DBachse[smiBi][0] |= FWARIBO;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Tells whether any bond of the atom is an active double bond.
     */
    private boolean checkActiveDoubleBond(int atom1) {
        int[][] dbsActiveBonds = this.dbsActiveBonds;

        int eli = origCtab[atom1].length;
        for (int j = 0; j < eli; j++) {
            int ac2 = origCtab[atom1][j];
            int flags = dbsActiveBonds[smilesBondIdx[origBtab[ac2][atom1]]][0];
            if ((flags & (FDOUBLE | FACTIVE)) == (FDOUBLE | FACTIVE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deactivates an active bond when it is a double bond with a neighbour bond that is not
     * single-like, or when neither FCARE nor unique output applies and the bond is in a small ring
     * (FSMARI) or is an FDEFAULT ring bond. The second mask test means FDEFAULT and FRING without
     * FSMARI, so with the first test any small ring or any default ring bond qualifies.
     */
    private void forceDoubleBondStereoOptions(int smiBi, MolBond bond) {
        int[] rec = dbsActiveBonds[smiBi];
        int keytab = rec[0];
        boolean singleNeighbours = (keytab & FDOUBLE) != 0 ? checkForSingleBonds(bond) : true;
        if ((keytab & FACTIVE) != 0 && (!singleNeighbours ||
                (keytab & FCARE) == 0 && !uniqueSm &&
                ((keytab & FSMARI) != 0 ||
                        (keytab & (FDEFAULT | FSMARI | FRING)) == (FDEFAULT | FRING)))) {
            keytab &= ~FACTIVE;
        }
        rec[0] = keytab;
    }

    /**
     * At end atomIg (1 or 2) of an active double bond, keeps one neighbouring non-double bond for
     * a mark and deactivates the rest. Settled neighbours count in restr; if any exist no other
     * one keeps its mark. Otherwise an active ring bond that is not a closure is preferred, then
     * the bond to the atom written just before end 1 or just after end 2, then the first one. With
     * at most two neighbours the other bond, if any, is just settled.
     */
    private void uncrowd(int smiBi, int atomIg) {
        int[][] btab = origBtab;
        int[][] dbsActiveBonds = this.dbsActiveBonds;
        int atom = dbsActiveBonds[smiBi][atomIg];
        int[] smicl = smiCtab[ctab2smi[atom]];
        int len = smicl.length;
        if (len > 2) {
            int restr = 0;
            int j = 0;
            int[] bondIdxs = new int[len];
            int chosen = -1;
            int head = -1;
            for (int i = 0; i < len; i++) {
                int atom2 = smilesAtoms[smicl[i]];
                int smiBi2 = smilesBondIdx[btab[atom][atom2]];
                if (smiBi2 == smiBi) {
                    continue;
                }
                int idxf = dbsActiveBonds[smiBi2][0];
                if ((idxf & FDOUBLE) == 0) {
                    if ((idxf & FFINAL) != 0) {
                        restr++;
                    } else {
                        if ((idxf & (FWARIBO | FRING | FACTIVE)) == (FRING | FACTIVE)) {
                            head = j;
                        }
                        if ((idxf & FACTIVE) != 0 && head == -1) {
                            int fat4id = dbsActiveBonds[smiBi2][1];
                            if (fat4id == atom) {
                                fat4id = dbsActiveBonds[smiBi2][2];
                            }
                            // ctab2smi[atom] + (atomIg << 1) - 3 is the position minus 1 for end 1
                            // and plus 1 for end 2; example: end 1 at position 5 points to
                            // position 4.
                            if (ctab2smi[atom] + (atomIg << 1) - 3 ==
                                    ctab2smi[fat4id]) {
                                chosen = j;
                            }
                        }
                    }
                    bondIdxs[j++] = smiBi2;
                }
            }
            if (head != -1) {
                chosen = head;
            }
            if (restr > 0) {
                chosen = -1;
            }
            boolean first = true;
            for (int i = 0; i < j; i++) {
                int gi = bondIdxs[i];
                int keytab = dbsActiveBonds[gi][0];
                if ((keytab & FFINAL) == 0) {
                    if (chosen != -1) {
                        if (chosen != i) {
                            keytab &= ~FACTIVE;
                        }
                    } else if (restr == 0) {
                        if (first) {
                            first = false;
                        } else {
                            keytab &= ~FACTIVE;
                        }
                    } else {
                        keytab &= ~FACTIVE;
                    }
                    keytab |= FFINAL;
                }
                dbsActiveBonds[gi][0] = keytab;
            }
        } else {
            int atom2 = smilesAtoms[smicl[0]];
            int smiBi0 = smilesBondIdx[btab[atom][atom2]];
            if (smiBi0 != smiBi) {
                dbsActiveBonds[smiBi0][0] |= FFINAL;
            } else if (len == 2) {
                atom2 = smilesAtoms[smicl[1]];
                int smiBi1 = smilesBondIdx[btab[atom][atom2]];
                dbsActiveBonds[smiBi1][0] |= FFINAL;
            }
        }
    }

    // set the directions of the single bonds around the double bonds
    private void walkIslands() {
        boolean irhato = true;
        int[][] ctab = origCtab;
        int[][] btab = origBtab;
        int[][] DBachse = dbsActiveBonds;
        for (int i = findIslandEndDoubleBond(); i > -1;
             i = findIslandEndDoubleBond()) {
            // An island start with no fixed end gets its first active open single bond at end 1
            // settled without FSLASH, so it is written as a backslash; setupDB then fixes the rest
            // of the island relative to it.
            if ((DBachse[i][0] & (FFSBON1 | FFSBON2)) == 0) {
                int atom1 = DBachse[i][1];
                int[] l = ctab[atom1];
                for (int k = 0; k < l.length; k++) {
                    int bond_i = btab[atom1][l[k]];
                    int smiBi = smilesBondIdx[bond_i];
                    if ((DBachse[smiBi][0] & (FFINAL | FACTIVE | FDOUBLE)) == FACTIVE) {
                        finalizeSB(smiBi, irhato);
                        break;
                    }
                }
            }
            // setupDB is repeated on double bonds with a settled neighbour bond until none is
            // left.
            for (int next = i; next > -1; next = findNextDoublebondWithFixedEnd()) {
                setupDB(next, irhato);
            }
        }
    }

    // finds an active double bond which has no neighbouring double bond or
    // conjugated single bond on one of its ends
    int findIslandEndDoubleBond() {
        int[][] ctab = origCtab;
        int[][] btab = origBtab;
        int[][] DBachse = dbsActiveBonds;
        int mask = FN1HV | FN2HV | FDOUBLE | FACTIVE | FFINAL;
        //first turn
        for (int i = 0, len = DBachse.length; i < len; i++) {
            // The first pass wants an end with no FBETWEEN or double neighbour bond, the second
            // only an end with no double neighbour bond; both skip hypervalent and settled bonds,
            // and -1 means none is left.
            if ((DBachse[i][0] & mask) == (FDOUBLE | FACTIVE)) {
                int atom1 = DBachse[i][1];
                int atom0 = DBachse[i][2];
                boolean islandEnd = true;
                for (int j = 0; j < ctab[atom1].length; j++) {
                    int atodisatom1 = ctab[atom1][j];
                    int bond_i = btab[atodisatom1][atom1];
                    int keytab = DBachse[smilesBondIdx[bond_i]][0];
                    if (atodisatom1 != atom0 && (keytab & (FBETWEEN | FDOUBLE)) != 0) {
                        islandEnd = false;
                        break;
                    }
                }
                if (islandEnd) {
                    return i;
                }

                islandEnd = true;
                for (int j = 0; j < ctab[atom0].length; j++) {
                    int atodisatom1 = ctab[atom0][j];
                    int bond_i = btab[atom0][atodisatom1];
                    int keytab = DBachse[smilesBondIdx[bond_i]][0];
                    if (atodisatom1 != atom1 && (keytab & (FBETWEEN | FDOUBLE)) != 0) {
                        islandEnd = false;
                        break;
                    }
                }
                if (islandEnd) {
                    return i;
                }
            }
        }
        //second turn: find double bond which has no neighbouring double bond on one end
        for (int i = 0, len = DBachse.length; i < len; i++) {
            if ((DBachse[i][0] & mask) == (FDOUBLE | FACTIVE)) {
                int atom1 = DBachse[i][1];
                int atom0 = DBachse[i][2];
                boolean islandEnd = true;
                for (int j = 0; j < ctab[atom1].length; j++) {
                    int atodisatom1 = ctab[atom1][j];
                    int bond_i = btab[atodisatom1][atom1];
                    int keytab = DBachse[smilesBondIdx[bond_i]][0];
                    if (atodisatom1 != atom0 && (keytab & FDOUBLE) != 0) {
                        islandEnd = false;
                    }
                }
                if (islandEnd) {
                    return i;
                }

                islandEnd = true;
                for (int j = 0; j < ctab[atom0].length; j++) {
                    int atodisatom1 = ctab[atom0][j];
                    int bond_i = btab[atom0][atodisatom1];
                    int keytab = DBachse[smilesBondIdx[bond_i]][0];
                    if (atodisatom1 != atom1 && (keytab & FDOUBLE) != 0) {
                        islandEnd = false;
                    }
                }
                if (islandEnd) {
                    return i;
                }
            }
        }
        return -1;
    }

    // finds a not yet finalized double bond which has a finalized bond on
    // one of its ends
    int findNextDoublebondWithFixedEnd() {
        int[][] ctab = origCtab;
        int[][] btab = origBtab;
        int[][] DBachse = dbsActiveBonds;
        for (int i = 0, len = DBachse.length; i < len; i++) {
            // FACTIVE is not part of this mask, so inactive double bonds are found too.
            if ((DBachse[i][0] & (FN1HV | FN2HV | FDOUBLE | FFINAL)) ==
                    FDOUBLE) {
                int atom1 = DBachse[i][1];
                int atom0 = DBachse[i][2];
                boolean fixedEnd = false;
                for (int j = 0; j < ctab[atom1].length; j++) {
                    int atodisatom1 = ctab[atom1][j];
                    int bond_i = btab[atodisatom1][atom1];
                    int keytab = DBachse[smilesBondIdx[bond_i]][0];
                    if (atodisatom1 != atom0 && (keytab & FFINAL) != 0) {
                        fixedEnd = true;
                        break;
                    }
                }
                if (fixedEnd) {
                    return i;
                }

                fixedEnd = false;
                for (int j = 0; j < ctab[atom0].length; j++) {
                    int atodisatom1 = ctab[atom0][j];
                    int bond_i = btab[atom0][atodisatom1];
                    int keytab = DBachse[smilesBondIdx[bond_i]][0];
                    if (atodisatom1 != atom1 && (keytab & FFINAL) != 0) {
                        fixedEnd = true;
                        break;
                    }
                }
                if (fixedEnd) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Fixes the directions around one double bond from the single bond that already fixes one end:
     * a selects that end, atom1id is it, bi1g its fixing bond and prvSlash that bond's mark. The
     * record is settled first, so recursion through neighbouring double bonds cannot come back to
     * it.
     */
    private void setupDB(int smiBi, boolean highly) {
        MoleculeGraph mol = molecule;
        int[][] ctab = origCtab;
        int[][] btab = origBtab;
        int[][] DBachse = dbsActiveBonds;
        int prior = DBachse[smiBi][0];
        int a = (prior & FFSBON1) != 0 ? 0 : 1;
        DBachse[smiBi][0] |= FFSBON1 | FFSBON2 | FFINAL;
        int firatom2 = -1;
        MolAtom fir = null;
        int atom1id = DBachse[smiBi][1 + a];
        int atom0id = DBachse[smiBi][2 - a];
        int[] l = ctab[atom1id];
        int bi1g = DBachse[smiBi][5 + a];
        boolean prvSlash = (DBachse[bi1g][0] & FSLASH) != 0;

        for (int i = 0; i < l.length; i++) {
            int bond_i = btab[atom1id][l[i]];
            int smiBi1 = smilesBondIdx[bond_i];
            if (smiBi1 != bi1g) {
                continue;
            }
            firatom2 = DBachse[smiBi1][1];
            if (firatom2 == atom1id) {
                firatom2 = DBachse[smiBi1][2];
            }
            fir = mol.getAtom(firatom2);
            break;
        }
        // Other active open single bonds at the fixed end get the same mark when up is true and
        // the opposite otherwise, with corrections when a closure is involved; a neighbouring
        // double bond that is not hypervalent is given this fixing bond and handled recursively.
        for (int i = 0; i < l.length; i++) {
            int bond_i = btab[atom1id][l[i]];
            int smiBi1 = smilesBondIdx[bond_i];
            int keytab1 = DBachse[smiBi1][0];
            if (smiBi1 == bi1g || (keytab1 & (FACTIVE | FFINAL)) != FACTIVE) {
                continue;
            }
            if ((keytab1 & FDOUBLE) == 0) {
                boolean up = (keytab1 & FWARIBO) == 0 &&
                        (DBachse[bi1g][0] & FWARIBO) == 0 &&
                        ctab2smi[atom1id] < ctab2smi[atom0id];
                if ((keytab1 & FWARIBO) != 0 || (DBachse[bi1g][0] & FWARIBO) != 0) {
                    boolean t = ctab2smi[atom1id] < ctab2smi[atom0id] &&
                            ctab2smi[firatom2] < ctab2smi[atom1id] ? !up : up;
                    up = ctab2smi[atom0id] < ctab2smi[atom1id] &&
                            ctab2smi[atom1id] < ctab2smi[firatom2] ? !t : t;
                }
                if (up) {
                    keytab1 |= prvSlash ? FSLASH : 0;
                } else {
                    keytab1 |= prvSlash ? 0 : FSLASH;
                }
                DBachse[smiBi1][0] = keytab1;
                finalizeSB(smiBi1, highly);
            } else if ((DBachse[smiBi1][0] & (FN1HV | FN2HV)) == 0) {
                boolean first = DBachse[smiBi1][1] == atom1id;
                DBachse[smiBi1][0] |= first ? FFSBON1 : FFSBON2;
                DBachse[smiBi1][5 + (first ? 0 : 1)] = bi1g;
                setupDB(smiBi1, highly);
            }
        }

        // At the far end the mark follows the geometry between fir, the atom across the fixing
        // bond, and the atom across each single bond: cis XOR prvSlash sets FSLASH, so with
        // prvSlash set a non-cis pair gets FSLASH. c1, c2 and the last test flip cis by output
        // positions and closure flags, unless the double bond is itself a closure.
        int[] ctabAtom0 = ctab[atom0id];
        for (int i = 0; i < ctabAtom0.length; i++) {
            int bond_i = btab[atom0id][ctabAtom0[i]];
            int smiBi1 = smilesBondIdx[bond_i];
            int keytab1 = DBachse[smiBi1][0];
            if (smiBi1 == smiBi || (keytab1 & (FACTIVE | FFINAL)) != FACTIVE) {
                continue;
            }
            if ((keytab1 & FDOUBLE) == 0) {
                int other = DBachse[smiBi1][1];
                if (other == atom0id) {
                    other = DBachse[smiBi1][2];
                }
                MolAtom atod = mol.getAtom(other);
                // Without a fixing atom no FSLASH is set.
                if (fir != null) {
                    boolean cis = (mol.getStereo2(mol.getBond(smiToOrigBondIdx[smiBi]),
                            fir, atod, gInvCheck) & CISTRANS) == 64;
                    if ((prior & FWARIBO) == 0) {
                        boolean c1 = (keytab1 & FWARIBO) == 0 &&
                                (DBachse[bi1g][0] & FWARIBO) == 0 &&
                                (ctab2smi[atom1id] < ctab2smi[atom0id] &&
                                        ctab2smi[firatom2] > ctab2smi[atom1id] ||
                                        ctab2smi[atom0id] < ctab2smi[atom1id] &&
                                                ctab2smi[other] > ctab2smi[atom0id]) ? !cis : cis;
                        boolean c2 = (keytab1 & FWARIBO) == 0 &&
                                (DBachse[bi1g][0] & FWARIBO) == 0 ||
                                ctab2smi[atom0id] >= ctab2smi[atom1id] ||
                                ctab2smi[atom1id] >= ctab2smi[firatom2] ? c1 : !c1;
                        cis = (keytab1 & FWARIBO) != 0 &&
                                ctab2smi[atom0id] < ctab2smi[atom1id] ? !c2 : c2;
                    }
                    if (cis ^ prvSlash) {
                        keytab1 |= FSLASH;
                    }
                }
                DBachse[smiBi1][0] = keytab1;
                finalizeSB(smiBi1, highly);
            } else if ((DBachse[smiBi1][0] & (FN1HV | FN2HV)) == 0) {
                boolean first = DBachse[smiBi1][1] == atom0id;
                DBachse[smiBi1][0] |= first ? FFSBON1 : FFSBON2;
                DBachse[smiBi1][5 + (first ? 0 : 1)] = bi1g;
                setupDB(smiBi1, highly);
            }
        }
    }

    /**
     * Registers a settled single bond on every double bond record sharing one of its atoms: a
     * match in slot 1 sets FFSBON1 and slot 5, otherwise a match in slot 2 sets FFSBON2 and slot
     * 6. highly also settles the single bond; walkIslands passes true.
     */
    private void finalizeSB(int smiBi1, boolean highly) {
        int[][] DBachse = dbsActiveBonds;
        int atom1 = DBachse[smiBi1][1];
        int atom2 = DBachse[smiBi1][2];
        for (int j = 0, lim = DBachse.length; j < lim; j++) {
            if ((DBachse[j][0] & FDOUBLE) != FDOUBLE) {
                continue;
            }
            if ((DBachse[j][1] == atom1) ||
                    (DBachse[j][1] == atom2)) {
                DBachse[j][0] |= FFSBON1;
                DBachse[j][5] = smiBi1;
            } else if (DBachse[j][2] == atom1 ||
                    DBachse[j][2] == atom2) {
                DBachse[j][0] |= FFSBON2;
                DBachse[j][6] = smiBi1;
            }
        }
        if (highly) {
            DBachse[smiBi1][0] |= FFINAL;
        }
    }

    private void setupUnspecForSingleBonds() {
        // Spreads FUNSPEC from each settled active unspecified double bond to its two fixing
        // single bonds.
        int[][] DBachse = dbsActiveBonds;
        int mask = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;
        for (int i = 0; i < DBachse.length; i++) {
            if ((DBachse[i][0] & mask) != mask) {
                continue;
            }

            DBachse[DBachse[i][5]][0] |= FUNSPEC;
            DBachse[DBachse[i][6]][0] |= FUNSPEC;
        }
    }

    private void removeUnspecAroundDoubleBonds() {
        // Clears FUNSPEC on the fixing bonds of settled active double bonds that are specified, so
        // a single bond shared with a specified double bond gets no '?'.
        int[][] DBachse = dbsActiveBonds;
        int expr = FDOUBLE | FACTIVE | FFINAL;
        int mask = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;
        for (int i = 0; i < DBachse.length; i++) {
            if ((DBachse[i][0] & mask) != expr) {
                continue;
            }

            DBachse[DBachse[i][5]][0] &= ~FUNSPEC;
            DBachse[DBachse[i][6]][0] &= ~FUNSPEC;
        }
    }

    private void removeUnnecessaryUnspec() {
        // Resets fixed-end and settled flags on all records and walks the islands again with
        // removeExtraUnspec, which settles each double bond it handles.
        int[][] DBachse = dbsActiveBonds;
        for (int i = 0; i < DBachse.length; i++) {
            DBachse[i][0] &= ~(FFSBON1 | FFSBON2 | FFINAL);
        }
        for (int i = findIslandEndDoubleBond(); i > -1;
             i = findIslandEndDoubleBond()) {
            removeExtraUnspec(i);
        }
    }

    //remove unspec until any more necessary, or reach the end of the todo.
    private void removeExtraUnspec(int smiBi) {
        int[][] DBachse = dbsActiveBonds;
        int keytab = DBachse[smiBi][0];
        int smiBi1 = DBachse[smiBi][5];
        int b1mol = smiToOrigBondIdx[smiBi1];
        int atom1 = DBachse[smiBi][1];
        int atom0 = DBachse[smiBi][2];
        int smiBi0 = DBachse[smiBi][6];
        int b0mol = smiToOrigBondIdx[smiBi0];
        MoleculeGraph mol = molecule;
        int[][] ctab = origCtab;
        int[][] btab = origBtab;
        if ((keytab & (FFSBON1 | FFSBON2)) == 0) {
            boolean atom1unspec = (DBachse[smiBi1][0] & FUNSPEC) != 0;
            boolean atom0unspec = (DBachse[smiBi0][0] & FUNSPEC) != 0;
            boolean fbp1active = (DBachse[smiBi1][0] & FBETWEEN) != 0;
            boolean fbp0active = (DBachse[smiBi0][0] & FBETWEEN) != 0;

            // When both fixing bonds are unspecified, FUNSPEC is removed from the one at end 1, so
            // only end 2 keeps its '?'.
            if (atom1unspec && atom0unspec) {
                DBachse[smiBi1][0] &= ~FUNSPEC;
            }
            DBachse[smiBi][0] |= FFSBON1 | FFSBON2 | FFINAL;
            // A fixing bond lying between two double bonds is settled and the walk continues into
            // the double bonds at its far atom.
            if (fbp1active) {
                MolBond root_bond = mol.getBond(b1mol);
                DBachse[smiBi1][0] |= FFINAL;
                int next_i = mol.indexOf(root_bond.getOtherAtom(mol.getAtom(atom1)));
                int[] l = ctab[next_i];
                for (int j = 0; j < l.length; j++) {
                    int jotnode = l[j];
                    int bi = btab[next_i][jotnode];
                    int smiBiN = smilesBondIdx[bi];
                    if (jotnode != atom1 &&
                            (DBachse[smiBiN][0] | FDOUBLE) == FDOUBLE) {
                        removeExtraUnspec(smiBiN);
                    }
                }
            }
            if (fbp0active) {
                MolBond root_bond = mol.getBond(b0mol);
                DBachse[smiBi0][0] |= FFINAL;
                int next_i = mol.indexOf(root_bond.getOtherAtom(mol.getAtom(atom0)));
                int[] l = ctab[next_i];
                for (int j = 0; j < l.length; j++) {
                    int jotnode = l[j];
                    int bi = btab[next_i][jotnode];
                    int smiBiN = smilesBondIdx[bi];
                    if (jotnode != atom0 &&
                            (DBachse[smiBiN][0] | FDOUBLE) == FDOUBLE) {
                        removeExtraUnspec(smiBiN);
                    }
                }

            }
        } else if ((keytab & FFSBON1) == 0) {
            if ((DBachse[smiBi1][0] & FBETWEEN) != 0) {
                MolBond root_bond = mol.getBond(b1mol);
                DBachse[smiBi1][0] |= FFINAL;
                int next_i = mol.indexOf(root_bond.getOtherAtom(mol.getAtom(atom1)));
                int[] l = ctab[next_i];
                for (int j = 0; j < l.length; j++) {
                    int jotnode = l[j];
                    int bi = btab[next_i][jotnode];
                    int smiBiN = smilesBondIdx[bi];
                    if (jotnode != atom1 &&
                            (DBachse[smiBiN][0] | FDOUBLE) == FDOUBLE) {
                        removeExtraUnspec(smiBiN);
                    }
                }
            }
        } else if ((keytab & FFSBON2) == 0 && (DBachse[smiBi0][0] & FBETWEEN) != 0) {
            MolBond root_bond = mol.getBond(b0mol);
            DBachse[smiBi0][0] |= FFINAL;
            int next_i = mol.indexOf(root_bond.getOtherAtom(mol.getAtom(atom0)));
            int[] l = ctab[next_i];
            for (int j = 0; j < l.length; j++) {
                int jotnode = l[j];
                int bi = btab[next_i][jotnode];
                int smiBiN = smilesBondIdx[bi];
                if (jotnode != atom0 &&
                        (DBachse[smiBiN][0] | FDOUBLE) == FDOUBLE) {
                    removeExtraUnspec(smiBiN);
                }
            }
        }
    }

    private boolean checkUnspecAtSingleBonds() {
        // Returns false when a settled active unspecified double bond has no unspecified fixing
        // bond left, which initStereo2 reports as a warning.
        int[][] DBachse = dbsActiveBonds;
        int mask = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;
        for (int i = 0; i < DBachse.length; i++) {
            if ((DBachse[i][0] & mask) != mask) {
                continue;
            }
            boolean statusOK = false;

            if ((DBachse[DBachse[i][5]][0] & FUNSPEC) ==
                    FUNSPEC) {
                statusOK = true;
            }

            if ((DBachse[DBachse[i][6]][0] & FUNSPEC) ==
                    FUNSPEC) {
                statusOK = true;
            }

            if (!statusOK) {
                return false;
            }
        }
        return true;
    }

    /**
     * Encodes settled active non-double bonds as marks: bit 1 always, 2 with FSLASH, 4 with
     * FUNSPEC; FSLASH alone gives 3, a '/'. The mark goes to the output position of the end in
     * slot 2, the later one, or for a closure to its ring slot from slot 7.
     */
    private void writeRecipe() {
        int[][] DBachse = dbsActiveBonds;
        for (int k = 0; k < DBachse.length; k++) {
            int keytab = DBachse[k][0];
            int notNul = 0;

            if ((keytab & (FDOUBLE | FACTIVE | FFINAL)) == (FACTIVE | FFINAL)) {
                notNul = 1;
                if ((keytab & FSLASH) != 0) {
                    notNul |= 2;
                }
                if ((keytab & FUNSPEC) != 0) {
                    notNul |= 4;
                }
            }
            if (notNul != 0) {
                int atom2id = ctab2smi[DBachse[k][2]];
                if ((keytab & FWARIBO) == 0) {
                    dbsActiveAtoms[atom2id] = notNul;
                } else {
                    dbsActiveRingNumbers[atom2id][DBachse[k][7]] = notNul;
                }
            }
        }
    }

    /**
     * Writes a reaction as reactants, '>', agents, '>', products, each component exported by a
     * second instance opened with the same format and options and joined by '.' within a part.
     * Example: two reactants, no agent and one product give A.B>>C. With neither agents nor
     * products the loop writes no separator and >> is appended; with agents but no products the
     * second '>' is appended after the loop.
     */
    private String exportReaction(RxnMolecule mol) throws MolExportException {
        int totalAtom = 0;
        int[][] tab;

        int atomc = mol.getAtomCount();
        int bondc = mol.getBondCount();

        smilesAtoms = new int[atomc];
        ctab2smi = new int[atomc];
        dbsActiveBonds = new int[bondc][8];

        int reactants = mol.getReactantCount();
        int products = mol.getProductCount();
        int starts = reactants + mol.getAgentCount();
        int stops = (starts + products);
        int atmshug = 0;
        int dbsatmsh = 0;
        smilesBondIdx = new int[mol.getBondCount()];
        int shug = 0;
        SmilesExport subreader = new SmilesExport();
        subreader.querySmarts = querySmarts;
        subreader.cx = cx;
        String format = getFormat();
        String options = getOptions();
        if (options != null) {
            format = format + ":" + options;
        }
        subreader.open(format);
        MoleculeGraph mol2;
        for (int r = 0; r < stops; r++) {
            if (r == reactants) {
                stringBuffer.append(">");
            }
            if (r == starts) {
                stringBuffer.append(">");
            }
            if (r > 0 && r != reactants && r != starts) {
                stringBuffer.append('.');
            }

            if (r < reactants) {
                mol2 = mol.getReactant(r);
            } else if (r < starts) {
                mol2 = mol.getAgent(r - reactants);
            } else {
                mol2 = mol.getProduct(r - starts);
            }
            // A failed component makes the whole reaction return null.
            String smi = subreader.singleMolToSMILES(mol2);
            if (smi == null) {
                return null;
            }
            stringBuffer.append(smi.trim());

            // For CX output the per-component tables are merged: atom positions, bond numbers and
            // stereo records are shifted by the atoms and bonds of earlier components; the
            // sub-exporter's arrays are changed in place.
            if (this instanceof CxsmilesExport) {
                int[] smilesAtoms2 = subreader.getOriginalAtomIndexes();
                int[] ctab2smi2 = subreader.getSmilesAtomIndexes();
                if (smilesBondIdx != null) {
                    int[] props = generateSmilesBonds(mol2, subreader.smilesAtoms,
                            subreader.ringAtoms, subreader.ringNumbers, subreader.atomFlags);

                    for (int i = 0; i < props.length; i++) {
                        props[i] += shug;
                    }
                    System.arraycopy(props, 0, smilesBondIdx, shug, props.length);
                    shug += props.length;
                }
                if (totalAtom > 0) {
                    for (int i = 0; i < smilesAtoms2.length; i++) {
                        smilesAtoms2[i] += totalAtom;
                        ctab2smi2[i] += totalAtom;
                    }
                }
                System.arraycopy(smilesAtoms2, 0, smilesAtoms, totalAtom, smilesAtoms2.length);
                System.arraycopy(ctab2smi2, 0, ctab2smi, totalAtom, smilesAtoms2.length);
                totalAtom += smilesAtoms2.length;

                // stereo information
                tab = subreader.dbsActiveBonds;
                if (tab != null) {
                    for (int i = 0; i < tab.length; i++) {
                        tab[i][1] += atmshug;
                        tab[i][2] += atmshug;
                        // Slots 1 and 2 hold atoms and are shifted by atoms; slots 5 and 6 hold
                        // bond numbers and are shifted by bonds.
                        tab[i][5] += dbsatmsh;
                        tab[i][6] += dbsatmsh;
                    }
                    System.arraycopy(tab, 0,
                            dbsActiveBonds,
                            dbsatmsh, tab.length);
                    atmshug += mol2.getAtomCount();
                    dbsatmsh += mol2.getBondCount();
                }
            }
        }
        if (stops == reactants) {
            stringBuffer.append(">>");
        } else if (stops == starts) {
            stringBuffer.append(">");
        }

        int[] order = new int[mol.getAtomCount()];
        for (int i = 0; i < order.length; i++) {
            order[ctab2smi[i]] = i;
        }
        return stringBuffer.toString();
    }


    /**
     * Removes implicitizable hydrogens and stores H counts as the H query property. Before removal
     * it keeps, for each atom that stays, the larger of its explicit hydrogen count and its H
     * property; afterwards the values are assigned by position, the i-th remaining atom getting
     * the i-th value. A count mismatch is only reported to standard error.
     */
    static void convertExplicitHToHCount(MoleculeGraph mg) {
        int[] qproph = new int[mg.getNodeCount()];
        int m = 0;
        for (int i = 0; i < mg.getNodeCount(); i++) {
            MolAtom a = mg.getAtom(i);
            a.getImplicitHcount();
            if (!a.isImplicitizableH(33)) {

                int valproph = a.getQPropAsInt("H");
                int exph =  a.getExplicitHcount();
                qproph[m++] = exph > valproph ? exph : valproph;
            }
        }
        mg.implicitizeHydrogens(33);
        if (mg.getNodeCount() != m) {
            System.err.println("Error converting Explicit H to H count");
        }
        for (int i = 0; i < mg.getNodeCount(); i++) {
            MolAtom a = mg.getAtom(i);
            a.setQProp("H", qproph[i]);
        }

    }

    /**
     * Puts the property value in quotes if it contains a space or a tab.
     * @param propertyName the property value
     * @return the value in quotes if it contains whitespace, otherwise the value itself
     */
    private static String quoteIfNeeded(String propertyName) {
        int firstSpace = propertyName.indexOf(' ');
        int firstTab = propertyName.indexOf('\t');

        int ip = 0;
        // The first space or tab triggers quoting of the whole value.
        while (ip < propertyName.length()) {
            char c = propertyName.charAt(ip);
            if (c == ' ' || c == '\t') {
                // Inside the quotes each backslash and double quote gets a backslash before it, so
                // the value a "b" is written "a \"b\"".
                StringBuffer sb2 = new StringBuffer("\"");
                for (int ii = 0; ii < propertyName.length(); ii++) {
                    c = propertyName.charAt(ii);
                    if (c == '\\' || c == '\"') {
                        sb2.append('\\');
                    }
                    sb2.append(c);
                }
                sb2.append("\"");
                return sb2.toString();
            }
            ip++;
        }
        return propertyName;
    }

    /**
     * True when any bond's query string contains '/' or a backslash.
     */
    static boolean checkQueryBond(MoleculeGraph mol) {
        String bondStr = null;
        MolBond mb = null;
        for (int i = 0; i < mol.getBondCount(); i++) {
            mb = mol.getBond(i);
            if ((bondStr = mb.getQuerystr()) != null) {
                for (int j = 0; j < bondStr.length(); j++) {
                    char ch = bondStr.charAt(j);
                    if (ch == '/' || ch == '\\') {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks which directional bond sign comes first in the string.
     * @param qstr input bond string
     * @return 0 none, 1 slash, 2 backslash
     */
    static int checkFirstSlash(String qstr) {
        for (int j = 0; j < qstr.length(); j++) {
            char ch = qstr.charAt(j);
            if (ch == '/') {
                return 1;
            } else if (ch == '\\') {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Makes query strings of any bonds carry the computed direction: the walk tracks branch roots
     * as generateSmilesString does, and for each step whose next position has a mark and whose any
     * bond has a query string, the string is flipped when its first slash disagrees with the mark.
     * The mark is then cleared so only the string is written.
     */
    public void rearrangeQueryBondString(int[] stack, int[][] btab) {
        MoleculeGraph mol = molecule;
        int atno = smilesAtoms.length;
        int se = 0;
        for (int i = 0; i < atno - 1; i++) {
            int smi_i = smilesAtoms[i];
            long flag = atomFlags[i];

            if ((flag & F_BEGINBRANCH) != 0) {
                if ((flag & F_ENDBRANCH) == 0) {
                    stack[se++] = i;
                } else {
                    stack[se] = stack[se - 1];
                    se++;
                }
            }
            if ((flag & F_ENDBRANCH) != 0) {
                int atomIdxs;
                if ((se - 1) >= 0) {
                    atomIdxs = stack[se - 1];
                } else {
                    atomIdxs = stack[se];
                }
                se--;
                smi_i = smilesAtoms[atomIdxs];
            }
            int nextAtomId0 = smilesAtoms[i + 1];
            int b0 = btab[smi_i][nextAtomId0];
            if (b0 != -1) {
                MolBond mb = mol.getBond(b0);
                String bstring = mb.getQuerystr();
                int keytab = dbsActiveAtoms[i + 1];

                if ((keytab & 1) != 0 && bstring != null &&
                        mb.getType() == 0) {
                    int stage = checkFirstSlash(bstring);
                    if (((keytab & 2) != 0 &&
                            stage == 2) ||
                            ((keytab & 2) == 0 &&
                                    stage == 1)) {
                        // flipQueryString remembers the bond so restoreMolecule flips it back.
                        flipQueryString[b0] = true;
                        ((QueryBond) mb).setQuerystr(flipBondInString(bstring));
                    }
                    dbsActiveAtoms[i + 1] = 0;
                }
            }
        }
    }


    /**
     * Swaps every '/' with a backslash and back; applying it twice gives the input again, which
     * restoreMolecule relies on.
     */
    static String flipBondInString(String bstring) {
        char[] chars = bstring.toCharArray();
        char c;
        for (int j = 0; j < chars.length; j++) {
            c = chars[j];
            if (c == '/') {
                chars[j] = '\\';
            } else if (c == '\\') {
                chars[j] = '/';
            }
        }
        return new String(chars);
    }

    /**
     * Appends, for Molecule instances only, a tab and the name when asked, then a tab and each
     * listed property; a missing property still gets its tab, so columns stay aligned with the
     * header.
     */
    static void writeSDFFields(MoleculeGraph mol, String[] inc, StringBuffer sb, boolean molName) {
        Molecule molecule1;
        if (mol instanceof Molecule) {
            molecule1 = (Molecule) mol;
            String qproph;
            if (molName) {
                sb.append('\t');
                sb.append(molecule1.getName());
            }
            if(inc != null) {
                for (int i = 0; i < inc.length; i++) {
                    sb.append("\t");
                    qproph = molecule1.getProperty(inc[i]);
                    if (qproph != null) {
                        sb.append(quoteIfNeeded(qproph));
                    }
                }
            }
        }
    }

    /**
     * Numbers bonds in the order they appear in the string. At each position closure bonds come
     * first: a ring number seen for the first time is only noted, and its second occurrence
     * numbers the closure bond. Then the chain bond to the next position is numbered, from the
     * branch root after a branch end, except at a fragment end or the last position. Example
     * C1CC1: bond 0-1 gets 0, bond 1-2 gets 1 and the closure gets 2.
     */
    static int[] generateSmilesBonds(MoleculeGraph molecule, int[] smilesAtoms,
                                     int[][] ringAtoms, int[][] ringNumbers, long[] atomFlags) {
        int[] smilesBondIdx = new int[molecule.getBondCount()];
        int atno = smilesAtoms.length;
        int se = 0;
        int[] stack = new int[atno];

        // Bits are never cleared; closeRings gives every closure its own number.
        BitSet rings = new BitSet(atno);
        int[][] btab = molecule.getBtab();
        int ix = 0;
        for (int i = 0; i < atno; i++) {
            int smi_i = smilesAtoms[i];
            long flag = atomFlags[i];

            int[] rin = ringNumbers[smi_i];
            for (int z = rin.length - 1; z >= 0; z--) {
                int ringnumber = rin[z];
                if (ringnumber != -1) {
                    if (rings.get(ringnumber)) {
                        int atomind = ringAtoms[smi_i][z];
                        smilesBondIdx[btab[smi_i][atomind]] = ix++;
                    } else {
                        rings.set(ringnumber);
                    }
                }
            }

            if ((flag & F_BEGINBRANCH) != 0) {
                if ((flag & F_ENDBRANCH) == 0) {
                    stack[se++] = i;
                } else {
                    stack[se] = stack[se - 1];
                    se++;
                }
            }
            if ((flag & F_ENDBRANCH) != 0) {
                int atomIdxs;
                if ((se - 1) >= 0) {
                    atomIdxs = stack[se - 1];
                } else {
                    atomIdxs = stack[se];
                }
                se--;
                smi_i = smilesAtoms[atomIdxs];
                flag = atomFlags[atomIdxs];
            }
            if ((flag & F_ENDFRAG) != 0 || i >= atno - 1) {
                continue;
            }
            int nextAtomId0 = smilesAtoms[i + 1];
            smilesBondIdx[btab[smi_i][nextAtomId0]] = ix++;
        }
        return smilesBondIdx;
    }

    /**
     * Puts back the query aromaticity saved for each atom and flips back the query strings
     * recorded in flips.
     */
    private static void restoreMolecule(MoleculeGraph graph, int[] aroms, boolean[] flips, boolean queryBondRearrange) {
        MolAtom curAtom;
        for (int i = 0; i < graph.getAtomCount(); i++) {
            curAtom = graph.getAtom(i);
            if (curAtom.getQueryAromaticity() != aroms[i]) {
                curAtom.setQueryAromaticity(aroms[i]);
            }
        }
        if (queryBondRearrange) {
            for (int i = 0; i < graph.getBondCount(); i++) {
                if (flips[i]) {
                    MolBond mb = graph.getBond(i);
                    String smstr = mb.getQuerystr();
                    ((QueryBond) mb).setQuerystr(flipBondInString(smstr));
                }
            }
        }
    }

    /**
     * Counts the any bonds of an atom: query any bonds increase, other any
     * bonds decrease the count.
     * @param atom the atom
     * @return the correction for the bond order sum of the atom
     */
    static int getQueryBondCount(MolAtom atom) {
        // Example: one query any bond and one other any bond give 1 - 2 = -1.
        int count = 0;
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = atom.getBond(i);
            if (bond instanceof QueryBond && bond.getType() == 0) {
                count++;
            } else if(bond.getType() == 0) {
                count -=2;
            }
        }
        return count;
    }

    /**
     * Always throws; the message shows the molecule as forced SMARTS and names formats that can
     * hold it.
     */
    void throwMolExportExceptionSMILES(MoleculeGraph molecule) throws MolExportException {
        throw new MolExportException("\nSome features of " + ((Molecule)molecule).
                toFormat("smarts:S") +
                " cannot be converted to smiles." +
                " Use the cxsmiles, smarts or cxsmarts format.");
    }

    /**
     * Always throws; the message shows the molecule as forced SMARTS and points to the CX SMARTS
     * format.
     */
    void throwMolExportExceptionSMARTS(MoleculeGraph molecule) throws MolExportException {
        throw new MolExportException("\nSome features of " + ((Molecule)molecule).
                toFormat("smarts:S") +
                " cannot be converted to smarts." +
                " Use cxsmarts format.");
    }

    /**
     * Writes index and value, one pair per line, to standard error.
     */
    static void print(int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            System.err.println(i + " " + arr[i]);
        }
    }

    static void print(long[] arr) {
        for (int i = 0; i < arr.length; i++) {
            System.err.println(i + " " + arr[i]);
        }
    }

    /**
     * True at the first index where the arrays differ, comparing over the length of aa.
     */
    static boolean differ(int[] aa, int[] bb) {
        for (int i = 0, lim = aa.length; i < lim; i++) {
            if(aa[i] != bb[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * A hydrogen with a mass number set does not count.
     */
    static boolean isHydrogen(MolAtom atom) {
        return atom.getAtno() == 1 && atom.getMassno() == 0;
    }

}
