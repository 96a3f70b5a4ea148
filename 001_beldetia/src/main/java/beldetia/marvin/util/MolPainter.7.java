package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.FontMaker;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.Shades;
import beldetia.marvin.paint.internal.TextGraphics;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.SgroupAtom;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.io.Serializable;
import java.util.Vector;

public class MolPainter implements DispOptConsts, StereoConstants,
								   Serializable {
	
	/**
	 * Read once when the class loads; it picks the label baseline formula.
	 */
	private static String os = System.getProperty("os.name");

	/**
	 *	Source of the display settings, colors and fonts.
	 */
	private MolPainterCommon common;

	private MolImageSize imageSize = new MolImageSize(0, 0, 0);

	private double mag0;			/* main magnification */

	/**
	 * Fonts and metrics are transient, so they are null after deserialization.
	 */
	private transient Font normalFont = null;
	private transient Font italicFont = null;
	private transient Font smallFont;
	private transient Font labelFont = null;
	private transient FontMetrics normalFontMetrics = null;
	private transient FontMetrics labelFontMetrics = null;

	private transient DPoint3[] screenCoords;
	private CTransform3D transformMatrix = new CTransform3D();	
	private CTransform3D preTransform = new CTransform3D();
	
	private int atomMinx, atomMiny;
		
	
	private void paintBondDown(Graphics g, LinePainter lp, Shades shades,
					boolean shaded, int atomno, boolean reversed,
					DPoint3 p1, double dx, double dy, double len,
					double x1, double y1) {
		int n = (int)(Math.round(len));
		// Hash spacing is at least 2 pixels; thickness 1 gives round(3.0) = 3, and thickness 0.2
		// gives 1, raised to 2.
		int inc = Math.max((int)Math.round(getLineThickness() * 2.5 + 0.5), 2);
		// Drawing starts at the far end; the half-width scales with t, so hashes widen away from
		// p1, or towards it when reversed.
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
		// A line width of 2 gives an inc of 2, so strokes start every 4 pixels along the bond.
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
			// The first stroke, at i == n, has no earlier end point to connect to.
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
            // Ball radius uses the same scale / 1.54 as the ball image, so the drawn size matches
            // the picture.
            double ballRadiusD = MolAtom.covalentRadiusOf(at.getAtno(), 1) * imageSize.scale / 1.54;
            if (renderingStyle == 393216)
              ballRadiusD *= common.getBallRadius();
            ballradius = (int)Math.round(ballRadiusD);
            int ballSize = (int)(ballRadiusD*2.0 + 0.5);
            int x = (int)Math.round(p.x - ballRadiusD);
            int y = (int)Math.round(p.y - ballRadiusD);
            g.drawImage(ball, x, y, ballSize, ballSize, null);
            // atomMinx and atomMiny track the top-left extent of everything painted, balls and
            // labels included.
            if (x < atomMinx) atomMinx = x;
            if (y < atomMiny) atomMiny = y;
          }
        }

        // With no font metrics yet, no label is painted, even if one was requested.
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
          // Because of short-circuit evaluation, lpcount is only read when the lone pair display
          // bit is set.
          boolean showLonePairs = (dispopts & 0x1000000) != 0 && 
              (lpcount = mhrend.getLonePairCount(ndx)) != 0;
          // A radical still calls the lone pair painter, with a count of zero.
          if (!showLonePairs && at.getRadical() != 0) {
            showLonePairs = true;
            lpcount = 0;
          }
          if((labelVis & 1) != 0) {
            hCount_isotope_sym_charge_radical[5] = -1;
            int atomMap = at.getAtomMap();
            int atno = at.getAtno();
            // These two atom numbers are labelled with their atom map instead of a symbol.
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
              // Bit 0x40 appends a question mark; 0x80 gives R and 0x100 gives S, R winning if
              // both are set.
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
      // With R-groups, absolute stereo is taken from the root structure or from whether the atom's
      // member is selected, not from this atom.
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
		// Fonts are saved here because a per-atom-set font overwrites the fields; they are
		// restored at the end of this method.
		Font orig_f = normalFont, orig_f2 = italicFont, orig_f3 = smallFont;
		Font atfont = common.getAtomSetFont(at.getSetSeq(), doc);
		if (atfont != null) {
			double tmpdouble = 0.4 * imageSize.scale;
			int fontsize = (int)(tmpdouble + 0.5);
			// The product is divided as int before widening, so the result is truncated: a font of
			// size 14 at scale 25 gives fontsize 10 and sz 140 / 12 = 11.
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
		
		// The draw result packs the width into the low 16 bits and the height above them;
		// 0x00140030 gives width 48 and height 20.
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
			// When retar[5] and retar[6] are set, centring follows those offsets instead of the
			// whole formula width; labels starting with '[' are excluded.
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
				// w[0] shifts the label sideways in proportion to its width; w = 0 centres it on
				// the atom.
				x0 = (int)Math.round(p.x - 0.5 * formulawidth * (1 + w[0]));
			}
		}
		
		// On Linux the baseline offset is derived from the maximum advance instead of the font
		// height.
		if(os.equals("Linux")){
			y0 = (int)Math.round(p.y + 0.225 * fm.getMaxAdvance());
		} else {
			y0 = (int)Math.round(p.y + 0.3 * fm.getHeight());
		}
		// vca above zero lifts the label by the full formula height, zero by half of it.
		if (vca > 0)
			y0 -= formulaheight;
		else if (vca == 0)
			y0 -= formulaheight / 2;
		
		boolean paintsel = at.isSelected();
		
		boolean pelim = common.isValenceErrorVisible() && common.isErrorVisible() && at.hasValenceError();
		
		// Unselected labels are filled with the background so bonds behind the text are blanked;
		// selected ones use the selection color, or red when a valence error is shown.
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
				// For row I, J covers the chord of a circle of radius ww; with ww = 2 the rows
				// -2..2 get half-widths 0, 2, 2, 2, 0. The centre offset is skipped.
				for (int I = -ww; I <= ww; ++I) {
					int wx = (int)Math.round(Math.sqrt(ww * ww - I * I));
					
					for (int J = -wx; J <= wx; ++J)
						if (J != 0 || I != 0)
							tg.draw(1, x0 + J, y0 + I, g, null, getTextScale(), 
									normalFont, fm, italicFont, fmi, smallFont, fms, retar);
				}
				
			} else {
				int x_0 = x0;
				// Widening formulawidth here also moves the sublabel placement and the valence
				// error underline further down.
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
		// A fresh array leaves retar unchanged for getLabelsP below.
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
				// Extra labels are right-aligned to the end of the sublabel width.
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
    // The lone pair painter is loaded by name on each call.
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
				// This loop has no bound of its own; it relies on the atom having at least two
				// bonds to non-hydrogen neighbours.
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
				// The sign test must come first: squaring below loses the sign, and only bonds
				// pointing in opposite directions qualify.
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
}
