/*
 * Writes molecule drawings as EMF: the shared vector export draws into the graphics context made
 * here.
 */
package beldetia.marvin.modules;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.emf.EMFGraphics2D;

/**
 * Export/Save as Windows Enhanced Metafile (EMF) module.
 */
public class EmfExport extends VectGraphicsExport {
    /**
     * Output goes to os at the given size.
     */
    protected VectorGraphics createVectorGraphics(OutputStream os, Dimension size) {
        return new EMFGraphics2D(os, size);
    }
}
