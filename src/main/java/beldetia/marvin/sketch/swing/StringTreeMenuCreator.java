/*
 * Rebuilds a JMenu from a flat list of names that a StringTree groups by shared prefixes. The old
 * items are detached from the listener and removed, then the tree is walked recursively: groups
 * become italic submenus and leaves become items whose action command is the action prefix
 * followed by the name. Each menu level then gets keyboard mnemonics that are unique within that
 * level. The listener is attached only to leaf items, and the menu stays disabled while it is
 * rebuilt.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.util.text.StringTree;

import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class StringTreeMenuCreator
{

  public static void addMenuItems(
      JMenu menu, String[] names, int prefixLength, String actionPrefix,
      ActionListener actListener)
  {
    StringTree template = new StringTree(names, prefixLength);
    menu.setEnabled(false);
    removeMenuItems(menu, actListener);
    addMenuItems0(menu, template, actionPrefix, actListener);
    menu.setEnabled(true);
  } 

  private static void addMenuItems0
      (JMenu menu, StringTree template, String actionPrefix, ActionListener actListener)
  {
    // Index i in this array must match menu item i, which holds because the menu is empty on
    // entry: the top level is cleared first and each submenu is new.
    String[] all = new String[template.length()];
    Font fi = null;
    for (int i = 0; i < template.length(); ++i)
    {
      Object o = template.get(i);
      String name;
      if (o instanceof StringTree)
      {
        StringTree subtempl = (StringTree)o;
        name = subtempl.getLabel();
        JMenu submenu = new JMenu(name);
        menu.add(submenu);
        // One italic font, derived from the first submenu's font, is shared by this level's
        // submenus and passed on to createMnemonics.
        if (fi == null)
        {
          Font fm = submenu.getFont();
          fi = new Font(fm.getName(), Font.ITALIC, fm.getSize());
        }
        submenu.setFont(fi);
        addMenuItems0(submenu, subtempl, actionPrefix, actListener);
      }
      else
      {
        name = (String)o;
        JMenuItem item = new JMenuItem(name);
        item.setActionCommand(actionPrefix + name);
        menu.add(item);
      }
      all[i] = name;
    }
    // Uses the length of this level's group label as the preferred character position.
    createMnemonics(menu, all, template.getLabel().length(), fi);
    // Runs after mnemonics are set, and skips submenus because only leaves fire commands.
    for (int i = 0; i < menu.getItemCount(); ++i)
    {
      JMenuItem item = menu.getItem(i);
      if ( ! (item instanceof JMenu))
        item.addActionListener(actListener);
    }
  }

  private static void createMnemonics(JMenu menu, String[] all, int j, Font fi)
  {
    // Candidates are limited to a–z and 0–9, so indexing by the char value stays inside the table.
    final int ALL_CHARS = 256;
    boolean[] has = new boolean[ALL_CHARS];
    for (int i = 0; i < menu.getItemCount(); ++i)
    {
      JMenuItem item = menu.getItem(i);
      String name = all[i];

      String clean = StringTree.removePrefix(name);
      char c = 0;
      // Tries the character right after the group label, for example j = 3 and a cleaned name
      // "Benzene" gives 'z'. If the name is not longer than j, it uses the first character
      // instead.
      if (clean.length() > 0)
        c = clean.charAt(clean.length() > j ? j : 0);
      c = Character.toLowerCase(c);
      if (c >= 'a' && c <= 'z' && ! has[c])
      {
        item.setText(name);
        item.setMnemonic(c);
        has[c] = true;
      }
    }
    // Items still without a mnemonic are scanned. Pass 0 starts after position j when removePrefix
    // returns the same String object (a reference check), and pass 1 rescans from the start.
    // Digits are also accepted here.
    for (int pass = 0; pass < 2; ++pass)
      for (int i = 0; i < menu.getItemCount(); ++i)
      {
        JMenuItem item = menu.getItem(i);
        if (item.getMnemonic() == 0)
        {
          String name = all[i];
          int start = 0;
          if (pass == 0)
          {
            start = StringTree.removePrefix(name) == name ? j + 1 : 0;
          }
          for (int k = start; k < name.length(); ++k)
            if (tryMnemonic(name, k, has, item, fi))
              break;
        }
      }
  }

  private static boolean tryMnemonic(String name, int k, boolean[] has, JMenuItem item, Font fi)
  {
    char c = Character.toLowerCase(name.charAt(k));
    if ((c >= 'a' && c <= 'z'
        || c >= '0' && c <= '9')
        && ! has[c])
    {
      item.setMnemonic(c);
      has[c] = true;
      if (item instanceof JMenu)
        item.setFont(fi);
      return true;
    }
    return false;
  }

  private static void removeMenuItems(JMenu menu, ActionListener actListener)
  {
    // Walks backwards so removing item i does not shift the items still to be visited.
    for (int i = menu.getItemCount() - 1; i >= 0; --i)
    {
      JMenuItem item = menu.getItem(i);
      item.removeActionListener(actListener);
      if (item instanceof JMenu)
        removeMenuItems((JMenu)item, actListener);
      menu.remove(i);
    }
  }
}
