package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;

import javax.swing.JApplet;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * An HTML text cell of the grid view. A followed link runs its script if it is a
 * <code>js:</code> link; otherwise the applet's browser, or the help window, shows the page.
 */
class MEditorPane extends JEditorPane implements HyperlinkListener {
    private final ViewPanel viewPanel;

    MEditorPane(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
        addHyperlinkListener(this);
    }

    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }
        String desc = e.getDescription();
        JApplet applet = viewPanel.getApplet();
        if (desc != null && desc.startsWith("js:")) {
            viewPanel.js(desc);
        } else if (e.getURL() == null) {
            System.err.println("Bad url in text cell: " + desc);
        } else if (applet != null) {
            applet.getAppletContext().showDocument(e.getURL(), "_blank");
        } else {
            CallbackIface help = (CallbackIface) MarvinModule.load("common.swing.Help", viewPanel);
            if (help != null) {
                help.callback("setMolPanel", viewPanel);
                help.callback("showURL", e.getURL());
            }
        }
    }
}
