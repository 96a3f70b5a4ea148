package beldetia.marvin.common.swing;

import javax.swing.JMenuBar;

/**
 * Notified when a panel replaces or rebuilds its menu bar, so that an application can add its
 * own menus again.
 */
public interface MenuBarChangeListener {
    void menuBarChanged(JMenuBar menuBar);
}
