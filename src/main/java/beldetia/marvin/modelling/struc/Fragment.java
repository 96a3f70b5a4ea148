/*
 * Wraps a subset of a base molecule's atoms as a molecule of its own and runs Dreiding force-field
 * work on it: energy evaluation, gradient optimization, short molecular dynamics, 3D equivalence
 * tests, duplicate-conformer removal and steric checks. The fragment molecule, its Dreiding object
 * and the Optimization object are built lazily and cached in fields, each from the one before
 * (getFragMol, then getDreiding, then getOpt). The reset flags rebuild a level and require the
 * rebuilt topology to match the old one. Coordinates reach the force field by being copied into
 * the force field's molecule and, after optimization, copied back into the caller's array.
 * checkSteric combines these parts: it flags distance and bond-length problems, may optimize a
 * ring geometry once and check again, and can produce repaired ring conformers by reflecting half
 * of a ring about its centroid.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.md.MDException;
import beldetia.marvin.modelling.md.MolecularDynamics;
import beldetia.marvin.modelling.util.IntVector;
import beldetia.marvin.modelling.util.Pinger;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;
import java.util.Vector;

public class Fragment {
    private myMolecule basemol=null;
    /**
     * Indices into basemol of the fragment's atoms; position i in this array becomes atom i of the
     * fragment molecule.
     */
    private int[] atomlist=null;
    /**
     * Base-molecule indices of atoms that enter the fragment with atomic number 1; a bond between
     * two anchors is left out of the fragment.
     */
    private int[] anchors=null;
    /**
     * Cached result of getFragMol; null until first use, and replaced when getFragMol is called
     * with reset.
     */
    myMolecule     fragMol=null;
    /**
     * Cached force field built over getFragMol's molecule; calcDreiding and optimizeDreiding write
     * coordinates into the molecule it returns from getMol before evaluating it.
     */
    Opt3D.Dreiding dreiding=null;
    
    /**
     * Default for the calcDreiding overloads without a flag, and the only setting optimizeDreiding
     * uses; H-bond terms are disabled when this is false.
     */
    boolean useHBondsInDreiding=false;
    /**
     * Cached Optimization wrapping an MMOptimization over the Dreiding object; getOpt may keep
     * this same instance across a reset when the topology matches.
     */
    Optimization opt=null;
    
    /**
     * For fragment atom a, bit b is set when a and b share a neighbor (a 1,3 relation); filled
     * lazily by getAtom13position together with the two ring tables below.
     */
    BitSet[] atom13position=null;
    /**
     * Bit b of entry a is set when a and b share two different neighbors, which places them across
     * a four-membered ring.
     */
    BitSet[] atom13positionInRing4=null;
    /**
     * Bit b of entry a is set, in both directions, when a and b lie two steps apart in a
     * five-membered SSSR ring.
     */
    BitSet[] atom13positionInRing5=null;
    /**
     * Builds all three 1,3 tables on the first call and returns the cached general table
     * afterwards. The fragment molecule is taken from getFragMol, so it is built here if needed.
     */
    public BitSet[] getAtom13position() {
        if (atom13position==null) {
            myMolecule fm = getFragMol();
            atom13position = new BitSet[fm.a];
            atom13positionInRing4 = new BitSet[fm.a];
            atom13positionInRing5 = new BitSet[fm.a];
            for (int i=0; i<fm.a; i++) {
                atom13position[i] = new BitSet(fm.a);
                atom13positionInRing4[i] = new BitSet(fm.a);
                atom13positionInRing5[i] = new BitSet(fm.a);
          }
            // For each center atom i, every ordered pair (a,b) of its ctab entries, including a
            // with itself, is marked. A pair already marked by an earlier center has a second
            // common neighbor, which is how four-ring pairs are found. Example: in cyclobutane
            // 0-1-2-3, center 1 marks (0,2), then center 3 marks (0,2) again and sets the ring-4
            // bit. The diagonal bits this sets are not read by checkSteric, which tests only pairs
            // with i<j.
            for (int i=0; i<fm.a; i++) {
                for (int b1=0; b1<fm.ctab[i].length; b1++) {
                    for (int b2=0; b2<fm.ctab[i].length; b2++) {
                        int a = fm.ctab[i][b1];
                        int b = fm.ctab[i][b2];
                        if (atom13position[a].get(b))
                            atom13positionInRing4[a].set(b);
                        atom13position[a].set(b);
                    }                    
                }
            }
            // With SSSR null the ring-5 table stays empty. For a ring [r0..r4], position j is
            // paired with j+2 modulo 5, which covers all five non-adjacent pairs, including
            // (r3,r0) and (r4,r1) through the wrap.
            if (fm.SSSR!=null) {
                for (int s=0; s<fm.SSSR.length; s++) {
                    if (fm.SSSR[s].length==5) {
                        for (int j=0; j<fm.SSSR[s].length; j++) {
                            int ja = fm.SSSR[s][j];
                            int jb = fm.SSSR[s][(j+2)%fm.SSSR[s].length];
                            atom13positionInRing5[ja].set(jb);
                            atom13positionInRing5[jb].set(ja);
                        }
                    }
                }
            }
        }
        return atom13position;
    }
    /**
     * Both ring getters fill all three tables through getAtom13position on first use, so the
     * getters can be called in any order.
     */
    public BitSet[] getAtom13positionInRing4() {
        if (atom13positionInRing4==null) getAtom13position();
        return atom13positionInRing4;
    }
    public BitSet[] getAtom13positionInRing5() {
        if (atom13positionInRing5==null) getAtom13position();
        return atom13positionInRing5;
    }

    /**
     * The array references are stored as given. The fragment molecule is derived from them only
     * when getFragMol first runs, so later changes to the arrays take effect only after a reset.
     */
    public Fragment(myMolecule mol, int[] myatomlist, int[] myanchorlist) {
        basemol = mol;
        atomlist = myatomlist;
        anchors = myanchorlist;
    }
    
    /**
     * These getters return the stored arrays themselves, so a caller that changes them changes
     * this fragment's input.
     */
    public int[] getAtomList() { return atomlist; }
    public int getAtomCount() { return atomlist.length; }
    public int[] getAnchors() { return anchors; }
    public myMolecule getBaseMol() { return basemol; }
    
    public Opt3D.Dreiding getDreiding() {
        return getDreiding(false, false);
    }
    /**
     * reset drops the cached Dreiding object. resetFM is passed to getFragMol only when a new
     * Dreiding object is built, so it does nothing unless reset is true or no object exists yet. A
     * topology change detected there throws UnsupportedOperationException.
     */
    public Opt3D.Dreiding getDreiding(boolean reset, boolean resetFM) {
        if (reset) dreiding=null;
        if (dreiding==null) {             
            debugPrintout debugprintout = CleanArgs.getDebug();
            if (debugprintout!=null) debugprintout.incLevel("Invoke Dreiding constructor");
            myMolecule fm = getFragMol(resetFM);
            dreiding = new Opt3D.Dreiding( fm, debugprintout);
            if (debugprintout!=null) debugprintout.decLevel();
        }
        return dreiding;
    }
    /**
     * Casts the force field's molecule back to myMolecule; the Dreiding objects built in this
     * class are constructed from a myMolecule.
     */
    public static myMolecule retrieveMolceuleFromDreiding(Opt3D.Dreiding D) {
        return (myMolecule)D.getMol();
    }
    public double calcDreiding(double[][] coord) {
        return calcDreiding(coord, useHBondsInDreiding);
    }
    /**
     * Copies coord into the force field's own molecule and returns its energy. That molecule keeps
     * these coordinates afterwards. A length mismatch is only reported, and the copy loop runs
     * over the fragment's atom count.
     */
    public double calcDreiding(double[][] coord, boolean useHBonds) {
        Opt3D.Dreiding D = getDreiding();
        D.setDisableHBond(!useHBonds);
        
        myMolecule fm = retrieveMolceuleFromDreiding(D);
        
        if (coord==null) System.err.println("c==null");
        if (fm==null) System.err.println("fm==null");
        
        if (coord.length!=fm.a)
            System.err.println("Consystency error in calcDreiding().");
        for (int i=0; i<fm.a; i++)
            for (int j=0; j<3; j++)
                fm.coord[i][j] = coord[i][j];
        
        // Tracer detail is raised for the energy call and restored afterwards to the node id read
        // before it.
        int tracerdetailintval = -1;
        if (CleanArgs.cltracer!=null) {
            tracerdetailintval = CleanArgs.cltracer.getNodeID();
            CleanArgs.cltracer.incDetail(11);
        }

        // invoke Dreiding energy calculation
        debugPrintout debugprintout = CleanArgs.getDebug();
        // Opt3D.dodebug is a static flag. It is set to match whether debug output is active and
        // restored afterwards, so other callers keep their own setting.
        boolean oldval = Opt3D.dodebug;
        Opt3D.dodebug = (debugprintout!=null);
        if (debugprintout!=null) debugprintout.incLevel("Invoke Dreiding energy");
        double E = D.getEnergy();
        if (debugprintout!=null) debugprintout.decLevel();
        if (debugprintout!=null) debugprintout.println("Energy: "+E);
        Opt3D.dodebug = oldval;

        if (CleanArgs.cltracer!=null) 
            CleanArgs.cltracer.decDetail(tracerdetailintval);
        return E;
    }

    /**
     * Evaluates each geometry in turn through the single-set overload, so the force field's
     * molecule ends up holding the last set's coordinates; E[i] is the energy of coordset[i].
     */
    public double[] calcDreiding(double[][][] coordset) {
        return calcDreiding(coordset, useHBondsInDreiding);
    }
    public double[] calcDreiding(double[][][] coordset, boolean useHBonds) {
        double[] E = new double[coordset.length];
        for (int i=0; i<coordset.length; i++)
            E[i] = calcDreiding(coordset[i], useHBonds);
        return E;
    }
    
    public Optimization getOpt() {
        return getOpt(false, false, false);
    }
    /**
     * reset drops the cached Optimization and builds a new one from getDreiding(resetDreiding,
     * resetFM). After a reset, the new force field's atom numbers, bonds, bond orders and
     * connection table must equal the old one's, or UnsupportedOperationException is thrown with
     * the new object left in opt. When they match, the old Optimization object is kept and
     * returned, though the cached Dreiding object may still have been replaced during the rebuild.
     */
    public Optimization getOpt(boolean reset, boolean resetDreiding, boolean resetFM) {
        Optimization copy = opt;
        if (reset) opt=null;
        if (opt==null) {       
            debugPrintout debugprintout = CleanArgs.getDebug();
            if (debugprintout!=null) debugprintout.incLevel("Construct optimization");
                        
            // ensure Dreiding obj.
            if (debugprintout!=null) debugprintout.printBC("Aquire Dreiding object");
            Opt3D.Dreiding dreiding = getDreiding(resetDreiding, resetFM);

            // ensure fragMol
            if (debugprintout!=null) debugprintout.printBC("Aquire fragMol");
            retrieveMolceuleFromDreiding(dreiding);
            
            // construct optimization object
            if (debugprintout!=null) debugprintout.printBC("Invoke MMOptimization constructor");
            // Clears the static Opt3D debug flag when no debug output is active; unlike
            // calcDreiding, this method does not restore the previous value.
            if (debugprintout==null) Opt3D.dodebug = false;
            Opt3D.MMOptimization f = 
                new Opt3D.MMOptimization(dreiding, debugprintout);

            if (debugprintout!=null)
                debugprintout.printBC("Invoke Optimization constructor");
            opt = new Optimization(f);
            
            if (debugprintout!=null) debugprintout.decLevel();
        }
        // copy is the object held before this call; the topology comparison runs only when reset
        // was requested and an earlier object existed.
        if (copy!=null && reset) {
            // check that the new Optimization describes the same molecule as the old one
            Opt3D.MMOptimization oldF = (Opt3D.MMOptimization)copy.getFunct();
                Opt3D.MMOptimization newF = (Opt3D.MMOptimization)opt.getFunct();
                Opt3D.Dreiding oldD = oldF.MM;
                Opt3D.Dreiding newD = newF.MM;
                if (!U.equals(oldD.getAnum(), newD.getAnum()))
                    throw new UnsupportedOperationException();

                if (!U.equals(oldD.getBAtom1(), newD.getBAtom1()))
                    throw new UnsupportedOperationException();
                if (!U.equals(oldD.getBAtom2(), newD.getBAtom2()))
                    throw new UnsupportedOperationException();
                if (!U.equals(oldD.getBList(), newD.getBList()))
                    throw new UnsupportedOperationException();
                if (!U.equals(oldD.getBOList(), newD.getBOList()))
                    throw new UnsupportedOperationException();
                if (!U.equals(oldD.getBondOrders(), newD.getBondOrders()))
                    throw new UnsupportedOperationException();
                
                if (!U.equals(oldD.getCTab(), newD.getCTab()))
                    throw new UnsupportedOperationException();
                
                // keep the old object
                opt = copy;
        }
        return opt;
    }

    /** Optimizes the given geometry with the fragment's Dreiding force field.
     * The coordinates are updated in place.
     * @param coord the geometry to optimize
     */        
    public double optimizeDreiding(double[][] coord) {
        // Uses a convergence tolerance of 1e-3 for GradOpt.
        return optimizeDreiding(coord, 1e-3);
    }
    /**
     * Gradient-optimizes coord with the cached Optimization and returns the final Dreiding energy.
     * Coordinates go into the force field's molecule, are optimized there and are copied back, so
     * the caller's array holds the optimized geometry. The H-bond switch always follows
     * useHBondsInDreiding here. Throws IndexOutOfBoundsException unless coord has one row per
     * fragment atom, and each row needs at least three entries.
     */
    public double optimizeDreiding(double[][] coord, double tolerance) {
        // Optional stopwatch around the whole optimization, started here and stopped just before
        // the return.
        if (Clean3D.OPT_stopper_Optimization!=null) Clean3D.OPT_stopper_Optimization.start();

        int tracerdetailintval = -1;
        if (CleanArgs.cltracer!=null) {
            tracerdetailintval = CleanArgs.cltracer.getNodeID();
            CleanArgs.cltracer.incDetail(9);
        }
        
        debugPrintout debugprintout = CleanArgs.getDebug();
        
        // get opt object
        if (debugprintout!=null) debugprintout.printBC("Aquire Optimization object");
        Optimization opt = getOpt();
        if (debugprintout!=null) opt = getOpt(false, false, false);
        
        // get fm
        if (debugprintout!=null) debugprintout.printBC("Aquire myMolecule object");
        // The molecule is taken from the optimization's own force field rather than from fragMol,
        // so the coordinates land where the optimizer reads them.
        Opt3D.MMOptimization funct = (Opt3D.MMOptimization)opt.getFunct();
        myMolecule fm = retrieveMolceuleFromDreiding(funct.MM);
        funct.MM.setDisableHBond(!useHBondsInDreiding);
        
        // update coordinates
        if (debugprintout!=null) debugprintout.printBC("update coordinates");
        if (coord.length!=fm.a)
            throw new IndexOutOfBoundsException("Coordinates size mismatch.");
        for (int i=0; i<coord.length; i++)
            for (int j=0; j<3; j++)
                fm.coord[i][j] = coord[i][j];
        
        // invoke initVar
        funct.initVar();
        
        // initialize debugging
        if (debugprintout!=null) {
            fm.place3DApplet("Before optimization", coord);
            Printouts.place3DApplet("Molecule from Dreiding",
                                    funct.MM.getTopologyMol(false));
            Printouts.place3DApplet("Molecule from Dreiding Top",
                                    funct.MM.getTopologyMol(true));
        }
        
        // invoke optimization
        ((Opt3D.MMOptimization)opt.getFunct()).debug = debugprintout;
        
        if (debugprintout==null) Opt3D.dodebug = false;
        // With debugging on, two callbacks draw the force field's molecule after each step and at
        // each function evaluation.
        if (debugprintout!=null) {
            debugprintout.println("Invoke optimization");
            final Opt3D.Dreiding fd = funct.MM;
            final Pinger molupdate = new Pinger() { public void ping() { 
                                      Printouts.place3DApplet("After step",
                                                              fd.getTopologyMol(true));
                                  }};
            final Pinger funcdraw = new Pinger() { public void ping() { 
                                     Printouts.place3DApplet("Funct eval",
                                                             fd.getTopologyMol(true));
                                 }};
            funct.setMolUpdatePing(molupdate);
            funct.setFunctEvalPing(funcdraw);
        }
        double E=0;
        
        // GradOpt starts from the coordinates placed in the force field's molecule above and uses
        // the method chosen by Clean3D.OPT_TO_USE; the energy is then recomputed from the force
        // field rather than taken from GradOpt.
        opt.GradOpt(Clean3D.OPT_TO_USE, tolerance);
        E = funct.MM.getEnergy();
        
        // Only the step callback is cleared here.
        funct.setMolUpdatePing(null);
    
        if (debugprintout!=null) debugprintout.println("Returned. Energy: "+E);
        
        if (debugprintout!=null) {
            fm.place3DApplet("After optimization", fm.coord);
            Printouts.place3DApplet("Molecule from Dreiding",
                                    funct.MM.getTopologyMol(false));
            Printouts.place3DApplet("Molecule from Dreiding Top",
                                    funct.MM.getTopologyMol(true));
        }
            
        // updating coordinates
        for (int i=0; i<coord.length; i++)
            for (int j=0; j<3; j++)
                coord[i][j] = fm.coord[i][j];

        if (CleanArgs.cltracer!=null) 
            CleanArgs.cltracer.decDetail(tracerdetailintval);

        if (Clean3D.OPT_stopper_Optimization!=null) Clean3D.OPT_stopper_Optimization.stop();
        return E;
    }

    public void runControlledMD(double[][] coord) {
        // Defaults of 300 steps at temperature 350.
        runControlledMD(coord, 300, 350);
    }

    /**
     * Runs a short molecular dynamics trajectory on a copy of the fragment's original molecule
     * holding coord, then writes the resulting coordinates back into coord. The run uses the time
     * step string "1", the stabilized velocity Verlet integrator and the given step count and
     * temperature. If MolecularDynamics throws MDException, the message is printed and m still
     * refers to the copy holding the input coordinates, so coord is read back from it.
     */
    public void runControlledMD(double[][] coord, int stepnum, int temp) {
        if (Clean3D.OPT_stopper_MD!=null) Clean3D.OPT_stopper_MD.start();
        debugPrintout debugprintout = CleanArgs.getDebug();
        if (debugprintout!=null) debugprintout.incLevel("Invoke molecular dynamics");
                        
        if (debugprintout!=null) debugprintout.printBC("Aquire fragMol()");
        Molecule m = getFragMol().getOriginalMolCopy();
        
        ConformerEquivalenceUtils.setMolCoordinates(m, coord);

        if (debugprintout!=null) debugprintout.printBC("Aquire MolecularDynamics object");
        
        MolecularDynamics M=null;
        try {
            M = new MolecularDynamics(m);
            M.setTimeStep("1");
            M.setStepNo(stepnum); 
            M.setDebugLevel(0,"-");
            M.setTemperature(temp);
            M.setIntegrator("stabilizedvelocityverlet");
            M.InitMD();
            m = M.RunMD();
        } catch (MDException e) {
            System.err.println("FATAL MD ERROR: "+e.getMessage());
        }
        if (debugprintout!=null) {debugprintout.printBC("Retreive coordinates");}
        ConformerEquivalenceUtils.getMolCoordinates(m, coord);
        if (debugprintout!=null) debugprintout.decLevel();
        if (Clean3D.OPT_stopper_MD!=null) Clean3D.OPT_stopper_MD.stop();
    }
    
    public void placeApplet(String title) {
        getFragMol().placeApplet(title);
    }
    public void placeApplet(String title, String selection) {
        getFragMol().placeApplet(title, selection);
    }

    public myMolecule getFragMol() {
        // create anchoredmolecule
        return getFragMol(false);
    }
    /**
     * Builds the fragment molecule once. Each atom in atomlist becomes an atom of a new Molecule
     * in list order: anchors get atomic number 1, the others keep the base atomic number. Each
     * base bond with both ends in the fragment is added unless both ends are anchors. The molecule
     * is copied into a SelectionMolecule and wrapped as myMolecule. With reset, the molecule is
     * rebuilt and compared field by field with the previous one. Any difference prints the field
     * name and throws UnsupportedOperationException, with the new molecule left in fragMol.
     */
    public myMolecule getFragMol(boolean reset) {
        myMolecule oldFragMol = fragMol;
        if (reset) fragMol=null;
        if (fragMol==null) {
            debugPrintout printout = null;
            if (printout!=null) printout.printBC("Constructing fragment molecule");
            Molecule m = new Molecule();  
            int[] atl = getAtomList();
            myMolecule base = getBaseMol();
            // atmap is used as a base-index to fragment-index map, with -1 for base atoms outside
            // the fragment; the bond loop depends on that -1.
            int[] atmap = U.genInverse(atl, base.a);
            
            // adding all atoms, anchors become hydrogens
            BitSet isanchor = U.createSets(getAnchors(), base.a);
            for (int i=0; i<atl.length; i++) {
                int ai = atl[i];
                // Example: atomlist {4,7,9} with anchors {9} gives fragment atoms 0 and 1 with the
                // atomic numbers of base atoms 4 and 7, and atom 2 with atomic number 1.
                int an = (isanchor.get(ai) ? 1 : base.anum[ai]);
                m.add(new MolAtom(an));
            }
            // adding all bonds inside fragment
            for (int i=0; i<base.bat[0].length; i++) {
                int a1=base.bat[0][i];
                int a2=base.bat[1][i];
                int a1i=atmap[a1];
                int a2i=atmap[a2];
                // A bond between an anchor and an inner atom is kept, so the anchor stays attached
                // to the fragment; a bond between two anchors is dropped.
                if (a1i!=-1 && a2i!=-1 &&
                    !(isanchor.get(a1) && isanchor.get(a2))) {
                    
                    MolAtom mola1 = m.getAtom(a1i);
                    MolAtom mola2 = m.getAtom(a2i);
                    // Base bond orders 3, 4 and 6 become MolBond types 4, 2 and 3; every other
                    // value gives type 1.
                    int boi=1;
                    
                    // map the base molecule's bond order to a MolBond type
                    switch (base.getBondOrder(i)) {
                    case 3:
                        boi=4; break;
                    case 4:
                        boi=2; break;
                    case 6:
                        boi=3; break;
                    default:
                        break;
                    }
                    m.add(new MolBond(mola1, mola2, boi));
                }
            }
            SelectionMolecule fm = new SelectionMolecule();
            m.clonecopy(fm);

            // The rest of this class reads the fields of this wrapper (anum, bat, ctab, SSSR,
            // coord) rather than m.
            fragMol = new myMolecule(fm, printout);
            
            if (printout!=null) {
                printout.incLevel("Molecule fragment constructed");
                fragMol.printout(printout);
                printout.decLevel();
                
                fragMol.placeApplet("Constructed molecule (anchors)", U.sel(getAnchors()));
            }
        }
        if (oldFragMol !=null && reset) {
            if (!U.equals(fragMol.anum, oldFragMol.anum)) {
                System.err.println("anum");
                ErrPrint.errPrint("Old anum", oldFragMol.anum);
                ErrPrint.errPrint("New anum", fragMol.anum);
                throw new UnsupportedOperationException();
            }                                    
            if (!U.equals(fragMol.bat, oldFragMol.bat)) {
                System.err.println("bat");
                throw new UnsupportedOperationException();
            }
            
            if (!U.equals(fragMol.bdesc, oldFragMol.bdesc)) {
                System.err.println("bdesc");
                throw new UnsupportedOperationException();
            }
            if (!U.equals(fragMol.atomFlag, oldFragMol.atomFlag)) {
                System.err.println("atomFlag");
                throw new UnsupportedOperationException();
            }
            if (!U.equals(fragMol.ctab, oldFragMol.ctab)) {
                System.err.println("ctab");
                throw new UnsupportedOperationException();
            }
            if (!U.equals(fragMol.getBAtom1(), oldFragMol.getBAtom1())) {
                System.err.println("getBatom1");
                throw new UnsupportedOperationException();
            }
            if (!U.equals(fragMol.getBAtom2(), oldFragMol.getBAtom2())) {
                System.err.println("getBatom2");
                throw new UnsupportedOperationException();
            }
            if (!U.equals(fragMol.getAtomNumbers(), oldFragMol.getAtomNumbers())) {
                System.err.println("getAtomNumbers");
                throw new UnsupportedOperationException();
            }
            if (!U.equals(fragMol.getBList(), oldFragMol.getBList())) {
                System.err.println("getBlist");
                throw new UnsupportedOperationException();
            }
            if (!U.equals(fragMol.getBOlist(), oldFragMol.getBOlist())) {
                System.err.println("getBOlist");
                throw new UnsupportedOperationException();
            }
            if (!U.equals(fragMol.getBondOrders(), oldFragMol.getBondOrders())) {
                System.err.println("getBOlist");
                throw new UnsupportedOperationException();
            }
            if (!U.equals(fragMol.getCtab(), oldFragMol.getCtab())) {
                System.err.println("getCtab");
                throw new UnsupportedOperationException();
            }
        }
        return fragMol;
    }
    public void setUseHBondsInDreiding(boolean use) {
        useHBondsInDreiding = use;
    }
    Substructure3DSearch subs=null;
    /**
     * Tests whether two coordinate sets of the fragment give the same 3D structure, within a
     * geometry tolerance of 0.1, by a 3D substructure search of the fragment against itself. The
     * search object is built once and cached in subs with two molecule copies taken at that time.
     * Later calls only swap coordinates, so a later fragment reset is not reflected in the search.
     */
    public boolean isEquivalent(double[][] c1, double[][] c2) {
        if (subs==null) {
            subs = new Substructure3DSearch();
            subs.setMolecules(getFragMol().getOriginalMolCopy(),
                              getFragMol().getOriginalMolCopy()
                              );
            
            subs.setIgnoreGeometryMatching(false, 1e-1);
            subs.setIgnoreExactMatching(false);
        }

        subs.setQueryCoordinates(c1);
        subs.setTargetCoordinates(c2);
        
        return subs.findFirst();
    }
    /**
     * Same test with a tolerance given by the caller, but building a new search object on each
     * call instead of using the cached one; removeDuplicates uses this form.
     */
    public boolean isEquivalent(double[][] c1, double[][] c2, double minRMSDChange) {
        Substructure3DSearch s3ds = new Substructure3DSearch();
        s3ds.setMolecules(getFragMol().getOriginalMolCopy(),
                          getFragMol().getOriginalMolCopy()
                          );
        s3ds.setIgnoreGeometryMatching(false, minRMSDChange);
        s3ds.setIgnoreExactMatching(false);
        s3ds.setQueryCoordinates(c1);
        s3ds.setTargetCoordinates(c2);
        
        return s3ds.findFirst();
    }
    
    /**
     * Removes from set1 each conformer that isEquivalent, with tolerance minRMSD, finds equal to a
     * conformer of set2 or to a preferred conformer still kept in set1; set2 itself is not
     * modified. When erange > 0 and energies are present, pairs whose energies differ by more than
     * erange are not compared. Survivors keep their original order.
     */
    public void removeDuplicates(Multiconformer set1, Multiconformer set2,
                                 double erange, double minRMSD) {   
        if (Clean3D.OPT_stopper_equivalences!=null) Clean3D.OPT_stopper_equivalences.start();
        debugPrintout debugprintout = CleanArgs.getDebug();
        if (debugprintout!=null) debugprintout.incLevel("removeDuplicates");
        // A null or empty set1 ends the method at once; assigning null changes only the local
        // parameter.
        if (set1==null || set1.getConfCount()==0) {
            if (debugprintout!=null) debugprintout.println("Set set1 to null. "+
                              ((set1==null) ? "Set1==null" :
                               ("set1.getConfCount="+set1.getConfCount()))
                                  );
            set1=null;
            if (debugprintout!=null) debugprintout.decLevel();
            if (Clean3D.OPT_stopper_equivalences!=null) Clean3D.OPT_stopper_equivalences.stop();
            return;
        }
        // An empty set2 is treated like a missing one, so only duplicates within set1 are checked.
        if (set2==null || set2.getConfCount()==0) {
            if (debugprintout!=null) debugprintout.println("Set set2 to null. "+
                              ((set2==null) ? "Set2==null" :
                               ("set2.getConfCount="+set2.getConfCount()))
                                  );
            set2=null;
        }
        if (debugprintout!=null) {
            debugprintout.println("Set1 conformer count = "+set1.getConfCount());
            if (set2==null) {
                debugprintout.println("Set2 not given.");
            } else {
                debugprintout.println("Set2 conformer count = "+set2.getConfCount());
            }
            debugprintout.println("Energy tolerance: "+erange);
            debugprintout.println("Min RMSD: "+minRMSD);
        }
        double[] E1=null;
        double[] E2=null;
        // With erange <= 0 no energies are read, so E1 stays null and the set1 comparison below
        // falls back to index order.
        if (erange > 0) {
            E1 = set1.getEnergies();
            if (E1==null) System.err.println("WARNING: Energies not given for set1!");
            if (set2!=null) {
                E2 = set2.getEnergies();
                if (E2==null) System.err.println("WARNING: Energies not given for set2!");
            }
        }
        BitSet removed = new BitSet(set1.getConfCount());
        for (int i=0; i<set1.getConfCount(); i++) {
            if (debugprintout!=null) {
                debugprintout.printBC("Checking "+i+" in set1"+
                      ((E1==null)? "" : " E="+E1[i]));
            }
            if (set2!=null) {
                if (debugprintout!=null) {debugprintout.printB("Against items in set2");}

                for (int j=0; j<set2.getConfCount(); j++) {
                    // Energies filter the comparison only when both arrays exist; otherwise every
                    // set2 conformer is compared.
                    if (E1!=null && E2!=null) {
                        if (Math.abs(E2[j]-E1[i])>erange) {
                            continue;
                        }
                    }
                    if (debugprintout!=null) {debugprintout.println(
                                 "Checking "+j+" in set2"+
                                 ((E2==null)? "" : " E="+E2[j]));}
                    // One match in set2 is enough to remove i, so the loop stops at the first one.
                    if (isEquivalent(set1.getCoordinates(i),
                                     set2.getCoordinates(j), minRMSD)) {
                        if (debugprintout!=null) {debugprintout.printB("SAME!");}
                        removed.set(i);
                        break;
                    }
                }
            }
                
            // Within set1, i is compared only with a j that is still kept and preferred: lower or
            // equal energy when energies exist, otherwise a smaller index. Example: energies {1.0,
            // 0.5} with equivalent geometries: i=0 meets j=1 (0.5 is not above 1.0) and is
            // removed, then i=1 skips j=0 as removed and stays, so the lower-energy conformer
            // survives. With equal energies the earlier index is removed and the later one kept.
            if (!removed.get(i)) {
                if(debugprintout!=null) {debugprintout.printB("Against items in set1");}
                for (int j=0; j<set1.getConfCount(); j++) {
                    if (i==j || removed.get(j)) continue;
                    if (E1!=null && erange > 0 &&
                        Math.abs(E1[j]-E1[i])>erange) {
                        continue;
                    }
                    if (E1!=null && E1[j] > E1[i]) continue;
                    if (E1==null && j >= i) continue;
                    if (debugprintout!=null) {debugprintout.println(
                             "Checking "+j+" in set1"+
                             ((E1==null)? "" : " E="+E1[j]));}
                    if (!removed.get(i) && 
                        isEquivalent(set1.getCoordinates(i),
                                     set1.getCoordinates(j), minRMSD)) {
                        if (debugprintout!=null) {debugprintout.printB("SAME!");}
                        removed.set(i);
                        break;
                    }
                }
            }
        }

        // count non-removed entries
        int keptcount=0;
        for (int i=0; i<set1.getConfCount(); i++)
            if (!removed.get(i)) keptcount++;

        // keep only the non-removed conformers
        if (keptcount==0) {
            // When nothing is kept, set1's coordinates are cleared instead of applying an empty
            // permutation.
            set1.setCoordinates((double[][][])null);
        } else {
            // Example: 5 conformers with removed bits {1,3} give keptcount 3 and the permutation
            // {0,2,4}.
            int[] permutation = new int[keptcount];
            int pi=0;
            for (int i=0; i<set1.getConfCount(); i++)
                if (!removed.get(i)) permutation[pi++] = i;
            set1.applyConfPerm(permutation);
        }

        if(debugprintout!=null) {
            debugprintout.printBC("removeDuplicates done");
            debugprintout.println("Set1 conformer count = "+set1.getConfCount());
            if (set2==null) {
                debugprintout.println("Set2 not given.");
            } else {
                debugprintout.println("Set2 conformer count = "+set2.getConfCount());
            }
            debugprintout.decLevel();
        }
        if (Clean3D.OPT_stopper_equivalences!=null) Clean3D.OPT_stopper_equivalences.stop();
    }


    /**
     * Bit flags returned by checkSteric and combined with OR; the SOFT and HARD bits come from the
     * looser and stricter thresholds there, and FLAWED is returned on its own when a distance is
     * NaN or infinite.
     */
    public final static int STERIC_FLAG_PROXIMITY_SOFT = 1;
    public final static int STERIC_FLAG_PROXIMITY_HARD = 2;
    public final static int STERIC_FLAG_BONDLENGTH_SOFT = 4;
    public final static int STERIC_FLAG_BONDLENGTH_HARD = 8;
    public final static int STERIC_FLAG_FLAWED = 16;
    /**
     * As masks, SOFTERROR is 1|4 = 5 and HARDERROR is 2|8 = 10.
     */
    public final static int STERIC_FLAG_SOFTERROR = STERIC_FLAG_PROXIMITY_SOFT | STERIC_FLAG_BONDLENGTH_SOFT;
    public final static int STERIC_FLAG_HARDERROR = STERIC_FLAG_PROXIMITY_HARD | STERIC_FLAG_BONDLENGTH_HARD;

    
    /**
     * Checks every atom pair of coord for non-bonded atoms that are too close and for bond lengths
     * far from the fragment molecule's values, and returns the OR of the flags found. When isRing
     * is true and the first pass finds only soft errors, coord is optimized in place with optTol
     * and checked once more; the result comes from that last pass. If repairedConf is non-null and
     * that second pass finds bond-length errors at atoms with more than six ctab entries, new
     * double[][] geometries are built from nearby rings and added to repairedConf when they pass a
     * check of their own. The returned flags still describe coord.
     */
    public int checkSteric(double[][] coord, Vector repairedConf, double optTol, boolean isRing, debugPrintout debugprintout, String checkcomment) {
        if (debugprintout!=null) debugprintout.printB("Steric check");
        int detectFlags = 0;
        myMolecule fm = getFragMol();

        IntVector flaggedSpsoft=null;
        IntVector flaggedSphard=null;

        boolean first=true;
        boolean again=true;
    
        // The 1,3 tables lower the non-bonded distance limit for atoms that share a neighbor.
        BitSet[] atom13goodset=getAtom13position();
        BitSet[] atom13goodsetInRing4=getAtom13positionInRing4();
        BitSet[] atom13goodsetInRing5=getAtom13positionInRing5();
        BitSet hasSoftOrHardOptError=null;
        // At most two passes: again is set only while first is true, and first is cleared in the
        // same step.
        while (again) {
            again=false;
            if (flaggedSphard!=null) {flaggedSphard.clear();}
            if (flaggedSpsoft!=null) {flaggedSpsoft.clear();}
            
            
            detectFlags=0;
            for (int i=0; i<fm.a; i++) {
                
                // True when atom i has more than six ctab entries; used only to choose the atoms
                // that start ring repair.
                boolean i_is_C_in_ring = (fm.ctab[i].length>6);
                
                for (int j=i+1; j<fm.a; j++) {
                    
                        boolean j_is_C_in_ring = (fm.ctab[j].length>6);
                    
                        
                        int flaggedhardA=-1;
                        int flaggedhardB=-1;
                        int flaggedsoftA=-1;
                        int flaggedsoftB=-1;
                        // bonds[i][j] is -1 for a pair with no bond between them.
                        boolean isbonded = (fm.bonds[i][j]!=-1);
                        double d = Math.sqrt(V.dot(V.minus(coord[i], coord[j])));
                        
                        // A NaN or infinite distance ends the check at once with only
                        // STERIC_FLAG_FLAWED, skipping the optimization, table output and repair.
                        if (Double.isInfinite(d) ||
                            Double.isNaN(d)) {
                            if (debugprintout!=null)
                                debugprintout.println("Atom-Atom distance = NaN");
                            return STERIC_FLAG_FLAWED;
                        }

                        if (!isbonded) {
                        
                            // Non-bonded atoms closer than 0.2 are a hard proximity error; they
                            // are also below every soft limit, so the soft bit is set as well.
                            if (d<0.20) {
                                detectFlags |= STERIC_FLAG_PROXIMITY_HARD;
                                flaggedhardA=i; flaggedhardB=j;
                                if (debugprintout!=null)
                                    debugprintout.println("Hard px: ("+i+"-"+j+") d="+d+" < 0.2");
                            }

                            // The soft limit starts at 2.0 and each rule below only lowers it, so
                            // the smallest value that applies wins: 1.05 for H-H, 1.8 for any pair
                            // with H or in 1,3 position, 1.5 for 1,3 pairs across a four- or
                            // five-membered ring, and 1.35 for 1,3 pairs that include H. Example:
                            // two carbons two apart in a five-membered SSSR ring go from 2.0 to
                            // 1.8 to 1.5, so d=1.6 passes while d=1.4 is a soft error.
                            double threshold_distance=2.0;
                            if (fm.anum[i]==1 && fm.anum[j]==1) threshold_distance=1.05;
                            if (threshold_distance>1.8 &&
                                (fm.anum[i]==1 || fm.anum[j]==1)) threshold_distance=1.80;

                            if (threshold_distance>1.8 && atom13goodset[i].get(j)) 
                                threshold_distance = 1.80; // "Semi-good distance"
                            // special handling for geometry in ring of 4 atoms
                            if (threshold_distance>1.5 && atom13goodsetInRing4[i].get(j)) 
                                threshold_distance =  1.5; // "Semi-good distance"
                            // special handling for geometry in ring of 5 atoms
                            if (threshold_distance>1.5 && atom13goodsetInRing5[i].get(j)) 
                                threshold_distance =  1.5;
                        
                            // special handling for hydrogens in 1,3 position

                            if (threshold_distance>1.35 && atom13goodset[i].get(j) && (fm.anum[i]==1 || fm.anum[j]==1)) 
                                threshold_distance = 1.35;
                            
                            
                            if (d < threshold_distance) {
                                detectFlags |= STERIC_FLAG_PROXIMITY_SOFT; 
                                flaggedsoftA=i; flaggedsoftB=j;
                                if (debugprintout!=null)
                                    debugprintout.println("Soft px: ("+i+"-"+j+") d="+d+" < "+threshold_distance);
                            }
                        } else {
                            // Bonded pairs use the relative error against fm.getBlen: hard when
                            // above 4 or below -0.75 or when d<0.25, and soft when above 0.35 or
                            // below -0.20. Example: a desired length of 1.54 and d=2.2 give an
                            // error of 0.43, soft only, while d=0.3 gives -0.81, both hard and
                            // soft.
                            boolean err=false;
                            double desd = fm.getBlen(i,j);
                            double error = (d-desd)/desd;

                            if (error > 4. || error < -0.75 || d<0.25) {
                                detectFlags |= STERIC_FLAG_BONDLENGTH_HARD; 
                                flaggedhardA=i; flaggedhardB=j;
                                err=true;
                                if (debugprintout!=null)
                                    debugprintout.println("Hard bl: ("+i+"-"+j+") d="+d+" des="+desd+" deserr="+error);
                            }
                            if (error > 0.35 || error < -0.20) {
                                detectFlags |= STERIC_FLAG_BONDLENGTH_SOFT; 
                                flaggedsoftA=i; flaggedsoftB=j;
                                if (debugprintout!=null) {

                                    // For debug output only: the Dreiding desired length is
                                    // printed next to the fragment molecule's value.
                                    double drleno = getDreiding().getDesiredBondLength(i,j);
                                    debugprintout.println("Soft bl: ("+i+"-"+j+") d="+d+" des="+desd+" deserr="+error+" drlen="+drleno);
                                }
                                err=true;
                            }
                            // after the first optimization remember ring atoms with bond length errors
                            if (!first && repairedConf!=null) {
                                if (err) {
                                    if (i_is_C_in_ring) {
                                        if (hasSoftOrHardOptError==null)
                                            hasSoftOrHardOptError = new BitSet();
                                        hasSoftOrHardOptError.set(i);
                                    }
                                }
                                if (err) {
                                    if (j_is_C_in_ring) {
                                        if (hasSoftOrHardOptError==null)
                                            hasSoftOrHardOptError = new BitSet();
                                        hasSoftOrHardOptError.set(j);
                                    }
                                }
                            }
                        }
                        
                        // collect flagged atoms for the debug printout
                        if (debugprintout!=null) {
                            if (flaggedsoftA!=-1) {
                                if (flaggedSpsoft==null) {
                                    flaggedSpsoft = new IntVector(fm.a);
                                }
                                flaggedSpsoft.add(flaggedsoftA);
                                if (flaggedsoftB!=-1)
                                    flaggedSpsoft.add(flaggedsoftB);
                            }
                            if (flaggedhardA!=-1) {
                                if (flaggedSphard==null) {
                                    flaggedSphard = new IntVector(fm.a);
                                }
                                flaggedSphard.add(flaggedhardA);
                                
                                if (flaggedhardB!=-1) {flaggedSphard.add(flaggedsoftB);}
                            }
                        }
                }
            }
            // Debug output forms a table: a header row on the first pass, then one row per pass
            // with the drawing and the names of the soft and hard errors.
            if (debugprintout!=null) {
                Object placeAnimation=null;
                String htmlc=null;
                if (first) {
                    debugprintout.Tstart();
                    debugprintout.Trow();
                    debugprintout.TprintBC("Structure");
                    debugprintout.TprintBC("Soft errors");
                    debugprintout.TprintBC("Hard errors");
                    if (checkcomment!=null) debugprintout.Tprint("");
                    htmlc="Structure";
                } else {
                    htmlc="After opt";
                }

               
                debugprintout.Trow();
                debugprintout.print("<TD>");
                if (detectFlags==0) {
                    fm.place3DApplet(htmlc, coord);
                } else {
                    fm.place3DApplets(htmlc+" (softs/hards)",
                                    new double[][][]{coord,coord},
                                      new String[]{U.sel((flaggedSpsoft==null) ? null : flaggedSpsoft.get()),
                                                   (flaggedSphard==null) ? null : U.sel(flaggedSphard.get())
                                      });
                }
                debugprintout.print("</TD>");
                
                String s = "";
                if ((detectFlags&STERIC_FLAG_BONDLENGTH_SOFT)!=0) s+= "BLEN ";
                debugprintout.Tprint(s+
                                     (((detectFlags&STERIC_FLAG_PROXIMITY_SOFT)!=0) ?
                                      "PROXIMITY" : "-"));
                s = "";
                if ((detectFlags&STERIC_FLAG_BONDLENGTH_HARD)!=0) s+= "BLEN ";
                debugprintout.Tprint(s+
                                     (((detectFlags&STERIC_FLAG_PROXIMITY_HARD)!=0) ?
                                      "PROXIMITY" : "-"));
            
                if (checkcomment!=null) debugprintout.Tprint(checkcomment);
            }
            
            // only soft errors: optimize once and check again
            if (first && isRing && (detectFlags&STERIC_FLAG_SOFTERROR)!=0 &&
                (detectFlags&~STERIC_FLAG_SOFTERROR)==0) {
                // Reached only on the first pass of a ring check whose flags hold soft bits and
                // nothing else; the optimization changes the caller's coord before the second
                // pass.
                first=false;
                again=true;
                if (debugprintout!=null) { debugprintout.print("<TD>"); }
                optimizeDreiding(coord, optTol);
                if (debugprintout!=null) { debugprintout.print("</TD>"); }
            }
        }
        if (debugprintout!=null) {
            debugprintout.Tstop();
        }

        if (hasSoftOrHardOptError!=null) {
            if (debugprintout!=null) debugprintout.incLevel("Do ferrocene hack");
            int[] badAtoms = U.collectSets(hasSoftOrHardOptError);
            BitSet badRings = new BitSet();
            if (debugprintout!=null) {debugprintout.println("Centers:"); debugprintout.printVector(badAtoms);}
            
            // Rings are chosen through the flagged atoms' neighbors: each SSSR ring of more than
            // three atoms that contains such a neighbor is marked once.
            int ctab[][] = getFragMol().ctab;
            int rings[][] = getFragMol().SSSR;
            for (int a=0; a<badAtoms.length; a++) {
                for (int j=0; j<ctab[badAtoms[a]].length; j++) {
                    int i=ctab[badAtoms[a]][j];
                    for (int ri=0; ri<rings.length; ri++) {
                        if (rings[ri].length>3 &&
                            U.contains(rings[ri], i))
                            badRings.set(ri);
                    }
                }
            }
            int[] brv = U.collectSets(badRings);
            
            if (debugprintout!=null) {debugprintout.println("Ringv:"); debugprintout.printVector(brv);}
            
            Vector confset = new Vector();
            // For each marked ring, cfc becomes the centroid, the sum of the member positions
            // divided by the ring size.
            for (int ri=0; ri<brv.length; ri++) {
                // ring center
                double[] cfc = new double[3];
                int[] ring = rings[brv[ri]];
                for (int i=0; i<ring.length; i++)
                    cfc = V.plus(cfc, coord[ring[i]]);
                cfc = V.dot(1./ring.length, cfc);
                // halfring is n/2 rounded up: 3 for rings of 5 or 6 atoms, 4 for 7.
                int halfring = ((ring.length+1)/2);
                // One candidate per starting position r, so a ring of n atoms gives n starting
                // geometries, each yielding up to two conformers.
                for (int r=0; r<ring.length; r++) {
                    double cfc2[][] = U.clone(coord);
                    // sav keeps the pre-move position rows of the half starting at r, in reverse
                    // order: sav[k] is the row of ring[(r+halfring-1-k)%n]. Both assignments in
                    // each iteration apply that same rule from opposite ends.
                    double sav[][] = new double[halfring][];
                    for (int i=0; i<halfring; i++) {
                        int rx = ring[(r+i)%ring.length];
                        sav[i] = cfc2[ring[(r+halfring-i-1)%ring.length]];
                        sav[halfring-i-1] = cfc2[rx];
                    }
                    // mirror half of the ring through its center
                    for (int i=0; i<halfring; i++) {
                        // Each atom of the half is placed at cfc + 2·(cfc − p), with p taken from
                        // sav, which reflects p through the centroid and doubles its distance from
                        // it. Rows are replaced rather than modified, so sav still holds the
                        // original positions while the loop runs. Example: for a 5-ring with r=0,
                        // ring[0], ring[1] and ring[2] take positions derived from the old
                        // ring[2], ring[1] and ring[0].
                        cfc2[ring[(r+i)%ring.length]] = 
                            V.plus(cfc,
                                   V.dot(2.,
                                         V.minus(cfc,sav[i])));
                    }
                    if (debugprintout!=null) 
                        getFragMol().place3DApplet("Ring "+brv[ri]+" v"+r, cfc2);

                    // Two variants: cfc3 is only optimized, while cfc2 first goes through 100 MD
                    // steps at temperature 300 and is then optimized; both use a tolerance of
                    // 1e-2.
                    double cfc3[][] = U.clone(cfc2);
                    optimizeDreiding(cfc3, 1e-2);

                    if (debugprintout!=null) {
                        getFragMol().place3DApplet("OPT0",cfc3);
                    }
                    
                    this.runControlledMD(cfc2, 100, 300);
                    
                    if (debugprintout!=null) {
                        getFragMol().place3DApplet("MD",cfc2);
                    }

                    optimizeDreiding(cfc2, 1e-2);

                    if (debugprintout!=null) {
                        getFragMol().place3DApplet("OPT",cfc2);
                    }
                    
                    // Each variant is checked again as a ring with no repair list, so the nested
                    // call cannot start another repair, though it may optimize the array once more
                    // in place before it is stored. Only variants with no flags are added.
                    if (checkSteric(cfc2, null, 1.0e-2, true, debugprintout, "comment?")==0)
                        repairedConf.add(cfc2);
                    if (checkSteric(cfc3, null, 1.0e-2, true, debugprintout, "comment?")==0)
                        repairedConf.add(cfc3);
                }
            }
            if (debugprintout!=null) {debugprintout.decLevel();}
            
        }
        return detectFlags; 
    }
}
