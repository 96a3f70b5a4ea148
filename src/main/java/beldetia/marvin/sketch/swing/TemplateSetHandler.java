package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Font;
import java.beans.PropertyChangeSupport;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JPanel;

/**
 * The template sets of the toolbar ("ttmpls") or of the Insert menu ("tmpls"). A set is
 * defined as "name:path"; a leading '-' puts a separator before it in the menus. Sets 0-127
 * are loaded on demand, 128-255 (user sets) at start.
 */
public class TemplateSetHandler {
    /** One button panel per set, filled by the loaders. */
    public JPanel[] tmplcards = null;
    public TemplateSet[] tmpls = new TemplateSet[256];

    private final boolean tool;
    private final String key;
    private final SketchPanel panel;

    public TemplateSetHandler(boolean tool, String key, SketchPanel panel, String[] defs) {
        this.tool = tool;
        this.key = key;
        this.panel = panel;
        for (int i = 0; i < defs.length && i < tmpls.length; ++i) {
            tmpls[i] = parse(defs[i]);
        }
    }

    /** The definitions key+"0" ... key+"255" of the bundle. */
    public static String[] getDefs(ResourceBundle rc, String key) {
        String[] defs = new String[256];
        for (int i = 0; i < defs.length; ++i) {
            try {
                defs[i] = rc.getString(key + i);
            } catch (MissingResourceException ex) {
                // no such set
            }
        }
        return defs;
    }

    private static TemplateSet parse(String def) {
        if (def == null || def.trim().length() == 0) {
            return null;
        }
        def = def.trim();
        boolean sep = def.startsWith("-");
        if (sep) {
            def = def.substring(1);
        }
        int c = def.indexOf(':');
        return c < 0 ? new TemplateSet(def, def, sep) : new TemplateSet(def.substring(0, c), def.substring(c + 1), sep);
    }

    /** Highest defined set index plus one. */
    public int getSetCount() {
        for (int i = tmpls.length - 1; i >= 0; --i) {
            if (tmpls[i] != null) {
                return i + 1;
            }
        }
        return 0;
    }

    public TemplateSet getSet(int i) {
        return i >= 0 && i < tmpls.length ? tmpls[i] : null;
    }

    /** Applies a "tmpls<n>" (or "ttmpls<n>") parameter. */
    public void setTmplsParameter(Properties props, String property, PropertyChangeSupport pcs) {
        try {
            setTemplates(Integer.parseInt(property.substring(key.length())), props.getProperty(property), pcs);
        } catch (NumberFormatException ex) {
            // not an indexed set
        }
    }

    public void setTemplates(int ind, String def, PropertyChangeSupport pcs) {
        TemplateSet old = tmpls[ind];
        tmpls[ind] = parse(def);
        if (pcs != null) {
            pcs.firePropertyChange(key + ind, old != null ? old.getName() + ":" + old.getPath() : null, def);
        }
    }

    /** Reports a change of a template card; false if the card is not one of this handler's. */
    public boolean templateChanged(JPanel card, boolean hasSgroup, PropertyChangeSupport pcs) {
        if (tmplcards == null) {
            return false;
        }
        for (int i = 0; i < tmplcards.length; ++i) {
            if (tmplcards[i] == card) {
                if (pcs != null) {
                    pcs.firePropertyChange("templateChanged", null, key + i);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the card of the loaded set with template buttons. Tool ids are 65536 + set (65791
     * for the extra templates, which go to xtbx[0]); large set ids are 65792 + set.
     */
    public void templateLoadingFinished(Molecule[] mols, long tag, JPanel[] xtbx, Font font, Vector sketchButtons, MainToolBar bar) {
        if (mols == null) {
            return;
        }
        int group = (int) (tag - (tool ? 65536 : 65792));
        JPanel card;
        if (tool && group == 255) {
            card = xtbx[0];
        } else if (tmplcards != null && group >= 0 && group < tmplcards.length) {
            card = tmplcards[group];
        } else {
            return;
        }
        card.removeAll();
        for (int i = 0; i < mols.length; ++i) {
            if (mols[i].getDim() == 0) {
                mols[i].clean(2, null); // templates given without coordinates (e.g. SMILES)
            }
            TemplateButton b = new TemplateButton("", panel, mols[i], tool);
            b.setFont(font);
            b.setMol(mols[i]);
            card.add(b);
            if (tool) {
                sketchButtons.addElement(b);
                b.addMouseListener(panel);
            }
        }
        if (tool && group != 255) {
            changeTmplPanelGUI(group, font);
        } else if (!tool && group < 128) {
            showTemplateFrame(group);
        }
        panel.validate();
    }

    /** Shows the given tool template set in the toolbar. */
    public void changeTmplPanelGUI(int group, Font font) {
        if (tmplcards == null || group < 0 || group >= tmplcards.length) {
            return;
        }
        panel.bigbar.tmplgroup = group;
        panel.bigbar.changeTmplPanelGUI(group, panel.getBackground());
        panel.validate();
    }

    /** Opens (or shows again) the template window of a large set. */
    public void showTemplateFrame(int group) {
        TemplateSet ts = getSet(group);
        if (ts == null || tmplcards == null) {
            return;
        }
        CallbackIface cbi = ts.getFrameCBI();
        if (cbi == null) {
            cbi = (CallbackIface) MarvinModule.load("sketch.swing.TemplateFrame", panel);
            ts.setFrameCBI(cbi);
            cbi.callback("createAndShow", new Object[] { ts.getName(), tmplcards[group], panel,
                    panel.tmplCheckBoxMenuItems != null ? panel.tmplCheckBoxMenuItems[group] : null,
                    Boolean.valueOf(group >= 128) });
        } else {
            cbi.callback("show", null);
        }
    }

    /** An empty template button for a template window. */
    public TemplateButton createTemplateButton(boolean editable, Font font) {
        TemplateButton b = new TemplateButton("", panel, new Molecule(), false);
        b.setEditable(editable);
        b.setFont(font);
        return b;
    }

    /** The down wedge display option changed: the template buttons are repainted. */
    public void setDownWedgeFlag(int dw) {
        if (tmplcards != null) {
            for (int i = 0; i < tmplcards.length; ++i) {
                if (tmplcards[i] != null) {
                    tmplcards[i].repaint();
                }
            }
        }
    }
}
