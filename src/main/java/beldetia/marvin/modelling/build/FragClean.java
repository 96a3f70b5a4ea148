/*
 * Builds 3D conformers for each fragment of a molecule, one fragment after another. For fragments
 * of more than three atoms, createBuildCommand turns the build sequence tree into a command tree.
 * An identity cache lets every reference to the same build node get one command. The resulting
 * coordinates are optimised and stereo-checked, and FuseBuilder is the fallback when that gives
 * nothing. Energies are filled in where they are missing, and select keeps a low-energy, diverse
 * subset. The static command cache is shared state: it is reset before and after each fragment, so
 * it only lives during one root build.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.IdentityHashMap;

/**
 * The default 3D cleaner (cleaner 3). Each fragment gets a build sequence (rings and atom groups
 * fused pairwise, repeated parts served by proxies); its tree is turned into build commands and
 * built. When the tree fails, the fragment is built directly with FuseBuilder. The conformers are
 * sorted by energy, thinned to the diversity limit and stored in the molecule's conformers
 * descriptor.
 */
public class FragClean {
    /** Commands already made for the builds of the current run, so a proxy shares its base's. */
    private static IdentityHashMap commands = new IdentityHashMap();

    /** Fuses the conformers of two child commands with FragFragFuser. */
    public static class FragFragFuseBuildCommand extends BuildCommand {
        /**
         * cmd is the fuse node this command runs; frag1cmd and frag2cmd are the commands for its
         * two fragments, made once in the constructor.
         */
        private final BuildSequence.BuildFuse cmd;
        private final BuildCommand frag1cmd, frag2cmd;
        /**
         * Created on the first invokeBuild and reused by later calls.
         */
        private FragFragFuser fuser = null;

        /**
         * The parent is set before the children are made, and each child receives this command as
         * its parent. A child build node seen before comes back from the cache, keeping the parent
         * it was first made with.
         */
        FragFragFuseBuildCommand(BuildCommand parent, BuildSequence.BuildFuse cmd, myMolecule mol,
                                 debugPrintout debug) {
            setParentCommand(parent);
            this.cmd = cmd;
            frag1cmd = createBuildCommand(this, cmd.getFrag1(), mol, null, debug);
            frag2cmd = createBuildCommand(this, cmd.getFrag2(), mol, null, debug);
            addSubtree(frag1cmd);
            addSubtree(frag2cmd);
        }

        void initProgressMonitor() {
        }

        myMolecule getOrigMol() {
            return cmd.getMol();
        }

        BuildSequence.Build getCommand() {
            return cmd;
        }

        /**
         * Asks each child command whether a direct fragment build beneath it failed.
         */
        boolean hasDirectBuildChildFailed() {
            return frag1cmd.hasDirectFragmentBuildChildFailed_0() || frag2cmd.hasDirectFragmentBuildChildFailed_0();
        }

        /**
         * The fuser needs the chiral centres, so they are collected only once, on the first call.
         */
        int invokeBuild(int expectedConformers) throws CloneNotSupportedException {
            if (fuser == null) {
                BitSet centres = new BitSet();
                StereoCriteriaList s = cmd.getMol().stereo;
                // For each Chirality criterion, its first involved atom is taken as the centre;
                // criteria of other types are skipped.
                for (int i = 0; i < s.getSize(); i++) {
                    if (s.get(i) instanceof StereoCriteriaList.Chirality) {
                        centres.set(s.get(i).getInvolvedAtoms()[0]);
                    }
                }
                fuser = new FragFragFuser(frag1cmd, frag2cmd, this, centres);
            }
            return fuser.invokeBuild(expectedConformers);
        }
    }

