package beldetia.marvin.modelling.debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

/**
The tracer follows a detailed hierarchical calculation process and writes HTML log files about it.
Some hints to efficient use:
	- Try restrictive options to reduce file size and code execution time
	- Remember to close Tracer
Functions that affect debug code execution can be classified to two groups:
	- level open; the hierarchical level content is opened with incDetail() and closed with decDetail()
	- message system; the hierarchical level affects messages and visualisations by its attributes
Task IDs and dependency among operations can be used to restrict which levels are followed.
*/	

public class Tracer
{
	DetailDesc[] chain = null;					// Nodes store descriptors for hierarchical information
	final static int INITIAL_CHAIN_ELEMENTS = 20;
	int chainp = -1;								// Index of the current chain element
	int nextNodeID = 0;							// Global nodeID counter var
	
	// Various help functions for public static functions (grouped)
	static boolean showStackTraces = true;			// Enable/disable showing stack traces with error messages
	public static boolean isShowStackStraces(){return showStackTraces;}

	debugPrintout legacyDebug = null;	// The legacy debug object associated
	boolean doExtensiveDebug = false;	// The variable to enable / disable extensive debug code
	
	// ---------------------------------------------------------
	// Public interface
	// ---------------------------------------------------------

	// Getters
	public debugPrintout getDebug() {return chain[chainp].blind ? null : (chain[chainp].getMsgShowState() ? legacyDebug : null);}
	public void setExtensiveDebug(boolean value){ doExtensiveDebug = value; }
	public boolean getExtensiveDebug(){ return doExtensiveDebug; }
/*
	Function close() should be called before deleting tracer object
*/	
	public void close()
	{ 
		// Only the legacy printout is closed; open levels are not unwound.
		if(legacyDebug != null) legacyDebug.close(); 
	}
	
	// Initializer
	public Tracer()
	{
		chain = new DetailDesc[INITIAL_CHAIN_ELEMENTS];
		for(int level=0; level<chain.length; ++level) chain[level] = new DetailDesc(-1);
		chainp = 0;
		// The root takes node ID 0, so the first incDetail() level gets 1.
		chain[0].reset(nextNodeID++); // The root of the tracer has already nodeID (all other get after an incDetail call)
		chain[0].incLabel = "Tracer root";
		// The root is followed and shows messages, so getDebug() returns the legacy printout
		// before any level is opened.
		chain[0].blind = false;
		chain[0].ms_show = DetailDesc.MS_SHOW_MSG;
		
		// Make required folders
		(new File("DEBUG" + File.separator + "htmls")).mkdirs();
		(new File("DEBUG" + File.separator + "frames")).mkdirs();
		(new File("DEBUG" + File.separator + "struc")).mkdirs();
		(new File("DEBUG" + File.separator + "popup")).mkdirs();

		// Initialise debug
		legacyDebug = new debugPrintout();
		legacyDebug.setDebugLevel(999);
		legacyDebug.init();
		legacyDebug.println("Started in Tracer()");
	}

	// Checks if tracehelp argument present
	public static void checkTracehelp(String[][] args)
	{
		for(int argn=0; argn<args.length; ++argn)
			if(args[argn].length >= 1)
			{
				// Empty argument arrays are skipped. Help is printed once for each matching
				// argument.
				if(args[argn][0].equalsIgnoreCase("tracehelp"))
				{
					System.err.println(getHelpString());
				}
			}
	}
	
	public static String getHelpString()
	{
		String ret = "\n\nDetailed help on [trace] feature for Clean3D invoked by [tracehelp].\n\n"
				+ "Code offline trace switched on by using option [trace]. The code execution will\n"
				+ "be followed with HTML log files. In order to achieve efficient logging, several\n"
				+ "restrictive options can be used to alter logging. In general, code execution\n"
				+ "structured with detail expansions and checkpoint-like task switches. A task ID\n"
				+ "is assigned to the key points (which are listed below). Some keypoint can have\n"
				+ "nonnegative integer parameter, which can be interpreted as a slave-ID.\n\n"
				+ "Three area can be affected with the restrictive option parameters:\n"
				+ "  - Detail expansion; implemented as a detailed hierarchical level\n"
				+ "  - Messages, which are HTML textual printouts\n"
				+ "  - Visualisations, which can be resource-consuming operations (like exporting\n"
				+ "    a structure in .mol format and putting a viewer applet)\n\n"
			+ "Restrictive parameter format:\n"
			+ "  {LVM<taskID>} or {LVM<taskID>-<taskParam>}\n"
			+ "  {LVM<taskID>_<visLevel>} or {LVM<taskID>-<taskParam>_<visLevel>}\n"
			+ "  where the presence the following characters affects\n"
			+ "    character L for level open\n"
			+ "    character V visualisation\n"
			+ "    character M messages\n\n"
			+ "If no parameter given for an area (L,V, or M), all activities will be enabled.\n"
			+ "If at least one parameter given, only the given taskIDs will be enabled\n"
			+ "If no taskParam given, all task parameters enabled for that taskID\n"
			+ "If taskParam given, only task with matching taskID and taskParam enabled\n\n"
			+ "Visualisation levels can be handled using optional <visLevel> argument. If it\n"
			+ "presents, the execution with the preceding <taskID> and if present, <taskParam>\n"
			+ "parameters will use the given <visLevel> visualisation level. All other execution\n"
			+ "points will use the default visualisation level.\n\n"
			+ "Some dependency relations handled when using L level open restrictions.\n\n"
			+ "Task IDs and their dependency relations:\n";
		
		// All IDs below TIDLIMIT are scanned. Only those with a description or a dependency are
		// listed.
		for(int id=0; id<TIDS.TIDLIMIT; ++id)
		{
			String desc = TIDS.getTaskDesc(id);
			int[] dep = TIDS.getDependency(id);
			if(desc != null || dep != null)
			{
				String line = "  taskID=" + id + "\n";
				if(desc != null) line += "      function:   " + desc + "\n";
				line += "      label:      Tracer.TIDS." + TIDS.getTaskLabel(id) + "\n";
				if(dep != null)
				{
					String par = "      depends on: ";
					for(int i=0; i<dep.length; ++i)
					{
						desc = TIDS.getTaskDesc(dep[i]);
						if(i != 0) par += ", ";
						par += dep[i];
						if(desc != null) par += " (" + desc + ")";
					}
					line += par + "\n";
				}
				ret += line + "\n";							
			}
		}	

		return ret;
	}
	
