package beldetia.struc;

/**
 * A molecule graph with R-groups: a root graph and R-group members. A member ID (see
 * getRgroupMemberID) encodes the R-group index and the member index.
 */
public interface RgMoleculeGraphIface {
    MoleculeGraph getRootG();

    int getRgroupCount();

    int getRgroupMemberCount(int rgroupIndex);

    MoleculeGraph getRgroupMemberG(int rgroupIndex, int memberIndex);

    int getRgroupId(int rgroupIndex);

    /** The ID of the R-group member containing the node, or -1. */
    long getRgroupMemberID(CNode node);

    int getRgroupIndex(long memberID);

    int getRgroupMemberIndex(long memberID);
}
