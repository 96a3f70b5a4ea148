/*
 * Builds the sketcher's toolbar widgets from a GUI description stream, one element per call, while
 * the inherited reader sits on that element's tag. readButton picks a private factory from the
 * tag's "type" property. The factory stores the new button in a matching SketchPanel field, and
 * for some types the button is also appended to the caller's vector. readZoomButtons and
 * readTemplatePanel build composite panels instead. Each public reader fills both gbc slots from
 * the "hgbc" and "vgbc" properties, then, for a non-empty element, skips input past its closing
 * tag so the next read begins after it.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.MGUIXMLReader;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.MolAtom;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;

public class MSketchGUIXMLReader extends MGUIXMLReader
{
	/**
	 * Indexes into the two-slot gbc array every public reader fills: HGBC gets the constraints
	 * parsed from the "hgbc" property, VGBC those from "vgbc".
	 */
	public static final int HGBC = 0;
	public static final int VGBC = 1;


	public MSketchGUIXMLReader(InputStream in) throws IOException
	{
		super(in);
	}


	/**
	 * Creates the button named by the current tag's "type" property. Charge, atom, bond, reaction,
	 * select and eraseCut buttons are appended to charges; more, copyPaste, undo, redo, dim and
	 * about are not. An unrecognised type throws IOException before any factory runs, so the panel
	 * is left untouched.
	 */
	public MolButton readButton(String target, MolEditor editor,
            Font snfont, Font boldFont, Font leftFont, SketchPanel panel,
            Vector charges, GridBagConstraints[] gbc) throws IOException
	{
		String type = getTagProperty("type");
		MolButton butt = null;
		Dimension bSize = new Dimension(22, 19);

		if (type.equals("charge-") || type.equals("charge+")) {
			// Only these two strings reach here, so "charge-" yields -1 and "charge+" yields +1.
			int charge = (type.equals("charge-") ? -1 : 1);
			butt = createChargeButton(charge, editor, snfont);
			charges.addElement(butt);
		} else if (type.startsWith("atom ")) {
			// The prefix "atom " is five characters, so type "atom Cl" yields symbol "Cl" for the
			// element lookup.
			String symbol = type.substring(5);
			butt = createAtomButton(MolAtom.numOf(symbol), editor, snfont);
			charges.addElement(butt);
		} else if (type.equals("bond")) {
			butt = createBondButton(editor, boldFont, panel);
			charges.addElement(butt);
		} else if (type.equals("more")) {
			butt = createMoreButton(editor, snfont, panel);
		} else if (type.equals("reaction")) {
			butt = panel.reactionButton = new ReactionButton(panel, 0);
			charges.addElement(butt);
		} else if (type.equals("select")) {
			butt = createSelectButton(editor, boldFont, panel);
			charges.addElement(butt);
		} else if (type.equals("eraseCut")) {
			butt = createEraseCutButton(editor, boldFont, panel);
			charges.addElement(butt);
		} else if (type.equals("copyPaste")) {
			butt = createCopyPasteButton(editor, boldFont, panel);
		} else if (type.equals("undo")) {
			butt = createUndoButton(editor, boldFont, panel);
		} else if (type.equals("redo")) {
			butt = createRedoButton(editor, boldFont, panel);
		} else if (type.equals("dim")) {
			butt = createDimButton(editor, boldFont, panel);
		} else if (type.equals("about")) {
			butt = createAboutButton(editor, leftFont, panel);
		} else {
			throw new IOException("Unknown button type `" + type + "'");
		}

		// Every button, whatever its type, takes the panel's background and reports mouse events
		// to the panel.
		butt.setBackground(panel.getBackground());
		butt.addMouseListener(panel);
		// createGBC returns null when the property is absent, so either slot may come back null
		// and callers must allow for that.
		gbc[HGBC] = createGBC("hgbc");
		gbc[VGBC] = createGBC("vgbc");

		// Consumes tags up to the closing tag whose name equals target ignoring case, skipping any
		// nested children. Reading also stops at end of input, when readNextTag returns null. A
		// self-closing tag has no body, so nothing is skipped.
		if (!isTagSingle()) {
			String tag = null;
			while ((tag = readNextTag()) != null)
				if (tag.equalsIgnoreCase(target) && isTagClosing() &&
						!isTagSingle())
					break;
		}
		return butt;
	}


	/**
	 * Builds the zoom control group and registers it on the panel before laying it out. The label
	 * spans three columns in row 0, anchored north, and zoom in, autoscale and zoom out sit in row
	 * 1 at columns 0, 1 and 2. All three buttons report mouse events to the panel.
	 */
	public ZoomButtons readZoomButtons(String targetTag, MolEditor editor,
            Font label, SketchPanel panel, GridBagConstraints[] gbc)
			throws IOException
	{
		ZoomButtons zb = new ZoomButtons();
		panel.zoomButtons = zb;

		GridBagLayout gb = new GridBagLayout();
		zb.panel = new JPanel(gb);

		// The label is itself a ZoomButton bound to the panel, drawn in the label font.
		ZoomButton label_panel = new ZoomButton(panel);
		label_panel.setFont(label);

		GridBagConstraints gc;
		gc = new GridBagConstraints();
		gc.gridwidth = 3;
		gc.anchor = GridBagConstraints.NORTH;
		gc.gridx = 0;
		gc.gridy = 0;
		zb.panel.add(label_panel);
		// GridBagLayout keeps a copy of these constraints and applies them at layout time, so
		// setting them after add still takes effect.
		gb.setConstraints(label_panel, gc);

		zb.zoomInButton = new MolButton(null);
        // Icon arrays hold five slots, and only slot 0 is filled for the zoom buttons.
        String[] str = new String[5];
        str[0] = "107mOGI8Yel8YGIuOS7E07020";
		zb.zoomInButton.setIcons(str);
		zb.zoomInButton.setToolTipText("Zoom in");
		zb.zoomInButton.addMouseListener(panel);
		gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 1;
		zb.panel.add(zb.zoomInButton);
		gb.setConstraints(zb.zoomInButton, gc);

		zb.autoButton = new MolButton(null);
        str[0] = new String("1m3CC482G2G48O6m3W1W1W1W1");
		zb.autoButton.setIcons(str);
		zb.autoButton.setToolTipText("Autoscale");
		zb.autoButton.addMouseListener(panel);
		gc = new GridBagConstraints();
		gc.gridx = 1;
		gc.gridy = 1;
		zb.panel.add(zb.autoButton);
		gb.setConstraints(zb.autoButton, gc);

		zb.zoomOutButton = new MolButton(null);
        str = new String[5];
        str[0] = new String("1u0632214z5142267uE0S0u0G");
		zb.zoomOutButton.setIcons(str);
		zb.zoomOutButton.setToolTipText("Zoom out");
		zb.zoomOutButton.addMouseListener(panel);
		gc = new GridBagConstraints();
		gc.gridx = 2;
		gc.gridy = 1;
		zb.panel.add(zb.zoomOutButton);
		gb.setConstraints(zb.zoomOutButton, gc);

		// Same slot filling and skip-to-closing-tag handling as readButton.
		gbc[HGBC] = createGBC("hgbc");
		gbc[VGBC] = createGBC("vgbc");

		if (!isTagSingle()) {
			String tag = null;
			while ((tag = readNextTag()) != null)
				if (tag.equalsIgnoreCase(targetTag) && isTagClosing() &&
					!isTagSingle())
					break;
		}
		return zb;
	}


	/**
	 * Returns an empty panel and reads nothing from the tag besides the grid properties. Its 1x1
	 * GridLayout makes any single component added to it fill the whole panel.
	 */
	public JPanel readTemplatePanel(String targetTag,
			GridBagConstraints[] gbc) throws IOException
	{
		JPanel tpanel = new JPanel();
		tpanel.setLayout(new GridLayout(1, 1));
		gbc[HGBC] = createGBC("hgbc");
		gbc[VGBC] = createGBC("vgbc");
		if (!isTagSingle()) {
			String tag = null;
			while ((tag = readNextTag()) != null)
				if (tag.equalsIgnoreCase(targetTag) && isTagClosing() &&
					!isTagSingle())
					break;
		}
		return tpanel;
	}


	/**
	 * Wraps an AtomSM mode around a template atom with atomic number 0 that carries the charge.
	 * Only -1 gets the " - " label; any other value gets " + ". The requested size is 22x19.
	 */
	private SketchButton createChargeButton(int charge, MolEditor editor, Font font)
	{
		String name, toolTip;
		Dimension bSize = new Dimension(22, 19);
		if (charge == -1) {
            name = " - ";
            toolTip = "Decrease charge [-]";
		} else {
            name = " + ";
            toolTip = "Increase charge [+]";
		}
		MolAtom a = new MolAtom(0, 0.0, 0.0, 0.0);
		// With zero the template atom keeps its default charge.
		if (charge != 0) {
			a.setCharge(charge);
		}
		AtomSM mode = new AtomSM(editor, a);
		SketchButton b = new SketchButton(name, 2, mode);
		b.setToolTipText(toolTip);
		b.setFont(font);
		b.setReqSize(bSize);
		return b;
	}


	/**
	 * Labels the button with the element symbol and uses the element name as its tooltip. A symbol
	 * of up to two characters is padded with one space on each side, so "C" becomes " C ".
	 */
	private SketchButton createAtomButton(int atomNum, MolEditor editor,
                            Font font)
	{
		Dimension bSize = new Dimension(22, 19);
		String name = MolAtom.symbolOf(atomNum);
		String toolTip = MolAtom.nameOf(atomNum);
		if (name.length() <= 2) {
			name = " " + name + " ";
		}
		MolAtom a = new MolAtom(atomNum, 0.0, 0.0, 0.0);
		AtomSM mode = new AtomSM(editor, a);
		SketchButton b = new SketchButton(name, 2, mode);
		b.setToolTipText(toolTip);
		b.setFont(font);
		b.setReqSize(bSize);
		return b;
	}


	/**
	 * Builds the single-bond button (BondSM order 1) and installs its mode as the panel's current
	 * sketch mode. Reading this tag therefore leaves the panel drawing single bonds with this
	 * button shown as selected. The painter is switched to on-button rendering before it is
	 * attached.
	 */
	private BondButton createBondButton(MolEditor editor, Font font,
											SketchPanel panel)
	{
		MolPainter mp = MolPainter.createBondPainter();
		mp.getCommon().setOnButton(true);
		final BondSM mode = new BondSM(editor, 1);
		BondButton bb = new BondButton(panel, mode);
		panel.bondButton = bb;
		bb.setSelected(true);
		panel.setSketchMode(mode, false, false, false, false);

		bb.setPainter(mp);
		bb.setToolTipText("Draw with single bonds or increase bond type [1]");
		bb.setFont(font);
		return bb;
	}


	/**
	 * The enabled state is copied from the panel once, when the button is built.
	 */
	private MolButton createMoreButton(MolEditor editor, Font font,
                                       SketchPanel panel)
	{
		MolButton more = new MolButton("More", 1);
		panel.moreButton = more;
		more.setToolTipText("More atom and bond types [Ctrl-M]");
		more.setFont(font);
		more.setEnabled(panel.isMoreEnabled());
		return more;
	}


	/**
	 * Select button in SelectSM mode. Icon slots 0, 2 and 4 are filled; slots 1 and 3 stay null.
	 */
	private SketchButton createSelectButton(MolEditor editor, Font font,
												SketchPanel panel)
	{
		SelectSM m = new SelectSM(editor);
        String[] low_icons = new String[5];
        low_icons[0] = "1000CpC300WWF06y0Gm33W6u2ImR4m4HmG010840WX004200mmW0y0600G000CpC3000";
        low_icons[4] = "1000CpC300WWF06y0Gm33W6u2ImR4m4HmG010840WX004200mmW0y0600G000CpC3000";
        low_icons[2] = "1000mCpS000XF00y08m3ZX6u4Im34maGmG610G400W00220Omm01y0000800WpCp0000";
		SketchButton select = new SketchButton(" Select ",
                                               2, m);
		panel.selectButton = select;
		select.setFont(font);
		select.setToolTipText("Select atoms; move or rotate selection [Esc]");
		select.setIcons(low_icons);
		return select;
	}


	/**
	 * Erase button in RubberSM mode. Icon slots 0 to 3 are filled and slot 4 stays null.
	 */
	private SketchButton createEraseCutButton(MolEditor editor, Font font,
											  SketchPanel panel)
	{
		RubberSM m = new RubberSM(editor);
        String[] low_icons = new String[5];
        low_icons[3] = "100000000000000000u30GG0WP208G0711S84mHG0W01W120440WF000000000000000";
        low_icons[0] = "1000000000000000000m70WW00n402Wtv0U7SuTEW080201408800V00000000000000";
        low_icons[1] = "100000000000000000u30GG0WP208G0711S84mHG0W01W120440WF000000000000000";
        low_icons[2] = "1000000000000000000+00440Oc0024tHGS72nT4408G0OW00110u300000000000000";
		SketchButton erase = new SketchButton(" Erase ",
                                              2, m);
		panel.eraseButton = erase;
		erase.setFont(font);
		erase.setToolTipText("Rubber [Delete]");
		erase.setIcons(low_icons);
		return erase;
	}


	/**
	 * A plain MolButton with no sketch mode and no tooltip. Icon slots 0, 2 and 4 are filled.
	 */
	private MolButton createCopyPasteButton(MolEditor editor, Font font,
            								SketchPanel panel)
	{
        String[] low_icons = new String[5];
        low_icons[0] = "10360pc12488GWW012248miP0CO00E00u00m700E00H40H4104080W0010208We80890";
        low_icons[4] = "10360pc12488GWW012248miP0CO00E00u00m700E00H40H4104080W0010208We80890";
        low_icons[2] = "10360pc12488GWW012248miP0CO00E00u00m700E00I20YY02080G0W002040G4H04G0";
		MolButton copypaste = new MolButton(" Copy ");
		panel.copyPasteButton = copypaste;
		copypaste.setFont(font);
		copypaste.setIcons(low_icons);
		return copypaste;
	}


	/**
	 * Plain undo button stored on the panel, with icon slots 0, 2 and 4 filled.
	 */
	private MolButton createUndoButton(MolEditor editor, Font font,
									   SketchPanel panel)
	{
		MolButton undo = new MolButton(" Undo ");
		panel.undoButton = undo;
		undo.setFont(font);
		undo.setToolTipText("Undo [Ctrl-Z]");
        String[] low_icons = new String[5];
        low_icons[0] = "100000000000000000G00W100700+30y-1m-F0+-1m1F06m1G0600u000300C0000000";
        low_icons[2] = "100000000000000000G00W100700+-Fy--m--3+-Fm100600G0000000000000000000";
        low_icons[4] = "100000000000000000G00W100700+30y-1m-F0+-1m1F06m1G0600u000300C0000000";
		undo.setIcons(low_icons);
		return undo;
	}


	/**
	 * Plain redo button stored on the panel, with icon slots 0, 2 and 4 filled.
	 */
	private MolButton createRedoButton(MolEditor editor, Font font,
									   SketchPanel panel)
	{
		MolButton redo = new MolButton(" Redo ");
		panel.redoButton = redo;
		redo.setFont(font);
		redo.setToolTipText("Redo [Ctrl-Y]");
        String[] low_icons = new String[5];
        low_icons[0] = "1000000000000000000W000600u00y70+-0y-3u-7m3EW3O06W0S00m0003000000000";
        low_icons[2] = "1000000000000000000W000600u0--7y--m--3--700E00O00W000000000000000000";
        low_icons[4] = "1000000000000000000W000600u00y70+-0y-3u-7m3EW3O06W0S00m0003000000000";
		redo.setIcons(low_icons);
		return redo;
	}


	/**
	 * Creates the button from the panel's current getCleanDim value at build time.
	 */
	private MolButton createDimButton(MolEditor edit, Font font,
									  SketchPanel panel)
	{
		DimButton dim = new DimButton(panel.getCleanDim());
		dim.setFont(font);
		panel.dimButton = dim;
		return dim;
	}


	/**
	 * Plain "?" help button stored on the panel.
	 */
	private MolButton createAboutButton(MolEditor edit, Font font,
										SketchPanel panel)
	{
		MolButton about = new MolButton(" ? ");
		about.setToolTipText("Help");
		about.setFont(font);
		panel.aboutButton = about;
		return about;
	}


	/**
	 * Parses "row col [height [width [anchor [fill [weighty [weightx]]]]]]" separated by
	 * whitespace; unspecified trailing fields keep the defaults set below. Example: "2 0 1 3 w h
	 * 1.0" gives gridy 2, gridx 0, gridheight 1, gridwidth 3, anchor WEST, fill HORIZONTAL,
	 * weighty 1.0 and weightx 0. A missing row or column throws NoSuchElementException, and a
	 * non-numeric number throws NumberFormatException.
	 */
	private GridBagConstraints createGBC(String attrName) throws IOException
	{
		String attrVal = getTagProperty(attrName);
		if (attrVal == null) {
			return null;
		}
		StringTokenizer tokens = new StringTokenizer(attrVal);
		GridBagConstraints gbc = new GridBagConstraints();
		// Row comes before column in the attribute, so the first token sets gridy.
		gbc.gridy = Integer.parseInt(tokens.nextToken());
		gbc.gridx = Integer.parseInt(tokens.nextToken());
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;

		if (!tokens.hasMoreTokens()) {
			return gbc;
		}
		// Height precedes width in the attribute, the reverse of the constructor-style
		// width-then-height order.
		gbc.gridheight = Integer.parseInt(tokens.nextToken());

		if (!tokens.hasMoreTokens()) {
			return gbc;
		}
		gbc.gridwidth = Integer.parseInt(tokens.nextToken());

		if (!tokens.hasMoreTokens()) {
			return gbc;
		}

		// Anchor uses compass codes, so "ne" maps to NORTHEAST. Any other code throws IOException
		// naming the attribute and the bad value.
		String aval = tokens.nextToken();
		int anchor = 0;
		if (aval.equals("c")) {
			anchor = GridBagConstraints.CENTER;
        } else if (aval.equals("n")) {
			anchor = GridBagConstraints.NORTH;
        } else if (aval.equals("ne")) {
			anchor = GridBagConstraints.NORTHEAST;
        } else if (aval.equals("e")) {
			anchor = GridBagConstraints.EAST;
        } else if (aval.equals("se")) {
			anchor = GridBagConstraints.SOUTHEAST;
        } else if (aval.equals("s")) {
			anchor = GridBagConstraints.SOUTH;
        } else if (aval.equals("sw")) {
			anchor = GridBagConstraints.SOUTHWEST;
        } else if (aval.equals("w")) {
			anchor = GridBagConstraints.WEST;
        } else if (aval.equals("nw")) {
			anchor = GridBagConstraints.NORTHWEST;
        } else {
			throw new IOException(attrName + ": \"" + aval +
				"\": not one of the known anchor types " +
				"c, n, ne, e, se, s, sw, w, nw.");
		}
		gbc.anchor = anchor;

		if (!tokens.hasMoreTokens()) {
			return gbc;
		}

		// Fill codes are n (none), h (horizontal), v (vertical) and b (both). Any other code
		// throws IOException.
		String fval = tokens.nextToken();
		int fill = 0;
		if (fval.equals("n")) {
			fill = GridBagConstraints.NONE;
        } else if (fval.equals("h")) {
			fill = GridBagConstraints.HORIZONTAL;
        } else if (fval.equals("v")) {
			fill = GridBagConstraints.VERTICAL;
        } else if (fval.equals("b")) {
			fill = GridBagConstraints.BOTH;
        } else {
			throw new IOException(attrName + ": \"" + fval +
						"\": not one of the known fill types n, h, v, b.");
		}
		gbc.fill = fill;

		if (!tokens.hasMoreTokens()) {
			return gbc;
		}
		// Weights follow the same row-first order, so weighty is read before weightx.
		gbc.weighty = Double.valueOf(tokens.nextToken()).doubleValue();

		if (!tokens.hasMoreTokens()) {
			return gbc;
		}
		gbc.weightx = Double.valueOf(tokens.nextToken()).doubleValue();

		return gbc;
	}

}
