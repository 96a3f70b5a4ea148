package beldetia.marvin.space.grid;

/**
 * Grid of the atom types nearest to its points, for colouring a surface by atom type.
 */
public class AtomTypeColorGrid extends Grid {
}
