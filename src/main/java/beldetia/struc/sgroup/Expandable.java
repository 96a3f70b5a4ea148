package beldetia.struc.sgroup;

/**
 * S-groups that can be shown contracted (as one abbreviation) or expanded (all atoms).
 */
public interface Expandable {
    /**
     * Expands the group.
     * @param opts the caller's expansion options
     * @return true if the group was changed
     */
    boolean expand(int opts);

    /**
     * Contracts the group.
     * @param opts the caller's contraction options
     * @return true if the group was changed
     */
    boolean contract(int opts);

    boolean isExpanded();
}
