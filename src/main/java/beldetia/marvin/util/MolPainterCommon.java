package beldetia.marvin.util;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.FontMaker;
import beldetia.marvin.paint.internal.Shades;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Settings shared by the molecule painters of a panel: the display options (see
 * {@link DispOptConsts} for the bit fields), colours, fonts, line and ball sizes, the atom and
 * bond set palettes, and scratch space for painting. Painters lock this object while they paint.
 */
public class MolPainterCommon implements DispOptConsts, Serializable {
    private static final long serialVersionUID = 1L;

    public static final Font DEFAULT_BASE_FONT = new Font("SansSerif", Font.PLAIN, 12);

    /** implicit H heteroterm, explicit H, CPK, set colours, atom symbols, quality, abs label */
    private static final int DEFAULT_DISPOPTS = 2 | 4 | 0x40 | 0x100 | 0x400 | 0x800000 | 0x2000000;

    private static final Color SELECTION_LIGHT = new Color(0x0000e0), SELECTION_DARK = new Color(0x60c0ff);
    private static final Color HIGHLIGHT = new Color(0x3399ff);
    private static final Color TEXTBOX_HIGHLIGHT = new Color(0xff9933);
    private static final Color MULTIPAGE = new Color(0xa0a0a0);
    private static final Color MULTIPAGE_MARGIN = new Color(0xc0c0ff);
    private static final Color MULTIPAGE_SELECTION = new Color(0x0000c0);

    /** CPK colours for dark backgrounds, by atomic number (0: default) */
    private static final int[] CPK = {
        0xff1493, 0xffffff, 0xd9ffff, 0xcc80ff, 0xc2ff00, 0xffb5b5, 0x909090, 0x3050f8, 0xff0d0d,
        0x90e050, 0xb3e3f5, 0xab5cf2, 0x8aff00, 0xbfa6a6, 0xf0c8a0, 0xff8000, 0xffff30, 0x1ff01f,
        0x80d1e3, 0x8f40d4, 0x3dff00, 0xe6e6e6, 0xbfc2c7, 0xa6a6ab, 0x8a99c7, 0x9c7ac7, 0xe06633,
        0xf090a0, 0x50d050, 0xc88033, 0x7d80b0, 0xc28f8f, 0x668f8f, 0xbd80e3, 0xffa100, 0xa62929,
        0x5cb8d1, 0x702eb0, 0x00ff00, 0x94ffff, 0x94e0e0, 0x73c2c9, 0x54b5b5, 0x3b9e9e, 0x248f8f,
        0x0a7d8c, 0x006985, 0xc0c0c0, 0xffd98f, 0xa67573, 0x668080, 0x9e63b5, 0xd47a00, 0x940094,
        0x429eb0};
    private static final Color[] DARK = new Color[110], LIGHT = new Color[110];
    private static final Color[] HUES = new Color[19];
    static {
        for (int i = 0; i < DARK.length; i++) {
            Color c = new Color(CPK[i < CPK.length ? i : 0]);
            DARK[i] = c;
            LIGHT[i] = i == 6 ? Color.black : i == 1 ? Color.gray : isLight(c) ? c.darker() : c;
        }
        for (int i = 0; i < HUES.length; i++)
            HUES[i] = Color.getHSBColor(i / (float) HUES.length, 0.8f, 0.85f);
    }

    private int dispopts = DEFAULT_DISPOPTS;
    /** bit n set: atom set n is hidden */
    public long invisibleSets = 0;

    private Color background = Color.white;
    private transient Color transparentColor;

    private Font baseFont, baseItalicFont, baseSmallFont, baseLabelFont, baseBoldFont, baseBigBoldFont;

    private double bondSpacing = 0.18;
    private double wireThickness = 0.064;
    private double stickThickness = 0.1;
    private double ballRadius = 0.5;

    private boolean errorVisible = false;
    private boolean valenceErrorVisible = true;
    private boolean reactionErrorVisible = true;
    private boolean onButton = false;

    private Color[] atomSetColors, bondSetColors, extraLabelSetColors;
    private Font[] atomSetFonts;
    private double[] bondSetThickness;

    private transient Hashtable shadesCache, ballCache;
    private transient double ballScale;

