/*
 * Splits a molecule into naming parts and links them into parent-and-substituent trees. Ring
 * systems come from RingSystemRecognizer, owner records which part holds each atom, and acyclic
 * trees grown from unowned atoms become further parts. A parallel neighbours table stores each
 * bond between two parts from both sides. analyse then keeps asking ParentFinder for a parent and
 * walks outward from it depth-first, turning neighbouring parts into substituents and nulling each
 * visited slot of parts. visited, owner, parts and neighbours are filled in that order, so
 * getNextFragment only works after findAllParts has run.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;

public class TopologyAnalyser {
    Molecule m;

    /**
     * visited marks atoms, by index in m, that are already in a part or were reached from a ring
     * part; owner maps the same indices to the part holding the atom, and is null for atoms not
     * yet in any part.
     */
    boolean[] visited;
    Part[] owner;
    /**
     * parts and neighbours are parallel: neighbours[i] lists the bonds from parts[i] to other
     * parts, or is null when it has none, and findSubstituents sets parts[i] to null once it has
     * visited it.
     */
    Part[] parts;
    /**
     * Parent last returned by ParentFinder; findSubstituents compares a Neighbour's isSuffixOf
     * with it.
     */
    Part parent;
    Neighbour[][] neighbours;

    /**
     * Only sizes the per-atom arrays; parts and neighbours stay null until analyse calls
     * findAllParts.
     */
    TopologyAnalyser(Molecule m) {
        this.m = m;
        int n = m.getAtomCount();
        visited = new boolean[n];
        owner = new Part[n];		
    }	

    Part[] analyse() {
        // This local array holds ring systems only, while the field parts is filled later with
        // ring and acyclic parts together.
        Part[] parts = RingSystemRecognizer.separateRingsSystems(m);

        // With no ring system and a single fragment, the whole molecule is one acyclic part and
        // needs no substituent search; only its radical atom, if any, is recorded.
        if (parts.length == 0 && m.getFragCount() == 1) {
            Part part = Acyclic.create(m);
            SimplePart acyclicPart = null;
            if (part instanceof SimplePart)
                acyclicPart = (SimplePart)part;
            if (acyclicPart != null)
                findRadical(acyclicPart);
            return new Part[] { part };
        }
        else if (parts.length > 0 && m.getAtomCount() == parts[0].originalMolecule.getAtomCount()) {
            if (parts[0] instanceof SimplePart)
                findRadical((SimplePart)parts[0]);            
            return new Part[] { parts[0] };
        }

        // Owners must be set before findAllParts, because tree growth stops at owned atoms and
        // records them as attach points.
        for (int i = parts.length; --i >= 0; )
            markOwner(parts[i]);
		
        findAllParts(parts);

        ArrayList moleculeParts = new ArrayList();
        // Each round picks a new parent and consumes the parts reachable from it; each parent
        // found becomes one returned entry, and the loop ends when ParentFinder returns null.
        while (true) {
            parent = getNextFragment();
            if (parent != null)
                moleculeParts.add(parent);
            else
                break;
        }

        return (Part[])moleculeParts.toArray(new Part[moleculeParts.size()]);
    }

    /**
     * Returns null when ParentFinder finds no parent; otherwise records the parent's radical and
     * attaches the parts reachable from it through neighbours.
     */
    Part getNextFragment() {
        parent = ParentFinder.parent(parts, neighbours);
        if (parent == null) {
            return null;
        }

        if (parent instanceof SimplePart)
            findRadical((SimplePart)parent);
        findSubstituents(Util.indexOf(parent, parts));
        return parent;		
    }

    /**
     * partList and neighboursList grow in step, one slot per part, so an index into one is an
     * index into the other; ring systems take the first slots in reverse input order, then trees
     * next to rings, then leftover acyclic atoms.
     */
    private void findAllParts(Part[] parts) {
        ArrayList partList = new ArrayList();
        ArrayList neighboursList = new ArrayList(); // list of lists

        for (int i = parts.length; --i >= 0; ) {
            partList.add(parts[i]);
            neighboursList.add(null); // temporary neighbour list
        }

        for (int i = parts.length; --i >= 0; )
            findAcyclicParts(parts[i], partList, neighboursList);
		
        // the remaining acyclic atoms
        for (int i = m.getAtomCount(); --i >= 0; ) {
            if (!visited[i]) {
                // The start atom is marked here because findTree only marks atoms it reaches
                // through bonds.
                visited[i] = true;
                // Atoms still unvisited were not reached from any ring part, so each one starts a
                // root acyclic part.
                Part acyclicPart = findTree(m.getAtom(i), null, partList, true);
                partList.add(acyclicPart);
                neighboursList.add(null); // temporary neighbour list
            }
        }

        this.parts = (Part[])partList.toArray(new Part[partList.size()]);

        neighbours = new Neighbour[neighboursList.size()][];

        // Slots whose list stayed null keep a null entry, which findSubstituents treats as having
        // no neighbours.
        for (int i = neighboursList.size(); --i >= 0; ) {
            ArrayList ns = (ArrayList)neighboursList.get(i);
            if (ns != null)
                neighbours[i] = (Neighbour[])ns.toArray(new Neighbour[ns.size()]);
        }
    }

    /**
     * Maps each submolecule atom back to its atom in m so owner can be read by original index.
     */
    private void markOwner(Part part) {
        for (int i = part.getAtomCount(); --i >= 0; ) {
            MolAtom submolAtom = part.getAtom(i);
            MolAtom atom = SubmoleculeBuilder.originalAtom(submolAtom);
            int idx = m.indexOf(atom);
            owner[idx] = part;
        }
    }

    /**
     * Scans from the last atom down and records only the first radical found, the one with the
     * highest local index.
     */
    private void findRadical(SimplePart part) {
        for (int i = part.getAtomCount(); --i >= 0; ) {
            MolAtom radicalAtom = part.getAtom(i);
            if (Chem.isRadical(SubmoleculeBuilder.originalAtom(radicalAtom))) {
                part.setRadical(radicalAtom, 0);
                break;
            }
        }
    }


    /**
     * For one ring part, visits each bond leaving it: an unowned neighbour starts a new tree part,
     * an owned one links to the existing part, and either way the link is stored from both sides.
     */
    private void findAcyclicParts(Part part, ArrayList partList, ArrayList neighboursList) {
        for (int i = part.getAtomCount(); --i >= 0; ) {
            MolAtom a0 = SubmoleculeBuilder.originalAtom(part.getAtom(i));
            visited[m.indexOf(a0)] = true;
			
            for (int k = a0.getEdgeCount(); --k >= 0; ) {
                MolAtom a1 = (MolAtom)a0.getLigand(k);
                int idx = m.indexOf(a1);
					
                // Marked even when it belongs to this or another ring part, so the leftover-atom
                // loop in findAllParts never starts a tree at it.
                visited[idx] = true;

                Part subpart = owner[idx];
				
                if (subpart == part)
                    continue;
                int subIndex;
					
                if (subpart == null) {
                    subpart = findTree(a1, a0.getEdgeTo(a1), partList, false);
						
                    if (partList.size() > neighboursList.size()) { // parts added while building the tree
                        int newSize = partList.size() - neighboursList.size();
                        // Each extra part gets a null neighbour slot to keep the lists aligned and
                        // is added to this ring part with locant -1; subs fills from its end, so
                        // extras at list positions 5 and 6 become subs[1] and subs[0].
                        Part[] subs = new Part[newSize];
                        int[] locants = new int[newSize];
                        for (int y = newSize; --y >= 0; ) {
                            Part s = (Part)partList.get(neighboursList.size());
                            subs[y] = s;           
                            locants[y] = -1;
                            neighboursList.add(null); // neighbours add
                        }
                        ((SimplePart)part).modifiers.addSubstituents(false, locants, subs);
                    }
                    // The tree itself is appended after those extra parts, so its index is the
                    // current list size.
                    subIndex = partList.size();
                    partList.add(subpart);
                    neighboursList.add(null); // neighbours add
                }
                else {
                    subIndex = partList.indexOf(subpart);
                }
                // In each stored Neighbour, root is the atom in the part owning the list and start
                // is the atom in the neighbouring part, which is why the second call swaps a0 and
                // a1.
                addNeighbour(part, subIndex, partList, neighboursList, idx, a0, a1);
                addNeighbour(subpart, partList.indexOf(part), partList, neighboursList, m.indexOf(a0), a1, a0);
            }
        }
    }


    private void addNeighbour(Part part, int neighbourIndex, ArrayList partList, ArrayList neighboursList, int start, MolAtom a0, MolAtom a1) {
        // Finds the part's slot by lookup in partList and creates its neighbour list on first use.
        int idx = partList.indexOf(part);
		
        ArrayList neighbours = (ArrayList)neighboursList.get(idx);
		
        if (neighbours == null) {
            neighbours = new ArrayList();
            neighboursList.set(idx, neighbours);
        }
        neighbours.add(new Neighbour(neighbourIndex, start, a0, a1));
    }

    /**
     * Attaches the unvisited neighbours of parts[partIndex] as substituents and recurses into
     * each, depth-first; nulling the slot first stops later calls, including paths that lead back
     * here, from processing the part again.
     */
    private void findSubstituents(int partIndex) {
        Part part = parts[partIndex];
        parts[partIndex] = null; // mark the visit

        Neighbour[] ns = neighbours[partIndex];
        if (ns == null) // visited before or no neighbours
            return;

        ArrayList subs = new ArrayList();
        IntVector locants = new IntVector();
        SimplePart simplePart = null;

        if (part instanceof SimplePart) {
            simplePart = (SimplePart)part;
        }

        for (int it = ns.length; --it >= 0; ) {
            Neighbour neighbour = ns[it];
            Part subpart = parts[neighbour.neighbourIndex];
            if (subpart == null) // visited before
                continue;

            // A chain is rebuilt as a substituent rooted at its start atom; the Acyclic it creates
            // may append extra parts to subs.
            if (subpart instanceof Chain) {
                Chain chain = ((Chain)subpart);
                chain.completeMolecule.clearExtraLabels();
                parts[neighbour.neighbourIndex] = subpart = 
                    createAcyclicSubstituent(chain.completeMolecule, neighbour.root, neighbour.start, chain.completeAtomIndexMap, neighbours[neighbour.neighbourIndex].length, subs);

                // Padding keeps locants index-aligned with subs, giving those extra parts locant
                // -1.
                while (subs.size() > locants.size())
                    locants.add(-1);
            }
            else if (subpart instanceof CharacteristicGroup) {
                MolBond rootBond = neighbour.root.getEdgeTo(neighbour.start);
                // A group with its own molecule that is not a suffix of the current parent becomes
                // an acyclic branch; otherwise it keeps its form and only receives the bond that
                // joins it.
                if (subpart.originalMolecule != null && neighbour.isSuffixOf != parent) {
                    subpart.originalMolecule.clearExtraLabels();
                    // suffix of remote parent must be handled as substituent
                    parts[neighbour.neighbourIndex] = subpart = 
                        new Acyclic(subpart.originalMolecule, SubmoleculeBuilder.localAtom(neighbour.start, subpart.originalMolecule), rootBond, null, subs, neighbours[neighbour.neighbourIndex].length, this).branch();                    
                }
                else {
                    ((CharacteristicGroup)subpart).setRootBond(rootBond);
                }
            }            

            subpart.root = neighbour.root;
            // getRealParent may name another part to carry this substituent; only when it returns
            // null is the substituent kept in this part's list.
            Part accepted = part.getRealParent(subpart);

            if (accepted != null)
                accepted.addSubstituent(subpart);
            else {
                if (simplePart != null) {
                    int subrootIndex;
                    // The locant is the root atom's index inside this part, found through
                    // atomIndexMap when the part has one, else by mapping the atom into the part's
                    // own molecule.
                    if (simplePart.atomIndexMap != null)
                        subrootIndex = Util.indexOf(m.indexOf(neighbour.root), simplePart.atomIndexMap); 
                    else
                        subrootIndex = simplePart.originalMolecule.indexOf(SubmoleculeBuilder.localAtom(neighbour.root, simplePart.originalMolecule));	
                    locants.add(subrootIndex);
                }
                subs.add(subpart);
            }
			
            if (subpart instanceof SimplePart) {
                // An ether parent is linked to this part and its slot nulled; its own substituent
                // is then located in parts and processed directly instead of the ether.
                if (subpart instanceof EtherParent) {
                    EtherParent ether = (EtherParent)subpart;
                    ether.setParent(part);
                    subpart = ether.getSubstituent();
                    parts[neighbour.neighbourIndex] = null;
                    int index = Util.indexOf(subpart, parts);
                    findSubstituents(index);
                    continue;
                }
                SimplePart sub = (SimplePart)subpart;
                // For these substituents the attach atom becomes the radical; a default ending is
                // picked from the type of the joining bond, or, when an ending already exists,
                // only its locant moves to the attach atom.
                if (!(sub instanceof Chain) && !(sub instanceof EtherSubstituent)) {
                    int rootIndex = sub.originalMolecule.indexOf(SubmoleculeBuilder.localAtom(neighbour.start, sub.originalMolecule)); 
                    sub.radical = sub.originalMolecule.getAtom(rootIndex);
                    if (sub.modifiers.getEnding() == null) {
                        MolBond rootBond = neighbour.start.getEdgeTo(neighbour.root);
                        sub.modifiers.setEnding(rootIndex, Chem.substituentEnding[rootBond.getType()]);
                        sub.modifiers.setRootBond(rootBond, false);
                    }
                    else
                        sub.modifiers.setEndingLocant(rootIndex);
                }
            }
            // Depth-first: the substituent's own neighbours are attached before the next neighbour
            // of this part is taken.
            findSubstituents(neighbour.neighbourIndex);
        }

        if (subs.size() == 0)
            return;

        // Parts that are not SimplePart get the substituents without locants, and only if they are
        // SubstituablePart.
        if (simplePart == null) {
            if (part instanceof SubstituablePart)
                ((SubstituablePart)part).setSubstituents((Part[])subs.toArray(new Part[subs.size()]));
            return;
        }

        // canOmitLocant is asked with the substituent count before findSuffixGroup runs.
        boolean eliterules = simplePart.canOmitLocant(subs.size());
		
        simplePart.modifiers.findSuffixGroup(part.originalMolecule, locants, subs);
        simplePart.modifiers.addSubstituents(eliterules, locants.toArray(), 
            (Part[])subs.toArray(new Part[subs.size()]));
    }

    /**
     * Grows an acyclic part from start over unowned atoms, then sets owner for its atoms; callers
     * mark start visited first. Attach points come in atom pairs and the second of each is mapped
     * to its index in the new part, so attachPointIndex 4 gives two pairs and two entries.
     */
    private Part findTree(MolAtom start, MolBond startbond, ArrayList partList, boolean isRoot) {
        SubmoleculeBuilder sb = new SubmoleculeBuilder(m);
        sb.add(start).valenceCheck();
        findTree(start, sb);
        Molecule part = sb.getMolecule();
        int[] atomIndexMap = sb.atomIndexMap.toArray();

        Part created;
        IntVector newAttachPoints = null;

        if (sb.attachPointIndex != 0) {
            newAttachPoints = new IntVector();
            for (int j = 0; j < sb.attachPointIndex / 2; j++) {
                MolAtom atom1 = sb.attachPoints[2 * j];
                MolAtom atom2 = sb.attachPoints[2 * j + 1];
                newAttachPoints.add(Util.indexOf(m.indexOf(atom2), atomIndexMap));
            }
        }

        if (isRoot)
            created = Acyclic.create(part);
        else
            created = new Acyclic(part, null, startbond, atomIndexMap, partList, newAttachPoints, this).create(false, true);

        // atomIndexMap[j] is the index in m of local atom j, so this marks each atom of the tree
        // as owned by the new part.
        for (int j = part.getAtomCount(); --j >= 0; )
            owner[atomIndexMap[j]] = created;
		
        return created;
    }

    private Part createAcyclicSubstituent(Molecule component, MolAtom a0, MolAtom a1, int[] atomIndexMap,
                                          int neighboursLength, ArrayList substituents) {
        // A one-atom component is first looked up as a simple group keyed on the root and start
        // atoms; if that gives null, an Acyclic is built whose stem is the local copy of the start
        // atom.
        if (component.getAtomCount() == 1) { // one atomic part
            Part code = SimpleGroup.lookup(a0, a1);
            if (code != null)
                return code;
        }
        MolBond startbond = a0.getEdgeTo(a1);
        MolAtom stem = component.getAtom(Util.indexOf(m.indexOf(a1), atomIndexMap));

        return new Acyclic(component, stem, startbond, atomIndexMap, substituents, neighboursLength, this).create();
    }

    /**
     * Owner is tested before visited, so a bond to another part's atom is always recorded as an
     * attach point; a bond to an unowned, unvisited atom is added and followed.
     */
    private void findTree(MolAtom a0, SubmoleculeBuilder sb) {
        for (int k = a0.getEdgeCount(); --k >= 0; ) {
            MolAtom a1 = (MolAtom)a0.getLigand(k);
            int idx = m.indexOf(a1);
            if (owner[idx] != null) { // atom of another part: attach point
                sb.addAttachPoint(a1, a0);
                continue;
            }
            if (visited[idx])
                continue;
            visited[idx] = true;
            sb.addBond(a0, a1);
            findTree(a1, sb);
        }
    }

    /**
     * One bond between two parts, held in the list of the part containing root; neighbourIndex is
     * the other part's slot and startIndex the index of start in m.
     */
    static class Neighbour {
        int neighbourIndex, startIndex;
        MolAtom root, start;
        Part isSuffixOf = null;

        Neighbour(int neighbourIndex, int startIndex, MolAtom root, MolAtom start) {
            this.neighbourIndex = neighbourIndex;
            this.startIndex = startIndex;
            this.root = root;
            this.start = start;
        }
    }

    /**
     * Returns null for an atom not yet assigned to a part.
     */
    Part getOwner(MolAtom a) {
        return owner[m.indexOf(a)];
    }

    private final boolean dbg = false;
}
