/*
 * Turns a protein structure into a sequence string of one-letter or three-letter residue names,
 * appended to the inherited stringBuffer. Structures not read as peptides go through substructure
 * search: N-C-C=O units are found, the longest chain through them becomes the backbone, amino acid
 * templates are matched and pruned where one match contains another, and the kept residues are
 * walked bond by bond from the one holding the backbone's first atom. Molecules read as peptides
 * are instead written from their superatom S-group subscripts. Template names and structures are
 * loaded once into static lists shared by all instances.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.SSS;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.IntVector;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Exports protein structure into peptide string.
 * 
 */
public class PeptideExport extends MolExportModule {

	/**
	 * Set by parseOption; false by default, so three-letter names are written unless option "1" is
	 * given.
	 */
	private boolean toOneLetterName;
	/**
	 * Static caches filled on first use from AminoAcidSource; the three lists are read in
	 * parallel, so index i of each must describe the same amino acid.
	 */
	private static Vector aaShortNames;
	private static Vector aaLongNames;
	private static Vector aaMols;

	/**
	 * Selects the pruning rule in checkMatch: general mode drops matches contained in another, the
	 * letter modes drop matches that contain another.
	 */
	private static final int GENERAL_MATCH_MODE = 0;
	private static final int ONE_LETTER_MODE = 1;
	private static final int THREE_LETTER_MODE = 2;
	/**
	 * 
	 * The peptide exporter is able to export proteins with standard amino acid residues.
	 */
	public PeptideExport() {
	}

	/**
	 * 
	 * This method implements the conversion from <code>Molecule</code>
	 * into peptide. The service methods of this class are called if necessary.
	 * 
	 * @param mol               <code>Molecule</code> to convert
	 * @return                  <code>String</code> containing the created peptide
	 * @exception               MolExportException
	 */
	public Object convert(Molecule mol) throws MolExportException {		
		// The buffer is inherited and reused between calls, so it must be emptied before each
		// conversion.
		stringBuffer.setLength( 0);

		// An empty molecule yields an empty string, without the trailing newline the other paths
		// add.
		if( mol.getAtomCount() == 0) {
			return "";
		}
		Molecule molCopy = (Molecule)mol.clone();
		if (molCopy.getInputFormat() == null || !molCopy.getInputFormat().startsWith( "peptide")) {			
			Vector indices = findAmides( molCopy);
			IntVector backBone = findBackbone( indices, molCopy);
			
			// findBackbone returns null when no amide nitrogen qualifies as a start; the output is
			// then only the newline.
			if ( backBone != null && backBone.size() > 0) {
				Hashtable matchedPeptides = matchAminoacids( molCopy, toOneLetterName);
				matchedPeptides = removeDanglingAAs( molCopy, backBone, matchedPeptides);
				// Fails when some heavy atom other than a single stray N or O is covered by no
				// kept residue.
				if( !isMissingIgnorable( matchedPeptides, mol)) {
					throw new MolExportException( "Unmatched atoms in peptide chain. Likely amino acid template mismatch.");
				}
				molCopy.setGUIContracted( true);
				buildPeptideString( matchedPeptides, molCopy, backBone);
			}
		} else {
			int fragCount = molCopy.getFragCount();
			int sgroupCount = molCopy.getSgroupCount();
			// Only a single fragment carrying S-groups is treated as a previously imported
			// peptide; anything else is rejected.
			if( fragCount == 1 && sgroupCount != 0) {
				molCopy.setGUIContracted( true);
				buildPeptideString( molCopy, findStartingH( molCopy), toOneLetterName);				
			} else {
				throw new MolExportException( "Molecule not recognized as peptide...");
			}
		}		
		stringBuffer.append( '\n');
		return stringBuffer.toString();
	}
	
