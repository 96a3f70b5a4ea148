package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A named piece of the molecule: a parent hydride, a substituent or a characteristic group.
 * Parts form a tree through parent and their substituents.
 */
abstract class Part {
    /** The part this one is a substituent of. */
    Part parent;
    /** The atom of the parent this part is attached to. */
    MolAtom root;
    /** The atom of this part carrying the free valence, or null. */
    MolAtom radical;
    /** The atoms and bonds of this part (copies of the molecule's); null for single groups. */
    Molecule originalMolecule;
    /** Maps original atoms to the parts that own them (groups inside a chain). */
    HashMap owners;
    /** Per atom: the component and flags of spiro numbering (see GeneralSpiroNamer.encode). */
    int[] primes;

    private String prefixName;

    Part(Molecule mol) {
        originalMolecule = mol;
        primes = new int[mol.getAtomCount()];
    }

    Part(MolAtom atom) {
        root = atom;
    }

    /** The name of the part as a parent (or as a whole molecule). */
    abstract String getName();

    /** The name of the part as a substituent prefix. */
    String computePrefixName() {
        return getName();
    }

    String getPrefixName() {
        if (prefixName == null)
            prefixName = computePrefixName();
        return prefixName;
    }

    void resetPrefixName() {
        prefixName = null;
    }

    /**
     * Rank as parent, lower is more senior: rings before chains, then the more senior
     * heteroatom, then more atoms.
     */
    int parentSeniority() {
        if (originalMolecule == null)
            return Integer.MAX_VALUE;
        int hetero = 0;
        for (int i = getAtomCount(); --i >= 0;)
            hetero = Math.max(hetero, Chem.parentSeniority(getAtom(i).getAtno()));
        return (cyclic() ? 0 : 6 << 28) + ((20 - hetero) << 22) + ((1 << 22) - 1 - Math.min(getAtomCount(), (1 << 22) - 1));
    }

    /** Class of the principal characteristic group of this part, MAX_VALUE if none. */
    int getSeniorityClass() {
        int j = suffixJuniority();
        return j > 0 ? GroupDictionary.Structure.seniorityClass(j) : Integer.MAX_VALUE;
    }

    /** Compares two parts of the same kind; negative if this one is more senior. */
    int compareSeniority(Part o) {
        return 0;
    }

    boolean cyclic() {
        return false;
    }

    boolean hasRadical() {
        return radical != null;
    }

    int getCharge() {
        if (originalMolecule == null)
            return radical == null ? 0 : radical.getCharge();
        int charge = 0;
        for (int i = getAtomCount(); --i >= 0;)
            charge += SubmoleculeBuilder.originalAtom(getAtom(i)).getCharge();
        return charge;
    }

    boolean hasCharge() {
        return getCharge() != 0;
    }

    /** True if the prefix name needs enclosing marks. */
    boolean complex() {
        return false;
    }

    int getAtomCount() {
        return originalMolecule.getAtomCount();
    }

    MolAtom getAtom(int i) {
        return originalMolecule.getAtom(i);
    }

    /** The part that owns the original atom, or null. */
    Part getRealParent(MolAtom a) {
        return owners == null ? null : (Part)owners.get(a);
    }

    /** Claims the original of atom a, unless a group already owns it. */
    void makeOwner(MolAtom a) {
        if (owners == null)
            owners = new HashMap();
        owners.putIfAbsent(SubmoleculeBuilder.originalAtom(a), this);
    }

    /** The part that takes sub instead of this one, or null if this one takes it. */
    Part getRealParent(Part sub) {
        Part p = getRealParent(SubmoleculeBuilder.originalAtom(sub.root));
        return p == this ? null : p;
    }

    /** Adds a substituent at its root atom. */
    void addSubstituent(Part sub) {
        int locant = -1;
        if (originalMolecule != null)
            locant = originalMolecule.indexOf(SubmoleculeBuilder.localAtom(SubmoleculeBuilder.originalAtom(sub.root), originalMolecule));
        addSubstituent(sub, locant);
    }

    void addSubstituent(Part sub, int atno) {
        throw new Error("Unhandled case: " + getClass().getName() + " takes no substituents");
    }

    /** Marks the substituents of the list that this part already describes. */
    void removeSubstituents(ArrayList substituents) {
    }

    /** Juniority of the part as a suffix group; zero or less if it cannot be a suffix. */
    int suffixJuniority() {
        return 0;
    }

    boolean canBeParent() {
        return parentSeniority() != Integer.MAX_VALUE;
    }

    boolean isBenzene() {
        return false;
    }

    boolean isMethane() {
        return false;
    }

    /** True if no hydro prefixes are written for this part. */
    boolean noHydro() {
        return false;
    }

    int getRadicalIndex() {
        return radical == null ? -1 : originalMolecule.indexOf(radical);
    }

    /** Stereo of the bond to the parent if the parent's name describes it, otherwise 0. */
    int getParentRootBondStereo() {
        return 0;
    }

    /** Group locant N (written with primes) of an unlabelled atom, distinct per atom. */
    static int Nlocant(MolAtom a) {
        return -1000 - Math.max(0, SubmoleculeBuilder.indexOf(a));
    }
}
