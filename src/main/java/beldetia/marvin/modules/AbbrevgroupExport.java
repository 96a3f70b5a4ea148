package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.marvin.util.SSS;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.IOException;

/**
 * Writes a molecule as an abbreviated group definition (see AbbrevgroupImport): the name of its
 * first superatom S-group (or the molecule name), the SMILES and the SMILES atom numbers of the
 * first and second attachment points.
 */
public class AbbrevgroupExport extends MolExportModule {

    public Object convert(Molecule mol0) throws MolExportException {
        Molecule mol = (Molecule)preconvert(mol0, true, 0, false);
        String name = null;
        for (int i = 0; i < mol.getSgroupCount() && name == null; ++i)
            if (mol.getSgroup(i) instanceof SuperatomSgroup)
                name = mol.getSgroup(i).getSubscript();
        if (name == null || name.length() == 0)
            name = mol.getName();
        if (name == null || name.length() == 0 || name.indexOf(' ') >= 0 || name.indexOf('\t') >= 0)
            throw new MolExportException("An abbreviated group needs a name without blanks");
        int first = -1, second = -1;
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            int att = mol.getAtom(i).getAttach();
            if ((att & 1) != 0 && first < 0)
                first = i;
            if ((att & 2) != 0 && second < 0)
                second = i;
        }
        if (first < 0)
            throw new MolExportException("Abbreviated group " + name + " has no attachment point");
        String smiles = mol.toFormat("smiles");
        // the SMILES atom order: read the SMILES back and match the molecule onto it
        Molecule back = new Molecule();
        try {
            new SmilesImport().readMol(smiles, back);
        } catch (IOException e) {
            throw new MolExportException("Cannot read back " + smiles, e);
        }
        SSS sss = new SSS();
        sss.setSSSMode(false);
        sss.setMolecules(mol, back);
        if (!sss.findFirst())
            throw new MolExportException("Cannot number the atoms of " + smiles);
        int[] order = sss.getResult();
        stringBuffer.setLength(0);
        stringBuffer.append(name).append('\t').append(smiles).append('\t').append(order[first] + 1);
        if (second >= 0)
            stringBuffer.append('\t').append(order[second] + 1);
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }
}
