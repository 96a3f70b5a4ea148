/*
 * Gathers everything that changes a part's name around its parent name: multiple bonds, saturated
 * atom groups, chiral atoms, substituents, principal characteristic groups named as suffixes,
 * cumulative suffixes and the ending. It uses them both to rank two candidate numberings and to
 * write the name. Callers first fill the lists through the add and set methods, then pick suffix
 * groups with findSuffixGroup and attach parts with addSubstituents. The compare methods then test
 * numberings rule by rule, and writing runs printPrefix before the parent name and printSuffix and
 * printEnding after it. These share state such as suffixPrefixStart, the hydro lists and the
 * ending, which writeSpecialEndings may rewrite. Bond positions are packed into longs so that
 * sorting orders them by lower locant, then upper locant, then stereo.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Modifier list of parts. Annotates parts and keeps the modifiers:
 * bonds, saturation, stereo descriptors, substituents, suffixes and ending.
 */
class Modifiers extends NumberingComparator {
    /* contained part with modifiers */
    Part part;
    /* group of atoms which can have hydro indicator
     * corresponds to saturatedAtoms */
    private ArrayList/* <int[]> */saturatedAtomGroups = new ArrayList();
    /**
     * Flattened copy of saturatedAtomGroups, built once by the first compare call; groups added
     * after that call are not seen by later comparisons.
     */
    private int[] saturatedAtoms;
    /* numbered hydro indicators */
    private IntVector hydro;
    /* indicated hydrogens */
    private IntVector indicated;
    /* [atom1, atom2, ...] */
    IntVector bonds2 = new IntVector(), bonds3 = new IntVector();
    /* [atom, stereo, atom, stereo, ...] */
    IntVector chiralAtoms = new IntVector();
    /* substituent list, including multiples */
    ArrayList/* <Substituent> */substituents;
    /* retained name with suffix, e.g. "aniline" */
    private String retainedNameAndSuffix;
    /* the whole retained name, e.g. anisole */
    private String fullRetainedName;
    /* cumulative suffix and the index of its atom */
    class Suffix {
        /**
         * Index of the atom carrying the suffix; compare and printSuffixes use it as an index into
         * the numbering arrays.
         */
        int atom;
        String suffix;

        Suffix(int atom, String suffix) {
            this.atom = atom;
            this.suffix = suffix;
        }
    }

    /* cumulative suffixes */
    ArrayList/* <Suffix> */suffixes = new ArrayList();
    /* true when a suffix group has substituents of its own */
    boolean hasSuffixSubstituents = false;
    /* At beginning, this is assumed to be true, and will be set to
     * false by substituents. */
    boolean canOmitLocants = true;
    /* atom index of the ending's locant, -1 if none */
    int endingLocant = -1;
    /* part name ending like "yl" or "ol"; " " means no printed ending */
    private String ending = null;
    /* true when the ending is written without locant */
    private boolean omitSuffixLocant = false;
    /* characteristic groups named as suffix */
    ArrayList/*<CharacteristicGroup>*/suffixGroups;
    /* number of suffix groups with lowest juniority */
    int endingCount = 0;
    /* each of the main suffix's locant index in suffix order */
    int[] suffixLocants;
    /* prefix required by the suffix group */
    String suffixPrefix;
    /* Position in finished name where suffix prefix begins */
    int suffixPrefixStart;
    /* stereo of the bond to the parent part, if any */
    int rootBondStereo;
    /* true if the parent already describes the root bond stereo */
    boolean rootBondDescribedInParent;

    //-- INITIALIZING --------------------------------------------------------

    Modifiers(Part part) {
        // The owning part; addSubstituent makes it the parent of every added part, and several
        // setters call its resetPrefixName.
        this.part = part;
    }

    /**
     * Get the i-th substituent.
     */
    Substituent substituent(int i) {
        return (Substituent) substituents.get(i);
    }

    /**
     * Add a list of saturated atoms, one of which can have an 'H' suffix
     */
    void addSaturatedAtoms(int[] ints) {
        // Each array is one group; compare flattens all groups once, and analyseSaturatedAtoms
        // turns each group into hydro locants and at most one indicated hydrogen.
        saturatedAtomGroups.add(ints);
    }

    /**
     * Add a saturated atom to the hydro list
     */
    void addHydro(int n) {
        // hydro is created by analyseSaturatedAtoms, which must have run before this is called.
        hydro.add(n);
    }

    /**
     * Add a saturated atom to the indicated hydrogen list
     */
    void addIndicatedHydrogen(int n) {
        // Kept in ascending order by Util.insertSorted, so printPrefix writes the H labels sorted.
        Util.insertSorted(n, indicated);
    }

    /**
     * Add a double or triple bond to the modifiers.
     */
    void addBond(int bond, int atom1, int atom2) {
        IntVector ref;
        // Each bond is stored as two consecutive atom indices, so both lists hold an even count
        // and getPositions reads them in pairs; any bond order other than 2 or 3 is rejected with
        // an Error.
        if (bond == 2)
            ref = bonds2;
        else if (bond == 3)
            ref = bonds3;
        else
            throw new Error("Unhandled bond type: " + bond);
        ref.add(atom1);
        ref.add(atom2);
    }

    /**
     * Add chiral atom stereo descriptor to the modifiers.
     * @param atom an atom number
     * @param stereo one of the chirality constants
     */
    void addChiralAtom(int atom, int stereo) {
        // Atom and stereo go in as a pair; getStereoDescriptors reads chiralAtoms two entries at a
        // time.
        chiralAtoms.add(atom);
        chiralAtoms.add(stereo);
    }

    /**
     * Add a cumulative suffix like 'ium'
     */
    void addCumulativeSuffix(int index, String suffix) {
        // A null suffix is dropped so every stored Suffix has text; when several suffixes are
        // sorted, printSuffixes throws an Error for any text other than ium, ylium, ide or uide.
        if (suffix == null)
            return;
        suffixes.add(new Suffix(index, suffix));
    }

    /**
     * true when modifiers are no bonds
     */
    boolean hasNoBonds() {
        // The sizes count atom indices, two per bond, so the sum is zero only when both lists are
        // empty.
        return bonds2.size() + bonds3.size() == 0;
    }

    /**
     * true when there are no modifiers
     */
    boolean isEmpty() {
        // Chiral atoms, suffix groups and the hydro lists are not checked, so a part with only
        // stereo descriptors still counts as empty.
        return saturatedAtomGroups.size() == 0 && hasNoBonds()
                && substituents == null && ending == null
                && retainedNameAndSuffix == null && suffixes.size() == 0;
    }

    /**
     * Locants can be dropped only when nothing needs one: no suffix groups, no saturated groups,
     * no multiple bonds and no located substituent. Unless the part is a suffix, there must also
     * be no ending other than null or the empty string.
     */
    boolean canOmitLocants(boolean isSuffix) {
        if (suffixGroups != null || saturatedAtomGroups.size() > 0
                || !hasNoBonds())
            return false;
        if (!isSuffix && ending != null && ending != "")
            return false;
        return noLocatedSubstituents();
    }

    /**
     * true when no substituent has a locant
     */
    boolean noLocatedSubstituents() {
        // A negative root means the substituent has no chain or ring locant; a single root of zero
        // or more is enough to answer false.
        if (substituents == null)
            return true;
        int i = substituents.size();
        while (--i >= 0)
            if (substituent(i).root >= 0)
                return false;
        return true;
    }

    /**
     * Initial search for principal characteristic groups among the parts.
     *
     * Sets endingCount as well.
     */
    public void findSuffixGroup(Molecule base, IntVector carboni0,
            ArrayList ps0) {
        // The first pass keeps the lowest positive suffix juniority, and endingCount counts how
        // many parts share it: juniorities 3, 5, 3 give 3 with endingCount 2. Zero or negative
        // juniority means the part cannot be a suffix, and when cumulative suffixes exist only
        // charged parts compete.
        int juniority = Integer.MAX_VALUE;
        // When an ending was set earlier, selection is skipped and endingCount keeps its old
        // value, but the rewrite steps at the end still run.
        if (ending == null) {
            int i = ps0.size();
            while (--i >= 0) {
                Part p = (Part) ps0.get(i);
                if (p == null
                        || (suffixes.size() > 0 && !p.hasCharge()))
                    continue;
                int j = p.suffixJuniority();
                if (j <= 0)
                    continue;
                if (j <= juniority) {
                    if (j < juniority) {
                        endingCount = 1;
                    } else {
                        ++endingCount;
                    }
                    juniority = j;
                }
            }
            // The second pass collects every part with the winning juniority, casts it to
            // CharacteristicGroup and makes this part the owner of its atoms; if none qualified,
            // juniority is still Integer.MAX_VALUE and suffixGroups stays null.
            i = ps0.size(); /* find suffix groups */
            while (--i >= 0) {
                Part p = (Part) ps0.get(i);
                if (p == null || p.suffixJuniority() != juniority)
                    continue;
                CharacteristicGroup cg = (CharacteristicGroup) p;
                if (suffixGroups == null)
                    suffixGroups = new ArrayList();
                suffixGroups.add(cg);
                GroupMatch.setOwners(cg.atoms, part);

                hasSuffixSubstituents |= cg.substituents != null;
                // With one or two suffix groups the eatCarbon flag is cleared. With more groups, a
                // group that has an alternate root replaces its locant entry in carboni0 with that
                // atom's index in the chain, which requires the part to be a Chain.
                if (cg.eatCarbon) {
                    if (endingCount <= 2) {
                        cg.eatCarbon = false;
                    } else if (cg.alternateRoot != null) {
                        carboni0.set(i, Util.indexOf(cg.alternateRoot,
                                ((Chain) part).originalChain));
                    }
                }
            }
        }
        // Runs after suffix selection because isSuffix needs suffixGroups to tell which groups
        // stay suffixes.
        rewriteSystematicSubstituents(carboni0, ps0);

        rewriteSuffix(); /* mostly benzene case */
    }

