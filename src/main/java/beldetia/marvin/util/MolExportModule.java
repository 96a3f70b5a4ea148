package beldetia.marvin.util;

import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Base of the export modules. A module is opened with "format:options", converts molecules one
 * by one and is closed at the end; each step returns the text (String) or bytes (byte[]) to be
 * written, or null if there is nothing to write.
 * <p>
 * Options common to all formats: <code>a</code>, <code>+a</code>, <code>a_gen</code>,
 * <code>a_day</code> general aromatization, <code>a_bas</code> basic aromatization,
 * <code>-a</code> dearomatization, <code>H</code>/<code>+H</code> add explicit hydrogens,
 * <code>-H</code> remove them. Options may be separated by commas or blanks.
 */
public abstract class MolExportModule extends MarvinModule {

    /** Output buffer, reused by the modules for each molecule. */
    protected StringBuffer stringBuffer = new StringBuffer();

    /**
     * Aromatization before export: 0 no change, -1 dearomatize,
     * MoleculeGraph.AROM_BASIC basic, other positive values general aromatization.
     */
    protected int aromatize = 0;

    /** Hydrogens before export: 0 no change, 1 add explicit H atoms, -1 remove them. */
    private int hydrogenize = 0;

    private String format;
    private String options;
    private int optionSign = 0;
    private boolean opening = false;

    /**
     * Loads the export module of a format given as "format" or "format:options".
     * The MDL family (mol, rgf, sdf, rdf, rxn) is written by MolExport, smarts by SmilesExport,
     * cxsmarts by CxsmilesExport; any other format "xyz" by XyzExport.
     *
     * @return the module, or null if there is no module for the format
     */
    public static MolExportModule loadMarvinModule(String format) {
        if (format == null) {
            return null;
        }
        int c = format.indexOf(':');
        String f = (c >= 0 ? format.substring(0, c) : format).trim().toLowerCase();
        if (f.length() == 0) {
            return null;
        }
        String name;
        if (f.equals("mol") || f.equals("rgf") || f.equals("sdf") || f.equals("rdf") || f.equals("rxn")) {
            name = "MolExport";
        } else if (f.equals("smarts")) {
            name = "SmilesExport";
        } else if (f.equals("cxsmarts")) {
            name = "CxsmilesExport";
        } else {
            name = Character.toUpperCase(f.charAt(0)) + f.substring(1) + "Export";
        }
        Object m = MarvinModule.load(name, null);
        return (m instanceof MolExportModule) ? (MolExportModule) m : null;
    }

    /**
     * Opens the module: stores the format and parses the options, "format:options".
     *
     * @return the header to be written, or null
     * @throws IllegalArgumentException if an option is invalid
     */
    public Object open(String fmtopts) throws IllegalArgumentException {
        // Modules override either this or the two-argument form; each one reaches the other, and
        // the innermost call does the parsing.
        if (!opening) {
            opening = true;
            try {
                return open(fmtopts, null);
            } finally {
                opening = false;
            }
        }
        parseFormatAndOptions(fmtopts);
        return null;
    }

    /**
     * Opens the module, with the properties of the whole output (e.g. global document
     * properties), which this base class does not use.
     */
    public Object open(String fmtopts, MPropertyContainer info) throws IllegalArgumentException {
        if (!opening) {
            opening = true;
            try {
                return open(fmtopts);
            } finally {
                opening = false;
            }
        }
        parseFormatAndOptions(fmtopts);
        return null;
    }

    private void parseFormatAndOptions(String fmtopts) {
        aromatize = 0;
        hydrogenize = 0;
        String s = fmtopts != null ? fmtopts : "";
        int c = s.indexOf(':');
        format = c >= 0 ? s.substring(0, c) : s;
        options = c >= 0 ? s.substring(c + 1) : "";
        int i = 0;
        while (i < options.length()) {
            if (" ,\t\r\n".indexOf(options.charAt(i)) >= 0) {
                i++;
                continue;
            }
            int j = parseOption(options, i);
            if (j <= i) {
                throw new IllegalArgumentException("Invalid option \"" + options.substring(i)
                        + "\" for format " + format);
            }
            i = j;
        }
    }

    /**
     * Converts a molecule.
     * @return the text (String) or data (byte[]) to be written, or null
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * Closes the module.
     * @return the footer to be written, or null
     */
    public Object close() throws MolExportException {
        return null;
    }

