package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import io.github.dan2097.jnainchi.InchiAtom;
import io.github.dan2097.jnainchi.InchiBond;
import io.github.dan2097.jnainchi.InchiBondType;
import io.github.dan2097.jnainchi.InchiInput;
import io.github.dan2097.jnainchi.InchiInputFromInchiOutput;
import io.github.dan2097.jnainchi.InchiRadical;
import io.github.dan2097.jnainchi.InchiStatus;
import io.github.dan2097.jnainchi.InchiStereo;
import io.github.dan2097.jnainchi.InchiStereoParity;
import io.github.dan2097.jnainchi.InchiStereoType;
import io.github.dan2097.jnainchi.JnaInchi;

import java.io.IOException;
import java.util.List;

/**
 * IUPAC InChI import: each "InChI=" line is one molecule; other lines (AuxInfo, InChIKey,
 * "Structure:" labels) are skipped. The InChI library rebuilds the structure: atoms, charges,
 * isotopes, radicals, hydrogens, bonds, and the tetrahedral and double bond stereo as atom
 * parities and cis/trans flags. Plain hydrogen atoms become implicit ones. The molecule is
 * cleaned in 2D.
 */
public class InchiImport implements MolImportIface {
    /** Index of an implicit hydrogen in a parity neighbour list: counted last. */
    private static final int IMPLICIT_H = Integer.MAX_VALUE;

    private MolInputStream istream;

    public void initMolImport(MolInputStream in, String options) {
        istream = in;
    }

    public boolean readMol(Molecule mol) throws IOException {
        mol.setStartPosition(istream.getFilePointer());
        String line;
        do {
            line = istream.readLine();
            if (line == null)
                return false;
            line = line.trim();
        } while (!line.startsWith("InChI="));
        InchiInputFromInchiOutput out = JnaInchi.getInchiInputFromInchi(line);
        if (out.getStatus() == InchiStatus.ERROR)
            throw new MolFormatException("Invalid InChI (" + out.getMessage() + "): " + line);
        InchiInput in = out.getInchiInput();
        List atoms = in.getAtoms();
        List bonds = in.getBonds();
        int n = atoms.size();
        // plain hydrogens: neutral, no isotope, no radical, one bond to a heavy atom
        int[] bondCount = new int[n];
        InchiAtom[] heavyNb = new InchiAtom[n];
        for (int i = 0; i < bonds.size(); ++i) {
            InchiBond b = (InchiBond) bonds.get(i);
            int s = atoms.indexOf(b.getStart()), e = atoms.indexOf(b.getEnd());
            ++bondCount[s];
            ++bondCount[e];
            heavyNb[s] = b.getEnd();
            heavyNb[e] = b.getStart();
        }
        mol.clearForImport("inchi");
        mol.setDim(0);
        MolAtom[] a = new MolAtom[n];
        int[] hcount = new int[n];
        for (int i = 0; i < n; ++i) {
            InchiAtom ia = (InchiAtom) atoms.get(i);
            if (ia.getElName().equals("H") && ia.getIsotopicMass() == 0 && ia.getCharge() == 0
                    && ia.getRadical() == InchiRadical.NONE && bondCount[i] == 1
                    && !heavyNb[i].getElName().equals("H")) {
                ++hcount[atoms.indexOf(heavyNb[i])];
                continue;
            }
            a[i] = new MolAtom(MolAtom.numOf(ia.getElName()));
            mol.add(a[i]);
            a[i].setCharge(ia.getCharge());
            a[i].setMassno(ia.getIsotopicMass());
            InchiRadical r = ia.getRadical();
            a[i].setRadical(r == InchiRadical.DOUBLET ? 1 : r == InchiRadical.SINGLET ? 6
                    : r == InchiRadical.TRIPLET ? 10 : 0);
        }
        for (int i = 0; i < bonds.size(); ++i) {
            InchiBond ib = (InchiBond) bonds.get(i);
            MolAtom s = a[atoms.indexOf(ib.getStart())], e = a[atoms.indexOf(ib.getEnd())];
            InchiBondType t = ib.getType();
            if (s != null && e != null)
                mol.add(new MolBond(s, e, t == InchiBondType.DOUBLE ? 2
                        : t == InchiBondType.TRIPLE ? 3 : t == InchiBondType.ALTERN ? 4 : 1));
        }
        for (int i = 0; i < n; ++i)
            if (a[i] != null)
                a[i].setImplicitHcount(((InchiAtom) atoms.get(i)).getImplicitHydrogen() + hcount[i]);
        List stereos = in.getStereos();
        for (int i = 0; i < stereos.size(); ++i)
            setStereo(mol, (InchiStereo) stereos.get(i), atoms, a);
        mol.clean(2, "");
        mol.setEndPosition(istream.getFilePointer());
        return true;
    }

    /**
     * Tetrahedral InChI parity: even if the last three neighbours go clockwise seen from the
     * first one; stored as the atom parity of the model, which is MDL's (even when, by atom
     * index with the implicit H last, the first three go counter-clockwise with the last pointing
     * away). Double bond parity: even if the two end neighbours are trans.
     */
    private static void setStereo(Molecule mol, InchiStereo st, List atoms, MolAtom[] a) {
        InchiStereoParity p = st.getParity();
        if (p != InchiStereoParity.EVEN && p != InchiStereoParity.ODD)
            return;
        InchiAtom[] nb = st.getAtoms();
        if (st.getType() == InchiStereoType.Tetrahedral) {
            int c = atoms.indexOf(st.getCentralAtom());
            int[] idx = new int[4];
            for (int k = 0; k < 4; ++k) {
                int j = atoms.indexOf(nb[k]);
                idx[k] = (j < 0 || j == c || a[j] == null) ? IMPLICIT_H : mol.indexOf(a[j]);
            }
            int inversions = 0;
            for (int k = 0; k < 4; ++k)
                for (int l = k + 1; l < 4; ++l)
                    if (idx[k] > idx[l])
                        ++inversions;
            a[c].setFlags(((inversions % 2 == 0) != (p == InchiStereoParity.EVEN)) ? 32 : 16, 0x70);
        } else if (st.getType() == InchiStereoType.DoubleBond) {
            MolAtom x = a[atoms.indexOf(nb[0])], da = a[atoms.indexOf(nb[1])];
            MolAtom db = a[atoms.indexOf(nb[2])], y = a[atoms.indexOf(nb[3])];
            boolean trans = p == InchiStereoParity.EVEN;
            // a folded hydrogen end is replaced by the other neighbour, on the other side
            if (x == null) {
                x = otherNeighbour(da, db);
                trans = !trans;
            }
            if (y == null) {
                y = otherNeighbour(db, da);
                trans = !trans;
            }
            MolBond bond = da.getEdgeTo(db);
            if (x != null && y != null && bond != null)
                bond.setStereo2Flags(x, y, trans ? 0x20 : 0x40);
        }
    }

    private static MolAtom otherNeighbour(MolAtom a, MolAtom not) {
        for (int i = 0; i < a.getBondCount(); ++i)
            if (a.getLigand(i) != not)
                return (MolAtom) a.getLigand(i);
        return null;
    }

    public Molecule createMol() {
        return new Molecule();
    }

    public boolean isSkippingSupported() {
        return true;
    }

    public boolean skipMol() throws IOException {
        String line;
        do {
            line = istream.readLine();
            if (line == null)
                return false;
        } while (!line.trim().startsWith("InChI="));
        return true;
    }

    public boolean skipToNext() {
        return true;
    }
}