    /**
     * Moves the most senior substituents to the suffix groups.
     */
    void findSuffixGroup() {
        if (substituents == null)
            return;

        // Same juniority scan as the overload above, but over the substituents; the winners are
        // then moved out of the substituent list into suffixGroups.
        int juniority = Integer.MAX_VALUE;
        Iterator it = substituents.iterator();
        while (it.hasNext()) {
            Substituent s = (Substituent) it.next();
            Part p = s.part;
            if (suffixes.size() > 0 && !p.hasCharge())
                continue;
            int j = p.suffixJuniority();
            if (j <= 0)
                continue;
            if (j <= juniority) {
                if (j < juniority) {
                    endingCount = 1;
                } else {
                    ++endingCount;
                }
                juniority = j;
            }
        }

        IntVector carboni2 = null;
        it = substituents.iterator(); /* find suffix groups */
        while (it.hasNext()) {
            Substituent s = (Substituent) it.next();
            Part p = s.part;
            if (p.suffixJuniority() != juniority)
                continue;
            // Removing through the iterator keeps the traversal valid while suffix groups leave
            // the substituent list.
            it.remove();
            CharacteristicGroup cg = (CharacteristicGroup) p;

            if (suffixGroups == null)
                suffixGroups = new ArrayList();
            suffixGroups.add(cg);
            GroupMatch.setOwners(cg.atoms, part);

            hasSuffixSubstituents |= cg.substituents != null;
            // Only substituents with a root contribute a locant. If none has one, carboni2 stays
            // null and neither registerSuffix nor suffixLocants is set here.
            if (s.hasRoot) {
                if (carboni2 == null)
                    carboni2 = new IntVector();
                carboni2.add(s.root);
            }
        }
        if (carboni2 != null) {
            registerSuffix();
            suffixLocants = carboni2.toArray();
        }
    }

    /**
     * Characteristic groups that are neither suffixes nor have a prefix
     * name are rewritten as acyclic branches.
     */
    void rewriteSystematicSubstituents(IntVector carboni, ArrayList ps) {
        // carboni and ps are parallel lists of locants and parts. Walking from the end lets index
        // i be removed without shifting the entries still to visit, and branches appended at the
        // end are never revisited.
        int i, j;

        i = ps.size();
        while (--i >= 0) {
            if (!(ps.get(i) instanceof CharacteristicGroup)) {
                continue;
            }
            CharacteristicGroup p = (CharacteristicGroup) ps.get(i);
            // Suffix groups, groups with no group data and groups that already have a prefix name
            // are left unchanged.
            if (isSuffix(p) || p.group == null || p.prefixName != null)
                continue;
            j = p.atoms.length;
            // The group's atoms become plain acyclic atoms, so their extra labels are cleared and
            // are no longer read as locant labels by addSubstituents.
            while (--j >= 0)
                p.atoms[j].clearExtraLabel();
            if (p.alternateRoot == null) {
                // Without an alternate root the group is replaced in place by one acyclic branch
                // grown from its root and radical, keeping its locant entry.
                ps.set(i, new Acyclic(p.originalMolecule, null, p.root, p.radical, NamingCentral.topologyAnalyser).branch());
                continue;
            }
            /* remove the multisubstituted suffix group: */
            j = carboni.remove(i);
            ps.remove(i);
            /* add a branch for each other ligand of the root */
            int n = p.root.getBondCount();
            while (--n >= 0) {
                MolAtom atom = (MolAtom) p.root.getLigand(n);
                if (atom == p.alternateRoot)
                    continue;
                Part np = new Acyclic(p.originalMolecule, null, p.root, atom,
                        NamingCentral.topologyAnalyser).branch();
                carboni.add(j);
                ps.add(np);
            }
        }
    }

    boolean isSuffix(CharacteristicGroup cg) {
        // Membership is decided by juniority alone: any group with the same juniority as the first
        // suffix group counts.
        return suffixGroups != null
                && suffixGroupsJuniority() == cg.suffixJuniority();
    }

    /**
     * Adds the parts as substituents; suffix groups add their own
     * substituents instead.
     *
     * sl holds the locants of ps, or is null.
     */
    public void addSubstituents(boolean redoLocants, int[] sl, Part[] ps) {
        // originalMods stays true only when locants are recomputed or not given, and, with
        // substituted suffix groups, only for a single part; canOmitLocants can be turned off here
        // but never back on.
        boolean originalMods = redoLocants | sl == null;
        originalMods &= !hasSuffixSubstituents || ps.length == 1;
        canOmitLocants &= originalMods;

        IntVector carboni2 = null;
        int scj = Integer.MAX_VALUE;
        if (suffixGroups != null) { /* add suffixes and suffix substituents */
            scj = suffixGroupsJuniority();
            // carboni2 gathers suffix locants only when locants are kept and a locant array was
            // given.
            if (!canOmitLocants && sl != null)
                carboni2 = new IntVector();
            /* generate the main suffix prefix */
            registerSuffix();
            // Built from the first suffix group after registerSuffix has set the ending with
            // endingLocant -1.
            addSuffixPrefix();
        }
        int i = ps.length;
        while (--i >= 0) {
            Part p = ps[i];
            if (p == null)
                continue;

            // A part at the suffix juniority is named through the ending, so it is not added
            // itself; only that group's own substituents are added, with locants taken from their
            // root labels.
            if (p.suffixJuniority() == scj) {
                CharacteristicGroup cg = (CharacteristicGroup) p;
                if (cg.substituents != null) {
                    /* add substituent groups */
                    int j = cg.substituents.length;
                    while (--j >= 0) {
                        p = cg.substituents[j];
                        /* get parent root locant for multisubstituted parts: */
                        String lab = p.root.getExtraLabel();
                        // An unlabeled root gets the label "N" unless the main suffix needs no
                        // locant, in which case it stays null.
                        if (lab == null && !hasUnlocatedSuffix())
                            lab = "N";

                        String eloc = null;
                        int num;
                        // There are three cases. No label uses Part.Nlocant of the root. A single
                        // suffix group converts the label with Util.groupLocant. Several groups
                        // use the group's own locant sl[i] and keep the label as extra locant
                        // text.
                        if (lab == null)
                            num = Part.Nlocant(p.root);
                        else if (endingCount == 1)
                            num = Util.groupLocant(lab);
                        else {
                            num = sl[i];
                            eloc = lab;
                            if (lab != " ") {
                                // Primes count the suffix groups at the same locant handled
                                // earlier. With two groups at locant 3, the first processed gets
                                // Util.primes(0) and the second Util.primes(1).
                                final String pr = Util.primes(carboni2
                                        .count(num));
                                eloc = eloc + pr;
                            }
                        }
                        addSubstituent(true, num, eloc, p);
                    }

                }
                // The group's locant is recorded after its substituents, so all substituents of
                // one group share the same prime count.
                if (carboni2 != null)
                    carboni2.add(sl[i]);
                continue;
            }
            // Other parts keep their root's extra label and are indexable unless locants may be
            // omitted; with no locant array their locant is 0.
            String extraLabel = p.root == null ? null : p.root.getExtraLabel();
            addSubstituent(!canOmitLocants, sl == null ? 0 : sl[i], extraLabel, p);
        }

        // suffixLocants is replaced only when at least one suffix locant was gathered.
        if (carboni2 != null && carboni2.size() > 0)
            suffixLocants = carboni2.toArray();
        part.resetPrefixName();
    }

    /**
     * true if two suffix groups share a locant.
     */
    private boolean hasGeminal(Part[] ps, int scj, int[] sl) {
        // Collects the locants of parts at juniority scj and stops at the first repeat; with fewer
        // than two parts no repeat is possible.
        if (ps.length < 2)
            return false;
        IntVector carboni = new IntVector();
        int i = ps.length;
        while (--i >= 0) {
            Part p = ps[i];
            if (p == null || p.suffixJuniority() != scj)
                continue;
            if (carboni.indexOf(sl[i]) != -1)
                return true;
            carboni.add(sl[i]);
        }
        return false;
    }

    /**
     * Add a substituent at a locant.
     */
    void addSubstituent(int num, Part p) {
        // Indexable and without extra locant text.
        addSubstituent(true, num, null, p);
    }

    /**
     * Add a non indexable prefix like '1,1,2-trimethyl'.
     */
    void addPrefix(final String prefix) {
        // An anonymous Part with a null root atom whose name is the fixed prefix, added
        // non-indexable at number 0.
        addSubstituent(false, 0, null, new Part((MolAtom) null) {
            String getName() {
                return prefix;
            }
        });
    }

    /**
     * modify modifiers when adding a substituent:
     * - uses an already known number for substituents
     * - prefix name is invalid after substituents are added.
     *
     * @param num substituents number, or -900 for a substituent
     * separated with a space
     */
    private void addSubstituent(boolean indexable, int num, String eloc,
            Part son) {
        // Traced cases: num -900 sets eloc to a space and the check below then makes it
        // non-indexable. Any other negative num forces indexable true unless eloc is a space.
        // Integer.MAX_VALUE forces false. num 4 with indexable false stays false.
        son.parent = part;
        if (num == -900) {
            eloc = " "; /* separate with space, as trivial name */
        } else
            indexable = (indexable | num < 0) & num != Integer.MAX_VALUE;
        indexable &= num >= 0 || eloc != " ";
        if (substituents == null)
            substituents = new ArrayList();
        substituents.add(new Substituent(son, num, indexable, eloc));
        // Any new substituent changes the part's prefix name, so it is reset.
        part.resetPrefixName();
    }

