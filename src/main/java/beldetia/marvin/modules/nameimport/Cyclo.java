package beldetia.marvin.modules.nameimport;

import java.io.IOException;
import java.util.Vector;

/**
 * This class contains several methods for formatting strings into MolImport-reader
 * format according to various ring-rules.
 */

public class Cyclo {
	private final static String CYCLIC_TAG="@";
	private final static String SPIRO_TAG="&";
	/**
	 * Shared by every call and never thread-local; makeRings, build, buildSmiles, insertRing and
	 * addRingIndex all advance it, so ring labels stay unique across fragments only until
	 * resetRings.
	 */
	private static int ringIndex=0;

	/**  This method converts cyclic substituents from the following format:
	*    ident-numbers@comp-chain, to comp-chain<1><number-ring> , where every ring-index
	*    corresponds to the ring's atom-count.
    * @param exps an array of the strings (atom-names, idents, and numbers)
	*/
	public static String makeRings(String[] exps) throws IOException {
		ringIndex++;
		String result=exps[0];
		// When exps[2] is neither tag, exps[0] is returned unchanged. A length of 3 with "@"
		// throws, and so does a length of 1. The index has already been incremented in either
		// case.
		if (exps.length>=3 && !exps[2].equalsIgnoreCase(CYCLIC_TAG)) {
			//In these cases, the spiro-ring or aliphatic-cyclic convnetion is used.
			if (exps[2].equalsIgnoreCase(SPIRO_TAG)) {
				// Here, &-notation was used.
				if (exps.length==3)
					// the re-numbering is simply a ring-number-ring convention.
					result=makeSimpleSpiro(exps[0], exps[1]);
				else { // extended contracted-cyclic convention is used.
					Vector<String> atoms=new Vector<String>();
					getAtoms(exps[0], atoms);
					// substring strips the locant's enclosing delimiters.
					result=makeSpiro(exps[1].substring(1,exps[1].length()-1), atoms);
				}
			}
		} else if (exps.length==2) // defualt cyclic-form: comp-chain<n>
			result=makeSimpleRing(exps[0]);
		else if (exps.length==4) { // contracted-cyclic convention is used.
			Vector<String> atoms=new Vector<String>();
			getAtoms(exps[0], atoms);
			result=makeComplexRings( exps[1].substring(1,exps[1].length()-1), atoms, exps[3]);
		} else // an unknown format
			throw new IOException();
		return result;
	}
	/**
	 * Identifies the atoms, and sets up the atoms-vector for use by different methods.
	 * @param atom the chain containing the atoms
	 * @param atoms the vector the atom names are added to
	 */
	private static void getAtoms(String atom, Vector atoms) {
		int last=-1, oc=1;

		while (last<atom.length()-1) {
			int tmp=last+1;
			// Ends once the last element reaches the final character, which relies on each call
			// advancing last.
			last=MoleculeConverter.getlLastIndexOfElement(atom,oc++);
			String s=atom.substring(tmp, last+1);
			if (s.startsWith("["))
				s=s.substring(1, s.length()-1);
			atoms.add(s);
		}
	}


	/**
	 * Builds the spiro-ring SMILES from an extended contracted-cyclic locant.
	 * @param sp an extended contracted-cyclic-format locant
	 * @param a the atoms
	 */
	private static String makeSpiro(String sp, Vector a) {
		int[][] numbers;

		if (!PosNumConverter.isRingNumFormat(sp))
			throw new NumberFormatException();
		numbers=PosNumConverter.convertToRingNums(sp);
		RingData[] rings=new RingData[numbers[0].length];
		for (int i=0; i<rings.length;i++) {
			int[] vals={numbers[0][i],numbers[1][i]};
			rings[i]=new RingData(vals);
		}
		return build(rings,a);
	}

