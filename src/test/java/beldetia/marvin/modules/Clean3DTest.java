/*
 * Reads SMILES into molecules, runs clean(3, options) on them and checks the 3D result:
 * interatomic distances, stereo kept in the SMILES written back, and the Energy property stored on
 * the molecule. The later tests work on the modelling classes directly. They cover conformer
 * counting, 3D substructure matching within a geometry tolerance, duplicate removal on an empty
 * conformer set, and the progress monitor of a build command tree.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

/**
 * 3D coordinates through Molecule.clean(3, ...), as the converter's -3 option calls it.
 */
class Clean3DTest {

    static Molecule read(String smiles) throws Exception {
        Molecule m = new Molecule();
        new SmilesImport().readMol(smiles, m);
        return m;
    }

    /**
     * Euclidean distance over x, y and z, in the molecule's coordinate units.
     */
    static double distance(MolAtom a, MolAtom b) {
        return Math.sqrt(Math.pow(a.getX() - b.getX(), 2) + Math.pow(a.getY() - b.getY(), 2)
                         + Math.pow(a.getZ() - b.getZ(), 2));
    }

    @Test
    void bondLengthsAndStereoAfterClean() throws Exception {
        Molecule ala = read("C[C@H](N)C(=O)O");
        assertTrue(ala.clean(3, "S{fine}"));
        assertEquals(3, ala.getDim());
        // Atoms 0 and 1 are the methyl and alpha carbons (single C–C); atoms 3 and 4 below are the
        // carboxyl C=O.
        assertEquals(1.53, distance(ala.getAtom(0), ala.getAtom(1)), 0.05);
        assertEquals(1.22, distance(ala.getAtom(3), ala.getAtom(4)), 0.05);
        // The written SMILES reorders the carboxyl group, but the @ on the alpha carbon must
        // remain.
        assertEquals("C[C@H](N)C(O)=O", ala.toFormat("smiles").trim());

        Molecule cis = read("C/C=C\\C");
        assertTrue(cis.clean(3, "S{fine}"));
        // C/C=C\C and C\C=C/C are two spellings of the same cis arrangement, so the geometry must
        // keep the cis form.
        assertEquals("C\\C=C/C", cis.toFormat("smiles").trim());
    }

    @Test
    void ringsAreChairsAndEveryStepIsBuilt() throws Exception {
        Molecule hexane = read("C1CCCCC1");
        assertTrue(hexane.clean(3, "E"));
        // chair about 3, twist boat about 8.8
        assertTrue(Double.parseDouble(hexane.getProperty("Energy")) < 5, hexane.getProperty("Energy"));

        // a fuse step whose conformers all fail the stereo check
        Molecule diol = read("O[C@H]1CC[C@@H](O)CC1");
        // clean must still return true and keep both stereo centres as written.
        assertTrue(diol.clean(3, "E"), diol.getProperty("Energy"));
        assertEquals("O[C@H]1CC[C@@H](O)CC1", diol.toFormat("smiles").trim());
    }

    @Test
    void reactionKeepsBothSides() throws Exception {
        // The reaction SMILES, with >> between the sides, is read through MolImporter into a
        // single Molecule.
        Molecule rxn = beldetia.formats.MolImporter.importMol("CCO>>CC=O");
        assertTrue(rxn.clean(3, ""));
        assertEquals(3, rxn.getDim());
        assertEquals("CCO>>CC=O", rxn.toFormat("smiles").trim());
        // Indices 3 and 4 follow the reactant's three atoms, so they are the product's C–C single
        // bond.
        assertEquals(1.53, distance(rxn.getAtom(3), rxn.getAtom(4)), 0.05);
    }

