package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

/**
 * The atom that stands for a contracted superatom S-group (atomic number 116). Its symbol is
 * the group's name; the left and right names are the alternative labels used when the bond
 * comes from the right or from the left.
 */
public class SgroupAtom extends MolAtom {
    private static final long serialVersionUID = 1L;

    private Sgroup sgroup;
    private String leftName, rightName;
    /** Index of the label character that is centred on the atom; -1 means automatic. */
    private int labelCenter;

    public SgroupAtom(Sgroup sgroup) {
        super(116);
        this.sgroup = sgroup;
    }

    public Sgroup getSgroup() {
        return sgroup;
    }

    void setSgroup(Sgroup sg) {
        sgroup = sg;
    }

    public String getSymbol() {
        String s = sgroup != null ? sgroup.getSubscript() : null;
        return s != null ? s : "";
    }

    public void setLeftName(String s) {
        leftName = s;
    }

    public void setRightName(String s) {
        rightName = s;
    }

    public String getRightName() {
        return rightName;
    }

    public boolean hasAlternativeName() {
        return leftName != null || rightName != null;
    }

    public int getLabelCenter() {
        return labelCenter;
    }

    public void setLabelCenter(int c) {
        labelCenter = c;
    }
}
