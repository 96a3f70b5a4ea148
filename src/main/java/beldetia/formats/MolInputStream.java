/*
 * Wraps an input stream and works out which chemical file format it holds, either refining a
 * format name the caller passes or sniffing the opening bytes when none is given. When sniffing,
 * init reads byte by byte, collecting each line into the inherited line buffer and every byte into
 * a side buffer. It runs tests tied to the line number (record names, counts lines, coordinate
 * lines, XML tags) and stops as soon as a format is settled. The consumed bytes are then copied
 * back in front of the unread buffer content, so a later reader starts from the first byte again.
 * Private static helpers scan single lines for whitespace, integers and reals, and getFormat
 * returns the result.
 */
package beldetia.formats;

import beldetia.marvin.io.PositionedInputStream;
import beldetia.struc.MolAtom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Input stream for file formats to be read.
 * When initialized it tries to determine the input file format.
 */
public class MolInputStream extends PositionedInputStream {

    /**
     * Bit flags returned by checkPositiveInteger and combined with OR, so a field with digits at
     * both edges, such as "1234", yields 3.
     */
    private static final int LEFT_ALIGNED = 1;
    private static final int RIGHT_ALIGNED = 2;

    /**
     * Set only during construction: the caller's format (possibly refined), or the guess from
     * init, which starts at "cxsmiles" and is overwritten as evidence appears.
     */
    private String fileFormat;

    public MolInputStream(InputStream is) throws IOException {
        this(is, null, null, null);
    }

    public MolInputStream(InputStream is, String format) throws IOException {
        this(is, format, null, null);
    }

    public MolInputStream(InputStream is, String format, String encoding) throws IOException {
        this(is, format, encoding, null);
    }

    /**
     * The 8192 and the encoding go to the superclass. A null format triggers sniffing, and
     * fileName is only used as a fallback hint. A given "mol" or "csmol" is refined by peeking at
     * the first line: "$RXN V3000" gives "rxn:V3", another "$RXN" gives "rxn" or "csrxn", and
     * "$MDL REV" with one or two spaces gives "rgf" or "csrgf".
     */
    public MolInputStream(InputStream is, String format, String encoding, String fileName) throws IOException {
        super(is, 8192, encoding);
        if (format == null) {
            init(fileName);
        } else {
            boolean inFormatIsCsmol = format.equals("csmol");
            if (format.equals("mol") || inFormatIsCsmol) {
                String firstLine = readLine();
                if (firstLine != null) {
                    if (firstLine.startsWith("$RXN")) {
                        if (firstLine.startsWith("$RXN V3000")) {
                            format = "rxn:V3";
                        } else {
                            format = inFormatIsCsmol ? "csrxn" : "rxn";
                        }
                    } else if (firstLine.startsWith("$MDL  REV") || firstLine.startsWith("$MDL REV")) {
                        format = inFormatIsCsmol ? "csrgf" : "rgf";
                    }
                    // The peeked line is pushed back so the parser that later reads this stream
                    // still sees it; this only happens when a line was actually read.
                    putBackLine();
                }
            }
            fileFormat = format;
        }
    }
    
    /**
     * Acts only while the guess starts with "cxsmiles" and SMARTS is still possible; once it
     * switches to "cxsmarts", later calls leave it there. If the line has '@', '/' or '\' it picks
     * cxsmiles when SMILES still fits and cxsmarts otherwise; without those characters it moves to
     * cxsmarts only when SMILES is ruled out.
     */
    private void chooseSMILESorSMARTS(String line, boolean smartsPossible, boolean smilesPossible) {
        if (smartsPossible && fileFormat.startsWith("cxsmiles")) {
            if (line.indexOf('@') >= 0 || line.indexOf('/') >= 0 || line.indexOf('\\') >= 0) {
                fileFormat = smilesPossible ? "cxsmiles" : "cxsmarts";
            } else if (!smilesPossible) {
                fileFormat = "cxsmarts";
            }
        }
    }

