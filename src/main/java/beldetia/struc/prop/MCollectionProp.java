package beldetia.struc.prop;

import beldetia.struc.MProp;

import java.util.Set;

/**
 * Properties holding other properties.
 */
public abstract class MCollectionProp extends MProp {
    private static final long serialVersionUID = -5024617402367519049L;

    /**
     * Clones the collection recursively. Items in visited are not cloned, the clone refers to
     * the same objects.
     * @param visited items to be shared, or null
     */
    public abstract MCollectionProp cloneCollectionProp(Set visited);

    /**
     * Replaces oa with na everywhere in the collection, also in nested collections.
     * A null na removes the items.
     */
    public abstract void replace(MProp oa, MProp na);

    public MProp cloneProp() {
        return cloneCollectionProp(null);
    }
}