	private static String build(RingData[] rings, Vector atoms) {
		int atomCtr=0, lastSpr, i, j;
		StringBuffer result=new StringBuffer();
		lastSpr=0;
		// Each bridge pre-increments the index, so this decrement makes the first bridge reuse the
		// label makeRings reserved.
		ringIndex--;
		for(i=0;i<rings.length;i++) {
			if (rings[i].getVal(1)==1) { // spiro
				realign(result, lastSpr);
				for (j=0;j<=rings[i].getVal(0);j++)
					appendAtom(result, (String) atoms.get(atomCtr),++atomCtr);
				lastSpr=atomCtr;
			} else {
				appendBridge(result,lastSpr, rings[i].getVal(1), rings[i].getVal(0), ++ringIndex, atoms, ++atomCtr);
				atomCtr=atomCtr+rings[i].getVal(0)-1;
				lastSpr=rings[i].getVal(1);
			}
		}
		// Closes the first ring between atom 1 and atom rings[0] val 0 plus 1, e.g. between 1 and
		// 5 when val 0 is 4.
		appendBridge(result,1, rings[0].getVal(0)+1, 0, ++ringIndex, atoms, 0);
		return result.toString();
	}
	private static void realign(StringBuffer buf, int pos) {
		int tmp=MoleculeConverter.getlLastIndexOfElement(buf.toString(), pos);
		// The tail after atom pos becomes a parenthesised branch so the next spiro ring attaches
		// to that atom. Nothing changes when pos ends at the first or last character.
		if (tmp<buf.length()-1 && tmp>0)
			buf.insert(tmp+1,'(').append(')');
	}

	/**
	 * Parses SimpleCyclic-format name-fragment. Inserts ring-tags.
	 * (cyclo-phosphoric acid, cyclo-pentane, ....)
	 * @param cycl the cyclic name-fragment
	 */
	private static String makeSimpleRing(String cycl) {
		String result;
		int end=MoleculeConverter.getlLastIndexOfElement(cycl,0);
		// The two "<1>" tags later become one ring label through addRingIndex.
		result=new StringBuffer(cycl.substring(0,end+1)).append("<1>").toString();
		result=new StringBuffer(result).append(cycl.substring(end+1)).append("<1>").toString();
		return result;
	}

	/**
	 * Parses contracted-cyclic format
	 * 1. convert ring-numbers into RingData structures
	 * 2. check syntax
	 * 3. order locants to radix sequence
	 * 4. build smiles
	 * @param locant following the extended contracted-cyclic format.
	 * @param atoms atoms-structure
	 * @param cl contracted-cyclic-tag
	 */
	private static String makeComplexRings(String locant, Vector atoms, String cl) throws NumberFormatException,IOException {
		int[][] numbers;
		if (!PosNumConverter.isRingNumFormat(locant))
			throw new NumberFormatException();
		numbers=PosNumConverter.convertToRingNums(locant);
		RingData[] rings=new RingData[numbers[0].length];
		for (int i=0; i<rings.length;i++) {
			int[] vals={numbers[0][i],numbers[1][i],numbers[2][i]};
			rings[i]=new RingData(vals);
		}
		// A failed check prints a message and stops the conversion.
		if (!checkSyntax(rings, atoms, cl)) {
			System.out.println("Invalid Name: invalid ring-numbering");
			throw new IOException();
		}
		order(rings);
		return buildSmiles(rings, atoms).toString();
	}
	/**
	 * Compares the number of specified rings from the closing tag to the actual number of rings,
	 * and checks the total number of atoms. Returns true if both conditions pass. If there is to
	 * much or too few locants specified, this method returns false.
	 * @param ring corresponding rings
	 * @param atom atoms-structure
	 * @param cl contracted-cyclic-tag
	 */
	private static boolean checkSyntax(RingData[] ring,Vector atom, String cl) {
		boolean rc1, rc2;
		int tmp=0;
		// Drops the last character of cl and parses the rest; a non-numeric tag throws
		// NumberFormatException.
		rc1=(Integer.valueOf(cl.substring(0,cl.length()-1)).intValue()==ring.length-1)?true:false;
		for (int i=0;i<ring.length;i++)
			tmp+=ring[i].getVal(0);
		// Bridge sizes plus the two bridgeheads must equal the atom count, e.g. 2+2+1+2=7.
		rc2=( tmp+2 == atom.size())?true:false;
		return rc1 && rc2;
	}

