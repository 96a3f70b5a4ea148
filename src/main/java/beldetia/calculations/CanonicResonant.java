/*
 * Searches for a canonical resonance form of a molecule that has charged or radical atoms.
 * calcCanonicalResonant has Tautomerization generate resonance variants of the working molecule,
 * and setResonantScore rates each variant on charge and radical sums, functional-group hits,
 * valence violations, and the electronegativity and polarizability of charged atoms.
 * getOptimalIndex and isDarwinistic keep a variant only if it strictly beats the best scores held
 * in the b* fields, and each accepted variant seeds the next round. Call setMolecule, then
 * calcCanonicalResonant, then getCanonicResonant; every calculation overwrites the working state
 * held in the fields.
 */
package beldetia.calculations;

import beldetia.marvin.modules.LonePairCounter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Can caclulate canonical resonant structure for a molecule.
 * It creates tautomers of the parent molecule, when difference 
 * between atoms only resonant positions of the pi electrons.
 * The canonical structure is calculated by a scoring algorithm.
 * During the calculation the different tautomer species are eliminated
 * by their scores.
 *  
 */
public class CanonicResonant {
    /**
     * Working clone of the caller's molecule, replaced by each better variant during the
     * calculation.
     */
    Molecule mol;
    /**
     * The caller's own molecule reference, not a copy. getCanonicResonant returns it or overwrites
     * its contents.
     */
    Molecule molCopy;
    /**
     * Clone of the best variant so far. It stays null when nothing beat the starting scores, and
     * getCanonicResonant treats that as no change.
     */
    Molecule canRes;
    Tautomerization canonicStruc;
    LonePairCounter LPc;
    Charge charge;
    int atomCount;
    /**
     * Best accepted scores. Each starts at the worst value for its direction, upperB where lower
     * wins and 0 where higher wins, so the first scored variant can be accepted.
     */
    int bChargeScore;
    int bRadicalScore;
    int bValenceScore;
    int bFGScore;
    double bPaulingNScore;
    double bPaulingPScore;
    double bPolarNScore;
    double bPolarPScore;
 //------------
    int actChargeScore;
    int actRadicalScore;
    int actValenceScore;
    int actFGScore;
    double actPaulingNScore;
    double actPaulingPScore;
    double actPolarNScore;
    double actPolarPScore;
        
    /**
     * Per-variant score arrays, indexed like the Tautomerization variants and reallocated by
     * setResonantScore each round.
     */
    double[] PaulingNScore;
    double[] PaulingPScore;
    double[] polarNScore;
    double[] polarPScore;
    
    int[] chargeScore;
    int[] radicalScore;
    
    int[] valenceScore;
    int[] fgScore;

    /**
     * Starting value for scores where lower wins; real charge or radical sums stay far below it.
     */
    final int upperB = 10000000;
    /**
     * Marks no chosen index, empty queue slots in setPolSize, and atoms with no carboxy code.
     */
    final int UNKNOWN = -1;


    /**
     * Variant count from the latest createDACouples call. The score arrays are sized by it and
     * scanned up to it.
     */
    int tCount;
    /**
     * When true, getCanonicResonant copies the result into the caller's molecule instead of
     * returning a separate molecule.
     */
    boolean CanonicalParentConserved = true;
    

    /**
     * @param parentOfCanRes whether the result is written back into the parent molecule
     */
    public void setParentOfCanonicalStructureConserved(boolean parentOfCanRes) {
        CanonicalParentConserved = parentOfCanRes;
    }    
    
    /**
     * @return whether the result is written back into the parent molecule
     */
    public boolean isParentOfCanonicalStructureConserved() {
        return CanonicalParentConserved;
    }   

    /**
     * @return cannonical resonant structures
     */
    public Molecule getCanonicResonant() {
        // With no result, the caller's molecule is returned, but dearomatize still changes it in
        // place. Otherwise the caller's molecule is emptied and the result fused into it, so every
        // holder of that reference sees the canonical form.
        if (canRes == null) {
            molCopy.dearomatize();
            return molCopy;
        } else {
            canRes.dearomatize();
            if (CanonicalParentConserved) {
                molCopy.removeAll();
                molCopy.fuse(canRes);
                return molCopy;
            }
            return canRes;
        }
    }
    
