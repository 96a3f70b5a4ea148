/*
 * Holds process-wide settings for the 3D cleaner and conformer builder as public static fields, an
 * indented verbose logger, and two help-text builders. All state is static, so a value set by one
 * caller is seen by every later reader in the same JVM until reset() restores the initial values.
 * verboseInc and verboseDec share one indentation counter and are meant to be called in matching
 * pairs around nested output. Both help builders read the current OPT_LIMITS_FINALOPT and the
 * limit arrays when called, and getHelpMessage(cparam) also reads values from Clean3D and from the
 * given parameter object, so the text reflects state at call time.
 */
package beldetia.marvin.modelling;

import beldetia.marvin.modelling.build.FuseBuilder;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modules.Clean3D;

/**
 * Has only static members; every field and method is used through the class name.
 */
public class CleanArgs {

    //-------------------------------------------------------------------------------
    public static double   OPT_FINALSTEP_MINRMSD = 0.1; // [diversity] default final step conformer equivalence criteria

    /**
     * Zero disables verbose output; doVerbose() and doVerbose(int) compare against this value, and
     * the print methods themselves do not check it.
     */
    public static int      verboseLevel = 0;
    /**
     * Number of spaces printed before each verbose line. verboseInc adds 2, verboseDec subtracts
     * 2, and the value is clamped so it never stays below zero.
     */
    private static int      verboseIndent = 0;                // Indentation

    public static boolean  OPT_FRAGCLEAN_HYPERFINE = false;  // [hyperfine] option

    /**
     * Ordered from loosest to strictest. Parallel to OPT_LIMITS_NAMES by index, and the
     * OPT_LIMITS_* int fields below are indices 0..3 into both arrays.
     */
    public static final double[] OPT_LIMITS_VALUES = {1E-2, 1E-3, 1E-4, 1E-5};
    /**
     * Each name is padded to 11 characters so the limit listings in the help text line up in
     * columns.
     */
    public static final String[] OPT_LIMITS_NAMES =  {"very loose ",
						      "normal     ",
						      "strict     ",
						      "very strict"};
    // Current limit indices into OPT_LIMITS_VALUES
    public static int OPT_LIMITS_LASTOPT = 1;    // [o]{?}{1} option or defaults
    public static int OPT_LIMITS_LASTOPTCA = 1;  // [o]{?}{1} option when conf.anal. used, else undefined
    public static int OPT_LIMITS_PREOPT = 1;     // Optim. before build
    /**
     * Also selects which entry both help builders mark as "(default)". With the value 1, "normal"
     * at limit 1E-3 is marked.
     */
    public static int OPT_LIMITS_FINALOPT = 1;   // Optim. after build

    /**
     * These four constants are read once, at class initialization, from indices 0..3. For example,
     * OPT_LIMIT_TIGHT is 1E-4.
     */
    public static final double OPT_LIMIT_LOOSE =     OPT_LIMITS_VALUES[ 0 ];
    public static final double OPT_LIMIT_NORMAL =    OPT_LIMITS_VALUES[ 1 ];
    public static final double OPT_LIMIT_TIGHT =     OPT_LIMITS_VALUES[ 2 ];
    public static final double OPT_LIMIT_VERYTIGHT = OPT_LIMITS_VALUES[ 3 ];

    public static final double OPT_LIMITS_LASTBUILDOPT = 1;

    public static boolean  OPT_FUSEBUILD_DOHIN23HACK = true;

    public static int      OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT = 3;
    public static int      OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT = 729;
    /**
     * The [c] help text also lists 1 for the old cleaner and 2 for no 3D generation.
     */
    public static int      OPT_CLEAN_CLEANERTOUSE = 3; // 0: Simple cleaner, 3: New cleaner

    public static boolean  OPT_CLEAN_SKIP3D = false;         // Skip cleaning of 3D structures
    public static boolean  OPT_CLEAN_PREHYDROGENIZE = false; // [prehydrogenize] option in STEP 4
    public static boolean  OPT_CLEAN_SKIPDBLOOKUP = true;    // Do not lookup ID in database

    public static boolean  OPT_DEBUG_USEORIGCOORDINATES = true;