	/**
	 * Sorts the rings into radix sequence and moves the free-standing rings
	 * to the end of the array.
	 * @param ring rings corresponding to the compound to be ordered
	 */
	 private static void order(RingData[] ring) {
		// find free standig rings
		Vector temp=new Vector();
		Vector fsr=new Vector();
		int end=2;
		for (int i=0;i<ring.length; i++)
			temp.add(ring[i]);
		// Each pass is a stable descending sort on one column, so the last column applied, val 2,
		// decides the order and earlier columns only break ties.
		for (int i=0; i<ring[0].getLength(); i++ )
			temp=radix(temp, i);
		for (int i=0;i<temp.size();i++) {
			RingData cr=(RingData) temp.get(i);
			// Rings with val 2 at Integer.MAX_VALUE sort first and widen the main skeleton; end
			// starts at 2 for the two bridgeheads. A ring referring to an atom beyond end is moved
			// behind the others.
			if (cr.getVal(2)==Integer.MAX_VALUE)
				end=end+cr.getVal(0);
			else if (cr.getVal(1)>end || cr.getVal(2)>end ) {
				fsr.add(cr);
				// Step back after removing so the element shifted into slot i is not skipped.
				temp.remove(i);
				i--;
			}
		}
		for (int i=0; i<temp.size();i++)
			ring[i]=(RingData) temp.get(i);
		for (int i=0;i<fsr.size();i++)
			ring[i+temp.size()]=(RingData) fsr.get(i);
    }
	/**
	 * In: Vector of RingData, sorting index
	 * Out: Vector sorted after index
	 * Sorts the vector by insertion, in descending order of the value at the
	 * sorting index.
	 * @param v vector to be sorted
	 */
	private static Vector radix(Vector v, int i) throws IndexOutOfBoundsException, ClassCastException {
		Vector result=new Vector();
		int pos=0;

		for (int j=0;j<v.size();j++) {
			while (pos<result.size() && ((RingData) result.get(pos)).getVal(i)>=((RingData) v.get(j)).getVal(i))
				pos++;
			result.add(pos,v.get(j));
			pos=0;
		}
		return result;
	}

	/**
	 * Builds the SMILES of the contracted-cyclic compound from the ordered rings.
	 * @param ring ordered rings
	 * @param atoms atoms-structure
	 */
	private static String buildSmiles(RingData[] ring, Vector atoms) {
		int ctr=0;
		StringBuffer result=new StringBuffer();
		appendAtom(result, (String) atoms.get(ctr),++ctr);
		result.append(ringIndex>9 ? "%"+ringIndex : Integer.toString(ringIndex));
		for (int i=0;i<ring[0].getVal(0);i++)
			appendAtom(result, (String) atoms.get(ctr), ++ctr);
		appendAtom(result, (String) atoms.get(ctr), ++ctr);
		for (int i=0;i<ring[1].getVal(0);i++)
			appendAtom(result, (String) atoms.get(ctr), ++ctr);
		result.append(ringIndex>9 ? "%"+ringIndex : Integer.toString(ringIndex));
		// Example bicyclo[2.2.1]: atoms 1, 2-3, bridgehead 4, 5-6 form the main ring, and this
		// puts atom 7 as a bridge between 1 and 4. At least three rings are required here.
		appendBridge(result,1, ring[0].getVal(0)+2, ring[2].getVal(0), ++ringIndex, atoms, ++ctr);
		ctr=ctr+ring[2].getVal(0)-1;
		for (int i=3;i<ring.length; i++) {
			appendBridge(result,ring[i].getVal(2), ring[i].getVal(1), ring[i].getVal(0), ++ringIndex, atoms, ++ctr);
			ctr=ctr+ring[i].getVal(0)-1;
		}
		return result.toString();
	}

	/**
	 * Appends a bridge of a ring given by the actual ring- and atom-number, and
	 * inserts it into strbuf at positions opnum and clsnum
	 */
	private static void appendBridge(StringBuffer strbuf, int opnum, int clsnum, int age, int ringnum, String element, int atomnum) {
		StringBuffer frbuf;
		String ring;
		int j;

		ring=(ringnum>9)? new StringBuffer("%").append(ringnum).toString():
				new StringBuffer("").append(ringnum).toString();
		if (age==0)
			frbuf=new StringBuffer(ring);
		else {
			frbuf=new StringBuffer("(");
			for (j=0;j<age;j++)
				appendAtom(frbuf, element, atomnum++);
			frbuf.append(ring).append(')');
		}
		insertString(strbuf, frbuf, opnum);
		insertString(strbuf, new StringBuffer(ring), clsnum);
    }

	/**
	 * Appends a bridge of a ring given by the actual ring- and atom-number, and
	 * inserts it into strbuf at positions opnum and clsnum
	 */
	private static void appendBridge(StringBuffer strbuf, int opnum, int clsnum, int age, int ringnum, Vector element, int atomnum) {
		StringBuffer frbuf;
		String ring;
		int j;

		// SMILES needs a '%' prefix for two-digit ring labels, e.g. 12 gives "%12" and 7 gives
		// "7".
		ring=(ringnum>9)? new StringBuffer("%").append(ringnum).toString():
				new StringBuffer("").append(ringnum).toString();
		if (age==0)
			frbuf=new StringBuffer(ring);
		else {
			frbuf=new StringBuffer("(");
			for (j=0;j<age;j++)
				appendAtom(frbuf, (String) element.get(atomnum-1), atomnum++);
			frbuf.append(ring).append(')');
		}
		// The opening part goes behind atom opnum and the bare label behind atom clsnum.
		insertString(strbuf, frbuf, opnum);
		insertString(strbuf, new StringBuffer(ring), clsnum);
	}

