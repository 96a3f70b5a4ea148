/*
 * Wraps a SketchPanel in an embeddable pane: molecule loading and retrieval, scale and distance
 * settings, sketch modes, images and undo history are all forwarded to that panel. Molecules are
 * cloned on the way in and on the way out, so a caller never holds the molecule being edited.
 * Settings are saved as strings in a document's property container: writeProperties fills it
 * before serialization or MRV export, and readProperties reads it back after setDocument has
 * loaded the document. Serialized data starts with a version integer. Versions below 2 use an
 * older field-by-field layout, and version 2 uses the property-based MRV layout.
 */
package beldetia.marvin.beans;

import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MIntegerProp;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;

/**
 * MSketchPane is a wrapper for {@link beldetia.marvin.sketch.swing.SketchPanel}
 * It can be used in Java applications without any Sketch-specific
 * augmentation to provide a pane which features Sketch 
 * functionality such as sketching, molecule and arrow transformations,
 * and selections.
 */
public class MSketchPane extends MarvinPane{

    private static final long serialVersionUID = 602496692422927170L;

    /**
     * Sketch mode codes keep the mode kind in the low 8 bits (selected with SM_MASK) and an
     * argument in the bits above SM_FLAGS_OFF. setSketchMode decodes such a code, and
     * getSketchMode builds one from the active mode.
     */
    public static final int SM_SELECT = 0;   
    public static final int SM_DELETE = 1;
    /**
     * For atom mode the argument is passed to the MolAtom constructor, and getSketchMode reads it
     * back through getAtno, so 6 is encoded as (6<<8)|2 = 1538.
     */
    public static final int SM_ATOM   = 2;   
    /**
     * For bond mode, type 2 is encoded as (2<<8)|3 = 515; decoding gives 515>>8 = 2 and 515&255 =
     * 3.
     */
    public static final int SM_BOND   = 3;   // (type<<8) | SM_BOND 
    public static final int SM_MASK   = 255;   
    public static final int SM_FLAGS_OFF  = 8;   

    /**
     * Class object for this pane, filled in by the static initializer on first use and then
     * reused.
     */
    static Class sketchPaneClass;
    static {       
        // Runs once at class initialization and loads the named properties resource relative to
        // this class; a missing class surfaces as NoClassDefFoundError through classForName.
        readResources(sketchPaneClass == null ? 
                                sketchPaneClass = classForName("beldetia.marvin.beans.MSketchPane") :
                                sketchPaneClass, "MSketchPane.properties");
    }                                                  

    /**
     * Uses no user settings and asks init to set up child components.
     */
    public MSketchPane() {
        this(null, true);
    }


    /**
     * Same as the full constructor with initChild set to true.
     */
    public MSketchPane(UserSettings preferences) {
        this(preferences, true);
    }


    /**
     * Every other constructor delegates here, so molPanel always holds a SketchPanel, which the
     * cast in getSketchPanel relies on.
     */
    public MSketchPane(UserSettings preferences, boolean initChild) {
        super(preferences);
        // The panel is created before init runs, because init receives it as the pane's molecule
        // panel.
        molPanel = new SketchPanel(null, 2, -1, this,
                                                               preferences);
        init(molPanel, initChild);
        // This pane listens to the panel's property changes, which routes a "winmode" change to
        // propertyChange below.
        molPanel.addPropertyChangeListener(this);
        // Automatic scaling stays off until a caller turns it on with setAutoScale.
        molPanel.setAutoScale(false);
    }


    public JComponent getCanvasComponent() {
		return getSketchPanel().getCanvas();
	}


    public void setAutoScale(boolean autoscale) {
        molPanel.setAutoScale(autoscale);
    }

    public boolean getAutoScale() {
		return molPanel.getAutoScale();
	}


    /**
     * The superclass handles the event first. After that, only a "winmode" change to FALSE has an
     * effect here: the pane's own windows are closed and then its nearest hosting window or
     * internal frame is closed.
     */
    public void propertyChange(PropertyChangeEvent prop) {
        super.propertyChange(prop);  
        String propName = prop.getPropertyName();
        Object propValue = prop.getNewValue();
        if (propName.equals("winmode")
            &&
            propValue.equals(Boolean.FALSE)){
            // closeWindows is inherited and runs before the parent walk.
            closeWindows();
            // close the nearest enclosing window or internal frame
            for(Container cont=this;
                (cont = cont.getParent())!=null;
               ) {
                if(cont instanceof Window) {
                    Window wind = (Window)cont;
                    wind.setVisible(false);
                    wind.dispose();
                    break;
                }
                else if(cont instanceof JInternalFrame) {
                    JInternalFrame jinternf = (JInternalFrame)cont;
                    jinternf.setVisible(false);
                    jinternf.dispose();
                    break;
                }

            }
        }
    }           

    
    /**
      *  Returns the current molecule. The returned molecule does not reflect
      *  changes of the molecule unless setMol(Molecule) is called
      *  again.
      * @return the current molecule, or null if there is no molecule
      */
    public Molecule getMol() {
        // The panel's live molecule is never returned; a copy is made instead.
        Molecule mol = getSketchPanel().getMol();
        if(mol!=null){
            MDocument doc = mol.getDocument();
            // When the molecule belongs to a document, the document's main molecule is cloned
            // rather than the molecule object itself.
            mol = (doc!=null) ? doc.cloneMainMolecule() : mol.cloneMolecule(); 
            // Copies handed out are marked as not contracted, while setMol marks the copies it
            // hands in as contracted.
            mol.setGUIContracted(false);
        }
        return mol;
    }


