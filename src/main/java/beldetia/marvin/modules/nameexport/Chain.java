/*
 * Builds and names an unbranched acyclic chain, or a one-atom special group that stands in for it,
 * while a structure is being named. The static `create` methods first try `specialChain`
 * (carbonyl, carboximidoyl, amine). Otherwise they build a `Chain`, whose own molecule holds
 * clones of the chain atoms linked by copies of the original bonds. The constructor works in a
 * fixed order: it sets the substituent ending from the root bond or radical count, then maps
 * branch roots to chain positions, lets `modifiers` choose a suffix group, trims any end carbon a
 * group absorbs, and registers the substituents. Every part created is recorded in the shared
 * `owners` map. `recognize`, `nameDescriptor` and `getName` later turn the kept atom order into
 * locants and a name, swapping some composed names for retained ones.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Chain extends SimplePart {
  /**
   * Indices into `originalMolecule`, in order along the chain; after the constructor trims an
   * absorbed end carbon it can be shorter than `originalChain`.
   */
  int[] chain;
  Part[] branches;
  Molecule completeMolecule;
  int[] completeAtomIndexMap;
  /**
   * Holds the atoms passed in until the end of the private constructor, which replaces each one by
   * its clone in the chain molecule.
   */
  MolAtom[] originalChain;
  MolBond rootBond;
  private boolean isMonoRadical = false;

  /**
   * Read in pairs by `getName`: an even entry is a name ending to replace and the entry after it
   * is its replacement.
   */
  static final String[] retainedNames =
  {"silanyl", "silyl", "silanylium", "silylium",
   "germanyl", "germyl", "plumbanyl", "plumbyl",
   "stannanyl", "stannyl"};

  static Part create(Molecule molecule, HashMap owners, int[] completeAtomIndexMap,
      MolAtom root, MolBond bond, MolAtom[] chain,
      Part[] branches, int parentSeniority, int[] copyAtomMap) {
    // A missing root bond marks the chain as apical, which rules out the carbonyl and
    // carboximidoyl cases.
    Part result = specialChain(molecule, owners, chain, branches, bond, bond == null);
    if (result == null)
      result = new Chain(molecule, completeAtomIndexMap, owners, root, bond,
                         chain, branches, parentSeniority, copyAtomMap, false);
    result.owners = owners;
    return result;
  }

  static Part create(Molecule molecule, HashMap owners,
      int[] completeAtomIndexMap, MolAtom lastAtom, MolAtom atomAfter,
      MolAtom[] chain, Part[] branches, int parentSeniority,
      boolean enclosedInBrackets) {
    // The root bond is the bond from `atomAfter` to `lastAtom`, and the chain is apical when
    // `lastAtom` is null.
    Part result = specialChain(molecule, owners, chain, branches,
                        atomAfter == null ? null : atomAfter.getEdgeTo(lastAtom),
                        lastAtom == null);
    if (result != null) {
      result.root = lastAtom;
    }
    else {
      result = new Chain(molecule, completeAtomIndexMap, owners, lastAtom, atomAfter,
                         chain, branches, parentSeniority, enclosedInBrackets);
    }
    result.owners = owners;
    return result;
  }

  /**
   * Handles special cases: carbonyl, carboximidoyl and amine.
   */
  static Part specialChain(Molecule molecule, HashMap owners,
                             MolAtom[] chain, Part[] branches, MolBond rootBond, boolean isApical) {
    // Only a lone carbon with exactly one branch qualifies: a branch named "one" turns it into
    // "carbonyl", and a non-complex "imine" branch turns it into "carboximidoyl", registered under
    // the imine group's radical atom.
    if (chain.length == 1 && chain[0].getAtno() == 6 && branches != null &&
        branches.length == 1 && !isApical) {
      Part child = branches[0];
      String childName = null;
      // An `Error` thrown while naming the branch leaves `childName` null, so the code falls
      // through to the amine check.
      try {
        childName = child.getName();
      }
      catch (Error e) {
      }
      if (childName != null) {
        if (childName.equals("one")) {
          Suffix one = new Suffix(molecule, chain[0], "carbonyl");
          owners.put(SubmoleculeBuilder.originalAtom(chain[0]), one);
          return one;
        }
        else if (childName.equals("imine") && !child.complex()) {
          Suffix one = new Suffix(molecule, chain[0], "carboximidoyl");
          owners.put(SubmoleculeBuilder.originalAtom(((CharacteristicGroup) child).radical), one);
          return one;
        }
      }
    }
    // An amine chain becomes a `SimpleGroup` rooted at its first atom, with the branches attached
    // as its substituents.
    if (Acyclic.isAmine(chain)) {
      CharacteristicGroup result = new SimpleGroup(rootBond, chain[0]);
      result.originalMolecule = molecule;
      owners.put(SubmoleculeBuilder.originalAtom(chain[0]), result);
      result.setSubstituents(branches);
      return result;
    }
    return null;
  }

  Chain(Molecule structure) {
    super(structure);
    // `findChain` throws unless the molecule is one unbranched path.
    chain = findChain();
  }

  /**
   * Chain created by removal from molecule
   */
  private Chain(Molecule completeMolecule, int[] completeAtomIndexMap, HashMap owners,
                MolAtom lastAtom, MolAtom atomAfter, MolAtom[] chain,
      Part[] branches, int parentSeniority, boolean enclosedInBrackets) {
    // The radical is `atomAfter` and the root bond joins it to `lastAtom`, while `root` is then
    // overwritten with `lastAtom`.
    this(completeMolecule, completeAtomIndexMap, owners, atomAfter,
         lastAtom == null ? null : lastAtom.getEdgeTo(atomAfter), chain,
         branches, parentSeniority, null,  enclosedInBrackets);
    root = lastAtom;
  }

  /**
   * @param completeAtomIndexMap contains copyMolecule.atom.index-&gt;completeMolecule.atom.index mapping
   * @param rootBond when creating substituent groups, bond between the substituent and the parent group
   */
  private Chain(Molecule completeMolecule, int[] completeAtomIndexMap, HashMap owners,
                MolAtom radical, MolBond rootBond, MolAtom[] chain, Part[] branches,
      int parentSeniority, int[] copyAtomMap, boolean enclosedInBrackets) {
    // The superclass receives a new molecule of cloned atoms, not the complete molecule.
    super(molecule(chain, completeMolecule, completeAtomIndexMap));
    this.owners = owners;
    // Maps each chain position to its index in the complete molecule through the copy-to-complete
    // map; this is skipped when no map is given.
    if (completeAtomIndexMap != null) {
      this.completeAtomIndexMap = completeAtomIndexMap;
      atomIndexMap = new int[chain.length];
      for (int i = 0; i < chain.length; i++)
        atomIndexMap[i] = this.completeAtomIndexMap[completeMolecule.indexOf(chain[i])];
    }
    this.completeMolecule = completeMolecule;
    this.originalChain = chain;
    // Starts as the identity order 0..n-1, because `molecule` adds the clones in chain order.
    this.chain = new int[chain.length];
    for (int k = chain.length; --k >= 0; )
      this.chain[k] = k;
    this.branches = branches;
    this.rootBond = rootBond;
    if (radical != null) {
      String ending;
      // With a root bond, the ending is indexed by bond type, so a double bond selects
      // `substituentEnding[2]`.
      if (rootBond != null) {
        modifiers.setRootBond(rootBond, !enclosedInBrackets);
        ending = Chem.substituentEnding[rootBond.getType()];
      }
      else {
        // Free valence is standard valence minus current valence plus charge, e.g. carbon with
        // valence 3 and charge 0 gives 4 - 3 + 0 = 1, which selects `substituentEnding[1]`; any
        // count outside 0..3 leaves no ending.
        int radicalCount = Chem.standardValence(radical.getAtno()) - radical.getValence() +
                          radical.getCharge();
        if (0 <= radicalCount && radicalCount <= 3) {
          ending = Chem.substituentEnding[radicalCount];
        }
        else
          ending = null;
      }
      int radicalPos = Util.indexOf(radical, originalChain);
      modifiers.setEnding(radicalPos, ending);
    }

    //prepare branches for findSuffixGroup()
    if (branches != null) {
      boolean rootsChanged = false;
      IntVector positions = new IntVector();
      positions.setSize(branches.length);
      // A branch root inside the chain gives its index. A root outside the chain is looked up
      // through `copyAtomMap` and stored as -1-p (position 2 becomes -3), or stays -1 if not
      // found. Any such lookup stops locants from being omitted.
      for (int i = branches.length; --i >= 0; ) {
        int p = Util.indexOf(branches[i].root, originalChain);
        if (p == -1) {
          rootsChanged = true;
          p = Util.indexOf(completeMolecule.getAtom(copyAtomMap[completeMolecule.indexOf(branches[i].root)]), originalChain);
          if (p != -1)
            p = -1 - p;
        }
        positions.set(i, p);
      }

      // This must run after `branches` and the ending are set, because `canOmitLocant` reads both.
      boolean omitLocant = canOmitLocant(parentSeniority) & !rootsChanged;

      // `findSuffixGroup` works on a mutable list copy, and its contents are read back into
      // `allBranches`.
      ArrayList asArrayList = new ArrayList(Arrays.asList(branches));
      this.modifiers.findSuffixGroup(this.completeMolecule, positions, asArrayList);
      Part[] allBranches = (Part[]) asArrayList.toArray(new Part[asArrayList.size()]);
      //remove carbon from chain if needed
      int start = 0;
      int end = originalChain.length;
      // A carbon-rooted group that absorbs its carbon drops a chain end: with 3 atoms and the
      // group on atom 0, `start` becomes 1, the chain keeps [1, 2], and the group is re-rooted on
      // the neighbouring atom with its position updated.
      for (int i = allBranches.length; --i >= 0; ) {
        Part branch = allBranches[i];
        if (branch != null && branch instanceof CharacteristicGroup) {
          CharacteristicGroup g = (CharacteristicGroup) branch;
          if (g.eatCarbon && g.root.getAtno() == 6) {
            if (g.prefixName == "formyl" && !this.modifiers.isSuffix(g)) {
              // group with a C root (aldehyde) has a formyl name
              // but still not part of the chain
              g.prefixName = "oxo";
              continue;
            }
            // cut "first" carbon
            if (g.root == originalChain[0]) {
              start = 1;
              g.root = originalChain[1];
              g.eatCarbon = false;
              positions.set(i, Util.indexOf(g.root, originalChain));
            }
            // cut "last" carbon
            else if (g.root == originalChain[originalChain.length - 1]) {
              end = originalChain.length - 1;
              g.root = originalChain[end - 1];
              g.eatCarbon = false;
              positions.set(i, Util.indexOf(g.root, originalChain));
            }
          }
        }
      }
      // If trimming leaves one atom, positions are dropped so that no locants are passed on.
      if (start != 0 || end != originalChain.length) {
        int[] newChain = new int[end - start];
        System.arraycopy(this.chain, start, newChain, 0, end - start);
        this.chain = newChain;
        if (end - start == 1) {
          positions = null;
        }
      }

      this.modifiers.addSubstituents(
          omitLocant,
          positions == null ? null : positions.toArray(),
          allBranches);
    }

    // replace the chain atoms (and the radical) by their copies in the chain molecule
    for (int i = 0; i < chain.length; i++) {
      MolAtom el = originalMolecule.getAtom(i);
      if (radical == originalChain[i])
        radical = el;
      originalChain[i] = el;
    }

    // This must follow the swap, since `getSingleMetalAtom` reads `originalMolecule`.
    handleHydrido();
    this.radical = radical;
  }

  /**
   * Returns the atom only for a one-atom chain whose element is in periodic columns 3 to 12;
   * otherwise null.
   */
  private MolAtom getSingleMetalAtom() {
    if (chain.length != 1)
      return null;
    MolAtom atom = originalMolecule.getAtom(0);
    int column = MolAtom.getColumn(atom.getAtno());
    if (3 <= column && column <= 12)
      return atom;
    return null;
  }

  private void handleHydrido() {
    MolAtom at = getSingleMetalAtom();
    if (at == null)
      return;
    // Hydrogens are counted on the original atom, and one "hydrido" prefix is added per hydrogen,
    // so two hydrogens give two prefixes.
    int hCount = Chem.getHCount(SubmoleculeBuilder.originalAtom(at));
    while (--hCount >= 0) {
      modifiers.addPrefix("hydrido");
    }
  }

  int getSeniorityClass() {
    if (getSingleMetalAtom() != null)
      return 0;
    return super.getSeniorityClass();
  }

  /**
   * Clones each atom, records its parent and original links, and bonds consecutive clones with the
   * original bond's flags; consecutive atoms must be bonded, because `getEdgeTo` is dereferenced.
   */
  static Molecule molecule(MolAtom[] chain, Molecule original, int[] atomAIdxMap) {
    Molecule chainMolecule = new Molecule();
    for (int i = 0; i < chain.length; i++) {
      MolAtom copy = (MolAtom) chain[i].clone();
      SubmoleculeBuilder.setParentAtom(copy, chain[i]);
      SubmoleculeBuilder.setOriginalAtom(copy, chain[i]);
      chainMolecule.add(copy);
      if (i > 0) {
        MolBond originalBond = chain[i - 1].getEdgeTo(chain[i]);
        chainMolecule.add(new MolBond(chainMolecule.getAtom(i - 1), copy,
                                      originalBond.getFlags()));
      }
    }
    return chainMolecule;
  }

  boolean canOmitLocant() {
    return canOmitLocant(-1);
  }

  /**
   * One atom always allows omission and more than two never does. For two atoms, both must be the
   * same element and the substituent count must be below 1 with a "yl..." ending, or below 2
   * otherwise, e.g. two carbons, a "yl" ending and no substituents gives 0 < 1, which is true. A
   * negative `branchesSeniority` is passed through without adding the branch count.
   */
  boolean canOmitLocant(int branchesSeniority) {
    if (chain.length == 1)
      return true;
    if (chain.length > 2)
      return false;

    if (branchesSeniority >= 0 && branches != null)
      branchesSeniority += branches.length;
    int substituentCount = modifiers.getNumberOfSubstituents(branchesSeniority);
    String ending = modifiers.getEnding();
    int limit = (ending != null && ending.startsWith("yl")) ? 1 : 2;
    if (substituentCount < limit && originalChain[0].getAtno() == originalChain[1].getAtno())
      return true;
    else
      return false;
  }

  /**
   * Orders the atoms of the molecule, which must form an unbranched chain,
   * from one end of the chain to the other.
   */
  int[] findChain() {
    int n = originalMolecule.getAtomCount();
    int[] chain = new int[n];

    //e.g. Methane
    if (n == 1)
      return chain;

    boolean[] alreadyInChain = new boolean[n];
    int firstIndex = 0;
    MolAtom carbon = originalMolecule.getAtom(firstIndex);
    // walk from the first atom to one end of the chain
    int atomsFound = 0;
    chain[atomsFound++] = firstIndex;
    alreadyInChain[firstIndex] = true;
    // Walks from atom 0 through unvisited neighbours until it reaches an atom with a single bond.
    // The first step is forced, since atom 0 may itself be an end, and a step with no unvisited
    // neighbour throws.
    for (MolAtom lastLigand = carbon;
         atomsFound == 1 || lastLigand.getBondCount() > 1;
        ) {
      int il = lastLigand.getBondCount();

      while (--il >= 0) {
        MolAtom el = (MolAtom) lastLigand.getLigand(il);

        int idx = originalMolecule.indexOf(el);
        if (!alreadyInChain[idx]) {
          lastLigand = el;
          alreadyInChain[idx] = true;
          chain[atomsFound++] = idx;
          break;
        }
      }
      if (il == -1)
        throw new Error("Not a chain");
    }

    // the atoms found so far are moved to the end of the array,
    // then the rest is filled walking from the first atom towards the other end
    System.arraycopy(chain, 0, chain, originalMolecule.getAtomCount() - atomsFound, atomsFound);
    atomsFound = originalMolecule.getAtomCount() - atomsFound;
    while (carbon.getBondCount() > 1) {
      int il = carbon.getBondCount();
      while (--il >= 0) {
        MolAtom el = (MolAtom) carbon.getLigand(il);

        int idx = originalMolecule.indexOf(el);
        if (!alreadyInChain[idx]) {
          carbon = el;
          alreadyInChain[idx] = true;
          chain[--atomsFound] = idx;
          break;
        }
      }
      if (il == -1)
        throw new Error("Not a chain");
    }
    // Atoms left unplaced, such as a side branch, mean the molecule is not a single path.
    if (atomsFound != 0) {
      throw new Error("Not a chain");
    }
    return chain;
  }

  /**
   * @return two int[][], one for each direction of numbering the chain.
   * Each contains two arrays, the first one is null, the second one maps
   * atom indices to locants.
   */
  int[][][] recognize() {
    // Both arrays are sized to the complete molecule but indexed by chain entries. Unlisted
    // indices stay 0, and a 3-atom chain gives its first atom locant 1 one way and 3 the other.
    int atomCount = completeMolecule.getAtomCount();

    int[] idxSenS = new int[atomCount];
    int[] idxSenT = new int[atomCount];
    for (int i = chain.length; --i >= 0; ) {
      idxSenS[chain[i]] = i + 1;
      idxSenT[chain[i]] = chain.length - i;
    }
    int[][][] ret = {
        {null, idxSenS},
        {null, idxSenT}};
    return ret;
  }

  boolean ignoreHeteroAtoms() {
    if (chain.length == 1) {
      return true;
    }
    else
      return false;
  }

  /**
   * A single atom is named as a mononuclear parent, and the mono-radical flag set by a "yl" ending
   * sticks for later calls. Longer chains use the carbon-chain name for their length, or an empty
   * string when naming for a suffix.
   */
  String nameDescriptor(int[] idxS, int[] idxT, boolean hasLowerLocant, boolean forSuffix) {
    if (chain.length == 1) {
      // single atom: named as a mononuclear parent
      MolAtom prfxAtom = originalMolecule.getAtom(chain[0]);
      boolean repl = false;
      if (modifiers.getEnding() == "yl" || isMonoRadical) {
        repl = true;
        isMonoRadical = true;
      }
      return MonoNuclear.baseName(prfxAtom, modifiers, repl, true, false);
    }
    else
      return forSuffix ? "" : Chem.carbonChainName(chain.length);
  }

  //Handle special chain groups
  String getName() {
    // For single atoms, a retained ending is replaced, e.g. "...silanyl" becomes "...silyl". The
    // first match returns, so the whole-name substitutions below are skipped. A name ending
    // ")phenylmethyl" keeps everything before "phenylmethyl" and gains "benzyl".
    String molname = super.getName();
    if (chain.length == 1) {
      for (int i = 0; i < retainedNames.length; i += 2) {
        String name = retainedNames[i];
        if (molname.endsWith(name)) {
          return molname.substring(0, molname.length() - name.length())
              + retainedNames[i + 1];
        }
      }
    }
    if (molname.equals("ethanedial")) {
      return "oxaldehyde";
    }
    else if (molname.equals("2-methylpropan-2-yl")) {
      return "tert-butyl";
    }
    else if (Options.traditionalGroups && molname.equals("propan-2-yl")) {
      return "isopropyl";
    }
    else if (molname.equals("phenylmethyl")) {
      notComplex = true;
      return "benzyl";
    }
    else if (molname.endsWith(")phenylmethyl")) {
      return molname.substring(0, molname.length() - "phenylmethyl".length()) + "benzyl";
    }
    else
      return molname;
  }

  /**
   * After construction `originalChain` holds clones, so this tests the chain molecule's single
   * atom.
   */
  boolean isMethane() {
    return originalChain.length == 1 && originalChain[0].getAtno() == 6;
  }
}
