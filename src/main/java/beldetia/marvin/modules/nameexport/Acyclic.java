/*
 * Builds the naming Part for an acyclic molecule or branch. findGroups runs GroupSearch over the
 * molecule, stores each accepted match in three parallel lists (matches, groupRoots, groupStarts)
 * and marks consumed atoms in marker; every later step reads that shared state, so it must run
 * first. create and branch then try, in order, a group on the radical, an ether, a whole-molecule
 * group and a parent group. Failing those, they enumerate end-to-end paths with
 * findPrincipalChain, keep the best-ranked ones via compareChains, and turn each into a Chain
 * whose side branches come from fresh Acyclic instances calling branch().
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lombok.SneakyThrows;

/**
 * Methods in this class build a new instance for every sub-branch rather than reusing one, because
 * findGroups appends to matches and rewrites marker each time it runs.
 */
public class Acyclic
{
  Molecule molecule;
  
  /**
    Possible values:
     0 - not visited
    -1 - visited
    -2 - visited, do not form principal chain from this atom
    >0 - groups: atom is not visited if equal to the number of substituent groups
         it is directly connected to.
   */
  int[] marker;
  
  /**
    Keeps the group root for group substituents. This vector is mapped to
    the substituent roots vector.
   */
  int[] substituentRootGroupRoot;

  /**
   * Holds the best candidate chains found so far, as MolAtom arrays. Each entry tied with the
   * first entry when it was added, since addCandidate clears the list whenever a strictly better
   * chain arrives.
   */
  ArrayList principalChains = new ArrayList();

  /**
   * Atom outside this branch that the branch hangs from; path searches, end searches and branch
   * building all skip it.
   */
  MolAtom root = null;
  
  /**
   * Attachment atom of this part, or null when a parent structure is named. create() fills it when
   * it is null, and findGroups clears it when a matched nitrogen turns out to be the radical.
   */
  MolAtom radical;
  
  /**
   * Explicit attachment bond; getRootBond falls back to the root-radical bond when this is null,
   * and createChain drops it when it touches none of the chain's original atoms.
   */
  MolBond rootBond;

  /**
    Maps original atom indexes to new structure.
   */
  int[] atomIndexMap;
  
  /**
    Parts associated to this structure.
   */
  ArrayList parts;
  
  /**
    Number of substituents associated to this structure.
   */
  int numSubstituents;
  
  /**
    Group root atoms that can also serve as ends of a principal chain.
   */
  IntVector additionalEnds = new IntVector();
  
  /**
    Substituted atoms for chains with substitutions.
    (Otherwise null.)
   */
  int[] substituted;
  
  /**
   * Consulted by externalEther to find which part already owns an atom of the original molecule.
   */
  TopologyAnalyser topologyAnalyser;

  /**
    True if there was a match but there were exceptions
    or complex attachments.
   */
  boolean incompleteMatch = false;
  /**
   * Element i of matches, groupRoots and groupStarts describe the same match, so the three lists
   * must always be appended together, as the end of findGroups does.
   */
  ArrayList matches = new ArrayList();
  IntVector groupRoots = new IntVector();
  IntVector groupStarts = new IntVector();
  
  /**
   * Index in matches of the group whose matched nitrogen was the radical, or -1 if there is none;
   * branch() treats that group specially.
   */
  int turnedGroup = -1;

  private static final boolean dbg = false;

  //{{{ create - static method

  static Part create(Molecule molecule)
  {
    // A single atom cannot form a chain, so it is named as a mononuclear part.
    if (molecule.getAtomCount() == 1) {
      return new MonoNuclear(molecule);
    }
    else {
      Acyclic acyclic = new Acyclic(molecule);
      // The static entry point names the whole structure as a top-level parent.
      return acyclic.create(true, true);
    }
  }
  //}}}

  Acyclic(Molecule molecule)
  {
    this.molecule = molecule;
    marker = new int[molecule.getAtomCount()];
    substituentRootGroupRoot = new int[molecule.getAtomCount()];
  }

  Acyclic(Molecule molecule, int[] atomIndexMap)
  {
    this(molecule);
    this.atomIndexMap = atomIndexMap;
  }

  Acyclic(Molecule molecule, int[] atomIndexMap, MolAtom root, MolAtom radical,
      TopologyAnalyser topologyAnalyser)
  {
    this(molecule);
    this.atomIndexMap = atomIndexMap;
    this.root = root;
    this.radical = radical;
    this.topologyAnalyser = topologyAnalyser;
  }

  Acyclic(Molecule molecule, MolAtom radical, MolBond rootBond,
      int[] atomIndexMap,
      ArrayList parts,
      IntVector substitutions,
      TopologyAnalyser topologyAnalyser)
  {
    // The substituent count is taken from the vector size, and substituted keeps the atom indexes
    // so compareChains can count them as branch points.
    this(molecule, radical, rootBond, atomIndexMap, parts,
          substitutions == null ? 0 : substitutions.size(), topologyAnalyser);
    this.substituted = substitutions == null ? null : substitutions.toArray();
  }

  Acyclic(Molecule molecule, MolAtom radical, MolBond rootBond,
      int[] atomIndexMap,
      ArrayList parts,
      int numSubstituents,
      TopologyAnalyser topologyAnalyser)
  {
    this(molecule);
    this.radical = radical;
    this.rootBond = rootBond;
    this.atomIndexMap = atomIndexMap;
    this.parts = parts;
    this.numSubstituents = numSubstituents;
    this.topologyAnalyser = topologyAnalyser;
  }

  MolBond getRootBond()
  {
    // An explicit rootBond wins; otherwise the bond is looked up between root and radical, and
    // there is none when no root is set.
    if (rootBond != null) {
      return rootBond;
    }
    else {
      if (root == null) {
        return null;
      }
      else {
        return root.getEdgeTo(radical);
      }
    }
  }
  
  //{{{ global

  /**
    Converts an atom from this molecule to the corresponding atom of the
    original molecule.
   */

  MolAtom global(MolAtom atom)
  {
    // May return null for an atom without an original; callers such as findGroups and removeGroups
    // fall back to the local atom or treat it as terminal.
    return SubmoleculeBuilder.originalAtom(atom);
  }
  //}}}

  //{{{ create - public method

  Part create()
  {
    return create(false, false);
  }
  //}}}

  //{{{ create - protected method

  @SneakyThrows
  Part create(boolean topLevel, boolean asParent)
  {
    // Scanning from the last atom down, the first atom whose original is a radical becomes the
    // attachment point.
    if (radical == null) {
      for (int i = molecule.getAtomCount(); --i >= 0;) {
        MolAtom original = global(molecule.getAtom(i));
        if (Chem.isRadical(original)) {
          radical = molecule.getAtom(i);
          break;
        }
      }
    }

    // Must precede every step below: findGroupOnRadical, findEther, the match checks and the chain
    // search all read matches, groupStarts, groupRoots and marker, which findGroups fills.
    findGroups();
    Part groupRoot = findGroupOnRadical();
    if (groupRoot != null) {
      return groupRoot;
    }
    Part ether = findEther(asParent);
    if (ether != null) {
      ether.originalMolecule = this.molecule;
      return ether;
    }

    //if radical, we must create a radicalSuffix
    if (radical == null && !incompleteMatch && matches.size() == 1) {
      GroupMatch match = match(0);
      GroupDictionary.Structure group = match.group;
      // The match covers every atom and the group does not absorb a carbon, so the group alone
      // names the structure.
      if (group.query.getAtomCount() == molecule.getAtomCount()
                && ! group.eatCarbon) {
        // Returned directly unless this is the top level and the group has no suffix name. In that
        // case the match is discarded and its atoms are reset to 0, so the chain search below can
        // use them.
        if (!topLevel || group.suffixName != null) {
          CharacteristicGroup retval = part(
              0,
              groupRoots.get(0) < 0 ? null : molecule.getAtom(groupRoots.get(0)),
              null,
              groupStarts.get(0) < 0 ? null : molecule.getAtom(groupStarts.get(0)));
          match(0).setSpecialLocants(this, retval);
          return retval;
        }
        else {
          matches.clear();
          groupStarts.clear();
          groupRoots.clear();
          for (int i = match.map.length; --i >= 0;) {
            marker[match.map[i]] = 0;
          }
        }
      }
      else if (groupRoots.get(0) == -1) {
        // A root index of -1 means the match has no root atom, so the group is built from its
        // start atom alone.
        return group(0, null, molecule.getAtom(groupStarts.get(0)));
      }
    }
    
    // At this point only a parent group that has a suffix name is accepted.
    CharacteristicGroup parentGroup = getParentGroup(true);
    if (parentGroup != null) {
      return parentGroup;
    }

    // Every atom not consumed by a group and with at most one bond in this molecule is a path end.
    // A depth-first search from each end collects candidate chains.
    MolAtom[] ends = findEnds();
    for (int i = ends.length; --i >= 0;) {
      findPrincipalChain(ends[i]);
    }

    // Group roots whose marker count dropped to 2 or less in findGroups may also end a chain.
    for (int i = additionalEnds.size(); --i >= 0;) {
      findPrincipalChain(molecule.getAtom(additionalEnds.get(i)));
    }

    if (principalChains.size() == 0 && radical != null) {
      findPrincipalChain(radical);
    }

    // No chain could be formed, so any parent group is accepted, suffix name or not.
    if (principalChains.size() == 0) {
      return getParentGroup(false);
    }
    
    Part retval;

    // Removes repeated chains that sit next to each other in the list before the candidates are
    // compared.
    Util.removeConsecutiveArrayDuplicates(principalChains);

    if (principalChains.size() == 1) {
      MolAtom[] chain = (MolAtom[])principalChains.get(0);
      retval = createChain(chain, asParent);
    }
    else {
      Part[] chains = new Part[principalChains.size()];
      // Building a chain rewrites marker (part() sets group atoms to -2), so each candidate starts
      // from a copy of the state the search left. The field ends up holding the copy used for the
      // last candidate built.
      int[] tmpMarker = marker;
      for (int i = principalChains.size(); --i >= 0;) {
        MolAtom[] chain = (MolAtom[])principalChains.get(i);
        marker = tmpMarker.clone();
        chains[i] = createChain(chain, asParent);
      }
      retval = bestChain(chains);
    }
    return retval;
  }
  //}}}

