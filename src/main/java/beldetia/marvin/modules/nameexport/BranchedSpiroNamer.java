package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

/**
 * A spiro tree in which some ring system joins three or more others. Components are listed
 * depth first from a terminal system; each holds its entry atom, then the atoms it passes on.
 */
class BranchedSpiroNamer extends GeneralSpiroNamer {

    private BranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule mol) {
        super(tree, mol);
    }

    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule mol) {
        for (int i = 0; i < tree.size; i++)
            if (tree.ringSystems[i].connections.size() > 2)
                return new BranchedSpiroNamer(tree, mol);
        return null;
    }

    void computePartNames() {
        int start = 0;
        while (tree.ringSystems[start].connections.size() != 1)
            start++;
        walk(start, -1, new boolean[tree.size]);
    }

    private void walk(int index, int entry, boolean[] used) {
        used[index] = true;
        RingSystem rs = tree.ringSystems[index];
        NameComponent c = nameRingSystem(index, rs);
        if (entry != -1)
            c.addSpiroAtom(entry);
        components.add(c);
        for (int i = 0; i < rs.connections.size(); i++) {
            int next = rs.connections.get(i);
            if (used[next])
                continue;
            c.addSpiroAtom(rs.spiroAtoms.get(i));
            walk(next, rs.spiroAtoms.get(i), used);
        }
    }

    /** The atom passed on to the next component: the last one recorded. */
    int getFirstSpiroLocant(int index, IntVector localSpiroAtoms, int[] numbering) {
        return numbering[localSpiroAtoms.get(localSpiroAtoms.size() - 1)];
    }

    /** The entry atom. */
    int getSecondSpiroLocant(int index, IntVector localSpiroAtoms, int[] numbering) {
        return numbering[localSpiroAtoms.get(0)];
    }
}
