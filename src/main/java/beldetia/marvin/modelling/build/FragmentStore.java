/*
 * Holds the conformers of a molecule that is built atom by atom. Storage is sized from seq.mol.a
 * atoms and at most multi coordinate sets, with at least one. setConformers writes positions for a
 * group of atoms into each kept conformer and marks those atoms as placed by storing the conformer
 * count in confs, which isPlaced reads. getCoordinate, getCoordArray and getEnergyArray read the
 * stored sets back, limited to the current conformer count. The stereo check and the bond-length
 * printout use only conformer 0, while the applet and SDF writers go through every kept conformer.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.Molecule;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Conformers of the partly built molecule during FuseBuilder's run: up to multi coordinate sets
 * (coords[conf], 3D, with a metric per dimension), which atoms are placed (confs[atom] > 0), the
 * dimension of each placed atom (dims[conf][atom]) and the energy of each conformer.
 */
public class FragmentStore {
    public FuseCommandSequence seq;
    public int multi;
    public multiDim[] coords;
    public int[] confs;
    public int[][] dims;
    double[] energies;
    /**
     * Starts at 1, so conformer 0 can be read before any setConformers call.
     */
    int conformers = 1;
    /**
     * Stays -1 until updateFcmd is called; it is used only in printOut.
     */
    int lastCommand = -1;

    public FragmentStore(FuseCommandSequence seq, int multi) {
        this.seq = seq;
        // A multi of 0 or less still gets one coordinate set.
        this.multi = Math.max(multi, 1);
        int a = seq.mol.a;
        coords = new multiDim[this.multi];
        dims = new int[this.multi][a];
        for (int i = 0; i < this.multi; i++) {
            coords[i] = new multiDim(a, 3);
        }
        // All zero at first, so no atom counts as placed until setConformers marks it.
        confs = new int[a];
        energies = new double[this.multi];
    }

    public boolean isPlaced(int atom) {
        return confs[atom] > 0;
    }

    public int getConformerCount() {
        return conformers;
    }

    /**
     * Only conf, k and v are used: metric k of the coordinate set of conformer conf is set to v.
     */
    public void setMetric(int conf, int atom, int k, int v) {
        coords[conf].putM(k, v);
    }

    /** Marks the end of command fcno. */
    public void updateFcmd(int fcno) {
        lastCommand = fcno;
    }

    public double[] getCoordinate(int conf, int atom) {
        return new double[] {coords[conf].getV(atom, 0), coords[conf].getV(atom, 1), coords[conf].getV(atom, 2)};
    }

    /** Replaces the conformers: c[k][i] is the position of atoms[i] in conformer k. */
    void setConformers(int[] atoms, double[][][] c, double[] e) {
        // Extra sets beyond multi are dropped. For example, with 5 incoming sets and multi 3, only
        // sets 0 to 2 are stored and conformers becomes 3.
        conformers = Math.min(c.length, multi);
        for (int k = 0; k < conformers; k++) {
            for (int i = 0; i < atoms.length; i++) {
                for (int q = 0; q < 3; q++) {
                    coords[k].putV(atoms[i], q, c[k][i][q]);
                }
                dims[k][atoms[i]] = 3;
            }
            // Without an energy array, every kept conformer gets energy 0.
            energies[k] = (e != null) ? e[k] : 0;
        }
        // Each atom in the group gets the new conformer count, which makes isPlaced true for it.
        for (int atom : atoms) {
            confs[atom] = conformers;
        }
    }

    public double[][][] getCoordArray() {
        // Rows cover every atom of the molecule, placed or not, and each row is a new array from
        // getCoordinate.
        double[][][] r = new double[conformers][seq.mol.a][];
        for (int k = 0; k < conformers; k++) {
            for (int i = 0; i < seq.mol.a; i++) {
                r[k][i] = getCoordinate(k, i);
            }
        }
        return r;
    }

    public double[] getEnergyArray() {
        return java.util.Arrays.copyOf(energies, conformers);
    }

    /** True if conformer 0 meets the stereo criteria of the placed atoms. */
    public boolean printStereoBackcheck(debugPrintout d) {
        StereoCriteriaList.coordinateQuery q = new StereoCriteriaList.coordinateQuery() {
            public double[] get(int atom) {
                return getCoordinate(0, atom);
            }

            public boolean isPlaced(int atom) {
                return FragmentStore.this.isPlaced(atom);
            }
        };
        // The query exposes conformer 0 only, together with this store's placed flags.
        boolean ok = seq.mol.stereo.checkStereo(q, d);
        if (d != null) {
            d.println("Stereo back check: " + ok);
        }
        return ok;
    }

    public void printOut(debugPrintout d) {
        if (d == null || !d.getWillPrint()) {
            return;
        }
        d.println("Conformers: " + conformers + " of " + multi + ", last command " + lastCommand);
        for (int k = 0; k < conformers; k++) {
            d.println("Conformer " + k + " energy " + energies[k]);
        }
    }

    /** Bond lengths of conformer 0 between placed atoms. */
    public void printInnerCoordinates(debugPrintout d) {
        if (d == null || !d.getWillPrint()) {
            return;
        }
        myMolecule m = seq.mol;
        for (int i = 0; i < m.b; i++) {
            if (isPlaced(m.bat[0][i]) && isPlaced(m.bat[1][i])) {
                d.println("r(" + m.bat[0][i] + "," + m.bat[1][i] + ")=" + debugPrintout.formatNumber(
                        Math.sqrt(V.vectLenSquare(getCoordinate(0, m.bat[0][i]), getCoordinate(0, m.bat[1][i])))));
            }
        }
    }

    public void writeConformersApplet(String title, String message) {
        for (int k = 0; k < conformers; k++) {
            seq.mol.place3DApplet(message + " " + ((title != null) ? title : "") + " #" + k, getCoordArray()[k]);
        }
    }

    /** Writes every conformer to an SDF file. */
    public void writeAllConformers(String file) {
        try (FileWriter w = new FileWriter(file)) {
            double[][][] c = getCoordArray();
            for (int k = 0; k < conformers; k++) {
                for (int i = 0; i < seq.mol.a; i++) {
                    // Each conformer in turn overwrites seq.mol.coord with copies, so the molecule
                    // keeps the last conformer's coordinates after the call.
                    seq.mol.coord[i] = c[k][i].clone();
                }
                Molecule m = myMolecule.constructMolecule(seq.mol);
                m.setProperty("Energy", "" + energies[k]);
                w.write(m.toFormat("sdf"));
            }
        } catch (IOException e) {
            // A write failure is reported on standard error and is not passed to the caller.
            System.err.println("Cannot write conformers to " + file + ": " + e.getMessage());
        }
    }
}