    // scratch space of the painters, used while this object is locked
    public final DPoint3[] tmpPoints = {new DPoint3(), new DPoint3(), new DPoint3(), new DPoint3(), new DPoint3()};
    public final double[] tmpRingCoords = new double[4];
    public final Vector tmpVisited = new Vector();
    public final double[] tmpBondWeights = new double[3];
    public final Vector tmpAttachpts = new Vector();
    public final StringBuffer tmpStringBuffer = new StringBuffer();

    public MolPainterCommon() {
        setBaseFont(DEFAULT_BASE_FONT);
    }

    /** A copy of the settings and palettes of another object. */
    public MolPainterCommon(MolPainterCommon c) {
        dispopts = c.dispopts;
        invisibleSets = c.invisibleSets;
        background = c.background;
        bondSpacing = c.bondSpacing;
        wireThickness = c.wireThickness;
        stickThickness = c.stickThickness;
        ballRadius = c.ballRadius;
        errorVisible = c.errorVisible;
        valenceErrorVisible = c.valenceErrorVisible;
        reactionErrorVisible = c.reactionErrorVisible;
        onButton = c.onButton;
        atomSetColors = copy(c.atomSetColors);
        bondSetColors = copy(c.bondSetColors);
        extraLabelSetColors = copy(c.extraLabelSetColors);
        atomSetFonts = c.atomSetFonts == null ? null : c.atomSetFonts.clone();
        bondSetThickness = c.bondSetThickness == null ? null : c.bondSetThickness.clone();
        setBaseFont(c.baseFont);
    }

    private static Color[] copy(Color[] a) {
        return a == null ? null : a.clone();
    }

    // ------------------------------------------------------------ display options

    public int getDispopts() {
        return dispopts;
    }

    public void setDispopts(int d) {
        dispopts = d;
    }

    /** Sets the bits of mask to their values in d. */
    public void setDispopts(int d, int mask) {
        dispopts = (dispopts & ~mask) | (d & mask);
    }

    private void setField(int mask, int shift, int value) {
        dispopts = (dispopts & ~mask) | ((value << shift) & mask);
    }

    private void setFlag(int bit, boolean on) {
        dispopts = on ? dispopts | bit : dispopts & ~bit;
    }

    private static int indexOf(String[] names, Object name, String what) {
        for (int i = 0; i < names.length; i++)
            if (names[i].equalsIgnoreCase(String.valueOf(name)))
                return i;
        throw new IllegalArgumentException("bad " + what + " \"" + name + "\"");
    }

    /** Display option bits of an implicit H level name. */
    public static int getImplicitHFlagsOf(String s) {
        return indexOf(IMPLICITH_LEVELS, s, "implicit H level");
    }

    public static int getAnyBondFlagsOf(String s) {
        return indexOf(ANYBOND_STYLES, s, "any bond style") << 21;
    }

    public static int getRenderingFlagsOf(String s) {
        return indexOf(RENDERING_STYLES, s, "rendering style") << 17;
    }

    public static int getDownWedgeOption(Object s) {
        return indexOf(DOWNWEDGE_MODES, s, "down wedge mode") << 20;
    }

    public String getImplicitH() {
        return IMPLICITH_LEVELS[dispopts & 3];
    }

    public void setImplicitH(String s) {
        setField(3, 0, getImplicitHFlagsOf(s));
    }

    /** Implicit hydrogens can be shown: they are written into the atom labels, not drawn as balls. */
    public boolean isImplicitHEnabled() {
        return getRenderingStyle() < 0x60000;
    }

    public boolean isExplicitHVisible() {
        return (dispopts & 4) != 0;
    }

    public String getColorScheme() {
        return COLOR_SCHEMES[(dispopts & 0xc0) >> 6];
    }

    /** Sets the colour scheme; "atomset" means monochrome with set colours. */
    public void setColorScheme(String s) {
        int i = indexOf(COLOR_SCHEMES, s, "color scheme");
        setField(0xc0, 6, i & 3);
        if (i > 3)
            setFlag(0x100, true);
    }

    public boolean isSetColoringEnabled() {
        return (dispopts & 0x100) != 0;
    }

    public void setSetColoringEnabled(boolean b) {
        setFlag(0x100, b);
    }

