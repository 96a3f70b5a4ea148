/*
 * Turns a connected molecule, or a chosen subset of another instance, into parallel arrays for 3D
 * clean-up. Both constructors end in init(), which derives internal bond orders, adjacency tables,
 * hybridisation, ideal bond lengths and ring tables in that order, because each step reads the
 * previous ones. Stereo criteria are read from 0D parity and cis/trans flags, or projected from
 * the parent. The Opt3D.MolCT accessors return the field arrays themselves, not copies. Other
 * members give ideal angles and lengths, phantom atoms for three-ligand stereo centres, conversion
 * back to Molecule, and trace output.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

/**
 * Array form of one connected molecule for the 3D cleaner: atoms (a, anum, coord), bonds (b, bat,
 * bdesc, internal bond orders, ideal lengths blen), connection tables (ctab, blist, bonds), the
 * SSSR rings walked in order (SSSR, rings, atomToRing, atomToRingNextP/PrevP, ringflags) and the
 * stereo criteria of the input (stereo).
 */
public class myMolecule implements myMoleculeConstants, Opt3D.MolCT {
    /**
     * a and b are the atom and bond counts; bond i joins bat[0][i] and bat[1][i]; bonds[x][y] is
     * the bond index or -1; ctab[x][k] is neighbour k of x and blist[x][k] is the bond to it.
     */
    public int a, b;
    public int[] anum;
    public int[][] bat;
    public int[] bdesc;
    public int[] bo;
    public double[] blen;
    public int[][] ctab, blist, bonds;
    public double[][] coord;
    public int[] hyb;
    public int[] atomFlag;
    public int[][] SSSR;
    public int[] rings;
    public int[][] atomToRing, atomToRingNextP, atomToRingPrevP;
    public int[] ringflags;
    public StereoCriteriaList stereo;
    public Vector pal = new Vector();
    private boolean phantomsEnabled = false;
    private MoleculeGraph source = null;
    private debugPrintout debug;

    /** From a connected molecule graph, with its coordinates and 0D stereo flags. */
    public myMolecule(MoleculeGraph g, debugPrintout debug) {
        this.debug = debug;
        source = g;
        int na = g.getAtomCount(), nb = g.getBondCount();
        anum = new int[na];
        coord = new double[na][3];
        for (int i = 0; i < na; i++) {
            MolAtom at = g.getAtom(i);
            anum[i] = at.getAtno();
            coord[i][0] = at.getX();
            coord[i][1] = at.getY();
            coord[i][2] = at.getZ();
        }
        int[][] bt = new int[2][nb];
        int[] desc = new int[nb];
        for (int i = 0; i < nb; i++) {
            MolBond bd = g.getBond(i);
            bt[0][i] = g.indexOf(bd.getAtom1());
            bt[1][i] = g.indexOf(bd.getAtom2());
            int t = bd.getType();
            // Bond types 1, 2, 3 and 4 become codes 1, 2, 4 and 8; any other type becomes 0x10,
            // which init treats as single.
            desc[i] = (t == 1) ? 1 : (t == 2) ? 2 : (t == 3) ? 4 : (t == 4) ? 8 : 0x10;
        }
        init(anum, bt, desc);
        stereo = readStereo(g);
    }

