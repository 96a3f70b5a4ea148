/*
 * Holds the molecule being simulated together with flat coordinate and velocity arrays laid out as
 * x, y, z per atom, at indices 3*i to 3*i+2 for atom i. The constructor copies atom positions in
 * and zeroes velocities. setCoordinates also writes positions back to the atoms, and
 * setTemperature draws random velocities and rescales them so that getTemperature, derived from
 * getKineticEnergy, reports the requested value. The arrays are final and returned directly by the
 * getters, so callers and subclasses change them in place.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * This class wrap a Molecule plus get functions for coordinates and velocities,
 * set function for Temperature, coordinates.
 * 
 */
public class MDTools {
    Molecule mdmol;
    int atomcount;
    final double coords[];
    final double velocities[];
    double temperature;

    public MDTools(Molecule m) throws MDException {
        temperature = 0.0D;
        if (m == null || m.isEmpty()) {
            throw new MDException("Mulecule is empty.");
        }
        // Molecules with zero or one fragment are accepted; more than one is rejected below.
        if (m.getFragCount() <= 1) {
            mdmol = m;
            atomcount = mdmol.getAtomCount();
            coords = new double[atomcount * 3];
            velocities = new double[atomcount * 3];
            for (int i = 0; i < atomcount; i++) {
                MolAtom a = mdmol.getAtom(i);
                // A zero mass is rejected because setTemperature and the LeapFrog step divide by
                // atom mass.
                if (a.getMass() == 0.0D) {
                    throw new MDException(
                            "Molecule is not valid. Atommass can't be zero!");
                }
                coords[3 * i] = a.getX();
                coords[3 * i + 1] = a.getY();
                coords[i * 3 + 2] = a.getZ();
            }

            for (int i = 0; i < velocities.length; i++) {
                velocities[i] = 0.0D;
            }

        } else {
            throw new MDException("Can't handle multifragment molecules.");
        }
    }

    public void setCoordinates(double newcoords[]) throws MDException {
        if (newcoords == null) {
            throw new MDException("New coordinate array is null.");
        }
        if (coords.length != newcoords.length) {
            throw new MDException(
                    "New coordinate array dimension is incompatible with the current molecule.");
        }
        // Values are copied, so later changes to newcoords do not reach the stored state; the
        // atoms of mdmol are then updated to match.
        System.arraycopy(newcoords, 0, coords, 0, newcoords.length);
        for (int i = 0; i < atomcount; i++) {
            mdmol.getAtom(i).setXYZ(newcoords[i * 3], newcoords[i * 3 + 1],
                    newcoords[i * 3 + 2]);
        }
    }

 
    /**
     * Writes coordinates only into the given molecule's atoms; this object's coords array is not
     * touched.
     */
    public void storeCoordinates(Molecule mol, double newcoords[]) throws MDException {
        if (newcoords == null) {
            throw new MDException("New coordinate array is null.");
        }
        if (mol == null) {
            throw new MDException("Molecule parameter is null.");
        }
        if (mol.getAtomCount() * 3 != newcoords.length) {
            throw new MDException(
                    "New coordinate array dimension is incompatible with the parameter molecule.");
        }
        int ac = mol.getAtomCount();        
        for (int i = 0; i < ac; i++) {
            mol.getAtom(i).setXYZ(newcoords[i * 3], newcoords[i * 3 + 1],
                    newcoords[i * 3 + 2]);
        }
    }

    
    public void setVelocities(double newvel[]) throws MDException {
        if (newvel == null) {
            throw new MDException("Velocity array is null.");
        }
        if (velocities.length != newvel.length) {
            throw new MDException(
                    "New velocity array dimension is incompatible.");
        } else {
            System.arraycopy(newvel, 0, velocities, 0, newvel.length);
            return;
        }
    }

    public void setTemperature(double t) throws MDException {
        if (t < 0.0D) {
            throw new MDException("Temperature can't be negative.");
        }
        temperature = t;
        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println((new StringBuffer()).append(
                    "Desired temperature: ").append(t).toString());
        }
        for (int i = 0; i < atomcount; i++) {
            MolAtom a = mdmol.getAtom(i);
            for (int j = 0; j < 3; j++) {
                double tmp = 0.0D;
                // The sum of 12 uniform values in [0,1) has mean 6 and variance 1, so subtracting
                // 6 gives a roughly standard normal component, which is then divided by the atom
                // mass.
                for (int k = 0; k < 12; k++) {
                    tmp += Math.random();
                }
                velocities[i * 3 + j] = (tmp - 6D) / a.getMass();
            }
        }

        double oldTemperature = getTemperature();
        // Kinetic energy grows with the square of velocity, so scaling every velocity by sqrt(t /
        // oldTemperature) brings the temperature to t; for example t = 300 and oldTemperature = 75
        // give factor 2 and four times the kinetic energy. t = 0 gives factor 0 and all velocities
        // become zero.
        double factor = Math.sqrt(t / oldTemperature);
        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println((new StringBuffer()).append(
                    "Temporary Temperature set to: ").append(oldTemperature)
                    .toString());
            Debug.debugstream.println((new StringBuffer()).append("Scaling: ")
                    .append(factor).toString());
        }
        for (int i = 0; i < atomcount * 3; i++) {
            velocities[i] *= factor;
        }

        if ((Debug.debuglevel & 4) > 0) {
            Debug.debugstream.println((new StringBuffer()).append(
                    "Temperature set to: ").append(getTemperature()).toString());
        }
    }

    public double getTemperature() {
        // The kinetic energy is multiplied by 4186.8 and divided by 6.02214199E23, and the
        // temperature is then 2 * kineticE / (1.3806505e-23 * 3N) for N atoms.
        double kineticE = getKineticEnergy() * 4186.8D / 6.02214199E23D;
        return 2D * kineticE / 1.3806505e-23D / (double) (mdmol
                .getAtomCount() * 3);
    }

    public double[] getCoordinates() {
        return coords;
    }

    public double[] getVelocities() {
        return velocities;
    }

    public double getKineticEnergy() {
        double ekin = 0.0D;
        for (int i = 0; i < atomcount; i++) {
            double tmp = 0.0D;
            MolAtom a = mdmol.getAtom(i);
            for (int j = 0; j < 3; j++) {
                tmp += velocities[i * 3 + j] * velocities[i * 3 + j];
            }

            ekin += a.getMass() * tmp / 2D;
        }

        // Sum of mass * |v|^2 / 2 over all atoms, divided by 0.00041868; for one atom with mass 2
        // and velocity (1, 0, 0) this gives 1 / 0.00041868 ≈ 2388.46.
        return ekin / 0.00041868D;
    }
}
