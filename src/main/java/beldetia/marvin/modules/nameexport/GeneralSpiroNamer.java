package beldetia.marvin.modules.nameexport;

import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

/**
 *  Names spiro ring systems.
 */
abstract class GeneralSpiroNamer extends SubstituablePart
{
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    //  Static methods.
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    /**
     *  Creates a spiro ring system part for the given
     *  ring tree and molecule.
     */
    static GeneralSpiroNamer create( RingSystemRecognizer.RingTree ringTree,
                                     Molecule mol )
    {
        // Check for monospiro ring systems.
        if ( ringTree.size == 3 && ringTree.threeRingSpiroAtoms.size() == 1 )
            return new MonoSpiroNamer(ringTree,mol);
        // Check for branched spiro ring system.
        GeneralSpiroNamer snamer = BranchedSpiroNamer.create(ringTree,mol);
        // A null result means the tree is not a branched system. Monospiro is tested first because
        // it needs no further analysis.
        if ( snamer != null )
            return snamer;
        // Everything else are unbranched spiro ring systems.
        return new UnbranchedSpiroNamer(ringTree,mol);
    }


    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    //  Instance variables.
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    protected RingSystemRecognizer.RingTree tree;

    // Numbering of this part in the molecule,
    // array indexed by filtered atom indices.
    protected int[] numbering;

    // Similar to "numbering" but contains primed and flags.
    // Array indexed by filtered atom indices.
    protected int[] primes;

    // List of NameComponent objects.
    ArrayList components;

    // The modifiers of this part.
    Modifiers modifiers;


    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    //  Constructors and instance methods.
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    protected GeneralSpiroNamer( RingSystemRecognizer.RingTree tree,
                                 Molecule mol )
    {
        super(mol);
        this.tree = tree;
        numbering = new int[originalMolecule.getNodeCount()];
        primes = new int[originalMolecule.getNodeCount()];
        components = new ArrayList(tree.size);
    }

    NameComponent component( int index )
    {
        return (NameComponent)components.get(index);
    }

    ////////////////////////////////////
    //  Name methods.
    ////////////////////////////////////

    /**
     *  Returns the name of this spiro ring system.
     */
    String getName()
    {
        // Compute names.
        getPartNames();

        // Computes the numbering of this part. Computes modifiers
        // and saturation flags as well.
        computeNumbering();

        // Compute the name.
        StringBuffer buf = new StringBuffer();
        // computeName needs the numbering and modifiers filled in by computeNumbering above.
        computeName(buf);
        return buf.toString();
    }

    /**
     *  Computes the numbering of this part.
     *  Also computes the modifiers and saturation flags.
     */
    protected void computeNumbering()
    {
        // Get the modifiers of this part.
        modifiers = getModifiers();

        // Compute the numbering of all parts, modifiers and saturation flags.
        int iSize = components.size();
        // Runs from the last component down to 0. The loop index becomes the prime index stored in
        // primes.
        while ( --iSize >= 0 ) {
            GeneralSpiroNamer.NameComponent comp = component(iSize);
            setNumbering(comp,iSize);
            // Saturation analysis reads the numbering just set for this component, so it must
            // follow setNumbering.
            SaturationAnalyser.analyse(comp.part,comp.atomIndexMap,comp.localSpiroAtoms,modifiers);
        }
    }

    /**
     *  Computes the name of this part.
     *  precondition: numbering is computed
     */
    protected void computeName( final StringBuffer buf )
    {
        // Name parts.
        String bracketed = nameAll();
        modifiers.printPrefix(numbering,primes,buf);

        // Handle heteroatoms
        if ( tree.size == 2 )
            HeteroAnalyser.nameHeteroAtoms(originalMolecule,numbering,primes,false,buf);
        else
            // tree.size > 2
            HeteroAnalyser.addLambdas(originalMolecule,numbering,primes,buf);

        // A multiplying prefix is needed before "spiro" if the count is more than one.
        int spiroCount = getSpiroCount();
        // With one spiro atom, no multiplying prefix is written.
        if ( spiroCount > 1 )
            buf.append(Chem.greek(spiroCount));
        buf.append("spiro[");
        buf.append(bracketed);
        buf.append(']');

        // print suffixes
        modifiers.printSuffix(numbering,primes,true,false,buf);
    }

