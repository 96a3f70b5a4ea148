/*
 * Builds 3D coordinates for a molecule by running the commands of a FuseCommandSequence in order.
 * The first command places two bonded atoms. Each atom-to-fragment command then generates
 * candidate positions for one more atom and scores them by Dreiding energy, stereo checks and a
 * ring-closure look-ahead. It keeps a limited, interleaved set of conformers, optionally optimizes
 * them, and merges them into a FragmentStore that later commands extend. makeCoords2 is the entry
 * point, and its result code and last coordinate and energy tables are kept in fields read by the
 * Multiconformer getters. CleanParams sets how many conformers each step keeps, CleanPreferences
 * yields a rising series of such counts, and DirectFragmentBuildCommand drives one builder through
 * that series, retrying with more conformers after a failure.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.CleanCheck;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.Multiconformer;
import beldetia.marvin.modelling.struc.StereoCriteriaList;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.struc.myMoleculeConstants;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modules.Clean3D;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.modules.Optimization;
import beldetia.struc.Molecule;

/**
 * One builder is tied to one molecule and keeps its fuse command sequence across calls, so
 * repeated makeCoords2 calls with different CleanParams reuse it while each call starts from a new
 * FragmentStore. Through Multiconformer the conformer set is read-only: the getters expose the
 * tables of the last successful build and every mutator throws.
 */
public class FuseBuilder implements Multiconformer {

	//************************************
	// All globals
	//************************************
	
	myMolecule mol = null;
	/**
	 * Set in the constructor from CleanArgs; makeCoords2_0 declares its own local debug that
	 * shadows this field and is reassigned whenever the tracer changes detail level or task.
	 */
	debugPrintout debug = null;

	/**
	 * The three outcomes of makeCoords2 and makeCoords2_0; invokeBuild_0 maps them to the command
	 * states STATE_SUCCES, STATE_FAIL and STATE_CANCEL.
	 */
	public final static int MAKECOORDS_OK = 1;
	public final static int MAKECOORDS_FAILED = 2;
	public final static int MAKECOORDS_CANCELLED = 3;

	/**
	 * Holds 0, which none of the result constants uses, until the first build returns; makeCoords2
	 * resets it to 0 on entry and sets it to the returned code before returning, so after a call
	 * it equals that call's result. invokeBuild_0 tests for the 0 to tell whether this builder has
	 * run before.
	 */
	int lastResult = 0;
	/**
	 * Indexed as [conformer][atom][axis]; replaced from the FragmentStore only at the end of a
	 * successful multi-atom build, set to null for an empty molecule and to one zero-filled
	 * conformer for a single atom.
	 */
	double lastCoords[][][] = null; // Last coordinates
	/**
	 * One energy per conformer, parallel to lastCoords; for a single atom it is one value of 0.
	 */
	double lastEnergy[] = null; // Energies for last coordinates
	
	/**
	 * Reset at the start of every makeCoords2_0 run and set when, at any atom-fuse step, the
	 * energy-window count passed the step's multiplicity; invokeBuild_0 only reruns a builder
	 * whose last run set it. Runs on zero or one atom leave it unchanged.
	 */
	private boolean maxConfCountReached = false;
	/**
	 * Once setOverridenOptimizationLimit has been called the override stays on for the life of the
	 * builder and replaces every limit picked from CleanArgs.OPT_LIMITS_VALUES.
	 */
	private boolean overrideOptimizationLimit = false;
	private double overridenOptimizationLimit = -1;

	/**
	 * Built by the first makeCoords2_0 call and reused unchanged by every later call on this
	 * builder.
	 */
	FuseCommandSequence seq = null;

	/**
	 * DirectFragmentBuildCommand calls this with 0.01 before each build.
	 */
	public void setOverridenOptimizationLimit(double newoverride) {
	    overrideOptimizationLimit = true;
	    overridenOptimizationLimit = newoverride;
	}
	    
	/**
	 * These getters return the stored arrays themselves, so a caller that writes into them changes
	 * the builder's tables; after a build on an empty molecule both tables are null.
	 */
	public double[] getEnergies() {
		return lastEnergy;
	}

	public double[][][] getCoordinates() {
		return lastCoords;
	}

	/**
	 * An index outside 0 to getConfCount()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public double[][] getCoordinates(int confno) {
		return lastCoords[confno];
	}
	
	//********************************************
	//
	// Interface to Multiconformer
	//
	//********************************************

	/**
	 * Remove conformer (not allowed)
	 */
	public void removeConformer(int n) {
		// Conformers come only from makeCoords2, so this and the other Multiconformer mutators
		// below refuse with UnsupportedOperationException.
		throw new UnsupportedOperationException("RemoveCoordinates() not allowed.");		
	}

	/**
	 * Set coordinates (not allowed)
	 */
	public void setCoordinates(double[][][] coords) {
		throw new UnsupportedOperationException("setCoordinates() not allowed.");		
	}
	
	/**
	 * Set energies (not allowed)
	 */
	public void setEnergies(double[] e) {
		throw new UnsupportedOperationException("setEnergies() not allowed.");		
	}

	/**
	 * Apply conformer permutation (not allowed)
	 */
	public void applyConfPerm(int[] perm) {
		throw new UnsupportedOperationException("applyConfPerm() not allowed.");		
	}

	public int getAtomCount() {
		return mol.a;
	}

	public int getConfCount() {
		return lastCoords.length;
	}

	/**
	 * Constructor
	 */
	public FuseBuilder(myMolecule mol) {
		// Only stores the molecule and the debug channel; nothing is built until makeCoords2 runs.
		this.mol = mol;
		debug = CleanArgs.getDebug();
	}

	/**
	 * Return the last result code
	 */
	public int getLastResult() {
		return lastResult;
	}

	//*************************************************************************
	//
	// MAIN METHOD: MAKECOORDS CALCULATION
	//
	//*************************************************************************
	
	/**
	 * The Makecoords main method
	 * @param buildParams :  If not null, record the build parameters into this object
	 * @param OPT :  CleanParams set to use
	 * @param confFile :  If not null, all conformers are written to this file
	 * @param monitor :  If not null, update this ProgressMonitor
	 * @param doConfAnal If false, only one conformer is kept at the last fuse step;
	 *					it also selects the optimization limit of the last step
	 * @return MAKECOORDS_OK if building was successful,
	 *			MAKECOORDS_CANCELLED if cancelled,
	 *			MAKECOORDS_FAILED otherwise
	 */
	public int makeCoords2(CleanCheck.BuildParamLog buildParams, CleanParams OPT,
			String confFile, ProgressMonitor monitor, boolean doConfAnal) {
		int result;
		
		// The optional timing stopper brackets all three branches; makeCoords2_0 returns to this
		// method on every return path, so stop is reached for cancelled and failed builds as well.
		if(Clean3D.OPT_stopper_Fusebuilder_makecoords != null) {
			Clean3D.OPT_stopper_Fusebuilder_makecoords.start();
		}
		
		lastResult = 0;
		
		//**************************************************
		// No atom: success but no conformers
		//**************************************************
		if(mol.a == 0) {
			// With mol.a at 0 the build counts as successful with no conformers, and both result
			// tables become null.
			if(CleanArgs.doVerbose()) CleanArgs.verbose("Empty structure");
			lastResult = MAKECOORDS_OK;
			lastCoords = null;
			lastEnergy = null;
			result = MAKECOORDS_OK;
		}

		//**************************************************
		// One atom only: shortcut it.
		//**************************************************
		else if(mol.a == 1) {
			// With mol.a at 1 the single atom is put at the origin and one conformer of one zero
			// coordinate with energy 0 is reported, without constructing the fuse sequence or a
			// store.
			if(CleanArgs.doVerbose()) CleanArgs.verbose("One-atom structure");
			mol.coord[0][0] = 0;
			mol.coord[0][1] = 0;
			mol.coord[0][2] = 0;
			lastResult = MAKECOORDS_OK;
			lastCoords = new double[1][1][3];
			lastEnergy = new double[1];
			result = MAKECOORDS_OK;
		}

		//************************************************
		// More than one atom: real building procedure
		//************************************************
		else {
			// Two or more atoms take the full fuse procedure; its result is copied into lastResult
			// here as well.
			if(CleanArgs.doVerbose()) CleanArgs.verboseInc("Entering method makeCoords2_0()");
			
			result = makeCoords2_0(buildParams, OPT, confFile, monitor, doConfAnal);
			if(CleanArgs.doVerbose()) CleanArgs.verboseDec("Method makeCoords2_0() returned with "+result);

			lastResult = result;
		}
		
		//************************************************
		// Return with the result.
		//************************************************
		if(Clean3D.OPT_stopper_Fusebuilder_makecoords != null) {
			Clean3D.OPT_stopper_Fusebuilder_makecoords.stop();
		}
		
		return result;
	}
	
