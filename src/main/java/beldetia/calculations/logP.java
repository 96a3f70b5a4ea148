package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Octanol/water logP by atom type increments: every heavy atom gets an increment by its element,
 * hybridization, aromaticity, charge and heteroatom neighbours, every hydrogen one by the atom
 * it is bonded to. Ions partition as ion pairs: the logP of a charged species is shifted by
 * log10(c / 0.1) with the concentration c of its counter ion (Cl- for cations, Na+/K+ for
 * anions). logD at a pH averages the partition coefficients of the microspecies of
 * {@link Ionizer} by their distribution.
 */
public class logP {

    private static final double REF_CONC = 0.1;

    private Molecule mol;
    private double clConc = 0.1;
    private double naKConc = 0.1;
    private double[][] incr = new double[0][];
    private boolean criticalError = false;
    private boolean aromaticAzaError = false;
    private boolean tautomericError = false;
    private boolean covalentHydrationError = false;
    private final Ionizer ionizer = new Ionizer();

    public void setMolecule(Molecule m) {
        mol = m;
        m.valenceCheck();
        criticalError = m.hasValenceError();
        incr = increments(m);
        checkStructure();
    }

    public void setCloridIonConcentration(double c) {
        clConc = c;
    }

    public void setNaKIonConcentration(double c) {
        naKConc = c;
    }

    public boolean getCriticalErrorFlag() { return criticalError; }
    public boolean getAromaticAzaError() { return aromaticAzaError; }
    public boolean getTautomericError() { return tautomericError; }
    public boolean getCovalentHydrationError() { return covalentHydrationError; }

    /** {atom + hydrogens, atom, its hydrogens} increments of the atom. */
    public double[] getAtomlogPIncrement(int i) {
        return incr[i];
    }