    /**
      *  Returns the current molecule as a formatted string. 
      *
      * @return String containing the molecule, or null if a
      *          SecurityException occurred in the SketchPanel.
      */
    public String getMol(String format) {
        try
        {
            // A null molecule yields null without attempting a conversion.
            Molecule mol = getMol();
            return mol != null ? mol.toFormat(format) : null;
        }
        catch(SecurityException ex)
        {
            // A SecurityException thrown while converting is reported through the panel's
            // firewallError and turned into a null result.
            molPanel.firewallError(ex, null);
            return null;
        }
    }


    /**
      *  Sets the molecule to be displayed.
      * @param mol molecule to be edited
      */
    public void setMol(Molecule mol) {
        setMol(mol, true);
    }


    /**
      *  Sets the molecule to be displayed.
      * @param mol molecule to be edited
      * @param umcl type of updating mol rectangle
      */
    public void setMol(Molecule mol, boolean umcl) {
        // A null molecule is passed on unchanged, which clears the panel.
        if(mol!=null)
        { 
            MDocument doc = mol.getDocument();
            // Cloning here means later edits by the caller to their own molecule do not reach the
            // panel, and the reverse holds as well.
            mol = (doc!=null) ? doc.cloneMainMolecule() : mol.cloneMolecule(); 
            mol.setGUIContracted(true);
        }
        // The umcl flag is passed straight to the panel; the one-argument overload always passes
        // true.
        getSketchPanel().setMol(mol, umcl);
    }
	

    /**
      *  Loads a molecule or reaction from String, and displays it.
      * @param str string containing the molecule in a format readable by Sketch
      */
    public void setMol(String str) {
        // A null format is passed, which leaves the choice of format to the panel.
        setMol(str, null);
    }


    /**
      *  Loads a molecule or reaction from String, and displays it.
      * @param str string containing the molecule in a format readable by Sketch
      * @param format optional file format specification
      */
    public void setMol(String str, String format) {
        // Parsing and display are done entirely by the panel.
        getSketchPanel().setMol(str, format);
    }


    /**
      *  Loads a molecule or reaction from file, and displays it.
      * @param inputSource file containing the molecule in a format readable by Sketch
      * @param format optional file format specification
      */
    public void setMol(File inputSource, String format) {
        getSketchPanel().setMol(inputSource, format);
    }


    /**
      *  Returns the current MDocument. The returned object does not reflect
      *  changes of this document unless setDocument(MDocument) is called
      *  again.
      */
    public MDocument getDocument() {
        // Unlike getMol, this returns the document of the panel's current molecule directly,
        // without cloning it.
        Molecule mol = getSketchPanel().getMol();
        return mol!=null ? mol.getDocument() : null;
    }


    /**
      *  Sets the MDocument to be displayed.
      */
    public void setDocument(MDocument doc) {
        Molecule mol = null;
        if (doc != null)
        { 
            // Only the main molecule graph is used; it is cast to Molecule, and setMol then clones
            // it again.
            mol = (Molecule)doc.getMainMoleculeGraph();
        }
        setMol(mol);
    }


    /**
      *  Returns a Molecule object containing the atoms, bonds and S-groups 
      *  in the selection and nothing else.
      *  The returned molecule does not reflect changes of the molecule.
      * @return the selection, or an empty molecule if there is no selection
      */
    public Molecule getSelection() {
        // The selection is built by the panel's editor.
        return getSketchPanel().getEditor().getMolSelection();
    }
    
    
    /**
     * Returns the Object located at the current mouse pointer position. 
     * An atom/bond/sgroup is determined, if nothing else is near to mouse pointer (in case of bond
     * the area near to the real center is also dismissed). In this order the rgrouplabels area,
     * the charges of atoms, the biosgroup textfields and the radioborders checked.
     * @return An atom/bond/sgroup/rgrouplabel, <CODE>null<CODE> if there is no such object or
     * such object is not located at the current mouse position.
     */
    public Object getObjectAtPointer() {
      // The hit test is done by the panel, with no additional filtering here.
      return getSketchPanel().getObjectAtPointer();
    }


    /**
     * Returns the current selection in String with specified format.
     *
     * @param format the format of the returned String.
     * @return String containing the current selection, or null if a
     * SecurityException occurred in the SketchPanel.
     */
    public String getPiece(String format) {
        try
        {
            // Converts the panel's current piece, and handles a SecurityException in the same way
            // as getMol(String).
            return getSketchPanel().getPiece().toFormat(format);
        }
        catch(SecurityException ex)
        {
            molPanel.firewallError(ex, null);
            return null;
        }
    }


