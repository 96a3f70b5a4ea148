/*
 * Builds a force field from a molecule's connection table and evaluates its energy and analytic
 * gradient over flat coordinates. Dreiding sets up bond, angle, torsion, inversion and van der
 * Waals terms once in its constructor; energy(x, g) then sums them for any coordinates and adds
 * dE/dx into g. MMOptimization wraps a Dreiding for a minimiser: it shares its variable and
 * gradient arrays with that minimiser, copies the variables into the molecule on every evaluation,
 * and scales energy and gradient down by KCAL.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Dreiding-like force field (bond stretch, angle bend, torsion, inversion, van der Waals) with an
 * analytic gradient, and its adaptor to the gradient minimiser.
 */
public class Opt3D {
    /**
     * Static, so it is shared by every force field; here it only gates the printout in getEnergy.
     */
    public static boolean dodebug = false;

    /** Kilocalories per mole in the energy unit of the minimiser. */
    static final double KCAL = 627.51;

    /** Topology and coordinates of a molecule for the force field. */
    public interface MolCT {
        int[] getAtomNumbers();

        /**
         * getBAtom1, getBAtom2 and getBondOrders are parallel arrays with one entry per bond; the
         * bond count is taken from the length of getBAtom1.
         */
        int[] getBAtom1();

        int[] getBAtom2();

        int[] getBondOrders();

        /**
         * Row c lists the neighbours of atom c; angles, torsions, inversions and the van der Waals
         * exclusions are all built from these rows.
         */
        int[][] getCtab();

        int[][] getBList();

        int[][] getBOlist();

        int getBond(int atom1, int atom2);

        /**
         * Fills co[0..2] with the atom's x, y and z; the callers here pass a 3-element array.
         */
        void askCoordinates(int atom, double[] co);

        double[] getAtomCoordinateScratch();

        void printout(debugPrintout d);
    }

    /**
     * The force field of one molecule. Energies are in kcal/mol, coordinates in Angstrom. The
     * terms are set up once from the topology; energy(x, g) evaluates them for flat coordinates x
     * (3 per atom) and adds the gradient to g when g is not null.
     */
    public static class Dreiding {
        private final MolCT mol;
        private final debugPrintout debug;
        /**
         * n is the atom count; every flat coordinate or gradient array passed to energy has 3n
         * entries.
         */
        private final int n;
        /**
         * Hybridisation codes are computed once. Code 1 on either atom of a bond suppresses its
         * torsions, and code 2 decides torsion barriers and inversion centres.
         */
        private final int[] anum, hyb;
        private boolean disableHBond = true;
        // bonds: i, j, r0, k
        private int[][] bAt;
        private double[] bR0, bK;
        // angles: i, centre, k, cos0, C (linear if cos0 == -1)
        private int[][] aAt;
        private double[] aCos0, aC;
        // torsions: i, j, k, l, V, n, phase: E = V/2 (1 + phase cos(n phi)); phase +1 puts the minima at n phi = 180
        private int[][] tAt;
        private double[] tV;
        private int[] tN;
        private double[] tPhase;
        // inversions: centre, j, k, l
        private int[][] iAt;
        private static final double K_INV = 20;
        // vdW pairs
        private int[][] vAt;
        private double[] vR, vD;