    /**
     * Returns substituent names in alphabetic order.
     */
    List/*<String>*/getSubstituents() {
        // Rewriting may empty the list and set it to null, hence the second check.
        // Substituent.sort reorders substituents in place, so name i belongs to substituent(i),
        // which printSubstituents relies on. Each call reruns the rewrite steps.
        if (substituents == null)
            return Collections.EMPTY_LIST;
        rewriteSubstituents();
        if (substituents == null)
            return Collections.EMPTY_LIST;

        Substituent.sort(substituents);
        ArrayList sors = new ArrayList(substituents.size());

        for (int i = 0; i < substituents.size(); ++i)
            sors.add(substituent(i).getName());
        return sors;
    }


    //-- WRITING NAME --------------------------------------------------

    /**
     * benzenamine and its ions get the retained name aniline
     */
    private void rewriteSuffix() {
        if (suffixGroups == null)
            return;
        if (endingCount == 1 && part.isBenzene()) {
            String sn = suffixGroup(0).getSuffixName(false);
            if (sn.equals("amine"))
                retainedNameAndSuffix = "aniline";
            else if (sn.equals("aminium"))
                retainedNameAndSuffix = "anilinium";
            else if (sn.equals("aminide"))
                retainedNameAndSuffix = "anilinide";
        }
    }

    /**
     * apply retained names, rewrite chain substituents,
     * remove indirect substituents and name some as suffixes.
     */
    private void rewriteSubstituents() {
        // Anisole applies only to benzene with no suffix group, no ending and a single methoxy
        // substituent; printPrefix then writes this name alone.
        if (suffixGroups == null && ending == null && part.isBenzene()
                && substituents != null && substituents.size() == 1
                && ((Substituent) substituents.get(0)).getName().equals(
                        "methoxy"))
            fullRetainedName = "anisole";

        // Order matters: chain oxo groups become "oyl" endings first, then substituents described
        // by others are dropped, then radical substituents become suffixes; an emptied list is
        // finally set to null.
        rewriteChainSubstituents();
        removeIndirectSubstituents();

        findSubstituentsNamedAsSuffixes();

        if (substituents != null && substituents.size() == 0)
            substituents = null;
    }

    /**
     * An oxo substituent on the root of the suffix group
     * turns into an "oyl" ending.
     */
    private void rewriteChainSubstituents() {
        // Applies only to a chain with suffix groups at no more than one suffix locant: an oxo
        // substituent on the first suffix group's root is removed, and the ending becomes "oyl"
        // followed by that group's name.
        if (!(part instanceof Chain)) {
            return;
        }
        if (suffixGroups != null
                && (suffixLocants == null || suffixLocants.length <= 1)) {
            Iterator it = substituents.iterator();
            while (it.hasNext()) {
                Substituent s = (Substituent) it.next();
                if (s.part.root != suffixGroup(0).root || s.getName() != "oxo")
                    continue;
                it.remove();
                setEnding("oyl" + suffixGroup(0).getName());
            }
        }
    }

    /**
     * Lets every substituent mark the substituents it describes,
     * then removes the marked ones.
     */
    private void removeIndirectSubstituents() {
        // Marking and removing are separate passes so each part sees the complete list while
        // marking; removal then runs from the end so the indices of entries not yet visited stay
        // valid.
        int i = substituents.size();
        while (--i >= 0) {
            Substituent s = substituent(i);
            s.part.removeSubstituents(substituents);
        }
        i = substituents.size();
        while (--i >= 0) {
            Substituent s = substituent(i);
            if (s.toRemove)
                substituents.remove(i);
        }

    }

    /**
     * Remove substituents on the radical carbon that can be named
     * with an "oyl"-like ending.
     */
    private void findSubstituentsNamedAsSuffixes() {
        // Applies only without suffix groups, to a Chain whose radical is carbon and whose ending
        // is "yl"; ra is the radical's index in the original molecule, compared with each
        // substituent root.
        if (suffixGroups != null)
            return;

        if (ending == "yl" && part instanceof Chain
                && part.radical.getAtno() == 6) {
            int ra = part.originalMolecule.indexOf(part.radical);
            for (int i = substituents.size(); --i >= 0;) {
                Substituent s = substituent(i);
                if (s.root != ra)
                    continue;
                String sn = s.getName();
                String suffix = null;
                if (sn.equals("oxo"))
                    suffix = "oyl";
                else if (sn.equals("sulfanylidene"))
                    suffix = "thioyl";
                else if (sn.equals("imino"))
                    suffix = "imidoyl";
                else if (sn.equals("hydrazinylidene"))
                    suffix = "hydrazonoyl";
                else if (sn.equals("selanylidene"))
                    suffix = "selenoyl";
                else if (sn.equals("telluranylidene"))
                    suffix = "telluroyl";
                // The matching substituent is removed and its suffix replaces the ending with no
                // locant, so "yl" plus an oxo on the radical carbon gives "oyl". Walking from the
                // end, a later match at a lower index overwrites an earlier one.
                if (suffix != null) {
                    substituents.remove(i);
                    ending = suffix;
                    omitSuffixLocant = true;
                }
            }
        }
    }

    /**
     * Sets the ending from the main suffix group,
     * cutting the "carbo" prefix if possible.
     */
    void registerSuffix() {
        // Only the first suffix group's name is used; all suffix groups share its juniority.
        String ending = suffixGroup(0).getSuffixName();

        // When "carbo" can be dropped, the suffix is rewritten. "carbothialdehyde" becomes
        // substring(5, length - 6) = "thial", and "carbonitrile" becomes "nitrile" by the generic
        // rule. "carbonyl chloride" becomes 'o' plus "yl chloride" = "oyl chloride".
        if (canRemoveCarboFromSuffix()) {
            // + ethane -> + ethoic acid
            if (ending == "carboxylic acid")
                ending = "oic acid";
            else if (ending == "carboxylic acidium")
                ending = "oic acidium";
            else if (ending == "carboxylate")
                ending = "oate";
            else if (ending == "carbaldehyde")
                ending = "al";
            else if (ending == "carbothialdehyde"
                    || ending == "carboselenaldehyde"
                    || ending == "carbotelluraldehyde")
                ending = ending.substring(5, ending.length() - 6);
            else if (ending == "carboximidic acid")
                ending = "imidic acid";
            else if (ending == "carbohydrazonic acid")
                ending = "hydrazonic acid";
            else if (ending == "carboperoxoic acid")
                ending = "peroxoic acid";
            else if (ending == "carbothioic S-acid")
                ending = "thioic S-acid";
            else if (ending == "carbothioic O-acid")
                ending = "thioic O-acid";
            else if (ending == "carboselenothioic S-acid")
                ending = "selenothioic S-acid";
            else if (ending == "carbodithioic acid")
                ending = "dithioic acid";
            else if (ending == "carboimidothioic acid")
                ending = "imidothioic acid";

            else if (ending == "carboxamide")
                ending = "amide";
            else if (ending == "carboxamidium")
                ending = "amidium";
            else if (ending == "carboxamidylium")
                ending = "amidylium";
            else if (ending == "carboximidamide")
                ending = "imidamide";
            else if (ending.startsWith("carbo")
                    && (ending.endsWith("acid") || ending.endsWith("amide")
                            || ending.endsWith("hydrazide")
                            || ending.endsWith("oate")
                            || ending.startsWith("carbonitril")
                    ))
                ending = ending.substring(5);
            else if (ending.startsWith("carbonyl") && ending.endsWith("ide"))
                ending = 'o' + ending.substring(6);
        }

        // The -1 also clears endingLocant and resets the part's prefix name.
        setEnding(-1, ending);
    }

    /**
     * true for a chain containing carbon with at most two suffix groups
     */
    private boolean canRemoveCarboFromSuffix() {
        // Requires at most two suffix groups and a Chain; one carbon atom anywhere in the original
        // chain is enough.
        if (endingCount > 2 || !(part instanceof Chain))
            return false;
        MolAtom chain[] = ((Chain) part).originalChain;
        int i = chain.length;
        while (--i >= 0)
            if (chain[i].getAtno() == 6)
                return true;
        return false;
    }

    /**
     * ex tri-N-methyl
     */
    private void addSuffixPrefix() {
        // Without group data or a suffix prefix on it, suffixPrefix keeps its previous value; a
        // single suffix group uses the prefix unchanged.
        String sp = suffixGroup(0).group == null ? null
                : suffixGroup(0).group.suffixPrefix;
        if (sp == null)
            return;
        if (endingCount == 1) {
            suffixPrefix = sp;
            return;
        }
        /* tri-N-methyl */
        String n = null;
        // With several groups a leading "N-" is split off so the N locants can be listed. For
        // three groups and "N-methyl", the text is "N" plus Util.primes(0), (1) and (2), joined by
        // commas. A dash, Chem.diMultiplier(3) and "methyl" follow.
        if (sp.startsWith("N-")) {
            n = "N";
            sp = sp.substring(2);
        }
        StringBuffer buf = new StringBuffer();
        if (n != null) {
            for (int i = 0; i < endingCount; ++i) {
                if (i > 0)
                    buf.append(',');
                buf.append(n).append(Util.primes(i));
            }
            buf.append('-');
        }
        buf.append(Chem.diMultiplier(endingCount)).append(sp);
        suffixPrefix = buf.toString();
    }

    /**
     * Sorts the locants of equally named substituents.
     */
    void sortMultipleSubstituents(int[] sl) {
        // The names come back sorted and parallel to sl, so each run of equal names marks a slice
        // of sl that is sorted ascending. Names chloro, methyl, methyl with sl 5, 4, 2 give 5, 2,
        // 4.
        List sname = getSubstituents();
        int i = 0;
        while (i < sname.size()) {
            String name = (String) sname.get(i);
            int i0 = i;
            do {
                ++i;
            } while (i < sname.size() && name.equals(sname.get(i)));
            Arrays.sort(sl, i0, i);
        }
    }

