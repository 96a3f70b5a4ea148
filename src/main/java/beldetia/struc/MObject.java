package beldetia.struc;

import java.awt.Color;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;

/**
 * Base of the objects of a document (structures, movies, lines, rectangles, text boxes, points).
 * Geometry is exposed through point references; painting happens in screen space through the
 * view transform passed to {@link #paint}.
 */
public abstract class MObject implements MTransformable, Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    private boolean selected;

    protected MObject()
    {
    }

    /** Cloning constructor. */
    protected MObject(MObject m)
    {
        selected = m.selected;
    }

    public abstract Object clone();

    /**
     * Paints the object.
     * @param options bit 1: quality (antialiasing), bit 2: the object has the focus
     * @param color foreground colour
     * @param selectionColor colour of selected parts
     * @param highlightColor highlight (or cursor) colour, null if not highlighted
     */
    public abstract void paint(Graphics g, CTransform3D t, int options, Color color,
                               Color selectionColor, Color highlightColor);

    /**
     * Applies a transformation to the object.
     * @param t the transformation in model space
     * @param options transformation options
     * @param inverseViewTransform inverse of the view transform, can be null
     */
    public abstract void transform(CTransform3D t, int options, CTransform3D inverseViewTransform);

    /** Number of points that define the geometry of the object. */
    public int getPointRefCount()
    {
        return 0;
    }

    /** The i-th point that defines the geometry of the object. */
    public MPoint getPointRef(int i, CTransform3D t)
    {
        throw new ArrayIndexOutOfBoundsException(i);
    }

    /**
     * Calculates the geometric center of the point references, transformed by {@code t} if it
     * is not null. The result is written into {@code center}, which is also returned.
     */
    public DPoint3 calcCenter(DPoint3 center, CTransform3D t)
    {
        int n = getPointRefCount();
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < n; i++) {
            DPoint3 p = getPointRef(i, t).getLocation();
            x += p.x;
            y += p.y;
            z += p.z;
        }
        if (n > 0) {
            x /= n;
            y /= n;
            z /= n;
        }
        center.x = x;
        center.y = y;
        center.z = z;
        if (t != null) {
            t.transform(center);
        }
        return center;
    }

    public Color getColor()
    {
        return null;
    }

    public boolean hasColor()
    {
        return false;
    }

    public boolean hasBackground()
    {
        return false;
    }

    public boolean hasFace()
    {
        return false;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    /** Unselects the parts (points, text) of the object. */
    public void unselectContents()
    {
    }

    /** Whether parts of the object can be selected separately. */
    public boolean isInternalSelectable()
    {
        return false;
    }

    public boolean isEmpty()
    {
        return false;
    }

    public boolean isChildOf(MObject parent)
    {
        return false;
    }

    public void removeChild(MObject child)
    {
    }

    public boolean containsAtom(MolAtom atom)
    {
        return false;
    }

    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom)
    {
    }

    /**
     * Checks whether the atoms the object refers to are in the document. Missing atoms are added
     * to {@code clonelist} if it is not null.
     * @return true if the object is valid
     */
    public boolean checkValidity(MDocument doc, List clonelist)
    {
        return true;
    }

    /** Called after the document {@code orig} has been cloned to {@code clone}. */
    public void finishCloning(MDocument orig, MDocument clone)
    {
    }

    /** Called when the object is added to a document. */
    public void addNotify()
    {
    }

    /** Called when the object is removed from a document. */
    public void removeNotify()
    {
    }

    /** Adds the names of the attributes of the object. */
    public void addAttributeKeys(Vector names)
    {
    }

    /** Names of the attributes whose values are written as character data. */
    public void addCdataAttributeKeys(Vector names)
    {
    }

    /** Gets an attribute value, or null if the object has no such attribute. */
    public String getAttribute(String name)
    {
        return null;
    }

    /**
     * Sets an attribute. Unknown names are ignored.
     * @throws IllegalArgumentException (e.g. NumberFormatException) for a bad value
     */
    public void setAttribute(String name, String value)
    {
    }

    /** Colour as "#rrggbb", or "#aarrggbb" when not opaque. */
    protected static String colorToString(Color c)
    {
        if (c == null) {
            return null;
        }
        String s = Integer.toHexString(c.getRGB());
        s = "00000000".substring(s.length()) + s;
        return "#" + (c.getAlpha() == 255 ? s.substring(2) : s);
    }

    /** Parses a colour written by {@link #colorToString}; null or "none" gives null. */
    protected static Color parseColor(String s)
    {
        if (s == null || s.equalsIgnoreCase("none") || s.length() == 0) {
            return null;
        }
        String h = s.startsWith("#") ? s.substring(1) : s;
        long v = Long.parseLong(h, 16);
        return h.length() > 6 ? new Color((int) v, true) : new Color((int) v);
    }
}
