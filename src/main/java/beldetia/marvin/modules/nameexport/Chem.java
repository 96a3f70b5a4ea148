package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Naming tables: numerical prefixes, element prefixes, seniorities and valences.
 */
class Chem {
    /** Ending of a substituent by the order of the bond to its parent. */
    static final String[] substituentEnding = {"", "yl", "ylidene", "ylidyne", "yl"};

    private static final String[] UNITS = {"", "hen", "do", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona"};
    private static final String[] TENS = {"", "deca", "icosa", "triaconta", "tetraconta", "pentaconta",
        "hexaconta", "heptaconta", "octaconta", "nonaconta"};
    private static final String[] HUNDREDS = {"", "hecta", "dicta", "tricta", "tetracta", "pentacta",
        "hexacta", "heptacta", "octacta", "nonacta"};
    private static final String[] ALKANES = {"", "methane", "ethane", "propane", "butane"};

    /**
     * Elements with replacement ("a") prefixes, in seniority order (most senior first); the
     * ones up to Tl may also stand in Hantzsch-Widman names. STEMS gives the hydride stem.
     */
    private static final int[] ATNOS = {9, 17, 35, 53, 8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 80};
    private static final String[] PREFIXES = {"fluora", "chlora", "broma", "ioda", "oxa", "thia", "selena", "tellura",
        "aza", "phospha", "arsa", "stiba", "bisma", "sila", "germa", "stanna", "plumba", "bora", "aluma", "galla",
        "inda", "thalla", "mercura"};
    private static final String[] STEMS = {null, null, null, null, "oxida", "sulfa", "sela", "tella",
        "aza", "phospha", "arsa", "stiba", "bismutha", "sila", "germa", "stanna", "plumba", "bora", "aluma", "galla",
        "inda", "thalla", null};
    /** Parent hydride seniority: N > P > As > Sb > Bi > Si > Ge > Sn > Pb > B > Al > Ga > In > Tl > O > S > Se > Te. */
    private static final int[] PARENT = {7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 8, 16, 34, 52};

    /** Numerical term: 11 "undeca", 21 "henicosa", 100 "hecta". */
    static String numeral(int n) {
        if (n == 1)
            return "mono";
        if (n == 2)
            return "di";
        if (n == 11)
            return "undeca";
        int u = n % 10, t = n / 10 % 10, h = n / 100 % 10;
        String units = UNITS[u];
        if (u == 1 && n < 10)
            units = "mono";
        if (u == 2 && n < 10)
            units = "di";
        String s = units + TENS[t] + HUNDREDS[h];
        // "icosa" loses its initial i after a vowel: docosa, tricosa
        return s.replace("aicosa", "acosa").replace("oicosa", "ocosa").replace("iicosa", "icosa");
    }

    /** Multiplying prefix of simple substituents; 1 gives "". */
    static String diMultiplier(int n) {
        return n == 1 ? "" : n == 3 ? "tri" : numeral(n);
    }

    /** Multiplying prefix of ring assemblies and cyclo names: bi, tri, tetra. */
    static String multiplier(int n) {
        return n == 2 ? "bi" : diMultiplier(n);
    }

    /** Multiplying prefix of complex substituents: bis, tris, tetrakis. */
    static String complexMultiplier(int n) {
        return n == 2 ? "bis" : n == 3 ? "tris" : numeral(n) + "kis";
    }

    /** Multiplying prefix of heteroatoms and spiro unions. */
    static String greek(int n) {
        return diMultiplier(n);
    }

    static String carbonChainName(int n) {
        return n < ALKANES.length ? ALKANES[n] : numeral(n) + "ne";
    }

    static String aPrefixForAtom(int atno) {
        return aPrefixForAtom(atno, false, true);
    }

    static String aPrefixForAtom(int atno, boolean ringPrefix) {
        return aPrefixForAtom(atno, ringPrefix, true);
    }

    /**
     * @param ringPrefix only prefixes allowed in Hantzsch-Widman names
     * @param fallback an element without a prefix gets its name with "a"; otherwise null
     */
    static String aPrefixForAtom(int atno, boolean ringPrefix, boolean fallback) {
        int i = index(atno, ATNOS);
        if (i >= 0 && !(ringPrefix && (i < 4 || atno == 80)))
            return PREFIXES[i];
        return fallback ? PeriodicSystem.getName(atno).toLowerCase() + "a" : null;
    }

    /** Stem of the homogeneous hydride (aza gives triazane); null if the element has none. */
    static String aSuffixForAtom(int atno) {
        int i = index(atno, ATNOS);
        return i < 0 ? null : STEMS[i];
    }

    private static int index(int atno, int[] table) {
        for (int i = 0; i < table.length; i++)
            if (table[i] == atno)
                return i;
        return -1;
    }

    /** Free valence ending: 1 yl, 2 ylidene, 3 ylidyne. */
    static String ylSuffix(int n) {
        return substituentEnding[Math.min(n, 3)];
    }

    /** Replacement prefix seniority, F highest; 0 for carbon and others. */
    static int seniority(int atno) {
        int i = index(atno, ATNOS);
        return i < 0 ? 0 : ATNOS.length - i;
    }

    /** Parent hydride seniority, N highest; 0 for carbon and others. */
    static int parentSeniority(int atno) {
        int i = index(atno, PARENT);
        return i < 0 ? 0 : PARENT.length - i;
    }

    static int standardValence(int atno) {
        if (atno == 1)
            return 1;
        switch (PeriodicSystem.getColumn(atno)) {
            case 2: case 12: return 2;
            case 13: case 15: return 3;
            case 14: return 4;
            case 16: return 2;
            case 17: return 1;
            default: return 0;
        }
    }

    /** Bonding number: bond orders plus hydrogens. */
    static int getRealValence(MolAtom a) {
        return a.getValence();
    }

    /** Neutral non-radical atom whose bonding number differs from the standard one (lambda). */
    static boolean hasNonStandardBondingNumber(MolAtom a) {
        return a.getCharge() == 0 && !isRadical(a) && getRealValence(a) != standardValence(a.getAtno());
    }

    static int getHCount(MolAtom a) {
        return a.getImplicitHcount() + a.getExplicitHcount();
    }

    static boolean isHalogen(MolAtom a) {
        int atno = a.getAtno();
        return atno == 9 || atno == 17 || atno == 35 || atno == 53 || atno == 85;
    }

    /** Neutral chalcogen with two single bonds (ether, sulfide, selenide, telluride). */
    static boolean isEtherAnalog(MolAtom a) {
        int atno = a.getAtno();
        if (atno != 8 && atno != 16 && atno != 34 && atno != 52 || a.getCharge() != 0 || a.getEdgeCount() != 2)
            return false;
        for (int i = a.getBondCount(); --i >= 0;)
            if (a.getBond(i).getType() != 1)
                return false;
        return true;
    }

    static boolean isRadical(MolAtom a) {
        return a.getRadicalCount() > 0;
    }

    static boolean isRealRadical(MolAtom a) {
        return a != null && isRadical(a);
    }

    /** Free valences of the atom; with original, of its source atom. */
    static int radicalCount(MolAtom a, boolean original) {
        return (original ? SubmoleculeBuilder.originalAtom(a) : a).getRadicalCount();
    }

    /**
     * Free valences; with fromValence, of a neutral atom they are what it lacks of its standard
     * valence ([NH]R has one).
     */
    static int effectiveRadicalCount(MolAtom a, boolean fromValence) {
        if (!fromValence || a.getCharge() != 0)
            return a.getRadicalCount();
        return Math.max(0, standardValence(a.getAtno()) - a.getValence());
    }

    /**
     * 0 neutral, 1 "ium" (hydron added), 2 "ide" (hydron removed), 3 "ylium" (hydride removed),
     * 4 "uide" (hydride added), 5 "ium" and "ylium" together.
     */
    static int getIonicType(MolAtom a) {
        int charge = a.getCharge();
        if (charge == 0)
            return 0;
        int d = getRealValence(a) - standardValence(a.getAtno());
        if (charge > 0)
            return d > 0 ? 1 : d < 0 ? 3 : charge == 2 ? 5 : 1;
        return d > 0 ? 4 : 2;
    }

    /**
     * The cumulative suffix of a charged atom, null for neutral ones. The literals are compared
     * with ==.
     * @param fromLocal the bonding number is taken from local instead of org
     * @param singleUnit one unit of charge is named, never "ium+ylium"
     */
    static String suffix(MolAtom org, MolAtom local, boolean fromLocal, boolean singleUnit) {
        MolAtom a = fromLocal ? local : org;
        switch (org.getCharge() == a.getCharge() ? getIonicType(a) : getIonicType(org)) {
            case 1: return "ium";
            case 2: return "ide";
            case 3: return "ylium";
            case 4: return "uide";
            case 5: return singleUnit ? "ium" : "ium+ylium";
            default: return null;
        }
    }

    /** Descriptor code of an atom parity: R (128) is 2, S (256) is 3. */
    static int chiralStereoConstant(int chirality) {
        return chirality == 128 ? 2 : 3;
    }

    /** 0 Z, 1 E, 2 R, 3 S. */
    static String stereoDescriptorString(int code) {
        return "ZERS".substring(code, code + 1);
    }
}
