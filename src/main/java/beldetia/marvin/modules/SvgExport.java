package beldetia.marvin.modules;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;

/**
 * Export/Save as Scalable Vector Graphics module (with Apache Batik).
 */
public class SvgExport extends ImageExport {
    /** Writes gzip-compressed SVG (svgz). */
    public boolean compressionEnabled = false;

    /**
     * A new SVG generator: a Graphics2D that records the drawing in an SVG document.
     */
    public static SVGGraphics2D createSvgGenerator() {
        return new SVGGraphics2D(GenericDOMImplementation.getDOMImplementation()
                .createDocument("http://www.w3.org/2000/svg", "svg", null));
    }

    /**
     * Result : SVG document (byte[], UTF-8)
     */
    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol);
        MolPainter mp = new MolPainter(new MolPainterCommon());
        Dimension d = initPainter(mp, mol);
        SVGGraphics2D g = createSvgGenerator();
        g.setSVGCanvasSize(d);
        g.setBackground(mp.getCommon().getBackground());
        g.clearRect(0, 0, d.width, d.height);
        paint(mol, mp, g);
        return doExportImage(g, null);
    }

    /**
     * @param image the SVGGraphics2D drawn on
     * @return the SVG document, gzipped if compression is enabled
     */
    public byte[] doExportImage(Object image, MProgressMonitor pm) throws MolExportException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            OutputStream os = compressionEnabled ? new GZIPOutputStream(bytes) : bytes;
            Writer w = new OutputStreamWriter(os, "UTF-8");
            ((SVGGraphics2D) image).stream(w, true);
            w.close();
        } catch (IOException ex) {
            throw new MolExportException(ex.getMessage());
        }
        return bytes.toByteArray();
    }
}
