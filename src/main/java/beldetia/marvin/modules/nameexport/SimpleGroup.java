/*
 * Turns a terminal heteroatom or halogen bonded to a parent atom into a substituent part and
 * produces its prefix and suffix name fragments. lookup screens the attached atom with isGroup or
 * isGroup2, and create sends halogens to Halogen and every other accepted atom to SimpleGroup,
 * which stores the radical atom, the root bond and the element number. Each naming method then
 * chooses a form from atno and getType(), so the same group can read as hydroxy or oxo, ol or one,
 * amine or imine.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Literal translation of the molecular fragment's name. (Substituent name)
 * 
 */
class SimpleGroup extends CharacteristicGroup {

	/**
	 * Element number of the radical atom, cached at construction; every naming switch branches on
	 * it.
	 */
	int atno;

	/**
	 * Returns a pattern-recognized group.
	 * 
	 */
	static Part lookup(MolAtom atom, MolAtom group) {
		if (isGroup(group) || isGroup2(group))
			return create(atom, group);
		return null;
	}

	static boolean isGroup(MolAtom a) {
		int atno = a.getAtno();
		int charge = a.getCharge();
		// Only nitrogen may carry a charge here, and only +1 or -1, so an N with charge -2 or a
		// charged O is rejected.
		if (charge != 0 && !(atno == 7 && Math.abs(charge) == 1))
			return false;
		// The group atom may have at most one bond, the one to its parent.
		if (a.getEdgeCount() > 1)
			return false;
		return atno==8 || atno==16 || atno==34 || atno==52 || atno==7 || Chem.isHalogen(a);
	}

	static boolean isGroup2(MolAtom a) {
		int atno = a.getAtno();
		if (a.getCharge() != 0)
			return false;
		if (a.getEdgeCount() > 1)
			return false;
		return atno==16 || atno==34 || atno==52 || atno==7;
	}

    /**
	 * Returns a substituent.
     * @param atom the parent atom.
     * @param group the radical atom of the group attached to <code>atom</code>.
	 */
	static Part create(MolAtom atom, MolAtom group) {
		if (Chem.isHalogen(group))
			return new Halogen(atom, group);
		SimpleGroup part = new SimpleGroup(atom, group);
		return part;
	}

	static Part create(MolBond bond, MolAtom group) {
		if (Chem.isHalogen(group))
			return new Halogen(null, group);
		return new SimpleGroup(bond, group);
	}

	SimpleGroup(MolAtom atom, MolAtom group) {
		super(atom);
		radical = group;
		setRootBond(atom.getEdgeTo(group));
		atno = group.getAtno();
	}

	SimpleGroup(MolBond bond, MolAtom group) {
		// Without a parent atom, the given bond alone links the group to its parent.
		super((MolAtom)null);
		radical = group;
		setRootBond(bond);
		atno = group.getAtno();
	}

	String getPrefixNameEnd() {
		String result = null;
		switch(atno) {
			case 7:
                result = aminePrefix();
                if (result != null)
                    return result;
				break;
			case 8:
				return getType()==2 ? "oxo" : "hydroxy";
			case 16:
				result = "sulfan" + Chem.substituentEnding[getType()];
				return result;
			case 34:
				result = "selan" + Chem.substituentEnding[getType()];
				return result;
			case 52:
				result = "tellan" + Chem.substituentEnding[getType()];
				return result;
		}
		// Reached when aminePrefix yields null or atno is none of 7, 8, 16, 34 or 52.
		throw new Error("Unsupported suffix: #" + atno + " charge:" + radical.getCharge() + " bond:" + getType());
	}

    private String aminePrefix() {
        switch(radical.getCharge()) {
            case -1:
				return getType()==1 ? "azanidyl" : "azanidylene";
            case -2:
                return getType()==1 ? "azanediidyl" : "azanediidylene";
            case 0:
                switch (Chem.effectiveRadicalCount(radical, true)) {
                    case 1:
						// If the bond type is not 1, control falls into case 2, where the same
						// test also fails, so it breaks out to the final switch.
						if (getType() == 1) // [NH]R is azan-1-yl; [N:]R is azan-1-ylidene
							return "aminyl";
                    case 2:
						if (getType() == 1)
							return "azanylidene";
						break;
                    case 0:
                        return getType() == 1 ? "amino" : "imino";
                }
                break;
            case +1:
                break;
            default:
                // Charges outside -2..+1 give null, which makes getPrefixNameEnd throw.
                return null;
		}
		// reached for cations and for the remaining neutral cases
		switch(getType()) {
			case 1:
				// Options.traditionalGroups selects between the two naming styles for cations.
				return Options.traditionalGroups ? "aminio" : "azaniumyl";
			case 2:
				return Options.traditionalGroups ? "iminio" : "iminiumyl";
		}
		return null;
	}

	boolean isKetone() {
		return getType()==2 && (atno==8 || atno==16 || atno==34 || atno==52);
	}

	int suffixJuniority() {
		if (isNonSuffixKetone())
			return -1;
		if (atno == 7) {
			if (radical.getCharge() != 0)
				return ionSeniority(radical);
			// Neutral nitrogen uses class 18+type, while the other elements use 18-type with atno;
			// a single-bonded oxygen, for example, gets seniority(17, 0, 8).
			return GroupDictionary.Structure.seniority(18+getType(), 0, 0);
		}
		return GroupDictionary.Structure.seniority(18-getType(),0,atno);
	}

	/**
	 * Returns the seniority of a charged atom; anions and cations belong to different seniority classes.
	 */
	static int ionSeniority(MolAtom atom) {
		// A negative charge selects class 4 and any other charge selects class 6.
		int seniorityClass = atom.getCharge() < 0 ? 4 : 6;
		return GroupDictionary.Structure.seniority(seniorityClass, Chem.seniority(atom.getAtno()), 0);
	}

	String getSuffixName(boolean role) {
		StringBuffer buf;
		if (getType()==2)
			switch(atno) {
				case 7:
					// Double-bonded nitrogen skips the ketone endings so that the next switch can
					// build "imine".
					break;
				case 8:
					return "one";
				case 16:
					return "thione";
				case 34:
					return "selone";
				case 52:
					return "tellone";
				default:
					throw new Error("Unsupported suffix: #"+atno);
			}
		switch(atno) {
			case 7:
				int charge = radical.getCharge();
				buf = new StringBuffer();
				if (Chem.isRadical(radical))
					buf.append(aminePrefix());
				else {
					// A charged nitrogen named in a substituent role becomes "azane" rather than
					// "amine".
					buf.append(getType()==2 ? "imine" : (charge==0 || !role ? "amine" : "azane"));
					String ending = Chem.suffix(radical, radical, true, true);
					if (ending != null) Util.appendRemovingVowel(ending, buf);
				}
				String substd = buf.toString();
				return role
					? substituents(substd, role)
					: substd;
			case 8:
				return "ol";
			case 16:
				return "thiol";
			case 34:
				return "selenol";
			case 52:
				return "tellurol";
			default:
				throw new Error("Unsupported suffix: #"+atno);
		}
	}
}
