package beldetia.marvin.modelling.struc;

/** A set of conformers of one molecule: coordinates [conformer][atom][xyz] and energies. */
public interface Multiconformer {
    double[] getEnergies();

    double[][][] getCoordinates();

    double[][] getCoordinates(int confno);

    void removeConformer(int n);

    void setCoordinates(double[][][] coords);

    void setEnergies(double[] e);

    /** Reorders the conformers: new conformer i is old conformer perm[i]. */
    void applyConfPerm(int[] perm);

    int getAtomCount();

    int getConfCount();
}