        public Dreiding(MolCT m, debugPrintout debug) {
            mol = m;
            this.debug = debug;
            anum = m.getAtomNumbers();
            n = anum.length;
            int[][] ctab = m.getCtab();
            int[][] bol = m.getBOlist();
            int[] b1 = m.getBAtom1(), b2 = m.getBAtom2(), bo = m.getBondOrders();
            hyb = myMolecule.hybridisation(anum, ctab, bol);
            // When the molecule is a myMolecule, reference bond lengths and angles are read from
            // it; otherwise they come from the ideal tables.
            myMolecule mm = (m instanceof myMolecule) ? (myMolecule) m : null;

            bAt = new int[b1.length][];
            bR0 = new double[b1.length];
            bK = new double[b1.length];
            for (int i = 0; i < b1.length; i++) {
                bAt[i] = new int[] {b1[i], b2[i]};
                bR0[i] = (mm != null) ? mm.blen[i]
                        : myMolecule.idealBondLength(anum[b1[i]], anum[b2[i]], bo[i], hyb[b1[i]], hyb[b2[i]]);
                // The constant is proportional to the bond order code. For example, code 1 gives
                // 350, so stretching by 0.1 costs 0.5*350*0.01 = 1.75 kcal/mol.
                bK[i] = 700.0 * bo[i] / 2.0;
            }

            java.util.Vector av = new java.util.Vector();
            // One angle is added for each unordered pair of neighbours of each centre, so an atom
            // with d neighbours gives d(d-1)/2 angles; for example, 6 for four neighbours.
            for (int c = 0; c < n; c++) {
                for (int x = 0; x < ctab[c].length; x++) {
                    for (int y = x + 1; y < ctab[c].length; y++) {
                        av.add(new int[] {ctab[c][x], c, ctab[c][y]});
                    }
                }
            }
            aAt = new int[av.size()][];
            aCos0 = new double[aAt.length];
            aC = new double[aAt.length];
            for (int i = 0; i < aAt.length; i++) {
                aAt[i] = (int[]) av.get(i);
                double deg = (mm != null) ? mm.getBangl(aAt[i][0], aAt[i][1], aAt[i][2])
                        : myMolecule.idealAngle(anum[aAt[i][1]], hyb[aAt[i][1]], ctab[aAt[i][1]].length);
                double t0 = Math.toRadians(deg);
                aCos0[i] = Math.cos(t0);
                double s = Math.sin(t0);
                // For 109.47 degrees, sin^2 is about 0.889, so C is about 112.5. When sin is 1e-3
                // or less, C is set to 100; with cos0 near -1 this is the case energy treats with
                // the linear form.
                aC[i] = (s > 1e-3) ? 100.0 / (s * s) : 100.0;
            }

            java.util.Vector tv = new java.util.Vector();
            java.util.Vector tp = new java.util.Vector();
            for (int bd = 0; bd < b1.length; bd++) {
                int j = b1[bd], k = b2[bd];
                int hj = hyb[j], hk = hyb[k];
                // A torsion needs at least one other neighbour on each end of the bond, so bonds
                // to terminal atoms are skipped.
                if (ctab[j].length < 2 || ctab[k].length < 2 || hj == 1 || hk == 1) {
                    continue;
                }
                double v;
                int per;
                double phase;
                // The first matching case wins, so bond order codes 4 and 3 override
                // hybridisation. With n=2 and phase -1, minima lie at phi = 0 and 180; with n=3
                // and phase +1, at 60, 180 and 300; with n=6 and phase -1, at every multiple of
                // 60.
                if (bo[bd] == 4) {
                    v = 45; per = 2; phase = -1;
                } else if (bo[bd] == 3) {
                    v = 25; per = 2; phase = -1;
                } else if (hj == 2 && hk == 2) {
                    v = 5; per = 2; phase = -1;
                } else if (hj == 2 || hk == 2) {
                    v = 1; per = 6; phase = -1;
                } else {
                    v = 2; per = 3; phase = 1;
                }
                // The barrier is spread over all i-j-k-l combinations. For example, two atoms with
                // four neighbours each give cnt=9, so each term gets 2/9 kcal/mol.
                int cnt = (ctab[j].length - 1) * (ctab[k].length - 1);
                for (int i : ctab[j]) {
                    for (int l : ctab[k]) {
                        // This excludes the bond partner as an end atom and any case where both
                        // ends are the same atom, as in a three-membered ring. In such cases fewer
                        // than cnt terms are added, and their barriers sum to less than v.
                        if (i != k && l != j && i != l) {
                            tv.add(new int[] {i, j, k, l, per});
                            tp.add(new double[] {v / cnt, phase});
                        }
                    }
                }
            }
            tAt = new int[tv.size()][];
            tV = new double[tAt.length];
            tN = new int[tAt.length];
            tPhase = new double[tAt.length];
            for (int i = 0; i < tAt.length; i++) {
                int[] t = (int[]) tv.get(i);
                tAt[i] = new int[] {t[0], t[1], t[2], t[3]};
                tN[i] = t[4];
                tV[i] = ((double[]) tp.get(i))[0];
                tPhase[i] = ((double[]) tp.get(i))[1];
            }

            java.util.Vector iv = new java.util.Vector();
            for (int c = 0; c < n; c++) {
                // Only centres with hybridisation code 2 and exactly three neighbours get an
                // out-of-plane term.
                if (hyb[c] == 2 && ctab[c].length == 3) {
                    iv.add(new int[] {c, ctab[c][0], ctab[c][1], ctab[c][2]});
                }
            }
            iAt = (int[][]) iv.toArray(new int[0][]);

            // van der Waals between atoms more than two bonds apart, halved for 1-4 pairs
            java.util.Vector vv = new java.util.Vector();
            BitSet[] is14 = new BitSet[n];
            for (int i = 0; i < n; i++) {
                BitSet near = new BitSet(n);
                is14[i] = new BitSet(n);
                // near collects atoms within two bonds, which includes i itself through its
                // neighbours' lists. is14 collects atoms three bonds out; it may also mark closer
                // atoms, but those are already excluded through near.
                for (int x : ctab[i]) {
                    near.set(x);
                    for (int y : ctab[x]) {
                        near.set(y);
                        for (int z : ctab[y]) {
                            is14[i].set(z);
                        }
                    }
                }
                // Only j > i is tested, so each pair is listed once. Pairs within two bonds get no
                // van der Waals term.
                for (int j = i + 1; j < n; j++) {
                    if (!near.get(j)) {
                        vv.add(new int[] {i, j});
                    }
                }
            }
            vAt = (int[][]) vv.toArray(new int[0][]);
            vR = new double[vAt.length];
            vD = new double[vAt.length];
            for (int i = 0; i < vAt.length; i++) {
                // Parameters are geometric means. For example, for C with H, R =
                // sqrt(3.898*3.195), about 3.53. A pair three bonds apart has its well depth
                // halved.
                vR[i] = Math.sqrt(vdwR(anum[vAt[i][0]]) * vdwR(anum[vAt[i][1]]));
                vD[i] = Math.sqrt(vdwD(anum[vAt[i][0]]) * vdwD(anum[vAt[i][1]]))
                        * (is14[vAt[i][0]].get(vAt[i][1]) ? 0.5 : 1);
            }
        }

