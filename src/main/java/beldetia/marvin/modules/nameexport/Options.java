package beldetia.marvin.modules.nameexport;

/**
 * Naming options. They are global (static), not per call.
 */
class Options {
    /** Traditional group names (aminio, iminio, isopropyl) instead of the systematic ones. */
    static boolean traditionalGroups = false;
    /** Superscripts written as Unicode characters instead of "^{...}". */
    static boolean unicode = false;
    /** Locants written even where the rules allow them to be omitted. */
    static boolean strictLocants = false;
    /** Indicated hydrogen and hydro prefixes get low locants before the other modifiers. */
    static boolean minimizeSaturatedAtomsFirst = false;
    /** Hydrogens of substituted atoms count when saturated atoms are collected. */
    static boolean indicateSubstitutedHydrogens = false;
}
