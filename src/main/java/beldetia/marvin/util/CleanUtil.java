package beldetia.marvin.util;

import beldetia.struc.CEdge;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Vector;

public class CleanUtil {

  /**
   * Used as the unit for margins and as the fallback arrow length.
   */
  private static final double CCLENGTH = 1.54;

  private static final int CISTRANS = 96;
  private static final int CTUMASK = 224;
  private static final int STEREO1_MASK = 24;
  private static final int PARITY_EITHER = 48;

  static Class selectionMoleculeClass;

  public static double calcBadness(MoleculeGraph mg, MoleculeGraph subg, MolAtom newnode, MolBond[] bondpool) {
    DPoint3 loc1 = new DPoint3();
    DPoint3 loc2 = new DPoint3();
    double badness = 0;

    Vector vn0 = mg.getNodeVector();
    Vector vn = subg.getNodeVector();

    // For all pairs of atoms, one of which is subject to (re)positioning,
    // and the other is in the same graph
    // add an incremental term to badness

    // first, remove the nodes particular to the subgraph from vn0
    for (int i = 0; i < vn.size(); i++) {
      // Leaves in vn0 only the base atoms that stay fixed, so pairs inside the moved fragment add
      // nothing.
      vn0.removeElement((MolAtom) vn.elementAt(i));
    }
    // then, append newnode which might coincide with node in vn0 (ring closure)
    if (newnode != null && !vn.contains(newnode)) {
      // newnode is appended only once even if it closes a ring onto a base atom.
      vn.addElement(newnode);
    }

    for (int i=0; i < vn0.size(); i++) {
      MolAtom n1 = (MolAtom) vn0.elementAt(i);
      n1.getLocation(loc1);

      // Compare each atom of the base to each atom of the new fragment
      for (int j=0; j < vn.size(); j++) {
        MolAtom n2 = (MolAtom) vn.elementAt(j);
        n2.getLocation(loc2);

        double dx = loc2.x - loc1.x;
        double dy = loc2.y - loc1.y;
        double dz = loc2.z - loc1.z;
        double r = dx*dx + dy*dy + dz*dz; // make r the SQUARED distance

        // Look for a bond between n1 and n2
        MolBond bond = null;
        // The bond is looked for first among n1's edges, then in bondpool for bonds not yet in the
        // graph.
        for (int l=0; l < n1.getEdgeCount() && bond == null; l++) {
          CEdge e = n1.getEdge(l);
          if (e.getNode1() == n2 || e.getNode2() == n2) {
            bond = (MolBond)e;
          }
        }
        if (bondpool != null) {
          for (int m=0; m < bondpool.length && bond == null; m++) {
            MolBond b = bondpool[m];
            CNode n3 = b.getNode1();
            CNode n4 = b.getNode2();
            if ((n3 == n1 && n4 == n2) || (n3 == n2 && n4 == n1)) {
              bond = b;
            }
          } 
        }
        if (bond != null) {
          // A bond contributes a non-linear penalty when the actual atom pair distance
          // differs from the length of the bond, reaching a maximum of 1 for zero and
          // infinite distances. For perfect matching, the contribution is zero.
          double l = mg.getDesiredLength(bond);
          double b = l*l; // b is the SQUARED bond length
          if (r < b) {
            // Both values are squared. For b = 2.3716, r = 0 gives 1, r = b gives 0, and r = 4b
            // (double length) gives 0.75.
            badness += 1 - r/b;
          }
          else {
            badness += 1 - b/r;
          }
        }
        else {
          // there are two cases: (a) no bond but one must exist (b) no bond, nor one is needed
          // in case (b), a linear penalty should be applied when atoms are too close, 
          // otherwise it should be ignored
          // in case (a), the graph should guide the formation of the bond to meet
          // second neighbors and hence too close atoms should be tolerated until a certain
          // limit
          double mindist = 2.3716; // squared C-C bond length
          if (r < mindist) {
            // Non-bonded pairs score 2 at zero distance and fall to 1 at mindist. Above it
            // mindist/r keeps the curve continuous and decays, e.g. 0.25 at twice the C-C length.
            badness += 2-r/mindist;
          }
          else {
            badness += mindist/r;
          }
        }
      }
    }
    return(badness);
  }

