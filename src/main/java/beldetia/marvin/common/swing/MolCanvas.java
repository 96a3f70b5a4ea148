package beldetia.marvin.common.swing;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Base of the components that draw molecules and transform them with the mouse. It turns a
 * mouse drag (from the last pointer position to the current one) into a translation, zoom or
 * rotation matrix; the subclass applies the matrix and updates the pointer position.
 */
public abstract class MolCanvas extends JComponent {
    private static final long serialVersionUID = 1L;

    /** Pointer position at the start of the current drag step. */
    protected int draggedPointerX, draggedPointerY;
    /** Angle of the last rotation step and its axis (x, y) in the screen plane. */
    protected double dragPhi, dragPhiX, dragPhiY;
    /** Time of the last drag step. */
    private long dragTime;

    /** The painter of the molecule; its display options hold the navigation mode. */
    public abstract MolPainter getPainter();

    /** Navigation mode: 0 move, 8 zoom, 16 rotate in plane, 24 rotate in 3D, 32 zoom+rotate. */
    public int getNavMode() {
        MolPainter p = getPainter();
        return (p == null) ? 0 : p.getCommon().getDispopts() & 0x38;
    }

    /** Starts a drag at the pointer position of a mouse press. */
    protected void initDrag(MouseEvent e) {
        draggedPointerX = e.getX();
        draggedPointerY = e.getY();
        dragTime = e.getWhen();
        dragPhi = 0;
    }

    /** Milliseconds since the previous drag step (or the press); starts a new step. */
    protected long getDragTime(MouseEvent e) {
        long dt = e.getWhen() - dragTime;
        dragTime = e.getWhen();
        return dt;
    }

    /**
     * Zooms by the vertical move (up enlarges, 100 pixels double the size); with rotate, the
     * move around the centre of the component also zooms by the change of distance from the
     * centre and rotates by the change of angle.
     */
    protected void zoomRotate(MouseEvent e, CTransform3D t, boolean rotate) {
        t.setScale(rotate ? turn(e, t) : Math.pow(2, (draggedPointerY - e.getY()) / 100.0));
    }

    /** Rotates around the axis perpendicular to the screen, following the pointer. */
    protected void rotZ(MouseEvent e, CTransform3D t) {
        turn(e, t);
    }

    /**
     * Sets t to the rotation in the screen plane by the change of the pointer's angle around the
     * centre of the component.
     * @return the ratio of the pointer's new and old distances from the centre
     */
    private double turn(MouseEvent e, CTransform3D t) {
        Dimension d = getSize();
        double x0 = draggedPointerX - d.width / 2.0, y0 = d.height / 2.0 - draggedPointerY;
        double x1 = e.getX() - d.width / 2.0, y1 = d.height / 2.0 - e.getY();
        double r0 = Math.hypot(x0, y0), r1 = Math.hypot(x1, y1);
        dragPhi = (r0 == 0 || r1 == 0) ? 0 : Math.atan2(x0 * y1 - y0 * x1, x0 * x1 + y0 * y1);
        t.setRotation(0, 0, 1, dragPhi);
        return (r0 < 1 || r1 < 1) ? 1 : r1 / r0;
    }

    /**
     * Rotates in 3D around the screen axis perpendicular to the move; a move across the
     * smaller side of the component turns by 180 degrees.
     */
    protected void rot3D(MouseEvent e, CTransform3D t) {
        double dx = e.getX() - draggedPointerX, dy = e.getY() - draggedPointerY;
        double len = Math.hypot(dx, dy);
        if (len == 0) {
            dragPhi = 0;
            return;
        }
        Dimension d = getSize();
        dragPhiX = dy / len;
        dragPhiY = dx / len;
        dragPhi = Math.PI * len / Math.max(1, Math.min(d.width, d.height));
        t.setRotation(dragPhiX, dragPhiY, 0, dragPhi);
    }
}
