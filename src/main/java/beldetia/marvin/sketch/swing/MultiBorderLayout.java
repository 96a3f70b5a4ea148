/*
 * Lays out a container like a border layout but allows any number of components on each side. Each
 * component's constraint is kept in a table of this class. layoutContainer works in three passes
 * over the container order. North and south bands come first and span the full width. West and
 * east bands then fill the height left between them, and the center takes what remains.
 */
package beldetia.marvin.sketch.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Hashtable;

/**
 * A border layout that takes several components per side. Components of one side are stacked
 * from the border inwards in container order (toolbars above each other, for example); the
 * last center component fills the rest.
 */
public class MultiBorderLayout extends BorderLayout {
    private static final long serialVersionUID = 1L;

    /**
     * Maps each component to the constraint it was added with; getConstraints and side read from
     * here.
     */
    private final Hashtable sides = new Hashtable();

    public void addLayoutComponent(Component comp, Object constraints) {
        synchronized (comp.getTreeLock()) {
            // Hashtable rejects null values, so a null constraint is stored as CENTER.
            sides.put(comp, constraints != null ? constraints : CENTER);
        }
    }

    public void removeLayoutComponent(Component comp) {
        synchronized (comp.getTreeLock()) {
            sides.remove(comp);
        }
    }

    public Object getConstraints(Component comp) {
        return sides.get(comp);
    }

    /**
     * Components with no entry count as center.
     */
    private Object side(Component c) {
        Object s = sides.get(c);
        return s != null ? s : CENTER;
    }

    public Dimension minimumLayoutSize(Container target) {
        return size(target, false);
    }

    public Dimension preferredLayoutSize(Container target) {
        return size(target, true);
    }

    /**
     * North and south heights add up while their widths take the maximum; west, east and center
     * widths add up in one row. Invisible components are skipped. Example: north toolbars 300x30
     * and 200x25, west 50x400, center 500x400 give w=300, h=55, cw=550, ch=400, so the result is
     * 550 by 455 plus insets.
     */
    private Dimension size(Container target, boolean pref) {
        synchronized (target.getTreeLock()) {
            int w = 0, h = 0, cw = 0, ch = 0;
            for (int i = 0; i < target.getComponentCount(); ++i) {
                Component c = target.getComponent(i);
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = pref ? c.getPreferredSize() : c.getMinimumSize();
                Object s = side(c);
                if (s.equals(NORTH) || s.equals(SOUTH)) {
                    h += d.height;
                    w = Math.max(w, d.width);
                } else if (s.equals(WEST) || s.equals(EAST)) {
                    cw += d.width;
                    ch = Math.max(ch, d.height);
                } else {
                    cw += d.width;
                    ch = Math.max(ch, d.height);
                }
            }
            Insets in = target.getInsets();
            return new Dimension(Math.max(w, cw) + in.left + in.right, h + ch + in.top + in.bottom);
        }
    }

    public void layoutContainer(Container target) {
        synchronized (target.getTreeLock()) {
            Insets in = target.getInsets();
            int top = in.top, bottom = target.getHeight() - in.bottom;
            int left = in.left, right = target.getWidth() - in.right;
            int n = target.getComponentCount();
            for (int i = 0; i < n; ++i) {
                Component c = target.getComponent(i);
                Object s = side(c);
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                // Each north component sits below the previous one and each south component above
                // the previous one, both at their preferred height.
                if (s.equals(NORTH)) {
                    c.setBounds(left, top, right - left, d.height);
                    top += d.height;
                } else if (s.equals(SOUTH)) {
                    c.setBounds(left, bottom - d.height, right - left, d.height);
                    bottom -= d.height;
                }
            }
            for (int i = 0; i < n; ++i) {
                Component c = target.getComponent(i);
                Object s = side(c);
                if (!c.isVisible()) {
                    continue;
                }
                Dimension d = c.getPreferredSize();
                // West components stack rightwards and east components leftwards, inside the band
                // the first pass left free.
                if (s.equals(WEST)) {
                    c.setBounds(left, top, d.width, bottom - top);
                    left += d.width;
                } else if (s.equals(EAST)) {
                    c.setBounds(right - d.width, top, d.width, bottom - top);
                    right -= d.width;
                }
            }
            boolean filled = false;
            // Walking backwards lets the last visible center component take the remaining area;
            // earlier center components get zero size.
            for (int i = n - 1; i >= 0; --i) {
                Component c = target.getComponent(i);
                if (c.isVisible() && side(c).equals(CENTER)) {
                    c.setBounds(left, top, filled ? 0 : right - left, filled ? 0 : bottom - top);
                    filled = true;
                }
            }
        }
    }
}
