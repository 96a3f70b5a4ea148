package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.text.NumberFormat;

/**
 * Writes the superclass SMILES followed by a "|...|" extension block; the output is CxSMARTS when
 * the format name is "cxsmarts".
 */
public class CxsmilesExport extends SmilesExport implements StereoConstants {

    private boolean writeEnhancedStereo = true;
    private boolean writeLabels = true;
    private boolean writeWigglybonds = true;
    private boolean writeFragments = true;
    private boolean writeCT = true;
    private boolean writeLocalP  = true;
    private boolean writeRadical = true;
    private boolean writeLonePair = true;
    private boolean hasExplicitLonePair = false;
    private boolean writeCoordinates = false;
    /**
     * This belongs to this instance; it is set by the 'c' option.
     */
    private int coordinatePrecision = 2;

    private double[][] lpCoordinates = null;
    /**
     * For each explicit lone pair: the index of the atom bearing it (after the lone pairs are removed),
     * the local parity of that atom and the original index of the lone pair.
     * The lone pairs are removed before the SMILES is generated, so this information
     * has to be kept in this array.
     */
    private int[] originalLPIdxAndParity = null;

    //LP_MASK, PARITY_O, PARITY_E have to BE exclusive
    //Original index is stored on bits in [0-15]
    private static final int LP_MASK = 0xFFFF;
    //Parity at the central atom is 'odd' parity ('O')
    private static final int PARITY_O = 0x10000;
    //Parity at the central atom is 'even' parity ('E')
    private static final int PARITY_E = 0x20000;

    //the bits of PARITY_O and PARITY_E
    private static final int PARITY_MASK = 0x30000;
    //the original lone pair index is stored from this bit on
    private static final int LP_IDX_SHIFT = 18;



    public Object open(String in) throws IllegalArgumentException {
        Object ret = super.open(in);
        // |= keeps a querySmarts that super already set.
        querySmarts |= isCxSMARTS();
        return ret;
    }

    /**
     * The name of the SMILES column.
     *
     * @return 'CxSMARTS' or 'CxSMILES'
     */
    protected String getSMILESColumnName() {
        return isCxSMARTS() ? "CxSMARTS" : "CxSMILES";
    }

    private boolean isCxSMARTS() {
        String format=getFormat();
        // The whole format name must match "cxsmarts", ignoring case.
        return format!=null && format.toLowerCase().equals("cxsmarts");
    }

    /**
     *  CxSMILES options: e (enhanced stereo), l (atom labels), w (wiggly bonds), f (molecule fragments),
     *  d (cis/trans in rings), p (local parity), R (radicals), L (lone pairs), c[precision] (coordinates)
     */
    protected int parseOption(String str, int i) throws IllegalArgumentException {
        int ret = super.parseOption(str, i);
        // A changed index means super consumed the option.
        if(ret!=i){
            //option was parsed in super
            return ret;
        }
        i = parseCharIfOptionSign(str, i);
        int sign = getOptionSign();
        // A sign of 0 clears the defaults first, but only while they are all still on, so only the
        // first such option switches them off.
        if (sign == 0) removeDefaultCxExportOptions();
        char c = str.charAt(i);
        if ( c == 'e' ) {
            writeEnhancedStereo = (sign >= 0);
            ++i;
        }else if(c == 'l'){
            writeLabels = (sign >= 0);
            ++i;
        }else if(c == 'w'){
            writeWigglybonds = (sign >= 0);
            ++i;
        }else if(c == 'f'){
            writeFragments = (sign >= 0);
            ++i;
        }else if(c == 'd'){
            writeCT =(sign >= 0);
            ++i;
        }else if(c == 'p'){
            writeLocalP = (sign >= 0);
            ++i;
        }else if(c == 'R'){
            writeRadical = (sign >= 0);
            ++i;
        }else if(c == 'L'){
            writeLonePair = (sign >= 0);
            ++i;
        }else if(c=='c'){
            // Digits after 'c' set the precision, so "c3" gives 3. A missing number or 0 keeps the
            // previous value.
            writeCoordinates = (sign >= 0);
            int p = i+1;
            int intvalue = 0;
            while (p<str.length()){
                char charNum = str.charAt(p);
                if(charNum<'0' || charNum>'9'){
                    break;
                }
                intvalue = intvalue*10+charNum-'0';
                ++p;
            }
            coordinatePrecision = intvalue>0? intvalue:coordinatePrecision;
            return p;
        }
        // An unrecognized letter returns i without advancing past it.
        return i;
    }
    /*
     * Switches off all default features if they are all still switched on,
     * so that only the features given in the options are written.
     */
    void removeDefaultCxExportOptions(){
        // writeFragments is not part of the check, but it is cleared with the rest.
        if(!(writeEnhancedStereo && writeLabels && writeWigglybonds
             && writeCT&& writeLocalP && writeRadical && writeLonePair)){
            return;
        }
        writeEnhancedStereo = false;
        writeLabels = false;
        writeWigglybonds =false;
        writeFragments = false;
        writeCT = false;
        writeLocalP = false;
        writeRadical = false;
        writeLonePair = false;
    }

