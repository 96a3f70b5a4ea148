/*
 * Parses a fixed text table of element data once, in the static initializer, into parallel
 * package-level arrays indexed by atomic number, and answers look-ups between numbers, symbols and
 * names, plus period and group positions. The arrays are filled during class initialization, so
 * they are complete before any method here can run. Pseudo atoms are kept apart, in two small
 * parallel arrays that getSymbol and numOf search linearly. getColumn builds on getRow, deriving
 * the group from how far the atomic number lies past the first element of its period.
 */
package beldetia.struc;

/**
 * Element data for atomic numbers 1 to 109 and the symbols of the pseudo atoms. MolAtom reads the
 * package-level arrays; the public methods are the look-ups callers use by name.
 */
public final class PeriodicSystem {
    /**
     * One row per element: symbol, name, standard atomic weight (for elements without stable
     * isotopes the mass of the conventional isotope), Pauling electronegativity in tenths (0: no
     * value), single-bond covalent radius in angstroms, oxidation states (the most common first, 0:
     * none), and the exact masses of the listed isotopes, the most abundant (or longest-lived)
     * first. The mass number of an isotope is its exact mass rounded.
     */
    private static final String[] TABLE = {
        "H Hydrogen 1.00794 21 0.32 1,-1 1.007825032 2.014101778 3.016049278",
        "He Helium 4.0026 0 0.93 0 4.002603254 3.016029319",
        "Li Lithium 6.94004 10 1.23 1 7.01600455 6.015122795",
        "Be Beryllium 9.01218 15 0.9 2 9.0121822",
        "B Boron 10.81103 20 0.82 3 11.0093054 10.012937",
        "C Carbon 12.01074 25 0.77 4,2,-4 12 11.0114336 13.00335484 14.00324199",
        "N Nitrogen 14.0067 30 0.75 -3,3,5,4,2 14.003074 13.00573861 15.0001089",
        "O Oxygen 15.9994 35 0.73 -2 15.99491462 15.0030656 16.9991317 17.999161",
        "F Fluorine 18.9984 40 0.72 -1 18.99840322 18.000938",
        "Ne Neon 20.18005 0 0.71 0 19.99244018 20.99384668 21.99138511",
        "Na Sodium 22.98977 9 1.54 1 22.98976928",
        "Mg Magnesium 24.30505 12 1.36 2 23.9850417 24.98583692 25.98259293",
        "Al Aluminium 26.98154 15 1.18 3 26.98153863",
        "Si Silicon 28.08538 18 1.11 4,-4 27.97692653 28.9764947 29.97377017",
        "P Phosphorus 30.97376 21 1.06 -3,3,5 30.97376163 31.97390727 32.9717255",
        "S Sulfur 32.06608 25 1.02 -2,2,4,6 31.972071 32.97145876 33.9678669 34.96903216 35.96708076",
        "Cl Chlorine 35.45294 30 0.99 -1,1,3,5,7 34.96885268 35.96830698 36.96590259",
        "Ar Argon 39.94768 0 0.98 0 39.96238312 35.96754511 37.9627324",
        "K Potassium 39.0983 8 2.03 1 38.96370668 39.96399848 40.96182576",
        "Ca Calcium 40.07802 10 1.74 2 39.96259098 41.95861801 42.9587666 43.9554818 45.9536926 47.952534",
        "Sc Scandium 44.95591 13 1.44 3 44.9559119",
        "Ti Titanium 47.86675 15 1.32 4,3,2 47.9479463 45.9526316 46.9517631 48.94787 49.9447912",
        "V Vanadium 50.94147 16 1.22 5,4,3,2 50.9439595 49.9471585",
        "Cr Chromium 51.99613 16 1.18 3,2,6 51.9405075 49.9460442 52.9406494 53.9388804",
        "Mn Manganese 54.93805 15 1.17 2,3,4,6,7 54.9380451",
        "Fe Iron 55.84515 18 1.17 3,2 55.9349375 53.9396105 56.935394 57.9332756",
        "Co Cobalt 58.93319 18 1.16 2,3 58.933195",
        "Ni Nickel 58.69335 18 1.15 2,3 57.9353429 59.9307864 60.931056 61.9283451 63.927966",
        "Cu Copper 63.54564 19 1.17 2,1 62.9295975 64.9277895",
        "Zn Zinc 65.39556 16 1.25 2 63.9291422 65.9260334 66.9271273 67.9248442 69.9253193",
        "Ga Gallium 69.72307 16 1.26 3 68.9255736 70.9247013",
        "Ge Germanium 72.61276 18 1.22 4,2 73.9211778 69.9242474 71.9220758 72.9234589 75.9214026",
        "As Arsenic 74.9216 20 1.2 3,5,-3 74.9215965",
        "Se Selenium 78.95939 24 1.16 -2,4,6 79.9165213 73.9224764 75.9192136 76.919914 77.9173091 81.9166994",
        "Br Bromine 79.90353 28 1.14 -1,1,5 78.9183371 80.9162906",
        "Kr Krypton 83.79932 0 1.12 2 83.911507 77.9203648 79.916379 81.9134836 82.914136 85.91061073",
        "Rb Rubidium 85.46766 8 2.16 1 84.91178974 86.90918053",
        "Sr Strontium 87.61664 10 1.91 2 87.9056121 83.913425 85.9092602 86.9088771",
        "Y Yttrium 88.90585 12 1.62 3 88.9058483",
        "Zr Zirconium 91.22365 14 1.45 4 89.9047044 90.9056458 91.9050408 93.9063152 95.9082734",
        "Nb Niobium 92.90638 16 1.34 5,3 92.9063781",
        "Mo Molybdenum 95.93129 18 1.3 6,5,4,3,2 97.9054082 91.906811 93.9050883 94.9058421 95.9046795 96.9060215 99.907477",
        "Tc Technetium 97.90722 19 1.27 7,4,6 97.907216 98.9062547",
        "Ru Ruthenium 101.06495 22 1.25 3,4,2,6,8 101.9043493 95.907598 97.905287 98.9059393 99.9042195 100.9055821 103.905433",
        "Rh Rhodium 102.9055 22 1.25 3,4,2 102.905504",
        "Pd Palladium 106.41533 22 1.28 2,4 105.903486 101.905609 103.904036 104.905085 107.903892 109.905153",
        "Ag Silver 107.86815 19 1.34 1 106.905097 108.904752",
        "Cd Cadmium 112.41155 17 1.48 2 113.9033585 105.906459 107.904184 109.9030021 110.9041781 111.9027578 112.9044017 115.904756",
        "In Indium 114.81809 17 1.44 3,1 114.903878 112.904058",
        "Sn Tin 118.71011 18 1.41 4,2 119.9021947 111.904818 113.902779 114.903342 115.901741 116.902952 117.901603 118.903308 121.903439 123.9052739",
        "Sb Antimony 121.75979 19 1.4 3,5,-3 120.9038157 122.904214",
        "Te Tellurium 127.60313 21 1.36 -2,4,6 129.9062244 119.90402 121.9030439 122.90427 123.9028179 124.9044307 125.9033117 127.9044631",
        "I Iodine 126.90447 25 1.33 -1,1,5,7 126.904473 122.905589 123.9062099 124.9046302 130.9061246",
        "Xe Xenon 131.29248 0 1.31 2,4,6 131.9041535 123.905893 125.904274 127.9035313 128.9047794 129.903508 130.9050824 133.9053945 135.907219",
        "Cs Caesium 132.90545 7 2.35 1 132.9054519",
        "Ba Barium 137.32689 9 1.98 2 137.9052472 129.9063208 131.9050613 133.9045084 134.9056886 135.9045759 136.9058274",
        "La Lanthanum 138.90545 11 1.69 3 138.9063533 137.907112",
        "Ce Cerium 140.11573 11 1.5 3,4 139.9054387 135.907172 137.905991 141.909244",
        "Pr Praseodymium 140.90765 11 1.5 3,4 140.9076528",
        "Nd Neodymium 144.23613 11 1.5 3 141.9077233 142.9098143 143.9100873 144.9125736 145.9131169 147.916893 149.920891",
        "Pm Promethium 144.91275 11 1.5 3 144.912749 146.9151385",
        "Sm Samarium 150.36635 11 1.5 3,2 151.9197324 143.911999 146.9148979 147.9148227 148.9171847 149.9172755 153.9222093",
        "Eu Europium 151.96437 11 1.5 3,2 152.9212303 150.9198502",
        "Gd Gadolinium 157.25212 11 1.5 3 157.9241039 151.919791 153.9208656 154.922622 155.9221227 156.9239601 159.9270541",
        "Tb Terbium 158.92535 11 1.5 3,4 158.9253468",
        "Dy Dysprosium 162.49703 11 1.5 3 163.9291748 155.924283 157.924409 159.9251975 160.9269334 161.9267984 162.9287312",
        "Ho Holmium 164.93032 11 1.5 3 164.9303221",
        "Er Erbium 167.2563 11 1.5 3 165.9302931 161.928778 163.9292 166.9320482 167.9323702 169.9354643",
        "Tm Thulium 168.93421 11 1.5 3,2 168.9342133",
        "Yb Ytterbium 173.0377 11 1.5 3,2 173.9388621 167.933897 169.9347618 170.9363258 171.9363815 172.9382108 175.9425717",
        "Lu Lutetium 174.96672 12 1.6 3 174.9407718 175.9426863",
        "Hf Hafnium 178.48497 13 1.44 4 179.94655 173.940046 175.9414086 176.9432207 177.9436988 178.9458161",
        "Ta Tantalum 180.94788 15 1.34 5 180.9479958 179.9474648",
        "W Tungsten 183.84178 17 1.3 6,5,4,3,2 183.9509312 179.946704 181.9482042 182.950223 185.9543641",
        "Re Rhenium 186.20671 19 1.28 7,6,4,2,-1 186.9557531 184.952955",
        "Os Osmium 190.22486 22 1.26 4,2,3,6,8 191.9614807 183.9524891 185.9538382 186.9557505 187.9558382 188.9581475 189.958447",
        "Ir Iridium 192.21606 22 1.27 4,3,2,6 192.9629264 190.960594",
        "Pt Platinum 195.07781 22 1.3 4,2 194.9647911 189.959932 191.961038 193.9626803 195.9649515 197.967893",
        "Au Gold 196.96657 24 1.34 3,1 196.9665687",
        "Hg Mercury 200.59917 19 1.49 2,1 201.970643 195.965833 197.966769 198.9682799 199.968326 200.9703023 203.9734939",
        "Tl Thallium 204.38333 18 1.48 1,3 204.9744275 202.9723442",
        "Pb Lead 207.21691 18 1.47 2,4 207.9766521 203.9730436 205.9744653 206.9758969",
        "Bi Bismuth 208.9804 19 1.46 3,5 208.9803987",
        "Po Polonium 208.98243 20 1.5 2,4 208.9824304 209.9828737",
        "At Astatine 209.98715 22 1.5 -1,1,3,5,7 209.987148",
        "Rn Radon 222.01758 0 1.5 0 222.0175777",
        "Fr Francium 223.01974 7 1.5 1 223.0197359",
        "Ra Radium 226.02541 9 1.5 2 226.0254098 223.0185022",
        "Ac Actinium 227.02775 11 1.5 3 227.0277521",
        "Th Thorium 232.03806 13 1.5 4 232.0380553",
        "Pa Protactinium 231.03588 15 1.5 5,4 231.035884",
        "U Uranium 238.02892 17 1.5 6,5,4,3 238.0507882 233.0396352 234.0409521 235.0439299",
        "Np Neptunium 237.04817 13 1.5 5,6,4,3 237.0481734",
        "Pu Plutonium 244.0642 13 1.5 4,6,5,3 244.064204 239.0521634",
        "Am Americium 243.06138 13 1.5 3,6,5,4 243.0613811 241.0568291",
        "Cm Curium 247.07035 13 1.5 3 247.070354",
        "Bk Berkelium 247.07031 13 1.5 3,4 247.070307",
        "Cf Californium 251.07959 13 1.5 3 251.079587",
        "Es Einsteinium 252.08298 13 1.5 3 252.08298",
        "Fm Fermium 257.0951 13 1.5 3 257.095105",
        "Md Mendelevium 258.09843 13 1.5 3,2 258.098431",
        "No Nobelium 259.10103 13 1.5 2,3 259.10103",
        "Lr Lawrencium 262.10963 0 1.5 3 262.10963",
        "Rf Rutherfordium 267.12153 0 1.5 0 267.12153",
        "Db Dubnium 268.12545 0 1.5 0 268.12545",
        "Sg Seaborgium 271.13347 0 1.5 0 271.13347",
        "Bh Bohrium 272.13803 0 1.5 0 272.13803",
        "Hs Hassium 270.13465 0 1.5 0 270.13465",
        "Mt Meitnerium 276.15116 0 1.5 0 276.15116",
    };

