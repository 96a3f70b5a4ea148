package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.PointedObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;

/**
 * Electron flow arrow mode: a drag from an atom (a lone pair) or a bond to an atom or a bond
 * draws a curved arrow whose ends stay attached to those atoms. Ending on an atom starting from
 * another atom means an incipient bond between the two; ending on an atom from a bond moves
 * the bond's electrons onto that atom.
 */
public class EFlowSM extends LineSM {
    private static final long serialVersionUID = 1L;

    /** The atoms of the arrow's source: one atom or the two atoms of a bond. */
    private transient MolAtom[] source;

    public EFlowSM() {
        this(0);
    }

    public EFlowSM(String name) {
        this(0);
    }

    public EFlowSM(int var) {
        super(var);
        MPolyline pl = getPolyline();
        pl.setArrowLength(MPolyline.HEAD, 0.8);
        pl.setArrowWidth(MPolyline.HEAD, 0.5);
    }

    public EFlowSM(EFlowSM sm) {
        super(sm);
    }

    public Object clone() {
        return new EFlowSM(this);
    }

    public boolean canPointToBond() {
        return true;
    }

    /** The atoms of the pointed atom or bond, or null. */
    private static MolAtom[] atomsOf(PointedObject po) {
        if (po instanceof AtomPO) {
            return new MolAtom[] {((AtomPO) po).getAtom()};
        }
        if (po instanceof BondPO) {
            MolBond b = ((BondPO) po).getBond();
            return new MolAtom[] {b.getAtom1(), b.getAtom2()};
        }
        return null;
    }

    protected boolean isValidStartPoint(MPoint p) {
        source = atomsOf(getEditor().getPointedObject());
        return source != null;
    }

    protected boolean isValidEndPoint(MPoint p) {
        MolAtom[] t = atomsOf(getEditor().getPointedObject());
        return t != null && !(t.length == source.length && t[0] == source[0]
                              && t[t.length - 1] == source[source.length - 1]);
    }

    protected MPolyline createLine(MPoint start, MPoint end) {
        MolAtom[] target = atomsOf(getEditor().getPointedObject());
        if (target.length == 1 && source.length == 1) {
            target = new MolAtom[] {source[0], target[0]};
        }
        MEFlow ef = new MEFlow();
        initLine(ef);
        ef.setPoints(new MPoint[] {new MAtomSetPoint(source), new MAtomSetPoint(target)});
        return ef;
    }

    public int buttonUp(int mod, boolean copymode) {
        int r = super.buttonUp(mod, copymode);
        source = null;
        return r;
    }
}
