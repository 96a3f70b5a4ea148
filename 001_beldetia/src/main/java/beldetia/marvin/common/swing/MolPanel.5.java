package beldetia.marvin.common.swing;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import java.applet.AppletContext;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * The base class for molecule-related GUI components.
 */
public abstract class MolPanel extends JPanel implements CallbackIface,
        Runnable, ClipboardOwner, KeyListener, ActionListener, DispOptConsts,
        PropertyChangeListener, ParentPanelIface {

    static private final ResourceBundle RESOURCES;
    static private final String[] CLEAN2D_OPTS;
    static private final String[] CLEAN3D_OPTS;
    static private final Integer[] AROMATIZE_OPTS;

    private transient JMenu toolsMenu = null;
    protected JApplet applet = null;
    /**
     * User settings of this applet/application instance.
     */
    private UserSettings userSettings;
    /**
     * Used in editSource()
     */
    private CallbackIface edsrcwin = null;
    private long lastFirewallError = 0;
    /**
     * Args of threaded methods of this class
     */
    private Vector runArgs = new Vector();
    /** cache imageSaveURL **/
    private URL imageSaveURL = null;
    private MAction[] saveimgActions;
    private MAction[] postimgActions;
    private MAction helpContentsAction;
    private MAction helpQuickAction;
    private MAction aboutJVMAction;
    private MAction aboutMarvinAction;

    // ViewMenu
    private MAction choosebgAction;
    private MAction whitebgAction;
    private MAction blackbgAction;
    private MAction resetView;
    private MAction openMSpaceAction;
    private ToggleButtonActionGroup[] rbPropActions;
    private ToggleButtonActionGroup implicitHActions;
    protected ToggleButtonActionGroup navmodeActions;
    private ToggleButtonActionGroup colorSchemeActions;
    private ToggleButtonActionGroup renderingActions;
    private ToggleButtonActionGroup dispQualityActions;
    private ToggleButtonActionGroup chiralitySupportActions;
    private ToggleButtonAction absLabelAction;
    private ToggleButtonAction setColoringEnabledAction;
    private ToggleButtonAction atomSymbolsVisibleAction;
    private ToggleButtonAction explicitHAction;
    private ToggleButtonAction grinvAction;
    private ToggleButtonAction atomNumbersVisibleAction;
    private ToggleButtonAction atomMappingVisibleAction;
    private ToggleButtonAction lonePairsVisibleAction;
    private ToggleButtonAction blensAction;
    private ToggleButtonAction rgroupsAction;
    private ToggleButtonAction ezVisibleAction;

	//=========================== <ToolsMenu> ===============================
    private ToggleButtonActionGroup clean2dOptActions;
    private ToggleButtonActionGroup clean3dOptActions;
    private ToggleButtonActionGroup aromatizeLevelActions;
    private transient CallbackIface pluginManager = null;

	public void addViewSubmenus(Container viewMenu, boolean isPopup, Object src) {
        final int keyIndex = isPopup ? 44 : 0;
		createVecs();
		JMenu dispMenu = createMenuG("display", !isPopup);
		viewMenu.add(dispMenu);
		dispMenu.setName("display.view");
		atomSymbolsVisibleAction.addTo(dispMenu, keyIndex, src);
		dispMenu.addSeparator();
		renderingActions.addTo(dispMenu, 0, keyIndex, src);
		dispMenu.addSeparator();
		JMenu tmpmenu1 = SwingUtil.createMenu(RESOURCES, "viewDisplayQualityMenuLabel", !isPopup);
		dispMenu.add(tmpmenu1);
		dispQualityActions.addTo(tmpmenu1, 0, keyIndex, src);
		
		//colors menu
		JMenu colorMenu = createMenuG("colors", !isPopup);
		viewMenu.add(colorMenu);
		colorMenu.setName("colors.view");
		colorSchemeActions.addTo(colorMenu, 0, keyIndex, src);		
		setColoringEnabledAction.addTo(colorMenu, keyIndex, src);
		colorMenu.addSeparator();
		choosebgAction.addTo(colorMenu, keyIndex, src);
		whitebgAction.addTo(colorMenu, keyIndex, src);
		blackbgAction.addTo(colorMenu, keyIndex, src);
		
		JMenu hydrogensMenu = createMenuG("hydrogens", !isPopup);
		viewMenu.add(hydrogensMenu);
		hydrogensMenu.setName("hydrogens.view");
		// A plain item used as a heading above the implicit hydrogen choices.
		hydrogensMenu.add(new JMenuItem("Implicit:"));
		implicitHActions.addTo(hydrogensMenu, 0, keyIndex, src);
		hydrogensMenu.addSeparator();
		explicitHAction.addTo(hydrogensMenu, keyIndex, src);

		JMenu miscMenu = createMenuG("misc", !isPopup);
		viewMenu.add(miscMenu);
		miscMenu.setName("misc.view");
		makeViewMiscMenu(miscMenu, isPopup, src);
		setDispoptsMenuItems();
	}


	public void addHelp2Popup(Container parent) {
		if (parent != null) {
			parent.add(new JSeparator());
			JMenu helpMenu = createMenuG("help", false);
			parent.add(helpMenu);
			makeHelpMenu(helpMenu, true, null);
		}
	}

	public JMenu addHelpMenu(Container parent, boolean isPopup, Object src) {
		JMenu helpMenu = createMenuG("help", !isPopup);
		parent.add(helpMenu);
		makeHelpMenu(helpMenu, isPopup, src);
		if (parent instanceof JMenuBar) {
			JMenuBar menuBar = (JMenuBar)parent;
			try {
				// JMenuBar.setHelpMenu throws an Error in Swing. It is caught so the help menu
				// stays in the bar as an ordinary menu.
				menuBar.setHelpMenu(helpMenu);
			} catch (Error e) {
			}
		}
		return helpMenu;
	}
	
	public void makeHelpMenu(Container menu, boolean isPopup, Object src) {
        final int keyIndex = isPopup ? 44 : 0;
        // Help items are added only when their URL exists.
        if (getHelpURL() != null) {
			helpContentsAction.addTo(menu, keyIndex, src);
		}
		if (getQuickHelpURL() != null) {
			helpQuickAction.addTo(menu, keyIndex, src);
		}
		menu.add(new JSeparator());
		aboutJVMAction.addTo(menu, keyIndex, src);
		aboutMarvinAction.addTo(menu, keyIndex, src);
	}
	
	private void makeViewMiscMenu(JMenu miscMenu, boolean isPopup, Object src) {
        final int keyIndex = isPopup ? 44 : 0;

		atomNumbersVisibleAction.addTo(miscMenu, keyIndex, src);
		atomMappingVisibleAction.addTo(miscMenu, keyIndex, src);
		lonePairsVisibleAction.addTo(miscMenu, keyIndex, src);
		grinvAction.addTo(miscMenu, keyIndex, src);
		ezVisibleAction.addTo(miscMenu, keyIndex, src);
		blensAction.addTo(miscMenu, keyIndex, src);
		rgroupsAction.addTo(miscMenu, keyIndex, src);
		miscMenu.add(new JSeparator());
		JMenu tmpChiralMenu = createMenuG("chirality", !isPopup);
		miscMenu.add(tmpChiralMenu);
		tmpChiralMenu.setName("chirality.misc.view");
		chiralitySupportActions.addTo(tmpChiralMenu, 0, keyIndex, src);
		absLabelAction.addTo(miscMenu, keyIndex, src);
	}
	
	public JMenu addSaveImageMenu(Container parent, Object src) {
		JMenu saveImgMenu = createMenuG("saveImage", true);
		parent.add(saveImgMenu);
        makeSaveImageMenu(saveImgMenu, src);
        return saveImgMenu;
    }

	public void makeSaveImageMenu(Container saveImgMenu, Object src) {
		// post actions are used when saving is disabled but an image save URL exists
		MAction[] acts = (saveimgActions[0].isEnabled() || imageSaveURL == null) ? saveimgActions : postimgActions;
		for (int i = 0; i < acts.length; i++) {
			acts[i].addTo(saveImgMenu, 0, src);
		}
	}

    public void addMSpaceMenuItem(Container parent, boolean isPopup, Object src) {
        final int keyIndex = isPopup ? 44 : 0;
		openMSpaceAction.addTo(parent, keyIndex, src);
		// The enabled state is re-read from the environment each time the item is added.
		openMSpaceAction.setEnabled(Environment.isMSpaceEnabled());
	}

	public JMenu createTransformMenu(boolean isPopup) {
		return SwingUtil.createMenu(RESOURCES, "transformMenuLabel", !isPopup);
	}

	public void addTransformViewMenuItems(JMenu transformMenu, boolean isPopup, Object src) {
        final int keyIndex = isPopup ? 44 : 0;

		navmodeActions.addTo(transformMenu, 0, keyIndex, src);
		setDispoptsMenuItems();
		transformMenu.addSeparator();
		resetView.addTo(transformMenu, keyIndex, src);	// Reset view
	}
	
	public static void removeFromActionsRecursively(Container cont) {
		if (cont == null) return;
		int len = cont.getComponentCount();
		if (cont instanceof JMenu) {
			len = ((JMenu)cont).getItemCount();
		} 
		// Removes from the last index down, because removing an item shifts the indices of later
		// ones. JMenu.getItem returns null for separators; those fail both instanceof tests but
		// are still removed.
		for (int i = len - 1; i>= 0; i--) {
			Component comp = (cont instanceof JMenu) 
				? ((JMenu)cont).getItem(i)
				: cont.getComponent(i);
			if (comp instanceof JMenu) {
				removeFromActionsRecursively((Container)comp);
			}
			// Items are detached from their actions before removal, and nested menus are emptied
			// first by the recursive call above.
			if (comp instanceof MActionComponent) {
				// this is necessary to disassociate actions from components
				((MActionComponent)comp).removeFromAction();
			} 
			cont.remove(i);
		}
	}

	public void cleanupActionGroups() {
		for (int i = 0; i < rbPropActions.length; i++) {
			rbPropActions[i].cleanup();
		}
		clean2dOptActions.cleanup();
		clean3dOptActions.cleanup();
		aromatizeLevelActions.cleanup();
	}

	/**
	 * Defaults to 2D cleaning.
	 */
	private int cleanDim = 2;

	public int getCleanDim() {
		return cleanDim;
	}

	public void setCleanDim(int cleanDim) {
		this.cleanDim = cleanDim;
	}

	public String getCleanOpts(int dim) {
		// Only 3 selects the 3D options; every other value, including 2, gives the 2D options.
		return (dim == 3) 
			? userSettings.getClean3dOpts()
			: userSettings.getClean2dOpts();
	}


	/**
	 * Returns the clean command's 2D options.
	 */
	public String getClean2dOpts() {
		return userSettings.getClean2dOpts();
	}

	/**
	 * Sets the clean command's 2D options.
	 */
	public void setClean2dOpts(String opts) {
		// The first entry equal to opts wins. If there is no match, including a null opts, the
		// index stays -1, yet the string is still stored in the user settings.
		int opti = -1;
		for (int i = 0; i < CLEAN2D_OPTS.length; i++) {
			if (opti < 0) {
				if (CLEAN2D_OPTS[i].equals(opts)) {
					opti = i;
				}
			}
		}
		userSettings.setClean2dOpts(opts);
		clean2dOptActions.setSelectedIndex(opti);
	}

	/**
	 * Returns the clean command's 3D options.
	 */
	public String getClean3dOpts() {
		return userSettings.getClean3dOpts();
	}

	/**
	 * Sets the clean command's 3D options.
	 */
	public void setClean3dOpts(String opts) {
		int opti = -1;
		// Same lookup as the 2D case, but the loop stops at the first match.
		for (int i = 0; (i < CLEAN3D_OPTS.length) && (opti < 0); i++) {
			if (CLEAN3D_OPTS[i].equals(opts)) {
			    opti = i;
			}
		}
		userSettings.setClean3dOpts(opts);
		clean3dOptActions.setSelectedIndex(opti);
	}


	public void setAromatizeMethod(int method) {
		int opti = -1;
		// Matches by int value; the first match wins and -1 means the method is not among the menu
		// options. The method is stored either way.
		for (int i = 0; (i < AROMATIZE_OPTS.length) && (opti < 0); i++) {
			if (AROMATIZE_OPTS[i].intValue() == method) {
				opti = i;
			}
		}
		userSettings.setAromatizeMethod(method);
		aromatizeLevelActions.setSelectedIndex(opti);
	}


// <EditSource>

	public void closeEditSource(Window window) {
		unregWindow(window);
		edsrcwin = null;
	}

	public void closePreferences(CallbackIface src) {
	}

	protected void editSource(MDocument mdoc, int cellIndex, 
				  MolPainter molPainter) 
	{
		// The current rotation is stored in the document before the editor is shown.
		molPainter.storeRTransformInDocument(mdoc);
		// Works on a local copy and stores the window in the field only after setMolPanel
		// succeeds. A failed load therefore leaves the field null, and the next call tries again.
		CallbackIface edsrcwin = this.edsrcwin;
		try {
			if (edsrcwin == null) {
				// A SecurityException from loading only reports the firewall error and returns
				// without showing the editor.
				edsrcwin = (CallbackIface) MarvinModule.load("common.swing.EditMolfileFrame", this);
				edsrcwin.callback("setMolPanel", this);
				this.edsrcwin = edsrcwin;
			}
		} 
		catch (SecurityException ex) {
			firewallError (ex, null);
			return;
		}
		edsrcwin.callback("setIndex", new Integer(cellIndex));
		edsrcwin.callback("show", mdoc);
	}

// </EditSource>

	protected void cleanActionPerformed(String cmd, int cellIndex) 
	{

		// The dimension is read from the sixth character of the command, so cmd must be at least
		// six characters long. For example, "clean3d" gives '3' - '0' = 3. The dimension is stored
		// even when the command below starts no clean.
		int cdim = cmd.charAt(5) - '0';
		setCleanDim(cdim);

		// Only these two commands start a clean thread.
		if (cmd.equals("clean2d") || cmd.equals("clean3d")) {
			Object args[] = new Object[2];
			args[0] = "clean";
			args[1] = new Integer(cellIndex);
			// The arguments are queued before the thread starts, so they are already in runArgs
			// when run() executes on the new thread.
			runArgs.addElement(args);
			(new Thread(this)).start();
		}
	}


	protected void clean2dWedgeBonds(int idx, Molecule mol) {
		// A null or empty molecule reports an error and starts no thread.
		if ((mol != null) && (!(mol.isEmpty()))) {
			Object args[] = new Object[3];
			args[0] = "clean2dWedgeBonds";
			args[1] = new Integer(idx);
			args[2] = mol;
			runArgs.addElement(args);
			(new Thread(this)).start();
		} else {
			error("No molecule to clean", new Exception("No molecule to clean"));
		}
	}

	public abstract void updateMol(int idx, Molecule mol);

	public abstract void updateConformerGrinvCC(Molecule cc);

	private Molecule[] calcConformers(Molecule mol) {
		try {
			// Returns null when the module cannot be loaded, after the failure has been reported.
			CallbackIface clean3DModule = (CallbackIface) MarvinModule.load("Clean3D", this);
			return (Molecule[]) clean3DModule.callback("calcConformers", mol);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} catch (Throwable e) {
			error("Error: Clean3D module could not be loaded.", e);
		}
		return null;
	}

	protected void clean3dSelConf(int idx, Molecule mol) {
		if ((mol != null) && (!(mol.isEmpty()))) {
			Object args[] = new Object[3];
			args[0] = "clean3dSelConf";
			args[1] = new Integer(idx);
			args[2] = mol;
			runArgs.addElement(args);
			(new Thread(this)).start();
		} else {
			String msg = "No conformer: no molecule";
			error(msg, new Exception(msg));
		}
	}

	private void showConformers(int cellIndex, Molecule mol) {
		CallbackIface conf3DModule = null;
		boolean foundConf = false;
		try {
			conf3DModule = (CallbackIface) MarvinModule.load("Clean3D", this);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} catch (Throwable e) {
			error("Error: Clean3D module could not be loaded.", e);
		}
		// Loading failures have already been reported above.
		if (conf3DModule == null) {
			return;
		}
		// Presence of conformer data is recorded before calcConformers runs, so a null result can
		// tell "data was present" apart from "none stored" in the warning.
		if (conf3DModule.callback("checkDescriptorPresence", mol) != null) {
			foundConf = true;
		}
		Molecule confs[] = (Molecule[]) conf3DModule.callback("calcConformers", mol);
		if (confs == null) {
			if (foundConf) {
				warning("No valid conformers calculated", "The structure changed since conformers calculated.\nThe conformer descriptor removed.\nUse conformer plugin for calculating conformers and storing conformer data.", false);
			} else {
				warning("No conformers calculated.", "Use conformer plugin for calculating conformers and storing conformer data.", false);
			}
			return;
		}
		String labels[] = new String[confs.length];
		for (int i = 0; i < confs.length; i++) {
			// Conformer numbers shown to the user start at 1.
			String confLabel = RESOURCES.getString("clean3dConf") + ": " + (i + 1);
			String confEn = confs[i].getProperty("ENERGY");
			if (confEn != null) {
				try {
					confLabel += " "
						+ RESOURCES.getString("clean3dConfEnergy") + ": ";
					// Rounds the energy to two decimals, for example -123.4567 becomes -12345.67,
					// rint gives -12346, and the result is -123.46. A non-numeric ENERGY value is
					// caught so it does not abort the label list.
					confLabel += Math.rint(Double.parseDouble(confEn) * 100) / 100;
					confLabel += " kcal/mol";
				} catch (Exception e) {
					;
				}
			}
			labels[i] = confLabel;
		}
		try {
			CallbackIface molsFrame = null;
			try {
				// The MolsFrame constructor is picked by owner type, Dialog or Frame, to match the
				// window this panel sits in.
				if (isParentWindowDialog()) {
					molsFrame = (CallbackIface) MarvinModule.load("view.swing.MolsFrame", 
							new Class[] {Dialog.class}, 
							new Object[] {getParentDialog()}, this);
				} else {
					molsFrame = (CallbackIface) MarvinModule.load("view.swing.MolsFrame", 
							new Class[] {Frame.class}, 
							new Object[] {getParentFrame()}, this);
				}
			} catch (Throwable e) {
			}
			molsFrame.callback("setTitle", RESOURCES.getString("clean3dConfFrameTitle"));
			molsFrame.callback("setSelectButton", RESOURCES.getString("clean3dConfFrameSelButtonLabel"));
			molsFrame.callback("setMolPanel", this);
			molsFrame.callback("setSourceCell", new Integer(cellIndex));
			molsFrame.callback("setMols", confs);
			molsFrame.callback("setLabels", labels);
			molsFrame.callback("build", null);
			molsFrame.callback("show", null);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		}
	}

	protected void calcConformersUpdateGrinvCC(Molecule cc2) {
	}

	protected void pluginActionPerformed(String cmdStr, int cellIndex) {
		int len = "plugin_".length();
		// The plugin name is whatever follows the prefix, for example "plugin_charge" gives
		// "charge". Nothing happens without a plugin manager or a molecule, and in that case the
		// Tools menu is left enabled.
		if (cmdStr.startsWith("plugin_") && (pluginManager != null)) {
			String pluginName = cmdStr.substring(len);
			Integer idx = new Integer(cellIndex);
			Molecule mol = (Molecule) callback("getMol", idx);
			if (mol == null) {
				return;
			}
			// Plugin op -> Tools disabled
			toolsMenu.setEnabled(false);

			Object args[] = new Object[4];
			args[0] = "runPlugin";
			args[1] = pluginName;
			args[2] = mol;
			args[3] = idx;
			runArgs.addElement(args);
			(new Thread(this)).start();
		}
	}

	//=========================== </ToolsMenu> ===============================
	public void showStatus(String msg) {
		if (applet != null) {
			applet.showStatus(msg);
		}
	}

	public void showPage(String filename) {
		Object doc = null;
		URL url = null;
		beginHourglass();
		// In applet mode the file is resolved against the code base and opened in a new browser
		// window. The finally block ends the hourglass on every path out of this branch.
		if (applet != null) {
			try {
				URL codeBase = applet.getCodeBase();
				URL helpUrl = new URL(codeBase, filename);
				AppletContext ctx = applet.getAppletContext();
				ctx.showDocument(helpUrl, "_blank");
			} catch (MalformedURLException ex) {
				error(new StringBuffer().append("Invalid URL:").append(filename).toString(), ex);
				return;
			} catch (SecurityException ex) {
				firewallError (ex, null);
				return;
			} finally {
				endHourglass();
			}
			return;
		}
		String key = null;
		// A leading "/" makes Class.getResource resolve from the classpath root rather than from
		// this class's package. For example, "help/a.html" becomes "/help/a.html".
		if (!(key = filename).startsWith("/")) {
			key = "/".concat(key);
		}
		try {
			url = getClass().getResource(key);
		} catch (SecurityException ex) {
			ex.printStackTrace();
			key = null;
		}
		if (url == null) {
			error(new StringBuffer().append(key).append(" is not found").toString(), new IOException());
			// The finally blocks below do not cover this early return, so the hourglass is ended
			// here explicitly.
			endHourglass();
			return;
		}
		try {
			CallbackIface helpFrame = (CallbackIface) MarvinModule.load("common.swing.Help", this);
			helpFrame.callback("setMolPanel", this);
			helpFrame.callback("showURL", url);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} finally {
			endHourglass();
		}
	}

	protected void showHelp(int index) {
		Object doc = null;
		beginHourglass();
		try {
			URL url = null;
			// Index 0 is help contents, 1 is quick help and 2 is about. Any other index leaves url
			// null.
			if (index == 0) {
				url = getHelpURL();
			} else if (index == 1) {
				url = getQuickHelpURL();
			} else if (index == 2) {
				url = getAboutURL();
			}
			// Index 3 opens the JVM information window and ignores url.
			if (index == 3) {
				CallbackIface aboutJVMFrame = (CallbackIface) MarvinModule.load("common.swing.AboutJVM", this);
				aboutJVMFrame.callback("show", this);
			} else if (applet == null) {
				CallbackIface helpFrame = (CallbackIface) MarvinModule.load("common.swing.Help", this);
				helpFrame.callback("setMolPanel", this);
				helpFrame.callback("showURL", url);
			} else {
				AppletContext ctx = applet.getAppletContext();
				ctx.showDocument(url, "_blank");
			}
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} finally {
			endHourglass();
		}
	}

	private int waitcount = 0;

	public final void beginHourglass() {
		// Nested begin/end calls are counted, so initCursor runs only when the count rises to 1 or
		// falls to 0 or below. Every beginHourglass must be matched by exactly one endHourglass.
		synchronized (getMolPanelLock()) {
			waitcount++;
			if (waitcount <= 1) {
				initCursor();
			}
		}
	}

	public final void endHourglass() {
		synchronized (getMolPanelLock()) {
			waitcount--;
			if (waitcount <= 0) {
				initCursor();
			}
		}
	}

	private void displayErrorInBrowser(String file) {
		long now = System.currentTimeMillis();
		// show the page at most once every 5 seconds
		if (now - lastFirewallError > 5000 || lastFirewallError == 0) {
			try {
				URL codeBase = applet.getCodeBase();
				URL helpUrl = new URL(codeBase, file);
				AppletContext ctx = applet.getAppletContext();
				ctx.showDocument(helpUrl, "_blank");
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}
		lastFirewallError = now;
	}

	/**
	 * In applet mode, shows the file security page for "file" code bases,
	 * otherwise the firewall page.
	 */
	public void firewallError(SecurityException ex, String host) {
		ex.printStackTrace();
		// Outside an applet only the stack trace is printed.
		if (applet != null) {
			URL codeBase = applet.getCodeBase();
			String errorPage;
			// With no host, a "file" code base selects the file security page. With a host, only
			// the host "file" does.
			if ( ((host == null)  && codeBase.getProtocol().equals("file")) 
			     || ((host != null) && host.equals("file")) ) {
				errorPage = "beldetia/marvin/filesecurity.html";
			} else {
				errorPage = "beldetia/marvin/firewall.html";
			}
			displayErrorInBrowser(errorPage);
		}
	}

	/**
	 * This method opens the exceptionFrame to display the message and the
	 * containing exception in a non-modal window.
	 * @param errorText is the error message to display
	 * @param exc the exception object to be displayed also
	 */
	public void error(String errorText, Throwable exc) {
		error(errorText, exc, false);
	}

	public void error(String errortext, Throwable exc, boolean modal) {
		try {
			CallbackIface excFrame = (CallbackIface) MarvinModule.load(
							"common.swing.ExceptionFrame", this);
			excFrame.callback("setMessage", errortext);
			excFrame.callback("setException", exc);
			excFrame.callback("setModal", new Boolean(modal));
			excFrame.callback("show", this);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} catch (java.lang.IncompatibleClassChangeError err) {
			callback("error", err);
		}
	}

	public void warning(String warningtxt, String details, boolean modal) {
		try {
			CallbackIface wFrame = (CallbackIface) MarvinModule.load(
							"common.swing.ExceptionFrame", this);
			wFrame.callback("setMessage", warningtxt);
			wFrame.callback("setIsWarning", Boolean.TRUE);
			wFrame.callback("setDetails", details);
			wFrame.callback("setModal", new Boolean(modal));
			wFrame.callback("show", this);
		} catch (SecurityException ex) {
			firewallError (ex, null);
		} catch (java.lang.IncompatibleClassChangeError err) {
			callback("error", err);
		}
	}
}
