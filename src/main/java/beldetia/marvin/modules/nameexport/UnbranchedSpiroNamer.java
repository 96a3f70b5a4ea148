/*
 * Names spiro assemblies whose ring systems form a single unbranched chain. computePartNames walks
 * the chain from a terminal ring system, making one NameComponent per system in order and
 * recording the spiro atoms it shares with its neighbours. sortChain then fixes the reading
 * direction by comparing components, then spiro locants, then heteroatom locants; a full tie is
 * left to computeName, which compares whole numberings. computeName writes the spirobi, spiroter
 * or dispiroter form when up to three identical components are present and defers to the
 * superclass otherwise.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Handle unbranched spiro systems.
 */
class UnbranchedSpiroNamer extends GeneralSpiroNamer {

    /**
     * Set by sortChain when no rule separates the two directions; computeName then lets
     * chooseDirection decide.
     */
    private boolean mustTryBothDirections = false;

    UnbranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule originalMolecule) {
        super(tree, originalMolecule);
    }

    void computePartNames() {
        getAllNames(findTerminal(0, tree.ringSystems, new boolean[tree.ringSystems.length]),
                new boolean[tree.ringSystems.length], -1);

        sortChain(); // now sort the chain
    }

    /**
     * Follows the first unused connection until it reaches a system with exactly one connection;
     * starting at system 0 in A-0-B with connections [A, B], it moves to A and returns A. A system
     * with no unused connection left throws Error.
     */
    private int findTerminal(int index, RingSystem[] ringSystems, boolean[] used) {
        used[index] = true;
        IntVector connections = ringSystems[index].connections;

        if (connections.size() == 1)
            return index;

        for (int i = 0; i < connections.size(); i++) {
            if (!used[connections.get(i)]) // find a good place to start
                return findTerminal(connections.get(i), ringSystems, used);
        }
        throw new Error("Impossible, there must be a terminal ring system"); // should never reach this
    }

    /**
     * Adds components in chain order, storing each one's spiro atoms entry first, then exit: the
     * first component holds only its exit atom, the last only its entry, middle ones both. The
     * break follows just the first unused link.
     */
    private void getAllNames(int index, boolean[] used, int entry) {
        if (used[index])
            return;

        used[index] = true;

        RingSystem currentRingSystem = tree.ringSystems[index];
        NameComponent name = nameRingSystem(index, currentRingSystem);

        if (entry != -1)
            name.addSpiroAtom(entry);

        components.add(name);
        IntVector connections = currentRingSystem.connections;

        for (int index2 = 0; index2 < connections.size(); index2++) {
            int linkIndex = connections.get(index2);
            if (used[linkIndex])
                continue;

            int spiroAtom = currentRingSystem.spiroAtoms.get(index2);
            name.addSpiroAtom(spiroAtom);
            getAllNames(linkIndex, used, spiroAtom);
            break; // only one link
        }
    }

    private void sortChain() {
        // On a structural tie, heteroatom locants are compared for both directions; the list stays
        // reversed unless they favour the original direction, when a second reverse restores it.
        int reverse = mustReverse();

        if (reverse < 0) // order already decided
            return;

        if (reverse > 0) {
            reverse();
            return;
        }

        computeNumbering();

        // use the hetero atom ordering instead of
        // order in components
        HeteroAnalyser.HeteroAtom[] h0 = HeteroAnalyser.findHeteroAtoms(originalMolecule, numbering, primes);
        reverse();

        computeNumbering();

        HeteroAnalyser.HeteroAtom[] h1 = HeteroAnalyser.findHeteroAtoms(originalMolecule, numbering, primes);

        int heteroReverse = HeteroAnalyser.compareHeteroAtoms(h1, h0);
        if (heteroReverse > 0)
            reverse();
        else if (heteroReverse == 0)
            this.mustTryBothDirections = true;
    }

    /**
     * Reverses component order and each component's spiro atom order, and renumbers primes in
     * place: with three components a prime of 0 becomes 2, while -1 entries stay -1.
     */
    private void reverse() {
        Collections.reverse(components);
        for (Iterator it = components.iterator(); it.hasNext(); )
            ((NameComponent)it.next()).localSpiroAtoms.reverse();

        for (int i = 0; i < primes.length; i++)
            if (primes[i] != -1)
                primes[i] = components.size() - primes[i] - 1;
    }

    /**
     * The first mirrored pair that differs decides. With an odd size the second loop also reaches
     * the middle component, comparing its own first and last spiro locants. An ambiguous or
     * missing locant reads as -1 and so counts as the lower one.
     */
    private int mustReverse() {
        // return -1: order is decided, no reverse
        // return 0: reverse not sure here
        // return 1: reverse needed

        // compare the components symmetrically from both ends

        int size = components.size();
        for (int j = 0; j < size / 2; j++) {
            int compare = ((NameComponent)components.get(j)).compareTo(((NameComponent)components.get(size - 1 - j)));
            if (compare > 0)
                return 1;
            else if (compare < 0)
                return -1;
        }

        // check spiro atoms locant

        for (int j = 0; j < (size + 1) / 2; j++) {
            NameComponent firstName = (NameComponent)components.get(j);
            NameComponent lastName = (NameComponent)components.get(size - 1 - j);

            int locant1 = locant(firstName, 0); // unique locants
            int locant2 = locant(lastName, lastName.localSpiroAtoms.size() - 1);

            if (locant1 < locant2)
                return -1;
            else if (locant2 < locant1)
                return 1;
            else {
                // if locants are the sames, we use the other locants as well
                locant1 = locant(firstName, firstName.localSpiroAtoms.size() - 1);
                locant2 = locant(lastName, 0);
                if (locant1 < locant2)
                    return -1;
                else if (locant2 < locant1)
                    return 1;
            }
        }

        return 0;
    }

    /**
     * Returns the locant only when every result gives the atom the same value, and -1 otherwise or
     * when the spiro index is out of range.
     */
    int locant(NameComponent name, int spiroIndex) {
        if (spiroIndex >= name.localSpiroAtoms.size())
            return -1;
        int atomIndex = name.localSpiroAtoms.get(spiroIndex);
        int val = name.results[0][1][atomIndex]; // locant must be the same in all results

        for (int k = 1; k < name.results.length; k++)
            if (name.results[k][1][atomIndex] != val)
                return -1;
        return val;
    }

    /**
     * The exit atom sits at position 0 only in the first component, since later ones store their
     * entry atom there.
     */
    int getFirstSpiroLocant(int n, IntVector spiroAtoms, int[] numbering) {
        return numbering[spiroAtoms.get(n == 0 ? 0 : 1)];
    }

    int getSecondSpiroLocant(int n, IntVector spiroAtoms, int[] numbering) {
        return numbering[spiroAtoms.get(0)];
    }

    /**
     * With at most three components, matching the first to the second and the second to the last
     * means all compare equal.
     */
    private boolean spiroBiOrTer() {
        int size = components.size();
        if (size > 3)
            return false; // spirobi, spiroter have at most 3 parts
        NameComponent head = component(0);
        NameComponent next = component(1);
        NameComponent last = component(size - 1);
        if (head.compareTo(next) != 0)
            return false;
        if (next.compareTo(last) != 0)
            return false;
        return true;
    }

    private void chooseDirection() { // choose the direction which has lower locants
        // Clones keep the current direction's arrays, because reverse rewrites primes in place; a
        // tie is settled by Util.randomBoolean, so either direction may be kept.
        int[] numbering_orig = numbering.clone();
        int[] primes_orig = primes.clone();

        reverse();
        computeNumbering();

        int[] n0 = numbering;
        int[] p0 = primes;

        int compare = modifiers.compare(numbering_orig, primes_orig, n0, p0);
        if (compare < 0 || (compare == 0 && Util.randomBoolean())) {// restore original
            reverse();
            computeNumbering();
        }
    }

    protected void computeName(StringBuffer sb) {
        if (mustTryBothDirections)
            chooseDirection();

        int size = components.size();
        if (!spiroBiOrTer()) { // valid only for spiro(Bi,Ter,...)
            super.computeName(sb);
            return;
        }

        modifiers.printPrefix(numbering, primes, sb);
        HeteroAnalyser.nameHeteroAtoms(originalMolecule, numbering, primes, false, sb);
        // A dash separates the prefix and heteroatom names from the spiro locants only when
        // something was written.
        if (sb.length() > 0)
            Util.appendDash(sb);
        int partIndex = 0;
        String prime = "";
        NameComponent lastComponent = null;
        boolean mono = this instanceof MonoSpiroNamer;
        for (Iterator it = components.iterator(); it.hasNext(); ) {
            NameComponent component = (NameComponent)it.next();    
            int[] n = component.getNumbering();
            // From the second component on, its entry locant gets one more prime per position,
            // then ',' for MonoSpiroNamer or ':' if components follow, else the closing '-'.
            if (partIndex > 0) {
                prime = prime + "'";
                sb.append(getSecondSpiroLocant(partIndex, component.localSpiroAtoms, n));
                sb.append(prime);
                sb.append(it.hasNext() ? (mono ? ',' : ':') : '-');
            }

            // The exit locant is written for each component but the last, and for MonoSpiroNamer
            // only for the first.
            if (it.hasNext() && (partIndex == 0 || !mono)) {
                sb.append(getFirstSpiroLocant(partIndex, component.localSpiroAtoms, n));
                sb.append(getFirstPrime(partIndex, prime)).append(',');
            }
            partIndex++;
            lastComponent = component;
        }

        // Three components read spiroter when threeRingSpiroAtoms holds one entry, else
        // dispiroter; two components read spirobi.
        if (size == 3) {
            if (tree.threeRingSpiroAtoms.size() == 1)
                sb.append("spiroter[");
            else 
                sb.append("dispiroter[");
        }
        else
            sb.append("spirobi[");
        // The descriptor and numbering prefix come from the last component.
        lastComponent.part.namePrefix(lastComponent.getDescriptor(), lastComponent.getNumbering(), true, false, sb);
        sb.append(component(0).name); // the same as all
        sb.append(']');
        modifiers.printSuffix(numbering, primes, true, false, sb);
    }

}