  /**
   * Layout is x, y, z per atom in atom index order, as saveCoords and restoreCoords expect.
   */
  public static double[] createSavedCoordsArray(MoleculeGraph mol) {
    return new double[3*mol.getAtomCount()];
  }

  public static void saveCoords(MoleculeGraph mol, double[] t) {
    int n = mol.getAtomCount();
    int i = 0;
    for (int j=0; j < n; j++) {
      MolAtom n1 = mol.getAtom(j);
      t[i++] = n1.getX();
      t[i++] = n1.getY();
      t[i++] = n1.getZ();
    }
  }

  /**
   * The atom count and order must match those at save time.
   */
  public static void restoreCoords(MoleculeGraph mol, double[] t) {
    int n = mol.getAtomCount();
    int k = 0;
    for (int j=0; j<n; j++) {
      double x = t[k++];
      double y = t[k++];
      double z = t[k++];
      MolAtom a = mol.getAtom(j);
      a.setXYZ(x, y, z);
    }
  }

  public static CTransform3D createRotationAboutBond(MolBond b, double ra) {
    DPoint3 aa1 = b.getAtom1().getLocation();
    DPoint3 aa2 = b.getAtom2().getLocation();
    DPoint3 pc = new DPoint3((aa1.x+aa2.x)/2, (aa1.y+aa2.y)/2, (aa1.z+aa2.z)/2);
    
    double xl = aa2.x - aa1.x;
    double yl = aa2.y - aa1.y;
    double zl = aa2.z - aa1.z;
    // The two atoms must be at distinct locations; l divides the axis components.
    double l = Math.sqrt(xl*xl + yl*yl + zl*zl);
    xl /= l;
    yl /= l;
    zl /= l;

    CTransform3D transform = new CTransform3D();
    transform.setRotation(xl, yl, zl, ra);
    transform.setRotationCenter(pc);
    // Clears rounding noise from sin/cos, e.g. cos(pi/2) is about 6e-17, so axis-aligned rotations
    // give exact zeros.
    setSmallToZero(transform, 1e-12);
    return(transform);
  }
      
  private static void setSmallToZero(CTransform3D transform, double eps) {
    transform.m00 = setSmallToZero(transform.m00, eps);
    transform.m01 = setSmallToZero(transform.m01, eps);
    transform.m02 = setSmallToZero(transform.m02, eps);
    transform.m03 = setSmallToZero(transform.m03, eps);
    transform.m10 = setSmallToZero(transform.m10, eps);
    transform.m11 = setSmallToZero(transform.m11, eps);
    transform.m12 = setSmallToZero(transform.m12, eps);
    transform.m13 = setSmallToZero(transform.m13, eps);
    transform.m20 = setSmallToZero(transform.m20, eps);
    transform.m21 = setSmallToZero(transform.m21, eps);
    transform.m22 = setSmallToZero(transform.m22, eps);
    transform.m23 = setSmallToZero(transform.m23, eps);
    transform.m30 = setSmallToZero(transform.m30, eps);
    transform.m31 = setSmallToZero(transform.m31, eps);
    transform.m32 = setSmallToZero(transform.m32, eps);
    transform.m33 = setSmallToZero(transform.m33, eps);
  }
  
  private static double setSmallToZero(double x, double eps) {
    // Values whose magnitude equals eps also become 0.
    if (Math.abs(x) > eps) {
      return(x);
    }
    return(0);
  }

  private static void transform(MoleculeGraph mol, CTransform3D transform) {
    if (mol instanceof Molecule) {
      transformByParent((Molecule)mol, transform);
    }
    mol.transform(transform);
  }

  private static void transformByParent(Molecule mol, CTransform3D transform) {
    for (int i = 0; i < mol.getSgroupCount(); i++) {
      if (mol.getSgroup(i).getType() == 0) { // superatom S-group
        SuperatomSgroup sg = (SuperatomSgroup)mol.getSgroup(i);
        if (sg.isExpanded() && sg.getSuperAtom() != null) {
          // Expanded superatoms are transformed before the molecule itself. The flag is true when
          // the 2D part is a reflection (negative determinant).
          sg.getSuperAtom().transform(transform, transform.determinant2D() < 0.0);
        }
      }
    }
  }
    
