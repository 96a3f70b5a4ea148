/*
 * Names a spiro system whose rings are all single monocycles joined at spiro atoms, in the form
 * "spiro[a.b^{n}...]" followed by a carbon chain name. createPart uses this class only when
 * tree.purelyMonocyclic holds and hands every other tree to GeneralSpiroNamer. recognize() picks
 * the smallest terminal rings, and from each one a recursive walk goes round every ring in turn
 * through the spiro atoms. The walk shares an edge-visited array, a running atom numbering and a
 * growing descriptor, and restores them from copies wherever it branches. Each finished walk goes
 * to addResult, which keeps only the best-ranked {descriptor, numbering} pairs for nameDescriptor
 * to format.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class SpiroNamer extends SimplePart {
    private RingSystemRecognizer.RingTree tree;

    static Part createPart(RingSystemRecognizer.RingTree tree, Molecule molecule) {
        // Only trees whose purelyMonocyclic flag is set are named here; every other tree goes
        // through GeneralSpiroNamer.create.
        return tree.purelyMonocyclic ? new SpiroNamer(tree, molecule) : GeneralSpiroNamer.create(tree, molecule);
    }

    SpiroNamer(RingSystemRecognizer.RingTree tree, Molecule molecule) {
        super(molecule);
        this.tree = tree;
    }

    /**
     * tree.size minus one, less one for each entry in threeRingSpiroAtoms; for example size 4 with
     * one such atom gives 2.
     */
    private int getSpiroCount() {
        return this.tree.size - 1 - this.tree.threeRingSpiroAtoms.size();
    }

    /**
     * The multiplier is the whole descriptor length divided by three, so a length of 6 adds
     * Chem.greek(2) in front. A negative entry that follows a count is always consumed, but it is
     * printed as a superscript only when tree.size is above 2.
     */
    String nameDescriptor(int[] descriptor, int[] numbering, boolean flag, boolean omitChainName) {
        StringBuffer buffer = new StringBuffer();
        int multiplier = descriptor.length / 3;
        if (multiplier > 1) {
            buffer.append(Chem.greek(multiplier));
        }

        buffer.append("spiro[");

        for (int i = 0; i < descriptor.length; ++i) {
            if (i > 0) {
                buffer.append('.');
            }

            buffer.append(descriptor[i]);
            // negative entries hold a superscript locant offset by Integer.MIN_VALUE
            if (i + 1 < descriptor.length && descriptor[i + 1] < 0) {
                ++i;
                // Undoes the encoding applied during recognition: an entry stored as 5 +
                // Integer.MIN_VALUE gives back locant 5.
                int locant = descriptor[i] - Integer.MIN_VALUE;
                if (this.tree.size > 2) {
                    buffer.append("^{").append(locant).append('}');
                }
            }
        }

        buffer.append(']');
        if (!omitChainName) {
            // The chain name is chosen from the node count of the whole original molecule.
            buffer.append(Chem.carbonChainName(this.originalMolecule.getNodeCount()));
        }

        return buffer.toString();
    }

    /**
     * Every terminal ring of the smallest size is tried as a starting point, and all of them feed
     * one shared results list. That list ends up holding only the top-ranked results, with ties
     * kept, and is returned as an array of {descriptor, numbering} pairs.
     */
    int[][][] recognize() {
        IntVector terminals = new IntVector();
        this.findSmallestTerminals(0, this.newVisit(), terminals, Integer.MAX_VALUE);
        ArrayList results = new ArrayList();

        for(int i = 0; i < terminals.size(); ++i) {
            this.recognize(terminals.get(i), results);
        }

        return Util.intArrayArrayArray(results);
    }

    /**
     * Depth-first search over the ring tree through each system's connections, with visited
     * guarding against revisits. A ring counts as a terminal when spiroAtoms.hasSeveralValues() is
     * false. A terminal strictly smaller than the best so far clears the list, and an equal-sized
     * one is appended. With terminals of sizes 5, 4 and 4, the list ends with the two rings of
     * size 4. The updated smallest size is passed back up through the recursion, and the first
     * call starts from Integer.MAX_VALUE so any terminal qualifies.
     */
    int findSmallestTerminals(int ringIndex, boolean[] visited, IntVector terminals, int smallestSize) {
        if (visited[ringIndex]) {
            return smallestSize;
        } else {
            visited[ringIndex] = true;
            RingSystem system = this.tree.ringSystems[ringIndex];
            IntVector connections = system.connections;
            int ringSize = system.getRingSize();
            if (!system.spiroAtoms.hasSeveralValues() && ringSize <= smallestSize) {
                if (ringSize < smallestSize) {
                    terminals.clear();
                    smallestSize = ringSize;
                }

                terminals.add(ringIndex);
            }

            for(int i = 0; i < connections.size(); ++i) {
                smallestSize = this.findSmallestTerminals(connections.get(i), visited, terminals, smallestSize);
            }

            return smallestSize;
        }
    }

    private void recognize(int ringIndex, ArrayList results) {
        IntVector descriptor = new IntVector();
        RingSystem system = this.tree.ringSystems[ringIndex];
        // Numbering holds one slot per atom of the original molecule, and 0 marks an atom that has
        // not been numbered yet.
        int[] numbering = new int[this.originalMolecule.getNodeCount()];
        this.recognize(ringIndex, system.spiroAtoms.get(0), this.newEdgeVisit(), descriptor, numbering, 0, results);
    }

    /**
     * Walks one ring from startAtom to the next spiro atom, then recurses into the ring connected
     * at that atom, so one chain of calls traces a full path. The descriptor gets the count of
     * atoms passed on the way, and atoms receive numbers 1, 2, ... in the order first reached.
     * When findDirection returns -2, both edges out of the start atom are already used, and the
     * accumulated descriptor and numbering are offered as a finished result.
     */
    private void recognize(int ringIndex, int startAtom, boolean[] visited, IntVector descriptor, int[] numbering, int number, ArrayList results) {
        RingSystem system = this.tree.ringSystems[ringIndex];
        IntVector connections = system.connections;
        int[] ring = system.getRing();
        int length = ring.length;
        int start = Util.indexOf(startAtom, ring);
        // startAtom must lie on this ring, otherwise an Error is thrown.
        if (start == -1) {
            throw new Error();
        } else {
            int direction = this.findDirection(ring, system.spiroAtoms, visited, start);
            if (direction == -2) {
                int[][] result = new int[][]{descriptor.toArray(), numbering};
                this.addResult(result, results);
            } else {
                int firstStep;
                int lastStep;
                // On a tie (direction 0), the loop runs twice, with step -1 and then step +1.
                // Otherwise it runs once in the chosen direction.
                if (direction == 0) {
                    firstStep = -1;
                    lastStep = 1;
                } else {
                    lastStep = direction;
                    firstStep = direction;
                }

                // saved state so that both directions start from the same point
                class Backup {
                    boolean[] visited;
                    IntVector descriptor;
                    int[] numbering;
                    int number;
                }

                Backup backup = null;
                int step = firstStep;

                while(step <= lastStep) {
                    // The snapshot is taken before the -1 pass changes anything, and the +1 pass
                    // then continues on those copies.
                    if (firstStep < lastStep) {
                        if (step == -1) {
                            backup = new Backup();
                            backup.visited = visited.clone();
                            backup.descriptor = (IntVector) descriptor.clone();
                            backup.numbering = numbering.clone();
                            backup.number = number;
                        } else {
                            visited = backup.visited;
                            descriptor = backup.descriptor;
                            numbering = backup.numbering;
                            number = backup.number;
                        }
                    }

                    int atom = startAtom;
                    int offset = 1;
                    int spiroIndex;

                    // walk around the ring until the next spiro atom
                    while(true) {
                        int previous = atom;
                        // Adding 2 * length keeps the index non-negative when step is -1. For
                        // example, with length 5, start 0 and offset 1, the index is (0 + 10 - 1)
                        // % 5 = 4.
                        atom = ring[(start + 2 * length + offset * step) % length];
                        // Marking the edge makes distanceToNextSpiro report it as blocked when the
                        // walk comes back to this ring.
                        visited[Util.getEdgeIndex(this.originalMolecule, previous, atom)] = true;
                        // Atoms keep the first number they get. In a 5-membered terminal ring with
                        // one spiro atom, the walk numbers the four other atoms 1 to 4, returns to
                        // the spiro atom as 5, and records 4 in the descriptor.
                        if (numbering[atom] == 0) {
                            ++number;
                            numbering[atom] = number;
                        }

                        spiroIndex = system.spiroAtoms.indexOf(atom);
                        if (spiroIndex != -1) {
                            break;
                        }

                        ++offset;
                    }

                    // offset - 1 is the number of atoms strictly between the two spiro atoms.
                    descriptor.add(offset - 1);
                    // A spiro atom numbered on an earlier visit keeps that older number, which is
                    // stored as a negative superscript locant by adding Integer.MIN_VALUE.
                    if (numbering[atom] != number) {
                        descriptor.add(numbering[atom] + Integer.MIN_VALUE);
                    }

                    // If the atom does not appear again later in spiroAtoms, there is one ring to
                    // follow. Otherwise each matching connection is explored from the same saved
                    // state.
                    if (system.spiroAtoms.indexOf(atom, spiroIndex + 1) == -1) {
                        this.recognize(connections.get(spiroIndex), atom, visited, descriptor, numbering, number, results);
                    } else {
                        Backup branchBackup = new Backup();
                        branchBackup.visited = visited.clone();
                        branchBackup.descriptor = (IntVector) descriptor.clone();
                        branchBackup.numbering = numbering.clone();
                        branchBackup.number = number;

                        while(spiroIndex != -1) {
                            this.recognize(connections.get(spiroIndex), atom, visited, descriptor, numbering, number, results);
                            spiroIndex = system.spiroAtoms.indexOf(atom, spiroIndex + 1);
                            if (spiroIndex != -1) {
                                visited = branchBackup.visited;
                                descriptor = branchBackup.descriptor;
                                numbering = branchBackup.numbering;
                                number = branchBackup.number;
                            }
                        }
                    }

                    // Moves step from -1 to 1 on a tie; a single-direction walk ends after this
                    // pass.
                    step += 2;
                }

            }
        }
    }

    /**
     * Returns 1 or -1 toward the nearer spiro atom, 0 when both sides are equally near, and -2
     * when both first edges are already visited. For example, forward 2 and backward 3 gives 1.
     */
    private int findDirection(int[] ring, IntVector spiroAtoms, boolean[] visited, int start) {
        int forward = this.distanceToNextSpiro(ring, spiroAtoms, start, visited, 1);
        int backward = this.distanceToNextSpiro(ring, spiroAtoms, start, visited, -1);
        if (forward == backward) {
            return forward != Integer.MAX_VALUE ? 0 : -2;
        } else {
            return forward < backward ? 1 : -1;
        }
    }

    /**
     * Returns Integer.MAX_VALUE when the edge to the neighbour in this direction has been walked
     * already. Otherwise it counts ring steps until it reaches an atom listed in spiroAtoms.
     */
    private int distanceToNextSpiro(int[] ring, IntVector spiroAtoms, int start, boolean[] visited, int step) {
        int atom = ring[start];
        int length = ring.length;
        int next = ring[(start + length + step) % length];
        int edgeIndex = Util.getEdgeIndex(this.originalMolecule, atom, next);
        if (visited[edgeIndex]) {
            return Integer.MAX_VALUE;
        } else {
            int distance;
            for(distance = 1; spiroAtoms.indexOf(ring[(start + 2 * length + step * distance) % length]) == -1; ++distance) {
            }

            return distance;
        }
    }

    boolean[] newVisit() {
        return new boolean[this.tree.ringSystems.length];
    }

    boolean[] newEdgeVisit() {
        return new boolean[this.originalMolecule.getEdgeCount()];
    }

    /**
     * A positive result means the second pair ranks ahead of the first, and addResult relies on
     * this. A longer descriptor is preferred, then Util.setComparison on the descriptors, then on
     * the numberings against threeRingSpiroAtoms, and finally Util.pointToPointComparison.
     */
    int compareResults(int[] descriptor, int[] descriptor1, int[] numbering, int[] numbering1) {
        if (descriptor.length != descriptor1.length) {
            return descriptor.length < descriptor1.length ? 1 : -1;
        } else {
            int comparison = Util.setComparison(descriptor, descriptor1);
            if (comparison != 0) {
                return comparison;
            } else {
                comparison = Util.setComparison(numbering, numbering1, this.tree.threeRingSpiroAtoms);
                return comparison != 0 ? comparison : Util.pointToPointComparison(descriptor, descriptor1);
            }
        }
    }

    /**
     * results always holds pairs that tie with its first entry. A tie appends the new result, a
     * better result replaces the whole list, and a worse one is dropped.
     */
    void addResult(int[][] result, ArrayList results) {
        if (results.size() == 0) {
            results.add(result);
        } else {
            int[][] best = (int[][]) results.get(0);
            int comparison = this.compareResults(best[0], result[0], best[1], result[1]);
            if (comparison == 0) {
                results.add(result);
            } else if (comparison > 0) {
                results.clear();
                results.add(result);
            }

        }
    }

    /**
     * A higher spiro count lowers the seniority, so a count of 2 gives 268435456 + 134217726.
     */
    int parentSeniority() {
        return 268435456 + (134217728 - this.getSpiroCount());
    }

    boolean cyclic() {
        return true;
    }
}
