/*
 * Wraps a root molecule plus optional R-group member molecules behind one graph interface. Most
 * node and edge operations delegate to the root, while node-object and edge-object removal,
 * removeAllEdges, removeAll, contains, transform and fuse also reach the R-group container when
 * one exists. The container is created on the first addRgroup and dropped by removeAll, so a null
 * container means zero R-groups. R-group queries return 0 or -1 without a container, or throw
 * ArrayIndexOutOfBoundsException where no neutral value fits. clonecopy deep-copies the root and
 * every member into another instance of this class.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class SelectionRgMolecule extends SelectionMolecule implements RgMoleculeGraphIface {
    public static final int RG_ID_MASK = 0x7fff;
    /**
     * Holds the atoms and bonds outside any R-group; the constructor sets its parentGraph to this
     * graph, and the field is transient, so it is not serialized with the object.
     */
    private transient SelectionMolecule root;
    /**
     * Stays null until addRgroup first runs and is reset to null by removeAll; every R-group
     * method checks it before use.
     */
    private transient RgroupContainer rgroupContainer = null;

    public SelectionRgMolecule() {
        this.root = new SelectionMolecule();
        this.root.parentGraph = this;
    }

    public MoleculeGraph getRootG() {
        return this.root;
    }

    /**
     * Returning 0 without a container lets loops such as fillSelectionMolecule run zero times
     * instead of needing a null check.
     */
    public int getRgroupCount() {
        return this.rgroupContainer != null ? this.rgroupContainer.getRgroupCount() : 0;
    }

    /**
     * Without a container every index is out of range, because the count is 0, so this throws
     * instead of returning a value.
     */
    public int getRgroupMemberCount(int rgindex) {
        if (this.rgroupContainer == null) {
            throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member count for " + rgindex);
        }
        return this.rgroupContainer.getRgroupMemberCount(rgindex);
    }

    public MoleculeGraph getRgroupMemberG(int rgindex, int rgmember) {
        if (this.rgroupContainer == null) {
            throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member " + rgindex + ", " + rgmember);
        }
        return this.rgroupContainer.getRgroupMember(rgindex, rgmember);
    }

    public int getRgroupId(int rgindex) {
        if (this.rgroupContainer == null) {
            throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R# ID for " + rgindex);
        }
        return this.rgroupContainer.getRgroupId(rgindex);
    }

    /**
     * Gives -1 when there is no container, whatever rnum is.
     */
    public int findRgroupIndex(int rnum) {
        return this.rgroupContainer != null ? this.rgroupContainer.findRgroupIndex(rnum) : -1;
    }

    public int getRlogic(int rgindex) {
        if (this.rgroupContainer == null) {
            throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic " + rgindex);
        }
        return this.rgroupContainer.getRlogic(rgindex);
    }

    public String getRlogicRange(int rgindex) {
        if (this.rgroupContainer == null) {
            throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic range " + rgindex);
        }
        return this.rgroupContainer.getRlogicRange(rgindex);
    }

    public int rgroupIdOf(CNode atom) {
        return this.rgroupContainer != null ? this.rgroupContainer.rgroupIdOf(atom) : -1;
    }

    public int rgroupIndexOf(CNode atom) {
        return this.rgroupContainer != null ? this.rgroupContainer.rgroupIndexOf(atom) : -1;
    }

    /**
     * Returns -1L when there is no container.
     */
    public long getRgroupMemberID(CNode atom) {
        return this.rgroupContainer != null ? this.rgroupContainer.getRgroupMemberID(atom) : -1L;
    }

    /**
     * Static decoding of a member ID, so it works even while this graph has no container.
     */
    public int getRgroupIndex(long memberID) {
        return RgroupContainer.getRgroupIndex(memberID);
    }

    public int getRgroupMemberIndex(long memberID) {
        return RgroupContainer.getRgroupMemberIndex(memberID);
    }

    /**
     * Only the root is consulted; R-group member atoms and bonds are not part of these tables.
     */
    @Override
    public int[][] getCtab() {
        return this.root.getCtab();
    }

    @Override
    public int[][] getBtab() {
        return this.root.getBtab();
    }

    @Override
    public int getGrinv(int[] natoms) {
        return this.root.getGrinv(natoms);
    }

    @Override
    protected int[] getGrinv() {
        return this.root.getGrinv();
    }

    @Override
    public int getNodeCount() {
        return this.root.getNodeCount();
    }

    @Override
    public CNode getNode(int index) {
        return this.root.getNode(index);
    }

    @Override
    public void setNode(int index, CNode atom) {
        this.root.setNode(index, atom);
    }

    @Override
    public void add(CNode atom) {
        this.root.add(atom);
    }

    @Override
    protected void insertNullNodes(int start, int count) {
        this.root.insertNullNodes(start, count);
    }

    @Override
    protected void insertNullEdges(int start, int count) {
        this.root.insertNullEdges(start, count);
    }

    @Override
    public int getEdgeCount() {
        return this.root.getEdgeCount();
    }

    @Override
    public CEdge getEdge(int index) {
        return this.root.getEdge(index);
    }

    @Override
    public void setEdge(int index, CEdge bond) {
        this.root.setEdge(index, bond);
    }

    @Override
    public void add(CEdge bond) {
        this.root.add(bond);
    }

    @Override
    public int indexOf(CNode atom) {
        return this.root.indexOf(atom);
    }

    @Override
    public int indexOf(CEdge bond) {
        return this.root.indexOf(bond);
    }

    /**
     * Checks the root first and falls back to the container only when it exists.
     */
    @Override
    public boolean contains(Object o) {
        return this.root.contains(o) || this.rgroupContainer != null && this.rgroupContainer.contains(o);
    }

    @Override
    public boolean isEmpty() {
        // Both conditions must hold: a root with no atoms that still owns one R-group is not
        // empty.
        return this.root.isEmpty() && this.getRgroupCount() == 0;
    }

    /**
     * Removal by atom object reaches both the root and the container, and this graph is passed
     * along to the container call.
     */
    @Override
    public void removeNode(CNode atom, int newindex) {
        this.root.removeNode(atom, newindex);
        if (this.rgroupContainer != null) {
            this.rgroupContainer.removeNode(atom, newindex, this);
        }
    }

    /**
     * Index-based removal touches the root only, since the index refers to the root's node list.
     */
    @Override
    public void removeNode(int index, int last_newindex) {
        this.root.removeNode(index, last_newindex);
    }

    public void cleanupRemovedRgroupMember(MoleculeGraph member, int removedindex) {
    }

    @Override
    protected void removeEdge(CEdge bond, int newindex) {
        this.root.removeEdge(bond, newindex);
        if (this.rgroupContainer != null) {
            this.rgroupContainer.removeEdge(bond, newindex);
        }
    }

    @Override
    protected void removeEdge(int index, int last_newindex) {
        this.root.removeEdge(index, last_newindex);
    }

    /**
     * Clears bonds in the root and, if present, in every R-group member held by the container.
     */
    @Override
    public void removeAllEdges() {
        this.root.removeAllEdges();
        if (this.rgroupContainer != null) {
            this.rgroupContainer.removeAllEdges();
        }
    }

    /**
     * After the container is emptied it is set to null, so getRgroupCount returns 0 and the next
     * addRgroup builds a fresh one.
     */
    @Override
    public void removeAll() {
        super.removeAll();
        this.root.removeAll();
        if (this.rgroupContainer != null) {
            this.rgroupContainer.removeAll();
            this.rgroupContainer = null;
        }
    }

    /**
     * Before storing it, the member is linked to this graph's superGraph, parent and location; the
     * container's return value is passed back unchanged.
     */
    public int addRgroup(int rnum, SelectionMolecule member) {
        int retval;
        member.superGraph = this.superGraph;
        member.parentGraph = this;
        member.setLocation(this.getLocation());
        if (this.rgroupContainer != null) {
            retval = this.rgroupContainer.addRgroup(rnum, member);
        } else {
            RgroupContainer rg = new RgroupContainer();
            retval = rg.addRgroup(rnum, member);
            this.rgroupContainer = rg;
        }
        return retval;
    }

    /**
     * Merges g into the root only; fuse uses it for the source's root part.
     */
    protected void fuse0(CGraph g) {
        this.root.fuse0(g);
    }

    @Override
    public void fuse(CGraph g) {
        if (g.isEmpty()) {
            return;
        }
        // For an R-group-aware source, its root is merged into this root, then each member is
        // either merged into a matching existing member under the same R number or copied into a
        // new member.
        if (g instanceof RgMoleculeGraphIface) {
            int rg;
            int rgie;
            // rc is read once before the loop, so if this graph had no container at the start,
            // members added during this call are never matched and each source member becomes its
            // own new member.
            RgroupContainer rc = this.rgroupContainer;
            RgMoleculeGraphIface rgSrc = (RgMoleculeGraphIface) g;
            this.fuse0(rgSrc.getRootG());
            for (rg = 0; rg < rgSrc.getRgroupCount(); ++rg) {
                int rnum = rgSrc.getRgroupId(rg);
                for (rgie = 0; rgie < rgSrc.getRgroupMemberCount(rg); ++rgie) {
                    MoleculeGraph rgIg = rgSrc.getRgroupMemberG(rg, rgie);
                    MoleculeGraph rgThis = null;
                    if (rc != null) {
                        rgThis = rc.findRgroupMemberFor(rgIg, rnum);
                    }
                    if (rgThis != null) {
                        rgThis.fuse0(rgIg);
                        continue;
                    }
                    // A fresh SelectionMolecule receives the source member's contents through fuse
                    // and is then registered under the same R number.
                    SelectionMolecule newRg = new SelectionMolecule();
                    newRg.fuse(rgIg);
                    this.addRgroup(rnum, newRg);
                }
            }
        } else {
            super.fuse(g);
        }
    }

    /**
     * Applies the transform to the superclass state, the root and all R-group members, so they
     * stay in the same coordinate frame.
     */
    @Override
    public void transform(CTransform3D xform, boolean center) {
        super.transform(xform, center);
        this.root.transform(xform, center);
        if (this.rgroupContainer != null) {
            this.rgroupContainer.transform(xform, center);
        }
    }

    /**
     * With no R-groups the root's own union is returned; otherwise a new molecule collects root
     * and member atoms and bonds.
     */
    public MoleculeGraph getGraphUnion() {
        if (this.getRgroupCount() == 0) {
            return this.root.getGraphUnion();
        }
        SelectionMolecule mol = new SelectionMolecule();
        this.fillSelectionMolecule(mol);
        return mol;
    }

    /**
     * Adds the root first, then each R-group in index order with its members in member order.
     */
    protected void fillSelectionMolecule(SelectionMolecule mol) {
        this.root.addAtomsAndBondsTo(mol);
        int cRg = this.getRgroupCount();
        for (int iRg = 0; iRg < cRg; ++iRg) {
            int nMember = this.getRgroupMemberCount(iRg);
            for (int iMember = 0; iMember < nMember; ++iMember) {
                this.getRgroupMemberG(iRg, iMember).addAtomsAndBondsTo(mol);
            }
        }
    }

    /**
     * For example, one root atom with symbol C, no bonds and R-groups with IDs 1 and 2 gives the
     * superclass text followed by [C,R1,R2]; five atoms, four bonds and four R-groups give
     * [5a,4b,4R]; an empty graph gives [].
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        buf.append('[');
        // tracks whether a trailing separator has to be removed
        boolean empty = true;
        int rootAtomCount = this.getRootG().getAtomCount();
        int rootBondCount = this.getRootG().getEdgeCount();
        if (rootAtomCount != 0) {
            // A lone atom with no bonds is shown by its symbol instead of a count.
            if (rootAtomCount == 1 && rootBondCount == 0) {
                buf.append(this.getRootG().getAtom(0).getSymbol());
                buf.append(",");
            } else {
                buf.append(rootAtomCount);
                buf.append("a,");
            }
            empty = false;
        }
        if (rootBondCount != 0) {
            buf.append(rootBondCount);
            buf.append("b,");
            empty = false;
        }
        int rCount = this.getRgroupCount();
        // Up to three R-groups are listed by ID; four or more collapse into a count.
        if (rCount <= 3) {
            for (int rIndex = 0; rIndex < rCount; ++rIndex) {
                int rNumber = this.getRgroupId(rIndex);
                buf.append('R');
                buf.append(rNumber);
                buf.append(',');
                empty = false;
            }
        } else {
            buf.append(rCount);
            buf.append("R,");
            empty = false;
        }
        if (!empty) {
            // Drops the trailing comma, turning [C,R1, into [C,R1.
            buf.setLength(buf.length() - 1);
        }
        buf.append(']');
        return buf.toString();
    }

    /**
     * Always throws a RuntimeException.
     */
    @Override
    public void clonelesscopy(CGraph dest) {
        throw new RuntimeException("SelectionRgMolecule.clonelesscopy not implemented");
    }

    @Override
    public void clonecopy(CGraph dest) {
        // super.clonecopy runs before the type check, so a destination of another class is already
        // filled by the superclass when the exception is thrown.
        super.clonecopy(dest);
        if (dest instanceof SelectionRgMolecule) {
            SelectionRgMolecule r = (SelectionRgMolecule) dest;
            this.root.clonecopy(r.root);
            RgroupContainer myContainer = this.rgroupContainer;
            // A destination container is cleared and reused if present, or created otherwise; when
            // this graph has no R-groups the destination's container is set to null.
            if (myContainer != null && myContainer.getRgroupCount() != 0) {
                RgroupContainer otherC = r.rgroupContainer;
                if (otherC != null) {
                    otherC.clear();
                } else {
                    r.rgroupContainer = otherC = new RgroupContainer();
                }
                for (int i = 0; i < myContainer.getRgroupCount(); ++i) {
                    // Appends to the container's rgroups, rlogic and rranges lists at the same
                    // index, keeping the three lists aligned.
                    List myRG = (List) myContainer.rgroups.get(i);
                    ArrayList otherRG = new ArrayList();
                    otherC.rgroups.add(otherRG);
                    otherC.rlogic.add(myContainer.rlogic.get(i));
                    otherC.rranges.add(myContainer.getRlogicRange(i));
                    for (int otherMIdx = 0; otherMIdx < myRG.size(); ++otherMIdx) {
                        // Each member is deep-copied into a new SelectionMolecule and relinked to
                        // the destination's superGraph and to the destination as parent, so copies
                        // do not point back at this graph.
                        SelectionMolecule myMember = (SelectionMolecule) myRG.get(otherMIdx);
                        SelectionMolecule otherMember = new SelectionMolecule();
                        myMember.clonecopy(otherMember);
                        otherMember.superGraph = r.superGraph;
                        otherMember.parentGraph = r;
                        otherRG.add(otherMember);
                    }
                }
            } else {
                r.rgroupContainer = null;
            }
        } else {
            throw new RuntimeException("SelectionRgMolecule.clonecopy to " + dest.getClass() + " not implemented");
        }
    }

    @Override
    public Object clone() {
        // The new instance already has its own empty root from the constructor, which clonecopy
        // then fills.
        SelectionRgMolecule clone = new SelectionRgMolecule();
        this.clonecopy(clone);
        return clone;
    }
}
