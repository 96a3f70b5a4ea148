package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.FontMaker;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.struc.CGraph;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.sgroup.SgroupAtom;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.Serializable;
import java.util.Vector;

public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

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

        // Min x, min y, max x, max y, started inverted so the first point measured sets every
        // edge.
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

        // Room above and below the label baseline. Skeletal formulas use the regular font;
        // otherwise 1.5 small ascents above and half an ascent plus a descent below. Neither may
        // be less than the regular ascent or descent.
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
            // MAX_VALUE means no atom or object set min x, so the box is built from the text lines
            // alone. Width is the widest line; height is ascent plus one line height per extra
            // line.
            if (results[0] == Double.MAX_VALUE) {
                results[0] = Math.min(results[0], 0.0d);
                for (int i = 0; i < rgntxts.length; i++) {
                    results[2] = Math.max(results[2], scale * fntmtrcsR.stringWidth(rgntxts[i]));
                }
                results[1] = Math.min(results[1], scale * fntmtrcsR.getDescent());
                results[3] = Math.max(results[3], scale * (fntmtrcsR.getAscent() + fntmtrcsR.getHeight() * (rgntxts.length - 1)));
            } else {
                // Otherwise the text needs only one ascent of room above the structure.
                results[3] += scale * fntmtrcsR.getAscent();
            }
        }

        // bbproviders holds left (0, negative), up (1), right (2) and down (3, negative), while
        // results holds min x, min y, max x, max y. Hence index 1 goes to max y and 3 to min y.
        results[0] = results[0] + bbproviders[0];
        results[2] = results[2] + bbproviders[2];
        results[1] = results[1] + bbproviders[3];
        results[3] = results[3] + bbproviders[1];

        // If nothing widened the box, min stays near MAX_VALUE and max near -MAX_VALUE. Resetting
        // to a zero box keeps the centre and half-sizes finite.
        if (results[0] > results[2] || results[1] > results[3]) {
            results[0] = 0.0;
            results[1] = 0.0;
            results[2] = 0.0;
            results[3] = 0.0;
        }

        // One scale unit of padding on each side. E.g. rlen 10 gives bondlen 15.4 and scale about
        // 1.28.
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
        // A box that is tiny in both directions becomes a 1x1 box at the origin. If only one side
        // is tiny, it is clamped to 5e-5 so neither half-size ends up at or near zero.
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
                // Every non-zero-type S-group writes the same up, down and left margins, while [2]
                // keeps the widest. bbproviders is not cleared between calls, so this maximum
                // spans all molecules.
                if (sg.getType() != 0) {
                    // room for the S-group superscript and subscript
                    bbproviders[1] = polescale * (fntmtrcsB.getHeight() + 1); //up
                    bbproviders[3] = -polescale * (fntmtrcsS.getDescent() + 1); // down
                    bbproviders[0] = -7 * polescale;

                    String supstr = sg.getSuperscript();
                    String substr = sg.getSubscript();
                    int supl = fntmtrcsS.stringWidth(supstr);
                    int subl = fntmtrcsB.stringWidth(substr);
                    // The wider of the superscript (small font) and subscript (bold font), plus 7
                    // font units.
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
                    // Members are collected only when bit 0x4000000 is set in dispopts. When it is
                    // clear, only the root graph is measured below.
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

            // Cleared per atom so no symbol data carries over from the previous atom.
            for (int k = 0; k < unuseds.length; k++) {
                unuseds[k] = 0;
            }

            double rgro = 0;
            if (!rnodes.isEmpty()) {
                // rnodes holds pairs of R-group member and R-group id
                int labelid = -1;
                // rnodes alternates member and id, so the step is 2. The scan stops at the first
                // match or at the first entry that is not a Molecule.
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
            // A set font replaces the metrics, oh and uh for this and all later atoms in the loop,
            // using the same above/below rule as calcBounds.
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
            // Implicit hydrogens join the symbol only when not skeletal.
            boolean showAtomSymb = !skelfor && at.getImplicitHcount() > 0;
            String rftr = getAtomSymbol(at, showAtomSymb, false, dispopts, unuseds, trfm);
            if (unuseds[0] <= 0 && unuseds[1] <= 0) {
                findAtomSymbol(at, rftr, unuseds);
            }

            // vertical position of the symbol, read before the label is measured
            int vpos = unuseds[2];
            double dwf = constrlen;
            int alternativeLabelWidth = 0;
            // -1 skips the centering shift below unless the label drawing writes a non-negative
            // value.
            unuseds[5] = -1;
            double atomSetHeightAddition = 0.0D;
            double atomSetWidthAddition = 0.0D;
            bondweights(at, nlbrefs, rftr, trfm);
            // In skeletal mode carbon gets no label width, and dwf stays at the constant width
            // constrlen.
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
            // Shifts the box left by half of (2*[5] + [6]) font units. E.g. 3 and 4 give -5 scale
            // units. Symbols starting with '[' are not shifted.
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

            // For 3D chiral display the x extent uses the atom's distance from the centre in the
            // x-z plane, so the box still covers the atom after any rotation about the vertical
            // axis.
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
                    results[2] = a + xoff;
                }
            } else {
                double a = ald.x + atomSetWidthAddition;
                // Only the larger of the R-group prefix and the radical width is reserved on the
                // left.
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
            // Absolute stereo adds one bold line height above the atom.
            if (((MoleculeGraph) at.getParent()).isAbsStereo()) {
                De = polescale * (fntmtrcsB.getHeight() & 0xffff);
            }

            // The baseline starts half an ascent below the atom. Extra label height raises it
            // fully for vpos > 0 and by half for vpos 0.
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
                // Centres the text vertically on the attachment point. E.g. ascent 10 and descent
                // 4 give y - 3.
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
                // molHeight is 0 for a single-atom graph, so then the attachment adds no height.
                ref.y = ref.y + molHeight;
                if (ref.y > results[3]) {
                    results[3] = ref.y;
                }
            }
        }
    }

    private static DPoint3[] calcArcRefs(DPoint3 p0, DPoint3 p1, double arcangle) {
        // The negated angle is used both for getArcCenter and for every sign and size test below.
        arcangle = -arcangle;
        DPoint3 center = MPolyline.getArcCenter(p0, p1, arcangle);
        double[] sx = new double[2];
        double[] sy = new double[2];

        sx[0] = p0.x - center.x;
        sy[0] = p0.y - center.y;
        sx[1] = p1.x - center.x;
        sy[1] = p1.y - center.y;

        // Index matches the quadrant that ends there: 0 is top, 1 left, 2 bottom, 3 right. Each
        // lies 1.5 radii from the centre, so the box gets a margin beyond the arc.
        DPoint3[] references = new DPoint3[4];
        double dist = Math.sqrt(sx[0] * sx[0] + sy[0] * sy[0]) * 1.5d;
        references[0] = new DPoint3(center.x, dist + center.y, center.z);
        references[1] = new DPoint3(-dist + center.x, center.y, center.z);
        references[2] = new DPoint3(center.x, -dist + center.y, center.z);
        references[3] = new DPoint3(dist + center.x, center.y, center.z);

        int[] p = new int[2];
        for (int i = 0; i < 2; i++) {
            // Quadrant of each end relative to the centre: 0 for x>=0 and y>=0, 1 for x<0 and
            // y>=0, 2 for x<0 and y<0, 3 for x>=0 and y<0.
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

        // Quadrant codes in order around the centre; walking from p[0] to the next p[1] lists the
        // axis extremes the arc passes. E.g. p0 in 0 and p1 in 2 gives "01", adding the top and
        // left points.
        String str = "01230123";
        String resultStr;
        // Both ends in one quadrant with less than 180 degrees cannot cross an axis. With 180 or
        // more, indexOf from 1 finds the next repeat, e.g. "0123", so all four extremes are added.
        if (p[0] == p[1] && Math.abs(arcangle) < 180) {
            resultStr = "";
        } else {
            // Swapping the ends for a negative angle keeps the walk in the direction the string
            // lists the quadrants.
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
                    // After the last point of an object with two or more points, the box gets an
                    // uneven margin: 2 units left, 3 right, 3 below, 2 above. Single-point objects
                    // get none.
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
            // Atoms outside any S-group, or whose parent is not a Molecule, stay visible whenever
            // the option is on.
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
}