    /**
     *  Returns the number of spiro atoms.
     */
    private int getSpiroCount()
    {
        // An atom in threeRingSpiroAtoms joins three rings but counts once. For example, four
        // rings with one such atom give 4-1-1 = 2.
        return tree.size - 1 - tree.threeRingSpiroAtoms.size();
    }

    /**
     *  Compute the names of the component parts.
     */
    void getPartNames()
    {
        // Names are computed lazily. If computePartNames adds nothing, the next call tries again.
        if ( components.size() == 0 )
            computePartNames();
    }

    /**
     *  Computes component part names.
     *  post: component part names are put into the "components" list
     */
    abstract void computePartNames();


    /**
     *  Precondition: componentNames are computed
     *  and put in alphabetical order.
     */
    private String nameAll()
    {
        StringBuffer sbuf = new StringBuffer();
        String spiroNumbers = "";

        // Number of consecutive components having the same name,
        // used for the multiplying prefix.
        int count = 1;

        ListIterator li;
            li = components.listIterator();
        int index = 0;
        while ( li.hasNext() )
        {
            NameComponent comp = (NameComponent)li.next();
            int[] numbering = comp.getNumbering();

            String currentName = comp.getFullName(index==0);

            NameComponent nextComp = null;
            if ( li.hasNext() ) {
                nextComp = (NameComponent)li.next();
                // Peeks at the next component and steps back, so the loop still visits every
                // component once.
                li.previous();
            }
            boolean areTheSame = nextComp == null ? false
                                                  : currentName.equals(nextComp.getFullName(index==0));
            if ( areTheSame )
                ++count;

            // Append numbers:
            if ( index > 0 ) {
                // Locant shared with the previous component.
                sbuf.append(Util.locant(getSecondSpiroLocant(index,comp.localSpiroAtoms,numbering)));
                // ':' joins locants inside a run of equal names, and '-' closes the junction
                // otherwise.
                sbuf.append(getSecondPrime(index,spiroNumbers)).append(areTheSame ? ':' : '-');
            }

            char join = '-';
            if ( !areTheSame ) {
                String start = null;
                if ( count > 1 ) {
                    if ( count == index+1 ) {
                        // The run of equal names started at component 0. Everything written so
                        // far, minus its trailing separator, moves after the multiplied name. For
                        // A,A,B this gives multiplier(2)(A)-locants.
                        start = sbuf.substring(0,sbuf.length()-1);
                        sbuf.setLength(0);
                    }
                    sbuf.append(Chem.complexMultiplier(count)).append('(');
                }
                sbuf.append(currentName);
                if ( count > 1 )
                    sbuf.append(')');
                if ( start != null ) {
                    sbuf.append('-').append(start);
                    join = ':';
                }
                count = 1;
            }

            // Locant shared with the next component.
            if ( li.hasNext() ) {
                if ( !areTheSame )
                    sbuf.append(join);
                sbuf.append(Util.locant(getFirstSpiroLocant(index,comp.localSpiroAtoms,numbering)));
                sbuf.append(getFirstPrime(index,spiroNumbers)).append(',');
                // Each junction adds one prime. The first junction uses "", the second uses "'",
                // and so on. The second locant of a junction is read after the increment, so it
                // carries one more prime than the first locant.
                spiroNumbers = spiroNumbers + "'";
            }

            ++index;
        }
        return sbuf.toString();
    }

    /**
     * By default the prime string is used unchanged. Subclasses may override this for either side
     * of a junction.
     */
    protected String getFirstPrime( int index, String primeString )
    {
        return primeString;
    }