	/**
		Parses the restrictive trace options (the first argument is skipped).
	*/
	public void parseOptionParameters(String[] argv)
	{
		// Prepare selectors		
		newLevelOpen = new Select(10);
		// Fresh selectors replace any earlier ones. With no options of a kind, a selector stays
		// empty and allows every task up to depth 999. Before this method runs the selectors are
		// null, which incDetail() also treats as allowed.
		newLevelOpen.maxDepth = 999;
		showVisualisations = new Select(10);
		showVisualisations.maxDepth = 999;
		enablePrintouts = new Select(10);
		enablePrintouts.maxDepth = 999;
		
		debugPrintout debug = getDebug();
		if(debug != null) debug.incLevel("Parse tracer settings");
		
		// Parse passed values
		for(int i=1; i<argv.length; ++i)
		{
			// Initialise var sensitive for allow-disallow options
			boolean flagLevel = false, flagVisual = false, flagMessage = false;
			// '-' and '_' restart the parameter and the visualisation level at 0. A second
			// occurrence therefore discards digits collected earlier.
			int flaggedID = -1, flaggedPar = -1, flaggedVisLvl = -1;
			String opt = argv[i];
			for(int s=0; s<opt.length(); ++s)
			{
				char ch = opt.charAt(s);
					
				// Collect the first flags		
				if(ch == 'L')		flagLevel = true;
				else if(ch == 'V')	flagVisual = true;
				else if(ch == 'M')	flagMessage = true;
					
				// Collect level ID / parameter number
				else if(ch == '-')	flaggedPar = 0;
				else if(ch == '_')  flaggedVisLvl = 0;  
				else 
				{
					// Any character other than L, V, M, '-', '_' or a digit makes parseInt throw
					// NumberFormatException. For example "L12-3_2" gives level flag, taskID 12,
					// taskParam 3 and visLevel 2. "_3" alone leaves the ID at -1 and so sets the
					// default visLevel to 3.
					int val = Integer.parseInt(String.valueOf(ch));

					// Flagged ID
					if(flaggedVisLvl == -1 && flaggedID == -1)
						flaggedID = val;

					// Update flagged ID
					else if(flaggedVisLvl == -1 && flaggedPar == -1 && flaggedID != -1)
						flaggedID = flaggedID*10+val;

					// Flagged parameter
					else if(flaggedVisLvl == -1 && flaggedPar != -1)
						flaggedPar = flaggedPar*10+val;
					
					// Flagged visualisation level
					else
						flaggedVisLvl = flaggedVisLvl*10+val;
				}
			} // End of flag char scanning
				
			if(debug != null)
				debug.println("Allow/Deny for "
						+ (flagLevel ? "LEVEL " : "")
						+ (flagVisual ? "VISUAL " : "")
						+ (flagMessage ? "MSG " : "")
						+ " taskID: " + flaggedID + " taskParam: " + flaggedPar);
			
			// Communicate with selectors
			if(flagLevel) newLevelOpen.add(flaggedID, flaggedPar); // Update object allowed tasks
			if(flagVisual) showVisualisations.add(flaggedID, flaggedPar);
			if(flagMessage) enablePrintouts.add(flaggedID, flaggedPar);
			
			if(flaggedVisLvl != -1)
			{
				if(maxVisLevels == null)
				{
					maxVisLevels = new Select(10);
					maxVisLevels.maxDepth = 999;
				}
				
				// Visualisation level info receives default IParam
				if(flaggedID == -1)
				{
					// When no task ID is given, the number becomes the default visualisation
					// level, and the root level takes it too.
					maxVisLevels.defIParam = flaggedVisLvl;
					chain[0].vislevel = flaggedVisLvl;
					
					if(debug != null) 
						debug.println("default visLevel : " + flaggedVisLvl);
				}
				
				// visualisation level becomes IParam for the given task
				else 
				{
					maxVisLevels.add(flaggedID, flaggedPar, flaggedVisLvl);

					if(debug != null) 
						debug.println("MaxVisLevels: for ID=" + flaggedID 
								+ " P=" + flaggedPar + " : " + flaggedVisLvl);					
				}
			}
		}
		
		if(debug != null) debug.decLevel();
	}
	