    /**
      *  Loads a molecule from String, and pastes it in the current document.
      * @param str string containing the molecule in a format readable by Sketch
      */
    public void setPiece(String str) {
        // The string is passed to the panel's loader with a null format, a fixed option value and
        // false. The result is pasted into the current document instead of replacing it, as
        // setMol(String) does.
        molPanel.startLoader(str, null, 131072L, false);
    }


    /**
     * Returns an image of the drawn molecule at scale.
     *
     * @param scale the scale of the image
     */
    public Image getImage(double scale) {
        // Rendering is delegated to the panel's canvas.
        return getSketchPanel().getCanvas().getImage(scale);
    }


    /**
     * Returns an image of the drawn molecule with required size.
     *
     * @param size required image rectangle size
     */
    public Image getImage(Dimension size) {
       return getSketchPanel().getCanvas().getImage(size);
    }


    /**
     * Returns the size of the rectangle circumscribing the molecule.
     *
     * @return current molecule bounding rect size
     */
    public double[] getBoundRectSize() {
       // The bounding rectangle is measured by the canvas.
       return getSketchPanel().getCanvas().getBoundRectSize();
    }


    /**
     * The scale accessors synchronize on this pane instance; the distance accessors below do not.
     */
    public synchronized double getScale() {
        return getSketchPanel().getScale();
    }


    public synchronized void setScale(double scale) {
        getSketchPanel().setScale(scale);
    }


    public double getStickdst() {
        return getSketchPanel().getStickdst();
    }


    public void setStickdst(double dist) {
        getSketchPanel().setStickdst(dist);
    }


    public double getMergedst() {
        return getSketchPanel().getMergedst();
    }


    public void setMergedst(double dist) {
        getSketchPanel().setMergedst(dist);
    }
    

    /**
     * Returns the undo limit kept by the panel.
     */
    public int getUndo() {
        return getSketchPanel().getUndo();
    }
    

    public void setUndo(int limit) {
        getSketchPanel().setUndo(limit);
    }


    public boolean getReactionSupport() {
        return getSketchPanel().getReactionSupport();
    }


    public void setReactionSupport(boolean flag) {
        getSketchPanel().setReactionSupport(flag);
    }


    public boolean isReactionErrorVisible() {
        // The error-visibility and drag getters read the panel's UserSettings, while the matching
        // setters go through the SketchPanel methods.
        return getSketchPanel().getUserSettings().isReactionErrorVisible();
    }


    public synchronized void setReactionErrorVisible(boolean flag) {
        getSketchPanel().setReactionErrorVisible(flag);
    }


    public boolean isValenceErrorVisible() {
        return getSketchPanel().getUserSettings().isValenceErrorVisible();
    }


    public synchronized void setValenceErrorVisible(boolean flag) {
        getSketchPanel().setValenceErrorVisible(flag);
    }


    public boolean isBondDraggedAlong() {
        return getSketchPanel().getUserSettings().isBondDraggedAlong();
    }


    public void setBondDraggedAlong(boolean flag) {
        getSketchPanel().setBondDraggedAlong(flag);
    }


    /**
     * Builds a new SketchMode from a code in the SM_ format and installs it on the panel.
     */
    public void setSketchMode(int mode)	{
        SketchPanel p =  getSketchPanel();
        MolEditor editor = p.getEditor();
	SketchMode sm = null;
        // The shift is arithmetic, so for a negative code such as -1 the kind is 255, which falls
        // through to the exception.
        int flags = mode >> SM_FLAGS_OFF; 
        int kind = mode & SM_MASK;
        // Kinds 0 to 3 are supported; any other kind throws IllegalArgumentException and leaves
        // the current mode unchanged.
        if(kind == SM_SELECT) 
          sm = new SelectSM(editor);
        else if(kind == SM_DELETE)
          sm = new RubberSM(editor);
        else if(kind == SM_ATOM)
          sm = new AtomSM(editor, new MolAtom(flags));
        else if(kind == SM_BOND)
          sm = new BondSM(editor, flags);
        else throw new IllegalArgumentException("invalid sketch mode "+kind);
        // The boolean arguments are fixed for every kind.
        p.setSketchMode(sm, false, false, false, true);
    }
   
    
   
    /**
     * Reverses the encoding used by setSketchMode for the four supported mode classes. It returns
     * -1 when no mode is active or the mode is of another class, and passing that -1 back to
     * setSketchMode throws.
     */
    public int getSketchMode(){
        SketchMode sm = getSketchPanel().getEditor().getSketchMode();
        if(sm==null) return -1;
        if(sm instanceof SelectSM) return SM_SELECT;
        if(sm instanceof RubberSM) return SM_DELETE;
        if(sm instanceof AtomSM) {
          int anum = ((AtomSM)sm).getAtom().getAtno();
          // An atom mode for atomic number 8 gives 2 | (8<<8) = 2050.
          return SM_ATOM | (anum<<SM_FLAGS_OFF);
        }
        if(sm instanceof BondSM) {
          int type = ((BondSM)sm).getType();
          return  SM_BOND | (type<<SM_FLAGS_OFF);
        }
        return -1;
    }
    
    
    /**
     * Maps the bond-drag setting to 0 when bonds are dragged along and to 1 otherwise.
     */
    public int getSimpView()
    {
		    return isBondDraggedAlong() ? 0 : 1;
	  }
    
	
    public void setSimpView(int view)
	  {
		    // Only 0 turns bond dragging on; every other value turns it off.
		    setBondDraggedAlong(view == 0);
    }


