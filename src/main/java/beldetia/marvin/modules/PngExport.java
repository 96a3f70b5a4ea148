/*
 * Encodes molecules or images as PNG bytes on top of ImageExport. A molecule is rendered to an
 * Image by the superclass convert, then takes the same PngEncoder path as a direct image. open
 * resets compression and bits per pixel, and parseOption reads the Z and b options that change
 * them.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.struc.Molecule;

import java.awt.Image;

/**
 * Export/Save as PNG module.
 *
 * Provides basic rasterized image export functionality.
 */

public class PngExport extends ImageExport {
    public int compressionLevel, bitsPerPixel;

    /**
     * For "convert", a Molecule or Image is converted and any other argument gives null. A
     * MolExportException is returned as the result instead of thrown.
     */
    public Object callback(String key, Object p) {
        if (key.equals("convert")) {
            try {
                if (p instanceof Molecule) {
                    return convert((Molecule) p);
                } else if (p instanceof Image) {
                    return convert((Image) p);
                } else {
                    return null;
                }
            } catch (MolExportException n) {
                return n;
            }
        } else {
            return super.callback(key, p);
        }
    }

    /**
     * Result : PNG image (byte[])
     */
    public java.lang.Object convert(Molecule m) throws MolExportException {
        return convert((Image) super.convert(m));
    }

    /**
     * Result : PNG image (byte[])
     */
    public java.lang.Object convert(Image image) throws MolExportException {
        PngEncoder pngEnc = new PngEncoder(image, null);
        // Alpha is encoded only when bitsPerPixel is exactly 32, so the default 24 encodes without
        // it.
        pngEnc.setEncodeAlpha(bitsPerPixel == 32);
        pngEnc.setCompressionLevel(compressionLevel);
        return pngEnc.pngEncode();
    }

    public Object open(String o) throws IllegalArgumentException {
        // Restored on every open, before the superclass handles the option string.
        bitsPerPixel = 24;
        compressionLevel = 9;

        return super.open(o);
    }

    public byte[] doExportImage(Object imgobj, MProgressMonitor pProgressMonitor) {
        Image img = (Image) imgobj;
        // Uses the same settings as convert(Image) but reports progress to the given monitor.
        PngEncoder pngEnc = new PngEncoder(img, pProgressMonitor);
        pngEnc.setCompressionLevel(compressionLevel);
        pngEnc.setEncodeAlpha(bitsPerPixel == 32);
        return pngEnc.pngEncode();
    }

    protected int parseOption(String s, int i) throws IllegalArgumentException {
        // A returned index other than i means the superclass consumed the option. Unknown
        // characters return i unchanged. Example: "Z6" sets compressionLevel to 6, while "Z12" is
        // rejected as outside 0 to 9.
        int p = super.parseOption(s, i);
        if (p != i) {
            return p;
        }

        char ch = s.charAt(i);
        if (ch == 'Z') {
            int p1 = findEndInt(s, i + 1);
            long l = readLong(s, i + 1, p1, 10, "Compression level (Z)");
            if (l < 0 || l > 9) {
                throw new IllegalArgumentException("Invalid compression level option \"" + s.substring(i, p1) + "\"");
            }
            compressionLevel = (int) l;
            i = p1;
        } else if (ch == 'b') {
            int p1 = findEndInt(s, i + 1);
            long l = readLong(s, i + 1, p1, 10, "Bits/pixel");
            if (l < 0) {
                throw new IllegalArgumentException("Invalid bits/pixel option \"" + s.substring(i, p1) + "\"");
            }
            bitsPerPixel = (int) l;
            i = p1;
        }
        return i;
    }
}
