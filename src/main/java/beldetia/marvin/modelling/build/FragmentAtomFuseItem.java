package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.myMolecule;

import java.util.Vector;

/**
 * Placement of the new atom in one stored conformer. Triangulation puts the atom at the ideal
 * bond length and angles from its placed neighbour B: on a cone around B's only placed neighbour
 * with torsions of 60/180/300 (sp3) or 0/180 (sp2) degrees, opposite the bisector of two placed
 * neighbours (in plane for sp2, both tetrahedral positions for sp3), or opposite all three. When
 * the atom closes a ring, every position is then moved to fit the distances of the wish list and
 * marked for optimisation.
 */
public class FragmentAtomFuseItem {
    public int confNo;
    /** 0 new, 1 triangulated (ready), 3 finished by ring closure. */
    public int state = 0;
    private boolean ready = false;
    private final FragmentAtomFuseStore fafs;

    FragmentAtomFuseItem(FragmentAtomFuseStore fafs, int confNo) {
        this.fafs = fafs;
        this.confNo = confNo;
    }

    public boolean getReady() {
        return ready;
    }

    public void doTriangulation(WishList wl, FragmentAtomFuseStore store, debugPrintout debug) {
        myMolecule mol = store.seq.mol;
        int src = store.atomNo, b = store.dest;
        double[] pb = store.store.getCoordinate(confNo, b);
        double r = mol.getBlen(src, b);
        int[] nb = placedNeighbours(mol, store, b, src);
        int hb = mol.hyb[b];
        Vector dirs = new Vector();
        if (nb.length == 0) {
            dirs.add(new double[] {1, 0, 0});
        } else if (nb.length == 1) {
            int c = nb[0];
            double[] pc = store.store.getCoordinate(confNo, c);
            double[] u = unit(V.minus(pc, pb));
            // torsion reference: a placed neighbour of c, or any direction not along u
            double[] ref = null;
            for (int d : mol.ctab[c]) {
                if (d != b && store.store.isPlaced(d)) {
                    ref = V.minus(store.store.getCoordinate(confNo, d), pc);
                    break;
                }
            }
            if (ref == null || V.dot(V.vectProd(ref, u)) < 1e-6) {
                ref = Math.abs(u[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
            }
            double[] e1 = unit(V.minus(ref, V.dot(V.dot(ref, u), u)));
            double[] e2 = V.vectProd(u, e1);
            double th = M.deg2rad(mol.getBangl(src, b, c));
            double[] tors = (hb == 1) ? new double[] {0} : (hb == 2 || mol.hyb[c] == 2) ? new double[] {180, 0}
                    : new double[] {180, 60, 300};
            for (double t : tors) {
                double ph = M.deg2rad(t);
                double[] dvec = new double[3];
                for (int q = 0; q < 3; q++) {
                    dvec[q] = Math.cos(th) * u[q] + Math.sin(th) * (Math.cos(ph) * e1[q] + Math.sin(ph) * e2[q]);
                }
                dirs.add(dvec);
            }
        } else {
            double[] s = new double[3];
            for (int c : nb) {
                V.plusWriteBackToa(s, unit(V.minus(store.store.getCoordinate(confNo, c), pb)));
            }
            double[] bis = (V.dot(s) > 1e-8) ? unit(V.minus(s)) : null;
            if (nb.length == 2 && hb == 3) {
                double[] n = V.vectProd(V.minus(store.store.getCoordinate(confNo, nb[0]), pb),
                        V.minus(store.store.getCoordinate(confNo, nb[1]), pb));
                if (V.dot(n) < 1e-8 || bis == null) {
                    n = new double[] {0, 0, 1};
                }
                n = unit(n);
                if (bis == null) {
                    bis = Math.abs(n[0]) < 0.9 ? unit(V.vectProd(n, new double[] {1, 0, 0})) : new double[] {0, 1, 0};
                }
                double al = M.deg2rad(54.74);
                for (int sg = 1; sg >= -1; sg -= 2) {
                    double[] dvec = new double[3];
                    for (int q = 0; q < 3; q++) {
                        dvec[q] = Math.cos(al) * bis[q] + sg * Math.sin(al) * n[q];
                    }
                    dirs.add(dvec);
                }
            } else {
                dirs.add((bis != null) ? bis : new double[] {0, 0, 1});
            }
        }
        if (store.singleAlternative && dirs.size() > 1) {
            dirs.setSize(1);
        }
        int na = store.getFinalCoordArrayAtoms().length;
        boolean ringClose = wl.participants.length > 1;
        double[][][] alts = new double[dirs.size()][][];
        boolean[] opt = new boolean[alts.length];
        for (int k = 0; k < alts.length; k++) {
            double[][] c = new double[na][];
            for (int i = 0; i < na - 1; i++) {
                c[i] = store.store.getCoordinate(confNo, store.fragAtoms[i]);
            }
            double[] dvec = (double[]) dirs.get(k);
            c[na - 1] = V.plus(pb, V.dot(r, dvec));
            if (ringClose) {
                fitToWishes(c, wl, store);
                opt[k] = true;
            }
            alts[k] = c;
        }
        store.addFinal(new FragmentAtomFinalItem(store.indexOf(this), alts, new double[] {1, 1, 1}, opt));
        ready = true;
        state = 1;
        if (debug != null && debug.getWillPrint()) {
            debug.println("Triangulated " + alts.length + " positions" + (ringClose ? " (ring closure)" : ""));
        }
    }

    /** Moves the new atom (last row) by gradient steps on the squared wish-distance errors. */
    private static void fitToWishes(double[][] c, WishList wl, FragmentAtomFuseStore store) {
        double[] p = c[c.length - 1];
        for (int it = 0; it < 200; it++) {
            double[] g = new double[3];
            for (int w = 0; w < wl.size(); w++) {
                WishListItem wi = wl.get(w);
                int fi = store.atomToFragmentA[wi.target];
                if (fi < 0) {
                    continue;
                }
                double[] d = V.minus(p, c[fi]);
                double len = Math.sqrt(V.dot(d));
                if (len < 1e-9) {
                    continue;
                }
                double wgt = (wi.kind == 2) ? 1.0 : 0.3;
                V.plusWriteBackToa(g, V.dot(wgt * (len - wi.dist) / len, d));
            }
            if (V.dot(g) < 1e-10) {
                break;
            }
            V.minusWriteBackToa(p, V.dot(0.5, g));
        }
    }

    private static int[] placedNeighbours(myMolecule mol, FragmentAtomFuseStore store, int b, int src) {
        int n = 0;
        int[] r = new int[mol.ctab[b].length];
        for (int x : mol.ctab[b]) {
            if (x != src && store.store.isPlaced(x)) {
                r[n++] = x;
            }
        }
        return java.util.Arrays.copyOf(r, n);
    }

    private static double[] unit(double[] v) {
        double n = Math.sqrt(V.dot(v));
        return (n > 0) ? V.dot(1 / n, v) : new double[] {1, 0, 0};
    }

    /** Triangulation places every position in 3D, so nothing is left for in-space placement. */
    public void doInSpacePlacement(FragmentAtomFuseStore store, WishList wl, debugPrintout debug) {
        if (!ready) {
            doTriangulation(wl, store, debug);
        }
    }

    public void placeMresInSpace(FragmentAtomFuseStore store, debugPrintout debug) {
    }

    /**
     * Ring closure of an item that triangulation left unfinished: triangulates with the wish fit
     * and returns the number of steps (0 if it was already finished).
     */
    public int doRICT(FuseCommandSequence seq, FragmentStore store, FragmentAtomFuseStore fafs, WishList wl,
                      debugPrintout debug) {
        if (ready) {
            return 0;
        }
        doTriangulation(wl, fafs, debug);
        state = 3;
        return 1;
    }

    /** One ring-closure candidate: fuse item a, with the RMS wish error of its conformer. */
    public static class RICTdesc {
        public int a;
        public int steps = 0;
        public double rmsd;
    }

    /** The unfinished fuse items, ordered by how well their conformers meet the wishes. */
    public static class RICTdescList {
        public RICTdesc[] it;
        public int valids;

        public RICTdescList(FragmentAtomFuseStore fafs) {
            Vector v = new Vector();
            for (int i = 0; i < fafs.getSize(); i++) {
                if (!fafs.get(i).getReady()) {
                    RICTdesc d = new RICTdesc();
                    d.a = i;
                    v.add(d);
                }
            }
            it = (RICTdesc[]) v.toArray(new RICTdesc[0]);
            valids = it.length;
        }

        /** RMS error of the wished distances measured from the placed neighbour B. */
        public void fillRMSDs(FragmentAtomFuseStore fafs, WishList wl, FragmentStore store) {
            for (RICTdesc d : it) {
                int conf = fafs.get(d.a).confNo;
                double[] pb = store.getCoordinate(conf, fafs.dest);
                double s = 0;
                for (int w = 0; w < wl.size(); w++) {
                    WishListItem wi = wl.get(w);
                    double dd = Math.sqrt(V.vectLenSquare(pb, store.getCoordinate(conf, wi.target)));
                    s += M.sqr(dd - Math.abs(wi.dist - fafs.seq.mol.getBlen(fafs.atomNo, fafs.dest)));
                }
                d.rmsd = (wl.size() > 0) ? Math.sqrt(s / wl.size()) : 0;
            }
        }

        public void sortByRMSD() {
            java.util.Arrays.sort(it, new java.util.Comparator() {
                public int compare(Object o1, Object o2) {
                    RICTdesc x = (RICTdesc) o1;
                    RICTdesc y = (RICTdesc) o2;
                    return Double.compare(x.rmsd, y.rmsd);
                }
            });
        }

        public void printout(debugPrintout d) {
            for (RICTdesc r : it) {
                d.println("item " + r.a + " rmsd " + r.rmsd + " steps " + r.steps);
            }
        }
    }
}
