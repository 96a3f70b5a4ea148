/*
 * Aldehyde matches an aldehyde pattern, calls carbonEating on construction, and refuses a match
 * whose first query atom lands on an atom without hydrogen before running the inherited check.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;

class Aldehyde extends GroupDictionary.Structure {

    Aldehyde(int cycleBitmap, int order, String suffix1, String suffix4, String pattern) {
        super(15, cycleBitmap, order, suffix1, suffix4, pattern);
        carbonEating();
    }


    boolean checkMatchedAtom(MolAtom a, MolAtom queryMatch) {
        if (queryMatch == query.getAtom(0) && Chem.getHCount(a) == 0) {
            // the first query atom must carry a hydrogen
            return false;
        }
        return super.checkMatchedAtom(a, queryMatch);
    }

}