	/**
	 * Keeps only matches with a nitrogen on the backbone; the inner loop stops at the first such
	 * nitrogen. It then counts backbone nitrogens (noONitr) and oxygens (noNNitr): more than one
	 * backbone oxygen, or a nitrogen count differing from the number of kept matches, clears the
	 * whole table, so the check in convert then sees no atom covered. Example: a backbone with two
	 * nitrogens and three kept matches gives 2 ≠ 3, and all are discarded.
	 */
	private Hashtable removeDanglingAAs( Molecule mol, IntVector backBone, Hashtable havePeptides) {
		Vector danglingAAs = new Vector();
		for( Iterator it = havePeptides.keySet().iterator(); it.hasNext();) {
			int[] aaInds = (int[])it.next();
			boolean aaConnected = false;
			for( int i = 0; i < aaInds.length && !aaConnected; i++) {
				if( mol.getAtom( aaInds[i]).getAtno() == 7) {
					aaConnected = backBone.contains( aaInds[i] );
				}
			}
			if( !aaConnected) {
				danglingAAs.add( aaInds);
			}
		}
		
		// Removal runs after iteration so the key set is not changed while its iterator is in use.
		for( int i = 0; i < danglingAAs.size(); i++) {
			havePeptides.remove( danglingAAs.elementAt( i));
		}
		
		int noONitr = 0;
		int noNNitr = 0;
		for( int i = 0; i < backBone.size(); i++) {
			MolAtom ma = mol.getAtom( backBone.elementAt( i));
			if( ma.getAtno() == 7) {
				noONitr++;
			}
			if( ma.getAtno() == 8) {
				noNNitr++;
			}
		}
		if( noNNitr > 1 || noONitr != havePeptides.size()) {
			havePeptides.clear();
		}
		return havePeptides;
	}

	/**
	 * Start atoms are amide nitrogens whose bond count minus explicit H count is 1, or that lie in
	 * a ring; the pool is the union of all amide atoms. From each start, bfs gathers the connected
	 * pool atoms and shortestPath gives the path from the start to the last atom reached; the
	 * longest path wins, a tie keeping the earlier one. Returns null when no start exists.
	 */
	private IntVector findBackbone( Vector amides, Molecule mol) {
		int[][] sssr = mol.getSSSR();
		IntVector cyclicIndices = new IntVector();
		for( int i = 0; i < sssr.length; i++) {
			for( int j = 0; j < sssr[i].length; j++) {
				if( !cyclicIndices.contains( sssr[i][j])) {
					cyclicIndices.addElement( sssr[i][j]);
				}
			}
		}
		
		IntVector startingPatterns = new IntVector();
		IntVector allAtoms = new IntVector();
		for( int i = 0; i < amides.size(); i++) {
			int[] patt = (int[])amides.elementAt( i);
			for( int j = 0; j < patt.length; j++) {
				MolAtom ma = mol.getAtom( patt[j]);
				if( ma.getAtno() == 7 && (ma.getBondCount() - ma.getExplicitHcount() == 1 || cyclicIndices.contains( patt[j]))) {
					startingPatterns.addElement( patt[j]);
				}
				if( !allAtoms.contains( patt[j])) {
					allAtoms.addElement( patt[j]);
				}
			}			
		}
				
		IntVector currentBackBone = null;
		for( int i = 0; i < startingPatterns.size(); i++) {
			IntVector atomPool = bfs( startingPatterns.elementAt( i), mol, allAtoms);			
			IntVector back = shortestPath( atomPool, mol);
			if( currentBackBone == null ||back.size() > currentBackBone.size()) {
				currentBackBone = back;
			}			
		}		
		return currentBackBone;
	}
	
	/**
	 * Finds every match of the SMARTS pattern (three-connected N, four-connected C,
	 * three-connected C, terminal O), then general pruning leaves one match per set of four atoms.
	 * A parse failure of the pattern is printed and yields an empty list.
	 */
	private Vector findAmides( Molecule mol) {
		Vector aAmides = new Vector();
		SSS sss = new SSS();

		sss.setIgnoreBondType( false);
		sss.setSSSMode( true);
		sss.setIgnoreQueryProperties( false);
		sss.setIgnoreCharge( false);
		sss.setIgnoreAtomType( false);
		sss.setIgnoreHybridization( false);

		SmilesImport smLoader = new SmilesImport();
		Molecule temp = new Molecule();

		try {
			Hashtable matchHash = new Hashtable();

			smLoader.readMol( "[N;X3][C;X4][C;X3]=[O;X1]", temp);

			sss.setMolecules( temp, mol);
			if( sss.findFirst()) {
				do {
					int[] arr = sss.getResult();

					// Sorting makes index order independent of the atom mapping; hashtable keys
					// are arrays compared by identity, so the put itself never merges duplicates
					// and checkMatch must remove them.
					IntVector intLoc1 = new IntVector( arr);
					intLoc1.sort();
					intLoc1.copyInto( arr);
					matchHash.put( arr, "NCC=O");
				} while( sss.findNext());
			}
			matchHash = checkMatch( matchHash, GENERAL_MATCH_MODE);
			for( Iterator it = matchHash.keySet().iterator(); it.hasNext();) {
				int[] inds = (int[])it.next();
				aAmides.add( inds);
			}			
		}
		catch( IOException e) {
			e.printStackTrace();
		}
		return aAmides;
	}
	
