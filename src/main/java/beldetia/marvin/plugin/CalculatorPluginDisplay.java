package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.NameConverter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Color;
import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * Handles input parameter panels and results displays of
 * Java calculator plugins.
 */
public class CalculatorPluginDisplay
{
	/**
	 * Default cell size passed into the view layout parameters.
	 */
	protected static final int CELLSIZE = 380;
	
	/**
	 * Kinds of text cell shown under each molecule in the view panel.
	 */
	protected static final int NONE = 0;
	protected static final int LABEL = 1;
	protected static final int TEXT = 2;
	protected static final int HTML = 3;

    private CalculatorPlugin plugin = null;
    protected Component parent = null;
    protected String title = null;
    protected int icell = 0;
    protected boolean displayInMarvinSpace = false;

    private ParameterPanelHandler parameterPanel = null;

    protected ArrayList resultMolList = null;
    protected ArrayList resultValues = null;

    /**
     * Null means the results are not a reaction.
     */
    protected DPoint3[] reactionArrow = null;

    /**
     * Sets the calculator plugin to use to create the parameter panel,
     * query the current results and handle errors if occur.
     * The calculated result molecule can be obtained by getResultMolecule().
     * In case of fault, the getErrorMessage() method should return
     * a non-empty error message.
     *
     * @param plugin A calculator plugin object which creates
     * the parameter panel and the calculated results.
     */
    public synchronized void setPlugin(CalculatorPlugin plugin)
    {
        this.plugin = plugin;
    }

    /**
     * Gets the calculator plugin currently set in this object.
     */
    protected final CalculatorPlugin getPlugin(){
    	return plugin;
    }
	/**
	 * Sets the parent panel of the CalculatorPluginDisplay object that can display the parameter panel.
	 * The default parent is null.
	 * @param p The parent component of the parameter panel in the CalculatorPluginDisplay object.
     */
    public synchronized final void setParent(Component p)
    {
        parent = p;
    }

    /**
     * Sets the cell index of the reference molecule.
     * 
     * @param ind Reference molecule index.
     */
    public synchronized final void setCellIndex(int ind)
    {
    	icell = ind;
    }

    /**
     * Sets the parameters for the CalculatorPluginDisplay object.
     * MarvinSpace display can be switched on or off (<code>mspace=true/false</code>);
     * it is switched off again with an error message if the Java version is older than 1.4.2.
     * @param prop Plugin display parameters.
     */
    public void setParameters(Properties prop)
    {
    	// Only "true" in any letter case turns MarvinSpace on; any other value turns it off.
    	if (prop.get("mspace")!=null){
    		displayInMarvinSpace = Boolean.valueOf((String)prop.get("mspace")).booleanValue();
    		if (displayInMarvinSpace){
	    		String version = System.getProperty("java.version");
		    	// Versions starting with 1.0 to 1.3, 1.4.0 or 1.4.1 are refused, and the user is
		    	// told why.
		    	displayInMarvinSpace = ( 
		    			!version.startsWith("1.4.1") && !version.startsWith("1.4.0") && 
		    			!version.startsWith("1.3") &&
		    			!version.startsWith("1.2") && 
		    			!version.startsWith("1.1") &&
		    			!version.startsWith("1.0")
		    	);
		    	if (!displayInMarvinSpace) {
		    		JOptionPane.showMessageDialog(parent,"MarvinSpace requires Java 1.4.2 or later.","Error", JOptionPane.ERROR_MESSAGE);
		    	}
    		}
    	}
    }

    /**
     * Sets the title of the CalculatorPluginDisplay object.
     *
     * @param title Usually a longer text than the name of the corresponding plugin.
     */
    public synchronized void setTitle(String title)
    {
        this.title = title;
    }

    /**
     * Returns the title of the CalculatorPluginDisplay object.
     *
     * @return Title.
     */
    public final String getTitle()
    {
        return title;
    }

    /**
     * Sets arrow coordinates used when the plugin calculates with reaction.
     *
     * @param arrow Reaction arrow coordinates. If null => no reaction is set.
     */
    public void setReactionArrow(DPoint3[] arrow)
    {
        reactionArrow = arrow;
    }

    /**
     *  Returns the calculator plugin progress monitor.
     *  Returns null by default.
     */
    public MProgressMonitor getProgressMonitor(Component c)
    {
        return null;
    }

    /**
     * Returns the parameter panel of the calculator as a ParameterPanelHandler Object.
     * The panel is created by createParameterPanel() on the first call.
     *
     * @return ParameterPanelHandler object containing the ParameterPanel,
     * specifying access and closing conditions.
     */
    public final synchronized ParameterPanelHandler getParameterPanel()
            throws PluginException
    {
    	// Created on first request only; later calls return the same handler.
    	if (parameterPanel==null) parameterPanel = createParameterPanel();
    	return parameterPanel;
    }
    