	/**
	 * Callers only pass chainp+1. Below capacity the existing descriptor is reset and reused,
	 * which drops printers left from an earlier visit. At capacity the array grows to index+20 and
	 * the old descriptors are kept.
	 */
	void touch(int index, int nodeID)
	{
		// Extend array capacity
		if(chain.length <= index)
		{
			DetailDesc[] ch = new DetailDesc[index+20];
			for(int k=0; k<chain.length; ++k) ch[k] = chain[k];
			for(int k=chain.length; k<ch.length; ++k) ch[k] = new DetailDesc(-1);
			chain = ch;
			chain[index] = new DetailDesc(nodeID);
		}
		else chain[index].reset(nodeID);	
	}
	
	/**
	 * The three selectors must exist, so parseOptionParameters() must have run first.
	 */
	public void printout(debugPrintout dr)
	{
		if(dr == null || !dr.getWillPrint()) return;
		dr.incLevel("State of tracer");
		dr.println("Chainp=" + chainp);
		dr.printHR();
		for(int k=0; k<=chainp; ++k)
		{
			dr.printB("Chain element " + k);
			dr.println("blind: " + chain[k].blind);
			dr.println("ms_show: " + chain[k].ms_show);
			dr.println("getMsgShowState: " + chain[k].getMsgShowState());
			dr.println("getVisualisationsState: " + chain[k].getVisualisationsState());
		}
		dr.printHR();
		dr.printB("newLevelOpen selector");
		newLevelOpen.printout(dr);
		dr.printHR();
		dr.printB("showVisualisations selector");
		showVisualisations.printout(dr);
		dr.printHR();
		dr.printB("enablePrintouts selector");
		enablePrintouts.printout(dr);
		dr.decLevel();
	}
	