    protected String getSecondPrime( int index, String primeString )
    {
        return primeString;
    }

    abstract int getFirstSpiroLocant(int index, IntVector localSpiroAtoms, int[] numbering);

    abstract int getSecondSpiroLocant(int index,IntVector localSpiroAtoms,int[] numbering);


    protected NameComponent nameRingSystem( int ringIndex, RingSystem ring )
    {
        NameComponent comp = molecule(ring);
        SimplePart part = comp.part;
        int[][][] results = recognize(comp,ring.spiroAtoms);

        results = HeteroAnalyser.bestHeteroResults(part.originalMolecule,results);

        // Select an arbitrary one from equal results.
        int r = Util.randomInt(results.length);

        comp.name = nameDescriptor(part,results[r][0],results[r][1]);
        comp.results = results;

        // Every atom gets prime index 0 for now. setNumbering overwrites this with the real
        // component index.
        setAtomFlags(comp);
        return comp;
    }

    /**
     *  Inserts the given name component to the cyclic name component list
     *  to alphabetical order.
     */
    void insertSorted(NameComponent comp)
    {
        ListIterator li = components.listIterator();
        while ( li.hasNext() ) {
            NameComponent c = (NameComponent)li.next();
            int comparison = comp.name.compareTo(c.name);
            // If names and full names are both equal, the new component goes after the existing
            // equal ones.
            if ( comparison == 0 )
                comparison = comp.getFullName(false).compareTo(c.getFullName(false));
            if ( comparison < 0 ) {
                // Insert before "c".
                li.previous();
                li.add(comp);
                return;
            }
        }
        components.add(comp);
    }

    /**
     *  Returns the spiro arrangement of the component part which
     *  corresponds to the given spiro atoms.
     */
    int[][][] recognize( NameComponent comp, IntVector spiroAtoms )
    {
        SimplePart part = comp.part;
        int[][][] resultArray = part.recognize();

        // Convert spiroAtoms to "part" coordinates.
        IntVector fSpiroAtoms = new IntVector();
        for ( int i = 0; i < spiroAtoms.size(); i++ )
            fSpiroAtoms.add(Util.indexOf(spiroAtoms.get(i),comp.atomIndexMap));

        // Hetero atoms count when adding missing numberings only for two-ring systems.
        resultArray = part.addMissingNumbering(resultArray,fSpiroAtoms,tree.size == 2 && !part.ignoreHeteroAtoms());

        // Filter undesired elements in resulted array.
        ArrayList tmp = new ArrayList();
        for ( int i = 0; i < resultArray.length; i++ )
            addResult(fSpiroAtoms,resultArray[i],tmp);

        return Util.intArrayArrayArray(tmp);
    }

    int compareResults( IntVector spiroAtoms, int[] results1, int[] results2 )
    {
        return Util.setComparison(results1,results2,spiroAtoms);
    }

    /**
     *  Called when an (atomArray,numbering) pair is created for a
     *  spiro atom combination part. Decides if the current result has
     *  any future. If not, then do not add the result to list.
     */
    void addResult( IntVector spiroAtoms, int[][] current, ArrayList list )
    {
        // The list holds only results tied for best, so comparing with its first entry is enough.
        // A positive comparison means current wins and replaces them all; a negative one drops
        // current.
        if ( list.size() == 0 )
        {
            list.add(current);
        }
        else {
            int[] old = ((int[][])list.get(0))[1];
            int comparison = compareResults(spiroAtoms,old,current[1]);
            if ( comparison == 0 )  // if old and current numberings are equal
                list.add(current);
            else
            if ( comparison > 0 )
            {
                list.clear();
                list.add(current);
            }
        }
    }

    String nameDescriptor( SimplePart part, int[] d, int[] numbering )
    {
        return part.nameDescriptor(d,numbering,true,false);
    }