    /**
     * Returns {@code true} if the molecule's has no features that can't be described by (Cx)SMILES.
     *
     * @param mol the molecule to check
     * @return accept Molecule
     */
    public static boolean canBeDescribedByCxsmiles(Molecule mol){
        // R-group definitions, an S-group of type 13, or any atom rejected by
        // canBeDescribedBySmiles make the result false. An empty molecule gives true.
        if(mol instanceof RgMolecule){
            RgMolecule rMol = (RgMolecule)mol;
            if(rMol.getRgroupCount()>0){
                return false;
            }
        }
        if(hasComponentSgroup(mol)) {
            return false;
        }
        for(int i=0, length_=mol.getAtomCount(); i<length_; i++) {
            final MolAtom matom = mol.getAtom(i);
            if(!canBeDescribedBySmiles(matom, false, true)) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean hasComponentSgroup(Molecule mol) {
        for(int i =0, s=mol.getSgroupCount(); i<s; i++) {
            if(mol.getSgroup(i).getType() == 13) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the atom number of a {@code MolAtom} is supported by CxSMARTS.
     * @param matom the atom to check
     * @return {@code true} if the atom can be written
     * @see #canBeDescribedByCxsmiles(Molecule)
     */
    static boolean canBeDescribedByCxSmarts(MolAtom matom) {
        final int atno = matom.getAtno();
        return (atno <= 109 || atno == 112 || atno == 117 || atno == 115
            || atno == 110 || atno == 238 || atno == 113);
    }

    /**
     * The input molecule is converted to MoleculeGraph with storing the explicit lone pairs
     * to {@link CxsmilesExport#originalLPIdxAndParity}. The explicit lone pairs are removed
     * from the returned graph.
     */
    protected MoleculeGraph preconvert(MoleculeGraph mol){
        final MoleculeGraph mg = preconvert(mol, true, 1, false);
        MoleculeGraph newMolGraph = mg;
        hasExplicitLonePair = mg.hasExplicitLonePairs();
        originalLPIdxAndParity = null;
        lpCoordinates = null;
        if(hasExplicitLonePair){
            // When the super call returned the input itself, removing lone pairs would change the
            // caller's molecule, so a copy is taken first.
            if(mg == mol){
                //prevent destroying the input molecule
                MDocument doc = mg.getDocument();
                newMolGraph = (doc != null) ? doc.cloneMainMoleculeGraph() : (MoleculeGraph)mg.clone();
            }
            if(writeLonePair){
                final int atomCount = newMolGraph.getAtomCount();
                int countLP = 0;
                int[] idxAndParity = new int[2];

                //Find the explicit lonepairs, count them to store them in array.
                for (int i=0; i<atomCount; ++i) {
                    if(newMolGraph.getAtom(i).getAtno() == 111){
                        countLP++;
                    }
                }

                //Store the lone pair bearing atom idx and its parity
                int noLonePairAtoms = 0; //number of lone pair atoms before the current atom
                int[] idx_ = new int[countLP];
                if(writeCoordinates){
                    // Rows are filled in the same order as the entries of idx_, one per lone pair.
                    lpCoordinates = new double[countLP][3];
                }
                int j = 0;
                int posX = 0; //index of the current atom before removing lonepairs
                int hc; //number of lone pair ligands of the current atom
                for(int i=0; i<atomCount; ++i){
                    hc = 0;
                    MolAtom ma = newMolGraph.getAtom(i);
                    // ml[1] is read only when the atom has a lone pair ligand, which is the only
                    // case in which getLPIdx sets it.
                    getLPIdx(newMolGraph, ma,idxAndParity);
                    if(ma.getAtno() == 111){
                        ++noLonePairAtoms;
                    }else if((hc=ma.getBondCount()-idxAndParity[0])>0){
                        //There is an Atom, which is connected to a lonepair 
                        int a = j;  //original j
                        for (int k=0; k<hc; k++ ) {
                            // There is one entry per lone pair, holding the atom's index after the
                            // lone pairs are removed. For atoms C, LP, N with the lone pair on N,
                            // N has index 2 and is stored as 2-1 = 1.
                            idx_[j++] = posX-noLonePairAtoms;
                        }
                        int parity;
                        if((parity = newMolGraph.getLocalParity(i)) > 0){
                            // Bits 16-17 carry the parity and bits 18 and up the graph index of
                            // the last lone pair ligand. The atom index in bits 0-15 must stay
                            // below 65536 or it spills into the parity bits. Example: atom 5,
                            // parity 16 and lone pair 7 give 5 | 0x10000 | 7<<18 = 1900549.
                            int lpi = (parity == 16 ? PARITY_O
                                                    : parity == 32 ? PARITY_E : 0);
                            // Only the last entry of an atom gets the parity and lone pair index.
                            // An atom with two lone pairs therefore also has one entry with parity
                            // 0, which writeLocalParity skips.
                            idx_[j-1] |= lpi;
                            idx_[j-1] |= idxAndParity[1] << LP_IDX_SHIFT;
                        }
                        // Ligands are walked from last to first, so this atom's lone pair
                        // coordinates fill rows a onward in reverse ligand order.
                        for (int k=ma.getBondCount()-1,m=a; writeCoordinates && k>=0; k--) {
                            MolAtom mcount = (MolAtom)ma.getLigand(k);
                            if(mcount.getAtno() == 111){
                                lpCoordinates[m][0]=mcount.getX();
                                lpCoordinates[m][1]=mcount.getY();
                                lpCoordinates[m++][2]=mcount.getZ();
                            }
                        }
                    }
                    ++posX;
                }
                originalLPIdxAndParity = idx_;

            }
            // Lone pairs are removed even when they are not written.
            newMolGraph.removeExplicitLonePairs();
        }

        return newMolGraph;
    }

    /**
     * Stores the number of the ligands of the atom that are not lone pairs in <code>ml[0]</code>
     * and the index of its last lone pair ligand in <code>ml[1]</code>.
     */
    static final void getLPIdx(MoleculeGraph mol, MolAtom ma, int[] ml){
        // ml[1] is left unchanged when no ligand is a lone pair; with several lone pairs, the last
        // one wins.
        final int bc = ma.getBondCount();
        int j = 0;
        for (int l=0; l < bc; l++) {
            MolAtom mallat = (MolAtom) ma.getLigand(l);
            if( mallat.getAtno() != 111 ){
                j++;
            } else {
                ml[1] = mol.indexOf(mallat);
            }
        }
        ml[0]=j;
    }

    /**
     * The given molecule is exported to CxSMILES.
     * The extension block is written after the SMILES:
     *<ul>
     *<li>Separator: <tt>'|'</tt></li>
     *<li>{@link CxsmilesExport#writeEnhancedStereoFeatures(beldetia.struc.MoleculeGraph,int[]) writeEnhancedStereo}: <tt>'a:'|'o[0-n]:'|'&[0-n]:'</tt> with separator <tt>','</tt></li>
     *<li>{@link CxsmilesExport#writeWigglyBond(beldetia.struc.MoleculeGraph,int[],int[]) writeWigglyBond}: <tt>'w:'</tt> with separator <tt>','</tt></li>
     *<li>{@link CxsmilesExport#writeAliasStrings(beldetia.struc.MoleculeGraph,int[]) writeLabels}: <tt>'$'</tt> with separator <tt>';'</tt></li>
     *<li>{@link CxsmilesExport#writeMolFragments(RxnMolecule) writeFragments}: <tt>'f:'</tt> with separator <tt>','</tt></li>
     *<li>{@link CxsmilesExport#writeCTinRings(beldetia.struc.MoleculeGraph,int[],int[]) writeCT}:
     *      <tt>'c:'|'t:'</tt> with separator <tt>','</tt></li>
     *<li>{@link CxsmilesExport#writeLonePair(beldetia.struc.MoleculeGraph,int[]) writeLonePair}: <tt>'LP:'</tt> with separator <tt>','</tt></li>
     *<li>{@link CxsmilesExport#writeLocalParity(beldetia.struc.MoleculeGraph,int[],int[]) writeLocalP}: <tt>'@:'|'@@:'</tt> with separator <tt>','</tt></li>
     *<li>{@link CxsmilesExport#writeRadicals(beldetia.struc.MoleculeGraph,int[]) writeRadical}: <tt>'^[1-5]:'</tt> with separator <tt>','</tt></li>
     *<li>{@link CxsmilesExport#writeCoordinates(beldetia.struc.MoleculeGraph,int[]) writeCoordinates}: <tt>'('</tt> with separator <tt>';'</tt></li>
     *</ul>
     * @param mg The input molecule
     * @throws beldetia.marvin.util.MolExportException
     */
    public Object convert(Molecule mg) throws MolExportException {
        smilesBondIdx=null;
        cx=true;
        toSMILES(mg);
        RxnMolecule rxnMolecule = null;
        if( mg instanceof RxnMolecule){
            rxnMolecule = (RxnMolecule)mg;
        } else if ( mg instanceof RgMolecule){
            Molecule mgg = ((RgMolecule)mg).getRoot();
            if( mgg instanceof RxnMolecule){
                rxnMolecule = (RxnMolecule)mgg;
            }
        }
        // Reaction bond indices are reordered
        if( rxnMolecule != null ) {
            correctSmiBondIdx(smilesBondIdx, rxnMolecule);
        }
        
        boolean wigglyBondsExist = writeWigglybonds ? hasWigglyBond(molecule) : false;
        boolean hasCxSmilesEnhancedInfo = false;
        int sbIdx = stringBuffer.length();
        // Every writer either appends its section ending in ',' and returns true, or leaves the
        // buffer unchanged and returns false. The last ',' then becomes the closing '|', so "
        // |a:0," turns into " |a:0|".
        stringBuffer.append(" |");
        // The order of these calls is the order of the sections in the output.
        if(writeEnhancedStereo){
            hasCxSmilesEnhancedInfo |= writeEnhancedStereoFeatures(molecule, smilesAtoms);
        }
        if(wigglyBondsExist){
            if (smilesBondIdx == null) {
                smilesBondIdx = generateSmilesBonds(molecule, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
            }
            hasCxSmilesEnhancedInfo |= writeWigglyBond(molecule, smilesBondIdx, ctab2smi);
        }
        if(writeLabels){
            hasCxSmilesEnhancedInfo |= writeAliasStrings(molecule, smilesAtoms);
        }
        if(writeFragments && rxnMolecule != null){
            hasCxSmilesEnhancedInfo |= writeMolFragments(rxnMolecule);
        }
        if(writeCT) {
            if ( smilesBondIdx == null ) {
                smilesBondIdx = generateSmilesBonds(molecule, smilesAtoms, ringAtoms, ringNumbers, atomFlags);
            }
            hasCxSmilesEnhancedInfo |= writeCTinRings(molecule, smilesBondIdx, ctab2smi);
        }
        if( writeLonePair && hasExplicitLonePair){
            hasCxSmilesEnhancedInfo |= writeLonePair(molecule, ctab2smi);
        }
        if(writeLocalP) {
            hasCxSmilesEnhancedInfo |= writeLocalParity(molecule, smilesAtoms, ctab2smi);
        }
        if(writeRadical){
            hasCxSmilesEnhancedInfo |= writeRadicals(molecule, smilesAtoms);
        }
        if(writeCoordinates) {
            hasCxSmilesEnhancedInfo |= writeCoordinates(molecule, smilesAtoms);
        }
        int se = stringBuffer.length();

        if ( hasCxSmilesEnhancedInfo ) {
            stringBuffer.setCharAt(se - 1, '|');
        } else {
            // No section was written, so the " |" opener is dropped as well.
            stringBuffer.setLength(sbIdx);
        }

        if ( incFields != null ) {
            writeSDFFields(molecule, incFields, stringBuffer, writeMolName);
        }

        stringBuffer.append('\n');

        return stringBuffer.toString();
    }

    /**
     *
     * @param mol the graph to check
     * @return {@code true} if mol contains WigglyBond
     */
    boolean hasWigglyBond(MoleculeGraph mol){
        for (int bh=0, bonds = mol.getBondCount(); bh<bonds; bh++){
            if(mol.getBond(bh).getStereo1(null) == 24){
                return true;
            }
        }
        return false;
    }

    /**
     * Absolute, relative, enhanced stereo groups are written to the string buffer.
     * @param mol The Molecule containing the data
     * @param absAtoms The atom indices in SMILES order
     * @return true if there is enhanced CxSMILES info to write
     * @see beldetia.struc.MolAtom#getStereoGroupType()
     * @see beldetia.struc.MolAtom#getStereoGroupNumber()
     */
    boolean writeEnhancedStereoFeatures(MoleculeGraph mol, int[] absAtoms){
        int rel = 0;
        boolean hasParity = false;
        //atoms of the absolute group, the last element holds their count
        final int[] absEntries = new int[absAtoms.length+1];
        int lp = 0;

        int[][] orAtomIdx = new int[absAtoms.length][];
        int[][] andAtomIdx = new int[absAtoms.length][];

        // Collect the atoms of the stereo groups
        for (int a = 0; a < absAtoms.length; a++) {
            int country = mol.getAtom(absAtoms[a]).getStereoGroupType();

            if (country == 1) {
                int idx = absEntries[absEntries.length-1];
                absEntries[idx++] = a;
                absEntries[absEntries.length-1] = idx;
                rel = 1;
            }else if (country == 2) {
                int b = mol.getAtom(absAtoms[a]).getStereoGroupNumber();
                // Group numbers are not bounded by the atom count, so the table grows to fit
                // number b.
                if (b >= orAtomIdx.length)
                {
                    int[][] arr = new int[b+1][];
                    System.arraycopy(orAtomIdx, 0, arr, 0, orAtomIdx.length);
                    orAtomIdx = arr;
                }
                
                if (orAtomIdx[b] == null) {
                    orAtomIdx[b] = new int[1];
                }
                else 
                {
                    // Each group grows by one slot per atom, keeping its array exactly full.
                    int[] arr = new int[orAtomIdx[b].length + 1];
                    System.arraycopy(orAtomIdx[b],0,arr, 0 ,orAtomIdx[b].length);
                    orAtomIdx[b] = arr;
                }

                orAtomIdx[b][orAtomIdx[b].length-1] = a;
                rel = 1;
            }else if (country == 3) {
                int b = mol.getAtom(absAtoms[a]).getStereoGroupNumber();
                if (b >= andAtomIdx.length) {
                    int[][] arr = new int[b+1][];
                    System.arraycopy(andAtomIdx,0,arr, 0,andAtomIdx.length);
                    andAtomIdx=arr;
                }
                
                if (andAtomIdx[b] == null) {
                    andAtomIdx[b] = new int[1];
                }
                else 
                {
                    int[] arr = new int[andAtomIdx[b].length+1];
                    System.arraycopy(andAtomIdx[b], 0, arr, 0,andAtomIdx[b].length);
                    andAtomIdx[b] = arr;
                }
                andAtomIdx[b][andAtomIdx[b].length-1] = a;
                rel = 1;
            }
            
            final int parityAtom = mol.getParity(a);
            if(parityAtom != 0 && parityAtom != 48) {
                hasParity = true;
            }
        }
        
        lp = absEntries[absEntries.length-1];
        
        //Relative flag when there are stereo atoms without groups and the molecule is not absolute
        if(rel == 0 && !mol.isAbsStereo() && hasParity){
            stringBuffer.append("r,");
        }
        if (lp > 0) {
            stringBuffer.append("a:");
        }

        for (int i = 0; i < lp; i++) {
            stringBuffer.append(absEntries[i]).append(",");
        }

        // Groups come out in ascending group number. SMILES positions 1 and 4 in OR group 2 give
        // "o2:1,4,".
        for (int i = 0; i < orAtomIdx.length; i++) {
            if(orAtomIdx[i]==null) {
                continue;
            }
            stringBuffer.append("o").append(i).append(":");
            for (int j = 0; j < orAtomIdx[i].length; j++) {
                stringBuffer.append(orAtomIdx[i][j]).append(",");
            }
        }
        for (int i = 0; i < andAtomIdx.length; i++) {
            if (andAtomIdx[i] == null) {
                continue;
            }
            stringBuffer.append("&").append(i).append(":");
            for (int j = 0; andAtomIdx[i] != null && j < andAtomIdx[i].length; j++) {
                stringBuffer.append(andAtomIdx[i][j]).append(",");
            }
        }
        // This mirrors what was appended: true exactly when an 'r', 'a', 'o' or '&' entry was
        // written.
        return rel != 0 || !mol.isAbsStereo() && hasParity;
    }
    /**
     * The SMILES indices of the wiggly bonds and of their first atoms are written.
     * @param mol The Molecule to write that contains the data
     * @param ctab2smi SMILES indices of the atoms
     * @param smilesAtom SMILES indices of the bonds
     * @return true if a wiggly bond was written
     */
    boolean writeWigglyBond(MoleculeGraph mol, int[] smilesAtom, int[] ctab2smi){
        final int msma = smilesAtom.length;
        final int smbe = stringBuffer.length();
        boolean write=false;
        stringBuffer.append("w:");

        //Search all edges in the graph for wiggly bonds
        for (int maat=0; maat < msma; maat++) {
            MolBond mb = mol.getBond(maat);
            if(mb.getStereo1(null) == 24){
                int i = mol.indexOf(mb.getNode1());
                // Each wiggly bond writes a pair: the SMILES index of its first atom, then its
                // bond index.
                stringBuffer.append( ctab2smi[i]).append(",").append( smilesAtom[maat] ).append(",");
                write=true;
            }
        }
        if (!write) {
            stringBuffer.setLength(smbe);
            return false;
        }
        return true;
    }

    /**
     * Alias string are written along with atom replacement information to the stringbuffer
     * @param mol The Molecule to start the search in
     * @param smilesAtom The atoms of the structure that are written as SMILES with the order they are written in
     * @return true if any label was written
     */
    boolean writeAliasStrings(MoleculeGraph mol, int[] smilesAtom){
        final int ama = smilesAtom.length;
        final int idx = stringBuffer.length();
        boolean write = false;
        stringBuffer.append("$");
        for (int maat=0; maat<ama; maat++) {
            MolAtom ma = mol.getAtom(smilesAtom[maat]);
            String str = ma.getAliasstr();
            if(str != null){
                stringBuffer.append(str);
                write = true;
            }

            //atom type labels
            int mai = ma.getAtno();
            if(mai == 117){
                // This label alone does not set write, so it is emitted only alongside an alias or
                // an atno 115 label.
                stringBuffer.append("_p");
            }else if(mai == 115){
                int i = ma.getRgroup();
                stringBuffer.append("_R").append(i);
                write = true;
            }
            // There is one ';'-separated slot per atom in SMILES order, empty when the atom has
            // nothing. Three atoms with alias "X" on the first give "$X;;$,".
            stringBuffer.append(";");
        }
        if(!write){
            stringBuffer.setLength(idx);
            return false;
        } else {
            //Replace last ';' with '$'
            stringBuffer.setCharAt(stringBuffer.length()-1,'$');
            stringBuffer.append(",");
            return true;
        }
    }

    /**
     * Fragment groups: the fragments of each reactant, agent and product
     * consisting of more than one fragment are written together.
     * @param m The RxnMolecule to start the search in
     * @return The result of the mol fragment check
     */
    boolean writeMolFragments(RxnMolecule m){
        final int idx = stringBuffer.length();
        int i = 0;
        int fc = 0;
        boolean write = false;
        stringBuffer.append("f:");
        //Rea f
        for (int r = 0; r < m.getReactantCount(); r++) {
            i = m.getReactant(r).getFragCount();
            if(i > 1){
                for (int frag = 0; frag < i; frag++) {
                    if(frag+1 < i){
                        stringBuffer.append(fc + frag).append(".");
                    } else {
                        stringBuffer.append(fc + frag).append(",");
                    }
                }
                write = true;
            }
            // fc advances for every component, including single-fragment ones, so indices count
            // fragments across reactants, agents and products in that order. Reactants with 1 and
            // then 2 fragments give "f:1.2,".
            fc += i;
        }
        //Agent f
        for (int r = 0; r < m.getAgentCount(); r++) {
            i = m.getAgent(r).getFragCount();
            if(i > 1){
                for (int frag = 0; frag < i; frag++) {
                    if(frag+1 < i){
                        stringBuffer.append(fc + frag).append(".");
                    } else {
                        stringBuffer.append(fc + frag).append(",");
                    }
                }
                write = true;
            }
            fc += i;
        }
        //Pro f
        for (int r = 0; r < m.getProductCount(); r++) {
            i = m.getProduct(r).getFragCount();
            if(i > 1){
                for (int frag = 0; frag < i; frag++ ) {
                    if(frag+1 < i){
                        stringBuffer.append(fc + frag).append(".");
                    } else {
                        stringBuffer.append(fc + frag).append(",");
                    }
                }
                write = true;
            }
            fc += i;
        }
        if(!write) {
            stringBuffer.setLength(idx);
            return false;
        }
        return true;
    }

    /**
     * The cis/trans stereochemistry of double bonds is written to the string buffer ('c:' and 't:').
     * The cis/trans flags in {@code dbsActiveBonds} are first recomputed relative to the neighbors
     * with the lowest SMILES indices.
     * @param mol The graph to start the search in
     * @param ma_bsBondIdx SMILES indices of the bonds
     * @param smiToCtab SMILES indices of the atoms
     * @return true if any cis/trans information was written
     */
    boolean writeCTinRings(MoleculeGraph mol, int[] ma_bsBondIdx , int[] smiToCtab){
        final int[][] ctabtmp = mol.getCtab();
        // This aliases the inherited dbsActiveBonds, so the flags rewritten below stay changed in
        // that field.
        final int[][] dbsActiveAtomInf = dbsActiveBonds;
        //cis (0x20000) and trans (0x40000) flags
        final int mask = 0x60000;
        for (int bsdBondSMI = 0; bsdBondSMI < dbsActiveAtomInf.length; bsdBondSMI++) {
            final MolBond mb = mol.getBond(bsdBondSMI);
            final int sf = mb.getType();
            int bdmol = ma_bsBondIdx[bsdBondSMI];
            int neiFla = dbsActiveAtomInf[bdmol][0];
            if (sf != 2 || (neiFla & mask) ==0){
                continue;               //not a double bond with cis/trans info
            }
            int nbr1 = dbsActiveAtomInf[bdmol][1];
            int nbr2 = dbsActiveAtomInf[bdmol][2];
            int nbr1final = 0, nbr2final = 0;

            //neighbor of nbr1 with the lowest SMILES index
            int dist = Integer.MAX_VALUE;
            final int[] hs = ctabtmp[nbr1];
            for (int k = 0; k<hs.length;++k) {
                final int h = hs[k];
                // smiToCtab is indexed here by ctab atom index.
                final int idx = smiToCtab[h];
                if(h == nbr2){
                    continue;
                }
                if(idx < dist){
                    dist = idx;
                    nbr1final = h;
                }
            }

            //neighbor of nbr2 with the lowest SMILES index
            dist = Integer.MAX_VALUE;
            final int[] hs1 = ctabtmp[nbr2];
            for (int k = 0; k<hs1.length;++k) {
                final int h = hs1[k];
                final int idx = smiToCtab[h];
                if( h == nbr1 ){
                    continue;
                }
                if(idx < dist){
                    dist = idx;
                    nbr2final = h;
                }
            }

            //Geometry check with actual order
            int molNei1 = ((neiFla & 0x40000) != 0) ? 32 : (((neiFla & 0x20000) != 0) ? 64 : 0);
            int csqnbNei = mb.transformCT(mol.getAtom(nbr1final), mol.getAtom(nbr2final), molNei1);
            if (csqnbNei == 64) {
                // & binds tighter than |, so both flags are cleared and then only the cis flag is
                // set.
                neiFla = neiFla & ~mask | 0x20000;
            } else {
                neiFla = neiFla & ~mask | 0x40000;
            }
            dbsActiveAtomInf[bdmol][0] = neiFla;
        }
        //write
        boolean anyTWritten = false;
        int sb2Idx = 0;
        int sb3Idx = 0;
        final int bonds = ma_bsBondIdx.length;
        boolean anyCWritten;

        sb2Idx = stringBuffer.length();
        anyCWritten = false;
        stringBuffer.append("c:");
        // The written numbers are positions in dbsActiveBonds. Cis bonds go to 'c:' and trans
        // bonds to 't:', and an empty section is removed again.
        for (int i=0; i<bonds; i++){
            int canceg = dbsActiveAtomInf[i][0];
            if( (canceg&0x20000) !=0 ) {
                stringBuffer.append(i).append(",");
                anyCWritten = true;
            }
        }
        if (!anyCWritten) {
            stringBuffer.setLength(sb2Idx);
        }

        sb3Idx = stringBuffer.length();
        stringBuffer.append("t:");
        anyTWritten = false;
        for (int i=0; i <bonds ; i++){
            int canceg = dbsActiveAtomInf[i][0];
            if( (canceg&0x40000) !=0 ) {
                stringBuffer.append(i).append(",");
                anyTWritten = true;
            }
        }
        if (!anyTWritten) {
            stringBuffer.setLength(sb3Idx);
        }
        if (!anyCWritten && !anyTWritten) {
            return false;
        }
        return true;
    }

    /**
     * Local parity information that can not be coded into the SMILES is written to the string buffer.
     * @param mol The Molecule which should be processed
     * @param exportedAtoms To find the right atoms in the Molecule
     * @param smilesToCtabIdx SMILES indices of the atoms
     * @return The result of the LocalParity check
     *
     * <p>
     * Parity information of atoms with explicit lone pairs stored in {@link #originalLPIdxAndParity} is also written.<br>
     * Its structure: atom index (bits 0-15), parity (bits 16-17), original lone pair index (from bit 18)
     */
    boolean writeLocalParity(MoleculeGraph mol, int[] exportedAtoms, int[] smilesToCtabIdx){
        final int[][] ctabtmp = mol.getCtab();
        final int bonds = exportedAtoms.length;
        boolean pwritten = false, epwritten = false;
        int sbidxe = stringBuffer.length();
        int sb1i = 0;
        stringBuffer.append("@:");
        for (int i=0; i<bonds; i++) {
            int g = mol.getLocalParity(exportedAtoms[i]) & 0x30;
            if(g == 0 || g == 48){
                continue;
            }
            int[] nps = ctabtmp[exportedAtoms[i]];
            // With three neighbors, Integer.MAX_VALUE is the fourth index in both orders, so only
            // the three real neighbors can differ.
            int pi = MolAtom.paritySign(nps[0], nps[1], nps[2], nps.length ==4 ? nps[3] : Integer.MAX_VALUE);
            int ps = MolAtom.paritySign(smilesToCtabIdx[nps[0]], smilesToCtabIdx[nps[1]], smilesToCtabIdx[nps[2]],
                                    nps.length ==4 ? smilesToCtabIdx[nps[3]] : Integer.MAX_VALUE);
            // Different signs mean the SMILES order permutes the neighbors oddly, so the parity
            // flips: 16 ^ 0x30 = 32, and 32 ^ 0x30 = 16.
            int stereoParity = pi != ps ? g ^ 0x30 : g;
            if (stereoParity == 16) {
                int f = mol.getParity(exportedAtoms[i]) & 0x30;
                // An atom is listed only when its local parity differs from the value returned by
                // getParity.
                if(g!=f){
                    stringBuffer.append(i).append( ",");
                    pwritten=true;
                }
            }
        }
        int lpCount = originalLPIdxAndParity == null ? 0 : originalLPIdxAndParity.length;
        for (int i = 0; i < lpCount; i++) {
            final int lpIdxAndParity = originalLPIdxAndParity[i];
            final int parity = lpIdxAndParity & PARITY_MASK;
            if(parity == 0){
                continue;
            }
            final int lpLeg = parity == PARITY_O ? 16 : parity == PARITY_E ? 32 : 0;
            final int lpIdx = lpIdxAndParity & LP_MASK;
            // The bearing atom must still have at least three neighbors after the lone pairs are
            // removed.
            final int[] nps = ctabtmp[lpIdx];
            // The removed lone pair takes the fourth neighbor slot. In ctab order that is its
            // original index; in SMILES order it is Integer.MAX_VALUE, since the lone pair is no
            // longer in the graph.
            final int pi = MolAtom.paritySign(nps[0], nps[1], nps[2], lpIdxAndParity >>> LP_IDX_SHIFT);
            final int ps = MolAtom.paritySign(smilesToCtabIdx[nps[0]], smilesToCtabIdx[nps[1]], smilesToCtabIdx[nps[2]], Integer.MAX_VALUE);
            final int stereoParity = pi == ps ? lpLeg : lpLeg ^ 0x30;
            if(stereoParity == 16){
                stringBuffer.append(smilesToCtabIdx[lpIdx]).append(",");
                pwritten = true;
            }
        }
        if(!pwritten) {
            stringBuffer.setLength(sbidxe);
        }
        sb1i = stringBuffer.length();
        stringBuffer.append("@@:");
        for (int i=0; i<bonds; i++) {
            int ef = mol.getLocalParity(exportedAtoms[i]) & 0x30;
            if(ef == 0 || ef == 48){
                continue;
            }
            int[] nps = ctabtmp[exportedAtoms[i]];
            int pi = MolAtom.paritySign(nps[0], nps[1], nps[2], (nps.length ==4 ? nps[3] : Integer.MAX_VALUE));
            int ps = MolAtom.paritySign(smilesToCtabIdx[nps[0]], smilesToCtabIdx[nps[1]], smilesToCtabIdx[nps[2]],
                                    nps.length ==4 ? smilesToCtabIdx[nps[3]] : Integer.MAX_VALUE);
            int stereoParity = pi != ps ? ef ^ 0x30 : ef;
            if (stereoParity == 32) {
                int f = mol.getParity(exportedAtoms[i]) & 0x30;
                if(ef!=f){
                    stringBuffer.append(i).append( ",");
                    epwritten=true;
                }
            }
        }
        for (int i = 0; i < lpCount; i++) {
            final int lpIdxAndParity = originalLPIdxAndParity[i];
            final int parity = lpIdxAndParity & PARITY_MASK;
            if(parity == 0){
                continue;
            }
            final int lpIdx = lpIdxAndParity & LP_MASK;
            final int lpLeg =  parity == PARITY_O ? 16 : parity == PARITY_E ? 32 : 0;
            final int[] nps = ctabtmp[lpIdx];
            final int pi = MolAtom.paritySign(nps[0], nps[1], nps[2], lpIdxAndParity >>> LP_IDX_SHIFT);
            final int ps = MolAtom.paritySign(smilesToCtabIdx[nps[0]], smilesToCtabIdx[nps[1]], smilesToCtabIdx[nps[2]], Integer.MAX_VALUE);
            final int stereoParity = pi == ps ? lpLeg : lpLeg ^ 0x30;
            if(stereoParity == 32){
                stringBuffer.append(smilesToCtabIdx[lpIdx]).append( ",");
                epwritten = true;
            }
        }

        if(!epwritten) {
            stringBuffer.setLength(sb1i);
        }

        if (!pwritten && !epwritten) {
            return false;
        }
        return true;
    }

    /**
     * Radical types are written to the string buffer.
     * @param mol the graph containing the atoms
     * @param str2para needs this to iterate in the right SMILES order
     * @return Result of the RadicalType check
     */
    boolean writeRadicals(MoleculeGraph mol, int[] str2para){
        int atr = str2para.length;

        int idx1 = stringBuffer.length();
        boolean mandatory = false;
        int r = 0;
        // Radical value 1 goes to '^1', 2 to '^2', 6 to '^3', 10 to '^4' and 3 to '^5'; other
        // values are not written. mandatory records whether any section was written.
        stringBuffer.append("^1:");
        for (int i = 0; i < atr; i++) {
            r = mol.getAtom(str2para[i]).getRadical();
            if (r == 1) {
                stringBuffer.append(i).append(",");
                mandatory = true;
            }
        }
        if(!mandatory) {
            stringBuffer.setLength(idx1);
        }
        
        int idx2 = stringBuffer.length();
        stringBuffer.append("^2:");
        boolean any=false;
        for (int i=0; i<atr;i++) {
            r = mol.getAtom(str2para[i]).getRadical();
            if (r == 2) {
                stringBuffer.append(i).append(",");
                mandatory = true;
                any=true;
            }
        }
        if(!any) {
            stringBuffer.setLength(idx2);
        }
        
        int idx3 = stringBuffer.length();
        stringBuffer.append("^3:");
        any=false;
        for (int i=0; i<atr;i++) {
            r = mol.getAtom(str2para[i]).getRadical();
            if (r == 6) {
                stringBuffer.append(i).append(",");
                mandatory = true;
                any=true;
            }
        }
        if(!any) {
            stringBuffer.setLength(idx3);
        }

        int idx4 = stringBuffer.length();
        stringBuffer.append("^4:");
        any=false;
        for (int i=0; i<atr;i++) {
            r = mol.getAtom(str2para[i]).getRadical();
            if (r == 10) {
                stringBuffer.append(i).append(",");
                mandatory = true;
                any=true;
            }
        }
        if(!any) {
            stringBuffer.setLength(idx4);
        }

        int idx5 = stringBuffer.length();
        stringBuffer.append("^5:");
        any=false;
        for (int i=0; i<atr;i++) {
            r = mol.getAtom(str2para[i]).getRadical();
            if (r == 3) {
                stringBuffer.append(i).append(",");
                mandatory = true;
                any=true;
            }
        }
        if(!any) {
            stringBuffer.setLength(idx5);
        }

        if(!mandatory){
            return false;
        }
        return true;
    }

    /**
     * The SMILES indices of the atoms bearing explicit lone pairs are written to the string buffer,
     * one entry for each lone pair.
     * @param mol The Molecule which should be processed
     * @param smilesToCtabIdx SMILES indices of the atoms
     * @return true if any lone pair was written
     */
    boolean writeLonePair(MoleculeGraph mol, int[] smilesToCtabIdx){
        // Only reached after preconvert filled originalLPIdxAndParity, since convert calls this
        // only when lone pairs exist and are written.
        final int lpCount = originalLPIdxAndParity.length;
        boolean written = false;
        final int idx = stringBuffer.length();

        stringBuffer.append("LP:");
        // There is one entry per lone pair, so an atom with two lone pairs appears twice.
        for ( int ii = 0; ii < lpCount; ii++) {
            int i = smilesToCtabIdx[originalLPIdxAndParity[ii]&LP_MASK];
            stringBuffer.append(i).append(",");
            written = true;
        }
        if(!written) {
            stringBuffer.setLength(idx);
        }
        return written;
    }

    /**
     * Writing the atom coordinates and the coordinates of the removed lone pairs.
     */
    boolean writeCoordinates(MoleculeGraph mol, int[] exportedAtoms){
        final NumberFormat format = NumberFormat.getInstance();
        // The precision is the value set by the 'c' option parsed on this instance.
        format.setMaximumFractionDigits(coordinatePrecision);
        format.setMinimumFractionDigits(0);
        format.setMinimumIntegerDigits(0);
        boolean any = false;
        
        final int bonds = exportedAtoms.length;
        int idx = stringBuffer.length();
        stringBuffer.append( "(" );

        for (int frag = 0; frag < bonds; frag++) {
            
            final MolAtom ma = mol.getAtom(exportedAtoms[frag]);
            
            final double x = ma.getX();
            final double y = ma.getY();
            final double z = ma.getZ();
            // An all-zero atom leaves an empty slot, and a zero component is left empty. With
            // precision 2 in a locale using '.', (0.456, 0, 1) gives ".46,,1".
            if(!isZero(x, y, z)){
                stringBuffer.append(x == 0.0 ? "" : format.format(x)).append(",")
                            .append(y == 0.0 ? "" : format.format(y)).append(",")
                            .append(z == 0.0 ? "" : format.format(z));
                any=true;
            }
            stringBuffer.append(";");
        }
        if(writeLonePair && lpCoordinates!=null){
            for (int i=0; i<lpCoordinates.length;++i){
                final double x = lpCoordinates[i][0];
                final double y = lpCoordinates[i][1];
                final double z = lpCoordinates[i][2];
                // Lone pair slots follow the atom slots. They do not set any, so they are written
                // only when some atom has a coordinate.
                if(!isZero(x, y, z)){
                    stringBuffer.append(x == 0.0 ? "" : format.format(x)).append(",")
                                .append(y == 0.0 ? "" : format.format(y)).append(",")
                                .append(z == 0.0 ? "" : format.format(z));
                }
                stringBuffer.append(";");
            }
        }
        if(!any) {
            stringBuffer.setLength(idx);
            return false;
        }
        //replace last ';' with ')'
        stringBuffer.setCharAt(stringBuffer.length()-1, ')');
        stringBuffer.append(",");
        return true;
    }
    /**
     * Shifts the bond indices of a reaction: indices in the agent range are moved after the product bonds,
     * the following indices are moved back by the number of agent bonds.
     * @param bb bond indices
     * @param mg the reaction
     */
    static void correctSmiBondIdx(int[] bb, RxnMolecule mg){
        int aa = 0, bb1 = 0;
        int cc = 0;
        for (int i = 0; i < mg.getReactantCount(); i++) {
            aa += mg.getReactant(i).getEdgeCount();
        }
        for (int i = 0; i < mg.getProductCount(); i++) {
            bb1 += mg.getProduct(i).getEdgeCount();
        }
        for (int i = 0; i < mg.getAgentCount(); i++) {
            cc += mg.getAgent(i).getEdgeCount();
        }
        // The change depends on the position in bb, not on the value stored there. Example: 3
        // reactant, 2 agent and 4 product bonds leave positions 0-2 alone, add 4 at positions 3-4
        // and subtract 2 at positions 5-8.
        for (int i = 0; i < bb.length; i++) {
            if ( i < aa) {
                continue;
            }
            if (i < aa + cc) {
                bb[i] += bb1;
            }
            else {
                bb[i] -= cc;
            }
        }
    }

    private static boolean isZero(double x, double y, double z){
        return (x==0d && y==0d && z==0d);
    }

    void throwMolExportExceptionSMILES(MoleculeGraph mol) throws MolExportException{
        throw new MolExportException("\nSome features of "
                                         + ((Molecule) mol).toFormat("smarts:S") + " cannot be converted to cxsmiles."
                                         + " Try cxsmarts format.");
    }

    void throwMolExportExceptionSMARTS(MoleculeGraph mol) throws MolExportException{
        throw new MolExportException("\nSome features of "
                                         + ((Molecule) mol).toFormat("smarts:S") + " cannot be converted to cxsmarts.");
    }
}