  /**
    Equivalent to calling branch(false, false).
   */
  //{{{ branch - public method

  
  Part branch()
  {
    return branch(false, false);
  }
  //}}}

  //{{{ branch - protected method

  /**
    Creates a structure in which all atoms, neighbours of the radical
    atom, are considered to be end points of the logical chain.
    (E.g.: Me3-N+-Si or Me3-C-Si)
   */
  Part branch(boolean detachedBranch, boolean prefixOnly)
  {
    // Root is marked visited so that groups found next cannot use it.
    if (root != null) {
      int rootIndex = molecule.indexOf(root);
      if (rootIndex != -1) {
        marker[rootIndex] = -1;
      }
    }

    findGroups();
    Part groupRoot = findGroupOnRadical();
    if (groupRoot != null) {
      return groupRoot;
    }
    
    Part ether = findEther(false);
    if (ether != null) {
      return ether;
    }

    Part retval;

    // The radical was a nitrogen inside a matched group. If that group's root is a carbon and the
    // group absorbs carbon, the chain is searched from the carbon, which stands in as radical only
    // for that search.
    if (turnedGroup >= 0) {
      int groupRootIndex = groupRoots.get(turnedGroup);
      if (groupRootIndex != -1) {
        MolAtom potentialCarbon = molecule.getAtom(groupRootIndex);
        if (potentialCarbon.getAtno() == 6) {
          GroupDictionary.Structure g = match(turnedGroup).group;
          if (g.eatCarbon) {
            radical = potentialCarbon;
            findPrincipalChain(potentialCarbon);
            radical = null;
          }
        }
      }
      // No chain was found, so the turned group itself is the branch, hung from root at its start
      // atom.
      if (principalChains.size() == 0) {
        int rootIndex = groupStarts.get(turnedGroup);
        retval = group(turnedGroup, root, molecule.getAtom(rootIndex));
        return retval;
      }
    }
    else {
      // A radical with at most two bonds starts one path directed away from root with freeEnd
      // true, so any end is accepted. A more branched radical instead collects every end reachable
      // from it away from root and searches from each.
      if (radical.getEdgeCount() <= 2) {
        findPrincipalChain(radical, root, new MolAtom[molecule.getAtomCount()],
            0, true);
      }
      else {
        MolAtom[] ends = findEnds(root);
        for (int i = ends.length; --i >= 0;) {
          findPrincipalChain(ends[i]);
        }
      }
    }
    
    //To avoid having no principal chain
    //the only possible reason for empty principal chain if radical == null
    if (principalChains.size() == 0 && radical != null) {
      findPrincipalChain(radical);
    }
    
    if (principalChains.size() == 1) {
      MolAtom[] chain = (MolAtom[])principalChains.get(0);
      //special case: monofunctional group
      if (chain.length == 1) {
        MolAtom original = SubmoleculeBuilder.originalAtom(chain[0]);
        if (SimpleGroup.isGroup(original) || SimpleGroup.isGroup2(original)) {
          if (rootBond != null) {
            return SimpleGroup.create(rootBond, original);
          }
          else {
            return SimpleGroup.create(root, chain[0]);
          }
        }
      }

      if (rootBond != null) {
        retval = createChainOrGroup(chain, detachedBranch);
      }
      else {
        // Without a rootBond the chain is built against root, with the owners map filled while its
        // branches are made. A detached branch passes no radical and a substituent count of 1.
        HashMap owners = new HashMap();
        retval = Chain.create(
            molecule,
            owners,
            atomIndexMap,
            root,
            detachedBranch ? null : radical,
            chain,
            branches(chain, owners),
            detachedBranch ? 1 : 0,
            prefixOnly);
      }
    }
    else {
      // Same per-candidate copy of marker as in create(), so one candidate's marks do not leak
      // into the next.
      Part[] chains = new Part[principalChains.size()];
      int[] tmpMarker = marker;
      for (int i = principalChains.size(); --i >= 0;) {
        MolAtom[] chain = (MolAtom[])principalChains.get(i);
        marker = tmpMarker.clone();
        if (rootBond != null) {
          chains[i] = createChainOrGroup(chain, detachedBranch);
        }
        else {
          HashMap owners = new HashMap();
          chains[i] = Chain.create(
              molecule,
              owners,
              atomIndexMap,
              root,
              detachedBranch ? null : radical,
              chain,
              branches(chain, owners),
              detachedBranch ? 1 : 0,
              prefixOnly);
        }
      }
      retval = bestChain(chains);
    }
    
    // A Chain built with its original molecule claims ownership of every atom of that molecule.
    if (retval.originalMolecule != null && retval instanceof Chain) {
      for (int i = retval.originalMolecule.getAtomCount(); --i >= 0;) {
        retval.makeOwner(retval.originalMolecule.getAtom(i));
      }
    }

    return retval;
  }
  //}}}

  //{{{ createChain - protected method

  private Part createChain(MolAtom[] chain, boolean asParent) throws CloneNotSupportedException
  {
    // A one- or two-atom ether-like chain may instead become a parent carrying an ether
    // substituent.
    Part ether = findEther(chain);
    if (ether != null) {
      return ether;
    }
    
    // if the root bond does not touch the chain, ignore it
    //
    if (!bondTouchesChain(rootBond, chain)) {
      rootBond = null;
    }

    //special case: monofunctional group
    if (asParent && molecule.getAtomCount() == 1
          && (SimpleGroup.isGroup(chain[0]) || SimpleGroup.isGroup2(chain[0])))
    {
      return SimpleGroup.create(rootBond, chain[0]);
    }

    // A lone carbon that is the root of a carbon-absorbing group. If another group is the parent,
    // that group is used instead. Otherwise a neighbouring one-atom group with a positive suffix
    // juniority below g's restarts naming from that neighbour as radical.
    if (chain.length == 1) {
      if (chain[0].getAtno() == 6) {
        GroupDictionary.Structure g = asGroup(chain);
        if (g != null) {
          int groupIndex = findParentGroup(false);
          if (groupIndex >= 0 && g != match(groupIndex).group) {
            return getParentGroup(false);
          }
          MolAtom a = chain[0], neighbor;
          for (int i = a.getBondCount(); --i >= 0;) {
            neighbor = (MolAtom)a.getLigand(i);
            if (marker[molecule.indexOf(neighbor)] >= 0) {
              if (isSingleAtomGroup(neighbor, a) &&
                  SimpleGroup.create(a, neighbor).suffixJuniority() > 0 &&
                  SimpleGroup.create(a, neighbor).suffixJuniority() <
                      g.suffixJuniority) {
                Acyclic acyclic = new Acyclic(
                    molecule, atomIndexMap, null, neighbor, topologyAnalyser);
                Part retval = acyclic.create(false, asParent);
                return retval;
              }
            }
          }
        }
      }
    }

    // Ordinary case: the chain with its branches, or a group that swallows it.
    return createChainOrGroup(chain, false);
  }
  //}}}

