/*
 * Renders the molecule to an image through the inherited ImageExport conversion, then encodes that
 * image as BMP bytes using JpegExport.write with the "bmp" format.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;

/**
 * Export/Save as Windows bitmap (BMP, 24 bits/pixel) module.
 */
public class MsbmpExport extends ImageExport {

    /**
     * Result : BMP image (byte[])
     */
    public Object convert(Molecule mol) throws MolExportException {
        return doExportImage(super.convert(mol), null);
    }

    public byte[] doExportImage(Object image, MProgressMonitor pm) throws MolExportException {
        return JpegExport.write((Image) image, "bmp", -1);
    }
}
