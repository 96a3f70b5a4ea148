/*
 * Builds molecules from MolAtom and MolBond by atomic number and bond type, then checks derived
 * properties: formula, mass, implicit hydrogens, smallest rings, aromatize/dearomatize, fragments,
 * superatom contraction, 2D cleaning, and Java serialization of documents and molecules. It also
 * checks that changing a cloned reaction's arrow leaves the original's arrow unchanged, and that a
 * StringTree keeps names that differ only in case.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.util.text.StringTree;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The structure model built through its own API: formula, mass, implicit hydrogens, rings,
 * aromaticity, fragments and S-groups.
 */
class CoreModelTest {

    /**
     * Atom i is bonded to atom i−1 with bondTypes[i−1], so bondTypes needs at least atnos.length −
     * 1 entries and extra entries are ignored; the bonds rely on atom index matching insertion
     * order.
     */
    static Molecule chain(int[] atnos, int[] bondTypes) {
        Molecule m = new Molecule();
        for (int i = 0; i < atnos.length; ++i) {
            m.add(new MolAtom(atnos[i]));
            if (i > 0)
                m.add(new MolBond(m.getAtom(i - 1), m.getAtom(i), bondTypes[i - 1]));
        }
        return m;
    }

    /**
     * Atoms: 0 methyl C, 1 carboxyl C, 2 O double-bonded to 1, 3 hydroxyl O single-bonded to 1.
     */
    static Molecule aceticAcid() {
        Molecule m = chain(new int[] {6, 6, 8}, new int[] {1, 2});
        m.add(new MolAtom(8));
        m.add(new MolBond(m.getAtom(1), m.getAtom(3), 1));
        return m;
    }

    static Molecule benzene() {
        // Alternating 2,1,2,1,2 plus the single 5–0 closure gives three double and three single
        // bonds.
        Molecule m = chain(new int[] {6, 6, 6, 6, 6, 6}, new int[] {2, 1, 2, 1, 2});
        m.add(new MolBond(m.getAtom(5), m.getAtom(0), 1));
        return m;
    }

    /**
     * Counts exact type matches; after aromatize all six benzene bonds are expected to report type
     * 4.
     */
    static int countBonds(Molecule m, int type) {
        int n = 0;
        for (int i = 0; i < m.getBondCount(); ++i)
            if (m.getBond(i).getType() == type)
                ++n;
        return n;
    }

    @Test
    void formulaMassAndImplicitHydrogens() {
        Molecule ethanol = chain(new int[] {6, 6, 8}, new int[] {1, 1});
        assertEquals("C2H6O", ethanol.getFormula());
        // 2 × 12.011 + 6 × 1.008 + 15.999 ≈ 46.07.
        assertEquals(46.07, ethanol.getMass(), 0.01);
        assertEquals(3, ethanol.getAtom(0).getImplicitHcount());
        assertEquals(2, ethanol.getAtom(1).getImplicitHcount());
        assertEquals(1, ethanol.getAtom(2).getImplicitHcount());

        Molecule acid = aceticAcid();
        assertEquals("C2H4O2", acid.getFormula());
        assertEquals(60.05, acid.getMass(), 0.01);
        // The double-bonded oxygen has no free valence; the hydroxyl oxygen keeps one hydrogen.
        assertEquals(0, acid.getAtom(2).getImplicitHcount());
        assertEquals(1, acid.getAtom(3).getImplicitHcount());
    }

    @Test
    void ringsAndAromatizationRoundTrip() {
        Molecule b = benzene();
        assertEquals("C6H6", b.getFormula());
        // One smallest ring of six atoms; the open chain has none.
        assertEquals(1, b.getSSSR().length);
        assertEquals(6, b.getSSSR()[0].length);
        assertEquals(0, chain(new int[] {6, 6, 8}, new int[] {1, 1}).getSSSR().length);

        b.aromatize();
        assertEquals(6, countBonds(b, 4));
        // Dearomatizing must restore a Kekulé pattern of three double and three single bonds
        // without changing the hydrogen count.
        b.dearomatize();
        assertEquals(3, countBonds(b, 2));
        assertEquals(3, countBonds(b, 1));
        assertEquals("C6H6", b.getFormula());
    }