  private Part createChainOrGroup(MolAtom[] chain, boolean detachedBranch)
  {
    // Branches are limited to prefixes when a radical exists or the chain is a single amine-like
    // nitrogen.
    HashMap owners = new HashMap();
    Part[] branches = branches(chain, owners, false,
        radical != null || isAmine(chain));
    // Only structures that carry parts may collapse a one-atom chain into its sole branch group.
    if (parts != null) {
      CharacteristicGroup group = asCompleteGroup(chain, branches);
      if (group != null) {
        return group;
      }
    }
    // A detached branch drops the radical and counts as one substituent instead of
    // numSubstituents.
    return Chain.create(
        molecule,
        owners,
        atomIndexMap,
        detachedBranch ? null : radical,
        rootBond,
        chain,
        branches,
        detachedBranch ? 1 : numSubstituents,
        substituentRootGroupRoot);
  }

  static boolean isAmine(MolAtom[] chain)
  {
    // length == 1, the only secondary amine substituted at a
    // monofunctional group
    //
    if (chain.length != 1) {
      return false;
    }
    MolAtom ma = chain[0];
    // A nitrogen with charge at most 1 qualifies; for example N+ (charge 1) does, while charge 2
    // does not.
    return ma.getAtno() == 7 && ma.getCharge() <= 1;
  }

  private static boolean bondTouchesChain(MolBond b, MolAtom[] chain)
  {
    // No bond means no contact, so createChain also clears a null rootBond.
    if (b == null) {
      return false;
    }
    for (int i = chain.length; --i >= 0;) {
      // The bond belongs to the original molecule, so chain atoms are mapped to their originals
      // before they are compared with its ends.
      MolAtom a = SubmoleculeBuilder.originalAtom(chain[i]);
      if (b.getAtom1() == a || b.getAtom2() == a) {
        return true;
      }
    }
    return false;
  }

  private CharacteristicGroup asCompleteGroup(MolAtom[] chain, Part[] branches)
  {
    // Needs exactly one chain atom and exactly one branch, and that branch must be a
    // CharacteristicGroup rooted on the chain atom rather than on the radical.
    if (chain.length != 1 || branches == null || branches.length != 1) {
      return null;
    }
    Part subs = branches[0];
    if (subs.root != radical && subs.root == chain[0] &&
        subs instanceof CharacteristicGroup)
    {
      CharacteristicGroup group = (CharacteristicGroup)subs;
      // A group that absorbs the carbon already stands for the whole structure.
      if (group.eatCarbon) {
        return group;
      }
      // -C(N(CH3)2)=O => dimethylcarbamyl
      // -C(O)=O => carboxy
      //
      if (chain[0].getAtno() == 7 && group.group != null) {
        // The nitrogen is attached to the first match's start atom as a SimpleGroup, which becomes
        // the group's only substituent.
        Part group2 = SimpleGroup.create(
          molecule.getAtom(groupStarts.get(0)), chain[0]);
        Part[] branches2 = new Part[1];
        branches2[0] = group2;
        group.setSubstituents(branches2);
        return group;
      }
    }
    return null;
  }

  //{{{ part - protected method

  private CharacteristicGroup part(int groupIndex, MolAtom beforeAtom,
        MolAtom groupRoot, MolAtom senior)
  {
    // Group atoms become -2 so that no chain or branch is started from them later. Query atoms
    // with atomic number 112 are left unmarked.
    GroupMatch match = match(groupIndex);
    for (int i = match.map.length; --i >= 0;) {
      if (match.group.query.getAtom(i).getAtno() != 112) {
        marker[match.map[i]] = -2;
      }
    }
    
    GroupDictionary.Structure g = match.group;

    ArrayList substituentParts = null;

    // This loop searches for substituents of the group.  If the group
    // is considered attached to the senior atom/fragment (as $B in
    // $B$A) then it is redundant to form a branch for $B. The way in
    // which the non-matching branches are generated prevents this
    // redundancy.
    //
    // However this redundancy is necessary for the senior atom/fragment,
    // as there is nowhere else to create a substituent.
    //
    if (senior != null && !g.eatCarbon) {
      // Only for groups that do not absorb carbon. Every neighbour of senior that is not
      // beforeAtom, not groupRoot and not already marked below -1 becomes a branch built from a
      // fresh instance. It is marked -2 first, so later branch searches skip it.
      for (int i = senior.getBondCount(); --i >= 0;) {
        MolAtom atom = (MolAtom)senior.getLigand(i);
    
        int index = molecule.indexOf(atom);
        if (marker[index] < -1 || atom == beforeAtom || atom == groupRoot) {
          continue;
        }
        
        marker[index] = -2;
        Acyclic acyclic = new Acyclic(
            molecule, atomIndexMap, senior, atom, topologyAnalyser);
        Part substituent = acyclic.branch();
        
        if (substituentParts == null) {
          substituentParts = new ArrayList();
        }
        substituentParts.add(substituent);
      }
    }

    // Named as a suffix only when nothing substitutes this structure, there is no preceding atom,
    // and the first match starts at the radical.
    boolean suffix = numSubstituents == 0 &&
                     beforeAtom == null &&
                     radical != null &&
                     groupStarts.get(0) == molecule.indexOf(radical);
    boolean turned = groupIndex == turnedGroup;
    if (turned) {
      // For the turned group the senior atom is the one mapped to the last query atom, which
      // findGroups requires to be the radical nitrogen.
      senior = molecule.getAtom(match.map[match.map.length - 1]);
    }
    CharacteristicGroup retval = CharacteristicGroup.create(
        beforeAtom,
        groupRoot,
        senior,
        g,
        suffix,
        turned);
    retval.setSubstituents(substituentParts);
    retval.originalMolecule = molecule;
    // The part records the matched atoms and this molecule so that ownership can be resolved
    // later.
    retval.atoms = match.getAtoms(this);
    return retval;
  }
  //}}}

  /**
    @param groupIndex index in matches
   */
  //{{{ group - protected method

  CharacteristicGroup group(int groupIndex, MolAtom beforeAtom, MolAtom groupRoot)
  {
    return group(groupIndex, beforeAtom, null, groupRoot);
  }

  CharacteristicGroup group(int groupIndex, MolAtom a1, MolAtom a2, MolAtom radical)
  {
    // The fourth argument is passed to part() as the senior atom.
    Part part = part(groupIndex, a1, a2, radical);
    CharacteristicGroup retval = (CharacteristicGroup)part;
    GroupMatch match = match(groupIndex);
    ArrayList substituentRoots = match.substituentRoots;

    if (substituentRoots.size() > 0) {
      ArrayList substituents = new ArrayList(substituentRoots.size());
      Iterator it = substituentRoots.iterator();
      // each substituent root is followed by its neighbours, terminated by null
      while (it.hasNext()) {
        MolAtom current = (MolAtom)it.next();
        MolAtom next;
        while ((next = (MolAtom)it.next()) != null) {
          Acyclic acyclic = new Acyclic(
             molecule, atomIndexMap, current, next, topologyAnalyser);
          // Each root-to-neighbour pair becomes a prefix-only branch rooted at the substituent
          // root.
          substituents.add(acyclic.branch(false, true));
        }
      }
      if (substituents != null) {
        retval.setSubstituents(substituents);
      }
    }

    // Runs after the substituents are attached, so special locants see the final part.
    match.setSpecialLocants(this, retval);

    return retval;
  }
  //}}}

  //{{{ findEnds - public method

  /**
    Looks for end points.
   */
  MolAtom[] findEnds()
  {
    // Atoms marked -1 were consumed by groups and are skipped. Any other atom with at most one
    // bond is an end, so an isolated atom also counts.
    ArrayList ends = new ArrayList();
    for (int i = molecule.getAtomCount(); --i >= 0;) {
      if (marker[i] == -1) {
        continue;
      }
      MolAtom a = molecule.getAtom(i);
      if (a.getEdgeCount() <= 1) {
        ends.add(a);
      }
    }

    return (MolAtom[])ends.toArray(new MolAtom[ends.size()]);
  }
  //}}}

