package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the 3D scene engine's tool dialog: a dialog owned by the window of the scene.
 */
public class MSpaceDialog extends JDialog {
    protected final GraphicScene graphicScene;

    public MSpaceDialog(GraphicScene scene) {
        super((Frame) SwingUtilities.getAncestorOfClass(Frame.class, scene));
        graphicScene = scene;
        setLocationRelativeTo(scene);
    }
}
