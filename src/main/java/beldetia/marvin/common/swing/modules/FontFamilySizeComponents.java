package beldetia.marvin.common.swing.modules;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A font family and a font size chooser (two combo boxes, each with an optional label). An empty
 * selection (null family, size 0) stands for "not set". A change made by the user is remembered
 * and reported to the action listeners with the command "fontFamily" or "fontSize"; closing a
 * list is reported as "fontFamilySizePopupClosed". The source of the events is this object.
 */
public class FontFamilySizeComponents implements PopupMenuListener {
    private static final String[] SIZES = {
        "6", "7", "8", "9", "10", "10.5", "11", "12", "14", "16", "18", "20", "24", "28", "36", "48"
    };
    private static final DecimalFormat SIZE_FORMAT =
        new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));

    private final JLabel familyLabel, sizeLabel;
    private final JComboBox familyBox, sizeBox;
    private boolean familyChanged, sizeChanged;
    private boolean updating;
    private final EventListenerList listeners = new EventListenerList();

    /**
     * @param familyLabelText label of the family list, or null for none
     * @param family          the selected family, or null
     * @param sizeLabelText   label of the size list, or null for none
     * @param size            the selected size, or 0
     */
    public FontFamilySizeComponents(String familyLabelText, String family,
                                    String sizeLabelText, double size) {
        familyLabel = (familyLabelText != null) ? new JLabel(familyLabelText) : null;
        sizeLabel = (sizeLabelText != null) ? new JLabel(sizeLabelText) : null;
        familyBox = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment()
                                  .getAvailableFontFamilyNames());
        sizeBox = new JComboBox(SIZES);
        sizeBox.setEditable(true);
        setSelectedFontFamily(family);
        setSelectedSize(size);
        familyBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changed(true);
            }
        });
        sizeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changed(false);
            }
        });
        familyBox.addPopupMenuListener(this);
        sizeBox.addPopupMenuListener(this);
    }

    /** The components in layout order: labels (if any) before their lists. */
    public JComponent[] getJComponents() {
        Vector v = new Vector();
        if (familyLabel != null) {
            v.addElement(familyLabel);
        }
        v.addElement(familyBox);
        if (sizeLabel != null) {
            v.addElement(sizeLabel);
        }
        v.addElement(sizeBox);
        JComponent[] a = new JComponent[v.size()];
        v.copyInto(a);
        return a;
    }

    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    private void fire(String cmd) {
        ActionEvent ev = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd);
        ActionListener[] ls = listeners.getListeners(ActionListener.class);
        for (int i = 0; i < ls.length; i++) {
            ls[i].actionPerformed(ev);
        }
    }

    private void changed(boolean family) {
        if (updating) {
            return;
        }
        if (family && !familyChanged) {
            familyChanged = true;
            setProp(familyLabel);
        } else if (!family && !sizeChanged) {
            sizeChanged = true;
            setProp(sizeLabel);
        }
        fire(family ? "fontFamily" : "fontSize");
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        fire("fontFamilySizePopupClosed");
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    /** The selected family, or null if none. */
    public String getSelectedFontFamily() {
        return (String) familyBox.getSelectedItem();
    }

    public void setSelectedFontFamily(String family) {
        updating = true;
        familyBox.setSelectedItem(family);
        if (family == null) {
            familyBox.setSelectedIndex(-1);
        }
        updating = false;
    }

    /** The selected size, or 0 if none (or not a number). */
    public double getSelectedSize() {
        Object o = sizeBox.getSelectedItem();
        try {
            return (o == null) ? 0.0 : Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public void setSelectedSize(double size) {
        updating = true;
        if (size > 0) {
            sizeBox.setSelectedItem(formatFontSize(size));
        } else {
            sizeBox.setSelectedIndex(-1);
        }
        updating = false;
    }

    /** The font of the selected family and size, in the given style. */
    public Font getSelectedFont(int style) {
        return new Font(getSelectedFontFamily(), style, 1).deriveFont((float) getSelectedSize());
    }

    public boolean isFontFamilyChanged() {
        return familyChanged;
    }

    public boolean isFontSizeChanged() {
        return sizeChanged;
    }

    public void setFontFamilyLabel(String text) {
        if (familyLabel != null) {
            familyLabel.setText(text);
        }
    }

    public void setFontFamilyToolTip(String text) {
        familyBox.setToolTipText(text);
    }

    public void setSizeLabel(String text) {
        if (sizeLabel != null) {
            sizeLabel.setText(text);
        }
    }

    public void setSizeToolTip(String text) {
        sizeBox.setToolTipText(text);
    }

    /** A font size as text: "12", "10.5". */
    public static String formatFontSize(double size) {
        return SIZE_FORMAT.format(size);
    }

    /** Marks the label of a property the user has changed (bold). */
    public static void setProp(JLabel label) {
        if (label != null) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
    }
}
