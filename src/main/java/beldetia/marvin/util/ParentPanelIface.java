package beldetia.marvin.util;

import java.awt.Window;

/**
 * A panel that owns auxiliary windows (dialogs, frames opened by its modules). The panel keeps
 * track of them, so that it can close them all when it goes away.
 */
public interface ParentPanelIface {
    /** Registers the window as shown and makes it visible. */
    void showWindow(Window win);

    /** Hides and disposes the window; it stays registered. */
    void hideWindow(Window win);

    /** Forgets the window and disposes it. */
    void unregWindow(Window win);
}