    /** The command for build b: a proxy, a fuse of two children, or a direct fragment build. */
    public static BuildCommand createBuildCommand(BuildCommand parent, BuildSequence.Build b, myMolecule mol,
                                                  Object unused, debugPrintout debug) {
        // The lookup is by object identity, so two equal but distinct build nodes get separate
        // commands. On a hit, the parent argument is ignored.
        BuildCommand c = (BuildCommand) commands.get(b);
        if (c != null) {
            return c;
        }
        if (b instanceof BuildSequence.ProxyBuild) {
            BuildSequence.ProxyBuild pb = (BuildSequence.ProxyBuild) b;
            // The base is built or fetched with no parent of its own. The proxy then wraps that
            // one shared command.
            BuildCommand base = createBuildCommand(null, pb.getBase(), mol, null, debug);
            c = new BuildCommandProxy(parent, base, pb);
        } else if (b instanceof BuildSequence.BuildFuse) {
            c = new FragFragFuseBuildCommand(parent, (BuildSequence.BuildFuse) b, mol, debug);
        } else {
            c = new FuseBuilder.DirectFragmentBuildCommand(parent, b, debug);
        }
        // The command is cached after its constructor has run, so the children created inside that
        // constructor are cached before it.
        commands.put(b, c);
        return c;
    }

    /**
     * Skips the cache, so every call makes a new command even for the same node.
     */
    public static BuildCommand createDirectBuildCommand(BuildCommand parent, BuildSequence.BuildFrag b,
                                                        myMolecule mol, Object unused, debugPrintout debug) {
        return new FuseBuilder.DirectFragmentBuildCommand(parent, b, debug);
    }

    /**
     * With no canceller installed, the run never counts as cancelled.
     */
    private static boolean cancelled() {
        return CleanArgs.cleanCanceller != null && CleanArgs.cleanCanceller.isCancelled();
    }

