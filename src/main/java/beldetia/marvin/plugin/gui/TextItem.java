/*
 * A parameter shown as a label and an 8-column text field. getValue reads the field live, save
 * copies it into text, and reload puts the saved text back. Pressing Enter in the field notifies
 * listeners.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class TextItem extends ParameterItem {
  protected String label = null;
  protected JTextField textfield = null;
  protected String text = null;

  TextItem(String name, String label, String text) {
    super(name);
    this.label = label;
    this.text = text;
    setTextField(text);
    components = new Component[] {new JLabel(label), textfield};
  }

  protected void setTextField(String text) {
    // A null text gives an empty field rather than one built from a null string.
    textfield = text != null ? new JTextField(text, 8) : new JTextField(8);
    textfield.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        notifyListeners();
      }
    });
  }

  @Override
  public String getValue() {
    return textfield.getText();
  }

  @Override
  public void save() {
    text = textfield.getText();
  }

  @Override
  public void reload() {
    textfield.setText(text);
  }
}
