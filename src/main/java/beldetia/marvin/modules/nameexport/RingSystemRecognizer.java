/*
 * Splits a molecule's smallest set of smallest rings into ring systems, then groups the systems
 * into spiro trees, producing one naming part per tree. Rings sharing at least two atoms join the
 * same RingSystem through a depth-first search. Systems sharing an atom are linked in a RingTree,
 * with the shared atom recorded on both sides. Each tree builds its submolecule and passes it to
 * the single-system namer or to SpiroNamer.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Iterator;

public class RingSystemRecognizer {
   static final int VISIT_STARTED = 1;
   static final int VISIT_DONE = 2;

   //return: one Part for each tree of spiro-connected ring systems
   static Part[] separateRingsSystems(Molecule mol) {
      // Copies the rings because RingSystem.updateIndexes rewrites ring arrays in place.
      int[][] rings = clone(mol.getSSSR());

      boolean[] done = new boolean[rings.length]; //minden egyes lancba kapcs ringre
      ArrayList ringSystems = new ArrayList();
      for(int i = 0; i < rings.length; i++) {
         findRingSystem(i, rings, done, ringSystems, null);
      }
      RingSystem[] r = (RingSystem[])ringSystems.toArray(new RingSystem[ringSystems.size()]);

      int[] visit = new int[ringSystems.size()]; //minden egyes lancba kapcs ringRingSystem
      ArrayList ringTrees = new ArrayList();
      for(int i = 0; i < ringSystems.size(); i++) {
         findRingTree(i, r, visit, ringTrees, null);
      }

      Part[] mss = new Part[ringTrees.size()];
      int i = 0;
      for(Iterator it = ringTrees.iterator(); it.hasNext();) {
         mss[i++] = ((RingTree)it.next()).getPart(mol);
      }
      return mss;
   }

   private static int[][] clone(int[][] rings) {
      int[][] clone = new int[rings.length][];
      for(int i = rings.length; --i >= 0;) {
         clone[i] = rings[i].clone();
      }
      return clone;
   }

   /**
    * A call with a null ringSystem starts a new system for an unvisited ring. intersection[0] is
    * read as the shared-atom count, and [1] and [2] as the shared atoms. The recursion runs before
    * addFusion, and the neighbour's own loop records the fusion back to this ring, so each fusion
    * is stored in both directions. Rings sharing more than two atoms still join the system but
    * mark it as not fused.
    */
   static void findRingSystem(int index, int[][] rings, boolean[] done, ArrayList ringSystems, RingSystem ringSystem) {
      if(done[index]) {
         return;
      }
      done[index] = true;
      if(ringSystem == null) {
         ringSystems.add(ringSystem = new RingSystem());
      }

      ringSystem.add(rings[index]);
      for(int i = 0; i < rings.length; i++) {
         if(i == index) {
            continue;
         }
         int[] intersection = Util.intersection(rings[index], rings[i], 2);
         if(intersection[0] < 2) {
            continue;
         }
         findRingSystem(i, rings, done, ringSystems, ringSystem);
         if(intersection[0] > 2) {
            ringSystem.notFused = true;
            continue;
         }
         if(intersection[0] == 2) {
            ringSystem.addFusion(rings[index], rings[i], intersection[1], intersection[2]);
         }
      }
   }

   /**
    * Systems on the current path are STARTED and finished ones are DONE; DONE systems are skipped
    * because their connections are already made. Each connection is reached from both ends, and
    * addConnection ignores the repeat.
    */
   static void findRingTree(int index, RingSystem[] r, int[] visit, ArrayList trees, RingTree tree) {
      if(visit[index] >= VISIT_STARTED) {
         return;
      }
      visit[index] = VISIT_STARTED;
      RingSystem rr = r[index];

      if(tree == null) {
         trees.add(tree = new RingTree(r.length));
      }
      tree.add(rr);
      for(int i = 0; i < r.length; i++) {
         if(i == index || visit[i] == VISIT_DONE) {
            continue;
         }
         int connection = intersection(rr, r[i]);
         if(connection < 0) {
            continue;
         }
         findRingTree(i, r, visit, trees, tree);
         tree.addConnection(rr, r[i], connection);
      }
      visit[index] = VISIT_DONE;
   }

   /**
    * Returns the first atom found in common between any ring pair of the two systems, or -1 when
    * they share none.
    */
   private static int intersection(RingSystem r1, RingSystem r2) {
      for(int i1 = 0; i1 < r1.rings.size(); i1++) {
         for(int i2 = 0; i2 < r2.rings.size(); i2++) {
            int[] intersection = Util.intersection((int[])r1.rings.get(i1), (int[])r2.rings.get(i2), 1);
            if(intersection[0] == 0) {
               continue;
            }
            return intersection[1];
         }
      }
      return -1;
   }

   /**
    * ringSystems is sized for every system of the molecule, and size counts those added.
    * Connection lists store positions in this array; addConnection can find r2 there because the
    * recursion adds r2 before connecting it.
    */
   static class RingTree {
      RingSystem[] ringSystems;
      int size = 0;
      boolean purelyMonocyclic = true;
      IntVector threeRingSpiroAtoms = new IntVector();

      RingTree(int i) {
         ringSystems = new RingSystem[i];
      }

      void add(RingSystem r) {
         ringSystems[size++] = r;
         if(r.rings.size() > 1) {
            purelyMonocyclic = false;
         }
      }

      void addConnection(RingSystem r1, RingSystem r2, int connection) {
         int i1 = Util.indexOf(r1, ringSystems);
         int i2 = Util.indexOf(r2, ringSystems);
         if(r1.connections.indexOf(i2) != -1) {
            return;
         }
         // An atom already among r1's spiro atoms is shared with a further system, and it is
         // recorded only once.
         if(threeRingSpiroAtoms.indexOf(connection) == -1 && r1.spiroAtoms.indexOf(connection) != -1) {
            threeRingSpiroAtoms.add(connection);
         }
         r1.connections.add(i2);
         r1.spiroAtoms.add(connection);
         r2.connections.add(i1);
         r2.spiroAtoms.add(connection);
      }

      /**
       * A lone system gets its own builder. Several systems share one builder: all bonds are added
       * before any index is rewritten, and the tree's spiro atoms are rewritten as well.
       */
      Part getPart(Molecule mol) {
         if(size == 1) {
            RingSystem rs = ringSystems[0];
            SubmoleculeBuilder ms = rs.computeMolecule(mol);
            rs.updateIndexes(ms);
            return rs.create(ms.getMolecule(), ms.atomIndexMap.toArray());
         }
         SubmoleculeBuilder ms = new SubmoleculeBuilder(mol);
         for(int i = size; --i >= 0;) {
            ringSystems[i].computeMolecule(ms);
         }
         for(int i = size; --i >= 0;) {
            ringSystems[i].updateIndexes(ms);
         }
         for(int i = threeRingSpiroAtoms.size(); --i >= 0;) {
            threeRingSpiroAtoms.set(i, ms.getNewIndex(threeRingSpiroAtoms.get(i)));
         }
         return SpiroNamer.createPart(this, ms.getMolecule());
      }
   }
}
