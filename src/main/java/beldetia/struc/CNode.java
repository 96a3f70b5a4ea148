package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A node of a {@link CGraph}.
 * <p>
 * Adjacency: the node keeps the list of its edges in the order they were registered;
 * {@code getEdge(i)} is the i-th edge and {@code getLigand(i)} the other node of that edge.
 * Edges are registered at both end nodes by {@code CGraph.add(CEdge)} (or {@code setEdge}) and
 * unregistered by the graph that owns the edge when the edge or one of its nodes is removed; the
 * edge constructor does not register anything.
 * <p>
 * Ownership: {@code parentGraph} and {@code index} are set by the owning graph (a graph whose
 * {@code isRealNodeParent()} is true, e.g. a Molecule); selections only reference the node.
 * {@code clone()} gives a detached copy without edges and parent.
 */
public class CNode implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** The graph owning this node, or null. */
    protected CGraph parentGraph;

    /** Index of this node in its parent graph (a hint, checked by the graph). */
    protected int index = -1;

    private ArrayList edges = new ArrayList(4);

    public CGraph getParent() {
        return parentGraph;
    }

    public int getEdgeCount() {
        return edges.size();
    }

    public CEdge getEdge(int i) {
        return (CEdge)edges.get(i);
    }

    /** The node at the other end of edge i. */
    public CNode getLigand(int i) {
        return getEdge(i).getOtherNode(this);
    }

    public boolean isBoundTo(CNode node) {
        for (int i = edges.size() - 1; i >= 0; --i)
            if (getLigand(i) == node)
                return true;
        return false;
    }

    /** The position of the edge in this node's edge list, or -1. */
    public int indexOf(CEdge e) {
        for (int i = edges.size() - 1; i >= 0; --i)
            if (edges.get(i) == e)
                return i;
        return -1;
    }

    /** Registers the edge unless it is already registered. */
    protected void addEdge(CEdge e) {
        if (indexOf(e) < 0)
            edges.add(e);
    }

    protected void removeEdge(CEdge e) {
        int i = indexOf(e);
        if (i >= 0)
            edges.remove(i);
    }

    /** Replaces the edge list with the given edges, in order. */
    void setEdges(ArrayList list) {
        edges = list;
    }

    public Object clone() {
        try {
            CNode n = (CNode)super.clone();
            n.edges = new ArrayList(4);
            n.parentGraph = null;
            n.index = -1;
            return n;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
