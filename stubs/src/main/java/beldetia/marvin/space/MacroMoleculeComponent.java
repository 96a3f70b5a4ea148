package beldetia.marvin.space;

import beldetia.marvin.modules.MoleculeIterators;

import java.util.ArrayList;

/**
 * Stand-in for the 3D scene engine's component of a large molecule (protein) shown as several
 * visualizers. Only the visualizer base is used by this stand-in: a small molecule is one
 * MoleculeComponent, a visualizer without a macromolecule.
 */
public class MacroMoleculeComponent extends GraphicComponent {
    protected ArrayList visualizers = new ArrayList();

    /**
     * Atoms of a molecule as the surface code reads them: positions, elements, radii and per-atom
     * data. Subclasses fill the arrays.
     */
    public static class MoleculeVisualizer extends GraphicComponent
            implements MoleculeIterators.MoleculeInterface, MoleculeIterators.AtomPropertyInterface {
        protected MacroMoleculeComponent owner;
        protected float[] xyz = new float[0];
        protected int[] atno = new int[0];
        protected double[] charge = new double[0];
        protected boolean[] hidden = new boolean[0];

        public MacroMoleculeComponent getMacroMoleculeComponent() {
            return owner;
        }

        public int getAtomCount() {
            return atno.length;
        }

        public int getVisibleAtomCount() {
            int n = 0;
            for (int i = 0; i < hidden.length; i++)
                if (!hidden[i])
                    n++;
            return n;
        }

        public void getAtomPosition(int i, float[] p) {
            System.arraycopy(xyz, 3 * i, p, 0, 3);
        }

        public int getAtomicNumber(int i) {
            return atno[i];
        }

        public float getVdwRadius(int i) {
            return MoleculeIterators.getVdwRadius(atno[i]);
        }

        public int getResidueType(int i) {
            return 0;
        }

        public int getResidueNumber(int i) {
            return 0;
        }

        public int getChainNumber(int i) {
            return 0;
        }

        public int getSecondaryStructureType(int i) {
            return 0;
        }

        public double getPartialAtomCharge(int i) {
            return charge[i];
        }

        public double getBFactor(int i) {
            return 0;
        }

        /** The box of the atoms' van der Waals spheres. */
        protected void setBoundingBox() {
            boundingBox.clear();
            for (int i = 0; i < atno.length; i++) {
                float r = getVdwRadius(i);
                boundingBox.add(xyz[3 * i] - r, xyz[3 * i + 1] - r, xyz[3 * i + 2] - r);
                boundingBox.add(xyz[3 * i] + r, xyz[3 * i + 1] + r, xyz[3 * i + 2] + r);
            }
            boundingBox.ready();
        }
    }
}