    /**
     * Compares without prime arrays.
     */
    int compare(int[] sl, int[] sl2) {
        return compare(sl, null, sl2, null);
    }

    /**
     * @return less than zero if s1 < s2,
     * zero, if s1 = s2, and positive number in the other case
     */
    int compare(int[] sl, int[] prims, int[] sl2, int[] prims2) {

        // Rules are tried in a fixed order and the first non-zero difference decides; negative
        // means the first numbering wins. Options.minimizeSaturatedAtomsFirst moves the saturation
        // rules from last to first.
        if (saturatedAtoms == null) {
            saturatedAtoms = Util.flatten(saturatedAtomGroups);
        }

        // Locants of the saturated atoms under both numberings, used by the indicated hydrogen and
        // saturation rules.
        int[] satlocants0 = Util.locants(sl, prims, saturatedAtoms);
        int[] satlocants = Util.locants(sl2, prims2, saturatedAtoms);

        if (Options.minimizeSaturatedAtomsFirst) {
            int i = compareIndicatedHydrogen(satlocants0, satlocants);
            if (i != 0)
                return i;
        }

        // The ending atom's locant is compared right after the optional saturation rule, so it
        // outranks suffixes, bonds and substituents.
        int i = compareRadicalLocants(sl, prims, sl2, prims2);
        if (i != 0) {
            return i;
        }

        /* lowest locants for cumulative suffixes */
        if (!suffixes.isEmpty()) {
            // Each cumulative suffix, in insertion order, is compared by locant; the first one
            // that differs decides.
            Iterator iter = suffixes.iterator();
            while (iter.hasNext()) {
                Suffix sf = (Suffix) iter.next();
                int j = getLocant(sl, prims, sf.atom)
                        - getLocant(sl2, prims2, sf.atom);
                if (j != 0) {
                    return j;
                }
            }
        }

        i = compareSuffixLocants(sl, prims, sl2, prims2);
        if (i != 0)
            return i;

        // Slot 0 of each array holds minus the count of non-consecutive bonds. With posix[0] = -1
        // and posix2[0] = 0 the result is 1, so the first numbering ranks after the second. Fewer
        // non-consecutive bonds therefore win before the locant sets are compared.
        long[] posix = getPositions(sl, prims);
        long[] posix2 = getPositions(sl2, prims2);

        i = (int)(-posix[0] + posix2[0]);
        if (i != 0)
            return i;

        i = Util.setComparison(posix, posix2);
        if (i != 0)
            return i;

        // Double bonds alone are compared next, so they get the lower locants when all multiple
        // bonds tie.
        i = Util.setComparison(getPositions2(sl, prims),
                getPositions2(sl2, prims2));
        if (i != 0)
            return i;

        if (Options.minimizeSaturatedAtomsFirst) {
            i = Util.setComparison(satlocants0, satlocants);
            if (i != 0)
                return i;
            if (prims != null) {
                int[] sap1 = Util.apply(prims, saturatedAtoms);
                int[] sap2 = Util.apply(prims2, saturatedAtoms);
                i = Util.setComparison(sap1, sap2);
                if (i != 0)
                    return i;
            }
        }

        /* substituents numbering */
        getSubstituents();
        if (substituents != null) {
            // Substituent root locants are compared three ways: with Util.orderedComparison, with
            // Util.pointToPointComparison after sortMultipleSubstituents, and alphabetically on
            // the extra locants in that order.
            int[] sap = Substituent.getSortedRoots(substituents);
            int[] sap1 = Util.locants(sl, prims, sap);
            int[] sap2 = Util.locants(sl2, prims2, sap);
            i = Util.orderedComparison(sap1, sap2);
            if (i != 0)
                return i;

            sortMultipleSubstituents(sap1);
            sortMultipleSubstituents(sap2);

            i = Util.pointToPointComparison(sap1, sap2);
            if (i != 0)
                return i;

            /* alphabetical */
            List rsap1 = sortExtraLocants(sap1, sl);
            List rsap2 = sortExtraLocants(sap2, sl2);
            i = Util.alphabeticalPointToPointComparison(rsap1, rsap2);
            if (i != 0)
                return i;
        }

        /* stereo descriptors */
        int[][] asym = getStereoDescriptors(sl, prims);
        int[][] asym2 = getStereoDescriptors(sl2, prims2);
        int[] stereo = asym[0];
        int[] stereo2 = asym2[0];
        int[] ster = asym[1];
        int[] ster2 = asym2[1];
        i = Util.pointToPointComparison(stereo, stereo2);
        if (i != 0)
            return i;
        i = Util.pointToPointComparison(ster, ster2);
        if (i != 0)
            return i;
        /* unsaturation rule */

        if (!Options.minimizeSaturatedAtomsFirst) {
            // Without the option the saturation rules come last: lowest indicated hydrogen, then
            // saturated locant sets, then primes of saturated atoms.
            i = compareIndicatedHydrogen(satlocants0, satlocants);
            if (i != 0)
                return i;
            i = Util.setComparison(satlocants0, satlocants);
            if (i != 0)
                return i;
            if (prims != null) {
                int[] sap1 = Util.apply(prims, saturatedAtoms);
                int[] sap2 = Util.apply(prims2, saturatedAtoms);
                i = Util.setComparison(sap1, sap2);
                if (i != 0)
                    return i;
            }
        }
        return 0;
    }

    private int compareIndicatedHydrogen(int[] satlocants1,
            int[] satlocants2) {
        // Only an odd total of saturated atoms leaves an indicated hydrogen; both arrays are
        // sorted in place and their lowest locants compared. An even total, including none, is a
        // tie.
        if ((saturatedAtoms.length % 2) == 1) {
            Arrays.sort(satlocants1);
            Arrays.sort(satlocants2);
            return satlocants1[0] - satlocants2[0];
        }
        return 0;
    }

    private int compareRadicalLocants(int[] sl, int[] prims, int[] sl2,
            int[] prims2) {
        // Compares the raw numbering of the ending atom without primes; with no ending or no
        // ending locant the rule ties.
        if (ending != null && endingLocant >= 0)
                return sl[endingLocant] - sl2[endingLocant];
        return 0;
    }

    private int compareSuffixLocants(int[] numbering, int[] primes,
            int[] numbering2, int[] primes2) {
        // Needs both suffix groups and their locants; otherwise the rule ties.
        if (suffixGroups != null && suffixLocants != null) {
            int[] sap1 = Util.locants(numbering, primes, suffixLocants);
            int[] sap2 = Util.locants(numbering2, primes2, suffixLocants);
            return Util.setComparison(sap1, sap2);
        }
        return 0;
    }

    /**
     * 3,3-dimethyl exhibits extra locants
     */
    List/*<String>*/sortExtraLocants(int[] sap1, int[] prims) {
        // For each non-negative locant, collects the extra locant text of every substituent whose
        // root maps to that number through prims; entries are null where a substituent has none.
        ArrayList values = new ArrayList();
        for (int i = 0; i < sap1.length; ++i) {
            int loci = sap1[i];
            if (loci < 0)
                continue;
            int num = Util.getNumber(loci);
            for (int j = substituents.size(); --j >= 0;) {
                Substituent s = substituent(j);
                if (s.root < 0 || prims[s.root] != num)
                    continue;
                values.add(s.extraLocant);
            }
        }
        return values;
    }

    /**
     * Produce an ordered list of double bond positions.
     * @param numbering
     * @return ordered positions of bonds
     */
    long[] getPositions2(int[] numbering, int[] primes) {
        return getPositions(bonds2, numbering, primes, false);
    }

    /**
     * Ordered positions of double and triple bonds; the first element
     * counts the bonds with non-consecutive locants negatively.
     */
    long[] getPositions(int[] numbering, int[] primes) {
        return getAllPositions(bonds2, bonds3, numbering, primes);
    }

    /**
     * Fills the hydro and indicated hydrogen lists.
     */
    void analyseSaturatedAtoms(int[] numbering, int[] primes) {
        // Both lists are rebuilt on every call, so repeated printing does not duplicate entries.
        hydro = new IntVector();
        indicated = new IntVector();
        if (saturatedAtomGroups.size() == 0)
            return;
        Iterator it = saturatedAtomGroups.iterator();
        while (it.hasNext()) {
            int[] arr = (int[])it.next();
            int[] loci = Util.locants(numbering, primes, arr);
            Arrays.sort(loci);
            // For a part that takes no hydro prefixes in a molecule that is not fully saturated,
            // all locants of the current group become indicated hydrogens and the loop stops,
            // leaving later groups unused.
            if (part.noHydro()
                    && !SaturationAnalyser.isSaturated(
                            part.originalMolecule)) {
                for (int j = 0; j < loci.length; ++j)
                    addIndicatedHydrogen(loci[j]);
                break;
            }
            // even is 1 for an odd-sized group, whose lowest locant becomes the indicated hydrogen
            // while the rest become hydro prefixes. Locants 1, 2, 3 give hydro 2, 3 and 1H; 4, 5
            // give hydro 4, 5; a single locant 2 gives only 2H.
            int even = arr.length % 2;
            if (loci.length > 1)
                for (int i = even; i < loci.length; ++i)
                    addHydro(loci[i]);
            if (even == 1)
                addIndicatedHydrogen(loci[0]);
        }
    }

