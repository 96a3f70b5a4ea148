/*
 * Toolbar button with two stages, told apart only by which icon table the icons field points to.
 * In the arrow stage it shows the "React" label, uses behavior 2 (the popup opens after a long
 * press), and offers a popup with one item per arrow icon. Choosing an item sets the arrow type on
 * the button's ArrowSM and passes that mode to the sketch panel. In the component stage it shows a
 * Reactant, Product or Agent label and icon, uses behavior 0, and its menu is disabled. The arrow
 * index is kept while in the component stage, so returning to arrows restores the last arrow
 * chosen.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.modules.ArrowSM;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Button for arrow/component selection.
 */
public class ReactionButton extends MenuButton {
    private static final long serialVersionUID = 563158119930940699L;

    public static final int ARROW = 0;
    public static final int COMPONENT = 1;

    /**
     *  Byte string format for the different arrow icons.
     */
    private static final String[] ICON_ARROW0 = {"1000000000000000000300u000F00u3---y-----F0WF00F00E00C000000000000000", null, null, null, null};
    private static final String[] ICON_ARROW1 = {"1000000000000000000000000CC0SW3y--y--F--Fm1E0CC000000000000000000000", null, null, null, null};
    private static final String[] ICON_ARROW2 = {"1000000000000000000300u000Fm--3---00u---F--F00F00E00C000000000000000", null, null, null, null};
    private static final String[] ICON_ARROW3 = {"1000000000000000000300u000Fm--3---000m--Fy--0F00m100C000000000000000", null, null, null, null};

    /**
     *  Byte string format for the different component icons
     */
    private static final String[] ICON_REACTANT = {"10000000000W70000W7U0008C0i100C1m-70-F00C30R00W03C00000U000000000000", null, null, null, null};
    private static final String[] ICON_PRODUCT = {"100000000000W70000W7UW00060Cm00-F0+-08m00W10320003C00000U00000000000", null, null, null, null};
    private static final String[] ICON_AGENT = {"100000000000y00000ym3000W1W1000m3F00000F000000C00W1u-VW--10W10030000", null, null, null, null};

    /**
     * Both tables are compared by reference in getStage and getIndex, so the icons field must only
     * ever hold one of these two arrays.
     */
    private static final String[][] ARROW_ICONS = {ICON_ARROW0, ICON_ARROW1, ICON_ARROW2, ICON_ARROW3};
    private static final String[][] COMPONENT_ICONS = {ICON_REACTANT, ICON_PRODUCT, ICON_AGENT};

    public static final String ARROW_LABEL = "React";
    public static final String[] COMPONENT_LABELS = {"Reactant", "Product", "Agent"};
    private static final Font BSFONT = new Font("SansSerif", Font.BOLD, 10);

    private String[][] icons = ARROW_ICONS;
    private int arrowIndex = 0;
    private int componentIndex = 0;
    private SketchPanel sketchPanel = null;

    /**
     * Runs as a field initializer, after the superclass constructor and before the constructor
     * body, so the popup exists before setArrowStage is first called.
     */
    private JPopupMenu popup = createPopup();

    public ReactionButton(SketchPanel sketchPanel, int index) {
        super(" React ", 2, new ArrowSM.Reaction(sketchPanel.getEditor(), Integer.MIN_VALUE));
        this.sketchPanel = sketchPanel;
        setFont(BSFONT);
        // The index selects a row of ARROW_ICONS, so it must be 0 to 3.
        setArrowStage(index);
    }

    public int getStage() {
        return icons == ARROW_ICONS ? ARROW : COMPONENT;
    }

    public int getIndex() {
        return icons == ARROW_ICONS ? arrowIndex : componentIndex;
    }

    public void setComponentStage(int index) {

        // Skips the work when the same component is already shown; a different index, or a switch
        // from the arrow stage, falls through.
        if (icons == COMPONENT_ICONS && componentIndex == index) {
            return;
        }
        icons = COMPONENT_ICONS;
        this.componentIndex = index;
        // Both text slots get the same label, for example index 2 gives "Agent" twice.
        setText(0, COMPONENT_LABELS[componentIndex]);
        setText(1, COMPONENT_LABELS[componentIndex]);
        setIcons(icons[componentIndex]);
        setBehavior(0);
    }

    /**
     * Keeps the stored arrowIndex, so the arrow chosen before the component stage comes back.
     */
    public void setArrowStage() {

        if (icons == ARROW_ICONS) {
            return;
        }
        icons = ARROW_ICONS;

        setArrowStage(arrowIndex);
    }

    public void setArrowStage(int index) {
        this.arrowIndex = index;
        setText(0, ARROW_LABEL);
        setText(1, ARROW_LABEL);
        setIcons(icons[arrowIndex]);
        setBehavior(2);
    }


    /**
     * Listen for menu item selections, and
     * dispatch (with help from the superclass)
     * accordingly.
     */
    public void actionPerformed(ActionEvent e) {

        // The superclass opens the popup when the long-press timer fires; menu items are handled
        // below.
        super.actionPerformed(e);

        if (e.getSource() instanceof JMenuItem) {
            // The action command is the item position set in createPopup, so choosing the third
            // item gives "2", arrowIndex 2, and sm.setType(2).
            setArrowStage(Integer.parseInt(e.getActionCommand()));
            // The cast relies on the sketch mode given to the constructor being an ArrowSM.
            ArrowSM sm = (ArrowSM) getSketchMode();
            sm.setType(arrowIndex);
            setSketchMode(sm);
            sketchPanel.setSketchMode(sm, false, false, false, false);

            repaint();
        }
    }

    /**
     * The menu is enabled only in the Arrow Stage
     */
    protected boolean isMenuEnabled() {
        // MenuButton checks this both when painting the menu triangle and before reacting to a
        // left press.
        return getStage() == ARROW;
    }

    /** @return Returns the actual popup */
    protected JPopupMenu getPopup() {
        return popup;
    }

    /**
     * Build the pull-down menu sub-icons
     */
    private JPopupMenu createPopup() {
        JPopupMenu menu = new JPopupMenu();
        for (int i = 0; i < ARROW_ICONS.length; i++) {
            // Only the first string of each icon entry is used, drawn in black.
            ImageIcon icon = new ImageIcon(mkImg(ARROW_ICONS[i][0], Color.black.getRGB()));
            JMenuItem item = new JMenuItem();
            item.setIcon(icon);
            item.addActionListener(this);
            item.setActionCommand("" + i);
            menu.add(item);
        }
        return menu;
    }

}