    /**
     * Null by default and after reset(); nothing in this class reads it.
     */
    public static SimpleCanceller cleanCanceller = null;    // Cleaner canceller class
    public static boolean  OPT_DOPROGRESSBAR_HACK = false;   // Progress bar display hack
/*------------------------------------------------------------------------*/
    public static Tracer cltracer = null; // Debug mode only

    /**
     * Sets every non-final static field back to its declared initial value. Clearing cltracer
     * makes getDebug() return null afterwards, so verbose() then writes only to System.err.
     * Zeroing verboseIndent discards any indentation left by unmatched verboseInc calls. The final
     * arrays and constants are not touched.
     */
    public static void reset() {
	cleanCanceller = null;
	cltracer = null;
	verboseLevel = 0;
	verboseIndent = 0;
	OPT_FINALSTEP_MINRMSD = 0.1;
	OPT_FUSEBUILD_DEFAULT_INIT_CONFCOUNT = 3;
	OPT_FUSEBUILD_DEFAULT_MAX_CONFCOUNT = 729;
	OPT_CLEAN_CLEANERTOUSE = 3;
	OPT_CLEAN_SKIP3D = false;
	OPT_CLEAN_PREHYDROGENIZE = false;
	OPT_CLEAN_SKIPDBLOOKUP = true;
	OPT_DEBUG_USEORIGCOORDINATES = true;
	OPT_FUSEBUILD_DOHIN23HACK = true;
	OPT_FRAGCLEAN_HYPERFINE = false;
	OPT_LIMITS_LASTOPT = 1;
	OPT_LIMITS_LASTOPTCA = 1;
	OPT_LIMITS_PREOPT = 1;
	OPT_LIMITS_FINALOPT = 1;
	OPT_DOPROGRESSBAR_HACK = false;
    }
/*------------------------------------------------------------------------*/
    /** To print indentation. */
    private static void printIndents() {
	// Prints nothing when the indentation is zero.
	for ( int n=0; n<verboseIndent; ++n ) {
	    System.err.print(" ");
	}
    }

    /** Increate verbose indentation. Print only to System.err */
    public static void verboseInc(String msg) {
	// The message is printed before the indentation grows, so a header stays at the outer level
	// and the lines after it are shifted right by 2. Unlike verbose(), this output is not
	// forwarded to the debug printout.
	printIndents();
	System.err.println( msg );
	verboseIndent += 2;
    }

    /** Decrease verbose indentation.
     * Print only to System.err
     */
    public static void verboseDec(String msg) {
	// The indentation shrinks before printing, so the closing message lines up with its matching
	// verboseInc header. Trace: verboseInc("A") prints at column 0, verbose("x") prints at column
	// 2, and verboseDec("end A") prints at column 0.
	verboseIndent -= 2;
	// An unmatched call prints a warning and resets the indentation to 0. Without the clamp, a
	// value of -2 would make the next verboseInc bring it only back to 0, and later lines would
	// print one level too far left.
	if ( verboseIndent < 0 ) {
	    System.err.println( "too many verboseDec()" );
	    verboseIndent = 0;
	}
	printIndents();
	System.err.println( msg );
    }

    /** Verbose print at current level.
     * Print to System.err and debug if available
     */
    public static void verbose(String msg) {
	// The System.err copy is indented. The debug copy below receives the bare message.
	printIndents();
	System.err.println( msg );
	// The message is forwarded only when getDebug() returns an object, which requires a tracer
	// with a debug printout whose getWillPrint() is true.
	debugPrintout dt = getDebug();
	if ( dt != null ) {
	    dt.println(msg,true);
	}
    }

    /** Verbose level is greater than 0 */
    public static boolean doVerbose()
    {
        // Same as doVerbose(1).
        return verboseLevel > 0;
    }

    public static boolean doVerbose( int minVerboseLevel )
    {
        // The bound is inclusive. For example, with verboseLevel 2, doVerbose(2) is true and
        // doVerbose(3) is false.
        return verboseLevel >= minVerboseLevel;
    }

