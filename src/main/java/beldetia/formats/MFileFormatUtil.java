package beldetia.formats;

import beldetia.marvin.util.MolExportModule;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * File format names, extensions and format recognition.
 * <p>
 * Syntax: a file may carry import options in braces, "file{options}"; options may begin with a
 * format, "format:options". The option MULTISET (comma separated from the others) merges the
 * molecules of the input into one molecule; "encoding=NAME" gives the character encoding.
 */
public class MFileFormatUtil {

    /** Structure formats and their file extensions, the first extension being the usual one. */
    private static final String[][] FORMATS = {
        {"mrv", "mrv"},
        {"mol", "mol", "mdl"},
        {"sdf", "sdf", "sd"},
        {"rdf", "rdf", "rd"},
        {"rxn", "rxn"},
        {"rgf", "rgf"},
        {"csmol", "csmol"},
        {"cssdf", "cssdf"},
        {"csrdf", "csrdf"},
        {"csrxn", "csrxn"},
        {"smiles", "smiles", "smi"},
        {"cxsmiles", "cxsmiles", "cxsmi"},
        {"smarts", "smarts", "sma"},
        {"cxsmarts", "cxsmarts", "cxsma"},
        {"cml", "cml"},
        {"pdb", "pdb", "ent"},
        {"xyz", "xyz"},
        {"mol2", "mol2", "ml2"},
        {"sybyl", "syb"},
        {"cube", "cube", "cub"},
        {"inchi", "inchi"},
        {"name", "name"},
        {"peptide", "seq"},
        {"abbrevgroup", "abbrevgroup"},
        {"gzip", "gz"},
        {"base64", "b64", "base64"},
    };

    /** Formats whose content cannot be told apart from others; only the extension shows them. */
    private static final String[] UNGUESSABLE = {"smarts", "cxsmarts", "cml", "name"};

    /** Formats offered for saving molecules. */
    private static final String[] SAVE_FORMATS = {
        "mrv", "mol", "mol:V3", "rxn", "rxn:V3", "sdf", "rdf", "smiles", "cxsmiles", "smarts",
        "cxsmarts", "cml", "pdb", "xyz", "mol2", "sybyl", "inchi", "name", "peptide"
    };

    private static final String PDB_RECORDS =
        " HEADER OBSLTE TITLE SPLIT CAVEAT COMPND SOURCE KEYWDS EXPDTA NUMMDL MDLTYP AUTHOR REVDAT"
        + " SPRSDE JRNL REMARK DBREF DBREF1 DBREF2 SEQADV SEQRES MODRES HET HETNAM HETSYN FORMUL"
        + " HELIX SHEET SSBOND LINK CISPEP SITE CRYST1 ORIGX1 ORIGX2 ORIGX3 SCALE1 SCALE2 SCALE3"
        + " MTRIX1 MTRIX2 MTRIX3 ATOM ANISOU TER HETATM ENDMDL CONECT MASTER END ";

    private static final String AA1 = "ACDEFGHIKLMNPQRSTVWYUO";
    private static final String AA3 =
        " Ala Arg Asn Asp Cys Gln Glu Gly His Ile Leu Lys Met Phe Pro Ser Thr Trp Tyr Val Sec Pyl ";

    // ---- option syntax ------------------------------------------------------------------