    @Test
    void fragmentsOfASalt() {
        Molecule salt = new Molecule();
        MolAtom na = new MolAtom(11);
        // Unbonded ions form two fragments, and their charges leave no valence for implicit
        // hydrogens.
        na.setCharge(1);
        MolAtom cl = new MolAtom(17);
        cl.setCharge(-1);
        salt.add(na);
        salt.add(cl);
        assertEquals(2, salt.getFragCount());
        assertEquals(0, na.getImplicitHcount());
        assertEquals(0, cl.getImplicitHcount());
        // Without carbon the elements are listed alphabetically, Cl before Na.
        assertEquals("ClNa", salt.getFormula());
        assertEquals(1, aceticAcid().getFragCount());
    }

    @Test
    void superatomGroupContractsAndExpands() {
        Molecule acid = aceticAcid();
        SuperatomSgroup cooh = new SuperatomSgroup(acid, true);
        cooh.setSubscript("COOH");
        // Atoms 1–3, the carboxyl carbon and both oxygens, go into the superatom; atom 0 stays
        // outside.
        for (int i = 1; i < 4; ++i)
            acid.setSgroupParent(acid.getAtom(i), cooh, true);

        cooh.contract(0);
        // Contraction leaves the methyl carbon and one superatom atom joined by one bond.
        assertEquals(2, acid.getAtomCount());
        assertEquals(1, acid.getBondCount());

        cooh.expand(0);
        assertEquals(4, acid.getAtomCount());
        assertEquals(3, acid.getBondCount());
        assertEquals("C2H4O2", acid.getFormula());
    }

    @Test
    void cleanKeepsStereoDoubleBondSubstituentsApart() throws Exception {
        Molecule m = MolImporter.importMol("CC(/C)=C/C");
        // The check requires no two atoms of the cleaned 2D layout to be closer than 0.5 to each
        // other.
        m.clean(2, null);
        for (int i = 0; i < m.getAtomCount(); ++i)
            for (int j = i + 1; j < m.getAtomCount(); ++j)
                assertTrue(m.getAtom(i).getLocation().distance(m.getAtom(j).getLocation()) > 0.5,
                        "atoms " + i + " and " + j + " overlap");
    }

    @Test
    void documentWithAtomSetColourModeSerializes() throws Exception {
        MDocument doc = new MDocument(aceticAcid());
        // The non-default colour mode of atom set 1 must survive an in-memory
        // serialize/deserialize round trip.
        doc.setAtomSetColorMode(1, MDocument.SETCOLOR_COLORLESS);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(doc);
        out.close();
        MDocument copy = (MDocument) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(MDocument.SETCOLOR_COLORLESS, copy.getAtomSetColorMode(1));
    }

    @Test
    void newArrowOnAClonedReactionLeavesTheOriginalArrow() {
        RxnMolecule rxn = new RxnMolecule();
        rxn.addComponent(aceticAcid(), RxnMolecule.REACTANTS);
        rxn.addComponent(benzene(), RxnMolecule.PRODUCTS);
        rxn.setReactionArrowEndPoints(new DPoint3[] {new DPoint3(0, 0, 0), new DPoint3(1, 0, 0)});
        RxnMolecule copy = (RxnMolecule) rxn.cloneMolecule();
        copy.setReactionArrowEndPoints(new DPoint3[] {new DPoint3(5, 5, 0), new DPoint3(6, 5, 0)});
        // The original keeps (0,0,0)–(1,0,0), so its arrow end must still read x = 1, y = 0 after
        // the copy's endpoints were moved.
        rxn.setReactionArrow();
        assertEquals(1, rxn.getReactionArrow()[1].x, 1e-9);
        assertEquals(0, rxn.getReactionArrow()[1].y, 1e-9);
    }

    @Test
    void longStringAndMoleculePropertiesSerialize() throws Exception {
        Molecule m = aceticAcid();
        m.setProperty("name", "acetic acid");
        // 70000 characters is longer than the 65535 bytes DataOutput.writeUTF can encode, so the
        // round trip exercises long-string handling.
        m.setProperty("note", "x".repeat(70000));
        // A molecule-valued property holding a 1500-carbon chain must also round-trip with all its
        // atoms.
        m.properties().set("chain", new MMoleculeProp(MolImporter.importMol("C".repeat(1500))));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(m);
        out.close();
        Molecule copy = (Molecule) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("acetic acid", copy.getProperty("name"));
        assertEquals(70000, copy.getProperty("note").length());
        assertEquals(1500, ((MMoleculeProp) copy.properties().get("chain")).getMolecule().getAtomCount());
    }

    @Test
    void stringTreeOfNamesDifferingOnlyInCase() {
        StringTree tree = new StringTree(new String[] {"Ab", "ab", "AB"}, 2);
        // All three case variants must be kept as separate entries.
        assertEquals(3, tree.length());
    }
}
