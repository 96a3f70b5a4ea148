package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MMoleculeMovie;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.Serializable;
import java.util.Vector;

/**
 * Painter for a molecule document. It flattens the document into a drawing list, paints the
 * multipage grid and page headers, and draws highlight rings and circles around points.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {
    private static String os = System.getProperty("os.name");

    private MolPainterCommon common;
    private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);

    private transient Font normalFont = null;
    private transient FontMetrics normalFontMetrics = null;

    /**
     * Screen coordinates of the graph union atoms.
     */
    private transient DPoint3[] screenCoords;

    /**
     * Fills array in drawing order and returns the number of entries written. Each chemical struct
     * or movie frame adds its bonds, incipient bonds and atoms, then the graph itself. Other
     * objects are added as they are. The array must be sized from countObjects, which gives an
     * upper bound because entries in hidden sets are skipped here.
     */
    private int fillObjectArray(Object[] array, MDocument doc,
                                Vector bonds) {
        int index = 0;
        int pos;

        for (int i = 0, o_cnt = doc.getObjectCount(); i < o_cnt; ++i) {
            MObject mol = doc.getObject(i);

            if (mol instanceof MChemicalStruct) {
                MoleculeGraph mg = ((MChemicalStruct) mol).getMoleculeGraph();

                // The call removes this graph's atom pairs from bonds, so no pair is written
                // twice.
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

        // Only the atom pairs that no graph claimed are still in bonds here, so they go last.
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
        // The mask and the value 524288 (0x80000) must match the ones in countObjects, or the
        // array sized from the count can overflow.
        int rgmode = mode & 0xe0000;

        // Uses the root graph of an R-group molecule unless bit 0x4000000 is set. countObjects has
        // to pick the same graph.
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

            // A bond is listed only when the sets of both its atoms are visible.
            if (common.isSetVisible(sn1) && common.isSetVisible(sn2)) {
                array[index++] = (mg.getEdge(i));
            }
        }

        Vector inc_bonds = findIncipientBondsInMol(bonds, mol);
        int i_cnt = (inc_bonds != null) ? inc_bonds.size() : 0;

        // The pairs go in the reverse of the order findIncipientBondsInMol returned them.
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

    /**
     * Upper bound for fillObjectArray: the incipient bonds once, plus one entry per plain object,
     * plus the atoms, bonds and incipient bonds of each graph and one for the graph itself. Graphs
     * get null for bonds because all pairs are already counted at the top.
     */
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

        // This ignores set visibility, so it can exceed the number actually filled.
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
        // The colour is set even when nothing is drawn.
        g.setColor(common.getMultipageColor());

        if (doc == null) {
            return;
        }

        PageSettings pageSettings = doc.getPageSettings();
        if (!pageSettings.isMultiPageEnabled()) {
            return;
        }

        // columnCount + 1 vertical lines close the grid. For example, 2 columns give lines at x0,
        // x0 + w and x0 + 2w.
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
        // rowCount + 1 horizontal lines, each spanning all columns.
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
        // Copies are used so that calcGP never touches the page settings' own point.
        DPoint3 firstPoint = (DPoint3) ps.getUpperLeftPoint().clone();
        calcGP(firstPoint);
        DPoint3 point1 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 point2 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 point3 = (DPoint3) ps.getUpperLeftPoint().clone();
        DPoint3 point4 = (DPoint3) ps.getUpperLeftPoint().clone();
        for (int i = 0; i < ps.getColumnCount(); i++) {
            for (int j = 0; j < ps.getRowCount(); j++) {
                // Inset rectangle of page (i, j): the left and top margins are added, the right
                // and bottom margins subtracted. Points 1 to 4 are its top left, top right, bottom
                // left and bottom right corners.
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

        // Pages are numbered row by row from 0. With 3 columns, page 4 is column 1, row 1. A
        // column count of 0 makes this divide by zero.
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
            // If font setup still leaves no font, nothing is drawn.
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

                // Every page shows the name of the main molecule, padded with 8 spaces, at the
                // left edge two font heights below the page top. Other graph types get an empty
                // title.
                String title = "";
                MoleculeGraph mg = doc.getMainMoleculeGraph();
                if (mg instanceof Molecule) {
                    title = "        " + ((Molecule) mg).getName();
                }
                TextGraphics.drawString(g, title,
                        (int) Math.ceil(points1.x),
                        (int) Math.ceil(points1.y + 2 * normalFontMetrics.getHeight()),
                        getTextScale());

                // Page numbers are 1-based and go row by row. With 3 columns, i = 1 and j = 1 give
                // "Page 5 of n". The trailing spaces and the subtracted width right-align the text
                // to the page's right edge.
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
        // Stays null when the document has no matching arrow, so callers must treat null as empty.
        Vector result = null;
        MObject mol;

        for (int i = 0, o_cnt = doc.getObjectCount(); i < o_cnt; ++i) {
            mol = doc.getObject(i);

            if (mol instanceof MEFlow) {
                MEFlow ef = (MEFlow) mol;
                // Only arrows whose object at index 1 is a MolAtom array count.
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
        // Only the first atom of each pair decides which graph a pair belongs to. A null vector
        // counts as 0.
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

        // This modifies ib: each pair is claimed by the first graph passed in that holds its first
        // atom.
        if (ib != null) {
            for (int i = 0; i < ib.size(); ++i) {
                atoms = (MolAtom[]) ib.elementAt(i);

                if (mg.contains(atoms[0])) {
                    if (result == null) {
                        result = new Vector();
                    }

                    result.addElement(atoms);

                    // Stepping i back after a removal keeps the next element from being skipped.
                    ib.removeElementAt(i--);
                }
            }
        }

        // Returns null, not an empty vector, when no pair matched.
        return result;
    }

    /**
     * Turns the "$REGNO" property into two display lines, or returns null when there is nothing to
     * show. It needs at least one character after the two-letter prefix.
     */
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

            // A non-empty structure whose reaction state matches the prefix gets no lines.
            // Otherwise, "MI123" gives "Internal molecule" and "regno = 123".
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
            // Any other prefix shows the whole string as invalid.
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
        // Entry i matches atom i of the graph union.
        mg = mg.getGraphUnion();

        int cnt = mg.getNodeCount();

        // The array is only reallocated when the atom count changes. Otherwise the existing points
        // are overwritten in place.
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
        // Copies keep the caller's points unchanged by calcGP.
        a = (DPoint3) a.clone();
        b = (DPoint3) b.clone();
        calcGP(a);
        calcGP(b);

        // Example: radius 0.5 at scale 30.8 gives a 10-pixel arc radius and a diameter of 20.
        double arcRadius = imageRadius * (imageSize.scale / 1.54);
        int diameter = (int) (2.0 * arcRadius + 0.5);

        // direction from a to b in degrees (screen y axis points downwards); 0 if the points coincide
        double dx = (b.x - a.x), dy = (b.y - a.y);
        double eps = 1.54e-12;
        int angle = 0;

        if ((dx * dx + dy * dy) > (eps * eps)) {
            // atan2 gives degrees in (-180, 180], so adding 180.5 yields (0.5, 360.5]. The int
            // cast rounds, and % 360 turns 360 into 0. The added 180 makes the angle point from b
            // toward a.
            angle = (int) (180.5 + Math.atan2(-dy, dx) * 180.0 / Math.PI) % 360;
        }

        // At a, the 180-degree arc is centred on that angle, so it faces away from b. At b, it
        // starts 180 degrees later and faces away from a.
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
        // A copy is passed because hilitPoint0 converts its argument in place.
        hilitPoint0(new DPoint3(a), radius, g);
        common.setAntialiasing(g, false);
    }

    private void hilitPoint0(DPoint3 a, double radius, Graphics g) {
        g.setColor(common.getAtomHighlightColor());
        calcGP(a);
        // The same radius scaling as ringAround, so a radius of 0.5 at scale 30.8 draws a circle
        // 20 pixels across.
        double r = radius * (imageSize.scale / 1.54);
        int d = (int) (2.0 * r + 0.5);
        // Using x,y as top-left corner and width,height extent
        // as drawOval does.
        g.drawOval((int) (a.x - r), (int) (a.y - r), d, d);
    }
}
