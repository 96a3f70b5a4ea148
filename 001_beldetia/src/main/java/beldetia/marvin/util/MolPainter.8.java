package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.FontMaker;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.marvin.util.text.SimpleTeX;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.Serializable;

/**
 * Painter of molecules.
 */
public class MolPainter implements DispOptConsts,StereoConstants,Serializable {

	private static String os = System.getProperty("os.name");
	private MolPainterCommon common;
	private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
	private double atomSize = 0.4;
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
	private CTransform3D preTransform = new CTransform3D();
	private CTransform3D invPreTransform = new CTransform3D();

	private static int countVisibleBonds(MolAtom atom, MolPainterCommon common) {
		int ret = atom.getBondCount();
		// Explicit hydrogens are not counted unless display option bit 4 is set.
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

		// Selection takes priority over set colouring.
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
                        // This reduces to: no set, or a document is present; set colours need
                        // molInfo.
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

                        // This compares references, so equal colours held in distinct Color
                        // objects still take the two-colour paths.
                        if (color1 == color2) {
                             bondLine(g, linePainter, graph, bond, 3, labeller, dim, molInfo);
                        } else if (rStyle > 131072 && !(getLineThickness() < 1.5)) {
                             bondLine(g, linePainter, graph, bond, 1, labeller, dim, molInfo);
                             g.setColor(color2);
                             bondLine(g, linePainter, graph, bond, 2, labeller, dim, molInfo);
                        } else {
                             linePainter.setEndColors(color1, color2);
                             bondLine(g, linePainter, graph, bond, 3, labeller, dim, molInfo);
                             // End colours are cleared so that later bonds painted with this
                             // painter are not blended.
                             linePainter.setEndColors(null, null);
                        }
		} else {
			g.setColor(common.getForeground());
			bondLine(g, linePainter, graph, bond, 3, labeller, dim, molInfo);					// not colored
		}

		// The crossing test is quadratic in the bond count, so it runs only for graphs under 300
		// edges and for single bonds.
		if (rStyle <= 131072 && graph.getEdgeCount() < 300 && (f & 0x1f) == 1)
			paintBondCrossingPoints(g, graph, bonds, bond, i);

		String bondLabel = createBondLabel(bond, graph, buff);
		if (bondLabel != null) {
			DPoint3 p0 = screenCoords[graph.indexOf(atom1)];
			DPoint3 p1 = screenCoords[graph.indexOf(atom2)];
			int x = (int)Math.round(0.5*(p0.x + p1.x));
			int y = (int)Math.round(0.5*(p0.y + p1.y));
			FontMetrics fmx; Font fmf;
			// A quote or question mark label, and bonds with these flag bits set, use the normal
			// font; other labels use the small font.
			if (bondLabel.equals("\"") || bondLabel.equals("?") || (f & 0x1e000600) > 0) {
				fmx = normalFontMetrics;
				fmf = normalFont;
			} else {
				fmx = smallFontMetrics;
				fmf = smallFont;
			}

			// Nothing is drawn until the fonts have been initialised.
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
		// Subtracting the ascent makes p the text baseline, since the private drawText adds it
		// back.
		drawText(g, normalFont, normalFontMetrics, italicFont, italicFontMetrics, smallFont, smallFontMetrics, x, y - normalFontMetrics.getAscent(), 0, null, SimpleTeX.convertShort2TeX(str, 0));
	}

	private void drawText(Graphics g, Font nff, FontMetrics nffm, Font iff, FontMetrics iffm, Font bff, FontMetrics bffm, int x, int y, int center, Color color, String str) {
		Color orig = g.getColor();
		int ascent = nffm.getAscent();
		int descent = nffm.getDescent();
		TextGraphics tg = new TextGraphics(str, null);
		// Measuring pass with a null Graphics, so the size is known before centring.
		int twd = tg.draw(0, 0, 0, null, null, getTextScale(), nff, nffm, iff, iffm, bff, bffm, null);
		// TextGraphics.draw packs its result: the low 16 bits hold the width and the bits above
		// hold extra height beyond ascent plus descent.
		int width = twd & 0xFFFF;
		int height = ascent + descent + (twd >> 16);
		if (center == 1) {
			x -= width / 2;
			y -= height / 2;
		}
		// Mode 2 runs in the caller's colour before the text colour is set; mode 1 then draws the
		// text itself, and the original colour is restored afterwards.
		tg.draw(2, x, y + ascent, g, common, getTextScale(), nff, nffm, iff, iffm, bff, bffm, null);
		g.setColor((color != null) ? color : orig);
		tg.draw(1, x, y + ascent, g, null, getTextScale(), nff, nffm, iff, iffm, bff, bffm, null);
		g.setColor(orig);
	}

