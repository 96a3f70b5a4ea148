package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 * Paints the lone pairs (pairs of dots) and the unpaired electrons (dots) of an atom, in the
 * widest free directions between its bonds.
 */
public class LonePairPainter extends MarvinModule {
    /**
     * @param arg Object[]{Graphics g, CTransform3D auxiliary transform (not needed, the screen
     *            transform includes it), CTransform3D screen transform, MolAtom atom, Double label
     *            size in pixels, Integer number of lone pairs, Boolean implicit H written in the
     *            label, Font small font (not needed)}
     */
    public Object modfunc(Object arg) {
        Object[] a = (Object[]) arg;
        Graphics g = (Graphics) a[0];
        CTransform3D t = (CTransform3D) a[2];
        MolAtom atom = (MolAtom) a[3];
        double size = ((Double) a[4]).doubleValue();
        int pairs = ((Integer) a[5]).intValue();
        boolean withH = ((Boolean) a[6]).booleanValue();
        int single = atom.getRadicalCount();     // unpaired electrons, drawn as one group
        int groups = pairs + (single > 0 ? 1 : 0);
        if (groups == 0)
            return null;

        DPoint3 p = atom.getLocation();
        t.transform(p);
        int nb = atom.getBondCount();
        double[] used = new double[nb + groups];
        for (int i = 0; i < nb; i++) {
            DPoint3 q = atom.getBond(i).getOtherAtom(atom).getLocation();
            t.transform(q);
            used[i] = Math.atan2(q.y - p.y, q.x - p.x);
        }
        double r = size * (withH ? 0.95 : 0.75), dr = Math.max(1.0, size / 9), sep = size * 0.2;
        for (int k = 0; k < groups; k++) {
            double dir = freeDirection(used, nb + k);
            used[nb + k] = dir;
            int dots = (k == groups - 1 && single > 0) ? single : 2;
            double cx = p.x + r * Math.cos(dir), cy = p.y + r * Math.sin(dir);
            double px = -Math.sin(dir) * sep, py = Math.cos(dir) * sep;
            for (int i = 0; i < dots; i++) {
                double s = i - (dots - 1) / 2.0;
                ((Graphics2D) g).fill(new Ellipse2D.Double(cx + s * px - dr, cy + s * py - dr, 2 * dr, 2 * dr));
            }
        }
        return null;
    }

    /** The middle of the widest gap between the first n directions (up if there are none). */
    private static double freeDirection(double[] ang, int n) {
        if (n == 0)
            return -Math.PI / 2;
        double[] s = new double[n];
        System.arraycopy(ang, 0, s, 0, n);
        java.util.Arrays.sort(s);
        double best = -1, dir = 0;
        for (int i = 0; i < n; i++) {
            double next = i + 1 < n ? s[i + 1] : s[0] + 2 * Math.PI;
            if (next - s[i] > best + 1e-9) {
                best = next - s[i];
                dir = s[i] + best / 2;
            }
        }
        return dir;
    }
}