    /**
     * Magnification is another name for the scale; both accessors go through getScale and
     * setScale.
     */
    public double getMag() {
        return getScale();
    }
    

    public synchronized void setMag(double mag) {
        setScale(mag);
    }


    /**
     * The cast holds because the constructor always stores a SketchPanel in molPanel.
     */
    private SketchPanel getSketchPanel() {
        return (SketchPanel)molPanel;
    }
	
	
    /**
     * Only the version 2 MRV layout is written; the older layout can only be read.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        mrvSerialize(out);
    }


    /**
     * The leading int selects the layout: 0 or 1 goes to the field-by-field reader, and 2 or
     * higher goes to the MRV reader, which rejects anything above 2.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int maxver;
        if((maxver = in.readInt()) < 2) {
            readExternal0(in, maxver);  
        }
        else {
            mrvDeserialize(in, maxver);
        }
    }


    /**
     * Reads the older layout in a fixed order: superclass fields, scale, stick distance, merge
     * distance, a flags int whose bit 0 means reaction support, then the document. Version 1 adds
     * a 3D rotation transform at the end.
     */
    private void readExternal0(ObjectInput in, int maxver) throws IOException, ClassNotFoundException {
        if(maxver > 1) {
            throw new IOException("Cannot deserialize MSketchPane with future version ("+maxver+")");
        }
        super.readExternal(in);
        setScale(in.readDouble());
        setStickdst(in.readDouble());
        setMergedst(in.readDouble());
        setReactionSupport((in.readInt() & 1) != 0);
        // The document is read and then displayed through setDocument, which clones its main
        // molecule.
        setDocument(readDoc(in));
	    if(maxver > 0) {
		    MolPainter painter = getSketchPanel().getCanvas().getPainter();
		    CTransform3D tr = new CTransform3D();
		    // The transform reads its own fields from the stream and is then handed to the canvas
		    // painter.
		    tr.readExternal(in);
		    painter.setRTransform(tr);
	    }        
    }
    
    
    /* (non-Javadoc)
	 * MRV Serialization.
	 */
    private void mrvSerialize(ObjectOutput out) throws IOException{
		// Works on a clone from getMol and stores the settings in the properties of that clone's
		// document, so the settings travel with the molecule that writeMol writes. The live
		// document is left unchanged.
		Molecule mInputMol = getMol();
		MPropertyContainer mProp = mInputMol.getDocument().properties();
		writeProperties(mProp);
		// The version int must come before the molecule, because readExternal reads it first to
		// choose a layout.
		out.writeInt(2); //version
		//molecule serialization
		writeMol(out, mInputMol);
	}


    /**
     * Reads the document, displays it, and then applies the settings stored in its properties. The
     * settings are applied after setDocument, as in setMrvWithSettings.
     */
    private void mrvDeserialize(ObjectInput in, int maxver) throws IOException, ClassNotFoundException {
        if(maxver > 2) {
            throw new IOException("Cannot deserialize MSketchPane with future version ("+maxver+")");
        }
        MDocument doc = readDoc(in);
        setDocument(doc); 
        readProperties(doc.properties()); 
    }
    

    /**
     * Every value is stored as a string under a "beldetia.<type>.<name>" key, and readProperties
     * parses each key back with the matching type. Reaction support is stored as an int with bit 0
     * set, so true is stored as "1".
     */
    void writeProperties(MPropertyContainer mProp){
    	mProp.setString("beldetia.double.scale", Double.toString(getScale()));
    	mProp.setString("beldetia.double.stickdst", Double.toString(getStickdst()));
    	mProp.setString("beldetia.double.mergedst", Double.toString(getMergedst()));
    	int iFlags = 0;
        if(getReactionSupport())
            iFlags |= 1; 
    	mProp.setString("beldetia.int.reactionsupport", Integer.toString(iFlags));
    	
    	// The shared display settings go in between the sketch-specific values and the rotation
    	// transform.
    	writeCommonProperties(mProp);
    	// The transform is stored through its toString text, which readProperties parses into a
    	// 4x4 matrix row by row.
    	mProp.setString("beldetia.string.ctransform3d", getSketchPanel().getCanvas().getPainter().getRTransformRef().toString());
    }