    /** Pseudo atoms: atom list (238 is the NOT list), lone pair, any, hetero, R-group, star. */
    private static final int[] PSEUDO_NUMS = { 110, 111, 112, 113, 115, 117 };
    /**
     * Parallel to PSEUDO_NUMS: the symbol at index i belongs to the number at the same index, so
     * both arrays must be edited together and keep equal lengths.
     */
    private static final String[] PSEUDO_SYMBOLS = { "L", "LP", "A", "Q", "R", "*" };

    /**
     * Derived from the table length, so appending a row to TABLE extends every valid range checked
     * below (1 to ELEMENT_COUNT) without other changes.
     */
    static final int ELEMENT_COUNT = TABLE.length;
    /**
     * Each array gets one extra slot so that the atomic number is the index directly; slot 0 is
     * never filled and keeps its default (null or 0).
     */
    static final String[] SYMBOLS = new String[ELEMENT_COUNT + 1];
    static final String[] NAMES = new String[ELEMENT_COUNT + 1];
    static final double[] MASSES = new double[ELEMENT_COUNT + 1];
    static final int[] ELECTRONEG = new int[ELEMENT_COUNT + 1];
    static final double[] COVALENT_RADII = new double[ELEMENT_COUNT + 1];
    static final int[][] OXSTATES = new int[ELEMENT_COUNT + 1][];
    static final double[][] ISOTOPE_MASSES = new double[ELEMENT_COUNT + 1][];

