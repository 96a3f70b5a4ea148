/*
 * Runs a 3D clean of a molecule in place, driven by an option string. modfunc clears shared static
 * state, wraps an optional progress monitor and calls modfuncCore. modfuncCore parses the options
 * into static settings, instance fields and an ordered list of parameter sets, then picks one of
 * several builders. Around the build it can add temporary or permanent hydrogens, strip the
 * temporary ones together with their conformer data, run a Dreiding optimization, compute energies
 * and store timings as molecule properties. Much of this state is static or lives in CleanArgs;
 * reset() clears it at the start of each call. FragmentOptimizer exposes one fragment's
 * connectivity and coordinates to an optimizer.
 */
package beldetia.marvin.modules;

import beldetia.marvin.calculations.ConformerPlugin;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.build.FragClean;
import beldetia.marvin.modelling.build.FragmentAtomFuseStore;
import beldetia.marvin.modelling.build.FragmentStore;
import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.build.MinkowskiBuilder;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.CleanCheck;
import beldetia.marvin.modelling.diag.DiagModules;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.BooleanBuffer;
import beldetia.marvin.modelling.util.IntegerBuffer;
import beldetia.marvin.modelling.util.ProgressMonitor;
import beldetia.marvin.modelling.util.ProgressTools;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modelling.util.TimeoutCancellerImpl;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CGraph;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class Clean3D extends MarvinModule implements CallbackIface {
  /**
   * Bond order values: 1 for single, 2 for double and 3 for triple bonds.
   */
  public static final int SINGLE = 1;
  public static final int DOUBLE = 2;
  public static final int TRIPLE = 3;

  /**
   * Ideal bond angles in radians for common coordination geometries. The trailing comments give
   * the degree values; for example 2.0943951023931953 rad is 2π/3.
   */
  public static final double LINEAR = Math.PI; // 180 degree
  public static final double TRIGONAL = 2.0943951023931953; // 120 degree
  public static final double TETRAHEDRAL = 1.9106119; // 109.47 degree
  public static final double TRIGONAL_BIPYRAMIDAL_1 = Math.PI/2; // 90 degree
  public static final double TRIGONAL_BIPYRAMIDAL_2 = 2.0943951023931953; // 120 degree
  public static final double TRIGONAL_BIPYRAMIDAL_3 = Math.PI; // 180 degree
  public static final double OCTAHEDRAL_1 = Math.PI/2; // 90 degree
  public static final double OCTAHEDRAL_2 = Math.PI; // 180 degree

  /**
   * Norm tolerance in askLocalCoordinates. A basis vector whose metric squared norm is at most
   * this value is left unnormalized, so a degenerate set of neighbours never divides by a
   * near-zero length.
   */
  public static final double EPS = 1e-4;

  /**
   * The same value is passed to MinkowskiBuilder and to Optimization.GradOpt in optimizeDreiding.
   */
  public static int OPT_TO_USE = 48;

  boolean DreidingAfterClean = false;
  boolean JustDreiding = false;
  
  /**
   * Holds the structure as it was before cleaning. It starts as the input object itself and is
   * replaced by a copy when a clean or prehydrogenation runs. On failure it is printed in the
   * export format, so the output shows the input and not the half-built result.
   */
  Molecule orig_clone = null;
  SelectionMolecule molfrag;
  public static boolean disableDevelFeatures = false;

  /**
   * Time limit in milliseconds for the TimeoutCancellerImpl. It stays 0 until the timelimit option
   * or the defaults chosen in modfuncCore set it.
   */
  public static long OPT_timelimit = 0;
  public static boolean OPT_timelimit_given = false;

  /**
   * Set when the caller's progress monitor asks for cancellation, so a failure caused by that
   * cancel is not printed as "Clean failed.". reset() clears it.
   */
  private static final BooleanBuffer pocancelled = new BooleanBuffer(false);

  /**
   * When true, the builders keep several conformers and store them in the source molecule. The ca
   * option and strategy 4 set it.
   */
  public static boolean OPT_fillMolWithConformers = false;
  /**
   * Conformer counts handed to FragClean.startClean. The ca option and strategy 4 set them, and a
   * failed license check can lower the reported count to 1.
   */
  int expectedConformerCount = 1;
  int reportedConformerCount = -1;

  boolean OPT_hydrogenize = false;
  boolean OPT_storetimestamps = false;
  public static Stopper OPT_stopper_equivalences = null; 
  public static Stopper OPT_stopper_Fusebuilder_makecoords = null; 
  public static Stopper OPT_stopper_Buildsequence_construct = null; 
  public static Stopper OPT_stopper_Fragclean_FFFaftercheck = null; 
  public static Stopper OPT_stopper_MD = null; 
  public static Stopper OPT_stopper_Optimization = null; 
  public static Stopper OPT_stopper_OAtrigger = null; 

  /**
   * Flat list of alternating tag and value strings. addTimestampItem fills it and
   * storeTimestampVector writes it out as molecule properties.
   */
  static Vector OPT_timestampvector = null;

  /**
   * Records the tag with the current wall-clock time in milliseconds and creates the list on first
   * use. Values are kept as strings so storeTimestampVector can set them directly as properties.
   */
  public static void addTimestampItem(String tag) {
      long ts = System.currentTimeMillis();
      if (OPT_timestampvector == null)
        OPT_timestampvector = new Vector();
      OPT_timestampvector.add(tag);
      OPT_timestampvector.add(""+ts);
  }

  /**
   * Same as the overload above, but the value comes from the caller. modfuncCore also uses it for
   * durations and for a heap size, not only for points in time.
   */
  public static void addTimestampItem(String tag, long ts) {
      if (OPT_timestampvector == null)
        OPT_timestampvector = new Vector();
      OPT_timestampvector.add(tag);
      OPT_timestampvector.add(""+ts);
  }

  /**
   * Every add writes a tag and a value, so the list always has even length and each pass consumes
   * one pair. The list is dropped afterwards so the next run starts empty.
   */
  void storeTimestampVector(Molecule m) {
      if (OPT_timestampvector != null) {
        // The vector holds tag / value pairs
        for (int i = 0; i < OPT_timestampvector.size(); ++ i) {
          // The post-increment here and the loop's ++i move two entries per pass, so the pass
          // reads indices 0 and 1, then 2 and 3.
          String tag = (String)OPT_timestampvector.get(i++);
          String date = (String)OPT_timestampvector.get(i);
          m.setProperty(tag, date);
        }
      }
      OPT_timestampvector = null;
  }

  public static boolean OPT_killflags = true;
  
  int OPT_optimization = 0;
  boolean OPT_CALCENERGY = false;
  boolean OPT_STOREENERGY = false;

  public static double OPT_CP_MINMET = 2;     
  public static double OPT_CP_MINORTHOCANDIDATE = 0.2; 
  public static double OPT_CP_EPS = 1e-4;
  public static boolean OPT_CP_ONETORSION = true;
  public static boolean OPT_CP_SKIP_NONPLACED_WISHES = true;
  public static boolean OPT_CP_OPTIMIZEONLYTHELASTRINGCLOSE = false;
 
  static double OPT_CP_RICT_MAX_DRMSD0 = 20;   
  static double OPT_CP_RICT_MAX_DRMSD1 = 100;
  static double OPT_CP_OPTIM_MAX_DDENERGY = 10000;
  
  public static boolean OPT_CP_NOTORSIONIFDETERMINED = true;
  
  public static boolean OPT_CP_RICTENABLED = true;
  
  public static boolean OPT_UI_OPTIMISER_PAUSED = false;
  
  //////////////////////////////////////////////////////////
  // Ui variables
  //////////////////////////////////////////////////////////
  
  public static boolean OPT_UI_NOCHOOSERDIALOG = true;
  
  //////////////////////////////////////////////////////////
  // Debug env variables
  //////////////////////////////////////////////////////////

  public static boolean OPT_DEBUG_SKIPBUILD = false;
  
  boolean OPT_DEBUG_BUILDPARAMLOG = false;
  public static String OPT_DEBUG_PARAMLOGPREFIX = "paramlog";
 
  public static boolean OPT_DEBUG_WRITEFINALS = false;
  // final conformers file (suffix .<sequence number>.sdf will be added) 
  public static String OPT_DEBUG_FINALSFILEPREFIX = "conformers";

  /**
   * Set by the sames option to its first argument.
   */
  public static String OPT_DEBUG_SAMESUFFIX = null;

  /**
   * Output format used to print the original structure to standard error when a clean fails.
   * Option P replaces it, and P with no argument sets it to null, which turns that print off.
   */
  String OPT_DEBUG_EXPORTFAILED = "smiles";

  /**
   * Set only through the skiponelicensecheck callback. reset() leaves these two flags unchanged.
   */
  protected static boolean skipOneLicenseCheck = false;
  protected static boolean skipOneLicenseCheckRequested = false;

  boolean OPT_DREIDING = false;
  boolean DOCLEANFORNON3D = false;
  boolean MERGETOBUILDMOL = false;
  
  /**
   * Checked at the start of modfunc. modfuncCore sets it only while debug printing is active and
   * clears it on every exit path, including thrown exceptions.
   */
  public static boolean noCleanReinvoke = false; // Clean already running, reinvokation not possible using this clean
  
  private boolean restrictConformerCount = true;

  /**
   * Returns true when every fragment's current x, y, z coordinates pass
   * FinalDescriptorArray.findBigTetrahedron. It returns false at the first fragment that does not,
   * and true for a molecule with no fragments. With the skip-3D setting, modfuncCore uses it to
   * leave an input that is already 3D untouched. The four IntegerBuffers receive outputs that this
   * method discards.
   */
  public boolean checkGeometry(Molecule mol) {
    CGraph[] molfrags = mol.findFrags(SelectionMolecule.class);
    for (int iii = 0; iii < molfrags.length; ++iii) {
      SelectionMolecule frag = (SelectionMolecule)molfrags[iii];
      double[][] crd = new double[frag.getAtomCount()][3];
      for (int j = 0; j < crd.length; ++j) {
        MolAtom atom = frag.getAtom(j);
        crd[j][0] = atom.getX();
        crd[j][1] = atom.getY();
        crd[j][2] = atom.getZ();
      }
      if (!FragmentAtomFuseStore.FinalDescriptorArray.findBigTetrahedron(crd, new IntegerBuffer(),
          new IntegerBuffer(), new IntegerBuffer(), new IntegerBuffer())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Clears the static state an earlier call may have left: the reentry guard, every stopper, the
   * time limit, the timestamp list, the cancellation flag and the CleanArgs settings. modfunc
   * calls it before each run.
   */
  public static void reset() {
    noCleanReinvoke = false;
    OPT_stopper_equivalences = null;
    OPT_stopper_Fusebuilder_makecoords = null;
    OPT_stopper_Buildsequence_construct = null;
    OPT_stopper_Fragclean_FFFaftercheck = null;
    OPT_stopper_MD = null;
    OPT_stopper_Optimization = null;
    OPT_stopper_OAtrigger = null;
    OPT_timelimit = 0;
    OPT_timelimit_given = false;
    OPT_timestampvector = null;
    pocancelled.b = false;
    CleanArgs.reset();
  }
  
  /**
   * Prints the message and then throws UnsupportedOperationException, so an option handler never
   * continues past the error. In modfuncCore this is a RuntimeException, so it reaches the catch
   * that closes the tracer, clears the guard and rethrows.
   */
  private void reportOptionError(String s) {
  	
  	System.err.println("ERROR IN OPTIONS: " + s);
  	throw new UnsupportedOperationException(s);
  	
  }
  
  /**
   * Handles the diversity option. paramno counts the arguments after the option name and par1 is
   * the first of them; "diversity:0.5" sets OPT_FINALSTEP_MINRMSD to 0.5. A value below 0.1 throws
   * inside the try. The catch below takes that exception too, so both messages print and the parse
   * error is the exception that leaves the method.
   */
  private void processOptionDiversity(int paramno, debugPrintout dbgr, String par1) {
    
  	if (paramno == 0)
  		reportOptionError("No diversity limit given for option [diversity]. Use a float not smaller than 0.1");
  	else {
  		try {
  			double diversity = Double.parseDouble(par1);
  			if ( diversity < 0.1) {
  				reportOptionError(
  				"Given diversity limit " + diversity + " is less than 0.1. Use a float not smaller than 0.1"
  				);
  			}
  			
  			CleanArgs.OPT_FINALSTEP_MINRMSD = diversity;
  			
  			if (CleanArgs.doVerbose()) {
    			CleanArgs.verbose("Diversity limit set to " + diversity);
    		}
  			
  		} catch (Exception e) {
  			reportOptionError("Unable to parse diversity limit \"" + par1 + "\"");
  		}
  	}
  	
  	// Checked after the value was stored, so a second argument still throws, but the first one has
  	// already taken effect.
  	if (paramno > 1) {
  		reportOptionError("More than 1 argument given for option [diversity].");
  	}
    
    
  }
  
  /**
   * Handles the L option. An index i with 0 ≤ i < OPT_LIMITS_NAMES.length becomes
   * OPT_LIMITS_FINALOPT, which later selects OPT_LIMITS_VALUES[i] as the Dreiding optimization
   * limit. Extra arguments only print a warning here, whereas diversity and c throw on them.
   */
  private void processOptionL(int paramno, debugPrintout dbgr, String par1) {
    
  	if (paramno == 0)
  		reportOptionError("No optimization limit given for option [L]. Use an integer between 0 and " + CleanArgs.OPT_LIMITS_NAMES.length);
  	else if (par1 != "") {
  		try {
  			int limitno = Integer.parseInt(par1);
  			if ( limitno < 0 || limitno >= CleanArgs.OPT_LIMITS_NAMES.length) {
  				reportOptionError("Invalid optimization limit. Use an integer between 0 and " + CleanArgs.OPT_LIMITS_NAMES.length);
  			}
  			else {
  				CleanArgs.OPT_LIMITS_FINALOPT = limitno;
  			}
  		} catch (Exception e) {
  			reportOptionError("Unable to parse optimization limit. Use an integer between 0 and " + CleanArgs.OPT_LIMITS_NAMES.length);
  		}
  		
  	}
  	
  	if (paramno > 1) {
  		System.err.println("More than 1 argument given for option [L]. Only the first will be processed.");
  	}
    
    
  }
  
  /**
   * Handles the c option. The first argument chooses the cleaner: 0 simple (startClean2), 1
   * Minkowski, 2 none, 3 fragment cleaner. An optional second argument, 0 or 1, sets whether
   * inputs that already have valid 3D geometry are skipped. For "c:3:1" the message is "[c]
   * Cleaner to use: New for non-3D".
   */
  private void processOptionC(int paramno, debugPrintout dbgr, String par1, String par2) {
    
  	if (par1.equalsIgnoreCase("0")) {
  		CleanArgs.OPT_CLEAN_CLEANERTOUSE = 0;
  	}
  	else if (par1.equalsIgnoreCase("1")) {
  		System.err.println("WARNING! Using old cleaner not recommended.");
  		CleanArgs.OPT_CLEAN_CLEANERTOUSE = 1;
  	}
  	else if (par1.equalsIgnoreCase("2")) {
  		CleanArgs.OPT_CLEAN_CLEANERTOUSE = 2;
  	}
  	else if (par1.equalsIgnoreCase("3")) {
  		CleanArgs.OPT_CLEAN_CLEANERTOUSE = 3;
  	}
  	else {
  		reportOptionError("Missing or invalid cleaner selection in option [c]. Use 0,1,2 or 3");
  	}
  	
  	// With only one argument, par2 is "" and the skip-3D flag keeps its current value.
  	if (paramno > 1) {
  		if (par2.equalsIgnoreCase("0")) {
  			CleanArgs.OPT_CLEAN_SKIP3D = false;
  		}
  		else if (par2.equalsIgnoreCase("1")) {
  			CleanArgs.OPT_CLEAN_SKIP3D = true;
  		}
  		else {
  			reportOptionError("Invalind second parameter (skip clean for 3D structures) in option [c]. Use 0 or 1");
  		}
		
  	}
  	if (paramno > 2) {
  		reportOptionError("Too many parameters for option [c].");
  	}
    
      String msg = "[c] Cleaner to use: ";
      switch(CleanArgs.OPT_CLEAN_CLEANERTOUSE) {
	      case 0: {
	          msg += "Simple";
	          break;
	      }
		  case 1: {
	    	  msg += "Minkowski";
	    	  break;
	      }
	      case 2: {
	          msg += "None";
	          break;
	      }
	      case 3: {
	          msg += "New";
	          break;
	      }
      }
      // The None cleaner never cleans, so the message omits the 3D scope for it.
      if (CleanArgs.OPT_CLEAN_CLEANERTOUSE != 2) {
        msg += " for " + (CleanArgs.OPT_CLEAN_SKIP3D ? "non-3D" : "All");
      }

      if (dbgr != null)
        dbgr.println(msg);
      if (CleanArgs.doVerbose()) 
        CleanArgs.verbose(msg);    
  }
  
  /**
   * params[0] is the option name and the rest are its arguments; missing arguments become "" so
   * the handlers need no length checks. Returns true when the name is c, l or diversity in any
   * case and the option has been applied. Returns false so modfuncCore's own chain can try the
   * option.
   */
  private boolean processOption(String[] params, debugPrintout dbgr) {
	    
	String partypt = ((params.length > 0) ? params[0] : "");
  	int parno = params.length - 1;
  	String par1 = ((parno >= 1) ? params[1] : "");
  	String par2 = ((parno >= 2) ? params[2] : "");
  	String par3 = ((parno >= 3) ? params[3] : "");
  	String par4 = ((parno >= 4) ? params[4] : "");
  	String par5 = ((parno >= 5) ? params[5] : "");
  	
  	if (partypt.equalsIgnoreCase("c")) {
  		processOptionC(parno, dbgr, par1, par2);
  		return true;
  	}
    else if (partypt.equalsIgnoreCase("l")) {
    	processOptionL(parno, dbgr, par1);	
    	return true;
	}
    else if (partypt.equalsIgnoreCase("diversity")) {
    	processOptionDiversity(parno, dbgr, par1);
    	return true;
	}
  	
  	return false;
  }
  
  //////////////////////////////////////////////////////////
  // Modfunc
  //////////////////////////////////////////////////////////

  private Object modfuncCore(Molecule obj, MoleculeGraph mol, String options, ProgressMonitor monitor, boolean givenmon) {
    // alt_params is the ordered list of parameter sets that startClean2 tries one after another
    // when a build fails. params always points at the list's last entry, and later options edit
    // that entry. The list starts with one default set.
    FuseBuilder.CleanParams params = new FuseBuilder.CleanParams();
    myList alt_params = new myList(10);
    alt_params.add(params);
    // Help is printed when the options start with 'h' or contain '?', and processing then goes on
    // as usual.
    if (options.length() > 0 && (options.charAt(0) == 'h' || options.indexOf('?') >= 0)) {
      System.err.println(CleanArgs.getHelpMessage(params));
    }

    // Each row is one option: element 0 is the name and the following elements are its arguments.
    String[][] cmdsplit = TextUtils.tokenizeOptions(options, null);

    Tracer.checkTracehelp(cmdsplit);
    
    // Search for old debug option
    for (int i = 0; i < cmdsplit.length; ++i) {
      if (cmdsplit[i].length >= 1 && 
            (cmdsplit[i][0].equalsIgnoreCase("debug"))
        ) {
        System.err.println("Using [debug] not supported more, use option [trace] instead.");
      }
    }
    
    /* Check the trace option early */
    for (int i = 0; i < cmdsplit.length; ++i) {
      if (cmdsplit[i].length >= 1 && 
            (cmdsplit[i][0].equalsIgnoreCase("trace"))
        ) {
        // Only the first trace option counts, because both branches leave the loop. The tracer has
        // to exist before the main loop so that the dbgr fetched below picks it up.
        if (disableDevelFeatures) {
        /* version with disabled develop features */
          System.err.println("Trace feature disabled.");
          break;
        } 
        else {
          CleanArgs.cltracer = new Tracer();
          CleanArgs.cltracer.parseOptionParameters(cmdsplit[i]);

          debugPrintout tdbgr = CleanArgs.getDebug();
          if (tdbgr != null) {
            tdbgr.incLevel("modfunc() arguments");
            tdbgr.printB("Option string:");
            tdbgr.println(options);
            // Tokenizing again with the debug printer only logs how the string was split; the
            // result is not used.
            TextUtils.tokenizeOptions(options, tdbgr);
            tdbgr.decLevel();
          }
          break;
        }
      }
    }

    debugPrintout dbgr = CleanArgs.getDebug();
    // Nested cleans are blocked while debug output is active. Every exit path of this method
    // clears the guard again.
    if (dbgr != null && dbgr.getWillPrint()) {
      System.err.println("WARNING: Clean reentry disabled");
      Clean3D.noCleanReinvoke = true;
    }
    
    boolean specifiedStrategy = false;
    DiagModules diag = null;
    if (dbgr != null) dbgr.incLevel("Process options");
    try {
    // Main option loop. Options handled by processOption come first, then S, nolookup and P. Names
    // compared with equals (S, P, diag, CPminmet, CPeps, CPonet, CPfragmulti, UInochoose) are
    // case-sensitive; the others ignore case.
    for (int i = 0; i < cmdsplit.length; ++i) {
      int parno = cmdsplit[i].length - 1;
      String partypt = ((cmdsplit[i].length > 0) ? cmdsplit[i][0] : "");
      // partypt1 to partypt5 are the option's arguments, or "" where an argument is absent.
      String partypt1 = (((cmdsplit[i].length - 1) >= 1) ? cmdsplit[i][1] : "");
      String partypt2 = (((cmdsplit[i].length - 1) >= 2) ? cmdsplit[i][2] : "");
      String partypt3 = (((cmdsplit[i].length - 1) >= 3) ? cmdsplit[i][3] : "");
      String partypt4 = (((cmdsplit[i].length - 1) >= 4) ? cmdsplit[i][4] : "");
      String partypt5 = (((cmdsplit[i].length - 1) >= 5) ? cmdsplit[i][5] : "");
      
      if (processOption(cmdsplit[i], dbgr)) {
      	; // already handled
      }
      
      else if (partypt.equals("S")) {
      	// A strategy can be given by number or by name, so "S:fast" is the same as "S:1". An
      	// invalid value leaves specifiedStrategy false, so the default strategy for the simple
      	// cleaner still applies later.
      	if (partypt1.equals("0")) {
          specifiedStrategy = true;
          setCleanStrategy(0, alt_params, dbgr);
      	}
        else if (partypt1.equals("1") || partypt1.equals("fast")) {
          setCleanStrategy(1, alt_params, dbgr);
          specifiedStrategy = true;
        }
        else if (partypt1.equals("2") || partypt1.equals("nofaulty")) {
          specifiedStrategy = true;
          setCleanStrategy(2, alt_params, dbgr);
        }
        else if (partypt1.equals("3") || partypt1.equals("fine")) {
          setCleanStrategy(3, alt_params, dbgr);
          specifiedStrategy = true;
        }
        else if (partypt1.equals("4") || partypt1.equals("conformers")) {
          setCleanStrategy(4, alt_params, dbgr);
          specifiedStrategy = true;
        }
        else if (partypt1.equals("5")) {
          specifiedStrategy = true;
          setCleanStrategy(5, alt_params, dbgr);
        }
        else {
          System.err.println("Invalid clean strategy: " + partypt1);
          System.err.println("Default strategy will be used");
        }
        // setCleanStrategy may have appended clones, so params moves to the new last entry. Later
        // options such as acceptfault then change only that entry.
        params = (FuseBuilder.CleanParams)alt_params.get(alt_params.size() - 1);
      }
      else if (partypt.equalsIgnoreCase("nolookup")) {
         CleanArgs.OPT_CLEAN_SKIPDBLOOKUP = true;
      }
      else if (partypt.equals("P")) {
        
		// An empty first argument gives null, which turns off printing of the failed structure.
		OPT_DEBUG_EXPORTFAILED = (partypt1.length()>0) ? partypt1 : null;

        if (OPT_DEBUG_EXPORTFAILED == null) {
          if (dbgr != null)
            dbgr.println("[P]{} Disable export faileds");
        }
        else {
          if (dbgr != null)
            dbgr.println("[P]{"+OPT_DEBUG_EXPORTFAILED+"} Export faileds");
        }
      }
      else if (
            !partypt.equalsIgnoreCase("debug") &&
            !partypt.equalsIgnoreCase("trace")
        ) { /* Debug or trace is already handled! */
        // With a diag option, the method runs only the diagnostics after parsing and returns null
        // without cleaning.
        if (partypt.equals("diag")) {
          diag = new DiagModules(cmdsplit[i], obj);
        }
        else if (partypt.equalsIgnoreCase("v")) {
          // v raises the verbose level by 1 and vv by 2. Repeated options add up, so v given twice
          // plus vv gives level 4.
          CleanArgs.verboseLevel++;
          CleanArgs.verbose("Verbose level=" + CleanArgs.verboseLevel);
        }
        else if (partypt.equalsIgnoreCase("vv")) {
          CleanArgs.verboseLevel+=2;
          CleanArgs.verbose("Verbose level=" + CleanArgs.verboseLevel);
        }
        else if (partypt.equalsIgnoreCase("hyperfine")){
            CleanArgs.OPT_FRAGCLEAN_HYPERFINE = true;
        }
        else if (partypt.equalsIgnoreCase("skipbuild")) {
          OPT_DEBUG_SKIPBUILD = true;
          if (dbgr != null)
            dbgr.println("[skipbuild] Skip build steps.");
        }
        else if (partypt.equalsIgnoreCase("sames")) {
          OPT_DEBUG_SAMESUFFIX = partypt1;
          System.err.println("Same structures with short clip will be writen.");
        }

        
        else if (partypt.equalsIgnoreCase("paramlog")) {
          OPT_DEBUG_BUILDPARAMLOG = true;
          if (partypt1 != "") {
            OPT_DEBUG_PARAMLOGPREFIX = partypt1;
          }
          if (dbgr != null)
            dbgr.println("[paramlog] Build parameter log. Prefix: "+OPT_DEBUG_PARAMLOGPREFIX);
        }
        else if (partypt.equalsIgnoreCase("hydrogenize")) {
          OPT_hydrogenize = true;
          if (dbgr != null)
            dbgr.println("[hydrogenize] Hydrogenize after clean");
        }
        else if (partypt.equalsIgnoreCase("prehydrogenize")) {
          CleanArgs.OPT_CLEAN_PREHYDROGENIZE = true;
          if (dbgr != null)
            dbgr.println("[prehydrogenize] Hydrogenize before clean");
        }
        else if (partypt.equalsIgnoreCase("timestamp")) {
          // All stoppers are created here so the build phases can time themselves. After the
          // clean, only stoppers whose start was invoked produce a timing property.
          OPT_storetimestamps = true;
          OPT_stopper_equivalences = new Stopper(false); 
  		  OPT_stopper_Buildsequence_construct = new Stopper(false); 
  		  OPT_stopper_Fusebuilder_makecoords = new Stopper(false); 
  		  OPT_stopper_Fragclean_FFFaftercheck = new Stopper(false); 
  		  OPT_stopper_MD = new Stopper(false); 
  		  OPT_stopper_Optimization = new Stopper(false); 
  		  OPT_stopper_OAtrigger = new Stopper(false); 
          if (dbgr != null)
            dbgr.println("[timestamp] Store timestamps");
        }

        else if (partypt.equalsIgnoreCase("timelimit")) {
          try {
            // The argument is in seconds, so "timelimit:30" gives 30000 ms. On a parse error the
            // limit becomes 0 and OPT_timelimit_given stays false, so the default limit is applied
            // later.
            OPT_timelimit = Long.parseLong(partypt1) * 1000;
            OPT_timelimit_given = true;
          }
          catch(Exception e) {
            System.err.println("Cannot read timelimit from "+partypt1+". Defaults will be used.");
            OPT_timelimit = 0;
          }
          if (dbgr != null)
            dbgr.println("[timelimit] Use time limit " + OPT_timelimit);
        }

	    else if (partypt.equalsIgnoreCase("writeconfs")) {
          OPT_DEBUG_WRITEFINALS = true;
          if (partypt1 != "") {
            OPT_DEBUG_FINALSFILEPREFIX = partypt1;
          }
          if (dbgr != null)
            dbgr.println("[writeconfs] Write final conformers. Prefix: "+OPT_DEBUG_FINALSFILEPREFIX);
        }

        else if (partypt.equalsIgnoreCase("ca")) {
          // ca always switches to strategy 5 and to conformer output. The first argument is the
          // number of conformers to report and the second the number expected: "ca:10:20" gives 10
          // and 20, and "ca:10" gives 10 for both. A first count below 1 becomes a very large
          // value so that all conformers are kept, as the warning says.
          OPT_fillMolWithConformers = true;
          if (dbgr != null)
            dbgr.println("[ca] Fill molecule property with conformational analysis info.");
          specifiedStrategy = true;
          setCleanStrategy(5, alt_params, dbgr);
          if (partypt1.length() != 0) {
            try {
              reportedConformerCount = Integer.parseInt(partypt1);
              if (reportedConformerCount < 1) {
                reportedConformerCount = 0x3fffffff;
                System.err.println("Warning! Generate ALL conformers. This can run out of memory!");
              }
              expectedConformerCount = reportedConformerCount;
            }
            catch(Exception e) {
              System.err.println("ERROR: Cannot parse reported conformer count \"" + partypt1 + "\" for option [ca] ");
            }
          }
          if (partypt2.length() != 0) {
            try {
              expectedConformerCount = Integer.parseInt(partypt2);
              if (expectedConformerCount < 1) {
                // An expected count below 1 falls back to the reported count, so "ca:10:0" gives
                // 10 for both.
                expectedConformerCount = reportedConformerCount;
              }
            }
            catch(Exception e) {
              System.err.println("ERROR: Cannot parse expected conformer count \"" + partypt2 + "\" for option [ca] ");
            }
          }
        } else if (partypt.equalsIgnoreCase("o")) {
          // If the next option is a bare "D", it is taken as this option's first argument and the
          // loop skips it. So "o" followed by "D" acts like "o:D".
          if (i < cmdsplit.length - 1) {
            String nl = (((cmdsplit[i + 1].length) > 0) ? cmdsplit[i + 1][0] : "");
            if (nl.equalsIgnoreCase("D")) {
              partypt1=nl;
              i++;
            }
          }
          // O0 and OD change nothing. Otherwise "o:1:1:2" turns on Dreiding optimization and
          // energy printing and sets the limit index to 2. A limit that is out of range or cannot
          // be parsed is ignored without a message.
          if (partypt1.equalsIgnoreCase("0") || partypt1.equals("D")) {
            if (dbgr != null)
              dbgr.println("O0 and OD are kept for compatibility reasons");
          }
          else {
            if (partypt1.equalsIgnoreCase("1")) {
              OPT_optimization = 1;
            }
            if (partypt2.equalsIgnoreCase("1")) {
              OPT_CALCENERGY = true;
            }
            if (partypt3 != "") {
              try {
                int o_limit = Integer.parseInt(partypt3);
                if ((o_limit >= 0) && (o_limit < CleanArgs.OPT_LIMITS_NAMES.length)) {
                  CleanArgs.OPT_LIMITS_FINALOPT = o_limit;
                }
              } catch(Exception e) { }
            }
            if (dbgr != null) dbgr.println("[o] Optimization to use: "+(OPT_optimization==0 ? "No" : "Dreiding")+" Calc energy: "+OPT_CALCENERGY+" Limit: "+CleanArgs.OPT_LIMITS_FINALOPT+" ("+CleanArgs.OPT_LIMITS_NAMES[CleanArgs.OPT_LIMITS_FINALOPT]+")");
          }
        }
        else if (partypt.equalsIgnoreCase("E")) {
          // After the clean, the Dreiding energy sum, or a marker for an aborted or failed run, is
          // stored as the "Energy" property.
          OPT_STOREENERGY = true;
          if (dbgr != null)
            dbgr.println("[E] Store Dreiding energy in SDF property");
        }
        else if (partypt.equals("CPminmet")) {
          try {
            OPT_CP_MINMET = Double.parseDouble(partypt1);
            if (dbgr != null) 
              dbgr.println("[CPminmet] OPT_CP_MINMET="+OPT_CP_MINMET);
          }catch (Exception e) {
            if (dbgr != null) 
              dbgr.println("[CPminmet] parse error.");
            System.err.println("Bad [CPminmet] argumantum.");
          }
        }
        else if (partypt.equals("CPeps")) {
          try {
            OPT_CP_EPS = Double.parseDouble(partypt1);
            if (dbgr != null) 
              dbgr.println("[CPeps] OPT_CP_EPS="+OPT_CP_EPS);
          }catch (Exception e) {
            if (dbgr != null) 
              dbgr.println("[CPeps] parse error.");
            System.err.println("Bad [CPeps] argumantum.");
          }
        }
        else if (partypt.equals("CPonet")) {
          // Boolean.valueOf gives true only for "true" in any letter case. Anything else,
          // including "", gives false.
          OPT_CP_ONETORSION = Boolean.valueOf(partypt1);
          if (dbgr != null) 
            dbgr.println("[CPonet] OPT_CP_ONETORSION="+OPT_CP_ONETORSION);
        }
        else if (partypt.equalsIgnoreCase("nextparamset") || 
                 partypt.equalsIgnoreCase("np")) {
          // Starts a new alternative parameter set as a copy of the current one. Options that
          // follow change only the copy, so startClean2 tries the earlier set first and this one
          // only if that fails.
          params = (FuseBuilder.CleanParams)params.clone();
          alt_params.add(params);
          if (dbgr != null) 
            dbgr.println("[nextparamset] Parameter list new item");
        }
        else if (partypt.equalsIgnoreCase("acceptfault")) {
          // Applies only to the current last parameter set.
          params.ACCEPT_STEREO_NOK = true;
          if (dbgr != null) 
            dbgr.println("[acceptfault] Accept any structure generated");
        }
        else if (partypt.equals("CPfragmulti") ||
                 partypt.equalsIgnoreCase("fm")) {
          // One argument sets all three multipliers. A second one overrides ring and
          // ring-before-close, and a third overrides only ring-before-close. For "fm:3:9", chain
          // is 3, ring and ring-before-close are 9, and MAX is 9. An argument that is not an
          // integer throws NumberFormatException, which ends option processing through the catch
          // below.
          if (parno >= 1) {
            int u = Integer.parseInt(cmdsplit[i][1]);
            params.OPT_CP_FRAGMULTI_CHAIN = u;
            params.OPT_CP_FRAGMULTI_RING = u;
            params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = u;
          }
          if (parno >= 2) {
            int u = Integer.parseInt(cmdsplit[i][2]);
            params.OPT_CP_FRAGMULTI_RING = u;
            params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = u;
          }
          if (parno >= 3) {
            params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = Integer.parseInt(cmdsplit[i][3]);
          }
          params.OPT_CP_FRAGMULTI_MAX = Math.max(Math.max(
              params.OPT_CP_FRAGMULTI_CHAIN,
              params.OPT_CP_FRAGMULTI_RING),   
              params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);          
          if (dbgr != null) { 
            dbgr.println("[CPfragmulti]");  
            dbgr.println("    OPT_CP_FRAGMULTI_CHAIN=" + params.OPT_CP_FRAGMULTI_CHAIN);
            dbgr.println("    OPT_CP_FRAGMULTI_RING=" + params.OPT_CP_FRAGMULTI_RING);
            dbgr.println("    OPT_CP_FRAGMULTI_RINGBEFORECLOSE=" + 
                params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
          }
        }
        
        
        else if (partypt.equals("UInochoose")) {
          OPT_UI_NOCHOOSERDIALOG = Boolean.valueOf(partypt1);
          if (dbgr != null) 
            dbgr.println("[UInochoose] OPT_UI_NOCHOOSERDIALOG="+OPT_UI_NOCHOOSERDIALOG);
        }
        else {
          System.err.println("Unknown Clean3D option: " + partypt);
        }
      }
    }
    } catch (RuntimeException e) {
      if (CleanArgs.cltracer != null) {
        CleanArgs.cltracer.reportException(e);
        CleanArgs.cltracer.close();
      }
      Clean3D.noCleanReinvoke = false;
      throw e;
    }
    if (dbgr != null) dbgr.decLevel();
    if (CleanArgs.verboseLevel > 0) {
      CleanArgs.verbose("Options: " + options);
    }

    // With the simple cleaner and no explicit strategy, strategy 1 is applied. That builds the
    // rising list of multiplier sets and also keeps the cleaner at 0.
    if (!specifiedStrategy && CleanArgs.OPT_CLEAN_CLEANERTOUSE == 0) {
      setCleanStrategy(1, alt_params, dbgr);
    }
    // Until a clean or hydrogenation copies it, orig_clone is the input object itself.
    this.orig_clone = obj;
    // The diagnostic path ends the call here: nothing is cleaned and null is returned.
    if (diag != null) {
      try {
        diag.setLookup(!CleanArgs.OPT_CLEAN_SKIPDBLOOKUP);
        diag.invoke();
      }
      catch(Exception e) {
        if (CleanArgs.cltracer != null) {
          CleanArgs.cltracer.reportException(e);
        }
      }
      if (CleanArgs.cltracer != null) {
        CleanArgs.cltracer.close();
      }
      Clean3D.noCleanReinvoke = false;
      return null;
    }

    // Nonzero when temporary hydrogens are added before the fragment cleaner
    int tempHs = 0;
    int hslen = 0;
    // The atoms present before the temporary hydrogens are added
    java.util.Set preHAtoms = null;
    // The fragment cleaner works on hydrogenated structures. If the caller did not ask for
    // prehydrogenation, hydrogens are added for the build and removed again after it.
    if (CleanArgs.OPT_CLEAN_CLEANERTOUSE == 3) {
      if (!CleanArgs.OPT_CLEAN_PREHYDROGENIZE) {
        tempHs = 1;
      }
      CleanArgs.OPT_DOPROGRESSBAR_HACK = true;
    }
    boolean toClean = true;
    // Cleaner 2 never cleans. With skip-3D set, an input that is 3D and passes checkGeometry is
    // left as it is; every other input is cleaned.
    if (CleanArgs.OPT_CLEAN_CLEANERTOUSE == 2) {
      toClean = false;
    }
    else if (CleanArgs.OPT_CLEAN_SKIP3D) {
      if (obj.getDim() == 3 && checkGeometry(obj)) {
        toClean = false;
      }
      else {
        toClean = true;
      }
    }
    // Without a clean there is nothing to undo, so no temporary hydrogens are added.
    if (!toClean) {
      tempHs = 0;
    }
    
      if (CleanArgs.doVerbose())
        CleanArgs.verbose("Cleaner to use="+CleanArgs.OPT_CLEAN_CLEANERTOUSE + " toClean="+toClean);

    if (toClean) {
      // The copy keeps the input for the failure export, and only then is the input's dimension
      // set to 0 for the builders.
      this.orig_clone = new Molecule();
      obj.clonecopy(this.orig_clone);
      obj.getDim();
      obj.setDim(0);
      hslen = 0;
    }
    if (CleanArgs.OPT_CLEAN_PREHYDROGENIZE||tempHs!=0) {
      if (CleanArgs.doVerbose()) CleanArgs.verbose("Add H atoms");
      if (this.orig_clone == null) {
        this.orig_clone = new Molecule();
        obj.clonecopy(this.orig_clone);
      }
      // hslen is the number of atoms hydrogenize added: with 10 atoms before and 16 after, hsstart
      // is -10 and hslen is 6. preHAtoms keeps the atom objects that existed beforehand, so the
      // added atoms can be found later wherever they were inserted.
      int hsstart = - obj.getAtomCount();
      preHAtoms = new java.util.HashSet(java.util.Arrays.asList(obj.getAtomArray()));
      obj.hydrogenize(true);
      hslen = obj.getAtomCount() + hsstart;
      if (ConformersDescriptor.check(obj)) 
        System.err.println("WARNING! Remove conformers descriptor in prehydrogenize step");
      // The atom list has changed, so any stored conformer data no longer matches it and is
      // dropped.
      ConformersDescriptor.invalidate(obj);
      if (dbgr != null)
        dbgr.println("Prehydrogenize done.");
    }
    boolean ok = true; 
    if (dbgr != null)
      dbgr.println("Start clean");
    try {
      if (dbgr != null) dbgr.printHR();
      long TimestampBefore = 0;
      if (OPT_storetimestamps) {
          TimestampBefore = System.currentTimeMillis();
          addTimestampItem("TIMESTAMP_beforeclean", TimestampBefore);
      }

      // Default limits in milliseconds: 7200000 (2 hours) when tracing, 300000 (5 minutes) when
      // conformers are requested, otherwise 120000 (2 minutes). An explicit timelimit of 0 stays
      // 0.
      if (!OPT_timelimit_given) {
          if (CleanArgs.cltracer != null)
              OPT_timelimit = 7200000;
          else 
		if (OPT_fillMolWithConformers)
          		OPT_timelimit = 300000;
		else
			OPT_timelimit = 120000;

      }
      // A canceller is created whenever there is a time limit or a progress monitor. The builders
      // and the failure handling below read it through CleanArgs.cleanCanceller.
      if (OPT_timelimit != 0 || monitor != null) {
          CleanArgs.cleanCanceller = new TimeoutCancellerImpl(OPT_timelimit);
          if (CleanArgs.OPT_CLEAN_CLEANERTOUSE == 3 && monitor != null) {
              // For the fragment cleaner this callback drives the monitor on each ping. The first
              // ping sets the range to 10,000,000. Each later ping moves cur 0.2% of the remaining
              // distance toward that maximum, so cur is 20000 after the second ping and 39960
              // after the third. Half the bar is reached after about 346 pings, and the maximum is
              // never reached.
              CallbackIface setMy100ms = new CallbackIface() {
                    boolean inited = false;
                    double max = 10000000;
                    double cur = 0;
            	    public Object callback(String command, Object param) {
                        if (!inited) {
                            monitor.init((int)max);
                            inited = true;
                        }
                        else {
                            cur = cur + (max - cur) * 0.002;
                            if (cur > max) cur = max;
                        }
                        monitor.set((int)cur);
                        
                        return null;
            	    }
              };
              ((TimeoutCancellerImpl)CleanArgs.cleanCanceller).setPing100ms(setMy100ms);
          }
      }
      if (toClean) {
        if (CleanArgs.doVerbose()) CleanArgs.verbose("Clean required");
        if (dbgr != null)
          dbgr.println("Clean required.");
        
        // Changing the tracer task changes which debug printer CleanArgs returns, so dbgr is
        // fetched again.
        if (CleanArgs.cltracer != null) {
          CleanArgs.cltracer.changeTaskID(2);
          dbgr = CleanArgs.getDebug();
        }

	if (CleanArgs.OPT_CLEAN_CLEANERTOUSE == 0) {
          if (dbgr != null)
            dbgr.println("Invoke new cleaner - startClean2()");
          ok = startClean2(alt_params, monitor, obj);
          if (dbgr != null)
            dbgr.println("startClean2() returned");
        }
        else  if (CleanArgs.OPT_CLEAN_CLEANERTOUSE == 1) {
          if (dbgr != null) {
            dbgr.println("Invoke old cleaner");
            dbgr.printBC("Invoke MinkowskiBuildera constructor");
          }

          // A debug printer is always passed, and a fresh one is made when tracing is off. This
          // branch does not set ok, so ok stays true.
          MinkowskiBuilder builder = new MinkowskiBuilder(
              (dbgr == null) ? new debugPrintout() : dbgr, this.molfrag, OPT_TO_USE, obj, mol,
              disableDevelFeatures);
          if (dbgr != null)
            dbgr.printBC("Invoke startClean");
          builder.startClean(monitor);
          if (dbgr != null)
            dbgr.printBC("startClean returned.");

        }
        else if (CleanArgs.OPT_CLEAN_CLEANERTOUSE == 3) {
          if (dbgr != null)
            dbgr.println("Invoke fragment cleaner");

          String cfpcname = ConformerPlugin.class.getName();
          // When the caller gave no monitor and the license check for the conformer plugin fails,
          // conformer output is cut to one conformer.
          if (!givenmon) {
            if (!LicenseManager.get().checkLicense(cfpcname)) {
              if (reportedConformerCount != 1 && OPT_fillMolWithConformers) {
                System.err.println("Error! License not set for "+cfpcname);
                System.err.println("Only the lowest energy found conformer will be given back.");
                reportedConformerCount = 1; 	
              }
            }
          }

          ok = FragClean.startClean(obj, alt_params, null, 
              !CleanArgs.OPT_CLEAN_SKIPDBLOOKUP, 
              OPT_fillMolWithConformers, expectedConformerCount, reportedConformerCount, 
              OPT_killflags,
              OPT_DEBUG_WRITEFINALS, OPT_DEBUG_FINALSFILEPREFIX);
          if (dbgr != null)
            dbgr.println("Fragment cleaner returned");
        }
        if (!ok) {
          // A failure is reported only when neither the caller's monitor nor the canceller
          // cancelled the run. The original structure is printed in the export format, not the
          // partly built one.
          if ((!pocancelled.b) && ((CleanArgs.cleanCanceller==null) || (!CleanArgs.cleanCanceller.isCancelled()))) {
              System.err.println("Clean failed.");
              if (OPT_DEBUG_EXPORTFAILED != null)
                try {
                  System.err.println(
                      this.orig_clone.toFormat(OPT_DEBUG_EXPORTFAILED)
                      );
                }
                catch (Exception e) {
                  System.err.println("Structure print failed.");
                  if (e.getMessage() != null) {
                    System.err.println("Exception: " + e.getMessage());
                    e.printStackTrace();
                  }
                }
          }
        }
      }

      //////////////////////////////////////////////////////
      //////////// REMOVE TEMP SUBSTITUTE H ////////////////
      //////////////////////////////////////////////////////
      if (tempHs != 0 && hslen > 0) {
        // Runs only when temporary hydrogens were added and at least one was added. Otherwise the
        // molecule already has its original atoms.
        if (CleanArgs.doVerbose()) CleanArgs.verbose("Remove temporary H atoms");
          obj.clonecopy(new Molecule());
        // The conformer coordinates are taken out before any atom is removed, because the stored
        // descriptor follows the hydrogenated atom list.
        ConformersDescriptor cd = ConformersDescriptor.getConformersDescriptor(obj, true);
        double[][][] cds = null;
        double[][] tedx = null;
        if (cd != null) {
          cds = cd.getCoords();
          tedx = cd.getEnergy();
          ConformersDescriptor.invalidate(obj);
        }
        // The added hydrogens are the atoms not present before. In a reaction they follow the
        // atoms of each component, not the end of the atom list.
        java.util.List kept = new java.util.ArrayList();
        // Walking backwards keeps the indices of atoms not yet visited valid while removeNode
        // shifts later ones. Inserting at the front of kept restores the original order of the
        // kept entries: for atoms A, B, H1, C, H2, the entries for A, B, C are kept in that order.
        for (int i = obj.getAtomCount() - 1; i >= 0; --i) {
          if (preHAtoms.contains(obj.getAtom(i)))
            kept.add(0, cds == null ? null : cds[i]);
          else
            obj.removeNode(i);
        }
        // A new descriptor is built for the molecule without the temporary hydrogens, with the
        // filtered coordinates and unchanged energies, and stored back into it.
        if (cd != null) {
          double[][][] cdsr = (double[][][])kept.toArray(new double[kept.size()][][]);
          ConformersDescriptor x = new ConformersDescriptor(obj);
          x.setCoords(cdsr);
          x.setEnergy(tedx);
          x.storeInSourceStructure();
        }
      }
      //////////////////////////////////////////////////////
      ///////////// END REMOVE TEMP HYDROGENS //////////////
      //////////////////////////////////////////////////////
      if (OPT_storetimestamps) {
          // Each stopper adds a lap time only if its phase actually started. The other entries
          // record total clean time and heap size, and then all pairs become molecule properties.
          long TimestampAfter = System.currentTimeMillis();
          addTimestampItem("TIMESTAMP_afterclean", TimestampAfter);
          addTimestampItem("CLEAN3D_time", TimestampAfter - TimestampBefore);
		  if (OPT_stopper_equivalences != null && OPT_stopper_equivalences.isStartInvoked())
			addTimestampItem("CLEAN3D_eqtime", OPT_stopper_equivalences.laptime());
		  if (OPT_stopper_Buildsequence_construct != null && OPT_stopper_Buildsequence_construct.isStartInvoked())
			addTimestampItem("CLEAN3D_buildseq_construct", OPT_stopper_Buildsequence_construct.laptime()); 
		  if (OPT_stopper_Fusebuilder_makecoords != null && OPT_stopper_Fusebuilder_makecoords.isStartInvoked())
		  addTimestampItem("CLEAN3D_fusebuilder_makecoords", OPT_stopper_Fusebuilder_makecoords.laptime()); 
		  if (OPT_stopper_Fragclean_FFFaftercheck != null && OPT_stopper_Fragclean_FFFaftercheck.isStartInvoked())
			addTimestampItem("CLEAN3D_fragclean_fffaftercheck", OPT_stopper_Fragclean_FFFaftercheck.laptime()); 
		  if (OPT_stopper_MD != null && OPT_stopper_MD.isStartInvoked())
			addTimestampItem("CLEAN3D_MD", OPT_stopper_MD.laptime()); 
		  if (OPT_stopper_Optimization != null && OPT_stopper_Optimization.isStartInvoked())
			addTimestampItem("CLEAN3D_Optimization", OPT_stopper_Optimization.laptime()); 
		  if (OPT_stopper_OAtrigger != null && OPT_stopper_OAtrigger.isStartInvoked())
			addTimestampItem("CLEAN3D_OAtrigger", OPT_stopper_OAtrigger.laptime()); 
		addTimestampItem("CLEAND3D_TotalMemory_after_clean", Runtime.getRuntime().totalMemory());
          storeTimestampVector(obj);
      }

      // Hydrogens added after the clean have no conformer coordinates, so any conformer data is
      // dropped first.
      if (OPT_hydrogenize) {
        if (ConformersDescriptor.check(obj)) 
          System.err.println("WARNING! Remove conformers descriptor in hydrogenize step");
        ConformersDescriptor.invalidate(obj);
        obj.hydrogenize(true);
        if (dbgr != null)
          dbgr.println("Hydrogenize done.");
      }        
      if (OPT_optimization == 1) { // Dreiding optimization
        if (CleanArgs.doVerbose()) CleanArgs.verbose("Invoke optimization");
        if (dbgr != null)
          dbgr.incLevel("Invoke Dreiding");
        // The limit value is picked by the index set through the L or o option.
        optimizeDreiding(CleanArgs.OPT_LIMITS_VALUES[CleanArgs.OPT_LIMITS_FINALOPT], obj);
        if (dbgr != null)
          dbgr.decLevel();
      }
      if (OPT_CALCENERGY || OPT_STOREENERGY) {
        if (CleanArgs.doVerbose()) 
          CleanArgs.verbose("Calculate Dreiding energy");
        double sum = 0;
        if (ok) {
          if (CleanArgs.cltracer != null) {
            CleanArgs.cltracer.changeTaskID(2);
            dbgr = CleanArgs.getDebug();
          }
          // Gives one energy per fragment. The sum covers all fragments and is computed only when
          // the clean succeeded.
          double[] e = calculateDreiding(obj);
          for (int i = 0; i < e.length; ++i) {
            sum += e[i];
            if (OPT_CALCENERGY) {
              System.err.println("Dreiding energy for fragment " + (i+1) + "/" + e.length + ": " + e[i]);
            }
          }
          if (OPT_CALCENERGY) {
            System.err.println("Dreiding energy sum: " + sum);
          }
        }
        // The sum is stored rounded to two decimals: 12.3456 becomes rint(1234.56)/100 = 12.35. On
        // failure the value is CLEAN3D_ABORTED when the canceller was cancelled and CLEAN3D_FAILED
        // otherwise.
        if (OPT_STOREENERGY) {
          if (!ok) {
                  if (CleanArgs.cleanCanceller!=null && CleanArgs.cleanCanceller.isCancelled()) {
                    obj.setProperty("Energy", "CLEAN3D_ABORTED");
                  } else {
                    obj.setProperty("Energy", "CLEAN3D_FAILED");
                  }
          }
          else
            obj.setProperty("Energy", ""+(Math.rint(sum * 100)/100));
        }
      }
    } catch (RuntimeException e) {
      // Same cleanup as for option errors: the tracer is closed and the reentry guard cleared
      // before the exception goes on.
      if (CleanArgs.cltracer != null) {
        CleanArgs.cltracer.reportException(e);
        CleanArgs.cltracer.close();
      }
      Clean3D.noCleanReinvoke = false;
      throw e;
    }
    if (CleanArgs.cltracer != null) {
      CleanArgs.cltracer.close();
    }
    Clean3D.noCleanReinvoke = false;
    // Returns the input molecule itself, changed in place.
    return obj;
  }

  /**
   * arg is Object[]. [0] is the Molecule, also used as the MoleculeGraph. [1] is the option
   * string, or null for none. [2] is an optional MProgressMonitor. reset() runs after the reentry
   * check so stoppers,
   * limits and timestamps from an earlier call do not leak into this one.
   */
  public Object modfunc(Object arg) {
      if (Clean3D.noCleanReinvoke) {
        throw new UnsupportedOperationException("Clean3D reentry disabled");
      }

      reset();
      
      Object[] argar = (Object[])arg;

      // The same object serves as Molecule and as MoleculeGraph; the casts throw
      // ClassCastException if it is not a Molecule.
      Molecule obj = (Molecule)argar[0];
      MoleculeGraph mol = (MoleculeGraph)argar[0];
      String options = "";
      if (argar.length > 1 && argar[1] != null) 
        options = (String)argar[1];
      ProgressMonitor monitor = null;
      boolean givenmon = false;
      ProgressTools.MProgressMonitorHolder mph = null;
      if (argar.length > 2 && argar[2] != null) {
        MProgressMonitor mprogmon = (MProgressMonitor)argar[2];
        givenmon = true;

          // Adapter handed to the progress holder. isCancelled always answers false. set(), called
          // when the monitor cancels, sets the clean canceller and pocancelled, so the resulting
          // failure is not reported as an error. It relies on CleanArgs.cleanCanceller
          // implementing this Canceller type; modfuncCore always creates it when a monitor is
          // given.
          beldetia.marvin.modelling.util.Canceller progressmanagerAdaptor = new beldetia.marvin.modelling.util.Canceller() {

            public boolean isCancelled() {
              return false;
            }
            public void set() {
              ((beldetia.marvin.modelling.util.Canceller)CleanArgs.cleanCanceller).set();
              pocancelled.b = true;
            }
            public void reset() {
            }
          };

        mph = new ProgressTools.MProgressMonitorHolder(mprogmon, "Clean3D progress", progressmanagerAdaptor);
        monitor = mph;
      }
      Object rv;
      try {
        rv = modfuncCore(obj, mol, options, monitor, givenmon);
      } finally {
        // The progress ping ends with the clean, before the monitor is closed.
        if (CleanArgs.cleanCanceller instanceof TimeoutCancellerImpl)
          ((TimeoutCancellerImpl)CleanArgs.cleanCanceller).stopPing();
        // The holder is closed even when the clean throws.
        if (mph != null) mph.close();
      }
      return rv;
      
  }

  /**
   * Edits the last parameter set in alt_params and may append clones, so startClean2 can try
   * larger fragment multipliers one after another. Each pass sets the current set and then, unless
   * u is the loop's stop value, clones it and appends the clone. The clone becomes the set the
   * next pass edits.
   */
  public void setCleanStrategy(int st, myList alt_params, debugPrintout dbgr) {
    if (dbgr != null) {
      dbgr.println("Set clean strategy to " + st);
    }
    FuseBuilder.CleanParams params = (FuseBuilder.CleanParams)alt_params.get(
        alt_params.size() - 1);
    switch (st) {
      case 0:
      {
        if (dbgr != null) 
          dbgr.println("0: No strategy.");
        break;
      }
      case 1:
      {
        if (dbgr != null) 
          dbgr.println("1 (fast): default strategy");
        CleanArgs.OPT_CLEAN_CLEANERTOUSE = 0;
        // u runs 1, 3, 9, 27, 81, 243, and a clone follows every pass. The existing last entry
        // becomes the 1 set, followed by sets 3, 9, 27, 81, 243 and a final copy of 243. Only that
        // final copy accepts a stereo-faulty structure, so it is the last attempt.
        for (int u = 1; u <= 243; u *= 3) {
          params.OPT_CP_FRAGMULTI_CHAIN = u;
          params.OPT_CP_FRAGMULTI_RING = u;
          params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = u;
          params.OPT_CP_FRAGMULTI_MAX = u;
          params.ACCEPT_STEREO_NOK = false;
          if (u == 729) {
            ;
          } else {
            params = (FuseBuilder.CleanParams)params.clone();
            alt_params.add(params);
          }
        }
        params.ACCEPT_STEREO_NOK = true;
        break;
      }
      case 2: {
        if (dbgr != null)
          dbgr.println("2 (nofaulty): default strategy with no acceptance of faulty structures");
        // u runs 3, 9, 27, 81, 243 and no clone follows 243. The sets are 3, 9, 27, 81 and 243,
        // and none of them accepts faulty stereo.
        for (int u = 3; u <= 243; u *= 3) {
          params.OPT_CP_FRAGMULTI_CHAIN = u;
          params.OPT_CP_FRAGMULTI_RING = u;
          params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = u;
          params.OPT_CP_FRAGMULTI_MAX = u;
          params.ACCEPT_STEREO_NOK = false;
          if (u == 243) {
            ;
          } else {
            params = (FuseBuilder.CleanParams)params.clone();
            alt_params.add(params);
          }
        }
        break;
      }
      case 3:
      {
        if (dbgr != null)
          dbgr.println("3 (fine): fine search: ifnd low energy conformer");
        // The sets are 27, 81 and 243, with no faulty stereo accepted.
        for (int u = 27; u <= 243; u *= 3) {
          params.OPT_CP_FRAGMULTI_CHAIN = u;
          params.OPT_CP_FRAGMULTI_RING = u;
          params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = u;
          params.OPT_CP_FRAGMULTI_MAX = u;
          params.ACCEPT_STEREO_NOK = false;
          if (u == 243) {
            ;
          } else {
            params = (FuseBuilder.CleanParams)params.clone();
            alt_params.add(params);
          }
        }
        break;
      }
      case 4: {
        // Conformer analysis: 50 conformers reported and expected, sets 81 and 243 plus a trailing
        // copy of 243, and conformer output turned on.
        reportedConformerCount = 50;
        expectedConformerCount = 50;
        if (dbgr != null)
          dbgr.println("4 (conformers): conformational analysis");
        for (int u = 81; u <= 243; u *= 3) {
          params.OPT_CP_FRAGMULTI_CHAIN = u;
          params.OPT_CP_FRAGMULTI_RING = u;
          params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = u;
          params.OPT_CP_FRAGMULTI_MAX = u;
          params.ACCEPT_STEREO_NOK = false;
          if (u == 729) {
            ;
          } else {
            params = (FuseBuilder.CleanParams)params.clone();
            alt_params.add(params);
          }
        }
        OPT_fillMolWithConformers = true;
        break;
      }
      case 5: {
        if (dbgr != null)
          dbgr.println("5: Fast only generation with no acceptance of faulty structures");
          // A single set with multiplier 1 and no faulty structures; nothing is appended.
          int u=1;
          params.OPT_CP_FRAGMULTI_CHAIN = u;
          params.OPT_CP_FRAGMULTI_RING = u;
          params.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = u;
          params.OPT_CP_FRAGMULTI_MAX = u;
          params.ACCEPT_STEREO_NOK = false;
        break;
      }
    }
  }

  /**
   * Splits the molecule into fragments and returns the Dreiding energy of each at its current
   * coordinates, in fragment order. The array is empty when there are no fragments, and no
   * coordinates are changed.
   */
  public static double[] calculateDreiding(Molecule mol) {
    debugPrintout dbgr = CleanArgs.getDebug();
    CGraph[] molfrags = mol.findFrags(SelectionMolecule.class);
    myMolecule m = null;
    double[] e = new double[molfrags.length];
    for (int iii = 0; iii < molfrags.length; ++ iii) { 
        SelectionMolecule frag = (SelectionMolecule)molfrags[iii];
		m = new myMolecule(frag, dbgr);
          {
			if (dbgr != null && dbgr.getWillPrint()) {
				dbgr.incLevel("Given molecule:");
				m.printout(dbgr);
				dbgr.decLevel();
				m.placeApplet("Molecule");
			}

			double energy = 0;
			if (dbgr != null)
				dbgr.incLevel("Invoke Dreiding constructor");
			Opt3D.Dreiding dreiding = new Opt3D.Dreiding(m, dbgr);
			if (dbgr != null)
				dbgr.decLevel();
			if (dbgr != null)
				dbgr.incLevel("Invoke Dreiding energy");
			double energy2 = dreiding.getEnergy();
			if (dbgr != null)
				dbgr.decLevel();
			if (dbgr != null) {
				dbgr.println("Energy: " + energy2);
			}
			e[iii] = energy2;
	}
    }

    return e;
  }

  /**
   * For each fragment of a ConformersDescriptor, runs gradient optimization on a myMolecule with
   * OPT_TO_USE and the given limit. It stores the resulting coordinates and energy under the
   * fragment's index, then places the fragments and writes all coordinates back into obj. A debug
   * printer is always present here, but it goes to myMolecule only when it will print.
   */
  void optimizeDreiding(double limit, Molecule obj) {
    debugPrintout dbgr = CleanArgs.getDebug();
    if (dbgr == null) 
      dbgr = new debugPrintout();
    myMolecule m = null;
    
    ConformersDescriptor cd = new ConformersDescriptor(obj);
    SelectionMolecule[] ccs = cd.getFrags();
    
    for (int iii = 0; iii < ccs.length; ++ iii) { 
        SelectionMolecule frag = ccs[iii];
		m = new myMolecule(frag, (dbgr.getWillPrint()) ? dbgr : null);
          {
			if (dbgr != null && dbgr.getWillPrint()) {
				dbgr.incLevel("Given molecule:");
				m.printout(dbgr);
				dbgr.decLevel();
			}

			double energy = 0;
			dbgr.incLevel("Invoke MMOptimization constructor");
			Opt3D.MMOptimization mmo = new Opt3D.MMOptimization(m, dbgr);
			dbgr.decLevel();
			dbgr.incLevel("Invoke Dreiding optimization");
			Optimization opt = new Optimization(mmo);
			energy = opt.GradOpt(OPT_TO_USE,limit);
			dbgr.decLevel();
			dbgr.println("Energy: " + energy);
			cd.storeResults(iii, m.coord, energy);
        }
     }
    
    cd.placeFragments();
    cd.writeCoordsBack(null, OPT_killflags, false);
  }

  /**
   * Builds each fragment with FuseBuilder.makeCoords2 and keeps the fragment's results in a
   * ConformersDescriptor. A fragment that fails moves on to the next parameter set. Coordinates
   * reach the molecule only when every fragment succeeded.
   */
  public boolean startClean2(myList alt_params, ProgressMonitor monitor, Molecule mol) {
    boolean ok = true;
    debugPrintout dbgr = CleanArgs.getDebug();
    if (dbgr != null && dbgr.getWillPrint()) {
      dbgr.println("StartClean2() invoked");
      dbgr.incLevel("Parameters:");
      for (int i = 0; i < alt_params.size(); ++i) {
        ((FuseBuilder.CleanParams)alt_params.get(i)).printout(dbgr);
      }
      dbgr.decLevel();
    }
    ConformersDescriptor cd = new ConformersDescriptor(mol);
    SelectionMolecule[] ccs = cd.getFrags();
    ProgressMonitor[] monitors = null;
    if (monitor != null) {
      // Progress is shared between the fragments in proportion to their atom counts
      double[] weights = new double[ccs.length];
      // For example, fragments of 4 and 12 atoms get weights 4 and 12, so they receive 25% and 75%
      // of the progress.
      for (int i = 0; i < ccs.length; ++i) {
        weights[i] = ccs[i].getAtomCount();
      }
      monitors = ProgressTools.forkPM(monitor, weights, null);
      for (int i = 0; i < ccs.length; ++i) {
        monitors[i].init(1);
      }
    }
    for (int iii = 0; iii < ccs.length; ++iii) {
      if (dbgr != null && dbgr.getWillPrint()) {
        dbgr.println(iii + "/" + ccs.length + " fragment:");
      }
      SelectionMolecule frag = ccs[iii];
      myMolecule m = new myMolecule(frag, dbgr);
      FuseBuilder fb = new FuseBuilder(m);
      if (dbgr != null && dbgr.getWillPrint()) {
        dbgr.incLevel("Given molecule:");
        m.printout(dbgr);
        dbgr.decLevel();
      }
      // paramIndex starts again at 0 for each fragment, so every fragment begins with the first
      // set.
      int paramIndex = 0;
      boolean retry;
      do {
        CleanCheck.BuildParamLog plog = null;
        if (OPT_DEBUG_BUILDPARAMLOG) {
          plog = new CleanCheck.BuildParamLog(m.a);
        }
        String finalsfile = null;
        if (OPT_DEBUG_WRITEFINALS) {
          // With prefix "conformers" and fragment 2, the file is "conformers.2.sdf".
          finalsfile = OPT_DEBUG_FINALSFILEPREFIX + "." + iii + ".sdf";
        }
        FuseBuilder.CleanParams params = (FuseBuilder.CleanParams)alt_params.get(paramIndex);
        if (CleanArgs.cltracer != null) {
          CleanArgs.cltracer.changeTaskID(3, iii);
          dbgr = CleanArgs.getDebug();
        }
        // Result 1 means success, 2 failure and 3 cancelled, as the debug output below names them.
        int result = fb.makeCoords2(plog, params, finalsfile, (monitors == null) ? null : monitors[iii],
            OPT_fillMolWithConformers);
        if (dbgr != null && dbgr.getWillPrint()) {
          dbgr.printB("Cleaner result:");
          switch (result) {
            case 1:
              dbgr.println("OK.");
              break;
            case 2:
              dbgr.println("FAILED.");
              break;
            case 3:
              dbgr.println("CANCELLED.");
              break;
          }
        }
        // The parameter log is printed, serialized to prefix.index.bin and rendered into the debug
        // output when debugging is on. A write error is printed and does not stop the clean.
        if (plog != null) {
          System.err.println("PARAMLOG EXPORT");
          plog.print();
          plog.evalParamLog().printout();
          FileOutputStream fos = null;
          try {
            fos = new FileOutputStream(OPT_DEBUG_PARAMLOGPREFIX + "." + iii + ".bin");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(plog);
            oos.flush();
            oos.close();
          } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            e.printStackTrace();
          } finally {
            if (fos != null) {
              try { fos.close(); } catch (Exception e) { }
            }
          }
          if (dbgr != null && dbgr.getWillPrint()) {
            dbgr.incLevel("Paramlog exported");
            plog.renderToHTML(dbgr);
            dbgr.decLevel();
          }
        }
        retry = false;
        // Only successful results are stored, per fragment index.
        if (result == 1) {
          cd.storeResults(iii, fb.getCoordinates(), fb.getEnergies());
        }
        // On failure try the next parameter set if there is one
        if (result == 2 && alt_params.size() > paramIndex + 1) {
          ++paramIndex;
          retry = true;
        }
        // A cancellation, or a failure with no set left, marks the whole clean as failed, but the
        // remaining fragments are still built. With three sets, a fragment that fails with sets 0
        // and 1 and succeeds with set 2 leaves ok unchanged.
        if (result != 1 && !retry) {
          ok = false;
        }
      } while (retry);
      if (monitors != null) {
        monitors[iii].close();
      }
    }
    // Conformer data already on the molecule is dropped. New coordinates and conformers are
    // written only when every fragment succeeded.
    ConformersDescriptor.invalidate(mol);
    if (ok) {
      cd.placeFragments();
      cd.writeCoordsBack(null, OPT_killflags, false);
      if (OPT_fillMolWithConformers) {
        cd.storeInSourceStructure();
      }
    }
    return ok;
  }

  /**
   * Handles named commands from the module framework. The conformer commands return
   * ConformersDescriptor results, the check commands return Boolean true or null, and an unknown
   * command prints a message and returns null.
   */
  public Object callback(String command, Object param) {
    if (command.equals("calcConformers")) {
      return ConformersDescriptor.getConformers((Molecule)param, false);
    }
    if (command.equals("gethelpstring")) {
      return CleanArgs.getDefaultHelpMessage();
    }
    if (command.equals("checkStructure")) {
      if (ConformersDescriptor.checkConformersDescriptor((Molecule)param, false)) {
        return new Boolean(true);
      }
      return null;
    }
    if (command.equals("checkDescriptorPresence")) {
      if (ConformersDescriptor.checkDescriptorPresence((Molecule)param, false)) {
        return new Boolean(true);
      }
      return null;
    }
    if (command.equals("retrieveConformers")) {
      return ConformersDescriptor.constructConformers((Molecule)param);
    }
    if (command.equals("skiponelicensecheck")) {
      // Only the first request sets skipOneLicenseCheck. Later requests change nothing, because
      // the requested flag stays set and reset() does not clear it.
      if (!skipOneLicenseCheckRequested) {
        skipOneLicenseCheckRequested = true;
        skipOneLicenseCheck = true;
      }
    }
    else {
      System.err.println("Clean3D callback method not found: " + command);
    }
    return null;
  }

  /**
   * Static form of the calcConformers callback command.
   */
  public static Molecule[] calcConformers(Molecule mol) {
    return ConformersDescriptor.getConformers(mol, false);
  }

  /**
   * Static flags and progress hooks. The hook methods have empty bodies, so calling them has no
   * effect.
   */
  public static class ProgressTool {
    public static boolean cancelled = false;
    public static boolean skipped = false;
    public static boolean canstep = false;
    public static boolean cango = false;
    public static FragmentStore store = null;

    public static void addMessage(String message) {
    }

    public static void setLimits(int min, int max) {
    }

    public static void indeterminateProgressBar() {
    }

    public static void setProgress(int value) {
    }

    public static void showStructure() {
    }

    public static void enableSkip() {
    }

    public static void disableSkip() {
    }

    public static void showProgressPanel() {
    }

    public static void closeProgressPanel() {
    }

    /**
     * Wraps another Canceller. canIStep is delegated, and isCancelled is true when this wrapper's
     * own cancel() was called or the wrapped canceller reports cancellation. cancel() never
     * changes the wrapped one.
     */
    public static class ExtendedCanceller implements Canceller {
      Canceller canceller = null;
      boolean cancelled = false;

      public ExtendedCanceller(Canceller canceller) {
        this.canceller = canceller;
      }

      public boolean canIStep() {
        return this.canceller.canIStep();
      }

      public void cancel() {
        this.cancelled = true;
      }

      public boolean isCancelled() {
        return this.cancelled || this.canceller.isCancelled();
      }

      public Canceller getCanceller() {
        return this.canceller;
      }
    }

    public interface Canceller {
      boolean isCancelled();

      boolean canIStep();
    }

    public interface Pinger {
      void ping();
    }
  }

  /**
   * Presents the fragment of one build step of a myMolecule through the MolCT interface. Atoms are
   * renumbered 0..n-1 in fragAtoms order, only bonds with both ends inside the fragment are kept,
   * and coordinates are read from and written to a multiDim store.
   */
  public static class FragmentOptimizer implements Opt3D.MolCT {
    FragmentStore frags = null;
    int step = 0;
    /**
     * fragAtoms maps a fragment index to a molecule atom index. atomToFragAtom maps a molecule
     * index to a fragment index, or -1 for atoms outside the fragment.
     */
    int fragAtoms[] = null;
    int atomToFragAtom[] = null;
    int anum[] = null;
    int borders[] = null, batom1[] = null, batom2[] = null;
    /**
     * ctab[u] lists the neighbours of fragment atom u, blist[u] the matching bond indices and
     * bolist[u] the matching bond orders, all in the same column order.
     */
    int ctab[][] = null, blist[][] = null, bolist[][] = null;
    double atomCoordinateScratch[] = null;
    double atomLocalCoordinateScratch[][] = null;
    int atomNumberScratch[] = null;
    double localDerivateScratch[][];

    /**
     * Writes the atom, bond and connection tables to the debug printer as HTML tables.
     */
    public void printout(debugPrintout repdbg) {
      repdbg.println("fragmentAtoms:");
      repdbg.printVector(this.fragAtoms);
      repdbg.println("AtomTFragment proj:");
      repdbg.printVector(this.atomToFragAtom);
      repdbg.print("<CENTER><B>Atoms</B></CENTER>");
      repdbg.print("Atoms: " + this.fragAtoms.length + "");
      repdbg.print("<TABLE BORDER=1><TR><TD></TD><TD><B>No</B></TD></TR>");
      for (int u = 0; u < this.fragAtoms.length; ++u) {
        repdbg.print("<TR><TD><B>" + u + "</B></TD><TD>" + this.anum[u] +
                     "</TD></TR>");
      }

      repdbg.print("</TABLE>");
      repdbg.print("<CENTER><B>BONDS</B></CENTER>");
      repdbg.print("Bonds: " + this.batom1.length + "");
      repdbg.print(
          "<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD></TR>");
      for (int u = 0; u < this.batom1.length; ++u) {
        repdbg.print("<TR><TD><B>" + u + "</B></TD><TD>" +
                     this.batom1[u] + "</TD><TD>" +
                     this.batom2[u] + "</TD><TD>" +
                     this.borders[u] +
                     "</TD></TR>");
      }
      repdbg.print("</TABLE>");
      repdbg.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
      repdbg.print(
          "<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD><TD><B>Connected bond orders</B></TD></TR>");
      for (int u = 0; u < this.ctab.length; ++u) {
        repdbg.print("<TR><TD><B>" + u + "</B></TD><TD>");
        for (int v = 0; v < this.ctab[u].length; ++v) {
          repdbg.print("" + this.ctab[u][v] + (v < this.ctab[u].length - 1 ? ", " : ""));
        }
        repdbg.print("</TD><TD>");
        for (int v = 0; v < this.blist[u].length; ++v) {
          repdbg.print("" + this.blist[u][v] + (v < this.blist[u].length - 1 ? ", " : ""));
        }
        repdbg.print("</TD><TD>");
        for (int v = 0; v < this.bolist[u].length; ++v) {
          repdbg.print("" + this.bolist[u][v] + (v < this.blist[u].length - 1 ? ", " : ""));
        }
        repdbg.print("</TD></TR>");
      }
      repdbg.print("</TABLE>");
    }

    public static final int COORD_MULTIDIM = 1;

    int coordType = -1;
    multiDim coord = null;
    boolean faProjNeed = false;
    int dim = 0;

    /**
     * Must be called before the coordinate methods, which do nothing until coordType is set;
     * before then getMetric returns zeros. dim is the number of coordinates per atom. With
     * faProjNeed the store is indexed by molecule atom, and fragment indices are translated
     * through fragAtoms.
     */
    public void setStoreMultiDim(multiDim coord, boolean faProjNeed, int dim) {
      this.coord = coord;
      this.faProjNeed = faProjNeed;
      this.dim = dim;
      this.coordType = COORD_MULTIDIM;
    }

    /**
     * Tables passed as null are taken from the fragment store's build sequence for this step. The
     * bond and neighbour tables are each built in two passes: one to count and size the arrays,
     * one to fill them.
     */
    public FragmentOptimizer(FragmentStore frags, int step, int[] fragAtoms,
                             int[] atomToFragAtom) {
      this.frags = frags;
      this.step = step;
      if (fragAtoms != null) {
        this.fragAtoms = fragAtoms;
      }
      else
        this.fragAtoms = this.frags.seq.getAtomsForCommand(step);
      if (atomToFragAtom != null) {
        this.atomToFragAtom = atomToFragAtom;
      }
      else
        this.atomToFragAtom = this.frags.seq.getAtomsToFragAtomsTable(this.
            fragAtoms);
      myMolecule mol = this.frags.seq.mol;
      this.anum = new int[this.fragAtoms.length];
      for (int u = 0; u < this.anum.length; ++u) {
        this.anum[u] = mol.anum[this.fragAtoms[u]];
      }
      int rbo = 0;
      // Counting pass: a bond is kept only if both ends map to fragment atoms. For molecule bonds
      // 0-1, 1-2 and 2-3 with fragment atoms {1, 2}, mapped 1→0 and 2→1, only bond 1-2 survives,
      // as fragment bond 0 between atoms 0 and 1.
      for (int u = 0; u < mol.b; ++u) {
        if (this.atomToFragAtom[mol.bat[0][u]] != -1 &&
            this.atomToFragAtom[mol.bat[1][u]] != -1) {
          ++rbo;
        }
      }
      this.borders = new int[rbo];
      this.batom1 = new int[rbo];
      this.batom2 = new int[rbo];
      this.ctab = new int[this.fragAtoms.length][];
      this.blist = new int[this.fragAtoms.length][];
      this.bolist = new int[this.fragAtoms.length][];
      int rbo0 = 0;
      for (int u = 0; u < mol.b; ++u) {
        if (this.atomToFragAtom[mol.bat[0][u]] != -1 &&
            this.atomToFragAtom[mol.bat[1][u]] != -1) {
          this.borders[rbo0] = mol.getBondOrder(u);
          this.batom1[rbo0] = this.atomToFragAtom[mol.bat[0][u]];
          this.batom2[rbo0] = this.atomToFragAtom[mol.bat[1][u]];
          ++rbo0;
        }
      }
      // Each ctab row keeps the molecule's neighbour order, filtered to fragment atoms. In the
      // example, ctab[0] = {1} and ctab[1] = {0}.
      for (int u = 0; u < this.fragAtoms.length; ++u) {
        int deg = 0;
        for (int v = 0; v < mol.ctab[this.fragAtoms[u]].length; ++v) {
          if (this.atomToFragAtom[mol.ctab[this.fragAtoms[u]][v]] != -1) {
            ++deg;
          }
        }
        this.ctab[u] = new int[deg];
        this.blist[u] = new int[deg];
        this.bolist[u] = new int[deg];
        int ind = 0;
        for (int v = 0; v < mol.ctab[this.fragAtoms[u]].length; ++v) {
          if (this.atomToFragAtom[mol.ctab[this.fragAtoms[u]][v]] != -1) {
            this.ctab[u][ind] = this.atomToFragAtom[mol.ctab[this.fragAtoms[u]][
                v]];
            ++ind;
          }
        }

      }
      // For each kept bond, finds the partner's column in both end atoms' rows and stores the bond
      // index and order there, so blist and bolist line up with ctab. In the example, blist[0][0]
      // = blist[1][0] = 0.
      for (int u = 0; u < rbo; ++u) {
        int v = 0;
        boolean vend = false;
        while (!vend) {
          if (this.ctab[this.batom1[u]][v] == this.batom2[u]) {
            this.blist[this.batom1[u]][v] = u;
            this.bolist[this.batom1[u]][v] = this.borders[u];
            vend = true;
          } else {
            ++v;
            if (v >= this.ctab[this.batom1[u]].length) {
              vend = true;
            }
          }
        }
        v = 0;
        vend = false;
        while (!vend) {
          if (this.ctab[this.batom2[u]][v] == this.batom1[u]) {
            this.blist[this.batom2[u]][v] = u;
            this.bolist[this.batom2[u]][v] = this.borders[u];
            vend = true;
          }
          else {
            ++v;
            if (v >= this.ctab[this.batom2[u]].length) {
              vend = true;
            }
          }
        }
      }
    }

    /**
     * Returns the store's per-dimension metric weights, or an array of dim zeros when no store is
     * set.
     */
    public double[] getMetric() {
      double metric[] = new double[this.dim];
      if (this.coordType == this.COORD_MULTIDIM) {
        for (int k = 0; k < this.dim; ++k) {
          metric[k] = this.coord.getM(k);
        }
      }
      return metric;
    }

    /**
     * Copies the atom's dim coordinates into co and zeroes the rest: with dim 2 and a length-3
     * array, co becomes (x, y, 0).
     */
    public void askCoordinates(int atom, double[] co) {
      if (this.coordType == this.COORD_MULTIDIM) {
        if (this.faProjNeed) {
          atom = this.fragAtoms[atom];
        }

        for (int k = 0; k < this.dim; ++k) {
          co[k] = this.coord.getV(atom, k);
        }
        for (int k = this.dim; k < co.length; ++k) {
          co[k] = 0;
        }
      }
    }

    /**
     * Writes atomCoordinateScratch back to the store. getAtomCoordinateScratch must have allocated
     * it first.
     */
    public void setCoordinates(int atom) {
      if (this.coordType == this.COORD_MULTIDIM) {
        if (this.faProjNeed) {
          atom = this.fragAtoms[atom];
        }
        for (int k = 0; k < this.dim; ++k) {
          this.coord.putV(atom, k, this.atomCoordinateScratch[k]);
        }
      }
    }

    /**
     * Fills atomCoordinateScratch, which getAtomCoordinateScratch must have allocated beforehand.
     */
    public void askCoordinates(int atom) {
      this.askCoordinates(atom, this.atomCoordinateScratch);
    }

    /**
     * Fills local coordinates for the first maxbond atoms in atomNumberScratch. Up to 3 dimensions
     * the coordinates are copied directly. Above that, the first atom becomes the origin and the
     * others are expressed against basis vectors built from their offsets to it, using the
     * metric-weighted dot product. At most 4 atoms are used, to fit the 4x3 scratch.
     */
    public void askLocalCoordinates(int maxbond) {
      if (this.dim <= 3) {
        for (int i = 0; i < maxbond; ++i) {
          this.askCoordinates(this.atomNumberScratch[i],
                              this.atomLocalCoordinateScratch[i]);
        }
      }
      else {
        // Project the neighbours into a local 3D frame built by Gram-Schmidt orthogonalisation
        for (int k = 0; k < 3; ++k)
          this.atomLocalCoordinateScratch[0][k] = 0;
        // With a single atom only the origin is set.
        if (maxbond > 1) {
          if (maxbond > 4) {
            maxbond = 4;
          }
          double m_metric[] = this.getMetric();
          double ps[][] = new double[maxbond][this.dim];
          for (int i = 0; i < maxbond; ++i) {
            this.askCoordinates(this.atomNumberScratch[i], ps[i]);
          }
          double r0[][] = new double[maxbond - 1][];
          for (int k = 0; k < maxbond - 1; ++k) {
            r0[k] = V.minus(ps[k + 1], ps[0]);
            for (int l = 0; l < k; ++l) {
              V.minusWriteBackToa(r0[k], V.dot(V.dotUsingMetric(r0[k], r0[l], m_metric),
                               r0[l]));
            }
            // Vectors whose squared metric norm is at most EPS, such as a neighbour lying on the
            // first atom, are left unnormalized.
            double nm2 = V.dotUsingMetric(r0[k], m_metric);
            if (Math.abs(nm2) > EPS) {
              V.normalize(r0[k], Math.sqrt(Math.abs(nm2)));
            }
          }
          // Local coordinate l of each neighbour is the metric dot product of its offset with
          // basis vector l when l < maxbond - 1, and 0 otherwise. With maxbond 3 there are two
          // axes, so the third local coordinate is always 0.
          for (int k = 0; k < maxbond - 1; ++k) {
            for (int l = 0; l < 3; ++l) {
              atomLocalCoordinateScratch[k + 1][l] = (l < maxbond - 1) ?
                  V.dotUsingMetric(
                      V.minus(ps[k + 1], ps[0]), r0[l], m_metric) : 0;
            }
          }
        }
      }
    }

    /**
     * Allocated on first call with the length dim has at that moment; later calls return the same
     * array.
     */
    public double[] getAtomCoordinateScratch() {
      if (this.atomCoordinateScratch == null) {
        this.atomCoordinateScratch = new double[this.dim];
      }
      return this.atomCoordinateScratch;
    }

    /**
     * A fixed 4x3 array, matching the four-atom cap in askLocalCoordinates.
     */
    public double[][] getAtomLocalCoordinateScratch() {
      if (this.atomLocalCoordinateScratch == null) {
        this.atomLocalCoordinateScratch = new double[4][3];
      }
      return this.atomLocalCoordinateScratch;
    }

    public int[] getAtomNumberScratch() {
      if (this.atomNumberScratch == null) {
        this.atomNumberScratch = new int[4];
      }
      return this.atomNumberScratch;
    }

    public int[] getAtomNumbers() {
      return this.anum;
    }

    public int[] getBAtom1() {
      return this.batom1;
    }

    public int[] getBAtom2() {
      return this.batom2;
    }

    public int[][] getBOlist() {
      return this.bolist;
    }

    /**
     * Linear search of atom1's neighbour row; returns -1 when the two atoms are not bonded within
     * the fragment.
     */
    public int getBond(int atom1, int atom2) {
      int bno = -1;
      for (int i = 0; i < this.ctab[atom1].length && bno == -1; ++i) {
        if (this.ctab[atom1][i] == atom2) {
          bno = this.blist[atom1][i];
        }
      }
      return bno;
    }

    public int[] getBondOrders() {
      return this.borders;
    }

    public int[][] getCtab() {
      return this.ctab;
    }

    public double[][] getLocalDerivateScratch() {
      if (this.localDerivateScratch == null) {
        this.localDerivateScratch = new double[4][3];
      }
      return this.localDerivateScratch;
    }

    /**
     * The notification has no effect in this class.
     */
    public void derivateUpdatedNotification() {

    }

    public int[][] getBList() {
      return this.blist;
    }
  }
}