  /**
   * Returns false for graphs that are neither R-group nor reaction molecules, and for R-group
   * molecules with no R-groups whose root is not a reaction.
   */
  public static boolean arrangeComponents(MoleculeGraph mg) {
    final int XMARGIN = 2;
    final int YMARGIN = 1;
    final double DY = 4.62;
    if (mg instanceof RgMolecule) {
      RgMolecule rg = (RgMolecule)mg;
      Molecule mc = rg.getRoot();

      int rcount = rg.getRgroupCount();
      
      if (rcount == 0) {
        if (mc instanceof RxnMolecule) {
          // just put a reaction arrow to the canvas
          arrangeReaction((RxnMolecule)mc);
          return(true);
        }
        return(false);
      }
      
      double[] xymm = null;

      if (mc instanceof RxnMolecule) {
        RxnMolecule mol = (RxnMolecule)mc;
        arrangeReaction(mol);
        Molecule[] frarray = null;

        // R-groups are placed to the right of the products if there are any, otherwise of the
        // reactants, then the agents.
        if (mol.getProductCount() > 0) {
          frarray = new Molecule[mol.getProductCount()];
          for (int i = 0; i < frarray.length; i++) {
            frarray[i] = mol.getProduct(i);
          }
        }
        else if (mol.getReactantCount() > 0) {
          frarray = new Molecule[mol.getReactantCount()];
          for (int i = 0; i < frarray.length; i++) {
            frarray[i] = mol.getReactant(i);
          }
        }
        else if (mol.getAgentCount() > 0) {
          frarray = new Molecule[mol.getAgentCount()];
          for (int i = 0; i < frarray.length; i++) {
            frarray[i] = mol.getAgent(i);
          }
        }
        xymm = XYminmax(frarray);
      }
      else {
        // The SelectionMolecule class is looked up by name once and cached in the static field.
        MoleculeGraph mol = (MoleculeGraph)mc;
        MoleculeGraph[] frarray = mol.findFrags(selectionMoleculeClass==null?
                                                (selectionMoleculeClass = classForName("beldetia.struc.SelectionMolecule")):
                                                selectionMoleculeClass);
        arrangeMolecules(frarray, XMARGIN, -1);
        xymm = XYminmax(mol);
      }
      
      double xoffset = xymm[1];
      double yoffset = (xymm[2]+xymm[3])/2;

      CTransform3D m_mc = new CTransform3D();

      Molecule[][] frarray = new Molecule[rcount][];
      for (int i = 0, n = frarray.length; i < n; i++) {
        frarray[i] = new Molecule[rg.getRgroupMemberCount(i)];
        for (int j = 0, k = rg.getRgroupMemberCount(i); j < k; j++) {
          frarray[i][j] = rg.getRgroupMember(i, j);
        }
        arrangeMolecules(frarray[i], YMARGIN, -1);
        xymm = XYminmax(frarray[i]);
        // Each group's top goes DY below the previous yoffset. After the +xymm[2] below, yoffset
        // is this group's bottom, so groups stack downward with gaps of DY.
        yoffset = yoffset - xymm[3] - DY;
        // The group's left edge lands DY to the right of the root's right edge.
        m_mc.setTranslation(xoffset-xymm[0]+DY, yoffset, 0);

        for (int j = 0, k = rg.getRgroupMemberCount(i); j < k; j++) {
          transform(rg.getRgroupMember(i, j), m_mc);
        }
        yoffset += xymm[2];
        // Resets the translation so the next group starts from identity.
        m_mc.setIdentity();
      }
      return(true);
    }
    else if (mg instanceof RxnMolecule) {
      arrangeReaction((RxnMolecule)mg);
      return(true);
    }
    return(false);
  }