	/**
	 * Drops single-atom matches, then from the N-terminal residue repeatedly appends its name,
	 * removes it, and moves to the first remaining residue holding any bonded neighbour outside
	 * the current one. Example: residues {0..4} and {5..9} joined by bond 3-5 give the first name,
	 * then the second. The walk ends when no such neighbour exists or no residue is left.
	 */
	private void buildPeptideString( Hashtable aaList, Molecule mol, IntVector backBone) {
		Vector aminoAcids = new Vector();
		Vector danglingAAs = new Vector();
		for( Iterator it = aaList.keySet().iterator(); it.hasNext();) {
			int[] inds = (int[])it.next();
			if( inds.length <= 1) {
				danglingAAs.add( inds);
			}
		}
		for( int i = 0; i < danglingAAs.size(); i++) {
			aaList.remove( danglingAAs.elementAt( i));
		}
		
		for( Iterator it = aaList.keySet().iterator(); it.hasNext();) {
			aminoAcids.add( (int[])it.next());
		}
		int[] firstAA = findNTerminal( aaList, backBone);
		
		int[][] ctab = mol.getCtab();
		while( firstAA != null && firstAA.length > 0 && aminoAcids.size() > 0) {
			String aName = (String)aaList.get( firstAA);
			stringBuffer.append( aName);

			// Removing the current residue keeps the walk from stepping back into it.
			aminoAcids.remove( firstAA);
			IntVector inds = new IntVector( firstAA);
			boolean foundNext = false;
			for( int i = 0; i < firstAA.length && !foundNext; i++) {
				int[] neighbours = ctab[firstAA[i]]; 
				for( int j = 0; j < neighbours.length && !foundNext; j++) {				
					if( !inds.contains( neighbours[j])) {
						for( int k = 0; k < aminoAcids.size() && !foundNext; k++) {
							int[] aa = (int[])aminoAcids.elementAt( k);
							IntVector bb = new IntVector( aa);
							if( bb.contains( neighbours[j])) {
								foundNext = true;
								firstAA = aa;
							}
						}
					}
				}
			}
			if( !foundNext) {
				firstAA = null;
			}
		}
	}
	
	/**
	 * The first backbone atom is the start nitrogen chosen in findBackbone; if several matches
	 * contain it the last one iterated wins, and null means nothing is written.
	 */
	private int[] findNTerminal( Hashtable aaList, IntVector backBone) {
		int nTermBBAtom = backBone.firstElement();
		
		int[] nAA = null;
		for( Iterator it = aaList.keySet().iterator(); it.hasNext();) {
			int[] inds = (int[])it.next();
			IntVector iv = new IntVector( inds);
			if( iv.contains( nTermBBAtom)) {
				nAA = inds;
			}
		}
		return nAA;
	}

