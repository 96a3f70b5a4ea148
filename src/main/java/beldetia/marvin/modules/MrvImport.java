/*
 * Reads an MRV-style XML stream into an MDocument, building on the inherited CML reader.
 * readDocument first scans tags until it meets a molecule, reaction or MDocument element. For a
 * molecule or reaction it fills the document's main molecule graph through the inherited readMol0
 * or readReaction. For MDocument it reads set colours, fonts, line thicknesses and page settings
 * from the start tag, then walks the children in readDocument0. During that walk, graphics objects
 * are registered by id, and atom set points, midpoints and rectangle points are stored as
 * placeholders. These placeholders are resolved only after the closing tag, against the finished
 * document. findMol gives every molecule in the document one running number, so that "mN.aK" atom
 * references can be resolved. The isDocument flag, set once an MDocument has been read, changes
 * how skipToNext looks for the next record.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Plugs into the document import interface, so one instance can be called again and again to read
 * consecutive records from the same stream.
 */
public class MrvImport extends CmlImport implements MDocumentImportIface {
  /**
   * Set to true once an MDocument element has been read and never set back to false here. From
   * then on, skipToNext searches for MDocument boundaries instead of using the superclass logic.
   */
  private boolean      isDocument     =    false;

  /**
   * Scratch table shared by initGraphicsObject and readGraphicsObject. It is cleared for each
   * graphics object and then holds both the start-tag attributes and any Field child values of
   * that object.
   */
  private Properties   attrHash        = new Properties();
  
  /**
   * Flat list of pairs: each even index holds an MAtomSetPoint and the next odd index holds its
   * raw atomRefs string. It is created lazily by readGraphicsObject and reset to null at the start
   * of each readDocument0.
   */
  private Vector       atomSetPointVector;  // sequence of: (MAtomSetPoint, String atoms)...


  /**
   * Hands out the inherited gProperties container directly rather than a copy made here.
   */
  public MPropertyContainer getGlobalProperties() {
    return gProperties;
  }
  

