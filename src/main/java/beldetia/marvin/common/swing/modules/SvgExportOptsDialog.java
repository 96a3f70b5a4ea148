/*
 * Sets up the image export options dialog for SVG output: it adds a compression checkbox row,
 * provides SVG generator canvases with the chosen size and background color, reports that alpha is
 * unsupported, and hands the inherited compression setting to a new SvgExport module.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.modules.SvgExport;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;

import org.apache.batik.svggen.SVGGraphics2D;

public class SvgExportOptsDialog extends ImageExportOptsDialog {

    protected void addPanels(GridBagLayout gridbag, GridBagConstraints constraints, JDialog dialog) {
        constraints.gridy++;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridwidth = 1;
        gridbag.setConstraints(addCompressionCheckBox(dialog), constraints);
    }

    /**
     * Each generator is sized to dim and cleared with the inherited background color, giving
     * number blank canvases.
     */
    protected Object[] createBackgrounds(Dimension dim, int number) {
        SVGGraphics2D[] aRet = new SVGGraphics2D[number];
        for (int i = 0; i < number; i++) {
            SVGGraphics2D bkg = SvgExport.createSvgGenerator();
            bkg.setSVGCanvasSize(dim);
            bkg.setBackground(bgColor);
            bkg.clearRect(0, 0, dim.width, dim.height);
            aRet[i] = bkg;
        }

        return aRet;
    }

    protected boolean isAlphaSupported() {
        return false;
    }

    protected Object createExportModule() {
        SvgExport ret = new SvgExport();
        ret.compressionEnabled = compressionEnabled;

        return ret;
    }

}
