/*
 * Serialises a molecule to MRV text as a single MDocument element. convert clears the shared
 * string buffer, then writes either the molecule's whole document, when the molecule is that
 * document's main molecule graph, or the molecule alone in an MChemicalStruct. The document path
 * first writes per-set colours, fonts, bond thicknesses and page settings as attributes, then the
 * properties, then each object in document order. Graphics objects get ids built from their
 * document index, and appendPoint uses findReferredObject to turn points that lie on another line
 * or rectangle into references to those ids.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;

import java.util.Vector;

/**
 * Writes MRV documents, as MrvImport reads them: each molecule becomes an MDocument element.
 * The main molecule of a document is written with the whole document (set colours and fonts,
 * page settings, properties, structures with their R-groups, molecule movie, graphics objects);
 * another molecule alone in an MChemicalStruct. Options as for CML.
 */
public class MrvExport extends CmlExport {

    public boolean isDocumentExport() {
        return true;
    }

    /**
     * The inherited string buffer is reused and cleared on each call, so the returned string is
     * the only lasting result. The whole document is written only when this molecule is the
     * document's main molecule graph; any other molecule, even one inside a document, is written
     * alone.
     */
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        StringBuffer sb = stringBuffer;
        sb.setLength(0);
        startConversion();
        MDocument doc = m.getDocument();
        // Identity comparison: a copy of the main molecule, or any molecule without a document,
        // takes the else branch.
        if (doc != null && doc.getMainMoleculeGraph() == m) {
            appendDocument(sb, doc);
        } else {
            sb.append("<MDocument>\n");
            appendChemicalStruct(sb, m, "  ");
            sb.append("</MDocument>\n");
        }
        return sb.toString();
    }

    private void appendDocument(StringBuffer sb, MDocument doc) throws MolExportException {
        sb.append("<MDocument");
        StringBuffer atomRGB = new StringBuffer();
        StringBuffer bondRGB = new StringBuffer();
        StringBuffer labelRGB = new StringBuffer();
        StringBuffer fonts = new StringBuffer();
        StringBuffer thickness = new StringBuffer();
        // Each of the 64 set sequences is checked, and only non-default entries are appended as
        // comma-separated "seq:value" items. For example, if only set 3 has a bond thickness of
        // 1.5, the thickness list becomes "3:" followed by fmt(1.5).
        for (int s = 0; s < 64; ++s) {
            appendSetColor(atomRGB, s, doc.getAtomSetColorMode(s), doc.getAtomSetRGB(s));
            appendSetColor(bondRGB, s, doc.getBondSetColorMode(s), doc.getBondSetRGB(s));
            appendSetColor(labelRGB, s, doc.getExtraLabelSetColorMode(s), (int) doc.getExtraLabelSetRGBs(s));
            MFont font = doc.getAtomSetFont(s);
            if (font != null) {
                // A font entry appears only for sets whose getAtomSetFont is not null; the font is
                // appended through its string form.
                fonts.append(fonts.length() > 0 ? "," : "").append(s).append(':').append(font);
            }
            double t = doc.getBondSetThickness(s);
            // A thickness of exactly 0 is left out, so such a set is written with no entry at all.
            if (t != 0) {
                thickness.append(thickness.length() > 0 ? "," : "").append(s).append(':').append(fmt(t));
            }
        }
        // Attribute order is fixed here, not by the loop above; empty lists give no attribute at
        // all.
        appendIfAny(sb, "atomSetRGB", atomRGB);
        appendIfAny(sb, "atomSetFont", fonts);
        appendIfAny(sb, "bondSetRGB", bondRGB);
        appendIfAny(sb, "extraLabelSetRGB", labelRGB);
        appendIfAny(sb, "bondSetLineThickness", thickness);
        PageSettings ps = doc.getPageSettings();
        if (ps != null && ps.isEnabled()) {
            attr(sb, "multipageEnabled", "true");
            // Written one above what getSelectedPage returns; for example, a stored 0 is written
            // as "1".
            attr(sb, "multipageSelectedPage", String.valueOf(ps.getSelectedPage() + 1));
            attr(sb, "multipageColumnCount", String.valueOf(ps.getColumnCount()));
            attr(sb, "multipageRowCount", String.valueOf(ps.getRowCount()));
            attr(sb, "multipageWidth", fmt(ps.getWidth()));
            attr(sb, "multipageHeight", fmt(ps.getHeight()));
            attr(sb, "multipageLeft", fmt(ps.getLeftMargin()));
            attr(sb, "multipageRight", fmt(ps.getRightMargin()));
            attr(sb, "multipageTop", fmt(ps.getTopMargin()));
            attr(sb, "multipageBottom", fmt(ps.getBottomMargin()));
        }
        sb.append(">\n");
        // Properties are written before any object, so they follow the element's opening tag
        // directly.
        appendProperties(sb, doc.properties(), null, "  ");
        // The index i is passed on to appendGraphics and becomes the "o" id, so ids match document
        // positions even though structures and movies also take up indices. Only three object
        // kinds are matched here; an object of any other kind is written as nothing.
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            MObject o = doc.getObject(i);
            if (o instanceof MChemicalStruct) {
                MoleculeGraph g = ((MChemicalStruct) o).getMoleculeGraph();
                // A structure whose graph is not a Molecule is skipped.
                if (g instanceof Molecule) {
                    appendChemicalStruct(sb, (Molecule) g, "  ");
                }
            } else if (o instanceof MMoleculeMovie) {
                MMoleculeMovie movie = (MMoleculeMovie) o;
                sb.append("  <MMoleculeMovie>\n");
                // Every frame of the movie is written as its own MChemicalStruct, nested one level
                // deeper.
                for (int j = 0; j < movie.getMoleculeCount(); ++j) {
                    appendChemicalStruct(sb, movie.getMolecule(j), "    ");
                }
                sb.append("  </MMoleculeMovie>\n");
            } else if (o instanceof MPolyline) {
                appendGraphics(sb, doc, (MPolyline) o, i);
            }
        }
        sb.append("</MDocument>\n");
    }

    /** "seq:#rrggbb" for a given colour, "seq:N" for no colour; nothing for the default. */
    private static void appendSetColor(StringBuffer sb, int seq, int mode, int rgb) {
        // Any other mode writes nothing, so default-coloured sets leave no trace in the list.
        if (mode == MDocument.SETCOLOR_SPECIFIED || mode == MDocument.SETCOLOR_COLORLESS) {
            sb.append(sb.length() > 0 ? "," : "").append(seq).append(':');
            // OR-ing in 0x1000000 forces seven hex digits, and dropping the first keeps six with
            // leading zeros. For example, rgb 0x00ff00 gives "100ff00" and then "00ff00". The mask
            // removes any bits above 24.
            sb.append(mode == MDocument.SETCOLOR_COLORLESS ? "N"
                : "#" + Integer.toHexString(0x1000000 | (rgb & 0xffffff)).substring(1));
        }
    }

    private static void appendIfAny(StringBuffer sb, String name, StringBuffer value) {
        if (value.length() > 0) {
            attr(sb, name, value.toString());
        }
    }

    /** A structure with the definitions of its R-groups. */
    private void appendChemicalStruct(StringBuffer sb, Molecule m, String ind) throws MolExportException {
        sb.append(ind).append("<MChemicalStruct>\n");
        String ind2 = ind + "  ";
        // The structure is written before its R-group definitions, each of which wraps its member
        // molecules.
        appendStructure(sb, m, ind2);
        if (m instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) m;
            for (int i = 0; i < rg.getRgroupCount(); ++i) {
                // R-logic: bits 0-14 the R-group ID, bit 15 set if thenR (bits 16-30) is given,
                // the sign bit restH
                int logic = rg.getRlogic(i);
                sb.append(ind2).append("<Rgroup");
                attr(sb, "rgroupID", String.valueOf(rg.getRgroupId(i)));
                // Example: logic 0x38000 has bit 15 set and 3 in bits 16-30, so thenR="3". It is
                // not negative, so restH="false".
                if ((logic & 0x8000) != 0) {
                    attr(sb, "thenR", String.valueOf((logic >>> 16) & 0x7fff));
                }
                // restH is always written; only thenR and rlogicRange are optional.
                attr(sb, "restH", logic < 0 ? "true" : "false");
                String range = rg.getRlogicRange(i);
                // Null and empty ranges are both left out.
                if (range != null && range.length() != 0) {
                    attr(sb, "rlogicRange", range);
                }
                sb.append(">\n");
                for (int k = 0; k < rg.getRgroupMemberCount(i); ++k) {
                    appendMolecule(sb, rg.getRgroupMember(i, k), ind2 + "  ");
                }
                sb.append(ind2).append("</Rgroup>\n");
            }
        }
        sb.append(ind).append("</MChemicalStruct>\n");
    }

    /**
     * A polyline, arrow, rectangle or text box: its attributes, points and character data
     * fields. Objects are identified by "o" and their index in the document, so that points can
     * refer to them.
     */
    private static void appendGraphics(StringBuffer sb, MDocument doc, MPolyline o, int index) {
        // The tests run in this order, and anything not matched is written as MPolyline.
        String tag = o instanceof MTextBox ? "MTextBox" : o instanceof MRectangle ? "MRectangle"
            : o instanceof MEFlow ? "MEFlow" : "MPolyline";
        sb.append("  <").append(tag);
        // One-based: the object at document index 0 gets "o1", which is the same numbering
        // appendPoint uses for lineRef and rectRef.
        attr(sb, "id", "o" + (index + 1));
        Vector names = new Vector();
        // Attribute keys come from the object itself; keys whose value is null are skipped.
        o.addAttributeKeys(names);
        for (int i = 0; i < names.size(); ++i) {
            String name = (String) names.elementAt(i);
            String v = o.getAttribute(name);
            if (v != null) {
                attr(sb, name, v);
            }
        }
        sb.append(">\n");
        MPoint[] pts = o.getPoints();
        for (int i = 0; i < pts.length; ++i) {
            appendPoint(sb, doc, o, pts[i]);
        }
        // The vector is emptied and reused, so the character data keys are not mixed with the
        // attribute keys written above.
        names.removeAllElements();
        o.addCdataAttributeKeys(names);
        for (int i = 0; i < names.size(); ++i) {
            String name = (String) names.elementAt(i);
            String v = o.getAttribute(name);
            if (v != null) {
                sb.append("    <Field");
                attr(sb, "name", name);
                // Character data fields are written as Field child elements after the points, with
                // the value passed through text().
                sb.append('>').append(text(v)).append("</Field>\n");
            }
        }
        sb.append("  </").append(tag).append(">\n");
    }

    /**
     * A point of a graphics object. A midpoint of a line or a point of a rectangle is written as
     * a reference to the object it lies on; any other point (also an atom set point) by its
     * coordinates.
     */
    private static void appendPoint(StringBuffer sb, MDocument doc, MPolyline owner, MPoint p) {
        boolean mid = p instanceof MMidPoint;
        if (mid || p instanceof MRectanglePoint) {
            // pos is the segment or corner index on the referred object, and findReferredObject
            // checks it against that object.
            int pos = mid ? ((MMidPoint) p).getPositionInPolyline() : ((MRectanglePoint) p).getPositionInRect();
            int k = findReferredObject(doc, owner, p.getLocation(), pos, mid);
            // If no object matches, the code falls through and writes the plain coordinates
            // instead of a reference.
            if (k >= 0) {
                sb.append(mid ? "    <MMidPoint" : "    <MRectanglePoint");
                attr(sb, mid ? "lineRef" : "rectRef", "o" + (k + 1));
                attr(sb, "pos", String.valueOf(pos));
                sb.append("/>\n");
                return;
            }
        }
        DPoint3 c = p.getLocation();
        sb.append("    <MPoint");
        attr(sb, "x", fmt(c.x));
        attr(sb, "y", fmt(c.y));
        // z is written only when it is non-zero, so 2D points carry just x and y.
        if (c.z != 0) {
            attr(sb, "z", fmt(c.z));
        }
        sb.append("/>\n");
    }

    /**
     * The index of the line (mid) or rectangle whose point at pos is at c, -1 if there is none.
     * The points do not tell the object they stick to, so it is found by the location.
     */
    private static int findReferredObject(MDocument doc, MPolyline owner, DPoint3 c, int pos, boolean mid) {
        for (int i = 0; i < doc.getObjectCount(); ++i) {
            MObject o = doc.getObject(i);
            // Only other MPolyline objects can be referred to; the owner is skipped so that a
            // point never refers to its own object.
            if (o == owner || !(o instanceof MPolyline)) {
                continue;
            }
            int n = ((MPolyline) o).getPoints().length;
            MPoint s = null;
            // A midpoint at pos lies on the segment from point pos to point pos+1, so it needs
            // pos+1 < n. For example, a 2-point line accepts only pos 0.
            if (mid && pos >= 0 && pos + 1 < n) {
                s = new MMidPoint.Sticky((MPolyline) o, pos);
            } else if (!mid && o instanceof MRectangle && n >= 4 && pos >= 0 && pos <= 7) {
                s = new MRectanglePoint.Sticky((MRectangle) o, pos);
            }
            if (s != null) {
                DPoint3 l = s.getLocation();
                // Exact equality of doubles: a candidate matches only if its computed point has
                // the very same coordinates. The first matching object in document order wins.
                if (l.x == c.x && l.y == c.y && l.z == c.z) {
                    return i;
                }
            }
        }
        return -1;
    }
}
