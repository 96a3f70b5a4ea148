/*
 * Turns a chemical name into a Molecule. NameToStructure splits the name into a SmiGraph whose
 * nodes hold SMILES fragments and whose edges join fragment atoms by 1-based connection points.
 * Each fragment is renumbered, stripped of valence flags and parsed, then fused into one molecule;
 * edges then become bonds or spiro merges. The static nonStdVal queue carries atom/valence pairs
 * from getNonStdVals to graphToMol for one fragment at a time, so calls from several threads would
 * share it.
 */
package beldetia.marvin.modules.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class MoleculeConverter {
	
	private static FiFo nonStdVal = new FiFo();
	
	/** Converts a chemical name to a Molecule object */
	public static Molecule convert(String smiles) throws MolFormatException,IOException,NullPointerException {

		Molecule mol = new Molecule();
		SmiGraph graph = new SmiGraph();

		if (smiles == null) {
			throw new NullPointerException();
		} else if (smiles.equals("")) {
			return mol;
		}
		
		// Wraps everything before each space in parentheses, working right to left, so "a b c"
		// becomes "((a)b)c".
		for (int i=smiles.length()-1;i>=0;i--) if (smiles.charAt(i)==' ') smiles="("+smiles.substring(0,i)+")"+smiles.substring(i+1);

		// Ring numbering and the valence queue are reset so that nothing carries over from an
		// earlier name.
		Cyclo.resetRings();
		nonStdVal = new FiFo();
		try {
			StoreKeeper.init();
			graph =  NameToStructure.split(smiles.toLowerCase());
			mol = graphToMol(graph);
		} catch(Exception e) {
			System.out.println("Invalid name\n");
		}
		mol.clean(2,"");
		return mol;
	}
	
	/**
	 * Returns the index of the last character of the index-th atom, which is 1-based. For "C=CO"
	 * and index 1, the scan stops at the second C, steps back over '=', and returns 0, leaving the
	 * bond symbol with the next atom.
	 */
	public static int getlLastIndexOfElement(String sm, int index) {         
		int ringidx = sm.indexOf(":"+Integer.toString(index)+"]");
		int brd=0;
		// A mapped atom "[X:n]" extends past its ']' up to the next '[' or ')' that lies outside
		// parentheses.
		if (ringidx > -1) {
			String substr = sm.substring(ringidx+Integer.toString(index).length()+2);
			int j = 0;
				while (j < substr.length() && (brd != 0 || (substr.charAt(j) != '[' && substr.charAt(j) != ')'))) {
					if (substr.charAt(j) == '(' ) brd++;
					if (substr.charAt(j) == ')' ) brd--;
					j++;
				}
			return ringidx + sm.substring(ringidx).indexOf(']') + j;
		}	else {
			char c[];
			c = sm.toCharArray();
			if (index <= 0) index = 1;
			// Without a map the atoms are counted from the start. A bracket at depth 0 counts as
			// one atom, and its contents and parenthesised branches are skipped.
			if (index > c.length) return c.length;
			int idx=0; int count=0;
			for (idx = -1;count<=index && idx<c.length-1; ) {
				idx++;
				if(brd==0)
					if (Character.isLetter(c[idx]) && (Character.isUpperCase(c[idx]) || c[idx] == 'c' || (idx>0 && !Character.isUpperCase(c[idx-1]) ) || idx==0)) { count++;
					} else if (count == index && c[idx] == '[') break;
				if (c[idx] == '[' ) { if (brd==0) count++; brd++; }
				if (c[idx] == '(' ) brd++;
				if ((c[idx] == ')' ) || (c[idx] == ']' )) brd--;
			}
			//check for unsaturation
			if (idx>0 && (c[idx-1] == '#' || c[idx-1] == '=')) idx--;
			if ((idx==0) ||
				(idx==c.length-1 && count<=index )) return idx;
			return idx-1;
		}
	} 

	/**
	 * A mapped atom starts at its '['. Any other atom starts one past the end of the previous
	 * atom, after skipping '(' and ')'.
	 */
	public static int getFirstIndexOfElement(String smiles, int index){
		String bracket = "()";
		int ring = smiles.indexOf(":"+Integer.toString(index)+"]");
		if (ring > -1) {
			int pos = smiles.substring(0,ring).lastIndexOf("[");
			return pos;
		} else if (index == 1) {
			return 0;
		}	else {
			int pos = getlLastIndexOfElement(smiles, index-1)+1;
			while (bracket.indexOf(smiles.charAt(pos)) >-1) pos++;
			return pos;
		}	
	} 

	/**
	 * A bracket atom ends at its ']', and an uppercase symbol such as "Br" runs over the lowercase
	 * letters after it. A lowercase aromatic atom is one character, and anything else gives -1.
	 */
	public static int endOfAtom(String smiles, int index) {
		int idx = getFirstIndexOfElement(smiles, index);
		char c = smiles.charAt(idx);
		if (c == '[') {
			return idx + smiles.substring(idx).indexOf(']');     // "SC" - "S[C]" 
		} else if (Character.isUpperCase(c)) {    // Br...
			while(idx < smiles.length()-1 && (Character.isLowerCase(smiles.charAt(idx+1)) || smiles.charAt(idx+1) == 'c')) idx++;
			return idx;
		} else if (Character.isLowerCase(c)) {    //  in aromatic rings
			return idx;
		}
		return -1;
	}

	/**
	 * Counts atom starts with the same letter test as getlLastIndexOfElement, but leaves out 'H'.
	 * Brackets get no special treatment, so "[nH]" counts 1 and "CC[O:7]" counts 3.
	 */
	public static int NumOfAtoms(String smi) {  
		int i;
		int count = 0;
		char c[];
		c = smi.toCharArray();
		for (i=0;i<c.length;i++) {
			if (Character.isLetter(c[i]) && c[i]!='H' && 
				(Character.isUpperCase(c[i]) || c[i] == 'c' || (i>0 && !Character.isUpperCase(c[i-1]) ) || i==0)) count++;
		}
		return count;
	}
	
	private static Molecule graphToMol(SmiGraph graph)
	throws IOException {
		Molecule mol = new Molecule();
		Hashtable molnodes = new Hashtable();
		
		for (int i = 0; i < graph.nodeCount(); i++) {
			Molecule tmp = readMol(toSmiles(graph.getNode(i).getData(),graph,i));
			// Bonds are dearomatized so that hydrogenize can lower explicit bond orders; aromatize
			// at the end reverses this for the joined molecule.
			tmp.dearomatize();
			//setting hydrogens
			hydrogenize(tmp,graph.getNode(i).getHydrogenizedAtoms());
			
			//removing helping tags
			for (int j=0;j<tmp.getAtomCount();j++) tmp.getAtom(j).setValenceProp(-1);
				// nonStdVal was filled by toSmiles for this same node, as (atom index, valence)
				// pairs, so half its size is the number of pairs.
				int num = nonStdVal.size();
			for (int j=0;j<num/2;j++) tmp.getAtom(nonStdVal.getNext()).setValenceProp(nonStdVal.getNext());
			// The node-to-fragment map lets the edge loop find each bond's atoms in their own
			// fragment.
			molnodes.put(graph.getNode(i),tmp);
			mol.fuse(tmp);
		}

		for (int i = 0; i < graph.edgeCount(); i++) {
			SmiBond smibond = graph.getEdge(i);
			// Connection points are 1-based and clamped at 0, so point 3 gives atom 2 and point 0
			// gives atom 0.
			int v11 = max(smibond.getConnectionPoint(0)-1,0);
			int v21 = max(smibond.getConnectionPoint(1)-1,0);
			MolAtom a1 = ((Molecule)molnodes.get(smibond.getStartNode())).getAtom(v11);
			MolAtom a2 = ((Molecule)molnodes.get(smibond.getEndNode())).getAtom(v21);
			if (smibond.getMul()>0) mol.add(new MolBond (a1,a2));
			else {
				String s1 = a1.toString().substring(a1.toString().indexOf('[')+1,a1.toString().indexOf(']'));
				String s2 = a2.toString().substring(a2.toString().indexOf('[')+1,a2.toString().indexOf(']'));
				if (s1.equals(s2))
					makeSpiroConnection(mol,a1,a2);
					else makeSpiroConnection(mol,a2,a1);
			}
		}

		mol.aromatize();
		return mol;
	}

	/**
	 * Atom numbers are 1-based, and a 0 names no atom. Each listed atom loses one order on its
	 * highest-order bond.
	 */
	private static void hydrogenize(Molecule mol, FiFo hatoms) {
		int n = hatoms.size();
		for (int i=0;i<n;i++) {
			int num = hatoms.getNext();
			if (num < 1)
				continue;
			MolAtom a = mol.getAtom(num-1);
			MolBond b = getMaxBond(a);
			// Lowers the order by one, for example double to single.
			b.setType(b.getType()-1);
		}
	}

	/**
	 * Ties keep the earlier bond, since only a strictly higher type replaces it.
	 */
	private static MolBond getMaxBond(MolAtom a) {
		MolBond b;
		b = (a.getBondCount()>0)?a.getBond(0):null;
		for (int i=1;i<a.getBondCount();i++) {
			MolBond b2 = a.getBond(i);
			b = (b.getType() < b2.getType())?b2:b;
		}
		return b;
	}

	/**
	 * Copies each bond of a1, with its type, onto a2 toward a1's neighbour, then removes a1, so
	 * that a2 is the shared spiro atom.
	 */
	private static void makeSpiroConnection(Molecule mol, MolAtom a1, MolAtom a2) {
		int j;
		for (int i=0;i<a1.getBondCount();i++) {
			j=a1.getBond(i).getType();
			MolAtom a3 = a1.getBond(i).getAtom1();
			MolAtom a4 = a1.getBond(i).getAtom2();
			a3 = (a3.equals(a1))?a4:a3;
			mol.add(new MolBond (a2,a3,j));
		}
		mol.removeNode(a1);
	}
        
	/**
	 * For "CC!:5+C" the flag records the pair (2, 5), where 2 is NumOfAtoms of the text before
	 * '!', and the string returns as "CCC".
	 */
	private static String getNonStdVals(String smi) {
		int idx = smi.indexOf('!');
		int idx2=0;
		while(idx>-1) {
			String pre = smi.substring(0,idx);
			String rest = smi.substring(idx);

			int numOfAtoms = NumOfAtoms(pre);
			String type = rest.substring(rest.indexOf(':')+1,rest.indexOf('+'));
			int valence = Integer.parseInt(type);

			nonStdVal.add(numOfAtoms);
			nonStdVal.add(valence);
			idx2 = rest.indexOf('!',1);
			// The next '!' is found relative to rest and shifted back by pre's length to give an
			// absolute index.
			idx = idx2 + (idx2 > -1 ? pre.length() : 0);
		}
		return cutValFlags(smi);
	}

        /**
         * Drops every '!' and every character from a ':' through the next '+'.
         */
        private static String cutValFlags(String smi) {
		StringBuffer outstr = new StringBuffer();
		char buffer[] = smi.toCharArray();
		boolean flag = true;
		for (int i=0;i<buffer.length;i++) {
			switch(buffer[i]) {
				case '!': break;
				case ':': flag = false; break;
				case '+': flag = true; break;
				default: 
					if (flag) outstr = outstr.append(buffer[i]);
			}
		}
		return outstr.toString();
	}

	private static String toSmiles(String smi,SmiGraph graph, int idx) {
		String map = Cyclo.addRingIndex(smi);

		// This branch runs only when unMap changes the fragment. Connection points of the edges
		// touching this node, and its hydrogenized atoms, are then turned from map numbers into
		// atom positions.
		if (!Cyclo.unMap(smi).equals(smi)) {
			SmiNode node = graph.getNode(idx);
			for (int i=0;i<graph.edgeCount();i++) {
				SmiBond bond = graph.getEdge(i);
				if (bond.getStartNode().equals(node)) {
					bond.setConnectionPoint(0,getUnmappedNumber(map,bond.getConnectionPoint(0)));
				}	else if (bond.getEndNode().equals(node)) {
					 bond.setConnectionPoint(1,getUnmappedNumber(map,bond.getConnectionPoint(1)));
				}
			}
			FiFo atoms = node.getHydrogenizedAtoms();
			for (int i=0;i<atoms.size();i++) {
				// A 0 only follows each indicated hydrogen's atom number; it names no atom.
				int num = atoms.getNext();
				atoms.add(num > 0 ? getUnmappedNumber(smi,num) : 0);
			}
			node.setHydrogenizedAtoms(atoms);
		}
		return getNonStdVals(Cyclo.unMap(map));
	}

	/**
	 * Counts the atoms up to and including the ']' that closes the atom mapped ":idx]", so
	 * "CC[O:7]C" with 7 gives 3.
	 */
	private static int getUnmappedNumber(String smi, int idx) {
		String s1 = smi.substring(0,smi.indexOf("]",smi.indexOf(":"+idx+"]"))+1);
		return NumOfAtoms(s1);
	}

	/**
	 * Parses the text with the "SmilesImport" module loaded through MarvinModule.
	 */
	private static Molecule readMol(String smiles)
	throws IOException {
		Molecule mol = new Molecule();
        MolInputStream infp = new MolInputStream(new ByteArrayInputStream(smiles.getBytes()),"smiles");
		MolImportIface imp = (MolImportIface)MarvinModule.load("SmilesImport",null);
		imp.initMolImport(infp,null);
		imp.readMol(mol);
		return mol;
	}

	private static int max(int ag,int ag2) {
		return (ag > ag2)?ag:ag2;
	}
}
