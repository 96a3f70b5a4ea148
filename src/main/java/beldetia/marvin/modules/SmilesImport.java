package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * SMILES and SMARTS import. One line is one molecule or reaction ({@code reactants>agents>products});
 * text after the first white space is the name. Import option "s" reads the line as SMARTS (query
 * atoms and bonds).
 * A class documented in the {@link beldetia.marvin.util.MolImportIface class}.
 */
public class SmilesImport implements MolImportIface, CallbackIface {
    /** Stands for the implicit hydrogen in the neighbour order of a chiral atom. */
    private static final int IMPLICIT_H = Integer.MAX_VALUE;
    private static final String BOND_CHARS = "-=#$:/\\~@!&;,";

    protected MolInputStream istream;
    protected boolean smarts = false;

    /** Atoms of the molecule read last, in SMILES order. */
    protected ArrayList atoms;

    /** Neighbour order (atom indices, IMPLICIT_H) of each atom, for tetrahedral stereo. */
    private ArrayList neighbours;
    /** Chirality read for each atom: 0 none, 1 "@", 2 "@@". */
    private ArrayList chirality;
    /** Bond direction marks: bond -> {from atom index, '/' or '\\'}. */
    private HashMap directions;
    /** Fields named by the import options "f<field>": the columns after the SMILES. */
    private ArrayList fields = new ArrayList();

