package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * pKa values and microspecies of a molecule. Ionizable atoms are recognised by their
 * functional group, each with a base pKa (acids: the neutral form gives a proton, bases: the
 * neutral form takes one), lowered by 0.8 (acids) or 1.0 (bases) for every electronegative atom
 * (N, O, F, Cl, Br) on the neighbouring carbon(s), and scaled by 298/T. The sites are taken as
 * independent: micro pKa values are the site values; macro pKa values are the stepwise
 * constants of the binding polynomial prod(1 + K_i [H+]). Microspecies are all protonation
 * states of the sites (at most maxIons sites), weighted by prod 10^(pKa_i - pH) over the
 * protonated sites. Microspecies keep the atom order of the input molecule.
 */
public class Ionizer {

    static final int ACIDIC = -1;
    static final int BASIC = 1;

    private Molecule mol;
    private int maxIons = 8;
    private boolean microMode = false;
    private double acidicUpper = Double.MAX_VALUE;
    private double basicLower = -Double.MAX_VALUE;
    private double temperature = 298;
    private int prefixType = 1;
    private double pHL = 0, pHU = 14, pHS = 0.2;
    private boolean mspHCalc = false;
    private boolean criticalError = false;
    private boolean overflow = false;

    /** Ionizable atoms, their type and (micro) pKa. */
    int[] siteAtom = new int[0];
    int[] siteType = new int[0];
    double[] sitepKa = new double[0];
    /** Reported pKa of every site (macro or micro). */
    private double[] reportedpKa = new double[0];

    private Molecule[] species = new Molecule[0];
    private boolean[][] states = new boolean[0][];
    private double[] pHs = new double[0];
    private double[][] mspH = new double[0][];
    private double[] distr = new double[0];
    private int[] sorted = new int[0];

    public void setMolecule(Molecule m) {
        mol = m;
        findSites();
    }

    public Molecule getMolecule() {
        return mol;
    }

    public void setmicropKaCalc(boolean b) { microMode = b; }
    public void setMaxIons(int n) { maxIons = n; }
    public int getMaxIons() { return maxIons; }
    public void setAcidicpKaUpperLimit(double d) { acidicUpper = d; }
    public void setBasicpKaLowerLimit(double d) { basicLower = d; }
    public void setTemperature(double t) { temperature = t; }
    /** 1: static (one pKa per atom), 2: dynamic (all pKa values of an atom). */
    public void setpKaPrefixType(int t) { prefixType = t; }
    public int getpKaPrefixType() { return prefixType; }
    public void setpHL(double d) { pHL = d; }
    public void setpHU(double d) { pHU = d; }
    public void setpHS(double d) { pHS = d; }
    /** Calculates the microspecies distribution over the pH range with calculatepKa. */
    public void setMspHCalc(boolean b) { mspHCalc = b; }
    public boolean getCriticalErrorFlag() { return criticalError; }
    /** Whether the molecule has more ionizable atoms than maxIons. */
    public boolean getIonOverflowStatus() { return overflow; }
    public int getMaxIonsCounter() { return siteAtom.length; }
    public int getIonizableAtomCount() { return siteAtom.length; }

    /** Finds the ionizable atoms of the molecule. */
    private void findSites() {
        mol.valenceCheck();
        criticalError = mol.hasValenceError();
        int n = mol.getAtomCount();
        int[] at = new int[n], ty = new int[n];
        double[] pk = new double[n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            double[] s = site(mol.getAtom(i));
            if (s != null) {
                at[k] = i;
                ty[k] = (int)s[0];
                pk[k] = s[1] * 298 / temperature;
                k++;
            }
        }
        siteAtom = new int[k];
        siteType = new int[k];
        sitepKa = new double[k];
        System.arraycopy(at, 0, siteAtom, 0, k);
        System.arraycopy(ty, 0, siteType, 0, k);
        System.arraycopy(pk, 0, sitepKa, 0, k);
        overflow = k > maxIons;
        reportedpKa = sitepKa.clone();
    }