    /**
     * Writes stereo descriptors, substituents, hydro prefixes and
     * indicated hydrogens.
     *
     * @return true if a retained name was written.
     */
    boolean printPrefix(int[] numbering, int[] primes, StringBuffer buf) {

        // A full retained name replaces everything else, including substituents and hydro
        // prefixes.
        if (fullRetainedName != null) {
            buf.append(fullRetainedName);
            return true;
        }

        if (suffixPrefix != null) {
            // The start is remembered so appendSuffixLocant can later insert the suffix locants in
            // front of the prefix.
            suffixPrefixStart = buf.length();
            buf.append(suffixPrefix);
        }

        StringBuffer tmp = new StringBuffer();
        /* main suffix might refer for "N" numbering */
        String afx = suffixGroups == null ? null
                : suffixGroup(0).getPrefix();
        if (afx != null)
            tmp.append(afx);

        /* stereo descriptors */
        printStereoDescriptors(numbering, primes, tmp);
        /* substituents */
        printSubstituents(numbering, primes, tmp.toString(), buf);
        // Must precede the reads of hydro and indicated below.
        analyseSaturatedAtoms(numbering, primes);
        if (hydro.size() > 0) {
            Util.appendDash(buf);
            int n = hydro.size();
            // Hydro locants are written only when the molecule is not fully saturated: hydro 1, 2
            // gives "1,2-", then Chem.diMultiplier(2) and "hydro".
            if (!SaturationAnalyser.isSaturated(part.originalMolecule)) {
                int[] loci = hydro.toArray();
                for (int i = 0; i < n; ++i) {
                    if (i > 0)
                        buf.append(',');
                    buf.append(Util.locant(loci[i]));
                }
                buf.append('-');
            }
            buf.append(Chem.diMultiplier(n)).append("hydro");
        }
        // Indicated hydrogens follow the hydro prefixes, each locant followed by H, as in "2H-".
        if (indicated.size() > 0) {
            Util.appendDash(buf);
            int[] loci = indicated.toArray();
            for (int i = 0; i < loci.length; ++i) {
                if (i > 0)
                    buf.append(',');
                buf.append(Util.locant(loci[i])).append('H');
            }
            buf.append('-');
        }
        // A retained name with suffix, like aniline, is written here in place of the parent name,
        // which the return value reports.
        if (retainedNameAndSuffix == null)
            return false;
        buf.append(retainedNameAndSuffix);
        return true;
    }

    /**
     * Collects the stereo descriptors of chiral atoms and cis/trans bonds,
     * sorted by locant.
     * @return int[2][n]: locants and stereo types
     */
    private int[][] getStereoDescriptors(int[] numbering, int[] primes) {
        /* get atom chirality */

        IntVector rloci = new IntVector();
        IntVector rchir = new IntVector();

        // When the SimplePart can omit its locant, every chiral atom gets locant 0, which
        // printStereoDescriptors writes as a bare descriptor.
        boolean omitFirstLocant = part instanceof SimplePart
                && ((SimplePart)part).canOmitLocant();

        for (int i = 0; i < chiralAtoms.size();) {
            int atom = chiralAtoms.get(i++);
            int stereo = chiralAtoms.get(i++);

            final int loc = omitFirstLocant ? 0
                    : getLocant(numbering, primes, atom);
            // insertSorted returns the slot it used, and the type goes into the same slot, keeping
            // rloci and rchir parallel.
            int pos = Util.insertSorted(loc, rloci);
            rchir.add(pos, Chem.chiralStereoConstant(stereo));
        }

        /* get bond chirality */
        boolean singleBond = noBondLocant(false);

        // Only cis/trans bonds are packed, with the lower locant above bit 33 and the stereo code
        // in the low two bits: 2 for constant 64, 3 otherwise. Code 2 is recorded as type 0 and
        // code 3 as type 1. A single unlocated bond gets locant 0.
        final long[] bonds = getPositions(bonds2, numbering, primes, true);
        for (int i = 0; i < bonds.length; ++i) {
            long bond = bonds[i];
            int loc = singleBond ? 0 : (int)(bond >> 33);
            int stereo = (int)bond & 3;
            if (stereo != 0) {
                final int pos = Util.insertSorted(loc, rloci);
                rchir.add(pos, stereo == 2 ? 0 : 1);
            }
        }

        return new int[][] {
                rloci.toArray(), rchir.toArray()};
    }

    /**
     * Write stereo descriptors like (2E,4R)-
     */
    void printStereoDescriptors(int[] numbering, int[] primes, StringBuffer buf) {
        int[][] asym = getStereoDescriptors(numbering, primes);
        int[] stereoLocants = asym[0];
        int[] stereoTypes = asym[1];

        /* print */
        for (int i = 0; i < stereoLocants.length; ++i) {
            // Locants 2 and 4 print as "(2", a descriptor, ",4", a descriptor and ")-". A zero
            // locant prints the descriptor alone, and an empty list prints nothing.
            if (i == 0)
                buf.append('(');
            if (stereoLocants[i] != 0)
                buf.append(Util.locant(stereoLocants[i]));
            buf.append(Chem.stereoDescriptorString(stereoTypes[i]));
            if (i == stereoLocants.length - 1)
                buf.append(")-");
            else
                buf.append(',');
        }
    }

    /**
     * Writes the substituent prefixes with locants.
     * @param numbering
     */
    void printSubstituents(int[] numbering, StringBuffer buf) {
        printSubstituents(numbering, null, null, buf);
    }

    /**
     * @param prims if not null, use numbering, and compare primes too
     * @param suffix written before the first substituent not separated
     * by a space
     */
    void printSubstituents(int[] numbering, int[] prims, String suffix,
            StringBuffer buf) {
        // bw counts distinct negative roots to make N labels with increasing primes, and j
        // remembers the last such root. lastJammed alternates parentheses for unlabeled unlocated
        // substituents. id walks the sorted substituents in step with the names. lastParen marks
        // the first index that needs no leading dash.
        int bw = -1;
        boolean lastJammed = false;
        int id = 0;
        int lastParen = 0;
        int j = 0;
        int n;
        String sname;
        for (ListIterator itn = getSubstituents().listIterator(); itn
                .hasNext();) {
            // jam is the first substituent of the run of equal names; the inner loop extends the
            // run while both the name and the detached flag match.
            int jam = id;
            sname = (String)itn.next();
            IntVector slocants = null;
            List extra = new ArrayList();
            extra.add(substituent(id).extraLocant);
            while (itn.hasNext()) {
                if (!((String)itn.next()).equals(sname)
                        || substituent(jam).isDetached() != substituent(id + 1)
                                .isDetached()) {
                    // The differing name is pushed back so the outer loop reads it next.
                    itn.previous();
                    break;
                }
                ++id;
                // In a run whose first member has no root, only id advances and no locants are
                // gathered.
                if (!substituent(jam).hasRoot)
                    continue;
                // The first member's locant is added only when a second member exists, so a lone
                // substituent leaves slocants null and takes the single-locant branch below.
                if (slocants == null) {
                    n = getLocant(numbering, prims, substituent(id - 1).root);
                    if (n != 0) {
                        slocants = new IntVector();
                        slocants.add(n);
                    }
                }
                n = getLocant(numbering, prims, substituent(id).root);
                if (n == 0)
                    continue;
                // extra stays parallel to the sorted locants because each entry is inserted at the
                // same position.
                int pos = Util.insertSorted(n, slocants);
                if (extra != null)
                    extra.add(pos, substituent(id).extraLocant);
            }
            boolean toParen = false;
            boolean space = false;
            int k0 = buf.length(); /* insertion point of the suffix */
            if (slocants == null) {
                if (!substituent(jam).hasRoot) {
                    if (extra == null || extra.get(0) == null) {
                        /* cf 3-ethylidene */
                        if (jam >= lastParen) {
                            toParen = lastJammed;
                            lastJammed = !lastJammed;
                        }
                    } else {
                        /* use extra labels */
                        for (int z = 0; z < id - jam + 1; ++z) {
                            String label = substituent(z + jam).extraLocant;
                            if (label == null)
                                continue;
                            if (label == " ")
                                space = true;
                            else {
                                if (z > 0)
                                    buf.append(',');
                                else if (jam > lastParen)
                                    buf.append('-');
                                buf.append(label);
                            }
                        }
                        if (!space)
                            buf.append('-');
                    }
                } else if ((n = substituent(id).root) >= 0) {
                    // A single located substituent writes its locant, a dash and any extra locant
                    // text; without numbering nothing is written.
                    if (numbering != null) {
                        if (id > lastParen)
                            buf.append('-');
                        buf.append(Util.locant(getLocant(numbering, prims, n)))
                                .append('-');
                        if (extra != null && extra.get(0) != null) {
                            if (extra.get(0) == " ")
                                space = true;
                            else
                                buf.append(extra.get(0)).append('-');
                        }
                    }
                } else {
                    // A negative root is a group locant. When Util.groupLocantString gives none,
                    // an N label is built with a prime count that grows for each new distinct
                    // root: roots -5, -5, -7 give Util.primes(0) twice, then Util.primes(1).
                    String lab = Util.groupLocantString(n);
                    if (lab == null) {
                        if (n != j) {
                            j = n;
                            ++bw;
                        }
                        lab = "N" + Util.primes(bw);
                    }
                    if (lab == " ")
                        space = true;
                    else {
                        if (jam > lastParen)
                            buf.append('-');
                        buf.append(lab).append('-');
                    }
                }
            } else {
                // Several locants are joined by commas. Negative ones are written as group or N
                // labels, and each positive one is followed by its extra locant after a dash;
                // locants 2 and 3 give "2,3-".
                if (jam > lastParen)
                    buf.append('-');
                for (int z = 0; z < slocants.size(); ++z) {
                    if (z > 0)
                        buf.append(',');
                    n = slocants.get(z);
                    if (n < 0) {
                        String lab = Util.groupLocantString(n);
                        if (lab != null)
                            buf.append(lab);
                        else {
                            if (n != j) {
                                j = n;
                                ++bw;
                            }
                            buf.append('N').append(Util.primes(bw));
                        }
                    } else {
                        buf.append(Util.locant(n));
                        if (extra != null && extra.get(z) != null) {
                            if (extra.get(z) == " ")
                                space = true;
                            else
                                buf.append('-').append(extra.get(z));
                        }
                    }
                }
                buf.append('-');
            }

            // The pending text is inserted at k0, the start of this run's output, for the first
            // run that is not space-separated, and is then used up.
            if (suffix != null && !space) {
                buf.insert(k0, suffix);
                suffix = null;
            }
            n = id - jam + 1;

            // A bracketed name gets Chem.complexMultiplier, tert-butyl gets Chem.diMultiplier and
            // a dash, and names that need parentheses get the complex multiplier and are
            // parenthesized. Any other name gets Chem.diMultiplier. The first and last cases
            // cancel a pending parenthesis.
            if (n > 1) {
                if (hasParentheses(sname)) {
                    buf.append(Chem.complexMultiplier(n));
                    toParen = false;
                } else if (sname == "tert-butyl") {
                    buf.append(Chem.diMultiplier(n)).append('-');
                } else if (needsParentheses(sname)) {
                    buf.append(Chem.complexMultiplier(n));
                    sname = Util.parenthesize(sname);
                } else {
                    buf.append(Chem.diMultiplier(n));
                    toParen = false;
                }
            } else if (toParen && !hasParentheses(sname)) {
                buf.append('(');
            } else {
                toParen = false;
            }
            buf.append(sname);
            if (toParen) {
                buf.append(')');
            } else if (space) {
                buf.append(' ');
                // A space-separated name moves lastParen past it, so the next run starts without a
                // dash.
                lastParen = id + 1;
            }
            ++id;
        }
        // If every run was space-separated or there were none, the pending text goes at the end.
        if (suffix != null) {
            buf.append(suffix);
        }
    }