	/**
		Regular detail-level opener call for the given task ID and task parameter (-1 for none).
		Returns true if the new level is followed, false if it is blind.
		The chain pointer is stepped in both cases, so each call must be balanced by a decDetail() call.
	*/
	public boolean incDetail(int taskID, int taskParam)
	{
		// Step level
		touch(chainp+1, nextNodeID++);
		// The chain pointer advances even when the parent is blind, so every call must be matched
		// by a decDetail(). A child of a blind level stays blind because touch() resets the
		// descriptor with blind set.
		boolean upLevel = chain[chainp].blind;
		++chainp;
		if(upLevel) return false; // No behaviour if upper level is blind
		
		// Test if level is allowed
		if(newLevelOpen != null && !newLevelOpen.isAllowed(
				chain, chainp, taskID, taskParam))
		{
			String title = "incDetail";
			String desc = "";
			if(taskID != -1)
			{
				title += " to ID " + taskID + " ";
				String taskDesc = TIDS.getTaskDesc(taskID);
				if(taskDesc != null)
				{
					title += "(" + taskDesc + ")";
					desc += taskDesc;
				}
				if(taskParam != -1) 
				{			
					title += " param: " + taskParam;
					desc += " " + taskParam;					
				}
			}

			legacyDebug.print("<TABLE border=0 width=100% BGCOLOR=lightgrey>\n"
			+ "  <TR><TD><img border=1 width=30 height=15 src=\"img/incDetail-notFollow.gif\" "
			+ "title=\""+title+"\">" + "</TD>\n" 
			+ "  <TD width=100%>" + desc + "</TD></TR>\n" 
			+ "</TABLE>");
			
			return false;
		}

		// Process only if the level is allowed
		
		// Set level status
		DetailDesc desc = chain[chainp];
		desc.setNonBlind();
		desc.ms_show = DetailDesc.MS_SHOW_ERROR_REPORT;
		if(showStackTraces) desc.ms_show |= DetailDesc.MS_SHOW_STACKTRACE; 
		
		// ERROR_REPORT is always set. If everything is allowed and stack traces are on, ms_show =
		// 4|2|8|1 = 15.
		if( (showVisualisations == null) || showVisualisations.isAllowed(chain, chainp, taskID, taskParam))
			desc.ms_show |= DetailDesc.MS_SHOW_VISUALISATION;
		
		if( (enablePrintouts == null) || enablePrintouts.isAllowed(chain, chainp, taskID, taskParam))
			desc.ms_show |= DetailDesc.MS_SHOW_MSG;
		
		// Without any '_' option every followed level gets defVisLevel, which is 0.
		desc.vislevel = (maxVisLevels == null) ? defVisLevel : maxVisLevels.getIParam(taskID, taskParam);
			
		if(legacyDebug != null && legacyDebug.getWillPrint())
		{
			String title = "incDetail";
			String desc2 = "";
			if(taskID != -1)
			{
				title += " to ID " + taskID + " ";
				String taskDesc = TIDS.getTaskDesc(taskID);
				if(taskDesc != null)
				{
					title += "(" + taskDesc + ")";
					desc2 += taskDesc;
				}
				if(taskParam != -1) 
				{			
					title += " param: " + taskParam;
					desc2 += " " + taskParam;					
				}
			}
			
			// The new level decreases the legacy level when it closes. The parent closes the table
			// opened below when control returns to it. Both are cleared by reset() when the slot
			// is reused.
			desc.legacyDebugPrinterDEC = legacyDebug;
			chain[chainp-1].legacyDebugPrinterTAB = legacyDebug;
			
			legacyDebug.print("<TABLE border=0 width=100% BGCOLOR=lightgrey>\n"
					+ "  <TR><TD><img border=1 width=30 height=15 src=\"img/incDetail.gif\" "
					+ "title=\""+title+"\">" + "</TD>\n" 
					+ "  <TD width=100%>");
			legacyDebug.incLevel(desc2);
		}
		
		return true;
	}
/** 
	Changes the task ID of the current level and updates its message and visualisation state
	without opening a new level.
 */
	public void changeTaskID(int taskID, int taskParam)
	{
		// The root has no parent, so the guard on chainp != 0 keeps the root changeable.
		if(chainp != 0 && chain[chainp-1].blind) return; // No behaviour if upper level is blind
		
		int currentIndex = chainp;
		if(chain[currentIndex].blind) return; // No behaviour on blind levels
		
		DetailDesc desc = chain[currentIndex];
			
		// Set level status
		int ms_show = DetailDesc.MS_SHOW_ERROR_REPORT;

		// The level open selector is not consulted, so a followed level stays open whatever the
		// new task ID.
		boolean folded = (showVisualisations != null) 
			&& (!showVisualisations.isAllowed(chain, chainp, taskID, taskParam));
		if(!folded) ms_show |= DetailDesc.MS_SHOW_VISUALISATION;
		
		if(showStackTraces) ms_show |= DetailDesc.MS_SHOW_STACKTRACE; 
		
		folded = (enablePrintouts != null)
				&& (!enablePrintouts.isAllowed(chain, chainp, taskID, taskParam));
		if(!folded) ms_show |= DetailDesc.MS_SHOW_MSG;
		
		desc.ms_show = ms_show;
		desc.vislevel = (maxVisLevels == null) ? defVisLevel : maxVisLevels.getIParam(taskID, taskParam);
			
		if(legacyDebug != null && legacyDebug.getWillPrint())
		{
			String title = "change task";
			String desc2 = "";
			if(taskID != -1)
			{
				title += " to ID " + taskID + " ";
				String taskDesc = TIDS.getTaskDesc(taskID);
				if(taskDesc != null)
				{
					title += "(" + taskDesc + ")";
					desc2 += taskDesc;
				}
				if(taskParam != -1) 
				{			
					title += " param: " + taskParam;
					desc2 += " " + taskParam;					
				}
			}
			
			legacyDebug.print("<TABLE border=0 width=100% BGCOLOR=#B0B0B0>\n"
					+ "  <TR><TD><img border=1 width=30 height=15 src=\"img/switchTask.gif\" "
					+ "title=\""+title+"\">" + "</TD>\n" 
					+ "  <TD width=100%>" + desc2 + "</TD></TR>\n"
					+ "</TABLE>");
		}				
	}

	public void changeTaskID(int taskID)
	{
		changeTaskID(taskID, -1);
	}

	/**
		Closes detail levels. With -1 the current level is closed; otherwise levels are closed
		one after the other until the level with the given node ID is reached.
		Closing the top level is reported as an error.
	*/
	public void decDetail(int nodeID)
	{
		if(nodeID != -1)
		{
			// Go down until found
			while(chainp >= 0 && chain[chainp].nodeID != nodeID)
			{
				if(chainp == 0) { reportError(0, "Tried to close top level"); return;}
				chain[chainp--].closeLevel();
				chain[chainp].arriveBack();					
			}
		}
		else
		{
			// Normal behaviour
			if(chainp <= 0) { reportError(0, "Tried to close top level"); return; }
			// The printers of a level are only set while its parent is followed, so closing is
			// skipped under a blind parent. The pointer is decremented either way to mirror
			// incDetail().
			if(!chain[chainp-1].blind)
			{
				chain[chainp].closeLevel();
				chain[chainp-1].arriveBack();
			}
			--chainp;
		}
	}
	
	public boolean incDetail()
	{
		return incDetail(-1, -1);
	}
	
	public boolean incDetail(int taskID)
	{
		// The parameter comes from the static counter shared with getNewID(), so each call gets a
		// new value. A selector entry with a fixed parameter matches only when the counter equals
		// it.
		return incDetail(taskID, getNewIntID());
	}

