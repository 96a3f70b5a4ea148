/*
 * Computes atomic and molecular polarizability of a molecule, either from the Charge calculator
 * or, in 3D mode, from a polarizability tensor computed by TholePolarizability. setParameters
 * picks the mode and the result types, setInputMolecule hands the molecule to that mode's
 * calculator, run computes, and the getters read the stored results. The geom3D flag is shared
 * state that must be settled before setInputMolecule, because run and the getters use the
 * calculator chosen by the same flag. getResultMolecule writes every requested type onto a display
 * molecule as atom labels or molecule properties.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.calculations.TholePolarizability;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class PolarizabilityPlugin extends MajorMicrospeciesAccessorPlugin {

    /**
     * Created on the first non-3D input molecule and reused for later molecules.
     */
    private Charge charge = null;
    private TholePolarizability tpol = null; // for calculation with geometry consideration
    private boolean geom3D = false;

    /**
     * Type names accepted by setParameters; "atomic" is the only one giving one value per atom.
     */
    private static String[] TYPE_RANGE = {"molecular", "atomic", "a(xx)", "a(yy)", "a(zz)"};
    /**
     * Default result types, used until setParameters replaces them.
     */
    private Object[] types = {"atomic", "molecular"};
    private boolean atomic = true;
    private boolean molecular = true;

    private String[] result = null;

    public boolean validate(String license) {
        return "WQX78s1A".equals(license) || "U9t6s44o".equals(license);
    }

    public void setParameters(Properties prop) throws PluginException {
        super.setParameters(prop);
        // Only the text "true", in any case, turns 3D mode on; a missing property leaves it off.
        geom3D = "true".equalsIgnoreCase(prop.getProperty("geom3D"));
        String value = prop.getProperty("type");
        // Asking for geom3D or the "thole" type discards any requested types: the result becomes
        // the molecular value plus three principal tensor components, with no atomic values.
        if (geom3D || "thole".equalsIgnoreCase(value)) {
            value = "molecular,a(xx),a(yy),a(zz)";
            geom3D = true;
        }
        // Both flags are cleared before parsing. If no type is given outside 3D mode, the default
        // atomic and molecular types are parsed.
        if (value == null) {
            value = "atomic,molecular";
        }
        atomic = false;
        molecular = false;
        if (value != null) {
            StringTokenizer tokens = new StringTokenizer(value, ",");
            // Sized by the token count, so "atomic,molecular" gives two entries; a repeated name
            // is kept twice.
            types = new Object[tokens.countTokens()];
            int i = 0;
            while (tokens.hasMoreTokens()) {
                String type = tokens.nextToken().toLowerCase();
                checkType(type, TYPE_RANGE);
                if (type.equals("molecular")) {
                    molecular = true;
                } else if (type.equals("atomic")) {
                    atomic = true;
                }
                types[i++] = type;
            }
        }
        setDoublePrecision(prop.getProperty("precision"));
    }

    /**
     * geom3D property can be set directly instead of using "type" property.
     */
    public void setGeom3D(boolean geom3D) {
        // Only the mode changes; the result types from setParameters stay as they were.
        this.geom3D = geom3D;
    }

    /**
     * Implements {@link beldetia.marvin.plugin.CalculatorPlugin#checkMolecule}
     * method. Overrides {@link beldetia.marvin.plugin.CalculatorPlugin#checkMolecule} method.
     *
     * @param mol input molecule after accessor preprocessor has been completed successfully
     * @throws PluginException if inputMolecule contains R-groups
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        // The calculator is chosen by the mode at this moment, so the mode must not change between
        // this call and run.
        if (geom3D) {
            if (tpol == null) {
                tpol = new TholePolarizability();
            }
            tpol.setMolecule(mol);
        } else {
            if (charge == null) {
                charge = new Charge();
            }
            charge.setMolecule(mol);
        }
    }

    public boolean run() throws PluginException {
        checkLicense();
        // In 3D mode only the tensor is computed, and the atomic and molecular flags are ignored.
        if (geom3D) {
            tpol.calcPolTensor();
            return !tpol.getCriticalErrorFlag();
        }
        // Each part is computed only when its type was requested; with "molecular" alone no atomic
        // charges are computed.
        if (atomic) {
            charge.calcCharges();
        }
        if (molecular) {
            charge.calcMolPolarizability();
        }
        // Success means the calculator did not set its critical error flag.
        return !charge.getCriticalErrorFlag();
    }

    public String getErrorMessage() {
        if (geom3D) {
            if (tpol.getCriticalErrorFlag()) {
                return "Inconsistent molecular structure.";
            }
        } else if (charge.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        }
        // An empty string means the active calculator reported no critical error.
        return "";
    }

    public double getPolarizability(int atomIndex) {
        // Maps the caller's atom position to the calculator's index; -1 means the atom has no
        // counterpart, giving NaN.
        int cxindex = getAtomIndex(atomIndex);
        if (cxindex == -1) {
            return Double.NaN;
        }
        // The third entry of the per-atom array holds the polarizability.
        return charge.getAtomPol(cxindex)[2];
    }

    public double getHPolarizability(int atomIndex) {
        int cxindex = getAtomIndex(atomIndex);
        if (cxindex == -1) {
            return Double.NaN;
        }
        Molecule mol = charge.getMolecule();
        int exH = mol.getAtom(cxindex).getImplicitHcount();
        if (exH == 0) {
            return 0;
        }
        // The entry at index getAtomCount(), one past the last atom, is multiplied by the implicit
        // hydrogen count; an entry of 0.4 with 3 hydrogens gives 1.2.
        return exH * charge.getAtomPol(mol.getAtomCount())[2];
    }

    public double getMolPolarizability() {
        // In 3D mode the molecular value is the average tensor component.
        return geom3D ? tpol.getAveragePolComp() : charge.getMolPolarizability();
    }

    /**
     * @return Average polarizability component
     */
    public double getAveragePolarizabilityComponent() {
        return tpol.getAveragePolComp();
    }

    /**
     * @return polarizability components along principal axes
     */
    public double[] getPrincipalPolarizabilityComponents() {
        return tpol.getPrincipalPolComp();
    }

    public Object[] getResultTypes() {
        return types;
    }

    // 1: atom domain, 2: molecule domain
    public int getResultDomain(Object type) {
        // Any type except "atomic", including the tensor components, counts as molecule domain.
        return type.toString().toLowerCase().equals("atomic") ?
                1 : 2;
    }

    public int getResultCount(Object type) {
        // One value per atom for "atomic", a single value for every other type.
        return type.toString().toLowerCase().equals("atomic") ?
                getAtomCount() : 1;
    }

    public Object getResult(Object type, int position) throws PluginException {
        String stype = type.toString().toLowerCase();
        if (stype.equals("atomic")) {
            return new Double(getPolarizability(position));
        } else if (stype.equals("implh")) {
            return new Double(getHPolarizability(position));
        } else if (stype.equals("molecular")) {
            return new Double(getMolPolarizability());
        } else if (stype.equals("a(xx)")) {
            // Principal components are read in the order xx, yy, zz from indices 0, 1 and 2.
            return new Double(getPrincipalPolarizabilityComponents()[0]);
        } else if (stype.equals("a(yy)")) {
            return new Double(getPrincipalPolarizabilityComponents()[1]);
        } else if (stype.equals("a(zz)")) {
            return new Double(getPrincipalPolarizabilityComponents()[2]);
        }
        throw new PluginException("Invalid type: " + stype);
    }

    public String getResultAsString(Object type, int position, Object result)
            throws PluginException {
        if (result instanceof Double) {
            return format(((Double) result).doubleValue());
        }
        throw new PluginException("Result is not a Double object: " + result);
    }

    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();
        for (int t = 0; t < types.length; ++t) {
            Object type = types[t];
            int domain = getResultDomain(type);
            if (domain == 1) {
                // Each atom gets its value as an extra label, so a later atom-domain type would
                // replace an earlier one.
                for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
                    String result = getResultAsString(type, i, getResult(type, i));
                    mol.getAtom(i).setExtraLabel(result);
                }
            } else {
                Object result = getResult(type, 0);
                // Molecule-domain values are stored as properties keyed by the type name, such as
                // "a(xx)".
                mol.setProperty(type.toString(), getResultAsString(type, 0, result));
            }
        }
        return mol;
    }

}