    protected ParameterPanelHandler createParameterPanel() 
    	throws PluginException 
    {
        return PluginFactory.createDefaultParameterPanel(plugin.getClass().getName(), parent);
    }
    
    /**
     * Multiple display is set if a repeated calculation should result in adding
     * the result (molecule, value, etc) of this calculation to the
     * result display. If multiple display is set, store() should store the result.
     * If multiple display is not set, a recalculated plugin should reset the result.
     *
     * @return True if multiple display is set. True by default.
     */
    public boolean isMultipleDisplay()
    {
        return true;
    }

    /**
     * Pops the last result stored in this CalculatorPluginDisplay object.
     */
    public void pop()
    {
        // Each list drops its own last entry, so pop on empty or absent lists does nothing.
        if(resultMolList != null && resultMolList.size() > 0){
			resultMolList.remove(resultMolList.size()-1);
		}
        if (resultValues != null && resultValues.size() > 0){
            resultValues.remove(resultValues.size()-1);
        }

        // The arrow belongs to the current calculation, so it is dropped along with the results.
        reactionArrow = null;
    }

    /**
     * Clears all the results stored in this CalculatorPluginDisplay object.
     */
    public void clear()
    {
    	if(resultMolList!=null) resultMolList.clear();
        if (resultValues != null) resultValues.clear();

        reactionArrow = null;
    }

    /**
     * Stores the current plugin results into the result display structure.
     */
    public void store()
            throws PluginException
    {
        // Molecules are added only when the plugin returns a result molecule; both lists are
        // created together, so the list of per-molecule atom values starts alongside it.
        Molecule resm = plugin.getResultMolecule();
        if (resm != null){
			if (resultMolList == null){
				resultMolList = new ArrayList();
				resultValues = new ArrayList();
			}
			resultMolList.add(resm);
		}
		// Per-atom values are gathered only for MarvinSpace; the 2D view needs just the molecules.
		if (!displayInMarvinSpace || resm == null) return;
		storeResults(resm);
	}
	
	public void storeResults(Molecule resm) throws PluginException
	{
        Object[] resultTypes = plugin.getResultTypes();
        boolean hasAtomValues = false;
        for (int i = 0; i < resultTypes.length; ++i){
            // domain 1: atomic results
            if (plugin.getResultDomain(resultTypes[i]) == 1){
				hasAtomValues = true;
				int len = resm.getAtomCount();
				ArrayList currentAtomValues = new ArrayList();
				Float d;
				// With no implicit hydrogens, the atom indices of resm match those of the plugin's
				// result, so values are read directly.
				if (resm.getImplicitHcount() == 0){
					for (int j = 0; j < len; ++j){
						Object o = plugin.getResult(resultTypes[i], j);
						if (o instanceof Number){
							d = new Float(((Number)o).floatValue());
							currentAtomValues.add(d);
						}else
							currentAtomValues.add(new Float(0));
					}
					resultValues.add(currentAtomValues);
					return;
				}
				Molecule rm = resm.cloneMolecule();
				rm.hydrogenize(true);
				int hlen = rm.getAtomCount();
				for (int j = 0; j < hlen; ++j){
					// Atoms past the original count are taken to be the hydrogens that hydrogenize
					// appended. Each one gets an equal share of its parent atom's "implh" result.
					// For example, 0.3 on an atom with 3 implicit hydrogens gives 0.1 per
					// hydrogen.
					if (j >= len && rm.getAtom(j).getAtno() == 1){
						// The parent index lies below the original atom count, so it also
						// addresses that atom in resm.
						int setAt = rm.indexOf(rm.getAtom(j).getLigand(0));
						Object o = getHResult(setAt);
						// Any result that is not a Number is stored as 0, so every atom keeps a
						// slot and the value list stays aligned with the atom list.
						if (o instanceof Number){
							double od2 = ((Number)o).doubleValue()/resm.getAtom(setAt).getImplicitHcount();
							d = new Float(od2);
							currentAtomValues.add(d);
						}else{
							currentAtomValues.add(new Float(0));
						}
						continue;
					}
					Object o = plugin.getResult(resultTypes[i], j);
					if (o instanceof Number){
						d = new Float(((Number)o).floatValue());
						currentAtomValues.add(d);
					}else
						currentAtomValues.add(new Float(0));
				}
				resultValues.add(currentAtomValues);
			}
        }
        if (!hasAtomValues){
			// An empty entry keeps resultValues one-to-one with stored molecules when there is no
			// atomic result type.
			resultValues.add(new ArrayList());
		}
    }

