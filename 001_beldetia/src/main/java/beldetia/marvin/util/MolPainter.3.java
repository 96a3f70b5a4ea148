package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Paints molecules, molecule graphs and document objects,
 * as well as highlights and rotation/move feedback pictures,
 * onto any <code>java.awt.Graphics</code> object.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
    private static String os = System.getProperty("os.name");

    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0);
    private double trax = 0, tray = 0;
    private boolean centralized = false, fixbounds;
    /**
     * Layout is centre x, centre y, half-width rx and half-height ry; getBounds spans x - rx to x
     * + rx, so the width is 2 * rx.
     */
    private double[] boundsXYRR = new double[4];
    private double mag0;
    private double atomSize = 0.4;
    private transient Font normalFont = null, bigBoldFont = null;
    private transient FontMetrics normalFontMetrics = null, bigBoldFontMetrics = null;
    private CTransform3D transformMatrix = new CTransform3D();
    private CTransform3D preTransform = new CTransform3D();
    private CTransform3D invPreTransform = new CTransform3D();
    private boolean anyBondIsSolidLine = false;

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
        // hilitAtomPair switches antialiasing off on return, so it is switched back on here.
        common.setAntialiasing(pntr, true);
        Object bonds[] = new Object[1];

        bonds[0] = bond;
        // Locking common guards the shared tmpStringBuffer and the font fields while painting.
        synchronized (common) {
            if (normalFont == null)
                initFonts(pntr);

            // Refreshes anyBondIsSolidLine for this molecule before the bond is painted.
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
        // Bit 1 is set for display quality above zero, and bit 2 when the object has focus.
        if (common.getDispQuality() > 0)
            state |= 1;
        if (mdoc.getFocus() == obj)
            state |= 2;
        MoleculeGraph mg = mdoc.getMainMoleculeGraph();
        // For an R-group molecule the root is checked, which is where a reaction arrow can be
        // found.
        if (mg instanceof RgMolecule)
            mg = ((RgMolecule) mg).getRoot();
        // Children of the reaction arrow are painted with the atom highlight colour, except
        // midpoints, which are skipped entirely.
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
        // Atoms are ringed only for s-groups without children, at half the atom size (0.2 by
        // default).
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
        // A detached label gets one frame at its absolute position. An attached label gets one
        // frame per atom.
        if (dsg.isDataDetached()) {
            DPoint3 a = dsg.getAbsoluteXY();
            calcGP(a);
            // r is relative to the anchor, so it is added to the screen position of the anchor.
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
        // Example: with scale 30.8 and aoff 0.5, deltax is 10, so the square is 20 pixels wide and
        // centred on the point.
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
        // The axis (-ny, nx, 0) is perpendicular to (nx, ny) in the screen plane. A quarter turn
        // about it tilts the feedback ring toward the given direction. The nx = 1 fallback above
        // keeps this axis from being a zero vector.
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
        // In the 2D case each side has two points, at radius deltax and deltax + toff. That
        // doubles the array, so 6 sides give 12 points.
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
                // Subtracting the sine makes positive angles turn counter-clockwise on screen,
                // where y grows downward.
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
        // The modulo closes the ring by joining the last point to the first. Segments are drawn
        // only where the depth test puts them behind the centre. In the 2D case, with positive
        // aoff, ao1 lies above p.z, so only the ao2 ring and the connecting segments are drawn.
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
            // Any Throwable from drawLine is logged and swallowed, so painting continues with the
            // next line.
            System.err.println("Graphics.drawLine bug " + x1 + " " + y1 + " " + x2 + " " + y2 + " " + th.getMessage());
        }
    }

    private static boolean isNaN(double d) {
        // NaN is the only double value not equal to itself.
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
            // Reapplies centring with the new size. An unchanged size leaves the transform
            // untouched.
            setCentralized(centralized);
        }
    }

    /**
     * Get size of the image to paint.
     */
    public MolImageSize getImageSize() {
        // A clone is returned, so callers cannot change this painter's size.
        return (MolImageSize) imageSize.clone();
    }


    /**
     * Returns true if the bounds of the image were specified.
     *
     * @see #getBounds
     */
    public boolean areBoundsSet() {
        synchronized (common) {
            // Bounds count as set only when both radii are nonzero.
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
            // This is the inverse of the scale / 1.54 used when drawing. Example: a 200 x 100 area
            // with rx 5 and ry 2 gives alpha 20 and beta 25, so the result is 20 * 1.54 = 30.8. A
            // zero radius yields Infinity for that axis.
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
                // Half the image width in model units, minus the x radius, puts the bounds box in
                // the middle. Example: width 400 and mag0 20 give 10 - rx. mag0 must be nonzero.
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
        // Both corners are built before anything is written back, because arr[2] and arr[3] are
        // overwritten with corner values right after. Input is centre and radii in four slots;
        // output is two corners in six slots.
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
            // The screen's upper left corner is the model corner with the larger y.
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
        // The rectangle is widened by one pixel on each side. Example: centre x 50 and rx 10 give
        // x 39 and width 21.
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

        // ishow 0 means all lines are shown; otherwise at most ishow. For example, 5 lines with
        // ishow 3 draw 3.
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
        // Pads by the descent on every side. Example with fallback metrics and one 32-pixel line:
        // top -15, bottom 7, left -3, right 35, giving Rectangle(-3, -15, 38, 22).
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
        // While fixbounds is set, the stored bounds are kept unchanged.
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
        // This overload recomputes even when fixbounds is set; only null is skipped.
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
            // Runs before the bounds are measured, so the measured bounds include its effect.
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
        // Only two dispopts bits are read. If both are clear, the molecule property decides. If
        // only 0x400000 is set, any-bonds are solid. Any other combination makes them not solid.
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
        // The last argument is true only for a reaction that has no document.
        paintArrow(pntr, li1, dispopts, point1, point2, rxn.getReactionArrowType(), rxn.getDocument() == null);
        
        common.setAntialiasing(pntr, true);
 
        DPoint3[][] dph = new DPoint3[2][]; // screen positions of molecules of the reaction
        CTransform3D trans = transformMatrix;
        // Index k runs over the two sides of the reaction. Component centres are converted to
        // screen positions here.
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
                        // Only components whose centre is not to the right (dx <= 0) are
                        // candidates. So each component gets one "+" toward its nearest left-side
                        // neighbour, and the leftmost component gets none.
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
                // No "+" is drawn until initFonts has created the bold font.
                if (closest >= 0 && bigBoldFont != null) {
                    Molecule mol1 = rxn.getComponent(k, i),
                            mol2 = rxn.getComponent(k, closest);
                    DPoint3 dp1 = dph[k][closest];
                    // Drawing the "+" sign between the two components
                    {
                        // The "+" sits at fraction drw_umax along the line from center1 to dp1,
                        // taking the mean of the two per-molecule values; for example, 0.4 and 0.6
                        // place it at the midpoint.
                        double drw_umax = (calcUMaxOrMin(center1, dp1, mol1, 0) +
                                calcUMaxOrMin(center1, dp1, mol2, 1)) / 2.0,
                                dphx = center1.x + drw_umax * (dp1.x - center1.x),
                                dphy = center1.y + drw_umax * (dp1.y - center1.y);
                        int dx20 = bigBoldFontMetrics.stringWidth("+"),
                                dy20 = bigBoldFontMetrics.getHeight();
                        pntr.setFont(bigBoldFont);
                        // Half the glyph width centres the sign horizontally. The baseline moves
                        // down by 7/24 of the line height using integer division, so a height of
                        // 24 gives 7.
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
                    // The corners are normalised so that x1 <= x2 and y1 <= y2.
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


}