    private void init(String fileName) throws IOException {
        // ch is the current byte and lastch the previous one; xpos counts bytes processed; line
        // counts completed lines, so the inner switch cases are 1-based line numbers.
        int ch, lastch = 0, xpos = 0, line = 0;
        boolean file_has_HASH_line = false;  // xyz
        boolean file_has_XYZ_line = false;  // xyz
        boolean file_has_PDB_line = false;  // pdb
        boolean file_has_second_XYZ_count = false;  // xyz
        boolean file_has_xml_line_1 = false;

        // The canBe flags start true and can only fall through &= across lines; canBeInchi starts
        // false and rises through |= as soon as one line looks like InChI.
        boolean canBeCube = true;
        boolean canBeChime = true;
        boolean canBeSmarts = true;
        boolean canBeSmiles = true;
        boolean canBeAbbrevmg = true;
        boolean canBeInchi = false;

        fileFormat = "cxsmiles";
        String oldEnc = getEncoding();
        // Keeps every consumed byte, line breaks included, so the whole prefix can be put back in
        // front of the stream afterwards.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The label lets any case end the whole scan; a plain break only leaves the inner switch
        // and reading goes on.
        l:
        while ((ch = bufincRead()) != -1) {
            baos.write(ch);
            switch (ch) {
                case '\n':
                case '\r':
                    // treat \r\n as nl
                    if ((lastch == '\r' && ch == '\n') || (lastch == '\n' && ch == '\r')) {
                        lastch = 0;
                        continue;
                    }
                    // Decodes the collected line with the stream's encoding when one is set,
                    // otherwise with the platform default.
                    String s = (oldEnc != null) ? new String(lineBuf, 0, lineCurrentColumn, oldEnc) :
                            new String(lineBuf, 0, lineCurrentColumn);
                    canBeChime &= MFileFormatUtil.canBeChime(s);
                    canBeSmarts &= MFileFormatUtil.canBeSMARTS(s);
                    canBeSmiles &= MFileFormatUtil.canBeSMILES(s);
                    canBeAbbrevmg &= MFileFormatUtil.canBeAbbrevgroup(s);
                    canBeInchi |= canBeInchiLine(s);
                    
                    chooseSMILESorSMARTS(s, canBeSmarts, canBeSmiles);
                    if (isCxSMILESLine(s)) {
                        fileFormat = "cxsmiles";
                        break l;
                    }
                    // An XML declaration on the first line is counted as a line but skips all
                    // other tests; the counters are advanced by hand because continue skips the
                    // bottom of the loop.
                    if (line == 0 && isXmlLine1(s)) {
                        lineCurrentColumn = 0;
                        file_has_xml_line_1 = true;
                        lastch = ch;
                        line++;
                        xpos++;
                        continue;
                    }
                    if (line == 0 &&
                            (isCmlLine(s) ||
                                    isMrvLine(s))) {
                        fileFormat = "mrv";
                        break l;
                    }
                    // The line after an XML declaration ends the scan with "mrv" whatever it
                    // contains.
                    if (line == 1 && file_has_xml_line_1) {
                        fileFormat = "mrv";
                        if (isMrvLine(s)) {
                            fileFormat = "mrv";
                        }
                        break l;
                    }
                    // The length is taken before the column is reset, and line is advanced before
                    // the switch, so the switch sees this line's 1-based number.
                    int columns = s.length();
                    lineCurrentColumn = 0;
                    line++;
                    switch (line) {
                        case 1:
                            // A base64-looking first line longer than two characters that starts
                            // with "H4" followed by 's', 't', 'u' or 'v' is taken as
                            // base64-wrapped gzip.
                            if (MFileFormatUtil.canBeBase64(s) && s.length() > 2 && s.startsWith("H4")) {
                                ch = s.charAt(2);
                                if (ch == 's' ||
                                        ch == 't' ||
                                        ch == 'u' ||
                                        ch == 'v'
                                        ) {
                                    fileFormat = "base64:gzip";
                                    break l;
                                }
                            }

                            if (MFileFormatUtil.canBeJTF(s)) {
                                fileFormat = "jtf";
                                break;
                            }
                            //first line may be a # comment starting smiles file
                            if (s.length() > 0 && s.charAt(0) == '#') {
                                file_has_HASH_line = true;
                                break;
                            }
                            //first line may be an atom count
                            if (isXYZCount(s)) {
                                file_has_XYZ_line = true;
                                break;
                            }
                            //check if it is a PDB line
                            if (canBePDBLine(s)) {
                                file_has_PDB_line = true;
                                break;
                            }
                        
                            if (isXYZLine(s)) {
                                fileFormat = "xyz";
                                break l;
                            }
                            //check if it is a SDF line
                            if (canBeSDFLine(s)) {
                                fileFormat = "sdf";
                                break l;
                            }
                            //check if it is a SYBYL header
                            if (columns >= 8) {
                                if ((checkPositiveInteger(s, 0, 4) & RIGHT_ALIGNED) != 0) {
                                    if (s.substring(4, 8).equals(" MOL")) {
                                        fileFormat = "sybyl";
                                        break l;
                                    }
                                }
                            }
                            if (columns >= 4 && s.startsWith("$RXN")) {
                                fileFormat = s.startsWith("$RXN V3000") ? "rxn:V3" : "rxn";
                                break l;
                            }
                            if (columns >= 8 && s.startsWith("$RDFILE ")) {
                                fileFormat = "rdf";
                                break l;
                            }
                            if ((columns >= 8 && s.substring(0, 8).equals("$MDL REV")) ||
                                    (columns >= 9 && s.substring(0, 9).equals("$MDL  REV"))) {
                                fileFormat = "rgf";
                                break l;
                            }
                            if ((columns >= 17 && s.substring(0, 17).toLowerCase().equals("@<tripos>molecule"))) {
                                fileFormat = "mol2";
                                break l;
                            }
                            // Any other first line keeps the default guess and reading continues.
                            break;
                        case 2:
                            if (file_has_PDB_line && canBePDBLine(s)) {
                                fileFormat = "pdb";
                                break l;
                            }
                            if (file_has_HASH_line && isXYZLine(s)) {
                                fileFormat = "xyz";
                                break l;
                            }
                            if (isXYZCount(s)) {
                                file_has_second_XYZ_count = true;
                            }
                            break;
                        case 3:
                            if (file_has_XYZ_line && isXYZLine(s)) {
                                fileFormat = "xyz";
                                break l;
                            }

                            if (canBeCube) {
                                canBeCube &= isCubeLine(s, 3);
                            }
                            break;
                        case 4:
                            //check if it is a MDL counts line
                            if (isMDLCountsLine(s)) {
                                fileFormat = "mol";
                                if (s.substring(0, 3).equals("  0")) {
                                    if (isMDLV3CountsLine(s)) {
                                        fileFormat = "mol:V3";
                                    }
                                    break l;
                                }
                            }
                            if (file_has_HASH_line && file_has_second_XYZ_count && isXYZLine(s)) {
                                fileFormat = "xyz";
                                break l;
                            }
                            if (canBeCube) {
                                canBeCube &= isCubeLine(s, 3);
                            }
                            break;
                        case 5:
                            if (fileFormat.equals("mol")) {
                                if (s.startsWith("M  V30 ")) {
                                    fileFormat = "mol:V3";
                                    break l;
                                }
                                //csmol files
                                if (s.length() == 10 || s.length() == 14) {
                                    fileFormat = "csmol";
                                    break l;
                                }
                                break l;
                            }
                            if (canBeCube) {
                                canBeCube &= isCubeLine(s, 3);
                            }
                            break;
                        case 6:
                            //comment
                            if (s.startsWith("#") || s.trim().length() == 0) {
                                break;
                            }
                            //check for volumetric data
                            if (canBeCube) {
                                canBeCube &= isCubeLine(s, 3);
                                if (canBeCube) {
                                    break;
                                }
                            }
                            break l;
                        case 7:
                            //comment
                            if (s.startsWith("#") || s.trim().length() == 0) {
                                break;
                            }
                            //check for volumetric data
                            if (canBeCube && isCubeLine(s, 4)) {
                                fileFormat = "cube";
                            }
                            break l;
                        default:
                            //comment
                            if (s.startsWith("#") || s.trim().length() == 0) {
                                break;
                            }
                            // @<TRIPOS>
                            if (s.length() >= 17 && s.substring(0, 17).toLowerCase().equals("@<tripos>molecule")) {
                                fileFormat = "mol2";
                                break l;
                            }
                            break l;
                    }
                    break;

                default:
                    //gzip magic number
                    if (xpos == 1 && lastch == 0x1f && ch == 0x8b) {
                        fileFormat = "gzip";
                        break l;
                    }
                    //serialized Java object magic number
                    if (xpos == 1 && lastch == 0xac && ch == 0xed) {
                        fileFormat = "beldetia.struc.Molecule";
                        break l;
                    }
                    //there was no special character:
                    if (lineCurrentColumn >= lineBuf.length) {
                        //allocate larger buffer
                        byte[] broot = new byte[lineBuf.length << 1];
                        System.arraycopy(lineBuf, 0, broot, 0, lineCurrentColumn);
                        lineBuf = broot;
                    }
                    // Only bytes other than CR and LF go into the line buffer.
                    lineBuf[lineCurrentColumn++] = (byte) ch;
                    break;
            }
            lastch = ch;
            xpos++;
        }

        byte[] baosAsX = baos.toByteArray();

        // The head is the first 20 bytes at most, each mapped to a char by its unsigned value and
        // then trimmed; it feeds the peptide tests.
        int maxLen = 20;

        char[] baosASmall;

        String head;
        if (baosAsX.length > maxLen) {
            baosASmall = new char[maxLen];
            for (int i = 0; i < (baosASmall.length); i++) {
                baosASmall[i] = (char) (baosAsX[i] & 0xFF);
            }
            head = String.copyValueOf(baosASmall).trim();
        } else {
            baosASmall = new char[baosAsX.length];
            for (int i = 0; i < (baosASmall.length); i++) {
                baosASmall[i] = (char) (baosAsX[i] & 0xFF);
            }
            head = String.copyValueOf(baosASmall).trim();
        }

        boolean canBePeptide1 = MFileFormatUtil.canBe1LetterPeptide(head);
        boolean canBePeptide3 = MFileFormatUtil.canBe3LetterPeptide(head);

        // line is still 0 when the scan ended before any line was counted, as with a single
        // unterminated line, a magic number or the cxsmiles marker. The partial line in the buffer
        // then gets the same tests.
        if (line == 0) {
            String s = (oldEnc != null) ? new String(lineBuf, 0, lineCurrentColumn, oldEnc) :
                    new String(lineBuf, 0, lineCurrentColumn);
            canBeChime &= MFileFormatUtil.canBeChime(s);
            canBeSmarts &= MFileFormatUtil.canBeSMARTS(s);
            canBeSmiles &= MFileFormatUtil.canBeSMILES(s);
            canBeAbbrevmg &= MFileFormatUtil.canBeAbbrevgroup(s);

            chooseSMILESorSMARTS(s, canBeSmarts, canBeSmiles);
            // Peptide tests switch from the 20-byte head to the whole line only when all four text
            // formats are ruled out and the guess is unchanged.
            if (!(canBeChime || canBeSmarts || canBeSmiles || canBeAbbrevmg) && fileFormat.equals("cxsmiles")) {
                canBePeptide1 = MFileFormatUtil.canBe1LetterPeptide(s);
                canBePeptide3 = MFileFormatUtil.canBe3LetterPeptide(s);
            }
        }

        // Empty input falls back to the file name, and the buffers are left untouched on return.
        // With no usable name, an IOException is thrown.
        if (baosAsX.length == 0) {
            fileFormat = MFileFormatUtil.getMostLikelyMolFormat(fileName);
            if (fileFormat != null) {
                return;
            } else {
                throw new IOException("Cannot read empty molecule file");
            }
        }
        //put the bytes read so far in front of the unread buffer content

        int nbuflen = buf.length;
        // nlen is the consumed prefix plus the unread bytes; the buffer doubles until both fit.
        // For example, 100 consumed and 8150 unread in 8192 bytes gives 8250, so it grows to
        // 16384.
        int nlen = baosAsX.length + count - pos;
        while (nbuflen < nlen) {
            nbuflen <<= 1;
        }
        byte[] oldBuf = buf;
        if (nbuflen != buf.length) {
            buf = new byte[nbuflen];
        }

        // The unread bytes move first, to just after the prefix. When buf is reused, writing the
        // prefix first could overwrite unread bytes still sitting at the front.
        System.arraycopy(oldBuf, pos, buf, baosAsX.length, count - pos);
        System.arraycopy(baosAsX, 0, buf, 0, baosAsX.length);

        // Settles text that still reads as cxsmiles. A single line is retested as a whole, in this
        // order: abbreviation group, then (if not SMARTS) one-letter peptide, three-letter peptide
        // and chime. Multi-line input uses the flags gathered per line.
        if (fileFormat.equals("cxsmiles")) {
            String ff = fileFormat;
            if (line == 0) {
            	char[] chs = new char[baosAsX.length];
	            for (int i = 0; i < (chs.length); i++) {
	            	chs[i] = (char) (baosAsX[i] & 0xFF);
        	    }
	            String s = String.copyValueOf(chs, 0, chs.length);

                if (MFileFormatUtil.canBeAbbrevgroup(s)) {
                    ff = "abbrevgroup";
                } else if (!MFileFormatUtil.canBeSMARTS(s)) {
                    if (MFileFormatUtil.canBe1LetterPeptide(s)) {
                        ff = "peptide:1";
                    } else if (MFileFormatUtil.canBe3LetterPeptide(s)) {
                        ff = "peptide:3";
                    } else if (MFileFormatUtil.canBeChime(s)) {
                        ff = "chime";
                    } else { 
                        canBeSmarts = false;
                    }
                }
            } else if (canBeAbbrevmg) {
                ff = "abbrevgroup";
            } else if (canBeInchi) {
                ff = "inchi";
            } else if (!canBeSmiles && !canBeSmiles && (canBePeptide1 || canBePeptide3)) {
                if (canBePeptide1 && !canBePeptide3) {
                    ff = "peptide:1";
                } else if (!canBePeptide1 && canBePeptide3) {
                    ff = "peptide:3";
                } else {
                    // Both peptide styles fit, so the choice is made from the head.
                    ff = MFileFormatUtil.guessPeptideFormat(head);
                }
            } else if (canBeChime && !canBeSmarts) {
                ff = "chime";
            }
            // When nothing replaced the default and SMARTS is ruled out, the file name decides;
            // with no answer there, an IOException is thrown.
            if (ff == fileFormat && !canBeSmarts) {
                ff = MFileFormatUtil.getMostLikelyMolFormat(fileName);
                if (ff == null) {
                    throw new IOException("file format not recognized");
                }
            }
            fileFormat = ff;
        }

        // Reset so the next read starts at the first byte of the rebuilt buffer. Its possibly
        // enlarged length is passed on as the desired buffer size.
        count = nlen;
        pos = 0;
        resetFilePointer();
        //buf length might have changed
        setDesiredBufferSize(buf.length);
    }


