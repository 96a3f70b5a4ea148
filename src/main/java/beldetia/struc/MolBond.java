package beldetia.struc;

/**
 * Bond of a molecule graph.
 * <p>
 * Flags: type in 0x7 (0 any, 1 single, 2 double, 3 triple, 4 aromatic, 5 single or double, 6
 * single or aromatic, 7 double or aromatic); wedges in 0x18 (8 up, 16 down, 24 either, seen from
 * the first atom); cis/trans in 0xE0 relative to the reference atoms getCTAtom1/getCTAtom4 (64
 * cis, 32 trans, 96 unspecified, 224 wiggly or degenerate); topology in 0x600 (0x200 ring, 0x400
 * chain); reacting centre from bit 25.
 */
public class MolBond extends CEdge {
    private static final long serialVersionUID = 1L;

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;

    /** Bond types that can carry cis/trans stereo. */
    public static final boolean[] CAN_BE_CTDOUBLE = { false, false, true, false, false, false, false, false };
    /** Bond types allowed between a cis/trans double bond atom and its substituents. */
    public static final boolean[] CAN_BE_CTSINGLE = { false, true, false, false, true, false, true, false };

    private int flags;
    private int setSeq;

    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, 1);
    }

    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        super(a1, a2);
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return (MolAtom)node1;
    }

    public MolAtom getAtom2() {
        return (MolAtom)node2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return (MolAtom)getOtherNode(a);
    }

    public int getType() {
        return flags & 7;
    }

    public void setType(int type) {
        setFlags(type, 7);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        setFlags(f, ~0);
    }

    public void setFlags(int f, int mask) {
        int old = flags;
        flags = (flags & ~mask) | (f & mask);
        if (((old ^ flags) & 0xff) != 0 && parentGraph != null)
            parentGraph.resetGrinvInParents();
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    public boolean isQuery() {
        int t = getType();
        return t == 0 || t >= 5;
    }

    /** SMARTS expression of a query bond, null for plain bonds. */
    public String getQuerystr() {
        return null;
    }

    /** Reaction arrows are graphics objects in this model, never bonds. */
    public boolean isArrow() {
        return false;
    }

    /**
     * An aromatic bond outside small rings: both atoms are in no ring or only in rings of at
     * least eight atoms, so the bond may still carry cis/trans stereo.
     */
    public boolean isConjugated() {
        CGraph g = getParent();
        if (getType() != 4 || g == null)
            return false;
        int[] ringSize = g.getSmallestRingSizeForIdx();
        int i1 = g.indexOf(node1), i2 = g.indexOf(node2);
        return i1 >= 0 && i2 >= 0 && (ringSize[i1] == 0 || ringSize[i1] >= 8)
                && (ringSize[i2] == 0 || ringSize[i2] >= 8);
    }

    public double getLength() {
        MolAtom a1 = getAtom1(), a2 = getAtom2();
        double dx = a1.getX() - a2.getX(), dy = a1.getY() - a2.getY(), dz = a1.getZ() - a2.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Desired length of a bond: in 3D the sum of the covalent radii for the bond type, otherwise
     * the 2D drawing length 1.54.
     */
    public static double desiredLength(int atno1, int atno2, int type, int dim) {
        if (dim != 3)
            return 1.54;
        return MolAtom.covalentRadiusOf(atno1, type) + MolAtom.covalentRadiusOf(atno2, type);
    }

    /** Reverses the direction: the atoms are exchanged (stereo flags stay). */
    public void swap() {
        CNode n = node1;
        node1 = node2;
        node2 = n;
    }

    // ------------------------------------------------------------ wedges

    /**
     * Wedge flags seen from the given atom: up and down wedges belong to the first atom, "either"
     * to both; null gives the flags as stored.
     */
    public int getStereo1(MolAtom a) {
        int s = flags & 0x18;
        return a == null || a == node1 || s == 24 ? s : 0;
    }

    /** Steps the wedge: none, up, down, none...; false when it returns to none. */
    public boolean stepWedge() {
        int s = flags & 0x18;
        setFlags(s == 0 ? 8 : s == 8 ? 16 : 0, 0x18);
        return s == 0 || s == 8;
    }

    /** Steps the wedges of the bonds like a counter; false when all have returned to none. */
    public static boolean stepWedge(MolBond[] bonds) {
        for (int i = 0; i < bonds.length; ++i)
            if (bonds[i].stepWedge())
                return true;
        return false;
    }

    // ------------------------------------------------------------ cis/trans

    private static MolAtom firstOtherLigand(MolAtom a, MolAtom excl) {
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolAtom l = (MolAtom)a.getLigand(i);
            if (l != excl)
                return l;
        }
        return null;
    }

    /** Reference ligand of the first atom for the cis/trans flags. */
    public MolAtom getCTAtom1() {
        return firstOtherLigand(getAtom1(), getAtom2());
    }

    /** Reference ligand of the second atom for the cis/trans flags. */
    public MolAtom getCTAtom4() {
        return firstOtherLigand(getAtom2(), getAtom1());
    }

    /** Cis/trans relation of the reference ligands from the coordinates. */
    public int calcStereo2() {
        MolAtom a1 = getCTAtom1(), a4 = getCTAtom4();
        return a1 != null && a4 != null ? calcStereo2(a1, a4) : 0;
    }

    /**
     * Cis (64) if the two atoms lie on the same side of the bond axis, trans (32) if on opposite
     * sides, 0 if one of them lies on the axis.
     */
    public int calcStereo2(MolAtom p1, MolAtom p2) {
        double s = dot(perp(p1), perp(p2));
        return s > 1e-10 ? 64 : s < -1e-10 ? 32 : 0;
    }

    /** Component of the atom's position (from its end of the bond) perpendicular to the axis. */
    private double[] perp(MolAtom p) {
        MolAtom a1 = getAtom1(), a2 = getAtom2();
        MolAtom base = p.isBoundTo(a2) && !p.isBoundTo(a1) ? a2 : a1;
        double[] ax = { a2.getX() - a1.getX(), a2.getY() - a1.getY(), a2.getZ() - a1.getZ() };
        double[] v = { p.getX() - base.getX(), p.getY() - base.getY(), p.getZ() - base.getZ() };
        double l2 = dot(ax, ax);
        double k = l2 > 0 ? dot(v, ax) / l2 : 0;
        for (int i = 0; i < 3; ++i)
            v[i] -= k * ax[i];
        return v;
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** True if the atom lies (in the drawing plane) on the line of the bond. */
    public boolean isCollinear(MolAtom a) {
        MolAtom a1 = getAtom1(), a2 = getAtom2();
        double ux = a2.getX() - a1.getX(), uy = a2.getY() - a1.getY();
        double vx = a.getX() - a1.getX(), vy = a.getY() - a1.getY();
        double l = Math.sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy));
        return l > 0 && Math.abs(ux * vy - uy * vx) < 1e-3 * l;
    }

    /**
     * Converts cis/trans flags stored relative to the reference atoms into flags relative to
     * the given ligands of the first and second atom. Unspecified or wiggly values are returned
     * as they are.
     */
    public int transformCT(CNode n1, CNode n4, int stereo) {
        int ct = stereo & 0x60;
        if (ct != 32 && ct != 64)
            return stereo & 0xe0;
        if (n1 != getCTAtom1())
            ct ^= 0x60;
        if (n4 != getCTAtom4())
            ct ^= 0x60;
        return ct | (stereo & 0x80);
    }

    /** Stores cis/trans flags given relative to the ligands a1 (first atom) and a4. */
    public void setStereo2Flags(MolAtom a1, MolAtom a4, int stereo) {
        setFlags(transformCT(a1, a4, stereo), 0xe0);
    }
}
