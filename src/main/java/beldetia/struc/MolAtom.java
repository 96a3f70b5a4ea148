package beldetia.struc;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Atom of a molecule graph.
 * <p>
 * Atomic numbers above 109 are pseudo atoms: 110 atom list (238 = 110 | 128 is the NOT list),
 * 111 lone pair, 112 any atom (A), 113 hetero atom (Q), 115 R-group atom, 116 contracted S-group,
 * 117 pseudo atom named by its alias, 209/210 mapping atoms.
 * <p>
 * Flags: parity in 0x70 (0x10 odd, 0x20 even, 0x30 either, 0x40 marked); bits 0xffc0000 hold
 * SMILES parity syntax.
 * <p>
 * Radical codes: the low two bits give the number of unpaired electrons (1 monovalent, 2
 * divalent, 3 trivalent); 4 and 8 tell the multiplicity (6 divalent singlet, 10 divalent triplet,
 * 7 trivalent doublet, 11 trivalent quartet).
 * <p>
 * The implicit hydrogen count follows the valence rules unless it was set to a value that
 * differs from the one the rules give; then it stays fixed until the next such setting.
 */
public class MolAtom extends CNode {
    private static final long serialVersionUID = 1L;

    /** Character drawn for a radical. */
    public static final char RADICAL_CHAR = '\u00b7';

    /** Query properties written in SMARTS (the keys of other query properties are MDL-only). */
    private static final String SMARTS_QPROPS = " H h D X R r x ";

    double xCoordinate, yCoordinate, zCoordinate;
    private int atno;
    private int charge;
    private int massno;
    private int radical;
    private int flags;
    private int implicitH;
    private boolean implicitHFixed;
    private boolean valenceError;
    private int valenceProp = -1;
    private int hybridizationState;
    private int setSeq;
    private String extraLabel;
    private int extraLabelSetSeq;
    private long extraLabelColor;
    private String aliasstr;
    private int rgroup;
    private int atomMap;
    private int attach;
    private Sgroup attachSgroup;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int residueType;
    private int residueSeq;
    private int residueAtomId;
    private int reactionStereo;
    private int queryAromaticity;
    private String querystr;
    private Hashtable qprops;
    private int[] list;
    private int linkNodeOuter0 = -1, linkNodeOuter1 = -1;
    private int minRepetitions, maxRepetitions;
    private boolean selected;
    private boolean specIsotopeSymbolPreferred;
    private double[] corners;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    public MolAtom(int atno, double x, double y, double z) {
        this(atno);
        setXYZ(x, y, z);
    }

    // ------------------------------------------------------------ element data

    public static int numOf(String symbol) {
        return PeriodicSystem.numOf(symbol);
    }

    public static String symbolOf(int atno) {
        return PeriodicSystem.getSymbol(atno);
    }

    public static String nameOf(int atno) {
        return PeriodicSystem.getName(atno);
    }

    public static int getColumn(int atno) {
        return PeriodicSystem.getColumn(atno);
    }

    private static boolean isElement(int atno) {
        return atno >= 1 && atno <= PeriodicSystem.ELEMENT_COUNT;
    }

    /** Number of oxidation states listed for the element, the most common first. */
    public static int numoxstatesOf(int atno) {
        return isElement(atno) ? PeriodicSystem.OXSTATES[atno].length : 0;
    }

    public static int oxstateOf(int atno, int i) {
        return PeriodicSystem.OXSTATES[atno][i];
    }

    /** Pauling electronegativity in tenths, 0 if none. */
    public static int electronegOf(int atno) {
        return isElement(atno) ? PeriodicSystem.ELECTRONEG[atno] : 0;
    }

    /**
     * Covalent radius in angstroms for a bond of the given type (1 single, 2 double, 3 triple, 4
     * aromatic). Pseudo atoms get the carbon value.
     */
    public static double covalentRadiusOf(int atno, int bondType) {
        double r = isElement(atno) ? PeriodicSystem.COVALENT_RADII[atno] : 0.77;
        return bondType == 2 ? r * 0.87 : bondType == 3 ? r * 0.78 : bondType == 4 ? r * 0.91 : r;
    }

