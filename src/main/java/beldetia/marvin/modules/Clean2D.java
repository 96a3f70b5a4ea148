package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;

/**
 * 2D coordinate calculation, loaded by MoleculeGraph.clean(2, ...). Rings are laid out as regular
 * polygons (fused rings share an edge), chains as zigzags, fragments side by side. Tetrahedral
 * stereo is kept as wedges and double bond stereo by the side each substituent is placed on.
 * modfunc takes {MoleculeGraph, options, progress monitor} (clean) or {MoleculeGraph, options,
 * fixed atom indices} (partialClean: those atoms keep their coordinates, the others are placed next
 * to their placed neighbours) and returns Integer 0 on success. Option "e" makes double bonds
 * whose cis/trans is not given "either" bonds.
 */
public class Clean2D extends MarvinModule {
    /** Bond length used in 2D drawings. */
    public static final double BOND_LENGTH = 1.54;

    private MoleculeGraph mol;
    private int n;
    private double[] x, y;
    private boolean[] placed;
    /** Turn direction of the zigzag at each atom (+1 or -1). */
    private int[] turn;
    private int[][] rings;
    private boolean[] ringPlaced;
    /** Cis (0x40) or trans (0x20) wanted for each double bond, with its two reference atoms. */
    private int[] ct;
    private MolAtom[][] ctRef;

    public Object modfunc(Object arg) {
        Object[] args = (Object[]) arg;
        mol = (MoleculeGraph) args[0];
        int[] fixed = (args.length > 2 && args[2] instanceof int[]) ? (int[]) args[2] : new int[0];
        n = mol.getAtomCount();
        if (n == 0)
            return new Integer(0);
        int[] parity = new int[n];
        for (int i = 0; i < n; ++i)
            parity[i] = mol.getParity(i);
        readCisTrans();
        x = new double[n];
        y = new double[n];
        placed = new boolean[n];
        turn = new int[n];
        rings = cyclicRings(mol.getSSSR());
        ringPlaced = new boolean[rings.length];
        double offset = 0;
        boolean firstComponent = fixed.length == 0;
        if (!firstComponent)
            offset = placeFixed(fixed);
        for (int start = firstUnplaced(); start >= 0; start = firstUnplaced()) {
            placeComponent(start);
            offset = shift(offset, firstComponent);
            firstComponent = false;
        }
        for (int i = 0; i < n; ++i)
            if (!contains(fixed, i))
                mol.getAtom(i).setXYZ(x[i], y[i], 0);
        mol.setDim(2);
        if (fixed.length == 0)
            mol.arrangeComponents();
        if (args[1] instanceof String && ((String) args[1]).indexOf('e') >= 0)
            makeEitherBonds();
        boolean chiral = false;
        for (int i = 0; i < n; ++i)
            chiral |= parity[i] == 16 || parity[i] == 32;
        if (chiral && n >= 4)
            mol.setParity(parity);
        return new Integer(0);
    }

    /**
     * Places the fixed atoms where they are, then the rest of their components around them;
     * returns the right edge of the placed atoms.
     */
    private double placeFixed(int[] fixed) {
        ArrayList queue = new ArrayList();
        for (int k = 0; k < fixed.length; ++k) {
            int a = fixed[k];
            x[a] = mol.getAtom(a).getX();
            y[a] = mol.getAtom(a).getY();
            placed[a] = true;
            turn[a] = 1;
            queue.add(new Integer(a));
        }
        grow(queue);
        double right = -Double.MAX_VALUE;
        for (int i = 0; i < n; ++i)
            if (placed[i])
                right = Math.max(right, x[i]);
        return right;
    }

    /** Double bonds that can be cis or trans, outside small rings, without given stereo. */
    private void makeEitherBonds() {
        for (int b = 0; b < mol.getBondCount(); ++b) {
            MolBond bond = mol.getBond(b);
            int i1 = mol.indexOf(bond.getAtom1()), i2 = mol.indexOf(bond.getAtom2());
            if (ct[b] != 0 || bond.getType() != 2 || (bond.getFlags() & 0x60) != 0 || !mol.canBeCT(i1, i2))
                continue;
            boolean smallRing = false;
            for (int r = 0; r < rings.length; ++r)
                smallRing |= rings[r].length < 8 && contains(rings[r], i1) && contains(rings[r], i2);
            if (!smallRing)
                bond.setFlags(0x60, 0x60);
        }
    }