  /**
   * Returns the filled document, or null when no further structure exists. That happens when the
   * outermost cml element closes, when a non-self-closing end tag of a structure element is met
   * first, or when the stream ends. A non-null doc argument is cleared and reused instead of being
   * allocated anew.
   */
  public MDocument readDocument(MDocument doc) throws IOException {
    String structName = null;;
    for (;;) {
      structName = readNextTag();
      if (structName == null) {
        break;
      }
      // cmlLevel counts nested cml elements: each opening tag raises it and each closing tag
      // lowers it. Dropping to zero means the enclosing cml element has ended, so no structure
      // follows.
      if (structName.equalsIgnoreCase("cml")) {
        if (isTagClosing()) {
          if (--cmlLevel == 0) {
            return null;
          }
        } else {
          cmlLevel++;
        }
      } else if (structName.equalsIgnoreCase("molecule") ||
                 structName.equalsIgnoreCase("reaction") ||
                 structName.equalsIgnoreCase("MDocument")) {
        // A plain closing tag here means the stream sits after a structure with no new one
        // started. A self-closing tag still breaks out and is read as an empty structure below.
        if (isTagClosing() && !isTagSingle()) {
          return null;
        }
        break;
      } else if (!isTagClosing()) {
        // Any other opening element is skipped whole, so nested tags inside it cannot be mistaken
        // for a structure start.
        skipTag(structName);
      }
    }
    if (doc == null) {
      doc = new MDocument(new Molecule());
    } else {
      doc.clear();
    }

    // These attributes belong to the MDocument start tag, so they are read before readDocument0
    // moves on to the child tags.
    if (structName != null &&
        structName.equalsIgnoreCase("MDocument")) {
      // Result rows: 0 is the set sequence, 1 is the mode, 2 is the RGB value. For example
      // "1:#FF0000,2:N" gives [[1,2],[1,2],[0xFF0000,0]], so set 1 gets an explicit colour and set
      // 2 gets mode 2.
      int[][] set_rgb = readSetRGB("atomSetRGB");
      if (set_rgb != null) {
        for (int i=0; i < set_rgb[0].length; i++) {
          int atomSetSeq = set_rgb[0][i];
          int mode = set_rgb[1][i];
          // Only mode 1 carries a usable colour value; modes 0 and 2 record just the colour mode.
          if (mode == 1) {
            doc.setAtomSetRGB(atomSetSeq, set_rgb[2][i]);
          } else {
            doc.setAtomSetColorMode(atomSetSeq, mode);
          }
        }
      }
      // Maps each atom set sequence to an MFont. Entries come out in Hashtable order, which does
      // not matter because each set is assigned independently.
      Hashtable setfont = readSetFont("atomSetFont");
      if (setfont != null) {
        for (Enumeration en = setfont.keys(); en.hasMoreElements(); ) {
          Integer setseq = (Integer) en.nextElement();
          if (setseq != null) {
                MFont mFont = (MFont) setfont.get(setseq);
            doc.setAtomSetFont(setseq, mFont);
          }
        }
      }
      set_rgb = readSetRGB("bondSetRGB");
      if (set_rgb != null) {
        for (int i=0; i < set_rgb[0].length; i++) {
          int bondSetSeq = set_rgb[0][i];
          int mode = set_rgb[1][i];
          if (mode == 1) {
            doc.setBondSetRGB(bondSetSeq, set_rgb[2][i]);
          } else {
            doc.setBondSetColorMode(bondSetSeq, mode);
          }
        }
      }

      // Unlike the atom and bond branches, an explicit extra-label colour also records mode 1
      // explicitly, next to the RGB value.
      set_rgb = readSetRGB("extraLabelSetRGB");
      if (set_rgb != null) {
        for (int i=0; i < set_rgb[0].length; i++) {
          int labelSetSeq = set_rgb[0][i];
          int mode = set_rgb[1][i];
          if (mode == 1) {
            doc.setExtraLabelSetRGBs(labelSetSeq, set_rgb[2][i]);
            doc.setExtraLabelSetColorMode(labelSetSeq, mode);
          } else {
            doc.setExtraLabelSetColorMode(labelSetSeq, mode);
          }
        }
      }


      // Maps each bond set sequence to its line thickness as a Double, for example "1:0.5" sets
      // the thickness of bond set 1 to 0.5.
      Hashtable setlt = readSetLT("bondSetLineThickness");
      if (setlt != null) {
        for (Enumeration en = setlt.keys(); en.hasMoreElements(); ) {
          Integer setseq = (Integer) en.nextElement();
          if (setseq != null) {
                Double  lineThickness= (Double) setlt.get(setseq);
            doc.setBondSetThickness(setseq, lineThickness);
          }
        }
      }

      readPageSetting(doc.getPageSettings());
    }

    // Captured before branching because the molecule and fallback branches work on the existing
    // main graph. It is read again at the end, since several branches replace it.
    Molecule main = (Molecule) doc.getMainMoleculeGraph();
    // Stream position of the current tag. It becomes the document start position, and the end
    // position is taken after the structure is consumed.
    long startPos = getCurrentTagFilePos();

    if (structName != null &&
        structName.equalsIgnoreCase("molecule")) {
      // A reaction cannot receive plain molecule content from readMol0, so it is replaced by a
      // fresh Molecule that becomes the new main graph.
      if (main instanceof RxnMolecule) {
        main = new Molecule();
        doc.setMainMoleculeGraph(main);
      }
      main.clearForImport("cml");
      doc.setInputFormat("cml");
      doc.setStartPosition(startPos);
      readMol0(main);
      MolImportUtil.fixBeilsteinRDF(main);
      doc.setEndPosition(getCurrentTagFilePos());
    } else if (structName != null &&
               structName.equalsIgnoreCase("reaction")) {
      RxnMolecule rxn = null;
      // Target choice: an existing reaction is reused. An R-group molecule keeps its R-groups and
      // gets a reaction root, reusing a root that already is one. Any other graph is replaced by a
      // new RxnMolecule.
      if (main instanceof RxnMolecule) {
        rxn = (RxnMolecule) main;
      } else if (main instanceof RgMolecule) { // keep structure
        RgMolecule rg = (RgMolecule) main;
        Molecule gm = rg.getRoot();
        if (gm instanceof RxnMolecule) {
          rxn = (RxnMolecule) gm;
        } else {
          rxn = new RxnMolecule();
          rg.setRoot(rxn);
        }
      }
      if (rxn == null) {
        rxn = new RxnMolecule();
        doc.setMainMoleculeGraph(rxn);
      }
      rxn.clearForImport("cml");
      doc.setInputFormat("cml");
      doc.setStartPosition(startPos);
      readReaction(rxn);
      MolImportUtil.fixBeilsteinRDF(rxn);
      doc.setEndPosition(getCurrentTagFilePos());
    } else if (structName != null &&
               structName.equalsIgnoreCase("MDocument")) {
      // Set before readDocument0, so that skipToNext treats every later record as a document even
      // if this read fails partway.
      isDocument = true;
      doc.setInputFormat("mrv");
      doc.setStartPosition(startPos);
      readDocument0(doc);
      doc.setEndPosition(getCurrentTagFilePos());
    } else {
      main.clearForImport("cml");
      main.setStartPosition(startPos);
      main.setEndPosition(startPos);
      doc.setInputFormat("cml");
      doc.setStartPosition(startPos);
      doc.setEndPosition(startPos);
      return null;
    }
    // Read again because the molecule, reaction and document branches may all have installed a
    // different main graph object.
    main = (Molecule) doc.getMainMoleculeGraph();
    main.setGUIContracted(false);
    assignExtraLabelColors(doc, main);
    // coordinate dependent properties are revalidated once, after loading
    main.revalidateCoordDependentProps(); 
    return doc;
  }
  
  /**
   * Copies each atom's extra-label set colour onto the atom. A negative lookup result means the
   * set has no colour, and the atom is then left unchanged.
   */
  private void assignExtraLabelColors(MDocument mdoc, Molecule main){
      
      for (int i=0; i< main.getAtomCount(); i++){
          MolAtom a= main.getAtom(i);
          long colorSeq= mdoc.getExtraLabelSetRGBs(a.getExtraLabelSetSeq());
          if (colorSeq<0)
              colorSeq = 0;
          else
              a.setExtraLabelColor(colorSeq);
      }
      
  }

  /**
   * Parses a page-setting number, or raises a MolFormatException naming the offending attribute:
   * "12.5" gives 12.5, while "1,5" throws.
   */
  private double readDoubleValue(String paramStr, String tagStr) throws IOException {
    double d=0;
    try {
      d = Double.parseDouble(paramStr);
    } catch(java.lang.NumberFormatException ex) {
        throw new MolFormatException(
          "MDocument property \""+
              tagStr +
          "\" is in bad format," +
          " double expected."
        );
    }
    return d;
  }

