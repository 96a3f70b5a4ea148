package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.struc.myMolecule;

import java.util.Vector;

/**
 * Lookup of prebuilt fragments for a molecule. No fragment library ships with the program, so
 * there is never a stored fragment to offer.
 */
public class FragmentLookup {
    private final myMolecule mol;

    public FragmentLookup(myMolecule mol) {
        this.mol = mol;
    }

    /** Build commands of stored fragments that occur in the molecule (none). */
    public Vector getAvailables() {
        return new Vector();
    }
}