	/**
	 * The Makecoords building procedure
	 */
	int makeCoords2_0(CleanCheck.BuildParamLog buildParams, CleanParams OPT, String confFile,
			ProgressMonitor monitor, boolean doConfAnal) {
		// This local shadows the field; inside atom-fuse steps it is reassigned from CleanArgs
		// whenever CleanArgs.cltracer changes detail or task, so printing follows the tracer's
		// current node.
		debugPrintout debug = CleanArgs.getDebug();

		//************************************************
		// Returns:
		// MAKECOORDS_OK : coordinates and energies are valid.
		// MAKECOORDS_FAILED : building has failed.
		// MAKECOORDS_CANCELLED : building was cancelled.
		//*************************************************
		maxConfCountReached = false;
		
		//*************************************************
		// Check for cancel.
		//*************************************************
		if(CleanArgs.cleanCanceller != null &&
				CleanArgs.cleanCanceller.isCancelled()) {
			// Cancellation is polled here and at many later points; each exit sets lastResult
			// first. lastCoords and lastEnergy are not touched on such an exit, so the getters
			// still return the previous build's tables.
			lastResult = MAKECOORDS_CANCELLED;
			return MAKECOORDS_CANCELLED;
		}
		
		//****************************************************************
		// Print out parameters
		//****************************************************************
		if(debug != null && debug.getWillPrint()) {
			debug.incLevel("Parameters");
			OPT.printout(debug);
			debug.decLevel();
			
			debug.println("doConfAnal="+doConfAnal);
		}
		
		//****************************************************************
		// Construct the FuseCommandSequence; or reuse it
		// if already constructed
		//*****************************************************************
		if(seq == null) {
		    if(CleanArgs.doVerbose()) CleanArgs.verbose("Construct FuseCommandSequence");
		    seq = new FuseCommandSequence(mol, debug, 3);
		}
		
		if(debug != null && debug.getWillPrint()) {
			debug.incLevel("Given molecule");
			mol.printout(debug);
			debug.decLevel();

			debug.incLevel("Generated sequence:");
			seq.printout(debug);
			debug.decLevel();
		}
	
		//************************************************
		// Check for cancel.
		//************************************************
		if(CleanArgs.cleanCanceller != null &&
				CleanArgs.cleanCanceller.isCancelled()) {
			lastResult = MAKECOORDS_CANCELLED;
			return MAKECOORDS_CANCELLED;
		}
		
		//***************************************************
		// Construct FragmentStore with the given n parameter.
		//***************************************************
		if(CleanArgs.doVerbose()) CleanArgs.verbose("Construct FragmentStore for "+OPT.OPT_CP_FRAGMULTI_MAX);
		// A new store on every call, sized by OPT_CP_FRAGMULTI_MAX, so each parameter iteration
		// builds from scratch while reusing only seq.
		FragmentStore store = new FragmentStore(seq, OPT.OPT_CP_FRAGMULTI_MAX);
		
		if(debug != null && debug.getWillPrint()) {
			debug.printBC("Start fusing");
		}

		//***************************************************
		// Start fusing 
		//***************************************************
		if(CleanArgs.doVerbose()) CleanArgs.verbose("Start fusing");
		// The monitor counts fuse commands: it is initialised with seq.cmds and advanced to fcno+1
		// after each command.
		if(monitor != null) {
		    monitor.init(seq.cmds);
		    monitor.set(0);
		}
		// With OPT_DEBUG_SKIPBUILD set no fuse command runs, and the code goes straight to the
		// bond check and result copy on the store as constructed.
		if(Clean3D.OPT_DEBUG_SKIPBUILD == false) {
			// Commands run strictly in order. Each atom-fuse step places its atom against
			// fragments already in the store, and the merge at the end of the step is what those
			// later steps read through the store.
			for(int fcno = 0; fcno < seq.cmds; fcno++) {
				if(CleanArgs.doVerbose()) CleanArgs.verbose("Fuse step "+fcno);

				String fcbarfaid = "";
				long fcbstarttime, fcbendtime, fcbtime;
				fcbstarttime = System.currentTimeMillis();
				
				//*********************************************
				// Check for cancel.
				//**********************************************
				if(CleanArgs.cleanCanceller != null &&
						CleanArgs.cleanCanceller.isCancelled()) {
					lastResult = MAKECOORDS_CANCELLED;
					return MAKECOORDS_CANCELLED;
				}
			
				//----------------------------------------------
				// Debug: step
				//----------------------------------------------
				if(debug != null && debug.getWillPrint()) {
					debug.printHR();
				}
				
				//----------------------------------------------
				// Fuse two atoms (first step)
				//----------------------------------------------
				if(seq.OP_Type[fcno] == -1) {
					// Writes conformer 0 of the store with the first two atoms, which the later
					// atom-fuse steps extend.
					doAtomAtomFusingStep(seq, store, debug, fcno);
					
					// buildParams is an optional report log; every call into it is guarded, so a
					// null log changes nothing in the build itself.
					if(buildParams != null) buildParams.initFromFragmentStore(fcno, store);
				}
				
				//----------------------------------------------
				// Fuse an atom to a generated fragment
				//----------------------------------------------
				if(seq.OP_Type[fcno] == -2) {
					int fragsrcatomno, fragdestatomno;

					//
					// Select atoms
					//
					fragsrcatomno = seq.OP1_Ref[fcno];
					fragdestatomno = seq.OP2_Ref[fcno];

					//********************************************************************
					// ENTER CHEMICAL CLEAN: select atoms, intialize control structures
					//********************************************************************
					int nodeID = 0;
					// nodeID is taken before incDetail so that the failure exits and the normal
					// end of this step can return the tracer to it with decDetail.
					if(CleanArgs.cltracer != null) {
						nodeID = CleanArgs.cltracer.getNodeID();
						
						CleanArgs.cltracer.incDetail(5, fcno);
						debug = CleanArgs.getDebug();							
					}
					if(debug != null && debug.getWillPrint()) {
						debug.println("Fuse atom "+fragsrcatomno);
						debug.println("To fragment "+fragdestatomno);
						debug.printHR();
						debug.println("<CENTER><B>Initialization</B></CENTER>");
					}

					//********************************************************************
					// Start atom placement:
					//
					// 1. Generate wishlists.
					//********************************************************************
					if(debug != null && debug.getWillPrint()) {
						debug.incLevel("Generate wishlists info");
					}
	
					// The wish list is built from the molecule, the two atoms and the current
					// store; the fuse store, the grouping, triangulation, RICT and RMSD steps
					// below all read it.
					WishList wishlist = new WishList(mol, fragsrcatomno, fragdestatomno, store, debug);
					wishlist.saveParticipants();
					if(debug != null && debug.getWillPrint()) {
						debug.decLevel();
					}

					//----------------------------------------
					// Counters for debug statistics
					//----------------------------------------
					int RICTfinalCount = 0;
					// Counters for the step summary printed at the end of the step; they do not
					// influence selection.
					int NEWDfinalCount = 0;
					int OPTfinalCount = 0;
					
					if(debug != null && debug.getWillPrint()) {
						debug.incLevel("Whistlist generated:");
						wishlist.printout();
						debug.decLevel();
					}
	
					//--------------------------------------------
					// Check for cancel
					//--------------------------------------------
					if(CleanArgs.cleanCanceller != null &&
							CleanArgs.cleanCanceller.isCancelled()) {
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}

					//*********************************************************
					// Create a FragmentAtomFuseStore
					//*********************************************************
					FragmentAtomFuseStore fafusestore = new FragmentAtomFuseStore(store, seq,
					                wishlist, fragsrcatomno, fragdestatomno,
									store.multi*12);
					
					//
					// Look for H in 2H or 3H hack
					//
					boolean hin2 = false;
					boolean hin3 = false;
					if(debug != null) { debug.incLevel("Look for Hin2/3 hack"); }
					// Applies only when the added atom has atomic number 1 and one neighbour
					// fAtom. It counts fAtom's neighbours that also have atomic number 1 and one
					// neighbour and whose bond descriptor has bit 0 set, the added atom included
					// when its own bond qualifies. hin2 is set for exactly two, hin3 for three
					// when fAtom has four neighbours; for example fAtom with three such hydrogens
					// and one other neighbour gives hin3. Both flags go to initStore.
					if(mol.anum[fragsrcatomno] == 1 && mol.ctab[fragsrcatomno].length == 1) {
						if(debug != null) debug.println("This is an H atom with 1 neighbor");
						int ahcount = 0;
						int fAtom = mol.ctab[fragsrcatomno][0];
						for(int atomNeigh=0; atomNeigh<mol.ctab[fAtom].length; atomNeigh++) {
							if(mol.anum[mol.ctab[fAtom][atomNeigh]] == 1 &&
									mol.ctab[mol.ctab[fAtom][atomNeigh]].length == 1 &&
									(mol.bdesc[mol.blist[fAtom][atomNeigh]] & 1) != 0) {
								ahcount++;
							}
						}
						if(debug != null) debug.println("Hcount="+ahcount);
						
						if(ahcount == 2) hin2 = true;
						if(ahcount == 3 && mol.ctab[fAtom].length == 4) hin3 = true;
					}
					if(debug != null) { debug.decLevel(); }
	

					//*********************************************************
					// Init with coordinates of the fragments
					//*********************************************************
					fafusestore.initStore(hin2, hin3);
					
					//*********************************************************
					// Group items by targets (ring close steps only)
					//*********************************************************
					if(seq.OP_Flags[fcno] == 3) {
						// Check if there is any small ring
						boolean hassmallring = false;
						// Grouping by target runs only at ring-close steps (flag 3) and is skipped
						// when the added atom lies in any SSSR ring with fewer than 5 atoms, that
						// is a 3- or 4-membered ring.
						for(int ringno=0; ringno<seq.mol.atomToRing[fragsrcatomno].length; ringno++) {
							if(seq.mol.SSSR[seq.mol.atomToRing[fragsrcatomno][ringno]].length < 5) {
								hassmallring = true;
							}
						}
						
						// No small ring: do the grouping
						if(hassmallring == false) {
							if(debug != null && debug.getWillPrint()) {
								debug.incLevel("Make wish group:");
							}
							
							wishlist.groupByTarget(debug, fafusestore);
							
							if(debug != null && debug.getWillPrint()) {
								debug.decLevel();
								
								debug.incLevel("Wishlist after");
								wishlist.printout();
								debug.decLevel();
							}
						}
					}
					
					//********************************************************************
					// ROUND I: TRIANGULATION ENTRY
					//
					// 1. do triangulation and in-space placement
					// 2. check for ready
					//********************************************************************
					if(CleanArgs.cltracer != null) {
						// The tracer moves to task 6 for the placement rounds, and debug is
						// fetched again after the task change so the following output follows the
						// tracer.
						CleanArgs.cltracer.changeTaskID(6);
						debug = CleanArgs.cltracer.getDebug();
					}
					if(debug != null && debug.getWillPrint()) {
						debug.printHR();
						debug.println("<CENTER><B>Start atom placement</B></CENTER>");
						debug.printBC("ROUND I: triangulations (and in-space place)"); 

						debug.Tstart();
						debug.Trow();
						debug.TprintBC("#");
						debug.TprintBC("Conf");
						debug.TprintBC("Ready");
						debug.TprintBC("Optreq");
						debug.TprintBC("Fin.");
					}					
					for(int faino=0; faino<fafusestore.getSize(); faino++) {
						//----------------------------------------
						// Check for cancel
						//----------------------------------------
						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}

						if(debug != null && debug.getWillPrint()) {
							debug.Trow();
						}
					
						//****************************************
						// Get fuse item
						//****************************************
						FragmentAtomFuseItem faeli = fafusestore.get(faino);
						
						//****************************************
						// DEBUG: Number in table
						//****************************************
						if(debug != null && debug.getWillPrint()) {
							debug.TprintBC(""+faino);
							debug.print("<TD><CENTER>");
							debug.incLevel(""+faeli.confNo);
							debug.print("</CENTER></TD>");
						}

						//****************************************
						// Try Triangulation
						//****************************************
						if(debug != null && debug.getWillPrint()) {
							debug.println("<CENTER><B>Start triangulation</B></CENTER>");
						}
						
						//-------------------------------------------
						// TRIANGULATION
						//-------------------------------------------
						faeli.doTriangulation(wishlist, fafusestore, debug);
						
						//-------------------------------------------
						// IN-SPACE PLACEMENT: place residuals
						//-------------------------------------------
						faeli.doInSpacePlacement(fafusestore, wishlist, debug);
	
						if(debug != null && debug.getWillPrint()) {
							debug.decLevel();
						}
						
						//****************************************
						// Get ready flag
						//****************************************
						if(debug != null && debug.getWillPrint()) {
							debug.TprintC(""+faeli.getReady());
						}
						
						if(faeli.getReady()) {
							if(debug != null && debug.getWillPrint()) {
								debug.TprintBC(""+fafusestore.getLastFinal().isOptRequired());
							}
								
							//------------------------
							// DEBUG: finalized
							//------------------------
							FragmentAtomFinalItem ffi = fafusestore.getLastFinal();
							if(debug != null && debug.getWillPrint()) {
								debug.print("<TD><CENTER>");
							}

							if(debug != null && debug.getWillPrint()) {
								debug.incLevel(""+(fafusestore.getFinalSize()-1));
							}
							if(debug != null && debug.getWillPrint()) {
								ffi.printout(debug);
							}
							if(debug != null && debug.getWillPrint()) {
								debug.decLevel();
							}
							if(debug != null && debug.getWillPrint()) {
								debug.print("</CENTER></TD>");
							}
									
							//-----------------------------------------
							// MERGE TO REPORT GENERATOR: we merge
							// only final items
							//-----------------------------------------
							if(buildParams != null) {
								buildParams.mergeAtomPlaceTriangFinalization(fcno, faeli.confNo, fafusestore.getFinalSize()-1);
							}
						} else {
							if(debug != null && debug.getWillPrint()) {
								debug.TprintBC("");
							}
							if(debug != null && debug.getWillPrint()) {
								debug.TprintBC("");
							}
						}
					} // Loop for fafusestore.getSize()
					
	                if(debug != null && debug.getWillPrint()) {
	                    debug.Tstop();
	                }
					
					//********************************************************************
					// ROUND II: do IN-SPACE PLACEMENTs (+/-mres).
					//********************************************************************
					if(debug != null && debug.getWillPrint()) {
						debug.printBC("ROUND II: Place +/- mres in space"); 
					}
					for(int faino=0; faino<fafusestore.getSize(); faino++) {
						FragmentAtomFuseItem faeli = fafusestore.get(faino);
						if(faeli.getReady() == false) {
							if(debug != null && debug.getWillPrint()) {
								debug.incLevel("Step: "+faino);
							}
							faeli.placeMresInSpace(fafusestore, debug);
							if(debug != null && debug.getWillPrint()) {
								debug.decLevel();
							}
						}
					}

					//********************************************************************
					// ROUND II-2: try to finalize the ones not ready by RICT
					//********************************************************************
					if(debug != null && debug.getWillPrint()) {
						debug.printBC("ROUND II-2: try RICT finalization"); 
					}

					if(debug != null && debug.getWillPrint()) {
						debug.printB("Create list");
					}

					// Create a new list and fill it by RMSD values
					FragmentAtomFuseItem.RICTdescList rdlist = new FragmentAtomFuseItem.RICTdescList(fafusestore);
					// RICT candidates are tried in the order sortByRMSD leaves, and only the first
					// rdlist.valids rows are visited.
					rdlist.fillRMSDs(fafusestore, wishlist, store);
					rdlist.sortByRMSD();
					
					if(debug != null && debug.getWillPrint()) {
						debug.incLevel("RICT list");
						rdlist.printout(debug);
						debug.decLevel();
					}
					if(debug != null && debug.getWillPrint()) {
						debug.incLevel("RICT list after clip");
						rdlist.printout(debug);
						debug.decLevel();
					}
					
					//----------------------------------------------
					// DEBUG: print RICT list info
					//----------------------------------------------
					if(debug != null && debug.getWillPrint()) {
						debug.printBC("ROUND II-2: try RICT finalization");
						
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("A#");
						debug.TprintBC("Conf");
						debug.TprintBC("Success");
					}
					
					//******************************************
					// Run though valids
					//******************************************
					for(int rdlno=0; rdlno<rdlist.valids; rdlno++) {
						//----------------------------------
						// Check for cancel
						//----------------------------------
						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						//----------------------------------
						// Get atom info
						//----------------------------------
						int atomino = rdlist.it[rdlno].a;
						FragmentAtomFuseItem faeli = fafusestore.get(atomino);
						
						if(faeli.getReady() == false) {

							//-----------------------------------------
							// DEBUG: print to user which item is tried
							//-----------------------------------------
							if(debug != null && debug.getWillPrint()) {
							    debug.Trow();
							    debug.TprintBC(""+atomino);
							    debug.TprintBC(""+faeli.confNo);
							    debug.print("<TD><CENTER>");
							    debug.incLevel("xxxx");
							}
	
							//-----------------------------------------
							// Do RICT
							//-----------------------------------------
							int steps = faeli.doRICT(seq, store, fafusestore, wishlist, debug);
							// The step count from doRICT is stored in the list row, which the log
							// receives with the item when the RICT made it ready.
							rdlist.it[rdlno].steps = steps;

							//-----------------------------------------
							// DEBUG: print to user
							//-----------------------------------------
							if(debug != null && debug.getWillPrint()) {
								debug.decLevel(""+(faeli.getReady() ? ("in "+steps) : "-"));
								debug.print("</CENTER></TD>");
							}

							//-----------------------------------------
							// Debug stat: RICTs
							//-----------------------------------------
							if(faeli.getReady()) {
								RICTfinalCount++;
							}
							
							//-----------------------------------------
							// MERGE 
							//-----------------------------------------
							if(faeli.getReady() && buildParams != null) {
								buildParams.mergeAtomRICTFinalization(fcno, faeli.confNo, fafusestore.getFinalSize()-1, rdlist.it[rdlno]);
							}
						}
					}  // OVER RICTDESC LIST ROWS
					
					if(debug != null && debug.getWillPrint()) {
					    debug.Tstop();
					}

					if(debug != null && debug.getWillPrint()) {
						debug.incLevel("RICT list after RICTS");
						rdlist.printout(debug);
						debug.decLevel();
					}

					//-----------------------------------------------
					// Check on the final items; if there is no
					// final item, clean failed!
					//-----------------------------------------------
					if(fafusestore.getFinalSize() == 0) {
						// With no final item from any of the rounds the atom cannot be placed, and
						// the whole build fails, not just this step.
						if(CleanArgs.cltracer != null) {
							CleanArgs.cltracer.reportError(5, "Makecoords failed");

							CleanArgs.cltracer.decDetail(nodeID);
							debug = CleanArgs.getDebug();							
						}

						lastResult = MAKECOORDS_FAILED;
						return MAKECOORDS_FAILED;
					}

					if(debug != null && debug.getWillPrint()) {
						debug.println("Atom candidates placed.");
					} 

					//****************************************************
					// All atom items placed.
					// Select for BEST items, place it to
					// the FragmentStore
					//****************************************************
					if(CleanArgs.cltracer != null) {
						CleanArgs.cltracer.changeTaskID(7);
						debug = CleanArgs.getDebug();
					}
					if(debug != null && debug.getWillPrint()) { debug.printHR(); }
					if(debug != null && debug.getWillPrint()) {
						debug.printBC("Selection");

						debug.incLevel("Merged candidates");
						for(int i=0; i<fafusestore.getFinalSize(); i++) {
							debug.incLevel(i+"Merged candidate");
							fafusestore.getFinal(i).printout(debug);
							debug.decLevel();
						}
						debug.decLevel();
					
						store.writeConformersApplet(null, "State of fragment store");
						fafusestore.writeFinalConformersApplet(debug, ""+fragsrcatomno, "All merged final items");
					}					
					
					//****************************************************
					// Compute multiplicity
					//****************************************************
					int CPFM_multi=1;
					if(debug != null && debug.getWillPrint()) { debug.printB("OP flag: "+seq.OP_Flags[fcno]); }
					// CPFM_multi caps how many conformers this step keeps. Flags 1 and 4 use the
					// chain count; ring flags 2, 3 and 5 use the before-close count when the next
					// ring-close command (flag 3) is 1 to 4 commands ahead, else the ring count.
					// For example at fcno 10 a flag-3 command at 13 gives distance 3 and
					// OPT_CP_FRAGMULTI_RINGBEFORECLOSE, while one at 16, or none (-1), gives
					// OPT_CP_FRAGMULTI_RING. Any other flag keeps 1.
					switch(seq.OP_Flags[fcno]) {
					case 1:
					case 4:
						CPFM_multi = OPT.OPT_CP_FRAGMULTI_CHAIN;
						if(debug != null && debug.getWillPrint()) { debug.println("Chain multiplicity:"+CPFM_multi); }
						break;

					case 2:
					case 3:
					case 5:
						int lookaheadringclose;
						
						//--------------------------------------------
						// Look ahead for the next ring closure.
						//--------------------------------------------
						lookaheadringclose = -1;
						for(int lfcno=fcno+1; lfcno<seq.cmds; lfcno++) {
							if(seq.OP_Flags[lfcno] == 3) {
								lookaheadringclose = lfcno - fcno;
								break;
							}
						}

						//--------------------------------------------
						// Adjust multiplicity.
						//--------------------------------------------
						if(lookaheadringclose > 0 && lookaheadringclose < 5) {
							CPFM_multi = OPT.OPT_CP_FRAGMULTI_RINGBEFORECLOSE;
						} else {
							CPFM_multi = OPT.OPT_CP_FRAGMULTI_RING;
						}
						
						if(debug != null && debug.getWillPrint()) { debug.println("Ring multiplicity:"+CPFM_multi+" Next ring close: "+lookaheadringclose); }

						break;
					default:
						break;
					}
					
					// Outside ring steps these arrays stay null and lookaheadringclosepref stays
					// 0, so the ring-fit scoring in the selection table is skipped for chain
					// steps.
					int lookaheadringclosepref = 0;
					int rcount = 0;
					int lookaheadringclosea[] = null; // Ring atom where the walk reaches a placed atom
					double lookaheadringclosed[] = null; // Preferred distance
					double lookaheadringclosemin[] = null; // Minimal distance
					double lookaheadringclosemax[] = null; // Maximal distance

					//***************
					// Look ahead to ring closure
					//***************
					if(	seq.OP_Flags[fcno] == 2 ||
							seq.OP_Flags[fcno] == 3 ||
							seq.OP_Flags[fcno] == 5) {

						if(debug != null && debug.getWillPrint()) {
							debug.printHR();
							debug.printBC("Ring close look ahead");
						}
					
						//-------------------------
						// Run through rings
						//-------------------------
						rcount = mol.rings[fragsrcatomno];
						if(debug != null && debug.getWillPrint()) { debug.println("Rings: "+rcount); }
						lookaheadringclosea = new int[rcount];
						int nses[] = new int[rcount]; // Number of steps from src atom to the first placed atom
						int nep[] = new int[rcount]; // Number of steps from that placed atom back to src atom
						int maxRefAtom[] = new int[rcount]; // Atom with the highest build reference on the walk
						int maxRefAtomRef[] = new int[rcount]; // Its build reference
						lookaheadringclosed = new double[rcount];
						lookaheadringclosemin = new double[rcount];
						lookaheadringclosemax = new double[rcount];
						if(debug != null && debug.getWillPrint()) {
							debug.printB("Run through rings");
						}
						for(int rno=0; rno<rcount; rno++) {
							int ringno = mol.atomToRing[fragsrcatomno][rno];
							if(debug != null && debug.getWillPrint()) {
							    debug.println("Ring: "+rno+" (SSSR #:"+ringno+")");
							}
							
							// Walk forward if the next ring atom is not placed yet, backward otherwise
							boolean forward = fafusestore.atomToFragmentA[mol.atomToRingNextP[fragsrcatomno][rno]] == -1;
							maxRefAtom[rno] = fragsrcatomno;
							maxRefAtomRef[rno] = seq.ATOM_Ref[maxRefAtom[rno]];
							
							//-------------------------------------
							// Save the first 4 atoms on the ring
							//-------------------------------------
							int ringplacenotes[] = new int[4];
							int pno = 0;
							int tatom = fragsrcatomno;
							// Each pass records the current atom while fewer than 4 are stored. It
							// steps once around ringno in the chosen direction, counts the step in
							// nses and tracks the visited atom with the highest ATOM_Ref. The walk
							// stops at the first atom already in a fragment or on returning to the
							// source. For example, if the two atoms after the source are unplaced
							// and the third is placed, nses ends at 3 and ringplacenotes holds the
							// source and those two atoms.
							do {
								if(pno < ringplacenotes.length) {
									ringplacenotes[pno++] = tatom;
								}

								// Jump to next/prev neighbor atom
								int ratomofrefno = 0;
								while(mol.atomToRing[tatom][ratomofrefno] != ringno) ratomofrefno++;
								// The next and previous pointers are indexed by the atom's own
								// ring slot, which is why the slot holding ringno is searched
								// first; every atom on the walk lies on ringno, so the search
								// ends.
								if(forward) {
									tatom = mol.atomToRingNextP[tatom][ratomofrefno];
								} else {
									tatom = mol.atomToRingPrevP[tatom][ratomofrefno];
								}
								nses[rno]++;

								if(maxRefAtomRef[rno] < seq.ATOM_Ref[tatom]) {
									maxRefAtom[rno] = tatom;
									maxRefAtomRef[rno] = seq.ATOM_Ref[maxRefAtom[rno]];
								}
							} while(fafusestore.atomToFragmentA[tatom] == -1 && tatom != fragsrcatomno);
							// The walk ends on the first placed atom, or on the source itself when
							// no other atom of the ring is placed.
							lookaheadringclosea[rno] = tatom;

							//--------------------------------------------
							// Count the remaining steps back to the src atom
							//--------------------------------------------
							while(tatom != fragsrcatomno) {
								int ratomofrefno = 0;
								while(mol.atomToRing[tatom][ratomofrefno] != ringno) ratomofrefno++;
								if(forward) tatom = mol.atomToRingNextP[tatom][ratomofrefno];
								else tatom = mol.atomToRingPrevP[tatom][ratomofrefno];

								nep[rno]++;
							}
							
							// nses + nep is the ring size. nep is 0 when the walk came back to the
							// source without meeting a placed atom, and then no distance is
							// preferred; nses 1 means the reached atom is a direct ring neighbour
							// of the source, which also gives no preference.
							if(nep[rno] != 0 && nses[rno] != 0) {
								if(nses[rno] == 1) {
									if(debug != null && debug.getWillPrint()) { debug.println("Ring closed, no metrid preference"); }
									lookaheadringclosed[rno] = -1.0;
									lookaheadringclosemin[rno] = -1.0;
									lookaheadringclosemax[rno] = -1.0;
								} else if(nses[rno] == 2) {
									//****************************************
									// Bond angle preference
									//****************************************
									if(debug != null && debug.getWillPrint()) { debug.println("Bond angle preference"); }
									// a1 is the visited atom with the highest ATOM_Ref, the walk
									// having started from the source itself. The window is 0.70 to
									// 1.30 times the preferred value, for example 1.75 to 3.25 for
									// a preferred 2.5.
									int a0 = fragsrcatomno;
									int a1 = maxRefAtom[rno];
									int a2 = lookaheadringclosea[rno];

									if(debug != null && debug.getWillPrint()) { debug.println("   angle: "+a0+" "+a1+" "+a2); }

									//-----------------------------------------
									// Distance from the two bond lengths
									// and the bond angle
									//-----------------------------------------
									double bl1 = seq.mol.getBlen(a0, a1);
									double bl2 = seq.mol.getBlen(a1, a2);
									double fib = seq.mol.getBangl(a0, a1, a2);
									
									lookaheadringclosed[rno] = Math.sqrt(M.sqr(bl1) + M.sqr(bl2) - 2*bl1*bl2*Math.cos(M.deg2rad(fib)));
									lookaheadringclosemin[rno] = 0.70*lookaheadringclosed[rno];
									lookaheadringclosemax[rno] = 1.30*lookaheadringclosed[rno];

									if(debug != null && debug.getWillPrint()) {
										debug.println("   params: a0-a1-a2:"+a0+"-"+a1+"-"+a2+" bl1,bl2:"+bl1+","+bl2+" fi:"+fib);
										debug.println("   result: "+lookaheadringclosemin[rno]+":"+lookaheadringclosed[rno]+":"+lookaheadringclosemax[rno]);
									}
								} else if(nses[rno] == 3) {
									//****************************************
									// Torsion preference
									//****************************************
									if(debug != null && debug.getWillPrint()) { debug.println("Torsion preference"); }

									// The four atoms are the source, the next two atoms of the
									// walk and the reached placed atom. When stretching, an angle
									// above 165 degrees becomes 180 instead of being scaled: 110
									// becomes 121, while 170 becomes 180 rather than 187.
									int a0 = ringplacenotes[0];
									int a1 = ringplacenotes[1];
									int a2 = ringplacenotes[2];
									int a3 = lookaheadringclosea[rno];
		
									double bl1 = seq.mol.getBlen(a0, a1);
									double bl2 = seq.mol.getBlen(a1, a2);
									double bl3 = seq.mol.getBlen(a2, a3);
									double fi1 = seq.mol.getBangl(a0, a1, a2);
									double fi2 = seq.mol.getBangl(a1, a2, a3);

									// Min: 0 deg torsion, lessened lengths and angles
									lookaheadringclosemin[rno] = WishListItem.calcTorsion14MD(
											bl1*0.90, bl2*0.90, bl3*0.90,
											fi1*0.90, fi2*0.90, 0);

									// Preferred: 60 deg torsion, 0 for aromatic rings
									double defdiednordegtorfi = 60;
									if((seq.mol.ringflags[ringno] & myMoleculeConstants.R_AROMATIC) != 0) {
										if(debug != null && debug.getWillPrint()) { debug.println("Aromatic!"); }
										defdiednordegtorfi = 0.00;
									}
									lookaheadringclosed[rno] = WishListItem.calcTorsion14MD(bl1, bl2, bl3,
											fi1, fi2, defdiednordegtorfi);

									// Max: 180 deg torsion, inflated lengths and angles
									lookaheadringclosemax[rno] = WishListItem.calcTorsion14MD(bl1*1.10, bl2*1.10, bl3*1.10,
											fi1 > 165 ? 180 : fi1 * 1.10, fi2 > 165 ? 180 : fi2 * 1.10, 180);
								} else {
									//****************************************
									// GENERAL SITUATION: chord estimation
									//****************************************
									if(debug != null && debug.getWillPrint()) { debug.println("General chord estimation preference"); }

									// With 4 or more walk steps the ring is treated as a circle
									// with unit-length sides: for n = nses + nep sides,
									// n·sin(π·nses/n)/π is the chord spanning nses sides. For
									// example nses 4 and nep 2 give 6·sin(2π/3)/π ≈ 1.65, with
									// bounds 1 and 4·1.3+2 = 7.2.
									lookaheadringclosemin[rno] = 1;
									lookaheadringclosed[rno] = 1.0 * (nep[rno]+nses[rno]) * Math.sin((Math.PI*nses[rno])/(nses[rno]+nep[rno]))/Math.PI;
									lookaheadringclosemax[rno] = nses[rno] * 1.3 + 2;
								}
							} else {
								if(debug != null && debug.getWillPrint()) { debug.println("No metrid preference"); }
								lookaheadringclosed[rno] = -1.0;
								lookaheadringclosemin[rno] = -1.0;
								lookaheadringclosemax[rno] = -1.0;
							}
						}

						//-------------------------
						// Check for flag
						//-------------------------
						lookaheadringclosepref = 0;
						// One ring with a usable distance is enough to switch on ring-fit scoring
						// for every candidate of this step.
						for(int rno=0; rno<rcount; rno++) {
							if(lookaheadringclosed[rno] != -1.0) lookaheadringclosepref = 1;
						}
						
						//-------------------------
						// Debug info
						//-------------------------
						if(debug != null && debug.getWillPrint()) {
							debug.Tstart();
							debug.Trow();
							debug.TprintBC(5, "Ring close heuristic");

							debug.Trow();
							debug.TprintBC("#");
							debug.TprintBC("a2");
							debug.TprintBC("npb");
							debug.TprintBC("plb");
							debug.TprintBC("rca");
							debug.TprintBC("rcafc");
							debug.TprintBC("mind");
							debug.TprintBC("bestd");
							debug.TprintBC("maxd");

							for(int rno=0; rno<rcount; rno++) {
								debug.Trow();
								debug.Tprint(""+rno);
								debug.Tprint(""+lookaheadringclosea[rno]);
								debug.Tprint(""+nses[rno]);
								debug.Tprint(""+nep[rno]);
								debug.Tprint(""+maxRefAtom[rno]);
								debug.Tprint(""+maxRefAtomRef[rno]);
								debug.Tprint(debugPrintout.formatNumber(lookaheadringclosemin[rno]));
								debug.Tprint(debugPrintout.formatNumber(lookaheadringclosed[rno]));
								debug.Tprint(debugPrintout.formatNumber(lookaheadringclosemax[rno]));
							}
							debug.Tstop();
							debug.printHR();
						}
					}

					//****************************************************
					// debug: print out
					//****************************************************
					if(debug != null && debug.getWillPrint()) { debug.printHR(); }

					
					//****************************************************
					// DREIDING: Create fragment for the fused fragment
					//****************************************************
					myMolecule molf;
					Opt3D.Dreiding d;
					if(debug != null && debug.getWillPrint()) {
						debug.printB("Init Dreiding energy calculations"); 
					}
					
					if(debug != null && debug.getWillPrint()) {
					    debug.incLevel("Create molecule fragment");
					}
					// molf is the shared work molecule of this step. Each candidate's coordinates
					// are written into it in turn, and the Dreiding object d is built on it once
					// and asked for the energy after each fill.
					molf = new myMolecule(fafusestore.getFinalCoordArrayAtoms(), null, seq.mol, debug);
					if(debug != null && debug.getWillPrint()) {
					    debug.decLevel();
					}
					
					if(debug != null && debug.getWillPrint()) {
						debug.incLevel("Molecule fragment");
						molf.printout(debug);
						debug.decLevel();
					}

					if(debug != null && debug.getWillPrint()) {
					    debug.incLevel("Invoke Dreiding constructor");
					}
					
					d = new Opt3D.Dreiding(molf, debug);

					if(debug != null && debug.getWillPrint()) {
					    debug.decLevel();
					}
					
					//**************************************************
					// Check for cancel
					//**************************************************
					if(CleanArgs.cleanCanceller != null &&
							CleanArgs.cleanCanceller.isCancelled()) {
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}

					//*************************************************
					// setup the selection matrix
					//*************************************************
					if(debug != null && debug.getWillPrint()) { debug.printHR(); }
					if(debug != null && debug.getWillPrint()) {
						debug.printB("Build selection tables"); 					
					}

					//**************************************************
					// A: create values for the selection tables
					//**************************************************
					int faMAX = fafusestore.getSize();
					
					//
					// Create FinalDescriptors
					//
					FragmentAtomFuseStore.FinalDescriptorArray fdarray = 
						new FragmentAtomFuseStore.FinalDescriptorArray(fafusestore);

					if(debug != null && debug.getWillPrint()) {
						debug.incLevel("Created final descriptors");
						fdarray.printout(debug);
						debug.decLevel();
					}
					
					//
					// Get finals of FDarray
					//
					int n = fdarray.valids;
					if(debug != null && debug.getWillPrint()) { debug.println("Total items: "+n); }

					//
					// Create selection arrays: get
					// * Final
					// * conformer in final
					//
					int[] sel_a = fdarray.getSelA();
					int[] sel_c = fdarray.getSelC();
							
					//
					// Create arrays
					//
					int[] final_dim = new int[n];
					// Java zero-fills these arrays, so final_closefault stays false and
					// final_m2sum starts at 0 for every row unless the ring-fit block below
					// changes them.
					boolean[] final_closefault = new boolean[n];
					int[] final_conf = new int[n];
					double[] final_m2sum = new double[n];
					boolean[] final_ricted = new boolean[n];
					double[] final_dreidinge = new double[n];
					boolean[] final_stereook = new boolean[n];
					boolean[] final_optreq = new boolean[n];
					
					//*****************************************************
					// Fill selection tables
					//*****************************************************
					if(debug != null && debug.getWillPrint()) { debug.incLevel("Fill selection table"); }
					boolean ricted = false;
					int conf3Dno = 0;
					int noclosefault = 0;
					FragmentAtomFuseStore f_store = fafusestore;
					
					// Each row gets its Dreiding energy, stereo result, dim, source conformer,
					// RICT state, optimisation flag and score. All arrays are row-aligned in fill
					// order until the sort below moves them.
					for(int si=0; si<n; si++) {
						//----------------------------------------
						// Check for cancel
						//----------------------------------------
						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						//---------------------------------------
						// Get final/atoadd selection
						//---------------------------------------
						int fno = sel_a[si];
						int sel = sel_c[si];

						//---------------------------------------
						// Get final
						//---------------------------------------
						FragmentAtomFinalItem fafi = fafusestore.getFinal(fno);
						// finalConf and f_store are locals captured by the anonymous query below,
						// and Java requires captured locals to be final or effectively final.
						int finalConf = sel;
							
						if(debug != null && debug.getWillPrint()) {
						    debug.printB("n: fin="+fno+" sel="+sel);
						}
						    
						//---------------------------------------
						// Fill coordinates for the molecule
						//---------------------------------------
						fafusestore.fillMoleculeFragmentCoordinates(fafi, sel, molf);
	
						if(debug != null && debug.getWillPrint()) {
							debug.incLevel("molf for Dreiding");
							molf.printout(debug);
							debug.decLevel();
						}

						//---------------------------------------
						// Calculate this Dreiding energy
						//---------------------------------------
						if(debug != null && debug.getWillPrint()) {
						    debug.incLevel("Invoke Dreiding energy");
						}
						
						// d.getEnergy evaluates molf as just filled by
						// fillMoleculeFragmentCoordinates, so the fill must come first.
						final_dreidinge[si] = d.getEnergy();
						
						if(debug != null && debug.getWillPrint()) {
						    debug.decLevel();
						}

						//*****************************************************
						// STEREO: check for the new position of the key atom
						//*****************************************************
						if(debug != null && debug.getWillPrint()) {
						    debug.incLevel("Check stereo");
						}

						// The query shows the stereo check a partial structure: the key atom
						// f_store.atomNo at this candidate's position, atoms already in fragments
						// at this candidate's fragment coordinates, and every other atom as
						// unplaced with null coordinates.
						StereoCriteriaList.coordinateQuery cf = new StereoCriteriaList.coordinateQuery() {
							
							public double[] get(int atomno) {
								if(atomno == f_store.atomNo) {
									return f_store.getFinalAtomCoord(fafi, finalConf);
								} else if(f_store.atomToFragmentA[atomno] == -1) {
									return null;
								} else {
									return f_store.getFinalFragmentCoord(
										fafi, finalConf, f_store.atomToFragmentA[atomno]);
								}
							}
							
							public boolean isPlaced(int atomno) {
								if(atomno == f_store.atomNo) {
									return true;
								} else if(f_store.atomToFragmentA[atomno] == -1) {
									return false;
								} else {
									return true;
								}
							}

						};

						// A row that fails here is not dropped; the sort lifts stereo-OK rows of
						// equal dim above it, and the stereook count below limits how far the
						// selection reaches.
						boolean stereook = seq.mol.stereo.checkStereo(cf, f_store.atomNo, debug);
						
						if(debug != null && debug.getWillPrint()) {
						    debug.decLevel("Stereo OK:"+stereook);
						}

						final_stereook[si] = stereook;
						
						//***************************************
						// Calc dim
						//***************************************
						final_dim[si] = fafusestore.getFinalAtomDim(fafi);
						
						//***************************************
						// Set original conformer
						//***************************************
						final_conf[si] = fafusestore.get(fafi.no).confNo;
						
						//***************************************
						// Calc ricted
						//***************************************
						final_ricted[si] = fafusestore.get(fafi.no).state == 3;
						
						//***************************************
						// For the last fcommand, all final items
						// are candidates to optimization
						//***************************************
						if(fcno == seq.cmds - 1) {
							fafi.setOptRequired(sel);
						}
						
						final_optreq[si] = fafi.isOptRequired(sel);
						
						//**********************************************
						// Ring close fit: -SUM(m^2-R^2)^2
						//**********************************************
						if(lookaheadringclosepref != 0) {
							// Over rings with a positive preferred distance, lm is the
							// metric-weighted value for the vector from the added atom to the
							// reached ring atom. Each such ring subtracts its squared deviation in
							// the m²−R² form of the comment above, and a row whose lm falls
							// outside the window built from min and max the same way is marked as
							// a close fault.
							final_m2sum[si] = 0;
							for(int rno=0; rno<rcount; rno++) {
								if(lookaheadringclosed[rno] > 0) {
									double lm = V.dotUsingMetric(V.minus(
											fafusestore.getFinalAtomCoord(fafi, sel),
											fafusestore.getFinalFragmentCoord(fafi, sel, fafusestore.atomToFragmentA[
    										        lookaheadringclosea[rno]])
										), fafusestore.getFinalMetric(fafi));
									
									final_m2sum[si] -= M.sqr( lm - M.sqr(lookaheadringclosed[rno]) );
									
									if(lm > M.sqr(lookaheadringclosemax[rno]) ||
										lm < M.sqr(lookaheadringclosemin[rno])) {
										
										final_closefault[si] = true;
									}					
								}
							}
						}

						//*****************************************************
						// If there were no close faults, set m2 value to
						// minus Dreiding E
						//*****************************************************
						if(final_closefault[si] == false) {
							// Rows without a close fault replace the ring-fit score with minus the
							// Dreiding energy, so the ring fit only ranks faulted rows against
							// each other; for example unfaulted energies 12.5 and 8.0 give scores
							// -12.5 and -8.0.
							final_m2sum[si] = -final_dreidinge[si];
						}
					}

					//*****************************************************
					// Full list
					//*****************************************************
					if(debug != null && debug.getWillPrint()) {
						debug.decLevel();
					}
					if(debug != null && debug.getWillPrint()) {
						debug.incLevel("Selection table");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("RICTED");
						debug.TprintBC("Dreiding E");
						debug.TprintBC("Stereo OK");
						debug.TprintBC("Opt req");

						for(int si=0; si<sel_a.length; si++) {
							debug.Trow();
							debug.Tprint(""+si);
							debug.Tprint(""+sel_a[si]);
							debug.Tprint(""+sel_c[si]);
							debug.Tprint(""+final_conf[si]);
							debug.Tprint(""+final_dim[si]);
							debug.Tprint(""+final_closefault[si]);
							debug.Tprint(TextUtils.formatNumber(final_m2sum[si]));
							debug.Tprint(""+final_ricted[si]);
							debug.Tprint(TextUtils.formatNumber(final_dreidinge[si]));
							debug.Tprint(""+final_stereook[si]);
							debug.Tprint(""+final_optreq[si]);
						}
						debug.Tstop();
						debug.decLevel();
					}					
					
					//************************************************
					// Sort the selection table
					//************************************************
					if(debug != null && debug.getWillPrint()) {
						debug.printB("Sort selection table");
					}

					//
					// Bubble sort
					//
					int swap = 1;
					n = sel_a.length - 1;

					// The swap rules are applied in turn, each only where the earlier ones tie.
					// Rows with dim above 3 sink below rows of lower dim. At equal dim, stereo-OK
					// rows rise, and then rows without a close fault rise. Otherwise the higher
					// m2sum rises, which for unfaulted rows means lower energy. Passes repeat over
					// the full range until one makes no swap, and cancel is checked at every
					// comparison. The swapped arrays below must stay row-aligned; only final_conf
					// stays in fill order, as the diagonal sort reads it. Moved with the rows, it
					// gives the rows of target conformer 0 the first places whatever their energy,
					// and cyclohexane then ends as a twist boat instead of a chair.
					while(swap != 0) {
						swap = 0;
						for(int j=0; j<n; j++) {
							boolean swch;
							
							//----------------------------------------
							// Check for cancel
							//----------------------------------------
							if(CleanArgs.cleanCanceller != null &&
									CleanArgs.cleanCanceller.isCancelled()) {
								lastResult = MAKECOORDS_CANCELLED;
								return MAKECOORDS_CANCELLED;
							}

							//*******************************************************
							// Prefer dim <= 3
							//*******************************************************
							swch = final_dim[j] > final_dim[j+1] && final_dim[j] > 3;

							//*******************************************************
							// Prefer stereo_ok;
							// dim must be equal
							//*******************************************************
							swch = swch || (
								final_dim[j] == final_dim[j+1] &&
								final_stereook[j] == false && final_stereook[j+1]);
							
							//*******************************************************
							// Prefer no close fault:
							// dim/stereo_ok must be equal
							//*******************************************************
							swch = swch || (
								final_dim[j] == final_dim[j+1] &&
								final_stereook[j] == final_stereook[j+1] &&
								final_closefault[j] && final_closefault[j+1] == false);
							
							//********************************************************
							// Otherwise compare by M2 values
							//********************************************************
							swch = swch || (
								final_dim[j] == final_dim[j+1] &&
								final_closefault[j] == final_closefault[j+1] &&
								final_stereook[j] == final_stereook[j+1] &&
								final_m2sum[j] < final_m2sum[j+1]);
							
							//********************************************************
							// Have we a switch?
							//********************************************************
							if(swch) {
								swap = 1;

								int temp;
									
								temp = final_dim[j]; final_dim[j] = final_dim[j+1]; final_dim[j+1] = temp;
								temp = sel_a[j]; sel_a[j] = sel_a[j+1]; sel_a[j+1] = temp;
								temp = sel_c[j]; sel_c[j] = sel_c[j+1]; sel_c[j+1] = temp;
								
								double tempd;
									
								tempd = final_m2sum[j]; final_m2sum[j] = final_m2sum[j+1]; final_m2sum[j+1] = tempd;
								tempd = final_dreidinge[j]; final_dreidinge[j] = final_dreidinge[j+1]; final_dreidinge[j+1] = tempd;

								boolean tempb;
								tempb = final_closefault[j]; final_closefault[j] = final_closefault[j+1]; final_closefault[j+1] = tempb;
								tempb = final_ricted[j]; final_ricted[j] = final_ricted[j+1]; final_ricted[j+1] = tempb;
								tempb = final_stereook[j]; final_stereook[j] = final_stereook[j+1]; final_stereook[j+1] = tempb;
								tempb = final_optreq[j]; final_optreq[j] = final_optreq[j+1]; final_optreq[j+1] = tempb;
							}
						}
					}
					
					if(CleanArgs.cleanCanceller != null &&
							CleanArgs.cleanCanceller.isCancelled()) {
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}

					//-------------------------------------------------------
					// Clear RICTED flag before the last good
					// (non-ricted, stereo OK, no close fault) row
					//-------------------------------------------------------
					ricted = false;
					// Scanning from the end, the first row that is non-ricted, stereo-OK and free
					// of close faults sets ricted, and every row before it then loses its RICTED
					// flag. For example RICTED flags true, true, false, true with row 2 good
					// become false, false, false, true.
					for(int si=(sel_a.length-1); si>=0; si--) {
						if(ricted) {
							final_ricted[si] = false;
						} else {
							if(	final_ricted[si] == false &&
									final_stereook[si] != false && final_closefault[si] == false) {
								ricted = true;
							}
						}
					}
						
					//-------------------------------------------------
					// Count leading rows with the given properties
					//-------------------------------------------------
					conf3Dno = 0;
					noclosefault = 0;
					int nonricted3D = 0;
					int stereook = 0;
					int rsiok = 0;
					
					// conf3Dno, noclosefault, nonricted3D and stereook count a row only when the
					// count equals its index, so each is the length of the leading run for which
					// its test holds; for example stereo flags true, true, false, true give
					// stereook 2.
					for(int si=0; si<sel_a.length; si++) {
						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}

						if(final_dim[si] <= 3 && conf3Dno == si) {
							conf3Dno++;
						}
						if( final_closefault[si] == false &&
								final_stereook[si] != false 	&&
								noclosefault == si) {
							noclosefault++;
						}
						if( ((final_ricted[si] == false) || (final_optreq[si] == false)) &&
								final_dim[si] <= 3 &&
								final_stereook[si] != false &&
								nonricted3D == si) {
							nonricted3D++;
						}
						if( final_stereook[si] != false &&
								stereook == si) {
							stereook++;
						}
						// rsiok is not a run length. The first four rows always count. After that,
						// a row counts if its Dreiding energy is within 2000 of sorted row 3 while
						// rsiok has not passed CPFM_multi, and within 500 once it has, which also
						// sets maxConfCountReached. For example with CPFM_multi 4, row 4 at +1500
						// counts (rsiok 5), and row 5 at +800 is then skipped.
						if(si < 4) {
							rsiok++;
						} else {
							if(rsiok <= CPFM_multi) {
								if(final_dreidinge[si] - final_dreidinge[3] < 2000) {
									rsiok++;
								}
							} else {
								maxConfCountReached = true;
								if(final_dreidinge[si] - final_dreidinge[3] < 500) {
									rsiok++;
								}
							}
						}
					}
					
					// stereook counts only the leading run, so it is 0 exactly when the top sorted
					// row fails the stereo check; the build then fails unless ACCEPT_STEREO_NOK is
					// set.
					if(stereook == 0 && OPT.ACCEPT_STEREO_NOK == false) {
						if(CleanArgs.cltracer != null) {
							CleanArgs.cltracer.reportError(5, "Makecoords failed - no stereo ok");
							CleanArgs.cltracer.decDetail(nodeID);
							debug = CleanArgs.cltracer.getDebug();
						}
						
						lastResult = MAKECOORDS_FAILED;
						return MAKECOORDS_FAILED;
					}					
					
					if(debug != null && debug.getWillPrint()) {
					    debug.printB("Counts:");
					    
						debug.println("conf3Dno="+conf3Dno);
						debug.println("noclosefault="+noclosefault);
						debug.println("nonricted3D="+nonricted3D);
						debug.println("stereoOKs="+stereook);
						debug.println("energyOK="+rsiok);
						
						debug.incLevel("Sorted selection table");
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("RICTED");
						debug.TprintBC("StereoOK");
						debug.TprintBC("opt req");

						for(int si=0; si<sel_a.length; si++) {
							debug.Trow();
							debug.Tprint(""+si);
							debug.Tprint(""+sel_a[si]);
							debug.Tprint(""+sel_c[si]);
							debug.Tprint(""+final_conf[si]);
							debug.Tprint(""+final_dim[si]);
							debug.Tprint(""+final_closefault[si]);
							debug.Tprint(TextUtils.formatNumber(final_m2sum[si]));
							debug.Tprint(""+final_ricted[si]);
							debug.Tprint(""+final_stereook[si]);
							debug.Tprint(""+final_optreq[si]);
						}
						debug.Tstop();
						debug.decLevel();
					}
					
					//
					// Find the number of valid rows: the first limit
					// reached by the counts above
					//
					int fin;
					// fin stops at the smallest nonzero count among conf3Dno, nonricted3D,
					// stereook and rsiok, or runs to the full length if all four are 0; for
					// example counts 7, 5, 7 and 6 give fin 5.
					for(fin=0; fin<sel_a.length; fin++) {
						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}

						if(	conf3Dno > 0 && fin == conf3Dno ||
								nonricted3D > 0 && fin == nonricted3D ||
								stereook > 0 && fin == stereook ||
								rsiok > 0 && fin == rsiok) {
							break;
						}
					}
					
					if(debug != null && debug.getWillPrint()) {
						debug.printHR();
					}

					//*****************************************
					// Diagonal sort
					//*****************************************
					if(debug != null && debug.getWillPrint()) {
						debug.printB("Diagonal sort");
					}
					
					//
					// Counter per target conformer
					//
					int[] sl = new int[fafusestore.conformers];
					// Each slot i1 then gets the rank sls = c + k, where c is final_conf[i1] and k
					// counts earlier slots with the same c; for example final_conf 1, 1, 1, 0
					// gives sls 1, 2, 3, 0. The values of final_conf must stay below
					// fafusestore.conformers.
					for(int i1=0; i1<sl.length; i1++) {
						sl[i1] = i1;
					}
					
					//
					// Create sls
					//
					int[] sls = new int[fin];
					for(int i1=0; i1<fin; i1++) {
						sls[i1] = sl[final_conf[i1]];
						sl[final_conf[i1]]++;
					}

					//
					// Create slc
					//
					int[] slc = new int[fin];
					for(int i1=0; i1<fin; i1++) {
						slc[i1] = i1;
					}
									
					//
					// Print initial diag permutation
					//
					if(debug != null && debug.getWillPrint()) {
						debug.incLevel("Initial diagonal permution");
										
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("dpt");
						debug.TprintBC("slc");
						for(int si=0; si<fin; si++) {
							int row = si;
							debug.Trow();
							debug.Tprint(""+row);
							debug.Tprint(""+sel_a[row]);
							debug.Tprint(""+sel_c[row]);
							debug.Tprint(""+final_conf[row]);
							debug.Tprint(""+final_dim[row]);
							debug.Tprint(""+final_closefault[row]);
							debug.Tprint(TextUtils.formatNumber(final_m2sum[row]));
							debug.Tprint(""+slc[row]);
							debug.Tprint(""+sls[row]);
						}
						debug.Tstop();
						debug.decLevel();
					}
					
					//--------------------------------------------------------
					// DIAGONAL SELECTION: simple bubble sort
					//--------------------------------------------------------
					swap = 1;
					n = fin - 1;

					// Sorting slot indices by sls, ties broken by final_conf, interleaves the
					// conformers; in the example slc becomes 3, 0, 1, 2. Each pass shrinks n by
					// one because the largest remaining rank has sunk to the end.
					while(swap != 0) {
						swap = 0;
						for(int j=0; j<n; j++) {
							if(sls[j] > sls[j+1] ||
									(sls[j] == sls[j+1] && final_conf[slc[j]] > final_conf[slc[j+1]])) {
								int temp;
									
								temp = sls[j]; sls[j] = sls[j+1]; sls[j+1] = temp;
								temp = slc[j]; slc[j] = slc[j+1]; slc[j+1] = temp;

								swap = 1;
							}
						}
						n--;
					}
					
					//**********************************************************
					// Print diag permutation
					//**********************************************************
					if(debug != null && debug.getWillPrint()) {
						debug.incLevel("Permutated table");
										
						debug.Tstart();
						debug.Trow();
						debug.TprintBC("line");
						debug.TprintBC("Selection table row");
						debug.TprintBC("#");
						debug.TprintBC("Sel");
						debug.TprintBC("Target Conf");
						debug.TprintBC("Dim");
						debug.TprintBC("Close fault");
						debug.TprintBC("M<SUP>2</SUP>SUM");
						debug.TprintBC("slc");
						for(int si=0; si<fin; si++) {
							int row = slc[si];
							debug.Trow();
							debug.Tprint(""+si);
							debug.Tprint(""+row);
							debug.Tprint(""+sel_a[row]);
							debug.Tprint(""+sel_c[row]);
							debug.Tprint(""+final_conf[row]);
							debug.Tprint(""+final_dim[row]);
							debug.Tprint(""+final_closefault[row]);
							debug.Tprint(TextUtils.formatNumber(final_m2sum[row]));
							debug.Tprint(""+sls[si]);
						}
						debug.Tstop();
						debug.decLevel();
					}
					
					//
					// Fill selected atoms and conformers
					//
					int selatom[] = new int[CPFM_multi];
					int selconf[] = new int[CPFM_multi];
					int tconf;
					// The first tconf slots of the diagonal order become the selection, at most
					// CPFM_multi and at most fin of them, each as a final item and a conformer
					// within it.
					for(tconf=0; tconf<selatom.length && tconf < sel_a.length && tconf < fin; tconf++) {
						selatom[tconf] = sel_a[slc[tconf]];
						selconf[tconf] = sel_c[slc[tconf]];
					}
					
					//
					// Final message
					//
					if(debug != null && debug.getWillPrint()) {
						debug.printHR();
						debug.printB("State:");
						
						store.printOut(debug);
						store.printInnerCoordinates(debug);
						
						debug.println("Max conf: "+CPFM_multi);
						debug.println("Final candidates: "+faMAX);
						
						debug.println("Valid conformers: "+fin);
						debug.println("Conformer storage: "+sel_a.length);
						debug.println("Selected conformers: "+tconf);
						debug.printHR();
						
						debug.println("Check for optimization");
					}
					
					//******************************************************
					// Optimization
					//******************************************************
					//
					// At the last step without conformer analysis,
					// only one conformer is kept
					//
					int n_orig = tconf;
					// At the last command without conformer analysis tconf drops to 1, but n_orig
					// keeps the count before the cut, so further candidates remain available when
					// an optimised one fails the checks in the loop below.
					if(fcno == seq.cmds - 1) {
					    if(doConfAnal == false) {
							if(tconf > 1) tconf = 1;
					        if(debug != null && debug.getWillPrint()) {
								debug.printB("Set conformer count to 1.");
							}					    
					    }
	   				}

					//
					// Check whether any selected final needs optimization
					//
					boolean fullopt = true;
					// fullopt becomes false as soon as one of the n_orig selected final items is
					// marked opt_required; only then does the optimisation branch run, otherwise
					// the branch at the end only removes duplicates.
					for(int fino=0; fino<n_orig; fino++) {
						if(fafusestore.getFinal(selatom[fino]).opt_required) {
							fullopt = false;
						}
					}

					double[] dreidingE;
					FragmentAtomFuseStore.FinalDescriptorArray fafsfda = null;
					if(fullopt == false) {
						//*************************************************
						// Run optimizations
						//*************************************************
						fafsfda = new FragmentAtomFuseStore.FinalDescriptorArray(n_orig, selatom, selconf, null);
						fafsfda.fillStereoOk(fafusestore, molf, debug);
						if(debug != null && debug.getWillPrint()) {
							debug.printB("Opt. required!");
							debug.incLevel("Init final descriptors");
							fafsfda.printout(debug);
							debug.decLevel();
						}										

						double ref = final_dreidinge[slc[0]];
						int refankdim = 0;
						int refdim = 0;
						int refring = 0;
						
						CleanDebug.MolAppletRecorder cdma = null;
						if(debug != null && debug.getWillPrint()) {
							cdma = new CleanDebug.MolAppletRecorder("Optimization states",
									"Optimization states");
						}

						//*******************************************************
						// Create phantom atoms for Dreiding optimization
						//*******************************************************
						boolean debphantom = debug != null && debug.getWillPrint();
						if(debphantom) { debug.incLevel("Create phantom atoms"); }
						
						//----------------------------------------
						// Check for cancel
						//----------------------------------------
						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}

						// Phantom atoms are added to molf once before the loop, repositioned from
						// each candidate's coordinates inside it, and disabled again after the
						// loop.
						molf.addPhantomAtomsForDreiding(debug);

						if(debphantom) {
							debug.decLevel();
							
							debug.incLevel("Mol fragment with phantoms");
							molf.printout(debug);
							debug.decLevel();

							debug.println("Optimization loop for "+tconf);
						}

						//*****************************************************************************
						// Do optimization
						//*****************************************************************************
						int[] optsteparray = new int[n_orig];
						int[] optimizationID = new int[n_orig];

						// tconf can grow inside this loop: a candidate that fails the stereo or
						// proximity check adds one slot, up to n_orig, which the loop then
						// reaches. For example with n_orig 3 and tconf 1, a failing first
						// optimisation makes tconf 2, and slot 1 is handled next.
						for(int fino=0; fino<tconf; fino++) {
							optsteparray[fino] = -1;
							if(debug != null && debug.getWillPrint()) {
								debug.println("Optimization for "+fino);
							}

							// fn is the final item of this slot, and selconf[fino] picks the
							// conformer inside it that is optimised.
							int fn = selatom[fino];
							FragmentAtomFinalItem ffi = fafusestore.getFinal(fn);

							// Plain ring steps are optimized only if the descriptor allows it
							if(	(seq.OP_Flags[fcno] != 2 || (0x0002 & seq.OP_Desc[fcno]) != 0) &&
									ffi.isOptRequired(selconf[fino])) {
								if(debug != null && debug.getWillPrint()) {
									debug.incLevel("Optimize selection "+fino);
								}
								if(debug != null && debug.getWillPrint()) {
									debug.println("Get coordinates");
								}

								//---------------------------------------	
								// Transfer coordinates
								//---------------------------------------
								double[] met = fafusestore.getFinalMetric(ffi);
								double[][] fragdreidingcoords = fafusestore.getFinalCoordArray(ffi, selconf[fino]);
								double metx[] = new double[3];
								double fragdreidingcoordsx[][] = new double[fragdreidingcoords.length][3];

								// Atoms 0 to molf.a-1 take this candidate's coordinates, and the
								// phantom atoms are then repositioned from them.
								for(int at=0; at<molf.a; at++) {
									for(int dim=0; dim<3; dim++) {
										molf.coord[at][dim] = fragdreidingcoords[at][dim];
									}
								}

								//---------------------------------------
								// Update phantom-atoms
								//---------------------------------------
								if(debug != null && debug.getWillPrint()) {
									debug.println("Update phantoms");
								}
								molf.updatePhantomCoordinates(debug);
								
								boolean deb = debug != null && debug.getWillPrint();
								if(deb) {
									debug.incLevel("Phantom atom list:");
									for(int ii=0; ii < molf.pal.size(); ii++) {
										StereoCriteriaList.PhantomAtomDescriptor pad = (StereoCriteriaList.PhantomAtomDescriptor)molf.pal.get(ii);
										pad.printout(debug);
									}
									debug.decLevel();

									debug.incLevel("Molecule with phantoms:");
									myMolecule.printout(debug, molf);
									debug.decLevel();
									debug.incLevel("Inner coordinates:");
									myMolecule.printInnerCoordinates(debug, molf);
									debug.decLevel();
								}
								
								Molecule moleculestruc1a = null;
								String optimdeb = null;
								
								if(deb) {
									moleculestruc1a = myMolecule.constructMolecule(molf);
									molf.writeMoleculeApplet(moleculestruc1a, debug, null, "Show with phantoms", "message", cdma);
									optimdeb = molf.writeMoleculeApplet(moleculestruc1a, debug, null, "Opt. animation", "message", cdma);
								}
								
								double optimenergy = 0;
								
								if(debug != null && debug.getWillPrint()) {
									debug.incLevel("Invoke MMOptimization constructor");
								}

								// The optimiser gets its own new debugPrintout rather than the
								// step's debug channel.
								final Opt3D.MMOptimization optimiser = 
									new Opt3D.MMOptimization(molf, new debugPrintout());

								if(debug != null && debug.getWillPrint()) {
									debug.decLevel();
								}

								final myMolecule finalMolecule = molf; 

								if(debug != null && debug.getWillPrint()) {
									debug.incLevel("Invoke Dreiding optimization");
								}

								// The optimiser stops on the global canceller or on the
								// ProgressTool cancel or skip flags. When the pause option is on,
								// cango starts false and canIStep lets one step through per
								// canstep flag, clearing the flag as it reads it, so each further
								// step needs a new request.
								final SimpleCanceller f_cleanCanceller = CleanArgs.cleanCanceller;
								Clean3D.ProgressTool.enableSkip();
								Clean3D.ProgressTool.cango = !Clean3D.OPT_UI_OPTIMISER_PAUSED; 
								
								Clean3D.ProgressTool.Canceller canceller = new Clean3D.ProgressTool.Canceller() {
									public boolean isCancelled() {
										return f_cleanCanceller != null && f_cleanCanceller.isCancelled() ||
												Clean3D.ProgressTool.cancelled ||
												Clean3D.ProgressTool.skipped;
									}
									
									public boolean canIStep() {
										if(Clean3D.ProgressTool.cango) return true;
										boolean canstep = Clean3D.ProgressTool.canstep;
										Clean3D.ProgressTool.canstep = false;
										return canstep;
									}

								};
								
								Optimization op = new Optimization(optimiser, canceller);

								//---------------------------------------
								// Select optimization limit
								//---------------------------------------
								int optlimitIndex = CleanArgs.OPT_LIMITS_PREOPT;
								if(fcno == seq.cmds - 1) {
									if(doConfAnal) {
										optlimitIndex = CleanArgs.OPT_LIMITS_LASTOPTCA;
									} else {
										optlimitIndex = CleanArgs.OPT_LIMITS_LASTOPT;
									}
								}
								
								if(CleanArgs.cleanCanceller != null &&
										CleanArgs.cleanCanceller.isCancelled()) {
									lastResult = MAKECOORDS_CANCELLED;
									return MAKECOORDS_CANCELLED;
								}

								double optlimit = CleanArgs.OPT_LIMITS_VALUES[optlimitIndex];
								if(overrideOptimizationLimit) optlimit = overridenOptimizationLimit;
								// GradOpt's returned energy is only printed; the energies merged
								// into the store come from the descriptor array after the
								// backcheck.
								optimenergy = op.GradOpt(Clean3D.OPT_TO_USE, optlimit);
								
								if(CleanArgs.cleanCanceller != null &&
										CleanArgs.cleanCanceller.isCancelled()) {
									lastResult = MAKECOORDS_CANCELLED;
									return MAKECOORDS_CANCELLED;
								}
								
								Clean3D.ProgressTool.disableSkip();

								if(debug != null && debug.getWillPrint()) {
									debug.decLevel();
								}
								
								if(debug != null && debug.getWillPrint()) {
									debug.println("Energy: "+optimenergy);
								}
								
								//-----------------------------------------
								// If more candidates are available than
								// selected, check stereo and proximity;
								// a failure takes one more candidate.
								//-----------------------------------------
								if(n_orig > tconf) {
									boolean stereook1;
									
									if(debug != null && debug.getWillPrint()) { debug.incLevel("Stereo check"); }
									
									StereoCriteriaList.coordinateQuery optcf = new StereoCriteriaList.coordinateQuery() {
										
										public double[] get(int atomno) {
											return finalMolecule.coord[atomno];
										}
										
										public boolean isPlaced(int atomno) {
											return true;
										}
										
									};
									stereook1 = molf.stereo.checkStereo(optcf, debug);

									if(debug != null && debug.getWillPrint()) {
										debug.decLevel();
									}

									if(debug != null && debug.getWillPrint()) {
										debug.println("Stereo OK:"+stereook1);
									}

									//-----------------------------------------
									// Proximity check
									//-----------------------------------------
									boolean proxnok = false;

									// Every pair of atoms whose bonds entry is -1 is compared with
									// a limit of 2.0, or 1.0 when both atoms have atomic number 1;
									// one close pair fails the candidate.
									for(int a1=0; a1<molf.a; a1++) {
										for(int a2=a1+1; a2<molf.a; a2++) {
											if(molf.bonds[a1][a2] == -1) {
												double proxdist = V.dot(V.minus(
														molf.coord[a1], molf.coord[a2]));
												
												double minprox = 2.0;
												
												// H-H pairs may be closer
												if(molf.anum[a1] == 1 && molf.anum[a2] == 1) {
													minprox = 1.0;
												}
												
												if(proxdist < minprox) {   								
													proxnok = true;
												}
											}
										}
									}
									
									if(debug != null && debug.getWillPrint()) {
										debug.println("Proximity failed: "+proxnok);
									}
									
									if(stereook1 == false || proxnok != false) {
										tconf++;
									}
								}

								//-----------------------------------------
								// Debug view after optimization
								//-----------------------------------------
								if(deb) {
									myMolecule.fillMoleculeCoordinates(molf, moleculestruc1a);
									molf.writeMoleculeApplet(moleculestruc1a, debug, null, "AFTER OPT", "message", cdma);
								}

								if(debug != null && debug.getWillPrint()) {
									debug.decLevel();
								}
								
								//-----------------------------------------
								// Copy optimized coordinates back
								//-----------------------------------------
								for(int a=0; a<molf.a; a++) {
									for(int dim=0; dim<3; dim++) {
										fragdreidingcoords[a][dim] = molf.coord[a][dim];
									}
								}
								
								//-----------------------------------------
								// Make copy: create new final item,
								// update selection vector
								//-----------------------------------------
								for(int dim=0; dim<3; dim++) {
									// Arrays allocated here are filled so the new final item gets
									// its own coordinate and metric arrays instead of
									// fragdreidingcoords and met.
									metx[dim] = met[dim];
			
									for(int atomno=0; atomno<fragdreidingcoords.length; atomno++) {
										fragdreidingcoordsx[atomno][dim] = fragdreidingcoords[atomno][dim];
									}
								}
								// The optimised result is appended as a new final item with the
								// same fuse item number, and the slot is then pointed at the last
								// final item with conformer 0.
								FragmentAtomFinalItem fffin = new FragmentAtomFinalItem(ffi.no, fragdreidingcoordsx, metx);
								int finalno = fafusestore.finals.add(fffin);
								
								OPTfinalCount++;

								if(buildParams != null) {
									optimizationID[fino] = buildParams.mergeOptimizationStep(fcno, selatom[fino], finalno, fafsfda.fda[fino]);
								}
								
								//
								// Overwrite selection with the new final
								//
								selatom[fino] = fafusestore.finals.size() - 1;
								selconf[fino] = 0;
								// op.laststepcount replaces the -1 set at the start of this slot,
								// so only optimised slots carry a step count.
								optsteparray[fino] = op.laststepcount;

							} else { // Optimization is NOT required.
								if(debug != null && debug.getWillPrint()) {
									debug.println(" Optimization delayed...");
								}
							}
						} // Over all optimization candidates

						//
						// Remove phantoms
						//
						if(cdma != null) {
							cdma.placeButtonApplet(debug);
						}
						molf.disablePhantomAtomsForDreiding();
						
						//******************************************************
						// Stereo backcheck
						//******************************************************
						if(debug != null && debug.getWillPrint()) {
							debug.printBC("Stereo backcheck");
						}

						if(debug != null && debug.getWillPrint()) {
							debug.incLevel("Init final descriptors");
						}
						// The descriptor array is rebuilt over the possibly larger tconf, now
						// pointing at the optimised items, before the stereo and proximity
						// backchecks.
						fafsfda = new FragmentAtomFuseStore.FinalDescriptorArray(
							tconf, selatom, selconf, optsteparray);
						if(debug != null && debug.getWillPrint()) {
							fafsfda.printout(debug);
						}
						if(debug != null && debug.getWillPrint()) {
							debug.decLevel();
						}

						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}

