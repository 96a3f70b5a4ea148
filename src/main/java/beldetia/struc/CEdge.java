package beldetia.struc;

import java.io.Serializable;

/**
 * An edge of a {@link CGraph} between {@code node1} and {@code node2}. Creating an edge does not
 * register it at its nodes; {@code CGraph.add(CEdge)} does. Parent and index are set by the owning
 * graph. {@code clone()} is shallow (same end nodes) and detached from any graph.
 */
public class CEdge implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    protected CNode node1;
    protected CNode node2;

    /** The graph owning this edge, or null. */
    protected CGraph parentGraph;

    /** Index of this edge in its parent graph (a hint, checked by the graph). */
    protected int index = -1;

    public CEdge(CNode node1, CNode node2) {
        this.node1 = node1;
        this.node2 = node2;
    }

    public CNode getNode1() {
        return node1;
    }

    public CNode getNode2() {
        return node2;
    }

    /** The end node opposite to the given one, or null if the given node is no end node. */
    public CNode getOtherNode(CNode node) {
        return node == node1 ? node2 : node == node2 ? node1 : null;
    }

    public CGraph getParent() {
        return parentGraph;
    }

    protected void setParent(CGraph g) {
        parentGraph = g;
    }

    protected void setIndex(int i) {
        index = i;
    }

    public Object clone() {
        try {
            CEdge e = (CEdge)super.clone();
            e.parentGraph = null;
            e.index = -1;
            return e;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }
}
