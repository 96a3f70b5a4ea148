package beldetia.marvin.common.swing;
import beldetia.marvin.VersionInfo;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.Molecule;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public abstract class MolPanel
	extends JPanel
	implements 	CallbackIface, 
				Runnable,  
				ClipboardOwner, 
				KeyListener,
				ActionListener,
				DispOptConsts,
				java.beans.PropertyChangeListener,
			   	ParentPanelIface
{
	public static final String mver = VersionInfo.MARVIN_VERSION;
    public static final boolean NETSCAPE_FOCUS_CRASH_BUG;

    public static final ResourceBundle GRESOURCES;
    
    /**
     * Style 0 is plain, at size 10.
     */
    private static Font smallFont = new java.awt.Font("SansSerif", 0, 10);

    private static final Hashtable COLOR_SCHEME_NAMES;

    public final MolPainterCommon painterCommon = new MolPainterCommon();
    protected boolean colorSchemeChangedFromGUI = false;
    protected JApplet applet = null;
    private UserSettings userSettings;
    private boolean saveIniEnabled = false;
    private ToggleButtonActionGroup implicitHActions;
    /**
     * Keys are windows and values are Integer visibility flags, where 0 means hidden.
     */
    private Hashtable vframes = new Hashtable(); // viewer windows and their visibility flags

    private transient CallbackIface pluginManager = null;
    
    private transient MAction[] pluginActions;
    private transient String[] pluginGroups;
    private transient char[] pluginGroupMnemonics;
    
    protected transient MarvinModule jscripter = null;
    
    /**
     * The plugin manager is loaded by name. If its class is absent or fails to load, pluginManager
     * stays null and plugins are treated as unavailable.
     */
    private void initPluginManager() {
    	try {
    		Class cpclass = Class.forName("beldetia.marvin.plugin.PluginManager");
    		pluginManager = (CallbackIface)(cpclass.newInstance());
    		// A null answer to "init" means no plugins, so the manager is dropped.
    		if (pluginManager.callback("init", this) == null) pluginManager = null;
    	} catch (Exception pe) {
    		// plugins are not available
    	}
    }
    
    private void initPluginActions() {
    	// pluginManager must be non-null here. All three plugin arrays are indexed 0..cnt-1 in
    	// parallel.
    	int cnt = ((Integer)(pluginManager.callback("getCount", null))).intValue();
    	
    	pluginActions = new MAction[cnt];
    	pluginGroups = new String[cnt];
        pluginGroupMnemonics = new char[cnt];

		Integer j;
    	for (int i=0; i<cnt; i++) {
    		j = new Integer(i);
    		String label = (String)(pluginManager.callback("getMenu", j));
    		String key = (String)(pluginManager.callback("getKey", j));
    		String op = (String)(pluginManager.callback("getOptionsKey", j));
    		Character mnemonic = (Character)(pluginManager.callback("getMnemonic", j));
    		if (mnemonic != null) {
    			// The mnemonic is prefixed in the "'X'label" form that getLabelResource strips
    			// again.
    			label = "'"+mnemonic.toString()+"'" + label;
    		}
    		String group = (String)(pluginManager.callback("getGroup", j));
    		Character gmn = (Character)(pluginManager.callback("getGroupMnemonic", j));
    		
    		// The action command is "plugin_" followed by the plugin key.
    		pluginActions[i] = new MAction("plugin_"+key, label, null);
    		pluginGroups[i] = group;
    		// getGroupMnemonic must return a non-null Character for every plugin, or the unboxing
    		// throws.
    		pluginGroupMnemonics[i] = gmn.charValue();
    	}
	}
    
    /**
     * Transient state is rebuilt first. Each viewer window is then shown or hidden from its stored
     * flag: a missing flag or 0 hides it, any other value shows it.
     */
    private void readObject(java.io.ObjectInputStream in)
  			throws ClassNotFoundException,
            	   java.io.IOException {
    	in.defaultReadObject();
        initTransient();
        setDispoptsMenuItems();
        Enumeration en = vframes.keys();
        Window fo;
        Integer io;
        while(en.hasMoreElements()){
        	fo = (Window)(en.nextElement());
        	io = (Integer)vframes.get(fo);
        	if ((io==null) || (io.intValue() == 0))
        		fo.setVisible(false);
        	else
        		fo.setVisible(true);        	
        }
    }
    
    /**
     * Returns false if the look and feel cannot be set; in that case nothing is stored and no
     * component is refreshed.
     */
    public boolean setSkin(String klass) {
    	try {
    		javax.swing.UIManager.setLookAndFeel(klass);
    		userSettings.put("skin", klass);
    		changeProperty("skin", klass);
    	} catch (Exception e) {
    		return false;
    	}
    	
    	// Collects every component already refreshed, so each tree is updated only once.
    	Vector v = new Vector();

    	if (applet != null) {
    		SwingUtilities.updateComponentTreeUI(applet);
    		applet.validate();
    		v.addElement(applet);
    	}
    	
    	SwingUtilities.updateComponentTreeUI(this);
    	this.validate();
    	v.addElement(this);

    	// Walks up to the enclosing top-level window, if there is one.
    	Component c = this;
    	while ((c!=null) && (!(c instanceof Window))) c = c.getParent();
    	Window w;
    	if ((c != null) && (!v.contains(c))) {
    		w = (Window)c;
    		SwingUtilities.updateComponentTreeUI(w);
    		w.validate();
    	}

    	
    	w = null;
    	// Viewer windows are repacked, because the new look and feel may change their preferred
    	// sizes. Keys that are not windows are skipped.
    	for(Enumeration en = vframes.keys(); en.hasMoreElements();)
    		try {
    			Object o = en.nextElement();
    			if (!v.contains(o)) {
    				w = (Window)(o);
    				SwingUtilities.updateComponentTreeUI(w);
    				w.pack();
    				v.addElement(w);
    			}
    		} catch (ClassCastException cce) {
    			// not a window; skip it
    		}
    	return true;
    }
    
    public static String getColorSchemeName(String def) {
    	return (String)COLOR_SCHEME_NAMES.get(def);
    }
    
    public boolean isSaveIniEnabled() {
		return saveIniEnabled;
	}

	public void setSaveIniEnabled(boolean saveIniEnabled) {
		// Only a top-level panel may change this flag. A child throws even when disabling.
		MolPanel sup = getParentMolPanel();
		if (sup != null)
			throw new IllegalArgumentException("Cannot enable ini file saving for child window");
		this.saveIniEnabled = saveIniEnabled;
	}

	public UserSettings getUserSettings()
    {
        return userSettings;
    }

    public void setUserSettings(UserSettings userSettings)
    {
        this.userSettings = userSettings;
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        if(painterCommon == null) {
            return;
        }

        Object source = evt.getSource();
        String propertyName = evt.getPropertyName();
        Object newValue = evt.getNewValue();

        // These six names are matched before the source type is checked. A group or action using
        // one of these names never reaches the branches below.
        if(propertyName.equals("downWedge")) {
            painterCommon.setDownWedge((String)newValue);
            repaintMols();
        } else if(propertyName.equals("atomFont")) {
            setAtomFont((Font)newValue);
            repaintMols();
        } else if (propertyName.equals("atomsize")) {
            setAtomsize(((Double)newValue).doubleValue());
            repaintMols();
        } else if(propertyName.equals("wireThickness")) {
            painterCommon.setWireThickness(((Double)newValue).doubleValue());
            repaintMols();
        } else if(propertyName.equals("stickThickness")){
            painterCommon.setStickThickness(((Double)newValue).doubleValue());
            repaintMols();
        } else if(propertyName.equals("ballRadius")){
            painterCommon.setBallRadius(((Double)newValue).doubleValue());
            repaintMols();
        } else if (source instanceof ToggleButtonActionGroup) {
            int value = ((ToggleButtonActionGroup)source).getSelectedIndex();
            int currentDispopts = getDispopts();
            if (propertyName.equals("implicitH")) {
                // Implicit-H mode lives in bits 0-1 (mask 0x3), and the selected index is stored
                // unshifted. For example, dispopts 0x107 with index 2 gives (0x107 & ~0x3) | 2 =
                // 0x106.
                setDispopts((currentDispopts & ~0x3) | value, true, false);
            } else if (propertyName.equals("navmode")) {
                String navmode = (String) newValue;
                value = getNavmodeFlags(navmode);
                if (value < 0) {
                    value = 0;
                }
                // Navmode lives in bits 3-5 (0x38), and the flags from getNavmodeFlags are ORed in
                // as they are. A negative result is clamped to 0, because ORing a negative int
                // would set every high bit and corrupt all the other options.
                setDispopts((currentDispopts & ~0x38) | value, true, false);

                setDefaultNavmode(navmode);
            } else if (propertyName.equals("colorScheme")) {
                // Color scheme lives in bits 6-7 (0xc0). The index must stay within 0..3, or value
                // << 6 spills into bit 8 (0x100), which is the coloring flag.
                int currentValue = (currentDispopts & 0xc0) >> 6;
                setDispopts((currentDispopts & ~0xc0) | (value << 6), true, false);
                // Reselecting the scheme that is already active does not count as a change made
                // from the GUI.
                if(value != currentValue) {
                    colorSchemeChangedFromGUI = true;
                }
            } else if (propertyName.equals("rendering")) {
                // Rendering lives in bits 17-19 (0xe0000). For example, index 3 stores 3 << 17 =
                // 0x60000.
                setDispopts((currentDispopts & ~0xe0000) | (value << 17), true, false);
                setDefaultRendering((String)newValue);
                // This must run after setDispopts, since painterCommon decides from the new
                // rendering whether implicit H can be chosen.
                implicitHActions.setEnabled(painterCommon.isImplicitHEnabled());
            } else if (propertyName.equals("dispQuality")) {
                // Display quality is the single bit 23, so the index is expected to be 0 or 1.
                setDispopts((currentDispopts & ~(1 << 23)) | (value << 23), true, false);
            } else if (propertyName.equals("chiralitySupport")) {
                setChiralitySupport(value);
            } else if (propertyName.equals("clean2d")) {
                setClean2dOpts((String) newValue);
            } else if (propertyName.equals("clean3d")) {
                setClean3dOpts((String) newValue);
            } else if (propertyName.equals("aromatize")) {
                setAromatizeMethod(((Integer) newValue).intValue());
            }
        } else if (source instanceof ToggleButtonAction) {
            ToggleButtonAction action = (ToggleButtonAction) source;
            String key = action.getActionCommand();
            boolean value = action.isSelected();
            int currentDispopts = getDispopts();

            // Each toggle owns exactly one dispopts bit; it is cleared, then set again only if the
            // action is selected.
            if (key.equals("atomSymbolsVisible")) {
                setDispopts((currentDispopts & ~0x400) | (value ? 0x400 : 0), true, false);
            } else if (key.equals("setColoringEnabled")) {
                setDispopts((currentDispopts & ~0x100) | (value ? 0x100 : 0), true, false);
            } else if (key.equals("explicitH")) {
                setDispopts((currentDispopts & ~0x4) | (value ? 0x4 : 0), true, false);
            } else if (key.equals("atomNumbersVisible")) {
                setDispopts((currentDispopts & ~0x800) | (value ? 0x800 : 0), true, false);
            } else if (key.equals("atomMappingVisible")) {
                setDispopts((currentDispopts & ~0x1000) | (value ? 0x1000 : 0), true, false);
            } else if (key.equals("lonePairsVisible")) {
                setDispopts((currentDispopts & ~0x1000000) | (value ? 0x1000000 : 0), true, false);
            } else if (key.equals("grinv")) {                
                setDispopts((currentDispopts & ~0x200) | (value ? 0x200 : 0), true, false);
            } else if (key.equals("blens")) {                
                setDispopts((currentDispopts & ~0x2000) | (value ? 0x2000 : 0), true, false);
            } else if (key.equals("rgroupsVisible")) {
                setDispopts((currentDispopts & ~0x4000000) | (value ? 0x4000000 : 0), true, false);
            } else if (key.equals("ezVisible")) {
                setDispopts((currentDispopts & ~0x10000) | (value ? 0x10000 : 0), true, false);
            } else if (key.equals("absLabel")) {
                setAbsLabelVisibility(value);
            }
        } else if (source == userSettings) {
            if(propertyName.equals("clean2dOpts")) {
                setClean2dOpts(userSettings.getClean2dOpts());
            } else if(propertyName.equals("clean3dOpts")) {
                setClean3dOpts(userSettings.getClean3dOpts());
            } else if(propertyName.equals("aromatizeMethod")) {
                setAromatizeMethod(userSettings.getAromatizeMethod());
            }
        }
    }

    
    public Font getSmallFont()
    {
        return smallFont;
    }
    
    /**
     * Walks up from root and returns the first JRootPane or JFrame that already holds a menu bar,
     * or null if none does.
     */
    private static Component getMarvinMenuBarContainer(JRootPane root) {
    	for (Component comp = root; comp != null; comp = comp.getParent()) {
    		JMenuBar bar = null;
    		if (comp instanceof JRootPane) {
    			bar = ((JRootPane)comp).getJMenuBar();
    		}
    		if (comp instanceof JFrame) {
    			bar = ((JFrame)comp).getJMenuBar();
    		}
    		if (bar != null) {
    			return comp;
    		}
    	}

    	return null;
    }
    
    /**
     * Returns false when no ancestor holds a menu bar yet, so this can only replace a bar, not
     * install the first one.
     */
    protected static boolean updateMarvinMenuBar(JRootPane root, JMenuBar mb) {
    	Component comp = getMarvinMenuBarContainer(root);
    	if (comp != null) {
    		if (comp instanceof JRootPane) {
    			((JRootPane)comp).setJMenuBar(mb);
    			comp.validate();
    			return true;
    		} else if (comp instanceof JFrame) {
    			((JFrame)comp).setJMenuBar(mb);
    			return true;
    		}
    	} 
    	return false;
    }
    
    public static JMenuBar getMarvinMenuBar(JRootPane root) {
    	Component comp = getMarvinMenuBarContainer(root);
    	if (comp == null) {
    		return null;
    	}
    	JMenuBar mb = null;
    	if (comp instanceof JRootPane) {
    		mb = ((JRootPane)comp).getJMenuBar();
    	} else if (comp instanceof JFrame) {
    		mb = ((JFrame)comp).getJMenuBar();
    	}
    	return mb;
    }
    
    
    
    /** get a menu created from global resource labels */
    public static JMenu createMenuG(String name)
    {
        return SwingUtil.createMenu(GRESOURCES, name, true);
    }
    
    
    
    /** Gets a menu created from global resource labels. */
    public static JMenu createMenuG(String name, boolean info)
    {
        return SwingUtil.createMenu(GRESOURCES, name, info);
    }
    
    
    
    protected static String getDefaultLocales()
    {
        String preferredLocales = null;
        // GRESOURCES may be null, and a missing LOCALES key also yields null.
        if (GRESOURCES != null) {
            try {
                preferredLocales = GRESOURCES.getString("LOCALES");
            } catch (MissingResourceException e) {
            }
        }
        return preferredLocales;
    }
    
    
    public static ResourceBundle getResourceBundle(String baseName)
    {
        return ( CommandPlugger.getResourceBundle(baseName, getDefaultLocales()) );
    }
    
    public static String getLabelResource(ResourceBundle resource, String key)
    {
        // Throws MissingResourceException for an unknown key. A label of just "'O'" has length 3
        // and is kept as it is.
        String label = resource.getString(key);
        // strips a mnemonic prefix like "'O'Open"
        if (label.startsWith("'") && label.length() > 3 && label.charAt(2) == '\'') {
            label = label.substring(3);
        }
        return label;
    }
    
    
    
    
    /**
     * Requests the focus for the component if Component.requestFocus can be
     * safely called in the current JRE environment, and tells whether it could.
     */
    public static final boolean changeFocus(Component comp)
    {
        if (NETSCAPE_FOCUS_CRASH_BUG) {
            return(false);
        } else {
            requestFocusInWindow(comp);
            return(true);
        }
    }
    
    
    
    /**
     * Adds the key listener to the component unless
     * Component.addKeyListener(KeyListener) is unsafe in the current JRE
     * environment. It always returns true.
     */
    public static final boolean allowKeyListener(Component comp, KeyListener keyListener)
    {
        // In effect, the listener is added when the flag is false, or when comp is a Window.
        if (!NETSCAPE_FOCUS_CRASH_BUG || (comp instanceof Window && NETSCAPE_FOCUS_CRASH_BUG)) {
			comp.addKeyListener(keyListener);
			return(true);
        } else{
            // comp is a plain component and NETSCAPE_FOCUS_CRASH_BUG is true
            return(true);
        }
    }
    
    
    /**
     * Returns {text, format name} for the first format that succeeds. If all four fail, the first
     * failure is rethrown, not the last.
     */
    public static String[] trySmilingFormats(Molecule mol) throws Throwable
    {
        String[] formats = { "smiles", "smarts", "cxsmiles", "cxsmarts" };
        Throwable l_Thr = null;
        for (int i = 0; i < formats.length; ++i) {
            try {
                String[] arr = { mol.toFormat(formats[i]), formats[i] };
                return(arr);
            } catch (Throwable t) {
                if (l_Thr == null) {
                    l_Thr = t;
                }
            }
        }
        if (l_Thr != null) {
            throw(l_Thr);
        } else {
            // not reached: the format list is not empty
            return(null);
        }
    }
    
    
    
    public boolean isMyTemplatesEnabled() { return(false); }
    
    
    
    public void js(String jsfunc)
    {
        // JavaScript calls are honored only inside an applet.
        if (applet == null) {
			return;
		}
        try {
            // The hourglass covers only the one-time loading. If loading yields null, this call is
            // dropped and loading is retried on the next call.
            beginHourglass();
            try { 
                if (jscripter == null) {
                    // The applet is handed to the scripter once, right after creation.
                    jscripter = (MarvinModule) MarvinModule.load("view.JavaScripter", this);
                    if (jscripter != null) {
                        jscripter.modfunc(applet);
                    }
                }
            } finally {
                endHourglass();
            }
            if (jscripter != null) {
                jscripter.modfunc(jsfunc);
            }
        } catch (SecurityException se) {
            firewallError(se, null);
        }
    }
    
    
    
    public final String getVersion() {return(mver);}
    
    
    
    /**
     * Creates several status bar items which can be used to navigate
     * between pages. Creates the buttons with moving to first, last,
     * next and previous page functionality and a text field for specifying 
     * the actual position. The action commands of the created components
     * are the following:
     * <TABLE>
     * <TR><TH>Item</TH><TH>Action Command</TH></TR>
     * <TR><TD>"First" button</TD><TD>"firstPage"</TD></TR>
     * <TR><TD>"Back" button</TD><TD>"previousPage"</TD></TR>
     * <TR><TD>"Next" button</TD><TD>"nextPage"</TD></TR>
     * <TR><TD>"Last" button</TD><TD>"lastPage"</TD></TR>
     * <TR><TD>Page index text field</TD><TD>"goToPage"</TD></TR>
     * </TABLE>
     * 
     * @param listener the ActionListener which will listen on the created
     * buttons and page index text field 
     * 
     * @return  an array containing the created components:
     * <ul>
     * <li><code>result[0]</code>: the tool bar,</li>
     * <li><code>result[1]</code>: the page index text field,</li>
     * <li><code>result[2]</code>: the total page count label,</li>
     * <li><code>result[3]</code>: the "Back" button, and</li>
     * <li><code>result[4]</code>: the "Next" button</li>
     * </ul>
     */
    public JComponent[] addStatusBarItems(ActionListener listener)
    {
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setLayout(new javax.swing.BoxLayout(toolbar, 0));
        
        
        JButton firstButton = makeNavigationButton(
            "firstPage", 
            GRESOURCES.getString("firstToolTipText"),
            GRESOURCES.getString("first"),
            "First16",
            listener);  
        allowKeyListener(firstButton, this);
        
        JButton backButton = makeNavigationButton(
            "previousPage", 
            GRESOURCES.getString("backToolTipText"),
            GRESOURCES.getString("back"),
            "Back16",
            listener);  
        allowKeyListener(backButton, this);
        
        JButton nextButton = makeNavigationButton(
            "nextPage", 
            GRESOURCES.getString("forwardToolTipText"),
            GRESOURCES.getString("next"),
            "Forward16",
            listener);
        allowKeyListener(nextButton, this);
        
        JButton lastButton = makeNavigationButton(
            "lastPage", 
            GRESOURCES.getString("lastToolTipText"),
            GRESOURCES.getString("last"),
            "Last16",
            listener);
        allowKeyListener(lastButton, this);
        
        // The field starts with five spaces. Its maximum size keeps BoxLayout from stretching it
        // across the toolbar.
        JTextField pageIndexTF = new JTextField("     ", 5);
        pageIndexTF.setColumns(5);
        pageIndexTF.setMaximumSize(new java.awt.Dimension(50, 25));
        pageIndexTF.addActionListener(listener);
        pageIndexTF.setActionCommand("goToPage");
        
        JLabel pageLabel = new JLabel(GRESOURCES.getString("page") + ":  ");
        Font f = pageLabel.getFont();
        // The same plain variant of the label font is shared by the page label, the field and the
        // count label.
        f = new Font(f.getName(), Font.PLAIN, f.getSize());
        pageLabel.setFont(f);
        pageIndexTF.setFont(f);
        pageLabel.setSize(pageLabel.getWidth(), nextButton.getHeight());
        
        JLabel maxLabel = new JLabel();
        maxLabel.setSize(maxLabel.getWidth(), nextButton.getHeight());
        maxLabel.setFont(f);
        
        toolbar.add(pageLabel);
        toolbar.add(firstButton);
        toolbar.add(backButton);
        toolbar.add(pageIndexTF);
        toolbar.add(nextButton);
        toolbar.add(lastButton);
        toolbar.add(maxLabel);

        // Callers rely on this fixed order of components.
        JComponent[] comps = new JComponent[5];
        comps[0] = toolbar;
        comps[1] = pageIndexTF;
        comps[2] = maxLabel;
        comps[3] = backButton;
        comps[4] = nextButton;
        return( comps );
    }
    
    
    private JButton makeNavigationButton(String actionCommand,
            String toolTipText,
            String altText,
            String iconName,
            ActionListener listener)
    {
        URL icon = null;
        String iconPackageName = "/beldetia/marvin/sketch/swing/";
        
        // The icon is looked up by absolute resource path. If it is missing, the button shows
        // altText instead.
        icon = beldetia.marvin.sketch.swing.SketchPanel.class.getResource(iconPackageName + iconName + ".gif");
        JButton retVal = null;
        if (icon != null) {
            ImageIcon image = new ImageIcon(icon, altText);
            retVal = new JButton(image);
        } else {
            retVal = new JButton(altText);
        }
        
        retVal.setActionCommand(actionCommand);
        retVal.setToolTipText(toolTipText);
        retVal.addActionListener(listener);
        retVal.setBorder(javax.swing.BorderFactory.createRaisedBevelBorder());
        // The maximum size keeps BoxLayout from stretching the button.
        retVal.setMaximumSize(new Dimension(25, 20));
        
        return(retVal);
    }
    
    
    
    // calls setFocusable through reflection; does nothing where it is missing
    public static void allowFocus(Component comp, boolean focusable)
    {
        try {
            Class[] cl = new Class[1];
            // setFocusable takes a primitive boolean, so Boolean.TYPE is needed to find it.
            cl[0] = Boolean.TYPE;
            Method m = comp.getClass().getMethod("setFocusable", cl);
            Object[] p = new Object[] { new Boolean(focusable) };
            // Any failure, including one thrown by setFocusable itself, is silently ignored.
            m.invoke(comp, p);
        } catch (Throwable t) {
        }
    }
    
    // calls requestFocusInWindow through reflection, falls back to requestFocus
    public static void requestFocusInWindow(Component comp)
    {
        if (comp == null) {
            return;
        }
        try {
            Method m = comp.getClass().getMethod("requestFocusInWindow");
            // Any failure here, including one raised inside requestFocusInWindow, falls back to
            // requestFocus.
            m.invoke(comp);
        } catch (Throwable t) {
            comp.requestFocus();
        }
    }

    /**
     * Returns an instance of MarvinSpace.MSpaceViewer.
     */
    protected CallbackIface loadMSpaceViewer() throws Exception {
		try {
			Class.forName("beldetia.marvin.space.gui.MSpace");
		} catch (ClassNotFoundException e) {
			error("MarvinSpace is not available", e);
		}
		try {
			Class.forName("com.sun.opengl.impl.NativeLibLoader");	//check JOGL libraries
		} catch (ClassNotFoundException e) {
			error("Jogl is not available", e);
		}
		// This throws ClassNotFoundException if the viewer class itself is missing.
		final Class viewerClass = Class.forName("beldetia.marvin.space.gui.MSpaceViewer");
		CallbackIface viewer = null;
		// In an applet, the three-argument constructor receives the applet's code base. Elsewhere,
		// the two-argument form gets a null URL.
		if(applet!=null){
			viewer= (CallbackIface)viewerClass.getConstructor( 
					new Class[] {boolean.class, 
					URL.class,
					boolean.class}).newInstance(
					new Object[] {Boolean.TRUE, applet.getCodeBase(), Boolean.FALSE} );
		}else{
			viewer= (CallbackIface)viewerClass.getConstructor( 
					new Class[] {boolean.class, 
					URL.class}).newInstance(
					new Object[] {Boolean.TRUE, null} );
		}
		return viewer;
    }


    /**
     * Gets the MarvinSpace dialog of the given viewer, or null if there is no viewer.
     */
    protected JDialog getMSpaceDialog(CallbackIface mstViewer) throws Exception
    	{
    		if(mstViewer == null) {
    			return null;
    		}
    		// The callback returns either the dialog or the throwable raised while creating it. A
    		// null answer passes the cast and is returned as null.
    		Object o = mstViewer.callback("getMSpaceDialog", this);
    		JDialog retVal = null;
    		try {
    			retVal = (JDialog) o;
    		} catch(ClassCastException cce) {
    			if(o instanceof UnsatisfiedLinkError) {
    				UnsatisfiedLinkError ule = (UnsatisfiedLinkError) o;
    				// A library already loaded by another classloader is reported as an error; any
    				// other link error is rethrown.
    				if(ule.getMessage().lastIndexOf("already loaded in another classloader") > 0) {
    					error("MarvinSpace libraries are already loaded in another classloader. Please restart your browser.", ule);
    				} else {
    					throw ule;
    				}
    			} else if(o instanceof Exception){
    				throw (Exception) o;
    			} else {
    				error("Internal error creating MarvinSpace Viewer", cce);
    			}
    		}
    		return retVal;
    	}  
    
}