        /**
         * Elements not listed get the default radius 4.0, and in vdwD the default depth 0.1.
         */
        private static double vdwR(int an) {
            switch (an) {
                case 1: return 3.195;
                case 6: return 3.898;
                case 7: return 3.662;
                case 8: return 3.405;
                case 9: return 3.472;
                case 15: return 4.15;
                case 16: return 4.03;
                case 17: return 3.95;
                case 35: return 3.95;
                case 53: return 4.15;
                default: return 4.0;
            }
        }

        private static double vdwD(int an) {
            switch (an) {
                case 1: return 0.0152;
                case 6: return 0.0951;
                case 7: return 0.0774;
                case 8: return 0.0957;
                case 9: return 0.0725;
                case 15: return 0.32;
                case 16: return 0.344;
                case 17: return 0.2833;
                case 35: return 0.37;
                case 53: return 0.51;
                default: return 0.1;
            }
        }

        /** Ideal length of the bond between atoms i and j (0 if they are not bonded). */
        public double getDesiredBondLength(int i, int j) {
            // A linear search over the bonds that accepts either atom order; the first match is
            // returned.
            for (int t = 0; t < bAt.length; t++) {
                if (bAt[t][0] == i && bAt[t][1] == j || bAt[t][0] == j && bAt[t][1] == i) {
                    return bR0[t];
                }
            }
            return 0;
        }

        public void setDisableHBond(boolean b) {
            disableHBond = b;
        }

        public MolCT getMol() {
            return mol;
        }

        public int[] getAnum() {
            return anum;
        }

        public int[] getBAtom1() {
            return mol.getBAtom1();
        }

        public int[] getBAtom2() {
            return mol.getBAtom2();
        }