    /** The part of parent spanned by atoms (in that order), with parent's coordinates. */
    public myMolecule(int[] atoms, int[] unused, myMolecule parent, debugPrintout debug) {
        this.debug = debug;
        // inv maps a parent index to its position in atoms, or -1 for atoms left out; bonds are
        // kept only when both ends are inside, counted first and then copied with renumbered ends.
        int[] inv = new int[parent.a];
        java.util.Arrays.fill(inv, -1);
        for (int i = 0; i < atoms.length; i++) {
            inv[atoms[i]] = i;
        }
        anum = new int[atoms.length];
        coord = new double[atoms.length][3];
        for (int i = 0; i < atoms.length; i++) {
            anum[i] = parent.anum[atoms[i]];
            coord[i] = parent.coord[atoms[i]].clone();
        }
        int n = 0;
        for (int i = 0; i < parent.b; i++) {
            if (inv[parent.bat[0][i]] >= 0 && inv[parent.bat[1][i]] >= 0) {
                n++;
            }
        }
        int[][] bt = new int[2][n];
        int[] desc = new int[n];
        n = 0;
        for (int i = 0; i < parent.b; i++) {
            if (inv[parent.bat[0][i]] >= 0 && inv[parent.bat[1][i]] >= 0) {
                bt[0][n] = inv[parent.bat[0][i]];
                bt[1][n] = inv[parent.bat[1][i]];
                desc[n++] = parent.bdesc[i];
            }
        }
        init(anum, bt, desc);
        // Hybridisation of the whole molecule, since a partial ring or chain would change it.
        for (int i = 0; i < atoms.length; i++) {
            hyb[i] = parent.hyb[atoms[i]];
        }
        // Lengths are recomputed because init derived them from the subset's own hybridisation,
        // which was just replaced.
        for (int i = 0; i < b; i++) {
            blen[i] = idealBondLength(anum[bat[0][i]], anum[bat[1][i]], bo[i], hyb[bat[0][i]], hyb[bat[1][i]]);
        }
        // The parent's criteria are renumbered through inv.
        stereo = parent.stereo.cloneWithProjection(inv, null);
    }

    private void init(int[] an, int[][] bt, int[] desc) {
        a = an.length;
        b = bt[0].length;
        bat = bt;
        bdesc = desc;
        atomFlag = new int[a];
        bo = new int[b];
        for (int i = 0; i < b; i++) {
            // Input codes become internal bond orders: 2 → 4 (double), 4 → 6 (triple), 8 → 3
            // (aromatic), and anything else → 2 (single).
            bo[i] = (desc[i] == 2) ? 4 : (desc[i] == 4) ? 6 : (desc[i] == 8) ? 3 : 2;
        }
        bonds = new int[a][a];
        for (int[] r : bonds) {
            java.util.Arrays.fill(r, -1);
        }
        // deg first sizes each row, then is reset to 0 and reused as the fill cursor, so ctab[x]
        // and blist[x] stay parallel.
        int[] deg = new int[a];
        for (int i = 0; i < b; i++) {
            deg[bat[0][i]]++;
            deg[bat[1][i]]++;
            bonds[bat[0][i]][bat[1][i]] = i;
            bonds[bat[1][i]][bat[0][i]] = i;
        }
        ctab = new int[a][];
        blist = new int[a][];
        for (int i = 0; i < a; i++) {
            ctab[i] = new int[deg[i]];
            blist[i] = new int[deg[i]];
            deg[i] = 0;
        }
        for (int i = 0; i < b; i++) {
            int x = bat[0][i], y = bat[1][i];
            ctab[x][deg[x]] = y;
            blist[x][deg[x]++] = i;
            ctab[y][deg[y]] = x;
            blist[y][deg[y]++] = i;
        }
        // getBOlist reads blist, ideal lengths read hyb, and findRings reads bonds and bo, so this
        // order is required.
        hyb = hybridisation(anum, ctab, getBOlist());
        blen = new double[b];
        for (int i = 0; i < b; i++) {
            blen[i] = idealBondLength(anum[bat[0][i]], anum[bat[1][i]], bo[i], hyb[bat[0][i]], hyb[bat[1][i]]);
        }
        findRings();
    }

    // ------------------------------------------------------------------ rings

