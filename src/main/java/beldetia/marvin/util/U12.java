package beldetia.marvin.util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Window and cursor helpers, loaded by name by the panels. Callbacks:
 * <ul>
 * <li>"createCursor" with {URL image, Component}: a cursor from the image, its hot spot in the
 *     middle; the default cursor if the image is missing or custom cursors are not supported;</li>
 * <li>"unminimizeFrame" with a Frame: restores it if it is iconified.</li>
 * </ul>
 */
public class U12 implements CallbackIface {

    public Object callback(String name, Object arg) {
        if (name.equals("createCursor")) {
            Object[] args = (Object[]) arg;
            return createCursor((URL) args[0], (Component) args[1]);
        } else if (name.equals("unminimizeFrame")) {
            Frame f = (Frame) arg;
            f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
        }
        return null;
    }

    private static Cursor createCursor(URL url, Component c) {
        Cursor def = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        if (url == null) {
            return def;
        }
        try {
            Toolkit tk = (c != null) ? c.getToolkit() : Toolkit.getDefaultToolkit();
            Image img = new ImageIcon(url).getImage();
            Dimension d = tk.getBestCursorSize(img.getWidth(null), img.getHeight(null));
            if (d.width <= 0 || d.height <= 0) {
                return def;
            }
            String file = url.getPath();
            return tk.createCustomCursor(img, new Point(d.width / 2, d.height / 2),
                                         file.substring(file.lastIndexOf('/') + 1));
        } catch (RuntimeException e) { // headless or unsupported
            return def;
        }
    }
}
