/*
 * Lets the user choose a subset of items and set their order. model1 backs the left list and
 * model2 the right one, and the result is read from model2 (getListData2) and from whether model1
 * is empty (getAllSelected). The panel is the listener of all four buttons, and actionPerformed
 * dispatches on their labels.
 */
package beldetia.marvin.view.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Two lists side by side: the available items on the left, the chosen ones on the right, in
 * their display order. Buttons move the selected items between them and up or down.
 */
class TwoLists extends JPanel implements ActionListener {
    private final DefaultListModel model1 = new DefaultListModel();
    private final DefaultListModel model2 = new DefaultListModel();
    private final JList list1 = new JList(model1);
    private final JList list2 = new JList(model2);

    /**
     * @param items all items
     * @param chosen the chosen items, used unless <code>all</code> is set
     * @param all all items are chosen
     */
    TwoLists(String[] items, String[] chosen, boolean all) {
        super(new BorderLayout(5, 5));
        Vector c = new Vector();
        // When all is set the loop body never runs, so chosen is ignored; c records the chosen
        // items for the contains test below.
        for (int i = 0; i < chosen.length && !all; i++) {
            c.addElement(chosen[i]);
            model2.addElement(chosen[i]);
        }
        for (int i = 0; i < items.length; i++) {
            if (all) {
                model2.addElement(items[i]);
            } else if (!c.contains(items[i])) {
                model1.addElement(items[i]);
            }
        }
        JPanel lists = new JPanel(new GridLayout(1, 2, 5, 0));
        lists.add(titled("Available", list1));
        lists.add(titled("Shown", list2));
        add(lists, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new GridLayout(4, 1, 0, 2));
        // The labels are also the action commands that actionPerformed compares against.
        String[] cmds = {">>", "<<", "Up", "Down"};
        for (int i = 0; i < cmds.length; i++) {
            JButton b = new JButton(cmds[i]);
            b.addActionListener(this);
            buttons.add(b);
        }
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
    }

    private static JPanel titled(String title, JList list) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel(title), BorderLayout.NORTH);
        list.setVisibleRowCount(6);
        p.add(new JScrollPane(list), BorderLayout.CENTER);
        return p;
    }

    /** The chosen items in their order. */
    String[] getListData2() {
        String[] s = new String[model2.size()];
        model2.copyInto(s);
        return s;
    }

    /** True if no item is left out. */
    boolean getAllSelected() {
        return model1.isEmpty();
    }

    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // JPanel.setEnabled does not reach the children, so this recursion also enables or
        // disables the nested buttons, labels and lists.
        setEnabled(this, b);
    }

    private static void setEnabled(java.awt.Container c, boolean b) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component k = c.getComponent(i);
            k.setEnabled(b);
            if (k instanceof java.awt.Container) {
                setEnabled((java.awt.Container) k, b);
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if (cmd.equals(">>")) {
            move(list1, model1, model2);
        } else if (cmd.equals("<<")) {
            move(list2, model2, model1);
        } else {
            // getSelectedIndex gives the lowest selected index, so Up and Down move only that one
            // item. At the ends j falls outside 0..size-1 and nothing happens: Up on index 0 gives
            // j = -1.
            int i = list2.getSelectedIndex();
            int j = cmd.equals("Up") ? i - 1 : i + 1;
            if (i >= 0 && j >= 0 && j < model2.size()) {
                // Removing and reinserting at j swaps the item with its neighbour; reselecting it
                // lets repeated presses keep moving the same item.
                Object o = model2.remove(i);
                model2.add(j, o);
                list2.setSelectedIndex(j);
            }
        }
    }

    private static void move(JList from, DefaultListModel src, DefaultListModel dst) {
        int[] sel = from.getSelectedIndices();
        for (int i = 0; i < sel.length; i++) {
            // Copies in ascending index order, so moved items keep their relative order at the end
            // of dst.
            dst.addElement(src.get(sel[i]));
        }
        // Removes from the highest index down, because removing index 1 first would shift a
        // selected index 3 to 2.
        for (int i = sel.length - 1; i >= 0; i--) {
            src.remove(sel[i]);
        }
    }
}
