package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Main Toolbar Layout
 *
 *
 * The top-level toolbar layout class for the sketch GUI.
 */
public class MainToolBar implements Serializable {

    /**
     * Main toolbar component.
     */
    JToolBar toolbar;

    private static final long serialVersionUID = 2044307383528987860L;

    /**
     * Template panel.
     */
    JPanel tmplPanel;

    /**
     * Extra Templates panel.
     */
    JPanel xtmplPanel;

    /**
     * Cards with templates for different categories.
     */
    JPanel tmplcards[];

    /**
     * Current card index.
     */
    int tmplgroup;

    /**
     * Is the toolbar vertical orientation.
     */
    boolean vertbar;

    /**
     * A sorted vector which contains the GUI elements
     * in horizontal layout order.
     */
    Vector horizcomps;

    /**
     * A sorted vector which contains the GUI elements
     * in vertical layout order.
     */
    Vector vertcomps;


    //-----------------------------------------------------------

    /**
     * Creates the toolbar and reads its definition from the XML resource.
     */
    void makeToolBar(String packageName,
                     MolEditor editor,
                     Font defFont,
                     Font atomLabelFont,
                     Font reactionPlusFont,
                     Font reactionArrowFont,
                     SketchPanel panel,
                     Vector extraTemplates) {

        // Each call builds a new toolbar; the listener below re-lays it out whenever its
        // orientation changes.
        toolbar = new JToolBar();

        // Set the same color and adjust rendering style
        if (Environment.JAVA15_COMPATIBLE) {
            Color bgcolor = toolbar.getBackground();
            if (bgcolor != null) {
                int rgb = bgcolor.getRGB();

                // Copies the background into a plain opaque Color built from its RGB value, so the
                // look and feel treats it as set by the program and does not replace it.
                Color c2 = new Color(rgb);
                toolbar.setBackground(c2);
            }
        }


        // Components of the toolbar change their position
        // depending on the orientation property.
        //
        toolbar.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("orientation")) {
                    // The new value is boxed as an Integer; anything other than VERTICAL is laid
                    // out horizontally.
                    int val = ((Integer) evt.getNewValue()).intValue();
                    relayout(val == JToolBar.VERTICAL);
                }
            }
        });


        // Create the main panel for the toolbar.
        GridBagLayout tmpGrid = new GridBagLayout();
        toolbar.setLayout(tmpGrid);

        // Layout information for both orientations.
        vertcomps = new Vector();
        // Both vectors hold alternating entries, a component then its GridBagConstraints, and
        // relayout reads them two at a time.
        horizcomps = new Vector();

        xtmplPanel = new JPanel();

        // The bundle entry "xml" names the definition resource, which is then looked up relative
        // to this class.
        String xmlName = CommandPlugger.getResourceBundle(getClass().getName(), packageName).getString("xml");

        InputStream myIS = Environment.getResourceAsStream(getClass(), xmlName);
        // A missing definition fails at once rather than leaving an empty toolbar.
        if (myIS == null) {
            throw new RuntimeException(xmlName + ": resource not found in " + getClass().getPackage());
        }
        try {
            readXML(myIS,
                    editor,
                    defFont,
                    atomLabelFont,
                    reactionPlusFont,
                    reactionArrowFont,
                    panel,
                    extraTemplates);
        } catch (IOException e) {
            // The I/O failure is rethrown unchecked so callers need not declare it.
            throw JavaLangUtil.newRuntimeException(e);
        } finally {
            try {
                myIS.close();
            } catch (IOException e) {
                // A failure while closing the definition resource is ignored.
            }
        }
    }

    /**
     * Read a definition for the main toolbar
     * from a file. The structure is an XML-like nested
     * structure of Tags in the form of <tag>.
     * <BR>Tags read:
     * <BR>toolbar: the main toolbar
     * <BR>button: a button in the toolbar
     * <BR>zoomButtons: special tag to set zoom
     * <BR>templatePanel: A panel with one
     * button group.
     */
    protected void readXML(InputStream is,
                           MolEditor editor,
                           Font defFont,
                           Font atomLabelFont,
                           Font reactionPlusFont,
                           Font reactionArrowFont,
                           SketchPanel panel,
                           Vector extraTemplates) throws IOException {
        MSketchGUIXMLReader gr = new MSketchGUIXMLReader(is);
        String tag;
        try {
            // Only "toolbar" tags are acted on at the top level; other tags here are read past,
            // and several toolbar sections all append to the same vectors.
            while ((tag = gr.readNextTag()) != null) {

                if (tag.equalsIgnoreCase("toolbar")) {
                    // Read the base components of the toolbar
                    // because this is a toolbar element
                    this.readToolBar(gr,
                            editor,
                            defFont,
                            atomLabelFont,
                            reactionPlusFont,
                            reactionArrowFont,
                            panel,
                            extraTemplates);
                }
            }
        } catch (IOException e) {
            // Prefixes the reader's line count so the message points into the definition; the
            // original exception is kept as the cause where possible.
            IOException xt = new IOException("" + gr.getLineCount() + ": " + e.getMessage());
            JavaLangUtil.setCauseIfPossible(xt, e);
            throw xt;
        }
    }


    /**
     * Read a toolbar definition.
     * Add an element to the vertical and
     * the horizontal vector in the order
     * it was read from the input.
     * Each element is added as a Component
     * followed by its GridBagConstraints.
     * Read from the input until a </toolbar> tag
     * is read
     */
    private void readToolBar(MSketchGUIXMLReader gr,
                             MolEditor editor,
                             Font defFont,
                             Font atomLabelFont,
                             Font reactionPlusFont,
                             Font reactionArrowFont,
                             SketchPanel panel,
                             Vector extraTemplates) throws IOException {
        String tag;

        // Each read writes the horizontal constraints into index 0 and the vertical ones into
        // index 1.
        GridBagConstraints[] cons = new GridBagConstraints[2];
        while ((tag = gr.readNextTag()) != null) {
            JComponent comp = null;

            // Only a closing, non-single toolbar tag ends this section; end of input also ends it.
            if (tag.equalsIgnoreCase("toolbar") && gr.isTagClosing() && !gr.isTagSingle()) {
                // End of Buttons
                break;
            } else if (tag.equalsIgnoreCase("button")) {
                comp = gr.readButton(tag, editor, atomLabelFont, reactionPlusFont, reactionArrowFont, panel, extraTemplates, cons);
            } else if (tag.equalsIgnoreCase("zoomButtons")) {
                comp = gr.readZoomButtons(tag, editor, defFont, panel, cons).panel;
            } else if (tag.equalsIgnoreCase("templatePanel")) {
                this.tmplPanel = gr.readTemplatePanel(tag, cons);
                comp = tmplPanel;
            } else {
                // An unknown tag aborts the whole read, and readXML adds the line number.
                throw new IOException("tag \"" + tag + "\" not allowed in definitions");
            }

            // The same component goes into both vectors in the same order, keeping the
            // component/constraints pairs aligned.
            horizcomps.addElement(comp);
            horizcomps.addElement(cons[0]);

            vertcomps.addElement(comp);
            vertcomps.addElement(cons[1]);
        }
    }


    //-----------------------------------------------------------

    /**
     * Depending on the orientation property elements change their
     * layout. No elements are added in this class.
     * A Vector with elements and constraints for each
     * orientation like:
     * <BR>{Component,GridBagConstraints,Component,GridBagConstraints,...}
     *
     * @param vertorientation If "true" main-toolbar's layout manager will be
     * vertical
     */
    void relayout(boolean vertorientation) {
        this.vertbar = vertorientation;
        // An empty Grid Bag Layout
        GridBagLayout layout = new GridBagLayout();
        // Components are shared by both vectors, so the toolbar is emptied before re-adding them
        // in the order for the new orientation.
        toolbar.removeAll();
        toolbar.setLayout(layout);

        Enumeration en = (vertbar ? vertcomps : horizcomps).elements();
        while (en.hasMoreElements()) {
            Component comp = (Component) en.nextElement();
            // Relies on the vector holding whole pairs; an odd length makes nextElement throw
            // here.
            GridBagConstraints constr = (GridBagConstraints) en.nextElement();

            // Do not allow the focus to leave the canvas
            MolPanel.allowFocus(comp, false);
            toolbar.add(comp);
            layout.setConstraints(comp, constr);
        }

        LayoutManager oldLayout = tmplPanel != null ? tmplPanel.getLayout() : null;

        // Only a template panel already built by changeTmplPanelGUI, which uses GridBagLayout, has
        // its children re-oriented.
        if (oldLayout != null && oldLayout instanceof GridBagLayout) {

            int axis = vertbar ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS;
            GridBagLayout gbl = (GridBagLayout) oldLayout;

            int gx = 0;
            Container comp;

            // The extra template panel always takes cell (0,0) and stretches across the bar: full
            // width in a vertical bar, full height in a horizontal one; gx counts cells used.
            if ((comp = xtmplPanel) != null) {
                comp.setLayout(new BoxLayout(comp, axis));

                // Replace
                GridBagConstraints gbc = gbl.getConstraints(comp);
                gbc.gridx = 0;
                gbc.gridy = 0;
                if (vertbar) {
                    gbc.weightx = 1.0;
                    gbc.weighty = 0.0;
                } else {
                    gbc.weightx = 0.0;
                    gbc.weighty = 1.0;
                }
                gbl.setConstraints(comp, gbc);
                gx++;
            }

            // Only the current card gets the new box axis; other cards get theirs when
            // changeTmplPanelGUI shows them.
            if ((comp = tmplcards[tmplgroup]) != null) {
                comp.setLayout(new BoxLayout(comp, axis));
            }

            // Template panel.
            int cc = tmplPanel.getComponentCount();
            if (cc > 0) {
                // The last child is the card wrapper that changeTmplPanelGUI adds last; with gx =
                // 1 it moves to (0,1) in a vertical bar or (1,0) in a horizontal one.
                comp = (Container) tmplPanel.getComponent(cc - 1);

                GridBagConstraints gbc = gbl.getConstraints(comp);
                if (vertbar) {
                    gbc.gridx = 0;
                    gbc.gridy = gx;
                } else {
                    gbc.gridx = gx;
                    gbc.gridy = 0;
                }
                gbl.setConstraints(comp, gbc);
            }

        }

    }

    /**
     * Update the GUI for the template panel
     */
    void changeTmplPanelGUI(int atgroup, Color color) {
        // Does nothing until a templatePanel tag has been read.
        if (tmplPanel == null) {
            return;
        }
        // An empty Grid Bag Layout
        GridBagLayout layout = new GridBagLayout();
        // The panel is rebuilt from scratch; the extra panel is included only when it holds
        // components.
        tmplPanel.removeAll();
        tmplPanel.setLayout(layout);

        // Basic constraints:
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;

        if (xtmplPanel.getComponentCount() != 0) {
            xtmplPanel.setBackground(color);
            xtmplPanel.setLayout(new BoxLayout(xtmplPanel, vertbar ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
            tmplPanel.add(xtmplPanel);

            // Constraints for extra template panel:
            gbc.weightx = vertbar ? 1.0 : 0.0;
            gbc.weighty = vertbar ? 0.0 : 1.0;
            gbc.fill = vertbar ? GridBagConstraints.HORIZONTAL : GridBagConstraints.VERTICAL;
            layout.setConstraints(xtmplPanel, gbc);
            // Moves one cell along the bar so the card follows the extra panel; the layout has
            // already stored a copy of gbc, so reusing it is harmless.
            if (vertbar) {
                gbc.gridy++;
            } else {
                gbc.gridx++;
            }
        }

        // Create the one card for this group
        JPanel gp1 = new JPanel();
        // A one-cell GridLayout makes the card fill whatever space the grid bag gives the wrapper;
        // relayout finds this wrapper as the last child.
        gp1.setLayout(new GridLayout(1, 1));
        // atgroup must be a valid index into tmplcards.
        JPanel gp = tmplcards[atgroup];
        gp.setBackground(color);
        gp.setLayout(new BoxLayout(gp, vertbar ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        gp1.add(gp);
        tmplPanel.add(gp1);

        // Constraints for regular template panel:
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        layout.setConstraints(gp1, gbc);
    }

    /**
     * Enable/disable the reaction symbols
     * depending on the variant options
     */
    void enableSyms(MolEditor editor) {
        // Only direct children of the toolbar are checked; buttons nested in panels are not
        // visited, and buttons without a molecule keep their state.
        for (int i = 0; i < toolbar.getComponentCount(); ++i) {
            Component comp = toolbar.getComponent(i);
            if (comp instanceof MolButton) {
                MolButton but = (MolButton) comp;
                Molecule mol = but.getMol();
                if (mol != null) {
                    but.setEnabled(editor.isAllowed(mol));
                }
            }
        }
    }

    /**
     * Set any color or font properties of the GUI according to the skin
     */
    void setSkin(String lookFeelName) {
        // Applies only to the Metal look and feel, and only once the toolbar exists.
        if (lookFeelName.equals("javax.swing.plaf.metal.MetalLookAndFeel") && toolbar != null) {
            // Set the same color and adjust rendering style
            if (Environment.JAVA15_COMPATIBLE) {
                Color bgcolor = toolbar.getBackground();
                toolbar.setBackground(bgcolor);
            }
        }
    }
}
