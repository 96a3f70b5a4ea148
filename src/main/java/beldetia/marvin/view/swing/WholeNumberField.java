package beldetia.marvin.view.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that accepts digits only. The flags name the values it gives back:
 * 1 positive numbers, 2 zero (so 3 means zero or more). A value outside them reads as the
 * smallest allowed one.
 */
class WholeNumberField extends JTextField {
    private final int flags;

    WholeNumberField(int value, int columns, int flags) {
        super(columns);
        this.flags = flags;
        setDocument(new PlainDocument() {
            public void insertString(int offs, String str, AttributeSet a)
                    throws BadLocationException {
                for (int i = 0; str != null && i < str.length(); i++) {
                    if (!Character.isDigit(str.charAt(i))) {
                        getToolkit().beep();
                        return;
                    }
                }
                super.insertString(offs, str, a);
            }
        });
        setText(String.valueOf(value));
    }

    int getValue() {
        int v;
        try {
            v = Integer.parseInt(getText());
        } catch (NumberFormatException e) {
            v = 0;
        }
        if (v == 0 && (flags & 2) == 0) {
            v = 1;
        }
        return v;
    }
}
