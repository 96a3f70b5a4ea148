package beldetia.marvin.space.grid;

/**
 * Grid of the electrostatic potential of the atoms' partial charges, the property grid of a
 * molecular surface.
 */
public class ElectrostaticPotentialGrid extends Grid {
}