    static {
        // Row z - 1 of TABLE holds element z, so the table order must follow atomic number with no
        // gaps.
        for (int z = 1; z <= ELEMENT_COUNT; ++z) {
            // Fields are separated by single spaces; the first six are fixed (symbol, name,
            // weight, electronegativity, radius, oxidation states) and every field after them is
            // an isotope mass.
            String[] f = TABLE[z - 1].split(" ");
            SYMBOLS[z] = f[0];
            NAMES[z] = f[1];
            MASSES[z] = Double.parseDouble(f[2]);
            ELECTRONEG[z] = Integer.parseInt(f[3]);
            COVALENT_RADII[z] = Double.parseDouble(f[4]);
            // Oxidation states are comma separated, e.g. "4,2,-4" for carbon gives {4, 2, -4}.
            String[] ox = f[5].split(",");
            // The single value "0" means no states: split still yields one token, so the length is
            // forced to 0 and helium ends up with an empty array rather than {0}.
            OXSTATES[z] = new int[f[5].equals("0") ? 0 : ox.length];
            for (int i = 0; i < OXSTATES[z].length; ++i)
                OXSTATES[z][i] = Integer.parseInt(ox[i]);
            // The isotope count is whatever remains after the six fixed fields; for helium's row
            // that is two masses, for carbon's four, where "12" parses as 12.0.
            ISOTOPE_MASSES[z] = new double[f.length - 6];
            for (int i = 6; i < f.length; ++i)
                ISOTOPE_MASSES[z][i - 6] = Double.parseDouble(f[i]);
        }
    }

