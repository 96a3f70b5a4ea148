/*
 * Sketch modes that draw arrows, built on LineSM. Regular and TwoHeaded only set arrowhead width
 * and length on their polyline when constructed. Reaction drives the reaction arrow. buttonDown
 * either remembers a pointed start atom in beginMap or removes the current reaction's arrow and
 * applies the chosen type. createLine then reuses or builds the polyline and hands it to the
 * editor. buttonUp either rebuilds the reaction or copies one atom map number onto both atoms, and
 * always clears beginMap.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.LinePainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class ArrowSM extends LineSM
{
  private static final long serialVersionUID = 8529842567778601689L;

  /**
   * The base type accessors ignore the value and report 0; Reaction overrides both to keep a real
   * arrow type.
   */
  public void setType(int type) {}
  public int getType() { return 0; }

  /**
   * Chains to the int constructor with 0, so setup happens in one place.
   */
  public ArrowSM() {
    this(0);
  }

  public ArrowSM(String name) {
    super(name);
  }

  public ArrowSM(int var) {
    super(var);
  }

  public ArrowSM(ArrowSM as) {
    super(as);
  }

  abstract public ArrowSM cloneArrowSM();

  /**
  * @see LineSM#clone()
  */
  public final Object clone() {
    // clone is final and delegates to cloneArrowSM, so each subclass returns a copy of its own
    // class through its copy constructor.
    return cloneArrowSM();
  }

// -----------------------------------------------------------------------
// Serialization
// -----------------------------------------------------------------------

  private static final byte VERSION = 0;

  /**
   * Only a version byte is written at this level; this class adds no serialized fields of its own.
   */
  private void writeObject(ObjectOutputStream oos) throws IOException {
    oos.writeByte(VERSION);
  }

  /**
   * Streams from a newer format are rejected; with VERSION at 0, any stored byte above 0 throws,
   * while 0 or below is accepted.
   */
  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
    byte version = ois.readByte();
    if (version > VERSION) {
      throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
    }
  }

// =======================================================================
//
//                             Subclass
//
// =======================================================================

  public static class Regular extends ArrowSM
  {
    /**
     * Chains to the int constructor so init runs exactly once.
     */
    public Regular() {
      this(0);
    }

    public Regular(String name) {
      super(name);
      init();
    }

    public Regular(int var) {
      super(var);
      init();
    }

    public Regular(Regular as) {
      // The copy constructor skips init, leaving the arrowhead settings to whatever the LineSM
      // copy constructor produces.
      super(as);
    }

    public ArrowSM cloneArrowSM() {
      return new Regular(this);
    }

    private void init() {
      MPolyline pl = getPolyline();
      // Head arrowhead gets width 0.5 and length 0.8; the tail is not configured here.
      pl.setArrowWidth(MPolyline.HEAD,0.5);
      pl.setArrowLength(MPolyline.HEAD,0.8);
    }

  }



  public static class TwoHeaded extends ArrowSM
  {
    public TwoHeaded() {
      this(0);
    }

    public TwoHeaded(String name) {
      super(name);
      init();
    }

    public TwoHeaded(int var) {
      super(var);
      init();
    }

    public TwoHeaded(TwoHeaded as) {
      super(as);
    }

    public ArrowSM cloneArrowSM() {
      return new TwoHeaded(this);
    }

    /**
     * Both ends get the same 0.5 width and 0.8 length; the tail additionally carries
     * ARROW_BACK_FLAG.
     */
    private void init() {
      MPolyline pl = getPolyline();
      pl.setArrowWidth(MPolyline.HEAD,0.5);
      pl.setArrowLength(MPolyline.HEAD,0.8);
      pl.setArrowWidth(MPolyline.TAIL,0.5);
      pl.setArrowLength(MPolyline.TAIL,0.8);
      pl.setArrowFlags(MPolyline.TAIL,MPolyline.ARROW_BACK_FLAG);
    }

  }

