package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

/**
 * Encodes an image as PNG (with the image I/O PNG writer).
 */
public class PngEncoder {
    private final Image image;
    private final MProgressMonitor monitor;
    private boolean encodeAlpha = false;
    private int compressionLevel = 9;

    /**
     * @param monitor progress monitor (percent), may be null; encoding stops if it is canceled
     */
    public PngEncoder(Image image, MProgressMonitor monitor) {
        this.image = image;
        this.monitor = monitor;
    }

    /** Writes the alpha channel too. */
    public void setEncodeAlpha(boolean b) {
        encodeAlpha = b;
    }

    /** Deflate level 0 (none) to 9 (best). */
    public void setCompressionLevel(int level) {
        compressionLevel = Math.max(0, Math.min(9, level));
    }

    /** The PNG file contents, or null if encoding failed or was canceled. */
    public byte[] pngEncode() {
        BufferedImage img = toBufferedImage(image, encodeAlpha);
        ImageWriter w = ImageIO.getImageWritersByFormatName("png").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
            w.setOutput(out);
            ImageWriteParam p = w.getDefaultWriteParam();
            if (p.canWriteCompressed()) {
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                p.setCompressionQuality(1 - compressionLevel / 9f);
            }
            if (monitor != null) {
                monitor.initProgressMonitor("PNG", 0, 100);
                w.addIIOWriteProgressListener(new Progress(monitor));
            }
            w.write(null, new IIOImage(img, null, null), p);
            out.close();
            return (monitor != null && monitor.isCanceled()) ? null : bytes.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            w.dispose();
        }
    }

    /** The image as a buffered image with (argb) or without (rgb) alpha. */
    static BufferedImage toBufferedImage(Image image, boolean alpha) {
        int type = alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        if (image instanceof BufferedImage && ((BufferedImage) image).getType() == type)
            return (BufferedImage) image;
        if (image.getWidth(null) < 0)
            image = new ImageIcon(image).getImage();    // waits for the image to load
        BufferedImage b = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        Graphics2D g = b.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return b;
    }

    private static class Progress implements IIOWriteProgressListener {
        private final MProgressMonitor m;

        Progress(MProgressMonitor m) {
            this.m = m;
        }

        public void imageProgress(ImageWriter w, float percent) {
            m.setProgressValue((int) percent);
            if (m.isCanceled())
                w.abort();
        }

        public void imageStarted(ImageWriter w, int index) {
        }

        public void imageComplete(ImageWriter w) {
            m.setProgressValue(100);
        }

        public void thumbnailStarted(ImageWriter w, int i, int t) {
        }

        public void thumbnailProgress(ImageWriter w, float p) {
        }

        public void thumbnailComplete(ImageWriter w) {
        }

        public void writeAborted(ImageWriter w) {
        }
    }
}
