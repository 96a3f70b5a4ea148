package beldetia.marvin.modules.nameexport;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * IUPAC name generation, auxiliary tools.
 *
 */
public class Search {

    /** Dictionary of cyclic structures with known names. */
    private static Dictionary dict = new Dictionary();

    final private static boolean dbg = false;

    /**
     * Returns all individual cyclic parts (like rings) in a <code>Molecule</code>.
     * Rings not matched by the dictionary are returned as monocycles.
     * @param mol the molecule.
     * @return an array containing all cyclic structures.
     */
    public static SimplePart[] getCyclicComponents(Molecule mol, final int[] atomNos) {
        ArrayList<SimplePart> list = new ArrayList<SimplePart>();
        // The search runs on an aromatized clone, so mol keeps its own bonds; submolecules below
        // are still built from mol.
        Molecule arom = mol.cloneMolecule();
        arom.aromatize();
        SubstructureSearch ss = new SubstructureSearch();
        ss.setTarget(arom);
        int[][] sssr = arom.getSSSR();
        // taken[i] marks SSSR ring i as claimed by a dictionary structure; a ring is claimed at
        // most once.
        boolean[] taken = new boolean[sssr.length];
        // Dictionary order matters: an earlier structure claims its rings first, and later ones
        // cannot reuse them.
        for (int i=0; i<dict.structures.length && !Util.allTrue(taken); i++) {  // stop once every ring is taken
            SimplePart part = match(dict.structures[i], ss, mol, sssr, taken);
            if (part != null)
                list.add(part);
        }
        // Every ring left unclaimed becomes a lone monocycle whose saturation analysis is disabled
        // by the empty override.
        for (int i=taken.length; --i>=0;) {
            if (taken[i])
                continue;
            SubmoleculeBuilder b = new SubmoleculeBuilder(mol);
            b.addRing(sssr[i]);
            list.add(new Monocycle(b.getMolecule(), b.atomIndexMap.toArray()) { void analyseSaturation(){} });
        }
        // Sorting by dictionary order of the part molecules makes the result independent of the
        // order in which parts were found.
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                SimplePart p1 = (SimplePart)o1;
                SimplePart p2 = (SimplePart)o2;
                return Dictionary.dictionaryOrder(p1.originalMolecule, p2.originalMolecule);
            }
        });
        return list.toArray(new SimplePart[list.size()]);
    }

    /**
     * Matches a specific dictionary structure.
     * @param dictStruc the dictionary structure to be matched.
     * @param ss the {@link SubstructureSearch}.
     * @param targetMolecule the molecule to be searched.
     * @param rings all rings in <code>targetMolecule</code>.
     * @param taken an array that will set for rings that will be included into the core of the dictionary structure.
     * @return the sought cyclic part.
     */
    private static SimplePart match(Dictionary.Structure dictStruc, SubstructureSearch ss, Molecule targetMolecule, int[][] rings, boolean[] taken) {
        Molecule query = dictStruc.query;
        ss.setQuery(query);
        ss.setIgnoreBondType(dictStruc.ignoreBondType);
        // The first match only decides whether this structure applies and supplies its name; a
        // null name rejects it.
        if (!ss.findFirst())
            return null;
        String name = dictStruc.getName(targetMolecule, ss.getResult());
        if (name == null)
            return null;
        { // no ring of the core may already be taken
            // Only the first match whose rings are all SSSR rings not yet taken fixes the core and
            // claims its rings. Later matches are kept only when they cover the same rings, so
            // each one is another numbering of the same core.
            ArrayList<int[]> matches = new ArrayList<int[]>();
            int[] queryAtomMap = null;
            Molecule core = null;
            nextMatch:
            do {
                int[] match = ss.getResult();
                int[] queryRingMap = getRings(rings, query, match);
                if (queryAtomMap == null) {
                    for (int i=queryRingMap.length; --i>=0;) {
                        int ring = queryRingMap[i];
                        // A negative index means the matched atoms of this query ring form no SSSR
                        // ring of the target.
                        if (ring < 0 || taken[ring])
                            continue nextMatch; // conditions were not met, try the next match
                    }
                    // conditions met
                    queryAtomMap = queryRingMap;
                    SubmoleculeBuilder b = new SubmoleculeBuilder(targetMolecule);
                    for (int i=queryRingMap.length; --i>=0;) {
                        int ring = queryRingMap[i];
                        taken[ring] = true;
                        b.addRing(rings[ring]);
                    }
                    core = b.getMolecule();
                } else {
                    if (!Util.sameElements(queryRingMap, queryAtomMap)) // only matches on the same rings are kept
                        continue;
                }
                matches.add(match);
            } while (ss.findNext());
            // Empty when no match met the conditions; taken is then left unchanged.
            if (matches.isEmpty())
                return null;
            int[] baseMatch = matches.get(0);
            // Only slot [1] of each numbering is filled; slot [0] stays null.
            int[][][] locants = new int[matches.size()][2][];
            for (int i=matches.size(); --i>=0;) {
                int[] match = matches.get(i);
                int[] atMapLocants = new int[query.getAtomCount()];
                for (int j=query.getAtomCount(); --j>=0;)
                    atMapLocants[Util.indexOf(match[j], baseMatch)] = Util.locant(query.getAtom(j).getAliasstr());
                locants[i][1] = atMapLocants;
            }
            return createPart(core, baseMatch, name, query, locants);
        }
    }

    /**
     * Maps each ring of the query to the index of the matching ring in <code>rings</code>,
     * or -1 if the matched atoms form none of them.
     */
    private static int[] getRings(int[][] rings, Molecule query, int[] match) {
        int[][] sssr = query.getSSSR();
        int[] matchMap = new int[sssr.length];
        for (int i=sssr.length; --i>=0;) {
            // Turns the query ring's atom indices into target atom indices through the match.
            int[] matchedRing = Util.apply(match, sssr[i]);
            // Scans the target rings from the end; the loop leaves -1 when none has the same
            // atoms.
            int ring = rings.length-1;
            while (ring >= 0 && !Util.sameElements(matchedRing, rings[ring]))
                ring--;
            matchMap[i] = ring;
        }
        return matchMap;
    }

    /**
     * Matches a cyclic part of a molecule in the name dictionary and returns it
     * @param mol the cyclic part
     * @param atomNos the atom index map of the part
     * @return a Part object if mol is in the name dictionary -- null otherwise
     */
    static SimplePart cyclic(Molecule mol, int[] atomNos) {
        Molecule arom = mol.cloneMolecule();
        arom.aromatize();
        SubstructureSearch ss = new SubstructureSearch();
        ss.setTarget(arom);
        for (int i=0; i<dict.structures.length; i++) {
            Dictionary.Structure dictStruc = dict.structures[i];
            Molecule query = dictStruc.query;
            // Equal atom and bond counts mean a match covers the whole of mol, not just part of
            // it.
            if (query.getNodeCount() != mol.getNodeCount() || query.getEdgeCount() != mol.getEdgeCount())
                continue;
            ss.setQuery(query);
            ss.setIgnoreBondType(dictStruc.ignoreBondType);
            if (!ss.findFirst())
                continue;
            if (dictStruc.notSaturated && SaturationAnalyser.saturation(mol) == 1)
                continue;
            String name = dictStruc.getName(mol, ss.getResult());
            if (name == null)
                continue;
            ArrayList<int[]> results = new ArrayList<int[]>();
            // Every match is collected; each one yields a possible numbering.
            do {
                results.add(ss.getResult());
            } while (ss.findNext());
            int[][][] locants = new int[results.size()][2][];
            for (int j=results.size(); --j>=0;) {
                int[] result = results.get(j);
                // Here locants are indexed directly by the target atom index, because mol is the
                // whole part.
                int[] atMapLocants = new int[mol.getAtomCount()];
                for (int k=query.getAtomCount(); --k>=0;)
                    atMapLocants[result[k]] = Util.locant(query.getAtom(k).getAliasstr());
                locants[j][1] = atMapLocants;
            }
            // The first dictionary structure that passes all tests wins.
            return createPart(mol, atomNos, name, query, locants);
        }
        return null;
    }

    private static SimplePart createPart(Molecule mol, int[] atomNos, String name,
                                         Molecule query, int[][][] locants) {
        // Benzene gets its own Monocycle type; its query and locants are not kept.
        if (name.equals("benzene"))
            return new Benzene(mol, atomNos, name, query, locants);
        return new Part(mol, atomNos, name, query, locants);
    }


    /**
     * Representation of the benzene ring found in the dictionary.
     */
    private static class Benzene extends Monocycle {
        private final String name;

        private Benzene(Molecule mol, int[] atomNos, String name, Molecule query, int[][][] locants) {
            super(mol, atomNos);
            this.name = name;
        }

        void analyseSaturation() {}

        int[][][] recognize() {
            // One numbering whose atom and locant arrays are both null.
            return new int[][][] {{ null, null }};
        }

        String nameDescriptor(int[] as, int[] locants, boolean hasSatBase, boolean seniorOmit) {
            return name;
        }

        boolean hasRetainedName() { return true; }

        boolean isBenzene() { return true; }

        boolean ignoreHeteroAtoms() { return true; }

        boolean canOmitLocant() {
            return modifiers.canOmitLocants(false);
        }

        boolean canOmitLocant(boolean seniorOmit) {
            return modifiers.canOmitLocants(seniorOmit);
        }
    }


    private static final class Part extends SimplePart {
        private final String name;
        private final Molecule query;
        private final int[][][] locants;

        private Part(Molecule mol, int[] atomNos, String name, Molecule query, int[][][] locants) {
            super(mol, atomNos);
            this.name = name;
            this.query = query;
            this.locants = locants;
            // SimplePart's constructor already called analyseSaturation before query was set, and
            // the null test made that call do nothing. This second call runs the analysis with
            // query in place.
            analyseSaturation();
        }

        void analyseSaturation() {
            if (query != null)
                super.analyseSaturation();
        }

        int[][][] recognize() {
            return locants;
        }

        int[][][] bestNumberings() {
            return recognize();
        }

        String nameDescriptor(int[] as, int[] locants, boolean hasSatBase, boolean seniorOmit) {
            return name;
        }

        boolean hasRetainedName() { return true; }

        boolean hasSaturatedBase() {
            // The base counts as saturated when the first query bond is single.
            return query.getBond(0).getType() == 1;
        }

        boolean ignoreHeteroAtoms() { return true; }

        boolean canOmitLocant() {
            // Locants may be omitted when the first atom of the first numbering has locant 0.
            return locants[0][1][0]==0;
        }

        boolean cyclic() { return true; }
    }
}