  //{{{ findPrincipalChain - protected method

  /**
    Searches for possible principal chains. These are chains that go through the radical.
   */
  void findPrincipalChain(MolAtom a)
  {
    // With no radical freeEnd starts true, so every end-to-end path qualifies. With a radical, a
    // path is kept only once it passes through the radical.
    findPrincipalChain(a, null, new MolAtom[molecule.getAtomCount()], 0, radical == null);
  }
  //}}}

  //{{{ findPrincipalChain - protected method

  /**
    Searches for possible principal chains. These are chains that go through the radical.
   */
  void findPrincipalChain(MolAtom a, MolAtom before, MolAtom[] chain, int atomCount,
      boolean freeEnd)
  {
    // chain is one shared buffer. Each recursion level writes its atom at atomCount, and sibling
    // calls overwrite the later slots. Excluding the previous atom is enough to avoid revisits in
    // an acyclic graph.
    chain[atomCount++] = a;

    // Becomes true once the path has passed the radical and stays true for every deeper step.
    freeEnd |= (a == radical);

    boolean backbranch = false;
    for (int i = a.getEdgeCount(); --i >= 0;) {
      MolAtom nxt = (MolAtom)a.getLigand(i);
      if (nxt == before) {
        continue;
      }
      if (nxt == root) {
        // checking root prohibits terminating at root, making it unavailable
        // as a group anchor
        //
        continue;
      }
      if (marker[molecule.indexOf(nxt)] == -1) {
        continue;
      }

      backbranch = true;
      findPrincipalChain(nxt, a, chain, atomCount, freeEnd);
    }
    // Only dead ends record a candidate, so each candidate runs from one end to another.
    if (backbranch) {
      return;
    }

    // A path that never passed the radical is dropped.
    if (!freeEnd) {
      return;
    }
    
    // Terminal one-atom groups are trimmed, and the result may be a new, shorter array.
    MolAtom[] tmp = removeGroups(chain, atomCount);
    if (tmp != chain) {
      chain = tmp;
      atomCount = chain.length;
    }

    if (atomCount > 1) {
      MolAtom[] all = new MolAtom[atomCount];
      System.arraycopy(chain, 0, all, 0, atomCount);
      
      // For mixed chains, seniorPart may narrow the path to the run of the senior element.
      chain = seniorPart(all);
  
  
      // With no radical, when seniorPart narrowed the path and groups exist, the run of atoms
      // sharing the first atom's element is offered as well. It is skipped when it is a
      // carbon-absorbing group, unless the narrowed path is a short ether analog with an external
      // connection.
      if (radical == null && chain != all && matches.size() > 0) {
        MolAtom[] homogeneousPart = homogeneousPart(all);

        if (isGroup(homogeneousPart) && !(Chem.isEtherAnalog(chain[0]) &&
              chain.length <= 2 && hasExternalConnection(chain[0])))
        {
          //do not add (avoid having no substituents)
        }
        else {
          addCandidate(homogeneousPart, homogeneousPart.length);
        }
      }
      
      atomCount = chain.length;
    }
    addCandidate(chain, atomCount);
  }
  //}}}
  
  //{{{ isGroup - protected method

  private boolean isGroup(MolAtom[] chain)
  {
    return asGroup(chain) != null;
  }
  //}}}

  //{{{ asGroup - protected method

  private GroupDictionary.Structure asGroup(MolAtom[] chain)
  {
    // Only a one-atom chain can be a group here. Matches rooted at that atom are scanned in list
    // order, and the first whose group absorbs carbon is returned.
    if (chain.length > 1) {
      return null;
    }

    MolAtom radical = chain[0];
    int senior = molecule.indexOf(radical);
    int index = groupRoots.indexOf(senior);

    while (index != -1) {
      GroupMatch match = (GroupMatch)matches.get(index);
      GroupDictionary.Structure group = match.group;
      if (group.eatCarbon) {
        return group;
      }
      index = groupRoots.indexOf(senior, index + 1);
    }
    return null;
  }
  //}}}

  //{{{ addCandidate - protected method

  /**
    Adds a new candidate to the principal chains if senior.
   */
  private void addCandidate(MolAtom[] chain, int atomCount)
  {
    // A positive result means the current best is preferred or the chain repeats it atom for atom.
    // A negative result means the new chain wins and replaces the list. Zero keeps both as ties.
    int betchain = betterPrincipalChain(chain, atomCount);
    if (betchain > 0) {
      return;
    }
    if (betchain < 0) {
      principalChains.clear();
    }

    // Copied because the caller's buffer is reused by the depth-first search.
    MolAtom[] thisChain = new MolAtom[atomCount];
    System.arraycopy(chain, 0, thisChain, 0, atomCount);
    principalChains.add(thisChain);
  }
  //}}}

  //{{{ addSeniority - protected method

  void addSeniority(MolAtom a, int[] seniority)
  {
    // Charged atoms contribute their ion seniority. The atom's group, found by start index and
    // otherwise by root index, contributes its suffix juniority.
    if (a.getCharge() != 0) {
      updateSeniority(SimpleGroup.ionSeniority(a), seniority);
    }

    int aIndex = molecule.indexOf(a);
    int index = groupStarts.indexOf(aIndex);
    if (index == -1) {
      index = groupRoots.indexOf(aIndex);
    }
    if (index == -1) {
      return;
    }

    GroupMatch match = (GroupMatch)matches.get(index);
    GroupDictionary.Structure g = match.group;
    updateSeniority(g.suffixJuniority, seniority);
  }
  //}}}

  private static void updateSeniority(int seniority, int[] superSeniority)
  {
    // superSeniority holds the lowest value seen and how often it occurred; -1 is ignored.
    // Example: starting at [5,1], adding 3 gives [3,1], another 3 gives [3,2], and 7 leaves it
    // unchanged.
    if (seniority == -1 || seniority > superSeniority[0]) {
      return;
    }
    if (seniority < superSeniority[0]) {
      superSeniority[0] = seniority;
      superSeniority[1] = 1;
    }
    else {
      ++superSeniority[1];
    }
  }

  static boolean isSeniorHeteroAtom(MolAtom a)
  {
    return Chem.parentSeniority(a.getAtno()) > 0;
  }

  /**
    Checks if the new chain is better (according to nomenclature rules) than the existing
    principal chains.
   */
  int betterPrincipalChain(MolAtom[] chain, int atomCount)
  {
    // An empty list gives -1, so the first candidate is always taken. Later chains are compared
    // with the first entry only, since all entries tie with it.
    if (principalChains.size() == 0) {
      return -1;
    }

    MolAtom[] curChain = (MolAtom[])principalChains.get(0);
    return compareChains(chain, atomCount, curChain);
  }
  //}}}

  //{{{ compareChains - protected method

  /**
    Compares two subchains (according to nomenclature rules).
   */
  int compareChains(MolAtom[] chain, int atomCount, MolAtom[] curChain)
  {
    return compareChains(chain, atomCount, curChain, this);
  }

  static int compareChains(MolAtom[] chain, MolAtom[] curChain)
  {
    return compareChains(chain, chain.length, curChain, null);
  }

