/*
 * Models a halogen atom as a naming part whose name is its element prefix with every 'a' changed
 * to 'o'.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;

/**
 *  Halogen prefix.
 */
public class Halogen extends Part
{
    MolAtom atom;

    /**
     * The second atom is the one named, while the original atom goes to the Part constructor.
     */
    Halogen( MolAtom originalAtom, MolAtom atom )
    {
        super(originalAtom);
        this.atom = atom;
    }

    String getName()
    {
        // replace "a" with "o".
        return Chem.aPrefixForAtom(atom.getAtno()).replace('a','o');
    }

    int parentSeniority()
    {
        return Integer.MAX_VALUE;
    }
}
