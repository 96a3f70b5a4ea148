package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Partial charges of a molecule. Sigma charges are got by partial equalisation of orbital
 * electronegativity (Gasteiger-Marsili: chi = a + b q + c q^2, six damped iterations over the
 * bonds, implicit hydrogens included), pi charges by a Hueckel calculation of each delocalized
 * island; the total charge is their sum, so the charges of all atoms and implicit hydrogens add
 * up to the total formal charge. Atomic polarizabilities are charge dependent increments.
 * <p>
 * Indices from {@link #MOLATOMS} on denote the implicit hydrogens, numbered as in
 * {@link Molecule#createCHtab()}.
 */
public class Charge {

    /** Gasteiger-Marsili a, b, c of H, C, N, O by hybridization (sp3, sp2, sp) and of others. */
    private static final double[][] PEOE_H = {{7.17, 6.24, -0.56}};
    private static final double[][] PEOE_C = {{7.98, 9.18, 1.88}, {8.79, 9.32, 1.51},
                                              {10.39, 9.45, 0.73}};
    private static final double[][] PEOE_N = {{11.54, 10.82, 1.36}, {12.87, 11.15, 0.85},
                                              {15.68, 11.70, -0.27}};
    private static final double[][] PEOE_O = {{14.18, 12.92, 1.39}, {17.07, 13.79, 0.47}};
    private static final int[] PEOE_ATNO = {9, 17, 35, 53, 16, 15};
    private static final double[][] PEOE_X = {{14.66, 13.85, 2.31}, {11.00, 9.69, 1.35},
        {10.08, 8.47, 1.16}, {9.90, 7.96, 0.96}, {10.14, 9.13, 1.38}, {8.90, 8.24, 0.96}};

    /** Atomic hybrid polarizabilities (A^3) of H, C, N, O (sp3, sp2, sp) and of others. */
    private static final double POL_H = 0.387;
    private static final double[] POL_C = {1.061, 1.352, 1.283};
    private static final double[] POL_N = {1.094, 1.090, 0.956};
    private static final double[] POL_O = {0.664, 0.460, 0.460};
    private static final int[] POL_ATNO = {9, 17, 35, 53, 16, 15, 14, 5};
    private static final double[] POL_X = {0.296, 2.315, 3.013, 5.415, 3.000, 3.000, 2.700, 1.000};

    Molecule mol;
    boolean criticalError = false;
    int MOLATOMS;
    MolAtom[] atomArray;
    /** Neighbours of every atom and implicit hydrogen. */
    int[][] cHtab;
    /** 1 if the atom belongs to a delocalized (pi) system. */
    int[] delocAble;
    /** Atoms of the last island found by calcHMODelocIsland. */
    int[] sAtoms;
    int maxDelocLength;
    /** 1 if the pi atom bears an sp3 carbon. */
    int[] hyperC;
    /** Polar group codes of PolarGroups. */
    int[] carboxy;
    int[] groupProperty;
    /** Pi electrons given by every atom (2: lone pair, 1: p electron, 0: empty p orbital). */
    int[] aza;

    private int[] hyb;
    private double[] sigma;
    private double[] pi;
    private double[] pol;
    private double molPol = Double.NaN;

    public void setMolecule(Molecule mol) {
        this.mol = mol;
        sigma = null;
        pi = null;
        pol = null;
        molPol = Double.NaN;
        initHMOCalc();
    }

    public Molecule getMolecule() {
        return mol;
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /** Sets up the tables: neighbours, hybridization, polar groups and pi systems. */
    void initHMOCalc() {
        MOLATOMS = mol.getAtomCount();
        atomArray = mol.getAtomArray();
        cHtab = mol.createCHtab();
        mol.valenceCheck();
        criticalError = mol.hasValenceError();
        int n = cHtab.length;
        hyb = new int[n];
        delocAble = new int[MOLATOMS];
        hyperC = new int[MOLATOMS];
        aza = new int[MOLATOMS];
        sAtoms = new int[MOLATOMS];
        maxDelocLength = 0;
        PolarGroups pg = new PolarGroups(mol);
        pg.setGroups();
        carboxy = pg.getGroups();
        groupProperty = pg.getGroupProperty();
        boolean[] multiple = new boolean[MOLATOMS];
        for (int i = 0; i < MOLATOMS; i++) {
            int order = 0;
            for (int j = 0; j < atomArray[i].getBondCount(); j++) {
                int t = atomArray[i].getBond(j).getType();
                order = Math.max(order, (t == 4) ? 2 : t);
            }
            hyb[i] = (order >= 3) ? 2 : (order == 2) ? 1 : 0;
            multiple[i] = order >= 2;
            if (order >= 2) {
                delocAble[i] = 1;
                aza[i] = piElectrons(i);
            }
        }
        // lone pair donors and empty p orbitals next to a pi system
        for (int i = 0; i < MOLATOMS; i++) {
            if (multiple[i]) {
                continue;
            }
            MolAtom a = atomArray[i];
            int z = a.getAtno(), q = a.getCharge();
            boolean donor = ((z == 7 || z == 8 || z == 16) && q <= 0) || (z == 6 && q != 0);
            if (!donor || !hasNeighbour(i, multiple)) {
                continue;
            }
            delocAble[i] = 1;
            aza[i] = (q > 0) ? 0 : 2;
            hyb[i] = 1;
        }
        for (int i = 0; i < MOLATOMS; i++) {
            for (int k = 0; k < cHtab[i].length; k++) {
                int j = cHtab[i][k];
                if (delocAble[i] == 1 && j < MOLATOMS && atomArray[j].getAtno() == 6
                        && delocAble[j] == 0) {
                    hyperC[i] = 1;
                }
            }
        }
    }

    private boolean hasNeighbour(int i, boolean[] set) {
        for (int k = 0; k < cHtab[i].length; k++) {
            if (cHtab[i][k] < MOLATOMS && set[cHtab[i][k]]) {
                return true;
            }
        }
        return false;
    }

    /** Pi electrons of an atom with a multiple or aromatic bond. */
    private int piElectrons(int i) {
        MolAtom a = atomArray[i];
        int z = a.getAtno(), q = a.getCharge();
        if (!isArA(i)) {
            return 1;
        }
        if (z == 6) {
            return (q < 0) ? 2 : (q > 0) ? 0 : 1;
        }
        if (z == 7 || z == 15) {
            return (q == 0 && cHtab[i].length == 3) ? 2 : 1;
        }
        return (z == 8 || z == 16) && q == 0 ? 2 : 1;
    }

    /** Collects the pi island of atom i into sAtoms[0..maxDelocLength-1]. */
    void calcHMODelocIsland(int i) {
        boolean[] seen = new boolean[MOLATOMS];
        maxDelocLength = 0;
        sAtoms[maxDelocLength++] = i;
        seen[i] = true;
        for (int p = 0; p < maxDelocLength; p++) {
            int a = sAtoms[p];
            for (int k = 0; k < cHtab[a].length; k++) {
                int j = cHtab[a][k];
                if (j < MOLATOMS && !seen[j] && delocAble[j] == 1
                        && !(aza[a] != 1 && aza[j] != 1)) {
                    seen[j] = true;
                    sAtoms[maxDelocLength++] = j;
                }
            }
        }
    }

    boolean isArA(int i) {
        return i < MOLATOMS && atomArray[i].hasAromaticBond();
    }

    String getSymbol(int i) {
        return (i >= MOLATOMS) ? "H" : atomArray[i].getSymbol();
    }

    private double[] peoe(int i) {
        if (i >= MOLATOMS) {
            return PEOE_H[0];
        }
        int z = atomArray[i].getAtno();
        switch (z) {
            case 1: return PEOE_H[0];
            case 6: return PEOE_C[hyb[i]];
            case 7: return PEOE_N[hyb[i]];
            case 8: return PEOE_O[Math.min(hyb[i], 1)];
            default:
                for (int k = 0; k < PEOE_ATNO.length; k++) {
                    if (PEOE_ATNO[k] == z) {
                        return PEOE_X[k];
                    }
                }
                return PEOE_C[0];
        }
    }

    /** Calculates sigma, pi and total charges. */
    public void calcCharges() {
        int n = cHtab.length;
        sigma = new double[n];
        pi = new double[n];
        for (int i = 0; i < MOLATOMS; i++) {
            sigma[i] = atomArray[i].getCharge();
        }
        double damp = 1;
        for (int it = 0; it < 6; it++) {
            damp *= 0.5;
            double[] chi = new double[n];
            for (int i = 0; i < n; i++) {
                double[] p = peoe(i);
                chi[i] = p[0] + p[1] * sigma[i] + p[2] * sigma[i] * sigma[i];
            }
            double[] dq = new double[n];
            for (int i = 0; i < n; i++) {
                for (int k = 0; k < cHtab[i].length; k++) {
                    int j = cHtab[i][k];
                    if (j <= i || chi[j] == chi[i]) {
                        continue;
                    }
                    // electrons flow to the more electronegative atom; the divisor is chi+ of
                    // the donor (20.02 for hydrogen)
                    int d = (chi[j] > chi[i]) ? i : j, acc = (d == i) ? j : i;
                    double[] p = peoe(d);
                    double div = (getSymbol(d).equals("H")) ? 20.02 : p[0] + p[1] + p[2];
                    double t = damp * Math.abs(chi[j] - chi[i]) / div;
                    dq[d] += t;
                    dq[acc] -= t;
                }
            }
            for (int i = 0; i < n; i++) {
                sigma[i] += dq[i];
            }
        }
        boolean[] done = new boolean[MOLATOMS];
        HMO hmo = new HMO();
        hmo.setRequiredParameterType(1);
        for (int i = 0; i < MOLATOMS; i++) {
            if (delocAble[i] != 1 || done[i]) {
                continue;
            }
            calcHMODelocIsland(i);
            for (int k = 0; k < maxDelocLength; k++) {
                done[sAtoms[k]] = true;
            }
            if (maxDelocLength < 2) {
                continue;
            }
            hmo.setHMOVariables(MOLATOMS, mol, sAtoms, maxDelocLength, hyperC, carboxy, aza);
            hmo.calcHMO(mol);
            double[] pc = hmo.getPiChargeDens();
            for (int k = 0; k < maxDelocLength; k++) {
                pi[sAtoms[k]] = pc[sAtoms[k]];
            }
        }
    }

    /** Charges of the canonical (major) resonance structure, which keeps the atom order. */
    public void calcMajorResonanceCharge() {
        if (!criticalError) {
            CanonicResonant cr = new CanonicResonant();
            cr.setParentOfCanonicalStructureConserved(false);
            cr.setMolecule(mol);
            cr.calcCanonicalResonant();
            Molecule m = cr.getCanonicResonant();
            if (m != mol && m.getAtomCount() == MOLATOMS) {
                m.aromatize();
                Molecule input = mol;
                setMolecule(m);
                calcCharges();
                mol = input;
                atomArray = input.getAtomArray();
                return;
            }
        }
        calcCharges();
    }

    public double getSigmaCharge(int i) {
        return sigma[i];
    }

    public double getPiCharge(int i) {
        return pi[i];
    }

    public double getTotalCharge(int i) {
        return sigma[i] + pi[i];
    }

    /** Sum of the charges of the implicit hydrogens of the atom; NaN if it has none. */
    public double getResultantImplicitHCharge(int i) {
        double s = 0;
        boolean any = false;
        for (int k = 0; k < cHtab[i].length; k++) {
            if (cHtab[i][k] >= MOLATOMS) {
                s += getTotalCharge(cHtab[i][k]);
                any = true;
            }
        }
        return any ? s : Double.NaN;
    }

    /** Charge of the atom together with its implicit hydrogens. */
    public double getAccumulatedCharge(int i) {
        double h = getResultantImplicitHCharge(i);
        return getTotalCharge(i) + (Double.isNaN(h) ? 0 : h);
    }

    private double charge(int i, int type) {
        return (type == 1) ? sigma[i] : (type == 2) ? pi[i] : sigma[i] + pi[i];
    }

    /** Sum of the atoms' charges (with their H) over the set. */
    private double sum(boolean[] set, int type) {
        double s = 0;
        for (int j = 0; j < MOLATOMS; j++) {
            if (set[j]) {
                s += charge(j, type);
                for (int k = 0; k < cHtab[j].length; k++) {
                    if (cHtab[j][k] >= MOLATOMS) {
                        s += charge(cHtab[j][k], type);
                    }
                }
            }
        }
        return s;
    }

    /**
     * Charge of the aromatic system (aromatic atoms connected by aromatic bonds) of the atom;
     * type 0: total, 1: sigma, 2: pi. NaN for a non-aromatic atom.
     */
    public double getAromaticSystemCharge(int i, int type) {
        if (!isArA(i)) {
            return Double.NaN;
        }
        boolean[] set = new boolean[MOLATOMS];
        int[] stack = new int[MOLATOMS];
        int top = 0;
        stack[top++] = i;
        set[i] = true;
        while (top > 0) {
            MolAtom a = atomArray[stack[--top]];
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                int j = mol.indexOf(b.getOtherAtom(a));
                if (b.getType() == 4 && !set[j]) {
                    set[j] = true;
                    stack[top++] = j;
                }
            }
        }
        return sum(set, type);
    }

    /** Charge of the smallest aromatic ring of the atom; NaN if it is in none. */
    public double getAromaticRingCharge(int i, int type) {
        int[][] rings = mol.getAromrings();
        int[] best = null;
        for (int r = 0; r < rings.length; r++) {
            for (int k = 0; k < rings[r].length; k++) {
                if (rings[r][k] == i && (best == null || rings[r].length < best.length)) {
                    best = rings[r];
                }
            }
        }
        if (best == null) {
            return Double.NaN;
        }
        boolean[] set = new boolean[MOLATOMS];
        for (int k = 0; k < best.length; k++) {
            set[best[k]] = true;
        }
        return sum(set, type);
    }

    /**
     * Atomic polarizabilities: the hybrid polarizability of the atom scaled by (1 - q/2) with its
     * total charge q.
     */
    public void calcMolPolarizability() {
        if (sigma == null) {
            calcCharges();
        }
        pol = new double[cHtab.length];
        molPol = 0;
        for (int i = 0; i < pol.length; i++) {
            pol[i] = Math.max(0, basePol(i) * (1 - getTotalCharge(i) / 2));
            molPol += pol[i];
        }
    }

    private double basePol(int i) {
        if (i >= MOLATOMS) {
            return POL_H;
        }
        int z = atomArray[i].getAtno();
        switch (z) {
            case 1: return POL_H;
            case 6: return POL_C[hyb[i]];
            case 7: return POL_N[hyb[i]];
            case 8: return POL_O[hyb[i]];
            default:
                for (int k = 0; k < POL_ATNO.length; k++) {
                    if (POL_ATNO[k] == z) {
                        return POL_X[k];
                    }
                }
                return POL_C[0];
        }
    }

    public double getMolPolarizability() {
        return molPol;
    }

    /** {hybrid polarizability, total charge, charge dependent polarizability} of the atom. */
    public double[] getAtomPol(int i) {
        if (pol == null) {
            calcMolPolarizability();
        }
        return new double[] {basePol(i), getTotalCharge(i), pol[i]};
    }

    /** {polarizability, 1} of the atom for the resonance scoring (one atom counted). */
    double[] getAtomPol_CanTaur(int i) {
        return new double[] {getAtomPol(i)[2], 1};
    }
}
