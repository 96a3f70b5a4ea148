/*
 * Adds or removes explicit hydrogens and lone pairs on a MoleculeGraph, chosen by the verb passed
 * to callback ("add", "rm", "addLP" or "rmLP"). Before any edit, callback expands and ungroups the
 * owning Molecule's Sgroups, or temporarily clears its GUI contraction, and its finally block
 * contracts the molecule again. Each add or remove records atom parities, removed atoms and bonds,
 * implicit H counts and flipped stereo flags, so a 2D change can be undone when setParity rejects
 * the new parities. Removing hydrogens from a 3D graph saves their coordinates in the
 * "mrv_H_3d_coordinates" property, and a later 3D add puts new hydrogens back at those points. The
 * instance field partialCleanNeed is set by callback and read by addHTo and addTo, so those two
 * methods depend on callback running first.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MHCoords3DProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** <em>Hydrogenize</em> module: adds and removes explicit hydrogens
  * and lone pairs.
  **/
public class Hydrogenize implements CallbackIface,StereoConstants {
    /**
     * Reset to true on every callback call and cleared only for a 2D "add" whose second argument
     * is Integer 1. When false, addHTo skips partialClean and addTo places 2D hydrogens with
     * hydr2d branch angles; when true, addTo adds them without coordinates and partialClean
     * positions them afterwards.
     */
    private boolean partialCleanNeed = true;
    /**
     * Mask of the two bits 0x10 and 0x20 that removeFrom tests, swaps and keeps in stored atom
     * parities.
     */
    static final int PARITY_EITHER = 0x30;
	
	/**
	 * arg must be an Object[] with the graph at index 0. "rm" also needs an Integer at index 1 and
	 * a MolAtom[] (which may be null) at index 2. Returns the graph on success and null on failure
	 * or an unknown verb.
	 */
	@Override
    public Object callback(String verb, Object arg) {
		Object[] objs = (Object[])arg;
        MoleculeGraph mol = (MoleculeGraph)objs[0];
        Molecule mol_parent = getMolecule(mol);
        if (mol_parent != null) {
            // An expandable molecule has its Sgroups expanded and ungrouped, and the call returns
            // null before any hydrogen is touched if ungrouping fails. Otherwise only a
            // GUI-contracted molecule keeps mol_parent. In both cases the finally block later sets
            // GUI contraction on it.
            if (mol_parent.isExpandable(0)) {
                mol_parent.expandSgroups(8);
                if ( ! mol_parent.ungroupSgroups()) {
                    return null;
                }
            } else {
                if (mol_parent.isGUIContracted()) {
                    mol_parent.setGUIContracted(false);
                } else {
                    // Clearing mol_parent here keeps the finally block from contracting a molecule
                    // that was never contracted.
                    mol_parent = null;
                }
            }
        }
        // The finally block restores contraction even when an edit throws.
        try {
            partialCleanNeed = true;
            if ( verb.equals("add") ) {
                // 2D graphs go through addHTo, which checks parities and can roll back. Any other
                // dimension calls addTo directly and always returns the graph.
                if (mol.getDim() == 2) {
                    // For example, objs = {mol, Integer.valueOf(1)} skips the partial clean. A
                    // missing, null, non-Integer or different value leaves it on.
                    if (objs.length > 1 && objs[1] != null &&
                            objs[1] instanceof Integer &&
                            ((Integer)objs[1]).intValue() == 1) {
                        partialCleanNeed = false;
                    }
                    return addHTo(mol) ? mol : null;
                } else {
                    addTo(mol, 1);
                    return mol;
                }
            } else if ( verb.equals("rm") ) {
                // Hydrogens to be implicitized are in objs[2]
                int including_parity = ((Integer)objs[1]).intValue();
                return implicitizeHydrogens(mol, (MolAtom[])objs[2],
                        including_parity) ? mol : null;
            } else if ( verb.equals("addLP") ) { //add lone pairs
                addTo(mol, 111);
                return mol;
            } else if ( verb.equals("rmLP") ) { //remove lone pairs
                removeFrom(mol, 111);
                return mol;
            }
        } finally {
            if (mol_parent != null) {
                mol_parent.setGUIContracted(true);
            }
        }
		return null;
	}
	