    /**
     * Private so the class is only used through its static members.
     */
    private PeriodicSystem() {
    }

    /** Element or pseudo atom symbol; "?" for an unknown number. */
    public static String getSymbol(int atno) {
        // Real elements are answered straight from the array before any pseudo atom handling.
        if (atno >= 1 && atno <= ELEMENT_COUNT)
            return SYMBOLS[atno];
        // Only the low 7 bits are compared against 110, so 238 (238 & 0x7f = 110) is folded onto
        // 110 and also yields "L"; all other numbers are matched as given.
        int n = (atno & 0x7f) == 110 ? 110 : atno;
        for (int i = 0; i < PSEUDO_NUMS.length; ++i)
            if (PSEUDO_NUMS[i] == n)
                return PSEUDO_SYMBOLS[i];
        // Reached for 0, for numbers above the pseudo range and for any number in neither list.
        return "?";
    }

    /** English element name; the symbol for pseudo atoms. */
    public static String getName(int atno) {
        // Outside the element range this defers to getSymbol, so an unknown number gives "?" as
        // its name too.
        return atno >= 1 && atno <= ELEMENT_COUNT ? NAMES[atno] : getSymbol(atno);
    }

    /**
     * Atomic number of an element or pseudo atom symbol, 0 if unknown. "D" and "T" are hydrogen.
     */
    static int numOf(String symbol) {
        // A null symbol is treated like an unknown one instead of failing in equals.
        if (symbol == null)
            return 0;
        // Comparison is exact and case sensitive, so "Fe" gives 26 but "fe" or "FE" gives 0.
        for (int z = 1; z <= ELEMENT_COUNT; ++z)
            if (SYMBOLS[z].equals(symbol))
                return z;
        // Checked only after the element scan; "D" and "T" appear in no table, so they map to 1
        // and the isotope is not kept.
        if (symbol.equals("D") || symbol.equals("T"))
            return 1;
        // Pseudo symbols come last; none equals an element symbol, so the order of the scans does
        // not change results.
        for (int i = 0; i < PSEUDO_SYMBOLS.length; ++i)
            if (PSEUDO_SYMBOLS[i].equals(symbol))
                return PSEUDO_NUMS[i];
        // Zero doubles as the unknown marker because no element or pseudo atom has that number.
        return 0;
    }

