/*
 * Holds every candidate placement of one new atom that is being fused onto a fragment store's
 * conformers, and filters those candidates. The constructor snapshots which atoms are placed and
 * fixes the row order of every coordinate array. initStore then creates one item per conformer,
 * and the items add finals through addFinal. FinalDescriptorArray lists the (final, alternative)
 * pairs, which are scored for energy, stereo and proximity, then sorted and clipped by in-place
 * compaction. mergeFinalAtoms turns the surviving selection back into the store's conformers.
 * Every filtering step acts only on the first valids descriptors.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntegerBuffer;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Opt3D;

import java.util.Vector;

/**
 * Candidates for one fuse step: atom atomNo is added next to the placed atom dest. There is one
 * fuse item per stored conformer, and finished placements (finals) hold coordinates of the placed
 * atoms plus the new one, in the order getFinalCoordArrayAtoms() gives. atomToFragmentA maps a
 * molecule atom to its row in those arrays (-1 if not placed).
 */
public class FragmentAtomFuseStore {
    /**
     * The store whose conformers are being extended; its placed atoms and conformer count are read
     * once, in the constructor.
     */
    final FragmentStore store;
    final FuseCommandSequence seq;
    final WishList wishlist;
    public final int atomNo;
    /**
     * The already placed atom that atomNo is bonded to.
     */
    final int dest;
    final int cap;
    public int[] atomToFragmentA;
    final int[] fragAtoms;
    private final int[] finalAtoms;
    public int conformers;
    /**
     * Finals in the order items added them; a descriptor's a indexes this list.
     */
    public myList finals = new myList(16);
    /**
     * Empty until initStore is called.
     */
    private FragmentAtomFuseItem[] items = new FragmentAtomFuseItem[0];
    /** Set for a hydrogen whose placements are equivalent to its siblings' (CH2, CH3). */
    boolean singleAlternative = false;

    /**
     * Two passes over the atoms are made: the first counts the placed ones to size the arrays, and
     * the second fills the row map. Example: with atoms 0, 2 and 5 placed among six atoms,
     * atomToFragmentA is [0,-1,1,-1,-1,2], fragAtoms is [0,2,5] and finalAtoms is [0,2,5,src].
     */
    public FragmentAtomFuseStore(FragmentStore store, FuseCommandSequence seq, WishList wishlist, int src,
                                 int dest, int cap) {
        this.store = store;
        this.seq = seq;
        this.wishlist = wishlist;
        this.atomNo = src;
        this.dest = dest;
        this.cap = cap;
        int a = seq.mol.a;
        atomToFragmentA = new int[a];
        java.util.Arrays.fill(atomToFragmentA, -1);
        int n = 0;
        for (int i = 0; i < a; i++) {
            if (store.isPlaced(i)) {
                n++;
            }
        }
        fragAtoms = new int[n];
        n = 0;
        for (int i = 0; i < a; i++) {
            if (store.isPlaced(i)) {
                atomToFragmentA[i] = n;
                fragAtoms[n++] = i;
            }
        }
        finalAtoms = java.util.Arrays.copyOf(fragAtoms, n + 1);
        finalAtoms[n] = src;
        // The conformer count is a snapshot, so conformers added to the store later get no items.
        conformers = store.getConformerCount();
    }

    /** One fuse item per stored conformer; hin2/hin3 mark equivalent hydrogen positions. */
    public void initStore(boolean hin2, boolean hin3) {
        // Calling initStore again replaces the items; finals already added are kept.
        singleAlternative = hin2 || hin3;
        items = new FragmentAtomFuseItem[conformers];
        for (int i = 0; i < conformers; i++) {
            items[i] = new FragmentAtomFuseItem(this, i);
        }
    }

    public int getSize() {
        return items.length;
    }

    public FragmentAtomFuseItem get(int i) {
        return items[i];
    }