    /** Smallest set of smallest rings by breadth-first search from every atom, each walked in order. */
    private void findRings() {
        // The cyclomatic number of a connected graph, e.g. naphthalene with 11 bonds and 10 atoms
        // has 2 rings; it is 0 for a tree, and then no rings are searched.
        int nr = b - a + 1;
        Vector found = new Vector();
        Vector keys = new Vector();
        if (nr > 0) {
            Vector cand = new Vector();
            // Each bond yields the shortest ring through it; a bridge yields null.
            for (int e = 0; e < b; e++) {
                int[] p = shortestPath(bat[0][e], bat[1][e], e);
                if (p != null) {
                    cand.add(p);
                }
            }
            // Shortest candidates come first, so the smallest independent rings are kept.
            cand.sort(new java.util.Comparator() {
                public int compare(Object x, Object y) {
                    return ((int[]) x).length - ((int[]) y).length;
                }
            });
            // Keep rings whose bond set is independent of the ones kept (Gaussian elimination mod 2).
            Vector basis = new Vector();
            // The loop stops as soon as nr rings are kept.
            for (int i = 0; i < cand.size() && found.size() < nr; i++) {
                int[] r = (int[]) cand.get(i);
                java.util.BitSet v = new java.util.BitSet(b);
                for (int k = 0; k < r.length; k++) {
                    v.set(bonds[r[k]][r[(k + 1) % r.length]]);
                }
                // The same ring is found once for each of its bonds; the string of its bond set
                // removes the duplicates.
                String key = v.toString();
                if (keys.contains(key)) {
                    continue;
                }
                java.util.BitSet w = (java.util.BitSet) v.clone();
                // The leading bit is the lowest set bit. w is XORed with each basis vector whose
                // leading bit it contains; an empty result means the ring is a sum of kept rings,
                // like naphthalene's ten-atom perimeter, and it is dropped.
                for (int j = 0; j < basis.size(); j++) {
                    java.util.BitSet bv = (java.util.BitSet) basis.get(j);
                    if (w.get(bv.nextSetBit(0))) {
                        w.xor(bv);
                    }
                }
                if (!w.isEmpty()) {
                    // keep the basis reduced on leading bits
                    for (int j = 0; j < basis.size(); j++) {
                        java.util.BitSet bv = (java.util.BitSet) basis.get(j);
                        if (bv.get(w.nextSetBit(0))) {
                            bv.xor(w);
                        }
                    }
                    basis.add(w);
                    keys.add(key);
                    found.add(r);
                }
            }
        }
        SSSR = new int[found.size()][];
        ringflags = new int[SSSR.length];
        rings = new int[a];
        for (int r = 0; r < SSSR.length; r++) {
            SSSR[r] = (int[]) found.get(r);
            // A ring is flagged aromatic only when every ring bond has code 3.
            boolean arom = true;
            for (int k = 0; k < SSSR[r].length; k++) {
                int bd = bonds[SSSR[r][k]][SSSR[r][(k + 1) % SSSR[r].length]];
                if (bo[bd] != 3) {
                    arom = false;
                }
                // rings first counts ring memberships to size the per-atom tables, then is reset
                // and reused as the fill cursor.
                rings[SSSR[r][k]]++;
            }
            if (arom) {
                ringflags[r] |= R_AROMATIC;
            }
        }
        atomToRing = new int[a][];
        atomToRingNextP = new int[a][];
        atomToRingPrevP = new int[a][];
        for (int i = 0; i < a; i++) {
            atomToRing[i] = new int[rings[i]];
            atomToRingNextP[i] = new int[rings[i]];
            atomToRingPrevP[i] = new int[rings[i]];
            rings[i] = 0;
        }
        for (int r = 0; r < SSSR.length; r++) {
            int n = SSSR[r].length;
            for (int k = 0; k < n; k++) {
                int at = SSSR[r][k];
                atomToRing[at][rings[at]] = r;
                // Neighbours along the walk wrap around, so in ring [3,4,5] atom 3 has next 4 and
                // previous 5.
                atomToRingNextP[at][rings[at]] = SSSR[r][(k + 1) % n];
                atomToRingPrevP[at][rings[at]++] = SSSR[r][(k + n - 1) % n];
            }
        }
    }