    public void initMolImport(MolInputStream istream, String opts) {
        this.istream = istream;
        smarts = false;
        fields = new ArrayList();
        StringTokenizer st = new StringTokenizer(opts != null ? opts : "", ",");
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.length() > 1 && t.charAt(0) == 'f')
                fields.add(t.substring(1));
            else
                smarts |= t.indexOf('s') >= 0;
        }
    }

    /**
     * Reads the next non-empty line.
     */
    public boolean readMol(Molecule mol) throws IOException {
        String line;
        do {
            line = istream.readLine();
            if (line == null)
                return false;
        } while (line.trim().length() == 0);
        readMol(line.trim(), mol);
        return true;
    }

    /**
     * Reads a SMILES (or SMARTS) string, optionally followed by the name, into a molecule.
     */
    public void readMol(String line, Molecule mol) throws IOException {
        int sp = 0;
        while (sp < line.length() && !Character.isWhitespace(line.charAt(sp)))
            ++sp;
        String smi = line.substring(0, sp);
        String rest = line.substring(sp).trim();
        rest = readExtension(rest);
        int gt = smi.indexOf('>');
        Molecule target = mol;
        if (gt >= 0) {
            RxnMolecule rxn;
            if (mol instanceof RxnMolecule) {
                rxn = (RxnMolecule) mol;
            } else if (mol instanceof RgMolecule) {
                RgMolecule rg = (RgMolecule) mol;
                rg.clearForImport("smiles");
                rxn = (rg.getRoot() instanceof RxnMolecule) ? (RxnMolecule) rg.getRoot() : new RxnMolecule();
                rg.setRoot(rxn);
            } else {
                throw new MolFormatException("cannot read reaction into non-reaction molecule object");
            }
            rxn.clearForImport("smiles");
            mol.setDim(0);
            int gt2 = smi.indexOf('>', gt + 1);
            if (gt2 < 0)
                throw new MolFormatException("missing '>' in reaction SMILES: " + smi);
            reset();
            String[] parts = {smi.substring(0, gt), smi.substring(gt + 1, gt2), smi.substring(gt2 + 1)};
            int[] types = {RxnMolecule.REACTANTS, RxnMolecule.AGENTS, RxnMolecule.PRODUCTS};
            for (int p = 0; p < 3; ++p) {
                if (parts[p].length() == 0)
                    continue;
                Molecule m = new Molecule();
                m.setDim(0);
                int first = atoms.size();
                parse(parts[p], m);
                finish(m, first);
                // each disconnected piece is one reaction component
                MoleculeGraph[] frags = m.findFrags(Molecule.class);
                for (int f = 0; f < frags.length; ++f)
                    rxn.addComponent((Molecule) frags[f], types[p]);
            }
            target = rxn;
        } else {
            if (mol instanceof RgMolecule && ((RgMolecule) mol).getRoot() instanceof RxnMolecule)
                ((RgMolecule) mol).setRoot(new Molecule());
            if (mol instanceof RxnMolecule)
                throw new MolFormatException("cannot read molecule into reaction object");
            mol.clearForImport("smiles");
            mol.endReuse(0);
            mol.setDim(0);
            reset();
            parse(smi, mol);
            finish(mol, 0);
        }
        if (fields.isEmpty() && rest.length() > 0)
            mol.setName(rest);
        StringTokenizer values = new StringTokenizer(rest);
        for (int k = 0; k < fields.size() && values.hasMoreTokens(); ++k)
            mol.setProperty((String) fields.get(k), values.nextToken());
        readExtensionInto(target);
    }

    private void reset() {
        atoms = new ArrayList();
        neighbours = new ArrayList();
        chirality = new ArrayList();
        directions = new HashMap();
        aromaticAtoms = new ArrayList();
        chainStarts = new ArrayList();
        pendingAromatic = new ArrayList();
    }

    /**
     * Hook for extensions written after the SMILES: returns the text that remains (the name).
     */
    protected String readExtension(String rest) throws MolFormatException {
        return rest;
    }

    /**
     * Hook that applies the extension read by {@link #readExtension} to the molecule.
     */
    protected void readExtensionInto(Molecule mol) throws MolFormatException {
    }

    /**
     * Reads a SMILES string; returns null if it cannot be read.
     */
    public Object callback(String action, Object param) {
        if ("readSmiles".equals(action)) {
            Molecule mol = new Molecule();
            try {
                readMol((String) param, mol);
                return mol;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public Molecule createMol() {
        return new RgMolecule();
    }

    public boolean isSkippingSupported() {
        return true;
    }

    public boolean skipMol() throws IOException {
        String line;
        do {
            line = istream.readLine();
            if (line == null)
                return false;
        } while (line.trim().length() == 0);
        return true;
    }

    public boolean skipToNext() {
        return true;
    }

    // -------------------------------------------------------------- parser

    private int pos;
    private String s;

    private void parse(String str, Molecule mol) throws MolFormatException {
        s = str;
        pos = 0;
        ArrayList stack = new ArrayList();
        int prev = -1;
        String bondSym = null;
        HashMap rings = new HashMap(); // ring number -> {atom, bond symbol, neighbour slot}
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c == '(') {
                if (prev < 0)
                    throw error("branch without atom");
                stack.add(new Integer(prev));
                ++pos;
            } else if (c == ')') {
                if (stack.isEmpty())
                    throw error("unmatched ')'");
                prev = ((Integer) stack.remove(stack.size() - 1)).intValue();
                ++pos;
            } else if (c == '.') {
                prev = -1;
                ++pos;
            } else if (BOND_CHARS.indexOf(c) >= 0) {
                int st = pos;
                while (pos < s.length() && BOND_CHARS.indexOf(s.charAt(pos)) >= 0)
                    ++pos;
                bondSym = (bondSym == null ? "" : bondSym) + s.substring(st, pos);
            } else if (Character.isDigit(c) || c == '%') {
                int num;
                if (c == '%') {
                    if (pos + 3 > s.length() || !Character.isDigit(s.charAt(pos + 1))
                        || !Character.isDigit(s.charAt(pos + 2)))
                        throw error("bad ring number");
                    num = Integer.parseInt(s.substring(pos + 1, pos + 3));
                    pos += 3;
                } else {
                    num = c - '0';
                    ++pos;
                }
                if (prev < 0)
                    throw error("ring closure without atom");
                Integer key = new Integer(num);
                Object[] open = (Object[]) rings.remove(key);
                ArrayList nb = (ArrayList) neighbours.get(prev);
                if (open == null) {
                    nb.add(null); // filled when the ring is closed
                    rings.put(key, new Object[] {new Integer(prev), bondSym, new Integer(nb.size() - 1)});
                } else {
                    int other = ((Integer) open[0]).intValue();
                    ((ArrayList) neighbours.get(other)).set(((Integer) open[2]).intValue(), new Integer(prev));
                    nb.add(new Integer(other));
                    // a bond mark written at the closing digit goes from this atom
                    if (bondSym != null)
                        bond(mol, prev, other, bondSym);
                    else
                        bond(mol, other, prev, (String) open[1]);
                }
                bondSym = null;
            } else {
                int a = readAtom(mol);
                if (prev >= 0) {
                    // the implicit H of "[C@H]" follows the preceding atom
                    ((ArrayList) neighbours.get(a)).add(0, new Integer(prev));
                    ((ArrayList) neighbours.get(prev)).add(new Integer(a));
                    bond(mol, prev, a, bondSym);
                } else {
                    chainStarts.add(new Integer(a));
                }
                bondSym = null;
                prev = a;
            }
        }
        if (!stack.isEmpty())
            throw error("unmatched '('");
        if (!rings.isEmpty())
            throw error("unclosed ring");
    }

    private MolFormatException error(String msg) {
        return new MolFormatException(msg + " at position " + (pos + 1) + " in \"" + s + "\"");
    }

    /**
     * Reads one atom at pos, adds it to the molecule, and returns its index in SMILES order.
     */
    private int readAtom(Molecule mol) throws MolFormatException {
        char c = s.charAt(pos);
        MolAtom atom;
        boolean aromatic = false;
        int chiral = 0;
        int hcount = -1;
        if (c == '[') {
            int end = s.indexOf(']', pos);
            if (end < 0)
                throw error("missing ']'");
            String b = s.substring(pos + 1, end);
            pos = end + 1;
            int[] res = new int[4];
            atom = bracketAtom(b, res);
            aromatic = res[0] != 0;
            chiral = res[1];
            hcount = res[2];
        } else {
            String sym = null;
            if (c == '*') {
                sym = "*";
            } else if (s.startsWith("Cl", pos) || s.startsWith("Br", pos)) {
                sym = s.substring(pos, pos + 2);
            } else if ("BCNOPSFI".indexOf(c) >= 0) {
                sym = String.valueOf(c);
            } else if ("bcnops".indexOf(c) >= 0) {
                sym = String.valueOf(Character.toUpperCase(c));
                aromatic = true;
            } else if (smarts && (c == 'A' || c == 'a')) {
                sym = "*";
                aromatic = c == 'a';
            } else {
                throw error("unexpected character '" + c + "'");
            }
            pos += sym.equals("*") ? 1 : sym.length();
            atom = new MolAtom(sym.equals("*") ? 112 : MolAtom.numOf(sym));
            if (smarts && (c == 'A' || c == 'a'))
                atom.setQProp("a", aromatic ? 1 : 0);
        }
        mol.add(atom);
        atoms.add(atom);
        ArrayList nb = new ArrayList();
        if (hcount > 0)
            nb.add(new Integer(IMPLICIT_H));
        neighbours.add(nb);
        chirality.add(new Integer(chiral));
        aromaticAtoms.add(Boolean.valueOf(aromatic));
        return atoms.size() - 1;
    }

    /** Whether each atom was written in aromatic (lower case) form. */
    private ArrayList aromaticAtoms;
    /** Atoms that start a chain (no preceding atom). */
    private ArrayList chainStarts;

    /**
     * Reads the text between brackets. res gets {aromatic, chirality, H count}.
     */
    private MolAtom bracketAtom(String b, int[] res) throws MolFormatException {
        int i = 0;
        int n = b.length();
        int mass = 0;
        while (i < n && Character.isDigit(b.charAt(i)))
            mass = mass * 10 + (b.charAt(i++) - '0');
        if (smarts || b.indexOf(';') >= 0 || b.indexOf(',') >= 0 || b.indexOf('!') >= 0 || b.indexOf('&') >= 0)
            return queryAtom(b, res);
        if (i >= n)
            throw error("missing element symbol");
        int atno;
        char c = b.charAt(i);
        String sym;
        if (c == '*') {
            sym = "*";
            atno = 112;
        } else {
            sym = String.valueOf(c);
            if (i + 1 < n && Character.isLowerCase(b.charAt(i + 1))) {
                String two = b.substring(i, i + 2);
                if (MolAtom.numOf(two) > 0 || Character.isLowerCase(c) && MolAtom.numOf(cap(two)) > 0)
                    sym = two;
            }
            if (Character.isLowerCase(c)) {
                res[0] = 1;
                atno = MolAtom.numOf(cap(sym));
            } else {
                atno = MolAtom.numOf(sym);
            }
            if (atno <= 0)
                throw error("unknown element [" + b + "]");
        }
        i += sym.length();
        MolAtom atom = new MolAtom(atno);
        if (mass > 0)
            atom.setMassno(mass);
        if (i < n && b.charAt(i) == '@') {
            ++i;
            res[1] = 1;
            if (i < n && b.charAt(i) == '@') {
                ++i;
                res[1] = 2;
            }
            while (i < n && Character.isLetterOrDigit(b.charAt(i)) && b.charAt(i) != 'H')
                ++i; // @TH1 etc.: only the basic forms are used
        }
        int h = 0;
        if (i < n && b.charAt(i) == 'H') {
            ++i;
            h = 1;
            if (i < n && Character.isDigit(b.charAt(i)))
                h = b.charAt(i++) - '0';
        }
        res[2] = h;
        atom.setImplicitHcount(h);
        int charge = 0;
        while (i < n && (b.charAt(i) == '+' || b.charAt(i) == '-')) {
            char sign = b.charAt(i++);
            int d = 0;
            while (i < n && Character.isDigit(b.charAt(i)))
                d = d * 10 + (b.charAt(i++) - '0');
            charge += (sign == '+' ? 1 : -1) * (d == 0 ? 1 : d);
        }
        atom.setCharge(charge);
        if (i < n && b.charAt(i) == ':') {
            ++i;
            int map = 0;
            while (i < n && Character.isDigit(b.charAt(i)))
                map = map * 10 + (b.charAt(i++) - '0');
            atom.setAtomMap(map);
        }
        if (i != n)
            throw error("cannot read [" + b + "]");
        return atom;
    }

    private static String cap(String sym) {
        return Character.toUpperCase(sym.charAt(0)) + sym.substring(1);
    }

    /**
     * SMARTS atom: a conjunction of primitives is stored as element and query properties; an
     * expression with "," or "!" is kept as the atom's query string.
     */
    private MolAtom queryAtom(String b, int[] res) throws MolFormatException {
        MolAtom atom = new MolAtom(112);
        int c0 = b.lastIndexOf(':');
        String q = b;
        if (c0 > 0 && c0 + 1 < b.length() && b.substring(c0 + 1).matches("[0-9]+")) {
            atom.setAtomMap(Integer.parseInt(b.substring(c0 + 1)));
            q = b.substring(0, c0);
        }
        if (b.indexOf(',') >= 0 || b.indexOf('!') >= 0) {
            atom.setQuerystr(b);
            return atom;
        }
        String[] prims = q.split("[;&]");
        for (int p = 0; p < prims.length; ++p) {
            String t = prims[p];
            if (t.length() == 0)
                continue;
            char c = t.charAt(0);
            int num = -1;
            int k = 1;
            while (k < t.length() && Character.isDigit(t.charAt(k)))
                ++k;
            if (k > 1)
                num = Integer.parseInt(t.substring(1, k));
            if (c == '#' && k > 1 && k == t.length()) {
                atom.setAtno(num);
            } else if (c == 'v' && k == t.length()) {
                atom.setValenceProp(num < 0 ? 1 : num);
            } else if ((c == 'X' || c == 'D' || c == 'R' || c == 'r' || c == 'H')
                       && k == t.length()) {
                atom.setQProp(String.valueOf(c), num < 0 ? 1 : num);
            } else if (t.equals("a") || t.equals("A")) {
                atom.setQProp("a", c == 'a' ? 1 : 0);
            } else if (t.equals("*")) {
                // any atom
            } else if (c == '+' || c == '-') {
                int d = (k > 1) ? num : t.length();
                atom.setCharge((c == '+' ? 1 : -1) * d);
            } else {
                int[] r = new int[4];
                MolAtom a = bracketAtom0(t, r);
                if (a == null) {
                    atom.setQuerystr(b);
                    return atom;
                }
                atom.setAtno(a.getAtno());
                if (r[0] != 0)
                    atom.setQProp("a", 1);
            }
        }
        return atom;
    }

    /** Element symbol alone (upper or lower case), null if it is none. */
    private static MolAtom bracketAtom0(String t, int[] r) {
        String sym = Character.isLowerCase(t.charAt(0)) ? cap(t) : t;
        int atno = MolAtom.numOf(sym);
        if (atno <= 0)
            return null;
        r[0] = Character.isLowerCase(t.charAt(0)) ? 1 : 0;
        return new MolAtom(atno);
    }

    /**
     * Adds the bond between atoms i and j (SMILES order, i first).
     */
    private void bond(Molecule mol, int i, int j, String sym) throws MolFormatException {
        MolAtom a1 = (MolAtom) atoms.get(i);
        MolAtom a2 = (MolAtom) atoms.get(j);
        int type;
        char dir = 0;
        if (sym == null || sym.length() == 0) {
            boolean ar = ((Boolean) aromaticAtoms.get(i)).booleanValue()
                && ((Boolean) aromaticAtoms.get(j)).booleanValue();
            type = ar ? 4 : 1;
            if (ar)
                pendingAromatic.add(new int[] {i, j});
        } else if (sym.equals("-")) {
            type = 1;
        } else if (sym.equals("=")) {
            type = 2;
        } else if (sym.equals("#")) {
            type = 3;
        } else if (sym.equals(":")) {
            type = 4;
        } else if (sym.equals("/") || sym.equals("\\")) {
            type = 1;
            dir = sym.charAt(0);
        } else if (sym.equals("~")) {
            type = 8;
        } else if (smarts) {
            MolBond qb = new QueryBond(a1, a2, sym);
            mol.add(qb);
            return;
        } else {
            throw error("unknown bond \"" + sym + "\"");
        }
        MolBond bond = new MolBond(a1, a2, type);
        mol.add(bond);
        if (dir != 0)
            directions.put(bond, new int[] {i, dir});
    }

    /** Bonds made aromatic because both atoms are; those outside rings become single. */
    private ArrayList pendingAromatic;

    /**
     * Aromatic bonds outside rings become single, then the stereo marks are applied.
     */
    private void finish(Molecule mol, int first) {
        for (int k = 0; k < pendingAromatic.size(); ++k) {
            int[] p = (int[]) pendingAromatic.get(k);
            MolAtom a1 = (MolAtom) atoms.get(p[0]);
            MolAtom a2 = (MolAtom) atoms.get(p[1]);
            MolBond b = a1.getEdgeTo(a2);
            if (b != null && !inRing(a1, a2))
                b.setType(1);
        }
        pendingAromatic.clear();
        setParities(mol, first);
        setCisTrans();
        mol.valenceCheck();
    }

    /** True if a2 can be reached from a1 without the bond between them. */
    private static boolean inRing(MolAtom a1, MolAtom a2) {
        ArrayList queue = new ArrayList();
        java.util.HashSet seen = new java.util.HashSet();
        queue.add(a1);
        seen.add(a1);
        for (int q = 0; q < queue.size(); ++q) {
            MolAtom a = (MolAtom) queue.get(q);
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolAtom o = a.getBond(k).getOtherAtom(a);
                if (a == a1 && o == a2)
                    continue;
                if (o == a2)
                    return true;
                if (seen.add(o))
                    queue.add(o);
            }
        }
        return false;
    }

    /**
     * "@" means: seen from the first neighbour, the others are anticlockwise. The stored parity
     * compares that order with the order of atom indices, the implicit H counted last: odd
     * (16) when, with the last one pointing away, the others go clockwise in increasing order.
     */
    private void setParities(Molecule mol, int first) {
        for (int i = first; i < atoms.size(); ++i) {
            int ch = ((Integer) chirality.get(i)).intValue();
            ArrayList nb = (ArrayList) neighbours.get(i);
            if (ch == 0 || nb.size() < 3 || nb.size() > 4)
                continue;
            int[] order = new int[4];
            int m = nb.size();
            for (int k = 0; k < m; ++k)
                order[k] = ((Integer) nb.get(k)).intValue();
            if (m == 3) {
                // a lone pair stands where an implicit H would: first, or after the preceding atom
                order = chainStarts.contains(new Integer(i))
                    ? new int[] {IMPLICIT_H, order[0], order[1], order[2]}
                    : new int[] {order[0], IMPLICIT_H, order[1], order[2]};
            }
            // arrangement {n1, n2, n3 | n0}
            int[] arr = {order[1], order[2], order[3], order[0]};
            int[] idx = new int[4];
            MolAtom center = (MolAtom) atoms.get(i);
            for (int k = 0; k < 4; ++k)
                idx[k] = (arr[k] == IMPLICIT_H) ? IMPLICIT_H : mol.indexOf((MolAtom) atoms.get(arr[k]));
            boolean even = permutationSign(idx) > 0;
            int parity = (even == (ch == 1)) ? 16 : 32;
            center.setFlags(parity, 0x70);
        }
    }

    /** +1 if sorting the values takes an even number of swaps, -1 otherwise. */
    private static int permutationSign(int[] v) {
        int[] a = v.clone();
        int sign = 1;
        for (int i = 0; i < a.length; ++i)
            for (int j = 0; j < a.length - 1 - i; ++j)
                if (a[j] > a[j + 1]) {
                    int t = a[j];
                    a[j] = a[j + 1];
                    a[j + 1] = t;
                    sign = -sign;
                }
        return sign;
    }

    /**
     * Double bonds with a "/" or "\" bond at both ends get cis (0x40) or trans (0x20), relative to
     * those two neighbours.
     */
    private void setCisTrans() {
        for (int i = 0; i < atoms.size(); ++i) {
            MolAtom a = (MolAtom) atoms.get(i);
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond db = a.getBond(k);
                if (db.getType() != 2 || db.getAtom1() != a)
                    continue;
                MolAtom b = db.getAtom2();
                int[] x = marked(a, b);
                int[] y = marked(b, a);
                if (x == null || y == null)
                    continue;
                MolAtom xa = (MolAtom) atoms.get(x[0]);
                MolAtom ya = (MolAtom) atoms.get(y[0]);
                db.setStereo2Flags(xa, ya, (x[1] == y[1]) ? 0x40 : 0x20);
            }
        }
    }

    /**
     * A neighbour of a (other than b) joined by a direction-marked bond: {its SMILES index,
     * +1 if it lies "up" from a, -1 if "down"}.
     */
    private int[] marked(MolAtom a, MolAtom b) {
        int ai = atoms.indexOf(a);
        for (int k = 0; k < a.getBondCount(); ++k) {
            MolBond bd = a.getBond(k);
            int[] d = (int[]) directions.get(bd);
            MolAtom o = bd.getOtherAtom(a);
            if (d == null || o == b)
                continue;
            int sense = (d[1] == '/') ? 1 : -1;
            // "x/a" puts x below a; "a/x" puts x above a
            return new int[] {atoms.indexOf(o), (d[0] == ai) ? sense : -sense};
        }
        return null;
    }
}
