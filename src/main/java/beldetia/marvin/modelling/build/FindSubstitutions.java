/*
 * Enumerates the ways substituent atoms can be reassigned around the atoms the fragments share. A
 * shared atom with two or more substituent neighbours is a center, and init gives each center its
 * substituent list and a permutation generator. next() advances these generators like an odometer
 * and writes the permuted substituents into frag1Atoms. With no center, exactly one unchanged
 * result is produced. Each result is the same SubstFrag, and frag1Atoms is the caller's array
 * changed in place, so callers must copy whatever they keep.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.util.Permutations;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Iterator;

/**
 * This utility class groups together all the ways there where we
 * can bind substituents
 */
public class FindSubstitutions implements Iterator {
	Molecule m;
	int[] frag1Atoms;
	int[] frag2Atoms;
	int[] commons;
	int[] frag1Subst;
	double[][][] frag1Coords;
	double[][][] frag2Coords;
	int[] mLabels = null;
	int[][] cTab = null;
	/**
	 * centers[i] lists the i-th center's substituent neighbours in connection-table order;
	 * centerInd[i] holds the current permutation of positions in that list.
	 */
	int[][] centers;
	int[][] centerInd;
	BitSet isCommon;
	BitSet isFrag1;
	BitSet isFrag2;
	BitSet isSubst;
	boolean topologyMode = true;
	/**
	 * init overrides the constructors' value: it becomes true exactly when no center is found.
	 */
	boolean dummyMode = false;
	int[][] storedPermutations = null;
	int[] frag1Inv = null;
	Permutations[] allPermutations;
	PermIter centerIt;
	SubstFrag result = new SubstFrag();
	/**
	 * In dummy mode, hasNext allows only the first next().
	 */
	int counter = 0; 
	public FindSubstitutions(
		Molecule m_,
		int[] frag1Atoms_, 
		int[] commons_, int[] frag1Subst_ ,
		double[][][] frag1Coords_
	) {
		m = m_;
		if (frag1Subst_==null || frag1Subst_.length<2) {
			frag1Atoms = frag1Atoms_;
			dummyMode = true;
		} else {
			frag1Atoms = frag1Atoms_;
		}
		frag2Atoms = null;
		commons = commons_;
		frag1Subst = frag1Subst_;
		frag1Coords = frag1Coords_;
		frag2Coords = null;
		init();
	}
	public FindSubstitutions(
		Molecule m_,
		int[] frag1Atoms_, int[] frag2Atoms_, 
		int[] commons_, int[] frag1Subst_ ,
		double[][][] frag1Coords_,
		double[][][] frag2Coords_
	) {
		m = m_;
		dummyMode = (frag1Subst_==null || frag1Subst_.length<2);
		frag1Atoms = frag1Atoms_;
		frag2Atoms = frag2Atoms_;
		commons = commons_;
		frag1Subst = frag1Subst_;
		frag1Coords = frag1Coords_;
		frag2Coords = frag2Coords_;
		init();
	}
	/**
	 * Sets one bit per listed atom; a null list gives an empty set.
	 */
	BitSet fillBits(int bitmapLenght,int[] ra) {
		BitSet r = new BitSet(bitmapLenght);
		if (ra!=null) {
			for (int i =0;i<ra.length;i++) {
				r.set(ra[i]);
			}
		}
		return r;
	}
	void init() {
		cTab = m.getCtab();
		mLabels = new int[cTab.length];
		m.getGrinv(mLabels);
		isCommon = fillBits(m.getAtomCount(),commons);
		isFrag1 = fillBits(m.getAtomCount(),frag1Atoms);
		if (frag2Atoms!=null) {
			isFrag2 = fillBits(m.getAtomCount(),frag2Atoms);
			topologyMode = false;
		}
		isSubst = fillBits(m.getAtomCount(),frag1Subst);
		int nCenter = 0;
		// This pass only counts centers so the arrays can be sized. It also warns when a neighbour
		// of a shared atom is outside frag1.
		for (int i=0;i<commons.length;i++) {
			int idx = commons[i];
			int arCount = 0;
			for (int k=0;k<cTab[idx].length;k++) {
				int idx_ = cTab[idx][k];
				if (!isFrag1.get(idx_)) System.err.println("Consistency error in FindSustitutions.");
				if (isSubst.get(idx_)) 
					arCount++;
			} 
			if (arCount>1) {
				nCenter++;
			}
		}
		if (nCenter==0) {
			dummyMode = true;
		} else {
			centers = new int[nCenter][];
			centerInd = new int[nCenter][];
			allPermutations = new Permutations[nCenter];
			storedPermutations = new int[nCenter][];
			int ptr = 0;
			for (int i=0;i<commons.length;i++) {
				int idx = commons[i];
				int arCount = 0;
				for (int k=0;k<cTab[idx].length;k++) {
					int idx_ = cTab[idx][k];
					if (isSubst.get(idx_)) 
						arCount++;
				} 
				// Example: a shared atom has neighbours 4, 7 and 9, of which 4 and 9 are
				// substituents. centers gets {4, 9} and a two-element generator, and its first
				// permutation is taken at once.
				if (arCount>1) {
					centers[ptr] = new int[arCount];
					allPermutations[ptr] = new Permutations(arCount);
					centerInd[ptr] = allPermutations[ptr].next();
					arCount = 0;
					for (int k=0;k<cTab[idx].length;k++) {
						int idx_ = cTab[idx][k];
						if (isSubst.get(idx_)) {
							centers[ptr][arCount] = idx_;
							arCount++;
						}
					}
					ptr++;
				}
			}
			// Each center substituent must appear in frag1Atoms, or this lookup gives -1. The map
			// is built from the initial order, and since next() rewrites only these slots, the
			// positions stay valid.
			frag1Inv = new int[cTab.length];
			for (int i=0;i<frag1Inv.length;i++) {
				frag1Inv[i] = -1;
			}
			for (int i=0;i<frag1Atoms.length;i++) {
				frag1Inv[frag1Atoms[i]] = i;
			}	
			centerIt = new PermIter();
			dummyMode = false;
		}
	}
	public boolean hasNext() {
		if (dummyMode) return counter==0;
		return centerIt.hasNext();
	}
	public Object next() {
		if (dummyMode) {
			counter++;
		} else {
			centerIt.next();
			// With centers {4, 9} at slots 2 and 5 and permutation {1, 0}, slot 2 gets 9 and slot
			// 5 gets 4.
			for (int i=0;i<centers.length;i++) {
				for (int k=0;k<centers[i].length;k++) {
					int value = centers[i][centerInd[i][k]];
					int atom = frag1Inv[centers[i][k]];
					frag1Atoms[atom] = value;
				}
			}
		}
		result.frag1Atoms = frag1Atoms;
		result.frag1Coords = frag1Coords;
		result.frag2Atoms = frag2Atoms;
		result.frag2Coords = frag2Coords;
		return result;
	}
	class PermIter implements Iterator {
		public boolean hasNext() {
			// Iteration ends once every center's permutations are exhausted.
			for (int j=0;j<allPermutations.length;j++) {
				if (allPermutations[j].hasNext()) return true;
			}
			return false;
		}
		/**
		 * Callers must check hasNext() first, because with every generator exhausted z runs below
		 * zero.
		 */
		public Object next() {
			int i = allPermutations.length;
			int z = i-1;
			// advance the last center that still has permutations, reset the ones after it
			while (!allPermutations[z].hasNext()) z--;
			// Every center after z is rewound to its first permutation before z advances.
			if (z!=i-1) {
				int y = z+1;
				while (y<i) {
					allPermutations[y].reset();
					centerInd[y] = allPermutations[y].next();
					y++;
				}
			}
			centerInd[z] = allPermutations[z].next();
			return centerInd;
		}
		public void remove() {
		}
	}
	public void remove() {
	}
	/**
	 * Holds references to the current arrays, not copies.
	 */
	public class SubstFrag {
		public int[] frag1Atoms;
		public int[] frag2Atoms;
		public double[][][] frag1Coords;
		public double[][][] frag2Coords;
	}
}