    /** {type, pKa} of an ionizable atom, null otherwise. */
    private static double[] site(MolAtom a) {
        int z = a.getAtno(), q = a.getCharge(), h = a.getImplicitHcount();
        int nb = a.getBondCount();
        if ((z == 8 || z == 16) && ((q == 0 && h == 1 && nb == 1) || (q == -1 && nb == 1))) {
            if (nb == 1 && a.getBond(0).getType() != 1) {
                return null;
            }
            MolAtom x = a.getBond(0).getOtherAtom(a);
            double pka;
            if (x.getAtno() == 6 && hasDoubleTo(x, 8, a)) {
                pka = x.hasAromaticBond() ? 4.2 : 4.5 - 0.8 * (withdrawers(x, a) - 1); // COOH
            } else if (x.getAtno() == 16 && hasDoubleTo(x, 8, a)) {
                pka = -1.5;                                        // sulfonic acid
            } else if (x.getAtno() == 15) {
                pka = 2.0;                                         // phosphoric/phosphonic
            } else if (x.getAtno() == 6 && x.hasAromaticBond()) {
                pka = (z == 16) ? 6.6 : 10.0;                      // phenol, thiophenol
            } else if (x.getAtno() == 6) {
                pka = ((z == 16) ? 10.5 : 16.0) - 0.8 * withdrawers(x, a); // thiol, alcohol
            } else {
                return null;
            }
            return new double[] {ACIDIC, pka};
        }
        if (z == 7 && q == 0 && !a.hasAromaticBond()) {
            boolean sp3 = true, amideLike = false, aryl = false;
            int carbonNeighbours = 0;
            for (int k = 0; k < nb; k++) {
                MolBond b = a.getBond(k);
                MolAtom x = b.getOtherAtom(a);
                if (b.getType() != 1) {
                    sp3 = false;
                }
                if (x.getAtno() == 6 && x.hasAromaticBond()) {
                    aryl = true;
                }
                if ((x.getAtno() == 6 && (hasDoubleTo(x, 8, a) || hasDoubleTo(x, 16, a)
                        || hasDoubleTo(x, 7, a)))
                        || x.getAtno() == 16 || x.getAtno() == 7 || x.getAtno() == 8) {
                    amideLike = true;
                }
                if (x.getAtno() == 6) {
                    carbonNeighbours++;
                }
            }
            if (sp3 && amideLike && h > 0 && hasSulfonyl(a)) {
                return new double[] {ACIDIC, 10.0};                // sulfonamide NH
            }
            if (!sp3 && nb + h == 2 && isAmidine(a)) {
                return new double[] {BASIC, 12.5};                 // amidine, guanidine
            }
            if (!sp3 || amideLike || carbonNeighbours == 0 && h < 3) {
                return null;
            }
            if (aryl) {
                return new double[] {BASIC, 4.6};                  // aniline type
            }
            double base = (h == 2) ? 10.6 : (h == 1) ? 10.9 : (h == 0) ? 9.8 : 9.25;
            double w = 0;
            for (int k = 0; k < nb; k++) {
                w += withdrawers(a.getBond(k).getOtherAtom(a), a);
            }
            return new double[] {BASIC, base - 1.0 * w};
        }
        if (z == 7 && a.hasAromaticBond() && q == 0 && nb == 2 && h == 0) {
            return new double[] {BASIC, 5.2};                      // pyridine type
        }
        if (z == 7 && q == 1 && h > 0 && nb + h == 4) {
            return new double[] {BASIC, 9.8};                      // ammonium
        }
        return null;
    }

