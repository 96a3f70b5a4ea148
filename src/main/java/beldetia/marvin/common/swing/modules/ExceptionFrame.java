package beldetia.marvin.common.swing.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows an error message with the stack trace of its exception, or a warning with its details,
 * in a window that can also be modal. The message and the trace are printed to the error stream
 * too. Callbacks: "setMessage", "setException", "setIsWarning", "setDetails", "setModal" and
 * "show" (with the parent component).
 */
public class ExceptionFrame implements CallbackIface, ActionListener {
    private String message = "";
    private Throwable exception;
    private boolean warning;
    private String details;
    private boolean modal;
    private JDialog dialog;

    public Object callback(String name, Object arg) {
        if (name.equals("setMessage")) {
            message = (String) arg;
        } else if (name.equals("setException")) {
            exception = (Throwable) arg;
        } else if (name.equals("setIsWarning")) {
            warning = ((Boolean) arg).booleanValue();
        } else if (name.equals("setDetails")) {
            details = (String) arg;
        } else if (name.equals("setModal")) {
            modal = ((Boolean) arg).booleanValue();
        } else if (name.equals("show")) {
            show((Component) arg);
        }
        return null;
    }

    private void show(Component parent) {
        String text = details;
        if (exception != null) {
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            text = sw.toString();
        }
        System.err.println((warning ? "Warning: " : "Error: ") + message);
        if (text != null) {
            System.err.println(text);
        }
        Frame owner = parent != null ? JOptionPane.getFrameForComponent(parent) : null;
        dialog = new JDialog(owner, warning ? "Warning" : "Error", modal);
        JPanel p = new JPanel(new BorderLayout(5, 5));
        // a text area, not a label, so that a message of several lines shows on its lines
        JTextArea msg = new JTextArea(message);
        msg.setEditable(false);
        msg.setOpaque(false);
        msg.setFont(new JLabel().getFont());
        p.add(msg, BorderLayout.NORTH);
        if (text != null && text.length() != 0) {
            JTextArea ta = new JTextArea(text);
            ta.setEditable(false);
            JScrollPane sp = new JScrollPane(ta);
            sp.setPreferredSize(new Dimension(500, 200));
            p.add(sp, BorderLayout.CENTER);
        }
        JButton ok = new JButton("OK");
        ok.addActionListener(this);
        JPanel south = new JPanel();
        south.add(ok);
        p.add(south, BorderLayout.SOUTH);
        dialog.getContentPane().add(p);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        if (modal || SwingUtilities.isEventDispatchThread()) {
            dialog.setVisible(true);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.setVisible(true);
                }
            });
        }
    }

    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }
}
