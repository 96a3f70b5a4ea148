package beldetia.marvin.modelling.md;

import java.util.Iterator;

/**
 * An MD integrator: each next() of the Update() iterator performs one time step and returns null,
 * or the MDException that stopped it.
 */
public interface Integrator {
    Iterator Update();

    void setStepTime(double t) throws MDException;

    void setTemperature(double temp) throws MDException;

    double getPotentialEnergy();

    double getKineticEnergy();

    double getTemperature();

    double[] getCoordinates();

    void storeCoordinates(beldetia.struc.Molecule mol, double[] c) throws MDException;
}
