package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.Shades;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.marvin.util.text.SimpleTeX;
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
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

    private static String os = System.getProperty("os.name");

    private MolPainterCommon common = null;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);

    private double atomSize = 0.4;

    private transient Font normalFont = null;
    private transient Font italicFont = null;
    private transient Font smallFont = null;

    private transient FontMetrics normalFontMetrics = null;
    private transient FontMetrics italicFontMetrics = null;
    private transient FontMetrics boldFontMetrics = null;
    private transient FontMetrics smallFontMetrics = null;

    private transient DPoint3[] screenCoords = null;
    private CTransform3D transformMatrix = new CTransform3D();

    private CTransform3D preTransform = new CTransform3D();

    private Hashtable ringColors = new Hashtable();

    private int atomMinx;
    private int atomMiny;



    /**
     * Returns the largest projection of any atom onto the line from dp1 towards dp2, or the
     * smallest when maxIsMin is 1, measured in units of the segment length. An empty molecule or a
     * zero-length segment gives 0.
     */
    private double calcUMaxOrMin(DPoint3 dp1, DPoint3 dp2, Molecule mol,
                                 int maxIsMin) {
        double dx = dp2.x - dp1.x;
        double dy = dp2.y - dp1.y;
        double dz = dp2.z - dp1.z;
        double l = Math.sqrt(dx*dx + dy*dy + dz*dz);
        if (l == 0.0)
            return 0.0;

        // Dividing by l twice makes the dot product a fraction of the segment length. With
        // dp1=(0,0,0), dp2=(2,0,0) and an atom at x=3, ux=0.5 and the result is 1.5.
        double ux = dx/l/l;
        double uy = dy/l/l;
        double uz = dz/l/l;

        double min = 0.0;
        // maxIsMin 0 gives sgn 1, and 1 gives sgn -1. Taking the maximum of the negated values and
        // negating back yields the minimum.
        double sgn = 1 - (2 * maxIsMin);
        int n = 0;
        CTransform3D transform = transformMatrix;
        DPoint3 dp = null;
        for (int i = mol.getAtomCount()-1; i >= 0; i--, n++) {
            dp = mol.getAtom(i).getLocation();
            transform.transform(dp);
            double dot = sgn * (ux * (dp.x - dp1.x) + uy * (dp.y - dp1.y) + uz * (dp.z - dp1.z));
            // The first atom seeds the running extreme, so negative projections are not clipped to
            // the initial 0.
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
            // This is a single scratch graph reused for the bounds of every bracketed group.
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
            // Each atom gets its own copy of the data at its own position. The same point is
            // reused, with x and y reset for each atom.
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
            // If initFonts still leaves no font, nothing is drawn and the graphics font stays
            // unchanged.
            if (normalFont == null)
                return;
        }
        g.setFont(normalFont);
        int lineHeight = normalFontMetrics.getHeight();

        calcGP(dispCoord);
        String line;
        int nl = sg.getDataLineCount();
        int dl = sg.getDisplayedLines();
        // A displayed line count of 0 means all lines; otherwise the smaller count wins. For
        // example, 5 data lines with 3 displayed gives 3.
        nl = dl == 0 ? nl : (nl > dl ? dl : nl);
        for (int i = 0; i < nl; i++) {
            line = sg.getLineOnScreen(i);
            TextGraphics.drawString(g, line, dispCoord.x, dispCoord.y, this.getTextScale());
            // This advances the caller's point, so every data line is drawn one font height below
            // the previous one.
            dispCoord.y += lineHeight;
        }
        g.setFont(savedFont);
    }

    /**
     * Returns the top-left and bottom-right screen corners covering the group and its expanded
     * children. Returns null for a collapsed superatom.
     */
    private Point[] preCalcBoundsOfSgroupFromChildren(Graphics g, MoleculeGraph mg, Sgroup sg, boolean processAlias) {
        if ((sg instanceof SuperatomSgroup) &&
            !((SuperatomSgroup)sg).isExpanded()) return null;
        double[] rect = preCalcBoundsOfSgroup(mg, sg, processAlias);
        Point pl[] = new Point[2];
        pl[0] = calcGP(rect[0], rect[1], rect[2]);
        pl[1] = calcGP(rect[3], rect[4], rect[5]);

        if (sg.getChildSgroupCount() == 0) {
            // Groups of type 1 and 2 keep their exact bounds. All others are widened by 5 pixels
            // on each side.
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
            // Children reserve room for their own labels. The right edge grows by the wider of
            // subscript and superscript, the top rises by the superscript height and the bottom
            // drops by the subscript height. This leaves the graphics font set to the small font.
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
        // Bracket tick length scales with the display scale. For example, atomSize 0.4 and scale
        // 28 give 0.4*28/1.54*0.5, about 3.6, so 4 pixels.
        th = (int)Math.round(atomSize * imageSize.scale / 1.54 * 0.5);	//1.54 = C-C bond length
        // Brackets sit just outside the computed bounds so they do not touch atom labels.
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
            // The superscript is top-aligned at the right bracket, and superatoms show none. The
            // subscript is placed near the lower right corner.
            if (!(sg instanceof SuperatomSgroup) && s.length() != 0) TextGraphics.drawString(g, s, (x1+1), y0+smallFontMetrics.getAscent(), this.getTextScale());
            drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics, smallFont, smallFontMetrics, (x1+1), y1-1-normalFontMetrics.getAscent(), 0, null, SimpleTeX.convertShort2TeX(sg.getSubscript(), 0));
        }
    }

    private double[] preCalcBoundsOfSgroup(MoleculeGraph mg, Sgroup sg, boolean processAlias) {
        // mg is a scratch graph whose contents are replaced on every call.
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
        // Bit 1 carries display quality. Bit 2 marks the focused object and is recomputed for each
        // MObject.
        int flags = common.getDispQuality() > 0 ? 1 : 0;
        String label;
        StringBuffer sb = common.tmpStringBuffer;
        Object obj;
        sb.setLength(0);
        // Reset to the largest int so the first painted atom sets the minimum.
        atomMinx = Integer.MAX_VALUE;
        atomMiny = Integer.MAX_VALUE;
        Font savedFont = g.getFont();
        double[] bondWeights = common.tmpBondWeights;
        ringColors.clear();

        // This is a shared scratch list that fills while atoms are painted. It is emptied at the
        // end so the next call starts empty.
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
                // This branch reads doc, so doc must be non-null whenever objects contains
                // MObjects.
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
                // After an MObject paints, the antialiasing state is treated as unknown. The next
                // bond, atom or molecule switches it back on before drawing.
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
            FontMetrics fontMetrics= boldFontMetrics;
            for (int i = atomPoolAttachs.size() - 1; i >= 0; i--) {
                atom = (MolAtom)atomPoolAttachs.elementAt(i);
                // prepare the place
                DPoint3 point = (DPoint3)screenCoords[mg.indexOf(atom)].clone();
                // calculate the label and the display position of the atom
                label = prepareDrawAttach(atom, preTransform, imageSize.scale, point, bondWeights);
                // initialize the position of the label
                double x = point.x - 0.5 * fontMetrics.stringWidth(label);
                int ascent = fontMetrics.getAscent();
                // Places the baseline so the text's vertical middle lands on the point. With
                // ascent 10 and descent 4, y = point.y + 3.
                double y = point.y + (ascent - 0.5 * (ascent + fontMetrics.getDescent()));
                // print the atom's label
                TextGraphics.drawString(g, label, x, y, this.getTextScale());
            }
        }
        g.setFont(savedFont);

        ringColors.clear();
        atomPoolAttachs.removeAllElements();
        // Antialiasing is always left off when painting ends.
        common.setAntialiasing(g, false);
    }


    public void paintArrow(Graphics g, LinePainter linePainter, int dispopts,
                        DPoint3 p0, DPoint3 p1, int type, Color color, Color highlightColor)
    {
        CTransform3D transform = transformMatrix;
        // The endpoints are transformed in place, so the caller's points end up in screen
        // coordinates.
        transform.transform(p0);
        transform.transform(p1);

        // The arrow is reversed only when the masked display option equals 262144 and the head
        // lies at smaller z than the tail after transformation.
        boolean reversedSchemeArrow = (dispopts == 262144)
                                            && (p1.z < p0.z);

        g.setColor(common.getForeground());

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
        // For example, 50 degrees gives 50/15, about 3.33, which rounds to 3 and snaps to 45
        // degrees. Because the length l is kept, a zero-length arrow stays zero-length.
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
        // With render false, only the endpoints are transformed and snapped in place.
        if (render) linePainter.drawArrow(g, p0, p1, drawArrow2, type);
    }


    private static boolean isReactionArrow(MoleculeGraph mg, MObject obj) {
        boolean ret = false;

        // For R-group structures, the reaction arrow belongs to the root molecule.
        MoleculeGraph gg = ((mg instanceof RgMolecule) ? ((RgMolecule)mg).getRoot() : mg);

        if (gg instanceof RxnMolecule) {
            MPolyline itsArrow = (MPolyline) ((RxnMolecule)gg).getItsArrow();
            // This matches both the arrow polyline itself and any of its points.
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

        // The atom locations are converted to screen coordinates in place before drawing.
        calcGP(p1);
        calcGP(p2);

        Shades shades;
        // When both atoms are selected, the line uses the selection color with no per-end colors.
        // Otherwise it takes its shades from the first atom and a color from each end atom.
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
        // End colors are cleared so later lines drawn with this painter are not tinted.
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
        // Attach values other than 1, 2 and 3 keep the "*?" label.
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
        // With no clear bond direction, the label is simply offset by half the scale in screen y.
        if (sz <= 0.0015400000000000001)
        {
            bondWeights[0] = 0.;
            bondWeights[1] = -0.5 * scale;
            bondWeights[2] = 0.0;
        }
        else
        {
            // The negative factor turns the bond weight vector around and sets its length to half
            // the scale, which puts the label opposite the bonds. At scale 28 the offset is 14
            // pixels.
            sz = -0.5 * scale / sz;

            bondWeights[0] *= sz;
            bondWeights[1] *= sz;
            bondWeights[2] *= sz;
        }
        point.x += bondWeights[0];
        // The y component enters with the opposite sign because AWT screen y grows downward.
        point.y -= bondWeights[1];

        return label;
    }

    
    private static void calcBounds(MolPainterCommon common, MoleculeGraph[] molecules, double atomSize, double bondLength, boolean processAlias, boolean includeCR, double[] rect, CTransform3D matrix, double scale_hint, MolImageSize lastImageSize) {
        calcBounds(common, molecules, atomSize, bondLength, processAlias, false, includeCR, rect, matrix, scale_hint, lastImageSize);
    }




}