  /**
   * Reads up PageSetting data 
   */
  private void readPageSetting(PageSettings pageSetting) throws IOException {
    // A missing attribute turns multipage off. "true" and "false" are accepted in any letter case,
    // and any other text aborts the import.
    String multipageEnabled = getTagProperty("multipageEnabled");
    if (multipageEnabled == null) {
      pageSetting.setEnabled(false);
    } else if (multipageEnabled.toLowerCase().equalsIgnoreCase("true")) {
      pageSetting.setEnabled(true);
    } else if (multipageEnabled.toLowerCase().equalsIgnoreCase("false")) {
      pageSetting.setEnabled(false);
    } else {
      throw new MolFormatException(
          "MDocument property \" multipageEnabled\" is in bad format, boolean expected."
      );
    }
    // The file stores the page 1-based, while PageSettings takes it 0-based. So "3" becomes
    // setSelectedPage(2), and "0" or a negative value is rejected.
    String multipageSelectedPageStr = getTagProperty("multipageSelectedPage");
    if (multipageSelectedPageStr != null) {
      int multipageSelectedPage=0;
      try {
        multipageSelectedPage = Integer.parseInt(multipageSelectedPageStr);
      } catch (java.lang.NumberFormatException ex) {
        throw new MolFormatException(
          "MDocument property \" multipageSelectedPage\" is in bad format, integer expected."
        );
      }
      if (multipageSelectedPage <= 0) {
        throw new MolFormatException(
          "MDocument property \" multipageSelectedPage\" is in bad format, positive integer expected."
        );
      }
      pageSetting.setSelectedPage(multipageSelectedPage-1);
    }

    // Column and row counts reuse the selected-page variable. Unlike the page number, zero is
    // allowed here.
    multipageSelectedPageStr = getTagProperty("multipageColumnCount");
    if (multipageSelectedPageStr != null) {
      int multipageSelectedPage=0;
      try {
        multipageSelectedPage = Integer.parseInt(multipageSelectedPageStr);
      } catch (java.lang.NumberFormatException ex) {
        throw new MolFormatException(
          "MDocument property \" multipageColumnCount\" is in bad format, integer expected."
        );
      }
      if (multipageSelectedPage < 0) {
        throw new MolFormatException(
          "MDocument property \" multipageColumnCount\" is in bad format, non-negative integer expected."
        );
      }
      pageSetting.setColumnCount(multipageSelectedPage);
    }

    multipageSelectedPageStr = getTagProperty("multipageRowCount");
    if (multipageSelectedPageStr != null) {
      int multipageSelectedPage=0;
      try {
        multipageSelectedPage = Integer.parseInt(multipageSelectedPageStr);
      } catch (java.lang.NumberFormatException ex) {
        throw new MolFormatException(
          "MDocument property \" multipageRowCount\" is in bad format, integer expected."
        );
      }
      if (multipageSelectedPage < 0) {
        throw new MolFormatException(
          "MDocument property \" multipageRowCount\" is in bad format, non-negative integer expected."
        );
      }
      pageSetting.setRowCount(multipageSelectedPage);
    }

    String multipageMarginString;

    // Size and margin attributes are optional. An absent one leaves the current PageSettings value
    // untouched.
    multipageMarginString = getTagProperty("multipageWidth");
    if (multipageMarginString != null) {
      pageSetting.setWidth(readDoubleValue(multipageMarginString,"multipageWidth"));
    }
    multipageMarginString = getTagProperty("multipageHeight");
    if (multipageMarginString != null) {
      pageSetting.setHeight(readDoubleValue(multipageMarginString,"multipageHeight"));
    }

    multipageMarginString = getTagProperty("multipageLeft");
    if (multipageMarginString != null) {
      pageSetting.setLeftMargin(readDoubleValue(multipageMarginString,"multipageLeft"));
    }
    multipageMarginString = getTagProperty("multipageRight");
    if (multipageMarginString != null) {
      pageSetting.setRightMargin(readDoubleValue(multipageMarginString,"multipageRight"));
    }
    multipageMarginString = getTagProperty("multipageTop");
    if (multipageMarginString != null) {
      pageSetting.setTopMargin(readDoubleValue(multipageMarginString,"multipageTop"));
    }
    multipageMarginString = getTagProperty("multipageBottom");
    if (multipageMarginString != null) {
      pageSetting.setBottomMargin(readDoubleValue(multipageMarginString,"multipageBottom"));
    }

  }