    /** Standard atomic weight of the element (mass of its conventional isotope if it has no stable one); 0 for pseudo atoms. */
    public static double massOf(int atno) {
        return isElement(atno) ? PeriodicSystem.MASSES[atno] : 0;
    }

    /**
     * Exact mass of an isotope; mass number 0 gives the most abundant isotope. An isotope missing
     * from the table gives its mass number; pseudo atoms give 0.
     */
    public static double isotopeMassOf(int atno, int massno) {
        if (!isElement(atno))
            return 0;
        double[] m = PeriodicSystem.ISOTOPE_MASSES[atno];
        if (massno == 0)
            return m[0];
        for (int i = 0; i < m.length; ++i)
            if (Math.round(m[i]) == massno)
                return m[i];
        return massno;
    }

    /**
     * Nonzero if the isotope is in the table: 1 for the most abundant (or longest-lived) one, 2 for
     * the others.
     */
    public static int isotopeType(int atno, int massno) {
        if (!isElement(atno))
            return 0;
        double[] m = PeriodicSystem.ISOTOPE_MASSES[atno];
        for (int i = 0; i < m.length; ++i)
            if (Math.round(m[i]) == massno)
                return i == 0 ? 1 : 2;
        return 0;
    }

    /**
     * Sign of the permutation that sorts the four numbers ascending: 1 even, -1 odd, 0 if two are
     * equal.
     */
    public static int paritySign(int a, int b, int c, int d) {
        int[] v = { a, b, c, d };
        int sign = 1;
        for (int i = 0; i < 4; ++i)
            for (int j = i + 1; j < 4; ++j) {
                if (v[i] == v[j])
                    return 0;
                if (v[i] > v[j])
                    sign = -sign;
            }
        return sign;
    }