	/**
	 * Runs each template as a substructure query, keying every hit's sorted atom indices to the
	 * template's short or long name, then prunes with the matching letter mode.
	 */
	private Hashtable matchAminoacids( Molecule mol, boolean isOneLetter) throws MolExportException {
		// Lazy load of the shared caches; buildPeptideString does the same, so either path may be
		// the first caller.
		if( aaShortNames == null || aaLongNames == null || aaMols == null) {
			AminoAcidSource molguru = AminoAcidSource.getInstance();
			aaShortNames = molguru.getExportAA_ShortNames();
			aaLongNames = molguru.getExportAA_LongNames();
			aaMols = molguru.getExportAA_Mols();
		}

		SSS sss = new SSS();

		sss.setIgnoreBondType( false);
		sss.setSSSMode( true);
		sss.setIgnoreQueryProperties( false);
		sss.setIgnoreCharge( false);
		sss.setIgnoreAtomType( false);
		sss.setIgnoreHybridization( false);
		Hashtable aaMatch = new Hashtable();
		String aaName;
		for( int i = 0; i < aaMols.size(); i++) {
			if( isOneLetter) {
				aaName = (String)aaShortNames.elementAt( i);
			} else {
				aaName = (String)aaLongNames.elementAt( i);
			}
			sss.setMolecules( (Molecule)aaMols.elementAt( i), mol);
			if( sss.findFirst()) {
				do {
					int[] arr = sss.getResult();

					IntVector intLoc1 = new IntVector( arr);
					intLoc1.sort();
					intLoc1.copyInto( arr);
					aaMatch.put( arr, aaName);
				} while( sss.findNext());
			}
		}
		
		int matchMode = GENERAL_MATCH_MODE;
		if( isOneLetter) {
			matchMode = ONE_LETTER_MODE;
		} else {
			matchMode = THREE_LETTER_MODE;
		}

		return checkMatch( aaMatch, matchMode);
	}
	
	/**
	 * Collects the atoms covered by kept matches, then scans the rest: atomic number 1 or less is
	 * ignored, nitrogen and oxygen are counted, and any other element stops the scan with false.
	 * The result is true only with fewer than two uncovered N or O atoms, so one stray O passes
	 * and two fail.
	 */
	private boolean isMissingIgnorable( Hashtable havePeptides, Molecule mol) {
		IntVector atoms = new IntVector();
		for( Iterator it = havePeptides.keySet().iterator(); it.hasNext();) {
			int[] aaInds = (int[])it.next();
			atoms.addAll( new IntVector( aaInds));
		}
		int unASFAtoms = 0;
		boolean missingIgnorable = true;
		int i = 0;
		while( i < mol.getAtomCount() && missingIgnorable) {
			if( !atoms.contains( i)) {
				int atno = mol.getAtom( i).getAtno();
				if( atno > 1) {
					missingIgnorable = false;
					if( atno == 8 || atno == 7) {
						unASFAtoms++;
						missingIgnorable = true;
					}
				}
			}
			i++;
		}
		return unASFAtoms < 2 && missingIgnorable;
	}

	private static Hashtable checkMatch( Hashtable aaMatch, int matchMode) {
		Hashtable returnTable = null;

		switch( matchMode) {
			case GENERAL_MATCH_MODE:
				returnTable = generalMatch( aaMatch);
				break;
			case ONE_LETTER_MODE:
				returnTable = peptideNameMatch( aaMatch, aaShortNames);
				break;
			case THREE_LETTER_MODE:
				returnTable = peptideNameMatch( aaMatch, aaLongNames);
				break;
			default:
				returnTable = generalMatch( aaMatch);
				break;
		}
		return returnTable;
	}

	/**
	 * For each name in list order, every unflagged match with that name flags all other matches
	 * that contain all of its atoms. Earlier names therefore win: a first-name match on {1,2,3}
	 * removes a later-named match on {1,2,3,4}, and of two matches on the same atoms the one
	 * processed first stays.
	 */
	private static Hashtable peptideNameMatch( Hashtable aaMatch, Vector aaNames) {
		Vector toBeRemoved = new Vector();

		for( int i = 0; i < aaNames.size(); i++) {
			String aaName = (String)aaNames.elementAt( i);
			if( aaMatch.containsValue( aaName)) {
				for( Iterator it = aaMatch.keySet().iterator(); it.hasNext();) {
					int[] aaMap1 = (int[])it.next();
					if( ((String)aaMatch.get( aaMap1)).equals( aaName)) {
						if( !toBeRemoved.contains( aaMap1)) {
							Vector compatibleVals = matchIndices( aaMatch, aaMap1);
							toBeRemoved.addAll( compatibleVals);
						}
					}
				}
			}
		}

		for( int i = 0; i < toBeRemoved.size(); i++) {
			aaMatch.remove( toBeRemoved.elementAt( i));
		}
		return aaMatch;
	}

