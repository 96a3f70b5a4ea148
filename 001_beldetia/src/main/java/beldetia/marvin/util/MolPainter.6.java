package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.AromatiCalc;
import beldetia.marvin.paint.internal.AtomLabeller;
import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.paint.internal.Shades;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * molecule graphics utility. Offers functionality
 * for drawing various molecule elements in some target graphics.
 */
public class MolPainter implements DispOptConsts, StereoConstants, Serializable {

	private MolPainterCommon common;
	private MolImageSize imageSize = new MolImageSize(0, 0, 0.0);
	/**
	 * This field is not serialized, and while it is null label shortening is skipped.
	 */
	private transient FontMetrics normalFontMetrics = null;

	private transient DPoint3[] screenCoords;

	private boolean anyBondIsSolidLine = false;

	public void bondLine(Graphics g, LinePainter linePainter,
						 MoleculeGraph mol, MolBond b, int whichAtom,
						 AtomLabeller atomLabeller, int aromBond,
						 MDocument doc) {
	    // The shared scratch buffers (tmpPoints, tmpRingCoords, tmpVisited) and the wire thickness
	    // all live in common. Holding its lock keeps concurrent painters from overwriting each
	    // other's points in the middle of a bond.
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
			// Only the lowest bit of the visibility result counts, so from here on the
			// displacement flags are 0 or 1.
			p1Displ &= 1;
			p2Displ &= 1;

			FontMetrics fmnormal = normalFontMetrics;

			if ((p1Displ > 0 || p2Displ > 0) && fmnormal != null) {
				double dx = p2.x - p1.x;
				double dy = p2.y - p1.y;
				double dz = p2.z - p1.z;

				double L = Math.sqrt(dx * dx + dy * dy);
				// Each labelled end moves by ascent/(L*sqrt 2) of the bond. For example, ascent 10
				// and L 20 give 0.354, moving the end about 7.1 pixels. The cap at 0.5 keeps two
				// labelled ends from crossing the midpoint. An L of 0 gives infinity, which is
				// capped, and since dx and dy are 0 nothing moves.
				double fac = ((double) fmnormal.getAscent()) / ((L * Math.sqrt(2.)));

				if (fac > 0.5) {
					fac = 0.5;
				}

				dx *= fac;
				dy *= fac;
				dz *= fac;

				if (p1Displ > 0) {
					// Slots 3 and 4 hold the shortened ends so they never alias slots 0 to 2,
					// which are overwritten below from p1 and p2.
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

			// The half size is rounded to whole pixels, and the box is 2*blocksz square, centered
			// on the midpoint.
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

		// Flag type 5 is drawn as five segments alternating types 1 and 2. It starts and ends with
		// type 1 (k = 0, 2, 4).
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

				// Passing simpleTcp as true keeps each segment from running the ring side search
				// of type 2.
				bondLine(g, linePainter, mol, b, pts[0], p1Displ, pts[1], p2Displ,
						 subStyle[k & 1], whichAtom, aromBond, true, doc);
			}
		} else {
			// Copy the ends into scratch slots instead of passing p1 and p2 directly. The inner
			// bondLine moves one end to the midpoint for half bonds, which would otherwise rewrite
			// screenCoords entries or atom locations.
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
            // An outer atom index of -1 means that slot is unset. Ligands are compared by
            // identity.
            return outer1 != -1 && ln.getLigand(outer1) == oa
                || outer2 != -1 && ln.getLigand(outer2) == oa;
	}

	// ln - link node atom
	private void drawLinkNodeBracket(Graphics g, MolAtom ln, DPoint3 p1, DPoint3 p2) {
                // Brackets are drawn only for link nodes allowing more than one repetition. The
                // !(bl > 0) test also rejects a NaN length.
                if (ln.getMaxRepetitions() <= 1) return;
                double bl = p1.distance(p2);
                if (!(bl > 0)) return;
                double width = imageSize.scale * 1.54 / 4;
                double ux = (p1.x - p2.x) / bl;
                double uy = (p1.y - p2.y) / bl;
                double uz = (p1.z - p2.z) / bl;
                // The bracket sits one third of the way from p1 toward p2. (vx, vy) is the screen
                // perpendicular of the unit vector, and the three segments form a bar with a short
                // hook at each end.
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

	/**
	 * Maps rounded ring centers to the color of the circle already drawn there.
	 */
	private Hashtable ringColors = new Hashtable();

	private void drawCircle(Graphics g, MolBond b, double[] cc, boolean isInRing) {

		MolAtom a1 = b.getAtom1();
		MolAtom a2 = b.getAtom2();

		// The key is the circle center rounded to pixels, so all bonds of one ring share an entry.
		// The first bond to reach it paints with the current color; later ones repaint in the
		// foreground only under the tests below.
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
            // Color and stroke are put back after the ellipse so the caller's graphics state is
            // unchanged.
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
			// A set thickness of 0.0 means no override, so the current thickness is kept.
			if (brushThickness != 0.0) {
				common.setWireThickness(doc.getBondSetThickness(setSeq));
				linePainter.setLineThickness(this.getLineThickness());
			}
		}

	    // whichAtom 3 draws the whole bond. Values 1 and 2 draw only the half from atom 1 or atom
	    // 2 to the midpoint, shaded by that atom. Values above 3 use no shades. Bits 1 and 2 are
	    // tested again for the end gaps.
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

		// Only bond types 1 to 3 can be non-solid. In draw mode 262144 even they are solid when
		// orHandled.
		boolean solid = !((btst >= 1) && (btst <= 3)) ||
			(drawFunk == 262144 && orHandled);

		// arrow bonds
		if ((bt & 0x80000000) != 0) {
			linePainter.drawArrow(g, p1, p2, solid, (bt & 7));
			// Every exit must restore the wire and line thickness that the bond set may have
			// overridden. This early return does so, just like the end of the method.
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

				// MAX_VALUE marks a double bond with its second line offset to the ring side. It
				// passes the dashStyle >= 1 test below, and because it is non-negative the spacing
				// is not halved. If no ring side is found, dashStyle stays -1 and a centered
				// double bond is drawn.
				dashStyle = Integer.MAX_VALUE;
			}

			break;

		case 3:
			if (stereooot == 0 && drawFunk > 131072) {
				linePainter.drawLine(g, p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, shades, solid);
			}

			break;

		// Intentional fall-through: 4 gets dash style 3, 6 gets 1, and 7 gets 4. The -1 checks
		// keep a value already set by an earlier case.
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

			// cc[3] is the ring radius from calc. A circle is drawn only for aromBond 2 and a
			// radius above 0.5, which rounds to at least 1 pixel in drawCircle.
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

			// Retry without the convex restriction. If still no ring side is found, the inner line
			// goes on the left, so the aromatic mark is never lost.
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
						// With the mx offset below, the two lines then sit one full spacing apart.
						inAtstnce /= 2;
					}
				}
				// narrower stereo wedges unless drawn on a button
				else if (btst == 1 && stereooot != 0 && !common.isOnButton()) {
					inAtstnce *= 0.6666666666666666666;
				}

				// (mx, my) is the offset perpendicular to the bond. For example, a bond along +x
				// (ux 1, uy 0) with spacing 6 gives (0, -6), so the t and b points lie 6 pixels to
				// either side of each end.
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

						// Inner lines are shortened only at ends this call draws (bit 1 for atom
						// 1, bit 2 for atom 2) and only where the end was not already pulled back
						// from a label.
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
					// Filled wedge with its tip at p1 and its wide end around p2.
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

}
