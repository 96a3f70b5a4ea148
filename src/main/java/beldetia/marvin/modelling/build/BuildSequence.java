/*
 * Derives a fuse tree for assembling a molecule from small atom sets, then folds repeated subtrees
 * into proxies. The constructor splits the molecule into sets, each with non-anchor atoms and the
 * anchor atoms bordering them. The sets come, in this order, from FragmentLookup, SSSR rings of at
 * most ten atoms, atom-centred neighbourhoods and single bonds still uncovered. Each set becomes a
 * BuildFrag; the constructor then repeatedly drops builds whose non-anchors another build already
 * holds and joins the best-scoring pair sharing a non-anchor into a BuildFuse, until one build is
 * left. lookForProxy then walks the finished tree and swaps structurally equal subtrees for
 * ProxyBuild nodes that point to one kept copy. The nested Build classes give leaves, fuses and
 * proxies one interface and cache derived atom lists, fragment molecules and stereo lists on first
 * use.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.marvin.modelling.util.IntVector;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Clean3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import lombok.SneakyThrows;

import java.util.BitSet;
import java.util.Vector;

/**
 * Generates the build sequence (fuse tree) used for the structure synthesis
 */
public class BuildSequence {
    /* ================ Main tree of build sequences ================ */
    public Build tree;
    /* ================ Construct components ================ */
    IntSet[] atomToSetsOnly;
    /**
     * Parallel per-set tables indexed by set number: setsAtoms holds every atom of a set,
     * setsNonAnchors its non-anchor atoms and setsAnchors its bordering anchor atoms. In the sets
     * built here, setsAtoms is the other two together. atomToSetsOnly, declared just above, runs
     * the other way: from atom index to the numbers of the sets in which that atom was recorded as
     * a non-anchor, so anchor-only membership never shows up there. During the fuse phase it also
     * receives the indices of new BuildFuse entries, which come after the initial sets.
     */
    IntSet[] setsAtoms;
    IntSet[] setsAnchors;
    final IntSet[] setsNonAnchors;
    /**
     * Number of sets filled so far. Sets occupy indices 0 to setCount-1, and each phase writes a
     * new set at index setCount before incrementing it. The tables have atomct*2 rows, which
     * bounds how many sets can be created.
     */
    int setCount = 0;

    /**
     * Shows every set as three debug selections, in the order all atoms, non-anchors, anchors. The
     * parameter order is sa, nonanch, anch, and callers pass setsNonAnchors before setsAnchors to
     * match it. With a null debug it returns at once.
     */
    private void printSets(debugPrintout debug, myMolecule wholemol,
            final int setCount, IntSet[] sa, IntSet[] nonanch, IntSet[] anch) {
        if (debug == null) {
            return;
        }

        // Three slots per set: slot 3*i holds set i's atoms, 3*i+1 its non-anchors and 3*i+2 its
        // anchors. For example, set 2 uses slots 6, 7 and 8.
        String selections[] = new String[3 * setCount];
        String labels[] = new String[3 * setCount];
        for (int i = 0; i < setCount; i++) {
            selections[3 * i + 0] = U.sel(sa[i].get());
            labels[3 * i + 0] = "Set " + i + " atoms";

            selections[3 * i + 1] = U.sel(nonanch[i].get());
            labels[3 * i + 1] = "Set " + i + " non-anchors";

            selections[3 * i + 2] = U.sel(anch[i].get());
            labels[3 * i + 2] = "Set " + i + " anchors";
        }
        wholemol.placeApplets("Identified sets", selections, labels);
    }

    /**
     * Traverse the tree and place every build in a vector according to the
     * number of atoms of the module
     * @param top Root of the traversed (sub)tree
     * @param vec Builds indexed by their atom count
     * @param justBottom If this is true, the top element itself is not handled
     * @param doAdd If this is true, then we add elements to the vector
     * @param doRemove If this is true, we also remove the elements from the 
     * vector
     * @param debug Debug output, may be null
     */

    private static void traverseTree(Build top, Vector[] vec,
            boolean justBottom, boolean doAdd, boolean doRemove,
            debugPrintout debug) {
        // ==== Traverse down ====
        if (top instanceof BuildFuse) {
            if (debug != null) {
                debug.println("Traverse down");
            }
            BuildFuse bf = (BuildFuse) top;
            // Children are visited before the node itself, so a removal pass takes a whole subtree
            // out of vec. justBottom only affects the current top; the recursive calls always pass
            // false.
            traverseTree(bf.getFrag1(), vec, false, doAdd, doRemove, debug);
            traverseTree(bf.getFrag2(), vec, false, doAdd, doRemove, debug);
        }
        // ==== Add itself ====
        if (!justBottom) {
            // A build whose atom count is not below getMol().a is neither added nor removed.
            // Because vec has exactly that many slots, the early return also keeps atomCount a
            // valid index into vec.
            int atomCount = top.getAtomCount();
            if (atomCount >= top.getMol().a) {
                return;
            }
            if (vec[atomCount] == null) {
                vec[atomCount] = new Vector();
            }
            if (doAdd) {
                // Only builds whose getStereoForUnderlying list is empty become proxy candidates,
                // so a build whose projected list has entries is never shared. The call also fills
                // that build's stereoUL cache, so a later setSkipStereoCheck on it no longer
                // changes this list.
                if (top.getStereoForUnderlying().getSize() == 0) {
                    vec[atomCount].add(top);
                }
            }
            if (doRemove) {
                vec[atomCount].remove(top);
            }
            // Callers are expected to request exactly one of adding or removing. Equal flags are
            // only reported on stderr, and the pass still runs with them.
            if (doAdd == doRemove) {
                System.err.println("Warning! doAdd==doRemove.");
            }
        }
    } // ================ EOF traverseTree ================
    
    /**
     * Replaces orig in its parent fuse by a ProxyBuild that refers to base. With subst null, orig
     * is replacing itself (orig equals base) and the atom map comes from U.gen over the atom
     * count. Otherwise the map is the result of the substructure search that matched orig against
     * base. The proxy reports orig's atom, anchor and non-anchor arrays, so the parent's view of
     * its atoms stays the same.
     */
    private static void substProxy(Build orig, Build base, 
            Substructure3DSearch subst) {

        int[] inv;
        if (subst != null) {
            if (orig == base) {
                System.err.println("Warning! orig == base");
            }
            inv = subst.getResult();
        }
        else {
            if (orig != base) {
                System.err.println("Warning! orig != base");
            }
            inv = U.gen(orig.getAtomCount());
        }
        
        // Stereo checks are switched off on the kept base before the proxy is made. This only
        // affects stereo lists that base has not cached yet.
        base.setSkipStereoCheck();

        // The ProxyBuild constructor copies base's current parent, so it must run before
        // base.unlinkParent below. For a self substitution, that parent is the fuse that is about
        // to receive the proxy.
        ProxyBuild prob = new ProxyBuild(base, orig, inv,
                orig.getAtoms(), orig.getAnchAtoms(), orig.getNonAnchAtoms());
        
        Molecule origcxn = orig.getFragMol();
        Molecule basecxn = base.getFragMol();
        // This check runs before the parent's child slot is swapped. A mapping whose atoms differ
        // in element or bond count throws IndexOutOfBoundsException and leaves the parent fuse
        // still pointing at orig.
        verifyAutoeqTopology(origcxn, basecxn, inv);

        // orig must hang under a BuildFuse, or the cast fails. Both child slots are compared with
        // equals; if neither holds orig, only a consistency message is printed and the parent is
        // unchanged.
        BuildFuse befu = (BuildFuse) orig.getParent();
        base.unlinkParent();

        if (befu.getFrag1().equals(orig)) {
            befu.setFrag1(prob);
        }
        else if (befu.getFrag2().equals(orig)) {
            befu.setFrag2(prob);
        }
        else {
            System.err.println("Consistency error in proxy command substitution");
        }

    }

        /**
         * Checks that autoeq maps every atom i of fm1 to an atom of fm2 with the same atomic
         * number and the same bond count, throwing IndexOutOfBoundsException at the first
         * difference. autoeq needs at least fm1.getAtomCount() entries, each a valid atom index of
         * fm2. getFragMol gives anchors atomic number 1, so an anchor only matches another anchor
         * or a hydrogen. A fragment carbon with three bonds mapped onto one with two bonds fails.
         */
        public static void verifyAutoeqTopology(Molecule fm1, 
            Molecule fm2, int[] autoeq) {

        debugPrintout debug = CleanArgs.getDebug();
       
        for (int i = 0; i < fm1.getAtomCount(); i++) {
            MolAtom ma1 = fm1.getAtom(i);
            MolAtom ma2 = fm2.getAtom(autoeq[i]);
            if (ma1.getAtno() != ma2.getAtno()) {
                System.err.println("mapped atom type mismatch");
                throw new IndexOutOfBoundsException();
            }
            if (ma1.getBondCount() != ma2.getBondCount()) {
                System.err.println("mapped atom bond count mismatch");
                throw new IndexOutOfBoundsException();
            }
        }

    }
    
    /**
     * If a fragment is duplicated in a decendant, keep only one instance, and
     * substitute the others by a proxy command pointing to the stored one
     */
    public static void lookForProxy(Build tree) {
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.printBC("Fill frag vector");
        }
        myMolecule wholemol = tree.getMol();

        // vec[k] collects candidate builds with k atoms. traverseTree fills it for every build
        // below the root; the root itself is left out by justBottom=true.
        Vector vec[] = new Vector[wholemol.a];
        traverseTree(tree, vec, true, true, false, debug);

        if (debug != null) {
            debug.incLevel("Frag vector");
            for (int i = 0; i < vec.length; i++) {
                if (vec[i] == null) {
                    continue;
                }

                debug.printB("Size=" + i);
                String[] sa = new String[vec[i].size()];
                for (int j = 0; j < sa.length; j++) {
                    sa[j] = U.sel(((Build) vec[i].get(j)).getAtoms());
                }
                wholemol.placeApplets("Frags size=" + i, sa);

            }
            debug.decLevel();
            debug.printBC("Start tree matching");
        }

