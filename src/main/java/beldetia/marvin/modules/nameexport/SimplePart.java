package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

/**
 * A <code>Part</code> whose atoms, bonds are more or less the same as the parent molecule.
 * (In other words not yet resolved into member submolecules; exceptions: saturated cyclic structures.)
 * 
 */
abstract class SimplePart extends Part {

	Modifiers modifiers = new Modifiers(this);
	int[] atomIndexMap;
	boolean notComplex = false;

	SimplePart(Molecule mol, int[] atomNos) {
		super(mol);
		atomIndexMap = atomNos;
		// These run from the constructor before any subclass field is assigned, so overrides see
		// those fields unset.
		analyseSaturation();
        analyseAtoms(mol, modifiers);
	}

	SimplePart(Molecule mol) {
		// atomIndexMap stays null, which getSourceAtom cannot handle.
		this(mol, (int[])null);
	}

	SimplePart(MolAtom atom) {
		super(atom);
	}

	MolAtom getSourceAtom(Molecule mol, int atomno) {
		// atomIndexMap maps an atom index of this part to an atom index of mol.
		return mol.getAtom(atomIndexMap[atomno]);
	}

	/**
	 * Returns the seniority class corresponding to the status of the simple part.
	 * @return the seniority class.
	 */
	int getSeniorityClass() {
		int seniorityClass = super.getSeniorityClass();
		// The parent's class takes precedence; Integer.MAX_VALUE means no class.
		if (seniorityClass != Integer.MAX_VALUE)
			return seniorityClass;
		// An "ide" suffix gives class 4 and an "ium" suffix class 6, the same classes that
		// ionSeniority uses for anions and cations.
		if (hasSuffix("ide"))
			return 4;
		if (hasSuffix("ium"))
			return 6;
		return Integer.MAX_VALUE;
	}

	/**
	 * Checks whether this part has got a suffix with the requested ending. This doesn't take the name as existence
	 * of the suffix.
	 * @param end the expected suffix ending.
	 * @return TRUE if this part has a suffix ending with <code>end</code> FALSE otherwise.
	 */
	private boolean hasSuffix(String end) {	
		if (modifiers.suffixes.isEmpty())
			return false;
		for (Modifiers.Suffix s : (ArrayList<Modifiers.Suffix>)modifiers.suffixes) {
			if (s.suffix.endsWith(end))
				return true;
		}
		return false;
	}

	void setRadical(MolAtom a, int bondOrder) {
		// The free valence is the bond order plus the radical count; with zero there is no radical
		// and nothing is set.
		bondOrder = Chem.radicalCount(a, true)+bondOrder;
		if (bondOrder == 0) return;
		radical = a;
		String ending = Chem.ylSuffix(bondOrder);
		// Despite its name, atno holds an atom index in originalMolecule.
		int atno = originalMolecule.indexOf(a);
		modifiers.setEnding(atno, ending);
	}

	abstract int[][][] recognize();

	int[][][] addMissingNumbering(int[][][] numbering, IntVector noLocants, boolean senior) {
		return numbering;
	}

	int[][][] addMissingNumbering(int[][][] numbering, Modifiers modifiers) {
		return numbering;
	}

	abstract String nameDescriptor(int[] atomNumber, int[] locants, boolean senior, boolean hasSatBase);

	void namePrefix(int[] atomNumber, int[] locants, boolean senior, boolean hasSatBase, StringBuffer buf) {
	}

	boolean hasRetainedName() {
		return false;
	}

	boolean hasSaturatedBase() {
		return true;
	}

	boolean ignoreHeteroAtoms() {
		return false;
	}

	boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] res) {
		return false;
	}

	boolean canOmitLocant() {
		return false;
	}

	boolean canOmitLocant(boolean firstSenior) {
		return canOmitLocant();
	}

	boolean canOmitLocant(int subGroups) {
		// Locants may be omitted only when this part has fewer than two substituents in total,
		// subGroups included.
		return subGroups+modifiers.getNumberOfSubstituents()<2 && canOmitLocant();
	}

	int[][][] bestNumberings(int[][][] locants, boolean senior) {
		// Order matters: unnumbered atoms are completed first, then hetero atoms narrow the
		// choice, then modifiers; substituent rules apply only to a senior part.
		locants = addMissingNumbering(locants, null, false);
		locants = HeteroAnalyser.bestHeteroResults(originalMolecule, hasRadical() ? radical : null, locants);
		locants = addMissingNumbering(locants, modifiers);
		if (senior)
			locants = modifiers.bestNumberings(locants);
		return locants;
	}

	int[][][] bestNumberings() {
		return bestNumberings(recognize(), false);
	}

	String getName() {
		int[][] chosen;
		int[] as = null, loc = null;
		int[][][] locants = bestNumberings(recognize(), true);
		if (locants.length != 0) {
			// One of the returned numberings is picked via Util.randomInt; as and loc stay null
			// when none is returned.
			chosen = locants[Util.randomInt(locants.length)];
			as = chosen[0];
			loc = chosen[1];
		}
		final boolean senior = HeteroAnalyser.hasHeteroAtoms(originalMolecule);
		HeteroAnalyser hA = new HeteroAnalyser(this);
		String name = hA.print(as, loc);
		if (!hA.completeName)
			name += nameDescriptor(as, loc, hasSaturatedBase(), false);
		if (modifiers.isEmpty())
			return name;
		StringBuffer buf = new StringBuffer(name.length()+20);
		// A true result means the buffer already holds the complete name.
		if (modifiers.printPrefix(loc, null, buf))
			return buf.toString();
		// The trailing "ane" is dropped when modifiers describe bonds.
		if (!modifiers.hasNoBonds() && name.endsWith("ane"))
			name = name.substring(0, name.length()-3);
		// A dash separates the prefixes from a name that starts with a non-letter, such as a
		// locant.
		if (buf.length() > 0 && !Character.isLetter(name.charAt(0)))
			Util.appendDash(buf);
		buf.append(name);
		modifiers.printSuffix(loc, null, false, senior, buf);
		return buf.toString();
	}

	/**
	 * Returns whether the simple part has substituents.
	 * @return TRUE if the substitution complexity of this part is more than one.
	 */
	boolean complex() {
		if (notComplex)
			return false;
		return modifiers.substituents != null;
	}

	void addSubstituent(Part part, int atno) {
		// The locant is left out only if the modifiers allow it, this part allows it with one more
		// group, and atno is not negative.
		boolean inName = modifiers.canOmitLocants && canOmitLocant(1) && atno>=0;
		modifiers.addSubstituents(inName, inName ? null : new int[] {atno}, new Part[] {part});
	}

	void removeSubstituents(ArrayList rootBonds) {
		if (modifiers == null || modifiers.substituents == null) return;
		for (Substituent s : (ArrayList<Substituent>)modifiers.substituents)
			s.part.removeSubstituents(rootBonds);
	}

	Part getRealParent(MolAtom a) {
		if (modifiers.substituents != null) {
			for (Substituent s : (ArrayList<Substituent>)modifiers.substituents) {
				Part realParent = s.part.getRealParent(a);
				if (realParent != null)
					return realParent;
			}
		}
		return super.getRealParent(a);
	}
	
	void analyseSaturation() {
		SaturationAnalyser.analyse(this, modifiers);
	}

    static void analyseAtoms(Molecule mol, Modifiers mods) {
        for (int atno=mol.getAtomCount(); --atno>=0;) {
            MolAtom org = SubmoleculeBuilder.originalAtom(mol.getAtom(atno));
            int globalAtno = SubmoleculeBuilder.globalMolecule.indexOf(org);
            // Atoms with no counterpart in the global molecule get no chirality or charge suffix.
            if (globalAtno == -1) continue;
            int chirality = SubmoleculeBuilder.globalMolecule.getChirality(globalAtno);
            if (chirality == 128 || chirality == 256) // R or S
                mods.addChiralAtom(atno, chirality);
            int charge = org.getCharge();
            String ending = Chem.suffix(org, mol.getAtom(atno), false, false);
            // A doubly charged atom with the ending "ium+ylium" gets each of the two suffixes
            // once. Other endings are added once per unit of charge; for example, a charge of -2
            // adds the ending twice.
            if (ending == "ium+ylium" && charge==2) {
                mods.addCumulativeSuffix(atno, "ium");
                mods.addCumulativeSuffix(atno, "ylium");
            } else if (ending != null)
                for (int count = Math.abs(charge); --count>=0;)
                    mods.addCumulativeSuffix(atno, ending);
        }
    }

	/**
	 * Returns the stereo descriptor of the bond connecting this part with its parent if this stereo
	 * descriptor is already described in the name of the parent (otherwise 0).
	 * @return the stereo descriptor or 0.
	 */
	int getParentRootBondStereo() {
		return modifiers.rootBondDescribedInParent ? modifiers.rootBondStereo : 0;
	}
}
