package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Generates the tautomers or the resonance structures of a molecule (Kekule form, implicit
 * hydrogens). A tautomer move takes a hydrogen from a donor D to an acceptor A along an
 * alternating path D-a1=a2-...=A (one of D and A a heteroatom) and swaps the bond orders on the
 * path. A resonance move shifts a charge along X-Y=Z to X=Y-Z; with charge separation also a
 * lone pair of a neutral N, O or S is given to a neighbouring double bond. The structures keep
 * the atom order of the input; they are listed in canonical order (tautomers: by descending
 * stability score, resonance structures: by ascending number of charged atoms; then by their
 * unique SMILES), so the first is the canonical one.
 */
public class Tautomerization {

    private Molecule mol;
    private boolean symmetryFiltering = true;
    private boolean resChargeCalc = false;
    private boolean resonantCalc = false;
    private boolean majorResonantCalc = false;
    private boolean takeDominants = false;
    private int maxSpecies = 200;
    private int pathLength = 4;
    private boolean criticalError = false;

    private Molecule[] forms = new Molecule[0];
    private double[] distribution = new double[0];

    public void setMolecule(Molecule m) {
        mol = m;
    }

    /** Merges forms that are equal up to symmetry (same unique SMILES). */
    public void setSymmetryFiltering(boolean b) {
        symmetryFiltering = b;
    }

    /** Allows charge separation in resonance structures. */
    public void setResChargeCalc(boolean b) {
        resChargeCalc = b;
    }

    /** Resonance structures instead of tautomers. */
    public void setResonantCalc(boolean b) {
        resonantCalc = b;
    }

    /** Keeps only the resonance structures with the fewest charged atoms. */
    public void setMajorResonantCalc(boolean b) {
        majorResonantCalc = b;
    }

    public void setMaxSpeciesCount(int n) {
        maxSpecies = n;
    }

    /** Keeps only the tautomers of at least 1 % distribution. */
    public void setTakeDominantTautomers(boolean b) {
        takeDominants = b;
    }

