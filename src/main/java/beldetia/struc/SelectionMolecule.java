package beldetia.struc;

/**
 * A view of selected atoms and bonds of other graphs. It references the nodes and edges without
 * taking ownership: their parent and index stay those of the molecule they belong to, and removing
 * them here does not unregister any edge from its nodes.
 */
public class SelectionMolecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    public SelectionMolecule() {
    }

    protected boolean isRealNodeParent() {
        return false;
    }

    public CGraph newInstance() {
        SelectionMolecule g = new SelectionMolecule();
        makeItSimilar(g);
        return g;
    }
}
