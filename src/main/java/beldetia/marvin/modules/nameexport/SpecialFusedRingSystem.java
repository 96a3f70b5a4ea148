package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;

/**
 * A frame <code>SpecialFusedRingSystem</code> that cover types of Part which have parent rings (exceptions)
 * 
 */
 
abstract class SpecialFusedRingSystem extends SimplePart {
	/**
     * The ring system this part was created from; set in the constructor.
     */
    RingSystem rs;
 
	/**
     * Tries to create following type of SpecialFusedRingSystems: <code>Polyacene</code>,
     * <code>Polyalene</code>, <code>Polyphenylene</code> or <code>Polyhelicene</code>
     * 
     * @param mol - molecule which is the source of the fused ring system
     * @param atNos - get passed to the desired part's constructor where it gets assigned to field <code>atomIndexMap</code>
     * @return <code>Part</code> which is <code>SpecialFusedRingSystem</code> if succesfully created otherwise null
     */
    static SpecialFusedRingSystem create(Molecule mol, int[] atNos, RingSystem rs) {
		// The types are tried in a fixed order, and the first one that accepts the ring system
		// wins.
		SpecialFusedRingSystem part;
		if( (part = Polyacene.create(mol, atNos,rs)) != null)
			return part;
		if( (part = Polyalene.create(mol, atNos,rs)) != null)
			return part;
		if( (part = Polyphenylene.create(mol, atNos,rs)) != null)
			return part;
		if( (part = Polyhelicene.create(mol, atNos,rs)) != null)
			return part;
		return null;
    }
	
    SpecialFusedRingSystem(Molecule m, int[] atomMap, RingSystem rs) {
		super(m, atomMap);
		// rs is assigned only after the super constructor, so it is still null while the
		// saturation and atom analysis run.
		this.rs = rs;
	}
	
	boolean cyclic() { return true; }
	
	boolean hasRetainedName() { return true; }
	
	boolean hasSaturatedBase() { return false; }
}