	private void paintBondCrossingPoints(Graphics g, MoleculeGraph graph, Object[] bonds, MolBond bond, int i) {
		// Clears the background where this bond crosses a later visible single bond of the same parent.
		CGraph m = bond.getParent();
		// Only later bonds are tested, so each pair is handled once. A later bond is painted over
		// the cleared square, which leaves a gap in this one.
		for (int j = i + 1; j < bonds.length; j++) {
			if (bonds[j] instanceof MolBond) {
				MolBond bond1 = (MolBond)bonds[j];
				if (bond1.getParent() == m && common.isBondVisible(bond1) && (bond1.getFlags() & 0x1f) == 1) {
					DPoint3 cp = crossing(graph, bond, bond1);
					if (cp != null) {
						g.setColor(common.getBackground());
						// A thickness of 1 gives r = 2, a 5 by 5 pixel square.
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
		// Bonds sharing an atom meet at that atom, which is not a crossing.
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

		// Parametric segment intersection: t is the position along bond1, and d is zero when the
		// two bonds are parallel. Example: p1=(0,0), p2=(2,2), p3=(0,2), p4=(2,0) give u=-4, d=-8,
		// t=0.5, crossing (1,1).
		double u = (p1.y - p3.y) * (p4.x - p3.x) - (p1.x - p3.x) * (p4.y - p3.y);
		double d = (p2.x - p1.x) * (p4.y - p3.y) - (p2.y - p1.y) * (p4.x - p3.x);
		if (d != 0) {
			double t = u / d;
			double g = p4.x - p3.x;
			// Both ends are excluded, and a vertical bond2 (g == 0) never counts as crossed.
			if (t > 0 && t < 1 && g != 0) {
				double h = p1.x - p3.x + t * (p2.x - p1.x);
				if (g < 0) {
					h = -h;
					g = -g;
				}
				// h is the crossing's x offset from p3, made positive, so this keeps only points
				// strictly inside bond2's x span.
				if (h > 0 && h < g)
					return new DPoint3(p1.x + t * (p2.x - p1.x), p1.y + t * (p2.y - p1.y), p1.z + t * (p2.z - p1.z));
			}
		}
		return null;
	}

	private String createBondLabel(MolBond bond, MoleculeGraph graph, StringBuffer buff) {
		// The buffer is shared between bonds, so it is cleared for each label.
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
			// Rounded to hundredths. Example: a length of 1.05 gives 105, then "1" + "." + the
			// last two digits of "05", giving "1.05"; a length of 1.5 gives "1.50".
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
					// An atom with a single bond is never marked.
					if (rn > 1) {
						int j;
						// The scan stops at any other neighbour with a higher index; j reaches -1
						// only when oa has the highest index.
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
			// For a wedge bond, the marked end is the atom whose stereo flag matches.
			MolAtom wa = (bond.getStereo1(a1) == flags ? a1 : a2);
			int ow = (dispopts & 0xc000) >> 14;
			int atf = wa.getFlags();
			addQuest = ((atf & 0x40) == 0x40);
		}
		if (addQuest)
			buff.append("?");

		// Null rather than an empty string, so the caller skips drawing.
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
		// The cached FontMaker state is cleared as well, not just this painter's fonts.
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
		// A null font leaves the metrics from the previous call in place.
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
		// The direction is taken from the weights before the label rules below zero them.
		int xpos = weight[1] < 0 ? 1 : (weight[1] > 0 ? -1 : 0);
		if (label != null) {
			int lablen = label.length();
			// One-character labels and mixed-case two-character labels such as "Cl" lose the first
			// weight; "CH" keeps it.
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
		// Without a Graphics, the metrics come from the default toolkit.
		return Toolkit.getDefaultToolkit().getFontMetrics(fnt);
	}

	/**
	 * Creates a Font instance based on the base font of the given common settings.
	 */
	public static Font makeFont(int style, int size, MolPainterCommon common) {
		return FontMaker.makeFont(style, size, common.getBaseFont());
	}

	private static int getDim(MoleculeGraph graph, int dispopts) {
		// Display option bits 0x38 equal to 24 force 3D handling of a 2D graph.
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

	/**
	 * Returns {start angle, width} of the widest gap between neighbouring bonds. With one bond the
	 * width is 2π; with none the result is {0, 0}.
	 */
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

	/**
	 * An O(n²) exchange sort that keeps both index arrays parallel to the angles.
	 */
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
		// An atom with no bonds puts its label 10 px left and down, at an angle of -3π/4.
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
			// The label points into the middle of the widest gap, or directly opposite a single
			// bond.
			angle = a0 + gap/2.0;
			if (Math.abs(angle) < 1e-05)
				angle = 0;
			if (bc == 1)
				angle = (a0 > 0) ? a0 - Math.PI : a0 + Math.PI;
			if (hc != 0)
				angle += gap/4.0;
			int hw = (int)Math.round(position[0]/2) + 6;
			int hh = labelFontMetrics.getAscent();
			int dy0 = -(int)Math.round(Math.tan(angle) * hw);
			int dx0 = (int)Math.round((1/Math.tan(angle)) * hh);
			dx = 0;
			// At an angle of 0 the cotangent is infinite, so dx falls back to the half width.
			if (Math.abs(dx0) <= hw && angle != 0)
				dx = (Math.cos(angle) > 0) ? Math.abs(dx0) : -Math.abs(dx0);
			else
				dx = (Math.cos(angle) > 0) ? hw : -hw;
			dy = 0;
			if (Math.abs(dy0) > hh)
				dy = (Math.sin(angle) > 0) ? -hh : hh;
			else
				dy = (Math.sin(angle) > 0) ? -Math.abs(dy0) : Math.abs(dy0);

			int cx = -(int)Math.round(position[0]/2) + (int)Math.round(lw/2) + (int)Math.round(Math.cos(angle) * lw / 2.0);
			int cy = -(int)Math.round(hh / 2);
			if (penhf != null) {
				cy += (penhf[2] == -1) ? nsFontMetrics.getAscent() : 0;
			}
			// position is both input and output: the label width comes in, and the offsets are
			// written back.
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

}
