/*
 * Carries out Sgroup editing commands for the molecule editor. The callback receives the editor on
 * "init", then dispatches contract-all, expand-or-ungroup-all and single-Sgroup edits to private
 * methods. The bulk operations act on the Sgroups touched by the selection when there is one, and
 * otherwise on the whole molecule. Afterwards they shift the molecule so that its center stays
 * where it was. Single-Sgroup edits first dissolve an expanded multiple-Sgroup parent, then reset
 * the editor's pntSgroups and clear the selection. Atoms are detached through ungroupAtom, which
 * clears an atom's attachment once it belongs to no Sgroup.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.Vector;

public class SgroupUtil implements CallbackIface
{
	/**
	 * Set by the "init" command; the other commands use it, so "init" must be sent first.
	 */
	private MolEditor medit = null;

	/**
	 * The CallbackIface interface callback method:
	 * dispatches commands for this sketch class.
	 * @return the result object of the command or null
	 */
	public Object callback(String command, Object obj){
		if (command.equals("init")){
			medit =(MolEditor) obj;
		}
		else if (command.equals("contractAll")){
			return new Boolean(contractAll());
		}
		else if (command.equals("expandOrUngroupAll")){
			// Any failure, including a non-Integer argument, is reported to the editor and yields
			// null instead of a Boolean.
			try
			{
				int id = ((Integer) obj).intValue();
				return new Boolean(expandOrUngroupAll(id));
			}
			catch (Throwable e)
			{
				medit.internalError(e);
				return null;
			}
		}
		else if (command.equals("editSgroup")){
			// obj must be a two-element int array holding the action code followed by the Sgroup
			// index.
			int ids[] = (int [])obj;
			return new Boolean(editSgroup(ids[0], ids[1]));
		}
		return null;
	}

	/**
	 * Contracts all Sgroups in the current molecule or in the selection.
	 * @return true if any Sgroup was contracted; false, otherwise
	 */
	private boolean contractAll(){
		Molecule mol = medit.getMol();
		boolean ret = false;
		// The center is recorded before contraction so that the translation at the end can put the
		// molecule back in place.
		DPoint3 c1 = mol.calcCenter();
		try{
			if(medit.hasSelection()){
				Expandable sgs[] = getSelectedNonContractedSgroups();
				for(int i = 0; i<sgs.length; i++){
					// ret is ORed after the call so that every Sgroup is contracted; with ret
					// first, short-circuiting would skip the rest once one call returned true.
					ret = sgs[i].contract(0) || ret;
				}
				if(ret){
					medit.unselect();
				}
			}
			else{
				ret = mol.contractSgroups();
			}
		}
		catch(Throwable t){
			medit.internalError(t);
			// On failure the centering shift is skipped.
			return false;
		}
		DPoint3 c2 = mol.calcCenter();
		CTransform3D trans = new CTransform3D();
		// Example: a center at (5,0,0) before and (3,0,0) after gives a shift of (2,0,0), which
		// restores the old center.
		trans.setTranslation(c1.x-c2.x, c1.y-c2.y, c1.z-c2.z);
		mol.transform(trans);
		return ret;
	}

	/**
	 * Collects each distinct expandable Sgroup that holds a selected atom and is still expanded;
	 * Vector.contains removes duplicates.
	 */
	private Expandable[] getSelectedNonContractedSgroups(){
		MoleculeGraph mg = medit.getSelectionDocument().getMainMoleculeGraph();
		Molecule molecule = medit.getMol();
		Vector sgroups = new Vector();
		for (int i = 0; i < mg.getAtomCount(); i++){
			MolAtom atom = mg.getAtom(i);
			Sgroup sgroup = molecule.findSgroupContaining(atom);
			if (sgroup != null && sgroup instanceof Expandable && 
					((Expandable)sgroup).isExpanded() && !sgroups.contains(sgroup)){
				sgroups.addElement(sgroup);
			}
		}
		Expandable[] exps = new Expandable[sgroups.size()];
		sgroups.copyInto(exps);
		return exps;
	}

	/**
	 * Expands the Sgroups of the molecule or of the selection;
	 * id 22 also ungroups them.
	 */
	private boolean expandOrUngroupAll(int id){
		boolean ret = false;
		Molecule molecule = medit.getMol();
		Sgroup[] forungroup = null;
		DPoint3 c1 = molecule.calcCenter();
		if(medit.hasSelection()){
			MoleculeGraph mg = medit.getSelectionDocument().getMainMoleculeGraph();
			Vector forungroupv = new Vector();
			for (int i = 0; i < mg.getAtomCount(); i++){
				MolAtom atom = mg.getAtom(i);
				// A selected SgroupAtom gives its Sgroup directly, so that group is expanded and,
				// when id is 22, all of its member atoms are detached.
				if (atom instanceof SgroupAtom){
					Sgroup sgroup = ((SgroupAtom)atom).getSgroup();
					// The Sgroup of an SgroupAtom is cast to Expandable, so any other type would
					// throw ClassCastException.
					ret = ((Expandable)sgroup).expand(0) || ret;
					if(id == 22){
						MolAtom[] atoms= sgroup.getAtomArray();
						for(int j = 0; j<atoms.length; j++){
							ungroupAtom(molecule, sgroup, atoms[j]);
						}
					}
				}
				else{				
					Sgroup sgroup = molecule.findSgroupContaining(atom);
					if(sgroup!=null){
						if(id == 22){
							ungroupAtom(molecule, sgroup, atom);
							// Each group is recorded once so that the pass after the loop can also
							// detach its unselected atoms.
							if(!forungroupv.contains(sgroup)){
								forungroupv.addElement(sgroup);
							}
							ret = true;
						}
						else{
							if(sgroup instanceof Expandable && !((Expandable)sgroup).isExpanded()){
								((Expandable)sgroup).expand(0);
								ret = true;
							}
						}
					}
				}
			}
			forungroup = new Sgroup[forungroupv.size()];
			forungroupv.copyInto(forungroup);
			if(ret){
				medit.unselect();
			}
		}
		else{
			ret = molecule.expandSgroups();
			if(id == 22){
				// When id is 22 and nothing is selected, every Sgroup of the molecule is queued
				// for ungrouping.
				forungroup = molecule.getSgroupArray();
			}
		}
		if(forungroup!=null){
			for(int i = 0; i<forungroup.length; i++){
				Sgroup sgroup = forungroup[i];
				// Only atoms still inside this exact Sgroup are detached, so atoms already
				// detached above are skipped.
				MoleculeGraph mg = molecule.getGraphUnion();
				for (int j = 0; j < mg.getAtomCount(); j++){
					MolAtom atom = mg.getAtom(j);
					if(molecule.findSgroupContaining(atom) == sgroup ){
						ungroupAtom(molecule, sgroup, atom);
						ret = true;
					}
				}
			}
		}
		DPoint3 c2 = molecule.calcCenter();
		CTransform3D trans = new CTransform3D();
		trans.setTranslation(c1.x-c2.x, c1.y-c2.y, c1.z-c2.z);
		molecule.transform(trans);
		return ret;
	}

	/**
	 * Applies an action to the Sgroup with index sid:
	 * 17 contract, 18 expand, 19 ungroup, 20 delete.
	 */
	private boolean editSgroup(int id, int sid){
		Molecule molecule = medit.getMol();
		// Contract and expand report whether anything changed, ungroup and delete always report
		// true, and unknown codes report false.
		switch(id)
		{
			case 17: return contractSgroup(molecule.getSgroup(sid), molecule);
			case 18: return expandSgroup(molecule.getSgroup(sid), molecule);
			case 19: ungroupSgroup(molecule.getSgroup(sid), molecule); break;
			case 20: removeSgroup(molecule.getSgroup(sid), molecule);break;
			default: return false;
		}
		return true;
	}

	/**
	 * When the expand call reports no change, false is returned and the editor state is left as it
	 * was.
	 */
	private boolean expandSgroup(Sgroup sgroup, Molecule molecule){
		ungroupParentIfNeeded(sgroup, molecule);
		if(!((Expandable)sgroup).expand(4)){
			return false;
		}
		medit.pntSgroups = new Sgroup[0];
		medit.unselect();
		return true;
	}

	/**
	 * Mirrors expandSgroup: the editor state is reset only when the contract call reports a
	 * change.
	 */
	private boolean contractSgroup(Sgroup sgroup, Molecule molecule){
		ungroupParentIfNeeded(sgroup, molecule);
		if(!((Expandable)sgroup).contract(4)){
			return false;
		}
		medit.pntSgroups = new Sgroup[0];
		medit.unselect();
		return true;
	}

	/**
	 * A contracted expandable group is expanded before its atoms are detached; for a DataSgroup
	 * the editor's data Sgroup object is also cleared.
	 */
	private void ungroupSgroup(Sgroup sgroup, Molecule molecule){
		ungroupParentIfNeeded(sgroup, molecule);
		if(sgroup instanceof Expandable){
			Expandable exp = (Expandable)sgroup;
			if(!exp.isExpanded()){
				exp.expand(0);
			}
		}
		if(sgroup instanceof DataSgroup){
			medit.setDataSgroupObject(null);
		}
		MolAtom atoms[] = sgroup.getAtomArray();
		for(int i = 0 ; i< atoms.length; i++){
			ungroupAtom(molecule, sgroup, atoms[i]);
		}
		medit.pntSgroups = new Sgroup[0];
		medit.unselect();
	}

	/**
	 * Only an expanded MultipleSgroup parent is dissolved. Because ungroupSgroup calls back here
	 * for that parent, a chain of such ancestors is dissolved outermost first.
	 */
	private void ungroupParentIfNeeded(Sgroup sgroup, Molecule molecule){
		Sgroup parent = sgroup.getParentSgroup();
		if(parent!=null && (parent instanceof MultipleSgroup) && ((MultipleSgroup)parent).isExpanded()){
			ungroupSgroup(parent, molecule);
		}
	}

	private void removeSgroup(Sgroup sgroup, Molecule molecule){
		// Each atom is removed from both the selection graph and the molecule, so the selection
		// keeps no atom that has left the molecule; a superatom group's SgroupAtom is removed the
		// same way.
		MoleculeGraph mg = medit.getSelectionDocument().getMainMoleculeGraph();
		MolAtom atoms[] = sgroup.getAtomArray();
		for(int i = 0 ; i< atoms.length; i++){
			mg.removeNode(atoms[i]);
			molecule.removeNode(atoms[i]);
		}
		if(sgroup instanceof SuperatomSgroup){
			SgroupAtom sa = ((SuperatomSgroup)sgroup).getSuperAtom();
			mg.removeNode(sa);
			molecule.removeNode(sa);
		}
		medit.pntSgroups = new Sgroup[0];
		medit.unselect();
	}

	/**
	 * Detaches the atom from the Sgroup; an atom left in no Sgroup
	 * loses its attachment point.
	 */
	private static void ungroupAtom(Molecule molecule, Sgroup sgroup, MolAtom atom){
		// Membership in this Sgroup is cleared first; if the atom still belongs to another Sgroup,
		// its attachment is kept.
		molecule.setSgroupParent(atom, sgroup, false);
		if(molecule.findSgroupContaining(atom) == null){
			int att = atom.getAttach();
			atom.setAttach(0);
			// Valence is rechecked only when a nonzero attachment was actually removed.
			if(att!=0){
				atom.valenceCheck();
			}
		}
	}

}
