package beldetia.marvin.modules.nameexport;

import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 *  Iterates over group search matches for a target molecule.
 */

public class GroupSearch
{
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    //  Instance variables.
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    /**
     *  Target molecule to search in.
     */
    private Molecule m;

    /**
     *  Group to be searched is the query molecule of the sss.
     */
    private SubstructureSearch sss;

    /**
     *  Index of current group in the structures[] array
     *  in GroupDictionary.
     */
    int current = -1;

    // If all atoms of the target molecule have the same atom type then
    // only queries having the same atom count as the target are searched.
    private boolean fullMatchOnly;

    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    //  Constructors and instance methods.
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    /**
     *  @param mol  molecule to search in
     */
    GroupSearch( Molecule mol )
    {
        this.m = mol;
        sss = new SubstructureSearch();
        sss.setTarget(m);
        fullMatchOnly = isHomogeneous(mol);
    }


    ///////////////////////////////////////////////////////
    //  Group recognition
    ///////////////////////////////////////////////////////

    boolean findNext()
    {
        return findNextPossiblyOverlapping();
    }

    private boolean findNextPossiblyOverlapping()
    {
        // The first call starts at structure 0. Later calls try the next match of the current
        // query before moving on.
        if ( current == -1 ) {
            setQuery(GroupDictionary.structures[++current]);
            if ( findFirst() )
                return true;
        }
        else {
            if ( sss.findNext() )
                return true;
        }

        // Skips structures that have no match, and returns false once the dictionary is exhausted.
        do {
            if ( ++current == GroupDictionary.structures.length )
                return false;
            setQuery(GroupDictionary.structures[current]);
        } while ( !findFirst() );
        return true;
    }

    void setQuery( GroupDictionary.Structure q )
    {
        // Search options are set before the query for each structure.
        sss.setIgnoreCharge(q.ignoreCharge);
        sss.setIgnoreQueryProperties(q.ignoreQueryProperties);
        sss.setQuery(q.query);
    }

    boolean findFirst()
    {
        // A homogeneous target only matches queries with exactly its atom count.
        if ( fullMatchOnly && GroupDictionary.structures[current].query.getAtomCount() != m.getAtomCount() )
            return false;
        return sss.findFirst();
    }

    /**
     *  Current structure match.
     *  Contains query atom - target atom map.
     */
    GroupDictionary.Structure getMatch()
    {
        return GroupDictionary.structures[current];
    }

    int[] getMatchedAtoms()
    {
        return sss.getResult();
    }

    int getMatchRoot()
    {
        // Returns the first matched atom when eatCarbon is set. Otherwise it returns the only
        // neighbour outside the match, -1 if there is none, and -2 if there are several.
        if ( getMatch().eatCarbon )
            return getMatchStart();

        int root = -1;
        int[] result = sss.getResult();
        int s = result[0];
        MolAtom atom = m.getAtom(s);
        int iSize = atom.getBondCount();
        while ( --iSize >= 0 ) {
            MolAtom ligand = (MolAtom)atom.getLigand(iSize);
            int mi = m.indexOf(ligand);
            int i = Util.indexOf(mi,result);
            // A neighbour matched to query atom 1 with atomic number 112 is returned at once,
            // before outside neighbours are counted.
            if ( i == 1 && getMatch().query.getAtom(i).getAtno() == 112 )
                return mi;
            if ( i == -1 ) {
                if ( root == -1 )
                    root = mi;
                else {
                    // Multiple substituent roots!
                    return -2;
                }
            }
        }
        return root;
    }

    int getMatchStart()
    {
        return sss.getResult()[0];
    }

    /**
     *  Returns the structure (query molecule) that is being searched.
     */
    Molecule getQuery()
    {
        return GroupDictionary.structures[current].query;
    }


    ///////////////////////////////////////////////////////
    //  Helper methods
    ///////////////////////////////////////////////////////

    /**
     *  Returns true if all of the atoms of the structure has
     *  the same atom type.
     */
    boolean isHomogeneous( Molecule m )
    {
        int atno = m.getAtom(0).getAtno();
        int iSize = m.getAtomCount();
        // Compares atoms 1 and up against atom 0, so a single-atom molecule is homogeneous.
        while ( --iSize >= 1 )
        {
            MolAtom atom = m.getAtom(iSize);
            if ( atom.getAtno() != atno )
                return false;
        }
        return true;
    }

}