	/**
	 * Inserts frbuf into result behind the atom mapped with number num
	 */
	private static void insertString(StringBuffer result, StringBuffer frbuf, int num) {
		String tmps=Integer.toString(num);
		int i=0;

		// The match needs ':', the exact digits and then ']', so atom 1 never matches ":12]". When
		// num is not found, nothing is inserted.
		while (i<result.length()) {
			if (result.charAt(i) == ':' &&
					result.substring(i+1, i+tmps.length()+1).equals(tmps) &&
					result.charAt(i+tmps.length()+1)==']') {
				// Skip past the atom's closing bracket and any ring labels already there, stopping
				// before the next atom or branch.
				while (i<result.length() && result.charAt(i)!='[' && result.charAt(i)!='(' && result.charAt(i)!=')')
					i++;
				result.insert(i,frbuf);
				break;
			}
			else
				i++;
		}
    }

	/**
	 * Appends an atom with attached atom-number onto strbuf
	 */
	private static void appendAtom(StringBuffer strbuf, String atom, int atomnum) {
		strbuf.append(new StringBuffer("[").append(atom).append(":").append(atomnum).append("]").toString());
    }

	/**
	 * Converts a Smiles obtained (containing :n-tags) by converting a name to Smiles/Inchi and back to
	 * a molecule-format that can be analysed by a Molecule-converter
	 * @param smiles
	 */
    public static String unMap(String smiles) {
        String[] isolemento={"B","C","N","O","P","S","F","Cl","Br","I"};		// no [H]-tag needed.
        StringBuffer result=new StringBuffer();
        String tmps=null;
        int onr=0;
        int ind=0;
        int at=0;
        int ctr2;
        boolean handle=false;

	  while (at<smiles.length()) {
			ctr2=0;
			for (; at<smiles.length() && smiles.charAt(at)!='[';at++) ;
			result.append(smiles.substring(onr,at)); //all atoms before next [
			for (; at<smiles.length()-1 && smiles.charAt(at+ctr2+1)=='[';ctr2++) ; //count the '[' directly following
			ind=at+ctr2;
			// ctr2 counts the extra '[' opened directly after the first one, so the scan stops
			// only at the ']' matching the outer bracket.
			while (at<smiles.length() && (smiles.charAt(at)!=']' || ctr2>=0)) { //find the end of the [] block
				at++;
				if (smiles.charAt(at)==']')
					ctr2--;
			}
			if (at<smiles.length())
				tmps=smiles.substring(ind,at+1); //group to handle: [.....]
			at++;
			onr=at;
			for (int i=0;i<isolemento.length;i++)
				if (tmps!=null && tmps.indexOf(':')>0 && tmps.substring(1,tmps.indexOf(':')).equalsIgnoreCase(isolemento[i])) {
					handle=true; //halogen or any of organic atoms
					break;
				}
			if (handle) { //halogen
				result.append(tmps.substring(1,tmps.indexOf(':')));
				handle=false;
			} else if( tmps!=null) {
				if (tmps.indexOf(':')>0) { //all other atoms with :
					result.append(new StringBuffer("[").append(tmps.substring(1,tmps.indexOf(':'))).toString());
					if (tmps.charAt(tmps.indexOf(':')-1)!=']')
	  					result.append(']');
				} else
					result.append(tmps);
			}
			// Resetting to "" rather than keeping the previous group stops a trailing stretch
			// without '[' from appending the last group again.
			tmps="";
	  }
	  return result.toString();
    }


