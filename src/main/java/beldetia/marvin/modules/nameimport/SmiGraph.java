/*
 * Keeps the nodes and bonds of a graph in two ordered lists, with each bond also listed on its two
 * nodes. addEdge is the step that links a bond into both node lists, while the removal methods
 * only change the graph's own lists. Node and bond membership is by identity, since SmiNode has no
 * equals of its own and SmiBond only overloads equals. cloneGraph builds independent copies, while
 * addGraph shares objects with the other graph.
 */
package beldetia.marvin.modules.nameimport;

import java.util.Hashtable;
import java.util.Vector;

public class SmiGraph {

    private Vector nodes;
    private Vector edges;

    public SmiGraph() {
        this.nodes = new Vector();
        this.edges = new Vector();
    }

    public void addNode(SmiNode node) {
        this.nodes.add(node);
    }

    /**
     * Registers the bond on both endpoints too, so both nodes must be non-null.
     */
    public void addEdge(SmiBond edge) {
        this.edges.add(edge);
        edge.getEndNode().addEdge(edge);
        edge.getStartNode().addEdge(edge);
    }

    public boolean hasNode(SmiNode node) {
        return this.nodes.contains(node);
    }

    /**
     * Matches by node identity and connection points in either direction, ignoring multiplicity,
     * unlike SmiBond.equals.
     */
    public boolean hasEdge(SmiBond edge) {
        SmiNode n1 = edge.getStartNode();
        SmiNode n2 = edge.getEndNode();
        int c1 = edge.getConnectionPoint(0);
        int c2 = edge.getConnectionPoint(1);
        for (int i = 0; i < this.edges.size(); i++) {
            SmiBond bond = (SmiBond) this.edges.get(i);
            SmiNode n3 = bond.getStartNode();
            SmiNode n4 = bond.getEndNode();
            int c3 = bond.getConnectionPoint(0);
            int c4 = bond.getConnectionPoint(1);

            if (((n1.equals(n3)) && (n2.equals(n4)) && (c3 == c1) && (c4 == c2)) || ((n1.equals(n4)) && (n2.equals(n3)) && (c3 == c2) && (c4 == c1))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores connection points and multiplicity, so any bond between the two nodes in either
     * direction counts.
     */
    public boolean hasEdge(SmiNode node1, SmiNode node2) {
        for (int i = 0; i < this.edges.size(); i++) {
            SmiBond bond = (SmiBond) this.edges.get(i);
            SmiNode startNode = bond.getStartNode();
            SmiNode endNode = bond.getEndNode();
            if ((startNode.equals(node1) && endNode.equals(node2)) || (startNode.equals(node2) && endNode.equals(node1))) {
                return true;
            }
        }
        return false;
    }

    public SmiNode getNode(int nodeIdx) {
        return (SmiNode) this.nodes.get(nodeIdx);
    }

    public SmiBond getEdge(int edgeIdx) {
        return (SmiBond) this.edges.get(edgeIdx);
    }

    /**
     * Drops the node from the graph's list only; bonds touching it stay in the edge list and in
     * other nodes' lists, which removeEdgeContains can clear from the graph.
     */
    public void removeNode(int nodeIdx) {
        this.nodes.remove(nodeIdx);
    }

    public void removeNode(SmiNode node) {
        this.nodes.remove(node);
    }

    public void removeEdge(int edgeIdx) {
        this.edges.remove(edgeIdx);
    }

    /**
     * Removes by identity and leaves the bond in both nodes' own lists.
     */
    public void removeEdge(SmiBond edge) {
        this.edges.remove(edge);
    }

    public void removeEdgeContains(SmiNode node) {
        for (int i = 0; i < this.edges.size(); i++) {
            if ((((SmiBond) this.edges.get(i)).getStartNode().equals(node)) || (((SmiBond) this.edges.get(i)).getEndNode().equals(node))) {
                removeEdge(i);
                // Steps back after a removal because later bonds shift down one place; without it
                // the bond that moves into slot i would be skipped.
                i--;
            }
        }
    }

    /**
     * Nodes keep their bond lists, so SmiNode lookups still see the old bonds.
     */
    public void removeAllEdges() {
        this.edges = new Vector();
    }

    public int nodeCount() {
        return this.nodes.size();
    }

    public int edgeCount() {
        return this.edges.size();
    }

    /**
     * count is 1-based over main nodes in list order: with nodes [A, B main, C main], count 2
     * returns C. Returns null when fewer main nodes exist.
     */
    public SmiNode getMainNode(int count) {
        int mainNodeCount = 0;
        for (int i = 0; i < this.nodes.size(); i++) {
            SmiNode node = (SmiNode) this.nodes.get(i);
            if (node.isMain()) {
                mainNodeCount++;
            }
            if (mainNodeCount == count) {
                return node;
            }
        }
        return null;
    }

    /**
     * Appends the same node and bond objects, not copies, and does not call addEdge, so bond lists
     * on the nodes are left as they are.
     */
    public void addGraph(SmiGraph g2) {
        for (int i = 0; i < g2.nodeCount(); i++) {
            this.nodes.add(g2.getNode(i));
        }
        for (int i = 0; i < g2.edgeCount(); i++) {
            this.edges.add(g2.getEdge(i));
        }
    }

    public int getNodeIndex(SmiNode node) {
        for (int i = 0; i < this.nodes.size(); i++) {
            if (this.nodes.get(i).equals(node)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies each node's data and hydrogen queue, but not its main flag. Bonds are rebuilt with
     * their multiplicity. Every bond must join nodes of this graph, otherwise the map lookup yields
     * null and addEdge throws.
     */
    public SmiGraph cloneGraph() {
        SmiGraph retGraph = new SmiGraph();
        // Maps each original node to its copy so bonds can be rebuilt between the copies; keys
        // compare by identity since SmiNode keeps Object's equals and hashCode.
        Hashtable hs = new Hashtable();
        for (int i = 0; i < this.nodes.size(); i++) {
            SmiNode node = (SmiNode) this.nodes.get(i);
            String data = node.getData();
            SmiNode clonedNode = new SmiNode(data);
            FiFo oldFiFo = node.getHydrogenizedAtoms();
            clonedNode.setHydrogenizedAtoms(oldFiFo.cloneFiFo());
            retGraph.addNode(clonedNode);
            hs.put(node, clonedNode);
        }
        for (int i = 0; i < this.edges.size(); i++) {
            SmiBond bond = (SmiBond) this.edges.get(i);
            SmiNode n1 = bond.getStartNode();
            SmiNode n2 = bond.getEndNode();
            int c1 = bond.getConnectionPoint(0);
            int c2 = bond.getConnectionPoint(1);
            SmiBond newEdge = new SmiBond((SmiNode) hs.get(n1), (SmiNode) hs.get(n2), c1, c2, bond.getMul());
            // addEdge also lists the new bond on both copied nodes.
            retGraph.addEdge(newEdge);
        }
        return retGraph;
    }

    public void draw() {
        System.out.println("Nodes: ");
        for (int i = 0; i < this.nodes.size(); i++) {
            System.out.print("\t" + ((SmiNode) this.nodes.get(i)).getData());
            System.out.print("\t +hydr: ");
            ((SmiNode) this.nodes.get(i)).getHydrogenizedAtoms().look();
        }
        System.out.println("Edges: ");
        for (int i = 0; i < this.edges.size(); i++) {
            System.out.println("\t" + ((SmiBond) this.edges.get(i)).toString());
        }
    }
}