    /** Returns the actual debug object, if available.
     *  Returns null if not trace mode or no debug object is available
     */
    public static debugPrintout getDebug() {
	debugPrintout retDbg = null;
	if ( cltracer != null ) {
	    retDbg = cltracer.getDebug();
	}
	if ( retDbg == null ) {
	    return null;
	}
	// A debug object that exists but has printing turned off is hidden from callers, so verbose()
	// skips it.
	if ( retDbg.getWillPrint() == true ) {
	    return retDbg;
	}
	return null;
    }

    /** Returns the actual Tracer object, if available.
     *  Returns null if not trace mode or no Tracer object is available
     */
    public static Tracer getTracer() {
	// Unlike getDebug(), this returns the tracer whether or not its debug printout is active.
	return cltracer;
    }


    /** Simple help message */
    public static String getDefaultHelpMessage()
    {
        String helpMsg = "Clean 3D options:\n";
        helpMsg += "\n";
        helpMsg += "HELP:\n";
        helpMsg += "   Help shown if option string contains character ? or starts with character h\n";
        helpMsg += "\n";
        helpMsg += "GENERAL FORMAT:\n";
        helpMsg += "   Option string contains OPTIONS which may have mandatory or optional ARGUMENTS.\n";
        helpMsg += "   OPTIONS given between [ ]. ARGUMENTS for options given between { }.\n";
        helpMsg += "   For one-character length options or one-digit length option arguments brackets\n";
        helpMsg += "   can be omitted. (e.g. ...[c]{1}{1}... and ...c11... will be equivalent)\n";
        helpMsg += "\n";
        helpMsg += "BASIC OPTIONS:\n";
        helpMsg += "\n";

        helpMsg += "   [c]           Cleaner to use in STEP 5                    (case insensitive)\n";
        helpMsg += "      Argument 1: cleaning method to use\n";
        helpMsg += "       {0}:           Simple cleaner\n";
        helpMsg += "       {1}:           Old cleaner (not supported, not recomended)\n";
        helpMsg += "       {2}:           Do not generate 3D coordinates, no clean \n";
        helpMsg += "       {3}: (default) New cleaner\n";
        helpMsg += "      Argument 2: skip clean for 3D molecules\n";
        helpMsg += "       {0}: (default) Force clean for every molecule\n";
        helpMsg += "       {1}:           Skip clean for 3D molecules. Only molecules with\n";
        helpMsg += "                      3D geometry will be skipped.\n";
        helpMsg += "      Example:          ...c31...  Run new cleaner only for non-3D molecules\n";
        helpMsg += "                        ...c0...   Run simple cleaner only for all molecules\n";
        helpMsg += "                        ...c01...  Run simple cleaner only for non-3D molecules\n";
        helpMsg += "\n";

        helpMsg += "   [L]           Set optimization criteria                   (case insensitive)\n";
        helpMsg += "      The generated structures are optimized using the given limit.\n";
        helpMsg += "      Possible optimization limit values:\n";
        // Each value is printed with Java's default double-to-string conversion. For example, i=1
        // gives "limit=0.001", while i=2 gives "limit=1.0E-4", because values below 1E-3 switch to
        // exponent form.
        for (int i = 0; i < OPT_LIMITS_NAMES.length; i++)
        {
            helpMsg += "       {"+i+"}:           "+OPT_LIMITS_NAMES[i]+
                          "          (limit="+OPT_LIMITS_VALUES[i]+")\n";
        }
        helpMsg += "      Argument 1:   Final optimization limit                (default: 1)\n";
        helpMsg += "\n";

        helpMsg += "   [E]           Store Dreiding energy in SDF properties     (case insensitive)\n";
        helpMsg += "      If no clean3D error occured the Dreiding energy for each fragment will be\n";
        helpMsg += "      calculated in STEP8 and their sum will be placed to the sdf property with\n";
        helpMsg += "      ID \"Energy\" of molecule.\n";
        helpMsg += "      If clean3D with new cleaner invoked and failed, store \"CLEAN3D_FAILED\"\n";
        helpMsg += "      instead.\n";
        helpMsg += "      If clean3D execution aborted (for example because of time limit) then\n";
        helpMsg += "      store \"CLEAN3D_ABORTED\".\n";
        helpMsg += "\n";

	helpMsg += "   [timelimit]   Modify default time limit for cleaning      (case insensitive)\n";
	helpMsg += "      Argument 1: time limit for cleaning in sec. Use 0 for no timelimit.\n";
	helpMsg += "      Example:         [timelimit]{600} cleaner will give up after 10 minutes\n";
	helpMsg += "                       [timelimit]0     cleaner will not give up due to timeout\n";
	helpMsg += "      Default values:\n";
	helpMsg += "           2 minutes for normal clean process\n";
	helpMsg += "           5 minutes for conformational analysis\n";
	helpMsg += "         120 minutes if [trace] used\n";
	helpMsg += "\n";

	helpMsg += "   [timestamp]   Store time stamps into SDF propety strings. (case insensitive)\n";
	helpMsg += "      Timestamps and relative time measurement infos will be stored into SDF\n";
	helpMsg += "      property strings.\n";
	helpMsg += "      Stored abslute time stamps:\n";
	helpMsg += "       ID=\"TIMESTAMP_beforeclean\" absolute time (see later) before cleaning\n";
	helpMsg += "                                  process\n";
	helpMsg += "       ID=\"TIMESTAMP_afterclean\"  absolute time (see later) after cleaning\n";
	helpMsg += "                                  process\n";
	helpMsg += "       Timestamps represents the time in millisecunds elapsed since\n";
	helpMsg += "       midnight, January 1, 1970 UTC (see java.lang.System.currentTimeMillis())\n";
	helpMsg += "      Stored relative time measurements:\n";
	helpMsg += "       ID=\"CLEAN3D_time\"          length of the cleaning process (in ms)\n";
	helpMsg += "       ID=\"CLEAN3D_eqtime\"        total time spent in equivalence perception\n";
	helpMsg += "      Other measurement infos also will be stored for diagnostic purposes.\n";
	helpMsg += "\n";

	helpMsg += "   [ca]          Conformational analysis                     (case insensitive)\n";
        helpMsg += "         Fill a specific molecule property with conformers found.\n";
        helpMsg += "         For compatibility reasons, [ca] option will invoke Cleaner strategy 5.\n";
        helpMsg += "      Argument 1: Reported conformer count\n";
        helpMsg += "                  When using cleaner 3 at most this many conformers will be\n";
        helpMsg += "                  stored. Use -1 for request all of the generated conformers.\n";
        helpMsg += "                  Note that if invoked without valid license this parameter\n";
        helpMsg += "                  is forced to value 1.\n";
        helpMsg += "      Argument 2: Generated conformer count\n";
        helpMsg += "                  When using cleaner 3 try to generate at least this many\n";
        helpMsg += "                  conformers. Use -1 to generate all possible conformers\n";
        helpMsg += "                  WARNING! Using -1 easily can lead to run out of memory for\n";
        helpMsg += "                  most structures.\n";
        helpMsg += "\n";

        helpMsg += "   [hyperfine]   Use sophisticated low-energy conformer prediction\n";
        helpMsg += "                  When using cleaner 3 at each build step several MD\n";
        helpMsg += "                  calculations followed by tight geometry optimization\n";
        helpMsg += "                  processes will be invoked on all the generated structures\n";
        helpMsg += "                  WARRNING! Using this feature the generation time can be\n";
        helpMsg += "                  extremly high.\n";
        helpMsg += "\n";

        helpMsg += "   [diversity]   Use custom diversity criterion\n";
        helpMsg += "      Argument 1: Diversity limit for conformer equivalence check\n";
        helpMsg += "                  The diversity limit will be used as minimal RMSD between\n";
        helpMsg += "                  valid conformers. The default value is 0.1 (Angstrom)\n";
        helpMsg += "\n";

        helpMsg += "   [prehydrogenize] Hydrogenize in STEP 4                    (case insensitive)\n";
        helpMsg += "       Add hydrogenes to molecule in STEP 4 (before cleaning)\n";
        helpMsg += "\n";

        helpMsg += "   [hydrogenize] Hydrogenize in STEP 6                       (case insensitive)\n";
        helpMsg += "       Add hydrogenes to molecule in STEP 6\n";
        helpMsg += "       WARNING! Removes conformer info.\n";
        helpMsg += "\n";

        helpMsg += "   [o]           Optimization in STEP 7                      (case insensitive)\n";
        helpMsg += "      Argument 1: Optimization\n";
        helpMsg += "       {0}: (default) No optimization in STEP 7\n";
        helpMsg += "       {1}:           Use Dreiding in STEP 7\n";
        helpMsg += "      Argument 2: Write Dreiding energy \n";
        helpMsg += "       {0}: (default) No energy calculation STEP 8\n";
        helpMsg += "       {1}:           Write Dreiding energy in STEP 8\n";
        helpMsg += "      Argument 3: Optimization criteria\n";
        for (int i = 0; i < OPT_LIMITS_NAMES.length; i++) {
            // The nine-space filler has the same width as "(default)", so the names line up
            // whether or not an entry is marked.
            helpMsg += "       {"+i+"}: "+
                (i == OPT_LIMITS_FINALOPT ? "(default)" : "         ")+" "+OPT_LIMITS_NAMES[i]+"\n";
        }
        helpMsg += "       This optimization criteria also can be set with option [L].\n";

        return helpMsg;
    }

