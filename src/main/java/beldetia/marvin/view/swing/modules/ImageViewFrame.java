package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Shows the enlarged image of an image cell of the grid view. Callback "init" with
 * {Image, parent component, title, unused}; the caller shows the window.
 */
public class ImageViewFrame extends JFrame implements CallbackIface {
    private final JLabel label = new JLabel();

    public ImageViewFrame() {
        getContentPane().add(new JScrollPane(label));
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    public Object callback(String name, Object arg) {
        if (name.equals("init")) {
            Object[] a = (Object[]) arg;
            label.setIcon(a[0] != null ? new ImageIcon((Image) a[0]) : null);
            setTitle(a[2] != null ? (String) a[2] : "");
            pack();
            setLocationRelativeTo((Component) a[1]);
        }
        return null;
    }
}