    /**
     * Check for positive integer surrounded by space. Used for
     * detecting ascii file formats like sdf, sybyl,
     */
    private static int checkPositiveInteger(String line, int offset, int length) {
        // Flags a digit at the field's left edge (LEFT_ALIGNED) and at its right edge
        // (RIGHT_ALIGNED), then requires the trimmed field to parse as an int, or returns 0. "
        // 12" gives 2, "12  " gives 1 and " ab " gives 0. The line must reach offset + length;
        // callers check this first.
        String sub = line.substring(offset, offset + length);

        char lastChar;
        char firstChar;
        int result = 0;
        firstChar = sub.charAt(0);
        lastChar = sub.charAt(sub.length() - 1);
        if (firstChar >= '0' && firstChar <= '9') {
            result |= LEFT_ALIGNED;
        }
        if (lastChar >= '0' && lastChar <= '9') {
            result |= RIGHT_ALIGNED;
        }
        if (result == 0) {
            return result;
        }
        sub = sub.trim();
        lastChar = sub.charAt(sub.length() - 1);
        firstChar = sub.charAt(0);
        if ((firstChar >= '0' && firstChar <= '9') || (lastChar >= '0' && lastChar <= '9')) {
            try {
                Integer.parseInt(sub);
            } catch (NumberFormatException e) {
                return 0;
            }
            return result;
        }
        return 0;
    }