    /**
     * Cleans every fragment of mol; returns false if a fragment could not be built or the run was
     * cancelled. expected conformers are asked for, reported of them are kept (1 without
     * fillConf). Coordinates are written back into mol, and with fillConf the conformers are
     * stored in it too. writeFinals writes each fragment's conformers to prefix.N.sdf.
     */
    public static boolean startClean(Molecule mol, myList params, Object unused, boolean lookup, boolean fillConf,
                                     int expected, int reported, boolean killflags, boolean writeFinals,
                                     String prefix) {
        debugPrintout dbg = CleanArgs.getDebug();
        ConformersDescriptor cd = new ConformersDescriptor(mol);
        SelectionMolecule[] frags = cd.getFrags();
        // Example: with fillConf and reported 0, keep is 1; with fillConf and reported 5, keep is
        // 5; without fillConf, keep is always 1.
        int keep = fillConf ? Math.max(reported, 1) : 1;
        boolean ok = true;
        // The loop stops at the first fragment that fails. Fragments after it are not built, and
        // nothing is written back.
        for (int f = 0; f < frags.length && ok; f++) {
            myMolecule m = new myMolecule(frags[f], dbg);
            double[][][] c = null;
            double[] e = null;
            // Fragments of three or fewer atoms skip the build sequence and go straight to
            // FuseBuilder.
            if (m.a > 3) {
                try {
                    // A fresh cache per fragment stops commands of an earlier fragment from being
                    // reused for this one.
                    commands = new IdentityHashMap();
                    BuildSequence bs = new BuildSequence(m, lookup);
                    BuildCommand root = createBuildCommand(null, bs.getTree(), m, null, dbg);
                    root.setCanceller(CleanArgs.cleanCanceller);
                    // At least one conformer is asked for, even when expected is 0 or negative.
                    if (root.build(Math.max(expected, 1)) == BuildCommand.STATE_SUCCES) {
                        if (CleanArgs.OPT_FRAGCLEAN_HYPERFINE) {
                            root.doHyperfine();
                        }
                        double[][][] rc = root.getCoordinates();
                        // Example: if the build's atom list is {4, 0, 2}, then row 0 of a build
                        // conformer lands at molecule atom 4. Atoms missing from the list stay
                        // null, which incomplete later detects.
                        if (rc != null && rc.length > 0) {
                            // rows follow the build's atom list
                            int[] atoms = root.getAtomList();
                            c = new double[rc.length][m.a][];
                            for (int k = 0; k < rc.length; k++) {
                                for (int i = 0; i < atoms.length; i++) {
                                    c[k][atoms[i]] = rc[k][i];
                                }
                            }
                            e = root.getEnergies();
                        }
                    }
                } catch (RuntimeException ex) {
                    if (CleanArgs.doVerbose()) {
                        CleanArgs.verbose("Build sequence failed: " + ex);
                    }
                    c = null;
                } finally {
                    commands = new IdentityHashMap();
                }
            }
            // The build energies no longer match after optimisation, so they are dropped and
            // recomputed later. If no conformer passes the stereo check, c becomes null, which
            // triggers the fallback.
            if (c != null && !incomplete(c)) {
                c = optimizeAndCheck(m, c);
                e = null;
            }
            // After cancellation, the fallback is skipped and the fragment fails at the check
            // below.
            if ((c == null || incomplete(c)) && !cancelled()) {
                c = null;
                FuseBuilder fb = new FuseBuilder(m);
                // Each parameter set is tried in list order until one succeeds. A cancelled result
                // ends the attempts without trying the rest.
                for (int p = 0; p < params.size() && c == null; p++) {
                    int r = fb.makeCoords2(null, (FuseBuilder.CleanParams) params.get(p), null, null, fillConf);
                    if (r == FuseBuilder.MAKECOORDS_OK) {
                        c = fb.getCoordinates();
                        e = fb.getEnergies();
                    } else if (r == FuseBuilder.MAKECOORDS_CANCELLED) {
                        break;
                    }
                }
                // When nothing succeeded, a fragment of zero or one atom still gets a single
                // conformer with every coordinate at the origin.
                if (c == null && m.a <= 1) {
                    c = new double[][][] {new double[m.a][3]};
                }
            }
            if (c == null || cancelled()) {
                ok = false;
                break;
            }
            // Energies are recomputed with Dreiding when they are missing or their count differs
            // from the conformer count. Each conformer is copied into m.coord first, so m is left
            // holding the last one.
            if (e == null || e.length != c.length) {
                Opt3D.Dreiding d = new Opt3D.Dreiding(m, null);
                e = new double[c.length];
                for (int k = 0; k < c.length; k++) {
                    for (int i = 0; i < m.a; i++) {
                        m.coord[i] = c[k][i].clone();
                    }
                    e[k] = d.getEnergy();
                }
            }
            // One-element arrays serve as out parameters for select.
            double[][][][] sel = new double[1][][][];
            double[][] en = new double[1][];
            select(c, e, keep, CleanArgs.OPT_FINALSTEP_MINRMSD, sel, en);
            cd.storeResults(f, sel[0], en[0]);
            if (writeFinals) {
                writeConformers(m, sel[0], en[0], prefix + "." + f + ".sdf");
            }
        }
        // The descriptor cached on mol is invalidated even when the run failed.
        ConformersDescriptor.invalidate(mol);
        if (ok) {
            cd.placeFragments();
            // Placement and write-back happen only when every fragment succeeded.
            cd.writeCoordsBack(null, killflags, false);
            if (fillConf) {
                cd.storeInSourceStructure();
            }
        }
        return ok;
    }