    NameComponent molecule( RingSystem ringSys )
    {
        SubmoleculeBuilder builder = ringSys.computeMolecule(originalMolecule);
        // atomIndexMap maps local atom indices of the submolecule to original molecule indices.
        int[] atomIndexMap = builder.atomIndexMap.toArray();
        SimplePart component = ringSys.create(builder.getMolecule(),atomIndexMap);
        return new NameComponent(component,atomIndexMap);
    }


    // ///////////////////////////////////////////////
    //   Numbering methods.
    // ///////////////////////////////////////////////

    /**
     *  Sets the prime values of all atoms of the component
     *  with index zero and the spiro flag where applicable.
     */
    private void setAtomFlags( NameComponent comp )
    {
        boolean ih = comp.part.ignoreHeteroAtoms();
        for ( int ai = 0; ai < comp.part.originalMolecule.getAtomCount(); ai++ ) {
            boolean spi = comp.localSpiroAtoms.indexOf(ai) != -1;
            comp.part.primes[ai] = encode(0,ih,spi);
        }
    }

    /**
     *  Initialize the primes and numbering arrays from the component.
     *  int value of prime: lowest 30 bits: the component index;
     *                      most significant bit: ignoreHeteroAtoms?
     *                      2nd most significant bit: spiro?
     */
    private void setNumbering( NameComponent comp, int index )
    {
        // computeNumbering runs indices downward, so a spiro atom shared by two components ends up
        // with the numbering and prime of the lower-indexed component, which is written last.
        int[] numbering = comp.getNumbering();
        boolean ih = comp.part.ignoreHeteroAtoms();
        for ( int ai = 0; ai < numbering.length; ai++ ) {
            int mi = comp.atomIndexMap[ai];
            this.numbering[mi] = numbering[ai];
            boolean spi = comp.localSpiroAtoms.indexOf(ai) != -1;
            comp.part.primes[ai] = primes[mi] = encode(index,ih,spi);
        }
    }

    /**
     * Flags sit in the two top bits, so a prime index must stay below 2^30. With ih set the result
     * is negative, e.g. encode(2,true,false) is 0x80000002.
     */
    static int encode( int prime, boolean ih, boolean spi )
    {
        if ( ih )
            prime |= 1 << 31;
        if ( spi )
            prime |= 1 << 30;
        return prime;
    }

    /**
     * Strips both flag bits, leaving the component index that encode was given.
     */
    static int decode2( int prime )
    {
        return prime & ((1 << 30) - 1);
    }

    /**
     * Bits count from the top: i=1 tests the ih bit (1<<31) and i=2 tests the spiro bit (1<<30).
     */
    static boolean getBit( int n, int i )
    {
        return (n & 1 << (32 - i)) != 0;
    }

    int parentSeniority( )
    {
        // Fewer spiro atoms give a higher value. For spiroCount 2 this is 268435456 + 134217728 -
        // 2 = 402653182.
        return (1 << 28) + ((1 << 27) - getSpiroCount());
    }

    /**
     *  Compares the seniority of two spiro ring systems by their components.
     */
    int compareSeniority( Part o )
    {
        if ( !(o instanceof GeneralSpiroNamer) )
            return 0;

        GeneralSpiroNamer part = (GeneralSpiroNamer)o;
        // Either system may not have named its components yet, and comparison needs the lists
        // filled.
        getPartNames();
        part.getPartNames();

        // 1. Components sorted by parent seniority
        Part[] parents = getComponentsSortedByParentSeniority(components);
        Part[] parents1 = getComponentsSortedByParentSeniority(part.components);
        int comparison;
        // Both systems are sorted the same way, and the first differing pair decides.
        for ( int i = 0; i < parents.length; i++ ) {
            comparison = ParentFinder.compareCyclic(parents[i],parents1[i]);
            if ( comparison != 0 )
                return comparison;
        }
        // 2. Components in name order
        parents = getComponents(components);
        parents1 = getComponents(part.components);
        for ( int i = 0; i < parents.length; i++ ) {
            comparison = ParentFinder.compareCyclic(parents[i],parents1[i]);
            if ( comparison != 0 )
                return comparison;
        }
        return 0;
    }