    /**
     * Check for MDL "counts line"
     */
    private static boolean isMDLCountsLine(String line) {
        if (line.length() < 6) {
            return false;
        }
        // Both 3-character fields must share an alignment bit: "  5  4" is right-aligned twice and
        // passes, while "5    4" gives 1 & 2 = 0 and fails.
        if ((checkPositiveInteger(line, 0, 3) &
                checkPositiveInteger(line, 3, 3)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Check for v3000
     */
    private static boolean isMDLV3CountsLine(String line) {
        // Needs at least 39 characters so that columns 34-38 can hold "V3000".
        if (line.length() < 6 + 33) {
            return false;
        }
        return (line.substring(34, 39).equals("V3000"));
    }


    /*
     * Check for a data header (tag) line in an sd file,
     * like ">  <NAME>" optionally followed by a space and more text.
     */
    private static boolean canBeSDFLine(String line) {
        // Accepts ">  <", a letter, then letters, digits, '_', '.' or '-' up to a '>', which must
        // be followed by a space or the end of the line. ">  <NAME> x" passes, while ">  <NAME>x"
        // fails. A line that ends inside the name also passes.
        if (!line.startsWith(">  <") || line.length() < 5) {
            return false;
        }
        if (!Character.isLetter(line.charAt(4))) {
            return false;
        }
        int i = 5;
        for (; i < line.length(); i++) {
            char c = line.charAt(i);
            boolean allowed = Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-';
            if (!allowed) {
                if (c != '>') {
                    return false;
                }
                break;
            }
        }
        if (i < line.length() - 1) {
            if (line.charAt(i + 1) != ' ') {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the line is an atom count, that is a positive integer.
     */
    private static boolean isXYZCount(String s) {
        //is it possible to be a positive integer ?
        try {
            // The whole trimmed line must be an int above zero, so "0", "-3" and "12 atoms" all
            // fail.
            int i = Integer.parseInt(s.trim());
            return (i > 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Checks if the current line contains the beginning
     * of a PDB file.
     */
    private static boolean canBePDBLine(String s) {
        // Uppercases the line, then accepts a 6-character record name known to MFileFormatUtil, or
        // "MODEL" followed by five spaces and an integer in columns 10-13. For example, "MODEL
        // 1" yields "   1", which trims to 1.
        s = s.toUpperCase();
        if (s.length() < 6) {
            return false;
        }

        if (MFileFormatUtil.canBePDBRecord(s.substring(0, 6))) {
            return true;
        }

        // MODEL_n
        if (s.startsWith("MODEL     ") && s.length() >= 14) {
            s = s.substring(10, 14);
            s = s.trim();
            if (s.length() > 0) {
                try {
                    Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Case and surrounding whitespace are ignored.
     */
    private static boolean isXmlLine1(String s) {
        return (s.trim().toLowerCase().startsWith("<?xml"));
    }

    /**
     * The tag name must be followed by '>' or a space, so a longer tag such as "<cmlx>" does not
     * match.
     */
    private static boolean isCmlLine(String s) {
        s = s.trim().toLowerCase();
        return (s.startsWith("<cml>") || s.startsWith("<cml "));
    }

    private static boolean isMrvLine(String s) {
        s = s.trim().toLowerCase();
        return (s.startsWith("<mdocument>") || s.startsWith("<mdocument ")
                || s.startsWith("<molecule>") || s.startsWith("<molecule ")
                || s.startsWith("<reaction>") || s.startsWith("<reaction ")
        );
    }

    /**
     * atom symbol x y z
     */
    private static boolean isXYZLine(String s) {
        // The symbol is the first non-blank character uppercased plus the lowercase letters after
        // it, so "cl" reads as "Cl". A zero from MolAtom.numOf rejects the line; otherwise three
        // reals must follow. "Cl 0.0 1.5 -2.0" passes.
        int p, p1, p2;
        //first non-ws character
        if ((p = findNonWS(s, 0)) < 0) {
            return false;
        }
        p1 = p;
        p2 = p + 1;
        for (; p2 < s.length(); p2++) {
            char c = s.charAt(p2);
            if (c < 'a' || c > 'z') {
                break;
            }
        }
        if (p < s.length()) {
            if (MolAtom.numOf((new StringBuffer()).append(s.substring(p, p + 1).toUpperCase()).append(s.substring(p + 1, p2)).toString()) == 0) {
                return false;
            }
            p = findWS(s, p2);
            return (findReals(s, p, 3) >= 0);
        } else {
            return false;
        }
    }

//atomicNumber x y z

    private static boolean isCubeLine(String s, int numOfReals) {
        // The first token must be digits with an optional leading '-', followed by numOfReals
        // reals; any tokens after those are ignored. "-5 0.0 0.0 0.0" passes with three reals.
        int p, p1, p2;
        //first non-ws character
        if ((p = findNonWS(s, 0)) < 0) {
            return false;
        }
        p1 = p;
        p2 = findWS(s, p1);
        char c = s.charAt(p1);
        if (c != '-' && (c < '0' || c > '9')) {
            return false;
        }
        for (int i = p1 + 1; i < p2; ++i) {
            c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return (findReals(s, p2, numOfReals) >= 0);
    }

    /**
     * Parses num tokens with Double.valueOf, so forms like "1e-3" count. It returns the index just
     * past the last token, or -1 when a token is missing or not a number.
     */
    private static int findReals(String s, int pos, int num) {
        for (int i = 0; i < num; ++i) {
            int p;
            //first non-ws character
            if ((p = findNonWS(s, pos)) < 0) {
                return -1;
            }
            pos = findWS(s, p);
            String sub = s.substring(p, pos);
            try {
                Double nSub = Double.valueOf(sub);
            } catch (NumberFormatException nfe) {
                return -1;
            }
        }
        return pos;
    }

    /**
     * CR and LF count as whitespace here but not in findNonWS. It returns the string length when
     * no whitespace follows pos.
     */
    private static int findWS(String s, int pos) {
        for (int i = pos; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' ||
                    c == '\r' || c == '\n') {
                return i;
            }
        }
        return s.length();
    }

    /**
     * Only space and tab are skipped; -1 means the rest of the line is blank.
     */
    private static int findNonWS(String s, int pos) {
        for (int i = pos; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c != ' ' && c != '\t') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fixed once construction finishes, since every write to the field happens inside the
     * constructor.
     */
    public String getFormat() {
        return fileFormat;
    }

    /**
     * This and the following public checks forward a single line to MFileFormatUtil unchanged.
     */
    public static boolean canBeBase64(String line) {
        return MFileFormatUtil.canBeBase64(line);
    }

    public static boolean canBeChime(String line) {
        return MFileFormatUtil.canBeChime(line);
    }

    public static boolean canBeSMARTS(String line) {
        return MFileFormatUtil.canBeSMARTS(line);
    }

    public static boolean canBeSMILES(String line) {
        return MFileFormatUtil.canBeSMILES(line);
    }

    public static boolean canBeAbbrevgroup(String line) {
        return MFileFormatUtil.canBeAbbrevgroup(line);
    }

    private static boolean isCxSMILESLine(String line) {
        // Matches only this exact prefix, including the leading space.
        return line.startsWith(" |(-:cxsmiles:empty:-)|");
    }

    public static boolean canBeJTF(String line) {
        return MFileFormatUtil.canBeJTF(line);
    }


    /**
     * Copies the fields in order into a Vector, or returns null when MFileFormatUtil finds none.
     */
    public static Vector getJtfFields(String line) {
        String[] fields = MFileFormatUtil.getJTFFields(line);
        if (fields == null) {
            return null;
        }
        Vector v = new Vector(fields.length);
        for (int i = 0; i < fields.length; i++) {
            v.addElement(fields[i]);
        }
        return v;
    }


    private static boolean canBeInchiLine(String line) {
        // Requires "InChI=" followed by a digit. The exception covers lines too short to have a
        // seventh character, so "InChI=1S/..." passes and "InChI=" fails.
        boolean canBeInchi = line.startsWith("InChI=");
        try {
            canBeInchi &= (line.charAt(6) >= '0' && line.charAt(6) <= '9');
        } catch (IndexOutOfBoundsException e) {
            canBeInchi = false;
        }
        return canBeInchi;
    }
}