    /** Period (row) 1 to 7 of an element, 0 for other numbers. */
    static int getRow(int atno) {
        // Pseudo atom numbers and 0 fall outside this range and get row 0.
        if (atno < 1 || atno > ELEMENT_COUNT)
            return 0;
        // Each bound is the atomic number of the last element of a period, e.g. 26 is above 18 and
        // at most 36, so iron is in row 4; everything above 86 up to ELEMENT_COUNT is row 7.
        return atno <= 2 ? 1 : atno <= 10 ? 2 : atno <= 18 ? 3 : atno <= 36 ? 4 : atno <= 54 ? 5
                : atno <= 86 ? 6 : 7;
    }

    /**
     * Group 1 to 18 of an element; lanthanides and actinides are in group 3. 0 for other numbers.
     */
    public static int getColumn(int atno) {
        // A row of 0 means the number is not an element, and that is passed on as group 0.
        int row = getRow(atno);
        if (row == 0)
            return 0;
        // Period 1 has only two elements, placed at the two ends: hydrogen in group 1, helium in
        // group 18.
        if (row == 1)
            return atno == 1 ? 1 : 18;
        // The atomic number of the first element (group 1) of each period from 2 to 7, so k is the
        // zero-based position within the period.
        int first = row == 2 ? 3 : row == 3 ? 11 : row == 4 ? 19 : row == 5 ? 37 : row == 6 ? 55 : 87;
        int k = atno - first;
        // Periods 2 and 3 have a gap of ten groups after group 2: boron is k = 2, giving 13, and
        // neon k = 7, giving 18.
        if (row <= 3)
            return k < 2 ? k + 1 : k + 11;
        // Periods 6 and 7 hold fifteen elements at k = 2 to 16, from lanthanum to lutetium and
        // actinium to lawrencium, all placed in group 3.
        if (row >= 6) {
            if (k >= 2 && k <= 16)
                return 3;
            // Elements after that block move back by the 14 extra positions: hafnium is k = 72 -
            // 55 = 17, becoming 3, so group 4; radon is k = 31, becoming 17, so group 18.
            if (k > 16)
                k -= 14;
        }
        // Periods 4 and 5 fill all 18 groups in order, e.g. iron is k = 26 - 19 = 7, so group 8.
        return k + 1;
    }
}