        public int[][] getBList() {
            return mol.getBList();
        }

        public int[][] getBOList() {
            return mol.getBOlist();
        }

        public int[] getBondOrders() {
            return mol.getBondOrders();
        }

        public int[][] getCTab() {
            return mol.getCtab();
        }

        /** A Molecule of the force field's atoms and bonds; with coords, at the current geometry. */
        public Molecule getTopologyMol(boolean coords) {
            Molecule m = new Molecule();
            double[] c = new double[3];
            for (int i = 0; i < n; i++) {
                MolAtom at = new MolAtom(anum[i]);
                if (coords) {
                    mol.askCoordinates(i, c);
                    at.setXYZ(c[0], c[1], c[2]);
                }
                m.add(at);
            }
            int[] b1 = getBAtom1(), b2 = getBAtom2(), bo = getBondOrders();
            for (int i = 0; i < b1.length; i++) {
                // Bond order code 4 becomes bond type 2, 6 becomes 3, 3 becomes 4, and any other
                // code becomes 1.
                int t = (bo[i] == 4) ? 2 : (bo[i] == 6) ? 3 : (bo[i] == 3) ? 4 : 1;
                m.add(new MolBond(m.getAtom(b1[i]), m.getAtom(b2[i]), t));
            }
            // Without coordinates the molecule is marked 0-dimensional, since its atoms keep
            // default positions.
            m.setDim(coords ? 3 : 0);
            return m;
        }

        /** Flat coordinates of the molecule. */
        double[] getCoordinates() {
            // Atom i occupies entries 3i, 3i+1 and 3i+2, the layout that energy and d expect.
            double[] x = new double[3 * n];
            double[] c = new double[3];
            for (int i = 0; i < n; i++) {
                mol.askCoordinates(i, c);
                System.arraycopy(c, 0, x, 3 * i, 3);
            }
            return x;
        }

        /** Energy (kcal/mol) of the molecule's current coordinates. */
        public double getEnergy() {
            // A null gradient makes every add call a no-op, so only the energy is computed.
            double e = energy(getCoordinates(), null);
            if (dodebug && debug != null) {
                debug.println("Dreiding energy: " + e);
            }
            return e;
        }

        /**
         * Returns the vector from atom j to atom i, i.e. x_i - x_j.
         */
        private static double[] d(double[] x, int i, int j) {
            return new double[] {x[3 * i] - x[3 * j], x[3 * i + 1] - x[3 * j + 1], x[3 * i + 2] - x[3 * j + 2]};
        }

        private static double dot(double[] u, double[] v) {
            return u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
        }