    /** Flags doubtful input: aromatic N with 3 ligands and no charge or H in a 6-ring system,
     * enols / imidic acids (unstable tautomers) and gem-diols (covalent hydrates). */
    private void checkStructure() {
        aromaticAzaError = tautomericError = covalentHydrationError = false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int oh = 0;
            for (int k = 0; k < a.getBondCount(); k++) {
                MolAtom o = a.getBond(k).getOtherAtom(a);
                if (o.getAtno() == 8 && o.getImplicitHcount() == 1 && o.getBondCount() == 1) {
                    oh++;
                    if (a.getAtno() == 6 && !a.hasAromaticBond() && doubleBond(a) != null
                            && doubleBond(a).getOtherAtom(a).getAtno() != 8) {
                        tautomericError = true;
                    }
                }
            }
            if (a.getAtno() == 6 && oh >= 2 && doubleBond(a) == null) {
                covalentHydrationError = true;
            }
            if (a.getAtno() == 7 && a.hasAromaticBond() && a.getBondCount() == 3
                    && a.getCharge() == 0 && a.getImplicitHcount() == 0 && aromaticBonds(a) == 3) {
                aromaticAzaError = true;
            }
        }
    }

    private static int aromaticBonds(MolAtom a) {
        int n = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getBond(k).getType() == 4) {
                n++;
            }
        }
        return n;
    }

    private static MolBond doubleBond(MolAtom a) {
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getBond(k).getType() == 2) {
                return a.getBond(k);
            }
        }
        return null;
    }

    private static boolean heteroNeighbour(MolAtom a) {
        for (int k = 0; k < a.getBondCount(); k++) {
            int z = a.getBond(k).getOtherAtom(a).getAtno();
            if (z != 6 && z != 1) {
                return true;
            }
        }
        return false;
    }

    /** Increment of one hydrogen on the atom. */
    private static double hIncrement(MolAtom a) {
        switch (a.getAtno()) {
            case 6: return 0.123;
            case 7: return 0.214;
            case 8: {
                MolAtom x = (a.getBondCount() > 0) ? a.getBond(0).getOtherAtom(a) : null;
                return (x != null && (x.getAtno() != 6 || doubleBond(x) != null
                        || x.hasAromaticBond())) ? 0.298 : -0.268;
            }
            default: return 0.113;
        }
    }

    /** Increment of the heavy atom itself. */
    private static double atomIncrement(MolAtom a) {
        int z = a.getAtno(), q = a.getCharge();
        boolean arom = a.hasAromaticBond();
        MolBond db = doubleBond(a);
        boolean triple = false;
        for (int k = 0; k < a.getBondCount(); k++) {
            triple |= a.getBond(k).getType() == 3;
        }
        switch (z) {
            case 6:
                if (q != 0) return -0.5;
                if (triple) return 0.002;
                if (arom) return heteroNeighbour(a) ? -0.03 : 0.136;
                if (db != null) {
                    int o = db.getOtherAtom(a).getAtno();
                    return (o == 8 || o == 16 || o == 7) ? -0.10 : 0.155;
                }
                return heteroNeighbour(a) ? -0.204 : 0.144;
            case 7:
                if (q > 0) return -1.95;
                if (q < 0) return -1.5;
                if (triple) return -0.324;
                if (arom) return (a.getBondCount() + a.getImplicitHcount() == 3) ? -0.30 : -0.481;
                if (db != null) return -0.710;
                for (int k = 0; k < a.getBondCount(); k++) {
                    MolAtom x = a.getBond(k).getOtherAtom(a);
                    if (x.hasAromaticBond() || doubleBond(x) != null) {
                        return -0.284;                  // aniline, amide type
                    }
                }
                return -1.019;
            case 8:
                if (q < 0) return -1.326;
                if (db != null) return -0.153;
                if (arom) return 0.156;
                for (int k = 0; k < a.getBondCount(); k++) {
                    MolAtom x = a.getBond(k).getOtherAtom(a);
                    if (x.hasAromaticBond() || doubleBond(x) != null) {
                        return -0.068;
                    }
                }
                return -0.289;
            case 9: return 0.420;
            case 17: return 0.690;
            case 35: return 0.846;
            case 53: return 0.886;
            case 16: return (q != 0) ? -1.0 : arom ? 0.624 : (db != null) ? -0.03 : 0.648;
            case 15: return 0.861;
            default: return 0;
        }
    }

    private static double[][] increments(Molecule m) {
        double[][] r = new double[m.getAtomCount()][];
        for (int i = 0; i < r.length; i++) {
            MolAtom a = m.getAtom(i);
            double ai = (a.getAtno() == 1) ? hIncrement(a.getBondCount() > 0
                    ? a.getBond(0).getOtherAtom(a) : a) : atomIncrement(a);
            double hi = a.getImplicitHcount() * hIncrement(a);
            r[i] = new double[] {ai + hi, ai, hi};
        }
        return r;
    }

    private static double sum(double[][] inc) {
        double s = 0;
        for (int i = 0; i < inc.length; i++) {
            s += inc[i][0];
        }
        return s;
    }

    /** logP of a species with the ion-pair shift of its net charge. */
    private double speciesLogP(Molecule m) {
        double lp = sum(increments(m));
        int charge = m.getTotalCharge();
        if (charge > 0) {
            lp += Math.log10(Math.max(clConc, 1e-9) / REF_CONC);
        } else if (charge < 0) {
            lp += Math.log10(Math.max(naKConc, 1e-9) / REF_CONC);
        }
        return lp;
    }

    /** logP of the molecule as given (charged atoms with their ionic increments). */
    public double calclogPMicro() {
        return sum(incr);
    }

    /** logP of the neutral form (acids protonated, bases not). */
    public double calclogPNeutral() {
        ionizer.setMolecule(mol);
        boolean[] s = new boolean[ionizer.siteAtom.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = ionizer.siteType[i] == Ionizer.ACIDIC;
        }
        return sum(increments(ionizer.speciesOf(s)));
    }

    /** logP of the molecule as given, ions partitioning as ion pairs. */
    public double calclogPTrue() {
        return speciesLogP(mol);
    }

    /** logD at the pH: log10 of the distribution weighted partition coefficients. */
    double logDAt(double pH) {
        ionizer.setMolecule(mol);
        if (ionizer.getIonOverflowStatus()) {
            boolean[] s = ionizer.majorState(pH);
            return speciesLogP(ionizer.speciesOf(s));
        }
        ionizer.calcMicroSpecies();
        ionizer.calcMsDistribution(pH);
        double p = 0;
        for (int i = 0; i < ionizer.getMicroSpeciesCount(); i++) {
            p += ionizer.getSortedMsDistribution(i) / 100
                 * Math.pow(10, speciesLogP(ionizer.getSortedMicroSpecies(i)));
        }
        return Math.log10(p);
    }

    /** logD at the isoelectric point; logP of the neutral form if there is no pI. */
    public double calclogDpI() {
        ProteinIonization pi = new ProteinIonization();
        pi.setMolecule(mol);
        pi.calcIsoelectricPoint();
        double pI = pi.getpI();
        return Double.isNaN(pI) ? calclogPNeutral() : logDAt(pI);
    }
}
