/*
 * Renders a molecule through the parent ImageExport, or takes an already rendered image, and
 * writes it with PpmEncoder into an in-memory byte array.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PpmExport extends ImageExport {

    public Object convert(Molecule mol) throws MolExportException {
        // The parent's result must be an Image, or this cast fails.
        Image ppmImage = (Image) super.convert(mol);
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        try {
            // Passes no progress monitor, unlike doExportImage.
            new PpmEncoder(ppmImage, dataStream, null).encode();
        } catch (IOException ex) {
            // Keeps only the IOException's message and drops its cause.
            throw new MolExportException(ex.getMessage());
        }
        return dataStream.toByteArray();
    }

    @Override
    public byte[] doExportImage(Object image, MProgressMonitor pm) throws MolExportException {
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        try {
            // The image argument must be an Image.
            new PpmEncoder((Image) image, dataStream, pm).encode();
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
        }
        return dataStream.toByteArray();
    }

}
