package beldetia.marvin.common.swing;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

/**
 * A button that shows a text, an image, small monochrome icons or a molecule. It is used for
 * the button, check box and image cells of the viewer and for the tool buttons of the editor.
 * <p>
 * Behaviour: 0 push button, 1 toggles on each click, 2 becomes selected on a click (the owner
 * releases the others). Style: 0 raised button that sinks when pressed or selected, 1 flat,
 * 2 thin raised frame.
 * <p>
 * Icons are strings: the tag '1', then the bits of a square 1-bit bitmap, six bits per
 * character from the alphabet 0-9, A-Z, a-z, '+', '-' (least significant bit first, row by
 * row); the side is the integer square root of the bit count. The five slots are the states:
 * 0 normal, 1 selected, 2 pressed, 3 pressed while selected, 4 disabled; a missing slot falls
 * back to a simpler state.
 */
public class MolButton extends AbstractButton {
    private static final long serialVersionUID = 1L;

    private static final String ICON_DIGITS =
        "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+-";
    /** Width of the widest frame (style 0) on each side. */
    private static final int BORDER = 2;

    private final String[] texts = new String[2];
    private final String[] descriptions = new String[2];
    private int behavior;
    private int style;
    private boolean selected;
    private boolean pressed;
    private boolean[][] icons;
    private Image image;
    private transient Molecule mol;
    private transient MolPainter painter;
    private Dimension reqSize;
    private double rotDiff;
    private int dragX;
    private final EventListenerList listeners = new EventListenerList();

    public MolButton(String text) {
        this(text, 0);
    }

    /** @param behavior 0 push button, 1 toggle, 2 select on click */
    public MolButton(String text, int behavior) {
        setModel(new DefaultButtonModel());
        texts[0] = text;
        this.behavior = behavior;
        setOpaque(true);
        MouseAdapter ma = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                if (isEnabled()) {
                    pressed = true;
                    dragX = e.getX();
                    repaint();
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (!pressed) {
                    return;
                }
                pressed = false;
                if (contains(e.getX(), e.getY())) {
                    if (MolButton.this.behavior == 1) {
                        setSelected(!selected);
                    } else if (MolButton.this.behavior == 2) {
                        setSelected(true);
                    }
                    fireAction(e);
                }
                repaint();
            }

            public void mouseDragged(MouseEvent e) {
                if (pressed && rotDiff != 0 && mol != null && painter != null) {
                    int steps = (e.getX() - dragX) / 10;
                    if (steps != 0) {
                        dragX += steps * 10;
                        turn(steps * rotDiff);
                    }
                }
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    /** The area of a button of the given size inside its frame. */
    public static Dimension paintSize(Dimension buttonSize) {
        return new Dimension(Math.max(buttonSize.width - 2 * BORDER, 1),
                             Math.max(buttonSize.height - 2 * BORDER, 1));
    }

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.remove(ActionListener.class, l);
    }

    public void addItemListener(ItemListener l) {
        listeners.add(ItemListener.class, l);
    }

    public void removeItemListener(ItemListener l) {
        listeners.remove(ItemListener.class, l);
    }

    /** This button if it is selected, otherwise null. */
    public Object[] getSelectedObjects() {
        return selected ? new Object[] {this} : null;
    }

    private void fireAction(MouseEvent e) {
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getName(),
                                         e.getWhen(), e.getModifiers());
        ActionListener[] ls = listeners.getListeners(ActionListener.class);
        for (int i = 0; i < ls.length; i++) {
            ls[i].actionPerformed(ev);
        }
    }

    /** Sets the text of the unselected state (also shown when selected, if none is set). */
    public void setText(String text) {
        setText(0, text);
    }

    /** Sets the text shown in the unselected (0) or selected (1) state. */
    public void setText(int state, String text) {
        texts[state] = text;
        repaint();
    }

    /** Sets the tool tips of the unselected and selected states (null: the same as unselected). */
    public void setDescriptions(String unselected, String selected) {
        descriptions[0] = unselected;
        descriptions[1] = selected;
        setToolTipText(getDescription());
    }

