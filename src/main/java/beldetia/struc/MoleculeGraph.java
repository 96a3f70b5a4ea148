/*
 * Models a molecule as a graph of MolAtom nodes and MolBond edges on top of CGraph, adding
 * coordinate dimension, stereo flags, an origin point and a property container. Costly chemistry
 * is handed to modules loaded by name through MarvinModule.load (graph invariants, parity,
 * aromatization, SSSR, hydrogen and lone-pair handling, cleaning), and the loaded module objects
 * are kept in transient fields. Cached results such as ring bond sets, lone-pair counts and
 * aromatization state are compared against the grinvCC counter and recomputed when it differs, so
 * any edit that bumps that counter makes them stale. Many queries go through getGraphUnion, which
 * returns this graph here, so a subclass can widen them to a larger graph. Serialization writes
 * only the flags, origin, document link and properties; modules and caches are rebuilt on demand.
 */
package beldetia.struc;

import beldetia.calculations.ElementalAnalyser;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.util.ArrayTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The bits of flags are shared by setDim, clean, partialClean, adjustMultiChiralFlag and
 * serialization; writeObject and readObject keep only the dimension and absolute-stereo bits.
 */
public class MoleculeGraph extends CGraph implements ReadableMolecule, MTransformable, StereoConstants {

    private static final long serialVersionUID = -4663655945908176002L;

    /**
     * AROM_BASIC and AROM_BELDETIA have the same value, as do AROM_GENERAL and AROM_DAYLIGHT, so
     * aromatize and getAromaticAndAliphaticRings treat each pair identically.
     */
    public static final int AROM_BASIC = 1;
	
    public static final int AROM_BELDETIA = AROM_BASIC;
	
    public static final int AROM_GENERAL = 2;
	
    public static final int AROM_DAYLIGHT = AROM_GENERAL;

    /**
     * Message of the IllegalArgumentException thrown by setLinkNodeDefaultOuters when no pair of
     * bonds passes isValidLinkNode.
     */
    public static final String INVALID_LINKNODE_MESSAGE = "Link node cannot be created from the specified configuration!";

    /**
     * Set directly only by readObject in this class; getDocument and getParentDocument fall back
     * to parent graphs when it is null.
     */
    transient MDocument theDocument = null;

    /**
     * The two low bits of flags hold the dimension 0 to 3; ABS_STEREO_FLAG and MULTICHIRAL_FLAG
     * take the next two bits, so the four bits never overlap.
     */
    protected static final int DIM_MASK = 3;

    private static final int ABS_STEREO_FLAG = 4;

    private static final int MULTICHIRAL_FLAG = 8;

    /**
     * Removal flags tested by removeNode0 and removeH: RMCLEANUP_STEREO keeps neighbouring stereo
     * when a hydrogen is removed, RMCLEANUP_PARENTDOC also removes the atom from the parent
     * document.
     */
    public static final int RMCLEANUP_STEREO = 2;

    public static final int RMCLEANUP_MOBJECT = 4;
    
    public static final int RMCLEANUP_PARENTDOC = 64;

	/**
	 * GRINV_DONT_STORE stops getGrinv(int[], int) from caching its result; it is not part of
	 * GRINV_VALUE_OPTIONS, so it never makes a cached result look stale.
	 */
	public static final int GRINV_DONT_STORE = 8;

    public static final int GRINV_STEREO = 0x02;
    
   public static final int GRINV_OLDSTEREO = 0x04;

    public static final int GRINV_NOHYDROGEN = 0x01;
    
    public static final int GRINV_USEMAPS = 0x20;

    /**
     * Only these bits (0x27) are compared when deciding whether cached invariants match a request;
     * for example cached options 0x02 satisfy a request of 0x0A.
     */
    public static final int GRINV_VALUE_OPTIONS = 0x1 | 0x2 | 0x4 | 0x20;

    /**
     * Bits for clearCachedInfo; CACHE_REMOVE_SSSRMODULE includes CACHE_REMOVE_GRINVMODULE, so
     * clearing the SSSR cache also drops the invariant module.
     */
    public static final int CACHE_REMOVE_GRINVMODULE = 0x2;

    public static final int CACHE_REMOVE_PARITYMODULE = 0x4;

    public static final int CACHE_REMOVE_AROMATAMODULE = 0x8;

    public static final int CACHE_REMOVE_SSSRMODULE = 0x10 | CACHE_REMOVE_GRINVMODULE;

    /**
     * getStereo2(MolBond) reports no cis/trans value for a ring bond whose end atoms lie in a
     * smallest ring below this size.
     */
    public static final int MIN_RING_SIZE_FOR_TRANS_DB = 8;

    /**
     * With this removal flag removeNode0 sets the heavy neighbour's implicit hydrogen count to its
     * old value plus one after removing an explicit hydrogen.
     */
    public static final int OMIT_POSTCLEAN = 1;

    /**
     * Loaded lazily by getGrinvModule and dropped by clearCachedInfo; transient, so a deserialized
     * graph loads it again.
     */
    private transient MarvinModule grinvModule = null;

    /**
     * Origin point of the graph; transform moves it together with the atoms, and moveTo translates
     * by the difference from it.
     */
    protected transient double orix, oriy, oriz;

    /**
     * Packed dimension and stereo bits, see DIM_MASK; the value 2 means two-dimensional with both
     * stereo bits clear, and clearForImport restores it.
     */
    protected transient int flags = 2;
    
    /**
     * Loaded on first use; getParity, getChirality and stereoClean give it the graph only when it
     * is new or its counter is stale, while the setParity methods give it the graph on every call.
     */
    private transient MarvinModule parityModule = null;

    /**
     * The module stores the grinvCC it last worked on, readable through its getGrinvCC callbacks,
     * so aromatization is skipped when the graph has not changed.
     */
    private transient CallbackIface aromataModule = null;

    /**
     * Created on the first SSSR request and bound once with setGraph; later requests rebind it
     * with setMol.
     */
    private transient CallbackIface sssrModule = null;
    
    /**
     * Bit set of ring bonds from the SSSR module, 64 bonds per long starting at the most
     * significant bit; isRingBond reads it.
     */
    private transient long[] sssrBondSetInLong = null;
    
    /**
     * Reused by getFormula, getMass and getExactMass, which rebind it to this graph before each
     * call.
     */
    private transient ElementalAnalyser elemanal;

    /**
     * Per-atom lone-pair counts from the LonePairCounter module, valid only while
     * lonePairCountsGrinvCC equals grinvCC.
     */
    private transient int[] lonePairCounts = null;

    private transient long lonePairCountsGrinvCC = 0L;

    /**
     * Per-atom count of explicit lone-pair neighbours, filled either by callLonePairCounter or by
     * setExistingLPCount.
     */
    private transient int[] explicitLonePairCounts = null;

    /**
     * Bound to this graph through its molecule field; clonecopy, clonelesscopy and readObject set
     * that link again.
     */
    protected transient MPropertyContainer propertyContainer;

    /**
     * Copies the origin of the template graph when one is given; the base constructor receives the
     * template and the initial array capacities.
     */
    public MoleculeGraph(MoleculeGraph acmgr, int newNodeCapacity, int newEdgeCapacity) {
        super(acmgr, newNodeCapacity, newEdgeCapacity);
        if (acmgr != null)
            setLocation(acmgr.getLocation());

        propertyContainer = new MPropertyContainer();
        propertyContainer.molecule = this;
    }

    /**
     * Empty graph with no template and room for 32 atoms and 32 bonds.
     */
    public MoleculeGraph() {
        this(null, 32, 32);
    }

    /**
     * Uses this graph's own document first and otherwise asks the parent through
     * getDocumentForChild, which in this class yields a document only for the receiver itself, so
     * for a child the chain ends in null unless a subclass overrides it.
     */
    public MDocument getDocument() {
        MDocument doc = theDocument;
        if (doc == null) {
            MoleculeGraph parent = (MoleculeGraph)getParent();
            if (parent != null)
                doc = parent.getDocumentForChild(this);
        }

        return doc;
    }

    /**
     * Walks up the parent chain and returns the first document held by a MoleculeGraph ancestor,
     * passing over ancestors of other CGraph types; null when the root is reached without one.
     */
    protected MDocument getParentDocument() {
        MDocument parentDoc = theDocument;
        CGraph ancestor = this;
        while (parentDoc == null) {
            ancestor = ancestor.getParent();
            if (ancestor == null)
                break;

            if (ancestor instanceof MoleculeGraph)
                parentDoc = ((MoleculeGraph)ancestor).theDocument;
        }

        return parentDoc;
    }

    /**
     * Answers with theDocument when asked about itself; for any other graph it passes the question
     * to its parent, and a graph without parent answers null.
     */
    protected MDocument getDocumentForChild(MoleculeGraph mg) {
        if (mg == this)
            return theDocument;
        else {
            MoleculeGraph parent = (MoleculeGraph)getParent();
            if (parent != null)
                return parent.getDocumentForChild(mg);
        }

        return null;
    }

    /**
     * Before switching to dimension 0 it stores geometry-derived stereo in the bond and atom
     * flags, since getStereo2 and getLocalParity read those flags back when there are no
     * coordinates. The old dimension is still in effect during this step, so calcStereo2 and
     * getParity use the coordinates.
     */
    public void setDim(int newDim) {
        if (newDim == 0 && getBondCount() > 0 && getAtomCount() > 0) {
            int[][] btab = getBtab();
            int[][] ctab = getCtab();
            for (int i = 0; i < getBondCount(); ++i) {
                MolBond bond = getBond(i);
                // Only bonds that can carry cis/trans: a type marked in CAN_BE_CTDOUBLE, or a
                // conjugated bond.
                if (MolBond.CAN_BE_CTDOUBLE[bond.getType()] || bond.isConjugated()) {
                    // Keeps the three stereo bits 0xe0; a stored value of 96 in the 0x60 bits is
                    // left as it is.
                    int newFlags = (bond.getFlags() & 0xe0);
                    if ((newFlags & 0x60) != 96) {
                        int n1 = this.indexOf(bond.getNode1());
                        int n2 = this.indexOf(bond.getNode2());

                        // Both ends must have their other substituents on CT-capable single bonds;
                        // the invariant check is off here, so equal substituents do not disqualify
                        // the bond.
                        if (canBeCTNode(getAtom(n1), ctab[n1], btab[n1], n2, false) &&
                                canBeCTNode(getAtom(n2), ctab[n2], btab[n2], n1, false)) {
                            // From coordinates the value is calcStereo2 with the 0x80 bit kept, or
                            // 224 when a neighbour bond has stereo value 24 or the geometry is
                            // degenerate; a graph that already has dimension 0 keeps its stored
                            // flags.
                            if (getDim() != 0) {
                                if (!hasBondWigglyNeighbour(bond) && !isDegenerateCTBond(bond))
                                    newFlags = bond.calcStereo2() | (newFlags & 0x80);
                                else
                                    newFlags = 224;
                            }
                        } else if (getDim() == 0)
                            newFlags = 0;

                    }
                    // Mask 224 replaces only the stereo bits and leaves the bond type and other
                    // flag bits alone.
                    bond.setFlags(newFlags, 224);
                }
            }
            if (getDim() != 0) {
                // Atoms with three bonds and one implicit hydrogen, or with four or more bonds,
                // get their parity in the 0x70 bits; all other atoms have those bits cleared.
                for (int i = 0; i < getAtomCount(); ++i) {
                    MolAtom atom = getAtom(i);
                    int valence = atom.getEdgeCount();
                    if (valence == 3 && atom.getImplicitHcount() == 1 || valence >= 4)
                        atom.setFlags(getParity(i), 112);
                    else
                        atom.setFlags(0, 112);
                }
            }
        }
        // Only the dimension bits change; resetGrinvInParents then invalidates invariants in
        // parent graphs.
        flags = (flags & ~DIM_MASK) | (newDim & DIM_MASK);
        resetGrinvInParents();
    }

