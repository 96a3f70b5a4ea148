package beldetia.marvin.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;

/**
 * Reads abbreviated group definitions, one per line: the name, the SMILES of the group and the
 * (1-based, SMILES order) atom numbers of the first and further attachment points, separated by
 * tabs. Each line gives a molecule that is one expanded superatom S-group named after the group.
 */
public class AbbrevgroupImport implements MolImportIface {
    private MolInputStream istream;

    public void initMolImport(MolInputStream mis, String options) {
        istream = mis;
    }

    public boolean readMol(Molecule mol) throws IOException {
        mol.setStartPosition(istream.getFilePointer());
        String line;
        do {
            line = istream.readLine();
            if (line == null)
                return false;
        } while (line.trim().length() == 0);
        line = line.trim();
        if (!MFileFormatUtil.canBeAbbrevgroup(line))
            throw new MolFormatException("Not an abbreviated group definition: " + line);
        String[] f = line.split("\t");
        new SmilesImport().readMol(f[1].trim(), mol);
        mol.setInputFormat("abbrevgroup");
        mol.setName(f[0]);
        SuperatomSgroup sg = new SuperatomSgroup(mol, true);
        sg.setSubscript(f[0]);
        int n = mol.getAtomCount();
        for (int i = 0; i < n; ++i)
            mol.setSgroupParent(mol.getAtom(i), sg, true);
        for (int k = 2; k < f.length && k < 4; ++k) {
            int i = Integer.parseInt(f[k].trim()) - 1;
            if (i < 0 || i >= n)
                throw new MolFormatException("Attachment point " + (i + 1) + " out of range: " + line);
            MolAtom a = mol.getAtom(i);
            a.setAttach(a.getAttach() | (k - 1), sg);
        }
        mol.setEndPosition(istream.getFilePointer());
        return true;
    }

    public Molecule createMol() {
        return new Molecule();
    }

    public boolean isSkippingSupported() {
        return false;
    }

    public boolean skipMol() {
        return false;
    }

    public boolean skipToNext() {
        return false;
    }
}