  /**
   * Negative means chain beats curChain, positive means curChain is kept, and zero is a tie. The
   * criteria run in a fixed order, and the first nonzero difference decides.
   */
  private static int compareChains(MolAtom[] chain, int atomCount,
      MolAtom[] curChain, Acyclic ac)
  {
    // The same atoms in the same order return 1, so a duplicate path is never added twice.
    if (atomCount == curChain.length) {
      for (int i = atomCount; --i >= 0;) {
        if (chain[i] != curChain[i]) {
          break;
        }
        if (i == 0) {
          return 1;
        }
      }
    }

    // Only the instance form ranks by groups. A lower seniority value wins, then a higher count of
    // that value.
    if (ac != null) {
      int[] curSenior = ac.chainSeniority(curChain, curChain.length);
      int[] senior = ac.chainSeniority(chain, atomCount);
      int diff = (senior[0]- curSenior[0]);
      if (diff != 0) {
        return diff;
      }
      diff = curSenior[1] - senior[1];
      if (diff != 0) {
        return diff;
      }
    }

    // More senior heteroatoms win, then greater length. Example: with 2 heteroatoms against the
    // current 1, the result is 1 - 2 = -1 and the new chain wins.
    int curHeteros = 0, hetero = 0;
    for (int i = curChain.length; --i >= 0;) {
      if (isSeniorHeteroAtom(curChain[i])) {
        ++curHeteros;
      }
    }
    for (int i = atomCount; --i >= 0;) {
      if (isSeniorHeteroAtom(chain[i])) {
        ++hetero;
      }
    }
    int diff = curHeteros - hetero;
    if (diff != 0) {
      return diff;
    }

    diff = curChain.length - atomCount;
    if (diff != 0) {
      return diff;
    }

    // Lengths are equal from here on, so atomCount also indexes curChain. A higher top seniority,
    // then more atoms at that seniority, wins.
    int[] senior1 = seniorAtoms(chain, atomCount);
    int[] senior2 = seniorAtoms(curChain, atomCount);
    if ((diff = senior2[0] - senior1[0]) != 0) {
      return diff;
    }
    if ((diff = senior2[1] - senior1[1]) != 0) {
      return diff;
    }

    // More non-single bonds win, then more double bonds.
    int currentNonSingle = 0, nonSingle = 0;
    for (int i = curChain.length; --i >= 1;) {
      MolBond b;
      b = curChain[i - 1].getEdgeTo(curChain[i]);
      if (b.getType() != MolBond.SINGLE) {
        ++currentNonSingle;
      }
      b = chain[i - 1].getEdgeTo(chain[i]);
      if (b.getType() != MolBond.SINGLE) {
        ++nonSingle;
      }
    }
    diff = currentNonSingle - nonSingle;
    if (diff != 0) {
      return diff;
    }

    int currentDoubleBonds = 0, doubleBonds = 0;
    for (int i = curChain.length; --i >= 1;) {
      MolBond b;
      b = curChain[i - 1].getEdgeTo(curChain[i]);
      if (b.getType() == MolBond.DOUBLE) {
        ++currentDoubleBonds;
      }
      b = chain[i - 1].getEdgeTo(chain[i]);
      if (b.getType() == MolBond.DOUBLE) {
        ++doubleBonds;
      }
    }
    diff = currentDoubleBonds - doubleBonds;
    if (diff != 0) {
      return diff;
    }

    // The positions of senior heteroatoms in each chain are compared as sets with
    // Util.setComparison.
    int[] currentHeteroPos = new int[curHeteros];
    int[] heteroPos = new int[hetero];
    hetero = 0;
    curHeteros = 0;
    for (int i = atomCount; --i >= 0;) {
      if (isSeniorHeteroAtom(curChain[i])) {
        currentHeteroPos[curHeteros++] = i;
      }
      if (isSeniorHeteroAtom(chain[i])) {
        heteroPos[hetero++] = i;
      }
    }
    diff = Util.setComparison(heteroPos, currentHeteroPos);
    if (diff != 0) {
      return diff;
    }

    // The chain with the radical nearer index 0 wins. For example, a radical at position 0 against
    // position 2 gives 0 - 2 = -2.
    if (ac != null && ac.radical != null) {
      int curPos = Util.indexOf(ac.radical, curChain);
      int pos = Util.indexOf(ac.radical, chain);
      diff = pos - curPos;
      if (diff != 0) {
        return diff;
      }
    }

    // Positions of non-single bonds, then of double bonds, are compared as sets in the same way.
    int[] currentSingleBondPos = new int[currentNonSingle];
    int[] singleBondPos = new int[nonSingle];
    nonSingle = 0;
    currentNonSingle = 0;
    for (int i = curChain.length; --i >= 1;) {
      MolBond b;
      b = curChain[i - 1].getEdgeTo(curChain[i]);
      if (b.getType() != MolBond.SINGLE) {
        currentSingleBondPos[currentNonSingle++] = i;
      }
      b = chain[i - 1].getEdgeTo(chain[i]);
      if (b.getType() != MolBond.SINGLE) {
        singleBondPos[nonSingle++] = i;
      }
    }
    diff = Util.setComparison(singleBondPos, currentSingleBondPos);
    if (diff != 0) {
      return diff;
    }

    int[] currentDoubleBondPos = new int[currentDoubleBonds];
    int[] doubleBondPos = new int[doubleBonds];
    doubleBonds = 0;
    currentDoubleBonds = 0;
    for (int i = curChain.length; --i >= 1;) {
      MolBond b;
      b = curChain[i - 1].getEdgeTo(curChain[i]);
      if (b.getType() == MolBond.DOUBLE) {
        currentDoubleBondPos[currentDoubleBonds++] = i;
      }
      b = chain[i - 1].getEdgeTo(chain[i]);
      if (b.getType() == MolBond.DOUBLE) {
        doubleBondPos[doubleBonds++] = i;
      }
    }
    diff = Util.setComparison(doubleBondPos, currentDoubleBondPos);
    if (diff != 0) {
      return diff;
    }

    // Branch points include atoms listed in substituted, inner atoms with more than two bonds, and
    // ends with more than one bond. More branch points win, then their position sets are compared.
    IntVector branches = new IntVector(atomCount);
    IntVector currentBranches = new IntVector(atomCount);
    if (ac != null && ac.substituted != null) {
      for (int i = atomCount; --i >= 0;) {
        int atomIndex = ac.molecule.indexOf(curChain[i]);
        if (Util.indexOf(atomIndex, ac.substituted) != -1) {
          currentBranches.add(i);
        }
        atomIndex = ac.molecule.indexOf(chain[i]);
        if (Util.indexOf(atomIndex, ac.substituted) != -1) {
          branches.add(i);
        }
      }
    }
    for (int i = atomCount - 1; --i >= 1;) {
      if (curChain[i].getEdgeCount() > 2) {
        currentBranches.add(i);
      }
      if (chain[i].getEdgeCount() > 2) {
        branches.add(i);
      }
    }
    if (curChain[0].getEdgeCount() > 1) {
      currentBranches.add(0);
    }
    if (curChain[atomCount - 1].getEdgeCount() > 1) {
      currentBranches.add(atomCount - 1);
    }
    if (chain[0].getEdgeCount() > 1) {
      branches.add(0);
    }
    if (chain[atomCount - 1].getEdgeCount() > 1) {
      branches.add(atomCount - 1);
    }
    diff = (currentBranches.size() - branches.size());
    if (diff != 0) {
      return diff;
    }
    diff = Util.setComparison(branches.toArray(), currentBranches.toArray());
    if (diff != 0) {
      return diff;
    }

    return 0;
  }
  //}}}

  static int[] seniorAtoms(MolAtom[] chain, int atomCount)
  {
    // Returns the highest parentSeniority and how many atoms have it. Example: seniorities 2, 0, 2
    // give [2,2]. Starting at zero means that when all atoms score 0, the count is the chain
    // length.
    int[] retval = new int[2];
    for (int i = atomCount; --i >= 0;) {
      MolAtom a = chain[i];
      int seniority = Chem.parentSeniority(a.getAtno());
      if (seniority == retval[0]) {
        ++retval[1];
      }
      else if (seniority > retval[0]) {
        retval[0] = seniority;
        retval[1] = 1;
      }
    }
    return retval;
  }

  int[] chainSeniority(MolAtom[] curChain, int chainLength)
  {
    int[] superSeniority = new int[2];

    // A single charged atom is scored with GroupDictionary.Structure.seniority from its charge
    // sign and element. Any other chain starts at Integer.MAX_VALUE and takes the lowest value its
    // atoms supply, staying at MAX_VALUE with count 0 when no atom supplies one.
    if (chainLength == 1 && curChain[0].getCharge() != 0) {
      MolAtom a = curChain[0];
      int seniority = GroupDictionary.Structure.seniority(
          a.getCharge() < 0 ? 4 : 6,
          Chem.seniority(a.getAtno()),
          0);
      superSeniority[0] = seniority;
    }
    else {
      superSeniority[0] = Integer.MAX_VALUE;
      for (int i = chainLength; --i >= 0;) {
        MolAtom a = curChain[i];
        addSeniority(a, superSeniority);
      }
    }
    return superSeniority;
  }

  static int compare(Chain c1, Chain c2)
  {
    // Chains are ranked by comparing their substituent lists with
    // Util.alphabeticalPointToPointComparison.
    java.util.List b1 = c1.modifiers.getSubstituents();
    java.util.List b2 = c2.modifiers.getSubstituents();
    return Util.alphabeticalPointToPointComparison(b1, b2);
  }
  //}}}

  //{{{ branches - protected method

  /**
    Creates branches that are connected to the given end chain.
   */
  Part[] branches(MolAtom[] chain, HashMap owners)
  {
    return branches(chain, owners, false, radical != null);
  }
  //}}}

