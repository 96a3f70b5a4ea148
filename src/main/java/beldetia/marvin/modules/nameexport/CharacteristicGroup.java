/*
 * Models a functional group that is named from a `GroupDictionary.Structure` entry, either as a
 * prefix or as a suffix. `create` picks the prefix name, choosing among radical and "turned"
 * variants, and adjusts a trailing "yl" to the bond order or radical count. `getName` then goes to
 * prefix or suffix naming, and both use `substituents()` to put substituent prefixes in front
 * through a fresh `Modifiers`. `setSubstituents` clears or hides the endings of simple
 * substituents and nests any substituent attached at another substituent's radical atom. Locants
 * for substituents come from the extra labels of their original atoms.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

class CharacteristicGroup extends SubstituablePart {
  MolAtom alternateRoot;
  // bond between a substituent group (e.g. a carboxylic group) and the parent structure
  MolBond rootBond;
  // The prefix name of the group.
  String prefixName;
  // the CharacteristicGroup should not include atom "root" in the formed name.
  boolean eatCarbon = false;
  // Use the prefix name of the group when naming it.
  boolean asPrefix;

  /**
   * Null for groups built with the one-argument constructor, which is why several methods check it
   * first.
   */
  GroupDictionary.Structure group;
  /**
   * Consulted by `getRealParent` as atoms belonging to the group itself; it may be null.
   */
  MolAtom[] atoms;

  static CharacteristicGroup create(MolAtom chainRoot, MolAtom alternateRoot, MolAtom radical,
                                    GroupDictionary.Structure group,
                                    boolean asPrefix,
                                    boolean turnedHydrides) {
    // Precedence: the radical name when the radical is real; with turned hydrides, the turned
    // radical or turned prefix name wins and forces prefix naming.
    String prefixName = group.prefixName;
    if (group.radicalName != null && Chem.isRealRadical(radical)) {
      prefixName = group.radicalName;
    }
    if (turnedHydrides && group.turnedPrefixName != null) {
      if (group.turnedRadicalName != null && Chem.isRealRadical(radical)) {
        prefixName = group.turnedRadicalName;
      }
      else {
        prefixName = group.turnedPrefixName;
      }
      asPrefix = true;
    }
    // adjust the "yl" ending to the radical count or the bond order
    if (chainRoot != null && radical != null && prefixName != null && prefixName.endsWith("yl")) {
      int radicalCount = -1;
      if (prefixName == group.turnedRadicalName)
        radicalCount = Chem.effectiveRadicalCount(radical, false);
      else {
        MolBond b = chainRoot.getEdgeTo(radical);
        if (b != null) radicalCount = b.getType();
      }
      if (radicalCount > 0)
        prefixName = prefixName.substring(0, prefixName.length() - 2) + Chem.substituentEnding[radicalCount];
    }
    return new CharacteristicGroup(chainRoot, alternateRoot, radical, group, group.eatCarbon, prefixName, asPrefix);
  }

  CharacteristicGroup(MolAtom radical) {
    super(radical);
  }

  CharacteristicGroup(MolAtom chainRoot, MolAtom alternateRoot, MolAtom radical,
                      GroupDictionary.Structure group, boolean eatCarbon, String prefixName, boolean asPrefix) {
    super(chainRoot);
    this.radical = radical;
    this.alternateRoot = alternateRoot;
    this.group = group;
    this.eatCarbon = eatCarbon;
    this.prefixName = prefixName;
    this.asPrefix = asPrefix;
  }

  void setRootBond(MolBond bond) {
    rootBond = bond;
  }

  int getType() {
    // A group with no root bond is treated as singly bonded.
    return rootBond == null ? 1 : rootBond.getType();
  }

  String getName() {
    if (asPrefix)
      return getPrefixName();
    else
      return getSuffixName(true);
  }

  /**
   * Without substituents or a prefix the name is returned as is. Otherwise it is built as
   * stereodescriptors, then substituents and prefix, then the name, and locants are computed only
   * in simple mode.
   */
  String substituents(String name, boolean simple) {
    if (substituents == null && getPrefix() == null)
      return name;
    else {
      StringBuffer buf = new StringBuffer();
      Modifiers mod = new Modifiers(this);
      if (substituents != null) {
        mod.addSubstituents(false, simple ? computeRoots() : null, substituents);
      }
      mod.printStereoDescriptors(null, null, buf);
      mod.printSubstituents(null, null, getPrefix(), buf);
      // Deleting the last three letters turns "...benzene" into "...benz", which joins to "amido".
      if (name == "amido" && buf.toString().endsWith("benzene")) {
        // "benzene" + "amido" becomes "benzamido"
        buf.delete(buf.length() - 3, buf.length());
      }
      if (name.indexOf('-') != -1) {
        // hyphen before a name that itself contains a hyphen
        buf.append('-');
      }
      buf.append(name);
      return buf.toString();
    }
  }

  /**
   * Requires non-null `substituents`. It is true if any substituent root maps to an unlabelled
   * original atom other than the radical.
   */
  boolean needLocants() {
    if (group == null)
      return false;
    if (group.canOmitLocants())
      return false;
    // locants are needed if a substituent sits on an unlabelled atom other than the radical
    boolean result = false;
    for (int i = substituents.length; --i >= 0; ) {
      MolAtom orig = SubmoleculeBuilder.originalAtom(substituents[i].root);
      if (orig == null)
        continue;
      if (orig.getExtraLabel() != null)
        continue;
      if (orig == SubmoleculeBuilder.originalAtom(radical))
        continue;
      result = true;
    }
    return result;
  }

  /**
   * For each substituent, a blank-label root gives -900 and any other label throws. An unlabelled
   * root gives its N locant, while the radical atom or an unmapped root gives `Integer.MAX_VALUE`.
   * With no locants needed it returns null.
   */
  int[] computeRoots() {
    if (!needLocants())
      return null;
    int[] roots = new int[substituents.length];
    for (int i = substituents.length; --i >= 0; ) {
      MolAtom orig = SubmoleculeBuilder.originalAtom(substituents[i].root);
      if (orig != null && orig != SubmoleculeBuilder.originalAtom(radical)) {
        String l = orig.getExtraLabel();
        if (l == " ")
          // a blank label marks an atom without its own locant
          roots[i] = -900;
        else if (l != null) {
          throw new Error("Locants should assigned to all atoms in the group: " + group);
        }
        else
          roots[i] = Part.Nlocant(orig);
      }
      else
        roots[i] = Integer.MAX_VALUE;
    }
    return roots;
  }

  String computePrefixName() {
    String prefixName = getPrefixNameEnd();
    if (substituents == null) {
      // Only unsubstituted amido names change. Bare "amido" becomes "formamido", and other
      // "...amido" names not starting with "carba" get "methan" before a vowel or "methane"
      // otherwise.
      if (prefixName == "amido")
        return "formamido";
      else if (prefixName.endsWith("amido") && !prefixName.startsWith("carba")) {
        if (Util.isVowel(prefixName.charAt(0)))
          return "methan" + prefixName;
        else
          return "methane" + prefixName;
      }
    }
    return substituents(prefixName, false);
  }

  /**
   * Returns the prefix name, or throws if the group has none.
   */
  String getPrefixNameEnd() {
    if (prefixName != null)
      return prefixName;
    throw new Error("Group " + group + " cannot be expressed as a prefix");
  }

  String getSuffixName() {
    return getSuffixName(false);
  }

  /**
   * Allowed when the group has a suffix name, or in simple mode when it has a radical. Simple mode
   * returns the parent name with substituents, and prefix mode returns the prefix name.
   */
  String getSuffixName(boolean simple) {
    if (group.suffixName != null || simple && hasRadical()) {
      if (simple)
        return substituents(getParentName(), simple);
      if (asPrefix)
        return getPrefixNameEnd();
      else
        return group.suffixName;
    }
    throw new Error("Group " + group + " cannot be a suffix");
  }

  String getParentName() {
    // Some suffix names are mapped to their one-carbon parent name, e.g. "carboxamide" becomes
    // "formamide".
    String name = hasRadical() ? prefixName : group.suffixName;
    if (name == "carboxamide")
      name = "formamide";
    else if (name == "carboximidamide")
      name = "methanimidamide";
    else if (name == "carboxylate")
      name = "formate";
    return name;
  }

  boolean isKetone() {
    return group.suffixName == "one";
  }

  /* true for ketones whose root atom is outside groups 14-16 */
  boolean isNonSuffixKetone() {
    // The ketone's root atom must lie outside periodic columns 14 to 16.
    return isKetone() && root != null && !(PeriodicSystem.getColumn(root.getAtno()) >= 14 &&
                                     PeriodicSystem.getColumn(root.getAtno()) <= 16);
  }

  boolean isEster() {
    return group != null && group.getSuffix1() == 9;
  }

  int suffixJuniority() {
    // These ketones rank as -1 instead of taking the group's own juniority.
    if (isNonSuffixKetone())
      return -1;
    else
      return group.suffixJuniority;
  }

  int parentSeniority() {
    // A group with no suffix name can never be the parent, so it gets the largest value.
    if (group != null && group.suffixName == null)
      return Integer.MAX_VALUE;
    return super.parentSeniority();
  }

  /**
   * Complex if flagged in the dictionary or if it has substituents, except for a single methyl on
   * a group that accepts substituents, or a single substituent on an amido group.
   */
  boolean complex() {
    if (group != null && group.complex)
      return true;
    if (substituents == null)
      return false;
    if (group == null)
      return true;
    // a single methyl substituent keeps the group simple
    if (group.acceptsSubstituents
        && substituents.length == 1
        && substituents[0].isMethane())
      return false;
    if (noYl() && substituents.length == 1)
      return false;
    return true;
  }

  /**
   * True for "amido" prefix names.
   */
  boolean noYl() {
    return prefixName != null && prefixName.endsWith("amido");
  }

  void setSubstituents(Part[] substituents) {
    // Null or empty input leaves substituents unchanged and skips the nesting step.
    if (substituents == null || substituents.length == 0) {
      return;
    }
    else
      super.setSubstituents(substituents);
    // Groups that accept substituents clear each simple substituent's ending. Amido groups leave
    // nitrogen-rooted ones alone, and hide the ending of the others when its locant can be omitted
    // or clear it otherwise.
    if (group != null && (group.acceptsSubstituents || noYl())) {
      for (int i = substituents.length; --i >= 0; ) {
        if (substituents[i] instanceof SimplePart) {
          SimplePart sp = (SimplePart) substituents[i];
          if (group.acceptsSubstituents)
            sp.modifiers.setEnding("");
          else {
            if (sp.root.getAtno() == 7) {
              // nitrogen-rooted substituents keep their ending
              continue;
            }
            if (sp.canOmitLocant())
              sp.modifiers.noPrintedEnding();
            else
              sp.modifiers.setEnding("");
          }
        }
      }
    }
    findSubstituentsOnSubstituents();
  }

  private void findSubstituentsOnSubstituents() {
    int toRemove = 0;
    // When one substituent's root is the same original atom as another's radical, the first is
    // attached under the second at the radical's index, and its slot is nulled.
    for (int i = substituents.length; --i >= 0; ) {
      for (int j = substituents.length; --j >= 0; ) {
        if (i == j)
          continue;
        Part sub1 = substituents[i];
        Part sub2 = substituents[j];
        if (sub1 == null || sub2 == null)
          continue;
        if (SubmoleculeBuilder.originalAtom(sub1.root) ==
            SubmoleculeBuilder.originalAtom(sub2.radical)) {
          sub2.addSubstituent(sub1, sub2.originalMolecule.indexOf(sub2.radical));
          substituents[i] = null;
          toRemove++;
        }
      }
    }
    // Compaction walks backwards, so the survivors come out in reverse order, e.g. [A, B, C] with
    // B removed becomes [C, A].
    if (toRemove > 0) {
      Part[] newSubstituents = new Part[substituents.length - toRemove];
      int ii = 0;
      for (int i = substituents.length; --i >= 0; ) {
        if (substituents[i] != null)
          newSubstituents[ii++] = substituents[i];
      }
      substituents = newSubstituents;
    }
  }

  void removeSubstituents(ArrayList substituentS) {
    if (substituents == null)
      return;
    // Delegates to each substituent and leaves this group's own array unchanged.
    for (int i = substituents.length; --i >= 0; )
      substituents[i].removeSubstituents(substituentS);
  }

  //Returns the real parent for substituents
  Part getRealParent(MolAtom orig) {
    // Search order: the radical, then the group's own atoms, then each substituent recursively,
    // and finally the superclass.
    if (orig == SubmoleculeBuilder.originalAtom(radical))
      return this;
    // atoms of the group itself
    if (atoms != null)
      for (int i = atoms.length; --i >= 0; ) {
        if (orig == atoms[i])
          return this;
      }
    if (substituents != null)
      for (int i = substituents.length; --i >= 0; ) {
        Part subSub = substituents[i].getRealParent(orig);
        if (subSub != null)
          return subSub;
      }
    return super.getRealParent(orig);
  }

  int getParentRootBondStereo() {
    if (rootBond == null)
      return 0;
    // No root bond means no stereo, reported as 0.
    return Modifiers.getBondStereo(rootBond);
  }

  String getPrefix() {
    if (group == null)
      return null;
    else
      return group.getPrefix();
  }

  int getCharge() {
    // A non-zero group charge overrides the charge inherited from the superclass.
    int i = group == null ? 0 : group.getCharge();
    return i == 0 ? super.getCharge() : i;
  }
}
