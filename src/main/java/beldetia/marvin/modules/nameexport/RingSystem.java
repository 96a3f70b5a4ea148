/*
 * Holds one group of rings that share bonds, chooses how to name it, and derives fused-ring
 * locants. Rings are atom-index arrays kept in insertion order. fusions is a parallel list whose
 * entry at the same position lists that ring's fused neighbours. The recognizer fills rings and
 * fusions. updateIndexes then rewrites every stored atom index into submolecule numbering and sets
 * molecule, which fused numbering reads. Fused numbering walks from ring to ring through fusion
 * atoms and writes locants into a caller-owned array indexed by atom.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

//ringek kezelese:
//pl. tribenzo(nr1,2-a,b,d)ciklohept

public class RingSystem {
   /**
    * Counters shared by all instances: systems that reached the fused branch of create, and those
    * that no fused namer accepted and were named as bridged.
    */
   public static int fusedRingSystems = 0;
   public static int fusedNamedAsBridged = 0;

   Molecule molecule;    //used for atom lookups during fused numbering
   ArrayList rings = new ArrayList();
   IntVector connections = new IntVector(); //spiro connections with other RingSystember
   IntVector spiroAtoms = new IntVector();  //atoms shared with in the direct connections
   /**
    * add keeps this list the same length as rings. Entry i is null until ring i gets a fusion,
    * then holds {neighbour ring position, shared atom, shared atom} arrays.
    */
   ArrayList fusions = new ArrayList(); //ArrayList of int[3]
   /**
    * Set when two rings share more than two atoms; isFused then reports false, so create names the
    * system as bridged.
    */
   boolean notFused = false;

   
   /**
    * Tries the namers from most to least specific and returns the first non-null result. A fused
    * system that no fused namer accepts is counted in fusedNamedAsBridged and falls through to the
    * bridged name.
    */
   SimplePart create(Molecule m, int[] ring) {
      SimplePart sp = Search.cyclic(m, ring);
      if(sp != null) {
         return sp;
      }
      if(rings.size() == 1) {
         return new Monocycle(m, ring);
      }
      if(isFused()) {
         ++fusedRingSystems;
         sp = BenzoHeterocycle.create(m, ring);
         if(sp != null) {
            return sp;
         }
         sp = SpecialFusedRingSystem.create(m, ring, this);
         if(sp != null) {
            return sp;
         }
         sp = GeneralFusedRingSystem.create(m, ring, this);
         if(sp != null) {
            return sp;
         }
         ++fusedNamedAsBridged;
      }
      return new CarbonBridgedRingSystem(m, ring);
   }

   /**
    * Ring order does not matter: it stops at the second ring with five or more atoms, so one
    * hexagon with two triangles is not fused.
    */
   boolean isFused() { //fused if at least two rings have five or more atoms
      if(notFused) {
         return false;
      }
      int n20 = 0;
      for(int[] ri : (ArrayList<int[]>)rings) {
         if(ri.length >= 5) {
            if(++n20 >= 2) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * The null fusion slot keeps fusion positions aligned with ring positions.
    */
   void add(int[] ring) {
      rings.add(ring);
      fusions.add(null);
   }

   int[] getRing(int ring) {
      return (int[])rings.get(ring);
   }

   int[][] getRings() {
      return Util.intArrayArray(rings);
   }

   /**
    * ArrayList.indexOf compares int arrays by identity, so both arrays must be the very instances
    * passed to add. Only the fusion from ring1 to ring2 is recorded; the reverse direction needs
    * its own call.
    */
   void addFusion(int[] ring1, int[] ring2, int atom1, int atom2) {
      int i1 = rings.indexOf(ring1);
      int i2 = rings.indexOf(ring2);
      ArrayList f = (ArrayList)fusions.get(i1);
      if(f == null) {
         fusions.set(i1, f = new ArrayList());
      }
      f.add(new int[]{i2, atom1, atom2});
   }

   int[][] getFusions(int ring) {
      return Util.intArrayArray((ArrayList)fusions.get(ring));
   }

   /**
    * Returns the two shared atoms in the order stored for ring1, or null when no fusion to ring2
    * is listed.
    */
   int[] getFusion(int ring1, int ring2) {
      int[][] fusions1 = getFusions(ring1);
      for(int i = fusions1.length; --i >= 0;) {
         int[] f = fusions1[i];
         if(f[0] == ring2) {
            return new int[]{f[1], f[2]};
         }
      }
      return null;
   }

   /**
    * Returns {neighbour ring position, partner atom} for the first fusion that uses atom,
    * searching from the end of the list, so an atom in two fusions reports only one.
    */
   int[] fusionByAtom(int ring, int atom) {
      int[][] fusions1 = getFusions(ring);
      for(int i = fusions1.length; --i >= 0;) {
         int[] f = fusions1[i];
         if(f[1] == atom) {
            return new int[]{f[0], f[2]};
         }
         else if(f[2] == atom) {
            return new int[]{f[0], f[1]};
         }
      }
      return null;
   }

   int[][] getRings(int[] indexes) {
      int[][] rr = new int[indexes.length][];
      for(int i = rr.length; --i >= 0;) {
         rr[i] = (int[])rings.get(indexes[i]);
      }
      return rr;
   }

   /**
    * Gives ring positions in chain order, or null when the rings do not form a simple chain.
    */
   int[] getLinearFusedRings() {
      IntVector iv = addLinear(new boolean[rings.size()], 0, -1, new IntVector(), true, false);
      return iv == null ? null : iv.toArray();
   }

   /**
    * Depth-first walk that fails on a revisited ring (a cycle) or on a ring with zero or more than
    * two fusions. The start ring is held back until its first branch returns non-empty; it is then
    * put at index 0 and the other branch is prepended, so the start ends up in the middle.
    * Example: ring 0 lists fusions to 1 then 2. The loop visits 2 first, giving [2]. It inserts 0,
    * giving [0, 2], then prepends 1, giving [1, 0, 2].
    */
   private IntVector addLinear(boolean[] done, int ring, int from, IntVector iv, boolean first, boolean front) {
      if(done[ring]) { //can not be called twice
         return null; //cyclic network
      }
      done[ring] = true;

      if(!first) {
         if(front) {
            iv.add(0, ring);
         }
         else {
            iv.add(ring);
         }
      }
      int[][] fusions1 = getFusions(ring);
      if(fusions1 == null || fusions1.length == 0 || fusions1.length > 2) {
         return null; //non linear network
      }

      for(int i = fusions1.length; --i >= 0;) {
         int ring1 = fusions1[i][0];
         if(ring1 == from) { //the ring we are comming came from
            continue;
         }
         iv = addLinear(done, ring1, ring, iv, false, front);
         if(iv == null) {
            return null; //an error occured
         }  //if the first ring has a neighbour add it to front
         if(first && iv.size() > 0) { //must be inserted to left neighbour
            iv.add(0, ring);
            front = true;
            first = false;
         }
      }
      return iv;
   }

   /**
    * Tells whether ring is fused to ring1 and ring2 on opposite sides, by stepping around ring
    * away from the ring1 partner atom until it meets a ring2 fusion atom. Example: a hexagon with
    * the ring1 fusion at positions 0 and 1 walks 5, 4. Reaching 4 gives s = 2, and s + 1 = 3 = 6 /
    * 2, so the result is true. Odd rings accept either of the two nearly opposite bonds.
    */
   boolean straight(int ring1, int ring, int ring2) {
      int[] r = getRing(ring);
      int rl = r.length;
      int[] f1 = getFusion(ring1, ring);
      int[] f2 = getFusion(ring, ring2);
      int i = Util.indexOf(f1[0], r);
      // A step of rl - 1 acts as -1 while keeping the modulo result non-negative.
      int dir = r[(i + 1) % rl] == f1[1] ? rl - 1 : 1;
      int s = 0;
      do {
         ++s;
      } while(r[(i + dir * s) % rl] != f2[0] && r[(i + dir * s) % rl] != f2[1]);

      if(rl % 2 == 0) {
         return s + 1 == rl / 2;
      }
      return s == rl / 2 || s + 1 == rl / 2;
   }

   /**
    * Builds four candidate numberings: from the first and from the last ring of the chain, each in
    * both directions. The rings parameter hides the field and holds chain positions. Each row is
    * indexed by atom, and 0 means unnumbered.
    */
   int[][] linearFusedNumberings(int[] rings, int atomCount) {
      //max 4
      int[][] k = new int[4][atomCount];
      int rn = rings.length - 1;
      fusedNumberingFromNextFusionNeighbourAtom(rings[0], 0, 1, k[0]);
      fusedNumberingFromNextFusionNeighbourAtom(rings[0], -1, -1, k[1]);
      fusedNumberingFromNextFusionNeighbourAtom(rings[rn], 0, 1, k[2]);
      fusedNumberingFromNextFusionNeighbourAtom(rings[rn], 1, -1, k[3]);

      return k;
   }

   /**
    * Normalizes anchor (-1 becomes rl - 1) and moves forward past fusion atoms. It then moves back
    * to the first non-fusion atom that follows a fusion atom in direction dir, where numbering
    * starts. The ring needs both fusion and non-fusion atoms, or one of the loops does not end.
    */
   void fusedNumberingFromNextFusionNeighbourAtom(int ring, int anchor, int dir, int[] numbers) {
      int[] r = getRing(ring);
      int rl = r.length;
      anchor = (anchor + rl) % rl; //normalize the start position
      while(fusionByAtom(ring, r[anchor]) != null) { //move to a non-fusion atom forward
         anchor = (anchor + rl + dir) % rl;
      }
      while(fusionByAtom(ring, r[(anchor + rl - dir) % rl]) == null) { //move backward to the first non-fusion atom after a fusion atom
         anchor = (anchor + rl - dir) % rl;
      }
      fusedNumbering(ring, anchor, dir, numbers);
   }

   /**
    * Puts backTo one step behind first so that linearFusedNumbering can derive the step again.
    */
   void fusedNumbering(int ring, int first, int dir, int[] numbers) {
      linearFusedNumbering(ring, first, (first + getRing(ring).length - dir) % getRing(ring).length, numbers, 0, 0);
   }

   /**
    * Numbers the non-fusion atoms of ring in turn until it reaches a fusion atom. A carbon fusion
    * atom keeps the last number with the next letter; any other element gets the next number. The
    * walk then continues in the neighbour ring. It ends on reaching a non-fusion atom that is
    * already numbered. i counts letters since the last plain number and is reset by each plain
    * number.
    */
   private void linearFusedNumbering(int ring, int first, int backTo, int[] numbers, int locant, int i) {
      int[] r = getRing(ring);
      int rl = r.length;
      // The step comes out as 1 or rl - 1.
      int dir = (first - backTo + rl) % rl;
      int[] f;

      while((f = fusionByAtom(ring, r[first])) == null) { //to the first fusion atom
         if(numbers[r[first]] != 0) {  //the first non-fusion atom is numbered
            return;  //ring1 the reached ring from the anchor ring is already numbered
         }
         i = 0;
         numbers[r[first]] = ++locant;
         first = (first + dir) % rl;
      }
      // Reads molecule, which only updateIndexes sets.
      if(molecule.getAtom(r[first]).getAtno() == 6) {
         ++i; //fused carbon gets a letter locant after the previous number
      }
      else {
         ++locant;
      }
      numbers[r[first]] = Util.locant(locant, 0, i, 0);
      int fusionIndex = f[0];
      int[] fused = getRing(fusionIndex);
      int backto = Util.indexOf(r[first], fused);
      int backFrom = Util.indexOf(f[1], fused);
      // Continues in the fused ring, moving away from the partner atom. Example with six atoms,
      // this atom at 2 and the partner at 3: first = (2 + 5) % 6 = 1, so the walk goes 1, 0, 5, 4
      // and then meets 3.
      first = (backto + (backto - backFrom + fused.length) % fused.length) % fused.length;
      linearFusedNumbering(fusionIndex, first, backto, numbers, locant, i);
   }

   //helpers
   boolean intersects(int[] r) {
      return Util.intersects(rings, r);
   }

   /**
    * Each single-ring accessor below throws Error unless the system holds exactly one ring.
    */
   public int[] getRing() {
      if(rings.size() != 1) {
         throw new Error();
      }
      return (int[])rings.get(0);
   }

   public int getRingSize() {
      return getRing().length;
   }

   public int distance(int atom1, int atom2) {
      if(rings.size() != 1) {
         throw new Error();
      }
      return Util.distance(atom1, atom2, (int[])rings.get(0));
   }

   /**
    * Returns the atom before atom in ring order, wrapping from the first position to the last.
    */
   int neighbour(int atom) {
      if(rings.size() != 1) {
         throw new Error();
      }
      int[] r = (int[])rings.get(0);
      int i = Util.indexOf(atom, r);
      if(i == -1) {
         throw new Error();
      }
      if(i == 0) {
         return r[r.length - 1];
      }
      return r[i - 1];
   }

   SubmoleculeBuilder computeMolecule(Molecule mm) {
      SubmoleculeBuilder ms = new SubmoleculeBuilder(mm);
      for(Iterator it = rings.iterator(); it.hasNext();) {
         ms.addRing((int[])it.next());
      }
      return ms;
   }

   /**
    * Adds every ring bond, including the closing bond from the last atom to the first, to a
    * builder shared with other systems.
    */
   void computeMolecule(SubmoleculeBuilder ms) {
      for(Iterator it = rings.iterator(); it.hasNext();) {
         int[] ring = (int[])it.next();
         for(int i = 1; i < ring.length; i++) {
            ms.addBond(ring[i - 1], ring[i]);
         }
         ms.addBond(ring[ring.length - 1], ring[0]);
      }
   }

   /**
    * Rewrites the ring arrays and fusion entries in place, so the ring arrays must belong to this
    * system alone. Fusion slot 0 holds a ring position and is left unchanged.
    */
   void updateIndexes(SubmoleculeBuilder ms) {
      molecule = ms.getMolecule();
      for(Iterator it = rings.iterator(); it.hasNext();) {
         int[] ring = (int[])it.next();
         for(int i = ring.length; --i >= 0;) {
            ring[i] = ms.getNewIndex(ring[i]);
         }
      }
      for(int i = spiroAtoms.size(); --i >= 0;) {
         spiroAtoms.set(i, ms.getNewIndex(spiroAtoms.get(i)));
      }
      for(Iterator it = fusions.iterator(); it.hasNext();) {
         ArrayList f = (ArrayList)it.next();
         if(f == null) {
            continue;
         }
         for(Iterator it2 = f.iterator(); it2.hasNext();) {
            int[] fs = (int[])it2.next();
            fs[1] = ms.getNewIndex(fs[1]);
            fs[2] = ms.getNewIndex(fs[2]);
         }
      }
   }

   public String toString() {
      StringBuffer ss = new StringBuffer();
      ss.append("Rings: " + rings.size() + "\n");
      for(Iterator it = rings.iterator(); it.hasNext();) {
         ss.append(Util.print((int[])it.next()) + "\n");
      }
      ss.append(Util.print(connections.toArray()) + "\n");
      ss.append(Util.print(spiroAtoms.toArray()) + "\n");
      return ss.toString();
   }

   //only for debugging with no renumberred molecule
   int printAtom(int atom) {
      return SubmoleculeBuilder.indexOf(molecule.getAtom(atom));
   }

   private static final boolean dbg = false;
}