  /**
   * Consumes MDocument children up to the closing tag. The first chemical structure becomes the
   * main graph and the first movie becomes the document movie, both moved to the front. Every
   * other object is added in file order. Atom set points and sticky points are resolved only after
   * the loop, when every molecule and graphics id is known.
   */
  private void readDocument0(MDocument doc) throws IOException {
    int mainSeq = 0;
    int movieSeq = 0;
    // Cleared so placeholders left from an earlier record are not resolved against this document.
    // It is filled again while graphics objects are read.
    atomSetPointVector = null;
    int molSeq = 0;
    
    // graphics objects go into a hashtable by id so that MMidPoints and
    // MRectanglePoints can refer to them


    Hashtable graphicsIDhash = new Hashtable();

    String  structName;
    for (;;) {
      structName = readNextTag();
      if (structName == null) {
        break;
      }
      MObject obj = null;
      Molecule rnd_g = null;
      MMoleculeMovie rnd_m = null;
      if (structName.equalsIgnoreCase("MDocument")) {
        // A second opening MDocument tag inside the document is rejected. End of stream, by
        // contrast, simply ends the loop.
        if (isTagClosing()) {
          break;
        } else {
          throw new MolFormatException("unexpected end of file");
        }
      } else if (structName.equalsIgnoreCase("propertyList")) {
        readPropertyList(doc.properties());
      } else if (structName.equalsIgnoreCase("MChemicalStruct")) {
        MoleculeGraph tmp_g = null;
        // Only the first chemical structure may reuse the document's existing main graph, and only
        // when that graph is a Molecule. Later structures get new molecule objects.
        if (molSeq == 0) {
          tmp_g = doc.getMainMoleculeGraph();
        }
        if (!(tmp_g instanceof Molecule)) {
          tmp_g = null;
        }
        molSeq++;
        // Returns null when the element held no molecule or reaction, in which case rnd_g stays
        // null.
        obj = readChemicalStruct((Molecule) tmp_g);
        if (obj != null) {
          rnd_g = (Molecule) ((MChemicalStruct) obj).getMoleculeGraph();
        }
        MolImportUtil.fixBeilsteinRDF(rnd_g);
      } else if (structName.equalsIgnoreCase("MMoleculeMovie")) {
        rnd_m = readMoleculeMovie();
        obj = rnd_m;
      } else if (structName.equalsIgnoreCase("MPolyline")) {
        obj = new MPolyline();
        // Each graphics element is created empty, then filled from its attributes, Field children
        // and point children, and registered by id.
        initGraphicsObject(obj, structName, graphicsIDhash);
      } else if (structName.equalsIgnoreCase("MEFlow")) {
        obj = new MEFlow();
        initGraphicsObject(obj, structName, graphicsIDhash);
      } else if (structName.equalsIgnoreCase("MRectangle")) {
        obj = new MRectangle();
        initGraphicsObject(obj, structName, graphicsIDhash);
      } else if (structName.equalsIgnoreCase("MTextBox")) {
        obj = new MTextBox();
        initGraphicsObject(obj, structName, graphicsIDhash);
      } else if (!isTagClosing()) {
        skipTag(structName);
      }
      if (obj != null) {
        // With two MChemicalStruct children, the first becomes the main graph and the second goes
        // into the ordinary object list. The same first-one rule applies to movies.
        if (rnd_g != null && mainSeq == 0) {
          doc.setMainMoleculeGraph(rnd_g);
          doc.moveMainMoleculeGraphToFront();
          mainSeq++;
        } else if (rnd_m != null && movieSeq == 0) {
          doc.setMoleculeMovie(rnd_m);
          doc.moveMoleculeMovieToFront();
          movieSeq++;
        } else {
          doc.addObject(obj);
        }
      }
    }
    // Resolved only now, because an atomRefs entry may name a molecule that appears after the
    // graphics object referring to it.
    if (atomSetPointVector != null) {
      setAtomSetPoints(doc);
    }
    // Runs after all graphics objects are registered, so a reference to a line or rectangle later
    // in the file can be found.
    initRectanglePoints(doc, graphicsIDhash);
  }

  /**
   * Each atomRefs string holds whitespace-separated "m<mol>.a<atom>" tokens. For example, "m1.a3
   * m2.a1" gives the third atom of the first molecule and the first atom of the second. One
   * unresolvable reference aborts the import, and a token without a dot makes the second nextToken
   * throw NoSuchElementException.
   */
  private void setAtomSetPoints(MDocument doc) throws IOException {
    for (int i=0; i < atomSetPointVector.size(); i+=2) {
      MAtomSetPoint asp = (MAtomSetPoint) atomSetPointVector.elementAt(i);
      String asp_str = (String) atomSetPointVector.elementAt(i+1);
      StringTokenizer stk = new StringTokenizer(asp_str);
      int natoms = stk.countTokens();
      MolAtom atoms[] = new MolAtom[natoms];
      for (int j=0; j < natoms; j++) {
        String as_str = stk.nextToken();
        StringTokenizer stk2 = new StringTokenizer(as_str,".");
        String m_str = stk2.nextToken();
        String a_str = stk2.nextToken();
        atoms[j] = findAtom(doc, m_str, a_str);
        if (atoms[j] == null) {
          throw new MolFormatException("cannot find atom \""+
                            as_str + "\"");
        }
      }
      asp.setAtoms(atoms);
    }
  }

  // converts the temporary points to real sticky points
  // for MMidPoint the stickiness is at the line (as an object)
  private void initRectanglePoints(MDocument doc, Hashtable graphicsIDhash) {
    // Only polylines can hold placeholder points. Each placeholder is looked up by its stored id
    // and replaced by a sticky point bound to the referenced object at the same position index.
    // The array is written back only when something changed.
    for (int i=0; i <doc.getObjectCount(); i++) {
      MObject mobj = doc.getObject(i);
      if (mobj instanceof MPolyline) {
        MPolyline mpl = (MPolyline) mobj;
        MPoint pts[] = mpl.getPoints();
        boolean set = false;
        for (int j=0; j < pts.length; j++) {
          // midpoint
          if (pts[j] instanceof MTempMidPoint) {
            MTempMidPoint tmp_pt = (MTempMidPoint) pts[j];
            MPolyline mp = (MPolyline) graphicsIDhash.get(tmp_pt.lineRef);
            int pos = tmp_pt.getPositionInPolyline();
            // A midpoint sticks to the referenced polyline as a whole, at the stored position,
            // rather than to a single corner point.
            MMidPoint mpmp = new MMidPoint.Sticky(mp, pos);
            pts[j] = mpmp;
            set = true;
          } else if (pts[j] instanceof MTempRectanglePoint) { // rectanglepoint
            MTempRectanglePoint tmp_pt = (MTempRectanglePoint) pts[j];
            MRectangle mp = (MRectangle) graphicsIDhash.get(tmp_pt.rectRef);
            int pos = tmp_pt.getPositionInRect();
            MRectanglePoint mpmp = new MRectanglePoint.Sticky(mp, pos);
            pts[j] = mpmp;
            set = true;
          }
        }
        if (set) {
          mpl.setPoints(pts);
        }
      }
    }
  }
  
