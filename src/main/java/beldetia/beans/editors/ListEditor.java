package beldetia.beans.editors;

import java.beans.PropertyEditorSupport;

/**
 * Property editor offering a fixed list of values, shown by their names. The values are
 * strings; an int property (value Integer) is handled through the decimal form of its values.
 */
public class ListEditor extends PropertyEditorSupport {
    private final String prop;
    private final String[] values;
    private final String[] names;

    /**
     * @param prop the property name
     * @param values the property values
     * @param names the displayed names of the values, in the same order
     */
    public ListEditor(String prop, String[] values, String[] names) {
        this.prop = prop;
        this.values = values;
        this.names = names;
    }

    private int indexOfValue() {
        String v = String.valueOf(getValue());
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(v)) {
                return i;
            }
        }
        return -1;
    }

    public String[] getTags() {
        return names;
    }

    public String getAsText() {
        int i = indexOfValue();
        return i >= 0 ? names[i] : String.valueOf(getValue());
    }

    public void setAsText(String text) throws IllegalArgumentException {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(text)) {
                setValue(getValue() instanceof Integer ? (Object) Integer.valueOf(values[i]) : values[i]);
                return;
            }
        }
        throw new IllegalArgumentException(prop + ": " + text);
    }

    public String getJavaInitializationString() {
        return getValue() instanceof Integer ? String.valueOf(getValue()) : "\"" + getValue() + "\"";
    }
}
