/*
 * Reads molecules from a text stream where each non-blank line is a chemical name. Each name is
 * converted by MoleculeConverter, and the result is fused into the caller's molecule.
 * initMolImport must run first, because readMol and skipMol both read from the stream it stores.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.nameimport.MoleculeConverter;
import beldetia.marvin.util.MolImportIface;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Import of chemical names, one name a line, through the name-to-structure engine
 * (nameimport.MoleculeConverter). A name that cannot be read gives a MolFormatException.
 */
public class NameImport implements MolImportIface {
    private MolInputStream istream;

    public void initMolImport(MolInputStream in, String options) {
        istream = in;
    }

    public boolean readMol(Molecule mol) throws IOException {
        // The start position is taken before blank lines are skipped, so the recorded span of a
        // molecule includes any blank lines before its name.
        mol.setStartPosition(istream.getFilePointer());
        String line;
        do {
            line = istream.readLine();
            // Reaching the end of the stream, even after some blank lines, means there is no
            // molecule to read.
            if (line == null)
                return false;
        } while (line.trim().length() == 0);
        Molecule m = MoleculeConverter.convert(line.trim());
        // A conversion that gives no atoms is reported as an error that names the trimmed input.
        if (m.getAtomCount() == 0)
            throw new MolFormatException("Invalid name: " + line.trim());
        // The target is cleared first, so the converted atoms replace any earlier content instead
        // of being added to it.
        mol.clearForImport("name");
        mol.fuse(m);
        mol.setDim(m.getDim());
        mol.setEndPosition(istream.getFilePointer());
        return true;
    }

    public Molecule createMol() {
        return new Molecule();
    }

    public boolean isSkippingSupported() {
        return true;
    }

    /**
     * Skipping consumes exactly one non-blank line and does not convert it; it returns false only
     * at the end of the stream.
     */
    public boolean skipMol() throws IOException {
        String line;
        do {
            line = istream.readLine();
            if (line == null)
                return false;
        } while (line.trim().length() == 0);
        return true;
    }

    public boolean skipToNext() {
        return true;
    }
}
