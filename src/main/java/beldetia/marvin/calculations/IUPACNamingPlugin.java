/*
 * Gives a molecule's preferred IUPAC name or its traditional name by exporting the stored molecule
 * in the name or name:t format. setParameters picks the requested name types and setInputMolecule
 * keeps the molecule. run does no work, so each getter exports again on every call and needs a
 * molecule to be set first. getResultMolecule stores each requested name as a property of the
 * display molecule.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class IUPACNamingPlugin extends CalculatorPlugin {
    private static String[] TYPE_RANGE = {
        "preferred",
        "traditional",
    };
    private Object[] types;
    private Molecule mol;
    private boolean single = false;

    public void setParameters(Properties props) throws PluginException {
        // Only the text true, in any case, sets single, and then handlesMultiFragmentMolecules
        // reports false.
        single = "true".equalsIgnoreCase(props.getProperty("single"));
        // Tokens are stored as given, neither trimmed nor lowercased, and getResultMolecule
        // compares them case-sensitively.
        String typeStr = props.getProperty("type", "preferred");
        if (typeStr != null) {
            StringTokenizer st = new StringTokenizer(typeStr, ",");
            types = new Object[st.countTokens()];
            for (int i = 0; st.hasMoreTokens();) {
                typeStr = st.nextToken();
                checkType(typeStr, TYPE_RANGE);
                types[i++] = typeStr;
            }
        }
    }

    public boolean handlesMultiFragmentMolecules() {
        return !single;
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }

    public boolean run() throws PluginException {
        return true;
    }

    public String getPreferredIUPACName() throws PluginException {
        try {
            return mol.exportToFormat("name");
        } catch (MolExportException mee) {
            throw new PluginException(mee);
        }
    }

    public String getTraditionalName()  throws PluginException {
        try {
            return mol.exportToFormat("name:t");
        } catch (MolExportException mee) {
            throw new PluginException(mee);
        }
    }

    public Object[] getResultTypes() {
        return types;
    }

    /**
     * Standardization is replaced by a no-op, so the molecule is named as it was set.
     */
    public void standardize(Molecule mol) {}

    /**
     * Returns "Preferred IUPAC Name" or "Traditional Name" for the known
     * types, the type itself otherwise.
     */
    public String getTypeString(Object type) {
        String typeStr = type.toString().toLowerCase();
        if (typeStr.equals ("preferred")) {
            return "Preferred IUPAC Name";
        }
        if (typeStr.equals ("traditional")) {
            return "Traditional Name";
        }
        return type.toString();
    }

    public Object getResult(Object resultType, int index) throws PluginException {
        // Any type other than traditional, including an unknown one, yields the preferred name;
        // the index is ignored.
        return resultType.equals("traditional") ? 
                getTraditionalName() : 
                    getPreferredIUPACName();
    }

    public String getResultAsString(Object resultType, int index, Object result) throws PluginException {
        // The result argument is ignored and the name is exported again.
        return resultType.equals("traditional") ? 
                getTraditionalName() : 
                    getPreferredIUPACName();
    }

    public Molecule getResultMolecule() throws PluginException {
        Molecule ret = getDisplayMolecule();
        boolean licensePlugin = !LM.checkLicense("IUPACNaming");
        if (licensePlugin){
            LM.setLicense("IUPACNaming","W9aT77Dk");
        }
        // Each type becomes a property keyed by its display name; a type that is neither
        // traditional nor preferred stops the loop with an exception.
        for (int i = 0; i < types.length; i++){
            if (types[i].equals("traditional")){
                ret.setProperty(getTypeString(types[i]), getTraditionalName());
            } else {
                if (types[i].equals("preferred")){
                    ret.setProperty(getTypeString(types[i]), getPreferredIUPACName());
                } else {
                    throw new PluginException("Unknown type: " + types[i]);
                }
            }
        }
        if (licensePlugin){
            LM.removeLicense("IUPACNaming");
        }
        return ret;
    }
}