    /**
     * Records the parities of the original atoms and adds hydrogens. It then builds a parity array
     * sized for the new atom count, with zeros for the new atoms, optionally cleans, and applies
     * the array. For example, 3 atoms plus 5 added hydrogens give newParity of length 8, with
     * entries 3 to 7 zero.
     */
    private boolean addHTo(MoleculeGraph mol) {
        MoleculeGraph mgu = mol.getGraphUnion();
        MolAtom[] patoms = mgu.getAtomArray(); // org atoms
        int pbonds = mgu.getBondCount(); // original bonds
        int pcount = patoms.length;
        // Identity list 0..pcount-1 of the original atoms, passed to partialClean.
        int[] rembond = new int[pcount]; // indices of the original atoms
        int[] allocArrs = new int[pcount];
        for (int i = 0; i < pcount; i++) {
            rembond[i] = i;
            allocArrs[i] = mgu.getParity(i);
        }

        // The rollback below removes indices from pcount upward, so the new atoms are taken to
        // follow the original ones.
        addTo(mgu, 1);
        int[] newParity = new int[mgu.getAtomCount()];
        System.arraycopy(allocArrs, 0, newParity, 0, pcount);

        if (partialCleanNeed) {
            mgu.partialClean(2, rembond, "w");
        }

        // If the input molecule was 3D original atom's parity will
        // not be recomputed.

		if (mgu.getDim() >= 3 || mgu.setParity(newParity)) {
            // Bonds from index pbonds onward are the ones added by addTo.
            int nbonds = mgu.getBondCount();
            // Clear the 0x18 flag bits of new bonds whose first atom
            // has a double bond
            for (int i = pbonds; i < nbonds; i++) {
                MolBond newBond = mgu.getBond(i);
                // 24 equals 0x18, so both bits must be set. They are cleared when the bond's first
                // atom has any bond of type 2.
                if ((newBond.getFlags() & 0x18) == 24) {
                    MolAtom patom = newBond.getAtom1();
                    for (int j = patom.getEdgeCount() - 1; j >= 0; j--) {
                        if (patom.getBond(j).getType() == 2) {
                            newBond.setFlags(0, 24);
                            break;
                        }
                    }
                }
            }
			return true;
		}
        // The added atoms are removed from the highest index down, so each remaining index stays
        // valid.
        for (int i = mgu.getAtomCount() - 1; i >= pcount; i--) {
            // remove the added atoms again
            mgu.removeNode(i, 2);
        }
        return false;
	}