    @Test
    void energyIsStoredAndGoesDownOnOptimisation() throws Exception {
        Molecule m = read("CC(=O)Nc1ccc(O)cc1");
        assertTrue(m.clean(3, "S{fine}E"));
        assertTrue(Double.parseDouble(m.getProperty("Energy")) < 50, m.getProperty("Energy"));
        // distort, then compare the energy as it is with the energy after optimisation
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            // Moves x by 0.3·sin(i) and y by 0.3·cos(1.7i): a fixed distortion for each atom, with
            // z left as it is.
            a.setXYZ(a.getX() + 0.3 * Math.sin(i), a.getY() + 0.3 * Math.cos(1.7 * i), a.getZ());
        }
        // Two copies of the same distorted geometry, so the two energies differ only through the
        // option strings passed next.
        Molecule asIs = m.cloneMolecule(), optimised = m.cloneMolecule();
        asIs.clean(3, "c2E");
        optimised.clean(3, "c2[o]{1}E");
        assertTrue(Double.parseDouble(optimised.getProperty("Energy"))
                   < Double.parseDouble(asIs.getProperty("Energy")));
    }

    @Test
    void onlyOneConformerWithoutLicence() throws Exception {
        Molecule m = read("CCCCO");
        m.clean(3, "[ca]{5}{5}");
        // The test expects exactly one conformer back.
        assertEquals(1, Clean3D.calcConformers(m).length);
    }

    @Test
    void equivalenceSearchFindsFitWithinTolerance() throws Exception {
        Molecule chain = read("CCCCCCCCCCCCCCCCCCCC");
        // Query and target are both straight lines of 20 atoms, 1.5 apart along x.
        double[][] target = new double[20][], query = new double[20][];
        for (int i = 0; i < 20; ++i) {
            target[i] = new double[] {1.5 * i, 0, 0};
            query[i] = new double[] {1.5 * i, 0, 0};
        }
        // one end atom off by 0.85: the RMSD stays under 0.2
        query[0][0] = -0.85;
        beldetia.marvin.modelling.struc.Substructure3DSearch s =
            new beldetia.marvin.modelling.struc.Substructure3DSearch();
        // The same molecule serves as query and target, so only the coordinates given next differ.
        s.setMolecules(chain, chain);
        // One atom off by 0.85 among 20 gives RMSD sqrt(0.7225/20) = sqrt(0.0361) ≈ 0.19, just
        // under the 0.2 tolerance.
        s.setIgnoreGeometryMatching(false, 0.2);
        s.setQueryCoordinates(query);
        s.setTargetCoordinates(target);
        assertTrue(s.findFirst());
    }

    @Test
    void removeDuplicatesOfEmptySetDoesNothing() throws Exception {
        beldetia.marvin.modelling.struc.MultiConformerImpl empty =
            new beldetia.marvin.modelling.struc.MultiConformerImpl();
        // A Fragment built with a null molecule and empty arrays; removeDuplicates must leave the
        // empty set at zero conformers.
        new beldetia.marvin.modelling.struc.Fragment(null, new int[0], new int[0])
            .removeDuplicates(empty, null, 0, 0.1);
        assertEquals(0, empty.getConfCount());
    }

    @Test
    void progressMonitorIsSplitOverTheBuildSteps() throws Exception {
        // a ring and a chain are built apart and fused, so the root has subtrees
        beldetia.marvin.modelling.struc.myMolecule m =
            new beldetia.marvin.modelling.struc.myMolecule(read("CCCCc1ccccc1"), null);
        // The tree that BuildSequence builds for the molecule is turned into a command tree with
        // root as its top.
        beldetia.marvin.modelling.build.BuildCommand root = beldetia.marvin.modelling.build.FragClean
            .createBuildCommand(null, new beldetia.marvin.modelling.build.BuildSequence(m, false).getTree(), m, null, null);
        int[] max = {0};
        // Only init is recorded, and the test expects setProgressMonitor itself to have called it
        // with a positive total.
        root.setProgressMonitor(new beldetia.marvin.modelling.util.ProgressMonitor() {
            public void init(int n) {
                max[0] = n;
            }

            public void set(int v) {
            }

            public void close() {
            }
        });
        assertTrue(max[0] > 0);
    }
}