    /**
     * Stores the display settings of the pane and of its UserSettings. Boolean options are packed
     * into a single flags int, and colours are stored as RGB ints.
     */
    private void writeCommonProperties(MPropertyContainer mProp) {
        UserSettings prop = molPanel.getUserSettings();

        // Each boolean sets one bit from 1 to 4096. For example, popup menus enabled and atom
        // symbols visible give 1|4 = 5, and readCommonProperties tests the same bits.
        int iFlags = 0;
        if(arePopupMenusEnabled()) iFlags |= 1;
        if(isSetColoringEnabled()) iFlags |= 2;
        if(isAtomSymbolsVisible()) iFlags |= 4;
        if(isAtomNumbersVisible()) iFlags |= 8;
        if(isAtomMappingVisible()) iFlags |= 16;
        if(isGrinvVisible()) iFlags |= 32;
        if(getExplicitH()) iFlags |= 64;
        if(prop.getViewExplicitH()) iFlags |= 128;
        if(isEzVisible()) iFlags |= 256;
        if(isBondLengthVisible()) iFlags |= 512;
        if(prop.isBondDraggedAlong()) iFlags |= 1024;
        if(prop.isValenceErrorVisible()) iFlags |= 2048;
        if(prop.isReactionErrorVisible()) iFlags |= 4096;
        mProp.setString("beldetia.int.flags", Integer.toString(iFlags));

        // getRGB includes the alpha byte, so the stored int can be negative.
        mProp.setString("beldetia.int.background", Integer.toString(
                getBackground().getRGB()));
        mProp.setString("beldetia.int.molbg", Integer.toString(
                getMolbg().getRGB()));
        mProp.setString("beldetia.int.sketchMolbg2d", Integer.toString(
                prop.getSketchMolbg2d().getRGB()));
        mProp.setString("beldetia.int.sketchMolbg3d", Integer.toString(
                prop.getSketchMolbg3d().getRGB()));
        mProp.setString("beldetia.int.viewMolbg2d", Integer.toString(
                prop.getViewMolbg2d().getRGB()));
        mProp.setString("beldetia.int.viewMolbg3d", Integer.toString(
                prop.getViewMolbg3d().getRGB()));
        mProp.setString("beldetia.int.cleanDim", Integer.toString(
                getCleanDim()));
        mProp.setString("beldetia.short.dispQuality", Integer.toString(
                getDispQuality()));
        // Chirality support is stored as 1 or 2 when it has one of those values, and as 0 for any
        // other value.
        int cs = getChiralitySupport();
        mProp.setString("beldetia.short.chiralitySupport", 
                Integer.toString(cs == 1 ? 1 : cs == 2 ? 2 : 0));
        mProp.setString("beldetia.long.invisibleSets", Long.toString(
                getInvisibleSets()));
        mProp.setString("beldetia.double.atomsize", Double.toString(
                getAtomsize()));
        mProp.setString("beldetia.double.bondSpacing", Double.toString(
                getBondSpacing()));
        mProp.setString("beldetia.double.wireThickness", Double.toString(
                getWireThickness()));
        mProp.setString("beldetia.double.stickThickness", Double.toString(
                getStickThickness()));
        mProp.setString("beldetia.double.ballRadius", Double.toString(
                getBallRadius()));
        mProp.setString("beldetia.double.sketchArrowHeadLength", Double.toString(
                prop.getSketchArrowHeadLength()));
        mProp.setString("beldetia.double.sketchArrowHeadWidth", Double.toString(
                prop.getSketchArrowHeadWidth()));
        mProp.setString("beldetia.double.sketchArrowTailLength", Double.toString(
                prop.getSketchArrowTailLength()));
        mProp.setString("beldetia.double.sketchArrowTailWidth", Double.toString(
                prop.getSketchArrowTailWidth()));
        mProp.setString("beldetia.string.colorScheme",
                  molPanel.getColorScheme());
        mProp.setString("beldetia.string.sketchColorScheme", 
                prop.getSketchColorScheme());
        mProp.setString("beldetia.string.viewColorScheme", 
                prop.getViewColorScheme());
        mProp.setString("beldetia.string.rendering", 
        		molPanel.getRendering());
        mProp.setString("beldetia.string.sketchRendering2d", 
                prop.getSketchRendering2d());
        mProp.setString("beldetia.string.sketchRendering3d", 
                prop.getSketchRendering3d());
        mProp.setString("beldetia.string.viewRendering2d", 
                prop.getViewRendering2d());
        mProp.setString("beldetia.string.viewRendering3d", 
                prop.getViewRendering3d());
        mProp.setString("beldetia.string.navmode", 
        		molPanel.getNavmode());
        mProp.setString("beldetia.string.viewNavmode2d", 
                prop.getViewNavmode2d());
        mProp.setString("beldetia.string.viewNavmode3d", 
                prop.getViewNavmode3d());
        mProp.setString("beldetia.string.downWedge", getDownWedge());
        mProp.setString("beldetia.string.implicitH", 
                molPanel.getImplicitH());
        mProp.setString("beldetia.string.sketchImplicitH", 
                prop.getSketchImplicitH());
        mProp.setString("beldetia.string.viewImplicitH", 
                prop.getViewImplicitH());
        mProp.setString("beldetia.string.anyBond", 
                molPanel.getAnyBond());
        mProp.setString("beldetia.string.sketchAnyBond", 
                prop.getSketchAnyBond());
        mProp.setString("beldetia.string.viewAnyBond", 
                prop.getViewAnyBond());
        mProp.setString("beldetia.string.format", getFormat());
        mProp.setString("beldetia.string.clean2dOpts", 
                prop.getClean2dOpts());
        mProp.setString("beldetia.string.clean3dOpts", 
                prop.getClean3dOpts());
    }
	
