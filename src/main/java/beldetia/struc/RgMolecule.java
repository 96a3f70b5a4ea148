/*
 * Represents a molecule made of a root structure plus R-groups, where each R-group is a list of
 * member molecules sharing one R# ID and carrying its own R-logic value and range string. Most
 * graph operations are forwarded to the root. Node and edge indices past the root's counts map
 * into the members, walked in R-group order and then member order. The R-group container is
 * created lazily by the first addRgroup or R-logic setter and is dropped again by removeAll.
 * Fusing, merging and fixRgroup decide whether incoming atoms belong to the root or to a member,
 * and move connected fragments into R-groups. Custom serialization writes the root, the members
 * and a compact form of each R-logic value.
 */
package beldetia.struc;

import beldetia.struc.prop.MMoleculeProp;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Object representing a molecule that may contain R-groups attached to it.
 */
public class RgMolecule extends Molecule implements RgMoleculeGraphIface {
    private static final long serialVersionUID = -939153732283455787L;

    /**
     * Mask for extracting R# ID from the rlogic field of an R-group.
     * The rlogic field is a bit-field:
     * <ul>
     * <li>least significant 15 bits: R# ID</li>
     * <li>next bit: set if a second ID is stored</li>
     * <li>next 15 bits: the second ID</li>
     * <li>most significant bit: the RESTH flag</li>
     * </ul>
     *
     */
    public static final int RG_ID_MASK = 0x000007FFF;

    /**
     * Bit 15 of an R-logic value; it marks that the field in bits 16–30 holds a second ID.
     */
    public static final int RG_ID2_FLAG = 0x000008000;

    /**
     * Shift that places the second ID right above the flag bit. For example, R# ID 3 with second
     * ID 5 packs as 3 | 0x8000 | (5 << 16) = 0x00058003.
     */
    public static final int RG_ID2_OFF  = 16;

    public static final int RG_ID2_MASK = 0x07FFF0000;

    /**
     * Bit 31 of the R-logic value, so any R-logic with this flag set is negative as a Java int.
     */
    public static final int RG_RESTH = 0x080000000;

    /**
     * Transient because writeObject and readObject write and read the root explicitly. Name,
     * properties, connection tables and most node and edge calls go through this object.
     */
    private transient Molecule root;
    /**
     * Stays null until addRgroup, setRlogic or setRlogicRange creates it, and removeAll sets it
     * back to null. While it is null, count and lookup methods return 0 or -1, but member, ID and
     * R-logic getters throw ArrayIndexOutOfBoundsException.
     */
    private transient RgroupContainer rgroupContainer = null;

    /**
     * Bit set built from the two constants below. clearForImport resets it to 0, and it is written
     * to and restored from the serialized stream.
     */
    private transient int rgFlags = 0;
    /**
     * Set or cleared by isIncompleteReaction each time it inspects a reaction root.
     */
    private static final int REACTION_COMPLETE = 0x01;
    /**
     * Marks that setRoot replaced the root created by the constructor, so clearForImport knows it
     * must build a new one.
     */
    private static final int SETROOT_CALLED    = 0x02;

    /**
     * Creates an empty RgMolecule object.
     */
    public RgMolecule() {
        // The root names this molecule as its parent graph and starts at the same location.
        root = new Molecule(this, 32, 32);
        root.setLocation(getLocation());
    }

    /**
     * Sets the root molecule.
     */
    public void setRoot(Molecule root) {
        // The new root is linked to this graph before anything else changes. The connection table
        // is invalidated because the node set changes. The old root's Sgroups must be removed
        // while this.root still refers to it, which is why the field is only reassigned after that
        // step.
        root.superGraph = superGraph;
        root.parentGraph = this;
        root.setLocation(getLocation());
        resetCtab();
        removeSgroupsOf(this.root);
        addSgroupsOf(root);
        this.root = root;
        rgFlags |= SETROOT_CALLED;
    }

    /**
     * @return the root molecule.
     */
    public Molecule getRoot() {
        // Copies this molecule's input format onto the root on every call, so callers always see
        // the two in agreement.
        root.setInputFormat(getInputFormat());
        return root;
    }

    public final MoleculeGraph    getRootG() { return getRoot(); }

    public int getRgroupCount() {
        // Returns 0 when no container exists, so loops over R-groups are safe on a molecule that
        // has none.
        return rgroupContainer != null ? rgroupContainer.getRgroupCount() : 0;
    }