  public static void arrangeReaction(RxnMolecule mol) {
    final int XMARGIN = 2;
    final double DEPSILON = 0.1;
    int mincount = 0;
    double minx = 0, maxx = 0, bx = 0, miny = 0;
    MoleculeGraph[] minarray = null;
    
    // arrange agents
    
    int n = mol.getAgentCount();
    if (n > 0 ) {
      minarray = new MoleculeGraph[n];
      for (int i = 0; i < n; i++) {
        minarray[i] = mol.getAgent(i);
      }
      arrangeMolecules(minarray, XMARGIN, minarray.length);
      
      double[] xymm = XYminmax(minarray);
      minx = xymm[0];
      maxx = xymm[1];
      bx = maxx-minx;
      miny = xymm[2];
    }
    
    // Now, create the reaction arrow
    
    DPoint3[] pa = new DPoint3[2];
    // The arrow spans the agents' width plus 10% on each side at y = 0. With no agents both ends
    // are at the origin, so the end is moved to CCLENGTH.
    pa[0] = new DPoint3(minx-bx*DEPSILON, 0,0);
    pa[1] = new DPoint3(maxx+bx*DEPSILON, 0,0);
    if (pa[1].isOrigo2D()) {
      pa[1].x = CCLENGTH;
    }
    mol.setReactionArrowEndPoints(pa);
    
    // Now, position molecules

    DPoint3 pdelta;
    double coordspan = pa[1].x-pa[0].x;
    double min_xmargin = 2*CCLENGTH;
    // The gap between the arrow and the molecules is a third of the arrow length, but at least two
    // C-C lengths. For a 1.54 long arrow that is 3.08.
    double xmargin = coordspan/3 < min_xmargin ? min_xmargin : coordspan/3; 
    CTransform3D m_mc = new CTransform3D();
    
    mincount = n;
    if (mincount > 0) {
      m_mc.setIdentity();
      // Centers the agents horizontally over the arrow and lifts their bottom edge xmargin/2 above
      // it.
      m_mc.setTranslation(pdelta = new DPoint3(pa[0].x+(pa[1].x-pa[0].x)/2-(minx+bx/2),
      (pa[1].y-pa[0].y)/2-miny+xmargin/2,0));
      
      
      for(int i = 0, j = minarray.length; i < j; i++) {
        transform(minarray[i], m_mc);
      }
    }

    n = mol.getReactantCount();
    if (n > 0) {
      minarray = new MoleculeGraph[n];
      for (int i = 0; i < n; i++) {
        minarray[i] = mol.getReactant(i);
      }
      arrangeMolecules(minarray, XMARGIN, minarray.length);

      double[] xymm = XYminmax(minarray);
      double maxxReactant = xymm[1];
      double ydelta = (xymm[3]+xymm[2])/2;
      // Reactants end xmargin left of the arrow start, centered vertically on it. Products mirror
      // this on the right.
      pdelta = new DPoint3(pa[0].x-maxxReactant-xmargin, pa[0].y-ydelta, 0);
      m_mc.setIdentity();
      m_mc.setTranslation(pdelta);

      for (MoleculeGraph aMinarray : minarray) {
        transform(aMinarray, m_mc);
      }
    }
    
    n = mol.getProductCount();
    if (n > 0) {
      minarray = new MoleculeGraph[n];
      for (int i = 0; i < n; i++) {
        minarray[i] = mol.getProduct(i);
      }
      arrangeMolecules(minarray, XMARGIN, minarray.length);

      double[] xymm = XYminmax(minarray);
      double minxProduct = xymm[0];
      double ydelta = (xymm[3]+xymm[2])/2;
      pdelta = new DPoint3(pa[1].x-minxProduct+xmargin, pa[1].y-ydelta, 0);
      m_mc.setIdentity();
      m_mc.setTranslation(pdelta);

      for (MoleculeGraph aMinarray : minarray) {
        transform(aMinarray, m_mc);
      }
    }
    // The ends can still coincide when the agents have zero width away from the origin.
    if (pa[0].distance2D(pa[1]) == 0) {
      mol.setReactionArrow();
    }
  } 