	/* (non-Javadoc)
	 * MRV Deserialization.
	 */
	void readProperties(MPropertyContainer mProp){
			String valueStr;
			// An empty container returns at once, so neither the settings nor the painter's
			// transform are touched.
			if (mProp.size() == 0) return; //to avoid parsing exception 
			// Each setting is applied only when its key is present, so missing keys keep their
			// current values. A malformed number throws NumberFormatException and leaves later
			// settings unapplied.
			if( (valueStr = mProp.getString("beldetia.double.scale")) != null) setScale(new Double(valueStr).doubleValue());
			if( (valueStr = mProp.getString("beldetia.double.stickdst")) != null) setStickdst(new Double(valueStr).doubleValue());
			if( (valueStr = mProp.getString("beldetia.double.mergedst")) != null) setMergedst(new Double(valueStr).doubleValue());
			if( (valueStr = mProp.getString("beldetia.int.reactionsupport")) != null) 
                setReactionSupport((new Integer(valueStr).intValue() & 1) != 0);
		
			readCommonProperties(mProp);

			// A new transform is created even when no stored transform is present, and it is
			// installed on the painter at the end either way.
			CTransform3D rTrans = new CTransform3D();
			double[][] matrix = new double[4][4];
			if( (valueStr = mProp.getString("beldetia.string.ctransform3d")) != null){

				// Each newline-separated line of the stored text becomes one matrix row.
				StringTokenizer firstTokens = new StringTokenizer(valueStr, "\n");

				int matrixIndex = 0;
				while (firstTokens.hasMoreTokens())
				{
					String line = firstTokens.nextToken();

					// Only the text between the last '[' and the first ']' of a line is kept. For
					// example, "[1.0, 0.0, 0.0, 0.0]" leaves "1.0, 0.0, 0.0, 0.0".
					int lineFrom 	= line.lastIndexOf('[') + 1;
					int lineTo		= line.indexOf(']');
					line = line.substring(lineFrom, lineTo);
					int matrixColumnIndex = 0;

					// Commas and spaces both act as separators, so that row gives the four numbers
					// 1.0, 0.0, 0.0 and 0.0, which fill columns 0 to 3.
					StringTokenizer secondTokens = new StringTokenizer(line, ", ");
					while (secondTokens.hasMoreTokens())
					{
						matrix[matrixIndex][matrixColumnIndex] = new Double(secondTokens.nextToken()).doubleValue();
						matrixColumnIndex++;
					}
					matrixIndex++;
				}

				// The 4x4 array is copied into the transform's sixteen fields; any cell the text
				// did not fill stays 0.
				rTrans.m00 = matrix[0][0]; rTrans.m01 = matrix[0][1]; rTrans.m02 = matrix[0][2]; rTrans.m03 = matrix[0][3];
				rTrans.m10 = matrix[1][0]; rTrans.m11 = matrix[1][1]; rTrans.m12 = matrix[1][2]; rTrans.m13 = matrix[1][3];
				rTrans.m20 = matrix[2][0]; rTrans.m21 = matrix[2][1]; rTrans.m22 = matrix[2][2]; rTrans.m23 = matrix[2][3];
				rTrans.m30 = matrix[3][0]; rTrans.m31 = matrix[3][1]; rTrans.m32 = matrix[3][2]; rTrans.m33 = matrix[3][3];
			}
			// Applied to the canvas painter after all other settings.
			getSketchPanel().getCanvas().getPainter().setRTransform(rTrans);
	}
	

