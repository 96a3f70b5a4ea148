package beldetia.struc;

/**
 * Marks structures that can be read by the molecule import modules.
 */
public interface ReadableMolecule {
}
