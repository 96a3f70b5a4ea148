package beldetia.marvin.modules;

/**
 * The atom view the 3D surface code works on: a molecule shown in the scene offers its atoms
 * through MoleculeInterface, and per-atom data through AtomPropertyInterface. Also holds the van
 * der Waals radii the surfaces are built from.
 */
public class MoleculeIterators {

    /** Atoms of one displayed molecule, indexed 0..getAtomCount()-1. */
    public interface MoleculeInterface {
        int getAtomCount();
        /** Writes the atom's x, y, z (angstroms) into xyz. */
        void getAtomPosition(int i, float[] xyz);
        int getAtomicNumber(int i);
        float getVdwRadius(int i);
        /** Residue type code for residue colouring, 0 when unknown. */
        int getResidueType(int i);
        /** Sequence number of the atom's residue (rainbow colouring). */
        int getResidueNumber(int i);
        int getChainNumber(int i);
        int getSecondaryStructureType(int i);
    }

    /** Per-atom values called by reflection from the surface colouring. */
    public interface AtomPropertyInterface {
        double getPartialAtomCharge(int i);
        double getBFactor(int i);
    }

    /** Bondi radii for H..Ca by atomic number; a few heavier elements below. */
    private static final float[] VDW = {
        1.5f, 1.2f, 1.4f, 1.82f, 1.53f, 1.92f, 1.7f, 1.55f, 1.52f, 1.47f, 1.54f,
        2.27f, 1.73f, 1.84f, 2.1f, 1.8f, 1.8f, 1.75f, 1.88f, 2.75f, 2.31f};

    /** Van der Waals radius in angstroms of an element; 2.0 for elements without a value. */
    public static float getVdwRadius(int atno) {
        if (atno >= 0 && atno < VDW.length)
            return VDW[atno];
        switch (atno) {
        case 33: return 1.85f;  // As
        case 34: return 1.9f;   // Se
        case 35: return 1.85f;  // Br
        case 53: return 1.98f;  // I
        default: return 2.0f;
        }
    }
}
