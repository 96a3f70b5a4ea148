package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;

import javax.swing.JPanel;

/**
 * The zoom controls of the toolbar: a label with the zoom, zoom in, autoscale and zoom out.
 */
public class ZoomButtons {
    public JPanel panel;
    public MolButton zoomInButton;
    public MolButton zoomOutButton;
    public MolButton autoButton;
}
