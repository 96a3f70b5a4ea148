package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Reads Protein Data Bank files with PDBReader. Options as for XYZ: f# bond length cut-off,
 * b guess bond orders, C# at most # connections for element C (for atoms without CONECT).
 */
public class PdbImport implements MolImportIface {
    private PDBReader reader = new PDBReader();

    public void initMolImport(MolInputStream mis, String options) {
        reader.setInput(mis);
        for (int i = 0; options != null && i < options.length(); ) {
            int j = reader.bondsFromCoords.parseOption(options, i);
            i = j != i ? j : i + 1;
        }
    }

    public boolean readMol(Molecule mol) throws IOException {
        return reader.read(mol);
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
