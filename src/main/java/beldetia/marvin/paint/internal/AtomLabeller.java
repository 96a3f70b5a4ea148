package beldetia.marvin.paint.internal;

import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Decides what is written at an atom: its symbol, its implicit hydrogens and the small labels
 * beside it (atom number, atom map, graph invariant and the extra label).
 */
public class AtomLabeller {
    private final MolPainterCommon common;
    private MoleculeGraph mol;
    private int[] grinv;

    public AtomLabeller(MolPainterCommon common) {
        this.common = common;
    }

    public void setMol(MoleculeGraph mol) {
        this.mol = mol;
        grinv = null;
    }

    /**
     * The small labels of an atom as subscript markup, "_{1,:2,(3),extra}", or "" if it has none.
     * The extra label, if any, is the last item.
     *
     * @param index index of the atom in the molecule set with setMol
     */
    public String getLabels(MolAtom at, int index) {
        int d = common.getDispopts();
        StringBuffer sb = new StringBuffer();
        if ((d & 0x800) != 0 && index >= 0)
            sb.append(index + 1);
        if ((d & 0x1000) != 0 && at.getAtomMap() != 0)
            sb.append(sb.length() > 0 ? "," : "").append(':').append(at.getAtomMap());
        if ((d & 0x200) != 0 && mol != null && index >= 0 && index < mol.getNodeCount()) {
            if (grinv == null) {
                grinv = new int[mol.getNodeCount()];
                mol.getGrinv(grinv);
            }
            sb.append(sb.length() > 0 ? "," : "").append('(').append(grinv[index]).append(')');
        }
        String extra = at.getExtraLabel();
        if (extra != null && extra.length() > 0)
            sb.append(sb.length() > 0 ? "," : "").append(extra);
        return sb.length() == 0 ? "" : "_{" + sb + "}";
    }

    /**
     * Bit mask of what is painted at the atom: 1 the symbol, 2 the labels, 4 the implicit
     * hydrogens.
     *
     * @param visibleBonds number of bonds drawn to the atom
     * @param dim          dimension of the molecule
     */
    public int getLabelVisibility(MolAtom at, int visibleBonds, int dim) {
        int d = common.getDispopts();
        int ret = getLabels(at, mol != null ? mol.indexOf(at) : -1).length() > 0 ? 2 : 0;
        if (dim == 3 && (d & 0x400) == 0)
            return ret;
        int atno = at.getAtno();
        boolean hetero = atno != 6;
        if (hetero || visibleBonds == 0 || at.getCharge() != 0 || at.getMassno() != 0
            || at.getRadical() != 0 || at.isQuery())
            ret |= 1;
        int level = d & 3;
        if (at.getImplicitHcount() > 0 && (level == 3 || (level >= 1 && hetero)
                                            || (level == 2 && visibleBonds <= 1)))
            ret |= 1 | 4;
        return ret;
    }
}