    private int firstUnplaced() {
        for (int i = 0; i < n; ++i)
            if (!placed[i])
                return i;
        return -1;
    }

    /**
     * Remembers the wanted double bond stereo: from the stored flags without coordinates, from the
     * geometry otherwise.
     */
    private void readCisTrans() {
        int nb = mol.getBondCount();
        ct = new int[nb];
        ctRef = new MolAtom[nb][];
        for (int b = 0; b < nb; ++b) {
            MolBond bond = mol.getBond(b);
            if (bond.getType() != 2)
                continue;
            if (mol.getDim() == 0) {
                int f = bond.getFlags() & 0x60;
                if ((f == 0x20 || f == 0x40) && bond.getCTAtom1() != null && bond.getCTAtom4() != null) {
                    ct[b] = f;
                    ctRef[b] = new MolAtom[] {bond.getCTAtom1(), bond.getCTAtom4()};
                }
            } else {
                MolAtom a1 = bond.getAtom1(), a2 = bond.getAtom2();
                MolAtom r1 = otherNeighbour(a1, a2), r4 = otherNeighbour(a2, a1);
                if (r1 == null || r4 == null)
                    continue;
                double s1 = side(a1.getX(), a1.getY(), a2.getX(), a2.getY(), r1.getX(), r1.getY());
                double s4 = side(a1.getX(), a1.getY(), a2.getX(), a2.getY(), r4.getX(), r4.getY());
                if (s1 != 0 && s4 != 0) {
                    ct[b] = (s1 * s4 > 0) ? 0x40 : 0x20;
                    ctRef[b] = new MolAtom[] {r1, r4};
                }
            }
        }
    }

