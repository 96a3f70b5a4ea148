package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *  Filtered substructure search result containing a group atom map (from SSS)
 *  and corresponding substructures as subgraphs.
 */
class GroupMatch
{
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    //  Instance variables.
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    /**
     *  Characteristic group .
     */
    GroupDictionary.Structure group;

    /**
     *  Group match atom map: Indices of the groups atoms
     *  (same as query atoms) mapped to target atoms.
     */
    int[] map;

    /**
     *  Substituent roots attached to this group.
     */
    ArrayList substituentRoots;


    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    //  Constructor and instance methods.
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////


    GroupMatch( GroupDictionary.Structure group, int[] map, ArrayList substituentRoots )
    {
        this.group = group;
        this.map = map;
        this.substituentRoots = substituentRoots;
    }

    /// Locants ////////////////////////////////////////////////////////////

    /**
     *  Setter. Sets alias labels of atoms according to their label in
     *  the corresponding group query structure.
     */
    void setSpecialLocants( Acyclic mol, CharacteristicGroup g )
    {
        Molecule m = mol.molecule;
        Molecule q = group.query;

        // Urea groups with a single substituent get empty labels.
        boolean isULocant = group.suffixName != null && group.suffixName.endsWith("urea") &&
                            nbSubstituents(mol) == 1;

        int iSize = map.length;
        while ( --iSize >= 0 ) {
            MolAtom atom = m.getAtom(map[iSize]);
            MolAtom qAtom = q.getAtom(iSize);
            MolAtom gAtom = mol.global(atom);
            String label = isULocant ? "" : qAtom.getAliasstr();
            if ( label == null ) {
                atom.clearExtraLabel();
                gAtom.clearExtraLabel();
            }
            else {
                // The label goes on both the local atom and its global counterpart, so the two
                // stay in sync.
                atom.setExtraLabel(label);
                gAtom.setExtraLabel(label);
            }
        }
    }

    /**
     * Counts bonds from matched atoms to atoms outside the match. An outside atom bonded to two
     * group atoms counts twice.
     */
    private int nbSubstituents( Acyclic mol )
    {
        Molecule m = mol.molecule;
        int nbs = 0;
        int iSize = map.length;
        while ( --iSize >= 0 ) {
            MolAtom atom = mol.global(m.getAtom(map[iSize]));
            int lSize = atom.getEdgeCount();
            while ( --lSize >= 0 ) {
                MolAtom ligand = (MolAtom)atom.getLigand(lSize);
                MolAtom ligand1 = SubmoleculeBuilder.localAtom(ligand,m);
                // A ligand with no local copy is looked up as the global atom itself.
                if ( ligand1 == null )
                    ligand1 = ligand;
                if ( Util.indexOf(m.indexOf(ligand1),map) == -1 )
                    ++nbs;
            }
        }
        return nbs;
    }


    /**
     *  Maps the original atoms of this match to the owner part,
     *  skipping query atoms with atomic number 112.
     *
     *  param molecule  molecule to look up group atoms
     *  param owners    maps original atoms to their owner parts
     */
    void setOwners( Molecule molecule, HashMap owners, Part owner )
    {
        Molecule query = group.query;

        int iSize = map.length;
        while ( --iSize >= 0 ) {
            int mi = map[iSize];    // query to target atom map
            // Query atoms with atomic number 112 get no owner.
            if ( query.getAtom(iSize).getAtno() == 112 )
                continue;
            MolAtom origAtom = SubmoleculeBuilder.originalAtom(molecule.getAtom(mi));
            owners.put(origAtom,owner);
        }
    }

    static void setOwners( MolAtom[] atoms, Part owner )
    {
        if ( atoms == null || owner.owners == null )
            return;

        int iSize = atoms.length;
        while ( --iSize >= 0 ) {
            MolAtom atom = atoms[iSize];
            // Null entries come from getAtoms skipping query atoms with atomic number 112.
            if ( atom == null )
                continue;
            owner.owners.put(atom,owner);
        }
    }

    MolAtom[] getAtoms( Acyclic mol )
    {
        Molecule m = mol.molecule;
        Molecule q = group.query;

        MolAtom[] atoms = new MolAtom[map.length];

        int iSize = map.length;
        while ( --iSize >= 0 ) {
            int mi = map[iSize];    // query to target atom map
            // These positions are left null. The static setOwners skips null entries.
            if ( q.getAtom(iSize).getAtno() == 112 )
                continue;
            MolAtom origAtom = SubmoleculeBuilder.originalAtom(m.getAtom(mi));
            atoms[iSize] = origAtom;
        }
        return atoms;
    }
}