	/**
	 * looks for numbers put into < and > in a SMILES name of the ring and adds
	 * the last ring index to it. An other step is tp replace the < and > with
	 * the given ring-numbers
	 * @param orig
	 */
	public static String addRingIndex(String orig) throws NumberFormatException {
		int ctr=0;
		int ctr2=0;
		int row=0;
		int pos=0;
		int maxnum=0;
		StringBuffer result=new StringBuffer();

		while (pos<orig.length()) {
			if (orig.charAt(pos)=='<') {
				result.append(orig.substring(row,pos));		// add substring before the tokens
				ctr2=ctr2+1;
			}
			else if (orig.charAt(pos)=='>') {
				if (ctr>0) {
                    if ((ringIndex+ctr)>9)
                        result.append('%');
					// Example: with ringIndex 3, "C<1>CC<1>" becomes "C4CC4" and ringIndex ends at
					// 4.
					result.append(ringIndex+ctr);
					if (ctr>maxnum)
						maxnum=ctr;
				}
				else
					throw new NumberFormatException();
				ctr=0;
				row=pos+1;
				ctr2=ctr2-1;
			}
			else
				if (ctr2>0)
					ctr=ctr*10+intVal(orig.charAt(pos));	// build the number if inside brackets, ignore o/w
			pos=pos+1;
		}
		// Advance by the largest number used so the next fragment's labels do not collide.
		ringIndex=ringIndex+maxnum;
		result.append(orig.substring(row,orig.length())); // add rest if there is any.
		return (result.length()==0)?orig:result.toString(); // an empty result returns the
	}													    // unchanged string.
	private static int intVal(char c) {
		if (c>=48 && c<=57)
			return c-48;
		// A non-digit corrupts the accumulated number instead of being skipped.
		return -100;
	}
	/**
	 * Resets the ringIndex to 1.
	 *
	 */
	public static void resetRings() {
		// Sets 1, whereas the initial value is 0.
		ringIndex=1;
	}

    /** This method converts cyclic substituents from the following format:
    *    name&locants;comp-chain, to comp-chain<1><number-ring> , where every ring-index
    *    corresponds to the ring's atom-count.
    * @param cicloname the cyclo-fragment name
    * @param cl a simple-ring locant-string
    */
    private static String makeSimpleSpiro(String cicloname, String cl) throws IOException {
        FiFo ringpos;
        int[] spiropos;
        String tmps;
        String name;
        StringBuffer io=new StringBuffer();

        name=new String(cicloname);
        tmps=cl.substring(1,cl.length()-1);

        if (PosNumConverter.isSimpleLocantFormat(tmps)) {
            ringpos=PosNumConverter.convertToSimpNumFormat(tmps, '.', io);
            spiropos=ringpos.toArray();
            // The smaller ring must come first for the positions below.
            if (spiropos[0]>spiropos[1])
                change(spiropos); //spiropos[0]<spiropos[1]
            // Example spiro[4.5]: the first ring closes between atoms 1 and 5, the second between
            // 5 and 10, so both rings share spiro atom 5.
            name=insertRing(insertRing(name,1,spiropos[0]+1),spiropos[0]+1,spiropos[0]+spiropos[1]+1);
        }
        return name;
    }
    private static void change(int[] i) {
        int tmp;
        tmp=i[0];
        i[0]=i[1];
        i[1]=tmp;
    }

    /**
     * inserts a simple ring into a ring-numbers name and returns the new name
     * @param i first ring atom for the given ringnumber
     * @param j last ring atom
     */
    private static String insertRing(String name, int i, int j) {
        int tmp2;
        int tmp3;

        tmp2=MoleculeConverter.getlLastIndexOfElement(name.toString().toString(),i)+1;
        tmp3=MoleculeConverter.getlLastIndexOfElement(name.toString().toString(),j)+1;
        // Each call takes a fresh label and writes it behind elements i and j, with a '%'
        // prefix for two-digit labels.
        return new StringBuffer(name.substring(0,tmp2)).append((++ringIndex>9 ? "%" : "")+ringIndex)
                           .append(name.substring(tmp2,tmp3)).append((ringIndex>9 ? "%" : "")+ringIndex)
                           .append(name.substring(tmp3)).toString();
    }

	/**
	 * interface for ringData as a data structure
	 *
	 */
	private static class RingData {
		private int[] data;

		public RingData(int i) {
			data=new int[i];
		}

		public RingData(int[] i) {
			data=i;
		}

		public int getVal(int i) throws IndexOutOfBoundsException {
			return data[i];
		}

		public int[] getVal() {
			return data;
		}

		public int getLength() {
			return data.length;
		}

		public void setVal(int i, int val) throws IndexOutOfBoundsException {
			data[i]=val;
		}

		public void setVal(int[] val) {
			data=val;
		}

		public String toString() {
			String result=new String();
			for (int i=0;i<data.length;i++) {
				result=new StringBuffer(result).append(data[i]).append(" ").toString();
			}
			return result;
		}
	}

}