    public boolean isGrinvVisible() {
        return (dispopts & 0x200) != 0;
    }

    public void setGrinvVisible(boolean b) {
        setFlag(0x200, b);
    }

    public boolean isAtomSymbolsVisible3D() {
        return (dispopts & 0x400) != 0;
    }

    public boolean isAtomNumbersVisible() {
        return (dispopts & 0x800) != 0;
    }

    public void setAtomNumbersVisible(boolean b) {
        setFlag(0x800, b);
    }

    public boolean isAtomMappingVisible() {
        return (dispopts & 0x1000) != 0;
    }

    public void setAtomMappingVisible(boolean b) {
        setFlag(0x1000, b);
    }

    public int getChiralitySupport() {
        return (dispopts & 0xc000) >> 14;
    }

    public void setChiralitySupport(int c) {
        setField(0xc000, 14, c);
    }

    /** The rendering style field of the display options (0, 0x20000, ... 0x80000). */
    public int getRenderingStyle() {
        return dispopts & 0xe0000;
    }

    public String getRendering() {
        return RENDERING_STYLES[getRenderingStyle() >> 17];
    }

    public void setRendering(String s) {
        setField(0xe0000, 0, getRenderingFlagsOf(s));
    }

    public void setDownWedge(String s) {
        setField(0x100000, 0, getDownWedgeOption(s));
    }

    public String getAnyBond() {
        return ANYBOND_STYLES[(dispopts & 0x600000) >> 21];
    }

    public void setAnyBond(String s) {
        setField(0x600000, 0, getAnyBondFlagsOf(s));
    }

    /** 1 for antialiased painting, 0 otherwise. */
    public int getDispQuality() {
        return (dispopts & 0x800000) >> 23;
    }

    public void setDispQuality(int q) {
        setFlag(0x800000, q > 0);
    }

    public boolean areLonePairsVisible() {
        return (dispopts & 0x1000000) != 0;
    }

    public void setLonePairsVisible(boolean b) {
        setFlag(0x1000000, b);
    }

    public boolean isAbsLabelVisible() {
        return (dispopts & 0x2000000) != 0;
    }

    public boolean isErrorVisible() {
        return errorVisible;
    }

    public void setErrorVisible(boolean b) {
        errorVisible = b;
    }

    public boolean isValenceErrorVisible() {
        return valenceErrorVisible;
    }

    public void setValenceErrorVisible(boolean b) {
        valenceErrorVisible = b;
    }

    public boolean isReactionErrorVisible() {
        return reactionErrorVisible;
    }

    public void setReactionErrorVisible(boolean b) {
        reactionErrorVisible = b;
    }

    /** Painting on a button: stereo wedges are drawn wider. */
    public boolean isOnButton() {
        return onButton;
    }

    public void setOnButton(boolean b) {
        onButton = b;
    }

    public boolean areAttachmentPointsVisible() {
        return true;
    }

    // ------------------------------------------------------------ visibility

    public boolean isSetVisible(int seq) {
        return (invisibleSets & (1L << seq)) == 0;
    }

    /** Visible if its set is visible; bonded hydrogens only while explicit H are shown. */
    public boolean isAtomVisible(MolAtom a) {
        return isSetVisible(a.getSetSeq())
               && !(a.getAtno() == 1 && (dispopts & 4) == 0 && a.getBondCount() > 0);
    }

    public boolean isBondVisible(MolBond b) {
        return isAtomVisible(b.getAtom1()) && isAtomVisible(b.getAtom2());
    }

    // ------------------------------------------------------------ sizes

    public double getBondSpacing() {
        return bondSpacing;
    }

    public void setBondSpacing(double d) {
        bondSpacing = d;
    }

