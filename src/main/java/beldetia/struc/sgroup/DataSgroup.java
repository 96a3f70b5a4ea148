package beldetia.struc.sgroup;

import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data attached to a set of atoms: a named field with lines of data, optional units and query
 * operator, and where its label is shown (at each atom, or detached at an absolute or
 * relative position).
 */
public class DataSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private String fieldName, fieldType, units, queryCode, queryOp;
    private List lines = new ArrayList();
    private double x, y;
    private boolean dataDetached = true, absolutePlacement = true, unitDisplayed;
    private int displayedChars, displayedLines, pos;
    private char tag = ' ';

    public DataSgroup(Molecule mol) {
        super(mol, 10);
    }

    public String getFieldName() { return fieldName; }
    public void setFieldName(String s) { fieldName = s; }
    public void setFieldType(String s) { fieldType = s; }
    public String getUnits() { return units; }
    public void setUnits(String s) { units = s; }
    public void setQueryCode(String s) { queryCode = s; }
    public String getQueryOp() { return queryOp; }
    public void setQueryOp(String s) { queryOp = s; }
    public double getX() { return x; }
    public void setX(double v) { x = v; }
    public double getY() { return y; }
    public void setY(double v) { y = v; }
    public boolean isDataDetached() { return dataDetached; }
    public void setDataDetached(boolean b) { dataDetached = b; }
    public boolean isAbsolutePlacement() { return absolutePlacement; }
    public void setAbsolutePlacement(boolean b) { absolutePlacement = b; }
    public boolean isUnitDisplayed() { return unitDisplayed; }
    public void setUnitDisplayed(boolean b) { unitDisplayed = b; }
    /** 0 means no limit. */
    public int getDisplayedChars() { return displayedChars; }
    public void setDisplayedChars(int n) { displayedChars = n; }
    /** 0 means all lines. */
    public int getDisplayedLines() { return displayedLines; }
    public void setDisplayedLines(int n) { displayedLines = n; }
    public void setPos(int n) { pos = n; }
    public char getTag() { return tag; }
    public void setTag(char c) { tag = c; }

    public void addDataLine(String s) {
        lines.add(s);
    }

    public int getDataLineCount() {
        return lines.size();
    }

    /** The data lines joined by newlines. */
    public String getData() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines.size(); ++i) {
            if (i > 0)
                sb.append('\n');
            sb.append(lines.get(i));
        }
        return sb.toString();
    }

    /**
     * Line i as shown: cut to the displayed character count, with the units after the last
     * shown line when they are displayed.
     */
    public String getLineOnScreen(int i) {
        String s = (String)lines.get(i);
        if (displayedChars > 0 && s.length() > displayedChars)
            s = s.substring(0, displayedChars);
        int last = (displayedLines == 0 ? lines.size() : Math.min(displayedLines, lines.size())) - 1;
        if (unitDisplayed && units != null && units.length() != 0 && i == last)
            s = s + " " + units;
        return s;
    }

    /** Label position: (x, y) itself, or relative to the first atom for relative placement. */
    public DPoint3 getAbsoluteXY() {
        if (absolutePlacement || getAtomCount() == 0)
            return new DPoint3(x, y, 0);
        return new DPoint3(getAtom(0).getX() + x, getAtom(0).getY() + y, 0);
    }

    protected Sgroup cloneSgroup(Molecule mol, Map atomMap) {
        DataSgroup c = new DataSgroup(mol);
        copyTo(c, atomMap);
        c.fieldName = fieldName;
        c.fieldType = fieldType;
        c.units = units;
        c.queryCode = queryCode;
        c.queryOp = queryOp;
        c.lines.addAll(lines);
        c.x = x;
        c.y = y;
        c.dataDetached = dataDetached;
        c.absolutePlacement = absolutePlacement;
        c.unitDisplayed = unitDisplayed;
        c.displayedChars = displayedChars;
        c.displayedLines = displayedLines;
        c.pos = pos;
        c.tag = tag;
        return c;
    }
}
