package beldetia.marvin.calculations;

import beldetia.calculations.MolSurfaceArea;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Computes the van der Waals or the solvent accessible surface area with MolSurfaceArea, and
 * optionally per-atom increments.
 */
public class MSAPlugin extends MajorMicrospeciesAccessorPlugin {
    public static final int VAN_DER_WAALS = 0;
    public static final int SOLVENT = 1;

    /**
     * The order matters: indices 0, 1 and 2 name the three types in the code below.
     */
    private static String[] TYPE_RANGE = {
		"vanderwaals",
        "solvent",
        "increments",
        };

    private Object[] types = { "vanderwaals" };

    private MolSurfaceArea msa = null;
    private int saType = VAN_DER_WAALS;
    private boolean increments = false;

    /**
     * Creates a new instance of MSAPlugin.
     */
    public MSAPlugin() {
        msa = new MolSurfaceArea();
    }

    /**
     * Checks if the <code>key</code> is a valid license key.
     *
     * @param key      license key
     * @return true if the <code>key</code> is a valid license key.
     */
    public boolean validate(String key) {
        return "e4TR105y".equals(key);
    }

    /**
     * Parses the Properties.
     *
     * Property names:
     * <ul>
     * <li>type: comma separated list of requested results</li>
     * <li>precision: the number of digits displayed in the result string</li>
     * <li>increments: true/false</li>
     * </ul>
     *
     * An unrecognized type will cause an Exception.
     *
     * @param prop the input Properties object
     * @exception PluginException
     */
    public void setParameters(Properties prop) throws PluginException {
        // The parent reads the microspecies and pH properties.
        super.setParameters(prop);

        increments = "true".equalsIgnoreCase(prop.getProperty("increments"));

        int type = VAN_DER_WAALS;
        String t = prop.getProperty("type");
        // With no type property, the types and the area type fall back to van der Waals, and the
        // increments flag does not add "increments" to the types.
        if (t != null) {
            if (increments) {
                // if increments are required, the ",increments" type is
                // appended to the requested types
                t += "," + TYPE_RANGE[2];
            }
            StringTokenizer st = new StringTokenizer(t, ",");
            types = new Object[st.countTokens()];
            int index = 0;
            while(st.hasMoreTokens()) {
                // Whitespace is removed first, so "vanderwaals, solvent" is accepted.
                t = removeWhitespace(st.nextToken());
                checkType(t, TYPE_RANGE);
                types[index++] = t;
                // If both area types are listed, the last one wins, because only one area is
                // computed per run.
                if (t.equalsIgnoreCase(TYPE_RANGE[0])) {
                    type = VAN_DER_WAALS;
                } else if (t.equalsIgnoreCase(TYPE_RANGE[1])) {
                    type = SOLVENT;
                }
            }
        } else {
            types = new Object[] { TYPE_RANGE[0] };
        }

        setSurfaceAreaType(type);
        setDoublePrecision(prop.getProperty("precision"));
    }

    public void setSurfaceAreaType(int type) {
        saType = type;
    }

    /**
     * {@inheritDoc}
     *
     * The input molecule
     * <ul>
     * <li>must not be a reaction</li>
     * <li>must not contain R-groups</li>
     * </ul>
     *
     * @param m the molecule to be checked
     */
    public void checkMolecule(Molecule m) throws PluginException {
        super.checkMolecule(m);
        if (m.isReaction()) {
            throw new PluginException(
                    "Calculation is not defined for reactions.");
        }
        if (isRgrouped(m)) {
            throw new PluginException(
                    "Calculation is not defined for molecules with R-groups.");
        }
	}

    /**
     * {@inheritDoc}
     */
	protected void setInputMolecule(Molecule m) throws PluginException {
        msa.setMolecule(m);
	}

    /**
     * {@inheritDoc}
     */
	public boolean run() throws PluginException {
		checkLicense();

        // Only the selected area is computed; any other saType computes nothing, yet run still
        // returns true.
        switch (saType) {
        case SOLVENT:
            msa.calcSASA();
            break;
        case VAN_DER_WAALS:
            msa.calcVDWSA();
            break;
        }

		return true;
	}

    /**
     * {@inheritDoc}
     */
	public String getErrorMessage() {
        return "";
	}

    /**
     * {@inheritDoc}
     */
	public Object[] getResultTypes() {
		return types;
	}

    /**
     * {@inheritDoc}
     */
    public int getResultDomain(Object type) {
        // Per-atom increments use a different domain from the two whole-molecule areas.
        return type.toString().equalsIgnoreCase(TYPE_RANGE[2]) ?
                1 : 2;
    }

    /**
     * {@inheritDoc}
     */
    public int getResultCount(Object type) {
        // Increments give one result per atom, as counted by getAtomCount; each area type gives a
        // single value.
        return type.toString().equalsIgnoreCase(TYPE_RANGE[2]) ?
                getAtomCount() : 1;
    }

    public double getSurfaceArea() {
        return saType == SOLVENT ? msa.getSASA() : msa.getVDWSA();
    }

    /**
     * Returns the incremental surface area of atom <code>index</code>.
     *
     * @param index atom index
     * @return the surface area
     */
    public double getAtomicSurfaceAreaIncrement(int index) {
        return msa.getAtomicSA(getAtomIndex(index));
    }

    /**
     * Returns the 3D conformer of the associated molecule, which was used for
     * calculation.
     *
     * @return a 3D molecule
     */
    public Molecule get3DMolecule() {
        return msa.getMolecule();
    }

    /**
     * {@inheritDoc}
     */
    public Object getResult(Object type, int index)
            throws PluginException {
		return type.toString().equalsIgnoreCase(TYPE_RANGE[2]) ?
        		new Double(getAtomicSurfaceAreaIncrement(index)) :
						new Double(getSurfaceArea());
	}

    /**
     * {@inheritDoc}
     */
    public String getResultAsString(Object type, int index, Object result)
            throws PluginException {
		if (!(result instanceof Double)) {
			throw new PluginException(
					"Result is not a Double object: " + result);
		}

		return format(((Double) result).doubleValue());
	}

    /**
     * {@inheritDoc}
     */
    protected Molecule getDisplayMolecule() {
        // Works on a copy, so clearing the properties leaves the computed 3D molecule untouched.
        Molecule m = msa.getMolecule().cloneMoleculeWithDocument();
        m.clearProperties();
        return m;
	}

    /**
     * {@inheritDoc}
     */
    public String getTypeString(Object type) {
        String s = type.toString();
        if (s.equalsIgnoreCase(TYPE_RANGE[0])) {
            return "Van der Waals surface area (3D)";
        } else if (s.equalsIgnoreCase(TYPE_RANGE[1])) {
            return "Solvent accessible surface area (3D)";
        } else {
            return s;
        }
    }

    /**
     * {@inheritDoc}
     */
	public Molecule getResultMolecule() throws PluginException {
        Molecule m = getDisplayMolecule();
        String area = format(getSurfaceArea());
        String key = null;
        switch (saType) {
        case VAN_DER_WAALS:
            key = TYPE_RANGE[0];
            break;
        case SOLVENT:
            key = TYPE_RANGE[1];
            break;
        }
        // The property name is the type name of the area computed, for example "solvent".
        m.setProperty(key, area);
        if (increments) {
            int cnt = m.getAtomCount();
            for (int i = 0; i < cnt; i++) {
                String inc = format(msa.getAtomicSA(i));
                // Each atom's label shows its area increment, formatted with the set precision.
                m.getAtom(i).setExtraLabel(inc);
            }
        }
        return m;
	}

}
