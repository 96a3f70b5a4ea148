package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.struc.Molecule;

/**
 * Structure pictures of the trace log. The arguments after the title are a molecule and optional
 * atom lists and coordinate sets; the molecule is written to the log in MDL molfile format with
 * the coordinates of the first set.
 */
public class Printouts {
    public static void place3DApplet(String title, Object... args) {
        debugPrintout d = CleanArgs.getDebug();
        if (d == null || !d.getWillPrint()) {
            return;
        }
        d.printB(title);
        Molecule m = null;
        double[][] c = null;
        int[] atoms = null;
        for (Object o : args) {
            if (o instanceof Molecule && m == null) {
                m = (Molecule) o;
            } else if (o instanceof double[][][] && c == null && ((double[][][]) o).length > 0) {
                c = ((double[][][]) o)[0];
            } else if (o instanceof double[][] && c == null) {
                c = (double[][]) o;
            } else if (o instanceof int[] && atoms == null) {
                atoms = (int[]) o;
            }
        }
        if (m == null) {
            return;
        }
        Molecule mc = m.cloneMolecule();
        if (c != null) {
            for (int i = 0; i < c.length; i++) {
                int a = (atoms != null && i < atoms.length && atoms.length == c.length) ? atoms[i] : i;
                if (a < mc.getAtomCount()) {
                    mc.getAtom(a).setXYZ(c[i][0], c[i][1], c[i][2]);
                }
            }
            mc.setDim(3);
        }
        try {
            d.print("<PRE>" + mc.toFormat("mol") + "</PRE>\n");
        } catch (Exception e) {
            d.println("(structure export failed)");
        }
    }
}
