/*
 * Stores conformers as parallel arrays, coords[conformer][atom][xyz] and energies[conformer], and
 * rebuilds both together so they stay aligned. The getters return these arrays themselves, so a
 * caller's changes act on this container.
 */
package beldetia.marvin.modelling.struc;

import java.util.Vector;

/** Plain conformer container. */
public class MultiConformerImpl implements Multiconformer {
    private double[][][] coords = new double[0][][];
    private double[] energies = new double[0];

    public double[] getEnergies() {
        return energies;
    }

    public double[][][] getCoordinates() {
        return coords;
    }

    public double[][] getCoordinates(int confno) {
        return coords[confno];
    }

    public void removeConformer(int n) {
        double[][][] c = new double[coords.length - 1][][];
        double[] e = new double[c.length];
        for (int i = 0, j = 0; i < coords.length; i++) {
            if (i != n) {
                c[j] = coords[i];
                // Conformers beyond the energy array get energy 0; removing conformer 1 of 3 keeps
                // old conformers 0 and 2.
                e[j++] = (i < energies.length) ? energies[i] : 0;
            }
        }
        coords = c;
        energies = e;
    }

    public void setCoordinates(double[][][] c) {
        coords = (c != null) ? c : new double[0][][];
        if (energies.length != coords.length) {
            // Pads with zeros or truncates so there is one energy per conformer; for example, 2
            // energies and 4 conformers give those 2 energies plus two zeros.
            energies = java.util.Arrays.copyOf(energies, coords.length);
        }
    }

    public void setEnergies(double[] e) {
        // A null array becomes all zeros for the current conformer count.
        energies = (e != null) ? e : new double[coords.length];
    }

    public void applyConfPerm(int[] perm) {
        double[][][] c = new double[perm.length][][];
        double[] e = new double[perm.length];
        for (int i = 0; i < perm.length; i++) {
            // perm may be shorter than the set or repeat indices, which drops or duplicates
            // conformers.
            c[i] = coords[perm[i]];
            e[i] = energies[perm[i]];
        }
        coords = c;
        energies = e;
    }

    public int getAtomCount() {
        // The atom count comes from the first conformer; an empty set reports 0.
        return (coords.length > 0) ? coords[0].length : 0;
    }

    public int getConfCount() {
        return coords.length;
    }

    /** Appends the conformers of every Multiconformer in v. */
    public void concatConformers(Vector v) {
        Vector c = new Vector();
        Vector e = new Vector();
        for (int i = 0; i < coords.length; i++) {
            c.add(coords[i]);
            e.add(energies[i]);
        }
        // Existing conformers stay first; the added coordinate arrays are stored as they are, not
        // copied.
        for (int k = 0; k < v.size(); k++) {
            Multiconformer m = (Multiconformer) v.get(k);
            for (int i = 0; i < m.getConfCount(); i++) {
                c.add(m.getCoordinates(i));
                e.add(m.getEnergies()[i]);
            }
        }
        coords = (double[][][]) c.toArray(new double[0][][]);
        energies = new double[coords.length];
        for (int i = 0; i < energies.length; i++) {
            energies[i] = (Double) e.get(i);
        }
    }

    /** Lowest energy first. */
    public void sortByEnergy() {
        Integer[] idx = new Integer[coords.length];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = i;
        }
        // Arrays.sort on objects is stable, so equal energies keep their order; energies [5, 1, 3]
        // give the order [1, 2, 0].
        java.util.Arrays.sort(idx, new java.util.Comparator() {
            public int compare(Object o1, Object o2) {
                Integer x = (Integer) o1;
                Integer y = (Integer) o2;
                return Double.compare(energies[x], energies[y]);
            }
        });
        int[] p = new int[idx.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = idx[i];
        }
        applyConfPerm(p);
    }
}