    private void readCommonProperties(MPropertyContainer mProp) {
        String valueStr;
        // Colour, arrow, scheme, rendering and navigation variants are written to the
        // UserSettings, while the current values go through the pane or the panel.
        UserSettings prop = getUserSettings();

        // Decodes the same bit layout as writeCommonProperties. For example, a stored 5 turns
        // popup menus and atom symbols on and every other flag off.
        if( (valueStr = mProp.getString("beldetia.int.flags")) != null) {
            setPopupMenusEnabled((new Integer(valueStr).intValue() & 1) != 0); 
            setSetColoringEnabled((new Integer(valueStr).intValue() & 2) != 0);
            setAtomSymbolsVisible((new Integer(valueStr).intValue() & 4) != 0);
            setAtomNumbersVisible((new Integer(valueStr).intValue() & 8) != 0);
            setAtomMappingVisible((new Integer(valueStr).intValue() & 16) != 0);
            setGrinvVisible((new Integer(valueStr).intValue() & 32) != 0);
            setExplicitH((new Integer(valueStr).intValue() & 64) != 0);
            molPanel.setViewExplicitH((new Integer(valueStr).intValue() & 128) != 0);
            setEzVisible((new Integer(valueStr).intValue() & 256) != 0);
            setBondLengthVisible((new Integer(valueStr).intValue() & 512) != 0);
            molPanel.setBondDraggedAlong((new Integer(valueStr).intValue() & 1024) != 0);
            molPanel.setValenceErrorVisible((new Integer(valueStr).intValue() & 2048) != 0);
            molPanel.setReactionErrorVisible((new Integer(valueStr).intValue() & 4096) != 0);
        }
        if( (valueStr = mProp.getString("beldetia.int.background")) != null) 
            setBackground(new Color(new Integer(valueStr).intValue()));
        if( (valueStr = mProp.getString("beldetia.int.molbg")) != null) 
            molPanel.setMolbg(new Color(new Integer(valueStr).intValue()));
        if( (valueStr = mProp.getString("beldetia.int.sketchMolbg2d")) != null) 
            prop.setSketchMolbg2d(new Color(new Integer(valueStr).intValue()));
        if( (valueStr = mProp.getString("beldetia.int.sketchMolbg3d")) != null) 
            prop.setSketchMolbg3d(new Color(new Integer(valueStr).intValue()));
        if( (valueStr = mProp.getString("beldetia.int.viewMolbg2d")) != null) 
            prop.setViewMolbg2d(new Color(new Integer(valueStr).intValue()));
        if( (valueStr = mProp.getString("beldetia.int.viewMolbg3d")) != null) 
            prop.setViewMolbg3d(new Color(new Integer(valueStr).intValue()));
        if( (valueStr = mProp.getString("beldetia.int.cleanDim")) != null) 
            setCleanDim(new Integer(valueStr).intValue());
        if( (valueStr = mProp.getString("beldetia.short.dispQuality")) != null) 
            setDispQuality(new Short(valueStr).shortValue());
        // The stored value is used as an index into {0, 1, 2}, so 0, 1 and 2 map to themselves.
        if( (valueStr = mProp.getString("beldetia.short.chiralitySupport")) != null) {
            short v = new Short(valueStr).shortValue();
            int tc[] = new int[] {0, 1, 2};
            setChiralitySupport(tc[v]); 
        }
        if( (valueStr = mProp.getString("beldetia.long.invisibleSets")) != null) 
            setInvisibleSets(new Long(valueStr).longValue());
        if( (valueStr = mProp.getString("beldetia.double.atomsize")) != null) 
            setAtomsize(new Double(valueStr).doubleValue());
        if( (valueStr = mProp.getString("beldetia.double.bondSpacing")) != null) 
            setBondSpacing(new Double(valueStr).doubleValue());
        if( (valueStr = mProp.getString("beldetia.double.wireThickness")) != null) 
            setWireThickness(new Double(valueStr).doubleValue());
        if( (valueStr = mProp.getString("beldetia.double.stickThickness")) != null) 
            setStickThickness(new Double(valueStr).doubleValue());
        if( (valueStr = mProp.getString("beldetia.double.ballRadius")) != null) 
            setBallRadius(new Double(valueStr).doubleValue());
        if( (valueStr = mProp.getString("beldetia.double.sketchArrowHeadLength")) != null) 
            prop.setSketchArrowHeadLength(new Double(valueStr).doubleValue());
        if( (valueStr = mProp.getString("beldetia.double.sketchArrowHeadWidth")) != null) 
            prop.setSketchArrowHeadWidth(new Double(valueStr).doubleValue());
        if( (valueStr = mProp.getString("beldetia.double.sketchArrowTailLength")) != null) 
            prop.setSketchArrowTailLength(new Double(valueStr).doubleValue());
        if( (valueStr = mProp.getString("beldetia.double.sketchArrowTailWidth")) != null) 
            prop.setSketchArrowTailWidth(new Double(valueStr).doubleValue());
        if( (valueStr = mProp.getString("beldetia.string.colorScheme")) != null) 
            molPanel.setColorScheme(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.sketchColorScheme")) != null) 
            prop.setSketchColorScheme(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.viewColorScheme")) != null) 
            prop.setViewColorScheme(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.rendering")) != null) 
            molPanel.setRendering(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.sketchRendering2d")) != null) 
            prop.setSketchRendering2d(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.sketchRendering3d")) != null) 
            prop.setSketchRendering3d(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.viewRendering2d")) != null) 
            prop.setViewRendering2d(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.viewRendering3d")) != null) 
            prop.setViewRendering3d(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.navmode")) != null) 
            molPanel.setNavmode(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.viewNavmode2d")) != null) 
            prop.setViewNavmode2d(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.viewNavmode3d")) != null) 
            prop.setViewNavmode3d(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.downWedge")) != null) 
            setDownWedge(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.implicitH")) != null) 
            molPanel.setImplicitH(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.sketchImplicitH")) != null) 
            prop.setSketchImplicitH(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.viewImplicitH")) != null) 
            prop.setViewImplicitH(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.anyBond")) != null) 
            molPanel.setAnyBond(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.sketchAnyBond")) != null) 
            prop.setSketchAnyBond(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.viewAnyBond")) != null) 
            prop.setViewAnyBond(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.format")) != null) 
            setFormat(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.clean2dOpts")) != null) 
            prop.setClean2dOpts(valueStr);
        if( (valueStr = mProp.getString("beldetia.string.clean3dOpts")) != null) 
            prop.setClean3dOpts(valueStr);
    }

    /**
     * Returns the molecule in MRV format. Additionally to <code>getMol("mrv")</code> the returned
     * string contains the values of the main settings and the window size.
     * @return the molecule in MRV format.
     */
    public String getMrvWithSettings() {
        // Without a current molecule there is nothing to export, and null is returned.
        MDocument mdoc = getDocument();
        if(mdoc == null) return null;
        // Unlike mrvSerialize, the settings are written into the live document of the displayed
        // molecule, so they stay in its properties after the call.
        writeProperties(mdoc.properties());
        // The window size goes into a separate GUI property container attached to the document.
        mdoc.setGUIProperyContainer(getGUIProperties());
        return ((Molecule)mdoc.getMainMoleculeGraph()).toFormat("mrv");
    }

    /**
     * Initializes the molecule from a string that contains a molecule in MRV format. If the string contains
     * settings as well, they will also be initialized. Property values are reinitialized only
     * if they occur in the input string.
     */
    public void setMrvWithSettings(String mol) {
        if(mol == null) return;
        try {
            // getBytes uses the platform default charset to turn the string into bytes for the
            // importer.
            ByteArrayInputStream bais = new ByteArrayInputStream(mol.getBytes());
            MolImporter mimp = new MolImporter(bais, "mrv");
            // Reads a whole document, not just a molecule, so that its property container, which
            // holds the settings, is kept.
            MDocument mdoc = mimp.readDoc(null,null); //needs to setDocument to be able to readProperties
            MPropertyContainer pcont = mimp.getGlobalProperties();
            
            // The window size from the global properties is applied first, then the document is
            // displayed, and only then are the settings in the document's properties applied.
            setGUIProperties(pcont);
            setDocument(mdoc);
            readProperties(mdoc.properties());
        } catch(IOException ex) {
            // On an IOException only a message is printed; if the read itself failed, nothing in
            // the pane has changed yet.
            System.err.println("MRV import is failed.");
        }        
    }
    
    /**
     * Checks whether the close action is enabled.
     * @return <code>true</code> if the close action is enabled, <code>false</code> otherwise.
     */    
    public boolean isCloseEnabled() {
        return ((SketchPanel)molPanel).getCloseAction().isEnabled();       
    }
    
    /**
     * Enables or disables the close action.
     * @param enabled <code>true</code> if the close action should be enabled, <code>false</code> otherwise.
     */
    public void setCloseEnabled(boolean enabled) {
        ((SketchPanel)molPanel).getCloseAction().setEnabled(enabled);
    }

    /**
     * Records the top-level container's width and height as integer properties. When there is no
     * top-level container, the returned container is empty.
     */
    private MPropertyContainer getGUIProperties() {
        MPropertyContainer pc;
        pc = new MPropertyContainer();
        
        if(topLevelContainer != null) {
            Rectangle boundsRect = topLevelContainer.getBounds();
            MIntegerProp ww = new MIntegerProp((int)boundsRect.getWidth());
            MIntegerProp wh = new MIntegerProp((int)boundsRect.getHeight());

            pc.set("windowwidth", ww);
            pc.set("windowheight", wh);
        }
                
        return pc;
    }
    
    /**
     * Starts from this pane's own bounds and replaces the width or height with any stored value.
     * The resulting size is applied to the top-level container, not to the pane. Nothing happens
     * for a null or empty container, and a non-numeric value throws NumberFormatException.
     */
    private void setGUIProperties(MPropertyContainer pc) {
        String valueStr;
        if(pc != null && pc.size() > 0) {
            Rectangle boundsRect = this.getBounds();
            int width = (int)boundsRect.getWidth();
            int height = (int)boundsRect.getHeight();
           
            //get dimension values
            if( (valueStr = pc.getString("windowwidth")) != null) {
                width = Integer.parseInt(valueStr);
            }
            if( (valueStr = pc.getString("windowheight")) != null) {
                height = Integer.parseInt(valueStr);
            }            
            Dimension size = new Dimension(width, height);
            
            //set dimension values
            if(topLevelContainer != null) {
                topLevelContainer.setSize(size);
                // validate lays out the resized container again.
                topLevelContainer.validate();
            }
        }
    }    

    /**
     * Restores state of the last Change object from the history stack
     * for the current molecule.
     */
    public void undo() {
        ((SketchPanel)molPanel).undo(); 
    }

    /**
     * Does the last undo for the current molecule.
     */
    public void redo() {
        ((SketchPanel)molPanel).redo(); 
    }

    /**
     * Clear history containing all the undoable molecule changes.
     */    
    public void clearHistory() {
        ((SketchPanel)molPanel).clearHistory(); 
    }

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, so it can be called
     * from the static initializer, which cannot throw checked exceptions.
     */
    static Class classForName(String className)
    { 
      try
      {
           return Class.forName(className);
      }
      catch(ClassNotFoundException cnfex)
      {
         throw new NoClassDefFoundError(cnfex.getMessage());
      }
    }      
}