  Part[] branches(MolAtom[] chain, HashMap owners, boolean detachedBranch,
      boolean prefixOnly)
  {
    // A chain spanning the whole molecule has no branches and yields null; findEther relies on
    // this.
    if (chain.length == molecule.getAtomCount()) {
      return null;
    }
    
    // When naming a parent, groups on or next to the chain with the best positive suffix juniority
    // may still be formed even without a prefix name.
    int groupAllowed = radical != null ? 0 : getBestBranchJuniority(chain);
    
    ArrayList list = new ArrayList();
    for (int i = chain.length; --i >= 0;) {
      MolAtom a = chain[i];

      // A group starting on a chain atom becomes a part there. For a terminal atom of a longer
      // chain, its chain neighbour is passed as the other end; interior atoms and one-atom chains
      // pass null.
      int index = groupStarts.indexOf(molecule.indexOf(a));
      if (index != -1) {
        GroupMatch match = match(index);
        GroupDictionary.Structure group = match.group;
        // Make sure that prefix is made if required
        if (group.prefixName != null ||
            radical == null && group.suffixJuniority == groupAllowed) {
          MolAtom otherEnd = null;
          if (i == 0 && chain.length > 1) {
            otherEnd = chain[1];
          }
          else if (i > 0 && i == chain.length - 1) {
            otherEnd = chain[i - 1];
          }
          CharacteristicGroup root = group(index, a, otherEnd, a);
          list.add(root);
        }
      }

      // Neighbours off the chain that are not root and not marked -2 or below each yield a child.
      // A plain branch from a fresh instance is made when no group starts there, or when only
      // prefixes are allowed and the group has none. Otherwise the group part is used, its owners
      // are recorded, and eatCarbon is cleared.
      for (int j = a.getEdgeCount(); --j >= 0;) {

        MolAtom a2 = (MolAtom)a.getLigand(j);
        if (i != 0 && a2 == chain[i - 1] ||
              i != chain.length - 1 && a2 == chain[i + 1]) {
          continue;
        }
        if (a2 == root) {
          continue;
        }
        
        int index2 = molecule.indexOf(a2);
        int index3 = groupStarts.indexOf(index2);
        if (marker[index2] <= -2) {
          continue;
        }
        
        Part child; // group or branch
        if (index3 == -1 || (prefixOnly && match(index3).group.prefixName == null)) {
          Acyclic branch = new Acyclic(
              molecule, atomIndexMap, a, a2, topologyAnalyser);
          child = branch.branch(detachedBranch, false);
        }
        else {
          CharacteristicGroup root = group(index3, a, a2);
          if (owners != null) {
            GroupMatch match = match(index3);
            match.setOwners(molecule, owners, root);
          }
          root.eatCarbon = false;
          
          child = root;
        }
        
        list.add(child);
      }
    }
    return (Part[])list.toArray(new Part[list.size()]);
  }
  
  private int getBestBranchJuniority(MolAtom[] chain)
  {
    // Returns the lowest positive suffix juniority among groups starting on chain atoms, or, for a
    // chain atom where none starts, among groups starting on its eligible off-chain neighbours.
    // Returns Integer.MAX_VALUE if there is none.
    int retval = Integer.MAX_VALUE;
    for (int i = chain.length; --i >= 0;) {
      MolAtom a = chain[i];

      int index = groupStarts.indexOf(molecule.indexOf(a));
      if (index != -1) {
        GroupMatch match = match(index);
        GroupDictionary.Structure group = match.group;
        if (group.suffixJuniority > 0 && group.suffixJuniority < retval) {
          retval = group.suffixJuniority;
        }
      }
      else {
        for (int j = a.getEdgeCount(); --j >= 0;) {
          MolAtom a2 = (MolAtom)a.getLigand(j);
          if (i != 0 && a2 == chain[i - 1] ||
                i != chain.length - 1 && a2 == chain[i + 1]) {
            continue;
          }
          if (a2 == root) {
            continue;
          }
          
          int a2Index = molecule.indexOf(a2);
          int index2 = groupStarts.indexOf(a2Index);
          if (marker[a2Index] <= -2 || index2 == -1) {
            continue;
          }
          
          GroupMatch match = match(index2);
          GroupDictionary.Structure group = match.group;
          if (group.suffixJuniority > 0 && group.suffixJuniority < retval) {
            retval = group.suffixJuniority;
          }
        }
      }
    }
    return retval;
  }
  
  //{{{ findGroupOnRadical - protected method

  Part findGroupOnRadical()
  {
    // Applies only when a radical exists and some group starts exactly at it.
    if (radical == null || matches.size() == 0) {
      return null;
    }

    int index = molecule.indexOf(radical);
    int groupIndex = groupStarts.indexOf(index);

    if (groupIndex != -1) {
      return group(groupIndex, root, radical);
    }
    return null;
  }
  //}}}

  //{{{ getParentGroup - protected method

  CharacteristicGroup getParentGroup(boolean require)
  {
    int groupIndex = findParentGroup(require);
    if (groupIndex < 0) {
      return null;
    }
    
    return group(groupIndex, root, molecule.getAtom(groupStarts.get(groupIndex)));
  }

  /**
    @param require  Group with suffix name should be found
    @return         the index of the searched group in matches
   */
  int findParentGroup(boolean require)
  {
    // Returns no parent group when a radical exists. Negative juniorities are treated as MAX_VALUE
    // - 1, so they still beat the starting value. The scan runs from the last match down and needs
    // a strictly lower value, so ties keep the higher index. Example: juniorities 3, 1, 1 at
    // indexes 0 to 2 return 2.
    if (radical != null) {
      return -1;
    }

    int retgroupIndex = -1;
    int bestGroup = Integer.MAX_VALUE;
    
    for (int groupIndex = matches.size(); --groupIndex >= 0;) {
      GroupMatch match = match(groupIndex);
      GroupDictionary.Structure g = match.group;

      if (require && g.suffixName == null) {
        continue;
      }

      int groupSenior = g.suffixJuniority >= 0 ? g.suffixJuniority : (Integer.MAX_VALUE - 1);
      
      if (groupSenior < bestGroup) {
        bestGroup = groupSenior;
        // When a suffix is required, the most senior group counts only if it is alwaysParent; a
        // more senior group without that flag cancels any earlier pick.
        if (!require || g.alwaysParent) {
          retgroupIndex = groupIndex;
        }
        else {
          retgroupIndex = -1;
        }
      }
    }
    
    return retgroupIndex;
  }
  //}}}
  
  Part findEther(boolean asParent)
  {
    if (getRootBond() != null && getRootBond().getType() != MolBond.SINGLE) {
      // ethers with double bonds are not allowed
      //
      return null;
    }
    MolAtom a;
    // The ether atom is the radical, or the only atom of a one-atom molecule; otherwise there is
    // no ether.
    if (radical != null) {
      a = radical;
    }
    else if (molecule.getAtomCount() != 1) {
      return null;
    }
    else {
      a = molecule.getAtom(0);
    }

    // The atom must not be consumed by a group, must have at most two bonds, and must be an ether
    // analog.
    if (marker[molecule.indexOf(a)] < 0 || a.getBondCount() > 2) {
      return null;
    }
    if (!Chem.isEtherAnalog(a)) {
      return null;
    }

    MolAtom neighbor;
    // The first neighbour other than root becomes the substituent on the ether atom.
    for (int i = a.getBondCount(); --i >= 0;) {
      neighbor = (MolAtom)a.getLigand(i);
      if (neighbor != root) {
        Acyclic acyclic = new Acyclic(
            molecule, atomIndexMap, a, neighbor, topologyAnalyser);
        Part substituent = acyclic.branch();
        return new EtherSubstituent(root, a, substituent);
      }
    }
    
    // no neighbour besides the root here: look for a connection in the
    // original molecule
    //
    return externalEther(a, asParent);
  }

  boolean hasExternalConnection(MolAtom matched)
  {
    MolAtom global = global(matched);
    if (global == null) {
      return false;
    }
    // True when the original atom has exactly two bonds and at least one more than in this
    // molecule. For example, original 2 and local 1 gives true, while local 2 gives false.
    return global.getBondCount() == 2 &&
        global.getBondCount() >= matched.getBondCount() + 1;
  }
  