    /**
     * Looks up a location from the location list
     * (eg, primes for Spiros)
     * @param numbering can be null: no locants at all.
     */
    private static int getLocant(int[] numbering, int[] prims,
            int att) {
        // Negative indices are group locants and pass through unchanged, and a null numbering
        // means no locants and yields 0. With prims, the entry is decoded by
        // GeneralSpiroNamer.decode2 and combined with the number by Util.locant.
        if (att < 0)
            return att;
        if (numbering == null)
            return 0;
        int pos = prims == null ? 0 : GeneralSpiroNamer.decode2(
                prims[att]);
        return Util.locant(numbering[att], pos);
    }

    boolean hasParentheses(String sname) {
        // A name starting with ( or [ is already bracketed; an empty name makes charAt throw
        // StringIndexOutOfBoundsException.
        char ch = sname.charAt(0);
        return ch == '(' || ch == '[';
    }

    boolean needsParentheses(String sname) {
        // Names starting with "dec" or containing a dash are parenthesized when printSubstituents
        // multiplies them.
        if (sname.startsWith("dec"))
            return true;
        if (sname.indexOf('-') != -1)
            return true;
        return false;
    }

    /**
     * Packs the ordered locant pair of a bond and its stereo flag
     * into one sortable long. If last is given, its first element is
     * decreased for non-consecutive locants.
     */
    static long position(int first, int next, int[] nonull,
            int[] primes, long[] last, int stereo) {
        int a, b;
        // Without numbering both locants are 0, so such positions differ only in stereo.
        if (nonull != null) {
            a = getLocant(nonull, primes, first);
            b = getLocant(nonull, primes, next);
        } else {
            a = 0;
            b = 0;
        }
        // The lower locant always takes the high bits, so a bond given as 3-2 packs like 2-3.
        if (b < a) {
            int tmp = a;
            a = b;
            b = tmp;
        }
        // With last, each non-consecutive bond lowers last[0] by one.
        if (last != null && !consecutive(a, b))
            last[0] -= 1;
        // Stereo 64 is stored as code 2 and any other non-zero value as 3.
        if (stereo != 0)
            stereo = stereo == 64 ? 2 : 3;
        // a is shifted left by 33, b is masked to 31 bits and shifted by 2, and stereo fills bits
        // 0-1. For a = 2, b = 3 and no stereo this is 17179869184 + 12 = 17179869196, so sorting
        // orders by a, then b, then stereo.
        long out =((long)a <<33)|(((long)b&0x7FFFFFFF)<<2)|stereo;
       return out;
    }

    /**
     * Stereo of the bond in the original molecule, 0 if there is no such bond.
     */
    static int getBondStereo(MolBond bond) {
        // The bond's atoms are mapped back to the original molecule and the stereo of the bond
        // between them is read there; if they are not bonded there the result is 0.
        MolAtom a1 = SubmoleculeBuilder.originalAtom(bond.getAtom1());
        MolAtom a2 = SubmoleculeBuilder.originalAtom(bond.getAtom2());
        MolBond b = a1.getEdgeTo(a2);
        return b == null ? 0 : Canonicalizer.getStereo(b);
    }

    /**
     * @param stereoOnly true to collect only cis/trans stereo positions
     */
    long[] getPositions(IntVector bonds, int[] numbering, int[] primes,
            boolean stereoOnly) {
        // Bonds are read as atom pairs, and each edge is looked up in the part's original molecule
        // to get its stereo.
        int n = bonds.size() / 2;
        LongVector positions = new LongVector();
        for (int i = 0; i < n; ++i) {
            int att1 = bonds.get(i * 2);
            int att2 = bonds.get(i * 2 + 1);
            Molecule mol = part.originalMolecule;
            Object bond = mol.getAtom(att1).getEdgeTo(mol.getAtom(att2));
            int stereo = bond == null ? 0 : getBondStereo((MolBond)bond);
            // In stereo mode only cis/trans bonds are kept.
            if (stereoOnly && !cisOrTrans(stereo))
                continue;
            long quad = position(att1, att2, numbering, primes, null,
                    stereo);
            positions.add(quad);
        }

        /* add stereo of the root, substituent and suffix group bonds */
        if (stereoOnly && !rootBondDescribedInParent && cisOrTrans(rootBondStereo)) {
            final int rootIndex = part.getRadicalIndex();
            positions.add(position(rootIndex, rootIndex, numbering, primes,
                    null, rootBondStereo));
        }
        if (stereoOnly && substituents != null) {
            Iterator it = substituents.iterator();
            while (it.hasNext()) {
                Substituent s = (Substituent)it.next();
                int stw = s.part.getParentRootBondStereo();
                if (!cisOrTrans(stw))
                    continue;
                positions.add(position(s.root, s.root, numbering, primes,
                        null, stw));
            }
        }
        if (stereoOnly && suffixGroups != null) {
            int it = suffixGroups.size();
            while (--it >= 0) {
                int stw = suffixGroup(it).getParentRootBondStereo();
                if (!cisOrTrans(stw))
                    continue;
                // Suffix group it is placed at suffixLocants[it], so a locant is needed for each
                // suffix group index whenever one of them has cis/trans stereo.
                positions.add(position(suffixLocants[it],
                        suffixLocants[it], numbering, primes,
                        null, stw));
            }
        }
        long[] arr = positions.toArray();
        // Sorting puts descriptors and bond locants in ascending locant order.
        Arrays.sort(arr);
        return arr;
    }

    /**
     * @param stereo bond stereo constant
     */
    static boolean cisOrTrans(int stereo) {
        return stereo == 64 || stereo == 32;
    }

    /**
     * Positions of the bonds in both lists, sorted.
     * The first element counts the non-consecutive bond locants negatively.
     */
    static long[] getAllPositions(IntVector bonds, IntVector bonds3,
            int[] numbering, int[] primes) {
        // Slot 0 is a counter starting at 0, and each position call subtracts one from it for a
        // non-consecutive bond. A double bond 1-2 and a triple bond 4-6 give a counter of -1 plus
        // two packed positions.
        int n = (bonds.size() + bonds3.size()) / 2;
        long[] positions = new long[1 + n];
        int n2 = 1;
        for (int i = bonds.size(); i > 0;) {
            // Pairs are read from the end, but position orders the two locants itself.
            int att1 = bonds.get(--i);
            int att2 = bonds.get(--i);
            positions[n2++] = position(att1, att2, numbering, primes,
                    positions, 0);
        }
        for (int i = bonds3.size(); i > 0;) {
            int att1 = bonds3.get(--i);
            int att2 = bonds3.get(--i);
            positions[n2++] = position(att1, att2, numbering, primes,
                    positions, 0);
        }
        // After sorting, the counter stays first while all packed positions are non-negative, as
        // compare expects.
        Arrays.sort(positions);
        return positions;
    }

    /**
     * @param positions atom pairs of the bonds
     * @return bond locant strings in order
     */
    String[] orderBonds(IntVector positions, int[] locants, int[] primes) {
        // Each sorted position is unpacked: the high bits give the first locant, and the 31-bit
        // second field is sign-restored, so values from 0x40000000 up are read as negative.
        long[] lap = getPositions(positions, locants, primes, false);
        int n = lap.length;
        String[] bws = new String[n];
        for (int i = 0; i < n; ++i) {
            long lobo = lap[i];
            int first = (int)(lobo >> 33);
            int next = (int)((lobo >> 2) & 0x7FFFFFFF);
            if (next >= 0x40000000) /* restore negative values */
                next -= 0x80000000;
            bws[i] = bondString(first, next);
        }
        return bws;
    }