    /**
     * You should set mol before Calculation of canonical resonant structure
     * @param mol
     */
    public void setMolecule(Molecule mol) {
        // Keeps the caller's reference for the result and works on a clone, so the calculation
        // leaves the caller's molecule untouched until getCanonicResonant.
        molCopy = mol;
        this.mol = mol.cloneMoleculeWithDocument();
    }


    /**
     * 
     * @return pointer to molecule
     */
    public Molecule getMolecule() {
        return molCopy;
    }
 // ------------------------------------------------------
    private void initCalc(Molecule mol) {
        // Builds a fresh Tautomerization in resonance mode with charge calculation and symmetry
        // filtering, capped at 200 species. It is rebuilt for each new seed, which drops the
        // previous variant list.
        canonicStruc = new Tautomerization();
        canonicStruc.setMolecule(mol);
        canonicStruc.setSymmetryFiltering(true);
        canonicStruc.setResChargeCalc(true);        
        canonicStruc.setResonantCalc(true);        
        canonicStruc.setMaxSpeciesCount(200);       
        charge = new Charge();        
    }    
    
    /**
     * main calculator method
     */
    public void calcCanonicalResonant() {
        // Cleared so that a repeated calculation cannot return an older result.
        canRes = null; // new calc. if it was recalculated
        // Explicit hydrogens are subtracted from the total, and only the first atomCount atoms are
        // checked and scored.
        atomCount = mol.getAtomCount() - mol.getExplicitHcount();
        // If none of those atoms is charged or radical, canRes stays null and the molecule is
        // returned unchanged.
        if (!isCalcable()) {
            return;
        } 

        initCalc(mol);
        tCount = 0;
        bChargeScore = upperB;
        bRadicalScore = upperB;
        bValenceScore = upperB;
        bPaulingNScore = 0.0;
        bPaulingPScore = upperB;
        bPolarNScore = upperB;
        bPolarPScore = 0.0;
        bFGScore = 0;
        boolean continueRes = true;       
        // At most 50 rounds. A strictly better best variant becomes the new mol; otherwise every
        // variant is tried as a seed for one more generation. The loop ends when a round finds
        // nothing better, on a critical error, or when all scores reach zero.
        for (int ii = 0; continueRes && ii < 50; ii++) {
            canonicStruc.createDACouples();
            if (canonicStruc.getCriticalErrorFlag()) {
                return;
            }
            tCount = canonicStruc.getTCount();            
            continueRes = false;
            if (tCount > 1) {
                setResonantScore();
                int icand = getOptimalIndex();
                // Only a strict improvement is accepted, so equal scores cannot keep the loop
                // running.
                if (isDarwinistic(bChargeScore, bRadicalScore, bPaulingNScore, bPaulingPScore, bPolarNScore, bPolarPScore, bValenceScore, bFGScore, icand)) {
                    // improuvement
                    bChargeScore = actChargeScore;
                    bRadicalScore = actRadicalScore;
                    bValenceScore = actValenceScore;                    
                    bPaulingNScore = actPaulingNScore;
                    bPaulingPScore = actPaulingPScore;
                    bPolarNScore = actPolarNScore;
                    bPolarPScore = actPolarPScore;
                    bFGScore = actFGScore;
                    
                    // aromatize(2) is applied before cloning, so canRes and the next seed are
                    // aromatic; getCanonicResonant dearomatizes the result.
                    mol = canonicStruc.getTMolecule(icand);
                    mol.aromatize(2);
                    canRes = mol.cloneMoleculeWithDocument();
                    continueRes = true;
                    // Stops as soon as every best score is zero, without running further rounds.
                    if (isGlobalMin()) {
                        break;
                    }
                    initCalc(mol);
                    
                } else { // resonant isomers & next isomer run
                    // Variants are copied out first because isCandidate calls initCalc, which
                    // replaces canonicStruc and its variant list.
                    Molecule[] tmol = new Molecule[tCount];
                    for (int ti = 0; ti < tmol.length; ti++) {
                        tmol[ti] = canonicStruc.getTMolecule(ti);
                    }
                    boolean contt = false;
                    // Stops at the first seed whose own variants beat the best. By then
                    // isCandidate has already updated mol, canRes and the b* scores.
                    for (int ti = 0; ti < tmol.length && !contt; ti++) {
                        tmol[ti].aromatize(2);
                        // the 'mol' will be overwritten if a better candidate is found
                        contt = isCandidate(tmol[ti]);
                        if (contt) {
                            initCalc(mol);
                            continueRes = true;
                        }
                    }                    
                }
            } // end of if more tautomers   
        }// surely terminated if not any better results founded.. 
    }