  // pyridine 1-oxide
  //         1 O-
  //        2 3 4
  //         3-
  //
  Part externalEther(MolAtom x, boolean asParent)
  {
    if (!hasExternalConnection(x)) {
      return null;
    }
    MolAtom glob = global(x);
    Part p = null;
    // Original neighbours other than root's original are looked up by owner. A second owned
    // neighbour makes an EtherParent joining both owners; a single one gives an EtherSubstituent
    // unless a parent is wanted.
    for (int i = glob.getEdgeCount(); --i >= 0;) {
      MolAtom b = (MolAtom)glob.getLigand(i);
      if (b == SubmoleculeBuilder.originalAtom(root)) {
        continue;
      }
      Part q = topologyAnalyser.getOwner(b);
      if (q == null) {
        continue;
      }
      if (p != null) {
        return new EtherParent(molecule, root, x.getAtno(), p, q, global(x));
      }
      p = q;
    }
    if (p != null && !asParent) {
      return new EtherSubstituent(root, x, p);
    }
    return null;
  }

  Part findEther(MolAtom[] chain) throws CloneNotSupportedException
  {
    // Only a single atom, or two atoms of the same element, that is an ether analog qualifies.
    if (chain.length != 1 && !(chain.length == 2 && chain[0].getAtno() == chain[1].getAtno())) {
      return null;
    }
    if (!Chem.isEtherAnalog(chain[0])) {
      return null;
    }

    // marker is saved and restored around each trial so that building these branches leaves no
    // marks.
    int[] tmp = marker.clone();
    Part[] symmetrical = branches(chain, null, true, true);
    marker = tmp;

    // With exactly two sides, one set of branches is built detached and one attached. The
    // comparison decides which detached side becomes the parent p1. The attached branch of the
    // other side, p3, goes inside the ether, which is added to p1 at p2's radical position, or -1
    // when p2 has no original molecule.
    if (symmetrical != null && symmetrical.length == 2) {
      tmp = marker.clone();
      Part[] alternative = branches(chain, null, false, true);
      marker = tmp;

      Part p1, p2, p3;
      if (ParentFinder.compare(symmetrical[0], symmetrical[1]) >= Util.randomInt(2)) {
        p1 = symmetrical[1];
        p2 = alternative[1];
        p3 = alternative[0];
      }
      else {
        p1 = symmetrical[0];
        p2 = alternative[0];
        p3 = alternative[1];
      }
      if (!p1.canBeParent()) {
        return null;
      }

      EtherSubstituent ether;
      if (chain.length == 2) {
        ether = new EtherSubstituent(p1.radical, chain[0], chain[1], p3);
      }
      else {
        ether = new EtherSubstituent(p1.radical, chain[0], p3);
      }
      p1.addSubstituent(ether, p2.originalMolecule == null ? -1 :
          p2.originalMolecule.indexOf(p2.radical));
      return p1;
    }
    else {
      return null;
    }
  }

  static int seniorAtom(MolAtom[] chain)
  {
    // If any atom is charged, only charged atoms can be senior.
    boolean atomicIons = false;
    for (int i = chain.length; --i >= 0;) {
      if (chain[i].getCharge() != 0) {
        atomicIons = true;
        break;
      }
    }

    int senior = -1;

    // Picks the highest parentSeniority. The scan runs downward and needs a strictly higher value
    // to replace, so ties keep the higher index. It returns -1 only for an empty chain.
    for (int i = chain.length; --i >= 0;) {
      MolAtom a = chain[i];
      
      if (atomicIons && a.getCharge() == 0) {
        continue;
      }
      if (senior != -1 && Chem.parentSeniority(a.getAtno()) <= Chem.parentSeniority(chain[senior].getAtno())) {
        continue;
      }

      senior = i;
    }

    return senior;
  }

  MolAtom[] seniorPart(MolAtom[] chain)
  {
    int senior = -1;
    
    // With a radical, the chain is centred on the radical's position instead of the most senior
    // atom.
    if (radical == null) {
      senior = seniorAtom(chain);
    }
    else {
      senior = Util.indexOf(radical, chain);
    }
    if (senior == -1) {
      throw new Error("Radical not found in chain");
    }

    MolAtom a = chain[senior], b;
    boolean atomicParent = true;
    int heteroatomCount = 0;
    int previousHeteroAtno = -1;
    // Counts runs of the same non-carbon element. Example: O, C, O gives 2, and N, N gives 1.
    // atomicParent stays true only if every atom shares the senior atom's element.
    for (int i = chain.length; --i >= 0;) {
      b = chain[i];
      int atno = b.getAtno();
      if (atno != 6 && atno != previousHeteroAtno) {
        ++heteroatomCount;
      }
      previousHeteroAtno = atno;
      atomicParent &= b.getAtno() == a.getAtno();
    }

    // A mixed chain with fewer than four such runs is cut to the run of the senior element around
    // the senior atom, in reverse order. Example: C, O, O, C with senior index 1 becomes the two O
    // atoms, swapped.
    if (!atomicParent && heteroatomCount < 4) {
      int start = senior, end = senior;
      while (start > 0 && chain[start - 1].getAtno() == chain[senior].getAtno()) {
        --start;
      }
      while (end < chain.length - 1 && chain[end + 1].getAtno() == chain[senior].getAtno()) {
        ++end;
      }

      MolAtom[] newChain = new MolAtom[end - start + 1];
      for (int i = newChain.length; --i >= 0;) {
        newChain[i] = chain[end - i];
      }
      chain = newChain;
    }
    return chain;
  }

  MolAtom[] homogeneousPart(MolAtom[] chain)
  {
    // Returns the leading run of atoms sharing chain[0]'s element, always at least one atom.
    // Example: S, S, C gives S, S.
    int start = 0;
    for (; start < chain.length - 1 &&
        chain[start + 1].getAtno() == chain[0].getAtno(); start++)
    {
      // empty
    }
    MolAtom[] homogeneous = new MolAtom[start + 1];
    for (int i = homogeneous.length; --i >= 0;) {
      homogeneous[i] = chain[i];
    }

    return homogeneous;
  }

  //{{{ findEnds - protected method

  /**
    Looks for end atoms that are possible to attach to `root'.
   */
  MolAtom[] findEnds(MolAtom root)
  {
    ArrayList result = new ArrayList();
    // A depth-first search from the radical, directed away from root. If the radical itself has
    // one edge, it is the only end.
    findEnds(radical, root, result);
    return (MolAtom[])result.toArray(new MolAtom[result.size()]);
  }
  //}}}

  //{{{ findEnds - protected method

  void findEnds(MolAtom a, MolAtom before, ArrayList ends)
  {
    if (a.getEdgeCount() == 1) {
      ends.add(a);
      return;
    }

    for (int i = a.getEdgeCount(); --i >= 0;) {
      MolAtom next = (MolAtom)a.getLigand(i);
      if (next == before) {
        continue;
      }
      findEnds(next, a, ends);
    }
  }
  //}}}

  //{{{ bestChain - protected method

  Part bestChain(Part[] chains)
  {
    // Any candidate that is not a Chain is returned at once, scanning from the last. Otherwise the
    // chain with the lowest substituent comparison wins, and ties may switch at random via
    // Util.randomBoolean.
    int i = chains.length;
    while (--i >= 0) {
      if (!(chains[i] instanceof Chain)) {
        return chains[i];
      }
    }
    Chain retval = (Chain)chains[0];
    for (i = chains.length; --i >= 1;) {
      int c = compare((Chain)chains[i], retval);
      if (c < 0 || (c == 0 && Util.randomBoolean())) {
        retval = (Chain)chains[i];
      }
    }
    return retval;
  }
  //}}}
  
  //{{{ isSingleAtomGroup - protected method

  boolean isSingleAtomGroup(MolAtom a, MolAtom b)
  {
    // Two atoms of the same element never form a group. A single bond asks isGroup and a double
    // bond asks isGroup2; the atoms must be bonded.
    if (a.getAtno() == b.getAtno()) {
      return false;
    }
    int bondType = a.getEdgeTo(b).getType();
    switch (bondType) {
    case MolBond.SINGLE:
      return SimpleGroup.isGroup(a);
    case MolBond.DOUBLE:
      return SimpleGroup.isGroup2(a);
    default:
      return false;
    }
  }
  //}}}

  //{{{ removeGroups - protected method