        // ==== Start search similar builds from topdown ====
        // For every size
        for (int i = vec.length - 1; i > 0; i--) {
            // Sizes are scanned from largest down, so larger equal subtrees are matched first.
            // Once a copy is replaced, its smaller descendants are taken out of vec and are not
            // matched on their own. Index 0 is never examined, and a size with a single build has
            // nothing to match.
            if (vec[i] == null || vec[i].size() <= 1) {
                continue; // unit or empty sets not examined
            }

            // A set bit marks a position in vec[i] whose build already joined an equivalence
            // group, as kept copy or as replaced one. Such builds are skipped both as i and as j.
            BitSet unmatched = new BitSet(vec[i].size());

            if (debug != null) {
                debug.printB("FragSize=" + i);
            }
            // For every frag within the size
            for (int m = 0; m < vec[i].size() - 1; m++) {
                if (unmatched.get(m)) {
                    continue;
                }
                // The i-th vec can be equivalent
                Vector eqgroup = new Vector();

                Build i_frag = (Build) vec[i].get(m);

                Molecule i_fm = i_frag.getFragMol();

                // One search object is used per i: the target is i's fragment molecule, and each
                // later build's fragment molecule is set as the query in turn, with
                // setIgnoreExactMatching(false).
                Substructure3DSearch gs = new Substructure3DSearch();
                gs.setTarget(i_fm);
                gs.setIgnoreExactMatching(false);
                
                if (debug != null) {
                    myMolecule i_tmol = new myMolecule(i_fm.findFrags()[0], null);
                    i_tmol.placeApplet("Fragment mol i");
                }

                // For every other element within the vectpor
                for (int m2 = m + 1; m2 < vec[i].size(); m2++) {
                    if (unmatched.get(m2)) {
                        continue;
                    }
                // The j-th vec can be equivalent

                    Build j_frag = (Build) vec[i].get(m2);

                    Molecule j_fm = j_frag.getFragMol();

                    gs.setQuery(j_fm);
                    if (debug != null) {
                        myMolecule j_tmol = new myMolecule(j_fm.findFrags()[0], null);
                        j_tmol.placeApplet("Fragment mol j");
                    }
                    // If equivalent
                    if (gs.findFirst()) {
                        if (debug != null) {
                            debug.incLevel("SAME: " + m + " " + m2);
                            wholemol.placeApplets("Frag i and j", new String[]{U.sel(i_frag.getAtoms()), U.sel(j_frag.getAtoms())});
                            debug.decLevel();
                        }

                        // Add to vector if it is the first
                        if (eqgroup.size() == 0) {
                            // Mark it
                            unmatched.set(m);
                            // add it
                            eqgroup.add(i_frag);
                            // self subst
                            substProxy(i_frag, i_frag, null);
                        }

                        // Add the other element
                        eqgroup.add(j_frag);
                        unmatched.set(m2);
                        // gs supplies the search result as the atom map from j's fragment atoms to
                        // i's. verifyAutoeqTopology inside substProxy throws if that map disagrees
                        // in element or bond count.
                        substProxy(j_frag, i_frag, gs);
                    } // otherwise no changes
                } // next other element

                // No build matched i, so the tree stays as it is and nothing is removed from vec.
                if (eqgroup.size() == 0) {
                    continue;
                }

                // ==== Replace the found frags ====
                if (debug != null) {
                    debug.println("Equivalent group");
                }
                // eqgroup holds the kept copy at position 0 and the replaced builds after it. Only
                // the replaced builds are taken out of vec, together with their descendants, so
                // their subtrees are not matched again. The kept copy's subtree stays eligible for
                // smaller groups.
                for (int j = 0; j < eqgroup.size(); j++) {
                    Build f = (Build) eqgroup.get(j);
                    if (debug != null) {
                        debug.incLevel("#" + j);
                        f.printout(debug, wholemol);
                        debug.decLevel();
                    }
                    if (j == 0) {
                        // noclear
                    } else {
                        traverseTree(f, vec, false, false, true, null);
                    }
                }
            } // next eqgroup

        } // next i
    } // ================= EOF lookForProxy ===================

    /**
     * Deletes set rem by moving the last set into its slot, so set indices stay dense. The last
     * set's atoms, anchors and non-anchors are copied into rem and then emptied, and
     * atomToSetsOnly entries naming the last set are renumbered to rem. For example, with setCount
     * 5 and rem 1, set 4 becomes set 1 and setCount drops to 4. An index outside 0..setCount-1 is
     * ignored.
     */
    void removeSet(int rem) {
        int last = setCount - 1;
        if (rem < 0 || rem > last) {
            return;
        }

        for (int i = 0; i < atomToSetsOnly.length; i++) {
            atomToSetsOnly[i].clear(rem);
            // Renumbering is skipped when rem is itself the last set, which only needs clearing.
            if (rem != last && atomToSetsOnly[i].contains(setCount - 1)) {
                atomToSetsOnly[i].clear(setCount - 1);
                atomToSetsOnly[i].add(rem);
            }
        }
        setsAtoms[rem].removeAll();
        setsAnchors[rem].removeAll();
        setsNonAnchors[rem].removeAll();

        if (rem != last) {
            setsAtoms[rem].add(setsAtoms[last].get());
            setsAtoms[last].removeAll();
            setsAnchors[rem].add(setsAnchors[last].get());
            setsAnchors[last].removeAll();
            setsNonAnchors[rem].add(setsNonAnchors[last].get());
            setsNonAnchors[last].removeAll();
        }

        setCount--;
    }

    /**
     * Constructor
     *  
     * Begins the recursive generation of build sequence
     */
    public BuildSequence(myMolecule wholemol, boolean doLookup) {

        // Verbose output, debug output and the optional stopper timing around the whole
        // construction do not affect the result. The stopper started here is stopped at the end of
        // the constructor.
        if (CleanArgs.doVerbose()) {
            CleanArgs.verboseInc("Build sequence generation started");
        }

        if (Clean3D.OPT_stopper_Buildsequence_construct != null) {
            Clean3D.OPT_stopper_Buildsequence_construct.start();
        }

        // ================ Initial steps ================
        debugPrintout debug = CleanArgs.getDebug();
        if (debug != null) {
            debug.printBC("Build sequence init");
        }
        Vector available;
        // available holds BuildCommand entries. Without lookup it is empty, and the
        // stored-fragment phase below adds no sets.
        if (!doLookup) {
            if (debug != null) {
                debug.println("No fragment lookup.");
            }
            available = new Vector();

        } else {
            if (debug != null) {
                debug.incLevel("Stored fragment lookup");
            }
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Fragment store lookup");
            }
            FragmentLookup fraglookup = new FragmentLookup(wholemol);
            // The order of available matters: the set built from entry i gets number i, and the
            // BuildFrag with that number later receives entry i as its other command.
            available = fraglookup.getAvailables();

            if (debug != null) {
                debug.println("Found " + available.size() + " fragments");
                for (int i = 0; i < available.size(); i++) {
                    debug.printB("FRAG " + i);
                    Build tmp = ((BuildCommand) available.get(i)).getCommand();
                    wholemol.placeApplets("Fragment", new String[]{U.sel(tmp.getAtoms()),
                                U.sel(tmp.getAnchAtoms()), U.sel(tmp.getNonAnchAtoms())},
                            new String[]{"All", "Anchor", "Non anchor"});
                }
            }

            if (debug != null) {
                debug.decLevel();
            }
        }

        // ctab gives each atom's neighbour list, and bat1/bat2 give the two end atoms of each bond
        // by bond index. atomct is taken from ctab's length.
        int ctab[][] = wholemol.getCtab();
        int bat1[] = wholemol.getBAtom1();
        int bat2[] = wholemol.getBAtom2();

        final int atomct = ctab.length;
        // Every table gets atomct*2 rows and every IntSet a capacity of atomct*2, so set numbers
        // up to atomct*2-1 can be stored. The fuse phase later appends BuildFuse indices after the
        // initial sets into the same atomToSetsOnly rows.
        atomToSetsOnly = new IntSet[atomct * 2];
        setsAtoms = new IntSet[atomct * 2];
        setsAnchors = new IntSet[atomct * 2];
        setsNonAnchors = new IntSet[atomct * 2];
        for (int i = 0; i < atomct * 2; i++) {
            atomToSetsOnly[i] = new IntSet(atomct * 2);
            setsAtoms[i] = new IntSet(atomct * 2);
            setsAnchors[i] = new IntSet(atomct * 2);
            setsNonAnchors[i] = new IntSet(atomct * 2);
        }

        // ================ Parsing molecule ================
        // ==== Add correct fragments ====
        if (debug != null) {
            debug.printB("Add found fragments");
        }
        // Stored fragments become the first sets. Only their non-anchor atoms are entered in
        // atomToSetsOnly, so an atom that is just an anchor of a stored fragment is still free for
        // the vertex phase.
        for (int i = 0; i < available.size(); i++) {
            Build tmp = ((BuildCommand) available.get(i)).getCommand();

            setsAtoms[setCount].add(tmp.getAtoms());
            setsAnchors[setCount].add(tmp.getAnchAtoms());
            setsNonAnchors[setCount].add(tmp.getNonAnchAtoms());

            int nonanchs[] = tmp.getNonAnchAtoms();
            for (int j = 0; j < nonanchs.length; j++) {
                atomToSetsOnly[nonanchs[j]].add(setCount);
            }

            setCount++;
        }
        if (debug != null) {
            printSets(debug, wholemol, setCount, setsAtoms, setsNonAnchors, setsAnchors);
        }

        // ==== Add uncatched rings ====
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Add rings");
        }
        // Each ring of wholemol.SSSR with at most ten atoms becomes a new set, unless an earlier
        // set's setsNonAnchors, from a stored fragment or an earlier ring, already contains the
        // ring's atom array.
        int rings[][] = wholemol.SSSR;
        if (debug != null) {
            debug.incLevel("Add uncovered rings");
        }
        for (int i = 0; i < rings.length; i++) {
            // Rings of more than ten atoms get no set of their own here; their atoms are left to
            // the vertex and bond phases.
            if (rings[i].length > 10) {
                continue;
            }
            if (debug != null) {
                debug.println("RING " + i);
            }

            // Check for if it was already covered
            boolean exists = false;
            for (int j = 0; j < setCount; j++) {
                if (setsNonAnchors[j].contains(rings[i])) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                if (debug != null) {
                    debug.println("Ring found in previous sets, skipping ");
                }
                continue;
            }

            // Add entire ring
            int crepos = setCount++;
            for (int k = 0; k < rings[i].length; k++) {
                int atom = rings[i][k];
                atomToSetsOnly[atom].add(crepos);
                setsAtoms[crepos].add(atom);
                setsNonAnchors[crepos].add(atom);
            }

            // Redefine anchor atoms
            boolean changed = true;
            // Closure loop, run until a pass changes nothing. Every outside neighbour of a
            // non-anchor becomes an anchor, and an anchor bonded to two or more non-anchors is
            // promoted to non-anchor and entered in atomToSetsOnly. For example, an outside atom
            // bonded to two ring atoms first becomes an anchor with connectness 2; it is then
            // promoted, and on the next pass its own outside neighbours become anchors.
            while (changed) {
                changed = false;
                // Non-anch to anchs
                for (int k = 0; k < setsNonAnchors[crepos].getWeight(); k++) {
                    int nonanchatom = setsNonAnchors[crepos].get(k);
                    for (int l = 0; l < ctab[nonanchatom].length; l++) {
                        int currneigh = ctab[nonanchatom][l];
                        // An atom already in the set, as anchor or non-anchor, is not added again.
                        if (setsAtoms[crepos].contains(currneigh)) {
                            continue;
                        }
                        setsAnchors[crepos].add(currneigh);
                        setsAtoms[crepos].add(currneigh);
                    }
                }

                // Anchors to non-anchs
                for (int k = 0; k < setsAnchors[crepos].getWeight(); k++) {
                    int anchatom = setsAnchors[crepos].get(k);
                    int connectness = 0;
                    for (int l = 0; l < ctab[anchatom].length; l++) {
                        int currneigh = ctab[anchatom][l];

                        if (!setsNonAnchors[crepos].contains(currneigh)) {
                            continue;
                        }
                        connectness++;
                    }
                    // An anchor with no non-anchor neighbour is only reported on stderr; it stays
                    // an anchor.
                    if (connectness == 0) {
                        System.err.println("Warning! Disconnected anchor!");
                    }
                    if (connectness > 1) {
                        setsAnchors[crepos].clear(anchatom);
                        setsNonAnchors[crepos].add(anchatom);
                        atomToSetsOnly[anchatom].add(crepos);
                        changed = true;
                    }
                }
            }
        } // next ring

        if (debug != null) {
            printSets(debug, wholemol, setCount, setsAtoms, setsNonAnchors, setsAnchors);
            debug.decLevel();
        }

        // ==== Vertices ====
        if (debug != null) {
            debug.incLevel("Identify other sets");
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Identify other fragments");
        }
        // Every atom that is not yet a non-anchor of any set seeds a new set grown outwards from
        // it, except a hydrogen with a single neighbour. Such leaf hydrogens end up as anchors of
        // a neighbouring set or are handled by the bond phase.
        for (int i = 0; i < atomct; i++) {
            // Atoms already in sets
            if (atomToSetsOnly[i].getWeight() != 0) {
                continue;
            }

            // Don't add alone H-s to the fuse queue
            if (wholemol.anum[i] == 1 && wholemol.ctab[i].length == 1) {
                continue;
            }

            if (debug != null) {
                debug.printBC("Set over atom " + i);
                wholemol.placeApplet("Show atom " + i, "" + i);
            }

            int crep = setCount++;

            // valence counts the seed plus every queued neighbour that is not a leaf hydrogen
            // (atomic number 1 with at most one neighbour). Expansion of further heavy atoms stops
            // once valence reaches 4.
            int valence = 1;
            atomToSetsOnly[i].add(crep);
            setsAtoms[crep].add(i);
            setsNonAnchors[crep].add(i);

            // Recursive atom addition
            IntSet queue = new IntSet(atomct);
            // addedhs marks queued leaf hydrogens. They are placed as anchors only, never as
            // non-anchors, and are never expanded.
            BitSet addedhs = new BitSet();

            // Initial state
            for (int j = 0; j < ctab[i].length; j++) {
                int atom = ctab[i][j];
                // All neighbours of the seed are queued, with no valence limit at this step. For
                // example, a seed with three heavy neighbours and one hydrogen ends this loop with
                // valence 4, so each heavy neighbour is stopped when it is popped.
                if (wholemol.anum[atom] == 1 && wholemol.ctab[atom].length <= 1) {
                    queue.add(atom);
                    addedhs.set(atom);
                } else {
                    valence++;
                    queue.add(atom);
                }
            }

            // Recursion
            while (queue.getWeight() > 0) {
                int atom = queue.removeLast();

                // Leaf H-s
                if (addedhs.get(atom)) {
                    if (!setsAtoms[crep].contains(atom)) {
                        setsAtoms[crep].add(atom);
                        setsAnchors[crep].add(atom);
                    }
                    continue;
                }

                // A popped atom stops growth if it is already a non-anchor of some set or if
                // valence has reached 4. It is still made a non-anchor of this set, so sets can
                // share non-anchor atoms; the fuse phase later joins sets on exactly those shared
                // atoms.
                boolean stop = false;
                if (atomToSetsOnly[atom].getWeight() != 0) {
                    stop = true;
                } else if (valence >= 4) {
                    stop = true;
                }

                atomToSetsOnly[atom].add(crep);
                setsAtoms[crep].add(atom);
                setsNonAnchors[crep].add(atom);

                // An unstopped atom queues its neighbours that are not yet non-anchors of this
                // set. Leaf hydrogens are always queued; other atoms are queued only while valence
                // is below 4, each raising it by one.
                if (!stop) {
                    for (int j = 0; j < ctab[atom].length; j++) {
                        int neigh = ctab[atom][j];
                        if (atomToSetsOnly[neigh].contains(crep)) {
                            continue;
                        }

                        if (wholemol.anum[neigh] == 1 && wholemol.ctab[neigh].length <= 1) {
                            queue.add(neigh);
                            addedhs.set(neigh);
                        } else {
                            if (valence >= 4) {
                                continue;
                            }
                            queue.add(neigh);
                            valence++;
                        }
                    }
                } // ..since stop

                // stop area
                if (stop) {
                    // A stopped atom closes the set at this point: its neighbours not yet in the
                    // set become anchors.
                    for (int j = 0; j < ctab[atom].length; j++) {
                        int neigh = ctab[atom][j];
                        if (setsAtoms[crep].contains(neigh)) {
                            continue;
                        }
                        setsAtoms[crep].add(neigh);
                        setsAnchors[crep].add(neigh);
                    }
                }

            } // next recursion step
        }

        if (debug != null) {
            printSets(debug, wholemol, setCount, setsAtoms, setsNonAnchors, setsAnchors);
            debug.decLevel();
        }

        // ==== Add remaining edges ====
        if (debug != null) {
            debug.incLevel("Add remaining single bonds");
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verbose("Add remaining single bonds");
        }
        // Every bond of the molecule is checked. A bond counts as covered when both ends are
        // non-anchors of one common set, or when one end is a hydrogen with exactly one neighbour
        // and lies in a set where the other end is a non-anchor.
        for (int i = 0; i < bat1.length; i++) {
            int atom1 = bat1[i];
            int atom2 = bat2[i];

            boolean exists = false;
            // Only if they are in the same set as non-anchors
            if (!exists) {
                // atomToSetsOnly[atom1] lists the sets where atom1 is a non-anchor, so only those
                // sets need checking for atom2.
                int at1s[] = atomToSetsOnly[atom1].get();
                for (int j = 0; j < at1s.length; j++) {
                    if (setsNonAnchors[at1s[j]].contains(atom1)
                            && setsNonAnchors[at1s[j]].contains(atom2)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists
                        && // If one is alone H and in its set
                        ((wholemol.anum[atom1] == 1 && wholemol.ctab[atom1].length == 1)
                        || (wholemol.anum[atom2] == 1 && wholemol.ctab[atom2].length == 1))) {
                    // The hydrogen is moved into atom1, so atom2 is the heavy end whose sets are
                    // searched.
                    if (wholemol.anum[atom2] == 1 && wholemol.ctab[atom2].length == 1) {
                        // swap'em
                        int tmpatom = atom2;
                        atom2 = atom1;
                        atom1 = tmpatom;
                    }
                    // atom1 is the alone H
                    int at2s[] = atomToSetsOnly[atom2].get();
                    // A set qualifies if it holds the hydrogen in any role and has atom2 as a
                    // non-anchor. For example, a hydrogen that became an anchor of its carbon's
                    // vertex set needs no set of its own.
                    for (int j = 0; j < at2s.length; j++) {
                        if (!setsAtoms[at2s[j]].contains(atom1)) {
                            continue;
                        }
                        if (!setsNonAnchors[at2s[j]].contains(atom2)) {
                            continue;
                        }
                        exists = true;
                        break;
                    }
                }
            }
            if (exists) {
                continue;
            }

            // Add yet
            int crep = setCount++;
            // An uncovered bond becomes a two-atom set: both ends are non-anchors and are entered
            // in atomToSetsOnly, and every other neighbour of either end becomes an anchor. For
            // example, a bond between x, a non-anchor only of vertex set A, and y, a non-anchor
            // only of vertex set B, becomes its own set, sharing x with A and y with B for later
            // fuses.
            atomToSetsOnly[atom1].add(crep);
            atomToSetsOnly[atom2].add(crep);

            setsAtoms[crep].add(atom1);
            setsAtoms[crep].add(atom2);
            setsNonAnchors[crep].add(atom1);
            setsNonAnchors[crep].add(atom2);

            for (int j = 0; j < ctab[atom1].length; j++) {
                int k = ctab[atom1][j];
                if (k == atom2) {
                    continue;
                }
                setsAtoms[crep].add(k);
                setsAnchors[crep].add(k);
            }
            for (int j = 0; j < ctab[atom2].length; j++) {
                int k = ctab[atom2][j];
                if (k == atom1) {
                    continue;
                }
                setsAtoms[crep].add(k);
                setsAnchors[crep].add(k);
            }
        }
        if (debug != null) {
            printSets(debug, wholemol, setCount, setsAtoms, setsNonAnchors, setsAnchors);
            debug.decLevel();
        }

        // ================ BOTTOM-UP JUNCTION ================
        // ==== Intitial sets ====
        // Construct build vector and available sets
        Vector builds = new Vector();
        // Each set becomes a BuildFrag at the same index, so builds, availSet and atomToSetsOnly
        // share one numbering. Fuses created later are appended after them. availSet marks the
        // builds still waiting to be fused.
        BitSet availSet = new BitSet(setCount);
        for (int i = 0; i < setCount; i++) {
            // The BuildFrag keeps the set's IntSet objects themselves, not copies.
            BuildFrag bf = new BuildFrag(setsAtoms[i], setsAnchors[i],
                    setsNonAnchors[i], wholemol);
            // Only the first available.size() sets came from stored fragments, so only they
            // receive a BuildCommand.
            if (i < available.size()) {
                BuildCommand bc = (BuildCommand) available.get(i);
                bf.setOtherCommand(bc);
            }
            builds.add(bf);
            availSet.set(i);
        }

        // ==== Step-by-step fuse ====
        if (debug != null) {
            debug.incLevel("Start iterative fuses");
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verboseInc("Start iterative fuses");
        }

        // setvsize counts the builds still marked in availSet. Each covered build removed lowers
        // it by one, and each fuse (two out, one in) lowers it by one; the loop ends when one is
        // left.
        int setvsize = builds.size();
        while (setvsize > 1) {
            if (debug != null) {
                debug.printHR();
                int colected[] = U.collectSets(availSet);
                String selections[] = new String[3 * colected.length];
                String labels[] = new String[3 * colected.length];
                for (int i = 0; i < colected.length; i++) {
                    Build tmpb = (Build) builds.get(colected[i]);

                    labels[3 * i + 0] = colected[i] + " set atoms";
                    labels[3 * i + 1] = " non anchors";
                    labels[3 * i + 2] = " anchors";
                    selections[3 * i + 0] = U.sel(tmpb.getAtoms());
                    selections[3 * i + 1] = U.sel(tmpb.getNonAnchAtoms());
                    selections[3 * i + 2] = U.sel(tmpb.getAnchAtoms());
                }
                wholemol.placeApplets("Set vector", selections, labels);

                debug.incLevel("Set vectors contents");
                for (int i = 0; i < builds.size(); i++) {
                    if (!availSet.get(i)) {
                        continue;
                    }

                    debug.incLevel("Element " + i);
                    debug.printBC("Element " + i);
                    ((Build) builds.get(i)).printout(debug, wholemol);
                    debug.decLevel();
                }
                debug.decLevel();
                debug.printB("Remove covereds");
            }

            // Covered builds are dropped first: if build i's non-anchors contain all of build j's
            // and i has at least as many, j leaves availSet. Of two builds with equal non-anchor
            // sets, the one met first as i removes the other, which then takes no further part.
            // The pass repeats until nothing changes.
            boolean changed = true;
            while (changed) {
                if (debug != null) {
                    debug.println("New loop");
                }
                changed = false;
                for (int i = 0; i < builds.size(); i++) {
                    if (!availSet.get(i)) {
                        continue;
                    }
                    Build bu1 = (Build) builds.get(i);
                    IntSet i_nonanch = new IntSet(bu1.getNonAnchAtoms());

                    for (int j = 0; j < builds.size(); j++) {
                        if (i == j) {
                            continue;
                        }
                        if (!availSet.get(j)) {
                            continue;
                        }
                        Build bu2 = (Build) builds.get(j);

                        // Is i holds j?
                        if (bu1.getNonAnchAtoms().length >= bu2.getNonAnchAtoms().length
                                && i_nonanch.contains(bu2.getNonAnchAtoms())) {
                            // ... yes. that means remove j
                            if (debug != null) {
                                debug.println("Set " + i + " holds set " + j);
                            }
                            availSet.clear(j);
                            // Clearing j from every atom row keeps atomToSetsOnly listing live
                            // builds only, so j can no longer be picked as a fuse partner.
                            for (int k = 0; k < atomToSetsOnly.length; k++) {
                                atomToSetsOnly[k].clear(j);
                            }
                            setvsize--;
                            changed = true;
                        }
                    }
                }

            }
            if (setvsize == 1) {
                break;
            }

            // A setvsize below 1 is reported and ends the loop; the tree is still taken from the
            // last build appended.
            if (setvsize < 1) {
                System.err.println("Error in BuildSequence; setvsize="
                        + setvsize);
                break;
            }

            // Atoms that are non-anchors of more than one live build are the only places where a
            // fuse can happen. Only pairs of builds meeting at such an atom are scored.
            IntSet trifusable = new IntSet(atomct);
            for (int i = 0; i < atomct; i++) {
                if (atomToSetsOnly[i].getWeight() > 1) {
                    trifusable.add(i);
                }
            }
            if (debug != null) {
                debug.printB("Fuse fragments");
                wholemol.placeApplet("Possible fuse atoms", U.sel(trifusable.get()));
                debug.incLevel("Arom to sets only");
                debug.Tstart();
                for (int i = 0; i < atomct; i++) {
                    debug.Trow();
                    debug.TprintBC(i);
                    String line = "";
                    int sets[] = atomToSetsOnly[i].get();
                    for (int j = 0; j < sets.length; j++) {
                        line += sets[j] + " ";
                    }
                    debug.Tprint(line);
                }
                debug.Tstop();
                debug.decLevel();
            }

            // ==== Go through trifusables ====
            int fuse1 = -1;
            int fuse2 = -1;
            int fuse1_size = -1;
            int fuse1_natomcount = -1;
            int fuse1_tct = -1;
            int fuse1_anct = -1;
            boolean fuse1_worse = false;
            // Every pair of builds sharing a trifusable atom is scored. A pair meeting at several
            // such atoms is scored several times with the same values; since an equal score never
            // replaces the stored pair, this does not change the winner.
            for (int p = 0; p < trifusable.getWeight(); p++) {
                int currat = trifusable.get(p);

                for (int p1 = 0; p1 < atomToSetsOnly[currat].getWeight(); p1++) {
                    int po1 = atomToSetsOnly[currat].get(p1);
                    Build b_1 = (Build) builds.get(po1);
                    int at1N = b_1.getAtomCount();
                    int nanchors1[] = b_1.getNonAnchAtoms();
                    int anchors1[] = b_1.getAnchAtoms();

                    for (int p2 = p1 + 1; p2 < atomToSetsOnly[currat].getWeight(); p2++) {
                        int po2 = atomToSetsOnly[currat].get(p2);
                        Build b_2 = (Build) builds.get(po2);
                        int at2N = b_2.getAtomCount();
                        int nanchors2[] = b_2.getNonAnchAtoms();
                        int anchors2[] = b_2.getAnchAtoms();

                        int notfused[] = U.and(nanchors1, nanchors2);

                        // overreplaced anchors (anchors matching non-anchors of the other)
                        int overanN = U.and(anchors1, nanchors2).length
                                + U.and(anchors2, nanchors1).length;

                        int cantN
                                = U.and(anchors1, anchors2).length;

                        // New generation
                        int toN = at1N + at2N - notfused.length;

                        // Common anchors bound to different anchor bases
                        boolean worse = false;
                        // worse is set when some atom in commonanch has different getAnchorBase
                        // results in the two builds. getAnchorBase throws if such an anchor has no
                        // base, or more than one, in either build.
                        int commonanch[] = U.and(anchors1, anchors2);
                        if (commonanch != null) {
                            for (int k = 0; k < commonanch.length; k++) {
                                int anch = commonanch[k];
                                if (b_1.getAnchorBase(anch) != b_2.getAnchorBase(anch)) {
                                    worse = true;
                                }
                            }
                        }

                        // Find which is the better
                        boolean better;
                        // Pairs are ranked in order: a longer notfused wins. On a tie, a pair with
                        // worse false beats one with worse true. With equal worse, a larger
                        // overanN wins, then a larger cantN, then a smaller toN. For example, with
                        // the same notfused length and worse flag, overanN 2 beats overanN 1
                        // whatever the toN. A pair equal on all keys does not replace the stored
                        // one, so the first one found is kept. fuse1_size -1 means no pair has
                        // been accepted yet.
                        if (fuse1_size == -1) {
                            better = true;
                        } else {
                            better = false;
                            if (notfused.length > fuse1_natomcount) {
                                better = true;
                            } else {
                                // Pairs without anchors of different bases are preferred
                                if (notfused.length == fuse1_natomcount) {
                                    if (!worse && fuse1_worse) {
                                        better = true;

                                    } else {
                                        if (worse == fuse1_worse) {
                                            if (overanN > fuse1_tct) {
                                                better = true;
                                            } else if (overanN == fuse1_tct
                                                    && cantN > fuse1_anct) {
                                                better = true;
                                            } else if (overanN == fuse1_tct
                                                    && cantN == fuse1_anct
                                                    && toN < fuse1_size) {
                                                {
                                                    better = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Even a better pair is rejected when a non-anchor of b_1 outside notfused
                        // is bonded to a non-anchor of b_2 outside notfused. A rejected first
                        // candidate leaves fuse1_size at -1, so the next candidate is again taken
                        // as better.
                        if (better) {
                            // Reject if a non-fused non-anchor of the first set
                            // is bonded to a non-fused non-anchor of the second
                            for (int l = 0; better && l < nanchors1.length; l++) {
                                if (U.contains(notfused, nanchors1[l])) {
                                    continue;
                                }
                                // Check if it is linked to nonanch(2)
                                for (int mm = 0; better && mm < wholemol.ctab[nanchors1[l]].length; mm++) {
                                    int nlink = wholemol.ctab[nanchors1[l]][mm];
                                    if (U.contains(notfused, nlink)) {
                                        continue;
                                    }
                                    if (U.contains(nanchors2, nlink)) {
                                        better = false;
                                    }
                                }
                            }
                        }

                        if (better) {
                            fuse1 = po1;
                            fuse2 = po2;
                            fuse1_size = toN;
                            fuse1_natomcount = notfused.length;
                            fuse1_tct = overanN;
                            fuse1_anct = cantN;
                            fuse1_worse = worse;
                        }

                    } // next p2
                } // next p1

            } // next p

            // At least one pair must have been accepted by this point; otherwise fuse1 is still -1
            // and builds.get throws.
            Build f1 = (Build) builds.get(fuse1);
            Build f2 = (Build) builds.get(fuse2);

            if (debug != null) {
                debug.println("Best: " + fuse1 + " " + fuse2);
                debug.println("Best size: " + fuse1_size);
                debug.println("Best fuse atom count: " + fuse1_natomcount);
                debug.incLevel("Constructing new fuse");
            }

            // ==== New fuse ====
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Fuse frags " + fuse1 + " " + fuse2);
            }
            // The BuildFuse constructor may rebuild its children when f1 and f2 share anchors with
            // different bases, so the new fuse's children need not be f1 and f2 themselves.
            BuildFuse newbf = new BuildFuse(f1, f2);

            if (debug != null) {
                debug.decLevel();
            }

            // The fuse takes the next index after all existing builds, so fuse indices keep
            // growing even though setvsize shrinks.
            int newfuse_ptr = builds.size();
            builds.add(newbf);

            // Atoms of the new fuse
            int aa[] = newbf.getAtoms();
            int na[] = newbf.getNonAnchAtoms();

            // Adjust current sets
            setvsize--;
            availSet.clear(fuse1);
            availSet.clear(fuse2);
            availSet.set(newfuse_ptr);

            // Adjust atomASets structure
            for (int i = 0; i < aa.length; i++) {
                // fuse1 and fuse2 are removed from every atom of the fuse, and the fuse's own
                // index is added to its non-anchors only. An atom then becomes trifusable again
                // once another live build also has it as a non-anchor.
                atomToSetsOnly[aa[i]].clear(fuse1);
                atomToSetsOnly[aa[i]].clear(fuse2);
            }

            for (int i = 0; i < na.length; i++) {
                atomToSetsOnly[na[i]].add(newfuse_ptr);
            }

            if (debug != null) {
                debug.incLevel("New fragment");
                newbf.printout(debug, wholemol);
                debug.decLevel();
            }
        }

        if (debug != null) {
            debug.decLevel();
        }
        if (CleanArgs.doVerbose()) {
            CleanArgs.verboseDec("Done");
        }

        // ================ Save last element ================
        this.tree = (Build) builds.get(builds.size() - 1);
        // The last build appended to builds, which is the final fuse when any fuse was made, is
        // kept as the tree before proxies are sought.
        if (debug != null) {
            debug.incLevel("Final tree");
            tree.printout(debug, wholemol);
            debug.decLevel();
            debug.incLevel("Look for proxy");
        }
        // lookForProxy rewrites child links below the root in place; the root object itself is
        // kept.
        lookForProxy(tree);

        if (debug != null) {
            debug.decLevel();
            debug.incLevel("Final tree");
            tree.printout(debug, wholemol);
            debug.decLevel();
        }

        if (Clean3D.OPT_stopper_Buildsequence_construct != null) {
            Clean3D.OPT_stopper_Buildsequence_construct.stop();
        }

        if (CleanArgs.doVerbose()) {
            CleanArgs.verboseDec("Build sequence constructed.");

        }
    } // ================= EOF constructor ===================

    public Build getTree() {
        return tree;
    }

    /**
     * Common base of the tree nodes. Subclasses provide the atom lists, and this class adds
     * derived data built lazily and cached: stereo criteria lists projected onto the build's
     * atoms, a standalone fragment Molecule used for substructure matching, and the parent link
     * that lookForProxy follows and rewrites.
     */
    public abstract static class Build {
        // Set it true if there is any chiral atom

        boolean hasChiral = false;
        boolean hasChiralDecided = false;
        /**
         * When set before the stereo lists are first requested, both lists are built empty. Lists
         * already cached are not rebuilt.
         */
        boolean skipStereoCheck = false;
        private StereoCriteriaList stereo = null;
        private StereoCriteriaList stereoUL = null;
        private Molecule cxnmolecule = null;
        /**
         * Parent fuse of this build; null for the root and for a build detached by unlinkParent.
         */
        private Build parent = null;

        public abstract int[] getAtoms();

        public abstract int[] getAnchAtoms();

        public abstract int[] getNonAnchAtoms();

        /**
         * Maps a molecule atom index to its position in getAtoms(). getFragMol treats -1 as an
         * atom outside the build.
         */
        public abstract int[] getAtomsInv();

        public abstract int getAtomCount();

        public abstract myMolecule getMol();

        public abstract void printout(debugPrintout debug, myMolecule wholemol);

        public boolean isConsistencyOK() {
            // By default everything is OK
            return true;
        }

        public boolean hasChiralAtom() {
            if (!hasChiralDecided) {
                hasChiralDecided = true;
                hasChiral = true;
            }
            return hasChiral;
        }

        public void setSkipStereoCheck() {
            skipStereoCheck = true;
        }


        @SneakyThrows
        public StereoCriteriaList getStereoForUnderlying() {
            if (stereoUL == null) {

                debugPrintout debug = CleanArgs.getDebug();

                if (skipStereoCheck) {
                    if (debug != null) {
                        debug.println("Skip stereo checks, so construct empty list");
                    }
                    stereoUL = new StereoCriteriaList(0);
                } else {
                    if (debug != null) {
                        debug.incLevel("Constructing projected StereoCriteriaList");
                    }

                    StereoCriteriaList wholearray;
                    wholearray = getMol().stereo;
                    
                    
                        // The inverse map is cloned because the subclasses return their cached
                        // atomsInv array, and writing -1 into it directly would change that cache.
                        // For example, with inv[7]=2 and atom 7 an anchor, only the copy gets
                        // inv[7]=-1, so the projection treats atom 7 like an atom outside the
                        // build.
                        int inv[] = getAtomsInv().clone();
                        int anchs[] = getAnchAtoms();
                        for (int i = 0; i < anchs.length; i++) {
                            inv[anchs[i]] = -1;
                        }
                        this.stereoUL = wholearray.cloneWithProjection(inv, debug);
                    
                    if (debug != null) {
                        debug.decLevel();
                    }
                }
            }
            return stereoUL;
        }

        /**
         * Same as getStereoForUnderlying, but anchors are not masked in the map passed to the
         * projection. The result is cached separately in stereo and is empty when stereo checks
         * are skipped.
         */
        public StereoCriteriaList getStereoCriteriaList()
                throws CloneNotSupportedException {
            if (stereo == null) {

                debugPrintout debug = CleanArgs.getDebug();

                if (skipStereoCheck) {
                    if (debug != null) {
                        debug.println("Skip stereo checks, so construct empty list");
                    }
                    stereo = new StereoCriteriaList(0);

                } else {
                    if (debug != null) {
                        debug.incLevel("Constructing projected StereoCriteriaList");
                    }

                    StereoCriteriaList wholearray = getMol().stereo;
                    
                        int inv[] = getAtomsInv().clone();
                        int anchs[] = getAnchAtoms();
                        
                        this.stereo = wholearray.cloneWithProjection(inv, debug);
                    
                    if (debug != null) {
                        debug.decLevel();
                    }
                }
            }
            return stereo;
        }

        /**
         * Returns the single non-anchor neighbour that is anchor anch's base. For a fuse,
         * neighbours in resolvedOA and partners across a ghost bond are not counted. It throws
         * IndexOutOfBoundsException when anch is not an anchor, when two neighbours qualify, or
         * when none does. For example, anchor 7 bonded to non-anchors 3 and 9 fails, unless 9 is
         * in resolvedOA or 7-9 is a ghost bond; then 3 is returned.
         */
        public int getAnchorBase(int anch) {
            int atomOA[] = null;
            BuildFuse bf = null;
            if (this instanceof BuildFuse) {
                bf = (BuildFuse) this;
                atomOA = bf.getResolvedOA();
            }

            int ctab[][] = getMol().ctab;
            if (!U.contains(getAnchAtoms(), anch)) {
                System.err.println("Given atom is not anchor");
                throw new IndexOutOfBoundsException();
            }
            int th = -1;
            for (int m = 0; m < ctab[anch].length; m++) {
                if (U.contains(getNonAnchAtoms(), ctab[anch][m])
                        && (atomOA == null || !U.contains(atomOA, ctab[anch][m]))
                        && (bf == null || !bf.isGhostBond(anch, ctab[anch][m]))) {
                    if (th != -1) {
                        debugPrintout debug = CleanArgs.getDebug();
                        if (debug != null) {
                            debug.printBC("ERROR: Multiple anchor bases");
                            debug.println("Anchor: " + anch);
                            debug.println("Found bases: " + th + ", " + ctab[anch][m]);

                            debug.printHR();
                            debug.printHR();
                            this.printout(debug, this.getMol());
                        }

                        System.err.println("Multiple anchor bases");
                        throw new IndexOutOfBoundsException();
                    }
                    th = ctab[anch][m];
                }
            }
            if (th != -1) {
                return th;
            }

            System.err.println("Disconnected anchor");
            throw new IndexOutOfBoundsException("Disconnected anchor");
        }

        /**
         * Builds a standalone Molecule once: atom k corresponds to getAtoms()[k], and every anchor
         * gets atomic number 1, so anchors compare equal whatever their real element. Only bonds
         * with both ends in the build are copied, except bonds joining two anchors.
         */
        public Molecule getFragMol() {
            if (cxnmolecule == null) {
                debugPrintout debug = CleanArgs.getDebug();
                if (debug != null) {
                    debug.printBC("Constructing fragment molecule");
                }

                cxnmolecule = new Molecule();

                int atoms[] = getAtoms();
                myMolecule wholemol = getMol();

                int atomsinv[] = getAtomsInv();

                // Determining the anchors
                BitSet anchs = U.createSets(getAnchAtoms(), wholemol.a);

                for (int i = 0; i < atoms.length; i++) {
                    int atno = atoms[i];
                    int type = anchs.get(atno) ? 1 : wholemol.anum[atno];
                    MolAtom ma = new MolAtom(type);
                    cxnmolecule.add(ma);
                }

                for (int i = 0; i < wholemol.bat[0].length; i++) {
                    int atno1 = wholemol.bat[0][i];
                    int atno2 = wholemol.bat[1][i];
                    int invatno1 = atomsinv[atno1];
                    int invatno2 = atomsinv[atno2];
                    // getAtomsInv gives -1 for an atom outside the build, so bonds leaving the
                    // build are skipped.
                    if (invatno1 == -1 || invatno2 == -1) {
                        continue;
                    }
                    // Avoid bonds between to anchor atoms
                    if (anchs.get(atno1) && anchs.get(atno2)) {
                        // Skipping anchor-anchor bonds means each anchor keeps only its bonds to
                        // non-anchors of the build, which also affects the bond counts compared in
                        // verifyAutoeqTopology.
                        continue;
                    }

                    MolAtom ma1 = cxnmolecule.getAtom(invatno1);
                    MolAtom ma2 = cxnmolecule.getAtom(invatno2);

                    // Map the internal bond order to the MolBond order
                    int order = 1;
                    // Bond orders read from wholemol are translated to MolBond orders: 3 becomes
                    // 4, 4 becomes 2, 6 becomes 3, and any other value becomes 1.
                    switch (wholemol.getBondOrder(i)) {
                        case 3:
                            order = 4;
                            break;
                        case 4:
                            order = 2;
                            break;
                        case 6:
                            order = 3;
                            break;
                    }
                    MolBond bond = new MolBond(ma1, ma2, order);

                    cxnmolecule.add(bond);
                }

            }
            return cxnmolecule;
        }

        public Build getParent() {
            return parent;
        }

        public void unlinkParent() {
            parent = null;
        }

        /**
         * A parent may be set only once; a second call throws UnsupportedOperationException. The
         * fuse constructors re-parent existing builds through setParentForced instead.
         */
        public void setParent(Build parent1) {
            if (parent != null) {
                System.err.println("WARNING! Parent should set only once!");
                throw new UnsupportedOperationException();
            }
            parent = parent1;
        }

        /**
         * Overwrites any existing parent without a check.
         */
        public void setParentForced(Build parent1) {
            parent = parent1;
        }
    }

    /**
     * Leaf build over fixed atom arrays, kept as given. It can carry a BuildCommand, like
     * BuildFrag.
     */
    public static class SimpleBuild extends Build {

        private int atoms[];
        private int anch[];
        private int nanch[];
        private int atomsInv[] = null;
        private int atomct;

        private myMolecule mol;
        BuildCommand otherCommand = null;

        public BuildCommand getOtherCommand() {
            return otherCommand;
        }

        public void setOtherCommand(BuildCommand otherCommand) {
            this.otherCommand = otherCommand;
        }

        public SimpleBuild(int atoms[], int anch[], int nanch[], myMolecule wholemol) {
            this.atoms = atoms;
            this.anch = anch;
            this.nanch = nanch;
            this.mol = wholemol;
            atomct = atoms.length;
        }

        public int[] getAtoms() {
            return atoms;
        }

        public int[] getAnchAtoms() {
            return this.anch;
        }

        public int[] getNonAnchAtoms() {
            return nanch;
        }

        /**
         * The inverse is built once, from getAtoms() and getMol().a, and then reused.
         */
        public int[] getAtomsInv() {
            if (this.atomsInv == null) {
                this.atomsInv = U.genInverse(this.getAtoms(), this.getMol().a);
            }
            return atomsInv;
        }

        public int getAtomCount() {
            return atomct;
        }

        public myMolecule getMol() {
            return mol;
        }

        public void printout(debugPrintout debug, myMolecule wholemol) {
            debug.printB("Simple build");
            debug.println("Atoms:");
            debug.printVector(getAtoms());
            debug.println("Anchors:");
            debug.printVector(getAnchAtoms());
            debug.println("Non-Anchors:");
            debug.printVector(getNonAnchAtoms());
            if (wholemol != null) {
                wholemol.placeApplets(
                        "Fragment atoms",
                        new String[]{
                            U.sel(getAtoms()),
                            U.sel(getNonAnchAtoms()),
                            U.sel(getAnchAtoms())
                        }, new String[]{"Total atoms", "Non-anchors", "Anchors"});

            }
        }
    }

    /**
     * Stands in the tree for a build found equal to base. It reports orig's atom, anchor and
     * non-anchor arrays, takes its molecule from base, and keeps in atomperm the map that
     * substProxy passed in. printout also prints the base build.
     */
    public static class ProxyBuild extends Build {

        private int atoms[];
        private int anch[];
        private int nanch[];
        private int atomsInv[] = null;
        private int atomperm[] = null;
        private int atomct;

        public int[] getAtomperm() {
            return atomperm;
        }

        private myMolecule mol;
        private Build base = null;
        private Build orig = null;

        public Build getBase() {
            return base;
        }

        public Build getOrig() {
            return orig;
        }

        public ProxyBuild(Build base, Build orig, int atomperm[],
                int atoms[], int anch[], int nanch[]) {
            this.atoms = atoms;
            this.anch = anch;
            this.nanch = nanch;
            this.mol = base.getMol();
            atomct = atoms.length;
            this.atomperm = atomperm;
            this.base = base;
            // The proxy adopts base's parent at construction. If base has already been unlinked,
            // as after a self substitution, the proxy starts with no parent.
            this.setParent(base.getParent());
            this.orig = orig;
        }

        public int[] getAtoms() {
            return atoms;
        }

        public int[] getAnchAtoms() {
            return this.anch;
        }

        public int[] getNonAnchAtoms() {
            return nanch;
        }

        public int[] getAtomsInv() {
            if (this.atomsInv == null) {
                this.atomsInv = U.genInverse(this.getAtoms(), this.getMol().a);
            }
            return atomsInv;
        }

        public int getAtomCount() {
            return atomct;
        }

        public myMolecule getMol() {
            return mol;
        }

        public void printout(debugPrintout debug, myMolecule wholemol) {
            debug.printB("Proxy build");
            debug.println("Atoms:");
            debug.printVector(getAtoms());
            debug.println("Anchors:");
            debug.printVector(getAnchAtoms());
            debug.println("Non-Anchors:");
            debug.printVector(getNonAnchAtoms());
            debug.println("Atom permutation:");
            debug.printVector(getAtomperm());

            if (wholemol != null) {
                wholemol.placeApplets(
                        "Fragment atoms",
                        new String[]{
                            U.sel(getAtoms()),
                            U.sel(getNonAnchAtoms()),
                            U.sel(getAnchAtoms())
                        }, new String[]{"Total atoms", "Non-anchors", "Anchors"});
            }
            debug.incLevel("Base build");
            this.getBase().printout(debug, wholemol);
            debug.decLevel();
        }
    }

    /**
     * Inner tree node joining two builds. Its atoms, non-anchors, anchors and fuse atoms are
     * derived from the children on first request and cached; setFrag1 and setFrag2 do not refresh
     * these caches. resolvedOA lists shared anchors with different bases in the two children,
     * which this fuse treats as non-anchors. ghostBonds lists bonds from an anchor of one child to
     * a non-anchor of the other, and getAnchorBase ignores them.
     */
    public static class BuildFuse extends Build {

        Build frag1, frag2;
        int atoms[] = null;
        int anchors[] = null;
        int fuseatoms[] = null;
        int anchors1[] = null;
        int anchors2[] = null;
        int nonAnchors[] = null;
        private myMolecule wholemol = null;
        private int atomsInv[] = null;
        BuildFuse redirect = null;
        /** If it is not null, it contains the anchors which are 
         * not discrete
         */
        int resolvedOA[] = null;

        /**
         * Such bonds are added to the connection table in such a way that
         * the second element shares some atom in common with the first frag
         * and others with the second. 
         */
        int ghostBonds[][] = null;

        public myMolecule getMol() {
            return wholemol;
        }

        public int[] getAtomsInv() {
            if (this.atomsInv == null) {
                this.atomsInv = U.genInverse(this.getAtoms(), this.getMol().a);
            }
            return atomsInv;
        }

        public void setFrag1(Build frag1) {
            this.frag1 = frag1;
        }

        public void setFrag2(Build frag2) {
            this.frag2 = frag2;
        }

        public Build getFrag1() {
            return frag1;
        }

        public Build getFrag2() {
            return frag2;
        }

        /**
         * Non-anchors present in both children, that is, the atoms on which the two children
         * overlap.
         */
        public int[] getFuseAtoms() {
            if (fuseatoms == null) {
                IntVector iv = new IntVector();
                int anchs1[] = frag1.getNonAnchAtoms();
                int anchs2[] = frag2.getNonAnchAtoms();
                for (int i = 0; i < anchs1.length; i++) {
                    if (U.contains(anchs2, anchs1[i])) {
                        iv.add(anchs1[i]);
                    }
                }
                fuseatoms = iv.get();
            }
            return fuseatoms;
        }

        /**
         * The children's non-anchor lists, combined through U.appendUnique, plus resolvedOA when
         * present, so resolved overlapping anchors count as non-anchors of the fuse.
         */
        public int[] getNonAnchAtoms() {
            if (nonAnchors == null) {
                nonAnchors = U.appendUnique(frag1.getNonAnchAtoms(), frag2.getNonAnchAtoms());
                if (resolvedOA != null) {
                    nonAnchors = U.appendUnique(nonAnchors, resolvedOA);
                }
            }
            return nonAnchors;
        }

        /**
         * An anchor of either child stays an anchor of the fuse unless the other child has it as a
         * non-anchor or it is a resolved overlapping anchor. For example, if frag1's anchors are
         * {5, 8} and frag2 has 5 as a non-anchor, only 8 is kept from frag1. The final loop
         * rechecks that no resolved anchor remains and throws if one does.
         */
        public int[] getAnchAtoms() {
            if (anchors == null) {
                IntVector iv = new IntVector();
                int nana1[] = frag1.getNonAnchAtoms();
                int nana2[] = frag2.getNonAnchAtoms();
                int anchs1[] = frag1.getAnchAtoms();
                int anchs2[] = frag2.getAnchAtoms();

                for (int i = 0; i < anchs1.length; i++) {
                    if (U.contains(nana2, anchs1[i])) {
                        continue;
                    }
                    // OA check is needed
                    // a. if it is non anchored, its the same
                    // b. if it is OA-checked, it is the same
                    // c. if it is OA not-checked, but it is non anchored in the
                    // other side, then *different* non anchor base
                    // d. OA is not-checked and anchored at the other side too
                    // *equivalent* non-anchor base
                    if (isAResolvedOA(anchs1[i])) {
                        continue;
                    }
                    iv.add(anchs1[i]);
                }
                for (int i = 0; i < anchs2.length; i++) {
                    if (U.contains(nana1, anchs2[i])) {
                        continue;
                    }
                    if (isAResolvedOA(anchs2[i])) {
                        continue;
                    }
                    iv.add(anchs2[i]);
                }
                anchors = iv.get();
                for (int k = 0; k < anchors.length; k++) {
                    if (isAResolvedOA(anchors[k])) {
                        System.err.println("ERROR! Inconsistency in getAnchAtoms()");
                        throw new IndexOutOfBoundsException();
                    }
                }
            }
            return anchors;
        }

        /**
         * frag1's anchors that appear anywhere among frag2's atoms; getAnc2 is the mirror case.
         * Both lists are cached in anchors1 and anchors2.
         */
        public int[] getAnc1() {
            if (anchors1 == null) {
                IntVector iv1 = new IntVector();
                int frag2atoms[] = frag2.getAtoms();
                int anchs1[] = frag1.getAnchAtoms();
                for (int i = 0; i < anchs1.length; i++) {
                    int curr = anchs1[i];
                    if (U.contains(frag2atoms, curr)) {
                        iv1.add(curr);
                    }
                }
                anchors1 = iv1.get();
            }
            return anchors1;
        }

        public int[] getAnc2() {
            if (anchors2 == null) {
                IntVector iv2 = new IntVector();
                int frag1atoms[] = frag1.getAtoms();
                int anchs2[] = frag2.getAnchAtoms();
                for (int i = 0; i < anchs2.length; i++) {
                    int curr = anchs2[i];
                    if (U.contains(frag1atoms, curr)) {
                        iv2.add(curr);
                    }
                }
                anchors2 = iv2.get();
            }
            return anchors2;
        }

        /**
         * Recomputes, without caching, the shared anchors with differing bases, skipping those
         * already in resolvedOA.
         */
        int[] getOverlappingAnchors() {
            return calcOverlappingAnchors(this.getFrag1(),
                    this.getFrag2(), this.resolvedOA);
        }

        /**
         * Calculates between pre-fused substructures if there are anchors which
         * are inter-linked
         */
        public static int[][] calcGhsotBonds(Build frag1, Build frag2) {
            // Collects pairs {anchor, neighbour} where an anchor of one fragment, not itself an
            // atom of the other fragment, is bonded to a non-anchor of the other that is not also
            // a non-anchor of its own fragment. For frag1's anchors every such neighbour is
            // recorded; for frag2's anchors the inner loop stops after the first. Returns null
            // when no pair is found.
            IntSet anchs1 = new IntSet(frag1.getAnchAtoms());
            IntSet anchs2 = new IntSet(frag2.getAnchAtoms());

            Vector ghsotls = null;

            IntSet nanchs1 = new IntSet(frag1.getNonAnchAtoms());
            IntSet nanchs2 = new IntSet(frag2.getNonAnchAtoms());

            myMolecule wholemol = frag1.getMol();
            for (int i = 0; i < anchs1.getWeight(); i++) {
                int atom1 = anchs1.get(i);
                // Atoms belonging to both frags
                if (anchs2.contains(atom1) || nanchs2.contains(atom1)) {
                    continue;
                }

                //Find anchors of frag1 bonding to nanch of frag2
                int ct[] = wholemol.ctab[atom1];
                for (int xx = 0; xx < ct.length; xx++) {
                    int curr = ct[xx];
                    if (nanchs2.contains(curr)) {
                        if (nanchs1.contains(curr)) {
                            continue;
                        }
                        if (ghsotls == null) {
                            ghsotls = new Vector();
                        }
                        ghsotls.add(new int[]{atom1, curr});
                    }
                }
            }

            for (int i = 0; i < anchs2.getWeight(); i++) {
                int atom1 = anchs2.get(i);
                // Atoms belonging to both frags
                if (anchs1.contains(atom1) || nanchs1.contains(atom1)) {
                    continue;
                }

                //Find anchors of frag2 bonding to nanch of frag1
                int ct[] = wholemol.ctab[atom1];
                for (int xx = 0; xx < ct.length; xx++) {
                    int curr = ct[xx];
                    if (nanchs1.contains(curr)) {
                        if (nanchs2.contains(curr)) {
                            continue;
                        }
                        if (ghsotls == null) {
                            ghsotls = new Vector();
                        }
                        ghsotls.add(new int[]{atom1, curr});
                        break;
                    }
                }
            }

            if (ghsotls == null) {
                return null;
            }
            int retv[][] = new int[ghsotls.size()][];
            for (int i = 0; i < retv.length; i++) {
                retv[i] = (int[]) ghsotls.get(i);
            }
            return retv;
        }

        /**
         * Pairs are unordered: {a, b} matches both (a, b) and (b, a). A null table contains no
         * ghost bonds.
         */
        public static boolean isGhostBond(int atm1, int atm2, int ghostBonds[][]) {
            if (ghostBonds == null) {
                return false;
            }

            for (int i = 0; i < ghostBonds.length; i++) {
                if (ghostBonds[i][0] == atm1 && ghostBonds[i][1] == atm2) {
                    return true;
                }
                if (ghostBonds[i][0] == atm2 && ghostBonds[i][1] == atm1) {
                    return true;
                }
            }
            return false;
        }

        public boolean isGhostBond(int atm1, int atm2) {
            return isGhostBond(atm1, atm2, this.getGhostBonds());
        }

        /**
         * Returns the list of the non-discrete anchors
         * inOA = overlapping anchors
         */
        public static int[] calcOverlappingAnchors(Build frag1, Build frag2, int inOA[]) {
            // Returns the anchors present in both fragments whose getAnchorBase differs between
            // them, leaving out those already in inOA. getAnchorBase throws if such an anchor has
            // no base, or several, in either fragment.
            IntSet anch1 = new IntSet(frag1.getAnchAtoms());
            IntSet anch2 = new IntSet(frag2.getAnchAtoms());

            BitSet OA = new BitSet();

            for (int i = 0; i < anch1.getWeight(); i++) {
                int curr = anch1.get(i);
                if (inOA != null && U.contains(inOA, curr)) {
                    continue;
                }

                if (anch2.contains(curr)
                        && (frag1.getAnchorBase(curr)
                        != frag2.getAnchorBase(curr))) {
                    OA.set(curr);
                }
            }

            int elements[] = U.collectSets(OA);
            return elements;
        }

        /**
         * Repeatedly finds an anchor shared by both children that borders a different non-anchor
         * in each; m1 and m2 keep the last such neighbour found. It resolves that anchor by fusing
         * each child with a helper BuildFrag built from the anchor and its bases in that child.
         * The children are replaced by these two fuses, and the search restarts on them until no
         * such anchor is left.
         */
        void checkOverlappingAnchors(Build frag1, Build frag2) {
            // Make a plus frag1 and a plus frag2 for every overlapping anchor
            // i: new frag1 + frag 2
            //   ii: new frag2 + new (frag1+frag2)
            // NEVER USE THE NEW FRAGMENTS IN THE LEFT SIDE OF AN EQUATION
            boolean changed = true;
            while (changed) {
                changed = false;

                IntSet anchs1 = new IntSet(frag1.getAnchAtoms());
                IntSet anchs2 = new IntSet(frag2.getAnchAtoms());

                IntSet nanchs1 = new IntSet(frag1.getNonAnchAtoms());
                IntSet nanchs2 = new IntSet(frag2.getNonAnchAtoms());

                debugPrintout debug = CleanArgs.getDebug();

                for (int i = 0; i < anchs1.getWeight() && !changed; i++) {
                    int curr = anchs1.get(i);
                    if (!anchs2.contains(curr)) {
                        continue;
                    }

                    int m1 = -1;
                    int m2 = -1;

                    for (int k = 0; k < wholemol.ctab[curr].length; k++) {
                        if (nanchs1.contains(wholemol.ctab[curr][k])) {
                            m1 = wholemol.ctab[curr][k];
                        }
                        if (nanchs2.contains(wholemol.ctab[curr][k])) {
                            m2 = wholemol.ctab[curr][k];
                        }
                    }

                    // Equal m1 and m2, including both being -1, mean the anchor has no distinct
                    // bases and needs no helper.
                    if (m1 == m2) {
                        continue;
                    }

                    System.err.println("Overlapping anchors!" + curr);
                    if (debug != null) {
                        debug.printBC("Overlapping anchors: " + curr);
                    }
                    BitSet pf1 = new BitSet();
                    BitSet pf2 = new BitSet();
                    pf1.set(curr);
                    pf2.set(curr);
                    IntSet n1ans = new IntSet(frag1.getNonAnchAtoms());
                    IntSet n2ans = new IntSet(frag2.getNonAnchAtoms());
                    for (int k = 0; k < wholemol.ctab[curr].length; k++) {
                        if (n1ans.contains(wholemol.ctab[curr][k])) {
                            pf1.set(wholemol.ctab[curr][k]);
                        }
                        if (n2ans.contains(wholemol.ctab[curr][k])) {
                            pf2.set(wholemol.ctab[curr][k]);
                        }
                    }

                    if (debug != null) {
                        debug.println("Bases1: ");
                        debug.printVector(U.collectSets(pf1));
                        debug.println("Bases2: ");
                        debug.printVector(U.collectSets(pf2));
                    }

                    // Each helper starts, through the closure constructor, from curr plus its
                    // bases in that child as non-anchors.
                    BuildFrag hf1 = new BuildFrag(
                            new IntSet(wholemol.a, U.collectSets(pf1)), wholemol);

                    BuildFrag hf2 = new BuildFrag(
                            new IntSet(wholemol.a, U.collectSets(pf2)), wholemol);

                    // Add overlapping anchors
                    boolean addall = true;
                    // Grows hf1 by turning into non-anchors those of frag1's anchors that hf1
                    // holds as anchors but with a base different from frag1's, repeating until
                    // none is added. hf2 is grown the same way against frag2 below.
                    while (addall) {
                        addall = false;
                        for (int j = 0; j < anchs1.getWeight(); j++) {
                            int curr_anl = anchs1.get(j);
                            if (!hf1.getAnchSet().contains(curr_anl)) {
                                continue;
                            }
                            if (hf1.getAnchorBase(curr_anl) == frag1.getAnchorBase(curr_anl)) {
                                continue;
                            }

                            hf1.addAtom(anchs1.get(j));
                            addall = true;
                            if (debug != null) {
                                debug.println("Add to hf1: " + anchs1.get(j));
                            }
                        }
                    }

                    addall = true;
                    while (addall) {
                        addall = false;
                        for (int j = 0; j < anchs2.getWeight(); j++) {
                            int curr_anl = anchs2.get(j);
                            if (!hf2.getAnchSet().contains(curr_anl)) {
                                continue;
                            }
                            if (hf2.getAnchorBase(curr_anl) == frag2.getAnchorBase(curr_anl)) {
                                continue;
                            }
                            hf2.addAtom(anchs2.get(j));
                            addall = true;
                            if (debug != null) {
                                debug.println("Add to hf2: " + anchs2.get(j));
                            }
                        }
                    }

                    if (debug != null) {
                        debug.incLevel("Frag1");
                        frag1.printout(debug, wholemol);
                        debug.decLevel();

                        debug.incLevel("HF1");
                        hf1.printout(debug, wholemol);
                        debug.decLevel();

                        debug.incLevel("Frag2");
                        frag2.printout(debug, wholemol);
                        debug.decLevel();

                        debug.incLevel("HF2");
                        hf2.printout(debug, wholemol);
                        debug.decLevel();
                    }
                    System.err.print("    HF1.anchors = ");
                    for (int k = 0; k < hf1.getAnchAtoms().length; k++) {
                        System.err.print(hf1.getAnchAtoms()[k] + " ");
                    }
                    System.err.println();
                    System.err.print("    HF1.nanchs   = ");
                    for (int k = 0; k < hf1.getNonAnchAtoms().length; k++) {
                        System.err.print(hf1.getNonAnchAtoms()[k] + " ");
                    }

                    System.err.println();
                    System.err.print("    frag1.anchors = ");
                    for (int k = 0; k < frag1.getAnchAtoms().length; k++) {
                        System.err.print(frag1.getAnchAtoms()[k] + " ");
                    }
                    System.err.println();

                    System.err.println("Create fuse1");
                    // new BuildFuse runs its own overlap handling here as well, so each helper
                    // fuse may itself become a chain.
                    Build fu1 = (Build) (new BuildFuse(frag1, hf1));
                    System.err.println("Returned.");
                    System.err.println("Create fuse2");
                    Build fu2 = (Build) (new BuildFuse(frag2, hf2));
                    System.err.println("Returned.");

                    changed = true;
                    frag1 = fu1;
                    this.frag1 = frag1;
                    this.frag1.setParentForced(this);
                    frag2 = fu2;
                    this.frag2 = frag2;
                    this.frag2.setParentForced(this);

                    // Only the anchors1 and anchors2 caches are cleared after the children change;
                    // the other caches of this fuse are left as they are.
                    anchors1 = null;
                    anchors2 = null;

                }
            }

        }

        public BuildFuse getRedirect() {
            return redirect;
        }

        /** Consistency terminator method:
         * It checks if all resolved OA atoms are in fact non-discrete
         */
        public void setResolvedOA(int oa[]) {
            // Stores oa, then checks that each entry has different anchor bases in frag1 and
            // frag2, throwing IndexOutOfBoundsException at the first that does not. frag1 and
            // frag2 must already be set.
            resolvedOA = oa;
            // Check if they are really OA-s
            for (int i = 0; i < oa.length; i++) {
                int curr = oa[i];
                if (frag1.getAnchorBase(curr) == frag2.getAnchorBase(curr)) {
                    System.err.println("ERROR! Inconsistency in setResolvedOA()");
                    throw new IndexOutOfBoundsException();
                }
            }
        }

        public int[] getResolvedOA() {
            return resolvedOA;
        }

        public boolean isAResolvedOA(int anch) {
            if (resolvedOA == null) {
                return false;
            }
            return U.contains(resolvedOA, anch);
        }

        public void setGhostBonds(int[][] gb) {
            ghostBonds = gb;
        }

        public int[][] getGhostBonds() {
            return ghostBonds;
        }

        /**
         * Both builds must come from the same myMolecule object. Without a resolvedOA, shared
         * anchors with different bases are looked for; if there are none, the two builds become
         * the children directly. Otherwise the overlap is resolved by a chain: a fuse of both
         * builds with those anchors resolved, then one more fuse per overlapping atom with a
         * one-atom BuildFrag, and this fuse adopts the children of the last link. For overlap
         * {12}: tmp = fuse(frag1, frag2, [12]), then tmp = fuse(tmp, frag{12}), so the children
         * are that first fuse and frag{12}.
         */
        public BuildFuse(Build frag1, Build frag2, int resolvedOA[]) {
            this.wholemol = frag1.getMol();
            this.resolvedOA = resolvedOA;
            debugPrintout debug = CleanArgs.getDebug();
            if (debug != null) {
                debug.printBC("FragFrag fuse init");
                wholemol.placeApplets(
                        "descriptors ",
                        new String[]{
                            U.sel(frag1.getNonAnchAtoms()),
                            U.sel(frag1.getAnchAtoms()),
                            U.sel(frag1.getAtoms()),
                            U.sel(frag2.getNonAnchAtoms()),
                            U.sel(frag2.getAnchAtoms()),
                            U.sel(frag2.getAtoms())
                        },
                        new String[]{"Frag1 non anchors",
                            "Frag1 anchors",
                            "Frag1 atoms",
                            "Frag2 non anchors",
                            "Frag2 anchors",
                            "Frag2 atoms"});
            }

            if (frag1.getMol() != frag2.getMol()) {
                System.err.println(
                        "Inconsystency error: frag1.getMol() != frag2.getMol()");
                throw new UnsupportedOperationException();
            }

            // Find overlapping anchors
            int overlapping[] = null;

            // A non-empty resolvedOA means the caller has already settled the overlap, so
            // overlapping stays null and the builds are adopted as children directly.
            if (resolvedOA == null || resolvedOA.length == 0) {
                if (debug != null) {
                    debug.println("Check overlapping anchors");
                }

                overlapping = calcOverlappingAnchors(frag1, frag2, null);
            }

            if (overlapping == null || overlapping.length == 0) {
                if (debug != null) {
                    debug.println("No overlapping anchors or they are resolved");
                }
                // setParentForced is used because the builds may already have a parent from an
                // earlier or temporary fuse.
                this.frag1 = frag1;
                this.frag1.setParentForced(this);
                this.frag2 = frag2;
                this.frag2.setParentForced(this);

            } else {

                if (debug != null) {
                    wholemol.placeApplet("Overlapping anchors",
                            U.sel(overlapping));

                    debug.printVector(overlapping);

                }

                if (debug != null) {
                    debug.incLevel("Construct OA fuse");
                }

                // The recursive call passes a non-empty resolvedOA, so it does not recompute the
                // overlap. Its getNonAnchAtoms adds those anchors as non-anchors, and its
                // getAnchAtoms leaves them out.
                BuildFuse tmpfuse = new BuildFuse(frag1, frag2, overlapping);

                if (debug != null) {
                    debug.decLevel();
                }

                if (debug != null) {
                    debug.println("Iterative add single atoms");
                }
                for (int i = 0; i < overlapping.length; i++) {

                    if (debug != null) {
                        debug.incLevel("Add atom " + overlapping[i]);
                        debug.println("Construct atom fragment");
                    }
                    // The one-atom fragment has the overlapping atom as its non-anchor and its
                    // neighbours as anchors, so fusing it in makes that atom a non-anchor of the
                    // chain.
                    BuildFrag tmpatomfrag
                            = new BuildFrag(new IntSet(new int[]{overlapping[i]}), getMol());

                    if (debug != null) {
                        debug.println("Construct fuse");
                    }
                    tmpfuse = new BuildFuse(tmpfuse, tmpatomfrag);

                    if (debug != null) {
                        debug.decLevel();
                    }
                }
                // Only the last link's two children are taken over and re-parented to this fuse;
                // the temporary tmpfuse objects themselves are not kept.
                this.frag1 = tmpfuse.getFrag1();
                this.frag1.setParentForced(this);
                this.frag2 = tmpfuse.getFrag2();
                this.frag2.setParentForced(this);

            }

            // Check ghost bonds
            int gb[][] = calcGhsotBonds(this.getFrag1(), this.getFrag2());
            // Ghost bonds are computed on the final children and stored only when there is at
            // least one. getAnchorBase on this fuse then ignores them.
            if (gb != null && gb.length > 0) {
                this.setGhostBonds(gb);
                if (debug != null) {
                    String selections[] = new String[gb.length];
                    for (int i = 0; i < gb.length; i++) {
                        selections[i] = U.sel(gb[i]);
                    }
                    wholemol.placeApplets("Ghost bonds", selections);
                }
            }


            // Every remaining anchor is checked through getAnchorBase, which throws when the
            // anchor has no base, or more than one, among this fuse's non-anchors.
            int anchs[] = this.getAnchAtoms();
            int nanchs[] = this.getNonAnchAtoms();
            for (int i = 0; i < anchs.length; i++) {
                if (!U.contains(nanchs, this.getAnchorBase(anchs[i]))) {
                    System.err.println(
                            "Consistency error in BuildFuse: anchor base not a member");
                    throw new IndexOutOfBoundsException();
                }
            }

            if (debug != null) {
                String[] sa = new String[]{
                    U.sel(getAtoms()),
                    U.sel(getAnchAtoms()),
                    U.sel(getNonAnchAtoms()),
                    U.sel(getFuseAtoms()),
                    U.sel(getFrag1().getAtoms()),
                    U.sel(getFrag2().getAtoms())
                };
                String[] laba = new String[]{
                    "Atoms", "Anchors", "Non Anchors",
                    "Fuse Atoms", "Frag1atoms", "Frag2Atoms"
                };
                this.getMol().placeApplets("Fuse tables", sa, laba);
            }
        }

        /**
         * Plain fuse with no pre-resolved overlapping anchors.
         */
        public BuildFuse(Build frag1, Build frag2) {
            this(frag1, frag2, null);
        }

        /**
         * frag1's atoms first, then frag2's atoms combined through U.appendUnique; cached like the
         * other derived lists.
         */
        public int[] getAtoms() {
            if (atoms == null) {
                atoms = frag1.getAtoms();
                int[] atoms2 = frag2.getAtoms();
                atoms = U.appendUnique(atoms, atoms2);
            }
            return atoms;
        }

        public int getAtomCount() {
            if (atoms == null) {
                atoms = getAtoms();
            }
            return atoms.length;
        }

        public void printout(debugPrintout debug, myMolecule wholemol) {
            debug.printB("FUSE build");

            debug.println("Resulting atoms:");
            debug.printVector(getAtoms());
            debug.println("Common atoms overlap:");
            debug.printVector(getFuseAtoms());
            debug.println("Remain anchors:");
            debug.printVector(getAnchAtoms());
            debug.println("anchors1:");
            debug.printVector(getAnc1());
            debug.println("anchors2:");
            debug.printVector(getAnc2());
            if (resolvedOA != null) {
                debug.println("Resolved OA");
                debug.printVector(resolvedOA);
            }
            if (ghostBonds != null) {
                debug.println("Ghost bonds present.");
            }

            if (wholemol != null) {
                wholemol.placeApplets("Atoms",
                        new String[]{
                            U.sel(getAtoms()),
                            U.sel(getNonAnchAtoms()),
                            U.sel(getFuseAtoms()),
                            U.sel(getAnchAtoms()),
                            U.sel(getAnc1()),
                            U.sel(getAnc2())
                        }, new String[]{
                            "Total",
                            "Non anchors",
                            "Fuse",
                            "Remaining anch",
                            "Anch1", "Anch2"});

                if (ghostBonds != null && ghostBonds.length > 0) {
                    final String[] selections = new String[ghostBonds.length];
                    for (int i = 0; i < ghostBonds.length; i++) {
                        selections[i] = U.sel(ghostBonds[i]);
                    }
                    this.getMol().placeApplets("Ghost bonds", selections);
                }
            }

            // The children are printed as nested HTML list items, so the debug page mirrors the
            // tree's structure.
            debug.print("<UL><LI>");
            frag1.printout(debug, wholemol);
            debug.print("<LI>");

            frag2.printout(debug, wholemol);
            debug.print("</UL>");
        }
    }

    /**
     * Leaf build over IntSets held by reference, so the set tables of BuildSequence and this build
     * share the same objects. It never updates atomToSetsOnly.
     */
    public static class BuildFrag extends Build {

        IntSet atoms;
        IntSet anchors;
        IntSet nonanchors;
        BuildCommand otherCommand = null;
        private myMolecule wholemol = null;
        private int atomsInv[] = null;

        public myMolecule getMol() {
            return wholemol;
        }

        /**
         * The inverse is cached on first use; a later addAtom does not refresh it.
         */
        public int[] getAtomsInv() {
            if (this.atomsInv == null) {
                this.atomsInv = U.genInverse(this.getAtoms(), this.getMol().a);
            }
            return atomsInv;
        }

        /**
         * Same anchor closure as the ring phase: neighbours of non-anchors outside the build
         * become anchors, and anchors bonded to two or more non-anchors become non-anchors,
         * repeated until a pass changes nothing. For the one-atom fragment {12}, the first pass
         * makes each neighbour of 12 an anchor; each borders only one non-anchor, so the loop
         * ends.
         */
        void addAndCheckAnchors() {
            int ctab[][] = wholemol.ctab;
            boolean changed = true;
            while (changed) {
                changed = false;

                // Non-anch to anchs
                for (int k = 0; k < nonanchors.getWeight(); k++) {
                    int nonanchatom = nonanchors.get(k);
                    for (int l = 0; l < ctab[nonanchatom].length; l++) {
                        int currneigh = ctab[nonanchatom][l];
                        if (atoms.contains(currneigh)) {
                            continue;
                        }
                        anchors.add(currneigh);
                        atoms.add(currneigh);
                    }
                }

                // Anchors to non-anchs
                for (int k = 0; k < anchors.getWeight(); k++) {
                    int anchatom = anchors.get(k);
                    int connectness = 0;
                    for (int l = 0; l < ctab[anchatom].length; l++) {
                        int currneigh = ctab[anchatom][l];
                        if (!nonanchors.contains(currneigh)) {
                            continue;
                        }
                        connectness++;
                    }
                    if (connectness == 0) {
                        System.err.println("Warning! Disconnected anchor!");
                    }
                    if (connectness > 1) {
                        anchors.clear(anchatom);
                        nonanchors.add(anchatom);
                        changed = true;
                    }
                }
            }
        }

        /**
         * Starts from the given non-anchors, keeping that IntSet object itself, and derives the
         * anchors through addAndCheckAnchors.
         */
        public BuildFrag(IntSet nonanch, myMolecule wholemol) {
            this.atoms = new IntSet(wholemol.a, nonanch.get());
            this.anchors = new IntSet(wholemol.a);
            this.nonanchors = nonanch;
            this.wholemol = wholemol;

            addAndCheckAnchors();
        }

        /**
         * Makes atom a non-anchor and drops it from the anchors, then reruns the closure, which
         * can add new anchors around it and promote further atoms.
         */
        public void addAtom(int atom) {
            atoms.add(atom);
            nonanchors.add(atom);
            anchors.clear(atom);

            addAndCheckAnchors();
        }

        /**
         * Takes the three sets as they are, without running the anchor closure, so the caller has
         * to pass consistent sets, as the set phases of BuildSequence build them.
         */
        public BuildFrag(IntSet atoms, IntSet anchors, IntSet nonanchors,
                myMolecule wholemol) {
            this.atoms = atoms;
            this.anchors = anchors;
            this.nonanchors = nonanchors;
            this.wholemol = wholemol;

            new IntSet(4);
        }

        public int[] getAtoms() {
            return atoms.get();
        }

        public int[] getAnchAtoms() {
            return anchors.get();
        }

        public IntSet getAnchSet() {
            return anchors;
        }

        public int[] getNonAnchAtoms() {
            return nonanchors.get();
        }

        /**
         * Counts all atoms of the build, anchors included.
         */
        public int getAtomCount() {
            return atoms.getWeight();
        }

        public void printout(debugPrintout debug, myMolecule wholemol) {
            debug.printB("Fragment build");
            debug.println("Atoms:");
            debug.printVector(getAtoms());
            debug.println("Anchors:");
            debug.printVector(getAnchAtoms());
            debug.println("Non-Anchors:");
            debug.printVector(getNonAnchAtoms());
            if (wholemol != null) {
                wholemol.placeApplets(
                        "Fragment atoms",
                        new String[]{
                            U.sel(getAtoms()),
                            U.sel(getNonAnchAtoms()),
                            U.sel(getAnchAtoms())
                        }, new String[]{"Total atoms", "Non-anchors", "Anchors"});

            }
        }

        public BuildCommand getOtherCommand() {
            return otherCommand;
        }

        public void setOtherCommand(BuildCommand otherCommand) {
            this.otherCommand = otherCommand;
        }
    }
}
// EOF BuildSequence