  /**
   * References are 1-based with letter prefixes. For example, "m2" and "a5" look up molecule index
   * 1 through findMol and then atom index 4. Digits that do not parse raise NumberFormatException
   * rather than MolFormatException, and a molecule that is not found yields null.
   */
  private MolAtom findAtom(MDocument doc,
                           String m_str,
                           String a_str) throws IOException {
    if (!m_str.startsWith("m")) {
      throw new MolFormatException(
        "molecule reference "+m_str+" does not start with character `m'"
      );
    }
    if (!a_str.startsWith("a")) {
      throw new MolFormatException(
        "atom reference "+a_str+" does not start with character `a'"
      );
    }
    int m_idx = Integer.parseInt(m_str.substring(1));
    int a_idx = Integer.parseInt(a_str.substring(1));
    if (m_idx < 1 || a_idx < 1) {
      throw new MolFormatException("molecule or atom number less than 1");
    }
    MoleculeGraph mol = findMol(doc,--m_idx);
    return mol == null ? null : mol.getAtom(a_idx-1);
  }


  // If originalStruct is not null, it is reused as the target of the
  // structure read from the <MChemicalStruct> tag.
  private MChemicalStruct readChemicalStruct(Molecule originalStruct)
    throws IOException {
    // Only the first molecule or reaction child fills the struct. A following Rgroup child wraps
    // it in an R-group molecule. The element may end with no structure, in which case null is
    // returned.
    MChemicalStruct struct = null;
    Molecule mol = null;
    String   structName;
    for (;;) {
      structName = readNextTag();
      if (structName == null) {
        throw new MolFormatException("unexpected end of file");
      }
      if (structName.equalsIgnoreCase("MChemicalStruct") && isTagClosing()) {
        break;
      } else if (structName.equalsIgnoreCase("molecule")) {
        // A reaction target cannot be reused as a plain molecule, so it is replaced by a new
        // Molecule. A plain original graph is cleared and refilled in place.
        if (mol == null) {
          // a reaction cannot be reused as a molecule
          if (originalStruct != null &&
              !(originalStruct instanceof RxnMolecule))
            mol = originalStruct;
          else {
            mol = new Molecule();
          }
          mol.clearForImport("mrv");
          readMol0(mol);
          struct = new MChemicalStruct(mol);
        }
      } else if (structName.equalsIgnoreCase("reaction")) {
        if (mol == null) {
          RxnMolecule rxn = null;
          if (originalStruct == null) {
            rxn = new RxnMolecule();
            rxn.clearForImport("mrv");
          } else if (originalStruct instanceof RxnMolecule) {
            rxn = (RxnMolecule)originalStruct;
            rxn.clearForImport("mrv");
          } else if (originalStruct instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule)originalStruct;
            Molecule root = rg.getRoot();
            if (root instanceof RxnMolecule) {
              rxn = (RxnMolecule)root;
            } else {
              rxn = new RxnMolecule();
              rg.setRoot(rxn);
            }
            rg.clearForImport("mrv");
          } else {
            rxn = new RxnMolecule();
            rxn.clearForImport("mrv");
          }
          readReaction(rxn);
          mol = rxn;
          struct = new MChemicalStruct(rxn);
        }
      } else if (structName.equalsIgnoreCase("Rgroup")) {
        // Rgroup data is attached to a structure that already exists, so a molecule or reaction
        // must have come first. readRgroup may return a new wrapping struct, so both struct and
        // mol are refreshed.
        if (struct == null) {
          throw new MolFormatException(
            "<molecule> or <reaction> tag must precede <Rgroup>"
          );
        }
        struct = readRgroup(struct);
        mol = (Molecule) struct.getMoleculeGraph();
      } else if (!isTagClosing()) {
        skipTag(structName);
      }
    }
    if (mol != null) {
      // Runs once per struct, after any R-groups are attached, so that coordinate-based properties
      // see the complete structure.
      mol.revalidateCoordDependentProps();
    }
    return struct;
  }
  
  
  /**
   * Each MChemicalStruct child becomes one frame, in file order. Frames are read with no original
   * graph, so every frame is a new object.
   */
  private MMoleculeMovie readMoleculeMovie() throws IOException {
    Vector molv = new Vector();
    String  structName;
    for (;;) {
      structName = readNextTag();
      if (structName == null) {
        throw new MolFormatException("unexpected end of file");
      }
      if (structName.equalsIgnoreCase("MMoleculeMovie") && isTagClosing()) {
        break;
      } else if (structName.equalsIgnoreCase("MChemicalStruct")) {
        MChemicalStruct mCStruct = readChemicalStruct(null);
        molv.addElement(mCStruct.getMoleculeGraph());        
      } else if (!isTagClosing()) {
        skipTag(structName);
      }
    }
    Molecule mols[] = new Molecule[molv.size()];
    molv.copyInto(mols);
    return new MMoleculeMovie(mols);
  }
  

  /**
   * A plain structure is wrapped in a new RgMolecule that keeps its dimension and uses it as root.
   * An existing RgMolecule collects further groups. A missing rgroupID makes parseInt throw, and
   * that surfaces as a MolFormatException quoting "null".
   */
  private MChemicalStruct readRgroup(MChemicalStruct struct)
    throws IOException {
    Molecule rstruct = (Molecule) struct.getMoleculeGraph();
    RgMolecule rg = null;
    if (rstruct instanceof RgMolecule) {
      rg = (RgMolecule) rstruct;
    } else {
      rg = new RgMolecule();
      rg.clearForImport("mrv");
      rg.setDim(rstruct.getDim());
      rg.setRoot(rstruct);
      struct = new MChemicalStruct(rg);
    }
    String rgroupIDStr = getTagProperty("rgroupID");
    int rgidx = 0;
    try {
      rgidx = Integer.parseInt(rgroupIDStr);
    } catch (java.lang.NumberFormatException ex) {
      throw new MolFormatException(
        "Rgroup ID \"" + rgroupIDStr + "\" is not an integer"
      );
    }
    String thenR = getTagProperty("thenR");
    String restH = getTagProperty("restH");
    String rlogicRange = getTagProperty("rlogicRange");
    String structName;
    for (;;) {
      structName = readNextTag();
      if (structName == null) {
        throw new MolFormatException("unexpected end of file");
      }
      if (structName.equalsIgnoreCase("Rgroup") && isTagClosing()) {
        break;
      } else if (structName.equalsIgnoreCase("molecule")) {
        Molecule mol = new Molecule();
        mol.clearForImport("cml");
        readMol0(mol);
        // Every molecule child becomes one more member of the same R-group. The logic is
        // recomputed from the same attributes after each member.
        rg.addRgroup(rgidx, mol);
        setRlogic(rg, rgidx, thenR, restH, rlogicRange);
      } else if (!isTagClosing()) {
        skipTag(structName);
      }
    }
    return struct;
  }
  
  
  // use the thenR, restH, rlogicRange informations to calculate the
  // logic value
  private static void setRlogic(RgMolecule rg,
                                int rgidx,
                                String thenR,
                                String restH,
                                String rlogicRange) throws IOException {
    int logic = rgidx & 0x7fff;
    // -1 stands for "no thenR", so neither the flag bit nor the thenR field is set. An explicit
    // negative value is ignored in the same way.
    int thenr = -1;
    if (thenR != null) {
      try {
        thenr = Integer.parseInt(thenR);
      } catch (java.lang.NumberFormatException ex) {
        throw new MolFormatException("invalid thenR value");
      }
    }
      int resth=0;
      if (restH != null &&
          (restH.equalsIgnoreCase("on") ||
          restH.equals("1")||
          restH.equalsIgnoreCase("true"))) {
        resth = Integer.MIN_VALUE;
      }
    logic |= resth;
    if (thenr >= 0) {
      logic |= 0x8000;
      logic |= (thenr & 0x7fff)<<16;
    }
    
    // Looks up the stored group by the id bits alone, since the other bits are not part of the
    // group identity.
    int rgr_seq = rg.findRgroupIndex(logic & 0x7fff);
    rg.setRlogic(rgr_seq,logic);
    if (rlogicRange!=null){
    rg.setRlogicRange(rgr_seq,rlogicRange);
    }
  }
  
  
  /**
   * readGraphicsObject must run before the attribute loop, because it adds Field child values to
   * attrHash. The "id" entry only registers the object, where a duplicate id replaces the earlier
   * object in the table. Every other entry is passed to setAttribute, and a rejected value becomes
   * a MolFormatException. Points are kept only for polylines.
   */
  private void initGraphicsObject(MObject graphObj,
                                  String    structName,
                                  Hashtable graphicsIDhash) throws IOException {
    attrHash.clear();
    addTagProperties(attrHash);
    MPoint pts[] = readGraphicsObject(structName);
    for (Enumeration en = attrHash.keys(); en.hasMoreElements(); ) {
      String  key = ( String ) en.nextElement();
      String  val = attrHash.getProperty(key);
      try {
        if (key.equalsIgnoreCase("id")) {
          graphicsIDhash.put(val, graphObj);
          continue;
        }
        graphObj.setAttribute(key, val);
      } catch (IllegalArgumentException ex) {
        throw new MolFormatException(ex.getMessage());
      }
    }
    if (graphObj instanceof MPolyline) {
      MPolyline mpl = (MPolyline) graphObj;
      mpl.setPoints(pts);
    }
  }

  /**
   * Collects point children in file order until the matching closing tag. MAtomSetPoint gets its
   * weights now, while its atoms are queued for setAtomSetPoints. Midpoint and rectangle point
   * references become placeholders. Field values go into attrHash. Other tags are passed over
   * without skipping their content.
   */
  private MPoint[] readGraphicsObject(String         structName)
    throws IOException {
    Vector v = new Vector();

    String  closeTag;
    for (;;) {
      closeTag = readNextTag();
      if (closeTag == null) {
        throw new MolFormatException("unexpected end of file");
      }
      if (closeTag.equalsIgnoreCase("MAtomSetPoint")) {
        String atomsStr = getTagProperty("atomRefs");
        double weights[] = getTagPropertyAsDoubleArray("weights");
        MAtomSetPoint asp = new MAtomSetPoint();
        asp.setWeights(weights);
        v.addElement(asp);
        if (atomSetPointVector == null) {
          atomSetPointVector = new Vector();
        }
        atomSetPointVector.addElement(asp);
        atomSetPointVector.addElement(atomsStr);
      } else if (closeTag.equalsIgnoreCase("MMidPoint")) {
        String posStr = getTagProperty("pos");
        String lRefStr= getTagProperty("lineRef");
        // A missing or unparsable midpoint position falls back to 0, while a rectangle point below
        // falls back to -1. That includes a missing one, because parseInt(null) also throws
        // NumberFormatException.
        int pos = 0;
        if (posStr != null) {
          try {
            pos = Integer.parseInt(posStr);
          } catch (java.lang.NumberFormatException ex) {}
        } 
        v.addElement(new MTempMidPoint(lRefStr,pos));
      } else if (closeTag.equalsIgnoreCase("MRectanglePoint")) {
        String posStr = getTagProperty("pos");
        String rectRefStr= getTagProperty("rectRef");
        int pos = -1;
        try {
          pos = Integer.parseInt(posStr);
        } catch (java.lang.NumberFormatException ex) {} 
          v.addElement(new MTempRectanglePoint(rectRefStr, pos));
      } else if (closeTag.equalsIgnoreCase("MPoint")) {
        String xStr = getTagProperty("x");
        String yStr = getTagProperty("y");
        String zStr = getTagProperty("z");
        // Coordinates default to 0, and parsing stops at the first bad value. So x="1" y="bad"
        // z="3" yields the point (1, 0, 0).
        double x=0, y=0, z=0;
        try {
          if (xStr != null) x = Double.valueOf(xStr).doubleValue();
          if (yStr != null) y = Double.valueOf(yStr).doubleValue();
          if (zStr != null) z = Double.valueOf(zStr).doubleValue();
        } catch (java.lang.NumberFormatException ex) {}
        v.addElement(new MPoint(x, y, z));
      } else if (closeTag.equalsIgnoreCase("Field")) {
        String fieldName = getTagProperty("name");
        // The Field text is taken as the attribute value, and the very next tag must be its
        // closing tag.
        String fieldVal = readData();
        attrHash.put(fieldName, fieldVal);
        closeTag = readNextTag();
        if (closeTag == null ||
            !closeTag.equalsIgnoreCase("Field") ||
            !isTagClosing()) {
          throw new MolFormatException("</Field> expected, " +
                            closeTag + " found");
        }
      } else if (closeTag.equalsIgnoreCase(structName)) {
        if (isTagClosing()) {
          MPoint pts[] = new MPoint[v.size()];
          v.copyInto(pts);
          return pts;
        } else {
          throw new MolFormatException("nesting is not allowed");
        }
      }
    }
  }

  public boolean isSkippingSupported() {
    return true;
  }


  /**
   * Moves past the next opening molecule, reaction or MDocument element and its whole content,
   * returning true. Self-closing and closing tags of those names are passed over, and false means
   * the stream ended first.
   */
  public boolean skipMol() throws IOException {
    String structName;
    for (;;) {
      structName = readNextTag();
      if (structName == null) {
        break;
      }
      if (structName.equalsIgnoreCase("MDocument") ||
          structName.equalsIgnoreCase("molecule") || 
          structName.equalsIgnoreCase("reaction")) {
        if (isTagSingle()) {
          continue;
        }
        if (isTagClosing()) {
          continue;
        }
        skipTag(structName);
        return true;
      }
    }
    return false;
  }


  /**
   * In document mode, each opening MDocument element is skipped whole, and true is returned when a
   * closing MDocument tag is met. I/O errors are swallowed and reported as false.
   */
  public boolean skipToNext() {
    if (isDocument) {
      String structName;
      try {
        for (;;) {
          structName = readNextTag();
          if (structName == null) {
            break;
          }
          if (!structName.equalsIgnoreCase("MDocument") ||
              isTagSingle()) {
            continue;
          }
          if (isTagClosing()) {
            return true;
          }
          skipTag(structName);
        }
      } catch(IOException ex) {}
      return false;
    }
    return super.skipToNext();
  }


  public MolInputStream getMolInputStream() {
    return (MolInputStream) inputStream;
  }


  /**
   * Tokens are split on commas and whitespace, each of the form "seq:value". "#" plus hex digits
   * gives mode 1 with that RGB, "D" gives mode 0 and "N" gives mode 2. For example, "3:#00FF00"
   * yields sequence 3, mode 1 and 0x00FF00. An empty value after the colon makes charAt throw.
   */
  private int[][] readSetRGB(String attrName) throws IOException {
    String setRGBStr = getTagProperty(attrName);
    if (setRGBStr == null) {
      return null;
    }
    StringTokenizer stk = new StringTokenizer(setRGBStr,", \t\n\r");
    int len = stk.countTokens();
    int seq_i_c[][] = new int[3][len]; 
    for (int i=0; i < len; i++) {
      String str = stk.nextToken();
      int idx = str.indexOf(':');
      if (idx < 0) {
        throw new MolFormatException(
          "MDocument property \"" +
          attrName +
          "\" is in bad format"
        );
      }
      seq_i_c[0][i] = Integer.parseInt(str.substring(0, idx));      
      str = str.substring(idx+1);

      if (str.charAt(0)=='#') {
        // hexadecimal RGB value
        seq_i_c[1][i] = 1;
        seq_i_c[2][i] = Integer.parseInt(str.substring(1), 16);
      } else {
        // other allowed values are "D" i.e. default and "N" i.e. none
        
        if(str.equals("D"))
          seq_i_c[1][i] = 0;
        else if(str.equals("N"))
          seq_i_c[1][i] = 2;
        else {
          throw new MolFormatException(
          "MDocument property \"" +
          attrName +
          "\" is in bad format,"+
          " hexadecimal number expected"
          );
        }
      }
    }
    return seq_i_c;
  }

  private Hashtable readSetFont(String attrName) throws IOException {
    String setFontStr = getTagProperty(attrName);
    if (setFontStr == null) {
      return null;
    }
    // Space is not a separator here, so a font description after the colon may contain spaces. A
    // repeated sequence number keeps the last font given.
    StringTokenizer stk = new StringTokenizer(setFontStr,",\t\n\r");
    int len = stk.countTokens();
    Hashtable hashtable= new Hashtable();
    for (int i=0; i < len; i++) {
      String str = stk.nextToken();
      int idx = str.indexOf(':');
      if (idx < 0) {
        throw new MolFormatException(
          "MDocument property \"" +
          attrName +
          "\" is in bad format"
        );
      }
      String seq=str.substring(0, idx);
      int key=Integer.parseInt(seq);
      MFont mFont=new MFont(str.substring(idx + 1));
      hashtable.put(new Integer(key), mFont);
    }
    return hashtable;
  }

  private Hashtable readSetLT(String attrName) throws IOException {
    String setLTStr = getTagProperty(attrName);
    if (setLTStr == null) {
      return null;
    }
    // Space is a separator, so for example "1:0.5, 2:1.2" gives {1=0.5, 2=1.2}. A value that is
    // not a number makes Double.valueOf throw NumberFormatException.
    StringTokenizer stk = new StringTokenizer(setLTStr,", \t\n\r");
    int len = stk.countTokens();
    Hashtable hashtable= new Hashtable();
    for (int i=0; i < len; i++) {
      String str = stk.nextToken();
      int idx = str.indexOf(':');
      if (idx < 0) {
        throw new MolFormatException(
          "MDocument property \"" +
          attrName +
          "\" is in bad format"
        );
      }
      String seq=str.substring(0, idx);
      int key=Integer.parseInt(seq);
      Double  lineThickness= Double.valueOf(str.substring(idx + 1));
      hashtable.put(new Integer(key), lineThickness);
    }
    return hashtable;
  }

  /**
   * Returns a MoleculeGraph from the MDocument with the given molecule index.
   * Molecules are numbered starting from zero.
   *  @param doc MDocument containing the molecule 
   *  @param mol_num Molecule number (serial number of the MoleculeGraph in
   *              the document recursive search for submolecules).
   */
  protected static MoleculeGraph findMol (MDocument doc, int mol_num) {
    // Running number over chemical structures in object order. A plain molecule counts as one. A
    // reaction counts as its components, type by type in REACTION_LIST_IDS order. An R-group
    // molecule counts its root, or its root reaction's components, and then each group member in
    // order. For example, a plain molecule (0), then a reaction with three components (1 to 3),
    // then an R-group molecule with a plain root (4) and two members (5, 6): index 5 returns the
    // first member.
    int cnt=0;
    for (int i=0; i < doc.getObjectCount(); i++) {
      MObject obj = doc.getObject(i);
      if (!(obj instanceof MChemicalStruct)) {
        continue;
      }
      MoleculeGraph mg = ( (MChemicalStruct)obj ).getMoleculeGraph();
      if (mg instanceof RxnMolecule) {
        RxnMolecule rxn=(RxnMolecule)mg;
        Molecule mol_g=findInRxn(cnt,rxn,mol_num);
        if (mol_g != null) return mol_g;
        cnt+=countSubMolecules(rxn);
      } else if (mg instanceof RgMolecule) {
        RgMolecule rgm = (RgMolecule) mg;
        Molecule rgroot = rgm.getRoot();
        if (rgroot instanceof RxnMolecule) {
          RxnMolecule rxn=(RxnMolecule)rgroot;
          Molecule mol_g=findInRxn(cnt,rxn,mol_num);
          if (mol_g != null) return mol_g;
          cnt+=countSubMolecules(rxn);
        } else if (cnt==mol_num) {
          return rgroot;
        } else {
          cnt++;
        }
        // Rgroups
        for (int j=0; j < rgm.getRgroupCount(); j++) {
          for (int k=0; k < rgm.getRgroupMemberCount(j); k++) {
            if (cnt++ == mol_num) {
              return rgm.getRgroupMember(j,k);
            }
          }
        }
      } else if (cnt==mol_num) {
        return mg;
      } else {
        cnt++;
      }
    }
    return null;
  }
  
  /**
   * cnt is how many molecules precede this reaction. findMol only calls this when mol_num is at
   * least cnt, because lower numbers have already matched. For example, with cnt 1 and component
   * counts of 2 and 1, mol_num 2 falls in the first type, and offset 1 is returned.
   */
  private static Molecule findInRxn(int cnt, RxnMolecule rxn, int mol_num) {
    for (int k=0; k<REACTION_LIST_IDS.length; k++) {
      int comp_id=REACTION_LIST_IDS[k];
      if (cnt+rxn.getComponentCount(comp_id)>mol_num) {
        return rxn.getComponent(comp_id,mol_num-cnt);
      } 
      cnt+=rxn.getComponentCount(comp_id);
    }
    return null;
  }
  
  /**
   * Total of the component counts over the same component types that findInRxn walks, so both
   * methods advance the running number alike.
   */
  private static int countSubMolecules(RxnMolecule rxn) {
    int cnt = 0;
    for (int k=0; k<REACTION_LIST_IDS.length; k++) {
      int comp_id=REACTION_LIST_IDS[k];
      cnt+=rxn.getComponentCount(comp_id);
    }
    return cnt;
  }

  protected String getMolID() {
    // Takes the id attribute of the tag currently being read.
    return getTagProperty("id");
  }

  /**
   * Placeholder that holds a rectangle id until initRectanglePoints replaces it with a sticky
   * point. It is built without a rectangle, since the target may not have been read yet.
   */
  private class MTempRectanglePoint extends MRectanglePoint {
    String rectRef;
    
    public MTempRectanglePoint(String aRectRef, int aPos) {
      super(null, aPos, 0, 0, 0);
      this.rectRef=aRectRef;
    }

    /**
     * Returns deep copy of the MTempRectanglePoint
     *
     * @return copy of the MTempRectanglePoint
     */
    public Object clone() {
      // Copies through the constructor, so the copy is still a placeholder that
      // initRectanglePoints will recognise and replace.
      return new MTempRectanglePoint(rectRef, getPositionInRect());
    }    
  }
  
  /**
   * Placeholder that holds a polyline id until initRectanglePoints replaces it with a sticky
   * midpoint. It is built without a line, since the target may appear later in the file.
   */
  private class MTempMidPoint extends MMidPoint {
    String lineRef;

      public MTempMidPoint(String aLineRef, int aPos) {
        super(null, aPos, 0, 0, 0);
        this.lineRef=aLineRef;
      }
      
      /**
       * Returns deep copy of the MTempMidPoint
       *
       * @return copy of the MTempMidPoint
       */
      public Object clone() {
        return new MTempMidPoint(lineRef, getPositionInPolyline());
      }
  }
}