    static Part[] getComponents( ArrayList components )
    {
        Part[] parents = new Part[components.size()];
        int i = 0;
        Iterator it = components.iterator();
        while ( it.hasNext() ) {
            NameComponent comp = (NameComponent)it.next();
            parents[i++] = comp.part;
        }
        return parents;
    }

    static Part[] getComponentsSortedByParentSeniority( ArrayList components )
    {
        Part[] parents = getComponents(components);
        Arrays.sort(parents,new Comparator() {
            public int compare( Object o1, Object o2 )
            {
                return ParentFinder.compareCyclic((Part)o1,(Part)o2);
            }
        });
        return parents;
    }

    Modifiers getModifiers()
    {
        // Also stored in the field, so addSubstituent below can use it while the substituents are
        // being added.
        modifiers = new Modifiers(this);
        SimplePart.analyseAtoms(originalMolecule,modifiers);
        if ( substituents != null )
            for ( int i = substituents.length; --i >= 0; )
                addSubstituent(substituents[i]);
        // Suffix group selection runs after every substituent has been added.
        modifiers.findSuffixGroup();
        return modifiers;
    }


    void addSubstituent( Part namer, int pos )
    {
        // Note the argument order is swapped relative to this method.
        modifiers.addSubstituent(pos,namer);
    }

    boolean cyclic()
    {
        return true;
    }

    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    //  Inner classes.
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    /**
     *  Stores atom coordinate mapping between a component part in submolecule
     *  coordinates and original coordinates.
     *  The numbering of the ring system part is also stored here
     *  for final numbering.
     */
    class NameComponent
    {
        /**
         *  The component part as a submolecule of the original molecule.
         */
        SimplePart part;

        String name;

        /**
         * Each entry holds a descriptor at [0] and a numbering at [1], all tied for best.
         */
        int[][][] results;


        /**
         * Null until getNumbering is first called.
         */
        private int[] numbering;
        private int[] descriptor;

        /**
         * Indices are local to the component part, not original molecule indices.
         */
        IntVector localSpiroAtoms = new IntVector();

        /**
         *  contains atom indices in original molecule coordinates;
         *  indexed same as atoms in the component part
         */

        int[] atomIndexMap;

        NameComponent( SimplePart part, int[] atomIndexMap )
        {
            this.part = part;
            this.atomIndexMap = atomIndexMap;
        }

        /**
         *  Adds an atom to the list of spiro atoms of this part.
         *  @param atomIndex    atom is in original coordinates
         */
        void addSpiroAtom( int atomIndex )
        {
            localSpiroAtoms.add(Util.indexOf(atomIndex,atomIndexMap));
        }

        void addSpiroAtom( int atomIndex, int i )
        {
            localSpiroAtoms.add(i,Util.indexOf(atomIndex,atomIndexMap));
        }

        /**
         *  Getter.
         */
        int[] getNumbering()
        {
            return getNumbering(false);
        }

