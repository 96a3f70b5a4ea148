/*
 * Holds a table of ring-system queries, each parsed from a CXSMILES string whose atom labels carry
 * the ring locants, and keeps that table sorted by ring-based comparisons. Each Structure is built
 * with the outer instance's importer while the array initializer runs, and the Dictionary
 * constructor then reorders the array with dictionaryOrder. Entries with a fixed name return it
 * directly. Entries built from an atom-list query pick a name from the element found in a target
 * molecule, reading an index array as the target atom for each query atom position. Static helpers
 * also compare two molecules by their hetero atoms, using the label strings as locants.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.marvin.modules.CxsmilesImport;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class Dictionary {
    /**
     * Must stay declared above structures. Field initializers run in textual order and every
     * Structure constructor reads this importer, so moving it below the array would leave it null
     * and make construction throw a NullPointerException.
     */
    private CxsmilesImport smiImporter = new CxsmilesImport();

    /**
     * The label block between the dollar signs gives one locant per atom, in the order the atoms
     * appear in the SMILES; in naphthalene, for example, the first atom gets 7 and the fourth gets
     * 4a. A third argument of false turns off ignoreBondType, and notSaturated() sets its flag on
     * the returned entry. The constructor re-sorts this array, so the order written here matters
     * only among entries the comparator ties.
     */
    Structure[] structures = {
        new Structure("benzene", "c1ccccc1", false),
        new Structure("pyridazine", "n1ncccc1 |$1;2;3;4;5;6$|").notSaturated(),
        new Structure("pyrimidine", "n1cnccc1 |$1;2;3;4;5;6$|").notSaturated(),
        new Structure("imidazolidine", "N1CNCC1 |$1;2;3;4;5$|", false),
        new Structure("imidazole", "n1cncc1 |$1;2;3;4;5$|"),	// unsaturated
        new Structure("piperazine", "C1CNCCN1 |$3;2;1;6;5;4$|", false),
        new Structure("pyrazine", "c1cnccn1 |$3;2;1;6;5;4$|"),	// unsaturated
        new Structure("pyrazolidine", "N1NCCC1 |$1;2;3;4;5$|", false),
        new Structure("pyrazole", "n1nccc1 |$1;2;3;4;5$|"), // unsaturated
        new Structure("morpholine", "O1CCNCC1 |$1;2;3;4;5;6$|", false),
        new Structure("thiomorpholine", "S1CCNCC1 |$1;2;3;4;5;6$|", false),
        new Structure("selenomorpholine", "[Se]1CCNCC1 |$1;2;3;4;5;6$|", false),
        new Structure("telluromorpholine", "[Te]1CCNCC1 |$1;2;3;4;5;6$|", false),

        new Structure("adamantane", "C1C2CC3CC1CC(C2)C3 |$9;5;4;3;2;1;8;7;6;10$|"),
        
        // polycyclic fused aromatic ring systems             
        new Structure("ovalene", "c1cc2ccc3cc4ccc5ccc6ccc7cc8ccc1c9c2c3c%10c4c5c6c7c%10c89 |$11;10;9a;9;8;7a;7;6a;6;5;4a;4;3;2a;2;1;14a;14;13a;13;12;11a;11a^1;9a^1;7a^1;6a^2;6a^1;4a^1;2a^1;14a^1;13a^2;13a^1$|"),
        new Structure("pyranthrene", "c1ccc2c(c1)cc3ccc4cc5c6ccccc6cc7ccc8cc2c3c4c8c57 |$10;11;12;12a;8a;9;8;7a;7;6;5a;5;4b;4a;4;3;2;1;16a;16;15a;15;14;13a;13;12b;7a^1;5a^1;13a^1;4b^1$|"),
        new Structure("coronene", "c1cc2ccc3ccc4ccc5ccc6ccc1c7c2c3c4c5c67 |$12;11;10a;10;9;8a;8;7;6a;6;5;4a;4;3;2a;2;1;12a;12a^1;10a^1;8a^1;6a^1;4a^1;2a^1$|"),        
        new Structure("rubicene", "c1ccc2c(c1)c3cccc4c5c6ccccc6c7cccc(c2c34)c57 |$12;13;14;14a;10b;11;10a;10;9;8;7c;7b;7a;7;6;5;4;3b;3a;3;2;1;14c;14b;7c^1;3a^1$|"),

        new Structure("perylene", "c1cc2cccc3c4cccc5cccc(c(c1)c23)c45 |$5;4;3a;3;2;1;12b;12a;12;11;10;9a;9;8;7;6b;6a;6;3a^1;6b^1$|"),
        new Structure("picene", "c1ccc2c(c1)ccc3c2ccc4c5ccccc5ccc34 |$10;11;12;12a;8a;9;8;7;6b;12b;13;14;14a;14b;1;2;3;4;4a;5;6;6a$|"),
        new Structure("pleiadene", "c1ccc2cc3cccc4cccc(cc2c1)c34 |$10;9;8;7a;7;6a;6;5;4;3a;3;2;1;12a;12;11a;11;3a^1$|"),
        new Structure("chrysene", "c1ccc2c(c1)ccc3c4ccccc4ccc23 |$8;9;10;10a;6a;7;6;5;4b;4a;4;3;2;1;12a;12;11;10b$|"),
        new Structure("pyrene", "c1cc2ccc3cccc4ccc(c1)c2c34 |$2;1;10a;10;9;8a;8;7;6;5a;5;4;3a;3;3a^1;5a^1$|"),
        new Structure("fluoranthene", "c1ccc2c(c1)c3cccc4cccc2c34 |$8;9;10;10a;6b;7;6a;6;5;4;3a;3;2;1;10b;3a^1$|"),
        new Structure("anthracene", "c1ccc2cc3ccccc3cc2c1 |$7;6;5;10a;10;4a;4;3;2;1;9a;9;8a;8$|"),
        new Structure("phenanthrene", "c1ccc2c(c1)ccc3ccccc23 |$7;6;5;4b;8a;8;9;10;10a;1;2;3;4;4a$|"),
        new Structure("phenalene", "c1ccc2cccc3cccc1c23 |$1;2;3;3a;4;5;6;6a;7;8;9;9a;3a^1$|"),
        new Structure("fluorene", "c1c2ccccc2c3ccccc13 |$9;8a;8;7;6;5;4b;4a;4;3;2;1;9a$|"),
        
        new Structure("s-indacene", "c1cc2cc3cccc3cc2c1 |$2;3;3a;4;4a;5;6;7;7a;8;8a;1$|"),
        new Structure("as-indacene", "c1cc2ccc3cccc3c2c1 |$2;3;3a;4;5;5a;6;7;8;8a;8b;1$|"),
        new Structure("azulene", "c1cc2cccccc2c1 |$2;1;8a;8;7;6;5;4;3a;3$|"),            
        new Structure("naphthalene", "c1ccc2ccccc2c1 |$7;6;5;4a;4;3;2;1;8a;8$|"),
        new Structure("indene", "c1cc2ccccc2c1 |$2;3;3a;4;5;6;7;7a;1$|"), 
        new Structure("acenaphthylene", "c1cc2cccc3cccc1c23 |$1;2;2a;3;4;5;5a;6;7;8;8a;$|"),
    
        new Structure("aceanthrylene", "c1cc2c3c1cccc3cc4ccccc24 |$2;1;10b;2a^1;2a;3;4;5;5a;6;6a;7;8;9;10;10a$|"),
        new Structure("acephenanthrylene", "c1cc2cc3ccccc3c4cccc1c24 |$4;5;5a;6;6a;7;8;9;10;10a;10b;1;2;3;3a;3a^1$|"),
        new Structure("1=7-phenantroline", "c1cnc2c(c1)ccc3ncccc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
        new Structure("1=8-phenantroline", "c1cnc2c(c1)ccc3cnccc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"), // 1,8-phenanthroline
        new Structure("1=9-phenantroline", "c1cnc2c(c1)ccc3ccncc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
        new Structure("1=10-phenantroline", "c1cnc2c(c1)ccc3cccnc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
        new Structure("2=7-phenantroline", "c1cnc2ccc3ccncc3c2c1 |$9;8;7;6a;6;5;4a;4;3;2;1;10b;10a;10$|"),
        new Structure("2=8-phenantroline", "c1cc2ccc3cnccc3c2cn1 |$3;4;4a;5;6;6a;7;8;9;10;10a;10b;1;2$|"), // 2,8-phenanthroline
        new Structure("2=9-phenantroline", "c1cc2ccc3ccncc3c2cn1 |$3;4;4a;5;6;6a;7;8;9;10;10a;10b;1;2$|"),
        new Structure("3=7-phenantroline", "c1cnc2ccc3cnccc3c2c1 |$9;8;7;6a;6;5;4a;4;3;2;1;10b;10a;10$|"),
        new Structure("3=8-phenantroline", "c1cc2c(ccc3cnccC23)cn1 |$2;1;10b;4a;5;6;6a;7;8;9;10;10a;4;3$|"),
        new Structure("4=7-phenantroline", "c1cnc2ccc3ncccc3c2c1 |$2;3;4;4a;5;6;6a;7;8;9;10;10a;10b;1$|"), // 4,7-phenanthroline
        
        new Structure("perimidine", "c1cc2cccc3ncnc(c1)c23 |$5;6;6a;7;8;9;9a;1;2;3;3a;4;3a^1$|"),
        new Structure("c1ccc2[n,as,p]c3ccccc3cc2c1 |$2;3;4;4a;10;10a;5;6;7;8;8a;9;9a;1$|") {
                // Atom index 4 of this query is the [n,as,p] list atom, labelled 10, so code[4]
                // gives the target atom whose element picks the name. An atomic number outside the
                // switch throws an Error rather than returning null.
                String getName(Molecule m, int[] code) {
                    switch(m.getAtom(code[4]).getAtno()) {
                        case 7: return "acridine";
                        case 15: return "acridophosphine";
                        case 33: return "acridarsine";
                        default: throw new Error("Unhandled case");
                    }
                }
            },

        new Structure("c1ccc2c(c1)c[n,as,p]c3ccccc23 |$8;9;10;10a;6a;7;6;5;4a;4;3;2;1;10b$|") {
                // Index 7, the eighth SMILES atom, is the list atom, labelled 5; its element in
                // the target picks one of three names.
                String getName(Molecule m, int[] code) {
                    switch(m.getAtom(code[7]).getAtno()) {
                        case 7: return "phenanthridine";
                        case 15: return "phosphanthridine";
                        case 33: return "arsanthridine";
                        default: throw new Error("Unhandled case");
                    }
                }
            },

        new Structure("carbazole", "c1ccc2c(c1)nc3ccccc23 |$2;3;4;4a;9a;1;9;8a;8;7;6;5;4b$|"),
        new Structure("pteridine", "c1cnc2ncncc2n1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure("cinnoline", "c1ccc2nnccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure("quinazoline", "c1ccc2ncncc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"), // 1,3-benzodiazine
        new Structure("quinoxaline", "c1ccc2nccnc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
        new Structure("1,5-naphthyridine", "c1cnc2cccnc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure("1,6-naphthyridine", "c1cnc2ccncc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure("1,7-naphthyridine", "c1cnc2cnccc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure("1,8-naphthyridine", "c1cnc2ncccc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
        new Structure("2,6-naphthyridine", "c1cc2cnccc2cn1 |$3;4;4a;5;6;7;8;8a;1;2$|"),
        new Structure("2,7-naphthyridine", "c1cc2ccncc2cn1 |$3;4;4a;5;6;7;8;8a;1;2$|"),
        new Structure("phthalazine", "c1ccc2cnncc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"), // 2,3-benzodiazine
        new Structure("c1ccc2[n,as,p]cccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|") {
                // Index 4 is the list atom, labelled 1, so the hetero atom sits at locant 1 for
                // all three names.
                String getName(Molecule m, int[] code) {
                    switch(m.getAtom(code[4]).getAtno()) {
                        case 7: return "quinoline";
                        case 15: return "phosphinoline";
                        case 33: return "arsinoline";
                        default: throw new Error("Unhandled case");
                    }
                }
            },

        new Structure("c1ccc2c[n,as,p]ccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|") {
                // Index 5 is the list atom, labelled 2, one position further round the ring than
                // in the quinoline entry above.
                String getName(Molecule m, int[] code) {
                    switch(m.getAtom(code[5]).getAtno()) {
                        case 7: return "isoquinoline";
                        case 15: return "isophosphinoline";
                        case 33: return "isoarsinoline";
                        default: throw new Error("Unhandled case");
                    }
                }
            },

        new Structure("c1cc[n,as,p]2ccccc2c1 |$2;3;4;5;6;7;8;9;9a;1$|") {
                // Index 3 is the list atom, labelled 5, where it is also a ring-fusion atom. The
                // atomic number is kept in a local so the Error message can name the element
                // through PeriodicSystem.getName.
                String getName(Molecule m, int[] code) {
                    int atno = m.getAtom(code[3]).getAtno();
                    switch(atno) {
                        case 7: return "quinolizine";
                        case 15: return "phosphinolizine";
                        case 33: return "arsinolizine";
                        default: throw new Error("Unhandled case: " + PeriodicSystem.getName(atno));
                    }
                }
            },        

        new Structure("purine", "c1nc2cncnc2n1 |$8;7;5;6;1;2;3;4;9$|"),
        new Structure("indazole", "n1ncc2ccccc12 |$1;2;3;3a;4;5;6;7;7a$|"),
        
        new Structure("c1cc2ccccc2[n,as,p]1 |$2;3;3a;4;5;6;7;7a;1$|") {
                // Index 8, the last SMILES atom, is the list atom, labelled 1.
                String getName(Molecule m, int[] code) {
                    switch(m.getAtom(code[8]).getAtno()) {
                        case 7: return "indole";
                        case 15: return "phosphindole";
                        case 33: return "arsindole";
                        default: throw new Error("Unhandled case");
                    }
                }
            },

        new Structure("c1[n,as,p]cc2ccccc12 |$3;2;1;7a;7;6;5;4;3a$|") {
                // Index 1 is the list atom, labelled 2.
                String getName(Molecule m, int[] code) {
                    switch(m.getAtom(code[1]).getAtno()) {
                        case 7: return "isoindole";
                        case 15: return "isophosphindole";
                        case 33: return "isoarsindole";
                        default: throw new Error("Unhandled case");
                    }
                }
            },

        new Structure("c1cc2cccc[n,as,p]2c1 |$2;1;8a;8;7;6;5;4;3$|") {
                // Index 7 is the list atom, labelled 4, where it is shared by both rings.
                String getName(Molecule m, int[] code) {
                    switch(m.getAtom(code[7]).getAtno()) {
                        case 7: return "indolizine";
                        case 15: return "phosphindolizine";
                        case 33: return "arsindolizine";
                        default: throw new Error("Unhandled case");
                    }
                }
            },        

        new Structure("pyrrolizine", "c1cc2cccn2c1 |$2;1;7a;7;6;5;4;3$|"),
        
        
        // three condensed rings
        new Structure("xanthene", "c1ccc2oc3ccccc3cc2c1 |$2;3;4;4a;10;10a;5;6;7;8;8a;9;9a;1$|"),
        new Structure("thioxanthene", "c1c2ccccc2sc3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),

        new Structure("selenoxanthene", "c1c2ccccc2[Se]c3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
        new Structure("telluroxanthene", "c1c2ccccc2[Te]c3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
        new Structure("C1[O,S,Se,Te]c2ccccc2CC1 |$2;1;8a;8;7;6;5;4a;4;3$|") {
                // a, b and c are query atoms 0, 9 and 8, labelled 2, 3 and 4. getEdgeTo gives the
                // target bonds 2–3 and 3–4, which are used without a null check. When both have
                // type 1, the method returns null instead of a name. Otherwise the hetero atom at
                // index 1, locant 1, picks the prefix, for example sulfur (16) gives thiochromene.
                String getName(Molecule m, int[] code) {
                    MolAtom a = m.getAtom(code[0]);
                    MolAtom b = m.getAtom(code[9]);
                    MolAtom c = m.getAtom(code[8]);
                    MolBond ab = a.getEdgeTo(b);
                    MolBond bc = b.getEdgeTo(c);
                    if(ab.getType() == 1 && bc.getType() == 1) {
                        // the given resonance form does not match
                        return null;
                    }
                    
                    switch(m.getAtom(code[1]).getAtno()) {
                        case 8: return "chromene";
                        case 16: return "thiochromene";
                        case 34: return "selenochromene";
                        case 52: return "tellurochromene";
                        default: throw new Error("Unhandled case");
                    }
                }
            },
        
        new Structure("C1[O,S,Se,Te]C=Cc2ccccc12 |$1;2;3;4;4a;5;6;7;8;8a$|") {
                // Here a, b and c are query atoms 2, 3 and 4, labelled 3, 4 and 4a, so the tested
                // bonds are 3–4 and 4–4a. The null return and the element switch on index 1
                // (locant 2) follow the chromene entry above.
                String getName(Molecule m, int[] code) {
                    MolAtom a = m.getAtom(code[2]);
                    MolAtom b = m.getAtom(code[3]);
                    MolAtom c = m.getAtom(code[4]);
                    MolBond ab = a.getEdgeTo(b);
                    MolBond bc = b.getEdgeTo(c);
                    if(ab.getType() == 1 && bc.getType() == 1) {
                        // the given resonance form does not match
                        return null;
                    }
                    
                    switch(m.getAtom(code[1]).getAtno()) {
                        case 8: return "isochromene";
                        case 16: return "isothiochromene";
                        case 34: return "isoselenochromene";
                        case 52: return "isotellurochromene";   
                        default: throw new Error("Unhandled case");
                    }
                }
            },
        new Structure("c1ccc2[N,O,S,Se,Te,P,As,Si,B]c3ccccc3[N,O,S,Se,Te,P,As,Si,B]c2c1 |$2;3;4;4a;5;5a;6;7;8;9;9a;10;10a;1$|") {
                // The list atoms sit at indices 4 and 11, labelled 5 and 10. When their elements
                // differ, the method returns null, so mixed pairs get no name from this entry.
                // With the same element at both, the atomic number picks one of nine names, for
                // example 16 gives thianthrene and 7 gives phenazine.
                String getName(Molecule m, int[] code) {
                    int atno = m.getAtom(code[4]).getAtno();
                    
                    if(atno != m.getAtom(code[11]).getAtno()) return null; // does not match
                    switch(atno) {
                        case 5: return "boranthrene";
                        case 7: return "phenazine";
                        case 8: return "oxanthrene";
                        case 14: return "silanthrene";
                        case 15: return "phosphanthrene";
                        case 16: return "thianthrene";
                        case 33: return "arsanthrene";
                        case 34: return "selenanthrene";
                        case 52: return "telluranthrene";
                        default: throw new Error("Unhandled case");
                    }
                }
            },
        
        new Structure("n1c2ccccc2[O,S,Se,Te]c3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|") {
                // Index 7 is the chalcogen list atom, labelled 5. The query fixes nitrogen at
                // index 0, labelled 10.
                String getName(Molecule m, int[] code) {
                    switch(m.getAtom(code[7]).getAtno()) {
                        case 8: return "phenoxazine";
                        case 16: return "phenothiazine";
                        case 34: return "phenoselenazine";
                        case 52: return "phenotellurazine";
                        default: throw new Error("Unhandled case");
                    }
                }
            },
        new Structure("n1c2ccccc2[P,As]c3ccccc13 |$5;4a;4;3;2;1;10a;10;9a;9;8;7;6;5a$|") {
                // Index 7 is the list atom, labelled 10 in this entry's own numbering, with the
                // nitrogen at index 0 labelled 5.
                String getName(Molecule m, int[] code) {
                    switch(m.getAtom(code[7]).getAtno()) {
                        case 15: return "phenophosphazinine";
                        case 33: return "phenarsazinine";
                        default: throw new Error("Unhandled case");
                    }
                }
            },

        new Structure("[S,Se,Te,P,As,Sb]1~c2ccccc2Oc3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|") {
                // The list atom comes first in the SMILES, index 0, labelled 10. The query fixes
                // oxygen at index 7, labelled 5.
                String getName(Molecule m, int[] code) {
                    switch(m.getAtom(code[0]).getAtno()) {
                        case 15: return "phenoxaphosphinine";
                        case 16: return "phenoxathiine";
                        case 33: return "phenoxarsinine";
                        case 34: return "phenoxaselenine";
                        case 51: return "phenoxastibinine";
                        case 52: return "phenoxatellurine";
                        default: throw new Error("Unhandled case");
                    }
                }
            },
        new Structure("phenothiarsinine", "[As]1~c2ccccc2Sc3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|"),
        new Structure("phenomercurazine", "c1ccc2[hg]c3ccccc3nc2c1 |$3;2;1;10a;10;9a;9;8;7;6;5a;5;4a;4$|"),

        // cage structures
        new Structure("adamantane", "C1C2CC3CC1CC(C2)C3 |$2;3;4;5;9;1;8;7;10;6$|"),
    
        new Structure("cubane", "C12C3C4C1C5C2C3C45 |$1;2;3;4;7;6;5;8$|"),
        
        new Structure("prismane", "C12C3C1C4C2C34 |$1;2;6;5;4;3$|")
    };

    /**
     * Sorts on every construction, so each instance holds its own sorted copy of the literal.
     * Arrays.sort on an object array is stable, so entries the comparator ties keep their
     * array-literal order. The raw Comparator casts both arguments to Structure and orders them by
     * their parsed queries.
     */
    public Dictionary() {
        Arrays.sort(structures, new Comparator() {
                public int compare(Object o1, Object o2) {
                    Structure s1 = (Structure)o1;
                    Structure s2 = (Structure)o2;
                    return dictionaryOrder(s1.query, s2.query);
                }
            });
    }

    /**
     * Returns the sorted internal array itself, so any write by a caller changes this instance's
     * table.
     */
    public Structure[] getStructures() {
        return structures;
    }
    
    /**
     * compareCyclic1, called with true, is the primary key. On a tie, compareCyclic2 decides with
     * its sign flipped, so a positive result from it puts m1 first.
     */
    public static int dictionaryOrder(Molecule m1, Molecule m2) {
        int cmp;
            
        cmp = ParentFinder.compareCyclic1(m1, m2, true);
        if(cmp != 0) return cmp;
    
        // reversed order
        cmp = -ParentFinder.compareCyclic2(m1, m2);
        if(cmp != 0) return cmp;

        // Reached only when both comparisons gave 0, so the molecules count as equal in dictionary
        // order.
        return cmp;
    }

    /**
     * Collects the hetero atoms of each molecule, with locants read from atom labels, and passes
     * the sign of HeteroAnalyser.compareHeteroAtoms through unchanged.
     */
    static int fusedCriteria(Molecule m1, Molecule m2) {
        HeteroAnalyser.HeteroAtom ha1[] = getHA(m1);
        HeteroAnalyser.HeteroAtom ha2[] = getHA(m2);
        int t = HeteroAnalyser.compareHeteroAtoms(ha1, ha2);
        return t;
    }

    /**
     * Builds an array parallel to atom indices, filled from index atomCount-1 down to 0, with
     * locants[i] from atom i's alias string. An empty molecule gives a zero-length array before
     * findHeteroAtoms is called with null as its third argument.
     */
    private static HeteroAnalyser.HeteroAtom[] getHA(Molecule m) {
        int[] locants = new int[m.getAtomCount()];
        for(int i = locants.length;  --i >= 0; )
            locants[i] = Util.locant(m.getAtom(i).getAliasstr());
        return HeteroAnalyser.findHeteroAtoms(m, locants, null);
    }

    /**
     * An inner, non-static class, so each entry belongs to one Dictionary and parses its SMILES
     * with that instance's smiImporter.
     */
    public class Structure {
        String name; // if null then structure-dependent
        /**
         * Parsed from the CXSMILES string, with one atom per SMILES atom in written order. The
         * index arrays passed to getName are read against these positions.
         */
        Molecule query;
        /**
         * True for every entry built with the one- or two-argument constructor, and false only
         * where false is passed explicitly.
         */
        boolean ignoreBondType;
        /**
         * Defaults to false, and notSaturated() sets it.
         */
        boolean notSaturated;

        /**
         * Defaults ignoreBondType to true, the case for most aromatic entries.
         */
        Structure(String name, String l) {
            this(name, l, true);
        }
        
        /**
         * Parses l into a fresh Molecule. An IOException from the importer is rethrown as an
         * unchecked exception, so a malformed string makes the enclosing Dictionary constructor
         * fail.
         */
        Structure(String name, String l, boolean ignoreBondType) {
            this.name = name;
            this.query = new Molecule();
            this.ignoreBondType = ignoreBondType;
            try {
                smiImporter.readMol(l, query);
            } catch(IOException e) {
                throw JavaLangUtil.newRuntimeException(e);
            }
        }

        /**
         * Name-less form for entries whose anonymous subclass overrides getName. ignoreBondType is
         * true here as well.
         */
        Structure(String l) {
            this(null, l);
        }
        
        /**
         * Returns this so the flag can be set inside the array literal, as pyridazine and
         * pyrimidine do.
         */
        Structure notSaturated() {
            notSaturated = true;
            return this;
        }
        
        /**
         * The base version ignores m and code and returns the fixed name. Overrides may return
         * null when the target fails their extra check, or throw an Error for an element outside
         * their switch.
         */
        String getName(Molecule m, int[] code) {
            return name;
        }

        /**
         * Gives null for the structure-dependent entries, since their name field is null.
         */
        public String toString() {
            return name;
        }
        
        /**
         * Returns the parsed query molecule itself, the same one the constructor sort uses as its
         * key.
         */
        public Molecule getQuery() {
            return query;
        }
    }
}
