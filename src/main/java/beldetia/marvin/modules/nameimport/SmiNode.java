/*
 * Holds one graph node: a data string, a main flag, a queue of hydrogen entries and the list of
 * bonds touching it. Bonds where this node is the end are found by parEdge and hasParEdge, and
 * bonds where it is the start by chEdge and hasChEdge; SmiGraph.addEdge fills the list.
 */
package beldetia.marvin.modules.nameimport;

import java.util.Vector;

public class SmiNode {

    private Vector edges;
    private String data;
    private boolean isMain;
    private FiFo hydrogenizedAtoms;

    /**
     * Leaves data null.
     */
    public SmiNode() {
        this.edges = new Vector();
        this.isMain = false;
        this.hydrogenizedAtoms = new FiFo();
    }

    public SmiNode(String data) {
        this.data = data;
        this.edges = new Vector();
        this.isMain = false;
        this.hydrogenizedAtoms = new FiFo();
    }

    public boolean isMain() {
        return this.isMain;
    }

    public void setMain(boolean mainNode) {
        this.isMain = mainNode;
    }

    public void setData(String dat) {
        this.data = dat;
    }

    public String getData() {
        return this.data;
    }

    /**
     * Uses SmiBond.equals(SmiBond), so a stored bond also matches its reversal with swapped
     * connection points.
     */
    public boolean hasEdge(SmiBond edge) {
        for (int i = 0; i < this.edges.size(); i++) {
            if (((SmiBond) this.edges.get(i)).equals(edge)) {
                return true;
            }
        }
        return false;
    }

    public void addEdge(SmiBond bond) {
        this.edges.add(bond);
    }

    /**
     * Removes by identity, because SmiBond doesn't override Object.equals.
     */
    public void removeEdge(SmiBond bond) {
        this.edges.remove(bond);
    }

    public int edgeCount() {
        return this.edges.size();
    }

    public SmiBond getEdge(int edgeIdx) {
        return (SmiBond) this.edges.get(edgeIdx);
    }

    /**
     * Returns the live list, so callers that change it change this node.
     */
    public Vector getAllEdges() {
        return this.edges;
    }

    /**
     * With first true returns the earliest bond ending at this node, otherwise the last one; null
     * when none ends here. The end node is compared by identity.
     */
    public SmiBond parEdge(boolean first) {
        SmiBond parEdge = null;
        for (int i = 0; i < this.edges.size(); i++) {
            if (((SmiBond) this.edges.get(i)).getEndNode().equals(this)) {
                parEdge = (SmiBond) this.edges.get(i);
                if (first) {
                    break;
                }
            }
        }
        return parEdge;
    }

    /**
     * Same test as parEdge(true) != null.
     */
    public boolean hasParEdge() {
        SmiBond parEdge = null;
        for (int i = 0; i < this.edges.size(); i++) {
            if (((SmiBond) this.edges.get(i)).getEndNode().equals(this)) {
                parEdge = (SmiBond) this.edges.get(i);
                break;
            }
        }
        return parEdge != null;
    }

    /**
     * Mirror of parEdge for bonds that start at this node.
     */
    public SmiBond chEdge(boolean first) {
        SmiBond chEdge = null;
        for (int i = 0; i < this.edges.size(); i++) {
            if (((SmiBond) this.edges.get(i)).getStartNode().equals(this)) {
                chEdge = (SmiBond) this.edges.get(i);
                if (first) {
                    break;
                }
            }
        }
        return chEdge;
    }

    public boolean hasChEdge() {
        SmiBond chEdge = null;
        for (int i = 0; i < this.edges.size(); i++) {
            if (((SmiBond) this.edges.get(i)).getStartNode().equals(this)) {
                chEdge = (SmiBond) this.edges.get(i);
                break;
            }
        }
        return chEdge != null;
    }

    public void addHydrogen(int nodeIdx) {
        this.hydrogenizedAtoms.add(nodeIdx);
    }

    public FiFo getHydrogenizedAtoms() {
        return this.hydrogenizedAtoms;
    }

    /**
     * Stores the given queue itself; cloneGraph passes a clone so copies don't share it.
     */
    public void setHydrogenizedAtoms(FiFo fifo) {
        this.hydrogenizedAtoms = fifo;
    }
}
