package beldetia.marvin.modelling.struc;

/** Flags of myMolecule.ringflags. */
public interface myMoleculeConstants {
    /** Every bond of the ring is aromatic, or the ring is planar by alternating double bonds. */
    int R_AROMATIC = 1;
}