    public static String getHelpMessage(FuseBuilder.CleanParams cparam, int strategy)
    {
        return null;
    }

    /**
     * Reads fields of cparam directly, so passing null throws a NullPointerException when the
     * fragment-multiplicity lines are built. Clean3D values are also read at call time, so the
     * text shows whatever those fields hold at that moment.
     */
    public static String getHelpMessage(FuseBuilder.CleanParams cparam) {
	String helpMsg = "Clean 3D options:\n";
	helpMsg += "\n";
	helpMsg += "HELP:\n";
	helpMsg += "   help shown if option string contains character ? or starts with character h\n";
	helpMsg += "\n";
	helpMsg += "STRUCTURED OPTION EVALUATION:\n";
	helpMsg += "   - Option string interpreted as a set of OPTIONS. Each option can have zero or\n";
	helpMsg += "     more ARGUMENTS.   \n";
	helpMsg += "   - An alphabetic character or an alphanumeric string between [ ] pairs\n";
	helpMsg += "     interpreted as OPTION. \n";
	helpMsg += "   - A numeric character or an alphanumeric string between { } pairs interpreted\n";
	helpMsg += "     as ARGUMENT (belonging to the last OPTION)\n";
	helpMsg += "\n";
	helpMsg += "   In a formal way:\n";
	helpMsg += "          OPTION_STRING = ( OPTIONS (ARGUMENTS)* )*\n";
	helpMsg += "          OPTION        = [ a-z | A-Z ] | '[' [ a-z | A-Z | 0-9 ]* ']'\n";
	helpMsg += "          ARGUMENT      = [ 0-9 ] | '{' [ a-z | A-Z | 0-9 | +-_ ]* '}'\n";
	helpMsg += "\n";

	helpMsg += "CLEAN3D EXECUTION\n";
	helpMsg += "   STEP 1: Optional show of this help\n";
	helpMsg += "   STEP 2: Test for debug/trace printout switch [trace]. If found, evaluate\n";
	helpMsg += "           its optional arguments.\n";
	helpMsg += "   STEP 3: Evaluate option string\n";
	helpMsg += "           After evalution, if no clean strategy was specified in the option\n";
	helpMsg += "           string, set the default one. (See option [S]). This is equivalent\n";
	helpMsg += "           the append of [S]{1} or S1 to the end of the option string.\n";
	helpMsg += "   STEP 4  Hydrogenize molecule (if required, see later)\n";
	helpMsg += "   STEP 5: Run cleaner (if required, see later)\n";
	helpMsg += "   STEP 6: Hydrogenize molecule (if required, see later)\n";
        helpMsg += "   STEP 7: Run Dreiding optimization (if required, see later)\n";
        helpMsg += "   STEP 8: Calculate Dreiding energy for each fragment, if required. Write to\n";
        helpMsg += "           STDERR and/or place their sum into SDF property.\n";
        helpMsg += "\n";

        helpMsg += "OPTIONS AND THEIR ARGUMENTS:\n";
        helpMsg += "   note: brackets ('[',']','{','}') can be ignored if one character option name\n";
        helpMsg += "         or one digit option parameter is enclosed by them.\n";
        helpMsg += "         example:  ...ab1[c]{2}d34e... is equivalent with ...ab1c2d34e...\n";
        helpMsg += "\n";

	helpMsg += "   [S]           Set clean strategy                            (case sensitive)\n";
	helpMsg += "      Set parameters for specific clean strategies. The parameters are set at\n";
	helpMsg += "      the evalution of S option.\n";
	helpMsg += "      Argument 1: Strategy ID\n";
	helpMsg += "       {0}:           No strategy, leave parameters on default values\n";
	helpMsg += "                      After the evalution process, do not set default strategy.\n";
	helpMsg += "       {fast}:\n";
	helpMsg += "       {1}: (default) Default clean.\n";
	helpMsg += "                      Used for fast 3D generation. Tries fast generation, if\n";
	helpMsg += "                      fails, uses higher thresolds. Accept any structure.\n";
	helpMsg += "                      The default strategy is set after the option string\n";
	helpMsg += "                      evalution when it no contains any  S option.\n";
	helpMsg += "       {nofaulty}:\n";
	helpMsg += "       {2}:           Same as {fast} with no acceptance of faulty structures.\n";
	helpMsg += "                       Fragments failed left intact.\n";
	helpMsg += "       {fine}:\n";
	helpMsg += "       {3}:           Fine generation, finds low energy conformer\n";
	helpMsg += "       {conformers}:\n";
	helpMsg += "       {4}:           Conformational analysis, fill conformer info field\n";
	helpMsg += "       {5}:           Fast only generation, return if fails\n";
	helpMsg += "\n";

	helpMsg += "   [P]           Print clean failed structures to std. err.    (case sensitive)\n";
	helpMsg += "                 Disable print feature or change format\n";
	helpMsg += "      Argument 1: Print format (beldetia.struc.Molecule.toFormat argument)\n";
	helpMsg += "                  If argument not given, disable print feature\n";
	helpMsg += "       {smiles}   (default) Use smiles format\n";
	helpMsg += "       {mol}                Use mol format\n";
	helpMsg += "\n";
	helpMsg += "\n";

	helpMsg += "   [o]           Optimization in STEP 7                      (case insensitive)\n";
	helpMsg += "      Argument 1: Optimization\n";
	helpMsg += "       {0}: (default) No optimization in STEP 7\n";
	helpMsg += "       {1}:           Use Dreiding in STEP 7\n";
	helpMsg += "      Argument 2: Write Dreiding energy \n";
	helpMsg += "       {0}: (default) No energy calculation STEP 8\n";
	helpMsg += "       {1}:           Write Dreiding energy in STEP 8\n";
	helpMsg += "      Argument 3: Optimization criteria\n";
	// Same default marking as in getDefaultHelpMessage. The "(default)" tag follows
	// OPT_LIMITS_FINALOPT, so it moves whenever that index changes.
	for ( int i=0; i < OPT_LIMITS_NAMES.length; ++i ) {
	    helpMsg += "       {"+i+"}: "+
		(i==OPT_LIMITS_FINALOPT ? "(default)" : "         " )+" "+OPT_LIMITS_NAMES[i]+"\n";
	}
	helpMsg += "       This optimization criteria also can be set with option [L].\n";
	helpMsg += "\n";

	helpMsg += "   [compatible]  Run compatible option string evaluation     (case insensitive)\n";
	helpMsg += "         Compatible option string evaluation will be executed to first argument\n";
	helpMsg += "\n";
	helpMsg += "  DEBUG RELATED OPTIONS:\n";
	helpMsg += "\n";
	helpMsg += "   [trace]       Switch on code trace/debug printouts        (case insensitive)\n";
	helpMsg += "\n";
	helpMsg += "   [skipbuild]   Skip structure build                        (case insensitive)\n";
	helpMsg += "       The build cycle will be skipped.\n";
	helpMsg += "\n";
	helpMsg += "   [paramlog]    Store clean parameters                      (case insensitive)\n";
	helpMsg += "       { <FILENAME PREFIX> }\n";
	helpMsg += "       Store internal build parameters for further evaluation.\n";
	helpMsg += "       Files generated (in working directory): <FILENAME PREFIX>.<FRAGMENT>.bin\n";
	// The default prefix is taken from Clean3D when this method runs, so a changed value there
	// changes the help text.
	helpMsg += "             default value: " + Clean3D.OPT_DEBUG_PARAMLOGPREFIX + "\n";
	helpMsg += "\n";
	helpMsg += "   [writeconfs] Write conformers to sdf file                 (case insensitive)\n";
	helpMsg += "       { <FILENAME PREFIX> }\n";
	helpMsg += "       Write all generated conformers for each fragment into sdf files.\n";
	helpMsg += "       Files generated (in working directory): <FILENAME PREFIX>.<FRAGMENT>.sdf\n";
	helpMsg += "             default value: " + Clean3D.OPT_DEBUG_FINALSFILEPREFIX + "\n";
	helpMsg += "\n";

	helpMsg += "   The following low level cleaner parameters can be set:\n";
	helpMsg += "\n";
	// The three CP entries below show the current Clean3D static values as "default value". If
	// those fields were changed earlier in the run, the changed values are shown.
	helpMsg += "   [CPminmet]    Minimal required metrid at proximity check    (case sensitive)\n";
	helpMsg += "       { <double value for OPT_CP_MINMET> }\n";
	helpMsg += "       default value: " + Clean3D.OPT_CP_MINMET + "\n";
	helpMsg += "\n";
	helpMsg += "   [CPeps]       EPS value for floating point operations       (case sensitive)\n";
	helpMsg += "       { <double value for OPT_CP_EPS> }\n";
	helpMsg += "       default value: " + Clean3D.OPT_CP_EPS + "\n";
	helpMsg += "\n";
	helpMsg += "   [CPonet]      Stop placement after one processed torsion    (case sensitive)\n";
	helpMsg += "       { <boolean value for OPT_CP_ONETORSION> }\n";
	helpMsg += "       default value: " + Clean3D.OPT_CP_ONETORSION + "\n";
	helpMsg += "\n";
	helpMsg += "   Iterative low-level parameters\n";
	helpMsg += "   The cleaner can try iterative parameter refinement in case no structure can\n";
	helpMsg += "   be generated with a given set of parameters.\n";
	helpMsg += "\n";
	helpMsg += "   [nextparamset]                                            (case insensitive)\n";
	helpMsg += "   [np]                                                      (case insensitive)\n";
	helpMsg += "       Copy the last state of paramset. The following paramset related options\n";
	helpMsg += "       will apply to the next level of paramsets.\n";
	helpMsg += "\n";
	helpMsg += "   [acceptfault]                                             (case insensitive)\n";
	helpMsg += "       Accept any generated structure.\n";
	helpMsg += "\n";
	helpMsg += "   [CPfargmulti] Default fragment multiplicity                 (case sensitive)\n";
	helpMsg += "   [fm]                                                      (case insensitive)\n";
	helpMsg += "       Note that setting cleaner strategy will overwrite these settings.\n";
	helpMsg += "       { <integer value for OPT_CP_FRAGMULTI_CHAIN> }\n";
	// These lines show the current values held by the given cparam, not built-in defaults. As the
	// note above says, a later strategy selection can overwrite them.
	helpMsg += "             current value: " + cparam.OPT_CP_FRAGMULTI_CHAIN + "\n";
	helpMsg += "       { <integer value for OPT_CP_FRAGMULTI_RING> }\n";
	helpMsg += "             current value: " + cparam.OPT_CP_FRAGMULTI_RING + "\n";
	helpMsg += "       { <integer value for OPT_CP_FRAGMULTI_RINGBEFORECLOSE> }\n";
	helpMsg += "             current value: " + cparam.OPT_CP_FRAGMULTI_RINGBEFORECLOSE + "\n";
	helpMsg += "\n";

	// The result always ends with an empty line after the fragment-multiplicity block.
	return helpMsg;
    }

}
