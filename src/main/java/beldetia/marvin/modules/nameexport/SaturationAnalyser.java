/*
 * Reports the unsaturation of a ring part into Modifiers. Parts with a retained name report
 * saturated atoms; all other parts report every non-single bond. The constants are compared with
 * bond types, where 1, 2 and 3 mean single, double and triple bonds. The optional ring array maps
 * submolecule atom indexes to the caller's indexes.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

public class SaturationAnalyser {
   final static int saturated = 1;
   final static int unsaturated = 2;
   final static int triple = 3;

   static void analyse(SimplePart sp, int[] ring, IntVector exclude, Modifiers cms) {
      Molecule mol = sp.originalMolecule;
      if(sp.hasRetainedName()) {
         addSaturatedAtoms(sp.originalMolecule, sp.hasSaturatedBase(), exclude, ring, cms);
      }
      else {
         findBonds(mol, ring, cms);
      }
   }

   static void analyse(SimplePart sp, Modifiers cms) {
      Molecule mol = sp.originalMolecule;
      if(sp.hasRetainedName()) {
         addSaturatedAtoms(mol, sp.hasSaturatedBase(), null, null, cms);
      }
      else {
         findBonds(mol, null, cms);
      }
   }

   /**
    * Returns triple at the first triple bond found; otherwise returns unsaturated if any bond is
    * not single, and saturated if all are single.
    */
   static int saturation(Molecule p1) {
      int saturation = saturated;
      for(int i = p1.getBondCount(); --i >= 0;) {
         int bondType = p1.getBond(i).getType();
         if(bondType == triple) {
            saturation = triple;
            break;
         }
         if(bondType != saturated) {
            saturation = unsaturated;
         }
      }
      return saturation;
   }

   //false on triple bonds, or when two consecutive bonds between low-connected atoms have the same type
   static boolean isMancude(Molecule mm) {
      int prev = -1;
      int dbg = -1;
      for(int i = mm.getBondCount(); --i >= 0;) {
         MolBond b = mm.getBond(i);
         int bt = b.getType();
         if(bt != saturated && bt != unsaturated) { //eliminate triple bonds
            return false;
         }

         if(prev != -1 && b.getAtom1().getValence() != 2 && b.getAtom1().getEdgeCount() <= 2 &&
               b.getAtom2().getValence() != 2 && b.getAtom2().getEdgeCount() <= 2 && bt == prev) {
            return false; //not alternating
         }
         prev = bt;
      }
      return true;
   }

   static boolean isSaturated(Molecule mol) {
      for(int i = mol.getBondCount(); --i >= 0;) {
         if(mol.getBond(i).getType() != saturated) {
            return false;
         }
      }
      return true;
   }

   /**
    * Collects atoms whose bonds are all single and that carry implicit hydrogens, are radicals, or
    * have an ionic type other than 0 or 2. With onlyUnconnected, a molecule with only single bonds
    * yields nothing.
    */
   private static int[] analyseSaturation(Molecule mol, boolean onlyUnconnected) {
      if(onlyUnconnected && isSaturated(mol)) {
         return Util.int0;
      }
      IntVector iv = new IntVector();

   atoms:
      for(int i = mol.getAtomCount(); --i >= 0;) {
         MolAtom atom = mol.getAtom(i);
         int valence_delta = Chem.getIonicType(atom); //intentionally calculated from substitued atom
         // The hydrogen and radical checks use the substituted atom only when substituted
         // hydrogens are indicated.
         atom = Options.indicateSubstitutedHydrogens ? atom : SubmoleculeBuilder.originalAtom(atom);
         if(atom.getImplicitHcount() == 0 && !Chem.isRadical(atom) &&
               (valence_delta == 0 || valence_delta == 2)) { //nem -, nem + es gyok
            continue;
         }
         for(int j = atom.getBondCount(); --j >= 0;) {
            if(atom.getBond(j).getType() != saturated) {
               continue atoms;
            }
         }
         iv.add(i);
      }
      return iv.toArray();
   }

   /**
    * exclude is removed before mapping, so it holds submolecule indexes. Modifiers is called only
    * when some atoms remain.
    */
   private static void addSaturatedAtoms(Molecule mol, boolean onlyUnconnected, IntVector exclude, int[] indexes, Modifiers cms) {
      int[] saturated_atoms = analyseSaturation(mol, onlyUnconnected);
      if(exclude != null) {
         saturated_atoms = Util.remove(exclude, saturated_atoms);
      }
      if(saturated_atoms.length > 0) {
         if(indexes != null) {
            saturated_atoms = Util.apply(indexes, saturated_atoms);
         }
         cms.addSaturatedAtoms(saturated_atoms);
      }
   }

   /**
    * Each non-single bond is passed with its type and both atom indexes, mapped through ring when
    * one is given.
    */
   private static void findBonds(Molecule mol, int[] ring, Modifiers cms) {
      for(int i = mol.getEdgeCount(); --i >= 0;) {
         MolBond bond = mol.getBond(i);
         int bondType = bond.getType();
         if(bondType == saturated) {
            continue;
         }
         int atom1 = mol.indexOf(bond.getAtom1());
         int atom2 = mol.indexOf(bond.getAtom2());
         if(ring != null) {
            atom1 = ring[atom1];
            atom2 = ring[atom2];
         }
         cms.addBond(bondType, atom1, atom2);
      }
   }
}
