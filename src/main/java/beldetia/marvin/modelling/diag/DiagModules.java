/*
 * Reads the module name from args[1] and splits the molecule into fragments. For each fragment it
 * prints a one-line summary to standard error, then either the build tree's atom count or one line
 * per bond.
 */
package beldetia.marvin.modelling.diag;

import beldetia.marvin.modelling.build.BuildSequence;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.struc.CGraph;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

/**
 * The [diag] option of Clean3D: prints diagnostics of the input instead of cleaning it. Module
 * "topology" (the default) prints each fragment's atoms, bonds, rings and stereo criteria;
 * "buildseq" prints the build sequence tree.
 */
public class DiagModules {
    private final String[] args;
    private final Molecule mol;
    /**
     * Passed to BuildSequence; it must be set before invoke to take effect.
     */
    private boolean lookup = false;

    public DiagModules(String[] args, Molecule mol) {
        this.args = args;
        this.mol = mol;
    }

    public void setLookup(boolean lookup) {
        this.lookup = lookup;
    }

    public void invoke() {
        // A missing or empty args[1] selects topology; any name other than buildseq, compared
        // ignoring case, also takes the topology branch.
        String module = (args.length > 1 && args[1].length() > 0) ? args[1] : "topology";
        CGraph[] frags = mol.findFrags(SelectionMolecule.class);
        for (int i = 0; i < frags.length; i++) {
            myMolecule m = new myMolecule((SelectionMolecule) frags[i], null);
            // Fragments are numbered from 1 in the output, e.g. Fragment 2/3.
            System.err.println("Fragment " + (i + 1) + "/" + frags.length + ": " + m.a + " atoms, "
                    + m.b + " bonds, " + m.SSSR.length + " rings, " + m.stereo.getSize()
                    + " stereo criteria");
            if (module.equalsIgnoreCase("buildseq")) {
                BuildSequence bs = new BuildSequence(m, lookup);
                System.err.println("Build tree atoms: " + bs.getTree().getAtomCount());
            } else {
                for (int b = 0; b < m.b; b++) {
                    System.err.println("  bond " + m.bat[0][b] + "-" + m.bat[1][b] + " order "
                            + m.getBondOrder(b) + " length " + m.blen[b]);
                }
            }
        }
    }
}