    public int getDim() {
        return flags & DIM_MASK;
    }

    public boolean isAbsStereo() {
        return (flags & ABS_STEREO_FLAG) != 0;
    }

    public void setAbsStereo(boolean newValue) {
        if (newValue)
            flags |= ABS_STEREO_FLAG;
        else
            flags &= ~ABS_STEREO_FLAG;
    }

    /**
     * Drops all atoms, then everything clearForImport drops.
     */
    public void clear() {
        nodes = new CNode[32];
        nodeCount = 0;

        clearForImport(null);
    }

    /**
     * Resets bonds, connection and bond tables, fragment data, origin, flags and the aromatization
     * and lone-pair caches, but leaves the node array as it is; incGrinvCC makes every
     * counter-keyed cache stale. formatName is not read here.
     */
    public void clearForImport(String formatName) {
        edges = new CEdge[32];
        edgeCount = 0;
        ctab = null;
        btab = null;
        fragIds = null;
        nFrags = 0;

        incGrinvCC();

        orix = oriy = oriz = 0;

        flags = 2;

        aromataModule = null;

        lonePairCounts = null;
        lonePairCountsGrinvCC = 0L;
        explicitLonePairCounts = null;
    }

    /**
     * A node that is not in this graph (index below zero) is ignored.
     */
    public void removeNode(CNode node, int removeFlags) {
        int nodeIndex = indexOf(node);
        if (nodeIndex >= 0)
            removeNode0(nodeIndex, removeFlags);
    }

    public void removeNode(int nodeIndex, int removeFlags) {
        removeNode0(nodeIndex, removeFlags);
    }

    /**
     * A bonded hydrogen is removed through removeH below three dimensions, where it may carry
     * stereo over to its neighbour, and by plain removal in 3D; only the hydrogen's first ligand
     * is looked at.
     */
    private void removeNode0(int nodeIndex, int removeFlags) {        
		MolAtom rmAtom = getAtom(nodeIndex);

        if (rmAtom.getAtno() == 1 && rmAtom.getEdgeCount() != 0) {
            MolAtom heavyAtom = (MolAtom)rmAtom.getLigand(0);
            int oldHcount = heavyAtom.getImplicitHcount();
            if (getDim() < 3)
                removeH(nodeIndex, removeFlags);
            else
                super.removeNode(nodeIndex, removeFlags);

            // With OMIT_POSTCLEAN the removed explicit hydrogen is counted as implicit: a heavy
            // atom that had 2 implicit hydrogens ends with 3.
            if ((removeFlags & OMIT_POSTCLEAN) != 0)
                heavyAtom.setImplicitHcount(oldHcount + 1);
        } else
            super.removeNode(nodeIndex, removeFlags);

        // The document is told only when RMCLEANUP_PARENTDOC is set, after the graph itself has
        // removed the atom.
        MDocument doc = getParentDocument();
        if (doc != null && (removeFlags & RMCLEANUP_PARENTDOC) != 0)
            doc.removeAtom(rmAtom, removeFlags);	
    }

    /**
     * After slot i is replaced, a different atom that belonged to this graph is also removed from
     * the parent document so document objects stop pointing at it; a node owned by another graph,
     * or stored again into its own slot, is left alone.
     */
    protected void setNode0(int i, CNode node) {
        CNode removedNode = getNode(i);
        CGraph nodesParent = (removedNode != null) ? removedNode.getParent() : null;

        super.setNode0(i, node);

        if (nodesParent == this)
            if (node != removedNode) {	
                MDocument doc = getParentDocument();
                if (doc != null)
                    doc.removeAtom((MolAtom)removedNode, 0);
            }
        
    }

    /**
     * Saves the non-query implicit hydrogen counts of both end atoms before the base call and
     * restores them afterwards, so storing a bond does not alter those counts.
     */
    public void setEdge(int i, CEdge newBond) {
        MolAtom a = (MolAtom)newBond.getNode1();
        MolAtom b = (MolAtom)newBond.getNode2();
        int aHydrogenCount = a.getNonQueryImplicitHcount();
        int bHydrogenCount = b.getNonQueryImplicitHcount();
        super.setEdge(i, newBond);
        a.setNonQueryImplicitHcount(aHydrogenCount);
        b.setNonQueryImplicitHcount(bHydrogenCount);
    }
    
    /**
     * Works on getGraphUnion, which is this graph here, iterating from the last index down.
     */
    public final void setAtomSetSeqs(int newSetSeq) {
        MoleculeGraph g = getGraphUnion();
        for (int i = g.getAtomCount() - 1; i >= 0; --i)
            g.getAtom(i).setSetSeq(newSetSeq);
    }
    
    public final void setBondSetSeqs(int newSetSeq) {
        MoleculeGraph g = getGraphUnion();
        for (int i = g.getBondCount() - 1; i >= 0; --i)
            g.getBond(i).setSetSeq(newSetSeq);
    }
    
    /**
     * Sets only atom set numbers; bonds keep theirs.
     */
    public final void setSetSeqs(int nsetSeq) {
        setAtomSetSeqs(nsetSeq);
    }

    /**
     * Loads the GraphInvariants module the first time and keeps it until clearCachedInfo drops it.
     */
    private MarvinModule getGrinvModule() {
        MarvinModule mod = grinvModule;
        if (mod == null) {
            mod = (MarvinModule)MarvinModule.load("GraphInvariants", null);
            grinvModule = mod;
        }
        return mod;
    }

    /**
     * Every hydrogen and lone-pair action goes through callHydrogenize with an action name; the
     * flags reach the module unchanged.
     */
    public boolean addExplicitHydrogens(int pullFlags) {
        return callHydrogenize("add", null, pullFlags);
    }

    /**
     * true adds explicit hydrogens and false removes them, both passing GRINV_USEMAPS |
     * GRINV_NOHYDROGEN as flags.
     */
    public boolean hydrogenize(boolean doImplicit) {
        return callHydrogenize(doImplicit ? "add" : "rm", null, GRINV_USEMAPS | GRINV_NOHYDROGEN);
    }

    public void addExplicitLonePairs() {
        callHydrogenize("addLP", null, 0);
    }

    public void removeExplicitLonePairs() {
        callHydrogenize("rmLP", null, 0);
    }

    public final void implicitizeHydrogens(int removeFlags) {
        implicitizeHydrogens(removeFlags, null);
    }

    /**
     * The array is handed to the module as its selection, null included.
     */
    public void implicitizeHydrogens(int removeFlags,MolAtom[] explicitHydroAtoms) {
        callHydrogenize("rm", explicitHydroAtoms, removeFlags);
    }

    /**
     * SecurityException is rethrown, but any other load failure is printed and gives false;
     * otherwise the result is true when the callback returns non-null. The arguments are the
     * graph, the flags as an Integer and the selection.
     */
    private boolean callHydrogenize(String action, MolAtom[] select, int pullFlags) {
        CallbackIface hzmod = null;
        try {
            hzmod = (CallbackIface)MarvinModule.load("Hydrogenize", null);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hzmod != null)
            return hzmod.callback(action, new Object[] { this, new Integer(pullFlags), select }) != null;
        else
            return false;
    }

    /**
     * Returns the cached invariants when present, copying them into rank if given, so rank must
     * hold at least grinv.length entries; otherwise they are computed with the stored
     * grinvOptions.
     */
    public int getGrinv(int[] rank) {
        if (grinv == null)
            return getGrinv(rank, grinvOptions);
        
        if (rank != null) {
            System.arraycopy(grinv, 0, rank, 0, grinv.length);
        }
        return nGrinv;
    }

    /**
     * true selects GRINV_OLDSTEREO, false no options at all.
     */
    public int getGrinv(int[] rank, boolean perceive3D) {
        return getGrinv(rank, (perceive3D ? GRINV_OLDSTEREO : 0));
    }

    /**
     * The cache is reused only when the value-affecting bits match; otherwise the module fills
     * rank, a fresh array when rank is null so that only the returned class count reaches the
     * caller.
     */
    public int getGrinv(int[] rank, int grinvOptions) {
        if (grinv != null && (this.grinvOptions & GRINV_VALUE_OPTIONS) == (grinvOptions & GRINV_VALUE_OPTIONS)) {
            if (rank != null)
                System.arraycopy(grinv, 0, rank, 0, grinv.length);
            return nGrinv;
        } else {
            if (rank == null)
                rank = new int[getNodeCount()];
			
            MarvinModule mod = getGrinvModule();
            int newNGrinv = ((Integer)mod.modfunc(new Object[] { this, rank, new Integer(grinvOptions) })).intValue();

            // Unless GRINV_DONT_STORE is set, rank, options and count become the new cache; an
            // existing grinv array is reused and keeps its length.
            if ((grinvOptions & GRINV_DONT_STORE) == 0) {
                if (grinv == null)
                    grinv = new int[getNodeCount()];

                System.arraycopy(rank, 0, grinv, 0, grinv.length);
                this.grinvOptions = grinvOptions;
                nGrinv = newNGrinv;
            }
            return newNGrinv;
        }
    }
    
    /**
     * rank needs one slot per atom of this graph. Plain hydrogens (atomic number 1, mass number 0)
     * get -1 and every other atom its class in the subgraph, which works because the subgraph
     * keeps the other atoms in their original order: atoms C, H, O give [class of C, -1, class of
     * O]. Returns the subgraph's class count.
     */
    public int calcDehydrogenizedGrinv(int[] rank) {
        MoleculeGraph subgraph = createDehydrogenizedReadOnlyGraph();
        int[] subrank = new int[subgraph.getNodeCount()];
        int nclasses = subgraph.getGrinv(subrank);
        
        int index = 0;
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom atom = getAtom(i);
            if (atom.getAtno() == 1 && atom.getMassno() == 0)
                rank[i] = -1;
            else
                rank[i] = subrank[index++];
        }
        
