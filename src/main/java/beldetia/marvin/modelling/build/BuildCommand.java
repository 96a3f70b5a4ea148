/*
 * Generates, checks and hands out 3D conformer coordinates for one fragment of a molecule, as one
 * node in a tree of build commands. A subclass supplies invokeBuild, which reports each batch
 * through registerCoordinates and optionally registerEnergies. build() calls fetchCoordinates,
 * which loops pass by pass. Each pass takes a batch from the surplus raw pool or from a new build,
 * and may also use a one-time clean-based fallback or MD on pooled problem conformers. The batch
 * then goes through steric and stereo checks, optional optimization and duplicate removal before
 * it joins the retained list. Up to expectedConformers retained entries are then dispensed into
 * lastCoordinates and appended to coordinates. When nothing valid was ever produced, build()
 * creates a replacement command and delegates every later call to it; progress monitors and
 * cancellers are pushed down to subtrees.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.MultiConformerImpl;
import beldetia.marvin.modelling.struc.Multiconformer;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.Substructure3DSearch;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntSet;
import beldetia.marvin.modelling.util.IntVector;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.ProgressTools;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import lombok.SneakyThrows;

import java.util.BitSet;
import java.util.Vector;

/**
 * Instances keep mutable state across calls, including pools, counters, the retained list and the
 * accumulated output, so one instance serves one fragment's build sequence and its calls are order
 * dependent.
 */
public abstract class BuildCommand {

    /**
     * Result codes used both for this command's state and for what invokeBuild and tryFastFallback
     * return; getStateString maps 0 to 3 back to their names.
     */
    public static final int STATE_CREATED = 0;
    public static final int STATE_SUCCES = 1;
    public static final int STATE_FAIL = 2;
    public static final int STATE_CANCEL = 3;
    /**
     * pm is the monitor handed in by the caller. ownpm is the last slot of the fork made from it
     * in setProgressMonitor, and the other slots go to the subtrees.
     */
    private ProgressMonitor pm = null;
    private ProgressMonitor ownpm = null;
    /**
     * Kept parallel to subtrees: addSubtree appends a weight of 1 for each child, so index i here
     * is the weight of subtrees.get(i).
     */
    private Vector subtreeWeights = new Vector();
    /**
     * Weight of this node's own slot when pm is forked; it is placed after all subtree weights.
     */
    private double ownWeight;
    private SimpleCanceller canceller = null;

    /**
     * Only read when getFragment creates the cached Fragment, so changing it after the fragment
     * exists does not affect that fragment.
     */
    private boolean useHBonds = false;

    public void setUseHBonds(boolean b) {
        useHBonds = b;
    }


    Vector subtrees = new Vector();
    private BuildCommand parentCommand = null;


    /**
     * A second call prints an error but still replaces the stored parent.
     */
    protected void setParentCommand(BuildCommand parentCommand) {
        if (this.parentCommand != null) {
            System.err.println("ERROR! Reinvoking setParentCommand()");
        }
        this.parentCommand = parentCommand;
    }

    public BuildCommand getParentCommand() {
        return parentCommand;
    }


    /**
     * Appends the child and its default weight together so the two vectors stay index aligned for
     * setProgressMonitor.
     */
    protected void addSubtree(BuildCommand bc) {
        subtrees.add(bc);
        subtreeWeights.add(Double.valueOf(1));
    }

    void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    abstract void initProgressMonitor();

    abstract myMolecule getOrigMol();

    abstract BuildSequence.Build getCommand();

    /**
     * -1 until build() first runs; then 1 when getCommand() is a BuildSequence.ProxyBuild,
     * otherwise 0. fetchCoordinates compares it against STATE_SUCCES, which is also 1, to decide
     * whether reported energies must be verified.
     */
    private int proxyState = -1;

    private int state = STATE_CREATED;

    /**
     * Result of the most recent invokeBuild or tryFastFallback. fetchCoordinates only calls
     * invokeBuild again while this is CREATED or SUCCES, so after a FAIL later passes can only
     * draw on the raw pool or MD.
     */
    private int stateLastInvokeBuild = STATE_CREATED;

    /**
     * optimizationLimit is passed to the steric check and to the optimization after MD.
     * optimizationLimitForOptAll is used only when build is asked to optimize all conformers.
     * minrmsd and confeqmaxediff are the thresholds for duplicate detection.
     */
    private double optimizationLimit = 0.01;
    private double optimizationLimitForOptAll = 0.001;
    private double minrmsd = 0.1;
    private double confeqmaxediff = 10.0;

    /**
     * Created lazily by getFragment and then reused; every energy, steric, MD and duplicate call
     * goes through this one object.
     */
    Fragment fragment = null;
    /**
     * Hold the batch reported during the current pass of the fetch loop. Both are cleared at the
     * top of each pass, and registerCoordinates and registerEnergies refuse to overwrite a
     * non-null value.
     */
    private double[][][] lastReportedCoordinates = null;
    private double[] lastReportedEnergies = null;
    /**
     * skipAfterChecks and skipProxBlenEqCheck are cleared at the start of every pass, so a
     * subclass must set them again during each invokeBuild. skipStereoCheck is never cleared here
     * and stays in force once set.
     */
    private boolean skipAfterChecks = false;
    private boolean skipStereoCheck = false;
    private boolean skipProxBlenEqCheck = false;

    /**
     * Makes doAfterChecks_0 skip the steric check and makes fetchCoordinates skip duplicate
     * removal for the current pass.
     */
    public void doSkipProxBlenEqCheck() {
        skipProxBlenEqCheck = true;

        debugPrintout dr = CleanArgs.getDebug();
        if (dr != null) {
            dr.printB("Set doSkipProx....");
        }
    }


    /**
     * Cached by getGSSS; built once from the fragment molecule and the stereo criteria seen at
     * that first call.
     */
    Substructure3DSearch gSSS = null;

    /**
     * Counts MD runs made by fetchCoordinates. Once it exceeds mdcountBeforeFallback, the next MD
     * request fails the build instead.
     */
    int mdcount = 0;


    /**
     * fallbackToOld is the number of successful but fruitless invokeBuild calls tolerated before
     * failing. falsesBeforeMD is how many calls may pass before MD on the pools starts even after
     * successful builds. mdcountBeforeFallback caps MD runs.
     */
    int fallbackToOld = 200;
    int falsesBeforeMD = 10;
    int mdcountBeforeFallback = 20;

    /**
     * Set inside fetchCoordinates or build and consumed by build: requestFallback leads to a
     * direct fragment build, and requestRebuildProxy leads to rebuilding the proxy's original
     * command.
     */
    boolean requestFallback = false;
    boolean requestRebuildProxy = false;

    /**
     * canFallFAST allows a single tryFastFallback when a build fails with nothing retained.
     * fallFastOccured records that it happened, and from then on invokeBuild is not called.
     */
    public boolean canFallFAST = false;
    public boolean fallFastOccured = false;

    /**
     * Both count invokeBuild calls and are reset to 0 whenever the retained list is non-empty
     * after a pass. The first is compared with fallbackToOld and the second with falsesBeforeMD.
     */
    int invokeBuildCallCounter = 0;
    int invokeBuildCallCounterMD = 0;

    /**
     * Once non-null, build skips its own fetch and forwards every call to this command, copying
     * its results.
     */
    BuildCommand fallbackCommand = null;

    private boolean fallbackEnabled = true;

    /**
     * A negative value means no limit. Otherwise each build call uses one unit, and a call made at
     * 0 fails at once.
     */
    private int maxBuildCounter = -1;


    public void setMinRMSD(double minrmsd) {
        this.minrmsd = minrmsd;
    }


    public void setMaxEqConfEDiff(double confeqmaxediff) {
        this.confeqmaxediff = confeqmaxediff;
    }


    public void setOptimizationLimit(double optimizationLimit) {
        this.optimizationLimit = optimizationLimit;
    }

    public double getOptimizationLimit() {
        return optimizationLimit;
    }

    public void setOptimizationLimitForOptAll(double optimizationLimitForOptAll) {
        this.optimizationLimitForOptAll = optimizationLimitForOptAll;
    }