    private static MolAtom otherNeighbour(MolAtom a, MolAtom not) {
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolAtom o = a.getBond(k).getOtherAtom(a);
            if (o != not)
                return o;
        }
        return null;
    }

    /** Sign of the side of point (px,py) relative to the line from 1 to 2. */
    private static double side(double x1, double y1, double x2, double y2, double px, double py) {
        return Math.signum((x2 - x1) * (py - y1) - (y2 - y1) * (px - x1));
    }

    /**
     * Rings as cyclic atom sequences.
     */
    private int[][] cyclicRings(int[][] sssr) {
        if (sssr == null)
            return new int[0][];
        int[][] r = new int[sssr.length][];
        for (int k = 0; k < sssr.length; ++k) {
            int[] set = sssr[k];
            int[] seq = new int[set.length];
            boolean[] used = new boolean[set.length];
            seq[0] = set[0];
            used[0] = true;
            for (int p = 1; p < set.length; ++p) {
                MolAtom last = mol.getAtom(seq[p - 1]);
                for (int q = 0; q < set.length; ++q)
                    if (!used[q] && last.getEdgeTo(mol.getAtom(set[q])) != null) {
                        seq[p] = set[q];
                        used[q] = true;
                        break;
                    }
            }
            r[k] = seq;
        }
        return r;
    }

    /**
     * Places the connected component of start, beginning with a ring if it has one.
     */
    private void placeComponent(int start) {
        ArrayList queue = new ArrayList();
        int ring = ringOf(start);
        if (ring < 0) {
            // begin at a chain end, so that chains are laid out along the x axis
            start = chainEnd(start);
            placed[start] = true;
            x[start] = y[start] = 0;
            turn[start] = 1;
            queue.add(new Integer(start));
        } else {
            placeRing(ring, -1, queue);
        }
        component = queue;
        grow(queue);
    }

    /** Places the rest of the component from the queued atoms outwards. */
    private void grow(ArrayList queue) {
        for (int q = 0; q < queue.size(); ++q) {
            int a = ((Integer) queue.get(q)).intValue();
            for (int r = 0; r < rings.length; ++r)
                if (!ringPlaced[r] && contains(rings[r], a))
                    placeRing(r, a, queue);
            placeNeighbours(a, queue);
        }
    }

    /** Atoms of the component placed last. */
    private ArrayList component;

    private int chainEnd(int start) {
        // farthest atom from start by breadth-first search
        int[] dist = new int[n];
        java.util.Arrays.fill(dist, -1);
        dist[start] = 0;
        ArrayList q = new ArrayList();
        q.add(new Integer(start));
        int last = start;
        for (int i = 0; i < q.size(); ++i) {
            int a = ((Integer) q.get(i)).intValue();
            last = a;
            MolAtom at = mol.getAtom(a);
            for (int k = 0; k < at.getBondCount(); ++k) {
                int o = mol.indexOf(at.getBond(k).getOtherAtom(at));
                if (dist[o] < 0) {
                    dist[o] = dist[a] + 1;
                    q.add(new Integer(o));
                }
            }
        }
        return last;
    }

    private int ringOf(int a) {
        int best = -1;
        for (int r = 0; r < rings.length; ++r)
            if (contains(rings[r], a) && (best < 0 || rings[r].length > rings[best].length))
                best = r;
        // otherwise any ring of the component
        if (best < 0) {
            boolean[] seen = new boolean[n];
            ArrayList q = new ArrayList();
            q.add(new Integer(a));
            seen[a] = true;
            for (int i = 0; i < q.size(); ++i) {
                int b = ((Integer) q.get(i)).intValue();
                for (int r = 0; r < rings.length; ++r)
                    if (contains(rings[r], b))
                        return r;
                MolAtom at = mol.getAtom(b);
                for (int k = 0; k < at.getBondCount(); ++k) {
                    int o = mol.indexOf(at.getBond(k).getOtherAtom(at));
                    if (!seen[o]) {
                        seen[o] = true;
                        q.add(new Integer(o));
                    }
                }
            }
        }
        return best;
    }

    private static boolean contains(int[] a, int v) {
        for (int i = 0; i < a.length; ++i)
            if (a[i] == v)
                return true;
        return false;
    }

    /**
     * Places ring r as a regular polygon: on the free side of an edge whose two atoms are placed
     * (fused ring), or outwards from the placed atom via (spiro ring or ring substituent), or at
     * the origin.
     */
    private void placeRing(int r, int via, ArrayList queue) {
        int[] ring = rings[r];
        int m = ring.length;
        ringPlaced[r] = true;
        double radius = BOND_LENGTH / (2 * Math.sin(Math.PI / m));
        double step = 2 * Math.PI / m;
        int p = -1;
        for (int i = 0; i < m; ++i)
            if (placed[ring[i]] && placed[ring[(i + 1) % m]]) {
                p = i;
                break;
            }
        double cx, cy, a0, dir;
        int first;
        if (p >= 0) {
            int a = ring[p], b = ring[(p + 1) % m];
            double mx = (x[a] + x[b]) / 2, my = (y[a] + y[b]) / 2;
            double nx = -(y[b] - y[a]), ny = x[b] - x[a];
            double len = Math.hypot(nx, ny);
            nx /= len;
            ny /= len;
            double apothem = BOND_LENGTH / (2 * Math.tan(Math.PI / m));
            // the side away from the atoms already placed around the edge
            double[] c = neighbourCentroid(new int[] {a, b});
            if (c != null && (c[0] - mx) * nx + (c[1] - my) * ny > 0) {
                nx = -nx;
                ny = -ny;
            }
            cx = mx + nx * apothem;
            cy = my + ny * apothem;
            double ta = Math.atan2(y[a] - cy, x[a] - cx), tb = Math.atan2(y[b] - cy, x[b] - cx);
            dir = Math.sin(tb - ta) >= 0 ? 1 : -1;
            a0 = tb;
            first = (p + 1) % m;
        } else if (via >= 0) {
            int i0 = 0;
            while (ring[i0] != via)
                ++i0;
            double[] d = freeDirection(via);
            cx = x[via] + d[0] * radius;
            cy = y[via] + d[1] * radius;
            a0 = Math.atan2(y[via] - cy, x[via] - cx);
            dir = 1;
            first = i0;
        } else {
            cx = cy = 0;
            a0 = Math.PI / 2 + ((m % 2 == 0) ? step / 2 : 0);
            dir = 1;
            first = 0;
            x[ring[0]] = cx + radius * Math.cos(a0);
            y[ring[0]] = cy + radius * Math.sin(a0);
            placed[ring[0]] = true;
            queue.add(new Integer(ring[0]));
        }
        for (int k = 1; k < m; ++k) {
            int at = ring[(first + k) % m];
            if (placed[at])
                continue;
            double t = a0 + dir * step * k;
            x[at] = cx + radius * Math.cos(t);
            y[at] = cy + radius * Math.sin(t);
            placed[at] = true;
            queue.add(new Integer(at));
        }
    }

    /** Centroid of the placed neighbours of the given atoms, other than those atoms; null if none. */
    private double[] neighbourCentroid(int[] atoms) {
        double sx = 0, sy = 0;
        int c = 0;
        for (int i = 0; i < atoms.length; ++i) {
            MolAtom at = mol.getAtom(atoms[i]);
            for (int k = 0; k < at.getBondCount(); ++k) {
                int o = mol.indexOf(at.getBond(k).getOtherAtom(at));
                if (placed[o] && !contains(atoms, o)) {
                    sx += x[o];
                    sy += y[o];
                    ++c;
                }
            }
        }
        return c == 0 ? null : new double[] {sx / c, sy / c};
    }

    /** Unit vector pointing away from the placed neighbours of atom a. */
    private double[] freeDirection(int a) {
        double[] c = neighbourCentroid(new int[] {a});
        if (c == null)
            return new double[] {1, 0};
        double dx = x[a] - c[0], dy = y[a] - c[1];
        double len = Math.hypot(dx, dy);
        if (len < 1e-6)
            return new double[] {1, 0};
        return new double[] {dx / len, dy / len};
    }

    /**
     * Places the unplaced neighbours of a in the widest free angle around it.
     */
    private void placeNeighbours(int a, ArrayList queue) {
        MolAtom at = mol.getAtom(a);
        ArrayList todo = new ArrayList();
        ArrayList angles = new ArrayList();
        boolean linear = false;
        for (int k = 0; k < at.getBondCount(); ++k) {
            MolBond b = at.getBond(k);
            int o = mol.indexOf(b.getOtherAtom(at));
            if (placed[o])
                angles.add(new Double(Math.atan2(y[o] - y[a], x[o] - x[a])));
            else
                todo.add(new Integer(o));
            linear |= b.getType() == 3;
        }
        int cnt = todo.size();
        if (cnt == 0)
            return;
        if (at.getBondCount() == 2 && !linear) {
            // sp2 cumulene centre: both bonds double
            linear = at.getBond(0).getType() == 2 && at.getBond(1).getType() == 2;
        }
        double[] t = new double[cnt];
        if (angles.isEmpty()) {
            for (int i = 0; i < cnt; ++i)
                t[i] = (cnt == 1) ? 0 : -Math.PI / 6 + 2 * Math.PI * i / cnt;
        } else if (angles.size() == 1) {
            double phi = ((Double) angles.get(0)).doubleValue();
            if (cnt == 1) {
                if (turn[a] == 0) // no zigzag to follow (first atom off a ring): turn to the free side
                    turn[a] = crowding(a, phi + Math.PI * 4 / 3, queue)
                        < crowding(a, phi + Math.PI * 2 / 3, queue) ? 1 : -1;
                t[0] = linear ? phi + Math.PI : phi + Math.PI + turn[a] * Math.PI / 3;
            } else {
                for (int i = 0; i < cnt; ++i)
                    t[i] = phi + 2 * Math.PI * (i + 1) / (cnt + 1);
            }
        } else {
            double[] s = new double[angles.size()];
            for (int i = 0; i < s.length; ++i)
                s[i] = ((Double) angles.get(i)).doubleValue();
            java.util.Arrays.sort(s);
            double gap = -1, from = 0;
            for (int i = 0; i < s.length; ++i) {
                double g = (i + 1 < s.length ? s[i + 1] : s[0] + 2 * Math.PI) - s[i];
                if (g > gap) {
                    gap = g;
                    from = s[i];
                }
            }
            for (int i = 0; i < cnt; ++i)
                t[i] = from + gap * (i + 1) / (cnt + 1);
        }
        for (int i = 0; i < cnt; ++i) {
            int o = ((Integer) todo.get(i)).intValue();
            x[o] = x[a] + BOND_LENGTH * Math.cos(t[i]);
            y[o] = y[a] + BOND_LENGTH * Math.sin(t[i]);
            placed[o] = true;
            turn[o] = -turn[a];
            fixCisTrans(a, o);
            for (int j = 0; j < cnt; ++j)
                if (j != i && Math.abs(x[a] + BOND_LENGTH * Math.cos(t[j]) - x[o]) < 1e-4
                        && Math.abs(y[a] + BOND_LENGTH * Math.sin(t[j]) - y[o]) < 1e-4) {
                    // o took the place meant for another neighbour: give that one o's first place
                    double first = t[i];
                    t[i] = t[j];
                    t[j] = first;
                    if (j < i) {
                        int p = ((Integer) todo.get(j)).intValue();
                        x[p] = x[a] + BOND_LENGTH * Math.cos(t[j]);
                        y[p] = y[a] + BOND_LENGTH * Math.sin(t[j]);
                    }
                }
            queue.add(new Integer(o));
        }
    }

    /** Sum of 1/d^2 from the point a bond length from a at angle t to the placed atoms of queue. */
    private double crowding(int a, double t, ArrayList queue) {
        double px = x[a] + BOND_LENGTH * Math.cos(t), py = y[a] + BOND_LENGTH * Math.sin(t), s = 0;
        for (int q = 0; q < queue.size(); ++q) {
            int i = ((Integer) queue.get(q)).intValue();
            s += 1 / ((x[i] - px) * (x[i] - px) + (y[i] - py) * (y[i] - py));
        }
        return s;
    }

    /**
     * If o was placed as the reference neighbour of a stereo double bond at a, mirrors it across
     * the bond when it lies on the wrong side.
     */
    private void fixCisTrans(int a, int o) {
        MolAtom at = mol.getAtom(a), ot = mol.getAtom(o);
        for (int k = 0; k < at.getBondCount(); ++k) {
            MolBond b = at.getBond(k);
            int bi = mol.indexOf(b);
            if (ct[bi] == 0 || b.getOtherAtom(at) == ot)
                continue;
            MolAtom far = b.getOtherAtom(at);
            MolAtom ref = (ctRef[bi][0] == ot) ? ctRef[bi][1] : (ctRef[bi][1] == ot) ? ctRef[bi][0] : null;
            int f = mol.indexOf(far);
            if (ref == null || !placed[f])
                continue;
            int r = mol.indexOf(ref);
            if (!placed[r])
                continue;
            double s1 = side(x[a], y[a], x[f], y[f], x[o], y[o]);
            double s2 = side(x[a], y[a], x[f], y[f], x[r], y[r]);
            boolean cis = s1 * s2 > 0;
            if (cis != (ct[bi] == 0x40)) {
                // mirror o across the line of the double bond
                double dx = x[f] - x[a], dy = y[f] - y[a];
                double l2 = dx * dx + dy * dy;
                double u = ((x[o] - x[a]) * dx + (y[o] - y[a]) * dy) / l2;
                double px = x[a] + u * dx, py = y[a] + u * dy;
                x[o] = 2 * px - x[o];
                y[o] = 2 * py - y[o];
                turn[o] = -turn[o];
            }
        }
    }

    /**
     * Moves the component placed last to the right of the previous ones; returns the new right
     * edge.
     */
    private double shift(double offset, boolean firstComponent) {
        double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, cy = 0;
        for (int q = 0; q < component.size(); ++q) {
            int a = ((Integer) component.get(q)).intValue();
            minx = Math.min(minx, x[a]);
            maxx = Math.max(maxx, x[a]);
            cy += y[a];
        }
        cy /= component.size();
        double dx = firstComponent ? -minx : offset + BOND_LENGTH * 1.5 - minx;
        for (int q = 0; q < component.size(); ++q) {
            int a = ((Integer) component.get(q)).intValue();
            x[a] += dx;
            y[a] -= cy;
        }
        return maxx + dx;
    }
}
