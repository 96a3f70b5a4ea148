package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Hueckel molecular orbital calculation of one delocalized (pi) island of a molecule. The
 * Hueckel matrix has h_X on the diagonal (alpha_X = alpha + h_X beta) and k_XY for bonded
 * atoms (beta_XY = k_XY beta); it is diagonalised by Jacobi rotations. Energies are in beta
 * units: an orbital of eigenvalue x has energy alpha + x beta, so larger x is more bonding.
 */
public class HMO {

    protected Molecule mol;

    private int molAtoms;
    /** Island atoms (molecule indices) in matrix order. */
    private int[] atoms = new int[0];
    private int[] hyperC;
    private int[] carboxy;
    /** Pi electrons given by each atom. */
    private int[] electrons;
    /** 1: charge parameters, 2: reactivity parameters (alkyl substituent effect included). */
    private int parameterType = 1;
    private int electronCorrection = 0;

    private double[] eigVal = new double[0];
    private double[][] eigVec = new double[0][0];
    private double piEnergy = Double.NaN;
    private double[] piCharge;
    private double[] totalCharge;
    private int homo = 0;

    /**
     * Sets the island: n molecule atoms, the first len valid (non-negative) entries of sAtoms,
     * the alkyl-substituted atoms (hyperC), the polar group codes (carboxy, from PolarGroups) and
     * the pi electrons given by each atom (aza).
     */
    public void setHMOVariables(int n, Molecule mol, int[] sAtoms, int len, int[] hyperC,
                                int[] carboxy, int[] aza) {
        this.mol = mol;
        this.molAtoms = n;
        this.hyperC = hyperC;
        this.carboxy = carboxy;
        this.electrons = aza;
        int[] a = new int[len];
        int k = 0;
        for (int i = 0; i < sAtoms.length && k < len; i++) {
            if (sAtoms[i] >= 0) {
                a[k++] = sAtoms[i];
            }
        }
        atoms = new int[k];
        System.arraycopy(a, 0, atoms, 0, k);
    }

    public void setRequiredParameterType(int type) {
        parameterType = type;
    }

    /** Electrons added to (or, if negative, removed from) the pi electrons of the island. */
    public void setElectronCorrection(int c) {
        electronCorrection = c;
    }

    /** Coulomb parameter h of an island atom. */
    private double h(int i) {
        MolAtom a = mol.getAtom(i);
        int e = electrons[i];
        double h;
        switch (a.getAtno()) {
            case 7:
                if (carboxy != null && (carboxy[i] == 100 || carboxy[i] == 1300)) {
                    h = 2.0;                    // nitro nitrogen
                } else if (a.getCharge() > 0) {
                    h = 2.0;
                } else {
                    h = (e == 2) ? 1.5 : 0.5;   // amine/pyrrole vs imine/pyridine type
                }
                break;
            case 8: h = (e == 2) ? 2.0 : 1.0; break;
            case 16: h = (e == 2) ? 1.0 : 0.5; break;
            case 9: h = 3.0; break;
            case 17: h = 2.0; break;
            case 35: h = 1.5; break;
            case 5: h = -1.0; break;
            default: h = 0.0;
        }
        if (parameterType == 2 && hyperC != null && hyperC[i] == 1) {
            h -= 0.5;                           // inductive effect of alkyl substituents
        }
        return h;
    }

    /** Resonance parameter k of a bond. */
    private double k(int i, int j) {
        return kOf(mol.getAtom(i).getAtno(), electrons[i])
             * kOf(mol.getAtom(j).getAtno(), electrons[j]);
    }

    private static double kOf(int atno, int e) {
        switch (atno) {
            case 7: return (e == 2) ? 0.8 : 1.0;
            case 8: return (e == 2) ? 0.8 : 1.0;
            case 16: return 0.7;
            case 9: return 0.7;
            case 17: return 0.4;
            case 35: return 0.3;
            case 5: return 0.7;
            default: return 1.0;
        }
    }