    private static boolean hasDoubleTo(MolAtom x, int atno, MolAtom not) {
        for (int k = 0; k < x.getBondCount(); k++) {
            MolBond b = x.getBond(k);
            MolAtom o = b.getOtherAtom(x);
            if (o != not && o.getAtno() == atno && b.getType() == 2) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasSulfonyl(MolAtom n) {
        for (int k = 0; k < n.getBondCount(); k++) {
            MolAtom x = n.getBond(k).getOtherAtom(n);
            if (x.getAtno() == 16 && hasDoubleTo(x, 8, n)) {
                return true;
            }
        }
        return false;
    }

    /** =N- bonded to a carbon that bears another nitrogen. */
    private static boolean isAmidine(MolAtom n) {
        for (int k = 0; k < n.getBondCount(); k++) {
            MolBond b = n.getBond(k);
            MolAtom c = b.getOtherAtom(n);
            if (b.getType() == 2 && c.getAtno() == 6) {
                for (int l = 0; l < c.getBondCount(); l++) {
                    MolAtom o = c.getBond(l).getOtherAtom(c);
                    if (o != n && o.getAtno() == 7 && c.getBond(l).getType() == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Electronegative atoms (N, O, F, Cl, Br) on atom x, not counting the site itself. */
    private static int withdrawers(MolAtom x, MolAtom site) {
        int n = 0;
        for (int k = 0; k < x.getBondCount(); k++) {
            int z = x.getBond(k).getOtherAtom(x).getAtno();
            if (x.getBond(k).getOtherAtom(x) != site
                    && (z == 7 || z == 8 || z == 9 || z == 17 || z == 35)) {
                n++;
            }
        }
        return n;
    }

    /** Site pKa values within the limits; macro values unless in micro mode. */
    public void calculatepKa() {
        findSites();
        reportedpKa = microMode ? sitepKa.clone() : macropKa(sitepKa);
        for (int i = 0; i < reportedpKa.length; i++) {
            if ((siteType[i] == ACIDIC && reportedpKa[i] > acidicUpper)
                    || (siteType[i] == BASIC && reportedpKa[i] < basicLower)) {
                reportedpKa[i] = Double.NaN;
            }
        }
        if (mspHCalc && !overflow) {
            calcMicroSpecies();
            int np = (pHS > 0) ? (int)Math.round((pHU - pHL) / pHS) + 1 : 1;
            pHs = new double[np];
            mspH = new double[species.length][np];
            for (int p = 0; p < np; p++) {
                pHs[p] = pHL + p * pHS;
                double[] d = distribution(pHs[p]);
                for (int s = 0; s < species.length; s++) {
                    mspH[s][p] = d[s];
                }
            }
        }
    }

    /**
     * Macro pKa values of independent sites: the elementary symmetric functions e_n of the
     * protonation constants give the stepwise constants e_n / e_(n-1); the n-th lowest macro
     * value goes to the site of the n-th lowest micro value.
     */
    static double[] macropKa(double[] micro) {
        int n = micro.length;
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = new Integer(i);
        }
        java.util.Arrays.sort(order, new java.util.Comparator() {
            public int compare(Object o1, Object o2) {
                Integer a = (Integer) o1;
                Integer b = (Integer) o2;
                return Double.compare(micro[b.intValue()], micro[a.intValue()]);
            }
        });
        // log10 of e_0..e_n, accumulated with the largest constants scaled out
        double[] e = new double[n + 1];
        e[0] = 1;
        double ref = (n > 0) ? micro[order[0].intValue()] : 0;
        for (int i = 0; i < n; i++) {
            double k = Math.pow(10, micro[i] - ref);
            for (int j = i + 1; j >= 1; j--) {
                e[j] += e[j - 1] * k;
            }
        }
        double[] macro = new double[n];
        for (int j = 1; j <= n; j++) {
            // the j-th protonation (highest constant first) goes to the j-th highest micro site
            macro[order[j - 1].intValue()] = Math.log10(e[j] / e[j - 1]) + ref;
        }
        return macro;
    }

    public double getpKa(int atom) {
        for (int i = 0; i < siteAtom.length; i++) {
            if (siteAtom[i] == atom) {
                return reportedpKa[i];
            }
        }
        return Double.NaN;
    }

    /** pKa of the atom if it is of the given type (ACIDIC -1, BASIC 1), NaN otherwise. */
    public double getpKa(int atom, int type) {
        return (getpKaType(atom) == type) ? getpKa(atom) : Double.NaN;
    }

    /** All pKa values of the atom of the given type, null if none. */
    public double[] getpKaSet(int atom, int type) {
        double p = getpKa(atom, type);
        return Double.isNaN(p) ? null : new double[] {p};
    }

    /** ACIDIC (-1), BASIC (1) or 0 for a non-ionizable atom. */
    public int getpKaType(int atom) {
        for (int i = 0; i < siteAtom.length; i++) {
            if (siteAtom[i] == atom) {
                return Double.isNaN(reportedpKa[i]) ? 0 : siteType[i];
            }
        }
        return 0;
    }

    /** The molecule with the sites in the given protonation states. */
    Molecule speciesOf(boolean[] protonated) {
        Molecule m = mol.cloneMolecule();
        for (int i = 0; i < siteAtom.length; i++) {
            int q = (siteType[i] == ACIDIC) ? (protonated[i] ? 0 : -1) : (protonated[i] ? 1 : 0);
            m.getAtom(siteAtom[i]).setCharge(q);
        }
        return m;
    }

    /** Protonation states of the sites at the pH: protonated where pKa > pH. */
    boolean[] majorState(double pH) {
        boolean[] s = new boolean[siteAtom.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = sitepKa[i] > pH;
        }
        return s;
    }

    /** Major microspecies of m at the pH (one protonation state per site). */
    public Molecule getMajorMicroSpecies(double pH, Molecule m) {
        setMolecule(m);
        return speciesOf(majorState(pH));
    }

    /** Enumerates the microspecies (nothing if there are more sites than maxIons). */
    public void calcMicroSpecies() {
        findSites();
        int n = overflow ? 0 : siteAtom.length;
        int count = overflow ? 0 : 1 << n;
        species = new Molecule[count];
        states = new boolean[count][n];
        for (int s = 0; s < count; s++) {
            for (int i = 0; i < n; i++) {
                states[s][i] = ((s >> i) & 1) != 0;
            }
            species[s] = speciesOf(states[s]);
        }
        distr = new double[count];
        sorted = new int[count];
        for (int s = 0; s < count; s++) {
            sorted[s] = s;
        }
    }

    private double[] distribution(double pH) {
        double[] d = new double[species.length];
        double max = 0;
        double[] lw = new double[species.length];
        for (int s = 0; s < species.length; s++) {
            for (int i = 0; i < states[s].length; i++) {
                if (states[s][i]) {
                    lw[s] += sitepKa[i] - pH;
                }
            }
            max = (s == 0) ? lw[s] : Math.max(max, lw[s]);
        }
        double sum = 0;
        for (int s = 0; s < d.length; s++) {
            d[s] = Math.pow(10, lw[s] - max);
            sum += d[s];
        }
        for (int s = 0; s < d.length; s++) {
            d[s] *= 100 / sum;
        }
        return d;
    }

    /** Distribution (%) of the microspecies at the pH, sorted by descending distribution. */
    public void calcMsDistribution(double pH) {
        distr = distribution(pH);
        Integer[] o = new Integer[distr.length];
        for (int i = 0; i < o.length; i++) {
            o[i] = new Integer(i);
        }
        java.util.Arrays.sort(o, new java.util.Comparator() {
            public int compare(Object o1, Object o2) {
                Integer a = (Integer) o1;
                Integer b = (Integer) o2;
                return Double.compare(distr[b.intValue()], distr[a.intValue()]);
            }
        });
        for (int i = 0; i < o.length; i++) {
            sorted[i] = o[i].intValue();
        }
    }

    public int getMicroSpeciesCount() {
        return species.length;
    }

    public Molecule getMicroSpecies(int i) {
        return species[i].cloneMolecule();
    }

    public Molecule getSortedMicroSpecies(int i) {
        return species[sorted[i]].cloneMolecule();
    }

    public double getSortedMsDistribution(int i) {
        return distr[sorted[i]];
    }

    /** The microspecies of the largest distribution at the last pH. */
    public Molecule getMainMicroSpecies() {
        return (species.length > 0) ? getSortedMicroSpecies(0) : mol.cloneMolecule();
    }

    /** pH points of the distribution. */
    public double[] getpH() {
        return pHs;
    }

    /** Distribution (%) of the microspecies over the pH points. */
    public double[] getMspH(int i) {
        return mspH[i];
    }

    public Molecule getMspHMolecule(int i) {
        return getMicroSpecies(i);
    }
}