    /**
     * Bond locant, with the second locant in parentheses
     * if they are not consecutive.
     */
    String bondString(int first, int next) {
        // The number and prime parts of each locant are written separately; consecutive locants
        // print only the first, otherwise the second follows in parentheses.
        int f1 = Util.getNumber(first);
        int n1 = Util.getNumber(next);
        int f2 = Util.getPrime(first);
        int n2 = Util.getPrime(next);
        String name1 = Integer.toString(f1);
        if (f2 > 0)
            name1 += Util.primes(f2);
        String name2 = Integer.toString(n1);
        if (n2 > 0)
            name2 += Util.primes(n2);
        return consecutive(first, next) ? name1 : name1+"(" + name2+")";
    }

    static boolean consecutive(int first, int next) {
        // next must be one higher with the same prime.
        return Util.getNumber(next)
           == Util.getNumber(first) + 1
           && Util.getPrime(first) == Util.getPrime(next);
    }

    /**
     * true when the single multiple bond needs no locant.
     *
     * @param suffixed there will be a suffix after the bonds (pyridin-4-ol)
     */
    private boolean noBondLocant(boolean suffixed) {
        // Requires exactly one multiple bond and no cumulative suffix. Since && binds tighter than
        // ||, the molecule must then either have one bond, or have no ending, no suffix group, no
        // following suffix, omittable locants and a Monocycle part.
        return (bonds2.size() + bonds3.size()) / 2 == 1
            && suffixes.isEmpty()
            && (part.originalMolecule.getBondCount() == 1 || ending == null
                && suffixGroups == null
                && !suffixed
                && canOmitLocants
                && part instanceof Monocycle);
    }

    /**
     * Write bond and cumulative chain suffixes.
     */
    void printSuffix(int[] numbering, int[] primes, boolean atEnd,
            boolean suffixed, StringBuffer out) {
        // The single bond needs no locant: a trailing "hydrazine" (9 characters) becomes "diaz"
        // before "ene" or "yne", and the ending is written with atEnd false.
        if (noBondLocant(suffixed)) {
            if (out.toString().endsWith("hydrazine")) {
                out.delete(out.length() - 9, out.length());
                out.append("diaz");
            }
            out.append(bonds2.size() > 0 ? "ene" : "yne");
            printEnding(numbering, primes, false, suffixed, out);
            return;
        }
        // bonds2.size() > 2 means more than one double bond, since each bond takes two entries. In
        // mid-name an 'a' is added then, or when there are several triple bonds and no double
        // bonds.
        if (!atEnd && (bonds2.size() > 2
                || bonds2.size() == 0 && bonds3.size() > 2))
            out.append('a');

        // cadd marks where the bond text starts. With both bond kinds the double bonds end in "en"
        // so the triple bonds follow, as in "-locants-en-locants-yne".
        int cadd = out.length();
        int n = bonds2.size() / 2;
        if (n > 0) {
            out.append('-');
            String[] bws = orderBonds(bonds2, numbering, primes);
            for (int i = 0; i < n; ++i) {
                out.append(bws[i]);
                if (i + 1 < n)
                    out.append(',');
            }
            out.append('-').append(Chem.diMultiplier(n));
            if (bonds3.size() == 0)
                out.append("ene");
            else
                out.append("en");

        }
        n = bonds3.size() / 2;
        if (n > 0) {
            out.append('-');
            String[] bws = orderBonds(bonds3, numbering, primes);
            for (int i = 0; i < n; ++i) {
                out.append(bws[i]);
                if (i + 1 < n)
                    out.append(',');
            }
            out.append('-').append(Chem.diMultiplier(n)).append("yne");
        }
        if (atEnd && Util.startsWithVowel(out, cadd))
            out.deleteCharAt(cadd - 2);

        // Cumulative suffixes come after the bond text and before the ending.
        printSuffixes(numbering, primes, out);
        printEnding(numbering, primes, true, suffixed, out);
    }

    /**
     * Write cumulative suffixes like ium, ylium and ide.
     */
    void printSuffixes(final int[] numbering, final int[] primes,
            StringBuffer buf) {
        if (suffixes.isEmpty())
            return;

        // Locants are written unless the SimplePart can omit them for the argument -2.
        boolean hasLocants = !(part instanceof SimplePart
            && ((SimplePart)part).canOmitLocant(-2));
        if (suffixes.size() > 1)
            Collections.sort(suffixes, new Comparator() {
                public int compare(Object o1, Object o2) {
                    final Suffix sf = (Suffix)o1;
                    final Suffix sf2 = (Suffix)o2;
                    int result = rank(sf.suffix) - rank(sf2.suffix);
                    if (result != 0) {
                        return result;
                    }
                    final int i1;
                    final int i2;
                    if (primes == null) {
                        i1 = numbering[sf.atom];
                        i2 = numbering[sf2.atom];
                    } else {
                        i1 = Util.locant(numbering[sf.atom],
                            primes[sf.atom]);
                        i2 = Util.locant(numbering[sf2.atom],
                            primes[sf2.atom]);
                    }
                    return i1 - i2;
                }

                /** smaller rank = higher precedence */
                private int rank(String s) {
                    if (s == "ium") {
                        return 1;
                    } else if (s == "ylium") {
                        return 2;
                    } else if (s == "ide") {
                        return 3;
                    } else if (s == "uide") {
                        return 3;
                    }
                    // Any other suffix text throws an Error.
                    throw new Error();
                }
            });
        // After sorting, equal suffixes are adjacent and are joined into one term with
        // comma-separated locants.
        ListIterator it = suffixes.listIterator();
        while (it.hasNext()) {
            Suffix sf = (Suffix)it.next();
            String name = sf.suffix;
            int i;

            String loc = null;
            if (hasLocants) {
                i = getLocant(numbering, primes, sf.atom);
                loc = Util.locant(i);
            }
            /* join cumulative suffixes, counting repetitions */
            int j = 1; /* pluralize */
            while (it.hasNext()) {
                sf = (Suffix)it.next();
                if (sf.suffix != name) {
                    it.previous();
                    break;
                }
                ++j;
                if (hasLocants) {
                    i = getLocant(numbering, primes, sf.atom);
                    loc = loc + ',' + Util.locant(i);
                }
            }
            // Several ylium use the complex multiplier with parentheses; the rest use
            // Chem.diMultiplier.
            String post = j > 1 && name == "ylium"
                    ? Chem.complexMultiplier(j) + '(' + name + ')'
                    : Chem.diMultiplier(j) + name;

            // Without locants, for a part eligible for an alkyl name and ending in "ane", a suffix
            // starting with "yl" first removes the last two letters. Then any suffix starting with
            // a vowel removes a trailing vowel from the name.
            if (loc == null && canGiveAlkylName()
                    && buf.toString().endsWith("ane") && post.startsWith("yl")) {
                buf.delete(buf.length() - 2, buf.length());
            }
            if (Util.isVowel(post.charAt(0)))
                Util.removeTrailingVowel(buf);
            if (loc != null)
                buf.append('-').append(loc).append('-');
            buf.append(post);
        }
    }

    /**
     * true for parts without hetero atoms and for single
     * silicon, germanium, tin or lead atoms.
     */
    private boolean canGiveAlkylName() {
        // Without hetero atoms any size qualifies; with them, only a single atom of the listed
        // elements.
        if (!HeteroAnalyser.hasHeteroAtoms(part.originalMolecule))
            return true;
        if (part.originalMolecule.getAtomCount() > 1)
            return false;
        int atno = part.originalMolecule.getAtom(0).getAtno();
        return atno == 14 /** +silyl */
             || atno == 32 /** +germyl */
             || atno == 50 /** +stannyl */
             || atno == 82 /** +plumbyl */
                ;
    }

    /**
     * Put the ending to the part name, with locants if needed.
     */
    void printEnding(int[] numbering, int[] primes, boolean atEnd,
            boolean suffixed, StringBuffer buf) {
        // A null ending or the single space set by noPrintedEnding writes nothing.
        if (ending == null || ending == " ")
            return;
        // The benzene, amine and methane forms may write the whole ending themselves.
        if (writeSpecialEndings(buf))
            return;

        String end = getMultipliedEnding();
        // Endings without a locant are joined directly, removing a trailing vowel when needed.
        if (omitSuffixLocant(suffixed, numbering)) {
            Util.appendRemovingVowel(end, buf);
            return;
        }

        // The locant is skipped only for a Chain or Monocycle with no following suffix, no
        // saturation or bonds at the end, locant 1 not forced by printLocantOne, and the ending at
        // locant 1.
        if (!(part instanceof Chain || part instanceof Monocycle)
            || suffixed
            || atEnd && (!saturatedAtomGroups.isEmpty() || !hasNoBonds())
            || printLocantOne() || !locantOne(numbering)) {
            // Vowel elision before the locant: "propane" with "ol" drops its e, giving
            // "propan-1-ol" once the locant and ending follow.
            if (end != ""
                    && Util.isVowel(end.charAt(0))
                    && Util.isVowel(buf.charAt(buf.length() - 1))) {
                buf.deleteCharAt(buf.length() - 1);
            }
            appendSuffixLocant(numbering, primes, buf);
        } else if (hasNoBonds() && ending.startsWith("yl")) {
            // Otherwise an unlocated "yl" ending on a part without multiple bonds cuts three
            // characters: "ethane" becomes "eth", then "ethyl".
            buf.delete(buf.length() - 3, buf.length());
        }
        Util.appendRemovingVowel(end, buf);
    }

    /**
     * true when locant 1 of the ending is written
     */
    private boolean printLocantOne() {
        // The checks run in order. Cumulative suffixes force locant 1, while a complex part with
        // an empty ending or any "yl" ending omits it. Options.strictLocants then forces it, and
        // chains of up to two atoms and benzene omit it.
        if (!suffixes.isEmpty())
            return true;
        if (part.complex() && ending == "")
            return false;
        if (ending.startsWith("yl"))
            return false;
        if (Options.strictLocants)
            return true;
        if (part instanceof Chain) {
            /* eth(yl,ol,oic acid) */
            if (((Chain)part).chain.length <= 2)
                return false;
        }
        if (part.isBenzene())
            return false;
        return true;
    }

