package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.Timer;

/**
 * Animates the cells of a viewer: plays the frames of movie documents and spins molecules.
 * One timer drives every animated cell at the panel's frames per second, slowed down by its
 * animation delay (ms). A spin is {speed in radians per second, axis x, y, z}; a cell without a
 * spin of its own uses the spin given for all cells, or a slow turn about the vertical axis if
 * it has no movie either. With synchronized animation, all movies show the same frame number.
 * <p>
 * modfunc arguments: the ViewPanel (first call); "animate X" where X is "all", "off", a cell
 * index, -(index+1) to stop a cell, or a comma separated list of these; {Integer cell,
 * double[] spin} (cell -1: all cells); {Integer cell, "quantSpin" | "stopSpin"}; "destroy";
 * "cloneForSaving"+cell, which returns a module whose "next" turns the cell by one step.
 * getSomething: Integer cell (is it animated), "getAnimated", "spinAnimLength"+cell.
 */
public class MViewAnimator extends MarvinModule implements ActionListener {
    private static final double[] DEFAULT_SPIN = {Math.PI / 4, 0, 1, 0};

    private ViewPanel viewPanel;
    private final Hashtable animated = new Hashtable(); // Integer cell -> Boolean.TRUE
    private boolean all = false;
    private final Hashtable spins = new Hashtable(); // Integer cell (-1: all) -> double[4]
    private Timer timer;
    private int tick = 0;

    public Object modfunc(Object arg) {
        if (arg instanceof ViewPanel) {
            viewPanel = (ViewPanel) arg;
        } else if (arg instanceof Object[]) {
            Object[] a = (Object[]) arg;
            Integer cell = (Integer) a[0];
            if (a[1] instanceof double[]) {
                spins.put(cell, a[1]);
            } else if ("stopSpin".equals(a[1])) {
                spins.put(cell, new double[] {0, 0, 1, 0});
            } else if ("quantSpin".equals(a[1])) {
                double[] s = getSpin(cell.intValue()).clone();
                int n = spinLength(s);
                if (n > 0) {
                    s[0] = Math.signum(s[0]) * 2 * Math.PI * fps() / n;
                }
                spins.put(cell, s);
            }
        } else if (arg instanceof String) {
            String s = (String) arg;
            if (s.startsWith("animate ")) {
                animate(s.substring(8).trim());
            } else if (s.equals("destroy")) {
                stop();
            } else if (s.startsWith("cloneForSaving")) {
                return cloneForSaving(Integer.parseInt(s.substring(14)));
            }
        }
        return null;
    }

    public Object getSomething(Object key) {
        if (key instanceof Integer) {
            return Boolean.valueOf(isAnimated(((Integer) key).intValue()));
        }
        String s = (String) key;
        if (s.equals("getAnimated")) {
            if (all) {
                return "all";
            }
            StringBuffer sb = new StringBuffer();
            for (Enumeration e = animated.keys(); e.hasMoreElements(); ) {
                sb.append(sb.length() > 0 ? "," : "").append(e.nextElement());
            }
            return sb.length() > 0 ? sb.toString() : null;
        } else if (s.startsWith("spinAnimLength")) {
            return new Integer(spinLength(getSpin(Integer.parseInt(s.substring(14)))));
        }
        return null;
    }

    private boolean isAnimated(int cell) {
        return all || animated.containsKey(new Integer(cell));
    }

    private void animate(String cmd) {
        StringTokenizer st = new StringTokenizer(cmd, ", ");
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.equals("all")) {
                all = true;
                for (int i = 0; i < viewPanel.getMolCount(); i++) {
                    setCell(i, true);
                }
            } else if (t.equals("off")) {
                all = false;
                for (int i = 0; i < viewPanel.getMolCount(); i++) {
                    setCell(i, false);
                }
                animated.clear();
            } else {
                int i = Integer.parseInt(t);
                if (i >= 0) {
                    animated.put(new Integer(i), Boolean.TRUE);
                    setCell(i, true);
                } else {
                    i = -i - 1;
                    if (all) {
                        for (int j = 0; j < viewPanel.getMolCount(); j++) {
                            animated.put(new Integer(j), Boolean.TRUE);
                        }
                    }
                    all = false;
                    animated.remove(new Integer(i));
                    setCell(i, false);
                }
            }
        }
        if (all || !animated.isEmpty()) {
            start();
        } else {
            stop();
        }
    }

    /** Tells the view and the canvas of a cell that its animation starts or stops. */
    private void setCell(int cell, boolean on) {
        viewPanel.getViewHandler().setAnimated(cell, on);
        ViewCanvas vc = viewPanel.getCanvas(cell);
        if (vc != null) {
            vc.callback(on ? "startrot" : "stoprot", null);
        }
    }

    private double fps() {
        double f = viewPanel.getAnimFPS();
        return f > 0 ? f : 10;
    }

    private void start() {
        int delay = (int) (1000 / fps() + Math.max(0, viewPanel.getAnimDelay()));
        if (timer == null) {
            timer = new Timer(delay, this);
            timer.start();
        } else {
            timer.setDelay(delay);
        }
    }

    private void stop() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    /** The spin of a cell: its own, the one for all cells, or the default without a movie. */
    private double[] getSpin(int cell) {
        double[] s = (double[]) spins.get(new Integer(cell));
        if (s == null) {
            s = (double[]) spins.get(new Integer(-1));
        }
        if (s == null && viewPanel.getAnimLength(cell) <= 1) {
            s = DEFAULT_SPIN;
        }
        return s != null ? s : new double[] {0, 0, 1, 0};
    }

    /** Frames of a full turn with a spin, 0 if it does not turn. */
    private int spinLength(double[] s) {
        double step = Math.abs(s[0]) / fps();
        return step > 1e-9 ? (int) Math.max(1, Math.round(2 * Math.PI / step)) : 0;
    }

    public void actionPerformed(ActionEvent e) {
        tick++;
        int n = all ? viewPanel.getMolCount() : 0;
        Enumeration en = animated.keys();
        for (int i = 0; all ? i < n : en.hasMoreElements(); i++) {
            int cell = all ? i : ((Integer) en.nextElement()).intValue();
            ViewCanvas vc = viewPanel.getCanvas(cell);
            if (vc == null || vc.getDocument() == null) {
                continue;
            }
            int len = vc.getAnimLength();
            if (len > 1) {
                vc.setAnimIndex(viewPanel.isAnimSync() ? tick % len
                                : (vc.getAnimIndex() + 1) % len);
            }
            turn(vc, getSpin(cell));
            viewPanel.repaintMolComponent(cell);
        }
    }

    /** Turns the canvas by one frame of the spin. */
    private void turn(ViewCanvas vc, double[] s) {
        double angle = s[0] / fps();
        if (angle == 0) {
            return;
        }
        CTransform3D t = new CTransform3D();
        t.setRotation(s[1], s[2], s[3], angle);
        DPoint3 c = new DPoint3();
        vc.calcTransformedCenter(c);
        t.setRotationCenter(c);
        vc.transform(t);
        vc.repaint();
    }

    private MarvinModule cloneForSaving(int cell) {
        final ViewCanvas vc = viewPanel.getCanvas(cell);
        final double[] s = getSpin(cell);
        if (vc == null || !isAnimated(cell) || spinLength(s) == 0) {
            return null;
        }
        return new MarvinModule() {
            public Object modfunc(Object arg) {
                if ("next".equals(arg)) {
                    turn(vc, s);
                }
                return null;
            }
        };
    }
}
