package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.ProgressBarInterface;
import beldetia.marvin.space.SurfaceComponent;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The property value of every surface vertex. In grid mapping the property method is called with
 * the vertex position on the property object. Otherwise every atom gets a value (the property
 * method called with the atom number, on the property object or else on the molecule, or a
 * built-in atom property), and a vertex combines the values of its atom entries: the nearest
 * atom's, their sum (each scaled down with distance), their mean, or their mean weighted by
 * closeness to each atom's sphere.
 */
public class WeightedValues {
    private static final int NEAREST_VALUE = 0, SUM_OF_VALUES = 1, MEAN_VALUE = 2;
    private static final int GRID_MAPPING = 0;
    private static final int DECREASE_LINEAR = 2, DECREASE_SQUARE = 4, DECREASE_RECIPROCAL_SQUARE = 8;

    private Object propertyObject;
    private int propertyKind;
    private Method method;
    private int builtIn;
    private int weightMode;
    private int radiusMode;
    private float radiusExtension;
    private float constantRadius;
    private int decrease;
    private double reciprocal;
    private Progress progress = new Progress();

    /** Results: the value of each vertex, each atom, and each vertex's atoms with their weights. */
    double[] vertexValues;
    double[] atomValues;
    int[][] entryAtoms;
    float[][] entryWeights;
    private double min, max;

    public WeightedValues() {
        reset();
    }

    public void setProgressBar(ProgressBarInterface pbi, int from, int to) {
        progress.set(pbi, from, to);
    }

    /** Back to the defaults: no property, distance weighted, van der Waals distances, no decrease. */
    public void reset() {
        propertyObject = null;
        propertyKind = 1;
        method = null;
        builtIn = 0;
        weightMode = 3;
        radiusMode = 1;
        radiusExtension = 0f;
        constantRadius = 1.5f;
        decrease = 1;
        reciprocal = 1.0;
    }

    /** kind 0: the method takes a position (x, y, z); 1: it takes an atom number. */
    public void setPropertyObject(Object object, int kind) {
        propertyObject = object;
        propertyKind = kind;
    }

    public void setPropertyMethod(Method m) {
        method = m;
        builtIn = 0;
    }

    /** 2 atomic number, 3 residue type, 4 chain, 5 secondary structure, 6 residue number. */
    public void setBuiltInPropertyMethod(int index) {
        builtIn = index;
        method = null;
    }

    public void setWeightMode(int mode) {
        weightMode = mode;
    }

    public void setDistanceRadiusMode(int mode) {
        radiusMode = mode;
    }

    public void setDistanceRadiusExtension(float angstrom) {
        radiusExtension = angstrom;
    }

    public void setConstantDistanceRadius(float angstrom) {
        constantRadius = angstrom;
    }

    public void setPropertyValueDecreasement(int id) {
        decrease = id;
    }

    public void setReciprocalConstant(double c) {
        reciprocal = c;
    }

    public double getMinimumValue() {
        return min;
    }

    public double getMaximumValue() {
        return max;
    }

