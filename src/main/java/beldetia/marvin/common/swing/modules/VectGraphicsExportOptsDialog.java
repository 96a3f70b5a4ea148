/*
 * Supplies vector export backgrounds as ExportGraphics objects of the given size and background,
 * without alpha support.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.ExportGraphics;

import java.awt.Dimension;

public class VectGraphicsExportOptsDialog extends ImageExportOptsDialog {

    protected Object[] createBackgrounds(Dimension dim, int number) {
        Object[] aRet = new Object[number];
        for (int i = 0; i < aRet.length; i++) {
            aRet[i] = new ExportGraphics(dim, getBackground());
        }

        return aRet;
    }

    protected boolean isAlphaSupported() {
        return false;
    }

}
