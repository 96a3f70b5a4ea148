/*
 * Holds a clone of the input molecule plus run settings. InitMD builds a Dreiding force field and
 * an integrator over that clone, and RunMD pulls steps time steps from the integrator's iterator
 * before writing the final coordinates back into the clone. Time step and temperature reach the
 * integrator only in InitMD, so changing them after it has run has no effect; the step count is
 * read by each RunMD.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Runs a short Dreiding MD trajectory on a copy of one molecule (one fragment, 3D coordinates).
 * Integrators: "leapfrog" and "stabilizedvelocityverlet" (velocity Verlet whose velocities are
 * rescaled to the set temperature after every step). RunMD returns the molecule copy with the
 * final coordinates.
 */
public class MolecularDynamics {
    private final Molecule mol;
    private double timeStep = 1.0;
    private int steps = 100;
    private double temperature = 300;
    private String integratorName = "stabilizedvelocityverlet";
    private Integrator integrator = null;

    public MolecularDynamics(Molecule m) throws MDException {
        if (m == null || m.isEmpty()) {
            throw new MDException("Molecule is empty.");
        }
        // Cloning leaves the caller's molecule unchanged; RunMD returns this clone.
        mol = m.cloneMolecule();
    }

    /** Time step in femtoseconds. */
    public void setTimeStep(String fs) throws MDException {
        // Non-numeric text such as "abc" and values of zero or less both end in MDException.
        try {
            timeStep = Double.parseDouble(fs);
        } catch (NumberFormatException e) {
            throw new MDException("Invalid time step: " + fs);
        }
        if (timeStep <= 0) {
            throw new MDException("Time step should be positive.");
        }
    }

    public void setStepNo(int n) {
        steps = n;
    }

    /** level goes to Debug.debuglevel; file "-" keeps the debug stream on stderr. */
    public void setDebugLevel(int level, String file) throws MDException {
        Debug.debuglevel = level;
        if (file != null && !file.equals("-")) {
            try {
                Object old = Debug.debugstream;
                // The old stream is closed only after the new one opens, and never when it is
                // System.err or System.out; if opening fails, the old stream stays in use but the
                // level has already changed.
                Debug.debugstream = new java.io.PrintStream(new java.io.FileOutputStream(file));
                if (old instanceof java.io.Closeable && old != System.err && old != System.out) {
                    ((java.io.Closeable) old).close();
                }
            } catch (java.io.IOException e) {
                throw new MDException("Cannot open debug file " + file);
            }
        }
    }

    public void setTemperature(int t) {
        temperature = t;
    }

    public void setIntegrator(String name) throws MDException {
        if (!name.equalsIgnoreCase("leapfrog") && !name.equalsIgnoreCase("stabilizedvelocityverlet")) {
            throw new MDException("Unknown integrator: " + name);
        }
        integratorName = name;
    }

    public void InitMD() throws MDException {
        ForceField ff = new DreidingFF(mol);
        // The name is matched ignoring case; every accepted name other than leapfrog yields
        // VelocityVerlet.
        if (integratorName.equalsIgnoreCase("leapfrog")) {
            integrator = new LeapFrog(mol, ff);
        } else {
            integrator = new VelocityVerlet(mol, ff);
        }
        integrator.setStepTime(timeStep);
        integrator.setTemperature(temperature);
    }

    public Molecule RunMD() throws MDException {
        // A later RunMD reuses this integrator and so continues the trajectory from where the last
        // run stopped.
        if (integrator == null) {
            InitMD();
        }
        Iterator it = integrator.Update();
        // The iterator never reports an end, so exactly steps steps run; with steps of 0 or less
        // the coordinates are stored unchanged.
        for (int i = 0; i < steps; i++) {
            Object r = it.next();
            if (r instanceof MDException) {
                // Iterator.next cannot throw a checked exception, so the step returns it and it is
                // thrown here, before any coordinates are stored.
                throw (MDException) r;
            }
        }
        integrator.storeCoordinates(mol, integrator.getCoordinates());
        return mol;
    }

    /** Velocity Verlet with velocity rescaling to the target temperature after each step. */
    static class VelocityVerlet extends MDTools implements Integrator {
        private final ForceField ff;
        private double dt = 1.0;
        private double target = 0;
        private double potenergy = 0;
        private double[] acc = null;

        VelocityVerlet(Molecule m, ForceField ff) throws MDException {
            super(m);
            this.ff = ff;
        }

        public void setStepTime(double t) throws MDException {
            if (t <= 0) {
                throw new MDException("Time step should be positive.");
            }
            dt = t;
        }

        public void setTemperature(double t) throws MDException {
            super.setTemperature(t);
            target = t;
        }

        public double getPotentialEnergy() {
            return potenergy;
        }

        private double[] accelerations() throws MDException {
            double[] g = ff.Force(coords);
            // Energy is taken at the same coordinates, so getPotentialEnergy matches the latest
            // force evaluation.
            potenergy = ff.Energy(coords);
            double[] a = new double[g.length];
            for (int i = 0; i < atomcount; i++) {
                double m = mdmol.getAtom(i).getMass();
                for (int j = 0; j < 3; j++) {
                    // Flat layout: coordinate j of atom i sits at 3*i+j; each entry is the
                    // gradient negated, scaled by the fixed factor and divided by the atom's mass.
                    a[3 * i + j] = -0.00041868 * g[3 * i + j] / m;
                }
            }
            return a;
        }

        public Iterator Update() {
            return new Iterator() {
                public boolean hasNext() {
                    return true;
                }

                public Object next() {
                    try {
                        if (acc == null) {
                            // Only the first step needs forces at the start positions; later steps
                            // reuse the a2 of the step before.
                            acc = accelerations();
                        }
                        for (int i = 0; i < coords.length; i++) {
                            coords[i] += velocities[i] * dt + 0.5 * acc[i] * dt * dt;
                        }
                        double[] a2 = accelerations();
                        for (int i = 0; i < coords.length; i++) {
                            // Velocities use the mean of the accelerations before and after the
                            // move, which is the velocity Verlet update.
                            velocities[i] += 0.5 * (acc[i] + a2[i]) * dt;
                        }
                        acc = a2;
                        double t = getTemperature();
                        if (t > 0 && target > 0) {
                            // Temperature grows with the square of velocities, so the factor
                            // sqrt(target/t) restores the target: t 600 and target 300 give about
                            // 0.707. With target 0, no rescaling happens.
                            double f = Math.sqrt(target / t);
                            for (int i = 0; i < velocities.length; i++) {
                                velocities[i] *= f;
                            }
                        }
                        return null;
                    } catch (MDException e) {
                        return e;
                    }
                }
            };
        }
    }
}
