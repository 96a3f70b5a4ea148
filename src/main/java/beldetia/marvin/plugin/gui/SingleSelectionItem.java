/*
 * A parameter shown as a label and a combo box. Each choice's text is displayed and its value is
 * returned by getValue. save records the current selection index and reload restores it, so edits
 * can be rolled back. Changing the selection notifies listeners.
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class SingleSelectionItem extends ParameterItem {
  JComboBox combo = null;
  Choice []choices = null;
  int index = 0;

  SingleSelectionItem(String name, String label) {
    super(name);
    components = new Component[] {new JLabel(label), null};
  }

  /**
   * Must be called before getValue, save or reload, because it creates the combo box. If several
   * choices are marked selected the last one wins; if none is, index keeps its earlier value, 0 at
   * first.
   */
  void setChoices(Choice []choices) {
    this.choices = choices;
    String []strings = new String[choices.length];
    for (int i = 0; i < choices.length; i++) {
      strings[i] = choices[i].text;
      if (choices[i].selected) {
        index = i;
      }
    }
    combo = new JComboBox(strings);
    combo.setSelectedIndex(index);
    components[1] = combo;
    combo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        notifyListeners();
      }
    });
  }

  @Override
  public String getValue() {
    int selectedIndex = combo.getSelectedIndex();
    return choices[selectedIndex].value;
  }

  @Override
  public void save() {
    index = combo.getSelectedIndex();
  }

  @Override
  public void reload() {
    combo.setSelectedIndex(index);
  }

  /**
   * Treats value as a comma-separated list and checks whether the current value is one of its
   * entries. The list is doubled and comma-ended so that every entry, including the first, appears
   * between commas: "x,y" becomes "x,y,x,y,", which contains ",x," and ",y," but not ",z,".
   */
  public boolean isValueInRange(String value) {
    int separator = ',';
    return (value + ((char)separator) + value +
           ((char)separator)).indexOf("" + ((char)separator) + getValue() +
            ((char)separator)) != -1;
  }
}
