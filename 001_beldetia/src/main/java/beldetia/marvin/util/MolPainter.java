package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * an agent responsible for molecular images.
 * It provides means of transforming, painting and sizing molecules and objects inside chemical structure documents.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
	private static final long serialVersionUID = 6671219186650256734L;

	public static final double DEFAULT_ATOM_SIZE = 0.4;

	private static final int ALIGN_LEFT = 0;
	private static final int ALIGN_CENTER = 1;

	private static String os = System.getProperty("os.name");

	private MolPainterCommon common;

	private MolImageSize imageSize = new MolImageSize(0, 0, 0);

	private double trax = 0, tray = 0;
	private boolean centralized = false;
	private boolean fixbounds;
	private double[] boundsXYRR = new double[4];
	private double mag0;

	private double atomSize = DEFAULT_ATOM_SIZE;
    
	private transient Font normalFont = null;
	private transient Font italicFont = null;
	private transient Font boldFont = null;
	private transient Font smallFont;
	private transient Font labelFont = null;
	private transient Font bigBoldFont = null;
	private transient FontMetrics normalFontMetrics = null;
	private transient FontMetrics italicFontMetrics = null;
	private transient FontMetrics boldFontMetrics = null;
	private transient FontMetrics smallFontMetrics = null;
	private transient FontMetrics labelFontMetrics = null;
	private transient FontMetrics bigBoldFontMetrics = null;

	private transient DPoint3[] screenCoords;
    
	private CTransform3D transformMatrix = new CTransform3D();
	private CTransform3D invTransform = new CTransform3D();

	private CTransform3D preTransform = new CTransform3D();
	private CTransform3D invPreTransform = new CTransform3D();
    
	private Point corner = new Point(0, 0);


	private Hashtable ringColors = new Hashtable();

	private int atomMinx;
	private int atomMiny;
	private boolean anyBondIsSolidLine = false;

	public MolPainter(MolPainterCommon common)
	{
		fixbounds = false;
		imageSize.scale = -1;
		// The -1 values never match a real scale, so the first setScale and the first
		// updateTransform always count as a change.
		mag0 = -1;

		this.common = common;
	}

	public MolPainter(MolPainterCommon common, double trax, double tray, double R0, double R1)
	{
		this(common);

		fixbounds = true;
		// The bounds must be in place before updateTransform, because the translation is built
		// from them.
		setBoundsXYRR(trax, tray, R0, R1);
		setScale(24);
		updateTransform();
	}

	public void resetMolPainter()
	{
		setScale(24);
		setIdentityTransform();
	}

	public void setCorner(Point p)
	{
		// All painter state is guarded by the shared common object, so painters sharing one common
		// exclude each other.
		synchronized (common) {
			corner.x = p.x;
			corner.y = p.y;
			updateTransform();
		}
	}
    
	public Point getCorner()
	{
		synchronized (common) {
			return new Point(corner.x, corner.y);
		}
	}

	public double getAtomSize()
	{
		synchronized (common) {
			return atomSize;
		}
	}

	public void setAtomSize(double atomSize)
	{
		synchronized (common) {
			this.atomSize = atomSize;
			// The text scale depends on the atom size, so the fonts are reset.
			resetFonts0();
		}
	}

	public double getLineThickness()
	{
		synchronized (common) {
			return getLineThickness(imageSize.scale/1.54,
						common.getWireThickness(), common.getStickThickness(), common.getDispopts());
		}
	}

	public int getLineThicknessAsInt()
	{
		int val = (int)Math.round(getLineThickness());
		// Rounding can give 0, for example for a thickness of 0.4, so the result is kept at 1 or
		// more.
		return val > 1 ? val: 1;
	}

	public static MolPainter createBondPainter()
	{
		MolPainterCommon common = new MolPainterCommon();
		MolPainter painter = new MolPainter(common, 0, 0, 0.8470000000000001, 0.385);
		painter.setScale(24);
		return painter;
	}

	private static double getLineThickness(double a, double b, double c, int various_draw_options)
	{
		// Option values at or below 0x20000 in the 0xe0000 field use the wire thickness; all
		// others use the stick thickness.
		double thickness = ((various_draw_options & 0xe0000) <= 0x20000) ? a * b : a * c;

		// lines thinner than one pixel get a polynomial correction when the 0x800000 option is set
		if( (thickness < 1.0) && (various_draw_options & 0x800000) != 0 ) {
			double antialias_factor = 0.85;

			// With the 0.85 factor this is (3.8 - 5.6t + 2.8t²)·t. For example, t = 0.5 gives
			// 0.85, t = 0.25 gives about 0.64, and t = 1 gives 1, so the curve meets the
			// uncorrected value at one pixel.
			thickness =  ( (8*antialias_factor-3) + (8-16*antialias_factor)*thickness + (8*antialias_factor-4)*thickness*thickness) * thickness;
		}
		return thickness;
	}

	/**
	 * returns the current scale
	 *
	 * @return the scaling factor
	 */
	public double getScale()
	{
		synchronized (common) {
			return mag0 * 1.54;
		}
	}

	/**
	 * sets the scaling factor to set the size of the drawn structures (in pixels)<br>
	 * average cc bond is 24 pixels wide on screen by default
	 *
	 * @param scale the scaling factor
	 */
	public void setScale(double scale)
	{
		synchronized (common) {
			// mag0 holds the scale divided by 1.54, and getScale multiplies it back. For example,
			// 24 is stored as about 15.58.
			double s = scale/1.54;
            
			if (mag0 != s) {
				mag0 = s;
                
				// The current centralized setting is applied again at the new scale.
				setCentralized( centralized );
				resetFonts0();
			}
		}
	}

	/**
	 * sets the scaling factor needed for the printer output
	 *
	 * @param scale the printer scaling factor
	 */
	public void setPrinterScale( double scale )
	{
		synchronized ( common ) {
			// Unlike setScale, the value goes into mag0 without division. setPrinterScale(10)
			// therefore makes getScale return 15.4.
			if ( mag0 != scale ) {
				mag0 = scale;
                
				setCentralized( centralized );
				resetFonts0();
			}
		}
	}

	/**
	 * returns the scaling necessary to TextGraphics
	 *
	 * @return the scale of the texts at drawing
	 */
	private double getTextScale()
	{
		// With the defaults (atom size 0.4, scale 24) this is 0.4·24/12 = 0.8.
		return TextGraphics.JAVA12_TEXT_SCALING ? atomSize*imageSize.scale/12 : 1;
	}

	/**
	 * transforms the screen coordinates into the molecule's coordinates
	 *
	 * @param x screen x coordinate
	 * @param y screen y coordinate
	 * @return the coordinates of the molecule (in 3D)
	 */
	public DPoint3 calcMolP(int x, int y)
	{
		DPoint3 point = new DPoint3(x,y,0);
		synchronized (common) {
			invTransform.transform(point);
		}
		return point;
	}

	/**
	 * transforms the molecule's coordinates into screen coordinates
	 *
	 * @param p the molecule's coordinates; it will contain the screen coordinates after calling this method
	 */
	public void calcGP(DPoint3 p)
	{
		synchronized (common) {
			transformMatrix.transform(p);
		}
	}

	/**
	 * transforms the 3 coordinates into screen coordinates
	 *
	 * @param x molecule's first axis coordinate
	 * @param y molecule's second axis coordinate
	 * @param z molecule's third axis coordinate
	 * @return the point of the screen coordinates
	 */
	public Point calcGP(double x, double y, double z)
	{
		DPoint3 point = new DPoint3(x,y,z);
		calcGP(point);
		return new Point((int)Math.round(point.x), (int)Math.round(point.y));
	}

	/**
	 * applies a transformation on top of the current auxiliary transformation
	 *
	 * @param t the transformation matrix (it is multiplied by the current auxiliary matrix in place)
	 * @param rescale if this is true, then the scaling of the resulting matrix is moved into the painter's scale
	 * and the stored matrix will contain only the rotation and translation
	 */
	public void transform(CTransform3D t, boolean rescale)
	{
		synchronized (common) {
			// The caller's matrix is overwritten with the product before it is stored.
			t.mul(preTransform);
			setRTransform(t, rescale);
		}
	}

	/**
	 * returns the actual transformation matrix
	 *
	 * @return the transformation matrix
	 */
	public CTransform3D getTransformMatrix()
	{
		// These getters return live internal matrices without locking. Changes made through them
		// do not update the inverse or combined matrices until a setter recomputes them.
		return transformMatrix;
	}

	/**
	 * returns an auxiliary translation matrix
	 *
	 * @return an auxiliary translation matrix
	 */
	public CTransform3D getRTransform()
	{
		return getRTransform(null);
	}

	/**
	 * returns an auxiliary inverse translation matrix
	 *
	 * @return an auxiliary translation matrix
	 */
	public CTransform3D getInvRTransform()
	{
		return getInvRTransform(null);
	}

	/**
	 * returns a reference to the internal auxiliary translation matrix
	 *
	 * @return reference to the transformation matrix
	 */
	public CTransform3D getRTransformRef()
	{
		return preTransform;
	}

	/**
	 * returns a reference to the internal auxiliary inverse translation matrix
	 *
	 * @return reference to the transformation matrix
	 */
	public CTransform3D getInvRTransformRef()
	{
		return invPreTransform;
	}

	/**
	 * copies the auxiliary translation matrix to a parameter or creates a new matrix if the parameters value is null
	 *
	 * @param t the auxiliary translation matrix gets copied to this or if it is null then a new matrix is created
	 * @return the copy of the matrix or the reference to the new matrix
	 */
	public CTransform3D getRTransform(CTransform3D t)
	{
		if (t == null) t = new CTransform3D();
		synchronized(common) {
			t.set(preTransform);
		}
		return t;
	}

	/**
	 * copies the auxiliary inverse translation matrix to a parameter or creates a new matrix if the parameters value is null
	 *
	 * @param t the auxiliary inverse translation matrix gets copied to this or if it is null then a new matrix is created
	 * @return the copy of the matrix or the reference to the new matrix
	 */
	public CTransform3D getInvRTransform(CTransform3D t)
	{
		if (t == null) t = new CTransform3D();
		synchronized(common) {
			t.set(invPreTransform);
		}
		return t;
	}

	/**
	 * sets an identity matrix to the auxiliary transform matrices and calls updateTransform()
	 */
	public void setIdentityTransform()
	{
		synchronized (common) {
			preTransform.setIdentity();
			invPreTransform.setIdentity();
			updateTransform();
		}
	}

	/**
	 * sets the transform matrix to the specified one<br>
	 * the painter's scale is left unchanged
	 *
	 * @param t the transform matrix
	 */
	public void setRTransform(CTransform3D t)
	{
		setRTransform(t, false);
	}

	/**
	 * sets the transform matrix to the specified one<br>
	 * after the call, the specified transform matrix remains untouched
	 *
	 * @param t the transform matrix
	 * @param rescale if this is true then the scaling of t is multiplied into the painter's scale and the stored matrix is rescaled to 1x
	 */
	private void setRTransform(CTransform3D t, boolean rescale)
	{
		synchronized (common) {
			preTransform.set(t);
			double s = 1;
    
			if (rescale) {
				s = t.getScale();
				preTransform.setScale(1);
				// The translation is divided by the scale that moves into mag0, so the combined
				// matrix stays the same. For example, s = 2 and m03 = 10 stores 5 here while mag0
				// doubles, and their product is unchanged.
				preTransform.m03 /= s;
				preTransform.m13 /= s;
				preTransform.m23 /= s;
			}
    
			// The inverse is taken after rescaling, so it matches the stored matrix and not the
			// argument.
			invPreTransform.set(preTransform);
			invPreTransform.invert();
    
			// mag0 is changed directly rather than through setScale, so neither setCentralized nor
			// resetFonts0 runs here. updateTransform below resets the fonts only if the derived
			// image scale changes.
			if (rescale) mag0 *= s;
    
			updateTransform();
		}
	}

	/**
	 * sets the auxiliary transform matrix to the value taken from the given MDocument <br>
	 * if it has no such property then nothing is changed
	 *
	 * @param doc the document to take the viewEulerAngles from
	 */
	public void setRTransformFromDocument(MDocument doc)
	{
		MProp p = doc.properties().get("viewEulerAngles");
		if (p == null || !(p instanceof MDoubleArrayProp)) return;
		CTransform3D t = new CTransform3D();
		double[] a1 = ((MDoubleArrayProp)p).getDoubleArray();
		// The property array must hold at least three values.
		t.setEuler(a1[0],a1[1],a1[2]);
		setRTransform(t);
	}

	/**
	 * stores the auxiliary transform matrix values to the given MDocument <br>
	 * the property is set to null if the main molecule is not 3D or the rotation is negligible
	 *
	 * @param doc the document to put the viewEulerAngles into
	 */
	public void storeRTransformInDocument(MDocument doc)
	{
		double[] a1 = null;
		if ( doc.getMainMoleculeGraph().getDim() == 3 ) {
			double[] euler = getRTransform().getEuler();
			// The sum of squares must exceed 1e-18, so all three angles below about 1e-10 count as
			// no rotation. In that case, and for documents that are not 3D, the property is set to
			// null.
			if (euler[0]*euler[0]+euler[1]*euler[1]+euler[2]*euler[2] > 1e-18) a1 = euler;
		}
		doc.properties().setObject( "viewEulerAngles", a1 );
	}

	/**
	 * updates the transformation matrix and the scale of the molecule<br>
	 * the transformation matrix depends on the x and y components of the origin, the scale, and the standard sizing transformation
	 */
	private void updateTransform()
	{
		CTransform3D t = transformMatrix;
		t.setIdentity();

		double magx = mag0;
		double magy = mag0;

		t.m00 = magx;
		// The negative y factor flips the y axis, so larger molecule y is drawn higher on the
		// screen.
		t.m11 = -magy;
		t.m22 = magx;
		// A point at molecule x = boundsXYRR[0] - boundsXYRR[2] - trax lands at screen x =
		// -corner.x. A point at y = boundsXYRR[1] + boundsXYRR[3] + tray lands at screen y =
		// -corner.y.
		t.setTranslation((trax - (boundsXYRR[0] - boundsXYRR[2]))*magx - corner.x,
				 (tray + (boundsXYRR[1] + boundsXYRR[3]))*magy - corner.y, 0);

		// AUX
		t.mul(preTransform);

		double s = imageSize.scale;
		// always positive scale
		imageSize.scale = Math.abs( t.getScale() )*1.54;

		CTransform3D tinv = invTransform;

		tinv.set(t);
		tinv.invert();

		// resetFonts0 runs only when the derived scale actually changed.
		if (s != imageSize.scale) resetFonts0();
	}

	/**
	 * paints the document<br>
	 * this method can process RgMoleculeGraphIface interfaces, where it paints the structure in monocolor<br>
	 * also the reactions are recognized and displayed, so the MoleculeGraph can be RxnMolecule instance too
	 *
	 * @param g the graphical context
	 * @param document the document to paint
	 * @param doc2 the document whose selectable objects are painted on top, may be null
	 * @throws SecurityException
	 */
	public void paintDocument( Graphics g, MDocument document, MDocument doc2 ) throws SecurityException
	{
		synchronized (common) {
			Font settingsFont = g.getFont();
        
			int dispopts = common.getDispopts();
			int spaceMode  = dispopts & 0xe0000;
			int nv_experimental = dispopts & 0x4000000;
			// The incipient bonds are passed to both countObjects and fillObjectArray. The count
			// returned by the fill is the number of entries actually used.
			Vector incipientBondList = findIncipientBonds(document);
	    
			if (spaceMode == 0x60000 || spaceMode == 0x80000) common.spacefill(imageSize.scale/1.54);
        
			LinePainter lp = new LinePainter(common, getLineThickness(), getLineThicknessAsInt());
	    
			// Any arrow added here is already in the document when the objects are counted below.
			fixRxnArrows(document);
	    
			int count = countObjects(document, incipientBondList);
			Object[] drawList = new Object[count];
			count = fillObjectArray(drawList, document, incipientBondList);
    
			MoleculeGraph mol = getMainMoleculeGraph(document);
    
			RgMoleculeGraphIface rgIface = null;
			MoleculeGraph uMol;
			MDocument doc;
			// The R-group root is painted only while bit 0x4000000 is clear. The document is then
			// taken from the root's parent molecule.
			if (mol instanceof RgMoleculeGraphIface && nv_experimental == 0) {
				uMol = ((RgMoleculeGraphIface)mol).getRootG();
				doc = ((MoleculeGraph)uMol.getParent()).getDocument();
			} else {
				uMol = mol.getGraphUnion();
				doc = document;
			}
	    
			if (mol instanceof RgMoleculeGraphIface) rgIface = (RgMoleculeGraphIface)mol;
    
			// The screen coordinates must be current before zsort and painting read them.
			recalcScreenCoords(uMol);
    
			// The fonts are transient and start out null, so they are created from the first
			// Graphics used for painting.
			if (normalFont == null) initFonts(g);
    
			boolean is3D = getDim(mol, dispopts) == 3;
    
			// The draw list is depth-sorted only for 3D display.
			if (is3D) common.zsort(uMol, screenCoords, count, drawList, transformMatrix);
    
			boolean[][] showChiralLabel = createShowChiral(rgIface);
    
			synchronized (g) {
				paintObjects( g, lp, count, drawList, uMol, mol, rgIface, showChiralLabel, is3D, doc, null );
			}
    

			// adds focus highlights

			int doc2count = (doc2 != null) ? doc2.getObjectCount() : 0;
    
			Color atomHighLightColor = common.getSelectionColor();
			int myDrawOptions = ( common.getDispQuality() > 0 ? 1 : 0 );
    
			for( int i=0; i<doc2count; i++ )
			{
				MObject object = doc2.getObject( i );

				if( !object.isInternalSelectable() || object instanceof MChemicalStruct ||
				     	object instanceof MMoleculeMovie )
				{
					continue;
				}

				// bit 2 marks the focused object
				myDrawOptions &= ~2;

				if( document.getFocus() == object ) {
					myDrawOptions |= 2;
				}

				object.paint( g, transformMatrix, myDrawOptions, atomHighLightColor, common.getSelectionColor(),
					( object instanceof MTextBox ) ? common.getTextBoxColor() : common.getAtomHighlightColor() );
			}
	
			// The caller's font is restored after painting.
			g.setFont( settingsFont );
		}
	}


	private void fixRxnArrows( MDocument document )
	{
		MoleculeGraph main = document.getMainMoleculeGraph();
		MoleculeGraph mol = (main instanceof RgMolecule) ? ((RgMolecule)main).getRoot() : main;
    
		if ( mol instanceof RxnMolecule ) {
			RxnMolecule rxnMol = (RxnMolecule)mol;
			MPolyline arrow = (MPolyline)rxnMol.getItsArrow();
			// If the reaction has no arrow, one is created before it is added to the document.
			if (arrow == null) {
				rxnMol.setReactionArrow();
				arrow = (MPolyline)rxnMol.getItsArrow();
			}
			if ( !document.contains(arrow) ) {
				document.addObject(arrow);
				boolean fixed = false;
				for ( int i = 0; i < document.getObjectCount() && !fixed; i++ ) {
					MObject obj = document.getObject(i);
					if ( obj instanceof MChemicalStruct ) {
						MoleculeGraph mol0 = ((MChemicalStruct)obj).getMoleculeGraph();
						if ( mol0 instanceof RgMolecule ) mol0 = ((RgMolecule)mol0).getRoot();
						if ( mol0 instanceof RxnMolecule && ((RxnMolecule)mol0).getItsArrow() == arrow ) {
							// The arrow is placed right after the structure that owns it. The loop
							// stops at the first such structure; if none matches, the arrow stays
							// where addObject put it.
							document.moveObject(arrow, i + 1);
							fixed = true;
						}
					}
				}
			}
		}
	}

	/**
	 * returns the last non-empty molecule of the document's structure and movie objects,
	 * or the first one found if all are empty
	 *
	 * @param document the document
	 * @return the main molecule, or null if the document has none
	 */
	private static MoleculeGraph getMainMoleculeGraph( MDocument document )
	{
		int count = document.getObjectCount();
		MoleculeGraph ret = null;
    
		for( int i = 0; i < count; i++ ) {
			MObject obj = document.getObject(i);

			if ( obj instanceof MChemicalStruct ) {
				MoleculeGraph mol = (((MChemicalStruct)obj).getMoleculeGraph());
				// A later non-empty molecule replaces the earlier choice. An empty one is kept
				// only if nothing else is found, and the result is null for a document with no
				// structures or movies.
				if( ret == null || !mol.isEmpty() ) ret = mol;
			} else if ( obj instanceof MMoleculeMovie ) {
				MoleculeGraph mol = (((MMoleculeMovie)obj).getCurrentMolecule());
				if( ret == null || !mol.isEmpty() ) ret = mol;
			}
		}
    
		return ret;
	}

	/**
	 * paints the molecule<br>
	 * this method can process RgMoleculeGraphIface interfaces, where it paints the structure in monocolor<br>
	 * also the reactions are recognized and displayed, so the MoleculeGraph can be RxnMolecule instance too
	 *
	 * @param g the graphical context
	 * @param graph the molecule
	 * @throws SecurityException
	 */
	public void paintMolecule(Graphics g, MoleculeGraph graph) throws SecurityException
	{
		synchronized (common) {
			Font settingsFont = g.getFont();
			MDocument doc;
        
			int dispopts = common.getDispopts();
			int spaceMode  = dispopts & 0xe0000;
			MoleculeGraph mol;
			if (graph instanceof RgMoleculeGraphIface && (dispopts & 0x4000000) == 0) {
				mol = ((RgMoleculeGraphIface)graph).getRootG();
				doc = ((MoleculeGraph)mol.getParent()).getDocument();
			} else {
				mol = graph.getGraphUnion();
				doc = graph.getDocument();
			}
			RgMoleculeGraphIface rgIface = null;
			if (graph instanceof RgMoleculeGraphIface) rgIface = (RgMoleculeGraphIface)graph;
			int count = countObjects(graph, null);
			Object[] drawList = new Object[count];
			count = fillObjectArray(drawList, graph, null, 0);
    
			if (spaceMode == 0x60000 || spaceMode == 0x80000) common.spacefill(imageSize.scale/1.54);
        
			LinePainter lp = new LinePainter(common, getLineThickness(), getLineThicknessAsInt());
    
			recalcScreenCoords(mol);
    
			if (normalFont == null) initFonts(g);
    
			boolean is3D = getDim(graph, dispopts) == 3;
    
			if (is3D) common.zsort(mol, screenCoords, count, drawList, transformMatrix);
        
			boolean[][] showChiralLabel = createShowChiral(rgIface);
			// These labels are painted before the draw list, so the objects are drawn over them.
			// paintDocument does not paint them.
			paintRgSgRxn(g, lp, graph);
    
			synchronized (g) {
				paintObjects( g, lp, count, drawList, mol, graph, rgIface, showChiralLabel, is3D, doc, null );
			}

			g.setFont(settingsFont);
		}
	}

	/**
	 * paints the R-group labels, the absolute stereo labels, the reaction, the S-group brackets
	 * and the registry number lines of the molecule
	 *
	 * @param g the graphical context
	 * @param lp the line painter
	 * @param graph the molecule
	 * @throws SecurityException
	 */
	private void paintRgSgRxn(Graphics g, LinePainter lp, MoleculeGraph graph) throws SecurityException
	{
		synchronized (common) {
			int dispopts = common.getDispopts();
			int spaceMode = dispopts & 0xe0000;
			int nv_experimental = dispopts & 0x4000000;
			RxnMolecule rxnMol = null;
			if (graph instanceof RxnMolecule) {
				rxnMol = (RxnMolecule)graph;
			} else if (graph instanceof RgMoleculeGraphIface) {
				RgMoleculeGraphIface rgIface = (RgMoleculeGraphIface)graph;
				boolean[][] showChiralLabel = createShowChiral(rgIface);
				// Nothing is drawn here until the fonts have been initialised by a paint call.
				if (boldFont != null) {
					g.setFont(boldFont);
					g.setColor(common.getForeground());
					FontMetrics fm = boldFontMetrics;
					String absLabel = "Absolute";
					int labelWidth = fm.stringWidth(absLabel);
					MoleculeGraph[] mols = new Molecule[1];
					// The "Absolute" label requires a non-empty root, the abs-stereo flag, a
					// visible label and at least one atom with non-zero chirality. It is
					// right-aligned at the top of the root's bounds.
					if (!rgIface.getRootG().isEmpty() && rgIface.getRootG().isAbsStereo() && common.isAbsLabelVisible()) {
						mols[0] = rgIface.getRootG();
						int atomCount = mols[0].getAtomCount();
						boolean hasChiral = false;
						mols[0].getAtomArray();
						for (int j = 0; j < atomCount; j++) {
							if (mols[0].getChirality(j) != 0) hasChiral = true;
						}
						if (hasChiral) {
							Rectangle bounds = getBoundsFor(mols, imageSize.scale);
							TextGraphics.drawString(g, absLabel, bounds.x + bounds.width - labelWidth,
									bounds.y + fm.getHeight(), getTextScale());
						}
					}
					// R-group labels are drawn only while bit 0x4000000 is set, the same condition
					// createShowChiral uses, so the indices into showChiralLabel match.
					int n = nv_experimental == 0 ? 0 : rgIface.getRgroupCount();
					for (int i = 0; i < n; i++) {
						int minx = Integer.MAX_VALUE;
						int miny = Integer.MAX_VALUE;
						int maxy = Integer.MIN_VALUE;
						int l = rgIface.getRgroupMemberCount(i);
						for (int m = 0; m < l; m++) {
							mols[0] = rgIface.getRgroupMemberG(i, m);
							Rectangle bounds = getBoundsFor(mols, imageSize.scale);
							if (bounds.x < minx) minx = bounds.x;
							if (bounds.y < miny) miny = bounds.y;
							if (bounds.y + bounds.height > maxy) maxy = bounds.y + bounds.height;
							if (showChiralLabel[i][m] && common.isAbsLabelVisible()) {
								TextGraphics.drawString(g, absLabel, bounds.x + bounds.width - labelWidth,
										bounds.y + fm.getHeight(), getTextScale());
							}
						}
						// A group with no members leaves minx at MAX_VALUE, and its label is
						// skipped.
						if (minx != Integer.MAX_VALUE) {
							int rgroupId = rgIface.getRgroupId(i);
							String rLabel = rgroupId != 0 ? "R" + rgroupId + " = " : "R = ";
							labelWidth = fm.stringWidth(rLabel);
							// The label ends at the leftmost member and is vertically centred on
							// the members. For example, miny 100 and maxy 160 put the baseline at
							// 130 plus the descent.
							TextGraphics.drawString(g, rLabel, minx - labelWidth,
									(miny + maxy)/2 + fm.getDescent(), getTextScale());
						}
					}
				}
				MoleculeGraph root = rgIface.getRootG();
				if (root instanceof RxnMolecule) rxnMol = (RxnMolecule)root;
			}
			if (rxnMol != null) paintReaction(g, lp, spaceMode, rxnMol);
			if (graph instanceof Molecule) {
				Molecule molecule = (Molecule)graph;
				if (molecule.getSgroupCount() > 0) paintSgroupBrackets(g, molecule);
				String[] regnoLines = decodeRegno(molecule);
				if (regnoLines != null && normalFontMetrics != null) {
					int ascent = normalFontMetrics.getAscent();
					int height = normalFontMetrics.getHeight();
					g.setColor(common.getForeground());
					g.setFont(normalFont);
					for (int k = 0; k < regnoLines.length; k++) {
						// Registry number lines start at the top left, one font height apart.
						TextGraphics.drawString(g, regnoLines[k], 0.0, ascent + k*height, getTextScale());
					}
				}
			}
		}
	}

	/**
	 * creates a zero-filled 2d array that contains the flags whether a group must have the absolute stereo notification or not
	 *
	 * @param rgIface the molecule that may contain r-groups
	 * @return the array containing an element for each r-group and each element is an array for each member
	 */
	private boolean[][] createShowChiral(RgMoleculeGraphIface rgIface)
	{
		// A null interface gives null. A cleared 0x4000000 bit gives an empty array.
		if (rgIface == null) return null;
		int i, m;
		int n = (common.getDispopts() & 0x4000000) == 0 ? 0: rgIface.getRgroupCount();
    
		boolean[][] ret = new boolean[n][];
		for (i = 0; i < n; i++) {
			int minx = Integer.MAX_VALUE;
			int miny = Integer.MAX_VALUE;
			int maxx = Integer.MIN_VALUE;
    
			int j = 0;
			int l = rgIface.getRgroupMemberCount(i);
    
			ret[i] = new boolean[l];
    
			for (m = 0; m < l; m++) {
				int j1 = 0;
				MoleculeGraph mol = rgIface.getRgroupMemberG(i, m);
    
				ret[i][m] = false;

				if ( !mol.isAbsStereo() ) continue;
    
				j = mol.getAtomCount();
    
				// A member is flagged only if it is abs stereo and has at least one atom with
				// non-zero chirality.
				for (j1 = 0; j1 < j; j1++) if (mol.getChirality(j1) != 0) ret[i][m] = true;
			}
		}
		return ret;
	}
}