    /** Shortest path from s to t that avoids bond skip, as the ring s..t; null if none. */
    private int[] shortestPath(int s, int t, int skip) {
        int[] prev = new int[a];
        // -2 marks an unvisited atom and -1 marks the start atom.
        java.util.Arrays.fill(prev, -2);
        prev[s] = -1;
        int[] queue = new int[a];
        int qh = 0, qt = 0;
        queue[qt++] = s;
        while (qh < qt) {
            int x = queue[qh++];
            // Once t leaves the queue its predecessor is fixed, so the search can stop.
            if (x == t) {
                break;
            }
            for (int k = 0; k < ctab[x].length; k++) {
                int y = ctab[x][k];
                if (blist[x][k] != skip && prev[y] == -2) {
                    prev[y] = x;
                    queue[qt++] = y;
                }
            }
        }
        if (prev[t] == -2) {
            return null;
        }
        Vector p = new Vector();
        // The path is read back from t to s. Consecutive atoms are bonded, and s and t are joined
        // by the skipped bond, so the walk closes: skipping bond 0-1 of a six-ring gives
        // 1,2,3,4,5,0.
        for (int x = t; x != -1; x = prev[x]) {
            p.add(x);
        }
        int[] r = new int[p.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = (Integer) p.get(i);
        }
        return r;
    }

    // ------------------------------------------------------------------ stereo

    /** Parities and cis/trans flags stored in 0D (flags 0x30 on atoms, 0x60 on bonds). */
    private StereoCriteriaList readStereo(MoleculeGraph g) {
        StereoCriteriaList s = new StereoCriteriaList(4);
        // Stereo flags are read only for 0D input; otherwise the list stays empty.
        if (g.getDim() != 0) {
            return s;
        }
        for (int i = 0; i < a; i++) {
            int p = g.getAtom(i).getFlags() & 0x30;
            int hs = g.getAtom(i).getImplicitHcount();
            int n = ctab[i].length;
            // Accepted: four neighbours, three neighbours plus one implicit hydrogen, or three
            // neighbours and no implicit hydrogen.
            if ((p != 0x10 && p != 0x20) || n + hs != 4 && !(n == 3 && hs == 0) || n < 3) {
                continue;
            }
            int[] lig = ctab[i].clone();
            java.util.Arrays.sort(lig);
            int[] rank = new int[4];
            for (int k = 0; k < 4; k++) {
                // Explicit hydrogens and empty slots get values near Integer.MAX_VALUE and are
                // counted as hydrogens. Two of them, such as an explicit plus an implicit
                // hydrogen, mean two equal ligands, and the atom is skipped.
                rank[k] = (k < n && anum[lig[k]] != 1) ? lig[k] : Integer.MAX_VALUE - k;
            }
            int hcount = 0;
            for (int k = 0; k < 4; k++) {
                if (rank[k] >= Integer.MAX_VALUE - 4) {
                    hcount++;
                    rank[k] = Integer.MAX_VALUE;
                }
            }
            if (hcount > 1) {
                continue;
            }
            // Ligand order: ascending index with an explicit hydrogen last.
            int[] ord = new int[n];
            int j = 0;
            for (int k = 0; k < n; k++) {
                if (anum[lig[k]] != 1) {
                    ord[j++] = lig[k];
                }
            }
            for (int k = 0; k < n; k++) {
                if (anum[lig[k]] == 1) {
                    ord[j++] = lig[k];
                }
            }
            // Parity 0x20 gives +1 and 0x10 gives -1.
            int sign = (p == 0x20) ? 1 : -1;
            s.add(new StereoCriteriaList.Chirality(i, ord, sign));
        }
        for (int i = 0; i < b; i++) {
            MolBond bd = g.getBond(i);
            int f = bd.getFlags() & 0x60;
            // Only double bonds with flag 32 or 64 and both reference atoms qualify; the last
            // argument is true for 64.
            if (bd.getType() != 2 || (f != 32 && f != 64)) {
                continue;
            }
            MolAtom r1 = bd.getCTAtom1(), r4 = bd.getCTAtom4();
            if (r1 == null || r4 == null) {
                continue;
            }
            s.add(new StereoCriteriaList.CisTrans(g.indexOf(r1), g.indexOf(bd.getAtom1()),
                    g.indexOf(bd.getAtom2()), g.indexOf(r4), f == 64));
        }
        return s;
    }

    // ------------------------------------------------------------------ geometry tables

