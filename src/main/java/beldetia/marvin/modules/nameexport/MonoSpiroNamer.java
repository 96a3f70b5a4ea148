package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

/**
 * Three ring systems sharing one spiro atom: each component holds that atom as entry and exit.
 */
class MonoSpiroNamer extends UnbranchedSpiroNamer {

    MonoSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule mol) {
        super(tree, mol);
    }

    /** Components in name order, each joined at the one spiro atom. */
    void computePartNames() {
        int spiro = tree.threeRingSpiroAtoms.get(0);
        for (int i = 0; i < tree.size; i++) {
            NameComponent c = nameRingSystem(i, tree.ringSystems[i]);
            int at = 0;
            while (at < components.size() && component(at).compareTo(c) <= 0)
                at++;
            components.add(at, c);
        }
        for (int i = 0; i < components.size(); i++) {
            if (i > 0)
                component(i).addSpiroAtom(spiro);
            if (i + 1 < components.size())
                component(i).addSpiroAtom(spiro);
        }
    }
}
