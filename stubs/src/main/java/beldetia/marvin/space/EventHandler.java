package beldetia.marvin.space;

import beldetia.marvin.space.monitor.Label;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Stand-in for the 3D scene engine's event handler: makes labels, and carries out the toolbar
 * modes. In a measure mode (Distance, Angle, Dihedral) the picked atoms get a label with the
 * value once enough are picked; in a pharmacophore mode a picked atom gets a marker label.
 */
public class EventHandler {
    private final GraphicScene scene;
    private String measureMode;
    private String pharmacophoreMode;
    private final ArrayList picked = new ArrayList();

    EventHandler(GraphicScene scene) {
        this.scene = scene;
    }

    /** One label per value, on atoms 0, 1, ... of the component; null values give empty text. */
    public Label[] createAtomLabels(MoleculeComponent mc, ArrayList values, int precision) {
        int n = Math.min(values.size(), mc.getAtomCount());
        Label[] r = new Label[n];
        for (int i = 0; i < n; i++) {
            Object v = values.get(i);
            r[i] = new Label(v instanceof Number ? format(((Number) v).doubleValue(), precision) : "", mc, i);
            scene.addLabel(mc, r[i]);
        }
        return r;
    }

    /** A label at a pixel position in the cell a component was last added to. */
    public Label createLabel(String text, float[] position) {
        Label l = new Label(text, position);
        scene.addLabel(null, l);
        return l;
    }

    public void refresh() {
        scene.refresh();
    }

    public void measure(String mode, boolean on) {
        measureMode = on ? mode : null;
        pharmacophoreMode = null;
        picked.clear();
    }

    public void control(String mode, boolean on) {
        scene.setControlMode(on ? mode : null);
    }

    public void placePharmacophorePoint(boolean on) {
        pharmacophoreMode = on ? "Point" : null;
        measureMode = null;
    }

    public void placePharmacophoreArrow(boolean on) {
        pharmacophoreMode = on ? "Arrow" : null;
        measureMode = null;
    }

    void atomPicked(MoleculeComponent mc, int atom) {
        if (pharmacophoreMode != null) {
            scene.addLabel(mc, new Label(pharmacophoreMode, mc, atom));
            return;
        }
        if (measureMode == null)
            return;
        int need = measureMode.equals("Distance") ? 2 : measureMode.equals("Angle") ? 3 : 4;
        float[] p = new float[3];
        mc.getAtomPosition(atom, p);
        picked.add(p);
        if (picked.size() < need)
            return;
        float[][] q = (float[][]) picked.toArray(new float[0][]);
        picked.clear();
        String text;
        if (need == 2)
            text = format(len(sub(q[0], q[1])), 2) + " \u00c5";
        else if (need == 3)
            text = format(angle(sub(q[0], q[1]), sub(q[2], q[1])), 1) + "\u00b0";
        else {
            double[] b1 = sub(q[1], q[0]), b2 = sub(q[2], q[1]), b3 = sub(q[3], q[2]);
            double[] n1 = cross(b1, b2), n2 = cross(b2, b3);
            double x = dot(n1, n2), y = dot(cross(n1, n2), b2) / len(b2);
            text = format(Math.toDegrees(Math.atan2(y, x)), 1) + "\u00b0";
        }
        scene.addLabel(mc, new Label(text, mc, atom));
    }

    private static String format(double v, int precision) {
        return String.format(Locale.US, "%." + Math.max(0, precision) + "f", new Object[] {new Double(v)});
    }

    private static double[] sub(float[] a, float[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double len(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double angle(double[] a, double[] b) {
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot(a, b) / (len(a) * len(b))))));
    }
}