	public void decDetail()
	{
		decDetail(-1);
	}

	public int getNodeID()
	{
		return chain[chainp].nodeID;
	}

	/**
		Returns the first printout if messages are shown at the current level, the second otherwise.
	*/
	public debugPrintout switchDebug(debugPrintout ok, debugPrintout not)
	{
		// Blind levels never show messages, so they always get the second printout.
		if(getMsgShowState()) return ok;
		else return not;
	}

	public boolean isBlind()
	{
		return chain[chainp].blind;
	}

	// Returns the actual state of the visualisation switch without any log printout
	public boolean getVisualisationState()
	{
		return !chain[chainp].blind && chain[chainp].getVisualisationsState();
	}

	public boolean getVisualisationState(int level)
	{
		return !chain[chainp].blind && chain[chainp].getVisualisationState(level);
	}


	public boolean getVisualisationStateWithNotification(int level)
	{
		// No output on blind levels
		if(chain[chainp].blind) return false; 
		
		// Now blind == false
		boolean res = getVisualisationState(level);
		if(!res && (legacyDebug != null) && legacyDebug.willPrint)
		{
			String title = "Visualisation not shown for level ID " + level 
				+ " (current=" + chain[chainp].vislevel + ")";
			String desc2 = "no visualisation";
	
			legacyDebug.print("<TABLE border=0 width=100% BGCOLOR=#F0F0FF>\n"
					+ "  <TR><TD><img border=1 width=30 height=15 src=\"img/incLevel-noinfovis.gif\" "
					+ "title=\""+title+"\">" + "</TD>\n" 
					+ "  <TD width=100%>" + desc2 + "</TD></TR>\n"
					+ "</TABLE>");
		} 

		return res;
	}
	
	public void placeVisualisationContent(int level, String content)
	{
		// No output on blind levels
		if(chain[chainp].blind) return; 

		if(legacyDebug != null && legacyDebug.willPrint)
		{
			String title = "Visualisation shown for level ID " + level;
			String desc2 = "" + content;
	
			legacyDebug.print("<TABLE border=0 width=100% BGCOLOR=#F0F0FF>\n"
					+ "  <TR><TD><img border=1 width=30 height=15 src=\"img/incLevel-infovis.gif\" "
					+ "title=\""+title+"\">" + "</TD>\n" 
					+ "  <TD width=100%>" + desc2 + "</TD></TR>\n"
					+ "</TABLE>");
		} 


	}

	/**
	 * This counter is shared by all Tracer instances. It numbers both the string IDs and the
	 * integer parameters.
	 */
	static int IDcounter = 0;
	public static String getNewID()
	{
		String ret = "trid_" + IDcounter;
		++IDcounter;
		return ret;
	}

	public static int getNewIntID()
	{
		return (IDcounter++);
	}

	/**
	*	The function serializes an object to a file and places a button opening a popup
	*	window into the log. 
	*/
	public void dumpObject(int level, Serializable obj, String title)
	{
		// This returns false on blind levels and when the level is above vislevel, so no file is
		// written then.
		if(!getVisualisationStateWithNotification(level)) return;

		String id = getNewID();
		// The file goes to the working directory, not the DEBUG folders.
		String filename = id + ".serbin";
		try
		{		
			// Serialize file
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filename));
			try
			{
				oos.writeObject(obj);
			}
			finally
			{
				oos.close();
			}

			// The popup window
			String code = 
				"<script type=\"text/javascript\">\n"
				+ "<!--\n"
				+ "function NewWindow_" + id + "( ){\n"
				+ "xx=window.open(\"" + id + ".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width=350,height=420\");\n"
				+ "}\n"
				+ "// -->\n"
				+ "</script>\n"
				
				+ "<FORM><input type=\"button\" value=\"" + title + "\" OnClick=\"NewWindow_" + id + "()\")\"></FORM>\n";

			placeVisualisationContent(level, title + ": " + code );
		}
		catch(Exception e){ reportError(20, "Failed dumpObject(): " + e.getMessage()); e.printStackTrace();}
	}

	public boolean getMsgShowState()
	{
		return chain[chainp].getMsgShowState(); 
	}

/**
	detailLabel() sets up the label of the actual detail level.
*/

	public void detailLabel(String label)
	{
		if(!chain[chainp].blind) chain[chainp].incLabel = label;
	}

	public void println(String text)
	{
		chain[chainp].println(text);
	}	

