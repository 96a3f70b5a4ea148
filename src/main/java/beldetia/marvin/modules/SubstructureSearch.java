package beldetia.marvin.modules;

import beldetia.marvin.util.SSS;
import beldetia.struc.Molecule;

/**
 * Substructure search with the query and the target given one at a time; the search itself is
 * {@link SSS}'s.
 */
public class SubstructureSearch extends SSS {
    private Molecule target, query;

    public void setTarget(Molecule target) {
        this.target = target;
        setMolecules(query, target);
    }

    public void setQuery(Molecule query) {
        this.query = query;
        setMolecules(query, target);
    }
}
