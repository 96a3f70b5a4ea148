package beldetia.calculations;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

/**
 * Ionization of molecules with many ionizable atoms (e.g. peptides), where microspecies are not
 * enumerated. The sites and their pKa values are those of {@link Ionizer}, taken as
 * independent. Macrospecies (species of equal net charge) are distributed by the charge
 * generating polynomial of the sites; the net charge at a pH is the sum of the site charges;
 * the isoelectric point is the pH where it is zero.
 */
public class ProteinIonization {

    private final Ionizer ionizer = new Ionizer();
    private double pHL = 0, pHU = 14, pHS = 0.5;
    private double acidicUpper = Double.MAX_VALUE;
    private double basicLower = -Double.MAX_VALUE;
    private double[] macropKa = new double[0];
    private double[] pHs = new double[0];
    private int minCharge = 0;
    private double[][] macroDistr = new double[0][];
    private double[] charges = new double[0];
    private double pI = Double.NaN;

    public void setMolecule(Molecule m) {
        ionizer.setMolecule(m);
    }

    public void setProgressMonitor(MProgressMonitor pm) {
    }

    public void setpHL(double d) { pHL = d; }
    public void setpHU(double d) { pHU = d; }
    public void setpHS(double d) { pHS = d; }
    public void setAcidicpKaUpperLimit(double d) { acidicUpper = d; }
    public void setBasicpKaLowerLimit(double d) { basicLower = d; }
    public void setpKaPrefixType(int t) { ionizer.setpKaPrefixType(t); }

    public boolean getCriticalErrorFlag() {
        return ionizer.getCriticalErrorFlag();
    }

    /** Macro pKa values of the sites, within the limits. */
    public void calcMacropKa() {
        macropKa = Ionizer.macropKa(ionizer.sitepKa);
        for (int i = 0; i < macropKa.length; i++) {
            if ((ionizer.siteType[i] == Ionizer.ACIDIC && macropKa[i] > acidicUpper)
                    || (ionizer.siteType[i] == Ionizer.BASIC && macropKa[i] < basicLower)) {
                macropKa[i] = Double.NaN;
            }
        }
    }

    private int site(int atom) {
        for (int i = 0; i < ionizer.siteAtom.length; i++) {
            if (ionizer.siteAtom[i] == atom) {
                return i;
            }
        }
        return -1;
    }

    public double getMacropKa(int atom) {
        int s = site(atom);
        return (s < 0 || s >= macropKa.length) ? Double.NaN : macropKa[s];
    }

    public double getMacropKa(int atom, int type) {
        return (getMacropKaType(atom) == type) ? getMacropKa(atom) : Double.NaN;
    }

    public int getMacropKaType(int atom) {
        int s = site(atom);
        return (s < 0 || Double.isNaN(getMacropKa(atom))) ? 0 : ionizer.siteType[s];
    }

    public double[] getpKaSet(int atom, int type) {
        double p = getMacropKa(atom, type);
        return Double.isNaN(p) ? null : new double[] {p};
    }

    private void makepHPoints() {
        int np = (pHS > 0) ? (int)Math.round((pHU - pHL) / pHS) + 1 : 1;
        pHs = new double[np];
        for (int p = 0; p < np; p++) {
            pHs[p] = pHL + p * pHS;
        }
    }

    /** Fraction of the site protonated at the pH. */
    private double protonated(int i, double pH) {
        return 1 / (1 + Math.pow(10, pH - ionizer.sitepKa[i]));
    }

    /**
     * Distribution (%) of the macrospecies (net charges) over the pH points, built by
     * multiplying the charge distributions of the independent sites.
     */
    public void calcMacroSpeciesDistribution() {
        makepHPoints();
        int n = ionizer.siteAtom.length;
        int base = 0;
        for (int i = 0; i < n; i++) {
            base += (ionizer.siteType[i] == Ionizer.ACIDIC) ? -1 : 0;
        }
        minCharge = base;
        macroDistr = new double[n + 1][pHs.length];
        for (int p = 0; p < pHs.length; p++) {
            double[] d = new double[n + 1];
            d[0] = 1;
            for (int i = 0; i < n; i++) {
                double f = protonated(i, pHs[p]);
                for (int j = i + 1; j >= 0; j--) {
                    d[j] = ((j > 0) ? d[j - 1] * f : 0) + d[j] * (1 - f);
                }
            }
            for (int j = 0; j <= n; j++) {
                macroDistr[j][p] = 100 * d[j];
            }
        }
    }

    public int getMacroSpeciesCount() {
        return macroDistr.length;
    }

    /** Net charge of the i-th macrospecies. */
    public int getMacroSpeciesCharge(int i) {
        return minCharge + i;
    }

    public double[] getMacroSpeciesDistribution(int i) {
        return macroDistr[i];
    }

    public double[] getpHPoints() {
        return pHs;
    }

    private double netCharge(double pH) {
        double q = 0;
        for (int i = 0; i < ionizer.siteAtom.length; i++) {
            double f = protonated(i, pH);
            q += (ionizer.siteType[i] == Ionizer.ACIDIC) ? f - 1 : f;
        }
        return q;
    }

    /** Net charge over the pH points and the isoelectric point (bisection on the charge). */
    public void calcIsoelectricPoint() {
        makepHPoints();
        charges = new double[pHs.length];
        for (int p = 0; p < pHs.length; p++) {
            charges[p] = netCharge(pHs[p]);
        }
        double lo = -2, hi = 16;
        pI = Double.NaN;
        if (netCharge(lo) > 0 && netCharge(hi) < 0) {
            for (int it = 0; it < 60; it++) {
                double mid = (lo + hi) / 2;
                if (netCharge(mid) > 0) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            pI = (lo + hi) / 2;
        }
    }

    public double getpI() {
        return pI;
    }

    public double[] getChargepHDistribution() {
        return charges;
    }

    /** Major microspecies of m at the pH. */
    public Molecule getMajorMicroSpecies(double pH, Molecule m) {
        return ionizer.getMajorMicroSpecies(pH, m);
    }
}