    /** Adds explicit hydrogens (mode 1) or lone pairs (mode 111) to the
      * atoms of the graph union.
      */
    private void addTo(MoleculeGraph mol, int mode) {
        // Per-atom counts: for hydrogens the implicit H count, or if that is zero, the valence
        // property minus half the doubled bond sum. For example, valence 4 with twicesumbonds 6
        // gives 4 - 3 = 1. For lone pairs the counts come from the LonePairCounter module.
        MoleculeGraph mgu = mol.getGraphUnion();
        MolAtom[] mgu_patoms = mgu.getAtomArray();
        int[][] ctabs = mgu.getCtab();
        double bondlen;
        MolAtom atom;
        int numH;

        int[] NoH = new int[mgu_patoms.length];

        int dim = mgu.getDim();
        // Only dimensions 2 and 3 get computed coordinates. Other dimensions get new atoms made by
        // the single-argument MolAtom constructor.
        boolean dimKnow = (dim == 2 || dim == 3);

        if (mode == 1) {
            for (int i = 0; i < NoH.length; i++) {
                NoH[i] = mgu_patoms[i].getImplicitHcount();
                if (NoH[i] == 0) {
                    NoH[i] = mgu_patoms[i].getValenceProp() -
                            mgu_patoms[i].twicesumbonds(true, false)/2;
                }
            }
        } else {
            NoH = callLonePairCounter(mgu);
        }

        MHCoords3DProp hcoords = null;
        // Only a 3D hydrogen add reuses coordinates saved by implicitizeHydrogens, and only if the
        // property container reports them valid.
        if (mode == 1 && dim == 3) {
            MPropertyContainer pc = mol.properties();
            hcoords = (MHCoords3DProp)pc.get("mrv_H_3d_coordinates");
            if (hcoords != null && ! pc.isValid(hcoords)) {
                hcoords = null;
            }
        }
        Map h3dcoor = hcoords != null ? hcoords.getMap(mgu) : null;

        for (int i = 0; i < mgu_patoms.length; i++) {
            atom = mgu_patoms[i];
            int typo1 = atom.getAtno();
            // Skips atoms of the type being added, such as existing hydrogens when adding
            // hydrogens.
            if (typo1 == mode) {
                continue;
            }
            atom.valenceCheck();
            numH = NoH[i];
            // In hydrogen mode, atoms with no missing hydrogens are skipped. Lone-pair mode never
            // skips here, and a zero count simply adds nothing. Any other mode skips every atom.
            if ((mode != 1 || numH <= 0) && mode != 111) {
                continue;
            }
            if (dimKnow) {
                bondlen = mgu.getDesiredLength(typo1, 1, 1);
                if (dim == 2) {
                    // Lone pairs always get branch-angle positions. Hydrogens get them only when
                    // no partial clean will follow.
                    if (mode != 1 || ! partialCleanNeed) {
                        hydr2d(mode, mgu, atom, numH, bondlen, ctabs[i]);
                    } else { // optimization: branch angle comp. omitted
                        for (int kp = 1; kp <= numH; kp++) {
                            addH(atom, new MolAtom(1), mgu);
                        }
                    }
                } else {
                    // Stored points are used only when there are at least numH of them. For
                    // example, 2 stored points and numH 3 fall back to generated branch
                    // coordinates.
                    boolean goodHcrd = false;
                    if (h3dcoor != null) {
                        DPoint3[] coors = (DPoint3[])h3dcoor.get(atom);
                        if (coors != null && numH <= coors.length) {
                            goodHcrd = true;
                            hydr3d(mgu, atom, coors, numH);
                        }
                    }
                    if (!goodHcrd) {
                        hydr3d(mode, mgu, atom, numH, bondlen);
                    }
                }
            } else {
                for (int kp = 0; kp < numH; kp++) {
                    addH(atom, new MolAtom(mode), mgu);
                }
            }

            // The hydrogens are now explicit, so the implicit count is zeroed before the valence
            // is checked again.
            if (mode == 1) {
                atom.setImplicitHcount(0);
            }
            atom.valenceCheck();
        }
    }


    /**
     * Loads the LonePairCounter module by name and returns its per-atom counts, or null if the
     * module does not load.
     */
    private static int[] callLonePairCounter(MoleculeGraph m) {
        CallbackIface ci = (CallbackIface)
                MarvinModule.load("LonePairCounter", null);
        if (ci != null) {
            return (int[])ci.callback("getLonePairCount", m);
        }
        return null;
    }
    
    /**
     * Bonds the new atom to patom and adds both atom and bond to m2. For a SelectionMolecule they
     * are also added to patom's own graph when that graph differs. The new atom then joins the
     * smallest Sgroup holding patom.
     */
    private static void addH(MolAtom patom, MolAtom h, MoleculeGraph m2) {
        MolBond hbond = new MolBond(patom, h);
        if (m2 instanceof SelectionMolecule) {
            // The new atom and bond are also added to the parent graph
            // of patom if it differs from m2.
            MoleculeGraph m1 = (MoleculeGraph)patom.getParent();
            if (m1 != m2) {
                m1.add(h);
                m1.add(hbond);
            }
        }
        m2.add(h);
        m2.add(hbond);

        Molecule mol = getMolecule(m2, patom);
        if (mol != null) {
            Sgroup sgroup = mol.findSmallestSgroupContaining(patom);
            if (sgroup != null) {
                mol.setSgroupParent(h, sgroup, true); // inserts the H in the Sgroup
            }
        }
    }

    /**
     * Returns the graph itself if it is a Molecule, otherwise the parent of the first atom whose
     * parent is a Molecule, or null.
     */
    private static Molecule getMolecule(MoleculeGraph mol) {
        if (mol instanceof Molecule) {
            return (Molecule)mol;
        }
        else {
            for (int i = 0; i < mol.getAtomCount(); i++) {
                MolAtom atom = mol.getAtom(i);
                if (atom.getParent() instanceof Molecule) {
                    return (Molecule)atom.getParent();
                }
            }
            return null;
        }
    }

    /**
     * Same as the one-argument form, but checks only the given atom's parent.
     */
    private static Molecule getMolecule(MoleculeGraph mol, MolAtom atom) {
        if (mol instanceof Molecule) {
            return (Molecule)mol;
        }
        else if (atom.getParent() instanceof Molecule) {
            return (Molecule)atom.getParent();
        }
        else {
            return null;
        }
    }

