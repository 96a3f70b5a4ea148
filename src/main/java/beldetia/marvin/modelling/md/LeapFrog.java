/*
 * Advances a molecule in time with a leapfrog scheme, using the coordinate and velocity arrays and
 * atom data inherited from MDTools and forces from a ForceField. Each next() on the iterator from
 * Update performs one step: it gets gradients and energy at the current coordinates, turns
 * gradients into accelerations, advances the half-step velocities in v_prev, moves the
 * coordinates, and stores the average of old and new half-step velocities as the reported
 * velocities. setTemperature seeds v_prev; otherwise stepping starts at rest.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * LeapFrog integrator
 * 
 */
public class LeapFrog extends MDTools implements Integrator {
    double[] v_prev;
    double[] a;
    double[] grad;
    double potenergy;
    double dt;

    /**
     * hasNext always answers true, so the caller decides when to stop; every instance works on the
     * enclosing integrator's arrays, so several iterators advance the same system.
     */
    class UpdateData implements Iterator {
        public boolean hasNext() {
            return true;
        }

        public Object next() {
            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println((new StringBuffer()).append(
                        "Next atomcount:").append(atomcount).toString());
                Debug.debugstream.println((new StringBuffer()).append(
                        "Next length:").append(coords.length).toString());
                Debug.debugstream.println((new StringBuffer()).append(
                        "Step time: ").append(dt).append(" fs").toString());
                Debug.debugstream
                        .println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++) {
                    double m = mdmol.getAtom(i).getMass();
                    Debug.debugstream.println((new StringBuffer()).append(i)
                            .append(".\t").append(m).append("\t").append(
                                             coords[i * 3]).append("\t").append(
                                             coords[i * 3 + 1]).append("\t")
                            .append(coords[i * 3 + 2]).toString());
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Next coordinates (x y z) Angstrom");
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++)
                    Debug.debugstream.println((new StringBuffer()).append(i)
                            .append(".\t").append(velocities[i * 3]).append(
                                    "\t").append(velocities[i * 3 + 1]).append(
                                    "\t").append(velocities[i * 3 + 2])
                            .toString());

                Debug.debugstream.println();
            }
            // grad is replaced by whatever array the force field returns, not filled into the
            // array allocated in the constructor.
            try {
                grad = ff.Force(coords);
                potenergy = ff.Energy(coords);
            } catch (MDException ex) {
                // A failing step is reported by returning the exception instead of throwing it, so
                // callers must test the returned object; coordinates and velocities are left
                // unchanged.
                return ex;
            }
            for (int i = 0; i < atomcount; i++) {
                double m = mdmol.getAtom(i).getMass();
                for (int j = 0; j < 3; j++) {
                    int ind = i * 3 + j;
                    // Example with m = 12, grad = 100, dt = 1 and v_prev = 0: a = -0.00041868 *
                    // 100 / 12 ≈ -0.003489, actv ≈ -0.003489, reported velocity ≈ -0.0017445 and
                    // the coordinate moves by ≈ -0.003489. getKineticEnergy divides by the same
                    // factor 0.00041868.
                    a[ind] = -0.00041868 * grad[ind] / m;
                    double actv = v_prev[ind] + a[ind] * dt;
                    velocities[ind] = (actv + v_prev[ind]) / 2D;
                    coords[ind] = coords[ind] + actv * dt;
                    v_prev[ind] = actv;
                }

            }

            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream
                        .println("Accelerations (x y z) Angstrom/femtosecond^2");
                for (int i = 0; i < atomcount; i++)
                    Debug.debugstream.println((new StringBuffer()).append(i)
                            .append(".\t").append(a[i * 3]).append("\t")
                            .append(a[i * 3 + 1]).append("\t")
                            .append(a[i * 3 + 2]).toString());

                Debug.debugstream.println();
            }
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");
                Debug.debugstream
                        .println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++)
                    Debug.debugstream
                            .println((new StringBuffer()).append(i).append(
                                    ".\t").append(coords[i * 3]).append("\t")
                                    .append(coords[i * 3 + 1]).append("\t")
                                    .append(coords[i * 3 + 2]).toString());

                Debug.debugstream
                        .println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++)
                    Debug.debugstream.println((new StringBuffer()).append(i)
                            .append(".\t").append(velocities[i * 3]).append(
                                    "\t").append(velocities[i * 3 + 1]).append(
                                    "\t").append(velocities[i * 3 + 2])
                            .toString());

            }
            // null means the step succeeded.
            return null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    ForceField ff;

    /**
     * super(inmol) runs first, so an empty or multifragment molecule is rejected before the force
     * field argument is checked.
     */
    public LeapFrog(Molecule inmol, ForceField f) throws MDException {
        super(inmol);
        potenergy = 0.0D;
        dt = 1.0D;
        ff = null;
        if (f == null) {
            throw new MDException(
                    "Force field must be initialized before intergrator called.");
        } else {
            a = new double[atomcount * 3];
            grad = new double[atomcount * 3];
            v_prev = new double[atomcount * 3];
            ff = f;
            for (int i = 0; i < atomcount * 3; i++) {
                grad[i] = 0.0D;
                v_prev[i] = 0.0D;
                a[i] = 0.0D;
            }

            return;
        }
    }

    public void setStepTime(double t) throws MDException {
        if (t <= 0.0D) {
            throw new MDException("Time step should be positive.");
        } else {
            dt = t;
            return;
        }
    }

    /**
     * Copying the fresh random velocities into v_prev makes the next step start from them; without
     * it the step would keep using the previous half-step velocities and the new temperature would
     * not affect the trajectory.
     */
    public void setTemperature(double temp) throws MDException {
        super.setTemperature(temp);
        System.arraycopy(velocities, 0, v_prev, 0, velocities.length);
        if ((Debug.debuglevel & 4) > 0)
            Debug.debugstream.println("Temperature position update");
    }

    /**
     * Energy from the last successful step, evaluated at the coordinates before that step moved
     * them; 0 until a step has run.
     */
    public double getPotentialEnergy() {
        return potenergy;
    }

    public Iterator Update() {
        return new UpdateData();
    }
}