    public int getRgroupMemberCount(int rgroupIndex) {
        // Unlike getRgroupCount, this throws instead of returning 0 when there is no container.
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupMemberCount(rgroupIndex);
        } else {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, "+
                                                     "cannot get R-group member count for "+rgroupIndex);
        }
    }

    public Molecule getRgroupMember(int rgroupIndex, int member) {
        if (rgroupContainer != null) {
            // The container holds members untyped, so the result is cast to Molecule.
            return (Molecule)rgroupContainer.getRgroupMember(rgroupIndex,member);
        } else {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, "+
                                                     "cannot get R-group member "+
                                                     rgroupIndex + ", " + member);
        }
    }

    /**
     * Graph-typed view of getRgroupMember, needed by RgMoleculeGraphIface callers such as fuse.
     */
    public final MoleculeGraph getRgroupMemberG(int rgroupIndex, int member) {
        return getRgroupMember(rgroupIndex, member);
    }

    /**
     * Maps a 0-based R-group index to its R# ID; findRgroupIndex performs the reverse lookup.
     */
    public int getRgroupId(int rgroupIndex) {
        if (rgroupContainer != null) {
            return rgroupContainer.getRgroupId(rgroupIndex);
        } else {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, "+
                                                     "cannot get R# ID for "+rgroupIndex);
        }
    }

    public int findRgroupIndex(int rgroupId) {
        // Returns -1 both when no container exists and when the container has no R-group with this
        // ID.
        return rgroupContainer != null ? rgroupContainer.findRgroupIndex(rgroupId)
                                       : -1;
    }

    /**
     * Adds an R-group member with the given R# ID to the molecule.
     *
     * @return index of the R-group. This index is 0-based but the
     * R-group field may have another value.
     */
    public int addRgroup(int rgroupId, Molecule ligand) {
        // The member is linked to this molecule's super and parent graphs and moved to this
        // location before it is stored. Without this, the member would not resolve its document or
        // position through this molecule.
        ligand.superGraph = superGraph;
        ligand.parentGraph = this;
        ligand.setLocation(getLocation());
        int ret;
        if(rgroupContainer != null) {
            ret = rgroupContainer.addRgroup(rgroupId, ligand);
        } else {
            // The container is created on the first member, so R-group accessors that throw on a
            // null container start to work after this point.
            RgroupContainer container = new RgroupContainer();
            ret = container.addRgroup(rgroupId, ligand);
            rgroupContainer = container;
        }
        //Move the Sgroups
        addSgroupsOf(ligand);
        return ret;
    }

    /**
     * Deletes the atoms given by <tt>frag</tt> from the molecule,
     * and adds the deleted part to the molecule as an R-group.
     */
    public void replaceAtomsWithNewRgroup(SelectionMolecule frag, int rgroupId) {

        // A copy of the selection is fused into a new molecule before the atoms are removed, so
        // the structure survives their deletion from this molecule.
        Molecule deleted = new Molecule();
        deleted.fuse((CGraph)frag.clone());

        // Removes atoms from the highest index down. The selection itself is only emptied later by
        // removeAll, so each getAtom(i) still returns the original atom.
        for(int i = frag.getAtomCount()-1; i >= 0; i--) {
            removeNode(frag.getAtom(i));
        }

        MDocument doc = getDocument();
        if(doc != null) {
            // Graphics objects that referred to an original atom are retargeted to the copy's atom
            // at the same index. This pairing assumes the copy keeps the selection's atom order.
            for(int i = frag.getAtomCount()-1; i >= 0; i--) {
                doc.replaceAtomInGraphicsObjects(frag.getAtom(i), deleted.getAtom(i));
            }
        }
        deleted.setAbsStereo(frag.isAbsStereo());
        frag.removeAll();

        // The copy is split into connected fragments, and each fragment becomes a separate member
        // of the same R-group. Each fragment is also fused back into the emptied selection, so the
        // selection now views the new members.
        CGraph[] fragments = deleted.findFrags(Molecule.class);

        for(int i = 0; i < fragments.length; i++) {
            addRgroup(rgroupId, (Molecule)fragments[i]);
            frag.fuse(fragments[i]);
        }
    }


    /** Return the R-logic of the given rgroup member */
    public int getRlogic(int rgroupIndex) {
        if (rgroupContainer != null) {
            // Returns the packed R-logic value described at RG_ID_MASK for the R-group at this
            // index.
            return rgroupContainer.getRlogic(rgroupIndex);
        } else {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, "+
                                                     "cannot get R-logic "+rgroupIndex);
        }
    }

    /** Sets the R-logic of the given R-group member */
    public void setRlogic(int rgroupIndex, int ri) {
        // Unlike the getter, this creates the container when none exists and then delegates the
        // index to it.
        if(rgroupContainer != null) {
            rgroupContainer.setRlogic(rgroupIndex, ri);
        } else {
            RgroupContainer container = new RgroupContainer();
            container.setRlogic(rgroupIndex, ri);
            rgroupContainer = container;
        }
    }

    public String getRlogicRange(int rgroupIndex) {
        // Returns the range string stored for this R-group; it throws when there is no container.
        if(rgroupContainer != null) {
            return rgroupContainer.getRlogicRange(rgroupIndex);
        } else {
            throw new ArrayIndexOutOfBoundsException("No R-groups in RgMolecule, "+
                                                     "cannot get R-logic range "+rgroupIndex);
        }
    }

    public void setRlogicRange(int rgroupIndex, String range)
                                        throws IllegalArgumentException {
        if(rgroupContainer != null) {
            // Creates the container when needed. Any IllegalArgumentException for a malformed
            // range comes from the container.
            rgroupContainer.setRlogicRange(rgroupIndex, range);
        } else {
            RgroupContainer container = new RgroupContainer();
            container.setRlogicRange(rgroupIndex, range);
            rgroupContainer = container;
        }
    }

    /**
     * Checks the syntax of the <tt>range</tt> string.
     *
     * @exception IllegalArgumentException the range is improper
     */
    public String checkRlogicRange(int rgroupIndex, String range)
                                    throws IllegalArgumentException {
        // Delegates to a static check, so the result does not depend on this molecule's state.
        return RgroupContainer.checkRlogicRange(rgroupIndex, range);
    }

    public void clearForImport(String inputFormat) {
        // The superclass is cleared first. Then the root is replaced or emptied, R-group data is
        // cleared, and the flags are reset.
        super.clearForImport(inputFormat);

        /* Clear the root molecule. If setRoot was called,
         * the old root has been discarded,
         * so we need to create a new one here. */
        if((rgFlags & SETROOT_CALLED) != 0) {
            root = new Molecule(this, 32, 32);
        }
        // After this step the root is empty but keeps the given input format.
        root.clearForImport(inputFormat);
        root.removeAll();

        if(rgroupContainer != null) {
            rgroupContainer.clear();
        }

        // Resetting the flags also clears SETROOT_CALLED, so the next clear reuses the root
        // created just above.
        rgFlags = 0;
    }

    // Redirects name and properties to the root molecule.
    public void setName(String name) {
        root.setName(name);
    }

    public String getName() {
        return root.getName();
    }

    public MPropertyContainer properties() {
        // Properties live on the root, so setting a property here and on getRoot() affects the
        // same container.
        return root.properties();
    }

    public void revalidateCoordDependentProps() {
        // The root is revalidated first, then each member of each R-group.
        root.revalidateCoordDependentProps();

        for(int i = 0; i < getRgroupCount(); i++) {
            int num = getRgroupMemberCount(i);
            for(int j = 0; j < num; j++) {
                getRgroupMember(i, j).revalidateCoordDependentProps();
            }
        }
    }

    public void setInputFormat(String inputFormat) {
        // Keeps this molecule and its root on the same input format; getRoot copies it again on
        // every call.
        super.setInputFormat(inputFormat);
        root.setInputFormat(inputFormat);
    }

    public MolAtom reuseAtom(int atomicNo, int index) {
        // Atom reuse during import, and the ctab, btab and grinv results below, cover the root
        // only. R-group members are not part of these arrays.
        return root.reuseAtom(atomicNo, index);
    }

    public void endReuse(int atomCount) {
        root.endReuse(atomCount);
    }

    public int [][] getCtab() {
        return root.getCtab();
    }

    public int [][] getBtab() {
        return root.getBtab();
    }

    public int getGrinv(int [] idxs) {
        return root.getGrinv(idxs);
    }

    protected int [] getGrinv() {
        return root.getGrinv();
    }

    public int getGrinv(int [] idxs, int lg) {
        return root.getGrinv(idxs, lg);
    }

    public int rgroupIdOf(CNode node) {
        // Returns -1 when there is no container; otherwise the container reports the R# ID of the
        // member holding the node.
        return rgroupContainer != null ? rgroupContainer.rgroupIdOf(node)
                                       : -1;
    }

    public int rgroupIndexOf(CNode node) {
        return rgroupContainer != null ? rgroupContainer.rgroupIndexOf(node)
                                       : -1;
    }

    /**
     * Returns an ID specifying the R-group member that contains the given atom.
     *
     * @return the ID, or -1 if there are no R-groups.
     * @see #getRgroupIndex
     * @see #getRgroupMemberIndex
     * @see beldetia.struc.RgroupContainer#getRgroupMemberID(CNode)
     */
    public long getRgroupMemberID(CNode node) {
        // The returned ID packs the R-group index and the member index. getRgroupIndex and
        // getRgroupMemberIndex decode it statically without using this molecule.
        return rgroupContainer != null ? rgroupContainer.getRgroupMemberID(node) : -1;
    }

    /**
     * @see #getRgroupMemberID
     */
    public int getRgroupIndex(long id) {
        return RgroupContainer.getRgroupIndex(id);
    }

    /**
     * @see #getRgroupMemberID
     */
    public int getRgroupMemberIndex(long id) {
        return RgroupContainer.getRgroupMemberIndex(id);
    }

    public void setDim(int dim) {
        // The low two bits of flags hold the dimension, and dim is masked to 0–3 before it is
        // stored. For example, dim 2 leaves the upper bits of flags unchanged and sets the low
        // bits to binary 10. The same value is then pushed to the root and every member.
        flags = (flags & ~3) | (dim & 3);
        root.setDim(dim);

        if(rgroupContainer != null) {
            rgroupContainer.setDim(dim);
        }
    }

    public void setAbsStereo(boolean abs, int rgroupIndex, int memberIndex) {
        // the whole molecule is absolute only if the root
        // and all R-groups are absolute
        if(0 <= rgroupIndex && rgroupIndex < getRgroupCount() &&
           0 <= memberIndex && memberIndex < getRgroupMemberCount(rgroupIndex)) {

            getRgroupMember(rgroupIndex, memberIndex).setAbsStereo(abs);

        }
        else if(rgroupIndex == -1 && memberIndex == -1) {
            root.setAbsStereo(abs);
        }
        // Setting absolute only reaches the whole molecule once the root and the container both
        // report absolute. For example, making one member absolute while the root is relative
        // leaves the molecule's own flag unchanged. Setting relative always clears it.
        if(abs) {
            if(root.isAbsStereo() && (rgroupContainer == null ||
               rgroupContainer.isAbsStereo())) {
                super.setAbsStereo(abs);
            }
        } else {
            super.setAbsStereo(abs);
        }
    }

    public void setAbsStereo(boolean abs) {
        // Unlike the indexed overload, this pushes the value to this molecule, the root and all
        // members without any check.
        super.setAbsStereo(abs);
        root.setAbsStereo(abs);
        if (rgroupContainer != null) {
            rgroupContainer.setAbsStereo(abs);
        }
    }

    public int getNodeCount() {
        // Counts only root nodes, while getNode and setNode also accept larger indices that reach
        // into R-group members.
        return root.getNodeCount();
    }

    public CNode getNode(int idx) {
        if (idx < root.getNodeCount()) {
            return root.getNode(idx);
        } else {
            // Indices past the root are resolved through getGraphUnion, whose numbering continues
            // after the root's nodes.
            return getGraphUnion().getNode(idx);
        }
    }

    public void setNode(int idx, CNode node) {
        // FIXME: only root nodes may be overwritten, or the new node (parent)
        // should be set appropriately.
        if (idx < root.getNodeCount()) {
            root.setNode(idx, node);
        } else {
            // Past the root, the remaining offset is consumed member by member. For example, with
            // 5 root nodes and one R-group whose members have 3 and 4 nodes, index 9 leaves rest
            // 4. The first member takes 3 of it, so node 1 of the second member is set.
            int rest = idx - root.getNodeCount();
            for(int i = 0; i < getRgroupCount(); i++) {
                int memberNum = getRgroupMemberCount(i);
                for(int j = 0; j < memberNum; j++) {
                    Molecule member = getRgroupMember(i, j);
                    int nmembernode = member.getNodeCount();
                    if(rest < nmembernode) {
                        member.setNode(rest, node);
                        return;
                    }
                    rest -= nmembernode;
                }
            }
            // Reached when the index lies beyond the root and all members.
            throw new ArrayIndexOutOfBoundsException("Invalid node index "+idx);
        }
    }

    public void add(CNode node) {
        // New nodes always go to the root; members only gain nodes through fusing or addRgroup.
        root.add(node);
    }

    protected void insertNullNodes(int offset, int count) {
        root.insertNullNodes(offset, count);
    }

    protected void insertNullEdges(int offset, int count) {
        root.insertNullEdges(offset, count);
    }

    public int getEdgeCount() {
        // Counts only root edges. getEdge, setEdge and indexOf(CEdge) extend the numbering into
        // the members, as the node methods do.
        return root.getEdgeCount();
    }

    public CEdge getEdge(int idx) {
        if (idx < root.getEdgeCount()) {
            return root.getEdge(idx);
        } else {
            return getGraphUnion().getEdge(idx);
        }
    }

    public void setEdge(int idx, CEdge e) {
        if (idx < root.getEdgeCount()) {
            root.setEdge(idx, e);
        } else {
            // Uses the same offset walk as setNode, but counts edges instead of nodes.
            int rest = idx - root.getEdgeCount();
            for(int i = 0; i < getRgroupCount(); i++) {
                int memberNum = getRgroupMemberCount(i);
                for(int j = 0; j < memberNum; j++) {
                    Molecule member = getRgroupMember(i, j);
                    int nmemberedge = member.getEdgeCount();
                    if(rest < nmemberedge) {
                        member.setEdge(rest, e);
                        return;
                    }
                    rest -= nmemberedge;
                }
            }
            throw new ArrayIndexOutOfBoundsException("Invalid edge index "+idx);
        }
    }

    public void replaceEdge(CEdge oldEdge, CEdge newEdge) {
        // The replacement is applied to the root and to every member, since the old edge may live
        // in either.
        root.replaceEdge(oldEdge, newEdge);
        if (rgroupContainer != null) {
            rgroupContainer.replaceEdge(oldEdge, newEdge);
        }
    }

    public void add(CEdge e) {
        root.add(e);
    }

    public int indexOf(CNode node) {
        // Root nodes keep their own index. Any other node is found through its parent, and its
        // index is offset by the root count plus the sizes of all members before it. This matches
        // the numbering used by setNode.
        int idx = root.indexOf(node);
        if(idx >= 0) return idx;

        idx = root.getNodeCount();
        CGraph parent = node.getParent();
        for(int i = 0; i < getRgroupCount(); i++) {
            int memberNum = getRgroupMemberCount(i);
            for(int j = 0; j < memberNum; j++) {
                Molecule member = getRgroupMember(i, j);
                if (parent == member) {
                    int ii = member.indexOf(node);
                    // Returns -1 when the parent member is found but does not list the node. It
                    // also returns -1 when no member is the parent.
                    return ii >= 0 ? idx + ii : -1;
                }
                idx += member.getNodeCount();
            }
        }
        return -1;
    }

    public int indexOf(CEdge edge) {
        int idx = root.indexOf(edge);
        if(idx >= 0) return idx;

        // Uses the same offset scheme for edges as indexOf(CNode) uses for nodes.
        idx = root.getEdgeCount();
        CGraph parent = edge.getParent();
        for(int i = 0; i < getRgroupCount(); i++) {
            int memberNum = getRgroupMemberCount(i);
            for(int j = 0; j < memberNum; j++) {
                Molecule member = getRgroupMember(i, j);
                if (parent == member) {
                    int ii = member.indexOf(edge);
                    return ii >= 0 ? idx + ii : -1;
                }
                idx += member.getEdgeCount();
            }
        }
        return -1;
    }

    public boolean contains(Object o) {
        if (root.contains(o)) {
            return true;
        }
        // Checks the root first and falls back to the members.
        return rgroupContainer != null && rgroupContainer.contains(o);
    }

    public boolean isEmpty() {
        if (!root.isEmpty()) {
            return false;
        }
        // Any R-group, even one whose members are empty, makes the molecule non-empty.
        return getRgroupCount() == 0;
    }

    public boolean isQuery() {
        // Any R-group makes the molecule count as a query, whatever the root contains.
        if (getRgroupCount() > 0) return true;
        return root.isQuery();
    }

    public boolean isAtom() {
        // A molecule with R-groups never counts as a single atom or a single bond.
        return getRgroupCount() == 0 && root.isAtom();
    }

    public boolean isBond() {
        return getRgroupCount() == 0 && root.isBond();
    }

    public boolean isReaction() {
        // Depends only on whether the root is a reaction.
        return root.isReaction();
    }

    public boolean hasAtomSet() {
        // True if the root or any member has an atom set.
        if (root.hasAtomSet()) {
            return true;
        }
        return rgroupContainer != null && rgroupContainer.hasAtomSet();
    }

    public boolean hasBondSet() {
        if (root.hasBondSet()) {
            return true;
        }
        return rgroupContainer != null && rgroupContainer.hasBondSet();
    }

    public Molecule getSimplifiedMolecule() {
        boolean simple = true;
        MDocument doc = getDocument();
        if (doc != null) {
            // Simplifies only when there is no document or the document reports a simple molecule,
            // and only when there are no R-groups. In that case the bare root is returned instead
            // of this wrapper.
            simple = doc == null || doc.isSimpleMolecule();
        }
        if (simple && getRgroupCount() == 0) {
            return getRoot();
        } else {
            return this;
        }
    }

    protected MDocument getDocumentForChild(MoleculeGraph g) {
        // Only this molecule and its root see the document; R-group members get null.
        return (g == this || g == getRoot()) ? theDocument : null;
    }

    public RgMolecule addRgroupsTo(Molecule mol) {
        // If the given molecule already simplifies to an RgMolecule, it is returned unchanged and
        // none of this molecule's R-groups are added.
        Molecule simple = mol.getSimplifiedMolecule();
        if (simple instanceof RgMolecule) {
        	return (RgMolecule)simple;
        } else {
        	RgMolecule rgmol = (RgMolecule)newInstance();
        	rgmol.setRoot(simple);
        	if (rgroupContainer != null) {
        	    RgroupContainer crgc = new RgroupContainer();
        	    // ArrayList.clone is shallow, so the new molecule shares this one's inner member
        	    // lists, member molecules and range strings.
        	    crgc.rgroups = (ArrayList)rgroupContainer.rgroups.clone();
        	    crgc.rlogic = (ArrayList)rgroupContainer.rlogic.clone();
        	    crgc.rranges = (ArrayList)rgroupContainer.rranges.clone();
        	    rgmol.rgroupContainer = crgc;
        	}
        	return rgmol;
        }
    }

    public void removeNode(CNode node, int flags) {
        // The node is removed from the root and then from the container. This molecule is passed
        // to the container along with the flags.
        root.removeNode(node, flags);
        if (rgroupContainer != null) {
            rgroupContainer.removeNode(node, flags, this);
        }
    }

    public void removeNode(int idx, int flags) {
        root.removeNode(idx, flags);
        // Not implemented for R-groups yet
    }

    public void cleanupRemovedRgroupMember(MoleculeGraph frag,
                                        int flags) {
        // Member Sgroups are removed only when either of the bits in 0x18 is set in the flags.
        if((flags & 0x18) != 0) {
            removeSgroupsOf((Molecule)frag);
        }
    }

    protected void removeEdge(CEdge edge, int flags) {
        root.removeEdge(edge, flags);
        if (rgroupContainer != null) {
            rgroupContainer.removeEdge(edge, flags);
        }
    }

    protected void removeEdge(int idx, int flags) {
        root.removeEdge(idx, flags);
        // Not implemented for R-groups yet
    }

    public void removeAllEdges() {
        // The root's connection table is reset after its edges go, and then member edges are
        // removed.
        root.removeAllEdges();
        root.resetCtab();
        if (rgroupContainer != null) {
            rgroupContainer.removeAllEdges();
        }
    }

    public void removeAll() {
        // The container is emptied and then set to null, so member accessors throw until a new
        // R-group is added.
        super.removeAll();
        root.removeAll();
        root.resetCtab();
        if (rgroupContainer != null) {
            rgroupContainer.removeAll();
            rgroupContainer = null;
        }
    }

    protected boolean isRealNodeParent() {
        return false;
    }

    public void regenEdges() {
        root.regenEdges();
        if (rgroupContainer != null) {
            rgroupContainer.regenEdges();
        }
    }

    public void sortEdgesAccordingTo(CEdge[] sorted) {
        root.sortEdgesAccordingTo(sorted);
        if (rgroupContainer != null) {
            rgroupContainer.sortEdgesAccordingTo(sorted);
        }
    }

    public void setLocation(DPoint3 loc) {
        super.setLocation(loc);
        // Guards against a null root, which is the case until the constructor body runs.
        if (root != null) {
            root.setLocation(loc);
        }
        if (rgroupContainer != null) {
            rgroupContainer.setLocation(loc);
        }
    }

    /**
     * Fuses the given graph into this molecule.
     * R-group members of an R-group graph are merged into matching
     * members of this molecule or added as new R-groups.
     */
    public void fuse(CGraph side) {
        // An empty graph is ignored, so a reaction or R-group structure is never created from it.
        if (side.isEmpty()) {
            return;
        }

        if(side instanceof RgMoleculeGraphIface) {
            // Captured before fusing. If no container existed yet, this stays null for the whole
            // loop, so every incoming member is added as a new one even after addRgroup creates
            // the container.
            RgroupContainer thisRGC = rgroupContainer;
            RgMoleculeGraphIface side2 = (RgMoleculeGraphIface)side;

            // The incoming root is fused first, so its atoms are placed before any members are
            // matched.
            fuse0(side2.getRootG());
            for(int i = 0; i < side2.getRgroupCount(); i++) {
                int rid = side2.getRgroupId(i);

                for(int j = 0; j < side2.getRgroupMemberCount(i); j++) {
                    MoleculeGraph frag = side2.getRgroupMemberG(i, j);
                    // frag could be a SelectionMolecule = selection view,
                    // curfrag is the matching member of this molecule, if any
                    MoleculeGraph curfrag = null;
                    if (thisRGC != null) {
                        curfrag = thisRGC.findRgroupMemberFor(frag, rid);
                    }
                    if(curfrag != null) {
                        // A matching member with the same ID absorbs the incoming member instead
                        // of gaining a duplicate.
                        curfrag.fuse0(frag);
                    } else {
                        if (frag instanceof SelectionMolecule) {	//dont add a selectionMolecule as an rgroup
                        	// A selection view is copied into a real Molecule first, because the
                        	// container stores members as Molecule objects.
                        	Molecule m = new Molecule();
                        	m.fuse(frag);	//this does the fusion, including selection Sgroup-s
                        	frag = m;
                        }
                        addRgroup(rid, (Molecule)frag);
                        // After the new member is added, the connected fragment around its first
                        // node is collected again under the same ID. This requires the member to
                        // be non-empty.
                        fixRgroup(frag.getNode(0), rid);
                    }
                }  // for j
            }
        } else {
            super.fuse(side);
        }
    }




    protected void fuse0(CGraph side) {
        if(side instanceof MoleculeGraph) {
            // Adjusts this molecule's dimension to the incoming graph before any atoms arrive.
            updateDim((MoleculeGraph) side);
        }

        // Separate selection molecules and ordinary fragments.
        CGraph[] frags;
        // Splits the incoming graph into connected selection views, each of which is placed
        // separately.
        frags = side.findFrags(SelectionMolecule.class);

        for(int i = 0; i < frags.length; i++) {
            // A fragment goes to the first member that contains one of its nodes or a neighbour of
            // them. When none is found, the root takes it.
            Molecule frag = whichStructureShouldContain(frags[i]);
            if(frag == null) {
                frag = root;
            }

            // Apply to root first, to R-groups second.
            frag.fuse0(frags[i]);
            // clear ctab so that on next resource-request will be correct
            resetCtab();

            if(frag == root) {
                // check if the root contains the newly added atoms into R-group
                MoleculeGraph mgu = root.getGraphUnion();
                // After fusing into the root, the first atom that also lies in an R-group member
                // has its connected fragment moved into that R-group. Only one fragment is fixed
                // per piece.
                for(int ni = 0; ni < mgu.getAtomCount(); ni++) {
                    MolAtom atom = mgu.getAtom(ni);
                    Molecule rmol = rgroupContainer != null ? (Molecule)rgroupContainer.whichRgroupContains(atom) : null;
                    if (rmol != null) {
                        int rid = (rgroupContainer != null ? rgroupContainer.getRgroupId(rmol) : -1);
                        fixRgroup(atom, rid);	//part of root !!
                        break; // only this fragment must be fixed
                    }
                }
            } else {
                // For a fragment fused into a member, the member's R# ID is mapped to its index.
                // The fragment is then regrouped under the value read with getRlogic for that
                // index.
                int rid = (rgroupContainer != null ? rgroupContainer.getRgroupId(frag) : -1);
                int rlogicIdx = findRgroupIndex(rid);
                // add frag to the same rgroup as the group-in matches
                int ri = (i >= 0 ? getRlogic(rlogicIdx) : rid);
                fixRgroup(frag.getNode(0), ri);	//part of rgroup !!
            }
        }

        // If the incoming graph carries a reaction and the root is not one, the root is rebuilt as
        // a reaction with the incoming arrow. setRoot also re-links the parent and Sgroups.
        RxnMolecule rx = RxnMolecule.getReaction(side);
        if(rx != null &&
           !(root instanceof RxnMolecule)) {

            setRoot(RxnMolecule.createReaction(root, rx.getReactionArrow(),
                                               rx.getReactionArrowType()));
        }
        // clear ctab so that on next resource-request will be correct
        resetCtab();
    }


    public void mergeNodes(CNode node1, CNode node2) {
        // The structure holding node1 is preferred, then the one holding node2. Failing both, it
        // is guessed from node1's neighbours, and finally the root is used.
        Molecule lig1 = whichStructureContains(node1);
        Molecule lig2 = whichStructureContains(node2);

        Molecule lig = ( lig1 != null ? lig1 : lig2 );
        if(lig == null) {
            lig = whichStructureShouldContain(node1);
            if(lig == null) {
                lig = root;
            }
        }

        int rlogic = -1;
        // When node2 comes from a different member, the value used to regroup the result is
        // remembered before node2 disappears. It is the R-logic of node2's R-group, or its R# ID
        // if no index is found.
        if(lig2 != lig && lig2 != null && lig2 != root) {
            int rgroupId = (rgroupContainer != null ? rgroupContainer.getRgroupId(lig2) : -1);
            if(rgroupId >= 0) {
                int rlogicIdx = findRgroupIndex(rgroupId);
                rlogic = (rlogicIdx >= 0 ? getRlogic(rlogicIdx) : rgroupId);
            }
        }

        lig.mergeNodes(node1, node2);
        if (node1 != node2) {
            // node2 is removed only when the two nodes differ, so merging a node with itself
            // removes nothing.
            removeNode(node2);
        }

        if(rlogic >= 0) {
            // For example, with node1 in the root and node2 in a member of R-group 1, the fragment
            // around node1 is moved into an R-group after the merge.
            fixRgroup(node1, rlogic);
        }
    }


    public void setSgroupParent(MolAtom from, Sgroup gr, boolean byBonds) {
        Molecule mol = whichStructureContains(from);
        if (mol == null) {
            throw new IllegalArgumentException(
                    "Neither root, nor any R-group contains atom "+from);
        }
        // Sgroups of the owning structure are recorded before and after the change. Any Sgroup
        // that vanished from that structure is also dropped from this molecule's own list,
        // compared by identity.
        Sgroup[] grs = mol.getSgroupArray();
        mol.setSgroupParent(from, gr, byBonds);
        Sgroup[] grsA = mol.getSgroupArray();
        for(int i = 0; i < grs.length; ++i) {
            boolean found = false;
            for(int j = 0; j < grsA.length && !found; ++j) {
                if(grs[i] == grsA[j])
                    found = true;
            }
            if(!found) {
                removeSgroupFromList(grs[i]);
            }
        }
    }


    public void clonecopy(CGraph mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            // The target's Sgroups are removed first, and the superclass copies everything except
            // Sgroups. Sgroups are then cloned per part, so each clone is mapped from its own root
            // or member.
            rgmol.removeAllSgroups();
            super.clonecopyWithoutSgroups(rgmol);

            // create a new root with same class as existing root
            // FIXME: it could be better to ask the new root to clone the old root
            if(root instanceof RxnMolecule &&
               !(rgmol.root instanceof RxnMolecule)) {
                rgmol.setRoot(new RxnMolecule());
            }
            root.clonecopy(rgmol.root);
            rgmol.addSgroupClones(this, root, rgmol.root);
            // With no R-groups in the source, the target ends up with no container at all.
            if (rgroupContainer == null || rgroupContainer.getRgroupCount() == 0) {
                rgmol.rgroupContainer = null;
                return;
            }
            // The target's container is reused after clearing when it has one, otherwise a new one
            // is created.
            RgroupContainer crgc = rgmol.rgroupContainer;
            if(crgc != null) {
                crgc.clear();
            } else {
                rgmol.rgroupContainer = crgc = new RgroupContainer();
            }
            for(int i = 0; i < rgroupContainer.getRgroupCount(); i++) {
                List vec = (List)rgroupContainer.rgroups.get(i);
                List cvec = new ArrayList();
                crgc.rgroups.add(cvec);
                crgc.rlogic.add(rgroupContainer.rlogic.get(i));
                crgc.rranges.add(rgroupContainer.getRlogicRange(i));
                for(int j = 0; j < vec.size(); j++) {
                    Molecule lig = (Molecule)vec.get(j);
                    // Each member is deep-cloned, linked to the target as its parent, and then its
                    // Sgroups are cloned against the new member.
                    Molecule clig = lig.cloneMolecule();
                    clig.superGraph = rgmol.superGraph;
                    clig.parentGraph = rgmol;
                    cvec.add(clig);
                    rgmol.addSgroupClones(this, lig, clig);
                }
            }
        } else if (mol instanceof RgMoleculeGraphIface) {
            throw new RuntimeException("RgMolecule.clonecopy to " +
                                        mol.getClass() +
                                        " not implemented");
        } else {
            // Copying into a plain graph copies only the root, so R-groups are not carried over.
            root.clonecopy(mol);
        }
    }

    public boolean isSelfReference(MProp mp) {
        // A property whose value is the root also counts as referring to this molecule.
        return super.isSelfReference(mp) || mp.getPropValue() == root;
    }

    protected boolean fixSelfReferringProperty(MProp mp) {
        if(super.fixSelfReferringProperty(mp)) {
            return true;
        }
        // If the superclass cannot fix the property, it is replaced by one wrapping the root, so
        // this method always returns true.
        MMoleculeProp mol = new MMoleculeProp(root);
        propertyContainer.replace(mp, mol);
        return true;
    }

    /**
     * Works like clonecopy, but members are copied with newInstance and clonelesscopy, and Sgroups
     * get no per-member handling.
     */
    public void clonelesscopy(CGraph mol) {
        super.clonelesscopy(mol);
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            // create a new root with same class as existing root
            // FIXME: it could be better to ask the new root to clone the old root
            if(root instanceof RxnMolecule &&
               !(rgmol.root instanceof RxnMolecule)) {

                rgmol.setRoot(new RxnMolecule());
            }
            root.clonelesscopy(rgmol.root);
            // The copied root's parent is set to the target after copying.
            rgmol.root.parentGraph = rgmol;
            if (rgroupContainer == null || rgroupContainer.getRgroupCount() == 0) {
                rgmol.rgroupContainer = null;
                return;
            }

            RgroupContainer crgc = rgmol.rgroupContainer;
            if(crgc != null) {
                crgc.clear();
            } else {
                rgmol.rgroupContainer = crgc = new RgroupContainer();
            }
            for(int i = 0; i < rgroupContainer.getRgroupCount(); i++) {
                List vec = (List)rgroupContainer.rgroups.get(i);
                List cvec = new ArrayList();
                crgc.rgroups.add(cvec);
                crgc.rlogic.add(rgroupContainer.rlogic.get(i));
                crgc.rranges.add(rgroupContainer.getRlogicRange(i));
                for(int j = 0; j < vec.size(); j++) {
                    CGraph lig = (CGraph)vec.get(j);
                    CGraph clig = lig.newInstance();
                    lig.clonelesscopy(clig);
                    clig.superGraph = rgmol.superGraph;
                    clig.parentGraph = rgmol;
                    cvec.add(clig);
                }
            }
        } else {
            root.clonelesscopy(mol);
        }
    }

    public Molecule cloneMolecule() {
        // Returns a deep copy through clonecopy, including cloned R-group members and their
        // Sgroups.
        RgMolecule mol = new RgMolecule();
        clonecopy(mol);
        return mol;
    }

    public String getFormula() {
        // The formula covers the root only, with R-group members ignored.
        return root.getFormula();
    }

    public double getMass() {
        // Returns 0.0 as soon as any R-group exists, and the root's mass otherwise.
        if (getRgroupCount() == 0)
            return root.getMass();
        else
            return 0.0;
    }

    public CGraph newInstance() {
        // makeItSimilar also shapes the new root after this root.
        RgMolecule newGraph = new RgMolecule();
        makeItSimilar(newGraph);
        return newGraph;
    }

    public SelectionMolecule newSelectionMolecule() {
        // A selection of a molecule with R-groups needs the R-group-aware selection class.
        return getRgroupCount() != 0 ? 
        		new SelectionRgMolecule() :
            	new SelectionMolecule();
    }

    protected void makeItSimilar(CGraph newGraph) {
        super.makeItSimilar(newGraph);
        if (newGraph instanceof RgMolecule) {
            RgMolecule rgm = (RgMolecule)newGraph;
            // Applies the same similarity step to the roots, on top of the superclass step.
            root.makeItSimilar(rgm.getRoot());
        }
    }

    /**
     * The parameter root shadows the field: here it is a node, and getRoot() is used for the root
     * molecule. The connected fragment around that node is found in the graph union, removed from
     * wherever it lies, and added as a member with the given ID. Nothing happens if the node is
     * not in the union.
     */
    private void fixRgroup(CNode root, int rid) {
        MoleculeGraph mg = getGraphUnion();	
        int idx = mg.indexOf(root);
        if(idx >= 0) {
            // Starting capacities are capped at 32, and the dimension is copied so the new member
            // matches this molecule.
            Molecule frag = new Molecule(this,
                                         Math.min(mg.getAtomCount(), 32),
                                         Math.min(mg.getBondCount(), 32));
            frag.setDim(getDim());
            mg.findFrag(idx, frag);
            
            // The member is looked up before removal, while the node still lies in it. The new
            // fragment inherits that member's absolute-stereo flag, or the root's when the node is
            // in the root.
            long lid = getRgroupMemberID(root);
            if (lid >= 0) {
                MoleculeGraph r0 = getRgroupMember(
                                        getRgroupIndex(lid),
                                        getRgroupMemberIndex(lid));
                frag.setAbsStereo(r0.isAbsStereo());
            } else {
                frag.setAbsStereo(getRoot().isAbsStereo());
            }
            
            // Collect the new fragment from the old one.
            for(int i = frag.getNodeCount()-1; i >= 0; i--) {
                removeNode(frag.getNode(i), 0);
            }
            for(int i = frag.getEdgeCount()-1; i >= 0; i--) {
                removeEdge(frag.getEdge(i), 0);
            }
            reparentSgroups(frag);

            addRgroup(rid, frag);	//part of the new rgroup, OK
        }
    }

    /* Returns the root or the R-group member that contains the given
     * object, or null if none does.
     */
    private Molecule whichStructureContains(Object node) {
        // Returns the root if it holds the object, otherwise the containing member, or null. A
        // null object yields null.
        Molecule lig = null;
        if(node == null) {
            return null;
        } else if(root.contains(node)) {
            lig = root;
        } else {
            lig = ( rgroupContainer != null ? (Molecule)rgroupContainer.whichRgroupContains(node) : null );
        }
        
        return lig;
    }

    private Molecule whichStructureShouldContain(CNode node) {
        // The node's own structure is preferred. Otherwise its neighbours are tried from the last
        // edge down, and the first one found in any structure decides.
        Molecule lig = whichStructureContains(node);
        if(lig != null) {
            return lig;
        }

        for(int i = node.getEdgeCount() - 1; i >= 0; i--) {
            lig = whichStructureContains(node.getLigand(i));
            if(lig != null) {
                return lig;
            }
        }
        return null;
    }

    private Molecule whichStructureShouldContain(CGraph frag) {
        // Returns the result for the first node not resolved to the root, which may be null when
        // that node and its neighbours lie nowhere. Callers map null to the root.
        for(int i = 0; i < frag.getNodeCount(); i++) {
            Molecule mol = whichStructureShouldContain(frag.getNode(i));
            if(mol != root) {
                return mol;
            }
        }
        return null;
    }

    /** Checks whether the root is an incomplete reaction.
      */
    public boolean isIncompleteReaction() {
        // Besides answering, this records the answer in REACTION_COMPLETE. A root that is not a
        // reaction returns false and leaves the flag unchanged.
        Molecule r = getRoot();
        boolean ret = false;
        if(r instanceof RxnMolecule) {
            ret = ((RxnMolecule)r).isIncompleteReaction();
            if(ret) {
                rgFlags = rgFlags & ~REACTION_COMPLETE;
            } else {
                rgFlags |= REACTION_COMPLETE;
            }
        }
        return ret;
    }

    public void transform(CTransform3D matrix, boolean packedCtab) {
        // Applies the matrix to this molecule, the root and every member.
        super.transform(matrix, packedCtab);
        root.transform(matrix, packedCtab);
        if (rgroupContainer != null) {
            rgroupContainer.transform(matrix, packedCtab);
        }
    }

    /** Creates a new molecule according to the given input format */
    public static Molecule createMol(String inputFormat) {
        Molecule newMol = null;

        // A null format returns null before any molecule is created.
        if(inputFormat == null) return newMol;

        // Matching is case-sensitive. Formats with a "smiles:" or "smarts:" prefix get an R-group
        // molecule like the bare names do, and plain reaction formats get a reaction. For example,
        // "smiles:u" gives an RgMolecule, "rxn" gives an RxnMolecule and "mol" gives a plain
        // Molecule.
        if(inputFormat.equals("rgf") ||
           inputFormat.equals("csrgf") ||
           inputFormat.equals("rdf") ||
           inputFormat.equals("csrdf") ||
           inputFormat.equals("smiles") ||
           inputFormat.startsWith("smiles:") ||
           inputFormat.equals("smarts") ||
           inputFormat.startsWith("smarts:") ||
           inputFormat.equals("mol:V3") ||
           inputFormat.equals("rxn:V3")) {

            newMol = new RgMolecule();
        } else if(inputFormat.equals("rxn") ||
                  inputFormat.equals("csrxn")) {

            newMol = new RxnMolecule();
        } else {
            newMol = new Molecule();
        }
        newMol.setInputFormat(inputFormat);
        return newMol;
    }

    public MoleculeGraph getGraphUnion() {
        // Without R-groups this is just the root's union; otherwise a selection spanning the root
        // and its members is returned.
        if (getRgroupCount() == 0) {
            return root.getGraphUnion();
        }
        return getGraphUnionAsSelection();
    }

    protected final int getSubGraphCount() {
        // Sums the root's count and the counts of all members, in the same order getSubGraphs
        // uses.
        int n = root.getSubGraphCount();
        int rgn = getRgroupCount();
        for(int i = 0; i < rgn; i++) {
            int size = getRgroupMemberCount(i);
            for(int j = 0; j < size; j++) {
                n += getRgroupMember(i, j).getSubGraphCount();
            }
        }
        return n;
    }

    protected final void getSubGraphs(MoleculeGraph[] dest, int n) {
        // Fills dest starting at offset n with the root's subgraphs, then each member's, moving n
        // past each part. The dest array must hold at least n plus getSubGraphCount() entries.
        root.getSubGraphs(dest, n);
        int rgn = getRgroupCount();
        n += root.getSubGraphCount();
        for(int i = 0; i < rgn; i++) {
            int size = getRgroupMemberCount(i);
            for(int j = 0; j < size; j++) {
                Molecule mol = getRgroupMember(i, j);
                mol.getSubGraphs(dest, n);
                n += mol.getSubGraphCount();
            }
        }
    }

    protected void fillSelectionMolecule(SelectionMolecule sm) {
        // Adds the root's contents to the view first, then every member.
        root.fillSelectionMolecule(sm);
        int count = getRgroupCount();
        // add all R-groups to the view
        for(int i = 0; i < count; i++) {
            int size = getRgroupMemberCount(i);
            for(int j = 0; j < size; j++) {
                Molecule mol = getRgroupMember(i, j);
                mol.fillSelectionMolecule(sm);
            }
        }
    }

    public void implicitizeHydrogens(int maxValence, MolAtom[] atomsToImplicitize) {
		// Hydrogens are made implicit in the root and then in all members.
		getRoot().implicitizeHydrogens(maxValence, atomsToImplicitize);
		if (rgroupContainer != null) {
			rgroupContainer.implicitizeHydrogens(maxValence, atomsToImplicitize);
		}
	}

    public void aromatize(int sets) {
        // Aromatizes the root and then each member, with the same sets argument.
        getRoot().aromatize(sets);
        for(int i = 0; i < getRgroupCount(); i++) {
            for(int j = 0; j < getRgroupMemberCount(i); j++) {
                Molecule frag = getRgroupMember(i, j);
                frag.aromatize(sets);
            }
        }
    }

    protected void postClean() {
        // Expanded Sgroups are contracted first. makeBiopolymerSnake is applied only to the root,
        // and only when isPeptideChain(root) holds.
        contractExpandedSgroups();
        if (isPeptideChain(root))
            makeBiopolymerSnake(root);
    }

    public String toString() {
        // Builds the summary from root atoms and bonds, then R-groups. For example, 6 atoms, 6
        // bonds and R-groups 1 and 2 give "[6a,6b,R1,R2]". A lone atom shows its symbol, and more
        // than three R-groups show a count such as "5R".
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append('[');
        int n = getRootG().getAtomCount();
        int m = getRootG().getBondCount();
        boolean fragment = true;
        if (n != 0) {
            if (n == 1 && m == 0) {
                sb.append(getRootG().getAtom(0).getSymbol());
                sb.append(",");
            } else {
                sb.append(n);
                sb.append("a,");
            }
            fragment = false;
        }
        if (m != 0) {
            sb.append(m);
            sb.append("b,");
            fragment = false;
        }

        n = getRgroupCount();
        if (n <= 3) {
            for (int i = 0; i < n; i++) {
                int id = getRgroupId(i);
                sb.append('R');
                sb.append(id);
                sb.append(',');
                fragment = false;
            }
        } else {
            sb.append(n);
            sb.append("R,");
            fragment = false;
        }

        // Removes the trailing comma when anything was appended; an empty molecule yields "[]".
        if (!fragment) {
            sb.setLength(sb.length() - 1);
        }
        sb.append(']');
        return sb.toString();
    }


    // Serialized rlogic: R# ID and second ID as shorts, then a flag byte
    // (0x01: RESTH flag, 0x02: second ID flag).
    private void writeObject(java.io.ObjectOutputStream o)
        throws java.io.IOException
    {
        // The stream starts with a version byte that readObject checks, followed by the root, the
        // R-group count, and per R-group its members, R-logic and range. The flags come last.
        o.writeByte(2);   // serialization format version
        o.writeObject(getRoot());
        int rgn = getRgroupCount();
        o.writeInt(rgn);
        for(int i = 0; i < rgn; i++) {
            int mn = getRgroupMemberCount(i);
            o.writeInt(mn);
            for(int j = 0; j < mn; j++) {
                Molecule rg = getRgroupMember(i, j);
                o.writeObject(rg);
            }
            // Each part of the packed R-logic is written separately. For example, 0x80058003
            // writes the shorts 3 and 5 and the flag byte 0x03. Each ID takes at most 15 bits, so
            // it fits in a positive short.
            int rli = getRlogic(i);
            int rl1 = rli & RG_ID_MASK; boolean haveR2 = (rli & RG_ID2_FLAG) != 0;
            int rl2 = (rli & RG_ID2_MASK) >> RG_ID2_OFF; boolean useStereo = (rli & RG_RESTH) != 0;
            o.writeShort(rl1);
            o.writeShort(rl2);
            o.writeByte(  ( useStereo ? 0x01 : 0 )
                        | ( haveR2 ? 0x02 : 0 )
                     );
            o.writeObject(getRlogicRange(i));
        }
        o.writeInt(rgFlags);
    }


    private void readObject(java.io.ObjectInputStream s)
        throws java.lang.ClassNotFoundException, java.io.IOException
    {
        byte ver = s.readByte();
        // Streams newer than version 2 are refused rather than misread.
        if (ver > 2) {
            throw new java.io.IOException("Cannot deserialize RgMolecule with future version ("+ver+")");
        }
        root = (Molecule)s.readObject();
        int rgn = s.readInt();
        // Deserialization does not run this class's constructor or field initializers. The
        // container therefore stays null when no R-groups were written, matching the live state.
        if(rgn != 0) {
            rgroupContainer = new RgroupContainer();
            for(int i = 0; i < rgn; i++) {
                List vec = new ArrayList();
                rgroupContainer.rgroups.add(vec);
                int mn = s.readInt();
                for(int j = 0; j < mn; j++) {
                    Molecule rg = (Molecule)s.readObject();
                    vec.add(rg);
                }
                short rl1 = s.readShort();
                short rl2 = s.readShort();
                byte flg = s.readByte();
                
                // The packed value is rebuilt from the two shorts and the flag byte. Shorts 3 and
                // 5 with flag 0x03 give 0x80058003 again.
                int rli = (int)rl1 & RG_ID_MASK | (((int)rl2 << RG_ID2_OFF) & RG_ID2_MASK);
                if ((flg&0x01) != 0)
                    rli |= RG_RESTH;
                // Older streams carry no second-ID flag bit, so a positive second ID alone marks
                // it as present.
                if ((flg&0x02) != 0 || (ver < 2 && rl2 > 0))
                    rli |= RG_ID2_FLAG;
                rgroupContainer.rlogic.add(new Integer(rli));
                String rlogicRange = (String)s.readObject();
                rgroupContainer.rranges.add(rlogicRange);
            }
        }
        this.rgFlags = s.readInt();
        // Version 0 streams carry an extra long after the flags, which is read only to keep the
        // stream aligned.
        if (ver == 0)
            s.readLong(); // discard
    }

}
