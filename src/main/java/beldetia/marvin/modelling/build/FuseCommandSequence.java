package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;

/**
 * The order in which FuseBuilder places the atoms. Command 0 (type -1) places the bonded pair
 * OP1_Ref/OP2_Ref; every later command (type -2) adds atom OP1_Ref bonded to the placed atom
 * OP2_Ref. Heavy atoms come before hydrogens, ring atoms are added walking around their ring, and
 * an atom that closes a ring is added as soon as it can be. OP_Flags: 1 chain atom, 2 ring atom,
 * 3 ring closing atom, 4 hydrogen; OP_Desc bit 2 allows optimisation of a flag 2 step. ATOM_Ref is
 * the command that places each atom.
 */
public class FuseCommandSequence {
    public myMolecule mol;
    public int cmds;
    public int[] OP_Type, OP1_Ref, OP2_Ref, OP_Desc, OP_Flags;
    public int[] ATOM_Ref;

    public FuseCommandSequence(myMolecule mol, debugPrintout debug, int dim) {
        this.mol = mol;
        int a = mol.a;
        cmds = Math.max(a - 1, 0);
        OP_Type = new int[cmds];
        OP1_Ref = new int[cmds];
        OP2_Ref = new int[cmds];
        OP_Desc = new int[cmds];
        OP_Flags = new int[cmds];
        ATOM_Ref = new int[a];
        if (a < 2) {
            return;
        }
        boolean[] placed = new boolean[a];
        // start: the heavy atom with most neighbours, preferably in a ring
        int s = 0;
        for (int i = 1; i < a; i++) {
            if (score(i) > score(s)) {
                s = i;
            }
        }
        int t = mol.ctab[s][0];
        for (int x : mol.ctab[s]) {
            if (score(x) > score(t)) {
                t = x;
            }
        }
        OP_Type[0] = -1;
        OP1_Ref[0] = s;
        OP2_Ref[0] = t;
        OP_Flags[0] = 1;
        placed[s] = placed[t] = true;
        ATOM_Ref[s] = ATOM_Ref[t] = 0;
        int last = t;
        for (int c = 1; c < cmds; c++) {
            int best = -1, bestDest = -1;
            long bestKey = Long.MIN_VALUE;
            for (int i = 0; i < a; i++) {
                if (placed[i]) {
                    continue;
                }
                int np = 0, dest = -1;
                for (int x : mol.ctab[i]) {
                    if (placed[x]) {
                        np++;
                        if (dest < 0 || x == last || ATOM_Ref[x] > ATOM_Ref[dest] && dest != last) {
                            dest = x;
                        }
                    }
                }
                if (np == 0) {
                    continue;
                }
                boolean sharesRing = mol.rings[i] > 0 && dest >= 0 && sharesRing(i, dest);
                long key = (mol.anum[i] != 1 ? 1L << 40 : 0) + (np > 1 ? 1L << 36 : 0)
                        + (sharesRing ? 1L << 32 : 0) + ((long) ATOM_Ref[dest] << 8) + (a - i);
                if (key > bestKey) {
                    bestKey = key;
                    best = i;
                    bestDest = dest;
                }
            }
            int np = 0;
            for (int x : mol.ctab[best]) {
                if (placed[x]) {
                    np++;
                }
            }
            OP_Type[c] = -2;
            OP1_Ref[c] = best;
            OP2_Ref[c] = bestDest;
            OP_Flags[c] = (np > 1) ? 3 : (mol.anum[best] == 1) ? 4 : (mol.rings[best] > 0) ? 2 : 1;
            OP_Desc[c] = 0;
            placed[best] = true;
            ATOM_Ref[best] = c;
            last = best;
        }
        if (debug != null && debug.getWillPrint()) {
            printout(debug);
        }
    }

    /** The atoms placed by commands 0..step, in molecule order. */
    public int[] getAtomsForCommand(int step) {
        int n = 0;
        int[] r = new int[mol.a];
        for (int i = 0; i < mol.a; i++) {
            if (ATOM_Ref[i] <= step) {
                r[n++] = i;
            }
        }
        return java.util.Arrays.copyOf(r, n);
    }

    /** r[atom] = position of atom in atoms, or -1. */
    public int[] getAtomsToFragAtomsTable(int[] atoms) {
        int[] r = new int[mol.a];
        java.util.Arrays.fill(r, -1);
        for (int i = 0; i < atoms.length; i++) {
            r[atoms[i]] = i;
        }
        return r;
    }

    private int score(int i) {
        return (mol.anum[i] != 1 ? 100 : 0) + (mol.rings[i] > 0 ? 10 : 0) + mol.ctab[i].length;
    }

    private boolean sharesRing(int x, int y) {
        for (int r : mol.atomToRing[x]) {
            for (int q : mol.atomToRing[y]) {
                if (r == q) {
                    return true;
                }
            }
        }
        return false;
    }

    public void printout(debugPrintout d) {
        if (d == null || !d.getWillPrint()) {
            return;
        }
        for (int c = 0; c < cmds; c++) {
            d.println(c + ": type " + OP_Type[c] + " " + OP1_Ref[c] + " -> " + OP2_Ref[c] + " flags "
                    + OP_Flags[c] + " desc " + OP_Desc[c]);
        }
    }
}