    /** The description of the current state. */
    public String getDescription() {
        return (selected && descriptions[1] != null) ? descriptions[1] : descriptions[0];
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    public void setStyle(int style) {
        this.style = style;
        repaint();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean b) {
        if (selected != b) {
            selected = b;
            ItemEvent ie = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this,
                                         b ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
            ItemListener[] ls = listeners.getListeners(ItemListener.class);
            for (int i = 0; i < ls.length; i++) {
                ls[i].itemStateChanged(ie);
            }
            if (descriptions[0] != null) {
                setToolTipText(getDescription());
            }
            repaint();
        }
    }

    public void setIcon(Image image) {
        this.image = image;
        repaint();
    }

    /** Sets the icon strings of the five states (see the class description). */
    public void setIcons(String[] strs) {
        if (strs == null) {
            icons = null;
        } else {
            icons = new boolean[strs.length][];
            for (int i = 0; i < strs.length; i++) {
                icons[i] = decodeIcon(strs[i]);
            }
        }
        repaint();
    }

    private static boolean[] decodeIcon(String s) {
        if (s == null || s.length() < 2 || s.charAt(0) != '1') {
            return null;
        }
        boolean[] bits = new boolean[6 * (s.length() - 1)];
        for (int i = 1; i < s.length(); i++) {
            int v = ICON_DIGITS.indexOf(s.charAt(i));
            for (int k = 0; k < 6; k++) {
                bits[6 * (i - 1) + k] = v >= 0 && ((v >> k) & 1) != 0;
            }
        }
        return bits;
    }

    private boolean[] currentIcon() {
        if (icons == null) {
            return null;
        }
        int[] order = !isEnabled() ? new int[] {4, 0}
            : new int[] {(selected ? 1 : 0) | (pressed ? 2 : 0), selected ? 1 : 0, 0};
        for (int i = 0; i < order.length; i++) {
            if (order[i] < icons.length && icons[order[i]] != null) {
                return icons[order[i]];
            }
        }
        return null;
    }

    public Molecule getMol() {
        return mol;
    }

    public void setMol(Molecule mol) {
        this.mol = mol;
        repaint();
    }

    public void setPainter(MolPainter painter) {
        this.painter = painter;
        repaint();
    }

    /** Sets the preferred size. */
    public void setReqSize(Dimension d) {
        reqSize = (d == null) ? null : new Dimension(d);
        revalidate();
    }

    /** Sets the angle that a 10 pixel horizontal drag turns the molecule by (0: no turning). */
    public void setRotDiff(double angle) {
        rotDiff = angle;
    }

    /** Turns the picture around the vertical screen axis through the molecule's centre. */
    private void turn(double angle) {
        DPoint3 c = mol.calcCenter();
        painter.getRTransform().transform(c);
        CTransform3D t = new CTransform3D();
        t.setRotation(0, 1, 0, angle);
        t.setRotationCenter(c);
        painter.transform(t, false);
        repaint();
    }

    public Dimension getMinimumSize() {
        return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
    }

    public Dimension getPreferredSize() {
        if (reqSize != null) {
            return new Dimension(reqSize);
        }
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        int w = 0, h = 0;
        boolean[] icon = currentIcon();
        if (icon != null) {
            w = h = (int) Math.sqrt(icon.length);
        } else if (image != null) {
            w = Math.max(image.getWidth(this), 0);
            h = Math.max(image.getHeight(this), 0);
        }
        FontMetrics fm = getFont() != null ? getFontMetrics(getFont()) : null;
        for (int i = 0; i < texts.length && fm != null; i++) {
            if (texts[i] != null && texts[i].length() > 0) {
                w = Math.max(w, fm.stringWidth(texts[i]) + 4);
                h = Math.max(h, fm.getHeight());
            }
        }
        return new Dimension(Math.max(w, 8) + 2 * BORDER, Math.max(h, 8) + 2 * BORDER);
    }

    protected void paintComponent(Graphics g) {
        Dimension d = getSize();
        Color bg = getBackground() != null ? getBackground() : Color.lightGray;
        if (isOpaque()) {
            g.setColor(bg);
            g.fillRect(0, 0, d.width, d.height);
        }
        boolean down = pressed || selected;
        if (style == 0) {
            g.setColor(bg);
            g.draw3DRect(0, 0, d.width - 1, d.height - 1, !down);
            g.draw3DRect(1, 1, d.width - 3, d.height - 3, !down);
        } else if (style == 2) {
            g.setColor(bg);
            g.draw3DRect(0, 0, d.width - 1, d.height - 1, !down);
        }
        Insets in = new Insets(BORDER, BORDER, BORDER, BORDER);
        int w = d.width - in.left - in.right, h = d.height - in.top - in.bottom;
        int off = (down && style != 1) ? 1 : 0;
        Color fg = isEnabled() ? getForeground() : Color.gray;
        boolean[] icon = currentIcon();
        String text = (selected && texts[1] != null) ? texts[1] : texts[0];
        if (icon != null) {
            int n = (int) Math.sqrt(icon.length);
            int x0 = in.left + (w - n) / 2 + off, y0 = in.top + (h - n) / 2 + off;
            g.setColor(fg);
            for (int y = 0; y < n; y++) {
                for (int x = 0; x < n; x++) {
                    if (icon[y * n + x]) {
                        g.fillRect(x0 + x, y0 + y, 1, 1);
                    }
                }
            }
        } else if (mol != null && painter != null) {
            Graphics g2 = g.create(in.left + off, in.top + off, w, h);
            try {
                painter.paintMolecule(g2, mol);
            } finally {
                g2.dispose();
            }
        } else if (image != null) {
            int iw = image.getWidth(this), ih = image.getHeight(this);
            if (iw > 0 && ih > 0) {
                double s = Math.min(1.0, Math.min((double) w / iw, (double) h / ih));
                int sw = (int) (iw * s), sh = (int) (ih * s);
                g.drawImage(image, in.left + (w - sw) / 2 + off, in.top + (h - sh) / 2 + off,
                            sw, sh, this);
            }
        } else if (text != null && text.length() > 0) {
            g.setColor(fg);
            g.setFont(getFont());
            FontMetrics fm = g.getFontMetrics();
            g.drawString(text, in.left + (w - fm.stringWidth(text)) / 2 + off,
                         in.top + (h - fm.getHeight()) / 2 + fm.getAscent() + off);
        }
    }
}