    /**
     * Splits "file{options}" into {file, options}; options is null if there are no braces.
     */
    public static String[] splitFileAndOptions(String s) {
        String[] r = {s, null};
        if (s != null && s.endsWith("}")) {
            int depth = 0;
            for (int i = s.length() - 1; i >= 0; i--) {
                char c = s.charAt(i);
                if (c == '}') {
                    depth++;
                } else if (c == '{' && --depth == 0) {
                    r[0] = s.substring(0, i);
                    r[1] = s.substring(i + 1, s.length() - 1);
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Splits "format:options" at the first colon into {format, options}. Without a colon the
     * whole string is options and the format is null; an empty format is null too.
     */
    public static String[] splitFormatAndOptions(String s) {
        String[] r = {null, s};
        int c = (s != null) ? s.indexOf(':') : -1;
        if (c >= 0) {
            r[0] = c > 0 ? s.substring(0, c) : null;
            r[1] = s.substring(c + 1);
        }
        return r;
    }

    /**
     * Removes the meta options from the options part of a {format, options} pair.
     * @return flags: 1 if MULTISET was given
     */
    public static int preprocessFormatAndOptions(String[] fmtopts) {
        int flags = 0;
        String opts = fmtopts[1];
        if (opts == null) {
            return 0;
        }
        StringBuffer sb = new StringBuffer();
        String[] items = opts.split(",", -1);
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals("MULTISET")) {
                flags |= 1;
            } else {
                sb.append(sb.length() > 0 ? "," : "").append(items[i]);
            }
        }
        if ((flags & 1) != 0) {
            fmtopts[1] = sb.length() > 0 ? sb.toString() : null;
        }
        return flags;
    }

    /**
     * Takes the "encoding=NAME" item out of "format:options" (or options).
     * @return {encoding or null, the rest}
     */
    public static String[] getEncodingFromOptions(String s) {
        String[] r = {null, s};
        if (s == null) {
            return r;
        }
        int c = s.indexOf(':');
        StringBuffer sb = new StringBuffer(c >= 0 ? s.substring(0, c + 1) : "");
        String[] items = s.substring(c + 1).split(",", -1);
        boolean first = true;
        for (int i = 0; i < items.length; i++) {
            if (items[i].startsWith("encoding=")) {
                r[0] = items[i].substring(9);
            } else {
                sb.append(first ? "" : ",").append(items[i]);
                first = false;
            }
        }
        r[1] = sb.toString();
        return r;
    }

    /**
     * @throws IllegalArgumentException if the encoding is given but not supported
     */
    public static void testEncoding(String enc) {
        if (enc != null) {
            try {
                "".getBytes(enc);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("Encoding \"" + enc + "\" is not supported");
            }
        }
    }

    // ---- names and extensions -----------------------------------------------------------

    /**
     * Lower case extension of the file name (without the dot), or null if it has none.
     */
    public static String getFileExtensionLC(File f) {
        return extension(f.getName());
    }

    private static String extension(String name) {
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar));
        int dot = name.lastIndexOf('.');
        return (dot > sep && dot < name.length() - 1) ? name.substring(dot + 1).toLowerCase() : null;
    }

    /**
     * The format most likely meant by the extension of a file name (or ".ext"), or null.
     */
    public static String getMostLikelyMolFormat(String fileName) {
        if (fileName == null) {
            return null;
        }
        String ext = extension(splitFileAndOptions(fileName)[0]);
        if (ext != null) {
            for (int i = 0; i < FORMATS.length; i++) {
                for (int j = 1; j < FORMATS[i].length; j++) {
                    if (FORMATS[i][j].equals(ext)) {
                        return FORMATS[i][0];
                    }
                }
            }
        }
        return null;
    }

    /**
     * The format of the file if it is one that cannot be recognized from the content (e.g. a
     * SMARTS file, which looks like SMILES), otherwise null.
     */
    public static String getUnguessableFormat(String fileName) {
        String f = getMostLikelyMolFormat(fileName);
        for (int i = 0; i < UNGUESSABLE.length; i++) {
            if (UNGUESSABLE[i].equals(f)) {
                return f;
            }
        }
        return null;
    }

    /** The formats molecules can be saved in. */
    public static String[] getMolfileFormats() {
        return SAVE_FORMATS.clone();
    }

    /** Extensions of the structure files, with a leading dot, e.g. ".mol". */
    public static String[] getMolfileExtensions() {
        int n = 0;
        for (int i = 0; i < FORMATS.length; i++) {
            n += FORMATS[i].length - 1;
        }
        String[] r = new String[n];
        n = 0;
        for (int i = 0; i < FORMATS.length; i++) {
            for (int j = 1; j < FORMATS[i].length; j++) {
                r[n++] = "." + FORMATS[i][j];
            }
        }
        return r;
    }

    /**
     * True if sub is format itself or format with options, e.g. "mol:V3" of "mol".
     */
    public static boolean isSubFormatOf(String sub, String format) {
        return sub != null && format != null
            && (sub.equals(format) || sub.startsWith(format + ":"));
    }

