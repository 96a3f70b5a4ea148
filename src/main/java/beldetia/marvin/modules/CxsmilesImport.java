/*
 * Applies the CXSMILES extension in two steps: readExtension cuts the "|...|" block off the text
 * after the SMILES and keeps its inside in ext, then readExtensionInto sets it onto the atoms
 * already parsed, so it must run after them. Sections are scanned left to right, and sectionEnd
 * finds where skipped and radical sections stop.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

/**
 * CXSMILES import: SMILES followed by an extension block "|...|" whose sections (separated by
 * ",") give atom aliases ("$a;b;...$"), radicals ("^1:0,3") and coordinates
 * ("(x,y,z;...)"), atoms counted in SMILES order. Other sections are skipped. Option "s" reads
 * CXSMARTS.
 */
public class CxsmilesImport extends SmilesImport {
    /**
     * Inside of the block without the bars, or null when the text had none.
     */
    private String ext;

    /**
     * Takes the extension block off the front of the text after the SMILES.
     */
    protected String readExtension(String rest) throws MolFormatException {
        // Reset so that text without a block leaves nothing from an earlier call.
        ext = null;
        if (!rest.startsWith("|"))
            return rest;
        int end = rest.indexOf('|', 1);
        if (end < 0)
            throw new MolFormatException("missing closing '|' in CXSMILES extension");
        // For "|$a$| name" ext becomes "$a$" and "name" is returned.
        ext = rest.substring(1, end);
        return rest.substring(end + 1).trim();
    }

    protected void readExtensionInto(Molecule mol) throws MolFormatException {
        if (ext == null)
            return;
        int i = 0;
        boolean coords = false;
        while (i < ext.length()) {
            char c = ext.charAt(i);
            if (c == '$') {
                int end = ext.indexOf('$', i + 1);
                if (end < 0)
                    throw new MolFormatException("missing closing '$' in CXSMILES aliases");
                // The -1 limit keeps empty labels, so label k stays on atom k; labels past the
                // atom count are dropped.
                String[] labels = ext.substring(i + 1, end).split(";", -1);
                for (int k = 0; k < labels.length && k < atoms.size(); ++k)
                    if (labels[k].matches("_R[0-9]+")) { // R-group atom, "_p" a star atom
                        ((MolAtom) atoms.get(k)).setAtno(115);
                        ((MolAtom) atoms.get(k)).setRgroup(Integer.parseInt(labels[k].substring(2)));
                    } else if (labels[k].equals("_p"))
                        ((MolAtom) atoms.get(k)).setAtno(117);
                    else if (labels[k].length() > 0)
                        ((MolAtom) atoms.get(k)).setAliasstr(labels[k]);
                i = end + 1;
            } else if (c == '(') {
                int end = ext.indexOf(')', i);
                if (end < 0)
                    throw new MolFormatException("missing ')' in CXSMILES coordinates");
                String[] xyz = ext.substring(i + 1, end).split(";", -1);
                for (int k = 0; k < xyz.length && k < atoms.size(); ++k) {
                    // Missing or empty fields stay 0, so "1.5,2" puts the atom at (1.5, 2, 0); a
                    // nonzero z anywhere makes the molecule 3D.
                    String[] v = xyz[k].split(",", -1);
                    double[] d = new double[3];
                    for (int j = 0; j < v.length && j < 3; ++j)
                        d[j] = v[j].length() == 0 ? 0 : Double.parseDouble(v[j]);
                    ((MolAtom) atoms.get(k)).setXYZ(d[0], d[1], d[2]);
                    coords |= d[2] != 0;
                }
                mol.setDim(coords ? 3 : 2);
                i = end + 1;
            } else if (c == '^' && i + 2 < ext.length() && ext.charAt(i + 2) == ':') {
                // ^1..^5 stand for the radical values 1, 2, 6, 10 and 3
                int r = new int[] {0, 1, 2, 6, 10, 3}[ext.charAt(i + 1) - '0'];
                // For "^1:0,3", r is 1, i moves past the colon, sectionEnd(2) scans "0,3" to the
                // end, and atoms 0 and 3 get radical 1.
                i += 3;
                int end = sectionEnd(i - 1);
                StringTokenizer st = new StringTokenizer(ext.substring(i, end), ",");
                while (st.hasMoreTokens())
                    ((MolAtom) atoms.get(Integer.parseInt(st.nextToken()))).setRadical(r);
                i = end;
            } else {
                i = sectionEnd(i);
            }
            // Each branch leaves i on the separating comma or at the end.
            if (i < ext.length() && ext.charAt(i) == ',')
                ++i;
        }
    }

    /**
     * End of a section whose items are numbers separated by ",": the next character that starts
     * another section.
     */
    private int sectionEnd(int i) {
        int colon = ext.indexOf(':', i);
        int comma = ext.indexOf(',', i);
        // A comma before any colon ends a section that has no number list.
        if (comma >= 0 && (colon < 0 || comma < colon))
            return comma;
        // Otherwise the digits, dots and digit-followed commas after the colon are consumed, so
        // "c:2,4,$x$" stops at the comma before "$"; with neither a colon nor a comma the rest is
        // skipped.
        int j = (colon < 0) ? ext.length() : colon + 1;
        while (j < ext.length() && (Character.isDigit(ext.charAt(j)) || ext.charAt(j) == '.'
                                    || ext.charAt(j) == ',' && j + 1 < ext.length() && Character.isDigit(ext.charAt(j + 1))))
            ++j;
        return j;
    }
}
