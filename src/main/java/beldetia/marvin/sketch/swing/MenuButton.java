package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.MolPainterCommon;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Mimics the behaviour of buttons with
 * a attached menu.
 *
 *
 * Creates a button which has a popup-menu which is
 * activated by a click or by holding the
 * left mouse-button down, depending on the behavior.
 * <BR>The delayed menu is triggered by a timer.
 * <BR>Call getPopup() to get the actual popup.
 */
public abstract class MenuButton extends SketchButton
        implements ActionListener, PopupMenuListener {

    private static final long serialVersionUID = 5527161552100790466L;

    /**
     * Time in milliseconds. If the
     * mouse is held clicked longer than this
     * time a popup is shown.
     */
    private static final int LONGCLICKTIME = 250;

    /**
     * The time when mouse was pressed.
     */
    private long whenPressed;

    /**
     * Constructor.
     */
    public MenuButton(String s, int behavior, SketchMode sketchMode) {
        super(s, behavior, sketchMode);
    }

    /**
     * If the event's modifiers are equal to InputEvent.BUTTON1_MASK
     * (left mouse button) this method shows the popup-menu at once
     * or starts the timer to show it.
     */
    public void mousePressed(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }
        // Requires exactly BUTTON1_MASK, so a left press with Shift or Ctrl held, or any other
        // button, is ignored and the superclass never sees it.
        if (e.getModifiers() == InputEvent.BUTTON1_MASK && isMenuEnabled()) {
            whenPressed = e.getWhen();
            super.mousePressed(e);
            // Behavior 0 opens the menu on press; any other behavior opens it after a single-shot
            // timer of LONGCLICKTIME ms.
            if (getBehavior() == 0) {
                showPopup();
            } else {
                timer = new Timer(LONGCLICKTIME, this);
                timer.setRepeats(false);
                timer.start();
            }
        }
    }

    /**
     * If the event's modifiers are equal to InputEvent.BUTTON1_MASK
     * (left mouse button) and the timer is running,
     * this method stops the timer and releases the button;
     * if the popup has already been shown, the release
     * is not passed on.
     */
    public void mouseReleased(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }
        if (e.getModifiers() == InputEvent.BUTTON1_MASK) {
            // No timer means no long press was pending, so this is a plain release.
            if (timer == null) {
                super.mouseReleased(e);
            } else if (timer.isRunning()) {
                timer.stop();
                super.mouseReleased(e);
            }
            // Clearing the timer makes the next release count as a plain one again.
            timer = null;
        }
    }

    // The timer.
    private Timer timer = null;

    public void actionPerformed(ActionEvent e) {
        // Only the current timer opens the menu; subclasses overriding this method must call super
        // to keep that.
        if (e.getSource() == timer) {
            showPopup();
        }
    }

    /**
     * Shows the popup-menu at the top left corner of the button.
     */
    private void showPopup() {
        JPopupMenu _popup = getPopup();
        _popup.removePopupMenuListener(this);
        _popup.addPopupMenuListener(this);
        // The menu opens at the button's top-left corner, covering the button.
        _popup.show(this, 0, 0);
    }

    /**
     * PopupMenuListener implementation
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent exc) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent exc) {
        // In click-to-open mode the button is deselected when its menu closes.
        if (getBehavior() == 0) {
            setSelected(false);
        }
    }

    public void popupMenuCanceled(PopupMenuEvent exc) {
    }

    /**
     * Paints a triangle in the right side of the button
     * to represent the menu is attached to it.
     */
    private void paintMenuSign(Graphics g, int w, int h, int border) {
        // Example: w = h = 24, border = 2 gives edge = 20 / 6 = 3 and a triangle at (18,21),
        // (21,21), (21,18).
        int side = Math.min(w, h);
        int edge = (side - 2 * border) / 6;
        int rt = w - border - 1;
        int bt = h - border - 1;

        Color col = getBackground();
        // Darker on a light background, brighter on a dark one, so the sign stays visible.
        g.setColor(MolPainterCommon.isLight(col) ? col.darker() : col.brighter());
        int[] px = new int[3];
        int[] py = new int[3];

        py[0] = py[1] = bt;
        px[2] = px[1] = rt;
        px[0] = rt - edge;
        py[2] = bt - edge;

        g.fillPolygon(px, py, px.length);
        g.drawPolygon(px, py, px.length);
    }


    /**
     * The actual graphics operation.
     */
    protected void paint(Graphics g, int w, int h, int border) {
        super.paint(g, w, h, border);
        if (isMenuEnabled()) {
            paintMenuSign(g, w, h, border);
        }
    }

    /**
     * True if the additional menu of the using class is enabled.
     *
     * @return Default implementation is to return true
     */
    protected boolean isMenuEnabled() {
        return true;
    }


    //---------------------------
    // Methods for reimplementing
    //---------------------------

    /**
     * Returns the actual popup <BR>
     * However this method can be reimplemented
     * to create the popup-menu on demand.
     */
    protected abstract JPopupMenu getPopup();

}
