package beldetia.marvin.modules;

import beldetia.marvin.common.swing.ExportGraphics;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.freehep.graphics2d.VectorGraphics;

/**
 * Base of the vector graphics export modules written with FreeHEP (EMF, PDF).
 * The picture is drawn on the Graphics2D of an ExportGraphics, which the module creates on the
 * "createGraphics" callback; "doExportImage" (or the method of that name) then ends the drawing
 * and returns the file contents.
 */
abstract class VectGraphicsExport extends ImageExport {
    /** Output stream of each graphics started and not yet exported. */
    private final Hashtable streams = new Hashtable();

    /** The format's graphics writing to the stream, with its properties set. */
    protected abstract VectorGraphics createVectorGraphics(OutputStream os, Dimension size);

    /**
     * Result : the file contents (byte[])
     */
    public Object convert(Molecule mol) throws MolExportException {
        mol = preconvert(mol);
        MolPainter mp = new MolPainter(new MolPainterCommon());
        ExportGraphics eg = new ExportGraphics(initPainter(mp, mol), mp.getCommon().getBackground());
        paint(mol, mp, eg.getGraphics2D(this));
        return doExportImage(eg, null);
    }

    /**
     * "createGraphics" with {Dimension size, Color background}: starts a new picture and returns
     * its Graphics2D; "doExportImage" with {ExportGraphics}: the file contents (byte[]).
     */
    public Object callback(String key, Object args) {
        if (key.equals("createGraphics")) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            VectorGraphics g = createVectorGraphics(os, (Dimension) ((Object[]) args)[0]);
            g.setDeviceIndependent(true); // no screen size asked: works headless
            g.startExport();
            streams.put(g, os);
            return g;
        } else if (key.equals("doExportImage")) {
            return doExportImage(((Object[]) args)[0], null);
        }
        return super.callback(key, args);
    }

    /**
     * @param image the ExportGraphics drawn on
     * @return the file contents
     */
    public byte[] doExportImage(Object image, MProgressMonitor pm) {
        VectorGraphics g = (VectorGraphics) ((ExportGraphics) image).getGraphics2D(this);
        g.endExport();
        return ((ByteArrayOutputStream) streams.remove(g)).toByteArray();
    }
}