    /**
     * Removes implicitizable hydrogens from the graph union, either all of them or those in
     * hasRelatedAtoms. Each ligand gets its implicit H count raised by one. Every change is
     * recorded so a rejected 2D parity set can be reverted.
     */
    private static boolean implicitizeHydrogens(MoleculeGraph mol,
            MolAtom[] hasRelatedAtoms,
            int including_parity) {
        MoleculeGraph mgu = mol.getGraphUnion();

        MolAtom[] org_atoms = mgu.getAtomArray();

        // 3D coordinates of previously removed H atoms
        MPropertyContainer pc = mol.properties();
        Map h3dcoor = null;
        MHCoords3DProp prop = (MHCoords3DProp)
            pc.get("mrv_H_3d_coordinates");
        if (prop != null && pc.isValid(prop)) {
            h3dcoor = prop.getMap(mgu);
        }

        int[] allocArrs = new int[org_atoms.length]; // original atom parities
        MolBond[] removedBonds = new MolBond[org_atoms.length];
        MolAtom[] removedAtoms = new MolAtom[org_atoms.length];
        // flipped bonds and their former flags, in flip order
        ArrayList flipped = new ArrayList();
        // ligands and their implicit H counts before each removal, in removal order
        ArrayList raised = new ArrayList();
        for (int i = 0; i < org_atoms.length; i++) {
            allocArrs[i] = mgu.getParity(i);
        }

        int api_flag = -3;
        int removedCount = 0;
        MolAtom[] originals = hasRelatedAtoms;
        // parent atom and H atom pairs, for storing the H coordinates in 3D
        ArrayList h2do_coords3d = null;
        if (mol.getDim() == 3) {
            h2do_coords3d = new ArrayList();
        }
        // With no list given, every graph-union atom is a candidate, and its loop index equals its
        // union index.
        if (originals == null) {
            originals = org_atoms;
        }
        // Iterating from the last candidate down means removing a higher index never shifts the
        // lower indices still to be visited.
        for (int i1 = originals.length - 1; i1 >= 0; i1--) {
            MolAtom hydrogen = originals[i1];
            if (!hydrogen.isImplicitizableH(including_parity)) {
                continue;
            }

            // index of the H atom in the graph union
            int patomIdx = (originals == org_atoms?
                    i1 : mgu.indexOf(hydrogen));

            removedAtoms[patomIdx] = hydrogen;

            // An isolated hydrogen is removed with no ligand bookkeeping.
            if (hydrogen.getBondCount() == 0) {
                // this H atom is just a single atom
                removeNode(mgu, patomIdx, api_flag);
            } else {
                MolAtom patom = (MolAtom)hydrogen.getLigand(0);
                MolBond bondexosto = hydrogen.getBond(0);
                removedBonds[patomIdx] = bondexosto;
                MolAtom pat1 = null;
                MolBond central = null;
                MolAtom pat2 = null;
                // Stereo flags are adjusted only when the ligand has exactly three edges. The loop
                // stops at the first other bond with exactly one of the bits 0x20 or 0x40 set
                // whose far atom has at least two edges.
                if (patom.getEdgeCount() == 3) {
                    for (int i = 0;
                            i < patom.getEdgeCount() && central == null;
                            i++) {
                        MolBond bond = patom.getBond(i);
                        if (bond == bondexosto) continue;

                        int storlo = bond.getFlags() & 0xe0;
                        int sbits = storlo & 0x60;
                        MolAtom second = bond.getOtherAtom(patom);
                        if ((sbits == 64 ||
                                    sbits == 32) &&
                                    second.getEdgeCount() >= 2) {
                            // flip the stereo flags of the bond if the
                            // removed H is one of its reference atoms
                            central = bond;
                            pat1 = bond.getCTAtom1();
                            pat2 = bond.getCTAtom4();
                            // If the hydrogen is one of the bond's reference atoms, XOR with 0x60
                            // swaps the two bits, for example 0x20 to 0x40. The old value is
                            // stored in flipped for undo.
                            if (pat1 == hydrogen || pat2 == hydrogen) {
                                flipped.add(central);
                                flipped.add(Integer.valueOf(storlo));
                                central.setStereo2Flags(pat1, pat2, storlo ^
                                    0x60);
                            }
                        }
                    }
                }
                if (h2do_coords3d != null) {
                    h2do_coords3d.add(patom);
                    h2do_coords3d.add(hydrogen);
                }
                // The implicit H count and valence error state of the
                // ligand are saved before the removal and restored after it.
                int patomValence1 = patom.getImplicitHcount();
                boolean withError = patom.hasValenceError();
                raised.add(patom);
                raised.add(Integer.valueOf(patomValence1));
                removeNode(mgu, patomIdx, api_flag);
                patom.setImplicitHcount(patomValence1 + 1);
                patom.setValenceError(withError);
            }
            removedCount++;
        }
        // Parities of the kept atoms in original order. For example, with 5 atoms and atom 3
        // removed, the array holds the parities of atoms 0, 1, 2 and 4.
        int[] allocArrs2 = new int[org_atoms.length - removedCount];
        int k = 0;
        for (int i2 = 0; i2 < org_atoms.length; i2++) {
            if (removedAtoms[i2] == null) {
                allocArrs2[k++] = allocArrs[i2];
            }
        }
        // If the input molecule was 3D original atom's parity will
        // not be recomputed.
        boolean success = true;
        // Rollback re-adds atoms and bonds, then restores counts and flags in reverse record order
        // so the earliest saved value wins. For example, a ligand that lost two hydrogens is
        // recorded as (patom, 0) and (patom, 1). The reverse loop sets 1 and then 0.
        if (mgu.getDim() < 3 && !mgu.setParity(allocArrs2)) {
            // restore the removed atoms and bonds
            for (int i = 0; i < org_atoms.length; i++) {
                if (removedAtoms[i] != null) {
                    mgu.add(removedAtoms[i]);
                }
                MolBond bond = removedBonds[i];
                if (bond != null) {
                    mgu.add(bond);
                }
            }
            for (int i = raised.size() - 2; i >= 0; i -= 2) {
                ((MolAtom)raised.get(i)).setImplicitHcount(
                        ((Integer)raised.get(i + 1)).intValue());
            }
            for (int i = flipped.size() - 2; i >= 0; i -= 2) {
                ((MolBond)flipped.get(i)).setFlags(
                        ((Integer)flipped.get(i + 1)).intValue(), 0xe0);
            }
            success = false;
        }
        // h2do_coords3d exists only for 3D graphs, where no rollback happens. Each hydrogen's
        // location is appended to its parent's array, so a parent with one stored point and one
        // more removed hydrogen ends with two.
        if (h2do_coords3d != null && h2do_coords3d.size() != 0) {
            if (h3dcoor == null) {
                h3dcoor = new HashMap();
            }
            for (int i = 0; i < h2do_coords3d.size(); i += 2) {
                MolAtom parent = (MolAtom)h2do_coords3d.get(i);
                MolAtom h = (MolAtom)h2do_coords3d.get(i + 1);

                DPoint3[] coors;
                Object hcoors = h3dcoor.get(parent);
                if (hcoors == null) {
                    coors = new DPoint3[] {h.getLocation()};
                } else {
                    coors = (DPoint3[])hcoors;
                    DPoint3[] coors2 = new DPoint3[coors.length + 1];
                    System.arraycopy(coors, 0, coors2, 0, coors.length);
                    coors2[coors.length] = h.getLocation();
                    coors = coors2;
                }
                h3dcoor.put(parent, coors);
            }
            pc.set("mrv_H_3d_coordinates", new MHCoords3DProp(h3dcoor, mgu));
        }
        return success;
    }

