package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.event.ActionEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * The Pages › Fit dialog: asks whether the page width, the page height or the whole page is to
 * be fitted into the window, and runs the matching page command of the panel.
 */
public class Fit implements CallbackIface {
    /** The page commands of the panel, in the order of the choices. */
    private static final String[] COMMANDS = {"fitPageWidth", "fitPageHeight", "fitPage"};

    private static final ResourceBundle RESOURCES;
    static {
        ResourceBundle rb = null;
        try {
            rb = MolPanel.getResourceBundle(Fit.class.getName());
        } catch (MissingResourceException e) {
            System.err.println("Fit.properties not found");
            System.exit(1);
        }
        RESOURCES = rb;
    }

    private MolPanel panel;

    /**
     * "setSketchPanel" (or "setMolPanel") sets the panel, "show" asks and fits.
     */
    public Object callback(String name, Object obj) {
        if (name.equals("setSketchPanel") || name.equals("setMolPanel")) {
            panel = (MolPanel) obj;
        } else if (name.equals("show")) {
            String[] choices = new String[COMMANDS.length];
            for (int i = 0; i < choices.length; i++) {
                choices[i] = MolPanel.getLabelResource(MolPanel.GRESOURCES, COMMANDS[i]);
            }
            Object c = JOptionPane.showInputDialog(panel, RESOURCES.getString("question"),
                    RESOURCES.getString("title"), JOptionPane.QUESTION_MESSAGE, null,
                    choices, choices[2]);
            for (int i = 0; i < choices.length; i++) {
                if (choices[i].equals(c)) {
                    panel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, COMMANDS[i]));
                }
            }
        }
        return null;
    }
}
