package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.prop.MCollectionProp;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MObjectProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.math.BigDecimal;
import java.util.Hashtable;

/**
 * Writes molecules and reactions in CML, in the form CmlImport reads back: atoms, bonds with
 * their stereo, parities of coordinate-less molecules, S-groups, properties. R-group definitions
 * are left out (only MRV can hold them), an R-group structure is written by its root.
 * <p>
 * Options: <code>A</code> writes the atoms (and the bonds, when they carry nothing but the order)
 * as attribute arrays; <code>+selfrefprops</code> leaves out the properties that refer to the
 * molecule itself.
 */
public class CmlExport extends MolExportModule {

    /** Atom attributes, as CmlImport names them. */
    private static final String[] ATOM_ATTRS = {
        "elementType", "formalCharge", "isotope", "hydrogenCount", "mrvValence", "radical",
        "mrvMap", "rgroupRef", "sgroupRef", "attachmentPoint", "mrvQueryProps", "mrvAlias",
        "mrvExtraLabel", "mrvPseudo", "mrvSetSeq", "mrvSetExtraLabelSeq", "mrvLinkNodeRep",
        "mrvLinkNodeOut", "mrvStereoGroup", "mrvSpecIsotopeSymbolPreferred",
        "x2", "y2", "x3", "y3", "z3"
    };

    /** The value an atom without the attribute gets in an atomArray list (read as "not set"). */
    private static final String[] ATOM_DEFAULTS = {
        "?", "0", "0", "-", "-", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0-0",
        "-", "0", "0", "0", "0", "0", "0", "0"
    };

    /** Radical names by radical code. */
    private static final String[] RADICALS = {
        null, "monovalent", "divalent", "trivalent", null, null, "divalent1", "trivalent2",
        null, null, "divalent3", "trivalent4"
    };

    /** Numeric query properties in mrvQueryProps. */
    private static final String[] QPROPS = {"H", "X", "R", "r", "rb", "a", "u", "s", "h", "D"};

    /** Reacting center codes by the bits 0xe000000 of the bond flags (shifted down by 25). */
    private static final String[] REACTING_CENTERS = {null, "1", "4", "8", "12", "-1", "2", "0"};

    private static final String XML_HEADER = "<?xml version=\"1.0\"?>\n<cml>\n";

    private boolean arrays;
    private boolean selfRefProps;
    /** Number of molecule elements written in the current conversion, for their IDs. */
    private int molCount;
    /** Number of atoms written in the current molecule element, for their IDs. */
    private int atomCount;
    /** Atom to ID in the current molecule element. */
    private final Hashtable atomIds = new Hashtable();

    public Object open(String fmtopts) throws IllegalArgumentException {
        arrays = false;
        selfRefProps = false;
        super.open(fmtopts);
        return XML_HEADER;
    }

