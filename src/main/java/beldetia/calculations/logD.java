package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * logD (distribution coefficient) of a molecule over a pH range, from the logP values of its
 * microspecies weighted by their distribution (see {@link logP}).
 */
public class logD {

    private final logP logp = new logP();
    private double lower = 0, upper = 14, step = 0.5;
    private double[] pHs = new double[0];
    private double[] logDs = new double[0];

    public void setMolecule(Molecule m) {
        logp.setMolecule(m);
    }

    public void setpHLowerLimit(double d) { lower = d; }
    public void setpHUpperLimit(double d) { upper = d; }
    public void setpHStepSize(double d) { step = d; }
    public void setCloridIonConcentration(double c) { logp.setCloridIonConcentration(c); }
    public void setNaKIonConcentration(double c) { logp.setNaKIonConcentration(c); }
    public boolean getCriticalErrorFlag() { return logp.getCriticalErrorFlag(); }
    public boolean getAromaticAzaError() { return logp.getAromaticAzaError(); }
    public boolean getTautomerError() { return logp.getTautomericError(); }
    public boolean getCovalentHydrationError() { return logp.getCovalentHydrationError(); }

    /** logD at every pH point of the range. */
    public void calclogD() {
        int n = (step > 0) ? (int)Math.round((upper - lower) / step) + 1 : 1;
        pHs = new double[n];
        logDs = new double[n];
        for (int i = 0; i < n; i++) {
            pHs[i] = lower + i * step;
            logDs[i] = logp.logDAt(pHs[i]);
        }
    }

    public double calclogDatFixpH(double pH) {
        return logp.logDAt(pH);
    }

    public double[] getpH() {
        return pHs;
    }

    public double[] getlogD() {
        return logDs;
    }
}
