package beldetia.marvin.modelling.md;

/**
 * Base class for force fields computing energies and forces from coordinates.
 * 
 */
public abstract class ForceField {
    /**
     * The public entry points delegate to subclass hooks, and failures arrive as MDException.
     */
    public double Energy(double coords[]) throws MDException {
        return CalcEnergy(coords);
    }

    protected abstract double CalcEnergy(double coords[]) throws MDException;

    public double[] Force(double coords[]) throws MDException {
        return CalcForce(coords);
    }

    protected abstract double[] CalcForce(double coords[]) throws MDException;
}