        private static double[] cross(double[] u, double[] v) {
            return new double[] {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
        }

        private static void add(double[] g, int i, double[] v, double f) {
            if (g != null) {
                g[3 * i] += f * v[0];
                g[3 * i + 1] += f * v[1];
                g[3 * i + 2] += f * v[2];
            }
        }

        /** Energy in kcal/mol; adds dE/dx to g if g is not null. */
        public double energy(double[] x, double[] g) {
            // Gradients are added into g, never cleared, so the caller must zero g first.
            double e = 0;
            for (int t = 0; t < bAt.length; t++) {
                int i = bAt[t][0], j = bAt[t][1];
                double[] r = d(x, i, j);
                double len = Math.sqrt(dot(r, r));
                double dr = len - bR0[t];
                e += 0.5 * bK[t] * dr * dr;
                if (len > 1e-12) {
                    // The derivative of 0.5*k*(len-r0)^2 with respect to x_i is k*dr*r/len, and
                    // atom j gets the opposite. Coincident atoms add energy but no gradient.
                    add(g, i, r, bK[t] * dr / len);
                    add(g, j, r, -bK[t] * dr / len);
                }
            }
            for (int t = 0; t < aAt.length; t++) {
                int i = aAt[t][0], c = aAt[t][1], k = aAt[t][2];
                double[] u = d(x, i, c), v = d(x, k, c);
                double lu = Math.sqrt(dot(u, u)), lv = Math.sqrt(dot(v, v));
                if (lu < 1e-12 || lv < 1e-12) {
                    continue;
                }
                double cos = dot(u, v) / (lu * lv);
                double de;
                // Near-linear references (cos0 below -0.999, about 177.4 degrees) use C*(1+cos),
                // which is lowest at 180 degrees and has a constant slope de = C.
                if (aCos0[t] < -0.999) {
                    e += aC[t] * (1 + cos);
                    de = aC[t];
                } else {
                    double dc = cos - aCos0[t];
                    e += 0.5 * aC[t] * dc * dc;
                    de = aC[t] * dc;
                }
                if (g != null) {
                    double[] gi = new double[3], gk = new double[3];
                    for (int q = 0; q < 3; q++) {
                        // gi and gk are d(cos)/dx_i and d(cos)/dx_k. The centre gets minus both,
                        // because cos depends only on positions relative to the centre.
                        gi[q] = v[q] / (lu * lv) - cos * u[q] / (lu * lu);
                        gk[q] = u[q] / (lu * lv) - cos * v[q] / (lv * lv);
                    }
                    add(g, i, gi, de);
                    add(g, k, gk, de);
                    add(g, c, gi, -de);
                    add(g, c, gk, -de);
                }
            }
            for (int t = 0; t < tAt.length; t++) {
                int i = tAt[t][0], j = tAt[t][1], k = tAt[t][2], l = tAt[t][3];
                double[] b1 = d(x, j, i), b2 = d(x, k, j), b3 = d(x, l, k);
                double[] m = cross(b1, b2), nn = cross(b2, b3);
                double m2 = dot(m, m), n2 = dot(nn, nn), lb2 = Math.sqrt(dot(b2, b2));
                // A nearly collinear triple leaves the dihedral undefined, so that torsion is
                // skipped.
                if (m2 < 1e-12 || n2 < 1e-12 || lb2 < 1e-12) {
                    continue;
                }
                // atan2 gives phi in -pi..pi from the two plane normals m and nn.
                double phi = Math.atan2(lb2 * dot(b1, nn), dot(m, nn));
                e += 0.5 * tV[t] * (1 + tPhase[t] * Math.cos(tN[t] * phi));
                if (g != null) {
                    // de is dE/dphi, the chain factor for the dihedral gradients computed below.
                    double de = -0.5 * tV[t] * tPhase[t] * tN[t] * Math.sin(tN[t] * phi);
                    double[] fi = new double[3], fl = new double[3];
                    for (int q = 0; q < 3; q++) {
                        fi[q] = -lb2 / m2 * m[q];
                        fl[q] = lb2 / n2 * nn[q];
                    }
                    double p = dot(b1, b2) / (lb2 * lb2), r = dot(b3, b2) / (lb2 * lb2);
                    double[] fj = new double[3], fk = new double[3];
                    for (int q = 0; q < 3; q++) {
                        // The inner-atom gradients are built from the end-atom ones through the
                        // projections p and r, so that the four contributions sum to zero.
                        fj[q] = (-p - 1) * fi[q] + r * fl[q];
                        fk[q] = (-r - 1) * fl[q] + p * fi[q];
                    }
                    add(g, i, fi, de);
                    add(g, j, fj, de);
                    add(g, k, fk, de);
                    add(g, l, fl, de);
                }
            }
            for (int t = 0; t < iAt.length; t++) {
                int c = iAt[t][0], j = iAt[t][1], k = iAt[t][2], l = iAt[t][3];
                double[] u = d(x, j, c), v = d(x, k, c), w = d(x, l, c);
                // vol is the triple product of the three bond vectors from the centre; it is zero
                // when the centre is in the plane of its neighbours.
                double vol = dot(u, cross(v, w));
                e += 0.5 * K_INV * vol * vol;
                if (g != null) {
                    double f = K_INV * vol;
                    // d(vol)/du = v x w, and likewise cyclically for v and w. The centre takes
                    // minus their sum.
                    double[] gj = cross(v, w), gk = cross(w, u), gl = cross(u, v);
                    add(g, j, gj, f);
                    add(g, k, gk, f);
                    add(g, l, gl, f);
                    add(g, c, gj, -f);
                    add(g, c, gk, -f);
                    add(g, c, gl, -f);
                }
            }
            for (int t = 0; t < vAt.length; t++) {
                int i = vAt[t][0], j = vAt[t][1];
                double[] r = d(x, i, j);
                double len = Math.sqrt(dot(r, r));
                // At len = R the energy is -D and the slope 0. At 0.75R, s6 is about 5.62, so the
                // energy is about 20.3 D. Below that point it grows linearly with that slope.
                double rc = 0.75 * vR[t];
                double rr = Math.max(len, rc);
                double s6 = Math.pow(vR[t] / rr, 6);
                double ev = vD[t] * (s6 * s6 - 2 * s6);
                // dev is dE/dr at rr, so below rc the gradient uses the constant slope taken at
                // rc.
                double dev = vD[t] * (-12 * s6 * s6 + 12 * s6) / rr;
                if (len < rc) {
                    // linear continuation below 0.75 R keeps the repulsion finite
                    ev += dev * (len - rc);
                }
                e += ev;
                if (len > 1e-12) {
                    add(g, i, r, dev / len);
                    add(g, j, r, -dev / len);
                }
            }
            return e;
        }
    }

