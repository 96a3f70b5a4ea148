package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

/**
 * Chooses the parent among the parts (IUPAC seniority of parents). All comparisons return a
 * negative value when the first argument is the more senior, except compareCyclic2.
 */
class ParentFinder {

    /**
     * The most senior remaining part: most senior principal characteristic group among the
     * groups bonded to it, more of them, then compare. Null when no part is left. The groups of
     * the chosen parent are marked as its suffixes.
     */
    static Part parent(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours) {
        int best = -1;
        int[] bestKey = null;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null)
                continue;
            int[] key = groupKey(parts, neighbours[i], parts[i]);
            int c = best < 0 ? -1 : key[0] != bestKey[0] ? Integer.compare(key[0], bestKey[0])
                : key[1] != bestKey[1] ? bestKey[1] - key[1] : compare(parts[i], parts[best]);
            if (c < 0) {
                best = i;
                bestKey = key;
            }
        }
        if (best < 0)
            return null;
        if (neighbours[best] != null)
            for (int k = 0; k < neighbours[best].length; k++)
                if (parts[neighbours[best][k].neighbourIndex] instanceof CharacteristicGroup)
                    neighbours[best][k].isSuffixOf = parts[best];
        return parts[best];
    }

    /** {juniority of the most senior group on the part (MAX if none), their count}. */
    private static int[] groupKey(Part[] parts, TopologyAnalyser.Neighbour[] ns, Part part) {
        int[] key = {Integer.MAX_VALUE, 0};
        int own = part.suffixJuniority();
        if (own > 0)
            key = new int[] {own, 1};
        for (int k = 0; ns != null && k < ns.length; k++) {
            Part p = parts[ns[k].neighbourIndex];
            int j = p == null ? 0 : p.suffixJuniority();
            if (j <= 0 || !part.canBeParent())
                continue;
            if (j < key[0])
                key = new int[] {j, 1};
            else if (j == key[0])
                key[1]++;
        }
        return key;
    }

    /** Seniority class, ability to be a parent, rings by ring seniority, then parentSeniority. */
    static int compare(Part p1, Part p2) {
        int c = Integer.compare(p1.getSeniorityClass(), p2.getSeniorityClass());
        if (c != 0)
            return c;
        if (p1.canBeParent() != p2.canBeParent())
            return p1.canBeParent() ? -1 : 1;
        if (p1.cyclic() != p2.cyclic())
            return p1.cyclic() ? -1 : 1;
        if (p1.cyclic() && p1.originalMolecule != null && p2.originalMolecule != null) {
            c = compareCyclic(p1, p2);
            if (c != 0)
                return c;
        }
        c = Integer.compare(p1.parentSeniority(), p2.parentSeniority());
        if (c != 0 || p1.getClass() != p2.getClass())
            return c;
        return p1.compareSeniority(p2);
    }

    /** Ring seniority of two cyclic parts. */
    static int compareCyclic(Part p1, Part p2) {
        int c = compareCyclic1(p1.originalMolecule, p2.originalMolecule, false);
        return c != 0 ? c : -compareCyclic2(p1.originalMolecule, p2.originalMolecule);
    }

    /**
     * Nitrogenous rings first, then rings with heteroatoms, more rings, more ring atoms. With
     * sizeFirst, ring and atom counts come first.
     */
    static int compareCyclic1(Molecule m1, Molecule m2, boolean sizeFirst) {
        int[] k1 = {-count(m1, 7), -hetero(m1), -m1.getSSSR().length, -m1.getAtomCount()};
        int[] k2 = {-count(m2, 7), -hetero(m2), -m2.getSSSR().length, -m2.getAtomCount()};
        if (sizeFirst) {
            k1 = new int[] {k1[2], k1[3], Integer.signum(k1[0]), Integer.signum(k1[1])};
            k2 = new int[] {k2[2], k2[3], Integer.signum(k2[0]), Integer.signum(k2[1])};
        } else {
            k1[0] = Integer.signum(k1[0]);
            k2[0] = Integer.signum(k2[0]);
            k1[1] = Integer.signum(k1[1]);
            k2[1] = Integer.signum(k2[1]);
        }
        for (int i = 0; i < k1.length; i++)
            if (k1[i] != k2[i])
                return Integer.compare(k1[i], k2[i]);
        return 0;
    }

    /**
     * Positive when m1 ranks higher: more heteroatoms, then more senior heteroatoms
     * (O > S > Se > Te > N > ...).
     */
    static int compareCyclic2(Molecule m1, Molecule m2) {
        int c = hetero(m1) - hetero(m2);
        if (c != 0)
            return c;
        int[] s1 = seniorities(m1), s2 = seniorities(m2);
        for (int i = 0; i < s1.length && i < s2.length; i++)
            if (s1[i] != s2[i])
                return s1[i] - s2[i];
        return 0;
    }

    private static int count(Molecule m, int atno) {
        int n = 0;
        for (int i = m.getAtomCount(); --i >= 0;)
            if (m.getAtom(i).getAtno() == atno)
                n++;
        return n;
    }

    private static int hetero(Molecule m) {
        int n = 0;
        for (int i = m.getAtomCount(); --i >= 0;)
            if (m.getAtom(i).getAtno() != 6 && m.getAtom(i).getAtno() != 1)
                n++;
        return n;
    }

    /** Heteroatom seniorities, highest first. */
    private static int[] seniorities(Molecule m) {
        int[] s = new int[m.getAtomCount()];
        for (int i = s.length; --i >= 0;)
            s[i] = -Chem.seniority(m.getAtom(i).getAtno());
        java.util.Arrays.sort(s);
        for (int i = s.length; --i >= 0;)
            s[i] = -s[i];
        return s;
    }
}
