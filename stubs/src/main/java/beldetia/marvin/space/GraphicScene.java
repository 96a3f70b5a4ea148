/*
 * Splits the panel into rows x cols cells and paints them with Java2D: paintCell merges the
 * components' bounding boxes into a centre and a scale, addMolecule and addSurface turn atoms,
 * half-bonds and surface triangles into depth-tagged Prims, and the list is sorted by z and
 * painted far to near before the labels. addMolecule also stores per-atom screen x, y, depth and
 * radius in the cell's projected table, which paintCell clears first and pick and paintLabels
 * read, so picking and atom labels depend on the last paint. Mouse drags, the wheel and
 * processEvent change rotation, zoom, pan and the stored settings, then repaint; with
 * SynchronousMode set to true, drags and wheel turns reach every cell.
 */
package beldetia.marvin.space;

import beldetia.marvin.space.monitor.Label;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Stand-in for the 3D scene engine's OpenGL scene. A Swing panel split into rows x columns cells;
 * each cell shows its molecule components, surfaces and labels with Java2D: an orthographic
 * projection, shaded balls and sticks, shaded surface triangles, all painted back to front. The
 * mouse rotates (or, in Shift/Resize mode, moves/zooms) the cell, the wheel zooms, a click picks
 * an atom for measuring, the popup trigger opens the popup menu. Settings arrive as processEvent
 * keys (Ligand.*, Surface.*, Palette.*, Label.*, Background.Color, Depthcue.*, Clipping.*).
 */
public class GraphicScene extends JPanel {
    public static String GLInfo = "Renderer: Java2D stand-in, no OpenGL";

    private static final Comparator BACK_TO_FRONT = new Comparator() {
        public int compare(Object a, Object b) {
            return Double.compare(((Prim) a).z, ((Prim) b).z);
        }
    };

    private Cell[] cells;
    private int rows, cols;
    private Cell lastCell;
    private final Hashtable properties = new Hashtable();
    private final EventHandler eventHandler = new EventHandler(this);
    private JPopupMenu popup;
    private Color labelBackground = Color.white, labelForeground = Color.black;
    private int labelFontSize = 10;
    private float depthNear = Float.NaN, depthFar = Float.NaN, clipNear = Float.NaN, clipFar = Float.NaN;
    private String controlMode = null;

    /** What one cell holds and how it is turned. */
    class Cell {
        final ArrayList components = new ArrayList();
        final ArrayList labels = new ArrayList();
        double[] rot = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        double zoom = 1, panX = 0, panY = 0;
        // last projection, for picking: per molecule component screen x, y, depth, radius
        final Hashtable projected = new Hashtable();
    }

    /** A painted piece with its depth (larger z is nearer). */
    private static abstract class Prim {
        double z;
        abstract void paint(Graphics2D g);
    }

    public GraphicScene(int rows, int cols) {
        setLayout(rows, cols);
        setBackground(Color.black);
        setOpaque(true);
        MouseAdapter ma = new MouseAdapter() {
            int lx, ly;
            Cell pressed;

            public void mousePressed(MouseEvent e) {
                lx = e.getX();
                ly = e.getY();
                pressed = cellAt(lx, ly);
                maybePopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                maybePopup(e);
            }

            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1)
                    pick(e.getX(), e.getY());
            }

