package beldetia.marvin.plugin;

import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Base class of the calculator plugins. The usage is
 * <pre>
 *   plugin.setParameters(params);
 *   plugin.checkMolecule(mol);
 *   plugin.setMolecule(mol);
 *   plugin.run();
 *   plugin.getResult(type, index) ...
 * </pre>
 * The input molecule is kept as the display molecule; the calculation works on a standardized
 * copy of it. Per-atom results are addressed by display atom index, which {@link #getAtomIndex}
 * maps to the calculation molecule.
 */
public abstract class CalculatorPlugin {

    /** Result of a per-atom calculation that has no value for an atom. */
    protected static final Double NAN = new Double(Double.NaN);

    /** The licence manager through which licensed plugins check their key. */
    protected static final LicenseManager LM = LicenseManager.get();

    /** Decimal places of formatted numbers; -1 means no rounding. */
    private int precision = 2;
    /** If true, formatted numbers keep their trailing zeros. */
    private boolean fixedPrecision = false;

    /** The input molecule as given (copied), with its original atom order. */
    private Molecule displayMol = null;
    /** Display atom index to calculation atom index, -1 if the atom is not calculated. */
    private int[] atomIndex = new int[0];
    private boolean inputAromatized = false;

    /**
     * Creates a plugin object. With a jar the class is loaded from that jar; without a class name
     * the class is taken from the jar manifest attribute "Plugin-Class".
     */
    public static CalculatorPlugin create(String cl, String jar) throws PluginException {
        try {
            ClassLoader loader = CalculatorPlugin.class.getClassLoader();
            if (jar != null) {
                if (cl == null) {
                    cl = readAttribute("Plugin-Class", jar);
                    if (cl == null) {
                        throw new PluginException("No class for plugin jar: " + jar);
                    }
                }
                loader = new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, loader);
            }
            return (CalculatorPlugin)Class.forName(cl, true, loader)
                .getDeclaredConstructor().newInstance();
        } catch (PluginException e) {
            throw e;
        } catch (Exception e) {
            throw new PluginException("Could not create plugin " + cl + ": " + e, e);
        } catch (LinkageError e) {
            throw new PluginException("Could not create plugin " + cl + ": " + e, e);
        }
    }

    /**
     * Returns a main attribute of the jar manifest, or null if it has none.
     */
    public static String readAttribute(String attr, String jar) throws PluginException {
        try (JarFile jf = new JarFile(jar)) {
            Manifest mf = jf.getManifest();
            return (mf == null) ? null : mf.getMainAttributes().getValue(new Attributes.Name(attr));
        } catch (IOException e) {
            throw new PluginException("Could not read jar: " + jar, e);
        }
    }

    /**
     * Loads a class through the plugin's class loader; null if it cannot be loaded.
     */
    public Class loadClass(String name) {
        try {
            return Class.forName(name, true, getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    /**
     * Checks a licence key given by the caller. Plugins without a key of their own accept any.
     */
    public boolean validate(String key) {
        return true;
    }

    /**
     * Sets the calculation parameters (keys are the long option names).
     */
    public void setParameters(Properties params) throws PluginException {
    }

    public void setProgressMonitor(MProgressMonitor pm) {
    }

    /**
     * Checks whether the molecule can be calculated; throws if it cannot.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null) {
            throw new PluginException("No input molecule.");
        }
    }

    /**
     * Sets the input molecule: the calculation gets a standardized copy of it.
     */
    public void setMolecule(Molecule mol) throws PluginException {
        setInputMolecule(createStandardizedMolecule(mol, false));
    }

    /**
     * Copies the molecule, keeps its largest fragment if the plugin takes single fragments only,
     * standardizes it and returns {@link #getMainMolecule} of it. The display molecule is the
     * copy before standardization (cleaned in 2D if clean2d and it has no coordinates).
     */
    protected Molecule createStandardizedMolecule(Molecule m, boolean clean2d)
            throws PluginException {
        inputAromatized = false;
        for (int i = 0; i < m.getBondCount(); i++) {
            if (m.getBond(i).getType() == 4) {
                inputAromatized = true;
                break;
            }
        }
        displayMol = m.cloneMolecule();
        if (clean2d && displayMol.getDim() == 0) {
            displayMol.clean(2, null);
        }
        Molecule calc = displayMol.cloneMolecule();
        MolAtom[] atoms = calc.getAtomArray();
        if (!handlesMultiFragmentMolecules()) {
            keepLargestFragment(calc);
        }
        standardize(calc);
        atomIndex = new int[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            atomIndex[i] = calc.indexOf(atoms[i]);
        }
        return getMainMolecule(calc);
    }

    /** Removes every fragment but the one with the most atoms. */
    private static void keepLargestFragment(Molecule m) {
        int n = m.getAtomCount();
        int[] frag = new int[n];
        int[] stack = new int[n];
        int nfrag = 0, best = -1, bestSize = 0;
        for (int i = 0; i < n; i++) {
            if (frag[i] != 0) {
                continue;
            }
            frag[i] = ++nfrag;
            int size = 0, top = 0;
            stack[top++] = i;
            while (top > 0) {
                MolAtom a = m.getAtom(stack[--top]);
                size++;
                for (int j = 0; j < a.getBondCount(); j++) {
                    int k = m.indexOf(a.getBond(j).getOtherAtom(a));
                    if (k >= 0 && frag[k] == 0) {
                        frag[k] = nfrag;
                        stack[top++] = k;
                    }
                }
            }
            if (size > bestSize) {
                bestSize = size;
                best = nfrag;
            }
        }
        for (int i = n - 1; i >= 0; i--) {
            if (frag[i] != best) {
                m.removeNode(i);
            }
        }
    }

    /**
     * Hook for plugins that calculate on a form of the molecule (e.g. the major microspecies).
     */
    protected Molecule getMainMolecule(Molecule m) {
        return m;
    }

    /**
     * Whether a molecule of several fragments is calculated whole; if not, its largest fragment
     * is calculated.
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /** Standardization of the calculation molecule; the default aromatizes it. */
    public void standardize(Molecule m) {
        m.aromatize();
    }

    /** Gives the standardized molecule to the calculation. */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /** Runs the calculation; false if it failed (see {@link #getErrorMessage}). */
    public abstract boolean run() throws PluginException;

    public abstract Object[] getResultTypes();

    /** 1: one result per atom, 2: one result for the molecule (the default). */
    public int getResultDomain(Object type) throws PluginException {
        return 2;
    }

    /** Number of results of the type; 1 by default. */
    public int getResultCount(Object type) throws PluginException {
        return 1;
    }

    public abstract Object getResult(Object type, int index) throws PluginException;

    public abstract String getResultAsString(Object type, int index, Object result)
            throws PluginException;

    /** Result for a type with an argument string; by default the argument is a result index. */
    public Object getResult(Object type, String args) throws PluginException {
        try {
            return getResult(type, Integer.parseInt(args.trim()));
        } catch (NumberFormatException e) {
            throw new PluginException("Argument string is invalid: " + args);
        }
    }

    /** Result of the first result type for an argument string. */
    public Object getResult(String args) throws PluginException {
        return getResult(getResultTypes()[0], args);
    }

    /** Colour of a result in the display (0xRRGGBB); black by default. */
    public int getResultAsRGB(Object type, int index, Object result) throws PluginException {
        return 0;
    }

    public String getTypeString(Object type) {
        return type.toString();
    }

    public String getErrorMessage() {
        return "";
    }

    public String getWarningMessage() {
        return "";
    }

    /** Remark on the result (e.g. doubtful input), null if none. */
    public String getRemark() {
        return null;
    }

    /** NaN: the calculation is not done at a given pH. */
    public double getpH() {
        return Double.NaN;
    }

    /**
     * The display molecule carrying the results: molecular results as properties named by
     * their type string, atomic results of the first atomic type as atom labels.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule m = getDisplayMolecule();
        Object[] types = getResultTypes();
        boolean labelled = false;
        for (int t = 0; t < types.length; t++) {
            if (getResultDomain(types[t]) == 1) {
                if (!labelled) {
                    for (int i = 0; i < m.getAtomCount(); i++) {
                        Object r = getResult(types[t], i);
                        m.getAtom(i).setExtraLabel(getResultAsString(types[t], i, r));
                    }
                    labelled = true;
                }
            } else {
                m.setProperty(getTypeString(types[t]),
                              getResultAsString(types[t], 0, getResult(types[t], 0)));
            }
        }
        return m;
    }

    public Molecule[] getResultMolecules() throws PluginException {
        return new Molecule[] {getResultMolecule()};
    }

    /** A copy of the input molecule. */
    protected Molecule getDisplayMolecule() throws PluginException {
        if (displayMol == null) {
            throw new PluginException("No input molecule.");
        }
        return displayMol.cloneMolecule();
    }

    /** Number of atoms of the input (display) molecule. */
    protected int getAtomCount() {
        return atomIndex.length;
    }

    /** Calculation atom index of a display atom, -1 if it is not calculated (e.g. removed H). */
    protected int getAtomIndex(int i) {
        return (i >= 0 && i < atomIndex.length) ? atomIndex[i] : -1;
    }

    /** Whether the input molecule had aromatic bonds. */
    public boolean isInputMoleculeAromatized() {
        return inputAromatized;
    }

    protected boolean isRgrouped(Molecule m) {
        return (m instanceof RgMolecule) && ((RgMolecule)m).getRgroupCount() > 0;
    }

    /** Removes the explicit hydrogens. */
    protected void dehydrogenize(Molecule m) {
        m.hydrogenize(false);
    }

    /**
     * Writes pentavalent nitrogen groups X=N(=O)- (nitro, N-oxides) in charge separated form,
     * [N+]-[O-], so that every input form of them is calculated alike.
     */
    protected void standardizeIonicGroups(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom n = m.getAtom(i);
            if (n.getAtno() != 7 || n.getCharge() != 0) {
                continue;
            }
            int val = n.getImplicitHcount();
            MolBond ox = null;
            for (int j = 0; j < n.getBondCount(); j++) {
                MolBond b = n.getBond(j);
                int t = b.getType();
                val += (t == 4) ? 1 : t;
                MolAtom o = b.getOtherAtom(n);
                if (t == 2 && o.getAtno() == 8 && o.getCharge() == 0 && o.getBondCount() == 1) {
                    ox = b;
                }
            }
            if (val == 5 && ox != null) {
                ox.setType(1);
                n.setCharge(1);
                ox.getOtherAtom(n).setCharge(-1);
            }
        }
    }

    /** Licence check of the plugin class; throws the licence refusal if no key is set. */
    protected void checkLicense() throws PluginException {
        if (!isLicenseKeySet()) {
            throw new PluginException(new LicenseException("\n" +
                LicenseManager.getLicenseExceptionMessage(getClass().getName())));
        }
    }

    /** Whether a valid licence key of the plugin class is set. */
    public boolean isLicenseKeySet() {
        return LM.checkLicense(getClass().getName());
    }

    /** Throws if type is none of range (case-insensitive). */
    protected void checkType(String type, String[] range) throws PluginException {
        for (int i = 0; i < range.length; i++) {
            if (range[i].equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Invalid type: " + type);
    }

    protected static String removeWhitespace(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Sets the decimal places from a parameter value: a number or "inf" (no rounding); null
     * keeps the current setting.
     */
    protected void setDoublePrecision(String s) throws PluginException {
        if (s == null || s.trim().length() == 0) {
            return;
        }
        if (s.trim().equalsIgnoreCase("inf")) {
            setDoublePrecision(-1, false);
            return;
        }
        try {
            setDoublePrecision(Integer.parseInt(s.trim()), false);
        } catch (NumberFormatException e) {
            throw new PluginException("Invalid precision: " + s);
        }
    }

    /**
     * @param precision decimal places, -1 for no rounding
     * @param fixed whether trailing zeros are kept
     */
    protected void setDoublePrecision(int precision, boolean fixed) {
        this.precision = precision;
        this.fixedPrecision = fixed;
    }

    public int getDoublePrecision() {
        return precision;
    }

    public String format(double d) {
        return format(d, precision);
    }

    /** Formats with the given decimal places (-1: no rounding). */
    public String format(double d, int prec) {
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return String.valueOf(d);
        }
        if (prec < 0) {
            return String.valueOf(d);
        }
        BigDecimal bd = BigDecimal.valueOf(d).setScale(prec, BigDecimal.ROUND_HALF_UP);
        if (!fixedPrecision) {
            bd = bd.stripTrailingZeros();
            if (bd.scale() < 0) {
                bd = bd.setScale(0);
            }
        }
        String s = bd.toPlainString();
        return s.equals("-0") ? "0" : s;
    }

    /**
     * Formats a table given by rows (e.g. {x values, y values}): one line per column, the values
     * of the rows separated by tabs.
     */
    public String format(double[][] d, int prec) {
        StringBuffer sb = new StringBuffer();
        int n = (d.length > 0) ? d[0].length : 0;
        for (int j = 0; j < n; j++) {
            if (j > 0) {
                sb.append(System.getProperty("line.separator"));
            }
            for (int i = 0; i < d.length; i++) {
                if (i > 0) {
                    sb.append('\t');
                }
                sb.append(format(d[i][j], prec));
            }
        }
        return sb.toString();
    }
}