    /**
     * The fragment is built from the original molecule plus the command's atoms and anchor atoms,
     * and the hydrogen-bond flag is applied only here.
     */
    public Fragment getFragment() {
        if (fragment == null) {
            fragment = new Fragment(getOrigMol(),
                    getCommand().getAtoms(),
                    getCommand().getAnchAtoms());
            fragment.setUseHBondsInDreiding(useHBonds);
        }
        return fragment;
    }


    /**
     * Fallback path that runs a Clean3D clean with a single default CleanParams entry on a copy of
     * the fragment molecule. On success it registers one conformer read from the cleaned atom
     * positions and returns STATE_SUCCES; a failed clean or any exception gives STATE_FAIL.
     */
    int tryFastFallback() {
        try {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("FALLBACK to S{fast}");
            }


            debugPrintout dr = CleanArgs.getDebug();
            if (dr != null && dr.getWillPrint()) {
                dr.printB("Fallback to S{fast}");
            }

            FuseBuilder.CleanParams conv = new FuseBuilder.CleanParams();
            myList cplist = new myList(10);
            cplist.add(conv);
            Clean3D c3d = new Clean3D();
            c3d.setCleanStrategy(1, cplist, dr);

            Molecule mymolcopy = getFragment().getFragMol().getOriginalMolCopy();
            mymolcopy.clonecopy(new Molecule());
            boolean nofail = false;
            long time1 = 0;
            if (dr != null) {
                dr.incLevel("Invoke clean");
                time1 = System.currentTimeMillis();
            }
            // The result flag decides everything below; coordinates are only read back when the
            // clean reports no failure.
            nofail = c3d.startClean2(cplist, null, mymolcopy);

            if (dr != null) {
                long time2 = System.currentTimeMillis();
                dr.decLevel();

                dr.println("Returned in " + (time2 - time1) + " ms. nofail=" + nofail);

            }


            if (nofail) {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Success");
                }
                // One row per atom of the cleaned copy, so the single registered conformer has as
                // many rows as that molecule has atoms.
                double[][] retCvec = new double[mymolcopy.getAtomCount()][3];
                for (int i = 0; i < retCvec.length; i++) {
                    MolAtom a = mymolcopy.getAtom(i);
                    retCvec[i][0] = a.getX();
                    retCvec[i][1] = a.getY();
                    retCvec[i][2] = a.getZ();
                }
                // If the failed build had already registered coordinates in this pass, this call
                // throws, and the catch below turns that into STATE_FAIL.
                registerCoordinates(new double[][][]{retCvec});
                return STATE_SUCCES;
            } else {
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Fail");
                }
                return STATE_FAIL;
            }
        } catch (Exception ex) {
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("Exception in falling S{fast}: " + ex.getMessage());
                return STATE_FAIL;
            }
        }
        return STATE_FAIL;
    }


    /**
     * Subclass hook for one build attempt. It returns one of the STATE_ codes and reports its
     * conformers with registerCoordinates and, if known, registerEnergies, each at most once per
     * call. It may also call doSkipAfterChecks, doSkipStereoChecks or doSkipProxBlenEqCheck for
     * the current pass.
     */
    abstract int invokeBuild(int expectedConformers)
            throws CloneNotSupportedException;


    abstract boolean hasDirectBuildChildFailed();


    /**
     * Follows the chain of fallback commands and asks the last one in the chain, so the answer
     * reflects whichever command actually builds.
     */
    protected boolean hasDirectFragmentBuildChildFailed_0() {
        if (fallbackCommand != null) {
            return fallbackCommand.hasDirectFragmentBuildChildFailed_0();
        } else {
            return hasDirectBuildChildFailed();
        }
    }


    /**
     * Each pass of the fetch loop allows one registration; a second call in the same pass prints a
     * warning and throws UnsupportedOperationException.
     */
    protected void registerCoordinates(double[][][] c) {
        if (lastReportedCoordinates != null) {
            System.err.println("WARNING: Multiple invocation of registerCoordinates()");
            throw new UnsupportedOperationException();
        }
        lastReportedCoordinates = c;
    }

    /**
     * Also once per pass. When coordinates are already registered, the energy count must equal the
     * conformer count, for example 4 coordinate sets need 4 energies, otherwise this throws.
     */
    protected void registerEnergies(double[] e) {
        if (lastReportedEnergies != null) {
            System.err.println("WARNING: Multiple invocation of registerEnergies()");
            throw new UnsupportedOperationException();
        }
        lastReportedEnergies = e;

        if (lastReportedCoordinates != null &&
                lastReportedCoordinates.length != lastReportedEnergies.length) {
            System.err.println("WARNING: Reported coordinate and energy count and mismatch.");
            throw new UnsupportedOperationException();
        }
    }


    protected void doSkipAfterChecks() {
        skipAfterChecks = true;
    }


    protected void doSkipStereoChecks() {
        skipStereoCheck = true;
    }


    public StereoCriteriaList getStereoForUnderlying() {

        return getCommand().getStereoForUnderlying();
    }


    public StereoCriteriaList getStereoCriteriaList()
            throws CloneNotSupportedException {
        return getCommand().getStereoCriteriaList();
    }


    /**
     * Builds, once, a 3D substructure search of the fragment molecule against itself, with
     * geometry constraints honoured. Every atom named in any stereo criterion is marked as a
     * high-priority query atom. doAfterChecks_0 walks its matches as alternative atom numberings
     * of a conformer.
     */
    private Substructure3DSearch getGSSS()
            throws CloneNotSupportedException {
        if (gSSS == null) {
            gSSS = new Substructure3DSearch();
            Molecule m = getFragment().getFragMol().getOriginalMolCopy();
            gSSS.setMolecules(m, m);
            gSSS.setIgnoreExactMatching(false);
            gSSS.setIgnoreGeometryConstraints(false);
            // Atoms listed by several criteria are set only once in the BitSet, so duplicates
            // collapse before U.collectSets.
            BitSet bs = new BitSet();
            StereoCriteriaList scl = getStereoCriteriaList();
            int sz = scl.getSize();
            for (int i = 0; i < sz; i++) {
                int[] alist = scl.get(i).getInvolvedAtoms();
                for (int j = 0; j < alist.length; j++) {
                    bs.set(alist[j]);
                }
            }
            gSSS.setHighPriorityQueryAtoms(U.collectSets(bs));
        }
        return gSSS;
    }


    /**
     * Validates every conformer in c and returns the indexes of those with no steric flag and a
     * passed stereo check, sorted by ascending Dreiding energy. It returns null when none pass or
     * when a cancel is seen. When an automorphic renumbering is what made the stereo check pass,
     * c[confid] is replaced in place by the renumbered rows. With fpp set, conformers that pass
     * stereo but carry steric flags are added to the proximity or bond-length pool.
     */
    int[] doAfterChecks_0(final BuildSequence.Build b, final double[][][] c,
                          final Vector pool, boolean fpp,
                          debugPrintout pri)
            throws CloneNotSupportedException {
        // c must contain at least one conformer, since c[0] is read directly.
        int confcount = c.length;
        int atnum = c[0].length;
        final double[] confEnergies = new double[c.length];
        final boolean[] stereoFailed = new boolean[c.length];
        int[] sterics = new int[c.length];

        Fragment frag = getFragment();
        myMolecule fmol = frag.getFragMol();
        final myMolecule emol = b.getMol();
        StereoCriteriaList scl = getStereoCriteriaList();

        IntVector validIndexes = new IntVector(confcount);

        if (pri != null) {
            pri.printBC("StereoCecks_0 ");
        }
        for (int confid = 0; confid < confcount; confid++) {
            if (pri != null) {
                pri.printHR();
                pri.printBC("Check conformer " + confid + "/" + confcount);
            }
            // Cancellation here sets STATE_FAIL rather than STATE_CANCEL and returns null, which
            // the caller treats like an empty result.
            if (CleanArgs.cleanCanceller != null && CleanArgs.cleanCanceller.isCancelled()) {
                setState(STATE_FAIL);
                return null;
            }

            if (!skipProxBlenEqCheck) {

                // A result of 0 means no problem found; non-zero values are bit flags that the
                // pool routing below inspects.
                sterics[confid] = frag.checkSteric(c[confid], pool, optimizationLimit, true, pri, null);

            } else {
                sterics[confid] = 0;
                if (pri != null) {
                    pri.println("Skip steric check");
                }
            }

            // The energy is taken from the coordinates as built, before any renumbering below, and
            // it is the only key used for the final sort.
            confEnergies[confid] = frag.calcDreiding(c[confid]);


            if (!skipStereoCheck) {
                // permv[0] == -1 means no atom permutation is applied
                final int[] permv = new int[getFragment().getFragMol().a];
                permv[0] = -1;
                final int confid2 = confid;
                // The stereo check reads atom positions through this view, so trying a renumbering
                // only means filling permv, with no copy of the coordinates.
                StereoCriteriaList.coordinateQuery coq = new StereoCriteriaList.coordinateQuery() {
                    public double[] get(int i) {
                        int ii = i;
                        if (permv[0] != -1) {
                            ii = permv[i];
                        }
                        return c[confid2][ii];
                    }

                    public boolean isPlaced(int i) {
                        return true;
                    }
                };

                boolean stereofails = false;
                Substructure3DSearch gss = null;
                // The first round checks the conformer as is. After each failure the next
                // renumbering from the self-match search is loaded, and the loop ends when the
                // check passes or the search runs out, which resets permv[0] to -1.
                do {
                    stereofails = false;
                    if (permv[0] != -1) {
                        if (pri != null) {
                            pri.printB("Check permutation:");
                            pri.printVector(permv);
                        }
                        if (pri != null) {
                            pri.println("Check bonds");
                        }
                        myMolecule fragMol = getFragment().getFragMol();
                        // A renumbering is rejected if it changes the bond geometry: for each pair
                        // taken from fragMol.bat, the vectLenSquare value in the original
                        // numbering is compared with the value in the renumbered one. For example,
                        // 2.25 against 6.25 differs by 4.0, which is above 0.5 and fails.
                        for (int b1 = 0; b1 < fragMol.b; b1++) {
                            int bonda = fragMol.bat[0][b1];
                            int bondb = fragMol.bat[1][b1];
                            double len1 = V.vectLenSquare(c[confid][bonda], c[confid][bondb]);
                            len1 = Math.abs(len1 - V.vectLenSquare(c[confid][permv[bonda]], c[confid][permv[bondb]]));
                            if (len1 > 0.5) {
                                stereofails = true;
                                if (CleanArgs.doVerbose()) {
                                    CleanArgs.verbose("Invalid for bond " + b1 + " (" + bonda + "-" + bondb + ") error=" + len1);
                                }
                                if (pri != null) {
                                    pri.println("Invalid for bond " + b1 + " (" + bonda + "-" + bondb + ") error=" + len1);
                                }
                            }
                        }
                        if (pri != null) {
                            pri.println("Check done");
                        }
                    }
                    // A renumbering rejected on bonds is treated like a stereo failure, so the
                    // search simply moves on to the next match.
                    if (stereofails ||
                            !scl.checkStereo(coq, pri)) {
                        stereofails = true;
                        if (pri != null) {
                            pri.printB("Fail, try something");
                        }
                        if (CleanArgs.verboseLevel > 0) {
                            CleanArgs.verbose("Stereo check fail");
                        }
                        // The first failure starts the search for this conformer. If the search
                        // finds no match at all, the method throws instead of returning.
                        if (permv[0] == -1) {
                            gss = getGSSS();
                            gss.setQueryCoordinates(c[confid]);
                            if (!gss.findFirst()) {
                                System.err.println("ERROR in stereo check! No auto map found.");
                                throw new UnsupportedOperationException();
                            }
                            if (CleanArgs.verboseLevel > 0) {
                                CleanArgs.verbose("Set first permutation");
                            }
                            if (pri != null) {
                                pri.printB("Set first permutation");
                            }
                            // The inverse of the match is stored, so permv[i] names the source row
                            // that position i should read, which is how the coordinate view above
                            // uses it.
                            U.copyTo(permv, U.genInverse(gss.getResult()));
                        } else {
                            // Later failures continue the same search, whose query coordinates
                            // were set for this conformer on its first failure.
                            boolean pe = gss.findNext();
                            if (pe) {
                                U.copyTo(permv, U.genInverse(gss.getResult()));
                                if (CleanArgs.verboseLevel > 0) {
                                    CleanArgs.verbose("Set next permutation");
                                    ErrPrint.errPrint("permutation", permv);
                                }
                                if (pri != null) {
                                    pri.printB("Set next permutation");
                                }
                            } else {
                                permv[0] = -1;
                                if (pri != null) {
                                    pri.printB("No next permutation");
                                }
                                if (CleanArgs.verboseLevel > 0) {
                                    CleanArgs.verbose("No next permutation");
                                }
                            }
                        }
                    }
                } while (stereofails && permv[0] != -1);
                stereoFailed[confid] = stereofails;

                // Rows are shared with the old conformer array rather than copied, so the
                // replacement only reorders references.
                if (!stereoFailed[confid] && permv[0] != -1) {
                    double[][] pc = new double[c[confid].length][];
                    for (int i = 0; i < pc.length; i++) {
                        pc[i] = c[confid2][permv[i]];
                    }
                    c[confid] = pc;
                }
            } else {

                stereoFailed[confid] = false;
            }


            // Only conformers with no steric flag and no stereo failure count as valid; those in
            // the pools are not among them.
            if (sterics[confid] == 0 && !stereoFailed[confid]) {
                validIndexes.add(confid);
            }

            if (pri != null) {
                pri.println("<B>E=</B>" + confEnergies[confid] + " <B>Stereo OK=</B>" + !stereoFailed[confid]);
            }

            // steric problems with bits 0xc set go to the proximity pool, the others to the bond length pool
            if (fpp && !stereoFailed[confid] && (sterics[confid] & 0xf) != 0) {
                if ((sterics[confid] & 0xc) == 0) {
                    if (pri != null) {
                        pri.println("Add to blen pool");
                    }

                    // The pools are created on first use and keep growing across calls until
                    // fetchCoordinates removes entries one at a time for MD.
                    if (blenpool == null) {
                        blenpool = new Vector();
                    }
                    blenpool.add(c[confid]);

                } else {
                    if (pri != null) {
                        pri.println("Add to prox pool");
                    }

                    if (proximityPool == null) {
                        proximityPool = new Vector();
                    }
                    proximityPool.add(c[confid]);
                }
            }
        }
        if (pri != null) {
            pri.println("Proximity pool size=" + ((proximityPool == null) ? 0 : proximityPool.size()));
            pri.println("Blength pool size=" + ((blenpool == null) ? 0 : blenpool.size()));
        }

        // Reached when every conformer failed a check, and also when c produced no valid entry for
        // any other reason.
        if (validIndexes.size() == 0) {
            if (pri != null) {
                pri.println("All conformers has proximity or bond length error!");
            }
            return null;
        }
        int[] idxs = validIndexes.get();
        // Sorts only the index array, ordered by energy. For example, valid indexes [0,1,2] with
        // energies 5, 2 and 9 become [1,0,2].
        Optimization.quickSort(0,
                idxs.length - 1,
                new Optimization.Sortable() {
                    public boolean isGreater(int a, int b) {
                        return confEnergies[idxs[a]] > confEnergies[idxs[b]];
                    }

                    public void swap(int a, int b) {
                        int tmp = idxs[a];
                        idxs[a] = idxs[b];
                        idxs[b] = tmp;
                    }
                }
        );
        if (pri != null) {
            pri.println("Sorted index vector");
            pri.printVector(idxs);
        }
        return idxs;
    }


    /**
     * Wraps doAfterChecks_0 with the optional timing stopper and debug output. Only when debugging
     * is on does it build the list of accepted conformers in sorted order for display.
     */
    private int[] doAfterCheck(BuildSequence.Build build, double[][][] retConf, Vector pool, boolean fillprox)
            throws CloneNotSupportedException {
        if (Clean3D.OPT_stopper_Fragclean_FFFaftercheck != null) {
            Clean3D.OPT_stopper_Fragclean_FFFaftercheck.start();
        }

        debugPrintout pri = CleanArgs.getDebug();
        if (pri != null) {
            pri.incLevel("After checks");
            pri.println("Fill prox pool: " + fillprox);
            pri.printBC("Proximity check+spatial diversity check");
        }
        int[] idxs = doAfterChecks_0(build, retConf, pool, fillprox, pri);
        if (pri != null) {
            if (idxs == null) {
                pri.printB("Empty output");
            } else {
                double[][][] c2 = new double[idxs.length][][];
                for (int i = 0; i < idxs.length; i++) {
                    c2[i] = retConf[idxs[i]];
                }
                Printouts.place3DApplet("Fragment",
                        build.getMol().getOriginalMolCopy(),
                        build.getAtoms(),
                        c2);
            }
            pri.decLevel();
        }


        if (Clean3D.OPT_stopper_Fragclean_FFFaftercheck != null) {
            Clean3D.OPT_stopper_Fragclean_FFFaftercheck.stop();
        }
        return idxs;
    }


    /**
     * Maps the numeric state to its name; any other value gives an error string that includes the
     * number.
     */
    public String getStateString() {
        switch (getState()) {
            case 0:
                return "CREATED";

            case 1:
                return "SUCCES";

            case 2:
                return "FAIL";

            case 3:
                return "CANCEL";
        }
        return "ERROR: nuknown state " + getState();
    }


    @SneakyThrows
    private int fetchCoordinates(int expectedConformers,
                                 boolean keepAll,
                                 boolean takeAllRaw,
                                 boolean optimizeAll,
                                 debugPrintout pri) {
        if (pri != null) {
            pri.println("fetchCoordinates(), expectedConformers=" + expectedConformers);
        }
        // FAIL and CANCEL are terminal: later calls clear the last batch and return the same state
        // without building.
        if (getState() == STATE_FAIL || getState() == STATE_CANCEL) {
            if (pri != null) {
                pri.println("STATE=" + getStateString() + ". Returning.");
            }
            lastCoordinates = null;
            lastEnergies = null;
            return getState();
        }

        // Starts out as success; every failure path below overwrites this before returning.
        setState(STATE_SUCCES);

        // Conformers retained by an earlier call are handed out first, without a new build, until
        // the retained list is empty.
        if (coordinatesRetained == null || coordinatesRetained.size() == 0) {
            if (pri != null) {
                pri.println("no retained coordinates, generate");
            }
            if (coordinatesRetained == null) {
                coordinatesRetained = new Vector();
                energiesRateined = new Vector();
            }


            while (true) {

                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Loop start");
                }

                boolean doloop = false;
                // Per-pass reset so that registration limits and skip flags only apply to the
                // batch produced in this pass.
                lastReportedCoordinates = null;
                lastReportedEnergies = null;
                skipAfterChecks = false;
                skipProxBlenEqCheck = false;

                if (CleanArgs.cleanCanceller != null && CleanArgs.cleanCanceller.isCancelled()) {
                    if (CleanArgs.verboseLevel > 0) {
                        CleanArgs.verbose("Cancelled");
                    }
                    setState(STATE_CANCEL);
                    return getState();
                }


                boolean comingfromRaw = false;
                // Surplus conformers from an earlier oversized batch are reused before building
                // again. For example, with 7 pooled and expectedConformers 3, three are taken, or
                // all 7 when takeAllRaw is set.
                if (rawCoordinatesPool != null && rawCoordinatesPool.size() > 0) {
                    int cl = Math.min(expectedConformers, rawCoordinatesPool.size());
                    if (takeAllRaw) {
                        cl = rawCoordinatesPool.size();
                    }
                    double[][][] retained = new double[cl][][];
                    double[] energies = new double[cl];

                    for (int i = 0; i < cl; i++) {
                        // Taken from the front, and the two vectors are popped together so that
                        // each energy stays with its coordinates.
                        retained[i] = (double[][]) rawCoordinatesPool.remove(0);
                        energies[i] = ((Double) rawCoordinatesEnergies.remove(0)).doubleValue();
                    }

                    registerCoordinates(retained);
                    registerEnergies(energies);
                    if (pri != null) {
                        pri.println("Fetch " + cl + " conformers from raw pool");
                    }

                    comingfromRaw = true;
                } else {

                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Invoking build.");
                    }

                    // New builds are only attempted while the previous build did not fail or
                    // cancel.
                    if (stateLastInvokeBuild == STATE_CREATED ||
                            stateLastInvokeBuild == STATE_SUCCES) {
                        // Once fast fallback has been used, no regular build is made and this pass
                        // counts as failed.
                        if (fallFastOccured) {
                            stateLastInvokeBuild = STATE_FAIL;

                            if (stateLastInvokeBuild == STATE_FAIL) {
                                CleanArgs.verbose("No regular build due to fallback.");
                            }
                        } else {


                            if (CleanArgs.doVerbose()) {
                                CleanArgs.verbose("call invokeBuild(" + expectedConformers + ")");
                            }
                            stateLastInvokeBuild = invokeBuild(expectedConformers);

                            // Counted even when the build fails; both counters are only cleared
                            // after a pass that leaves retained conformers.
                            invokeBuildCallCounter++;
                            invokeBuildCallCounterMD++;

                            if (CleanArgs.doVerbose()) {
                                if (stateLastInvokeBuild == BuildCommand.STATE_SUCCES) {
                                    CleanArgs.verbose("Recent build returned: STATE_SUCCES");
                                }
                                if (stateLastInvokeBuild == BuildCommand.STATE_FAIL) {
                                    CleanArgs.verbose("Recent build returned: STATE_FAIL");
                                }
                                if (stateLastInvokeBuild == BuildCommand.STATE_CANCEL) {
                                    CleanArgs.verbose("Recent build returned: STATE_CANCEL");
                                }
                                if (stateLastInvokeBuild == BuildCommand.STATE_CREATED) {
                                    CleanArgs.verbose("Recent build returned: STATE_CREATED");
                                }
                            }
                        }

                        // Fast fallback is tried at most once, only when it is allowed, and only
                        // when nothing has been retained yet.
                        if (stateLastInvokeBuild == STATE_FAIL &&
                                canFallFAST &&
                                !fallFastOccured &&
                                coordinatesRetained.size() == 0) {
                            if (CleanArgs.verboseLevel > 0) {
                                CleanArgs.verbose("Invoking fallback build.");
                            }


                            fallFastOccured = true;
                            stateLastInvokeBuild = tryFastFallback();

                            if (CleanArgs.verboseLevel > 0) {
                                if (stateLastInvokeBuild == BuildCommand.STATE_SUCCES) {
                                    CleanArgs.verbose("Recent build returned: STATE_SUCCES");
                                }
                                if (stateLastInvokeBuild == BuildCommand.STATE_FAIL) {
                                    CleanArgs.verbose("Recent build returned: STATE_FAIL");
                                }
                                if (stateLastInvokeBuild == BuildCommand.STATE_CANCEL) {
                                    CleanArgs.verbose("Recent build returned: STATE_CANCEL");
                                }
                                if (stateLastInvokeBuild == BuildCommand.STATE_CREATED) {
                                    CleanArgs.verbose("Recent build returned: STATE_CREATED");
                                }
                            }
                        }


                        if (CleanArgs.cleanCanceller != null && CleanArgs.cleanCanceller.isCancelled()) {
                            if (CleanArgs.verboseLevel > 0) {
                                CleanArgs.verbose("Cancelled");
                            }
                            setState(STATE_CANCEL);
                            return getState();
                        }

                        if (lastReportedCoordinates != null) {
                            int rcl = lastReportedCoordinates.length;
                        }


                    }
                    if (stateLastInvokeBuild == STATE_CANCEL) {
                        setState(STATE_CANCEL);
                        return getState();
                    }
                }

                // For a proxy command, every reported energy is recomputed. A difference above
                // 0.001, for example -12.3400 against -12.3425, fails the build and sets
                // requestRebuildProxy so build() can replace the proxy with its original command.
                if (proxyState == BuildCommand.STATE_SUCCES &&
                        getState() == STATE_SUCCES &&
                        lastReportedCoordinates != null &&
                        lastReportedEnergies != null) {
                    Fragment frag = getFragment();

                    for (int i = 0; i < lastReportedCoordinates.length; i++) {
                        double cd = frag.calcDreiding(lastReportedCoordinates[i]);
                        if (Math.abs(lastReportedEnergies[i] - cd) > 0.001) {
                            if (pri != null) {
                                pri.printBC("Reported/calculated energy mismatch");
                                pri.println("reported=" + lastReportedEnergies[i]);
                                pri.println("calculated=" + cd);
                                getFragment().getFragMol().
                                        place3DApplet("Reported struc", lastReportedCoordinates[i]);
                            }
                            setState(STATE_FAIL);
                            requestRebuildProxy = true;
                            return getState();
                        }
                    }
                }


                // MD on pooled conformers is only considered with an empty raw pool and nothing
                // retained. It is then triggered either by a failed build or by more than
                // falsesBeforeMD calls, which with the default of 10 means the 11th call.
                boolean performMD = false;
                if (rawCoordinatesPool == null || rawCoordinatesPool.size() == 0) {


                    skipProxBlenEqCheck = false;
                    if (coordinatesRetained.size() == 0) {
                        if (((proximityPool != null && proximityPool.size() > 0) ||
                                (blenpool != null && blenpool.size() > 0))) {
                            if (stateLastInvokeBuild == BuildCommand.STATE_FAIL) {
                                if (CleanArgs.verboseLevel > 0) {
                                    CleanArgs.verbose("Do MD based on FAIL");
                                }
                                performMD = true;
                            }

                            if (invokeBuildCallCounterMD > falsesBeforeMD) {
                                if (CleanArgs.verboseLevel > 0) {
                                    CleanArgs.verbose("Do MD based on falsecount");
                                }
                                performMD = true;
                            }
                        }
                    }
                }


                if (performMD) {
                    // The limit is checked before incrementing, so with the default of 20 at most
                    // 21 MD runs happen before the build fails.
                    if (mdcount > mdcountBeforeFallback) {
                        if (pri != null) {
                            pri.printB("MDcount=" + mdcount + ". Report failed.");
                        }
                        setState(STATE_FAIL);
                        return getState();
                    }
                    // The batch that was just built is set aside and the field cleared, so the
                    // merged set below can be registered in its place.
                    double[][][] builtCoordinates = lastReportedCoordinates;
                    lastReportedCoordinates = null;

                    Vector poolv = null;
                    if (proximityPool != null && proximityPool.size() > 0) {
                        if (pri != null) {
                            pri.printB("Use proximityPool");
                            pri.println("Pool size=" + proximityPool.size());
                        }
                        poolv = proximityPool;
                    }
                    // When both pools hold entries, the bond-length pool wins because it is
                    // assigned last.
                    if (blenpool != null && blenpool.size() > 0) {
                        if (pri != null) {
                            pri.printB("Use BlenPool");
                            pri.println("Pool size=" + blenpool.size());
                        }
                        poolv = blenpool;
                    }
                    Fragment frag = getFragment();
                    Vector confv = new Vector();
                    // poolv is set here, because MD is only requested when at least one pool is
                    // non-empty.
                    if (poolv.size() > 0) {
                        if (builtCoordinates != null) {
                            for (int i = 0; i < builtCoordinates.length; i++) {
                                confv.add(builtCoordinates[i]);
                            }
                        }

                        // The oldest pooled conformer is removed, so each pooled entry goes
                        // through MD at most once.
                        double[][] c = (double[][]) poolv.remove(0);

                        if (pri != null) {
                            Printouts.place3DApplet("Before MD",
                                    getCommand().getMol().getOriginalMolCopy(),
                                    getCommand().getAtoms(),
                                    new double[][][]{c});
                        }
                        frag.runControlledMD(c, 300, 350);
                        mdcount++;
                        if (pri != null) {
                            Printouts.place3DApplet("After MD",
                                    getCommand().getMol().getOriginalMolCopy(),
                                    getCommand().getAtoms(),
                                    new double[][][]{c});
                        }


                        // A row-by-row copy keeps the post-MD state unchanged while the
                        // optimization below works on c in place. The batch therefore holds the
                        // built conformers, the MD result and the optimized result.
                        double[][] c2 = new double[c.length][];
                        for (int i = 0; i < c2.length; i++) {
                            c2[i] = c[i].clone();
                        }
                        confv.add(c2);

                        frag.optimizeDreiding(c, optimizationLimit);
                        if (pri != null) {
                            Printouts.place3DApplet("After OPT",
                                    getCommand().getMol().getOriginalMolCopy(),
                                    getCommand().getAtoms(),
                                    new double[][][]{c});
                        }
                        confv.add(c);
                    }

                    double[][][] md = new double[confv.size()][][];
                    for (int i = 0; i < md.length; i++) {
                        md[i] = (double[][]) confv.get(i);
                    }
                    registerCoordinates(md);
                    // The merged batch has no matching reported energies; clearing them makes the
                    // code below recompute energies for every entry.
                    lastReportedEnergies = null;
                }


                // Nothing retained from before and no new batch means the build has nothing to
                // offer.
                if (coordinatesRetained.size() == 0 && lastReportedCoordinates == null) {
                    setState(STATE_FAIL);
                    if (pri != null) {
                        pri.println("Return with state " + getStateString());
                    }
                    if (CleanArgs.verboseLevel > 0) {
                        CleanArgs.verbose("Return with state " + getStateString());
                    }

                    return getState();
                }

                if (lastReportedCoordinates != null) {
                    if (CleanArgs.verboseLevel > 0) {
                        CleanArgs.verbose("Got " + lastReportedCoordinates.length + " conformers");
                    }
                    if (pri != null) {
                        pri.println("Build returned with " + lastReportedCoordinates.length + " confs");
                        getFragment().getFragMol().place3DApplets("results", lastReportedCoordinates, null);
                    }
                    MultiConformerImpl mc = new MultiConformerImpl();
                    mc.setCoordinates(lastReportedCoordinates);

                    // Without reported energies they are computed for the whole batch; otherwise
                    // the reported ones are trusted as they are.
                    if (lastReportedEnergies == null) {
                        if (pri != null) {
                            pri.incLevel("Calculate energies");
                        }
                        mc.setEnergies(getFragment().calcDreiding(mc.getCoordinates()));
                        if (pri != null) {
                            pri.decLevel();
                        }
                    } else {
                        if (pri != null) {
                            pri.println("Use reported energies");
                        }
                        mc.setEnergies(lastReportedEnergies);
                    }



                    // An oversized batch is sorted by energy, and entries from position
                    // expectedConformers onward, the higher-energy ones, are saved in the raw pool
                    // for later calls before the batch is cut down. For example, 8 conformers with
                    // 3 expected leave 5 in the raw pool.
                    if (mc.getConfCount() > expectedConformers && !takeAllRaw) {
                        if (rawCoordinatesPool == null) {
                            rawCoordinatesPool = new Vector();
                            rawCoordinatesEnergies = new Vector();
                        }
                        mc.sortByEnergy();

                        for (int i = expectedConformers; i < mc.getConfCount(); i++) {
                            rawCoordinatesPool.add(mc.getCoordinates(i));
                            rawCoordinatesEnergies.add(new Double(mc.getEnergies()[i]));
                        }
                        mc.applyConfPerm(U.gen(expectedConformers));
                    }

                    // Pools are filled only when the last build succeeded. A null result empties
                    // the batch, and anything the steric check put into junkPool is appended,
                    // after which energies are recomputed.
                    if (!skipAfterChecks) {
                        Vector junkPool = new Vector();
                        int[] passed = doAfterCheck(getCommand(),
                                mc.getCoordinates(),
                                junkPool,
                                stateLastInvokeBuild == STATE_SUCCES);
                        mc.applyConfPerm((passed != null) ? passed : new int[0]);
                        if (junkPool.size() > 0) {
                            mc.concatConformers(junkPool);
                            mc.setEnergies(getFragment().calcDreiding(mc.getCoordinates()));
                        }
                        if (pri != null) {
                            pri.println("doAfterCheck() returned with " + mc.getConfCount() + " conformers.");
                        }
                        if (CleanArgs.verboseLevel > 0) {
                            CleanArgs.verbose("doAfterCheck() returned with " + mc.getConfCount() + " conformers.");
                        }
                    }


                    // Each conformer is optimized in place with the tighter limit, then energies
                    // are recomputed and the batch is re-sorted.
                    if (optimizeAll) {
                        if (mc.getConfCount() != 0) {
                            if (pri != null) {
                                pri.incLevel("Optimize all reporteds");
                            }
                            lastReportedEnergies = null;
                            Fragment frag = getFragment();
                            myMolecule mmmol = frag.getFragMol();
                            for (int i = 0; i < mc.getConfCount(); i++) {
                                if (pri != null) {
                                    pri.printB("Reported " + i);
                                    double[][] cc = mc.getCoordinates(i);
                                    mmmol.place3DApplet("Before E=" + frag.calcDreiding(cc), cc);
                                }
                                frag.optimizeDreiding(mc.getCoordinates(i), optimizationLimitForOptAll);
                                if (pri != null) {
                                    double[][] cc = mc.getCoordinates(i);
                                    mmmol.place3DApplet("After E=" + frag.calcDreiding(cc), cc);
                                }
                            }
                            mc.setEnergies(frag.calcDreiding(mc.getCoordinates()));
                            mc.sortByEnergy();
                            if (pri != null) {
                                pri.decLevel();
                            }
                        }
                    }
                    if (mc.getConfCount() != 0) {

                        // Duplicates are removed first against everything already handed out in
                        // earlier calls, which updateConformers loads into mcheck, and then
                        // against conformers retained but not yet handed out.
                        if (!skipProxBlenEqCheck) {


                            if (pri != null) {
                                pri.println("Invoke eqchech");
                            }
                            double[][][] coord = mc.getCoordinates();
                            Fragment frag = getFragment();
                            MultiConformerImpl mcheck = new MultiConformerImpl();
                            updateConformers(mcheck);
                            frag.removeDuplicates(mc, mcheck, confeqmaxediff, minrmsd);
                            if (pri != null) {
                                pri.println("findDuplicates() returned with " + mc.getConfCount() + " conformers.");
                            }
                            if (CleanArgs.verboseLevel > 0) {
                                CleanArgs.verbose("findDuplicates() returned with " + mc.getConfCount() + " conformers.");
                            }
                            if (mc.getConfCount() > 0) {
                                MultiConformerImpl found2 = new MultiConformerImpl();
                                double[][][] cc = new double[coordinatesRetained.size()][][];
                                double[] en = new double[coordinatesRetained.size()];
                                for (int i = 0; i < cc.length; i++) {
                                    cc[i] = (double[][]) coordinatesRetained.get(i);
                                    en[i] = ((Double) energiesRateined.get(i)).doubleValue();
                                }
                                found2.setCoordinates(cc);
                                found2.setEnergies(en);

                                frag.removeDuplicates(mc,
                                        found2,
                                        confeqmaxediff,
                                        minrmsd);
                                if (pri != null) {
                                    pri.println("findDuplicates() returned with " + mc.getConfCount() + " conformers.");
                                }
                                if (CleanArgs.verboseLevel > 0) {
                                    CleanArgs.verbose("findDuplicates() returned with " + mc.getConfCount() + " conformers.");
                                }
                            }
                        }
                        if (pri != null) {
                            pri.println("Add " + mc.getConfCount() + " new conformers");
                        }
                        if (CleanArgs.verboseLevel > 0) {
                            CleanArgs.verbose("Add " + mc.getConfCount() + " new conformers");
                        }
                        // The new batch is appended behind earlier retained entries, which
                        // preserves hand-out order.
                        double[][][] c = mc.getCoordinates();
                        if (c != null && c.length > 0) {
                            double[] energs = mc.getEnergies();
                            for (int i = 0; i < c.length; i++) {
                                coordinatesRetained.add(c[i]);
                                energiesRateined.add(new Double(energs[i]));
                            }
                        }
                    }


                    // A successful build that adds nothing starts another pass until
                    // invokeBuildCallCounter reaches fallbackToOld; with the default of 200, the
                    // 200th fruitless call fails.
                    if (coordinatesRetained.size() == 0) {
                        if (stateLastInvokeBuild == STATE_SUCCES) {
                            if (fallbackToOld > 0 && invokeBuildCallCounter >= fallbackToOld) {
                                if (CleanArgs.verboseLevel > 0) {
                                    CleanArgs.verbose("invokeBCC=" + invokeBuildCallCounter + ". Fail and fallback.");
                                }
                                if (pri != null) {
                                    pri.println("invokeBCC=" + invokeBuildCallCounter + ". Fail and fallback.");
                                }
                                setState(STATE_FAIL);
                                return getState();
                            } else {
                                doloop = true;
                                if (pri != null) {
                                    pri.println("No new conformers, do new loop");
                                }
                            }
                        }
                    }

                    if (coordinatesRetained.size() != 0) {
                        invokeBuildCallCounter = 0;
                        invokeBuildCallCounterMD = 0;
                    }
                    // Building also continues while fewer than the requested number are retained
                    // and builds still succeed. For example, 3 retained with 5 expected starts
                    // another pass.
                    if (expectedConformers > 0 &&
                            coordinatesRetained.size() < expectedConformers &&
                            stateLastInvokeBuild == STATE_SUCCES) {

                        doloop = true;
                        if (CleanArgs.verboseLevel > 0) {
                            CleanArgs.verbose(coordinatesRetained.size() + " conformers, " +
                                    expectedConformers +
                                    " expected. New loop.");
                        }
                        if (pri != null) {
                            pri.println(coordinatesRetained.size() + " conformers, " +
                                    expectedConformers +
                                    " expected. New loop.");
                        }
                    }
                }


                if (!doloop) {
                    break;
                }
            }


        }

        if (getState() != STATE_SUCCES && coordinatesRetained.size() == 0) {
            System.err.println("Invalid state in BuildCommand.");
            if (getState() == STATE_SUCCES) {
                setState(STATE_FAIL);
            }
            return getState();
        }

        // Any state other than CANCEL or SUCCES is turned back into success when conformers are
        // retained.
        if (getState() != STATE_CANCEL && getState() != STATE_SUCCES) {
            if (coordinatesRetained.size() != 0) {
                setState(STATE_SUCCES);
                if (CleanArgs.verboseLevel > 0) {
                    CleanArgs.verbose("Set state to " + getStateString());
                }
            }
        }

        // Everything retained is handed out unless a positive expectedConformers is exceeded and
        // keepAll is false. For example, 7 retained with 3 expected dispenses 3 and keeps 4 for
        // the next call; 0 expected dispenses all.
        int dispense = coordinatesRetained.size();

        if (expectedConformers > 0 &&
                coordinatesRetained.size() > expectedConformers &&
                !keepAll) {
            dispense = expectedConformers;
        }

        if (dispense == 0) {
            if (pri != null) {
                pri.println("No new coordinates, return fail");
            }
            if (CleanArgs.doVerbose()) {
                CleanArgs.verbose("No new coordinates, return fail");
            }
            setState(STATE_FAIL);
            return getState();
        }
        lastCoordinates = new double[dispense][][];
        lastEnergies = new double[dispense];
        for (int i = 0; i < dispense; i++) {
            lastCoordinates[i] = (double[][]) coordinatesRetained.remove(0);
            lastEnergies[i] = ((Double) energiesRateined.remove(0)).doubleValue();
        }

        if (pri != null) {
            pri.println("lastCoordinates size: " + lastCoordinates.length);
        }
        // coordinates accumulates every conformer handed out across calls, while lastCoordinates
        // holds only this call's share, which getMoreCoordinates returns.
        if (coordinates == null) {
            if (pri != null) {
                pri.println("coordinates = lastCoordinates");
            }
            coordinates = lastCoordinates;
            energies = lastEnergies;
        } else {
            if (pri != null) {
                pri.println("merge lasts");
            }
            if (coordinates.length != energies.length) {
                System.err.println("WARNING! coordinates-energy size inconsistency!");
            }
            double[][][] c2 = new double[coordinates.length + dispense][][];
            double[] e2 = new double[energies.length + dispense];
            int allc = 0;
            for (int i = 0; i < coordinates.length; i++) {
                c2[allc] = coordinates[i];
                e2[allc++] = energies[i];
            }
            for (int i = 0; i < lastCoordinates.length; i++) {
                c2[allc] = lastCoordinates[i];
                e2[allc++] = lastEnergies[i];
            }
            coordinates = c2;
            energies = e2;
        }
        return getState();
    }


    /**
     * Convenience form: only the requested count is handed out, raw-pool reuse is capped by it,
     * and no extra optimization is done.
     */
    public int build(int expectedConformers) {
        return build(expectedConformers, false, false, false);
    }


    private double[][][] coordinates;
    private double[][][] lastCoordinates;
    private double[] energies;
    private double[] lastEnergies;


    /**
     * Refines the accumulated conformers. Each one is repeatedly put through MD and optimization,
     * and every result is compared with the conformers collected so far. A non-equivalent result
     * is added after a tight re-optimization; an equivalent but lower-energy result replaces the
     * stored one. coordinates and energies are then replaced by the collected set, which is shared
     * across all starting conformers, and getCoordinates must be non-null on entry.
     */
    public int doHyperfine() {
        lastCoordinates = null;
        lastEnergies = null;
        Fragment frag = getFragment();
        myMolecule fmol = frag.getFragMol();

        debugPrintout pri = CleanArgs.getDebug();

        if (pri != null) {
            pri.incLevel("Hyperfine");
        }


        Vector conformers = new Vector();
        Vector energies = new Vector();
        double[][][] c = getCoordinates();
        if (CleanArgs.doVerbose()) {
            CleanArgs.verboseInc("Entering hyperfine with " + c.length + " conformers");
        }
        double[] startEnergies = frag.calcDreiding(c);
        for (int i = 0; i < c.length; i++) {
            if (pri != null) {
                pri.printBC("Original conformer " + i);
                fmol.place3DApplet("Conformer", c[i]);
                pri.println("Energy = " + startEnergies[i]);
            }
            if (CleanArgs.doVerbose()) {
                CleanArgs.verboseInc("Process conformer " + i + " E=" + startEnergies[i]);
            }
            boolean newer = false;
            int trycount = 0;
            // stop after four MD runs in a row that gave no new conformer
            while (newer || trycount < 4) {
                trycount++;
                // Every try starts from the same original conformer, not from the previous result.
                double[][] c2 = U.clone(c[i]);
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Run MD");
                }
                frag.runControlledMD(c2, 100, 500);
                if (pri != null) {
                    fmol.place3DApplet("After MD", c2);
                    pri.println("E=" + frag.calcDreiding(c2));
                }
                // Uses the smaller of 0.001 and the configured final limit; for example 0.01 gives
                // 0.001, while 0.0005 gives 0.0005.
                double opl = 0.001;
                double fopl = CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_FINALOPT];
                if (fopl < opl) {
                    opl = fopl;
                }
                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Optimize with limit=" + opl);
                }
                frag.optimizeDreiding(c2, opl);
                double eis = frag.calcDreiding(c2);
                if (pri != null) {
                    fmol.place3DApplet("After OPT", c2);
                    pri.println("E=" + eis);
                }

                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Optimize done, E=" + eis);
                }


                // A cancel returns at once; coordinates keeps its previous value and the collected
                // conformers are discarded.
                if (CleanArgs.cleanCanceller != null && CleanArgs.cleanCanceller.isCancelled()) {
                    if (CleanArgs.verboseLevel > 0) {
                        CleanArgs.verbose("Cancelled");
                    }
                    setState(STATE_CANCEL);
                    return getState();
                }


                if (CleanArgs.doVerbose()) {
                    CleanArgs.verbose("Check for equivalences");
                }


                // Only the first equivalent stored conformer is considered, because the loop
                // breaks after it.
                newer = true;
                for (int j = 0; j < conformers.size(); j++) {
                    double[][] cold = (double[][]) conformers.get(j);
                    if (frag.isEquivalent(c2,
                            cold,
                            minrmsd)) {

                        double enscold = ((Double) energies.get(j)).doubleValue();
                        newer = false;
                        boolean replace = false;
                        // Replacement happens only when the new energy is lower, for example a
                        // stored 10.2 against a new 9.8. The stored energy is the value after the
                        // tight re-optimization.
                        if (enscold > eis) {
                            replace = true;
                            frag.optimizeDreiding(c2, 0.0001);
                            double reseis = frag.calcDreiding(c2);
                            conformers.set(j, c2);
                            energies.set(j, new Double(reseis));
                        }
                        if (CleanArgs.doVerbose()) {
                            CleanArgs.verbose("Equivalent with hyperfined conformer " + j);
                            if (replace) {
                                CleanArgs.verbose("Current energy lower, tight reoptimize, replace. Old, stored E=" + enscold);
                            }
                        }

                        if (pri != null) {
                            pri.println("Equivalent with stored " + j);
                            double old = frag.calcDreiding(cold);
                            double now = frag.calcDreiding(c2);
                            pri.println("   Stored  E=" + old);
                            pri.println("   Current E=" + now);
                            pri.println("   dE=" + Math.abs(old - now));
                            if (replace) {
                                pri.println("Replace");
                            }
                        }
                        break;
                    }
                }

                // Resetting trycount after a new conformer grants another four attempts from the
                // same start.
                if (newer) {
                    frag.optimizeDreiding(c2, 0.0001);
                    double reseis = frag.calcDreiding(c2);
                    conformers.add(c2);
                    energies.add(new Double(reseis));
                    trycount = 0;
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("New conformer, tight reoptimize, store as " +
                                conformers.size() + " with E=" +
                                reseis);
                    }
                    if (pri != null) {
                        pri.println("New store as " + conformers.size());
                    }
                }
            }
            if (CleanArgs.doVerbose()) {
                CleanArgs.verboseDec("");
            }
        }

        coordinates = new double[conformers.size()][][];
        for (int i = 0; i < conformers.size(); i++) {
            coordinates[i] = (double[][]) conformers.get(i);
        }

        // The local Vector named energies hides the field, hence this.energies; the values are
        // recomputed for the final set.
        this.energies = frag.calcDreiding(coordinates);

        if (pri != null) {
            pri.decLevel();
            getFragment().getFragMol().place3DApplets("Results", coordinates, null);
        }

        if (CleanArgs.doVerbose()) {
            CleanArgs.verboseDec("Hyperfine done. Generated " + conformers.size() + " coordinates");
        }
        return getState();
    }


    /**
     * Called on every fallback command build() creates, so a fallback never spawns a further
     * fallback of its own.
     */
    public void disableFallback() {
        if (CleanArgs.verboseLevel > 0) {
            CleanArgs.verbose("Disable fallback.");
        }
        fallbackEnabled = false;
    }


    /**
     * Entry point. It checks cancellation and the build budget, fetches coordinates unless a
     * fallback already exists, and turns failures into requests for a proxy rebuild or a direct
     * fragment build. If a fallback command exists, it runs it and copies its coordinates,
     * energies and state into this command.
     */
    public int build(int expectedConformers,
                     boolean keepAll,
                     boolean takeAllRaw,
                     boolean optimizeAll) {
        debugPrintout pri = CleanArgs.getDebug();

        // A cancel seen here is reported as STATE_FAIL, not STATE_CANCEL.
        if (CleanArgs.cleanCanceller != null && CleanArgs.cleanCanceller.isCancelled()) {
            setState(STATE_FAIL);
            return getState();
        }

        // Worked out once per instance and used later to decide whether reported energies are
        // verified.
        if (proxyState == -1) {
            Class c = BuildSequence.ProxyBuild.class;
            if (c.isInstance(getCommand())) {
                proxyState = 1;
            } else {
                proxyState = 0;
            }
        }

        if (maxBuildCounter >= 0) {
            if (maxBuildCounter == 0) {
                if (pri != null) {
                    pri.println("MAXBUILDCOUNTER=0, report fail");
                }
                setState(STATE_FAIL);
                return getState();
            } else {
                maxBuildCounter--;
                if (pri != null) {
                    pri.println("MAXBUILDCOUNTER=" + maxBuildCounter);
                }
            }
        }

        int dr = 0;
        long time1 = 0;
        if (pri != null) {
            dr = pri.beginGroup();
            pri.incLevel(U.calcClassShortName(this));
            time1 = System.currentTimeMillis();
        }


        if (fallbackCommand == null) {
            setState(fetchCoordinates(expectedConformers,
                    keepAll,
                    takeAllRaw,
                    optimizeAll,
                    pri));
            // A fallback is only requested when the fetch failed before any conformer was ever
            // handed out and the failure was not caused by the proxy energy check.
            if (!requestRebuildProxy) {
                if (getState() == STATE_FAIL) {
                    if (getCoordinates() == null || getCoordinates().length == 0) {
                        if (CleanArgs.verboseLevel > 0) {
                            CleanArgs.verbose("Fail before any valid structure. Request fallback.");
                            CleanArgs.verbose("Fallback enabled: " + fallbackEnabled);
                        }
                        requestFallback = true;
                    }
                }
            }
        } else {
            if (pri != null) {
                pri.println("Fallback required, skip fetchCoordinates");
            }
        }

        if (CleanArgs.cleanCanceller != null && CleanArgs.cleanCanceller.isCancelled()) {
            setState(STATE_FAIL);
            return getState();
        }

        // The cast holds because requestRebuildProxy is only set when proxyState is 1, that is,
        // when the command is a ProxyBuild.
        if (requestRebuildProxy && fallbackCommand == null) {
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("Request rebuild command without proxy");
            }
            if (pri != null) {
                pri.println("Rebuild fragment without proxy");
            }
            requestRebuildProxy = false;
            fallbackCommand = FragClean.createBuildCommand(null,
                    ((BuildSequence.ProxyBuild) getCommand()).getOrig(),
                    getCommand().getMol(),
                    null, pri);
        }


        // The direct-build fallback is made only when allowed and when
        // hasDirectFragmentBuildChildFailed_0 reports false. It reuses the same atom, anchor and
        // non-anchor sets and the same molecule.
        if (requestFallback && fallbackEnabled) {
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("Processing fallback request.");
            }
            {
                if (!hasDirectFragmentBuildChildFailed_0()) {
                    if (CleanArgs.verboseLevel > 0) {
                        CleanArgs.verbose("Fallback situation in structure: ");
                        try {
                            CleanArgs.verbose(getOrigMol().
                                    getOriginalMolCopy().
                                    toFormat("smiles"));
                        } catch (Exception e) {
                            System.err.println("Structure print failed.");
                            if (e.getMessage() != null) {
                                System.err.println("Exception: " + e.getMessage());
                            }
                            e.printStackTrace();
                        }
                        CleanArgs.verbose("Actual fragment: ");
                        try {
                            CleanArgs.verbose(getFragment().getFragMol().
                                    getOriginalMolCopy().
                                    toFormat("smiles"));
                        } catch (Exception e) {
                            System.err.println("Structure print failed.");
                            if (e.getMessage() != null) {
                                System.err.println("Exception: " + e.getMessage());
                            }
                            e.printStackTrace();
                        }
                    }
                    requestFallback = false;
                    if (pri != null) {
                        pri.printBC("Create fallback command");
                    }
                    BuildSequence.BuildFrag bf = new BuildSequence.BuildFrag(
                            new IntSet(getCommand().getAtoms()),
                            new IntSet(getCommand().getAnchAtoms()),
                            new IntSet(getCommand().getNonAnchAtoms()),
                            getCommand().getMol());

                    if (pri != null) {
                        pri.printBC("Create build command");
                    }
                    fallbackCommand = FragClean.createDirectBuildCommand(null,
                            bf,
                            getCommand().getMol(),
                            null,
                            pri);
                    // If no fallback command could be created, the build fails here instead of
                    // delegating.
                    if (fallbackCommand == null) {
                        if (CleanArgs.verboseLevel > 0) {
                            CleanArgs.verbose("Fallback command not created.");
                        }
                        setState(STATE_FAIL);
                        return getState();
                    }
                    fallbackCommand.disableFallback();
                } else {
                    if (CleanArgs.verboseLevel > 0) {
                        CleanArgs.verbose("Will not fall back to direct build");
                    }
                    if (pri != null) {
                        pri.printBC("No fall bck to direct build");
                    }
                }
            }
        }


        // From now on every call is forwarded. The copied arrays replace whatever this command had
        // accumulated, and the fallback's state becomes this command's state.
        if (fallbackCommand != null) {
            int s2 = fallbackCommand.build(expectedConformers,
                    keepAll,
                    takeAllRaw,
                    optimizeAll);
            coordinates = fallbackCommand.getCoordinates();
            energies = fallbackCommand.getEnergies();
            lastCoordinates = fallbackCommand.getMoreCoordinates();
            lastEnergies = fallbackCommand.getMoreEnergies();
            setState(s2);
        }

        if (pri != null) {
            pri.decLevel();
            long time2 = System.currentTimeMillis();
            pri.println("<B>" + getStateString() + "</B> in <B>" + (time2 - time1) + "</B> ms");
            if (getState() == STATE_SUCCES) {
                getFragment().getFragMol().
                        place3DApplets("All coordinates", getCoordinates(), null);
                if (getCoordinates().length != getMoreCoordinates().length) {
                    getFragment().getFragMol().
                            place3DApplets("More coordinates", getMoreCoordinates(), null);
                }
            }
            pri.endGroup(dr);
        }


        return getState();
    }


    public int[] getAtomList() {
        return getCommand().getAtoms();
    }


    /**
     * All conformers handed out so far across calls; null before the first successful fetch.
     */
    double[][][] getCoordinates() {
        return coordinates;
    }


    double[] getEnergies() {
        return energies;
    }


    /**
     * Surplus higher-energy conformers from oversized batches, with their energies in the parallel
     * vector; they are consumed from the front.
     */
    Vector rawCoordinatesPool = null;
    Vector rawCoordinatesEnergies = null;


    /**
     * Conformers that passed the checks and duplicate removal but are not yet handed out; the
     * energy vector stays index aligned with it.
     */
    Vector coordinatesRetained = null;
    Vector energiesRateined = null;


    /**
     * Conformers that passed stereo but had steric flags, kept as starting points for MD in
     * fetchCoordinates.
     */
    Vector proximityPool = null;
    Vector blenpool = null;


    /**
     * Loads all conformers handed out so far, which fetchCoordinates uses as the reference set for
     * duplicate removal.
     */
    public void updateConformers(Multiconformer mc) {
        mc.setCoordinates(getCoordinates());
        mc.setEnergies(getEnergies());
    }

    public void updateMoreConformers(Multiconformer mc) {
        mc.setCoordinates(getMoreCoordinates());
        mc.setEnergies(getMoreEnergies());
    }


    /**
     * Only the batch from the latest build call, and null whenever the state is not success.
     */
    public double[][][] getMoreCoordinates() {
        if (getState() != STATE_SUCCES) {
            return null;
        }
        return lastCoordinates;
    }


    public double[] getMoreEnergies() {
        if (getState() != STATE_SUCCES) {
            return null;
        }
        return lastEnergies;
    }


    /**
     * initProgressMonitor runs before the fork, so it still sees the previous ownpm. The monitor
     * is then split into one slot per subtree plus a final slot for this node, for example weights
     * [1, 1, ownWeight] with two children, and each child receives its slot recursively.
     */
    public void setProgressMonitor(ProgressMonitor pm) {
        this.pm = pm;

        initProgressMonitor();

        if (subtrees != null) {
            ProgressMonitor[] forks = null;
            int subs = subtrees.size() + 1;
            double[] weights = new double[subs];
            weights[subs - 1] = ownWeight;
            for (int i = 0; i < (subs - 1); i++) {
                double d = ((Double) subtreeWeights.get(i)).doubleValue();
                weights[i] = d;
            }
            forks = ProgressTools.forkPM(pm, weights, null);
            ownpm = forks[subs - 1];
            for (int i = 0; i < subs - 1; i++) {
                ((BuildCommand) subtrees.get(i)).setProgressMonitor(forks[i]);
            }
        }
    }

    /**
     * The same canceller is pushed to every subtree, recursively.
     */
    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
        if (subtrees != null) {
            for (int i = 0; i < subtrees.size(); i++) {
                ((BuildCommand) subtrees.get(i)).setCanceller(this.canceller);
            }
        }
    }


    /**
     * The global clean canceller is checked first, then this command's own canceller; no canceller
     * counts as not cancelled.
     */
    public boolean isCancelled() {
        if (CleanArgs.cleanCanceller != null && CleanArgs.cleanCanceller.isCancelled()) {
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("Cancelled");
            }
            return true;
        }
        SimpleCanceller cc = getCanceller();
        if (cc == null) {
            return false;
        }
        if (cc.isCancelled()) {
            if (CleanArgs.verboseLevel > 0) {
                CleanArgs.verbose("Cancelled");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Re-applies the stored monitor and canceller so the whole subtree, including any subtrees
     * added since, is forked and wired again.
     */
    private final void reRegisterSubtrees() {

        if (pm != null) {
            setProgressMonitor(pm);
        }

        if (canceller != null) {
            setCanceller(canceller);
        }
    }


    public SimpleCanceller getCanceller() {
        return canceller;
    }

    /**
     * The checked ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError carrying
     * the same message.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