    /**
     * Minimiser adaptor of a Dreiding force field: the variables are the flat coordinates, the
     * function is the energy divided by 627.51 (kcal/mol to hartree). Every evaluation writes the
     * variables back into the molecule's coordinates.
     */
    public static class MMOptimization implements Optimization.FunctionOptimization {
        public Dreiding MM;
        public debugPrintout debug;
        private final myMolecule mol;
        /**
         * Both arrays are created once with 3 entries per atom and handed out through the scratch
         * getters; the minimiser reads and writes them in place.
         */
        private final double[] var, grad;
        private Pinger molUpdatePing = null, functEvalPing = null;

        public MMOptimization(myMolecule m, debugPrintout debug) {
            this(new Dreiding(m, debug), debug);
        }

        public MMOptimization(Dreiding d, debugPrintout debug) {
            MM = d;
            this.debug = debug;
            // The force field's molecule must be a myMolecule, because coordinates are copied to
            // and from its coord rows.
            mol = (myMolecule) d.getMol();
            var = new double[3 * mol.a];
            grad = new double[3 * mol.a];
            initVar();
        }

        /** Loads the molecule's coordinates into the variables. */
        public void initVar() {
            // Copies the molecule's current coordinates into var; GetFunction copies the other
            // way.
            for (int i = 0; i < mol.a; i++) {
                System.arraycopy(mol.coord[i], 0, var, 3 * i, 3);
            }
        }

        public void setMolUpdatePing(Pinger p) {
            molUpdatePing = p;
        }

        public void setFunctEvalPing(Pinger p) {
            functEvalPing = p;
        }

        public double[] getVariablesScratch() {
            return var;
        }

        public double[] getGradientsScratch() {
            return grad;
        }

        /** Bits 0 and 3 ask for the energy, bit 1 also for the gradient (into the gradient scratch). */
        public double GetFunction(BitSet flags) {
            // Variables are written into the molecule before evaluating, so the molecule always
            // holds the last evaluated geometry.
            for (int i = 0; i < mol.a; i++) {
                System.arraycopy(var, 3 * i, mol.coord[i], 0, 3);
            }
            double e;
            if (flags.get(1)) {
                // Cleared first, because energy adds into the gradient instead of overwriting it.
                java.util.Arrays.fill(grad, 0);
                e = MM.energy(var, grad);
                for (int i = 0; i < grad.length; i++) {
                    // The gradient is scaled by the same factor as the returned energy, so both
                    // are in the minimiser's unit.
                    grad[i] /= KCAL;
                }
            } else {
                e = MM.energy(var, null);
            }
            if (functEvalPing != null) {
                functEvalPing.ping();
            }
            return e / KCAL;
        }

        /**
         * Called after a minimiser step; it only forwards to the molecule-update pinger if one has
         * been set.
         */
        public void stepDone() {
            if (molUpdatePing != null) {
                molUpdatePing.ping();
            }
        }
    }
}