    /**
     * Compares by identity and returns -1 for an item that belongs to another store.
     */
    int indexOf(FragmentAtomFuseItem it) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == it) {
                return i;
            }
        }
        return -1;
    }

    void addFinal(FragmentAtomFinalItem f) {
        finals.add(f);
    }

    public int getFinalSize() {
        return finals.size();
    }

    public FragmentAtomFinalItem getFinal(int i) {
        return (FragmentAtomFinalItem) finals.get(i);
    }

    public FragmentAtomFinalItem getLastFinal() {
        // Needs at least one final.
        return getFinal(finals.size() - 1);
    }

    /** Placed atoms and then the new atom (molecule indices). */
    public int[] getFinalCoordArrayAtoms() {
        return finalAtoms;
    }

    public double[][] getFinalCoordArray(FragmentAtomFinalItem f, int sel) {
        return f.coords[sel];
    }

    public double[] getFinalAtomCoord(FragmentAtomFinalItem f, int sel) {
        // The new atom is always the last row.
        return f.coords[sel][finalAtoms.length - 1];
    }

    public double[] getFinalFragmentCoord(FragmentAtomFinalItem f, int sel, int fragIndex) {
        return f.coords[sel][fragIndex];
    }

    public double[] getFinalMetric(FragmentAtomFinalItem f) {
        return f.metric;
    }

    public int getFinalAtomDim(FragmentAtomFinalItem f) {
        return 3;
    }

    /**
     * Copies rows 0 to molf.a-1 into molf's existing coordinate arrays, so molf's atom i must be
     * row i of finalAtoms.
     */
    public void fillMoleculeFragmentCoordinates(FragmentAtomFinalItem f, int sel, myMolecule molf) {
        for (int i = 0; i < molf.a; i++) {
            System.arraycopy(f.coords[sel][i], 0, molf.coord[i], 0, 3);
        }
    }

    /** The selected finals become the conformers of the fragment store. */
    public void mergeFinalAtoms(int n, int[] selatom, int[] selconf, double[] energies, debugPrintout d) {
        // selatom[k] and selconf[k] together pick one alternative each. The chosen arrays are
        // passed on by this method without being copied.
        double[][][] c = new double[n][][];
        for (int k = 0; k < n; k++) {
            c[k] = getFinal(selatom[k]).coords[selconf[k]];
        }
        store.setConformers(finalAtoms, c, energies);
        if (d != null && d.getWillPrint()) {
            d.println("Merged " + n + " conformers with atom " + atomNo);
        }
    }

    /**
     * Only prints one line per alternative, and nothing at all without a printing debug output.
     */
    public void writeFinalConformersApplet(debugPrintout d, String atom, String title) {
        if (d == null || !d.getWillPrint()) {
            return;
        }
        for (int i = 0; i < getFinalSize(); i++) {
            FragmentAtomFinalItem f = getFinal(i);
            for (int s = 0; s < f.size(); s++) {
                d.println(title + " (atom " + atom + ") final " + i + "/" + s);
            }
        }
    }

    /** One (final, alternative) pair with its energy and checks. */
    public static class FinalDescriptor {
        /**
         * a is the index of a final and c is the alternative within it; optSteps is -1 until set.
         */
        public int a, c;
        public double dreidingE = 0;
        public boolean stereoOK = true, proxOK = true;
        public int optSteps = -1;

        FinalDescriptor(int a, int c) {
            this.a = a;
            this.c = c;
        }
    }

    /** A list of final alternatives to select from, with energies, stereo and proximity checks. */
    public static class FinalDescriptorArray {
        public FinalDescriptor[] fda;
        public int valids;

        /** Every alternative of every final of fafs. */
        public FinalDescriptorArray(FragmentAtomFuseStore fafs) {
            // Descriptors are ordered final by final, with alternatives in order inside each
            // final.
            Vector v = new Vector();
            for (int i = 0; i < fafs.getFinalSize(); i++) {
                for (int s = 0; s < fafs.getFinal(i).size(); s++) {
                    v.add(new FinalDescriptor(i, s));
                }
            }
            fda = (FinalDescriptor[]) v.toArray(new FinalDescriptor[0]);
            valids = fda.length;
        }

        /**
         * optSteps may be null, in which case every optSteps stays -1.
         */
        public FinalDescriptorArray(int n, int[] sela, int[] selc, int[] optSteps) {
            fda = new FinalDescriptor[n];
            for (int i = 0; i < n; i++) {
                fda[i] = new FinalDescriptor(sela[i], selc[i]);
                if (optSteps != null) {
                    fda[i].optSteps = optSteps[i];
                }
            }
            valids = n;
        }

        /**
         * Only the first valids entries are live; entries past them are left over from earlier
         * clipping.
         */
        public int getn() {
            return valids;
        }

        /**
         * These getters read only the live prefix, so they reflect earlier sorting and clipping.
         */
        public int[] getSelA() {
            int[] r = new int[valids];
            for (int i = 0; i < valids; i++) {
                r[i] = fda[i].a;
            }
            return r;
        }

        public int[] getSelC() {
            int[] r = new int[valids];
            for (int i = 0; i < valids; i++) {
                r[i] = fda[i].c;
            }
            return r;
        }

        public double[] getDreidingE() {
            double[] r = new double[valids];
            for (int i = 0; i < valids; i++) {
                r[i] = fda[i].dreidingE;
            }
            return r;
        }

        /** Energies and stereo checks on molf, which holds the placed atoms and the new one. */
        public void fillStereoOk(FragmentAtomFuseStore fafs, final myMolecule molf, debugPrintout d) {
            // One Dreiding object is built on molf and reused; each energy is read after that
            // alternative's coordinates have been copied into molf.
            Opt3D.Dreiding dr = new Opt3D.Dreiding(molf, null);
            StereoCriteriaList.coordinateQuery q = new StereoCriteriaList.coordinateQuery() {
                public double[] get(int atom) {
                    return molf.coord[atom];
                }

                public boolean isPlaced(int atom) {
                    return true;
                }
            };
            // molf's coordinates are overwritten on each pass, so molf is left holding the last
            // alternative.
            for (int i = 0; i < valids; i++) {
                fafs.fillMoleculeFragmentCoordinates(fafs.getFinal(fda[i].a), fda[i].c, molf);
                fda[i].dreidingE = dr.getEnergy();
                fda[i].stereoOK = molf.stereo.checkStereo(q, d);
            }
        }

        /** Non-bonded atoms closer than 1.41 (hydrogen pairs 1.0) Angstrom fail. */
        public void fillProxOK(FragmentAtomFuseStore fafs, myMolecule molf, debugPrintout d) {
            // Example: two carbons 1.4 Angstrom apart give a squared distance of 1.96, which is
            // below 2.0, so the pair fails. Two hydrogens 1.1 apart give 1.21, which is not below
            // 1.0, so that pair passes.
            for (int i = 0; i < valids; i++) {
                double[][] c = fafs.getFinal(fda[i].a).coords[fda[i].c];
                fda[i].proxOK = true;
                for (int x = 0; x < molf.a && fda[i].proxOK; x++) {
                    for (int y = x + 1; y < molf.a; y++) {
                        if (molf.bonds[x][y] == -1) {
                            double lim = (molf.anum[x] == 1 && molf.anum[y] == 1) ? 1.0 : 2.0;
                            if (V.vectLenSquare(c[x], c[y]) < lim) {
                                fda[i].proxOK = false;
                                // This ends only the inner loop; the outer loop stops because of
                                // the proxOK test in its condition.
                                break;
                            }
                        }
                    }
                }
            }
        }

        /** Stereo-correct ones first, each group by ascending energy. */
        public void SortByStereoOK() {
            // Only the live prefix is sorted. Double.compare puts NaN energies after all others.
            java.util.Arrays.sort(fda, 0, valids, new java.util.Comparator() {
                public int compare(Object o1, Object o2) {
                    FinalDescriptor x = (FinalDescriptor) o1;
                    FinalDescriptor y = (FinalDescriptor) o2;
                    return x.stereoOK != y.stereoOK ? (x.stereoOK ? -1 : 1)
                        : Double.compare(x.dreidingE, y.dreidingE);
                }
            });
        }

        /**
         * Compacts the entries that pass to the front while keeping their order; nothing is
         * copied, so the array keeps its length.
         */
        private void keep(java.util.function.Predicate<FinalDescriptor> p) {
            int n = 0;
            for (int i = 0; i < valids; i++) {
                if (p.test(fda[i])) {
                    fda[n++] = fda[i];
                }
            }
            valids = n;
        }

        /**
         * With accept set, nothing is removed.
         */
        public void ClipStereoNOK(boolean accept) {
            if (!accept) {
                keep(new java.util.function.Predicate<FinalDescriptor>() {
                    public boolean test(FinalDescriptor f) {
                        return f.stereoOK;
                    }
                });
            }
        }

        public void ClipProxNOK() {
            keep(new java.util.function.Predicate<FinalDescriptor>() {
                public boolean test(FinalDescriptor f) {
                    return f.proxOK;
                }
            });
        }

        public void removeNANs(FragmentAtomFuseStore fafs, myMolecule molf, debugPrintout d) {
            keep(new java.util.function.Predicate<FinalDescriptor>() {
                public boolean test(FinalDescriptor f) {
                    if (Double.isNaN(f.dreidingE)) {
                        return false;
                    }
                    for (double[] p : fafs.getFinal(f.a).coords[f.c]) {
                        // The sum is NaN if any of the three components is NaN.
                        if (Double.isNaN(p[0] + p[1] + p[2])) {
                            return false;
                        }
                    }
                    return true;
                }
            });
        }

        /**
         * Drops alternatives whose coordinates (same frame) are within 0.05 Angstrom RMS of an
         * earlier one. With a suffix, the duplicates are only reported.
         */
        public void removeDuplicates(FragmentAtomFuseStore fafs, myMolecule molf, debugPrintout d, String suffix,
                                     boolean sameFrame) {
            // Each alternative is compared only with those already kept, row by row, with no
            // superposition. Example: over 4 rows, a squared sum below 0.01 gives a mean below
            // 0.0025, which is an RMS below 0.05 Angstrom.
            int n = 0;
            for (int i = 0; i < valids; i++) {
                double[][] ci = fafs.getFinal(fda[i].a).coords[fda[i].c];
                boolean dup = false;
                for (int j = 0; j < n && !dup; j++) {
                    double[][] cj = fafs.getFinal(fda[j].a).coords[fda[j].c];
                    double s = 0;
                    for (int k = 0; k < ci.length; k++) {
                        s += V.vectLenSquare(ci[k], cj[k]);
                    }
                    dup = s / ci.length < 0.0025;
                }
                // A reported duplicate is then kept.
                if (dup && suffix != null) {
                    System.err.println("Same structure (" + suffix + "): final " + fda[i].a + "/" + fda[i].c);
                    dup = false;
                }
                if (!dup) {
                    fda[n++] = fda[i];
                }
            }
            valids = n;
        }

        public void printout(debugPrintout d) {
            if (d == null || !d.getWillPrint()) {
                return;
            }
            for (int i = 0; i < valids; i++) {
                FinalDescriptor f = fda[i];
                d.println(f.a + "/" + f.c + " E=" + f.dreidingE + " stereo " + f.stereoOK + " prox " + f.proxOK
                        + " opt steps " + f.optSteps);
            }
        }

        /**
         * True if four of the points span a tetrahedron whose fourth point is at least 0.1 Angstrom
         * off the plane of the other three (a single point passes; two or three points: if they
         * are not all on one spot). The four indices are returned in the buffers.
         */
        public static boolean findBigTetrahedron(double[][] c, IntegerBuffer i1, IntegerBuffer i2, IntegerBuffer i3,
                                                 IntegerBuffer i4) {
            // An empty array fails.
            int n = c.length;
            if (n < 1) {
                return false;
            }
            // The first index is fixed at point 0, and the second is the point farthest from it.
            int a = 0, b = 0;
            for (int i = 1; i < n; i++) {
                if (V.vectLenSquare(c[i], c[0]) > V.vectLenSquare(c[b], c[0])) {
                    b = i;
                }
            }
            i1.i = a;
            i2.i = b;
            // For fewer than four points only i1 and i2 are set, and the test below checks that 0
            // and b are more than 0.01 Angstrom apart.
            if (n < 4) {
                return n == 1 || V.vectLenSquare(c[a], c[b]) > 1e-4;
            }
            double[] ab = V.minus(c[b], c[a]);
            int cc = -1;
            double best = 0;
            // The squared norm of the cross product grows with distance from the line through a
            // and b, so cc is the point farthest from that line. If every point lies on that line,
            // cc stays -1.
            for (int i = 0; i < n; i++) {
                double s = V.dot(V.vectProd(ab, V.minus(c[i], c[a])));
                if (s > best) {
                    best = s;
                    cc = i;
                }
            }
            if (cc < 0) {
                return false;
            }
            i3.i = cc;
            double[] nrm = V.vectProd(ab, V.minus(c[cc], c[a]));
            double nl = Math.sqrt(V.dot(nrm));
            int dd = -1;
            double bd = 0;
            for (int i = 0; i < n; i++) {
                // h is the distance of point i from the plane through a, b and cc; the farthest
                // point becomes the fourth corner.
                double h = Math.abs(V.dot(nrm, V.minus(c[i], c[a]))) / nl;
                if (h > bd) {
                    bd = h;
                    dd = i;
                }
            }
            i4.i = dd;
            return bd >= 0.1;
        }
    }
}