        return nclasses;
    }
    
    /**
     * Adds the same atom and bond objects without changing them, leaving out plain hydrogens and
     * any bond touching one; isotopic hydrogens stay. The result shares its atoms with this graph,
     * so it is for reading only.
     */
    protected MoleculeGraph createDehydrogenizedReadOnlyGraph() {
        MoleculeGraph g = new MoleculeGraph();
        for (int i = 0; i < getAtomCount(); ++i) {
            MolAtom a = getAtom(i);
            if (a.getAtno() != 1 || a.getMassno() != 0)
                g.addNodeWithoutChangingIt(a);
        }
        for (int i = 0; i < getBondCount(); ++i) {
            MolBond be = getBond(i);
            MolAtom n1 = be.getAtom1();
            MolAtom n2 = be.getAtom2();
            if (n1.getAtno() != 1 || n1.getMassno() != 0)
                if (n2.getAtno() != 1 || n2.getMassno() != 0)
                    g.addEdgeWithoutChangingIt(be);
        }
        return g;
    }

    /**
     * Raises the dimension first, so a 2D graph fused with a 3D one becomes 3D.
     */
    protected void fuse0(CGraph mol) {
        if (mol instanceof MoleculeGraph)
            updateDim((MoleculeGraph)mol);
        super.fuse0(mol);
    }

    /**
     * Never lowers the dimension: 2D fused with 3D calls setDim(3), 3D fused with 2D changes
     * nothing.
     */
    protected final void updateDim(MoleculeGraph mol) {
        int newDim = mol.getDim();
        if (newDim > getDim())
            setDim(newDim);
    }

    /**
     * Link-node data (two outer bonds and the repetition range) is read before the merge, which
     * changes the bond lists; if both nodes are link nodes the vanquisher's data wins because it
     * is read last. Document graphics are pointed at the prevailing atom before the base merge
     * removes the other one.
     */
    public void mergeNodes(CNode prevail, CNode vanquisher) {
        MolBond linkNodeOuter1 = null;
        MolBond linkNodeOuter2 = null;
        int maxRepetitions = 0;
        int minRepetitions = 0;
        
        if (prevail instanceof MolAtom) {
            MolAtom patom = (MolAtom)prevail;
            if (patom.isLinkNode()) {
                linkNodeOuter1 = patom.getBond(patom.getLinkNodeOuterAtom(0));
                linkNodeOuter2 = patom.getBond(patom.getLinkNodeOuterAtom(1));
                minRepetitions = patom.getMinRepetitions();
                maxRepetitions = patom.getMaxRepetitions();
            }
        }
        if (vanquisher instanceof MolAtom) {
            MolAtom vatom = (MolAtom)vanquisher;
            if (vatom.isLinkNode()) {
                linkNodeOuter1 = vatom.getBond(vatom.getLinkNodeOuterAtom(0));
                linkNodeOuter2 = vatom.getBond(vatom.getLinkNodeOuterAtom(1));
                minRepetitions = vatom.getMinRepetitions();
                maxRepetitions = vatom.getMaxRepetitions();
            }
        }
        
        MDocument doc = getDocument();
        if (doc != null && prevail instanceof MolAtom && vanquisher instanceof MolAtom)
            doc.replaceAtomInGraphicsObjects((MolAtom)vanquisher, (MolAtom)prevail);
        super.mergeNodes(prevail, vanquisher);
        
        // The outer bonds are looked up again on the merged atom because their positions may have
        // moved; the link data is restored only when both bonds still belong to it.
        if (linkNodeOuter1 != null) {
            int atom1InternId = prevail.indexOf(linkNodeOuter1);
            int atom2InternId = prevail.indexOf(linkNodeOuter2);
            
            if (atom1InternId != -1 && atom2InternId != -1) {
                MolAtom patom = (MolAtom)prevail;
                patom.setLinkNodeOuterAtom(0, atom1InternId);
                patom.setLinkNodeOuterAtom(1, atom2InternId);
                patom.setMinRepetitions(minRepetitions);
                patom.setMaxRepetitions(maxRepetitions);
            }
        }
    }

    /**
     * Stops at the first atom of the union graph that has a valence error.
     */
    public boolean hasValenceError() {
        MoleculeGraph mol = getGraphUnion();
        for (int i = 0; i < mol.getAtomCount(); ++i)
            if (mol.getAtom(i).hasValenceError())
                return true;
        return false;
    }

    public void valenceCheck() {
        MoleculeGraph mol = getGraphUnion();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            mol.getAtom(i).valenceCheck();
        }
    }

    /**
     * Checks each listed atom, then each of its neighbours once; listed neighbours are skipped
     * because they get their own check, and v remembers neighbours already checked. A null vector
     * checks every atom.
     */
    public void valenceCheck(Vector nodes) {
        if (nodes == null)
            valenceCheck();
        else {
            List v = new ArrayList();
            for (int i = 0; i < nodes.size(); ++i) {
                MolAtom a = (MolAtom)nodes.elementAt(i);
                a.valenceCheck();
                v.add(a);

                for (int j = a.getEdgeCount() - 1; j >= 0; --j) {
                    MolAtom ligand = (MolAtom)a.getLigand(j);
                    if (ligand != null && !v.contains(ligand) && !nodes.contains(ligand)) {
                        ligand.valenceCheck();
                        v.add(ligand);
                    }
                }
            }
        }
    }

    /**
     * A null vector checks every atom of this graph itself, not of getGraphUnion.
     */
    public void qpropCheck(Vector nodes) {
        if (nodes == null) {
            for (int i = 0; i < nodeCount; ++i)
                ((MolAtom)this.nodes[i]).qpropCheck();
        } else {
            for (int i = 0; i < nodes.size(); ++i) 
                ((MolAtom)nodes.elementAt(i)).qpropCheck();
        }
    }

    /**
     * A MoleculeGraph argument is replaced by its union before the base test.
     */
    public final boolean contains(CGraph mol) {
        if  (mol instanceof MoleculeGraph)
            mol = ((MoleculeGraph)mol).getGraphUnion();
        return super.contains(mol);
    }

    /**
     * A graph that is not a MoleculeGraph is never similar; when this graph is its own union the
     * base comparison runs, otherwise the comparison is repeated on the union.
     */
    public boolean isSimilarTo(CGraph g) {
        if (!(g instanceof MoleculeGraph))
            return false;
        MoleculeGraph a = this.getGraphUnion();
        MoleculeGraph b = ((MoleculeGraph)g).getGraphUnion();
				
        return (a == this) ? super.isSimilarTo(b) : a.isSimilarTo(b);
    }

    /**
     * True for exactly one atom, whatever the bond count.
     */
    public boolean isAtom() {
        return getNodeCount() == 1;
    }

    /**
     * True for one bond with no atoms, or one bond between two atoms of the same element that is 0
     * or 6, with no implicit hydrogens and no query properties on either; two bare carbons
     * qualify, a pair carrying implicit hydrogens does not.
     */
    public boolean isBond() {
        if (getEdgeCount() == 1) {
            if (getNodeCount() == 0)
                return true;

            if (getNodeCount() == 2) {
                MolAtom a = getAtom(0);
                MolAtom b = getAtom(1);
                
                int aAtno = a.getAtno();
                int bAtno = b.getAtno();
							
                int aHCount = a.getImplicitHcount();
                int bHCount = b.getImplicitHcount();

                return (aAtno == bAtno && (aAtno == 0 || aAtno == 6) &&
                        aHCount == 0 && bHCount == 0 &&
                        !a.hasQProps() && !b.hasQProps());
            }
        }
        return false;
    }

    /**
     * Always the empty string in this class.
     */
    public String getName() {
        return "";
    }

    public MPropertyContainer properties() {
        return propertyContainer;
    }

    public void revalidateCoordDependentProps() {
        properties().revalidateCoordDependents();
    }

    public final int getAtomCount() {
        return getNodeCount();
    }

    public final int getBondCount() {
        return getEdgeCount();
    }

    public int getCharge(int atomID) {
        return getAtom(atomID).getCharge();
    }

    public int getTotalCharge() {
        int charge = 0;
        for (int i = 0; i < getAtomCount(); i++)
            charge += getCharge(i);
        return charge;
    }

    public int getRadical(int atomID) {
        return getAtom(atomID).getRadical();
    }

    public int getHybridizationState(int atomID) {
        return getAtom(atomID).getHybridizationState();
    }

    public int getMassno(int atomID) {
        return getAtom(atomID).getMassno();
    }

    /**
     * Reads the connection table from getCtab; atomID is a node index.
     */
    public int getNeighborCount(int atomID) {
        return getCtab()[atomID].length;
    }

    public int getNeighbor(int atomID, int neighborID) {
        return getCtab()[atomID][neighborID];
    }

    public MolAtom getAtom(int atomID) {
        return (MolAtom)getNode(atomID);
    }

    public MolBond getBond(int bondIndex) {
        return (MolBond)getEdge(bondIndex);
    }

    /**
     * Delegates to the union when it differs from this graph.
     */
    public Vector getNodeVector() {
        MoleculeGraph g = getGraphUnion();
        return (g != this) ? g.getNodeVector() : super.getNodeVector();
    }

    public Vector getEdgeVector() {
        MoleculeGraph g = getGraphUnion();
        return (g != this) ? g.getEdgeVector() : super.getEdgeVector();
    }

    /**
     * A fresh array on each call, so changing it leaves the graph unchanged.
     */
    public MolAtom[] getAtomArray() {
        MoleculeGraph g = getGraphUnion();
        MolAtom[] atoms = new MolAtom[g.getAtomCount()];
        for (int i = 0; i < atoms.length; i++)
            atoms[i] = g.getAtom(i);

        return atoms;
    }

    /**
     * Returns the union's MolBond objects through getBondArray.
     */
    public final CEdge[] getEdgeArray() {
        return getBondArray();
    }

    public MolBond[] getBondArray() {
        MoleculeGraph g = getGraphUnion();
        MolBond[] bonds = new MolBond[g.getBondCount()];
        for (int i = 0; i < bonds.length; i++)
            bonds[i] = g.getBond(i);

        return bonds;
    }

    /**
     * Arithmetic mean of the union's atom coordinates, read from the coordinate fields; with no
     * atoms the point is set to the origin. Atoms at x = 0 and x = 4 give x = 2.
     */
    public void calcCenter(DPoint3 meanPoint) {
        double avgx = 0, avgy = 0, avgz = 0;
        int atomCount;
        MolAtom atom;
        MoleculeGraph mgraph = getGraphUnion();

        atomCount = mgraph.getNodeCount();
        for (int i = 0; i < atomCount; ++i) {
            atom = mgraph.getAtom(i);
            avgx += atom.xCoordinate;
            avgy += atom.yCoordinate;
            avgz += atom.zCoordinate;
        }
        if (atomCount != 0) {
            meanPoint.x = avgx / atomCount;
            meanPoint.y = avgy / atomCount;
            meanPoint.z = avgz / atomCount;
        } else
            meanPoint.x = meanPoint.y = meanPoint.z = 0;
    }


    public DPoint3 calcOutRect() {
        DPoint3 dim = new DPoint3();
        calcOutRect(dim);
        return dim;
    }

    /**
     * Extent of the bounding box of this graph's own atoms along each axis; with no atoms each
     * extent overflows to negative infinity.
     */
    public void calcOutRect(DPoint3 dim) {
        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        double zmin = Double.MAX_VALUE, zmax = -Double.MAX_VALUE;

        for (int i = getAtomCount() - 1; i >= 0; --i) {
            MolAtom atom = getAtom(i);
            double x = atom.getX();
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);
            double y = atom.getY();
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
            double z = atom.getZ();
            zmin = Math.min(z, zmin);
            zmax = Math.max(z, zmax);
        }
        dim.x = xmax - xmin;
        dim.y = ymax - ymin;
        dim.z = zmax - zmin;
    }

    public DPoint3 calcOutRectCenter() {
        DPoint3 center = new DPoint3();
        calcOutRectCenter(center);
        return center;
    }

    /**
     * The first atom visited (the last index) seeds minima and maxima; the centre is rewritten on
     * each step and is final after the loop. With no atoms center is left unchanged. Atoms at x =
     * 1 and x = 5 give x = 3.
     */
    public void calcOutRectCenter(DPoint3 center) {
        double xmax = 0, xmin = 0;
        double ymax = 0, ymin = 0;
        double zmax = 0, zmin = 0;

        for (int i = getNodeCount() - 1; i >= 0; --i) {
            MolAtom a = getAtom(i);
            if (i == getNodeCount() - 1) {
                xmax = xmin = a.getX();
                ymax = ymin = a.getY();
                zmax = zmin = a.getZ();
            } else {
                if (a.getX() < xmin) xmin = a.getX();
                if (a.getX() > xmax) xmax = a.getX();
                if (a.getY() < ymin) ymin = a.getY();
                if (a.getY() > ymax) ymax = a.getY();
                if (a.getZ() < zmin) zmin = a.getZ();
                if (a.getZ() > zmax) zmax = a.getZ();
            }
            center.x = (xmax + xmin) / 2.0;
            center.y = (ymax + ymin) / 2.0;
            center.z = (zmax + zmin) / 2.0;
        }
    }

    public DPoint3 calcCenter() {
        DPoint3 com = new DPoint3();
        calcCenter(com);
        return com;
    }

    /**
     * Width along x of this graph's atoms; negative infinity with no atoms, as in calcOutRect.
     */
    public double calcWidth() {
        double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            double x = getAtom(i).getX();
            xmin = Math.min(x, xmin);
            xmax = Math.max(x, xmax);
        }
        return xmax - xmin;
    }

    /**
     * Height along y, computed like calcWidth.
     */
    public double calcHeight() {
        double ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        for (int i = getAtomCount() - 1; i >= 0; --i) {
            double y = getAtom(i).getY();
            ymin = Math.min(y, ymin);
            ymax = Math.max(y, ymax);
        }
        return ymax - ymin;
    }

    /**
     * MolBond.desiredLength also receives this graph's dimension.
     */
    public double getDesiredLength(int atno1, int atno2, int type) {
        return MolBond.desiredLength(atno1, atno2, type, getDim());
    }

    /**
     * 0 when either end atom is missing.
     */
    public double getDesiredLength(MolBond bond) {
		MolAtom a1 = bond.getAtom1();
		MolAtom a2 = bond.getAtom2();
		if (a1 != null && a2 != null)
            return getDesiredLength(a1.getAtno(), a2.getAtno(), bond.getType());
        return 0;
	}

    /**
     * Returns the median bond length after scaling each bond by 1.54 over its desired length, so
     * bonds of different kinds are comparable: a bond drawn at twice its desired length counts as
     * 3.08. With no bonds or dimension 0 the result is 1.54; bonds of length 0 are skipped.
     */
    public double bondlength() {
        int n = edgeCount;
        double defaultDesLen = 1.54;
        if (n == 0 || getDim() == 0)
            return defaultDesLen;
        else {

            // Room for four entries per bond, the most a carbon-carbon bond adds.
            double[] lens = new double[4 * n];

            int lensCount = 0;
            for (int i = 0; i < n; i++) {
                MolBond b = (MolBond)edges[i];
                int atno1 = b.getAtom1().getAtno();
                int atno2 = b.getAtom2().getAtno();
                int type = b.getType();
                double oldLen = b.getLength();
                if (oldLen != 0) {
                    double newLen = oldLen * (defaultDesLen / getDesiredLength(atno1, atno2, type));
                    lens[lensCount] = newLen;
                    // carbon-carbon bonds are weighted four times in the median
                    boolean isCC = (atno1 == 6) && (atno2 == 6);

                    if (isCC) {
                        lens[lensCount + 1] = newLen;
                        lens[lensCount + 2] = newLen;
                        lens[lensCount + 3] = newLen;
                    }

                    // Insertion into the sorted prefix: larger entries move up by four for a
                    // carbon-carbon bond and by one otherwise; when nothing is larger, the entries
                    // already written at the end stay there.
                    for (int j = 0; j < lensCount; j++) {
                        if (newLen < lens[j]) {
                            System.arraycopy(lens, j, lens, isCC ? j + 4 : j + 1, lensCount - j);
                            lens[j] = newLen;

                            if (isCC) {
                                lens[j + 1] = newLen;
                                lens[j + 2] = newLen;
                                lens[j + 3] = newLen;
                            }
                            break;
                        }
                    }
                    lensCount += isCC ? 4 : 1;
                }
            }

            // A C-O bond scaled to 1.50 and a C-C bond scaled to 1.54 give [1.50, 1.54, 1.54,
            // 1.54, 1.54], count 5, mid 2, result 1.54. An even count averages the two middle
            // entries; if every bond had length 0 the count is 0 and lens[0], which is 0, is
            // returned.
            int mid = lensCount >> 1;
            return ((lensCount & 0x1) == 0) && mid > 0 ? (lens[mid - 1] + lens[mid]) / 2 : lens[mid];
        }
    }

    /**
     * A new point on each call; setLocation copies the components rather than keeping the
     * argument.
     */
    public DPoint3 getLocation() {
        return new DPoint3(orix, oriy, oriz);
    }

    public void setLocation(DPoint3 newLocation) {
        orix = newLocation.x;
        oriy = newLocation.y;
        oriz = newLocation.z;
    }

    /**
     * Translates by target minus current origin, and transform moves the origin too, so afterwards
     * getLocation equals the target: from (1, 0, 0) to (3, 0, 0) every atom moves 2 along x.
     */
    public void moveTo(DPoint3 location) {
        CTransform3D t = new CTransform3D();
        t.setTranslation(location.x - orix, location.y - oriy, location.z - oriz);
        transform(t);
    }

    /**
     * The transform counts as a mirror image when its 2D determinant is negative.
     */
    public void transform(CTransform3D t) {
        transform(t, t.determinant2D() < 0);
    }

    /**
     * A 3D transform first raises a lower dimension to 3 through setDim; the origin and every atom
     * are then transformed, and invrted is passed on to each atom.
     */
    public void transform(CTransform3D t, boolean invrted) {

        if (getDim() < 3 && t.is3d())
            setDim(3);

        DPoint3 location = getLocation();
        t.transform(location);
        orix = location.x;
        oriy = location.y;
        oriz = location.z;

        for (int i = 0; i < nodeCount; ++i)
            ((MolAtom)nodes[i]).transform(t, invrted);

        // mirroring along z swaps up and down wedges
        if (t.m22 < 0) {
            for (int i = 0; i < edgeCount; i++) {
                MolBond be = (MolBond)edges[i];
                int bf = be.getFlags();
                // Only the 0x18 bits change: 8 becomes 16 and 16 becomes 8, while 0 and 24 stay.
                if ((bf & 0x18) == 8)
                    be.setFlags(16, 0x18);
                else if ((bf & 0x18) == 16)
                    be.setFlags(8, 0x18);
            }
        }
        // Properties are transformed as well, and an inverting transform then resets the
        // invariants of parent graphs.
        propertyContainer.transform(t);

        if (invrted)
            resetGrinvInParents();
    }

    /**
     * One location object per atom of this graph, in index order.
     */
    public DPoint3[] getPoints() {
        DPoint3[] points = new DPoint3[nodeCount];
        for (int i = 0; i < points.length; i++)
            points[i] = ((MolAtom)nodes[i]).getLocation();

        return points;
    }

    /**
     * Copies origin and flags and clears parity, aromatization and lone-pair caches so the copy
     * computes its own. Properties whose value is this graph are collected, passed to
     * clonePropertyContainer and then handed to fixSelfReferringProperty on the copy, which does
     * nothing and returns false in this class.
     */
    public void clonecopy(CGraph acmgrnew) {
        super.clonecopy(acmgrnew);

        if (acmgrnew instanceof MoleculeGraph) {
            MoleculeGraph acmgrForMol = (MoleculeGraph)acmgrnew;
            acmgrForMol.orix = orix;
            acmgrForMol.oriy = oriy;
            acmgrForMol.oriz = oriz;
            acmgrForMol.flags = flags;
            acmgrForMol.parityModule = null;
            acmgrForMol.aromataModule = null;
            acmgrForMol.lonePairCounts = null;
            acmgrForMol.lonePairCountsGrinvCC = 0L;
            acmgrForMol.explicitLonePairCounts = null;

            Set selfRefProps = new HashSet();
            Iterator it = propertyContainer.getPropList().iterator();
            while (it.hasNext()) {
                MProp prop = (MProp)it.next();
                if (prop != null && isSelfReference(prop))
                    selfRefProps.add(prop);
            }

            acmgrForMol.propertyContainer = propertyContainer.clonePropertyContainer(selfRefProps);

            it = selfRefProps.iterator();
            while (it.hasNext())
                acmgrForMol.fixSelfReferringProperty((MProp)it.next());
				
            // The copied container must point at the copy, not at this graph.
            acmgrForMol.propertyContainer.molecule = acmgrForMol;
        }
    }

    public final boolean hasSelfReferringProperty() {
        Iterator it = propertyContainer.getPropList().iterator();
        while (it.hasNext())
            if (isSelfReference((MProp)it.next()))
                return true;
        return false;
    }

    /**
     * Identity comparison: only a value that is this very object counts.
     */
    public boolean isSelfReference(MProp prop) {
        return prop.getPropValue() == this;
    }

    protected boolean fixSelfReferringProperty(MProp prop) {
        return false;
    }

    /**
     * Unlike clonecopy this shares the parity and aromatization modules and the very same property
     * container; since the shared container's molecule is set to the target, both graphs'
     * container points at the target afterwards.
     */
    public void clonelesscopy(CGraph acmgrnew) {
        super.clonelesscopy(acmgrnew);

        if (acmgrnew instanceof MoleculeGraph) {
            MoleculeGraph acmgrForMol = (MoleculeGraph)acmgrnew;
            acmgrForMol.orix = orix;
            acmgrForMol.oriy = oriy;
            acmgrForMol.oriz = oriz;
            acmgrForMol.flags = flags;
            acmgrForMol.parityModule = parityModule;
            acmgrForMol.aromataModule = aromataModule;
            acmgrForMol.lonePairCounts = null;
            acmgrForMol.lonePairCountsGrinvCC = 0L;
            acmgrForMol.explicitLonePairCounts = null;
            acmgrForMol.propertyContainer = propertyContainer;
            acmgrForMol.propertyContainer.molecule = acmgrForMol;
        }
    }

    /**
     * For one atom and no bonds, when the base string ends in ']' the text after the last '[' is
     * replaced by the atom's own string, giving prefix[atom].
     */
    public String toString() {
        StringBuffer buf = new StringBuffer(super.toString());
        
        int nNodes = getNodeCount();
        int nEdges = getEdgeCount();
        if (nNodes == 1 && nEdges == 0 && buf.lastIndexOf("]") == buf.length() - 1) {
            int icomma = buf.lastIndexOf("[");
            if (icomma >= 0) {
                StringBuffer buf2 = new StringBuffer(buf.substring(0, icomma + 1));
                buf2.append(getAtom(0));
                buf2.append(']');
                buf = buf2;
            }
        }
        
        return buf.toString();
    }
    
    /**
     * A graph that is its own super graph is cloned without a template, otherwise the super graph
     * is passed on; capacities equal the current counts and clonecopy fills in the rest.
     */
    public Object clone() {
        MoleculeGraph newmfg = new MoleculeGraph((superGraph == this) ? null : (MoleculeGraph)superGraph,
                                                 nodeCount, edgeCount);
        clonecopy(newmfg);
        return newmfg;
    }

    /**
     * On first use the module is loaded and given the graph, and it is given the graph again
     * whenever its stored counter differs from grinvCC; the command {1, atomID} then returns the
     * parity.
     */
    public int getParity(int atomID) {
        if (parityModule == null) {
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
            parityModule.modfunc(this);
        }
        if (isParityRecalculationNeeded())
            parityModule.modfunc(this);

        return ((Integer)parityModule.modfunc(new int[] { 1, atomID })).intValue();
    }

    /**
     * Returns 0 for atoms that cannot be local stereocentres: hydrogen, fewer than three or more
     * than four bonds, more than one explicit lone pair, more than one implicit hydrogen, or three
     * bonds without hydrogen unless the atom is sulfur or a nitrogen whose twicesumbonds value is
     * 6.
     */
    public int getLocalParity(int atomID) {
        MolAtom atom = getAtom(atomID);
        int atno = atom.getAtno();
        if (atno == 1)
            return 0;

        int bondCout = atom.getBondCount();
        if (bondCout < 3 || bondCout > 4)
            return 0;

        if (getExplicitLonePairCount(atomID) > 1)
            return 0;

        int hCount = atom.getImplicitHcount();
        if (hCount > 1)
            return 0;

        // three-coordinated centers without hydrogen are only S or suitable N
        if (bondCout == 3 && hCount == 0) {
            if (!(atno == 16 || (atno == 7 && atom.twicesumbonds(true, false) == 6)))
                return 0;
        }

        // Counts plain explicit hydrogen neighbours; a double bond is accepted only to a terminal
        // atom, and any bond type above 2 rejects the centre.
        int hCount2 = 0;
        for (int i = bondCout - 1; i >= 0; --i) {
            MolAtom a2 = (MolAtom)atom.getLigand(i);
			
            if (a2.getAtno() == 1 && a2.getMassno() == 0)
                ++hCount2;
			
            MolBond b = atom.getBond(i);
            int type = b.getType();
            if (type == 2) {
                if (a2.getEdgeCount() != 1)
                    return 0;
            } else if (type > 2)
                return 0;
			
            // A bond with stereo value 24 that starts at this atom returns 48 at once.
            if ((b.getFlags() & 0x18) == 24) {
                if (b.getNode1() == atom)
                    return 48;
            }
        }

        // Implicit and explicit hydrogens together may number at most one.
        if (hCount + hCount2 > 1)
            return 0;

        // Without coordinates the parity stored in the 0x70 flag bits is returned; otherwise the
        // module computes it from {this, atom, null}, and 48 from the module is reported as 0.
        if (getDim() == 0)
            return getAtom(atomID).getFlags() & 0x70;
        else {
            if (parityModule == null)
                parityModule = (MarvinModule)MarvinModule.load("Parity", null);

            int parity = ((Integer)parityModule.modfunc(new Object[] { this, atom, null })).intValue();
            if (parity == 48)
                return 0;
            else
                return parity;
        }
    }

    /**
     * Uses command version 2 of the three-argument setParity.
     */
    public boolean setParity(int atomID, int parity) {
        return setParity(2, atomID, parity);
    }

    public boolean setParity(int[] atomIDs) {
        return setParity(atomIDs, true);
    }

    /**
     * Command 8 when positive and 6 otherwise, followed by the atom indices; the module is given
     * the graph first every time.
     */
    public boolean setParity(int[] atomIDs, boolean positive) {
        if (parityModule == null)
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
        parityModule.modfunc(this);
		
        int[] values = new int[1 + atomIDs.length];
        values[0] = positive ? 8 : 6;
        System.arraycopy(atomIDs, 0, values, 1, atomIDs.length);
		
        return ((Boolean)parityModule.modfunc(values)).booleanValue();
    }
    
    /**
     * Gives the module the graph, then the command {version, atomID, parity}; the Boolean result
     * tells whether the value was set.
     */
    private final boolean setParity(int version, int atomID, int parity) {
        if (parityModule == null)
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
        parityModule.modfunc(this);
		
        return ((Boolean)parityModule.modfunc(new int[] { version, atomID, parity })).booleanValue();
    }

    /**
     * Same refresh rule as getParity, then the command {3, atomID}.
     */
    public int getChirality(int atomID) {
        if (parityModule == null) {
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
            parityModule.modfunc(this);
        }
        if (isParityRecalculationNeeded())
            parityModule.modfunc(this);

        return ((Integer)parityModule.modfunc(new int[] { 3, atomID })).intValue();
    }

    /**
     * Gives the module the graph here and again inside setParity, which sends command 4.
     */
    public boolean setChirality(int atomID, int chirality) {
        if (parityModule == null)
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);
        parityModule.modfunc(this);

        return setParity(4, atomID, chirality);
    }

    /**
     * Finds the bond between n12 and n21 and orders the atoms so the first reference atom sits on
     * the bond's node1: with n21 as node1 the call becomes (n22, n21, n12, n11). No bond, or a
     * bond that cannot be cis/trans, gives 0.
     */
    public int getStereo2(int n11, int n12, int n21, int n22) {
        int bi = getBtab()[n12][n21];

        if (bi < 0)
            return 0;

        MolBond be = getBond(bi);
        if (!MolBond.CAN_BE_CTDOUBLE[be.getType()] && !be.isConjugated())
            return 0;

        CNode n1 = getNode(n11);
        CNode nx = getNode(n22);

        if (be.getNode1() == getNode(n21))
            return getStereo2(be, nx, n21, n12, n1);
        else
            return getStereo2(be, n1, n12, n21, nx);
    }

    /**
     * Like the four-index form, but with the reference atoms given as nodes and the bond ends as
     * indices.
     */
    public int getStereo2(CNode n1, int n11, int n12, CNode n2) {
        int bi = getBtab()[n11][n12];

        if (bi < 0)
            return 0;

        MolBond b = getBond(bi);

        if (!MolBond.CAN_BE_CTDOUBLE[b.getType()] && !b.isConjugated())
            return 0;

        if (b.getNode1() == getNode(n12))
            return getStereo2(b, n2, n12, n11, n1);
        else
            return getStereo2(b, n1, n11, n12, n2);
    }

    public int getStereo2(MolBond b, CNode startNode, CNode endNode) {
        return getStereo2(b, startNode, endNode, false);
    }

    /**
     * If the start node is bonded to node2 and the end node to node1, the two are swapped so that
     * start pairs with node1.
     */
    public int getStereo2(MolBond b, CNode startNode, CNode endNode, boolean onlyInvariate) {
        if (!MolBond.CAN_BE_CTDOUBLE[b.getType()] && !b.isConjugated())
            return 0;
		
        CNode bn1 = b.getNode1();
        CNode bn2 = b.getNode2();
        int n1i = indexOf(bn1);
        int n2i = indexOf(bn2);

        if (startNode.isBoundTo(bn2) && endNode.isBoundTo(bn1)) {
            CNode swap = startNode;
            startNode = endNode;
            endNode = swap;
        }

        return getStereo2(b, startNode, n1i, n2i, endNode, onlyInvariate);
    }
    
    /**
     * A ring bond is evaluated only when both atoms' smallest ring has at least
     * MIN_RING_SIZE_FOR_TRANS_DB members: in a six-membered ring the result is 0, in an
     * eight-membered one it is computed.
     */
    public int getStereo2(MolBond b) {
        if (isRingBond(indexOf(b))) {
            int ia1 = indexOf(b.getAtom1());
            int ia2 = indexOf(b.getAtom2());
            int[] sizes = getSmallestRingSizeForIdx();
            if (sizes[ia1] < MIN_RING_SIZE_FOR_TRANS_DB || sizes[ia2] < MIN_RING_SIZE_FOR_TRANS_DB)
                return 0;
            else
                return getStereo2_0(b);
        } else
            return getStereo2_0(b);
    }
    
    /**
     * Picks one reference neighbour on each end and passes them to the five-argument getStereo2.
     * Each ias array holds the bond index, the end atom index and that end's neighbours through
     * bonds of type below 2; bonds of type 2 or more are counted as termini instead.
     */
    private final int getStereo2_0(MolBond b) {
        int[][] ctab = getCtab();
        if (MolBond.CAN_BE_CTDOUBLE[b.getType()]) {
            int bi = indexOf(b);
            
            MolAtom a1 = b.getAtom1();
            int ia1 = indexOf(a1);
            MolAtom a2 = b.getAtom2();
            int ia2 = indexOf(a2);
            
            int terminuscount1 = 0;
            int[] ias1 = new int[a1.getBondCount() + 1];
            int xi1 = 2;
            ias1[0] = bi;
            ias1[1] = ia1;
            for (int i = 0; i < ctab[ia1].length; ++i) {
                if (a1.getBond(i).getType() < 2)
                    ias1[xi1++] = ctab[ia1][i];
                else
                    ++terminuscount1;
            }
            // A second such terminus on the same end gives 0; with two or more neighbours, any
            // query atom or one of the listed atomic numbers also gives 0.
            if (terminuscount1 > 1)
                return 0;
            else if (ias1.length > 3)
                for (int i = 2; i < ias1.length; ++i) {
                    MolAtom a = getAtom(ias1[i]);
                    int atno = a.getAtno();
                    if (a.isQuery() || atno == 110 || atno == 238 || atno == 112 || atno == 113 || atno == 115)
                        return 0;
                }
            
            int terminuscount2 = 0;
            int[] ias2 = new int[a2.getBondCount() + 1];
            int xi2 = 2;
            ias2[0] = bi;
            ias2[1] = ia2;
            for (int i = 0; i < ctab[ia2].length; ++i) {
                if (a2.getBond(i).getType() < 2)
                    ias2[xi2++] = ctab[ia2][i];
                else
                    ++terminuscount2;
            }
            if (terminuscount2 > 1)
                return 0;
            else if (ias2.length > 3)
                for (int i = 2; i < ias2.length; ++i) {
                    MolAtom a = getAtom(ias2[i]);
                    int atno = a.getAtno();
                    if (a.isQuery() || atno == 110 || atno == 238 || atno == 112 || atno == 113 || atno == 115)
                        return 0;
                }
            
            if (parityModule == null)
                parityModule = (MarvinModule)MarvinModule.load("Parity", null);
            MolAtom n1, n2;
            // With a single neighbour that atom is the reference; otherwise the parity module
            // chooses from the ias array and a negative answer gives 0.
            if (ias1.length == 3)
                n1 = getAtom(ias1[2]);
            else {
                Integer lastAtomEnum1 = (Integer)parityModule.modfunc(new Object[] { this, ias1 });
                if (lastAtomEnum1.intValue() < 0)
                    return 0;
                n1 = getAtom(lastAtomEnum1.intValue());
            }
            
            if (ias2.length == 3)
                n2 = getAtom(ias2[2]);
            else {
                Integer lastAtomEnum1 = (Integer)parityModule.modfunc(new Object[] { this, ias2 });
                if (lastAtomEnum1.intValue() < 0)
                    return 0;
                n2 = getAtom(lastAtomEnum1.intValue());
            }
            
            return getStereo2(b, n1, ia1, ia2, n2);
        } else
            return 0;
    }

    protected final int getStereo2(MolBond b, CNode startNode, int n1i, int n2i, CNode endNode) {
        return getStereo2(b, startNode, n1i, n2i, endNode, false);
    }

    /**
     * Without coordinates, transformCT re-expresses the stored stereo bits for the given reference
     * atoms; a result of 0 becomes 96 if the bond can be cis/trans and 0 otherwise, and
     * onlyInvariate additionally demands the invariant-based canBeCT check.
     */
    protected final int getStereo2(MolBond b, CNode startNode, int n1i, int n2i, CNode endNode, boolean onlyInvariate) {
        int stereo1 = b.getFlags();
        if (!MolBond.CAN_BE_CTDOUBLE[stereo1 & 7] && !b.isConjugated())
            return 0;
        stereo1 = stereo1 & 0xe0;

        if (getDim() == 0) {
            int stereo2 = b.transformCT(startNode, endNode, stereo1);
            if (stereo2 == 0)
                return canBeCT(n1i, n2i, onlyInvariate) ? 96 : 0;
            else if (onlyInvariate)
                return canBeCT(n1i, n2i) ? stereo2 : 0;
            else
                return stereo2;
        }

        // With coordinates both reference atoms must be bonded to the ends through CT-capable
        // single bonds; a stored 96 is returned unchanged, otherwise the geometry decides.
        if (!canBeCT(n1i, n2i, onlyInvariate))
            return 0;

        int bi1 = getBtab()[indexOf(startNode)][n1i];
        if (bi1 < 0)
            return 0;
        int bi2 = getBtab()[n2i][indexOf(endNode)];
        if (bi2 < 0)
            return 0;
        if (!MolBond.CAN_BE_CTSINGLE[getBond(bi1).getType()] ||
                !MolBond.CAN_BE_CTSINGLE[getBond(bi2).getType()])
            return 0;

        if ((stereo1 & 0x60) == 96)
            return stereo1;

        int stereo2;
        // 224 for a neighbour bond with stereo value 24 or degenerate geometry, else calcStereo2
        // of the reference atoms, with the 0x80 bit kept in both cases.
        if (hasBondWigglyNeighbour(b) || isDegenerateCTBond(b))
            stereo2 = 224;
        else
            stereo2 = b.calcStereo2((MolAtom)startNode, (MolAtom)endNode);
        return stereo2 | (stereo1 & 0x80);
    }

    /**
     * Applies only in 2D: true when any substituent is collinear with the bond, or when an end
     * with three bonds has its two substituents placed so that calcStereo2 gives 64.
     */
    private boolean isDegenerateCTBond(MolBond b) {
        if (getDim() != 2)
            return false;
        
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        int i;
        
        for (i = 0; i < a1.getBondCount(); ++i) {
            MolAtom ligand = (MolAtom)a1.getLigand(i);
            
            if (ligand != a2 && b.isCollinear(ligand))
                return true;
        }
        for (i = 0; i < a2.getBondCount(); ++i) {
            MolAtom ligand = (MolAtom)a2.getLigand(i);
            
            if (ligand != a1 && b.isCollinear(ligand))
                return true;
        }
        
        if (a1.getBondCount() == 3) {
            MolAtom atom11 = (MolAtom)a1.getLigand(0);
            MolAtom atom12 = (MolAtom)a1.getLigand(1);
            
            if (atom11 == a2)
                atom11 = (MolAtom)a1.getLigand(2);
            else if (atom12 == a2)
                atom12 = (MolAtom)a1.getLigand(2);
            
            if (b.calcStereo2(atom11, atom12) == 64)
                return true;
        }
        if (a2.getBondCount() == 3) {
            MolAtom atom21 = (MolAtom)a2.getLigand(0);
            MolAtom atom22 = (MolAtom)a2.getLigand(1);
            
            if (atom21 == a1)
                atom21 = (MolAtom)a2.getLigand(2);
            else if (atom22 == a1)
                atom22 = (MolAtom)a2.getLigand(2);
            
            if (b.calcStereo2(atom21, atom22) == 64)
                return true;
        }

        return false;
    }

    /**
     * True when either end atom starts a bond whose stereo value relative to that atom is 24.
     */
    private boolean hasBondWigglyNeighbour(MolBond b) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();

        return hasAtomWigglyBond(a1) || hasAtomWigglyBond(a2);
    }

    private boolean hasAtomWigglyBond(MolAtom a1) {
        for (int i = 0; i < a1.getBondCount(); i++) {
            MolBond b = a1.getBond(i);
            if (b.getStereo1(a1) == 24) {
                MolAtom an1 = b.getAtom1();
                if (a1 == an1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Without RMCLEANUP_STEREO, for a hydrogen not bonded to exactly one atom, or when the
     * neighbour is outside this graph, this is a plain removal.
     */
    private void removeH(int nodeIndex, int removeFlags) {
        MolAtom hydAtom = getAtom(nodeIndex);
        if ((removeFlags & RMCLEANUP_STEREO) != 0 && hydAtom.getEdgeCount() == 1) {
            MolAtom heavyAtom = (MolAtom)hydAtom.getLigand(0);
            MolBond bond = hydAtom.getBond(0);
            int hi = indexOf(heavyAtom);
            if (hi < 0) {
                super.removeNode(nodeIndex, removeFlags);
                return;
            }
            // Parity is read before removal, while the hydrogen still counts as a neighbour; 16 or
            // 32 in the 0x30 bits mark a chiral centre.
            int parity = getParity(hi); 
            int parityState = parity & 0x30;
            boolean wasChiral = parityState == 16 || parityState == 32;

            MolBond surrCTBond = null;
            // When the heavy atom has the hydrogen plus two other bonds, the first other bond with
            // 64 or 32 in its 0x60 bits and a partner with at least two bonds becomes the
            // cis/trans bond.
            if (heavyAtom.getEdgeCount() == 3) {
                for (int i = 0; i < heavyAtom.getEdgeCount() && surrCTBond == null; ++i) {
                    MolBond b = heavyAtom.getBond(i);
                    if (b != bond) {
                        int sFlags = b.getFlags() & 0xe0;
                        int stereo = sFlags & 0x60;
                        MolAtom rho = b.getOtherAtom(heavyAtom);
                        if ((stereo == 64 || stereo == 32) && rho.getEdgeCount() >= 2) {
                            surrCTBond = b;
                            
                            // the removed hydrogen was a reference atom, so the sense flips
                            MolAtom ca1 = b.getCTAtom1();
                            MolAtom ca4 = b.getCTAtom4();
                            // XOR with 0x60 turns 64 into 32 and 32 into 64.
                            if (ca1 == hydAtom || ca4 == hydAtom)
                                surrCTBond.setStereo2Flags(ca1, ca4, sFlags ^ 0x60);
                        }
                    }
                }
            }

            super.removeNode(nodeIndex, removeFlags);

            // Indices shift after the removal, so the heavy atom is looked up again.
            hi = indexOf(heavyAtom);

            // In 2D a centre that was chiral and now has three bonds gets its earlier parity back,
            // as when a four-bonded centre loses its hydrogen.
            if (getDim() == 2 && wasChiral && heavyAtom.getEdgeCount() == 3)
                setParity(2, hi, parity);
        } else
            super.removeNode(nodeIndex, removeFlags);
    }

    /**
     * True when all neighbours are in different invariant classes: three neighbours require
     * exactly one implicit hydrogen, four are checked as they are, any other count gives false. It
     * reads the ctab field directly, so the table must already be built.
     */
    private boolean canBeChiral(int atomID) {
        MolAtom atom = getAtom(atomID);
        int[] ctabLine = ctab[atomID];
        int[] grinv = getGrinv();
        int g1, g2, g3, g4;

        if (ctabLine.length == 3 && atom.getImplicitHcount() == 1) {
            g1 = grinv[ctabLine[0]];
            g2 = grinv[ctabLine[1]];
            g3 = grinv[ctabLine[2]];

            return (g1 != g2 && g1 != g3 && g2 != g3);
        } else if (ctabLine.length == 4) {
            g1 = grinv[ctabLine[0]];
            g2 = grinv[ctabLine[1]];
            g3 = grinv[ctabLine[2]];
            g4 = grinv[ctabLine[3]];
			
            return (g1 != g2 && g1 != g3 && g1 != g4 && g2 != g3 && g2 != g4 && g3 != g4);
        } else
            return false;
    }

    /**
     * Uses invariant classes by default.
     */
    public boolean canBeCT(int i1, int i2) {
        return canBeCT(i1, i2, true);
    }
    
    /**
     * No bond gives false and a conjugated bond true at once; otherwise the bond type must allow
     * cis/trans and both ends must pass canBeCTNode.
     */
    public boolean canBeCT(int i1, int i2, boolean useGrinv) {
        int[][] btab = getBtab();
        int bi = btab[i1][i2];
        if (bi >= 0) {
            MolBond b = getBond(bi);
            if (b.isConjugated())
                return true;
            int type = b.getType();
            if (!MolBond.CAN_BE_CTDOUBLE[type])
                return false;
				
            int[][] ctab = getCtab();
            return canBeCTNode(getAtom(i1), ctab[i1], btab[i1], i2, useGrinv) &&
                   canBeCTNode(getAtom(i2), ctab[i2], btab[i2], i1, useGrinv);
        } else
            return false;
    }
    
    /**
     * Every other bond of the atom must be CT-capable single, and the other neighbours must count
     * 2, a single neighbour being counted as 2: one neighbour passes, two pass unless useGrinv
     * finds equal classes, zero or three or more fail.
     */
    private boolean canBeCTNode(MolAtom atom, int[] ctabline, int[] btaball, int nexcl, boolean useGrinv) {
        int adjCount = 0;
        for (int i = 0; i < ctabline.length; ++i) {
            int ni = ctabline[i];
            if (ni != nexcl) {
                int type = getBond(btaball[ni]).getType();
                if (!MolBond.CAN_BE_CTSINGLE[type])
                    return false;

                ++adjCount;
            }
        }
        if (adjCount == 1)
            adjCount = 2;
        
        if (adjCount == 2) {
            if (useGrinv) {
                int[] grinv = getGrinv();
                // Compares every pair of neighbours other than nexcl, so two substituents in the
                // same invariant class rule the end out.
                for (int i = 1; i < ctabline.length; ++i) {
                    if (ctabline[i] != nexcl) {
                        for (int j = 0; j < i; ++j)
                            if (ctabline[j] != nexcl)
                                if (grinv[ctabline[i]] == grinv[ctabline[j]])
                                    return false;
                    }
                }
            }
            
            return true;
        } else
            return false;
    }

    /**
     * Runs the LonePairCounter again when no counts exist or grinvCC has changed since they were
     * computed.
     */
    public int getLonePairCount(int atomID) {
        if (lonePairCounts == null || grinvCC != lonePairCountsGrinvCC) {
            callLonePairCounter();
        }
        return lonePairCounts[atomID];
    }

    /**
     * Stores both per-atom arrays together with the counter value they belong to.
     */
    private void callLonePairCounter() {
        CallbackIface lpc = (CallbackIface)MarvinModule.load("LonePairCounter", null);
        lonePairCounts = (int[])lpc.callback("getLonePairCount", this);
        explicitLonePairCounts = (int[])lpc.callback("getExplicitLonePairCount", this);
        lonePairCountsGrinvCC = grinvCC;
    }

    /**
     * Counts lazily; if atomID lies past the end of a stale array, the array is recomputed once
     * and read again.
     */
    public int getExplicitLonePairCount(int atomID) {
        if (explicitLonePairCounts == null)
            setExistingLPCount();
        try {
            return explicitLonePairCounts[atomID];
        } catch (ArrayIndexOutOfBoundsException e) {
            setExistingLPCount();
            return explicitLonePairCounts[atomID];
        }
    }


    /**
     * For each atom of the union counts neighbours with atomic number 111, the same test
     * hasExplicitLonePairs uses.
     */
    private void setExistingLPCount() {
        MoleculeGraph mg = getGraphUnion();
        int n = mg.getAtomCount();
        int[][] ctab = mg.getCtab();
        MolAtom[] atoms = mg.getAtomArray();

        explicitLonePairCounts = new int[n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < ctab[i].length; j++) {
                if (atoms[ctab[i][j]].getAtno() == 111)
                    ++explicitLonePairCounts[i];
            }
        }
    }

    /**
     * true aromatizes with AROM_GENERAL, false dearomatizes.
     */
    public void aromatize(boolean arom) throws SecurityException {
	if (arom)
            aromatize();
	else
            dearomatize();
    }

    public final void aromatize() {
        aromatize(AROM_GENERAL);
    }

    /**
     * Loads the Dearomata module on each call and does nothing when it is unavailable.
     */
    public void dearomatize() {
        CallbackIface mod = (CallbackIface)MarvinModule.load("Dearomata", null);
        if (mod != null)
            mod.callback(null, this);
    }

    /**
     * The basic and general methods keep separate counters in the module, so each runs only when
     * its counter differs from grinvCC and then records grinvCC; any other version, such as 3,
     * throws IllegalArgumentException.
     */
    public void aromatize(int version) {
        if (aromataModule == null)
            aromataModule = (CallbackIface)MarvinModule.load("Aromata", null);

        if (version == AROM_BELDETIA || version == AROM_BASIC) {
            if (aromataModule != null && ((Long)aromataModule.callback("getGrinvCC", null)).longValue() != grinvCC) {
                aromataModule.callback("basicAromatize", this);
                aromataModule.callback("setGrinvCC", new Long(grinvCC));
            }
        } else if (version == AROM_DAYLIGHT || version == AROM_GENERAL) {
            if (aromataModule != null && ((Long)aromataModule.callback("getDaylightGrinvCC", null)).longValue() != grinvCC) {
                aromataModule.callback("generalAromatize", this);
                aromataModule.callback("setDaylightGrinvCC", new Long(grinvCC));
            }
        } else
            throw new IllegalArgumentException("Unknown aromatization method " + version);
    }

    /**
     * The sum of real bonds, implicit hydrogens and lone pairs selects the state: two bonds, two
     * hydrogens and no lone pair give 4, and sums outside 1 to 4 give 0. getLonePairCount may run
     * the LonePairCounter first.
     */
    public void calcHybridization() {
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom atom = getAtom(i);
            switch (atom.getRealBondCount() + atom.getImplicitHcount() + getLonePairCount(i)) {
                case 1:
                    atom.setHybridizationState(1);
                    break;
                case 2:
                    atom.setHybridizationState(2);
                    break;
                case 3:
                    atom.setHybridizationState(3);
                    break;
                case 4:
                    atom.setHybridizationState(4);
                    break;
                default:
                    atom.setHybridizationState(0);
                    break;
            }
        }
    }

    /**
     * The shared analyser is bound to this graph before each query.
     */
    public String getFormula() {
        if (elemanal == null)
            elemanal = new ElementalAnalyser();
        elemanal.setMolecule(this);
        return elemanal.formula();
    }

    public double getMass() {
        if (elemanal == null)
            elemanal = new ElementalAnalyser();
        elemanal.setMolecule(this);
        return elemanal.mass();
    }

    public double getExactMass() {
        if (elemanal == null)
            elemanal = new ElementalAnalyser();
        elemanal.setMolecule(this);
        return elemanal.exactMass();
    }

    /**
     * Copies only origin and flags, not atoms or properties.
     */
    protected void makeItSimilar(CGraph acmgrnew) {
        if (acmgrnew instanceof MoleculeGraph) {
            MoleculeGraph acmgrForMol = (MoleculeGraph)acmgrnew;
            acmgrForMol.orix = orix;
            acmgrForMol.oriy = oriy;
            acmgrForMol.oriz = oriz;
            acmgrForMol.flags = flags;
        }
    }

    /**
     * An empty graph with the same origin and flags.
     */
    public CGraph newInstance() {
        MoleculeGraph g = new MoleculeGraph();
        makeItSimilar(g);
        return g;
    }

    /**
     * This graph is its own union here; getAtomArray, calcCenter and other queries go through this
     * method.
     */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    /**
     * The array has getSubGraphCount slots filled by getSubGraphs, which in this class is one slot
     * holding this graph.
     */
    public final MoleculeGraph[] getSubGraphs() {
        MoleculeGraph[] graphs = new MoleculeGraph[getSubGraphCount()];
        getSubGraphs(graphs, 0);
        return graphs;
    }

    protected int getSubGraphCount() {
        return 1;
    }

    protected void getSubGraphs(MoleculeGraph[] graphs, int offset) {
        graphs[offset] = this;
    }

    /**
     * Atoms are added before bonds, so each bond's ends are already in the target.
     */
    protected void addAtomsAndBondsTo(MoleculeGraph g) {
        for (int i = 0; i < getAtomCount(); i++)
            g.add(getAtom(i));
        for (int i = 0; i < getBondCount(); i++)
            g.add(getBond(i));
    }

    /**
     * Searches the union for any atom with atomic number 111.
     */
    public boolean hasExplicitLonePairs() {
        MoleculeGraph g = getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++)
            if (g.getAtom(i).getAtno() == 111)
                return true;
        return false;
    }

    public boolean hasImplicitH() {
        for (int i = 0; i < getAtomCount(); i++)
            if (getAtom(i).getImplicitHcount() > 0)
                return true;
        return false;
    }

    public boolean hasAtomSet() {
        for (int i = 0; i < getAtomCount(); i++)
            if (getAtom(i).getSetSeq() != 0)
                return true;
        return false;
    }

    public boolean hasBondSet() {
        for (int i = 0; i < getBondCount(); i++)
            if (getBond(i).getSetSeq() != 0)
                return true;
        return false;
    }

    /**
     * Stops at the first atom that has an extra label.
     */
    public boolean hasExtraLabelSet() {
        boolean found = false;
        for (int i = 0; i < getAtomCount() && !found; i++)
            found = getAtom(i).getExtraLabel() != null;
        return found;
    }

    public boolean clean(int dim, String opts) {
        return clean(dim, opts, null);
    }

    /**
     * Only dimension 2 is handled, after masking with DIM_MASK, so 6 also means 2; fixed goes to
     * the Clean2D module. A non-null result sets the dimension bits directly, without the stereo
     * conversion of setDim.
     */
    public boolean partialClean(int dim, int[] fixed, String opts) {
        int cleanDim = dim & DIM_MASK;
        MarvinModule mod = null;
        try {
            switch (cleanDim) {
                case 2:
                    mod = (MarvinModule)MarvinModule.load("Clean2D", null);
                    break;
                default:
                    return false;
            }
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mod != null) {
            if (mod.modfunc(new Object[] { this, opts, fixed }) != null) {
                flags = (flags & ~DIM_MASK) | cleanDim;
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses Clean2D or Clean3D from the masked dimension, other values give false;
     * SecurityException is rethrown, other load failures are printed and give false.
     */
    public boolean clean(int dim, String opts, MProgressMonitor pmon) {
        int cleanDim = dim & DIM_MASK;
        MarvinModule mod = null;
        try {
            String modName;
            switch (cleanDim) {
                case 2:
                    modName = "Clean2D";
                    break;
                case 3:
                    modName = "Clean3D";
                    break;
                default:
                    return false;
            }
            mod = (MarvinModule)MarvinModule.load(modName, null);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mod != null) {
            Object result = mod.modfunc(new Object[] { this, opts, pmon });
            if (result != null) {
                // a nonzero integer result signals a failed cleaning
                if (result instanceof Integer && ((Integer)result).intValue() != 0)
                    return false;
                // On success the dimension bits are set directly, not through setDim.
                flags = (flags & ~DIM_MASK) | cleanDim;
                return true;
            }
        }
        return false;
    }

    /**
     * Only in 2D: refreshes the parity module like getParity, then runs command 7; other
     * dimensions give false.
     */
    public boolean stereoClean() {
        if (getDim() == 2) {
            if (parityModule == null) {
                parityModule = (MarvinModule)MarvinModule.load("Parity", null);
                parityModule.modfunc(this);
            }
            if (isParityRecalculationNeeded())
                parityModule.modfunc(this);

            return ((Boolean)parityModule.modfunc(new int[] { 7 })).booleanValue();
        }
        return false;
    }

    /**
     * Aromatic rings up to 18 atoms, using AROM_BASIC and at most 1000 rings.
     */
    public int[][] getAromrings() {
        return getAromrings(18);
    }

    public int[][] getNonAromrings() {
        return getNonAromrings(18);
    }

    public int[][] getAromrings(int maxRingSize) {
        return getAromaticAndAliphaticRings(AROM_BASIC, true, false, maxRingSize, 1000)[0];
    }

    public int[][] getNonAromrings(int maxRingSize) {
        return getAromaticAndAliphaticRings(AROM_BASIC, false, true, maxRingSize, 1000)[1];
    }

    /**
     * Rebinds the module to this graph, then requests rings with a bit word: 1 for aliphatic, 2
     * for aromatic, and the version shifted left by two, so version 1 with aromatic rings only
     * gives 2 | 4 = 6. Index 0 of the result holds aromatic rings, index 1 aliphatic ones.
     */
    public int[][][] getAromaticAndAliphaticRings(int version, boolean calcAromaticRings, boolean calcAliphaticRings, int maxRingSize,
                                                  int maxRingCount) {
        if (aromataModule == null)
            aromataModule = (CallbackIface)MarvinModule.load("Aromata", null);

        aromataModule.callback("setMol", this);
        int value = 0;
        if (calcAliphaticRings)
            value |= 0x1;
        if (calcAromaticRings)
            value |= 0x2;
        
        aromataModule.callback("aromatize", new Integer[] { new Integer(value | version << 2),
                                                            new Integer(maxRingSize), new Integer(maxRingCount) });
        return (int[][][])aromataModule.callback("getRings", null);
    }
    

    /**
     * setGraph binds a newly loaded module once, and setMol is sent on every call so the result
     * matches the current graph.
     */
    public int[] getSSSRBondSet() {
        if (sssrModule == null) {
            sssrModule = (CallbackIface)MarvinModule.load("SSSR", null);
            sssrModule.callback("setGraph", this);
        }
        sssrModule.callback("setMol", this);
        return (int[])sssrModule.callback("getSSSRBondSetInt", null);
    }
    
    /**
     * Recomputes when no module exists, the module's counter differs from grinvCC, or nothing is
     * cached; the counter test runs only for an existing module, so grinvcc_updated stays false
     * for a new one.
     */
    public long[] getSSSRBondSetInLong() {
        boolean grinvcc_updated = false;
        if (sssrModule == null || (grinvcc_updated = (((Long)sssrModule.callback("getGrinvCC", null)).longValue() != grinvCC)) ||
                sssrBondSetInLong == null) {
            // A new module gets setGraph; an existing one gets setMol only when the counter
            // changed or is 0. The module then records grinvCC.
            if (sssrModule == null) {
                sssrModule = (CallbackIface)MarvinModule.load("SSSR", null);
                sssrModule.callback("setGraph", this);
            } else if (grinvcc_updated || grinvCC == 0)
                sssrModule.callback("setMol", this);

            sssrBondSetInLong = (long[])sssrModule.callback("getSSSRBondSet", null);
            sssrModule.callback("setGrinvCC", new Long(grinvCC));
        }
        return sssrBondSetInLong;
    }

    /**
     * Refreshes the bit set under the same conditions as getSSSRBondSetInLong; bond 65, for
     * example, is bit 62 of the second long.
     */
    public boolean isRingBond(int bondIndex) {
        if (sssrModule == null || ((Long)sssrModule.callback("getGrinvCC", null)).longValue() != grinvCC ||
                sssrBondSetInLong == null)
            getSSSRBondSetInLong();

        // bits are stored from the most significant end of each long
        return (sssrBondSetInLong[bondIndex / 64] & (1L << (63 - (bondIndex % 64)))) != 0L;
    }

    /**
     * Neighbour lists extended with implicit hydrogens numbered after the atoms: with two atoms
     * where atom 0 has three implicit hydrogens, row 0 ends with 2, 3, 4 and rows 2, 3 and 4 are
     * {0}.
     */
    public int[][] createCHtab() {
        int nAtoms = getNodeCount();
        int nH = nAtoms + getImplicitHcount();
        int[][] ch = new int[nH][];
        int iH = nAtoms;
        for (int i = 0; i < nAtoms; i++) {
            MolAtom a = getAtom(i);
            int degree = a.getEdgeCount();
            int hCount = getAtom(i).getImplicitHcount();
            ch[i] = new int[degree + hCount];
            for (int j = 0; j < degree; ++j) {
                CEdge b = a.getEdge(j);
                ch[i][j] = indexOf(b.getOtherNode(a));
            }
            for (int j = degree; j < ch[i].length; ++j) {
                ch[i][j] = iH;
                ch[iH] = new int[] { i };
                iH++;
            }
        }
        return ch;
    }
    
   /**
    * Square matrix over atoms and implicit hydrogens holding the bond index between bonded atoms,
    * -2 between an atom and each of its implicit hydrogens, and -1 elsewhere; memory grows with
    * the square of that count.
    */
   public int[][] createBHtab() {
        int nAtoms = getNodeCount();
        int n = nAtoms + getImplicitHcount();
        int[][] bh = new int[n][n];
        // Row 0 is filled with -1 and then copied into every other row.
        if (n > 0)
            Arrays.fill(bh[0], -1);
        
        for (int i = 1; i < n; ++i)
            System.arraycopy(bh[0], 0, bh[i], 0, n);
        
        int nbonds = getEdgeCount();
        for (int i = 0; i < nbonds; ++i) {
            CEdge b = getEdge(i);
            int j = indexOf(b);
            int na1 = indexOf(b.getNode1());
            int na2 = indexOf(b.getNode2());
            bh[na1][na2] = j;
            bh[na2][na1] = j;
        }
        
        // implicit hydrogens are marked with -2
        int nH = nAtoms;
        // Implicit hydrogens are numbered after all atoms in atom order, as in createCHtab.
        int ih = nH;
        for (int i = 0; i < nAtoms; i++) {
            int hCount = getAtom(i).getImplicitHcount();
            for (int j = 0; j < hCount; ++j) {
                bh[i][ih] = -2;
                bh[ih][i] = -2;

                ++ih;
            }
        }
        
        return bh;
    }
    
    public int getImplicitHcount() {
        int n = 0;
        for (int i = getNodeCount() - 1; i >= 0; --i)
            n += getAtom(i).getImplicitHcount();

        return n;
    }

    /**
     * Counts every atom with atomic number 1, isotopes included, unlike calcDehydrogenizedGrinv.
     */
    public int getExplicitHcount() {
        int n = 0;
        for (int i = getNodeCount() - 1; i >= 0; --i)
            if (getAtom(i).getAtno() == 1)
                n++;
        return n;
    }
    
    /**
     * Returns a itself when it is in the union. Otherwise candidates need equal properties and the
     * same location; a single candidate is returned, several are narrowed by haveSimilarEdges, and
     * no unique match gives null.
     */
    public MolAtom findAtomClone(MolAtom a) {
        DPoint3 p0 = a.getLocation();
        DPoint3 p = new DPoint3(0, 0, 0);
        List candidates = new ArrayList();
        
        MoleculeGraph mol = getGraphUnion();
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a1 = mol.getAtom(i);
            if (a1 == a)
                return a;
            else if (a1.haveEqualProperties(a)) {
                a1.getLocation(p);
                if (p.equals(p0))
                    candidates.add(a1);
            }
        }

        if (candidates.size() == 1)
            return (MolAtom)candidates.get(0);
        
        for (int i = candidates.size() - 1; i >= 0; --i) {
            MolAtom a1 = (MolAtom)candidates.get(i);
            if (!a1.haveSimilarEdges(a))
                candidates.remove(i);
        }
        if (candidates.size() == 1)
            return (MolAtom)candidates.get(0);
        else return null;
    }

    /**
     * lnni is the link-node atom and the other two arguments are positions in its bond list; -1
     * for either gives false and exactly two bonds are always valid. Otherwise the choice fails
     * when any other neighbour shares an SSSR ring with an outer atom, and a null SSSR counts as
     * valid.
     */
    public boolean isValidLinkNode(int lnni, int atom1bondi, int atom2bondi) {
        if (atom1bondi == -1 || atom2bondi == -1)
            return false;

        MolAtom a = getAtom(lnni);
        int[] outeratomis = { indexOf(a.getLigand(atom1bondi)), indexOf(a.getLigand(atom2bondi)) };

        int bc = a.getBondCount();
        if (bc == outeratomis.length)
            return true;

        int[] otheratomis = new int[a.getBondCount() - outeratomis.length];
        int n = 0;
        for (int ai = 0; ai < a.getBondCount(); ++ai) {
            int curi = indexOf(a.getLigand(ai));
            if (!ArrayTools.foundInArray(outeratomis, curi))
                otheratomis[n++] = curi;
        }

        int[][] sssr = getSSSR();
        if (sssr == null)
            return true;

        for (int oi = 0; oi < otheratomis.length; ++oi) {
            int otheratomi = otheratomis[oi];
            for (int outi = 0; outi < outeratomis.length; ++outi) {
                int outeratomi = outeratomis[outi];
                for (int i = 0; i < sssr.length; ++i) {
                    int[] ring = sssr[i];
                    if (ArrayTools.foundInArray(ring, otheratomi) && ArrayTools.foundInArray(ring, outeratomi))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Two bonds use the atom's own defaults. Otherwise pairs are tried in order (0, 1), (0, 2),
     * (1, 2) and so on, and the breaks leave outerbonds on the first valid pair; no valid pair
     * throws IllegalArgumentException.
     */
    public void setLinkNodeDefaultOuters(MolAtom ln) {
        
        int n = ln.getBondCount();
        if (n == 2) {
            ln.setLinkNodeDefaultOuters();
            return;
        }
        
        boolean valid = false;
        int[] outerbonds = new int[2];
        int lnni = indexOf(ln);
        for (outerbonds[0] = 0; outerbonds[0] < n; ++outerbonds[0]) {
            for (outerbonds[1] = outerbonds[0] + 1; outerbonds[1] < n; ++outerbonds[1]) {
                if (isValidLinkNode(lnni, outerbonds[0], outerbonds[1])) {
                    valid = true;
                    break;
                }
            }
            if (valid)
                break;
        }
        
        if (valid) {
            ln.setLinkNodeOuterAtom(0, outerbonds[0]);
            ln.setLinkNodeOuterAtom(1, outerbonds[1]);
        } else
            throw new IllegalArgumentException(INVALID_LINKNODE_MESSAGE);
    }

    /**
     * The stored coordinates as a new three-element array.
     */
    public double[] getVisibleCoords(MolAtom a) {
        return new double[] { a.getX(), a.getY(), a.getZ() };
    }

    /**
     * Asks the base for 5 + extralen extra slots and writes its four entries starting six plus
     * extralen slots before the end; restoreCache reads the same positions, so both offsets must
     * change together. A null base cache is passed on.
     */
    protected Object[] saveCache(int extralen) {
        Object[] cache = super.saveCache(1 + 4 + extralen);
		
        if (cache == null)
            return null;

        int i = cache.length - 6 - extralen;
        cache[i + 0] = sssrBondSetInLong;
        cache[i + 1] = lonePairCounts;
        cache[i + 2] = new Long(lonePairCountsGrinvCC);
        cache[i + 3] = explicitLonePairCounts;

        return cache;
    }
	
    protected Object[] restoreCache(int extralen) {
        Object[] cache = super.restoreCache(1 + 4 + extralen);
		
        if (cache == null)
            return null;

        int i = cache.length - 6 - extralen;
        sssrBondSetInLong = (long[])cache[i + 0];
        lonePairCounts = (int[])cache[i + 1];
        lonePairCountsGrinvCC = ((Long)cache[i + 2]).longValue();
        explicitLonePairCounts = (int[])cache[i + 3];

        return cache;
    }

    /**
     * Writes format version 1, a byte with the dimension and absolute-stereo bits (the multichiral
     * bit is not kept), the origin, then a presence byte with bit 1 for the document and bit 2 for
     * properties; the document is written only when it exists and is not already being serialized.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(1);

        int f = getDim() & DIM_MASK;
        if (isAbsStereo())
            f |= ABS_STEREO_FLAG;
        out.writeByte(f);
        out.writeDouble(orix);
        out.writeDouble(oriy);
        out.writeDouble(oriz);

        byte bb = 0;

        MDocument doc = getDocument();
        if (doc != null && !doc.isBeingSerialized())
            bb |= 1;

        if (propertyContainer.size() != 0)
            bb |= 2;

        out.writeByte(bb);

        if ((bb & 1) != 0)
            out.writeObject(doc);

        if ((bb & 2) != 0)
            propertyContainer.writeExternal(out);
    }

    /**
     * Rejects versions above 1, and a version 0 stream ends after the origin. The flags byte keeps
     * the dimension and absolute-stereo bits: 6 gives dimension 2 with absolute stereo. The
     * transient container is recreated before properties are read into it.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        byte ver = in.readByte();
        if (ver > 1)
            throw new IOException("Cannot deserialize molecule graph with future version (" + ver + ")");

        byte f = in.readByte();
        flags = f & DIM_MASK | f & ABS_STEREO_FLAG;
        orix = in.readDouble();
        oriy = in.readDouble();
        oriz = in.readDouble();
		
        propertyContainer = new MPropertyContainer();
        propertyContainer.molecule = this;

        if (ver > 0) {
            byte bb = in.readByte();

            if ((bb & 1) != 0)
                theDocument = (MDocument)in.readObject();

            if ((bb & 2) != 0)
                propertyContainer.readExternal(in);
        }
    }

    public boolean isMultiChiral() {
        return ((flags & MULTICHIRAL_FLAG) > 0);
    }

    /**
     * Stops counting at two atoms with nonzero parity; the flag is set here but never cleared.
     */
    public void adjustMultiChiralFlag() {
        int n = getAtomCount();
        int count = 0;
        for (int i = 0; i < n && count < 2; i++)
            if (getParity(i) != 0)
                count++;
        if (count > 1)
            flags |= MULTICHIRAL_FLAG;
    }
    
    /**
     * The command {10, 0} returns the counter value the module last worked on.
     */
    private final boolean isParityRecalculationNeeded() {
        if (parityModule == null)
            return true;
        if (((Long)parityModule.modfunc(new int[] { 10, 0 })).longValue() != grinvCC)
            return true;
        return false;
    }

    /**
     * True when any atom or bond of this graph is a query.
     */
    public boolean isQuery() {
        for (int i = 0; i < nodeCount; i++)
            if (((MolAtom)nodes[i]).isQuery())
                return true;

        for (int i = 0; i < edgeCount; i++)
            if (((MolBond)edges[i]).isQuery())
                return true;
        return false;
    }

    /**
     * which 0 clears all four caches; otherwise each bit clears its own, and
     * CACHE_REMOVE_SSSRMODULE also clears the invariant module along with the ring bond set.
     */
    public void clearCachedInfo(int which) {
        super.clearCachedInfo(which);
        if (which == 0 || (which & CACHE_REMOVE_GRINVMODULE) != 0)
            grinvModule = null;
        if (which == 0 || (which & CACHE_REMOVE_PARITYMODULE) != 0)
            parityModule = null;
        if (which == 0 || (which & CACHE_REMOVE_AROMATAMODULE) != 0)
            aromataModule = null;
        if (which == 0 || (which & CACHE_REMOVE_SSSRMODULE) != 0) {
            sssrModule = null;
            sssrBondSetInLong = null;
        }
    }
    
    /**
     * Loads the module if needed but does not give it the graph first; the arguments are the
     * graph, the atom index and origPos.
     */
    public int getLocalChirality(int atomID, int[] origPos) {
        if (parityModule == null)
            parityModule = (MarvinModule)MarvinModule.load("Parity", null);

        Object[] args = new Object[] { this, new Integer(atomID), origPos };
        return ((Integer)parityModule.modfunc(args)).intValue();
    }

    public void arrangeComponents() {
        CleanUtil.arrangeComponents(this);
    }

    /**
     * Changes the options used when no invariants are cached; an existing cached result is kept.
     */
    public void setGrinvOptions(int grinvOptions) {
        this.grinvOptions = grinvOptions;
    }
    
    public int getGrinvOptions() {
        return grinvOptions;
    }    
}