    public Object close() throws MolExportException {
        return "</cml>\n";
    }

    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        int j = super.parseOption(opts, i);
        if (j > i) {
            return j;
        }
        j = parseCharIfOptionSign(opts, i);
        if (opts.startsWith("selfrefprops", j)) {
            selfRefProps = getOptionSign() >= 0;
            return j + 12;
        }
        if (opts.charAt(i) == 'A') {
            arrays = true;
            return i + 1;
        }
        return i;
    }

    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        StringBuffer sb = stringBuffer;
        sb.setLength(0);
        startConversion();
        appendStructure(sb, m, "");
        return sb.toString();
    }

    /** Restarts the molecule numbering; called at the start of each conversion. */
    protected void startConversion() {
        molCount = 0;
    }

    /** Writes a reaction or molecule (an R-group structure by its root). */
    protected void appendStructure(StringBuffer sb, Molecule m, String ind) throws MolExportException {
        if (m instanceof RgMolecule) {
            m = ((RgMolecule) m).getRoot();
        }
        if (m instanceof RxnMolecule) {
            appendReaction(sb, (RxnMolecule) m, ind);
        } else {
            appendMolecule(sb, m, ind);
        }
    }

    private void appendReaction(StringBuffer sb, RxnMolecule rxn, String ind) throws MolExportException {
        sb.append(ind).append("<reaction");
        appendHead(sb, rxn);
        if (rxn.getReactionArrowType() != 0) {
            attr(sb, "arrowType", rxn.getReactionArrowTypeName());
        }
        DPoint3[] arrow = rxn.getDim() != 0 ? rxn.getReactionArrow() : null;
        if (arrow != null && arrow.length == 2 && arrow[0] != null && arrow[1] != null) {
            attr(sb, "x1", fmt(arrow[0].x));
            attr(sb, "y1", fmt(arrow[0].y));
            attr(sb, "x2", fmt(arrow[1].x));
            attr(sb, "y2", fmt(arrow[1].y));
        }
        sb.append(">\n");
        String ind2 = ind + "  ";
        appendProperties(sb, rxn.properties(), rxn, ind2);
        for (int k = 0; k < CmlImport.REACTION_LIST_IDS.length; ++k) {
            int type = CmlImport.REACTION_LIST_IDS[k];
            int n = rxn.getComponentCount(type);
            if (n == 0) {
                continue;
            }
            String name = CmlImport.REACTION_LIST_STRINGS[k];
            sb.append(ind2).append('<').append(name).append(">\n");
            for (int i = 0; i < n; ++i) {
                appendMolecule(sb, rxn.getComponent(type, i), ind2 + "  ");
            }
            sb.append(ind2).append("</").append(name).append(">\n");
        }
        sb.append(ind).append("</reaction>\n");
    }

    /** Writes a molecule element with its properties, atoms, bonds and S-groups. */
    protected void appendMolecule(StringBuffer sb, Molecule mol, String ind) throws MolExportException {
        sb.append(ind).append("<molecule molID=\"m").append(++molCount).append('"');
        appendHead(sb, mol);
        sb.append(">\n");
        String ind2 = ind + "  ";
        appendProperties(sb, mol.properties(), mol, ind2);
        atomIds.clear();
        atomCount = 0;
        MolAtom[] atoms = new MolAtom[mol.getAtomCount()];
        for (int i = 0; i < atoms.length; ++i) {
            atoms[i] = mol.getAtom(i);
        }
        MolBond[] bonds = new MolBond[mol.getBondCount()];
        for (int i = 0; i < bonds.length; ++i) {
            bonds[i] = mol.getBond(i);
        }
        appendAtomsAndBonds(sb, atoms, bonds, true, sgroupRefs(mol), mol.getDim(), ind2);
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup sg = mol.getSgroup(i);
            if (role(sg) != null && !isNested(mol, sg)) {
                appendSgroup(sb, mol, sg, ind2);
            }
        }
        sb.append(ind).append("</molecule>\n");
    }

    /** Title and absolute stereo flag of a molecule or reaction element. */
    private static void appendHead(StringBuffer sb, Molecule m) {
        String name = m.getName();
        if (name != null && name.length() != 0) {
            attr(sb, "title", name);
        }
        if (m.isAbsStereo()) {
            attr(sb, "absStereo", "true");
        }
    }

    /**
     * Writes the atoms and bonds, with atom parities if asked and the molecule has no
     * coordinates.
     */
    private void appendAtomsAndBonds(StringBuffer sb, MolAtom[] atoms, MolBond[] bonds, boolean withParity,
            Hashtable sgRefs, int dim, String ind) {
        for (int i = 0; i < atoms.length; ++i) {
            atomIds.put(atoms[i], "a" + (++atomCount));
        }
        String[][] vals = new String[atoms.length][];
        String[] parities = new String[atoms.length];
        boolean useArrays = arrays;
        for (int i = 0; i < atoms.length; ++i) {
            vals[i] = atomValues(atoms[i], sgRefs != null ? (String) sgRefs.get(atoms[i]) : null, dim);
            if (withParity && dim < 2) {
                parities[i] = parity(atoms[i]);
                useArrays &= parities[i] == null;
            }
        }
        String ind2 = ind + "  ";
        if (atoms.length != 0 && useArrays) {
            sb.append(ind).append("<atomArray");
            appendList(sb, "atomID", atoms, null);
            for (int k = 0; k < ATOM_ATTRS.length; ++k) {
                boolean used = false;
                for (int i = 0; i < atoms.length && !used; ++i) {
                    used = vals[i][k] != null;
                }
                if (used) {
                    sb.append(' ').append(ATOM_ATTRS[k]).append("=\"");
                    for (int i = 0; i < atoms.length; ++i) {
                        sb.append(i > 0 ? " " : "").append(vals[i][k] != null ? vals[i][k] : ATOM_DEFAULTS[k]);
                    }
                    sb.append('"');
                }
            }
            sb.append("/>\n");
        } else if (atoms.length != 0) {
            sb.append(ind).append("<atomArray>\n");
            for (int i = 0; i < atoms.length; ++i) {
                sb.append(ind2).append("<atom id=\"").append(atomIds.get(atoms[i])).append('"');
                for (int k = 0; k < ATOM_ATTRS.length; ++k) {
                    if (vals[i][k] != null) {
                        sb.append(' ').append(ATOM_ATTRS[k]).append("=\"").append(vals[i][k]).append('"');
                    }
                }
                if (parities[i] == null) {
                    sb.append("/>\n");
                } else {
                    sb.append(">\n").append(ind2).append("  ").append(parities[i]).append('\n');
                    sb.append(ind2).append("</atom>\n");
                }
            }
            sb.append(ind).append("</atomArray>\n");
        }
        boolean plainBonds = true;
        for (int i = 0; i < bonds.length && plainBonds; ++i) {
            plainBonds = (bonds[i].getFlags() & ~7) == 0 && bonds[i].getQuerystr() == null;
        }
        if (bonds.length != 0 && arrays && plainBonds) {
            sb.append(ind).append("<bondArray");
            MolAtom[] a1 = new MolAtom[bonds.length];
            MolAtom[] a2 = new MolAtom[bonds.length];
            String[] order = new String[bonds.length];
            for (int i = 0; i < bonds.length; ++i) {
                a1[i] = bonds[i].getAtom1();
                a2[i] = bonds[i].getAtom2();
                int t = bonds[i].getType() & 7;
                order[i] = t == 4 ? "A" : String.valueOf(t);
            }
            appendList(sb, "atomRefs1", a1, null);
            appendList(sb, "atomRefs2", a2, null);
            appendList(sb, "order", null, order);
            sb.append("/>\n");
        } else if (bonds.length != 0) {
            sb.append(ind).append("<bondArray>\n");
            for (int i = 0; i < bonds.length; ++i) {
                appendBond(sb, bonds[i], ind2);
            }
            sb.append(ind).append("</bondArray>\n");
        }
    }

    /** A blank separated list attribute of atom IDs or of the given strings. */
    private void appendList(StringBuffer sb, String name, MolAtom[] atoms, String[] items) {
        sb.append(' ').append(name).append("=\"");
        int n = atoms != null ? atoms.length : items.length;
        for (int i = 0; i < n; ++i) {
            sb.append(i > 0 ? " " : "").append(atoms != null ? atomIds.get(atoms[i]) : items[i]);
        }
        sb.append('"');
    }

    /**
     * The attribute values of an atom, in ATOM_ATTRS order, escaped as they are written; null
     * where the atom has nothing to write.
     */
    private static String[] atomValues(MolAtom a, String sgRef, int dim) {
        String[] v = new String[ATOM_ATTRS.length];
        int atno = a.getAtno();
        v[0] = a instanceof SgroupAtom ? "R" : MolAtom.symbolOf(atno);
        if (a.getCharge() != 0) {
            v[1] = String.valueOf(a.getCharge());
        }
        if (a.getMassno() != 0) {
            v[2] = String.valueOf(a.getMassno());
        }
        // The hydrogen count is fixed on import, so it is written only where the valence rules
        // may not give it back: at aromatic atoms (e.g. the H of pyrrole N) and at atoms whose
        // count breaks the rules.
        if (atno < 110 && !a.isQuery() && (a.hasAromaticBond() || a.hasValenceError())) {
            v[3] = String.valueOf(a.getImplicitHcount() + a.getExplicitHcount());
        }
        if (a.getValenceProp() >= 0) {
            v[4] = String.valueOf(a.getValenceProp());
        }
        int rad = a.getRadical();
        if (rad != 0) {
            v[5] = rad > 0 && rad < RADICALS.length && RADICALS[rad] != null ? RADICALS[rad] : String.valueOf(rad);
        }
        if (a.getAtomMap() != 0) {
            v[6] = String.valueOf(a.getAtomMap());
        }
        if (atno == 115 && a.getRgroup() > 0) {
            v[7] = String.valueOf(a.getRgroup());
        }
        v[8] = sgRef;
        int att = a.getAttach();
        if (att != 0) {
            v[9] = att == 3 ? "both" : String.valueOf(att);
        }
        v[10] = queryProps(a);
        // The importer unescapes aliases and extra labels twice, pseudo atom names once.
        String alias = a.getAliasstr();
        if (alias != null) {
            if (atno == 117) {
                v[13] = alias.length() == 0 ? "." : esc(alias, true);
            } else {
                v[11] = alias.length() == 0 ? "." : esc(esc(alias, true), true);
            }
        }
        String label = a.getExtraLabel();
        if (label != null) {
            v[12] = label.length() == 0 ? "." : esc(esc(label, true), true);
        }
        if (a.getSetSeq() != 0) {
            v[14] = String.valueOf(a.getSetSeq());
        }
        if (a.getExtraLabelSetSeq() != 0) {
            v[15] = String.valueOf(a.getExtraLabelSetSeq());
        }
        if (a.isLinkNode()) {
            v[16] = a.getMinRepetitions() + "-" + a.getMaxRepetitions();
            int o0 = a.getLinkNodeOuterAtom(0);
            int o1 = a.getLinkNodeOuterAtom(1);
            v[17] = o0 < 0 && o1 < 0 ? "-" : o1 < 0 ? String.valueOf(o0) : o0 + "," + o1;
        }
        int sgt = a.getStereoGroupType();
        if (sgt != 0) {
            v[18] = sgt == 1 ? "abs" : (sgt == 2 ? "or" : "and") + a.getStereoGroupNumber();
        }
        if (atno == 1 && ("D".equals(a.getSymbol()) || "T".equals(a.getSymbol()))) {
            v[19] = "1";
        }
        if (dim == 2) {
            v[20] = fmt(a.getX());
            v[21] = fmt(a.getY());
        } else if (dim == 3) {
            v[22] = fmt(a.getX());
            v[23] = fmt(a.getY());
            v[24] = fmt(a.getZ());
        }
        return v;
    }

    /**
     * The mrvQueryProps value: an atom list head ("L,C,N" or "L!C!N"), then the numeric query
     * properties separated by ';', then the query string after "str:". Null if there is none.
     */
    private static String queryProps(MolAtom a) {
        StringBuffer q = new StringBuffer();
        int atno = a.getAtno();
        int[] list = a.getList();
        if ((atno == 110 || atno == 238) && list != null) {
            char sep = atno == 110 ? ',' : '!';
            q.append('L');
            for (int i = 0; i < list.length; ++i) {
                q.append(sep).append(MolAtom.symbolOf(list[i]));
            }
        }
        StringBuffer p = new StringBuffer();
        for (int i = 0; i < QPROPS.length; ++i) {
            Object o = a.getQProp(QPROPS[i]);
            int n = o instanceof Integer ? ((Integer) o).intValue() : -1;
            if (n >= 0 || n == -2) {
                p.append(p.length() > 0 ? ";" : "").append(QPROPS[i]).append(n == -2 ? "*" : String.valueOf(n));
            }
        }
        String str = a.getQuerystr();
        if (str != null && str.length() != 0) {
            p.append(p.length() > 0 ? ";" : "").append("str:").append(str);
        }
        if (q.length() > 0 && p.length() > 0) {
            q.append(':');
        }
        q.append(p);
        return q.length() > 0 ? esc(q.toString(), false) : null;
    }

    /**
     * The atomParity element of a stereo centre of a molecule without coordinates: its ligands in
     * ligand order, "1" for parity 32 and "-1" for 16. Null if the atom has no parity.
     */
    private String parity(MolAtom a) {
        int n = a.getBondCount();
        int p = a.getFlags() & 0x30; // without coordinates the flags hold the parity as set
        if (n < 3 || n > 4 || (p != 16 && p != 32)) {
            return null;
        }
        StringBuffer sb = new StringBuffer("<atomParity atomRefs4=\"");
        for (int i = 0; i < n; ++i) {
            sb.append(i > 0 ? " " : "").append(atomIds.get(a.getLigand(i)));
        }
        return sb.append("\">").append(p == 32 ? "1" : "-1").append("</atomParity>").toString();
    }

    private void appendBond(StringBuffer sb, MolBond b, String ind) {
        int f = b.getFlags();
        int t = b.getType() & 7;
        sb.append(ind).append("<bond atomRefs2=\"").append(atomIds.get(b.getAtom1())).append(' ')
            .append(atomIds.get(b.getAtom2())).append('"');
        if (t >= 1 && t <= 4) {
            attr(sb, "order", t == 4 ? "A" : String.valueOf(t));
        } else {
            attr(sb, "queryType", t == 5 ? "SD" : t == 6 ? "SA" : t == 7 ? "DA" : "Any");
        }
        if ((f & 0x600) == 0x200 || (f & 0x600) == 0x400) {
            attr(sb, "topology", (f & 0x600) == 0x200 ? "ring" : "chain");
        }
        if ((f & 0x1f800) != 0) {
            attr(sb, "mrvSetSeq", String.valueOf((f & 0x1f800) >> 11));
        }
        String rc = REACTING_CENTERS[(f >> 25) & 7];
        if (rc != null) {
            attr(sb, "mrvReactingCenter", rc);
        }
        if (b.getQuerystr() != null) {
            attr(sb, "mrvQueryProps", "str:" + b.getQuerystr());
        }
        // Cis/trans first: the BeldeTia convention also clears the wedge bits.
        String stereo = "";
        int ct = f & 0x1e0;
        if (ct == 0x40 || ct == 0x20) {
            stereo = "<bondStereo>" + (ct == 0x40 ? "C" : "T") + "</bondStereo>";
        } else if (ct != 0) {
            String s = ((ct & 0x40) != 0 ? ",C" : "") + ((ct & 0x20) != 0 ? ",T" : "")
                + ((ct & 0x80) != 0 ? ",CTUnspec" : "") + ((ct & 0x100) != 0 ? ",CARE" : "");
            stereo = "<bondStereo convention=\"BeldeTia\" conventionValue=\"" + s.substring(1) + "\"/>";
        }
        int w = f & 0x18;
        if (w == 0x18) {
            stereo += "<bondStereo convention=\"MDL\" conventionValue=\"4\"/>";
        } else if (w != 0) {
            stereo += "<bondStereo>" + (w == 0x08 ? "W" : "H") + "</bondStereo>";
        }
        if (stereo.length() == 0) {
            sb.append("/>\n");
        } else {
            sb.append(">").append(stereo).append("</bond>\n");
        }
    }

    // ------------------------------------------------------------------------ S-groups

    /** The role name of the S-groups CmlImport reads, null for the others. */
    private static String role(Sgroup sg) {
        if (sg instanceof SuperatomSgroup) {
            return "SuperatomSgroup";
        } else if (sg instanceof MultipleSgroup) {
            return "MultipleSgroup";
        } else if (sg instanceof DataSgroup) {
            return "DataSgroup";
        }
        switch (sg.getType()) {
            case 8: return "MixtureSgroup";
            case 9: return "FormulationSgroup";
            case 13: return "ComponentSgroup";
            default: return null;
        }
    }

    /** True if the S-group is written inside the element of its parent S-group. */
    private static boolean isNested(Molecule mol, Sgroup sg) {
        Sgroup p = sg.getParentSgroup();
        return p != null && role(p) != null && !(p instanceof SuperatomSgroup) && sgroupIndex(mol, p) >= 0;
    }

    private static int sgroupIndex(Molecule mol, Sgroup sg) {
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            if (mol.getSgroup(i) == sg) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The sgroupRef of the atoms: superatom and multiple S-group members (a contracted superatom
     * S-group is referred to by its superatom).
     */
    private static Hashtable sgroupRefs(Molecule mol) {
        Hashtable refs = new Hashtable();
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup sg = mol.getSgroup(i);
            String id = "sg" + (i + 1);
            if (sg instanceof SuperatomSgroup && !sg.isExpanded()) {
                refs.put(((SuperatomSgroup) sg).getSuperAtom(), id);
            } else if (sg instanceof SuperatomSgroup || sg instanceof MultipleSgroup) {
                for (int j = 0; j < sg.getAtomCount(); ++j) {
                    if (!refs.containsKey(sg.getAtom(j))) {
                        refs.put(sg.getAtom(j), id);
                    }
                }
            }
        }
        return refs;
    }

    private void appendSgroup(StringBuffer sb, Molecule mol, Sgroup sg, String ind) {
        sb.append(ind).append("<molecule id=\"sg").append(sgroupIndex(mol, sg) + 1).append("\" role=\"")
            .append(role(sg)).append('"');
        String sub = sg.getSubscript();
        if (sub != null && sub.length() != 0 && !(sg instanceof DataSgroup)) {
            attr(sb, "title", sub);
        }
        String ind2 = ind + "  ";
        if (sg instanceof SuperatomSgroup) {
            SgroupAtom sa = ((SuperatomSgroup) sg).getSuperAtom();
            if (sa.getRightName() != null) {
                attr(sb, "rightname", sa.getRightName());
            }
            if (sa.getLabelCenter() != 0) {
                attr(sb, "labelcenter", sa.getLabelCenter() < 0 ? "AUTO" : String.valueOf(sa.getLabelCenter()));
            }
            if (sg.isExpanded()) {
                sb.append("/>\n");
            } else {
                // the atoms kept in the contracted group, with the bonds among them
                sb.append(">\n");
                SelectionMolecule g = sg.getSgroupGraph();
                MolBond[] bonds = new MolBond[g.getBondCount()];
                for (int i = 0; i < bonds.length; ++i) {
                    bonds[i] = g.getBond(i);
                }
                appendAtomsAndBonds(sb, sg.getAtomArray(), bonds, false, null, mol.getDim(), ind2);
                sb.append(ind).append("</molecule>\n");
            }
            return;
        }
        MolAtom[] refs = sg.getAtomArray();
        if (sg instanceof MultipleSgroup) {
            MultipleSgroup m = (MultipleSgroup) sg;
            refs = new MolAtom[m.getRepeatingUnitAtomCount()];
            for (int i = 0; i < refs.length; ++i) {
                refs[i] = m.getRepeatingUnitAtom(i);
            }
        }
        StringBuffer ids = new StringBuffer();
        for (int i = 0; i < refs.length; ++i) {
            Object id = atomIds.get(refs[i]);
            if (id != null) {
                ids.append(ids.length() > 0 ? " " : "").append(id);
            }
        }
        attr(sb, "atomRefs", ids.toString());
        if (sg instanceof DataSgroup) {
            appendDataAttrs(sb, (DataSgroup) sg);
        }
        boolean spec = !(sg instanceof MultipleSgroup) && !(sg instanceof DataSgroup);
        StringBuffer children = new StringBuffer();
        if (spec) {
            // CmlImport reads two display elements (the brackets) after these S-groups
            children.append(ind2).append("<MBracket/>\n").append(ind2).append("<MBracket/>\n");
        }
        for (int i = 0; i < mol.getSgroupCount(); ++i) {
            Sgroup c = mol.getSgroup(i);
            if (c.getParentSgroup() == sg && role(c) != null) {
                appendSgroup(children, mol, c, ind2);
            }
        }
        if (children.length() == 0) {
            sb.append("/>\n");
        } else {
            sb.append(">\n").append(children).append(ind).append("</molecule>\n");
        }
    }

    private static void appendDataAttrs(StringBuffer sb, DataSgroup d) {
        if (d.getFieldName() != null) {
            attr(sb, "fieldName", d.getFieldName());
        }
        if (d.getUnits() != null) {
            attr(sb, "units", d.getUnits());
        }
        attr(sb, "x", fmt(d.getX()));
        attr(sb, "y", fmt(d.getY()));
        attr(sb, "dataDetached", d.isDataDetached() ? "true" : "false");
        attr(sb, "placement", d.isAbsolutePlacement() ? "Absolute" : "Relative");
        attr(sb, "unitsDisplayed", d.isUnitDisplayed() ? "Unit displayed" : "Unit not displayed");
        if (d.getDisplayedChars() != 0) {
            attr(sb, "displayedChars", String.valueOf(d.getDisplayedChars()));
        }
        if (d.getDisplayedLines() != 0) {
            attr(sb, "displayedLines", String.valueOf(d.getDisplayedLines()));
        }
        if (d.getTag() != ' ') {
            attr(sb, "tag", String.valueOf(d.getTag()));
        }
        if (d.getQueryOp() != null) {
            attr(sb, "queryOp", d.getQueryOp());
        }
        if (d.getDataLineCount() > 0) {
            String[] lines = d.getData().split("\n", -1);
            for (int i = 0; i < lines.length; ++i) {
                attr(sb, "fieldData" + (i == 0 ? "" : String.valueOf(i)), lines[i]);
            }
        }
    }

    // ------------------------------------------------------------------------ properties

    /**
     * Writes the properties as a propertyList: strings and numbers as scalars, integer and double
     * arrays as arrays, other types (molecules, documents) as "MProp:type:value" entities.
     * Properties that cannot be read back (collections, plain objects) are left out, and with the
     * selfrefprops option those referring to owner.
     */
    protected void appendProperties(StringBuffer sb, MPropertyContainer pc, Molecule owner, String ind)
            throws MolExportException {
        String[] keys = pc.getKeys();
        StringBuffer list = new StringBuffer();
        for (int i = 0; i < keys.length; ++i) {
            MProp p = pc.get(keys[i]);
            if (p == null || p instanceof MCollectionProp || p instanceof MObjectProp
                    || (selfRefProps && owner != null && owner.isSelfReference(p))) {
                continue;
            }
            list.append(ind).append("  <property");
            attr(list, "dictRef", keys[i]);
            attr(list, "title", keys[i]);
            list.append(">\n").append(ind).append("    ");
            String xsd = p.getPropXSDType();
            if (p instanceof MIntegerArrayProp || p instanceof MDoubleArrayProp) {
                list.append("<array dataType=\"xsd:").append(xsd).append("\" size=\"")
                    .append(p.getPropArraySize()).append("\">").append(p.convertToString("mrv"))
                    .append("</array>");
            } else if (xsd == null || xsd.equals("ENTITY")) {
                list.append("<scalar dataType=\"xsd:ENTITY\">")
                    .append(text("MProp:" + p.getPropType() + ":" + p.convertToString("mrv")))
                    .append("</scalar>");
            } else {
                list.append(xsd.equals("string") ? "<scalar>" : "<scalar dataType=\"xsd:" + xsd + "\">")
                    .append(text(p.convertToString("mrv"))).append("</scalar>");
            }
            list.append('\n').append(ind).append("  </property>\n");
        }
        if (list.length() != 0) {
            sb.append(ind).append("<propertyList>\n").append(list).append(ind).append("</propertyList>\n");
        }
    }

    // ------------------------------------------------------------------------ XML helpers

    /** Appends an attribute with escaped value. */
    protected static void attr(StringBuffer sb, String name, String value) {
        sb.append(' ').append(name).append("=\"").append(esc(value, false)).append('"');
    }

    /**
     * Escapes the XML special characters; control and non-ASCII characters (and blanks, if
     * asked) become character references, so the output is plain ASCII. A surrogate pair becomes
     * one reference to its code point.
     */
    protected static String esc(String s, boolean blanks) {
        StringBuffer b = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (c == '&') {
                b.append("&amp;");
            } else if (c == '<') {
                b.append("&lt;");
            } else if (c == '>') {
                b.append("&gt;");
            } else if (c == '"') {
                b.append("&quot;");
            } else if (Character.isHighSurrogate(c) && i + 1 < s.length()
                    && Character.isLowSurrogate(s.charAt(i + 1))) {
                b.append("&#").append(Character.toCodePoint(c, s.charAt(++i))).append(';');
            } else if (c < 0x20 || c > 0x7e || (blanks && c == ' ')) {
                b.append("&#").append((int) c).append(';');
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Character data: a CDATA section, which keeps blanks at the ends, if the text allows it;
     * otherwise escaped text.
     */
    protected static String text(String s) {
        boolean cdata = s.indexOf("]]>") < 0;
        for (int i = 0; i < s.length() && cdata; ++i) {
            char c = s.charAt(i);
            cdata = (c >= 0x20 && c <= 0x7e) || c == '\n' || c == '\r' || c == '\t';
        }
        return cdata ? "<![CDATA[" + s + "]]>" : esc(s, false);
    }

    /** A number in plain decimal notation, as short as it can be read back exactly. */
    protected static String fmt(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return "0";
        }
        String s = BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
        return s.equals("-0") ? "0" : s;
    }
}