    /** 1 for sp, 2 for sp2 or resonant (planar), 3 for sp3, from the bond orders around atoms. */
    public static int[] hybridisation(int[] anum, int[][] ctab, int[][] bolist) {
        int n = anum.length;
        int[] h = new int[n];
        for (int i = 0; i < n; i++) {
            int dbl = 0, tri = 0, ar = 0;
            for (int o : bolist[i]) {
                dbl += (o == 4) ? 1 : 0;
                tri += (o == 6) ? 1 : 0;
                ar += (o == 3) ? 1 : 0;
            }
            // A triple bond or two double bonds give 1 (an allene carbon), one double or aromatic
            // bond gives 2, and otherwise 3.
            h[i] = (tri > 0 || dbl > 1) ? 1 : (dbl > 0 || ar > 0) ? 2 : 3;
            // Hydrogen gets 0; other terminal atoms keep 3.
            if (anum[i] == 1 || ctab[i].length <= 1 && h[i] == 3) {
                h[i] = (anum[i] == 1) ? 0 : 3;
            }
        }
        // Nitrogen and oxygen next to a planar atom are conjugated (amide, aniline, ester).
        for (int i = 0; i < n; i++) {
            // Only a three-connected nitrogen next to a planar carbon changes, to 2; the oxygen
            // branch assigns 3, its current value. Only carbon neighbours are tested and carbons
            // are not changed here, so the loop order does not matter.
            if (h[i] == 3 && (anum[i] == 7 && ctab[i].length == 3 || anum[i] == 8 && ctab[i].length == 2)) {
                for (int x : ctab[i]) {
                    if (anum[x] == 6 && h[x] == 2) {
                        h[i] = (anum[i] == 7) ? 2 : 3;
                    }
                }
            }
        }
        return h;
    }

    private static double radius(int an, int order) {
        switch (an) {
            case 1: return 0.33;
            case 5: return 0.84;
            // Radii depend on the internal code: 6 triple, 4 double, 3 aromatic, anything else
            // single; unlisted elements fall back by period.
            case 6: return order == 6 ? 0.602 : order == 4 ? 0.67 : order == 3 ? 0.70 : 0.77;
            case 7: return order == 6 ? 0.556 : order == 4 ? 0.615 : order == 3 ? 0.67 : 0.70;
            case 8: return order >= 4 ? 0.56 : order == 3 ? 0.66 : 0.66;
            case 9: return 0.611;
            case 14: return 0.937;
            case 15: return order == 4 ? 0.86 : 0.89;
            case 16: return order == 4 ? 0.95 : 1.04;
            case 17: return 0.997;
            case 35: return 1.167;
            case 53: return 1.36;
            default: return an <= 10 ? 0.75 : an <= 18 ? 1.05 : 1.3;
        }
    }

    /**
     * Ideal bond length: the sum of the atoms' radii for the bond order, a little shorter (1.48 for
     * C-C) for a single bond between two planar or linear atoms.
     */
    public static double idealBondLength(int an1, int an2, int order, int hyb1, int hyb2) {
        // For example, a C=C double bond gives 0.67+0.67−0.01 = 1.33, and a C-C single bond
        // between sp2 carbons gives 0.77+0.77−0.01−0.05 = 1.48.
        double r = radius(an1, order) + radius(an2, order) - 0.01;
        if (order == 2 && hyb1 > 0 && hyb1 < 3 && hyb2 > 0 && hyb2 < 3 && an1 != 1 && an2 != 1) {
            r -= 0.05;
        }
        return r;
    }

    /** Ideal angle in degrees at atom a1 (a0-a1-a2): small ring angles, else by hybridisation. */
    public double getBangl(int a0, int a1, int a2) {
        // The angle of a regular polygon gives 60 for three-rings, 90 for four-rings and 108 for
        // five-rings; larger rings use hybridisation.
        for (int k = 0; k < atomToRing[a1].length; k++) {
            int[] r = SSSR[atomToRing[a1][k]];
            if (r.length <= 5 && inRing(r, a0) && inRing(r, a2)) {
                return 180.0 * (r.length - 2) / r.length;
            }
        }
        return idealAngle(anum[a1], hyb[a1], ctab[a1].length);
    }

