/*
 * Runs π-electron (HMO) calculations on a molecule, one delocalised island at a time, and returns
 * per-atom or per-molecule results: total π energy, π and total charge densities, bond orders with
 * a per-atom sum, and electrophilic and nucleophilic localisation energies with their ranks.
 * setMolecule or the Molecule constructor runs init, which builds a Charge helper and flags the
 * aromatic atoms. Each calc method asks chg to fill sAtoms and maxDelocLength for one island,
 * passes them to the inherited solver through setHMOVariables and calcHMO, and then reads the
 * solver's results. A getter returns only what the last matching calc method left, so that calc
 * method must run first.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

public class HuckelAnalysis extends HMO {
	
	

	/**
	 * Filled only by setEigenParameters; eigVec rows are indexed by mapping[atom]-1 and its
	 * columns by orbital.
	 */
	private double[] eigVal    = null;
    private double[][] eigVec  = null;
  
    /**
     * Indexed by atom number; holds NaN for atoms outside every island of two or more atoms.
     */
    private double[] piChargeDens=null;
    private double[] totalChargeDens=null;

	/**
	 * Full island π energy minus the energy with the atom removed; NaN where nothing was computed
	 * and, under onlyArACH, for atoms not flagged aromatic.
	 */
	private double[] efilLocEnergy=null;
	private double[] nfilLocEnergy=null;
	

	/**
	 * eOrder and nOrder give each atom's position in the sorted Order, or UNKNOWN; both ordering
	 * methods reuse Order as scratch.
	 */
	private int[] eOrder=null;
	private int[] nOrder=null;
	private int[] Order=null;
	
	private double[][]  bondOrder=null;
	
	/**
	 * mapping turns an atom number into a 1-based solver row; fv is the per-atom bond-order sum
	 * built by setBondOrder.
	 */
	private int[] mapping=null;
	private double[] fv=null;
	
	/**
	 * araCh marks atoms that chg reports as aromatic; araH also requires a hydrogen neighbour.
	 */
	private boolean[] araCh = null;
	private boolean[] araH  = null;
	/**
	 * Rebuilt by init; if its criticalError flag is set, the calculations stop and resultFlag
	 * stays false.
	 */
	private Charge chg;
	private int homo=0;
	
	private double piE=Double.NaN;
	
	
	int MOLATOMS;

	/**
	 * Marks an atom as not ranked or not found, and is also returned as an electron count of -1.
	 */
	private final int UNKNOWN = -1;
	
	// Control options
	
	private boolean onlyArACH  = true;
	
	
	boolean aromaticFlag = false;
	boolean resultFlag;
    
    boolean hValenceError;
	
	
 
    /**
     * Leaves chg null and skips init, so setMolecule must run before any calc or flag method.
     */
    public HuckelAnalysis() {
        super();        
    }
    
    public HuckelAnalysis(Molecule mol) {
        this.mol=mol;
        hValenceError=false;
        init();
    }
    
	public void setMolecule(Molecule mol) {
	    this.mol=mol;
	    hValenceError=false;
	    init();
	}


    

	public boolean isResultAvailable() {
		return resultFlag;
	}

	private void setResultFlag(boolean flag) {
		// A critical error overrides the requested flag, so results are never reported as
		// available after one.
		if (chg.criticalError) {
			this.resultFlag = false;
		} else {
            this.resultFlag = flag;
        }
	}
	

	public boolean getCriticalErrorFlag() {
		return chg.criticalError;
	}
	
	/**
	 * Clears every result array so values from an earlier molecule are not returned; setCHArA must
	 * follow the creation of chg because it queries it.
	 */
	private void init() {


		MOLATOMS = mol.getAtomCount();
		araCh = new boolean[MOLATOMS];
		araH  = new boolean[MOLATOMS];

	    chg = new Charge();	    
	    
	    chg.setMolecule(mol);
	    chg.initHMOCalc();
	    
	    eigVal = null;
		eigVec = null;
		
		piChargeDens = null;
		totalChargeDens = null;
		
	    
	    efilLocEnergy = null;
	    nfilLocEnergy = null;
	    eOrder = null;
	    nOrder = null;
	    Order = null; 
	    
		bondOrder=null;
	
		piE=Double.NaN;

	    aromaticFlag = false;

	    setCHArA();
	}
	
	/**
	 * Sorts atom numbers in Order from lowest to highest localisation energy and stores each
	 * atom's sorted position in eOrder.
	 */
	private void setElectrophilicOrder() {
		if (chg.criticalError) {
			return;
		}
	    for (int i=0;i<MOLATOMS;i++) Order[i] = i;
	    
	    // j and k are atom numbers, not positions; changeOrder(j,k) puts k ahead of j. Any
	    // comparison with NaN is false, so the <= test never moves an atom whose energy is NaN.
	    for (int j=0;j<MOLATOMS;j++) {
	        for (int  k=j+1;  k< MOLATOMS;   k++) {
	            // Aromatic atoms are pushed ahead of all the others before energies are compared
	            // among aromatic atoms.
	            if (onlyArACH) {
	                 if (!araCh[j] && araCh[k]) {
	                	 changeOrder(j,k,Order);
	                 }
	                 if (araCh[j] && !araCh[k]) {
                    	changeOrder(k,j,Order);
                     }	                
	                
	                if (araCh[j] && araCh[k])
	                    if (efilLocEnergy[k] <= efilLocEnergy[j]) {
                        	changeOrder(j,k,Order);
	                    }
	            }else if (efilLocEnergy[k] <= efilLocEnergy[j]) {
                        changeOrder(j,k,Order);
	            }else if (Double.isNaN(efilLocEnergy[j]) && !Double.isNaN(efilLocEnergy[k])) {
	                changeOrder(j,k,Order);	
	            }	            
                else if (!Double.isNaN(efilLocEnergy[j]) && Double.isNaN(efilLocEnergy[k])) {
                    changeOrder(k,j,Order);	
                }                
	          }
	    }
	            
        // Ranks count from 0 as positions in Order; non-aromatic atoms and NaN energies get
        // UNKNOWN.
        if (onlyArACH) {
	        for (int k=0;k<MOLATOMS;k++) {
	            int a=Order[k];
		    	if (!Double.isNaN(efilLocEnergy[a])) {
		    		if (araCh[a]) {
		    			eOrder[a] = k;
		    		}else{
		    			eOrder[a] = UNKNOWN;
		    		}
		    	}else{
		    		eOrder[a] = UNKNOWN;
                }
	        }
	        // Non-aromatic atoms get NaN so the getter exposes energies only for aromatic atoms.
	        for (int k=0;k<MOLATOMS;k++) {
	            if (!araCh[k]) efilLocEnergy[k] = Double.NaN;
	        }
        } else{
		    for (int k=0;k<MOLATOMS;k++) {
		        int a=Order[k];
		        if (!Double.isNaN(efilLocEnergy[a])) {
		        	eOrder[a] = k;
		        }else{
		        	eOrder[a] = UNKNOWN;
                }
            }
        }
	}

	
	/**
	 * Also sets aromaticFlag when at least one atom is aromatic; calcAtomicElectrophility and
	 * calcAtomicNucleophility later use that flag as their result flag.
	 */
	private void setCHArA() {
	    for (int i=0;i<MOLATOMS;i++) {
		    araCh[i] = false;
	        araH[i]  = false;             
	        if (chg.isArA(i)) {
                araCh[i] = true;
                aromaticFlag = true;
                for (int k=0;k<chg.cHtab[i].length;k++){
                    int ii=chg.cHtab[i][k];
                    if (chg.getSymbol(ii).equals("H")) {
                        araH[i] = true;
                    }    
                }
	        }
	    }
	}
	
	
	/**
	 * Moves b to just before a when b stands later in order, shifting the entries between them
	 * right by one, and leaves order alone otherwise. Example: [0,1,2,3] with a=1, b=3 gives
	 * [0,3,1,2]. Both values must be present, or a search loop runs past the end.
	 */
	private void changeOrder(int a,int b,int[] order) {
	    
		
		int posOfa=0;
        while(order[posOfa] != a) posOfa++;
        
        int posOfb=0;
        while(order[posOfb] != b) posOfb++;
        	        
	    if ((posOfb-posOfa)>1){
            int c=order[posOfb];
            for (int k=0;(posOfb-k)>posOfa;k++) {
                order[posOfb-k]=order[posOfb-k-1];
            }
            order[posOfa]=c;
        }
		else if(posOfb>posOfa) {
            int c=order[posOfa];
            order[posOfa]=order[posOfb];
            order[posOfb]=c;
        }
	}
	
	/**
	 * An early return on a critical error leaves efilLocEnergy zero-filled.
	 */
	public void calcAtomicElectrophility() {
		efilLocEnergy=new double[MOLATOMS];
		Order=new int[MOLATOMS];
		eOrder=new int[MOLATOMS];
		
		int[] treatedAtoms=new int[MOLATOMS];
		double[] deltaE = new double[MOLATOMS];
		
		setRequiredParameterType(2);

		if (chg.criticalError) return;
		
		setResultFlag(aromaticFlag);

		// treatedAtoms makes sure each island is solved only once, starting from its first
		// delocalisable atom.
		for (int i=0;i<MOLATOMS;i++) {
			if (chg.delocAble[i] == 1 && treatedAtoms[i] == 0) {
				chg.calcHMODelocIsland(i);
				
				int maxDelocLength=chg.maxDelocLength;
					                
				for (int k=0;k<maxDelocLength;k++) treatedAtoms[chg.sAtoms[k]]=1;
				
				double piFull = calcPiEnergy();
				
				for (int k=0;k<maxDelocLength;k++) {
				    int ai  = chg.sAtoms[k];
					if (araCh[ai]) {
						// Only aromatic atoms get a value; the others keep 0.0 and become NaN in
						// setELocEnergy.
						deltaE[ai] = piFull - calcTruncPiEnergy(ai);
					}
				}
				// Resets the electron correction left by the last truncated run, so the next
				// island's full energy is computed without it.
				setElectronCorrection(0);
			}
		}
		setELocEnergy(deltaE);
		setElectrophilicOrder();
	}
	
	
	/**
	 * atomNo must be among the first maxDelocLength entries of chg.sAtoms; otherwise the index is
	 * -1 and the write fails.
	 */
	private double calcTruncPiEnergy(int atomNo) {
		if (chg.criticalError) return Double.NaN;
		int sphereAtomIndex = this.getSphereAtomIndex(atomNo);
		// Removes the atom from the island by marking its slot -1 and shortening the count by one.
		chg.sAtoms[sphereAtomIndex] = -1;
		chg.maxDelocLength--;
		
		this.setHMOVariables(chg.MOLATOMS, 
                this.mol, 
                chg.sAtoms, 
                chg.maxDelocLength, 
                chg.hyperC, 
                chg.carboxy, 
                chg.aza
		        );
		// The returned count is passed as it stands, so UNKNOWN enters the solver as -1.
		this.setElectronCorrection(getElectrofilicAccesElectrons(atomNo));
		calcHMO(this.mol);
		// Restores the slot and the count, so the caller's loop and the next removal see the whole
		// island again.
		chg.sAtoms[sphereAtomIndex] = atomNo;
		chg.maxDelocLength++;
		return getPiEnergy();
	}

	private double calcPiEnergy() {
		if (chg.criticalError) return Double.NaN;
		

		setHMOVariables(chg.MOLATOMS, 
                mol, 
                chg.sAtoms, 
                chg.maxDelocLength, 
                chg.hyperC, 
                chg.carboxy, 
                chg.aza
		        );

		calcHMO(mol);
		
		return getPiEnergy();
	}

	
	private void setEigenParameters() {
	  eigVal = getRealEigenValue();
      eigVec = getEigenVector();
	}
	
	
	private void setELocEnergy(double[] deltaE) {
		for (int i=0;i<MOLATOMS;i++) {
			if (deltaE[i] == 0.0) {
				efilLocEnergy[i]= Double.NaN;
			}else {
				efilLocEnergy[i] = deltaE[i];
            }
		}
	}
	
	public double[] getElecLocEnergy() {
		return efilLocEnergy;
	}
	public int[] getElectrophilicOrder() {
		return eOrder;
	}
	
	
	/**
	 * Electron correction for removing an atom in the electrophilic case, chosen by element,
	 * aromaticity, charge and neighbour count. Example: a non-aromatic N with two neighbours
	 * returns -1, and boron returns 0. Cases not listed fall through to 0.
	 */
	private int getElectrofilicAccesElectrons(int atomNo){
		
		int elecs = 0;
		String symbol = chg.getSymbol(atomNo);
		int charge = chg.atomArray[atomNo].getCharge();
		int valence = 0;

		if (symbol.equals("C")) {
			if (chg.isArA(atomNo)) return UNKNOWN;
			if ((charge == 0) && (chg.cHtab[atomNo].length == 3)) return UNKNOWN;
		}else if (symbol.equals("N")) {
			if (!chg.isArA(atomNo)) {
				// Two carboxy codes give -2; an aromatic nitrogen never reaches this test.
				if (chg.carboxy[atomNo] == 100 || chg.carboxy[atomNo] == 1300) return -2;
				if (chg.cHtab[atomNo].length == 2) return UNKNOWN;
			}else {
			    valence = chg.cHtab[atomNo].length;
				if (valence == 2)  return UNKNOWN;
				if (valence== 3  && charge == 1) return UNKNOWN;
				
			}
		}else if (symbol.equals("O")) {
			if (chg.cHtab[atomNo].length == 1 && charge != -1) return UNKNOWN;
		}else if (symbol.equals("B")) {
			return 0;
		}else if (symbol.equals("S")) {
			if (chg.isArA(atomNo)) return 0;
		}
		return elecs;
	}
	
	
	//NUCLEOPHILLICITY
	
	public void calcAtomicNucleophility() {
		// Same island scheme as calcAtomicElectrophility, but each removed atom uses the
		// nucleophilic electron count.
		nfilLocEnergy=new double[MOLATOMS];
		nOrder=new int[MOLATOMS];
		Order=new int[MOLATOMS];
		int[] treatedAtoms=new int[MOLATOMS];
		double[] deltaE = new double[MOLATOMS];
		
		setRequiredParameterType(2);
		if (chg.criticalError) return;
		
		setResultFlag(aromaticFlag);

		for (int i=0;i<MOLATOMS;i++) {
			if (chg.delocAble[i] == 1 && treatedAtoms[i] == 0) {
				chg.calcHMODelocIsland(i);
				int maxDelocLength=chg.maxDelocLength;
					                
				for (int k=0;k<maxDelocLength;k++) treatedAtoms[chg.sAtoms[k]]=1;
	
				double piFull = calcPiEnergy();
				
				for (int k=0;k<maxDelocLength;k++) {
				    int ai  = chg.sAtoms[k];
					if (araCh[ai]) {
						deltaE[ai] = piFull - calcExtendedPiEnergy(ai);				        
					}
				}
				setElectronCorrection(0);
			}
		}
		setNLocEnergy(deltaE);
		setNucleophilicOrder();
	}
	
	
	/**
	 * Like calcTruncPiEnergy, it needs atomNo in the current island and restores chg's island
	 * state before it returns.
	 */
	private double calcExtendedPiEnergy(int atomNo) {
		if (chg.criticalError) return Double.NaN;
		int sphereAtomIndex = this.getSphereAtomIndex(atomNo);
		chg.sAtoms[sphereAtomIndex] = -1;
		chg.maxDelocLength--;
	    setHMOVariables(chg.MOLATOMS, 
                mol, 
                chg.sAtoms, 
                chg.maxDelocLength, 
                chg.hyperC, 
                chg.carboxy, 
                chg.aza
		        );
		setElectronCorrection(getNuclepholicAccesElectrons(atomNo));
		calcHMO(this.mol);
		chg.sAtoms[sphereAtomIndex] = atomNo;
		chg.maxDelocLength++;
	    return getPiEnergy();
	    
	}
	
	/**
	 * Returns 2 unless a rule gives 3. Example: a neutral non-aromatic N with three neighbours
	 * returns 3; the same atom with charge +1 returns 2.
	 */
	private int getNuclepholicAccesElectrons(int atomNo) {

		int elecs = 2;
		String symbol = chg.getSymbol(atomNo);
		int valence = chg.cHtab[atomNo].length;
		int charge = chg.atomArray[atomNo].getCharge();

		if (symbol.equals("N")) {
			if (!chg.isArA(atomNo)) {
				if ((chg.carboxy[atomNo] == 100) || (chg.carboxy[atomNo] == 1300)) {
					return 3;
				}	
				if ((valence == 3) && (charge != 1)) {
					return 3;
				}	
			}else{
				if ((valence == 3) && (charge != 1)) {
					return 2;	
                }				
                
            }
		}
		else if (symbol.equals("O")) {
			if (chg.isArA(atomNo)){
                return 2;
            }		
			if (valence == 2 && charge != 1) {
                return 3;
            }
		}
		else if (symbol.equals("S")) {
			if (chg.isArA(atomNo)) {
                return 2;
            }		
			if (valence == 2 && charge != 1) {
                return 3;
            }
		}
		return elecs;
	}
	
	private void setNLocEnergy(double[] deltaE) {
		for (int i=0;i<MOLATOMS;i++) {
			if (deltaE[i] == 0.0) {
				nfilLocEnergy[i] = Double.NaN;
			}
			else {
				nfilLocEnergy[i] = deltaE[i];
            }
		}
	}
	
	/**
	 * Same ranking as setElectrophilicOrder, applied to nfilLocEnergy; it has no criticalError
	 * check because its caller has already returned on one.
	 */
	private void setNucleophilicOrder() {
	    for (int i=0;i<MOLATOMS;i++) Order[i]=i;
	    
	    for (int j=0;j<MOLATOMS;j++) {
	        for (int  k=j+1;  k< MOLATOMS;   k++) {
	            if (onlyArACH) {
	                if (!araCh[j] && araCh[k]) {
	                	changeOrder(j,k,Order);
	                }
		            if (araCh[j] && !araCh[k]) {
	                    changeOrder(k,j,Order);
	                }
	                if (araCh[j] && araCh[k]) {
			            if (nfilLocEnergy[k] <= nfilLocEnergy[j]) {
	                        changeOrder(j,k,Order);
	                    }
	                }
	            }else if (nfilLocEnergy[k] <= nfilLocEnergy[j]) {
	                    changeOrder(j,k,Order);
	            }else if (Double.isNaN(nfilLocEnergy[j]) && !Double.isNaN(nfilLocEnergy[k])) {
	                changeOrder(j,k,Order);
	            }	                
	            else if (!Double.isNaN(nfilLocEnergy[j]) && Double.isNaN(nfilLocEnergy[k])) {
	                changeOrder(k,j,Order);
	            }
	        }
	    }
	    // Nucleoph. Order 
        if (onlyArACH) {
	        for (int k=0;k<MOLATOMS;k++) {
	            int a = Order[k];
		        if (!Double.isNaN(nfilLocEnergy[a])) {
		        	if (araCh[a]) nOrder[a] = k;
			        else nOrder[a] = UNKNOWN;
	            }
		        else nOrder[a] = UNKNOWN;
	        }
	        for (int k=0;k<MOLATOMS;k++){
	    	    if (!araCh[k]) nfilLocEnergy[k] = Double.NaN;
	        }
        }  
	    else {
		    for (int k=0;k<MOLATOMS;k++) {
		        int a = Order[k];
		        if (!Double.isNaN(nfilLocEnergy[a])) nOrder[a] = k;
		        else nOrder[a] = UNKNOWN;
		    }
	    }	
	}
	
	public double[] getNucLocEnergy() {
		return nfilLocEnergy;
	}
	
	public int[] getNucleophilicOrder() {
		return nOrder;
	}
	
	//PIENERGY
	
	public void calcHMOPiEnergy() {
		// A critical error returns before any work, leaving piE at its previous value.
		if(chg.criticalError) return;
		setRequiredParameterType(1);
		
		int[] treatedAtoms=new int[MOLATOMS];
		double pie=0.0;
		
		
		for (int k=0;k<MOLATOMS;k++) {
			if (chg.delocAble[k] == 1 && treatedAtoms[k] == 0) {
				chg.calcHMODelocIsland(k);
				int maxDelocLength=chg.maxDelocLength;

				for (int i=0;i<maxDelocLength;i++) treatedAtoms[chg.sAtoms[i]]=1;
				// Island energies add up; atoms that are not delocalisable add nothing.
				pie += calcPiEnergy();
			}
		}
		// A zero sum, for example when there are no islands, is reported as NaN with no result
		// available.
		if (pie == 0.0) {
			pie = Double.NaN;
			setResultFlag(false);
		}else{
			setResultFlag(true);
        }
		piE=pie;
	}
	
	public double getTotalPiEnergy() {
		return piE;
	}

	//CHARGEDENSITY
	
	public void calcHMOChargeDensity() {
		// The arrays are replaced before the critical-error check, so the getters return fresh
		// arrays even when the calculation stops.
		setRequiredParameterType(1);
		int[] treatedAtoms=new int[MOLATOMS];
		double[] pcd=new double[MOLATOMS];
		double[] tcd=new double[MOLATOMS];
		
		this.piChargeDens=new double[MOLATOMS];
		totalChargeDens=new double[MOLATOMS];
		

		if (chg.criticalError) return;
		
		for (int i=0;i<MOLATOMS;i++) {
		    this.piChargeDens[i]  = Double.NaN;
		    totalChargeDens[i] = Double.NaN;	
		}
	
		int coDeloc = 0;
		for (int i=0;i<MOLATOMS;i++) {
		    if (chg.delocAble[i] == 1 && treatedAtoms[i]== 0) {
	            chg.calcHMODelocIsland(i);
			    int maxDelocLength=chg.maxDelocLength;
			    // Single-atom islands are skipped: their atoms keep NaN and do not count toward
			    // coDeloc.
			    if (maxDelocLength > 1) {
        		    for (int k=0;k<maxDelocLength;k++) {
    		            treatedAtoms[chg.sAtoms[k]]=1;
    			        coDeloc++;
        		    }
        	
			    
        		    // Run for its side effect of filling the solver's charge arrays; the returned
        		    // energy is ignored.
        		    calcPiEnergy();

			        // The solver arrays are indexed by atom number, so only this island's atoms
			        // are copied over.
			        pcd=getPiChargeDens();
        		    tcd=getTotalCharge();
        		
        			for(int k=0;k<maxDelocLength;k++) {
			            int a=chg.sAtoms[k];
        			    this.piChargeDens[a]  = pcd[a];
		        	    totalChargeDens[a] = tcd[a];
		            }
        		}
		    }
		}
		if (coDeloc == 0) {
		    setResultFlag(false);
		}else{
		    setResultFlag(true);
		}
	}
	
	public double[] getPiCDens() {
		return this.piChargeDens;
	}
	
	public double[] getTotCDens() {
		return totalChargeDens;
	}
	
	//BONDORDER
	
	private void calcBondOrders() {
		// Each island is solved once, and then every atom in it gets a row of bondOrder and an fv
		// sum.
		setRequiredParameterType(1);
		int[] treatedAtoms=new int[MOLATOMS];
		
		this.bondOrder = new double[MOLATOMS][MOLATOMS];
		this.fv=new double[MOLATOMS];
		
		if (chg.criticalError) return;

		for (int i=0;i<MOLATOMS;i++) {
		    if (chg.delocAble[i] == 1 && treatedAtoms[i]== 0) {
		        
		        chg.calcHMODelocIsland(i);
			    int maxDelocLength=chg.maxDelocLength;
			    
			    for (int k=0;k<maxDelocLength;k++) treatedAtoms[chg.sAtoms[k]]=1;
			    
		        calcPiEnergy();
			    // mapping, homo and the eigenvectors must be read after calcPiEnergy for the same
			    // island and before the next island replaces them.
			    mapping=getMappingVector();
			    homo=getHOMOLevel();
			    setEigenParameters();
			    
		        for (int k=0;k<maxDelocLength;k++){
			        setBondOrder(chg.sAtoms[k]);
	            }
		    }
		}
	}
	
	private void setBondOrder(int atomNo) {

		// ia is the atom's 0-based row in eigVec.
		int ia = mapping[atomNo] - 1;
		for (int k0=0;k0< chg.cHtab[atomNo].length;k0++) {
			
			int ib=chg.cHtab[atomNo][k0];
			// Neighbour entries at or above MOLATOMS are skipped.
			if(ib < MOLATOMS) {
				if(this.getSphereAtomIndex(ib) != -1) {
					int ib1=mapping[ib]-1;
					// Sums 2·c_a·c_b over the homo lowest orbitals, then adds 1. Example:
					// coefficients 0.5 and 0.5 in one occupied orbital give 1 + 0.5 = 1.5.
					for (int k=0;k<homo;k++) {
						bondOrder[atomNo][ib] += 2*eigVec[ia][k]*eigVec[ib1][k];
	                }				
				    bondOrder[atomNo][ib] = 1+bondOrder[atomNo][ib];						
			    }else{
		            // A neighbour outside the island gets 0 here and is counted as 1 in iVal
		            // below.
		            bondOrder[atomNo][ib] = 0.0;
                }
		    }
		}

		// a counts neighbours with a nonzero order; their orders are added to fv.
		int a=0;
		for (int k=0;k<MOLATOMS;k++) {
			if (bondOrder[atomNo][k] != 0.0) {
				fv[atomNo] += bondOrder[atomNo][k];
				a++;			
			}
		}
		// Each neighbour whose order is zero adds exactly 1. Example: orders 1.5 and 1.5 plus one
		// hydrogen neighbour give fv = 3 + 1 = 4.
		int iVal=chg.cHtab[atomNo].length-a;
			
		fv[atomNo] = fv[atomNo]+ iVal;			

		// Prints fv with the 1-based atom number.
		System.out.println(fv[atomNo]+"  "+(atomNo+1));
	}

	//ERRORHANDLING
	
	public boolean getHValenceError() {
		return hValenceError;
	}
	
	//UTILITIES
	private int getSphereAtomIndex(int atomNo) {
		// Searches only the first maxDelocLength slots, so it also returns UNKNOWN while a removed
		// atom's slot holds -1.
		for (int i = 0;  i< chg.maxDelocLength;  i++) if (chg.sAtoms[i] == atomNo) return i;
		return UNKNOWN;
	}
	
}