        /**
         *  Selects the best numbering from the results on the first call
         *  and returns it.
         */
        int[] getNumbering( boolean reorder )
        {
            // The numbering is chosen once and cached. A later call returns the cached numbering
            // even with a different reorder flag. Exact ties are broken at random, so the output
            // can differ between runs.
            if ( numbering == null ) {
                // init with the first result
                numbering = results[0][1];
                descriptor = results[0][0];

                IntVector spiroAtoms = reorderSpiroAtoms(reorder,numbering);

                Modifiers modifiers = null;

                for ( int i = 1; i < results.length; i++ )
                {
                    int[] currentNumbering = results[i][1];
                    IntVector currentSpiroAtoms = reorderSpiroAtoms(reorder,currentNumbering);

                    int comparison = Util.pointToPointComparison(numbering,currentNumbering,
                                                  localSpiroAtoms,currentSpiroAtoms);
                    // Modifiers are built only when the first point-to-point tie occurs, and are
                    // then reused for the rest of the loop.
                    if ( comparison == 0 ) {
                        if ( modifiers == null ) {
                            modifiers = new Modifiers(GeneralSpiroNamer.this);
                            SaturationAnalyser.analyse(part,modifiers);
                        }
                        // Compare hetero numberings.
                        comparison = modifiers.compare(numbering,null,currentNumbering,null);
                    }
                    if ( comparison > 0         // current numbering is better
                          || (comparison == 0 && Util.randomBoolean()) )
                    {
                        numbering = currentNumbering;
                        descriptor = results[i][0];
                        spiroAtoms = currentSpiroAtoms;
                    }
                }
                // The spiro atom order must match the chosen numbering, so it is replaced together
                // with it.
                localSpiroAtoms = spiroAtoms;
            }
            return numbering;
        }

        /**
         *  Returns the descriptor belonging to the selected numbering.
         */
        int[] getDescriptor()
        {
            // Forces the numbering choice, which also sets the matching descriptor.
            getNumbering(); // to set numbering
            return descriptor;
        }

        /**
         *  Reorder spiro atoms of those components that have the same names
         *  so that their locants are in ascending order.
         */
        IntVector reorderSpiroAtoms( boolean reorder, int[] numbering )
        {
            // With reorder off or a single spiro atom, the shared list is returned unchanged and
            // not copied.
            if ( !reorder || localSpiroAtoms.size() == 1 )
                return localSpiroAtoms;

            // Reorder spiro atoms of those rings that have the same name.
            IntVector spiroAtoms = localSpiroAtoms;
            for ( int i = 0; i < components.size()-1; i++ ) {
                NameComponent comp = component(i);
                NameComponent comp1 = component(i+1);
                if ( comp.name.equals(comp1.name) ) {
                    // The list is indexed by component position, so there is one spiro atom per
                    // component slot.
                    if ( numbering[spiroAtoms.get(i)] > numbering[spiroAtoms.get(i+1)] ) {
                        // create a clone
                        if ( spiroAtoms == localSpiroAtoms )
                            spiroAtoms = (IntVector)localSpiroAtoms.clone();
                        // modify the clone
                        int tmp = spiroAtoms.get(i);
                        // The copy is swapped, never localSpiroAtoms itself, which stays the order
                        // for the other candidate numberings.
                        spiroAtoms.set( i,spiroAtoms.get(i+1) );
                        spiroAtoms.set( i+1,tmp );

                        // Restart comparison!
                        if ( i > 0 )
                            i -= 2;
                    }
                }
            }
            return spiroAtoms;
        }

        String getFullName( boolean first )
        {
            StringBuffer nameBuf = new StringBuffer();

            // Add hetero atoms to name
            if ( tree.size > 2 && !part.ignoreHeteroAtoms() )
            {
                HeteroAnalyser.nameHeteroAtoms(part.originalMolecule,getNumbering(),null,!first,nameBuf);
                // When the base name starts with a vowel, the final vowel of the hetero prefix is
                // dropped.
                if ( Util.isVowel(name.charAt(0)) )
                    Util.removeTrailingVowel(nameBuf);
            }
            else
                part.namePrefix(getDescriptor(),getNumbering(),!first,false,nameBuf);

            nameBuf.append(name);
            return nameBuf.toString();
        }

        int compareTo( NameComponent comp )
        {
            if ( this == comp )
                return 0;

            int comparison = name.compareTo(comp.name);
            if ( comparison != 0 )
                return comparison;

            // Names are compared first, and descriptors only break ties.
            return Util.pointToPointComparison(getDescriptor(),comp.getDescriptor());
        }

    }

}