    /**
     * Optimises every conformer with Dreiding (final limit) and keeps those that still meet the
     * stereo criteria; null if none does.
     */
    private static double[][][] optimizeAndCheck(final myMolecule m, double[][][] c) {
        // Conformers that fail the stereo check are dropped, so the result can be shorter than c.
        java.util.Vector r = new java.util.Vector();
        Opt3D.MMOptimization f = new Opt3D.MMOptimization(m, null);
        // The query reads m.coord live, so checkStereo sees the coordinates after optimisation.
        StereoCriteriaList.coordinateQuery q = new StereoCriteriaList.coordinateQuery() {
            public double[] get(int atom) {
                return m.coord[atom];
            }

            public boolean isPlaced(int atom) {
                return true;
            }
        };
        for (double[][] k : c) {
            for (int i = 0; i < m.a; i++) {
                m.coord[i] = k[i].clone();
            }
            // The optimisation is re-initialised after each conformer is loaded into m.coord,
            // before GradOpt runs on it.
            f.initVar();
            new beldetia.marvin.modules.Optimization(f).GradOpt(beldetia.marvin.modules.Clean3D.OPT_TO_USE,
                    CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_LASTOPT]);
            if (m.stereo.checkStereo(q, null)) {
                // A copy is needed because m.coord is overwritten by the next conformer.
                double[][] o = new double[m.a][];
                for (int i = 0; i < m.a; i++) {
                    o[i] = m.coord[i].clone();
                }
                r.add(o);
            }
        }
        return r.isEmpty() ? null : (double[][][]) r.toArray(new double[0][][]);
    }

    /**
     * True if any conformer has any atom without coordinates.
     */
    private static boolean incomplete(double[][][] c) {
        for (double[][] k : c) {
            for (double[] p : k) {
                if (p == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lowest energies first, skipping any conformer within minRMSD of one already kept. */
    private static void select(double[][][] c, double[] e, int keep, double minRMSD, double[][][][] outC,
                               double[][] outE) {
        // Sorts indices rather than arrays, so each conformer stays paired with its energy.
        Integer[] idx = new Integer[c.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        java.util.Arrays.sort(idx, new java.util.Comparator() {
            public int compare(Object o1, Object o2) {
                Integer x = (Integer) o1;
                Integer y = (Integer) o2;
                return Double.compare(e[x], e[y]);
            }
        });
        java.util.Vector kc = new java.util.Vector();
        java.util.Vector ke = new java.util.Vector();
        // Example: with keep 2, sorted energies 1.0, 1.2 and 3.0, and the 1.2 conformer within
        // minRMSD of the 1.0 one, the result is the 1.0 and 3.0 conformers.
        for (int k = 0; k < idx.length && kc.size() < keep; k++) {
            double[][] cand = c[idx[k]];
            boolean same = false;
            for (int j = 0; j < kc.size() && !same; j++) {
                same = rmsd((double[][]) kc.get(j), cand) < minRMSD;
            }
            if (!same) {
                kc.add(cand);
                ke.add(e[idx[k]]);
            }
        }
        outC[0] = (double[][][]) kc.toArray(new double[0][][]);
        outE[0] = new double[ke.size()];
        for (int i = 0; i < outE[0].length; i++) {
            outE[0][i] = (Double) ke.get(i);
        }
    }

    /**
     * Atom i of a is matched with atom i of b. b is passed to quatfit as a copy, so the stored
     * conformer is never handed over.
     */
    private static double rmsd(double[][] a, double[][] b) {
        double[][] m = new double[b.length][];
        int[][] ml = new int[2][b.length];
        for (int i = 0; i < b.length; i++) {
            m[i] = b[i].clone();
            ml[0][i] = ml[1][i] = i;
        }
        return new JQuatFit(a).quatfit(m, ml);
    }

    /**
     * Each conformer is written as its own SDF record carrying an Energy property. m.coord is left
     * holding the last conformer. A write failure is only printed and is not rethrown.
     */
    private static void writeConformers(myMolecule m, double[][][] c, double[] e, String file) {
        try (java.io.FileWriter w = new java.io.FileWriter(file)) {
            for (int k = 0; k < c.length; k++) {
                for (int i = 0; i < m.a; i++) {
                    m.coord[i] = c[k][i].clone();
                }
                Molecule mc = myMolecule.constructMolecule(m);
                mc.setProperty("Energy", "" + e[k]);
                w.write(mc.toFormat("sdf"));
            }
        } catch (java.io.IOException ex) {
            System.err.println("Cannot write " + file + ": " + ex.getMessage());
        }
    }
}
