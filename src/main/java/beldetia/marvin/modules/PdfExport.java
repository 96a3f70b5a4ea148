package beldetia.marvin.modules;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.OutputStream;
import java.util.Properties;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

/**
 * Export/Save as PDF module: one page of the image's size.
 */
public class PdfExport extends VectGraphicsExport {
    protected VectorGraphics createVectorGraphics(OutputStream os, Dimension size) {
        PDFGraphics2D g = new PDFGraphics2D(os, size);
        Properties p = new Properties();
        p.setProperty(PDFGraphics2D.PAGE_SIZE, PDFGraphics2D.CUSTOM_PAGE_SIZE);
        UserProperties.setProperty(p, PDFGraphics2D.CUSTOM_PAGE_SIZE, size);
        UserProperties.setProperty(p, PDFGraphics2D.PAGE_MARGINS, new Insets(0, 0, 0, 0));
        UserProperties.setProperty(p, PDFGraphics2D.FIT_TO_PAGE, false);
        g.setProperties(p);
        return g;
    }
}
