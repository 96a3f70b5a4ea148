package beldetia.marvin.space;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Stand-in for the 3D scene engine's small-molecule component. Works on a copy of the molecule:
 * implicit hydrogens are made explicit (appended after the other atoms, as the plug-in displays
 * number their per-atom values) and a molecule without 3D coordinates is cleaned in 3D.
 */
public class MoleculeComponent extends MacroMoleculeComponent.MoleculeVisualizer {
    public static final String[] DRAW_TYPES = {"Wire", "Ball", "Stick", "BallAndWire", "BallAndStick", "Spacefill"};

    private final Molecule molecule;
    private int[] bonds;
    private int[] bondOrders;
    private String drawType = "BallAndStick";

    public MoleculeComponent(Molecule mol) {
        molecule = mol.cloneMolecule();
        if (molecule.getImplicitHcount() > 0)
            molecule.hydrogenize(true);
        if (molecule.getDim() != 3 && !molecule.clean(3, null))
            System.err.println("MarvinSpace: 3D cleaning failed, showing the flat coordinates");
        int n = molecule.getAtomCount();
        xyz = new float[3 * n];
        atno = new int[n];
        charge = new double[n];
        hidden = new boolean[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = molecule.getAtom(i);
            xyz[3 * i] = (float) a.getX();
            xyz[3 * i + 1] = (float) a.getY();
            xyz[3 * i + 2] = (float) a.getZ();
            atno[i] = a.getAtno();
            charge[i] = a.getCharge();  // no partial charges in the model: the formal charge
        }
        bonds = new int[2 * molecule.getBondCount()];
        bondOrders = new int[molecule.getBondCount()];
        for (int b = 0; b < bondOrders.length; b++) {
            MolBond bond = molecule.getBond(b);
            bonds[2 * b] = molecule.indexOf(bond.getAtom1());
            bonds[2 * b + 1] = molecule.indexOf(bond.getAtom2());
            bondOrders[b] = bond.getType();
        }
        setBoundingBox();
    }

    /** The displayed copy. */
    public Molecule getMolecule() {
        return molecule;
    }

    /** Atom index pairs. */
    public int[] getBonds() {
        return bonds;
    }

    public String getDrawType() {
        return drawType;
    }

    public void setDrawType(String type) {
        for (int i = 0; i < DRAW_TYPES.length; i++)
            if (DRAW_TYPES[i].equalsIgnoreCase(type))
                drawType = DRAW_TYPES[i];
    }

    public void setHydrogensVisible(boolean b) {
        for (int i = 0; i < atno.length; i++)
            hidden[i] = atno[i] == 1 && !b;
    }

    public boolean isAtomHidden(int i) {
        return hidden[i];
    }
}
