/*
 * Names a suffix group attached at a radical atom. With no substituents the prefix name is just
 * the suffix. Otherwise the first substituent's name comes first, with "N-" added when it is
 * bonded elsewhere. When the radical atom is not a radical, getName builds a substituted
 * "methanone" or "methanimine" through printSubstituted.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class Suffix extends SubstituablePart {
    String suffix;

    public Suffix(Molecule molecule, MolAtom radical, String suffix) {
        super(molecule);
        this.suffix = suffix;
        this.radical = radical;
    }

    String computePrefixName() {
        if (this.substituents == null) {
            return this.suffix;
        } else {
            // Only the first substituent is used for the prefix form.
            SimplePart part = (SimplePart)this.substituents[0];
            StringBuffer buffer = new StringBuffer();
            // Comparing originals treats copies of the same atom made by SubmoleculeBuilder as the
            // same atom.
            if (SubmoleculeBuilder.originalAtom(part.root) == SubmoleculeBuilder.originalAtom(this.radical)) {
                // When part.canOmitLocant(true) holds, the part's ending is reset with
                // setEnding(-1, null) before its name is read.
                if (part.canOmitLocant(true)) {
                    part.modifiers.setEnding(-1, null);
                }
            } else {
                buffer.append("N-");
            }

            String name = part.getName();
            if (part.complex()) {
                name = Util.parenthesize(name);
            }

            buffer.append(name);
            buffer.append(this.suffix);
            return buffer.toString();
        }
    }

    String getName() {
        String name;
        if (Chem.isRadical(this.radical)) {
            name = this.getPrefixName();
        } else {
            // The suffix is compared by identity, so it must be the interned literal; any suffix
            // other than the two handled throws an Error.
            if (this.suffix == "carbonyl") {
                name = "methanone";
            } else {
                if (this.suffix != "carboximidoyl") {
                    throw new Error("unhandled case: " + this.suffix);
                }

                name = "methanimine";
            }

            name = printSubstituted(this.substituents, name, this);
        }

        return name;
    }

    /**
     * Adds the parts to a fresh Modifiers from last to first. It then prints stereo descriptors
     * and substituent prefixes, and appends the parent name through Util.appendRemovingVowel.
     */
    static String printSubstituted(Part[] parts, String parentName, Part part) {
        StringBuffer buffer = new StringBuffer();
        Modifiers modifiers = new Modifiers(part);
        int i = parts.length;

        while(true) {
            --i;
            if (i < 0) {
                modifiers.printStereoDescriptors(null, null, buffer);
                modifiers.printSubstituents(null, null, null, buffer);
                Util.appendRemovingVowel(parentName, buffer);
                return buffer.toString();
            }

            modifiers.addSubstituent(0, parts[i]);
        }
    }
}
