/*
 * Converts between molecule coordinates and screen pixels, and paints chemical documents,
 * molecules, highlight feedback and multipage grids through AWT Graphics. updateTransform combines
 * the stored scale (mag0), the bounds box (boundsXYRR), the centering offsets and the scroll
 * corner with the auxiliary preTransform into transformMatrix and its inverse, and every
 * calcGP/calcMolP call goes through that pair. paintDocument and paintMolecule flatten their input
 * into one draw list of bonds, incipient bonds, atoms, molecule markers and other objects, refresh
 * screenCoords, and pass the list to paintObjects, which dispatches each entry to the bond, atom,
 * arrow or object painters. Fonts are built lazily by initFonts and dropped by resetFonts0 when
 * the effective scale or the atom size changes. Many public methods lock on the shared
 * MolPainterCommon.
 */
package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AromatiCalc;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.FontMaker;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.Shades;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * an agent responsible for molecular images.
 * It provides means of transforming, painting and sizing molecules and objects inside chemical structure documents.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
	private static final long serialVersionUID = 6671219186650256734L;

	/**
	 * Initial atomSize. It sets label size relative to the bond length: getTextScale gives
	 * 0.4·24/12 = 0.8 at scale 24 when the base fonts are scaled at draw time.
	 */
	public static final double DEFAULT_ATOM_SIZE = 0.4;

	private static final int ALIGN_LEFT = 0;
	private static final int ALIGN_CENTER = 1;

	/**
	 * Read once when the class loads; paintAtomLabel compares it with "Linux" to choose between
	 * two baseline offset formulas.
	 */
	private static String os = System.getProperty("os.name");

	/**
	 * Shared settings plus scratch buffers (string buffer, points, ring coordinates, attachment
	 * list). It is also the lock for the synchronized blocks, so painters that share one instance
	 * never run those blocks at the same time.
	 */
	private MolPainterCommon common;

	/**
	 * setScreen sets width and height. updateTransform recomputes scale as 1.54 times the absolute
	 * scale of the full matrix, so it includes any scaling inside preTransform; getScale reports
	 * mag0 only.
	 */
	private MolImageSize imageSize = new MolImageSize(0, 0, 0);

	/**
	 * Offsets in molecule units that updateTransform adds to the translation. Only setCentralized
	 * rewrites them, so with centering off they keep their last values.
	 */
	private double trax = 0, tray = 0;
	/**
	 * Remembered so that setScale, setPrinterScale, setScreen and the setBoundsFor methods can
	 * re-run the centering through setCentralized after they change the values it depends on.
	 */
	private boolean centralized = false;
	/**
	 * True only for painters built with explicit bounds. The Molecule and Molecule[] setBoundsFor
	 * overloads then leave boundsXYRR alone.
	 */
	private boolean fixbounds;
	/**
	 * Center x, center y, half width and half height of the image box, in the system before
	 * preTransform, as filled by calcBounds. Zero half sizes make areBoundsSet return false.
	 */
	private double[] boundsXYRR = new double[4];
	/**
	 * Pixels per molecule unit of the base mapping. setScale stores scale/1.54, so the default 24
	 * gives about 15.58. The constructor starts it at -1 so that the first setScale always differs
	 * and triggers centering and a font reset.
	 */
	private double mag0;

	private double atomSize = DEFAULT_ATOM_SIZE;
    
	/**
	 * Transient, so a deserialized painter starts with null fonts. The paint methods call
	 * initFonts whenever normalFont is null, and resetFonts0 nulls all six fonts and their metrics
	 * together.
	 */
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

	/**
	 * One screen point per atom of the painted graph, in the graph's atom order.
	 * recalcScreenCoords fills it. bondLine, paintAtom, getLabelVisibility and crossing read it by
	 * the graph's atom index, so it must be refreshed for the same graph before they run.
	 */
	private transient DPoint3[] screenCoords;
    
	/**
	 * transformMatrix maps molecule coordinates to screen pixels. updateTransform recomputes
	 * invTransform from it each time it runs, and calcMolP uses that inverse.
	 */
	private CTransform3D transformMatrix = new CTransform3D();
	private CTransform3D invTransform = new CTransform3D();

	/**
	 * Auxiliary rotation and scaling applied before the base mapping. setRTransform and
	 * setIdentityTransform update both matrices together and then call updateTransform, which
	 * keeps the two inverse to each other.
	 */
	private CTransform3D preTransform = new CTransform3D();
	private CTransform3D invPreTransform = new CTransform3D();
    
	/**
	 * Screen scroll offset that updateTransform subtracts from the translation. A corner of (10,
	 * 0) moves the whole picture 10 pixels left.
	 */
	private Point corner = new Point(0, 0);


	/**
	 * Maps the rounded pixel center of an aromatic ring to the color its circle was painted in, so
	 * the several bonds of one ring draw its circle once. paintObjects clears it before and after
	 * each pass.
	 */
	private Hashtable ringColors = new Hashtable();

	/**
	 * Smallest x and y of the atom points, balls and labels painted in the current paintObjects
	 * pass. Reset to Integer.MAX_VALUE at the start of each pass.
	 */
	private int atomMinx;
	private int atomMiny;
	/**
	 * setBondOptions sets this before bonds are painted. When true, bondLine draws bond type 0 as
	 * a plain single line instead of a dashed one.
	 */
	private boolean anyBondIsSolidLine = false;

	/**
	 * Both scale values start at -1, which marks the scale as unset. common must not be null,
	 * because the synchronized blocks in the setters lock on it.
	 */
	public MolPainter(MolPainterCommon common)
	{
		fixbounds = false;
		imageSize.scale = -1;
		mag0 = -1;

		this.common = common;
	}

	public MolPainter(MolPainterCommon common, double trax, double tray, double R0, double R1)
	{
		this(common);

		// Bounds passed here stay in boundsXYRR unless setBoundsXYRR or
		// setBoundsFor(MoleculeGraph[]) replaces them, since the other setBoundsFor overloads
		// check fixbounds. setScale(24) then sets mag0 to about 15.58 and already rebuilds the
		// matrix through setCentralized.
		fixbounds = true;
		setBoundsXYRR(trax, tray, R0, R1);
		setScale(24);
		updateTransform();
	}

	public void resetMolPainter()
	{
		// Restores the default 24-pixel bond scale and clears any auxiliary rotation; bounds,
		// corner and atom size stay as they are.
		setScale(24);
		setIdentityTransform();
	}

	public void setCorner(Point p)
	{
		synchronized (common) {
			// The coordinates are copied, so later changes to the caller's Point have no effect.
			// The matrix is rebuilt at once so calcGP reflects the new offset.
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
			// Fonts are derived from the atom size, so they are dropped here and rebuilt by
			// initFonts on the next paint.
			this.atomSize = atomSize;
			resetFonts0();
		}
	}

	public double getLineThickness()
	{
		synchronized (common) {
			// imageSize.scale/1.54 is pixels per molecule unit including preTransform scaling. At
			// scale 24 with a wire thickness of 0.1 this yields about 1.56 pixels when the helper
			// selects the wire multiplier.
			return getLineThickness(imageSize.scale/1.54,
						common.getWireThickness(), common.getStickThickness(), common.getDispopts());
		}
	}

	public int getLineThicknessAsInt()
	{
		// Rounds to the nearest pixel but never below 1, so 0.4 becomes 1 and 2.6 becomes 3.
		int val = (int)Math.round(getLineThickness());
		return val > 1 ? val: 1;
	}

	public static MolPainter createBondPainter()
	{
		// Builds a standalone painter with its own settings and a fixed box centered on the
		// origin, with half sizes 0.847 and 0.385 molecule units. The extra setScale(24) call
		// changes nothing, because the constructor already set that scale.
		MolPainterCommon common = new MolPainterCommon();
		MolPainter painter = new MolPainter(common, 0, 0, 0.8470000000000001, 0.385);
		painter.setScale(24);
		return painter;
	}

	/**
	 * a is pixels per molecule unit and b or c a thickness multiplier; the result is a line width
	 * in pixels.
	 */
	private static double getLineThickness(double a, double b, double c, int various_draw_options)
	{
		// The b multiplier is used when the 0xe0000 option bits are at most 0x20000; otherwise c
		// is used.
		double thickness = ((various_draw_options & 0xe0000) <= 0x20000) ? a * b : a * c;

		// lines thinner than one pixel get a polynomial correction when the 0x800000 option is set
		if( (thickness < 1.0) && (various_draw_options & 0x800000) != 0 ) {
			double antialias_factor = 0.85;

			// With the factor 0.85 the expression becomes (3.8 − 5.6t + 2.8t²)·t. It maps 1.0 to
			// 1.0, so widths stay continuous at one pixel, and maps 0.5 to 0.85, which thickens
			// thin lines.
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
			// Reports mag0 in setScale units. Scaling left inside preTransform by setRTransform
			// without rescale is not included, while zoom moved into mag0 by transform(t, true)
			// is.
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
			// Scale 24 stores mag0 as about 15.58. Nothing happens when the value is unchanged, so
			// there is no font reset.
			double s = scale/1.54;
            
			if (mag0 != s) {
				mag0 = s;
                
				// The centering offsets depend on mag0 and are recomputed here; setCentralized
				// also rebuilds the matrix. The fonts are dropped because their size follows the
				// scale.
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
			// The value is stored as mag0 directly, without the /1.54 that setScale applies, so
			// getScale afterwards returns scale·1.54.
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
		// With Java 2D text scaling, base fonts are drawn scaled by atomSize·scale/12, for example
		// 0.4·24/12 = 0.8. Otherwise initFonts has already built fonts at the needed size and the
		// factor is 1.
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
			// Screen z is taken as 0. The result is in molecule coordinates, with both the base
			// mapping and preTransform undone.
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
		// The double screen position is rounded to the nearest pixel, and the z component is
		// dropped.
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
			// The caller's matrix is overwritten with its product with preTransform. setRTransform
			// copies it, so later changes to t do not reach the painter.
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
		// Returns the live matrix. Changing it directly bypasses invTransform and the scale
		// bookkeeping that updateTransform performs.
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
		// Live reference. Changing it without changing invPreTransform leaves the pair
		// inconsistent and skips updateTransform.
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
		// Passing a matrix avoids an allocation. The copy is taken under the lock, so it cannot
		// see a half-updated matrix.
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
			// Resets only the auxiliary rotation and scaling. mag0 and the bounds stay, so the
			// picture returns to the unrotated view at the current zoom.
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
			// With rescale, the matrix scale moves into mag0. A matrix with scale 2 and
			// translation (4, 0, 0) is stored with scale 1 and translation (2, 0, 0), and mag0
			// doubles, so the combined mapping keeps its size.
			preTransform.set(t);
			double s = 1;
    
			if (rescale) {
				s = t.getScale();
				preTransform.setScale(1);
				preTransform.m03 /= s;
				preTransform.m13 /= s;
				preTransform.m23 /= s;
			}
    
			// The inverse is taken after the rescale, so both matrices describe the same stored
			// transform.
			invPreTransform.set(preTransform);
			invPreTransform.invert();
    
			// mag0 changes after the inverse is computed but before updateTransform, so the
			// rebuilt matrix already uses the new scale.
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
		// A missing or non-array property leaves the view untouched. Only the first three values
		// are read, as Euler angles.
		if (p == null || !(p instanceof MDoubleArrayProp)) return;
		CTransform3D t = new CTransform3D();
		double[] a1 = ((MDoubleArrayProp)p).getDoubleArray();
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
		// Angles are stored only for 3D main molecules. A sum of squares at or below 1e-18 (every
		// angle about 1e-9 or less) counts as no rotation, and null is written instead.
		if ( doc.getMainMoleculeGraph().getDim() == 3 ) {
			double[] euler = getRTransform().getEuler();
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
		// Base mapping: x and z are scaled by mag0 and y by −mag0, because screen y grows
		// downwards.
		t.setIdentity();

		double magx = mag0;
		double magy = mag0;

		t.m00 = magx;
		t.m11 = -magy;
		t.m22 = magx;
		// The translation puts the bounds' left edge (cx − rx) at screen x trax·mag0 − corner.x
		// and the top edge (cy + ry) at tray·mag0 − corner.y. With centering, width 400, mag0
		// 15.58 and rx 5, trax = 12.83 − 5 = 7.83, so the left edge lands at 122 pixels and the
		// right edge at 278, centered on 200.
		t.setTranslation((trax - (boundsXYRR[0] - boundsXYRR[2]))*magx - corner.x,
				 (tray + (boundsXYRR[1] + boundsXYRR[3]))*magy - corner.y, 0);

		// AUX
		t.mul(preTransform);

		// The previous effective scale is kept so fonts are dropped only when the new combined
		// matrix actually changes it. The absolute value keeps it positive for mirrored matrices.
		double s = imageSize.scale;
		// always positive scale
		imageSize.scale = Math.abs( t.getScale() )*1.54;

		CTransform3D tinv = invTransform;

		tinv.set(t);
		tinv.invert();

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
		// The order of steps matters. The reaction arrow is fixed before counting so it is counted
		// and listed. Counting gives an upper bound that sizes the array, and filling returns the
		// real length after hidden sets are skipped. Screen coordinates are refreshed before
		// anything is painted.
		synchronized (common) {
			Font settingsFont = g.getFont();
        
			int dispopts = common.getDispopts();
			// Bits 0xe0000 select the rendering mode. For 0x60000 and 0x80000, common.spacefill
			// first receives the pixels-per-unit value.
			int spaceMode  = dispopts & 0xe0000;
			int nv_experimental = dispopts & 0x4000000;
			// Null when no electron flow refers to an atom pair. The vector is consumed: filling
			// removes each pair once it is placed after its molecule.
			Vector incipientBondList = findIncipientBonds(document);
	    
			if (spaceMode == 0x60000 || spaceMode == 0x80000) common.spacefill(imageSize.scale/1.54);
        
			LinePainter lp = new LinePainter(common, getLineThickness(), getLineThicknessAsInt());
	    
			fixRxnArrows(document);
	    
			// Counting ignores set visibility, so count can exceed what fillObjectArray writes.
			// Only the returned length is used afterwards.
			int count = countObjects(document, incipientBondList);
			Object[] drawList = new Object[count];
			count = fillObjectArray(drawList, document, incipientBondList);
    
			MoleculeGraph mol = getMainMoleculeGraph(document);
    
			RgMoleculeGraphIface rgIface = null;
			MoleculeGraph uMol;
			MDocument doc;
			// With an R-group interface and the 0x4000000 bit clear, only the root graph is
			// painted and the document comes from the root's parent. Otherwise the graph union of
			// the main molecule is painted with this document.
			if (mol instanceof RgMoleculeGraphIface && nv_experimental == 0) {
				uMol = ((RgMoleculeGraphIface)mol).getRootG();
				doc = ((MoleculeGraph)uMol.getParent()).getDocument();
			} else {
				uMol = mol.getGraphUnion();
				doc = document;
			}
	    
			if (mol instanceof RgMoleculeGraphIface) rgIface = (RgMoleculeGraphIface)mol;
    
			// bondLine, paintAtom and crossing index screenCoords by uMol atom position, so this
			// must run on the same graph that is painted.
			recalcScreenCoords(uMol);
    
			if (normalFont == null) initFonts(g);
    
			// getDim also treats display options 0x38 equal to 24 as 3D, so a flat molecule can
			// take the depth-sorting path.
			boolean is3D = getDim(mol, dispopts) == 3;
    
			// Only in 3D is the draw list passed to common.zsort, together with the current screen
			// coordinates and matrix. In 2D the order built by fillObjectArray is kept.
			if (is3D) common.zsort(uMol, screenCoords, count, drawList, transformMatrix);
    
			// Null when the main molecule has no R-group interface, and an array with no rows when
			// the 0x4000000 bit is clear.
			boolean[][] showChiralLabel = createShowChiral(rgIface);
    
			synchronized (g) {
				paintObjects( g, lp, count, drawList, uMol, mol, rgIface, showChiralLabel, is3D, doc, null );
			}
    

			// adds focus highlights

			int doc2count = (doc2 != null) ? doc2.getObjectCount() : 0;
    
			Color atomHighLightColor = common.getSelectionColor();
			int myDrawOptions = ( common.getDispQuality() > 0 ? 1 : 0 );
    
			// Overlay pass. Objects of doc2 that are internally selectable, except structures and
			// movies, are repainted on top of the picture. Bit 1 of the options follows the
			// display quality.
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

				// The selection color is passed as both the foreground and the selection color.
				// The highlight is the text box color for text boxes and the atom highlight color
				// otherwise.
				object.paint( g, transformMatrix, myDrawOptions, atomHighLightColor, common.getSelectionColor(),
					( object instanceof MTextBox ) ? common.getTextBoxColor() : common.getAtomHighlightColor() );
			}
	
			// The caller's font is restored because label painting switches fonts on g.
			g.setFont( settingsFont );
		}
	}


	/**
	 * Makes sure the main reaction, also when wrapped in an RgMolecule, has an arrow that is an
	 * object of the document. A missing arrow is created first. An arrow absent from the document
	 * is added and moved to just after the structure whose reaction owns it, so it is listed and
	 * painted after that structure's entries. If no such structure exists, the arrow stays where
	 * addObject put it.
	 */
	private void fixRxnArrows( MDocument document )
	{
		MoleculeGraph main = document.getMainMoleculeGraph();
		MoleculeGraph mol = (main instanceof RgMolecule) ? ((RgMolecule)main).getRoot() : main;
    
		if ( mol instanceof RxnMolecule ) {
			RxnMolecule rxnMol = (RxnMolecule)mol;
			MPolyline arrow = (MPolyline)rxnMol.getItsArrow();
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
							// Index i + 1 places the arrow directly after the owning structure;
							// fixed stops the search at the first match.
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
				// Later non-empty molecules replace earlier ones. For structures A (empty), B
				// (non-empty) and C (empty) the result is B; an empty first one is kept only if
				// nothing non-empty follows.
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
				if (boldFont != null) {
					g.setFont(boldFont);
					g.setColor(common.getForeground());
					FontMetrics fm = boldFontMetrics;
					String absLabel = "Absolute";
					int labelWidth = fm.stringWidth(absLabel);
					MoleculeGraph[] mols = new Molecule[1];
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
						if (minx != Integer.MAX_VALUE) {
							int rgroupId = rgIface.getRgroupId(i);
							String rLabel = rgroupId != 0 ? "R" + rgroupId + " = " : "R = ";
							int rLabelWidth = fm.stringWidth(rLabel);
							TextGraphics.drawString(g, rLabel, minx - rLabelWidth,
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
    
				for (j1 = 0; j1 < j; j1++) if (mol.getChirality(j1) != 0) ret[i][m] = true;
			}
		}
		return ret;
	}

    private int fillObjectArray(Object[] array, MDocument doc,
                                Vector bonds) {
        int index = 0;
        int pos;

        for (int i = 0, o_cnt = doc.getObjectCount(); i < o_cnt; ++i) {
            MObject mol = doc.getObject(i);

            if (mol instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct) mol).getMoleculeGraph();

                pos = fillObjectArray(array, mg, bonds, index);

                array[pos++] = mg;
                index = pos;
            } else if (mol instanceof MMoleculeMovie) {
                Molecule m = ((MMoleculeMovie) mol).getCurrentMolecule();

                pos = fillObjectArray(array, m, bonds, index);

                array[pos++] = m;
                index = pos;
            } else {
                array[index++] = mol;
            }
        }

        if (bonds != null) {
            for (int i = 0; i < bonds.size(); ++i) {
                array[index++] = bonds.elementAt(i);
            }
        }

        return index;
    }

    private int fillObjectArray(Object[] array, MoleculeGraph mol, Vector bonds,
                                int index) {
        MoleculeGraph mg;

        int mode = common.getDispopts();
        int rgmode = mode & 0xe0000;

        if (mol instanceof RgMoleculeGraphIface &&
                (mode & 0x4000000) == 0) {
            mg = ((RgMoleculeGraphIface) mol).getRootG();
        } else {
            mg = mol.getGraphUnion();
        }

        // bonds are left out in this R-group display mode
        int b_cnt = rgmode == 524288 ? 0 : mg.getBondCount();

        for (int i = 0; i < b_cnt; ++i) {
            MolBond b = mg.getBond(i);

            int sn1 = b.getAtom1().getSetSeq();
            int sn2 = b.getAtom2().getSetSeq();

            if (common.isSetVisible(sn1) && common.isSetVisible(sn2)) {
                array[index++] = (mg.getEdge(i));
            }
        }

        Vector inc_bonds = findIncipientBondsInMol(bonds, mol);
        int i_cnt = (inc_bonds != null) ? inc_bonds.size() : 0;

        for (int i = i_cnt - 1; i >= 0; --i) {
            MolAtom[] atoms = (MolAtom[]) inc_bonds.elementAt(i);

            int sn1 = atoms[0].getSetSeq();
            int sn2 = atoms[1].getSetSeq();

            if (common.isSetVisible(sn1) && common.isSetVisible(sn2)) {
                array[index++] = atoms;
            }
        }

        int a_cnt = mg.getNodeCount();

        for (int i = 0; i < a_cnt; ++i) {
            MolAtom a = mg.getAtom(i);

            if (common.isSetVisible(a.getSetSeq())) {
                array[index++] = a;
            }
        }

        return index;
    }

    private int countObjects(MDocument doc, Vector bonds) {
        int count = (bonds != null) ? bonds.size() : 0;

        for (int i = 0, o_cnt = doc.getObjectCount(); i < o_cnt; ++i) {
            MObject mol = doc.getObject(i);

            if (mol instanceof MChemicalStruct) {
                count += countObjects(((MChemicalStruct) mol).getMoleculeGraph(),
                        null) + 1;
            } else if (mol instanceof MMoleculeMovie) {
                count += countObjects(((MMoleculeMovie) mol).getCurrentMolecule(),
                        null) + 1;
            } else {
                ++count;
            }
        }
        return count;
    }

    private int countObjects(MoleculeGraph mol, Vector bonds) {
        MoleculeGraph mg;

        int mode = common.getDispopts();
        int rgmode = mode & 0xe0000;

        if (mol instanceof RgMoleculeGraphIface &&
                (mode & 0x4000000) == 0) {
            mg = ((RgMoleculeGraphIface) mol).getRootG();
        } else {
            mg = mol.getGraphUnion();
        }

        return mg.getNodeCount() +
                (rgmode == 524288 ? 0 : mg.getBondCount()) +
                countIncipientBondsInMol(bonds, mol);
    }

    /**
     * Paints multipage rectangle.
     */
    public void paintMultipage(Graphics g, MDocument doc) {
        DPoint3 points1 = new DPoint3();
        DPoint3 points2 = new DPoint3();
        g.setColor(common.getMultipageColor());

        if (doc == null) {
            return;
        }

        PageSettings pageSettings = doc.getPageSettings();
        if (!pageSettings.isMultiPageEnabled()) {
            return;
        }

        for (int i = 0; i < (pageSettings.getColumnCount() + 1); i++) {
            // draw vertical lines
            points1.x = pageSettings.getUpperLeftPoint().x +
                    i * pageSettings.getWidth();
            points1.y = pageSettings.getUpperLeftPoint().y;
            points1.z = pageSettings.getUpperLeftPoint().z;
            points2.x = pageSettings.getUpperLeftPoint().x +
                    i * pageSettings.getWidth();
            points2.y = pageSettings.getUpperLeftPoint().y +
                    pageSettings.getHeight() * pageSettings.getRowCount();
            points2.z = pageSettings.getUpperLeftPoint().z;
            calcGP(points1);
            calcGP(points2);
            g.drawLine((int) Math.ceil(points1.x),
                    (int) Math.ceil(points1.y),
                    (int) Math.ceil(points2.x),
                    (int) Math.ceil(points2.y));
        }
        for (int j = 0; j < (pageSettings.getRowCount() + 1); j++) {
            // draw horizontal lines
            points1.x = pageSettings.getUpperLeftPoint().x;
            points1.y = pageSettings.getUpperLeftPoint().y +
                    j * pageSettings.getHeight();
            points1.z = pageSettings.getUpperLeftPoint().z;
            points2.x = pageSettings.getUpperLeftPoint().x +
                    pageSettings.getWidth() * pageSettings.getColumnCount();
            points2.y = pageSettings.getUpperLeftPoint().y +
                    j * pageSettings.getHeight();
            points2.z = pageSettings.getUpperLeftPoint().z;
            calcGP(points1);
            calcGP(points2);
            g.drawLine((int) Math.ceil(points1.x),
                    (int) Math.ceil(points1.y),
                    (int) Math.ceil(points2.x),
                    (int) Math.ceil(points2.y));
        }
        paintMargin(g, pageSettings);
        paintSelectedPage(g, doc);
    }


    /**
     * Paints margin rectangle.
     */
    private void paintMargin(Graphics g, PageSettings ps) {
        DPoint3 firstPoint = (DPoint3) ps.getUpperLeftPoint().clone();
        calcGP(firstPoint);
        DPoint3 point1 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 point2 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 point3 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 point4 = (DPoint3) ps.getUpperLeftPoint().clone();
        for (int i = 0; i < ps.getColumnCount(); i++) {
            for (int j = 0; j < ps.getRowCount(); j++) {
                point1.x = ps.getUpperLeftPoint().x + (i) * ps.getWidth() +
                        ps.getLeftMargin();
                point1.y = ps.getUpperLeftPoint().y + (j) * ps.getHeight() +
                        ps.getTopMargin();
                point2.x = ps.getUpperLeftPoint().x + (i + 1) * ps.getWidth() -
                        ps.getRightMargin();
                point2.y = ps.getUpperLeftPoint().y + (j) * ps.getHeight() +
                        ps.getTopMargin();
                point3.x = ps.getUpperLeftPoint().x + (i) * ps.getWidth() +
                        ps.getLeftMargin();
                point3.y = ps.getUpperLeftPoint().y + (j + 1) * ps.getHeight() -
                        ps.getBottomMargin();
                point4.x = ps.getUpperLeftPoint().x + (i + 1) * ps.getWidth() -
                        ps.getRightMargin();
                point4.y = ps.getUpperLeftPoint().y + (j + 1) * ps.getHeight() -
                        ps.getBottomMargin();

                point4.z = point3.z = point2.z = point1.z = ps.getUpperLeftPoint().z;

                calcGP(point1);
                calcGP(point2);
                calcGP(point3);
                calcGP(point4);

                g.setColor(common.getMultipageMarginColor());
                g.drawLine((int) Math.ceil(point1.x),
                        (int) Math.ceil(point1.y),
                        (int) Math.ceil(point2.x),
                        (int) Math.ceil(point2.y)
                );
                g.drawLine((int) Math.ceil(point2.x),
                        (int) Math.ceil(point2.y),
                        (int) Math.ceil(point4.x),
                        (int) Math.ceil(point4.y)
                );
                g.drawLine((int) Math.ceil(point1.x),
                        (int) Math.ceil(point1.y),
                        (int) Math.ceil(point3.x),
                        (int) Math.ceil(point3.y)
                );
                g.drawLine((int) Math.ceil(point3.x),
                        (int) Math.ceil(point3.y),
                        (int) Math.ceil(point4.x),
                        (int) Math.ceil(point4.y)
                );
            }
        }
    }

    /**
     * Paints selected page rectangle.
     */
    private void paintSelectedPage(Graphics g, MDocument doc) {
        DPoint3 points1 = new DPoint3();
        DPoint3 points2 = new DPoint3();

        PageSettings pageSettings = doc.getPageSettings();

        g.setColor(common.getMultipageSelectionColor());

        int selColumn = pageSettings.getSelectedPage() % pageSettings.getColumnCount();
        int selRow = pageSettings.getSelectedPage() / pageSettings.getColumnCount();

        /* NORTH */
        points1.x = pageSettings.getUpperLeftPoint().x +
                (selColumn) * pageSettings.getWidth();
        points1.y = pageSettings.getUpperLeftPoint().y +
                selRow * pageSettings.getHeight();

        points2.x = pageSettings.getUpperLeftPoint().x +
                (selColumn + 1) * pageSettings.getWidth();
        points2.y = pageSettings.getUpperLeftPoint().y +
                selRow * pageSettings.getHeight();

        points1.z = points2.z = pageSettings.getUpperLeftPoint().z;
        calcGP(points1);
        calcGP(points2);
        g.drawLine((int) Math.ceil(points1.x),
                (int) Math.ceil(points1.y),
                (int) Math.ceil(points2.x),
                (int) Math.ceil(points2.y));

        // ADJUST FOR BOLD LINE
        g.drawLine((int) Math.ceil(points1.x),
                (int) Math.ceil(points1.y) + 1,
                (int) Math.ceil(points2.x),
                (int) Math.ceil(points2.y) + 1);

        /* EAST */
        points1.x = pageSettings.getUpperLeftPoint().x +
                (selColumn + 1) * pageSettings.getWidth();
        points1.y = pageSettings.getUpperLeftPoint().y +
                selRow * pageSettings.getHeight();

        points2.x = pageSettings.getUpperLeftPoint().x +
                (selColumn + 1) * pageSettings.getWidth();
        points2.y = pageSettings.getUpperLeftPoint().y +
                (selRow + 1) * pageSettings.getHeight();

        points1.z = points2.z = pageSettings.getUpperLeftPoint().z;
        calcGP(points1);
        calcGP(points2);
        g.drawLine((int) Math.ceil(points1.x),
                (int) Math.ceil(points1.y),
                (int) Math.ceil(points2.x),
                (int) Math.ceil(points2.y));

        // ADJUST FOR BOLD LINE
        g.drawLine((int) Math.ceil(points1.x) - 1,
                (int) Math.ceil(points1.y),
                (int) Math.ceil(points2.x) - 1,
                (int) Math.ceil(points2.y));


        /* SOUTH */
        points1.x = pageSettings.getUpperLeftPoint().x +
                (selColumn + 1) * pageSettings.getWidth();
        points1.y = pageSettings.getUpperLeftPoint().y +
                (selRow + 1) * pageSettings.getHeight();

        points2.x = pageSettings.getUpperLeftPoint().x +
                (selColumn) * pageSettings.getWidth();
        points2.y = pageSettings.getUpperLeftPoint().y +
                (selRow + 1) * pageSettings.getHeight();

        points1.z = points2.z = pageSettings.getUpperLeftPoint().z;
        calcGP(points1);
        calcGP(points2);
        g.drawLine((int) Math.ceil(points1.x),
                (int) Math.ceil(points1.y),
                (int) Math.ceil(points2.x),
                (int) Math.ceil(points2.y));

        // ADJUST FOR BOLD LINE
        g.drawLine((int) Math.ceil(points1.x),
                (int) Math.ceil(points1.y) - 1,
                (int) Math.ceil(points2.x),
                (int) Math.ceil(points2.y) - 1);

        /* WEST */
        points1.x = pageSettings.getUpperLeftPoint().x +
                (selColumn) * pageSettings.getWidth();
        points1.y = pageSettings.getUpperLeftPoint().y +
                (selRow + 1) * pageSettings.getHeight();

        points2.x = pageSettings.getUpperLeftPoint().x +
                (selColumn) * pageSettings.getWidth();
        points2.y = pageSettings.getUpperLeftPoint().y +
                (selRow) * pageSettings.getHeight();

        points1.z = points2.z = pageSettings.getUpperLeftPoint().z;
        calcGP(points1);
        calcGP(points2);
        g.drawLine((int) Math.ceil(points1.x),
                (int) Math.ceil(points1.y),
                (int) Math.ceil(points2.x),
                (int) Math.ceil(points2.y));

        // ADJUST FOR BOLD LINE
        g.drawLine((int) Math.ceil(points1.x) + 1,
                (int) Math.ceil(points1.y),
                (int) Math.ceil(points2.x) + 1,
                (int) Math.ceil(points2.y));
    }


    /**
     * Paints Multipage Header line.
     */
    public void paintMultipageHeader(Graphics g, MDocument doc) {
        DPoint3 points1 = new DPoint3();
        DPoint3 points2 = new DPoint3();

        g.setColor(common.getMultipageColor());

        if (doc == null) {
            return;
        }

        PageSettings pageSettings = doc.getPageSettings();
        if (!pageSettings.isMultiPageEnabled()) {
            return;
        }

        /* save the font */
        Font oldfont = g.getFont();
        if (normalFont == null) {
            initFonts(g);
            if (normalFont == null) {
                return;
            }
        }

        g.setFont(normalFont);

        int n = pageSettings.getRowCount() * pageSettings.getColumnCount();
        for (int i = 0; i < pageSettings.getColumnCount(); i++) {
            for (int j = 0; j < pageSettings.getRowCount(); j++) {
                points1.x = pageSettings.getUpperLeftPoint().x +
                        i * pageSettings.getWidth();
                points1.y = pageSettings.getUpperLeftPoint().y +
                        j * pageSettings.getHeight();
                points1.z = pageSettings.getUpperLeftPoint().z;
                points2.x = pageSettings.getUpperLeftPoint().x +
                        (i + 1) * pageSettings.getWidth();
                points2.y = pageSettings.getUpperLeftPoint().y +
                        j * pageSettings.getHeight();
                points2.z = pageSettings.getUpperLeftPoint().z;

                calcGP(points1);
                calcGP(points2);

                String title = "";
                MoleculeGraph mg = doc.getMainMoleculeGraph();
                if (mg instanceof Molecule) {
                    title = "        " + ((Molecule) mg).getName();
                }
                TextGraphics.drawString(g, title,
                        (int) Math.ceil(points1.x),
                        (int) Math.ceil(points1.y + 2 * normalFontMetrics.getHeight()),
                        getTextScale());

                String text = "Page " +
                        Integer.toString(j * pageSettings.getColumnCount() + i + 1) +
                        " of " + Integer.toString(n) + "        ";
                TextGraphics.drawString(g, text,
                        (int) Math.ceil(points2.x -
                                normalFontMetrics.stringWidth(text)),
                        (int) Math.ceil(points2.y + 2 * normalFontMetrics.getHeight()),
                        getTextScale());
            }
        }
        /* restore font */
        g.setFont(oldfont);
    }

    /* ===> Helper methods <=== */

    /** Collects the atom pairs referenced by the electron flow arrows of the document. */
    private static Vector findIncipientBonds(MDocument doc) {
        Vector result = null;
        MObject mol;

        for (int i = 0, o_cnt = doc.getObjectCount(); i < o_cnt; ++i) {
            mol = doc.getObject(i);

            if (mol instanceof MEFlow) {
                MEFlow ef = (MEFlow) mol;
                Object molObject = ef.getMolObject(1);

                if (molObject != null &&
                        molObject instanceof MolAtom[]) {
                    if (result == null) {
                        result = new Vector();
                    }

                    result.addElement(molObject);
                }
            }
        }

        return result;
    }

    /** Counts the atom pairs whose first atom is in the given graph. */
    private static int countIncipientBondsInMol(Vector ib, MoleculeGraph mg) {
        int result = 0;
        MolAtom[] atoms;

        if (ib != null) {
            for (int i = 0, i_cnt = ib.size(); i < i_cnt; ++i) {
                atoms = (MolAtom[]) ib.elementAt(i);

                if (mg.contains(atoms[0])) {
                    ++result;
                }
            }
        }

        return result;
    }

    /**
     * Moves the atom pairs whose first atom is in the given graph from the
     * input vector to the returned one.
     */
    private static Vector findIncipientBondsInMol(Vector ib,
                                                  MoleculeGraph mg) {
        Vector result = null;
        MolAtom[] atoms;

        if (ib != null) {
            for (int i = 0; i < ib.size(); ++i) {
                atoms = (MolAtom[]) ib.elementAt(i);

                if (mg.contains(atoms[0])) {
                    if (result == null) {
                        result = new Vector();
                    }

                    result.addElement(atoms);

                    ib.removeElementAt(i--);
                }
            }
        }

        return result;
    }

    private static String[] decodeRegno(MoleculeGraph mol) {
        Molecule m = (mol instanceof Molecule) ? (Molecule) mol : null;
        String str = (m != null) ? m.getProperty("$REGNO") : null;

        if (str == null || str.length() <= 2) {
            return null;
        }

        char type = str.charAt(0);
        char code = str.charAt(1);

        if ((type == 'M' || type == 'R') && (code == 'I' || code == 'E')) {
            boolean isRxn = (type == 'R');

            if (!m.isEmpty() && m.isReaction() == isRxn) {
                return null;
            } else {
                String[] result = new String[2];
                result[0] = (code == 'I') ? "Internal" : "External";
                result[0] += isRxn ? " reaction" : " molecule";
                result[1] = "regno = " + str.substring(2);
                return result;
            }
        } else {
            String[] result = new String[2];
            result[0] = "Invalid regno:";
            result[1] = str;
            return result;
        }
    }

    /**
     * Recalculates screen coordinates of the graph union atoms.
     */
    public void recalcScreenCoords(MoleculeGraph mg) {
        mg = mg.getGraphUnion();

        int cnt = mg.getNodeCount();

        if (screenCoords == null || screenCoords.length != cnt) {
            screenCoords = new DPoint3[cnt];

            for (int i = 0; i < cnt; ++i) {
                calcGP(screenCoords[i] = new DPoint3());
            }
        }

        for (int i = 0; i < cnt; ++i) {
            DPoint3 pt3 = screenCoords[i];

            mg.getAtom(i).getLocation(pt3);
            calcGP(pt3);
        }
    }

    /**
     * Draws a ring around the two points: a half circle around each of them,
     * turned away from the other point.
     * @param imageRadius radius of the half circles, scaled by the image scale / 1.54
     */
    public void ringAround(DPoint3 a, DPoint3 b,
                           double imageRadius,
                           Graphics g) {
        common.setAntialiasing(g, true);
        a = (DPoint3) a.clone();
        b = (DPoint3) b.clone();
        calcGP(a);
        calcGP(b);

        double arcRadius = imageRadius * (imageSize.scale / 1.54);
        int diameter = (int) (2.0 * arcRadius + 0.5);

        // direction from a to b in degrees (screen y axis points downwards); 0 if the points coincide
        double dx = (b.x - a.x), dy = (b.y - a.y);
        double eps = 1.54e-12;
        int angle = 0;

        if ((dx * dx + dy * dy) > (eps * eps)) {
            angle = (int) (180.5 + Math.atan2(-dy, dx) * 180.0 / Math.PI) % 360;
        }

        g.drawArc((int) (a.x - arcRadius), (int) (a.y - arcRadius),
                diameter, diameter,
                angle - 90, 180);
        g.drawArc((int) (b.x - arcRadius), (int) (b.y - arcRadius),
                diameter, diameter,
                angle + 90, 180);
        common.setAntialiasing(g, false);
    }

    /**
     * Highlights an atom by drawing a circle around its location.
     * @param a the atom
     * @param radius circle radius, scaled by the image scale / 1.54
     */
    public void hilitAtom(MolAtom a, double radius, Graphics g) {
        hilitPoint(a.getLocation(), radius, g);
    }


    /**
     * Highlights a point by drawing a circle around it.
     * @param a the point; it is not modified
     * @param radius circle radius, scaled by the image scale / 1.54
     */
    public void hilitPoint(DPoint3 a, double radius, Graphics g) {
        common.setAntialiasing(g, true);
        hilitPoint0(new DPoint3(a), radius, g);
        common.setAntialiasing(g, false);
    }

    private void hilitPoint0(DPoint3 a, double radius, Graphics g) {
        g.setColor(common.getAtomHighlightColor());
        calcGP(a);
        double r = radius * (imageSize.scale / 1.54);
        int d = (int) (2.0 * r + 0.5);
        // Using x,y as top-left corner and width,height extent
        // as drawOval does.
        g.drawOval((int) (a.x - r), (int) (a.y - r), d, d);
    }

    /**
     * Highlights a specified bond of a molecule.
     * For s-group labels see <code>hilitSgroup</code>,
     * for metaobjects see <code>hilitObject</code>.
     *
     * @see #hilitSgroup
     * @see #hilitObject
     */
    public void hilitBond(MoleculeGraph molgraph, MolBond bond, double rr, Graphics pntr) {
        hilitAtomPair(bond.getAtom1(), bond.getAtom2(), rr, pntr);
        common.setAntialiasing(pntr, true);
        Object bonds[] = new Object[1];

        bonds[0] = bond;
        synchronized (common) {
            if (normalFont == null)
                initFonts(pntr);

            setBondOptions(molgraph);
            StringBuffer tmpStringBuffer = common.tmpStringBuffer;
            tmpStringBuffer.setLength(0);
            AtomLabeller AtomLabeller = new AtomLabeller(common);
            AtomLabeller.setMol(molgraph);
            paintBond(pntr, new LinePainter(common, getLineThickness(), getLineThicknessAsInt()), bonds, 0, molgraph.getGraphUnion(), AtomLabeller, tmpStringBuffer, molgraph.getDocument());
        }
        common.setAntialiasing(pntr, false);
    }

    /**
     * Highlights a pair of atoms.
     */
    public void hilitAtomPair(MolAtom atom1, MolAtom atom2, double rr, Graphics pntr) {
        common.setAntialiasing(pntr, true);
        pntr.setColor(common.getAtomHighlightColor());
        ringAround(atom1.getLocation(), atom2.getLocation(),
                rr, pntr);
        common.setAntialiasing(pntr, false);
    }

    /**
     * Highlights a metaobject in a molecule document.
     * Midpoints of the reaction arrow are not highlighted.
     */
    public void hilitObject(MDocument mdoc, MObject obj, Graphics g) {
        common.setAntialiasing(g, true);
        Color fgcol = obj.getColor();
        if (fgcol == null)
            fgcol = common.getForeground();
        int state = 0;
        if (common.getDispQuality() > 0)
            state |= 1;
        if (mdoc.getFocus() == obj)
            state |= 2;
        MoleculeGraph mg = mdoc.getMainMoleculeGraph();
        if (mg instanceof RgMolecule)
            mg = ((RgMolecule) mg).getRoot();
        if (!isReactionArrowPoint(mg, obj)) {
            obj.paint(g, transformMatrix, state, fgcol, common.getSelectionColor(),
                    obj instanceof MTextBox ?
                            common.getTextBoxColor() : common.getAtomHighlightColor());
        }
        else if (!(obj instanceof MMidPoint)) {
            obj.paint(g, transformMatrix, state, fgcol, common.getSelectionColor(), common.getAtomHighlightColor());
        }
        common.setAntialiasing(g, false);
    }


    private static boolean isReactionArrowPoint(MoleculeGraph mg, MObject obj) {
        boolean res = false;
        if (obj instanceof MPoint && mg instanceof RxnMolecule) {
            MPolyline arrow = (MPolyline) ((RxnMolecule) mg).getItsArrow();
            res = arrow != null && obj.isChildOf(arrow);
        }
        return res;
    }


    /**
     * Highlights the specified s-group: its brackets, its atoms
     * (if it has no child s-groups) and, for data s-groups, the data label.
     *
     * @see beldetia.struc.Sgroup
     * @see beldetia.struc.sgroup.DataSgroup
     */
    public void hilitSgroup(MoleculeGraph molgraph, Sgroup sgroup, Graphics pntr) {
        common.setAntialiasing(pntr, true);
        SelectionMolecule mol_eq = new SelectionMolecule();
        pntr.setColor(common.getAtomHighlightColor());
        paintSgroupBrackets(pntr, sgroup, molgraph, mol_eq, false);
        double double_r = 0.5 * getAtomSize();
        if (sgroup.getChildSgroupCount() == 0) {
            for (int i = 0; i < sgroup.getAtomCount(); ++i)
                hilitAtom(sgroup.getAtom(i), double_r, pntr);
        }
        if (sgroup instanceof DataSgroup)
            hilitDataSgroup((DataSgroup) sgroup, pntr, molgraph);
        common.setAntialiasing(pntr, false);
    }

    private void hilitDataSgroup(DataSgroup dsg, Graphics g, MoleculeGraph mol) {
        Rectangle r = getDataLabelBounds(dsg);
        if (dsg.isDataDetached()) {
            DPoint3 a = dsg.getAbsoluteXY();
            calcGP(a);
            g.drawRect((int) a.x + r.x, (int) a.y + r.y, r.width, r.height);
        } else {
            DPoint3 pnt = new DPoint3();
            pnt.z = 0;
            for (int i = 0; i < dsg.getAtomCount(); i++) {
                MolAtom at = dsg.getAtom(i);
                pnt.x = at.getX();
                pnt.y = at.getY();
                calcGP(pnt);
                g.drawRect((int) pnt.x + r.x, (int) pnt.y + r.y, r.width, r.height);
            }
        }

    }

    /**
     * Draws the move feedback square around a point.
     */
    public void movPic(DPoint3 p, double aoff, Graphics pntr) {
        common.setAntialiasing(pntr, true);
        DPoint3 p2 = (DPoint3) p.clone();
        calcGP(p2);
        double deltax = aoff * (imageSize.scale / 1.54), deltay = deltax;
        int ix = (int) (p2.x - deltax),
                iy = (int) (p2.y - deltay),
                iw = (int) (2 * deltax + 0.5),
                ih = (int) (2 * deltay + 0.5);
        pntr.setColor(common.getAtomHighlightColor());
        pntr.drawRect(ix, iy, iw, ih);
        common.setAntialiasing(pntr, false);
    }

    /**
     * Draws the feedback picture of a 2D rotation.
     *
     * @param aoff arms length
     */
    public void rot2dPic(DPoint3 p, double aoff, double angle, Graphics pntr) {
        DPoint3 p2 = (DPoint3) p.clone();
        calcGP(p2);
        rotPic(p2, aoff, angle, null, 6, true, pntr);
    }

    /**
     * Draws the feedback picture of a 3D rotation.
     *
     * @param aoff arms length
     * @param nx,  ny define the axis of the rotation.
     */
    public void rot3dPic(DPoint3 p, double aoff,
                         double nx,
                         double ny,
                         double angle, Graphics pntr) {
        DPoint3 p2 = (DPoint3) p.clone();
        calcGP(p2);
        CTransform3D trans = new CTransform3D();
        if (nx == 0 && ny == 0)
            nx = 1;
        trans.setRotation(-ny, nx, 0, 0.5 * Math.PI);
        trans.setRotationCenter(p2);
        rotPic(p2, aoff, angle, trans, 9, false, pntr);
    }

    private void rotPic(DPoint3 p, double aoff,
                        double angle, CTransform3D trans,
                        int nside, boolean from2d, Graphics pntr) {
        common.setAntialiasing(pntr, true);
        double deltax = aoff * (imageSize.scale / 1.54), deltay = deltax;
        double toff = deltax / 3;
        pntr.setColor(common.getAtomHighlightColor());
        LinePainter lip1 = new LinePainter(common, getLineThickness(), getLineThicknessAsInt());
        DPoint3 ao1[] = new DPoint3[from2d ? nside << 1 : nside],
                ao2[] = new DPoint3[from2d ? nside << 1 : nside];
        double zoff = deltax / 3;
        for (int i = 0; i < nside; i++) {
            double ang = angle + 2 * Math.PI * i / nside;
            double cosang = Math.cos(ang);
            double sinang = Math.sin(ang);

            int i2;
            if (from2d) {
                i2 = i << 1;
                ao1[i2] = new DPoint3(p.x + deltax * cosang,
                        p.y - deltay * sinang, p.z + zoff);
                ao2[i2] = new DPoint3(ao1[i2].x, ao1[i2].y, p.z - zoff);
                ao1[i2 + 1] = new DPoint3(p.x + (deltax + toff) * cosang,
                        p.y - (deltay + toff) * sinang,
                        p.z + zoff);

                ao2[i2 + 1] = new DPoint3(ao1[i2 + 1].x, ao1[i2 + 1].y, p.z - zoff);
            } else {
                ao1[i] = new DPoint3(p.x + deltax * cosang,
                        p.y - deltay * sinang, p.z + zoff);
                ao2[i] = new DPoint3(ao1[i].x, ao1[i].y, p.z - zoff);
            }
        }
        if (trans != null) {
            for (int i = 0; i < ao1.length; i++) {
                trans.transform(ao1[i]);
                trans.transform(ao2[i]);
            }
        }
        for (int i = 0; i < ao1.length; i++) {
            int ii = (i + 1) % ao1.length;
            if (ao1[i].z < p.z && ao1[ii].z < p.z)
                lip1.drawLine(pntr, ao1[i].x, ao1[i].y, 0,
                        ao1[ii].x, ao1[ii].y, 0, null, false);

            if (ao2[i].z < p.z && ao2[ii].z < p.z)
                lip1.drawLine(pntr, ao2[i].x, ao2[i].y, 0,
                        ao2[ii].x, ao2[ii].y, 0, null, false);
            if (ao1[i].z < p.z || ao2[ii].z < p.z)
                lip1.drawLine(pntr, ao1[i].x, ao1[i].y, 0,
                        ao2[i].x, ao2[i].y, 0, null, false);
        }
        common.setAntialiasing(pntr, false);
    }


    private static void gDrawLine(Graphics g, int x1, int y1, int x2, int y2) {
        try {
            g.drawLine(x1, y1, x2, y2);
        } catch (Throwable th) {
            System.err.println("Graphics.drawLine bug " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + th.getMessage());
        }
    }

    private static boolean isNaN(double d) {
        return d != d;
    }

    /**
     * Sets the current size of the image to be painted
     * and recentres the image if it is centralized.
     */
    public void setScreen(Dimension dim) {
        if (imageSize.width != dim.width || imageSize.height != dim.height) {
            imageSize.width = dim.width;
            imageSize.height = dim.height;
            setCentralized(centralized);
        }
    }

    /**
     * Get size of the image to paint.
     */
    public MolImageSize getImageSize() {
        return (MolImageSize) imageSize.clone();
    }


    /**
     * Returns true if the bounds of the image were specified.
     *
     * @see #getBounds
     */
    public boolean areBoundsSet() {
        synchronized (common) {
            return this.boundsXYRR != null && this.boundsXYRR[2] != 0 && this.boundsXYRR[3] != 0;
        }
    }

    /**
     * Get an upper bound to scaling based on the image bounds
     * versus the given dimensions.
     *
     * @return alpha such that the image scaled by alpha fits into maxsize.
     */
    public double maxScale(Dimension maxsize) {
        synchronized (common) {
            double alpha = maxsize.width / (2 * boundsXYRR[2]),
                    beta = maxsize.height / (2 * boundsXYRR[3]);
            return (alpha > beta ? beta : alpha) * 1.54;
        }
    }

    /**
     * Turns automatic centralizing the image in the image area on or off.
     *
     * @see #setBoundsFor
     */
    public void setCentralized(boolean centralized) {
        synchronized (common) {
            this.centralized = centralized;
            if (centralized) {
                trax = imageSize.width / (2 * mag0) - boundsXYRR[2];
                tray = imageSize.height / (2 * mag0) - boundsXYRR[3];
            }
            this.updateTransform();
        }
    }

    /**
     * @see #preCalcBounds(MoleculeGraph,boolean, boolean)
     */
    public double[] preCalcBounds(MoleculeGraph molgraph) {
        return preCalcBounds(molgraph, false, false);
    }

    /**
     * Calculates the bounds of the image of a molecule graph,
     * then transforms them back to the non-preTransformed coordinate system of molecules.
     *
     * @return (x, y, z of the first corner, x, y, z of the opposite corner)
     */
    private double[] preCalcBounds(MoleculeGraph molgraph, boolean repaintSQ, boolean isSelection) {
        double[] dest = new double[6];
        MoleculeGraph[] ag0 = new MoleculeGraph[1];
        ag0[0] = molgraph;
        calcBounds(common, ag0,
                atomSize,
                common.getBondSpacing(),
                repaintSQ, !isSelection,
                dest, preTransform,
                1 / Math.abs(preTransform.getScale()),
                imageSize
        );
        transformBounds(dest);
        return dest;
    }

    private void transformBounds(double[] arr) {
        DPoint3 dp1 = new DPoint3(arr[0] - arr[2], arr[1] + arr[3], 0),
                dp2 = new DPoint3(arr[0] + arr[2], arr[1] - arr[3], 0);

        invPreTransform.transform(dp1);
        arr[0] = dp1.x;
        arr[1] = dp1.y;
        arr[2] = dp1.z;
        invPreTransform.transform(dp2);
        arr[3] = dp2.x;
        arr[4] = dp2.y;
        arr[5] = dp2.z;
    }

    /**
     * Returns the boundaries of the drawing area.
     *
     * @return boundaries of this object as a normal <CODE>java.awt.Rectangle</CODE>
     */
    public Rectangle getBounds() {
        synchronized (common) {
            Point at = calcGP(boundsXYRR[0] - boundsXYRR[2], boundsXYRR[1] + boundsXYRR[3], 0);
            return new Rectangle(at.x, at.y, (int) (2 * boundsXYRR[2] * mag0 + 0.5),
                    (int) (2 * boundsXYRR[3] * mag0 + 0.5)
            );
        }
    }

    /**
     * Returns bounds of these molecule graphs, if they are painted having the given
     * image scaling value.
     *
     * @see #setScreen(Dimension)
     * @see #setBoundsFor(Molecule,boolean)
     */
    public Rectangle getBoundsFor(MoleculeGraph[] mols, double scale) {
        double[] bounds = new double[4];
        // A copy of the image size with the given scale is used.
        MolImageSize imgsize = new MolImageSize(imageSize);
        imgsize.scale = scale;
        calcBounds(common, mols,
                atomSize * Math.abs(transformMatrix.getScale()),
                common.getBondSpacing(),
                false, false,
                bounds, transformMatrix, 1.0, imgsize
        );
        return new Rectangle((int) Math.round(bounds[0] - bounds[2] - 1),
                (int) Math.round(bounds[1] - bounds[3] - 1),
                (int) (2 * bounds[2] + 0.5) + 1,
                (int) (2 * bounds[3] + 0.5) + 1
        );
    }

    /**
     * Returns bounds of the molecules of this mdoc, if they are painted having the given
     * image scaling value.
     *
     * @see #setScreen(Dimension)
     * @see #setBoundsFor(Molecule,boolean)
     */
    public Rectangle getBoundsFor(MDocument mdoc, double scale) {
        return getBoundsFor(mdoc.getAllMolecules(), scale);
    }

    /**
     * Returns the rectangle of a data s-group label relative to its anchor point.
     * In drawing the DataSgroup highlight frame, the anchor position should be added.
     */
    public Rectangle getDataLabelBounds(DataSgroup dsg) {
        // -------------------------------------------------- Collect lines
        int lineh = 2 * 8, above = lineh - 4, below = 3;
        if (normalFontMetrics != null) {
            lineh = normalFontMetrics.getHeight();
            above = normalFontMetrics.getAscent();
            below = normalFontMetrics.getDescent();
        }
        int ndraw,
                ifull = dsg.getDataLineCount(),
                ishow = dsg.getDisplayedLines();

        double lxr, rxr,
                tyr = 0 - above,
                byr = tyr;
        lxr = rxr = 0;

        if (ishow == 0 || ifull <= ishow)
            ndraw = ifull;
        else
            ndraw = ishow;
        for (int i = 0; i < ndraw; ++i) { // lines
            String lineto = dsg.getLineOnScreen(i);
            byr += lineh;
            int striw;
            if (normalFontMetrics != null)
                striw = normalFontMetrics.stringWidth(lineto);
            else
                striw = lineh * lineto.length() / 3;
            if (lxr + striw > rxr) rxr = lxr + striw;
        }
        byr += below;

        tyr -= below;
        lxr -= below;
        lxr = (int) lxr;
        rxr += below;
        tyr = (int) tyr;
        return new Rectangle((int) lxr, (int) tyr, (int) (rxr - lxr), (int) (byr - tyr));
    }

    /**
     * Calculates the boundaries of the specified molecule.
     *
     * @see #setBoundsFor(Molecule,boolean)
     */
    public void setBoundsFor(Molecule mol, boolean calc_sq, boolean nobg) {
        if (!this.fixbounds && mol != null) {
            Molecule[] ach = new Molecule[1];

            ach[0] = mol;
            calcBounds(common, ach, atomSize,
                    common.getBondSpacing(), calc_sq,
                    nobg,
                    true, boundsXYRR, preTransform,
                    1 / Math.abs(preTransform.getScale()),
                    imageSize
            );
            setCentralized(centralized);
        }
    }

    /**
     * Calculates the boundaries of the specified molecule or
     * fragment.
     *
     * @param mol       is a molecule or a fragment used for calculating the
     *                  image bounds.
     * @see #setBoundsFor(Molecule,boolean,boolean)
     */
    public void setBoundsFor(Molecule mol, boolean calc_sq) {
        setBoundsFor(mol, calc_sq, false);
    }

    /**
     * Sets the bounding box of the image to contain all the specified molecules.
     * Does nothing if the bounds are fixed or the array is null or empty.
     *
     * @param mols is a list of <code>Molecule</code> class objects given for calculating
     *             the image bounds.
     * @see #setBoundsFor(Molecule,boolean)
     * @see #setBoundsFor(MoleculeGraph[])
     */
    public void setBoundsFor(Molecule[] mols) {
        if (!this.fixbounds && mols != null && mols.length > 0) {
            calcBounds(common, mols,
                    atomSize, common.getBondSpacing(),
                    false, true,
                    boundsXYRR, preTransform,
                    1 / Math.abs(preTransform.getScale()),
                    imageSize
            );
            setCentralized(centralized);
        }
    }

    /**
     * Calculates the boundaries of the specified molecule graphs.
     *
     * @param molg is a list of <code>MoleculeGraph</code> class objects used when
     *             calculating the image bounds.
     * @see #setBoundsFor(Molecule,boolean)
     * @see #setBoundsFor(Molecule[])
     */
    public void setBoundsFor(MoleculeGraph[] molg) {
        if (molg != null) {
            calcBounds(common, molg,
                    atomSize, common.getBondSpacing(),
                    false, true,
                    boundsXYRR, preTransform,
                    1 / Math.abs(preTransform.getScale()),
                    imageSize
            );
            setCentralized(centralized);
        }
    }

    /**
     * Sets the bounding box of the image to contain the molecules of the
     * specified document.
     *
     * @param mdoc is an <code>MDocument</code> class object used when calculating
     *             the image bounds.
     * @see MDocument#getAllMolecules
     */
    public void setBoundsFor(MDocument mdoc) {
        if (mdoc != null) {
            Molecule[] ag0 = mdoc.getAllMolecules();
            fixRxnArrows(mdoc);
            setBoundsFor(ag0);
        }
    }

    /**
     * Sets user defined bounds into <code>MolPainter</code>.
     */
    public void setBoundsXYRR(double x, double y, double rx, double ry) {
        boundsXYRR[0] = x;
        boundsXYRR[1] = y;
        boundsXYRR[2] = rx;
        boundsXYRR[3] = ry;
    }

    /**
     * @return <code>MolPainterCommon</code> for this painter.
     */
    public MolPainterCommon getCommon() {
        return this.common;
    }

    private void setBondOptions(MoleculeGraph mol) {
        int opt = common.getDispopts() & 0x600000;
        if (opt == 0) {
            // taken from the "anyBondsFromCoords" property of the molecule or its parents
            for (CGraph mol2 = mol; mol2 != null && mol2 instanceof Molecule;
                 mol2 = mol2.getParent()) {
                String anyFromCoords = ((Molecule) mol2).getProperty("anyBondsFromCoords");
                if (anyFromCoords != null) {
                    anyBondIsSolidLine = anyFromCoords.equals("true");
                    return;
                }
            }
            anyBondIsSolidLine = false;
            return;
        }
        anyBondIsSolidLine = (opt == 0x400000);
    }

    private void paintReaction(Graphics pntr, LinePainter li1, int dispopts, RxnMolecule rxn) {
        DPoint3 points[] = rxn.getReactionArrow();
        DPoint3 point1 = points[0], point2 = points[1];
        paintArrow(pntr, li1, dispopts, point1, point2, rxn.getReactionArrowType(), rxn.getDocument() == null);
        
        common.setAntialiasing(pntr, true);
 
        DPoint3[][] dph = new DPoint3[2][]; // screen positions of molecules of the reaction
        CTransform3D trans = transformMatrix;
        for (int k = 0; k < dph.length; ++k) {
            int count = rxn.getComponentCount(k);
            dph[k] = new DPoint3[count];
            for (int i = 0; i < count; ++i) {
                DPoint3 dph2 = rxn.getCenter(k, i);
                trans.transform(dph2);
                dph[k][i] = dph2;
            }
        }
        for (int k = 0; k < dph.length; ++k) {
            for (int i = 0; i < dph[k].length; ++i) {
                DPoint3 center1 = dph[k][i];
                double mindist = 0;
                int closest = -1;
                for (int i2 = 0; i2 < dph[k].length; ++i2)
                    if (i != i2) {
                        DPoint3 center2 = dph[k][i2];
                        double dx = center2.x - center1.x,
                                dy = center2.y - center1.y,
                                dz = center2.z - center1.z;
                        if (dx > 0) {
                            // ignore
                        }
                        else {
                            double dist = dx * dx + dy * dy + dz * dz;
                            if (closest < 0 || dist < mindist) {
                                mindist = dist;
                                closest = i2;
                            }
                        }
                    }
                if (closest >= 0 && bigBoldFont != null) {
                    Molecule mol1 = rxn.getComponent(k, i),
                            mol2 = rxn.getComponent(k, closest);
                    DPoint3 dp1 = dph[k][closest];
                    // Drawing the "+" sign between the two components
                    {
                        double drw_umax = (calcUMaxOrMin(center1, dp1, mol1, 0) +
                                calcUMaxOrMin(center1, dp1, mol2, 1)) / 2.0,
                                dphx = center1.x + drw_umax * (dp1.x - center1.x),
                                dphy = center1.y + drw_umax * (dp1.y - center1.y);
                        int dx20 = bigBoldFontMetrics.stringWidth("+"),
                                dy20 = bigBoldFontMetrics.getHeight();
                        pntr.setFont(bigBoldFont);
                        TextGraphics.drawString(pntr, "+", dphx - dx20 / 2,
                                dphy + (7 * dy20 / 24),
                                getTextScale()
                        );
                    }
                }
            }
        }
        common.setAntialiasing(pntr, false);

        if (rxn != null && common.isReactionErrorVisible()) {
            boolean err_vis = common.isErrorVisible();
            if (err_vis) {
                if (rxn.isIncompleteReaction()) {
                    double x1, x2, y1, y2;
                    if (point1.x < point2.x) {
                        x1 = point1.x;
                        x2 = point2.x;
                    }
                    else {
                        x1 = point2.x;
                        x2 = point1.x;
                    }

                    if (point1.y < point2.y) {
                        y1 = point1.y;
                        y2 = point2.y;
                    }
                    else {
                        y1 = point2.y;
                        y2 = point1.y;
                    }

                    // draw error rectangle
                    double dx = x2 - x1,
                            dy = y2 - y1,
                            off = 0.2 * Math.sqrt(dx * dx + dy * dy);
                    x1 -= off;
                    x2 += off;
                    y1 -= off;
                    y2 += off;

                    pntr.setColor(Color.red);
                    li1.drawLine(pntr, x1, y1, 0, x1, y2, 0, null, false);
                    li1.drawLine(pntr, x1, y2, 0, x2, y2, 0, null, false);
                    li1.drawLine(pntr, x2, y2, 0, x2, y1, 0, null, false);
                    li1.drawLine(pntr, x2, y1, 0, x1, y1, 0, null, false);
                }
            }
        }
        common.setAntialiasing(pntr, true);
    }



    private double calcUMaxOrMin(DPoint3 dp1, DPoint3 dp2, Molecule mol,
                                 int maxIsMin) {
        double dx = dp2.x - dp1.x;
        double dy = dp2.y - dp1.y;
        double dz = dp2.z - dp1.z;
        double l = Math.sqrt(dx*dx + dy*dy + dz*dz);
        if (l == 0.0)
            return 0.0;

        double ux = dx/l/l;
        double uy = dy/l/l;
        double uz = dz/l/l;

        double min = 0.0;
        double sgn = 1 - (2 * maxIsMin);
        int n = 0;
        CTransform3D transform = transformMatrix;
        DPoint3 dp = null;
        for (int i = mol.getAtomCount()-1; i >= 0; i--, n++) {
            dp = mol.getAtom(i).getLocation();
            transform.transform(dp);
            double dot = sgn * (ux * (dp.x - dp1.x) + uy * (dp.y - dp1.y) + uz * (dp.z - dp1.z));
            if (n == 0)
                min = dot;
            else if (dot > min)
                min = dot;
        }

        return sgn * min;
    }

    private void paintSgroupBrackets(Graphics g, Molecule mol) {
        int count = mol.getSgroupCount();
        if (count > 0) {
            SelectionMolecule mg = new SelectionMolecule();
            Sgroup sg;
            g.setColor(common.getForeground());
            for (int i = 0; i < count; i++) {
                sg = mol.getSgroup(i);
                sg.getType();
                if (sg.isBracketVisible())
                    paintSgroupBrackets(g, sg, mol, mg, false);
                if (sg instanceof DataSgroup)
                    paintDataSgroup(g, (DataSgroup)sg, mg);
            }
        }
    }


    private void paintDataSgroup(Graphics g, DataSgroup sg, MoleculeGraph mg) {
        if (sg.isDataDetached())
            drawDataSgroupData(g, sg.getAbsoluteXY(), sg);
        else {
            DPoint3 getAtomXY = new DPoint3(sg.getX(), sg.getY(), 0.0);
            for (int j = 0; j < sg.getAtomCount(); j++) {
                MolAtom atom = sg.getAtom(j);
                getAtomXY.x = atom.getX();
                getAtomXY.y = atom.getY();
                drawDataSgroupData(g, getAtomXY, sg);
            }
        }
    }

    private void drawDataSgroupData(Graphics g, DPoint3 dispCoord, DataSgroup sg) {
        Font savedFont = g.getFont();
        if (normalFont == null) {
            initFonts(g);
            if (normalFont == null)
                return;
        }
        g.setFont(normalFont);
        int lineHeight = normalFontMetrics.getHeight();

        calcGP(dispCoord);
        String line;
        int nl = sg.getDataLineCount();
        int dl = sg.getDisplayedLines();
        nl = dl == 0 ? nl : (nl > dl ? dl : nl);
        for (int i = 0; i < nl; i++) {
            line = sg.getLineOnScreen(i);
            TextGraphics.drawString(g, line, dispCoord.x, dispCoord.y, this.getTextScale());
            dispCoord.y += lineHeight;
        }
        g.setFont(savedFont);
    }

    private Point[] preCalcBoundsOfSgroupFromChildren(Graphics g, MoleculeGraph mg, Sgroup sg, boolean processAlias) {
        if ((sg instanceof SuperatomSgroup) &&
            !((SuperatomSgroup)sg).isExpanded()) return null;
        double[] rect = preCalcBoundsOfSgroup(mg, sg, processAlias);
        Point pl[] = new Point[2];
        pl[0] = calcGP(rect[0], rect[1], rect[2]);
        pl[1] = calcGP(rect[3], rect[4], rect[5]);

        if (sg.getChildSgroupCount() == 0) {
            if (sg.getType() != 2 &&
                sg.getType() != 1) {
                pl[0].x -= 5;
                pl[1].x += 5;
            }
            return pl;
        }

        Sgroup child;
        Point[] childpl = null;
        Rectangle rt;
        Rectangle2D rt2;

        for (int i = 0; i < sg.getChildSgroupCount(); i++) {
            child = sg.getChildSgroup(i);
            if ((child instanceof SuperatomSgroup) &&
                    !((SuperatomSgroup)child).isExpanded()) continue;
            childpl = preCalcBoundsOfSgroupFromChildren(g, mg, child, processAlias);
            if (smallFont != null) {
                g.setFont(smallFont);
                rt = getTextBounds(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics, smallFont, smallFontMetrics, SimpleTeX.convertShort2TeX(child.getSubscript(), 0));
                rt2 = smallFontMetrics.getStringBounds(child.getSuperscript(), g);
                childpl[1].x += Math.max(rt.getWidth(), rt2.getWidth());
                childpl[0].y -= rt2.getHeight();
                childpl[1].y += rt.getHeight();
            }
            if (child.getType() != 2 &&
                child.getType() != 1
               ) {
                childpl[0].x -= 5;
                childpl[1].x += 5;
            }
            if (pl == null) {
                pl = childpl;
            } else {
                pl[0].x = Math.min(pl[0].x, childpl[0].x);
                pl[0].y = Math.min(pl[0].y, childpl[0].y);
                pl[1].x = Math.max(pl[1].x, childpl[1].x);
                pl[1].y = Math.max(pl[1].y, childpl[1].y);
            }
        }

        return pl;
    }

    private void paintSgroupBrackets(Graphics g, Sgroup sg, MoleculeGraph mg, MoleculeGraph bounds, boolean processAlias) {
        Point[] pl;
        int x0, y0, x1, y1, th;
        String s;
        if (!sg.hasBrackets()) return;
        pl = preCalcBoundsOfSgroupFromChildren(g, bounds, sg, processAlias);

        if (pl == null) return;
        th = (int)Math.round(atomSize * imageSize.scale / 1.54 * 0.5);	//1.54 = C-C bond length
        x0 = pl[0].x-2; y0=pl[0].y-1; x1=pl[1].x+1; y1=pl[1].y+1;
        gDrawLine(g, x0+th, y0, x0, y0);
        gDrawLine(g, x0, y0, x0, y1);
        gDrawLine(g, x0, y1, x0+th, y1);
        gDrawLine(g, x1-th, y0, x1, y0);
        gDrawLine(g, x1, y0, x1, y1);
        gDrawLine(g, x1, y1, x1-th, y1);

        if (smallFont != null) {
            g.setFont(smallFont);
            s = sg.getSuperscript();
            if (!(sg instanceof SuperatomSgroup) && s.length() != 0) TextGraphics.drawString(g, s, (x1+1), y0+smallFontMetrics.getAscent(), this.getTextScale());
            drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics, smallFont, smallFontMetrics, (x1+1), y1-1-normalFontMetrics.getAscent(), 0, null, SimpleTeX.convertShort2TeX(sg.getSubscript(), 0));
        }
    }

    private double[] preCalcBoundsOfSgroup(MoleculeGraph mg, Sgroup sg, boolean processAlias) {
        mg.removeAll();
        for (int j = 0; j < sg.getAtomCount(); j++)
            mg.add(sg.getAtom(j));
        double[] rect = new double[6];
        MoleculeGraph[] mola = new MoleculeGraph[1];
        mola[0] = mg;
        calcBounds(common, mola, this.atomSize, common.getBondSpacing(), processAlias, false, rect, this.preTransform, 1., imageSize);
        transformBounds(rect);
        return rect;
    }

    /**
     * not thread safe!!
     * @param atomPoolAttaches null is okay
     */
    private void paintObjects(Graphics g, LinePainter linePainter,
                          int nObjs, Object objects[], MoleculeGraph mg, MoleculeGraph queryGraph,
                          RgMoleculeGraphIface rg, boolean[][] overlap,
                          boolean processAlias, MDocument doc, Vector atomPoolAttaches) {
                                 
        MObject focusedObj = (doc == null) ? null : doc.getFocus();
        MObject dragObj = (doc == null) ? null : doc.getDraggedObject();
        int flags = common.getDispQuality() > 0 ? 1 : 0;
        String label;
        StringBuffer sb = common.tmpStringBuffer;
        Object obj;
        sb.setLength(0);
        atomMinx = Integer.MAX_VALUE;
        atomMiny = Integer.MAX_VALUE;
        Font savedFont = g.getFont();
        double[] bondWeights = common.tmpBondWeights;
        ringColors.clear();

        Vector atomPoolAttachs = common.tmpAttachpts;
        common.setAntialiasing(g, true);
        boolean aaOn = true;

        setBondOptions(queryGraph);
        AtomLabeller al = new AtomLabeller(common);
        al.setMol(mg);

        for (int i = 0; i < nObjs; i++) {
            obj = objects[i];
            if (obj instanceof MolBond) {
                if (!aaOn) {
                    common.setAntialiasing(g, true);
                    aaOn = true;
                }
                paintBond(g, linePainter, objects, i,
                            mg, al, sb, doc);
            } else if (obj instanceof MolAtom) {
                if (!aaOn) {
                    common.setAntialiasing(g, true);
                    aaOn = true;
                }
                paintAtom(g, linePainter, (MolAtom)obj,
                                mg, queryGraph, rg, overlap, processAlias, al,
                                atomPoolAttachs, bondWeights, doc);
            } else if (obj instanceof MolAtom[]) {
                if (!aaOn) {
                    common.setAntialiasing(g, true);
                    aaOn = true;
                }
                paintIncipientBond(g, linePainter, (MolAtom[])obj, doc);
            } else if (obj instanceof MoleculeGraph) {
                Molecule mol = (Molecule)obj;
                if (!aaOn) {
                    common.setAntialiasing(g, true);
                    aaOn = true;
                }
                paintRgSgRxn(g, linePainter, mol);
            } else if (obj instanceof MObject) {
                MObject mobj = (MObject)obj;
                flags &= ~2;
                if (doc.getFocus() == mobj) flags |= 2;
                Color fgColor = mobj.getColor();
                if (fgColor == null) fgColor = common.getForeground();
                boolean hil = doc.isHighlighted(mobj) || mobj == focusedObj || mobj == dragObj ||
                              (dragObj != null && dragObj.isChildOf(mobj));

                if(isReactionArrow(queryGraph, mobj)) {
                    RxnMolecule rxnMol = (RxnMolecule)(queryGraph instanceof RgMolecule ?
                            ((RgMolecule)queryGraph).getRoot() : queryGraph);
                    MPolyline itsArrow = (MPolyline)rxnMol.getItsArrow();
                    MPoint[] points = itsArrow.getPoints();

                    // paint arrow
                    Color color = itsArrow.isSelected() ? common.getSelectionColor() : common.getForeground();
                    Color hlColor = hil ? common.getAtomHighlightColor() : null;

                    paintArrow(g, linePainter, (common.getDispopts() & 0xe0000),
                                    points[0].getLocation(), points[1].getLocation(), rxnMol.getReactionArrowType(),
                                    color, hlColor);
                    // paint the endpoints of the arrow
                    itsArrow.paintEndPointHilights(g, transformMatrix, flags, fgColor,
                                    common.getSelectionColor(), hil ? common.getAtomHighlightColor() : null);
                } else {
                    Color hlColor = mobj instanceof MTextBox ? common.getTextBoxColor() : common.getAtomHighlightColor(); 
                    mobj.paint(g, transformMatrix, flags, fgColor,
                                        common.getSelectionColor(), hil ? hlColor : null);
                }
                aaOn = false;
            }
        }

        if (!aaOn) {
            common.setAntialiasing(g, true);
            aaOn = true;
        }

        if (atomPoolAttachs.size() != 0 && normalFont != null) {
            MolAtom atom;
            // print labels of atom pool attach points
            g.setColor(common.getForeground());
            g.setFont(normalFont);
            FontMetrics fontMetrics= normalFontMetrics;
            for (int i = atomPoolAttachs.size() - 1; i >= 0; i--) {
                atom = (MolAtom)atomPoolAttachs.elementAt(i);
                // prepare the place
                DPoint3 point = (DPoint3)screenCoords[mg.indexOf(atom)].clone();
                // calculate the label and the display position of the atom
                label = prepareDrawAttach(atom, preTransform, imageSize.scale, point, bondWeights);
                // initialize the position of the label
                double x = point.x - 0.5 * fontMetrics.stringWidth(label);
                int ascent = fontMetrics.getAscent();
                double y = point.y + (ascent - 0.5 * (ascent + fontMetrics.getDescent()));
                // print the atom's label
                TextGraphics.drawString(g, label, x, y, this.getTextScale());
            }
        }
        g.setFont(savedFont);

        ringColors.clear();
        atomPoolAttachs.removeAllElements();
        common.setAntialiasing(g, false);
    }


    public void paintArrow(Graphics g, LinePainter linePainter, int dispopts,
                        DPoint3 p0, DPoint3 p1, int type, Color color, Color highlightColor)
    {
        CTransform3D transform = transformMatrix;
        transform.transform(p0);
        transform.transform(p1);

        boolean reversedSchemeArrow = (dispopts == 262144)
                                            && (p1.z < p0.z);

        Color arrowColor = (highlightColor != null) ? highlightColor : color;
        g.setColor(arrowColor != null ? arrowColor : common.getForeground());

        linePainter.drawArrow(g, p0, p1, reversedSchemeArrow, type);
    }


    private void paintArrow(Graphics g, LinePainter linePainter, int dispopts,
                        DPoint3 p0, DPoint3 p1, int type, boolean render) {
        CTransform3D transform = transformMatrix;
        // The arrow direction is snapped to the nearest multiple of 15 degrees,
        // keeping the original arrow's midpoint and length.
        transform.transform(p0);
        transform.transform(p1);

        double dx = p1.x - p0.x;
        double dy = p1.y - p0.y;
        double l = Math.sqrt(dx*dx + dy*dy);
        double ang = Math.atan2(dy, dx);
        double quant = Math.PI/12.;
        ang = Math.round(ang/quant) * quant;
        dx = l*Math.cos(ang);
        dy = l*Math.sin(ang);
        double cx = (p0.x + p1.x)/2;
        double cy = (p0.y + p1.y)/2;
        p0.x = cx - dx/2;
        p0.y = cy - dy/2;
        p1.x = cx + dx/2;
        p1.y = cy + dy/2;

        boolean drawArrow2 = (dispopts == 262144) &&
                (p1.z < p0.z);
        g.setColor(common.getForeground());
        if (render) linePainter.drawArrow(g, p0, p1, drawArrow2, type);
    }


    private static boolean isReactionArrow(MoleculeGraph mg, MObject obj) {
        boolean ret = false;

        MoleculeGraph gg = ((mg instanceof RgMolecule) ? ((RgMolecule)mg).getRoot() : mg);

        if (gg instanceof RxnMolecule) {
            MPolyline itsArrow = (MPolyline) ((RxnMolecule)gg).getItsArrow();
            ret = (obj instanceof MPolyline && obj == itsArrow)
                            || (obj instanceof MPoint && obj.isChildOf(itsArrow));
        }
        return ret;
    }


    /**
     * Paints an incipient bond. The two atoms must be passed in an array.
     *
     * @param g the graphics context to paint in.
     * @param atomPair the two atoms for which the bond is symbolized.
     * @param doc to get the color of the atoms.
     */
    public void paintIncipientBond( Graphics g, MolAtom atomPair[],
                                    MDocument doc) {
        paintIncipientBond(g, new LinePainter(common, getLineThickness(), getLineThicknessAsInt()),
                           atomPair, doc);
    }

    private void paintIncipientBond( Graphics g, LinePainter linePainter,
                            MolAtom atomPair[], MDocument doc) {
        MolAtom atom0 = atomPair[0];
        MolAtom atom1 = atomPair[1];
        DPoint3 p1 = atom0.getLocation();
        DPoint3 p2 = atom1.getLocation();

        calcGP(p1);
        calcGP(p2);

        Shades shades;
        if (atom0.isSelected() && atom1.isSelected()) {
            shades = new Shades(common.getSelectionColor());
            g.setColor(common.getSelectionColor());
            linePainter.setEndColors(null, null);
        } else {
            shades = common.getShades(atomPair[0],doc);
            linePainter.setEndColors(common.getColor(atom0, doc), common.getColor(atom1, doc));
        }
        linePainter.dashedLine
                (p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, 8, 3, g, shades);
        linePainter.setEndColors(null, null);

    }



    /**
     * Prepares atom pool attachs (the other end of atom pool
     * bonds) for drawing. The label of the attach point is returned. It can
     * be "*", "*\"", "* *'" or "*?". Where to place the returned text is stored
     * in <b>point</b>.
     *
     * The method overwrites <b>bondWeights</b>
     *
     * @param  atom  the atom to process.
     * @param  transform  the transformation used for the bond weights.
     * @param  scale  the display scale.
     * @param  point  the screen coordinates should be put in.
     * @param bondWeights work array for the bond weights
     *
     * @return  the label which should be displayed at the position
     * <b><i>point</i></b>.
     */
    private static String prepareDrawAttach(MolAtom atom, CTransform3D transform, double scale, DPoint3 point, double[] bondWeights) {
        String label = "*?";
        switch (atom.getAttach()) {
        case 1:
            label = "*";
            break;
        case 2:
            label = "*\"";
            break;
        case 3:
            label = "* *'";
            break;
        }
        atom.bondweights(bondWeights, transform);
        double sz = Math.sqrt(bondWeights[0] * bondWeights[0] + bondWeights[1] * bondWeights[1] + bondWeights[2] * bondWeights[2]);
        if (sz <= 0.0015400000000000001)
        {
            bondWeights[0] = 0.;
            bondWeights[1] = -0.5 * scale;
            bondWeights[2] = 0.0;
        }
        else
        {
            sz = -0.5 * scale / sz;

            bondWeights[0] *= sz;
            bondWeights[1] *= sz;
            bondWeights[2] *= sz;
        }
        point.x += bondWeights[0];
        point.y -= bondWeights[1];

        return label;
    }

    
    private static void calcBounds(MolPainterCommon common, MoleculeGraph[] molecules, double atomSize, double bondLength, boolean processAlias, boolean includeCR, double[] rect, CTransform3D matrix, double scale_hint, MolImageSize lastImageSize) {
        calcBounds(common, molecules, atomSize, bondLength, processAlias, false, includeCR, rect, matrix, scale_hint, lastImageSize);
    }

    /***
     * The graphic bounds of the molecules are calculated in the viewer coordinates
     * as the results are stored in <CODE>bounds</CODE>.
     * <P>
     * The meaning of the array elements are shown in the following table.
     * <BR>
     * <TABLE BORDER=1>
     * <TR><TD>element</TD><TD>meaning</TD></TR>
     * <TR><TD><B>0    </B></TD><TD>X coordinate of the center of the molecule bounding box</TD></TR>
     * <TR><TD><B>1    </B></TD><TD>Y coordinate of the center of the molecule bounding box</TD></TR>
     * <TR><TD><B>2    </B></TD><TD>Half-width of the molecule bounding box</TD></TR>
     * <TR><TD><B>3    </B></TD><TD>Half-height of the molecule bounding box</TD></TR>
     * </TABLE>
     */
    private static void calcBounds(MolPainterCommon common, MoleculeGraph[] mols, double rlen, double rlen6,
            boolean skelfor, boolean ctctaw, boolean ischiral,
            double[] bounds, CTransform3D trfm, double repaintratio, MolImageSize size)
    {
        common.getDispopts();

        double[] results = new double[] {Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE};
        double bondlen = rlen * 1.54D;
        double constrlen = rlen6 * 1.54D;

        final Toolkit tk = Toolkit.getDefaultToolkit();
        FontMetrics fntmtrcsR = tk.getFontMetrics(common.getBaseFont());
        tk.getFontMetrics(common.getBaseItalicFont());
        FontMetrics fntmtrcsS = tk.getFontMetrics(common.getBaseSmallFont());
        tk.getFontMetrics(common.getBaseLabelFont());

        int[] unuseds = new int[7];
        DPoint3 ref = new DPoint3();

        double scale = bondlen / 12.0D;
        double mollOverallNLabelHeight = fntmtrcsR.getAscent() * scale;
        double mollOverallNLabelHeight2 = fntmtrcsR.getDescent() * scale;
        double molOverallHeight = mollOverallNLabelHeight + mollOverallNLabelHeight2;

        double oh = skelfor ? mollOverallNLabelHeight
                : fntmtrcsS.getAscent() * scale * 3.0D / 2.0D;
        double uh = skelfor ? mollOverallNLabelHeight2 :
                (fntmtrcsS.getAscent() / 2 + fntmtrcsS.getDescent()) * scale;
        if (mollOverallNLabelHeight > oh) {
            oh = mollOverallNLabelHeight;
        }
        if (mollOverallNLabelHeight2 > uh) {
            uh = mollOverallNLabelHeight2;
        }
        double[] nlbrefs = new double[3];
        DPoint3 ald = new DPoint3();
        double[] bbproviders = new double[] {0.0D, 0.0D, 0.0D, 0.0D};

        AtomLabeller atmlblr = new AtomLabeller(common);

        for (int imgcnt = 0; imgcnt < mols.length; ++imgcnt) {
            MoleculeGraph mwal = mols[imgcnt];
            atmlblr.setMol(mwal);
            calcMolBounds(mwal, scale, results, molOverallHeight, skelfor, ischiral, common,
                    atmlblr, ald, trfm, unuseds, constrlen, nlbrefs, ref,
                    oh, bbproviders, uh, size);
            MDocument mdoc = mwal.getDocument();
            if (mdoc != null) {
                calcDocBounds(mdoc, results, trfm, scale);
            }
        }
        String[] rgntxts = (mols == null || mols.length == 0) ? null : decodeRegno(mols[0]);

        if (rgntxts != null) {
            if (results[0] == Double.MAX_VALUE) {
                results[0] = Math.min(results[0], 0.0d);
                for (int i = 0; i < rgntxts.length; i++) {
                    results[2] = Math.max(results[2], scale * fntmtrcsR.stringWidth(rgntxts[i]));
                }
                results[1] = Math.min(results[1], scale * fntmtrcsR.getDescent());
                results[3] = Math.max(results[3], scale * (fntmtrcsR.getAscent() + fntmtrcsR.getHeight() * (rgntxts.length - 1)));
            } else {
                results[3] += scale * fntmtrcsR.getAscent();
            }
        }

        results[0] = results[0] + bbproviders[0];
        results[2] = results[2] + bbproviders[2];
        results[1] = results[1] + bbproviders[3];
        results[3] = results[3] + bbproviders[1];

        if (results[0] > results[2] || results[1] > results[3]) {
            results[0] = 0.0;
            results[1] = 0.0;
            results[2] = 0.0;
            results[3] = 0.0;
        }

        results[0] = results[0] - scale;
        results[2] = results[2] + scale;
        results[1] = results[1] - scale;
        results[3] = results[3] + scale;

        double ctrx = ((results[2] + results[0]) / 2.0D);
        double ctry = ((results[3] + results[1]) / 2.0D);
        bounds[0] = ctrx;
        bounds[1] = ctry;
        bounds[2] = 0.5D * repaintratio * (results[2] - results[0]);
        bounds[3] = 0.5D * repaintratio * (results[3] - results[1]);
        if (skelfor && ctctaw) {
            bounds[2] = bounds[2] - 3.5d * scale;
            bounds[3] = bounds[3] - 3.5d * scale;
        }
        if (bounds[2] < 5.0E-05D) {
            if (bounds[3] < 5.0E-05D) {
                bounds[1] = 0.0D;
                bounds[0] = 0.0D;
                bounds[3] = 0.5D;
                bounds[2] = 0.5D;
            } else {
                bounds[2] = 5.0E-05D;
            }
        }

        if (bounds[3] < 5.0E-05D) {
            bounds[3] = 5.0E-05D;
        }
    }

    private static void calcMolBounds(MoleculeGraph mwal, double polescale, double[] results, double molOverallHeight, boolean skelfor, boolean ischiral, MolPainterCommon common, AtomLabeller atmlbr, DPoint3 ald, CTransform3D trfm, int[] unuseds, double constrlen, double[] nlbrefs, DPoint3 ref, double oh, double[] bbproviders, double uh, MolImageSize size)
    {

        int dispopts = common.getDispopts();
        final Toolkit tk = Toolkit.getDefaultToolkit();
        FontMetrics fntmtrcsR = tk.getFontMetrics(common.getBaseFont());
        FontMetrics fntmtrcsI = tk.getFontMetrics(common.getBaseItalicFont());
        FontMetrics fntmtrcsS = tk.getFontMetrics(common.getBaseSmallFont());
        FontMetrics fntmtrcsB = tk.getFontMetrics(common.getBaseBoldFont());

        double displt = getLineThickness(1.0D, common.getWireThickness(), common.getStickThickness(), dispopts);
        double mollOverallNLabelHeight = fntmtrcsR.getAscent() * polescale;
        double mollOverallNLabelHeight2 = fntmtrcsR.getDescent() * polescale;
        Vector rnodes = new Vector();

        if (mwal instanceof Molecule) {
            Molecule mol = (Molecule) mwal;
            for (int sgind = 0; sgind < mol.getSgroupCount(); sgind++) {
                Sgroup sg = mol.getSgroup(sgind);
                if (sg.getType() != 0) {
                    // room for the S-group superscript and subscript
                    bbproviders[1] = polescale * (fntmtrcsB.getHeight() + 1); //up
                    bbproviders[3] = -polescale * (fntmtrcsS.getDescent() + 1); // down
                    bbproviders[0] = -7 * polescale;

                    String supstr = sg.getSuperscript();
                    String substr = sg.getSubscript();
                    int supl = fntmtrcsS.stringWidth(supstr);
                    int subl = fntmtrcsB.stringWidth(substr);
                    int supout = ((supl > subl) ? supl : subl) + 7;
                    double supOutBBoxWidth = polescale * supout;
                    if (supOutBBoxWidth > bbproviders[2]) {
                        bbproviders[2] = supOutBBoxWidth;
                    }
                }
            }
            if (mol instanceof RgMoleculeGraphIface) {
                RgMoleculeGraphIface mrgp = (RgMoleculeGraphIface) mol;
                int rgroupcount = mrgp.getRgroupCount();
                int rgcnt;
                for (rgcnt = 0; rgcnt < rgroupcount; rgcnt++) {
                    int rgroupmembercount = ((dispopts & 0x4000000) == 0) ? 0 : mrgp.getRgroupMemberCount(rgcnt);
                    for (int k = 0; k < rgroupmembercount; k++) {
                        rnodes.addElement(mrgp.getRgroupMemberG(rgcnt, k));
                        rnodes.addElement(new Integer(mrgp.getRgroupId(rgcnt)));

                    }
                }

            }
            if ((mol instanceof RgMoleculeGraphIface) && ((dispopts & 0x4000000) == 0)) {
                mwal = ((RgMoleculeGraphIface) mol).getRootG();
            } else {
                mwal = mol.getGraphUnion();
            }
        }

        double molHeight = mwal.isAtom() ? 0.0D : mollOverallNLabelHeight + mollOverallNLabelHeight2;
        DPoint3 ctr = mwal.calcCenter();
        int dim = getDim(mwal, dispopts);
        for (int i = 0; i < mwal.getNodeCount(); i++) {
            MolAtom at = mwal.getAtom(i);

            for (int k = 0; k < unuseds.length; k++) {
                unuseds[k] = 0;
            }

            double rgro = 0;
            if (!rnodes.isEmpty()) {
                // rnodes holds pairs of R-group member and R-group id
                int labelid = -1;
                for (int j = 0; j < rnodes.size() && rnodes.elementAt(j) instanceof Molecule && labelid == -1; j += 2) {
                    labelid = ((Molecule) rnodes.elementAt(j)).indexOf(at) != -1
                            ? ((Integer) rnodes.elementAt(j + 1)).intValue() : -1;
                }

                if (labelid != -1) {
                    String rgroupstr = "R" + labelid + " = ";
                    rgro = polescale * (fntmtrcsR.stringWidth(rgroupstr) & 0xffff) + displt * 2.0D;
                }
            }

            double cx = 0.0D;
            if (at.getRadical() > 0) {
                cx = polescale * (fntmtrcsR.charWidth(MolAtom.RADICAL_CHAR) & 0xffff) + displt * 2.0D;
            }
            at.getLocation(ald);
            trfm.transform(ald);
            double attachg = 0.0D;
            DPoint3 attchc;
            if ((at.getAttach() != 0) && (isAttachVisible(at, common))) {
                attchc = (DPoint3) ald.clone();
                String attachmentstr = prepareDrawAttach(at, trfm, size.scale, attchc, nlbrefs);
                attachg = polescale * (fntmtrcsB.stringWidth(attachmentstr) & 0xffff) * 2;
            }
            Font atomSetFont;
            MDocument doc = mwal.getDocument();
            atomSetFont = common.getAtomSetFont(at.getSetSeq(), doc);
            Font aSF = null;
            Font a3SF = null;
            if (atomSetFont != null && !atomSetFont.equals(common.getBaseFont())) {
                double fatsetsizeRAWI = atomSetFont.getSize();
                aSF = FontMaker.makeFont(Font.ITALIC, (int) fatsetsizeRAWI, atomSetFont);
                a3SF = FontMaker.makeFont(atomSetFont.getStyle(), (int) fatsetsizeRAWI, atomSetFont);
                fntmtrcsR = tk.getFontMetrics(atomSetFont);
                fntmtrcsI = tk.getFontMetrics(aSF);
                fntmtrcsS = tk.getFontMetrics(a3SF);
                mollOverallNLabelHeight = fntmtrcsR.getAscent() * polescale;
                mollOverallNLabelHeight2 = fntmtrcsR.getDescent() * polescale;
                oh = fntmtrcsS.getAscent() * polescale * 3.0D / 2.0D;
                uh = (fntmtrcsS.getAscent() / 2 + fntmtrcsS.getDescent()) * polescale;

                if (mollOverallNLabelHeight > oh) {
                    oh = mollOverallNLabelHeight;
                }

                if (mollOverallNLabelHeight2 > uh) {
                    uh = mollOverallNLabelHeight2;
                }
            }
            atmlbr.getLabelVisibility(at, countVisibleBonds(at, common), mwal.getDim());
            boolean showAtomSymb = !skelfor && at.getImplicitHcount() > 0;
            String rftr = getAtomSymbol(at, showAtomSymb, false, dispopts, unuseds, trfm);
            if (unuseds[0] <= 0 && unuseds[1] <= 0) {
                findAtomSymbol(at, rftr, unuseds);
            }

            // vertical position of the symbol, read before the label is measured
            int vpos = unuseds[2];
            double dwf = constrlen;
            int alternativeLabelWidth = 0;
            unuseds[5] = -1;
            double atomSetHeightAddition = 0.0D;
            double atomSetWidthAddition = 0.0D;
            bondweights(at, nlbrefs, rftr, trfm);
            if (!skelfor || at.getAtno() != 6) {

                // alternative labels need room too
                String labels = atmlbr.getLabels(at, mwal.indexOf(at));
                String atomName = rftr;
                TextGraphics tgAtomName = new TextGraphics(atomName, unuseds);
                boolean hasrightname = at instanceof SgroupAtom &&
                        ((SgroupAtom) at).hasAlternativeName() && ((SgroupAtom) at).getRightName() != null;
                int asi = tgAtomName.draw(0,
                        0,
                        0,
                        null,
                        null,
                        1.0, atomSetFont, fntmtrcsR, aSF, fntmtrcsI, a3SF, fntmtrcsS, unuseds, hasrightname);

                // low 16 bits: width, high bits: height
                dwf = polescale * (asi & 0xffff);
                atomSetHeightAddition = polescale * (asi >> 16);

                if ((labels.equals("")) == false) {
                    tgAtomName = new TextGraphics(labels, null);
                    asi = tgAtomName.draw(0,
                            0,
                            0,
                            null,
                            null,
                            1.0, common.getBaseFont(), fntmtrcsR, common.getBaseItalicFont(),
                            fntmtrcsI, common.getBaseSmallFont(), fntmtrcsS, null, hasrightname);
                    alternativeLabelWidth = (asi & 0xffff);
                    int[] opt = new int[2];
                    opt[0] = alternativeLabelWidth;
                    opt[1] = 0;
                    Point csp = getLabelsP(at, 0, 0, (int) Math.ceil(dwf), opt, null, null, fntmtrcsS, fntmtrcsR, 0);
                    atomSetWidthAddition += polescale * csp.x;
                    atomSetHeightAddition += polescale * Math.abs(csp.y) * 2.0D;
                }
            }

            double altLabelHeight = alternativeLabelWidth * polescale;
            if (unuseds[5] >= 0 && unuseds[6] > 0) {
                if (rftr.charAt(0) != '[') {
                    if (at instanceof SgroupAtom) {
                        SgroupAtom satom = (SgroupAtom) at;
                        if ((satom.getLabelCenter() != 0) || satom.hasAlternativeName()) {
                            atomSetWidthAddition += -0.5D * polescale * (2 * unuseds[5] + unuseds[6]);
                        } else {
                            atomSetWidthAddition += -0.5D * dwf * (nlbrefs[0] + 1.0D);
                        }
                    } else {
                        atomSetWidthAddition += -0.5D * polescale * (2 * unuseds[5] + unuseds[6]);
                    }
                }
            }

            double xoff = dwf + altLabelHeight;

            if ((dim == 3) && ischiral) {
                double dx = ald.x - ctr.x;
                double dz = ald.z - ctr.z;
                double atw = Math.sqrt(dx * dx + dz * dz);
                double a = ctr.x - atw + atomSetWidthAddition;
                if (a - rgro < results[0]) {
                    results[0] = a - rgro;
                }
                a = ctr.x + atw + atomSetWidthAddition + xoff;
                if (a > results[2]) {
                    results[2] = a;
                }
            } else {
                double a = ald.x + atomSetWidthAddition;
                double alp = Math.max(rgro, cx);
                if (a - alp < results[0]) {
                    results[0] = a - alp;
                }

                double b = a + xoff + cx + attachg;
                if (b > results[2]) {
                    results[2] = b;
                }
            }

            double De = 0;
            if (((MoleculeGraph) at.getParent()).isAbsStereo()) {
                De = polescale * (fntmtrcsB.getHeight() & 0xffff);
            }

            double ybase = ald.y - mollOverallNLabelHeight / 2.0;
            if (vpos > 0) {
                ybase = ybase + atomSetHeightAddition;
            } else if (vpos == 0) {
                ybase = ybase + atomSetHeightAddition / 2.0;
            }

            double a = ybase - uh - atomSetHeightAddition - cx - attachg;
            if (a < results[1]) {
                results[1] = a;
            }
            double b = ybase + oh + cx + De + attachg;
            if (b > results[3]) {
                results[3] = b;
            }
            if ((at.getAttach() != 0) && (isAttachVisible(at, common))) {
                attchc = (DPoint3) ald.clone();
                String attachmentstr = prepareDrawAttach(at, trfm, 1.54d, attchc, nlbrefs);
                int attachL = fntmtrcsR.stringWidth(attachmentstr);
                double attachGraphicalwidth = polescale * attachL;
                ref.x = attchc.x - attachGraphicalwidth / 2d;
                ref.y = attchc.y - (mollOverallNLabelHeight - (mollOverallNLabelHeight + mollOverallNLabelHeight2) / 2d);
                if (ref.x < results[0]) {
                    results[0] = ref.x;
                }
                if (ref.y < results[1]) {
                    results[1] = ref.y;
                }
                ref.x = ref.x + attachGraphicalwidth;
                if (ref.x > results[2]) {
                    results[2] = ref.x;
                }
                ref.y = ref.y + molHeight;
                if (ref.y > results[3]) {
                    results[3] = ref.y;
                }
            }
        }
    }

    private static DPoint3[] calcArcRefs(DPoint3 p0, DPoint3 p1, double arcangle) {
        arcangle = -arcangle;
        DPoint3 center = MPolyline.getArcCenter(p0, p1, arcangle);
        double[] sx = new double[2];
        double[] sy = new double[2];

        sx[0] = p0.x - center.x;
        sy[0] = p0.y - center.y;
        sx[1] = p1.x - center.x;
        sy[1] = p1.y - center.y;

        DPoint3[] references = new DPoint3[4];
        double dist = Math.sqrt(sx[0] * sx[0] + sy[0] * sy[0]) * 1.5d;
        references[0] = new DPoint3(center.x, dist + center.y, center.z);
        references[1] = new DPoint3(-dist + center.x, center.y, center.z);
        references[2] = new DPoint3(center.x, -dist + center.y, center.z);
        references[3] = new DPoint3(dist + center.x, center.y, center.z);

        int[] p = new int[2];
        for (int i = 0; i < 2; i++) {
            if (0.0d <= sx[i]) {
                if (0.0d <= sy[i]) {
                    p[i] = 0;
                } else {
                    p[i] = 3;
                }
            } else {
                if (0.0d <= sy[i]) {
                    p[i] = 1;
                } else {
                    p[i] = 2;
                }
            }
        }

        String str = "01230123";
        String resultStr;
        if (p[0] == p[1] && Math.abs(arcangle) < 180) {
            resultStr = "";
        } else {
            if (arcangle < 0.0d) {
                int tmp = p[0];
                p[0] = p[1];
                p[1] = tmp;
            }
            int idx = str.indexOf(String.valueOf(p[0]));
            str = str.substring(idx);
            resultStr = str.substring(0, str.indexOf(String.valueOf(p[1]), 1));
        }

        DPoint3[] newpoints = new DPoint3[resultStr.length() + 2];
        int ind = 0;
        newpoints[ind++] = p0;
        newpoints[ind++] = p1;
        for (int i = 0; i < resultStr.length(); i++) {
            int coordinateShift = Integer.valueOf(String.valueOf(resultStr.charAt(i))).intValue();
            newpoints[ind++] = references[coordinateShift];

        }
        return newpoints;
    }

    private static void calcArcBounds(MEFlow mef, double[] bounds, CTransform3D trfm) {
        DPoint3[] ref = calcArcRefs(mef.getPointRef(0, trfm).getLocation(), mef.getPointRef(1, trfm).getLocation(), mef.getArcAngle());
        for (int i = 0; i < ref.length; ++i) {
            DPoint3 point = ref[i];
            trfm.transform(point);
            if (point.x < bounds[0]) {
                bounds[0] = point.x;
            }
            if (point.y < bounds[1]) {
                bounds[1] = point.y;
            }
            if (point.x > bounds[2]) {
                bounds[2] = point.x;
            }
            if (point.y > bounds[3]) {
                bounds[3] = point.y;
            }
        }
    }

    /**
     * Extends <CODE>bounds</CODE> (min x, min y, max x, max y) with the
     * graphical objects of <CODE>mdoc</CODE>.
     */
    static private void calcDocBounds(MDocument mdoc, double[] bounds, CTransform3D trfm, double fc) {
        for (int j = 0; j < mdoc.getObjectCount(); j++) {
            MObject mobj = mdoc.getObject(j);
            if (mobj instanceof MEFlow) {
                calcArcBounds((MEFlow) mobj, bounds, trfm);
            } else {
                int cnt = mobj.getPointRefCount();
                for (int i = 0; i < cnt; i++) {
                    DPoint3 point = mobj.getPointRef(i, trfm).getLocation();
                    trfm.transform(point);
                    if (point.x < bounds[0]) {
                        bounds[0] = point.x;
                    }
                    if (point.y < bounds[1]) {
                        bounds[1] = point.y;
                    }
                    if (point.x > bounds[2]) {
                        bounds[2] = point.x;
                    }
                    if (point.y > bounds[3]) {
                        bounds[3] = point.y;
                    }
                    if (0 < i && i == (cnt - 1)) {
                        bounds[0] = bounds[0] - 2.0D * fc;
                        bounds[2] = bounds[2] + 3.0D * fc;
                        bounds[1] = bounds[1] - 3.0D * fc;
                        bounds[3] = bounds[3] + 2.0D * fc;

                    }
                }

            }
        }
    }

    /**
     * Attachment points are hidden if the atom's S-group has a bond leaving it.
     */
    private static boolean isAttachVisible(MolAtom atom, MolPainterCommon common) {
        if (!common.areAttachmentPointsVisible()) {
            return false;
        }
        CGraph parent = atom.getParent();
        if (parent != null && parent instanceof Molecule) {
            Molecule mol = (Molecule) parent;
            Sgroup gp = mol.findSgroupContaining(atom);
            if (gp != null) {
                for (int i = 0; i < atom.getBondCount(); i++) {
                    MolAtom ligand = (MolAtom) atom.getLigand(i);
                    Sgroup sGroupOfLigand = mol.findSgroupContaining(ligand);
                    if (sGroupOfLigand != gp) {
                        return false;
                    }
                }
            }

        }
        return true;
    }

	public void bondLine(Graphics g, LinePainter linePainter,
						 MoleculeGraph mol, MolBond b, int whichAtom,
						 AtomLabeller atomLabeller, int aromBond,
						 MDocument doc) {
	    synchronized(common) {
		DPoint3[] pts = common.tmpPoints;

		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();

		int idx1 = mol.indexOf(a1);
		int idx2 = mol.indexOf(a2);

		int renderingstyle = common.getRenderingStyle();

		int p1Displ = 0;
		int p2Displ = 0;

		DPoint3 p1;
		DPoint3 p2;

		if (idx1 >= 0 && idx2 >= 0 && renderingstyle <= 262144) {
			p1 = screenCoords[mol.indexOf(a1)];
			p2 = screenCoords[mol.indexOf(a2)];

			// shorten the bond where it enters a visible atom label
			p1Displ = getLabelVisibility(a1, atomLabeller, p1, mol);
			p2Displ = getLabelVisibility(a2, atomLabeller, p2, mol);
			p1Displ &= 1;
			p2Displ &= 1;

			FontMetrics fmnormal = normalFontMetrics;

			if ((p1Displ > 0 || p2Displ > 0) && fmnormal != null) {
				double dx = p2.x - p1.x;
				double dy = p2.y - p1.y;
				double dz = p2.z - p1.z;

				double L = Math.sqrt(dx * dx + dy * dy);
				double fac = ((double) fmnormal.getAscent()) / ((L * Math.sqrt(2.)));

				if (fac > 0.5) {
					fac = 0.5;
				}

				dx *= fac;
				dy *= fac;
				dz *= fac;

				if (p1Displ > 0) {
					DPoint3 pp1 = pts[3];
					pp1.x = p1.x + dx;
					pp1.y = p1.y + dy;
					pp1.z = p1.z + dz;
					p1 = pp1;
				}

				if (p2Displ > 0) {
					DPoint3 pp2 = pts[4];
					pp2.x = p2.x - dx;
					pp2.y = p2.y - dy;
					pp2.z = p2.z - dz;
					p2 = pp2;
				}
			}
		} else {
			p1 = a1.getLocation();
			p2 = a2.getLocation();

			if (renderingstyle == 393216) {
				// shorten bonds by the ball radius of the connected atoms

				double dx = p2.x - p1.x;
				double dy = p2.y - p1.y;
				double dz = p2.z - p1.z;

				double L = dx * dx + dy * dy + dz * dz;
				L = Math.sqrt(L);

				if (L > 0) {
					double ux = dx / L;
					double uy = dy / L;
					double uz = dz / L;

					double rMul = common.getBallRadius();
					double r = rMul * MolAtom.covalentRadiusOf(a1.getAtno(), 1);

					p1.x += ux * r;
					p1.y += uy * r;
					p1.z += uz * r;
					r = rMul * MolAtom.covalentRadiusOf(a2.getAtno(), 1);
					p2.x -= ux * r;
					p2.y -= uy * r;
					p2.z -= uz * r;
				}
			}

			// project to screen in GP coords
			calcGP(p1);
			calcGP(p2);
		}

		int bf = b.getFlags();

		// draw a box around the middle of the bond
		if ((bf & 0x100) != 0) {
			DPoint3 mp = pts[2];

			mp.x = (p1.x + p2.x) / 2;
			mp.y = (p1.y + p2.y) / 2;
			mp.z = (p1.z + p2.z) / 2;

			int blocksz = (int) (imageSize.scale * common.getBondSpacing() + 0.5);

			g.drawRect((int) (mp.x - blocksz), (int) (mp.y - blocksz), 2 * blocksz,
					   2 * blocksz);
		}

		// draw link node brackets
		if (a1.isLinkNode() && isOuterBondOfLinkNode(a1, a2)) {
			drawLinkNodeBracket(g, a1, p1, p2);
		}

		if (a2.isLinkNode() && isOuterBondOfLinkNode(a2, a1)) {
			drawLinkNodeBracket(g, a2, p2, p1);
		}

		int subStyle[] = new int[2];
		int n = 5;

		switch (bf & 0x7) {
		case 5:
			subStyle[0] = 1;
			subStyle[1] = 2;
			break;
		default:
			break;
		}

		if (subStyle[0] != 0) {
			// draw the bond in n segments with alternating styles
			double dx = (p2.x - p1.x) / n;
			double dy = (p2.y - p1.y) / n;
			double dz = (p2.z - p1.z) / n;
			DPoint3 a = null;

			for (int k = 0; k < n; k++) {
				a = pts[0];
				a.x = p1.x + dx * k;
				a.y = p1.y + dy * k;
				a.z = p1.z + dz * k;

				a = pts[1];
				a.x = pts[0].x + dx;
				a.y = pts[0].y + dy;
				a.z = pts[0].z + dz;

				bondLine(g, linePainter, mol, b, pts[0], p1Displ, pts[1], p2Displ,
						 subStyle[k & 1], whichAtom, aromBond, true, doc);
			}
		} else {
			pts[0].x = p1.x;
			pts[0].y = p1.y;
			pts[0].z = p1.z;
			pts[1].x = p2.x;
			pts[1].y = p2.y;
			pts[1].z = p2.z;

			bondLine(g, linePainter, mol, b, pts[0], p1Displ, pts[1], p2Displ, bf,
					 whichAtom, aromBond, false, doc);
		}
	    }
	}

	private static final boolean isOuterBondOfLinkNode(MolAtom ln, MolAtom oa) {
            int outer1 = ln.getLinkNodeOuterAtom(0);
            int outer2 = ln.getLinkNodeOuterAtom(1);
            return outer1 != -1 && ln.getLigand(outer1) == oa
                || outer2 != -1 && ln.getLigand(outer2) == oa;
	}

	// ln - link node atom
	private void drawLinkNodeBracket(Graphics g, MolAtom ln, DPoint3 p1, DPoint3 p2) {
                if (ln.getMaxRepetitions() <= 1) return;
                double bl = p1.distance(p2);
                if (!(bl > 0)) return;
                double width = imageSize.scale * 1.54 / 4;
                double ux = (p1.x - p2.x) / bl;
                double uy = (p1.y - p2.y) / bl;
                double uz = (p1.z - p2.z) / bl;
                double px = (2 * p1.x + p2.x) / 3;
                double py = (2 * p1.y + p2.y) / 3;
                double pz = (2 * p1.z + p2.z) / 3;
                double vx = -uy;
                double vy = ux;

                double ulx = vx * width;
                double uly = vy * width;
                double lx = px - ulx;
                double ly = py - uly;
                double rx = px + ulx;
                double ry = py + uly;

                int[] xp = new int[4];
                int[] yp = new int[4];
        xp[0] = (int) Math.round(lx + (ux - vx) * width / 3);
        yp[0] = (int) Math.round(ly + (uy - vy) * width / 3);
        xp[1] = (int) Math.round(lx);
        yp[1] = (int) Math.round(ly);
        xp[2] = (int) Math.round(rx);
        yp[2] = (int) Math.round(ry);
        xp[3] = (int) Math.round(rx - (uy - vy) * width / 3);
        yp[3] = (int) Math.round(ry + (ux - vx) * width / 3);

        for (int i = 0; i < 3; ++i)
            g.drawLine(xp[i], yp[i], xp[i + 1], yp[i + 1]);
	}

	private void drawCircle(Graphics g, MolBond b, double[] cc, boolean isInRing) {

		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();

		Point cp = new Point((int) Math.round(cc[0]), (int) Math.round(cc[1]));
		Color c = (Color) ringColors.get(cp);
		boolean paint = false;

		if (c == null) {
			c = g.getColor();
			ringColors.put(cp, c);
			paint = true;
		} else {
			if (common.getSelectionColor().equals(g.getColor()) && a1.isSelected() &&
				a2.isSelected()) {
				if (!common.getSelectionColor().equals(c) && isInRing) { // select color isn't preferred
					paint = true;
				}
			} else {
				// color is neither the current one nor the foreground
				if (((!c.equals(g.getColor()))) &&
					(!c.equals(common.getForeground()))) {
					paint = true;
				}
				else {
					// color is preferred to be foreground in rings
					if (!c.equals(common.getForeground()) && isInRing) {
						paint = true;
					}
				}
			}

			if (paint) {
				c = common.getForeground();
				ringColors.put(cp, c);
			}
		}

		if (paint) {
			Object oldStroke = GraphicsUtil.setStroke(g, getLineThickness());
			int r = (int) (cc[3] + 0.5);
            final Color gColor = g.getColor();
			g.setColor(c);
			GraphicsUtil.drawEllipse(g, cp.x, cp.y, r, r);
            g.setColor(gColor);

			// Restore the original stroke
			GraphicsUtil.setStroke(g, oldStroke);
		}
	}

	private void bondLine(Graphics g, LinePainter linePainter, MoleculeGraph mol,
						  MolBond b, DPoint3 p1, int p1Displ, DPoint3 p2, int p2Displ,
						  int bt, int whichAtom, int aromBond, boolean simpleTcp,
						  MDocument doc) {

		int dispopts = common.getDispopts();
		// rendering mode bits of the display options
		int drawFunk = (dispopts & 0xe0000);

		boolean orHandled = false;
		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();

		// bond type, stereo and cis/trans bits of the flags
		int btst = bt & 0x7;
		int stereooot = bt & 0x18;
		int cisTrans = bt & 0xe0;

		int setSeq = b.getSetSeq();

		Shades shades;
		AromatiCalc arCheck;

		double wireThickness = common.getWireThickness();
		double lineThickness = this.getLineThickness();

		if (doc != null) {
			double brushThickness = doc.getBondSetThickness(setSeq);
			if (brushThickness != 0.0) {
				common.setWireThickness(doc.getBondSetThickness(setSeq));
				linePainter.setLineThickness(this.getLineThickness());
			}
		}

	    if (whichAtom == 3) {
			shades = common.getShades(b, doc);
			orHandled = (p2.z < p1.z) ? (a1.getBondCount() == 1)
									  : (a2.getBondCount() == 1);
		} else if (whichAtom < 3) {
			double mx = (p1.x + p2.x) / 2;
			double my = (p1.y + p2.y) / 2;
			double mz = (p1.z + p2.z) / 2;

			if (whichAtom == 1) {
				orHandled = p2.z < p1.z && a1.getBondCount() == 1;
				p2.x = mx;
				p2.y = my;
				p2.z = mz;

				shades = common.getShades(a1, doc);
			} else {
				orHandled = p1.z < p2.z && a2.getBondCount() == 1;
				p1.x = mx;
				p1.y = my;
				p1.z = mz;

				shades = common.getShades(a2, doc);
			}
		} else {
			shades = null;
		}

		boolean solid = !((btst >= 1) && (btst <= 3)) ||
			(drawFunk == 262144 && orHandled);

		// arrow bonds
		if ((bt & 0x80000000) != 0) {
			linePainter.drawArrow(g, p1, p2, solid, (bt & 7));
			common.setWireThickness(wireThickness);
			linePainter.setLineThickness(lineThickness);
			return;
		}

		// draw bond by style
		boolean lbond = false;
		boolean rbond = false;
		boolean dbond = false;
		boolean aromOnly = false;
		int dashStyle = -1;

	if (btst == 0 && anyBondIsSolidLine) {
		btst = 1;
	}

		double[] cc = common.tmpRingCoords;

		switch (btst) {
		case 0:
			linePainter.dashedLine(p1.x, p1.y, p1.z, p2.x, p2.y, p2.z,
					4, 0, g, shades);

			break;

		case 1:

			if (stereooot == 0) {
				linePainter.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, shades, solid);
			}

			break;

		case 2:
			if (!simpleTcp && cisTrans != 96 && drawFunk <= 131072 && (p1Displ <= 0 || p2Displ <= 0)) {
				arCheck = new AromatiCalc(screenCoords, mol, common.tmpVisited);
				arCheck.setAromOnly(false);

				lbond = (arCheck.calc(b, a2, -1.0, cc) > 0);

				if (!lbond) {
					rbond = (arCheck.calc(b, a2, 1.0, cc) > 0);
				}

				if (!lbond && !rbond) {
					break;
				}

				dashStyle = Integer.MAX_VALUE;
			}

			break;

		case 3:
			if (stereooot == 0 && drawFunk > 131072) {
				linePainter.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, shades, solid);
			}

			break;

		case 4:
			dashStyle = 3;

		case 6:
			if (dashStyle == -1) {
				dashStyle = 1;
			}

		case 7:
			if (dashStyle == -1) {
				dashStyle = 4;
			}

			aromOnly = true;

			int atst1 = a1.getSetSeq();
			int atst2 = a2.getSetSeq();
			int setSeqInt = b.getSetSeq();

			boolean plyNrm = ((((dispopts & 0xc0) == 64) &&
					(a1.getAtno() != a2.getAtno()) &&
					((atst1 <= 0) || (atst1 != atst2)) && (setSeqInt <= 0)));

			arCheck = new AromatiCalc(screenCoords, mol, common.tmpVisited);
			arCheck.setAromOnly(true);

			lbond = (arCheck.calc(b, a2, -1.0, cc) > 0);

			if (lbond && (aromBond == 2) && (cc[3] > 0.5)) {
				drawCircle(g, b, cc, plyNrm);

				dbond = true;
				// the circle replaces the inner line
				lbond = false;
			} else {
				dbond = false;
			}

			rbond = (arCheck.calc(b, a2, 1.0, cc) > 0);

			if (rbond && (aromBond == 2) && (cc[3] > 0.5)) {
				drawCircle(g, b, cc, plyNrm);

				dbond = true;
				rbond = false;
			}

			if (!lbond && !rbond && !dbond) {
				arCheck.setConvexOnly(false);

				lbond = (arCheck.calc(b, a2, -1.0, cc) > 0);
				rbond = (arCheck.calc(b, a2, 1.0, cc) > 0);

				if (!lbond && !rbond) {
					lbond = true;
				}
			}

			linePainter.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, shades, solid);

			break;

		default:
			break;
		}

		linePainter.drawReactingCenter(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, shades, solid, bt);

		if ((btst == 0) || (btst >= 2) || ((btst == 1) && (stereooot != 0))) {
			double dx = p2.x - p1.x;
			double dy = p2.y - p1.y;
			double len = Math.sqrt(dx * dx + dy * dy);
			double ux = dx / len;
			double uy = dy / len;

			if (btst != 0) {
				double inAtstnce = imageSize.scale * common.getBondSpacing();

				// halve distance unless striped line
				if (btst == 2) {
					if (dashStyle < 0) {
						inAtstnce /= 2;
					}
				}
				// narrower stereo wedges unless drawn on a button
				else if (btst == 1 && stereooot != 0 && !common.isOnButton()) {
					inAtstnce *= 0.6666666666666666666;
				}

				double mx = inAtstnce * uy;
				double my = -inAtstnce * ux;

				double t1x = p1.x + mx;
				double t1y = p1.y + my;
				double t2x = p1.x - mx;
				double t2y = p1.y - my;

				double b1x = p2.x + mx;
				double b1y = p2.y + my;
				double b2x = p2.x - mx;
				double b2y = p2.y - my;

				if (dashStyle >= 1) {
					arCheck = new AromatiCalc(screenCoords, mol,
											  common.tmpVisited);

					arCheck.setAromOnly(aromOnly);

					if (lbond) {
						double gap1 = 0.0;
						double gap2 = 0.0;

						if ((whichAtom & 1) == 1 && p1Displ == 0) {
							gap1 = inAtstnce * arCheck.calc(b,
															a1, 1.0, null);
							}

						if ((whichAtom & 2) == 2 && p2Displ == 0) {
							gap2 = inAtstnce * arCheck.calc(b,
															a2, -1.0, null);
							}

						if (isNaN(ux)) {
							ux = dx / Math.sqrt(dx * dx + dy * dy);
						}

						if (isNaN(uy)) {
							uy = dy / Math.sqrt(dx * dx + dy * dy);
						}

						t1x = p1.x + mx + gap1 * ux;
						t1y = p1.y + my + gap1 * uy;
						b1x = p2.x + mx - gap2 * ux;
						b1y = p2.y + my - gap2 * uy;

						if (btst == 2) {
							linePainter.draw2Lines(g, p1.x, p1.y, p2.x, p2.y, t1x, t1y,
									b1x, b1y, this.getLineThickness());
						} else {
							linePainter.dashedLine(t1x, t1y, 0, b1x, b1y, 0, 7,
									dashStyle, g, shades);
						}
					}

					if (rbond) {
						double gap1 = 0.0;
						double gap2 = 0.0;

						if (((whichAtom & 1) == 1) && p1Displ == 0) {
							gap1 = inAtstnce * arCheck.calc(b,
															a1, -1.0, null);
							}

						if (((whichAtom & 2) == 2) && p2Displ == 0) {
							gap2 = inAtstnce * arCheck.calc(b,
															a2, 1.0, null);
							}

						if (isNaN(ux)) {
							ux = dx / Math.sqrt(dx * dx + dy * dy);
						}

						if (isNaN(uy)) {
							uy = dy / Math.sqrt(dx * dx + dy * dy);
						}

						t1x = p1.x - mx + gap1 * ux;
						t1y = p1.y - my + gap1 * uy;
						b1x = p2.x - mx - gap2 * ux;
						b1y = p2.y - my - gap2 * uy;

						if (btst == 2) {
							linePainter.draw2Lines(g, p1.x, p1.y, p2.x, p2.y, t1x, t1y,
									b1x, b1y, this.getLineThickness());
						} else {
							linePainter.dashedLine(t1x, t1y, 0, b1x, b1y, 0, 7, dashStyle,
									g, shades);
						}
					}
				} else if (cisTrans == 96) {
					// crossed lines
					linePainter.drawLine(g, t1x, t1y, 0, b2x, b2y, 0, shades, solid);
					linePainter.drawLine(g, t2x, t2y, 0, b1x, b1y, 0, shades, solid);
				} else if (stereooot == 8) {
					paintBondUp(g, p1, b1x, b1y, b2x, b2y);
				} else if (stereooot == 16) {
					paintBondDown(g, linePainter, shades, solid, whichAtom, (dispopts & 0x100000) != 0, p1,
							dx, dy, len, mx, my);
				} else if (stereooot == 24) {
					paintBondEither(g, linePainter, shades, solid, whichAtom, p1, inAtstnce, dx, dy, len, mx, my);
				} else {
					if (drawFunk <= 131072) {
						linePainter.draw2or3Line(g, p1.x, p1.y, p2.x, p2.y,
												 imageSize.scale * common.getBondSpacing(),
												 this.getLineThickness(), btst);
					} else {
						if (whichAtom < 3) {
							t1x = p1.x + mx;
							t1y = p1.y + my;
							t2x = p1.x - mx;
							t2y = p1.y - my;
							b1x = p2.x + mx;
							b1y = p2.y + my;
							b2x = p2.x - mx;
							b2y = p2.y - my;
						}

						linePainter.drawLine(g, t1x, t1y, 0, b1x, b1y, 0, shades, solid);
						linePainter.drawLine(g, t2x, t2y, 0, b2x, b2y, 0, shades, solid);
					}
				} // build 2 lines by offsetting
			}
		}

		common.setWireThickness(wireThickness);
		linePainter.setLineThickness(lineThickness);
	}

	private static void paintBondUp(Graphics g, DPoint3 from, double tx, double ty, double bx, double by) {
		int[] xp = new int[3];
		int[] yp = new int[3];
		xp[0] = (int) Math.round(from.x);
		yp[0] = (int) Math.round(from.y);
		xp[1] = (int) Math.round(tx);
		yp[1] = (int) Math.round(ty);
		xp[2] = (int) Math.round(bx);
		yp[2] = (int) Math.round(by);
		g.fillPolygon(xp, yp, 3);
	}
		
	
	private void paintBondDown(Graphics g, LinePainter lp, Shades shades,
					boolean shaded, int atomno, boolean reversed,
					DPoint3 p1, double dx, double dy, double len,
					double x1, double y1) {
		int n = (int)(Math.round(len));
		int inc = Math.max((int)Math.round(getLineThickness() * 2.5 + 0.5), 2);
		for (int i = n; i >= 0; i -= inc) {
			double t = (i / len);
			double ar = t;
			if (reversed)
				ar = (1 - t);
			double ax = p1.x + dx * t;
			double ay = p1.y + dy * t;
			double wx = x1 * ar;
			double wy = y1 * ar;
         lp.drawLine(g, ax + wx, ay + wy, 0.0, ax - wx, ay - wy, 0.0, shades, shaded);
		}
	}

	private void paintBondEither(Graphics g, LinePainter lp, Shades shades,
					boolean shaded, int atomno, DPoint3 p1,
					double lineWidth, double dx, double dy, double len,
					double x1, double y1) {
		int n = (int)(len + 0.5);
		int inc = (int)(0.75 * lineWidth + 0.5);
		if (inc < 1) inc = 1;
		
		double plastX = 0;
		double plastY = 0;
		
		for (int i = n; i >= inc; i -= (2 * inc)) {
			double t = (i / len),
				   t2 = ((i - inc) / len);
			double ax = p1.x + ((dx + x1) * t),
				   ay = p1.y + ((dy + y1) * t);
			double bx = p1.x + ((dx - x1) * t2),
				   by = p1.y + ((dy - y1) * t2);
			lp.drawLine(g, ax, ay, 0.0, bx, by, 0.0, shades, shaded);
			if (i < n) {
				// connect the previous stroke to this one
				lp.drawLine(g, plastX, plastY, 0.0, ax, ay, 0.0, shades, shaded);
			}

			plastX = bx;
			plastY = by;
		}
	}
	
	
	private void paintAtom(Graphics g, LinePainter lp, MolAtom at,
					   MoleculeGraph mhpar, MoleculeGraph mhrend,
					   RgMoleculeGraphIface rgig,
					   boolean[][] sel_rgmbrs,
					   boolean paintOutline,
               AtomLabeller labeller,
					   Vector tvectors,
					   double[] w,
					   MDocument doc) {
		int dispopts = common.getDispopts();
		boolean paintRSlabel = 
				(imageSize.scale >= 5) && checkShowRS(at, mhpar, mhrend, rgig, sel_rgmbrs);

		int ndx = mhpar.indexOf(at);

		DPoint3 p = screenCoords[ndx];

		int pix = (int)Math.round(p.x);
		int piy = (int)Math.round(p.y);
		if(pix < atomMinx)
			atomMinx = pix;
		if(piy < atomMiny)
			atomMiny = piy;

		if (at.getAttach() != 0 &&
                        isAttachVisible(at, common)) {
      		tvectors.addElement(at);
		}

		if (! common.isAtomVisible(at)) {
      		return;
		}

        int mask = at.getFlags();
        int renderingStyle = common.getRenderingStyle();
        int ballradius = 0;

        int labelVis = getLabelVisibility(at, labeller, p, mhpar);
        boolean showH = ((labelVis & 4) != 0);
        
        if (renderingStyle == 393216 || 
            renderingStyle == 524288) {
          //ball & stick
          Image ball = common.getBallImage(at, mhrend, imageSize.scale / 1.54);
          if (ball != null) {
            double ballRadiusD = MolAtom.covalentRadiusOf(at.getAtno(), 1) * imageSize.scale / 1.54;
            if (renderingStyle == 393216)
              ballRadiusD *= common.getBallRadius();
            ballradius = (int)Math.round(ballRadiusD);
            int ballSize = (int)(ballRadiusD*2.0 + 0.5);
            int x = (int)Math.round(p.x - ballRadiusD);
            int y = (int)Math.round(p.y - ballRadiusD);
            g.drawImage(ball, x, y, ballSize, ballSize, null);
            if (x < atomMinx) atomMinx = x;
            if (y < atomMiny) atomMiny = y;
          }
        }

        if ((labelVis == 0 && !(paintRSlabel && ndx >=0)) || normalFontMetrics == null) {
          // no label: in wireframe mode only a dot marks the atom
          if (renderingStyle == 131072) {
            g.setColor(common.getColor(at, doc));
            int thickline = getLineThicknessAsInt();
            g.fillRect((int)Math.round(p.x) - thickline,
                  (int)Math.round(p.y) - thickline,
                  2 * thickline + 1, 2 * thickline + 1);
          }
          at.setCorners(0, 0, 0, 0);
        } else {
          //there may be drawable label
          int[] hCount_isotope_sym_charge_radical = new int[7];
          
          String mainlabel = "";
          String sublabel = "";
          int lpcount = 0;
          boolean showLonePairs = (dispopts & 0x1000000) != 0 && 
              (lpcount = mhrend.getLonePairCount(ndx)) != 0;
          if (!showLonePairs && at.getRadical() != 0) {
            showLonePairs = true;
            lpcount = 0;
          }
          if((labelVis & 1) != 0) {
            hCount_isotope_sym_charge_radical[5] = -1;
            int atomMap = at.getAtomMap();
            int atno = at.getAtno();
            if (atno == 209 || atno == 210) {
              mainlabel += (atomMap == 0 ? "Unmap" : "Map:" + atomMap);
              labelVis = 1;
            } else { 
              String atomSymbol = getAtomSymbol(at, showH, showLonePairs, dispopts, hCount_isotope_sym_charge_radical, preTransform);
              if (hCount_isotope_sym_charge_radical[0] <= 0 && hCount_isotope_sym_charge_radical[1] <= 0)
                findAtomSymbol(at, atomSymbol, hCount_isotope_sym_charge_radical);
              
              // a hydrogen is not labelled in the space filling styles unless selected
              if (renderingStyle <= 262144 || !atomSymbol.equals("H") || at.isSelected())
                mainlabel += atomSymbol;
            }
          }
          if((labelVis & 2) != 0) {
            sublabel = labeller.getLabels(at, ndx);
          }
          if (paintRSlabel) {
            int par = mhpar.getChirality(ndx);
            if (par != 0) {
              String aq = ((par & 0x40) == 0x40 ? "?" : "");
              String rst = 
                  (((par & 0x80) == 0x80) ? "\\italic{(R" + aq + ")}" : 
                  (((par & 0x100) == 0x100) ? "\\italic{(S" + aq + ")}" : ""));
              mainlabel += rst;
            }
          }
          
          double patomx = p.x;
          double patomy = p.y;
          if (mainlabel.length() != 0 || sublabel.length() != 0) {
            paintAtomLabel(g, lp, at, mainlabel, sublabel, p, hCount_isotope_sym_charge_radical, w, paintOutline, ballradius, renderingStyle, doc);
          }
          if (showLonePairs) {
            paintLonePairs(g, at, lpcount, showH);
          }
          
        }	
    }

  private boolean checkShowRS(MolAtom at, MoleculeGraph mhpar,
          MoleculeGraph mhrend, RgMoleculeGraphIface rgig, 
          boolean[][] sel_rgmbrs) {
    // 2: show all stereo labels, 1: only for absolute stereo
    int stereoMode = (common.getDispopts() & 0xc000) >> 14;
    boolean sthpar = false;
    if (rgig != null && rgig.getRgroupCount() > 0) {
      if (mhrend.indexOf(at) >= 0) {
        if (rgig.getRootG().isAbsStereo())
          sthpar = true;
      } else {
        long mbrid = rgig.getRgroupMemberID(at);
        if (mbrid != -1) {
          int rgi = rgig.getRgroupIndex(mbrid);
          int ri = rgig.getRgroupMemberIndex(mbrid);
          if (sel_rgmbrs[rgi][ri])
            sthpar = true;
        }
      }
      return sthpar && (stereoMode == 2 || 
              stereoMode == 1);
    }
    return (stereoMode == 2 ||
	       (stereoMode == 1 && 
	        (mhpar.isAbsStereo() || at.getStereoGroupType() == 1)));
  }
	
	private void paintAtomLabel(Graphics g, LinePainter lp, MolAtom at, 
					String mainlabel, String sublabel, DPoint3 p, 
					int[] retar, double[] w, boolean paintOutline, 
					int ballradius, int renderingStyle,
					MDocument doc) {
		TextGraphics tg = new TextGraphics(mainlabel, retar);
		Font orig_f = normalFont, orig_f2 = italicFont, orig_f3 = smallFont;
		Font atfont = common.getAtomSetFont(at.getSetSeq(), doc);
		if (atfont != null) {
			double tmpdouble = 0.4 * imageSize.scale;
			int fontsize = (int)(tmpdouble + 0.5);
			double sz = atfont.getSize() * fontsize / 12;
			normalFont = FontMaker.makeFont(atfont.getStyle(), (int)sz, atfont);
			italicFont = FontMaker.makeFont(Font.ITALIC, (int)sz, atfont);
			smallFont = FontMaker.makeFont(atfont.getStyle(), (int)(sz / 1.3), atfont);
		}
		FontMetrics fm = getFontMetrics(normalFont, g);
		FontMetrics fmi = getFontMetrics(italicFont, g);
		FontMetrics fms = getFontMetrics(smallFont, g);
		FontMetrics orig_fm = labelFontMetrics;
		boolean alternate = false;
		if((at instanceof SgroupAtom) && ((SgroupAtom)at).hasAlternativeName() && ((SgroupAtom)at).getRightName() != null) {
			alternate = true;
		}
		int altArray = tg.draw(0, 0, 0, null, null, getTextScale(),
						normalFont, fm, italicFont, fmi, smallFont, fms,
						retar, alternate);
		
		int formulawidth = altArray & 0x0000ffff, formulaheight = altArray >> 16;
		int labelwidth = 0, extralabel1Width = 0;
		int commawidth = 0, extralabel2Width = 0;
		TextGraphics tg2 = null, tg3 = null, label2g1 = null, label2gcomma = null, label2g2 = null;
		if (!sublabel.equals("")) {
			tg3 = tg2 = new TextGraphics(sublabel, null);
			labelwidth = tg2.draw(0, 0, 0, null, null, getTextScale(),
							normalFont, fm, italicFont, fmi, labelFont, orig_fm, null);
			String extralabel = at.getExtraLabel();
			if (extralabel != null && !extralabel.equals("")) {
				// the extra label is cut from the sublabel and painted apart
				tg3 = new TextGraphics(sublabel.substring(0, sublabel.indexOf(extralabel)) + "}", null);
				if (extralabel.indexOf("|") == -1) {
					label2g1 = new TextGraphics("_{" + extralabel + "}", null);
					extralabel1Width = label2g1.draw(0, 0, 0, null, null, getTextScale(),
										normalFont, fm, italicFont, fmi, labelFont, orig_fm, null);
				} else {
					int sep = extralabel.indexOf("|");
					label2g1 = new TextGraphics("_{" + extralabel.substring(0, sep) + "}", null);
					extralabel1Width = label2g1.draw(0, 0, 0, null, null, getTextScale(),
										normalFont, fm, italicFont, fmi, labelFont, orig_fm, null);
					label2gcomma = new TextGraphics("_{,}", null);
					commawidth = label2gcomma.draw(0, 0, 0, null, null, getTextScale(),
										normalFont, fm, italicFont, fmi, labelFont, orig_fm, null);
					label2g2 = new TextGraphics("_{" + extralabel.substring(sep + 1) + "}", null);
					extralabel2Width = label2g2.draw(0, 0, 0, null, null, getTextScale(),
										normalFont, fm, italicFont, fmi, labelFont, orig_fm, null);
				}
			}
		}
		
		int ascent = fm.getAscent(), descent = fm.getDescent();
		
		int ah = ascent + descent,
				vca = retar[2];
		
		// update the bond weights used for placing the label
		if (renderingStyle <= 262144)
			bondweights(at, w, mainlabel, preTransform);
		
		int x0 = (int)Math.round(p.x), y0 = (int)Math.round(p.y);
		if (mainlabel.length() > 0) {
			if (retar[5] >= 0 && retar[6] > 0 && mainlabel.charAt(0) != '[') {
				SgroupAtom sat = null;
				int labelCenter = 0;
				if (at instanceof SgroupAtom) {
					sat = (SgroupAtom)at;
					labelCenter = sat.getLabelCenter();
				}
				if (sat == null || labelCenter != 0 || sat.hasAlternativeName()) {
					x0 = (int)Math.round(p.x - 0.5 * (2 * retar[5] + retar[6]));
				} else {
					x0 = (int)Math.round(p.x - 0.5 * formulawidth);
				}
			} else {
				x0 = (int)Math.round(p.x - 0.5 * formulawidth * (1 + w[0]));
			}
		}
		
		if(os.equals("Linux")){
			y0 = (int)Math.round(p.y + 0.225 * fm.getMaxAdvance());
		} else {
			y0 = (int)Math.round(p.y + 0.3 * fm.getHeight());
		}
		if (vca > 0)
			y0 -= formulaheight;
		else if (vca == 0)
			y0 -= formulaheight / 2;
		
		boolean paintsel = at.isSelected();
		
		boolean pelim = common.isValenceErrorVisible() && common.isErrorVisible() && at.hasValenceError();
		
		g.setColor((paintsel ? (pelim ? Color.red : common.getSelectionColor()) : common.getBackground()));
		// calculate corners
		DPoint3 dxy1 = calcMolP(x0, y0 - ascent), dxy2 = calcMolP(x0 + formulawidth, y0 + descent);
		preTransform.transform(dxy1);
		preTransform.transform(dxy2);
		at.setCorners(dxy1.x, dxy1.y, dxy2.x, dxy2.y);
		
		int visbc = countVisibleBonds(at, common);
		
		if ((renderingStyle <= 262144 && visbc != 0 && !mainlabel.equals("")) || paintsel) {
			int height = ah + formulaheight;
			if (paintOutline) {
				// paint the label shifted around itself to get an outline
				int ww = (int)(getLineThickness(imageSize.scale / 1.54, common.getWireThickness(), 1.0, 0) + 0.5);
				for (int I = -ww; I <= ww; ++I) {
					int wx = (int)Math.round(Math.sqrt(ww * ww - I * I));
					
					for (int J = -wx; J <= wx; ++J)
						if (J != 0 || I != 0)
							tg.draw(1, x0 + J, y0 + I, g, null, getTextScale(), 
									normalFont, fm, italicFont, fmi, smallFont, fms, retar);
				}
				
			} else {
				int x_0 = x0;
				if (formulawidth < height / 2) {
					x_0 -= (height / 2 - formulawidth) / 2;
					formulawidth = height / 2;
				}
				tg.draw((paintsel ? 3 : 2), x0, y0, g, common,
								getTextScale(),
								normalFont, fm, italicFont, fmi, smallFont, fms, retar, alternate);
			}
		}
		Color fill = common.getForeground();
		if (! paintsel && renderingStyle <= 262144) {
			fill = common.getColor(at, doc);
		}
		g.setColor(fill);
		int[] altArray3 = new int[] {0, 0, 0, 0, 0, 0, 0};
		altArray = tg.draw(1, x0, y0, g, null, getTextScale(),
						normalFont, fm, italicFont, fmi, smallFont, fms, 
						altArray3, alternate);
		
		if (tg2 != null) {
			g.setColor(common.getForeground());
			Point pp = getLabelsP(at, x0, y0, formulawidth, new int[] { labelwidth, 0 }, null,
							retar, fms, fm, ballradius);
			g.getColor();
			tg3.draw(1, pp.x, pp.y, g, null, getTextScale(),
							normalFont, fm, italicFont, fmi, labelFont, orig_fm, null);
			if (label2g1 != null) {
				// paint first extra label only
				g.setColor(at.getExtraLabelColor(0) == 0 ? common.getForeground() : new Color(at.getExtraLabelColor(0)));
				label2g1.draw(1, pp.x + labelwidth - (extralabel1Width + commawidth + extralabel2Width), pp.y, g, null, getTextScale(),
								normalFont, fm, italicFont, fmi, labelFont, orig_fm, null);
				if (label2gcomma != null) {
					// paint comma
					g.setColor(fill);
					label2gcomma.draw(1, pp.x + labelwidth - (commawidth + extralabel2Width), pp.y, g, null, getTextScale(),
									normalFont, fm, italicFont, fmi, labelFont, orig_fm, null);
					// paint last extra label
					g.setColor(at.getExtraLabelColor(1) == 0 ? common.getForeground() : new Color(at.getExtraLabelColor(1)));
					label2g2.draw(1, pp.x + labelwidth - (extralabel2Width), pp.y, g, null, getTextScale(),
									normalFont, fm, italicFont, fmi, labelFont, orig_fm, null);
				}
			}
			g.setColor(fill);
		}
		normalFont = orig_f;
		italicFont = orig_f2;
		smallFont = orig_f3;
		
		if (x0 < atomMinx)
			atomMinx = x0;
		if (y0 - ascent < atomMiny)
			atomMiny = y0 - ascent;
		if (pelim && ! paintsel) {	// underline the label of an unselected atom with a valence error
			g.setColor(Color.red);
			lp.drawLine(g, x0, y0 + 1, 0, x0 + formulawidth, y0 + 1, 0, null, false);
		}
		
    }

  private void paintLonePairs(Graphics g, MolAtom at, int lonePairs, boolean showHCount) {
    MarvinModule m = (MarvinModule) MarvinModule.load("LonePairPainter", null);
    m.modfunc(new Object[] {g, preTransform, transformMatrix, at, new Double(0.4 * mag0 * 1.54), new Integer(lonePairs), new Boolean(showHCount), smallFont});
	}

	/**
	* Returns a bit mask of what is to be painted for the atom:
	* 1	the atom symbol,
	* 2	the atom labels,
	* 4	the hydrogen count.
	* In 2D, an atom between two nearly opposite bonds of the same type
	* gets its symbol painted.
	*/
	private int getLabelVisibility(MolAtom at, AtomLabeller labeller, DPoint3 dxy, MoleculeGraph molhan) {
		int visbc = countVisibleBonds(at, common);
		int retval = labeller.getLabelVisibility(at, visbc, molhan.getDim());
		if (common.getRenderingStyle() == 0 &&
						(retval & 1) == 0 &&
						visbc == 2 && at.getBond(0).getType() ==
						      at.getBond(1).getType() && molhan.getDim() == 2) {
			MolBond b1 = at.getBond(0), b2 = at.getBond(1);
			if (visbc != at.getBondCount()) {
				// take the first two bonds to non-hydrogen neighbours
				b1 = null;
				b2 = null;
				int nextb = 0;
				while (b2 == null) {
					MolBond selb = at.getBond(nextb++);
					if (selb.getOtherAtom(at).getAtno() != 1) { // not hydrogen
						if (b1 == null)
							b1 = selb;
						else
							b2 = selb;
					}
				}
			}
			MolAtom a1 = b1.getOtherAtom(at), a2 = b2.getOtherAtom(at);
			int ai1 = molhan.indexOf(a1), ai2 = molhan.indexOf(a2);
			if (ai1 >= 0 && ai2 >= 0) {
				DPoint3 dz1 = screenCoords[ai1];
				DPoint3 dz2 = screenCoords[ai2];
				double dx1 = dz1.x - dxy.x;
				double dy1 = dz1.y - dxy.y;
				double dx2 = dz2.x - dxy.x;
				double dy2 = dz2.y - dxy.y;
				double dot = dx1 * dx2 + dy1 * dy2;
				if (dot < 0) {
					double len1 = dx1 * dx1 + dy1 * dy1;
					double len2 = dx2 * dx2 + dy2 * dy2;
					// squared cosine of the bond angle, without square roots
					if (dot * (dot / len1 / len2) > 0.98) {
						retval |= 1;
						int nHydrogen = at.getImplicitHcount() + at.getExplicitHcount();
						int ho = common.getDispopts();
						if (nHydrogen != 0 && (ho & 3) != 0) {
							retval |= 4;
						}
					}
				}
			}
		}
		return retval;
	}

	private static int countVisibleBonds(MolAtom atom, MolPainterCommon common) {
		int ret = atom.getBondCount();
		if ((common.getDispopts() & 4) == 0)
			ret -= atom.getExplicitHcount();
		return ret;
	}

	private void paintBond(Graphics g, LinePainter linePainter, Object[] bonds, int i, MoleculeGraph graph, AtomLabeller labeller, StringBuffer buff, MDocument molInfo) {
		int dim = getDim(graph, common.getDispopts());
		MolBond bond = (MolBond)bonds[i];
		int setno = bond.getSetSeq();
		int f = bond.getFlags();
		MolAtom atom1 = bond.getAtom1();
		MolAtom atom2 = bond.getAtom2();
		int rStyle = common.getRenderingStyle();
		if (!common.isBondVisible(bond))
			return;
		boolean allAtomsSelected = atom1.isSelected() && atom2.isSelected();
		int wethex = f & 0x1f8;

		if (allAtomsSelected || (common.isSetColoringEnabled() && molInfo != null && molInfo.getBondSetColor(setno) != null)) {	// selected or set colored
			Color color;
			if (allAtomsSelected)
				color = common.getSelectionColor();
			else
				color = common.getBondSetColor(bond.getSetSeq(), molInfo);
			g.setColor(color);
			bondLine(g, linePainter, graph, bond, 3, labeller, dim, molInfo);
		} else if (wethex == 0 || wethex == 64 || wethex == 32) {
                        Color color1 = null;
                        if (atom1.getSetSeq() == 0 || (atom1.getSetSeq() != 0 && molInfo != null))
                        color1 = common.getColor(atom1, molInfo);

                        if (color1 == null)
                        color1 = common.getForeground();

                        Color color2 = null;
                        if (atom2.getSetSeq() == 0 || (atom2.getSetSeq() != 0 && molInfo != null))
                        color2 = common.getColor(atom2, molInfo);

                        if (color2 == null)
                        color2 = common.getForeground();

                        g.setColor(color1);

                        if (color1 == color2) {
                             bondLine(g, linePainter, graph, bond, 3, labeller, dim, molInfo);
                        } else if (rStyle > 131072 && !(getLineThickness() < 1.5)) {
                             bondLine(g, linePainter, graph, bond, 1, labeller, dim, molInfo);
                             g.setColor(color2);
                             bondLine(g, linePainter, graph, bond, 2, labeller, dim, molInfo);
                        } else {
                             linePainter.setEndColors(color1, color2);
                             bondLine(g, linePainter, graph, bond, 3, labeller, dim, molInfo);
                             linePainter.setEndColors(null, null);
                        }
		} else {
			g.setColor(common.getForeground());
			bondLine(g, linePainter, graph, bond, 3, labeller, dim, molInfo);					// not colored
		}

		if (rStyle <= 131072 && graph.getEdgeCount() < 300 && (f & 0x1f) == 1)
			paintBondCrossingPoints(g, graph, bonds, bond, i);

		String bondLabel = createBondLabel(bond, graph, buff);
		if (bondLabel != null) {
			DPoint3 p0 = screenCoords[graph.indexOf(atom1)];
			DPoint3 p1 = screenCoords[graph.indexOf(atom2)];
			int x = (int)Math.round(0.5*(p0.x + p1.x));
			int y = (int)Math.round(0.5*(p0.y + p1.y));
			FontMetrics fmx; Font fmf;
			if (bondLabel.equals("\"") || bondLabel.equals("?") || (f & 0x1e000600) > 0) {
				fmx = normalFontMetrics;
				fmf = normalFont;
			} else {
				fmx = smallFontMetrics;
				fmf = smallFont;
			}

			if (fmx != null) {
				drawText(g, fmf, fmx, italicFont, italicFontMetrics, fmf, fmx, x, y, 1, allAtomsSelected ? common.getSelectionColor() : common.getForeground(), bondLabel);
			}
		}
	}
	
	private Rectangle getTextBounds(Graphics g, Font nff, FontMetrics nffm, Font iff, FontMetrics iffm, Font bff, FontMetrics bffm, String str) {
		int ascent = nffm.getAscent();
		int descent = nffm.getDescent();
		TextGraphics tg = new TextGraphics(str, null);
		int twd = tg.draw(0, 0, 0, g, null, getTextScale(), nff, nffm, iff, iffm, bff, bffm, null);
		return new Rectangle(twd, ascent + descent);
	}

	/**
	 * Draws text at given coordinate position in the default font.
	 */
	public void drawText(Graphics g, DPoint3 p, String str) {
		calcGP(p);
		int x = (int)Math.round(p.x);
		int y = (int)Math.round(p.y);
		drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics, smallFont, smallFontMetrics, x, y - normalFontMetrics.getAscent(), 0, null, SimpleTeX.convertShort2TeX(str, 0));
	}

	private void drawText(Graphics g, Font nff, FontMetrics nffm, Font iff, FontMetrics iffm, Font bff, FontMetrics bffm, int x, int y, int center, Color color, String str) {
		Color orig = g.getColor();
		int ascent = nffm.getAscent();
		int descent = nffm.getDescent();
		TextGraphics tg = new TextGraphics(str, null);
		int twd = tg.draw(0, 0, 0, null, null, getTextScale(), nff, nffm, iff, iffm, bff, bffm, null);
		int width = twd & 0xFFFF;
		int height = ascent + descent + (twd >> 16);
		if (center == 1) {
			x -= width / 2;
			y -= height / 2;
		}
		// Mode 2 clears the text box in the background colour; mode 1 then draws the text itself,
		// and the original colour is restored afterwards.
		g.setColor(common.getBackground());
		tg.draw(2, x, y + ascent, g, common, getTextScale(), nff, nffm, iff, iffm, bff, bffm, null);
		g.setColor((color != null) ? color : orig);
		tg.draw(1, x, y + ascent, g, null, getTextScale(), nff, nffm, iff, iffm, bff, bffm, null);
		g.setColor(orig);
	}

	private void paintBondCrossingPoints(Graphics g, MoleculeGraph graph, Object[] bonds, MolBond bond, int i) {
		// Clears the background where this bond crosses a later visible single bond of the same parent.
		CGraph m = bond.getParent();
		for (int j = i + 1; j < bonds.length; j++) {
			if (bonds[j] instanceof MolBond) {
				MolBond bond1 = (MolBond)bonds[j];
				if (bond1.getParent() == m && common.isBondVisible(bond1) && (bond1.getFlags() & 0x1f) == 1) {
					DPoint3 cp = crossing(graph, bond, bond1);
					if (cp != null) {
						g.setColor(common.getBackground());
						int r = 2 * getLineThicknessAsInt();
						g.fillRect((int)Math.round(cp.x) - r, (int)Math.round(cp.y) - r, 2 * r + 1, 2 * r + 1);
					}
				}
			}
		}
	}

	private DPoint3 crossing(MoleculeGraph graph, MolBond bond1, MolBond bond2) {
		MolAtom x1, x2, y1, y2;
		x1 = bond1.getAtom1();
		x2 = bond1.getAtom2();
		y1 = bond2.getAtom1();
		y2 = bond2.getAtom2();
		if (x1 == y1 || x1 == y2 || x2 == y1 || x2 == y2)
			return null;
		int i1 = graph.indexOf(x1);
		int i2 = graph.indexOf(x2);
		int i3 = graph.indexOf(y1);
		int i4 = graph.indexOf(y2);
		if (i1 < 0 || i2 < 0 || i3 < 0 || i4 < 0)
			return null;

		DPoint3 p1 = screenCoords[i1];
		DPoint3 p2 = screenCoords[i2];
		DPoint3 p3 = screenCoords[i3];
		DPoint3 p4 = screenCoords[i4];

		double u = (p1.y - p3.y) * (p4.x - p3.x) - (p1.x - p3.x) * (p4.y - p3.y);
		double d = (p2.x - p1.x) * (p4.y - p3.y) - (p2.y - p1.y) * (p4.x - p3.x);
		if (d != 0) {
			double t = u / d;
			double g = p4.x - p3.x;
			if (t > 0 && t < 1 && g != 0) {
				double h = p1.x - p3.x + t * (p2.x - p1.x);
				if (g < 0) {
					h = -h;
					g = -g;
				}
				if (h > 0 && h < g)
					return new DPoint3(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
			}
		}
		return null;
	}

	private String createBondLabel(MolBond bond, MoleculeGraph graph, StringBuffer buff) {
		buff.setLength(0);
		int dispopts = common.getDispopts();
		int f = bond.getFlags();
		if ((f & 0x80) != 0)
			buff.append("C/T?");
		int rc = f & 0x600;
		if (rc != 0) {
			if (buff.length() != 0)
				buff.append(' ');
			buff.append((rc == 512) ? "rng" : "chn");
		}
		if ((dispopts & 0x10000) != 0) {
			if (buff.length() != 0)
				buff.append(' ');
			int ds = graph.getStereo2(bond);
			if (ds != 0) {
				buff.append((ds == 64) ? "\\italic{(Z)}" :
							((ds == 32) ? "\\italic{(E)}" :
												 	"\\italic{(EZ?)}"));
			} 
		}
		if ((dispopts & 0x2000) != 0) {
			if (buff.length() != 0)
				buff.append(' ');
			int len = (int)(100.0 * bond.getLength() + 0.5);
			buff.append(String.valueOf(len / 100));
			buff.append('.');
			String str = "0" + (len % 100);
			buff.append(str.substring(str.length() - 2, str.length()));
		}
		MolAtom a1 = bond.getAtom1();
		MolAtom a2 = bond.getAtom2();
		if (a1.getAtno() == 115 || a2.getAtno() == 115) {	// marks the bond that leads to the highest numbered neighbour of such an atom
		int i;
			for (i = 0; i < 2; i++) {
				MolAtom ra, oa;
				if (i == 0) {
					ra = a1;
					oa = a2;
				} else {
					ra = a2;
					oa = a1;
				}
				if (ra.getAtno() == 115) {
					int ridx = graph.indexOf(oa);
					int rn = ra.getBondCount();
					if (rn > 1) {
						int j;
						for (j = rn - 1; j >= 0; j--) {
							CNode ln = ra.getLigand(j);
							if (ln != oa && graph.indexOf(ln) > ridx)
								break;
						}
						if (j == -1) { // It's the highest numbered neighbour
							if (buff.length() != 0)
								buff.append(' ');
							buff.append('"');
						}
					}
				}
			}
		}
		String qs = bond.getQuerystr();
		if (qs != null)
			buff.append(qs);

		boolean addQuest = false;
		int flags = f & 0x18;

		if (flags == 16 || flags == 8) {
			MolAtom wa = (bond.getStereo1(a1) == flags ? a1 : a2);
			int ow = (dispopts & 0xc000) >> 14;
			int atf = wa.getFlags();
			addQuest = ((atf & 0x40) == 0x40);
		}
		if (addQuest)
			buff.append("?");

		return (buff.length() != 0) ? buff.toString() : null;
	}

	private void resetFonts0() {
		normalFont = null;
		normalFontMetrics = null;
		italicFont = null;
		italicFontMetrics = null;
		boldFont = null;
		boldFontMetrics = null;
		smallFont = null;
		smallFontMetrics = null;
		labelFont = null;
		labelFontMetrics = null;
		bigBoldFont = null;
		bigBoldFontMetrics = null;
	}

	/**
	 * Resets the font properties of this molecule painter.
	 */
	public void resetFonts() {
		resetFonts0();
		FontMaker.staticReset();
	}

	private void initFonts(Graphics g) {
		Font[] fonts;
		if (TextGraphics.JAVA12_TEXT_SCALING) {
			fonts = new Font[] {common.getBaseFont(),		common.getBaseItalicFont(), common.getBaseSmallFont(),
			                    common.getBaseLabelFont(),	common.getBaseBoldFont(),   common.getBaseBigBoldFont()};

		} else {
			fonts = FontMaker.initFonts(g, new Font[] {normalFont, italicFont, smallFont, labelFont}, imageSize.scale,
											atomSize, common.getBaseFont());
		}
		if ((normalFont = fonts[0]) != null) {
			normalFontMetrics = getFontMetrics(fonts[0], g);
			if (g != null)
				g.setFont(fonts[0]);
		}
		if ((italicFont = fonts[1]) != null)
			italicFontMetrics = getFontMetrics(fonts[1], g);
		if ((smallFont = fonts[2]) != null)
			smallFontMetrics = getFontMetrics(fonts[2], g);
		if ((labelFont = fonts[3]) != null)
			labelFontMetrics = getFontMetrics(fonts[3], g);
		if ((boldFont = fonts[4]) != null)
			boldFontMetrics = getFontMetrics(fonts[4], g);
		if ((bigBoldFont = fonts[5]) != null)
			bigBoldFontMetrics = getFontMetrics(fonts[5], g);
	}

	private static int bondweights(MolAtom atom, double[] weight, String label, CTransform3D trans) {
		atom.bondweights(weight, trans);
		int xpos = weight[1] < 0 ? 1 : (weight[1] > 0 ? -1 : 0);
		if (label != null) {
			int lablen = label.length();
			if (lablen <= 1 || (lablen == 2 && !label.equals(label.toUpperCase())))
				weight[0] = 0;
			if (lablen >= 1 && label.charAt(0) != '[')
				weight[1] = 0;
		}
		return xpos;
	}

	private static FontMetrics getFontMetrics(Font fnt, Graphics g) {
		if (g != null)
			return g.getFontMetrics(fnt);
		return Toolkit.getDefaultToolkit().getFontMetrics(fnt);
	}

	/**
	 * Creates a Font instance based on the base font of the given common settings.
	 */
	public static Font makeFont(int style, int size, MolPainterCommon common) {
		return FontMaker.makeFont(style, size, common.getBaseFont());
	}

	private static int getDim(MoleculeGraph graph, int dispopts) {
		if (graph.getDim() == 3 || (dispopts & 0x38) == 24)
			return 3;
		return 2;
	}

	public void initZoom() {
		preTransform.setScale(1.0);
		invPreTransform.setScale(1.0);
		updateTransform();
	}

	public static double[] getLargestBondAngle2D(MolAtom atom) {
		int n = atom.getBondCount();
		int[] indices = new int[n];
		for (int i = 0; i < n; i++)
			indices[i] = i;
		double[] angles = bondAngles(atom, indices);
		return getLargestBondAngle2D(indices, angles);
	}

	public static double[] getLargestBondAngle2D(int[] indices, double[] angles) {
		sortAngles(angles, indices, null);
		double[] diffs = calcAngleDiffs(angles, indices, null);
		double maxdiff = 0;
		double a0 = 0;
		for (int i = 0; i < angles.length; i++) {
			if (Math.abs(diffs[i]) > maxdiff) {
				a0 = angles[i];
				maxdiff = diffs[i];
			}
		}
		return new double[] {a0, maxdiff};
	}

	public static double[] bondAngles(MolAtom atom, int[] bidxs) {
		int n = bidxs.length;
		double[] angles = new double[n];
		DPoint3 p = atom.getLocation();
		for (int i = 0; i < n; i++) {
			MolAtom na = (MolAtom)atom.getLigand(bidxs[i]);
			angles[i] = p.angle2D(na.getX(), na.getY());
		}
		return angles;
	}

	public static double[] calcAngleDiffs(double[] angles, int[] bondidxs, int[] lowbondidxs) {		// Also sorts the parameters according to the angles
		sortAngles(angles, bondidxs, lowbondidxs);
		int n = angles.length;
		double[] diffs = new double[n];
		for (int i = 0; i < n - 1; i++)
			diffs[i] = angles[i + 1] - angles[i];
		if (n > 0)
			diffs[n - 1] = angles[0] - angles[n - 1] + 2*Math.PI;
		return diffs;
	}

	public static void sortAngles(double[] angles, int[] bondidxs, int[] lowbondidxs) {
		int n = angles.length;
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				if (angles[i] > angles[j]) {
					double a = angles[i];
					angles[i] = angles[j];
					angles[j] = a;
					int k = bondidxs[i];
					bondidxs[i] = bondidxs[j];
					bondidxs[j] = k;
					if (lowbondidxs != null) {
						k = lowbondidxs[i];
						lowbondidxs[i] = lowbondidxs[j];
						lowbondidxs[j] = k;
					}
				}
			}
		}
	}

	private static Point getLabelsP(MolAtom a, int x, int y, int lw, int[] position, double[] angleA, int[] penhf, FontMetrics labelFontMetrics, FontMetrics nsFontMetrics, int qlimit0) {
		int bc = a.getBondCount();
		double angle = 0;
		int dx = 0;
		int dy = 0;
		if (bc <= 0) {
			if (angleA != null) {
				angleA[0] = -(0.75 * Math.PI);
				position[1] = 10;
			}
			return new Point(x - 10, y + 10);
		} else {
			int hc = (a.getAttach() != 0) ? 1 : 0;
			double[] ang = getLargestBondAngle2D(a); // double[] {a0, max};
			double a0 = ang[0];
			double gap = ang[1]; // max
			angle = a0 + gap/2.0;
			if (Math.abs(angle) < 1e-05)
				angle = 0;
			if (bc == 1)
				angle = (a0 > 0) ? a0 - Math.PI : a0 + Math.PI;
			if (hc != 0)
				angle += gap/4.0;
			int hw = Math.round(position[0]/2) + 6;
			int hh = labelFontMetrics.getAscent();
			int dy0 = -(int)Math.round(Math.tan(angle) * hw);
			int dx0 = (int)Math.round((1/Math.tan(angle)) * hh);
			dx = 0;
			if (Math.abs(dx0) <= hw && angle != 0)
				dx = (Math.cos(angle) > 0) ? Math.abs(dx0) : -Math.abs(dx0);
			else
				dx = (Math.cos(angle) > 0) ? hw : -hw;
			dy = 0;
			if (Math.abs(dy0) > hh)
				dy = (Math.sin(angle) > 0) ? -hh : hh;
			else
				dy = (Math.sin(angle) > 0) ? -Math.abs(dy0) : Math.abs(dy0);

			int cx = -Math.round(position[0]/2) + Math.round(lw/2) + (int)Math.round(Math.cos(angle) * lw / 2.0);
			int cy = -Math.round(hh / 2);
			if (penhf != null) {
				cy += (penhf[2] == -1) ? nsFontMetrics.getAscent() : 0;
			}
			position[0] = dx + cx;
			position[1] = Math.abs(dy + cy);
			x += dx;
			y += dy;
			x += cx + (int)Math.round(Math.cos(angle)*qlimit0);
			y += cy - (int)Math.round(Math.sin(angle)*qlimit0);
			if (angleA != null)
				angleA[0] = angle;
		}
		return new Point(x, y);
	}

    /**
     * Finds atom symbol portion in a string.
     * Depends on implementation in MolAtom.getAtomSymbol()
     * Handles super-, subscript mode, and special chars.
     * <ul>
     * <li><code>indices[0]</code>: position of atom symbol starting in string.
     * <li><code>indices[1]</code>: length of atom symbol as substring.
     * </ul>
     * @param atom MolAtom to find symbol of.
     * @param symbol string that contains atom symbol.
     * @param indices array of length 2.
     */
    private static void findAtomSymbol(MolAtom atom, String symbol,
                                       int[] indices) {
        if (atom instanceof SgroupAtom) {
            indices[0] = findBondCharPosition(atom, symbol);
            indices[1] = 1;
        } else if (symbol.length() == 0) {
            return;
        } else {
            int index = 0;
            char cp = symbol.charAt(index);                                           // c(urrent) p(osition)
            if (symbol.startsWith(": ")) {
                String ss = symbol;
                while (ss.startsWith(": ")) {  // skip bond count symbols
                    ss = ss.substring(2);
                    index += 2;
                }
                cp = symbol.charAt(index);
            }
            if (cp == '_' || cp == '^') { // skip atom annotations according to format
                index++;
                int level = 0;
                if (symbol.charAt(index) == '{') {
                    level = 1;
                    for (index++; level > 0 && index < symbol.length(); index++) {
                        char c = symbol.charAt(index);
                        if (c == '{') {
                            level++;
                        } else if (c == '}') {
                            level--;
                        }
                    }
                }
                if (level != 0) {
                    // couldn't find '}' or bad structure.
                    return;
                }
                indices[0] = index;
            } else {
                indices[0] = index;
            }
            while (symbol.endsWith(" :")) { // skip trailing bond count symbols
                symbol = symbol.substring(0, symbol.length() - 2);
            }
            while (index < symbol.length() &&
                   (! (symbol.charAt(index) == '_' || symbol.charAt(index) ==
                       '^'))) {
                index++;
            }
            indices[1] = index - indices[0];
        }
    }

    /**
     * Returns the displayed symbol of an atom, converted to TeX form
     * for the atomic numbers 116 and 117.
     * @param atom the atom
     * @param opt1 first symbol option
     * @param opt2 second symbol option
     * @param dispFlags display flags
     * @param indices symbol indices filled by the atom
     * @param transform the transformation
     */
    private static String getAtomSymbol(MolAtom atom, boolean opt1, boolean opt2,
                                        int dispFlags, int[] indices,
                                        CTransform3D transform) {
        int options = 0;
        if (opt1) {
            options |= 2;
            if ((dispFlags & 4) == 0) {
                options |= 4;
            }
        }
        if (opt2) {
            options |= 8;
        }
        String symbol = atom.getAtomSymbol(options, atom.getFlags(), indices, transform);
        int atno = atom.getAtno();
        if (atno == 117) {
            symbol = "\\italic{" + symbol + "}";
        } else if (atno == 116) {
            symbol = SimpleTeX.convertShort2TeX(symbol, 0);
        }
        return symbol;
    }

    /**
     * Calculates rectilinear cell based multipage rectangle of a mol.
     * @param document The document
     */
    public Dimension calcMolMultipageRectangle(MDocument document) {
        if (document == null) {
            return new Dimension(0, 0);
        }
        DPoint3 origin = document.getPageSettings().getUpperLeftPoint();
        double width = document.getPageSettings().getWidth() *
                       document.getPageSettings().getColumnCount();
        double height = document.getPageSettings().getHeight() *
                        document.getPageSettings().getRowCount();

        Point pLeft = calcGP(origin.x, origin.y, 0);
        Point pRight = calcGP(origin.x + width, origin.y + height, 0);

        DPoint3 molLeft = calcMolP(pLeft.x - getCorner().x, pLeft.y - getCorner().y);
        DPoint3 molRight = calcMolP(pRight.x - getCorner().x, pRight.y - getCorner().y);

        return new Dimension((int)Math.ceil (Math.abs(molLeft.x - molRight.x)), (int)Math.ceil (Math.abs(molLeft.y - molRight.y)));
    }

    /**
     * Calculates rectilinear cell based multipage rectangle of a mol,
     * limited by the current bounds.
     * @param document The document
     */
    public Dimension calcMolMultipageBoundingRectangle(MDocument document) {
        if (document == null) {
            return new Dimension(0, 0);
        }
        DPoint3 origin = document.getPageSettings().getUpperLeftPoint();
        double width = document.getPageSettings().getWidth() *
                       document.getPageSettings().getColumnCount();
        double height = document.getPageSettings().getHeight() *
                        document.getPageSettings().getRowCount();
        Rectangle bounds = getBounds();
        Point pLeft = calcGP(origin.x, origin.y, 0);
        Point pRight = calcGP(origin.x + width, origin.y + height, 0);

        int copRX = Math.max(bounds.x, pLeft.x - getCorner().x);
        int copRY = Math.max(bounds.y, pLeft.y - getCorner().y);

        DPoint3 molLeft = calcMolP(Math.min(bounds.x + bounds.width, pRight.x), Math.min(bounds.y + bounds.height, pRight.y));
        DPoint3 molRight = calcMolP(copRX, copRY);


        return new Dimension((int)Math.ceil (Math.abs(molLeft.x - molRight.x)), (int)Math.ceil (Math.abs(molLeft.y - molRight.y)));
    }

    /**
     * Returns the upper left point of the selected cell in GP.
     * @param psettings The page setup object
     */
    public DPoint3 getSelectedMultipageCell(PageSettings psettings) {
        DPoint3 upperLeft = (DPoint3)psettings.getUpperLeftPoint().clone();

        int i = psettings.getSelectedPage() % psettings.getColumnCount();
        int j = psettings.getSelectedPage() / psettings.getColumnCount();
        upperLeft.x = upperLeft.x + i * psettings.getWidth();
        upperLeft.y = upperLeft.y + j * psettings.getHeight();
        calcGP(upperLeft);

        return upperLeft;
    }

    /**
     * Returns the multipage cells's dimension in GP.
     * @param psettings The page setup object
     */
    public Dimension getMultipageCellBounds(PageSettings psettings) {
        Dimension bounds = new Dimension(0, 0);
        DPoint3 upperLeft = (DPoint3)psettings.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(upperLeft.x + psettings.getWidth(), upperLeft.y + psettings.getHeight(), upperLeft.z);
        calcGP(upperLeft);
        calcGP(bottomRight);
        bounds.height = (int)Math.abs(upperLeft.y - bottomRight.y);
        bounds.width = (int)Math.abs(upperLeft.x - bottomRight.x);

        return bounds;
    }


    /**
     * Returns a fit to width scale of the actual mdocument measured in the document measurement units.
     * and scaled to graphics coordinate units.
     * @param window the actual window dimension
     * @param document the actual mdocument.
     */
    public double getWidthFitScale(Dimension window, MDocument document) {
        PageSettings psettings= document.getPageSettings();

        DPoint3 upperLeft = (DPoint3)psettings.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(upperLeft.x + psettings.getWidth(), upperLeft.y + psettings.getHeight(), upperLeft.z);
        calcGP(upperLeft);
        calcGP(bottomRight);

        return (window.width - 5) / Math.abs(upperLeft.x - bottomRight.x);
    }

    /**
     * Returns a fit to height scale of the actual mdocument measured in the document coordinate units
     * and scaled to graphics coordinate units.
     * @param window the actual window dimension
     * @param document the actual mdocument.
     */
    public double getHeightFitScale(Dimension window, MDocument document) {
        PageSettings psettings= document.getPageSettings();

        DPoint3 upperLeft = (DPoint3)psettings.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(upperLeft.x + psettings.getWidth(), upperLeft.y + psettings.getHeight(), upperLeft.z);
        calcGP(upperLeft);
        calcGP(bottomRight);

        return (window.height - 5) / Math.abs(upperLeft.y - bottomRight.y);
    }

    /**
     * Updates multipage setting accordingly its actual row and column positions when the the current scale is changed.
     * @param psettings the actual page setting
     * @param window the actual window dimension
     */
    public void updateMultipage(PageSettings psettings, Dimension window) {
        double cx = window.width / 2;
        double cy = window.height / 2;
        DPoint3 upperLeft = (DPoint3)psettings.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(upperLeft.x + psettings.getWidth(), upperLeft.y + psettings.getHeight(), upperLeft.z);
        calcGP(upperLeft);
        calcGP(bottomRight);
        double cellWidth = Math.abs(upperLeft.x - bottomRight.x);
        double cellHeight = Math.abs(upperLeft.y - bottomRight.y);
        int colNum = (int)( (cx - upperLeft.x) / cellWidth);
        int rowNum = (int)( (cy - upperLeft.y) / cellHeight);
        if (rowNum < 0) {
            rowNum = 0;
        }
        if (rowNum >= psettings.getRowCount()) {
            rowNum = psettings.getRowCount() - 1;
        }
        if (colNum < 0) {
            colNum = 0;
        }
        if (colNum >= psettings.getColumnCount()) {
            colNum = psettings.getColumnCount() - 1;
        }
        psettings.setSelectedPage(rowNum * psettings.getColumnCount() + colNum);
    }

    /**
     * Finds position of first occurrence of <code>atom</code> symbol in
     * <code>atomSymbol</code>. Depends on implementation in MolAtom.getAtomSymbol()
     * @return position of first atom symbol occurrence.
     */
    private static int findBondCharPosition(MolAtom atom, String atomSymbol) {
        int position = -1;

        if (atomSymbol != null) {
            if (atom instanceof SgroupAtom) {
                MolAtom[] aa =
                        ( (SgroupAtom)atom).getSgroup().getAttachAtoms();
                if (aa.length > 0) {
                    position = atomSymbol.indexOf(aa[0].getSymbol());
                }
            } else {
                position = atomSymbol.indexOf(atom.getSymbol());
            }
        }

        return position;
    }

    /**
     * Paints the page number text to the bottom of the pager panel.
     * @param g The graphics object.
     * @param pdim The the pager panels actual dimension.
     * @param text The page number text.
     */
    public void paintMultipageInfo(Graphics g, Dimension pdim, String text) {
        Color c = g.getColor();
        Font f = g.getFont();

        // text
        g.setFont(getCommon().getBaseFont());
        g.setColor(getCommon().getBackground());
        g.fillRect(0, pdim.height - (int)(getCommon().getBaseFont().getSize() * 1.5), pdim.width, pdim.height);

        g.setColor(c);
        int yOffset = (int)(getCommon().getBaseFont().getSize() * 0.5);
        int xOffset = yOffset;
        g.drawString(text, xOffset, pdim.height - yOffset);

        g.setFont(f);
    }

    private int getRgroupLabelWidth(int atno) {
        String rname;
        if (atno != 0) {
          rname = "R" + atno + " = ";
        } else {
          rname = "R = ";
        }

        double textscale = getTextScale();

        return (int)(boldFontMetrics.stringWidth(rname) * textscale);
    }

    /**
     * Scales the painter to fit the actual fragment
     * to the actual matrix table cell dimension and returns
     * the resulting bounds.
     * @param forprint Flag for graphics use
     * @param mols Array of the molecules of the fragment
     * @param atno Rgroup number
     * @param cellDim Dimension of the actual table cell
     */
    public Rectangle fitFragment(boolean forprint, MoleculeGraph[] mols,
                                 int atno, Dimension cellDim) {
        Rectangle bounds = new Rectangle(0, 0);
        double widthFitScale, heightFitScale, fitScale;
        int rgroupLabelWidth = 0;

        setBoundsFor(mols);
        bounds = getBounds();

        //we add label width to the picture extension
        if (atno != 0) {
            rgroupLabelWidth = getRgroupLabelWidth(atno);
            bounds.x -= rgroupLabelWidth;
            bounds.width += rgroupLabelWidth;
        }

        widthFitScale = cellDim.width / (double)bounds.width;
        heightFitScale = cellDim.height / (double)bounds.height;

        fitScale = Math.min(widthFitScale, heightFitScale);

        setScale(getScale() * fitScale);
        bounds = getBounds();

        //then we add the scaled label width to the new bounds
        if (atno != 0) {
            int width = (int)(rgroupLabelWidth * fitScale);
            bounds.x -= width;
            bounds.width += width;
        }

        //and finally, we center the bounds in the cell along the free direction
        if (fitScale == heightFitScale) {
            bounds.x -= (cellDim.width - bounds.width) / 2;
        } else {
            bounds.y -= (cellDim.height - bounds.height) / 2;
        }
        return bounds;
    }
}