    private boolean locantOne(int[] numbering) {
        // With no suffix locants the ending atom decides, and a null numbering counts as locant 1;
        // otherwise exactly one suffix locant must be numbered 1.
        if (suffixLocants == null)
            return numbering == null || numbering[endingLocant] == 1;
        return suffixLocants.length == 1
            && numbering[suffixLocants[0]] == 1;
    }

    /**
     * Special endings of benzene, amine and methane.
     * @return true if the ending was written
     */
    private boolean writeSpecialEndings(StringBuffer buf) {
        // Works on the text written so far: "benzene" with "yl" gives "phenyl", and with "ol" at
        // no more than one suffix locant gives "phenol".
        String name = buf.toString();
        Part part2 = part;
        if (name.endsWith("benzene")) {
            if (ending.startsWith("yl") || ending.equals("ol")
                    && (suffixLocants == null || suffixLocants.length == 1)) {
                buf.delete(buf.length() - 7, buf.length());
                buf.append("phen");
                Util.appendRemovingVowel(getMultipliedEnding(), buf);
                return true;
            }
            // For a single benzene suffix group, the last three letters are cut and the ending
            // field itself is rewritten. "carboxylic acid" gives "benzoic acid", "carbaldehyde"
            // gives "benzaldehyde", and "carbonitrile" gives "o" plus "nitrile" = "benzonitrile".
            if ((ending == "carboxylic acid"
                 || ending == "carboxylate"
                 || ending == "carboxamide"
                 || ending == "carboxamidium"
                 || ending.startsWith("carbonitril")
                 || ending == "carbohydrazide"
                 || ending == "carbaldehyde")
                 && endingCount == 1
                     ) {
                buf.delete(buf.length() - 3, buf.length());
                if (ending == "carboxylic acid")
                    ending = "oic acid";
                else if (ending == "carboxylate")
                	ending = "oate";
                else if (ending == "carboxamide")
                    ending = "amide";
                else if (ending == "carboxamidium")
                    ending = "amidium";
                else if (ending.startsWith("carbonitril"))
                    ending = "o" + ending.substring(5);
                else if (ending == "carbaldehyde")
                    ending = "aldehyde";
                else
                    ending = "ohydrazide";
                Util.appendRemovingVowel(getMultipliedEnding(), buf);
                return true;
            }
        } else if (name.endsWith("amine") && (ending == "yl"
                || ending == "ylidene")) {
            // An amine with yl or ylidene becomes amino or imino; the ending itself is not
            // appended.
            buf.delete(buf.length() - 5, buf.length());
            buf.append(ending == "yl" ? "amino" : "imino");
            return true;
        }
        // Methane with an "oyl" ending writes "carbon" when its atom has no hydrogens and "form"
        // otherwise, then the ending without its first letter: "oyl" gives "formyl", and "oyl
        // chloride" on a carbon without hydrogens gives "carbonyl chloride".
        if (name.endsWith("methane") && ending.startsWith("oyl")) {
            buf.delete(buf.length() - 7, buf.length());
            MolAtom atom = SubmoleculeBuilder.originalAtom(
                part2.originalMolecule.getAtom(0));
            if (atom.getImplicitHcount() + atom.getExplicitHcount() == 0)
                buf.append("carbon");
            else
                buf.append("form");
            buf.append(ending.substring(1));
            return true;
        }

        return false;
    }

    private void appendSuffixLocant(int[] numbering, int[] primes, StringBuffer buf) {
        // With no suffix groups the ending atom's locant is written. Otherwise the suffix locants
        // are sorted and comma-joined, so 4 and 1 give "-1,4-". With saturation or substituents,
        // the same text and a dash are also inserted at suffixPrefixStart, which printPrefix must
        // have set on this buffer.
        if (part instanceof SimplePart && ((SimplePart)part).canOmitLocant())
            return;

        buf.append('-');
        if (suffixGroups == null) {
            buf.append(Util.locant(numbering[endingLocant]));
        } else {
            int[] carboni = Util.locants(numbering, primes, suffixLocants);
            Arrays.sort(carboni);
            String suffixLocant = suffixLocantString(carboni);
            /* the suffix prefix gets the locants too */
            if (suffixPrefix != null && (!saturatedAtomGroups.isEmpty()
                    || substituents != null))
                buf.insert(suffixPrefixStart, suffixLocant + '-');
            buf.append(suffixLocant);
        }
        buf.append('-');
    }

    /**
     * The ending with multiplying prefix, like "dioic acid" or "bis(ylium)".
     */
    private String getMultipliedEnding() {
        // A " acid" ending starting with "di" wraps the part before the space in the complex
        // multiplier. Other two-word endings get the multiplier on both words, and imidamide,
        // olate and ium endings get the complex multiplier in parentheses. Otherwise the
        // multiplier is prefixed, losing a final 'a' before a vowel.
        if (endingCount <= 1)
            return ending;

        int i = ending.lastIndexOf(' ');
        if (ending.endsWith(" acid") && ending.startsWith("di")) {
            return Chem.complexMultiplier(endingCount) + '('
                + ending.substring(0, i) + ") acid";
        }
        if (i != -1 && !ending.endsWith(" acid")) {
            StringBuffer buf = new StringBuffer();
            String li = Chem.diMultiplier(endingCount);
            buf.append(li).append(ending.substring(0, i));
            buf.append(' ');
            buf.append(li).append(ending.substring(i + 1));
            return buf.toString();
        }
        if (ending == "imidamide" || ending == "olate" || ending.endsWith("ium"))
            return Chem.complexMultiplier(endingCount) + '(' + ending + ')';

        String li = Chem.diMultiplier(endingCount);
        if (li.charAt(li.length() - 1) == 'a'
                && Util.isVowel(ending.charAt(0)))
            li = li.substring(0, li.length() - 1);
        return li + ending;
    }

    /**
     * Comma separated locants.
     */
    private String suffixLocantString(int[] carboni) {
        if (carboni.length == 1)
            return Util.locant(carboni[0]);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < carboni.length; ++i) {
            if (i > 0)
                buf.append(',');
            buf.append(Util.locant(carboni[i]));
        }
        return buf.toString();
    }

    /**
     * true when the main suffix group of a chain needs no locant.
     */
    private boolean hasUnlocatedSuffix() {
        // The first group's data must not need a locant, with at most two suffix groups on a
        // Chain.
        return suffixGroups != null
            && suffixGroup(0).group != null
            && !suffixGroup(0).group.needLocant
            && endingCount <= 2 && part instanceof Chain;
    }

    private boolean omitSuffixLocant(boolean suffixed, int[] numbering) {
        // The checks run in order: the flag set by findSubstituentsNamedAsSuffixes, no suffix
        // groups, no suffix locants, a group that needs locants, and no bonds with nothing
        // following. Otherwise the locant is omitted only when a suffix locant is numbered 1.
        if (omitSuffixLocant)
            return true;
        if (suffixGroups == null)
            return false;

        if (suffixLocants == null)
            return true;

        if (!hasUnlocatedSuffix())
            return false;

        if (!suffixed && hasNoBonds())
            return true;

        int i = suffixLocants.length;
        while (--i >= 0)
            if (numbering[suffixLocants[i]] == 1)
                return true;
        return false;
    }

    /**
     * suffixGroups must be non-null and hold index i.
     */
    CharacteristicGroup suffixGroup(int i) {
        return (CharacteristicGroup) suffixGroups.get(i);
    }

    /**
     * All suffix groups share this juniority, because findSuffixGroup selects them by it.
     */
    int suffixGroupsJuniority() {
        return suffixGroup(0).suffixJuniority();
    }

    //-- ENDING

    public void setEnding(int locant, String ending0) {
        // The locant is set first, which also resets the part's prefix name.
        setEndingLocant(locant);
        setEnding(ending0);
    }

    void setEndingLocant(int locant) {
        this.endingLocant = locant;
        part.resetPrefixName();
    }

    void setEnding(String ending0) {
        ending = ending0;
    }

    void noPrintedEnding() {
        // A single space means no printed ending: printEnding writes nothing, while isEmpty still
        // sees a non-null ending.
        ending = " ";
    }

    String getEnding() {
        return ending;
    }

    /**
     * Set descriptors attached to the root bond.
     */
    void setRootBond(MolBond rootBond, boolean describedInParent) {
        // getPositions reports this stereo only if it is cis/trans and the parent does not already
        // describe it.
        rootBondStereo = getBondStereo(rootBond);
        rootBondDescribedInParent = describedInParent;
    }

    /**
     * Number of substituents, suffix groups, non-yl endings and
     * cumulative suffixes.
     */
    int getNumberOfSubstituents() {
        return getNumberOfSubstituents(-1);
    }
    int getNumberOfSubstituents(int numberOfHydrogenDescriptors) {
        // A non-negative argument replaces the substituent count, -1 uses the substituent list,
        // and other negatives count neither. Two substituents, no suffix groups, ending "ol" and
        // one "ium" suffix give 2 + 1 + 1 = 4.
        int n = 0;
        if (numberOfHydrogenDescriptors >= 0)
            n += numberOfHydrogenDescriptors;
        else if (numberOfHydrogenDescriptors == -1 && substituents != null)
            n += substituents.size();
        if (suffixGroups != null)
            n += suffixLocants == null ? 1 : suffixLocants.length;
        else if (ending != null && !ending.startsWith("yl"))
            n += 1;
        return n + suffixes.size();
    }
}
