/*
 * Shows the sketcher's scale as a percentage of the default scale in a toolbar label, and updates
 * it on each "scale" property change of the panel.
 */
package beldetia.marvin.sketch.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The zoom label of the toolbar: the scale of the sketcher in percent of the default scale.
 */
public class ZoomButton extends JLabel implements PropertyChangeListener {
    private static final long serialVersionUID = 1L;

    public ZoomButton(SketchPanel panel) {
        super("", SwingConstants.CENTER);
        panel.addPropertyChangeListener(this);
        show(panel.getScale());
    }

    private void show(double scale) {
        // A non-positive scale shows as 100%. Otherwise a scale twice DEFAULT_SCALE gives 200,
        // rounded to a whole percent.
        setText(Math.round((scale > 0 ? scale : SketchPanel.DEFAULT_SCALE) * 100 / SketchPanel.DEFAULT_SCALE) + "%");
    }

    public void propertyChange(PropertyChangeEvent e) {
        if ("scale".equals(e.getPropertyName()) && e.getNewValue() instanceof Double) {
            show(((Double) e.getNewValue()).doubleValue());
        }
    }
}