    public double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double d) {
        wireThickness = d;
    }

    public double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double d) {
        stickThickness = d;
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double d) {
        ballRadius = d;
    }

    // ------------------------------------------------------------ fonts

    public void setBaseFont(Font f) {
        int s = f.getSize(), st = f.getStyle();
        int small = (int) Math.round(s * FontMaker.SMALL);
        baseFont = f;
        baseItalicFont = FontMaker.makeFont(st | Font.ITALIC, s, f);
        baseSmallFont = FontMaker.makeFont(st, small, f);
        baseLabelFont = FontMaker.makeFont(Font.PLAIN, small, f);
        baseBoldFont = FontMaker.makeFont(Font.BOLD, s, f);
        baseBigBoldFont = FontMaker.makeFont(Font.BOLD, (int) Math.round(s * FontMaker.BIG), f);
    }

    public Font getBaseFont() {
        return baseFont;
    }

    public Font getBaseItalicFont() {
        return baseItalicFont;
    }

    public Font getBaseSmallFont() {
        return baseSmallFont;
    }

    public Font getBaseLabelFont() {
        return baseLabelFont;
    }

    public Font getBaseBoldFont() {
        return baseBoldFont;
    }

    public Font getBaseBigBoldFont() {
        return baseBigBoldFont;
    }

    // ------------------------------------------------------------ colours

    public Color getBackground() {
        return transparentColor != null ? transparentColor : background;
    }

    public void setBackground(Color c) {
        background = c;
    }

    /**
     * Painting into an image with a transparent background: the given colour stands for the
     * background (label boxes are filled with it). Null switches back to the background colour.
     *
     * @param cb the image factory of the caller; not needed, the ball images are made with an
     *           alpha channel anyway
     */
    public void setTransparentMode(Color c, CallbackIface cb) {
        transparentColor = c;
    }

    public Color getForeground() {
        return isLight(background) ? Color.black : Color.white;
    }

    public Color getSelectionColor() {
        return isLight(background) ? SELECTION_LIGHT : SELECTION_DARK;
    }

    public Color getAtomHighlightColor() {
        return HIGHLIGHT;
    }

    public Color getTextBoxColor() {
        return TEXTBOX_HIGHLIGHT;
    }

    public Color getMultipageColor() {
        return MULTIPAGE;
    }

    public Color getMultipageMarginColor() {
        return MULTIPAGE_MARGIN;
    }

    public Color getMultipageSelectionColor() {
        return MULTIPAGE_SELECTION;
    }

    public static boolean isLight(Color c) {
        return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() > 127.5;
    }

    /**
     * CPK colour of an element.
     *
     * @param dark colour for a dark (true) or a light background
     */
    public static Color getColor(int atno, boolean dark) {
        Color[] t = dark ? DARK : LIGHT;
        return t[atno >= 0 && atno < t.length ? atno : 0];
    }

    /**
     * Colour of an atom: its set colour if set colouring is on, otherwise by the colour scheme
     * (mono: foreground; cpk: element; shapely: residue type; group: periodic group). Element
     * colours are chosen for the background, except in the stick and ball styles.
     */
    public Color getColor(MolAtom a, MDocument doc) {
        if ((dispopts & 0x100) != 0 && a.getSetSeq() != 0) {
            Color c = getAtomSetColor(a.getSetSeq(), doc);
            if (c != null)
                return c;
        }
        int atno = a.getAtno();
        switch ((dispopts & 0xc0) >> 6) {
        case 0:
            return getForeground();
        case 2:
            if (a.getResidueType() > 0)
                return HUES[a.getResidueType() % HUES.length];
            break;
        case 3:
            if (atno > 0 && atno < 110)
                return HUES[MolAtom.getColumn(atno) % HUES.length];
            break;
        }
        // the stick and ball styles use the colours of the dark table, as their shading needs
        return atno >= 110 ? getForeground()
               : getColor(atno, !isLight(background) || getRenderingStyle() > 0x20000);
    }

    public Color getAtomSetColor(int seq, MDocument doc) {
        Color c = (doc != null && seq >= 0 && seq < 64) ? doc.getAtomSetColor(seq) : null;
        return c != null ? c : get(atomSetColors, seq);
    }

    public void setAtomSetColor(int seq, Color c) {
        atomSetColors = put(atomSetColors, seq, c);
    }

    public Color getBondSetColor(int seq, MDocument doc) {
        Color c = (doc != null && seq >= 0 && seq < 64) ? doc.getBondSetColor(seq) : null;
        return c != null ? c : get(bondSetColors, seq);
    }

    public void setBondSetColor(int seq, Color c) {
        bondSetColors = put(bondSetColors, seq, c);
    }

    public void setExtraLabelSetColors(int seq, Color c) {
        extraLabelSetColors = put(extraLabelSetColors, seq, c);
    }

    private static Color get(Color[] a, int i) {
        return (a != null && i >= 0 && i < a.length) ? a[i] : null;
    }

    private static Color[] put(Color[] a, int i, Color c) {
        if (a == null)
            a = new Color[64];
        a[i] = c;
        return a;
    }

    /** The font of an atom set, from the document if it has one, or null. */
    public Font getAtomSetFont(int seq, MDocument doc) {
        MFont mf = doc != null ? doc.getAtomSetFont(seq) : null;
        if (mf != null)
            return mf.getAWTFont();
        return (atomSetFonts != null && seq >= 0 && seq < atomSetFonts.length) ? atomSetFonts[seq] : null;
    }

    public void setAtomSetFont(int seq, Font f) {
        if (atomSetFonts == null)
            atomSetFonts = new Font[64];
        atomSetFonts[seq] = f;
    }

    public void setBondSetLineThickness(int seq, double t) {
        if (bondSetThickness == null)
            bondSetThickness = new double[64];
        bondSetThickness[seq] = t;
    }

    /** Forgets the set colours, fonts and thicknesses. */
    public void clearSetPalette() {
        atomSetColors = bondSetColors = extraLabelSetColors = null;
        atomSetFonts = null;
        bondSetThickness = null;
    }

    /**
     * Copies the palette entries into the document of the molecule wherever the document does
     * not specify the set itself.
     */
    public void fillUnsetSetPaletteInDoc(Molecule mol) {
        MDocument doc = mol.getDocument();
        if (doc == null)
            return;
        for (int i = 1; i < 64; i++) {
            Color c = get(atomSetColors, i);
            if (c != null && doc.getAtomSetColorMode(i) == MDocument.SETCOLOR_DEFAULT)
                doc.setAtomSetRGB(i, c.getRGB());
            c = get(bondSetColors, i);
            if (c != null && doc.getBondSetColorMode(i) == MDocument.SETCOLOR_DEFAULT)
                doc.setBondSetRGB(i, c.getRGB());
            c = get(extraLabelSetColors, i);
            if (c != null && doc.getExtraLabelSetColorMode(i) == MDocument.SETCOLOR_DEFAULT)
                doc.setExtraLabelSetRGBs(i, c.getRGB());
            if (atomSetFonts != null && atomSetFonts[i] != null && doc.getAtomSetFont(i) == null) {
                Font f = atomSetFonts[i];
                doc.setAtomSetFont(i, new MFont(f.getFamily(), f.getStyle(), f.getSize2D()));
            }
            if (bondSetThickness != null && bondSetThickness[i] != 0 && doc.getBondSetThickness(i) == 0)
                doc.setBondSetThickness(i, bondSetThickness[i]);
        }
    }

    // ------------------------------------------------------------ 3-D painting

    /** Shading ramp of an atom's colour (the selection colour for selected atoms). */
    public Shades getShades(MolAtom a, MDocument doc) {
        return shadesOf(a.isSelected() ? getSelectionColor() : getColor(a, doc));
    }

    /** Shading ramp of a bond: selection, bond set colour or the colour of its first atom. */
    public Shades getShades(MolBond b, MDocument doc) {
        if (b.getAtom1().isSelected() && b.getAtom2().isSelected())
            return shadesOf(getSelectionColor());
        Color c = (dispopts & 0x100) != 0 ? getBondSetColor(b.getSetSeq(), doc) : null;
        return shadesOf(c != null ? c : getColor(b.getAtom1(), doc));
    }

    private synchronized Shades shadesOf(Color c) {
        if (shadesCache == null)
            shadesCache = new Hashtable();
        Shades s = (Shades) shadesCache.get(c);
        if (s == null) {
            s = new Shades(c);
            shadesCache.put(c, s);
        }
        return s;
    }

    /** Prepares ball painting at a scale (pixels per Angstrom); ball images of other scales are dropped. */
    public synchronized void spacefill(double scale) {
        if (scale != ballScale || ballCache == null) {
            ballScale = scale;
            ballCache = new Hashtable();
        }
    }

    /**
     * Shaded ball image of an atom for the ball-and-stick and spacefill styles.
     *
     * @param scale pixels per Angstrom
     */
    public Image getBallImage(MolAtom a, MoleculeGraph mol, double scale) {
        double r = MolAtom.covalentRadiusOf(a.getAtno(), 1) * scale;
        if (getRenderingStyle() == 0x60000)
            r *= ballRadius;
        int d = (int) (2 * r + 0.5);
        if (d < 1)
            return null;
        Color c = a.isSelected() ? getSelectionColor() : getColor(a, mol.getDocument());
        String key = c.getRGB() + "/" + d;
        synchronized (this) {
            if (ballCache == null)
                ballCache = new Hashtable();
            Image img = (Image) ballCache.get(key);
            if (img == null) {
                img = ball(shadesOf(c), d);
                ballCache.put(key, img);
            }
            return img;
        }
    }

    private static Image ball(Shades sh, int d) {
        BufferedImage img = new BufferedImage(d, d, BufferedImage.TYPE_INT_ARGB);
        double r = d / 2.0;
        for (int y = 0; y < d; y++) {
            for (int x = 0; x < d; x++) {
                double nx = (x + 0.5 - r) / r, ny = (y + 0.5 - r) / r, q = nx * nx + ny * ny;
                if (q <= 1) {
                    // edge pixels get partial coverage
                    int alpha = (int) Math.min(255, (1 - Math.sqrt(q)) * r * 255 * 1.5 + 0.5);
                    int rgb = sh.get(nx, ny, Math.sqrt(1 - q)).getRGB() & 0xffffff;
                    img.setRGB(x, y, (Math.min(alpha, 255) << 24) | rgb);
                }
            }
        }
        return img;
    }

    /**
     * Sorts the first n entries of the draw list back to front (by increasing screen z): atoms by
     * their position, bonds and atom pairs by their midpoint, graphical objects by the mean of
     * their points transformed with t. Molecule graphs (their labels) go to the front.
     */
    public void zsort(final MoleculeGraph mol, final DPoint3[] sc, int n, Object[] list, CTransform3D t) {
        final double[] z = new double[n];
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) {
            idx[i] = Integer.valueOf(i);
            z[i] = depth(mol, sc, list[i], t);
        }
        Arrays.sort(idx, new Comparator() {
            public int compare(Object o1, Object o2) {
                return Double.compare(z[((Integer) o1).intValue()], z[((Integer) o2).intValue()]);
            }
        });
        Object[] sorted = new Object[n];
        for (int i = 0; i < n; i++)
            sorted[i] = list[idx[i].intValue()];
        System.arraycopy(sorted, 0, list, 0, n);
    }

    private static double depth(MoleculeGraph mol, DPoint3[] sc, Object o, CTransform3D t) {
        if (o instanceof MolAtom)
            return atomZ(mol, sc, (MolAtom) o);
        if (o instanceof MolBond)
            return (atomZ(mol, sc, ((MolBond) o).getAtom1()) + atomZ(mol, sc, ((MolBond) o).getAtom2())) / 2;
        if (o instanceof MolAtom[])
            return (atomZ(mol, sc, ((MolAtom[]) o)[0]) + atomZ(mol, sc, ((MolAtom[]) o)[1])) / 2;
        if (o instanceof MObject && !(o instanceof MoleculeGraph)) {
            MObject m = (MObject) o;
            int k = m.getPointRefCount();
            double z = 0;
            for (int i = 0; i < k; i++) {
                DPoint3 p = m.getPointRef(i, t).getLocation();
                t.transform(p);
                z += p.z;
            }
            if (k > 0)
                return z / k;
        }
        return Double.POSITIVE_INFINITY;
    }

    private static double atomZ(MoleculeGraph mol, DPoint3[] sc, MolAtom a) {
        int i = mol.indexOf(a);
        return (i >= 0 && i < sc.length) ? sc[i].z : Double.POSITIVE_INFINITY;
    }

    /** Switches antialiasing on (if the display quality allows it) or off. */
    public void setAntialiasing(Graphics g, boolean on) {
        GraphicsUtil.setAntialias(g, on && getDispQuality() > 0);
    }
}
