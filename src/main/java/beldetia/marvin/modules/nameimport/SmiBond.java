/*
 * Holds a link between two SmiNode objects: a start node, an end node, one integer connection
 * point for each end, and a multiplicity. Direction matters for SmiNode's parEdge and chEdge
 * lookups, while equals and inverse treat a bond and its reversal as the same link.
 */
package beldetia.marvin.modules.nameimport;

import java.util.Arrays;

public class SmiBond {

    private SmiNode startNode;
    private SmiNode endNode;
    private int[] join;
    private int mul;

    /**
     * Leaves both nodes null and mul at 0; join starts as {0, 0}.
     */
    public SmiBond() {
        join = new int[2];
    }

    public SmiBond(SmiNode node1, SmiNode node2) {
        this.startNode = node1;
        this.endNode = node2;
        this.join = new int[2];
        this.mul = 1;
    }

    public SmiBond(SmiNode node1, SmiNode node2, int c1, int c2) {
        this.startNode = node1;
        this.endNode = node2;
        this.join = new int[2];
        this.join[0] = c1;
        this.join[1] = c2;
        this.mul = 1;
    }

    public SmiBond(SmiNode node1, SmiNode node2, int c1, int c2, int mul) {
        this.startNode = node1;
        this.endNode = node2;
        this.join = new int[2];
        this.join[0] = c1;
        this.join[1] = c2;
        this.mul = mul;
    }

    /**
     * Overloads rather than overrides Object.equals, so Vector.contains and remove still compare
     * bonds by identity. A match is either the same direction with equal join and mul, or the
     * reversed direction with join swapped; for example (A,B,1,2) equals (B,A,2,1) at the same
     * mul.
     */
    public boolean equals(SmiBond bond) {
        if ((bond.startNode.equals(this.startNode)) && (bond.endNode.equals(this.endNode)) && (Arrays.equals(bond.join, this.join)) && (bond.mul == this.mul)) {
            return true;
        }
        if ((bond.startNode.equals(this.endNode)) && (bond.endNode.equals(this.startNode)) && (bond.join[0] == this.join[1]) && (bond.join[1] == this.join[0]) && (bond.mul == this.mul)) {
            return true;
        }
        return false;
    }

    public SmiBond inverse() {
        // Swaps the nodes and connection points, and keeps this bond's multiplicity.
        return new SmiBond(this.endNode, this.startNode, this.join[1], this.join[0], this.mul);
    }

    public SmiNode getStartNode() {
        return this.startNode;
    }

    public SmiNode getEndNode() {
        return this.endNode;
    }

    /**
     * Any index other than 0 or 1 yields -1 instead of throwing.
     */
    public int getConnectionPoint(int idx) {
        if ((idx < 0) || (idx > 1)) {
            return -1;
        }
        return this.join[idx];
    }

    public int getMul() {
        return this.mul;
    }

    public void setStartNode(SmiNode node1) {
        this.startNode = node1;
    }

    public void setEndNode(SmiNode node2) {
        this.endNode = node2;
    }

    /**
     * Copies the first two values, so later changes to jn don't reach this bond; arrays shorter
     * than two are ignored.
     */
    public void setConnectionPoint(int[] jn) {
        if (jn.length < 2) {
            return;
        }
        this.join[0] = jn[0];
        this.join[1] = jn[1];
    }

    public void setConnectionPoint(int idx, int jp) {
        if ((idx < 0) || (idx > 1)) {
            return;
        }
        this.join[idx] = jp;
        return;
    }

    public void setMul(int m) {
        this.mul = m;
    }

    /**
     * Throws if either node is still null.
     */
    public String toString() {
        return this.startNode.getData() + " " + this.endNode.getData() + " " + this.join[0] + " " + this.join[1] + " " + this.mul;
    }
}
