/*
 * Shows HTML pages in a read-only editor pane in its own frame and keeps a stack of earlier pages
 * for the Back button. The "showURL" callback loads a page, sizes the frame and opens it through
 * the panel set by "setMolPanel", or directly when there is none. Activated links load in the same
 * pane and push the page they leave. Load failures go to the panel's error method or the error
 * stream, and the frame opens only after a successful load.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A window showing HTML help pages; links are followed in the window, Back returns.
 * Callbacks: "setMolPanel" and "showURL" (URL).
 */
public class Help extends JFrame implements CallbackIface, HyperlinkListener, ActionListener {
    private final JEditorPane pane = new JEditorPane();
    /**
     * Pages left by following links, newest on top; the page being left is pushed only after its
     * successor has loaded, so a broken link adds nothing.
     */
    private final Stack history = new Stack();
    private final JButton back = new JButton("Back");
    private MolPanel molPanel;

    public Help() {
        super("Help");
        pane.setEditable(false);
        pane.addHyperlinkListener(this);
        JScrollPane sp = new JScrollPane(pane);
        sp.setPreferredSize(new Dimension(600, 500));
        getContentPane().add(sp, BorderLayout.CENTER);
        JPanel bar = new JPanel(new BorderLayout());
        back.addActionListener(this);
        back.setEnabled(false);
        bar.add(back, BorderLayout.WEST);
        getContentPane().add(bar, BorderLayout.NORTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public Object callback(String name, Object arg) {
        if (name.equals("setMolPanel")) {
            molPanel = (MolPanel) arg;
        } else if (name.equals("showURL")) {
            if (show((URL) arg)) {
                pack();
                setLocationRelativeTo(molPanel);
                if (molPanel != null) {
                    molPanel.showWindow(this);
                } else {
                    setVisible(true);
                }
            }
        }
        return null;
    }

    private boolean show(URL url) {
        try {
            pane.setPage(url);
            // The title is the last path segment of the URL's file part, so "/doc/help/index.html"
            // gives "index.html".
            setTitle(url.getFile().substring(url.getFile().lastIndexOf('/') + 1));
            return true;
        } catch (IOException e) {
            if (molPanel != null) {
                molPanel.error("Cannot show " + url, e);
            } else {
                e.printStackTrace();
            }
            return false;
        }
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
            URL cur = pane.getPage();
            if (show(e.getURL()) && cur != null) {
                history.push(cur);
                back.setEnabled(true);
            }
        }
    }

    public void actionPerformed(ActionEvent e) {
        if (!history.isEmpty()) {
            // Back does not push the current page, so there is no way forward again; a page that
            // fails to reload is still popped, and the button stays enabled only while older pages
            // remain.
            show((URL) history.pop());
        }
        back.setEnabled(!history.isEmpty());
    }
}
