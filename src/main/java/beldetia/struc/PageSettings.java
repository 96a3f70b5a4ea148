package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Multipage layout of a document: a grid of pages of equal size starting from the upper left
 * point, in model coordinates. Heights and vertical margins are negative because the model y
 * axis points up while pages follow each other downwards. Pages are numbered row by row from 0.
 */
public class PageSettings implements Cloneable
{
    /** Default page: A4 in model units. */
    private static final double DEFAULT_WIDTH = 34.65;
    private static final double DEFAULT_HEIGHT = -49.35;
    private static final double DEFAULT_MARGIN = 4.2;

    private boolean enabled;
    private DPoint3 upperLeft;
    private double width, height;
    private double leftMargin, rightMargin, topMargin, bottomMargin;
    private int rowCount, columnCount;
    private int selectedPage;

    public PageSettings()
    {
        reset();
    }

    /** Restores the default layout. Whether multipage mode is on does not change. */
    public void reset()
    {
        upperLeft = new DPoint3(0, 0, 0);
        width = DEFAULT_WIDTH;
        height = DEFAULT_HEIGHT;
        leftMargin = rightMargin = DEFAULT_MARGIN;
        topMargin = bottomMargin = -DEFAULT_MARGIN;
        rowCount = columnCount = 1;
        selectedPage = 0;
    }

    public Object clone()
    {
        try {
            PageSettings p = (PageSettings) super.clone();
            p.upperLeft = new DPoint3(upperLeft);
            return p;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Multipage mode is on and there is at least one page. */
    public boolean isMultiPageEnabled()
    {
        return enabled && rowCount > 0 && columnCount > 0;
    }

    /** The upper left point of the page grid (not a copy). */
    public DPoint3 getUpperLeftPoint() { return upperLeft; }

    public double getWidth() { return width; }
    public void setWidth(double width) { this.width = width; }
    public double getHeight() { return height; }
    public void setHeight(double height) { this.height = height; }
    public double getLeftMargin() { return leftMargin; }
    public void setLeftMargin(double m) { leftMargin = m; }
    public double getRightMargin() { return rightMargin; }
    public void setRightMargin(double m) { rightMargin = m; }
    public double getTopMargin() { return topMargin; }
    public void setTopMargin(double m) { topMargin = m; }
    public double getBottomMargin() { return bottomMargin; }
    public void setBottomMargin(double m) { bottomMargin = m; }
    public int getRowCount() { return rowCount; }
    public void setRowCount(int n) { rowCount = n; }
    public int getColumnCount() { return columnCount; }
    public void setColumnCount(int n) { columnCount = n; }
    public int getSelectedPage() { return selectedPage; }
    public void setSelectedPage(int page) { selectedPage = page; }

    /** Writes the settings: version byte, flag, upper left point, sizes, margins, grid, page. */
    public void writeExternal(ObjectOutputStream out) throws IOException
    {
        out.writeByte(0);
        out.writeBoolean(enabled);
        out.writeDouble(upperLeft.x);
        out.writeDouble(upperLeft.y);
        out.writeDouble(upperLeft.z);
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeDouble(leftMargin);
        out.writeDouble(rightMargin);
        out.writeDouble(topMargin);
        out.writeDouble(bottomMargin);
        out.writeInt(rowCount);
        out.writeInt(columnCount);
        out.writeInt(selectedPage);
    }

    public void readExternal(ObjectInputStream in) throws IOException
    {
        int version = in.readByte();
        if (version != 0) {
            throw new IOException("Cannot deserialize page settings with future version (" + version + ")");
        }
        enabled = in.readBoolean();
        upperLeft = new DPoint3(in.readDouble(), in.readDouble(), in.readDouble());
        width = in.readDouble();
        height = in.readDouble();
        leftMargin = in.readDouble();
        rightMargin = in.readDouble();
        topMargin = in.readDouble();
        bottomMargin = in.readDouble();
        rowCount = in.readInt();
        columnCount = in.readInt();
        selectedPage = in.readInt();
    }
}
