/*
 * Keeps a molecule's 3D conformers per disconnected fragment, so each fragment can hold its own
 * set of conformers, and attaches them to the molecule as a property under CONFDESCPROPKEY. The
 * static creators take conformer coordinates for the whole molecule and split them into fragment
 * blocks with storeResults. placeFragments then spreads the fragments apart in space, writeCoords
 * copies one chosen conformer per fragment into a molecule, and storeInSourceStructure attaches
 * the descriptor. Later lookups rebuild the topology arrays from the current molecule and compare
 * interatomic distances to decide whether the stored data still fits. convertToString and the
 * String constructor turn the arrays into a line-based text form and back.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class ConformersDescriptor extends MProp {

    /**
     * Property key under which the descriptor is stored in and read from a molecule's property
     * container.
     */
    public static final String CONFDESCPROPKEY = "Clean3DConformersDescriptor";

    int[] anum; // atom properties (atomic number)
    /**
     * Shape is [2][bondCount]: row 0 holds each bond's first atom index and row 1 its second atom
     * index.
     */
    int[][] bat; // bond->atoms
    int[] bdesc; // bond type flags - single, double, triple, aromatic, other

    double[][][] coords; // per-atom, per-conformer, per-coord components
    /**
     * Only the Molecule constructor sets this field and source; descriptors built from a string or
     * by cloneProp leave both null.
     */
    SelectionMolecule[] fragments;
    int[][] fragToAtoms; // zero or more atoms per fragment
    int[] atomToFrag; // per-atom frag. assignments

    /**
     * Each row's length is the conformer count of that fragment, which getConformersCount reports.
     */
    double[][] energy; // per-fragment, per-conformer energy

    Molecule source; // source molecule the descriptor belongs to


    /**
     * One atomic number per atom in index order; checkStructure compares it with the stored array,
     * and constructTopology recreates atoms from it.
     */
    public static int[] calcAnumArray(Molecule mol) {
        int[] ret = new int[mol.getAtomCount()];
        for (int i=0; i<ret.length; i++) {
            ret[i] = (mol.getAtom(i)).getAtno();
        }
        return ret;
    }



    /**
     * Reads the conformers' coordinates and their "ENERGY" properties, then hands them to
     * createAndStoreConformersDescriptor. An empty confs array fails at confs[0] with an index
     * exception.
     */
    public static ConformersDescriptor createAndStoreDescriptor(Molecule mol, Molecule[] confs) {
        int conformersCount = confs.length;

        // energy array
        double[] energy = new double[conformersCount];
        for (int i=0; i<conformersCount; i++) {
            try {
                // A missing or unparsable energy only prints a message, and the value for that
                // conformer stays 0.0.
                energy[i] = Double.parseDouble(confs[i].getProperty("ENERGY"));
            } catch (Exception e) {
                System.err.println("Problem parsing energy for conformer "+i);
            }
        }

        // coordinate array
        double[][][] coords = new double[conformersCount][confs[0].getAtomCount()][3];
        // This array is conformer-major, [conformer][atom][xyz], unlike the atom-major coords
        // field. Every conformer must have the atom count of the first one.
        for (int conf=0; conf<conformersCount; conf++) {
            if (confs[conf].getAtomCount()!=coords[0].length) {
                throw new IndexOutOfBoundsException("Atom count mismatch.");
            }
            for (int a=0; a<coords[0].length; a++) {
                MolAtom atom = confs[conf].getAtom(a);
                coords[conf][a][0] = atom.getX();
                coords[conf][a][1] = atom.getY();
                coords[conf][a][2] = atom.getZ();
            }
        }

        // Input conformer coordinates end up in the descriptor, then in the source molecule as its
        // first conformer, and the descriptor is attached to mol.
        return createAndStoreConformersDescriptor(mol, coords, energy);
    }

    /**
     * Expects coords as [conformer][atom][xyz] with one energy per conformer. It builds a
     * descriptor for mol, copies each fragment's atoms into its own block, lays the fragments out
     * in space, writes the result into mol and stores the descriptor there.
     */
    public static ConformersDescriptor createAndStoreConformersDescriptor(
                                Molecule mol,
                                double[][][] coords,
                                double[] energy) {
        // Checks that there is one energy per conformer, then that every conformer has the same
        // atom count as conformer 0.
        if (coords.length != energy.length) {
            throw new IndexOutOfBoundsException("Conformer count mismatch.");
        }
        int conformersCount = coords.length;
        int atomCount = coords[0].length;
        for (int conformer=0; conformer<conformersCount; conformer++) {
            if (coords[conformer].length != atomCount) {
               throw new IndexOutOfBoundsException("Atom count mismatch.");
            }
        }

        // prepare storage
        ConformersDescriptor confDesc = new ConformersDescriptor(mol);

        // transform coords into fragment-organized format
        SelectionMolecule[] frags = confDesc.getFrags();
        int[][] frag2atom = confDesc.getFragToAtoms();
        for (int frg=0; frg<frags.length; frg++) {
            // Fragment 0 receives the whole-molecule energies and every other fragment gets a row
            // of zeros. Summing over fragments in writeCoords therefore gives back the input
            // energy of the selected conformer.
            double[] subEnergy = ((frg==0) ? energy : new double[conformersCount]);
            double[][][] subCoords = new double[conformersCount][frag2atom[frg].length][3];
            for (int conformer=0; conformer<conformersCount; conformer++) {
                for (int a=0; a<frag2atom[frg].length; a++) {
                    for (int component=0; component<3; component++) {
                        // Picks the fragment's atoms out of the full-molecule coordinates. With
                        // frag2atom[1] = {2, 5}, subCoords[c][0] is coords[c][2] and
                        // subCoords[c][1] is coords[c][5].
                        subCoords[conformer][a][component] = coords[conformer][frag2atom[frg][a]][component];
                    }
                }
            }

            confDesc.storeResults(frg, subCoords, subEnergy);
        }

        // distribute fragments in space, then write coordinates and energy
        // back into the source structure and store the descriptor in it
        confDesc.placeFragments();
        // A null selection means conformer 0 of every fragment. The "ENERGY" property becomes
        // energy[0][0] plus the zero rows of the other fragments.
        confDesc.writeCoordsBack(null, true, true);
        confDesc.storeInSourceStructure();

        return confDesc;
    }

    /**
     * Builds a new molecule from the stored atomic numbers and bond arrays alone. Atoms are added
     * in index order, so the indices in bat apply directly.
     */
    public Molecule constructTopology() {
        Molecule ret = new Molecule();
        for (int i=0; i<anum.length; i++) {
            ret.add(new MolAtom(anum[i]));
        }
        for (int i=0; i<bdesc.length; i++) {
            // Flags 0x0001 to 0x0008 map back to bond types 1 to 4. Any other flag, such as
            // 0x0010, keeps the default 1.
            int b = 1;
            switch(bdesc[i]) {
                case 0x0001: b=1; break;
                case 0x0002: b=2; break;
                case 0x0004: b=3; break;
                case 0x0008: b=4; break;
            }
            // Row 0 of bat gives the first atom and row 1 the second, as filled by calcBatArray.
            MolAtom a1 = ret.getAtom(bat[0][i]);
            MolAtom a2 = ret.getAtom(bat[1][i]);
            ret.add(new MolBond(a1, a2, b));
        }

        return ret;
    }


    /**
     * Records both end atoms of each bond as indices into mol, in bond order.
     */
    public static int[][] calcBatArray(Molecule mol) {
        int[][] ret = new int[2][mol.getBondCount()];
        for (int i=0; i<mol.getBondCount(); i++) {
            ret[0][i] = mol.indexOf(mol.getBond(i).getAtom1());
            ret[1][i] = mol.indexOf(mol.getBond(i).getAtom2());
        }
        return ret;
    }



    /**
     * Encodes bond types 1, 2, 3 and 4 as single bit flags, and every other type as 0x0010.
     */
    public static int[] calcBdescArray(Molecule mol) {
        int[] ret = new int[mol.getBondCount()];
        for (int i=0; i<mol.getBondCount(); i++) {
            ret[i] = ((mol.getBond(i).getType()==1) ? 0x0001 :
                     ((mol.getBond(i).getType()==2) ? 0x0002 :
                     ((mol.getBond(i).getType()==3) ? 0x0004 :
                     ((mol.getBond(i).getType()==4) ? 0x0008 : 0x0010))));
        }
        return ret;
    }




    public double[][][] getCoords() { return coords; }
    public void setCoords(double[][][] coords) { this.coords = coords; }

    public void setEnergy(double[][] e) {
        this.energy = e;
    }

    public double[][] getEnergy() {
        return this.energy;
    }

    /**
     * Mapping of full-molecule atom indices to fragment indices.
     */
    public int[] getAtomToFrag() { return atomToFrag; }

    /**
     * Inverse of atomToFrag: mapping of fragments to atom indices.
     */
    public int[][] getFragToAtoms() { return fragToAtoms; }



    /**
     * Lists, for each fragment found by findFrags, the atoms' indices in the whole molecule in the
     * fragment's atom order.
     */
    public static int[][] calcFragToAtoms(Molecule mol) {
        SelectionMolecule[] frags = mol.findFrags();
        int[][] frag2atom = new int[frags.length][];
        for (int i=0; i<frags.length; i++) {
            frag2atom[i] = new int[frags[i].getAtomCount()];
            for (int a=0; a<frags[i].getAtomCount(); a++) {
                frag2atom[i][a] = mol.indexOf(frags[i].getAtom(a));
            }
        }
        return frag2atom;
    }


    /**
     * Inverts the fragment-to-atom lists. An atom in no list keeps fragment 0, and an atom listed
     * twice takes the fragment seen last.
     */
    public static int[] calcAtomToFrag(Molecule mol, int[][] frags) {
        int[] ret = new int[mol.getAtomCount()];
        for (int frg=0; frg<frags.length; frg++)  {
            for (int a=0; a<frags[frg].length; a++) {
                ret[frags[frg][a]]=frg;
            }
        }
        return ret;
    }

    /**
     * Creates a descriptor to be associated to the given molecule.
     */
    public ConformersDescriptor(Molecule sourcemol) {
        // Computes all topology arrays from the molecule. The per-atom coords rows and
        // per-fragment energy rows stay null until storeResults fills them.
        this.source = sourcemol;
        this.anum = calcAnumArray(source);
        this.bat = calcBatArray(source);
        this.bdesc = calcBdescArray(source);
        this.fragments = source.findFrags();
        this.fragToAtoms = calcFragToAtoms(source);
        this.atomToFrag = calcAtomToFrag(source, fragToAtoms);
        this.energy = new double[fragments.length][];
        // coords gets one row per atom; the conformer and xyz dimensions are allocated per
        // fragment in storeResults.
        this.coords = new double[sourcemol.getAtomCount()][][];
    }

    public SelectionMolecule[] getFrags() {
        return fragments;
    }



    /**
     * Stores a single conformer by wrapping the coordinates and energy into one-element arrays.
     */
    public void storeResults(int fragment, double[][] subCoords, double subEnergy) {
        storeResults(fragment, new double[][][]{subCoords}, new double[]{subEnergy});
    }

    /**
     * subCoords is [conformer][fragment atom][xyz], in the atom order of fragToAtoms[fragment].
     * Its conformer count must equal subEnergy's, and each conformer must have exactly the
     * fragment's atom count.
     */
    public void storeResults(int fragment, double[][][] subCoords, double[] subEnergy) {
        int conformersCount = subEnergy.length;
        int atoms = fragments[fragment].getAtomCount();
        if (conformersCount != subCoords.length) {
            throw new IndexOutOfBoundsException("Conformer count mismatch");
        }
        // Any previously stored conformers of this fragment are replaced, not extended, because
        // the energy row and each atom's row are allocated fresh.
        this.energy[fragment] = new double[conformersCount];
        for (int a=0; a<atoms; a++) {
            coords[fragToAtoms[fragment][a]] = new double[conformersCount][3];
        }
        for (int c=0; c<conformersCount; c++) {
            this.energy[fragment][c] = subEnergy[c];

            if (subCoords[c].length != atoms) {
                throw new IndexOutOfBoundsException("Atom count mismatch");
            }
            for (int a=0; a<atoms; a++) {
                for (int component=0; component<3; component++) {
                    // Fragment atom a goes to the full-molecule atom fragToAtoms[fragment][a], so
                    // coords ends up atom-major.
                    coords[fragToAtoms[fragment][a]][c][component] = subCoords[c][a][component];
                }
            }
        }
    }


    /**
     * Places the molecule fragments in the 3D space, as a raster of structures.
     */
    public void placeFragments() {
        // A reaction root inside an RgMolecule gets the agent, reactant and product layout; every
        // other structure gets one raster of all fragments.
        if ((source instanceof RgMolecule) && (((RgMolecule)source).getRoot() instanceof RxnMolecule)) {
            placeRxn((RxnMolecule)((RgMolecule)source).getRoot());
        } else {
            placeRaster(null);
        }
    }




    /**
     * Centres every conformer of the given fragments at the origin, then shifts whole fragments
     * onto a grid. A null list means all fragments in index order.
     */
    void placeRaster(int[] frags) {
        if (frags==null) {
            frags = new int[fragToAtoms.length];
            for (int i=0; i<frags.length; i++) {
                frags[i] = i;
            }
        }

        // determine maximum abs coordinate
        double maxAbs = 0.0;
        for (int top=0; top<frags.length; top++) {
            int frg = frags[top];
            // The conformer count is read from the fragment's first atom, so each listed fragment
            // needs at least one atom.
            int confcount = coords[fragToAtoms[frg][0]].length;
            int frag_atom_count = fragToAtoms[frg].length;
            for (int conformer=0; conformer<confcount; conformer++) {
                // calc centroid + move frag
                double[] centroid = new double[3];
                for (int a=0; a<frag_atom_count; a++) {
                    V.plusWriteBackToa(centroid, coords[fragToAtoms[frg][a]][conformer]);
                }
                // The translation is minus the mean position. A coordinate sum of (3, 6, 0) over 3
                // atoms gives (-1, -2, 0).
                double[] translation = V.dot(-1 / (double)frag_atom_count, centroid);
                for (int a=0; a<frag_atom_count; a++) {
                    V.plusWriteBackToa(coords[fragToAtoms[frg][a]][conformer], translation);

                    // check after translation...
                    double[] coord = coords[fragToAtoms[frg][a]][conformer];
                    for (int i=0; i<3; i++) {
                        // maxAbs is the largest absolute component over all centred atoms and
                        // conformers, which bounds the half-width of any fragment.
                        double abs = Math.abs(coord[i]);
                        if (abs>maxAbs) {
                            maxAbs = abs;
                        }
                    }
                }
            }
        }


        // calculate raster proportions, must hold all conformers
        int ddx_0, ddy_0, ddz_0;
        if (frags.length > 8) {
            int dd = (int)(Math.exp(0.0*Math.log((double)frags.length)));
            ddx_0 = dd;
            ddy_0 = dd;
            ddz_0 = dd;
        } else {
            // Up to 8 fragments start from a flat square of floor(sqrt(n)) per side. For 5
            // fragments this gives 2 x 2 x 1.
            int dd = (int)Math.sqrt(frags.length);
            ddx_0 = dd;
            ddy_0 = dd;
            ddz_0 = 1;
        }

        int ddx = ddx_0;
        int ddy = ddy_0;
        int ddz = ddz_0;
        // Grows x, then y, then z, rechecking after each step, until the cells can hold all
        // fragments. For 5 fragments, 2 x 2 x 1 = 4 becomes 3 x 2 x 1 = 6, and the loop stops.
        while (ddx*ddy*ddz<(frags.length)) {
            if (ddx*ddy*ddz<(frags.length)) {
                ddx++;
            }
            if (ddx*ddy*ddz<(frags.length)) {
                ddy++;
            }
            if (ddx*ddy*ddz<(frags.length)) {
                ddz++;
            }
        }

        // distribute frags (as raster) in 3D space
        int serial = 0;
        // Cell spacing is twice the largest half-width plus a margin. A maxAbs of 3 gives cells
        // 8.54 apart.
        double d = 2*maxAbs + 1 + 1.54;
        for (int dz=0; dz<ddz; dz++) {
            double z = dz*d;
            for (int dy=0; dy<ddy; dy++) {
                double y = dy*d;
                for (int dx=0; dx<ddx; dx++) {
                    double x = dx*d;
                    double[] xyz = new double[]{x, y, z};
                    // Cells are filled x fastest, then y, then z. Cells left over once every
                    // fragment is placed are skipped.
                    if (serial<frags.length) {
                        int frg = frags[serial];
                        int confcount = coords[fragToAtoms[frg][0]].length;
                        int frag_atom_count = fragToAtoms[frg].length;
                        for (int conformer=0; conformer<confcount; conformer++) {
                            for (int a=0; a<frag_atom_count; a++) {
                                // All conformers of a fragment get the same offset, so they
                                // overlap within the fragment's own cell.
                                V.plusWriteBackToa(coords[fragToAtoms[frg][a]][conformer], xyz);
                            }
                        }
                    }
                    serial++;
                }
            }
        }
    }



    /**
     * Estimates the 3D bounds, in order to avoid overlapping structures.
     * It also calculates the centroid.
     * Output format: [0]...mean of the coordinates<br>
     *                [1]...maximum coord for each component<br>
     *                [2]...minimum coord for each component<br>
     */
    double[][] calc3DBounds(int[] frags) {
        // Row 0 sums the coordinates and becomes the mean at the end. Rows 1 and 2 track maximum
        // and minimum over every atom of every conformer of the listed fragments.
        double[][] ret = new double[3][3];
        int atomCount = 0;
        for (int top=0; top<frags.length; top++) {
            int frg = frags[top];
            int confcount = coords[fragToAtoms[frg][0]].length;
            for (int conformer=0; conformer<confcount; conformer++) {
                int frag_atom_count = fragToAtoms[frg].length;
                for (int a=0; a<frag_atom_count; a++) {
                    double[] coord = coords[fragToAtoms[frg][a]][conformer];
                    double x = coord[0];
                    double y = coord[1];
                    double z = coord[2];
                    ret[0][0] += x;
                    ret[0][1] += y;
                    ret[0][2] += z;
                    // The very first sample seeds the max and min instead of comparing with the
                    // initial zeros, so bounds that lie entirely below or above zero come out
                    // right.
                    if (((top==0) && (conformer==0) && (a==0)) || (x>ret[1][0])) {
                        ret[1][0] = x;
                    }
                    if (((top==0) && (conformer==0) && (a==0)) || (y>ret[1][1])) {
                        ret[1][1] = y;
                    }
                    if (((top==0) && (conformer==0) && (a==0)) || (z>ret[1][2])) {
                        ret[1][2] = z;
                    }
                    if (((top==0) && (conformer==0) && (a==0)) || (x<ret[2][0])) {
                        ret[2][0] = x;
                    }
                    if (((top==0) && (conformer==0) && (a==0)) || (y<ret[2][1])) {
                        ret[2][1] = y;
                    }
                    if (((top==0) && (conformer==0) && (a==0)) || (z<ret[2][2])) {
                        ret[2][2] = z;
                    }
                    atomCount ++;
                }
            }
        }

        // An empty list leaves all three rows at zero instead of dividing by zero.
        if (atomCount!=0) {
            ret[0][0] /= atomCount;
            ret[0][1] /= atomCount;
            ret[0][2] /= atomCount;
        }
        return ret;
    }


    /**
     * Shifts every conformer of every listed fragment by the same vector.
     */
    void translate(double x, double y, double z, int[] frags) {
        for (int top=0; top<frags.length; top++) {
            int frg = frags[top];
            int confcount = coords[fragToAtoms[frg][0]].length;
            for (int conformer=0; conformer<confcount; conformer++) {
                int frag_atom_count = fragToAtoms[frg].length;
                for (int a=0; a<frag_atom_count; a++) {
                    coords[fragToAtoms[frg][a]][conformer][0] += x;
                    coords[fragToAtoms[frg][a]][conformer][1] += y;
                    coords[fragToAtoms[frg][a]][conformer][2] += z;
                }
            }
        }
    }

    /**
     * Gives each fragment a role from the reaction's agents, reactants and products, lays out each
     * role group as its own raster, then moves the groups around a reaction arrow along the x
     * axis.
     */
    void placeRxn(RxnMolecule rxn) {
        // assign fragment roles
        int[] fragrole = new int[fragToAtoms.length];
        for (int i=0; i<rxn.getAgentCount(); i++) {
            Molecule agent = rxn.getAgent(i);
            int atoms = agent.getAtomCount();
            for (int a=0; a<atoms; a++) {
                // Role codes are 1 for agent, 2 for reactant and 3 for product, found through each
                // component atom's index in the reaction molecule.
                fragrole[atomToFrag[rxn.indexOf(agent.getAtom(a))]] = 1;
            }
        }
        for (int i=0; i<rxn.getReactantCount(); i++) {
            Molecule reactant = rxn.getReactant(i);
            int atoms = reactant.getAtomCount();
            for (int a=0; a<atoms; a++) {
                fragrole[atomToFrag[rxn.indexOf(reactant.getAtom(a))]] = 2;
            }
        }
        // Products are assigned last, so a fragment reached from several components keeps the last
        // role written.
        for (int i=0; i<rxn.getProductCount(); i++) {
            Molecule product = rxn.getProduct(i);
            int atoms = product.getAtomCount();
            for (int a=0; a<atoms; a++) {
                fragrole[atomToFrag[rxn.indexOf(product.getAtom(a))]] = 3;
            }
        }

        // count fragments of given roles
        int agentFrags = 0;
        int reactantFrags = 0;
        int productFrags = 0;
        for (int f=0; f<fragrole.length; f++) {
            switch(fragrole[f]) {
                // A fragment with no role only prints an error and belongs to no group, so no
                // raster moves its coordinates.
                case 0: System.err.println("Error! There is an unassociated molecule fragment."); break;
                case 1: agentFrags++; break;
                case 2: reactantFrags++; break;
                case 3: productFrags++; break;
            }
        }

        // collect indices for fragments of given roles
        int[] agentFrgIndices = new int[agentFrags];
        int[] reactantFrgIndices = new int[reactantFrags];
        int[] productFrgIndices = new int[productFrags];
        int index0 = 0; int index1 = 0; int index2 = 0;
        for (int f=0; f<fragrole.length; f++) {
            switch(fragrole[f]) {
                case 1: agentFrgIndices[index0++] = f; break;
                case 2: reactantFrgIndices[index1++] = f; break;
                case 3: productFrgIndices[index2++] = f; break;
            }
        }

        // distribute agents, reactants and products in 3 layers
        placeRaster(agentFrgIndices);
        // Each group is rastered on its own from the origin, so the three groups overlap until the
        // translations below.
        placeRaster(reactantFrgIndices);
        placeRaster(productFrgIndices);

        // reposition raster-agents
        double arrowlen = 0;
        // With no agents the arrow is 1.54 long. Otherwise it is 1.54 plus the agents' x extent.
        if (index0==0) {
            arrowlen = 1.54;
        } else {
            double[][] bounds = calc3DBounds(agentFrgIndices);
            // Agents spanning x from -2 to 5 give an arrow of 1.54 + 7 = 8.54.
            arrowlen = 1.54 + bounds[1][0] - bounds[2][0];
            // Moves the agents so their minimum x is 0.77 and minimum y is 1.54, with z centred.
            // This puts them above the arrow, starting just after its tail at the origin.
            translate(-bounds[2][0]+0.77, -bounds[2][1]+1.54, -(bounds[1][2]+bounds[2][2]) / 2.0, agentFrgIndices);
        }

        // layout for arrow
        DPoint3[] arrow = new DPoint3[2];
        arrow[0] = new DPoint3(0, 0, 0);
        arrow[1] = new DPoint3(arrowlen, 0, 0);

        // Stores the arrow from the origin to (arrowlen, 0, 0) in the reaction.
        rxn.setReactionArrow(arrow);

        // reposition raster-reactants
        if (index1!=0) {
            double[][] bounds = calc3DBounds(reactantFrgIndices);
            // Reactants end with their maximum x at -3.08, left of the arrow's tail, and are
            // centred in y and z.
            translate(
                -bounds[1][0] - 3.08,
                -(bounds[1][1]+bounds[2][1]) / 2.0,
                -(bounds[1][2]+bounds[2][2]) / 2.0,
                reactantFrgIndices);
        }
        // reposition raster-products
        if (index2!=0) {
            double[][] bounds = calc3DBounds(productFrgIndices);
            // Products start at minimum x arrowlen + 3.08, right of the arrow's head. With an
            // arrow of 8.54 that is 11.62.
            translate(
                    arrowlen - (bounds[2][0]) + 3.08,
                    -(bounds[1][1]+bounds[2][1]) / 2.0,
                    -(bounds[1][2]+bounds[2][2]) / 2.0,
                    productFrgIndices);
        }
    }

    /**
     * Two int arrays match only when both are non-null, have the same length and hold equal
     * elements.
     */
    public static boolean cmpIntArray(int[] a1, int[] a2) {
        if ((a1==null) || (a2==null) || (a1.length!=a2.length)) {
            return false;
        }
        for (int i=0; i<a1.length; i++) {
            if (a1[i]!=a2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Elements must differ by at most threshold, compared as an absolute difference per element.
     */
    public static boolean cmpDoubleArray(double[] a1, double[] a2, double threshold) {
        if ((a1==null) || (a2==null) || (a1.length!=a2.length)) {
            return false;
        }
        for (int i=0; i<a1.length; i++) {
            if (Math.abs(a1[i]-a2[i]) > threshold) {
                return false;
            }
        }
        return true;
    }


    /**
     * Compares row by row. A null row or a row-length difference in either array means no match.
     */
    public static boolean cmpIntIntArray(int[][] a1, int[][] a2) {
        if ((a1==null) || (a2==null) || (a1.length!=a2.length)) {
            return false;
        }
        for (int i=0; i<a1.length; i++) {
            if ((a1[i]==null) || (a2[i]==null) || (a1[i].length!=a2[i].length)) {
                return false;
            }
            for (int j=0; j<a1[i].length; j++) {
                if (a1[i][j]!=a2[i][j]) {
                    return false;
                }
            }
        }
        return true;
    }



    /**
     * Checks whether the given molecule still matches this descriptor:
     * atoms, bonds and fragments must be identical, and for every fragment
     * at least one stored conformer must reproduce the molecule's squared
     * interatomic distances within the given threshold.
     */
    public boolean checkStructure(Molecule source, double distanceThreshold, boolean verbose) {
        // The topology checks run first and stop at the first mismatch; the verbose flag only adds
        // messages on the error stream.
        if (verbose) { System.err.println("        Checking anum"); }
        if (!cmpIntArray(anum, calcAnumArray(source))) {
            if (verbose) { System.err.println("        mismatch"); }
            return false;
        }
        if (verbose) { System.err.println("        Checking fragToAtom"); }
        if (!cmpIntIntArray(fragToAtoms, calcFragToAtoms(source))) {
            if (verbose) { System.err.println("        mismatch"); }
            return false;
        }
        if (verbose) { System.err.println("        Checking atomToFrag"); }
        // atomToFrag is recomputed from the stored fragToAtoms, not from the molecule's own
        // fragments, so this step checks the molecule's atom count against the stored mapping.
        if (!cmpIntArray(atomToFrag, calcAtomToFrag(source, fragToAtoms))) {
            if (verbose) { System.err.println("        mismatch"); }
            return false;
        }
        if (verbose) { System.err.println("        Checking bat"); }
        if (!cmpIntIntArray(bat, calcBatArray(source))) {
            if (verbose) { System.err.println("        mismatch"); }
            return false;
        }
        if (verbose) { System.err.println("        Checking bdesc"); }
        if (!cmpIntArray(bdesc, calcBdescArray(source))) {
            if (verbose) { System.err.println("        mismatch"); }
            return false;
        }

        // compare coords
        if (verbose) { System.err.println("        Checking coordinates"); }

        // check frame-rigid constraints
        for (int frag=0; frag<fragToAtoms.length; frag++) {
            // check if there is a conformer for which all distances match
            int confcount = coords[fragToAtoms[frag][0]].length;
            // A fragment with no stored conformers never finds a match, so the whole check fails.
            int frag_atom_count = fragToAtoms[frag].length;
            boolean anyMatch = false;
            for (int conformer=0; conformer<confcount; conformer++) {

                // does the current frag match, within the given threshold?
                boolean matching = true;
                for (int a1=0; a1<frag_atom_count; a1++) {
                    int atom1 = fragToAtoms[frag][a1];
                    MolAtom mol_a1 = source.getAtom(atom1);
                    // Each unordered atom pair is checked once. A one-atom fragment has no pairs
                    // and matches as soon as it has a conformer.
                    for (int a2=a1+1; a2<frag_atom_count; a2++) {
                        int atom2 = fragToAtoms[frag][a2];
                        MolAtom mol_a2 = source.getAtom(atom2);

                        double[] coord1 = coords[atom1][conformer];
                        double[] coord2 = coords[atom2][conformer];
                        // Only distances inside a fragment are compared, so the whole-fragment
                        // shifts from placeFragments never cause a mismatch.
                        double d = V.dot(V.minus(coord1, coord2));
                        double ds = V.dot(V.minus(
                                new double[]{mol_a1.getX(), mol_a1.getY(), mol_a1.getZ()},
                                new double[]{mol_a2.getX(), mol_a2.getY(), mol_a2.getZ()}
                                ));

                        // The threshold applies to squared distances. Distances of 1.500 and 1.503
                        // give 2.250 and 2.259, a difference of 0.009, which passes a threshold of
                        // 0.01.
                        if (Math.abs(ds-d) > distanceThreshold) {
                            matching = false;
                            if (verbose) {
                                System.err.println("          Frag#" + frag + " conf#" + conformer
                                                                    + "  failed on distance "
                                                                    + atom1 + "-" + atom2
                                                                    + " (" + Math.sqrt(d)
                                                                    + "-" + Math.sqrt(ds)
                                                                    + ")");
                            }
                            break;
                        }
                    }
                    if (!matching) {
                        break;
                    }
                }

                if (matching) {
                    anyMatch = true;
                    break;
                }
            }

            // no matching conformer for the current frag: validation fails
            if (!anyMatch) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the descriptor stored in struct, or null if there is none, it has another type, or
     * validation is requested and fails. A failed validation also removes the property.
     */
    public static ConformersDescriptor getConformersDescriptor(Molecule struct, boolean validate) {
        MProp prop = struct.properties().get(CONFDESCPROPKEY);
        if (prop == null) {
            return null;
        }

        // The class object is looked up once and kept in descriptorClass for later calls.
        Class cls = descriptorClass==null? (descriptorClass = classForName("beldetia.marvin.modelling.struc.ConformersDescriptor")) : descriptorClass;
        if (!cls.isInstance(prop)) {
            return null;
        }

        ConformersDescriptor confdesc = (ConformersDescriptor)prop;
        if (validate) {
            if (!confdesc.checkStructure(struct, 0.01, false)) {
                ConformersDescriptor.invalidate(struct);
                return null;
            }
        }
        return confdesc;
    }




    /**
     * Appends the fragment's conformers to an SD file: all of them when conformer is -1, otherwise
     * only the given index.
     */
    public void writeConformer(String sdfile, int forFragment, int conformer) {
        String format = "sdf";
        Molecule tmp = new Molecule();
        // The copy's atom a gets the coordinates of fragToAtoms[forFragment][a], so the copy must
        // keep the fragment's atom order.
        fragments[forFragment].clonecopy(tmp);
        tmp.setDim(3);

        PrintStream out = null;
        try {
            // The true flag opens the file for appending, so repeated calls add records to the end
            // of the file.
            out = new PrintStream(new FileOutputStream(sdfile, true));

            int c = 0;
            boolean multi = true;
            while (multi) {
                // A specific conformer index writes one record and ends the loop after this pass.
                if (conformer!=-1) {
                    c = conformer;
                    multi = false;
                }

                for (int a=0; a<tmp.getAtomCount(); a++) {
                    double[] xyz = coords[fragToAtoms[forFragment][a]][c];
                    tmp.getAtom(a).setXYZ(xyz[0], xyz[1], xyz[2]);
                }
                out.print(tmp.toFormat(format));

                if (multi) {
                    c++;
                    // Without a specific index, the loop ends after the last conformer counted by
                    // getConformersCount.
                    if (c>=getConformersCount(forFragment)) {
                        multi = false;
                    }
                }
            }
        } catch (Exception e) {
            // Write errors are only printed; the finally block still closes the stream.
            System.err.println("Exception "+e.getMessage());
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }


    /**
     * Returns the stored descriptor without checking it against the molecule.
     */
    private static ConformersDescriptor retrieveConformersDescriptor(Molecule src, boolean out) {
        if (out) System.err.println("retrieveConformersDescriptor()");

        MProp prop = src.properties().get(CONFDESCPROPKEY);
        if (prop == null) {
            if (out) System.err.println("   no descriptor, exiting");
            return null;
        }

        Class cls = descriptorClass==null? (descriptorClass = classForName("beldetia.marvin.modelling.struc.ConformersDescriptor")) : descriptorClass;
        if (!cls.isInstance(prop)) {
            if (out) System.err.println("   corrupt descriptor, exiting");
            return null;
        }

        ConformersDescriptor confdesc = (ConformersDescriptor)prop;
        return confdesc;
    }


    /**
     * Returns true if a descriptor is present and agrees with
     * the current state of the molecule.
     */
    public static boolean checkConformersDescriptor(Molecule src, boolean out) {
        // Validates with the same squared-distance threshold of 0.01 as the other lookups.
        ConformersDescriptor confdesc = retrieveConformersDescriptor(src, out);
        if (null == confdesc)
            return false;

        return confdesc.checkStructure(src, 0.01, out);
    }

    /**
     * Returns true if descriptors are present
     */
    public static boolean checkDescriptorPresence(Molecule src, boolean out) {
        // Only checks that a descriptor of the right class is present; no structure check is made.
        ConformersDescriptor confdesc = retrieveConformersDescriptor(src, out);
        return confdesc != null;
    }

    /**
     * Builds one molecule per conformer of the largest fragment, based on
     * the stored conformers and the stored topology data.
     */
    public static Molecule[] constructConformers(Molecule src) {
        // This path does not validate the descriptor against src; the molecules are built from the
        // stored topology only.
        ConformersDescriptor confdesc = ConformersDescriptor.retrieveConformersDescriptor(src, false);
        if (null == confdesc)
            return null;

        // find fragment with most atoms, ties broken by conformer count
        int candFrag = 0;
        int[][] f2a = confdesc.getFragToAtoms();
        // Larger fragments win, and equal sizes go to more conformers. Fragments of 10, 10 and 3
        // atoms with 4, 6 and 1 conformers pick fragment 1, giving 6 molecules.
        for (int i=1; i<f2a.length; i++) {
            if (f2a[i].length>f2a[candFrag].length) {
                candFrag = i;
                continue;
            }
            if (f2a[i].length==f2a[candFrag].length) {
                if (confdesc.getConformersCount(i)>confdesc.getConformersCount(candFrag)) {
                    candFrag = i;
                    continue;
                }
            }
        }

        int conformers = confdesc.getConformersCount(candFrag);
        // Every other fragment keeps selection 0, so it shows its first conformer in each returned
        // molecule.
        int[] conf_selection = new int[f2a.length];
        Molecule[] ret = new Molecule[conformers];

        Molecule topmol = confdesc.constructTopology();
        if (null==topmol)
            return null;

        for (int conf=0; conf<conformers; conf++) {
            // Each conformer gets its own clone of the topology, so the returned molecules share
            // no atoms.
            Molecule journal = (Molecule)topmol.clone();
            conf_selection[candFrag] = conf;
            confdesc.writeCoords(journal, conf_selection, true, true);
            ret[conf] = journal;
        }

        return ret;
    }

    /**
     * Like constructConformers, but it validates first, removes the descriptor on failure, and
     * builds each result by cloning src instead of the stored topology.
     */
    public static Molecule[] getConformers(Molecule src, boolean out) {
        if (out) System.err.println("getConformers()");
        ConformersDescriptor confdesc = retrieveConformersDescriptor(src, out);
        if (null == confdesc)
            return null;

        if (out) System.err.println("   checking descriptor");
        if (!confdesc.checkStructure(src, 0.01, out)) {
            if (out) System.err.println("       check failed, invalidate and exit");
            ConformersDescriptor.invalidate(src);
            return null;
        }

        // find fragment with most atoms, ties broken by conformer count
        int candFrag = 0;
        int[][] f2a = confdesc.getFragToAtoms();
        for (int i=1; i<f2a.length; i++) {
            if (f2a[i].length>f2a[candFrag].length) {
                candFrag = i;
                continue;
            }
            if (f2a[i].length==f2a[candFrag].length) {
                if (confdesc.getConformersCount(i)>confdesc.getConformersCount(candFrag)) {
                    candFrag = i;
                    continue;
                }
            }
        }

        int conformers = confdesc.getConformersCount(candFrag);
        int[] conf_selection = new int[f2a.length];
        if (out) System.err.println("   largest fragment is #"+candFrag+" ("+f2a[candFrag].length+" atoms), "+conformers+" conformers");
        Molecule[] ret = new Molecule[conformers];
        for (int conf=0; conf<conformers; conf++) {
            // clone the original structure, through its document if it has one
            MDocument doc = src.getDocument();
            Molecule journal = null;
            if (null!=doc) {
                // With a document, the whole document is cloned and its main molecule graph is
                // used. writeCoords then relies on that graph's atom order matching the
                // descriptor's.
                journal = (Molecule)((MDocument)doc.clone()).getMainMoleculeGraph();
            } else {
                journal = (Molecule)src.clone();
            }
            conf_selection[candFrag] = conf;
            confdesc.writeCoords(journal, conf_selection, true, true);
            ret[conf] = journal;
        }
        if (out) System.err.println("   done");
        return ret;
    }

    /**
     * The count is the length of the fragment's energy row, set by storeResults or read back from
     * text.
     */
    public int getConformersCount(int fragIndex) {
        if ((energy==null) || (energy.length==0)) {
            return 0;
        } else {
            return energy[fragIndex].length;
        }
    }

    /**
     * Stores this descriptor as a property of the source molecule.
     */
    public void storeInSourceStructure() {
        // Replaces any descriptor already stored under CONFDESCPROPKEY.
        source.properties().set(CONFDESCPROPKEY, this);
    }

    /**
     * Setting the property to null is how every failed validation here drops the descriptor.
     */
    public static void invalidate(Molecule struc) {
        struc.properties().set(ConformersDescriptor.CONFDESCPROPKEY, null);
    }

    /**
     * Same test as getConformersDescriptor with validation, returning only whether a valid
     * descriptor remains.
     */
    public static boolean check(Molecule struc) {
        MProp prop = struc.properties().get(CONFDESCPROPKEY);
        if (prop == null) {
            return false;
        }

        Class cls = descriptorClass==null? (descriptorClass = classForName("beldetia.marvin.modelling.struc.ConformersDescriptor")) : descriptorClass;
        if (!cls.isInstance(prop)) {
            return false;
        }

        ConformersDescriptor confdesc = (ConformersDescriptor)prop;
        if (!confdesc.checkStructure(struc, 0.01, false)) {
            ConformersDescriptor.invalidate(struc);
            return false;
        }

        return true;
    }


    /**
     * Sets coordinates in the given molecule, based on the selected
     * conformer of each fragment and the atom->fragment assignments.
     * If no selection is passed, the first conformer of each fragment is used.
     */
    public void writeCoords(Molecule mol, int[] fragweights, boolean perceiveBonds, boolean storeEnergy) {
        // fragweights holds one conformer index per fragment, and atom i of mol must be atom i of
        // the descriptor. A null mol does nothing.
        if (mol==null) {
            return;
        }

        // store energy
        if (storeEnergy) {
            double ene = 0;
            for (int i=0; i<energy.length; i++) {
                // The energy is the sum of each fragment's selected conformer energy. Rows [-10,
                // -12] and [0] with selection [1, 0] give -12.
                ene += energy[i][fragweights==null? 0 : fragweights[i]];
            }
            mol.setProperty("ENERGY", ""+ene);
        }

        // store coords
        for (int i=0; i<mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // The atom's fragment picks which entry of the selection applies to it.
            int frg = atomToFrag[i];

            // These two checks only print diagnostics; an empty row still fails at the index
            // below.
            if (coords[i].length == 0) {
                System.err.println("coords[ "+i+"].length=0");
            }
            if ((fragweights != null) && (fragweights.length==0)) {
                System.err.println("confsel.length=0");
            }
            double[] xyz = coords[i][fragweights==null? 0 : fragweights[frg]];

            a.setX(xyz[0]);
            a.setY(xyz[1]);
            a.setZ(xyz[2]);
        }
        mol.setDim(3);
        if (perceiveBonds) {
            // clear the bond flag bits covered by this mask
            int flags = 504;
            for (int i=0; i<mol.getBondCount(); i++) {
                MolBond b = mol.getBond(i);
                // Clears the masked flag bits on every bond after the coordinates change.
                b.setFlags(0, flags);
            }
        }
    }

    /**
     * Same as writeCoords(), applied to the source molecule.
     */
    public void writeCoordsBack(int[] fragweights, boolean perceiveBonds, boolean storeEnergy) {
        // When the descriptor has no source, as after string parsing, writeCoords returns at its
        // null check.
        writeCoords(source, fragweights, perceiveBonds, storeEnergy);
    }




    public int getPropArraySize() {
        return -1;
    }

    /**
     * Joins the values with single spaces. An empty array gives null, not an empty string.
     */
    public static String intarrayToString(int[] array) {
        String ret = null;

        for (int j=0; j<array.length; j++) {
            if (j==0) {
                ret = "" + array[j];
            } else {
                ret = ret + " " + array[j];
            }
        }

        return ret;
    }

    /**
     * Splits on spaces and parses each token; a token that is not an integer throws
     * NumberFormatException.
     */
    public static int[] stringToIntarray(String line) {
        StringTokenizer st = new StringTokenizer(line, " ");
        int[] array = new int[st.countTokens()];
        for (int i=0; i<array.length; i++) {
            array[i] = Integer.parseInt(st.nextToken());
        }
        return array;
    }

    /**
     * Joins with single spaces like intarrayToString and also gives null for an empty array.
     */
    public static String doublearrayToString(double[] array) {
        String ret = null;

        for (int j=0; j<array.length; j++) {
            if (j==0) {
                ret = "" + array[j];
            } else {
                ret = ret + " " + array[j];
            }
        }

        return ret;
    }

    /**
     * Splits on spaces and parses each token as a double.
     */
    public static double[] stringToDoublearray(String line) {
        StringTokenizer st = new StringTokenizer(line, " ");
        double[] array = new double[st.countTokens()];
        for (int i=0; i<array.length; i++) {
            array[i] = Double.parseDouble(st.nextToken());
        }
        return array;
    }


    public String convertToString(String prop) throws MolExportException {
        /*
        Output:
        atomicnumbers[]
        bond_atom0[]
        bond_atom1[]
        bond_desc[]
        conformer count for each atom[]
        for each atom
            [x, y, z] * confno
        atom2fragment[]
        num-of-frags
        fragment1
        energies-for-fragment1
        etc.
        */

        String ret = "";
        ret = ret + intarrayToString(anum);
        ret = ret + "\n";

        ret = ret + intarrayToString(bat[0]);
        ret = ret + "\n";
        ret = ret + intarrayToString(bat[1]);
        ret = ret + "\n";
        ret = ret + intarrayToString(bdesc);
        ret = ret + "\n";


        // The per-atom conformer counts tell the reader how many coordinate lines follow for each
        // atom. Two atoms with 3 conformers each give "3 3" and then 6 lines, atom by atom.
        int[] conf_counts = new int[anum.length];
        for (int i=0; i<anum.length; i++) {
            conf_counts[i] = coords[i].length;
        }
        ret = ret + intarrayToString(conf_counts);
        ret = ret + "\n";
        for (int i=0; i<coords.length; i++) {
            for (int c=0; c<coords[i].length; c++) {
                ret = ret + doublearrayToString(coords[i][c]);
                ret = ret + "\n";
            }
        }

        ret = ret + intarrayToString(atomToFrag);
        ret = ret + "\n";
        // The fragment count comes before the pairs of lines (atom list, energies), so the reader
        // knows how many pairs to read.
        ret = ret + fragToAtoms.length;
        ret = ret + "\n";
        for (int i=0; i<fragToAtoms.length; i++) {
            ret = ret + intarrayToString(fragToAtoms[i]);
            ret = ret + "\n";
            ret = ret + doublearrayToString(energy[i]);
            ret = ret + "\n";
        }

        return ret;
    }


    /**
     * Leaves every field null, for cloneProp to fill in.
     */
    ConformersDescriptor() {}

    /**
     * Reverse of convertToString()
     */
    public ConformersDescriptor(String propStr) {
        // Reads the lines in the order convertToString writes them. The tokenizer skips empty
        // lines, so the line count must match that layout exactly.
        StringTokenizer lines = new StringTokenizer(propStr, "\n");

        anum = stringToIntarray(lines.nextToken());

        bat = new int[2][];
        bat[0] = stringToIntarray(lines.nextToken());
        bat[1] = stringToIntarray(lines.nextToken());
        bdesc = stringToIntarray(lines.nextToken());

        // coords gets one row per atomic number, and each row's length comes from the counts line.
        int[] conf_counts = stringToIntarray(lines.nextToken());
        coords = new double[anum.length][][];
        for (int i=0; i<coords.length; i++) {
            coords[i] = new double[conf_counts[i]][];
            for (int c=0; c<coords[i].length; c++) {
                coords[i][c] = stringToDoublearray(lines.nextToken());
            }
        }

        atomToFrag = stringToIntarray(lines.nextToken());

        // The fragment count sets how many atom-list and energy line pairs are read.
        int fragnum = Integer.parseInt(lines.nextToken());
        fragToAtoms = new int[fragnum][];
        energy = new double[fragToAtoms.length][];

        for (int i=0; i<fragToAtoms.length; i++) {
            fragToAtoms[i] = stringToIntarray(lines.nextToken());
            energy[i] = stringToDoublearray(lines.nextToken());
        }
    }

    /**
     * Copies only the arrays. source and fragments stay null, and any exception during copying
     * returns null.
     */
    public MProp cloneProp() {
        try {
            ConformersDescriptor ret = new ConformersDescriptor();
            ret.anum = U.clone(anum);
            ret.bat = U.clone(bat);
            ret.bdesc = U.clone(bdesc);
            ret.coords = U.clone(coords);
            ret.atomToFrag = U.clone(atomToFrag);
            ret.fragToAtoms = U.clone(fragToAtoms);
            ret.energy = U.clone(energy);
            return ret;
        } catch (Exception ex) {
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // implements MProp methods
    ////////////////////////////////////////////////////////////////////////////
    public Object getPropValue() { return this; }
    public String getPropType() { return "beldetia.marvin.modelling.struc.ConformersDescriptor"; }
    public String getPropXSDType() { return "ENTITY"; }


    ////////////////////////////////////////////////////////////////////////////
    // cached class lookup
    ////////////////////////////////////////////////////////////////////////////
    static Class descriptorClass = null;

    /**
     * A missing class is rethrown as NoClassDefFoundError, an unchecked error.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