    /**
     * Parses the option starting at position i of the option string.
     * Subclasses first call this and handle the option themselves if it returns i.
     *
     * @return the position after the option, or i if the option is not known here
     */
    protected int parseOption(String opts, int i) throws IllegalArgumentException {
        if (opts.startsWith("a_gen", i) || opts.startsWith("a_day", i)) {
            aromatize = MoleculeGraph.AROM_GENERAL;
            return i + 5;
        }
        if (opts.startsWith("a_bas", i)) {
            aromatize = MoleculeGraph.AROM_BASIC;
            return i + 5;
        }
        int j = parseCharIfOptionSign(opts, i);
        if (j < opts.length()) {
            char c = opts.charAt(j);
            if (c == 'a') {
                aromatize = optionSign < 0 ? -1 : MoleculeGraph.AROM_GENERAL;
                return j + 1;
            } else if (c == 'H') {
                hydrogenize = optionSign < 0 ? -1 : 1;
                return j + 1;
            }
        }
        return i;
    }

    /**
     * Reads a '+' or '-' sign at position i, if any; see getOptionSign.
     * @return the position after the sign
     */
    protected int parseCharIfOptionSign(String s, int i) {
        optionSign = 0;
        if (i < s.length()) {
            char c = s.charAt(i);
            if (c == '+' || c == '-') {
                optionSign = (c == '+') ? 1 : -1;
                return i + 1;
            }
        }
        return i;
    }

    /**
     * Sign read by the last parseCharIfOptionSign call: 1 for '+', -1 for '-', 0 for none.
     */
    protected int getOptionSign() {
        return optionSign;
    }

    /** The format name given to open, without options. */
    public String getFormat() {
        return format;
    }

    /** The options given to open (the part after the first colon). */
    public String getOptions() {
        return options;
    }

    /**
     * True if the module writes whole documents (so a document is exported by its main
     * molecule, not by the frames of its molecule movie).
     */
    public boolean isDocumentExport() {
        return false;
    }

    /**
     * True if a molecule without coordinates should be cleaned before export, i.e. the output
     * holds coordinates.
     */
    public boolean isCleanable() {
        return true;
    }

    /**
     * Applies the common options (aromatization, hydrogens) to the molecule.
     * @return the molecule itself if nothing changes, otherwise a modified copy
     */
    protected Molecule preconvert(Molecule mol) {
        return (Molecule) preconvert((MoleculeGraph) mol);
    }

    /**
     * Applies the common options to the graph. S-groups are left as they are.
     * @return the graph itself if nothing changes, otherwise a modified copy
     */
    protected MoleculeGraph preconvert(MoleculeGraph mg) {
        return preconvert(mg, false, 0, false);
    }

    /**
     * Applies the common options to the graph, after optionally expanding and ungrouping its
     * S-groups (for formats that cannot describe them).
     *
     * @param expand     expand the expandable S-groups (abbreviations etc.)
     * @param expandOpts options of the expansion, passed to Molecule.expandSgroups
     * @param ungroup    remove the S-groups, keeping their atoms
     * @return the graph itself if nothing changes, otherwise a modified copy
     */
    protected MoleculeGraph preconvert(MoleculeGraph mg, boolean expand, int expandOpts, boolean ungroup) {
        Molecule m = (mg instanceof Molecule) ? (Molecule) mg : null;
        boolean doExpand = expand && m != null && m.isExpandable(0);
        boolean doUngroup = ungroup && m != null && m.getSgroupCount() > 0;
        if (!doExpand && !doUngroup && aromatize == 0 && hydrogenize == 0) {
            return mg;
        }
        MDocument doc = mg.getDocument();
        MoleculeGraph c = (doc != null && doc.getMainMoleculeGraph() == mg)
                ? doc.cloneMainMoleculeGraph() : (MoleculeGraph) mg.clone();
        if (doExpand) {
            ((Molecule) c).expandSgroups(expandOpts);
        }
        if (doUngroup) {
            ((Molecule) c).ungroupSgroups();
        }
        if (hydrogenize != 0) {
            c.hydrogenize(hydrogenize > 0);
        }
        if (aromatize < 0) {
            c.dearomatize();
        } else if (aromatize > 0) {
            c.aromatize(aromatize == MoleculeGraph.AROM_BASIC ? MoleculeGraph.AROM_BASIC
                    : MoleculeGraph.AROM_GENERAL);
        }
        return c;
    }
}