  public static void arrangeMolecules(CGraph[] frarray, int xmargin, int colmax) {
    double DX = xmargin*CCLENGTH;
    double DY = xmargin*CCLENGTH;
    // This is the column count per row. With colmax < 0 it is round(sqrt(n+1)); for 8 fragments,
    // sqrt(9) gives 3 per row. colmax must not be 0, since then no column step advances i.
    int rowcount = colmax < 0 ? (int)Math.round(Math.sqrt(frarray.length+1)) : colmax;
    
    double xoffset = 0;
    double yoffset = 0;
    double yrowdelta = 0;
    double xleftDelta = 0;
    double yleftDelta = 0;
    CTransform3D m_frmc = new CTransform3D();

    
    // Center each fragment

    double[] minxarray = new double[frarray.length];
    double[] maxxarray = new double[frarray.length];
    double[] minyarray = new double[frarray.length];
    double[] maxyarray = new double[frarray.length];

    int k;
    for (int s = 0, t = frarray.length; s < t; s++) {
      MoleculeGraph fr = (MoleculeGraph)frarray[s];
      DPoint3 pc = fr.calcCenter();
      
      m_frmc.setIdentity();
      // Only x and y are recentered; z is kept.
      m_frmc.setTranslation(-pc.x, -pc.y, 0);
      transform(fr, m_frmc);

      
      double[] xymm = XYminmax(fr);
      minxarray[s] = xymm[0];
      maxxarray[s] = xymm[1];
      minyarray[s] = xymm[2];
      maxyarray[s] = xymm[3];
    }

    for (int i = 0; i < frarray.length;) { // rows
      yleftDelta = Double.MAX_VALUE;
      for (k = 0; k < rowcount; k++, i++) { // columns
        if (i < frarray.length) {
          MoleculeGraph fr = (MoleculeGraph)frarray[i];
          if (k > 0) {
            // Places this box's left edge DX to the right of the previous box's right edge, since
            // every fragment is centered at x=0 first.
            xoffset = xoffset - minxarray[i] + DX;
          }
          
          m_frmc.setIdentity();
          m_frmc.setTranslation(xoffset, yoffset, 0);
          transform(fr, m_frmc);
          yleftDelta = yleftDelta > minyarray[i] ? minyarray[i] : yleftDelta;
          xoffset = xoffset + maxxarray[i];
        }
      }
      xoffset = 0;
      // Moves below the lowest point of the finished row by DY. The next loop reads the next row's
      // highest maxy, so that row's top lands exactly there.
      yoffset += yleftDelta - DY;
      yrowdelta = -Double.MAX_VALUE;
      for (int l = i; k > 0; k--, l++) { // columns 
        if (l < frarray.length) {
          yrowdelta = yrowdelta < maxyarray[l] ? maxyarray[l] : yrowdelta;
        }
      }
      yoffset -= yrowdelta;
    }
  }

  private static double[] XYminmax(MoleculeGraph mc) {
    MolAtom d1;
    int len;
    if ((len = mc.getAtomCount()) == 0) {
      // An empty graph reports all-zero bounds, which pulls a combined box toward the origin.
      return new double[]{0,0,0,0};
    }
    else {
      double minx = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;
      
      for (int s = 0; s < len; s++) {
        d1 = mc.getAtom(s);
	double[] PC = mc.getVisibleCoords(d1);
        
        if (PC[0] < minx) {
	  minx = PC[0];
        }
        if (PC[0] > maxx) {
	  maxx = PC[0];
        }
        if (PC[1] < miny) {
	  miny = PC[1];
        }
        if (PC[1] > maxy) {
	  maxy = PC[1];
        }
      }
      return(new double[]{minx, maxx, miny, maxy});
    }
  }

  /**
   * An empty array returns the initial extremes unchanged, with min above max.
   */
  private static double[] XYminmax(MoleculeGraph[] mcarray) {
    double minx = Double.MAX_VALUE;
    double maxx = -Double.MAX_VALUE;
    double miny = Double.MAX_VALUE;
    double maxy = -Double.MAX_VALUE;
    
    for (int s = 0, axsize = mcarray.length; s < axsize; s++) {
      mcarray[s].getLocation();
      double[] mc = XYminmax(mcarray[s]);
      minx = minx > mc[0] ? mc[0] : minx;
      maxx = maxx < mc[1] ? mc[1] : maxx;
      miny = miny > mc[2] ? mc[2] : miny;
      maxy = maxy < mc[3] ? mc[3] : maxy;
    }
    return(new double[]{minx, maxx, miny, maxy});
  }

