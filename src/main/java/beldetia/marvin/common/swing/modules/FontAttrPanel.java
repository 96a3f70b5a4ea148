/*
 * Builds a Swing panel for editing a text font's family, size, style and colour, with an optional
 * message component beside or below. The constructor places up to three sub-panels in one
 * GridBagLayout: family and size components from FontFamilySizeComponents plus a style combo, a
 * colour label with a choose button and a reset button, and the message panel. The bit flags
 * decide which of these appear and whether they share a row. The panel is the listener for its own
 * style combo and colour buttons, and actionPerformed records the first user change of style or
 * colour in flags that callers read back next to the selected values.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.SwingUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * Panel to set the font family, size, style and color.
 */
public class FontAttrPanel extends JPanel
           implements ActionListener {
    
    /**
     * Bits OR-ed into the constructor's flags: F_NO_STYLE omits the style label and combo, F_COLOR
     * adds the colour controls, F_FONT_LINE keeps the style on the family/size row, and
     * F_COLOR_LINE puts the colour panel below the font panel and the message to its right.
     */
    public static final int F_NO_STYLE = 0x01;
    public static final int F_COLOR = 0x02;
    public static final int F_FONT_LINE = 0x04;
    public static final int F_COLOR_LINE = 0x08;


    private static final ResourceBundle RESOURCES;
    
    /**
     * Combo labels in the order plain, bold, italic, bold-italic, so index 0..3 equals Font.PLAIN,
     * Font.BOLD, Font.ITALIC and Font.BOLD|Font.ITALIC; getSelectedFont relies on this when it
     * passes the combo index as the style.
     */
    private static final String[] FONT_STYLES;

    static {
        // A missing bundle ends the JVM, so the class never initializes with a null bundle and the
        // getString calls below can assume one.
        ResourceBundle bundle = null;
        try {
            bundle = MolPanel.getResourceBundle(FontAttrPanel.class.getName());
        } catch (MissingResourceException e) {
            System.err.println("FontAttrPanel.properties not found");
            System.exit(1);
        }
        RESOURCES = bundle;
        FONT_STYLES = new String[] {
            bundle.getString("fontStyle.Plain"),
            bundle.getString("fontStyle.Bold"),
            bundle.getString("fontStyle.Italic"),
            bundle.getString("fontStyle.BoldItalic"),
        };
    }

    /**
     * Kept so setPanelEnabled can rebuild the titled border.
     */
    private String panelTitle;
    /**
     * May be null until chooseColor caches the chooser that the dialog used.
     */
    private JColorChooser fontColorChooser;
    
    private FontFamilySizeComponents fontCBoxes;
    private JLabel fontStyleLabel;
    private JComboBox fontStyleCBox;
    /**
     * Last known style index; actionPerformed compares the combo against it to detect a real
     * change.
     */
    private int fontStyle;
    private String defaultFontType;
    /**
     * Turns true on the first user style change; nothing in this class clears it.
     */
    private boolean fontStyleChg = false;
    private JLabel fontColorLabel;
    private JButton fontColor;
    /**
     * Current text colour; the reset button sets it to null.
     */
    private Color fontColorColor;
    private boolean fontColorChg = false;
    /**
     * Stays null unless F_COLOR was given.
     */
    private JButton fontColorReset;

    /**
     * selectedStyle must be a valid combo index (-1 to 3), or setSelectedIndex throws
     * IllegalArgumentException.
     */
    public FontAttrPanel(String panelTitle,
                         int flags,
                         String selectedFontFamily,
                         int selectedStyle,
                         double selectedSize,
                         Color selectedFontColor,
                         Component message,
                         JColorChooser colorChooser) {
        this.panelTitle = panelTitle;

        this.fontColorChooser = colorChooser;
        
        // With a null title the panel gets no decoration.
        if (panelTitle != null) {
            SwingUtil.decorateSubPanel(this, panelTitle);
        }
        
        ResourceBundle messages = RESOURCES;

        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);
        GridBagConstraints constraint = SwingUtil.createTopLeftConstraints();

        JPanel fontFamilyPanel = new JPanel();
        GridBagLayout ffLayout = new GridBagLayout();
        GridBagConstraints ffLayoutConstraint = SwingUtil.createTopLeftConstraints();
        
        fontFamilyPanel.setLayout(ffLayout);
        // Right inset spaces the columns of the family/size row.
        ffLayoutConstraint.insets.right = 10;
        
        fontCBoxes = new FontFamilySizeComponents(messages.
                                                  getString("fontLabel"),
                                                  selectedFontFamily,
                                                  messages.
                                                  getString("fontSizeLabel"),
                                                  selectedSize);
        JComponent comps[] = fontCBoxes.getJComponents();
                
        // Each family/size component goes into the next column of row 0.
        for (int i = 0; i < comps.length ; i++ ) {
            ffLayout.setConstraints(fontFamilyPanel.add(comps[i]), ffLayoutConstraint);
            ffLayoutConstraint.gridx++;
        }

        // The style combo is built even with F_NO_STYLE, so the getters and setPanelEnabled can
        // use it unconditionally.
        fontStyleCBox = new JComboBox(FONT_STYLES);
        // The selection is set before the listener is added, so the initial value fires no action
        // here and fontStyleChg stays false.
        fontStyleCBox.setSelectedIndex(fontStyle = selectedStyle);
        fontStyleCBox.setActionCommand("fontStyle");
        fontStyleCBox.addActionListener(this);

        if ((flags & F_NO_STYLE) == 0) {
            fontStyleLabel = new JLabel(messages.getString("fontStyleLabel"));
            
            // F_FONT_LINE continues the row after the size controls; otherwise the style moves to
            // a new row, with its label stretched and right-aligned so it sits against the combo.
            if ((flags & F_FONT_LINE) != 0) {
                ffLayoutConstraint.gridx++;
            } else {
                ffLayoutConstraint.gridx = 0;
                ffLayoutConstraint.gridy++;
                ffLayoutConstraint.insets.top = 5;
                ffLayoutConstraint.fill = GridBagConstraints.HORIZONTAL;
                ffLayoutConstraint.weightx = 1.0d;
                fontStyleLabel.setHorizontalAlignment(SwingConstants.RIGHT);
            }

            ffLayout.setConstraints(fontFamilyPanel.add(fontStyleLabel), ffLayoutConstraint);

            // Fill and weight are reset so the combo keeps its preferred size.
            ffLayoutConstraint.gridx++;
            ffLayoutConstraint.fill = GridBagConstraints.NONE;
            ffLayoutConstraint.weightx= 0.0d;
            ffLayout.setConstraints(fontFamilyPanel.add(fontStyleCBox), ffLayoutConstraint);
        }

        // The font panel spans two columns and two rows; the colour panel's cell below is offset
        // by those two.
        constraint.gridwidth = 2;
        constraint.gridheight = 2;
        gridbag.setConstraints(add(fontFamilyPanel), constraint);

        JPanel fontColorPanel = new JPanel();

        GridBagLayout fLayout = new GridBagLayout();
        GridBagConstraints fLayoutConstraint = SwingUtil.createTopLeftConstraints();
        fLayoutConstraint.insets.right = 10;
        fontColorPanel.setLayout(fLayout);

        /* create the font color configuration comps */
        fontColorLabel = new JLabel(messages.getString("colorLabel"));
        // The colour button is created even without F_COLOR, so setTextColor and setTextColorProp
        // still have a button to update.
        fontColorColor = selectedFontColor;
        fontColor = createColorChooser(this, "textColor", fontColorColor);
        fontColorChg = false;

        if ((flags & F_COLOR) != 0) {
            constraint.gridwidth = 1;
            constraint.gridheight = 1;
            
            // F_COLOR_LINE moves the colour panel two rows down, under the font panel; otherwise
            // it moves two columns right with a left inset.
            if ((flags & F_COLOR_LINE) != 0) {
                fLayoutConstraint.gridx = 0;
                constraint.insets.top = 5;
                constraint.gridy += 2;
            } else {
                fLayoutConstraint.gridx++;
                fLayoutConstraint.insets.top = 0;
                constraint.insets.left = 10;
                constraint.gridx += 2;
            }

            fLayout.setConstraints(fontColorPanel.add(fontColorLabel), fLayoutConstraint);
            fLayoutConstraint.gridx++;
            fLayout.setConstraints(fontColorPanel.add(fontColor), fLayoutConstraint);

            fLayoutConstraint.gridx++;
            // Giving the reset button the spare weight keeps the label and choose button packed to
            // the left.
            fLayoutConstraint.weightx = 1.d;
            fLayoutConstraint.weighty = 1.d;
            fontColorReset = createResetColorButton(this,
                                                    "resetTextColor");
            fLayout.setConstraints(fontColorPanel.add(fontColorReset), fLayoutConstraint);
        }

        // The colour panel is added even when empty, so the cell layout stays the same with or
        // without F_COLOR.
        gridbag.setConstraints(add(fontColorPanel), constraint);

        constraint.fill = GridBagConstraints.BOTH;
        constraint.gridwidth = 1;
        constraint.gridheight = 1;
        constraint.weightx = 1.0d;
        constraint.weighty = 1.0d;

        // The message goes one column right of the colour panel's cell with F_COLOR_LINE,
        // otherwise one row below it.
        if ((flags & F_COLOR_LINE) != 0) {
            constraint.gridx++;
        } else {
            constraint.gridy++;
        }


        gridbag.setConstraints(add(createMessagePanel(message)), constraint);


    }

    /**
     * Create a panel with the given message component.
     */
    private static JPanel createMessagePanel(Component messageComp) {
        // An empty panel is returned for a null message so the constructor can always add it.
        JPanel messagePanel = new JPanel();
        GridBagLayout messagePanelLayout = new GridBagLayout();
        messagePanel.setLayout(messagePanelLayout);
        
        if (messageComp != null) {
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1;
            constraints.weighty = 1;
            constraints.anchor = GridBagConstraints.SOUTHEAST;
            // Copying the panel's colours makes the message blend into the background; the anchor
            // keeps it at the bottom-right of its cell.
            messageComp.setBackground(messagePanel.getBackground());
            messageComp.setForeground(messagePanel.getForeground());
            messagePanelLayout.setConstraints(messagePanel.add(messageComp), constraints);
        }
        return messagePanel;
    }

    /**
     * Dispatches on the action commands set on the style combo and the two colour buttons.
     */
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        String cmd = evt.getActionCommand();

        if (cmd.equals("fontStyle")) {
            // Only the first differing selection is recorded and marks the label through setProp;
            // later changes need no record because getSelectedStyle reads the combo itself.
            if (!fontStyleChg && (fontStyle != fontStyleCBox.getSelectedIndex())) {
                fontStyle = fontStyleCBox.getSelectedIndex();
                fontStyleChg = true;
                FontFamilySizeComponents.setProp(fontStyleLabel);
            }
        } else if (cmd.equals("textColor")) {
            Color newColor = chooseColor(this, fontColorColor);

            // A null result from the dialog leaves the colour unchanged.
            if (newColor != null) {
                setTextColorProp(newColor);
            }
        } else if (cmd.equals("resetTextColor")) {
            // Reset stores null, clears the button's own background and counts as a change.
            setTextColorProp(null);
        }
    }

    public String getSelectedFontFamily() {
        return fontCBoxes.getSelectedFontFamily();
    }
    
    public void setFontFamilyLabel(String label){
        fontCBoxes.setFontFamilyLabel(label);
    }
    
    public void setFontFamilyToolTip(String toolTip){
        fontCBoxes.setFontFamilyToolTip(toolTip);
    }

    public void setSizeLabel(String label){
        fontCBoxes.setSizeLabel(label);
    }
    
    public void setSizeToolTip(String toolTip){
        fontCBoxes.setSizeToolTip(toolTip);
    }
    
    public void setSelectedFontFamily(String fontFamily) {
        fontCBoxes.setSelectedFontFamily(fontFamily);
    }

    /**
     * Reads the combo directly, not the fontStyle field.
     */
    public int getSelectedStyle() {
        return fontStyleCBox.getSelectedIndex();
    }

    public void setSelectedStyle(int style) {
        // fontStyle is updated first, so the action event from setSelectedIndex finds no
        // difference and the change is not flagged as a user edit.
        fontStyleCBox.setSelectedIndex(fontStyle = style);
    }
    
    public String getSelectedStyleStr() {
        return (String)fontStyleCBox.getSelectedItem();
    }

    public void setSelectedStyleStr(String style) {
        // A string that matches no item leaves the selection unchanged; unlike setSelectedStyle,
        // this does not update fontStyle.
        for (int i = 0; i < fontStyleCBox.getItemCount(); i++) {
            if (fontStyleCBox.getItemAt(i).equals(style)) {
                fontStyleCBox.setSelectedItem(style);
            }
        }
    }

    public double getSelectedSize() {
        return fontCBoxes.getSelectedSize();
    }

    public void setSelectedSize(double size) {
        fontCBoxes.setSelectedSize(size);
    }

    public Font getSelectedFont() {
        // The combo index serves as the AWT style; for example index 3 gives a bold italic font.
        return fontCBoxes.getSelectedFont(getSelectedStyle());
    }

    public Color getSelectedColor() {
        return fontColorColor;
    }

    public void setSelectedColor(Color color) {
        // Only the stored colour changes; the button background and the change flag stay as they
        // were, unlike setTextColor and setTextColorProp.
        fontColorColor = color;
    }

    public boolean isFontFamilyChanged() {
        return fontCBoxes.isFontFamilyChanged();
    }

    public boolean isFontStyleChanged() {
        return fontStyleChg;
    }
    
    public boolean isFontSizeChanged() {
        return fontCBoxes.isFontSizeChanged();
    }
    
    public boolean isColorChanged() {
        return fontColorChg;
    }

    /**
     * Static, so other panels can build the same palette button; its background shows the given
     * colour.
     */
    public static JButton createColorChooser(ActionListener al,
                                             String command,
                                             Color selectedColor) {
        ResourceBundle messages = RESOURCES;
        JButton button = new JButton(messages.getString("colorChoose"));
        button. setToolTipText(messages.getString("colorChooseToolTip"));
        button.setActionCommand(command);

        button.addActionListener(al);
        button.setIcon(new ImageIcon(FontAttrPanel.class.getResource( "/beldetia/marvin/common/images/palette_16x16.png")));
        button.setBackground(selectedColor);
        return button;
    }

    /**
     * Shows the color dialog with the given initial color.
     */
    public Color chooseColor(Component parent, Color initialColor) {
        // A one-element array is passed so the slot can be read back after MolPanel.chooseColor
        // returns.
        JColorChooser[] colorChooser = new JColorChooser[1];
        colorChooser[0] = fontColorChooser;
        Color color = MolPanel.chooseColor(parent, initialColor, colorChooser);

        // When the panel had no chooser, the one read back is cached, so later dialogs reuse it
        // and setPanelEnabled can reach it.
        if (fontColorChooser == null) {
            fontColorChooser = colorChooser[0];
        }

        return color;
    }


    public static JButton createResetColorButton(ActionListener al,
                                                 String command) {
        return createResetButton(al,
                                 command,
                                 RESOURCES.getString("colorResetToolTip"));
    }


    private static JButton createResetButton(ActionListener al,
                                             String command,
                                             String toolTip) {
        // The button text comes from the "reset" key and the tooltip from the caller.
        JButton button = new JButton(RESOURCES.getString("reset"));
        button.setActionCommand(command);
        button.setToolTipText(toolTip);
        button.addActionListener(al);
        return button;
    }


    public void setTextColorProp(Color newValue) {
        // fontColor is set in the constructor, so this guard only matters if the method runs
        // earlier.
        if (fontColor != null) {
            fontColorColor = newValue;
            fontColor.setBackground(fontColorColor);
            
            // Like the style flag, the colour flag is set once and the label is marked only on
            // that first change.
            if (!fontColorChg) {
                fontColorChg = true;                
                FontFamilySizeComponents.setProp(fontColorLabel);
            }
        }
    }
    
    public void setTextColor(Color newValue) {
        // Updates colour and preview without marking a change, for programmatic setup.
        if (fontColor != null) {
            fontColorColor = newValue;
            fontColor.setBackground(fontColorColor);
        }
    }

    public void setPanelEnabled(boolean value) {
        this.setEnabled(value);
        // When disabled, a grey titled border replaces the normal decoration; enabling restores it
        // through decorateSubPanel.
        if (!value){
            this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
                      createTitledBorder(null, panelTitle, TitledBorder.LEADING,
                                         TitledBorder.TOP, null, Color.gray),
                      BorderFactory.createEmptyBorder(0, 5, 5, 5)));            
        }else{
            SwingUtil.decorateSubPanel(this, panelTitle);            
        }            
        

        //actual panel component
        int cc = this.getComponentCount();
        // setEnabled on a Swing container does not pass down to its children, so each level is
        // disabled explicitly: the direct sub-panels here, then the chooser, the family/size
        // components and the fields below.
        for (int i = 0;i<cc;i++){
            this.getComponent(i).setEnabled(value);
        }
        //color chooser panels
        if (fontColorChooser != null) {
        AbstractColorChooserPanel[] ccpanels = fontColorChooser.getChooserPanels();
        for (int  ii = 0; ii < ccpanels.length; ii++){
            ccpanels[ii].setEnabled(value);
        }
        //color chooser component
        int cca = fontColorChooser.getComponentCount();
        for (int  j = 0;j < cca; j++){
            this.fontColorChooser.getComponent(j).setEnabled(value);
        }
        }
        //components of the fontfamily-size combos
        JComponent[] combos = this.fontCBoxes.getJComponents();
        for (int i = 0 ;i<combos.length;i++){
            JComponent cur = combos[i];
            int cc1 = cur.getComponentCount();
            // Children of each family/size component are disabled too, because their own
            // setEnabled would not reach them.
            for (int jj = 0;jj<cc1;jj++){
                cur.getComponent(jj).setEnabled(value);
            }
            cur.setEnabled(value);
        }
        // fontStyleLabel is null under F_NO_STYLE and fontColorReset is null without F_COLOR,
        // hence the checks.
        if (this.fontStyleLabel != null) {
            this.fontStyleLabel.setEnabled(value);
        }
        this.fontStyleCBox.setEnabled(value);
        this.fontColorLabel.setEnabled(value);
        this.fontColor.setEnabled(value);
        if (this.fontColorReset != null) {
            this.fontColorReset.setEnabled(value);
        }
    }
}
