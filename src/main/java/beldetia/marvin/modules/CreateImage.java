package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Creates off-screen images for image export and copying.
 */
public class CreateImage implements CallbackIface {
    /**
     * @param action    not used
     * @param parameter Object[]{Dimension size, Integer argb or Color background}; the image is
     *                  filled with the background. An image with a translucent background has an
     *                  alpha channel, and the background is stored back into parameter[1] as a
     *                  Color (with its alpha), the colour that stands for transparency.
     * @return the image
     */
    public Object callback(String action, Object parameter) {
        Object[] args = (Object[]) parameter;
        Dimension d = (Dimension) args[0];
        Color bg = (args[1] instanceof Color) ? (Color) args[1]
                   : new Color(((Integer) args[1]).intValue(), true);
        boolean opaque = bg.getAlpha() == 255;
        BufferedImage img = new BufferedImage(Math.max(d.width, 1), Math.max(d.height, 1),
                opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(bg);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        if (!opaque)
            args[1] = bg;
        return img;
    }
}