    /** Ideal angle in degrees for the hybridisation. */
    public static double idealAngle(int an, int hyb, int degree) {
        // Five or more neighbours give 90 and sp gives 180; sp3 gives 104.5 for two-connected O or
        // S, 107 for three-connected N, and 109.47 otherwise, also for hybridisation 0.
        if (hyb == 1 || degree >= 5) {
            return degree >= 5 ? 90 : 180;
        }
        if (hyb == 2) {
            return 120;
        }
        return (an == 8 || an == 16) && degree == 2 ? 104.5 : (an == 7 && degree == 3 ? 107 : 109.47);
    }

    private static boolean inRing(int[] r, int x) {
        for (int y : r) {
            if (y == x) {
                return true;
            }
        }
        return false;
    }

    public double getBlen(int a1, int a2) {
        int bd = bonds[a1][a2];
        // An unbonded pair is given the length of a single bond (code 2).
        return (bd >= 0) ? blen[bd] : idealBondLength(anum[a1], anum[a2], 2, hyb[a1], hyb[a2]);
    }

    /** Internal bond order code: 2 single, 3 aromatic, 4 double, 6 triple. */
    public int getBondOrder(int i) {
        return bo[i];
    }

    public int getAtomCount() {
        return a;
    }

    // ------------------------------------------------------------------ phantom atoms

    /** Prepares hybridisation and lengths for the force field (they are kept up to date). */
    public void fillDreidingDescriptors() {
        // Only hyb is recomputed; blen keeps its values.
        hyb = hybridisation(anum, ctab, getBOlist());
    }

    /** A phantom atom for every stereo centre that has only three placed ligands. */
    public void addPhantomAtomsForDreiding(debugPrintout d) {
        pal.clear();
        // The first involved atom of a four-atom chirality criterion is taken as the centre when
        // it has exactly three neighbours; the descriptor gets the other three, and positions are
        // set right away.
        for (int i = 0; i < stereo.getSize(); i++) {
            int[] inv = stereo.get(i).getInvolvedAtoms();
            if (stereo.get(i) instanceof StereoCriteriaList.Chirality && inv.length == 4
                    && ctab[inv[0]].length == 3) {
                pal.add(new StereoCriteriaList.PhantomAtomDescriptor(inv[0],
                        new int[] {inv[1], inv[2], inv[3]}));
            }
        }
        phantomsEnabled = true;
        updatePhantomCoordinates(d);
    }

    public void disablePhantomAtomsForDreiding() {
        phantomsEnabled = false;
    }

    public void updatePhantomCoordinates(debugPrintout d) {
        for (int i = 0; i < pal.size(); i++) {
            ((StereoCriteriaList.PhantomAtomDescriptor) pal.get(i)).update(coord);
        }
    }

    // ------------------------------------------------------------------ conversions

    /** A Molecule with this molecule's atoms, bonds and coordinates. */
    public static Molecule constructMolecule(myMolecule m) {
        Molecule r = new Molecule();
        for (int i = 0; i < m.a; i++) {
            MolAtom at = new MolAtom(m.anum[i]);
            r.add(at);
        }
        for (int i = 0; i < m.b; i++) {
            // Codes other than 4, 6 and 3 come back as single bonds, so an input bond coded 0x10
            // returns as type 1.
            int t = (m.bo[i] == 4) ? 2 : (m.bo[i] == 6) ? 3 : (m.bo[i] == 3) ? 4 : 1;
            r.add(new MolBond(r.getAtom(m.bat[0][i]), r.getAtom(m.bat[1][i]), t));
        }
        fillMoleculeCoordinates(m, r);
        return r;
    }

    public static void fillMoleculeCoordinates(myMolecule m, Molecule mol) {
        for (int i = 0; i < m.a; i++) {
            mol.getAtom(i).setXYZ(m.coord[i][0], m.coord[i][1], m.coord[i][2]);
        }
        mol.setDim(3);
    }

    /** A copy of the input structure (atom order kept), or one built from the arrays. */
    public Molecule getOriginalMolCopy() {
        // source is set only by the graph constructor, so subset instances are rebuilt from the
        // arrays.
        if (source == null) {
            return constructMolecule(this);
        }
        Molecule r = new Molecule();
        source.clonecopy(r);
        return r;
    }