						if(debug != null && debug.getWillPrint()) {
							debug.incLevel("Stereo check");
						}
						fafsfda.fillStereoOk(fafusestore, molf, debug);
						if(debug != null && debug.getWillPrint()) {
							debug.decLevel();
						}
						
						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}

						//
						// Check for proximity of atoms (last step only)
						//
						if(OPT.ACCEPT_STEREO_NOK == false && fcno == seq.cmds-1) {
							if(debug != null && debug.getWillPrint()) {
								debug.incLevel("Proximity check");
							}
							fafsfda.fillProxOK(fafusestore, molf, debug);
							if(debug != null && debug.getWillPrint()) {
								debug.decLevel();
							}
						}
						
						if(debug != null && debug.getWillPrint()) {
							debug.incLevel("After stereo and proximity check");
							fafsfda.printout(debug);
							debug.decLevel();
						} 

						//
						// Report optimized descriptors
						//
						if(buildParams != null) {
							for(int fino=0; fino<fafsfda.valids; fino++) {
								if(fafsfda.fda[fino].optSteps >= 0) {
									buildParams.reportOptimizedFinalDescriptor(optimizationID[fino], fafsfda.fda[fino]);
								}
							}
						}

						// Pruning runs in this order: stereo sort, stereo clip, proximity clip at
						// the last command, NaN removal, then duplicate removal. Each step works
						// on what the earlier ones left.
						fafsfda.SortByStereoOK();

						if(debug != null && debug.getWillPrint()) {
							debug.incLevel("After stereook sort");
						}
						if(debug != null && debug.getWillPrint()) {fafsfda.printout(debug);}
						if(debug != null && debug.getWillPrint()) {
							debug.decLevel();
						}

						//
						// Prune off stereoNOK structures
						//
						fafsfda.ClipStereoNOK(OPT.ACCEPT_STEREO_NOK);
						if(OPT.ACCEPT_STEREO_NOK == false && fcno == seq.cmds-1) {
							fafsfda.ClipProxNOK();
						}

						if(debug != null && debug.getWillPrint()) {
							debug.incLevel("After clipping stereo (and proximity) NOK");
							fafsfda.printout(debug);
							debug.decLevel();
						} 

						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}

						if(debug != null && debug.getWillPrint()) {
							debug.incLevel("Remove NANs");
						}
						
						fafsfda.removeNANs(fafusestore, molf, debug);

						if(debug != null && debug.getWillPrint()) {
							debug.decLevel();
						}
						
						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}

						if(debug != null && debug.getWillPrint()) {
							debug.incLevel("Remove duplicates");
						}
						fafsfda.removeDuplicates(fafusestore, molf, debug, null, false);
						
						if(debug != null && debug.getWillPrint()) {
							debug.decLevel();
						}
						
						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						if(Clean3D.OPT_DEBUG_SAMESUFFIX != null) {
							if(debug != null && debug.getWillPrint()) {
								debug.incLevel("Remove duplicates again");
							}
							fafsfda.removeDuplicates(fafusestore, molf, debug,
									Clean3D.OPT_DEBUG_SAMESUFFIX, true);
							
							if(debug != null && debug.getWillPrint()) {
								debug.decLevel();
							}
							
							if(CleanArgs.cleanCanceller != null &&
									CleanArgs.cleanCanceller.isCancelled()) {
								lastResult = MAKECOORDS_CANCELLED;
								return MAKECOORDS_CANCELLED;
							}
						}
		
						if(debug != null && debug.getWillPrint()) {
							debug.incLevel("After removed duplicates");
							fafsfda.printout(debug);
							debug.decLevel();
						} 

						//*************************************
						// Copy FDA to selection #n
						//*************************************
						tconf = fafsfda.getn();
						selatom = fafsfda.getSelA();
						selconf = fafsfda.getSelC();
						dreidingE = fafsfda.getDreidingE();

						if(tconf == 0) {
							if(CleanArgs.cltracer != null) {
								CleanArgs.cltracer.reportError(5, "Makecoords failed");
								CleanArgs.cltracer.decDetail(nodeID);
								debug = CleanArgs.getDebug();							
							}
					
							lastResult = MAKECOORDS_FAILED;
							return MAKECOORDS_FAILED;
						}
					
					} else { // No optimization required
						if(debug != null && debug.getWillPrint()) debug.printBC("No optimization");

						if(debug != null && debug.getWillPrint()) debug.println("Remove duplicateds");
						//----------------------------
						// Create the array
						//----------------------------
						fafsfda = new FragmentAtomFuseStore.FinalDescriptorArray(
								tconf, selatom, selconf, null);

						// Without optimisation the selected candidates are kept as they are: the
						// array gains stereo results and energies and drops duplicates, and no
						// stereo or proximity clipping takes place in this branch.
						if(debug != null && debug.getWillPrint()) {debug.incLevel("Fill stereoOK and energy");}
						fafsfda.fillStereoOk(fafusestore, molf, debug);
						if(debug != null && debug.getWillPrint()) {debug.decLevel();}
						if(debug != null && debug.getWillPrint()) {
							debug.incLevel("Filled table");
							fafsfda.printout(debug);
							debug.decLevel();
						}

						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}

						//----------------------------
						// Delete duplicateds
						//----------------------------
						if(debug != null && debug.getWillPrint()) {debug.incLevel("Remove duplicates");}
						fafsfda.removeDuplicates(fafusestore, molf, debug, null, true);
						if(debug != null && debug.getWillPrint()) {debug.decLevel();}

						if(CleanArgs.cleanCanceller != null &&
								CleanArgs.cleanCanceller.isCancelled()) {
							lastResult = MAKECOORDS_CANCELLED;
							return MAKECOORDS_CANCELLED;
						}
						
						if(debug != null && debug.getWillPrint()) {
							debug.incLevel("After remove");
						}
						if(debug != null && debug.getWillPrint()) {fafsfda.printout(debug);}
						if(debug != null && debug.getWillPrint()) {debug.decLevel();}
						if(debug != null && debug.getWillPrint()) {debug.println("New n: "+tconf);}
					
						//*************************************
						// Copy FDA to selection #n
						//*************************************
						tconf = fafsfda.getn();
						selatom = fafsfda.getSelA();
						selconf = fafsfda.getSelC();
						dreidingE = fafsfda.getDreidingE();
						
						if(tconf == 0) {
							if(CleanArgs.cltracer != null) {
								CleanArgs.cltracer.reportError(5, "Makecoords failed");
								CleanArgs.cltracer.decDetail(nodeID);
								debug = CleanArgs.getDebug();							
							}

							lastResult = MAKECOORDS_FAILED;
							return MAKECOORDS_FAILED;
						}
					} // Is it optimized?
				
					if(debug != null && debug.getWillPrint()) debug.printHR();
				
					//********************************************************
					// Merge to Fragment store
					//********************************************************
					if(debug != null && debug.getWillPrint()) debug.printB("Do merge");

					if(buildParams != null) {
						buildParams.mergeSelASelC(fcno, fafusestore, tconf, selatom, selconf);
					}
					
					// mergeFinalAtoms writes the tconf chosen conformers with their energies into
					// the FragmentStore, and store.updateFcmd(fcno) then runs for this command, as
					// doAtomAtomFusingStep also does after filling the first two atoms.
					fafusestore.mergeFinalAtoms(tconf, selatom, selconf, dreidingE, debug);
					
					store.updateFcmd(fcno);
						
					if(debug != null && debug.getWillPrint()) {
						store.printOut(debug);
						store.printInnerCoordinates(debug);
					}

					if(CleanArgs.cltracer != null) {
						// Returns the tracer to nodeID at the normal end of the step.
						CleanArgs.cltracer.decDetail(nodeID);
						debug = CleanArgs.getDebug();							
					}
						
					if(debug != null && debug.getWillPrint()) {
						boolean stereobackcheck = store.printStereoBackcheck(debug);

						debug.println("Confs: <B>"+fafusestore.conformers+"</B>");
						debug.println("Finals: <B>"+fafusestore.getFinalSize()+"</B>");
						debug.println("Mergeds: <B>"+store.confs[fragsrcatomno]+"</B>");
						switch(seq.OP_Flags[fcno]) {
							case 1:
								debug.println("<B>Chain</B>");
							break;
						
							case 2:
								debug.println("<B>Ring</B>");
							break;
							
							case 3:
								debug.println("<B>Ring close</B>");
							break;
							
							case 4:
								debug.println("<B>Interring BB</B>");
							break;

							case 5:
								debug.println("<B>Ringset center</B>");
							break;

							default:
							break;
						}

						if(RICTfinalCount != 0) debug.println("RICTs: "+RICTfinalCount);
						if(NEWDfinalCount != 0) debug.println("NEWDs: "+NEWDfinalCount);
						if(OPTfinalCount != 0) debug.println("OPTs: "+OPTfinalCount);

						if(stereobackcheck == false) {
							debug.printB("Stereo failed");
						}
					}

					if(CleanArgs.cleanCanceller != null &&
							CleanArgs.cleanCanceller.isCancelled()) {
						lastResult = MAKECOORDS_CANCELLED;
						return MAKECOORDS_CANCELLED;
					}
				}

				//-----------------------------------------------------------------------
				// Fragment to fragment fuse: not implemented
				//-----------------------------------------------------------------------
				if(seq.OP_Type[fcno] == -3) { 
					// Fragment-to-fragment commands (type -3) only print debug output and leave
					// the store unchanged.
					int fragsrcatomno1, fragsrcatomno2;
					
					fragsrcatomno1 = seq.OP1_Ref[fcno];
					fragsrcatomno2 = seq.OP2_Ref[fcno];

					if(debug != null && debug.getWillPrint()) {
						debug.incLevel("FUSE step "+fcno+" F "+fragsrcatomno1+" - F "+fragsrcatomno2);
					}
					if(debug != null && debug.getWillPrint()) debug.println("NOT IMPLEMENTED.");
					if(debug != null && debug.getWillPrint()) store.printInnerCoordinates(debug);
					if(debug != null && debug.getWillPrint()) store.printOut(debug);
					if(debug != null && debug.getWillPrint()) debug.decLevel();
				}
			
				//********************************************
				// VISUALISATION:: a fragment is finished
				//********************************************
				String HTMLtitle = null;
				if(seq.OP_Type[fcno] == -2) {
					HTMLtitle = ""+seq.OP1_Ref[fcno];
				}
					
				if(CleanArgs.cltracer != null) {
					// The tracer moves to task 4 for this command before the optional store
					// visualisation, the step time and the monitor update.
					CleanArgs.cltracer.changeTaskID(4, fcno);
					debug = CleanArgs.getDebug();
				}
		    			 		
				if(CleanArgs.cltracer != null &&
						CleanArgs.cltracer.getVisualisationState() &&
						debug != null && debug.getWillPrint()) {
					store.writeConformersApplet(HTMLtitle, "State of fragment store after fuseStep <B>"+fcno+"</B>:");
				}

				fcbendtime = System.currentTimeMillis();
				fcbtime = fcbendtime - fcbstarttime;
				if(debug != null && debug.getWillPrint()) {
					debug.println("Last step time: "+fcbtime);
				}
				
				if(monitor != null) {
				    monitor.set(fcno+1);
				}
			}
		}
		
		if(debug != null && debug.getWillPrint()) {
			debug.printHR();
			debug.println("Fuse sequence processed");
			store.printOut(debug);
			store.printInnerCoordinates(debug);
		}
		
		//*************************************
		// Check bond lengths
		//*************************************
		if(OPT.ACCEPT_STEREO_NOK == false) {
			// Checked only when stereo failures are not accepted: for every bond, dsd from the two
			// atoms' conformer-0 coordinates is compared with 4·blen·blen, for example 9.0 for a
			// bond length of 1.5. One failing bond prints the pair to standard error and fails the
			// whole build.
			for(int ba=0; ba<seq.mol.b; ba++) {
				int a1 = seq.mol.bat[0][ba];
				int a2 = seq.mol.bat[1][ba];
				
				double blen = seq.mol.blen[ba];
				double dsd = V.dot( V.minus( 
						store.getCoordinate(0, a1),
						store.getCoordinate(0, a2)));
				if(dsd > blen*blen*4.00) {
					System.err.println("Metrid (bond) mismatch: "+a1+" "+a2);
					
					if(CleanArgs.cltracer != null) {
						CleanArgs.cltracer.reportError(5, "Makecoords failed - bond length error");
					}

					lastResult = MAKECOORDS_FAILED;
					return MAKECOORDS_FAILED;
				}
			}
		}
		
		//*************************************
		// Create coordinates+energies to 
		// the coordinate table
		//*************************************
		lastCoords = store.getCoordArray();
		lastEnergy = store.getEnergyArray();

		//*************************************
		// Write all conformers to the given file
		//*************************************
		if(confFile != null) {
			store.writeAllConformers(confFile);
		}

		//*************************************
		// Save the 1st coords to the molecule
		//*************************************
		for(int a=0; a<mol.a; a++) {
			// Conformer 0 of the store is also written into mol.coord, so after a successful build
			// the molecule itself carries the first conformer.
			mol.coord[a][0] = store.coords[0].getV(a, 0);
			mol.coord[a][1] = store.coords[0].getV(a, 1);
			mol.coord[a][2] = store.coords[0].getV(a, 2);
		}
		
		//*************************************
		// Return with OK
		//*************************************
		lastResult = MAKECOORDS_OK;
		return MAKECOORDS_OK;
	}

	//**************************************************************************
	//
	// LOWLEVEL MACHINERY
	//
	//**************************************************************************
	
	/**
	 * Makes the coordinates for the first 2 atoms
	 */
	private void doAtomAtomFusingStep(FuseCommandSequence seq, FragmentStore store,
		debugPrintout debug, int fcno) {

		// This helper handles only type -1 commands and throws for anything else.
		if(seq.OP_Type[fcno] != -1) {
			throw new UnsupportedOperationException("Not an atom-atom fuse step");
		}
		
		int atomno1, atomno2;
		double bondLength;
		
		atomno1 = seq.OP1_Ref[fcno];
		atomno2 = seq.OP2_Ref[fcno];
		
		// b is the bond index, or negative when the two atoms are not bonded, in which case 1.50
		// is used; for example a bond length of 1.54 puts the second atom at (1.54, 0, 0).
		int b = seq.mol.bonds[atomno1][atomno2];
		bondLength = 1.50; // Default bond length
		if(b >= 0) {
			bondLength = seq.mol.blen[b];
		}
		
		//****************************************************************
		// ALLOCATE the atoms in the FragmentStore
		//****************************************************************
		store.confs[atomno1] = 1;
		store.confs[atomno2] = 1;

		//****************************************************************
		// Dim definitions
		//****************************************************************
		store.dims[0][atomno1] = 3;
		store.dims[0][atomno2] = 3;
		store.updateFcmd(fcno);
	       
		//****************************************************************
		// First atom at the origin, second along the x axis
		// at bond length distance
		//****************************************************************
		store.coords[0].putV(atomno1, 0, 0);
		store.coords[0].putV(atomno1, 1, 0);
		store.coords[0].putV(atomno1, 2, 0);

		store.coords[0].putV(atomno2, 0, bondLength);
		store.coords[0].putV(atomno2, 1, 0);
		store.coords[0].putV(atomno2, 2, 0);
	
		//****************************************************************
		// Unit metrics
		//****************************************************************
		store.setMetric(0, atomno1, 0, 1);
		store.setMetric(0, atomno1, 1, 1);
		store.setMetric(0, atomno1, 2, 1);
		store.setMetric(0, atomno2, 0, 1);
		store.setMetric(0, atomno2, 1, 1);
		store.setMetric(0, atomno2, 2, 1);
		//*******************************************************
		// Full debug
		//*******************************************************
		if(debug != null && debug.getWillPrint()) {
			debug.incLevel("FUSE step "+fcno+" A "+atomno1+" - A "+atomno2);

			debug.println("Bond number: "+b);
			debug.println("Bond length: "+bondLength);
			debug.println("A "+atomno1+" - A "+atomno2);
			store.printOut(debug);
			store.printInnerCoordinates(debug);
			
			debug.decLevel();
		}
	}

	public boolean isMaxConfCountReached() {
	    // Reports the flag of the most recent makeCoords2_0 run; builds on zero or one atom do not
	    // change it.
	    return maxConfCountReached;
	}

	/**
	 * Parameters which set how the internal cleaner algorithm works.
	 */
	public static class CleanParams implements Cloneable {
		//************************************
		// FRAGMULTIS: used at the fuse step
		//************************************
		public int OPT_CP_FRAGMULTI_MAX = 50;
		/**
		 * MAX sizes the FragmentStore, while each atom-fuse step takes its multiplicity from
		 * RINGBEFORECLOSE, RING or CHAIN by step kind. setAllConfCount sets all four, which is how
		 * CleanPreferences fills this class.
		 */
		public int OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 50;
		public int OPT_CP_FRAGMULTI_RING = 50;
		public int OPT_CP_FRAGMULTI_CHAIN = 20;

		//************************************
		// STEREOCENTER INCORRECTNESS
		//************************************
		/**
		 * By default, a conformer candidate is abandoned if it
		 * has STEREO_NOK. If set, such candidates are accepted.
		 */
		public boolean ACCEPT_STEREO_NOK = false;

		/**
		 * We set all conformer-counting values to the common value
		 */
		public void setAllConfCount(int count) {
			OPT_CP_FRAGMULTI_CHAIN = count;
			OPT_CP_FRAGMULTI_MAX = count;
			OPT_CP_FRAGMULTI_RING = count;
			OPT_CP_FRAGMULTI_RINGBEFORECLOSE = count;
		}
		
		/**
		 * Returns the max conf count (FRAGMULTI_MAX)
		 */
		public int getMaxConfCount() {
			return OPT_CP_FRAGMULTI_MAX;
		}

		/**
		 * Clones the object
		 */
		public Object clone() {
			try {
				// All fields are primitives, so the shallow Object.clone gives an independent
				// copy; the class implements Cloneable, so the catch is not reached in practice.
				return super.clone();
			} catch(Exception e) {
				return null;
			}
		}
		
		/**
		 * Prints the content
		 */
		public void printout(debugPrintout d) {
			d.printB("CleanParams:");
			d.println("FRAGMULTI CHAIN: "+OPT_CP_FRAGMULTI_CHAIN);
			d.println("FRAGMULTI RING: "+OPT_CP_FRAGMULTI_RING);
			d.println("FRAGMULTI RING before close: "+OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
			d.println("Accept stereo NOK: "+ACCEPT_STEREO_NOK);
		}
	}
	
	/**
	 * CleanPreferences produce a sequence of CleanParams with
	 * increasing conformer counts.
	 */
	public static class CleanPreferences {
		//************************************
		// Initial conformers count
		//************************************
		int initialConformersCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT;
		
		//************************************
		// Conformers multiply count
		//************************************
		int conformerMultiplication = 3;

		//************************************
		// Max possible conformers
		//************************************
		int maxConfCount = CleanArgs.OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT;
		
		/**
		 * Iteration on CleanPreferences: returns the next parameter,
		 * or null if the maximal conformer count was already reached.
		 * 
		 * @param actualParam value returned by previous iterateActualParam() invocation.
		 *			NULL creates the first iteration.
		 * @param minconfcount the minimal conformer number
		 */
		public CleanParams iterateActualParam(CleanParams actualParam, int minconfcount) {
			// Each call returns a new CleanParams with all four counts equal. The first count is
			// the initial count raised to minconfcount, and each later one is the previous MAX
			// times conformerMultiplication, also raised to minconfcount. Both are capped at
			// maxConfCount, and once the previous MAX has reached the cap the result is null. For
			// example initial 5, multiplier 3, cap 100 and minconfcount 0 give 5, 15, 45, 100,
			// then null.
			CleanParams resultParam = null;
			
			if(actualParam == null) {
				resultParam = new CleanParams();
				
				// Initial count
				int conformers = initialConformersCount;
				if(conformers < minconfcount) {
					conformers = minconfcount;
				}
				// The cap wins over minconfcount: with minconfcount 200 and a cap of 100 the count
				// is 100.
				if(conformers >= maxConfCount) {
					conformers = maxConfCount;
				}

				resultParam.setAllConfCount(conformers);
			} else {
				int actualconformercount = actualParam.getMaxConfCount();
				
				if(actualconformercount >= maxConfCount) {
					return null;
				}
				
				int conformers = actualconformercount * conformerMultiplication;
				if(conformers < minconfcount) {
					conformers = minconfcount;
				}
				if(conformers >= maxConfCount) {
					conformers = maxConfCount;
				}
				resultParam = new CleanParams();
				resultParam.setAllConfCount(conformers);
			}

			return resultParam;
		}
	}
	
	/**
	 * Produces coordinates for one fragment with its own FuseBuilder. The builder and the current
	 * CleanParams persist across invokeBuild calls, so a rerun continues the parameter series
	 * where the previous call stopped instead of starting over.
	 */
	public static class DirectFragmentBuildCommand extends BuildCommand {
		myMolecule mol;
		myMolecule origmol;
		FuseBuilder builder;
		CleanParams actualParam;
		CleanPreferences cleanPref = null;
		BuildSequence.Build cmd = null;

		int selAtoms[];
		int anchAtoms[];
		
		/**
		 * The stereo criteria are attached to mol on the first build only.
		 */
		boolean firstInvoke = true;
		/**
		 * Set once the fast fallback has been tried; from then on invokeBuild reports failure
		 * without building.
		 */
		boolean fallbackDoneToSFAST = false;
		
		BuildSequence.Build getCommand() {
			return cmd;
		}

		/**
		 * True if the build failed and produced no coordinates
		 */
		boolean hasDirectBuildChildFailed() {
			return (this.getState() == STATE_FAIL) &&
				(this.getCoordinates() == null || this.getCoordinates().length == 0);
		}
		
		/**
		 * Constructor with known fragment to BuildSequence.Build
		 */
		public DirectFragmentBuildCommand(BuildCommand myparent, BuildSequence.Build cmd, debugPrintout debug) {
			setParentCommand(myparent);
			this.cmd = cmd;
			
			actualParam = null;
			cleanPref = new CleanPreferences();
			
			selAtoms = cmd.getAtoms();
			anchAtoms = cmd.getAnchAtoms();
			origmol = cmd.getMol();
			
			if(debug != null) {
			    debug.incLevel("Direct fragment build init");
			    debug.printB("cmd:");
			    cmd.printout(debug, null);
			}
			if(CleanArgs.doVerbose()) CleanArgs.verbose("Direct fragment build init");
			
			// The builder works on the fragment molecule from getFragment(), not on the command's
			// molecule kept in origmol.
			mol = getFragment().getFragMol();
			
			if(debug != null) {
			    debug.printBC("Molecule");
			    mol.printout(debug);
			}
			
			builder = new FuseBuilder(mol);

			if(debug != null) {
			    debug.decLevel();
			    mol.placeApplet("Fragment");
			}

			disableFallback();
		}

		void initProgressMonitor() {
		    // No progress information
		}
		
		private int invokeClean(int minconfcount) {
			// Starts as FAILED, so a call where the parameter series is already exhausted and the
			// loop body never runs returns failure.
			int result = MAKECOORDS_FAILED;
			int nodeID = -1;
			
			if(CleanArgs.cltracer != null) {
				nodeID = CleanArgs.cltracer.getNodeID();					
				
				CleanArgs.cltracer.incDetail(10);
			}
			debugPrintout debug = CleanArgs.getDebug();

			//***********************************************************
			// Makecoords iterations
			//***********************************************************
			while( (actualParam = cleanPref.iterateActualParam(actualParam, minconfcount)) != null) {
				if(debug != null) debug.printB("New iteration");
				
				if(CleanArgs.doVerbose())	CleanArgs.verbose("New iteration on parameters");

				//----------------------------------------------------------
				// Invoke makecoords
				//----------------------------------------------------------
				if(CleanArgs.doVerbose()) CleanArgs.verbose("Invoke makeCoords2()");
				result = builder.makeCoords2(null, actualParam, null, null, true);
				if(CleanArgs.doVerbose()) CleanArgs.verbose("MakeCoords2() returned with "+result);
				
				if(debug != null && debug.getWillPrint()) {
				    debug.printB("Cleaner result:");
				    
					switch(result) {
						case MAKECOORDS_OK:
							debug.println("OK.");
							debug.println("Max conf count reached: "+builder.isMaxConfCountReached());
						break;
						
						case MAKECOORDS_FAILED:
							debug.println("FAILED.");
						break;
						
						case MAKECOORDS_CANCELLED:
							debug.println("CANCELLED.");
						break;
					}
				}

				//--------------------------------------
				// Evaluation: retry only on failure
				//--------------------------------------
				if(result != MAKECOORDS_FAILED) {
					break;
				}
			}

			if(debug != null)
			    debug.printB("Return status="+result);
			
			if(CleanArgs.cltracer != null) {
				CleanArgs.cltracer.decDetail(nodeID);
			}
						
			return result;
		}

		myMolecule getOrigMol() {
			return origmol;
		}

		int invokeBuild(int minconfcount) {
			if(CleanArgs.doVerbose()) CleanArgs.verbose("invokeBuild in direct fragment build");
			
			// STATE_FAIL and STATE_CANCEL are final: the stored state is returned without a new build.
			if(getState() != STATE_FAIL && getState() != STATE_CANCEL) {
				if(fallbackDoneToSFAST) {
					if(CleanArgs.doVerbose()) CleanArgs.verbose("Fallback done to S{fast}=true; return state fail");
					setState(STATE_FAIL);
					return getState();
				}

				if(CleanArgs.verboseLevel > 0) CleanArgs.verbose("Invoking direct build.");
				int retState = invokeBuild_0(minconfcount);
				// STATE_SUCCES and STATE_CANCEL pass through. A failure with no coordinates tries the
				// fast fallback once, and fallbackDoneToSFAST makes every later call return
				// failure.
				if(retState == STATE_SUCCES || retState == STATE_CANCEL) {
					return retState;
				} else {
					// A failure that still left registered coordinates returns STATE_FAIL without
					// trying the fallback.
					if(getCoordinates() == null || getCoordinates().length == 0) {
						// The flag is set before the attempt, so the fallback runs at most once
						// per command whatever its outcome.
						fallbackDoneToSFAST = true;
						if(CleanArgs.verboseLevel > 0) CleanArgs.verbose("Invoking FastFallBack build.");
						if(tryFastFallback() == STATE_SUCCES) return STATE_SUCCES;
					}

					return STATE_FAIL;
				}
			} else {
				if(CleanArgs.doVerbose()) CleanArgs.verbose("Return state "+this.getState());
				return getState();
			}
		}
		
		int invokeBuild_0(int minconfcount) {
			if(firstInvoke) {
				firstInvoke = false;
				
				mol.stereo = getStereoForUnderlying();
			}

			// Called before every build, so every optimisation in this builder uses the 0.01 limit
			// instead of the CleanArgs tables.
			builder.setOverridenOptimizationLimit(0.01);

			int result;
			
			//
			// A previous run which did not reach the max conf count
			// is not repeated
			//
			if((builder.getLastResult() != 0) &&
					! builder.isMaxConfCountReached()) {
				// After a finished run (lastResult not 0), a new build is made only if that run
				// reached the conformer cap at some step; for example after an OK run with the
				// flag false, every further call returns STATE_FAIL here.
				return STATE_FAIL;
			} else {
			
				//**********************************************************
				// Normal invokation
				//**********************************************************
				if(CleanArgs.verboseLevel > 0) CleanArgs.verboseInc("Incoking Direct fragment build  - method invokeClean()");
				result = invokeClean(minconfcount);
		
				if(CleanArgs.verboseLevel > 0) CleanArgs.verboseDec("returned:"+getStateString());
				switch(result) {
				case MAKECOORDS_OK:
					// Only a successful build registers coordinates, and builder.getCoordinates()
					// hands over the builder's own table.
					registerCoordinates(builder.getCoordinates());
					return STATE_SUCCES;

				case MAKECOORDS_FAILED:
					return STATE_FAIL;

				case MAKECOORDS_CANCELLED:
					return STATE_CANCEL;
				}

				// Reached only for a code outside the three constants, which is reported and
				// treated as failure.
				System.err.println("ERROR: wrong return state from invokeClean()");
				return STATE_FAIL;
			}
		}
	}	
}