    /**
     * True if molecules without coordinates should be cleaned before they are written in the
     * format.
     */
    public static boolean isOutputCleanable(String format) {
        MolExportModule m = MolExportModule.loadMarvinModule(format);
        return m != null && m.isCleanable();
    }

    /**
     * True if the string names a file or a URL rather than holding molecule data: it is one
     * line, and it is a URL, an existing file, or a name with a known structure file extension.
     */
    public static boolean isURLOrFileName(String s) {
        if (s == null || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
            return false;
        }
        String name = splitFileAndOptions(s.trim())[0];
        if (name.length() == 0) {
            return false;
        }
        if (name.matches("(?i)(https?|ftp|file|jar):.+")) {
            return true;
        }
        try {
            if (new File(name).exists()) {
                return true;
            }
        } catch (SecurityException e) {
            // not readable as a local file
        }
        return name.indexOf(' ') < 0 && getMostLikelyMolFormat(name) != null;
    }

    // ---- recognition of a line ----------------------------------------------------------

    /**
     * Guesses the format of a one-line input: inchi, cxsmiles, cxsmarts, abbrevgroup, peptide:1,
     * peptide:3, or name if it can be none of these but has words; otherwise null.
     */
    public static String recognizeOneLineFormat(String s) {
        s = s.trim();
        if (s.length() == 0) {
            return null;
        }
        if (s.startsWith("InChI=")) {
            return "inchi";
        }
        if (canBeAbbrevgroup(s)) {
            return "abbrevgroup";
        }
        if (canBeSMILES(s)) {
            return "cxsmiles";
        }
        if (canBeSMARTS(s)) {
            return "cxsmarts";
        }
        if (canBe1LetterPeptide(s)) {
            return "peptide:1";
        }
        if (canBe3LetterPeptide(s)) {
            return "peptide:3";
        }
        // a chemical name has words, e.g. "2-methylpropan-1-ol"
        return s.matches(".*[A-Za-z]{3}.*") ? "name" : null;
    }

    /**
     * Chooses between the 1- and 3-letter peptide formats by the beginning of the input:
     * three-letter codes have lower case letters.
     */
    public static String guessPeptideFormat(String head) {
        for (int i = 0; i < head.length(); i++) {
            if (Character.isLowerCase(head.charAt(i))) {
                return "peptide:3";
            }
        }
        return "peptide:1";
    }

    /** True if the line can be a SMILES string, optionally followed by blank separated text. */
    public static boolean canBeSMILES(String line) {
        return canBeSmilesOrSmarts(line, false);
    }

    /** True if the line can be a SMARTS string, optionally followed by blank separated text. */
    public static boolean canBeSMARTS(String line) {
        return canBeSmilesOrSmarts(line, true);
    }

