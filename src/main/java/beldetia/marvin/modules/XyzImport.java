package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads XYZ records: an atom count line, a name line, then one "symbol x y z" line per atom. Bonds
 * are derived from the coordinates afterwards.
 */
public class XyzImport implements MolImportIface {
    private String currentLine;
    private int currentColumn;
    private int lineCount;
    
    protected MolInputStream istream;
    

    public XyzImport() {
    }

    public void initMolImport(MolInputStream inp, String options)
            throws IOException {

        istream = inp;
        
        bondsFromCoords = new BondsFromCoords();
        bondsFromCoords.initParser();
        
        if (options != null) {
            // Each position is offered to parseOption. When nothing is consumed (same index
            // returned), the loop steps one character so it always ends.
            for (int i=0; i<options.length(); ) {
                char ch = options.charAt(i);
                int r = bondsFromCoords.parseOption(options, i);
                if (r != i) {
                    i = r;
                }
                else {
                    i++;
                }
            }
        }
    }

    public boolean readMol(Molecule mol) throws IOException {
        try {
            int nLAtoms;
            int atno;
            String moleculeName;
            int i1;
            boolean hasData;
            // The start position is taken before comment lines are skipped, so they count as part
            // of this record.
            mol.setStartPosition(istream.getFilePointer());
            
            hasData = false;
            String line;
            // Blank lines and lines starting with '#' are skipped, so blank lines between records
            // are allowed. Only the end of the input leaves hasData false.
            while ((line = readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                if (line.length() > 0) {
                    hasData = true;
                }
                break;
            }

            if (!hasData) {
                return false;
            }

            
            // Only the first token of the count line is read; anything after it on that line is
            // ignored.
            nLAtoms = readInteger();
            if (nLAtoms < 0) {
                    throw new MolFormatException("Atom count is negative: " + nLAtoms);
            }
            else {
                line = readLine();
                if (line == null) {
                    throw new MolFormatException("Cannot read molecule name line in XYZ file");
                }
                // The name runs up to the first tab. For example, "water\tE=-76.4" gives "water".
                int tabPos = line.indexOf('\t');
                if (tabPos < 0) {
                    tabPos = line.length();
                }
                moleculeName = line.substring(0, tabPos).trim();
                // This reads the first atom line when the count is positive. If it is null the loop
                // never runs and a positive count fails as truncated.
                line = nLAtoms > 0 ? readLine() : null;
            }

            mol.clearForImport("xyz");
            mol.setName(moleculeName);
            mol.setDim(3);
            
	        
            i1 = 0;
	        String [] sym = new String[1];
	        while (line != null) {
	            // Symbol and all three coordinates must be on one line, since readCoordinate()
	            // never moves to the next line.
	            atno = readAtno(sym);
                double x = readCoordinate();
                double y = readCoordinate();
                double z = readCoordinate();
		        MolAtom atom = mol.reuseAtom(atno, i1);

		        atom.setForSpecIsotopeSymbol(sym[0]);
                
		        atom.setXYZ(x, y, z);

                // No line is read after the last counted atom. For example, with nLAtoms=3 reading
                // stops after i1=2, so the stream stays at the next record.
                if (nLAtoms >= 0 && i1 >= nLAtoms-1) {
                    line = null;
                }
                else {
                    line = readLine();
                }
                ++i1;
	        }

            if (nLAtoms >= 0 && nLAtoms != i1) {
                throw new MolFormatException(lineCount +
                        ": file truncated, only " + i1 + " atoms be read from " + nLAtoms);
            }
	        
	        mol.endReuse(i1);
            
            // The end position is right after the last atom line.
            mol.setEndPosition(istream.getFilePointer());

            // Bonds are computed only after every atom has its coordinates.
            bondsFromCoords.calc(mol);
	        
	    } catch (NumberFormatException e) {
	        throw new MolFormatException(lineCount + ": error in line");
	    }

        return true;
    }

    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * Skipping is not supported, so skipMol and skipToNext always return false.
     */
    public boolean isSkippingSupported() {
        return false;
    }

    public boolean skipMol() {
        return false;
    }

    public boolean skipToNext() {
        return false;
    }

    protected BondsFromCoords bondsFromCoords;

    /** skips whitespaces in the current line starting at the current column */
    protected void readws() {
        String s = currentLine;
        int n = currentColumn;
        while (n < s.length()) {
            char c = s.charAt(n);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                break;
            }
            ++n;
        }
        currentColumn = n;
    }


    /** locates the end of the word starting at the current column. A word
     ends in a whitespace or after the last char of the current line.
     @return the position after the last character of the current word
     */
    protected int findWordEnd() {
        String s = currentLine;
        int n = currentColumn;
        
        while (n < s.length()) {
            char c = s.charAt(n);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                break;
            }
            ++n;
        }

        return n;
    }

    
    /** reads an atom symbol from the current column and increases currentColumn */
    private int readAtno(String[] symbol) {
        readws();
        String s = currentLine;
        int n1 = currentColumn;
        int n2 = findWordEnd();
        if (n1 >= n2) {
            symbol[0] = null;
            return 0;
        }
        
        String s1 = s.substring(n1, n1+1).toUpperCase();
        // s2 is at most one character, and empty for a one-letter word.
        String s2 = n2>n1+2 ? s.substring(n1+1, n1+2) : s.substring(n1+1, n2);
        String str = s1 + s2;
        int atno = MolAtom.numOf(str);
        
        symbol[0] = str;
        if (atno == 0) {
            // try the whole word with lower case tail
            str = s1 + s.substring(n1+1, n2).toLowerCase();
            atno = MolAtom.numOf(str);
            symbol[0] = str;
        }
        // A one-letter word already tried s1 alone in the first attempt.
        if (atno == 0 && n2 >= n1+2) {
            // fall back to the first letter alone
            atno = MolAtom.numOf(s1);
            symbol[0] = s1;
        }
        
        // The column moves past the word even when no element was found.
        currentColumn = n2;
        return atno;
    }
    

    /** reads an integer from the current column */
    protected int readInteger() throws IOException {
        readws();
        int n1 = currentColumn;
        int n2 = findWordEnd();
        if (n1 >= n2) {
	    throw new MolFormatException("line " + lineCount + ": integer missing");
	} else {
            String s;
	    try {
                s = currentLine.substring(n1, n2);
                currentColumn = n2;
                return Integer.valueOf(s).intValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw new MolFormatException("line " + lineCount + ": cannot read an integer");
    }

    /** reads a coordinate value from the current column */
    protected double readCoordinate() throws IOException {
        return readCoordinate(false);
    }

    /** reads a coordinate value from the current column. If the column is at
     present the word end, then a new line is read */
    protected double readCoordinate(boolean nextLine) throws IOException {
        readws();
        int n1 = currentColumn;
        int n2 = findWordEnd();
        if (n1 >= n2) {
            if (nextLine && readLine() != null) {
                return readCoordinate(false);
            }
	    throw new MolFormatException("line " + lineCount + ": coordinate missing");
	} else {
            String s;
	    try {
                s = currentLine.substring(n1, n2);
                currentColumn = n2;
                return Double.valueOf(s).doubleValue();
	    } catch (NumberFormatException e) {
	    }
	}
	throw new MolFormatException("line " + lineCount + ": cannot read a coordinate");
    }

    /** Reads a single line and increases current line counter. Also initializes
     current column number */
    protected String readLine() throws IOException {
        ++lineCount;
        currentColumn = 0;
        return currentLine = istream.readLine();
    }
}