    /**
     * For a selection, the atom's edges are first removed from the selection and the atom from its
     * own graph. The atom is then removed from the selection by index.
     */
    private static void removeNode(MoleculeGraph mol, int index, int flags) {
        if (mol instanceof SelectionMolecule) {
            MolAtom patom = mol.getAtom(index);
            MoleculeGraph m = (MoleculeGraph)patom.getParent();
            for (int i = patom.getEdgeCount() - 1; i >= 0; i--) {
                mol.removeEdge(patom.getEdge(i));
            }
            m.removeNode(patom, flags);
        }
        mol.removeNode(index, flags);
    }

    /**
     * Removes every atom whose atomic number equals typo. In lone-pair mode, parities of
     * four-neighbour atoms are first adjusted for the changed neighbour order. A 2D parity
     * rejection restores the removed atoms and bonds.
     */
    private void removeFrom(MoleculeGraph mol, int typo) {
        MoleculeGraph mgu = mol.getGraphUnion();
        int[][] ctabs = null;
        if (typo == 111) {
            ctabs = mgu.getCtab();
        }

        MolAtom[] patoms = mgu.getAtomArray();
        int[] allocArrs = new int[patoms.length];
        MolBond[] removedBonds = new MolBond[patoms.length];
        MolAtom[] removedAtoms = new MolAtom[patoms.length];

        for (int i = 0; i < patoms.length; i++) {
            allocArrs[i] = mgu.getParity(i);
            int partReduceMask0 = allocArrs[i] & PARITY_EITHER;
            // Applies only when exactly one or neither parity bit is set and the atom has four
            // neighbours.
            if (typo == 111 && partReduceMask0 != PARITY_EITHER &&
                    ctabs[i].length == 4) {
                int[] ctab = ctabs[i];
                int[] ctab2 = new int[ctab.length];
                // CHECK IF LONE PAIR STEREO IS PRESENT
                for (int j = 0; j < ctab.length; j++) {
                    // Integer.MAX_VALUE makes the lone pair sort last, so comparing paritySign
                    // results shows whether dropping it reverses the neighbour order.
                    if (patoms[ctab[j]].getAtno() == 111) {
                        ctab2[j] = Integer.MAX_VALUE;
                    } else {
                        ctab2[j] = ctab[j];
                    }
                }
                if (MolAtom.paritySign(ctab[0], ctab[1], ctab[2], ctab[3]) !=
                        MolAtom.paritySign(ctab2[0], ctab2[1], ctab2[2], ctab2[3])) {
                    // A reversed order swaps the bits, for example 0x10 to 0x20. Masking then
                    // keeps only that bit and drops every other parity bit, and a parity with
                    // neither bit becomes 0.
                    partReduceMask0 ^= 0x30;
                }
                // Set both parity bits
                allocArrs[i] = allocArrs[i] | PARITY_EITHER;
                // Keep only the bits of the (possibly inverted) mask
                allocArrs[i] = allocArrs[i] & partReduceMask0;
            }
        }

        int removedCount = 0;
        Vector newvalence = null;

        // Backward removal keeps lower indices valid. Neighbours of other types are gathered for
        // one valenceCheck after all removals, and an atom with several removed neighbours appears
        // more than once.
        for (int i = patoms.length - 1; i >= 0; i--) {
            MolAtom lpAtom = patoms[i];
            if (lpAtom.getAtno() != typo)
            {
                continue;
            }
            // collect the neighbours for the valence check
            for (int j = 0; j < lpAtom.getEdgeCount(); j++) {
                MolAtom atom3 = (MolAtom)lpAtom.getLigand(j);
                if (atom3.getAtno() != typo) {
                    if (newvalence == null) {
                        newvalence = new Vector(lpAtom.getEdgeCount());
                    }
                    newvalence.add(atom3);
                }
            }

            removedAtoms[i] = lpAtom;

            if (lpAtom.getEdgeCount() > 0) {
                MolAtom lpInfuser = (MolAtom)lpAtom.getLigand(0);
                removedBonds[i] = lpAtom.getBond(0);
                int patomValence1 = lpInfuser.getImplicitHcount();
                removeH(lpAtom, mol);
                // Only hydrogen removal raises the ligand's implicit H count.
                if (typo == 1) {
                    lpInfuser.setImplicitHcount(patomValence1 + 1);
                }
            } else {     // just remove the lone pair
                removeH(lpAtom, mol);
            }
            removedCount++;
        }
        if (newvalence != null) {
            mol.valenceCheck(newvalence);
        }

        int[] allocArrs2 = new int[patoms.length - removedCount];
        int i = 0;
        for (int i2 = 0; i2 < patoms.length; i2++) {
            if (removedAtoms[i2] == null) {
                allocArrs2[i++] = allocArrs[i2];
            }
        }
        // If the input molecule was 3D original atom's parity will
        // not be recomputed.
        if (mgu.getDim() >= 3 || mgu.setParity(allocArrs2)) {
            return;
        }

        for (i = 0; i < patoms.length; i++) {
            if (removedAtoms[i] != null) {
                mgu.add(removedAtoms[i]);
            }
            MolBond bond = removedBonds[i];
            if (bond != null) {
                mgu.add(bond);
            }
        }
    }