    /** Builds and diagonalises the Hueckel matrix and fills the orbitals. */
    public void calcHMO(Molecule mol) {
        this.mol = mol;
        int n = atoms.length;
        int[] pos = new int[molAtoms];
        for (int i = 0; i < molAtoms; i++) {
            pos[i] = -1;
        }
        for (int i = 0; i < n; i++) {
            pos[atoms[i]] = i;
        }
        double[][] m = new double[n][n];
        int nel = electronCorrection;
        for (int i = 0; i < n; i++) {
            m[i][i] = h(atoms[i]);
            nel += electrons[atoms[i]];
            MolAtom a = mol.getAtom(atoms[i]);
            for (int b = 0; b < a.getBondCount(); b++) {
                int j = mol.indexOf(a.getBond(b).getOtherAtom(a));
                if (j >= 0 && j < molAtoms && pos[j] >= 0) {
                    m[i][pos[j]] = k(atoms[i], j);
                }
            }
        }
        eigVec = new double[n][n];
        eigVal = jacobi(m, eigVec);
        // occupation: 2 electrons per orbital from the most bonding one
        nel = Math.max(0, Math.min(nel, 2 * n));
        homo = (nel + 1) / 2;
        double[] occ = new double[n];
        piEnergy = 0;
        for (int k = 0; k < n; k++) {
            occ[k] = Math.min(2, Math.max(0, nel - 2 * k));
            piEnergy += occ[k] * eigVal[k];
        }
        piCharge = new double[molAtoms];
        totalCharge = new double[molAtoms];
        for (int i = 0; i < molAtoms; i++) {
            piCharge[i] = Double.NaN;
            totalCharge[i] = Double.NaN;
        }
        for (int i = 0; i < n; i++) {
            double dens = 0;
            for (int k = 0; k < n; k++) {
                dens += occ[k] * eigVec[i][k] * eigVec[i][k];
            }
            piCharge[atoms[i]] = electrons[atoms[i]] - dens;
            totalCharge[atoms[i]] = mol.getAtom(atoms[i]).getCharge() + piCharge[atoms[i]];
        }
    }

    /**
     * Jacobi diagonalisation of the symmetric matrix a (destroyed); returns the eigenvalues in
     * descending order and puts the eigenvectors into the columns of vec.
     */
    public static double[] jacobi(double[][] a, double[][] vec) {
        int n = a.length;
        double[][] v = new double[n][n];
        for (int i = 0; i < n; i++) {
            v[i][i] = 1;
        }
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0;
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    off += a[p][q] * a[p][q];
                }
            }
            if (off < 1e-22) {
                break;
            }
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    if (Math.abs(a[p][q]) < 1e-30) {
                        continue;
                    }
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0) {
                        t = 1;
                    }
                    double c = 1 / Math.sqrt(t * t + 1), s = t * c;
                    for (int k = 0; k < n; k++) {
                        double akp = a[k][p], akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < n; k++) {
                        double apk = a[p][k], aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                    for (int k = 0; k < n; k++) {
                        double vkp = v[k][p], vkq = v[k][q];
                        v[k][p] = c * vkp - s * vkq;
                        v[k][q] = s * vkp + c * vkq;
                    }
                }
            }
        }
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = new Integer(i);
        }
        final double[][] d = a;
        java.util.Arrays.sort(order, new java.util.Comparator() {
            public int compare(Object o1, Object o2) {
                Integer x = (Integer) o1;
                Integer y = (Integer) o2;
                return Double.compare(d[y.intValue()][y.intValue()], d[x.intValue()][x.intValue()]);
            }
        });
        double[] val = new double[n];
        for (int k = 0; k < n; k++) {
            int o = order[k].intValue();
            val[k] = a[o][o];
            for (int i = 0; i < n; i++) {
                vec[i][k] = v[i][o];
            }
        }
        return val;
    }

    /** Total pi energy in beta units. */
    public double getPiEnergy() {
        return piEnergy;
    }

    /** Orbital energies (x of alpha + x beta), most bonding first. */
    public double[] getRealEigenValue() {
        return eigVal;
    }

    /** Orbital coefficients: [matrix row of atom][orbital]. */
    public double[][] getEigenVector() {
        return eigVec;
    }

    /** Pi charge of every molecule atom (pi electrons given minus density), NaN outside. */
    public double[] getPiChargeDens() {
        return piCharge;
    }

    /** Formal plus pi charge of every molecule atom, NaN outside the island. */
    public double[] getTotalCharge() {
        return totalCharge;
    }

    /** Matrix row + 1 of every molecule atom, 0 outside the island. */
    public int[] getMappingVector() {
        int[] map = new int[molAtoms];
        for (int i = 0; i < atoms.length; i++) {
            map[atoms[i]] = i + 1;
        }
        return map;
    }

    /** Number of occupied orbitals. */
    public int getHOMOLevel() {
        return homo;
    }
}