/**
	Reports an error message with the given severity to the error stream and to the log.
*/
	public void reportError(int severity, String err)
	{
		System.err.println("Error message: " + err);
		
		// Write a line to detected error chain
		debugPrintout debug = getDebug();
		if(debug != null && debug.getWillPrint()) debug.print("<TABLE border=0 width=100% BGCOLOR=#FFB0B0>\n" 
				+ "  <TR><TD><img border=1 width=30 height=15 src=\"img/reportError.gif\" "
				+ "title=\"Error reported: " + err + " Severity=" + severity + "\">" + "</TD>\n" 
				+ "  <TD width=100%>(" + severity + ") " + err + "</TD></TR>\n" 
				+ "</TABLE>");
	}

	public void reportException(Exception e)
	{
		System.err.println("Exception reported. Message: " + e.getMessage());
		e.printStackTrace();
		
		// Write a line to detected error chain
		debugPrintout debug = getDebug();
		if(debug != null)
		{
			debug.reportError("Exception");
			try
			{
				// Error is shown in the current depth level
				debug.printHR();
				debug.println("Runtime exception caught: ");
				debug.println(e.getMessage());
				debug.print("<PRE>");
				e.printStackTrace(debug.getPrintWriter());
				debug.println("</PRE>");

				// Depth level 0: Error is shown in this depth level
				debug.setLevel(0);
				debug.printHR();
				debug.println("Runtime exception caught: ");
				debug.println(e.getMessage());
				debug.print("<PRE>");
				e.printStackTrace(debug.getPrintWriter());
				debug.println("</PRE>");
			}
			catch(Exception ex) { System.err.println(ex.getMessage()); ex.printStackTrace(); }
		}
	}

		
	// ---------------------------------------------------------
	// Restrictions on log file writing
	// ---------------------------------------------------------
	
	// Restrictions on level open 
	Select newLevelOpen = null;

	// Control of character output 
	Select enablePrintouts = null;

	// Control of visualisations
	Select showVisualisations = null;

	// maxVisLevels works for specifying visualisation depth. A given level allows only to visualise
	// objects with the given and preceding level
	Select maxVisLevels = null;
	int defVisLevel = 0; // Default visualisation level
	
	// ---------------------------------------------------------
	// Static selector classes
	// ---------------------------------------------------------

	/**
	Task IDs; used for task handling
	*/
	public static class TIDS
	{
		public final static int TIDLIMIT = 10000;

		public final static int MODFUNC = 1;

		// TaskID for startClean()
		public final static int STARTCLEAN = 2;
		
		// TaskID for step of creating missing coordinates
		public final static int MAKECOORD = 3;

		// TaskID for step done at inside makeCoord()
		public final static int MAKECOORDS_STEPDONE = 4;
		
		// TaskID for fuse step
		public final static int FUSESTEP = 5;

		// TaskID for start of placement
		public final static int FUSE_STARTPLACE = 6;
		
		// TaskID for start of selection
		public final static int FUSE_START_SELECTION = 7;

		// TaskID for fuse sequence generation
		public final static int FUSE_SEQ_GEN = 8;
		
		// Optimization step
		public final static int OPTIMIZATION = 9;
		
		// Invoke clean from FuseBuilder
		public final static int FUSEBUILDER_INVOKECLEAN = 10;

		// Dreiding energy calculation
		public final static int DREIDINGENERGY = 11;		
				
		// Getter function for label of a taskID
		public static String getTaskLabel(int id)
		{
			// Try to find match in the public fields of this class
			Class thisClass = (tidsClass == null) ? (tidsClass = classForName("beldetia.marvin.modelling.debug.Tracer$TIDS")) : tidsClass;
			// Public fields include TIDLIMIT, so id 10000 yields "TIDLIMIT". When two fields share
			// a value, the first one returned by getFields() wins, and that order is not fixed by
			// reflection.
			if(true)
			{
				Field[] fields = thisClass.getFields();
				if(fields != null && fields.length != 0)
				{
					for(int k=0; k<fields.length; ++k)
					{
						try
						{
							if(fields[k].getInt(null) != id) continue;
							return fields[k].getName();
						}
						catch(Exception e){ } 
					}
				}
			}

			// If failed, return null. Use function $getTaskDesc()$ instead.
			return null;
		}
		
		// Gives a functional description of a task meaning
		public static String getTaskDesc(int id)
		{
			switch(id)
			{
				case MODFUNC			: return "modfunc()";
				case STARTCLEAN		: return "startClean()";
				case MAKECOORD		: return "makeCoord()";
				case MAKECOORDS_STEPDONE	: return "inside makeCoord() step done";
				case FUSESTEP			: return "fuse step";
				case FUSE_STARTPLACE	: return "start placement";
				case FUSE_START_SELECTION:	return "start selection";
				case FUSE_SEQ_GEN		: return "fuse sequence generation";
				case OPTIMIZATION		: return "optimization";
				case FUSEBUILDER_INVOKECLEAN : return "Invoke clean";
				case DREIDINGENERGY			: return "Calc Dreiding energy";
				default : return null;
			}
		}

		/**
			Gives dependency to other taskIDs. Returns null if no dependency defined; or array of int otherwise
		*/
		public static int[] getDependency(int id)
		{
			switch(id)
			{
				case FUSESTEP		: return null;
				case MAKECOORD	: return new int[] {STARTCLEAN};
				case MAKECOORDS_STEPDONE : return new int[] {MAKECOORD};
				case FUSE_STARTPLACE : return new int[] {FUSESTEP};
				case FUSE_SEQ_GEN : return new int[] {MAKECOORD};
				case FUSE_START_SELECTION : return new int[] {FUSESTEP};
				case STARTCLEAN : return new int[] {MODFUNC};
				default : return null;
			}
		}
	}
			
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch(ClassNotFoundException e){ throw new NoClassDefFoundError(e.getMessage()); }		
	}
	
	static Class tidsClass = null;
	
	/**
	 A selector object handles acceptance test for task IDs and task parameters. The initialiser
	 makes an initial capacity array, which will be enlarged by a factor 2 if the capacity limit exceeded.
	 An int parameter can be stored for each taskID, taskParam pair.
	 */
	public static class Select
	{
		// maxDepth specifies 1 more than the deepest allowed chain index
		public int maxDepth=0;

		// Allowed task ID-s
		public int[] allowedTaskIDs = null;

		// Parameters of the allowed task. A -1 means that given ID is applied for any parameter
		public int[] allowedTaskParams = null;
		
		// The size indicator
		public int allowedTaskIDcount = 0;

	// ---------------------------------------------------------	
		// int parameter for each taskID, taskParam pairs
		public int defIParam = 0;
		public int[] iParams = null;
		
		// Constructor / initilizer
		public Select(int initialCapacity)
		{
			allowedTaskIDs = new int[initialCapacity];
			allowedTaskParams = new int[initialCapacity];
			iParams = new int[initialCapacity];
		}
		
		// Touch function; if capacity exceeded, allocates x2 more possible item place
		void touch(int size)
		{
			// Capacity doubles from the current count. Adding an 11th entry to capacity 10 gives
			// 20 slots.
			if(allowedTaskIDs.length <= size)
			{
				int[] ta = new int[size*2];
				int[] tap = new int[size*2];
				int[] iparams = new int[size*2];
				for(int k=0; k<allowedTaskIDs.length; ++k) 
				{
					ta[k] = allowedTaskIDs[k];
					tap[k] = allowedTaskParams[k];
					iparams[k] = iParams[k];
				}
				allowedTaskIDs = ta;
				allowedTaskParams = tap;
				iParams = iparams;
			}
		}

		/**
		 * add(int id, int param, int ival)
		 * @param id The TaskID what should be updated. 

		 * @param param The parameter can be as follows. -1 : default parameter, which means that setting 
		 * applies when no more subsettings exist. 0..n denotes a definite parameter for an execution phase.
		 * @param ival The int parameter stored for the pair.
		 */
		public void add(int id, int param, int ival)
		{
			touch(allowedTaskIDcount);
			allowedTaskIDs[allowedTaskIDcount] = id;
			allowedTaskParams[allowedTaskIDcount] = param;
			iParams[allowedTaskIDcount] = ival;
			
			++allowedTaskIDcount;
		}

		public void add(int id, int param)
		{
			add(id, param, defIParam);
		}

		public void add(int id)
		{
			add(id, -1);
		}
		
		/**
		 * At least one entry must have been added; with none, index -1 throws.
		 */
		public void setLastIParam(int ival)
		{
			// Select object must have positive capacity
			iParams[allowedTaskIDcount - 1] = ival;
		}
		
		public int getIParam(){ return defIParam; }
		
		public int getIParam(int id)
		{
			// Only entries stored with parameter -1 count here; entries with a specific parameter
			// are ignored.
			if(id == -1) return defIParam;
			for(int i=0; i<allowedTaskIDcount; ++i)
				if(allowedTaskIDs[i] == id && allowedTaskParams[i] == -1) 
				{
					return iParams[i];
				}

			return defIParam; 			 
		}

		/**
		 * Returns the int parameter of:
		 *   (a) Correct id + correct params
		 *   (b) otherwise correct ID + -1 param
		 *   (c) otherwise the default
		 */
		public int getIParam(int id, int param)
		{
			// An exact parameter match wins and ends the search. Otherwise the last -1 entry for
			// the ID is used, and failing that defIParam. With entries (5,-1,2) and (5,3,4),
			// getIParam(5,3)=4, getIParam(5,7)=2 and getIParam(6,3)=defIParam.
			if(param == -1)  return getIParam(id);
			int ival = defIParam;
			for(int i=0; i<allowedTaskIDcount; ++i)
			{
				if(allowedTaskIDs[i] == id) 
				{
					if(allowedTaskParams[i] == param)
					{
						ival = iParams[i];
						break;
					}
					else if(allowedTaskParams[i] == -1)
					{
						ival = iParams[i];
					}
				}
			}
			
			return ival;
		}


		public void printout(debugPrintout dr)
		{
			dr.println("Max depth: " + maxDepth);
			dr.println("Allowed id count: " + allowedTaskIDcount);
			for(int i=0; i<allowedTaskIDcount; ++i)
			{
				String desc = "ID" + i + " " + allowedTaskIDs[i] 
				        	  + " (" + TIDS.getTaskDesc(allowedTaskIDs[i]) + ")"; 
				if(allowedTaskParams != null) dr.println(desc + " param: " + allowedTaskParams[i]);
			}
		}

		boolean isPresentTID(int id)
		{
			if(allowedTaskIDcount > 0)
			{
				boolean contains = false;
				// Search for the Task in allowed list
				for(int i=0; i<allowedTaskIDcount; ++i)
					if(allowedTaskIDs[i] == id)
					{
						contains = true;
						break;
					}
				return contains;
			}
			else return true;
		}

		// Adds the missing dependencies of the allowed tasks
		public void checkDependency(boolean msg)
		{
			if(msg) System.err.println("Checking dependency");
			// An empty list already allows everything, so no dependency needs adding.
			if(allowedTaskIDcount <= 0) return;

			// This repeats until nothing is added, because an added task may have dependencies of
			// its own. For example MAKECOORDS_STEPDONE pulls in MAKECOORD, then STARTCLEAN, then
			// MODFUNC. It ends because each added ID is then present.
			boolean more;
			do
			{
				more = false;
				
				for(int i=0; i<allowedTaskIDcount; ++i)
				{
					int id = allowedTaskIDs[i];
					int[] dep = TIDS.getDependency(id);
					if(dep != null)
					{
						for(int d=0; d<dep.length; ++d)
						{
							int id2 = dep[d];
							if(!isPresentTID(id2))
							{
								if(msg) System.err.println("  " + TIDS.getTaskDesc(id)
										+ " requires to add " + TIDS.getTaskDesc(id2));
								// Added dependencies get parameter -1, so they are allowed for any
								// parameter.
								add(id2);
								more = true;
							}
						}
					}
				}
			}
			while(more);	
		}
		
		/**
		 * @param chain the detail chain
		 * @param chainp the depth of the call
		 * @param id : the task id
		 * @param param : a parameter (used in key points to define execution cases)
		 * @return whether the call at this depth accepted with this parameter
		 */
		boolean isAllowed(DetailDesc[] chain, int chainp, int id, int param)
		{
			// A chain index at or beyond maxDepth is always rejected. A Select keeps maxDepth 0
			// unless it is set, so it rejects every level. parseOptionParameters() sets 999.
			if(this.maxDepth <= chainp) return false;
			
			boolean contains = false;
			// An empty allowed list accepts every task. A -1 parameter entry matches any parameter
			// of its task ID.
			if(allowedTaskIDcount > 0)
			{
				// Search for the Task in allowed list
				for(int i=0; i<allowedTaskIDcount; ++i)
					if(allowedTaskIDs[i] == id ) 
						if(allowedTaskParams == null || allowedTaskParams[i] == -1 || allowedTaskParams[i] == param)
					{
						contains = true;
						break;
					}
			}
			else contains = true;
			
			return contains;
		}
	}


	/**
	DetailDesc collects information about a detail level of the chain.
	*/
	public static class DetailDesc
	{
		public int taskID = -1;
		public int nodeID = -1;
		public int iParam = -1;
		
		boolean blind = true;

		// Printabillity structure 
		public static final int MS_SHOW_MSG = 1;
		public static final int MS_SHOW_STACKTRACE = 2;
		public static final int MS_SHOW_ERROR_REPORT = 4;
		public static final int MS_SHOW_VISUALISATION = 8;
		public int ms_show = 0;
		
		public int vislevel = -1;	// Highest visualisation level shown at this level

		debugPrintout legacyDebugPrinterDEC = null;// Printout whose level is decreased when this level closes
		debugPrintout legacyDebugPrinterTAB = null;// Printout whose table is closed when returning to this level
		
		public String incLabel = null;

		/**
		 * New descriptors start blind until incDetail() allows them.
		 */
		public DetailDesc(int nodeID){ this.blind = true; this.nodeID = nodeID; }
		
		public void reset(int nodeID)
		{
			this.blind = true; this.nodeID = nodeID;
			legacyDebugPrinterDEC = null;
			legacyDebugPrinterTAB = null;
		}
		
		public void setNonBlind(){this.blind = false;}

		public void setMsgShowStatus(int ms_show_addendum){this.ms_show |= ms_show_addendum;}
		
		public void closeLevel(){ if(legacyDebugPrinterDEC != null) legacyDebugPrinterDEC.decLevel(); }
		public void arriveBack(){ if(legacyDebugPrinterTAB != null) { legacyDebugPrinterTAB.print("</TD></TR>\n</TABLE>"); legacyDebugPrinterTAB = null; } }
		
		public boolean getVisualisationsState(){return blind ? false : (ms_show & MS_SHOW_VISUALISATION) != 0;}
		public boolean getVisualisationState(int level){
			// A level shows visualisations of its own level number and lower ones. With vislevel
			// 2, levels 0 to 2 are shown and 3 is not.
			return getVisualisationsState() ? (vislevel >= level) : false; }
		
		public boolean getMsgShowState(){return blind ? false : (ms_show & MS_SHOW_MSG) != 0;}

		/**
		 * This ignores the text, so Tracer.println() has no output.
		 */
		public void println(String text){ }
	}
}