    /**
     * For a selection, the atom is also removed from its own parent graph.
     */
    private static void removeH(MolAtom h, MoleculeGraph m2) {
        if (m2 instanceof SelectionMolecule) {
            // the atom is also removed from its parent graph
            MoleculeGraph m1 = (MoleculeGraph)h.getParent();
            m1.removeNode(h);
        }
        m2.removeNode(h);
    }

    private static void hydr2d(int mode, MoleculeGraph m, MolAtom a,
            int NoH, double bondlen, int[] sreds) {
        // branchAngles2d gives a start angle and a step, and the kp-th new atom sits at start + kp
        // * step, bondlen away, at the atom's Z. For example, start 0 and step π/2 place two atoms
        // at π/2 and π.
        double[] sint = AtomBranchCoords.branchAngles2d(a, NoH);
        double angle = sint[0];
        double diff = sint[1];
        for (int kp = 1; kp <= NoH; kp++) {
            double angle2 = angle + (double)kp * diff;
            double X = a.getX() + bondlen * Math.cos(angle2);
            double Y = a.getY() + bondlen * Math.sin(angle2);
            double Z = a.getZ();
            addH(a, new MolAtom(mode, X, Y, Z), m);
        }
    }

    // Adds at most 4 - (edge count) new atoms of the given type with
    // 3D branch coordinates.
    public static void hydr3d(int newAtomType, MoleculeGraph m, MolAtom anatom,
            int NoH, double defBondLen) {
        // For example, 3 existing edges and 2 requested atoms cap the count at 1, and 4 existing
        // edges add nothing.
        int edgeCount = anatom.getEdgeCount();
        if (edgeCount + NoH > 4) {
            NoH = 4 - edgeCount;
        }
        if (NoH < 1) {
            return;
        }

        // a single new atom on a terminal atom gets tetrahedral branch coordinates
        DPoint3[] pts = AtomBranchCoords.branchCoords3d(anatom,
                (edgeCount == 1 && NoH == 1) ? 3 : NoH, defBondLen);
        for (int k = 0; k < NoH; k++) {
            addH(anatom, new MolAtom(newAtomType, pts[k].x,
                                     pts[k].y, pts[k].z), m);
        }
    }

