/*
 * Renders a molecule or its document into an off-screen image or a caller-supplied Graphics,
 * driven by an option string. open resets every rendering field to its default and hands the
 * string to the superclass, which feeds tokens back through parseOption. initPainter turns those
 * fields into painter settings and returns the pixel size. makeImage then builds the image through
 * the CreateImage module, and paint draws into it. initPainter must run before makeImage, because
 * it may fill in backgroundColorCode, which makeImage passes on to CreateImage.
 */
package beldetia.marvin.modules;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.MolImageSize;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.text.ColorParser;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public class ImageExport extends MolExportModule implements DispOptConsts, CallbackIface
{

  /**
   * Used for both sides only when the options give no width, no height and no scale.
   */
  protected final int DEFAULT_SIZE = 200;

  protected Color backgroundColor;

  /**
   * Needs a Java runtime newer than 1.1. The CreateImage callback gets {size, Integer color}, and
   * args[1] is cast back to Color afterwards, so the callback must replace it. A transparent
   * background is recorded only when the alpha byte is not 0xff. For example, 0x80ff0000 sets
   * transBgColor, while 0xffff0000 clears it.
   */
  protected Object makeImage(Dimension r) throws MolExportException {
    CallbackIface createimage;
    String javaversion = System.getProperty("java.version");
    if (javaversion.startsWith("1.0") || javaversion.startsWith("1.1")) {
      throw new MolExportException
        ("Off-screen image creation is impossible in "+
         "Java 1.0 and 1.1");
    }
    createimage = (CallbackIface) 
      MarvinModule.load("CreateImage", null);
   if (createimage == null)
        throw new MolExportException("Cannot load CreateImage " +
            "module");
    Object[] args = new Object[2];
    args[0] = r;
    args[1] = new Integer(backgroundColorCode);
    Object img = createimage.callback(null, args);
    if ((backgroundColorCode & 0xff000000) == 0xff000000)
      transBgColor=null;
    else
      transBgColor=(Color)args[1];    
    return img;
  }

  public byte[] doExportImage(Object image, MProgressMonitor pmr) throws MolExportException {
    return null;
  }

  /**
   * initPainter sets both the painter and backgroundColorCode before makeImage reads them, so
   * these steps cannot be reordered.
   */
  public Object convert(Molecule mol) throws MolExportException {
    mol = preconvert(mol);
    MolPainter mp = new MolPainter(new MolPainterCommon());
    Object image = makeImage(initPainter(mp, mol));
    paint(mol, mp, image);
    return image;
  }

  /**
   * args is {Molecule, or MDocument for "drawDocument"; option string; Graphics}. Only
   * getImageSize returns a value: width, height and the scale the painter chose. Any other "draw…"
   * key sets up the painter but draws nothing and returns null. Keys that start with neither
   * prefix return null without touching args.
   */
  public Object callback(String key, Object args)
  {
    if (key.equals("getImageSize") || key.startsWith("draw")) {
      Object[] argsarr = (Object[])args;
      Object result = null;
      Molecule mol;
      if(key.equals("drawDocument"))
        mol = (Molecule)((MDocument)argsarr[0]).getMainMoleculeGraph();
      else
        mol = (Molecule)(argsarr[0]);
      // Re-parses the options on every call, so each request's settings replace the previous ones.
      open((String)argsarr[1]);
      mol = preconvert(mol);
      MolPainter mp = new MolPainter(new MolPainterCommon());
      Dimension r = initPainter(mp, mol);
      if (key.equals("getImageSize")) {
        result = new MolImageSize(r.width, r.height, mp.getScale());
      } else if (key.equals("drawMolecule")) {
        mp.paintMolecule((Graphics)argsarr[2], mol);
      } else if (key.equals("drawDocument")) {
        Graphics g=(Graphics)argsarr[2]; 
        MDocument doc = mol.getDocument();
          if (doc!=null) 
            mp.paintDocument(g,doc,null);
          else
            mp.paintMolecule(g,mol);
      }
      return result;
    } else
      return null;
  }

  public String modifyFormat(String format) {
    return format;
  }

  /**
   * Fields are reset before the superclass parses the string, so options from an earlier open
   * never carry over. The -1 values mean "unset" and are resolved later in initPainter.
   */
  public Object open(String param) throws IllegalArgumentException {
    MolImageSize imageSize = this.imageSize = new MolImageSize(-1, -1, -1.0);
    backgroundColorCode = -1;
    backgroundColor = null;
    transBgColor=null;
    implicitH = -1;
    colorScheme = -1;
    setColoringEnabled = false;
    renderingStyle = -1;
    atomSize = 0.4;
    bondSpacing = 0.18;
    wireThickness = 0.064;
    stickThickness = 0.1;
    ballRadius = 0.5;
    antialiasing = true;
    downwedge_mdl = true;
    atommapVisible = false;
    atomnumbersVisible = false;
    atomSymbolVisible = true;
    chiralitySupport = 0;
    anybond = 0;
    atomSetColors = null;
    bondSetColors = null;
    extraLabelSetColors = null;

    super.open(param);

    // A missing side copies the given one. For example, "w300" yields 300x300.
    if (imageSize.width < 0 && imageSize.height >= 0)
      imageSize.width = imageSize.height;
    if (imageSize.height < 0 && imageSize.width >= 0)
      imageSize.height = imageSize.width;
    // When a scale is given but no size, width stays -1 and initPainter sizes the screen to the
    // molecule's bounding box.
    if (imageSize.width < 0 && imageSize.scale < 0) {
      imageSize.height = DEFAULT_SIZE;
      imageSize.width = DEFAULT_SIZE;
    }
    return null;
  }
  
  /**
   * Reads one option starting at pos and returns the position after what it consumed. A token ends
   * at a space, comma, newline, carriage return or tab. Named options are tried first and then the
   * superclass. If neither matches, the first character is checked for w, h or #. If nothing
   * matches at all, pos comes back unchanged.
   */
  protected int parseOption(String param,int pos) throws IllegalArgumentException 
  {
		int end=pos;
		while(end<param.length())
		{
		  if(" ,\n\r\t".indexOf(param.charAt(end))>=0)
			break;
		  end++;
		}
		String opt= param.substring(pos, end);
		int val = -1;
		if(opt.startsWith("H_"))
		{
		  // An unknown H_ level does not throw. It falls through to the single-character checks at
		  // the end.
		  if((val = findArrayIndex(opt.substring(2),IMPLICITH_LEVELS))>=0)
		  {
			implicitH = val;
			return pos+opt.length();
		  }
		}else if ((val = findArrayIndex(opt,COLOR_SCHEMES))>=0) {
			// The index is shifted into its own bit range of the display options (colour scheme <<
			// 6, rendering style << 17). initPainter ORs these fields together.
			colorScheme = val <0?-1: val << 6;
			return pos+opt.length();
		  }else if ((val = findArrayIndex(opt,RENDERING_STYLES))>=0) {
			  renderingStyle =  val <0?-1: val << 17;
			  return pos+opt.length();
		  }else if(opt.startsWith("setcolors"))
		  {
			  if(opt.startsWith("setcolors:"))
			  {
				// Format is "setcolors:" then pairs of key and color separated by ':'. The key is
				// a, b or l followed by a set index, for example "a3:<color>" for atom set 3. Each
				// index must fit the 64-slot arrays.
				MStringTokenizer toknizer = new MStringTokenizer(opt.substring("setcolors:".length()),':');
				setColoringEnabled=true;
				atomSetColors = new Color[64];
				bondSetColors = new Color[64];
				extraLabelSetColors = new Color[64];
				while(toknizer.hasMoreTokens())
				{
					String org = toknizer.nextToken();
					Color cl = null;
					int seq = -1;
					if(org.startsWith("a"))
					{
						seq = readSetSeq(org);
						cl=ColorParser.parseColor(toknizer.nextToken());
						atomSetColors[seq]=cl;
					}else if(org.startsWith("b"))
					{
						seq = readSetSeq(org);
						cl=ColorParser.parseColor(toknizer.nextToken());
						bondSetColors[seq]=cl;
					}else if(org.startsWith("l"))
					{
						seq = readSetSeq(org);
						cl=ColorParser.parseColor(toknizer.nextToken());
						extraLabelSetColors[seq]=cl;
						
					}else
					throw new IllegalArgumentException("setcolors:"+org+" is neither an atom (a) nor a bond (b) set color definition");
				}
				return pos+=opt.length();
			  }else
			 {
				  // A bare "setcolors" turns set colouring on without defining any palette, so
				  // only the document's own set colors apply.
				  setColoringEnabled = true;
				  return pos+="setcolors".length();
			  }
		  }else if (opt.startsWith("chiral_")) {
			String sval = opt.substring("chiral_".length());
			int chi = -1;
			for (int i = 0; i < RS_OPTIONS.length; i++) {
			  if (RS_OPTIONS[i].equals(sval)) {
				// The index is shifted into bits starting at 14 (anybond uses bit 21). An unknown
				// name throws instead of falling through.
				chi = i << 14;
				break;
			  }
			}
			if (chi < 0)
			  throw new IllegalArgumentException("Bad chirality support value \""+
								 sval + "\"");
			chiralitySupport = chi;
			return pos+ opt.length();
		  }else if (opt.startsWith("anybond_")) {
			String sval = opt.substring("anybond_".length());
			int anyb = -1;
			for (int i = 0; i < ANYBOND_STYLES.length; i++) {
			  if (ANYBOND_STYLES[i].equals(sval)) {
				anyb = i << 21;
				break;
			  }
			}
			if (anyb < 0)
			  throw new IllegalArgumentException("Bad any bond style value \""+
								 sval + "\"");
			anybond = anyb;
			return pos+ opt.length();
		  }else if (opt.startsWith("downwedge_")) {
			String sval = opt.substring("downwedge_".length());
			if (sval.equals("mdl"))
			  downwedge_mdl = true;
			else if (sval.equals("daylight"))
			  downwedge_mdl = false;
			else
			  throw new IllegalArgumentException("Bad down wedge style value \""+
								 sval + "\"");
			return pos+ opt.length();
		  }else 	if (opt.startsWith("scale")) {
			  double scale;
			  try {
				// A value after the prefix must parse and be positive. Zero, negatives and
				// non-numbers all reach the exception below.
				scale = Double.valueOf(opt.substring(5));
				if (scale > 0) {
				  imageSize.scale = scale;
				  return pos+ opt.length();
				}
			  } catch (NumberFormatException e) { }
			  throw new IllegalArgumentException("Bad scale parameter \""+
									opt.substring(5) + "\"");
		  }else if (opt.startsWith("atsiz")) { // atsiz atom size
			  double atsiz;
			  try {
				atsiz = Double.valueOf(opt.substring(5));
				if (atsiz > 0) {
				  atomSize = atsiz;
				  return pos+ opt.length();
				}
			  } catch (NumberFormatException e) { }
			  throw new IllegalArgumentException("Bad atom size (atsiz) parameter \""+
									opt.substring(5) + "\"");
		  }else if (opt.startsWith("bondw")) {
			  double bondw;
			  try {
				bondw = Double.valueOf(opt.substring(5));
				if (bondw > 0) {
				  bondSpacing = bondw;
				  return pos+ opt.length();
				}
			  } catch (NumberFormatException e) { }
			  throw new IllegalArgumentException("Bad bond width (bondw) parameter \""+
									opt.substring(5) + "\"");
		  }else if (opt.startsWith("wireThickness")) {
			  double wt;
			  int prlen = "wireThickness".length();
			  try {
				wt = Double.valueOf(opt.substring(prlen));
				if (wt > 0) {
				  wireThickness = wt;
				  return pos+ opt.length();
				}
			  } catch (NumberFormatException e) { }
			  throw new IllegalArgumentException("Bad bond thickness in wireframe mode (wireThickness) parameter \""+
									opt.substring(prlen) + "\"");
		  } else if (opt.startsWith("stickThickness")) {
			  double st;
			  int prlen = "stickThickness".length();
			  try {
				st = Double.valueOf(opt.substring(prlen));
				if (st > 0) {
				  stickThickness = st;
				  return pos+ opt.length();
				}
			  } catch (NumberFormatException e) { }
			  throw new IllegalArgumentException("Bad stick diamater for ball and stick mode (stickThickness) parameter \""+
									opt.substring(prlen) + "\"");
		  } else if (opt.startsWith("ballRadius")) {
			  double br;
			  int prlen = "ballRadius".length();
			  try {
				br = Double.valueOf(opt.substring(prlen));
				if (br > 0) {
				  ballRadius = br;
				  return pos+ opt.length();
				}
			  } catch (NumberFormatException e) { }
			  throw new IllegalArgumentException("Bad ball radius for ball and stick mode (ballRadius) parameter \""+
									opt.substring(prlen) + "\"");
		  } else if (opt.equals("noantialias")) {
			  antialiasing = false;
			  return pos+ opt.length();
		  }else if(opt.equals("amap"))
		  {
			  atommapVisible=true;
			  return pos+ opt.length();			  
		  } else if(opt.equals("noatsym"))
		  {
			  atomSymbolVisible=false;
			  return pos+ opt.length();			  
		  }else if(opt.equals("anum"))
		  {
			  atomnumbersVisible=true;
			  return pos+ opt.length();			  
		  } else {
				// The superclass signals "not handled" by returning pos unchanged. In that case
				// control falls to the single-letter checks.
				int ret = super.parseOption(param,pos);
				if(ret!= pos) return ret;
			}
		char ctrl = param.charAt(pos);
		int end_=-1;
		long l=-1;
		if(ctrl=='w')
		{
		  // w and h consume only the run of digits after the letter, not the whole token.
		  end_=findEndInt(param,pos+1);
		  String sval = param.substring(pos+1, end_);
		  l = readLong(param, pos+1, end_, 10, "Image width (w)");
		  if (l < 0)
			throw new IllegalArgumentException("Negative image width (w)");
		  imageSize.width = (int)l;
		  pos = end_;
		}else if(ctrl=='h')
		{
		  end_=findEndInt(param,pos+1);
		  l = readLong(param, pos+1, end_, 10, "Image height (h)");
		  if (l < 0)
			throw new IllegalArgumentException("Negative image height (h)");
		  imageSize.height = (int)l;
		  pos = end_;
		}else if(ctrl=='#')
		{
		  end_=findEndHex(param,pos+1);
		  l = readLong(param, pos+1,end_, 16, "Color");
		  // Only 6 or 8 hex digits are accepted. With 6 digits, full alpha is forced: "#ff0000"
		  // gives 0xffff0000. With 8 digits, the given alpha is kept: "#80ff0000" stays
		  // 0x80ff0000.
		  if ((end_ - pos - 1) > 8 ||
				  l < 0 || l > 0xffffffffL ||
				  (end_ - pos - 1) != 6 && (end_ - pos - 1) != 8)
			throw new IllegalArgumentException("Invalid color specification \""+
							   param.substring(pos,
									   end_) + "\"");
		  backgroundColorCode = (int)(l & 0xffffffffl);
		  if ((end_ - pos - 1) == 6)
			backgroundColorCode |= 0xff000000;

  		  backgroundColor = new Color(backgroundColorCode);
		  pos = end_;	  
		}
		return pos;		
	}

  // read a long parameter for image size, color code etc.

  protected static long readLong(String param, int pos, int pos1, 
				 int radix, String msg)
    throws IllegalArgumentException
  {
    // Parses param[pos, pos1) in the given radix. An empty range counts as a missing argument and
    // throws, so the initial value is never returned.
    String errmsg = "";

    long rd=500;
    if (pos1 > pos) {
      String slu = param.substring(pos, pos1);
      try {
	rd = Long.parseLong(slu, radix);
      } catch (NumberFormatException e) {
	throw new IllegalArgumentException(msg+" argument \""+slu+"\" is not a decimal integer");
      }

    } else {
      throw new IllegalArgumentException(msg+" argument is missing");
    }
    return rd;
  }

  // find the end of a decimal integer

  protected static int findEndInt(String param, int end) {
    while (end < param.length()) {
      char ch = param.charAt(end);
      if (ch < '0' || ch > '9') break;
      end++;
    }
    return end;
  }

  // find the end of a hex number

  protected static int findEndHex(String param, int end) {
    while (end < param.length()) {
      char ch = param.charAt(end);
      if ((ch < '0' || ch > '9') &&
	  (ch < 'a' || ch > 'f') &&
	  (ch < 'A' || ch > 'F')) break;
      end++;
    }
    return end;
  }

  // find array index in static array
	protected static int findArrayIndex(String st,String[] array)
	{
	  for(int i=0;i<array.length;i++)
	  {
		  if(array[i].equals(st))
		  return i;
	  }
	  return -1;
	}

	/**
	 * Drops the one-letter a/b/l prefix. A non-numeric rest throws NumberFormatException.
	 */
	private static int readSetSeq(String org)
	{
		String b = org.substring(1);
		return Integer.parseInt(b);
	}

  
  /**
   * A Graphics target belongs to the caller and is drawn into directly. For an Image, a Graphics
   * is obtained here and disposed after drawing. Set palette entries still unset in the document
   * are filled in before painting.
   */
  protected void paint(Molecule mol, MolPainter mp, Object image) {
    Graphics g;
    if (image instanceof Graphics)
      g = (Graphics)image;
    else
      g = ((Image)image).getGraphics();
    MDocument doc = mol.getDocument();
    MolPainterCommon commobj = mp.getCommon();
    if (commobj != null)
      commobj.fillUnsetSetPaletteInDoc(mol);
    if (doc != null)
      mp.paintDocument(g, doc, null);
    else
      mp.paintMolecule(g, mol);
    if (!(image instanceof Graphics))
      g.dispose();
  }
  
    protected final Dimension initPainter(MolPainter mp, Molecule mol) {
    MolPainterCommon commobj = mp.getCommon();
    Color backgroundColor = this.backgroundColor;
    // With no color option, 3D molecules get opaque black and others opaque white. This also
    // writes backgroundColorCode for makeImage.
    if (backgroundColor == null) {	// background color not specified
      backgroundColorCode = (mol.getDim() == 3)? 0xff000000 : 0xffffffff;
      backgroundColor = new Color(backgroundColorCode);
    }
    commobj.setBackground(backgroundColor);
	if(transBgColor!=null)
	{
	  CallbackIface createimage=null;
	  if(transBgColor!=null)
	  {
	    createimage = (CallbackIface) 
          MarvinModule.load("CreateImage", null);	    
	  }
	  commobj.setTransparentMode(transBgColor,createimage);
	}
    boolean is3d = (mol.getDim() == 3);
    // Unset implicit-H and colour-scheme options fall back to 2 and 64.
    int dispopts = (implicitH<0?2:implicitH)|
      (colorScheme<0?64:colorScheme);
    if (setColoringEnabled)
      dispopts |= 0x100;
    if (renderingStyle < 0) {
      dispopts |= is3d? 393216 :
	0;
    } else {
      dispopts |= renderingStyle;
    }
	int siggroup= (chiralitySupport|anybond);
    // Clears bit 0x400 after merging the chirality and any-bond bits. Bit 1024 (the same bit) is
    // then set only when atom symbols are visible.
    dispopts = (dispopts|siggroup|0x400) & ~0x400;
	if(atomSymbolVisible)
	{
	  dispopts =dispopts|1024;
	}
    commobj.setDispopts(dispopts, 7259331);
    commobj.setBondSpacing(bondSpacing);
    commobj.setWireThickness(wireThickness);
    commobj.setStickThickness(stickThickness);
    commobj.setBallRadius(ballRadius);
    commobj.setDownWedge(downwedge_mdl? "mdl" : "daylight");
    commobj.setAtomMappingVisible(atommapVisible); 
    commobj.setAtomNumbersVisible(atomnumbersVisible);
    commobj.setDispQuality(antialiasing?1:0);
	// Each non-null set color goes both to the painter and to the molecule's document, or to a new
	// MDocument built on the molecule if it has none.
	if(atomSetColors!=null)
	{
	  MDocument doc2 = mol.getDocument();
	  if(doc2==null) doc2=new MDocument(mol);
	  for(int i=0;i<atomSetColors.length;i++)
	  {
	    if(atomSetColors[i]!=null)
	    {
		  commobj.setAtomSetColor(i,atomSetColors[i]);
		  doc2.setAtomSetRGB(i,atomSetColors[i].getRGB());		 
	    }
	  }
	}
	if(bondSetColors!=null)
	{
	  MDocument doc2 = mol.getDocument();
	  if(doc2==null) doc2=new MDocument(mol);
	  for(int i=0;i<bondSetColors.length;i++)
	  {
	    if(bondSetColors[i]!=null)
	    {
		  commobj.setBondSetColor(i,bondSetColors[i]);
		  doc2.setBondSetRGB(i,bondSetColors[i].getRGB());		 
	    }
	  }
	}
	if(this.extraLabelSetColors!=null)
	{
	  MDocument doc2 = mol.getDocument();
	  if(doc2==null) doc2=new MDocument(mol);
	  for(int i=0;i<extraLabelSetColors.length;i++)
	  {
	    if(extraLabelSetColors[i]!=null)
	    {
		  commobj.setExtraLabelSetColors(i,extraLabelSetColors[i]);
		  doc2.setExtraLabelSetRGBs(i,extraLabelSetColors[i].getRGB());		 
	    }
	  }
	}
    mp.setAtomSize(atomSize);
    mp.setCentralized(true);
    mp.setBoundsFor(mol, false);
    Dimension r = new Dimension(imageSize.width,
				       imageSize.height);
    // With no scale given, the largest scale that fits the requested size is used. Otherwise the
    // fixed scale is used as is.
    if (imageSize.scale < 0)
      mp.setScale(mp.maxScale(r));
    else
      mp.setScale(imageSize.scale);
    // Width is negative only when a scale was given without a size. Then the screen takes the
    // bounding box size at that scale.
    if (imageSize.width < 0) {
      Rectangle bb = mp.getBounds();
      r = new Dimension(bb.width, bb.height);
      mp.setScreen(r);
    } else
      mp.setScreen(r);
    return r;
  }

	/**
	 * All fields below are reset by open and read by initPainter, makeImage and parseOption.
	 * Because they are shared instance state, one instance serves one option set at a time.
	 */
	private int backgroundColorCode; // 0xaarrggbb or -1
	private Color transBgColor;
	private MolImageSize imageSize;
	private int implicitH;
	private int colorScheme;
	private boolean setColoringEnabled;
	private int renderingStyle;
	private double atomSize;
	private double bondSpacing;
	private double wireThickness;
	private double stickThickness;
	private double ballRadius;
	private boolean antialiasing;
	private boolean downwedge_mdl;
	private boolean atommapVisible;
	private boolean atomnumbersVisible;
	private boolean atomSymbolVisible;
	private int chiralitySupport;
	private int anybond;
	private Color[] atomSetColors;
	private Color[] bondSetColors;
	private Color[] extraLabelSetColors;

	  
}