    protected Object getHResult(int n) throws PluginException
    {
        return plugin.getResult("implh",n);
    }

    /**
     * Gets the component that displays the result of the plugin calculation.
     *
     * @return The panel showing the calculation result.
     */
    public Component getResultComponent()
            throws PluginException
    {
		// Null when nothing has been stored yet.
		if (resultMolList == null || resultMolList.isEmpty()) return null;
		Molecule[] resm = new Molecule[resultMolList.size()];
		resultMolList.toArray(resm);

		if(displayInMarvinSpace){
			return createSpacePanel(resm);
		}
		return createViewPanel(resm);
	}

    protected ResultView createResultView(String title, MolPanel molpan)
    {
        ResultView result;
        if(molpan.isParentWindowDialog())
            result = new ResultView(molpan.getParentDialog(), title, molpan);
        else
            result = new ResultView(molpan.getParentFrame(), title, molpan);
        result.setLocationRelativeTo(molpan);
        return result;
    }
    
    static Class dialogClass = null;
    static Class frameClass = null;
    protected CallbackIface createMolsFrame()
    {
        // The parent must be a MolPanel. This cast lies outside the try, so a wrong parent type is
        // not turned into a null return.
        MolPanel p = (MolPanel)parent;
        // The Dialog and Frame classes are looked up once and cached in static fields. Any failure
        // while loading the frame yields null.
        try{
            if(p.isParentWindowDialog())
                return (CallbackIface)MarvinModule.load("view.swing.MolsFrame",
                    new Class[] {dialogClass==null ? (dialogClass=loadClass("java.awt.Dialog")) : dialogClass},
                    new Object[] {p.getParentDialog()},
                    (MolPanel)parent);
            else
                return (CallbackIface)MarvinModule.load("view.swing.MolsFrame",
                    new Class[] {frameClass==null ? (frameClass=loadClass("java.awt.Frame")) : frameClass},
                    new Object[] {p.getParentFrame()},
                    (MolPanel)parent);
        } catch(Throwable th){ return null; }
    }


