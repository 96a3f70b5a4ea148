package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * A graph of {@link CNode}s and {@link CEdge}s, the base of the molecule classes.
 * <p>
 * Storage: {@code nodes[0..nodeCount)} and {@code edges[0..edgeCount)}. A graph whose
 * {@link #isRealNodeParent()} is true owns what it adds (sets parent and index of nodes and
 * edges); other graphs (selections, and the reaction and R-group graphs that delegate to their
 * parts) only reference them. Adding an edge registers it at both end nodes; removing an edge that
 * this graph owns unregisters it, removing a node also removes its edges from this graph.
 * <p>
 * Derived data ({@code ctab} neighbour lists in the nodes' own edge order, {@code btab} n x n bond
 * index matrix with -1 for none, fragments, SSSR) is cached and dropped on every change, together
 * with a new value of the change counter {@code grinvCC}, in this graph and all its parents.
 * The algorithms (fragments, rings) read the graph through the overridable accessors, so they also
 * work on graphs that delegate to their parts.
 */
public abstract class CGraph implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Flags of the removal methods without flags: every cleanup bit except OMIT_POSTCLEAN (1) and
     * RMCLEANUP_PARENTDOC (64), so only this graph is concerned.
     */
    private static final int RMCLEANUP_DEFAULT = ~(1 | 64);

    /** Number of cache slots used by this class in saveCache / restoreCache. */
    private static final int CACHE_SLOTS = 10;

    private static long lastCC = 0;

    protected CNode[] nodes;
    protected int nodeCount;
    protected CEdge[] edges;
    protected int edgeCount;

    /** The graph this one is part of (e.g. a reaction component's reaction), or null. */
    protected CGraph parentGraph;

    /** The topmost graph of the hierarchy. */
    protected CGraph superGraph;

    protected transient int[][] ctab;
    protected transient int[][] btab;
    protected transient int[] fragIds;
    protected transient int nFrags;
    protected transient int[] grinv;
    protected int grinvOptions;
    protected transient int nGrinv;

    /** Change counter: gets a new value whenever the graph (or a part of it) changes. */
    protected transient long grinvCC;

    /** Edge indices parallel to ctab. */
    private transient int[][] ectab;
    private transient int[][] sssr;
    private transient Object[] savedCache;
    private transient IdentityHashMap lookup;

    protected CGraph(CGraph parent, int nodeCapacity, int edgeCapacity) {
        parentGraph = parent;
        superGraph = (parent != null) ? parent.superGraph : this;
        nodes = new CNode[Math.max(nodeCapacity, 1)];
        edges = new CEdge[Math.max(edgeCapacity, 1)];
    }

    public abstract CGraph newInstance();

    /** The atom classes (graph invariants) computed into rank; returns the number of classes. */
    public abstract int getGrinv(int[] rank);

    protected int[] getGrinv() {
        if (grinv == null) {
            int[] rank = new int[getNodeCount()];
            getGrinv(rank);
            if (grinv == null)
                return rank;
        }
        return grinv;
    }

    /** Copies settings (not nodes or edges) to a new graph of the same kind. */
    protected void makeItSimilar(CGraph g) {
    }

    /** True if the graph owns the nodes and edges added to it. */
    protected boolean isRealNodeParent() {
        return true;
    }

    public CGraph getParent() {
        return parentGraph;
    }

    /** The object to synchronize on when reading or changing the graph hierarchy. */
    public Object getLock() {
        return superGraph != null ? superGraph : this;
    }

    // ---------------------------------------------------------------- change counter and caches

    private static synchronized long nextCC() {
        return ++lastCC;
    }

    /** Marks a change: new counter value and no cached data here and in all parents. */
    protected void incGrinvCC() {
        for (CGraph g = this; g != null; g = (g.parentGraph == g) ? null : g.parentGraph) {
            g.grinvCC = nextCC();
            g.dropCaches();
        }
    }

    /** Drops the invariants (e.g. after a stereo change) here and in all parents. */
    protected void resetGrinvInParents() {
        for (CGraph g = this; g != null; g = (g.parentGraph == g) ? null : g.parentGraph) {
            g.grinvCC = nextCC();
            g.grinv = null;
        }
    }

    public long getGrinvCC() {
        return grinvCC;
    }

    /** Drops the connection table and everything derived from it. */
    public void resetCtab() {
        incGrinvCC();
    }

    private void dropCaches() {
        ctab = btab = ectab = sssr = null;
        fragIds = grinv = null;
        lookup = null;
        nFrags = 0;
    }

    /** which == 0 drops everything; otherwise the bits of MoleculeGraph.CACHE_REMOVE_* select. */
    public void clearCachedInfo(int which) {
        if (which == 0) {
            dropCaches();
            grinvCC = nextCC();
        } else {
            if ((which & 0x2) != 0)
                grinv = null;
            if ((which & 0x10) != 0)
                sssr = null;
        }
    }

    /**
     * Stores the cached data in a new array of CACHE_SLOTS + 1 + extralen slots (this class uses
     * the first CACHE_SLOTS, subclasses count back from the end), remembers and returns it.
     * restoreCache brings the data back; the structure must be the same again by then.
     */
    protected Object[] saveCache(int extralen) {
        Object[] c = new Object[CACHE_SLOTS + 1 + extralen];
        c[0] = ctab;
        c[1] = btab;
        c[2] = ectab;
        c[3] = fragIds;
        c[4] = new Integer(nFrags);
        c[5] = grinv;
        c[6] = new Integer(grinvOptions);
        c[7] = new Integer(nGrinv);
        c[8] = new Long(grinvCC);
        c[9] = sssr;
        savedCache = c;
        return c;
    }

    /** Restores what saveCache stored with the same extralen; null if there is nothing. */
    protected Object[] restoreCache(int extralen) {
        Object[] c = savedCache;
        if (c == null || c.length != CACHE_SLOTS + 1 + extralen)
            return null;
        savedCache = null;
        lookup = null;
        ctab = (int[][])c[0];
        btab = (int[][])c[1];
        ectab = (int[][])c[2];
        fragIds = (int[])c[3];
        nFrags = ((Integer)c[4]).intValue();
        grinv = (int[])c[5];
        grinvOptions = ((Integer)c[6]).intValue();
        nGrinv = ((Integer)c[7]).intValue();
        grinvCC = ((Long)c[8]).longValue();
        sssr = (int[][])c[9];
        return c;
    }

    // ---------------------------------------------------------------- access

    public int getNodeCount() {
        return nodeCount;
    }

    public CNode getNode(int i) {
        if (i >= nodeCount)
            throw new ArrayIndexOutOfBoundsException(i);
        return nodes[i];
    }

    public int getEdgeCount() {
        return edgeCount;
    }

    public CEdge getEdge(int i) {
        if (i >= edgeCount)
            throw new ArrayIndexOutOfBoundsException(i);
        return edges[i];
    }

    public int indexOf(CNode node) {
        if (node == null)
            return -1;
        int i = node.index;
        if (node.parentGraph == this && i >= 0 && i < nodeCount && nodes[i] == node)
            return i;
        return lookup(node);
    }

    public int indexOf(CEdge edge) {
        return find(edge);
    }

    private int find(CEdge edge) {
        if (edge == null)
            return -1;
        int i = edge.index;
        if (edge.parentGraph == this && i >= 0 && i < edgeCount && edges[i] == edge)
            return i;
        return lookup(edge);
    }

    /** Index of a node or edge not owned by this graph, through a map built on demand. */
    private int lookup(Object o) {
        if (lookup == null) {
            lookup = new IdentityHashMap();
            for (int i = 0; i < nodeCount; ++i)
                lookup.put(nodes[i], new Integer(i));
            for (int i = 0; i < edgeCount; ++i)
                lookup.put(edges[i], new Integer(i));
        }
        Integer i = (Integer)lookup.get(o);
        return i != null ? i.intValue() : -1;
    }

    /** True for a node or edge of this graph, or a graph whose nodes and edges all are in it. */
    public boolean contains(Object o) {
        if (o instanceof CNode)
            return indexOf((CNode)o) >= 0;
        if (o instanceof CEdge)
            return indexOf((CEdge)o) >= 0;
        if (o instanceof CGraph) {
            CGraph g = (CGraph)o;
            for (int i = g.getNodeCount() - 1; i >= 0; --i)
                if (indexOf(g.getNode(i)) < 0)
                    return false;
            for (int i = g.getEdgeCount() - 1; i >= 0; --i)
                if (indexOf(g.getEdge(i)) < 0)
                    return false;
            return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return getNodeCount() == 0 && getEdgeCount() == 0;
    }

    /** Same number of nodes and edges, and the same node and edge objects. */
    public boolean isSimilarTo(CGraph g) {
        return g.getNodeCount() == getNodeCount() && g.getEdgeCount() == getEdgeCount() && contains(g);
    }

    public Vector getNodeVector() {
        Vector v = new Vector(nodeCount);
        for (int i = 0; i < nodeCount; ++i)
            v.addElement(nodes[i]);
        return v;
    }

    public Vector getEdgeVector() {
        Vector v = new Vector(edgeCount);
        for (int i = 0; i < edgeCount; ++i)
            v.addElement(edges[i]);
        return v;
    }

    // ---------------------------------------------------------------- changes

    private void ensureCapacity(int n, int e) {
        if (n > nodes.length)
            nodes = Arrays.copyOf(nodes, Math.max(n, 2 * nodes.length));
        if (e > edges.length)
            edges = Arrays.copyOf(edges, Math.max(e, 2 * edges.length));
    }

    private void appendNode(CNode node, boolean own) {
        lookup = null;
        ensureCapacity(nodeCount + 1, 0);
        if (own) {
            node.parentGraph = this;
            node.index = nodeCount;
        }
        nodes[nodeCount++] = node;
    }

    private void appendEdge(CEdge edge, boolean own, boolean register) {
        lookup = null;
        ensureCapacity(0, edgeCount + 1);
        if (own) {
            edge.setParent(this);
            edge.setIndex(edgeCount);
        }
        if (register) {
            edge.getNode1().addEdge(edge);
            edge.getNode2().addEdge(edge);
        }
        edges[edgeCount++] = edge;
    }

    public void add(CNode node) {
        appendNode(node, isRealNodeParent());
        incGrinvCC();
    }

    /** Appends the edge and registers it at both end nodes. */
    public void add(CEdge edge) {
        appendEdge(edge, isRealNodeParent(), true);
        incGrinvCC();
    }

    /** Adds the node without setting its parent or index. */
    public void addNodeWithoutChangingIt(CNode node) {
        appendNode(node, false);
        incGrinvCC();
    }

    /** Adds the edge without setting its parent or index and without registering it at nodes. */
    public void addEdgeWithoutChangingIt(CEdge edge) {
        appendEdge(edge, false, false);
        incGrinvCC();
    }

    public void setNode(int i, CNode node) {
        setNode0(i, node);
    }

    /** Puts the node at index i; the edges of the old node are not moved. */
    protected void setNode0(int i, CNode node) {
        if (i >= nodeCount)
            throw new ArrayIndexOutOfBoundsException(i);
        CNode old = nodes[i];
        if (old != null && old != node && old.parentGraph == this) {
            old.parentGraph = null;
            old.index = -1;
        }
        nodes[i] = node;
        if (node != null && isRealNodeParent()) {
            node.parentGraph = this;
            node.index = i;
        }
        incGrinvCC();
    }

    /** Puts the edge at index i, unregistering the old edge and registering the new one. */
    public void setEdge(int i, CEdge edge) {
        if (i >= edgeCount)
            throw new ArrayIndexOutOfBoundsException(i);
        CEdge old = edges[i];
        if (old != null && old != edge)
            detach(old);
        edges[i] = edge;
        if (isRealNodeParent()) {
            edge.setParent(this);
            edge.setIndex(i);
        }
        edge.getNode1().addEdge(edge);
        edge.getNode2().addEdge(edge);
        incGrinvCC();
    }

    public void replaceEdge(CEdge oldEdge, CEdge newEdge) {
        int i = indexOf(oldEdge);
        if (i >= 0)
            setEdge(i, newEdge);
    }

    /** Unregisters an edge owned by this graph from its end nodes. */
    private void detach(CEdge e) {
        if (e.getParent() == this) {
            e.getNode1().removeEdge(e);
            e.getNode2().removeEdge(e);
            e.setParent(null);
            e.setIndex(-1);
        }
    }

    /** Inserts count empty node slots at offset, to be filled with setNode. */
    protected void insertNullNodes(int offset, int count) {
        ensureCapacity(nodeCount + count, 0);
        System.arraycopy(nodes, offset, nodes, offset + count, nodeCount - offset);
        Arrays.fill(nodes, offset, offset + count, null);
        nodeCount += count;
        renumber(offset + count);
        incGrinvCC();
    }

    /** Inserts count empty edge slots at offset, to be filled with setEdge. */
    protected void insertNullEdges(int offset, int count) {
        ensureCapacity(0, edgeCount + count);
        System.arraycopy(edges, offset, edges, offset + count, edgeCount - offset);
        Arrays.fill(edges, offset, offset + count, null);
        edgeCount += count;
        renumber(0);
        incGrinvCC();
    }

    /** Renews the index hints of owned nodes from position from and of all owned edges. */
    private void renumber(int from) {
        for (int i = from; i < nodeCount; ++i)
            if (nodes[i] != null && nodes[i].parentGraph == this)
                nodes[i].index = i;
        for (int i = 0; i < edgeCount; ++i)
            if (edges[i] != null && edges[i].getParent() == this)
                edges[i].setIndex(i);
    }

    public void removeNode(CNode node) {
        removeNode(node, RMCLEANUP_DEFAULT);
    }

    public void removeNode(CNode node, int removeFlags) {
        int i = indexOf(node);
        if (i >= 0)
            removeNode(i, removeFlags);
    }

    public void removeNode(int i) {
        removeNode(i, RMCLEANUP_DEFAULT);
    }

    /** Removes the node and its edges in this graph. */
    public void removeNode(int i, int removeFlags) {
        if (i >= nodeCount)
            throw new ArrayIndexOutOfBoundsException(i);
        CNode node = nodes[i];
        for (int j = node.getEdgeCount() - 1; j >= 0; --j) {
            int ei = find(node.getEdge(j));
            if (ei >= 0)
                removeEdge0(ei);
        }
        System.arraycopy(nodes, i + 1, nodes, i, nodeCount - i - 1);
        nodes[--nodeCount] = null;
        if (node.parentGraph == this) {
            node.parentGraph = null;
            node.index = -1;
        }
        renumber(i);
        incGrinvCC();
    }

    public void removeEdge(CEdge edge) {
        removeEdge(edge, RMCLEANUP_DEFAULT);
    }

    protected void removeEdge(CEdge edge, int removeFlags) {
        int i = indexOf(edge);
        if (i >= 0)
            removeEdge(i, removeFlags);
    }

    protected void removeEdge(int i, int removeFlags) {
        if (i >= edgeCount)
            throw new ArrayIndexOutOfBoundsException(i);
        removeEdge0(i);
        renumber(nodeCount);
        incGrinvCC();
    }

    private void removeEdge0(int i) {
        lookup = null;
        CEdge e = edges[i];
        detach(e);
        System.arraycopy(edges, i + 1, edges, i, edgeCount - i - 1);
        edges[--edgeCount] = null;
    }

    public void removeAllEdges() {
        for (int i = edgeCount - 1; i >= 0; --i)
            removeEdge0(i);
        incGrinvCC();
    }

    public void removeAll() {
        removeAllEdges();
        for (int i = 0; i < nodeCount; ++i) {
            if (nodes[i] != null && nodes[i].parentGraph == this) {
                nodes[i].parentGraph = null;
                nodes[i].index = -1;
            }
            nodes[i] = null;
        }
        nodeCount = 0;
        incGrinvCC();
    }

    /**
     * Moves the edges of vanquisher to prevail and removes vanquisher. Edges that would join
     * prevail to itself or duplicate an edge of prevail are removed.
     */
    public void mergeNodes(CNode prevail, CNode vanquisher) {
        if (prevail == vanquisher)
            return;
        for (int j = vanquisher.getEdgeCount() - 1; j >= 0; --j) {
            CEdge e = vanquisher.getEdge(j);
            CNode other = e.getOtherNode(vanquisher);
            vanquisher.removeEdge(e);
            if (other == prevail || prevail.isBoundTo(other)) {
                other.removeEdge(e);
                int ei = find(e);
                if (ei >= 0)
                    removeEdge0(ei);
            } else {
                if (e.node1 == vanquisher)
                    e.node1 = prevail;
                else
                    e.node2 = prevail;
                prevail.addEdge(e);
            }
        }
        renumber(nodeCount);
        int vi = indexOf(vanquisher);
        if (vi >= 0)
            removeNode(vi, 0);
        else
            incGrinvCC();
    }

    /** Adds the nodes and edges of g that are not yet in this graph. */
    public void fuse(CGraph g) {
        fuse0(g);
    }

    protected void fuse0(CGraph g) {
        IdentityHashMap have = new IdentityHashMap();
        for (int i = 0; i < nodeCount; ++i)
            have.put(nodes[i], nodes[i]);
        for (int i = 0; i < edgeCount; ++i)
            have.put(edges[i], edges[i]);
        boolean own = isRealNodeParent();
        for (int i = 0, n = g.getNodeCount(); i < n; ++i) {
            CNode node = g.getNode(i);
            if (have.put(node, node) == null)
                appendNode(node, own);
        }
        for (int i = 0, n = g.getEdgeCount(); i < n; ++i) {
            CEdge e = g.getEdge(i);
            if (have.put(e, e) == null)
                appendEdge(e, own, true);
        }
        incGrinvCC();
    }

    /** Adds the nodes and edges of this graph to the selection. */
    protected void fillSelectionMolecule(SelectionMolecule sm) {
        sm.fuse0(this);
    }

    /**
     * Puts the edges listed in sorted first, in that order; the others follow in their current
     * order.
     */
    public void sortEdgesAccordingTo(CEdge[] sorted) {
        CEdge[] old = Arrays.copyOf(edges, edgeCount);
        IdentityHashMap rest = new IdentityHashMap();
        for (int i = 0; i < old.length; ++i)
            rest.put(old[i], old[i]);
        int k = 0;
        for (int i = 0; i < sorted.length; ++i)
            if (sorted[i] != null && rest.remove(sorted[i]) != null)
                edges[k++] = sorted[i];
        for (int i = 0; i < old.length; ++i)
            if (rest.containsKey(old[i]))
                edges[k++] = old[i];
        renumber(nodeCount);
        incGrinvCC();
    }

    /** Rebuilds the edge lists of the nodes so that this graph's edges follow the graph order. */
    public void regenEdges() {
        IdentityHashMap mine = new IdentityHashMap();
        for (int i = 0; i < edgeCount; ++i)
            mine.put(edges[i], edges[i]);
        IdentityHashMap lists = new IdentityHashMap();
        for (int i = 0; i < nodeCount; ++i) {
            ArrayList list = new ArrayList();
            for (int j = 0; j < nodes[i].getEdgeCount(); ++j)
                if (mine.get(nodes[i].getEdge(j)) == null)
                    list.add(nodes[i].getEdge(j));
            lists.put(nodes[i], list);
        }
        for (int j = 0; j < edgeCount; ++j) {
            ArrayList l1 = (ArrayList)lists.get(edges[j].getNode1());
            ArrayList l2 = (ArrayList)lists.get(edges[j].getNode2());
            if (l1 != null)
                l1.add(edges[j]);
            if (l2 != null && l2 != l1)
                l2.add(edges[j]);
        }
        for (int i = 0; i < nodeCount; ++i)
            nodes[i].setEdges((ArrayList)lists.get(nodes[i]));
        incGrinvCC();
    }

    // ---------------------------------------------------------------- copies

    /** Makes dest a deep copy: cloned nodes and edges, owned by dest if it owns nodes. */
    public void clonecopy(CGraph dest) {
        dest.clearContents();
        boolean own = dest.isRealNodeParent();
        IdentityHashMap map = new IdentityHashMap();
        for (int i = 0; i < nodeCount; ++i) {
            CNode c = (CNode)nodes[i].clone();
            map.put(nodes[i], c);
            dest.appendNode(c, own);
        }
        for (int i = 0; i < edgeCount; ++i) {
            CNode n1 = (CNode)map.get(edges[i].getNode1());
            CNode n2 = (CNode)map.get(edges[i].getNode2());
            if (n1 != null && n2 != null) {
                CEdge c = (CEdge)edges[i].clone();
                c.node1 = n1;
                c.node2 = n2;
                dest.appendEdge(c, own, true);
            }
        }
        dest.grinvOptions = grinvOptions;
        dest.incGrinvCC();
    }

    /** Makes dest a shallow copy: the same nodes and edges (not owned by dest) and caches. */
    public void clonelesscopy(CGraph dest) {
        dest.clearContents();
        dest.nodes = nodes.clone();
        dest.nodeCount = nodeCount;
        dest.edges = edges.clone();
        dest.edgeCount = edgeCount;
        dest.ctab = ctab;
        dest.btab = btab;
        dest.ectab = ectab;
        dest.fragIds = fragIds;
        dest.nFrags = nFrags;
        dest.sssr = sssr;
        dest.grinv = grinv;
        dest.grinvOptions = grinvOptions;
        dest.nGrinv = nGrinv;
        dest.grinvCC = grinvCC;
    }

    private void clearContents() {
        nodes = new CNode[Math.max(nodeCount, 1)];
        nodeCount = 0;
        edges = new CEdge[Math.max(edgeCount, 1)];
        edgeCount = 0;
        dropCaches();
    }

    // ---------------------------------------------------------------- connection tables

    /** Neighbour indices of each node, in the order of the node's edges within this graph. */
    public int[][] getCtab() {
        if (ctab == null) {
            IdentityHashMap nidx = new IdentityHashMap();
            IdentityHashMap eidx = new IdentityHashMap();
            for (int i = 0; i < nodeCount; ++i)
                nidx.put(nodes[i], new Integer(i));
            for (int i = 0; i < edgeCount; ++i)
                eidx.put(edges[i], new Integer(i));
            int[][] c = new int[nodeCount][];
            int[][] ce = new int[nodeCount][];
            int[] tn = new int[16], te = new int[16];
            for (int i = 0; i < nodeCount; ++i) {
                CNode node = nodes[i];
                int k = 0;
                for (int j = 0; j < node.getEdgeCount(); ++j) {
                    CEdge e = node.getEdge(j);
                    Integer ei = (Integer)eidx.get(e);
                    Integer ni = (ei != null) ? (Integer)nidx.get(e.getOtherNode(node)) : null;
                    if (ni != null) {
                        if (k == tn.length) {
                            tn = Arrays.copyOf(tn, 2 * k);
                            te = Arrays.copyOf(te, 2 * k);
                        }
                        tn[k] = ni.intValue();
                        te[k++] = ei.intValue();
                    }
                }
                c[i] = Arrays.copyOf(tn, k);
                ce[i] = Arrays.copyOf(te, k);
            }
            ectab = ce;
            ctab = c;
        }
        return ctab;
    }

    /** btab[i][j] is the index of the edge between nodes i and j, or -1. */
    public int[][] getBtab() {
        if (btab == null) {
            int[][] c = getCtab();
            int[][] ce = ectab;
            int n = c.length;
            int[][] b = new int[n][n];
            for (int i = 0; i < n; ++i) {
                Arrays.fill(b[i], -1);
                for (int j = 0; j < c[i].length; ++j)
                    b[i][c[i][j]] = ce[i][j];
            }
            btab = b;
        }
        return btab;
    }

    // ---------------------------------------------------------------- fragments

    private int[] fragIds() {
        if (fragIds == null) {
            int[][] c = getCtab();
            int n = c.length;
            int[] ids = new int[n];
            Arrays.fill(ids, -1);
            int[] queue = new int[n];
            int nf = 0;
            for (int s = 0; s < n; ++s) {
                if (ids[s] >= 0)
                    continue;
                int head = 0, tail = 0;
                ids[s] = nf;
                queue[tail++] = s;
                while (head < tail) {
                    int v = queue[head++];
                    for (int j = 0; j < c[v].length; ++j)
                        if (ids[c[v][j]] < 0) {
                            ids[c[v][j]] = nf;
                            queue[tail++] = c[v][j];
                        }
                }
                ++nf;
            }
            nFrags = nf;
            fragIds = ids;
        }
        return fragIds;
    }

    /** The number of connected components. */
    public int getFragCount() {
        fragIds();
        return nFrags;
    }

    /**
     * Adds the connected component of node idx to frag (nodes and edges in index order) and
     * returns frag.
     */
    public CGraph findFrag(int idx, CGraph frag) {
        int[] ids = fragIds();
        addFrag(ids[idx], ids, frag);
        return frag;
    }

    private void addFrag(int f, int[] ids, CGraph frag) {
        int[][] c = getCtab();
        int[][] b = getBtab();
        for (int i = 0; i < ids.length; ++i)
            if (ids[i] == f)
                frag.add(getNode(i));
        int[] eis = new int[getEdgeCount()];
        int k = 0;
        for (int i = 0; i < ids.length; ++i)
            if (ids[i] == f)
                for (int j = 0; j < c[i].length; ++j)
                    if (c[i][j] > i)
                        eis[k++] = b[i][c[i][j]];
        Arrays.sort(eis, 0, k);
        for (int j = 0; j < k; ++j)
            frag.add(getEdge(eis[j]));
    }

    /**
     * The connected components as new graphs of the given class (a MoleculeGraph class), in the
     * order of their first nodes; nodes and edges keep their relative order.
     */
    public MoleculeGraph[] findFrags(Class cls) {
        int[] ids = fragIds();
        MoleculeGraph[] frags = (MoleculeGraph[])java.lang.reflect.Array.newInstance(cls, nFrags);
        for (int f = 0; f < frags.length; ++f) {
            CGraph g = newInstance();
            if (!cls.isInstance(g)) {
                try {
                    g = (CGraph)cls.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Cannot create " + cls.getName() + ": " + e);
                }
                makeItSimilar(g);
            }
            addFrag(f, ids, g);
            frags[f] = (MoleculeGraph)g;
        }
        return frags;
    }

    /** The connected components as selections. */
    public SelectionMolecule[] findFrags() {
        return (SelectionMolecule[])findFrags(SelectionMolecule.class);
    }

    // ---------------------------------------------------------------- rings

    /**
     * The smallest set of smallest rings (a minimum cycle basis), each ring as a cyclic list of
     * node indices, ordered by size. The array is cached: do not modify it.
     */
    public int[][] getSSSR() {
        if (sssr == null)
            sssr = sssr(getCtab());
        return sssr;
    }

    /** For each node the size of the smallest SSSR ring containing it, 0 outside rings. */
    public int[] getSmallestRingSizeForIdx() {
        int[] size = new int[getNodeCount()];
        int[][] rings = getSSSR();
        for (int r = 0; r < rings.length; ++r)
            for (int j = 0; j < rings[r].length; ++j) {
                int a = rings[r][j];
                if (size[a] == 0 || size[a] > rings[r].length)
                    size[a] = rings[r].length;
            }
        return size;
    }

    /**
     * Horton's algorithm on each 2-edge-connected component: candidate cycles from shortest-path
     * trees, sorted by length, kept while independent over GF(2).
     */
    private static int[][] sssr(int[][] ct) {
        int n = ct.length;
        boolean[][] bridge = new boolean[n][];
        for (int i = 0; i < n; ++i)
            bridge[i] = new boolean[ct[i].length];
        markBridges(ct, bridge);
        // components over non-bridge edges
        int[] comp = new int[n];
        Arrays.fill(comp, -1);
        int[] stack = new int[n];
        ArrayList rings = new ArrayList();
        int[] members = new int[n];
        for (int s = 0; s < n; ++s) {
            if (comp[s] >= 0)
                continue;
            int sp = 0, size = 0;
            comp[s] = s;
            stack[sp++] = s;
            while (sp > 0) {
                int v = stack[--sp];
                members[size++] = v;
                for (int j = 0; j < ct[v].length; ++j)
                    if (!bridge[v][j] && comp[ct[v][j]] < 0) {
                        comp[ct[v][j]] = s;
                        stack[sp++] = ct[v][j];
                    }
            }
            if (size > 2)
                horton(ct, bridge, Arrays.copyOf(members, size), rings);
        }
        int[][] res = (int[][])rings.toArray(new int[rings.size()][]);
        Arrays.sort(res, new Comparator() {
            public int compare(Object o1, Object o2) {
                int[] a = (int[]) o1;
                int[] b = (int[]) o2;
                return a.length - b.length;
            }
        });
        return res;
    }

    /** Marks bridges (edges in no cycle) with an iterative lowlink DFS. */
    private static void markBridges(int[][] ct, boolean[][] bridge) {
        int n = ct.length;
        int[] disc = new int[n], low = new int[n], parentEdge = new int[n], parent = new int[n];
        int[] it = new int[n], stack = new int[n];
        boolean[] skipped = new boolean[n];
        int time = 0;
        for (int s = 0; s < n; ++s) {
            if (disc[s] != 0)
                continue;
            int sp = 0;
            stack[sp++] = s;
            disc[s] = low[s] = ++time;
            parent[s] = -1;
            while (sp > 0) {
                int v = stack[sp - 1];
                if (it[v] < ct[v].length) {
                    int j = it[v]++;
                    int w = ct[v][j];
                    if (w == parent[v] && !skipped[v]) {
                        skipped[v] = true; // the tree edge itself, once
                    } else if (disc[w] == 0) {
                        parent[w] = v;
                        parentEdge[w] = j;
                        disc[w] = low[w] = ++time;
                        stack[sp++] = w;
                    } else {
                        low[v] = Math.min(low[v], disc[w]);
                    }
                } else {
                    --sp;
                    int p = parent[v];
                    if (p >= 0) {
                        low[p] = Math.min(low[p], low[v]);
                        if (low[v] > disc[p]) {
                            bridge[p][parentEdge[v]] = true;
                            for (int j = 0; j < ct[v].length; ++j)
                                if (ct[v][j] == p)
                                    bridge[v][j] = true;
                        }
                    }
                }
            }
        }
    }

    private static void horton(int[][] ct, boolean[][] bridge, int[] members, ArrayList out) {
        int m = members.length;
        int[] loc = new int[ct.length];
        Arrays.fill(loc, -1);
        for (int i = 0; i < m; ++i)
            loc[members[i]] = i;
        // local adjacency and edge numbering
        int[][] adj = new int[m][];
        int[][] eid = new int[m][];
        int ne = 0;
        for (int i = 0; i < m; ++i) {
            int v = members[i], k = 0;
            int[] a = new int[ct[v].length];
            for (int j = 0; j < ct[v].length; ++j)
                if (!bridge[v][j] && loc[ct[v][j]] >= 0)
                    a[k++] = loc[ct[v][j]];
            adj[i] = Arrays.copyOf(a, k);
            eid[i] = new int[k];
        }
        for (int i = 0; i < m; ++i)
            for (int j = 0; j < adj[i].length; ++j)
                if (adj[i][j] > i) {
                    eid[i][j] = ne;
                    int w = adj[i][j];
                    for (int k = 0; k < adj[w].length; ++k)
                        if (adj[w][k] == i)
                            eid[w][k] = ne;
                    ++ne;
                }
        int need = ne - m + 1;
        if (need <= 0)
            return;
        int words = (ne + 63) >> 6;
        ArrayList cands = new ArrayList();
        int[] dist = new int[m], par = new int[m], parEdge = new int[m], branch = new int[m], queue = new int[m];
        for (int v = 0; v < m; ++v) {
            Arrays.fill(dist, -1);
            int head = 0, tail = 0;
            dist[v] = 0;
            par[v] = -1;
            branch[v] = v;
            queue[tail++] = v;
            while (head < tail) {
                int x = queue[head++];
                for (int j = 0; j < adj[x].length; ++j) {
                    int y = adj[x][j];
                    if (dist[y] < 0) {
                        dist[y] = dist[x] + 1;
                        par[y] = x;
                        parEdge[y] = eid[x][j];
                        branch[y] = (x == v) ? y : branch[x];
                        queue[tail++] = y;
                    }
                }
            }
            for (int x = 0; x < m; ++x)
                for (int j = 0; j < adj[x].length; ++j) {
                    int y = adj[x][j];
                    if (y <= x || par[x] == y || par[y] == x)
                        continue;
                    if (x != v && y != v && branch[x] == branch[y])
                        continue;
                    // ring: v .. x, y .. (child of v)
                    int len = dist[x] + dist[y] + 1;
                    int[] ring = new int[len];
                    long[] bits = new long[words];
                    int k = dist[x];
                    for (int u = x; u != v; u = par[u]) {
                        ring[k--] = u;
                        bits[parEdge[u] >> 6] ^= 1L << parEdge[u];
                    }
                    ring[0] = v;
                    k = dist[x] + 1;
                    for (int u = y; u != v; u = par[u]) {
                        ring[k++] = u;
                        bits[parEdge[u] >> 6] ^= 1L << parEdge[u];
                    }
                    bits[eid[x][j] >> 6] ^= 1L << eid[x][j];
                    cands.add(new Object[] { ring, bits });
                }
        }
        cands.sort(new Comparator() {
            public int compare(Object a, Object b) {
                return ((int[])((Object[])a)[0]).length - ((int[])((Object[])b)[0]).length;
            }
        });
        // Gaussian elimination keyed by the lowest set bit of each basis vector
        long[][] basis = new long[ne][];
        int found = 0;
        for (int c = 0; c < cands.size() && found < need; ++c) {
            Object[] cand = (Object[])cands.get(c);
            long[] r = ((long[])cand[1]).clone();
            int p;
            while ((p = lowestBit(r)) >= 0 && basis[p] != null)
                for (int w = 0; w < words; ++w)
                    r[w] ^= basis[p][w];
            if (p >= 0) {
                basis[p] = r;
                ++found;
                int[] ring = (int[])cand[0];
                int[] g = new int[ring.length];
                for (int i = 0; i < ring.length; ++i)
                    g[i] = members[ring[i]];
                out.add(g);
            }
        }
    }

    private static int lowestBit(long[] r) {
        for (int w = 0; w < r.length; ++w)
            if (r[w] != 0)
                return (w << 6) + Long.numberOfTrailingZeros(r[w]);
        return -1;
    }

    public String toString() {
        String s = super.toString();
        if (nodeCount == 0 && edgeCount == 0)
            return s;
        return s + "[" + (nodeCount != 0 ? nodeCount + "a" : "")
            + (nodeCount != 0 && edgeCount != 0 ? "," : "") + (edgeCount != 0 ? edgeCount + "b" : "") + "]";
    }
}