  public static boolean setCTWigglyBond(MoleculeGraph mol) { 
    boolean ret = true;
    
    // N1. wiggly if atom either atom has wiggly bond was wiggly
    // or at least one atom has one bond with stereo flags and no parity
    // in the ctable

    // N2. wiggly if at least one atom has wiggly bond in the molecule
    // or at least one atom has one bond with stereo flags and no parity
    // in the ctable
    
    // (1) look at the atom where no parity exists in the ctable.
    // if there is a natural choice for (2) (i.e. atom has a single bond),
    // then do it, set new stereo flags, and continue to the next WDB
    // else

    // (2) select another atom that has any bond with stereo flags set
    // set stereo flags, and continue
    // else

    // (3) select an atom on the other side of the double bond that has EITHER parity
    // set stereo flags, and continue
    // else

    // the result remains inconsistent. It should not happen!
    
    int l = mol.getBondCount();

    // The connection table is read once; the loop below only changes bond flags.
    int[][] ctable = mol.getCtab();

    for (int j = 0; j < l; j++) { // for all bonds

      MolBond b = mol.getBond(j);
      // Check WDB
      if ((b.getFlags()&CTUMASK) == CISTRANS) {
        // (1) and (2)
        if (setCTWigglyBond(mol, mol.indexOf(b.getNode1()), mol.indexOf(b.getNode2()), ctable)) {
          b.setFlags(0, CTUMASK);
        }
        else {
	  // A failing bond keeps its flags and the loop goes on with the rest; the result is false if
	  // any bond failed.
	  ret = false;
        }
        // (3) is included into setCTWigglyBond
      } // if
    }
    return(ret);
  }

  /**
   * Puts a wiggly bond next to the double bond between the given atoms,
   * unless one of the atoms already has a wiggly bond or both are in small rings.
   *
   *@return false if no suitable single bond was found
   */

  static boolean setCTWigglyBond(MoleculeGraph mol, int idx1, int idx2, int[][] ctable) {
    MolAtom a1 = mol.getAtom(idx1);
    MolAtom a2 = mol.getAtom(idx2);
    int[] sm = mol.getSmallestRingSizeForIdx();

    // (1) if at least one atom on one side of the DB has wiggly bond
    // (3) if another such atom exists on the other side of the DB

    if (hasWiggly(a1) || hasWiggly(a2)) {
      return(true);
    }
    else if (sm[idx1] > 0 && sm[idx2] > 0 && sm[idx1] < 8 && sm[idx2] < 8) {
      return(true);
    }

    // (2) in case of no atom has wiggly, then set wiggly bond
    // for the first possible atom-bond pair starting from
    // either end atoms, with priority: single bond, parity, first possible bond
    // starting from a1 with paritiy

    MolBond bb = null;

    // Prefer the atom with exactly two neighbours if the other one has a different count

    if (ctable[idx1].length == 2 && ctable[idx2].length != 2) {
      // With two neighbours, one bond is the double bond itself, so the single-bond test picks the
      // other one.
      for (int j = 0, bcount = ctable[idx1].length; j < bcount; j++) {
        // Bond j of a1 is assumed to lead to neighbour ctable[idx1][j], so bond and neighbour
        // lists must share one order; every loop below relies on this.
        MolBond b1 = a1.getBond(j);
	int parity = mol.getLocalParity(ctable[idx1][j]);
        if (b1.getType() == 1 && (parity==0 || parity == PARITY_EITHER)) {
	  bb = b1;
          break;
        }
      }
    }

    else if (ctable[idx2].length == 2 && ctable[idx1].length != 2) {
      for (int j = 0, bcount = ctable[idx2].length; j < bcount; j++) {
        MolBond b1 = a2.getBond(j);
	int parity = mol.getLocalParity(ctable[idx2][j]);
        if (b1.getType() == 1 && (parity==0 || parity == PARITY_EITHER)) {
	  bb = b1;
          break;
        }
      }
    }

    if (bb != null) {
      bb.setFlags(STEREO1_MASK, STEREO1_MASK);
      // The bond may belong to either end atom here, so it is reversed only if neither end atom is
      // its first node; the wiggly end then sits on the double bond.
      if (bb.getNode1() != a1 && bb.getNode1() != a2) {
        bb.swap();
      }
      return(true);
    }

    // First, we try to make bonds of the terminal atoms wiggly (if possible)

    for (int j = 0, bcount = ctable[idx1].length; j < bcount; j++) {
      MolBond b1 = a1.getBond(j);
      // A neighbour whose connection list has length 1 is terminal, bonded only to this atom.
      if (b1.getType() == 1 && ctable[ctable[idx1][j]].length == 1) {
	bb = b1;
        break;
      }
    }

    if (bb != null) {
      bb.setFlags(STEREO1_MASK, STEREO1_MASK);
      if (bb.getNode1() != a1) {
	bb.swap();
      }
      return(true);
    }

    for (int j = 0, bcount = ctable[idx2].length; j < bcount; j++) {
      MolBond b1 = a2.getBond(j);
      if (b1.getType() == 1 && ctable[ctable[idx2][j]].length == 1) {
	bb = b1;
        break;
      }
    }

    if (bb != null) {
      bb.setFlags(STEREO1_MASK, STEREO1_MASK);
      if (bb.getNode1() != a2) {
	bb.swap();
      }
      return(true);
    }

    // If it is not possible, then we try single bonds to neighbours having no or EITHER parity

    for (int j = 0, bcount = ctable[idx1].length; j < bcount; j++) {
      MolBond b1 = a1.getBond(j);
      int parity = mol.getLocalParity(ctable[idx1][j]);
      if (b1.getType() == 1 && (parity==0 || parity == PARITY_EITHER)) {
	bb = b1;
        break;
      }
    }

    if (bb != null) {
      bb.setFlags(STEREO1_MASK, STEREO1_MASK);
      if (bb.getNode1() != a1) {
        bb.swap();
      }
      return(true);
    }

    for (int j = 0, bcount = ctable[idx2].length; j < bcount; j++) {
      MolBond b1 = a2.getBond(j);
      int parity = mol.getLocalParity(ctable[idx2][j]);
      if (b1.getType() == 1 && (parity==0 || parity == PARITY_EITHER)) {
	bb = b1;
        break;
      }
    }

    if (bb != null) {
      bb.setFlags(STEREO1_MASK, STEREO1_MASK);
      if (bb.getNode1() != a2) {
	bb.swap();
      }
      return(true);
    }


    // If everything fails, then we return false

    return(false);
  }

