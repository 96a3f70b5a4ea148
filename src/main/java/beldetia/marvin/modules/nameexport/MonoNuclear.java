package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * A one-atom molecule named as a mononuclear parent hydride (methane, oxidane, azane, silane).
 */
class MonoNuclear extends SimplePart {

    MonoNuclear(Molecule mol) {
        super(mol, new int[] {0});
    }

    int[][][] recognize() {
        return new int[][][] {{null, {1}}};
    }

    String nameDescriptor(int[] descriptor, int[] locants, boolean senior, boolean hasSatBase) {
        return baseName(getAtom(0), modifiers, hasRadical(), true, true);
    }

    boolean ignoreHeteroAtoms() {
        return true;
    }

    boolean canOmitLocant() {
        return true;
    }

    /**
     * The name of an atom as a parent hydride.
     * @param substituent the name gets a free valence ending; a mononuclear metal cannot have one
     * @param hydride hydride names (azane); otherwise the element name
     * @param lambda a non-standard bonding number is written as lambda (λ^{4}-sulfane)
     */
    static String baseName(MolAtom atom, Modifiers modifiers, boolean substituent, boolean hydride, boolean lambda) {
        int atno = atom.getAtno();
        String name;
        if (atno == 6)
            name = "methane";
        else if (hydride && Chem.aSuffixForAtom(atno) != null)
            name = Chem.aSuffixForAtom(atno) + "ne";
        else if (hydride && Chem.isHalogen(atom))
            name = Chem.aPrefixForAtom(atno, false, false) + "ne";
        else if (substituent)
            throw new Error("Unhandled case: " + PeriodicSystem.getName(atno) + " as substituent");
        else
            return PeriodicSystem.getName(atno).toLowerCase();
        MolAtom org = SubmoleculeBuilder.originalAtom(atom);
        if (lambda && Chem.hasNonStandardBondingNumber(org)) {
            int v = Chem.getRealValence(org);
            name = (Options.unicode ? "\u03bb" + Util.unicodeSuperscriptNumber(v) : "\u03bb^{" + v + "}") + "-" + name;
        }
        return name;
    }
}