    /**
     * The component showing the error message after the plugin run if occurs.
     * If there is no error message, the warning message is shown instead.
     *
     * @return The component showing the error message, or null if there is
     * neither an error nor a warning message.
     */
    public Component getErrorComponent()
            throws PluginException
    {
        String errorMessage = plugin.getErrorMessage();
        // Messages are read as empty strings when absent; a warning shows only when there is no
        // error.
        if (errorMessage.length() == 0)
        	errorMessage = plugin.getWarningMessage();

		if (errorMessage.length() == 0) return null;
		return new JOptionPane(errorMessage, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Remark on the calculation result.
	 * @return Remark.
	 */
	public String getRemark()
	{
		return plugin.getRemark();
	}

	/**
	 * Creates default structure views displaying the reference molecules after the
	 * successful calculation.
	 * If any molecule has properties, the molecules are shown in separate cells
	 * with their property texts; otherwise they are fused into one molecule
	 * (a reaction if a reaction arrow is set).
     *
     * In the case of an empty molecule array the method returns null.
	 * @param mols Array of the molecules.
	 * @return Panel displaying the structures of the molecules.
	 */
	protected ViewPanel createViewPanel(Molecule[] mols)
            throws PluginException
    {
        if(mols == null || mols.length == 0) return null;
        // One molecule with properties makes every molecule show in its own cell. The text type is
        // chosen from that first molecule's property text.
        for(int index = 0; index < mols.length; index++){
			if(mols[index].getPropertyCount() > 0){
				return createViewPanel(mols, 1,1,CELLSIZE,
					NameConverter.containsSuperscript(getPropertyText(mols[index])) ? HTML : TEXT);
			}
		}

		// Clones are fused, so the stored result molecules are left unchanged.
		Molecule resultMol = mols[0].cloneMoleculeWithDocument();
		for(int index = 1; index < mols.length; index++){
			resultMol.fuse(mols[index].cloneMoleculeWithDocument());
		}

        if(reactionArrow != null){
			RxnMolecule rxn = new RxnMolecule();
			// The reaction takes the fused molecule's dimension before fusing, so it matches the
			// molecules it wraps.
			rxn.setDim(resultMol.getDim());
			rxn.setReactionArrow(reactionArrow);
			rxn.fuse(resultMol);
			resultMol = rxn;
		}

		return createViewPanel(new Molecule[] {resultMol},1,1,CELLSIZE, NONE);
	}
    /**
     * The component showing the adjusted default structure view.
     *
     * @return The panel showing the adjusted structure view of the chem objects.
     */
    protected ViewPanel createViewPanel(Molecule[] mols, int rows, int cols, int cellSize, int textType)
    {
        if(mols == null || mols.length == 0) return null;

        // setting colors and rendering by dimension
		int dim = mols[0].getDim();
        // 3D molecules get a black ball-and-stick view; otherwise the view is white wireframe.
        boolean colorz = (dim == 3);
        Color color = colorz ? Color.black : Color.white;
        String colorstr = colorz ? "#000000" : "#ffffff";
        String rd = colorz ? "ballstick" : "wireframe";

        // Ceiling division: 5 molecules in 2 columns give (5+1)/2 = 3 rows.
        int numOfRows = (mols.length + (cols-1))/cols;
        // Visible rows never exceed the rows needed. When fewer are visible, the panel scrolls,
        // and the other set of layout strings is used.
        rows = Math.min(rows, numOfRows);

		ViewPanel viewPanel = new ViewPanel(null, dim, null);

		Properties prop = new Properties();
		prop.put("rendering", rd);
		prop.put("extrabonds", "arom,wedge");
		prop.put("molbg", colorstr);
		prop.put("viewmolbg2d", colorstr);
		prop.put("viewmolbg3d", colorstr);
		prop.put("rows", ""+numOfRows);
		prop.put("cols", ""+cols);
		prop.put("visibleCols", ""+cols);
		String lays, params;

       // A set pH forces a label cell, so molecules without properties still show the pH.
       if(!Double.isNaN(plugin.getpH()) && textType == NONE) textType = LABEL;

        if(numOfRows > rows){
			switch(textType){
			default:
				lays = ":1:1:M:0:0:1:1:c:b:1:1";
				params = ":M:" + cellSize+ ":" + cellSize;
				break;
			case LABEL:
				lays = ":2:1:M:0:0:1:1:c:b:1:1:L:1:0:1:1:c:n:0:1";
				params = ":M:" + cellSize + ":" + cellSize + ":L:12b";
				break;
			case TEXT:
				lays = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
				params = ":M:" + cellSize + ":" + cellSize + ":T:12b";
				break;
			case HTML:
				lays = ":2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:w:n:0:1";
				params = ":M:" + cellSize + ":" + cellSize + ":T:12b:0";
				break;
			}
			prop.put("visibleRows", ""+rows);
		}else{
			switch(textType){
			default:
				lays = ":1:1:M:0:0:1:1:c:b:1:1";
				params = ":M:" + cellSize + ":" + cellSize;
				break;
			case LABEL:
				lays = ":2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1";
				params = ":M:" + cellSize + ":" + cellSize + ":L:12b";
				break;
			case TEXT:
				lays = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
				params = ":M:" + cellSize + ":" + cellSize + ":T:12b";
				break;
			case HTML:
				lays = ":2:1:M:1:0:1:1:c:b:1:1:T:0:0:1:1:w:n:0:1";
				params = ":M:" + cellSize + ":" + cellSize + ":T:12b:0";
				break;
			}
		}
		prop.put("layout", lays);
		prop.put("param", params);

        viewPanel.setProperties(prop);
        viewPanel.setBorderWidth(1);

		// Label cells get a fixed grey panel background; other text types use the molecule
		// background.
		if(textType == LABEL){
			viewPanel.setBackground(new Color(0xcccccc));
		}
		else{
			viewPanel.setBackground(color);
		}
		viewPanel.setMolbg(color);
		viewPanel.setEditable(0);
		viewPanel.setDetachable(false);

        for(int index = 0; index < mols.length; index++){
			Molecule molecule = mols[index];
			if(textType != NONE){
				Object text = null;
				String propertyText = appendpHText(getPropertyText(molecule));
				if(propertyText != null){
					switch(textType){
					case LABEL:
						viewPanel.setL(index, propertyText);
						break;
					case TEXT:
						viewPanel.setT(index, propertyText);
						break;
					case HTML:
						viewPanel.setT(index,
                            NameConverter.convertToSuperscriptedString(propertyText));
						break;
					}
				}
			}
			viewPanel.molLoaded(new Molecule[] {molecule}, index);
        }
        return viewPanel;
    }

    /**
     * Only properties the plugin gives a type string for are listed, one per line. Returns null if
     * none qualify.
     */
    protected String getPropertyText(Molecule m)
    {
        String text = null;
        String[] propnames = m.properties().getKeys();
        for(int index = 0; index < propnames.length; index++){
			String key = propnames[index];
			String typeString = plugin.getTypeString(key);
			if(typeString != null){
				String propertyValue = m.getProperty(key);
				text = (text == null ? "" : (text + "\n")) + (typeString);
				if(propertyValue.length() > 0){
					text += " = " + (propertyValue);
				}
			}
        }
        return text;
    }
    
    protected String appendpHText(String originalText)
    {
        double pH = plugin.getpH();
        // True only for NaN, meaning no pH is set.
        if(pH != pH)
            return originalText;
        String pHstr = plugin.format(pH);
        // For example, text "logP = 1.2" with pH 7.4 gives "logP = 1.2\n at pH 7.4". Null text
        // gives " pH = 7.4".
        return (originalText == null) ? (" pH = " + pHstr) : (originalText + "\n at pH " + pHstr);
    }

	/**
	 * Each value is formatted by the plugin with precision argument 3.
	 */
	public final String[] getLabels(double[] values)
	{
		String[] labels = new String[values.length];
		for(int i = 0; i < values.length; i++){
			labels[i] = plugin.format(values[i], 3);
		}
		return labels;
	}

	/**
	 * The first character of propText is used as the token delimiter, so propText must not be
	 * empty. The header row pads each token to the width of its column label. Leading spaces and
	 * hyphens of the label become spaces. Then come one row per label, with values read as
	 * values[column][row].
	 */
	protected final String getTableText(String propText, String[] labels, double[][] values)
	{
        StringBuffer buffer = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(propText, String.valueOf(propText.charAt(0)));
        // Index -1 is the first column, whose width comes from labels[0]. Other columns take their
        // width from their first formatted value.
        for(int i = -1; i < values.length && tokenizer.hasMoreTokens(); i++){
			String label = (i == -1) ? labels[0] : plugin.format(values[i][0], 3);
			int len = label.length();
			String val = tokenizer.nextToken();
			if(i >= 0){
				buffer.append('\t');
			}
			int j = 0;
			for(; j < len && (label.charAt(j) == ' ' || label.charAt(j) == '-'); j++){
				buffer.append(' ');
			}
			buffer.append(val);
			for(j += val.length(); j < len; j++){
				buffer.append(' ');
			}
		}
		for(int i = 0; i < labels.length; i++){
			buffer.append("\n" + labels[i]);
			for(int j = 0; j < values.length; j++){
				buffer.append("\t" + plugin.format(values[j][i], 3));
			}
		}
        return new String(buffer);
	}
    
    protected Component createSpacePanel(Molecule[] mols)
    {
		if(mols == null || mols.length == 0) return null;
		CallbackIface marvinSpace;
		// Each missing dependency switches MarvinSpace off, so later result requests fall back to
		// the 2D view.
		try{
			Class.forName("beldetia.marvin.space.gui.MSpace");
		}catch(ClassNotFoundException e){
			displayInMarvinSpace = false;
			return new JOptionPane("MarvinSpace is not available", JOptionPane.ERROR_MESSAGE);
		}
		try{
			Class.forName("javax.media.opengl.GL");
			Class jCls = null;
			Object mspace = null;
		}catch(ClassNotFoundException e){
			displayInMarvinSpace = false;
			return new JOptionPane("Jogl is not available", JOptionPane.ERROR_MESSAGE);
		}
		try{
			marvinSpace = (CallbackIface)Class.forName("beldetia.marvin.space.MSpacePluginDisplay").getConstructor(new Class[]{boolean.class,URL.class}).newInstance(new Object[]{Boolean.TRUE, null});
		}catch(Throwable t){
			displayInMarvinSpace = false;
			return new JOptionPane("Error opening MarvinSpace", JOptionPane.ERROR_MESSAGE);
		}
		// The molecules and resultValues are passed in the same order they were stored, keeping
		// values paired with their molecule.
		marvinSpace.callback("setTitle", title);
		marvinSpace.callback("setMolecules", mols);
		marvinSpace.callback("setResultValues", resultValues);
		marvinSpace.callback("setPrecision", new Integer(plugin.getDoublePrecision()));

		marvinSpace.callback("setPalette", "Red to Blue");
		
		String[] propTexts = new String[mols.length];
		for(int i = 0; i < propTexts.length; i++){
			propTexts[i] = getPropertyText(mols[i]);
		}
		marvinSpace.callback("setPropertyTexts", propTexts);
		return (Component)marvinSpace.callback("getMSpaceDialog", parent);
	}

    // loads a class by name, rethrowing a missing class as NoClassDefFoundError
    final static Class loadClass(String cname){
        try{
            return Class.forName(cname);
        }catch(ClassNotFoundException ex){
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
