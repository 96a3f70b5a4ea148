/*
 * Exports a molecule as JPEG bytes: the image drawn by ImageExport's convert is encoded by write
 * with the quality from option Q, scaled from 0..100 to 0..1. The static write helper takes any
 * image I/O format name and quality.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Export/Save as JPEG module. Option <code>Q</code>: quality 0-100 (default 90).
 */
public class JpegExport extends ImageExport {
    /** JPEG quality, 0 (smallest file) to 100 (best picture). */
    public int qualityValue = 90;

    /**
     * Result : JPEG image (byte[])
     */
    public Object convert(Molecule mol) throws MolExportException {
        // The progress monitor is not used by doExportImage, so null is passed.
        return doExportImage(super.convert(mol), null);
    }

    public byte[] doExportImage(Object image, MProgressMonitor pm) throws MolExportException {
        return write((Image) image, "jpeg", qualityValue / 100f);
    }

    protected int parseOption(String s, int i) throws IllegalArgumentException {
        int p = super.parseOption(s, i);
        // Options the superclass recognizes win; only an unconsumed "Q" is read here.
        if (p != i || s.charAt(i) != 'Q') {
            return p;
        }
        p = findEndInt(s, i + 1);
        long l = readLong(s, i + 1, p, 10, "JPEG quality (Q)");
        // Values above 100 are rejected; "Q75" sets 75, which doExportImage turns into quality
        // 0.75.
        if (l > 100) {
            throw new IllegalArgumentException("Invalid JPEG quality option \"" + s.substring(i, p) + "\"");
        }
        qualityValue = (int) l;
        return p;
    }

    /**
     * Encodes the image (without alpha) with the image I/O writer of a format.
     *
     * @param quality compression quality 0..1, or negative for the writer's default
     */
    static byte[] write(Image image, String format, float quality) throws MolExportException {
        ImageWriter w = ImageIO.getImageWritersByFormatName(format).next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
            w.setOutput(out);
            ImageWriteParam p = w.getDefaultWriteParam();
            // A negative quality keeps the writer's default compression settings.
            if (quality >= 0) {
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                p.setCompressionQuality(quality);
            }
            w.write(null, new IIOImage(PngEncoder.toBufferedImage(image, false), null, null), p);
            // Closing flushes the encoded data into bytes before toByteArray reads it.
            out.close();
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
        } finally {
            // The writer is released even when encoding fails.
            w.dispose();
        }
        return bytes.toByteArray();
    }
}
