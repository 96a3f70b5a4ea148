package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The R-groups of an R-group molecule or selection. Group i has the member list rgroups[i] (of
 * MoleculeGraphs), the R-logic word rlogic[i] (R# ID in the low 15 bits, see RgMolecule.RG_*) and
 * the occurrence range rranges[i] (e.g. "1-3,>5"; "" means any). A member ID packs the group index
 * into the high and the member index into the low 32 bits.
 */
class RgroupContainer {
    private static final int RG_ID_MASK = 0x7fff;

    ArrayList rgroups = new ArrayList();
    ArrayList rlogic = new ArrayList();
    ArrayList rranges = new ArrayList();

    public int getRgroupCount() {
        return rgroups.size();
    }

    /** All members of all groups. */
    private MoleculeGraph[] all() {
        ArrayList a = new ArrayList();
        for (int i = 0; i < rgroups.size(); ++i)
            a.addAll(members(i));
        return (MoleculeGraph[])a.toArray(new MoleculeGraph[a.size()]);
    }

    private List members(int i) {
        return (List)rgroups.get(i);
    }

    public int getRgroupMemberCount(int i) {
        return members(i).size();
    }

    public MoleculeGraph getRgroupMember(int i, int j) {
        return (MoleculeGraph)members(i).get(j);
    }

    public int getRgroupId(int i) {
        return getRlogic(i) & RG_ID_MASK;
    }

    /** The R# ID of the group having the given member, or -1. */
    public int getRgroupId(MoleculeGraph member) {
        for (int i = 0; i < rgroups.size(); ++i)
            if (members(i).contains(member))
                return getRgroupId(i);
        return -1;
    }

    public int findRgroupIndex(int id) {
        for (int i = 0; i < rgroups.size(); ++i)
            if (getRgroupId(i) == id)
                return i;
        return -1;
    }

    /**
     * Adds a member to the group with the R# ID in the low 15 bits of id; a new group gets id as
     * its R-logic word. Returns the group index.
     */
    public int addRgroup(int id, MoleculeGraph member) {
        int i = findRgroupIndex(id & RG_ID_MASK);
        if (i < 0) {
            i = rgroups.size();
            rgroups.add(new ArrayList());
            rlogic.add(new Integer(id));
            rranges.add("");
        }
        members(i).add(member);
        return i;
    }

    public int getRlogic(int i) {
        return ((Integer)rlogic.get(i)).intValue();
    }

    public void setRlogic(int i, int logic) {
        rlogic.set(i, new Integer(logic));
    }

    public String getRlogicRange(int i) {
        return (String)rranges.get(i);
    }

    public void setRlogicRange(int i, String range) {
        rranges.set(i, checkRlogicRange(i, range));
    }

    /**
     * Checks a range: comma separated items "n", "n-m", "&gt;n" or "&lt;n" with non-negative
     * integers. Returns it without spaces.
     *
     * @exception IllegalArgumentException the range is improper
     */
    public static String checkRlogicRange(int i, String range) {
        if (range == null)
            return "";
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(range, ",", true);
        boolean expectItem = true;
        while (st.hasMoreTokens()) {
            String t = st.nextToken().replace(" ", "");
            if (t.equals(",")) {
                if (expectItem)
                    throw badRange(i, range);
                expectItem = true;
            } else {
                if (!expectItem || !isRangeItem(t))
                    throw badRange(i, range);
                expectItem = false;
            }
            sb.append(t);
        }
        if (expectItem && sb.length() != 0)
            throw badRange(i, range);
        return sb.toString();
    }

    private static boolean isRangeItem(String t) {
        if (t.startsWith(">") || t.startsWith("<"))
            return isNumber(t.substring(1));
        int d = t.indexOf('-');
        if (d < 0)
            return isNumber(t);
        return isNumber(t.substring(0, d)) && isNumber(t.substring(d + 1))
            && Integer.parseInt(t.substring(0, d)) <= Integer.parseInt(t.substring(d + 1));
    }

    private static boolean isNumber(String s) {
        if (s.length() == 0 || s.length() > 9)
            return false;
        for (int k = 0; k < s.length(); ++k)
            if (!Character.isDigit(s.charAt(k)))
                return false;
        return true;
    }

    private static IllegalArgumentException badRange(int i, String range) {
        return new IllegalArgumentException("Improper R-logic range \"" + range + "\" for R-group " + (i + 1));
    }

    public void clear() {
        rgroups.clear();
        rlogic.clear();
        rranges.clear();
    }

    /** The member containing the object (node, edge or graph), or null. */
    public MoleculeGraph whichRgroupContains(Object o) {
        MoleculeGraph[] a = all();
        for (int k = 0; k < a.length; ++k)
            if (a[k].contains(o))
                return a[k];
        return null;
    }

    public boolean contains(Object o) {
        return whichRgroupContains(o) != null;
    }

    /** The member ID of the member containing the node, or -1. */
    public long getRgroupMemberID(CNode node) {
        for (int i = 0; i < rgroups.size(); ++i)
            for (int j = 0; j < getRgroupMemberCount(i); ++j)
                if (getRgroupMember(i, j).contains(node))
                    return ((long)i << 32) | j;
        return -1;
    }

    public static int getRgroupIndex(long memberID) {
        return (int)(memberID >> 32);
    }

    public static int getRgroupMemberIndex(long memberID) {
        return (int)memberID;
    }

    public int rgroupIndexOf(CNode node) {
        long id = getRgroupMemberID(node);
        return id < 0 ? -1 : getRgroupIndex(id);
    }

    public int rgroupIdOf(CNode node) {
        int i = rgroupIndexOf(node);
        return i < 0 ? -1 : getRgroupId(i);
    }

    /**
     * The member of group rid that overlaps frag or is bonded to it, or null.
     */
    public MoleculeGraph findRgroupMemberFor(MoleculeGraph frag, int rid) {
        int i = findRgroupIndex(rid & RG_ID_MASK);
        if (i < 0)
            return null;
        for (int j = 0; j < getRgroupMemberCount(i); ++j) {
            MoleculeGraph m = getRgroupMember(i, j);
            for (int k = 0; k < frag.getNodeCount(); ++k) {
                CNode node = frag.getNode(k);
                if (m.contains(node))
                    return m;
                for (int l = 0; l < node.getEdgeCount(); ++l)
                    if (m.contains(node.getLigand(l)))
                        return m;
            }
        }
        return null;
    }

    /**
     * Removes the node from the members; a member left empty is dropped (and a group left empty
     * too) and passed to the owner's cleanupRemovedRgroupMember.
     */
    public void removeNode(CNode node, int flags, MoleculeGraph owner) {
        for (int i = rgroups.size() - 1; i >= 0; --i) {
            List v = members(i);
            for (int j = v.size() - 1; j >= 0; --j) {
                MoleculeGraph m = (MoleculeGraph)v.get(j);
                if (!m.contains(node))
                    continue;
                m.removeNode(node, flags);
                if (m.isEmpty()) {
                    v.remove(j);
                    if (owner instanceof RgMolecule)
                        ((RgMolecule)owner).cleanupRemovedRgroupMember(m, flags);
                    else if (owner instanceof SelectionRgMolecule)
                        ((SelectionRgMolecule)owner).cleanupRemovedRgroupMember(m, flags);
                }
            }
            if (v.isEmpty()) {
                rgroups.remove(i);
                rlogic.remove(i);
                rranges.remove(i);
            }
        }
    }

    public void removeEdge(CEdge edge, int flags) {
        for (MoleculeGraph m : all())
            m.removeEdge(edge, flags);
    }

    public void removeAllEdges() {
        for (MoleculeGraph m : all())
            m.removeAllEdges();
    }

    public void removeAll() {
        for (MoleculeGraph m : all())
            m.removeAll();
        clear();
    }

    public void replaceEdge(CEdge oldEdge, CEdge newEdge) {
        for (MoleculeGraph m : all())
            m.replaceEdge(oldEdge, newEdge);
    }

    public void sortEdgesAccordingTo(CEdge[] sorted) {
        for (MoleculeGraph m : all())
            m.sortEdgesAccordingTo(sorted);
    }

    public void regenEdges() {
        for (MoleculeGraph m : all())
            m.regenEdges();
    }

    public void transform(CTransform3D t, boolean inverted) {
        for (MoleculeGraph m : all())
            m.transform(t, inverted);
    }

    public void setDim(int dim) {
        for (MoleculeGraph m : all())
            m.setDim(dim);
    }

    public void setLocation(DPoint3 p) {
        for (MoleculeGraph m : all())
            m.setLocation(p);
    }

    public void setAbsStereo(boolean abs) {
        for (MoleculeGraph m : all())
            m.setAbsStereo(abs);
    }

    /** True if every member is absolute. */
    public boolean isAbsStereo() {
        for (int i = 0; i < rgroups.size(); ++i)
            for (int j = 0; j < getRgroupMemberCount(i); ++j)
                if (!getRgroupMember(i, j).isAbsStereo())
                    return false;
        return true;
    }

    public boolean hasAtomSet() {
        for (MoleculeGraph m : all())
            if (m.hasAtomSet())
                    return true;
        return false;
    }

    public boolean hasBondSet() {
        for (MoleculeGraph m : all())
            if (m.hasBondSet())
                    return true;
        return false;
    }

    public void implicitizeHydrogens(int flags, MolAtom[] atoms) {
        for (MoleculeGraph m : all())
            m.implicitizeHydrogens(flags, atoms);
    }
}