  static boolean hasWiggly(MolAtom atom) {
    for (int j = 0, bcount = atom.getBondCount(); j < bcount; j++) {
      MolBond bond = atom.getBond(j);
      // Both STEREO1_MASK bits must be set; a single bit does not count.
      if ((bond.getFlags()&STEREO1_MASK) == STEREO1_MASK) {
	return(true);
      }
    }
    return(false);
  }

  /**
   * This reverses setCTWigglyBond. Wiggly single bonds starting at either atom of a double bond
   * are removed and the double bond gets CISTRANS instead.
   */
  public static void setCTCrossedBond(MoleculeGraph mol) { // ADJUSTS THE FLAGS too
    for (int n = 0, nb = mol.getBondCount(); n < nb; n++) {
      MolBond b = mol.getBond(n);
      if (b.getType() == 2) {
        boolean wiggle = false;

        MolAtom atom1 = (MolAtom)b.getNode1();
        for (int j = 0, bcount = atom1.getBondCount(); j < bcount; j++) {
          MolBond bond = atom1.getBond(j);
          // Only bonds whose first node is this atom count. A wiggly bond cleared for one double
          // bond is not seen by a later double bond sharing the atom.
          if (bond.getNode1() == atom1 && (bond.getFlags()&STEREO1_MASK) == STEREO1_MASK) {
            bond.setFlags(0, STEREO1_MASK);
            wiggle = true;
          }
        }
        MolAtom atom2 = (MolAtom)b.getNode2();
        for (int j = 0, bcount = atom2.getBondCount(); j < bcount; j++) {
          MolBond bond = atom2.getBond(j);
          if (bond.getNode1() == atom2 && (bond.getFlags()&STEREO1_MASK) == STEREO1_MASK) {
            bond.setFlags(0, STEREO1_MASK);
            wiggle = true;
          }
        }
        if (wiggle) {
	  b.setFlags(CISTRANS, CTUMASK);
        }
      }
    }
  }

  // ----------------- utility for Class.forName ------------------------------
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      // The checked exception becomes an Error, so the lookup can sit inside an expression without
      // a try block.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