    /**
     * Places hydrogens at the first NoH stored points. The caller ensures the array holds at least
     * that many.
     */
    private static void hydr3d(MoleculeGraph m, MolAtom anatom, DPoint3[] pts,
            int NoH) {
        for (int i = 0; i < NoH; i++) {
            DPoint3 pt = pts[i];
            addH(anatom, new MolAtom(1, pt.x, pt.y, pt.z), m);
        }
    }

    /**
     * Returns the determinant of three vectors from (X, Y) to the first three atoms listed in pts.
     * Each vector's third component is -Z, raised by 1 for stereo value 8 or lowered by 1 for 16
     * on the matching bond of atno. The sign of the result gives the orientation of the three
     * branches.
     */
    private static double rotation(MolAtom atno, int[] pts, double X,
            double Y, double Z, MoleculeGraph m)
    {
        double u16 = m.getAtom(pts[0]).getX() - X;
        double v16 = m.getAtom(pts[0]).getY() - Y;
        double w16 = 0;
        double u11 = m.getAtom(pts[1]).getX() - X;
        double v11 = m.getAtom(pts[1]).getY() - Y;
        double w11 = 0;
        double u4 = m.getAtom(pts[2]).getX() - X;
        double v4 = m.getAtom(pts[2]).getY() - Y;
        double w4 = 0;

        // Branch displacements
        int bstereo = atno.getBond(0).getStereo1(atno);
        double d1 = -Z;
        if (bstereo != 0) {
            if (bstereo == 8) {
                d1++;
            } else if (bstereo == 16) {
                d1--;
            }
        }
        bstereo = atno.getBond(1).getStereo1(atno);
        double d2 = -Z;
        if (bstereo != 0) {
            if (bstereo == 8) {
                d2++;
            } else if (bstereo == 16) {
                d2--;
            }
        }
        bstereo = atno.getBond(2).getStereo1(atno);
        double d3 = -Z;
        if (bstereo != 0) {
            if (bstereo == 8) {
                d3++;
            } else if (bstereo == 16) {
                d3--;
            }
        }

        return (v16 * d2 - d1 * v11) * u4 + (d1 * u11 - u16 * d2) * v4 +
                (u16 * v11 - v16 * u11) * d3;
    }
}