    // return true if the all values are 0
    private boolean isGlobalMin() {
        if (bChargeScore == 0 && bRadicalScore == 0 && bFGScore == 0 && bPaulingNScore == 0.0 && bPaulingPScore == 0.0 && bPolarNScore == 0.0 && bPolarPScore == 0.0 && bValenceScore == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Generates and scores the variants of one seed, using the same acceptance rule as the main
     * loop. On success it updates mol, canRes and the best scores and returns true.
     */
    private boolean isCandidate(Molecule ligand) {
        boolean continueRes = false;
        initCalc(ligand);
        canonicStruc.createDACouples();
        tCount = canonicStruc.getTCount();
        if (tCount > 1) {
            setResonantScore();
            int icand = getOptimalIndex();
            if (isDarwinistic(bChargeScore, bRadicalScore, bPaulingNScore, bPaulingPScore, bPolarNScore, bPolarPScore, bValenceScore, bFGScore, icand)) {
                // improuvement
                bChargeScore = actChargeScore;
                bRadicalScore = actRadicalScore;
                bValenceScore = actValenceScore;                
                bPaulingNScore = actPaulingNScore;
                bPaulingPScore = actPaulingPScore;
                bPolarNScore = actPolarNScore;
                bPolarPScore = actPolarPScore;
                bFGScore = actFGScore;
                
                mol = canonicStruc.getTMolecule(icand);
                mol.aromatize(2);
                canRes = mol.cloneMoleculeWithDocument();
                continueRes = true;
            }
        }
        return continueRes;
    }
        
    // returns true, when a new index is better than the current one (compare acts from older as saved bs (best)
    private boolean isDarwinistic(int bc, int br, 
            double bpn, double bpp, double bpon, double bpop, int bv, int bf,  int icand) {

        // Comparison order: charge sum (lower wins), radicals (lower), functional groups (higher),
        // valence violations (lower), then electronegativity of negative atoms (higher) and of
        // positive atoms (lower), then polarizability of negative atoms (lower) and of positive
        // atoms (higher). A later score matters only when all earlier ones tie: a best of charge
        // 2, radicals 1 loses to charge 2, radicals 0 whatever follows. A full tie returns false.
        if (icand == UNKNOWN) {
            return false;
        }
        if (actChargeScore < bc) {
            return true;
        }
        
        if (actChargeScore == bc) {
            if (actRadicalScore < br) {
                return true;
            } else if (actRadicalScore == br) {
                if (actFGScore > bf) {
                    return true;
                } else if (actFGScore == bf) {
                    if (actValenceScore < bv) {
                        return true;
                    } else if (actValenceScore == bv) {
                        if (actPaulingNScore > bpn) {
                            return true;
                        } else if (actPaulingNScore == bpn) {
                            if (actPaulingPScore < bpp) {
                                return true;
                            } else if (actPaulingPScore == bpp) {
                                if (actPolarNScore < bpon) {
                                    return true;
                                } else if (actPolarNScore == bpon) {
                                    if (actPolarPScore > bpop) {
                                        return true;
                                    }
                                }
                            }
                        }                        
                    }
                }
            }
        }
        
        
        return false;
    }        
    
  
    
    private boolean isCalcable() {
        // Returns true as soon as any of the first atomCount atoms is charged or carries radicals.
        for (int ii=0; ii < atomCount; ii++) {
            MolAtom atom = mol.getAtom(ii);
            int charge = atom.getCharge();
            if (charge != 0) {
                return true;
            }
            int radical = atom.getRadicalCount();
            if (radical != 0) {
                return true;
            }
        }
        return false;
    }

    // index of the best scored tautomer, or UNKNOWN
    private int getOptimalIndex() {
        // Starts from the same worst values as the b* fields. The first variant's charge sum is
        // below upperB, so best is set whenever tCount is positive; on ties the earlier index is
        // kept.
        actChargeScore = upperB;
        actRadicalScore = upperB;
        actValenceScore = upperB;
        actPaulingNScore = 0.0;
        actPaulingPScore = upperB;
        actPolarNScore = upperB;
        actPolarPScore = 0.0;
        actFGScore = 0;
        int best = -1;
        for (int tIndex = 0; tIndex < tCount; tIndex++) {           
            // Uses the same order as isDarwinistic. A win at one level copies only that level and
            // the ones after it, since the earlier levels are already equal.
            if (chargeScore[tIndex] < actChargeScore) {
                actChargeScore = chargeScore[tIndex];
                actRadicalScore = radicalScore[tIndex];
                actFGScore = fgScore[tIndex];
                actValenceScore = valenceScore[tIndex];
                actPaulingNScore = PaulingNScore[tIndex];
                actPaulingPScore = PaulingPScore[tIndex];
                actPolarNScore = polarNScore[tIndex];
                actPolarPScore = polarPScore[tIndex];
                best = tIndex;
            } else if (chargeScore[tIndex] == actChargeScore) {
                
             if (radicalScore[tIndex] < actRadicalScore) {
                actRadicalScore = radicalScore[tIndex];
                actFGScore = fgScore[tIndex];
                actValenceScore = valenceScore[tIndex];
                actPaulingNScore = PaulingNScore[tIndex];
                actPaulingPScore = PaulingPScore[tIndex];
                actPolarNScore = polarNScore[tIndex];
                actPolarPScore = polarPScore[tIndex];                
                best = tIndex;
             } else if (radicalScore[tIndex] == actRadicalScore) {
                 if (fgScore[tIndex] > actFGScore) {
                     actFGScore = fgScore[tIndex];
                     actValenceScore = valenceScore[tIndex];
                     actPaulingNScore = PaulingNScore[tIndex];
                     actPaulingPScore = PaulingPScore[tIndex];
                     actPolarNScore = polarNScore[tIndex];
                     actPolarPScore = polarPScore[tIndex];
                     best = tIndex;
                 } else if (fgScore[tIndex] == actFGScore) {
                     if (valenceScore[tIndex] < actValenceScore) {
                         actValenceScore = valenceScore[tIndex];
                         actPaulingNScore = PaulingNScore[tIndex];
                         actPaulingPScore = PaulingPScore[tIndex];
                         actPolarNScore = polarNScore[tIndex];
                         actPolarPScore = polarPScore[tIndex];
                         best = tIndex;                         
                     } else if (valenceScore[tIndex] == actValenceScore) {                         
                         if (PaulingNScore[tIndex] > actPaulingNScore) {
                             actPaulingNScore = PaulingNScore[tIndex];
                             actPaulingPScore = PaulingPScore[tIndex];
                             actPolarNScore = polarNScore[tIndex];
                             actPolarPScore = polarPScore[tIndex];
                             best = tIndex;
                         } else if (PaulingNScore[tIndex] == actPaulingNScore) {
                             if (PaulingPScore[tIndex] < actPaulingPScore) {
                                 actPaulingPScore = PaulingPScore[tIndex];
                                 actPolarNScore = polarNScore[tIndex];
                                 actPolarPScore = polarPScore[tIndex];
                                 best = tIndex;
                             } else if (PaulingPScore[tIndex] == actPaulingPScore) {                            
                                 if (polarNScore[tIndex] < actPolarNScore) {
                                     actPolarNScore = polarNScore[tIndex];
                                     actPolarPScore = polarPScore[tIndex];
                                     best = tIndex;

                                 } else if (polarNScore[tIndex] == actPolarNScore) {
                                     if (polarPScore[tIndex] > actPolarPScore) {
                                         actPolarPScore = polarPScore[tIndex];                                     
                                         best = tIndex;
                                     }
                                 }
                             }
                         }
                     }
                 }
             }
            } // charge scores        
        } // tIndex
        return best;
    }
  
    
   private void setResonantScore() {
       // New arrays each round start at zero, so the sums below count only this round's variants.
       PaulingNScore = new double[tCount];
       PaulingPScore = new double[tCount];           
       chargeScore = new int[tCount];
       radicalScore = new int[tCount];  
       valenceScore = new int[tCount];        
       polarNScore = new double[tCount];
       polarPScore = new double[tCount];    
       fgScore = new int[tCount];
       for (int tIndex = 0; tIndex < tCount; tIndex++) {
           Molecule tmol = canonicStruc.getTMolecule(tIndex);
           // setPolSize and setFGScore read cHtab, carboxy and groupProperty from charge, so
           // calcCharges must run on this variant before they are called.
           charge.setMolecule(tmol);
           charge.calcCharges();

           for (int i=0; i < atomCount; i++) {
               MolAtom atom = tmol.getAtom(i);
               int scharge = atom.getCharge();
               // Absolute charges are summed, so one +1 atom and one -1 atom give 2, not 0.
               chargeScore[tIndex] += scharge < 0 ? -scharge : scharge;
               
               
               radicalScore[tIndex] += atom.getRadicalCount();                
               if (scharge != 0) {
                  // Only charged atoms add electronegativity and polarizability, to the negative
                  // or positive sums by the sign of the charge, with neighbour weights falling by
                  // a factor of 0.75 per bond level.
                  int electroneg = MolAtom.electronegOf(atom.getAtno());                  
                   if (scharge < 0) {
                       PaulingNScore[tIndex] += (double)electroneg;
                       // plus polarizability too
                       polarNScore[tIndex] += setPolSize(i, atomCount, 0.75d);
                   } else if (scharge > 0) {
                       PaulingPScore[tIndex] += (double)electroneg;
                       polarPScore[tIndex] += setPolSize(i, atomCount, 0.75d);
                   }
               }
               
               // functional groups
               setFGScore(i, tIndex);
           } // i loop
             // violation of valence rule
           setOpenValenceCount(tmol, tIndex);
       } //tIndex loop
   }
   

    
   // relative polarizability of the given atom, from its neighbourhood
   // weighted by 'co' to the power of the distance
   private double setPolSize(int n, int atomCount, double co) {
       // Breadth-first walk from atom n over charge.cHtab. list is the queue, deep holds each
       // atom's distance from n (0 for n and for unvisited atoms), and pointer and endpoint are
       // the queue's head and tail.
       int maxdepth = atomCount;
       boolean goon  = true;
       int act = n;
       int level = 1;
       
       int pointer = 0;
       int endpoint = 0;
       // number of terminal (hydrogen) neighbours
       int record = 0;
       // containes the level of tree structure
       int deep[] = new int[atomCount];
       // containes the list of sequence to 'act'
       // with next at deep+1
       int list[] = new int[atomCount];
       for (int i = 0; i < atomCount; i++) {
           list[i] = UNKNOWN;
       }
       double termCharge = 0.0;
       while (level < maxdepth + 1 & goon) {
           int cTableLength = -1;
           
           if (act != UNKNOWN) {     
                cTableLength = charge.cHtab[act].length;
                for (int i = 0; i < cTableLength; i++) {
                    int ii = charge.cHtab[act][i];
                    // Neighbour indices at or beyond atomCount are not walked. They are counted as
                    // terminal neighbours, each adding 0.314 times co to the power level-1 to
                    // termCharge.
                    if (ii < atomCount) {
                        // deep 0 means unvisited; n is excluded by index because its own deep
                        // stays 0.
                        if (deep[ii] == 0 && ii != n) {
                            deep[ii] = level;
                            list[endpoint] = ii;
                            endpoint++;
                            
                        } 
                    } else{
                        record++;
                         double multiply = Math.pow(co, level-1);
                         termCharge += 0.314 * multiply;
                    }
                } 
           }
           
           // An empty queue slot ends the walk, and reaching atomCount stops it before list is
           // read past its end.
           if (list[pointer] != UNKNOWN) {
               act = list[pointer];
               level = deep[act]+1;
               goon = true;
           } else {
               goon = false;
           }
           pointer++;
           if (pointer == atomCount) {
               goon = false;
           }
       }
   
       double allPol = 0.0;
       double[] pol;
       double radicalScore = 0.0;
       double zero[] = {0.0, 0.0, 0.0};
       // Each visited atom's pol[0] is weighted by co to the power level-1: with co 0.75 the
       // weights are 1, 0.75 and 0.5625 for levels 1, 2 and 3. The pol[1] values are summed
       // without weights.
       for (int i = 0; i < endpoint; i++) {
           int act2 = list[i];
           int lev = deep[act2];
           pol = charge.getAtomPol_CanTaur(act2);
           double multiply = Math.pow(co, lev-1);
           allPol += multiply * pol[0];
           radicalScore += pol[1];
       }
           // Result is 4 times the square of (weighted sum plus terminal term), divided by the
           // pol[1] sum plus the terminal count.
           return ( 4.0 * Math.pow(allPol+termCharge, 2.0) )/(radicalScore + record);
   }
 
   
    // For the ancapped unsaturations or anihilated radical electrons
    private void setOpenValenceCount(Molecule tmol, int tIndex ) {
        
        // Per-atom electron counts come from a LonePairCounter run on this variant.
        LPc = new LonePairCounter(); 
        LPc.callback("nothing", tmol);    
        int[] EC = LPc.getAllEC();
        
        for (int ai=0; ai < atomCount; ai++) {
            MolAtom atom = tmol.getAtom(ai);
            int atno = atom.getAtno();
            int gn = canonicStruc.getGroupNumber(atno);
            int charge = atom.getCharge();
            // Only charged atoms with a nonzero group number can add a violation.
            if (gn == 0 || charge == 0) {
                continue;
            }
            // For atomic number up to 10, any count other than 8 adds one. Heavier atoms add one
            // for an odd count up to 12 (group above 5) or up to 10 (group 5 or less). Above those
            // limits, groups above 5 add nothing, while groups 5 or less always add one. E.g. a
            // charged atom of atomic number up to 10 with count 6 adds 1.
            if (atno <= 10) { // octet rule, H exception
                if (EC[ai] != 8) {
                    valenceScore[tIndex]++;
                }
            } else {
                if (gn > 5) {
                    if (EC[ai] <= 12) { 
                        if (canonicStruc.isOddNumber(EC[ai])) {
                            // open valence shell
                            valenceScore[tIndex]++;
                        }
                    } else {
                        // extended valence
                    }
                } else { // gn <= 5
                    if (EC[ai] <= 10) {
                        if (canonicStruc.isOddNumber(EC[ai])) {
                            // open valence shell
                            valenceScore[tIndex]++;
                        }
                    } else {
                    // extended valence
                        valenceScore[tIndex]++;
                    }
                }
            }
        }
    }
    
    
    // called only once at a tautomer
    private void setFGScore(int act, int tIndex) {
        // Adds flg, which is 1, at most once per atom, because each matching code combination
        // returns right away. An atom whose carboxy code is UNKNOWN scores nothing.
        int flg = 1;
        if (charge.carboxy[act] == UNKNOWN) {
            return;
        }
        int carboxy = charge.carboxy[act];
        int gProp = charge.groupProperty[act];
        
        if (carboxy == 2 || carboxy == 100 || carboxy == 1300) {        
            fgScore[tIndex] += flg; 
            return;
        }
        
        // Carboxy 300 always returns here, so with group property 600 or 800 the later
        // group-property rules never apply.
        if (carboxy == 300) {
            if (gProp != 600 && gProp != 800) {
                fgScore[tIndex] += flg;
            }
            return;
        }
        
        if (carboxy == 1000 || carboxy == 400 || carboxy == 800) { 
            fgScore[tIndex] += flg;
            return;
        }
        
        if (carboxy == 200 && gProp == 409) {
            fgScore[tIndex] += flg;
            return;
        }
        
        if (carboxy == 500 && gProp == 409) {
            fgScore[tIndex] += flg;
            return;
        }
        
        if (gProp == 700) {
            fgScore[tIndex] += flg;
            return;
        }
        
        // Carboxy 1 with group property 1100 is not counted here and falls through to the
        // remaining checks.
        if (carboxy == 1 && gProp != 1100) {
            fgScore[tIndex] += flg;
            return;
        }
        
        if (gProp == 422) {
            fgScore[tIndex] += flg;
            return;
        }
        
        if (carboxy == 1600) {
            fgScore[tIndex] += flg;
            return;
        }
        
        if (carboxy == 1500) {
            fgScore[tIndex] += flg;
        }
    }
}