	/**
	 * Removes each match whose atoms all lie inside another unflagged match of equal or greater
	 * size; {1,2,3} and {1,2,3,4} keep only the latter. The unflagged test on the container makes
	 * two matches of identical atoms remove only one of them.
	 */
	private static Hashtable generalMatch( Hashtable aaMatch) {
		Vector toBeRemoved = new Vector();

		for( Iterator it = aaMatch.keySet().iterator(); it.hasNext();) {
			int[] aaMap1 = (int[])it.next();
			for( Iterator it2 = aaMatch.keySet().iterator(); it2.hasNext();) {
				int[] aaMap2 = (int[])it2.next();
				IntVector intLoc2 = new IntVector( aaMap2);
				if( aaMap2 != aaMap1 && aaMap2.length >= aaMap1.length && !toBeRemoved.contains( aaMap2)) {
					boolean containedInAll = true;
					for( int i = 0; i < aaMap1.length && containedInAll; i++) {
						if( !intLoc2.contains( aaMap1[i])) {
							containedInAll = false;
						}
					}
					if( containedInAll && !toBeRemoved.contains( aaMap1)) {
						toBeRemoved.add( aaMap1);
					}
				}
			}
		}
		for( int i = 0; i < toBeRemoved.size(); i++) {
			aaMatch.remove( toBeRemoved.elementAt( i));
		}
		return aaMatch;
	}

	/**
	 * Lists every other match at least as large as aaMap1 that contains all of aaMap1's atoms.
	 */
	private static Vector matchIndices( Hashtable aaMatch, int[] aaMap1) {
		Vector includedMatches = new Vector();
		for( Iterator it2 = aaMatch.keySet().iterator(); it2.hasNext();) {
			int[] aaMap2 = (int[])it2.next();
			IntVector intLoc2 = new IntVector( aaMap2);
			if( aaMap2 != aaMap1 && aaMap2.length >= aaMap1.length && !includedMatches.contains( aaMap2)) {
				boolean containedInAll = true;
				for( int i = 0; i < aaMap1.length && containedInAll; i++) {
					if( !intLoc2.contains( aaMap1[i])) {
						containedInAll = false;
					}
				}
				if( containedInAll && !includedMatches.contains( aaMap1)) {
					includedMatches.add( aaMap2);
				}
			}
		}
		return includedMatches;
	}

	/**
	 * Writes one name per S-group from its subscript, looked up first in the requested list and
	 * then in the other, and always emits the requested notation at the found index; unknown
	 * subscripts add nothing. Every S-group is cast to SuperatomSgroup. Throws when findStartingH
	 * found no hydrogen.
	 */
	private void buildPeptideString( Molecule mol, int nHydrogenID, boolean isOneLetter) throws MolExportException {
		if ( nHydrogenID < 0 ) {
			throw new MolExportException( "Molecule not recognized as peptide...");
		}
		if( aaShortNames == null || aaLongNames == null || aaMols == null) {
			AminoAcidSource molguru = AminoAcidSource.getInstance();
			aaShortNames = molguru.getExportAA_ShortNames();
			aaLongNames = molguru.getExportAA_LongNames();
			aaMols = molguru.getExportAA_Mols();
		}

		int sgroupCount = mol.getSgroupCount();		
		for( int i = 0; i < sgroupCount; i++) {
			SuperatomSgroup sg = (SuperatomSgroup)mol.getSgroup( i);
			String aa = sg.getSubscript();
			if( isOneLetter) {
				int aaID = aaShortNames.indexOf( aa);
				if( aaID < 0) {
					aaID = aaLongNames.indexOf( aa);
				}
				if( aaID >= 0) {
					stringBuffer.append( aaShortNames.elementAt( aaID));
				}					
			} else {
				int aaID = aaLongNames.indexOf( aa);
				if( aaID < 0) {
					aaID = aaShortNames.indexOf( aa);
				}
				if( aaID >= 0) {
					stringBuffer.append( aaLongNames.elementAt( aaID));
				}
			}
		}					
	}

	/**
	 * Scans from the end and returns the index of the last hydrogen atom, or -1 if there is none.
	 */
	private int findStartingH( Molecule mol) {
		int startingHId = mol.getAtomCount() - 1;
		while( startingHId >= 0 && mol.getAtom( startingHId).getAtno() != 1) {
			startingHId--;
		}
		return startingHId;
	}