    // ------------------------------------------------------------ basic properties

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        if (this.atno != atno) {
            this.atno = atno;
            changed();
            valenceCheck();
        }
    }

    public String getSymbol() {
        if (atno == 1 && specIsotopeSymbolPreferred && (massno == 2 || massno == 3))
            return massno == 2 ? "D" : "T";
        return symbolOf(atno);
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        if (this.charge != charge) {
            this.charge = charge;
            changed();
            valenceCheck();
        }
    }

    /** Mass number, 0 for the natural isotope mixture. */
    public int getMassno() {
        return massno;
    }

    public void setMassno(int massno) {
        if (this.massno != massno) {
            this.massno = massno;
            changed();
        }
    }

    /** Exact isotope mass if a mass number is set, otherwise the standard atomic weight. */
    public double getMass() {
        return massno != 0 ? isotopeMassOf(atno, massno) : massOf(atno);
    }

    /** "D" and "T" set hydrogen's mass number and display them as such; other symbols do nothing. */
    public void setForSpecIsotopeSymbol(String symbol) {
        if ("D".equals(symbol) || "T".equals(symbol)) {
            setMassno(symbol.equals("D") ? 2 : 3);
            specIsotopeSymbolPreferred = true;
        }
    }

    public void setSpecIsotopeSymbolPreferred(boolean b) {
        specIsotopeSymbolPreferred = b;
    }

    public int getRadical() {
        return radical;
    }

    public void setRadical(int radical) {
        if (this.radical != radical) {
            this.radical = radical;
            changed();
            valenceCheck();
        }
    }

    /** Number of unpaired electrons. */
    public int getRadicalCount() {
        return radical & 3;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
    }

    public int getHybridizationState() {
        return hybridizationState;
    }

    public void setHybridizationState(int h) {
        hybridizationState = h;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
    }

    public void clearExtraLabel() {
        extraLabel = null;
    }

    public int getExtraLabelSetSeq() {
        return extraLabelSetSeq;
    }

    public void setExtraLabelSetSeq(int s) {
        extraLabelSetSeq = s;
    }

    /**
     * Colors of the extra labels: the low word is the RGB of the first one, the high word of the
     * second; 0 means the default color.
     */
    public long getExtraLabelColor() {
        return extraLabelColor;
    }

    /** RGB of extra label i (0 or 1), 0 for the default color. */
    public int getExtraLabelColor(int i) {
        return (int)(extraLabelColor >>> (32 * i));
    }

    public void setExtraLabelColor(long rgb) {
        extraLabelColor = rgb;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    /** Attachment point: 0 none, 1 first, 2 second, 3 both. */
    public int getAttach() {
        return attach;
    }

    public void setAttach(int a) {
        setAttach(a, null);
    }

    /** Attachment point belonging to the given S-group (null for an R-group member). */
    public void setAttach(int a, Sgroup sg) {
        attach = a;
        attachSgroup = a != 0 ? sg : null;
    }

    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
    }

    public int getResidueType() {
        return residueType;
    }

    public void setResidueType(int t) {
        residueType = t;
    }

    public int getResidueSeq() {
        return residueSeq;
    }

    public int getResidueAtomId() {
        return residueAtomId;
    }

    public void setResidueSeq(int s) {
        residueSeq = s;
    }

    public void setResidueAtomId(int id) {
        residueAtomId = id;
    }

    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int s) {
        reactionStereo = s;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    /** Stores the corners of the drawn label (set by the painter). */
    public void setCorners(double x1, double y1, double x2, double y2) {
        corners = new double[] { x1, y1, x2, y2 };
    }

    // ------------------------------------------------------------ coordinates

    public double getX() {
        return xCoordinate;
    }

    public double getY() {
        return yCoordinate;
    }

    public double getZ() {
        return zCoordinate;
    }

    public void setX(double x) {
        xCoordinate = x;
    }

    public void setY(double y) {
        yCoordinate = y;
    }

    public void setZ(double z) {
        zCoordinate = z;
    }

    public void setXYZ(double x, double y, double z) {
        xCoordinate = x;
        yCoordinate = y;
        zCoordinate = z;
    }

    public DPoint3 getLocation() {
        return new DPoint3(xCoordinate, yCoordinate, zCoordinate);
    }

    public void getLocation(DPoint3 p) {
        p.x = xCoordinate;
        p.y = yCoordinate;
        p.z = zCoordinate;
    }

    /**
     * Moves the atom. A mirroring transformation (inverted) turns the stored parity to the other
     * handedness.
     */
    public void transform(CTransform3D t, boolean inverted) {
        DPoint3 p = getLocation();
        t.transform(p);
        setXYZ(p.x, p.y, p.z);
        int par = flags & 0x30;
        if (inverted && (par == 0x10 || par == 0x20))
            flags ^= 0x30;
    }

    /**
     * Sum of the unit vectors from this atom to its (transformed) neighbours, in w[0..2].
     */
    public void bondweights(double[] w, CTransform3D t) {
        w[0] = w[1] = w[2] = 0;
        DPoint3 p0 = getLocation();
        if (t != null)
            t.transform(p0);
        for (int i = 0; i < getEdgeCount(); ++i) {
            DPoint3 p = ((MolAtom)getLigand(i)).getLocation();
            if (t != null)
                t.transform(p);
            double dx = p.x - p0.x, dy = p.y - p0.y, dz = p.z - p0.z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > 0) {
                w[0] += dx / d;
                w[1] += dy / d;
                w[2] += dz / d;
            }
        }
    }

    // ------------------------------------------------------------ bonds

    public int getBondCount() {
        return getEdgeCount();
    }

    public MolBond getBond(int i) {
        return (MolBond)getEdge(i);
    }

    /** The bond to the given atom, or null. */
    public MolBond getEdgeTo(MolAtom a) {
        for (int i = getEdgeCount() - 1; i >= 0; --i)
            if (getLigand(i) == a)
                return (MolBond)getEdge(i);
        return null;
    }

    /** Position of the given neighbour in the ligand list, -1 if not bonded. */
    public int getLigandIndex(MolAtom a) {
        for (int i = 0; i < getEdgeCount(); ++i)
            if (getLigand(i) == a)
                return i;
        return -1;
    }

    /** Number of bonds to atoms other than lone pairs. */
    public int getRealBondCount() {
        int n = 0;
        for (int i = getEdgeCount() - 1; i >= 0; --i)
            if (((MolAtom)getLigand(i)).atno != 111)
                ++n;
        return n;
    }

    /** Number of hydrogen atoms bonded to this atom. */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = getEdgeCount() - 1; i >= 0; --i)
            if (((MolAtom)getLigand(i)).atno == 1)
                ++n;
        return n;
    }

    public boolean hasAromaticBond() {
        for (int i = getEdgeCount() - 1; i >= 0; --i)
            if (getBond(i).getType() == 4)
                return true;
        return false;
    }

    /** True if a wedge (up, down or either) starts at this atom. */
    public boolean hasWedgedBond() {
        for (int i = getEdgeCount() - 1; i >= 0; --i) {
            MolBond b = getBond(i);
            if ((b.getFlags() & 0x18) != 0 && b.getNode1() == this)
                return true;
        }
        return false;
    }

    /**
     * Twice the sum of the bond orders: single 2, double 4, triple 6, aromatic 3 (2 if arom is
     * false), query bonds 2. Bonds to explicit lone pairs count only if withLonePairs is set.
     */
    public int twicesumbonds(boolean arom, boolean withLonePairs) {
        int sum = 0;
        for (int i = getEdgeCount() - 1; i >= 0; --i) {
            if (!withLonePairs && ((MolAtom)getLigand(i)).atno == 111)
                continue;
            int t = getBond(i).getType();
            sum += t == 2 ? 4 : t == 3 ? 6 : t == 4 ? (arom ? 3 : 2) : 2;
        }
        return sum;
    }

    // ------------------------------------------------------------ valence and hydrogens

    /**
     * Valences the element may have with the given charge, lowest first; null if no hydrogens are
     * implied (metals, pseudo atoms). Main group atoms use the valence electrons left after the
     * charge; from row 3 on also the expanded valences.
     */
    private static int[] valencesOf(int atno, int charge) {
        int col = getColumn(atno);
        int row = PeriodicSystem.getRow(atno);
        if (row == 0 || (col >= 3 && col <= 12))
            return null;
        if (atno == 1)
            return new int[] { charge == 0 ? 1 : 0 };
        if (atno == 2)
            return new int[] { 0 };
        int ve = (col <= 2 ? col : col - 10) - charge;
        if (ve < 0 || ve > 8)
            return new int[] { 0 };
        if (col <= 2 && charge >= 0)
            return new int[] { ve };
        int v = ve <= 4 ? ve : 8 - ve;
        if (row <= 2 || ve <= 4)
            return new int[] { v };
        int[] vs = new int[(ve - v) / 2 + 1];
        for (int i = 0; i < vs.length; ++i)
            vs[i] = v + 2 * i;
        return vs;
    }

    /**
     * Number of bonds a valence counts: bond orders (query bonds 1) with n > 0 aromatic bonds
     * counting n + 1, as one of them is double; bonds to explicit lone pairs do not count.
     */
    private int bondSum() {
        int sum = 0, arom = 0;
        for (int i = getEdgeCount() - 1; i >= 0; --i) {
            if (((MolAtom)getLigand(i)).atno == 111)
                continue;
            int t = getBond(i).getType();
            if (t == 4)
                ++arom;
            else
                sum += t == 2 || t == 3 ? t : 1;
        }
        // a neutral chalcogen between two aromatic bonds (thiophene, furan) gives a lone pair to
        // the ring and is divalent
        if (arom == 2 && sum == 0 && charge == 0 && PeriodicSystem.getColumn(atno) == 16)
            return 2;
        return arom > 0 ? sum + arom + 1 : sum;
    }

    /** The implicit hydrogen count the valence rules give. */
    private int calcImplicitHcount() {
        int used = bondSum() + getRadicalCount();
        if (valenceProp >= 0)
            return Math.max(0, valenceProp - used);
        int[] vs = valencesOf(atno, charge);
        if (vs == null)
            return 0;
        if (PeriodicSystem.getRow(atno) <= 2)
            return Math.max(0, vs[0] - used);
        for (int i = 0; i < vs.length; ++i)
            if (vs[i] >= used)
                return vs[i] - used;
        return 0;
    }

    /** Implicit hydrogens; query atoms imply none. */
    public int getImplicitHcount() {
        return isQuery() ? 0 : getNonQueryImplicitHcount();
    }

    public int getNonQueryImplicitHcount() {
        return implicitHFixed ? implicitH : calcImplicitHcount();
    }

    /**
     * Sets the implicit hydrogen count. A count equal to the one the valence rules give lets the
     * count follow later bond changes; any other count stays fixed. A negative count restores
     * the automatic count.
     */
    public void setImplicitHcount(int h) {
        implicitHFixed = h >= 0 && h != calcImplicitHcount();
        setNonQueryImplicitHcount(h);
        valenceCheck();
    }

    /** Changes a fixed count only; an automatic count follows the bonds (e.g. one to an explicit H). */
    public void setNonQueryImplicitHcount(int h) {
        implicitH = Math.max(h, 0);
        changed();
    }

    /** Total number of bonds including implicit hydrogens. */
    public int getValence() {
        return bondSum() + getNonQueryImplicitHcount();
    }

    /** Valence given by the user (MDL valence field), -1 if none. */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
        changed();
        valenceCheck();
    }

    /**
     * Sets the valence error flag: bonds, hydrogens and unpaired electrons together must give an
     * allowed valence (the user's valence if set). Neutral nitrogen may also have valence 5.
     */
    public void valenceCheck() {
        int total = bondSum() + getNonQueryImplicitHcount() + getRadicalCount();
        if (valenceProp >= 0) {
            valenceError = total > valenceProp;
            return;
        }
        int[] vs = valencesOf(atno, charge);
        valenceError = false;
        if (vs == null || isQuery())
            return;
        if (atno == 7 && charge == 0 && total == 5)
            return;
        // aromatic bonds may also all be single (pyrrole-type atoms)
        int alt = hasAromaticBond() ? total - 1 : total;
        valenceError = true;
        for (int i = 0; i < vs.length; ++i)
            if (vs[i] == total || vs[i] == alt)
                valenceError = false;
    }

    public boolean hasValenceError() {
        return valenceError;
    }

    public void setValenceError(boolean b) {
        valenceError = b;
    }

    /**
     * A hydrogen that may become implicit: mass number 0, no charge, radical, query or label data,
     * one single bond to an atom other than hydrogen. With GRINV_USEMAPS (0x20) in the flags,
     * mapped hydrogens stay.
     */
    public boolean isImplicitizableH(int removeFlags) {
        if (atno != 1 || massno != 0 || charge != 0 || radical != 0 || getEdgeCount() != 1
                || isQuery() || aliasstr != null || extraLabel != null)
            return false;
        if ((removeFlags & 0x20) != 0 && atomMap != 0)
            return false;
        MolAtom a = (MolAtom)getLigand(0);
        return getBond(0).getType() == 1 && a.atno != 1 && a.atno < 110;
    }

    // ------------------------------------------------------------ query properties

    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    /** 0 not given, 1 aromatic, 2 aliphatic, 3 written by atomic number. */
    public void setQueryAromaticity(int a) {
        queryAromaticity = a;
    }

    public String getQuerystr() {
        return querystr;
    }

    public void setQuerystr(String s) {
        querystr = s;
    }

    /** Sets a query property (Integer for numeric ones); null removes it. */
    public void setQProp(String key, Object value) {
        if (value == null) {
            if (qprops != null) {
                qprops.remove(key);
                if (qprops.isEmpty())
                    qprops = null;
            }
        } else {
            if (qprops == null)
                qprops = new Hashtable();
            qprops.put(key, value);
        }
    }

    public void setQProp(String key, int value) {
        setQProp(key, new Integer(value));
    }

    public Object getQProp(String key) {
        return qprops != null ? qprops.get(key) : null;
    }

    /** The numeric query property, -1 if not set. */
    public int getQPropAsInt(String key) {
        Object o = getQProp(key);
        return o instanceof Integer ? ((Integer)o).intValue() : -1;
    }

    public void clearQProps() {
        qprops = null;
        queryAromaticity = 0;
    }

    public boolean hasQProps() {
        return qprops != null || queryAromaticity != 0;
    }

    /**
     * True if some SMARTS property other than those named by the letters in excluded is set;
     * aromaticity counts as "a" and the valence as "v".
     */
    public boolean hasSMARTSPropsExcluding(String excluded) {
        if (queryAromaticity != 0 && excluded.indexOf('a') < 0)
            return true;
        if (valenceProp >= 0 && excluded.indexOf('v') < 0)
            return true;
        if (qprops != null)
            for (Enumeration e = qprops.keys(); e.hasMoreElements();) {
                String k = (String)e.nextElement();
                if (SMARTS_QPROPS.indexOf(" " + k + " ") >= 0 && excluded.indexOf(k) < 0)
                    return true;
            }
        return false;
    }

    /**
     * Drops numeric query properties that contradict the structure: a connectivity (X) or degree
     * (D) below the number of bonds.
     */
    public void qpropCheck() {
        int n = getEdgeCount();
        if (getQPropAsInt("X") >= 0 && getQPropAsInt("X") < n)
            setQProp("X", null);
        if (getQPropAsInt("D") >= 0 && getQPropAsInt("D") < n)
            setQProp("D", null);
    }

    /** Query atoms: lists, A, Q, atoms with a query string, query properties or valence. */
    public boolean isQuery() {
        int a = atno & 0x7f;
        return a == 110 || a == 112 || a == 113 || (querystr != null && querystr.length() > 0)
                || hasQProps();
    }

    public int[] getList() {
        return list;
    }

    /** Elements of an atom list (atno 110) or NOT list (238). */
    public void setList(int[] l) {
        list = l;
        changed();
    }

    // ------------------------------------------------------------ link nodes

    public boolean isLinkNode() {
        return maxRepetitions > 0;
    }

    /** Ligand index of outer atom i (0 or 1), -1 if unset. */
    public int getLinkNodeOuterAtom(int i) {
        return i == 0 ? linkNodeOuter0 : linkNodeOuter1;
    }

    public void setLinkNodeOuterAtom(int i, int ligandIndex) {
        if (i == 0)
            linkNodeOuter0 = ligandIndex;
        else
            linkNodeOuter1 = ligandIndex;
    }

    /** The first two ligands become the outer atoms. */
    public void setLinkNodeDefaultOuters() {
        linkNodeOuter0 = getEdgeCount() > 0 ? 0 : -1;
        linkNodeOuter1 = getEdgeCount() > 1 ? 1 : -1;
    }

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int n) {
        minRepetitions = n;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int n) {
        maxRepetitions = n;
    }

    // ------------------------------------------------------------ comparison

    /** Same element, charge, isotope, radical, implicit H, alias and query settings. */
    public boolean haveEqualProperties(MolAtom a) {
        return atno == a.atno && charge == a.charge && massno == a.massno && radical == a.radical
                && getImplicitHcount() == a.getImplicitHcount() && rgroup == a.rgroup
                && queryAromaticity == a.queryAromaticity && valenceProp == a.valenceProp
                && eq(aliasstr, a.aliasstr) && eq(querystr, a.querystr)
                && (qprops == null ? a.qprops == null : qprops.equals(a.qprops))
                && java.util.Arrays.equals(list, a.list);
    }

    /** Same number of bonds with the same multiset of bond types. */
    public boolean haveSimilarEdges(MolAtom a) {
        int n = getEdgeCount();
        if (n != a.getEdgeCount())
            return false;
        int[] c = new int[8];
        for (int i = 0; i < n; ++i) {
            ++c[getBond(i).getType()];
            --c[a.getBond(i).getType()];
        }
        for (int i = 0; i < 8; ++i)
            if (c[i] != 0)
                return false;
        return true;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // ------------------------------------------------------------ symbol strings

    /**
     * The atom label. Options: 1 SMILES bracket atom (with 16: SMARTS), 2 show implicit
     * hydrogens, 4 put them on the left when the bonds point to the right. flags holds the parity
     * to write in SMILES (0x10 "@", 0x20 "@@", 0x40 uncertain in SMARTS). In label mode the text
     * uses ^{...} for isotopes and charges and _{...} for H counts; indices[0] and [1] receive
     * the position and length of the element symbol (left to the painter for S-group atoms).
     */
    public String getAtomSymbol(int options, int flags, int[] indices, CTransform3D t) {
        if ((options & 1) != 0)
            return getSmilesSymbol((options & 16) != 0, flags);
        String sym;
        if (aliasstr != null && (atno == 117 || aliasstr.length() > 0))
            sym = aliasstr;
        else if (atno == 115)
            sym = "R" + (rgroup > 0 ? String.valueOf(rgroup) : "");
        else if ((atno & 0x7f) == 110 && list != null)
            sym = listString(atno == 238 ? "!" : "", ",");
        else if (querystr != null && querystr.length() > 0)
            sym = querystr;
        else
            sym = getSymbol();
        StringBuffer sb = new StringBuffer();
        if (massno != 0 && !sym.equals("D") && !sym.equals("T"))
            sb.append("^{").append(massno).append('}');
        int h = (options & 2) != 0 ? getImplicitHcount() : 0;
        String hs = h == 0 ? "" : h == 1 ? "H" : "H_{" + h + "}";
        boolean left = false;
        if (h > 0 && (options & 4) != 0 && getEdgeCount() > 0) {
            double[] w = new double[3];
            bondweights(w, t);
            left = w[0] > 0.1;
        }
        if (left)
            sb.append(hs);
        int start = sb.length();
        sb.append(sym);
        if (indices != null && atno != 116) {
            indices[0] = start;
            indices[1] = sym.length();
        }
        if (!left)
            sb.append(hs);
        if (charge != 0) {
            int c = Math.abs(charge);
            sb.append("^{").append(c > 1 ? String.valueOf(c) : "").append(charge > 0 ? '+' : '-')
                    .append('}');
        }
        return sb.toString();
    }

    private String listString(String prefix, String sep) {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < list.length; ++i)
            sb.append(i > 0 ? sep : "").append(prefix).append(symbolOf(list[i]));
        return sb.append(']').toString();
    }

    /** Bracket atom for SMILES or SMARTS. */
    private String getSmilesSymbol(boolean smarts, int parity) {
        if (smarts && querystr != null && querystr.length() > 0)
            return querystr.startsWith("[") ? querystr : "[" + querystr + "]";
        boolean arom = queryAromaticity == 1 || (queryAromaticity == 0 && hasAromaticBond());
        StringBuffer sb = new StringBuffer("[");
        if (massno != 0)
            sb.append(massno);
        int a = atno & 0x7f;
        if (a == 110 && list != null) {
            String s = listString(atno == 238 ? "!" : "", atno == 238 ? ";" : ",");
            sb.append(s.substring(1, s.length() - 1));
        } else if (atno == 112 || atno == 117)
            sb.append(smarts ? (arom ? "a" : "A") : "*");
        else if (atno == 113)
            sb.append("!#6;!#1");
        else if (atno == 115 || atno == 0)
            sb.append(smarts ? "#0" : "*");
        else if (smarts && queryAromaticity == 3)
            sb.append('#').append(atno);
        else {
            String s = symbolOf(atno);
            sb.append(arom ? s.toLowerCase() : s);
        }
        int p = parity & 0x30;
        if (p == 0x10 || p == 0x20) {
            sb.append(p == 0x10 ? "@" : "@@");
            if (smarts && (parity & 0x40) != 0)
                sb.append('?');
        }
        if (smarts) {
            int h = getQPropAsInt("H");
            if (h >= 0)
                sb.append(";H").append(h);
            String[] keys = { "D", "X", "R", "r", "h", "x" };
            for (int i = 0; i < keys.length; ++i) {
                int v = getQPropAsInt(keys[i]);
                if (v >= 0)
                    sb.append(';').append(keys[i]).append(v);
            }
            if (valenceProp >= 0)
                sb.append(";v").append(valenceProp);
        } else {
            int h = getImplicitHcount();
            if (h > 0)
                sb.append('H').append(h > 1 ? String.valueOf(h) : "");
        }
        if (charge != 0) {
            sb.append(charge > 0 ? '+' : '-');
            if (Math.abs(charge) > 1)
                sb.append(Math.abs(charge));
        }
        if (atomMap > 0)
            sb.append(':').append(atomMap);
        return sb.append(']').toString();
    }

    // ------------------------------------------------------------ misc

    /**
     * Invalidates the cached invariants of the graphs containing this atom. Setters of the
     * element, charge, radical and valence also renew the valence error flag.
     */
    private void changed() {
        if (parentGraph != null)
            parentGraph.resetGrinvInParents();
    }

    public Object clone() {
        MolAtom a = (MolAtom)super.clone();
        if (qprops != null)
            a.qprops = (Hashtable)qprops.clone();
        if (list != null)
            a.list = list.clone();
        return a;
    }
}
