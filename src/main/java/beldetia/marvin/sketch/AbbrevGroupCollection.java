package beldetia.marvin.sketch;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A list of abbreviated groups. Each entry is either a line of an abbrevgroup file
 * ("name TAB SMILES TAB attachment...") or a molecule (a user template), named by its
 * "abbreviation" property or its name.
 */
public class AbbrevGroupCollection {
    private final Vector names = new Vector();
    /** String (abbrevgroup line) or Molecule. */
    private final Vector entries = new Vector();

    public AbbrevGroupCollection() {
    }

    /** Parses the contents of an abbrevgroup file; lines starting with '#' are comments. */
    public AbbrevGroupCollection(String text) {
        StringTokenizer st = new StringTokenizer(text, "\r\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken().trim();
            int tab = line.indexOf('\t');
            if (line.length() == 0 || line.startsWith("#") || tab <= 0) {
                continue;
            }
            names.addElement(line.substring(0, tab));
            entries.addElement(line);
        }
    }

    public AbbrevGroupCollection(Molecule[] mols) {
        for (int i = 0; i < mols.length; ++i) {
            String s = mols[i].getProperty("abbreviation");
            if (s == null || s.length() == 0) {
                s = mols[i].getName();
            }
            if (s != null && s.length() > 0) {
                names.addElement(s);
                entries.addElement(mols[i]);
            }
        }
    }

    /** Appends the entries of another collection. */
    public void add(AbbrevGroupCollection c) {
        for (int i = 0; i < c.getSize(); ++i) {
            names.addElement(c.names.elementAt(i));
            entries.addElement(c.entries.elementAt(i));
        }
    }

    public int getSize() {
        return names.size();
    }

    public String getAbbrevName(int i) {
        return (String) names.elementAt(i);
    }

    /** The definition text of the entry (the file line, or the molecule as SMILES). */
    public String getString(int i) {
        Object o = entries.elementAt(i);
        return o instanceof String ? (String) o : ((Molecule) o).toFormat("smiles");
    }

    /** A new molecule of the group: one superatom S-group named after it. */
    public Molecule getMolecule(int i) throws IOException {
        Object o = entries.elementAt(i);
        if (o instanceof Molecule) {
            return ((Molecule) o).cloneMolecule();
        }
        Molecule m = new MolImporter(new ByteArrayInputStream(((String) o).getBytes()), "abbrevgroup:").read();
        if (m == null) {
            throw new IOException("Cannot import abbreviated group " + getAbbrevName(i));
        }
        m.clean(2, null);
        return m;
    }
}
