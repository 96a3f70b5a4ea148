package beldetia.struc;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule: a molecule graph with a name, properties, S-groups and the format it was read
 * from.
 * <p>
 * S-groups: each group belongs to the molecule that holds its atoms, and is also listed in every
 * molecule above it (reaction, R-group molecule), so that the top molecule lists all groups.
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 4717436472815617446L;

    /** Residue names; a residue type is the index in this list plus one. */
    private static final String[] RESIDUES = {
        "ALA", "ARG", "ASN", "ASP", "CYS", "GLN", "GLU", "GLY", "HIS", "ILE", "LEU", "LYS",
        "MET", "PHE", "PRO", "SER", "THR", "TRP", "TYR", "VAL", "A", "C", "G", "T", "U",
        "DA", "DC", "DG", "DT", "HOH"
    };

    private String name = "";
    private String comment;
    private String inputFormat;
    private long startPosition, endPosition;
    private List sgroups = new ArrayList();
    private boolean guiContracted;
    /** Groups expanded for cleaning, contracted again by contractExpandedSgroups. */
    private transient List expandedForClean;

    public Molecule() {
        this(null, 32, 32);
    }

    public Molecule(MoleculeGraph parent, int nodeCapacity, int edgeCapacity) {
        super(parent, nodeCapacity, edgeCapacity);
    }

    /** A molecule holding one atom. */
    public Molecule(MoleculeGraph parent, MolAtom atom) {
        this(parent, 1, 0);
        add(atom);
    }

    // ------------------------------------------------------------ name, format, positions

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String fmt) {
        inputFormat = fmt;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(long pos) {
        startPosition = pos;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public void setEndPosition(long pos) {
        endPosition = pos;
    }

    public boolean isReaction() {
        return false;
    }

    public Molecule getSimplifiedMolecule() {
        return this;
    }

    // ------------------------------------------------------------ properties

    /** A null value removes the property. */
    public void setProperty(String key, String value) {
        properties().setString(key, value);
    }

    public String getProperty(String key) {
        return properties().getString(key);
    }

    public void setPropertyObject(String key, Object value) {
        properties().setObject(key, value);
    }

    public Object getPropertyObject(String key) {
        return properties().getObject(key);
    }

    public int getPropertyCount() {
        return properties().size();
    }

    public String getPropertyKey(int i) {
        return properties().getKey(i);
    }

    public void clearProperties() {
        String[] keys = properties().getKeys();
        for (int i = 0; i < keys.length; ++i)
            properties().set(keys[i], null);
    }

    public void clearExtraLabels() {
        MoleculeGraph g = getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); ++i)
            g.getAtom(i).setExtraLabel(null);
    }

    // ------------------------------------------------------------ export

    /** Like exportToFormat, with failures thrown as IllegalArgumentException. */
    public String toFormat(String fmt) {
        try {
            return exportToFormat(fmt);
        } catch (MolExportException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * The molecule in the given format. As with MDocument.exportToFormat, a single final newline
     * is removed.
     */
    public String exportToFormat(String fmt) throws MolExportException {
        Object o = exportToObject(fmt);
        if (!(o instanceof String))
            return null;
        String s = (String)o;
        int len = s.length();
        return len > 0 && s.indexOf('\n') == len - 1 ? s.substring(0, len - 1) : s;
    }

    /** The molecule in the given format; text is cut to bytes char by char. */
    public byte[] toBinFormat(String fmt) {
        try {
            Object o = exportToObject(fmt);
            return o instanceof String ? latin1((String)o) : (byte[])o;
        } catch (MolExportException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private Object exportToObject(String fmt) throws MolExportException {
        MolExportModule exporter = MolExportModule.loadMarvinModule(fmt);
        if (exporter == null)
            throw new MolExportException("Cannot export molecule in unknown format \"" + fmt + "\"");
        return exportToObject(new Molecule[] { this }, fmt, exporter);
    }

    /**
     * Runs the exporter over the molecules: header, one conversion per molecule, footer. The
     * parts are joined as text, or as bytes if any part is binary.
     */
    public static Object exportToObject(Molecule[] mols, String fmt, MolExportModule exporter)
            throws MolExportException {
        List parts = new ArrayList();
        parts.add(exporter.open(fmt));
        for (int i = 0; i < mols.length; ++i)
            parts.add(exporter.convert(mols[i]));
        parts.add(exporter.close());
        boolean binary = false;
        for (int i = 0; i < parts.size(); ++i)
            binary |= parts.get(i) instanceof byte[];
        if (!binary) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < parts.size(); ++i)
                if (parts.get(i) != null)
                    sb.append(parts.get(i));
            return sb.toString();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.size(); ++i) {
            Object o = parts.get(i);
            byte[] b = o instanceof String ? latin1((String)o) : (byte[])o;
            if (b != null)
                out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static byte[] latin1(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; ++i)
            b[i] = (byte)s.charAt(i);
        return b;
    }

    // ------------------------------------------------------------ copies and graph changes

    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        clonecopy(m);
        return m;
    }

    public Object clone() {
        return cloneMolecule();
    }

    /**
     * A copy together with a copy of the document, if this is the main structure of one.
     */
    public Molecule cloneMoleculeWithDocument() {
        MDocument doc = getDocument();
        if (doc == null || doc.getMainMoleculeGraph() != this)
            return cloneMolecule();
        return (Molecule)new MDocument(doc).getMainMoleculeGraph();
    }

    public CGraph newInstance() {
        Molecule m = new Molecule();
        makeItSimilar(m);
        return m;
    }

    public void clonecopy(CGraph g) {
        clonecopyWithoutSgroups(g);
        if (g instanceof Molecule) {
            Molecule m = (Molecule)g;
            m.removeAllSgroups();
            Map atomMap = new HashMap();
            for (int i = 0; i < getAtomCount() && i < m.getAtomCount(); ++i)
                atomMap.put(getAtom(i), m.getAtom(i));
            Map sgMap = new HashMap();
            for (int i = 0; i < sgroups.size(); ++i) {
                Sgroup sg = getSgroup(i);
                sgMap.put(sg, sg.cloneSgroup(m, atomMap));
            }
            for (int i = 0; i < sgroups.size(); ++i) {
                Sgroup sg = getSgroup(i);
                for (int j = 0; j < sg.getChildSgroupCount(); ++j) {
                    Sgroup child = (Sgroup)sgMap.get(sg.getChildSgroup(j));
                    if (child != null)
                        ((Sgroup)sgMap.get(sg)).addChildSgroup(child);
                }
            }
        }
    }

    /** Copies the graph and the molecule fields, not the S-groups. */
    public void clonecopyWithoutSgroups(CGraph g) {
        super.clonecopy(g);
        copyFields(g);
    }

    public void clonelesscopy(CGraph g) {
        super.clonelesscopy(g);
        copyFields(g);
    }

    private void copyFields(CGraph g) {
        if (g instanceof Molecule) {
            Molecule m = (Molecule)g;
            m.name = name;
            m.comment = comment;
            m.inputFormat = inputFormat;
            m.startPosition = startPosition;
            m.endPosition = endPosition;
            m.guiContracted = guiContracted;
        }
    }

    public void clearForImport(String fmt) {
        super.clearForImport(fmt);
        sgroups.clear();
        name = "";
        comment = null;
        inputFormat = fmt;
        guiContracted = false;
        expandedForClean = null;
        clearProperties();
    }

    /** Fuses the graph; S-groups of a fused molecule come along. */
    public void fuse(CGraph g) {
        super.fuse(g);
        if (g instanceof Molecule && g != this)
            addSgroupsOf((Molecule)g);
    }

    /**
     * Importers fill the molecule atom by atom after clearForImport: the atom at index gets a new
     * atom of the given atomic number, and endReuse drops the atoms left over from before.
     */
    public MolAtom reuseAtom(int atno, int index) {
        MolAtom a = new MolAtom(atno);
        if (index < getNodeCount())
            setNode(index, a);
        else
            add(a);
        return a;
    }

    public void endReuse(int atomCount) {
        if (atomCount < nodeCount) {
            for (int i = atomCount; i < nodeCount; ++i)
                nodes[i] = null;
            nodeCount = atomCount;
            resetCtab();
        }
    }

    protected SelectionMolecule getGraphUnionAsSelection() {
        SelectionMolecule sm = new SelectionMolecule();
        fillSelectionMolecule(sm);
        return sm;
    }

    // ------------------------------------------------------------ S-groups

    /** The index of an S-group in this molecule, -1 if it is not here. */
    public int indexOf(Sgroup sg) {
        return sgroups.indexOf(sg);
    }

    public int getSgroupCount() {
        return sgroups.size();
    }

    public Sgroup getSgroup(int i) {
        return (Sgroup)sgroups.get(i);
    }

    public Sgroup[] getSgroupArray() {
        return (Sgroup[])sgroups.toArray(new Sgroup[sgroups.size()]);
    }

    /** Lists the group here and in every molecule above. */
    void registerSgroup(Sgroup sg) {
        for (CGraph g = this; g != null; g = g.getParent())
            if (g instanceof Molecule && !((Molecule)g).sgroups.contains(sg))
                ((Molecule)g).sgroups.add(sg);
    }

    private void unregisterSgroup(Sgroup sg) {
        for (CGraph g = this; g != null; g = g.getParent())
            if (g instanceof Molecule)
                ((Molecule)g).sgroups.remove(sg);
        if (sg.parentMol != null && sg.parentMol != this)
            sg.parentMol.unregisterSgroup(sg);
        sg.detach();
    }

    /**
     * Adds the atom to the group (and to the groups above it), or takes it out. A group left
     * without atoms and children is removed, except a contracted superatom group.
     */
    public void setSgroupParent(MolAtom atom, Sgroup sg, boolean add) {
        if (add) {
            if (!sgroups.contains(sg)) {
                sg.parentMol = this;
                registerSgroup(sg);
            }
            for (Sgroup p = sg; p != null; p = p.getParentSgroup())
                p.addAtom(atom);
        } else {
            sg.removeAtom(atom);
            if (sg.getAtomCount() == 0 && sg.getChildSgroupCount() == 0 && sg.isExpanded())
                unregisterSgroup(sg);
        }
    }

    /** The first group (in list order) that contains the atom or stands for it. */
    public Sgroup findSgroupContaining(MolAtom atom) {
        for (int i = 0; i < sgroups.size(); ++i)
            if (getSgroup(i).hasAtom(atom))
                return getSgroup(i);
        return null;
    }

    public Sgroup findSmallestSgroupContaining(MolAtom atom) {
        Sgroup best = null;
        for (int i = 0; i < sgroups.size(); ++i) {
            Sgroup sg = getSgroup(i);
            if (sg.hasAtom(atom) && (best == null || sg.getAtomCount() < best.getAtomCount()))
                best = sg;
        }
        return best;
    }

    /** Lists the groups of m here, each under the molecule that now holds its atoms. */
    public void addSgroupsOf(Molecule m) {
        Sgroup[] a = m.getSgroupArray();
        for (int i = 0; i < a.length; ++i) {
            Sgroup sg = a[i];
            MolAtom atom = graphAtomOf(sg);
            CGraph owner = atom != null ? atom.getParent() : null;
            Molecule mol = owner instanceof Molecule ? (Molecule)owner : this;
            sg.parentMol = mol;
            mol.registerSgroup(sg);
            registerSgroup(sg);
        }
    }

    /** An atom of the group that is in a graph: the superatom of a contracted group. */
    private static MolAtom graphAtomOf(Sgroup sg) {
        if (sg instanceof SuperatomSgroup && !sg.isExpanded())
            return ((SuperatomSgroup)sg).getSuperAtom();
        return sg.getAtomCount() != 0 ? sg.getAtom(0) : null;
    }

    public void removeSgroupsOf(Molecule m) {
        sgroups.removeAll(m.sgroups);
    }

    public void removeAllSgroups() {
        sgroups.clear();
    }

    public void removeSgroupFromList(Sgroup sg) {
        sgroups.remove(sg);
    }

    /** Groups whose atoms are in frag move to frag. */
    public void reparentSgroups(Molecule frag) {
        for (int i = 0; i < sgroups.size(); ++i) {
            Sgroup sg = getSgroup(i);
            MolAtom a = graphAtomOf(sg);
            if (a != null && sg.parentMol != frag && frag.indexOf(a) >= 0) {
                if (sg.parentMol != null && sg.parentMol != this)
                    sg.parentMol.sgroups.remove(sg);
                sg.parentMol = frag;
                frag.registerSgroup(sg);
            }
        }
    }

    /**
     * After oldFrag of src was copied to newFrag (with its groups), lists the copies here, in
     * the order src lists the originals.
     */
    public void addSgroupClones(Molecule src, Molecule oldFrag, Molecule newFrag) {
        for (int i = 0; i < src.sgroups.size(); ++i) {
            int k = oldFrag.sgroups.indexOf(src.sgroups.get(i));
            if (k >= 0 && k < newFrag.sgroups.size() && !sgroups.contains(newFrag.sgroups.get(k)))
                sgroups.add(newFrag.sgroups.get(k));
        }
    }

    /** True if some expandable group is contracted. */
    public boolean isExpandable(int flags) {
        for (int i = 0; i < sgroups.size(); ++i)
            if (getSgroup(i) instanceof Expandable && !getSgroup(i).isExpanded())
                return true;
        return false;
    }

    public boolean expandSgroups() {
        return expandSgroups(0);
    }

    public boolean expandSgroups(int flags) {
        return expandAll(flags, null);
    }

    private boolean expandAll(int flags, List done) {
        boolean changed = false;
        Sgroup[] a = getSgroupArray();
        for (int i = 0; i < a.length; ++i)
            if (a[i] instanceof Expandable && !a[i].isExpanded() && ((Expandable)a[i]).expand(flags)) {
                changed = true;
                if (done != null)
                    done.add(a[i]);
            }
        return changed;
    }

    public boolean contractSgroups() {
        boolean changed = false;
        Sgroup[] a = getSgroupArray();
        for (int i = 0; i < a.length; ++i)
            if (a[i] instanceof Expandable && a[i].isExpanded())
                changed |= ((Expandable)a[i]).contract(0);
        return changed;
    }

    /** Expands every group and removes all groups, keeping their atoms. */
    public boolean ungroupSgroups() {
        expandSgroups(0);
        if (isExpandable(0))
            return false;
        Sgroup[] a = getSgroupArray();
        for (int i = 0; i < a.length; ++i)
            unregisterSgroup(a[i]);
        return true;
    }

    public boolean isGUIContracted() {
        return guiContracted;
    }

    /**
     * True contracts the expandable groups for display. False, on a molecule contracted this
     * way, expands them again.
     */
    public void setGUIContracted(boolean c) {
        if (c)
            contractSgroups();
        else if (guiContracted)
            expandSgroups(0);
        guiContracted = c;
    }

    /** Contracts the groups that cleaning expanded. */
    public void contractExpandedSgroups() {
        List l = expandedForClean;
        expandedForClean = null;
        for (int i = 0; l != null && i < l.size(); ++i)
            ((Expandable)l.get(i)).contract(0);
    }

    /**
     * Cleans with the contracted groups expanded, so that their atoms get coordinates too; they
     * are contracted again afterwards.
     */
    public boolean clean(int dim, String opts, MProgressMonitor pmon) {
        List l = new ArrayList();
        expandAll(0, l);
        expandedForClean = l;
        boolean ok = super.clean(dim, opts, pmon);
        postClean();
        return ok;
    }

    protected void postClean() {
        contractExpandedSgroups();
        if (isPeptideChain(this))
            makeBiopolymerSnake(this);
    }

    /** A template that is one superatom group. */
    public boolean isSgroup() {
        return sgroups.size() == 1 && getSgroup(0).getType() == 0;
    }

    /** For a one-group template, the atoms outside the group; null otherwise. */
    public MolAtom[] getSgroupLigands() {
        if (!isSgroup())
            return null;
        List l = new ArrayList();
        Sgroup sg = getSgroup(0);
        for (int i = 0; i < getAtomCount(); ++i)
            if (!sg.hasAtom(getAtom(i)))
                l.add(getAtom(i));
        return (MolAtom[])l.toArray(new MolAtom[l.size()]);
    }

    // ------------------------------------------------------------ ring templates

    public boolean isRing() {
        return ringOrder() != null;
    }

    /**
     * A ring whose atoms are all alike and whose bonds are all alike, or alternate around an
     * even ring.
     */
    public boolean isSymmetric() {
        MolAtom[] r = ringOrder();
        if (r == null)
            return false;
        int n = r.length;
        for (int i = 1; i < n; ++i)
            if (r[i].getAtno() != r[0].getAtno() || r[i].getCharge() != r[0].getCharge())
                return false;
        boolean alt = true, same = true;
        for (int i = 0; i < n; ++i) {
            int t = bondType(r[i], r[(i + 1) % n]);
            same &= t == bondType(r[0], r[1]);
            alt &= t == bondType(r[(i + 2) % n], r[(i + 3) % n]);
        }
        return same || (alt && n % 2 == 0);
    }

    private static int bondType(MolAtom a, MolAtom b) {
        return a.getEdgeTo(b).getType();
    }

    /** The atoms in ring order if the molecule is one simple ring, else null. */
    private MolAtom[] ringOrder() {
        int n = getAtomCount();
        if (n < 3 || getBondCount() != n)
            return null;
        for (int i = 0; i < n; ++i)
            if (getAtom(i).getBondCount() != 2)
                return null;
        MolAtom[] r = new MolAtom[n];
        MolAtom prev = null, cur = getAtom(0);
        for (int i = 0; i < n; ++i) {
            if (i > 0 && cur == r[0])
                return null;
            r[i] = cur;
            MolAtom next = (MolAtom)cur.getLigand(0);
            if (next == prev)
                next = (MolAtom)cur.getLigand(1);
            prev = cur;
            cur = next;
        }
        return cur == r[0] ? r : null;
    }

    // ------------------------------------------------------------ biopolymers

    /** Residue type of a residue name (case-insensitive), 0 if unknown. */
    public static int residueTypeOf(String name) {
        for (int i = 0; i < RESIDUES.length; ++i)
            if (RESIDUES[i].equalsIgnoreCase(name))
                return i + 1;
        return 0;
    }

    /** Residue name of a residue type, null if unknown. */
    public static String residueNameOf(int type) {
        return type >= 1 && type <= RESIDUES.length ? RESIDUES[type - 1] : null;
    }

    /** At least two groups, all contracted superatoms named after residues. */
    static boolean isPeptideChain(Molecule m) {
        if (m.getSgroupCount() < 2)
            return false;
        for (int i = 0; i < m.getSgroupCount(); ++i) {
            Sgroup sg = m.getSgroup(i);
            if (!(sg instanceof SuperatomSgroup) || sg.isExpanded() || residueTypeOf(sg.getSubscript()) == 0)
                return false;
        }
        return true;
    }

    /**
     * Lays the residues out along the chain in rows of ten, each row running opposite to the one
     * before; atoms next to a residue move with it.
     */
    static void makeBiopolymerSnake(Molecule m) {
        List res = new ArrayList();
        for (int i = 0; i < m.getSgroupCount(); ++i)
            res.add(((SuperatomSgroup)m.getSgroup(i)).getSuperAtom());
        MolAtom start = (MolAtom)res.get(0);
        for (int i = 0; i < res.size(); ++i)
            if (residueNeighbours((MolAtom)res.get(i), res, null).size() <= 1) {
                start = (MolAtom)res.get(i);
                break;
            }
        List chain = new ArrayList();
        for (MolAtom a = start; a != null; ) {
            chain.add(a);
            List next = residueNeighbours(a, res, chain);
            a = next.isEmpty() ? null : (MolAtom)next.get(0);
        }
        final int width = 10;
        final double d = 1.54 * 2;
        Map shift = new HashMap();
        for (int i = 0; i < chain.size(); ++i) {
            MolAtom a = (MolAtom)chain.get(i);
            int row = i / width, col = row % 2 == 0 ? i % width : width - 1 - i % width;
            double x = col * d, y = -row * d;
            shift.put(a, new DPoint3(x - a.getX(), y - a.getY(), 0));
            a.setXYZ(x, y, 0);
        }
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            if (shift.containsKey(a))
                continue;
            for (int j = 0; j < a.getBondCount(); ++j) {
                DPoint3 s = (DPoint3)shift.get(a.getLigand(j));
                if (s != null) {
                    a.setXYZ(a.getX() + s.x, a.getY() + s.y, a.getZ());
                    break;
                }
            }
        }
    }

    private static List residueNeighbours(MolAtom a, List res, List exclude) {
        List l = new ArrayList();
        for (int j = 0; j < a.getBondCount(); ++j) {
            Object o = a.getLigand(j);
            if (res.contains(o) && (exclude == null || !exclude.contains(o)))
                l.add(o);
        }
        return l;
    }
}