// =======================================================================
//
//                            Inner class
//
// =======================================================================


  public static class Reaction extends ArrowSM
  {
    /**
     * Last start location passed to endArrowDrawing; it keeps its previous value when
     * getStartPoint returns null.
     */
    private transient DPoint3 itsStart=null;
    /**
     * Atom where the press began; non-null means the drag maps atoms rather than drawing the
     * reaction arrow.
     */
    private transient MolAtom beginMap = null;
    /**
     * Reaction arrow type applied in buttonDown; transient, so it is not serialized, but the copy
     * constructor carries it over.
     */
    private transient int arrowType = 0;


    /**
     * Releasing over empty space is always allowed, and over any object only while an atom mapping
     * is in progress.
     */
    protected boolean isValidEndPoint(MPoint mPoint) {
      MolEditor ed = getEditor();
      ed.getMol();
      PointedObject pobj = ed.getPointedObject();
      return (pobj==null || beginMap!=null);
    }


    /**
     * Pressing on empty space is allowed, and on an atom only when no mapping has already begun.
     */
    protected boolean isValidStartPoint(MPoint mPoint) {
      boolean valid;
      MolEditor ed = getEditor();
      ed.getMol();
      PointedObject pobj = ed.getPointedObject();
      valid = (pobj==null);
      if (!valid) {
        valid = ((pobj.getContainedObject() instanceof MolAtom) && beginMap==null) ;
      }
      return valid;
    }



// Constructors

    public Reaction(MolEditor ed, int var) {
      // Attaches the given editor through initSketchMode instead of passing a value to a LineSM
      // constructor.
      initSketchMode(ed);
      init();
    }

    private void init() {
      getPolyline();
    }


    public Reaction() {
      this(0);
    }

    public Reaction(int var) {
      super(var);
      init();
    }

    public Reaction(String name) {
      super(name);
      init();
    }

    public Reaction(Reaction rs) {
      super(rs);
      arrowType = rs.arrowType;
    }

    public ArrowSM cloneArrowSM() {
      return new Reaction(this);
    }



    protected MPolyline createLine(MPoint startPoint, MPoint endPoint) {
      MPolyline pl = null;
      // During an atom mapping drag no line is produced and null is returned.
      if (beginMap==null) {
        MolEditor editor = getEditor();

        MPoint tempPoint = getStartPoint();
        Molecule mol = editor.getMol();
        // For an R-group molecule the reaction is looked up on its root.
        if (mol instanceof RgMolecule) {
          mol = ((RgMolecule)mol).getRoot();
        }


        // reuse the existing reaction arrow if there is one
        if (mol instanceof RxnMolecule) {
          pl = (MPolyline)((RxnMolecule)mol).getItsArrow();
        }
        if (pl==null) {
          // A new polyline is built only when there is no reaction arrow to reuse; initLine
          // applies this mode's line settings.
          pl = new MPolyline(startPoint,endPoint);
          initLine(pl);
        }



        if (tempPoint!=null) {
          itsStart = tempPoint.getLocation();
        }
        editor.endArrowDrawing(pl,itsStart,editor.getScreenPointerPos());
      }
      return pl;
    }



/**
 *  Released the mouse: finishes the reaction arrow, or maps the start atom
 *  to the pointed atom when the arrow was started at an atom.
 *
 *  @see LineSM#buttonUp
 */

    public int buttonUp(int modifiers,boolean psmodes) {

      int res = super.buttonUp(modifiers,psmodes);
      MolEditor ed = getEditor();
      PointedObject pobj = ed.getPointedObject();
      // A positive result from LineSM means a line was completed. Without a start atom the
      // reaction is rebuilt and 2 is returned. Otherwise, if the release is over an atom, the
      // start atom's map is kept, or a free one is found when it is 0; for example, if
      // findFreeAtomMap returns 3, both atoms get map 3.
      if (res>0) {
              if (beginMap==null) {
                 ed.rebuildReaction();
                 res = 2;
              } else if (pobj instanceof AtomPO) {
                 int aMap = beginMap.getAtomMap();
                 if (aMap==0) {
                    aMap = ed.findFreeAtomMap();
                 }
                 beginMap.setAtomMap(aMap);
                 ((MolAtom)pobj.getContainedObject()).setAtomMap(aMap);
              }
      }
      // Cleared on every release, including failed ones, so the next press starts fresh.
      beginMap=null;
      return res;
    }



/**
 *
 *  starting the arrow at a given point or at an already existing atom.
 *
 *  @see LineSM#buttonDown
 */

    public int buttonDown(boolean newRec,int modifiers) {
      int res = super.buttonDown(newRec,modifiers);
      MolEditor ed = getEditor();
          // With persistent move mode the press is ignored and 0 is returned.
          if (ed.isMoveModePersistent()) {
             return 0;
          }
          Molecule mol = ed.getMol();
          ed.getSelectionMolecule();
          ed.setMoveMode(0,false);
          // A non-empty current fragment ends handling here and returns the LineSM result
          // unchanged.
          if (!ed.getCurfrag().isEmpty()) {
             return res;
          }
           // The atom pick and the reaction arrow edits happen while holding the molecule's lock.
           synchronized(mol.getLock()) {
             ed.edit0(14);
             PointedObject pobj = ed.getPointedObject();
             if (pobj != null && pobj instanceof AtomPO) {
                beginMap = ((AtomPO)pobj).getAtom();
             } else {
               // The reaction is either the molecule itself or the root of an R-group molecule;
               // its old arrow is removed from the document and the chosen type is stored.
               RxnMolecule it = null;
               if (mol instanceof RgMolecule) {
                        Molecule root = ((RgMolecule)mol).getRoot();
                        if (root instanceof RxnMolecule) {
                            it = (RxnMolecule)root;
                        }
               } else if (mol instanceof RxnMolecule) {
                        it = (RxnMolecule)mol;
               }
               if (it!=null) {
                            ed.getDocument().removeObject(it.getItsArrow());
                            it.setReactionArrowType(getType());
               }
             }
          }
      return res;
    }


    public void setType(int arrowType) {
       this.arrowType = arrowType;
    }

    public int getType() {
       return this.arrowType;
    }



    /**
     * Paints the preview arrow from the start point to the end point. It uses the current
     * reaction's arrow type, or 0 when the molecule is not a reaction. The selection colour is
     * used when the existing reaction arrow is selected. Only the display option bits kept by the
     * 0xe0000 mask are passed on.
     */
    public void paintTemporaryObject(Graphics g) {
       MolEditor ed = getEditor();
       MolPainter pntr = ed.getPainter();
       MolPainterCommon pntrCmn = pntr.getCommon();
       DPoint3 start = getStartPoint().getLocation();
       DPoint3 end = getEndPoint().getLocation();
       LinePainter lph = new LinePainter(pntrCmn,
                                         pntr.getLineThickness(),
                                         pntr.getLineThicknessAsInt());

       Molecule mol = ed.getMol();
       if (mol instanceof RgMolecule) {
             mol = ((RgMolecule)mol).getRoot();
       }
       int dispOpts = pntrCmn.getDispopts()&0xe0000;
       int rxnArrowType = 0;
       Color color = pntrCmn.getForeground();

       if (mol instanceof RxnMolecule) {
           RxnMolecule it = (RxnMolecule)mol;
           MPolyline pline = (MPolyline)it.getItsArrow();
           rxnArrowType = it.getReactionArrowType();
           if (pline != null && pline.isSelected()) {
              color = pntrCmn.getSelectionColor();
           }
       }
       pntr.paintArrow(g,
                       lph,
                       dispOpts,
                       start,
                       end,
                       rxnArrowType,
                       color,
                      null);

    }


/**
 *  Drags the pointed graphical object unless an arrow is being drawn.
 * @see LineSM
 */

     public boolean pointerDrag(int modifiers) {
      // While an arrow is being drawn the drag is consumed without moving anything. Otherwise the
      // pointed graphical object is picked on the first drag and kept in draggedObject. It is then
      // translated by the pointer delta on each call, except for midpoints. The method returns
      // false when there is nothing to drag.
      MolEditor ed = getEditor();
      cursorMoved = true;
      if (startPoint!=null) {
            return true;
      }
      if (draggedObject==null) {
           PointedObject pobj0 = ed.getPointedObject();
           if (pobj0!=null && pobj0 instanceof MObjectPO) {
               draggedObject = ((MObjectPO)pobj0).getMObject();
           }
      }

      if (draggedObject!=null && !(draggedObject instanceof MMidPoint)) {
         DPoint3 delta = ed.getPointerPosDiff();
         CTransform3D t = new CTransform3D();
         t.setTranslation(delta);
         draggedObject.transform(t,1,ed.getPainter().getRTransformRef());
         return true;
      }
      return false;
     }



  }

}