    private static boolean canBeSmilesOrSmarts(String line, boolean smarts) {
        int end = 0;
        while (end < line.length() && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
            end++;
        }
        if (end == 0) {
            // blank line or leading blank: no structure on it
            return line.trim().length() == 0;
        }
        String bonds = smarts ? "-=#$:/\\.()>~@!,;&" : "-=#$:/\\.()>";
        String inBracket = smarts ? "@+-:*#;,&!$()=~^" : "@+-:*";
        int paren = 0;
        boolean atom = false;
        for (int i = 0; i < end; i++) {
            char c = line.charAt(i);
            if (c == '[') {
                // a bracket atom; SMARTS brackets may nest in recursive $(...) expressions
                int depth = 0;
                int paren2 = 0;
                int j = i;
                for (; j < end; j++) {
                    char d = line.charAt(j);
                    if (d == '[' || d == ']') {
                        depth += (d == '[') ? 1 : -1;
                        if (depth > 1 && !smarts || d == ']' && line.charAt(j - 1) == '[') {
                            return false;
                        }
                        if (depth == 0) {
                            break;
                        }
                    } else {
                        paren2 += (d == '(') ? 1 : (d == ')') ? -1 : 0;
                        if (!Character.isLetterOrDigit(d) && inBracket.indexOf(d) < 0 || paren2 < 0) {
                            return false;
                        }
                    }
                }
                if (j >= end || paren2 != 0) {
                    return false;
                }
                atom = true;
                i = j;
            } else if (c == '%') {
                if (i + 2 >= end || !Character.isDigit(line.charAt(i + 1))
                        || !Character.isDigit(line.charAt(i + 2))) {
                    return false;
                }
                i += 2;
            } else if (Character.isDigit(c)) {
                // ring closure
            } else if ("BCNOPSFI*bcnops".indexOf(c) >= 0 || smarts && (c == 'a' || c == 'A')) {
                if (i + 1 < end && (c == 'C' && line.charAt(i + 1) == 'l'
                        || c == 'B' && line.charAt(i + 1) == 'r')) {
                    i++;
                }
                atom = true;
            } else if (bonds.indexOf(c) >= 0) {
                paren += (c == '(') ? 1 : (c == ')') ? -1 : 0;
                if (paren < 0) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return atom && paren == 0;
    }

    /**
     * True if the line can be an abbreviated group definition: name, SMILES and the attachment
     * atom numbers, separated by tabs.
     */
    public static boolean canBeAbbrevgroup(String line) {
        String[] f = line.trim().split("\t");
        if (f.length < 3 || f[0].length() == 0 || f[0].indexOf(' ') >= 0 || !canBeSMILES(f[1])) {
            return false;
        }
        for (int i = 2; i < f.length; i++) {
            if (!f[i].trim().matches("[0-9]+")) {
                return false;
            }
        }
        return true;
    }

    /** True if the line holds only Base64 characters (with '=' padding at the end). */
    public static boolean canBeBase64(String line) {
        return line.length() > 0 && line.matches("[A-Za-z0-9+/]*=*");
    }

    /**
     * Chime strings are not recognized: their encoding is not described anywhere in this
     * program, and no module reads them.
     */
    public static boolean canBeChime(String line) {
        return false;
    }

    /**
     * JTF tables are not recognized: their layout is not described anywhere in this program,
     * and no module reads them.
     */
    public static boolean canBeJTF(String line) {
        return false;
    }

    /**
     * The fields of a JTF line, or null if the line is not one (see canBeJTF).
     */
    public static String[] getJTFFields(String line) {
        return null;
    }

    /**
     * True if the (upper case) string begins with a PDB record name, e.g. "ATOM  " or "HETATM".
     */
    public static boolean canBePDBRecord(String s) {
        String r = s.length() > 6 ? s.substring(0, 6) : s;
        r = r.trim();
        return r.length() > 0 && r.indexOf(' ') < 0 && PDB_RECORDS.indexOf(" " + r + " ") >= 0;
    }

    /**
     * True if the string can be a peptide sequence in one-letter codes, e.g. "H-ACDK-OH".
     */
    public static boolean canBe1LetterPeptide(String s) {
        String p = peptideCore(s);
        if (p == null) {
            return false;
        }
        for (int i = 0; i < p.length(); i++) {
            if (AA1.indexOf(p.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if the string can be a peptide sequence in three-letter codes, e.g. "AlaTyrGly" or
     * "H-Ala-Tyr-Gly-OH".
     */
    public static boolean canBe3LetterPeptide(String s) {
        String p = peptideCore(s);
        if (p == null || p.length() % 3 != 0) {
            return false;
        }
        for (int i = 0; i < p.length(); i += 3) {
            if (AA3.indexOf(" " + p.substring(i, i + 3) + " ") < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The residue codes of a peptide string: without the part from '{', the terminal groups
     * (H-, HO-/OH-, -OH/-HO, -H), dashes and blanks. Null if nothing remains.
     */
    private static String peptideCore(String s) {
        if (s == null) {
            return null;
        }
        int b = s.indexOf('{');
        s = (b >= 0 ? s.substring(0, b) : s).trim();
        String u = s.toUpperCase();
        if (u.startsWith("H-")) {
            s = s.substring(2);
            u = u.substring(2);
        }
        if (u.startsWith("OH-") || u.startsWith("HO-")) {
            s = s.substring(3);
            u = u.substring(3);
        }
        if (u.endsWith("-OH") || u.endsWith("-HO")) {
            s = s.substring(0, s.length() - 3);
        } else if (u.endsWith("-H")) {
            s = s.substring(0, s.length() - 2);
        }
        s = s.replaceAll("[-\\s]", "");
        return s.length() > 0 ? s : null;
    }
}
