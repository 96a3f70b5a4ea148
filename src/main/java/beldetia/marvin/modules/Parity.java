/*
 * Computes and edits tetrahedral stereo parity, and chirality flags derived from it, for a
 * MoleculeGraph; requests arrive through modfunc as a MoleculeGraph, int[] or Object[] argument.
 * Passing a MoleculeGraph runs initMolecule, which may switch to a copy with expanded S-groups and
 * fills the per-atom fields (rings, candidate centres, coordinates, cached parities) that the
 * int[] requests then read, so that call must come first. Parity comes from 0D atom flag bits or
 * from the sign of a triple product of ligand vectors, with 2D wedges supplying the z values.
 * Setting parity rewrites 0D flags or, in 2D, searches wedge patterns cluster by cluster with
 * backtracking, restoring the saved wedges on failure and copying bond changes back to the
 * caller's graph. Chirality ranks neighbours by a layered DiGraphElement comparison in
 * orderCIPRules, is computed for all atoms at once and is cached until a setParity call clears it.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.Vector;

/**
 * Keeps the working molecule and its per-atom tables in fields between modfunc calls, so passing a
 * new MoleculeGraph argument discards them through reset and builds them again in initMolecule.
 */
public class Parity extends MarvinModule implements StereoConstants {
    //------------- atno constants -----------------
    static final int ATOM_LIST      = 110;
    /**
     * ATOM_LIST and these codes are atno values that hasNoQuery treats like query atoms, so a
     * candidate centre next to any of them gets no chirality.
     */
    static final int ATOM_NOTLIST   = 238;
    static final int ATOM_ANY       = 112;
    static final int ATOM_HETERO    = 113;
    static final int ATOM_RGROUP    = 115;
    //------------- bond flag constants ------------
    static final int BOND_UP        = 8;
    /**
     * Stereo bits of a bond's flags: BOND_EITHER is BOND_UP|BOND_DOWN (8|16 = 24) and STEREO1_MASK
     * selects both bits, so a masked value is 0, 8, 16 or 24; the literal 0x18 used further down
     * is the same mask.
     */
    static final int BOND_DOWN      = 16;
    static final int BOND_EITHER    = 24;
    static final int BOND_ANY       = 0;
    static final int STEREO1_MASK   = 24;

    /**
     * Cap on the recursion steps of the ring walk in noEqualGrinvInChainAtOppositeSide; once step
     * passes it the walk reports a find, which keeps the atom a candidate.
     */
    static final int STEP_LIMIT = 1000000;

    static {
        try {
            // Loads DiGraphElement by name when Parity is loaded; an exception is only printed to
            // standard error, and loading of Parity still completes.
            Class.forName("beldetia.marvin.modules.DiGraphElement");
        }catch(Exception ex) {
            System.err.println("could not load module from Parity: " +
                               ex.getMessage());
        }
    }

    /**
     * Working graph: the S-group-expanded copy when initMolecule expands, otherwise the same
     * object as origmol; all per-atom arrays are indexed by its atoms.
     */
    private MoleculeGraph mol = null;
    /**
     * The caller's graph, which receives parity flags and wedges through copyInfoToOriginal
     * whenever mol is a different object.
     */
    private MoleculeGraph origmol = null;
    /**
     * Maps from origmol bond and atom indexes to the index of the same object in the expanded mol;
     * filled only when expansion happens and read by copyInfoToOriginal.
     */
    private int[] bondIndexToExpanded = null;
    private int[] atomIndexToExpanded = null;
    /**
     * Graph-invariant change count of origmol captured at initialization and returned as is by
     * request 10.
     */
    private long lastGrinvCC = 0;
    /**
     * Recursion counter shared by catercornerHasEqualChainGrinv and
     * noEqualGrinvInChainAtOppositeSide; it restarts for each atom and is compared with
     * STEP_LIMIT.
     */
    private int step = 0;

    // mol used  in chiralityCalculation() method
    private MoleculeGraph arommol = null;
    /**
     * chiralityCalculated marks the chirality array as current; the two setParity methods and
     * reset clear it, and chiralityCalculation sets it.
     */
    private boolean chiralityCalculated = false;

    /**
     * ctab[i] lists the neighbour atom indexes of atom i and btab[i][j] gives the index of the
     * bond between atoms i and j, both taken from mol at initialization.
     */
    private int[][] ctab = null;
    private int[][] btab = null;
    /**
     * canhaveparity marks candidate stereocentres found by initMolecule and later widened by
     * correctCanhaveparity; canbechiral also requires that no neighbour is a query atom and gates
     * getChirality.
     */
    private boolean [] canbechiral = null;
    private boolean [] canhaveparity = null;
    /**
     * Marks bonds lying on an SSSR ring, set from consecutive ring atoms including the closing
     * pair.
     */
    private boolean [] isRingBond = null;
    /**
     * Per-atom 0D parity: the atom's 0x70 flag bits, 48 for a candidate whose bits are 0, and 0
     * for non-candidates.
     */
    private int[] parity0D = null;
    /**
     * Whether parity can be read for an atom: in 2D a candidate with a wedged bond, in 3D always
     * true; the 2D setParity paths update it as wedges change.
     */
    private boolean [] hasWedge = null;
    /**
     * Coordinates packed three per atom: atom i occupies xyz[3i] to xyz[3i+2], with 3i computed as
     * (i << 1) + i, so atom 5 starts at index 15.
     */
    private double[] xyz = null;
    private boolean [] isHydrogen = null;
    /**
     * Cached 2D/3D parity per atom: 0 for non-candidates, 48 when no wedge is present, otherwise
     * the value computed from coordinates at initialization.
     */
    private int[] parity3D = null;
    /**
     * Chirality per atom filled by chiralityCalculation, where a zero result is stored as 48; the
     * second pass also feeds these values back into ranking to separate tied neighbours.
     */
    private int [] chirality = null;
    private boolean [] isRingAtom = null;
    /**
     * Size of the first SSSR ring in which each atom appears and 0 for atoms in no ring;
     * locateSmallestRingBond compares these values.
     */
    private int [] atomInSmallestRing = null;
    /**
     * Set by openSgroups when it un-contracts the molecule, so closeSgroups knows it must contract
     * it again.
     */
    private boolean hasContractedGroup = false;

    /**
     * A MoleculeGraph argument initializes the module for that molecule.
     *
     * int[] argument, selected by its first element:
     * 1 : get parity of an atom
     * 2 : set parity of an atom
     * 3 : get chirality of an atom
     * 4 : set chirality of an atom
     * 5 : check whether an atom can have parity
     * 6 : set parity information based on a list of parities
     * 8 : set parity information based on a list of parities, adjusting
     *     the wedges atom by atom first
     * 7 : re-create parity/wedge information
     * 10 : grinv change count of the initialized molecule
     *
     * Object[] argument: local parity of an atom, the preferred ligand of a
     * double bond end, or the local chirality of an atom.
     */
    public Object modfunc(Object object) {
        // Object[] requests take the graph from element 0 and work on it instead of mol; the
        // atom-based forms overwrite the isRingAtom field with the ring flags of that graph.
        if (object instanceof Object[]) {
            Object[] objarray = (Object[]) object;
            MoleculeGraph mgc = (MoleculeGraph)objarray[0];
            // Local parity of one atom: below 2D the stored 0x70 flag bits are returned as they
            // are, otherwise the static parity3D evaluates the atom's coordinates and wedges.
            if (objarray[1] instanceof MolAtom){
                isRingAtom = calculateIsRingAtoms(mgc);
                MolAtom ma = (MolAtom)objarray[1];
                int parity =0;
                if(mgc.getDim() < 2){
                    parity = ma.getFlags() & 0x70;
                } else { // 2D, 3D
                    parity=parity3D(mgc, ma, isRingAtom);
                }
                return new Integer(parity);
            } else if (objarray[1] instanceof int[]){
                // Layout is {bond, end atom, neighbours...}; for {4, 7, 2, 9} bond 4 is examined
                // at atom 7 and neighbours 2 and 9 are ranked against each other.
                int [] bea = (int[])objarray[1];
                int bond = bea[0];
                int edge = bea[1];
                int[] neighbours = new int[bea.length-2];
                System.arraycopy(bea, 2, neighbours, 0, neighbours.length);
                // only double bonds are handled
                int type = mgc.getBond(bond).getType();
                // Only bond type 2 is handled; any other type yields -1.
                if (type != 2)
                    return new Integer(-1);

                // orderCIPRules gives order 1 to the highest-weighted branch, so the unique
                // smallest order picks the preferred neighbour; minimumOf returns -3 on a tie,
                // which becomes -1 below.
                int priosta = minimumOf( orderCIPRules(neighbours, edge, mgc, false,
                                                       null));
                if (priosta<0) {
                    return new Integer(-1);
                } else {
                    return new Integer(neighbours[priosta]);
                }
            } else if (objarray[1] instanceof Integer) {
                int val;
                // Local chirality of one atom: the int[] in element 2 supplies neighbour values
                // used only when plain ranking leaves ties; without that int[] the call falls
                // through to return null.
                isRingAtom = calculateIsRingAtoms(mgc);
                int atomindex = ( (Integer) objarray[1]).intValue();
                if (objarray[2] instanceof int[]) {
                    val = getLocalChirality(mgc, atomindex, (int[]) objarray[2],
                                            isRingAtom);
                    return new Integer(val);
                }
            }
        } else if (object instanceof int[]) {
            int[] intarray = (int[]) object;
            // Opcodes 1 to 8 read the state built by an earlier MoleculeGraph call; before that
            // call mol is null and they throw NullPointerException.
            if (intarray[0] == 1) {
                int val = getParity(intarray[1]);
                return new Integer(val);
            } else if (intarray[0] == 2) {
                boolean retval = setParity(intarray[1], intarray[2]);
                return new Boolean(retval);
            } else if (intarray[0] == 3) {
                int val = getChirality(intarray[1]);
                return new Integer(val);
            } else if (intarray[0] == 4) {
                boolean ret = setChirality(intarray[1], intarray[2]);
                return new Boolean(ret);
            } else if (intarray[0] == 5) {
                boolean ret = canHaveParity(intarray[1]);
                return new Boolean(ret);
            } else if (intarray[0] == 6) {
                // The opcode is stripped so the array holds exactly one parity per atom, which
                // setParity checks against the atom count.
                int[] array = new int[intarray.length - 1];
                System.arraycopy(intarray, 1, array, 0, array.length);
                boolean ret = setParity(array, false);
                return new Boolean(ret);
            }else if (intarray[0] == 8) {
                int[] array = new int[intarray.length - 1];
                System.arraycopy(intarray, 1, array, 0, array.length);
                boolean ret = setParity(array, true);
                return new Boolean(ret);
            }else if (intarray[0] == 7) {
                boolean ret = resetParity();
                return new Boolean(ret);
            }else if (intarray[0] == 10) {
                // Reports the count captured at the last initialization, not origmol's current
                // count.
                return new Long(lastGrinvCC);
            }
        } else if (object instanceof MoleculeGraph) {
            // origmol keeps the caller's graph while initMolecule may switch mol to an expanded
            // copy.
            origmol = (MoleculeGraph) object;
            initMolecule(origmol);
            lastGrinvCC = origmol.getGrinvCC();
        }
        // Unrecognised argument types and opcodes, 9 among them, return null.
        return null;
    }

    /**
     * Reads the candidate flag computed by initMolecule and widened by correctCanhaveparity;
     * graphs under four atoms never qualify, and for them the array is null.
     */
    boolean canHaveParity(int callee) {
        if (mol.getAtomCount() < 4)
            return false;
        return canhaveparity[callee];
    }

    //------------------------ GETPARITY METHODS -----------------------------
    // this method has no side-effect

    /**
     * Its returning value depends on the dimension
     * of the molecule.
     *
     * return values:
     * 0 : no parity
     * 16, 32 : parity
     * 48 : unknown parity
     */
    int getParity(int callee) {
        // Graphs under four atoms never get the per-atom arrays, so 0 is returned before any array
        // is touched.
        if (mol.getAtomCount() < 4)
        {
            return 0;
        }
        // In 0D the answer comes from parity0D; every other dimension, 1 included, reads parity3D,
        // and both arrays were filled by initMolecule rather than recomputed here.
        if (mol.getDim() == 0) // 0D (no coordinates)
            return parity0D[callee];
        else // 2D, 3D
        {
            return parity3D[callee];
        }
    }

    /**
     * Evaluates one atom of an arbitrary graph from its coordinates and wedges, reporting 0 both
     * for no parity and for the undetermined 48; 0D graphs and graphs under four atoms give 0.
     */
    private static int getLocalParity2D(MoleculeGraph mgc, int callee,
                                      boolean[] isRingAtom) {
        if(mgc.getAtomCount()<4)
            return 0;
        if(mgc.getDim()==0) 
            return 0;
        int retval = parity3D(mgc, mgc.getAtom(callee),isRingAtom);

        if (retval == 48)
            return 0;
        else
            return retval;
    }


    /**
     * Tells whether an atom already carries stereo information: 0D needs flag bits 16 or 32, 2D
     * needs a wedged bond, and any other dimension counts as yes.
     */
    private static boolean hasLocalParity(MoleculeGraph mgc, int callee) {
        int dim = mgc.getDim();
        if (dim == 0) {
            int ret = mgc.getAtom(callee).getFlags() & 0x70;
            return (ret == 16 ||
                    ret == 32);
        } else if (dim == 2)
            return mgc.getAtom(callee).hasWedgedBond();
        else
            return true;
    }

