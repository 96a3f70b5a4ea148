package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MObject;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The "Graphics" tab of the format dialog: one text field for each attribute that all the
 * selected graphical objects have (colour, thickness, arrow heads, background ...).
 * A field shows the common value, or stays empty when the objects differ.
 */
public class MObjectPropertiesPanel extends JPanel {

    private MObject[] mObjects;
    private Vector keys = new Vector();
    private Vector fields = new Vector();

    /**
     * @param sketchPanel the editor
     * @param mObjects the objects to format, or null
     * @param dialog the owner dialog
     */
    public MObjectPropertiesPanel(SketchPanel sketchPanel, MObject[] mObjects, JDialog dialog) {
        super(new GridBagLayout());
        this.mObjects = mObjects;
        if (mObjects == null || mObjects.length == 0) {
            return;
        }
        mObjects[0].addAttributeKeys(keys);
        for (int i = 1; i < mObjects.length; i++) {
            Vector k = new Vector();
            mObjects[i].addAttributeKeys(k);
            keys.retainAll(k);
        }
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.left = gbc.insets.right = 4;
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.elementAt(i);
            String value = mObjects[0].getAttribute(key);
            for (int j = 1; j < mObjects.length && value != null; j++) {
                if (!value.equals(mObjects[j].getAttribute(key))) {
                    value = null;
                }
            }
            JTextField field = new JTextField(value != null ? value : "", 12);
            fields.addElement(field);
            gbc.gridy = i;
            gbc.gridx = 0;
            add(new JLabel(key), gbc);
            gbc.gridx = 1;
            add(field, gbc);
        }
    }

    /**
     * Sets the edited attributes on all objects. Empty fields are left alone, and a value the
     * object cannot parse leaves that attribute unchanged.
     */
    public void performChanges() {
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.elementAt(i);
            String value = ((JTextField) fields.elementAt(i)).getText().trim();
            if (value.length() == 0) {
                continue;
            }
            for (int j = 0; j < mObjects.length; j++) {
                if (!value.equals(mObjects[j].getAttribute(key))) {
                    try {
                        mObjects[j].setAttribute(key, value);
                    } catch (NumberFormatException e) {
                        // not a number: attribute unchanged
                    }
                }
            }
        }
    }
}
