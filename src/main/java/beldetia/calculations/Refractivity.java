/*
 * Estimates molar refractivity additively. setMolecule stores the molecule and records whether its
 * valence check fails. calcAtomicRefrac then gives each atom an element increment chosen by its
 * highest bond order, adds a per-hydrogen increment for its implicit hydrogens, keeps the three
 * parts per atom and sums them. The getters only read what the last calcAtomicRefrac stored.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Molar refractivity (cm^3/mol) as the sum of atomic increments by element and bond type, with
 * separate increments for the hydrogens bonded to each atom.
 */
public class Refractivity {

    private Molecule mol;
    private double[][] incr = new double[0][];
    /**
     * Stays NaN until calcAtomicRefrac runs; until then the empty incr makes
     * getAtomRefracIncrement throw for any index.
     */
    private double refractivity = Double.NaN;
    private boolean criticalError = false;

    public void setMolecule(Molecule m) {
        mol = m;
        m.valenceCheck();
        criticalError = m.hasValenceError();
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    private static double atomIncrement(MolAtom a) {
        int order = 1;
        for (int k = 0; k < a.getBondCount(); k++) {
            int t = a.getBond(k).getType();
            // Aromatic bonds (type 4) count as order 2, so an aromatic carbon gets 2.85; an atom
            // without bonds keeps order 1.
            order = Math.max(order, (t == 4) ? 2 : t);
        }
        switch (a.getAtno()) {
            case 1: return 1.06;
            case 6: return (order == 3) ? 3.00 : (order == 2) ? 2.85 : 2.50;
            case 7: return (order == 3) ? 2.40 : (order == 2) ? 2.60 : 2.70;
            case 8: return (order == 2) ? 1.80 : 1.60;
            case 9: return 0.95;
            case 17: return 5.90;
            case 35: return 8.80;
            case 53: return 13.90;
            case 16: return 7.90;
            case 15: return 6.90;
            default: return 0;
        }
    }

    /** Calculates the increments and their sum. */
    public void calcAtomicRefrac() {
        int n = mol.getAtomCount();
        incr = new double[n][];
        refractivity = 0;
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            double ai = atomIncrement(a);
            // Each hydrogen on N or O adds 0.92, on any other atom 1.06; a CH3 carbon gives 2.50 +
            // 3 * 1.06 = 5.68.
            double h = a.getImplicitHcount() * ((a.getAtno() == 7 || a.getAtno() == 8) ? 0.92 : 1.06);
            incr[i] = new double[] {ai + h, ai, h};
            refractivity += ai + h;
        }
    }

    public double getRefractivity() {
        return refractivity;
    }

    /** {atom + hydrogens, atom, its hydrogens} increments of the atom. */
    public double[] getAtomRefracIncrement(int i) {
        return incr[i];
    }
}
