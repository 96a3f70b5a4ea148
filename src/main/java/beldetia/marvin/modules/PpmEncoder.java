/*
 * Encodes an image as binary PPM: it converts the image to a BufferedImage, writes the ASCII
 * header with width, height and maximum 255, then writes each row as RGB bytes, reporting rows
 * done to the optional monitor and stopping with an IOException if it is canceled.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image as a binary PPM (P6) file.
 */
public class PpmEncoder {
    private final Image image;
    private final OutputStream out;
    private final MProgressMonitor monitor;

    /**
     * @param monitor progress monitor (rows written), may be null; encoding stops if it is
     *                canceled
     */
    public PpmEncoder(Image image, OutputStream out, MProgressMonitor monitor) {
        this.image = image;
        this.out = out;
        this.monitor = monitor;
    }

    public void encode() throws IOException {
        BufferedImage img = PngEncoder.toBufferedImage(image, false);
        int w = img.getWidth(), h = img.getHeight();
        // A 3x2 image gives the header "P6\n3 2\n255\n".
        out.write(("P6\n" + w + " " + h + "\n255\n").getBytes("US-ASCII"));
        if (monitor != null)
            monitor.initProgressMonitor("PPM", 0, h);
        int[] rgb = new int[w];
        byte[] row = new byte[3 * w];
        for (int y = 0; y < h; y++) {
            if (monitor != null && monitor.isCanceled())
                throw new IOException("canceled");
            img.getRGB(0, y, w, 1, rgb, 0, w);
            for (int x = 0; x < w; x++) {
                // The casts keep the low eight bits, so 0xFF336699 yields 0x33, 0x66, 0x99 and
                // alpha is dropped.
                row[3 * x] = (byte) (rgb[x] >> 16);
                row[3 * x + 1] = (byte) (rgb[x] >> 8);
                row[3 * x + 2] = (byte) rgb[x];
            }
            out.write(row);
            if (monitor != null)
                monitor.setProgressValue(y + 1);
        }
        // The stream is flushed but not closed; the caller still owns it.
        out.flush();
    }
}
