/*
 * Builds prefix names for a group bonded through a chalcogen. The chalcogen is the radical atom,
 * an optional second atom marks a doubled chain, and the attached part supplies the stem through
 * its own prefix name; parent lookup asks that part first.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;

/**
 * A substituent R-O-, R-S-, R-O-O- ... named from the prefix name of R: methoxy, pentyloxy,
 * methylsulfanyl, methylperoxy.
 */
class EtherSubstituent extends SimplePart {
    /** The atom after the chalcogen in -O-O-, or null. */
    MolAtom second;
    /**
     * May be null at construction, but computePrefixName and bracket dereference it, so it must be
     * set before naming.
     */
    Part substituent;

    EtherSubstituent(MolAtom root, MolAtom a, Part substituent) {
        this(root, a, null, substituent);
    }

    EtherSubstituent(MolAtom root, MolAtom a, MolAtom b, Part substituent) {
        super(root);
        radical = a;
        second = b;
        this.substituent = substituent;
        if (substituent != null)
            substituent.parent = this;
    }

    String getName() {
        return getPrefixName();
    }

    String computePrefixName() {
        String s = substituent.getPrefixName();
        boolean two = second != null;
        switch (radical.getAtno()) {
            case 8:
                if (two)
                    return bracket(s) + "peroxy";
                // Only these five simple stems drop "yl": "methyl" becomes "meth", giving
                // "methoxy", while "pentyl" falls through to "pentyloxy".
                if (!substituent.complex() && (s.equals("methyl") || s.equals("ethyl") || s.equals("propyl")
                                               || s.equals("butyl") || s.equals("phenyl")))
                    return s.substring(0, s.length() - 2) + "oxy";
                return bracket(s) + "oxy";
            case 16: return bracket(s) + (two ? "disulfanyl" : "sulfanyl");
            case 34: return bracket(s) + (two ? "diselanyl" : "selanyl");
            case 52: return bracket(s) + (two ? "ditellanyl" : "tellanyl");
            // NamingCentral reports this Error as a naming error.
            default: throw new Error("Unhandled case: ether atom #" + radical.getAtno());
        }
    }

    private String bracket(String s) {
        return substituent.complex() ? Util.parenthesize(s) : s;
    }

    boolean complex() {
        // Anything but a single oxygen counts as complex, so methylsulfanyl is complex.
        return substituent.complex() || second != null || radical.getAtno() != 8;
    }

    int[][][] recognize() {
        // A single numbering with null descriptor and locants.
        return new int[][][] {{null, null}};
    }

    String nameDescriptor(int[] descriptor, int[] locants, boolean senior, boolean hasSatBase) {
        return getPrefixName();
    }

    Part getRealParent(MolAtom a) {
        Part p = substituent.getRealParent(a);
        return p != null ? p : super.getRealParent(a);
    }

    void removeSubstituents(java.util.ArrayList list) {
        substituent.removeSubstituents(list);
    }
}
