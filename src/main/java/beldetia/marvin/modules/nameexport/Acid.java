/*
 * Acid matches an acid group pattern against a molecule and builds the acid, ion, ester or
 * acyl-halide name from what it matched. The constructor turns hydroxy query atoms into list
 * atoms, so halogens, carbon and nitrogen can match there. During matching, checkMatchedAtom
 * records each atom found at such a position in ohs and may switch the names to halide or ion
 * forms, and checkSubstitutedAtom may switch them to ester forms. isAcceptable runs last: it
 * rejects some combinations and composes the final suffix. setMolecule must come before matching,
 * because makeHalide relies on inChain.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

class Acid extends GroupDictionary.Structure implements Cloneable {
    /**
     * Atom count of the whole molecule, set by setMolecule. makeHalide subtracts atoms that belong
     * to the matched group but are absent from the query, so inChain can compare it with the query
     * size.
     */
    int wholeLength;

    /**
     * Elements allowed in place of a hydroxy oxygen: O, Br, Cl, F, I, C and N.
     */
    private static final int[] O_OR_REPLACEMENT = {8, 35, 17, 9, 53, 6, 7};

    private boolean notEster;
    private boolean halide = false;
    private IntVector ohs;
    private int charge;
    private int hydrogen = 0;
    private boolean namesChanged = false;
    
    /**
     * Each chain is a series of (bond type, atomic number) pairs that findChain follows from a
     * nitrogen; for example, azide is N=N followed by a triple bond to N.
     */
    private static final int[] CHAIN_azide = {2,7,3,7};
    private static final int[] CHAIN_isocyanide = {2,6};
    private static final int[] CHAIN_isotellurocyanate = {2,6,2,52};
    private static final int[] CHAIN_isoselenocyanate = {2,6,2,34};
    private static final int[] CHAIN_isothiocyanate = {2,6,2,16};
    private static final int[] CHAIN_isocyanate = {2,6,2,8};

    /**
     * These codes are negative so they cannot clash with atomic numbers; addOH and suffix handle
     * them just like element numbers.
     */
    private static final int AZIDE = -6;
    private static final int ISOCYANIDE = -5;
    private static final int ISOTELLUROCYANATE = -4;
    private static final int ISOSELENOCYANATE = -3;
    private static final int ISOTHIOCYANATE = -2;
    private static final int ISOCYANATE = -1;
    
    Acid(int cycleBitmap, int order, String suffix1, String suffix4, String pattern) {
        super(7, cycleBitmap, order, suffix1, suffix4, pattern);
        ignoreCharge = true;
        ignoreQueryProperties = true;
        // Only patterns that contain a double or triple bond get hydroxy positions that accept
        // halides.
        if (pattern.indexOf('=') != -1 || pattern.indexOf('#') != -1) {
            updateQueryForHalides();
        }
    }

    
    void setMolecule(Molecule mol) {
        wholeLength = mol.getAtomCount();
    }


    boolean inChain() {
        return wholeLength > query.getAtomCount();
    }


    void updateQueryForHalides() {
        int n = query.getAtomCount();
        // Pre-decrement with > 0 goes from the last atom down to index 1, so the query's first
        // atom is never converted.
        while (--n > 0) {
            MolAtom atom = query.getAtom(n);
            if (atom.getAtno()==8 && atom.getQPropAsInt("H")==1) {
                // isOH recognises atomic number 110 as a converted hydroxy position.
                atom.setAtno(110);
                atom.setList(O_OR_REPLACEMENT);
                atom.setQProp("H", null);
            }
        }
    }


    /**
     * Returns this so it can be chained; isAcceptable then rejects an ester (suffix1 9) that still
     * has hydrogen on a hydroxy position.
     */
    Acid notEster() {
        notEster = true;
        return this;
    }

    
    boolean canHaveSubstituents() {
        return !halide;
    }


    public Object clone() throws CloneNotSupportedException {
        Acid clone = (Acid)super.clone();
        // Each clone gets its own empty ohs, so groups recorded for one match do not show up in
        // another.
        clone.ohs = new IntVector();
        return clone;
    }


    /**
     * Any atom other than oxygen turns the group into a halide; makeHalide ignores every call
     * after the first.
     */
    private boolean addOH(int atno) {
        ohs.addElement(atno);
        if (atno != 8) {
            makeHalide(atno);
        }
        return true;
    }

    
    /**
     * A trailing space marks an acyl stem left by makeHalide, and the words for the recorded atoms
     * are added to it in alphabetical order. A recorded oxygen has no word, so the result is null
     * and isAcceptable fails for a group that mixes hydroxy and halide positions.
     */
    private String computeSuffixName() {
        if (!suffixName.endsWith(" ")) {
            return suffixName;
        }
        ArrayList<String> summaryList = new ArrayList(ohs.size());
        for (int n = ohs.size(); --n>=0;) {
            String suffix = suffix(ohs.elementAt(n));
            if (suffix == null) {
                return null;
            }
            Util.insertSortedAlphabetically(suffix, summaryList);
        }
        return suffixName + Util.multipliedNames(summaryList);
    }


    /**
     * Maps atomic numbers and the negative chain codes to anion words; oxygen and every other
     * value give null.
     */
    private String suffix(int atno) {
        switch (atno) {
        case 6:
            return "cyanide";
        case 9:
            return "fluoride";
        case 17:
            return "chloride";
        case 35:
            return "bromide";
        case 53:
            return "iodide";
        case AZIDE:
            return "azide";
        case ISOCYANIDE:
            return "isocyanide";
        case ISOTELLUROCYANATE:
            return "isotellurocyanate";
        case ISOSELENOCYANATE:
            return "isoselenocyanate";
        case ISOTHIOCYANATE:
            return "isothiocyanate";
        case ISOCYANATE:
            return "isocyanate";
        default:
            return null;
        }
    }

    /**
     * suffix1 becomes 4 for an anion and 6 for a cation. charge adds up over every charged atom,
     * but the names change only on the first call, because of namesChanged.
     */
    void makeIon(MolAtom a) {
        boolean isAnion = a.getCharge() < 0;
        setSuffix1(isAnion ? 4 : 6);
        if (isAnion) {
            charge--;
        } else {
            charge++;
        }
        if (isAnion) {
            setAnionNames();
        } else {
            setCationNames(a);
        }
    }

    /**
     * Acts only while suffix1 is still 7, so a group that is already an ion or halide keeps its
     * names; an ester takes the anion name (for example "benzoate") and has no prefix.
     */
    void makeEster() {
        if (getSuffix1() != 7) {
            return;
        }
        setSuffix1(9);
        setAnionNames();
        prefixName = null;
    }

    /**
     * The nitrile N of a cyanide and the C and O of an isocyanate are not in the query, so they
     * are taken off wholeLength before inChain is asked. Suffix4 comes from seniority, except for
     * isocyanate.
     */
    void makeHalide(int atno) {
        if (halide) {
            return;
        }
        halide = true;
        setSuffix1(10);
        String halideName = suffix(atno);
        int l = 23 - Chem.seniority(atno);

        switch (atno) {
        case ISOCYANATE:
            wholeLength -= 2;
            l = 33; // fixed preference for isocyanate as halide
            break;
        case 6: // cyanide
            --wholeLength;
            break;
        }
        
        setSuffix4(l);
        // The == tests work only on interned names. For example, chloride on a free carboxylic
        // acid gives "carbonochlorid" + "oyl" = "carbonochloridoyl".
        if (!inChain() && suffixName == "carboxylic acid") {
            prefixName = "carbono" + halideName.substring(0, halideName.length() - 1) + "oyl";
            complex = true;
        } else if (!inChain() && suffixName == "carbothioic O-acid") {
            prefixName = "carbono" + halideName.substring(0, halideName.length() - 1) + "othioyl";
            complex = true;
        } else {
            prefixName = null;
        }

        // For example, "carboxylic acid" becomes "carbonyl "; computeSuffixName later adds the
        // halide words after the space.
        suffixName = acyl(suffixName) + " ";
    }


    /**
     * Examples: "propanoic acid" is cut before "oic " to "propan" and gives "propanoyl";
     * "carbothioic O-acid" gives "carbothioyl"; "sulfonic acid" loses "ic acid" and gives
     * "sulfonyl".
     */
    static String acyl(String name) {
        String type;
        if (name == "carboxylic acid" || name == "carbonic acid") {
            type = "carbonyl";
        } else if (name.endsWith("carbonic acid")) {
            type = remove(name, "carbonic acid") + "carbonic";
        } else if (name == "carboximidic acid") {
            type = "carbonimidoyl";
        } else if (name == "oxalic acid") {
            type = "oxalic";
        } else if (name == "cyanic acid") {
            type = "carbononitridic";
        } else {
            String acylWord;
            if (name.indexOf("oic ") != -1) {
                acylWord = name.substring(0, name.indexOf("oic "));
            } else {
                acylWord = remove(name, "ic acid");
            }
            // Interned so the == comparisons below match the literals.
            acylWord = acylWord.intern();
            if (acylWord == "sulfon" || acylWord == "sulfin" || acylWord ==
                    "selenon" || acylWord == "selenin" || acylWord ==
                    "telluron" || acylWord == "tellurin") {
                type = acylWord + "yl";
            } else {
                type = acylWord + "oyl";
            }
        }
        return type;
    }

   
    int getCharge() {
        return charge;
    }
    
    
    void setCationNames(MolAtom a) {
        if (namesChanged) {
            return;
        }
        namesChanged = true;
        String cationEnding = "ium";
        // Only names ending in "ic acid" are accepted; any other name throws an Error.
        if (suffixName.endsWith("ic acid")) {
            suffixName += cationEnding;
            suffixName = suffixName.intern();
        } else {
            throw new Error("Unhandled cation acid");
        }
    }

    /**
     * Examples: "benzoic acid" gives "benzoate" with the prefix "benzoato", and "nitrous acid"
     * gives "nitrite" with no prefix. An unknown name throws an Error, which checkSubstitutedAtom
     * catches through makeEster.
     */
    void setAnionNames() {
        if (namesChanged) {
            return;
        }
        namesChanged = true;
        if (suffixName == "phosphoric acid") {
            suffixName = "phosphate";
        } else if (suffixName == "phosphorous acid") {
            suffixName = "phosphite";
        } else if (suffixName == "sulfuric acid") {
            suffixName = "sulfate";
        } else if (suffixName == "sulfurous acid") {
            suffixName = "sulfite";
        } else if (suffixName.endsWith("ic acid")) {
            suffixName = remove(suffixName, "ic acid") + "ate";
        } else if (suffixName.endsWith("ous acid")) {
            suffixName = remove(suffixName, "ous acid") + "ite";
        } else {
            throw new Error("Incorrect acid name: " + suffixName);
        }
        suffixName = suffixName.intern();
        if (suffixName.endsWith("ate")) {
            prefixName = (suffixName.substring(0, suffixName.length() - 1) +
                    'o').intern();
        } else {
            prefixName = null;
        }
    }

    
    static String remove(String str, String ending) {
        return str.substring(0, str.length() - ending.length());
    }

    
    String getPrefix() {
        // The hydrogen prefix is used only after the names have changed to an ion or ester form.
        if (hydrogen != 0 && namesChanged) {
            return Chem.diMultiplier(hydrogen) + "hydrogen ";
        } else {
            return null;
        }
    }

    /**
     * matchTable maps a query index to an index in the original molecule; getMatching inverts it
     * with a linear search and returns null for an unmatched atom.
     */
    MolAtom getMatched(MolAtom queryAtom, Molecule original, int[] matchTable) {
        return original.getAtom(matchTable[query.indexOf(queryAtom)]);
    }

    MolAtom getMatching(MolAtom originalAtom, Molecule original, 
            int[]matchTable) {
        int originalIndex = original.indexOf(originalAtom);
        int queryIndex = Util.indexOf(originalIndex, matchTable);
        if (queryIndex == -1) {
            return null;
        }
        return query.getAtom(queryIndex);
    }

    boolean isOH(MolAtom a) {
        // && binds tighter than ||, so this is true either for an oxygen whose query H count is 1
        // or for a converted list atom.
        return a.getAtno() == 8 && a.getQPropAsInt("H") == 1 || a.getAtno() == 110; //halide
    }


    boolean checkRadical(MolAtom a, MolAtom queryMatch) {
        // Radical checks apply only at the first query atom; every other position is refused.
        if (queryMatch != query.getAtom(0)) {
            return false;
        }
        return super.checkRadical(a, queryMatch);
    }

    /**
     * Non-hydroxy positions need neutral atoms. At hydroxy positions, carbon must be a nitrile and
     * nitrogen must start a known chain. For -N=C=S, the isocyanide test fails because the C has
     * two bonds, the isocyanate test finds no C=O, and the isothiocyanate test succeeds.
     */
    boolean checkMatchedAtom(MolAtom a, MolAtom queryMatch) {
        int charge = a.getCharge();
        if (!isOH(queryMatch)) {
            return charge == 0;
        }
        int atno = a.getAtno();

        if (atno == 6) { // carbon is accepted only with a triple bond to nitrogen
            boolean hasTriple = false;
            
            for (int n=a.getBondCount(); --n>=0;) {            
                if (((MolAtom)a.getLigand(n)).getAtno() == 7 && 
                        a.getBond(n).getType() == 3) {
                    hasTriple = true;
                    break;
                }
            }
            if (!hasTriple) {
                return false;
            }
        }
        
        /*
         * Nitrogen is accepted only as the start of an azide, isocyanide,
         * isocyanate or chalcogen analogue chain.
         */
        if (atno == 7) {
            if (findChain(a, CHAIN_azide)) {
                atno = AZIDE;
            } else if (findChain(a, CHAIN_isocyanide)) {
                atno = ISOCYANIDE;
            } else if (findChain(a, CHAIN_isocyanate)) {
                atno = ISOCYANATE;
            } else if (findChain(a, CHAIN_isothiocyanate)) {
                atno = ISOTHIOCYANATE;
            } else if (findChain(a, CHAIN_isoselenocyanate)) {
                atno = ISOSELENOCYANATE;
            } else if (findChain(a, CHAIN_isotellurocyanate)) {
                atno = ISOTELLUROCYANATE;
            } else {
                return false;
            }
        }
        
        if (!addOH(atno)) {
            return false;
        }
        
        // Only a charge of -1 or +1 is allowed, never on a halide, and a cation is allowed only on
        // trivalent oxygen.
        if (charge == -1 || charge == 1) {
            if (halide) {
                return false;
            }
            if (charge == 1 && (atno != 8 || a.getValence() != 3)) { 
                return false;
            }
            makeIon(a);
        } else if (charge != 0) {
            return false;
        }

        // Counts hydroxy positions that still carry one hydrogen, for getPrefix and the notEster
        // rule.
        if (Chem.getHCount(a) == 1) {
            hydrogen++;
        }

        return true;
    }

    /**
     * At each step it moves to a ligand with the required bond type and element. The last atom
     * must have exactly one bond, and middle atoms after the first step at most two.
     */
    private boolean findChain(MolAtom a, int[] chainDef) {
    
        for (int i=0; i<chainDef.length; i+=2) {
            
            int reqBondType = chainDef[i];
            int reqAtno = chainDef[i+1];
            boolean found = false;
            
            for (int n=a.getBondCount(); --n>=0;) {
                if (a.getBond(n).getType() == reqBondType) {
                    MolAtom l = (MolAtom)a.getLigand(n);
                    if (l.getAtno() == reqAtno) {
                        found = true;
                        a = l;
                        break;
                    }
                }
            }
            if (!found) {
                return false;
            }

            // check the bond count of the reached atom:
            int valence = a.getBondCount();
            if (i+2 == chainDef.length)  {
                if (valence != 1) {
                    return false;
                }
            } else if (i>0) {
                if (valence > 2) {
                    return false;
                }
            }
        }

        return true;
    }
    
    
    boolean checkSubstitutedAtom(MolAtom sourceAtom, MolAtom queryMatch, Molecule original, int[] matchTable) {

        // For a carbamic acid or carbamate, the matched nitrogen is refused if it already has a
        // nitrogen neighbour.
        if ((suffixName == "carbamic acid" || suffixName == "carbamate") && 
                queryMatch.getAtno() == 7) {
            int n = sourceAtom.getEdgeCount();
            while (--n>=0) {
                if (((MolAtom)sourceAtom.getLigand(n)).getAtno() == 7) {
                    return false;
                }
            }
            return true;
        }
        
        if (!isOH(queryMatch)) {
            return super.checkSubstitutedAtom(sourceAtom, queryMatch,
                    original, matchTable);
        }
        
        // A substituent on a hydroxy position makes an ester, unless a neighbour of the matched
        // atoms has an unmatched single-bonded oxygen or any unmatched nitrogen.
        for (int n=queryMatch.getBondCount(); --n>=0;) {
            MolAtom l = getMatched((MolAtom)queryMatch.getLigand(n), original,
                    matchTable);
            if (l == null) {
                continue;
            }
            int x = l.getBondCount();
            while (--x>=0) {
                MolAtom l2 = (MolAtom)l.getLigand(x);
                if (getMatching(l2, original, matchTable) == null &&
                        (l2.getAtno() == 8 && l2.getBondCount() == 1 ||
                        l2.getAtno() == 7)) {
                    return false;
                }
            }
        }
        try {
            makeEster();
        } catch (Error e) {
            return false;
        }

        queryMatch.setAliasstr(" ");

        return true;
    }


    boolean isAcceptable() {
        // The rejection rules run first, then the final suffix is composed; a null suffix means
        // the match fails.
        if (notEster && getSuffix1() == 9 && hydrogen > 0) {
            return false;
        }
        if (namesChanged && halide) {
            return false;
        }

        suffixName = computeSuffixName();
        return suffixName != null;
    }

    
    boolean canOmitLocants() {
        if (suffixName == "carbamic acid") {
            return true;
        } else {
            return false;
        }
    }

}