            public void mouseDragged(MouseEvent e) {
                if (pressed == null || (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 0)
                    return;
                int dx = e.getX() - lx, dy = e.getY() - ly;
                lx = e.getX();
                ly = e.getY();
                for (int i = 0; i < cells.length; i++)
                    if (cells[i] == pressed || isSynchronous())
                        move(cells[i], dx, dy);
                repaint();
            }

            public void mouseWheelMoved(MouseWheelEvent e) {
                Cell c = cellAt(e.getX(), e.getY());
                for (int i = 0; i < cells.length; i++)
                    if (cells[i] == c || isSynchronous())
                        cells[i].zoom *= Math.pow(0.9, e.getWheelRotation());
                repaint();
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
        addMouseWheelListener(ma);
    }

    /** Starts over with rows x columns empty cells. */
    public void setLayout(int rows, int cols) {
        this.rows = Math.max(1, rows);
        this.cols = Math.max(1, cols);
        cells = new Cell[this.rows * this.cols];
        for (int i = 0; i < cells.length; i++)
            cells[i] = new Cell();
        lastCell = cells[0];
    }

    public int getCellCount() {
        return cells.length;
    }

    public boolean isCellEmpty(int cell) {
        return cells[cell].components.isEmpty();
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public void setPopupMenu(JPopupMenu menu) {
        popup = menu;
    }

    public void refresh() {
        repaint();
    }

    public void setBackgroundColor(Color c) {
        setBackground(c);
        repaint();
    }

    public void addComponent(int cell, GraphicComponent gc) {
        cells[cell].components.add(gc);
        lastCell = cells[cell];
    }

    /** The molecule components of all cells, or of one cell. */
    public ArrayList getComponents(Class type, int cell) {
        ArrayList r = new ArrayList();
        for (int i = 0; i < cells.length; i++)
            if (cell < 0 || cell == i)
                for (int j = 0; j < cells[i].components.size(); j++)
                    if (type.isInstance(cells[i].components.get(j)))
                        r.add(cells[i].components.get(j));
        return r;
    }

    int cellOf(GraphicComponent gc) {
        for (int i = 0; i < cells.length; i++)
            if (cells[i].components.contains(gc))
                return i;
        return -1;
    }

    void addLabel(GraphicComponent owner, Label l) {
        Cell c = owner == null ? lastCell : cells[Math.max(0, cellOf(owner))];
        if (!l.isIgnoringDrawProperties()) {
            l.setBackgroundColor(labelBackground);
            l.setForegroundColor(labelForeground);
        }
        c.labels.add(l);
    }

    public void removeAllComponents() {
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].components.size(); j++)
                ((GraphicComponent) cells[i].components.get(j)).onRemoveGraphicComponent();
            cells[i] = new Cell();
        }
        lastCell = cells[0];
        repaint();
    }

    /** Back to the first view ("Best fit"). */
    public void resetView() {
        for (int i = 0; i < cells.length; i++) {
            cells[i].rot = new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
            cells[i].zoom = 1;
            cells[i].panX = cells[i].panY = 0;
        }
        repaint();
    }

    void setControlMode(String mode) {
        controlMode = mode;
    }

    public String getProperty(String key) {
        return (String) properties.get(key);
    }

    private boolean isSynchronous() {
        return "true".equalsIgnoreCase(getProperty("SynchronousMode"));
    }

    /** Applies one setting to the scene and its components. */
    public void processEvent(String key, String value) {
        properties.put(key, value);
        try {
            if (key.equals("Ligand.DrawType") || key.equals("Ligand.Hydrogens")) {
                ArrayList l = getComponents(MoleculeComponent.class, -1);
                for (int i = 0; i < l.size(); i++)
                    applyTo((MoleculeComponent) l.get(i), key, value);
            } else if (key.startsWith("Surface.") || key.startsWith("Palette.")) {
                ArrayList l = getComponents(MolecularSurfaceComponent.class, -1);
                for (int i = 0; i < l.size(); i++)
                    ((MolecularSurfaceComponent) l.get(i)).setDrawProperty(key, value);
            } else if (key.equals("Background.Color")) {
                setBackgroundColor(Color.decode(value));
            } else if (key.equals("Label.Size")) {
                labelFontSize = value.equalsIgnoreCase("large") ? 15 : value.equalsIgnoreCase("medium") ? 12 : 10;
            } else if (key.equals("Label.BackgroundColor") || key.equals("Label.ForegroundColor")) {
                Color c = Color.decode(value);
                boolean bg = key.equals("Label.BackgroundColor");
                if (bg)
                    labelBackground = c;
                else
                    labelForeground = c;
                for (int i = 0; i < cells.length; i++)
                    for (int j = 0; j < cells[i].labels.size(); j++) {
                        Label l = (Label) cells[i].labels.get(j);
                        if (l.isIgnoringDrawProperties())
                            continue;
                        if (bg)
                            l.setBackgroundColor(c);
                        else
                            l.setForegroundColor(c);
                    }
            } else if (key.equals("Depthcue.Near")) {
                depthNear = Float.parseFloat(value);
            } else if (key.equals("Depthcue.Far")) {
                depthFar = Float.parseFloat(value);
            } else if (key.equals("Clipping.Near")) {
                clipNear = Float.parseFloat(value);
            } else if (key.equals("Clipping.Far")) {
                clipFar = Float.parseFloat(value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        repaint();
    }

    /** Gives a new molecule component the current Ligand.* settings. */
    void applySettings(MoleculeComponent mc) {
        for (int i = 0; i < 2; i++) {
            String key = i == 0 ? "Ligand.DrawType" : "Ligand.Hydrogens";
            if (getProperty(key) != null)
                applyTo(mc, key, getProperty(key));
        }
    }

    private static void applyTo(MoleculeComponent mc, String key, String value) {
        if (key.equals("Ligand.DrawType"))
            mc.setDrawType(value);
        else
            mc.setHydrogensVisible(Boolean.valueOf(value).booleanValue());
    }

    // ---- view ----

    private java.awt.Rectangle cellBounds(int i) {
        int w = getWidth() / cols, h = getHeight() / rows;
        return new java.awt.Rectangle((i % cols) * w, (i / cols) * h, w, h);
    }

    private Cell cellAt(int x, int y) {
        for (int i = 0; i < cells.length; i++)
            if (cellBounds(i).contains(x, y))
                return cells[i];
        return null;
    }

    private void move(Cell c, int dx, int dy) {
        if ("Shift".equals(controlMode)) {
            c.panX += dx;
            c.panY += dy;
        } else if ("Resize".equals(controlMode)) {
            c.zoom *= Math.pow(1.01, -dy);
        } else {
            double ay = Math.toRadians(dx * 0.6), ax = Math.toRadians(dy * 0.6);
            double[] ry = {Math.cos(ay), 0, Math.sin(ay), 0, 1, 0, -Math.sin(ay), 0, Math.cos(ay)};
            double[] rx = {1, 0, 0, 0, Math.cos(ax), -Math.sin(ax), 0, Math.sin(ax), Math.cos(ax)};
            c.rot = mul(rx, mul(ry, c.rot));
        }
    }

    private static double[] mul(double[] a, double[] b) {
        double[] r = new double[9];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                for (int k = 0; k < 3; k++)
                    r[3 * i + j] += a[3 * i + k] * b[3 * k + j];
        return r;
    }

    private void maybePopup(MouseEvent e) {
        if (e.isPopupTrigger() && popup != null)
            popup.show(this, e.getX(), e.getY());
    }

    private void pick(int x, int y) {
        Cell c = cellAt(x, y);
        if (c == null)
            return;
        MoleculeComponent best = null;
        int atom = -1;
        double bz = Double.NEGATIVE_INFINITY;
        for (java.util.Iterator it = c.projected.keySet().iterator(); it.hasNext(); ) {
            MoleculeComponent mc = (MoleculeComponent) it.next();
            double[] p = (double[]) c.projected.get(mc);
            for (int i = 0; i < p.length / 4; i++) {
                double dx = x - p[4 * i], dy = y - p[4 * i + 1], r = Math.max(p[4 * i + 3], 4);
                if (dx * dx + dy * dy <= r * r && p[4 * i + 2] > bz && !mc.isAtomHidden(i)) {
                    bz = p[4 * i + 2];
                    best = mc;
                    atom = i;
                }
            }
        }
        if (best != null) {
            eventHandler.atomPicked(best, atom);
            repaint();
        }
    }

    // ---- painting ----

    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (int i = 0; i < cells.length; i++) {
            java.awt.Rectangle r = cellBounds(i);
            Graphics2D cg = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
            paintCell(cg, cells[i], r.width, r.height);
            cg.dispose();
            if (cells.length > 1) {
                g.setColor(Color.gray);
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }
        }
    }

    private void paintCell(Graphics2D g, Cell c, int w, int h) {
        c.projected.clear();
        BoundingBox box = new BoundingBox();
        for (int i = 0; i < c.components.size(); i++)
            box.setWithCondition(((GraphicComponent) c.components.get(i)).getBoundingBox());
        if (box.isEmpty()) {
            paintLabels(g, c);
            return;
        }
        final double[] ctr = {(box.minx() + box.maxx()) / 2, (box.miny() + box.maxy()) / 2, (box.minz() + box.maxz()) / 2};
        double radius = 0.55 * Math.sqrt(sq(box.maxx() - box.minx()) + sq(box.maxy() - box.miny()) + sq(box.maxz() - box.minz()));
        final double scale = Math.min(w, h) / (2 * radius) * c.zoom;
        final double cx = w / 2.0 + c.panX, cy = h / 2.0 + c.panY;
        ArrayList prims = new ArrayList();
        for (int i = 0; i < c.components.size(); i++) {
            Object o = c.components.get(i);
            if (o instanceof MoleculeComponent && ((GraphicComponent) o).isVisible())
                addMolecule(prims, c, (MoleculeComponent) o, ctr, scale, cx, cy, radius);
            else if (o instanceof MolecularSurfaceComponent && ((GraphicComponent) o).isVisible()
                    && ((MolecularSurfaceComponent) o).getSurface() != null)
                addSurface(prims, c, ((MolecularSurfaceComponent) o).getSurface(), ctr, scale, cx, cy, radius);
        }
        Collections.sort(prims, BACK_TO_FRONT);
        for (int i = 0; i < prims.size(); i++)
            ((Prim) prims.get(i)).paint(g);
        paintLabels(g, c);
    }

    private static double sq(double x) {
        return x * x;
    }

    /** Rotated coordinates of a point relative to the centre. */
    private static void rotate(double[] rot, double x, double y, double z, double[] out) {
        out[0] = rot[0] * x + rot[1] * y + rot[2] * z;
        out[1] = rot[3] * x + rot[4] * y + rot[5] * z;
        out[2] = rot[6] * x + rot[7] * y + rot[8] * z;
    }

    /** Depth as -100 (front of the scene) .. 100 (back), the unit of the depth cue and clip sliders. */
    private static double depth(double z, double radius) {
        return -100 * z / radius;
    }

    private boolean clipped(double z, double radius) {
        double d = depth(z, radius);
        return (!Float.isNaN(clipNear) && d < clipNear) || (!Float.isNaN(clipFar) && d > clipFar);
    }

    /** The colour faded towards the background by the depth cue. */
    private Color fog(Color c, double z, double radius) {
        if (Float.isNaN(depthNear) || Float.isNaN(depthFar) || depthFar <= depthNear)
            return c;
        double f = 0.8 * Math.max(0, Math.min(1, (depth(z, radius) - depthNear) / (depthFar - depthNear)));
        Color b = getBackground();
        return new Color((int) (c.getRed() * (1 - f) + b.getRed() * f), (int) (c.getGreen() * (1 - f) + b.getGreen() * f),
                (int) (c.getBlue() * (1 - f) + b.getBlue() * f), c.getAlpha());
    }

    private static Color color(byte[] c, double shade) {
        return new Color((float) Math.min(1, shade * c[0] / 127.0), (float) Math.min(1, shade * c[1] / 127.0),
                (float) Math.min(1, shade * c[2] / 127.0));
    }

    private void addMolecule(ArrayList prims, Cell c, final MoleculeComponent mc, double[] ctr, double scale,
            double cx, double cy, final double radius) {
        String type = mc.getDrawType();
        int n = mc.getAtomCount();
        final double[] p = new double[4 * n];
        double[] r = new double[3];
        float[] a = new float[3];
        for (int i = 0; i < n; i++) {
            mc.getAtomPosition(i, a);
            rotate(c.rot, a[0] - ctr[0], a[1] - ctr[1], a[2] - ctr[2], r);
            double ar = type.equals("Spacefill") ? mc.getVdwRadius(i)
                : type.startsWith("Ball") ? 0.25 * mc.getVdwRadius(i)
                : type.equals("Stick") ? 0.15 : 0;
            p[4 * i] = cx + r[0] * scale;
            p[4 * i + 1] = cy - r[1] * scale;
            p[4 * i + 2] = r[2];
            p[4 * i + 3] = ar * scale;
        }
        c.projected.put(mc, p);
        boolean wire = type.equals("Wire") || type.equals("BallAndWire");
        final float width = wire ? 1.5f : (float) ((type.equals("Stick") ? 0.3 : 0.2) * scale);
        if (!type.equals("Ball") && !type.equals("Spacefill")) {
            int[] b = mc.getBonds();
            for (int k = 0; k < b.length; k += 2) {
                final int i = b[k], j = b[k + 1];
                if (mc.isAtomHidden(i) || mc.isAtomHidden(j))
                    continue;
                for (int half = 0; half < 2; half++) {
                    final int from = half == 0 ? i : j, to = half == 0 ? j : i;
                    final double mx = (p[4 * i] + p[4 * j]) / 2, my = (p[4 * i + 1] + p[4 * j + 1]) / 2;
                    Prim pr = new Prim() {
                        void paint(Graphics2D g) {
                            g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                            g.setColor(fog(color(Colors.getCPKByteColor(mc.getAtomicNumber(from)), 0.9), z, radius));
                            g.draw(new Line2D.Double(p[4 * from], p[4 * from + 1], mx, my));
                        }
                    };
                    pr.z = (3 * p[4 * from + 2] + p[4 * to + 2]) / 4 - 0.3;
                    if (!clipped(pr.z, radius))
                        prims.add(pr);
                }
            }
        }
        for (int k = 0; k < n; k++) {
            final int i = k;
            if (mc.isAtomHidden(i) || p[4 * i + 3] <= 0 || clipped(p[4 * i + 2], radius))
                continue;
            Prim pr = new Prim() {
                void paint(Graphics2D g) {
                    double x = p[4 * i], y = p[4 * i + 1], rr = p[4 * i + 3];
                    Color base = fog(color(Colors.getCPKByteColor(mc.getAtomicNumber(i)), 1), z, radius);
                    g.setPaint(new RadialGradientPaint(new java.awt.geom.Point2D.Double(x - rr / 3, y - rr / 3), (float) (rr * 1.3),
                            new float[] {0f, 0.6f, 1f}, new Color[] {base.brighter().brighter(), base, base.darker().darker()},
                            MultipleGradientPaint.CycleMethod.NO_CYCLE));
                    g.fill(new Ellipse2D.Double(x - rr, y - rr, 2 * rr, 2 * rr));
                }
            };
            pr.z = p[4 * i + 2];
            prims.add(pr);
        }
    }

    private void addSurface(ArrayList prims, Cell c, SurfaceComponent s, double[] ctr, double scale,
            double cx, double cy, final double radius) {
        float[] v = s.getVertices(), nrm = s.getNormals();
        int[] t = s.getTriangles();
        byte[] col = s.isColored() ? s.getVertexColors() : null;
        byte[] base = s.getByteColor();
        BoundingBox clip = s.isClipped() ? s.getBoundingBox() : null;
        int nv = v.length / 3;
        final double[] sx = new double[nv], sy = new double[nv], sz = new double[nv], light = new double[nv];
        double[] r = new double[3];
        for (int i = 0; i < nv; i++) {
            rotate(c.rot, v[3 * i] - ctr[0], v[3 * i + 1] - ctr[1], v[3 * i + 2] - ctr[2], r);
            sx[i] = cx + r[0] * scale;
            sy[i] = cy - r[1] * scale;
            sz[i] = r[2];
            rotate(c.rot, nrm[3 * i], nrm[3 * i + 1], nrm[3 * i + 2], r);
            light[i] = 0.35 + 0.65 * Math.abs(0.3 * r[0] + 0.4 * r[1] + 0.866 * r[2]);
        }
        final int drawType = s.getDrawType();
        final int alpha = drawType == SurfaceComponent.TRANSPARENT ? 115 : 255;
        for (int k = 0; k < t.length; k += 3) {
            final int a = t[k], b = t[k + 1], d = t[k + 2];
            if (clip != null && !(clip.contains(v[3 * a], v[3 * a + 1], v[3 * a + 2])
                    && clip.contains(v[3 * b], v[3 * b + 1], v[3 * b + 2]) && clip.contains(v[3 * d], v[3 * d + 1], v[3 * d + 2])))
                continue;
            if (s.isExcluded(a) && s.isExcluded(b) && s.isExcluded(d))
                continue;
            double z = (sz[a] + sz[b] + sz[d]) / 3;
            if (clipped(z, radius))
                continue;
            double shade = (light[a] + light[b] + light[d]) / 3;
            int[] rgb = new int[3];
            for (int q = 0; q < 3; q++)
                rgb[q] = col == null ? base[q] : (col[3 * a + q] + col[3 * b + q] + col[3 * d + q]) / 3;
            Color fc = fog(color(new byte[] {(byte) rgb[0], (byte) rgb[1], (byte) rgb[2]}, drawType == SurfaceComponent.SOLID
                    || drawType == SurfaceComponent.TRANSPARENT ? shade : 1), z, radius);
            final Color fill = new Color(fc.getRed(), fc.getGreen(), fc.getBlue(), alpha);
            Prim pr = new Prim() {
                void paint(Graphics2D g) {
                    g.setColor(fill);
                    if (drawType == SurfaceComponent.DOT) {
                        g.fill(new java.awt.geom.Rectangle2D.Double(sx[a] - 1, sy[a] - 1, 2, 2));
                        return;
                    }
                    Path2D.Double path = new Path2D.Double();
                    path.moveTo(sx[a], sy[a]);
                    path.lineTo(sx[b], sy[b]);
                    path.lineTo(sx[d], sy[d]);
                    path.closePath();
                    if (drawType == SurfaceComponent.MESH) {
                        g.setStroke(new BasicStroke(1f));
                        g.draw(path);
                    } else {
                        g.fill(path);
                        if (alpha == 255) {  // closes the hairline gaps between neighbours
                            g.setStroke(new BasicStroke(0.8f));
                            g.draw(path);
                        }
                    }
                }
            };
            pr.z = z;
            prims.add(pr);
        }
    }

    private void paintLabels(Graphics2D g, Cell c) {
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, labelFontSize));
        FontMetrics fm = g.getFontMetrics();
        g.setStroke(new BasicStroke(1f));
        for (int i = 0; i < c.labels.size(); i++) {
            Label l = (Label) c.labels.get(i);
            double x, y;
            if (l.getPosition() != null) {
                x = l.getPosition()[0];
                y = l.getPosition()[1];
            } else {
                double[] p = (double[]) c.projected.get(l.getMoleculeComponent());
                if (p == null || l.getMoleculeComponent().isAtomHidden(l.getAtom()))
                    continue;
                x = p[4 * l.getAtom()] + 3;
                y = p[4 * l.getAtom() + 1] - 3;
            }
            int tw = fm.stringWidth(l.getText()), th = fm.getAscent() + fm.getDescent();
            int bx = (int) x, by = (int) y - fm.getAscent() - 1;
            g.setColor(l.getBackgroundColor());
            g.fillRect(bx - 2, by, tw + 4, th + 2);
            int mode = l.getBorderColorMode();
            if (mode != Label.BORDER_NONE) {
                g.setColor(mode == Label.BORDER_BLACK ? Color.black : mode == Label.BORDER_WHITE ? Color.white : l.getForegroundColor());
                g.drawRect(bx - 2, by, tw + 4, th + 2);
            }
            g.setColor(l.getForegroundColor());
            g.drawString(l.getText(), bx, (int) y);
        }
    }
}