    // ------------------------------------------------------------------ Opt3D.MolCT

    public int[] getAtomNumbers() {
        return anum;
    }

    public int[] getBAtom1() {
        return bat[0];
    }

    public int[] getBAtom2() {
        return bat[1];
    }

    public int[] getBondOrders() {
        return bo;
    }

    public int[][] getCtab() {
        return ctab;
    }

    public int[][] getBList() {
        return blist;
    }

    public int[][] getBOlist() {
        // Built fresh on each call, with rows parallel to ctab and blist.
        int[][] r = new int[a][];
        for (int i = 0; i < a; i++) {
            r[i] = new int[blist[i].length];
            for (int k = 0; k < r[i].length; k++) {
                r[i][k] = bo[blist[i][k]];
            }
        }
        return r;
    }

    public int getBond(int a1, int a2) {
        return bonds[a1][a2];
    }

    public void askCoordinates(int atom, double[] co) {
        // co must hold at least three values.
        System.arraycopy(coord[atom], 0, co, 0, 3);
    }

    public double[] getAtomCoordinateScratch() {
        return new double[3];
    }

    // ------------------------------------------------------------------ debug output

    public void printout(debugPrintout d) {
        if (d == null || !d.getWillPrint()) {
            return;
        }
        d.println("Atoms: " + a + " bonds: " + b + " rings: " + SSSR.length);
        for (int i = 0; i < a; i++) {
            d.println(i + ": " + anum[i] + " hyb " + hyb[i] + " " + java.util.Arrays.toString(coord[i])
                    + " neighbours " + java.util.Arrays.toString(ctab[i]));
        }
        for (int i = 0; i < b; i++) {
            d.println("bond " + i + ": " + bat[0][i] + "-" + bat[1][i] + " order " + bo[i] + " length " + blen[i]);
        }
        stereo.printout(d);
    }

    public static void printout(debugPrintout d, myMolecule m) {
        m.printout(d);
    }

    /** Bond lengths and angles of the current coordinates. */
    public static void printInnerCoordinates(debugPrintout d, myMolecule m) {
        if (d == null || !d.getWillPrint()) {
            return;
        }
        // Each length comes from the current coordinates, not from blen.
        for (int i = 0; i < m.b; i++) {
            d.println("r(" + m.bat[0][i] + "," + m.bat[1][i] + ")="
                    + debugPrintout.formatNumber(Math.sqrt(V.vectLenSquare(m.coord[m.bat[0][i]], m.coord[m.bat[1][i]]))));
        }
    }

    public void placeApplet(String title) {
        Printouts.place3DApplet(title, getOriginalMolCopy(), coord);
    }

    public void placeApplet(String title, String selection) {
        Printouts.place3DApplet(title + " [" + selection + "]", getOriginalMolCopy(), coord);
    }

    public void placeApplets(String title, String[] selections) {
        // The selection strings double as the names.
        placeApplets(title, selections, selections);
    }

    public void placeApplets(String title, String[] selections, String[] names) {
        for (int i = 0; i < selections.length; i++) {
            placeApplet(title + ": " + names[i], selections[i]);
        }
    }

    public void place3DApplet(String title, double[][] c) {
        Printouts.place3DApplet(title, getOriginalMolCopy(), c);
    }

    public void place3DApplets(String title, double[][][] c, String[] names) {
        for (int i = 0; c != null && i < c.length; i++) {
            // Without names, the index labels each set of coordinates.
            place3DApplet(title + " " + ((names != null) ? names[i] : "" + i), c[i]);
        }
    }

    /** Writes m to the trace log (and into rec when given); returns the molfile text. */
    public String writeMoleculeApplet(Molecule m, debugPrintout d, String sel, String title, String msg,
                                      CleanDebug.MolAppletRecorder rec) {
        String s;
        try {
            // If conversion fails, the empty string is still recorded, and the molecule is still
            // placed.
            s = m.toFormat("mol");
        } catch (Exception e) {
            s = "";
        }
        if (rec != null) {
            rec.add(s);
        }
        Printouts.place3DApplet(title, m);
        return s;
    }
}