	/**
	 * Returns number of processed chars starting from position.
	 */
	protected int parseOption( final String optString, final int position) throws IllegalArgumentException {
		// Only the single character at position is read; "1" and "3" are the accepted values.
		final String sOption = optString.substring( position, position + 1);
		if( sOption.equals( "1")) {
			toOneLetterName = true;
		} else if( sOption.equals( "3")) {
			toOneLetterName = false;
		} else {
			throw new IllegalArgumentException( "Unknown option : " + position);
		}
		return 1;
	}

	/**
	 * Breadth-first search from the pool's first atom to its last, moving only through pool atoms.
	 * visited is indexed by pool position; the > 0 test skips the root (position 0) and atoms
	 * outside the pool (-1). shortestPath first records each dequeued atom and the target, with
	 * parentsInBackbone holding each one's parent, the root being its own parent; the path is then
	 * rebuilt from the target. The target must be reached, which holds for pools from bfs.
	 * Example: pool [5,6,7] with bonds 5-6 and 6-7 gives [5,6,7].
	 */
	private IntVector shortestPath( IntVector atomPool, Molecule a_mol) {
		IntVector shortestPath = new IntVector();
		IntVector parentsInBackbone = new IntVector();

		if (atomPool == null || atomPool.size() <= 0) {
			return shortestPath;
		}

		int root = atomPool.firstElement();
		int target = atomPool.lastElement();

		int[][] ctab = a_mol.getCtab();
		boolean[] visited = new boolean[atomPool.size()];
		for (int i = 1; i < visited.length; i++)
			visited[i] = false;

		IntVector Q = new IntVector();
		IntVector Qparent = new IntVector();
		Q.addElement(root);
		boolean found = false;
		Qparent.addElement(root);
		while (Q.isEmpty() == false && !found) {
			int v = Q.firstElement();
			int VParent = Qparent.firstElement();
			Q.removeElement(v);
			Qparent.removeElement(VParent);
			int[] neighbours = ctab[v];
			for (int i = 0; i < neighbours.length; i++) {
				int atIndexInPool = atomPool.indexOf(neighbours[i]);
				if (atIndexInPool > 0 && visited[atIndexInPool] == false) {
					visited[atIndexInPool] = true;
					if (!Q.contains(neighbours[i])) {
						Q.addElement(neighbours[i]);
						Qparent.addElement(v);
					}
					if (neighbours[i] == target) { //we found the target-- return the tree
						found = true;
						shortestPath.addElement(target);
						parentsInBackbone.addElement(v);
						break;
					}
				}
			}
			shortestPath.addElement(v);
			parentsInBackbone.addElement(VParent);
		}
		//rebuild the path from the target back to the root
		IntVector shortPathRev = new IntVector();
		int current = target;
		// With a one-atom pool, root equals target and the path is just the root.
		while (current != root) {
			shortPathRev.addElement(current);
			int nextOnBackBone = parentsInBackbone.elementAt(shortestPath.indexOf(current));
			current = nextOnBackBone;
		}
		shortPathRev.addElement(root);
		shortestPath = new IntVector();
		for (int i = shortPathRev.size() - 1; i >= 0; i--) {
			shortestPath.addElement(shortPathRev.elementAt(i));
		}
		return shortestPath;
	}

	/**
	 * Returns the atoms reachable from startAtom through pool atoms, in discovery order with
	 * startAtom first, so the last element is among those farthest from it; empty when startAtom
	 * is outside the pool.
	 */
	private IntVector bfs(int startAtom, Molecule a_mol, IntVector atomPool) {
		IntVector allVisited = new IntVector();
		if (!atomPool.contains(startAtom)) {
			return allVisited;
		}
		int[][] ctab = a_mol.getCtab();

		IntVector Q = new IntVector();
		Q.addElement(startAtom);
		allVisited.addElement(startAtom);
		while (!Q.isEmpty()) {
			int v = Q.firstElement();
			Q.removeElement(v);
			int[] neighbours = ctab[v];
			for (int i = 0; i < neighbours.length; i++) {
				int neighbour = neighbours[i];
				//mark the neighbour as visited and put it to the Queue
				if (!allVisited.contains(neighbour) && atomPool.contains(neighbour)) {
					Q.addElement(neighbour);
					allVisited.addElement(neighbour);
				}
			}
		}
		return allVisited;
	}

}