  MolAtom[] removeGroups(MolAtom[] chain, int chainLength)
  {
    // A one-atom chain is never trimmed.
    if (chainLength == 1) {
      return chain;
    }

    int start = 0;
    int end = chainLength;

    MolAtom a;
    // The first atom is trimmed when it is not the radical, is terminal in the original (or has no
    // original) and forms a one-atom group with its neighbour.
    a = chain[0];
    if (a != radical) {
      MolAtom local = global(a);
      if (local == null || local.getBondCount() <= 1) {
        if (isSingleAtomGroup(a, chain[1])) {
          ++start;
        }
      }
    }

    // The last atom is tested the same way, apart from the radical check.
    a = chain[chainLength - 1];
    MolAtom local = global(a);
    if (local == null || local.getBondCount() <= 1) {
      if (isSingleAtomGroup(a, chain[chainLength - 2])) {
        --end;
      }
    }
    if (start == 0 && end == chainLength) {
      return chain;
    }
    // If both ends of a two-atom chain would go, nothing would remain, so the chain is kept whole.
    if (start == end) {
      return chain;
    }

    MolAtom[] result = new MolAtom[end - start];
    System.arraycopy(chain, start, result, 0, end - start);

    return result;
  }
  //}}}

  //{{{ functional group methods

  GroupMatch match(int index)
  {
    return (GroupMatch)matches.get(index);
  }

  void findGroups()
  {
    // Each search hit passes a full validation loop over its mapped atoms, then isAcceptable,
    // before any atom is marked. A hit touching an atom already marked -1 is rejected.
    GroupSearch search = new GroupSearch(molecule);
    search:
    while (search.findNext()) {
      GroupDictionary.Structure g = search.getMatch().cloneIfNeeded(molecule);
      int group = search.getMatchRoot();
      int[] map = search.getMatchedAtoms();
      
      Molecule query = search.getQuery();
      ArrayList subsRoots = new ArrayList();
      boolean aminoMatch = false;

      // first check if we match fully, otherwise the acceptance
      // method may wrongly interpret it
      //
      for (int i = map.length; --i >= 0;) {
        // The loop runs from the last mapped atom down, so aminoMatch, which is set at the last
        // index, is already known when index 0 is checked.
        int orig = map[i];
        if (marker[orig] == -1) {
          continue search;
        }
        MolAtom atom = molecule.getAtom(orig);
        MolAtom queryAtom = query.getAtom(i);
        
        MolAtom globalAtom = global(atom);
        if (globalAtom == null) {
          globalAtom = atom;
        }

        int valence = queryAtom.getValenceProp();
        if (valence > 0 && globalAtom.getValence() != valence) {
          continue search;
        }

        if (atom == radical && !g.checkRadical(globalAtom, queryAtom)) {
          continue search;
        }

        if (!g.checkMatchedAtom(globalAtom, queryAtom)) {
          continue search;
        }

        // For an amino match, the root atom is accepted if its bond count equals the query's or it
        // has a carbon neighbour.
        if (i == 0 && aminoMatch) {
          boolean aminoCheck = false;
          if (aminoMatch) {
            if (globalAtom.getBondCount() == queryAtom.getBondCount()) {
              aminoCheck = true;
            }
            else {
              for (int n = globalAtom.getBondCount(); --n >= 0;) {
                MolAtom atn = (MolAtom)globalAtom.getLigand(n);
                if (atn.getAtno() == 6) {
                  aminoCheck = true;
                }
              }
            }
          }
          if (!aminoCheck) {
            continue search;
          }
          continue;
        }
        else if (i == 0 && !g.checkAllSubstitutions()) {
          continue;
        }
        if (queryAtom.getAtno() == 112) {
          continue;
        }

        if (globalAtom.getBondCount() != queryAtom.getBondCount()) {
          if (!g.checkSubstitutedAtom(globalAtom, queryAtom, molecule, map)) {
            continue search;
          }
        }
          
        // A nitrogen radical must be the last mapped atom and, when there is a root, be singly
        // bonded to it in the original molecule.
        if (atom == radical && atom.getAtno() == 7) {
          if (i != map.length - 1) {
            continue search;
          }
          if (this.root != null) {
            MolBond b = global(radical).getEdgeTo(global(this.root));
            if (b == null || b.getType() != MolBond.SINGLE) {
              continue search;
            }
          }
          aminoMatch = true;
        }
      } // checking match


      if (!g.isAcceptable()) {
        continue search;
      }

      // group is acceptable, can be used to build parts now
      //

      for (int i = map.length; --i >= 0;) {
        int orig = map[i];
        boolean markAtom = true;
        
        // the root atom of `map' does not participate in the group
        //
        if (i == 0) {
          // A group that absorbs carbon leaves its root atom unmarked so the root can still serve
          // chains.
          if (g.eatCarbon) {
            markAtom = false;
          }
        }
        else {
          MolAtom atom = molecule.getAtom(orig);
          MolAtom queryAtom = query.getAtom(i);

          MolAtom globalAtom = global(atom);
          if (globalAtom == null) {
            globalAtom = atom;
          }

          if (atom == radical && atom.getAtno() == 7) {
            // Records the index this match will get in matches, and clears radical so that later
            // steps name the structure as that group.
            turnedGroup = matches.size();
            radical = null;
          }
          
          // Query atoms with atomic number 112 stay unmarked and flag the match as incomplete.
          // Atoms with extra bonds in the original go to findSubstituents.
          if (queryAtom.getAtno() == 112) {
            markAtom = false;
            this.incompleteMatch = true;
          }
          else {
            if (globalAtom.getBondCount() != queryAtom.getBondCount()) {
              findSubstituents(map, subsRoots, orig, atom, g.canHaveSubstituents());
            }
          }
        }
          
        if (markAtom) {
          marker[orig] = -1;
        }
      }
      // A group root counts down its free bonds: the first match sets marker to bondCount+1, and
      // each match subtracts 1, or the query root's bond count for carbon-absorbing groups. At 2
      // or less the root becomes an additional end. Example: a root with 3 bonds goes 4 to 3, then
      // to 2 and is added.
      if (group >= 0 && marker[group] >= 0) {
        if (marker[group] == 0) {
          // started
          marker[group] = molecule.getAtom(group).getBondCount() + 1;
        }
        int dec;
        if (g.eatCarbon) {
          // group atom was not matched
          dec = query.getAtom(0).getBondCount();
        }
        else {
          dec = 1;
        }
        marker[group] -= dec;
        if (marker[group] <= 2) {
          additionalEnds.add(group);
        }
      }

      // Appended together so the parallel lists stay aligned by index.
      GroupMatch match = new GroupMatch(g, map, subsRoots);

      matches.add(match);
      groupRoots.add(group);
      groupStarts.add(search.getMatchStart());
    } // search for group
  }
  //}}}

  //{{{ findSubstituents - private method

  private void findSubstituents(int[] map, ArrayList V, int pos, MolAtom radical,
      boolean excludeSubstituents)
  {
    // With the flag true, the atom, its neighbours outside the match except root, and a closing
    // null are recorded, and pos is mapped to the match root map[0]. Otherwise the atom and
    // everything reachable through those neighbours is marked visited.
    if (excludeSubstituents) {
      V.add(radical);
    }
    else {
      marker[molecule.indexOf(radical)] = -1;
    }
    for (int i = radical.getBondCount(); --i >= 0;) {
      MolAtom a = (MolAtom)radical.getLigand(i);
      if (a == root) {
        continue;
      }
      int index = molecule.indexOf(a);
      if (Util.indexOf(index, map) != -1) {
        continue;
      }
      if (excludeSubstituents) {
        V.add(a);
      }
      else {
        markChain(a);
      }
    }
    if (!excludeSubstituents) {
      return;
    }
    V.add(null);
    substituentRootGroupRoot[pos] = map[0];
  }
  //}}}

  //{{{ markChain - private method

  private void markChain(MolAtom a)
  {
    // Marks atoms -1 in a flood fill that stops at any negative marker. Marking before recursing
    // stops the walk from going back to the atom it came from.
    int index = molecule.indexOf(a);
    if (marker[index] < 0) {
      return;
    }

    marker[index] = -1;

    for (int i = a.getBondCount(); --i >= 0;) {
      markChain((MolAtom)a.getLigand(i));
    }
  }
  //}}}

  //{{{ misc methods

  private String debugPrintChainIndexes(MolAtom[] chain)
  {
    IntVector v = new IntVector();
    for (int i = 0; i < chain.length; ++i) {
      v.add(SubmoleculeBuilder.indexOf(chain[i]));
    }
    return Util.print(v.toArray());
  }
  //}}}
}
