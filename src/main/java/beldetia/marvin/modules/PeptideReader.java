/*
 * Turns a peptide sequence in one-letter or three-letter residue notation into atoms and bonds
 * added to a Molecule. convert checks the notation and loads the residue tables from
 * AminoAcidSource into the static fields. OrderName then strips the terminal H and OH, reverses
 * sequences written from the OH end, restores the caps and puts a hyphen after every residue.
 * findAminoAcids splits and checks the tokens, and build fuses an H cap, one abbreviated group per
 * residue and an O cap, bonding each piece to the one before it. Every helper reads the static
 * tables, so it works only after convert has loaded them.
 */
package beldetia.marvin.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class PeptideReader {
    /**
     * Residue names for the current notation. A name's position here is also its index into
     * aa3LetterAbbrevs, firstStrap, secondStrap and AA_SMILES, so the code relies on
     * AminoAcidSource returning these lists in one order.
     */
    private static Vector NAMES = new Vector();
    /**
     * Filled with three-letter names even in one-letter mode, because makeAbbrevString labels
     * every abbreviated group with the three-letter name.
     */
    private static Vector aa3LetterAbbrevs = new Vector();
    private static int firstStrap[];
    private static int secondStrap[];
    public static Vector AA_SMILES;

    /**
     * Synchronized because each call refills the shared static tables. A null or empty string, or
     * one MFileFormatUtil rejects for the chosen notation, raises MolFormatException. The message
     * cuts the input to 50 characters, so a 60-character string shows its first 50 followed by
     * "...".
     */
    public static synchronized void convert(Molecule ms, String wildcardPep, boolean oneLetter) throws MolFormatException {
        Vector amino;
        boolean canBePepVal = ((wildcardPep != null) && (!wildcardPep.equals("")));
        if (canBePepVal) {
            canBePepVal = (oneLetter) ? MFileFormatUtil.canBe1LetterPeptide(wildcardPep) : MFileFormatUtil.canBe3LetterPeptide(wildcardPep);
        }
        if (canBePepVal) {
            AminoAcidSource aas = AminoAcidSource.getInstance();
            String[] _aa1LetterAbbrevs = aas.getImportNamesWithOneLetter();
            String[] _aa3LetterAbbrevs = aas.getImportNamesWithThreeLetters();
            // Rebuilt on every call because the notation, and so the names that findAminoAcids and
            // build match against, can change between calls.
            NAMES.clear();
            if (oneLetter) {
                for (int i = 0; i < _aa1LetterAbbrevs.length; i++) {
                    NAMES.add(_aa1LetterAbbrevs[i]);
                }
            } else {
                for (int i = 0; i < _aa3LetterAbbrevs.length; i++) {
                    NAMES.add(_aa3LetterAbbrevs[i]);
                }
            }
            aa3LetterAbbrevs.clear();
            for (int i = 0; i < _aa3LetterAbbrevs.length; i++) {
                aa3LetterAbbrevs.add(_aa3LetterAbbrevs[i]);
            }
            firstStrap = aas.getImportFirtsAttachPoints();
            secondStrap = aas.getImportSecondAttachPoints();
            AA_SMILES = aas.getAA_SMILESVector();
            // A null result means reversing a sequence written from the OH end threw.
            String wildcardPepOrdered = OrderName(wildcardPep);//sets up wildcardPepOrdered
            if (wildcardPepOrdered != null) {
                try {
                    amino = findAminoAcids(wildcardPepOrdered, oneLetter);
                } catch (IOException e) {
                    throw new MolFormatException("Could not find aminacid in peptide string " + wildcardPepOrdered);
                }
                if (amino != null) {
                    build(ms, amino);
                }
            } else {
                throw new MolFormatException("Could not reorder peptide string " + wildcardPep);
            }
        } else {
            int maxLength = 50;
            String errWildcardPep = wildcardPep;
            if ((errWildcardPep != null) && (errWildcardPep.length() > maxLength)) {
                errWildcardPep = errWildcardPep.substring(0, maxLength) + "...";
            }
            throw new MolFormatException("Incorrect peptide format: " + errWildcardPep +
                    "\n Use " + "all uppercase for one letter peptides and \"AlaTyrGly\"" +
                    " format for three-letter notation.");
        }
    }

    /**
     * The residue width kLength is the length of the first name in NAMES. A leading OH-/HO- or a
     * trailing -H marks the text as written from the OH end. Example: "AlaTyrGly" becomes
     * "H-AlaTyrGly-OH" and then "H-Ala-Tyr-Gly-OH", and one-letter "AYG" becomes "H-A-Y-G-OH".
     */
    private static String OrderName(String wildcardPep) {
        boolean backWard = false;
        int sLength = 3;
        String name1 = (String) NAMES.firstElement();
        int kLength = name1.length();
        String PepWithoutEnds;
        if (wildcardPep.startsWith("H-") || wildcardPep.startsWith("h-")) {
            PepWithoutEnds = wildcardPep.substring(2);
        } else {
            PepWithoutEnds = wildcardPep;
        }
        if (PepWithoutEnds.startsWith("OH-") || PepWithoutEnds.startsWith("oh-") || PepWithoutEnds.startsWith("HO-") || PepWithoutEnds.startsWith("ho-")) {
            PepWithoutEnds = PepWithoutEnds.substring(sLength);
            backWard = true;
        }

        if (PepWithoutEnds.endsWith("-H") || PepWithoutEnds.endsWith("-h")) {
            int i = 2;
            PepWithoutEnds = PepWithoutEnds.substring(0, PepWithoutEnds.length() - i);
            backWard = true;
        }

        if (PepWithoutEnds.endsWith("-OH") || PepWithoutEnds.endsWith("-oh") || PepWithoutEnds.endsWith("-HO") || PepWithoutEnds.endsWith("-ho")) {
            int i = 3;
            PepWithoutEnds = PepWithoutEnds.substring(0, PepWithoutEnds.length() - i);
        }

        String wildcardPepOrdered = PepWithoutEnds;
        if (backWard) {
            // sequence is written from the C-terminus: reverse it residue by residue
            wildcardPepOrdered = "";
            int A = PepWithoutEnds.length();
            // Takes residues from the end, kLength characters at a time. When a residue ends in
            // ')', it takes everything from the character before the matching '(', which is the X
            // of an X(...) entry. A hyphen in front is carried over. Example: "Gly-Ala" gives
            // "Ala-Gly". Any exception, such as a negative start index, makes the method return
            // null.
            try {
                while (A > 0) {
                    int start = A - kLength;
                    if (PepWithoutEnds.charAt(A - 1) == ')') {
                        start = PepWithoutEnds.lastIndexOf('(', A - 1) - 1;
                    }
                    wildcardPepOrdered = wildcardPepOrdered + PepWithoutEnds.substring(start, A);
                    A = start;
                    if (A > 0 && PepWithoutEnds.charAt(A - 1) == '-') {
                        wildcardPepOrdered = wildcardPepOrdered + "-";
                        A = A - 1;
                    }
                }
            } catch (Exception e) {
                return null;
            }
        }

        // Caps go back in uppercase because the loops below treat the text before the first hyphen
        // and after the last hyphen as the terminal groups and walk only the residues between
        // them.
        wildcardPepOrdered = CreateEndings(wildcardPepOrdered);

        if (kLength == 1) {
            int pos1 = wildcardPepOrdered.indexOf('-');
            pos1++;
            int pos2 = wildcardPepOrdered.lastIndexOf('-');

            String altName = wildcardPepOrdered.substring(0, pos1);
            CharacterIterator it = new StringCharacterIterator(wildcardPepOrdered, pos1, pos2, pos1);
            for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
                // An X with its parenthesized name is copied through the closing ')' as one
                // residue.
                if (c == 'X') {
                    altName += c;
                    do {
                        c = it.next();
                        altName += c;
                    }
                    while ((c != ')') && (c != CharacterIterator.DONE));
                    altName += "-";
                    continue;
                }
                // Existing hyphens are kept, so "A-G" gives "H-A--G-OH". StringTokenizer in
                // findAminoAcids skips the empty token between the doubled hyphens.
                if (c == '-') {
                    altName += c;
                } else {
                    altName += c;
                    altName += "-";
                }
            }
            wildcardPepOrdered = altName + wildcardPepOrdered.substring(pos2 + 1);
        } else {
            int pos1 = wildcardPepOrdered.indexOf('-');
            pos1++;
            int pos2 = wildcardPepOrdered.lastIndexOf('-');

            String altName = wildcardPepOrdered.substring(0, pos1);
            CharacterIterator it = new StringCharacterIterator(wildcardPepOrdered, pos1, pos2, pos1);
            for (char c = it.first(); c != CharacterIterator.DONE; c = it.next()) {
                if (c == 'X') {
                    altName += c;
                    do {
                        c = it.next();
                        altName += c;
                    }
                    while ((c != ')') && (c != CharacterIterator.DONE));
                    altName += "-";
                    continue;
                }
                if (c == '-') {
                    altName += c;
                } else {
                    // A residue is the current character plus the next two, so "AlaTyr" becomes
                    // "Ala-Tyr-". This needs the residue text to be whole three-character names.
                    altName += c;
                    altName += it.next();
                    altName += it.next();
                    altName += "-";
                }
            }
            wildcardPepOrdered = altName + wildcardPepOrdered.substring(pos2 + 1);
        }
        return wildcardPepOrdered;
    }

    /**
     * The length checks guard the substring calls, so strings shorter than a marker simply get it.
     * Example: "Ala-Gly" becomes "H-Ala-Gly-OH".
     */
    private static String CreateEndings(String wildcardPep) {
        //this code adds OH and H endings to peptides originally lacking such
        if (wildcardPep.length() < 3 || !wildcardPep.substring(wildcardPep.length() - 3).equals("-OH")) {
            wildcardPep += "-OH";

        }
        if (wildcardPep.length() < 2 || !wildcardPep.substring(0, 2).equals("H-")) {
            wildcardPep = "H-" + wildcardPep;
        }
        return wildcardPep;
    }

    /**
     * Returns the hyphen-separated tokens in order, caps included. In three-letter mode, tokens
     * longer than two characters are recased, so "TYR" becomes "Tyr". An X( entry becomes "X("
     * plus a capitalized name, so "x(abc)" becomes "X(Abc)". A token that is not in NAMES and is
     * not "H" or "OH" raises MolFormatException naming it.
     */
    private static Vector findAminoAcids(String firstTry, boolean oneLetter) throws MolFormatException {
        if (oneLetter) {
            firstTry = firstTry.toUpperCase();
        }
        Vector wildcards = new Vector();
        StringTokenizer stringTokenizer = new StringTokenizer(firstTry, "-");
        String token = "";
        while (stringTokenizer.hasMoreTokens()) {
            token = stringTokenizer.nextToken();
            if (!oneLetter && token.length() > 2 && !token.startsWith("X(") && !token.startsWith("x(")) {
                token = token.toLowerCase();
                token = token.substring(0, 1).toUpperCase() + token.substring(1);
            } else if (token.startsWith("X(") || token.startsWith("x(")) {
                String firstChar = token.substring(2, 3).toUpperCase();
                token = "X(" + firstChar + token.substring(3).toLowerCase();
            }
            if (NAMES.contains(token.replace('-', (char) 0)) || token.equals("OH") || token.equals("H")) {
                wildcards.add(token);
            } else {
                throw new MolFormatException("Unknown amino acid " + token);
            }
        }
        return wildcards;
    }

    /**
     * Pieces are chosen by position, not by token text: the first token becomes a SMILES "[H]"
     * atom, the last an "O" atom, and each one between them its residue's abbreviated group. After
     * each fuse, the new piece's first attach atom is bonded to the previous piece's second attach
     * atom. Example: H, Ala, Gly, OH gives H–Ala, Ala–Gly and Gly–O bonds. With two or fewer
     * tokens nothing is added.
     */
    private static Molecule build(Molecule combinedMol, Vector wildcards) throws MolFormatException {
        MolAtom attachedWith = null;
        int firstStrap;
        int secondStrap;
        if (wildcards.size() > 2) {
            for (int i = 0; i < wildcards.size(); i++) {
                Molecule stepMol = new Molecule();
                firstStrap = -1;
                secondStrap = -1;
                if (i == 0 || i == wildcards.size() - 1) {

                    if (i == 0) {
                        readMol(stepMol, "[H]");
                        firstStrap = 1;
                        secondStrap = 1;
                    } else if (i == wildcards.size() - 1) {
                        readMol(stepMol, "O");
                        firstStrap = 1;
                        secondStrap = 1;
                    }
                } else {
                    String wildCard = (String) wildcards.elementAt(i);
                    int index = NAMES.indexOf(wildCard);
                    // The class prefix is needed because the locals shadow the static arrays.
                    // These defaults only feed the record text. The loop below replaces them with
                    // the 1-based numbers of the atoms that carry attach flag 1 or 2.
                    firstStrap = PeptideReader.firstStrap[index];
                    secondStrap = PeptideReader.secondStrap[index];
                    readAbbrev(stepMol, makeAbbrevString(stepMol, firstStrap, secondStrap, index));
                    for (int j = 0; j < stepMol.getAtomCount(); j++) {
                        MolAtom ma = stepMol.getAtom(j);
                        switch (ma.getAttach()) {
                            case (1):
                                firstStrap = j + 1;
                                break;
                            case (2):
                                secondStrap = j + 1;
                                break;
                        }
                    }
                }
                MolAtom atom1 = stepMol.getAtom(firstStrap - 1);
                combinedMol.fuse(stepMol);
                if ((atom1 != null) && (attachedWith != null)) {
                    combinedMol.add(new MolBond(atom1, attachedWith));
                }
                // Carries this piece's second attach atom into the next iteration as the bond
                // partner. It stays null on the first pass, so that piece gets no bond.
                attachedWith = stepMol.getAtom(secondStrap - 1);
            }
        }
        combinedMol.contractSgroups();
        return combinedMol;
    }

    /**
     * Builds the tab-separated record "name, SMILES, first, second" for one residue, with attach
     * numbers that match the atom order of its own SMILES. The attach atoms get atom maps 1 and 2
     * so they can be found again after the export and SmilesImport round trip, which may renumber
     * atoms. Example: if the map-1 atom lands at index 0, first becomes 1.
     */
    private static String makeAbbrevString(Molecule stepMol, int firstStrap, int secondStrap, int index) throws MolFormatException {

        String aSmiles = (String) AA_SMILES.elementAt(index);
        String chosenAbbrev = (String) aa3LetterAbbrevs.elementAt(index);
        readAbbrev(stepMol, chosenAbbrev + "\t" + aSmiles + "\t" + firstStrap + "\t" + secondStrap);
        for (int j = 0; j < stepMol.getAtomCount(); j++) {
            MolAtom ma = stepMol.getAtom(j);
            ma.clearQProps();
            switch (ma.getAttach()) {
                case (1):
                    ma.setAtomMap(1);
                    break;
                case (2):
                    ma.setAtomMap(2);
                    break;
            }
        }
        String ss = stepMol.toFormat("smiles");

        SmilesImport sImp = new SmilesImport();
        try {
            sImp.readMol(ss, stepMol);
        } catch (IOException e) {
            throw new MolFormatException("Could not import amino acid abbreviated group.");
        }
        // Reads the new 1-based positions from the maps and resets them to 0, so the final SMILES
        // carries no maps.
        for (int j = 0; j < stepMol.getAtomCount(); j++) {
            MolAtom ma = stepMol.getAtom(j);
            switch (ma.getAtomMap()) {
                case (1):
                    ma.setAtomMap(0);
                    firstStrap = j + 1;
                    break;
                case (2):
                    ma.setAtomMap(0);
                    secondStrap = j + 1;
                    break;
            }

        }
        ss = stepMol.toFormat("smiles");
        ss = chosenAbbrev + "\t" + ss + "\t" + firstStrap + "\t" + secondStrap;
        return ss;
    }

    /**
     * Uses the AbbrevgroupImport module loaded by name. The text is converted with the platform
     * default charset, and an IOException from stream setup or import becomes MolFormatException.
     */
    private static void readAbbrev(Molecule ms, String abbrev) throws MolFormatException {
        MolInputStream mi;
        try {
            mi = new MolInputStream(new ByteArrayInputStream(abbrev.getBytes()), "abbrevgroup");
        } catch (IOException e) {
            throw new MolFormatException("Could not import abbreviated groups during peptide export.");
        }
        MolImportIface mii = (MolImportIface) MarvinModule.load("AbbrevgroupImport", null);
        try {
            mii.initMolImport(mi, null);
            mii.readMol(ms);
        } catch (IOException e) {
            throw new MolFormatException("Could not initialize imnporter.");
        }
    }

    /**
     * Any exception is only printed, so build continues with whatever the import left in ms.
     */
    private static void readMol(Molecule ms, String smiles) {
        try {
            MolInputStream mi = new MolInputStream(new ByteArrayInputStream(smiles.getBytes()), "cxsmiles");
            MolImportIface mii = (MolImportIface) MarvinModule.load("SmilesImport", null);
            mii.initMolImport(mi, null);
            mii.readMol(ms);
        } catch (Exception e) {
            System.out.println("Exception in readMol");
        }
    }
}