    boolean resetParity() {
        // The current parities are snapshotted first because setParity2D clears the wedges before
        // rebuilding them from this array.
        int[] cpy = new int[mol.getAtomCount()];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            cpy[i] = getParity(i);
        }
        int d2 = mol.getDim();
        // In 2D the wedges are regenerated from the snapshot and in 0D the flags are rewritten;
        // other dimensions return false.
        if ((d2 == 2)) {
            return setParity2D(cpy);
        } else if(d2 == 0){
            return setParity0D(cpy);
        }
        return false;
    }


    //------------------------ SETPARITY METHODS -----------------------------


    /**
     * Sets the parity of all atoms. In 2D, if {@code problem} is set, the
     * wedges are first adjusted atom by atom and the chiral clusters are
     * recalculated only when that fails.
     * @param parity int[]
     * @param problem boolean
     * @return boolean
     */
    boolean setParity(int[] parity, boolean problem)
    {
        // Atoms given a non-zero parity are made candidates first so the later steps treat them as
        // stereocentres; correctCanhaveparity ignores an array of the wrong length.
        correctCanhaveparity(canhaveparity,parity);
        if(parity.length != mol.getAtomCount())
            return false;
        boolean retval = true;
        // Any change of parity makes the cached chirality results stale.
        chiralityCalculated = false;
        if (mol.getDim() == 0) { // 0D
            retval = setParity0D(parity);
        }else if (mol.getDim() == 2) { // 2D
            boolean[] bondChanged = new boolean[mol.getBondCount()];
            // Stereo bits of every bond are saved so a failed search can put the previous wedges
            // back with restoreWedges.
            int [] backupBondFlags = getBondFlags(mol);

            // Bridge flags count neighbours with any positive requested parity, 48 included.
            boolean[] isBridge = setBridgeAtoms(parity);

            if(problem){
                // Fast path: each atom whose current local parity differs from the request (48
                // read as 0 on both sides) gets one bond from locateBondForParitySettings, wedged
                // by setWedge; the first failure ends the loop.
                boolean dirdefd = true;
                for (int j = 0; (j < parity.length) && dirdefd; j++) {
                    int pio = (parity[j] == 48) ? 0 : parity[j];

                    int cparity = mol.getLocalParity(j);
                    int crtparity = (cparity == 48)
                            ? 0 : cparity;
                    if (pio != crtparity) {
                        // This call may clear the single wedge the atom already has and return
                        // that bond, or give null when the atom has several wedges or no usable
                        // bond.
                        MolBond mb = locateBondForParitySettings(mol, j, ctab,
                                canhaveparity, isRingAtom, isBridge,
                                atomInSmallestRing);

                        if (mb != null)
                            dirdefd &= setWedge(j, mb, pio, mol, bondChanged);
                        else
                            dirdefd = false;
                    }
                }
                // Every mismatch was fixed by a single wedge, so bond directions and stereo bits
                // are copied back without any cluster search.
                if (dirdefd) {
                    copyInfoToOriginal(mol, origmol, atomIndexToExpanded,
                                       bondIndexToExpanded,
                                       bondChanged);
                    return true;
                }else{
                    // Fallback: each cluster of adjacent atoms with definite parity that does not
                    // already match is wiped and solved as a whole, while matching clusters keep
                    // their wedges.
                    Vector chiralClusters = findChiralClusters(parity);
                    for(int k=0;k<chiralClusters.size();k++)
                    {
                        int[] cluster = (int[])chiralClusters.elementAt(k);
                        if(isParityEqual(cluster,parity,mol)){
                            continue;
                        }
                        clearWedges(mol,cluster);
                        int i = 0;
                        //----------------- SETTING UP PARITY OF CLUSTERS -------------
                        MolBond[][] stereobonds = setupStereoBonds(cluster,isBridge,
                                canhaveparity,
                                isRingAtom, atomInSmallestRing,
                                parity,
                                bondChanged);
                        // Backtracking search that starts at the cluster's first atom, since i++
                        // passes 0.
                        boolean dirdefd2 = setStereoAtoms(stereobonds, cluster,
                                                    i++, parity, mol, hasWedge);
                        // On failure all wedges, those from the fast path included, go back to the
                        // backup and that state is copied to the original without swapping bond
                        // directions.
                        if (!dirdefd2) {
                            restoreWedges(mol, backupBondFlags, bondChanged);
                            copyInfoToOriginal(mol, origmol, atomIndexToExpanded,
                                               bondIndexToExpanded, null);
                            return dirdefd2;
                            }
                    }
                    copyInfoToOriginal(mol, origmol, atomIndexToExpanded,
                             bondIndexToExpanded, bondChanged);

                    return true;
                }
            }else{
                // Without problem, every wedge is regenerated from scratch by setParity2D.
                retval = setParity2D(parity);
            }
        }
        else { // 3D
            // Dimensions other than 0 and 2, 3D included, cannot be set and return false.
            retval = false;
        }
        return retval;
    }

    /**
     * True when each cluster atom's current local parity equals the requested one, 48 read as 0 on
     * both sides; an empty cluster counts as equal.
     */
    static boolean isParityEqual(int[] cluster, int[] parities,MoleculeGraph mgc){
        for(int i=0;i<cluster.length;i++)
        {
            int p = cluster[i];
            int pio = (parities[p] == 48) ? 0 : parities[p];
            int cparity = mgc.getLocalParity(p);
            int crtparity = (cparity == 48)
                                ? 0 : cparity;
            if(pio != crtparity)
                return false;
        }
        return true;
    }

    /**
     * Sets the stereo bits of every bond touching a cluster atom to 0, BOND_EITHER bonds included,
     * so bonds shared with atoms outside the cluster lose their marks too.
     */
    static void clearWedges(MoleculeGraph mol, int[] cluster)
    {
        for(int i=0;i<cluster.length;i++)
        {
            int p = cluster[i];
            MolAtom ma = mol.getAtom(p);
            for (int j = 0; j < ma.getBondCount(); j++) {
                ma.getBond(j).setFlags(0, STEREO1_MASK);
            }
        }
    }

    /**
     * Sets the parity flags of the atoms (0D).
     */
    boolean setParity0D(int [] parity) {
        // One entry per atom is required; a mismatch returns false before any flag changes.
        if (parity.length != mol.getAtomCount())
            return false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Only the 0x70 parity bits are replaced; the mask keeps the atom's other flag bits.
            mol.getAtom(i).setFlags(parity[i], 0x70);
        }
        copyInfoToOriginal(mol, origmol, atomIndexToExpanded,
                           bondIndexToExpanded, null);
        return true;
    }

    /*
       Giving directions to edges using parity information.(2D)
     */
    boolean setParity2D(int [] parity) {
        // Needs one parity per atom and at least four atoms, otherwise nothing changes and false
        // is returned.
        if (parity.length != mol.getAtomCount() || mol.getAtomCount() < 4)
            return false;
        correctCanhaveparity(canhaveparity,parity);

        // Every wedge except BOND_EITHER is cleared, so the result depends only on the requested
        // parities and not on earlier wedges.
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond mb = mol.getBond(i);
            if ((mb.getFlags() & STEREO1_MASK) != BOND_EITHER)
                mb.setFlags(0, STEREO1_MASK);
        }

        // hasWedge is refreshed after the clearing so it describes the cleared bonds.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            hasWedge[i] = mol.getAtom(i).hasWedgedBond();
        }
        Vector chiralClusters = findChiralClusters(parity);
        boolean[] isBridge = setBridgeAtoms(parity);
        boolean[] bondChanged = new boolean[mol.getBondCount()];
        int [] backupBondFlags = getBondFlags(mol);

        // Clusters are solved one after another; bondChanged collects direction swaps across all
        // of them so copyInfoToOriginal can mirror each swap.
        for(int k=0;k<chiralClusters.size();k++)
        {
            int i = 0;
            int[] cluster=(int[])chiralClusters.elementAt(k);
            //----------------- SETTING UP PARITY OF CLUSTERS -------------
            MolBond [][] stereobonds = setupStereoBonds(cluster, isBridge,
                                          canhaveparity,
                                          isRingAtom,atomInSmallestRing,
                                          parity,
                                          bondChanged);
            boolean dirdefd = setStereoAtoms(stereobonds, cluster, i++,
                                             parity, mol, hasWedge);
            // A cluster without a solution rolls back every cluster solved so far, not just this
            // one.
            if (!dirdefd) {
                restoreWedges(mol, backupBondFlags, bondChanged);
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded,
                                   bondIndexToExpanded, null);
                return false;
            }
        }
        copyInfoToOriginal(mol, origmol, atomIndexToExpanded,
                           bondIndexToExpanded, bondChanged);
        return true;
    }



    /**
     * Sets the parity of one atom.
     * IMPL: - in 2D the wedges of the chiral cluster containing the
     *         given atom are recalculated
     *       - in 0D the parity flag of the atom is set
     */
    boolean setParity(int callee, int parity) {
        // Graphs under four atoms cannot hold parity, so the request fails without changes.
        if (mol.getAtomCount() < 4)
            return false;
        chiralityCalculated = false;
        // In 0D only this atom's flag bits change before being copied to the original; neighbours
        // keep theirs.
        if (mol.getDim() == 0) { // 0D
            MolAtom ma = mol.getAtom(callee);
            ma.setFlags(parity, 0x70);
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded,
                               bondIndexToExpanded, null);
        }else if (mol.getDim() == 2) { // 2D
            // A request equal to the parity cached by initMolecule is treated as already
            // satisfied.
            if (getParity(callee) == parity)
                return true;

            // The desired array is the cached parities with only this atom replaced, so the other
            // cluster atoms are rebuilt to their current values.
            int[] pio = new int[mol.getAtomCount()];
            for (int i = 0; i < mol.getAtomCount(); i++)
                pio[i] = getParity(i);
            pio[callee] = parity;

            // Only the cluster reached from this atom through definite-parity atoms is rebuilt;
            // the rest of the molecule keeps its wedges.
            int[] cluster = findChiralClusters(pio, callee);
            mol.getCtab();
            int i = 0;
            // Clears non-EITHER stereo bits on every bond of the cluster atoms and refreshes their
            // hasWedge entries before the search.
            for (int j = 0; j < cluster.length; j++) {
                MolAtom ma = mol.getAtom(cluster[j]);
                for (int k = 0; k < ma.getEdgeCount(); k++) {
                    MolBond mb = (MolBond) ma.getEdge(k);
                    if ((mb.getFlags() & STEREO1_MASK) != BOND_EITHER)
                        mb.setFlags(0, STEREO1_MASK);
                }
                hasWedge[cluster[j]] = mol.getAtom(cluster[j]).hasWedgedBond();
            }
            boolean[] isBridge = setBridgeAtoms(pio);
            boolean[] bondChanged = new boolean[mol.getBondCount()];
            int [] backupBondFlags = getBondFlags(mol);

            //----------------- SETTING UP PARITY OF CLUSTERS -------------

            MolBond[][] stereobonds = setupStereoBonds(cluster, isBridge,
                    canhaveparity, isRingAtom, atomInSmallestRing, pio, bondChanged);
            boolean dirdefd = setStereoAtoms(stereobonds, cluster, i++, pio, mol,
                                             hasWedge);
            // On failure the saved wedges and directions return and that state is copied to the
            // original.
            if (!dirdefd) {
                restoreWedges(mol, backupBondFlags, bondChanged);
                copyInfoToOriginal(mol, origmol, atomIndexToExpanded,
                                   bondIndexToExpanded, null);
                return false;
            }
            copyInfoToOriginal(mol, origmol, atomIndexToExpanded,
                               bondIndexToExpanded, bondChanged);
        }
        // Dimensions other than 0 and 2 reach here unchanged and still report true.
        return true;
    }

    /**
     * Breadth-first collection from init: nu marks atoms with definite parity (not 0 and not 48)
     * as visitable, and init is marked visited before the walk; with parities {16, 0, 32, 32},
     * bonds 0-2 and 2-3, starting at 0 yields {0, 2, 3}.
     */
    int[]  findChiralClusters(int [] parity, int init) {
        int[] nu = new int[mol.getAtomCount()];
        for (int i = 0; i < nu.length; i++) {
            if(parity[i] > 0 && parity[i] != 48){
                int counter = 0;
                for (int j = 0; j < ctab[i].length; j++) {
                    if (parity[ctab[i][j]] > 0)
                        counter++;
                }
                nu[i] = counter;
            } else {
                nu[i] = -1;
            }
        }
        nu[init] = -1;
        int[] oldatoms = new int[] {init};
        // oldatoms grows as findChiralAtoms appends neighbours, and the bound is read from the new
        // array on every turn, which makes this a breadth-first walk.
        for (int i = 0; i < oldatoms.length; i++) {
            oldatoms = findChiralAtoms(i, nu, parity, oldatoms);
        }
        return oldatoms;
    }
    /**
     * The tetrahedral atoms can be divided into components.
     * This method collects the chiral clusters.
     *
     */
    Vector findChiralClusters(int[] parity) {
        Vector chiralClusters = new Vector();
        int[] nu = new int[mol.getAtomCount()];
        // nu counts neighbours with any positive parity, 48 included, for atoms with definite
        // parity and is -1 otherwise; the count only chooses the seed, while a value above -1
        // means the atom is still unassigned.
        for (int i = 0; i < nu.length; i++) {
            if (parity[i] > 0 && parity[i] != 48) {
                int counter = 0;
                for (int j = 0; j < ctab[i].length; j++) {
                    if (parity[ctab[i][j]] > 0)
                        counter++;
                }
                nu[i] = counter;
            } else {
                nu[i] = -1;
            }
        }
        int nc = -1;
        // Each seed is the first unassigned atom with the most parity-bearing neighbours; the loop
        // ends when findMaxNu finds no value above -1.
        while ((nc = findMaxNu(nu)) > -1) {
            nu[nc] = -1;
            int[] oldatoms = new int[] {
                    nc};
            for (int i = 0; i < oldatoms.length; i++) {
                oldatoms = findChiralAtoms(i, nu, parity, oldatoms);
            }
            chiralClusters.addElement(oldatoms);
        }
        return chiralClusters;
    }

    /**
     * extends the cluster with the not yet visited neighbours of its i-th atom
     */
    int []  findChiralAtoms(int i, int[] nu, int[] parity, int[] oldatoms) {
        int callee = oldatoms[i];
        MolAtom ma = mol.getAtom(callee);
        int nuc = 0;
        // Counts the neighbours to add first so the new array is allocated at its final size.
        for (int j = 0; j < ctab[callee].length; j++) {
            if (nu[ctab[callee][j]] > -1)
                nuc++;
        }
        int[] newoldatoms = new int[oldatoms.length + nuc];
        System.arraycopy(oldatoms, 0, newoldatoms, 0, oldatoms.length);
        int counter = 0;
        for (int j = 0; j < ctab[callee].length; j++) {
            int ni = ctab[callee][j];
            // Setting -1 as soon as a neighbour is queued keeps it from being added twice, by this
            // atom or a later one.
            if (nu[ni] > -1) {
                nu[ni] = -1;
                newoldatoms[oldatoms.length + counter] = ni;
                counter++;
            }
        }
        return newoldatoms;
    }

    /**
     * marks the atoms having more than one neighbour with parity
     */
    boolean[] setBridgeAtoms(int[] pio) {
        // An atom is a bridge when at least two neighbours have positive parity, 48 included, such
        // as an atom lying between two requested centres.
        boolean[] isBridge = new boolean[mol.getNodeCount()];
        int[][] ctab = mol.getCtab();
        for (int i = 0; i < mol.getNodeCount(); i++) {
            int count = 0;
            for (int j = 0; j < ctab[i].length; j++) {
                if (pio[ctab[i][j]] > 0)
                    count++;
            }
            if (count > 1)
                isBridge[i] = true;
        }
        return isBridge;
    }

    /**
     * Collects the single bonds of each cluster atom in order of wedge
     * preference and turns them to start at that atom.
     */
    MolBond[][] setupStereoBonds(int[] cluster, boolean[] isBridge,
                                 boolean[] canhaveparity,
                                 boolean[] isRingAtom,
                                 int[] atomInSmallestRing,
                                 int[] pio, boolean[] bondChanged) {
        MolBond[][] stereobonds = new MolBond[cluster.length][];

        // Shared across the whole cluster, so each bond goes to the first cluster atom that lists
        // it and no two centres step the same bond.
        boolean[] seenBond = new boolean[mol.getEdgeCount()];
        for (int i = 0; i < cluster.length; i++) {
            int atomIndex = cluster[i];
            MolAtom callee = mol.getAtom(atomIndex);
            int dimension = 0;
            int[] list = new int[callee.getEdgeCount()];
            for (int j = 0; j < ctab[atomIndex].length; j++) {
                int bondIndex = ctab[atomIndex][j];
                int edge = btab[atomIndex][bondIndex];
                MolBond mbb = mol.getBond(edge);
                int type = mbb.getType();
                // Only single bonds may carry a wedge here.
                if (type != 1) {
                    continue;
                }

                if (seenBond[edge])
                    continue;

                // Bonds to a neighbour whose requested parity is 48 are left out of the list.
                if (pio[bondIndex] == 48)
                    continue;

                list[dimension++] = edge;
                seenBond[edge] = true;
            }

            // list was sized by the atom's edge count; list2 trims it to the bonds actually kept.
            int[] list2 = new int[dimension];
            System.arraycopy(list, 0, list2, 0, dimension);

            // prefer atoms by atomic number
            MolBond bond;
            Object associated = null;

            // Five preference rules follow and each moves its bond to the front, so the last rule
            // that finds a bond wins: terminal bonds come first, then non-ring by atno, bridge,
            // smallest ring, and plain atno last.
            bond = locateBondBasedOnAtno(mol, callee, atomIndex, ctab[atomIndex],
                                         canhaveparity, isRingAtom, false);
            if (bond != null)
                list2 = putToTheTop(list2, indexOf(mol.indexOf(bond), list2));

            // prefered ring bond
            bond = locateSmallestRingBond(mol, callee, ctab[atomIndex],
                                          canhaveparity,
                                          atomInSmallestRing);
            if (bond != null)
                list2 = putToTheTop(list2, indexOf(mol.indexOf(bond), list2));

            // prefered bridge
            bond = locateBridgeBond(mol, callee, ctab[atomIndex],
                                        canhaveparity, isBridge);
            if (bond != null)
                list2 = putToTheTop(list2, indexOf(mol.indexOf(bond), list2));

            // prefer non-ring atoms by atomic number
            bond = locateBondBasedOnAtno(mol, callee, atomIndex, ctab[atomIndex],
                                         canhaveparity, isRingAtom, true);
            if (bond != null)
                list2 = putToTheTop(list2, indexOf(mol.indexOf(bond), list2));

            // prefer bond to terminal atom
            bond = locateBondToTerminal(mol, callee, ctab[atomIndex], canhaveparity);
            if (bond != null)
                list2 = putToTheTop(list2, indexOf(mol.indexOf(bond), list2));

            //----------------- PUTTING UP TO THE TOP ---------------------------
            for (int j = 0; j < dimension; j++) {
                // Every kept bond is turned to start at this atom; swapBond inverts up and down
                // bits and records the swap in bondChanged.
                MolBond mbb = mol.getBond(list2[j]);
                swapBond(callee, mbb, list2[j], bondChanged);
            }
            // The stored row keeps the preference order, and stepWedge later works through these
            // bonds.
            stereobonds[i] = new MolBond[list2.length];
            for (int j = 0; j < list2.length; j++) {
                stereobonds[i][j] = mol.getBond(list2[j]);
            }
        }
        return stereobonds;
    }

    /**
     * Depth-first backtracking over the cluster: atom i steps its own wedge pattern until
     * parityCheck accepts atoms 0..i, then recurses to i+1; when a later atom fails, atom i moves
     * to its next pattern. False once MolBond.stepWedge returns false for atom i's bonds.
     */
    static boolean setStereoAtoms(MolBond[][] stereobonds, int[] cluster, int i,
                                  int[] pio, MoleculeGraph mol, boolean[] hasWedge) {

        MolBond[] stbonds = stereobonds[i];
        boolean dirdefd = true;
        while (true) {
            // parityCheck covers atoms 0..i, so a pattern for atom i is accepted only while the
            // earlier atoms still match.
            if (!parityCheck(i, cluster, pio, mol)) {
                if (!MolBond.stepWedge(stbonds)) {
                    hasWedge[cluster[i]] = false;
                    return false;
                }
                hasWedge[cluster[i]] = true;
                continue;
            }
            // The last cluster atom returns true as soon as its own pattern fits.
            if (i + 1 < cluster.length) {
                dirdefd = setStereoAtoms(stereobonds, cluster, i + 1, pio, mol,
                                         hasWedge);
                // A failed deeper search makes this atom advance; dirdefd stays false, so the loop
                // checks the new pattern again before recursing.
                if (!dirdefd) {
                    if (!MolBond.stepWedge(stbonds)) {
                        hasWedge[cluster[i]] = false;
                        return false;
                    } else
                        hasWedge[cluster[i]] = true;
                }
            }
            if (dirdefd)
                return true;
        }
    }

    //-----------------------------------------------------------------
    //                          stereocheck methods
    //-----------------------------------------------------------------

    int getChirality(int index) {
        // Graphs under four atoms have no tables, so 0 is returned at once.
        if (mol.getAtomCount() < 4)
            return 0;
        if (mol.getDim() != 2) {
            // Outside 2D the lazily computed chirality table is used for candidates without query
            // neighbours; other atoms give 0.
            return (canbechiral[index]) ? chiralityCalculation(index) : 0;
        } else { // 2D
            // In 2D a candidate without a wedge reports 48 without running the calculation.
            return (canbechiral[index])
                    ? (hasWedge[index] ? chiralityCalculation(index)
                       : 48) : 0;
        }
    }

    /**
     * Sets chirality by choosing a parity: 3D returns false, an unchanged value returns true, and
     * other values are translated or passed on to setParity.
     */
    boolean setChirality(int index, int chiral) {
        int ochiral = getChirality(index);
        if (mol.getDim() > 2)
            return false;
        if (ochiral == chiral)
            return true;
        // Only a value with exactly one of the 128 and 256 bits is translated (0x180 masks both
        // and 384 is both); any other value, such as 0 or 48, is passed to setParity unchanged as
        // a parity.
        if ( (chiral & 0x180) != 0 &&
            chiral != 384) {
            //change settings
            int value = getParity(index);
            boolean setResult;
            // An existing stereocentre is inverted by flipping its parity: 16 ^ 0x30 = 32 and 32 ^
            // 0x30 = 16.
            if ( (ochiral & 0x180) != 0) { // ochiral is a stereocenter
                setResult = setParity(index, value ^ 0x30);
            }
            else {
                // Otherwise parity 16 is tried and, when the resulting chirality differs, parity
                // 32.
                setResult = setParity(index, 16);
                if (getChirality(index) != chiral)
                    setResult = setParity(index, 32);
            }
            // When neither attempt gave the requested chirality the atom's parity is cleared and
            // false returned.
            if (getChirality(index) != chiral) {
                setParity(index, 0);
                setResult = false;
            }
            return setResult;
        }
        else
            return setParity(index, chiral);
    }

    // returns the chirality flags of the atom, 0 if it cannot be determined
    static int getLocalChirality(MoleculeGraph mol, int callee,
                                         int[] nefs,
                                         boolean[] isRingAtom) {
        // Neighbour ranks come from mol's own connection table, in the same order as the ligands
        // passed to stereoCalculation.
        MolAtom ma = mol.getAtom(callee);
        int dim = mol.getDim();
        int[] localctab = mol.getCtab()[callee];
        int[] rankings = null;
        // Rankings are computed only when coordinates can give parity: a 2D atom needs a wedged
        // bond, otherwise rankings stay null and the result is 0.
        if((dim==2 && ma.hasWedgedBond()) || dim != 2)
        {
            rankings = orderCIPRules(localctab, callee, mol, false, null);
            // Ties are broken by a second ranking that feeds the neighbour values from nefs into
            // the digraph.
            if(!allDifferentIn(rankings))
            {
                rankings = orderCIPRules(localctab, callee, mol, true,nefs);
            }
        }
        return calculateChiralirtyFromOrder(rankings, dim, mol, callee, localctab,
                                             isRingAtom);
    }

    /**
     * Computes chirality for every candidate in one pass and caches it; later calls only read
     * chirality[index] until chiralityCalculated is cleared.
     */
    private int chiralityCalculation(int index) {
        if (!chiralityCalculated) {
            // The clone is taken after openSgroups has cleared the contracted state, and aromatize
            // runs on the clone rather than on mol.
            if (arommol == null) {
                openSgroups(mol);
                arommol = (MoleculeGraph) mol.clone();
                arommol.aromatize();
            }
            int atomCount = mol.getAtomCount();
            int[] grinv = new int[atomCount];
            // Graph invariants of the aromatized graph decide which candidates have neighbours of
            // equal rank.
            arommol.getGrinv(grinv, 9);
            int[] distinct = new int[atomCount];
            int[] equal = new int[atomCount];
            int distinctCount = 0;
            int equalCount = 0;
            for (int i = 0; i < atomCount; i++) {
                // Candidates are split: those whose neighbour ranks all differ go to distinct and
                // are ranked first, the rest to equal.
                if (canbechiral[i] && bondParityCheck(arommol.getAtom(i))) {
                    if (hasEqualGriv(i, ctab[i], grinv))
                        equal[equalCount++] = i;
                    else
                        distinct[distinctCount++] = i;
                }
            }
            int[] distinctAtoms = new int[distinctCount];
            System.arraycopy(distinct, 0, distinctAtoms, 0, distinctCount);
            int[] equalAtoms = new int[equalCount];
            System.arraycopy(equal, 0, equalAtoms, 0, equalCount);
            int dim = mol.getDim();
            // atoms with different neighbour ranks come first, the atoms with
            // equal ranks use their chiralities in the ordering
            for (int i = 0; i < distinctAtoms.length; i++) {
                int callee = distinctAtoms[i];
                int[] localctab = ctab[callee];
                int[] rankings = null;
                // In 2D an atom without a wedge keeps rankings null, which
                // calculateChiralirtyFromOrder turns into 0 and this loop into 48.
                if ((dim == 2 && hasWedge[callee]) || dim != 2)
                    rankings = orderCIPRules(localctab, callee, arommol, false, null);
                int chiral = calculateChiralirtyFromOrder(rankings, dim, arommol,
                                                          callee, localctab, isRingAtom);
                chirality[callee] = (chiral == 0) ? 48 : chiral;
            }
            // Equal-rank atoms rank again with nuc2parity, so chirality values already stored for
            // neighbours can separate otherwise equal branches.
            for (int i = 0; i < equalAtoms.length; i++) {
                int callee = equalAtoms[i];
                int[] localctab = ctab[callee];
                int[] rankings = null;
                if ((dim == 2 && hasWedge[callee]) || dim != 2)
                    rankings = orderCIPRules(localctab, callee, arommol, true, chirality);
                int chiral = calculateChiralirtyFromOrder(rankings, dim, arommol,
                                                          callee, localctab, isRingAtom);
                chirality[callee] = (chiral == 0) ? 48 : chiral;
            }
            // S-groups are contracted again if openSgroups opened them, and the aromatized clone
            // is released.
            closeSgroups(mol);
            arommol = null;
        }
        // The flag is set even when mol is unchanged, so repeated calls reuse the table.
        chiralityCalculated = true;
        return chirality[index];
    }

    /**
     * Turns neighbour ranks into chirality flags; rankings that are null or contain a tie give 0.
     */
    static int calculateChiralirtyFromOrder(int[] rankings, int dim, MoleculeGraph mol, int callee, int[] localctab, boolean[] isRingAtom)
    {
        int chirality = 0;
        if(allDifferentIn(rankings))
        {
            if(dim < 2) {
                // The rankings are reordered by descending neighbour index, with hydrogens given
                // Integer.MAX_VALUE and so placed first.
                int[] rtbs = new int[localctab.length];
                for (int j = 0; j < localctab.length; j++) {
                    rtbs[j] = (isHydrogen(mol, localctab[j])) ?
                        Integer.MAX_VALUE : localctab[j];
                }
                sort(rtbs, rankings);
                // The atom's parity bits flip when paritySign of the reordered ranks is negative:
                // 16 ^ 0x30 = 32, 32 ^ 0x30 = 16, 0 becomes 48; a remaining 0 is also reported as
                // 48.
                int ref = mol.getAtom(callee).getFlags() & 0x70;
                // With three neighbours the fourth rank is passed as -1.
                int thirn = (localctab.length != 4) ? -1 : rankings[3];
                if (MolAtom.paritySign(rankings[0], rankings[1],
                                       rankings[2], thirn) < 0)
                   ref = ref ^ 0x30;
                chirality = (ref == 0) ? 48 : ref;
            }
            else {
                // With coordinates the rankings are passed straight to the static
                // stereoCalculation as ligand ranks.
                int int4 = (localctab.length == 4) ? localctab[3] : -1;
                int rankings4 = (localctab.length == 4) ? rankings[3] : -1;
                chirality = stereoCalculation(mol, callee,
                                              localctab[0], localctab[1], localctab[2], int4,
                                              rankings[0],
                                              rankings[1], rankings[2], rankings4, isRingAtom);

            }
            // Parity bits become chirality bits: 16 maps to 128, 32 to 256, 48 stays 48, and the
            // 0x40 bit is carried over; for example 0x40|0x20 = 96 gives 0x40|256 = 320.
            int c2 = chirality & 0x30;

            c2 = ((c2 == 16)
                  ? 128
                  : ((c2 == 32)
                     ? 256 :
                     c2));

            chirality = (chirality & 0x40) | c2;

        }
        return chirality;
    }

    /**
     * Parity of one atom of an arbitrary graph, ranking neighbours by atom index with hydrogens as
     * Integer.MAX_VALUE; only atoms with three or four neighbours are evaluated, others give 0.
     */
    private static int parity3D(MoleculeGraph mol, MolAtom mola,
                               boolean[] isRing) {
        int callee = mol.indexOf(mola);
        int[] callelatom = mol.getCtab()[callee];
        int int4, rankings4;
        if (callelatom.length == 4) {
            // A fourth hydrogen is ranked last as well; with three neighbours the fourth rank and
            // atom are -1.
            rankings4 = (isHydrogen(mol, callelatom[3])) ? Integer.MAX_VALUE :
                   callelatom[3];
            int4 = callelatom[3];
        }
        else if (callelatom.length == 3) {
            int4 = -1;
            rankings4 = -1;
        }
        else
            return 0;
        int t1 = (isHydrogen(mol, callelatom[0])) ? Integer.MAX_VALUE :
                 callelatom[0];
        int t2 = (isHydrogen(mol, callelatom[1])) ? Integer.MAX_VALUE :
                 callelatom[1];
        int t3 = (isHydrogen(mol, callelatom[2])) ? Integer.MAX_VALUE :
                 callelatom[2];
        return stereoCalculation(mol, callee,
                                 callelatom[0], callelatom[1], callelatom[2], int4,
                                 t1, t2, t3, rankings4, isRing);
    }

    /**
     * Same ranking as the static overload but reads ctab, isHydrogen and the packed xyz array;
     * highest4 is the xyz offset of the reference point, the fourth neighbour when there is one
     * and the centre itself otherwise.
     */
    private int parity3D(int callee) {
        int[] callelatom = ctab[callee];
        int int4, rankings4;
        int highest4;
        if (callelatom.length == 4) {
            rankings4 = isHydrogen[callelatom[3]]
                    ? Integer.MAX_VALUE : callelatom[3];
            int4 = callelatom[3];
            // (k << 1) + k is 3k, the start of atom k in xyz; for neighbour 7 that is 21.
            highest4 = (callelatom[3] << 1) + callelatom[3];
        }
        else if (callelatom.length == 3) {
            int4 = -1;
            rankings4 = -1;
            highest4 = (callee << 1) + callee;
        }
        else
            return 0;
        int t1 = isHydrogen[callelatom[0]] ? Integer.MAX_VALUE : callelatom[0];
        int t2 = isHydrogen[callelatom[1]] ? Integer.MAX_VALUE : callelatom[1];
        int t3 = isHydrogen[callelatom[2]] ? Integer.MAX_VALUE : callelatom[2];
        return stereoCalculation(callee,
                                 callelatom[0], callelatom[1], callelatom[2], int4,
                                 t1, t2, t3, rankings4, highest4);
    }

    /**
     * Gathers the positions of the first three neighbours and of the reference point, plus each
     * bond's stereo bits seen from the centre, then hands everything to determinantToParity.
     */
    private int stereoCalculation(int callee, int t1, int t2, int t3, int mt4,
                                  int ranking1, int ranking2,
                                  int ranking3, int ranking4, int highest4) {
        MolAtom ma = mol.getAtom(callee);
        int dim = mol.getDim();
        int[] centctab = ctab[callee];
        int[] listed = btab[callee];
        double x0 = xyz[highest4];
        double y0 = xyz[highest4 + 1];
        double z0 = xyz[highest4 + 2];
        int highest1 = (centctab[0] << 1) + centctab[0];
        double x1 = xyz[highest1];
        double y1 = xyz[highest1 + 1];
        double z1 = xyz[highest1 + 2];
        int highest2 = (centctab[1] << 1) + centctab[1];
        double x2 = xyz[highest2];
        double y2 = xyz[highest2 + 1];
        double z2 = xyz[highest2 + 2];
        int highest3 = (centctab[2] << 1) + centctab[2];
        double x3 = xyz[highest3];
        double y3 = xyz[highest3 + 1];
        double z3 = xyz[highest3 + 2];
        double x4 = 0;
        double y4 = 0;
        int[] patt = new int[4];
        for (int i = 0; i < 3; i++) {
            MolBond mbt = mol.getBond(listed[centctab[i]]);
            patt[i] = mbt.getStereo1(ma);
            // A BOND_EITHER mark counts only on a bond whose first node is the centre; one
            // pointing the other way is treated as plain.
            if ( (patt[i] == BOND_EITHER) &&
                (mbt.getNode1() != ma)) {
                patt[i] = 0;
            }
        }
        // A fourth bond gets its mark the same way; with three neighbours patt[3] is -1.
        if (centctab.length == 4) {
            MolBond mbt = mol.getBond(listed[centctab[3]]);
            patt[3] = mbt.getStereo1(ma);
            if ( (patt[3] == BOND_EITHER) &&
                (mbt.getNode1() != ma)) {
                patt[3] = 0;
            }
        }
        else
            patt[3] = -1;

        // x4 and y4 hold the fourth neighbour's position when present and stay 0 otherwise.
        if (ranking4 >= 0) {
            int highest = (centctab[3] << 1) + centctab[3];
            x4 = xyz[highest];
            y4 = xyz[highest + 1];
        }
        return determinantToParity(dim, callee, t1, t2, t3, mt4, ranking1, ranking2,
                                   ranking3, ranking4, patt,
                                   x1, y1, z1, x2, y2, z2, x3, y3, z3,
                                   x4, y4, x0, y0, z0, mol, isRingAtom);
    }

    /**
    * gives back the parity directly from the coordinates of the atoms
    */
   private static int stereoCalculation(MoleculeGraph mgc, int focus,
                                       int t1, int t2, int t3, int mt4,
                                       int ranking1, int ranking2,
                                       int ranking3, int ranking4, boolean[] isRingAtom) {

       // Static counterpart working on any graph: ligands and bonds come from the centre's ligand
       // and bond lists in positions 0..3, and the reference point is the fourth ligand or the
       // centre itself.
       MolAtom center = mgc.getAtom(focus);
       MolAtom minusz = (ranking4 == -1) ? center : (MolAtom) center.getLigand(3);
       //----------------- GETTING BONDS -----------------------------------
       MolAtom f = (MolAtom) center.getLigand(0);
       MolAtom ff = (MolAtom) center.getLigand(1);
       MolAtom ft = (MolAtom) center.getLigand(2);
       MolAtom t4bond = (ranking4 >= 0) ? (MolAtom) center.getLigand(3) : null;

       double cx = minusz.getX();
       double cy = minusz.getY();
       double cz = minusz.getZ();
       double fx = f.getX();
       double fy = f.getY();
       double fz = f.getZ();
       double fxx = ff.getX();
       double fyy = ff.getY();
       double fzz = ff.getZ();
       double fxxx = ft.getX();
       double fyyy = ft.getY();
       double fzzz = ft.getZ();

       // Without a fourth ligand its x and y stay 0.
       double t4x = (t4bond == null) ? 0 : t4bond.getX();
       double t4y = (t4bond == null) ? 0 : t4bond.getY();


       int dim = mgc.getDim();
       int[] patt = new int[4];
       // Stereo marks are read per bond position as in the instance version, with BOND_EITHER kept
       // only on bonds starting at the centre.
       for (int i = 0; i < 3; i++) {
           MolBond mbt = center.getBond(i);
           patt[i] = mbt.getStereo1(center);
           if ( (patt[i] == BOND_EITHER) &&
               (mbt.getNode1() != center)) {
               patt[i] = 0;
           }
       }
       if (ranking4 >= 0) {
           MolBond mbt = center.getBond(3);
           patt[3] = mbt.getStereo1(center);
           if ( (patt[3] == BOND_EITHER) &&
                (mbt.getNode1() != center)) {
                patt[3] = 0;
           }
       }
       else
           patt[3] = -1;

       return determinantToParity(dim, focus, t1, t2, t3, mt4, ranking1, ranking2,
                                  ranking3, ranking4, patt,
                                  fx, fy, fz, fxx, fyy, fzz,
                                  fxxx, fyyy, fzzz, t4x, t4y,
                                  cx, cy, cz, mgc, isRingAtom);

   }

    /**
     * Returns 16 or 32 with the atom's 0x40 bit added, 0 for no parity, or 48 when the wedges or
     * geometry leave it open; the sign of the triple product of the ligand vectors, combined with
     * MolAtom.paritySign of the ranks, decides between 16 and 32.
     */
    private static int determinantToParity(int dim, int callee, int t1, int t2, int t3,
                                          int mt4, int ranking1, int ranking2,
                                          int ranking3, int ranking4, int[] patt,
                                          double x1, double y1, double z1,
                                          double x2, double y2, double z2,
                                          double x3, double y3, double z3,
                                          double x4, double y4,
                                          double x0, double y0, double z0,
                                          MoleculeGraph mgc, boolean[] isRingAtom) {
        int nonzero = 0;
        int nonzerominus = 0;

        // The atom's 0x40 flag bit is carried into a 16 or 32 result.
        int fl = mgc.getAtom(callee).getFlags() & 0x40;

        // ligand positions relative to the reference point
        double xa = x1 - x0;
        double ya = y1 - y0;
        double za = z1 - z0;
        double xb1 = x2 - x0;
        double yb1 = y2 - y0;
        double zb1 = z2 - z0;
        double xb2 = x3 - x0;
        double yb2 = y3 - y0;
        double zb2 = z3 - z0;

        //-------------------- 2D BRANCH ----------------------------
        if (dim == 2) {
            // the wedges give the z coordinates
            double particular = 0;
            // In 2D the wedge marks replace z: up adds 1 and down subtracts 1 from a ligand's z,
            // and a wedge on the fourth (reference) ligand shifts every z the opposite way through
            // particular.
            int c4 = patt[3];
            if(ranking4 >= 0)
            {
                if (c4 != 0) {
                    if (c4 == BOND_UP) {
                        particular = 1;
                        nonzero++;
                    }
                    else if (c4 == BOND_DOWN) {
                        particular = -1;
                        nonzerominus++;
                    }
                    else if (c4 == BOND_EITHER) {
                        // Any BOND_EITHER mark makes the parity unknown.
                        return 48;
                    }
                }
            }
            // Example: fourth ligand up (particular = 1) and ligand 1 down give za = -1 - 1 = -2
            // and zb1 = zb2 = -1.
            za = -particular;
            int c1 = patt[0];
            if (c1 != 0) {
                if (c1 == BOND_UP) {
                    za += 1;
                    nonzero++;
                }
                else if (c1 == BOND_DOWN) {
                    za -= 1;
                    nonzerominus++;
                }
                else if (c1 == BOND_EITHER)
                    return 48;
            }
            zb1 = -particular;
            int c2 = patt[1];
            if (c2 != 0) {
                if (c2 == BOND_UP) {
                    zb1 += 1;
                    nonzero++;
                }
                else if (c2 == BOND_DOWN) {
                    zb1 -= 1;
                    nonzerominus++;
                }
                else if (c2 == BOND_EITHER)
                    return 48;
            }
            zb2 = -particular;
            int c3 = patt[2];
            if (c3 != 0) {
                if (c3 == BOND_UP) {
                    zb2 += 1;
                    nonzero++;
                }
                else if (c3 == BOND_DOWN) {
                    zb2 -= 1;
                    nonzerominus++;
                }
                else if (c3 == BOND_EITHER)
                    return 48;
            }
            // With three ligands, when two ligand vectors are parallel (both cross-product terms
            // vanish) and the third ligand is wedged, the pair takes the opposite of its z, since
            // the parallel pair would otherwise give a zero triple product.
            if (ranking4 < 0) {
                // degenerated cases: three ligands on a line
                if ((xa * yb1 == ya * xb1) && (xa * zb1 == za * xb1) &&
                    zb2 != 0) {
                    za = -zb2;
                    zb1 = -zb2;
                }
                else if ((xa * yb2 == ya * xb2) && (xa * zb2 == za * xb2) &&
                        zb1 != 0) {
                    za = -zb1;
                    zb2 = -zb1;
                }
                else if ((xb1 * yb2 == yb1 * xb2) && (xb1 * zb2 == zb1 * xb2) &&
                        za != 0) {
                    zb1 = -za;
                    zb2 = -za;
                }
            }
            // With no wedge at all the 2D parity is unknown.
            if (nonzero == 0 && nonzerominus == 0)
            {
                return 48;
            }

            if(ranking4 >= 0) {
                // With four ligands, all four wedges pointing the same way give 48, and equal
                // counts of up and down wedges are resolved wedge by wedge in keepOneWedgeOnly.
                if (nonzero == 4 || nonzerominus == 4) {
                    return 48;
                }
                else if (nonzero == nonzerominus) {
                    return keepOneWedgeOnly(dim, callee, t1,t2, t3, mt4, ranking1,
                                            ranking2,
                                            ranking3, ranking4, patt,
                                            x1, y1, z1, x2, y2, z2, x3, y3, z3,
                                            x4, y4, x0, y0,
                                            particular, mgc, isRingAtom);
                }
            }else if (nonzero != 0 && nonzerominus != 0) {
                // With three ligands any mix of up and down wedges is resolved wedge by wedge.
                return keepOneWedgeOnly(dim, callee, t1,t2, t3, mt4, ranking1,
                                        ranking2, ranking3, ranking4, patt,
                                        x1, y1, z1, x2, y2, z2, x3, y3, z3,
                                        x4, y4, x0, y0,
                                        particular, mgc, isRingAtom);
            }
        }
        //--------------- DETERMINANT CALCULATION ------------------------------
        double det1 = ya * zb1 - za * yb1;
        // det1..det3 form the cross product a × b1 and det4..det6 form a × b2, where a, b1 and b2
        // are the first three ligand vectors.
        double det2 = za * xb1 - xa * zb1;
        double det3 = xa * yb1 - ya * xb1;
        double det4 = ya * zb2 - za * yb2;
        double det5 = za * xb2 - xa * zb2;
        double det6 = xa * yb2 - ya * xb2;
        // In 3D the unit normals are compared: a distance h near 0 or near 2 means they are
        // parallel or antiparallel, so the ligands lie in one plane with the reference point and 0
        // is returned; for a=(1,0,0), b1=(0,1,0), b2=(0,0,1) the normals are (0,0,1) and (0,-1,0),
        // giving h ≈ 1.41.
        if (dim > 2) {
            // planar arrangement: the two normals are (anti)parallel
            double a1 = Math.sqrt(det1 * det1 + det2 * det2 + det3 * det3);
            double a2 = Math.sqrt(det4 * det4 + det5 * det5 + det6 * det6);
            double dx = det1 / a1 - det4 / a2;
            double dy = det2 / a1 - det5 / a2;
            double dz = det3 / a1 - det6 / a2;
            double h = Math.sqrt(dx * dx + dy * dy + dz * dz);                        // distance
            if (Math.min(h, Math.abs(h - 2)) < 0.1)
                return 0;
        }
        // detall is the triple product (a × b1) · b2; in the example above it is 1, so the sign of
        // paritySign is kept.
        double detall = det1 * xb2 + det2 * yb2 + det3 * zb2;
        // A missing fourth ligand is ranked as Integer.MAX_VALUE for paritySign.
        if (ranking4 < 0)
            ranking4 = Integer.MAX_VALUE;
        int parity = MolAtom.paritySign(ranking1, ranking2, ranking3, ranking4);
        // A negative triple product inverts paritySign's result; a zero one gives 48 unless
        // paritySign is also 0.
        if (detall < 0)
            parity = -parity;
        else if (detall == 0) {
            return (parity == 0) ? 0 : 48;
        }
        // Positive maps to 0x20 (32) and negative to 0x10 (16), each combined with the atom's 0x40
        // bit; zero gives 0.
        return (parity > 0)
                ? (0x20|fl) :
                (parity < 0
                 ? (0x10|fl) : 0);

    }


    /**
     * Re-evaluates the parity with each wedge alone and collects the results in pgx; a single
     * wedge can never lead back here, so recursion stops after one level. Agreeing results are
     * returned, otherwise 48.
     */
    private static int keepOneWedgeOnly(int dim,int callee, int t1, int t2, int t3, int mt4,
                                        int ranking1, int ranking2, int ranking3,
                                        int ranking4, int[] patt,
                                        double x1, double y1, double z1,
                                        double x2, double y2, double z2,
                                        double x3, double y3, double z3,
                                        double x4, double y4,
                                        double x0, double y0, double z0,
                                        MoleculeGraph mgc,
                                        boolean[] isRingAtom) {
        int rs[] = new int[4];
        int pgx[] = new int[4];
        int jj = 0;
        // rs holds patt with all but one entry zeroed; each block sets all four entries because rs
        // is reused between blocks.
        if (patt[0] > 0) {
            rs[0] = patt[0];
            rs[3] = rs[2] = rs[1] = 0;
            pgx[jj++] = determinantToParity(dim, callee, t1, t2, t3, mt4, ranking1,
                                          ranking2,
                                          ranking3, ranking4, rs, x1, y1, z1,
                                          x2, y2, z2, x3, y3, z3, x4, y4,
                                          x0, y0, z0, mgc, isRingAtom);
        }
        if (patt[1] > 0) {
            rs[1] = patt[1];
            rs[3] = rs[2] = rs[0] = 0;
            pgx[jj++] = determinantToParity(dim,callee, t1,t2, t3, mt4, ranking1,
                                          ranking2,
                                          ranking3, ranking4, rs, x1, y1, z1,
                                          x2, y2, z2, x3, y3, z3, x4, y4,
                                          x0, y0, z0, mgc, isRingAtom);
        }
        if (patt[2] > 0) {
            rs[2] = patt[2];
            rs[3] = rs[1] = rs[0] = 0;
            pgx[jj++] = determinantToParity(dim,callee, t1,t2, t3, mt4, ranking1,
                                          ranking2,
                                          ranking3, ranking4, rs, x1, y1, z1,
                                          x2, y2, z2, x3, y3, z3, x4, y4,
                                          x0, y0, z0, mgc, isRingAtom);
        }
        if (patt[3] > 0) {
            rs[3] = patt[3];
            rs[2] = rs[1] = rs[0] = 0;
            pgx[jj++] = determinantToParity(dim,callee, t1,t2, t3, mt4, ranking1,
                                          ranking2,
                                          ranking3, ranking4, rs, x1, y1, z1,
                                          x2, y2, z2, x3, y3, z3, x4, y4,
                                          x0, y0, z0, mgc, isRingAtom);
        }
        // allEquals compares only the jj results filled in: {32, 32} gives 32 and {32, 16} gives
        // 48.
        int retval = (allEquals(pgx, jj)) ? pgx[0] :
                        48;
        // For a ring centre still undetermined, wedges towards ring neighbours are dropped and the
        // parity is computed once more, but only when dropping changed a mark.
        if (retval == 48 && isRingAtom[callee])
        {
            // retry without the wedges pointing to ring atoms
            rs[0] = isRingAtom[t1] ? 0 : patt[0];
            rs[1] = isRingAtom[t2] ? 0 : patt[1];
            rs[2] = isRingAtom[t3] ? 0 : patt[2];
            rs[3] = (ranking4 >= 0 && isRingAtom[mt4]) ? 0 : patt[3];
            if (rs[0] != patt[0] || rs[1] != patt[1] ||
                rs[2] != patt[2] || rs[3] != patt[3]) {
                retval = determinantToParity(dim,callee, t1,t2, t3, mt4, ranking1,
                                          ranking2,
                                          ranking3, ranking4, rs,
                                          x1, y1, z1,
                                          x2, y2, z2, x3, y3, z3, x4, y4,
                                          x0, y0, z0, mgc, isRingAtom);

            }

        }

        return retval;

    }

   /**
    * True when any two of the first three neighbours, or the fourth and one of them, share a rank;
    * ranks {5, 8, 5} give true. Needs at least three neighbours.
    */
   private static boolean hasEqualGriv(int callee, int[] ctab, int[] rankings) {
        int g0 = rankings[ctab[0]];
        int g1 = rankings[ctab[1]];
        int g2 = rankings[ctab[2]];
        if (ctab.length == 4 &&
            (g0 == rankings[ctab[3]] ||
             g1 == rankings[ctab[3]] ||
             g2 == rankings[ctab[3]]))
            return true;
        if (g0 == g1 || g0 == g2 || g1 == g2)
            return true;
        return false;
    }

    /**
     * Looks for two neighbours of equal rank that are both reached through non-ring bonds;
     * initMolecule drops such a ring atom as a candidate. connectedToRing is indexed by bond and
     * receives isRingBond.
     */
    private static boolean equalChainGrinv(int callee, int[] ctab,
                                           int[][] btab, int[] rankings,
                                           boolean[] connectedToRing,
                                           MoleculeGraph mgc) {
        int count = 0;
        int last = -1;
        // Counts neighbours reached through non-ring bonds; last keeps the final one found.
        for (int i = 0; i < ctab.length; i++) {
            int t = ctab[i];
            if(connectedToRing[btab[callee][t]])
                continue;
            count++;
            last = t;
        }
        // A ring atom with no exocyclic neighbour gives false.
        if (count == 0) {
            return false;
        } else if (count == 1) {
            MolAtom ma = mgc.getAtom(last);
            // With exactly one exocyclic neighbour the whole && chain is the operand of ?:, so the
            // result is true only when that neighbour is hydrogen with mass number 0 and the atom
            // has fewer than four neighbours.
            return ma.getAtno() == 1 && ma.getMassno() == 0 &&
                (ctab.length<4) ? true : false;
        }

        int t1 = ctab[0];
        int t2 = ctab[1];
        int t3 = ctab[2];
        int b1 = btab[callee][t1];
        int b2 = btab[callee][t2];
        int b3 = btab[callee][t3];
        int g0 = rankings[t1];
        int g1 = rankings[t2];
        int g2 = rankings[t3];
        // With four neighbours the fourth is compared with each of the others first.
        if (ctab.length == 4) {
            int t4 = ctab[3];
            int b4 = btab[callee][t4];
            int g3 = rankings[t4];
            if (g0 == g3 && !connectedToRing[b1] &&
                 !connectedToRing[b4] ||
                 g1 == g3 && !connectedToRing[b2] &&
                 !connectedToRing[b4] ||
                 g2 == g3 && !connectedToRing[b3] &&
                 !connectedToRing[b4])
                return true;
        }
        // Among the first three, a shared rank counts only when both bonds involved are non-ring
        // bonds.
        if ( (g0 == g1 && !connectedToRing[b1] &&
              !connectedToRing[b2])
             ||
             (g0 == g2 && !connectedToRing[b1] &&
              !connectedToRing[b3]) ||
             (g1 == g2 && !connectedToRing[b2] &&
              !connectedToRing[b3]))
            return true;
        return false;
    }

    /**
     * Walks ring paths starting at callee through each of its ring bonds, returning false as soon
     * as one walk reports a find and true when none does; initMolecule drops the candidate on
     * true.
     */
    private boolean catercornerHasEqualChainGrinv(int callee, int[] grinv,
                                                  boolean[] canhaveparity,
                                                  boolean[] changedPargt,
                                                  MoleculeGraph mgc) {
        int[] atomcon = ctab[callee];
        int bondArraySize = mgc.getBondCount();
        int neighbourscount = atomcon.length;
        // path of atoms, the last element holds the path length
        int[] wayiused = new int[bondArraySize+1];
        // wayiused holds the path atoms from index 0 and its last slot holds the path length;
        // bondCount + 1 slots suffice because a path uses each bond at most once.
        wayiused[0] = callee;
        // step restarts for each atom, so STEP_LIMIT bounds each atom's search separately.
        step = 1;
        boolean[] usedBondBool = new boolean[bondArraySize];
        for (int i = 0; i < neighbourscount; i++) {
            int t = atomcon[i];
            int bond = btab[callee][t];
            if (!isRingBond[bond])
                continue;
            wayiused[1] = t;
            wayiused[wayiused.length-1] = 2;
            usedBondBool[bond] = true;

            step++;
            // A find ends the search; otherwise the start bond is released before the next ring
            // bond is tried.
            if(noEqualGrinvInChainAtOppositeSide(wayiused, usedBondBool, grinv,
                                                 changedPargt, mgc))
                return false;

            usedBondBool[bond] = false;
        }
        return true;
    }

    /**
     * Depth-first extension of the path along unused ring bonds; returns true when a closed ring
     * holds a path atom with local parity, when the atom opposite the start is a candidate without
     * equal exocyclic branches, or when the step limit is passed.
     */
    private boolean noEqualGrinvInChainAtOppositeSide(int[] wayiused,
                                                      boolean[] usedBondBool,
                                                      int[] grinv,
                                                      boolean[] changedPargt,
                                                      MoleculeGraph mgc)
    {
        boolean[] canhaveparity = this.canhaveparity;
        // i is the current path length, so wayiused[i-1] is the atom the path ends at.
        int i = wayiused[wayiused.length-1];

        int ring = wayiused[i-1];
        int ring2 = wayiused[i-2];
        int[] atomcon = ctab[ring];
        for (int j : atomcon) {
            int edge = btab[ring][j];
            if (usedBondBool[edge])
                continue;
            if (!isRingBond[edge])
                continue;
            // Back at the start the ring has i atoms; for an even size the atom opposite the start
            // is wayiused[i/2], e.g. wayiused[3] in a six-membered ring, and an odd ring has none
            // (ut = -1).
            if (j == wayiused[0]) {
                // ring closed: check the atom at the opposite side
                int ut = (i%2 == 0) ? wayiused[ i/2]:-1;
                if(localParityInPath(wayiused, canhaveparity, ut, mgc))
                    return true;
                else if(ut >= 0 && (canhaveparity[ut])) {
                    // An opposite candidate without equal exocyclic branches is flagged in
                    // changedPargt, which initMolecule passes as seenInRings, so that atom is
                    // later accepted without its own walk.
                    if(!equalChainGrinv(ut, ctab[ut], btab, grinv,
                                        isRingBond, mgc))
                    {
                        changedPargt[ut] = true;
                        return true;
                    }
                }
            } else {
                // Extends the path by j; the length and bond mark are undone when the deeper call
                // finds nothing.
                wayiused[i] = j;
                wayiused[wayiused.length-1]++;
                usedBondBool[edge] = true;
                step++;
                // Passing the limit ends the walk as if something had been found.
                if (step > STEP_LIMIT)
                    return true;
                if (noEqualGrinvInChainAtOppositeSide(wayiused, usedBondBool,
                        grinv, changedPargt, mgc)) {
                    usedBondBool[edge] = false;
                    return true;
                }
                wayiused[wayiused.length-1]--;
                usedBondBool[edge] = false;
            }
        }
        return false;
    }

    /**
     * Checks the path atoms after the start, except ut, for a candidate that already has local
     * parity; a path of length 2 never counts.
     */
    static boolean localParityInPath(int[] wayiused, boolean[] canhaveparity,
                                     int ut, MoleculeGraph mgc) {
        int i = wayiused[wayiused.length - 1];
        if (i == 2) {
            return false;
        }
        int t = i - 1;
        for (; t > 0; t -= 1) {
            int temp = wayiused[t];
            if (temp != ut && canhaveparity[temp]) {
                if (hasLocalParity(mgc, temp))
                    return true;
            }
        }
        return false;
    }

    /**
     * Nulls the cached per-molecule arrays and the aromatized clone and clears
     * chiralityCalculated, so getChirality recalculates for the new molecule.
     */
    private void reset() {
        mol = null;
        xyz = null;
        canbechiral = null;
        canhaveparity = null;
        hasWedge = null;
        parity0D = null;
        parity3D = null;
        chirality = null;
        ctab = null;
        btab = null;
        chiralityCalculated = false;
        arommol = null;
        isRingAtom = null;
    }

    /**
     * Builds every per-atom table for the working graph in two passes over the atoms, then fills
     * the cached parities.
     */
    private void initMolecule(MoleculeGraph original) {
        reset();
        int dim = original.getDim();
        // With coordinates and an expandable Molecule, the work happens on a copy with expanded
        // S-groups; the index maps let copyInfoToOriginal write results back to the caller's
        // graph.
        if (dim != 0 &&
            original instanceof Molecule && ( (Molecule) original).isExpandable(0)) {
            Molecule mol1 = (Molecule) ( (Molecule) original).clone();
            Molecule expanded = new Molecule();
            mol1.clonelesscopy(expanded);
            expanded.expandSgroups(8);
            bondIndexToExpanded = new int[original.getBondCount()];
            atomIndexToExpanded = new int[original.getAtomCount()];
            createConversionIndexes(mol1, expanded, bondIndexToExpanded,
                                    atomIndexToExpanded);
            mol = expanded;
        } else
            mol = original;

        // Below four atoms only a 0D parity0D array is made and the other tables stay null; the
        // single-atom accessors return early for such graphs.
        int atomCount = mol.getAtomCount();
        if (atomCount < 4) {
            if (dim == 0)
                parity0D = new int[atomCount];
            return;
        }
        int[] pio = new int[atomCount];
        // 0D parity bits are read before the candidate tests because parity0D is derived from
        // them.
        if (dim == 0) {
            for (int i = 0; i < atomCount; i++)
                pio[i] = mol.getAtom(i).getFlags() & 0x70;
            parity0D = new int[atomCount];
        }
        canbechiral = new boolean[atomCount];
        canhaveparity = new boolean[atomCount];
        ctab = mol.getCtab();
        btab = mol.getBtab();
        // Each SSSR entry is a ring of atom indexes; consecutive atoms, including last to first,
        // give its ring bonds, so ring {2, 5, 7} marks bonds 2-5, 5-7 and 7-2.
        int[][] wholesssr = mol.getSSSR();
        isRingAtom = new boolean[atomCount];
        isRingBond = new boolean[mol.getEdgeCount()];
        atomInSmallestRing = new int[atomCount];
        for (int i = 0; i < wholesssr.length; i++) {
            int[] ellement = wholesssr[i];
            int l = ellement.length;

            for (int j = 0; j < l; j++) {
                int edge1 = ellement[j];
                int edge2 = ellement[ (j + 1) % l];

                // atomInSmallestRing keeps the size of the first ring that reaches the atom,
                // because later rings find it already marked.
                if (!isRingAtom[edge1])
                    atomInSmallestRing[edge1] = ellement.length;
                isRingAtom[edge1] = true;
                isRingBond[btab[edge1][edge2]] = true;
            }
        }
        boolean[] seenInRings = null;
        MoleculeGraph mole = null;
        int[] grinv = new int[atomCount];
        // grinv holds graph-invariant ranks used to spot neighbours of equal rank.
        mol.getGrinv(grinv, 3);

        if (dim != 0) {
            hasWedge = new boolean[atomCount];
            isHydrogen = new boolean[atomCount];
            xyz = new double[(atomCount << 1) + atomCount];
            parity3D = new int[atomCount];

        }
        chirality = new int[atomCount];

        boolean[] isCterm = new boolean[atomCount];
        for (int i = 0; i < atomCount; i++) {
            MolAtom ma = mol.getAtom(i);
            int atno = ma.getAtno();

            boolean canBeCH = false;

            int graphAtomCount = 1;
            int[] adjacency = ctab[i];
            int ctablength = adjacency.length;
            int hydrogens = 0;
            // Explicit neighbours that are hydrogen with mass number 0 are counted together with
            // implicit hydrogens.
            for (int j = 0; j < ctablength; j++) {
                int ni = adjacency[j];
                MolAtom nMA = mol.getAtom(ni);
                if (nMA.getAtno() == 1 && nMA.getMassno() == 0) {
                    hydrogens++;
                }
            }
            int hc = ma.getImplicitHcount();
            boolean ts = (atno == 16) && (adjacency.length == 3) ? true :
                         false;
            // First candidate test: fewer than two hydrogens in total and four ligands counting
            // implicit hydrogens, where three-connected atno 16 counts one extra; a carbon with
            // three heavy neighbours and one implicit hydrogen gives 3 + 1 = 4. bondParityCheck
            // then checks the bond types.
            if (hc + hydrogens < 2 && ctablength + hc + ( ( (ts) ? 1 : 0)) == 4)
                canBeCH = bondParityCheck(ma);

            // Nitrogen (atno 7) also qualifies when checkFixedN finds it three-connected in a ring
            // with single ring bonds only.
            if (atno == 7)
            {
                isCterm[i] = checkFixedN(ma, i, btab[i], adjacency,
                                        isRingAtom, isRingBond);
                canBeCH |= isCterm[i];
            } else
                isCterm[i] = false;
            // Ring atoms with two equal-ranked exocyclic branches are removed before the second
            // pass.
            if(isRingAtom[i] && equalChainGrinv(i, adjacency, btab, grinv,
                                                isRingBond, mol))
                canBeCH = false;
            canhaveparity[i] = canBeCH;
        }
        // seenInRings exists only when rings exist, which is also the only case in which a ring
        // atom reaches it.
        if (wholesssr.length > 0)
            seenInRings = new boolean[atomCount];

        for (int i = 0; i < atomCount; i++) {
            MolAtom ma = mol.getAtom(i);
            boolean fixedN = isCterm[i];
            //  checking for ring atom with equal ranking
            //  it may have a potential chirality
            int[] adjacency = ctab[i];
            boolean canBeCH = canhaveparity[i];
            if (canBeCH) {

                // A ring atom with tied neighbours stays a candidate only if
                // catercornerHasEqualChainGrinv finds a qualifying ring path; an atom already
                // flagged in seenInRings, or one without ties, is accepted directly.
                if (isRingAtom[i]) {
                    if (!seenInRings[i] && hasEqualGriv(i, adjacency, grinv)) {
                        // return gives true if it finds some
                        // equal unuseable
                        if (catercornerHasEqualChainGrinv(i, grinv,
                                isCterm, seenInRings, mol))
                            canBeCH = false;
                    } else
                        canBeCH = true;
                    seenInRings[i] = canBeCH;
                } else {
                    // A chain atom stays a candidate only if all its neighbour ranks differ.
                    canBeCH = (hasEqualGriv(i, adjacency, grinv)) ?
                              false : true;
                }
            }
            // query neighbours exclude chirality
            boolean canBeChiral = canBeCH ? hasNoQuery(adjacency, mol) : false;

            // After the second pass canhaveparity may be narrower than after the first;
            // canbechiral also needs hasNoQuery.
            canhaveparity[i] = canBeCH;
            canbechiral[i] = canBeChiral;

            if (dim == 0) {// 0D
                int flags = pio[i];
                // A 0D candidate without parity bits is recorded as 48, unknown; non-candidates
                // get 0.
                int newParity = (canBeCH)
                        ? ( (flags == 0) ? 48 : flags) : 0;
                parity0D[i] = newParity;
            } else { // 2D, 3D
                // In 3D every atom counts as having a wedge so its coordinates alone decide; in 2D
                // only a candidate with a wedged bond does.
                boolean hasWedg = true;
                if(dim==2)
                {
                    hasWedg = (canBeCH) ? ma.hasWedgedBond() : false;
                }
                //----------------- XY SETTING --------------------------------------
                int atno1 = ma.getAtno();
                int massNo = ma.getMassno();
                // Only hydrogen with mass number 0 is treated as hydrogen in the rankings.
                boolean t4 = atno1 == 1 && massNo == 0;
                isHydrogen[i] = t4;
                hasWedge[i] = hasWedg;

                int idx3 = (i << 1) + i;
                xyz[idx3] = ma.getX();
                xyz[idx3 + 1] = ma.getY();
                xyz[idx3 + 2] = ma.getZ();

            }
        }
        // Parities are computed only after the loop because parity3D(i) reads xyz and isHydrogen
        // of neighbours, which must be filled for all atoms first.
        if (dim != 0) {
            for (int i = 0; i < atomCount; i++) {
                parity3D[i] = (canhaveparity[i]) ?
                              ((!hasWedge[i]) ? 48 :
                               parity3D(i)) : 0;
            }
        }
    }

    /**
     * For each atom and bond of original, stores the index of the same object in expaned using
     * indexOf; copyInfoToOriginal skips bonds whose entry is negative.
     */
    static void createConversionIndexes(Molecule original,
                                                Molecule expaned,
                                                int[] newmolBonds,
                                                int[] newmolAtoms) {
        int length = original.getAtomCount();
        for (int i = 0; i < length; i++) {
            newmolAtoms[i] = expaned.indexOf(original.getAtom(i));
        }
        length = original.getBondCount();
        for (int i = 0; i < length; i++) {
            newmolBonds[i] = expaned.indexOf(original.getBond(i));
        }
    }

    /**
     * Mirrors results from the working graph to the caller's graph; nothing happens without
     * expansion because both are then the same object.
     */
    static void copyInfoToOriginal(MoleculeGraph mol, MoleculeGraph orig,
                                    int[] expandedAtoms,
                                    int[] expandedBonds,
                                    boolean[] changedParity) {
        if (mol == orig)
            return;
        int dimension = mol.getDim();
        // 0D copies the 0x70 parity bits of each mapped atom.
        if (dimension == 0) {
            for (int i = orig.getAtomCount() - 1; i >= 0; i--) {
                MolAtom expA = mol.getAtom(expandedAtoms[i]);
                MolAtom origA = orig.getAtom(i);
                int flag = expA.getFlags();
                origA.setFlags(flag, 0x70);
            }
        } else if (dimension == 2) {
            // 2D copies the stereo bits of each mapped bond, first swapping the original bond when
            // the expanded one changed direction so both have the same orientation.
            for (int i = orig.getBondCount() - 1; i >= 0; i--) {
                if (expandedBonds[i] >= 0) {
                    MolBond origBond = orig.getBond(i);
                    MolBond expBond = mol.getBond(expandedBonds[i]);
                    if(changedParity != null)
                        if (changedParity[expandedBonds[i]]) {
                            origBond.swap();
                        }
                    origBond.setFlags(expBond.getFlags(), STEREO1_MASK);
                }
            }
        }
    }

    /**
     * True when atoms cluster[0..i] all show their requested parity, with 48 read as 0 on both
     * sides.
     */
    private static boolean parityCheck(int i, int[] cluster, int[] pio,
                                       MoleculeGraph mgc) {
        for (int j = 0; j <= i; j++) {
            int p = cluster[j];
            int pio1 = (pio[p] == 48) ? 0 : pio[p];
            int cp = mgc.getLocalParity(cluster[j]);
            int crtparity = (cp == 48) ?
                            0 : cp;
            if ((pio1 != crtparity))
                return false;
        }
        return true;
    }

    // conn MUST BE only the neighbours of the focus atom
    static int[] orderCIPRules(int[] conn, int focus, MoleculeGraph mol,
                               boolean nuc2parity, int[] parity) {
        // Builds the digraph around focus one layer at a time, up to nine layers, and stops early
        // when a layer adds nothing or compareLevel finds all branch orders distinct.
        int[][] ctab = mol.getCtab();
        int layer = 1;
        // used marks the atoms on the current path of the tree walk; generateDigraph sets and
        // clears entries as it descends and returns.
        boolean[] used = new boolean[mol.getNodeCount()];
        DiGraphElement dgroot = new DiGraphElement();
        boolean diff = false;
        while (layer < 10 && !diff) {
            if (!generateDigraph(dgroot, layer, focus, -1, mol, ctab, used,
                                 nuc2parity, parity)) {
                break;
            }
            diff = compareLevel(dgroot, layer++);
        }
        // Each neighbour's rank is the order of its branch under the root, where 1 is the
        // highest-weighted branch.
        int[] r = new int[conn.length];
        for (int i = 0; i < conn.length; i++) {
            r[i] = dgroot.getBranch(mol.getAtom(conn[i])).getOrder();
        }
        return r;
    }
    /**
     * recursive method for generating a tree (top-down recursive). Looking at
     * the number of properties of atoms.
     */
    private static boolean generateDigraph(DiGraphElement
                                           dgel, int layer, int focus,
                                           int orig, MoleculeGraph mol,
                                           int[][] ctab, boolean[] used,
                                           boolean nuc2parity, int[] parity) {
        // Adds branches one level below the current leaves: at layer 1 this node's branches are
        // created, at deeper layers the call descends into neighbours not on the path; true means
        // some node got branches.
        boolean retval = false;
        used[focus] = true;
        MolAtom ma = mol.getAtom(focus);
        int focusNeighCount = ma.getBondCount();
        if (layer == 1) {
            // Branch count: all bonds, minus the bond back to the parent, plus implicit hydrogens
            // and the duplicates counted by numberOfImplicitAtoms.
            int dim = focusNeighCount;
            if (orig != -1)
                dim--;
            int hc = ma.getImplicitHcount();
            int imats = hc +
                        numberOfImplicitAtoms(ma);
            dim += imats;
            // An atom with nothing to add makes this branch report false.
            if (dim == 0)
                return false;
            DiGraphElement[] branches = new DiGraphElement[dim];
            int offset = 0;
            // normal atoms
            for (int i = 0; i < focusNeighCount; i++) {
                int connatom = ctab[focus][i];
                MolAtom ma2 = mol.getAtom(connatom);
                int parity2 = 0;
                if(nuc2parity )
                    parity2 = parity[connatom];
                // A neighbour already on the path but not the parent closes a ring and is added
                // with the extra true argument; the parent itself is skipped.
                if (!used[connatom])
                    branches[offset++] = new DiGraphElement(ma2, parity2);
                else if(connatom != orig)
                    branches[offset++] = new DiGraphElement(ma2, parity2, true);
            }
            // implicit hydrogens
            for (int i = 0; i < hc; i++) {
                // Implicit hydrogens become elements with the fixed weight 10000.
                branches[offset++] = new DiGraphElement(10000);
            }
            // duplicated atoms of multiple bonds, averaged aromatic neighbour
            int nra = 0, nranumber = 0;
            // A double bond adds one duplicate of its neighbour and a triple bond two; aromatic
            // neighbours (type 4) merge into one element weighted by their mean atno times 10000,
            // e.g. C and N give (6 + 7) * 10000 / 2 = 65000.
            for (int i = 0; i < focusNeighCount; i++) {
                MolAtom na = mol.getAtom(ctab[focus][i]);
                int type = ma.getBond(i).getType();
                if (type == 3) {
                    branches[offset++] = new DiGraphElement(na, true);
                    branches[offset++] = new DiGraphElement(na, true);
                }
                else if (type == 2) {
                    branches[offset++] = new DiGraphElement(na, true);
                }
                else if (type == 4) {
                    nra += na.getAtno();
                    nranumber += 1;
                }
            }
            if (nra != 0)
                branches[offset++] = new DiGraphElement(nra * 10000 /
                        nranumber);

            dgel.setBranches(branches);
            retval = true;
        } else {
            // Deeper layers recurse only into neighbours not on the path, each into its own branch
            // of dgel.
            for (int i = 0; i < focusNeighCount; i++) {
                int connatom = ctab[focus][i];
                if (used[connatom])
                    continue;
                retval |= generateDigraph(dgel.getBranch(mol.getAtom(connatom)),
                                      layer - 1, connatom, focus, mol, ctab, used,
                                      nuc2parity, parity);
            }
        }
        // Unmarking on the way out lets the same atom appear again along other branches.
        used[focus] = false;
        return retval;
    }

    /**
     * Assigns orders to the branches of dgel using levels up to level and returns whether all
     * orders differ; at level 1 the branch weights alone decide.
     */
    static boolean compareLevel(DiGraphElement dgel, int level) {
        DiGraphElement[] branches = dgel.getBranches();
        if (branches == null) {
            return true;
        } else if (level == 1) {
            // Weights {600, 100, 600} sort to {600, 600, 100} and become orders {1, 1, 3}; the
            // branches array is reordered in place.
            int[] ranks = new int[branches.length];
            for (int j = 0; j < branches.length; j++)
                ranks[j] = branches[j].getWeight();
            sort(ranks, branches);
            replaceNumbers(ranks);
            for (int i = 0; i < branches.length; i++) {
                branches[i].setOrder(ranks[i]);
            }
            return allDifferentIn(ranks);
        }
        // Subtrees are ranked first so their orders exist when the branches are walked below.
        for (int i = 0; i < branches.length; i++) {
            compareLevel(branches[i], level - 1);
        }

        int f = 0;
        boolean priority = true;
        int[] levels = new int[branches.length];
        // wayusedh[t] is a cursor into branch t's subtree, one index per level below, advanced by
        // the loop so branches are compared entry by entry.
        int[][] wayusedh = new int[levels.length][];
        for (int i = 0; i < wayusedh.length; i++) {
            wayusedh[i] = new int[level - 1];
        }
        boolean ordered;
        do {
            for (int t = 0; t < branches.length; t++) {
                levels[t] = getWeight(branches[t], wayusedh[t], level - 1);
            }
            // When every branch is exhausted at the top level the comparison ends without a full
            // order.
            if (allEqual( -(level - 1), levels)) {
                priority = false;
            }
            else if (allNegative(levels)) {
                // When every branch hits an exhausted level, those with the largest negative value
                // (-1 before -2) advance their cursor at that level and reset the cursors below
                // it.
                int negmax = getNegMax(levels);
                for (int i = 0; i < wayusedh.length; i++) {
                    if (levels[i] == negmax) {
                        wayusedh[i][ -negmax]++;
                        for (int u = 0; u < -negmax; u++) {
                            wayusedh[i][u] = 0;
                        }
                    }
                }
            }
            else {
                // Otherwise every branch with a real weight moves its bottom cursor to the next
                // element.
                for (int i = 0; i < wayusedh.length; i++) {
                    if (levels[i] >= 0) {
                        wayusedh[i][0]++;
                    }
                }
            }
            // Each round folds the weights just read into the orders, so ties left by earlier
            // rounds can be split.
            ordered = order(levels, branches, wayusedh);
        } while (priority && !ordered);

        return ordered;
    }

    /**
     * Follows the cursor path down treelevel levels and returns the weight found there, or -k when
     * the cursor at level k runs past its branches.
     */
    static int getWeight(DiGraphElement dgr, int[] wayusedh, int treelevel) {
        DiGraphElement[] branches = dgr.getBranches();
        if (branches == null || wayusedh[treelevel - 1] > branches.length - 1)
            return -treelevel;

        else if (treelevel == 1)
            return branches[wayusedh[treelevel - 1]].getWeight();

        else {
            int h = getWeight(branches[wayusedh[treelevel - 1]], wayusedh, treelevel - 1);
            if ( (h < 0) && (wayusedh[treelevel - 1] > branches.length - 1))
                return -treelevel;
            else
                return h;

        }
    }

    /**
     * Folds the current weights into the previous orders: levels = max(weight, 0) + (max weight +
     * 5) * (5 - order). With orders {1, 1, 3} and weights {8, 6, 2} the values are 60, 58 and 28,
     * giving orders 1, 2, 3.
     */
    static boolean order(int[] levels, DiGraphElement[] branches,
                         int[][] wayusedh) {
        // When no branch has a real weight the orders stay as they are.
        if (allNegative(levels))
            return false;
        int pfactor = 5;
        int rdpfactor = getMax(levels) + pfactor;
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] < 0)
                levels[i] = 0;
            levels[i] += rdpfactor * (pfactor - branches[i].getOrder());
        }
        sort(levels, branches, wayusedh);
        replaceNumbers(levels);
        for (int i = 0; i < levels.length; i++) {
            branches[i].setOrder(levels[i]);
        }
        return allDifferentIn(levels);
    }

    /**
     * Counts the duplicate atoms generateDigraph adds: one per double bond, two per triple bond
     * and one in total for any number of aromatic bonds; one double and two aromatic bonds give 2.
     */
    static int numberOfImplicitAtoms(MolAtom ma) {
        int no = 0;
        boolean aromaticCounted = false;
        for (int i = 0; i < ma.getBondCount(); i++) {
            int type = ma.getBond(i).getType();
            no += (type > 0 && type < 4) ? type - 1 : 0;
            if (type == 4) {
                if (!aromaticCounted) {
                    no += 1;
                    aromaticCounted = true;
                }
            }
        }
        return no;
    }

    /**
     * Turns values into ranks where the largest is 1 and ties share a rank: {5, 2, 5} becomes {8,
     * 5, 8} after adding the length 3, then {1, 3, 1}. Adding the length first keeps non-negative
     * values from colliding with ranks already written.
     */
    static void replaceNumbers(int[] is) {
        int[] copy = new int[is.length];
        for (int l = 0; l < is.length; l++) {
            is[l] += is.length;
            copy[l] = is[l];
        }
        sort(copy);
        int t = -1;
        for (int i = 0; i < copy.length; i++) {
            int c = copy[i];
            if (t == c) {
                continue;
            }
            for (int j = 0; j < is.length; j++) {
                if (is[j] == c) {
                    is[j] = i + 1;
                }
            }
            t = c;
        }
    }

    /**
     * Insertion sort into descending order; equal values keep their relative order.
     */
    static void sort(int[] array) {
        int l = array.length;
        for (int d = 1; d < l; d++) {
            int temp = array[d];
            int i = d - 1;
            while (i >= 0 && array[i] < temp) {
                array[i + 1] = array[i];
                i--;
            }
            array[i + 1] = temp;
        }
    }

    /**
     * Same descending insertion sort, moving array2 entries along with their keys.
     */
    static void sort(int[] array, int[] array2) {
        int l = array.length;
        for (int d = 1; d < l; d++) {
            int temp = array[d];
            int temp2 = array2[d];
            int i = d - 1;
            while (i >= 0 && array[i] < temp) {
                array[i + 1] = array[i];
                array2[i + 1] = array2[i];
                i--;
            }
            array[i + 1] = temp;
            array2[i + 1] = temp2;
        }
    }

    /**
     * Same descending sort, carrying the object at each position with its key.
     */
    static void sort(int[] array, Object[] obarray) {
        int l = array.length;
        for (int d = 1; d < l; d++) {
            int temp = array[d];
            Object temp2 = obarray[d];
            int i = d - 1;
            while (i >= 0 && array[i] < temp) {
                array[i + 1] = array[i];
                obarray[i + 1] = obarray[i];
                i--;
            }
            array[i + 1] = temp;
            obarray[i + 1] = temp2;
        }
    }

    /**
     * Same descending sort, carrying both the objects and the cursor rows with their keys.
     */
    static void sort(int[] array, Object[] array2, int[][] array3) {
        int l = array.length;
        for (int d = 1; d < l; d++) {
            int temp = array[d];
            Object temp2 = array2[d];
            int[] temp3 = array3[d];
            int i = d - 1;
            while (i >= 0 && array[i] < temp) {
                array[i + 1] = array[i];
                array2[i + 1] = array2[i];
                array3[i + 1] = array3[i];
                i--;
            }
            array[i + 1] = temp;
            array2[i + 1] = temp2;
            array3[i + 1] = temp3;
        }
    }

    /**
     * check that the array contains different elements only
     */
    static boolean allDifferentIn(int[] array) {
        // null counts as not all different, which calculateChiralirtyFromOrder turns into 0; all
        // pairs are compared.
        if (array == null)
            return false;
        for (int d = 0; d < array.length; d++) {
            int temp = array[d];
            for (int d2 = d + 1; d2 < array.length; d2++) {
                if (temp == array[d2])
                    return false;
            }
        }
        return true;
    }

    // gets the largest negative element
    static int getNegMax(int[] array2) {
        // Largest negative element, or Integer.MIN_VALUE when none is negative; {-3, 2, -1} gives
        // -1.
        int max = Integer.MIN_VALUE;
        for (int d = 0; d < array2.length; d++) {
            int temp = array2[d];
            if (temp < 0 && temp > max)
                max = array2[d];
        }
        return max;
    }

    // gets the maximum element
    static int getMax(int[] array) {
        // Integer.MIN_VALUE for an empty array.
        int max = Integer.MIN_VALUE;
        for (int d = 0; d < array.length; d++) {
            int temp = array[d];
            if (temp > max)
                max = array[d];
        }
        return max;
    }

    // gets the minimum element
    static int getMin(int[] array) {
        // Integer.MAX_VALUE for an empty array.
        int min = Integer.MAX_VALUE;
        for (int d = 0; d < array.length; d++) {
            int temp = array[d];
            if (temp < min)
                min = array[d];
        }
        return min;
    }

    /** checks whether the array contains negative number only */
    static boolean allNegative(int[] array) {
        // An empty array counts as all negative.
        boolean teljes = true;
        for (int d = 0; d < array.length; d++) {
            if (array[d] >= 0)
                teljes = false;
        }
        return teljes;
    }

    /** it chekcs if the all element of the int vector equals with the given integer */
    static boolean allEqual(int number, int[] array) {
        // An empty array counts as all equal.
        for (int d = 0; d < array.length; d++) {
            int temp = array[d];
            if (temp != number)
                return false;
        }
        return true;
    }

    static boolean contains(MolBond[] mb, MolBond mbond) {
        for (int d = 0; d < mb.length; d++) {
            if (mb[d] == mbond)
                return true;
        }
        return false;
    }

    static boolean contains(int[] is, int number) {
        for (int d = 0; d < is.length; d++) {
            if (is[d] == number)
                return true;
        }
        return false;
    }

    /**checks where the number is in the array more then once */
    static boolean containsMoreTimes(int[] is, int number) {
        // Stops at the second match; a single match gives false.
        int times = 0;
        for (int d = 0; d < is.length; d++) {
            if (is[d] == number) {
                times++;
                if (times > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**it checks if the atom has single bond connection only */
    static boolean hasSingleBondsOnly(MolAtom ma) {
        // An atom with no bonds gives true.
        for (int d = 0; d < ma.getBondCount(); d++) {
            MolBond mb = ma.getBond(d);
            if (mb.getType() != 1)
                return false;
        }
        return true;
    }

    /**
     * checks that none of the given atoms is a query atom
     */
    boolean hasNoQuery(int[] connatoms, MoleculeGraph mol) {

        // Both isQuery atoms and the listed atno codes count as queries; an empty list gives true.
        for (int k = 0; k < connatoms.length; k++) {
            MolAtom ma = mol.getAtom(connatoms[k]);
            int atno = ma.getAtno();
            if (ma.isQuery() || atno == ATOM_LIST || atno == ATOM_NOTLIST ||
                atno == ATOM_ANY ||
                atno == ATOM_HETERO || atno == ATOM_RGROUP)
                return false;

        }
        return true;

    }

    /**
     * Index of the smallest element, or -3 when a value equal to the running minimum was seen; {3,
     * 1, 1} gives -3, {3, 1, 2} gives 1, and an empty array gives -1.
     */
    int minimumOf(int[] array) {
        int min = Integer.MAX_VALUE;
        int ret = -1;
        boolean c = false;
        for (int d = 0; d < array.length; d++) {
            if (array[d] == min)
                c = true;
            else if (array[d] < min) {
                ret = d;
                min = array[d];
            }
        }
        if (c)
            return -3;
        return ret;
    }

    /**
     * Bitmap over an int array with the highest bit first: index 33 sets bit 30 of ia[1]; negative
     * indexes are ignored.
     */
    static void set(int index, int[] ia) {
        if (index >= 0) {
            int slot = index / 32;
            ia[slot] |= 1 << (31 - (index % 32));
        }
    }

    /**
     * Reads the bit that set writes for the same index.
     */
    static boolean get(int index, int[] ia) {
        int slot = index / 32;
        return (ia[slot] & 1 << (31 - (index % 32))) != 0;
    }

    /**
     * Exactly two double bonds are required; three or more give false.
     */
    static boolean hasTwoDoubleBond(int atomindex, int[][] ctab, int[][] btab,
                                    MoleculeGraph mol) {
        int doubles = 0;
        for (int i = 0; i < ctab[atomindex].length; i++) {
            int ni = ctab[atomindex][i];
            int bond = btab[atomindex][ni];
            MolBond mb = mol.getBond(bond);
            if (mb.getType() == 2)
                doubles++;
        }
        return doubles == 2;
    }

    /**
     * Moves the element at index to the front and shifts those before it: {a, b, c, d} with index
     * 2 gives {c, a, b, d}; elements after index keep their positions.
     */
    int[] putToTheTop(int[] list, int index) {
        int[] list2 = new int[list.length];
        list2[0] = list[index];
        System.arraycopy(list, 0, list2, 1, index);
        System.arraycopy(list, index+1, list2, index+1,list.length-index-1);
        return list2;
    }

    /**
     * Same move to the front for bond arrays.
     */
    MolBond[] putToTheTop(MolBond[] list, int index) {
        MolBond[] list2 = new MolBond[list.length];
        list2[0] = list[index];
        System.arraycopy(list, 0, list2, 1, index);
        System.arraycopy(list, index+1, list2, index+1, list.length-index-1);
        return list2;
    }


    /**
     * Index of the first largest value, or -1 when every value is -1 or less.
     */
    int findMaxNu(int nu[]) {
        int max = -1;
        int mi = -1;
        for (int i = 0; i < nu.length; i++) {
            if (nu[i] > max) {
                max = nu[i];
                mi = i;
            }
        }
        return mi;
    }

    /**
     * Orients mbond to start at callee: when callee is not node 1 the bond is swapped and the swap
     * toggled in changedPargt, so a second swap cancels the record; BOND_EITHER and plain bits
     * stay as they are.
     */
    static void swapBond(MolAtom callee, MolBond mbond, int edge,
                         boolean[] changedPargt) {
        if (callee != mbond.getNode1()) {
            mbond.swap();
            changedPargt[edge] = !changedPargt[edge];
            // the direction changed, so the wedge type is inverted
            if ( (mbond.getFlags() & STEREO1_MASK) ==
                (BOND_UP)) {
                mbond.setFlags(BOND_DOWN, STEREO1_MASK);

            }
            else if ( (mbond.getFlags() & STEREO1_MASK) ==
                     BOND_DOWN) {
                mbond.setFlags(BOND_UP,
                                   STEREO1_MASK);

            }
        }
    }

    /**
     * Remembers whether the molecule was contracted and un-contracts it; the field pairs this call
     * with closeSgroups.
     */
    void openSgroups(MoleculeGraph mgc) {
        if (mgc instanceof Molecule) {
            hasContractedGroup = ((Molecule) mgc).isGUIContracted();
            if (hasContractedGroup) {
                ((Molecule) mgc).setGUIContracted(false);
            }
        }
    }

    /**
     * Contracts again only when openSgroups un-contracted, then clears the record.
     */
    void closeSgroups(MoleculeGraph mgc) {
        if (hasContractedGroup) {
            ((Molecule) mgc).setGUIContracted(true);
            hasContractedGroup = false;
        }
    }

    /**
     * Chooses the bond to wedge for one atom: two or more stereo-marked bonds give null; with one,
     * that bond is cleared and reused when its neighbour is not a candidate; with none,
     * locateBondAccordingToPriority decides.
     */
    static MolBond locateBondForParitySettings(MoleculeGraph mol, int i,
                                               int[][] ctab,
                                               boolean[] possibleParity,
                                               boolean[] isRingAtom,
                                               boolean[] isBridge,
                                               int[] atomInSmallestRing) {
        MolAtom a = mol.getAtom(i);
        int[] ctabLine = ctab[i];
        int dimesionDefined = 0;
        for (int j = 0; j < ctabLine.length; j++) {
            if ( (a.getBond(j).getFlags() & 0x18) != 0)
                dimesionDefined++;
        }
        if (dimesionDefined > 1)
            return null;
        else if (dimesionDefined == 1) {
            for (int j = 0; j < ctabLine.length; j++) {
                int ln = ctabLine[j];
                MolBond mv = a.getBond(j);
                if (possibleParity[ln])
                    continue;
                if ( (mv.getFlags() & 0x18) != 0) {
                    mv.setFlags(0, 0x18);
                    return mv;
                }
            }
            return null;

        }
        else { //dimesionDefined = 0
            return locateBondAccordingToPriority(mol, a, i, ctab,
                                                 possibleParity, isRingAtom,
                                                 isBridge, atomInSmallestRing);
        }
    }

    /**
     * Tries the rules in order and returns the first hit: bond to a terminal atom, non-ring
     * neighbour by atno, bridge neighbour, neighbour in the smallest ring, any neighbour by atno.
     */
    static MolBond locateBondAccordingToPriority(MoleculeGraph mol,MolAtom mola, int i,
                                                 int[][]ctab, boolean[] possibleParity,
                                                 boolean[] isRing, boolean[] isBridge,
                                                 int[] atomInSmallestRing){
        Object tmpAtno = null;
        MolBond mv = locateBondToTerminal(mol, mola, ctab[i],possibleParity);
        if (mv != null)
        {
            return mv;
        }
        mv = locateBondBasedOnAtno(mol, mola, i, ctab[i], possibleParity,isRing, true);
        if (mv != null) {
            return mv;
        }
        mv = locateBridgeBond(mol, mola, ctab[i],  possibleParity, isBridge);
        if (mv != null) {
            return mv;
        }
        mv = locateSmallestRingBond(mol,mola,ctab[i],possibleParity,atomInSmallestRing);
        if (mv != null) {
            return mv;
        }
        mv = locateBondBasedOnAtno(mol, mola, i, ctab[i], possibleParity,isRing, false);
        return mv;
    }

    /**
     * Among single bonds, a neighbour with atno 1 or 111 is returned at once; otherwise a
     * terminal-looking non-candidate with the lowest atno other than carbon is preferred, and the
     * last terminal-looking carbon is the fallback.
     */
    static MolBond locateBondToTerminal(MoleculeGraph mol,MolAtom mola,int[] ctabLine,
                                            boolean[] possibleParity) {
            int terminalAtom = 99999;
            int tatnoindex = -1;
            int methatnoindex = -1;
            for (int n = 0; n < ctabLine.length; n++) {
                MolAtom mn = (MolAtom)mola.getLigand(n);
                int type = mola.getBond(n).getType();
                int atno = mn.getAtno();
                int ln = ctabLine[n];
                if (type != 1)
                    continue;
                else {
                    if (atno == 1 || atno == 111)
                        return mola.getBond(n);
                    else if (atno == 6) {
                        if (!possibleParity[ln] && seemsTerminal(mn)) {
                            methatnoindex = n;
                        }
                    }
                    else if (!possibleParity[ln] && atno < terminalAtom &&
                             seemsTerminal(mn)) {
                        terminalAtom = atno;
                        tatnoindex = n;
                    }
                }
            }
            int rv = (tatnoindex != -1) ? tatnoindex : methatnoindex;
            return (rv != -1) ? mola.getBond(rv) : null;
        }

    /**
     * Counts ligands that are not hydrogen, the centre included, so a methyl carbon bonded only to
     * the centre and hydrogens gives 1 and counts as terminal.
     */
    static boolean seemsTerminal(MolAtom mn) {
        int chainedAtoms = 0;
        for (int j = 0; j < mn.getEdgeCount(); j++) {
            MolAtom mp = (MolAtom)mn.getLigand(j);
            int atnop = mp.getAtno();
            if (atnop != 1)
                chainedAtoms++;
        }
        return chainedAtoms < 2;
    }

    static boolean isTerminal(MolAtom ma) {
        return (ma.getEdgeCount() == 1) ? true : false;
    }

    /**
     * Picks a single bond to a non-candidate neighbour, ring neighbours excluded when heteroes is
     * set: the lowest atno other than carbon wins, otherwise the last remaining eligible
     * neighbour.
     */
    static MolBond locateBondBasedOnAtno(MoleculeGraph mol, MolAtom mola,
                                            int i,int[] ctabLine,
                                            boolean[] possibleParity,
                                            boolean[] isRing, boolean heteroes) {
            int intelligentAtom = 99999;
            int iatnoindex = -1;
            int methatnoindex = -1;
            for (int n = 0; n < ctabLine.length; n++) {
                MolAtom mn = (MolAtom)mola.getLigand(n);
                int type = mola.getBond(n).getType();
                int atno = mn.getAtno();
                int ln = ctabLine[n];
                if (possibleParity[ln] || type != 1 ||
                    (heteroes && isRing[ln]))
                    continue;
                else {
                    if (atno != 6 && atno < intelligentAtom) {
                        intelligentAtom = atno;
                        iatnoindex = n;
                    } else
                        methatnoindex = n;
                }
            }
            int rv = (iatnoindex != -1) ? iatnoindex : methatnoindex;
            return (rv != -1) ? mola.getBond(rv) : null;
    }

    /**
     * First single bond to a non-candidate neighbour marked as a bridge, or null.
     */
    static MolBond locateBridgeBond(MoleculeGraph mol, MolAtom mola, int[] ctabLine,
                                           boolean[] possibleParity, boolean[] isBridge) {
            for (int n = 0; n < ctabLine.length; n++) {
                int ln = ctabLine[n];
                if (possibleParity[ln])
                   continue;
                else {
                    if (isBridge[ln]) {
                        MolBond mb = mola.getBond(n);
                        if(mb.getType() == 1)
                            return mb;
                    }
                }
            }
            return null;
    }

    /**
     * Prefers the single bond to a non-candidate with the smallest atomInSmallestRing value, which
     * is 0 for neighbours in no ring; at that size a non-carbon with the lowest atno is preferred
     * over carbon.
     */
    static MolBond locateSmallestRingBond(MoleculeGraph mol, MolAtom mola,int[] ctabLine,
                                               boolean[] possibleParity,
                                               int[] atomInSmallestRing) {
            int intelligentAtom = 99999;
            int methatnoindex = -1;
            int tatnoindex = -1;
            int atnoatsmallestr = 99999;
            for (int n = 0; n < ctabLine.length; n++) {
                int ln = ctabLine[n];
                if (possibleParity[ln])
                    continue;
                else {
                    MolAtom mn = (MolAtom)mola.getLigand(n);
                    int atno = mn.getAtno();
                    int type = mola.getBond(n).getType();
                    if(type != 1)
                        continue;
                    if (atomInSmallestRing[ln] < intelligentAtom) {
                        intelligentAtom = atomInSmallestRing[ln];
                        if (atno != 6) {
                            atnoatsmallestr = atno;
                            tatnoindex = n;
                        } else
                            methatnoindex = n;
                    } else if (atomInSmallestRing[ln] ==
                               intelligentAtom) {
                        if (atno != 6 && atno < atnoatsmallestr) {
                            atnoatsmallestr = atno;
                            tatnoindex = n;
                        } else
                            methatnoindex = n;
                    }
                }
            }
            int rv = (tatnoindex != -1) ? tatnoindex : methatnoindex;
            return (rv != -1) ? mola.getBond(rv) : null;
        }

    /**
     * Orients the bond from the atom with no stereo bits, then steps its wedge pattern until the
     * atom's local parity matches pio (48 read as 0) or stepWedge returns false; the result tells
     * whether they match.
     */
    static boolean setWedge(int index, MolBond mb, int pio, MoleculeGraph mgc,
                                         boolean []bondChanged) {
            MolAtom ma = mgc.getAtom(index);
            pio = (pio == 48) ? 0 : pio;
            mb.setFlags(0, STEREO1_MASK);
            swapBond(ma, mb, mgc.indexOf(mb), bondChanged);
            int cp = mgc.getLocalParity(index);
            int crtparity = (cp == 48) ?
                            0 : cp;
            boolean dirdefd = true;

            // step the wedge until the local parity matches
            while ( (pio != crtparity) && dirdefd) {
                dirdefd = mb.stepWedge();
                cp = mgc.getLocalParity(index);
                crtparity = (cp == 48) ?
                                0 : cp;
           }

            return (pio == crtparity);

    }

    /**
     * Position of the value in the array, or -1 when absent.
     */
    static int indexOf(int index, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == index)
                return i;
        }
        return -1;

    }

    /**
     * Hydrogen with a mass number set is not counted as hydrogen here.
     */
    static boolean isHydrogen(MoleculeGraph mgc, int i) {
        MolAtom ma = mgc.getAtom(i);
        return ma.getAtno() == 1 && ma.getMassno() == 0;
    }



    /**
     * True for a nitrogen with exactly three neighbours, itself in a ring, whose bonds are all
     * single ring bonds.
     */
    static boolean checkFixedN(MolAtom nitro, int callee, int[] btabLine,
                                      int[] ctab, boolean[] isRingAtom,
                                      boolean[] isRingBond){
        boolean fixedNitrogen = false;
        int nitrogenConCount = ctab.length;
        if (nitro.getAtno() == 7 && nitrogenConCount == 3 &&
            isRingAtom[callee]) {
            for (int i = 0; i < nitrogenConCount; i++) {
                MolBond mb = nitro.getBond(i);
                int type = mb.getType();
                if (!isRingBond[btabLine[ctab[i]]] || type != 1)
                    return fixedNitrogen;
            }
            fixedNitrogen = true;
        }
        return fixedNitrogen;
    }

    /**
     * Rejects atoms with any bond type above 2, aromatic type 4 included; a double bond is allowed
     * only on atno 15 or 16 and only to a ligand with no other bond, as in S=O with a terminal
     * oxygen.
     */
    static boolean bondParityCheck(MolAtom mola) {
    boolean isSingleChained = true;
    int atno = mola.getAtno();
    boolean phosOrSulf = (atno == 16 || atno == 15) ? true : false;
    int bondCount = mola.getBondCount();
    for (int n = 0; n < bondCount; n++) {
        int typenLig = mola.getBond(n).getType();

        if (typenLig == 2) {
            if (!phosOrSulf)
                return false;
            if (mola.getLigand(n).getEdgeCount() != 1)
                return false;
        }
        else if (typenLig > 2)
            return false;
    }
    return isSingleChained;
}

    /**
     * Compares the first length entries; length 0 or 1 gives true, though array[0] is still read.
     */
    static boolean allEquals(int[] array, int length){
        int val = array[0];
        for(int i=1;i<length;i++)
        {
            if(val!=array[i])
                return false;
        }
        return true;
    }

    /**
     * Only adds candidates, never removes them; a null array or a length mismatch leaves it
     * unchanged.
     */
    static void correctCanhaveparity(boolean[] canhaveparity, int[] parity) {
        if(canhaveparity == null || canhaveparity.length != parity.length)
            return;
        for(int i=parity.length-1;i>=0;i--)
            if(parity[i]!=0)
                canhaveparity[i] = true;
    }

    /**
     * Saves only the stereo bits (0x18) of each bond, in bond index order.
     */
    static int[] getBondFlags(MoleculeGraph mol) {
        int[] flags = new int[mol.getBondCount()];
        for (int i = 0, len = mol.getBondCount(); i < len; i++) {
            flags[i] = mol.getBond(i).getFlags() & 0x18;
        }
        return flags;
    }

    /**
     * Undoes the direction swaps recorded in changedParity and puts back the saved stereo bits;
     * the bond count must be the same as when the backup was taken.
     */
    static void restoreWedges(MoleculeGraph mol, int [] backupBondFlags, boolean[] changedParity){
            int l = backupBondFlags.length;
            for (int i = 0; i < l; i++) {
                MolBond origBond = mol.getBond(i);
                if(changedParity[i])
                    origBond.swap();
                origBond.setFlags(backupBondFlags[i], 0x18);
            }
    }

    /**
     * Marks every atom that appears in any SSSR ring of the given graph.
     */
    static boolean[] calculateIsRingAtoms(MoleculeGraph mgc) {
        boolean[] inRing = new boolean[mgc.getAtomCount()];
        int[][] wholesssr = mgc.getSSSR();
        for (int i = 0; i < wholesssr.length; i++) {
            int[] ellement = wholesssr[i];
            int l = ellement.length;
            for (int j = 0; j < l; j++) {
                inRing[ellement[j]] = true;
            }
        }
        return inRing;
    }

}
