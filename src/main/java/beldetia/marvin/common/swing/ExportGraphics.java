package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;

/**
 * A vector image being drawn for an export module (EMF, PDF, metafile copy). The module
 * supplies the Graphics2D of its format through its "createGraphics" callback, which gets the
 * size and the background colour; the picture is painted on that Graphics2D, and the module then
 * receives this object again to write the image.
 */
public class ExportGraphics {
    private final Dimension size;
    private final Color background;
    private Graphics2D graphics;

    public ExportGraphics(Dimension size, Color background) {
        this.size = new Dimension(size);
        this.background = background;
    }

    /**
     * The graphics to paint on, created by the exporter on the first call (with the background
     * filled) and the same object on later calls.
     */
    public synchronized Graphics2D getGraphics2D(CallbackIface exporter) {
        if (graphics == null) {
            graphics = (Graphics2D) exporter.callback("createGraphics",
                                                      new Object[] {size, background});
            if (background != null) {
                graphics.setColor(background);
                graphics.fillRect(0, 0, size.width, size.height);
            }
        }
        return graphics;
    }
}