    public void setAtomEntries(ArrayList molecules, SurfaceComponent surface, AtomEntries entries) throws Exception {
        float[] v = surface.getVertices();
        int nv = v.length / 3;
        vertexValues = new double[nv];
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
        if (propertyObject != null && propertyKind == GRID_MAPPING) {
            entryAtoms = null;
            for (int i = 0; i < nv; i++) {
                vertexValues[i] = number(method.invoke(propertyObject,
                        new Object[] {new Float(v[3 * i]), new Float(v[3 * i + 1]), new Float(v[3 * i + 2])}));
                range(vertexValues[i]);
            }
            progress.report(1);
            return;
        }
        float[] sphere = atomValuesAndSpheres(molecules);
        if (weightMode != SUM_OF_VALUES)
            for (int a = 0; a < atomValues.length; a++)
                range(atomValues[a]);
        entryAtoms = entries.atoms;
        entryWeights = new float[nv][];
        for (int i = 0; i < nv; i++) {
            int[] at = entries.atoms[i];
            float[] d = entries.distances[i];
            float[] w = new float[at.length];
            double sum = 0, wsum = 0;
            int nearest = -1;
            for (int q = 0; q < at.length; q++) {
                double val = atomValues[at[q]];
                if (Double.isNaN(val))
                    continue;
                float off = Math.abs(d[q] - sphere[at[q]]);
                if (nearest < 0 || off < Math.abs(d[nearest] - sphere[at[nearest]]))
                    nearest = q;
                if (weightMode == SUM_OF_VALUES) {
                    w[q] = 1;
                    sum += val * decrease(d[q], sphere[at[q]]);
                } else {
                    w[q] = weightMode == MEAN_VALUE ? 1f : 1f / ((off + 0.1f) * (off + 0.1f));
                    sum += w[q] * val;
                }
                wsum += w[q];
            }
            if (weightMode == NEAREST_VALUE && nearest >= 0) {
                java.util.Arrays.fill(w, 0f);
                w[nearest] = 1;
                sum = atomValues[at[nearest]];
                wsum = 1;
            }
            for (int q = 0; q < w.length && wsum > 0; q++)
                w[q] /= wsum;
            entryWeights[i] = w;
            vertexValues[i] = wsum == 0 ? Double.NaN : weightMode == SUM_OF_VALUES || weightMode == NEAREST_VALUE ? sum : sum / wsum;
            if (weightMode == SUM_OF_VALUES)
                range(vertexValues[i]);
            if ((i & 1023) == 0)
                progress.report((double) i / nv);
        }
        if (min > max)
            min = max = 0;
        progress.report(1);
    }

    /** Fills atomValues and returns the radius each atom's distances are measured from. */
    private float[] atomValuesAndSpheres(ArrayList molecules) throws Exception {
        int na = 0;
        for (int m = 0; m < molecules.size(); m++)
            na += ((MoleculeIterators.MoleculeInterface) molecules.get(m)).getAtomCount();
        atomValues = new double[na];
        float[] sphere = new float[na];
        int a = 0;
        for (int m = 0; m < molecules.size(); m++) {
            MoleculeIterators.MoleculeInterface mi = (MoleculeIterators.MoleculeInterface) molecules.get(m);
            for (int i = 0; i < mi.getAtomCount(); i++, a++) {
                sphere[a] = radiusMode == 3 ? constantRadius : mi.getVdwRadius(i) + (radiusMode == 2 ? radiusExtension : 0);
                atomValues[a] = atomValue(mi, i, a);
            }
        }
        return sphere;
    }

    private double atomValue(MoleculeIterators.MoleculeInterface mi, int i, int global) throws Exception {
        switch (builtIn) {
        case 2: return mi.getAtomicNumber(i);
        case 3: return mi.getResidueType(i);
        case 4: return mi.getChainNumber(i);
        case 5: return mi.getSecondaryStructureType(i);
        case 6: return mi.getResidueNumber(i);
        }
        if (method == null)
            return Double.NaN;
        if (propertyObject instanceof ArrayList && global >= ((ArrayList) propertyObject).size())
            return Double.NaN;  // no value for this atom
        return number(propertyObject != null ? method.invoke(propertyObject, new Object[] {new Integer(global)})
                : method.invoke(mi, new Object[] {new Integer(i)}));
    }

    /** How much of an atom's value reaches a point at distance d; cut is the entry radius. */
    private double decrease(float d, float cut) {
        switch (decrease) {
        case DECREASE_LINEAR: return Math.max(0, 1 - d / cut);
        case DECREASE_SQUARE: return Math.max(0, 1 - (d / cut) * (d / cut));
        case DECREASE_RECIPROCAL_SQUARE: return 1 / (reciprocal * Math.max(d * d, 0.01));
        default: return 1;
        }
    }

    private static double number(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.NaN;
    }

    private void range(double x) {
        if (Double.isNaN(x))
            return;
        min = Math.min(min, x);
        max = Math.max(max, x);
    }
}
