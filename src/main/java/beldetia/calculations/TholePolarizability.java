/*
 * Computes a molecular polarizability tensor from atomic polarizabilities. calcPolTensor copies
 * the molecule, adds explicit hydrogens and generates 3D coordinates when it has fewer than three
 * dimensions. It then fills a 3n by 3n relay matrix with inverse atomic polarizabilities on the
 * diagonal and damped dipole couplings elsewhere. The matrix is inverted by invert, and all 3x3
 * blocks of the inverse are summed into one tensor. The average and principal components stay NaN
 * until calcPolTensor succeeds, and it does nothing when setMolecule found a valence error.
 */
package beldetia.calculations;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Molecular polarizability tensor by Thole's interacting induced dipole model (linear damping,
 * a = 1.662): the atoms (hydrogens explicit, 3D coordinates, generated if missing) carry
 * isotropic polarizabilities; the relay matrix A (alpha_i^-1 on the diagonal blocks, damped
 * dipole field tensors off the diagonal) is inverted and its 3x3 blocks are summed.
 */
public class TholePolarizability {

    private static final double A = 1.662;
    private static final int[] ATNO = {1, 6, 7, 8, 9, 15, 16, 17, 35, 53};
    /**
     * Parallel to ATNO: ALPHA[i] belongs to element ATNO[i], so both arrays must keep the same
     * length and order.
     */
    private static final double[] ALPHA = {0.514, 1.405, 1.105, 0.862, 0.400, 3.000, 2.900,
                                           2.400, 3.500, 5.400};

    private Molecule mol;
    private double[] principal = {Double.NaN, Double.NaN, Double.NaN};
    private double average = Double.NaN;
    private boolean criticalError = false;

    public void setMolecule(Molecule m) {
        mol = m;
        m.valenceCheck();
        criticalError = m.hasValenceError();
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    private static double alpha(int atno) {
        for (int i = 0; i < ATNO.length; i++) {
            if (ATNO[i] == atno) {
                return ALPHA[i];
            }
        }
        // Elements outside ATNO take the carbon value 1.405.
        return ALPHA[1];
    }

    public void calcPolTensor() {
        if (criticalError) {
            return;
        }
        Molecule m = mol.cloneMolecule();
        m.hydrogenize(true);
        if (m.getDim() < 3) {
            m = (Molecule)((MarvinModule)MarvinModule.load("Clean3D", null))
                .modfunc(new Object[] {m, "S1"});
        }
        int n = m.getAtomCount();
        double[][] a = new double[3 * n][3 * n];
        for (int i = 0; i < n; i++) {
            MolAtom ai = m.getAtom(i);
            double alphai = alpha(ai.getAtno());
            for (int d = 0; d < 3; d++) {
                a[3 * i + d][3 * i + d] = 1 / alphai;
            }
            for (int j = 0; j < n; j++) {
                if (j == i) {
                    continue;
                }
                MolAtom aj = m.getAtom(j);
                double[] r = {aj.getX() - ai.getX(), aj.getY() - ai.getY(), aj.getZ() - ai.getZ()};
                double d = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
                // Damping radius; for a C-H pair, 1.662 * (1.405 * 0.514)^(1/6) is about 1.57, so
                // closer pairs are damped.
                double s = A * Math.pow(alphai * alpha(aj.getAtno()), 1.0 / 6);
                double f3 = 1, f5 = 1;
                // Inside s the field is scaled down: at v = 0.5, f3 = 0.3125 and f5 = 0.0625; at v
                // = 1 both reach 1, so the coupling is continuous at d = s.
                if (d < s) {
                    double v = d / s;
                    f3 = 4 * v * v * v - 3 * v * v * v * v;
                    f5 = v * v * v * v;
                }
                for (int p = 0; p < 3; p++) {
                    for (int q = 0; q < 3; q++) {
                        // Block (i, j) gets f3 / d^3 on its diagonal minus 3 f5 r_p r_q / d^5; it
                        // equals block (j, i) because r only flips sign and s is symmetric in i
                        // and j.
                        a[3 * i + p][3 * j + q] = ((p == q) ? f3 / (d * d * d) : 0)
                            - 3 * f5 * r[p] * r[q] / Math.pow(d, 5);
                    }
                }
            }
        }
        // invert reduces a in place, so a holds no useful values afterwards.
        double[][] inv = invert(a);
        double[][] t = new double[3][3];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                for (int p = 0; p < 3; p++) {
                    for (int q = 0; q < 3; q++) {
                        t[p][q] += inv[3 * i + p][3 * j + q];
                    }
                }
            }
        }
        // A third of the trace of the summed tensor.
        average = (t[0][0] + t[1][1] + t[2][2]) / 3;
        principal = HMO.jacobi(t, new double[3][3]);
    }

    /** Gauss-Jordan inverse with partial pivoting. */
    private static double[][] invert(double[][] a) {
        int n = a.length;
        double[][] b = new double[n][n];
        for (int i = 0; i < n; i++) {
            b[i][i] = 1;
        }
        // For each column, the row with the largest absolute entry is swapped into pivot position
        // in both matrices, the pivot row is scaled to 1, and the column is cleared in every other
        // row, so b ends as the inverse.
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int r = c + 1; r < n; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
                    p = r;
                }
            }
            double[] tmp = a[c]; a[c] = a[p]; a[p] = tmp;
            tmp = b[c]; b[c] = b[p]; b[p] = tmp;
            double d = a[c][c];
            for (int k = 0; k < n; k++) {
                a[c][k] /= d;
                b[c][k] /= d;
            }
            for (int r = 0; r < n; r++) {
                if (r != c && a[r][c] != 0) {
                    double f = a[r][c];
                    for (int k = 0; k < n; k++) {
                        a[r][k] -= f * a[c][k];
                        b[r][k] -= f * b[c][k];
                    }
                }
            }
        }
        return b;
    }

    /** Mean of the diagonal of the polarizability tensor (A^3). */
    public double getAveragePolComp() {
        return average;
    }

    /** Principal components of the tensor, largest first. */
    public double[] getPrincipalPolComp() {
        return principal;
    }
}
