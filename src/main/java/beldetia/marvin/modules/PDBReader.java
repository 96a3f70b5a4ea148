package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Reads Protein Data Bank records: ATOM/HETATM atoms (with their residue, element and charge
 * columns) and CONECT bonds (a partner listed n times means a bond of order n). One molecule
 * ends at END or ENDMDL. Atoms not named in CONECT records are bonded by their coordinates.
 */
public class PDBReader {
    private MolInputStream istream;
    private boolean fixBondTypes;
    private int hydrogenize;
    /** Bonds from coordinates; PdbImport passes its options to it. */
    final BondsFromCoords bondsFromCoords = new BondsFromCoords();

    public void setInput(MolInputStream mis) {
        istream = mis;
    }

    /** Guess the bond orders, charges and hydrogens of the bonds made from coordinates. */
    public void setFixBondTypes(boolean b) {
        fixBondTypes = b;
    }

    /** Nonzero: make the hydrogens implicit afterwards, with these flags (implicitizeHydrogens). */
    public void setHydrogenize(int flags) {
        hydrogenize = flags;
    }

    /** Reads the next molecule, null at the end of the input. */
    public Molecule read() throws IOException {
        Molecule mol = new Molecule();
        return read(mol) ? mol : null;
    }

    boolean read(Molecule mol) throws IOException {
        mol.clearForImport("pdb");
        mol.setStartPosition(istream.getFilePointer());
        Map serials = new HashMap();          // serial number -> atom
        Map conect = new HashMap();           // "i j" -> times listed from atom i
        String name = null;
        int n = 0;
        String line;
        while ((line = istream.readLine()) != null) {
            String rec = (line + "      ").substring(0, 6).toUpperCase();
            if (rec.startsWith("END")) {
                if (n > 0)
                    break;
            } else if (rec.equals("COMPND") && name == null) {
                name = field(line, 10, 80).replaceFirst("^MOLECULE:", "").replaceFirst(";$", "").trim();
            } else if (rec.equals("ATOM  ") || rec.equals("HETATM")) {
                char alt = line.length() > 16 ? line.charAt(16) : ' ';
                if (alt != ' ' && alt != 'A' && alt != '1')
                    continue;
                try {
                    MolAtom a = mol.reuseAtom(element(line, rec.equals("HETATM")), n++);
                    a.setXYZ(num(line, 30, 38), num(line, 38, 46), num(line, 46, 54));
                    a.setCharge(charge(field(line, 78, 80)));
                    String atomName = field(line, 12, 16);
                    int res = Molecule.residueTypeOf(field(line, 17, 20));
                    a.setResidueType(res);
                    if (field(line, 22, 26).length() > 0)
                        a.setResidueSeq(Integer.parseInt(field(line, 22, 26)));
                    a.setResidueAtomId(ResidueInfo.getAtomId(res, atomName));
                    serials.put(field(line, 6, 11), a);
                } catch (NumberFormatException e) {
                    throw new MolFormatException("Bad PDB record: " + line);
                }
            } else if (rec.equals("CONECT")) {
                String from = field(line, 6, 11);
                for (int c = 11; c < 31; c += 5) {
                    String to = field(line, c, c + 5);
                    if (to.length() > 0) {
                        String key = from + " " + to;
                        Integer k = (Integer)conect.get(key);
                        conect.put(key, new Integer(k == null ? 1 : k.intValue() + 1));
                    }
                }
            }
        }
        if (n == 0 && line == null)
            return false;
        mol.endReuse(n);
        mol.setDim(3);
        mol.setName(name != null ? name : "");
        Set bonded = new HashSet();
        for (Iterator it = conect.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            String[] ij = key.split(" ");
            MolAtom a = (MolAtom)serials.get(ij[0]), b = (MolAtom)serials.get(ij[1]);
            if (a == null || b == null || a == b || a.isBoundTo(b))
                continue;
            Integer back = (Integer)conect.get(ij[1] + " " + ij[0]);
            int order = Math.max(((Integer)conect.get(key)).intValue(), back != null ? back.intValue() : 0);
            mol.add(new MolBond(a, b, Math.min(order, 3)));
            bonded.add(a);
            bonded.add(b);
        }
        if (fixBondTypes)
            bondsFromCoords.parseOption("b", 0);
        bondsFromCoords.calc(mol, bonded);
        if (hydrogenize != 0)
            mol.implicitizeHydrogens(hydrogenize);
        mol.setEndPosition(istream.getFilePointer());
        return true;
    }

    /** The trimmed columns [from, to) of the line ("" past its end). */
    private static String field(String line, int from, int to) {
        return from >= line.length() ? "" : line.substring(from, Math.min(to, line.length())).trim();
    }

    private static double num(String line, int from, int to) {
        return Double.parseDouble(field(line, from, to));
    }

    /** "2+", "1-" (or "+2", "-"), 0 if empty. */
    private static int charge(String s) {
        if (s.length() == 0)
            return 0;
        int sign = s.indexOf('-') >= 0 ? -1 : 1;
        String d = s.replaceAll("[^0-9]", "");
        return sign * (d.length() > 0 ? Integer.parseInt(d) : 1);
    }

    /**
     * The element of the element column, or else of the atom name: a two-letter element if a
     * HETATM name starts with its symbol, otherwise the first letter.
     */
    private static int element(String line, boolean het) {
        String el = field(line, 76, 78);
        if (el.length() > 0 && MolAtom.numOf(cap(el)) > 0)
            return MolAtom.numOf(cap(el));
        // unknown elements become "any atom" (112)
        String nm = (line + "     ").substring(12, 16);
        if (het && Character.isLetter(nm.charAt(0)) && Character.isLetter(nm.charAt(1))
                && MolAtom.numOf(cap(nm.substring(0, 2))) > 0)
            return MolAtom.numOf(cap(nm.substring(0, 2)));
        nm = nm.replaceAll("[^A-Za-z]", "");
        int z = nm.length() > 0 ? MolAtom.numOf(nm.substring(0, 1).toUpperCase()) : 0;
        return z > 0 ? z : 112;
    }

    private static String cap(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }
}
