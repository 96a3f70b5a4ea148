package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

/**
 * Molecule painting class.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

    private transient FontMetrics boldFontMetrics = null;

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
        // Sgroup atoms take the position of the first attachment atom's symbol (-1 if there is
        // none or it is not found) and a fixed length of 1.
        if (atom instanceof SgroupAtom) {
            indices[0] = findBondCharPosition(atom, symbol);
            indices[1] = 1;
        } else if (symbol.length() == 0) {
            return;
        } else {
            int index = 0;
            char cp = symbol.charAt(index);                                           // c(urrent) p(osition)
            // Each leading ": " pair moves the start by 2, so ": : C" gives a start of 4. cp must
            // be reread at the new index.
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
                // A brace group after '_' or '^' is skipped up to its matching '}', counting
                // nested braces. "_{12}C" starts the symbol at 5. Without a brace, only the marker
                // itself is skipped.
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
                // Unbalanced braces leave indices unchanged, exactly as an empty symbol does.
                if (level != 0) {
                    // couldn't find '}' or bad structure.
                    return;
                }
                indices[0] = index;
            } else {
                indices[0] = index;
            }
            // Trailing " :" pairs are cut only so the scan below stops before them. The start
            // index is unaffected.
            while (symbol.endsWith(" :")) { // skip trailing bond count symbols
                symbol = symbol.substring(0, symbol.length() - 2);
            }
            // The symbol runs up to the next '_' or '^' or the end. "_{12}C_2" gives start 5 and
            // length 1.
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
            // Bit 4 is added with bit 2 only when bit 4 of dispFlags is clear. opt2 sets bit 8
            // independently.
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
        // Only atomic numbers 117 and 116 get TeX treatment: 117 is wrapped in \italic{}, and 116
        // is converted by SimpleTeX.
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
        // The full grid spans width times column count, so 3 columns of width 100 give 300.
        double width = document.getPageSettings().getWidth() *
                       document.getPageSettings().getColumnCount();
        double height = document.getPageSettings().getHeight() *
                        document.getPageSettings().getRowCount();

        Point pLeft = calcGP(origin.x, origin.y, 0);
        Point pRight = calcGP(origin.x + width, origin.y + height, 0);

        // Both corners go to graphics points and back to molecule coordinates relative to the
        // painter corner. abs makes corner order irrelevant, and ceil rounds the size up.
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

        // The grid is clipped to the current bounds: the larger of the two left/top edges and the
        // smaller of the two right/bottom edges.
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
        // Works on a copy, because calcGP converts the point in place.
        DPoint3 upperLeft = (DPoint3)psettings.getUpperLeftPoint().clone();

        // Pages are numbered row by row. Page 7 with 3 columns is column 1, row 2.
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

        // Leaves a 5 pixel margin. A 505 wide window and a 250 wide cell give 2.0.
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
        // Integer division happens before widening, so odd sizes lose half a pixel.
        double cx = window.width / 2;
        double cy = window.height / 2;
        DPoint3 upperLeft = (DPoint3)psettings.getUpperLeftPoint().clone();
        DPoint3 bottomRight = new DPoint3(upperLeft.x + psettings.getWidth(), upperLeft.y + psettings.getHeight(), upperLeft.z);
        calcGP(upperLeft);
        calcGP(bottomRight);
        double cellWidth = Math.abs(upperLeft.x - bottomRight.x);
        double cellHeight = Math.abs(upperLeft.y - bottomRight.y);
        // Selects the cell under the window centre. A centre of 400, a grid left of 100 and a cell
        // width of 250 give column 1. Out-of-grid results are clamped to the first or last row and
        // column.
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
        // The colour and font are restored afterwards. Only the colour is restored before drawing,
        // so the text uses the caller's colour.
        Color c = g.getColor();
        Font f = g.getFont();

        // text
        g.setFont(getCommon().getBaseFont());
        g.setColor(getCommon().getBackground());
        // Clears a strip 1.5 font sizes high at the bottom. With size 12 the strip is 18 high, and
        // the text is drawn 6 in from the left with its baseline 6 above the bottom.
        g.fillRect(0, pdim.height - (int)(getCommon().getBaseFont().getSize() * 1.5), pdim.width, pdim.height);

        g.setColor(c);
        int yOffset = (int)(getCommon().getBaseFont().getSize() * 0.5);
        int xOffset = yOffset;
        g.drawString(text, xOffset, pdim.height - yOffset);

        g.setFont(f);
    }

    /**
     * boldFontMetrics is transient and starts null, so it must be set before this is called. Atom
     * number 0 gives "R = ", and 2 gives "R2 = ".
     */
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

        // Bounds must be set for the fragment before they are read.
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

        // The smaller scale makes both directions fit. A 200x100 cell and 400x100 bounds give 0.5.
        fitScale = Math.min(widthFitScale, heightFitScale);

        setScale(getScale() * fitScale);
        // The recomputed bounds no longer contain the label, so its width is added again at the
        // new scale.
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
