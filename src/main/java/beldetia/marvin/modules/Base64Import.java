/*
 * Reads structures from a base64 stream by wrapping it in a MIME decoder, which skips line breaks,
 * and passing it to an importer created for the decoded format. Every reading method delegates to
 * that importer, so initMolImport must be called first.
 */
package beldetia.marvin.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Base64;

/**
 * Import of base64-encoded structure files: the decoded data is read in the format that follows
 * "base64:" (for example "base64:gzip").
 */
public class Base64Import implements MolImportIface {
    private MolImportIface molImporter;

    public void initMolImport(MolInputStream in, String typeAndOptions) throws IOException {
        // Element 0 sets the decoded stream's format and element 1 is passed to createImporter.
        String[] formatAndOptions = MFileFormatUtil.splitFormatAndOptions(typeAndOptions);
        MolInputStream din = new MolInputStream(Base64.getMimeDecoder().wrap(in), formatAndOptions[0]);
        molImporter = MolLoader.createImporter(din, formatAndOptions[1]);
    }

    public boolean readMol(Molecule mol) throws IOException {
        return molImporter.readMol(mol);
    }

    public Molecule createMol() {
        return molImporter.createMol();
    }

    public boolean isSkippingSupported() {
        return molImporter.isSkippingSupported();
    }

    public boolean skipMol() throws IOException {
        return molImporter.skipMol();
    }

    public boolean skipToNext() {
        return molImporter.skipToNext();
    }
}
