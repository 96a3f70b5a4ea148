package beldetia.calculations;

import beldetia.marvin.modelling.md.DreidingFF;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Geometric properties of a molecule: lowest energy conformer (3D clean), Dreiding energy,
 * distances, angles, dihedrals and steric hindrance. They are measured on the lowest energy
 * conformer if it was calculated, otherwise on the input coordinates.
 */
public class Geometry {

    private Molecule mol;
    private Molecule leConformer;
    private int inputDim;
    private int optimization = 1;
    private double energy = Double.NaN;
    private MProgressMonitor progressMonitor;

    public void setMolecule(Molecule m) {
        mol = m;
        inputDim = m.getDim();
        leConformer = null;
        energy = Double.NaN;
    }

    public void setProgressMonitor(MProgressMonitor pm) {
        progressMonitor = pm;
    }

    /** Optimization limit of the 3D clean (0: very loose ... 3: very strict). */
    public void setOptimization(int o) {
        optimization = o;
    }

    public int getInputMolDim() {
        return inputDim;
    }

    /** The lowest energy conformer if calculated, the input molecule if it has coordinates. */
    public Molecule get3DMolecule() {
        return (leConformer != null) ? leConformer : (inputDim > 0) ? mol : null;
    }

    /** Calculates the lowest energy conformer; false if the 3D clean failed or was aborted. */
    public boolean calculateLowestEnergyConformer() {
        Molecule m = mol.cloneMoleculeWithDocument();
        m.clean(3, "c3S{fine}L{" + optimization + "}E", progressMonitor);
        String e = m.getProperty("Energy");
        if (e == null || e.startsWith("CLEAN3D_")) {
            return false;
        }
        m.setProperty("Energy", null);
        leConformer = m;
        energy = Double.parseDouble(e);
        return true;
    }

    public Molecule getLowestEnergyConformer() {
        return leConformer;
    }

    /** Dreiding force field energy (kcal/mol) of the 3D structure. */
    public void calculateDreidingEnergy() {
        Molecule m = get3DMolecule();
        energy = Double.NaN;
        if (m == null) {
            return;
        }
        m = m.cloneMolecule();
        m.hydrogenize(true);
        double[] c = new double[3 * m.getAtomCount()];
        for (int i = 0; i < m.getAtomCount(); i++) {
            c[3 * i] = m.getAtom(i).getX();
            c[3 * i + 1] = m.getAtom(i).getY();
            c[3 * i + 2] = m.getAtom(i).getZ();
        }
        try {
            energy = new DreidingFF(m).Energy(c);
        } catch (MDException e) {
            energy = Double.NaN;
        }
    }

    public double dreidingEnergy() {
        return energy;
    }

    private double[] xyz(int i) {
        MolAtom a = get3DMolecule().getAtom(i);
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
                             a[0] * b[1] - a[1] * b[0]};
    }

    public double distance(int i1, int i2) {
        double[] d = sub(xyz(i1), xyz(i2));
        return Math.sqrt(dot(d, d));
    }

    /** Angle i1-i2-i3 in degrees. */
    public double angle(int i1, int i2, int i3) {
        double[] u = sub(xyz(i1), xyz(i2)), v = sub(xyz(i3), xyz(i2));
        return Math.toDegrees(Math.acos(dot(u, v) / Math.sqrt(dot(u, u) * dot(v, v))));
    }

    /** Dihedral angle i1-i2-i3-i4 in degrees (-180..180). */
    public double dihedral(int i1, int i2, int i3, int i4) {
        double[] b1 = sub(xyz(i2), xyz(i1)), b2 = sub(xyz(i3), xyz(i2)), b3 = sub(xyz(i4), xyz(i3));
        double[] n1 = cross(b1, b2), n2 = cross(b2, b3);
        double x = dot(n1, n2);
        double y = dot(cross(n1, n2), b2) / Math.sqrt(dot(b2, b2));
        return Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * Steric hindrance of an atom: the part of its surroundings covered by the other atoms,
     * sum of (covalent radius / distance)^2 over them.
     */
    public double stericHindrance(int i) {
        Molecule m = get3DMolecule();
        double s = 0;
        for (int j = 0; j < m.getAtomCount(); j++) {
            if (j != i) {
                double r = MolAtom.covalentRadiusOf(m.getAtom(j).getAtno(), 1);
                double d = distance(i, j);
                s += (r * r) / (d * d);
            }
        }
        return s;
    }
}