    /** Longest path (in bonds) a hydrogen may move along. */
    public void setTautomerPathLengthCriteria(int n) {
        pathLength = n;
    }

    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /** Generates the forms. */
    public void createDACouples() {
        Molecule start = mol.cloneMolecule();
        start.dearomatize();
        start.valenceCheck();
        criticalError = start.hasValenceError();
        ArrayList list = new ArrayList();
        ArrayList keys = new ArrayList();
        HashSet seen = new HashSet();
        if (!criticalError) {
            list.add(start);
            seen.add(key(start));
        }
        for (int p = 0; p < list.size() && list.size() < maxSpecies; p++) {
            Molecule m = (Molecule)list.get(p);
            ArrayList next = resonantCalc ? resonanceMoves(m) : tautomerMoves(m);
            for (int i = 0; i < next.size() && list.size() < maxSpecies; i++) {
                Molecule t = (Molecule)next.get(i);
                if (seen.add(key(t))) {
                    list.add(t);
                }
            }
        }
        int n = list.size();
        double[] score = new double[n];
        for (int i = 0; i < n; i++) {
            Molecule m = (Molecule)list.get(i);
            keys.add(m.toFormat("smiles:u"));
            score[i] = resonantCalc ? -chargedAtoms(m) : stability(m);
        }
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = new Integer(i);
        }
        java.util.Arrays.sort(order, new java.util.Comparator() {
            public int compare(Object o1, Object o2) {
                Integer a = (Integer) o1;
                Integer b = (Integer) o2;
                int c = Double.compare(score[b.intValue()], score[a.intValue()]);
                return (c != 0) ? c : ((String)keys.get(a.intValue()))
                    .compareTo((String)keys.get(b.intValue()));
            }
        });
        double sum = 0;
        double[] w = new double[n];
        for (int i = 0; i < n; i++) {
            w[i] = Math.exp(score[order[i].intValue()] - score[order[0].intValue()]);
            sum += w[i];
        }
        ArrayList kept = new ArrayList();
        ArrayList dist = new ArrayList();
        for (int i = 0; i < n; i++) {
            Molecule m = (Molecule)list.get(order[i].intValue());
            double d = 100 * w[i] / sum;
            boolean keep = resonantCalc
                ? !majorResonantCalc || score[order[i].intValue()] == score[order[0].intValue()]
                : !takeDominants || d >= 1;
            if (keep) {
                kept.add(m);
                dist.add(new Double(d));
            }
        }
        forms = new Molecule[kept.size()];
        kept.toArray(forms);
        distribution = new double[forms.length];
        double ds = 0;
        for (int i = 0; i < forms.length; i++) {
            ds += ((Double)dist.get(i)).doubleValue();
        }
        for (int i = 0; i < forms.length; i++) {
            distribution[i] = 100 * ((Double)dist.get(i)).doubleValue() / ds;
        }
    }

    private String key(Molecule m) {
        if (symmetryFiltering) {
            return m.toFormat("smiles:u");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m.getAtomCount(); i++) {
            sb.append(m.getAtom(i).getCharge()).append(',');
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            sb.append(m.getBond(i).getType());
        }
        return sb.toString();
    }

    private static boolean isHetero(MolAtom a) {
        int z = a.getAtno();
        return z == 7 || z == 8 || z == 16;
    }

    /** All tautomers one hydrogen move away from m. */
    private ArrayList tautomerMoves(Molecule m) {
        ArrayList res = new ArrayList();
        for (int d = 0; d < m.getAtomCount(); d++) {
            MolAtom da = m.getAtom(d);
            int z = da.getAtno();
            if ((z != 6 && !isHetero(da)) || da.getCharge() != 0 || da.getImplicitHcount() == 0) {
                continue;
            }
            MolBond[] path = new MolBond[pathLength];
            walk(m, da, da, path, 0, new HashSet(), res);
        }
        return res;
    }

    /** Extends an alternating path from the donor; at even length >= 2 the end is an acceptor. */
    private void walk(Molecule m, MolAtom donor, MolAtom a, MolBond[] path, int len,
                      HashSet visited, ArrayList res) {
        visited.add(a);
        if (len >= 2 && len % 2 == 0 && (isHetero(donor) || isHetero(a))
                && (a.getAtno() == 6 || isHetero(a)) && a.getCharge() == 0) {
            Molecule t = m.cloneMolecule();
            for (int i = 0; i < len; i++) {
                MolBond b = t.getBond(m.indexOf(path[i]));
                b.setType((i % 2 == 0) ? b.getType() + 1 : b.getType() - 1);
            }
            if (valid(t)) {
                res.add(t);
            }
        }
        if (len < path.length) {
            for (int k = 0; k < a.getBondCount(); k++) {
                MolBond b = a.getBond(k);
                MolAtom o = b.getOtherAtom(a);
                int want = (len % 2 == 0) ? 1 : 2;
                if (b.getType() == want && !visited.contains(o)) {
                    path[len] = b;
                    walk(m, donor, o, path, len + 1, visited, res);
                }
            }
        }
        visited.remove(a);
    }

    /** All resonance structures one charge or lone pair shift away from m. */
    private ArrayList resonanceMoves(Molecule m) {
        ArrayList res = new ArrayList();
        for (int x = 0; x < m.getAtomCount(); x++) {
            MolAtom xa = m.getAtom(x);
            int q = xa.getCharge();
            boolean anion = q < 0;
            boolean cation = q > 0 && xa.getAtno() == 6;
            boolean lonePair = resChargeCalc && q == 0 && isHetero(xa)
                && maxOrder(xa) == 1 && xa.getValence() < 4;
            if (!anion && !cation && !lonePair) {
                continue;
            }
            for (int k = 0; k < xa.getBondCount(); k++) {
                MolBond xy = xa.getBond(k);
                if (xy.getType() != 1) {
                    continue;
                }
                MolAtom ya = xy.getOtherAtom(xa);
                for (int l = 0; l < ya.getBondCount(); l++) {
                    MolBond yz = ya.getBond(l);
                    if (yz == xy || yz.getType() != 2) {
                        continue;
                    }
                    Molecule t = m.cloneMolecule();
                    MolAtom tx = t.getAtom(x);
                    MolAtom tz = t.getAtom(m.indexOf(yz.getOtherAtom(ya)));
                    t.getBond(m.indexOf(xy)).setType(2);
                    t.getBond(m.indexOf(yz)).setType(1);
                    int shift = cation ? 1 : -1;
                    tx.setCharge(tx.getCharge() - shift);
                    tz.setCharge(tz.getCharge() + shift);
                    if (valid(t)) {
                        res.add(t);
                    }
                }
            }
        }
        return res;
    }

    private static int maxOrder(MolAtom a) {
        int o = 0;
        for (int k = 0; k < a.getBondCount(); k++) {
            o = Math.max(o, a.getBond(k).getType());
        }
        return o;
    }

    /** No valence error and no cumulated double bonds on carbon. */
    private static boolean valid(Molecule t) {
        t.valenceCheck();
        if (t.hasValenceError()) {
            return false;
        }
        for (int i = 0; i < t.getAtomCount(); i++) {
            MolAtom a = t.getAtom(i);
            int d = 0;
            for (int k = 0; k < a.getBondCount(); k++) {
                d += (a.getBond(k).getType() == 2) ? 1 : 0;
            }
            if (d > 1 && a.getAtno() == 6) {
                return false;
            }
        }
        return true;
    }

    private static int chargedAtoms(Molecule m) {
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getCharge() != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Stability score of a tautomer: 1 per aromatic atom, 2 per C=O or C=S, 1 per C=N double
     * bond.
     */
    private static double stability(Molecule m) {
        Molecule a = m.cloneMolecule();
        a.aromatize();
        double s = 0;
        for (int i = 0; i < a.getAtomCount(); i++) {
            if (a.getAtom(i).hasAromaticBond()) {
                s += 1;
            }
        }
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (b.getType() != 2) {
                continue;
            }
            int z1 = b.getAtom1().getAtno(), z2 = b.getAtom2().getAtno();
            if ((z1 == 6 && (z2 == 8 || z2 == 16)) || (z2 == 6 && (z1 == 8 || z1 == 16))) {
                s += 2;
            } else if ((z1 == 6 && z2 == 7) || (z1 == 7 && z2 == 6)) {
                s += 1;
            }
        }
        return s;
    }

    public int getTCount() {
        return forms.length;
    }

    /** A copy of the i-th form. */
    public Molecule getTMolecule(int i) {
        return forms[i].cloneMolecule();
    }

    /** Distribution (%) of the i-th tautomer estimated from the stability scores. */
    public double getTauDistribution(int i) {
        return distribution[i];
    }

    /** Main group number (1-8) of an element, 0 for other elements. */
    public int getGroupNumber(int atno) {
        int c = MolAtom.getColumn(atno);
        return (c <= 2) ? c : (c >= 13) ? c - 10 : 0;
    }

    public boolean isOddNumber(int n) {
        return n % 2 != 0;
    }
}
